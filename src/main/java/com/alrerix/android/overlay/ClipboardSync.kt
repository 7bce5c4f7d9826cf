/*
 * Keeps the phone's clipboard in step with a clipboard shared across the user's devices. Local
 * copies go up through share or sendNow, and pull reads copies made elsewhere into
 * ClipboardHistory. All network calls run on one daemon thread, so sends, reads and switch updates
 * happen one at a time in queue order. The switch lives in preferences and the `on` flow, and
 * `known` holds recent texts so a received copy is not sent back. Sends that may succeed later
 * wait in the "waiting" preference until a WorkManager job calls sendWaiting, and pull can hold a
 * computer copy in `pending` for applyPending.
 */
package com.alrerix.android.overlay

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PersistableBundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.ui.InAppNotices
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object ClipboardSync {
  private const val PREFS = "alrerix-clipboard-sync"
  /**
   * One thread, so queued tasks run in the order they were submitted; as a daemon thread it does
   * not keep the process alive.
   */
  private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "clipboard-sync").apply { isDaemon = true } }
  // Recent texts that are not shared again: received copies and our own sends.
  private val known = LinkedHashSet<String>()
  /**
   * Caps both `known` and the saved waiting list, which keepWaiting trims to its last 60 entries.
   */
  private const val KNOWN_LIMIT = 60
  /**
   * Null means the preference has not been read yet; enabled fills it on its first call.
   */
  private val on = MutableStateFlow<Boolean?>(null)
  // A computer copy held until applyPending puts it on the clipboard.
  private val waitingClip = MutableStateFlow<RemoteClip?>(null)
  val pending: StateFlow<RemoteClip?> = waitingClip
  /**
   * share and sendWaiting send through this function, while sendNow always calls send directly.
   */
  internal var sendCopy: (Context, String, String, String) -> Unit = ::send

  @Suppress("UNCHECKED_CAST")
  fun enabled(context: Context): StateFlow<Boolean> {
    // After this line `on` is only ever set to non-null values by keep, so the cast below holds.
    if (on.value == null) on.value = prefs(context).getBoolean("enabled", false)
    return on as StateFlow<Boolean>
  }

  // Saves the switch locally, then on the account; if that fails the old value
  // comes back, unless the switch was changed again meanwhile.
  fun setEnabled(context: Context, enabled: Boolean) {
    val app = context.applicationContext
    // Read before keep overwrites it, so a failed account save can restore it.
    val previous = enabled(app).value == true
    keep(app, enabled)
    // When signed out, the switch is saved only on this phone.
    val owner = CaptureRuntime.owner(app) ?: return
    worker.execute {
      try {
        val args = JSONObject().put("enabled", enabled)
        ConvexClient.mutationObject(app, "clipboardSync:setEnabled", args, owner)
        // Turning the switch on reads copies made elsewhere right away.
        if (enabled) pull(app)
      } catch (error: Exception) {
        // Example: on is switched off, then on again before the first save fails; `on` is now
        // true, not false, so the newer choice stays.
        if (on.value == enabled) keep(app, previous)
        TechLog.w("clipboard-sync", "account switch not saved", error)
        InAppNotices.show(app.getString(R.string.companion_error))
      }
    }
  }

  // The account's switch wins; without one, a switch that is on here is saved
  // to the account.
  private fun readSwitch(context: Context, owner: String): Boolean {
    val account = ClipSyncRules.accountSwitch(
      ConvexClient.queryObject(context, "clipboardSync:setting", JSONObject(), owner)
    )
    val resolved = when {
      account != null -> account
      // The server's answer becomes the local value, with true used when the answer has no
      // "enabled" field.
      enabled(context).value == true -> ConvexClient
        .mutationObject(
          context,
          "clipboardSync:setEnabled",
          JSONObject().put("enabled", true).put("fromDevice", true),
          owner,
        )
        .optBoolean("enabled", true)
      else -> false
    }
    // The resolved value is always stored here, whichever branch chose it.
    keep(context, resolved)
    return resolved
  }

  /**
   * The preference is written in the background with apply, while the flow changes at once.
   */
  private fun keep(context: Context, value: Boolean) {
    prefs(context).edit().putBoolean("enabled", value).apply()
    on.value = value
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Made once and then reused; pull passes it to arrivals along with the rows, and send tags every
   * copy with it.
   */
  private fun deviceId(context: Context): String {
    var id = prefs(context).getString("device", null)
    if (id == null) {
      id = "phone-${UUID.randomUUID()}"
      prefs(context).edit().putString("device", id).apply()
    }
    return id
  }

  /**
   * Moves the text to the newest end and returns true only if it was not there before. Example: a
   * 61st new text pushes out the oldest one.
   */
  @Synchronized
  private fun remember(text: String): Boolean {
    val fresh = known.remove(text).not()
    known.add(text)
    while (known.size > KNOWN_LIMIT) known.remove(known.first())
    return fresh
  }

  @Synchronized private fun known(text: String) = text in known

  fun share(context: Context, text: String, kind: ClipKind) {
    val app = context.applicationContext
    // Kinds that ClipSyncRules.kind maps to null are never shared.
    val wire = ClipSyncRules.kind(kind) ?: return
    // A text pulled from another device is already in `known`, so copying it here does not send it
    // back.
    if (enabled(app).value != true || text.isBlank() || known(text)) return
    val owner = CaptureRuntime.owner(app) ?: return
    worker.execute {
      try {
        sendCopy(app, owner, text, wire)
        // Remembered only after a successful send, so a later share can try a text whose send
        // failed.
        remember(text)
      } catch (error: Exception) {
        // Only failures that may clear up later wait for the network.
        if (ClipSyncRules.waits(error)) {
          TechLog.w("clipboard-sync", "copy not shared yet, it waits for the network", error)
          waitForNetwork(app, owner, text, wire)
        } else {
          TechLog.w("clipboard-sync", "copy refused by the server, not retried", error)
        }
      }
    }
  }

  // Copies saved while they could not be sent, oldest first.
  internal fun waiting(context: Context): List<JSONObject> {
    // A missing or unreadable value gives an empty list.
    val parsed = prefs(context).getString("waiting", null)
      ?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
    return (0 until parsed.length()).map { parsed.getJSONObject(it) }
  }

  // Written synchronously with commit.
  private fun keepWaiting(context: Context, list: List<JSONObject>): Boolean =
    prefs(context).edit().putString("waiting", JSONArray(list.takeLast(KNOWN_LIMIT)).toString()).commit()

  // Stores the copy and lets WorkManager send it once the network is connected.
  private fun waitForNetwork(context: Context, owner: String, text: String, kind: String) {
    // An earlier entry with the same owner and text is removed, so each text waits once, at the
    // newest end.
    val next = waiting(context)
      .filterNot { it.optString("owner") == owner && it.optString("text") == text } +
      JSONObject().put("owner", owner).put("text", text).put("kind", kind)
    keepWaiting(context, next)
    val request = OneTimeWorkRequest.Builder(ClipboardSendWorker::class.java)
      .setConstraints(
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
      )
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    // With KEEP, a job that is already queued is left alone and no second one is added; the queued
    // job reads the whole list when it runs. Retries back off exponentially from 30 seconds.
    WorkManager.getInstance(context)
      .enqueueUniqueWork("alrerix-clipboard-send", ExistingWorkPolicy.KEEP, request)
  }

  /**
   * Returns false when the job should retry later, and true otherwise, including when signed out.
   * Entries for other owners, or left while the switch is off, stay stored. The first failure that
   * may clear up stops the loop, so later entries keep their order.
   */
  internal fun sendWaiting(context: Context): Boolean {
    val owner = CaptureRuntime.owner(context) ?: return true
    for (item in waiting(context)) {
      if (item.optString("owner") == owner && enabled(context).value == true) {
        try {
          // Runs on the worker, one request at a time.
          try {
            // Blocks the calling thread until the worker has run the send.
            worker.submit(Callable {
              sendCopy(context, owner, item.optString("text"), item.optString("kind"))
            }).get()
          } catch (error: ExecutionException) {
            // Unwrapped so ClipSyncRules.waits sees the send's own exception.
            throw error.cause as? Exception ?: error
          }
          remember(item.optString("text"))
        } catch (error: Exception) {
          if (ClipSyncRules.waits(error)) {
            TechLog.w("clipboard-sync", "waiting copy not shared yet", error)
            return false
          }
          // A refused copy is dropped so the ones behind it can still go.
          TechLog.w("clipboard-sync", "waiting copy refused by the server, dropped", error)
        }
        // The list is read again rather than reused from the loop, so entries saved while the send
        // ran are kept; the match is on the whole JSON text.
        val rest = waiting(context).filterNot { it.toString() == item.toString() }
        keepWaiting(context, rest)
      }
    }
    return true
  }

  // Sends a copy right away and waits for the server's answer.
  fun sendNow(context: Context, text: String) {
    val app = context.applicationContext
    // Throws with the message "signed_out" before anything is recorded.
    val owner = CaptureRuntime.owner(app) ?: throw IllegalArgumentException("signed_out")
    // Recorded before sending, so it is in the history even if the send fails.
    ClipboardHistory.get(app).record(owner, text, ClipKind.SENT)
    // Remembered before sending, so a share of the same text is skipped meanwhile.
    remember(text)
    try {
      worker.submit(Callable { send(app, owner, text, "sent") }).get()
    } catch (error: ExecutionException) {
      // The caller sees the mutation's own exception rather than the executor wrapper.
      throw error.cause as? Exception ?: error
    }
  }

  // Adds one copy to the shared clipboard; the text is cut to 10,000 characters.
  private fun send(context: Context, owner: String, text: String, kind: String) {
    // Every phone sends the same "android" device name; deviceId tells phones apart.
    val args = JSONObject()
      .put("text", text.take(ClipSyncRules.MAX_CHARS))
      .put("device", "android")
      .put("deviceId", deviceId(context))
      .put("kind", kind)
    ConvexClient.mutationObject(context, "clipboardSync:add", args, owner)
  }

  // Runs a block on the worker; a failure is only logged.
  fun later(block: () -> Unit) { worker.execute { try { block() } catch (e: Exception) { TechLog.w("clipboard-sync", "clipboard history not updated", e) } } }

  // Reads the copies made on other devices since the last read and records them
  // in the history. With apply, the copy to use waits in `pending` instead of
  // going to the system clipboard.
  fun pull(context: Context, account: Boolean = false, apply: Boolean = false) {
    val app = context.applicationContext
    if (!account && enabled(app).value != true) return
    val owner = CaptureRuntime.owner(app) ?: return
    worker.execute {
      try {
        // Account mode runs even when the local switch is off, refreshes the switch from the
        // account first, and stops if it turns out off.
        if (account && !readSwitch(app, owner)) return@execute
        // The cursor is kept per owner and starts at 0, so each account on this phone reads its
        // own rows.
        val cursorKey = "after:$owner"
        val after = prefs(app).getLong(cursorKey, 0L)
        val rows = ConvexClient.queryArray(
          app, "clipboardSync:since", JSONObject().put("after", after), owner,
        )
        val local = ClipboardHistory.get(app)
        val incoming = ClipSyncRules.arrivals(rows, after, deviceId(app))
        incoming.forEach { item ->
          remember(item.text)
          // Rows from "desktop" are recorded as from the computer; all other devices count as
          // phones.
          local.record(
            owner,
            item.text,
            if (item.device == "desktop") ClipKind.FROM_COMPUTER else ClipKind.FROM_PHONE,
            at = item.createdAt,
          )
        }
        // Moved only after every row is recorded; if anything above throws, the cursor stays and
        // the next pull reads those rows again.
        prefs(app).edit().putLong(cursorKey, ClipSyncRules.lastSeq(rows, after)).apply()
        if (apply) {
          // "applied:$owner" holds the seq of the last clip applyPending handled and is passed to
          // toApply to pick at most one clip.
          ClipSyncRules.toApply(incoming, after, prefs(app).getLong("applied:$owner", 0))?.let {
            waitingClip.value = it
          }
        }
      } catch (error: Exception) {
        TechLog.w("clipboard-sync", "shared clipboard not read", error)
      }
    }
  }

  // Puts the pending computer copy on the system clipboard, marked sensitive.
  fun applyPending(context: Context) {
    val clip = waitingClip.value ?: return
    // Cleared before any other check, so a clip is taken at most once, even when signed out or
    // when writing fails.
    waitingClip.value = null
    val app = context.applicationContext
    val owner = CaptureRuntime.owner(app) ?: return
    try {
      val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // The current clip's time, or null when there is none or it is not positive; overwrites
      // decides from it whether to replace.
      val before = manager.primaryClipDescription?.timestamp?.takeIf { it > 0 }
      // Stamped before the clipboard is written.
      prefs(app).edit().putLong("applied:$owner", clip.seq).apply()
      if (!ClipSyncRules.overwrites(clip, before)) return
      val staged = ClipData.newPlainText("Alrerix", clip.text)
      staged.description.extras = PersistableBundle().apply {
        // Flags the text as sensitive, which Android 13 and later use to hide its content in the
        // copy preview.
        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
      }
      manager.setPrimaryClip(staged)
      // Android 13 and later show their own notice when an app copies, so this notice is only
      // shown on older versions.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) InAppNotices.show(tr("Tu última copia de la computadora está lista para pegar.", "Your latest computer copy is ready to paste."))
    } catch (error: Exception) {
      TechLog.w("clipboard-sync", "computer copy not put on the clipboard", error)
    }
  }

  // The clip's text if it may be kept: not sensitive, not blank and not a
  // alrerix:// link.
  fun keepable(clip: ClipData?, context: Context): String? {
    // Only the first item is read, and sensitive or empty clips give null.
    if (clip == null || clip.itemCount == 0 || ClipSyncRules.sensitive(clip.description?.extras)) return null
    val raw = clip.getItemAt(0).coerceToText(context)
    val text = raw?.toString()?.trim().orEmpty()
    return text.ifBlank { null }?.takeUnless { it.startsWith("alrerix://") }
  }

  // Waits until every task queued on the worker before it has run.
  internal fun idle() {
    // The empty task runs only after everything queued before it, because the worker has a single
    // thread.
    worker.submit(Runnable { }).get()
  }
}
