/*
 * Holds one flow template with its labels, icon, flow type and stages; label and detail are
 * recomputed through tr on every read.
 */
package com.alrerix.android.flows

data class FlowPreset(
    val id: String,
    val es: String,
    val en: String,
    val icon: String,
    val flowType: String,
    val stages: List<FlowPresetStage>,
    val detailEs: String,
    val detailEn: String
) {
    val label: String get() = tr(es, en)
    val detail: String get() = tr(detailEs, detailEn)
}
