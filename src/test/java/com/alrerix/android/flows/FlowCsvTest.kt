/*
 * Checks how FlowCsv.preview turns CSV text into card rows: headers map to card keys, rows with
 * every field empty are only counted as discarded, rows that break a rule become errors keyed by
 * their line, and input that cannot be read at all throws IllegalArgumentException.
 */
package com.alrerix.android.flows

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Importing cards into a board from a CSV file. */
class FlowCsvTest {
    @Test
    fun mapsKnownHeadersAndKeepsValidRows() {
        // The header starts with a byte order mark and separates fields with semicolons. The
        // quoted name keeps its inner semicolon, and the row of empty fields is the one expected
        // to be discarded.
        val csv = "\uFEFFNombre;Etapa;Valor;Probabilidad;Desconocida\n" +
            "\"Acme; Inc\";s1;1200;50;x\r\n" +
            ";;;;\n" +
            "Beta;s2;;;y\n"
        val import = FlowCsv.preview(csv)
        assertEquals(2, import.rows.size)
        assertEquals("Acme; Inc", import.rows[0].getString("name"))
        assertEquals(1200.0, import.rows[0].getDouble("expectedRevenue"), 0.0)
        // A blank amount counts as 0; unknown headers are dropped.
        assertEquals(0.0, import.rows[1].getDouble("probability"), 0.0)
        assertTrue(!import.rows[0].has("desconocida"))
        // The all-empty row is discarded and does not count as an error.
        assertEquals(1, import.discarded)
        assertEquals(setOf("s1", "s2"), import.stages)
        assertTrue(import.errors.isEmpty())
    }

    @Test
    fun rejectsBadRowsWithTheirLineNumbers() {
        val csv = "name,probability,revenuekind\n" +
            ",10,one_time\n" +
            "Gamma,150,one_time\n" +
            "Delta,10,weird\n" +
            "Short\n" +
            "Omega,5,recurring\n"
        val import = FlowCsv.preview(csv)
        assertEquals(listOf("Omega"), import.rows.map { it.getString("name") })
        // Each error text starts with its line number followed by a colon.
        assertEquals(listOf("2", "3", "4", "5"), import.errors.map { it.substringBefore(':') })
    }

    @Test
    fun refusesEmptyUnclosedAndOversizedImports() {
        assertThrows(IllegalArgumentException::class.java) { FlowCsv.preview("") }
        // A quote that is opened and never closed makes the whole input unreadable.
        assertThrows(IllegalArgumentException::class.java) { FlowCsv.preview("name\n\"open") }
        // 501 data rows after the header are too many for one import.
        val many = "name\n" + (1..501).joinToString("\n") { "Card $it" }
        assertThrows(IllegalArgumentException::class.java) { FlowCsv.preview(many) }
    }
}
