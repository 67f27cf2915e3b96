// Stand-in for the host's client sessions: the session the current code runs for (the local client unless set).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

class ClientSession(val clientId: ClientId)

@Volatile
private var current = ClientSession(ClientId("local"))

var Application.currentSession: ClientSession
  get() = current
  set(value) {
    current = value
  }
