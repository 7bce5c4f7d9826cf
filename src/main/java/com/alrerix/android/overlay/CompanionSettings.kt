/*
 * Builds the bubble companion's settings screen: consent and on/off, look and size, auto-write,
 * saved prompts, blocked apps and the history of processes. A `revision` counter in
 * `CompanionSettings` is the shared refresh signal. Every value read from preferences or
 * permissions is remembered under it, and it is bumped after each successful action and on every
 * ON_RESUME, so changes made elsewhere show up again. Prompts follow a separate path: they are
 * read and written through `AssistantRepository` on the IO dispatcher, and `PromptsSettings` has
 * its own revision that triggers a reload. Failures in click handlers and background calls go to
 * `CompanionRuntime.notice` and do not escape the composition.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alrerix.android.R
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.permissions.BubblePermissionEntry
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.GuidedPermissions
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.ui.LibraryInput
import com.alrerix.android.ui.LibrarySlider
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.SettingsGroup
import com.alrerix.android.ui.SettingsRow
import com.alrerix.android.ui.SettingsSection
import com.alrerix.android.ui.et
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Variante y tamaño de la burbuja. */
@Composable
fun BubbleLookSettings() {
    // Shows the variant chips and a size slider; each change goes through `changeBubble`, so a
    // failed preference write becomes a notice.
    val context = LocalContext.current
    val palette = LocalNotesPalette.current
    // Collected as state, so a stored change made from any place recomposes this screen.
    val bubble by OverlayPrefs.bubble(context).collectAsState()
    Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf(
            BubbleVariant.DEFAULT to "Default",
            BubbleVariant.PULSO to "Pulso",
            BubbleVariant.GATO to "Gato",
        ).forEach { (variant, name) ->
            Chip48(name, bubble.variant == variant) {
                changeBubble(context) { it.copy(variant = variant) }
            }
        }
    }
    // The slider works in a 0–100 scale while the stored size lies in 65..150. Keying on
    // `bubble.size` recomputes the local value whenever the stored size changes. Example: a stored
    // size of 150 gives (150-65)/85*100 = 100.
    var size by remember(bubble.size) {
        mutableFloatStateOf((bubble.size - 65) / 85f * 100f)
    }
    // Converts back to the stored unit and truncates. Example: a slider value of 50 gives 65 +
    // 0.5*85 = 107.5, stored as 107.
    val visible = (65f + size / 100f * 85f).toInt()
    val sizeLabel = stringResource(R.string.companion_size_value, visible)
    Row(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        NText(et("Tamaño", "Size"), 13, palette.sec)
        // The second callback only moves local state while dragging. The third one persists the
        // current slider value, converted like `visible`.
        LibrarySlider(size, { size = it }, {
            changeBubble(context) { it.copy(size = (65f + size / 100f * 85f).toInt()) }
        }, modifier = Modifier.weight(1f).semantics {
            contentDescription = sizeLabel
        })
        NText("$visible %", 13, palette.sec)
    }
}

/**
 * Applies `change` to the stored bubble prefs. Any exception becomes a companion notice instead of
 * a crash in a UI callback.
 */
private fun changeBubble(context: Context, change: (BubblePrefs) -> BubblePrefs) {
    try { OverlayPrefs.updateBubble(context, change) }
    catch (error: Exception) { CompanionRuntime.get(context).notice(R.string.companion_error, error) }
}

/**
 * When auto-write is not declared, the row is static and unclickable. Otherwise its on/off text
 * requires both the stored access consent and the accessibility permission.
 */
