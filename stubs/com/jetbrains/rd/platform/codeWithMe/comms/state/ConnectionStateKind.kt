// Stand-in for the host platform's connection state kinds: the seven kinds this project names.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Faulted : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data object Declined : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}
