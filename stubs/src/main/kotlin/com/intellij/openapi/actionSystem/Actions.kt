// Stand-in for the IDE platform's action system (the host is not served here): actions, groups, events and data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import javax.swing.Icon

class Presentation {
    var text: String? = null
    var icon: Icon? = null
}

abstract class AnAction(text: String?, description: String?, icon: Icon?) {
    val templatePresentation = Presentation().also {
        it.text = text
        it.icon = icon
    }
    val templateText: String? get() = templatePresentation.text

    abstract fun actionPerformed(e: AnActionEvent)
}

abstract class ActionGroup : AnAction(null, null, null) {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) = Unit
}

/**
 * The children are fixed at construction here, unlike the platform's DefaultActionGroup, which
 * also offers add and remove.
 */
class DefaultActionGroup(private vararg val actions: AnAction) : ActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = arrayOf(*actions)
}

class Separator private constructor() : AnAction(null, null, null) {
    override fun actionPerformed(e: AnActionEvent) = Unit

    companion object {
        private val instance = Separator()
        fun getInstance(): Separator = instance
    }
}

enum class ActionUiKind { NONE, POPUP }

/** Answers data by key name; the host's window and the chart editor are providers. */
fun interface DataProvider {
    fun getData(dataId: String): Any?
}

fun interface DataContext {
    fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    val PROJECT: DataKey<Project> = DataKey.create("project")
}

class AnActionEvent(
    val dataContext: DataContext,
    val presentation: Presentation,
    val place: String,
    val uiKind: ActionUiKind,
    val inputEvent: InputEvent?,
) {
    val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)

    companion object {
        // With a null presentation, this stub passes the action's template presentation itself,
        // not a copy as the platform does, so changes made through the event also change the
        // template.
        fun createEvent(
            action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String,
            uiKind: ActionUiKind, inputEvent: InputEvent?,
        ): AnActionEvent = AnActionEvent(dataContext, presentation ?: action.templatePresentation, place, uiKind, inputEvent)

        fun createEvent(
            dataContext: DataContext, presentation: Presentation, place: String, uiKind: ActionUiKind, inputEvent: InputEvent?,
        ): AnActionEvent = AnActionEvent(dataContext, presentation, place, uiKind, inputEvent)
    }
}
