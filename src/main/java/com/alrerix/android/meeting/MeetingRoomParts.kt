/*
 * Shared constants and pure helpers for the meeting room that derive display and state values from
 * their arguments and keep no state of their own.
 */
package com.alrerix.android.meeting

import androidx.compose.runtime.staticCompositionLocalOf

private const val BEFORE_ENTRY_SOUND = 0.2f

const val NOTES_TOLD_MS = 2500L

private const val PHRASE_TAIL = 120

private val BEFORE = setOf(RoomStage.PERMISSION, RoomStage.OPENING, RoomStage.ENTRY, RoomStage.LOBBY)

/**
 * Readers get RoomLevels(0f, 0f) unless a provider is present; being static, a new provided value
 * recomposes the whole subtree below it.
 */
internal val LocalRoomLevels = staticCompositionLocalOf {
    RoomLevels(0f, 0f)
}

private val SHAPE = floatArrayOf(
    0.25f, 0.9f, 0.55f, 1.0f, 0.4f, 0.75f, 0.3f, 0.95f, 0.6f, 0.45f, 0.85f, 0.35f,
    0.7f, 0.5f,
)

// True when the last turn's text ends with the given line, ignoring case and punctuation.
fun repeatsLastTurn(turns: List<RoomTurn>, line: String): Boolean {
    // Lowercases and collapses every run of non-letters/non-digits into a single space.
    fun flat(s: String) =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    val last = turns.lastOrNull()?.text ?: return false
    // An empty normalized line gives false; "Hi!" against "well, hi" gives "hi" ending "well hi",
    // so true.
    return flat(line).isNotEmpty() && flat(last).endsWith(flat(line))
}

fun offeredControls(
    controls: Set<PageControl>,
    failedPanels: Set<PageControl>,
): Set<PageControl> = controls - failedPanels

const val SLOW_ENTRY_MS = 30_000L

fun platformName(platform: MeetingPlatform): String =
    if (platform == MeetingPlatform.MEET) "Meet" else "Zoom"

val MeetingLive.rolling: Boolean get() = recording && !paused && !recordingEnded

/**
 * Capturing additionally needs audio neither left nor still connecting.
 */
val MeetingLive.capturing: Boolean get() = rolling && !audioLeft && !audioConnecting
