/*
 * Stand-in for the text services (see Services.kt). There is no translator, voice or language
 * model here: every answer is built from what was sent.
 * - /v1/translate: the text back, marked with the target language, with a source language guessed
 *   from its common words.
 * - /v1/tts: a data: WAV with one tone per word, so its length follows the text; /v1/tts/voices.
 * - /v1/assistant/chat, agent-turn (SSE) and models: a reply built from the last user message
 *   (a question is quoted back; a text to correct comes back with repeated words removed).
 * - /v1/grammar/capability|estimate|check: a repeated word is flagged.
 * - /v1/ai-edit/selection/<id>/delivered: the delivery receipt.
 * - /v1/documents/convert: text taken from the document by a served library (PDFBox for PDF, POI
 *   for Word, the JDK's kits for RTF and HTML); images need recognition, which answers 503 as
 *   unavailable; other kinds answer 400 Unsupported.
 */
package standin

import java.io.ByteArrayInputStream
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class TextServices(private val usage: UsageAccounts) {
    fun http(request: RecordedRequest, path: String, user: String): MockResponse {
        val body = request.jsonBody()
        val requestId = body.optString("request_id").ifBlank { null } ?: request.getHeader("Idempotency-Key")
        return when {
            path == "/v1/translate" -> json(translate(body, user, requestId))
            path == "/v1/tts" -> json(speech(body, user, requestId))
            path == "/v1/tts/voices" -> json(JSONObject().put("voices", JSONArray(VOICES.map { (name, locale) ->
                JSONObject().put("provider", "standin").put("name", name).put("locale", locale).put("label", "Tones ($locale)")
            })))
            path == "/v1/assistant/models" -> json(JSONObject()
                .put("normal", JSONObject().put("available", true).put("contextWindow", 32_000).put("vision", false))
                .put("deep", JSONObject().put("available", true).put("contextWindow", 32_000).put("vision", false)))
            path == "/v1/assistant/chat" -> json(chat(body, user, requestId))
            path == "/v1/assistant/agent-turn" -> agentTurn(body, user)
            path == "/v1/assistant/web-search" -> json(JSONObject().put("query", body.optString("query")).put("results", JSONArray()))
            path == "/v1/assistant/autocomplete-events" -> json(JSONObject().put("ok", true))
            path == "/v1/grammar/capability" -> json(JSONObject().put("on_request", true))
            path == "/v1/grammar/estimate" -> json(JSONObject().put("credits_max", usage.rate("improve")))
            path == "/v1/grammar/check" -> json(grammar(body, user, requestId))
            path.matches(Regex("/v1/ai-edit/selection/[A-Za-z0-9_-]+/delivered")) -> {
                val id = path.split('/')[4]
                val charged = synchronized(usage) { usage.account(user).operations[id] }
                json(JSONObject().put("delivery_confirmed", charged != null).put("credits", charged?.optDouble("credits") ?: 0.0)
                    .put("status", "settled"))
            }
            path == "/v1/documents/convert" -> json(DocumentText.convert(request.form(), usage.usage(user)))
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    private fun translate(body: JSONObject, user: String, requestId: String?): JSONObject {
        val text = body.optString("text")
        val target = body.optString("target_language").ifBlank { throw Refusal(422, "TRANSLATE_TARGET_MISSING") }
        val answer = JSONObject().put("request_id", requestId ?: JSONObject.NULL).put("text", "[$target] $text")
            .put("source_language", language(text)).put("target_language", target)
        usage.spend(user, "translation", usage.rate("translate") * text.length / 1000, requestId, answer)
        usage.remember(user, "translate", text, answer.getString("text"))
        return answer
    }

    private fun speech(body: JSONObject, user: String, requestId: String?): JSONObject {
        val text = body.optString("text").ifBlank { throw Refusal(422, "TTS_TEXT_MISSING") }
        val wav = SpeechAudio.toneWav(text)
        val seconds = SpeechAudio.heard(wav).seconds ?: 0.0
        val answer = JSONObject().put("audio_url", "data:audio/wav;base64," + Base64.getEncoder().encodeToString(wav))
            .put("duration_ms", (seconds * 1000).toLong()).put("language", body.optString("language").ifBlank { language(text) })
        usage.spend(user, "read_aloud", usage.rate("listen") * seconds / 3600, requestId, answer)
        usage.remember(user, "tts", text, "")
        return answer
    }

    private fun chat(body: JSONObject, user: String, requestId: String?): JSONObject {
        val purpose = body.optString("purpose")
        val (action, rate) = when (purpose) {
            "autocomplete" -> "autocomplete" to "suggest"
            "meeting_summary" -> "assistant" to "ask"
            else -> if (body.has("selection_delivery") || lastUser(body).startsWith("{")) "selection" to "improve" else "assistant" to "ask"
        }
        val answer = JSONObject().put("text", reply(body)).put("finish_reason", "stop")
        usage.spend(user, action, usage.rate(rate), requestId, answer)
        usage.remember(user, "assistant", lastUser(body), answer.getString("text"))
        return answer
    }

    /** The agent's turn as an event stream: the reply in word deltas, then the complete response. */
    private fun agentTurn(body: JSONObject, user: String): MockResponse {
        val text = reply(body)
        usage.spend(user, "assistant", usage.rate("ask"), "${body.optString("operation_id")}:${body.optString("step_id")}")
        usage.remember(user, "assistant", lastUser(body), text)
        val events = StringBuilder()
        Regex("\\S+\\s*").findAll(text).forEach {
            events.append("data: ").append(JSONObject().put("type", "content_delta").put("text", it.value)).append("\n\n")
        }
        val response = JSONObject().put("message", JSONObject().put("role", "assistant").put("content", text))
            .put("finish_reason", "stop")
        events.append("data: ").append(JSONObject().put("type", "complete").put("response", response)).append("\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.toString())
    }

    private fun grammar(body: JSONObject, user: String, requestId: String?): JSONObject {
        val issues = JSONArray()
        REPEATED.findAll(body.optString("text")).forEach {
            issues.put(JSONObject().put("find", it.value).put("replace", it.groupValues[1]).put("kind", "grammar")
                .put("note", "The word \"${it.groupValues[1]}\" is repeated."))
        }
        val credits = usage.rate("improve")
        usage.spend(user, "assistant", credits, requestId)
        return JSONObject().put("issues", issues).put("credits_charged", credits)
    }

    /** The text of the last user message (a content string, or the text parts of a content list). */
    private fun lastUser(body: JSONObject): String {
        val messages = body.optJSONArray("messages") ?: return ""
        for (i in messages.length() - 1 downTo 0) {
            val message = messages.optJSONObject(i) ?: continue
            if (message.optString("role") != "user") continue
            val content = message.opt("content")
            return if (content is JSONArray) (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text") }
                .joinToString(" ") else content?.toString().orEmpty()
        }
        return ""
    }

    private fun firstUser(body: JSONObject): String {
        val messages = body.optJSONArray("messages") ?: return ""
        return (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
    }

    /** The reply to the conversation in [body], made from its last user message. */
    private fun reply(body: JSONObject): String {
        val system = body.optString("system")
        val last = lastUser(body)
        val fields = runCatching { JSONObject(last) }.getOrNull()
        val question = last.substringBefore("\n\nContext of this request:").trim()
        return when {
            body.optString("purpose") == "meeting_summary" -> JSONObject()
                .put("title", words(question, 6)).put("summary", "The meeting text has ${count(question)} words. It begins: ${words(question, 24)}")
                .put("nextSteps", JSONArray()).put("decisions", JSONArray()).put("openQuestions", JSONArray()).toString()
            system.contains("short faithful title") -> words(firstUser(body), 6)
            system.startsWith("Summarize") -> words(question, 60)
            fields?.has("passage") == true -> corrected(fields.optString("passage"))
            fields?.has("before") == true -> fields.optString("before").split(Regex("\\W+")).filter { it.length > 3 }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key?.let { " $it" } ?: ""
            fields?.has("instruction") == true && system.contains("own assistant") -> answer(fields.optString("instruction") + " " + fields.optString("text"))
            fields?.has("text") == true -> corrected(fields.optString("text"))
            else -> answer(question)
        }
    }

    private fun answer(question: String) =
        "You asked: \"${question.trim()}\". This stand-in has no language model, so it can only tell you that your message has ${count(question)} words."

    /** [text] with repeated words said once. */
    private fun corrected(text: String) = REPEATED.replace(text.trim()) { it.groupValues[1] }

    private fun count(text: String) = text.split(Regex("\\s+")).count(String::isNotBlank)

    private fun words(text: String, n: Int) = text.split(Regex("\\s+")).filter(String::isNotBlank).take(n).joinToString(" ")

    /** The language whose common words [text] holds most of; English when none. */
    private fun language(text: String): String {
        val words = text.lowercase().split(Regex("[^\\p{L}]+")).toSet()
        return COMMON.maxByOrNull { (_, common) -> common.count(words::contains) }
            ?.takeIf { (_, common) -> common.any(words::contains) }?.first ?: "en"
    }

    companion object {
        private val REPEATED = Regex("\\b(\\p{L}+)\\s+\\1\\b", RegexOption.IGNORE_CASE)
        private val VOICES = listOf("tones-en" to "en-US", "tones-es" to "es-ES", "tones-pt" to "pt-BR", "tones-fr" to "fr-FR", "tones-de" to "de-DE")
        private val COMMON = listOf(
            "en" to setOf("the", "and", "is", "of", "to", "you", "this", "that", "with"),
            "es" to setOf("el", "la", "los", "las", "es", "que", "y", "de", "con", "una"),
            "pt" to setOf("o", "os", "as", "é", "não", "uma", "com", "que", "do", "da"),
            "fr" to setOf("le", "les", "est", "et", "une", "des", "avec", "pas", "je"),
            "de" to setOf("der", "die", "das", "und", "ist", "nicht", "ein", "eine", "mit"),
        )
    }
}

/** Document text by a served library (see TextServices), in the shape DocumentConverter.parse reads. */
object DocumentText {
    internal fun convert(form: Map<String, FormPart>, usage: JSONObject): JSONObject {
        val file = form["file"] ?: throw Refusal(400, "Unsupported: no file")
        val name = form["filename"]?.text ?: file.fileName ?: "document"
        val ext = name.substringAfterLast('.', "").lowercase()
        val mime = (form["content_type"]?.text ?: file.type).orEmpty().lowercase()
        val title = name.substringBeforeLast('.').ifBlank { name }
        var pages = 1
        val text = when {
            ext == "pdf" || mime == "application/pdf" -> org.apache.pdfbox.Loader.loadPDF(file.bytes).use { pdf ->
                if (pdf.isEncrypted) throw Refusal(400, "Unsupported: encrypted")
                pages = pdf.numberOfPages
                org.apache.pdfbox.text.PDFTextStripper().getText(pdf)
            }
            ext in setOf("docx", "dotx", "docm", "dotm") -> org.apache.poi.xwpf.usermodel.XWPFDocument(ByteArrayInputStream(file.bytes)).use { doc ->
                org.apache.poi.xwpf.extractor.XWPFWordExtractor(doc).text
            }
            ext == "rtf" -> swingText(javax.swing.text.rtf.RTFEditorKit(), file.bytes)
            ext in setOf("html", "htm", "xhtml") -> swingText(javax.swing.text.html.HTMLEditorKit(), file.bytes)
            ext in IMAGES || mime.startsWith("image/") -> ""
            else -> throw Refusal(400, "Unsupported document type: ${ext.ifBlank { mime }}")
        }.trim()
        val needsOcr = text.isBlank()
        // No recognition here: a committed or forced recognition is refused as unavailable.
        val mode = form["mode"]?.text
        if (needsOcr && (mode == "commit" || form["force_ocr"]?.text == "true")) throw Refusal(503, "OCR_UNAVAILABLE", "Text recognition is not available")
        val remaining = usage.getJSONObject("credits").getDouble("remaining").toInt()
        return JSONObject().put("kind", ext.ifBlank { "document" }).put("text", text).put("rich_html", JSONObject.NULL)
            .put("pages", pages).put("needs_ocr", needsOcr).put("ocr_pages", if (needsOcr) pages else 0).put("title", title)
            .put("estimated_credits", if (needsOcr) pages else 0).put("credits_remaining", remaining)
            .put("warning", JSONObject.NULL)
    }

    private val IMAGES = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif", "tif", "tiff")

    private fun swingText(kit: javax.swing.text.EditorKit, bytes: ByteArray): String {
        val document = kit.createDefaultDocument()
        if (document is javax.swing.text.html.HTMLDocument) document.putProperty("IgnoreCharsetDirective", true)
        kit.read(ByteArrayInputStream(bytes), document, 0)
        return document.getText(0, document.length)
    }
}
