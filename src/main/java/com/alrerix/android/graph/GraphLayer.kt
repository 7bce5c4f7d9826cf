/*
 * Layers of graph content, covering the node groups and relations.
 */
package com.alrerix.android.graph

enum class GraphLayer { Notes, Tasks, Cards, Folders, Projects, Tags, Relations }
