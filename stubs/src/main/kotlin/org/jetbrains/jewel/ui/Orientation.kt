// Stand-in for Jewel (not served here).
package org.jetbrains.jewel.ui

/**
 * Only Horizontal exists in this stub; Jewel also has Vertical.
 */
enum class Orientation { Horizontal }
