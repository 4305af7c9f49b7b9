// Stand-in for Web Deployment's File Transfer tool window: lines printed with a timestamp.
package com.jetbrains.plugins.webDeployment.ui

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.TraceLevel
import java.time.LocalTime

object FileTransferToolWindow {
  /**
   * Prints to standard output, ignoring type and level.
   */
  @JvmStatic fun printWithTimestamp(project: Project, server: Deployable, text: String, type: ConsoleViewContentType, level: TraceLevel) =
    println("[${LocalTime.now().withNano(0)}] $text")
}
