/*
 * Builds two settings screens in Compose: an email-preferences section and an appearance page.
 * EmailSection reads the email prefs and the saving and failed flags from SettingsModel, and draws
 * one EmailSwitch per preference. Each EmailSwitch wraps a SettingsRow with a trailing
 * LibrarySwitch, and both send changes through the SettingsActions callbacks. AppearancePage reads
 * and writes its persisted choices through BubbleTheme and AppHaptics using the local Context. All
 * colors come from LocalNotesPalette.
 */
package com.alrerix.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

@Composable
private fun EmailSection(model: SettingsModel, actions: SettingsActions) {
    val p = LocalNotesPalette.current
    val prefs = model.emails
    // The switches are ready only when prefs have loaded and no save is in flight. For example,
    // with prefs present and emailsSaving true, ready is false, so both switches are disabled and
    // dimmed until the save finishes.
    val ready = prefs != null && !model.emailsSaving
    SettingsSection(androidx.compose.ui.res.stringResource(R.string.account_emails_title))
    SettingsGroup {
        // The offers switch is always shown. While prefs is null it is unchecked and, because
        // ready is false, it cannot be changed.
        EmailSwitch(
            icon = "mail",
            title = androidx.compose.ui.res.stringResource(R.string.account_emails_offers),
            sub = androidx.compose.ui.res.stringResource(R.string.account_emails_offers_sub),
            checked = prefs?.offers ?: false,
            ready = ready,
            tag = "account-marketing",
            change = actions.offers,
        )
        // The first-week row is drawn only when prefs has loaded and firstWeek is non-null. A null
        // value hides the row entirely rather than showing it unchecked.
        prefs?.firstWeek?.let { first ->
            EmailSwitch(
                icon = "calendar_month",
                title = androidx.compose.ui.res.stringResource(R.string.account_emails_first_week),
                sub = androidx.compose.ui.res.stringResource(R.string.account_emails_first_week_sub),
                checked = first,
                ready = ready,
                tag = "account-first-week",
                change = actions.firstWeek,
            )
        }
    }
    // The failure text appears only when loading failed and no prefs are held. If a prefs object
    // is already present, a later failure leaves the switches visible and shows no error.
    if (model.emailsFailed && prefs == null) {
        NText(
            text = androidx.compose.ui.res.stringResource(R.string.account_emails_load_failed),
            style = 12,
            color = p.err,
            modifier =
            Modifier
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .testTag("account-emails-failed"),
        )
    }
}

@Composable
private fun EmailSwitch(
    icon: String,
    title: String,
    sub: String,
    checked: Boolean,
    ready: Boolean,
    tag: String,
    change: (Boolean) -> Unit,
) {
    // The lambda is keyed on checked and change, so the row click is rebuilt whenever the state
    // flips and always sends the inverse of the current value. For example, checked true calls
    // change(false). Without these keys, the lambda would keep a stale checked value.
    val onToggle = remember(checked, change) { { change(!checked) } }
    SettingsRow(
        icon = icon,
        title = title,
        sub = sub,
        enabled = ready,
        onClick = onToggle,
        trailing = {
            // Dimmed while the prefs are not ready.
            Box(Modifier
                .testTag(tag)
                .graphicsLayer { alpha = if (ready) 1f else 0.45f }) {
                // The switch is handed change directly, so a tap on the switch and a tap on the
                // row both report through the same callback.
                LibrarySwitch(checked, change, title, ready)
            }
        },
    )
}

@Composable
fun AppearancePage() {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    SettingsSection(et("Piel", "Skin"))
    SettingsGroup {
        AppSkinPicker(context)
    }
    SettingsSection(et("Burbuja", "Bubble"))
    SettingsGroup {
        // These lines read the same composition locals again, shadowing the outer p and context
        // inside this group.
        val p = LocalNotesPalette.current
        val context = LocalContext.current
        Column(
            modifier = Modifier.padding(16.dp).animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            NText(et("Tema", "Theme"), 12, p.muted, weight = 620, letterSpacing = 1f)
            Row(
                modifier = Modifier.testTag("settings-appearance-bubble-theme"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each option's selection comes from comparing BubbleTheme.sanitize(context,
                // option.id) with option.id. That result sets the border width and color and the
                // semantics selected flag.
                BubbleTheme.options.forEach { option ->
                    val selected = BubbleTheme.sanitize(context, option.id) == option.id
                    Box(
                        modifier =
                        Modifier
                            .weight(1f)
                            .height(62.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(option.background))
                            .border(
                                if (selected) {
                                    // A selected tile gets a 2dp sage border. Every other tile
                                    // gets a 1dp border in the line color.
                                    2.dp
                                } else {
                                    1.dp
                                },
                                if (selected) p.sage else p.line,
                                RoundedCornerShape(16.dp),
                            )
                            .clickable {
                                // A click writes the option id through the Context. The tile keeps
                                // no local state of its own.
                                BubbleTheme.set(context, option.id)
                            }
                            .testTag("bubble-theme-${option.id}")
                            .semantics { this.selected = selected },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The inner 38dp squircle previews the option's accent, computed by
                        // BubbleTheme.preview together with the palette.
                        Box(
                            modifier =
                            Modifier
                                .size(38.dp)
                                .clip(SquircleShape(14.dp, .9f))
                                .background(BubbleTheme.preview(context, option.accent, p)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The sample letter is drawn in contrastColor of the accent so that it
                            // stays readable on that background.
                            NText("A", 15, contrastColor(option.accent), weight = 620)
                        }
                    }
                }
            }
            // LocalLlmRow sits inside the animateContentSize column, so any change in its height
            // animates along with the bubble settings.
            LocalLlmRow()
        }
    }
    SettingsSection(et("Detalles", "Details"))
    SettingsGroup {
        Container(Glass.settings) {
            // The content is keyed on AppHaptics.isEnabled(context) as read at composition. When
            // that value changes, the new row fades in over 150ms while the old one fades out over
            // 100ms, and the icon switches between vibration and phone_android. The switch writes
            // the new value through AppHaptics.setEnabled.
            AnimatedContent(
                targetState = AppHaptics.isEnabled(context),
                transitionSpec = { fadeIn(tween(150)) togetherWith fadeOut(tween(100)) },
                label = "appearance-haptics",
            ) { hapticsEnabled ->
                SettingsRow(
                    icon = if (hapticsEnabled) "vibration" else "phone_android",
                    title = et("Vibración", "Haptics"),
                    sub = et("Respuesta táctil en la app", "Touch feedback in the app"),
                    trailing = {
                        LibrarySwitch(
                            checked = hapticsEnabled,
                            onChange = {
                                AppHaptics.setEnabled(context, it)
                            },
                        )
                    },
                )
            }
        }
    }
}
