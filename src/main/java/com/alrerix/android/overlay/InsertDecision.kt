/*
 * The outcome of an insertion check: Allow carries an InsertPlan, and Refuse carries an
 * InsertRefusal.
 */
package com.alrerix.android.overlay

sealed interface InsertDecision {
    data class Allow(val plan: InsertPlan) : InsertDecision
    data class Refuse(val reason: InsertRefusal) : InsertDecision
}
