/*
 * Twelve constants, and opening a sheet means assigning its value, which replaces whatever sheet
 * value was held before.
 */
package com.alrerix.android.meeting

/** Hoja abierta desde la sala, si hay una. Un solo valor, para que no
 *  puedan estar dos abiertas. NONE = cerrada. */
enum class RoomSheet {
    NONE,
    MORE,
    MORE_RECORDING,
    REACT,
    OUTPUT,
    FINISH,
    OUT,
    CONFIRM_RELOAD,
    CONFIRM_LEAVE,
    LANGUAGE,
    TARGET,
    DESTINATION,
}
