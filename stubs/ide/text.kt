// Stand-in for the IntelliJ Platform's StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun notNullize(text: String?) = text ?: ""
}
