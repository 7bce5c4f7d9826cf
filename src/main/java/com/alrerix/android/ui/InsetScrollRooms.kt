/*
 * Pushes the head and bottom spacing into the body scroll, but only once the model is ready.
 */
package com.alrerix.android.ui

/** Passes the head and bottom room to the body scroll's inset once the model is ready. */
internal fun insetScrollRooms(
    model: EditorModel,
    bodyScroll: EditorBodyScroll?,
    headRoom: Float,
    bottomRoom: Float,
) {
    if (!model.ready) return
    // If there is no scroll or no inset callback, nothing happens.
    bodyScroll?.inset?.invoke(headRoom, bottomRoom)
}
