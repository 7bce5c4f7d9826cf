/*
 * A notes folder planned for an imported batch, created on first use.
 */
package com.alrerix.android.documents

/**
 * A folder to make under the batch folder for the documents that share this plan; [id] is set
 * once the folder exists, so later documents file into it.
 */
class NewFolder(val name: String) {
    var id: String? = null
}
