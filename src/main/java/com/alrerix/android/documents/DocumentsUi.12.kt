/*
 * Builds two document sheets in Compose: one that asks for a PDF password and one that lists the
 * actions available for the current document. PasswordSheet keeps the typed password and a
 * "remember" flag in remembered state. On submit it hands both values to the view model, which
 * either retries opening the file or replaces the saved password. MoreSheet reads
 * DocumentsViewModel state (draft, unsaved changes, saved password, edit lock) to decide which
 * LibraryAction entries to build, then passes them to ActionSheet. All actions report back through
 * the view model's sheet and notice fields.
 */
package com.alrerix.android.documents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.ActionSheet
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.Verb
import java.io.File

@Composable
private fun PasswordSheet(
    model: DocumentsViewModel,
    view: DocView,
    recent: Boolean,
) {
    // Closing the sheet means setting model.sheet to null; remembering the lambda per model keeps
    // its identity stable across recompositions.
    val drop = remember(model) { { model.sheet = null } }
    // Keyed on view as well as model, so switching to another document resets the typed password
    // to empty.
    val passwordState = remember(model, view) { mutableStateOf("") }
    // Defaults to remembering the password; keyed only on model, so the checkbox choice survives a
    // change of view within the same model.
    val save = remember(model) { mutableStateOf(true) }
    // The lambda reads both states' .value at click time, so it sends what is on screen when the
    // button is pressed, not what was there when the lambda was created.
    val submit = remember(passwordState, save, recent, model, view) {
        {
            // The recent branch does not clear model.sheet itself, unlike the other branch.
            if (recent) model.retryOpen(view, passwordText(passwordState), passwordFlag(save))
            else {
                // Clearing first means any sheet that replacePassword sets is not wiped out
                // afterwards.
                model.sheet = null
                model.replacePassword(view, passwordText(passwordState), passwordFlag(save))
            }
        }
    }
    CompactSheet(
        title = tr("Esta protección usa AES, no PDF clásico", "This file uses AES, not classic PDF"),
        description = if (recent) tr(
            "Android no la abre con contraseña. Explica la limitación y ofrécele elegir otro PDF por si no toca esta.",
            "Android cannot open it with a password. Explain the limit and let him choose another PDF in case this is not the file.",
        ) else tr(
            "Esta sesión ya está bloqueada. Cambia la contraseña guardada o vuelve a escribirla.",
            "This session is already locked. Change the saved password or type it again.",
        ),
        onDismiss = drop,
    ) {
        Text(tr("Límite conocido", "Known limit"), color = AccentYellow, fontWeight = FontWeight.SemiBold)
        Text(tr(
            "Se necesita un lector que abra AES-256 con contraseña y preserve las marcas de la app.",
            "We need a reader that opens password-protected AES-256 and keeps the app's signatures.",
        ))
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Contraseña", "Password")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = passwordFlag(save), onCheckedChange = { save.value = it })
            Column(Modifier.weight(1f)) {
                Text(tr("Recordarla en este teléfono", "Remember it on this phone"))
                Text(tr("Queda cifrada con Android Keystore", "It stays encrypted with Android Keystore"), color = TextMuted)
            }
        }
        // Whitespace-only input such as "   " counts as blank and keeps the button disabled;
        // non-blank text is submitted untrimmed.
        val canTry = passwordText(passwordState).isNotBlank()
        Button(
            onClick = submit,
            enabled = canTry,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (recent) tr("Acepto el límite, intentar", "Accept the limit, try") else tr("Guardar e intentar", "Save and try")) }
    }
}

private fun passwordText(state: MutableState<String>): String = state.value

private fun passwordFlag(state: MutableState<Boolean>): Boolean = state.value

