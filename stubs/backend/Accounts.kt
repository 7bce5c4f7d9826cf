/* Stand-in for the sign-in service (issue 18 fills it). */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Accounts(private val backend: StandInBackend) {
    fun userOf(authorization: String?): String? = TODO()
    fun exchange(request: RecordedRequest): MockResponse = TODO()
    fun refresh(args: JSONObject): Any? = TODO()
}
