package com.alrerix.android.ui

/**
 * Everything export needs: [build] receives the requested [ExportFormat] and
 * reports the built payload through its callback.
 */
class ExportRequest(
    val heading: String,
    val title: String,
    val formats: List<ExportFormat>,
    val build: (format: ExportFormat, onResult: (Result<ExportPayload>) -> Unit) -> Unit,
)
