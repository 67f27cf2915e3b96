// Stand-in for the host's ClientId: the id of a client connected to the host, compared by its value.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString() = value
}
