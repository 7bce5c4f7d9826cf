/*
 * Calls ApkInstaller.proceed with false; a null context throws NullPointerException.
 */
package com.alrerix.android.system

import android.content.Context

private class ApkInstallerOnReturnFalse(private val app: Context?) {
    suspend operator fun invoke() {
        ApkInstaller.proceed(app!!, false)
    }
}