@Composable
fun AutoWriteRow(declared: Boolean, revision: Int) {
    val context = LocalContext.current
    val title = stringResource(R.string.companion_autowrite_title)
    if (!declared) {
        SettingsRow("keyboard", title,
            stringResource(R.string.companion_autowrite_unavailable))
        return
    }
    // Re-read only when `revision` changes. This is why the parent bumps it on resume, after the
    // user returns from system settings.
    val enabled = remember(revision) {
        OverlayPrefs.hasAccessConsent(context) &&
            GuidedPermissions(context).granted(GuidedPermission.ACCESSIBILITY)
    }
    SettingsRow("keyboard", title,
        stringResource(if (enabled) R.string.companion_autowrite_on else R.string.companion_autowrite_off),
        null, true,
        onClick = {
            try {
                // Consent is recorded, with a null value, only if none exists yet. Then the
                // permission guide opens either way.
                if (!OverlayPrefs.hasAccessConsent(context)) OverlayPrefs.accessConsent(context, null)
                context.startActivity(PermissionGuideActivity.intent(context))
            } catch (error: Exception) {
                CompanionRuntime.get(context).notice(R.string.companion_error, error)
            }
        })
}

/**
 * `loadedPrompts`, when given, seeds the prompt list and skips its first fetch.
 */
