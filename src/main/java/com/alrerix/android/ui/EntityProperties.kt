/*
 * Shares one nullable editor request with all descendants through a static composition local, so
 * any of them can open a property editor by setting its value. The host lays out that content
 * above a panel for the current request, and a null value shows no panel.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.alrerix.android.properties.propertyHasValue
import com.alrerix.android.flows.tr
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.alrerix.android.R
import com.alrerix.android.local.AccountScope
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PROPERTY_KINDS
import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyMutationRepository
import com.alrerix.android.properties.SnapshotStatus
import com.alrerix.android.properties.cancelOutboxObserver
import com.alrerix.android.properties.combinedPropertyChange
import com.alrerix.android.properties.isEntityMigrating
import com.alrerix.android.properties.networkOnline
import com.alrerix.android.properties.observeCatalog
import com.alrerix.android.properties.observeEntity
import com.alrerix.android.properties.observeOutbox
import com.alrerix.android.properties.reconciledStatus
import com.alrerix.android.properties.toPropertyField
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.propertyCreatedDay
import com.alrerix.android.properties.propertyEdited
import com.alrerix.android.properties.propertyEditedDay
import com.alrerix.android.properties.propertyIcon
import com.alrerix.android.properties.propertyValueLabel
import com.alrerix.android.work.NotesSyncWorker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Without a provider, readers get a default state that no panel displays, so only descendants of
 * PropertyEditorHost can open an editor.
 */
internal val LocalPropertyEditor: ProvidableCompositionLocal<MutableState<PropertyEditorRequest?>> =
    staticCompositionLocalOf { mutableStateOf<PropertyEditorRequest?>(null) }

/** Provides the editor request state to its content and shows the requested
 * property editor panel below that content. */
@Composable
internal fun PropertyEditorHost(
    holder: MutableState<PropertyEditorRequest?> = remember { mutableStateOf(null) },
    content: @Composable () -> Unit,
) {
    // Because the local is static, swapping the holder instance recomposes all content, while
    // changing holder.value does not.
    CompositionLocalProvider(LocalPropertyEditor provides holder) {
        Column(
            Modifier.fillMaxSize().background(LocalNotesPalette.current.surface),
        ) {
            // weight(1f) gives the content the height left after the panel is measured, which
            // keeps the panel at the bottom.
            Box(Modifier.weight(1f)) { content() }
            // Reading holder.value here makes the host recompose whenever a request is set or
            // cleared.
            holder.value?.let { request ->
                // Keyed by the state so a new request gets a fresh panel
                key(request.state) {
                    PropertyEditorPanel(
                        request.state, request.field, request.create,
                        request.onSelect, request.onBack, request.onDismiss,
                    )
                }
            }
        }
    }
}

/*
 * Builds a PropertyState for one entity under the current account and attaches its edit callbacks
 * (persist, save, retry, resolve, refresh, more). On launch it loads the repository and saved
 * draft, marks the state ready, refreshes, and then keeps watching sync state and pending
 * mutations. That stream sets the pending flag, error code and status. Every write goes through
 * rememberPropertiesWrite with one Mutex shared for that entity and account, so writes run one at
 * a time.
 */
@Composable
internal fun rememberProperties(entity: PropertyEntity): PropertyState {
    val context: Context = LocalContext.current.applicationContext
    val account = NotesRepository.account(context)
    // The state and the mutex are keyed on both entity and account, so switching either one starts
    // over with a fresh state and a fresh lock.
    val state = remember(entity, account) { PropertyState(entity) }
    val scope = rememberCoroutineScope()
    val writeMutex = remember(entity, account) { Mutex() }
    val persist: (JSONObject) -> Unit = remember(state, scope, writeMutex, account, context, entity) {
        { current ->
            val draft = JSONObject(current.toString())
            state.draft = draft
            // Several editors may be open at once, so the drafts map holds one entry per field.
            val draftKey = draft.optJSONObject("field")?.optString("key")
            // A draft with no "field" object still replaces state.draft but leaves the per-field
            // map unchanged.
            if (draftKey != null) {
                state.drafts = state.drafts + (draftKey to draft)
            }
            rememberPropertiesWrite(scope, writeMutex, context, account, state, null, false) {
                requireNotNull(state.repository).saveDraft(entity, draft)
            }
        }
    }
    state.persist = persist
    val save: (PropertyField, Any?, Boolean, Boolean, () -> Unit) -> Unit =
        remember(state, scope, writeMutex, account, context, entity) {
            { field, value, expected, clear, clearEditor ->
                val expectedRevision =
                    state.snapshot.rows.firstOrNull { it.field.key == field.key }?.revision ?: 0L
                rememberPropertiesWrite(scope, writeMutex, context, account, state, clearEditor) {
                    // requireNotNull throws if the repository has not yet been assigned by the
                    // launch effect below.
                    requireNotNull(state.repository).enqueue(entity, field, value, expectedRevision, expected, clear)
                }
            }
        }
    state.save = save
    val retry: () -> Unit = remember(scope, writeMutex, account, context, state, entity) {
        {
            rememberPropertiesWrite(scope, writeMutex, context, account, state) {
                requireNotNull(state.repository).retry(entity)
            }
        }
    }
    state.retry = retry
    val resolve: (PropertyField, Boolean) -> Unit = remember(scope, writeMutex, account, context, state, entity) {
        { field, mine ->
            rememberPropertiesWrite(
                scope, writeMutex, context, account, state, {
                    // The single current draft is cleared only when it belongs to the resolved
                    // field.
                    if (state.draft?.optJSONObject("field")?.optString("key") == field.key) state.draft = null
                    // Drop only the resolved field's pending draft.
                    state.drafts = state.drafts - field.key
                }
            ) { requireNotNull(state.repository).resolve(entity, field, mine) }
        }
    }
    state.resolve = resolve
    val refresh: () -> Unit = remember(account, scope, context, entity, state) {
        { rememberPropertiesRefresh(account, scope, state, context, entity) }
    }
    state.refresh = refresh
    val more: () -> Unit = remember(account, scope, context, entity, state) {
        { rememberPropertiesRefresh(account, scope, state, context, entity, true) }
    }
    state.more = more
    LaunchedEffect(account, entity) {
        // With no signed-in account nothing loads, so the repository stays unset and ready is not
        // set here.
        val currentAccount = account ?: return@LaunchedEffect
        try {
            val repository = withContext(Dispatchers.IO) { createPropertiesRepository(context) }
            state.repository = repository
            state.draft = withContext(Dispatchers.IO) { repository.draft(entity) }
            // ready is set only after both the repository and the draft are assigned.
            state.ready = true
            rememberPropertiesRefresh(currentAccount, scope, state, context, entity)
            // combine emits again whenever either flow emits; the version half of the pair is
            // ignored in collect.
            combine(
                repository.notes.dao.observeSyncState().onEach(DraftCollector(state, repository, entity)::emit),
                repository.notes.dao.observePending()
            ) { syncState, pending ->
                    syncState.size to combinedPropertyChange(syncState, pending)
                }.collect { (_, count) ->
                    val property = count.firstOrNull { it.entityId == entity.key }
                    state.pending = property != null
                    state.error = property?.lastError?.let(PropertyMutationRepository::propertyErrorCode)
                    // Status checks every entry in the list, not only this entity's, in priority
                    // order. Example: one entry with attempts 2 and no error moves Queued to
                    // RetryWait, but Live stays Live. Any error forces NeedsAttention even over
                    // Live.
                    when {
                        count.any { it.lastError != null } -> state.status = SnapshotStatus.NeedsAttention
                        count.any { it.attempts > 0 } -> {
                            if (state.status != SnapshotStatus.Live) state.status = SnapshotStatus.RetryWait
                        }
                        count.isNotEmpty() -> {
                            if (state.status != SnapshotStatus.Live) state.status = SnapshotStatus.Queued
                        }
                        state.status != SnapshotStatus.Live -> state.status = PropertiesRepository.reconciledStatus(
                            current = state.status, pending = 0, permanent = 0,
                            // The entity's row is read off the main thread, which Room refuses.
                            migrating = withContext(Dispatchers.IO) { repository.isEntityMigrating(entity) },
                            network = PropertiesRepository.networkOnline(context)
                        )
                    }
                }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that leaving composition, or a key change, ends the
            // effect without being reported as a failure.
            throw failure
        } catch (failure: Exception) {
            // Covers failures from loading as well as from the collect loop, which then stops.
            rememberPropertiesFailed(state, context, failure)
        }
    }
    // The state is returned at once, and its fields fill in later as the effect runs.
    return state
}

/*
 * Binds one entity's properties to a repository for the current account and shows any failure
 * message below them. Once the repository is loaded into the shared PropertyState, three effects
 * keep the field catalog, the entity's values and the pending outbox in step with it. A separate
 * effect refreshes from the account whenever the account, type or id changes. Writes run one at a
 * time on the IO dispatcher, then refresh the state and schedule a notes sync. Every failure is
 * logged and turned into the localized message that the panel renders.
 */
/**
 * Every failure path in this file reports here, so the visible message always reflects the most
 * recent failure.
 */
private fun rememberPropertiesFailed(state: PropertyState, context: Context, error: Throwable) {
    Log.e("EntityProperties", "Property action failed", error)
    state.message = context.getString(R.string.property_action_failed)
}

/**
 * The repository for [account]: the state's own while it still belongs to that account, else one
 * over the session's store, which must be the account's (a switch in between throws).
 */
private fun entityPropertyRepository(account: AccountScope, state: PropertyState, context: Context): PropertiesRepository {
    state.repository?.takeIf { it.notes.scope == account }?.let { return it }
    val store = NotesRepository.session(context).store
    check(store.scope == account) { "account_mismatch" }
    return PropertiesRepository(store)
}

/** One write lock per entity, kept while the caller stays composed, so its writes run in order. */
@Composable
private fun rememberPropertyWriteMutex(entity: PropertyEntity): Mutex = remember(entity) { Mutex() }

// Writes run to completion even when the launching scope is cancelled.
private fun rememberPropertiesWrite(
    writeScope: CoroutineScope,
    writeMutex: Mutex,
    context: Context,
    account: AccountScope?,
    state: PropertyState,
    afterWrite: (() -> Unit)? = {},
    syncAfter: Boolean = true,
    block: () -> Unit
) {
    // Because of NonCancellable, cancelling writeScope does not stop a write that has already
    // started. UNDISPATCHED runs the body at once up to the mutex, so each call reaches the lock
    // before launch returns.
    writeScope.launch(NonCancellable, start = CoroutineStart.UNDISPATCHED) {
        try {
            // The mutex keeps two write blocks from ever running at the same time.
            writeMutex.withLock {
                withContext(Dispatchers.IO) {
                    writeEntityProperties(account, context, block)
                }
            }
            // The refresh callback and the sync schedule run only when the write did not throw.
            afterWrite?.invoke()
            if (syncAfter) NotesSyncWorker.schedule(context)
        } catch (error: Exception) {
            rememberPropertiesFailed(state, context, error)
        }
    }
}

