/*
 * States of a whole capture session, from recording through the upload queue to a finished
 * transcript. CaptureStore settles them from the chunk states; recovery turns an orphaned
 * RECORDING into PAUSED.
 */
package com.alrerix.android.capture

enum class CaptureState { RECORDING, PAUSED, SAVED, PENDING_UPLOAD, TRANSCRIBING, COMPLETED, ERROR }
