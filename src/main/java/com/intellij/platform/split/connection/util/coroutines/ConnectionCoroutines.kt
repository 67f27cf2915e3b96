package com.intellij.platform.split.connection.util.coroutines

import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The scope in which connection jobs run; a failed job is logged and does not end the others. */
class ConnectionCoroutines private constructor() {
  private val scope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, e ->
    logger<ConnectionCoroutines>().warn("Connection job failed: " + e.message, e)
  })

  fun scope(): CoroutineScope = scope

  companion object {
    private val instance = ConnectionCoroutines()

    fun getInstance(): ConnectionCoroutines = instance

    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
  }
}
