// Stand-in for the IntelliJ Platform's message bus: topics, connections and publishers that call every subscriber in order.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

data class Topic<L>(val listenerClass: Class<L>)

/**
 * Each bus here reaches only its own subscribers, while the platform also delivers application-bus
 * messages to project-bus subscribers.
 */
class MessageBus {
  internal val subscribers = CopyOnWriteArrayList<kotlin.Pair<Topic<*>, Any>>()

  fun connect() = MessageBusConnection(this)

  fun connect(parent: Disposable) = MessageBusConnection(this).also { Disposer.register(parent, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
    for ((t, handler) in subscribers) {
      if (t == topic) try { method.invoke(handler, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
    }
    null
  } as L
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val mine = CopyOnWriteArrayList<kotlin.Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    mine += subscription
    bus.subscribers += subscription
  }

  override fun dispose() {
    bus.subscribers.removeAll(mine.toSet())
  }
}
