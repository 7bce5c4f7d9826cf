/*
 * A coarse verdict on what ended the process during a recording, as produced by ExitCauses.decide.
 */
package com.alrerix.android.diagnostics

/** The reason the previous recording was cut off, as far as the application can tell. */
enum class ExitCause {
    /** Android ended the process: low memory, excessive resource use, a signal, a permission change and the like. */
    ANDROID,
    /** The app itself failed: a crash (Java or native), an ANR or a failed start. */
    OURS,
    /** The person asked for the app to be stopped. */
    PERSON,
    /**
     * Used when no exit record applies, or when its reason code is in none of the known groups.
     */
    UNKNOWN,
}
