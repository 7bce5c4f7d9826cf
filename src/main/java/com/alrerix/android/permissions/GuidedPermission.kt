/*
 * Lists the permissions and settings the setup guide checks or requests.
 */
package com.alrerix.android.permissions

/** Everything the setup guide acts on. */
enum class GuidedPermission {
    ACCESSIBILITY, RESTRICTED_SETTINGS, OVERLAY, NOTIFICATIONS, MICROPHONE,
    EXACT_ALARMS, BATTERY
}
