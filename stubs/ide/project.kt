// Stand-in for the IntelliJ Platform's project and project manager: opening makes the plugin's components, loads their state, runs its listeners and activities; closing saves the state.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.create
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class Project(val basePath: String) : Disposable {
  val messageBus = MessageBus()
  var isOpen = false
  var isDisposed = false
  internal val components = LinkedHashMap<Class<*>, Any>()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getComponent(componentClass: Class<T>) = components[componentClass] as T

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = services.computeIfAbsent(serviceClass) { create(it, this) } as T

  override fun dispose() {
    isDisposed = true
  }
}

interface ProjectManagerListener {
  fun projectOpened(project: Project)
}

object ProjectManager {
  @JvmField val TOPIC = Topic(ProjectManagerListener::class.java)

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun openProject(basePath: String): Project {
    val application = ApplicationManager.getApplication()
    val project = Project(basePath)
    for (name in application.projectComponents) {
      val component = create(Class.forName(name), project)
      project.components[component.javaClass] = component
      // With no storage file or no matching component element, nothing is called on the component
      // here, whereas the platform calls noStateLoaded in that case.
      storage(project, component)?.let { (file, state) ->
        if (file.exists()) stateElement(SAXBuilder().build(file), state.name)?.getChildren()?.firstOrNull()?.let {
          (component as PersistentStateComponent<Element>).loadState(it as Element)
        }
      }
    }
    project.isOpen = true
    for ((topic, listener) in application.projectListeners) {
      project.messageBus.connect(project).subscribe(Topic(Class.forName(topic)) as Topic<Any>, create(Class.forName(listener), project))
    }
    project.messageBus.syncPublisher(TOPIC).projectOpened(project)
    for (activity in application.extensions("com.intellij.postStartupActivity")) {
      // Each activity starts in the opening thread and runs there until it first suspends, and a
      // failure is rethrown from its completion, whereas the platform runs ProjectActivity
      // asynchronously after the project opens.
      suspend { (activity as ProjectActivity).execute(project) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
    }
    return project
  }

  @JvmStatic fun closeProject(project: Project) {
    for (component in project.components.values) {
      val (file, state) = storage(project, component) ?: continue
      val document = if (file.exists()) SAXBuilder().build(file) else Document(Element("project"))
      stateElement(document, state.name)?.detach()
      val stateElement = ((component as PersistentStateComponent<*>).getState() as Element).clone() as Element
      document.rootElement.addContent(Element("component").setAttribute("name", state.name).addContent(stateElement))
      file.parentFile.mkdirs()
      file.outputStream().use { XMLOutputter(Format.getPrettyFormat()).output(document, it) }
    }
    project.isOpen = false
    Disposer.dispose(project)
  }

  private fun storage(project: Project, component: Any) = component.javaClass.getAnnotation(State::class.java)
    ?.takeIf { component is PersistentStateComponent<*> }?.let { File(project.basePath, ".idea/" + it.storages[0].value) to it }

  private fun stateElement(document: Document, name: String) =
    document.rootElement.getChildren("component").filterIsInstance<Element>().find { it.getAttributeValue("name") == name }
}
