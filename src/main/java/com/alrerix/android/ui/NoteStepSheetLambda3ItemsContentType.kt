/*
 * Maps a list index to the content type contentType gives items at that index, possibly null.
 */
package com.alrerix.android.ui

class NoteStepSheetLambda3ItemsContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
