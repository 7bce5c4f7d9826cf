package com.alrerix.android.ui

/** The Activity screen's action sinks, handed to the sheets and cards that
 *  render its pages. Defaults are inert. */
class ActivityActions(
    /** Walks back to the Activity root sheet. */
    val back: () -> Unit = {},
    /** A row action fired on a job. */
    val job: (ActivityJob, JobAction) -> Unit = { _, _ -> },
    val restore: (TrashEntry) -> Unit = {},
    val purge: (TrashEntry) -> Unit = {},
    val export: (List<ActivityJob>) -> Unit = {},
    val clean: (List<ActivityJob>) -> Unit = {},
    val techLog: () -> Unit = {},
    val notices: () -> Unit = {},
    val retry: () -> Unit = {},
    val copy: (String) -> Unit = {},
    val preview: (TrashEntry) -> Unit = {},
    /** Hides finished jobs from the list. */
    val hideFinished: () -> Unit = {},
)
