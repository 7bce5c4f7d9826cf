/*
 * Bundles the fan page, prompt choices, output, languages and the hasLast flag.
 */
package com.alrerix.android.overlay

data class FanModel(
    val page: FanPage,
    val prompt: String?,
    val prompts: List<String>,
    val output: String?,
    val languages: List<String>,
    val hasLast: Boolean
)
