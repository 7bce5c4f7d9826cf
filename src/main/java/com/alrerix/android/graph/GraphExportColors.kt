package com.alrerix.android.graph

/** Exporter color palette. Colors are ARGB ints. */
class GraphExportColors(
    val background: Int,
    val edge: Int,
    val primary: Int,
    val text: Int,
    val kinds: Map<GraphKind, Int>,
    /** Node ring — defaults to the text color. */
    val ring: Int = text,
    /** Tag fill — defaults to the primary color. */
    val tagFill: (String?) -> Int = { primary },
    /** Tag name hue — defaults to the text color. */
    val tagName: (String?) -> Int = { text },
)
