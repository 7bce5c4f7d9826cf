/*
 * Lists the document-conversion failures shown to the user, each as a Spanish and an English
 * sentence, with one chosen when message is read. ConvertException carries one of these values and
 * decides which are final, so this enum holds only the wording.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr
import com.alrerix.android.ui.playPlanWebSentence

/**
 * The user-facing document-conversion failures, each with a Spanish and an English sentence.
 */
enum class ConvertFailure(val es: String, val en: String) {
    /**
     * Its sentence is the only one that can be extended, with the plan sentence from
     * playPlanWebSentence.
     */
    NoCredits(
        es = "No te quedan créditos para reconocer el texto.",
        en = "You have no credits left to recognize the text.",
    ),
    OcrUnavailable(
        es = "Reconocer texto no está disponible en este momento. Inténtalo más tarde.",
        en = "Text recognition is not available right now. Try again later.",
    ),
    /**
     * Pending and Interrupted tell the user a retry is not charged again, and neither is in
     * ConvertException's final set.
     */
    Pending(
        es = "La conversión sigue en proceso. Reintenta en un momento para recibir el resultado, no se cobra otra vez.",
        en = "The conversion is still in process. Retry in a moment to get the result, it is not charged again.",
    ),
    Interrupted(
        es = "Se cortó la conexión pero el resultado sigue en proceso. Reintenta desde Actividad para recibirlo sin pagar otra vez.",
        en = "The connection dropped but the result is still in process. Retry from Activity to get it without paying again.",
    ),
    /**
     * The sentence ends in a colon because ConvertException.text appends the request id after it
     * when one is given.
     */
    NotReplayable(
        es = "La conversión ya se hizo y se cobró, pero su resultado era demasiado grande para volver a entregarse. Pide ayuda con este código:",
        en = "The conversion was done and charged, but its result was too large to be delivered again. Ask for help with this code:",
    ),
    Conflict(
        es = "Esta conversión no coincide con la que se pagó antes. Vuelve a convertir el archivo para empezar una nueva.",
        en = "This conversion does not match the one paid before. Convert the file again to start a new one.",
    ),
    /**
     * This counts pending conversions kept on the phone, not the cloud quota in CloudStorage, and
     * ConvertException treats it as final.
     */
    StorageFull(
        es = "Hay demasiadas conversiones pendientes guardadas en el teléfono. Termina o quita alguna en Actividad.",
        en = "Too many pending conversions are kept on the phone. Finish or remove some in Activity.",
    ),
    SignedOut(
        es = "Inicia sesión para guardar tus documentos.",
        en = "Sign in to keep your documents.",
    ),
    OldAndroid(
        es = "Abrir un PDF con contraseña necesita Android 15 o posterior. Ábrelo desde la app de escritorio.",
        en = "Opening a password protected PDF needs Android 15 or later. Open it from the desktop app.",
    ),
    TooLarge(
        es = "El archivo pesa más de lo que se puede convertir.",
        en = "The file is larger than what can be converted.",
    ),
    Unsupported(
        es = "Este formato no se puede convertir.",
        en = "This format cannot be converted.",
    ),
    /**
     * Offline, SignedOut, NoCredits, OcrUnavailable and Failed are left out of ConvertException's
     * final set, so a retry of the same conversion may still succeed.
     */
    Offline(
        es = "Sin conexión. Revisa tu red e inténtalo de nuevo.",
        en = "No connection. Check your network and try again.",
    ),
    Protected(
        es = "Este documento tiene contraseña y el teléfono no puede abrirlo. Ábrelo desde la app de escritorio.",
        en = "This document has a password the phone cannot open. Open it from the desktop app.",
    ),
    ProtectedPdf(
        es = "Este PDF tiene contraseña. En el teléfono puedes leerlo con Abrir, pero no convertirlo en nota. Quítale la contraseña o conviértelo desde la app de escritorio.",
        en = "This PDF has a password. On the phone you can read it with Open, but not turn it into a note. Remove the password or convert it from the desktop app.",
    ),
    Empty(
        es = "El archivo no tiene texto que convertir.",
        en = "The file has no text to convert.",
    ),
    Failed(
        es = "No se pudo convertir el archivo.",
        en = "The file could not be converted.",
    );

    /** The shown sentence for the device language. The no-credits sentence gets the plan
     * sentence appended when there is one. */
    val message: String
        get() {
            // tr picks es or en by device language, and because message is a getter the sentence
            // is rebuilt on every read.
            val base = tr(es, en)
            // Only NoCredits gets the extra sentence, joined with a space; when
            // playPlanWebSentence returns null the base sentence is returned unchanged.
            return base + if (this == NoCredits) playPlanWebSentence()?.let { " $it" } ?: "" else ""
        }
}
