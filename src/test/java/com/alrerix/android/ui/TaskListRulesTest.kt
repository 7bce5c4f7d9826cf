package com.alrerix.android.ui

import android.app.Application
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The task list's rules: which due group a task falls in, how many habit check-ins count for
 * the current period, how typed dates are read back, and what the list's project selection,
 * filters and sort let through.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class TaskListRulesTest {
    private val zone = ZoneId.systemDefault()
    private fun at(day: LocalDate, hour: Int = 12) = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    private fun task(
        id: String,
        due: Long? = null,
        status: String = "inbox",
        type: String = "task",
        title: String = id,
        project: String? = null,
        priority: String = "p4",
        metadata: JSONObject = JSONObject(),
        archived: Boolean = false,
    ) = TaskItem(id, title, "", status, type, priority, project, due, null, null, 0.0, metadata.toString(), archived)

    @Test
    fun dueGroupsFollowTheLocalCalendar() {
        // A Wednesday, so the coming days stay within the week.
        val today = LocalDate.of(2026, 3, 11)
        val now = at(today, 10)
        assertEquals(TT.Overdue, taskDueGroup(task("late", at(today.minusDays(1))), now))
        // A done task with a past date is shown under Today, not Overdue.
        assertEquals(TT.Today, taskDueGroup(task("done", at(today.minusDays(1)), status = "completed"), now))
        // Earlier today is still today.
        assertEquals(TT.Today, taskDueGroup(task("early", at(today, 7)), now))
        assertEquals(TT.Tomorrow, taskDueGroup(task("next", at(today.plusDays(1), 23)), now))
        assertEquals(TT.ThisWeek, taskDueGroup(task("soon", at(today.plusDays(3))), now))
        assertEquals(TT.Later, taskDueGroup(task("far", at(today.plusDays(10))), now))
        assertEquals(TT.NoDate, taskDueGroup(task("none"), now))
        // Habits and vices are always for today, whatever their date.
        assertEquals(TT.Today, taskDueGroup(task("habit", at(today.plusDays(10)), type = "habit"), now))
    }

    @Test
    fun habitCheckinsCountOnlyTheCurrentPeriod() {
        val today = LocalDate.of(2026, 3, 11) // Wednesday
        val now = at(today, 10)
        val checkins = JSONArray()
            .put(at(LocalDate.of(2026, 3, 9), 8)) // this Monday
            .put(at(LocalDate.of(2026, 3, 8), 20)) // last Sunday
            .put(at(LocalDate.of(2026, 3, 1), 9)) // this month
            .put(at(today, 11)) // later than now
        val week = task("h", type = "habit", metadata = JSONObject().put("checkins", checkins))
        assertEquals(1, habitPeriodCheckins(week, now))
        val month = task("h", type = "habit", metadata = JSONObject().put("checkins", checkins).put("period", "month"))
        assertEquals(3, habitPeriodCheckins(month, now))
        assertEquals(0, habitPeriodCheckins(task("plain"), now))
    }

    @Test
    fun typedDatesReadBackAtNineForADateAlone() {
        assertEquals(
            LocalDateTime.of(2026, 5, 4, 9, 0).atZone(zone).toInstant().toEpochMilli(),
            parseTaskDate("2026-05-04"),
        )
        val ms = LocalDateTime.of(2026, 5, 4, 17, 30).atZone(zone).toInstant().toEpochMilli()
        assertEquals(ms, parseTaskDate(taskDateInput(ms)))
        assertNull(parseTaskDate(" "))
    }

    @Test
    fun listKeepsTheSelectionFiltersAndSort() {
        val today = LocalDate.of(2026, 3, 11)
        val now = at(today, 10)
        val projects = listOf(TaskProject("p", "Work", 0, false, null))
        val tasks = listOf(
            task("a", at(today.plusDays(2)), title = "Call bank", project = "p", priority = "p2"),
            task("b", at(today.minusDays(1)), title = "Pay rent", priority = "p1"),
            task("c", null, title = "Read", project = "gone"),
            task("d", at(today), title = "Bank visit", archived = true),
            task("e", at(today), title = "Write", status = "completed"),
        )
        val state = TasksState()
        // Undated tasks sort last by due date; archived ones never show.
        assertEquals(listOf("b", "e", "a", "c"), state.filtered(tasks, projects, now).map { it.id })
        // The inbox holds tasks outside every known project.
        state.project = "__inbox__"
        assertEquals(listOf("b", "e", "c"), state.filtered(tasks, projects, now).map { it.id })
        state.project = "__all__"
        state.query = "BANK"
        assertEquals(listOf("a"), state.filtered(tasks, projects, now).map { it.id })
        state.query = ""
        // Overdue leaves done tasks out; "none" keeps undated ones.
        state.dateFilter = "overdue"
        assertEquals(listOf("b"), state.filtered(tasks, projects, now).map { it.id })
        state.dateFilter = "none"
        assertEquals(listOf("c"), state.filtered(tasks, projects, now).map { it.id })
        state.dateFilter = ""
        state.sort = "priority"
        // Descending reverses the whole sorted list, ties included.
        state.descending = true
        assertEquals(listOf("e", "c", "a", "b"), state.filtered(tasks, projects, now).map { it.id })
        assertEquals(2, state.run { types = setOf("task"); priority = "p1"; activeFilters() })
    }

    @Test
    fun newTaskGoesToTheOpenProjectButNeverIntoAMirror() {
        val state = TasksState()
        val work = TaskProject("p", "Work", 0, false, null)
        val mirror = TaskProject("m", "Board", 0, true, null)
        assertEquals("p", state.draftProjectId(work))
        assertNull(state.draftProjectId(mirror))
        state.draftProject = "__inbox__"
        assertNull(state.draftProjectId(work))
        state.draftProject = "q"
        assertEquals("q", state.draftProjectId(mirror))
    }
}
