/*
 * Runs a short live recording test and sorts what it hears into voice, sound, silence or failure.
 * listen opens a 16 kHz mono recorder, routes it as dictation does, and reads non-blocking chunks
 * until a deadline. Along the way it feeds 100 ms frames to a speech detector while tracking peaks
 * and any non-zero sample, and judge turns those three findings into a Result. forBubble, starting
 * and refused publish progress through run.
 */
package com.alrerix.android.audio

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Record ~4 seconds from the chosen input and report whether anything that sounds like a voice came through.
 * Voice needs vocal-band energy and loudness, not merely any non-zero sample.
 *
 * It opens a REAL [AudioRecord] on the real source, routed the same way [ChunkedDictationRecorder] routes,
 * so it shows what this device will actually deliver.
 */
object MicProbe {
    /** @param listening a test is running now. */
    data class Run(
        val listening: Boolean = false,
        val result: Result? = null,
    )

    enum class Result {
        /** Voice-like and loud enough. */
        VOICE,
        /** It's hearing SOMETHING - a mic, not a dead channel - but not a voice. */
        SOUND,
        SILENT,
        /** The mic could not be opened or delivered nothing. */
        FAILED,
    }

    const val LISTEN_MS = 4000L

    /**
     * Only forBubble, starting and refused write this; calling listen directly leaves run
     * unchanged.
     */
    private val mutableRun = MutableStateFlow(Run())
    val run: StateFlow<Run> = mutableRun

    /** Runs a test for the bubble, publishing its progress and result through [run]. */
    fun forBubble(context: Context): Result {
        // listen blocks the calling thread for the whole test, so listening stays true for about
        // LISTEN_MS.
        mutableRun.value = Run(listening = true)
        val result = listen(context)
        mutableRun.value = Run(listening = false, result = result)
        return result
    }

    /**
     * Nothing here clears this state, so it must be followed by forBubble or refused, or run stays
     * listening.
     */
    fun starting() {
        mutableRun.value = Run(listening = true)
    }

    /** The test could not even start: report it as FAILED. */
    fun refused() {
        mutableRun.value = Run(listening = false, result = Result.FAILED)
    }

    /** Judge a whole test, not a sample: a transient can be LOUD and still not be a voice. */
    internal fun judge(voiced: Boolean, loud: Boolean, sound: Boolean): Result = when {
        // BOTH - it has to sound like a voice AND be audible.
        voiced && loud -> Result.VOICE

        // Any non-zero sample means the mic hears something, however quiet.
        sound -> Result.SOUND

        else -> Result.SILENT
    }

    @SuppressLint("MissingPermission")
    fun listen(context: Context, millis: Long = LISTEN_MS): Result {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return Result.FAILED

        val rate = 16_000
        val minimum = AudioRecord.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive size is an error code from getMinBufferSize.
        if (minimum <= 0) return Result.FAILED

        val record = try {
            // rate * 2 / 5 is 6400 bytes, 200 ms of 16-bit mono at 16 kHz; the larger of that and
            // the minimum is used.
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(minimum, rate * 2 / 5))
                .build()
        } catch (e: Exception) {
            Log.e("MicProbe", "Microphone not opened", e)
            return Result.FAILED
        }

        return try {
            // An uninitialized recorder still reaches finally and is released.
            if (record.state != AudioRecord.STATE_INITIALIZED) return Result.FAILED

            MicChoice.init(context)
            ChunkedDictationRecorder.route(context, record)
            record.startRecording()

            // startRecording() can fail to start without throwing, so check that it is really recording.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return Result.FAILED

            // buffer holds 320 samples (20 ms per read); frame holds 1600 samples (100 ms), the
            // unit the detector judges.
            val buffer = ShortArray(rate / 50)
            val frame = ShortArray(rate / 10)
            val detector = SpeechDetector(100L)
            val peak = VoicePeak()
            var filled = 0
            var delivered = 0L
            var sawVoice = false
            var sawAudio = false
            val deadline = System.nanoTime() + millis * 1_000_000
            while (System.nanoTime() < deadline) {
                // Non-blocking reads keep the loop from overrunning the deadline; a zero read
                // sleeps 5 ms instead of spinning.
                val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                if (read < 0) return Result.FAILED // a read error ends the test.
                if (read == 0) {
                    Thread.sleep(5)
                    continue
                }
                delivered += read
                for (i in 0 until read) {
                    val sample = buffer[i]
                    peak.add(sample)
                    if (sample != 0.toShort()) sawAudio = true
                    // Samples carry across reads into frame; a partial frame left at the deadline
                    // is never judged.
                    frame[filled++] = sample
                    // The detector votes on whole 100 ms frames.
                    if (filled == frame.size) {
                        if (detector.voiced(frame, filled)) sawVoice = true
                        filled = 0
                    }
                }
            }

            // Nothing was delivered at all: that is a failure, not silence.
            if (delivered == 0L) return Result.FAILED

            // Example: a voiced frame with a peak that is not loud gives SOUND, since its samples
            // were non-zero.
            judge(voiced = sawVoice, loud = peak.loud, sound = sawAudio)
        } catch (e: Exception) {
            Log.e("MicProbe", "Microphone test stopped", e)
            Result.FAILED
        } finally {
            try {
                record.release()
            } catch (e: Exception) {
                Log.w("MicProbe", "Microphone not released", e)
            }
            // Runs on every exit once the recorder exists, so the in-use label and notice are
            // cleared whatever the result.
            MicChoice.ended()
        }
    }
}
