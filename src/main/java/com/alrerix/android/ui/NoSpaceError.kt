package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.R
import kotlinx.coroutines.CoroutineScope

/** Reports that [missing] space is needed to copy the picked file. */
private fun CoroutineScope.reportNoSpace(vm: AppViewModel, context: Context, missing: String) =
    vm.setError(context.getString(R.string.cui_no_space_for_copy, missing))
