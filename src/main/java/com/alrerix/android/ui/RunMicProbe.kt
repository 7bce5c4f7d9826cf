/*
 * Runs MicProbe.listen on the IO dispatcher, hands its result to the caller's setter, then clears
 * the testing flag through the other.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.audio.MicProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runMicTest(
    context: Context,
    result: (MicProbe.Result?) -> Unit,
    testing: (Boolean) -> Unit,
) {
    result(withContext(Dispatchers.IO) { MicProbe.listen(context) })
    // The flag drops only after the result is stored.
    testing(false)
}
