/*
 * Dispatches A.Mention with a "type:id" payload, so type a and id 7 give "a:7".
 */
package com.alrerix.android.ui

private class MentionAction(
    private val action: (A, String) -> Unit,
    private val choice: MentionChoice,
) : () -> Unit {
    override fun invoke() = action(A.Mention, "${choice.type}:${choice.id}")
}
