/*
 * Holds the account's cloud storage usage as returned by the files:storageUsage query. load runs
 * that query through ConvexClient and passes the JSON object to parse, so the field names and
 * defaults live only in parse.
 */
package com.alrerix.android.documents

import android.content.Context
import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

/**
 * Aggregate cloud storage snapshot for this account.
 */
data class CloudStorage(
    val usedBytes: Long,
    val limitBytes: Long,
    val maxFileBytes: Long,
    val warn: Boolean,
    val full: Boolean,
) {
    /** Fill fraction 0..1, or 0 when the limit is unreported. */
    val fraction: Float
        get() = if (limitBytes <= 0) 0f else (usedBytes.toFloat() / limitBytes).coerceIn(0f, 1f)

    companion object {
        // Missing keys read as zero or false, except max_file_bytes, which falls back to 100 MiB
        // (104857600 bytes).
        fun parse(o: JSONObject): CloudStorage = CloudStorage(
            usedBytes = o.optLong("used_bytes"),
            limitBytes = o.optLong("limit_bytes"),
            maxFileBytes = o.optLong("max_file_bytes", 100L * 1024 * 1024),
            warn = o.optBoolean("warn"),
            full = o.optBoolean("full"),
        )

        fun load(context: Context, owner: String? = null): CloudStorage =
            parse(ConvexClient.queryObject(context, "files:storageUsage", JSONObject(), owner))
    }
}
