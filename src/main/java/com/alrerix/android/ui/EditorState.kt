/*
 * Shared editor helpers: lookup tables tie function ids of the form "AND-" plus a number to label
 * strings, and parsers turn JSON from the assets or from property and outline data into editor
 * values. editorFunctions reads the asset and pairs each entry with its label from editorLabels,
 * so the two must list the same ids. The EditorUiState extensions form a save-before-action
 * handshake: flushThen arms a continuation and sends a save, flushAnswered resolves it when the
 * save is answered, and failSave drops it. The three share afterFlush, flushFailed, saved and the
 * notice fields, and at most one continuation waits at a time.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.R
import com.alrerix.android.i18n.CodeText
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The set of EditorPage values that belong to the keyboard panel.
 */
val KEYBOARD_PANEL_PAGES = setOf(
    EditorPage.Format, EditorPage.Insert, EditorPage.Styles, EditorPage.BlockStyle,
)

/**
 * Plain string keys, kept apart from the "AND-" ids used below.
 */
internal val PHONE_GAPS = setOf("capture", "media", "spelling")

/**
 * A subset of the function ids; every entry here also has a label in editorLabels.
 */
internal val PHONE_READY = setOf(
    "AND-197", "AND-831", "AND-832", "AND-833", "AND-835", "AND-837", "AND-839",
    "AND-845", "AND-846", "AND-847", "AND-1251", "AND-1252", "AND-1253", "AND-1271",
)

/**
 * Every id read by editorFunctions must have a key here, or loading throws; keys follow the format
 * built by editorFunctionId.
 */
