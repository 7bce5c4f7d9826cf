/*
 * Records, as empty or one-line marker files in a capture's directory, that a meeting came from a
 * page, which platform it was, and whether the meeting was left. Writers only create files and log
 * IOExceptions instead of throwing. Readers test whether the files exist or parse the platform
 * name from them.
 */
package com.alrerix.android.capture

import android.util.Log
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.meeting.MeetingPlatform
import java.io.File
import java.io.IOException

/** Marker files in a capture's directory for meetings taken from a page. */
object PageMeetings {
  private const val MARK = "page-meeting"

  /** Writes the platform name into the marker when given and the marker is still empty. */
  fun mark(store: CaptureStore, sessionId: String, platform: MeetingPlatform? = null) {
    try {
      val mark = File(store.directory(sessionId), MARK)
      if (platform != null && mark.length() == 0L) mark.writeText(platform.name)
      else mark.createNewFile()
    } catch (error: IOException) {
      Log.e("PageMeetings", "Meeting source not marked", error)
    }
  }

  /**
   * True even when the marker holds no platform name.
   */
  fun marked(store: CaptureStore, sessionId: String): Boolean =
    File(store.directory(sessionId), MARK).exists()

  fun platform(store: CaptureStore, sessionId: String): MeetingPlatform? {
    val mark = File(store.directory(sessionId), MARK)
    return platformIn(mark)
  }

  /** The platform named in the marker, or null when it is missing, unreadable or unknown. */
  internal fun platformIn(mark: File): MeetingPlatform? {
    // The trimmed text must equal an enum constant name exactly. Read failures count as missing.
    val name = runCatching { if (mark.isFile) mark.readText().trim() else null }.getOrNull()
        ?: return null
    return MeetingPlatform.entries.firstOrNull { it.name == name }
  }

  /** Keeps the old title unless it is the generic one and the page has a title. */
  internal fun keptTitle(old: String?, generic: String, pageTitle: String?): String? {
    if (old == null) return null
    // Null is returned only when the old title equals the generic one and a page title exists.
    if (pageTitle == null || old != generic) return old
    return null
  }

  fun markLeft(store: CaptureStore, sessionId: String) {
    try {
      File(store.directory(sessionId), LEFT).createNewFile()
    } catch (error: IOException) {
      TechLog.e("meeting", "meeting left not marked", error)
    }
  }

  fun left(store: CaptureStore, sessionId: String): Boolean =
    File(store.directory(sessionId), LEFT).exists()

  private const val LEFT = "page-meeting-left"
}
