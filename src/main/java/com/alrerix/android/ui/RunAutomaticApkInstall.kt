/*
 * Runs the app-open update check and hands a non-null release, with the mandatory flag, to the
 * automatic installer.
 */
package com.alrerix.android.ui

import android.content.Context

import com.alrerix.android.system.ApkInstaller
import com.alrerix.android.system.ApkUpdate

internal suspend fun runAutomaticApkInstall(app: Context) {
    ApkUpdate.onAppOpen(app)?.let {
        ApkInstaller.automatic(app, it, ApkUpdate.mandatory)
    }
}
