/*
 * Callbacks the router dispatches to. An implementation supplies each behaviour, and every routed
 * id triggers at most one of these methods.
 */
package com.alrerix.android.overlay

/**
 * The service-side behaviour a routed slice asks for, split out so [BubbleActionRouter] is pure
 * routing. `tool` is one path for the editing tools.
 */
interface BubbleCommands {
    fun page(page: FanPage)

    fun dictate()

    fun sendClip()

    fun ask()

    fun tool(tool: CompanionTool)

    fun pasteLast()

    fun editPrompts()

    fun applyPrompt()

    fun more()
}
