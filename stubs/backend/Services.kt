/*
 * Stand-in for the app's other services, written from the app's callers (no code of the real
 * services was seen): speech (SpeechJobs.kt, SpeechSockets.kt), text (TextServices.kt), account
 * and usage (UsageAccounts.kt), feedback (FeedbackInbox.kt), and here the update check. Nothing
 * here recognizes speech, translates or runs a language model: every answer is computed from what
 * was sent (the length and level of the audio, the words of the text). The stand-in grants no
 * trial, plan or credits: an account is the free plan, unpaid, with the app's own free allowance.
 */
package standin

import com.alrerix.android.BuildConfig
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Services(private val backend: StandInBackend) {
    /** The app version the start gives; the update manifest answers from it. */
    @Volatile var version: String = BuildConfig.VERSION_NAME
    /** The lowest version the app may run; by default the app's own, so a newer [version] is offered, not required. */
    @Volatile var minimum: String = BuildConfig.VERSION_NAME
    /** The version code of [version]'s build; by default the app's own, so no update is offered. */
    @Volatile var versionCode: Int = BuildConfig.VERSION_CODE

    val usage = UsageAccounts()
    val speech = SpeechJobs(usage)
    val sockets = SpeechSockets(usage)
    val text = TextServices(usage)
    val feedback = FeedbackInbox()

    /** A Convex function this part answers (usage, trials, feedback ...), else null. */
    fun function(path: String, args: JSONObject, user: String): Any? = when (path.substringBefore(':')) {
        "usage", "trials" -> usage.function(path, args, user)
        "feedback", "feedbackActions" -> feedback.function(path, args, user)
        // Counters the app reports; kept nowhere.
        "analytics" -> if (path == "analytics:report") JSONObject().put("ok", true) else null
        else -> null
    }

    /** A REST call or socket this part answers, else null. */
    fun http(request: RecordedRequest, user: String?): MockResponse? {
        val path = request.path.orEmpty().substringBefore('?')
        return try {
            when {
                path == "/v1/app/minimum-version" -> json(JSONObject().put("minimum", minimum))
                path == "/android/rolling/app-android.json" -> json(manifest(request))
                path == "/health" -> json(JSONObject().put("ok", true))
                !path.startsWith("/v1/") -> null
                user == null -> MockResponse().setResponseCode(401).setBody("""{"error":{"code":"AUTH_REQUIRED"}}""")
                path == "/v1/dictate/stream" -> MockResponse().withWebSocketUpgrade(sockets.dictation(user))
                path == "/v1/live/stream" -> MockResponse().withWebSocketUpgrade(sockets.meeting(user, query(request)))
                path.startsWith("/v1/dictate") || path.startsWith("/v1/transcribe/") -> speech.http(request, path, user)
                path.startsWith("/v1/usage") || path == "/v1/billing" || path == "/v1/history" -> usage.http(request, path, user)
                else -> text.http(request, path, user)
            }
        } catch (refused: Refusal) {
            MockResponse().setResponseCode(refused.status).setBody(refused.body.toString())
        }
    }

    /**
     * The update manifest (system/ApkUpdate) for [version]. Its link is on the host the app was
     * pointed at; the app only offers it when [versionCode] is above its own.
     */
    private fun manifest(request: RecordedRequest): JSONObject {
        val apk = "apk:$version:$versionCode".toByteArray()
        // The host the app asked for, which is the one its downloads check expects.
        val host = request.getHeader("Host")?.substringBefore(':') ?: request.requestUrl?.host ?: "localhost"
        return JSONObject()
            .put("version", version)
            .put("versionCode", versionCode)
            .put("url", "https://$host/android/rolling/app-android-$version.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .put("size", apk.size)
    }

    private fun query(request: RecordedRequest): Map<String, String> =
        request.requestUrl?.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } }.orEmpty()
}

/** An HTTP refusal: [status] with a JSON [body] the callers read (error.code, detail.code). */
class Refusal(val status: Int, code: String, message: String = code) : RuntimeException(message) {
    val body: JSONObject = JSONObject()
        .put("error", JSONObject().put("code", code).put("message", message))
        .put("detail", JSONObject().put("code", code).put("message", message))
}

internal fun json(value: Any): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

internal fun RecordedRequest.jsonBody(): JSONObject =
    runCatching { JSONObject(body.clone().readUtf8()) }.getOrDefault(JSONObject())

/** One multipart form field: its text, or for a file its name, type and bytes. */
internal class FormPart(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes)
}

/** The multipart form fields of [this] request, by name. */
internal fun RecordedRequest.form(): Map<String, FormPart> {
    val type = getHeader("Content-Type")?.toMediaTypeOrNull() ?: return emptyMap()
    val boundary = type.parameter("boundary") ?: return emptyMap()
    val parts = LinkedHashMap<String, FormPart>()
    MultipartReader(body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
            val file = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts[name] = FormPart(name, file, part.headers["Content-Type"], part.body.readByteArray())
        }
    }
    return parts
}
