/*
 * Records a charge of credits, with optional tier and operation id.
 */
package com.alrerix.android.ui

data class CreditCharge(
    val id: String,
    val at: Long,
    val credits: Double,
    val action: String,
    val tier: String? = null,
    val operationId: String? = null,
)
