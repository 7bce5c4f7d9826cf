/*
 * Turns addProperty into a no-argument function, capturing the property state, the read-only flag
 * and the selected, create and editing mutable states it forwards.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

import com.alrerix.android.properties.PropertyField

internal class AddRowFunction(
    private val state: PropertyState,
    private val readOnly: Boolean,
    private val selected: MutableState<PropertyField?>,
    private val create: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit = addEntityProperty(state, readOnly, selected, create, editing)
}
