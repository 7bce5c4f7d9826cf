/*
 * Holds a single process-wide flag, starting false.
 */
package com.alrerix.android.capture

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the plan link has been requested. */
object PlanLink {
  val requested = MutableStateFlow(false)
}
