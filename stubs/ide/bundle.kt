// Stand-in for the IntelliJ Platform's DynamicBundle: a ResourceBundle read with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleClass: Class<*>, private val path: String) {
  /**
   * Always reads Locale.ROOT here. The platform follows the IDE's language.
   */
  fun getMessage(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(path, java.util.Locale.ROOT, bundleClass.classLoader).getString(key), *params)
}
