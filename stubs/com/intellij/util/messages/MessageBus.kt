// Stand-in for the host's message bus: topics of listener interfaces, subscribers, and a publisher that calls them.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(displayName: String, val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> connect(topic: Topic<L>, handler: L): () -> Unit {
    val entry = topic to handler
    subscribers += entry
    return { subscribers -= entry }
  }

  /** A listener that hands each call to every subscriber of [topic]. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
      null
    })
}
