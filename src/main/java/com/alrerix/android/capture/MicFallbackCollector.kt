/*
 * Collects microphone fallback changes. It shows an alert under id 610 while capturing and cancels
 * the same id when the fallback clears.
 */
package com.alrerix.android.capture

import com.alrerix.android.R
import com.alrerix.android.audio.MicFallback
import kotlinx.coroutines.flow.FlowCollector

/** Shows the microphone fallback alert while capturing, or clears it when the fallback is gone. */
internal class MicFallbackCollector(
    private val service: CaptureService,
) : FlowCollector<MicFallback?> {
    override suspend fun emit(value: MicFallback?) {
        // A null value means there is no fallback any more.
        if (value == null) {
            service.notifications().cancel(610)
        } else if (service.tap != null) {
            // A fallback that arrives while tap is null posts nothing. The alert text depends on
            // whether the choice was refused, and it includes the fallback's name.
            service.alert(
                detail = service.getString(
                    if (value.refused) R.string.mic_choice_refused_detail
                    else R.string.mic_choice_fallback_short,
                    value.name,
                ),
                id = 610,
            )
        }
    }
}
