/*
 * Holds one theme's Notes color tokens for a skin, with getter aliases that map role names onto
 * stored tokens. Because the aliases are computed, they always track their source token; inverse
 * passes the same skin and the flipped dark flag to notesPalette.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** Full Notes token set (both themes). */
data class NotesPalette(
  val canvas: Color,
  val surface: Color,
  val alt: Color,
  val raised: Color,
  val sunken: Color,
  val edge: Color,
  val edge2: Color,
  val text: Color,
  val sec: Color,
  val ter: Color,
  val primary: Color,
  val primaryHover: Color,
  val ai: Color,
  val onPrimary: Color,
  val dark: Boolean,
  val selection: Color,
  val chip: Color,
  val hover: Color,
  val pressed: Color,
  val track: Color,
  // Accent extensions.
  val accent2: Color,
  val accent2Tint: Color,
  val accent3: Color,
  val accent3Tint: Color,
  val onAccent: Color,
  val onGlass: Color,
  // Feedback / state.
  val ok: Color,
  val err: Color,
  val warn: Color,
  val info: Color,
  val skin: Skin = Skin.Original,
) {
  /** Notes-local aliases — shorter names. */
  val eye: Color get() = ter
  val faint: Color get() = edge2
  val tint: Color get() = chip
  val tint2: Color get() = selection

  /** Notes-local semantic aliases (values duplicated for readability). */
  val prioLow: Color get() = accent3            // = accent-3
  /**
   * amber, ring and amberInk all return warn, so they cannot differ within one palette.
   */
  val amber: Color get() = warn
  val ring: Color get() = warn                  // status-ring ≡ amber
  val vice: Color get() = err
  val amberInk: Color get() = warn
  /**
   * Flow stages reuse primary, warn and accent3, so the proposal stage matches amber and
   * negotiation matches prioLow.
   */
  val flowContacted: Color get() = primary
  val flowProposal: Color get() = warn
  val flowNegotiation: Color get() = accent3
  val paperDot: Color get() = edge

  /**
   * The same roles under the other names screens use: quiet text, fills, lines and signal
   * colours.
   */
  val muted: Color get() = ter
  @get:JvmName("MutedAlias") val Muted: Color get() = ter
  val mut: Color get() = ter
  val quiet: Color get() = ter
  val dim: Color get() = ter
  val soft: Color get() = ter
  val ink3: Color get() = ter
  @get:JvmName("TerAlias") val Ter: Color get() = ter
  val secondary: Color get() = sec
  val ink2: Color get() = sec
  val onSurfaceVariant: Color get() = sec
  val foreground: Color get() = text
  val OnSurf: Color get() = text
  val accent: Color get() = primary
  @get:JvmName("AccentAlias") val Accent: Color get() = primary
  @get:JvmName("PrimaryAlias") val Primary: Color get() = primary
  val link: Color get() = primary
  val navActive: Color get() = primary
  val PrimarySoft: Color get() = selection
  val onPri: Color get() = onPrimary
  val onAi: Color get() = onAccent
  @get:JvmName("SurfaceAlias") val Surface: Color get() = surface
  val card: Color get() = raised
  val surfaceHigh: Color get() = raised
  val bg: Color get() = canvas
  val line: Color get() = edge
  @get:JvmName("LineAlias") val Line: Color get() = edge
  val sep: Color get() = edge
  val hair: Color get() = edge
  val rule: Color get() = edge
  val Stroke: Color get() = edge
  @get:JvmName("HoverAlias") val Hover: Color get() = hover
  @get:JvmName("ErrAlias") val Err: Color get() = err
  val danger: Color get() = err
  val destructive: Color get() = err
  val warning: Color get() = warn
  val success: Color get() = ok
  val sky: Color get() = info
  val t: Color get() = text
  val ts: Color get() = sec

  /** Tints made from the roles: glass is the raised surface seen through, warnSoft a warn wash. */
  val glass: Color get() = raised.copy(alpha = 0.86f)
  val warnSoft: Color get() = warn.copy(alpha = 0.14f)
  /** [ter] at 0.7 opacity. */
  val ter_0d7: Color get() = ter.copy(alpha = 0.7f)

  /** Same skin with the opposite theme. */
  val inverse: NotesPalette get() = notesPalette(skin, !dark)
}
