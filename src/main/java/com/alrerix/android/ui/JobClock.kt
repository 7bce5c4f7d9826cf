/*
 * Tracks, per job, a signature and the time it was first seen. Separate first-sighting times sit
 * under prefixed keys in the same map. encode and decode turn that map into and out of a JSON
 * object of [signature, time] arrays.
 */
package com.alrerix.android.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers, per job id, the signature last seen and when it was first seen;
 * round-trips through a JSON string.
 */
class JobClock(private val seen: MutableMap<String, Pair<String, Long>> = mutableMapOf()) {

    /**
     * Returns when the current signature first appeared. A repeated signature keeps its old time,
     * and a new one resets it. For example, mark("a","x",100) then mark("a","x",500) returns 100,
     * and mark("a","y",600) returns 600.
     */
    fun mark(id: String, signature: String, now: Long): Long {
        val known = seen[id]
        if (known == null || known.first != signature) seen[id] = signature to now
        return requireNotNull(seen[id]).second
    }

    /** First sighting per id, kept under a `first:` key. */
    fun first(id: String, now: Long): Long = seen.getOrPut("first:$id") { "" to now }.second

    /** Drops sightings and first-sighting anchors of ids not in [keep]. */
    fun forget(keep: Set<String>) {
        // Strips the prefix so both id and first:id keys survive when id is kept.
        seen.keys.retainAll { it.removePrefix("first:") in keep }
    }

    fun encode(): String = JSONObject().apply {
        for ((id, pair) in seen) put(id, JSONArray().put(pair.first).put(pair.second))
    }.toString()

    companion object {
        // 20 minutes, in milliseconds.
        const val STALL = 20 * 60_000L
        // A null string becomes an empty object, and any malformed input gives an empty clock
        // instead of throwing.
        fun decode(raw: String?): JobClock = JobClock(try {
            val map = mutableMapOf<String, Pair<String, Long>>()
            val json = JSONObject(raw ?: "{}")
            json.keys().asSequence().forEach { id ->
                map[id] = json.getJSONArray(id).let { it.getString(0) to it.getLong(1) }
            }
            map
        } catch (e: Exception) {
            mutableMapOf()
        })
    }
}
