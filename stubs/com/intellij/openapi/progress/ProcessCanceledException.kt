// Stand-in for the host's ProcessCanceledException: a cancellation that must be rethrown.
package com.intellij.openapi.progress

class ProcessCanceledException : java.util.concurrent.CancellationException()
