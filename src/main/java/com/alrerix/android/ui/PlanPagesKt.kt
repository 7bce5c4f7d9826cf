/*
 * Loads CloudStorage for a context.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.documents.CloudStorage

private fun localCloudStorageLoad(context: Context): CloudStorage = CloudStorage.load(context)
