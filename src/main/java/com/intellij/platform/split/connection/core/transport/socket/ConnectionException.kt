package com.intellij.platform.split.connection.core.transport.socket

import java.io.IOException

/** No transport could be connected. */
class ConnectionException(message: String) : IOException(message)
