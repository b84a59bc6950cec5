// Stand-in for the IDE platform's ActionUtil (the host is not served here).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object ActionUtil {
    fun performAction(action: AnAction, event: AnActionEvent) = action.actionPerformed(event)
}
