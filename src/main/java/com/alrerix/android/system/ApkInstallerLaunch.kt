/*
 * Runs ApkInstaller.prepare and then clears ApkInstaller.running, whether prepare returns or
 * throws.
 */
package com.alrerix.android.system

import android.content.Context

/**
 * Prepares the release and clears the flag of a download in progress however that ends.
 */
internal suspend fun prepareApk(app: Context?, release: ApkRelease, asked: Boolean, keptOnly: Boolean) {
    try {
        ApkInstaller.prepare(app!!, release, asked, keptOnly)
    } finally {
        // Runs also when a null app makes the !! throw.
        ApkInstaller.running.set(false)
    }
}
