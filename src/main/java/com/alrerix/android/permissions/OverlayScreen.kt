/*
 * Variants of the overlay permission screen the guidance can describe.
 */
package com.alrerix.android.permissions

enum class OverlayScreen { APP_PAGE, LIST, SAMSUNG_LIST }
