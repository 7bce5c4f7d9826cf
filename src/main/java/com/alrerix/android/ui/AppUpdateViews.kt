/*
 * Builds the Compose views for app updates: a dismissible notice card, a compact required-update
 * bar and a full-screen required-update prompt. Each view takes an UpdateView state, plus an
 * optional version and failure text where it uses them. From these it derives the title, body,
 * button labels and click handlers, so callers pass only state and callbacks. In both the card and
 * the screen, a failure text is shown only while no download or install is running. The screen's
 * explanation comes from requiredReason, chosen by the RequiredWhy value.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Maps one update state onto a single InlineNotice. The title, body, tone, primary action and
 * secondary action are each picked by their own when block over the same flags, so a new
 * UpdateView variant must be handled in every block.
 */
@Composable
fun UpdateNoticeCard(
    version: String?,
    view: UpdateView,
    failure: String?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onCancel: (() -> Unit)?,
) {
    // The safe casts yield null for other variants, so later branches can test the variant and
    // read its fields with one check.
    val updateDownloading = view as? UpdateView.Downloading
    val updateReady = view as? UpdateView.Ready

    // A failure text counts only while not downloading or installing, so a failure string still
    // set during a new attempt does not hide the progress.
    val updateFailed = failure != null && updateDownloading == null && view != UpdateView.Installing

    // Branch order sets priority: failure, then downloading, then ready, then plain availability,
    // each with and without a known version.
    val updateTitle = when {
        updateFailed -> et("No se pudo actualizar", "The update failed")
        updateDownloading != null -> if (version != null) {
            et("Descargando Alrerix {0}", "Downloading Alrerix {0}", version)
        } else {
            et("Descargando la versi\u00f3n nueva", "Downloading the new version")
        }
        updateReady != null -> if (version != null) {
            et("Alrerix {0} lista para instalar", "Alrerix {0} ready to install", version)
        } else {
            et("Versi\u00f3n nueva lista para instalar", "New version ready to install")
        }
        version != null -> et(
            "Alrerix {0} ya est\u00e1 disponible",
            "Alrerix {0} is available",
            version,
        )
        else -> et("Versi\u00f3n nueva de Alrerix", "New Alrerix version")
    }
    val updateGlyph = if (updateFailed) "error" else "system_update"
    val updateBody = when {
        updateFailed -> failure
        // fraction is scaled by 100 and truncated by toInt, so 0.427 shows as 42.
        updateDownloading != null &&
            updateDownloading.fraction != null ->
            et(
                "Descargado {0} %",
                "Downloaded {0}%",
                (updateDownloading.fraction * 100).toInt(),
            )
        updateDownloading != null -> et("Descargando…", "Downloading…")
        view == UpdateView.Installing -> et("Instalando…", "Installing…")
        // onLeave is checked before restart, so a Ready state with both set shows the
        // leave-the-app text.
        updateReady != null && updateReady.onLeave ->
            et(
                "Se instala al salir de la app.",
                "Installs when you leave the app.",
            )
        updateReady != null && updateReady.restart ->
            et(
                "Alrerix se cierra unos segundos y vuelve a abrir. Tus notas se conservan.",
                "Alrerix closes for a few seconds and reopens. Your notes are kept.",
            )
        updateReady != null ->
            et(
                "Se instala encima de esta. Tus notas se conservan.",
                "It installs over this one. Your notes are kept.",
            )
        else ->
            et(
                "Se descarga e instala encima de esta. Tus notas se conservan.",
                "It downloads and installs over this one. Your notes are kept.",
            )
    }
    val updateTone = if (updateFailed) NoticeTone.Error else NoticeTone.Info
    // While downloading, the action is Cancel only when onCancel is given, otherwise there is no
    // button. Installing never has an action. Retry, Restart, Install and Update cover the
    // remaining states.
    val updateAction = when {
        updateDownloading != null ->
            if (onCancel != null) et("Cancelar", "Cancel") else null
        view == UpdateView.Installing -> null
        updateFailed -> et("Reintentar", "Retry")
        updateReady != null && updateReady.restart ->
            et("Reiniciar", "Restart")
        updateReady != null -> et("Instalar", "Install")
        else -> et("Actualizar", "Update")
    }
    // Only the download state routes to onCancel, which may be null to match the missing label.
    // Retry, Restart, Install and Update all call onUpdate.
    val updateOnAction = if (updateDownloading != null) onCancel else onUpdate
    // Later is hidden during download and install. onLater is still passed, but with no label
    // there is nothing to tap.
    val updateSecondary =
        if (updateDownloading == null && view != UpdateView.Installing) {
            et("Después", "Later")
        } else {
            null
        }
    InlineNotice(
        title = updateTitle,
        glyph = updateGlyph,
        modifier = Modifier
            .padding(start = 16.dp, top = 6.dp, end = 16.dp)
            .testTag("apk-update-notice"),
        body = updateBody,
        tone = updateTone,
        actionLabel = updateAction,
        onAction = updateOnAction,
        secondaryLabel = updateSecondary,
        onSecondary = onLater,
    )
}

