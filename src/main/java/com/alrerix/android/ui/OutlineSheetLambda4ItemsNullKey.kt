/*
 * Returns null for every heading, so outline rows get no explicit key.
 */
package com.alrerix.android.ui

object OutlineSheetLambda4ItemsNullKey : Function1<OutlineHeading, Nothing?> {
    override fun invoke(it: OutlineHeading): Nothing? = null
}
