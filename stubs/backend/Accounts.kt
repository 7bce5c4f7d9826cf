/*
 * Stand-in for the sign-in service: the web page's one-time code exchange (POST /desktop-exchange)
 * and the refresh action auth:signIn. A session is an unsigned JWT with the claims the app reads
 * (sub "user|session", iss, exp) and a refresh token. Every non-blank code signs in to the one
 * account the stand-in keeps ([user]); there are no passwords, codes are not checked against any
 * list and nothing is sent by mail. Written from the app's callers (net/AuthClient, ui/Access).
 */
package standin

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Accounts(private val backend: StandInBackend) {
    /** The account a code signs in to. */
    val user = "user-1"

    /** Refresh token -> user. A token stays usable, so two refreshes racing each other both pass. */
    private val refreshTokens = ConcurrentHashMap<String, String>()

    private val issuer get() = backend.base

    /** The user of a "Bearer <jwt>" header this stand-in issued and that has not expired, else null. */
    fun userOf(authorization: String?): String? {
        val token = authorization?.removePrefix("Bearer ")?.trim() ?: return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull() ?: return null
        if (claims.optString("iss") != issuer || claims.optLong("exp") * 1000 <= System.currentTimeMillis()) return null
        return claims.optString("sub").substringBefore('|').takeIf { it.isNotBlank() }
    }

    /** {code} -> {jwt, refreshToken}; a blank or missing code is refused with a 400, as a spent one would be. */
    fun exchange(request: RecordedRequest): MockResponse {
        val code = runCatching { JSONObject(request.body.readUtf8()).optString("code") }.getOrDefault("")
        if (code.isBlank()) return MockResponse().setResponseCode(400).setBody("""{"error":"Invalid code"}""")
        val session = session(user)
        return MockResponse().setBody(JSONObject().put("jwt", session.getString("token")).put("refreshToken", session.getString("refreshToken")).toString())
    }

    /** auth:signIn {refreshToken} -> {tokens: {token, refreshToken}}. */
    fun refresh(args: JSONObject): Any? {
        val owner = refreshTokens[args.optString("refreshToken")] ?: throw FunctionError("Invalid refresh token")
        return JSONObject().put("tokens", session(owner))
    }

    private fun session(owner: String): JSONObject {
        val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        val claims = JSONObject().put("sub", "$owner|${UUID.randomUUID()}").put("iss", issuer)
            .put("iat", System.currentTimeMillis() / 1000).put("exp", System.currentTimeMillis() / 1000 + 3600)
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = owner
        return JSONObject().put("token", encode(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + ".")
            .put("refreshToken", refresh)
    }
}
