package com.alrerix.android.media

/**
 * A media file that cannot be used. [reason] is a key such as `no_audio`
 * or `too_long`, not display text.
 */
class UnusableMedia(val reason: String) : RuntimeException(reason)
