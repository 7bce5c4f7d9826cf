/*
 * Defines reusable composable lambdas as top-level values, so the same instances can serve as slot
 * content for property editing UI. Labels come from string resources, and colors are read from
 * localNotesPalette during composition, so they follow the active palette.
 */
@file:kotlin.Suppress("BooleanLiteralArgument", "SpellCheckingInspection", "UnnecessaryTemporaryVariable")

package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * Renders nothing, filling a slot that must be given content but should show none.
 */
internal val `lambda-1403200678`: @Composable () -> Unit = {  }

internal val `lambda-813450828`: @Composable RowScope.() -> Unit = {
    NText(stringResource(R.string.property_retry), fontSize = 14, color = localNotesPalette.current.primary)
}

/**
 * Runs inside a RowScope, so the icon, the 8 dp gap and the label line up horizontally.
 */
internal val `lambda-930700247`: @Composable RowScope.() -> Unit = {
    Symbol(name = "add", size = 22, tint = localNotesPalette.current.primary)
    Spacer(modifier = Modifier.width(8.dp))
    NText(stringResource(R.string.property_add), fontSize = 15, color = localNotesPalette.current.primary, lineHeight = 18f)
}

internal val `lambda1603516757`: @Composable () -> Unit = {  }

internal val `lambda2030091026`: @Composable () -> Unit = {  }

internal val `lambda-211475019`: @Composable () -> Unit = {
    NText(stringResource(R.string.property_one_option_per_line), fontSize = 13)
}
