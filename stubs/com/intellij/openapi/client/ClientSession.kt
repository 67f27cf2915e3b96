// Stand-in for the host's client sessions: the session the current code runs for (the local client).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

class ClientSession(val clientId: ClientId)

private val current = ClientSession(ClientId("local"))

val Application.currentSession: ClientSession
  get() = current
