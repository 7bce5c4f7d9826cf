/*
 * Motion kinds; None skips animation and BackCommit uses the effects spec.
 */
package com.alrerix.android.ui

/** How a Place change should animate. */
enum class PlaceMotion {
    None,
    Forward,
    Back,
    Through,
    Module,
    Expand,
    Collapse,
    BackCommit,
}
