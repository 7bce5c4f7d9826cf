package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.LocalNotesStore

/** The remote id of the picked task or card, or null. */
suspend fun pickTargetRemote(
    type: String, store: LocalNotesStore, target: String, ctx: Context,
): String? =
    if (type == "task") store.dao.mapping("task", target)?.remoteId
    else FlowsRepository.session(ctx).store.dao.row("card", target)?.remoteId
