/*
 * Holds the companion overlay's state in one StateFlow and applies every change as a copy of the
 * current value. The selection methods choose a tool and its matching process. restore and remove
 * replace or prune the process list, and record upserts one process. record runs validate before
 * writing, so a broken invariant or an illegal stage change throws IllegalArgumentException and
 * leaves the state untouched.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CompanionStateMachine {
    private val mutable = MutableStateFlow(CompanionState())
    val state: StateFlow<CompanionState> = mutable.asStateFlow()

    /**
     * Selects the process for this tool that sits latest in the list. For example, with processes
     * [a(DICTATE), b(READ), c(DICTATE)], selecting DICTATE selects c. If no process matches,
     * selectedId becomes null.
     */
    fun select(tool: CompanionTool) {
        mutable.value = mutable.value.copy(
            tool = tool,
            selectedId = mutable.value.processes.lastOrNull { process -> process.tool == tool }?.id
        )
    }

    /**
     * Unknown ids are ignored; otherwise the tool is switched to match the selected process.
     */
    fun selectProcess(id: String) {
        val process = mutable.value.processes.firstOrNull { it.id == id } ?: return
        mutable.value = mutable.value.copy(tool = process.tool, selectedId = id)
    }

    fun focus(support: FieldSupport) {
        mutable.value = mutable.value.copy(support = support)
    }

    /**
     * Replaces the whole list and selects its last process; an empty list clears the selection and
     * falls back to DICTATE.
     */
    fun restore(processes: List<CompanionProcess>) {
        mutable.value = mutable.value.copy(
            processes = processes,
            selectedId = processes.lastOrNull()?.id,
            tool = processes.lastOrNull()?.tool ?: CompanionTool.DICTATE
        )
    }

    /**
     * selectedId is cleared only when the selected process is among the removed ids; the tool is
     * never changed here.
     */
    fun remove(ids: Set<String>) {
        if (ids.isEmpty()) return
        val state = mutable.value
        mutable.value = state.copy(
            processes = state.processes.filterNot { it.id in ids },
            selectedId = state.selectedId?.takeUnless { it in ids }
        )
    }

    /**
     * The per-stage invariants are checked first, so they also apply to an id seen for the first
     * time. Only then is the process compared with its recorded version: owner and tool are fixed,
     * and insertionAttempted never reverts to false. A copied result may lose its copied flag only
     * if the result itself changed.
     */
    fun validate(process: CompanionProcess) {
        require(process.stage != CompanionStage.LISTENING || process.tool == CompanionTool.DICTATE && process.captureId != null)
        require(process.stage !in setOf(CompanionStage.RESULT_READY, CompanionStage.INSERTED) || process.result != null)
        require(process.stage != CompanionStage.INSERTED || process.insertionAttempted)
        require(process.stage != CompanionStage.FINISHED || process.tool == CompanionTool.READ)
        require(process.stage !in setOf(CompanionStage.ERROR, CompanionStage.UNSUPPORTED) || process.action != null)
        val previous = mutable.value.processes.firstOrNull { it.id == process.id } ?: return
        require(previous.owner == process.owner && previous.tool == process.tool)
        require(!previous.insertionAttempted || process.insertionAttempted)
        require(!previous.resultCopied || process.resultCopied || previous.result != process.result)
        require(process.preservesResult(previous))
        // Stages reachable from the previously recorded stage
        val allowed = when (previous.stage) {
            CompanionStage.IDLE -> setOf(CompanionStage.LISTENING, CompanionStage.PROCESSING, CompanionStage.ERROR)
            CompanionStage.LISTENING -> setOf(CompanionStage.PROCESSING, CompanionStage.RESULT_READY, CompanionStage.ERROR)
            CompanionStage.PROCESSING -> setOf(CompanionStage.RESULT_READY, CompanionStage.ERROR, CompanionStage.FINISHED)
            CompanionStage.RESULT_READY -> setOf(CompanionStage.INSERTED, CompanionStage.UNSUPPORTED, CompanionStage.ERROR) +
                if (previous.canContinue) setOf(CompanionStage.PROCESSING) else emptySet()
            CompanionStage.ERROR -> setOf(CompanionStage.PROCESSING, CompanionStage.RESULT_READY, CompanionStage.FINISHED)
            CompanionStage.UNSUPPORTED -> setOf(CompanionStage.ERROR) + if (previous.canContinue) setOf(CompanionStage.PROCESSING) else emptySet()
            CompanionStage.INSERTED -> emptySet()
            CompanionStage.FINISHED -> setOf(CompanionStage.ERROR)
        }
        // Staying in the same stage always passes, so repeated updates within a stage are
        // accepted; apart from that, INSERTED is terminal.
        require(process.stage == previous.stage || process.stage in allowed)
    }

    /**
     * Dropping the old entry before appending moves an updated process to the end, where select
     * finds it as the latest. Without select, the current tool and selection are kept.
     */
    fun record(process: CompanionProcess, select: Boolean = false) {
        validate(process)
        mutable.value = mutable.value.copy(
            tool = if (select) process.tool else mutable.value.tool,
            processes = mutable.value.processes.filterNot { item -> item.id == process.id } + process,
            selectedId = if (select) process.id else mutable.value.selectedId
        )
    }
}
