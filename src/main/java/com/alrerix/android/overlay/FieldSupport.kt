/*
 * Verdicts FieldPolicy assigns to a field, which destination then uses to choose a route.
 */
package com.alrerix.android.overlay

enum class FieldSupport { SUPPORTED, READ_ONLY, SENSITIVE, EXCLUDED_APP, UNKNOWN, NO_FIELD, TEXT_UNAVAILABLE }
