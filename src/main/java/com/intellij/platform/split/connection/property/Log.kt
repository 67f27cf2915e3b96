/*
 * Shared package logger, named after FrameConnection.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val Log: Logger = logger<FrameConnection>()
