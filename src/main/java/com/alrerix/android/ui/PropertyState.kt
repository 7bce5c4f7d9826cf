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
}
