/*
 * Builds Google Identity authorization requests for the Drive file scope, one carrying picker
 * parameters and one a plain grant, and reads the comma-separated picked ids back from a result. A
 * private preferences file holds whether a grant was remembered and which account email to reuse.
 * Callers pass that stored account into both request builders. remember should follow a successful
 * result, and forget wipes both values together.
 */
package com.alrerix.android.documents

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.common.api.Scope

/**
 * Authorization for the Drive picker over Google Identity Services, using the
 * `drive.file` scope.
 */
object GoogleDriveAccess {
    const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    /**
     * The request that fronts the picker through the auth grant: the picker
     * trigger, multi-select folder picking, and the pickable formats.
     */
    fun pickerRequest(account: String?): AuthorizationRequest {
        // The accepted MIME types are GoogleDriveImport.PICKABLE joined with commas, so adding a
        // format there widens the picker too.
        val builder = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE)))
            .setOptOutIncludingGrantedScopes(true)
            // Prompt mode code: 3 without a known account, 1 with one.
            .setPrompt(if (account == null) 3 else 1)
            .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_OAUTH_TRIGGER, "true")
            .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_ALLOW_MULTIPLE, "true")
            .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_ALLOW_FOLDER_SELECTION, "true")
            .addResourceParameter(
                AuthorizationRequest.ResourceParameter.PICKER_MIMETYPES,
                GoogleDriveImport.PICKABLE.joinToString(","),
            )
        // The account type is always "com.google"; a null email skips setAccount entirely, leaving
        // the request without an account.
        if (account != null) builder.setAccount(Account(account, "com.google"))
        return builder.build()
    }

    /** A plain `drive.file` grant request without picker parameters. */
    fun silentRequest(account: String?): AuthorizationRequest {
        val builder = AuthorizationRequest.builder().setRequestedScopes(listOf(Scope(SCOPE)))
        if (account != null) builder.setAccount(Account(account, "com.google"))
        return builder.build()
    }

    /** The ids the trigger picked — empty when none came back. */
    fun pickedIds(result: AuthorizationResult): List<String> =
        (result.tokenResponseParams?.getString("picked_file_ids") ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    private const val PREFS = "google-drive"
    private const val ACCOUNT = "account"

    fun account(context: Context): String? = prefs(context).getString(ACCOUNT, null)

    private const val CONNECTED = "connected"

    /** True once an authorization has been remembered. */
    fun connected(context: Context): Boolean =
        prefs(context).getBoolean(CONNECTED, false)

    /**
     * Sets the connected flag on every call but writes the email only when none is stored yet, so
     * the first remembered account stays until forget. The inner apply is Kotlin's scope function
     * on the editor; the outer one writes asynchronously.
     */
    fun remember(context: Context, result: AuthorizationResult) {
        val email = result.toGoogleSignInAccount()?.email
        prefs(context).edit()
            .putBoolean(CONNECTED, true)
            .apply { if (email != null && account(context) == null) putString(ACCOUNT, email) }
            .apply()
    }

    fun forget(context: Context) {
        // Clearing the whole file removes both the connected flag and the stored account, so
        // account() then returns null.
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
