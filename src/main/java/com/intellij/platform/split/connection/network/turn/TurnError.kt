package com.intellij.platform.split.connection.network.turn

/** A TURN request that the server refused or never answered. */
class TurnError(message: String) : Exception(message)
