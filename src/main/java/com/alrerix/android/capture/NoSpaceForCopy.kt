package com.alrerix.android.capture

import java.io.IOException

/** Too little storage for the copy. */
class NoSpaceForCopy(val bytes: Long) : IOException("no_space_for_copy")
