/*
 * Names the two routes, NODE and EDITOR; a `when` over it must cover both.
 */
package com.alrerix.android.overlay

enum class Route { NODE, EDITOR }
