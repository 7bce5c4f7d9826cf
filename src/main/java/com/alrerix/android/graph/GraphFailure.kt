package com.alrerix.android.graph

/** Graph-screen failure taxonomy. */
enum class GraphFailure { Network, Session, Other }
