// Stand-in for the host platform's launchAndJoinOnTerminationWithSoftCancellation: runs a block in a coroutine
// and, when the lifetime ends, hands the job to a soft cancellation and waits for it up to a timeout.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancellation: (Job) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = CoroutineScope(context).launch(block = block)
  onTermination {
    softCancellation(job)
    runBlocking { withTimeoutOrNull(timeout) { job.join() } }
  }
  return job
}
