package com.alrerix.android.flows

/**
 * Raw row from which a [FlowMetricCard] is built.
 */
data class FlowMetricRow(
  val id: String,
  val remoteId: String?,
  val parent: String?,
  val summary: String?,
  val events: Int,
  val wonAt: Long?
)
