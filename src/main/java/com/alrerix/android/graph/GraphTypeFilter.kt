package com.alrerix.android.graph

/** Filter-chip groupings by node type. */
enum class GraphTypeFilter { All, Notes, Tasks, Cards, Transcriptions, Folders }
