package com.alrerix.android.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.ui.FlowChipWrap
import com.alrerix.android.ui.LibraryInput
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.clipboardText
import com.alrerix.android.ui.et
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun ReadPastePanel(onRead: (String) -> Unit, onOpenApp: () -> Unit, onClose: () -> Unit) {
    val p = LocalNotesPalette.current
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val nothingToPaste = stringResource(R.string.tt_nothing_to_paste)
    // Focus lands on the field on its own.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    FloatCard(modifier = Modifier.fillMaxWidth().testTag("bubble-read")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol("volume_up", size = 19, tint = p.primary)
            Spacer(Modifier.width(8.dp))
            NText(
                stringResource(R.string.companion_read_title),
                size = 14,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TouchIcon(
                "close",
                et("Cerrar", "Close"),
                onClick = onClose,
                size = 19,
            )
        }
        NText(
            stringResource(R.string.companion_read_empty),
            size = 13,
            tint = p.sec,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        LibraryInput(
            placeholder = stringResource(R.string.companion_read_field),
            value = text,
            onValueChange = {
                text = it
                message = null
            },
            maxLines = 6,
            minHeight = 96.dp,
            modifier = Modifier.focusRequester(focus),
        )
        message?.let { value ->
            NText(
                value,
                size = 12,
                tint = p.ter,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        FlowChipWrap {
            PanelButton(
                stringResource(R.string.tt_paste),
                primary = false,
                icon = "content_paste",
                target = 40,
            ) {
                val clip = clipboardText(context)
                message = if (clip == null) nothingToPaste else null
                if (clip != null) {
                    text = if (text.isBlank()) clip else text.trimEnd() + "\n\n" + clip
                }
            }
            PanelButton(
                stringResource(R.string.companion_read_open_app),
                primary = false,
                icon = "open_in_new",
                target = 40,
                onClick = onOpenApp,
            )
            PanelButton(
                stringResource(R.string.companion_read_go),
                primary = true,
                icon = "play_arrow",
                target = 40,
            ) {
                if (text.isNotBlank()) onRead(text.trim())
            }
        }
    }
}

@Composable
fun SourcePanel(
    tool: CompanionTool,
    onGo: (String) -> Unit,
    onClose: () -> Unit,
) {
    val p = LocalNotesPalette.current
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val nothingToPaste = stringResource(R.string.tt_nothing_to_paste)
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focus.requestFocus()
        // El pegar inicial va solo si el campo sigue vacio.
        delay(150)
        if (text.isBlank()) clipboardText(context)?.let { text = it }
    }
    val label = stringResource(toolLabel(tool))

    FloatCard(modifier = Modifier.fillMaxWidth().testTag("bubble-source")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol(
                if (tool == CompanionTool.READ) "volume_up" else "auto_awesome",
                size = 19,
                tint = if (tool == CompanionTool.READ) p.primary else p.ai,
            )
            Spacer(Modifier.width(8.dp))
            NText(label, size = 14, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TouchIcon(
                "close",
                et("Cerrar", "Close"),
                onClick = onClose,
                size = 19,
            )
        }
        NText(
            stringResource(R.string.companion_source_hint),
            size = 13,
            tint = p.sec,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        LibraryInput(
            placeholder = stringResource(R.string.companion_source_field),
            value = text,
            onValueChange = {
                text = it
                message = null
            },
            maxLines = 6,
            minHeight = 96.dp,
            modifier = Modifier.focusRequester(focus),
        )
        message?.let { value ->
            NText(
                value,
                size = 12,
                tint = p.ter,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        FlowChipWrap {
            PanelButton(
                stringResource(R.string.tt_paste),
                primary = false,
                icon = "content_paste",
                target = 40,
            ) {
                val clip = clipboardText(context)
                message = if (clip == null) nothingToPaste else null
                if (clip != null) {
                    text = clip
                }
            }
            PanelButton(
                label,
                primary = true,
                icon = if (tool == CompanionTool.READ) "play_arrow" else "arrow_upward",
                target = 40,
            ) {
                if (text.isNotBlank()) onGo(text.trim())
            }
        }
    }
}

@Composable
fun SendClipPanel(onClose: () -> Unit) {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    var state by remember { mutableStateOf(SendClipState.READING) }
    var text by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (e: IllegalStateException) {
            TechLog.w("clipboard-sync", "send panel without focus", e)
        }
        // Short pause after taking focus before the clipboard is read.
        delay(150)
        val clip: ClipData? = try {
            context.getSystemService(ClipboardManager::class.java)!!.primaryClip
        } catch (e: Exception) {
            null
        }
        text = ClipboardSync.keepable(clip, context)
        val extras: PersistableBundle? = clip?.description?.extras
        state = SendClipRules.start(
            text,
            ClipSyncRules.sensitive(extras),
            ClipboardSync.enabled(context).value,
        )
    }
    LaunchedEffect(state) {
        when (state) {
            SendClipState.SENDING -> {
                state = try {
                    withContext(Dispatchers.IO) {
                        ClipboardSync.sendNow(context, requireNotNull(text))
                    }
                    SendClipState.SENT
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    TechLog.w("clipboard-sync", "send failed", e)
                    SendClipState.FAILED
                }
            }
            SendClipState.SENT -> {
                delay(1400)
                onClose()
            }
            else -> Unit
        }
    }

    FloatCard(
        modifier = Modifier.fillMaxWidth().testTag("bubble-send").focusRequester(focus).focusable(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol(
                if (state == SendClipState.SENT) "check_circle" else "devices",
                size = 19,
                tint = p.primary,
            )
            Spacer(Modifier.width(8.dp))
            NText(
                et("Enviar a tus equipos", "Send to your devices"),
                size = 14,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TouchIcon(
                "close",
                et("Cerrar", "Close"),
                onClick = onClose,
                size = 19,
            )
        }
        // Private clips are never previewed.
        text?.takeIf { state != SendClipState.PRIVATE }?.let { value ->
            NText(
                value.replace('\n', ' '),
                size = 13,
                tint = p.sec,
                maxLines = 2,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        val status = when (state) {
            SendClipState.READING -> et("Leyendo lo que copiaste\u2026", "Reading what you copied\u2026")
            SendClipState.NOTHING -> et(
                "No hay nada copiado. Copia un texto y vuelve a tocar Enviar a tus equipos.",
                "Nothing is copied. Copy a text and tap Send to your devices again.",
            )
            SendClipState.PRIVATE -> et(
                "Lo que copiaste est\u00e1 marcado como privado, as\u00ed que no se env\u00eda.",
                "What you copied is marked as private, so it is not sent.",
            )
            SendClipState.OFF -> et(
                "Activa Sincronizar con tus equipos para enviarlo a tu computadora.",
                "Turn on Sync with your devices to send it to your computer.",
            )
            SendClipState.SENDING -> et("Enviando\u2026", "Sending\u2026")
            SendClipState.SENT -> et(
                "Listo. Lo tienes en el portapapeles de tu computadora si Alrerix est\u00e1 abierto ah\u00ed.",
                "Done. It is on your computer's clipboard while Alrerix is open there.",
            )
            SendClipState.FAILED -> et(
                "No se pudo enviar. Revisa tu conexi\u00f3n y vuelve a intentarlo.",
                "It could not be sent. Check your connection and try again.",
            )
        }
        NText(
            status,
            size = 13,
            tint = if (state == SendClipState.FAILED) p.err else p.ter,
        )
        if (state == SendClipState.OFF || state == SendClipState.FAILED) {
            Spacer(Modifier.height(8.dp))
            FlowChipWrap {
                PanelButton(
                    if (state == SendClipState.OFF) {
                        et("Activar y enviar", "Turn on and send")
                    } else {
                        et("Reintentar", "Retry")
                    },
                    primary = true,
                    icon = "send",
                    target = 40,
                ) {
                    try {
                        if (state == SendClipState.OFF) {
                            ClipboardSync.setEnabled(context, true)
                        }
                        state = SendClipState.SENDING
                    } catch (e: Exception) {
                        TechLog.w("clipboard-sync", "sync not turned on", e)
                        state = SendClipState.FAILED
                    }
                }
            }
        }
    }
}
