package zed.rainxch.rikkaui.components.ui.avatar

/**
 * Animation style for the avatar enter.
 */
enum class AvatarAnimation {
    /** Fade-in appear. */
    FadeIn,

    /** Scale-up appear. */
    Scale,

    /** No animation — component is rendered immediately. */
    None,
}