/**
 * Compact attention-tone notice with a single Update action, and no body or secondary action.
 */
@Composable
fun UpdateRequiredBar(onUpdate: () -> Unit) {
    InlineNotice(
        title = et("Actualizaci\u00f3n obligatoria", "Update required"),
        glyph = "system_update",
        modifier = Modifier
            .padding(start = 16.dp, top = 6.dp, end = 16.dp)
            .testTag("apk-update-required-bar"),
        tone = NoticeTone.Attention,
        actionLabel = et("Actualizar", "Update"),
        onAction = onUpdate,
    )
}

/**
 * Explains why the update is required. Every variant says the new version
 * installs over this one and the notes are kept.
 */
@Composable
private fun requiredReason(
    version: String?,
    why: com.alrerix.android.system.RequiredWhy,
    days: Int,
): String = when (why) {
    com.alrerix.android.system.RequiredWhy.Unsupported ->
        if (version != null) {
            et(
                "Esta versión ya no es compatible. La {0} se instala encima de esta y tus notas se conservan.",
                "This version is no longer supported. {0} installs over this one and your notes are kept.",
                version,
            )
        } else {
            et(
                "Esta versión ya no es compatible. La nueva se instala encima de esta y tus notas se conservan.",
                "This version is no longer supported. The new one installs over this one and your notes are kept.",
            )
        }

    com.alrerix.android.system.RequiredWhy.Urgent ->
        if (version != null) {
            et(
                "La {0} trae un arreglo urgente. Se instala encima de esta y tus notas se conservan.",
                "{0} brings an urgent fix. It installs over this one and your notes are kept.",
                version,
            )
        } else {
            et(
                "La versión nueva trae un arreglo urgente. Se instala encima de esta y tus notas se conservan.",
                "The new version brings an urgent fix. It installs over this one and your notes are kept.",
            )
        }

    // The day count fills {1} when a version is given and {0} when not, because the placeholder
    // indices follow the argument order. With version "2.1" and days 5 the English text begins
    // "2.1 has been waiting for 5 days".
    com.alrerix.android.system.RequiredWhy.Waiting ->
        if (version != null) {
            et(
                "La {0} lleva {1} días esperando. Se instala encima de esta y tus notas se conservan.",
                "{0} has been waiting for {1} days. It installs over this one and your notes are kept.",
                version,
                days,
            )
        } else {
            et(
                "La versión nueva lleva {0} días esperando. Se instala encima de esta y tus notas se conservan.",
                "The new version has been waiting for {0} days. It installs over this one and your notes are kept.",
                days,
            )
        }
}

/**
 * Full-screen prompt shown when an update is mandatory: the reason, an
 * optional failure notice, the update action and an optional way to the notes.
 */
