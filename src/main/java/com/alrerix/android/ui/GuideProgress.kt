/*
 * Tracks a user's way through the guided tour as an immutable value: every move returns a copy
 * with a new index, done and skipped sets, waiting scene or start times. The scene plan comes from
 * guideScenes, and choose rebuilds it only while on the first scene. toJson and fromJson
 * round-trip the state through org.json, and fromJson falls back to defaults or a rebuilt plan
 * when stored data is missing or unusable.
 */
package com.alrerix.android.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Welcome comes first, Transcribe second only when the intent transcribes, then every other scene
 * in enum order; a null intent gives Welcome, Mic, Dictate, Bubble and so on.
 */
internal fun guideScenes(intent: GuideIntent?) = buildList {
    add(GuideScene.Welcome)
    if (intent?.transcribes == true) add(GuideScene.Transcribe)
    addAll(GuideScene.entries.filter { it != GuideScene.Welcome && it != GuideScene.Transcribe })
}

data class GuideProgress(
    val intent: GuideIntent? = null,
    val scenes: List<GuideScene> = guideScenes(null),
    val index: Int = 0,
    val done: Set<GuideScene> = emptySet(),
    val skipped: Set<GuideScene> = emptySet(),
    val waiting: GuideScene? = null,
    val since: Map<GuideScene, Long> = emptyMap(),
    val transcript: String? = null,
    val dictation: String? = null,
) {
    /**
     * Null once index reaches scenes.size, which is exactly when finished turns true.
     */
    val scene get() = scenes.getOrNull(index)
    val finished get() = index >= scenes.size

    /** The scene's 1-based position within its part, and the part's size. */
    val inPart: Pair<Int, Int>?
        get() {
            val now = scene ?: return null
            // Example: in the plan without Transcribe the Start part is Welcome, Mic, Dictate, so
            // Mic gives 2 to 3.
            val part = scenes.filter { it.part == now.part }
            return part.indexOf(now) + 1 to part.size
        }

    /** Whether the scene of the chosen mission has been completed. */
    val missionDone get() = done.contains(if (intent?.transcribes == true) GuideScene.Transcribe else GuideScene.Dictate)

    /** The mission can only be chosen on the first scene; the plan is rebuilt from the answer. */
    fun choose(answer: GuideIntent) =
        if (index == 0) copy(intent = answer, scenes = guideScenes(answer)) else this

    /**
     * Capping at scenes.size lets the last next() reach the finished state without overrunning;
     * any move also stops waiting.
     */
    fun next() = copy(index = (index + 1).coerceAtMost(scenes.size), waiting = null)
    fun back() = copy(index = (index - 1).coerceAtLeast(0), waiting = null)

    /** Remembers the scene the tour is waiting on and, if given, when it started. */
    fun wait(scene: GuideScene, now: Long? = null) = copy(
        waiting = scene,
        since = if (now != null) since + (scene to now) else since,
    )

    fun startedAt(scene: GuideScene) = since[scene] ?: 0L

    fun resume() = copy(waiting = null)

    fun complete(scene: GuideScene, note: String? = null, advance: Boolean = true): GuideProgress {
        // A null note keeps the text already stored; only Transcribe and Dictate carry text.
        val kept = when (scene) {
            GuideScene.Transcribe -> copy(transcript = note ?: transcript)
            GuideScene.Dictate -> copy(dictation = note ?: dictation)
            else -> this
        }
        val finished = kept.copy(done = done + scene, skipped = skipped - scene)
        // Advances only when the completed scene is the current one, so completing another scene
        // leaves the position alone.
        return if (advance && scene == this.scene) finished.next() else finished
    }

    /**
     * Records the dictation without moving and stops waiting.
     */
    fun dictated(note: String?) = complete(GuideScene.Dictate, note, advance = false).resume()

    /** Marks the passed scenes that are not done as skipped and jumps behind the last of them. */
    fun skip(vararg passed: GuideScene): GuideProgress {
        val fresh = passed.filterNot { it in done }
        // Position just after the furthest passed scene; a scene not in the plan counts as -1 and
        // so never moves the index. Example: at index 1 in Welcome, Transcribe, Mic, Dictate,
        // skipping Mic and Dictate gives 4. maxOf keeps skip from moving backwards.
        val past = (passed.maxOfOrNull { scenes.indexOf(it) } ?: -1) + 1
        return copy(index = maxOf(index, past).coerceAtMost(scenes.size), skipped = skipped + fresh, waiting = null)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("intent", intent?.id)
        put("scenes", JSONArray(scenes.map { it.id }))
        put("index", index)
        put("since", JSONObject(since.mapKeys { it.key.id }))
        put("done", JSONArray(done.map { it.id }))
        put("skipped", JSONArray(skipped.map { it.id }))
        put("transcript", transcript)
        put("dictation", dictation)
    }

    companion object {
        fun fromJson(raw: String?): GuideProgress {
            // Null or unparsable input yields a fresh default progress.
            val root = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return GuideProgress()
            // Unknown ids are dropped instead of failing the whole load.
            fun scenes(key: String) = root.optJSONArray(key)
                ?.let { array ->
                    (0 until array.length()).mapNotNull { i -> GuideScene.entries.firstOrNull { it.id == array.optString(i) } }
                }
                .orEmpty()
            val intent = GuideIntent.entries.firstOrNull { it.id == root.optString("intent") }
            // Stored scenes are only trusted when they open with Welcome; otherwise the plan is rebuilt.
            val plan = scenes("scenes").takeIf { it.firstOrNull() == GuideScene.Welcome }
                ?: guideScenes(intent)
            return GuideProgress(
                intent = intent,
                scenes = plan,
                index = root.optInt("index").coerceIn(0, plan.size),
                done = scenes("done").toSet(),
                skipped = scenes("skipped").toSet(),
                since = root.optJSONObject("since")?.let { moments ->
                    GuideScene.entries.mapNotNull { scene ->
                        moments.optLong(scene.id).takeIf { it > 0 }?.let { scene to it }
                    }.toMap()
                } ?: emptyMap(),
                transcript = root.optString("transcript").takeIf { it.isNotBlank() && it != "null" },
                dictation = root.optString("dictation").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
