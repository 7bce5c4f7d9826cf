/*
 * A stateless singleton, so every caller shares one (SavedExport) -> Intent instance.
 */
package com.alrerix.android.ui

import android.content.Intent

/**
 * Function reference to [openExportIntent].
 */
internal object OpenExportIntent : (SavedExport) -> Intent {
    override fun invoke(saved: SavedExport): Intent = openExportIntent(saved)
}
