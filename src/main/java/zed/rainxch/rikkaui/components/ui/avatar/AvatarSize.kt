/*
 * Lists the avatar sizes that resolveSizeValues maps to diameters.
 */
package zed.rainxch.rikkaui.components.ui.avatar

enum class AvatarSize {
    Sm,
    Default,
    Lg,
}
