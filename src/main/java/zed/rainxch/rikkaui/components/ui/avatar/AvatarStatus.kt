package zed.rainxch.rikkaui.components.ui.avatar

/**
 * Presence status shown on an avatar.
 */
enum class AvatarStatus {
    /** User is available. */
    Online,

    /** User is away or offline. */
    Offline,

    /** User is busy. */
    Busy,
}