private fun rememberPropertiesEnqueue(
    state: PropertyState,
    input: PropertyEntity,
    field: PropertyField,
    value: Any?,
    clientSeq: Long,
    reset: Boolean,
    archive: Boolean
) {
    // requireNotNull throws when the repository has not loaded yet, and the write wrapper then
    // reports that as a failure.
    requireNotNull(state.repository).enqueue(input, field, value, clientSeq, reset, archive)
    // Clears the open draft only when its JSON field key matches the written field. For example,
    // writing "status" drops a draft keyed "status" but keeps one keyed "priority".
    if (state.draft
            ?.optJSONObject("field")
            ?.optString("key") == field.key
    ) state.draft = null
    // This field's entry is removed from the drafts map whether or not the single draft was
    // cleared.
    state.drafts = state.drafts - field.key
}

private fun rememberPropertiesRefresh(
    account: AccountScope?,
    scope: CoroutineScope,
    state: PropertyState,
    context: Context,
    input: PropertyEntity,
    catalogOnly: Boolean = false
) {
    // With no account, nothing is refreshed and no coroutine starts.
    if (account == null) return
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                refreshEntityProperties(context, account, catalogOnly, input, state)
            }
            // A successful refresh clears any earlier failure message.
            state.message = ""
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            rememberPropertiesFailed(state, context, error)
        }
    }
}

@Composable
fun EntityPropertiesPanel(
    account: AccountScope?,
    lang: String,
    input: PropertyEntity,
    state: PropertyState,
    writable: Boolean = true,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val writeScope = rememberCoroutineScope()
    val writeMutex = rememberPropertyWriteMutex(input)
    val context = LocalContext.current
    LaunchedEffect(account) {
        if (account == null) return@LaunchedEffect
        // On an account switch, the old repository is dropped before the new one loads, so the
        // observers keyed on state.repository stop reading the previous account.
        if (state.repositoryAccount != account.key()) {
            state.repository = null
            state.repositoryAccount = account.key()
        }
        runCatching {
            withContext(Dispatchers.IO) { entityPropertyRepository(account, state, context) }
        }.onSuccess {
            state.repository = it
            state.message = ""
        }.onFailure { error ->
            if (error is CancellationException) throw error
            rememberPropertiesFailed(state, context, error)
        }
    }
    LaunchedEffect(state.repository, account, input.type, input.id) {
        val repository = state.repository ?: return@LaunchedEffect
        // collectLatest abandons an unfinished mapping when a newer catalog is emitted.
        repository.observeCatalog(input.type).collectLatest { fields ->
            state.catalog = fields.map { it.toPropertyField() }
        }
    }
    LaunchedEffect(state.repository, account, input.type, input.id) {
        val repository = state.repository ?: return@LaunchedEffect
        repository.observeEntity(input.type, input.id).collectLatest { values ->
            state.values = values.map { it.toPropertyValue() }
        }
    }
    DisposableEffect(state.repository, account, input.type, input.id) {
        val repository = state.repository ?: return@DisposableEffect onDispose {}
        // The name combines account key, type and id, so each panel cancels only its own outbox
        // observer. A null account contributes an empty key part.
        val observerName = "properties:${account?.key().orEmpty()}:${input.type}:${input.id}"
        repository.observeOutbox(observerName) { entries ->
            state.outbox = entries.map { it.toPropertyOutboxEntry() }
        }
        onDispose { repository.cancelOutboxObserver(observerName) }
    }
    // This refresh does not wait for the repository, because it is keyed only on account, type and
    // id.
    LaunchedEffect(account, input.type, input.id) {
        rememberPropertiesRefresh(account, scope, state, context, input)
    }

    // Does nothing without an account. After a successful write, a refresh follows only if the
    // repository is still present.
    fun apply(field: PropertyField, value: Any?, clientSeq: Long, reset: Boolean = false) {
        if (account == null) return
        try {
            rememberPropertiesWrite(
                writeScope = writeScope,
                writeMutex = writeMutex,
                context = context,
                account = account,
                state = state,
                afterWrite = {
                    if (state.repository != null) rememberPropertiesRefresh(
                        account,
                        scope,
                        state,
                        context,
                        input
                    )
                },
                block = {
                    rememberPropertiesEnqueue(state, input, field, value, clientSeq, reset, false)
                }
            )
        } catch (error: Exception) {
            rememberPropertiesFailed(state, context, error)
        }
    }
    // The text is shown only when the message has non-whitespace content, which is why successful
    // steps reset it to an empty string.
    if (state.message.isNotBlank()) {
        Text(
            text = state.message,
            style = MaterialTheme.typography.bodySmall,
            modifier = modifier
        )
    }
}

/*
 * Shows an entity's properties in one of three layouts chosen by mode ("summary", "page", or rows
 * otherwise) and can also show an overview half sheet. Opening the editor is never done directly.
 * add and edit set local flags (edit and a picked field also seed the field's draft), and a
 * DisposableEffect turns those flags into a PropertyEditorRequest placed in the LocalPropertyEditor
 * state, where PropertyEditorHost shows it. An optional incoming request string is matched against the loaded rows once, and then
 * reported back through onRequestConsumed.
 */
@Composable
fun EntityProperties(
    entity: PropertyEntity,
    mode: String = "rows",
    title: String = "",
    location: String = "",
    body: String = "",
    createdAt: Long? = null,
    updatedAt: Long? = null,
    origin: String = "Manual",
    request: String? = null,
    onRequestConsumed: () -> Unit = {},
    readOnly: Boolean = false,
    onDone: () -> Unit = {},
    primary: String = stringResource(R.string.property_done),
    domainRows: List<@Composable () -> Unit> = emptyList(),
    afterRows: @Composable () -> Unit = {},
    onBody: (() -> Unit)? = null,
    showInformation: Boolean = true,
    titleActions: (@Composable () -> Unit)? = null,
    summary: List<Pair<String, String>> = emptyList(),
    summaryCount: Int = 0,
    onOpen: (() -> Unit)? = null,
) {
    val properties = rememberProperties(entity)
    // Keyed on entity, so switching to another entity closes the sheet and editor and collapses
    // the hidden rows.
    var sheetOpen by remember(entity) { mutableStateOf(false) }
    var editing by remember(entity) { mutableStateOf(false) }
    val selectedState = remember(entity) { mutableStateOf<PropertyField?>(null) }
    var selected by selectedState
    val createState = remember(entity) { mutableStateOf(false) }
    var create by createState
    var showAllRows by remember(entity) { mutableStateOf(false) }

    fun add() {
        // Ignored while read-only or before the properties are ready. Clearing selected makes the
        // editor start with no field, in create mode.
        if (readOnly || !properties.ready) return
        selected = null
        create = true
        editing = true
    }

    fun edit(row: PropertyRow) {
        if (readOnly || !properties.ready) return
        // Seeds the field's draft, which the value editor reads and saves.
        onFieldPicked(properties, selectedState, createState, row.field, false)
        editing = true
    }

    // Timestamps from the loaded properties win, and the parameters only fill gaps. For example, a
    // null snapshot createdAt with a createdAt argument of 1000 gives 1000.
    val snapshot = properties.snapshot.copy(
        createdAt = properties.snapshot.createdAt ?: createdAt,
        updatedAt = properties.snapshot.updatedAt ?: updatedAt,
    )
    val ready = properties.ready

    // An incoming request names a field key or id to edit; anything not found opens a new property.
    LaunchedEffect(request, ready, snapshot.rows) {
        // The effect reruns whenever request, readiness or rows change. So a request that arrives
        // too early is handled later rather than dropped.
        if (request == null || !properties.ready) return@LaunchedEffect
        // "add" needs no rows, but any other key can only be matched once the rows are loaded.
        // Otherwise it would wrongly fall through to add().
        if (request != "add" && !snapshot.loaded) return@LaunchedEffect
        val row = snapshot.rows.firstOrNull { it.field.key == request || it.field.id == request }
        // A request such as "title" that equals a row's field key or id edits that row. An
        // unmatched value such as "xyz" opens a new property.
        if (row != null) edit(row) else add()
        // The caller is expected to clear request here. If it stays set, a later change to the
        // rows would run the match again and reopen the editor.
        onRequestConsumed()
    }

    val palette = LocalNotesPalette.current

    if (mode == "summary") {
        // When onOpen is given, tapping the summary or any of its rows goes there instead of
        // opening the sheet or the editor.
        PropertySummary(
            snapshot,
            readOnly,
            onOpen ?: { if (properties.ready) sheetOpen = true },
            ::add,
            { row -> if (onOpen != null) onOpen() else edit(row) },
            summary,
            summaryCount,
        )
        PropertyNotice(properties)
    } else if (mode == "page") {
        PropertyPage(
            title,
            location,
            body,
            snapshot,
            origin,
            primary,
            onDone,
            ::add,
            ::edit,
            readOnly,
            domainRows,
            { PropertyNotice(properties) },
            showAllRows,
            { showAllRows = !showAllRows },
            afterRows,
            onBody,
            showInformation,
            titleActions = titleActions,
        )
    } else {
        // Rows hidden by default appear only when they are applied and the list is expanded.
        PropertyRows(
            snapshot.rows.filter { it.visible || (showAllRows && it.applied) },
            ::edit,
            domainRows,
            readOnly = readOnly,
        )
        if (!readOnly) PropertyAddButton(::add)
        PropertyNotice(properties)
        // The more/less toggle is offered only when at least one applied row is hidden.
        if (snapshot.rows.any { !it.visible && it.applied }) {
            TextAction({ showAllRows = !showAllRows }) {
                Text(
                    stringResource(
                        if (showAllRows) R.string.property_less else R.string.property_more
                    ),
                    color = palette.accent,
                )
            }
        }
    }

    // The sheet is hidden while the editor is open. sheetOpen stays true, so the sheet returns
    // when the editor is dismissed.
    if (sheetOpen && !editing) {
        val visibleRows = snapshot.rows.filter { it.visible || (showAllRows && it.applied) }
        HalfSheet(
            title = stringResource(R.string.property_title),
            onDismiss = { sheetOpen = false },
            trailing = {
                if (!properties.ready) {
                    // A small spinner shows while the properties are not ready yet.
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            },
            skipPartiallyExpanded = true,
        ) {
            PropertyRows(visibleRows, ::edit, emptyList(), readOnly = readOnly)
            if (!readOnly) PropertyAddButton(::add)
            if (snapshot.rows.any { !it.visible && it.applied }) {
                TextAction({ showAllRows = !showAllRows }) {
                    Text(
                        stringResource(
                            if (showAllRows) R.string.property_less else R.string.property_more
                        ),
                        color = palette.accent,
                    )
                }
            }
        }
    }

    val propertyEditor = LocalPropertyEditor.current
    // Keyed on all three flags, so any change publishes a fresh request. onDispose empties the
    // shared slot first, and again when this composable leaves composition, so no editor is left
    // pointing at a removed entity.
    DisposableEffect(editing, selected, create) {
        propertyEditor.value = if (editing) {
            PropertyEditorRequest(
                state = properties,
                field = selected,
                create = create,
                onSelect = { field, creating ->
                    onFieldPicked(properties, selectedState, createState, field, creating)
                },
                onBack = { selected = null },
                onDismiss = {
                    editing = false
                    selected = null
                    create = false
                },
            )
        } else {
            null
        }
        onDispose {
            propertyEditor.value = null
        }
    }
}

/*
 * Builds the entity property sheet in Compose and routes a row tap or an add tap into an editor
 * request. Editing and adding set three shared MutableState values (selected field, creating,
 * editor active) and seed the draft in PropertyState. editorRequestEffect then reads those values
 * and publishes a PropertyEditorRequest to a shared holder, which its dispose step clears again.
 * So an edit or add must set editorActive before the effect runs for a request to appear.
 */
/**
 * These accessors only read or write value, so that one MutableState<Boolean> can be named by its
 * role where it is used.
 */
private val MutableState<Boolean>.isRefreshing: Boolean
    get() = value

private fun MutableState<Boolean>.setRefreshing(refreshing: Boolean) {
    value = refreshing
}

private val MutableState<Boolean>.isEditorActive: Boolean
    get() = value

private fun MutableState<Boolean>.setEditorActive(active: Boolean) {
    value = active
}

private val MutableState<PropertyField?>.currentField: PropertyField?
    get() = value

private fun MutableState<PropertyField?>.setCurrentField(field: PropertyField?) {
    value = field
}

private fun updateSelectedField(selectedField: MutableState<PropertyField?>, field: PropertyField?) {
    selectedField.value = field
}

private fun updateCreateFlag(createFlag: MutableState<Boolean>, create: Boolean) {
    createFlag.value = create
}

private val MutableState<Boolean>.isCreating: Boolean
    get() = value

private fun MutableState<Boolean>.setCreating(creating: Boolean) {
    value = creating
}

private val MutableState<Boolean>.isShowingHidden: Boolean
    get() = value

private fun MutableState<Boolean>.setShowingHidden(showing: Boolean) {
    value = showing
}

@Composable
private fun RowScope.entityPropertyRefreshAction(state: PropertyState) {
    // The click lambda is remembered per state, so recomposition keeps the same instance; it calls
    // refresh and then retry, in that order.
    TouchIcon(
        name = "refresh",
        contentDescription = stringResource(R.string.property_refresh),
        size = 48,
        onClick = remember(state) { { state.refresh(); state.retry() } },
    )
}

@Composable
private fun ColumnScope.PropertiesSheetContent(
    readOnly: Boolean,
    state: PropertyState,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
    snapshot: PropertySnapshot,
    showHidden: MutableState<Boolean>,
    visibleRows: List<PropertyRow>,
    palette: NotesPalette,
) {
    // Only the rows scroll; the add button and the hidden-rows toggle stay below them.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // The keys list every captured argument, so the lambda is rebuilt when any of them changes
        // instead of keeping an old state or readOnly flag.
        val editProperty = remember(state, readOnly, selectedField, creating, editorActive) {
            { row: PropertyRow -> editEntityProperty(state, readOnly, selectedField, creating, editorActive, row) }
        }
        PropertyRows(
            rows = visibleRows,
            onEdit = editProperty,
            heading = null,
            readOnly = readOnly,
        )
    }
    if (!readOnly) {
        // Uses the same keys as editProperty, since it captures the same values.
        val addProperty = remember(state, readOnly, selectedField, creating, editorActive) {
            { addEntityProperty(state, readOnly, selectedField, creating, editorActive) }
        }
        PropertyAddButton(onAdd = addProperty)
    }
    // The toggle appears only when a row is applied but not visible; for example, a row with
    // visible=false and applied=true shows it, while hidden rows that are all unapplied do not.
    if (snapshot.rows.any { row -> !row.visible && row.applied }) {
        // Keyed only on showHidden, because the lambda reads and flips that state alone.
        val toggleHidden = remember(showHidden) {
            { showHidden.setShowingHidden(!showHidden.isShowingHidden) }
        }
        TextAction(onClick = toggleHidden) {
            NText(
                text = stringResource(
                    if (showHidden.isShowingHidden) R.string.property_hide_empty
                    else R.string.property_show_hidden,
                ),
                fontSize = 14,
                color = palette.primary,
            )
        }
    }
}

