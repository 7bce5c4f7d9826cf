/*
 * Chooses which list of root ids GraphContextState reads: a node, picks or visible.
 */
package com.alrerix.android.ui

enum class GraphContextSource {
    Node,
    Picks,
    Visible,
}
