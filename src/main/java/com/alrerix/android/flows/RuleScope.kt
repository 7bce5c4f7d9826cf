/*
 * Selects between the Flow and Project scopes for rules.
 */
package com.alrerix.android.flows

/** Scope selector for rules. */
enum class RuleScope {
    Flow,
    Project;

}
