/*
 * The transparent screen the bubble opens when the microphone may not start from the background:
 * with a visible activity the microphone service can enter the foreground. It asks for the
 * microphone permission when it is missing, hands the start (or the microphone test) to
 * OverlayDictationService, and closes at once.
 */
package com.alrerix.android.overlay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.alrerix.android.R

/** Starts the bubble's microphone from a visible, see-through screen. */
class CompanionCaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            forward()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), ASK_MICROPHONE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != ASK_MICROPHONE) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            forward()
        } else {
            // Without the microphone the waiting dictation cannot start.
            intent.getStringExtra(EXTRA_PROCESS)?.let {
                CompanionRuntime.get(this).captureFailed(it, SecurityException("Microphone permission denied"))
            }
            finish()
        }
    }

    /** Hands the request to the microphone service while this screen is visible. */
    private fun forward() {
        try {
            val service = Intent(this, OverlayDictationService::class.java)
            if (intent.action == ACTION_PROBE) {
                service.action = OverlayDictationService.ACTION_PROBE
            } else {
                service.action = OverlayDictationService.ACTION_START
                service.putExtra("companion_process_id", intent.getStringExtra(EXTRA_PROCESS))
            }
            startForegroundService(service)
        } catch (e: Exception) {
            // A failed waiting dictation shows its own notice; the microphone test has none.
            intent.getStringExtra(EXTRA_PROCESS)?.let { CompanionRuntime.get(this).captureFailed(it, e) }
                ?: CompanionRuntime.get(this).notice(R.string.companion_error, e)
        }
        finish()
    }

    companion object {
        private const val ASK_MICROPHONE = 7
        private const val ACTION_PROBE = "com.alrerix.android.companion.capture.PROBE"
        private const val EXTRA_PROCESS = "com.alrerix.android.companion.capture.PROCESS"

        /** Starts the waiting dictation [processId] from this screen. */
        fun start(context: Context, processId: String): Intent =
            Intent(context, CompanionCaptureActivity::class.java)
                .putExtra(EXTRA_PROCESS, processId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)

        /** Runs the microphone test from this screen. */
        fun probe(context: Context): Intent =
            Intent(context, CompanionCaptureActivity::class.java)
                .setAction(ACTION_PROBE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
}