@Composable
fun CompanionSettings(loadedPrompts: List<Triple<String, String, String>>? = null) {
    val context = LocalContext.current
    val palette = LocalNotesPalette.current
    val runtime = remember { CompanionRuntime.get(context) }
    val status by runtime.state.collectAsState()
    val bubble by OverlayPrefs.bubble(context).collectAsState()
    // Shared refresh counter. Every `remember(revision)` below re-reads its source when this
    // increments.
    var revision by remember { mutableIntStateOf(0) }
    val hasConsent = remember(revision) { OverlayPrefs.hasConsent(context) }
    val enabled = remember(revision) { OverlayPrefs.isEnabled(context) }
    val autoWrite = remember { AutoWrite.declared(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle. The observer is removed on dispose, so a new lifecycle owner never
    // leaves a stale observer behind.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On each resume, the runtime and bubble host refresh first. Then bumping
                // `revision` re-reads consent, enabled, hidden, blocked apps and auto-write
                // status.
                runtime.refreshOwner(); BubbleHost.refresh(context); revision += 1
            }
        }
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }

    // Ejecuta la acción y refresca los valores recordados; los errores se avisan.
    fun safely(
        runtime: CompanionRuntime,
        action: () -> Unit,
    ) {
        // The action runs first. `revision` is bumped only if it returns normally, so a failed
        // action leaves the remembered values as they were and shows a notice instead.
        try {
            action()
            revision += 1
        } catch (error: Exception) { runtime.notice(R.string.companion_error, error) }
    }

    // Without consent, only the disclosure and the accept/decline choice are shown. The disclosure
    // text depends on whether auto-write is declared.
    if (!hasConsent) {
        SettingsGroup {
            NText(stringResource(if (autoWrite) R.string.companion_disclosure_bubble
                else R.string.companion_disclosure_paste),
                13, palette.sec, modifier = Modifier.padding(top = 14.dp, start = 20.dp, end = 16.dp, bottom = 8.dp))
            Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                PrimaryButton(stringResource(R.string.companion_accept), null, {
                        // Consent is stored before the guide opens. The bump in `safely` then
                        // flips `hasConsent` and switches to the full settings.
                        safely(runtime) {
                            OverlayPrefs.consent(context, true)
                            context.startActivity(PermissionGuideActivity.intent(context))
                        }
                    }, Modifier.weight(1f), 48)
                NText(stringResource(R.string.companion_decline), 14, palette.primary,
                    modifier = Modifier.heightIn(min = 48.dp).clickable {
                        // Declining stores a false consent and also stops the runtime.
                        safely(runtime) { OverlayPrefs.consent(context, false); runtime.disable() }
                    }.padding(horizontal = 12.dp, vertical = 15.dp))
            }
        }
    } else {
        SettingsGroup {
            val title = stringResource(R.string.companion_enabled)
            SettingsRow("bubble_chart", title, stringResource(
                if (autoWrite) R.string.companion_enabled_hint else R.string.companion_enabled_hint_paste),
                toggle = {
                    LibrarySwitch(enabled, {
                        // Turning on stores the flag, unhides the bubble and starts the dictation
                        // service, then opens the guide only if the bubble permission is still
                        // missing. Turning off delegates to `runtime.disable()`.
                        safely(runtime) {
                            OverlayPrefs.setEnabled(context, it)
                            if (it) {
                                // Al reactivarla, la burbuja vuelve a mostrarse aunque estuviera oculta.
                                BubbleHost.setHidden(context, false)
                                OverlayDictationService.start(context)
                                if (GuidedPermissions(context).bubbleMissing()) {
                                    context.startActivity(PermissionGuideActivity.intent(context))
                                }
                            } else runtime.disable()
                        }
                    }, title)
                })
            Box(Modifier.padding(horizontal = 8.dp)) {
                BubblePermissionEntry()
            }
            // The row is hidden while `AutoWrite.connected` is true. Because this is remembered
            // under `revision`, that flag is only re-read on a bump.
            val hidden = remember(revision) { BubbleHost.hidden(context) && !AutoWrite.connected }
            // Si la burbuja quedó oculta, esta fila la vuelve a mostrar.
            if (enabled && hidden) {
                SettingsRow("visibility", stringResource(R.string.system_show_bubble),
                    onClick = {
                        safely(runtime) { BubbleHost.setHidden(context, false) }
                    }, valueColor = palette.primary)
            }
            AutoWriteRow(autoWrite, revision)
            val animateLabel = et("Animar cuando está quieta", "Animate while idle")
            SettingsRow("animation", animateLabel, toggle = {
                LibrarySwitch(bubble.animate, {
                    safely(runtime) { OverlayPrefs.updateBubble(context) { item ->
                        item.copy(animate = it) } }
                }, animateLabel)
            })
            SettingsRow("restart_alt", et("Volver a su lugar", "Move back to its place"),
                valueColor = palette.primary, onClick = {
                    safely(runtime) { OverlayPrefs.resetPosition(context) }
                })

            // Revoking follows the same path as declining, so the screen returns to the consent
            // branch after the bump.
            SettingsRow("restart_alt", stringResource(R.string.companion_revoke),
                valueColor = palette.primary, onClick = {
                    safely(runtime) { OverlayPrefs.consent(context, false); runtime.disable() }
                }
            )
        }
        PromptsSettings(loadedPrompts)
        // Only the lookup is remembered. The sort runs again on each recomposition and gives a
        // stable alphabetical order.
        val blocked = remember(revision) {
            OverlayPrefs.exclusions(context).userBlocked
        }.sorted()
        SettingsSection(stringResource(R.string.companion_blocked))
        SettingsGroup {
            if (blocked.isEmpty()) {
                NText(stringResource(R.string.companion_blocked_empty), 13, palette.ter,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp))
            }
            blocked.forEach { blockedPackage ->
                val label = remember(blockedPackage) {
                    appName(context, blockedPackage)
                }
                SettingsRow("block", label, onClick = {
                    safely(runtime) { OverlayPrefs.block(context, blockedPackage, false) }
                }, toggle = { NText("\u00d7", 18) })
            }
        }
    }
    val revealedId by runtime.revealed.collectAsState()
    // Newest first by `createdAt`. Processes are taken from the runtime state flow, so the list
    // follows every state update.
    val history = status.processes.sortedByDescending { it.createdAt }
    if (history.isNotEmpty()) {
        SettingsSection(stringResource(R.string.companion_history))
        SettingsGroup {
            history.forEach { process ->
                val requester = remember { BringIntoViewRequester() }
                // When a process is marked as revealed, it is scrolled into view once and the mark
                // is cleared. Clearing it keeps the effect from firing again for the same id.
                if (process.id == revealedId) LaunchedEffect(process.id) {
                    requester.bringIntoView()
                    runtime.clearRevealed()
                }
                Column(Modifier.bringIntoViewRequester(requester)
                    .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    NText(stringResource(toolLabel(process.tool)), 15)
                    NText(process.message ?: stringResource(stageLabel(process.stage)), 13, palette.ter)
                    // The extra truncation line appears only if the message is not already that
                    // same text, so it is never shown twice.
                    if (process.truncated && process.message != stringResource(R.string.companion_truncated)) {
                        NText(stringResource(R.string.companion_truncated), 13, palette.ter)
                    }
                    process.result?.let { NText(it, 14, palette.sec) }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top) {
                        if (process.result != null) ProcessAction(palette, R.string.companion_copy) {
                            runtime.copy(process.id)
                        }
                        if (process.canContinue) ProcessAction(palette, R.string.companion_continue) {
                            runtime.continueResult(process.id)
                        }
                        // Reintentar solo con grabación, sin resultado y fuera de la escucha.
                        if (process.captureId != null && process.result == null &&
                            process.stage != CompanionStage.LISTENING)
                            ProcessAction(palette, R.string.companion_retry) { runtime.retry(process.id) }
                    }
                }
            }
        }
    }
}