val editorLabels = mapOf(
    "AND-053" to R.string.editor_53, "AND-054" to R.string.editor_54,
    "AND-055" to R.string.editor_55, "AND-056" to R.string.editor_56,
    "AND-057" to R.string.editor_57, "AND-058" to R.string.editor_58,
    "AND-059" to R.string.editor_59, "AND-060" to R.string.editor_60,
    "AND-061" to R.string.editor_61, "AND-062" to R.string.editor_62,
    "AND-063" to R.string.editor_63, "AND-064" to R.string.editor_64,
    "AND-065" to R.string.editor_65, "AND-066" to R.string.editor_66,
    "AND-067" to R.string.editor_67, "AND-068" to R.string.editor_68,
    "AND-069" to R.string.editor_69, "AND-070" to R.string.editor_70,
    "AND-071" to R.string.editor_71, "AND-072" to R.string.editor_72,
    "AND-073" to R.string.editor_73, "AND-074" to R.string.editor_74,
    "AND-075" to R.string.editor_75, "AND-076" to R.string.editor_76,
    "AND-077" to R.string.editor_77, "AND-078" to R.string.editor_78,
    "AND-079" to R.string.editor_79, "AND-080" to R.string.editor_80,
    "AND-081" to R.string.editor_81, "AND-082" to R.string.editor_82,
    "AND-083" to R.string.editor_83, "AND-084" to R.string.editor_84,
    "AND-085" to R.string.editor_85, "AND-086" to R.string.editor_86,
    "AND-087" to R.string.editor_87, "AND-088" to R.string.editor_88,
    "AND-089" to R.string.editor_89, "AND-090" to R.string.editor_90,
    "AND-091" to R.string.editor_91, "AND-092" to R.string.editor_92,
    "AND-093" to R.string.editor_93, "AND-094" to R.string.editor_94,
    "AND-095" to R.string.editor_95, "AND-096" to R.string.editor_96,
    "AND-097" to R.string.editor_97, "AND-098" to R.string.editor_98,
    "AND-099" to R.string.editor_99, "AND-100" to R.string.editor_100,
    "AND-101" to R.string.editor_101, "AND-102" to R.string.editor_102,
    "AND-103" to R.string.editor_103, "AND-104" to R.string.editor_104,
    "AND-105" to R.string.editor_105, "AND-106" to R.string.editor_106,
    "AND-107" to R.string.editor_107, "AND-108" to R.string.editor_108,
    "AND-109" to R.string.editor_109, "AND-110" to R.string.editor_110,
    "AND-111" to R.string.editor_111, "AND-112" to R.string.editor_112,
    "AND-113" to R.string.editor_113, "AND-114" to R.string.editor_114,
    "AND-115" to R.string.editor_115, "AND-116" to R.string.editor_116,
    "AND-117" to R.string.editor_117, "AND-118" to R.string.editor_118,
    "AND-119" to R.string.editor_119, "AND-120" to R.string.editor_120,
    "AND-121" to R.string.editor_121, "AND-122" to R.string.editor_122,
    "AND-123" to R.string.editor_123, "AND-124" to R.string.editor_124,
    "AND-125" to R.string.editor_125, "AND-126" to R.string.editor_126,
    "AND-127" to R.string.editor_127, "AND-128" to R.string.editor_128,
    "AND-129" to R.string.editor_129, "AND-130" to R.string.editor_130,
    "AND-131" to R.string.editor_131, "AND-132" to R.string.editor_132,
    "AND-133" to R.string.editor_133, "AND-134" to R.string.editor_134,
    "AND-135" to R.string.editor_135, "AND-136" to R.string.editor_136,
    "AND-137" to R.string.editor_137, "AND-138" to R.string.editor_138,
    "AND-139" to R.string.editor_139, "AND-140" to R.string.editor_140,
    "AND-141" to R.string.editor_141, "AND-142" to R.string.editor_142,
    "AND-143" to R.string.editor_143, "AND-144" to R.string.editor_144,
    "AND-145" to R.string.editor_145, "AND-146" to R.string.editor_146,
    "AND-147" to R.string.editor_147, "AND-148" to R.string.editor_148,
    "AND-149" to R.string.editor_149, "AND-150" to R.string.editor_150,
    "AND-151" to R.string.editor_151, "AND-152" to R.string.editor_152,
    "AND-153" to R.string.editor_153, "AND-154" to R.string.editor_154,
    "AND-155" to R.string.editor_155, "AND-156" to R.string.editor_156,
    "AND-157" to R.string.editor_157, "AND-158" to R.string.editor_158,
    "AND-159" to R.string.editor_159, "AND-160" to R.string.editor_160,
    "AND-161" to R.string.editor_161, "AND-162" to R.string.editor_162,
    "AND-163" to R.string.editor_163, "AND-164" to R.string.editor_164,
    "AND-165" to R.string.editor_165, "AND-166" to R.string.editor_166,
    "AND-167" to R.string.editor_167, "AND-168" to R.string.editor_168,
    "AND-169" to R.string.editor_169, "AND-170" to R.string.editor_170,
    "AND-171" to R.string.editor_171, "AND-172" to R.string.editor_172,
    "AND-173" to R.string.editor_173, "AND-174" to R.string.editor_174,
    "AND-175" to R.string.editor_175, "AND-176" to R.string.editor_176,
    "AND-177" to R.string.editor_177, "AND-178" to R.string.editor_178,
    "AND-179" to R.string.editor_179, "AND-180" to R.string.editor_180,
    "AND-181" to R.string.editor_181, "AND-182" to R.string.editor_182,
    "AND-183" to R.string.editor_183, "AND-184" to R.string.editor_184,
    "AND-185" to R.string.editor_185, "AND-186" to R.string.editor_186,
    "AND-187" to R.string.editor_187, "AND-188" to R.string.editor_188,
    "AND-189" to R.string.editor_189, "AND-190" to R.string.editor_190,
    "AND-191" to R.string.editor_191, "AND-192" to R.string.editor_192,
    "AND-193" to R.string.editor_193, "AND-194" to R.string.editor_194,
    "AND-195" to R.string.editor_195, "AND-196" to R.string.editor_196,
    "AND-197" to R.string.editor_197, "AND-198" to R.string.editor_198,
    "AND-199" to R.string.editor_199, "AND-200" to R.string.editor_200,
    "AND-201" to R.string.editor_201, "AND-202" to R.string.editor_202,
    "AND-203" to R.string.editor_203, "AND-204" to R.string.editor_204,
    "AND-822" to R.string.editor_822, "AND-823" to R.string.editor_823,
    "AND-824" to R.string.editor_824, "AND-831" to R.string.editor_831,
    "AND-832" to R.string.editor_832, "AND-833" to R.string.editor_833,
    "AND-834" to R.string.editor_834, "AND-835" to R.string.editor_835,
    "AND-836" to R.string.editor_836, "AND-837" to R.string.editor_837,
    "AND-838" to R.string.editor_838, "AND-839" to R.string.editor_839,
    "AND-840" to R.string.editor_840, "AND-841" to R.string.editor_841,
    "AND-842" to R.string.editor_842, "AND-843" to R.string.editor_843,
    "AND-844" to R.string.editor_844, "AND-845" to R.string.editor_845,
    "AND-846" to R.string.editor_846, "AND-847" to R.string.editor_847,
    "AND-1233" to R.string.editor_1233, "AND-1234" to R.string.editor_1234,
    "AND-1251" to R.string.editor_1251, "AND-1252" to R.string.editor_1252,
    "AND-1253" to R.string.editor_1253, "AND-1254" to R.string.editor_1254,
    "AND-1255" to R.string.editor_1255, "AND-1256" to R.string.editor_1256,
    "AND-1257" to R.string.editor_1257, "AND-1258" to R.string.editor_1258,
    "AND-1259" to R.string.editor_1259, "AND-1260" to R.string.editor_1260,
    "AND-1261" to R.string.editor_1261, "AND-1262" to R.string.editor_1262,
    "AND-1263" to R.string.editor_1263, "AND-1264" to R.string.editor_1264,
    "AND-1265" to R.string.editor_1265, "AND-1266" to R.string.editor_1266,
    "AND-1270" to R.string.editor_1270, "AND-1271" to R.string.editor_1271,
)

