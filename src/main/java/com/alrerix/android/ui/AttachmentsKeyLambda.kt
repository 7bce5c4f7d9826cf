/*
 * Adapts a per-item key function into an index-based one by looking up the choice at that
 * position; an index outside items throws.
 */
package com.alrerix.android.ui

@Suppress("ktlint:standard:function-naming")
internal class AttachmentsKeyLambda(
    private val key: (MentionChoice) -> Any,
    private val items: List<MentionChoice>,
) : (Int) -> Any {
    /** সূচকের আইটেমের কী ফেরত দেয়। */
    override fun invoke(index: Int): Any = key(items[index])
}
