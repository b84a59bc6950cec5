// Stand-in for the IDE platform's icon set (the host is not served here): a placeholder image.
package com.intellij.icons

import com.intellij.ui.icons.IconPathProvider
import javax.swing.ImageIcon

class PathIcon(override val originalPath: String) : ImageIcon(PathIcon::class.java.getResource("/$originalPath")), IconPathProvider

object AllIcons {
    object Actions {
        val Download = PathIcon("icons/download.png")
    }
}
