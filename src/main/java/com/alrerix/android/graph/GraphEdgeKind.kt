/*
 * Distinguishes edge types; tag counting and membership counting filter on them.
 */
package com.alrerix.android.graph

enum class GraphEdgeKind { Link, Tag, Membership }