/** Acción secundaria de una fila, con altura mínima de 48 dp. */
@Composable
private fun ProcessAction(
    palette: NotesPalette,
    label: Int,
    onClick: () -> Unit,
) {
    // The minimum height of 48 dp sits before `clickable`, so the whole padded area is the touch
    // target.
    NText(stringResource(label), 14, palette.primary,
        modifier = Modifier.heightIn(min = 48.dp).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 14.dp))
}

@Composable
private fun PromptsSettings(loaded: List<Triple<String, String, String>>?) {
    val context = LocalContext.current
    val palette = LocalNotesPalette.current
    val runtime = remember { CompanionRuntime.get(context) }
    // Nothing is shown when there is no preloaded list and no capture owner.
    if (loaded == null && CaptureRuntime.owner(context) == null) return
    val revision = remember { mutableIntStateOf(0) }
    val prompts = remember { mutableStateOf(loaded ?: emptyList()) }
    // Runs on first composition and again each time `savePromptSettings` bumps `revision`.
    LaunchedEffect(revision.intValue) {
        // Con instrucciones ya cargadas, la primera pasada no vuelve a leerlas.
        if (loaded != null && revision.intValue == 0) return@LaunchedEffect
        try {
            prompts.value = withContext(Dispatchers.IO) { accountPrompts(context) }
        } catch (error: Exception) {
            runtime.notice(R.string.companion_error, error)
            // A failed fetch empties the list, so the user sees the empty summary instead of stale
            // entries.
            prompts.value = emptyList()
        }
    }
    val scope = rememberCoroutineScope()
    val showPrompts = rememberSaveable { mutableStateOf(false) }
    SettingsSection(stringResource(R.string.companion_prompts))
    SettingsGroup {
        // Resumen con los dos primeros nombres y cuántos más hay.
        val names = prompts.value.map { it.second }
        // Examples: no names gives the empty text. ["A","B"] gives the two names joined by the
        // connector text. ["A","B","C","D"] gives "A, B" followed by the remaining count, 2.
        val summary = when {
            names.isEmpty() -> stringResource(R.string.companion_prompts_empty)
            names.size <= 2 -> names.joinToString(et(" y ", " and "))
            else -> names.take(2).joinToString(", ") +
                et(" y {0} más", " and {0} more", names.size - 2)
        }
        SettingsRow("bolt", stringResource(R.string.companion_your_prompts), summary,
            onClick = { showPrompts.value = !showPrompts.value },
            toggle = { NText("\u203a", 18) })
        if (showPrompts.value) {
            // Tapping an existing prompt row deletes it, because `delete` is true. The new list
            // appears after the reload.
            prompts.value.forEach { (id, name, instruction) ->
                SettingsRow(null, name, instruction, onClick = {
                    savePromptSettings(scope, runtime, context, revision, id, name, instruction, true)
                }, toggle = { NText("\u00d7", 18) })
            }
            val title = rememberSaveable { mutableStateOf("") }
            val instruction = rememberSaveable { mutableStateOf("") }
            Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LibraryInput(stringResource(R.string.companion_prompt_title), title.value,
                    { title.value = it })
                LibraryInput(stringResource(R.string.companion_instruction), instruction.value,
                    { instruction.value = it })
                PrimaryButton(
                    stringResource(R.string.companion_save_prompt),
                    "add",
                    {
                        // Both fields must have non-blank text. The values are trimmed before
                        // saving, and the fields are cleared right away, before the launched save
                        // finishes.
                        if (title.value.isNotBlank() && instruction.value.isNotBlank()) {
                            savePromptSettings(scope, runtime, context, revision, null,
                                title.value.trim(), instruction.value.trim(), false)
                            title.value = ""
                            instruction.value = ""
                        } else runtime.notice(R.string.companion_invalid_input)
                    },
                    Modifier,
                    48,
                )
            }
        }
    }
}

