// Stand-in for CLion's root configuration: root types and the listener topic CLion publishes marked directories on.
package com.jetbrains.cidr.project

import com.intellij.util.messages.Topic
import java.io.File

class CidrRootConfiguration {
  enum class RootType { SOURCE, EXCLUDED }
}

interface CidrRootConfigurationListener {
  fun rootsAdded(roots: List<@JvmSuppressWildcards File>, rootType: CidrRootConfiguration.RootType)
  fun rootsRemoved(roots: List<@JvmSuppressWildcards File>, rootType: CidrRootConfiguration.RootType?)
  fun configurationChanged()

  companion object {
    @JvmField val TOPIC = Topic(CidrRootConfigurationListener::class.java)
  }
}
