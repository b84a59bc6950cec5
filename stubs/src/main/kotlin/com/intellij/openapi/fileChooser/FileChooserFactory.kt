// Stand-in for the IDE platform's file chooser (the host is not served here): a Swing save dialog.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.io.File
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileSaverDescriptor(val title: String, val description: String, vararg val extensions: String)

fun interface FileSaverDialog {
    fun save(baseDir: Path?, filename: String?): VirtualFileWrapper?
}

open class FileChooserFactory {
    open fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog =
        FileSaverDialog { baseDir, filename ->
            val chooser = JFileChooser(baseDir?.toFile())
            chooser.dialogTitle = descriptor.title
            if (descriptor.extensions.isNotEmpty()) {
                chooser.fileFilter = FileNameExtensionFilter(descriptor.extensions.joinToString(), *descriptor.extensions)
            }
            filename?.let { chooser.selectedFile = File(chooser.currentDirectory, it) }
            if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@FileSaverDialog null
            val file = chooser.selectedFile
            val extension = descriptor.extensions.firstOrNull()
            VirtualFileWrapper(if (extension == null || file.extension == extension) file else File("${file.path}.$extension"))
        }

    companion object {
        /** The factory in use; a test sets its own to answer the dialog. */
        var factory = FileChooserFactory()

        /**
         * The platform's getInstance returns the application service; this stub returns the
         * settable factory field, which a test can replace.
         */
        fun getInstance(): FileChooserFactory = factory
    }
}
