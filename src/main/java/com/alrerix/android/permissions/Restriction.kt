/*
 * Three possible states of a restriction: clear, blocked or unknown.
 */
package com.alrerix.android.permissions

enum class Restriction { CLEAR, BLOCKED, UNKNOWN }
