/*
 * Acquires, renews and releases a server-side capture lease for one session through the injected
 * mutate function, which by default calls ConvexClient.mutationObject. acquire sends the device
 * id, session and kind, and stores a granted lease id. keepAlive schedules beat on a single daemon
 * thread; each beat sends a heartbeat and falls back to acquire. release is one-way: it stops the
 * schedule and frees the lease on a separate thread. answer reduces every server reply to Granted,
 * Elsewhere or Failed.
 */
package com.alrerix.android.net

import android.content.Context
import android.util.Log

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Holds the server's lease that lets this device capture a session.
 *
 * Owns nothing about the recording itself. acquire/keepAlive/release carry the lease.
 */
class CaptureLeaseClient(
    private val context: Context,
    private val sessionId: String,
    private val kind: String = "meeting",
    private val mutate: (String, JSONObject) -> JSONObject =
        { functionName, arguments -> ConvexClient.mutationObject(context, functionName, arguments) },
) {

    /** null until a lease is granted. */
    @Volatile
    var id: String? = null
        private set

    // Once set it is never cleared. acquire, keepAlive and beat all check it first, so a released
    // client can no longer hold a lease.
    @Volatile
    private var released = false

    // Elsewhere means the server reported a conflict or revocation. Failed covers every other
    // reply and carries the exception when the call itself threw.
    sealed interface Answer {
        data class Granted(val id: String) : Answer
        data object Elsewhere : Answer
        data class Failed(val error: Exception?) : Answer
    }

    fun acquire(takeover: Boolean = false): Answer {
        if (released) return Answer.Failed(null)
        val arguments = JSONObject()
            .put("deviceId", device(context))
            .put("sessionId", sessionId)
            .put("kind", kind)
        // The takeover flag is only added when asked for, so a plain acquire leaves it out of the
        // arguments.
        if (takeover) arguments.put("takeover", true)
        return try {
            answer(mutate("captureLeases:acquire", arguments)).also {
                if (it is Answer.Granted) id = it.id
            }
        } catch (error: Exception) {
            Log.w(TAG, "Capture permission not acquired", error)
            Answer.Failed(error)
        }
    }

    /** Renews the lease every [BEAT_SECONDS] and calls [lost] once the capture went elsewhere. */
    @Synchronized
    fun keepAlive(lost: () -> Unit) {
        // The beating flag keeps repeated calls from scheduling a second renewal loop. The check
        // shares a lock with release, so the two cannot overlap.
        if (released || beating) return
        beating = true
        try {
            // With a fixed delay, the first beat runs 30 seconds after scheduling and each later
            // one 30 seconds after the previous beat finished.
            beats.scheduleWithFixedDelay({ beat(lost) }, BEAT_SECONDS, BEAT_SECONDS, TimeUnit.SECONDS)
        } catch (error: RejectedExecutionException) {
            Log.w(TAG, "Capture permission released while it started renewing", error)
        }
    }

    @Volatile
    private var beating = false

    internal fun beat(lost: () -> Unit) {
        // Without a granted id there is nothing to renew, so beats before a successful acquire do
        // nothing.
        val current = id ?: return
        if (released) return
        try {
            var answer = answer(mutate("captureLeases:heartbeat", JSONObject().put("leaseId", current)))
            // A heartbeat that was not granted tries to get the lease again.
            if (answer !is Answer.Granted) answer = acquire()
            // After a re-acquire, Granted may carry a new id. Failed keeps the old id, so the next
            // beat tries again. Only Elsewhere clears the id and calls lost.
            if (answer is Answer.Granted) {
                id = answer.id
            } else if (answer is Answer.Elsewhere && !released) {
                // Cleaning up while released means it was our own stop, not a capture started elsewhere.
                id = null
                lost()
            }
        } catch (error: Exception) {
            // Catching here keeps the schedule alive, since an exception escaping a
            // scheduleWithFixedDelay task cancels all later runs.
            Log.w(TAG, "Capture permission renewal unanswered, retried on the next one", error)
        }
    }

    /**
     * Returns immediately, the release runs on its own thread.
     */
    fun release() {
        val current: String
        synchronized(this) {
            if (released) return
            released = true
            // shutdownNow stops further beats. A later keepAlive either returns on the released
            // flag or hits a rejected schedule.
            beats.shutdownNow()
            current = id ?: return
        }
        // The release call runs on a fresh thread, so release never waits on the network; a
        // failure is only logged.
        Thread({
            try {
                mutate("captureLeases:release", JSONObject().put("leaseId", current))
            } catch (error: Exception) {
                Log.w(TAG, "Capture permission not released, it expires on its own", error)
            }
        }, "alrerix-capture-release").start()
    }

    private val beats: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "alrerix-capture-lease").apply { isDaemon = true }
    }

    companion object {
        private const val TAG = "CaptureLease"

        const val BEAT_SECONDS = 30L

        fun device(context: Context): String {
            val preferences = context.getSharedPreferences("alrerix-capture", Context.MODE_PRIVATE)
            // The device id is created and stored on first use and then reused, so every lease
            // from these preferences names the same device.
            return preferences.getString("device", null) ?: run {
                val created = "android-${UUID.randomUUID()}"
                preferences.edit().putString("device", created).apply()
                created
            }
        }

        internal fun answer(value: JSONObject): Answer {
            val leaseId = value.optString("leaseId")
            // Example: {ok: true, leaseId: "L1"} gives Granted("L1"). {ok: true} without an id
            // gives Failed, because optString yields an empty string. {code: "CAPTURE_REVOKED"}
            // gives Elsewhere.
            if (value.optBoolean("ok") && leaseId.isNotBlank()) return Answer.Granted(leaseId)
            if (value.optString("code") in setOf("CAPTURE_CONFLICT", "CAPTURE_REVOKED")) {
                return Answer.Elsewhere
            }
            return Answer.Failed(null)
        }
    }
}
