/*
 * Connects the activity ledger to the running app: it follows the capture jobs and assistant turns,
 * builds the ledger's jobs from them with ActivityJobs and its trash with ActivityTrash, and turns
 * the ledger's row actions into capture commands, opened notes, picked chats or trash restores and
 * purges.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.diagnostics.TechLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity ledger. [voiceId] is the reading in progress ("paused:" in front when paused).
 * [onCommand] hands a capture id and a command to the capture host, [onOpenNote] opens a note,
 * [onThreadPick] a chat; [onOpenPanel] opens the technical log and [onOpenSearch] the notices.
 */
@Composable
internal fun ActivityHost(
    model: AppViewModel,
    activity: ActivityState,
    voiceId: String?,
    onCommand: (String, String) -> Unit,
    onClose: () -> Unit,
    onOpenNote: (String) -> Unit,
    onThreadPick: (String) -> Unit,
    onOpenPanel: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    val context = LocalContext.current
    val owner by model.captureOwner.collectAsState()
    val capture = remember(owner) { mutableStateOf(CaptureUiSnapshot()) }
    LaunchedEffect(owner) {
        if (owner == null) return@LaunchedEffect
        withContext(Dispatchers.IO) { CaptureUiRepository.open(context) }.snapshot.collect { capture.value = it }
    }
    // The boards' trash is read once the account is known; a failed load carries its reason.
    val flows = remember(owner) { mutableStateOf(FlowTrash(loading = true)) }
    LaunchedEffect(owner) {
        if (owner == null) return@LaunchedEffect
        flows.value = withContext(Dispatchers.IO) {
            try { loadFlows(context) } catch (e: Exception) { loadFlowsOrReason(context, e) }
        }
    }
    val scope = rememberCoroutineScope()
    val actionError = et("No se pudo completar la acción.", "The action could not be completed.")
    // Restores (or purges) a trash entry through the store it belongs to.
    val trashAction = { entry: TrashEntry, restore: Boolean ->
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    when (entry.type) {
                        TrashType.NOTE, TrashType.FOLDER -> if (restore) restoreEntry(entry, context, model)
                            else withContext(Dispatchers.Main) { model.purgeLibraryEntity(entry.id, entry.type == TrashType.FOLDER) }
                        TrashType.TASK -> if (restore) restoreTaskEntry(entry, context, model)
                            else if (entry.refused != null) purgeAndSchedule(context, entry)
                            else withContext(Dispatchers.Main) { model.taskAction(TaskAction("purge", setOf(entry.id))) }
                        TrashType.CARD -> if (restore) restoreCard(context, entry) else purgeCard(context, entry)
                        TrashType.FLOW -> if (restore) restoreFlow(context, entry) else purgeFlow(context, entry)
                        TrashType.RECORDING -> if (restore) trashCapture(context, entry) else purgeCapture(context, entry)
                    }
                    if (entry.type == TrashType.CARD || entry.type == TrashType.FLOW) flows.value = flowsView(context)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                TechLog.e("trash", "trash action failed", e)
                model.setError(actionError)
            }
        }
    }
    val assistant: AssistantViewModel = viewModel()
    // The assistant's turns are followed even while no chat is open.
    LaunchedEffect(owner) { if (owner != null) assistant.follow() }
    val clock = remember(owner) { JobClock() }
    val now = System.currentTimeMillis()
    val jobs = ActivityJobs.build(
        capture.value,
        model.captures.toList(),
        assistant.snapshot,
        model.notes.associate { it.id to it.title },
        model.folders.associate { it.id to it.name },
        emptySet(),
        clock,
        now,
        reading = voiceId,
    )
    ActivitySurface(
        ActivityScreenModel(
            jobs = jobs,
            trash = ActivityTrash.build(model.notes, model.folders, model.tasks, model.taskProjects, capture.value, flows.value, emptySet()),
            now = now,
            flowsLoading = flows.value.loading,
            flowsFailed = flows.value.failed,
            loadFailed = model.notesSyncIssue,
        ),
        activity,
        ActivityActions(
            back = onClose,
            job = { job, action ->
                when (action) {
                    JobAction.OPEN -> job.threadId?.let(onThreadPick) ?: job.originId?.let(onOpenNote)
                    JobAction.COPY_ERROR -> copyText(context, job.error.orEmpty())
                    JobAction.COPY_RESULT -> copyText(context, job.result)
                    JobAction.PLANS -> onOpenPanel()
                    JobAction.CANCEL -> job.captureIds.firstOrNull()?.let { onCommand(it, "cancel-file:$it") }
                    JobAction.RETRY, JobAction.REPEAT -> job.captureIds.firstOrNull()?.let { onCommand(it, "retry:$it") }
                    else -> job.captureIds.firstOrNull()?.let { onCommand(it, action.name.lowercase()) }
                }
            },
            restore = { trashAction(it, true) },
            purge = { trashAction(it, false) },
            techLog = onOpenPanel,
            notices = onOpenSearch,
            copy = { text -> copyText(context, text) },
            // Keeps the jobs still in progress: queued, running, paused and stalled.
            hideFinished = {
                activity.filter = activity.filter.copy(
                    states = setOf(JobState.QUEUED, JobState.RUNNING, JobState.PAUSED, JobState.STALLED),
                )
            },
        ),
    )
}
