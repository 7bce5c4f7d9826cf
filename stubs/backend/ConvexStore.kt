/* Stand-in for the app's data functions (issue 18 fills it). */
package standin

import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ConvexStore(private val backend: StandInBackend) {
    fun call(kind: String, path: String, args: JSONObject, user: String): Any? = TODO()
    fun liveSocket(): WebSocketListener = TODO()
    fun http(request: RecordedRequest, user: String?): MockResponse? = null
}
