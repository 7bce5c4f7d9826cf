/*
 * Keeps the user's microphone pick and turns it into a device id for each capture session, while
 * publishing which mic capture is really on. init loads the saved key once, and pick replaces it
 * in memory and in shared preferences. resolve matches the key against connected devices, falling
 * back to the built-in mic with a notice when the pick is missing. noteInUse then follows each
 * reading and marks the pick refused after repeated readings on another mic. ended clears the
 * per-session state.
 */
package com.alrerix.android.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.alrerix.android.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which microphone dictation should use.
 *
 * `null` is AUTO: the system chooses. A key is the user's preference. Built-in microphones use the
 * fixed "builtin" key; external inputs use their kind and product name rather than Android's
 * session-local device id, so a device that reconnects keeps the same key.
 *
 * Key = kind:name, where kind is "usb", "wired" or "bluetooth" and name is the product name.
 * Device types without a kind get no key (null) and cannot be picked.
 */
object MicChoice {
    /**
     * Every built-in device maps to this one key, so several built-in mics collapse into a single
     * entry in inputs.
     */
    const val BUILTIN = "builtin"

    private const val PREFS = "alrerix-settings"
    private const val KEY = "microphone"

    /* How many readings on another mic, while the picked one is connected, before the pick
     * counts as refused. */
    private const val REFUSED_LOOKS = 3

    private val mutableKey = MutableStateFlow<String?>(null)
    val key: StateFlow<String?> = mutableKey.asStateFlow()

    /**
     * Double-checked: the volatile read lets later calls skip the lock, and the second check
     * inside synchronized stops two first callers from both loading.
     */
    @Volatile
    private var loaded = false

