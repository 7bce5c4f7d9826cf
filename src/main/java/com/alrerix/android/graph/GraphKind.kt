package com.alrerix.android.graph

/** Kinds of nodes shown in the graph. */
enum class GraphKind { Note, Transcription, Task, Card, Folder, Tag }
