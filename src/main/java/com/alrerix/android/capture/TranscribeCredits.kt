/*
 * Turns an audio duration into credits as seconds times the hourly rate of the tariff's "files" or
 * "filesSpeakers" row, divided by 3600 and rounded up, with a floor of one for any positive
 * duration.
 */
package com.alrerix.android.capture

import com.alrerix.android.ui.CreditTariff

/**
 * What transcribing [forSeconds] seconds of audio costs in credits, rounded up,
 * and never less than one for any positive duration.
 */
internal object TranscribeCredits {

    /**
     * With a rate of 60, five seconds without diarization are charged as 10, giving 10 × 60 / 3600
     * ≈ 0.17, which rounds up to 1 credit; forMillis turns 1500 ms into 1.5 s first.
     */
    internal fun forSeconds(
        seconds: Double,
        diarization: Boolean = false,
        tariff: CreditTariff = CreditTariff.current,
    ): Int =
        // Not-a-number, infinite, zero and negative durations cost nothing.
        if (!seconds.isFinite() || seconds <= 0) 0
        else kotlin.math.max(
            1,
            // Without diarization, audio shorter than ten seconds is charged as ten.
            kotlin.math.ceil((if (diarization) seconds else kotlin.math.max(10.0, seconds)) * tariff.row(if (diarization) "filesSpeakers" else "files").rate / 3600.0).toInt(),
        )

    /**
     * The same quote for a duration given in [millis].
     */
    internal fun forMillis(
        millis: Long,
        diarization: Boolean = false,
        tariff: CreditTariff = CreditTariff.current,
    ): Int = forSeconds(millis / 1_000.0, diarization, tariff)
}
