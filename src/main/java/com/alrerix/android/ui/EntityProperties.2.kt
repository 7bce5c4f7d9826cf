/*
 * Builds a PropertyState for one entity under the current account and attaches its edit callbacks
 * (persist, save, retry, resolve, refresh, more). On launch it loads the repository and saved
 * draft, marks the state ready, refreshes, and then keeps watching sync state and pending
 * mutations. That stream sets the pending flag, error code and status. Every write goes through
 * rememberPropertiesWrite with one Mutex shared for that entity and account, so writes run one at
 * a time.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
                    requireNotNull(state.repository).save(entity, field, value, expectedRevision, expected, clear)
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
            val repository = withContext(Dispatchers.IO) { repositoryFor(context) }
            state.repository = repository
            state.draft = withContext(Dispatchers.IO) { draftFor(repository, entity) }
            // ready is set only after both the repository and the draft are assigned.
            state.ready = true
            rememberPropertiesRefresh(currentAccount, scope, state, context, entity)
            // combine emits again whenever either flow emits; the version half of the pair is
            // ignored in collect.
            combine(
                repository.notes.dao.observeSyncState(),
                repository.notes.dao.observePending()
            ) { syncState, pending ->
                    syncState.version to combinedPropertyChange(syncState, pending)
                }.collect { (_, count) ->
                    val property = count.firstOrNull { it.entityId == (entity.localId ?: entity.serverNoteId) }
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
                            migrating = repository.isEntityMigrating(entity.localId),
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