@Composable
private fun RowScope.entityPropertyHideEmptyLabel(palette: NotesPalette, state: MutableState<Boolean>) {
    // Uses the same label choice as the toggle in PropertiesSheetContent: it offers to hide rows
    // while hidden ones are shown, and to show them otherwise.
    NText(
        text = stringResource(
            if (state.isShowingHidden) R.string.property_hide_empty
            else R.string.property_show_hidden,
        ),
        fontSize = 14,
        color = palette.primary,
    )
}

private fun DisposableEffectScope.onDisposeEditorRequest(
    holder: MutableState<PropertyEditorRequest?>?,
    state: PropertyState,
) = onDispose { holder?.let { if (it.value?.state == state) it.value = null } }

private inline fun DisposableEffectScope.editorRequestEffect(
    holder: MutableState<PropertyEditorRequest?>?,
    state: PropertyState,
    active: MutableState<Boolean>,
    field: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
) = run {
    // When the editor is active, the holder must be non-null, or checkNotNull throws
    // IllegalStateException.
    if (active.isEditorActive) {
        checkNotNull(holder)
        // A request left by another property state is dismissed before it is replaced.
        val previous = holder.value
        // The states are compared by reference, so an equal but distinct state still counts as
        // another owner and its request is dismissed.
        if (previous != null && previous.state !== state) {
            previous.onDismiss?.invoke()
        }
        // The request carries the state, the field and the creating flag, plus callbacks to
        // submit, to clear the field, and to turn the editor off.
        holder.value = PropertyEditorRequest(
            state,
            field.currentField,
            creating.isCreating,
            { submittedField, submittedCreating ->
                onFieldPicked(state, field, creating, submittedField, submittedCreating)
            },
            { field.setCurrentField(null) },
            { active.setEditorActive(false) },
        )
    }
    // The dispose handler is registered even when the editor is inactive, so a request published
    // earlier by this state is still cleared.
    onDisposeEditorRequest(holder, state)
}

internal fun editEntityProperty(
    state: PropertyState,
    readOnly: Boolean,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
    row: PropertyRow,
) {
    // Nothing changes unless the state is ready and the sheet is editable.
    if (state.ready && !readOnly) {
        selectedField.setCurrentField(row.field)
        creating.setCreating(false)
        // Reuse a pending draft for this field; otherwise ask to persist a new one from the row.
        val draft = state.drafts[row.field.key]
        if (draft != null) {
            state.draft = draft
        } else {
            state.persist(
                JSONObject()
                    .put("field", row.field.data)
                    .put("value", row.value ?: JSONObject.NULL)
                    .put("expectedRevision", row.revision)
                    .put("baseOperationId", row.operationId)
                    .put("create", false),
            )
        }
        editorActive.setEditorActive(true)
    }
}

internal fun addEntityProperty(
    state: PropertyState,
    readOnly: Boolean,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
) {
    if (state.ready && !readOnly) {
        // An existing draft is kept; otherwise the first pending draft is used, if any. With no
        // draft, the field becomes null and creating becomes false.
        if (state.draft == null) {
            state.draft = state.drafts.values.firstOrNull()
        }
        selectedField.setCurrentField(state.draft?.optJSONObject("field")?.let { PropertyField(it.toString()) })
        creating.setCreating(state.draft?.optBoolean("create") ?: false)
        editorActive.setEditorActive(true)
    }
}

private fun requestRefresh(state: PropertyState, refreshing: MutableState<Boolean>) {
    // The flag is set before refresh is called.
    refreshing.setRefreshing(true)
    state.refresh()
}

@Composable
private fun propertyNoticeContent(state: PropertyState) {
    PropertyNotice(state)
}

/*
 * Compose helpers for an entity's property panel. onFieldPicked writes the picked field and create
 * flag into caller-owned MutableStates. It then either restores a stored draft or sends a fresh
 * draft to state.persist. PropertyNotice turns state.message and the snapshot rows' pending and
 * error flags into one status line with a retry action. PropertySummary shows the created and
 * edited days and passes the combined count to propertySummaryBoxContent.
 */
// Selects the field and restores its stored draft, or persists a new draft built from the field's current row.
private fun onFieldPicked(state: PropertyState, selectedField: MutableState<PropertyField?>, createFlag: MutableState<Boolean>, field: PropertyField, creating: Boolean) {
    updateSelectedField(selectedField, field)
    val draft = state.drafts[field.key]
    // A stored draft decides the flag through its "create" key, which optBoolean reads as false
    // when absent; only with no draft is creating used.
    updateCreateFlag(createFlag, draft?.optBoolean("create") ?: creating)
    // With no matching row, the new draft gets value JSONObject.NULL, expectedRevision 0L and a
    // null baseOperationId.
    val row = state.snapshot.rows.firstOrNull { it.field.key == field.key }
    if (state.drafts[field.key] != null) {
        // This reads the same map entry as draft, so draft is non-null on this branch.
        state.draft = state.drafts[field.key]!!
    } else
        state.persist.invoke(JSONObject().put("field", field.data).put("value", row?.value ?: JSONObject.NULL).put("expectedRevision", row?.revision ?: 0L).put("baseOperationId", row?.operationId).put("create", creating))
}

@Composable
private fun PropertyNotice(state: PropertyState) {
    val rows = state.snapshot.rows
    val anyPending = rows.any { it.pending }
    val anyError = rows.any { it.error != null }
    val reviewText = stringResource(com.alrerix.android.R.string.property_review_pending)
    val savedText = stringResource(com.alrerix.android.R.string.property_saved_pending)
    val message = state.message
    // A non-blank message wins, then the review text if any row has an error, then the saved text
    // if any row is pending, else an empty string that hides the notice. For example, with no
    // message and one pending row without errors, the saved text shows in the ter colour.
    val notice = message.takeIf { !it.isNullOrBlank() } ?: if (anyError) reviewText else if (anyPending) savedText else ""
    if (notice.isNotBlank()) {
        Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NText(notice, 13, if (anyError || !message.isNullOrBlank()) LocalNotesPalette.current.err else LocalNotesPalette.current.ter)
            if (anyError || !message.isNullOrBlank()) {
                // remember(state) keeps one lambda until state changes; it calls retry and then
                // refresh, in that order.
                TextAction(remember(state) {
                    {
                        state.retry.invoke()
                        state.refresh.invoke()
                    }
                }) {
                    NText(stringResource(com.alrerix.android.R.string.property_retry), 13, LocalNotesPalette.current.err)
                }
            }
        }
    }
}

@Composable
fun PropertySummary(snapshot: PropertySnapshot, readOnly: Boolean = false, onOpen: () -> Unit, onAdd: () -> Unit, onEdit: (PropertyRow) -> Unit, own: List<Pair<String, String>> = emptyList(), ownCount: Int = 0) {
    val palette = LocalNotesPalette.current
    // With snapshot.count 3 and ownCount 2, the plural uses quantity 5 and shows 5.
    val total = snapshot.count + ownCount
    val seeAll = pluralStringResource(com.alrerix.android.R.plurals.property_see_count, total, total)
    Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NText(stringResource(com.alrerix.android.R.string.property_dates, propertyCreatedDay(snapshot.createdAt), propertyEditedDay(snapshot.updatedAt)), 13, palette.ter, modifier = Modifier.testTag("property-dates"))
        // The BoxWithConstraints scope is handed on as the last argument.
        BoxWithConstraints(content = { propertySummaryBoxContent(seeAll, own, snapshot, total, onOpen, readOnly, onAdd, palette, onEdit, this) })
    }
}

