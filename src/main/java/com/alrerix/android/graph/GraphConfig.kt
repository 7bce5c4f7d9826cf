/*
 * Stores the graph view's node sizing mode and display toggles as one JSON string under a single
 * key in a private SharedPreferences file. save writes the toJson output plus entityRelations.
 * load parses that string back through fromJson, which lays only well-typed values over a base
 * config, so missing or mistyped keys keep their defaults.
 */
package com.alrerix.android.graph

import android.content.Context
import org.json.JSONObject

/**
 * The graph view settings, persisted in a small SharedPreferences blob.
 */
data class GraphConfig(
    /** Node sizing mode: [SIZE_TEXT] or [SIZE_DEGREE]. */
    val sizeMode: String = SIZE_DEGREE,
    val showType: Boolean = true,
    val showTags: Boolean = true,
    val showDegree: Boolean = false,
    val linkSharedTags: Boolean = true,
    val detectWikilinks: Boolean = true,
    val entityRelations: Boolean = true,
) {
    /**
     * Omits entityRelations; save adds that key itself, and fromJson falls back to the base value
     * whenever the key is absent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sizeMode", sizeMode)
        .put("showType", showType)
        .put("showTags", showTags)
        .put("showDegree", showDegree)
        .put("linkSharedTags", linkSharedTags)
        .put("detectWikilinks", detectWikilinks)

    companion object {
        const val SIZE_TEXT = "text"
        const val SIZE_DEGREE = "degree"
        private const val PREFS = "alrerix.graph"
        private const val KEY = "config.v1"

        fun fromJson(o: JSONObject?, base: GraphConfig = GraphConfig()): GraphConfig {
            if (o == null) return base
            // A key counts only when it holds a real Boolean; a string "true", a number or an
            // absent key yields the default d.
            fun flag(k: String, d: Boolean) = if (o.opt(k) is Boolean) o.getBoolean(k) else d
            return base.copy(
                sizeMode = o.optString("sizeMode").takeIf { it == SIZE_TEXT || it == SIZE_DEGREE }
                    ?: base.sizeMode,
                showType = flag("showType", base.showType),
                showTags = flag("showTags", base.showTags),
                showDegree = flag("showDegree", base.showDegree),
                linkSharedTags = flag("linkSharedTags", base.linkSharedTags),
                detectWikilinks = flag("detectWikilinks", base.detectWikilinks),
                entityRelations = flag("entityRelations", base.entityRelations),
            )
        }

        // Any failure, such as a stored string that is not valid JSON, yields a default config, as
        // does a missing key.
        fun load(context: Context): GraphConfig = try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)?.let { JSONObject(it) }
                ?.let(::fromJson) ?: GraphConfig()
        } catch (_: Throwable) {
            GraphConfig()
        }

        // apply() writes asynchronously, so the change may not be on disk when save returns.
        fun save(context: Context, config: GraphConfig) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(
                    KEY,
                    config.toJson().put("entityRelations", config.entityRelations).toString(),
                )
                .apply()
        }
    }
}
