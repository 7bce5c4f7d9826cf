/*
 * Stand-in for the speech services' REST side (see Services.kt): /v1/dictate and the
 * transcription jobs (/v1/transcribe/jobs with chunk uploads, original parts, split, run, partial
 * and result; /v1/transcribe/url; the stored audio under /v1/transcribe/audio and audio-url). The
 * text of each chunk says what was heard in it (SpeechAudio), so it follows the audio sent. A job
 * advances one chunk per run call, the way JobCaptureTransport polls.
 */
package standin

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SpeechJobs(private val usage: UsageAccounts) {
    /** One chunk of a job's audio. */
    class Chunk(val bytes: ByteArray, val type: String?) {
        val heard: Heard by lazy { SpeechAudio.heard(bytes, type) }
    }

    class Job(val id: String, val owner: String, val diarization: Boolean, val fromOriginal: Boolean, var total: Int) {
        val parts = sortedMapOf<Int, Chunk>()
        val originals = sortedMapOf<Int, ByteArray>()
        var originalType: String? = null
        var chunks: List<Chunk> = emptyList()
        var processed = 0
        val texts = mutableListOf<String>()
        var title: String? = null
    }

    private val jobs = ConcurrentHashMap<String, Job>()
    private val keys = ConcurrentHashMap<String, String>()
    private val fetch = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    fun http(request: RecordedRequest, path: String, user: String): MockResponse {
        if (path == "/v1/dictate") return dictate(request, user)
        if (path == "/v1/transcribe/jobs") return json(create(request.jsonBody(), user, request.getHeader("Idempotency-Key")))
        if (path == "/v1/transcribe/url") return json(link(request.jsonBody(), user))
        if (path == "/v1/transcribe/audio-url") {
            val stored = request.requestUrl?.queryParameter("path").orEmpty()
            audio(stored, user) ?: throw Refusal(404, "TRANSCRIBE_AUDIO_NOT_FOUND")
            val base = request.requestUrl!!.newBuilder().encodedPath("/v1/transcribe/audio/$stored").query(null).build()
            return json(JSONObject().put("url", base.toString()))
        }
        if (path.startsWith("/v1/transcribe/audio/")) {
            val stored = path.removePrefix("/v1/transcribe/audio/")
            val bytes = audio(stored, user) ?: throw Refusal(404, "TRANSCRIBE_AUDIO_NOT_FOUND")
            if (request.method == "DELETE") {
                jobs[stored.substringBefore('/')]?.originals?.clear()
                return json(JSONObject().put("deleted", true))
            }
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(okio.Buffer().write(bytes))
        }
        val match = Regex("/v1/transcribe/jobs/([A-Za-z0-9_-]+)/(.+)").matchEntire(path) ?: throw Refusal(404, "NOT_FOUND")
        val job = jobs[match.groupValues[1]]?.takeIf { it.owner == user } ?: throw Refusal(404, "TRANSCRIBE_JOB_NOT_FOUND")
        return synchronized(job) {
            when (match.groupValues[2]) {
                "chunks/upload" -> {
                    val form = request.form()
                    val audio = form["audio"] ?: throw Refusal(400, "TRANSCRIBE_AUDIO_MISSING")
                    job.parts[form["index"]?.text?.toIntOrNull() ?: job.parts.size] = Chunk(audio.bytes, audio.type)
                    json(JSONObject().put("ok", true).put("uploaded_chunks", job.parts.size))
                }
                "uploads" -> json(JSONObject().put("original_parts", job.originals.size).put("uploaded_chunks", job.parts.size))
                "audio/original" -> {
                    val form = request.form()
                    val audio = form["audio"] ?: throw Refusal(400, "TRANSCRIBE_AUDIO_MISSING")
                    job.originals[form["part_index"]?.text?.toIntOrNull() ?: job.originals.size] = audio.bytes
                    job.originalType = audio.type
                    if (job.title == null) job.title = audio.fileName
                    json(JSONObject().put("ok", true).put("original_parts", job.originals.size))
                }
                "split-original" -> {
                    job.chunks = split(job.originals.values.fold(ByteArray(0)) { all, part -> all + part }, job.originalType)
                    job.total = job.chunks.size
                    json(JSONObject().put("ok", true).put("total_chunks", job.total))
                }
                "run" -> json(run(job, request.jsonBody().optInt("max_chunks", 1)))
                "partial" -> json(JSONObject().put("text", job.texts.joinToString(" ")).put("chunks", job.processed))
                "result" -> if (job.total > 0 && job.processed >= job.total) json(result(job))
                    else throw Refusal(409, "TRANSCRIBE_JOB_NOT_DONE")
                else -> throw Refusal(404, "NOT_FOUND")
            }
        }
    }

    /** One take or segment of a dictation: its text says what was heard in it. */
    private fun dictate(request: RecordedRequest, user: String): MockResponse {
        val form = request.form()
        val audio = form["audio"] ?: throw Refusal(400, "DICTATE_AUDIO_MISSING")
        val heard = SpeechAudio.heard(audio.bytes, audio.type)
        val text = heard.sentence()
        val requestId = form["request_id"]?.text ?: request.getHeader("Idempotency-Key")
        usage.spend(user, "dictation", usage.rate("dictate") * (heard.seconds ?: 0.0) / 3600, requestId, JSONObject().put("text", text))
        synchronized(usage) { usage.account(user).dictatedWords += text.split(' ').size }
        usage.remember(user, "dictate", "", text)
        return json(JSONObject().put("text", text).put("session_id", form["session_id"]?.text ?: JSONObject.NULL))
    }

    private fun create(body: JSONObject, user: String, key: String?): JSONObject {
        val clientKey = "$user:${body.optString("client_job_key").ifBlank { key ?: java.util.UUID.randomUUID().toString() }}"
        val id = keys.getOrPut(clientKey) {
            "job${jobs.size + 1}".also {
                jobs[it] = Job(it, user, body.optBoolean("enable_diarization"), body.optBoolean("chunks_from_original"), body.optInt("total_chunks"))
            }
        }
        return JSONObject().put("id", id).put("status", "pending")
    }

    /** A link job: the link is fetched here; what comes back must be audio this stand-in can read. */
    private fun link(body: JSONObject, user: String): JSONObject {
        val url = body.optString("url")
        val bytes = try {
            fetch.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw Refusal(422, "LINK_VIDEO_NOT_FOUND", "HTTP ${response.code}")
                response.body!!.bytes()
            }
        } catch (refused: Refusal) {
            throw refused
        } catch (error: Exception) {
            throw Refusal(422, "TRANSCRIBE_URL_UNREADABLE", error.message ?: "unreadable")
        }
        val chunks = split(bytes, null)
        if (chunks.isEmpty() || chunks.any { it.heard.seconds == null }) throw Refusal(422, "TRANSCRIBE_URL_NOT_MEDIA")
        val job = create(JSONObject().put("client_job_key", "link:$url:${System.nanoTime()}").put("enable_diarization", body.optBoolean("enable_diarization")), user, null)
        val created = jobs.getValue(job.getString("id"))
        created.chunks = chunks
        created.total = chunks.size
        created.title = url.substringBefore('?').substringAfterLast('/').ifBlank { url }
        created.originals[0] = bytes
        return job.put("title", created.title)
    }

    /** One round: at most one chunk (and never more than [max]) is transcribed. */
    private fun run(job: Job, max: Int): JSONObject {
        if (!job.fromOriginal && job.chunks.isEmpty() && job.total > 0 && job.parts.size >= job.total) job.chunks = job.parts.values.toList()
        if (job.chunks.isNotEmpty() && job.processed < job.total && max > 0) {
            val chunk = job.chunks[job.processed]
            val seconds = chunk.heard.seconds ?: 0.0
            usage.spend(job.owner, "file_transcription", usage.rate(if (job.diarization) "filesSpeakers" else "files") * seconds / 3600, "${job.id}-${job.processed}")
            synchronized(usage) { usage.account(job.owner).transcribedSeconds += seconds }
            job.texts += "Part ${job.processed + 1}: ${chunk.heard.sentence()}"
            job.processed++
        }
        val status = when {
            job.total > 0 && job.processed >= job.total -> "completed"
            job.processed > 0 -> "processing"
            else -> "pending"
        }
        return JSONObject().put("status", status).put("processed_chunks", job.processed).put("total_chunks", job.total)
    }

    private fun result(job: Job): JSONObject {
        val segments = JSONArray()
        var start = 0.0
        job.chunks.forEachIndexed { index, chunk ->
            val end = start + (chunk.heard.seconds ?: 0.0)
            segments.put(JSONObject().put("start", start).put("end", end).put("text", job.texts[index])
                .apply { if (job.diarization) put("speaker", "${index % 2}") })
            start = end
        }
        return JSONObject().put("text", job.texts.joinToString(" ")).put("segments", segments)
            .put("title", job.title ?: JSONObject.NULL)
    }

    /** A 16-bit WAV split into chunks of at most 30 s (each its own WAV); any other audio stays one chunk. */
    private fun split(bytes: ByteArray, type: String?): List<Chunk> {
        if (bytes.isEmpty()) return emptyList()
        val (format, data) = SpeechAudio.wav(bytes)?.takeIf { it.first.bits == 16 } ?: return listOf(Chunk(bytes, type))
        val step = format.rate * format.channels * 2 * 30
        if (step <= 0 || data.size <= step) return listOf(Chunk(bytes, type))
        return (data.indices step step).map { from ->
            Chunk(SpeechAudio.wavFile(data.copyOfRange(from, minOf(data.size, from + step)), format.rate, format.channels), "audio/wav")
        }
    }

    /** The stored original of a job ("<job id>" or "<job id>/original"). */
    private fun audio(path: String, user: String): ByteArray? =
        jobs[path.substringBefore('/')]?.takeIf { it.owner == user }?.originals?.values
            ?.fold(ByteArray(0)) { all, part -> all + part }?.takeIf { it.isNotEmpty() }
}
