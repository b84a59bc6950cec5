// Stand-in for Jewel (not served here): an icon named by its resource path and the class whose loader holds it.
package org.jetbrains.jewel.ui.icon

interface IconKey {
    val path: String
    val iconClass: Class<*>
}

class IntelliJIconKey(override val path: String, override val iconClass: Class<*>) : IconKey {
    companion object
}
