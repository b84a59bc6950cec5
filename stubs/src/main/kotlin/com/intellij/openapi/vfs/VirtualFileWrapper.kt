// Stand-in for the IDE platform's VirtualFileWrapper (the host is not served here).
package com.intellij.openapi.vfs

import java.io.File

class VirtualFileWrapper(val file: File)
