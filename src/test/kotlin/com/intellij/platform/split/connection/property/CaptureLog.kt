package com.intellij.platform.split.connection.property

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Runs [block] with the messages that the log [loggerName] publishes at [level] or above while it runs. */
internal inline fun <T> captureLog(loggerName: String, level: Level = Level.ALL, block: (messages: List<String>) -> T): T {
  val messages = CopyOnWriteArrayList<String>()
  val handler = object : Handler() {
    override fun publish(record: LogRecord) { if (record.level.intValue() >= level.intValue()) messages += record.message }
    override fun flush() = Unit
    override fun close() = Unit
  }
  val logger = Logger.getLogger(loggerName).apply { addHandler(handler) }
  try {
    return block(messages)
  }
  finally {
    logger.removeHandler(handler)
  }
}
