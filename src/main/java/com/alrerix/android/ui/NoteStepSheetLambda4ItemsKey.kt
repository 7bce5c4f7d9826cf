/*
 * Maps a list index to key applied to items at that index; out-of-range indexes throw.
 */
package com.alrerix.android.ui

class NoteStepSheetLambda4ItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
