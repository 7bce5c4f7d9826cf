/*
 * Holds a note's title and content as one value.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.local.NoteInsertMarkdown
import com.alrerix.android.local.TranscriptBlock
import com.alrerix.android.local.TranscriptTurn
import java.util.UUID

data class SampleNote(val title: String, val content: String)

/*
 * Builds an example note with made-up content: a title plus a markdown body of an intro paragraph,
 * a summary with next-step bullets and a transcript block. The composable fills a SampleTexts, and
 * the internal overload assembles the body from it. That overload pairs each turn with a speaker
 * and a start second from the fixed tables at the bottom of the file, and clock formats those
 * seconds. The transcript block's markdown itself comes from NoteInsertMarkdown.block.
 */
/**
 * Only supplies the text pairs; all structure, timing and ids come from the overload below, so
 * changing the number of turns here also requires matching entries in TURN_SPEAKERS and
 * TURN_STARTS.
 */
@Composable
fun sampleNote(): SampleNote = sampleNote(
    SampleTexts(
        title = et("Ejemplo: reuni\u00f3n de lanzamiento de Brindal", "Example: Brindal launch meeting"),
        intro = et(
            "As\u00ed queda una nota despu\u00e9s de transcribir una grabaci\u00f3n. Es un ejemplo con datos inventados, as\u00ed que puedes borrarlo cuando quieras.",
            "This is how a note looks after you transcribe a recording. It is an example with made-up data, so you can delete it whenever you want.",
        ),
        summaryLabel = et("Resumen", "Summary"),
        summary = et(
            "Laura y Daniel cerraron el plan para lanzar el men\u00fa de primavera de Brindal el 14 de marzo. Las fotos est\u00e1n listas, la carta impresa espera los precios finales y el anuncio saldr\u00e1 a la lista de clientes.",
            "Laura and Daniel closed the plan to launch the Brindal spring menu on March 14. The photos are ready, the printed menu is waiting for the final prices and the announcement will go to the customer list.",
        ),
        stepsLabel = et("Pr\u00f3ximos pasos", "Next steps"),
        steps = listOf(
            et("Laura env\u00eda los precios finales el jueves.", "Laura sends the final prices on Thursday."),
            et("Daniel escribe el correo del anuncio esta semana.", "Daniel writes the announcement email this week."),
            et("Marta revisa el correo antes del lunes.", "Marta reviews the email before Monday."),
        ),
        fileName = et("reunion-lanzamiento.m4a", "launch-meeting.m4a"),
        speakers = listOf(et("Laura", "Laura"), et("Daniel", "Daniel")),
        turns = listOf(
            et(
                "Gracias por venir. Hoy quiero cerrar el plan del men\u00fa de primavera de Brindal, que sale el 14 de marzo.",
                "Thanks for joining. Today I want to close the plan for the Brindal spring menu, which launches on March 14.",
            ),
            et(
                "Las fotos del men\u00fa ya est\u00e1n listas. Me faltan los precios finales para terminar la carta impresa.",
                "The photos for the menu are ready. I still need the final prices to finish the printed menu.",
            ),
            et(
                "Te mando los precios el jueves. \u00bfPodemos enviar tambi\u00e9n el anuncio a la lista de clientes?",
                "I will send you the prices on Thursday. Can we also send the announcement to the customer list?",
            ),
            et(
                "S\u00ed. Escribo el correo esta semana y Marta lo puede revisar antes del lunes.",
                "Yes. I will write the email this week, and Marta can review it before Monday.",
            ),
            et(
                "Perfecto. Entonces nos vemos el pr\u00f3ximo martes para revisar que todo est\u00e9 listo.",
                "Perfect. Then we meet again next Tuesday to check that everything is ready.",
            ),
        ),
    ),
)

/**
 * A fresh "tx-" plus random UUID id is made on every call unless blockId is passed, so passing one
 * gives a repeatable result.
 */
internal fun sampleNote(texts: SampleTexts, blockId: String = "tx-${UUID.randomUUID()}"): SampleNote {
    // Produces "## label", the summary, a blank line, "## steps label", then one "- " bullet per
    // step; with no steps the second heading stands alone.
    val summary = (
        listOf(
            "## ${texts.summaryLabel}",
            texts.summary,
            "",
            "## ${texts.stepsLabel}",
        ) + texts.steps.map { "- $it" }
        ).joinToString("\n")
    // The title is the file name, a middle dot and the fixed duration, for example
    // "launch-meeting.m4a · 1:02".
    val block = NoteInsertMarkdown.block(
        TranscriptBlock(
            "${texts.fileName} \u00b7 ${clock(DURATION_SECONDS)}",
            blockId,
            "audio",
            texts.turns.mapIndexed { i, text ->
                // The turn id is the zero-based speaker index.
                val speakerIndex = TURN_SPEAKERS[i] - 1
                // TURN_SPEAKERS is one-based, so turn 2 has speaker 2, speakerIndex 1, the name
                // texts.speakers[1] and the id "1"; speakers needs at least two names or this
                // indexing throws.
                TranscriptTurn(
                    "$speakerIndex",
                    texts.speakers[speakerIndex],
                    clock(TURN_STARTS[i]),
                    TURN_SPEAKERS[i],
                    TURN_STARTS[i].toDouble(),
                    text,
                )
            },
            "",
        ),
    )
    // Joining with "\n\n" leaves a blank line between the intro, the summary and the block.
    return SampleNote(texts.title, listOf(texts.intro, summary, block).joinToString("\n\n"))
}

// 1m02s.
private const val DURATION_SECONDS = 62

// Who is talking, and at what second of the fictional recording each turn sits.
private val TURN_SPEAKERS = listOf(1, 2, 1, 2, 1)
/**
 * Both tables are read by turn position, so each must have at least as many entries as
 * texts.turns, or mapIndexed throws.
 */
private val TURN_STARTS = listOf(0, 11, 24, 37, 49)

/**
 * Minutes without padding and seconds padded to two digits: 62 gives "1:02", 11 gives "0:11", 0
 * gives "0:00".
 */
private fun clock(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
