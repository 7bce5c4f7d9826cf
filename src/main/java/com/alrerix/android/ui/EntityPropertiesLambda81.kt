/*
 * Wraps a deferred call to lambda81 as a no-argument function, holding the state, entity, field,
 * value, expected revision and both flags to pass along unchanged.
 */
package com.alrerix.android.ui

import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField

internal class EntityPropertiesLambda81(
    private val state: PropertyState,
    private val entity: PropertyEntity,
    private val propertyField: PropertyField,
    private val value: Any?,
    private val expectedRevision: Long,
    private val create: Boolean,
    private val removed: Boolean,
) : Function0<Any?> {
    override fun invoke(): Any? = lambda81(state, entity, propertyField, value, expectedRevision, create, removed)
}

/** The save of rememberProperties: queues [value] for [propertyField] of [entity]. */
private fun lambda81(
    state: PropertyState,
    entity: PropertyEntity,
    propertyField: PropertyField,
    value: Any?,
    expectedRevision: Long,
    create: Boolean,
    removed: Boolean,
): Any? = requireNotNull(state.repository).enqueue(entity, propertyField, value, expectedRevision, create, removed)
