// Stand-in for the IntelliJ Platform's status bar widget settings and the project's widgets manager.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.StatusBarWidgetFactory
import java.util.concurrent.ConcurrentHashMap

class StatusBarWidgetSettings {
  class State {
    val widgets = ConcurrentHashMap<String, Boolean>()
  }

  private val state = State()

  fun getState() = state

  /**
   * An id with no stored setting counts as enabled here, while the platform falls back to the
   * factory's isEnabledByDefault.
   */
  fun isEnabled(factory: StatusBarWidgetFactory) = state.widgets[factory.id] ?: true

  fun setEnabled(factory: StatusBarWidgetFactory, enabled: Boolean) { state.widgets[factory.id] = enabled }

  companion object {
    @JvmStatic fun getInstance(): StatusBarWidgetSettings = ApplicationManager.getApplication().getService(StatusBarWidgetSettings::class.java)
  }
}

class StatusBarWidgetsManager {
  val shownWidgets: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
    StatusBarWidgetFactory.EP_NAME.extensionList.filter { StatusBarWidgetSettings.getInstance().isEnabled(it) }.forEach { add(it.id) }
  }

  fun updateWidget(factory: StatusBarWidgetFactory) {
    if (StatusBarWidgetSettings.getInstance().isEnabled(factory)) shownWidgets += factory.id else shownWidgets -= factory.id
  }
}
