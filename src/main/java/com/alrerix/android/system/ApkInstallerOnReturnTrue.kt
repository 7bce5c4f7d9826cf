/*
 * Calls ApkInstaller.proceed with true; a null context throws NullPointerException.
 */
package com.alrerix.android.system

import android.content.Context

private class ApkInstallerOnReturnTrue(private val app: Context?) {
    suspend operator fun invoke() {
        ApkInstaller.proceed(app!!, true)
    }
}
