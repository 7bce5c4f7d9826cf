/*
 * Models the update states the UI shows: offered, downloading, ready or installing.
 */
package com.alrerix.android.ui

sealed interface UpdateView {
    /** Update verfügbar. */
    data object Offer : UpdateView
    /** Download mit Fortschritt als Anteil (null = unbekannt). */
    data class Downloading(val fraction: Float?) : UpdateView
    /** Update bereit. */
    data class Ready(val restart: Boolean = false, val onLeave: Boolean = false) : UpdateView
    /**
     * Installation in progress, with no data attached.
     */
    data object Installing : UpdateView
}
