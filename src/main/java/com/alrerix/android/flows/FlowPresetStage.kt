/*
 * Holds one template stage with a probability, a kind defaulting to "open" and a role; ids holds
 * stageId of both names, so equal names give one id.
 */
package com.alrerix.android.flows

data class FlowPresetStage(
    val es: String,
    val en: String,
    val probability: Int,
    val kind: String = "open",
    val role: String = ""
) {
    val name: String get() = tr(es, en)
    val ids: Set<String> get() = setOf(stageId(es), stageId(en))
}
