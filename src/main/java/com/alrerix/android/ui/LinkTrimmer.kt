/*
 * Maps a match to its text with trailing periods and commas removed, so "end.," becomes "end".
 */
package com.alrerix.android.ui

private object LinkTrimmer : (MatchResult) -> String {
    override fun invoke(value: MatchResult) = value.value.trimEnd('.', ',')
}
