// Stand-in for the IDE platform's modal progress (the host is not served here): runs the task to its end on the calling thread.
package com.intellij.platform.ide.progress

import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/**
 * Shows no progress window and ignores project and title, unlike the platform, which shows a modal
 * progress dialog.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking {
    val previous = Cancellation.currentJob.get()
    Cancellation.currentJob.set(coroutineContext.job)
    try {
        action()
    } finally {
        Cancellation.currentJob.set(previous)
    }
}
