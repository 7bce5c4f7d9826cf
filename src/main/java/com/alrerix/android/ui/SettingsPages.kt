package com.alrerix.android.ui

import android.provider.Settings

import android.net.Uri

import android.content.Intent

import android.content.ActivityNotFoundException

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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.platform.testTag
import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.BuildConfig
import com.alrerix.android.audio.MicChoice
import com.alrerix.android.audio.MicInput
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.runtime.MutableState
import com.alrerix.android.meeting.MeetAccountTrial
import com.alrerix.android.meeting.MeetingSessions
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.system.SystemEntry
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Brush

// Lookup table that maps each skin to its display name.
private val skinNames = mapOf(
    Skin.Original to "Original",
    Skin.Canopy to "Canopy",
    Skin.RoseAtelier to "Rose Atelier",
    Skin.MidnightNavy to "Midnight Navy",
    Skin.SignalOrange to "Signal Orange",
    Skin.CodeDeck to "Code Deck",
    Skin.MangaMargin to "Manga Margin",
)

/*
 * Builds the account settings page from a SettingsModel and sends every tap to a callback in
 * SettingsActions, so the page keeps no state of its own and only changes when the model does.
 * Each text goes through et with a Spanish and an English string, and colours come from
 * LocalNotesPalette. The avatar column, plan and account groups, email section and footer note
 * are emitted one after another with no wrapping container. They therefore stack inside whatever
 * layout the caller places AccountPage in.
 */
// Account screen: avatar with change and remove actions, the plan and account groups, and a note.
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
    // Credits, the plan and its pages, then the account rows with sign-out.
    AccountPage(identity, model, actions, palette)

    // Receives the same model and actions, and is placed after the plan and account groups.
    EmailSection(model, actions)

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

/*
 * Builds the account settings page from two groups. The first shows the credits block and rows for
 * plan, spending history, action costs and weekly usage. The second holds account rows that mostly
 * hand off to web paths. All navigation goes through SettingsActions: open for in-app pages, url
 * or web for web paths. The composable keeps no state of its own and reads only its parameters and
 * the LocalPlayEdition composition local.
 */
