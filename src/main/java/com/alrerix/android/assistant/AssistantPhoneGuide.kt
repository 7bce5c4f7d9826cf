/*
 * Holds the phone app's manual as a fixed list of topics and hands it to the assistant one piece
 * at a time. The topic list feeds everything else: the id list becomes the enum in the argument
 * schema, which is rebuilt on every access; the index gives one line per topic; and read answers a
 * call with either one topic's text or the list of topics. The order of TOPICS sets the order of
 * the index, the enum and the returned list.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The phone app's manual, split into topics that the assistant reads one at a
// time through the read_app_guide local action.
object AssistantPhoneGuide {

    /**
     * A caller passes the id, and read matches it exactly after trimming the request. The summary
     * appears twice: in INDEX, and as "covers" when read returns the list of topics.
     */
    data class Topic(val id: String, val title: String, val summary: String, val text: String)

    val TOPICS: List<Topic> = listOf(
        Topic(
            id = "overview",
            title = "What Alrerix is and where things are",
            summary = "modules, the top row, the side panel, the bottom bar",
            text = OVERVIEW,
        ),
        Topic(
            id = "notes",
            title = "Notes and the editor",
            summary = "create a note, its menu, formats, versions, read aloud",
            text = NOTES,
        ),
        Topic(
            id = "folders",
            title = "Folders, moving and Trash",
            summary = "create a folder, move notes, delete, Papelera, restore",
            text = FOLDERS,
        ),
        Topic(
            id = "export",
            title = "Export and share",
            summary = "export a note, a folder or the whole library as text, " +
                "Markdown, Word or PDF, and share it",
            text = EXPORT,
        ),
        Topic(
            id = "capture",
            title = "The capture menu",
            summary = "dictate, transcribe a file or a link, record a meeting, " +
                "join Meet and Zoom",
            text = CAPTURE,
        ),
        Topic(
            id = "batch",
            title = "Audio shared from WhatsApp or another app",
            summary = "transcribe many voice notes at once and what to do with the text",
            text = BATCH,
        ),
        Topic(
            id = "recordings",
            title = "Recordings and Activity",
            summary = "where a recording stays, transcribe it again, retry a failed job",
            text = RECORDINGS,
        ),
        Topic(
            id = "modules",
            title = "Tasks, Flows and Graph",
            summary = "the four task types, projects, flows and cards, the graph",
            text = MODULES,
        ),
        Topic(
            id = "assistant",
            title = "The assistant and its permissions",
            summary = "open it, chat menu, save as note, permissions, engines, attachments",
            text = ASSISTANT,
        ),
        Topic(
            id = "settings",
            title = "Settings, plan and credits",
            summary = "language, appearance, modules, plan, credits, send an idea or report",
            text = SETTINGS,
        ),
    )

    /**
     * Worked out once, when the object is first used. Ids need to be unique, because read takes
     * the first match and a later topic with the same id could never be reached.
     */
    val TOPIC_IDS: List<String> = TOPICS.map { it.id }

    // Short index of the topics with what each one covers, instead of the
    // whole manual.
    val INDEX: String = buildString {
        append("Manual of the phone app, read with local_action read_app_guide ")
        append("and a topic: ")
        // Gives, for example, "overview (modules, the top row, the side panel, the bottom bar);
        // notes (create a note, ...)".
        append(TOPICS.joinToString("; ") { "${it.id} (${it.summary})" })
        append(".")
    }

    // Schema of the topic argument, restricted to the known topic ids.
    val TOPIC_SCHEMA: JSONObject
        get() = JSONObject()
            .put("type", "string")
            .put("enum", JSONArray(TOPIC_IDS))
            .put(
                "description",
                "read_app_guide: the topic of the phone's manual. " +
                    "Without it the topics are listed.",
            )

    // Returns the topic's text, or the list of topics (with an error when an
    // unknown topic was asked for).
    @Throws(JSONException::class)
    fun read(topic: String): JSONObject {
        // Only the request is trimmed, so " notes " finds the notes topic. The match is
        // case-sensitive, so "Notes" finds nothing and falls through to the list.
        val found = TOPICS.firstOrNull { it.id == topic.trim() }
        if (found != null) {
            return JSONObject()
                .put("topic", found.id)
                .put("title", found.title)
                .put("text", found.text)
        }
        // This part runs whenever nothing matched, including an empty request.
        val topics = TOPICS.map {
            JSONObject().put("topic", it.id).put("title", it.title).put("covers", it.summary)
        }
        val result = JSONObject().put("topics", JSONArray(topics))
        // An empty or blank request gets the plain list, as the schema describes. A wrong id such
        // as "note" gets the list plus an error, which quotes the topic exactly as it was sent.
        if (topic.isNotBlank()) {
            result.put(
                "error",
                "Unknown topic \"$topic\". Call read_app_guide again with one of these topics.",
            )
        }
        return result
    }
}
