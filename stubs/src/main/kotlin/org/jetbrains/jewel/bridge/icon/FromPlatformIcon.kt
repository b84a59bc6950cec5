// Stand-in for Jewel's Swing bridge (not served here): the key of a platform icon that knows its path.
package org.jetbrains.jewel.bridge.icon

import com.intellij.ui.icons.IconPathProvider
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

fun IntelliJIconKey.Companion.fromPlatformIcon(icon: Icon, iconClass: Class<*>): IntelliJIconKey? =
    (icon as? IconPathProvider)?.originalPath?.let { IntelliJIconKey(it, iconClass) }
