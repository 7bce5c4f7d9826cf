/*
 * Renders two rows for the app shell's navigation drawer: a look switch row and an account footer
 * row. Both take their colours from LocalNotesPalette. The look row reads the current look from
 * LookSwitch and writes the user's choice back to it. The footer row is driven by a
 * ShellDrawerFooter value plus LocalCreditsFreshness, and tells accessibility services a single
 * combined description and state.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import java.util.Locale

// ─── Look switch ────────────────
/**
 * Tonal↔Panels switch row. Hidden entirely while no look switch is available;
 * picking a segment stores the chosen look through LookSwitch.
 */
@Composable
private fun LookSwitchRow() {
    // Returning before any composable is emitted means the row takes no space at all when no look
    // switch is available.
    if (!LookSwitch.available) return
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Only the language code is compared, so every Spanish locale (es-ES, es-MX and so on) gets
    // Spanish labels and every other locale gets English.
    val es = Locale.getDefault().language == "es"
    // One (icon, label) pair per switchable look.
    val options = switchableLooks.map { look ->
        if (look == WaLook.Paneles) "dashboard" to (if (es) "Paneles" else "Panels")
        else "view_agenda" to "Tonal"
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 28.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            Symbol("style", 20, palette.sec)
        }
        NText(
            if (es) "Variante" else "Look",
            14,
            palette.sec,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The selected index and the click callback both index into switchableLooks. options is
        // built from that same list with map, which keeps its order, so segment i always stands
        // for switchableLooks[i].
        IconSegments(
            options,
            switchableLooks.indexOf(LookSwitch.look),
            Role.RadioButton,
            Modifier.testTag("shell-look"),
            true,
        ) { index -> LookSwitch.set(context, switchableLooks[index]) }
    }
}

/**
 * Account entry at the foot of the drawer: name (or a generic label), remaining credits with
 * their freshness, and an attention/jobs state announced to accessibility services.
 */
@Composable
private fun ShellDrawerFooterRows(footer: ShellDrawerFooter) {
    val palette = LocalNotesPalette.current
    // ifBlank also catches whitespace-only names, so a name like "  " shows the generic account
    // label.
    val name = footer.name.ifBlank { stringResource(R.string.shell_your_account) }
    val freshness = LocalCreditsFreshness.current
    // When usage is null, credits stays null, which removes both the credits line and its part of
    // the spoken description.
    val credits = footer.usage?.let { usage ->
        stringResource(R.string.shell_credits, formatCredits(usage.remaining)) +
            when {
                // failed is checked before updating, so if both flags are set only " · not
                // updated" is appended.
                freshness.failed -> " \u00b7 " + et("sin actualizar", "not updated")
                freshness.updating -> " \u00b7 " + et("actualizando\u2026", "updating\u2026")
                else -> ""
            }
    }
    // Attention takes priority over jobs. With attention 2 and jobs 5, only the attention string
    // with 2 is used. Counts of zero or below give no state at all.
    val state = when {
        footer.attention > 0 -> stringResource(R.string.shell_account_attention, footer.attention)
        footer.jobs > 0 -> stringResource(R.string.shell_account_jobs, footer.jobs)
        else -> null
    }
    NavigationDrawerItem(
        label = {
            Column {
                NText(
                    name,
                    14,
                    palette.text,
                    weight = 700,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This uses the same null check as the content description, so the visible text
                // and the spoken text always match.
                if (credits != null) NText(credits, 12, palette.sec, maxLines = 1)
            }
        },
        selected = false,
        onClick = footer.account,
        modifier = Modifier
            .padding(NavigationDrawerItemDefaults.ItemPadding)
            .padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) {
                // stateDescription is assigned only when there is a state, so an idle account
                // announces no state.
                if (state != null) stateDescription = state
                // listOfNotNull drops a null credits value. The result is just the name when there
                // is no usage, and "name, credits text" otherwise, with no stray separator.
                contentDescription = listOfNotNull(name, credits).joinToString(", ")
            }
            .testTag("shell-account"),
        icon = {
            Box(
                Modifier.size(36.dp).background(palette.navActive.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Symbol("account_circle", 23, palette.text)
            }
        },
        badge = { Symbol("chevron_right", 20, palette.sec) },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
            unselectedTextColor = palette.text,
        ),
    )
}
