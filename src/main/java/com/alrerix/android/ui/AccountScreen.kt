/*
 * Builds the account menu half-sheet and the sign-out confirmation sheet with Jetpack Compose.
 * CompactAccountSheet reads identity, usage, avatar photo and stuck-work counts from AppViewModel
 * and refreshes usage when the sign-in state changes. It passes plain values and callbacks to
 * AccountMenuContent, which draws the header, credits card, option rows and a sign-out link.
 * SignOutSheet reads a SignOutState, and signOutMessage turns its counts into one sentence.
 * Callbacks that leave a sheet call dismiss before the action, so the sheet closes before the next
 * screen or work starts.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * Binds AccountMenuContent to the view model and wraps the sign-out and feedback callbacks so
 * dismiss runs first. The credits callback defaults to plan, so the credits card opens the plan
 * unless a separate handler is passed.
 */
@Composable
fun CompactAccountSheet(
    vm: AppViewModel,
    focus: Boolean,
    dismiss: () -> Unit,
    settings: () -> Unit,
    toggleFocus: () -> Unit,
    plan: () -> Unit,
    signOut: () -> Unit,
    review: () -> Unit,
    credits: () -> Unit = plan,
    whatsNew: () -> Unit = {},
    activity: (() -> Unit)? = null,
    jobs: Int = 0,
    attention: Int = 0,
    feedback: (() -> Unit)? = null,
) {
    // Keyed on vm.signedIn, so usage is fetched on first composition and again each time the
    // signed-in flag flips, for example right after signing in.
    LaunchedEffect(vm.signedIn) { vm.refreshUsage() }
    // The avatar photo reaches the render site through a composition local.
    CompositionLocalProvider(LocalAccountPhoto provides vm.accountPhoto) {
        // The pending count adds stuck notes, stuck changes and stuck tasks. For example, 2 stuck
        // notes, 1 stuck change and 0 stuck tasks give 3, and the header then shows the plural
        // notice.
        AccountMenuContent(
            identity = vm.account,
            usage = vm.usage,
            usageFailed = vm.usageFailed,
            focus = focus,
            pending = vm.stuckNotes.size + vm.stuckChanges.size + vm.tasksStuck,
            dismiss = dismiss,
            settings = settings,
            toggleFocus = toggleFocus,
            signOut = {
                dismiss()
                signOut()
            },
            plan = plan,
            review = review,
            credits = credits,
            whatsNew = whatsNew,
            activity = activity,
            jobs = jobs,
            attention = attention,
            feedback = feedback?.let { open ->
                {
                    // The wrapper is built only when feedback is non-null. A null feedback stays
                    // null, and AccountMenuContent then leaves out the feedback row.
                    dismiss()
                    open()
                }
            },
        )
    }
}

