package com.intellij.platform.split.connection.socket

/** A named channel of frames. */
interface FlushableChannel {
  fun getName(): String
}
