// Stand-in for the IDE platform's Cancellation (the host is not served here): checks the job of the current modal task.
package com.intellij.openapi.progress

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

object Cancellation {
    internal val currentJob = ThreadLocal<Job?>()

    fun checkCancelled() {
        currentJob.get()?.ensureActive()
    }
}
