/*
 * Null-safe JSONObject reads: blank or null strings become null, and archived means a nonzero
 * archivedAt.
 */
package com.alrerix.android.local

import org.json.JSONObject

fun JSONObject.stringOrNull(name: String): String? =
  if (has(name) && !isNull(name)) getString(name).takeIf { it.isNotBlank() } else null

fun JSONObject.isArchived(): Boolean = has("archivedAt") && !isNull("archivedAt") && optLong("archivedAt", 0L) != 0L
