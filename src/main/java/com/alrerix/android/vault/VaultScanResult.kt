/*
 * Holds counts of added, changed, removed and read entries, as four plain integers.
 */
package com.alrerix.android.vault

data class VaultScanResult(val added: Int, val changed: Int, val removed: Int, val read: Int)