@Composable
private fun AccountPage(
  identity: AccountIdentity,
  model: SettingsModel,
  actions: SettingsActions,
  palette: NotesPalette,
) {
  SettingsGroup {
    // Drawn whether or not usage has loaded; the failure flag and current time come straight from
    // the model.
    CreditsBlock(
      usage = model.usage,
      failed = model.usageFailed,
      sheet = false,
      modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
      now = model.now,
    )

    // En la edición de Play el plan abre su propia página; fuera de ella abre
    // la de facturación, con un enlace aparte para comparar planes en la web.
    val usage = model.usage
    // The plan row exists only once usage is loaded; with null usage the group starts with the
    // history row after the credits block.
    if (usage != null) {
      val onPlay = LocalPlayEdition.current
      // A positive nextResetAt is read as the renewal time. A value of 0L or below selects the
      // non-renewing starter-credits text.
      val renews =
        if (usage.nextResetAt > 0L) {
          et("Se renueva el {0}", "Renews on {0}", formatDay(usage.nextResetAt, false, true))
        } else et("Créditos iniciales que no se renuevan", "Starter credits that do not renew")
      // Only the Play branch shows a chevron; the other branch puts the Compare link in the
      // trailing slot instead.
      if (onPlay) {
        SettingsRow(
          "workspace_premium",
          et("Plan ", "Plan ") + planName(usage.plan),
          renews,
          chevron = true,
          onClick = { actions.open(SettingsPage.Plan) },
        )
      } else {
        SettingsRow(
          "workspace_premium",
          et("Plan ", "Plan ") + planName(usage.plan),
          renews,
          onClick = { actions.open(SettingsPage.Billing) },
        ) {
          // This Row has its own clickable, so tapping Compare calls url instead of the row's
          // onClick. The 48dp minimum height keeps it a full touch target, and the test tag lets
          // UI tests find it.
          Row(
            Modifier.heightIn(min = 48.dp)
              .clickable { actions.url("/dashboard/billing") }
              .padding(start = 8.dp)
              .testTag("plan-compare"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
          ) {
            SettingsValue(et("Comparar", "Compare"))
            Symbol("open_in_new", 16, palette.primary)
          }
        }
      }
    }
    SettingsRow(
      "receipt_long",
      et("Historial de gastos", "Spending history"),
      chevron = true,
      onClick = { actions.open(SettingsPage.Usage) },
    )
    SettingsRow(
      "price_check",
      et("Cuánto cuesta cada acción", "What each action costs"),
      et("Cuánto te alcanza con tu saldo", "What your balance covers"),
      chevron = true,
      onClick = { actions.open(SettingsPage.Costs) },
    )

    SettingsRow(
      "monitoring",
      et("Tu uso", "Your usage"),
      et(
        "Palabras dictadas y tiempo ahorrado en 7 días",
        "Words dictated and time saved in 7 days",
      ),
      chevron = true,
      onClick = { actions.open(SettingsPage.YourUsage) },
    )
  }

  SettingsGroup(mono = true) {
    // listOfNotNull drops a null email, leaving only the "on the web" text. When an email is
    // present, the two parts are joined with " · ".
    SettingsRow("mail", et("Correo", "Email"), listOfNotNull(identity.email, et("en la web", "on the web")).joinToString(" · "), onClick = { actions.web("/dashboard/account") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    SettingsRow("key", et("Contraseña", "Password"), et("Se cambia en la web", "Changed on the web"), onClick = { actions.web("/reset") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    SettingsRow("hub", et("Conexiones MCP", "MCP connections"), et("Tokens para conectar otras IA · en la web", "Tokens to connect other AI · on the web"), onClick = { actions.web("/dashboard/mcp") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    // Has no onClick; the check symbol is only a static indicator.
    SettingsRow(
      "sync",
      et("Preferencias sincronizadas", "Synced preferences"),
      et(
        "Formato, vistas y favoritos viajan con tu cuenta",
        "Formatting, views and favorites travel with your account",
      ),
    ) {
      Symbol("check", 15, palette.ink3)
    }
    // Uses the error tint like sign-out and opens the same web path as the email row.
    SettingsRow(
      "delete",
      et("Borrar cuenta", "Delete account"),
      et(
        "Se confirma en la web con tu correo. Tienes 14 días para conservarla",
        "Confirmed on the web with your email. You have 14 days to keep it",
      ),
      tint = palette.err,
      onClick = { actions.web("/dashboard/account") },
    ) {
      Symbol("open_in_new", 15, palette.err)
    }
    // Passes actions.signOut itself as the click handler, without wrapping it in a new lambda.
    SettingsRow("logout", et("Cerrar sesión", "Sign out"), tint = palette.err, onClick = actions.signOut)
  }
}

/*
 * Two private settings composables. The first builds a grid of skin tiles and a Light/Dark/System
 * tab strip; both read their current choice from ThemeController and write the user's pick back
 * through it with the given Context. The second shows an accessibility row whose subtitle sums up
 * two flags read from AppSettings.
 */
@Composable
private fun appearanceThemeSection(context: Context) {
    BoxWithConstraints(Modifier.padding(horizontal = 8.dp, vertical = 14.dp)) {
        val cell = 92.dp
        // The column count is how many 92dp cells fit in the width, clamped to 2..4. For example,
        // 300dp gives 3 columns, and 150dp gives 1, which is raised to 2.
        val columns = (maxWidth / cell).toInt().coerceIn(2, 4)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Skin.entries.chunked(columns).forEach { rowSkins ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    rowSkins.forEach { skin ->
                        SkinTile(skin, ThemeController.skin == skin,
                            Modifier.weight(1f)) { ThemeController.setSkin(context, skin) }
                    }
                    // Pads a short last row with weighted spacers so its tiles stay as wide as
                    // tiles in full rows. For example, 5 skins in 3 columns leaves 1 spacer.
                    repeat(columns - rowSkins.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
    val modes = listOf(ThemeMode.Light to et("Claro", "Light"),
        ThemeMode.Dark to et("Oscuro", "Dark"),
        ThemeMode.System to et("Sistema", "System"))
    Box(Modifier.padding(top = 2.dp)) {
        // indexOfFirst returns -1 when the current mode is not in the list, and coerceAtLeast(0)
        // then selects the first tab.
        PillTabs(
            modes.map { it.second },
            modes.indexOfFirst { it.first == ThemeController.mode }.coerceAtLeast(0),
            48,
            tabHeight = 40,
            fontSize = 14,
            onSelect = { ThemeController.set(context, modes[it].first) }
        )
    }
}

@Composable
private fun contrastAndMotionRow(context: Context) {
    // remember has no keys, so both flags are read once when the row enters composition and later
    // changes are not seen until it re-enters.
    val highContrast = remember { AppSettings.highContrast(context) }
    val reduceMotion = remember { AppSettings.reducedMotion(context) }
    // Only active flags are joined. With neither flag on, detail is empty and the subtitle gets no
    // separator suffix.
    val detail = buildList {
        if (highContrast) add(et("contraste alto activo", "high contrast on"))
        if (reduceMotion) add(et("animaciones apagadas", "animations off"))
    }.joinToString(", ")
    SettingsRow("accessibility_new",
        et("Contraste y movimiento", "Contrast and motion"),
        et("Sigue los ajustes de accesibilidad de Android", "Follows the Android accessibility settings")
            + if (detail.isEmpty()) "" else " · $detail") {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

/*
 * Renders a single skin preview tile for the settings pages. The tile is a miniature mock-up drawn
 * in the tile skin's own palette, matched to the current dark setting. Its frame and label react
 * to the selection state, while tapping is left to the caller's onClick.
 */
// Draws one selectable skin tile: a framed swatch with colour bars and the skin's label beneath it.
@Composable
private fun SkinTile(
    skin: Skin,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Only the skin comes from the tile, while dark comes from the live palette, so every preview
    // follows the screen's current light or dark mode.
    val tilePalette = notesPalette(skin = skin, dark = palette.dark)
    // The same label is used for the screen-reader description and for the caption under the
    // swatch.
    val label = skinNames.getValue(skin)
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics {
                // Screen readers then announce which tile is the current choice, not just its
                // name.
                selected = active
                contentDescription = label
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border uses the app palette rather than the tile palette, so the selection highlight
        // looks the same on every tile. Children of this Box stack at its top-start corner, so
        // each shape is placed by its start and top padding.
        Box(
            modifier = Modifier
                .size(width = 78.dp, height = 56.dp)
                .clip(Radius.row)
                .background(tilePalette.canvas)
                .border(
                    width = if (active) 2.dp else 1.dp,
                    color = if (active) palette.primary else palette.edge,
                    shape = Radius.row,
                ),
        ) {
            // The three top bars span x 8–38, 42–54 and 58–70 with 4dp gaps. That leaves an 8dp
            // right margin inside the 78dp frame.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp)
                    .size(width = 30.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.primary),
            )
            Box(
                modifier = Modifier
                    .padding(start = 42.dp, top = 8.dp)
                    .size(width = 12.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.accent2),
            )
            Box(
                modifier = Modifier
                    .padding(start = 58.dp, top = 8.dp)
                    .size(width = 12.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.accent3),
            )
            // The card runs from x 8 to 70, in line with the bars, and from y 20 to 48, leaving
            // 8dp below it in the 56dp frame.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 20.dp)
                    .size(width = 62.dp, height = 28.dp)
                    .clip(RoundedCornerShape(WaTokens.Radius.r6))
                    .background(tilePalette.raised)
                    .border(1.dp, tilePalette.edge, RoundedCornerShape(WaTokens.Radius.r6)),
            ) {
                // The two text lines, 34dp and 24dp wide, sit 8dp apart inside the card and show
                // the skin's main and tertiary text colours.
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 6.dp)
                        .size(width = 34.dp, height = 4.dp)
                        .clip(Radius.pill)
                        .background(tilePalette.text),
                )
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 14.dp)
                        .size(width = 24.dp, height = 4.dp)
                        .clip(Radius.pill)
                        .background(tilePalette.ter),
                )
            }
        }
        // maxLines = 1 keeps every tile the same height whatever the skin name's length.
        NText(
            text = label,
            size = 12,
            weight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/*
 * Builds the General settings page in Compose as grouped rows: app language, welcome replay,
 * per-module visibility, system notifications, usage sharing and a beta picker. Each row reads its
 * current value from AppSettings during composition and writes changes back through AppSettings
 * setters that take the context. Navigation is left to the caller through SettingsActions and
 * openLanguage, whose defaults let the page render without any wiring.
 */
@Composable
fun GeneralPage(
    actions: SettingsActions = SettingsActions(),
    openLanguage: () -> Unit = {},
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    SettingsGroup {
        SettingsRow(
            icon = "language",
            label = et("Idioma de la app", "App language"),
            detail = if (AppSettings.languageSupported) {
                null
            } else {
                et(
                    "En esta versión de Android la app usa el idioma del sistema",
                    "On this Android version the app uses the system language",
                )
            },
            onClick = openLanguage,
            enabled = AppSettings.languageSupported,
        ) {
            // The shown value is found by matching the stored language against the first item of
            // each appLanguages pair; a stored value with no match falls back to the first entry's
            // label.
            if (AppSettings.languageSupported) {
                SettingsValue(
                    appLanguages().firstOrNull { it.first == AppSettings.appLanguage(context) }
                        ?.second
                        ?: appLanguages().first().second,
                )
            }
        }
        SettingsRow(
            icon = "school",
            label = et("Volver a ver la bienvenida", "See the welcome again"),
            detail = et("Empieza aquí, aprende haciendo", "Start here, learn by doing"),
            chevron = true,
            onClick = actions.welcome,
        )
    }
    SettingsSection(et("Navegación", "Navigation"))
    SettingsGroup {
        // Order matters here: the list index is passed to AppSettings as the module key, so
        // reordering entries changes which stored setting each switch controls.
        val modules = listOf(
            "note_stack" to L.Notes,
            "task_alt" to L.Tasks,
            "view_kanban" to L.Flows,
            "hub" to L.Graph,
        )
        modules.forEachIndexed { index, (icon, id) ->
            val label = t(id)
            SettingsRow(
                icon = icon,
                label = label,
            ) {
                // The first module (Notes) is always shown and has no switch.
                if (index == 0) {
                    NText(
                        et("Siempre", "Always"),
                        14,
                        palette.ter,
                        maxLines = 1,
                    )
                } else {
                    val visible = AppSettings.moduleVisible(index)
                    LibrarySwitch(
                        checked = visible,
                        onCheckedChange = remember(context, index) { { next: Boolean -> AppSettings.setModuleVisible(context, index, next) } },
                        label = label,
                    )
                }
            }
        }
        SettingsRow(
            icon = "restart_alt",
            label = et("Restablecer módulos", "Reset modules"),
            onClick = remember(context) { { AppSettings.resetModules(context) } },
        )
    }
    SettingsSection(et("Sistema", "System"))
    SettingsGroup {
        SettingsRow(
            icon = "notifications",
            label = et("Notificaciones", "Notifications"),
            detail = et(
                "Recordatorios, procesos y avisos · en Ajustes de Android",
                "Reminders, processes and notices · in Android settings",
            ),
            onClick = remember(context) { { openNotificationSettings(context) } },
            trailing = {
                Icon(
                    imageVector = Icons.Default.ExitToApp,
                    contentDescription = null,
                    tint = LocalNotesPalette.current.ter,
                    modifier = Modifier.size(14.dp),
                )
            },
        )
        val usageTitle = stringResource(R.string.usage_share_title)
        SettingsRow(
            icon = "query_stats",
            label = usageTitle,
            detail = stringResource(R.string.usage_share_body),
            onClick = remember(context) { { AppSettings.setShareUsage(context, !AppSettings.shareUsage) } },
        ) {
            val shareUsage = AppSettings.shareUsage
            LibrarySwitch(
                checked = shareUsage,
                onCheckedChange = remember(context) { { next: Boolean -> AppSettings.setShareUsage(context, next) } },
                label = usageTitle,
            )
        }
    }
    SettingsSection(et("Funciones beta", "Beta features"))
    SettingsGroup {
        // The beta row is ExperimentalFormatsRow, which takes the context directly.
        ExperimentalFormatsRow(context)
    }
}

/**
 * Opens Android's notification settings for this app. Where that screen is missing, the app's
 * details page is opened instead.
 */
private fun openNotificationSettings(context: Context) {
    val notifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(notifications)
    } catch (_: ActivityNotFoundException) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/*
 * Builds three pieces of the Compose settings UI: a row that toggles experimental document
 * formats, a sheet for choosing the app language, and the About page. The toggle reads its state
 * from AppSettings.experimentalDocuments and writes it back through setExperimentalDocuments with
 * the context. The language sheet lists tag and label pairs and saves the chosen tag through
 * setAppLanguage. AboutPage stacks three grouped blocks under section titles.
 */
/**
 * Tapping the row and flipping the switch both end in one setExperimentalDocuments call. The row
 * inverts the current value, and the switch passes the value it reports.
 */
@Composable
private fun ExperimentalFormatsRow(
    context: Context,
) {
    val title = et("Más formatos de texto", "More text formats")
    Box(
        modifier = Modifier.testTag("settings-experimental-document-formats"),
    ) {
        val message =
            et("Muestra formatos cuya compatibilidad completa aún no se ha verificado. Los originales nunca se convierten silenciosamente.", "Show formats whose complete compatibility has not been verified yet. Originals are never converted silently.")
        SettingsRow(
            icon = "science",
            title = title,
            subtitle = message,
            onClick = {
                AppSettings.setExperimentalDocuments(
                    context,
                    !AppSettings.experimentalDocuments
                )
            },
            endContent = {
                LibrarySwitch(
                    checked = AppSettings.experimentalDocuments,
                    onCheckedChange = { enabled: Boolean ->
                        AppSettings.setExperimentalDocuments(
                            context,
                            enabled
                        )
                    },
                    checkedContentDescription = title,
                )
            },
        )
    }
}

/**
 * The system-default entry comes first, and it is the only label passed through et. Every other
 * label is written in its own language, so it reads the same whatever the UI language is.
 */
@Composable
private fun appLanguages(): List<Pair<String, String>> =
    listOf(
        "" to et("Del sistema", "System default"),
        "es" to "Español",
        "en" to "English",
        "it" to "Italiano",
        "ru" to "Русский",
        "uk" to "Українська",
        "pt-BR" to "Português (Brasil)",
        "de" to "Deutsch",
        "fr" to "Français",
        "id" to "Bahasa Indonesia",
        "tr" to "Türkçe",
        "ko" to "한국어",
        "zh-Hans" to "简体中文",
    )

@Composable
fun LanguageSheet(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Read once, so the checked mark stays on the language the sheet was opened with.
    val current =
        remember { AppSettings.appLanguage(context) }
    HalfSheet(
        title = et("Idioma de la app", "App language"),
        onDismiss = onDismiss,
        scrollable = true,
        content = {
            appLanguages().forEach { (tag, label) ->
                val icon =
                    if (tag == current) "radio_button_checked" else "radio_button_unchecked"
                // The sheet is dismissed first, and then the tag is saved.
                val select: () -> Unit = {
                    onDismiss()
                    AppSettings.setAppLanguage(
                        context,
                        tag
                    )
                }
                OptionRow(
                    action = LibraryAction(
                        icon = icon,
                        label = label,
                        click = select,
                    ),
                )
            }
        },
    )
}

/**
 * The info group has no section title and is the only group given the palette from
 * LocalNotesPalette. Diagnostics and Legal each follow under their own title, in that order.
 */
@Composable
fun AboutPage(
    model: SettingsModel,
    actions: SettingsActions,
) {
    val palette = LocalNotesPalette.current
    // The info group, then Diagnostics under its title.
    AboutPage(model, actions, palette)
    SettingsSection(title = et("Legal", "Legal"))
    SettingsGroup {
        AboutLegalGroup(actions)
    }
}

/*
 * Builds the About page's Legal rows and an audio page that lists microphone inputs and records
 * the chosen one. Every Legal row hands its tap to the supplied SettingsActions, which either opens
 * a web target or moves to another settings page. The audio page observes the saved key from MicChoice and re-queries inputs when devices change.
 * Taps go back through MicChoice.pick, and the rows show whatever MicChoice.key emits.
 */
/** The Legal group's rows: licences and privacy on the web, and the open-source page. */
@Composable
private fun AboutLegalGroup(actions: SettingsActions) {
    SettingsRow("gavel", et("Licencias y privacidad", "Licenses and privacy"), onClick = remember(actions) { { actions.web("/privacy") } })
    SettingsRow(
        "code",
        stringResource(R.string.settings_open_source),
        if (LocalPlayEdition.current) {
            stringResource(R.string.settings_open_source_detail_store)
        } else {
            stringResource(R.string.settings_open_source_detail)
        },
        divider = true,
        onClick = remember(actions) { { actions.open(SettingsPage.OpenSource) } },
    )
}

// Settings → Audio — pick the microphone for dictation/notes.
@Composable
fun AudioPage(inputs: (() -> List<MicInput>)? = null) {
    val palette = localNotesPalette.current
    val context = LocalContext.current
    // With no keys, remember runs init once while the page stays composed. It runs before
    // MicChoice.key is collected on the next line.
    remember { MicChoice.init(context) }
    val saved by MicChoice.key.collectAsState()
    // Bumped on device plug/unplug so the list refreshes even when the saved
    // choice is unchanged.
    var inputsRev by remember { mutableStateOf(0) }
    // Watch device changes unless the caller supplies its own list.
    if (inputs == null) {
        // With a Unit key the callback is registered once per entry into composition. It is
        // unregistered on dispose so that it no longer writes inputsRev after the page leaves.
        DisposableEffect(Unit) {
            val am = context.getSystemService(AudioManager::class.java)
            val cb = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(added: Array<out android.media.AudioDeviceInfo>?) { inputsRev++ }
                override fun onAudioDevicesRemoved(removed: Array<out android.media.AudioDeviceInfo>?) { inputsRev++ }
            }
            // Posting callbacks to the main looper keeps the inputsRev writes on the main thread.
            am?.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
            onDispose { am?.unregisterAudioDeviceCallback(cb) }
        }
    }
    // The list is rebuilt when the inputs lambda or inputsRev changes. For example, plugging in a
    // headset moves inputsRev from 0 to 1, and the list is queried again.
    val list = remember(inputs, inputsRev) { inputs?.invoke() ?: MicChoice.inputs(context) }
    // A saved choice whose device isn't in the visible list is surfaced as a
    // trailing greyed row so it can be cancelled. Omit it when a live row
    // already represents that key.
    val offlineKey = saved?.takeIf { config -> list.none { it.key == config } }
    SettingsSection(stringResource(R.string.mic_choice_settings_microphone))
    SettingsGroup {
        list.forEachIndexed { i, option ->
            val active = saved == option.key
            SettingsRow(
                "mic",
                option.label,
                divider = i < list.lastIndex || offlineKey != null,
                value = if (active) stringResource(R.string.mic_choice_badge_active) else null,
                onClick = { MicChoice.pick(context, option) },
            )
        }
        // Tapping the greyed row passes the same saved key to MicChoice.pick again.
        offlineKey?.let { key ->
            SettingsRow(
                leading = "mic",
                title = context.getString(R.string.mic_choice_offline_saved),
                greyed = true,
                value = context.getString(R.string.mic_choice_badge_offline),
                onClick = { MicChoice.pick(context, MicInput(key, MicChoice.labelOf(context, key))) },
            )
        }
    }
    // Hint under the microphone list.
    NText(
        stringResource(R.string.mic_choice_settings_hint),
        size = 13,
        color = palette.ter,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp).testTag("settings-audio-hint"),
    )
    // Meeting sessions list.
    MeetingSessionsGroup()
}

/*
 * Renders two settings pieces: a microphone list where each input is a radio-style row and the
 * current key gets a check mark, and a meetings group whose row toggles an inline bot sessions
 * section. Tapping a microphone hands the input to MicChoice.pick. A non-null saved choice adds an
 * extra row after the live inputs.
 */
@Composable
private fun audioPageContent(
    inputs: List<MicInput>,
    savedChoice: String?,
    selectedKey: State<String>,
    context: Context,
    choice: MicChoice,
    palette: NotesPalette
) {
    Column(Modifier.testTag("settings-audio-mics")) {
        for (input in inputs) {
            // Reading selectedKey.value here ties each row to that State, so the rows recompose
            // when it changes; with keys "a" and "b" and a selected value of "b", only the second
            // row shows the check.
            val isSelected = input.key == selectedKey.value
            // Each microphone is exposed to accessibility as a radio button
            Box(Modifier.semantics {
                selected = isSelected
                role = Role.RadioButton
            }) {
                SettingsRow(
                    icon = "mic",
                    title = input.label,
                    onClick = { choice.pick(context, input) }
                ) {
                    if (isSelected) Symbol("check", size = 20, tint = palette.primary)
                }
            }
        }
        // This row is appended after the listed inputs whenever savedChoice is non-null, with its
        // label resolved through labelOf.
        if (savedChoice != null) {
            // The saved microphone is no longer available but still shown as the current choice
            Box(Modifier.semantics {
                selected = true
                role = Role.RadioButton
            }) {
                SettingsRow(
                    icon = "mic",
                    title = choice.labelOf(context, savedChoice),
                    description = stringResource(R.string.mic_choice_settings_missing),
                    selected = false
                ) {
                    // The check uses palette.ter rather than palette.primary, which sets this row
                    // apart from the live inputs.
                    Symbol("check", size = 20, tint = palette.ter)
                }
            }
        }
    }
}

@Composable
fun MeetingSessionsGroup() {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Plain remember keeps the toggle only while this composable stays in composition, so it
    // starts collapsed again after leaving it.
    var expanded by remember { mutableStateOf(false) }
    SettingsSection(et("Reuniones de Zoom y Meet", "Zoom and Meet meetings"))
    SettingsGroup {
        SettingsRow(
            icon = "video",
            title = et("Ver sesiones de reunión", "View meeting sessions"),
            description = et(
                "Abre la carpeta local de archivos del bot; no se importan al finalizar reunión",
                "Open the bot's local file folder; nothing is imported when a meeting ends"
            ),
            expanded = expanded,
            onClick = { expanded = !expanded }
        ) {
            Symbol("chevron_right", size = 18, tint = palette.onSurfaceVariant)
        }
        // The sessions content is composed only while expanded, so nothing of it is built while the
        // group is collapsed.
        if (expanded) {
            meetingSessionsGroupContent(context, remember { mutableStateOf(false) }, palette)
        }
    }
}

/*
 * Builds two settings areas in Compose: a meeting-sessions group with a sign-out row and an
 * optional account-trial toggle, and a notifications section with a bubble-notice switch. Each
 * toggle reads its starting value from a preferences helper into remembered state. A change is
 * written back through that helper first, and only then does the state update so the row redraws.
 * The sign-out row's done flag is a MutableState owned by the caller, so how long it lasts depends
 * on the caller.
 */
@Composable
private fun meetingSessionsGroupContent(context: Context, state: MutableState<Boolean>, palette: NotesPalette) {
    Box(modifier = Modifier.testTag("settings-meeting-sessions")) {
        val closeTitle = et("Cerrar sesión de Zoom y Google", "Sign out of Zoom and Google")
        // While the flag is true, the row shows the confirmation text and a check mark; before
        // that, it explains what tapping does.
        val closeMessage = if (state.value) {
            et(
                "Listo. La próxima reunión te pedirá entrar otra vez.",
                "Done. The next meeting will ask you to sign in again.",
            )
        } else {
            et(
                "Borra la sesión que guardan las reuniones que abres dentro de Hushbox.",
                "Clears the session kept by the meetings you open inside Hushbox.",
            )
        }
        // A tap clears the stored sessions and then sets the flag to true. Nothing here sets it
        // back to false, so the row stays confirmed for as long as the caller keeps that state.
        SettingsRow(
            icon = "logout",
            title = closeTitle,
            message = closeMessage,
            action = {
                if (state.value) {
                    Symbol(name = "check", size = 20, tint = palette.ok)
                }
            },
            onClick = {
                MeetingSessions.clear(context)
                state.value = true
            },
        )
    }

    val trial = MeetAccountTrial.texts(context)
    // Null texts hide the trial row entirely. A pair supplies the title and message.
    if (trial != null) {
        val (title, message) = trial
        // The value is read once when this row enters composition. Later changes made elsewhere
        // are not picked up.
        var checked by remember { mutableStateOf(MeetAccountTrial.on(context)) }
        SettingsRow(
            icon = "account_circle",
            title = title,
            message = message,
            action = {
                Box(modifier = Modifier.testTag("settings-meet-account-trial")) {
                    LibrarySwitch(
                        checked = checked,
                        onChange = {
                            accountTrialChanged(context, { checked = it }, it)
                        },
                        label = title,
                    )
                }
            },
            onClick = { accountTrialChanged(context, { checked = it }, !checked) },
        )
    }
}

/**
 * Both the switch and a tap on the row come through here; the row tap passes the negated current
 * value. The preference is stored before the local state changes.
 */
private fun accountTrialChanged(context: Context, setChecked: (Boolean) -> Unit, value: Boolean) {
    MeetAccountTrial.set(context, value)
    setChecked(value)
}

/**
 * The meeting sessions group's switch change (MeetingSessionsToggle): stores the account-trial
 * choice, then sets the switch state.
 */
internal fun MeetingSessionsGroupChange(context: Context, state: MutableState<Boolean>, enabled: Boolean) =
    accountTrialChanged(context, { state.value = it }, enabled)

@Composable
fun BubbleNoticeSetting() {
    val context = LocalContext.current
    // Only shown while the bubble is enabled; follows changes to that preference live.
    var bubbleOn by remember { mutableStateOf(OverlayPrefs.isEnabled(context)) }
    // The effect is keyed on context, so the listener is unregistered on dispose or when the
    // context changes.
    DisposableEffect(context) {
        val listener = OverlayPrefs.watchEnabled(context) { bubbleOn = it }
        onDispose { OverlayPrefs.stopWatching(context, listener) }
    }
    // Returning early drops the remembered state below. When the bubble is turned on again, the
    // notice flag is read afresh.
    if (!bubbleOn) return

    val shown = remember { mutableStateOf(SystemEntry.noticeShown(context)) }
    val label = stringResource(R.string.settings_bubble_notice)
    SettingsSection(et("Notificaciones", "Notifications"))
    SettingsGroup {
        // The row and its switch store the choice through SystemEntry.setNotice.
        bubbleNoticeSettingContent(label, context, shown)
    }
}

/*
 * Builds the bubble notice row of the settings screen, plus a helper that returns a String state's
 * value. Tapping the row and toggling its trailing switch both go through one change function and
 * share one MutableState. That function asks SystemEntry.setNotice to store the choice and shows
 * an error notice when the call returns false.
 */
private fun audioPageValue(state: State<String>): String = state.value

// Saves the bubble notice preference; the switch state only changes when the system accepted it.
internal fun bubbleNoticeSettingChange(context: Context, state: MutableState<Boolean>, enabled: Boolean) {
    if (!SystemEntry.setNotice(context, enabled)) {
        InAppNotices.show(context.getString(R.string.notes_local_error), error = true)
        return
    }
    state.value = enabled
}

@Composable
private fun bubbleNoticeSettingContent(s: String, context: Context, state: MutableState<Boolean>) {
    SettingsRow(
        icon = "notifications",
        label = s,
        sub = stringResource(R.string.settings_bubble_notice_sub),
        onClick = remember(context) {
            {
                // Tapping the row inverts the current value, so a row showing true asks the system
                // for false.
                val next = !state.value
                bubbleNoticeSettingChange(context, state, next)
            }
        },
        trailing = {
            Box(Modifier.testTag("settings-bubble-notice")) {
                // Reading the state here redraws the switch whenever the change function accepts a
                // new value.
                val enabled = state.value
                val onCheckedChange = remember(context) { { checked: Boolean -> bubbleNoticeSettingChange(context, state, checked) } }
                LibrarySwitch(checked = enabled, onCheckedChange = onCheckedChange, contentDescription = s)
            }
        },
    )
}

/*
 * Builds two settings screens in Compose: an email-preferences section and an appearance page.
 * EmailSection reads the email prefs and the saving and failed flags from SettingsModel, and draws
 * one EmailSwitch per preference. Each EmailSwitch wraps a SettingsRow with a trailing
 * LibrarySwitch, and both send changes through the SettingsActions callbacks. AppearancePage shows
 * the skin and theme-mode pickers, which persist through ThemeController, and the contrast and
 * motion row. All colors come from LocalNotesPalette.
 */
@Composable
private fun EmailSection(model: SettingsModel, actions: SettingsActions) {
    val p = LocalNotesPalette.current
    val prefs = model.emails
    // The switches are ready only when prefs have loaded and no save is in flight. For example,
    // with prefs present and emailsSaving true, ready is false, so both switches are disabled and
    // dimmed until the save finishes.
    val ready = prefs != null && !model.emailsSaving
    SettingsSection(androidx.compose.ui.res.stringResource(R.string.account_emails_title))
    SettingsGroup {
        // The offers switch is always shown. While prefs is null it is unchecked and, because
        // ready is false, it cannot be changed.
        EmailSwitch(
            icon = "mail",
            title = androidx.compose.ui.res.stringResource(R.string.account_emails_offers),
            sub = androidx.compose.ui.res.stringResource(R.string.account_emails_offers_sub),
            checked = prefs?.offers ?: false,
            ready = ready,
            tag = "account-marketing",
            change = actions.offers,
        )
        // The first-week row is drawn only when prefs has loaded and firstWeek is non-null. A null
        // value hides the row entirely rather than showing it unchecked.
        prefs?.firstWeek?.let { first ->
            EmailSwitch(
                icon = "calendar_month",
                title = androidx.compose.ui.res.stringResource(R.string.account_emails_first_week),
                sub = androidx.compose.ui.res.stringResource(R.string.account_emails_first_week_sub),
                checked = first,
                ready = ready,
                tag = "account-first-week",
                change = actions.firstWeek,
            )
        }
    }
    // The failure text appears only when loading failed and no prefs are held. If a prefs object
    // is already present, a later failure leaves the switches visible and shows no error.
    if (model.emailsFailed && prefs == null) {
        NText(
            text = androidx.compose.ui.res.stringResource(R.string.account_emails_load_failed),
            style = 12,
            color = p.err,
            modifier =
            Modifier
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .testTag("account-emails-failed"),
        )
    }
}

@Composable
private fun EmailSwitch(
    icon: String,
    title: String,
    sub: String,
    checked: Boolean,
    ready: Boolean,
    tag: String,
    change: (Boolean) -> Unit,
) {
    // The lambda is keyed on checked and change, so the row click is rebuilt whenever the state
    // flips and always sends the inverse of the current value. For example, checked true calls
    // change(false). Without these keys, the lambda would keep a stale checked value.
    val onToggle = remember(checked, change) { { change(!checked) } }
    SettingsRow(
        icon = icon,
        title = title,
        sub = sub,
        enabled = ready,
        onClick = onToggle,
        trailing = {
            // Dimmed while the prefs are not ready.
            Box(Modifier
                .testTag(tag)
                .graphicsLayer { alpha = if (ready) 1f else 0.45f }) {
                // The switch is handed change directly, so a tap on the switch and a tap on the
                // row both report through the same callback.
                LibrarySwitch(checked, change, title, ready)
            }
        },
    )
}

@Composable
fun AppearancePage() {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    SettingsSection(et("Piel", "Skin"))
    SettingsGroup {
        appearanceThemeSection(context)
    }
    SettingsSection(et("Detalles", "Details"))
    SettingsGroup {
        contrastAndMotionRow(context)
    }
}

/*
 * Builds the About settings page from a SettingsModel snapshot, reading version, lastCrash and
 * safeMode, holding no state of its own and sending every tap to SettingsActions. The first
 * GroupCard shows app identity, release notes and APK updates, and the second shows crash status,
 * the technical log and the safe-mode switch.
 */
// About page: app identity and version, then app status, technical log and safe mode.
@Composable
private fun AboutPage(model: SettingsModel, actions: SettingsActions, palette: NotesPalette) {
    SettingsGroup {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 14.dp)
        ) {
            // The badge is clipped before its background is drawn, so the gradient follows the
            // Radius.row shape; swapping clip and background would paint square corners.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(44.dp)
                    .clip(Radius.row)
                    .background(Brush.linearGradient(BrandInk.gradient))
            ) { BrandSymbol(size = 27, color = BrandInk.white) }
            // weight(1f) lets this column take all the width left after the 44 dp badge and the 12
            // dp spacing.
            Column(modifier = Modifier.weight(1f)) {
                NText("Alrerix ${model.version}", size = 15, weight = FontWeight.SemiBold)
                NText(
                    et("Versión instalada en este teléfono", "Version installed on this phone"),
                    size = 12,
                    color = palette.ter
                )
            }
        }
        // Unlike the other rows, this one sets drillIn and moves to another settings page through
        // actions.open instead of calling an action directly.
        SettingsRow(
            icon = "history",
            title = et("Novedades", "What's new"),
            subtitle = et("Lo que cambió en cada versión", "What changed in each version"),
            drillIn = true,
            onClick = { actions.open(SettingsPage.WhatsNew) }
        )
        // ApkUpdateRow takes no arguments, so it gets nothing from model or actions here.
        ApkUpdateRow()
    }
    SettingsSection(title = et("Diagnóstico", "Diagnostics"))
    SettingsGroup {
        // Day of the last recorded crash, if any.
        val crashDay = model.lastCrash?.let { formatDay(it.first, true) }
        SettingsRow(
            icon = "monitor_heart",
            title = et("Estado de la app", "App status"),
            subtitle = if (crashDay == null) {
                et("Todo en orden · sin fallos registrados", "All good · no failures recorded")
            } else {
                et(
                    "La app se cerró por un error el {0}. Si se repite, comparte el registro técnico.",
                    "The app closed because of an error on {0}. If it happens again, share the technical log.",
                    crashDay
                )
            }
        )
        SettingsRow(
            icon = "description",
            title = et("Registro técnico", "Technical log"),
            subtitle = et("Revísalo y compártelo con soporte si algo falla", "Review it and share it with support if something fails"),
            onClick = actions.techLog,
            trailing = { SettingsChevron() }
        )
        // Only one safe-mode row is shown, and its click passes the opposite of model.safeMode, so
        // the row always offers to leave the current mode.
        if (model.safeMode) {
            SettingsRow(
                icon = "restart_alt",
                title = et("Volver al modo normal", "Back to normal mode"),
                subtitle = et("La app está en modo seguro", "The app is in safe mode"),
                onClick = { actions.safeMode(false) },
                trailing = { SettingsChevron() }
            )
        } else {
            SettingsRow(
                icon = "restart_alt",
                title = et("Reiniciar en modo seguro", "Restart in safe mode"),
                subtitle = et(
                    "Si la app no abre bien",
                    "If the app does not open well"
                ),
                onClick = { actions.safeMode(true) },
                trailing = { SettingsChevron() }
            )
        }
    }
}
