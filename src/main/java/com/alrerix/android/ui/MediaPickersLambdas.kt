package com.alrerix.android.ui

import androidx.compose.runtime.Composable

/** Composable lambdas used in MediaPickers.kt. */
internal object MediaPickersLambdas {
    val httpsText: @Composable () -> Unit = { NText("https://", 14) }
}
