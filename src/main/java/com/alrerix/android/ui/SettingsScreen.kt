/*
 * The Settings host on the Account tab: a header with the way back and the page's title over the
 * settings page the shell asked for. The home page lists the other pages; each page is drawn by
 * its own Settings page composable from the view model's account, usage and trial state.
 */
package com.alrerix.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The title shown over [page]. */
@Composable
private fun settingsTitle(page: SettingsPage): String = when (page) {
    SettingsPage.Home -> et("Ajustes", "Settings")
    SettingsPage.Account -> et("Cuenta", "Account")
    SettingsPage.Appearance -> et("Apariencia", "Appearance")
    SettingsPage.Audio -> et("Audio", "Audio")
    SettingsPage.Bubble -> et("Burbuja", "Bubble")
    SettingsPage.General -> et("General", "General")
    SettingsPage.About -> et("Acerca de", "About")
    SettingsPage.Plan -> et("Plan", "Plan")
    SettingsPage.Billing -> et("Facturación", "Billing")
    // Usage and Costs share one title, so the header reads the same on both pages.
    SettingsPage.Usage, SettingsPage.Costs -> et("Consumo", "Usage")
    SettingsPage.YourUsage -> et("Tu uso", "Your usage")
    SettingsPage.WhatsNew -> et("Novedades", "What's new")
    // OpenSource keeps its own title even though AboutPage draws its body, so the header still
    // tells the two pages apart.
    SettingsPage.OpenSource -> et("Código abierto", "Open source")
}

/**
 * Shows [page]. [onSetPage] moves to another page and [onBack] leaves Settings; a non-home
 * [adminSettingsAutoOpenPage] is opened as soon as the host appears. [onResendEntityBodies]
 * uploads what is still only on the phone, [onResetData] opens the technical log and
 * [onShowWelcome] replays the welcome guide.
 */
