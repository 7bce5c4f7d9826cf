/*
 * Pairs a drawer row's height with its shape.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

internal class DrawerRowLook(val row: Dp, val shape: Shape)
