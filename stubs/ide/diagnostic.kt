// Stand-in for the IntelliJ Platform's Logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * The platform prefixes '#' to this category; the stub doesn't.
 */
class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun warn(message: String) = logger.warning(message)

  fun warn(error: Throwable) = logger.log(Level.WARNING, error.message, error)

  fun warn(message: String, error: Throwable) = logger.log(Level.WARNING, message, error)

  companion object {
    @JvmStatic fun getInstance(category: Class<*>) = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}
