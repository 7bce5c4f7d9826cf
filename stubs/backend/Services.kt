/* Stand-in for the app's other services (issue 19 fills it). */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Services(private val backend: StandInBackend) {
    /** A Convex function this part answers (usage, trials, feedback ...), else null. */
    fun function(path: String, args: JSONObject, user: String): Any? = null
    /** A REST call or socket this part answers, else null. */
    fun http(request: RecordedRequest, user: String?): MockResponse? = null
}
