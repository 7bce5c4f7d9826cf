/*
 * Sends failures from background threads, executor threads and coroutines down one reporting path.
 * Each entry point catches or handles the throwable and passes it to report, which writes it
 * through Notices and falls back to logcat if that write itself throws. Titles are passed as
 * lambdas, so they are built only when a failure actually happens.
 */
package com.alrerix.android.diagnostics

import android.content.Context
import android.util.Log
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Runs background threads, coroutines and executors so that a failure in background work
 * ends up in the [Notices] log instead of being lost.
 */
object BackgroundWork {

    /** Writes the error to the log without crashing. A failure to write is visible in logcat and swallowed. */
    fun report(context: Context, tag: String, title: String, error: Throwable, message: String = "background work failed") {
        try {
            // The caller's tag, title and message are passed through unchanged, so one failure
            // produces a single entry under the caller's own tag.
            Notices.background(context, tag, title, error, message)
        } catch (t: Throwable) {
            // Reporting a failure must not bring down the thread that reports it.
            Log.e(tag, "background failure not recorded", t)
        }
    }

    /** Coroutine scope with a SupervisorJob (an error in one child does not cancel the rest) and a handler. */
    fun scope(context: Context, tag: String, dispatcher: CoroutineDispatcher = Dispatchers.IO, title: () -> String): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + handler(context, tag, title))

    /** Starts a thread whose errors are written to the log. */
    fun thread(context: Context, tag: String, name: String, title: () -> String, block: () -> Unit): Thread =
        Thread({
            // The catch ends the thread normally after reporting, so the thread's default
            // uncaught-exception handler never sees failures from block.
            try { block() } catch (t: Throwable) { report(context, tag, title(), t) }
        }, name).also { it.start() }

    /**
     * Thread factory for an executor whose threads report uncaught exceptions.
     * Pass a [context] to write to the log, or null to only record it in the technical log.
     */
    fun factory(context: Context?, tag: String, name: String, title: () -> String): ThreadFactory = ThreadFactory { runnable ->
        Thread(runnable, name).apply {
            // This handler only sees throwables that escape the runnable. With a null context the
            // failure goes only to TechLog, and nothing is written through Notices.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, t ->
                if (context != null) report(context, tag, title(), t) else TechLog.e(tag, "background failure", t)
            }
        }
    }

    /** Coroutine exception handler that reports the failure to the log. */
    fun handler(context: Context, tag: String, title: () -> String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, t -> report(context, tag, title(), t) }
}
