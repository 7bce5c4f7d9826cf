/*
 * The one setting that points the app at this machine: every client's base address (the `.example`
 * placeholders in the code) becomes the stand-in's, keeping each address's own path. BuildConfig's
 * API_URL, CONVEX_URL and WEB_URL are read by nothing at run time, so they stay.
 */
package standin

import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.capture.LiveDictation
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ApiLocale
import com.alrerix.android.net.AuthClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.DictateClient
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.overlay.CompanionTextClient
import com.alrerix.android.system.ApkUpdate
import com.alrerix.android.system.AppMinimum
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Points every client at [base] (http://host:port, no trailing slash). */
fun pointApp(base: String) {
    fun moved(url: String) = base + url.toHttpUrl().encodedPath
    ConvexClient.CONVEX_URL = base
    AuthClient.siteUrl = base
    AuthClient.actionUrl = base
    ApiClient.BASE_URL = base
    TranslateClient.BASE_URL = base
    TranscribeRepository.BASE_URL = base
    LiveMeetingStream.BASE_URL = base
    DictateClient.BASE_URL = base
    CompanionTextClient.BASE_URL = base
    AppMinimum.BASE_URL = base
    LiveDictation.STREAM_URL = moved(LiveDictation.STREAM_URL)
    DirectDictation.HEALTH_URL = moved(DirectDictation.HEALTH_URL)
    UsageCounts.GEO_URL = moved(UsageCounts.GEO_URL)
    ApkUpdate.MANIFEST_URL = moved(ApkUpdate.MANIFEST_URL)
    ApkUpdate.DOWNLOADS_HOST = base.toHttpUrl().host
    ApiLocale.API_HOST = base.toHttpUrl().host
}

fun StandInBackend.pointApp() = pointApp(base)