@Composable
fun MoreSheet(
    docs: DocumentsViewModel,
    view: DocView,
) {
    val context = LocalContext.current
    // Saved-password actions exist only for PDFs; because of short-circuiting, hasPassword is
    // never queried for other types.
    val hasSavedPassword = view.pdf && docs.hasPassword(view)
    val actions = buildList {
        // Save appears only when a draft exists, the view is in place and has unsaved changes;
        // otherwise takeIf yields null and nothing is added.
        docs.draft?.takeIf { view.inPlace && docs.unsaved(view) }?.let {
            add(
                LibraryAction(
                    "save",
                    label = tr("Guardar en {0}", "Save as {0}", view.doc.type.label),
                    onClick = remember(docs, view, it) {
                        {
                            docs.sheet = null
                            docs.save(view, it)
                        }
                    },
                )
            )
        }
        // Needs docs.draft to be null, while Save needs a draft, so the two actions never show
        // together.
        if (docs.draft == null) add(
            LibraryAction(
                "note_add",
                label = tr("Agregar a Notas", "Add to Notes"),
                onClick = remember(docs, view) {
                    {
                        docs.sheet = null
                        docs.addToNotes(view)
                    }
                },
            )
        )
        // A copy is offered only for non-PDF documents that have non-blank text.
        if (!view.pdf && view.text.isNotBlank()) add(
            LibraryAction(
                "file_copy",
                label = tr("Guardar una copia como…", "Save a copy as…"),
                onClick = remember(docs, view) { { docs.saveCopy(view) } },
            )
        )
        // Always present; the click swaps this sheet for the report sheet by assigning docs.sheet.
        add(
            LibraryAction(
                "fact_check",
                label = tr("Informe de compatibilidad", "Compatibility report"),
                onClick = remember(docs, view) { { docs.sheet = DocSheet.Report(view) } },
            )
        )
    }
    val otherAffordances = buildList {
        add(
            LibraryAction(
                "open_in_new",
                label = tr("Abrir con otra app", "Open with another app"),
                verb = Verb.Open,
                onClick = remember(docs, view, context) {
                    {
                        // If shared returns null, the click does nothing and posts no notice.
                        docs.shared(view.doc)?.let { file ->
                            launch(
                                context,
                                Intent(Intent.ACTION_VIEW).setDataAndType(
                                    fileUri(context, file),
                                    view.doc.mime ?: "*/*",
                                ),
                                docs,
                            )
                        }
                    }
                },
            )
        )
        if (hasSavedPassword) add(
            LibraryAction(
                "key_off",
                label = tr("Olvidar la contraseña guardada", "Forget the saved password"),
                onClick = remember(docs, view) { { docs.forgetPassword(view) } },
            )
        )
        if (hasSavedPassword) add(
            LibraryAction(
                "password",
                label = tr("Cambiar la contraseña guardada", "Change the saved password"),
                onClick = remember(docs, view) { { docs.replacePassword(view) } },
            )
        )
        // Shown only for editable views without a draft; the icon and label describe the action
        // for the current state, and the click sends the opposite of editLocked.
        if (view.editable && docs.draft == null) add(
            LibraryAction(
                if (view.editLocked) "lock_open" else "lock",
                label = if (view.editLocked) tr("Desbloquear la edición", "Unlock editing")
                else tr("Bloquear la edición", "Lock editing"),
                onClick = remember(docs, view) { { docs.setLocked(view, !view.editLocked) } },
            )
        )
    }
    // Closing goes through docs.closeSheet rather than clearing sheet directly.
    ActionSheet(
        title = view.doc.name,
        subtitle = view.doc.type.label,
        onClose = remember(docs) { docs::closeSheet },
        items = actions,
        affordances = otherAffordances,
    )
}

/**
 * The authority is the package name plus ".note-exports" and must match a FileProvider declared by
 * the app; getUriForFile throws IllegalArgumentException if the file lies outside that provider's
 * configured paths.
 */
private fun fileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.note-exports", file)

// Starts the viewer in a new task and lets it read the shared file's URI.
private fun launch(context: Context, intent: Intent, docs: DocumentsViewModel) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity; the read
        // grant applies to the content URI set as the intent's data.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        // Any failure, including the ActivityNotFoundException raised when no app handles the
        // intent, is logged and shown to the user as an error notice instead of crashing.
        Log.e("Documents", "No app takes the document", e)
        docs.notice = DocNotice(
            tr("Ninguna app del teléfono abre este archivo.", "No app on the phone opens this file."),
            error = true,
        )
    }
}
