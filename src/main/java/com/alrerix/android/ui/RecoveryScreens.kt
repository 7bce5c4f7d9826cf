/*
 * Shows the recovery screens that stand in front of the app's normal content after a data check, a
 * repair or a crash-triggered safe mode. RecoveryGate reads the SafeMode state once per
 * composition and picks a screen: a waiting screen while checking, the wrapped content when there
 * is nothing to report, the repair screen when a repair exists, or otherwise the safe mode screen.
 * It builds every button handler itself and passes them in one RecoveryActions bundle. The
 * handlers write to a single error message that the shown screen displays. Both screens can open
 * PointsSheet, whose picks go back through the gate's handler by timestamp.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.RecoveryPoints

/**
 * Muestra la revisión, la reparación o el modo seguro antes del contenido
 * normal de la app.
 */
@Composable
fun RecoveryGate(content: @Composable () -> Unit) {
    // The context is the key for most remembered handlers below, so a new context rebuilds them.
    val context = LocalContext.current
    // Cada valor se lee una sola vez y se usa desde el val local.
    val repair = SafeMode.repair
    val intro = SafeMode.intro
    // Mientras se revisan los datos solo se muestra la espera.
    if (SafeMode.checking) {
        CheckingSurface()
        return
    }
    // Neither a repair nor a safe mode reason means there is nothing to show, and the app content
    // is composed directly.
    if (repair == null && intro == null) {
        content()
        return
    }
    // Both messages are built on every composition and are used as remember keys, so the handlers
    // that capture them are rebuilt whenever the text changes.
    val storeFailed = et(
        "No se pudo cambiar el punto de recuperación. Revisa el registro técnico.",
        "The recovery point could not change. Check the technical log."
    )
    val undoFailed = et(
        "No se pudo deshacer: lo que guardamos aparte ya no está en el teléfono. " +
            "La reparación sigue como estaba.",
        "The repair could not be undone: what we kept aside is no longer on the " +
            "phone. The repair stays as it was."
    )
    // This one error slot is shared by every handler below and is shown by whichever screen is on.
    // A handler that succeeds sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // With no key, the account is looked up once and kept for as long as the gate stays composed,
    // so onPick can capture it without listing it as a key.
    val account = remember { SafeMode.account(context) }
    // This is keyed on repair, so the list is read again when the repair changes, for example
    // after a successful undo sets it to null. Only the timestamps are kept for the screens, and
    // with no account the list is empty.
    val points = remember(repair) {
        account?.let { RecoveryPoints.points(context, it).map(RecoveryPoints.Point::at) }
            .orEmpty()
    }
    val onClose = remember(context) { { SafeMode.closeRepair(context) } }
    // repair is a key so the lambda always undoes the repair being shown, not the one captured on
    // an earlier composition.
    val onUndo = remember(storeFailed, repair, context, undoFailed) {
        {
            // While the stores are open no change is tried, and the generic recovery point message
            // is shown.
            if (SafeMode.storesOpen()) {
                error = storeFailed
            } else {
                try {
                    // The null checks come first, so undo is never called without both a repair
                    // and an account. If either is missing, or undo returns false, the undo
                    // message is shown and the repair is left in place.
                    error = if (repair != null && account != null &&
                        RecoveryPoints.undo(context, account, repair)
                    ) {
                        // Only a successful undo clears the stored repair. The next composition
                        // then sees repair as null and moves to the safe mode screen or to the
                        // content.
                        SafeMode.replaceRepair(context, null)
                        null
                    } else {
                        undoFailed
                    }
                } catch (e: Exception) {
                    // An exception is logged and reported with the generic message, not with the
                    // undo message.
                    TechLog.e("recovery", "undo failed", e)
                    error = storeFailed
                }
            }
        }
    }
    // The list is read again at the moment of the pick and matched by timestamp. Example: the
    // sheet listed 1000 and 2000 but point 1000 has since gone, so firstOrNull gives null and the
    // error is shown instead of choosing a stale point.
    val onPick = remember(context, storeFailed) {
        { at: Long ->
            // Se vuelve a pedir la lista justo antes de elegir el punto.
            val point = account?.let { RecoveryPoints.points(context, it) }
                ?.firstOrNull { it.at == at }
            if (account == null || point == null || SafeMode.storesOpen()) {
                error = storeFailed
            } else {
                try {
                    // A false result from choose is treated the same as a thrown exception: the
                    // error is set and nothing else changes here.
                    error = if (!SafeMode.choose(context, account, point)) {
                        storeFailed
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    TechLog.e("recovery", "recovery point change failed", e)
                    error = storeFailed
                }
            }
        }
    }
    // The repair is closed before safe mode is turned on.
    val onSafe = remember(context) { { SafeMode.closeRepair(context); SafeMode.set(context, true) } }
    val onNormal = remember(context) { { SafeMode.set(context, false) } }
    val onShare: () -> Unit = remember(context) {
        {
            // Only a non-null result from shareLog is shown as the error, so a share that succeeds
            // leaves any earlier error on screen.
            shareLog(context, TechLog.text(), "recovery")?.let { error = it }
        }
    }
    // The handlers are passed by position, so this order must match the order of the
    // RecoveryActions constructor.
    val actions = RecoveryActions(onClose, onUndo, onPick, onSafe, onNormal, onShare)
    // Sin reparación, el modo seguro necesita un motivo.
    repair?.let { RepairSurface(repair = it, points = points, error = error, actions = actions) }
        ?: SafeModeSurface(
            reason = requireNotNull(intro),
            lastCrash = AppSettings.lastCrash(context),
            points = points,
            error = error,
            actions = actions,
            repaired = SafeMode.repaired
        )
}

/** Pantalla de espera mientras se revisan los datos. */
@Composable
fun CheckingSurface() {
    // Fills the whole screen with a centred spinner and one line of text. The test tag lets tests
    // wait for the check to finish.
    Column(
        modifier = Modifier.fillMaxSize().background(LocalNotesPalette.current.raised)
            .testTag("recovery-checking"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        WaSpinner(color = LocalNotesPalette.current.primary, size = 32.dp)
        NText(
            et("Revisando tus datos en este teléfono…", "Checking your data on this phone…"),
            15,
            LocalNotesPalette.current.sec
        )
    }
}

/** Encabezado con ícono, título y texto. */
@Composable
private fun RecoveryHead(icon: String, tone: Color, background: Color, title: String, body: String, top: Int) {
    // The top padding comes from the caller: the repair screen passes 80 and the safe mode screen
    // passes 70.
    Column(
        modifier = Modifier.padding(start = 24.dp, top = top.dp, end = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A 56 dp rounded tile with a 30 size symbol in the given tone. The callers pass a faint
        // copy of the tone, or a tint, as the tile background.
        Box(
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(background),
            contentAlignment = Alignment.Center
        ) {
            Symbol(icon, size = 30, color = tone)
        }
        NText(title, 20, weight = FontWeight.SemiBold)
        NText(body, 14, LocalNotesPalette.current.sec, lineHeight = 21.7f)
    }
}

/**
 * Primary buttons are filled, 48 dp tall, with 15 semibold text. Secondary ones are 46 dp tall
 * with 14 normal text and a 1 dp border. The label is cut to one line, so long translations do not
 * grow the button.
 */
@Composable
private fun RecoveryButton(label: String, primary: Boolean, tag: String, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Box(
        modifier = Modifier.fillMaxWidth().height(if (primary) 48.dp else 46.dp)
            .clip(Radius.control).background(if (primary) p.primary else p.raised)
            .then(if (primary) Modifier else Modifier.border(1.dp, p.edge, Radius.control))
            .clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        NText(
            label, if (primary) 15 else 14, if (primary) p.onPrimary else p.text,
            weight = if (primary) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1
        )
    }
}

/** Texto de una línea que se puede tocar. */
@Composable
private fun RecoveryLink(label: String, onClick: () -> Unit) {
    // The touch area is widened to 20 dp around the line of text so the link is easy to tap.
    Box(
        modifier = Modifier.fillMaxWidth().touchArea(20.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        NText(label, 14, LocalNotesPalette.current.primary)
    }
}

@Composable
private fun pointName(at: Long, now: Long): String {
    // El día pasa por formatDay y la hora va aparte, en el formato corto del teléfono.
    val locale = LocalConfiguration.current.locales[0]
    // Both days are found in the phone's zone, so "today" follows the local calendar and not UTC.
    val zone = java.time.ZoneId.systemDefault()
    val day = java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val hour = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)
        .format(java.util.Date(at))
    // Example: with now at 10:00 local time, a point at 09:41 the same day reads "today 9:41 AM",
    // a point from the day before reads "yesterday 9:41 AM", and anything older, or any later
    // date, falls through to formatDay followed by the hour.
    return when (day) {
        today -> et("hoy {0}", "today {0}", hour)
        today.minusDays(1) -> et("ayer {0}", "yesterday {0}", hour)
        else -> "${formatDay(at, false)} $hour"
    }
}

/**
 * The caller's now is used for every point name on the screen and in its sheet, so all rows are
 * measured against the same moment.
 */
@Composable
fun RepairSurface(
    repair: RecoveryPoints.Repair,
    points: List<Long>,
    error: String?,
    actions: RecoveryActions,
    now: Long = System.currentTimeMillis()
) {
    // rememberSaveable keeps the sheet open across a configuration change such as a rotation.
    var showPoints by rememberSaveable { mutableStateOf(false) }
    // El botón atrás hace lo mismo que Continuar.
    androidx.activity.compose.BackHandler(onBack = actions.proceed)
    Box(
        modifier = Modifier.fillMaxSize().background(LocalNotesPalette.current.raised),
        contentAlignment = Alignment.TopStart
    ) {
    // The Column scrolls and the sheet below is drawn after it in the same Box, so the sheet sits
    // on top of the scrolled content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .testTag("recovery-repair"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val palette = LocalNotesPalette.current
        // With no databases in the repair there is nothing to undo, so this branch offers only
        // Continue and Share. renamed chooses between the set-aside message and the unfinished
        // check message.
        if (repair.databases.isEmpty()) {
            RecoveryHead(
                "help", palette.warn, palette.warn.copy(alpha = 0.10f),
                if (repair.renamed) {
                    et("Apartamos una base dañada", "We set a damaged database aside")
                } else {
                    et("No pudimos revisar tus datos", "We could not check your data")
                },
                if (repair.renamed) {
                    et(
                        "La base local estaba dañada y no se pudo llevar a la carpeta " +
                            "de recuperación. La dejamos junto a la base, con otro " +
                            "nombre. No se borró nada. Si notas que falta algo, comparte el registro.",
                        "The local database was damaged and could not go to the recovery folder. " +
                            "We left it next to the database under another name. " +
                            "Nothing was deleted. If something looks missing, share the log."
                    )
                } else {
                    et(
                        "Tras un cierre inesperado intentamos revisar la base local " +
                            "y la revisión no terminó. No movimos ni borramos nada. " +
                            "Si notas que falta algo, comparte el registro.",
                        "After an unexpected close we tried to check the local database " +
                            "and the check did not finish. Nothing was moved or deleted. " +
                            "If something looks missing, share the log."
                    )
                },
                top = 80
            )
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
            ) {
                RecoveryButton(
                    label = et("Continuar", "Continue"), primary = true,
                    tag = "recovery-continue", onClick = actions.proceed
                )
                RecoveryButton(
                    label = et("Compartir el registro", "Share the log"),
                    primary = false, tag = "recovery-share", onClick = actions.share
                )
            }
        } else {
            // Three cases, checked in order: a chosen point that failed to copy, an automatic
            // repair whose point failed, and a normal repair. Only the first can be put back with
            // Undo, which its text asks for.
            val incident = if (repair.chosen && repair.pointFailed) {
                et(
                    "No se pudo copiar el punto de recuperación que elegiste. Lo que " +
                        "había antes quedó guardado aparte, sin borrar nada. Toca " +
                        "Deshacer la reparación para devolverlo a su lugar.",
                    "The recovery point you chose could not be copied. What was there " +
                        "before was kept aside, without deleting anything. Tap Undo the " +
                        "repair to put it back."
                )
            } else if (repair.pointFailed) {
                et(
                    "La base local estaba dañada. La guardamos aparte, sin borrar " +
                        "nada, pero no se pudo copiar el punto de recuperación. Lo que " +
                        "ya estaba en tu cuenta vuelve a bajar. Si notas que falta " +
                        "algo, comparte el registro.",
                    "The local database was damaged. We kept it aside, without " +
                        "deleting anything, but the recovery point could not be " +
                        "copied. What was already in your account downloads again. " +
                        "If something looks missing, share the log."
                )
            } else {
                // When the repair used a point its time is named in the message. With no point,
                // the null falls through to the message that says notes download again from the
                // account.
                val at = repair.point
                (
                    if (at != null) {
                        et(
                            "La base local estaba dañada tras un cierre inesperado. " +
                                "Usamos el punto de recuperación de {0} y guardamos " +
                                "aparte lo que no cuadraba.",
                            "The local database was damaged after an unexpected close. " +
                                "We used the recovery point from {0} and kept aside " +
                                "what did not match.",
                            pointName(at, now)
                        )
                    } else {
                        null
                    }
                    ) ?: et(
                    "La base local estaba dañada tras un cierre inesperado y no " +
                        "había un punto de recuperación. La guardamos aparte y tus " +
                        "notas vuelven a bajar de tu cuenta.",
                    "The local database was damaged after an unexpected close and " +
                        "there was no recovery point. We kept it aside and your notes " +
                        "download again from your account."
                )
            }
            // Aviso aparte para lo que no se pudo revisar.
            val doubtfulNote = if (repair.doubtful.isEmpty()) {
                ""
            } else {
                " " + et(
                    "Otra parte no se pudo revisar y quedó como estaba, sin mover " +
                        "ni borrar nada.",
                    "Another part could not be checked and stayed as it was, nothing " +
                        "moved or deleted."
                )
            }
            // The title changes only for a chosen point that failed to copy; every other outcome
            // with databases uses the repaired title.
            RecoveryHead(
                "build_circle", palette.primary, palette.tint,
                if (repair.chosen && repair.pointFailed) {
                    et(
                        "El punto elegido no se pudo copiar",
                        "The chosen point could not be copied"
                    )
                } else {
                    et(
                        "Reparamos tus datos en este teléfono",
                        "We repaired your data on this phone"
                    )
                },
                incident + doubtfulNote, top = 80
            )
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
            ) {
                RecoveryButton(
                    label = et("Continuar", "Continue"), primary = true,
                    tag = "recovery-continue", onClick = actions.proceed
                )
                RecoveryButton(
                    label = et("Deshacer la reparación", "Undo the repair"),
                    primary = false, tag = "recovery-undo", onClick = actions.undo
                )
            }
        }
        // The shared error shows below the buttons and stays until a handler clears it.
        error?.let {
            NText(
                it, 13, LocalNotesPalette.current.err,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp)
            )
        }
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start
        ) {
            // The link is hidden when there are no recovery points, so the sheet never opens
            // empty.
            if (points.isNotEmpty()) {
                RecoveryLink(et("Elegir otro punto de recuperación", "Choose another recovery point")) {
                    showPoints = true
                }
            }
            RecoveryLink(et("Iniciar en modo seguro", "Start in safe mode"), actions.safe)
        }
    }
        if (showPoints) {
            PointsSheet(
                points = points,
                current = repair.point,
                now = now,
                dismiss = { showPoints = false },
                pick = { showPoints = false; actions.choose(it) }
            )
        }
    }
}

