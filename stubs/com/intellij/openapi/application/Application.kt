// Stand-in for the host's Application: the one application object and its message bus.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus

class Application {
  val messageBus: MessageBus = MessageBus()
}
