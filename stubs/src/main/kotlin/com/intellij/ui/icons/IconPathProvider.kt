// Stand-in for the IDE platform's IconPathProvider (the host is not served here): an icon that knows its resource path.
package com.intellij.ui.icons

interface IconPathProvider {
    val originalPath: String?
}
