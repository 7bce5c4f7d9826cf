/*
 * Abstracts whatever hosts a meeting page. The layout places view; the host drives it with open,
 * command and goBack and ends it with destroy, while Listener carries page events back.
 */
package com.alrerix.android.meeting

import android.view.View
import org.json.JSONObject

/**
 * The host surface of a meeting page: one [view] to place, a way to navigate it, and a
 * JSON channel to whatever renders inside it.
 */
interface MeetingEngine {
    /** The view to place into the meeting layout. */
    val view: View

    /** Loads [url] in the meeting engine. */
    fun open(url: String)

    /** Sends a host command to the page. */
    fun command(json: JSONObject)

    /** Go back inside the embedded page; false when there is nothing to go back to. */
    fun goBack(): Boolean

    /** Releases the engine. */
    fun destroy()

    /**
     * Callbacks from an engine to its host: raw page messages, and word that the engine can no
     * longer be used.
     */
    interface Listener {
        /** A raw message from the page. */
        fun message(raw: String)

        /** The engine is no longer usable. */
        fun gone()
    }
}
