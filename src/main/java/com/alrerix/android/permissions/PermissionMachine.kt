/*
 * Two sets drive the tracking: opened gathers screens launched since the last resume, and resumed
 * moves them into returned. step reports the status, with granted taking precedence over blocked.
 * It flags a permission that is not granted but was opened and then returned from.
 */
package com.alrerix.android.permissions

/**
 * Tracks which permission screens were opened and which of them the user
 * returned from without granting.
 */
class PermissionMachine {
    private val opened = mutableSetOf<GuidedPermission>()
    private val returned = mutableSetOf<GuidedPermission>()

    fun opened(permission: GuidedPermission) {
        opened += permission
    }

    fun resumed() {
        returned += opened
        opened.clear()
    }

    fun step(
        permission: GuidedPermission,
        granted: Boolean,
        blocked: Boolean = false,
    ): PermissionStep {
        // A grant drops the returned mark for that permission.
        if (granted) returned -= permission
        return PermissionStep(
            permission = permission,
            status = when {
                granted -> PermissionStatus.GRANTED
                blocked -> PermissionStatus.BLOCKED
                else -> PermissionStatus.MISSING
            },
            returnedWithoutGrant = !granted && permission in returned,
        )
    }
}