/**
 * The summary line inside the box: the caller's own pairs and the pins as chips, the "see all"
 * link carrying the count when there is anything to see, and the add action unless read-only.
 */
@Composable
private fun propertySummaryBoxContent(
    seeAll: String,
    own: List<Pair<String, String>>,
    snapshot: PropertySnapshot,
    count: Int,
    onOpen: () -> Unit,
    readOnly: Boolean,
    onAdd: () -> Unit,
    palette: NotesPalette,
    onEdit: (PropertyRow) -> Unit,
    scope: BoxWithConstraintsScope,
) {
    with(scope) {
        PropertySummaryContent(
            summary = seeAll,
            fields = own,
            snapshot = snapshot,
            hiddenCount = count,
            onSeeAll = onOpen,
            hideAdd = readOnly,
            onAdd = onAdd,
            palette = palette,
            onPinClick = onEdit,
        )
    }
}

/*
 * Renders a one-line summary of an entity's properties as a row of chips that fit the available
 * width, with an add action and a popup card for the full list. EntityPropertiesRow picks the
 * summary text and the field/value pairs from the PropertySnapshot and passes them to
 * PropertySummaryContent. With pins shown, both come from the snapshot's retained summary;
 * otherwise there is a label for every displayed field. PropertySummaryContent measures each
 * chip's text against the width from BoxWithConstraints and keeps chips only while space remains.
 * Tapping a property chip or the see-all link sets the shared expanded flag, which opens
 * PropertyExpandedCard in a popup until it is dismissed.
 */
// This file shows part of the EntityProperties top-level functions: the summary card content
// that fits the available width, and the helper that measures how wide a line of text is.
// Members from elsewhere in the package that this part uses:
// val SkinSans: FontFamily
// @Composable fun TextAction(onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, tint: Any?, content: @Composable RowScope.() -> Unit)
// @Composable fun NText(text: String, size: Int, color: Color, ...)
// @Composable fun TouchIcon(name: String, description: String, ...)
// class NotesPalette { val sec: Color; val primary: Color }
@Composable
fun EntityPropertiesRow(
    snapshot: PropertySnapshot,
    editable: Boolean,
    palette: NotesPalette,
    showPins: Boolean = false,
    onAdd: () -> Unit,
    onEdit: (PropertyRow) -> Unit,
    onDelete: (PropertyRow) -> Unit,
    modifier: Modifier = Modifier,
    summaryOnly: Boolean = false,
) {
    // Remembered across recompositions. The chips' see-all callback sets it, and the popup's
    // dismiss request and the card's add and dismiss actions clear it.
    var expanded by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        // With pins shown, the text and fields both come from the snapshot's "retained" context.
        // Otherwise every displayed property becomes a pair of its field and its value label.
        val summaryLine = if (showPins) {
            snapshot.summaryLine(context = "retained")
        } else propertySummary(snapshot.displayAll())
        val rendered = if (showPins) snapshot.summaryFields(context = "retained")
        else snapshot.displayAll().map { it.field.label to propertyValueLabel(it.field, it.value) }
        // The chips that fit as PropertySummaryContent lays them out: beside the summary and the
        // add control, none above font scale 1.3. When some are left over, the summary carries
        // their count, so it is measured again with it.
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val resources = LocalContext.current.resources
        val chipStyle = TextStyle(fontSize = 13.sp, fontFamily = SkinSans)
        fun width(s: String): Dp = with(density) { measurer.measure(s, chipStyle).size.width.toDp() } + 16.dp
        fun fitting(line: String): Int {
            var available = maxWidth - width(line) - 48.dp
            return if (density.fontScale > 1.3f) 0 else rendered.takeWhile { (k, v) ->
                val chip = width("$k: $v").coerceAtLeast(64.dp)
                (available >= chip).also { if (it) available -= chip }
            }.size
        }
        val shown = fitting(summaryLine).let {
            if (it < rendered.size) fitting(resources.getString(R.string.property_summary_overflow, summaryLine, rendered.size - it)) else it
        }
        val hidden = max(rendered.size - shown, 0)
        val canAdd = snapshot.canAdd(showWhen = showPins)
        val summary = if (hidden > 0) {
            stringResource(R.string.property_summary_overflow, summaryLine, hidden)
        } else {
            summaryLine
        }
        // The add action is hidden once the snapshot holds propertyRequestMaxFields or more
        // fields, counting all fields rather than only the rendered ones.
        val hideAdd = snapshot.fields.size >= propertyRequestMaxFields
        PropertySummaryContent(
            summary = summary,
            fields = rendered,
            snapshot = snapshot,
            hiddenCount = hidden,
            onSeeAll = { expanded = true },
            hideAdd = hideAdd,
            onAdd = onAdd,
            palette = palette,
            onPinClick = onEdit,
        )
        if (expanded) {
            Popup(
                popupPositionProvider = ClampedPopupPositionProvider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // Adding from the card first closes the popup and then forwards to the caller, so
                // the add flow starts with the card gone.
                PropertyExpandedCard(
                    snapshot = snapshot,
                    editable = editable,
                    palette = palette,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onAdd = {
                        expanded = false
                        onAdd()
                    },
                    onDismiss = { expanded = false },
                )
            }
        }
    }
}

/**
 * Lays out chips in a single row. The receiver scope supplies maxWidth, the budget that the
 * reserve helper spends down chip by chip.
 */
@Composable
private fun BoxWithConstraintsScope.PropertySummaryContent(
    summary: String,
    fields: List<Pair<String, String>>,
    snapshot: PropertySnapshot,
    hiddenCount: Int,
    onSeeAll: () -> Unit,
    hideAdd: Boolean,
    onAdd: () -> Unit,
    palette: NotesPalette,
    onPinClick: (PropertyRow) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val fontFamly = SkinSans
    val summaryStyle = TextStyle(fontSize = 13.sp, fontFamily = fontFamly)
    val density = LocalDensity.current
    // Returns the measured text width in the 13sp summary style, converted from pixels with the
    // current density, plus 16dp.
    fun measureWidth(s: String): Dp = with(density) {
        measurer.measure(s, summaryStyle).size.width.toDp()
    } + 16.dp
    // The starting budget leaves room for the summary text and 48dp for the add control. For
    // example, with maxWidth 360dp and a summary measuring 100dp, 360 - 116 - 48 leaves 196dp. A
    // chip measuring 40dp becomes 56dp, is raised to 64dp, and leaves 132dp.
    var available = maxWidth - measureWidth(summary) - 48.dp
    // A chip is kept only while it fits in the remaining width; each one takes at least 64dp.
    fun reserve(label: String): Boolean {
        val width = measureWidth(label).coerceAtLeast(64.dp)
        val ok = available >= width
        if (ok) available -= width
        return ok
    }
    // At font scales above 1.3 no chips are built, so only the see-all link and the add control
    // can appear.
    val bigFont = LocalDensity.current.fontScale > 1.3f
    val displayedPropertyChips = if (bigFont) emptyList() else {
        // takeWhile stops at the first chip that does not fit, so a shorter chip later in the list
        // is dropped too. Property chips spend the budget before pins do.
        fields.map { (k, v) -> "$k: $v" }.takeWhile { reserve(it) }
    }
    // Pin chips are considered only when every property chip fit, and they draw on whatever budget
    // is left.
    val displayedPinChips = if (bigFont || displayedPropertyChips.size < fields.size) emptyList()
    else snapshot.pins.takeWhile { row ->
        reserve("${row.field.label}: ${row.displayValue ?: propertyValueLabel(row.field, row.value)}")
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every property chip opens the expanded card rather than editing a single field.
        displayedPropertyChips.forEach { chip ->
            TextAction(onClick = onSeeAll) {
                NText(chip, size = 13, maxLines = 1, color = palette.sec)
            }
        }
        // Each pin chip hands its own row to onPinClick, which the caller wires to onEdit.
        displayedPinChips.forEach { row ->
            TextAction(onClick = { onPinClick(row) }) {
                NText(
                    text = "${row.field.label}: ${row.displayValue ?: propertyValueLabel(row.field, row.value)}",
                    size = 13,
                    maxLines = 1,
                    color = palette.sec,
                )
            }
        }
        // The link reuses the summary text and has a 48dp minimum height. Its test tag lets UI
        // tests find it.
        if (hiddenCount > 0) {
            TextAction(
                onClick = onSeeAll,
                modifier = Modifier.heightIn(min = 48.dp).testTag("property-see-all"),
            ) {
                NText(
                    text = summary,
                    size = 13,
                    color = palette.primary,
                    maxLines = 1,
                )
            }
        }
        if (!hideAdd) {
            // With nothing hidden, the add action is a text label. Otherwise it is a 48dp icon
            // that carries the same string as its content description.
            if (hiddenCount == 0) {
                TextAction(
                    onClick = onAdd,
                ) {
                    NText(
                        text = stringResource(R.string.property_add),
                        size = 14,
                        color = palette.primary,
                    )
                }
            } else {
                TouchIcon(
                    name = "add",
                    contentDescription = stringResource(R.string.property_add),
                    size = 48,
                    onClick = onAdd,
                )
            }
        }
    }
}

/*
 * Lets a screen ask for a property edit and wait for the answer. rememberPropertyEditor puts a
 * PropertyEditorRequest into the MutableState held by LocalPropertyEditor and returns a Deferred.
 * That Deferred completes when the request's resolve or reject callback runs. PropertyRowView
 * reads the same state to highlight the row whose fieldKey matches the open request's field key.
 * The editor states separate one-value properties from list-valued ones.
 */
/**
 * Single carries one value, where null means no value is set, plus an error message. Multi carries
 * a list of values and a separate addError for adding an entry.
 */
sealed interface TypedPropertyEditorState {
    data class Single(
        val type: TypeProperty,
        val entityId: String,
        val value: PropertyValue?,
        val error: String? = null,
    ) : TypedPropertyEditorState

    data class Multi(
        val type: TypeProperty,
        val entityId: String,
        val values: List<PropertyValue>,
        val addError: String? = null,
    ) : TypedPropertyEditorState
}

