/*
 * Decides whether the current Android process is the app's main process, and caches the answer
 * because the process name cannot change. isMain reads the cache first; on a miss it resolves the
 * name through a chain of fallbacks: Application.getProcessName on Android P and later, then the
 * ActivityManager's running processes matched by pid, then /proc/self/cmdline. override can force
 * the cached answer or clear it so the next call looks the name up again.
 */
package com.alrerix.android.system

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.alrerix.android.diagnostics.TechLog
import java.io.File
import java.io.IOException

/**
 * Which Android process is running.
 *
 * Host work belongs to the main process only.
 */
object AppProcess {
    // The process name does not change, so a one-slot cache is enough to skip
    // the lookup on every call.
    @Volatile
    private var cached: Boolean? = null

    fun isMain(context: Context): Boolean =
        cached ?: run {
            val name = name(context)
            // Main when the name reads back the app id, or when it cannot be
            // read at all.
            (name == null || name == context.packageName).also { cached = it }
        }

    private fun name(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val manager = context.getSystemService(ActivityManager::class.java)
        manager?.runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
            ?.let { return it }
        return commandLine()
    }

    private fun commandLine(): String? =
        try {
            // cmdline separates arguments with NUL bytes, so the name is the text before the first
            // one; a blank result becomes null, which isMain treats as main.
            File("/proc/self/cmdline").readText().substringBefore('\u0000').trim().ifEmpty { null }
        } catch (e: IOException) {
            TechLog.w("companion", "Process name unreadable", e)
            null
        }

    // Sets or clears the cached answer.
    internal fun override(main: Boolean?) {
        cached = main
    }
}
