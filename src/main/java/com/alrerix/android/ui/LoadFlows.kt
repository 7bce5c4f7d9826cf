/*
 * Runs the trash load first and discards its result, returning only the view built afterwards.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash
import com.alrerix.android.i18n.ServerErrors

/** Loads the flows trash, then builds the trash view. */
internal suspend fun loadFlows(context: Context): FlowTrash {
    FlowsTrash.load(context)
    return flowsView(context)
}

/**
 * The trash view of the boards as the local store holds it: trashed flows and cards, flow names
 * and refused deletes, with [failed] as the load failure to show.
 */
internal fun flowsView(context: Context, failed: String? = null): FlowTrash {
    val view = FlowsTrash.view(context)
    return FlowTrash(flows = view.flows, cards = view.cards, names = view.names, refused = view.refused, failed = failed)
}

/** The failure to show for [cause]: the server's localized text, else its message, else its kind. */
internal fun reason(cause: Exception): String =
    ServerErrors.message(cause) ?: cause.javaClass.simpleName
