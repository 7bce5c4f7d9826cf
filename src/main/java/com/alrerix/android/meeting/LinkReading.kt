/*
 * Models the outcome of reading a shared link as a sealed hierarchy, so an exhaustive when over
 * LinkReading must handle every case. Ask wraps one Found, Two carries a list of Found, and
 * Rejected holds a Why plus optional app and address strings. Found also implements LinkReading
 * itself, so it can appear as a result directly as well as inside Ask or Two.
 */
package com.alrerix.android.meeting

/**
 * What reading a shared link turned out to be: a call to confirm ([Ask]),
 * two possible calls ([Two]), or a link that is refused ([Rejected]).
 */
sealed interface LinkReading {
    /** A single call read from the link. */
    data class Ask(val found: Found) : LinkReading

    /** Two different calls this link might be. */
    data class Two(val options: List<Found>) : LinkReading

    /** A link that is not joined, with the reason and, where known, the app and address. */
    data class Rejected(val why: Why, val app: String? = null, val address: String? = null) : LinkReading {
        /** True when the reason is [Why.GOVERNMENT] or [Why.OTHER_APP]. */
        val voiceOnly: Boolean get() = why == Why.GOVERNMENT || why == Why.OTHER_APP
    }

    /**
     * The reason stored in Rejected; a newly added value gets voiceOnly false unless that getter
     * is changed too.
     */
    enum class Why {
        WRAPPED,

        /** A meeting that does not exist yet: no id to read. */
        NEW_MEETING,

        /** A saved recording. */
        RECORDING,

        /** A registration page. */
        REGISTER,

        /** A Zoom address with no meeting id in it. */
        ZOOM_NOT_MEETING,

        /**
         * One of the two reasons for which Rejected.voiceOnly is true.
         */
        GOVERNMENT,

        /** Another app on this phone will run the call. */
        OTHER_APP,

        /**
         * voiceOnly is false for this reason.
         */
        NOT_A_MEETING,
    }

    /**
     * @param id the meeting id.
     * @param passcode the passcode, or null if the link never had one.
     */
    data class Found(
        val link: MeetingLink,
        val id: String,
        val passcode: String? = null,
        val host: Boolean = false,
        val webinar: Boolean = false,
        /** Whether the id is a personal meeting id. */
        val personal: Boolean = false,
    ) : LinkReading
}
