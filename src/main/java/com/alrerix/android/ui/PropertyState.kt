/*
 * Holds Compose-observable state for one property entity, plus callback slots that do nothing
 * until assigned.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.SnapshotStatus
import com.alrerix.android.properties.present
import com.alrerix.android.properties.propertyHasValue
import org.json.JSONObject

class PropertyState(val entity: PropertyEntity) {
    /**
     * Each mutableStateOf property recomposes its readers when reassigned, so replace values
     * instead of mutating them in place.
     */
    var snapshot by mutableStateOf(PropertySnapshot())
    var catalog by mutableStateOf<List<PropertyField>>(emptyList())
    var draft by mutableStateOf<JSONObject?>(null)
    var drafts by mutableStateOf<Map<String, JSONObject>>(emptyMap())
    var message by mutableStateOf("")
    var ready by mutableStateOf(false)
    var cursor by mutableStateOf<String?>(null)
    /** Whether a write for this entity is still queued in the outbox. */
    var pending by mutableStateOf(false)
    /** The error code of the entity's queued write, if its last attempt failed. */
    var error by mutableStateOf<String?>(null)
    var status by mutableStateOf(SnapshotStatus.Cached)
    /** The values and open property writes as the repository's streams last gave them. */
    var values by mutableStateOf<List<PropertyValue>>(emptyList())
    var outbox by mutableStateOf<List<PropertyOutboxEntry>>(emptyList())
    /** The account key the repository was loaded for. */
    var repositoryAccount: String? = null
    /**
     * Repository and callbacks are plain fields, so reassigning them triggers no recomposition.
     */
    var repository: PropertiesRepository? = null
    var refresh: () -> Unit = {}
    var more: () -> Unit = {}
    var persist: (JSONObject) -> Unit = {}
    /**
     * The default ignores all arguments and never invokes the trailing callback.
     */
    var save: (PropertyField, Any?, Boolean, Boolean, () -> Unit) -> Unit = { _, _, _, _, _ -> }
    var retry: () -> Unit = {}
    var resolve: (PropertyField, Boolean) -> Unit = { _, _ -> }

    /** The current draft's value as typed text, without surrounding blanks ("" for none). */
    val trimmedValue: String
        get() = draft?.opt("value")?.takeIf(::present)?.toString()?.trim().orEmpty()

    /**
     * Applies one editor input to the open draft: a value replaces the draft's value,
     * Clear empties it (both kept through persist), and Save queues the draft's value for its
     * field, as a removal when it holds nothing. Without a draft for a field nothing happens.
     */
    fun onInput(input: PropertyInput) {
        val current = draft ?: return
        val field = current.optJSONObject("field")?.let { PropertyField(it.toString()) } ?: return
        when (input) {
            is PropertyInput.Value -> persist(JSONObject(current.toString()).put("value", input.value ?: JSONObject.NULL))
            PropertyInput.Clear -> persist(JSONObject(current.toString()).put("value", JSONObject.NULL))
            is PropertyInput.Save -> {
                val value = current.opt("value")?.takeIf(::present)
                save(field, value, current.optBoolean("create"), !propertyHasValue(value), input.done)
            }
        }
    }
}
