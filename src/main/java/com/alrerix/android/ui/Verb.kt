/*
 * Enumerates the verbs a view can offer, each with an ordinal set by declaration order.
 */
package com.alrerix.android.ui

/**
 * Verbos de la vista.
 */
enum class Verb {
    Open, Rename, CreateInside,
    Move, Duplicate, Cut, Copy, Paste,
    Pin, CopyLink, Export, Configure,
    Delete,
    Other,
}