    fun init(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            mutableKey.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            loaded = true
        }
    }

    private val mutableFallback = MutableStateFlow<MicFallback?>(null)
    val fallback: StateFlow<MicFallback?> = mutableFallback.asStateFlow()

    private val mutableInUse = MutableStateFlow<String?>(null)
    val inUse: StateFlow<String?> = mutableInUse.asStateFlow()

    /**
     * Copies every inUse value but is never cleared by ended, so the last label outlives the
     * session.
     */
    private val mutableLast = MutableStateFlow<String?>(null)
    val lastUsed: StateFlow<String?> = mutableLast.asStateFlow()

    @Volatile
    private var elsewhere = 0

    fun pick(context: Context, input: MicInput) {
        // init runs first so that a later first init cannot overwrite this pick with the stored
        // value.
        init(context)
        mutableKey.value = input.key
        mutableFallback.value = null
        elsewhere = 0
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, input.key)
            .apply()
    }

    fun dismissFallback() {
        mutableFallback.value = null
    }

    /** A connected input device: id, type and product name. */
    data class Mic(val id: Int, val type: Int, val name: String)

    /** Every connected input device, read live on each call. */
    internal var connected: (Context) -> List<Mic> = { context ->
        context.getSystemService(AudioManager::class.java)!!
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
            .map { device -> Mic(device.id, device.type, device.productName?.toString()?.trim().orEmpty()) }
    }

    fun inputs(context: Context): List<MicInput> {
        // AUTO always comes first, then one entry per distinct key in device order; seen.add is
        // false for a repeat, so same-named devices show once and keyless devices are dropped.
        val seen = HashSet<String>()
        val devices = connected(context).mapNotNull { device ->
            keyOf(device)?.takeIf { seen.add(it) }?.let { MicInput(it, labelOf(context, it)) }
        }
        return listOf(
            MicInput(key = null, label = context.getString(R.string.capture_health_mic_auto)),
        ) + devices
    }

    /** How a device is labelled everywhere: by its kind and product name, never by id. */
    fun labelOf(context: Context, key: String?): String {
        if (key == null) return context.getString(R.string.capture_health_mic_auto)
        if (key == BUILTIN) return context.getString(R.string.capture_health_mic_builtin)
        val type = key.substringBefore(':')
        val kind = when (type) {
            "usb" -> R.string.capture_health_mic_usb
            "wired" -> R.string.capture_health_mic_wired
            "bluetooth" -> R.string.capture_health_mic_bluetooth
            else -> R.string.capture_health_mic_other
        }
        // With an empty default, a key without a colon has no name part; "wired:" gives only the
        // kind label, while "usb:Foo" gives the usb label plus " · Foo".
        val label = key.substringAfter(':', "").takeIf { it.isNotBlank() }
        return context.getString(kind) + (label?.let { " · $it" }.orEmpty())
    }

    /**
     * Keys carry only kind and product name, so two devices of the same kind and name share a key
     * and the first listed one wins.
     */
    private fun keyOf(device: Mic): String? = when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> BUILTIN
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        -> "usb:${device.name}"

        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired:${device.name}"

        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth:${device.name}"

        // TYPE_BLE_HEADSET (26) exists from API 31.
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device.type == 26) {
            "bluetooth:${device.name}"
        } else {
            null
        }
    }

    /**
     * The device id a new session should record from. `null` = the system's choice.
     * A saved pick that isn't connected falls back to the built-in mic and raises a fallback notice.
     */
    fun resolve(context: Context, routed: Mic? = null): Int? {
        init(context)
        val chosen = mutableKey.value
        val devices = connected(context)
        val match = chosen?.let { wanted -> devices.firstOrNull { keyOf(it) == wanted } }
        // Example: pick "usb:Foo" with only the built-in mic connected leaves match null, so the
        // built-in mic is used, a refused=false notice is raised and its id returned; with no
        // built-in mic either, null lets the system choose.
        val device = when {
            chosen == null -> null

            // The pick isn't connected: fall back to the built-in mic.
            match == null -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }

            else -> match
        }

        // A resolve is a new attempt - it gets its own count of readings on the wrong mic.
        elsewhere = 0
        // Raise the notice now, before the recorder opens anything.
        mutableFallback.value = if (chosen != null && match == null) {
            MicFallback(labelOf(context, chosen), refused = false)
        } else {
            null
        }
        // The counter is reset first, so this reading starts a fresh count; in AUTO mode the
        // caller's routed device becomes the first reading.
        noteInUse(context, device ?: routed)
        return device?.id
    }

    /** The pick is connected but capture is running on another mic: say so. */
    fun refused(context: Context) {
        val chosen = mutableKey.value ?: return
        mutableFallback.value = MicFallback(labelOf(context, chosen), refused = true)
    }

    /**
     * Records which mic capture is actually on, and counts readings that are not the pick while
     * the pick is connected; after [REFUSED_LOOKS] of them the pick counts as refused.
     */
    fun noteInUse(context: Context, reading: Mic?) {
        if (reading == null) return
        val chosen = mutableKey.value
        val built = keyOf(reading)
        val label = built?.let { labelOf(context, it) } ?: context.getString(R.string.capture_health_mic_other)
        mutableInUse.value = context.getString(R.string.mic_choice_auto_named, label).takeIf { chosen == null }
            ?: label
        mutableLast.value = mutableInUse.value
        // A matching reading resets the count and withdraws only a refused notice; a not-connected
        // notice stays.
        if (chosen == null || keyOf(reading) == chosen) {
            elsewhere = 0
            if (mutableFallback.value?.refused == true) mutableFallback.value = null
            return
        }
        // Only count it while the picked mic is actually connected.
        if (chosen !in connected(context).map { keyOf(it) }) return

        // Example: three readings in a row on the built-in mic while "usb:Foo" is connected take
        // the count to 1, 2, 3, and the third calls refused, as does every later one.
        if (++elsewhere >= REFUSED_LOOKS) refused(context)
    }

    /** Whether the mic [resolve] would choose now differs from [current]. */
    fun changed(context: Context, current: Int?): Boolean {
        val chosen = mutableKey.value ?: return current != null
        val devices = connected(context)
        // Same choice as resolve (the pick, else the built-in mic, else null), but it raises no
        // notice and leaves the counter alone.
        val match = devices.firstOrNull { device -> keyOf(device) == chosen }
            ?: devices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        return match?.id != current
    }

    /** Capture stopped: clear everything claimed about the mic in use. */
    fun ended() {
        mutableInUse.value = null
        mutableFallback.value = null
        elsewhere = 0
    }

    /**
     * Built the same way as connected builds its entries, so a routed device gets the same key as
     * the matching listed one.
     */
    internal fun micOf(device: AudioDeviceInfo?): Mic? =
        device?.let { Mic(it.id, it.type, it.productName?.toString()?.trim().orEmpty()) }
}
