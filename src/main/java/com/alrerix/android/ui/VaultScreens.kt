/*
 * Compose screens and pieces for a vault: a folder on the phone whose .md files Alrerix reads
 * and writes in place. A full-screen connect page leads to the folder picker. Banners report
 * outside changes and lost folder access. Note rows and attachment rows share one private row
 * layout, and a dialog handles notes not yet written to the folder. Plain helpers find a folder's
 * vault root, filter notes by vault, read the "vault" JSON object stored in note metadata, and
 * format byte sizes. Callers own all state and pass it in with callbacks; the only remembered
 * value is the parsed metadata in each note row.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.documents.formatVisual
import com.alrerix.android.documents.localDocumentIcon
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultAttachment
import com.alrerix.android.vault.VaultIds
import org.json.JSONObject
import java.util.Locale

/**
 * Full-screen page where the close icon and system back both call onClose, and only the footer
 * button calls onPick; the option card is display-only and has no click handler.
 */
@Composable
fun VaultConnectScreen(onClose: () -> Unit, onPick: () -> Unit) {
    val palette = localNotesPalette.current
    // While this screen is composed, system back goes to onClose instead of the default back
    // dispatch.
    BackHandler(onBack = onClose)
    // One string serves as both the visible header and the accessibility pane title, so the two
    // always match.
    val titulo = et("Conectar un vault", "Connect a vault")
    Box(
        Modifier.fillMaxSize().background(palette.raised).semantics { paneTitle = titulo }
            .clickable(enabled = false) {}
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.height(56.dp).fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TouchIcon("close", t(L.Close), color = palette.text, size = 24, onClick = onClose)
                NText(titulo, 16, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            }
            // The footer is drawn over this column, aligned to the bottom of the Box, not placed
            // below it. The 90 dp bottom padding lets the last card scroll clear of it: the footer
            // is about 80 dp tall (48 button + 12 top + 20 bottom padding).
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 90.dp).testTag("vault-connect-list")) {
                Column(Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    NText(et("¿Cómo quieres tener tu vault en el teléfono?", "How do you want your vault on the phone?"), 20, weight = FontWeight.SemiBold, lineHeight = 29f, letterSpacing = -0.44f)
                    NText(et("Tus archivos .md se abren y se guardan en la carpeta que elijas.", "Your .md files open and save in the folder you pick."), 13, color = palette.sec)
                }
                // Only one option is offered, and VaultOption always draws it as selected, so
                // there is nothing to choose here.
                VaultOption(
                    icon = "folder_open", title = et("Carpeta del teléfono", "Phone folder"),
                    body = et("Eliges la carpeta de tu vault y Alrerix trabaja sobre esos mismos archivos, igual que en la PC. Nada se sube a tu cuenta.", "You pick your vault folder and Alrerix works on those same files, like on the PC. Nothing is uploaded to your account."),
                    points = et("Ocupa el tamaño de la carpeta · la sincronizas con la app que ya uses", "Takes the folder's size · keep it in sync with the app you already use"),
                    tag = et("Recomendado", "Recommended"),
                )
            }
        }
        // El footer queda pegado al borde inferior.
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(palette.raised).drawTopLine(palette.alt)
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // A 48 dp-high primary button, the only control on this screen that calls onPick.
            Box(Modifier.height(48.dp).clip(Radius.control).background(palette.primary).clickable(onClick = onPick).padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
                NText(et("Elegir la carpeta", "Choose the folder"), 15, color = palette.onPrimary, weight = FontWeight.SemiBold)
            }
        }
    }
}

/** Línea de 1 dp en el borde superior. */
private fun Modifier.drawTopLine(color: Color): Modifier =
    drawBehind { drawLine(color, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx()) }

/**
 * Card with an icon, a title, an optional badge, a body and a line of points. The semantics merge
 * its children and mark the card selected, so a screen reader announces it as one selected item.
 * The 1.5 dp primary border gives the same selected look on screen.
 */
@Composable
private fun VaultOption(icon: String, title: String, body: String, points: String, tag: String? = null) {
    val palette = localNotesPalette.current
    Column(
        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.tint)
            .border(1.5.dp, palette.primary, RoundedCornerShape(16.dp)).semantics(mergeDescendants = true) { selected = true }.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Symbol(icon, 22, palette.primary)
            HalfText(title, 15f, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The badge is drawn only when tag is non-null, on a raised pill at the end of the
            // title row.
            if (tag != null) NText(tag, 11, color = palette.primary, weight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(palette.raised).padding(horizontal = 7.dp, vertical = 3.dp))
        }
        NText(body, 13, color = palette.sec, lineHeight = 19.5f)
        NText(points, 12, color = palette.ter)
    }
}

