// Stand-in for the IDE platform's logger (the host is not served here): writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
    fun info(message: String) = delegate.info(message)

    fun warn(message: String, t: Throwable) = delegate.log(Level.WARNING, message, t)

    fun error(message: String, t: Throwable) = delegate.log(Level.SEVERE, message, t)

    companion object {
        fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
    }
}

/** The logger of the file that calls it. */
fun fileLogger(): Logger =
    Logger.getInstance(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass)
