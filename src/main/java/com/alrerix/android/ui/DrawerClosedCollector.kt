/*
 * Watches drawer values and runs the closing callback once the drawer settles closed while it is
 * still marked shown.
 */
package com.alrerix.android.ui

import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class DrawerClosedCollector(
    private val shown: State<Boolean>,
    private val closing: State<() -> Unit>,
) : FlowCollector<DrawerValue> {
    override suspend fun emit(value: DrawerValue) {
        // Both values are read as State on each emission, so the newest callback and flag apply
        // without restarting the collection.
        if (value == DrawerValue.Closed && shown.value) closing.value()
    }
}
