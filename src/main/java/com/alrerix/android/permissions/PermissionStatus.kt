/*
 * The three states a guided permission can report in a PermissionStep.
 */
package com.alrerix.android.permissions

enum class PermissionStatus { MISSING, GRANTED, BLOCKED }
