// Stand-in for the host platform's subscribe: a message bus subscription for as long as a lifetime lives.
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val disconnect = connect(topic, handler)
  lifetime.onTermination(disconnect)
}
