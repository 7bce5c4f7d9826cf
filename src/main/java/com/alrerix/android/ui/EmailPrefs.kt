/*
 * Loads and saves the signed-in user's email consent through ConvexClient. load fetches the
 * users:current payload on the IO dispatcher and passes it to parse, which builds an immutable
 * EmailPrefs. setOffers and setFirstWeek each send one mutation and return nothing, so callers
 * must reload or apply withOffers locally to see the new state.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.net.ConvexClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The caller's mailing-list consent, read from the signed-in profile: the
 * updates opt-in (`marketingOptIn`) and the first-week notices
 * (`firstWeekNotices`, null when never set).
 *
 * Reads and writes go through `users:current` and the shared mutations.
 */
data class EmailPrefs(
    val offers: Boolean,
    /** null = the caller never chose. */
    val firstWeek: Boolean?,
) {
    /** Offers flip; turning offers off also turns a set first-week flag off. */
    fun withOffers(on: Boolean): EmailPrefs =
        copy(offers = on, firstWeek = if (!on && firstWeek != null) false else firstWeek)

    companion object {
        /** Pure: a `users:current` payload → prefs. */
        fun parse(user: JSONObject): EmailPrefs {
            // A payload without an id throws IllegalArgumentException before any flag is read, so
            // an unready session never turns into default all-false prefs.
            require(user.optString("id").isNotEmpty()) { "The account session is not ready." }
            // A missing marketingOptIn reads as false, while a missing or JSON-null
            // firstWeekNotices stays null.
            return EmailPrefs(
                offers = user.optBoolean("marketingOptIn"),
                firstWeek = if (user.isNull("firstWeekNotices")) null else user.optBoolean("firstWeekNotices"),
            )
        }

        suspend fun load(context: Context): EmailPrefs = withContext(Dispatchers.IO) {
            parse(ConvexClient.queryObject(context, "users:current"))
        }

        suspend fun setOffers(context: Context, on: Boolean) {
            withContext(Dispatchers.IO) {
                // The mutation's reply is discarded.
                ConvexClient.mutationObject(
                    context, "users:setMarketing",
                    JSONObject().put("optIn", on).put("source", "android"),
                )
            }
        }

        suspend fun setFirstWeek(context: Context, on: Boolean) {
            withContext(Dispatchers.IO) {
                ConvexClient.mutationObject(context, "users:setFirstWeekNotices", JSONObject().put("on", on))
            }
        }
    }
}
