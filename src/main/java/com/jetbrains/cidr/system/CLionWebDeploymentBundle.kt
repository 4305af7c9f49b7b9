/*
 * Looks up strings by key in the messages.CLionWebDeploymentBundle resource bundle and fills in
 * the given parameters.
 */
package com.jetbrains.cidr.system

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

@NonNls private const val BUNDLE = "messages.CLionWebDeploymentBundle"

object CLionWebDeploymentBundle {
  private val instance = DynamicBundle(CLionWebDeploymentBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(key: String, vararg params: Any): String = instance.getMessage(key, *params)
}
