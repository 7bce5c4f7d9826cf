/*
 * Holds callbacks for a tech-log screen, each defaulting to a no-op lambda.
 */
package com.alrerix.android.ui

class TechLogActions(
    val back: () -> Unit = {},
    val refresh: () -> Unit = {},
    val copy: (String, String?) -> Unit = { _, _ -> },
    val share: (String) -> Unit = {},
    val dismissCrash: () -> Unit = {},
)
