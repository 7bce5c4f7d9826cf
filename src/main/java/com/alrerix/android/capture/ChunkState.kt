package com.alrerix.android.capture

/** States of one rolling transcript chunk, from writing to a final result. */
enum class ChunkState { WRITING, SAVED, PENDING_UPLOAD, TRANSCRIBING, COMPLETED, ERROR }
