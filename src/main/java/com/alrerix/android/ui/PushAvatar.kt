/*
 * Sends the avatar to the setAvatar mutation, where JSON null clears it. It then records the
 * avatar locally, with null stored as an empty string, only if the generation is still current.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import org.json.JSONObject

internal fun AppViewModel.pushAvatar(dataUrl: String?, s: NotesRepository.Session, gen: Long) {
    ConvexClient.mutationObject(
        ctx, "userPreferences:setAvatar",
        JSONObject().put("avatar", dataUrl ?: JSONObject.NULL),
        s.owner,
    )
    if (gen == noteGeneration) s.store.recordState("avatar", dataUrl.orEmpty())
}
