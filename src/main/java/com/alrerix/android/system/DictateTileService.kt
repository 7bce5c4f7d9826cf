/*
 * Quick settings tile that opens the app in dictation mode. onStartListening resets the tile to
 * inactive and re-applies its label each time it becomes visible. onClick builds the dictate entry
 * intent, launches it and collapses the shade, and logs any launch failure instead of throwing.
 */
package com.alrerix.android.system

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog

/**
 * The quick settings toggle. One tap opens straight into dictating.
 */
class DictateTileService : TileService() {
    override fun onStartListening() {
        qsTile?.run {
            state = Tile.STATE_INACTIVE
            label = getString(R.string.system_dictate)
            updateTile()
        }
    }

    override fun onClick() {
        val open: () -> Unit = {
            try {
                val intent = SystemEntry.intent(this, "dictate")
                // From Android 14 the tile must be given a PendingIntent, here with request code
                // 45; older versions take the plain intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(
                        PendingIntent.getActivity(
                            this, 45, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION") startActivityAndCollapse(intent)
                }
            } catch (e: Exception) {
                TechLog.e("system", "quick setting could not open the app", e)
            }
        }
        // On a locked device the launch waits for the user to unlock, so the activity never opens
        // over the lock screen.
        if (isLocked) unlockAndRun(open) else open()
    }
}
