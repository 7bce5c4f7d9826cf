/*
 * Turns a stream of timed packets, each marked voiced or not, into a State that holds either one
 * alert with its deadline or a close reason. Each packet updates the last-voice time and the
 * counted audio, then picks the first matching case. keepGoing is the user's answer and resets
 * both clocks. Once a close is set, both methods return it unchanged.
 */
package com.alrerix.android.audio

/**
 * Vigila un dictado continuo con una máquina de estados: avisa y cierra por
 * silencio, y pregunta si se sigue dictando tras mucho audio sin confirmar.
 */
class DictationWatch(
    start: Long,
    private val silenceMs: Long = DictationLimits.SILENCE_CLOSE_MS,
    private val unconfirmedMs: Long = DictationLimits.UNCONFIRMED_AUDIO_MS,
    private val packetMs: Long = 100,
    // Si es true, los paquetes sin voz también suman al audio sin confirmar.
    private val countSilence: Boolean = false
) {
    data class State(
        val alert: Alert? = null,
        val deadline: Long = 0,
        val close: Close? = null
    )

    enum class Alert { IDLE_SOON, STILL_DICTATING }

    enum class Close { IDLE, NO_ANSWER }

    @Volatile var state = State()
        private set

    /**
     * Starts at the constructor time, so silence is counted from creation even if no voice ever
     * arrives.
     */
    private var lastVoice = start
    private var audioMs = 0L
    private var askedAt: Long? = null

    @Synchronized
    fun packet(now: Long, voiced: Boolean): State {
        if (state.close != null) return state
        if (voiced) lastVoice = now
        if (voiced || countSilence) audioMs += packetMs

        val asked = askedAt
        // The order matters: a pending question is checked before silence, so while asking,
        // silence never closes or warns, and only the answer deadline can end the dictation.
        state = when {
            asked != null && now - asked >= DictationLimits.ASK_BEFORE_MS ->
                State(close = Close.NO_ANSWER)
            asked != null ->
                State(Alert.STILL_DICTATING, deadline = asked + DictationLimits.ASK_BEFORE_MS)
            now - lastVoice >= silenceMs ->
                State(close = Close.IDLE)
            now - lastVoice >= silenceMs - DictationLimits.SILENCE_WARN_BEFORE_MS ->
                State(Alert.IDLE_SOON, deadline = lastVoice + silenceMs)
            // With the defaults this fires when audioMs reaches 1,200,000, that is 12,000 counted
            // packets of 100 ms.
            audioMs >= unconfirmedMs - DictationLimits.ASK_BEFORE_MS -> {
                // The question is set only here and stays pending across later packets until
                // keepGoing clears it.
                askedAt = now
                State(Alert.STILL_DICTATING, deadline = now + DictationLimits.ASK_BEFORE_MS)
            }
            else -> State()
        }
        return state
    }

    @Synchronized
    fun keepGoing(now: Long): State {
        if (state.close != null) return state
        lastVoice = now
        audioMs = 0
        askedAt = null
        state = State()
        return state
    }
}
