/*
 * The shapes touchShape returns; Circle and Rounded carry their radius.
 */
package com.alrerix.android.ui

internal sealed interface TouchShape {
    data class Circle(val radius: Float) : TouchShape
    data class Rounded(val radius: Float) : TouchShape
    object Rectangle : TouchShape
}
