/*
 * Binds one entity's properties to a repository for the current account and shows any failure
 * message below them. Once the repository is loaded into the shared PropertyState, three effects
 * keep the field catalog, the entity's values and the pending outbox in step with it. A separate
 * effect refreshes from the account whenever the account, type or id changes. Writes run one at a
 * time on the IO dispatcher, then refresh the state and schedule a notes sync. Every failure is
 * logged and turned into the localized message that the panel renders.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.R
import com.alrerix.android.local.AccountScope
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every failure path in this file reports here, so the visible message always reflects the most
 * recent failure.
 */
private fun rememberPropertiesFailed(state: PropertyState, context: Context, error: Throwable) {
    Log.e("EntityProperties", "Property action failed", error)
    state.message = context.getString(R.string.property_action_failed)
}

// Writes run to completion even when the launching scope is cancelled.
private fun rememberPropertiesWrite(
    writeScope: CoroutineScope,
    writeMutex: Mutex,
    context: Context,
    account: AccountScope,
    state: PropertyState,
    afterWrite: () -> Unit = {},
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
            afterWrite()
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
    val scope = rememberCoroutineScope(input)
    val writeScope = rememberCoroutineScope(isProcessLocal = true)
    val writeMutex = rememberPropertyWriteMutex(input)
    val context = LocalContext.current
    LaunchedEffect(account) {
        if (account == null) return@LaunchedEffect
        // On an account switch, the old repository is dropped before the new one loads, so the
        // observers keyed on state.repository stop reading the previous account.
        if (state.repositoryAccount != account.key) {
            state.repository = null
            state.repositoryAccount = account.key
        }
        runCatching {
            withContext(Dispatchers.IO) { entityPropertyRepository(account, state, context) }
        }.onSuccess {
            state.repository = it
            state.message = ""
        }.onFailure { error ->
            rememberPropertiesFailed(state, context, error)
        }
    }
    LaunchedEffect(state.repository, account, input.type, input.id) {
        val repository = state.repository ?: return@LaunchedEffect
        // collectLatest abandons an unfinished mapping when a newer catalog is emitted.
        repository.observeCatalog(input.type).collectLatest { fields ->
            state.fields = fields.map { it.toPropertyField() }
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
        val observerName = "properties:${account?.key.orEmpty()}:${input.type}:${input.id}"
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
