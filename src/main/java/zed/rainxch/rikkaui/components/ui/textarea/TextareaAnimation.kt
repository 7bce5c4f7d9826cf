/*
 * Names the three textarea animation options, with None as the no-animation choice.
 */
package zed.rainxch.rikkaui.components.ui.textarea

enum class TextareaAnimation {
    Glow,

    Color,

    None,
}
