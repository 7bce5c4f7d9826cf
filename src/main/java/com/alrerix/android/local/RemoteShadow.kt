/*
 * Records an entity's remote metadata, content hash and archived flag per scope.
 */
package com.alrerix.android.local

data class RemoteShadow(val scope: AccountScope, val entityType: String, val id: String, val metadata: String, val contentHash: String?, val bodyRef: String?, val archived: Boolean)
