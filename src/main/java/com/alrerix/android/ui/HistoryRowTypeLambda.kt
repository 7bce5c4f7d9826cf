/*
 * Supplies a content type for each history row index and returns null for every index, so all rows
 * report the same type.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantThread

@Suppress("ktlint:standard:function-naming")
internal class HistoryRowTypeLambda(
    private val items: List<AssistantThread>,
) : (Int) -> Any? {
    /** কোনো কনটেন্ট টাইপ নেই; সবসময় null ফেরত দেয়। */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
