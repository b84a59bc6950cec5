// Stand-in for the IDE platform's notifications (the host is not served here): the groups and display ids come from
// the plugin.xml files on the classpath; a notification is recorded, and shown in a dialog when there is a screen.
package com.intellij.notification

import com.intellij.notification.impl.NotificationIdsHolder
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Only ERROR exists in this stub; the platform's NotificationType also has INFORMATION and
 * WARNING, among others.
 */
enum class NotificationType { ERROR }

/** An action of a notification; the dialog showing the notification closes when it runs. */
class NotificationAction private constructor(val text: String, val perform: () -> Unit) {
    companion object {
        fun createSimpleExpiring(text: String, action: () -> Unit) = NotificationAction(text, action)
    }
}

class Notification internal constructor(val groupId: String, val content: String, val type: NotificationType) {
    var displayId: String? = null
        private set
    val actions = mutableListOf<NotificationAction>()

    fun setDisplayId(id: String): Notification {
        check(id in NotificationGroupManager.getInstance().registeredDisplayIds) { "Display id $id is listed by no notificationIdsHolder" }
        displayId = id
        return this
    }

    fun addAction(action: NotificationAction): Notification = apply { actions += action }

    /**
     * This stub records the notification in the manager's notified list and, when a screen exists,
     * shows a modal Swing dialog with the actions as buttons; the platform shows it through the
     * IDE's notification UI and keeps no such list.
     */
    fun notify(project: Project?) {
        NotificationGroupManager.getInstance().notified += this
        if (GraphicsEnvironment.isHeadless()) return
        SwingUtilities.invokeLater {
            val options = actions.map { it.text }.toTypedArray<Any>()
            val picked = JOptionPane.showOptionDialog(null, content, groupId, JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE, null, options.ifEmpty { null }, null)
            actions.getOrNull(picked)?.perform?.invoke()
        }
    }
}

class NotificationGroup internal constructor(val id: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)
}

class NotificationGroupManager private constructor() {
    private val pluginXmls: List<Element> = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
        url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    }
    private val groupIds = pluginXmls.flatMap { it.elements("notificationGroup").map { group -> group.getAttribute("id") } }.toSet()
    internal val registeredDisplayIds: Set<String> = pluginXmls.flatMap { it.elements("notificationIdsHolder") }.flatMap {
        (Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().apply { isAccessible = true }
            .newInstance() as NotificationIdsHolder).getNotificationIds()
    }.toSet()

    /** Every notification shown so far, oldest first. */
    val notified = mutableListOf<Notification>()

    fun getNotificationGroup(groupId: String): NotificationGroup {
        check(groupId in groupIds) { "Notification group $groupId is not registered in plugin.xml" }
        return NotificationGroup(groupId)
    }

    companion object {
        private val shared by lazy { NotificationGroupManager() }
        fun getInstance(): NotificationGroupManager = shared
    }
}

private fun Element.elements(tag: String): List<Element> =
    getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
