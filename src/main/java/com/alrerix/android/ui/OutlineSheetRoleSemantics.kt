/*
 * Semantics block that gives its node the Button role, so accessibility services announce it as a
 * button.
 */
package com.alrerix.android.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

internal object OutlineSheetRoleSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
      semantics.role = Role.Button
    }
}
