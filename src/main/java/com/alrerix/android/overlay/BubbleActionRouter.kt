/*
 * Stateless dispatch. Each route call makes at most one call on the given BubbleCommands, so the
 * caller owns every side effect and decides what the true or false result means.
 */
package com.alrerix.android.overlay

/**
 * Routes a tapped slice to its command. Pages switch in the fan; the rest act. Kept free of
 * Android types so each slice's target is one readable table.
 * Returns true when the slice ran an action, false for page switches, More and unknown ids.
 */
object BubbleActionRouter {
    /**
     * Matching is exact and case-sensitive. For example "send-clip" reaches sendClip, while "SEND"
     * or any unknown id falls to else and calls nothing.
     */
    fun route(id: String, commands: BubbleCommands): Boolean = when (id) {
        BubbleAction.PROMPT -> {
            commands.page(FanPage.PROMPT)
            false
        }
        BubbleAction.OUTPUT -> {
            commands.page(FanPage.OUTPUT)
            false
        }
        BubbleAction.DICTATE -> {
            commands.dictate()
            true
        }
        BubbleAction.READ -> {
            commands.tool(CompanionTool.READ)
            true
        }
        BubbleAction.TRANSLATE -> {
            commands.tool(CompanionTool.TRANSLATE)
            true
        }
        BubbleAction.CORRECT -> {
            commands.tool(CompanionTool.CORRECT)
            true
        }
        BubbleAction.ASK -> {
            commands.ask()
            true
        }
        BubbleAction.SEND -> {
            commands.sendClip()
            true
        }
        BubbleAction.PASTE -> {
            commands.pasteLast()
            true
        }
        // More still calls its command, yet it returns false, which groups it with the page
        // switches rather than the actions.
        BubbleAction.MORE -> {
            commands.more()
            false
        }
        // Back always returns to the ACTIONS page, whichever page is showing.
        BubbleAction.BACK -> {
            commands.page(FanPage.ACTIONS)
            false
        }
        BubbleAction.PROMPT_EDIT -> {
            commands.editPrompts()
            true
        }
        BubbleAction.PROMPT_APPLY -> {
            commands.applyPrompt()
            true
        }
        else -> false
    }
}
