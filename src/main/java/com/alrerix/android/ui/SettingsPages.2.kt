/*
 * Builds the account settings page from a SettingsModel and sends every tap to a callback in
 * SettingsActions, so the page keeps no state of its own and only changes when the model does.
 * Each text goes through et with a Spanish and an English string, and colours come from
 * LocalNotesPalette. The avatar column, plan group, email section, session group and footer note
 * are emitted one after another with no wrapping container. They therefore stack inside whatever
 * layout the caller places AccountPage in.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Account screen: avatar with change and remove actions, the plan and session groups, and a note.
@Composable
fun AccountPage(model: SettingsModel, actions: SettingsActions) {
    val palette = LocalNotesPalette.current
    val identity = model.identity
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Kept in a local so the semantics block reuses it: the whole 76 dp box is a single tap
        // target for actions.changePhoto and is announced with this label.
        val changePhotoLabel = et("Cambiar foto", "Change photo")
        Box(
            modifier =
                Modifier.size(76.dp)
                    .clickable(onClick = actions.changePhoto)
                    .semantics { contentDescription = changePhotoLabel },
            contentAlignment = Alignment.TopStart,
        ) {
            PersonAvatar(initial = identity.initial, size = 76)
            // Camera badge: a 28 dp circle anchored to the bottom-end corner and pushed 2 dp
            // further out, so it overlaps the avatar's edge. It has no click handler of its own.
            Box(
                modifier =
                    Modifier.align(Alignment.BottomEnd)
                        .offset(x = 2.dp, y = 2.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(palette.raised)
                        .border(1.dp, palette.edge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Symbol(name = "photo_camera", size = 16, tint = palette.primary)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 48 dp minimum height plus 15 dp vertical padding inside the clickable gives the
            // text link a full-size touch area.
            NText(
                text = et("Cambiar foto", "Change photo"),
                fontSize = 13,
                color = palette.primary,
                modifier = Modifier.heightIn(min = 48.dp).clickable(onClick = actions.changePhoto)
                    .padding(horizontal = 4.dp, vertical = 15.dp),
            )
            // The separator and Remove link show only when there is a photo to remove; otherwise
            // the change link stands alone.
            if (identity.photo != null) {
                NText(text = " · ", fontSize = 13, color = palette.primary)
                NText(
                    text = et("Quitar", "Remove"),
                    fontSize = 13,
                    color = palette.primary,
                    modifier = Modifier.heightIn(min = 48.dp)
                        .clickable(onClick = actions.removePhoto)
                        .padding(horizontal = 4.dp, vertical = 15.dp),
                )
            }
        }
    }

    SettingsSection(et("Plan y créditos", "Plan and credits"))
    SettingsGroup {
        val state = model.accountPlan
        // Both a signed-in user and a non-null plan are needed here. If either is missing, for
        // example signed in but accountPlan still null, the generic row that opens the plan page
        // is shown instead.
        if (model.isSignedIn && state != null) {
            // Example: a Free plan gives the title "Upgrade to Pro" and the detail "Free · voice
            // time remaining: " followed by minutesLabel, highlighted and tappable. Any other plan
            // shows "Pro" / "Full assistant" with no tint and no click.
            val isFree = state.plan == AccountPlan.Free
            val planTitle = if (isFree) et("Ir a Pro", "Upgrade to Pro") else "Pro"
            val detail =
                if (isFree) {
                    et("Gratis", "Free")
                } else {
                    et("Asistente completo", "Full assistant")
                }
            val finalDetail =
                if (isFree) {
                    "$detail · ${et("tiempo de voz restante: ", "voice time remaining: ")}" +
                        state.minutesLabel
                } else {
                    detail
                }
            RowText(
                text = planTitle,
                detail = finalDetail,
                primary = isFree,
                tint = if (isFree) palette.primary else null,
                last = true,
                onClick = if (isFree) actions.openPlanPage else null,
            )
        } else {
            RowText(
                text = et("Ver créditos y plan", "See credits and plan"),
                primary = true,
                tint = palette.primary,
                last = true,
                onClick = actions.openPlanPage,
            )
        }
    }

    // Receives the same model and actions, and is placed between the plan and session groups.
    EmailSection(model, actions)

    SettingsSection(et("Sesión", "Session"))
    SettingsGroup {
        // When signing out is not allowed, the row shows the identity's name and email with a
        // chevron, but no onClick is passed.
        if (identity.canSignOut) {
            RowText(
                text = et("Cerrar sesión", "Sign out"),
                primary = true,
                tint = palette.destructive,
                last = true,
                onClick = actions.signOut,
            )
        } else {
            RowText(text = identity.name, detail = identity.email, hasChevron = true, last = true)
        }
    }

    // Footer note sits outside any group and uses its own 20 dp horizontal inset.
    NText(
        text =
            et(
                "Las cuentas de otras IA conectadas se administran en la app de escritorio.",
                "Other AI accounts you connect are managed in the desktop app.",
            ),
        fontSize = 12,
        color = palette.ter,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
    )
}
