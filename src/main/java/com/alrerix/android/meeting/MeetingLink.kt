/*
 * Builds a MeetingWatch from the platform. The cleanRetry and asksFirst options stay false unless
 * the platform is Meet.
 */
package com.alrerix.android.meeting

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

fun watchOf(
    platform: MeetingPlatform,
    micSwitch: Boolean,
    cleanRetry: Boolean = true,
    asksFirst: Boolean = false,
): MeetingWatch {
    val meet = platform == MeetingPlatform.MEET
    return MeetingWatch(
        meet && cleanRetry,
        !meet,
        micSwitch,
        meet,
        meet && asksFirst,
    )
}

/** A joinable meeting address, normalized. */
data class MeetingLink(val platform: MeetingPlatform, val url: String) {

    companion object {
        private val ADDRESS = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)
        private val MEET_CODE = Regex("")
        private val ZOOM_ID = Regex("")
        private val TAIL = charArrayOf()

        fun parse(text: String?): MeetingLink? {
            if (text.isNullOrBlank()) return null
            val raw = ADDRESS.find(text)?.value ?: text.trim().trimStart(*TAIL)
            val trimmed = raw.trimEnd(*TAIL)

            if (MEET_CODE.matches(trimmed.lowercase())) {
                return MeetingLink(
                    MeetingPlatform.MEET,
                    "https://meet.google.com/${trimmed.lowercase()}",
                )
            }
            if (trimmed.any { it.isWhitespace() }) return null

            val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
            val uri = try { URI(withScheme) } catch (_: Exception) { return null }
            val scheme = uri.scheme?.lowercase()
            if (scheme != "https" && scheme != "http") return null
            val host = uri.host?.lowercase() ?: return null
            val path = uri.rawPath ?: ""
            val query = uri.rawQuery?.let { "?$it" } ?: ""

            return when {
                host == "meet.google.com" -> {
                    if (path.trim(*charArrayOf()).isEmpty()) null
                    else MeetingLink(MeetingPlatform.MEET, "https://meet.google.com$path$query")
                }
                isZoom(host) -> {
                    val join = ZOOM_ID.find(path)
                    if (join != null) {
                        val id = join.groupValues[1]
                        val keep = listOf("", "").mapNotNull { name ->
                            query(uri.rawQuery, name)?.let { "$name=${URLEncoder.encode(it, "UTF-8")}" }
                        }
                        MeetingLink(
                            MeetingPlatform.ZOOM,
                            "https://app.zoom.us/wc/join/$id" +
                                (if (keep.isEmpty()) "" else "?" + keep.joinToString("&")),
                        )
                    } else {
                        if (path.trim(*charArrayOf()).isEmpty()) null
                        else MeetingLink(MeetingPlatform.ZOOM, "https://$host$path$query")
                    }
                }
                else -> null
            }
        }

        /** The text with its link tokens taken out and spacing tidied. */
        fun besidesLinks(text: String): String =
            text.replace(TOKEN, " ").replace(SPACES, " ").trim().trim(*TAIL).trim()

        private fun query(raw: String?, key: String): String? =
            raw?.split(*charArrayOf())?.firstNotNullOfOrNull { part ->
                val (k, v) = part.split(*charArrayOf(), limit = 2).let { it[0] to it.getOrNull(1) }
                if (k == key && v != null) URLDecoder.decode(v, "UTF-8") else null
            }

        private fun isZoom(host: String): Boolean =
            host == "zoom.us" || host.endsWith(".zoom.us") || host == "" || host.endsWith("")