@Composable
internal fun SettingsScreen(
    model: AppViewModel,
    page: SettingsPage,
    adminSettingsAutoOpenPage: SettingsPage,
    onSetPage: (SettingsPage) -> Unit,
    onBack: () -> Unit,
    onResendEntityBodies: () -> Unit,
    onResetData: () -> Unit,
    onShowWelcome: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Photo loading and email saves are launched from callbacks into this scope, so they run
    // outside composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Resolved here so the coroutine started by the picker receives a ready-made failure message.
    val photoFailed = et("No se pudo leer la foto.", "The photo could not be read.")
    // Keyed only on the requested page, so it runs once per new request. For example, with Plan
    // requested while Home shows, it calls onSetPage(Plan) once, and going back to Home later does
    // not reopen Plan.
    LaunchedEffect(adminSettingsAutoOpenPage) {
        // Home and the page already shown are skipped, which keeps the effect from reopening the
        // current page.
        if (adminSettingsAutoOpenPage != SettingsPage.Home && adminSettingsAutoOpenPage != page) onSetPage(adminSettingsAutoOpenPage)
    }
    // GetContent hands back null when the picker is dismissed, so only a chosen image starts
    // loadAvatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { loadAvatar(model, photoFailed, context, uri) }
    }
    // On Home this leaves Settings; on any other page it climbs one step to page.parent. The
    // header arrow and system back share this path.
    val back = { if (page == SettingsPage.Home) onBack() else onSetPage(page.parent) }
    // System back goes through the same back path as the arrow in the header.
    PlaceBackHandler(null) { back() }
    // Set by GeneralPage's callback and cleared by the sheet at the end.
    var languageOpen by remember { mutableStateOf(false) }
    // Kept across recreation so the chosen usage range survives. A value of 0 means the current
    // period (see the since value below).
    var range by rememberSaveable { mutableIntStateOf(0) }
    // A null here means not loaded yet. Each Failed flag below marks a load that threw for its
    // page.
    var billing by remember { mutableStateOf<BillingInfo?>(null) }
    var billingFailed by remember { mutableStateOf(false) }
    var charges by remember { mutableStateOf<List<CreditCharge>?>(null) }
    var chargesFailed by remember { mutableStateOf(false) }
    var emails by remember { mutableStateOf<EmailPrefs?>(null) }
    var emailsFailed by remember { mutableStateOf(false) }
    // True only while an email choice is being sent, so the account page can show that a save is
    // under way.
    var emailsSaving by remember { mutableStateOf(false) }
    // Billing is read when its page opens, the charges of the chosen range on the plan and usage
    // pages, the email choices on the account page.
    LaunchedEffect(page, range) {
        // A change of page or range cancels the running load and starts this block again for the
        // new pair.
        try {
            if (page == SettingsPage.Billing) billing = PlanData.billing(context)
            else if (page == SettingsPage.Account) emails = EmailPrefs.load(context)
            else if (page in listOf(SettingsPage.Plan, SettingsPage.Usage, SettingsPage.Costs)) {
                // A positive range counts days back from now. For example, range 7 gives now − 7 ×
                // 86,400,000 ms, which is 604,800,000 ms earlier. With range 0, the usage period
                // start is used when positive, otherwise 31 days back.
                val since = if (range > 0) System.currentTimeMillis() - range * 86_400_000L
                else model.usage?.periodStart?.takeIf { it > 0 } ?: (System.currentTimeMillis() - 31 * 86_400_000L)
                charges = PlanData.charges(context, since)
            }
        } catch (e: CancellationException) {
            // Cancellation from a page or range change is passed on. If it were caught below, it
            // would wrongly set a failure flag and log it.
            throw e
        } catch (failure: Exception) {
            TechLog.e("plan", "plan data unavailable", failure)
            // The flag is picked by page; the else branch covers Plan, Usage and Costs, the only
            // other pages that load here.
            when (page) {
                SettingsPage.Billing -> billingFailed = true
                SettingsPage.Account -> emailsFailed = true
                else -> chargesFailed = true
            }
        }
    }
    // An email choice is shown once the account took it.
    val saveEmails = { change: suspend () -> Unit, next: EmailPrefs? ->
        scope.launch {
            emailsSaving = true
            try {
                change()
                emails = next
            } catch (e: CancellationException) {
                throw e
            } catch (failure: Exception) {
                TechLog.e("account", "email choice not saved", failure)
            } finally {
                // Cleared in finally so the saving state ends whether the change succeeded or
                // failed.
                emailsSaving = false
            }
        }
    }
    // Rebuilt on every recomposition from the state above. `lastCrash` and `releases` are read
    // once and remembered. While charges are still null, `aiRates` is computed from an empty list,
    // and `aiRatesFailed` follows `chargesFailed`.
    val settings = SettingsModel(
        identity = model.account, usage = model.usage, usageFailed = model.usageFailed,
        lastCrash = remember { AppSettings.lastCrash(context) }, billing = billing, billingFailed = billingFailed,
        charges = charges, chargesFailed = chargesFailed, range = range,
        aiRates = CreditReach.aiRates(charges.orEmpty()), aiRatesFailed = chargesFailed,
        releases = remember { WhatsNew.read(context) }, safeMode = SafeMode.active,
        emails = emails, emailsFailed = emailsFailed, emailsSaving = emailsSaving,
    )
    // Both `web` and `url` open the page through `openWeb`. `share` sends plain text through the
    // system chooser. `techLog` is wired to `onResetData`, which opens the technical log.
    val actions = SettingsActions(
        back = back,
        open = onSetPage,
        changePhoto = { picker.launch("image/*") },
        removePhoto = { model.setAvatar(null) },
        web = { url -> openWeb(context, model, url) },
        signOut = { model.signOut() },
        share = { text ->
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
        },
        techLog = onResetData,
        url = { url -> openWeb(context, model, url) },
        welcome = onShowWelcome,
        copy = { text -> copyText(context, text) },
        setRange = { range = it },
        safeMode = { on -> SafeMode.set(context, on) },
        offers = { on -> saveEmails({ updateOffers(context, on) }, emails?.withOffers(on)) },
        firstWeek = { on -> saveEmails({ EmailPrefs.setFirstWeek(context, on) }, emails?.copy(firstWeek = on)) },
    )
    Column(Modifier.fillMaxSize().testTag("settings")) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow runs the same `back` as system back.
            Box(Modifier.clickable(onClick = back).padding(8.dp)) { Symbol("arrow_back", 22, palette.text) }
            NText(settingsTitle(page), 20, palette.text, FontWeight.SemiBold)
        }
        // Only the page body scrolls; the header row above stays in place.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            when (page) {
                SettingsPage.Home -> {
                    SettingsGroup {
                        // The home rows are drawn in this order, each with a chevron and opening
                        // its page through `onSetPage`.
                        listOf(
                            SettingsPage.Account to "person",
                            SettingsPage.Appearance to "palette",
                            SettingsPage.Audio to "mic",
                            SettingsPage.Bubble to "bubble_chart",
                            SettingsPage.General to "settings",
                            SettingsPage.Plan to "workspace_premium",
                            SettingsPage.About to "info",
                        ).forEach { (target, icon) ->
                            SettingsRow(icon = icon, title = settingsTitle(target), chevron = true, onClick = { onSetPage(target) })
                        }
                    }
                    // The upload row appears only while something is pending, and its value shows
                    // how many.
                    if (model.entityPending > 0) {
                        SettingsGroup {
                            SettingsRow(
                                icon = "cloud_upload",
                                title = et("Subir lo pendiente", "Upload what is pending"),
                                value = model.entityPending.toString(),
                                onClick = onResendEntityBodies,
                            )
                        }
                    }
                }
                SettingsPage.Account -> AccountPage(settings, actions)
                SettingsPage.Appearance -> AppearancePage()
                SettingsPage.Audio -> AudioPage()
                // The Bubble page stacks the companion settings over the bubble notice setting.
                SettingsPage.Bubble -> { com.alrerix.android.overlay.CompanionSettings(); BubbleNoticeSetting() }
                SettingsPage.General -> GeneralPage(actions) { languageOpen = true }
                // About and OpenSource share one page body, with only the header title differing.
                SettingsPage.About, SettingsPage.OpenSource -> AboutPage(settings, actions)
                SettingsPage.Plan -> PlanPage(settings, actions)
                SettingsPage.Billing -> BillingPage(settings, settings.billing, settings.billingFailed, actions)
                // Usage receives the loaded charges and can change the range, which reruns the
                // load effect above. Costs gets only the settings model.
                SettingsPage.Usage ->
                    UsagePage(settings, settings.charges, settings.chargesFailed, settings.range, actions.setRange)
                SettingsPage.Costs -> CostsPage(settings)
                SettingsPage.YourUsage -> YourUsagePage()
                SettingsPage.WhatsNew -> WhatsNewPage(settings.releases.orEmpty())
            }
        }
    }
    // Drawn outside the scrolling column. Dismissing the sheet clears `languageOpen`.
    if (languageOpen) LanguageSheet { languageOpen = false }
}
