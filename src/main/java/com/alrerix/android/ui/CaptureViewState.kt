/*
 * Holds the capture screen's UI state as Compose snapshot state, so every read inside a composable
 * recomposes when a field changes. The companion Saver writes a subset of the fields into one JSON
 * string and builds a fresh instance from it. Fields the Saver never writes, such as showResults,
 * sharedUrl, text, request, startRequested and the meeting error, backup and timestamp fields,
 * come back at their defaults after a restore. On restore, keys read with getX must be present or
 * a JSONException is thrown, while keys read with optX or behind has() may be missing.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.SpeakerCount
import org.json.JSONArray
import org.json.JSONObject

/** Everything the capture screen needs to remember; saved and restored through [Saver]. */
@Stable
class CaptureViewState(page: CapturePage = CapturePage.Menu) {
    /** Which screen is showing; Menu is home. */
    var page by mutableStateOf(page)

    /** Which sheet is floating above the page right now. */
    var sheet by mutableStateOf(CaptureSheet.None)

    /** The item being viewed or renamed - only an id, so it can't go stale. */
    var selectedId by mutableStateOf<String?>(null)

    /** Id of the row to reveal, or null when there is none. */
    var reveal by mutableStateOf<String?>(null)

    /** Queued recordings waiting to be transcribed one at a time. */
    var batch by mutableStateOf<List<String>>(emptyList())

    /** The queue run the progress line is counting. */
    var batchRun by mutableStateOf<List<String>>(emptyList())

    /**
     * Saved, and restored with optBoolean, so a saved string without this key gives false.
     */
    var batchTold by mutableStateOf(false)

    var repeatsKept by mutableStateOf(false)

    /**
     * Saved as a JSON array and rebuilt with toSet, so duplicate ids in the array collapse to one.
     */
    var selected by mutableStateOf<Set<String>>(emptySet())

    /** The bar's tag chips. */
    var filter by mutableIntStateOf(0)

    /** The Trash view of the stored-recordings list. */
    var trash by mutableStateOf(false)

    /**
     * Read back with getBoolean, so a saved string without this key fails to restore.
     */
    var original by mutableStateOf(false)

    /** Not part of the saved state. */
    var showResults by mutableStateOf(false)

    var expanded by mutableStateOf(false)

    var rememberNotice by mutableStateOf(false)

    var meetingLink by mutableStateOf("")

    /**
     * Never saved, so it is always null after a restore.
     */
    internal var meetingLinkError by mutableStateOf<MeetingLinkError?>(null)

    var meetingPick by mutableStateOf<String?>(null)

    var meetingFromLast by mutableStateOf(false)

    /**
     * Never saved, so it restarts at 0 after a restore.
     */
    var meetingRoomOpenedAt by mutableStateOf(0L)

    var meetingVoiceOnly by mutableStateOf<String?>(null)

    var meetingVoiceWaiting by mutableStateOf(false)

    /**
     * Never saved, so any backup is lost across a restore.
     */
    internal var meetingBackup by mutableStateOf<MeetingOptionsBackup?>(null)

    var meetingCopied by mutableStateOf<String?>(null)

    /** The recording screen's draft. */
    var language by mutableStateOf<String?>(null)

    var target by mutableStateOf<String?>(null)

    var diarization by mutableStateOf(false)

    /** Whether the file transcript sorts what it heard into turns. */
    var fileDiarization by mutableStateOf(false)

    /** The speakers choice; null when none was made. */
    var speakersPick by mutableStateOf<Boolean?>(null)

    /** What [speakersPick] was made for. */
    var speakersPickFor by mutableStateOf<String?>(null)

    /** How many speakers are expected; null when the recorder should work it out. */
    var speakers by mutableStateOf<Int?>(null)

    /** Speaker choices kept per key. */
    var recordingSpeakers by mutableStateOf<Map<String, Boolean>>(emptyMap())

    /** Whether a finished meeting gets turned into minutes. */
    var summary by mutableStateOf(false)

    /** The linker's fields. */
    var url by mutableStateOf("")

    /** Not part of the saved state. */
    var sharedUrl: String? = null

    /**
     * Not written by the Saver, so it comes back empty.
     */
    var text by mutableStateOf("")

    var query by mutableStateOf("")

    var name by mutableStateOf("")

    var destination by mutableStateOf<String?>(null)

    var folder by mutableStateOf<String?>(null)

    /** Set when a page asks for a recording to start. */
    var startRequested by mutableStateOf(false)

    var request by mutableStateOf<String?>(null)

    /** Whether the surface's list is being searched. Not part of the saved state. */
    var searching by mutableStateOf(false)

    /** A page set aside to show again over the list; null when none. Not part of the saved state. */
    var parkedPage by mutableStateOf<CapturePage?>(null)

    /**
     * Starts at -1 and is saved, so that value survives a restore through getInt.
     */
    var anchor by mutableIntStateOf(-1)

    var baseHash by mutableStateOf<String?>(null)

    var slot by mutableStateOf<String?>(null)

    /**
     * Stored as a JSON number and read back with getDouble then toFloat, so 1.25f returns as
     * 1.25f.
     */
    var speed by mutableFloatStateOf(1.25f)

    var opacity by mutableFloatStateOf(0.7f)

    var continuous by mutableStateOf(true)

    /** Counts shown on the screen. */
    var recordings by mutableIntStateOf(0)

    var photosWaiting by mutableIntStateOf(0)

