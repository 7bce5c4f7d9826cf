/*
 * Three fixed choices for relation filtering; All is GraphQuery's default.
 */
package com.alrerix.android.graph

enum class GraphRelationFilter { All, Links, Content }
