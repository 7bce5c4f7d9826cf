/*
 * Stand-in for the app's servers (built with the tests, run by the start and by the tests on a
 * free port of this machine): one MockWebServer that routes what the app sends.
 *   POST /desktop-exchange, auth:signIn    -> Accounts (sign-in sessions)
 *   POST /api/query|mutation|action        -> Services.function, else ConvexStore (data functions)
 *   GET  /api/<version>/sync (WebSocket)   -> ConvexStore.liveSocket (live queries)
 *   everything else (/v1/..., sockets, files) -> Services.http, else ConvexStore.http
 * It is not the real backend: no code of it was seen; it was written from the app's callers.
 */
package standin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend(port: Int = 0) : AutoCloseable {
    val accounts = Accounts(this)
    val store = ConvexStore(this)
    val services = Services(this)

    /** Convex function paths that answer with this error message instead (tests reach error paths). */
    val failures: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Every Convex call's body, in order. */
    val calls: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        start(port)
    }

    /** http://<this machine>:port, with no trailing slash; read once, as the host name is looked up. */
    val base: String = server.url("/").toString().trimEnd('/')

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val user = accounts.userOf(request.getHeader("Authorization"))
        return when {
            path == "/desktop-exchange" -> accounts.exchange(request)
            Regex("/api/(query|mutation|action)").matches(path) -> function(path.substringAfterLast('/'), request, user)
            path.matches(Regex("/api/[^/]+/sync")) -> MockResponse().withWebSocketUpgrade(store.liveSocket())
            else -> services.http(request, user) ?: store.http(request, user)
                ?: MockResponse().setResponseCode(404).setBody("""{"error":"not_found"}""")
        }
    }

    private fun function(kind: String, request: RecordedRequest, user: String?): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        calls += body
        val name = body.optString("path")
        val args = (body.optJSONArray("args") ?: JSONArray()).optJSONObject(0) ?: JSONObject()
        if (name == "auth:signIn") return envelope { accounts.refresh(args) }
        if (user == null) return MockResponse().setResponseCode(401)
        failures[name]?.let { return MockResponse().setBody(error(it)) }
        return envelope { services.function(name, args, user) ?: store.call(kind, name, args, user) }
    }

    private fun envelope(value: () -> Any?): MockResponse = try {
        MockResponse().setBody(JSONObject().put("status", "success").put("value", value() ?: JSONObject.NULL).toString())
    } catch (e: FunctionError) {
        MockResponse().setBody(error(e.message.orEmpty(), e.code))
    }

    private fun error(message: String, code: String? = null) = JSONObject()
        .put("status", "error").put("errorMessage", message)
        .put("errorData", JSONObject().put("code", code ?: message).put("retryable", false)).toString()

    override fun close() {
        store.close()
        server.shutdown()
    }
}

/** A Convex function's refusal: answered as {status:"error", errorMessage, errorData:{code}}. */
class FunctionError(message: String, val code: String? = null) : RuntimeException(message)