/** Aviso de cambios hechos fuera de Alrerix. */
@Composable
fun VaultChangesBanner(changed: Int, working: Boolean, onRefresh: () -> Unit) {
    val palette = localNotesPalette.current
    Row(
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.tint).padding(start = 12.dp).heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Symbol("sync", 17, palette.primary)
        // Working takes priority over the count, so a running check hides any old number. A count
        // of exactly 1 uses the singular text. Above 1 it is passed as the argument, for example 3
        // gives the plural text. Zero or a negative count falls through to the prompt asking the
        // user to check.
        val texto = when {
            working -> et("Revisando la carpeta…", "Checking the folder…")
            changed == 1 -> et("1 archivo cambió fuera de Alrerix", "1 file changed outside Alrerix")
            changed > 1 -> et("{0} archivos cambiaron fuera de Alrerix", "{0} files changed outside Alrerix", changed)
            else -> et("Busca cambios hechos fuera de Alrerix", "Look for changes made outside Alrerix")
        }
        NText(texto, 13, modifier = Modifier.weight(1f))
        // While working, Refresh cannot be clicked and its text is dimmed to the tertiary colour.
        // The 48 dp minimum height keeps the touch target at full size.
        Box(Modifier.heightIn(min = 48.dp).clickable(enabled = !working, onClick = onRefresh).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            NText(et("Actualizar", "Refresh"), 13, if (working) palette.ter else palette.primary, weight = FontWeight.SemiBold)
        }
    }
}

/**
 * Row for one vault note. Its label and status line come from the "vault" object inside the note's
 * metadata JSON and from the note's sync status.
 */
@Composable
fun VaultNoteRow(note: Note, date: String, onOpen: () -> Unit, onActions: () -> Unit) {
    val palette = localNotesPalette.current
    // Keyed on the metadata string, so parsing happens only when it changes. Bad JSON or a missing
    // "vault" key gives an empty object, and the opt calls below then return "" and false instead
    // of throwing.
    val metadata = remember(note.metadata) { runCatching { JSONObject(note.metadata).optJSONObject("vault") }.getOrNull() ?: JSONObject() }
    val rel = metadata.optString("rel")
    // Takes the last segment of rel, or all of rel when it has no '/'. For example
    // "Projects/ideas.md" gives "ideas.md". An empty rel falls back to the title plus ".md", so
    // title "Plan" gives "Plan.md".
    val name = rel.substringAfterLast('/', rel).ifEmpty { "${note.title}.md" }
    // El estado de sincronización manda sobre las marcas del metadato.
    val (status, statusColor) = when {
        // The checks run in order and the first match wins. A pending conflict comes first, then
        // any sync status other than "synced", then the external flag, then editedHere, and last
        // the plain date. So a note flagged external but not yet synced shows the saving text.
        note.syncStatus == "needs_resolution" -> Pair(et("Cambió aquí y fuera · tócala para elegir", "Changed here and outside · tap to choose"), palette.warn)
        note.syncStatus != "synced" -> Pair(et("Editada aquí · se guarda en la carpeta", "Edited here · saving to the folder"), palette.sec)
        metadata.optBoolean("external") -> Pair(et("Cambió fuera de Alrerix · tócala para ver la versión nueva", "Changed outside Alrerix · tap to see the new version"), palette.primary)
        metadata.optBoolean("editedHere") -> Pair(et("Editada aquí · guardada en la carpeta", "Edited here · saved in the folder"), palette.ok)
        else -> Pair(date, palette.ter)
    }
    // A long press and the more button both call onActions, because VaultRow wires the same
    // callback to both.
    VaultRow(localDocumentIcon(name), name, status, statusColor, onOpen, onActions, note = note)
}

@Composable
fun VaultAttachmentRow(file: VaultAttachment, onOpen: () -> Unit) {
    val palette = localNotesPalette.current
    // The text after the last '.', lowercased so "Photo.JPG" gives "jpg". A name with no '.' gives
    // "", which ends in the generic attachment icon.
    val extension = file.rel.substringAfterLast('.', "").lowercase()
    val typed = formatVisual(extension)
    // An icon from formatVisual, when it returns one, overrides the extension groups below. These
    // groups only pick a fallback icon for images, audio and video.
    val icon = typed?.icon ?: when (extension) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "svg" -> "image"
        "mp3", "wav", "ogg", "flac", "m4a", "opus" -> "audio_file"
        "mp4", "mov", "webm", "mkv" -> "video_file"
        else -> "attach_file"
    }
    val label = typed?.badge ?: et("Adjunto", "Attachment")
    // Tap, long press and the more button all call onOpen, and the more button is labelled for
    // opening in another app. The word flag is true only when formatVisual returned a value whose
    // word is true.
    VaultRow(icon, file.rel.substringAfterLast('/', file.rel), "$label · ${vaultSize(file.size)}", palette.ter, onOpen, onOpen, et("Abrir con otra app", "Open with another app"), word = typed?.word == true)
}

