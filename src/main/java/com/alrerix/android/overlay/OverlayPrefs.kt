/*
 * Persists the overlay bubble's position, appearance, setup flags, enable switch, package
 * exclusions and saved prompts in one private SharedPreferences store, and consent grants in a
 * second store. Most writes use commit() wrapped in check(), so a failed disk write throws instead
 * of being lost silently. Appearance is cached in a StateFlow that is loaded on the first read and
 * replaced only after a successful commit. Enabling needs consent, and consent or exclusion
 * changes are pushed to the notice and the accessibility service after each write.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.content.SharedPreferences
import com.alrerix.android.system.SystemEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object OverlayPrefs {
  /**
   * Stored consent counts as granted only when it equals this value, so raising it would make
   * every earlier grant read as missing.
   */
  private const val CONSENT_VERSION = 1
  private const val ACCESS_VERSION = 1
  const val CONSENT_PREFS = "alrerix-companion-consent"

  private fun prefs(context: Context) =
    context.getSharedPreferences("alrerix-overlay", Context.MODE_PRIVATE)

  private fun consentPrefs(context: Context) =
    context.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE)

  /**
   * Returns -1 when no position has been saved or after resetPosition, so callers can tell an
   * unset position from a real coordinate.
   */
  fun x(context: Context): Int = prefs(context).getInt("bubble_x", -1)

  fun y(context: Context): Int = prefs(context).getInt("bubble_y", -1)

  /**
   * Uses apply(), so the write finishes asynchronously and a failure is not reported, unlike the
   * other setters here.
   */
  fun savePosition(context: Context, x: Int, y: Int) {
    prefs(context).edit().putInt("bubble_x", x).putInt("bubble_y", y).apply()
  }

  fun resetPosition(context: Context) {
    // Commits synchronously before bumping positionReset, so an observer that re-reads x and y
    // gets -1 rather than the old values.
    check(prefs(context).edit().remove("bubble_x").remove("bubble_y").commit())
    positionReset.value = positionReset.value + 1
  }

  private val bubbleState = MutableStateFlow<BubblePrefs?>(null)

  /// Incremented on every resetPosition so observers can re-read the stored
  /// position.
  val positionReset = MutableStateFlow(0)

  /// Shared bubble appearance state, loaded from the preferences on first use.
  fun bubble(context: Context): StateFlow<BubblePrefs> {
    // Loads only on the first call; later calls ignore the context and return the cached flow, so
    // edits made outside updateBubble are not seen until resetBubbleForTest clears the cache.
    if (bubbleState.value == null) bubbleState.value = readBubble(context)
    @Suppress("UNCHECKED_CAST")
    return bubbleState as StateFlow<BubblePrefs>
  }

  fun updateBubble(context: Context, change: (BubblePrefs) -> BubblePrefs) {
    // The change is applied to the cached value, and the cache is replaced only after the commit
    // succeeds, so a failed write throws at check and observers keep the old value.
    val updated = change(bubble(context).value)
    val committed = prefs(context).edit()
      .putString("bubble_variant", updated.variant.name)
      .putInt("bubble_size", updated.size)
      .putBoolean("bubble_animate", updated.animate)
      .putString("bubble_output", updated.output)
      .putString("bubble_translate_to", updated.translateTo)
      .putString("bubble_prompt", updated.prompt)
      .putString("bubble_prompt_text", updated.promptText)
      .commit()
    check(committed)
    bubbleState.value = updated
  }

  private fun readBubble(context: Context): BubblePrefs {
    val current = prefs(context)
    val variantValue = current.getString("bubble_variant", null)
    // An absent variant name, or one that matches no entry, falls back to DEFAULT.
    val variant = if (variantValue == null) BubbleVariant.DEFAULT
    else BubbleVariant.entries.firstOrNull { it.name == variantValue } ?: BubbleVariant.DEFAULT
    // Size defaults to 100 and is clamped to 65..150, so a stored 200 reads back as 150 and a
    // stored 40 as 65; the optional strings stay null when unset.
    return BubblePrefs(
      variant = variant,
      size = current.getInt("bubble_size", 100).coerceIn(65, 150),
      animate = current.getBoolean("bubble_animate", false),
      output = current.getString("bubble_output", null),
      translateTo = current.getString("bubble_translate_to", null),
      prompt = current.getString("bubble_prompt", null),
      promptText = current.getString("bubble_prompt_text", null)
    )
  }

  // Clears the cached state so tests can force a re-read.
  internal fun resetBubbleForTest() {
    bubbleState.value = null
  }

  fun practiced(context: Context): Boolean = prefs(context).getBoolean("setup_practiced", false)

  fun setPracticed(context: Context) {
    val committed = prefs(context).edit().putBoolean("setup_practiced", true).commit()
    check(committed)
  }

  fun setupNoticeDismissed(context: Context): Boolean =
    prefs(context).getBoolean("setup_notice_dismissed", false)

  fun dismissSetupNotice(context: Context) {
    val committed = prefs(context).edit().putBoolean("setup_notice_dismissed", true).commit()
    check(committed)
  }

  fun notificationsSkipped(context: Context): Boolean =
    prefs(context).getBoolean("setup_notifications_skipped", false)

  fun skipNotifications(context: Context) {
    val committed = prefs(context).edit().putBoolean("setup_notifications_skipped", true).commit()
    check(committed)
  }

  fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

  /**
   * Only writes to the enabled key reach onChange, which receives the re-read value. The returned
   * listener must be kept and passed to stopWatching, because SharedPreferences holds listeners
   * only weakly.
   */
  fun watchEnabled(
    context: Context,
    onChange: (Boolean) -> Unit
  ): SharedPreferences.OnSharedPreferenceChangeListener {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (key == "enabled") onChange(isEnabled(context))
    }
    prefs(context).registerOnSharedPreferenceChangeListener(listener)
    return listener
  }

  fun stopWatching(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
  }

  fun setEnabled(context: Context, enabled: Boolean) {
    // Enabling requires current consent, while disabling is always allowed; for example,
    // setEnabled(true) with no consent throws IllegalStateException before anything is written.
    check(!enabled || hasConsent(context))
    val committed = prefs(context).edit().putBoolean("enabled", enabled).commit()
    check(committed)
    // Rebuild the notice so it reflects the new state.
    SystemEntry.refreshNotice(context)
  }

  fun hasConsent(context: Context): Boolean =
    consentPrefs(context).getInt("consent_version", 0) == CONSENT_VERSION

  fun consent(context: Context, accepted: Boolean) {
    // Declining writes 0 for both consent and access, so hasAccessConsent also turns false.
    // Accepting writes the current version and leaves any access grant unchanged.
    val committed = consentPrefs(context).edit()
      .putInt("consent_version", if (accepted) CONSENT_VERSION else 0)
      .apply { if (!accepted) putInt("access_version", 0) }
      .commit()
    check(committed)
    // The enable switch follows the choice, so accepting also turns the overlay on and declining
    // turns it off. Any consent_version key in the overlay store is removed, since only the
    // consent store is read for consent.
    val enableCommitted = prefs(context).edit()
      .remove("consent_version")
      .putBoolean("enabled", accepted)
      .commit()
    check(enableCommitted)
    SystemEntry.refreshNotice(context)
    FieldFocusAccessibilityService.consentChanged(context)
  }

  /// Assistant access needs companion consent as well as its own grant.
  fun hasAccessConsent(context: Context): Boolean =
    hasConsent(context) &&
      consentPrefs(context).getInt("access_version", 0) == ACCESS_VERSION

  fun accessDeclined(context: Context): Boolean =
    consentPrefs(context).getBoolean("access_declined", false)

  /// `true`/`false`/`null`: grant, explicit decline, or reset before choosing.
  fun accessConsent(context: Context, accepted: Boolean?) {
    // null clears the grant just as false does, but it also clears access_declined; for example,
    // accessConsent(null) leaves both hasAccessConsent and accessDeclined false.
    val committed = consentPrefs(context).edit()
      .putInt("access_version", if (accepted == true) ACCESS_VERSION else 0)
      .putBoolean("access_declined", accepted == false)
      .commit()
    check(committed)
    FieldFocusAccessibilityService.consentChanged(context)
  }

  /**
   * System exclusions and user blocks are kept as separate sets, and a missing set reads as empty.
   */
  fun exclusions(context: Context): ExclusionPolicy = ExclusionPolicy(
    additional = prefs(context).getStringSet("exclusions", emptySet()).orEmpty(),
    userBlocked = prefs(context).getStringSet("blocked", emptySet()).orEmpty()
  )

  fun block(context: Context, packageName: String, blocked: Boolean = true) {
    // Input is trimmed and lowercased before validation, so " Com.Example.App " is stored as
    // com.example.app, while a single segment such as example fails the pattern with
    // IllegalArgumentException.
    val normalized = packageName.trim().lowercase(Locale.ROOT)
    require(normalized.matches(Regex("[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+")))
    val next = exclusions(context).userBlocked.toMutableSet()
    // Adding a name that is already present, or removing one that is absent, leaves the set
    // unchanged, but the set is still committed.
    if (blocked) next.add(normalized) else next.remove(normalized)
    check(prefs(context).edit().putStringSet("blocked", next).commit())
    FieldFocusAccessibilityService.instance?.refreshFocusState()
  }

  fun updateExclusions(context: Context, version: Int, packages: Set<String>) {
    // Versions must rise strictly above the stored one, which defaults to 0, so the first update
    // needs version 1 or higher and repeating a version is rejected.
    require(version > prefs(context).getInt("exclusions_version", 0))
    // Packages are not normalised here, so they must already be lowercase, and the stored set is
    // replaced rather than merged.
    require(packages.all { it.matches(Regex("[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+")) })
    val committed = prefs(context).edit()
      .putInt("exclusions_version", version)
      .putStringSet("exclusions", packages)
      .commit()
    check(committed)
    FieldFocusAccessibilityService.instance?.refreshFocusState()
  }

  fun prompts(context: Context, owner: String): List<CompanionPrompt> {
    // A missing entry reads as an empty list. Each item must hold id, title and instruction
    // strings, or org.json throws JSONException.
    val array = JSONArray(prefs(context).getString("prompts-$owner", "[]"))
    return List(array.length()) { array.getJSONObject(it).let { item ->
      CompanionPrompt(item.getString("id"), item.getString("title"), item.getString("instruction"))
    } }
  }

  fun savePrompts(context: Context, owner: String, prompts: List<CompanionPrompt>) {
    // Rejects duplicate ids, or more than 50 prompts, with IllegalArgumentException; an empty list
    // is stored as [] and reads back empty.
    val unique = prompts.distinctBy { it.id }
    require(unique.size == prompts.size && prompts.size <= 50)
    val array = JSONArray()
    prompts.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title).put("instruction", it.instruction)) }
    check(prefs(context).edit().putString("prompts-$owner", array.toString()).commit())
  }
}