@Composable
fun PropertyRowView(
    label: String,
    value: String,
    icon: String? = null,
    readonly: Boolean = false,
    detail: String? = null,
    kindLabel: String? = null,
    fieldKey: String? = null,
    onLongClick: (() -> Unit)? = null,
    trailing: @Composable (RowScope.() -> Unit)? = null,
    valueColor: Color? = null,
    onClick: () -> Unit = {},
    // The same values under the other names callers use.
    readOnly: Boolean = readonly,
    fixed: Boolean = readOnly,
    kind: String? = kindLabel,
    key: String? = fieldKey,
    onEdit: () -> Unit = onClick,
    /** A status line (sync error, issue or pending write) shown under the value. */
    error: String? = null,
    /** false drops the default chevron of an editable row. */
    showChevron: Boolean = true,
    /** An action drawn at the row's end, before the trailing icon. */
    inlineContent: (@Composable () -> Unit)? = null,
) {
    val readonly = fixed
    val kindLabel = kind
    val fieldKey = key
    val onClick = onEdit
    val palette = LocalNotesPalette.current
    // The row is highlighted while the property editor is open for this field
    val editing = fieldKey != null && LocalPropertyEditor.current?.value?.field?.key == fieldKey
    val readOnly = stringResource(R.string.property_read_only)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .combinedClickable(enabled = !readonly, onLongClick = onLongClick, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes accessibility services read the row as one node. That
                // node also carries the read-only text and the editing flag.
                propertyRowViewSemantics(
                    label = label,
                    kind = kindLabel ?: readOnly,
                    value = value,
                    readOnly = readonly,
                    error = error,
                    detail = detail,
                    isSelected = editing,
                )
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Symbol(icon, 22, if (editing) palette.primary else palette.sec)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            NText(label, 13, palette.ter, lineHeight = 16.9f)
            // valueColor, when given, overrides the palette's text color for the value only.
            NText(value, 16, valueColor ?: palette.text, FontWeight.SemiBold, lineHeight = 20.8f)
            if (detail != null) {
                NText(detail, 12, palette.ter)
            }
            if (error != null) {
                NText(error, 12, palette.err)
            }
        }
        inlineContent?.invoke()
        if (trailing != null) {
            trailing()
        } else if (readonly || showChevron) {
            // Any supplied trailing content replaces this default lock or chevron icon.
            Symbol(if (readonly) "lock" else "chevron_right", 20, palette.sec)
        }
    }
}

/*
 * Renders property rows as one Compose group. Each PropertyRow becomes a composable lambda that
 * works out its display value, icon, kind and status and then draws a PropertyRowView.
 * Caller-supplied domain rows are placed ahead of these lambdas in a SegmentedGroup under the
 * heading. A semantics helper builds a row's spoken description, and a padded add button shows a
 * plus icon.
 */
// Accessibility description for a property row: "label[, detail]: value[, kind][, error]".
private fun SemanticsPropertyReceiver.propertyRowViewSemantics(
    label: String,
    detail: String?,
    value: String,
    readOnly: Boolean,
    kind: String,
    error: String?,
    isSelected: Boolean,
) {
    val prefix = label + (detail?.let { ", $it" } ?: "")
    // The kind is appended only for read-only rows. For example, label "Size", no detail, value
    // "4", read-only and kind "Number" give "Size: 4, Number".
    val readOnlyPart = if (readOnly) ", $kind" else ""
    contentDescription = "$prefix: $value$readOnlyPart" + (error?.let { ", $it" } ?: "")
    if (isSelected) selected = true
}

@Composable
fun PropertyRows(
    rows: List<PropertyRow>,
    onEdit: (PropertyRow) -> Unit,
    domainRows: List<@Composable () -> Unit> = emptyList(),
    heading: String? = stringResource(R.string.property_title),
    readOnly: Boolean = false,
) {
    // These strings are resolved once here, and every row lambda reuses them.
    val unknownKind = stringResource(R.string.property_unknown_kind)
    val pendingLabel = stringResource(R.string.property_pending_sync)
    val items = rows.map { row ->
        @Composable {
            val field = row.field
            val label = field.label
            // A row with an issue shows the raw stored value from row.data instead of a formatted
            // one, and a missing "raw" entry yields an empty string.
            val value = if (row.issue != null) {
                row.data.opt("raw")?.toString().orEmpty()
            } else {
                row.displayValue ?: propertyValueLabel(field, row.value)
            }
            val icon = propertyIcon(field)
            val key = field.key
            // Kinds absent from PROPERTY_KINDS fall back to the unknown-kind label.
            val kind = PROPERTY_KINDS[field.kind] ?: unknownKind
            // Status precedence is error, then issue, then the pending label. A row with none of
            // these shows no status.
            val status = row.error ?: row.issue ?: if (row.pending) pendingLabel else null
            PropertyRowView(
                label = label,
                value = value,
                icon = icon,
                readOnly = readOnly,
                error = status,
                kind = kind,
                key = key,
                onEdit = remember(onEdit, row) { { onEdit(row) } },
            )
        }
    }
    // Domain rows always come before the property rows within the group.
    SegmentedGroup(
        title = heading,
        items = domainRows + items,
    )
}

@Composable
fun PropertyAddButton(onAdd: () -> Unit) {
    // The minimum height of 48dp keeps the touch target at least that tall.
    TextAction(
        onClick = onAdd,
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .heightIn(min = 48.dp),
    ) {
        PlusIcon()
    }
}

/*
 * Builds a bottom sheet for choosing a property and editing its value, docked above the keyboard.
 * PropertyEditorPanel sizes the sheet with propertySheetHeight. When no field is selected it shows
 * a PropertyList. Once a field is selected it shows a PropertyEditBar, with a PropertyValueEditor
 * in the dock's panel area. Picker kinds hide the software keyboard and open the dock's "value"
 * panel, while other kinds close that panel so typing goes through the keyboard.
 */
@Composable
fun propertySheetHeight(): Dp {
    val density = LocalDensity.current
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Half the window height, capped at 457.dp: an 800dp window gives 400dp, and a 1200dp window
    // gives 457dp.
    return (screenHeight / 2f).coerceAtMost(457.dp)
}

@Composable
fun PropertyEditorPanel(
    state: PropertyState,
    selected: PropertyField?,
    create: Boolean,
    onSelect: (PropertyField, Boolean) -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dock = rememberKeyboardDockState()
    val palette = LocalNotesPalette.current
    OpenSheets.Hold()
    val sheetHeight = propertySheetHeight()
    // These kinds are edited in the dock panel instead of with the software keyboard.
    val picker = selected != null && selected.kind in setOf("date", "select", "multi", "boolean", "tags", "relation")
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the selected field's key, so the effect runs again only when the selection changes,
    // not on every recomposition. Clearing the selection gives a null key, which closes the panel.
    LaunchedEffect(selected?.key) {
        if (picker) {
            softwareKeyboardController?.hide()
            // Keeps the last known keyboard height, or defaultKeyboardHeight when none is known,
            // but never more than 76.dp below the sheet height. A 400dp sheet caps it at 324dp, so
            // the value panel fits inside the sheet.
            dock.keyboardHeight = minOf(dock.keyboardHeight ?: DefaultKeyboardHeight, sheetHeight - 76.dp)
            dock.openPanel("value")
        } else {
            dock.closePanel()
        }
    }
    val focusRequester = remember { FocusRequester() }
    KeyboardDock(
        state = dock,
        onDismiss = onDismiss,
        panel = {
            if (selected != null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.raised)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The draft's "value" entry is read with opt, so a missing draft gives null.
                    // onShowKeyboard lets the value editor bring the software keyboard back from
                    // the panel.
                    PropertyValueEditor(selected, state.draft?.opt("value"), state, create, onDismiss, keyboardPanelHeight(dock.keyboardHeight, sheetHeight * 2f), onShowKeyboard = { dock.showKeyboard() })
                }
            }
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(palette.raised)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    DragHandle()
                }
                if (selected == null) {
                    // The list is sized 42.dp shorter than the sheet, so a 400dp sheet gives a
                    // 358dp list below the drag handle.
                    PropertyList(state, create, onSelect, onDismiss, modifier = Modifier.fillMaxWidth().height(sheetHeight - 42.dp))
                } else {
                    // Saving reports the field through onSelect with false. Clearing is disabled
                    // for picker kinds, and the back button is hidden when an existing picker
                    // value is being edited rather than created.
                    PropertyEditBar(
                        field = selected,
                        value = state.draft?.opt("value"),
                        create = create,
                        setError = state.error,
                        onBack = onBack,
                        onSave = { onSelect(selected, false) },
                        focusRequester = focusRequester,
                        trimmedValue = state.trimmedValue,
                        clearEnabled = !picker,
                        onClear = { state.onInput(PropertyInput.Clear) },
                        onInput = state::onInput,
                        showBack = !(picker && !create),
                        onDismiss = onDismiss,
                        softwareKeyboardController = softwareKeyboardController,
                    )
                }
            }
        }
    )
}

/*
 * Shows a height-capped panel whose body depends on whether a field is selected. With no field, it
 * merges every known field into a catalog that reports picks through onSelect. With a field, it
 * shows that field's value editor, or nothing while the dock has its own panel open. The header
 * icons drive navigation through onBack, onClose, the focus requester and the soft keyboard. All
 * data arrives through PropertyState and leaves through callbacks, and the only local state is the
 * remembered click lambdas.
 */
// Keyboard dock content of the property editor panel: a header row with back, keyboard and
// close icons, followed by either the property catalog or the value editor.
@Composable
private fun ColumnScope.PropertyEditorPanelContent(
    maxHeight: Dp,
    palette: NotesPalette,
    field: PropertyField?,
    state: PropertyState,
    onSelect: (PropertyField, Boolean) -> Unit,
    requester: FocusRequester,
    dockOpen: Boolean,
    dock: KeyboardDockState,
    editable: Boolean,
    onClose: () -> Unit,
    onBack: () -> Unit,
    keyboard: SoftwareKeyboardController?,
) {
    // clip comes before background so the rounded top corners shape the raised fill, and padding
    // comes last so the inset lies inside the coloured area.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .clip(RoundedCornerShape(topStart = Corner.panel, topEnd = Corner.panel))
            .background(palette.raised)
            .testTag("property-editor-panel")
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only while a field is selected, because only then is there a
            // value editor to step back from.
            if (field != null) {
                TouchIcon(
                    "arrow_back",
                    stringResource(R.string.property_back_to_fields),
                    size = 48,
                    onClick = onBack,
                )
            }
            // With no field selected, the title falls back to the add-property string.
            val title = field?.label ?: stringResource(R.string.property_add)
            NText(
                title,
                16,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                lineHeight = 20.4f,
            )
            if (dockOpen) {
                val label = stringResource(R.string.property_back_to_keyboard)
                // The lambda is rebuilt only when onBack or keyboard changes. The trailing Unit is
                // needed because keyboard?.show() on its own yields Unit?, which does not fit an
                // onClick of type () -> Unit.
                val onKeyboard = remember(onBack, keyboard) {
                    {
                        onBack()
                        keyboard?.show()
                        Unit
                    }
                }
                TouchIcon("keyboard", label, size = 48, onClick = onKeyboard)
            }
            if (field == null) {
                val label = stringResource(R.string.property_back_to_keyboard)
                // Only keyboard is a key here, so this lambda keeps the requester captured when it
                // was built until keyboard changes.
                val onKeyboard = remember(keyboard) {
                    {
                        // Focus is requested before the keyboard is shown, so the keyboard opens
                        // for whichever input is bound to requester.
                        requester.requestFocus()
                        keyboard?.show()
                        Unit
                    }
                }
                TouchIcon("keyboard", label, size = 48, onClick = onKeyboard)
            } else {
                // The same onClose is also handed to the value editor below.
                TouchIcon(
                    "close",
                    stringResource(R.string.property_close_keep_draft),
                    size = 48,
                    onClick = onClose,
                )
            }
        }
        // Duplicates are kept and drafts without a "field" object are dropped. For example, 3
        // catalog fields, 2 rows and 2 drafts, only one of which has "field", give a list of 6.
        if (field == null) {
            // Catalog fields, then fields of existing rows, then fields of pending drafts.
            val fields = state.catalog +
                state.snapshot.rows.map { it.field } +
                state.drafts.values.mapNotNull { draft ->
                    draft.optJSONObject("field")?.let { PropertyField(it.toString()) }
                }
            // The catalog receives only whether a cursor exists, not the cursor itself.
            PropertyCatalog(
                fields,
                state.draft,
                state.cursor != null,
                state.more,
                state.persist,
                onSelect,
                true,
                requester,
            )
        } else if (dockOpen && dock.panel != null) {
            // Nothing is shown here while the dock has a panel open.
        } else {
            // opt yields null both when there is no draft and when the draft has no "value" key,
            // so the editor starts empty in either case.
            PropertyValueEditor(
                field,
                state.draft?.opt("value"),
                state,
                editable,
                onClose,
                autoFocus = true,
            )
        }
    }
}

