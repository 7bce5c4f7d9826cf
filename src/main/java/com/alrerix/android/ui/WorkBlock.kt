package com.alrerix.android.ui

import kotlinx.coroutines.CoroutineScope

// Runs the given work block inside the launching coroutine scope.
suspend fun CoroutineScope.runWork(block: suspend () -> Unit) = block()
