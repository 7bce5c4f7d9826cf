/*
 * The actions a user can apply to a job entry.
 */
package com.alrerix.android.ui

enum class JobAction { PAUSE, RESUME, CANCEL, FINISH, RETRY, PLANS, UPLOAD, COPY_ERROR, COPY_RESULT, REPEAT, OPEN, REMOVE }
