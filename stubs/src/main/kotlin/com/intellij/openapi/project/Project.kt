// Stand-in for the IDE platform's project and DumbAware marker (the host is not served here).
package com.intellij.openapi.project

interface Project

interface DumbAware
