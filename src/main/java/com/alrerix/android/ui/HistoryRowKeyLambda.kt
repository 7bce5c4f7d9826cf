/*
 * Builds an index-based key function from one that takes both the position and the item, so keys
 * may depend on either. An index outside items throws.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantThread

@Suppress("ktlint:standard:function-naming")
internal class HistoryRowKeyLambda(
    private val key: (Int, AssistantThread) -> Any,
    private val items: List<AssistantThread>,
) : (Int) -> Any {
    /** সূচক ও আইটেম থেকে কী ফেরত দেয়। */
    override fun invoke(index: Int): Any = key(index, items[index])
}
