/*
 * Binds a Context so copy can be passed around as a callback that takes only the text.
 */
package com.alrerix.android.ui

import android.content.Context

private class AssistantCopyAction(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(text: String) = copyText(context, text)
}
