/*
 * Canonical text of sync envelopes: object keys in sorted order, arrays in their own order, no
 * whitespace, strings JSON-quoted. payloadHash is the SHA-256 of that text, so the same arguments
 * give the same hash whatever order their keys were put in.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

object SyncCanonical {
    /** Hash of the canonical form of [args], as BodyCodec.hash gives it. */
    fun payloadHash(args: JSONObject): String = BodyCodec.hash(canonical(args))

    /** Canonical JSON text of a value read from a JSONObject or JSONArray. */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> JSONObject.numberToString(value)
        else -> JSONObject.quote(value.toString())
    }
}
