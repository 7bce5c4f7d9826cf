/*
 * The call forms of the flow JSON helpers that take the object as their first argument, as most
 * flow code and the flow screens call them, plus the record lookups the screens call by name.
 * Each one hands over to the receiver form in FlowsStoreKt.kt or FlowModel.kt.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

/** The objects of an array, in order; a null array gives none. */
fun objects(array: JSONArray?): List<JSONObject> = array?.objects().orEmpty()

/** The array under key, or an empty one. */
fun array(json: JSONObject, key: String): JSONArray = json.array(key)

/** A deep copy made by reserializing. */
fun copyJson(json: JSONObject): JSONObject = json.copyJson()

/** The string under key; absent and JSON null give fallback. */
fun text(json: JSONObject, key: String, fallback: String = ""): String = json.text(key, fallback)

/** A copy of base with the top-level keys of patch written over it. */
fun merge(base: JSONObject, patch: JSONObject): JSONObject = base.merge(patch)

/** The id a command on this activity or lead task names. */
internal fun getActivityRef(record: FlowRecord): String = record.activityRef

/** Whether the record is a lead task rather than a plain activity. */
internal fun isLeadTask(record: FlowRecord): Boolean = record.isLeadTask()

/** The record's time under key in epoch millis, 0 when it has none. */
fun timestamp(record: FlowRecord, key: String): Long = record.timestamp(key)

/** This rule list with [rule] added, or put in place of the rule with its id. */
internal fun List<JSONObject>.withRule(rule: JSONObject): List<JSONObject> = withRule(this, rule)

/** The record's value for a field key, as the board's table shows it. */
fun fieldValue(record: FlowRecord, key: String): String = record.fieldValue(key)
