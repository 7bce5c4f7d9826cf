/*
 * Turns JSON strings posted by a meeting web page into MeetingEvent values and compact TechLog
 * lines. read parses each string once, takes the side from "s" and branches on the kind in "k".
 * Some kinds return events. Some only log through the *Line helpers. "pcm" sends decoded sound to
 * the given PageAudio and returns nothing. Free text is filtered to a small character set and cut
 * short before it reaches an event or the log, and 0/1 flags go through tri so any other value
 * means unknown. systemMicLine formats device capture state that the caller gathers itself.
 */
package com.alrerix.android.meeting

import com.alrerix.android.diagnostics.TechLog
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Holds no state of its own; apart from read calling audio.offer, every member only reads its
 * arguments and may write to TechLog.
 */
object MeetingMessages {

    /**
     * Read one JSON message that arrived from the meeting page into events.
     *
     * A message that does not parse, or that carries a `k` (kind) not handled
     * here, gives an empty list.
     *
     * [audio] receives the page's sound; when it is null a sound message
     * turns into nothing.
     */
    fun read(raw: String, audio: PageAudio?): List<MeetingEvent> {
        // Any parse failure returns from read at once with no events, so nothing below ever sees a
        // partial object.
        val o = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return emptyList()
        }
        // side is null for a missing or unlisted "s". Kinds "lvl", "pcm" and "pista" then give
        // nothing, and the other kinds ignore it.
        val side = when (o.optString("s")) {
            "rem" -> Voice.OTHERS
            "mic" -> Voice.MIC
            else -> null
        }
        // optString gives "" for a missing key, so a message without "k" falls to the else branch
        // and gives an empty list.
        return when (o.optString("k")) {
            "est" -> buildList {
                // For "est", MicTracks is added only when "live" is present, MicButton is always
                // added, and OthersSpeaking only when "spk" is 0 or 1. For example
                // {"k":"est","btn":1} gives just MicButton(muted = true, …).
                if (o.has("live")) {
                    // Fields read with a default of -1 keep "absent" apart from 0, while live, en
                    // and sil fall back to 0. device keeps letters, digits, space and hyphen, at
                    // most 80 of them, trimmed, and is null when nothing is left.
                    add(MeetingEvent.MicTracks(
                        live = o.optInt("live"),
                        enabled = o.optInt("en"),
                        silencedBySource = o.optInt("sil"),
                        sending = o.optInt("snd", -1),
                        detail = o.optString("td").filter { it.isLetterOrDigit() || it in " -" }
                            .take(80).trim().takeIf { it.isNotEmpty() },
                        emptySenders = o.optInt("nul", -1),
                        otherSenders = o.optInt("oth", -1),
                        sends = tri(o.optInt("tx", -1)),
                    ))
                }
                // pressed is null when "ob" is absent, so a missing key is not read as "not
                // pressed"; label is null unless it is one of BUTTON_SAYS.
                add(MeetingEvent.MicButton(
                    on = tri(o.optInt("btn", -1)),
                    which = which(o),
                    says = o.optString("ml").takeIf { it in BUTTON_SAYS },
                    barShown = if (o.has("ob")) o.optInt("ob") == 1 else null,
                ))
                tri(o.optInt("spk", -1))?.let { add(MeetingEvent.OthersSpeaking(it)) }
            }
            "ui" -> listOfNotNull(
                pageUi(o),
                o.optString("href").takeIf { it.isNotEmpty() }?.let(MeetingEvent::Url),
            )
            "lvl" -> if (side != null && o.has("db")) {
                // A present but non-numeric "db" comes back from optDouble as NaN and is passed on
                // as a NaN level.
                listOf(MeetingEvent.Level(side, o.optDouble("db").toFloat()))
            } else {
                emptyList()
            }
            "pcm" -> {
                // Sound never becomes an event. It is offered straight to audio, and this branch
                // returns an empty list in every case.
                val b64 = o.optString("b")
                if (side != null && audio != null && b64.isNotEmpty()) {
                    try {
                        // A missing "p" is passed as 0. If decode throws IllegalArgumentException,
                        // the chunk is logged and dropped without stopping later messages.
                        audio.offer(
                            side, o.optInt("p"), PageAudio.decode(b64), o.optBoolean("loud"),
                        )
                    } catch (e: IllegalArgumentException) {
                        TechLog.e("meeting", "page audio not read", e)
                    }
                }
                emptyList()
            }
            "pcs" -> listOf(MeetingEvent.Peer(o.optString("e"), o.optInt("i")))
            "pista" -> side?.let { listOf(MeetingEvent.Track(it)) } ?: emptyList()
            "tap" -> control(o.optString("b"))?.let {
                if (it == PageControl.MUTE) {
                    val ok = o.optBoolean("ok")
                    TechLog.i("meeting", "mic tap ok=$ok ${which(o) ?: "-"}")
                }
                if (it == PageControl.VIDEO) {
                    TechLog.i("meeting", "camera tap ok=${o.optBoolean("ok")}")
                }
                listOf(MeetingEvent.TapResult(it, o.optBoolean("ok")))
            } ?: emptyList()
            "vid" -> {
                // videoLines can give zero, one or two lines. Each is logged on its own, and no
                // event is made.
                videoLines(o).forEach { TechLog.i("meeting", it) }
                emptyList()
            }
            "pass" -> {
                TechLog.i("meeting", passLine(o))
                emptyList()
            }
            "pant" -> {
                refusalLine(o)?.let { TechLog.w("meeting", it) }
                // The Screen event is emitted even when refusalLine returns null. hangMs is -1
                // when "jms" is missing.
                MeetingEvent.Screen(
                    code = o.optString("c"),
                    guest = o.optInt("g") == 1,
                    sinceAsk = o.optLong("jms", -1L),
                )
                    .let(::listOf)
            }
            "join" -> listOf(
                MeetingEvent.JoinPressed(
                    o.optBoolean("ok"),
                    o.optString("why").filter { it.isLetter() }.take(10).takeIf { it.isNotEmpty() },
                ),
            )
            "name" -> listOf(
                MeetingEvent.NameWritten(
                    ok = o.optBoolean("ok"),
                    why = o.optString("why").takeIf { it in NAME_WHYS },
                ),
            )
            "asked" -> listOf(
                MeetingEvent.JoinAsked(
                    guest = o.optInt("g") == 1,
                    name = o.text("n")?.take(60),
                    muted = tri(o.optInt("mu", -1)),
                    camera = tri(o.optInt("cam", -1)),
                ),
            )
            "share" -> listOf(MeetingEvent.ShareAsked)
            "chrome" -> {
                // A bar item the page names; only plain characters go into the log.
                val name = o.optString("v").filter { it.isLetterOrDigit() || it in "_+= " }.take(80)
                TechLog.i("meeting", "page bar $name")
                emptyList()
            }
            "ext" -> o.optString("u").takeIf { it.isNotEmpty() }?.let { listOf(MeetingEvent.ExternalLink(it)) }
                ?: emptyList()
            "unmute" -> {
                // The log keeps only the letters of "r", at most 10. The lookup below uses the raw
                // "r", so a word not in UNMUTE is logged but gives no event.
                val reason = o.optString("r").filter(Char::isLetter).take(10)
                TechLog.i(
                    "meeting",
                    "mic turned on in the page r=$reason was=${o.optInt("was", -2)} " +
                        "now=${o.optInt("now", -2)} taps=${o.optInt("taps")} " +
                        "late=${o.optInt("late")} ${which(o) ?: "-"}",
                )
                // r = "on" gives Unmuted(Unmute.ON), r = "off" gives Unmuted(Unmute.LEFT_OFF), and
                // any other word gives an empty list.
                listOfNotNull(UNMUTE[o.optString("r")]?.let(MeetingEvent::Unmuted))
            }
            "mictouch" -> {
                TechLog.i("meeting", "page own microphone button touched")
                listOf(MeetingEvent.MicTouched)
            }
            "hang" -> {
                TechLog.i("meeting", "page own leave button touched")
                listOf(MeetingEvent.LeaveTouched)
            }
            "acct" -> listOf(MeetingEvent.AccountPage)
            "mic" -> {
                TechLog.i("meeting", micTrackLine(o))
                emptyList()
            }
            "cam" -> {
                TechLog.i("meeting", cameraLine(o))
                emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * The state the page publishes about the room.
     */
    private fun pageUi(o: JSONObject): MeetingEvent.PageUi {
        // When "ctl" is absent, arr is null and the loop runs zero times, so arr!! is only reached
        // when arr is not null.
        val arr = o.optJSONArray("ctl")
        // A set collapses repeated names, and names that match no PageControl are dropped.
        val names = buildSet {
            for (i in 0 until (arr?.length() ?: 0)) control(arr!!.optString(i))?.let { add(it) }
        }
        // Flags compared with == 1 read a missing key as false. people is never below 0, and text
        // fields are null when blank after trimming.
        return MeetingEvent.PageUi(
            muted = tri(o.optInt("mu", -1)),
            camera = tri(o.optInt("cam", -1)),
            unread = o.optInt("un").coerceAtLeast(0),
            host = o.optInt("host") == 1,
            admit = o.text("adm"),
            panel = control(o.optString("pan")),
            controls = names,
            joinAudio = o.optInt("aud") == 1,
            connecting = o.optInt("cnx") == 1,
            recording = o.optInt("rec") == 1,
            number = o.text("num"),
            passcode = o.text("pwd"),
            listenOnly = o.optInt("web") == 1,
            entry = o.optInt("ent") == 1,
            drawn = o.optInt("vis") == 1,
            hostMuted = o.optInt("hm") == 1,
            why = o.text("why"),
            joinLabel = o.text("jb")?.take(40),
            joinAsked = o.optInt("jn") == 1,
            step = o.optString("stp").takeIf { it in STEPS },
            originalBar = if (o.has("ob")) o.optInt("ob") == 1 else null,
        )
    }

    /** A camera field kept to plain characters, at most 24 of them. */
    private fun cameraWord(o: JSONObject, name: String): String =
        o.optString(name).filter { it.isLetterOrDigit() || it in "-/._" }.take(24)

    /**
     * One log line about the page's camera: why it was reported, its size and
     * frame rate, and whichever extra fields the page filled in.
     */
    internal fun cameraLine(o: JSONObject): String = buildString {
        // why = "start", w = 1280, h = 720, fps = 30, fm = "nv12" gives "camera start 1280x720
        // fps=30 fm=nv12".
        append("camera ").append(cameraWord(o, "why"))
        append(' ').append(o.optInt("w")).append('x').append(o.optInt("h"))
        append(" fps=").append(o.optInt("fps"))
        // Presence is checked on the raw value, so a field that filtering empties still shows as
        // "name=".
        for (name in listOf("fm", "rm", "cw", "ch", "car", "crm", "ori", "ql").filter { o.optString(it).isNotEmpty() }) {
            append(' ').append(name).append('=').append(cameraWord(o, name))
        }
    }

    /** A microphone track field kept to plain characters, or "-" when nothing is left. */
    private fun micTrackWord(o: JSONObject, name: String, max: Int): String =
        o.optString(name).filter { it.isLetterOrDigit() || it in "/." }.take(max).ifEmpty { "-" }

    /**
     * Any value other than 0 or 1, including a missing key, prints "-".
     */
    private fun micTrackFlag(o: JSONObject, name: String): String =
        when (o.optInt(name, -1)) {
            1 -> "1"
            0 -> "0"
            else -> "-"
        }

    /**
     * The measured track settings come first, then the requested ones after "asked". Each word is
     * "-" when nothing survives filtering, and a missing "n" prints 0.
     */
    internal fun micTrackLine(o: JSONObject): String = buildString {
        append("mic track live=").append(o.optInt("n"))
        append(" rate=").append(micTrackWord(o, "sr", 6))
        append(" ch=").append(micTrackWord(o, "ch", 2))
        append(" ec=").append(micTrackFlag(o, "ec"))
        append(" ns=").append(micTrackFlag(o, "ns"))
        append(" agc=").append(micTrackFlag(o, "agc"))
        append(" ctx=").append(micTrackWord(o, "ctx", 6))
        // What the page asked for, next to what it got.
        append(" asked")
        append(" ec=").append(micTrackWord(o, "cec", 12))
        append(" ns=").append(micTrackWord(o, "cns", 12))
        append(" agc=").append(micTrackWord(o, "cagc", 12))
        append(" ch=").append(micTrackWord(o, "cch", 12))
        append(" rate=").append(micTrackWord(o, "csr", 12))
    }

    /**
     * The sending line needs both the "l" array and n > 0. n defaults to the array length, but a
     * sent "n" is printed as is, while at most four layers from the array are described.
     */
    internal fun videoLines(o: JSONObject): List<String> {
        val out = mutableListOf<String>()
        val layers = o.optJSONArray("l")
        val n = o.optInt("n", layers?.length() ?: 0)
        if (layers != null && n > 0) {
            val line = buildString {
                append("video sent layers=").append(n)
                o.optString("src").filter { it.isDigit() || it in "x@" }.take(14).takeIf { it.isNotEmpty() }
                    ?.let { append(" src=").append(it) }
                // Codec and encoder are taken from the first layer only, or "-" when it is missing
                // or filters to empty.
                val first = layers.optJSONObject(0)
                append(" codec=").append(
                    first?.optString("c")?.let { videoWord(it, 8) }?.ifEmpty { null } ?: "-",
                )
                append(" enc=").append(
                    first?.optString("e")?.let { videoWord(it, 16) }?.ifEmpty { null } ?: "-",
                )
                for (i in 0 until minOf(layers.length(), 4)) {
                    val layer = layers.optJSONObject(i) ?: continue
                    // A layer without a usable "r" is named by its index, such as "l0" or "l1".
                    // Entries that are not objects are skipped.
                    val rid = videoWord(layer.optString("r"), 3).ifEmpty { "l$i" }
                    append(' ').append(rid).append('=')
                    append(layer.optInt("w")).append('x').append(layer.optInt("h"))
                    append('@').append(layer.optInt("fps"))
                    append('/').append(videoMs(layer.optDouble("ms", -1.0))).append("ms")
                }
                // Only the first match in "pb" is shown, for example "640x360@30" out of a longer
                // string.
                Regex("\\d{1,4}x\\d{1,4}@\\d{1,3}").find(o.optString("pb"))
                    ?.let { append(" drawn=").append(it.value) }
                if (o.optInt("pi") == 1) append(" idle")
            }
            out.add(line)
        }
        // The other direction: what arrived from the remote side.
        if (o.optInt("rn") > 0) {
            out.add(
                "video got streams=${o.optInt("rn")} fps=${o.optInt("rf")} " +
                    "ms=${videoMs(o.optDouble("rms", -1.0))} " +
                    "max=${o.optInt("rw")}x${o.optInt("rh")} " +
                    "dropped=${o.optInt("rd")}",
            )
        }
        return out
    }

    private fun videoWord(v: String, max: Int): String =
        v.filter { it.isLetterOrDigit() || it in "._-" }.take(max)

    /**
     * Rounds to one decimal: 12.34 becomes 123.4, rounds to 123, and prints 12.3. The -1.0 default
     * and NaN print "-".
     */
    private fun videoMs(ms: Double): String =
        if (ms.isNaN() || ms < 0) "-" else ((ms * 10.0).roundToLong() / 10.0).toString()

    /**
     * One log line with the page's own timing numbers.
     */
    internal fun passLine(o: JSONObject): String =
        "page pass n=${o.optInt("n")} avg=${o.optInt("avg")}ms max=${o.optInt("max")}ms " +
            "slow=${o.optInt("slow")} els=${o.optInt("els")} inside=${o.optInt("calm")}"

    /**
     * The line that explains a refused entry, or `null` when the word is not an
     * entry notice, no step was given, or the page was already inside.
     *
     * `st` is the step where the refusal was seen; `jms` is left out of the
     * line when it is negative.
     */
    internal fun refusalLine(o: JSONObject): String? {
        // Three checks, in this order, give null: MeetingWatch.entryNotice returns null for the
        // word, "st" is missing, or "st" is "dentro".
        val word = o.optString("c")
        MeetingWatch.entryNotice(word) ?: return null
        val where = if (o.has("st")) o.optString("st") else return null
        if (where == "dentro") return null
        val step = when (where) {
            "carga" -> "before its entry page"
            "entrada" -> "on its entry page, before its join button"
            "solicitud" -> "after its join button"
            "espera" -> "in its waiting room"
            else -> "at an unknown step"
        }
        val title = word.filter { it.isLetterOrDigit() || it == '_' }.take(24)
        return buildString {
            append("entry refused (").append(title).append(") ").append(step)
            // Whole seconds by integer division: jms = 2500 prints 2 s. A missing "ms" prints 0 s.
            if (o.optLong("jms", -1L) >= 0L) append(", ").append(o.optLong("jms") / 1000).append(" s after the tap")
            append(", ").append(o.optLong("ms") / 1000).append(" s after the page opened")
            append(", camera ").append(if (o.optInt("cam") == 1) "on" else "off")
        }
    }

    /** Device types counted as Bluetooth microphones. */
    internal val BLUETOOTH_MICS = setOf(7, 26)

    /** Word names for the platform's audio source and device numbers. */
    private fun systemMicSource(v: Int): String = when (v) {
        1 -> "mic"
        6 -> "recog"
        7 -> "comm"
        9 -> "raw"
        else -> v.toString()
    }

    /**
     * A null device prints "-", and numbers not listed print as their digits.
     */
    private fun systemMicDevice(v: Int?): String = when (v) {
        null -> "-"
        2 -> "speaker"
        1 -> "earpiece"
        3, 4 -> "wired"
        7, 8 -> "bt"
        22, 11 -> "usb"
        26, 27 -> "ble"
        15 -> "phone"
        18 -> "call"
        else -> v.toString()
    }

    /** Where the microphone is drawn from and what shape it arrives in. */
    internal data class MicCapture(
        val source: Int,
        val device: Int?,
        val rate: Int,
        val channels: Int,
        val silenced: Boolean,
    )

    // Longest the per-capture part of the system mic line may get.
    private const val EACH_CAPTURE_MAX = 75

    internal fun systemMicLine(
        captures: List<MicCapture>,
        bluetoothMic: Boolean,
        sco: Boolean,
        mode: Int,
        route: Int?,
    ): String {
        // Mode numbers not listed are printed as digits.
        val modeName = when (mode) {
            0 -> "normal"
            1 -> "ring"
            2 -> "call"
            3 -> "comm"
            else -> mode.toString()
        }
        // Only the first three captures are written, and the joined text is cut to 75 characters
        // even if that splits an entry. It is "-" when there are no captures.
        val each = captures.take(3).joinToString(",") {
            "${systemMicSource(it.source)}/${systemMicDevice(it.device)}/" +
                "${it.rate}/${it.channels}/${if (it.silenced) 1 else 0}"
        }.take(EACH_CAPTURE_MAX).ifEmpty { "-" }
        // configs and silenced count every capture, not just the three written out.
        return "mic system configs=${captures.size} silenced=${captures.count { it.silenced }} " +
            "each=$each btMic=${if (bluetoothMic) 1 else 0} " +
            "sco=${if (sco) 1 else 0} mode=$modeName route=${systemMicDevice(route)}"
    }

    /** What the page called the microphone button, kept short. */
    internal fun which(o: JSONObject): String? =
        o.optString("mb").filter { it.isLetterOrDigit() || it in "=- " }.take(60).trim().takeIf { it.isNotEmpty() }

    /**
     * Trims first, so a value of only spaces counts as missing and gives null.
     */
    private fun JSONObject.text(key: String): String? = optString(key).trim().takeIf { it.isNotEmpty() }

    /**
     * Case-sensitive linear match on enum names. Anything else, including "", gives null.
     */
    private fun control(name: String): PageControl? = PageControl.values().firstOrNull { it.name == name }

    /** Unmute outcomes by the word the page sends. */
    private val UNMUTE = mapOf(
        "on" to Unmute.ON,
        "off" to Unmute.LEFT_OFF,
        "none" to Unmute.NO_BUTTON,
    )

    /**
     * Only 0 and 1 map to a Boolean. The -1 defaults used by callers, and any other number, mean
     * unknown.
     */
    private fun tri(v: Int): Boolean? = when (v) {
        0 -> false
        1 -> true
        else -> null
    }

    /**
     * Labels outside this set become null. NAME_WHYS and STEPS filter "why" and "stp" the same
     * way.
     */
    private val BUTTON_SAYS = setOf("on", "off", "other")
    internal val NAME_WHYS = setOf("field", "filled", "empty", "guest")
    private val STEPS = setOf("guest", "name")
}
