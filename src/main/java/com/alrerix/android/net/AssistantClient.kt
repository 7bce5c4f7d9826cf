/*
 * Sends a note and its chat history to the assistant endpoint in one blocking request and maps
 * every outcome to a Result. chat checks for a stored token, then builds a JSON body with
 * buildSystem's prompt as system and the history turns in order as messages. It posts the body
 * through ApiClient.postJson and turns the trimmed text reply, or any thrown error, into Success,
 * NotSignedIn or Failure, so nothing is thrown to the caller.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * The note editor's writing assistant: one non-streaming
 * `POST /v1/assistant/chat` round per call, with the current note sent as the
 * system context and the chat history as `messages`; the answer is read from
 * the `text` field of the response.
 */
object AssistantClient {

    /** One turn of the visible chat. */
    data class ChatMessage(val role: String, val content: String)

    sealed interface Result {
        data class Success(val reply: String) : Result

        /** No stored sign-in token. */
        data object NotSignedIn : Result

        /** @param retryable true for transient backend trouble (429/5xx) */
        data class Failure(val message: String, val retryable: Boolean) : Result
    }

    // Longest note text sent; longer notes are cut and end with an ellipsis.
    private const val NOTE_MAX = 60_000

    /** Runs one assistant round. Blocking: call off the main thread. */
    fun chat(
        context: Context,
        noteTitle: String,
        noteContent: String,
        history: List<ChatMessage>,
    ): Result {
        // The token is checked before the body is built, so no request is made without one. A
        // NotSignedInException from the post maps to the same result.
        if (AuthStore.token(context) == null) return Result.NotSignedIn
        val body = JSONObject()
        body.put("system", buildSystem(noteTitle, noteContent))
        val messages = JSONArray()
        // Turns keep their order and their role strings are sent unchecked. An empty history sends
        // an empty messages array.
        history.forEach { turn ->
            messages.put(JSONObject().apply {
                put("role", turn.role)
                put("content", turn.content)
            })
        }
        body.put("messages", messages)
        body.put("engine", "normal")
        return try {
            // A missing text field reads as an empty string. A body that is not JSON throws and
            // ends up in the generic catch as a retryable failure.
            val reply = JSONObject(
                ApiClient.postJson(context, "/v1/assistant/chat", body.toString()),
            ).optString("text").trim()
            // A reply that is blank after trimming is treated as a retryable failure, not as a
            // success.
            if (reply.isEmpty()) {
                Result.Failure(
                    tr("El asistente devolvió una respuesta vacía.", "The assistant returned an empty answer."),
                    retryable = true,
                )
            } else {
                Result.Success(reply)
            }
        } catch (e: ApiClient.NotSignedInException) {
            Result.NotSignedIn
        } catch (e: ApiClient.ApiException) {
            // Only 429 and 5xx codes are retryable: 503 and 429 give true, while 404 gives false.
            Result.Failure("Error ${e.code}: ${e.message}", retryable = e.code >= 500 || e.code == 429)
        } catch (e: Exception) {
            // The fallback message is used when the exception has none, and it is not passed
            // through tr.
            Result.Failure(e.message ?: "Error de red", retryable = true)
        }
    }

    private fun buildSystem(noteTitle: String, noteContent: String): String {
        val title = noteTitle.ifBlank { tr("Sin título", "Untitled") }
        val noteText = noteContent.trim()
        // The note is trimmed before it is measured. A 70,000-character note ships as its first
        // 59,999 characters plus the ellipsis, exactly 60,000 in total.
        val shipped = if (noteText.length > NOTE_MAX) noteText.take(NOTE_MAX - 1) + "…" else noteText
        // The prompt tells the model to answer in the note's own language. The triple quotes mark
        // where the note text begins and ends, and a blank note is replaced by a placeholder.
        return listOf(
            "Eres el asistente de escritura dentro del editor de notas de Quillnote.",
            "Ayuda al autor con SU nota: responde sus preguntas, resume, redacta correos o mensajes, propón mejoras y explica — siempre en el chat.",
            "Responde SIEMPRE en el mismo idioma que el contenido de la nota.",
            "No reescribas ni borres la nota; entrega tu respuesta como texto de chat.",
            "Sé claro y conciso.",
            "",
            "--- NOTA ACTUAL ---",
            "Título: $title",
            "Contenido:",
            "\"\"\"",
            shipped.ifBlank { tr("(nota vacía)", "(empty note)") },
            "\"\"\"",
        ).joinToString("\n")
    }
}
