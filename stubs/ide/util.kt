// Stand-in for the IntelliJ Platform's com.intellij.openapi.util: Disposer, Pair, SystemInfo, NLS annotations.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  /**
   * A child registered under an already disposed parent is kept but never disposed here, while the
   * platform's Disposer throws in that case.
   */
  @JvmStatic fun register(parent: Disposable, child: Disposable) = synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }

  @JvmStatic fun dispose(disposable: Disposable) {
    val kids = synchronized(this) { if (!disposed.add(disposable)) return; children.remove(disposable) }
    kids?.reversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

data class Pair<A, B>(val first: A, val second: B)

object SystemInfo {
  @JvmField val isUnix = !System.getProperty("os.name").startsWith("Windows")
}

@Retention(AnnotationRetention.SOURCE) annotation class NlsSafe

class NlsContexts {
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE) @Retention(AnnotationRetention.SOURCE) annotation class ProgressTitle
}
