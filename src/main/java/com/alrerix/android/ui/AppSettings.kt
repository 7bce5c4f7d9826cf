/*
 * Every setter updates its Compose property first and then writes the preference with apply(), so
 * the UI changes at once while the disk write happens in the background. init must run before the
 * properties are trusted; until then they hold their declared defaults. Grammar check is the one
 * setting that also travels to the account, and grammarFromAccount is its local-only half. The
 * crash recorder sits in the process-wide uncaught exception handler chain and writes with
 * commit(). lastCrash and dismissCrash later read and clear what it wrote. The language, contrast
 * and motion helpers keep no state and only query the system.
 */
package com.alrerix.android.ui

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.UsageCounts

import kotlinx.coroutines.launch

// User settings, kept in shared preferences and exposed as Compose state.
// The last crash is kept in a separate diagnostics file on the device.
object AppSettings {
    /**
     * Stored key names differ from the property names (autocomplete is "assistantAutocomplete"),
     * so renaming a key silently drops the saved value back to its default.
     */
    private const val PREFS = "alrerix-settings"
    /**
     * Only recordCrash, lastCrash and dismissCrash touch this file.
     */
    private const val DIAGNOSTICS = "alrerix-diagnostics"

    /** The module indexes the user hid; index 0 never appears here. */
    var hiddenModules by mutableStateOf(setOf<Int>())
        /**
         * The private setters force every change through the methods below, which keep memory and
         * disk in step.
         */
        private set

    /** Whether the assistant offers completions while writing. Defaults on. */
    var autocomplete by mutableStateOf(true)
        private set

    /** Whether recording offers a meeting summary. Defaults on. */
    var meetingSummary by mutableStateOf(true)
        private set

    /** Whether the file summary disclosure has already been shown. */
    var fileSummaryDisclosed by mutableStateOf(false)
        private set

    /**
     * Off by default; changed either by setGrammarCheck (local plus account) or by
     * grammarFromAccount (local only).
     */
    var grammarCheck by mutableStateOf(false)
        private set

    var notesGrid by mutableStateOf(false)
        private set

    /**
     * Persisted under "experimentalDocumentFormats", not under the property name.
     */
    var experimentalDocuments by mutableStateOf(false)
        private set

    /** Whether anonymous usage counts are shared. Defaults on. */
    var shareUsage by mutableStateOf(true)
        private set

    /** Note IDs whose next-step card the user dismissed, saved locally. */
    var nextStepsClosed by mutableStateOf(listOf<String>())
        /**
         * On disk this is one newline-joined string that init splits back apart.
         */
        private set

    fun setAutocomplete(context: Context, on: Boolean) {
        autocomplete = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("assistantAutocomplete", on).apply()
    }

    fun setMeetingSummary(context: Context, on: Boolean) {
        meetingSummary = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("meetingSummaryAuto", on).apply()
    }

    fun markFileSummaryDisclosed(context: Context) {
        // The early return keeps repeated calls from rewriting the preference.
        if (fileSummaryDisclosed) return
        fileSummaryDisclosed = true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("fileSummaryDisclosed", true).apply()
    }

