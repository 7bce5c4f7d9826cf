/*
 * Hosts the permission guide screen in its own activity, with the in-app notice host layered at
 * the bottom inside the safe drawing area. Callers build the launch intent through the companion,
 * which stores whether the guide is for reminders or for the bubble. The screen is limited to the
 * overlay permission unless reminders were requested. Start and stop are reported to InAppNotices
 * so it knows this screen is showing.
 */
package com.alrerix.android.permissions

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.overlay.OverlayDictationService
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NoticeHost
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.SettingsRow
import com.alrerix.android.ui.TextAction
import com.alrerix.android.ui.WaTokens

class PermissionGuideActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlrerixTheme {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    PermissionGuideScreen(
                        bubble = intent.getStringExtra(PURPOSE) != PURPOSE_REMINDERS,
                        onBack = ::finish,
                    )
                    NoticeHost(
                        InAppNotices.host,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .safeDrawingPadding(),
                    )
                }
            }
        }
    }

    companion object {
        fun intent(context: Context, reminders: Boolean = false): Intent =
            Intent(context, PermissionGuideActivity::class.java)
                .putExtra(PURPOSE, if (reminders) PURPOSE_REMINDERS else PURPOSE_BUBBLE)
        private const val PURPOSE = "purpose"
        private const val PURPOSE_BUBBLE = "bubble"
        private const val PURPOSE_REMINDERS = "reminders"
    }

    override fun onStart() {
        super.onStart()
        // Paired with screenStopped in onStop: reported after super here and before super there.
        InAppNotices.screenStarted()
    }

    override fun onStop() {
        InAppNotices.screenStopped()
        super.onStop()
    }

}

/*
 * Compose screens that guide the user through the permissions needed either by the dictation
 * bubble or by reminders. PermissionGuideScreen picks the path. The reminders path lists
 * notification and exact-alarm steps. The bubble path first asks for companion consent, then shows
 * BubblePermissionSteps. All of these read from one rememberPermissionGuide() state. Values are
 * cached in remember blocks keyed on requests.revision, and every action calls requests.refresh()
 * so the cached reads can be recomputed. rememberBubbleMissing refreshes the same state from
 * preference changes, and BubblePermissionEntry is the settings row that opens
 * PermissionGuideActivity.
 */

@Composable
fun PermissionGuideScreen(bubble: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val requests = rememberPermissionGuide()
    // Consent is cached per revision, so the accept handler must call requests.refresh() for the
    // disclosure to give way to the steps.
    val consented = remember(requests.revision) { OverlayPrefs.hasConsent(context) }
    val palette = LocalNotesPalette.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back link keeps a 48dp minimum height so it stays a usable touch target.
        TextAction(onBack, Modifier.heightIn(min = 48.dp)) {
            NText(stringResource(R.string.permission_back), 14, palette.primary)
        }
        NText(
            stringResource(if (bubble) R.string.permission_bubble_title else R.string.permission_reminders_title),
            30,
            weight = FontWeight.SemiBold,
        )
        // Companion consent gates every bubble step. The disclosure wording depends on whether
        // AutoWrite.declared reports the auto-write path.
        if (bubble && !consented) {
            NText(
                stringResource(
                    if (AutoWrite.declared(context)) R.string.companion_disclosure_bubble
                    else R.string.companion_disclosure_paste
                ),
                15,
                palette.sec,
            )
            PrimaryButton(
                stringResource(R.string.companion_accept),
                null,
                {
                    // A failure while storing consent goes to the companion notice instead of
                    // escaping the click handler.
                    try {
                        OverlayPrefs.consent(context, true)
                        requests.refresh()
                    } catch (e: Exception) {
                        CompanionRuntime.get(context).notice(R.string.companion_error, e)
                    }
                },
                Modifier.fillMaxWidth(),
                48,
                false,
                true,
            )
            // Declining writes no preference and only leaves via onBack, so the disclosure appears
            // again on the next visit.
            TextAction(onBack, Modifier.heightIn(min = 48.dp)) {
                NText(stringResource(R.string.companion_decline), 15, palette.sec)
            }
        } else if (bubble) BubblePermissionSteps(requests)
        else PermissionSteps(
            requests,
            listOf(GuidedPermission.NOTIFICATIONS, GuidedPermission.EXACT_ALARMS),
        )
    }
}

