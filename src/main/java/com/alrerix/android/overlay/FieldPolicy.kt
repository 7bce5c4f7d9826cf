package com.alrerix.android.overlay

import java.text.Normalizer
import java.util.Locale

/**
 * Reglas puras que deciden si el overlay puede leer o escribir en un campo.
 */
object FieldPolicy {
    /**
     * El snapshot del editor sólo sustituye al del nodo en la misma app y ventana y con el mismo texto;
     * un nodo sin cursor admite un editor vacío.
     */
    fun reconcileSnapshot(snapshot: FieldSnapshot?, editor: FieldSnapshot): FieldSnapshot? {
        if (!editor.validSelection) return null
        if (snapshot == null) return editor
        if (snapshot.packageName != editor.packageName || snapshot.windowId != editor.windowId) return null
        if (snapshot.text != editor.text &&
            (snapshot.selectionStart >= 0 || snapshot.selectionEnd >= 0 || editor.text.isNotEmpty())
        ) {
            return null
        }
        return editor
    }

    /** Conservador: ante inconsistencias prefiere negarse. */
    fun classify(field: FieldMetadata?, exclusions: ExclusionPolicy): FieldSupport {
        if (field == null) return FieldSupport.NO_FIELD
        if (exclusions.excludes(field.packageName)) return FieldSupport.EXCLUDED_APP
        // TYPE_MASK_CLASS y TYPE_MASK_VARIATION
        val base = field.inputType and 0xf
        val variation = field.inputType and 0xff0
        val sensitiveVariation = when (base) {
            // Texto: password, visible password, web password
            1 -> variation in setOf(128, 144, 224)
            // Número: number password
            2 -> variation == 16
            else -> false
        }
        val sensitiveHints = field.hints.any { raw ->
            val segmented = raw
                .replace(Regex("([a-z])([A-Z])"), "$1 $2")
                .replace(Regex("([A-Z]+)([A-Z][a-z])"), "$1 $2")
            val normalized = Normalizer.normalize(segmented, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            val tokens = normalized.lowercase(Locale.ROOT).split(Regex("[^a-z0-9]+"))
            val concatenated = tokens.joinToString("")
            sensitive.any { term ->
                if (term.length <= 4) term in tokens else term in concatenated
            }
        }
        if (field.password || field.dataSensitive || sensitiveVariation 
            || sensitiveHints) {
            return FieldSupport.SENSITIVE
        }
        if (!field.enabled) return FieldSupport.NO_FIELD
        if (!field.editable) {
            return if (field.selectable && base in setOf(0, 1)) {
                FieldSupport.READ_ONLY
            } else {
                FieldSupport.NO_FIELD
            }
        }
        return when (base) {
            1, 0 -> FieldSupport.SUPPORTED
            else -> FieldSupport.UNKNOWN
        }
    }

    fun classifyEditor(field: FieldMetadata, exclusions: ExclusionPolicy): FieldSupport {
        val support = classify(field, exclusions)
        // Un editor sin clase de entrada (TYPE_NULL) no se da por soportado.
        return if (support == FieldSupport.SUPPORTED && (field.inputType and 0xf) == 0) {
            FieldSupport.UNKNOWN
        } else {
            support
        }
    }

    fun destination(
        node: FieldSupport,
        nodeSnapshot: Boolean,
        editor: FieldSupport?,
        editorSnapshot: Boolean,
        forInsertion: Boolean,
    ): Destination {
        // Frontera de privacidad: los rechazos del NODO (sensible/excluida) gobiernan siempre.
        if (node == FieldSupport.SENSITIVE || node == FieldSupport.EXCLUDED_APP) return Destination(reason = "campo $node")
        if ((node == FieldSupport.SUPPORTED || node == FieldSupport.READ_ONLY && !forInsertion) && nodeSnapshot) {
            return Destination(route = Route.NODE)
        }
        if (keyboardDecides(node) && editor == FieldSupport.SUPPORTED && editorSnapshot) {
            // Resolver por editor sigue dependiendo de su snapshot.
            return Destination(route = Route.EDITOR)
        }
        if (editor == FieldSupport.SENSITIVE || editor == FieldSupport.EXCLUDED_APP) {
            return Destination(reason = "teclado $editor")
        }
        if (node == FieldSupport.NO_FIELD && editor == null) return Destination(reason = "sin foco")
        val description =
            "campo ${if (node == FieldSupport.SUPPORTED) "sin cursor" else "$node"}, teclado ${editor?.name ?: "sin conexión"}${if (editor == FieldSupport.SUPPORTED && keyboardDecides(node)) " sin texto" else ""}"
        return Destination(reason = description)
    }

    /** Un campo neutral delega al IME; cualquier campo del nodo clasificado no es neutral manda. */
    fun keyboardDecides(node: FieldSupport) =
        node == FieldSupport.NO_FIELD || node == FieldSupport.READ_ONLY || node == FieldSupport.SUPPORTED

    /** El teclado sólo sustituye al nodo cuando éste no decide por sí mismo. */
    fun visibleSupport(node: FieldSupport, editor: FieldSupport?): FieldSupport = when {
        node == FieldSupport.SENSITIVE || node == FieldSupport.EXCLUDED_APP || node == FieldSupport.SUPPORTED -> node
        editor == FieldSupport.SENSITIVE || (editor == FieldSupport.SUPPORTED && keyboardDecides(node)) -> editor
        else -> node
    }

    fun inputType(nodeType: Int, focusedEditable: Boolean, editorType: Int?) =
        if (nodeType == 0 && focusedEditable && editorType != null) {
            editorType
        } else {
            nodeType
        }

    /**
     * El texto es completo si empieza en 0, o si con offset desconocido ambos extremos de la selección
     * quedan a menos de `max` caracteres de los bordes.
     */
    fun wholeText(offset: Int, selectionStart: Int, selectionEnd: Int, length: Int, max: Int) =
        offset == 0 || offset == -1 && selectionStart in 0..<max && selectionStart <= selectionEnd && selectionEnd <= length && length - selectionEnd < max

    /** El editor es el mismo campo si el nodo no declara clase o ambas clases coinciden. */
    fun sameEditor(nodeType: Int, editorType: Int) =
        nodeType == 0 || nodeType and 0xf == editorType and 0xf

    /** EditText sin texto expone el hint como texto. */
    fun content(text: String, showingHint: Boolean) = if (showingHint) "" else text

    /* Términos que marcan un campo como sensible; los de hasta 4 letras sólo cuentan como palabra entera. */
    private val sensitive = listOf(
        "password", "passwd", "contrasena", "passcode", "pincode", "pin", "nip", "otp", "totp",
        "onetime", "smscode", "verification", "verificacion", "securitycode", "codigo",
        "creditcard", "cardnumber", "cardexpiry", "cardexpiration", "cardsecurity", "ccnumber", "ccexp", "cccsc", "cvv", "cvc",
        "cvv2", "cvc2", "card", "expiry", "expiration", "code", "tarjeta", "iban", "clabe", "accountnumber",
        "numerodecuenta", "clave", "senha", "passwort", "motdepasse", "pass", "pwd", "secret",
        "token", "ssn", "curp", "routingnumber",
    )
}