/**
 * Uses binary units with the thresholds checked from largest down. 1_572_864 gives "1.5 MB". 1_500
 * gives "1 KB" because the integer division truncates. 512 gives "512 B". Locale.ROOT keeps a '.'
 * decimal separator on every device locale.
 */
fun vaultSize(bytes: Long): String = when {
    bytes >= 1_048_576 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
    bytes >= 1_024 -> "${bytes / 1_024} KB"
    else -> "$bytes B"
}

/**
 * Shared row layout with a tap for onOpen, a long press for onActions, and a trailing more button
 * that also calls onActions. A non-null note selects NoteLeadIcon; otherwise FormatSymbol is used
 * with the word flag. The name is cut to one line with an ellipsis and the status to two lines. A
 * divider follows every row.
 */
@Composable
private fun VaultRow(icon: String, name: String, status: String, color: Color, onOpen: () -> Unit, onActions: () -> Unit, actionsLabel: String? = null, note: Note? = null, word: Boolean = false) {
    val palette = localNotesPalette.current
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onActions).padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (note != null) NoteLeadIcon(note, icon, 21, palette.sec) else FormatSymbol(icon, word, 21, palette.sec)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            HalfText(name, 14f, lines = 1)
            NText(status, 12, color = color, maxLines = 2)
        }
        // With no actionsLabel, the more button falls back to a generic label.
        TouchIcon("more_horiz", actionsLabel ?: t(L.More), size = 19, onClick = onActions)
    }
    HorizontalDivider(color = palette.alt)
}

/**
 * With access true, the notice only explains what would happen if permission were lost. With
 * access false, it says permission is gone and adds a Reconnect link.
 */
@Composable
fun VaultAccessNotice(access: Boolean, onReconnect: () -> Unit) {
    val palette = localNotesPalette.current
    Row(
        Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, palette.warn.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol("folder_off", 18, palette.warn)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            NText(if (access) et("Si Android quita el permiso a la carpeta, tus notas no se borran: te pedimos elegirla otra vez.", "If Android removes access to the folder, your notes are not deleted: we ask you to pick it again.") else et("Android quitó el permiso a la carpeta. Tus notas siguen aquí y se guardan cuando la elijas otra vez.", "Android removed access to the folder. Your notes are still here and save when you pick it again."), 13)
            // heightIn gives the link a 48 dp touch target, and wrapContentHeight centres the text
            // vertically inside it.
            if (!access) NText(et("Reconectar la carpeta", "Reconnect the folder"), 13, palette.primary, FontWeight.SemiBold, Modifier.heightIn(min = 48.dp).clickable(onClick = onReconnect).wrapContentHeight())
        }
    }
}

/**
 * Three text buttons in a fixed order: trash (labelled with its count), location and disconnect.
 * Only disconnect uses the error colour.
 */
@Composable
fun VaultFooter(trash: Int, onTrash: () -> Unit, onLocation: () -> Unit, onDisconnect: () -> Unit) {
    val palette = localNotesPalette.current
    Row(Modifier.padding(horizontal = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        // La papelera del vault, rotulada con cuántas tiene.
        listOf(
            Triple(et("Papelera del vault · {0}", "Vault trash · {0}", trash), palette.primary, onTrash),
            Triple(et("Ubicación", "Location"), palette.primary, onLocation),
            Triple(et("Desconectar", "Disconnect"), palette.err, onDisconnect),
        ).forEach { (label, color, onClick) -> Box(Modifier.heightIn(min = 48.dp).clickable(onClick = onClick).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) { NText(label, 13, color) } }
    }
}

/** El vault dueño de la carpeta dada: la carpeta raíz con `vault` cuyo id coincide.
 *  `null` si la carpeta no pertenece a un vault o ese vault no está en la lista. */
fun vaultRoot(folders: List<Folder>, folderId: String?): Folder? {
    // A null from VaultIds.vaultOf ends the lookup with null. Otherwise the first folder flagged
    // vault whose vaultId matches is returned, so if several match, the earliest in list order
    // wins.
    val dueñoId = VaultIds.vaultOf(folderId) ?: return null
    return folders.firstOrNull { it.vault && it.vaultId == dueñoId }
}

/** Las notas que viven bajo este vault. */
fun vaultNotes(notes: List<Note>, vaultId: String): List<Note> = notes.filter { VaultIds.vaultOf(it.id) == vaultId }

/** Si una nota del vault cambió fuera de Alrerix; metadata ilegible cuenta como no. */
fun vaultExternal(note: Note): Boolean = runCatching {
    // A missing "vault" object makes the chain null, which is not equal to true, so the result is
    // false. A JSON parse exception is caught by runCatching and also gives false.
    JSONObject(note.metadata).optJSONObject("vault")?.optBoolean("external") == true
}.getOrDefault(false)

/**
 * Text in the palette's text colour with line height fixed at 1.5 times the size: 14f gives 21 sp,
 * and 15f gives 22.5 sp. Font padding is turned off so only that line height sets the vertical
 * spacing. By default lines are unlimited; the ellipsis shows only when a caller limits lines.
 */
@Composable
private fun HalfText(text: String, size: Float, modifier: Modifier = Modifier, weight: FontWeight = FontWeight.Normal, lines: Int = Int.MAX_VALUE) {
    Text(text, modifier, color = localNotesPalette.current.text, fontSize = size.sp, fontWeight = weight, fontFamily = skinSans, overflow = TextOverflow.Ellipsis, maxLines = lines, lineHeight = (size * 1.5f).sp, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)))
}

