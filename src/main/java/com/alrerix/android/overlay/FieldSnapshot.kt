package com.alrerix.android.overlay

data class FieldSnapshot(
    val packageName: String,
    val windowId: Int,
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
) {
    // Ambos extremos de la selección caen dentro de `text`
    val validSelection: Boolean
        get() = selectionStart in 0..text.length && selectionEnd in 0..text.length

    /** Lo que el usuario selecciono; a falta de seleccion, el campo entero */
    fun source(): String =
        if (validSelection && selectionStart != selectionEnd) {
            text.substring(minOf(selectionStart, selectionEnd), maxOf(selectionStart, selectionEnd))
        } else {
            text
        }
}
