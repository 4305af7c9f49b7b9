// Stand-in for the IntelliJ Platform's status bar widget factories extension point.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

interface StatusBarWidgetFactory {
  val id: String

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory")
  }
}
