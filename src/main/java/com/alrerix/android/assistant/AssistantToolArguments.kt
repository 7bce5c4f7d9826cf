/*
 * Turns the raw argument text of one tool call into either a normalized JSONObject ready to
 * dispatch or an error object to send back to the model. check parses the text and copies only
 * keys that the schema describes, plus bookkeeping keys, coercing numeric strings as it copies. It
 * then collects issues from unknown keys, per-action required fields, recursive type and enum
 * checks and the propose_edit pairing rule. The lazily built schema is shared by check, actions
 * and the example builder, so all three depend on the first tool entry having a "properties" map
 * with an "action" enum.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Validates tool-call arguments against the assistant tool schema (built once).
 * Unknown keys, missing required fields and type mismatches produce an error
 * result with a corrective hint and an example call instead of being executed.
 */
object AssistantToolArguments {
  /**
   * Caps the issues shown in an error result; checkValue also stops adding issues once the list
   * reaches this size, but check's own unknown and missing entries are added uncapped and trimmed
   * later by take.
   */
  private const val MAX_ISSUES = 6

  /** Internal bookkeeping keys, passed through without schema checks. */
  private val INTERNAL = setOf(
    "originalText", "originalTitle", "proposedText", "review", "fullContentRef", "_threadId",
  )

  /**
   * Fields each action needs besides "action"; every missing one is reported,
   * and the example in an error result uses exactly these. Tools without a row
   * here only require "action".
   */
  val REQUIRED: Map<String, List<String>> = mapOf(
    "read_note" to listOf("noteId"),
    "search_notes" to listOf("query"),
    "create_note" to listOf("title", "content"),
    "propose_edit" to listOf("noteId", "content"),
    "set_title" to listOf("noteId", "title"),
    "create_folder" to listOf("title"),
    "duplicate_note" to listOf("noteId"),
    "extract_note" to listOf("noteId", "from", "to"),
    "get_chat" to listOf("chatId"),
    "create_chat" to listOf("title"),
    "rename_chat" to listOf("chatId", "title"),
    "trash_chat" to listOf("chatId"),
    "save_chat" to listOf("chatId", "messages"),
    "merge_chats" to listOf("chatIds", "title"),
    "web_search" to listOf("query"),
    "read_notes" to listOf("noteIds"),
    "search_in_note" to listOf("noteId", "query"),
    "list_attachments" to listOf("chatId"),
    "read_attachment" to listOf("attachmentId"),
    "open_note" to listOf("noteId"),
    "read_tool_result" to listOf("ref"),
    "get_task" to listOf("taskId"),
    "get_card" to listOf("cardId"),
    "list_versions" to listOf("noteId"),
    "list_relations" to listOf("noteId"),
    "create_task" to listOf("title"),
    "update_task" to listOf("taskId"),
    "complete_task" to listOf("taskId"),
    "complete_activity" to listOf("taskId"),
    "trash_task" to listOf("taskId"),
    "restore_task" to listOf("taskId"),
    "create_project" to listOf("title"),
    "create_card" to listOf("flowId", "title"),
    "update_card" to listOf("cardId"),
    "move_card" to listOf("cardId", "stage"),
    "trash_card" to listOf("cardId"),
    "restore_card" to listOf("cardId"),
    "create_activity" to listOf("cardId", "title"),
    "move_note" to listOf("noteId"),
    "trash_note" to listOf("noteId"),
    "restore_note" to listOf("noteId"),
    "rename_folder" to listOf("folderId", "title"),
    "move_folder" to listOf("folderId"),
    "trash_folder" to listOf("folderId"),
    "restore_folder" to listOf("folderId"),
    "tag_note" to listOf("noteId", "tag"),
    "untag_note" to listOf("noteId", "tag"),
    "save_version" to listOf("noteId"),
    "relate_notes" to listOf("noteId", "targetId"),
    "unrelate_notes" to listOf("noteId", "targetId"),
  )

