/*
 * Builds and prepares meeting page engines by EngineKind. The WebView engine is constructed
 * directly. The Gecko engine is reached only through reflection on its class name, so when it is
 * absent, available returns false, create returns null and warm does nothing. The object also
 * holds helpers the engines share: the injected script read from assets, the JSON external-link
 * message and a permission check.
 */
package com.alrerix.android.meeting

import android.app.Activity
import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import org.json.JSONObject

/**
 * Creates the meeting page engines. The Gecko engine is loaded by name, so it is only
 * used when it is in this build.
 */
object MeetingEngines {

    /** The command message for the account page. */
    const val ACCOUNT_PAGE = "{\"k\":\"acct\"}"

    /**
     * create expects this class to have a public (Activity, PageLayout, Listener) constructor, and
     * warm expects a static warm(Context), since it is invoked with a null receiver.
     */
    private const val GECKO = "com.alrerix.android.meeting.GeckoMeetingEngine"

    /** True when the engine can be created: the WebView always, Gecko only when its class is present. */
    fun available(kind: EngineKind): Boolean = when (kind) {
        EngineKind.WEB -> true
        // Any failure to load the class counts as unavailable.
        EngineKind.GECKO ->
            runCatching { Class.forName(GECKO) }.isSuccess
    }

    /** Null when the engine is not in this build. */
    fun create(
        activity: Activity,
        layout: PageLayout,
        listener: MeetingEngine.Listener,
    ): MeetingEngine? = when (layout.engine) {
        EngineKind.WEB -> WebMeetingEngine(activity, layout, listener)
        EngineKind.GECKO -> try {
            Class.forName(GECKO)
                .getConstructor(
                    Activity::class.java, PageLayout::class.java, MeetingEngine.Listener::class.java,
                )
                .newInstance(activity, layout, listener) as MeetingEngine
        } catch (_: ClassNotFoundException) {
            // Only a missing class becomes null; other reflection errors propagate to the caller.
            null
        }
    }

    /** Lets the Gecko engine, when it is in this build, prepare itself. */
    fun warm(context: Context) {
        try {
            Class.forName(GECKO)
                .getMethod("warm", Context::class.java)
                .invoke(null, context)
        } catch (_: ClassNotFoundException) {
            // Not in this build: there is nothing to prepare.
        } catch (e: Exception) {
            // Best-effort: a failed warm is only logged.
            TechLog.w("meeting", "page engine not warmed", e)
        }
    }

    /** The script injected into the meeting page, read from the assets. */
    internal fun script(activity: Activity): String =
        activity.assets.open("meeting/inject.js").use { it.readBytes().toString(Charsets.UTF_8) }

    /** The external-link message for [url]. */
    @JvmStatic
    fun externalLink(url: String): String =
        JSONObject().put("k", "ext").put("u", url).toString()

    /** Whether [activity] holds [permission]. */
    @JvmStatic
    fun granted(activity: Activity, permission: String): Boolean =
        activity.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
}
