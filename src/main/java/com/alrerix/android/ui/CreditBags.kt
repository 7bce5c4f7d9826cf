/*
 * Holds three credit amounts as longs: plan, limit and extra.
 */
package com.alrerix.android.ui

data class CreditBags(val plan: Long, val limit: Long, val extra: Long)
