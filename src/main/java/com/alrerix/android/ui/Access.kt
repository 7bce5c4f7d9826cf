/*
 * Builds web addresses for account pages, opens them in the system browser, and redeems the auth
 * deep link's one-time code for a saved session. webAddress and webUrl both go through
 * webLocalePrefix and then playEdition, so locale prefixing and the Play parameter are applied the
 * same way. Reminder, welcome and tour state live in Compose-observable properties mirrored into
 * one private preferences file. init must run before that state is read, and showWelcome calls it
 * itself. A successful exchange stores the session, clears the signup reminder, may show the
 * welcome card and schedules a notes sync.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiLocale
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.work.NotesSyncWorker
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Web-originated access surfaces: sign-in, registration, password reset and
 * the post-signup guide reminder. Account pages open in the system browser.
 *
 * Deep-link entry: web sign-in bounces back via `alrerix://auth?code=...`,
 * which [exchange] redeems for a session stored through
 * [AuthStore.saveSession].
 */
object Access {
    /**
     * Each path follows the locale prefix in webUrl. For example, Reset with a prefix of /de gives
     * /de/reset, followed by the handoff query.
     */
    enum class Page(val path: String) {
        SignIn("login"),
        SignUp("signup"),
        Reset("reset"),
    }

    /**
     * The web locale prefix this device should open. English and Traditional
     * Chinese get no prefix; every other locale gets its lowercased API code.
     */
    private val traditionalRegions = setOf("TW", "HK", "MO")

    /**
     * For zh with script Hant, or zh in TW, HK or MO, the result is empty even though
     * ApiLocale.code is not en. A code of "PT-BR" would become "/pt-br".
     */
    fun webLocalePrefix(locale: Locale = Locale.getDefault()): String {
        // Chinese is treated as Traditional for the Hant script or the
        // Traditional regions.
        val traditional = locale.language == "zh" &&
            (locale.script == "Hant" || locale.country in traditionalRegions)
        val code = ApiLocale.code(locale)
        return if (code != "en" && !traditional) "/${code.lowercase()}" else ""
    }

    // Account pages get the web locale prefix; other paths do not.
    private val accountPaths: List<String> = listOf("/login", "/signup", "/reset", "/dashboard")

    /** Addresses with a scheme pass through untouched, account paths get the
     *  web locale prefix, everything else the bare web entry. On Play builds
     *  the `edition=play` parameter is added (see [playEdition]). */
    fun webAddress(path: String, locale: Locale = Locale.getDefault(), play: Boolean = Distribution.play): String {
        if (path.contains("://")) return path
        // A path matches only exactly or when followed by / or ?. So "/login?next=x" and
        // "/dashboard/notes" get the prefix, but "/loginx" does not.
        val address = if (accountPaths.any { path == it || path.startsWith("$it/") || path.startsWith("$it?") }) {
            "https://alrerix.com${webLocalePrefix(locale)}$path"
        } else {
            "https://alrerix.com$path"
        }
        return playEdition(address, play)
    }

    /** Injects the edition parameter before any `#` fragment. No-op off Play. */
    internal fun playEdition(address: String, play: Boolean): String {
        if (!play) return address
        // Everything from the first # onward is set aside so the parameter lands in the query
        // rather than the fragment. With no #, the whole address is the base.
        val fragment = address.indexOf('#').let { if (it >= 0) it else address.length }
        val base = address.substring(0, fragment)
        // For example, "/login?x=1#top" becomes "/login?x=1&edition=play#top", while "/login"
        // becomes "/login?edition=play".
        val separator = if ('?' in base) "&" else "?"
        return "$base${separator}edition=play${address.substring(fragment)}"
    }

    /** The handoff URL for [page], opened in the system browser. */
    fun webUrl(
        page: Page,
        locale: Locale = Locale.getDefault(),
        scheme: String = "alrerix",
        play: Boolean = Distribution.play,
    ): String {
        // The scheme is encoded because it is a parameter, and its default matches the one
        // callbackCode later checks.
        val query = "desktop=1&scheme=${Uri.encode(scheme)}&client=android"
        val address = "https://alrerix.com${webLocalePrefix(locale)}/${page.path}?$query"
        return playEdition(address, play)
    }

    /** Open [page] in the system browser. Signup additionally arms the Home
     *  reminder. Returns false only when no browser can take the intent. */
    fun open(context: Context, page: Page): Boolean {
        return try {
            // The first locale of the context's configuration is used rather than
            // Locale.getDefault.
            val locale = context.resources.configuration.locales.get(0)
            val uri = Uri.parse(webUrl(page, locale))
            // NEW_TASK lets this start from a context that is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            if (page === Page.SignUp) setGuide(context, true)
            true
        } catch (e: Exception) {
            TechLog.e("access", "browser unavailable", e)
            false
        }
    }

    /** Dismisses the Home "continue setup" reminder. */
    fun closeGuide(context: Context) {
        setGuide(context, false)
    }

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private const val GUIDE_TTL_MS = 7 * 24 * 60 * 60 * 1000L
    private const val PREFS = "alrerix-access"
    /**
     * Set on the first init so later calls do not overwrite in-memory state with stored values.
     */
    private var loaded = false

    /** True from browser hand-off until dismissed or expired. */
    var signupGuide by mutableStateOf(false)
        private set

