// Stand-in for the IntelliJ Platform's small utilities in com.intellij.util: ObjectUtils, TimeoutUtil, PathMappingSettings.
package com.intellij.util

object ObjectUtils {
  @JvmStatic fun <T> chooseNotNull(first: T?, second: T): T = first ?: second
}

object TimeoutUtil {
  /**
   * Interruption propagates here; the platform's version swallows it.
   */
  @JvmStatic fun sleep(millis: Long) = Thread.sleep(millis)
}

class PathMappingSettings {
  class PathMapping(val localRoot: String?, val remoteRoot: String?)
}
