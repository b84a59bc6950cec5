// Stand-in for the IDE platform's RevealFileAction (the host is not served here): opens the folder in the desktop's file manager.
package com.intellij.ide.actions

import java.awt.Desktop
import java.nio.file.Path

object RevealFileAction {
    fun openFile(file: Path) = Desktop.getDesktop().open(file.toFile())
}
