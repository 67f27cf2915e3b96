// Stand-in for the host platform's ThreadUtil.gracefullyJoinThread: asks a worker thread to stop by interrupting
// it and waits for it to end, up to a timeout.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  fun gracefullyJoinThread(thread: Thread) {
    if (!thread.isAlive) return
    thread.interrupt()
    thread.join(5000)
  }
}