/** One menu, one place: identity, credits, focus, settings. Sign out is a quiet link at the end. */
@Composable
fun AccountMenuContent(
    identity: AccountIdentity,
    usage: AccountUsage?,
    usageFailed: Boolean,
    focus: Boolean,
    pending: Int,
    dismiss: () -> Unit,
    settings: () -> Unit,
    toggleFocus: () -> Unit,
    signOut: () -> Unit,
    plan: () -> Unit = settings,
    review: () -> Unit = {},
    now: Long = System.currentTimeMillis(),
    credits: () -> Unit = plan,
    whatsNew: () -> Unit = {},
    activity: (() -> Unit)? = null,
    jobs: Int = 0,
    attention: Int = 0,
    feedback: (() -> Unit)? = null,
) {
    // The now parameter defaults to the clock once per composition and feeds both syncLine and
    // CreditsBlock, so the sync line and the credits card work from the same instant.
    val palette = LocalNotesPalette.current
    // Dismissing the sheet by gesture or scrim calls the same dismiss as the close icon.
    HalfSheet(onDismiss = dismiss) {
        Row(
            Modifier.padding(start = 18.dp, top = 2.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same label is used as the click label and the content description, so screen
            // readers announce the avatar's purpose rather than the initial.
            val avatarLabel = et("Cuenta y plan", "Account and plan")
            // Tapping the avatar opens the plan.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = avatarLabel, onClick = plan)
                    .semantics { contentDescription = avatarLabel }
                    .testTag("account-avatar"),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar is drawn at 44 inside a 48dp circular box, so the clipped, clickable
                // area is slightly larger than the picture.
                PersonAvatar(identity.initial, 44)
            }
            // The weight takes all width left between the avatar and the close icon, so a long
            // name is cut to one line instead of pushing the icon off screen.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                // An empty label falls back to a generic "Your account" title.
                NText(
                    identity.label.ifEmpty { et("Tu cuenta", "Your account") },
                    16,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // When any work is stuck, the notice and a Review link replace the last-sync line;
                // with nothing pending, only the sync line shows.
                if (pending > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NText(
                            if (pending == 1) {
                                et("1 aviso espera que elijas", "1 notice waits for your choice")
                            } else {
                                // The {0} placeholder receives pending, so 3 becomes "3 notices
                                // wait for your choice"; exactly 1 uses the singular sentence
                                // above.
                                et("{0} avisos esperan que elijas", "{0} notices wait for your choice", pending)
                            },
                            12,
                            palette.warn,
                        )
                        // The 48dp minimum height plus 16dp vertical padding keep the small
                        // "Review" text at a full touch-target size. The tap closes the sheet
                        // before review runs.
                        NText(
                            et("Revisar", "Review"),
                            12,
                            palette.primary,
                            FontWeight.SemiBold,
                            Modifier
                                .heightIn(min = 48.dp)
                                .clickable {
                                    dismiss()
                                    review()
                                }
                                .padding(horizontal = 8.dp, vertical = 16.dp)
                                .testTag("account-review"),
                        )
                    }
                } else {
                    // The sync line is computed from the account's last sync time and the shared
                    // now value.
                    NText(syncLine(identity.lastSync, now), 12, palette.ter)
                }
            }
            TouchIcon("close", t(L.Close), tint = palette.text, onClick = dismiss)
        }
        // With fill = false the list takes only the space it needs, up to what remains. On a short
        // screen it scrolls while the sign-out row below stays visible.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            val creditsLabel = et("Cr\u00e9ditos", "Credits")
            // The padding before clip and background leaves an outer margin around the card. The
            // padding after clickable insets the content, so the whole rounded card is the tap
            // target.
            CreditsBlock(
                usage,
                usageFailed,
                true,
                Modifier
                    .padding(20.dp, 0.dp, 20.dp, 6.dp)
                    .fillMaxWidth()
                    .clip(Radius.card)
                    .background(palette.surface)
                    .clickable(onClickLabel = creditsLabel, onClick = credits)
                    .testTag("account-credits")
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                now,
            )
            // Settings is always listed. The rows below it depend on which callbacks were
            // supplied.
            OptionRow(LibraryAction("settings", L.Settings, click = settings))
            // The activity row appears only when a handler is given, and its trailing badge shows
            // the jobs and attention counts.
            if (activity != null) {
                OptionRow(
                    LibraryAction("timeline", click = activity, label = stringResource(R.string.shell_activity)),
                    trailing = { ActivityCount(jobs, attention) },
                    testTag = "account-activity",
                )
            }
            // The focus row toggles first and then dismisses. Its trailing text shows the "on"
            // string only while focus is active and is empty otherwise.
            OptionRow(
                LibraryAction(
                    "do_not_disturb_on",
                    click = {
                        toggleFocus()
                        dismiss()
                    },
                    label = stringResource(R.string.shell_focus),
                ),
                if (focus) stringResource(R.string.shell_focus_on) else "",
                testTag = "account-focus",
            )
            // This row always opens plan, even when the credits card above has its own handler.
            OptionRow(
                LibraryAction(
                    "workspace_premium",
                    click = plan,
                    label = et("Plan y cr\u00e9ditos", "Plan and credits"),
                ),
            )
            // When no whatsNew handler is passed, it defaults to an empty lambda, so the row is
            // shown but a tap does nothing.
            OptionRow(
                LibraryAction(
                    "help",
                    click = whatsNew,
                    label = et("Ayuda y novedades", "Help and what's new"),
                ),
            )
            // The feedback row exists only when a feedback handler is provided.
            if (feedback != null) {
                OptionRow(
                    LibraryAction("forum", click = feedback, label = stringResource(R.string.feedback_open)),
                    testTag = "account-feedback",
                )
            }
        }
        // The sign-out row sits outside the scrolling column, so it is always at the bottom of the
        // sheet. When the sheet is reached through CompactAccountSheet, signOut already calls
        // dismiss first.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = signOut)
                .padding(horizontal = 20.dp)
                .testTag("account-signout"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Symbol("logout", 22, palette.sec)
            NText(et("Cerrar sesi\u00f3n", "Sign out"), 15, palette.sec)
        }
    }
}

