/*
 * Obtains the Flows session for this view model's context from FlowsRepository.
 */
package com.alrerix.android.flows

import com.alrerix.android.flows.FlowsRepository.Session

internal fun FlowsViewModel.loadSession(): Session = FlowsRepository.session(ctx)
