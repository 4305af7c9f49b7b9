// Stand-in for the IntelliJ Platform's ExtensionPointName: the extensions that plugin.xml or the stand-in registers under a name.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList get() = ApplicationManager.getApplication().extensions(name) as List<T>
}
