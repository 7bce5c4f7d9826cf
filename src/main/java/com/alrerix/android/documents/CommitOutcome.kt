package com.alrerix.android.documents

/** A converted note now exists somewhere ([written]). [warning] null means it is fully saved;
 * non-null is the state to show instead. */
data class CommitOutcome(val written: Written, val warning: String?)
