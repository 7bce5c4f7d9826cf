/*
 * Collects capture session list emissions. Every emission triggers the bubble's sync(), whatever
 * the list holds, even when it is empty.
 */
package com.alrerix.android.overlay

import com.alrerix.android.capture.CaptureSession
import kotlinx.coroutines.flow.FlowCollector

internal class CaptureSessionSyncCollector(private val host: CompanionBubble) :
    FlowCollector<List<CaptureSession>> {
    override suspend fun emit(value: List<CaptureSession>) = host.sync()
}
