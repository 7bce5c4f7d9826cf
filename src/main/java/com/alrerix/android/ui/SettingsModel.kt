package com.alrerix.android.ui

import kotlin.Pair
import kotlin.Triple

/**
 * Every dynamic value the Settings pages read.
 */
data class SettingsModel(
    val identity: AccountIdentity,
    val usage: AccountUsage?,
    val usageFailed: Boolean,
    val version: String = "0.364.0".removeSuffix("-debug"),
    val lastCrash: Pair<Long, String>? = null,
    val now: Long = System.currentTimeMillis(),
    val prompts: List<Triple<String, String, String>>? = null,
    /** Everything the Plan page shows. */
    val billing: BillingInfo? = null,
    val billingFailed: Boolean = false,
    val charges: List<CreditCharge>? = null,
    val chargesFailed: Boolean = false,
    /** Selected range; 0 by default. */
    val range: Int = 0,
    /** What's-new entries. */
    val releases: List<Release>? = null,
    /** Whether safe mode is pending. */
    val safeMode: Boolean = false,
    /** AI rates. */
    val aiRates: CreditReach.AiRates = CreditReach.AiRates(),
    val aiRatesFailed: Boolean = false,
    /** `null` until the email preferences are known. */
    val emails: EmailPrefs? = null,
    val emailsFailed: Boolean = false,
    val emailsSaving: Boolean = false,
)
