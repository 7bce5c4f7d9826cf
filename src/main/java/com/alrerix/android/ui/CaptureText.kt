package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

// Resolves the string resource behind [key], formatted with [args].
@Composable
internal fun ct(key: C, vararg args: Any): String = stringResource(key.res, *args)

// Plural-aware label for a credit count.
@Composable
internal fun creditsLabel(credits: Int): String =
  pluralStringResource(R.plurals.cui_cost_estimate, credits, credits)
