/*
 * Plain holder of five float values; only row may be null.
 */
package com.alrerix.android.permissions

class Beats(
    val hand: Float,
    val row: Float?,
    val press: Float,
    val back: Float,
    val still: Float,
)