/** Picks the Spanish or English text for the current locale. */
@Composable
fun et(es: String, en: String, vararg args: Any): String =
    CodeText.pick(
        LocalConfiguration.current.locales[0].language,
        es, en, arrayOf(*args), LocalContext.current,
    )

/**
 * Builds one heading per array entry, in array order; an empty array gives an empty list.
 */
internal fun outlineHeadings(items: JSONArray): List<OutlineHeading> =
    (0 until items.length()).map {
        // getJSONObject, getString and getInt throw JSONException when an entry, its title or its
        // pos is missing or of the wrong type.
        val item = items.getJSONObject(it)
        // A missing level counts as 1 and any level is clamped to 1..6, so level 9 becomes 6 and
        // level 0 becomes 1.
        OutlineHeading(
            item.getString("title"), item.getInt("pos"),
            item.optInt("level", 1).coerceIn(1, 6),
        )
    }

/**
 * Pads to at least three digits without truncating: 53 gives "AND-053" and 1251 gives "AND-1251",
 * matching the keys of editorLabels.
 */
internal fun editorFunctionId(number: Int) = "AND-" + number.toString().padStart(3, '0')

/**
 * Normalises a property value before it is stored; only the "multi" type is rewritten.
 */
internal fun editorPropertyValue(property: JSONObject, text: String): String {
    // A missing type reads as the empty string, so the text passes through unchanged.
    if (property.optString("type") != "multi") return text
    // Multi values arrive as a JSON array or, failing that, a comma-separated list.
    val values = try {
        // Text that is not a JSON array, such as "a, b", throws here and falls back to the comma
        // split.
        val array = JSONArray(text)
        (0 until array.length()).map { array.getString(it) }
    } catch (e: JSONException) {
        // Example: " a, b,,a " splits to "a", "b", "", "a" and, once blanks are dropped, gives a,
        // b, a; empty text gives an empty list.
        text.split(",").map { item -> item.trim() }.filter { it.isNotBlank() }
    }
    // Duplicates are removed, keeping first-seen order, so the example above is stored as
    // ["a","b"] and empty input as []. The JSON branch keeps blank entries.
    return JSONArray(values.distinct()).toString()
}

/** Reads the editor functions from editor-functions.json in the assets,
 * each with its label resource. */
