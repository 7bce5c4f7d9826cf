package com.alrerix.android.ui

/** One suggested grammar change. */
data class GrammarIssue(val find: String, val replace: String, val kind: String, val note: String)
