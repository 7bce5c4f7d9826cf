package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.diagnostics.ExitCause
import com.alrerix.android.diagnostics.ExitCauses
import kotlinx.coroutines.CoroutineScope

/** What interrupted this capture, as reported by [ExitCauses] for [since]. */
internal fun CoroutineScope.interruptCause(context: Context, since: Long): ExitCause =
  ExitCauses.of(context, since)
