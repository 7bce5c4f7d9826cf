/*
 * Bundles an editor model, an action callback and two layout flags.
 */
package com.alrerix.android.ui

import org.json.JSONObject

private class DockArgs(val model: EditorModel, val onAction: (String, Any?, JSONObject) -> Unit, val contextual: Boolean, val tight: Boolean)
