/*
 * Holds the fixed time and level limits that DictationWatch reads for its silence and confirmation
 * timers and FarVoice reads for far-voice checks.
 */
package com.alrerix.android.audio

/**
 * Límites del dictado dentro de la app.
 *
 * - [SILENCE_CLOSE_MS]: silencio tras el cual se cierra el dictado.
 * - [UNCONFIRMED_AUDIO_MS]: audio acumulado sin que el usuario confirme que sigue.
 * - [ASK_BEFORE_MS]: tiempo que se da para responder antes de cerrar.
 */
object DictationLimits {
    /**
     * 600,000 ms is ten minutes; with the one-minute warning, DictationWatch warns after nine
     * minutes without voice.
     */
    const val SILENCE_CLOSE_MS = 600_000L
    /** Antelación con la que se avisa del cierre por silencio. */
    const val SILENCE_WARN_BEFORE_MS = 60_000L
    /**
     * 1,260,000 ms is 21 minutes; DictationWatch asks once counted audio reaches this minus
     * ASK_BEFORE_MS, which is 20 minutes.
     */
    const val UNCONFIRMED_AUDIO_MS = 1_260_000L
    /**
     * Also the answer window: an unanswered question closes the dictation this long after it was
     * asked.
     */
    const val ASK_BEFORE_MS = 60_000L
    /** Umbral absoluto por debajo del cual nada cuenta como voz. */
    const val VOICE_MIN_DBFS = -48.0

    const val VOICE_PEAK_DBFS = -35.0
    const val VOICE_OVER_NOISE_DB = 10.0
    const val VOICE_HYSTERESIS_DB = 4.0
    const val VOICE_RELEASE_MS = 800L

    /** Subida máxima del piso de ruido, en dB por segundo. */
    const val NOISE_RISE_DB_PER_S = 0.5

    /** Voz lejana: ventanas del pico sostenido y márgenes sobre el piso del cuarto. */
    const val FAR_VOICE_WINDOWS = 3
    const val FAR_VOICE_OVER_ROOM_DB = 10.0
    const val FAR_VOICE_HELD_DB = 6.0

    /** Nivel por debajo del cual un chunk se considera silencioso. */
    const val SILENT_CHUNK_DBFS = -35.0
}