/** Confirms signing out and names what is still only on this phone. */
@Composable
fun SignOutSheet(
    state: AppViewModel.SignOutState,
    dismiss: () -> Unit,
    upload: () -> Unit,
    confirm: () -> Unit,
) {
    // A single sheet asks for confirmation. Its text and its secondary button change with the
    // pending changes, recordings and capture state.
    val palette = LocalNotesPalette.current
    HalfSheet(onDismiss = dismiss) {
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Symbol("logout", 30, palette.err)
            NText(et("\u00bfCerrar sesi\u00f3n?", "Sign out?"), 20, fontWeight = FontWeight.SemiBold)
            // The body text comes from signOutMessage, so the counts and the capture warning are
            // described in one paragraph.
            NText(signOutMessage(state), 14, palette.sec, lineHeight = 21.7f)
        }
        Row(
            Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With pending work the secondary button uploads instead of only cancelling.
            val hasChanges = state.changes + state.recordings > 0
            // Both buttons dismiss first. The left one uploads only when hasChanges is true; for
            // example, 0 changes and 2 recordings give "Upload first", while 0 and 0 give a plain
            // "Cancel".
            val leading = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(Radius.control)
                .background(palette.raised)
                .border(1.dp, palette.edge, Radius.control)
                .clickable {
                    dismiss()
                    if (hasChanges) upload()
                }
            Box(leading, contentAlignment = Alignment.Center) {
                NText(
                    if (hasChanges) et("Subir primero", "Upload first") else et("Cancelar", "Cancel"),
                    14,
                )
            }
            // Confirm always dismisses and then signs out, whatever work is pending.
            Box(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(Radius.control)
                    .background(palette.err)
                    .clickable {
                        dismiss()
                        confirm()
                    }
                    .testTag("signout-confirm"),
                contentAlignment = Alignment.Center,
            ) {
                NText(et("Cerrar sesi\u00f3n", "Sign out"), 14, palette.onAccent, FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Builds the warning sentence from the counts in the SignOutState and picks the singular or plural
 * form for each count.
 */
@Composable
private fun signOutMessage(state: AppViewModel.SignOutState): String {
    // Holds one phrase per non-zero count, in a fixed order: changes first, then recordings.
    val out = mutableListOf<String>()
    if (state.changes > 0) {
        out += if (state.changes == 1) {
            et("1 cambio", "1 change")
        } else {
            et("{0} cambios", "{0} changes", state.changes)
        }
    }
    if (state.recordings > 0) {
        out += if (state.recordings == 1) {
            et("1 grabaci\u00f3n", "1 recording")
        } else {
            et("{0} grabaciones", "{0} recordings", state.recordings)
        }
    }
    val base = if (out.isEmpty()) {
        et("Todo lo tuyo ya est\u00e1 en tu cuenta.", "Everything of yours is already in your account.")
    } else {
        // The phrases are joined with "and". For example, 3 changes and 1 recording read "You have
        // 3 changes and 1 recording not uploaded yet…".
        et(
            "Tienes {0} que todav\u00eda no suben. Se quedan guardados en este tel\u00e9fono y suben cuando vuelvas a entrar con esta cuenta. Otra cuenta no los ve.",
            "You have {0} not uploaded yet. They stay saved on this phone and upload when you sign in again with this account. Other accounts cannot see them.",
            out.joinToString(et(" y ", " and ")),
        )
    }
    // An active capture adds a second sentence after the base text, whether or not anything is
    // waiting to upload.
    return if (state.capturing) {
        base + " " + et(
            "Hay una captura en curso: se detiene y su audio se guarda en este tel\u00e9fono.",
            "A capture is in progress: it stops and its audio is kept on this phone.",
        )
    } else {
        base
    }
}
