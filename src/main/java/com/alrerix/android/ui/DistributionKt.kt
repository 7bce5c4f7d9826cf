/*
 * Exposes the edition flag to Compose and builds the Play-only plan sentence from a string
 * resource, which is null when CodeText.context() gives none.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.alrerix.android.R
import com.alrerix.android.i18n.CodeText

/**
 * Defaults to Distribution.play, whose getter returns false, unless a provider above supplies
 * another value.
 */
val LocalPlayEdition: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { Distribution.play }

/**
 * Plan-section line pointing the user to the web subscription — text only,
 * no link. Only the Play edition shows it; null = no plan line.
 */
fun playPlanWebSentence(play: Boolean = Distribution.play): String? =
  if (play) CodeText.context()?.getString(R.string.play_plan_web) else null
