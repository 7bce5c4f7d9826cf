/*
 * Exception carrying two counts, with the fixed message context_too_large.
 */
package com.alrerix.android.graph

class GraphContextTooLarge(
    val total: Int,
    val notes: Int,
) : IllegalStateException("context_too_large")
