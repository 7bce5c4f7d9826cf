/*
 * Fetches the entity's draft as a JSON object by delegating directly to the repository.
 */
package com.alrerix.android.ui

import com.alrerix.android.properties.PropertiesRepository
import com.alrerix.android.properties.PropertyEntity

import org.json.JSONObject

internal fun loadDraft(
    repository: PropertiesRepository,
    entity: PropertyEntity,
): JSONObject? = repository.draft(entity)
