/*
 * Asks Play Services for Drive authorization, revokes and uncaches any token returned directly,
 * records the outcome in revoked, then clears the Drive repository's state.
 */
package com.alrerix.android.documents

import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import kotlin.jvm.internal.Ref

internal suspend fun DocumentsViewModel.revokeDriveAccess(
    request: AuthorizationRequest,
    revoked: Ref.BooleanRef,
) {
    val auth = Identity.getAuthorizationClient(ctx)
    // Google can return a resolution request rather than an access token;
    // only a token that came back directly is revoked.
    val result = Tasks.await(auth.authorize(request))
    val token = if (result.hasResolution()) null else result.accessToken
    // The shared flag lets the caller see whether a token was revoked; a resolution leaves it
    // false.
    revoked.element = token != null
    if (token != null) {
        // Revocation comes before the cache step, so a cache failure below cannot undo it.
        drive.revoke(token)
        try {
            // Remove the revoked token from Play's local cache as well.
            Tasks.await(auth.clearToken(ClearTokenRequest.builder().setToken(token).build()))
        } catch (e: Exception) {
            // The token is already revoked; a cache failure is only logged.
            Log.e("Documents", "The revoked Drive token stayed in the phone cache", e)
        }
    }
    // Drop the repository's cached auth state even when Play Services could not
    // produce a token.
    drive.clear()
}