  /** The parameter schema of the first tool in the assistant tool list. */
  private val schema: JSONObject by lazy {
    // Each getJSONObject throws JSONException if a level is absent, so a malformed tool list fails
    // on the first call to check rather than when the object is loaded.
    AssistantRepository.TOOLS.getJSONObject(0).getJSONObject("function").getJSONObject("parameters")
  }

  sealed interface Checked {
    /** Arguments ready to dispatch, with numeric values coerced to their schema types. */
    data class Ok(val args: JSONObject) : Checked

    /** An error result to return instead of executing the call. */
    data class Invalid(val result: JSONObject) : Checked
  }

  /**
   * Null or blank input becomes "{}", which parses as an empty object, so the only issue reported
   * is missing required "action".
   */
  fun check(raw: String?): Checked {
    val text = raw?.trim().orEmpty().ifEmpty { "{}" }
    // Text that does not parse as a JSON object, such as an array or bare words, returns the parse
    // error before any schema work.
    val parsed = runCatching { JSONObject(text) }.getOrNull()
      ?: return Checked.Invalid(
        failure(
          "tool_arguments_parse_error",
          "Tool arguments must be a single JSON object, for example {\"action\":\"read_note\",\"noteId\":\"...\"}.",
          "Send only that object in the arguments field, without code fences or extra text, and do not repeat the same malformed call.",
        ),
      )

    val properties = schema.getJSONObject("properties")
    val out = JSONObject()
    val issues = mutableListOf<String>()

    // Copy documented keys and INTERNAL keys; unknown keys are not copied.
    for (key in parsed.keys()) {
      val value = parsed.get(key)
      if (key in INTERNAL) {
        out.put(key, value)
        continue
      }
      // Keys the schema does not describe are dropped here and reported together in the unknown
      // pass below.
      val property = properties.optJSONObject(key) ?: continue
      // A JSON null counts as not provided, except for "action".
      if (value == JSONObject.NULL && key != "action") continue
      // Coercion runs before the type checks, so "3" sent for an integer property is stored as 3
      // and passes.
      out.put(key, coerce(value, property))
    }

    // Report every unknown key together with the allowed ones.
    val unknown = parsed.keys().asSequence().filter { it !in INTERNAL && !properties.has(it) }.toList()
    if (unknown.isNotEmpty()) {
      val listed = unknown.joinToString { "\"$it\"" }
      val allowed = properties.keys().asSequence().joinToString()
      issues += "unknown $listed (allowed: $allowed)"
    }

    // Null when action is absent, null or not a string, in which case only "action" itself is
    // required.
    val action = out.opt("action") as? String
    // "action" is always required, plus the fields listed for the supplied action.
    (listOf("action") + action?.let { REQUIRED[it] }.orEmpty())
      .filterNot(out::has)
      .forEach { issues += "missing required \"$it\"" }

    // Type checks for every copied key, recursing into arrays and objects.
    for (key in out.keys()) {
      if (key in INTERNAL) continue
      // getJSONObject cannot miss here, because apart from INTERNAL keys only keys found in
      // properties were copied into out.
      checkValue(out.get(key), properties.getJSONObject(key), key, issues)
    }

    // from/to must travel together for propose_edit.
    if (out.has("from") != out.has("to") && action == "propose_edit") {
      issues += "send \"from\" and \"to\" together, or neither"
    }

    if (issues.isEmpty()) return Checked.Ok(out)

    val shown = issues.take(MAX_ISSUES)
    val example = JSONObject()
      .put("action", action?.takeIf { it in actions() } ?: "read_note")
    // An action with no REQUIRED row, or no action at all, gets a noteId placeholder; create_note
    // missing "content" yields {"action":"create_note","title":"...","content":"..."}.
    for (field in action?.let { REQUIRED[it] } ?: listOf("noteId")) {
      example.put(
        field,
        when (properties.optJSONObject(field)?.optString("type")) {
          "array" -> JSONArray()
          "number", "integer" -> 0
          else -> "..."
        },
      )
    }
    return Checked.Invalid(
      failure(
        "invalid_tool_arguments",
        "Invalid arguments for local_action: ${shown.joinToString("; ")}.",
        "Fix only these arguments and call local_action again, for example $example.",
      ).put("issues", JSONArray(shown)),
    )
  }

