/*
 * Builds collision-free context-note file names for a scope and computes a node radius that grows
 * with the square root of text size relative to a maximum.
 */
package com.alrerix.android.graph

import java.util.Locale
import kotlin.math.sqrt

/** Per-export context-note file names, one per scope node: tags get a
 *  "#" prefix, blank titles fall back to "Alrerix", and names that
 *  collide case-insensitively get a " (n)" suffix starting at 2. */
fun graphContextFileNames(scope: GraphContextScope, base: (String) -> String): List<String> {
    val seen = HashSet<String>()
    return scope.nodes.map { node ->
        val raw = ("#".takeIf { node.kind == GraphKind.Tag } ?: "") + node.title
        val template = base(raw.ifBlank { "Alrerix" })
        var suffix = 2
        var filename = template
        // Names are compared lowercase, so with base leaving titles unchanged, "Notes", "notes",
        // "NOTES" become "Notes", "notes (2)", "NOTES (3)"; the suffix climbs until a free name is
        // found.
        while (!seen.add(filename.lowercase(Locale.ROOT))) {
            filename = "$template ($suffix)"
            suffix++
        }
        filename
    }
}

/** Shared node sizing — 4pt floor + up to 14pt growth from text size. */
fun graphTextRadius(textSize: Long?, max: Long): Float =
    4f + 14f * sqrt((textSize ?: 0L).toFloat() / maxOf(1L, max).toFloat())
