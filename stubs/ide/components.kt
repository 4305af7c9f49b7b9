// Stand-in for the IntelliJ Platform's com.intellij.openapi.components: persisted state and async service look-up.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

interface PersistentStateComponent<T> {
  fun getState(): T?

  fun loadState(state: T)
}

annotation class Storage(val value: String)

annotation class State(val name: String, val storages: Array<Storage>)

@Suppress("RedundantSuspendModifier")
suspend inline fun <reified T : Any> Project.serviceAsync(): T = getService(T::class.java)
