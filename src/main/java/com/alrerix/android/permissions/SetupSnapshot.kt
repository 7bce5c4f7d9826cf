package com.alrerix.android.permissions

/** What the assistant already knows. */
data class SetupSnapshot(
    val consent: Boolean,
    val enabled: Boolean,
    val microphone: Boolean,
    val notifications: Boolean,
    val notificationsSkipped: Boolean,
    val overlay: Boolean,
    val accessibility: Boolean,
    val restricted: Boolean,
    val practiced: Boolean,
    val autoWrite: Boolean = true,
    val accessConsent: Boolean = false,
    val accessDeclined: Boolean = false,
)
