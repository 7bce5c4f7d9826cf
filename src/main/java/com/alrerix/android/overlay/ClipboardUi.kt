/*
 * Shows the clipboard tab: ClipboardTab loads the signed-in user's clip history and pulls entries
 * stored by other devices. It also reads the sync switch and the bubble setup state, then passes
 * the data and callbacks to ClipboardList. ClipboardList filters the entries by the search text,
 * draws one row per entry and opens an action sheet for the entry whose more button was tapped.
 * Every callback that changes something runs through safely, which does nothing without a user id
 * and turns exceptions into a companion error notice. origin builds each row's caption from the
 * entry's kind, app, pinned flag and age, measured against the now value passed down from
 * ClipboardTab.
 */
package com.alrerix.android.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.BubbleSetupActivity
import com.alrerix.android.permissions.rememberPermissionGuide
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.NoticeTone
import com.alrerix.android.ui.Verb
import com.alrerix.android.ui.EntityAction
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.LibraryInput
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.InlineNotice
import com.alrerix.android.ui.ActionSheet
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.EntityRow
import com.alrerix.android.ui.segment
import com.alrerix.android.ui.et
import com.alrerix.android.ui.LocalNotesPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Clipboard history list: entries kept by Alrerix, an optional search field and the sync toggle.
@Composable
fun ClipboardList(
    entries: List<ClipEntry>,
    now: Long,
    searching: Boolean,
    onCopy: (ClipEntry) -> Unit,
    onPin: (ClipEntry) -> Unit,
    onRemove: (ClipEntry) -> Unit,
    syncing: Boolean = false,
    onSync: (Boolean) -> Unit = {},
    onSetUpBubble: (() -> Unit)? = null,
) {
    val np = LocalNotesPalette.current
    val query = remember { mutableStateOf("") }
    // Holds the id of the entry whose action sheet is open, or null when no sheet is open. Because
    // the id is stored, not the entry, the sheet looks the entry up in visible on each
    // composition. So if that entry is removed or filtered out, the sheet simply stops showing.
    val pending = remember { mutableStateOf<String?>(null) }
    // The query is trimmed and matched without regard to case, and a blank query keeps every
    // entry. For example, the query "  Hello " matches the entry "say hello there".
    val visible =
        if (query.value.isBlank()) entries
        else entries.filter { it.text.contains(query.value.trim(), ignoreCase = true) }
    Column(modifier = Modifier.fillMaxSize()) {
        if (searching) {
            LibraryInput(
                placeholder = et("Buscar en el portapapeles", "Search the clipboard"),
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
        }
        // The weight makes this inner column take the height left under the search field. Only
        // this part scrolls, so the field stays fixed at the top.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .testTag("clipboard-list"),
        ) {
            SyncRow(syncing = syncing, onChange = onSync)
            // The setup notice appears only when the caller passes a callback, so a null callback
            // is how the notice is hidden.
            if (onSetUpBubble != null) {
                InlineNotice(
                    text = et("La burbuja aún no está configurada.", "The bubble isn't set up yet."),
                    icon = "bubble_chart",
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                        .testTag("clipboard-bubble-setup"),
                    tone = NoticeTone.Attention,
                    actionLabel = et("Configúrala", "Set it up"),
                    onAction = onSetUpBubble,
                )
            }
            // segment gets the row's index and the number of rows, so each row can be shaped by
            // its position in the list. Newlines in titles are replaced with spaces so each title
            // reads as one line.
            visible.forEachIndexed { index, entry ->
                EntityRow(
                    title = entry.text.replace('\n', ' '),
                    modifier = Modifier.segment(index, visible.size),
                    lead = { Symbol(icon(entry.kind), size = 20, tint = np.sec) },
                    support = { NText(origin(entry, now), size = 13, color = np.ter, maxLines = 1) },
                    action = EntityAction(et("Copiar", "Copy"), onClick = { onCopy(entry) }),
                    onMore = { pending.value = entry.id },
                    moreLabel = et("Más acciones", "More actions"),
                )
            }
            // This checks entries, not visible, so a search with no matches shows no rows and no
            // empty message. For example, three stored entries with no match show nothing here.
            if (entries.isEmpty()) {
                NText(
                    text = et("El portapapeles está vacío.", "The clipboard is empty."),
                    size = 14,
                    color = np.ter,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
            NText(
                text = et(
                    "En Android solo se guarda lo que copias, pegas, dictas o compartes con Alrerix. " +
                        "El sistema no deja leer lo que copias en otras apps.",
                    "On Android only what you copy, paste, dictate or share with Alrerix is kept. " +
                        "The system does not let apps read what you copy elsewhere.",
                ),
                size = 12,
                color = np.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                lineHeight = 18f,
            )
        }
    }
    // The sheet is drawn outside the Column. Each action clears pending before it calls its
    // callback, so the sheet closes even if the callback throws. The pin label follows the entry's
    // current pinned flag.
    visible.firstOrNull { it.id == pending.value }?.let { entry ->
        ActionSheet(
            title = entry.text.replace('\n', ' '),
            caption = origin(entry, now),
            onDismiss = { pending.value = null },
            primary = listOf(
                LibraryAction(
                    icon = "content_copy",
                    label = et("Copiar", "Copy"),
                    verb = Verb.Copy,
                    click = {
                        pending.value = null
                        onCopy(entry)
                    },
                ),
            ),
            secondary = listOf(
                LibraryAction(
                    icon = "push_pin",
                    label = if (entry.pinned) et("Quitar de fijados", "Unpin") else et("Fijar", "Pin"),
                    verb = Verb.Pin,
                    click = {
                        pending.value = null
                        onPin(entry)
                    },
                ),
                LibraryAction(
                    icon = "delete",
                    label = et("Eliminar", "Delete"),
                    verb = Verb.Delete,
                    destructive = true,
                    click = {
                        pending.value = null
                        onRemove(entry)
                    },
                ),
            ),
        )
    }
}

/**
 * The when has no else branch, so adding a ClipKind without an icon here stops the code from
 * compiling.
 */
private fun icon(kind: ClipKind): String = when (kind) {
    ClipKind.DICTATED -> "mic"
    ClipKind.SHARED -> "share"
    ClipKind.TRANSLATED -> "translate"
    ClipKind.CORRECTED -> "spellcheck"
    ClipKind.ANSWERED -> "auto_awesome"
    ClipKind.SENT -> "send_to_mobile"
    ClipKind.FROM_COMPUTER -> "computer"
    ClipKind.FROM_PHONE -> "smartphone"
    ClipKind.COPIED -> "content_copy"
}

@Composable
private fun SyncRow(syncing: Boolean, onChange: (Boolean) -> Unit) {
    val np = LocalNotesPalette.current
    // The whole row is the toggle target, with the Switch role. The LibrarySwitch below is
    // non-interactive, so a tap changes the value once, through the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = syncing, role = Role.Switch, onValueChange = onChange)
            // The whole row reads as a single switch.
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .testTag("clipboard-sync"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the primary tint while syncing is on, matching the switch state.
        Symbol("devices", size = 20, tint = if (syncing) np.primary else np.sec)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NText(
                text = et("Sincronizar con tus equipos", "Sync with your devices"),
                size = 15,
                color = np.text,
            )
            // The explanation under the title depends on the current state: it says how to send
            // from the phone when sync is on, and what turning sync on does when it is off.
            NText(
                text = if (syncing) {
                    et(
                        "Lo que copias en tu computadora llega aquí. Para mandar algo del teléfono, " +
                            "toca Enviar a tus equipos en la burbuja.",
                        "What you copy on your computer arrives here. To send something from the " +
                            "phone, tap Send to your devices in the bubble.",
                    )
                } else {
                    et(
                        "Actívalo para recibir lo que copias en tu computadora y enviarle lo que " +
                            "hace Alrerix aquí.",
                        "Turn it on to get what you copy on your computer and send it what " +
                            "Alrerix makes here.",
                    )
                },
                size = 12,
                color = np.ter,
                lineHeight = 17f,
            )
        }
        LibrarySwitch(checked = syncing, onCheckedChange = onChange, interactive = false)
    }
}

/**
 * Marked composable, so it can only run during composition, as in both of its callers.
 */
@Composable
private fun origin(entry: ClipEntry, now: Long): String {
    // Integer division gives whole minutes. For example, 150000 ms becomes 2, which reads "2 min
    // ago". A negative gap, from an entry stamped after now, is below 1 and reads "now".
    val minutes = (now - entry.at) / 60000
    // Both instants become calendar dates in the device's time zone. The date checks run only
    // after the minute checks, so an entry 90 minutes old from the same day reads "today". An
    // older one reads "yesterday" or a "d MMM" date such as "5 Mar".
    val at = Instant.ofEpochMilli(entry.at).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
    val time = when {
        minutes < 1 -> et("ahora", "now")
        minutes < 60 -> et("hace {0} min", "{0} min ago", minutes)
        at == today -> et("hoy", "today")
        at == today.minusDays(1) -> et("ayer", "yesterday")
        else -> at.format(DateTimeFormatter.ofPattern("d MMM"))
    }
    // Dictated and shared entries name the app when it is known and use a generic label otherwise.
    // Every other kind has a fixed label.
    val who = when (entry.kind) {
        ClipKind.DICTATED -> entry.app?.let { et("Dictado en {0}", "Dictated in {0}", it) }
            ?: et("Dictado", "Dictation")
        ClipKind.SHARED -> entry.app?.let { et("Compartido desde {0}", "Shared from {0}", it) }
            ?: et("Compartido con Alrerix", "Shared with Alrerix")
        ClipKind.TRANSLATED -> et("Traducción copiada", "Translation copied")
        ClipKind.CORRECTED -> et("Corrección", "Correction")
        ClipKind.ANSWERED -> et("Respuesta de tu IA", "Answer from your AI")
        ClipKind.SENT -> et("Enviado a tus equipos", "Sent to your devices")
        ClipKind.FROM_COMPUTER -> et("Desde tu computadora", "From your computer")
        ClipKind.FROM_PHONE -> et("Desde otro teléfono", "From another phone")
        ClipKind.COPIED -> et("Copiado en Alrerix", "Copied in Alrerix")
    }
    // Pinned captions leave out the time and lowercase the first letter of who, giving for example
    // "Pinned · dictated in X". Unpinned captions read who, then the time.
    return if (entry.pinned) {
        et("Fijado · ", "Pinned · ") + who.replaceFirstChar { it.lowercase() }
    } else {
        "$who · $time"
    }
}

@Composable
fun ClipboardTab(searching: Boolean) {
    val context = LocalContext.current
    // The history object is fetched once per composition and kept across recompositions.
    val history = remember { ClipboardHistory.get(context) }
    val userId = CaptureRuntime.owner(context)
    // Keyed on userId, so it runs again when the account changes. A load failure is reported, and
    // the pull from other devices still runs afterwards.
    LaunchedEffect(userId) {
        try {
            history.load(userId)
        } catch (e: Exception) {
            CompanionRuntime.get(context)
                .notice(com.alrerix.android.R.string.companion_error, e)
        }
        // Pull what other devices have stored.
        ClipboardSync.pull(context, true)
    }
    val entries = history.entries.collectAsState()
    val syncing = ClipboardSync.enabled(context)
        .collectAsState()
    // The setup offer shows only while a bubble setup step is still pending.
    val guide = rememberPermissionGuide()
    // Keyed on guide.revision, so the setup state is read again only when the permission guide
    // changes.
    val bubbleNeedsSetup = remember(guide.revision) {
        try {
            val plan = BubbleSetup.read(
                context,
                guide.permissions,
            )
            // The bubble needs setup while BubbleSetup.current still returns a pending step.
            BubbleSetup.current(plan) != null
        } catch (e: Exception) {
            // If the state cannot be read, no setup offer is shown.
            TechLog.e(
                "clipboard-sync",
                "bubble setup state unavailable",
                e,
            )
            false
        }
    }
    // now is taken at recomposition, so the "min ago" captions update only when this composable
    // recomposes.
    ClipboardList(
        entries = entries.value,
        now = System.currentTimeMillis(),
        searching = searching,
        onCopy = { entry ->
            safely(userId, context) {
                // The clip is plain text with the label "Alrerix".
                val clipboard = context.getSystemService(ClipboardManager::class.java)!!
                clipboard.setPrimaryClip(ClipData.newPlainText("Alrerix", entry.text))
                // Android 13 and later show their own confirmation when something is copied, so
                // the in-app notice is shown only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    InAppNotices.show(
                        context.getString(com.alrerix.android.R.string.companion_copied),
                    )
                }
            }
        },
        onPin = { entry -> safely(userId, context) { history.pin(it, entry.id) } },
        onRemove = { entry -> safely(userId, context) { history.remove(it, entry.id) } },
        syncing = syncing.value,
        onSync = { value ->
            safely(userId, context) {
                // The sync toggle goes through safely like the other changes, so it does nothing
                // while no user is signed in.
                ClipboardSync.setEnabled(context, value)
            }
        },
        onSetUpBubble = if (bubbleNeedsSetup) {
            { BubbleSetupActivity.open(context) }
        } else {
            // A null callback hides the setup notice in ClipboardList.
            null
        },
    )
}

/**
 * With no user id the block never runs and nothing is reported. Otherwise it runs with the id, and
 * any exception becomes a companion error notice instead of reaching the caller.
 */
private fun safely(userId: String?, context: Context, block: (String) -> Unit) {
    val user = userId ?: return
    try {
        block(user)
    } catch (e: Exception) {
        CompanionRuntime.get(context)
            .notice(com.alrerix.android.R.string.companion_error, e)
    }
}