@Composable
private fun BubblePermissionSteps(requests: PermissionGuideState) {
    val context = LocalContext.current
    // This throws when the composable is not hosted by an activity, because openSettings needs a
    // host to launch from.
    val host = requireNotNull(LocalActivity.current)
    val access = requests.permissions
    // Each of these checks is read once per revision and stays stale until requests.refresh()
    // runs.
    val restricted = remember(requests.revision) { access.restriction() }
    val a11yGranted = remember(requests.revision) {
        access.granted(GuidedPermission.ACCESSIBILITY)
    }
    val reported = remember(requests.revision) { access.restrictionReported() }
    val conflict = remember(requests.revision) { access.possibleDictationConflict() }
    val consented = remember(requests.revision) { OverlayPrefs.hasAccessConsent(context) }
    val declined = remember(requests.revision) { OverlayPrefs.accessDeclined(context) }
    val p = LocalNotesPalette.current

    // The accessibility disclosure appears only for auto-write when the user has neither accepted
    // nor declined. The early return hides every later step until one of those is chosen.
    if (access.autoWrite && !consented && !declined) {
        AccessDisclosure(
            onAccept = {
                OverlayPrefs.accessConsent(context, true)
                requests.refresh()
                // Park the return request in the same accepted action that opens Settings.
                if (!a11yGranted && access.restriction() != Restriction.BLOCKED && !access.restrictionReported()) {
                    // The awaiting mark is set before Settings opens, so the return is already
                    // recorded when the user comes back.
                    SetupReturn.awaiting(context, GuidedPermission.ACCESSIBILITY)
                    requests.openSettings(GuidedPermission.ACCESSIBILITY, host)
                }
            },
            onDecline = {
                OverlayPrefs.accessConsent(context, false)
                requests.refresh()
            },
        )
        return
    }

    NText(stringResource(R.string.permission_bubble_intro), 15, p.sec)
    if (conflict) NText(stringResource(R.string.permission_conflict), 14, p.warn)
    // Enabling stores the flag first, then starts the overlay service, then refreshes so the
    // button disappears.
    if (!OverlayPrefs.isEnabled(context)) {
        PrimaryButton(stringResource(R.string.permission_bubble_enable), "bubble_chart", {
            try {
                OverlayPrefs.setEnabled(context, true); OverlayDictationService.start(context)
                requests.refresh()
            } catch (e: Exception) {
                CompanionRuntime.get(context).notice(R.string.companion_error, e)
            }
        }, Modifier.fillMaxWidth(), 48, false, true)
    }
    // On Android 13+ restricted settings must be allowed before accessibility can be granted.
    if (
        access.autoWrite && consented && !a11yGranted &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        (restricted == Restriction.BLOCKED || reported)
    ) {
        // This block appears on Android 13+ when auto-write is consented but accessibility is
        // missing, and the restriction is either detected as BLOCKED or reported by the user.
        PermissionSteps(requests, listOf(GuidedPermission.RESTRICTED_SETTINGS))
        NText(
            stringResource(R.string.permission_restricted_no_menu, stringResource(R.string.companion_title)),
            14,
            p.sec,
        )
        // Only a user report shows this button. It clears the report and reopens accessibility
        // settings for another try.
        if (reported) PrimaryButton(
            stringResource(R.string.permission_restricted_return),
            "open_in_new",
            {
                try {
                    access.reportRestriction(false)
                    requests.refresh()
                    requests.openSettings(GuidedPermission.ACCESSIBILITY, host)
                } catch (e: Exception) {
                    CompanionRuntime.get(context).notice(R.string.companion_error, e)
                }
            },
            Modifier,
            48,
            true,
            true,
        )
    }
    // The main bubble steps come from bubblePermissions(). They sit between the
    // restricted-settings block and the report link.
    PermissionSteps(requests, access.bubblePermissions())
    if (
        access.autoWrite && consented && !a11yGranted &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        restricted != Restriction.BLOCKED && !reported
    ) {
        // This condition is the complement of the one above, so only one of the two blocks shows.
        // For example, with UNKNOWN and no report, the unknown notice and the help link show.
        // Tapping the link sets reported, and after refresh the restricted-settings block replaces
        // them.
        if (restricted == Restriction.UNKNOWN) NText(
            stringResource(R.string.permission_restricted_unknown), 14, p.sec,
        )
        TextAction({
            try {
                access.reportRestriction(true); requests.refresh()
            } catch (e: Exception) {
                CompanionRuntime.get(context).notice(R.string.companion_error, e)
            }
        }, Modifier.heightIn(min = 48.dp)) {
            NText(stringResource(R.string.permission_restricted_help), 14, p.primary)
        }
    }
    // The ready message needs both no missing bubble permission and the overlay enabled. Its text
    // changes when auto-write is not consented.
    if (!access.bubbleMissing() && OverlayPrefs.isEnabled(context)) {
        NText(
            stringResource(
                if (access.autoWrite && consented) R.string.permission_bubble_ready
                else R.string.permission_bubble_ready_paste,
            ),
            15,
            p.ok,
        )
        // Keyed on revision, so the service start is repeated after every refresh while the bubble
        // stays ready.
        LaunchedEffect(requests.revision) { OverlayDictationService.start(context) }
    }
    NText(stringResource(R.string.permission_optional), 16, weight = FontWeight.SemiBold)
    // Microphone and notifications come under the optional heading, apart from the required bubble
    // steps.
    PermissionSteps(requests, listOf(GuidedPermission.MICROPHONE, GuidedPermission.NOTIFICATIONS))
    if (OverlayPrefs.isEnabled(context)) {
        // rememberSaveable keeps the battery help toggle open across configuration changes.
        var help by rememberSaveable { mutableStateOf(false) }
        TextAction({ help = !help }, Modifier.heightIn(min = 48.dp)) {
            NText(stringResource(R.string.permission_battery_help), 14, p.primary)
        }
        if (help) PermissionSteps(requests, listOf(GuidedPermission.BATTERY))
    }
}

