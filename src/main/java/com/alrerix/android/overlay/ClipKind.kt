package com.alrerix.android.overlay

/** Tag shown on a clip row; FROM_COMPUTER and FROM_PHONE mark clips that arrived from another
 *  device.
 */
enum class ClipKind { COPIED, DICTATED, SHARED, TRANSLATED, CORRECTED, ANSWERED, SENT, FROM_COMPUTER, FROM_PHONE }
