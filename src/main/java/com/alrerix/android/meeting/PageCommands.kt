/*
 * Each builder returns a fresh JSONObject whose "c" field names the page command, with its
 * argument in "v", "b" or extra keys; "b" carries a PageControl name verbatim.
 */
package com.alrerix.android.meeting

import org.json.JSONException
import org.json.JSONObject

/** Builders for the JSON commands sent to the meeting page. */
internal object PageCommands {
  fun tap(control: PageControl): JSONObject =
    JSONObject().put("c", "tap").put("b", control.name)

  fun react(emoji: String): JSONObject =
    JSONObject().put("c", "react").put("v", emoji)

  @Throws(JSONException::class)
  fun raiseHand(): JSONObject = JSONObject().put("c", "raiseHand")

  /**
   * Unlike join, the flag goes as a JSON boolean, not as 1 or 0.
   */
  fun bar(shown: Boolean): JSONObject =
    JSONObject().put("c", "bar").put("v", shown)

  /** A null control is sent as JSON null. */
  fun panel(control: PageControl?): JSONObject =
    JSONObject().put("c", "panel").put("b", control?.name ?: JSONObject.NULL)

  fun draft(text: String): JSONObject =
    JSONObject().put("c", "draft").put("v", text)

  fun name(text: String): JSONObject =
    JSONObject().put("c", "name").put("v", text)

  /** The mute and camera choice is sent only when both are known. */
  fun join(muted: Boolean?, camera: Boolean?): JSONObject {
    val o = JSONObject().put("c", "join")
    // Both mu and cam are left out unless both choices are known; the booleans travel as 1 or 0.
    if (muted != null && camera != null) o.put("mu", if (muted) 1 else 0).put("cam", if (camera) 1 else 0)
    return o
  }

  fun unmute(): JSONObject = JSONObject().put("c", "unmute")

  @Throws(JSONException::class)
  fun css(css: String): JSONObject =
    JSONObject().put("c", "css").put("v", css)

  /** Sets the heat step, with the video size and frame rate `MeetingPhone.heatVideo` gives for it. */
  fun heat(step: Int): JSONObject {
    val p = MeetingPhone.heatVideo(step)
    // The step goes in "v", alongside the width, height and fps that MeetingPhone.heatVideo
    // returns for it.
    return JSONObject().put("c", "heat").put("v", step).put("w", p.width).put("h", p.height).put("fps", p.fps)
  }

  fun retap(): JSONObject = JSONObject().put("c", "retap")
}
