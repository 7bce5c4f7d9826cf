/*
 * Runs a blocking action on the IO dispatcher, logs any failure except cancellation, and always
 * hands the captured result to the callback.
 */
package com.alrerix.android.flows

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun <T> networkCall(
    done: (Result<T>) -> Unit,
    block: () -> T,
) {
    val result =
        withContext(Dispatchers.IO) {
            runCatching { block() }
        }
    result.exceptionOrNull()?.let { throwable ->
        if (throwable is CancellationException) throw throwable
        Log.e("Flows", "Card file action failed", throwable)
    }
    done(result)
}