    /** Drives the welcome card on Home. */
    var welcome by mutableStateOf(false)
        private set

    /** The guide progress, persisted as one JSON blob in the prefs file. */
    internal var guide by mutableStateOf(GuideProgress())
        private set

    /** Restores the reminders and guide progress across restarts, once. */
    fun init(context: Context) {
        if (loaded) return
        loaded = true
        val prefs = prefs(context)
        val started = prefs.getLong("signupStartedAt", 0L)
        // A missing timestamp reads as 0 and gives no reminder. A timestamp from eight days ago is
        // past the TTL and also gives false, though the stored value stays in place.
        signupGuide = started > 0L && System.currentTimeMillis() - started < GUIDE_TTL_MS
        welcome = prefs.getBoolean("welcomePending", false)
        guide = GuideProgress.fromJson(prefs.getString("guideProgress", null))
        // A pending welcome with guide progress counts as a resumed tour.
        if (welcome && guide.index > 0) {
            UsageCounts.step(context, "tour_resumed")
        }
    }

    private fun setGuide(context: Context, on: Boolean) {
        signupGuide = on
        val prefs = prefs(context).edit()
        // A start time is stored rather than a flag so that init can expire the reminder after the
        // TTL.
        if (on) prefs.putLong("signupStartedAt", System.currentTimeMillis())
        else prefs.remove("signupStartedAt")
        prefs.apply()
    }

    /** `alrerix://auth?code=…` → the code, or null for anything else. */
    fun callbackCode(uri: Uri?, scheme: String = "alrerix"): String? {
        val intent = uri ?: return null
        if (intent.scheme != scheme || intent.host != "auth") return null
        // Other schemes or hosts yield null, as does a blank or whitespace-only code; surrounding
        // spaces are trimmed.
        return intent.getQueryParameter("code")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Last code-exchange failure, for a retry notice. */
    var failure by mutableStateOf<AuthClient.HandoffFailure?>(null)
        private set

    /** A callback code kept after an offline exchange failure so it can be
     *  retried. Never persisted. */
    var pendingCode by mutableStateOf<String?>(null)
        private set

    /** True while an exchange is running; a second exchange is refused. */
    var exchanging by mutableStateOf(false)
        private set

    fun dismissFailure() {
        failure = null
    }

    /** Redeem a deep-link [code] for an app session. Offline failures keep
     *  the code in [pendingCode]; other failures drop it. */
    suspend fun exchange(
        context: Context,
        code: String,
        client: (String) -> AuthClient.Handoff = { AuthClient.exchange(it) },
    ): Boolean {
        // The check and the flag are both set before switching to IO, so a second call made while
        // the first is suspended returns false.
        if (exchanging || AuthStore.token(context) != null) return false
        exchanging = true
        failure = null
        return try {
            // The client runs on the IO dispatcher. The parameter lets a caller replace the
            // default AuthClient.exchange.
            when (val handoff = withContext(Dispatchers.IO) { client(code) }) {
            is AuthClient.Handoff.Signed -> {
                pendingCode = null
                AuthStore.saveSession(context, handoff.token, handoff.refreshToken)
                SystemEntry.refreshNotice(context)
                setGuide(context, false)
                // welcomeSeen, set by showWelcome, limits the welcome card to the first successful
                // sign-in on this install.
                if (!prefs(context).getBoolean("welcomeSeen", false)) showWelcome(context)
                NotesSyncWorker.schedule(
                    context,
                    NotesSyncWorker.Trigger.LOGIN,
                )
                true
            }
            is AuthClient.Handoff.Failed -> {
                failure = handoff.reason
                // Only an OFFLINE failure keeps the code for a retry. Any other reason also clears
                // a code kept from earlier.
                pendingCode = if (handoff.reason == AuthClient.HandoffFailure.OFFLINE) code else null
                TechLog.w("access", "code exchange failed: ${handoff.reason}")
                false
            }
        }
        } finally {
            // The flag is cleared even when the client throws, so later exchanges are not blocked;
            // the exception still propagates.
            exchanging = false
        }
    }

    fun showWelcome(context: Context) {
        // init runs first so that guide holds the stored progress before it is inspected.
        init(context)
        // Unfinished progress resumes the tour; finished progress starts over.
        val resumed = guide.index > 0 && !guide.finished
        if (guide.finished) saveGuide(context, GuideProgress())
        welcome = true
        prefs(context).edit()
            .putBoolean("welcomePending", true)
            .putBoolean("welcomeSeen", true)
            .apply()
        UsageCounts.step(context, if (resumed) "tour_resumed" else "tour_started")
        if (!resumed) UsageCounts.step(context, "guide_offered")
    }

    /** Dismiss the welcome card. */
    fun closeWelcome(context: Context) {
        welcome = false
        // Clearing welcomePending stops init from reopening the card after a restart; welcomeSeen
        // stays true.
        prefs(context).edit().putBoolean("welcomePending", false).apply()
        UsageCounts.flush(context)
    }

    internal fun saveGuide(context: Context, next: GuideProgress) {
        guide = next
        // The whole progress is stored as one JSON string, which init reads back through
        // GuideProgress.fromJson.
        prefs(context).edit().putString("guideProgress", next.toJson().toString()).apply()
    }

    /**
     * Every read and write here uses the same private file, so the keys above share one namespace.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