    fun setGrammarCheck(context: Context, on: Boolean) {
        // State and preference change synchronously before any network work, so the switch never
        // waits on the account.
        grammarFromAccount(context, on)
        // Saved locally first, then sent to the account in the background; if that
        // fails the user is told the setting stays only on this phone
        val appContext = context.applicationContext
        // Each call gets its own IO scope, and it captures only the application context.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                org.json.JSONObject()
                    .put("grammarCheck", on)
                    .let { ConvexClient.mutationObject(appContext, "userPreferences:setGrammarCheck", it, com.alrerix.android.capture.CaptureRuntime.owner(appContext)) }
            } catch (cause: Exception) {
                // The local value is not rolled back on failure; the notice text comes from tr in
                // Spanish or English.
                Log.e("AppSettings", "Grammar choice not saved to the account", cause)
                InAppNotices.show(
                    tr(
                        "No se pudo guardar el ajuste en tu cuenta. Queda así en este teléfono hasta que vuelvas a conectarte.",
                        "The setting could not be saved to your account. It stays like this on this phone until you reconnect.",
                    ),
                    error = true,
                )
            }
        }
    }

    /** Stores a value that came from the account without sending it back. */
    fun grammarFromAccount(context: Context, on: Boolean) {
        // Makes no network call, so a value pushed from the account is not echoed back to it.
        grammarCheck = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("grammarCheck", on).apply()
    }

    fun setNotesGrid(context: Context, on: Boolean) {
        notesGrid = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("notesGrid", on).apply()
    }

    fun setExperimentalDocuments(context: Context, on: Boolean) {
        experimentalDocuments = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("experimentalDocumentFormats", on).apply()
    }

    fun setShareUsage(context: Context, on: Boolean) {
        shareUsage = on
        // Counting is switched on or off in memory at once, before the preference is written.
        UsageCounts.enabled = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("shareUsageStats", on).apply()
    }

    /** Test-only reset of global UI state that production initializes once. */
    internal fun resetForTest() {
        // Clearing loaded lets the next init reread preferences; fields not reset here keep their
        // values.
        loaded = false
        experimentalDocuments = false
        nextStepsClosed = emptyList()
        shareUsage = true
    }

    fun closeNextSteps(context: Context, noteId: String) {
        nextStepsClosed = TranscriptNextSteps.closing(nextStepsClosed, noteId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("nextStepsClosed", nextStepsClosed.joinToString("\n"))
            .apply()
    }

    /** The moment next steps started for this account. The first call records
     *  `now` and every later call returns that stored moment. */
    fun nextStepsSince(context: Context, account: String, now: Long = System.currentTimeMillis()): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "nextStepsSince:$account"
        // A stored 0 means nothing was recorded yet. For example, a first call with now=1000
        // stores 1000, and a later call with now=5000 still returns 1000. A now of 0 or less is
        // stored but not seen as recorded, so the next call records again.
        val recorded = prefs.getLong(key, 0L)
        if (recorded > 0) return recorded
        prefs.edit().putLong(key, now).apply()
        return now
    }

    /**
     * Makes init run once per process; later calls return without rereading the disk.
     */
    private var loaded = false

    fun init(context: Context) {
        if (loaded) return
        loaded = true
        // Drops the obsolete "transparency" key if it is still stored
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .takeIf { it.contains("transparency") }
            ?.edit()?.remove("transparency")?.apply()
        // Every default passed to a getter here must match the property's declared default, or a
        // fresh install would differ from the in-memory start.
        experimentalDocuments = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("experimentalDocumentFormats", false)
        // An absent key gives "", which splits to [""] and is filtered to an empty list. For
        // example, "a\n\nb" becomes [a, b].
        nextStepsClosed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("nextStepsClosed", "")
            .orEmpty()
            .split('\n')
            .filter { it.isNotBlank() }
        notesGrid = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("notesGrid", false)
        // Stored as strings because shared preferences only hold string sets. For example,
        // {"2","x","7"} loads as {2}.
        hiddenModules = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet("hiddenModules", emptySet())
            .orEmpty()
            .mapNotNull(String::toIntOrNull)
            // Only indexes 1 to 3 can be hidden; anything else read from disk is ignored
            .filter { it in 1..3 }
            .toSet()
        autocomplete = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("assistantAutocomplete", true)
        meetingSummary = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("meetingSummaryAuto", true)
        fileSummaryDisclosed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("fileSummaryDisclosed", false)
        grammarCheck = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("grammarCheck", false)
        shareUsage = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("shareUsageStats", true)
        // setShareUsage is not called during loading, so UsageCounts has to be synced with the
        // stored choice here.
        UsageCounts.enabled = shareUsage
    }

    /**
     * Index 0 reports visible even if it somehow sat in the set.
     */
    fun moduleVisible(index: Int): Boolean = index == 0 || index !in hiddenModules

    fun setModuleVisible(context: Context, index: Int, visible: Boolean) {
        if (index == 0) return // index 0 can never be hidden
        // Set plus and minus build new sets, so the assignment in save always changes the Compose
        // state. Hiding an already hidden index leaves the contents the same.
        save(context, if (visible) hiddenModules - index else hiddenModules + index)
    }

    /**
     * Makes every module visible again by saving an empty set.
     */
    fun resetModules(context: Context) = save(context, emptySet())

    private fun save(context: Context, next: Set<Int>) {
        hiddenModules = next
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet("hiddenModules", next.map(Int::toString).toSet()).apply()
    }

    /** Whether a per-app language can be set here (since Android 13). */
    val languageSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** BCP-47 language of the app, or empty if it follows the system.
     *  In Android 13+ the system decides and remembers; this only queries it. */
    fun appLanguage(context: Context): String {
        // Below API 33 this reports "", the same as following the system.
        if (!languageSupported) return ""
        val locales = context.getSystemService(android.app.LocaleManager::class.java)
            ?.applicationLocales
        // An empty locale list means the app follows the system language.
        if (locales == null || locales.isEmpty) return ""
        // Only the first locale is reported, for example "pt-BR".
        return locales[0].toLanguageTag()
    }

    /** Empty tag returns the app to following the system language. */
    fun setAppLanguage(context: Context, tag: String) {
        if (!languageSupported) return
        context.getSystemService(android.app.LocaleManager::class.java)
            ?.applicationLocales = if (tag.isEmpty()) {
            android.os.LocaleList.getEmptyLocaleList()
        } else {
            android.os.LocaleList.forLanguageTags(tag)
        }
    }

    /** Whether the system asks for high contrast: the high text contrast setting,
     *  or from API 34 on a contrast level of at least 0.5. */
    fun highContrast(context: Context): Boolean = try {
        // The secure key is read by its string name and counts as off when missing. On API 34+, a
        // missing UiModeManager gives 0f and so no high contrast.
        Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1 ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                (context.getSystemService(android.app.UiModeManager::class.java)?.contrast ?: 0f) >= 0.5f)
    } catch (failure: Exception) {
        Log.e("Settings", "Contrast setting unreadable", failure)
        false
    }

    /** Whether the system turned animations off (animator duration scale 0). */
    fun reducedMotion(context: Context): Boolean = try {
        // An unset scale reads as 1f; only exactly 0 counts as reduced, so a scale of 0.5 does
        // not.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    } catch (failure: Exception) {
        Log.e("Settings", "Animation setting unreadable", failure)
        false
    }

    /** Starts the diagnostic log and installs the crash recorder in front of the
     *  previous default handler. */
    fun installCrashRecorder(context: Context) {
        val app = context.applicationContext
        TechLog.init(app)
        // This may be null when no handler was installed before.
        val existing = Thread.getDefaultUncaughtExceptionHandler()
        // Installing twice would chain the recorder behind itself
        if (existing is CrashRecorder) return
        // Holds the application context, which lives as long as the process.
        Thread.setDefaultUncaughtExceptionHandler(CrashRecorder(app, existing))
    }

    /** The last recorded crash, if any: its time and a scrubbed line. */
    fun lastCrash(context: Context): Pair<Long, String>? {
        val prefs = context.getSharedPreferences(DIAGNOSTICS, Context.MODE_PRIVATE)
        val at = prefs.getLong("lastCrashAt", 0L)
        // A missing or non-positive time means no crash; the message may come back as "".
        return if (at <= 0L) null else at to (prefs.getString("lastCrash", "") ?: "")
    }

    fun dismissCrash(context: Context) {
        context.getSharedPreferences(DIAGNOSTICS, Context.MODE_PRIVATE)
            .edit().remove("lastCrashAt").remove("lastCrash").apply()
    }

    internal fun recordCrash(context: Context, error: Throwable, at: Long = System.currentTimeMillis()) {
        // The line is the class name plus an optional scrubbed message, cut to 300 chars. For
        // example, an exception with a null message gives just "IllegalStateException".
        val line = (error.javaClass.simpleName + (error.message?.let { ": " + TechLog.scrub(it) } ?: ""))
            .take(300)
        // commit() writes synchronously, because the process is about to die and a pending apply()
        // could be lost.
        context.getSharedPreferences(DIAGNOSTICS, Context.MODE_PRIVATE)
            .edit()
            .putLong("lastCrashAt", at)
            .putString("lastCrash", line)
            .commit()
    }

    /** Records the crash, then hands it on to the previous handler. */
    private class CrashRecorder(
        private val context: Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        /**
         * Each step is wrapped separately, so a failure in one still lets the later steps and the
         * handoff run.
         */
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // El recorder jamás puede impedir el relevo a la pantalla de error
            runCatching { recordCrash(context, error) }
            // Tells safe mode that the app crashed
            runCatching { SafeMode.crashed(context) }
            runCatching { TechLog.e("crash", "the app closed on ${thread.name}", error) }
            // With no previous handler, the exception goes no further than this recorder.
            previous?.uncaughtException(thread, error)
        }
    }
}
