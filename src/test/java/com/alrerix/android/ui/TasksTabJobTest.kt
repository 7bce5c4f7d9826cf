/*
 * Launches the whole app signed in to StandInBackend and drives the Tasks tab as a user would. The
 * empty compose rule attaches to the activity launchApp starts. Clicks go through the UI, while
 * checks read the AppViewModel taken from that activity, and until waits for each change to reach
 * the model's lists before the next step relies on it. The steps have to run in order: a first
 * task with no project, a new project that is then selected so the second task lands in it, a
 * timer started and stopped on that task, and the calendar listing all three entries.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.signIn
import com.alrerix.android.until
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tasks from the launcher: two tasks with a type, a due date and a reminder, one in a new
 * project; a time session started and stopped; both tasks and the session on the week's calendar.
 */
@RunWith(RobolectricTestRunner::class)
class TasksTabJobTest {
    /**
     * Runs in the constructor, before the rule or the test method starts the app.
     */
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /**
     * Limits a text match to the create sheet, so a label such as Today or a type name elsewhere
     * on screen is not clicked.
     */
    private fun inSheet(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("task-create")))
    /**
     * Types into the text field found under the node with the given tag.
     */
    private fun type(tag: String, text: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performTextInput(text)

    /** The new-task sheet, from the add button with no title typed. */
    private fun addTask(title: String, kind: String) {
        rule.onNodeWithTag("tasks-add").performClick()
        rule.waitForTag("task-create")
        type("task-draft-title", title)
        inSheet(kind).performScrollTo().performClick()
        // Today sets the due date that the test later compares with parseTaskDate of today's date,
        // and In 1 hour sets the reminder it expects to be non-null.
        inSheet("Today").performScrollTo().performClick()
        inSheet("In 1 hour").performScrollTo().performClick()
        rule.onNodeWithTag("task-create-save").performScrollTo().performClick()
    }

    @Test
    fun tasksWithTypesDatesAProjectAndASessionShowOnTheCalendar() {
        backend.signIn(context)
        launchApp(context).use { scenario ->
            rule.waitForTag("library")
            rule.onNodeWithTag("guide-skip").performClick()
            lateinit var vm: AppViewModel
            // The model is the activity's own AppViewModel, so it holds exactly what the screen
            // acts on.
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            rule.onNode(hasContentDescription(context.getString(R.string.library_tasks))).performClick()
            rule.waitForTag("tasks-add")

            addTask("Call Ana", "Repeat")
            until { vm.tasks.any { it.title == "Call Ana" } }
            rule.onNodeWithText("Project").performClick()
            type("task-project-name", "Work")
            rule.onNodeWithTag("task-project-save").performClick()
            until { vm.taskProjects.any { it.name == "Work" } }
            // With the project chosen, a new task is filed in it.
            rule.onNodeWithText("Work").performClick()
            addTask("Plan sprint", "Maintain")
            until { vm.tasks.any { it.title == "Plan sprint" } }
            val work = vm.taskProjects.single { it.name == "Work" }
            val call = vm.tasks.single { it.title == "Call Ana" }
            val plan = vm.tasks.single { it.title == "Plan sprint" }
            // The Repeat choice is stored as the type recurring and Maintain as habit. Only the
            // second task carries the Work project's id.
            assertEquals("recurring" to null, call.taskType to call.projectId)
            assertEquals("habit" to work.id, plan.taskType to plan.projectId)
            listOf(call, plan).forEach {
                // Both due dates must equal what parseTaskDate gives for today's date alone.
                assertEquals(parseTaskDate(LocalDate.now().toString()), it.dueAt)
                assertNotNull(it.reminderAt)
            }

            // The opened task's timer starts a session, and a second tap stops it.
            rule.onNodeWithTag("task-${plan.id}").performClick()
            rule.onNodeWithTag("task-timer").performClick()
            // Each check reads the task's latest copy from the model, since the copy taken above
            // does not change.
            until { vm.tasks.single { it.id == plan.id }.let { taskSessionRunning(it) != null } }
            rule.onNodeWithTag("task-timer").performClick()
            // After the second tap the task holds exactly one session, now completed, and none
            // still running.
            until { vm.tasks.single { it.id == plan.id }.let { taskSessions(it).singleOrNull()?.optString("status") == "completed" } }
            assertNull(taskSessionRunning(vm.tasks.single { it.id == plan.id }))

            // The tune button opens the tasks panel, whose calendar shows the week.
            rule.onNodeWithText("All").performClick()
            rule.onNodeWithTag("tasks-panel").performClick()
            rule.onNodeWithText("Calendar").performClick()
            rule.waitForTag("task-calendar")
            // A session is listed as "Timer · " plus the task title. The substring match finds it,
            // and scrolling fails if any entry is missing from the calendar.
            listOf("Call Ana", "Plan sprint", "Timer · Plan sprint").forEach {
                rule.onNodeWithTag("task-calendar").performScrollToNode(hasText(it, substring = true))
            }
        }
    }
}
