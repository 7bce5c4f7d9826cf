package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

/** Cancels a pending account deletion. */
internal fun AppViewModel.cancelAccountDeletion(): JSONObject =
    ConvexClient.mutationObject(ctx, "accountDeletion:cancel")
