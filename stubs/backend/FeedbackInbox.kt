/*
 * Stand-in for the feedback functions (see Services.kt), in net/FeedbackClient's order:
 * feedback:receipt (the receipt of a draft already sent, else null), feedbackActions:uploadLog and
 * uploadImage (kept, answered with their id), feedback:submit (the report kept with its log and
 * pictures, answered with its receipt). Every report sent stays in [reports].
 */
package standin

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class FeedbackInbox {
    /** One report as it was sent. */
    class Report(val user: String, val requestId: String, val kind: String, val text: String, val log: String?,
                 val screenshots: List<ByteArray>, val receipt: String, val args: JSONObject)

    val reports: MutableList<Report> = CopyOnWriteArrayList()
    private val logs = HashMap<String, String>()
    private val images = HashMap<String, ByteArray>()

    @Synchronized
    fun function(path: String, args: JSONObject, user: String): Any? = when (path) {
        "feedback:receipt" -> reports.firstOrNull { it.user == user && it.requestId == args.optString("requestId") }?.receipt
            ?: JSONObject.NULL
        "feedbackActions:uploadLog" -> {
            if (!args.optBoolean("consent")) throw FunctionError("FEEDBACK_LOG_CONSENT")
            "log-${logs.size + 1}".also { logs[it] = args.optString("text") }
        }
        "feedbackActions:uploadImage" -> {
            val bytes = Base64.getDecoder().decode(args.optJSONObject("bytes")?.optString("\$bytes").orEmpty())
            if (bytes.isEmpty()) throw FunctionError("FEEDBACK_IMAGE_TYPE")
            "image-${images.size + 1}".also { images[it] = bytes }
        }
        "feedback:submit" -> {
            val requestId = args.optString("requestId")
            val text = args.optString("text").trim()
            if (text.isEmpty() || text.length > 4000) throw FunctionError("FEEDBACK_TEXT_LENGTH")
            reports.firstOrNull { it.user == user && it.requestId == requestId }?.receipt ?: run {
                val ids = args.optJSONArray("imageIds") ?: JSONArray()
                val pictures = (0 until ids.length()).map { images[ids.optString(it)] ?: throw FunctionError("FEEDBACK_IMAGE_GONE") }
                val log = args.optString("attachmentId").takeIf(String::isNotBlank)?.let { logs[it] ?: throw FunctionError("FEEDBACK_LOG_PENDING") }
                val receipt = "feedback-${reports.size + 1}"
                reports += Report(user, requestId, args.optString("kind"), text, log, pictures, receipt, args)
                receipt
            }
        }
        else -> null
    }
}
