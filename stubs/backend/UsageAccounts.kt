/*
 * Stand-in for accounts' usage and billing (see Services.kt): every account is on the free plan,
 * unpaid, with the free allowance the app itself states (PlanReach.CREDITS). Charged calls spend
 * it at the app's own rates (PlanReach.ROWS); once it is spent they answer 402. The trial claim is
 * refused and billing answers the free plan: no trial, plan or credits are granted. /v1/usage,
 * /v1/usage/operations/<id>, /v1/history, /v1/billing and the usage:* and trials:* functions all
 * answer from the same account.
 */
package standin

import com.alrerix.android.ui.PlanReach
import com.alrerix.android.ui.YourUsage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class UsageAccounts {
    class Account {
        var used = 0.0
        val charges = mutableListOf<JSONObject>()
        /** Charged calls by request id, as /v1/usage/operations answers them. */
        val operations = LinkedHashMap<String, JSONObject>()
        val history = mutableListOf<JSONObject>()
        var dictatedWords = 0L
        var transcribedSeconds = 0.0
        var meetingSeconds = 0.0
    }

    private val accounts = ConcurrentHashMap<String, Account>()

    fun account(user: String): Account = accounts.getOrPut(user) { Account() }

    /** The free plan's monthly allowance, as the app states it. */
    val limit: Double get() = PlanReach.CREDITS[PlanReach.PLANS.indexOf("free")].toDouble()

    /** Credits per unit of the app's reach row [id]: per hour, per operation or per thousand letters. */
    fun rate(id: String): Double = PlanReach.ROWS.first { it.id == id }.rate

    /** Refuses with 402 when [user] has no credits left. */
    fun ensure(user: String) = synchronized(this) {
        if (account(user).used >= limit) throw Refusal(402, "CREDITS_EXHAUSTED", "Out of credits")
    }

    /**
     * Spends [credits] of [user]'s allowance for [action] (a spend category the plans page names),
     * or refuses with 402 when none are left. A request id already charged is not charged again.
     */
    fun spend(user: String, action: String, credits: Double, requestId: String? = null, response: JSONObject? = null) =
        synchronized(this) {
            val account = account(user)
            if (requestId != null && account.operations.containsKey(requestId)) return@synchronized
            ensure(user)
            val spent = credits.coerceIn(0.0, limit - account.used)
            account.used += spent
            val id = requestId ?: UUID.randomUUID().toString()
            account.charges += JSONObject().put("id", "charge-${account.charges.size + 1}").put("at", System.currentTimeMillis())
                .put("credits", spent).put("action", action).put("tier", "basic").put("operationId", id)
            account.operations[id] = JSONObject().put("request_id", id).put("status", "settled").put("credits", spent)
                .put("response", response ?: JSONObject.NULL)
        }

    /** Keeps [response] as the answer of the charged call [requestId] (for /v1/usage/operations). */
    fun settle(user: String, requestId: String?, response: JSONObject) = synchronized(this) {
        requestId?.let { account(user).operations[it]?.put("response", response) }
    }

    /** Adds an entry to [user]'s history (/v1/history). */
    fun remember(user: String, module: String, input: String, output: String) = synchronized(this) {
        account(user).history += JSONObject().put("id", "history-${account(user).history.size + 1}").put("module", module)
            .put("input_text", input).put("output_text", output).put("created_at", Instant.now().toString())
    }

    fun usage(user: String): JSONObject = synchronized(this) {
        val account = account(user)
        val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        JSONObject()
            .put("plan", "free")
            .put("credits", JSONObject().put("used", account.used).put("limit", limit)
                .put("remaining", limit - account.used).put("bonus", 0))
            .put("period_start", month.atStartOfDay().toInstant(ZoneOffset.UTC).toString())
            .put("next_reset_at", month.plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString())
            .put("generated_at", Instant.now().toString())
            .put("trial", JSONObject.NULL)
    }

    fun http(request: RecordedRequest, path: String, user: String): MockResponse = when {
        path == "/v1/usage" -> json(usage(user))
        // The claim is refused: the stand-in grants no trial.
        path == "/v1/usage/trial" -> json(JSONObject().put("started", false).put("reason", "not_eligible"))
        path.startsWith("/v1/usage/operations/") -> synchronized(this) {
            account(user).operations[path.substringAfterLast('/')]?.let { json(it) }
        } ?: throw Refusal(404, "OPERATION_NOT_FOUND")
        path == "/v1/billing" -> json(JSONObject().put("plan", "free").put("state", "al-dia")
            .put("cancel_at_period_end", false).put("receipts", JSONArray()))
        path == "/v1/history" -> synchronized(this) {
            val limit = request.requestUrl?.queryParameter("limit")?.toIntOrNull() ?: 50
            json(JSONArray(account(user).history.asReversed().take(limit)))
        }
        else -> throw Refusal(404, "NOT_FOUND")
    }

    fun function(path: String, args: JSONObject, user: String): Any? = when (path) {
        "usage:yourUsage" -> synchronized(this) {
            val account = account(user)
            val audio = account.transcribedSeconds + account.meetingSeconds
            JSONObject().put("dictatedWords", account.dictatedWords)
                .put("transcribedSeconds", account.transcribedSeconds.toLong())
                .put("meetingSeconds", account.meetingSeconds.toLong())
                .put("savedSeconds", (account.dictatedWords * 60 / YourUsage.TYPING_WORDS_PER_MINUTE + audio * YourUsage.MANUAL_TRANSCRIPTION_FACTOR).toLong())
                .put("partial", false)
        }
        "usage:listCharges" -> synchronized(this) {
            val since = args.optLong("sinceMs")
            val size = args.optJSONObject("paginationOpts")?.optInt("numItems", 200) ?: 200
            val from = args.optJSONObject("paginationOpts")?.optString("cursor")?.toIntOrNull() ?: 0
            val all = account(user).charges.filter { it.optLong("at") >= since }.asReversed()
            val page = all.drop(from).take(size)
            JSONObject().put("page", JSONArray(page)).put("isDone", from + size >= all.size)
                .put("continueCursor", (from + page.size).toString())
        }
        // No trial was started or ended, so there is no notice to show or acknowledge.
        "trials:startNotice" -> JSONObject.NULL
        "trials:acknowledgeStart", "trials:acknowledgeEnd" -> false
        else -> null
    }
}
