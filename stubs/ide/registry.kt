// Stand-in for the IntelliJ Platform's Registry: a system property of the key's name, else the default that plugin.xml registers.
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.ApplicationManager

object Registry {
  private fun value(key: String) = System.getProperty(key) ?: ApplicationManager.getApplication().registryKeys[key]

  /**
   * Unknown keys throw IllegalArgumentException here; the platform throws
   * MissingResourceException.
   */
  @JvmStatic fun `is`(key: String) = (value(key) ?: throw IllegalArgumentException("Unknown registry key: $key")).toBoolean()

  @JvmStatic fun `is`(key: String, defaultValue: Boolean) = value(key)?.toBoolean() ?: defaultValue

  @JvmStatic fun intValue(key: String, defaultValue: Int) = value(key)?.toInt() ?: defaultValue
}