    /** Saved as a JSON string of strings, numbers, flags and ids - never whole items. */
    companion object {
        // Packs the state into a single String rather than a map, so it can sit in the
        // saved-instance Bundle as one value.
        val Saver: Saver<CaptureViewState, String> = Saver(
            save = {
                JSONObject().apply {
                    // org.json's put with a null value removes the key, so a null selectedId is
                    // simply absent from the JSON.
                    put("page", it.page.name).put("sheet", it.sheet.name).put("id", it.selectedId)

                    // batchRun is read back with optJSONArray, so a saved string without it
                    // restores as an empty list.
                    put("batch", JSONArray(it.batch)).put("batchRun", JSONArray(it.batchRun))
                    put("batchTold", it.batchTold).put("repeatsKept", it.repeatsKept)
                    put("selected", JSONArray(it.selected.toList()))
                    put("filter", it.filter).put("trash", it.trash).put("original", it.original)
                    put("expanded", it.expanded)

                    put("remember", it.rememberNotice).put("language", it.language).put("target", it.target)
                    // The JSON key is "fileSpeakers" but it holds fileDiarization, and restore
                    // reads the same key.
                    put("diarization", it.diarization).put("fileSpeakers", it.fileDiarization)
                    put("speakersPick", it.speakersPick).put("speakersPickFor", it.speakersPickFor)
                    // Written under "expectedSpeakers", but restore hands the whole object to
                    // SpeakerCount.read instead of reading this key directly.
                    put("expectedSpeakers", it.speakers)
                    // JSONObject(Map) turns each key and Boolean into a JSON member, which restore
                    // walks again with keys().
                    put("recordingSpeakers", JSONObject(it.recordingSpeakers)).put("summary", it.summary)

                    put("url", it.url).put("query", it.query).put("name", it.name)
                    put("destination", it.destination).put("folder", it.folder).put("anchor", it.anchor)
                    put("baseHash", it.baseHash).put("slot", it.slot)

                    put("speed", it.speed).put("opacity", it.opacity)
                    put("continuous", it.continuous)

                    // meetingVoiceOnly and meetingPick vanish from the JSON when null, and restore
                    // turns the missing key back into null.
                    put("meetingLink", it.meetingLink).put("meetingPick", it.meetingPick)
                    put("meetingVoiceOnly", it.meetingVoiceOnly)
                }.toString()
            },
            restore = {
                JSONObject(it).run {
                    // The page name is matched against the enum entries, so an unknown name falls
                    // back to Menu. A missing "page" key still throws from getString.
                    CaptureViewState(CapturePage.entries.firstOrNull { page -> page.name == getString("page") } ?: CapturePage.Menu).apply {
                        // Unlike page, an unknown sheet name makes valueOf throw
                        // IllegalArgumentException.
                        sheet = CaptureSheet.valueOf(getString("sheet"))
                        // optString gives "" for a missing key. takeIf then turns that into null,
                        // and any blank id saved earlier comes back as null too.
                        selectedId = optString("id").takeIf { s -> s.isNotBlank() }

                        // batch is read with getJSONArray, so it must be present. Each element is
                        // read with getString.
                        batch = getJSONArray("batch").let { array -> (0 until array.length()).map(array::getString) }
                        batchRun = optJSONArray("batchRun")?.let { array -> (0 until array.length()).map(array::getString) } ?: emptyList()
                        batchTold = optBoolean("batchTold"); repeatsKept = optBoolean("repeatsKept")
                        selected = getJSONArray("selected").let { array -> (0 until array.length()).map(array::getString).toSet() }
                        filter = getInt("filter"); trash = getBoolean("trash"); original = getBoolean("original")
                        expanded = getBoolean("expanded")

                        rememberNotice = getBoolean("remember")
                        language = optString("language").takeIf { s -> s.isNotBlank() }
                        target = optString("target").takeIf { s -> s.isNotBlank() }
                        diarization = getBoolean("diarization"); fileDiarization = optBoolean("fileSpeakers", false)
                        // Checked with has() because optBoolean would turn a missing key into
                        // false, which would lose the null meaning that no choice was made.
                        speakersPick = if (has("speakersPick")) getBoolean("speakersPick") else null
                        speakersPickFor = optString("speakersPickFor").takeIf { s -> s.isNotBlank() }
                        speakers = SpeakerCount.read(this@run)
                        // A missing object gives an empty map. Each remaining key is read back
                        // with getBoolean.
                        recordingSpeakers = optJSONObject("recordingSpeakers")?.let { map -> map.keys().asSequence().associateWith(map::getBoolean) } ?: emptyMap()
                        summary = getBoolean("summary")

                        // These three are written even when empty, so getString finds them and
                        // returns "" unchanged.
                        url = getString("url"); query = getString("query"); name = getString("name")
                        destination = optString("destination").takeIf { s -> s.isNotBlank() }
                        folder = optString("folder").takeIf { s -> s.isNotBlank() }
                        anchor = getInt("anchor"); baseHash = optString("baseHash").takeIf { s -> s.isNotBlank() }
                        slot = optString("slot").takeIf { s -> s.isNotBlank() }

                        // getDouble widens the stored number and toFloat narrows it back, so 0.7f
                        // returns as 0.7f.
                        speed = getDouble("speed").toFloat(); opacity = getDouble("opacity").toFloat()
                        continuous = getBoolean("continuous")

                        // meetingLink is non-null, so an absent key is kept as "" instead of being
                        // turned into null.
                        meetingLink = optString("meetingLink")
                        // As with the other optional ids, a blank or missing value restores as
                        // null.
                        meetingPick = optString("meetingPick").takeIf { s -> s.isNotBlank() }
                        meetingVoiceOnly = optString("meetingVoiceOnly").takeIf { s -> s.isNotBlank() }
                    }
                }
            }
        )
    }
}