/**
 * Runs the write on IO inside the composition's scope. Only on success does it bump `revision`,
 * which makes `PromptsSettings` re-read the list.
 */
private fun savePromptSettings(scope: CoroutineScope, runtime: CompanionRuntime, context: Context,
    revision: MutableIntState, id: String?, name: String, instruction: String, delete: Boolean): Job =
    scope.launch {
        try {
            withContext(Dispatchers.IO) { savePrompt(context, id, name, instruction, delete) }
            revision.intValue += 1
        } catch (error: Exception) {
            runtime.notice(R.string.companion_error, error)
        }
    }

/**
 * Maps the account's JSON prompt array to (id, name, prompt) triples. `optString` yields an empty
 * string for missing keys, and entries with blank names are dropped.
 */
internal fun accountPrompts(context: Context): List<Triple<String, String, String>> {
    val values = AssistantRepository.account(context).prompts()
    return (0 until values.length()).map { values.getJSONObject(it) }
        .map { Triple(it.optString("id"), it.optString("name"), it.optString("prompt")) }
        .filter { it.second.isNotBlank() }
}

internal fun savePrompt(context: Context, id: String?, name: String, instruction: String, delete: Boolean) {
    val repository = AssistantRepository.account(context)
    // The thread comes from `repository.open` on each save, and the save targets that thread.
    val thread = repository.open(null, context.getString(R.string.companion_space_chat))
    repository.savePrompt(thread, id, name, instruction, delete)
}

/**
 * Does nothing without a capture owner or stored prompts. The local list is cleared only after the
 * migration call returns, so a thrown exception keeps the local prompts for a later attempt.
 */
fun migrateLegacyPrompts(context: Context) {
    val holder = CaptureRuntime.owner(context) ?: return
    val legacyPrompts = OverlayPrefs.prompts(context, holder)
    if (legacyPrompts.isEmpty()) return
    val repository = AssistantRepository.account(context)
    migrateLegacyPrompts(repository, legacyPrompts) {
        repository.open(null, context.getString(R.string.companion_space_chat))
    }
    // Las locales se borran solo después de migrarlas.
    OverlayPrefs.savePrompts(context, holder, emptyList())
}

/**
 * Uploads legacy prompts that the account lacks. A prompt counts as present when both its name and
 * its text match.
 */
fun migrateLegacyPrompts(
    repository: AssistantRepository,
    legacy: List<CompanionPrompt>,
    thread: () -> String,
) {
    val remotePrompts = repository.prompts()
    val remote = (0 until remotePrompts.length())
        .map(remotePrompts::getJSONObject)
        .map { it.optString("name") to it.optString("prompt") }
        .toSet()
    // Example: legacy [(A,x),(A,x),(B,y)] against remote {(B,y)} gives pending [(A,x)]. `distinct`
    // removes the repeated pair.
    val pending = legacy
        .map { it.title to it.instruction }
        .filter { it !in remote }
        .distinct()
    // `thread()` is called only when something is pending, so no thread is opened when there is
    // nothing to upload.
    if (pending.isNotEmpty()) repository.addPrompts(thread(), pending)
}

/** Etiqueta visible de la app, o el nombre del paquete si no está instalada. */
private fun appName(context: Context, packageName: String): String =
    try {
        // Only `NameNotFoundException` falls back to the package name. Any other exception
        // propagates to the caller.
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (error: PackageManager.NameNotFoundException) { packageName }
