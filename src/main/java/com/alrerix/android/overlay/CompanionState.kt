/*
 * Immutable companion snapshot holding the tool, field support, process list and selected id, from
 * which the current process and stage are derived.
 */
package com.alrerix.android.overlay

data class CompanionState(
    val tool: CompanionTool = CompanionTool.DICTATE,
    val support: FieldSupport = FieldSupport.NO_FIELD,
    val processes: List<CompanionProcess> = emptyList(),
    val selectedId: String? = null,
) {
    /**
     * Null when selectedId is null or matches no process; if ids repeat, the first match wins.
     */
    val current: CompanionProcess? get() = processes.firstOrNull { it.id == selectedId }

    /**
     * With no current process, only SUPPORTED gives IDLE, so the default NO_FIELD gives
     * UNSUPPORTED.
     */
    val stage: CompanionStage
        get() = current?.stage ?: if (support == FieldSupport.SUPPORTED) CompanionStage.IDLE else CompanionStage.UNSUPPORTED
}
