/*
 * Couples an OkHttp call to the caller's coroutine, so cancelling the coroutine aborts the
 * request.
 */
package com.alrerix.android.system

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

// Waits until cancelled, then cancels the in-flight request.
internal class ApkInstallerStopCall(private val call: Call) {
  suspend operator fun invoke(): Nothing {
    try {
      awaitCancellation()
    } catch (error: Throwable) {
      call.cancel()
      // Rethrown so the cancellation still propagates.
      throw error
    }
  }
}
