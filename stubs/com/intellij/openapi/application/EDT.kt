// Stand-in for the host's Dispatchers.EDT (the UI thread's dispatcher): one daemon thread that runs what is sent to it in order.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

private val edt: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edt
