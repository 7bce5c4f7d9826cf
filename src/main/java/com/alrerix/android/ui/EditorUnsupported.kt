/*
 * Shows a fallback screen for when the note editor cannot render: a card prompting a WebView
 * update, then the note's saved text shown read-only. The text is fetched once off the main thread
 * through the caller's body lambda and kept in remembered state. That state stays null until
 * loading ends, so the text line appears only afterwards. The button handler tries a market URI
 * first and then the web store page. Only if both fail does it set a remembered flag that reveals
 * manual update steps.
 */
package com.alrerix.android.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the editor shows when it cannot render: a one-tap path to update
 * Android System WebView from the store, plus the saved text as a plain
 * read-only line, loaded from the caller's [body].
 */
@Composable
fun EditorUnsupported(body: suspend () -> String, modifier: Modifier = Modifier) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Null means still loading. A failed load becomes an empty string instead, so null and "" must
    // stay distinct.
    var text by remember { mutableStateOf<String?>(null) }
    /** Set when neither the store nor a browser could be opened, so the user
     *  is told how to update instead. */
    var noStore by remember { mutableStateOf(false) }
    // Keyed on Unit, the load runs once when this enters composition. A different body passed on a
    // later recomposition is not read again.
    LaunchedEffect(Unit) {
        text = try {
            // body() runs on the IO dispatcher so a slow read doesn't block the UI thread. Its
            // result goes through readableText before being stored.
            withContext(Dispatchers.IO) { readableText(body()) }
        } catch (e: Exception) {
            // Errors are logged and turned into "", which the blank check below renders as the
            // empty-note message. Without this, the screen would stay with no text line.
            Log.e("LocalEditor", "Saved text unavailable", e)
            ""
        }
    }

    // verticalScroll comes before padding, so the 20dp padding sits inside the scrolling content.
    // The background covers the whole area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.canvas)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("editor-unsupported"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        NexusCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NText(
                    et("Actualiza Android System WebView para editar",
                        "Update Android System WebView to edit"),
                    size = 15, weight = FontWeight.SemiBold,
                )
                NText(
                    et("Mientras tanto, lee la nota aquí. No se pierde nada.",
                        "Meanwhile, read the note here. Nothing is lost."),
                    size = 13, color = palette.sec,
                )
                PrimaryButton(
                    et("Actualizar en la tienda", "Update in the store"),
                    "system_update",
                    onClick = {
                        // Try the store first, then the web store page; every
                        // attempt is guarded so a missing handler doesn't crash.
                        val marketIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.webview"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            // startActivity throws when no installed app handles the market URI.
                            // Any such failure falls through to the https attempt.
                            context.startActivity(marketIntent)
                        } catch (_: Exception) {
                            try {
                                // This opens the same details page over https, which any browser
                                // can open. FLAG_ACTIVITY_NEW_TASK on both intents lets
                                // startActivity work even when LocalContext is not an Activity.
                                context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                                // No store, no browser: show the manual instructions.
                                Log.e("LocalEditor", "No store or browser to update WebView", e)
                                // Nothing resets this while the composable stays in composition. A
                                // later tap that succeeds still leaves the instructions showing.
                                noStore = true
                            }
                        }
                    },
                )
                if (noStore) {
                    NText(
                        et("Este teléfono no tiene tienda ni navegador para abrirla. Actualiza Android System WebView desde los ajustes del sistema.",
                            "This phone has no store or browser to open it. Update Android System WebView from the system settings."),
                        size = 13, color = palette.sec,
                        modifier = Modifier.testTag("editor-unsupported-no-store"),
                    )
                }
            }
        }
        // The saved text as a plain read-only line, once loaded.
        text?.let {
            // ifBlank covers an empty note, whitespace-only text and a failed load alike. For
            // example, "" and "  " both render the empty-note message.
            NText(
                it.ifBlank { et("Esta nota está vacía.", "This note is empty.") },
                size = 16, modifier = Modifier.testTag("editor-unsupported-text"),
            )
        }
    }
}