/** Calm Settings entry only while bubble enablement still needs action. */
@Composable
fun rememberBubbleMissing(): Boolean {
    val context = LocalContext.current
    val requests = rememberPermissionGuide()
    // The listener is re-registered when context or requests change. Because the onDispose lambda
    // captures the listener, it stays strongly referenced while registered, even though
    // SharedPreferences holds listeners weakly.
    DisposableEffect(context, requests) {
        // Refresh whenever the overlay or consent preferences change.
        val prefs = listOf("alrerix-overlay", "alrerix-companion-consent")
            .map { name -> context.getSharedPreferences(name, Context.MODE_PRIVATE) }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> requests.refresh() }
        prefs.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        onDispose { prefs.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) } }
    }
    // True only when consent is given, the overlay is enabled, and at least one bubble permission
    // is still missing.
    return remember(requests.revision) {
        OverlayPrefs.hasConsent(context) && OverlayPrefs.isEnabled(context) &&
            requests.permissions.bubbleMissing()
    }
}

@Composable
fun BubblePermissionEntry() {
    val context = LocalContext.current
    Box(
        Modifier.layout { measurable, constraints ->
            val extra = WaTokens.Space.s8.roundToPx()
            // The row is measured wider than allowed and then reported at the original width. For
            // example, with maxWidth 300px and extra 16px, it is measured at 332, laid out at 300
            // and placed at -16, so it bleeds 16px past each side.
            val width = constraints.maxWidth + extra * 2
            val placeable = measurable.measure(
                constraints.copy(minWidth = width, maxWidth = width)
            )
            layout(constraints.maxWidth, placeable.height) { placeable.place(-extra, 0) }
        },
    ) {
        SettingsRow(
            "verified_user",
            stringResource(R.string.permission_bubble_title),
            tint = LocalNotesPalette.current.primary,
            onClick = {
                try {
                    // A failure to launch the guide activity is reported through the companion
                    // notice rather than thrown.
                    context.startActivity(PermissionGuideActivity.intent(context))
                } catch (e: Exception) {
                    CompanionRuntime.get(context).notice(R.string.companion_error, e)
                }
            },
        )
    }
}
