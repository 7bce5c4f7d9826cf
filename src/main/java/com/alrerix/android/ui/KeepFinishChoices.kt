/*
 * Parses choices as a JSON object and saves it for the session through the repository; malformed
 * JSON throws before the repository is called.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository
import org.json.JSONObject

internal suspend fun keepFinishChoices(
    repository: CaptureUiRepository,
    session: String,
    choices: String,
) {
    repository.keepFinishChoices(session, JSONObject(choices))
}
