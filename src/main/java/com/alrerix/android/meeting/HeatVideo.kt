/*
 * Holds a video width, height and frame rate as integers.
 */
package com.alrerix.android.meeting

data class HeatVideo(val width: Int, val height: Int, val fps: Int)