  /**
   * Reads the action enum from the schema on every call; it is used only when building an error
   * example.
   */
  private fun actions(): Set<String> {
    val enum = schema.getJSONObject("properties").getJSONObject("action").getJSONArray("enum")
    return (0 until enum.length()).map { enum.getString(it) }.toSet()
  }

  /**
   * Returns the object itself so the caller can chain further puts, such as the "issues" array.
   */
  private fun failure(code: String, error: String, hint: String): JSONObject =
    JSONObject().put("status", "error").put("code", code).put("error", error).put("hint", hint)

  /**
   * Only numeric text and whole doubles change; every other value passes through, and any
   * remaining type mismatch is left to checkValue.
   */
  private fun coerce(value: Any, property: JSONObject): Any {
    val type = property.optString("type")
    // Numeric text for integer and number properties becomes a number.
    if ((type == "integer" || type == "number") && value is String) {
      val trimmed = value.trim()
      // "42" becomes 42L; digits too long for a Long make toLongOrNull return null, so the string
      // stays and later fails the integer check.
      if (type == "integer" && trimmed.matches(Regex("^-?\\d+$"))) {
        trimmed.toLongOrNull()?.let { return it }
      }
      // "2.5" becomes 2.5, while "1e3" or "4." do not match and stay strings.
      if (type == "number" && trimmed.matches(Regex("^-?\\d+(\\.\\d+)?$"))) return trimmed.toDouble()
    }
    // A whole double such as 3.0 becomes 3L for an integer property, but 3.5 stays a Double and
    // fails the integer check.
    if (type == "integer" && value is Double && value % 1.0 == 0.0) return value.toLong()
    return value
  }

  /**
   * Checks one value against its schema property and records problems under a dotted and indexed
   * path such as noteIds[2].
   */
  private fun checkValue(value: Any, property: JSONObject, path: String, issues: MutableList<String>) {
    if (issues.size >= MAX_ISSUES) return
    // A property with no type, or with a type not listed below, accepts any value.
    val type = property.optString("type")
    val ok = when (type) {
      "string" -> value is String
      "integer" -> value is Long || value is Int
      "number" -> value is Number
      "array" -> value is JSONArray
      "object" -> value is JSONObject
      else -> true
    }
    if (!ok) {
      issues += "\"$path\" must be $type"
      return
    }
    // Enum membership uses equality on the raw JSON values, and runs only after the type check has
    // passed.
    property.optJSONArray("enum")?.let { allowed ->
      if ((0 until allowed.length()).none { allowed.get(it) == value }) {
        val list = (0 until allowed.length()).joinToString { "\"${allowed.get(it)}\"" }
        issues += "\"$path\" must be one of $list"
      }
    }
    // Objects get their nested required fields checked and, only when additionalProperties is
    // false, their extra keys reported; array elements are each checked against "items" when it is
    // present.
    when (value) {
      is JSONObject -> {
        val nested = property.optJSONObject("properties") ?: JSONObject()
        val required = property.optJSONArray("required") ?: JSONArray()
        for (i in 0 until required.length()) {
          val field = required.getString(i)
          if (!value.has(field)) issues += "missing required \"$path.$field\""
        }
        if (!property.optBoolean("additionalProperties", true)) {
          val strays = value.keys().asSequence().filter { !nested.has(it) }.toList()
          if (strays.isNotEmpty()) {
            issues += "unknown ${strays.joinToString { "\"$path.$it\"" }}"
          }
        }
        for (nestedKey in value.keys()) {
          // Only keys that the nested schema describes are checked recursively; other nested
          // values are left unchecked.
          nested.optJSONObject(nestedKey)?.let { checkValue(value.get(nestedKey), it, "$path.$nestedKey", issues) }
        }
      }
      is JSONArray -> property.optJSONObject("items")?.let { item ->
        for (i in 0 until value.length()) checkValue(value.get(i), item, "$path[$i]", issues)
      }
    }
  }
}
