/*
 * IOException whose caller-supplied message reports that transcription is still pending.
 */
package com.alrerix.android.net

import java.io.IOException

class TranscriptionStillPending(message: String) : IOException(message)
