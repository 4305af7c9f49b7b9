// Stand-in for the IntelliJ Platform's application: loads META-INF/plugin.xml, holds services, extensions, registry keys and the "UI" thread.
package com.intellij.openapi.application

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.util.messages.MessageBus
import com.jetbrains.plugins.webDeployment.DefaultServerStatusBarWidgetFactory
import org.jdom.Element
import org.jdom.input.SAXBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class Application internal constructor() {
  val messageBus = MessageBus()
  var isUnitTestMode = false
  val projectComponents = mutableListOf<String>()
  val projectListeners = mutableListOf<kotlin.Pair<String, String>>()
  val registryKeys = mutableMapOf<String, String>()
  val notificationGroups = mutableMapOf<String, NotificationGroup>()
  private val extensions = mutableMapOf<String, MutableList<Any>>()
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val uiThread = Executors.newSingleThreadExecutor { Thread(it, "UI").apply { isDaemon = true } }

  init {
    extensions[StatusBarWidgetFactory.EP_NAME.name] = mutableListOf(DefaultServerStatusBarWidgetFactory())
    val plugin = SAXBuilder().build(javaClass.classLoader.getResource("META-INF/plugin.xml")).rootElement
    plugin.kids("project-components").flatMap { it.kids("component") }.forEach { projectComponents += it.getChildTextTrim("implementation-class") }
    plugin.kids("projectListeners").flatMap { it.kids("listener") }.forEach { projectListeners += it.getAttributeValue("topic") to it.getAttributeValue("class") }
    for (namespace in plugin.kids("extensions")) for (extension in namespace.kids(null)) {
      when (extension.name) {
        "applicationService" -> Class.forName(extension.getAttributeValue("serviceImplementation"))
        "notificationGroup" -> extension.getAttributeValue("id").let { notificationGroups[it] = NotificationGroup(it) }
        "registryKey" -> registryKeys[extension.getAttributeValue("key")] = extension.getAttributeValue("defaultValue")
        else -> extensions.getOrPut(namespace.getAttributeValue("defaultExtensionNs") + "." + extension.name) { mutableListOf() } +=
          create(Class.forName(extension.getAttributeValue("implementation")), null)
      }
    }
  }

  fun extensions(name: String): List<Any> = extensions[name].orEmpty()

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = services.computeIfAbsent(serviceClass) { create(it, null) } as T

  /**
   * Unlike the platform, which runs this on Swing's event dispatch thread, the stub runs it on one
   * daemon executor thread.
   */
  fun invokeLater(runnable: Runnable) = uiThread.execute(runnable)
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic fun getApplication() = instance
}

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()

    @JvmStatic fun nonModal() = NON_MODAL
  }
}

private fun Element.kids(name: String?): List<Element> = (if (name == null) children else getChildren(name)).filterIsInstance<Element>()

fun create(cls: Class<*>, project: Project?): Any {
  val constructor = cls.declaredConstructors.first { it.parameterCount == 0 || it.parameterTypes[0] == Project::class.java }
  constructor.isAccessible = true
  return if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(project)
}
