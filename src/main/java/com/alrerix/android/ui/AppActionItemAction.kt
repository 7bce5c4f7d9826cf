/*
 * Dispatches a chosen app action item as A.AppAction, with the string form of
 * AssistantAppActions.json(item) as the payload because action carries only strings.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantAppActions

internal class AppActionItemAction(
    private val action: (A, String) -> Unit,
) : (AssistantAppActions.Item) -> Unit {
    override fun invoke(value: AssistantAppActions.Item) =
        action(A.AppAction, AssistantAppActions.json(value).toString())
}
