/*
 * Result of PermissionMachine.step for one permission, as the guide reads it.
 */
package com.alrerix.android.permissions

data class PermissionStep(
    val permission: GuidedPermission,
    val status: PermissionStatus,
    val returnedWithoutGrant: Boolean = false,
)
