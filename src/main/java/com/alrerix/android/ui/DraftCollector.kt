/*
 * Refreshes a PropertyState whenever a list of sync states is emitted, loading the entity's
 * snapshot and the property catalog off the main thread and then rebuilding the drafts map from
 * matching rows.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.SyncState
import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class DraftCollector(
    private val state: PropertyState,
    private val repository: PropertiesRepository,
    private val entity: PropertyEntity,
) : FlowCollector<List<SyncState>> {
    override suspend fun emit(value: List<SyncState>) {
        val loaded =
            withContext(Dispatchers.IO) {
                // Both reads share one IO block and come back as a pair, so snapshot and catalog
                // are assigned together.
                repository.snapshot(entity) to repository.catalog()
            }
        state.snapshot = loaded.first
        state.catalog = loaded.second
        // Drafts are stored as sync states keyed by "propertyDraft:<entity key>:<field>".
        state.drafts =
            withContext(Dispatchers.IO) {
                val prefix = "propertyDraft:${entity.key}:"
                // With entity key a1, a row named propertyDraft:a1:title becomes key title; an
                // empty list yields an empty map, and with duplicate names associate keeps the
                // last row.
                value.filter { it.name.startsWith(prefix) }
                    .associate { row -> row.name.removePrefix(prefix) to JSONObject(repository.notes.body(row.value)) }
            }
    }
}
