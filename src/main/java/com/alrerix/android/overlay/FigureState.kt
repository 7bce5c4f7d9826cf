/*
 * Enumerates the overlay figure's states: idle, listening, processing, playback and final
 * outcomes.
 */
package com.alrerix.android.overlay

enum class FigureState { IDLE, LISTENING, PROCESSING, PLAYING, PAUSED, SUCCESS, ERROR, BLOCKED }
