/*
 * Picks the document out of an "open with" intent for MainActivity.
 */
package com.alrerix.android.documents

import android.content.Intent
import android.net.Uri

/**
 * The content URI an ACTION_VIEW intent asks the app to open, or null. An intent restored in the
 * same task ([sameTask]) was already handled, and URIs of the app's own provider
 * ([ownerPackage]) are never re-imported.
 */
fun viewedDocument(action: String?, data: Uri?, sameTask: Boolean, ownerPackage: String): Uri? {
    if (sameTask || action != Intent.ACTION_VIEW || data == null) return null
    if (data.scheme != "content") return null
    if ((data.authority ?: "").startsWith(ownerPackage)) return null
    return data
}
