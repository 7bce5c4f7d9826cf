/*
 * Bundles a HeatHeard with optional string args and forMs, defaulting to -1.
 */
package com.alrerix.android.meeting

data class HeatTell(
    val heard: HeatHeard,
    val args: List<String>? = null,
    val forMs: Long = -1,
)
