/*
 * Wraps two capture transports and sends each call to one of them. Only plain transcribe can reach
 * the dictate transport, and only when DictateCaptureTransport.handles accepts both the session
 * and the chunk. Link and original uploads always go to jobs, and so does the uploadsOriginal
 * flag, so the dictate transport never sees those paths.
 */
package com.alrerix.android.net

import com.alrerix.android.capture.AudioPreparation
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureSession
import java.io.File
import java.io.IOException
import org.json.JSONException

/** Sends chunks the dictate route handles to [dictate] and everything else to [jobs]. */
internal class RoutedCaptureTransport(
    private val jobs: CaptureTransport,
    private val dictate: CaptureTransport,
) : CaptureTransport {
    /**
     * The route is chosen again for each chunk, so the chunks of one session can be split between
     * the two transports.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    override fun transcribe(
        session: CaptureSession,
        chunk: CaptureChunk,
        prepared: AudioPreparation.Prepared,
        checkpoint: (String, Boolean) -> Unit,
    ): String = (if (DictateCaptureTransport.handles(session, chunk)) dictate else jobs)
        .transcribe(session, chunk, prepared, checkpoint)

    override fun transcribeLink(
        session: CaptureSession,
        chunk: CaptureChunk,
        url: String,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = jobs.transcribeLink(session, chunk, url, directory, checkpoint)

    /**
     * Reads jobs every time, matching the transcribeOriginal route below.
     */
    override val uploadsOriginal: Boolean get() = jobs.uploadsOriginal

    override fun transcribeOriginal(
        session: CaptureSession,
        chunk: CaptureChunk,
        original: File,
        directory: File,
        checkpoint: (String, Boolean) -> Unit,
    ): String = jobs.transcribeOriginal(session, chunk, original, directory, checkpoint)
}
