/*
 * Holds the permission guide's Compose state and carries out the actions its buttons trigger.
 * These are refreshing grants after the user comes back, and opening app info or a specific
 * settings page. revision is bumped after each successful action so readers recompose. error holds
 * a string resource id to show, or null when nothing failed.
 */
package com.alrerix.android.permissions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.R

class PermissionGuideState(val permissions: GuidedPermissions) {
    var revision by mutableIntStateOf(0)

    var error by mutableStateOf<Int?>(null)

    /**
     * On failure revision stays unchanged and only error is set.
     */
    fun refresh() {
        error = null
        try {
            permissions.resumed()
            revision++
        } catch (error: Exception) {
            Log.e("PermissionGuide", "Cannot refresh permissions", error)
            this.error = R.string.permission_error
        }
    }

    fun openAppInfo(activity: Activity) {
        error = null
        try {
            activity.startActivity(permissions.appInfoIntent())
        } catch (caught: Exception) {
            Log.e("PermissionGuide", "Cannot open app info", caught)
            error = R.string.permission_error
        }
    }

    fun openSettings(permission: GuidedPermission, activity: Activity) {
        var toast: Toast? = null
        error = null
        try {
            // Marked as opened before launching, so a later resume lets the machine tell that the
            // user came back without granting.
            permissions.machine.opened(permission)
            if (permission == GuidedPermission.OVERLAY) {
                permissions.overlayOpened()
                toast = Toast.makeText(
                    activity.applicationContext,
                    overlayHint(permissions.overlayScreen),
                    Toast.LENGTH_LONG,
                ).also { it.show() }
            }
            // If the specific page has no handler, the overlay hint is cancelled and app info
            // opens instead, with a fallback message rather than an error.
            try {
                activity.startActivity(permissions.settingsIntent(permission))
            } catch (settingsError: ActivityNotFoundException) {
                Log.w("PermissionGuide", "Specific settings unavailable", settingsError)
                toast?.cancel()
                activity.startActivity(permissions.appInfoIntent())
                error = R.string.permission_fallback
            }
            revision++
        } catch (caught: Exception) {
            Log.e("PermissionGuide", "Cannot open settings", caught)
            // A failed launch must not leave an irrelevant hint behind either.
            toast?.cancel()
            error = R.string.permission_error
        }
    }

}
