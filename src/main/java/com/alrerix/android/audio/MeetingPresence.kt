/*
 * Tracks recorded time since the last confirmation. tick is polled with the total recorded
 * milliseconds and the clock, and confirm sets a new starting mark. Once asked, tick holds the
 * question until answerMs passes and then reports NO_ANSWER on every later call. Only confirm
 * resets either stage.
 */
package com.alrerix.android.audio

/**
 * ¿Sigue la reunión? Tras [askAfterMs] de grabación desde la última confirmación
 * pregunta, y si no hay respuesta en [answerMs] declara que no hubo respuesta.
 */
class MeetingPresence(
    private val askAfterMs: Long = ASK_AFTER_MS,
    private val answerMs: Long = ANSWER_MS
) {
    enum class Stage { ASKING, NO_ANSWER }

    data class State(val stage: Stage? = null, val deadline: Long = 0L)

    @Volatile
    var state = State()
        private set

    private var since = 0L
    private var askedAt: Long? = null

    @Synchronized
    fun tick(recordedMs: Long, now: Long): State {
        state = when {
            // Sin respuesta es un estado final.
            state.stage == Stage.NO_ANSWER -> state
            // With the defaults, the question comes after three hours recorded since the last
            // confirm, and NO_ANSWER comes on the first tick at least a minute after asking.
            askedAt != null && now - askedAt!! >= answerMs -> State(Stage.NO_ANSWER)
            // While waiting, the same ASKING state and deadline are returned.
            askedAt != null -> state
            recordedMs - since >= askAfterMs -> {
                askedAt = now
                State(Stage.ASKING, deadline = now + answerMs)
            }
            else -> State()
        }
        return state
    }

    @Synchronized
    fun confirm(recordedMs: Long) {
        since = recordedMs
        askedAt = null
        state = State()
    }

    companion object {
        const val ASK_AFTER_MS = 3 * 60 * 60_000L
        const val ANSWER_MS = 60_000L
    }
}
