/*
 * Lists the crop frame's grips. Each flags which edges it drags: corners drag two edges, and Move
 * drags none, so all its flags stay false.
 */
package com.alrerix.android.ui

// Which sides of the crop frame a grip moves.
enum class CropGrip(val left: Boolean = false, val top: Boolean = false, val right: Boolean = false, val bottom: Boolean = false) {
    Left(left = true), Top(top = true), Right(right = true), Bottom(bottom = true),
    TopLeft(left = true, top = true), TopRight(top = true, right = true),
    BottomLeft(left = true, bottom = true), BottomRight(right = true, bottom = true), Move;
}
