/*
 * Small platform actions the shell and its screens share: putting text on the clipboard and
 * opening a web address in the browser.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrerix.android.diagnostics.TechLog

/** Puts [text] on the clipboard as plain text; a refused copy is only logged. */
fun copyText(context: Context, text: String) {
    try {
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", text))
    } catch (e: Exception) {
        TechLog.w("clipboard", "text not copied", e)
    }
}

/** Opens [url] (a full address, or a site path made full by Access.webAddress) in the browser;
 *  when no app can open it the model shows an error. */
fun openWeb(context: Context, model: AppViewModel, url: String) {
    try {
        val address = Access.webAddress(url, context.resources.configuration.locales[0])
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        TechLog.w("web", "address not opened", e)
        model.setError(e.message)
    }
}