internal fun editorFunctions(context: Context): List<EditorFunction> {
    // The whole asset is read into memory, and use closes the stream even if reading throws.
    val text = context.assets.open("editor-functions.json").bufferedReader().use {
        it.readText()
    }
    // The asset must hold a top-level JSON array, or this throws JSONException.
    val array = JSONArray(text)
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        // An id with no entry in editorLabels throws IllegalArgumentException, so an asset id
        // missing from that map stops the whole load.
        val labelRes = requireNotNull(editorLabels[item.getString("id")])
        // A zero resource id throws IllegalStateException.
        check(labelRes != 0)
        // A blank dependency and the literal text "null" both become Kotlin null, so a function
        // counts as having no dependency in either case.
        EditorFunction(
            id = item.getString("id"),
            description = item.getString("description"),
            path = item.getString("path"),
            screen = item.getString("screen"),
            dependency = item.optString("dependency")
                .ifBlank { null }
                ?.takeIf { it != "null" },
            labelResource = labelRes,
        )
    }
}

// Why a function is blocked by an account dependency outside the editor
// (taxonomy, vault, styles), or null when there is none.
@Composable
fun dependencyReason(dependency: String?) = when (dependency) {
    "taxonomy" -> et(
        "Conecta una vez para descargar tus etiquetas.",
        "Connect once to download your tags.",
    )
    "vault" -> et(
        "Las etiquetas y relaciones son de tu cuenta, y una nota del vault se queda en su carpeta.",
        "Tags and relations belong to your account, and a vault note stays in its folder.",
    )
    "styles" -> et(
        "Necesita sincronizar los estilos de tu cuenta para no sobrescribirlos.",
        "Requires account style synchronization to preserve existing styles.",
    )
    else -> null
}

/** When [ready], save first with [send] and run [block] once the save is
 * answered. If the last save failed, the save is retried and [block] runs
 * right away; when not [ready], [block] runs directly. */
internal fun EditorUiState.flushThen(
    ready: Boolean,
    send: () -> Unit,
    block: () -> Unit,
) {
    // A continuation is already waiting for a save.
    if (afterFlush != null) return
    // Three cases: send and wait; resend and act at once; or act with no save.
    when {
        // The continuation is stored before send so that an answer delivered during send still
        // finds it in flushAnswered.
        ready && !flushFailed -> {
            afterFlush = block
            send()
        }
        // After a failed save the action does not wait: the save is resent, the block runs now,
        // and flushFailed stays set until a later answer without an error clears it.
        ready -> {
            // afterFlush stays null here, so an error answer to this resend only logs and does not
            // call failSave.
            send()
            block()
        }
        else -> block()
    }
}

/** Resolve the continuation armed by [flushThen]. [failedNotice] is what the
 * user sees if the save failed and the action was dropped. */
internal fun EditorUiState.flushAnswered(error: String?, failedNotice: String) {
    // The continuation is taken and cleared before it runs, so a block that calls flushThen again
    // is not turned away by the pending-action guard.
    val act = afterFlush
    // Clearing it also makes a second answer to the same save a no-op.
    afterFlush = null
    // A null or blank error both count as success.
    if (error.isNullOrBlank()) {
        // Lets the next ready flushThen wait for its save again.
        flushFailed = false
        // Only the error notice left by this failure is cleared; other notices stay.
        if (noticeError && notice == failedNotice) notice = ""
        // act is null when nothing was waiting, for example after the resend branch of flushThen.
        act?.invoke()
    } else {
        // The error text goes only to the log; the user sees failedNotice.
        Log.w("NoteEditor", "Save before the action failed: $error")
        // Without a waiting action only the log records the failure, and flushFailed and saved are
        // left as they were.
        if (act != null) failSave(failedNotice)
    }
}

/** Drop a pending action when the save it was waiting for fails. */
internal fun EditorUiState.failSave(failedNotice: String) {
    // The waiting action is dropped, not kept for a later answer.
    afterFlush = null
    // The next ready flushThen takes the resend branch and runs its block at once.
    flushFailed = true
    // The save did not happen, so the document is no longer marked saved.
    saved = false
    // The notice is passed to fail for display, and flushAnswered later compares against the same
    // text to clear it.
    fail(failedNotice)
}
