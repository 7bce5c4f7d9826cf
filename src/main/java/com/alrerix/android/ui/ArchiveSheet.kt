/*
 * Shows a half-height sheet that lists the entries found in an archive as checkable rows, so the
 * user can pick which ones to add and then confirm. All selection state lives in the immutable
 * ArchiveChoice passed in. Each toggle builds a copy with a new chosen set and passes it to
 * onChange, so the caller must feed that copy back in before the UI changes. While choice.busy is
 * true, every toggle is ignored and the confirm button shows the extracting label.
 */
package com.alrerix.android.ui

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

@Composable
fun ArchiveSheet(
    choice: ArchiveChoice,
    onChange: (ArchiveChoice) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalNotesPalette.current
    val ctx = LocalContext.current
    val entries = choice.listing.entries
    // Comparing sizes is enough here because every set built in this sheet takes its indices only
    // from entries.
    val allChosen = choice.chosen.size == entries.size
    HalfSheet(
        title = ct(C.ArchiveTitle),
        onDismiss = onDismiss,
        trailing = {
            Box(
                Modifier
                    .height(48.dp)
                    .clickable(enabled = !choice.busy) {
                        // Switches between an empty set and every entry index. For example, with 3
                        // entries and 2 chosen this selects all three, and with all 3 chosen it
                        // clears them.
                        onChange(
                            choice.copy(
                                chosen = if (allChosen) emptySet()
                                         else entries.map { it.index }.toSet(),
                            ),
                        )
                    }
                    .padding(horizontal = 8.dp)
                    .testTag("archive-all"),
                contentAlignment = Alignment.Center,
            ) {
                NText(
                    ct(if (allChosen) C.Clear else C.SelectAll),
                    13, p.primary,
                )
            }
        },
        subtitle = pluralStringResource(
            R.plurals.cui_archive_found, entries.size, entries.size, choice.name,
        ),
    ) {
        // The weight lets the list take the remaining height and scroll, which keeps the total row
        // and button pinned below it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // The position i is used only for segment styling, while e.index is the key stored in
            // chosen. For the subtitle, a name like "a\\b\\c.txt" shows "a/b", and "c.txt" yields
            // an empty string and so gets no subtitle.
            entries.forEachIndexed { i, e ->
                EntityRow(
                    title = e.fileName,
                    modifier = Modifier.segment(i, entries.size).testTag("archive-${e.index}"),
                    lead = {
                        WaCheckbox(
                            checked = choice.chosen.contains(e.index),
                            onCheckedChange = {
                                if (!choice.busy) {
                                    // Removes the index if it is present and adds it otherwise,
                                    // the same toggle the row click performs.
                                    onChange(
                                        choice.copy(
                                            chosen = if (e.index in choice.chosen) choice.chosen - e.index
                                                     else choice.chosen + e.index,
                                        ),
                                    )
                                }
                            },
                            enabled = !choice.busy,
                        )
                    },
                    // Parent folder of the entry, whichever path separator it uses
                    support = e.name.replace('\\', '/').substringBeforeLast('/', "")
                        .takeIf { it.isNotBlank() }
                        ?.let { { NText(it, 12, p.ter) } },
                    meta = listOf(EntityMeta(Formatter.formatShortFileSize(ctx, e.size))),
                    onClick = {
                        if (!choice.busy) {
                            onChange(
                                choice.copy(
                                    chosen = if (e.index in choice.chosen) choice.chosen - e.index
                                             else choice.chosen + e.index,
                                ),
                            )
                        }
                    },
                    trail = null,
                )
            }
            // The skipped count from the listing is shown only when at least one entry was left
            // out.
            if (choice.listing.skipped > 0) {
                NText(
                    ct(C.ArchiveSkipped, choice.listing.skipped),
                    12, p.ter,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
        }
        // Sums over entries rather than over chosen, so only indices present in the listing count.
        // For example, chosen {0, 2} with sizes 1000 and 500 totals 1500 bytes before short
        // formatting.
        val picked = entries.filter { it.index in choice.chosen }.sumOf { it.size }
        Row(verticalAlignment = Alignment.CenterVertically) {
            NText(
                ct(C.ArchiveTotal, Formatter.formatShortFileSize(ctx, picked)),
                12, p.ter,
                modifier = Modifier.padding(start = 20.dp),
            )
            // Pushes the button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Disabled when nothing is chosen or while busy, and the label count comes from
            // chosen.size.
            PrimaryButton(
                label = if (choice.busy) ct(C.ArchiveExtracting)
                       else ct(C.ArchiveAdd, choice.chosen.size),
                onClick = onConfirm,
                enabled = choice.chosen.isNotEmpty() && !choice.busy,
                modifier = Modifier.padding(16.dp).testTag("archive-add"),
                height = 48,
            )
        }
    }
}
