package com.jetbrains.cidr.system

import com.intellij.DynamicBundle

object CLionWebDeploymentBundle {
  private val instance = DynamicBundle(CLionWebDeploymentBundle::class.java, "messages.CLionWebDeploymentBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = instance.getMessage(key, *params)
}
