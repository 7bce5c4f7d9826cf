/*
 * Decides whether an activity job passes every active filter. An empty set, the ALL period or a
 * blank query skips its own check, and the job must pass all remaining checks, which run in the
 * order type, state, period, query.
 */
package com.alrerix.android.ui

/** Filter rules: query + types + states + period. */
data class JobFilter(
    val query: String = "",
    val types: Set<JobType> = emptySet(),
    val states: Set<JobState> = emptySet(),
    val period: JobPeriod = JobPeriod.ALL,
) {
    fun matches(job: ActivityJob, now: Long): Boolean {
        if (types.isNotEmpty() && types.none { job.kind in it.kinds }) return false
        // Selecting RUNNING also admits QUEUED jobs, so states = {RUNNING} keeps both running and
        // queued rows.
        if (states.isNotEmpty() && job.state !in states &&
            !(JobState.RUNNING in states && job.state == JobState.QUEUED)) return false
        // Period span in milliseconds (days * one day).
        if (period != JobPeriod.ALL && now - job.at > period.days * 86_400_000L) return false
        if (query.isNotBlank()) {
            val needle = query.trim()
            if (listOf(job.name, job.origin, job.folder).none {
                    it.contains(needle, ignoreCase = true)
                }
            ) return false
        }
        return true
    }
}
