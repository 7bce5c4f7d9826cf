/*
 * Runs MicProbe.listen on the IO dispatcher, stores its result in Compose state, then clears the
 * testing flag.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrerix.android.audio.MicProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runMicProbe(
    context: Context,
    result: MutableState<MicProbe.Result?>,
    testing: MutableState<Boolean>,
) {
    result.value = withContext(Dispatchers.IO) { MicProbe.listen(context) }
    // The flag drops only after the result is stored.
    testing.value = false
}
