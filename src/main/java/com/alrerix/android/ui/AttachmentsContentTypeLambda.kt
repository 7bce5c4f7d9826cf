/*
 * Turns a per-choice content-type function into an index-based one whose result may be null; an
 * index outside items throws.
 */
package com.alrerix.android.ui

@Suppress("ktlint:standard:function-naming")
internal class AttachmentsContentTypeLambda(
    private val contentType: (MentionChoice) -> Any?,
    private val items: List<MentionChoice>,
) : (Int) -> Any? {
    /** সূচকের আইটেমের কনটেন্ট টাইপ ফেরত দেয়। */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