/**
 * repaired controls only the sentence about what was kept aside. reason decides whether the text
 * blames two crashes or a manual start.
 */
@Composable
fun SafeModeSurface(
    reason: SafeMode.Reason,
    lastCrash: Pair<Long, String>?,
    points: List<Long>,
    error: String?,
    actions: RecoveryActions,
    // Si la reparación acaba de correr, el texto dice que algo quedó guardado aparte.
    repaired: Boolean = false
) {
    var showPoints by rememberSaveable { mutableStateOf(false) }
    // The back button stays in safe mode, the same as the link at the bottom of the screen.
    androidx.activity.compose.BackHandler(onBack = { SafeMode.continueSafe() })
    Box(
        modifier = Modifier.fillMaxSize().background(LocalNotesPalette.current.raised),
        contentAlignment = Alignment.TopStart
    ) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .testTag("recovery-safe"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val palette = LocalNotesPalette.current
        val kept = if (repaired) {
            et(
                "Lo que estaba dañado quedó guardado aparte, sin borrar nada.",
                "What was damaged was kept aside, nothing was deleted."
            )
        } else {
            et("Tus datos están intactos.", "Your data is intact.")
        }
        // Any reason other than CRASHES gets the manual start text.
        val why = if (reason == SafeMode.Reason.CRASHES) {
            et(
                "La app se cerró dos veces seguidas al abrir. Entramos sin la " +
                    "burbuja ni la última vista. {0}",
                "The app closed twice in a row while opening. We came in without the " +
                    "bubble or the last view. {0}",
                kept
            )
        } else {
            et(
                "Abriste la app en modo seguro. Entramos sin la burbuja ni la " +
                    "última vista. {0}",
                "You opened the app in safe mode. We came in without the bubble or " +
                    "the last view. {0}",
                kept
            )
        }
        RecoveryHead(
            "health_and_safety", palette.warn, palette.warn.copy(alpha = 0.10f),
            et("Modo seguro", "Safe mode"), why, top = 70
        )
        // The crash card shows its time and trace as selectable text, so both can be copied.
        // Without a crash, a 16 dp spacer keeps the buttons at the same distance from the header.
        if (lastCrash != null) {
            val (at, trace) = lastCrash
            Column(
                modifier = Modifier.padding(16.dp).fillMaxWidth().clip(Radius.card)
                    .background(palette.surface).padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                val clock = LocalConfiguration.current
                // La hora sigue el formato corto del teléfono.
                val failedAt = et(
                    "Último fallo: {1} · {0}",
                    "Last failure: {1} · {0}",
                    java.text.DateFormat.getTimeInstance(
                        java.text.DateFormat.SHORT,
                        clock.locales[0]
                    ).format(java.util.Date(at)),
                    formatDay(at, false)
                )
                NText(
                    failedAt, 12, palette.sec,
                    lineHeight = 18f, selectable = true
                )
                NText(trace, 12, palette.sec, lineHeight = 18f, selectable = true)
            }
        } else {
            Spacer(Modifier.height(16.dp))
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
        ) {
            RecoveryButton(
                label = et("Intentar abrir normal", "Try to open normally"),
                primary = true, tag = "recovery-normal", onClick = actions.normal
            )
            RecoveryButton(
                label = et("Compartir el registro", "Share the log"),
                primary = false, tag = "recovery-share", onClick = actions.share
            )
            // This button appears only when recovery points exist, matching the link on the repair
            // screen.
            if (points.isNotEmpty()) {
                RecoveryButton(
                    label = et("Elegir un punto de recuperación", "Choose a recovery point"),
                    primary = false, tag = "recovery-points"
                ) { showPoints = true }
            }
        }
        error?.let {
            NText(
                it, 13, LocalNotesPalette.current.err,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp)
            )
        }
        Box(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            RecoveryLink(et("Seguir en modo seguro", "Stay in safe mode")) { SafeMode.continueSafe() }
        }
    }
        if (showPoints) {
            // current is null, so no row is marked. now is taken when the sheet is composed.
            PointsSheet(
                points = points,
                current = null,
                now = System.currentTimeMillis(),
                dismiss = { showPoints = false },
                pick = { showPoints = false; actions.choose(it) }
            )
        }
    }
}

/**
 * Lists the recovery points in the order given. Each row reports its own timestamp through pick,
 * and closing the sheet goes through dismiss.
 */
@Composable
private fun PointsSheet(
    points: List<Long>,
    current: Long?,
    now: Long,
    dismiss: () -> Unit,
    pick: (Long) -> Unit
) {
    // ownScroll is true because the list inside handles its own scrolling.
    HalfSheet(title = et("Puntos de recuperación", "Recovery points"), onDismiss = dismiss, ownScroll = true) {
        // La lista se desplaza dentro de la hoja sin hacerla crecer más de lo que cabe.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            for (at in points) {
                // A row is marked only when its timestamp exactly equals the current point. A null
                // current leaves every row unmarked.
                val icon = if (current != null && at == current) "radio_button_checked" else "radio_button_unchecked"
                // The pick passes the timestamp, not the point, and the gate looks the point up
                // again before using it.
                OptionRow(LibraryAction(icon, label = pointName(at, now), click = { pick(at) }))
            }
        }
    }
}