        fun read(raw: String?): LinkReading? {
            var text = raw?.trim() ?: return null
            if (text.isEmpty()) return null

            if (WRAPPER.containsMatchIn(text)) {
                val (_, inner) = WRAPPED.find(text)?.groupValues ?: return LinkReading.Rejected(LinkReading.Why.WRAPPED)
                text = try { URLDecoder.decode(inner, "UTF-8") } catch (_: IllegalArgumentException) { text }
            }

            // A passcode found anywhere in the text goes onto every link found below.
            val passcode = PASSCODE.find(text)?.groupValues?.get(1)

            val polished = mutableListOf<LinkReading.Found>()
            var censor: LinkReading.Rejected? = null
            var catcher: String? = null

            for (match in TOKEN.findAll(text)) {
                val raw = match.value.trimEnd(*TAIL)
                val parts = PARTS.find(raw) ?: continue
                if ('@' in raw) continue
                val scheme = parts.groupValues[1].ifEmpty { "https" }.lowercase()
                val host = parts.groupValues[2].lowercase()
                val path = parts.groupValues[3]
                val query = parts.groupValues[4]
                val address = if ("://" in raw) raw else "https://$raw"

                when {
                    // App-scheme links: rebuild a web join link from the conference number.
                    scheme == "" || scheme == "zoomus" -> {
                        val id = query(query.removePrefix("?"), "confno")?.filter(Char::isDigit)
                        if (id.isNullOrEmpty()) continue
                        val tail = query(query.removePrefix("?"), "")
                            ?.let { "" + URLEncoder.encode(it, "UTF-8") } ?: ""
                        val found = zoomFound(id, "https://app.zoom.us/wc/join/$id$tail")
                        if (found != null) polished += found
                    }

                    host == "meet.google.com" -> {
                        val code = path.trim(*charArrayOf()).substringAfterLast('/')
                        if (code.isEmpty()) continue
                        val link = parse(address) ?: continue
                        polished += LinkReading.Found(link, id = code.lowercase())
                    }

                    host == "" && path.startsWith("/meet/") -> {
                        val nickname = path.trimEnd(*charArrayOf()).substringAfterLast('/')
                        if (nickname.isEmpty()) continue
                        val link = parse("https://meet.google.com/lookup/$nickname") ?: continue
                        polished += LinkReading.Found(link, id = nickname)
                    }

                    else -> when {
                        host == "meet.new" ->
                            if (censor == null) censor = LinkReading.Rejected(LinkReading.Why.NEW_MEETING)

                        GOV_HOST.containsMatchIn(host) ->
                            censor = LinkReading.Rejected(LinkReading.Why.GOVERNMENT)

                        ZOOM_HOST.containsMatchIn(host) -> when {
                            path.startsWith("/rec/") ->
                                censor = LinkReading.Rejected(LinkReading.Why.RECORDING, address = address)
                            "/register" in path || host.startsWith("events.") ->
                                censor = LinkReading.Rejected(LinkReading.Why.REGISTER, address = address)
                            else -> {
                                val id = ZOOM_ID.find(path)?.groupValues?.get(1)
                                if (id != null) {
                                    val link = parse(address) ?: continue
                                    polished += LinkReading.Found(
                                        link,
                                        id = zoomId(id),
                                        host = path.startsWith(""),
                                        webinar = "" in query,
                                    )
                                } else when {
                                    path.startsWith("") -> {
                                        val link = parse(address) ?: continue
                                        polished += LinkReading.Found(
                                            link,
                                            id = path.trimEnd(*charArrayOf()).substringAfterLast('/'),
                                            personal = true,
                                        )
                                    }
                                    path.trim(*charArrayOf()).isNotEmpty() ->
                                        if (censor == null) censor = LinkReading.Rejected(LinkReading.Why.ZOOM_NOT_MEETING)
                                }
                            }
                        }

                        OTHER_APPS.containsMatchIn(host) -> catcher = when {
                            "teams" in host -> "Teams"
                            "webex" in host -> "Webex"
                            else -> "WhatsApp"
                        }
                    }
                }
            }

            // Drop repeats of the same meeting and put the passcode on each.
            val found = polished.distinctBy { it.id }.map { it.copy(passcode = passcode) }
            if (found.size > 1) return LinkReading.Two(found)
            if (found.size == 1) return found[0]
            censor?.let { return it }
            catcher?.let { return LinkReading.Rejected(LinkReading.Why.OTHER_APP, app = it) }

            // No link found: try the whole text as a bare meeting code or number.
            val bare = text.trim(*TAIL)
            val code = bare.replace(Regex(""), "")
            if (MEET_DASHED.matches(bare))
                return parse(bare)?.let { LinkReading.Found(it, id = bare.lowercase()) }
            if (ZOOM_NUMBER.matches(code)) {
                val free = zoomFound(code, "https://zoom.us/j/$code")
                return free?.let { LinkReading.Ask(it) }
            }
            if (MEET_LETTERS.matches(code)) {
                val c = code.lowercase()
                val address = "${c.take(3)}-${c.substring(3, 7)}-${c.takeLast(3)}"
                val link = parse(address) ?: return null
                return LinkReading.Ask(LinkReading.Found(link, id = address))
            }
            return LinkReading.Rejected(LinkReading.Why.NOT_A_MEETING)
        }

        private fun zoomFound(id: String, address: String): LinkReading.Found? {
            val link = parse(address) ?: return null
            return LinkReading.Found(link, id = zoomId(id))
        }

        private fun zoomId(id: String): String = ZOOM_ID_FMT.replaceFirst(id, "$1 $2 $3")

        @JvmStatic
        fun hostAllowed(host: String?): Boolean {
            val h = host?.lowercase() ?: return false
            return isZoom(h) || h == "meet.google.com" ||
                h == "google.com" || h.endsWith(".google.com") ||
                h.endsWith(".gstatic.com") || h.endsWith(".googleusercontent.com") ||
                h.endsWith(".youtube.com") ||
                h == "recaptcha.net" || h.endsWith(".recaptcha.net") ||
                h.endsWith("") || h.endsWith("")
        }

        private val SPACES = Regex("")
        private val TOKEN = Regex("", RegexOption.IGNORE_CASE)
        private val PARTS = Regex("", RegexOption.IGNORE_CASE)
        private val ZOOM_HOST = Regex("")
        private val GOV_HOST = Regex("")
        private val OTHER_APPS = Regex("""teams\.(microsoft|live)\.com|webex\.com|whatsapp\.com|wa\.me""")
        private val MEET_DASHED = Regex("", RegexOption.IGNORE_CASE)
        private val ZOOM_ID_FMT = Regex("")
        private val ZOOM_NUMBER = Regex("")
        private val MEET_LETTERS = Regex("", RegexOption.IGNORE_CASE)
        private val WRAPPER = Regex("""safelinks\.protection\.outlook\.com|google\.com/url""", RegexOption.IGNORE_CASE)
        private val WRAPPED = Regex("""[?&](?:url|q)=([^&\s]+)""", RegexOption.IGNORE_CASE)
        private val PASSCODE = Regex(
            """(?:c[oó]digo de acceso|passcode|contrase[nñ]a)\s*:?\s*([\w-]{4,12})""",
            RegexOption.IGNORE_CASE,
        )
    }
}
