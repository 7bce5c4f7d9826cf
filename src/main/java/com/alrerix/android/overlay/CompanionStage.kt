/*
 * Stages of a companion process; CompanionState falls back to IDLE or UNSUPPORTED when no process
 * is selected.
 */
package com.alrerix.android.overlay

enum class CompanionStage {
    IDLE,
    LISTENING,
    PROCESSING,
    RESULT_READY,
    INSERTED,
    UNSUPPORTED,
    ERROR,
    FINISHED,
}
