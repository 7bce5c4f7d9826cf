package com.alrerix.android.documents

import androidx.compose.ui.graphics.Color

/** One line of a report: an icon, its colour and the text. */
internal data class ReportLine(val icon: String, val color: Color, val text: String)
