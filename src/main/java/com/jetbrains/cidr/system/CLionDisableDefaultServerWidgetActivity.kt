/*
 * Runs as a project activity when a project opens: it finds the status bar widget factory by its
 * class's simple name and, if the saved widget settings have no entry for that factory's id,
 * disables it and updates the project's widget.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetSettings
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager

internal class CLionDisableDefaultServerWidgetActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // If no registered factory has that class name, the activity returns without changing
    // anything.
    val factory =
      StatusBarWidgetFactory.EP_NAME.extensionList.find { it.javaClass.simpleName == "DefaultServerStatusBarWidgetFactory" } ?: return

    // Only disable the widget when the user has not configured it yet
    if (StatusBarWidgetSettings.getInstance().getState().widgets[factory.id] == null) {
      StatusBarWidgetSettings.getInstance().setEnabled(factory, false)
      project.serviceAsync<StatusBarWidgetsManager>().updateWidget(factory)
    }
  }
}
