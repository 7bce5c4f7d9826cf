package com.alrerix.android.documents

/** An item left out, with the reason. */
data class DriveSkipped(val name: String, val reason: DriveSkip)
