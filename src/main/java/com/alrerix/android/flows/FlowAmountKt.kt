/*
 * Turns a goal's JSON into an editable draft string, working on a copy and formatting a finite
 * target through editText.
 */
@file:JvmName("FlowAmountKt")

package com.alrerix.android.flows

import org.json.JSONObject

fun goalDraft(goal: JSONObject?): String {
    val draft = JSONObject((goal ?: JSONObject()).toString())
    if (draft.has("target")) {
        val amount = draft.optDouble("target").takeIf { it.isFinite() }
        if (amount != null) draft.put("target", FlowAmount.editText(amount))
    }
    return draft.toString()
}
