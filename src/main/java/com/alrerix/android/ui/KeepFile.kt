package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import com.alrerix.android.local.AccountScope
import com.alrerix.android.properties.PropertyFiles
import org.json.JSONObject

/** Preserves a picked file for the given account and returns its entry. */
suspend fun keepFile(
    ctx: Context,
    uri: Uri,
    account: AccountScope,
): JSONObject = PropertyFiles.keep(ctx, uri, account)
