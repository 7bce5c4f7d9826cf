/*
 * Returns the text of a match's first capture group, which the pattern must define.
 */
package com.alrerix.android.ui

private object NamedGroupValue : (MatchResult) -> String {
    override fun invoke(value: MatchResult) = value.groupValues[1]
}
