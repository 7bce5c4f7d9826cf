/*
 * String ids for each bubble slice. BubbleActionRouter matches on these exact values, so changing
 * one changes which id the router accepts.
 */
package com.alrerix.android.overlay

/** Bubble action ids. */
object BubbleAction {
    const val DICTATE = "dictate"
    const val ASK = "ask"
    const val SEND = "send-clip"
    const val READ = "read"
    const val TRANSLATE = "translate"
    const val CORRECT = "correct"
    const val PROMPT = "prompt"
    const val PROMPT_EDIT = "prompt-edit"
    const val PROMPT_APPLY = "prompt-apply"
    const val OUTPUT = "output"
    const val BACK = "back"
    const val MORE = "more"
    const val PASTE = "paste"
}
