/*
 * What the live meeting stream shows at one moment: the session it belongs to, the pending text
 * not yet final, the final turns kept for display and how many there have been in all, the
 * translation language being served, how many connections became ready, and whether the current
 * one is connected.
 */
package com.alrerix.android.capture

data class LiveText(
    val sessionId: String,
    val text: String,
    val turns: List<LiveTurn> = emptyList(),
    val turnsTotal: Int = 0,
    val translating: String? = null,
    val connections: Int = 0,
    val connected: Boolean = false,
)
