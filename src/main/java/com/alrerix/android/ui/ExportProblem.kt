package com.alrerix.android.ui

/** An export failure carrying its message. */
class ExportProblem(message: String) : Exception(message)