@Composable
fun UpdateRequiredScreen(
    version: String?,
    view: UpdateView,
    failure: String?,
    why: com.alrerix.android.system.RequiredWhy,
    waitingDays: Int,
    onUpdate: () -> Unit,
    onNotes: (() -> Unit)?,
) {
    // p holds the current notes palette, and every colour on this screen is read from it.
    val p = LocalNotesPalette.current
    val avViewDownloading = view as? UpdateView.Downloading
    val avViewInstalling = view == UpdateView.Installing
    // avViewDone is the boolean form of the Ready check, and avViewReady keeps the typed value for
    // reading restart.
    val avViewDone = view is UpdateView.Ready
    val avViewReady = view as? UpdateView.Ready
    val avViewRestart = avViewReady != null && avViewReady.restart

    // The outer column pins the action button and the notes link to the bottom. The inner column
    // takes all remaining height through weight(1f) and scrolls when its content is taller.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.canvas)
            .padding(bottom = 16.dp)
            .testTag("apk-update-required"),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(p.tint2),
                contentAlignment = Alignment.Center,
            ) {
                Symbol(
                    name = "system_update", sizeDp = 28, color = p.primary,
                    filled = false,
                )
            }
            NText(
                text = et(
                    "Actualiza Alrerix para seguir",
                    "Update Alrerix to continue",
                ),
                sizeSp = 20, color = p.text, weight = FontWeight.SemiBold,
            )
            NText(
                text = requiredReason(version, why, waitingDays),
                sizeSp = 15, color = p.sec,
            )
            // Same rule as the card's failure flag: no failure notice while a download or install
            // is running.
            if (failure != null && avViewDownloading == null && !avViewInstalling) {
                InlineNotice(
                    title = et("No se pudo actualizar", "The update failed"),
                    glyph = "error",
                    modifier = Modifier.testTag("apk-update-failure"),
                    body = failure,
                    tone = NoticeTone.Error,
                )
            }
        }

        // Progress labels come first, then Retry, Restart, Install and Update. Because downloading
        // and installing are matched before failure, a failure text never replaces a progress
        // label.
        val avSubmitLabel = when {
            // Inside this branch avViewDownloading is smart-cast non-null, so a fraction of 0.05
            // reads "Downloading… 5%".
            avViewDownloading?.fraction != null ->
                et(
                    "Descargando… {0} %",
                    "Downloading… {0}%",
                    (avViewDownloading.fraction * 100).toInt(),
                )
            avViewDownloading != null -> et("Descargando…", "Downloading…")
            avViewInstalling -> et("Instalando…", "Installing…")
            failure != null -> et("Reintentar", "Retry")
            avViewRestart -> et("Reiniciar", "Restart")
            avViewDone -> et("Instalar", "Install")
            else -> et("Actualizar", "Update")
        }
        // True while a download or install is running. It drops the button icon and is passed
        // positionally to PrimaryButton, both as is and negated.
        val avSubmitting = avViewDownloading != null || avViewInstalling
        // onClick is always onUpdate. Unlike the card, this screen has no cancel path while
        // downloading.
        PrimaryButton(
            label = avSubmitLabel,
            icon = if (avSubmitting) null else "system_update",
            onClick = onUpdate,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .testTag("apk-update-required-action"),
            48,
            avSubmitting,
            true,
            !avSubmitting,
        )
        // Offered while downloading too; disabled only while installing.
        if (onNotes != null) {
            // Disabled only while installing. The text colour switches to p.sec at the same time,
            // so it looks inactive as well as being inactive.
            TextAction(
                onClick = onNotes,
                enabled = !avViewInstalling,
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("apk-update-required-notes"),
            ) {
                NText(
                    text = et("Ver mis notas", "See my notes"),
                    sizeSp = 14, color = if (avViewInstalling) p.sec else p.primary,
                    weight = FontWeight.SemiBold,
                )
            }
        }
    }
}
