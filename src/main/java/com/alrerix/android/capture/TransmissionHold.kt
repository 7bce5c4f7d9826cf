/*
 * Lists the reasons why a capture's transmission can be held back.
 */
package com.alrerix.android.capture

/** Reason transmission is being held. */
enum class TransmissionHold {
    SILENCE,
    PRESENCE,
    OTHER_DEVICE,
    WAITING,
}
