package com.alrerix.android.meeting

/**
 * The record of one entry: what the engine saw along the way, written only by the activity's own
 * moves and observations. Codes, names and full addresses never reach it; everything is bucketed.
 * Millis are relative to entry start so the trail is a neutral sequence anywhere. The write sink
 * is injectable for tests.
 *
 * Repeats are collapsed as they happen: each step line has one occurrence counter, and the first,
 * second, fourth, eighth.. occurrence writes (with its running count), so a message storm stays a
 * handful of lines.
 */
class EntryTrail(
    private val now: () -> Long,
    private val write: (String) -> Unit,
) {
    private var openedAt: Long = now()

    /** Which entry of the app session this trail covers (bumped by again()). */
    private var attempt: Int = 1

    private val told: HashSet<String> = HashSet()
    private var notices: Set<RoomNotice> = emptySet()
    private var stage: MeetingStage? = null

    private var stillAt: Long = openedAt

    private val stillEvery: HashMap<MeetingStage, Long> = HashMap()

    private var messages = 0
    private var place: String = ""
    private var onAccount = false
    private var nameSends = 0
    private var nameAnswers = 0

    /** Per-step seen counters: 1st, 2nd, 4th, 8th.. occurrence writes, repeats in between fold. */
    private val counts = HashMap<String, Int>()

    /**
     * One occurrence of a step. Power-of-two occurrences are written with their running count;
     * the rest only advance the counter.
     */
    fun step(step: String, detail: String = "") {
        val key = "$step $detail"
        val seen = (counts[key] ?: 0) + 1
        counts[key] = seen
        if (seen.countOneBits() == 1) put(step, if (seen > 1) "$detail$seen".trim() else detail)
    }

    /** The room's opening facts: platform, link shape, engine and switches, never the address. */
    fun room(
        link: MeetingLink,
        engine: EngineKind,
        mic: Boolean,
        camera: Boolean,
        notifications: Boolean,
        restored: Boolean,
        version: String,
        account: Boolean = false,
    ) {
        step(
            "room opened",
            "platform=${link.platform.name.lowercase()} link=${shape(link)}" +
                " engine=${engine.name.lowercase()}${int(mic)} camera=${int(camera)}" +
                " notifications=${int(notifications)} restored=${int(restored)}" +
                " account=${int(account)} app=${version.filter { it.isLetterOrDigit() || it in ".-" }.take(24)}",
        )
    }

    /**
     * The browser moved: only the bucketed destination is ever written — path kinds, never paths —
     * plus the two halves of the account detour.
     */
    fun moved(href: String?) {
        val dest = where(href)
        step("page moved to $dest")
        val onAccounts = dest.startsWith("$ACCOUNT_SITE/")
        if (onAccounts && !onAccount) step("account page reached")
        if (onAccounts && dest.endsWith("/rejected")) step("account page refused this browser")
        if (!onAccounts && onAccount && dest.startsWith("meet.google.com/")) step("back on meet from the account page")
        if (onAccounts || dest.startsWith("meet.google.com/")) onAccount = onAccounts // other sites neither arm nor disarm the detour
    }

    /**
     * The one trail reset: the page closed under itself and the engine opens it again.
     */
    fun again(why: String) {
        step("page closed to open again", why)
        attempt++
        openedAt = now()
        stillAt = openedAt
        stillEvery.clear()
        told.clear()
        counts.clear()
        stage = null
        notices = emptySet()
        messages = 0
        place = ""
        onAccount = false

        // The name answers are per attempt. A second attempt that never answers must
        // not read, in the report, like the first one's result.
        nameSends = 0
        nameAnswers = 0
    }

    /** One of OUR console lines reached the Kotlin side: the page is running our script. */
    fun heard() {
        messages++
        once("page script answered")
    }

    /**
     * OUR join name was injected: one yes/no bit for "a name was present" and a count.
     * Never the name, its length, its characters.
     */
    fun nameSent(has: Boolean) {
        nameSends++
        val withCount = if (nameSends > 1) "$nameSends" else ""
        put("name sent to the page", "has=${int(has)}$withCount")
    }

    /**
     * The page's acknowledgement envelope, parsed only for its known reason slugs. A
     * payload we did not write ourselves is ignored: neither counted nor parsed.
     */
    fun page(raw: String) {
        if (!mine(raw)) return
        nameAnswers++
        val ok = raw.contains("\"ok\":true")
        val why = NAME_WHYS.firstOrNull { raw.contains("\"why\":\"$it\"") }
        val tail = if (ok) "" else " why=${why ?: "other"}"
        val count = if (nameAnswers > 1) "$nameAnswers" else ""
        put("name written", "${int(ok)}$tail$count")
    }

    fun event(event: MeetingEvent) {
        when (event) {
            is MeetingEvent.PageUi -> {
                if (event.drawn) once("page drew")
                if (event.entry) once("entry page seen join=${joinKind(event.joinLabel)}")
                if (event.joinAsked) once("join asked on the page")
            }
            is MeetingEvent.Screen -> step("page said ${event.code.takeIf { it in SCREENS } ?: "other"}")
            is MeetingEvent.Url -> {
                val dest = where(event.href)
                if (dest != place) {
                    place = dest
                    step("page at $dest")
                }
            }
            is MeetingEvent.Peer -> once("call connection ${event.state.takeIf { it in CALLS } ?: "other"}")
            else -> {}
        }
    }

    fun look(view: MeetingView) {
        if (view.stage != stage) {
            step("stage ${stage?.name?.lowercase() ?: "none"}>${view.stage.name.lowercase()}")
            stage = view.stage
            stillAt = now()
        }
        // Notice names only.
        val shown = view.notices.toSet()
        (shown - notices).forEach { step("notice raised ${it.name.lowercase()}") }
        (notices - shown).forEach { step("notice gone ${it.name.lowercase()}") }
        notices = shown
        // A stuck stage keeps re-telling itself, on a ladder — at STILL_MS, then twice as
        // slow after each re-tell, per stage.
        val interval = stillEvery[view.stage] ?: STILL_MS
        if (view.stage in WAITS && now() - stillAt >= interval) {
            stillAt = now()
            stillEvery[view.stage] = interval * 2
            put("still at ${view.stage.name.lowercase()}", "messages=$messages join=${joinKind(view.joinLabel)}")
        }
    }

    private fun once(step: String, detail: String = "") {
        if (told.add(step)) step(step, detail)
    }

    private fun put(step: String, detail: String) {
        val ms = (now() - openedAt).coerceAtLeast(0L)
        write("entry try=$attempt +${ms / 1000}.${ms % 1000 / 100}$step${if (detail.isEmpty()) "" else " $detail"}")
    }

    companion object {
        const val STILL_MS = 15_000L

        @JvmStatic var current: EntryTrail? = null

        @JvmStatic fun engine(step: String, detail: String) {
            current?.step(step, detail)
        }

        /** The WebView's page-moved callback entry point. */
        @JvmStatic fun pageMoved(href: String?) {
            current?.moved(href)
        }

        /** Only OUR lines. A foreign payload is ignored: neither counted nor parsed. */
        fun mine(raw: String): Boolean = raw.startsWith(NAME_PREFIX)

        private const val NAME_PREFIX = "{\"k\":\"name\""

        /** A Meet room code shape; the code itself is never written. */
        private val MEET_CODE = Regex("")

        /** Path segments mirrored as themselves (lowercased); anything else reads as "other". */
        private val PATHS = setOf(
            "", "", "", "", "",
            "", "", "",
            "", "", "", "",
        )

        /** Hosts mirrored as themselves by [site]; anything else is bucketed. */
        private val SITES = setOf(
            "meet.google.com", ACCOUNT_SITE, "google.com", "",
            "zoom.us", "app.zoom.us", "",
        )

        /** Google's own account-page words — mirrored because they are Google's, not the caller's. */
        private val ACCOUNT_STEPS = mapOf(
            "rejected" to "rejected", "deniedsigninrejected" to "rejected", // the one failure bit
            "challenge" to "challenge",
            "identifier" to "identifier", "speedbump" to "speedbump",
            "AccountChooser" to "chooser", "accountchooser" to "chooser", "signinchooser" to "chooser",
            "CheckCookie" to "checkcookie", "" to "setsid", "Logout" to "logout",
        )

        /** Country-specific Google account hosts (`.com.br`, `.co.uk`, `.de`), bucketed as "google-country". */
        private val COUNTRY_ACCOUNTS = Regex("""^accounts\.google\.(com?\.)?[a-z]{2,3}$""")

        /** The Google account host. */
        private const val ACCOUNT_SITE = "accounts.google.com"

        /** The page's known rejection reasons. */
        private val NAME_WHYS = MeetingMessages.NAME_WHYS

        /** The exact-fact lexicon: the page's own reason slugs. */
        internal val SCREENS = setOf(
            "captcha", "no_compatible", "no_compatible_meet",
            "sin_anfitrion", "rechazo", "no_admitido",
            "pide_cuenta", "autorizados", "solo_invitados",
            "", "google_bloqueado", "llena",
            "cifrado", "cifrado_meet", "no_empieza", "sala_espera", "dentro",
            "", "codigo_invalido",
        )

        /** Call connection states we count once (the DOM string); anything else reads as "other". */
        private val CALLS = setOf("new", "connecting", "connected", "disconnected", "failed", "closed")

        /** Join labels that ask to be let in rather than joining directly. */
        private val ASK = Regex("solicitar|pedir|ask", RegexOption.IGNORE_CASE)

        /** Stages whose silence is worth narrating as they wait. */
        private val WAITS = setOf(MeetingStage.OPENING, MeetingStage.ENTRY, MeetingStage.LOBBY)

        /**
         * A whole address bucketed to site + page kind ("meet.google.com/code"). No path
         * segment is written unless it is a known word: account-page steps on the account
         * host, or a listed path.
         */
        @JvmStatic fun where(href: String?): String {
            val after = (href ?: "").substringAfter("://", "").substringAfter('/', "")
            val path = after.substringBefore('?').substringBefore('#').trim(*charArrayOf())
            val first = path.substringBefore('/')
            val site = site(href)
            // The whole path is consulted, not the first segment only.
            val page = (if (site == ACCOUNT_SITE) path.split(*charArrayOf()).firstNotNullOfOrNull { ACCOUNT_STEPS[it] } else null)
                ?: when {
                    path.isEmpty() -> "root"
                    path.lowercase().matches(MEET_CODE) -> "code"
                    first in PATHS -> first.lowercase()
                    else -> "other" // room ids, slugs, tokens: the shape survives, the word does not
                }
            return "$site/$page"
        }

        /** The bucketed origin of an address: the host with scheme, userinfo and port removed. */
        @JvmStatic fun site(address: String?): String {
            val host = (address ?: "").substringAfter("://", "").substringBefore('/')
                .substringBefore('?').substringAfterLast('@').substringBefore(':').lowercase()
            return when {
                host.isEmpty() -> "none"
                host in SITES -> host
                host.matches(COUNTRY_ACCOUNTS) -> "google-country"
                host.endsWith(".google.com") -> "google"
                host.endsWith(".zoom.us") || host.endsWith("") -> "zoom"
                else -> "other" // bucketed by shape, never by its name
            }
        }

        /** The room address's shape: the code is never written — only which kind it was. */
        internal fun shape(link: MeetingLink) = buildString {
            val after = link.url.substringAfter("://").substringAfter('/', "")
            val path = after.substringBefore('?').trim(*charArrayOf())
            append(
                when {
                    link.platform == MeetingPlatform.MEET && MEET_CODE.matches(path) -> "code"
                    link.platform == MeetingPlatform.MEET && path.startsWith("lookup/") -> "lookup"
                    link.platform == MeetingPlatform.ZOOM && path.startsWith("wc/join/") -> "number"
                    else -> "other"
                },
            )
            // Only whether a query was present, never its contents.
            if ('?' in after) append("+query")
        }

        /** Which join affordance was offered, recorded as a bucket, never the label itself. */
        internal fun joinKind(label: String?): String = when {
            label.isNullOrBlank() -> "none"
            ASK.containsMatchIn(label) -> ""
            else -> "join"
        }

        private fun int(value: Boolean): Int = if (value) 1 else 0
    }
}
