/*
 * Returns one entity's versions by delegating unchanged to readEntityVersions.
 */
package com.alrerix.android.ui

import android.content.Context

internal suspend fun readVersions(
    ctx: Context,
    kind: String,
    entityId: String,
): List<EntityVersion>? = readEntityVersions(ctx, kind, entityId)
