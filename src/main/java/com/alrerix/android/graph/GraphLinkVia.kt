/*
 * A closed set of three edge origins, so a when over it can be exhaustive.
 */
package com.alrerix.android.graph

/** How an edge was recorded. */
enum class GraphLinkVia {
    Wikilink,
    Reference,
    Entity
}
