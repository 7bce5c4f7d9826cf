/*
 * Null-safe JSONObject reads: blank or null strings become null, and archived means a nonzero
 * archivedAt.
 */
package com.alrerix.android.local

import org.json.JSONObject

fun JSONObject.stringOrNull(name: String): String? =
  if (has(name) && !isNull(name)) getString(name).takeIf { it.isNotBlank() } else null

fun JSONObject.isArchived(): Boolean = has("archivedAt") && !isNull("archivedAt") && optLong("archivedAt", 0L) != 0L

/** Call form of [JSONObject.stringOrNull] for code that passes the object first. */
@JvmName("stringOrNullOf")
internal fun stringOrNull(row: JSONObject, name: String): String? = row.stringOrNull(name)

/** Call form of [JSONObject.isArchived] for code that passes the object first. */
@JvmName("isArchivedRow")
internal fun isArchived(row: JSONObject): Boolean = row.isArchived()