/**
 * Only exactly 1 uses the singular; 0 and every other count use the plural form.
 */
@Composable
fun vaultNoteCount(count: Int): String =
    if (count == 1) et("1 nota", "1 note") else et("{0} notas", "{0} notes", count)

/**
 * Asks what to do with notes that have not reached the folder. The text and buttons depend on
 * prompt.reachable. When the folder is reachable, the user can keep the notes as account notes or
 * cancel. When it is unreachable, a Reconnect choice is added. Dismissing the dialog counts as
 * cancel.
 */
@Composable
fun VaultPendingDialog(prompt: VaultPendingPrompt, onKeep: () -> Unit, onReconnect: () -> Unit, onCancel: () -> Unit) {
    val palette = localNotesPalette.current
    val countText = if (prompt.count == 1) et("1 nota aún no llega a la carpeta", "1 note has not reached the folder yet") else et("{0} notas aún no llegan a la carpeta", "{0} notes have not reached the folder yet", prompt.count)
    val reachText = if (prompt.reachable) et("No se pudieron guardar en la carpeta, así que el vault sigue conectado. Puedes guardarlas como notas de tu cuenta, y solo entonces se suben.", "They could not be saved to the folder, so the vault stays connected. You can keep them as notes of your account, and only then are they uploaded.") else et("Alrerix no tiene permiso para la carpeta, así que el vault sigue conectado. Reconéctala para guardarlas ahí, o guárdalas como notas de tu cuenta, y solo entonces se suben.", "Alrerix has no access to the folder, so the vault stays connected. Reconnect it to save them there, or keep them as notes of your account, and only then are they uploaded.")
    // The Paneles look uses its own alert, and the return is needed so the AlertDialog below is
    // not also shown. Its buttons are listed cancel, keep, reconnect, the reverse of the stacked
    // order in the Material path.
    if (localWaLook.current == WaLook.Paneles) {
        PanelesAlert(countText, reachText, onCancel) {
            AlertAnswer(et("Cancelar", "Cancel"), onCancel)
            AlertAnswer(et("Guardar como nota de tu cuenta", "Save as a note of your account"), onKeep, prompt.reachable)
            if (!prompt.reachable) AlertAnswer(et("Reconectar la carpeta", "Reconnect the folder"), onReconnect, true)
        }
        return
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { DialogWindowMotion(); NText(countText, 20, weight = FontWeight.SemiBold) },
        text = { NText(reachText, 14, color = palette.sec) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Reconnect is shown only when the folder is unreachable. It sits at the top of
                // the right-aligned button column, above Keep and Cancel.
                if (!prompt.reachable) {
                    TextButton(onClick = onReconnect, modifier = Modifier.heightIn(min = 48.dp)) {
                        NText(et("Reconectar la carpeta", "Reconnect the folder"), 14, color = palette.primary, weight = FontWeight.SemiBold)
                    }
                }
                TextButton(onClick = onKeep, modifier = Modifier.heightIn(min = 48.dp)) {
                    NText(et("Guardar como nota de tu cuenta", "Save as a note of your account"), 14, color = palette.primary)
                }
                TextButton(onClick = onCancel, modifier = Modifier.heightIn(min = 48.dp)) {
                    NText(et("Cancelar", "Cancel"), 14, color = palette.sec)
                }
            }
        },
        containerColor = palette.raised,
    )
}