/*
 * Builds the pickers and editors behind entity properties and block insertion: a searchable
 * property catalog that can switch into a create form, a per-kind value editor, and a searchable
 * block type list. PropertyCatalog holds its search and create inputs in local state seeded from a
 * JSON draft, and reports every change back through onDraft. It renders matches as PropertyRowView
 * rows. EntityPropertyEditor turns user input into PropertyValueApi objects through onApi, and
 * text-like kinds keep a local text copy that is resynced whenever the incoming value changes.
 * BlockCatalog filters toggle and media options by the query and renders them as BlockCatalogRow
 * rows grouped into sections, counting sections to place spacers and an empty notice.
 */
/**
 * State is seeded from draft only on first composition, because each remember has no key, so a
 * later draft with different contents does not reset the fields. Both picking an existing field
 * and the create choice are reported through onSelect.
 */
@Composable
// Search existing properties, select one or start creating a new one.
private fun PropertyCatalog(
    fields: List<PropertyField>,
    draft: JSONObject?,
    hasMore: Boolean = false,
    onMore: () -> Unit = {},
    onDraft: (JSONObject) -> Unit = {},
    onSelect: (field: PropertyField, create: Boolean) -> Unit = { _, _ -> },
    autofocus: Boolean = false,
    focus: FocusRequester = remember { FocusRequester() },
) {
    val p = LocalNotesPalette.current
    // Missing draft keys leave query and options empty, creating false and kind "text"; a null
    // draft gives the same defaults.
    var query by remember { mutableStateOf(draft?.optString("query").orEmpty()) }
    val creatingState = remember { mutableStateOf(draft?.optBoolean("creating") ?: false) }
    var creating by creatingState
    var kind by remember { mutableStateOf(draft?.optString("kind", "text") ?: "text") }
    var options by remember { mutableStateOf(draft?.optString("options").orEmpty()) }

    // Reports the current search/create state to the caller.
    fun keepDraft() {
        // Called after each state write inside event handlers, so the draft passed up already
        // includes the new value. It reads the delegated state variables at call time.
        onDraft(
            PropertyCatalogDraft(query, creating, kind, options).toJson(),
        )
    }

    // Duplicate keys collapse to their first occurrence, so the same field listed twice shows one
    // row.
    val clean = fields.distinctBy { it.key }
    // Matching is a case-insensitive substring test on the label. An empty query keeps every
    // field, and query "sta" keeps both "Status" and "Start date".
    val filtered = clean.filter { it.label.contains(query, ignoreCase = true) }
    // The first filtered field, not necessarily an exact label match. It decides whether the
    // result list shows and what the primary button selects; with query "sta" above it is
    // "Status".
    val exact = filtered.firstOrNull()

    // Keyed on autofocus, so focus is requested when it becomes true, and again only if it flips
    // back to true after being false.
    LaunchedEffect(autofocus) {
        if (autofocus) focus.requestFocus()
    }

    Column(modifier = Modifier.weightlessScroll(), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                keepDraft()
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            textStyle = TextStyle(
                color = p.text,
                fontSize = 16.sp,
                fontFamily = SkinSans,
            ),
            placeholder = {
                NText(
                    stringResource(
                        if (creating) R.string.property_field_name else R.string.property_search_field,
                    ),
                    size = 16,
                )
            },
            leadingIcon = { Symbol("search", size = 22, tint = p.sec) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // In create mode the query box holds the new field's name and its placeholder changes to
        // match. The result list is replaced by the kind picker, the options input and the
        // duplicate warning.
        if (creating) {
            // Remembered inside this branch, so leaving create mode drops it and the menu starts
            // closed when create mode returns.
            var kindMenu by remember { mutableStateOf(false) }
            // Kind ids with no label in PROPERTY_KINDS are shown as the raw id.
            TextAction({ kindMenu = true }) { NText(PROPERTY_KINDS[kind] ?: kind, 14, p.sec) }
            androidx.compose.material3.DropdownMenu(kindMenu, { kindMenu = false }) {
                PROPERTY_KINDS.forEach { (id, label) ->
                    androidx.compose.material3.DropdownMenuItem(
                        text = { NText(label) },
                        onClick = {
                            kind = id
                            kindMenu = false
                            keepDraft()
                        },
                    )
                }
            }
            // Only option-based kinds show the options input. The typed options stay in state and
            // in the draft even after switching to another kind.
            if (kind == "select" || kind == "multi") {
                OutlinedTextField(
                    value = options,
                    onValueChange = {
                        options = it
                        keepDraft()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NText(stringResource(R.string.property_options_placeholder), 13) },
                )
            }
            // Warns when a filtered field's label equals the trimmed name ignoring case, for
            // example typing "status" while a "Status" field exists. It only warns and does not
            // disable the primary button.
            if (filtered.any { it.label.equals(query.trim(), ignoreCase = true) }) {
                NText(stringResource(R.string.property_duplicate_name), 13, tint = p.ter)
            }
        } else if (exact != null) {
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(p.surface),
            ) {
                filtered.forEach { field ->
                    val kindLabel =
                        PROPERTY_KINDS[field.kind] ?: stringResource(R.string.property_unknown_kind)
                    // Empty option lists add nothing. Otherwise the count is passed twice, once to
                    // choose the plural form and once as the format argument, and the result is
                    // appended after a middle dot.
                    val optionsInfo = field.options.takeIf { it.isNotEmpty() }
                        ?.let {
                            " · " + pluralStringResource(
                                R.plurals.property_options_count,
                                it.size,
                                it.size,
                            )
                        }
                        .orEmpty()
                    val fieldId = stringResource(
                        R.string.property_field_id,
                        field.id.takeLast(6),
                    )
                    // The label comparison for the id detail is case-sensitive and counts only
                    // filtered fields, so "Tag" and "tag" side by side show no id.
                    PropertyRowView(
                        label = field.label,
                        value = kindLabel + optionsInfo,
                        icon = propertyIcon(field),
                        onClick = { onSelect(field, false) },
                        // The id only tells apart fields that share a label.
                        detail = if (filtered.count { it.label == field.label } > 1) fieldId else null,
                    )
                }
            }
            // Shown only below a non-empty result list. onMore is passed straight through, so
            // loading more is left to the caller.
            if (hasMore) {
                TextAction(
                    onClick = onMore,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { NText(stringResource(R.string.property_more), 14, p.primary) }
            }
        } else {
            // Reached when not creating and nothing matched, including when fields is empty.
            NText(
                stringResource(R.string.property_no_matches),
                size = 13,
                tint = p.ter,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
    }
    // Emitted as a sibling after the column, so the action buttons follow the results in the
    // parent layout.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val primaryLabel = stringResource(
            if (creating) R.string.property_continue else R.string.property_choose,
        )
        // Switches between search and create mode and saves the draft; its label names the other mode.
        TextAction(
            onClick = {
                creating = !creating
                keepDraft()
            },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) { createOrSearchLabel(p, creatingState) }
        // In create mode the click submits a new definition built from the name, kind and options
        // (submitCreate) and the button needs a non-blank name of at most 120 characters, so a
        // 121-character name disables it. Outside create mode it sends the first filtered field
        // with create set to false and needs a match.
        PrimaryButton(
            text = primaryLabel,
            onClick = { if (creating) submitCreate(exact, creating, query, kind, options, onSelect) else onSelect(exact ?: return@PrimaryButton, false) },
            modifier = Modifier.weight(1f),
            height = 48,
            enabled = if (creating) {
                query.isNotBlank() && query.length <= 120
            } else {
                exact != null
            },
        )
    }
}

/**
 * Picks the input by field.kind and reports each edit immediately through onApi. Option kinds read
 * value as a list or a single string, and boolean kinds read it as a boolean or a list. Text-like
 * kinds keep a local copy, so partly typed input stays visible while the reported value may be
 * null.
 */
@Composable
// Value editor by field kind.
private fun EntityPropertyEditor(
    field: PropertyField,
    value: Any?,
    onApi: (PropertyValueApi) -> Unit,
) {
    val p = LocalNotesPalette.current
    when (field.kind) {
        "select", "multi" -> {
            // A list becomes a set of its elements' strings, and a single string becomes a
            // one-element set. Any other shape is empty, so it reads as nothing selected.
            val set = when (value) {
                is List<*> -> value.map { it.toString() }.toSet()
                is String -> setOf(value)
                else -> emptySet()
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Options are definitions {id, label}: the id is what a value holds.
                field.options.forEach { option ->
                    val opt = option.getString("id")
                    val selected = opt in set
                    TextAction(
                        onClick = {
                            if (field.kind == "select") {
                                // Single select always sends the tapped option, so tapping the
                                // selected option sends it again instead of clearing it.
                                onApi(PropertyValueApi(value = opt))
                            } else {
                                // Multi toggles the option: with {"a","b"}, tapping "b" sends
                                // ["a"] and tapping "c" sends ["a","b","c"].
                                val next = if (selected) set - opt else set + opt
                                onApi(PropertyValueApi(value = next.toList()))
                            }
                        },
                    ) {
                        NText(
                            option.optString("label", opt),
                            size = 14,
                            tint = if (selected) p.text else p.sec,
                        )
                    }
                }
            }
        }
        "relation" -> NText(stringResource(R.string.property_relation_soon), size = 14, tint = p.mut)
        "checkbox", "checklist" -> {
            // A boolean is used directly, and a list counts as checked if any element equals true.
            // Anything else is unchecked, and a tap sends the negation.
            val checked = when (value) {
                is Boolean -> value
                is List<*> -> value.any { it == true }
                else -> false
            }
            TextAction(onClick = { onApi(PropertyValueApi(value = !checked)) }) {
                Symbol(if (checked) "check_circle" else "circle", size = 20, tint = p.sec)
            }
        }
        "date", "datetime" -> {
            var text by remember { mutableStateOf(value as? String ?: "") }
            // Resets the local text whenever value changes from outside, so the field follows the
            // stored value; a non-string value shows as empty.
            LaunchedEffect(value) {
                text = value as? String ?: ""
            }
            // Blank input is reported as null, which clears the value. The text itself is not
            // parsed or checked here.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        "url" -> {
            var text by remember { mutableStateOf(value as? String ?: "") }
            LaunchedEffect(value) {
                text = value as? String ?: ""
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { NText(stringResource(R.string.property_url_placeholder), size = 13) },
            )
        }
        "number" -> {
            // Only numeric values prefill the text, so a numeric string shows as empty.
            var text by remember { mutableStateOf((value as? Number)?.toString() ?: "") }
            LaunchedEffect(value) {
                text = (value as? Number)?.toString() ?: ""
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.toDoubleOrNull()))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        else -> {
            // Other kinds fall back to a plain text field that shows value.toString(), so a list
            // value appears in its toString form.
            var text by remember { mutableStateOf(value?.toString().orEmpty()) }
            LaunchedEffect(value) {
                text = value?.toString().orEmpty()
            }
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onApi(PropertyValueApi(value = it.ifBlank { null }))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Block kinds offered in the media section. Each key is what onPick receives as kind, and divider
 * is withheld from inline pickers.
 */
private val BLOCK_KIND_OPTIONS = listOf(
    CatalogOption("toggle", "toggle", NSans),
    CatalogOption("callout", "callout", NSans),
    CatalogOption("divider", "divider", NSans),
    CatalogOption("image", "insert_photo", NSans),
    CatalogOption("file", "attach_file", NSans),
    CatalogOption("table", "table", NSans),
)

/** Toggle blocks offered in the toggles section; inline pickers offer the same toggle. */
private val BLOCK_TOGGLE_OPTIONS = listOf(CatalogOption("toggle", "chevron_right", NSans))
private val BLOCK_TOGGLE_INLINE_OPTIONS = BLOCK_TOGGLE_OPTIONS

/** What a block pick reports: a toggle's [blockKey] or a media block's [kind], under [key]. */
private data class BlockCatalogOption(val key: String, val blockKey: String? = null, val kind: String? = null)

/** The block catalog's column: full width. */
private val NColumnModifier = Modifier.fillMaxWidth()

@Composable
// Block type picker with search.
private fun BlockCatalog(
    query: String,
    inline: Boolean = false,
    config: Boolean = false,
    onQuery: (String) -> Unit = {},
    onPick: (BlockCatalogOption) -> Unit = {},
) {
    val p = LocalNotesPalette.current
    // "/Table " becomes "Table", then "table" for matching.
    val rawQuery = query.removePrefix("/").trim()
    val q = rawQuery.lowercase()
    val hiddenInline = setOf("divider")

    // Recomputed only when the query, the inline flag or the hidden set changes. Inline mode draws
    // from BLOCK_TOGGLE_INLINE_OPTIONS, and an item matches on its label or key, ignoring case.
    val toggles = remember(q, inline, hiddenInline) {
        val source = if (inline) BLOCK_TOGGLE_INLINE_OPTIONS else BLOCK_TOGGLE_OPTIONS
        if (q.isBlank()) source
        else source.filter { item ->
            item.label.contains(q, true) || item.key.contains(q, true)
        }
    }
    // Inline pickers show media only in config mode, and always without divider. Non-inline
    // pickers show every media kind, filtered by label or key.
    val media = remember(q, inline, hiddenInline, config) {
        if (inline) {
            if (!config) {
                emptyList()
            } else if (q.isBlank()) {
                BLOCK_KIND_OPTIONS.filter { it.key !in hiddenInline }
            } else {
                BLOCK_KIND_OPTIONS.filter { item ->
                    item.key !in hiddenInline &&
                        (item.label.contains(q, true) || item.key.contains(q, true))
                }
            }
        } else if (q.isBlank()) {
            BLOCK_KIND_OPTIONS
        } else {
            BLOCK_KIND_OPTIONS.filter { item ->
                item.label.contains(q, true) || item.key.contains(q, true)
            }
        }
    }

    // A plain variable reset on each composition that counts emitted sections. It lets the first
    // section skip its spacer and lets an empty picker be detected.
    var section = 0
    Column(NColumnModifier, horizontalAlignment = Alignment.Start) {
        @Composable
        fun gap() {
            // The post-increment compares the old count: the first call sees 0 and adds no spacer,
            // and later calls see 1 or more and add a 4dp gap.
            if (section++ > 0) Spacer(Modifier.height(4.dp))
        }
        val shape = RoundedCornerShape(16.dp)
        // The search box appears only in config mode and counts as a section, so a config picker
        // never shows the empty notice.
        if (config) {
            gap()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { onQuery(it) },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = p.text, fontSize = 15.sp),
                    placeholder = {
                        NText(stringResource(R.string.editor_block_type_search), size = 15)
                    },
                    leadingIcon = { Symbol("search", size = 20, tint = p.sec) },
                    shape = shape,
                )
            }
        }
        // A section shows only when items survived filtering.
        if (toggles.isNotEmpty()) {
            gap()
            SectionLabel(tr("Desplegables", "Toggles"))
            for (opt in toggles) {
                val label = opt.label
                // Toggle picks send the key as blockKey, while the media picks below send it as
                // kind.
                BlockCatalogRow(
                    icon = "chevron_right",
                    label = label,
                    hint = null,
                    onClick = { onPick(BlockCatalogOption(opt.key, blockKey = opt.key)) },
                )
            }
        }
        if (media.isNotEmpty()) {
            gap()
            SectionLabel(tr("Bloques", "Blocks"))
            for (opt in media) {
                BlockCatalogRow(
                    icon = opt.icon,
                    label = opt.label,
                    hint = null,
                    onClick = { onPick(BlockCatalogOption(opt.key, kind = opt.key)) },
                )
            }
        }
        // No section was emitted, meaning there is no search box and no matching section.
        if (section == 0) {
            NText(
                stringResource(R.string.editor_block_type_empty),
                size = 13,
                tint = p.ter,
                modifier = Modifier.padding(10.dp),
            )
        }
    }
}

/**
 * Modifier order matters here. The outer 2dp vertical padding sits outside the clipped clickable
 * area and the 10dp padding inside it, and the 44dp minimum applies to the content within that
 * padding.
 */
@Composable
private fun BlockCatalogRow(
    icon: String,
    label: String,
    hint: String?,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 20, tint = p.sec)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            NText(label, size = 15, weight = 500)
            hint?.let { NText(it, size = 12, tint = p.mut) }
        }
        Symbol("chevron_right", size = 16, tint = p.mut)
    }
}

