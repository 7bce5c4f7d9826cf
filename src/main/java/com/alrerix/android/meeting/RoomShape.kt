/*
 * Ten mutually exclusive room shapes, and a value holds exactly one of them.
 */
package com.alrerix.android.meeting

/**
 * La forma de la sala.
 */
enum class RoomShape {
    BEFORE,
    FULL,
    MID,
    TEXT,
    PANEL,
    TYPING_NOTES,
    TYPING_PAGE,
    OUT,
    SIDEWAYS,
    TABLET,
}
