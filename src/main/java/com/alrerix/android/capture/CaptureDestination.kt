/*
 * Optional note and insertion anchor that a new capture session is given.
 */
package com.alrerix.android.capture

data class CaptureDestination(
    val noteId: String? = null,
    val insertionAnchor: String? = null
)