/*
 * Backs a Compose property catalog sheet: helpers save its unsaved input (search query, create
 * mode, chosen kind, option lines) as a JSON draft, switch kinds, draw header labels and build a
 * new property definition on submit. The state lives in MutableState holders owned by the caller.
 * Changes that go through selectKind report the draft again.
 */
// Reports the catalog's unsaved input so it can be restored later.
private fun keepDraft(
    onDraft: (JSONObject) -> Unit,
    query: MutableState<String>,
    creating: MutableState<Boolean>,
    kind: MutableState<String>,
    options: MutableState<String>,
) {
    onDraft(
        JSONObject().put("query", query.value).put("creating", creating.value)
            .put("kind", kind.value).put("options", options.value),
    )
}

private fun selectKind(
    option: String,
    kind: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    onDraft: (JSONObject) -> Unit,
    query: MutableState<String>,
    creating: MutableState<Boolean>,
    options: MutableState<String>,
) {
    kind.value = option
    menuOpen.value = false
    // Runs after the kind is set, so the reported draft already carries the new kind.
    keepDraft(onDraft, query, creating, kind, options)
}

@Composable
private fun RowScope.kindLabelAction(palette: NotesPalette, kind: MutableState<String>) {
    // A kind missing from PROPERTY_KINDS shows an empty label instead of failing.
    val label = PROPERTY_KINDS[kind.value] ?: ""
    NText(stringResource(R.string.property_kind, label), 15, palette.primary)
}

@Composable
private fun RowScope.createOrSearchLabel(palette: NotesPalette, creating: MutableState<Boolean>) {
    // The label names the other mode: while creating it offers search, otherwise it offers create
    // with an add icon.
    if (!creating.value) {
        Symbol("add", 22, palette.primary)
        Spacer(Modifier.width(8.dp))
    }
    NText(
        stringResource(if (creating.value) R.string.property_search else R.string.property_create),
        15,
        palette.primary,
    )
}

private fun submitCreate(
    requestedKey: PropertyField?,
    creating: Boolean,
    query: String,
    kind: String,
    options: String,
    onSubmit: (PropertyField, Boolean) -> Unit,
) {
    // Without create mode or with a blank query, this falls back to the requested field; if that
    // is null too, nothing is submitted.
    if (creating && query.isNotBlank()) {
        val id = "android_${UUID.randomUUID()}"
        // The same generated value serves as both id and key.
        val definition = JSONObject()
            .put("id", id)
            .put("key", id)
            .put("label", query.trim())
            .put("kind", kind)
            .put(
                "options",
                JSONArray(
                    options.lines().filter { it.isNotBlank() }.map {
                        JSONObject().put("id", UUID.randomUUID().toString()).put("label", it.trim())
                    },
                ),
            )
            .put("config", JSONObject())
            .toString()
        onSubmit(PropertyField(definition), true)
    } else if (requestedKey != null) {
        onSubmit(requestedKey, false)
    }
}

@Composable
private fun Modifier.weightlessScroll(): Modifier =
    heightIn(max = (propertySheetHeight() - 160.dp).coerceAtLeast(100.dp)).verticalScroll(rememberScrollState())

/*
 * Renders an entity's property sheet as one scrolling column with a pinned bottom action. The
 * header shows location, title, and either the created day or caller-supplied title actions. Below
 * it come an optional body preview, the property rows and an information group. A property editor
 * request read from the composition local switches the page: a request without a field replaces
 * the rows with the notice and scrolls to the top, and any request hides the bottom button.
 */
