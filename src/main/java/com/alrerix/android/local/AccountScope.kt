/*
 * Builds a per-account data scope from a token payload and the server endpoint, then reduces it to
 * one hashed key. fromToken yields null for any unreadable token. key() hashes account,
 * environment and epoch together, so changing any one of them, such as the data epoch, gives a
 * different key.
 */
package com.alrerix.android.local

import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

data class AccountScope(
    val accountUserId: String,
    val environmentId: String,
    val dataEpoch: String = "compatibility-v1",
) {
    fun key(): String =
        BodyCodec.hash(JSONObject()
            .put("account", accountUserId)
            .put("environment", environmentId)
            .put("epoch", dataEpoch)
            .toString())

    companion object {
        fun fromToken(token: String?, endpoint: String): AccountScope? = try {
            if (token == null) null else {
                // The token's payload is its second dot-separated part.
                val payload = JSONObject(String(
                    Base64.getUrlDecoder().decode(token.split('.')[1]),
                    Charsets.UTF_8,
                ))
                // "u1|extra" gives "u1". A value with no '|' is kept whole, and a blank result
                // fails require and so returns null.
                val userId = payload.getString("sub").substringBefore('|')
                require(userId.isNotBlank())
                AccountScope(userId, "$endpoint|${payload.getString("iss")}")
            }
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: JSONException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }
}
