/*
 * IOException with a fixed message signalling that transcription was cancelled.
 */
package com.alrerix.android.net

import java.io.IOException

class TranscriptionCancelled : IOException("transcription_cancelled")
