/*
 * Defines the set of entrance animations a badge may use, one constant per behaviour.
 */
package zed.rainxch.rikkaui.components.ui.badge

/**
 * Entrance animation for a badge.
 *
 * - [Pulse]: pulse entrance.
 * - [Scale]: scale entrance.
 * - [None]: no entrance animation; content appears immediately.
 */
enum class BadgeAnimation {
    Pulse,
    Scale,
    None,
}
