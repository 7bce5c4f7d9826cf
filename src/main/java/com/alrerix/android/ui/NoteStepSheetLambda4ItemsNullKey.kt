/*
 * Returns null for every string pair, so rows get no explicit key.
 */
package com.alrerix.android.ui

object NoteStepSheetLambda4ItemsNullKey : Function1<Pair<String, String>, Nothing?> {
    override fun invoke(it: Pair<String, String>): Nothing? = null
}