// Property sheet: a title block, the note preview, the rows and the bottom action.
@Composable
fun PropertyPage(
    title: String,
    location: String,
    body: String,
    snapshot: PropertySnapshot,
    origin: String = "Manual",
    primary: String = stringResource(R.string.property_done),
    onDone: () -> Unit = {},
    onAdd: () -> Unit = {},
    onEdit: (PropertyRow) -> Unit = {},
    readOnly: Boolean = false,
    domainRows: List<@Composable () -> Unit> = emptyList(),
    notice: @Composable () -> Unit = {},
    showHidden: Boolean = false,
    onHidden: () -> Unit = {},
    afterRows: @Composable () -> Unit = {},
    onBody: (() -> Unit)? = null,
    showInformation: Boolean = true,
    now: Long = System.currentTimeMillis(),
    titleActions: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val editor = LocalPropertyEditor.current
    val request = editor?.value
    // Only a whole-entity request counts as editing. A request that names a field leaves the rows
    // in place but still hides the bottom button.
    val editing = request != null && request.field == null
    val scroll = rememberScrollState()
    // Keyed on the editing flag, so the scroll jumps to the top only when editing turns on,
    // bringing the header and notice into view.
    LaunchedEffect(editing) { if (editing) scroll.scrollTo(0) }
    Column(Modifier.fillMaxSize().background(p.surface)) {
        // The weight gives the scroll area all the height the bottom action leaves, keeping that
        // action pinned below the content.
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(bottom = 20.dp)) {
            Column(Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 4.dp)) {
                NText(location, 13, p.ter, modifier = Modifier.padding(bottom = 8.dp), lineHeight = 16.9f)
                NText(title, 30, weight = FontWeight(650), modifier = Modifier.padding(bottom = 10.dp))
                // Title actions take the place of the created line. They also suppress the bottom
                // button.
                if (titleActions == null) {
                    NText(
                        stringResource(R.string.property_created, propertyCreatedDay(snapshot.createdAt)),
                        13,
                        p.ter,
                        lineHeight = 18.2f,
                    )
                } else {
                    titleActions()
                }
            }

            // A clickable body is shown even when blank, so it can fall through to the
            // write-a-note placeholder.
            if (body.isNotBlank() || onBody != null) {
                val caption = stringResource(R.string.property_log)
                val base = if (onBody == null) {
                    Modifier
                } else Modifier.clickable(onClick = onBody).semantics { contentDescription = caption }
                val bodyModifier = base.padding(horizontal = 20.dp, vertical = 14.dp)
                // The blocks are cached per body and theme brightness, because they take their
                // colours from the palette.
                val blocks = remember(p.dark, body) { previewBlocks(body, p.ai, p.sunken) }
                // A null result means the body has no block form, so a plain text preview is shown
                // instead.
                if (blocks != null) ReadingBlocks(blocks, bodyModifier, true)
                else {
                    val text = entityBodyPreview(body).ifBlank { stringResource(R.string.property_write_note) }
                    NText(text, 16, modifier = bodyModifier, lineHeight = 24.8f)
                }
            }

            if (editing) {
                notice()
            } else {
                // A row shows if it is visible, or if it is applied while hidden rows are
                // revealed. A row with visible false and applied true appears only when showHidden
                // is set. One that is neither visible nor applied never appears.
                val visibleRows = snapshot.rows.filter { it.visible || showHidden && it.applied }
                PropertyRows(visibleRows, onEdit, domainRows, readOnly = readOnly)
                if (!readOnly) PropertyAddButton(onAdd)
                notice()
                // The toggle appears only when some applied row is hidden, and its label flips
                // with showHidden.
                if (snapshot.rows.any { !it.visible && it.applied }) {
                    TextAction(onHidden) { NText(stringResource(if (showHidden) R.string.property_hide_empty else R.string.property_show_hidden), 14, p.primary) }
                }
                afterRows()
                if (showInformation) {
                    SegmentedGroup(
                        stringResource(R.string.property_information),
                        listOf(
                            { PropertyRowView(stringResource(R.string.property_edited), propertyEdited(snapshot.updatedAt, now), showChevron = true) },
                            { PropertyRowView(stringResource(R.string.property_origin), origin, showChevron = true) },
                        ),
                    )
                }
            }
        }
        // The bottom button shows only with no editor request and no title actions.
        if (request == null && titleActions == null) {
            Column(Modifier.background(p.raised).padding(horizontal = 16.dp, vertical = 12.dp)) {
                PrimaryButton(primary, onClick = onDone, modifier = Modifier.fillMaxWidth(), height = 48, filled = true)
            }
        }
    }
}

/*
 * The field list of the property editor: the account's catalog, the fields of the entity's rows
 * and those of pending drafts, searchable, with the create form; picks go to onSelect.
 */
@Composable
fun PropertyList(
    state: PropertyState,
    create: Boolean,
    onSelect: (PropertyField, Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focus = remember { FocusRequester() }
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NText(stringResource(R.string.property_add), 16, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TouchIcon("close", stringResource(R.string.property_close_keep_draft), size = 22, onClick = onDismiss)
        }
        // Catalog fields, then fields of existing rows, then fields of pending drafts.
        val fields = state.catalog +
            state.snapshot.rows.map { it.field } +
            state.drafts.values.mapNotNull { draft ->
                draft.optJSONObject("field")?.let { PropertyField(it.toString()) }
            }
        // A fresh add focuses the search at once.
        PropertyCatalog(fields, state.draft, state.cursor != null, state.more, state.persist, onSelect, create, focus)
    }
}

/*
 * The value editor of one field, by kind: option pickers (select, multi, tags, relation), yes or
 * no, a calendar for dates, the checklist, picked files, and typed input for the other kinds.
 * Every change is kept as the field's draft (propertyValueEditorChange); the done action queues
 * the value (a removal when it holds nothing) and closes the editor once the write is stored.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PropertyValueEditor(
    field: PropertyField,
    value: Any?,
    state: PropertyState,
    create: Boolean,
    onDone: () -> Unit,
    height: Dp = Dp.Unspecified,
    autoFocus: Boolean = false,
    onShowKeyboard: (() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = state.draft
    val expectedRevision = draft?.optLong("expectedRevision") ?: 0L
    val baseOperationId = draft?.optString("baseOperationId")?.takeIf { it != "null" }.orEmpty()
    val current = remember(field.key) { mutableStateOf(value) }
    val input = remember(field.key) { mutableStateOf(draft?.optString("input").orEmpty()) }
    val extra = remember(field.key) { mutableStateOf(draft?.optString("extra").orEmpty()) }
    val error = remember(field.key) { mutableStateOf("") }
    fun change(next: Any?) {
        error.value = ""
        propertyValueEditorChange(current, state, field, expectedRevision, baseOperationId, create, input, extra, next)
    }
    val bounded = if (height != Dp.Unspecified) Modifier.heightIn(max = height) else Modifier
    Column(bounded.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (field.kind) {
            "tags", "relation" -> {
                // Tags hold {"ids": [...]}; relations a list of {type, id} references, offered as
                // "type:id" pairs.
                val options by produceState(emptyList<Pair<String, String>>(), field.key) {
                    this.value = runCatching { withContext(Dispatchers.IO) { loadEditorOptions(state, field, context) } }
                        .getOrElse { failure ->
                            if (failure is CancellationException) throw failure
                            rememberPropertiesFailed(state, context, failure)
                            emptyList()
                        }
                }
                val chosen: List<String> = if (field.kind == "tags") {
                    (current.value as? JSONObject)?.optJSONArray("ids")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty()
                } else {
                    (current.value as? JSONArray)?.let { refs ->
                        List(refs.length()) { refs.getJSONObject(it) }.map { "${it.optString("type")}:${it.optString("id")}" }
                    }.orEmpty()
                }
                options.forEach { (id, label) ->
                    val on = id in chosen
                    PropertyRowView(
                        label = label,
                        value = "",
                        trailing = { Symbol(if (on) "check_circle" else "circle", 20, if (on) p.primary else p.sec) },
                        onClick = {
                            val next = if (on) chosen - id else chosen + id
                            change(
                                if (field.kind == "tags") {
                                    JSONObject().put("ids", JSONArray(next)).put(
                                        "unresolved",
                                        (current.value as? JSONObject)?.optJSONArray("unresolved") ?: JSONArray(),
                                    )
                                } else {
                                    JSONArray(next.map { ref ->
                                        JSONObject().put("type", ref.substringBefore(':')).put("id", ref.substringAfter(':'))
                                    }).takeIf { it.length() > 0 }
                                },
                            )
                        },
                    )
                }
                if (options.isEmpty()) NText(stringResource(R.string.property_no_matches), 13, p.ter)
            }
            "boolean" -> {
                val on = current.value == true
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextAction({ change(true) }) { NText(tr("Sí", "Yes"), 15, if (on) p.primary else p.sec) }
                    TextAction({ change(false) }) { NText("No", 15, if (current.value == false) p.primary else p.sec) }
                }
            }
            "date" -> {
                val stored = (current.value as? JSONObject)?.optString("date")?.takeIf { it.isNotBlank() }
                val initial = stored?.let {
                    runCatching { java.time.LocalDate.parse(it).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
                }
                val picker = androidx.compose.material3.rememberDatePickerState(initialSelectedDateMillis = initial)
                androidx.compose.material3.DatePicker(state = picker, showModeToggle = false, title = null, headline = null)
                LaunchedEffect(picker.selectedDateMillis) {
                    val millis = picker.selectedDateMillis ?: return@LaunchedEffect
                    val day = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()
                    if (day != stored) change(JSONObject().put("date", day))
                }
            }
            "checklist" -> {
                // Items are {text, checked}; a tap flips one, the input below adds one.
                val items = (current.value as? JSONArray)?.let { list -> List(list.length()) { list.getJSONObject(it) } }.orEmpty()
                items.forEachIndexed { index, item ->
                    val checked = item.optBoolean("checked")
                    PropertyRowView(
                        label = item.optString("text"),
                        value = "",
                        trailing = { Symbol(if (checked) "check_box" else "check_box_outline_blank", 20, p.sec) },
                        onClick = {
                            change(JSONArray(items.mapIndexed { i, it ->
                                if (i == index) JSONObject(it.toString()).put("checked", !checked) else it
                            }))
                        },
                    )
                }
                OutlinedTextField(
                    value = extra.value,
                    onValueChange = { extra.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    trailingIcon = {
                        TouchIcon("add", stringResource(R.string.property_add), size = 20, onClick = {
                            val text = extra.value.trim()
                            if (text.isNotEmpty()) {
                                extra.value = ""
                                change(JSONArray(items + JSONObject().put("text", text).put("checked", false)))
                            }
                        })
                    },
                )
            }
            "file" -> {
                val files = (current.value as? JSONArray)?.let { list -> List(list.length()) { list.getJSONObject(it) } }.orEmpty()
                files.forEachIndexed { index, file ->
                    PropertyRowView(
                        label = file.optString("name"),
                        value = file.optString("mime"),
                        icon = "attach_file",
                        trailing = {
                            TouchIcon("close", stringResource(R.string.property_hide_empty), size = 20, onClick = {
                                change(JSONArray(files.filterIndexed { i, _ -> i != index }).takeIf { it.length() > 0 })
                            })
                        },
                    )
                }
                val pick = androidx.activity.compose.rememberLauncherForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
                ) { uri ->
                    if (uri != null) scope.launch {
                        keepPickedFile(state, context, uri, current, field, expectedRevision, baseOperationId, create, input, extra, error)
                    }
                }
                TextAction({ pick.launch(arrayOf("*/*")) }) { PlusIcon() }
            }
            "select", "multi", "number", "url" -> EntityPropertyEditor(
                field,
                // Multi values are stored as a JSON list; the editor reads plain lists.
                (current.value as? JSONArray)?.let { list -> List(list.length()) { list.getString(it) } } ?: current.value,
            ) { api ->
                change((api.value as? List<*>)?.let { list -> JSONArray(list).takeIf { it.length() > 0 } } ?: api.value)
            }
            else -> {
                // Typed kinds: each edit that fits the kind becomes the value.
                val focus = remember { FocusRequester() }
                var text by remember(field.key) { mutableStateOf(propertyValueText(field, current.value)) }
                LaunchedEffect(autoFocus) { if (autoFocus) focus.requestFocus() }
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        try {
                            change(propertyValueFromText(field, it))
                        } catch (invalid: IllegalArgumentException) {
                            error.value = invalid.message.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = field.kind != "textarea",
                    shape = RoundedCornerShape(12.dp),
                )
            }
        }
        if (error.value.isNotBlank()) NText(error.value, 13, p.err)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onShowKeyboard != null) {
                TouchIcon("keyboard", stringResource(R.string.property_back_to_keyboard), size = 22, onClick = onShowKeyboard)
            }
            PrimaryButton(
                text = stringResource(if (create) R.string.property_create else R.string.property_done),
                onClick = {
                    val next = current.value
                    state.save(field, next, create, !propertyHasValue(next), onDone)
                },
                modifier = Modifier.weight(1f),
                height = 48,
                enabled = error.value.isBlank(),
            )
        }
    }
}
