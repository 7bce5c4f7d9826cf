/*
 * Hands the pending update back to ApkInstaller.proceed using the application context and false.
 */
package com.alrerix.android.system

import android.content.Context

/** Re-checks the pending update once recording has finished. */
internal class ApkInstallerAfterRecording(private val context: Context) {
  suspend operator fun invoke() {
    ApkInstaller.proceed(context.applicationContext, false)
  }
}
