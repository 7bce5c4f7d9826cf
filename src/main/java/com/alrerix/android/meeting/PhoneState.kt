package com.alrerix.android.meeting

/**
 * The phone's state at a given moment. The defaults describe a phone with
 * no constraints: full and charging, no thermal status, unlimited space.
 */
data class PhoneState(
  val batteryPercent: Int = 100,
  val charging: Boolean = true,
  /** Thermal status; 0 by default. */
  val thermal: Int = 0,
  val freeBytes: Long = Long.MAX_VALUE,
  /** True when the connection is metered. */
  val metered: Boolean = false,
  val volumeZero: Boolean = false,
  val powerSave: Boolean = false,
)
