/*
 * Holds fixed design constants in nested singleton objects: easing curves, millisecond durations,
 * spring settings, shadows with a light and a dark tier, light and dark skin palettes with font family names,
 * per-skin two-stop cover gradients, text styles and dp scales. Each nested object builds its
 * values once on first access and they are then only read; the skins and covers maps are built
 * when WaTokens itself initializes. Both maps keep insertion order, and covers has no "original"
 * key, so looking that name up there returns null. WaTone takes its 28 colors by position, so
 * reordering literals reassigns their roles. In every tone colors 11 and 12 match, as do colors 18
 * and 20, and color 21 is the same in a skin's light and dark tone.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * A namespace with no functions. The two maps are its only direct members; everything else sits in
 * nested objects that initialize separately.
 */
object WaTokens {
  /**
   * Each CubicBezierEasing takes the inner control points x1, y1, x2, y2 of a curve pinned at
   * (0,0) and (1,1). The x axis is the elapsed-time fraction and y is the progress fraction.
   */
  object Ease {
    /**
     * Both inner points lie near x 0.2 to 0.28. The first is almost flat (y 0.011) and the second
     * is high (y 0.91), so progress lags briefly, climbs steeply, then settles over a long tail.
     */
    val signature: CubicBezierEasing = CubicBezierEasing(0.199f, 0.011f, 0.279f, 0.91f)
    /**
     * The first control point is far right at y 0 and the second far left at y 1, so both ends are
     * flat and most of the motion bunches around the midpoint.
     */
    val standard: CubicBezierEasing = CubicBezierEasing(0.77f, 0.0f, 0.175f, 1.0f)
    /**
     * A y1 of 1.0 makes the opening slope steep, so progress jumps early and eases slowly into 1.
     */
    val out: CubicBezierEasing = CubicBezierEasing(0.23f, 1.0f, 0.32f, 1.0f)
    /**
     * The start slope is fairly steep (0.32, 0.72) and the second point (0, 1) flattens the end,
     * giving a fast departure and a long settle.
     */
    val drawer: CubicBezierEasing = CubicBezierEasing(0.32f, 0.72f, 0.0f, 1.0f)
    /**
     * A y1 above 1 lets the curve pass 1 before ending there. At curve parameter 0.5, y =
     * 3·0.25·0.5·1.4 + 3·0.5·0.25·1 + 0.125 ≈ 1.025, so animated values briefly overshoot their
     * target.
     */
    val spring: CubicBezierEasing = CubicBezierEasing(0.34f, 1.4f, 0.64f, 1.0f)
    /**
     * Flat start (0.2, 0) and a second point at (0, 1), so motion builds gradually and then
     * decelerates hard into place.
     */
    val reflow: CubicBezierEasing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

    /**
     * A symmetric-looking ease-in-out that is milder than standard, because its control points sit
     * closer to the diagonal.
     */
    val assistantStandard: CubicBezierEasing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
    /**
     * The first control point sits on the start point, so the curve leaves at the slope set by
     * (0.2, 1) and has no lead-in. Its end segment matches assistantStandard.
     */
    val assistantOut: CubicBezierEasing = CubicBezierEasing(0.0f, 0.0f, 0.2f, 1.0f)
  }

  /**
   * Plain Int milliseconds, declared const so they also work where compile-time constants are
   * required.
   */
  object DurationMs {
    const val instant: Int = 100
    const val quick: Int = 140
    const val base: Int = 200
    const val slow: Int = 280
    /**
     * At 250, signature falls between base (200) and slow (280) without being part of the evenly
     * growing instant-to-slow scale. Nothing here ties it to Ease.signature.
     */
    const val signature: Int = 250
  }

  /**
   * Millisecond durations named after the motion they time, kept apart from DurationMs. Several
   * repeat its values: feedback and collectionExit equal quick at 140, and toast and panel equal
   * slow at 280.
   */
  object Structural {
    /**
     * The three rowCollapse values are separate literals. Hold plus collapse (80 + 200) equals
     * toast and panel at 280, and fade matches feedback at 140.
     */
    const val rowCollapseHold: Int = 80
    const val rowCollapseCollapse: Int = 200
    const val rowCollapseFade: Int = 140
    const val toast: Int = 280
    const val collectionExit: Int = 140
    const val layout: Int = 260
    const val panel: Int = 280
    const val reflow: Int = 220
    /**
     * enter (220) runs 40 ms longer than exit (180), and reflow shares enter's 220.
     */
    const val enter: Int = 220
    const val exit: Int = 180
    const val feedback: Int = 140
  }

  /**
   * Each WaSpring pairs a damping ratio and stiffness with a settleMs literal. That duration is
   * not computed from the other two here, so changing stiffness or damping leaves it as it is
   * unless it is edited as well.
   */
  object Spring {
    /**
     * In Compose spring terms, a damping ratio of 1.0 is critical damping and gives no overshoot.
     * effects shares that ratio but has the highest stiffness (1600) and the shortest listed
     * duration (231).
     */
    val snappy: WaSpring = WaSpring(dampingRatio = 1.0f, stiffness = 555f, settleMs = 392)
    val smooth: WaSpring = WaSpring(dampingRatio = 0.8f, stiffness = 400f, settleMs = 424)
    /**
     * At 0.6 this is the lowest damping ratio here, so under spring physics it overshoots and
     * oscillates the most. Its stiffness of 800 still keeps its listed 359 ms below smooth's 424.
     */
    val expressive: WaSpring = WaSpring(dampingRatio = 0.6f, stiffness = 800f, settleMs = 359)
    val standard: WaSpring = WaSpring(dampingRatio = 0.9f, stiffness = 700f, settleMs = 317)
    val effects: WaSpring = WaSpring(dampingRatio = 1.0f, stiffness = 1600f, settleMs = 231)

    /** The same springs under the capitalised names some callers use. */
    @get:JvmName("SmoothAlias") val Smooth: WaSpring get() = smooth
    @get:JvmName("EffectsAlias") val Effects: WaSpring get() = effects
  }

  /**
   * Every level is a pair of WaShadow tiers, light then dark. Levels with no dark shadow fill dark with
   * zero sizes and a color whose top ARGB byte is 00, which Compose treats as fully transparent.
   */
  object Elevation {
    /**
     * Both tiers are transparent with zero offset, blur and spread. It draws nothing visible but
     * has the same two-tier shape as the other levels, so callers can treat all levels alike.
     */
    val flat: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x00000000), offsetY = 0.0.dp, blur = 0.0.dp, spread = 0.0.dp),
      dark = WaShadow(color = Color(0x00000000), offsetY = 0.0.dp, blur = 0.0.dp, spread = 0.0.dp),
    )

    /**
     * The top byte 0x0D is 13 of 255, about 5% opacity black, under a 1 dp drop and 2 dp blur.
     */
    val soft: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x0D000000), offsetY = 1.dp, blur = 2.dp, spread = 0.dp),
      dark = WaShadow(color = Color(0x00000000), offsetY = 0.dp, blur = 0.dp, spread = 0.dp),
    )

    /**
     * The top byte 0x1F is about 12% opacity, with a non-black RGB in place of the plain black
     * used by soft.
     */
    val module: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x1F141428), offsetY = 1.dp, blur = 3.dp, spread = 0.dp),
      dark = WaShadow(color = Color(0x00000000), offsetY = 0.dp, blur = 0.dp, spread = 0.dp),
    )

    /**
     * Keeps module's single-layer form but moves the shadow 8 dp down with an 18 dp blur at about
     * 10% opacity (0x1A).
     */
    val cardHover: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x1A141428), offsetY = 8.dp, blur = 18.dp, spread = 0.dp),
      dark = WaShadow(color = Color(0x00000000), offsetY = 0.dp, blur = 0.dp, spread = 0.dp),
    )

    /**
     * From here on, the dark tier is opaque with no offset or blur and a 1 dp spread, so it draws
     * no drop, only a one-dp rim around the outline. The light tier here is about 8% black (0x14).
     */
    val popover: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x14000000), offsetY = 12.dp, blur = 24.dp, spread = 0.dp),
      dark = WaShadow(color = Color(0xFF27272A), offsetY = 0.dp, blur = 0.dp, spread = 1.dp),
    )

    /**
     * menu's light tier is stronger than popover's: 14 dp offset, 40 dp blur and about 22%
     * opacity (0x38).
     */
    val menu: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x38141428), offsetY = 14.dp, blur = 40.dp, spread = 0.dp),
      dark = WaShadow(color = Color(0xFF27272A), offsetY = 0.dp, blur = 0.dp, spread = 1.dp),
    )

    /**
     * A negative spread of -12 dp shrinks the light tier before its 25 dp offset and 50 dp blur,
     * so the shadow shows mostly below the shape. Its 0x40 alpha (25%) is the darkest in this set.
     */
    val dialog: WaElevation = WaElevation(
      light = WaShadow(color = Color(0x40000000), offsetY = 25.dp, blur = 50.dp, spread = (-12).dp),
      dark = WaShadow(color = Color(0xFF27272A), offsetY = 0.dp, blur = 0.dp, spread = 1.dp),
    )

    /** The same levels under the names some callers use: numbered steps and capitalised names. */
    val L0: WaElevation get() = flat
    val L2: WaElevation get() = module
    val L3: WaElevation get() = popover
    @get:JvmName("SoftAlias") val Soft: WaElevation get() = soft
    @get:JvmName("PopoverAlias") val Popover: WaElevation get() = popover
  }

  /**
   * A shared color kept outside every WaTone, so switching skin leaves it unchanged.
   */
  object Colors {
    /**
     * It carries separate light and dark values, the same light/dark split that each skin uses.
     */
    val info: WaColor = WaColor(light = Color(0xFF3B82F6), dark = Color(0xFF60A5FA))
  }

  // Each skin: a light and a dark tone of 28 role colors, then the font families.
  val skins: Map<String, WaSkin> = linkedMapOf(
    "original" to WaSkin(
      light = WaTone(
        Color(0xFFF9FAFC), Color(0xFFF1F3FA), Color(0xFFECEEF7), Color(0xFFFEFEFF),
        Color(0xFFEFF0F4), Color(0xFFDDDEE2), Color(0xFF6F7485), Color(0xFF16181E),
        Color(0xFF3D3F48), Color(0xFF525560), Color(0xFFFDFDFF), Color(0xFFFDFDFF),
        Color(0xFFEFF0F4), Color(0xFFD9DCE6), Color(0xFFD4DCFF), Color(0xFFDEE5FF),
        Color(0xFFCACCD1), Color(0xFF352EC4), Color(0xFF2C17B3), Color(0xFF352EC4),
        Color(0xFFA9B9FE), Color(0xFF04665F), Color(0xFFC7F2EC), Color(0xFF7A3A80),
        Color(0xFFF8DEF9), Color(0xFF15803D), Color(0xFFB8173F), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0C0C0E), Color(0xFF141517), Color(0xFF19191C), Color(0xFF1D1E21),
        Color(0xFF101013), Color(0xFF37383B), Color(0xFF7E8292), Color(0xFFEBECF2),
        Color(0xFFC3C5CC), Color(0xFFADAFB7), Color(0xFF0C0D12), Color(0xFF0C0D12),
        Color(0xFF232427), Color(0xFF33353E), Color(0xFF2B3257), Color(0xFF252B49),
        Color(0xFF3E3F46), Color(0xFFA9B9FE), Color(0xFFBECBFF), Color(0xFFA9B9FE),
        Color(0xFFA9B9FE), Color(0xFF72CAC0), Color(0xFF043632), Color(0xFFDA9FDF),
        Color(0xFF3A253C), Color(0xFF22C55E), Color(0xFFF66F89), Color(0xFFFFBB5E),
      ),
      sans = "geist",
      heading = "geist",
    ),
    "canopy" to WaSkin(
      light = WaTone(
        Color(0xFFF9FBF9), Color(0xFFEFF5F0), Color(0xFFE9F1EB), Color(0xFFFDFEFD),
        Color(0xFFEEF1EE), Color(0xFFDBDFDC), Color(0xFF69796D), Color(0xFF141A16),
        Color(0xFF3A423C), Color(0xFF4E5850), Color(0xFFFBFEFC), Color(0xFFFBFEFC),
        Color(0xFFEDF1EE), Color(0xFFD6DFD8), Color(0xFFC1EACB), Color(0xFFCEF1D6),
        Color(0xFFC8CECA), Color(0xFF025D2E), Color(0xFF004E25), Color(0xFF025D2E),
        Color(0xFF84D39B), Color(0xFF784E04), Color(0xFFFBE4C8), Color(0xFF04627A),
        Color(0xFFC8EFFE), Color(0xFF10803E), Color(0xFFB91C1C), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0B0D0B), Color(0xFF131614), Color(0xFF181A18), Color(0xFF1C1F1D),
        Color(0xFF0F110F), Color(0xFF363936), Color(0xFF79887C), Color(0xFFE9EEEA),
        Color(0xFFC1C8C3), Color(0xFFAAB2AC), Color(0xFF0A0F0B), Color(0xFF0A0F0B),
        Color(0xFF222523), Color(0xFF2F3831), Color(0xFF173F25), Color(0xFF153620),
        Color(0xFF3B423D), Color(0xFF77D695), Color(0xFF87E6A4), Color(0xFF77D695),
        Color(0xFF84D39B), Color(0xFFE2AC65), Color(0xFF3D2A0E), Color(0xFF6FC5E3),
        Color(0xFF093340), Color(0xFF17C561), Color(0xFFF77557), Color(0xFFE9C826),
      ),
      sans = "inter",
      heading = "inter",
    ),
    "rose-atelier" to WaSkin(
      light = WaTone(
        Color(0xFFFCF9FA), Color(0xFFFAF1F3), Color(0xFFF6EBEE), Color(0xFFFFFEFE),
        Color(0xFFF3EFF0), Color(0xFFE2DCDE), Color(0xFF836E74), Color(0xFF1D1618),
        Color(0xFF473C3F), Color(0xFF5E5155), Color(0xFFFFFDFD), Color(0xFFFFFDFD),
        Color(0xFFF4EEF0), Color(0xFFE5D9DC), Color(0xFFFFCFDC), Color(0xFFFFDCE5),
        Color(0xFFD1CACC), Color(0xFF991351), Color(0xFF850344), Color(0xFF991351),
        Color(0xFFFF9BBA), Color(0xFF723D89), Color(0xFFF3E0FD), Color(0xFF166655),
        Color(0xFFCAF2E6), Color(0xFF3E7D25), Color(0xFFB91835), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0E0B0C), Color(0xFF171415), Color(0xFF1C1819), Color(0xFF211D1E),
        Color(0xFF121010), Color(0xFF3B3738), Color(0xFF907D82), Color(0xFFF2EBEC),
        Color(0xFFCCC3C5), Color(0xFFB6ACAF), Color(0xFF110C0D), Color(0xFF110C0D),
        Color(0xFF272324), Color(0xFF3D3235), Color(0xFF502634), Color(0xFF44212D),
        Color(0xFF453D3F), Color(0xFFFE9BBA), Color(0xFFFEB6CB), Color(0xFFFE9BBA),
        Color(0xFFFF9BBA), Color(0xFFD1A2E8), Color(0xFF37263F), Color(0xFF7FC8B4),
        Color(0xFF0A362C), Color(0xFF63C037), Color(0xFFF7707F), Color(0xFFFFBB5E),
      ),
      sans = "geist",
      heading = "geist",
    ),
    "midnight-navy" to WaSkin(
      light = WaTone(
        Color(0xFFF7FAFF), Color(0xFFEDF4FF), Color(0xFFE5EFFF), Color(0xFFFDFEFF),
        Color(0xFFEAF1FB), Color(0xFFD6DFEC), Color(0xFF67758C), Color(0xFF15181E),
        Color(0xFF3B4048), Color(0xFF4F5660), Color(0xFFFCFDFF), Color(0xFFFCFDFF),
        Color(0xFFEAF1FB), Color(0xFFD1DDF1), Color(0xFFCBDFFF), Color(0xFFD8E7FF),
        Color(0xFFC5CDDA), Color(0xFF154EA3), Color(0xFF033F93), Color(0xFF154EA3),
        Color(0xFF97BFFE), Color(0xFF794D03), Color(0xFFFBE4C8), Color(0xFF05646F),
        Color(0xFFC6F1F8), Color(0xFF057F56), Color(0xFFB8173F), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF040D1E), Color(0xFF081529), Color(0xFF17263F), Color(0xFF0F1E35),
        Color(0xFF051023), Color(0xFF2D3E57), Color(0xFF7B8AA2), Color(0xFFEAEDF2),
        Color(0xFFBFC6D2), Color(0xFFA8B0BD), Color(0xFF0B0D12), Color(0xFF0B0D12),
        Color(0xFF1A2941), Color(0xFF273B5A), Color(0xFF1B355E), Color(0xFF172D50),
        Color(0xFF314058), Color(0xFF8DB9FE), Color(0xFFA7C9FE), Color(0xFF8DB9FE),
        Color(0xFF97BFFE), Color(0xFFE3AC64), Color(0xFF3D290E), Color(0xFF6AC8D7),
        Color(0xFF03353B), Color(0xFF12C386), Color(0xFFF66F89), Color(0xFFE9C826),
      ),
      sans = "geist",
      heading = "geist",
    ),
    "signal-orange" to WaSkin(
      light = WaTone(
        Color(0xFFFCF9F8), Color(0xFFFAF1EE), Color(0xFFF6ECE8), Color(0xFFFFFEFD),
        Color(0xFFF3EFED), Color(0xFFE2DDDB), Color(0xFF837068), Color(0xFF1D1714),
        Color(0xFF473D39), Color(0xFF5E524D), Color(0xFFFFFDFC), Color(0xFFFFFDFC),
        Color(0xFFF4EFED), Color(0xFFE5DAD5), Color(0xFFFED3C2), Color(0xFFFFDED1),
        Color(0xFFD1CBC8), Color(0xFF8E3603), Color(0xFF782D03), Color(0xFF8E3603),
        Color(0xFFFEA47E), Color(0xFF036376), Color(0xFFC7F0FC), Color(0xFF833672),
        Color(0xFFFDDDF3), Color(0xFF3E7D25), Color(0xFFB91C1C), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0E0C0B), Color(0xFF171413), Color(0xFF1C1918), Color(0xFF211D1C),
        Color(0xFF12100F), Color(0xFF3B3735), Color(0xFF907F78), Color(0xFFF2EBE9),
        Color(0xFFCCC4C1), Color(0xFFB7ADA9), Color(0xFF110C0A), Color(0xFF110C0A),
        Color(0xFF272322), Color(0xFF3D332F), Color(0xFF512918), Color(0xFF452416),
        Color(0xFF463E3B), Color(0xFFFE9F77), Color(0xFFFEB89A), Color(0xFFFE9F77),
        Color(0xFFFEA47E), Color(0xFF74C5DB), Color(0xFF06343E), Color(0xFFE59CD1),
        Color(0xFF3E2437), Color(0xFF63C037), Color(0xFFF87364), Color(0xFFFFBB5E),
      ),
      sans = "inter",
      heading = "inter",
    ),
    "code-deck" to WaSkin(
      light = WaTone(
        Color(0xFFF9FAFB), Color(0xFFF1F4F6), Color(0xFFEBEFF1), Color(0xFFFDFEFE),
        Color(0xFFEFF0F1), Color(0xFFDADFE1), Color(0xFF647882), Color(0xFF13191D),
        Color(0xFF374247), Color(0xFF4B575D), Color(0xFFFBFEFF), Color(0xFFFBFEFF),
        Color(0xFFECF1F3), Color(0xFFD3DEE4), Color(0xFFB5E7FE), Color(0xFFC8EDFF),
        Color(0xFFC7CDD0), Color(0xFF045E7B), Color(0xFF044F68), Color(0xFF045E7B),
        Color(0xFF6DCBF4), Color(0xFF076B29), Color(0xFFD5F1D7), Color(0xFF5F4598),
        Color(0xFFE9E4FF), Color(0xFF057F56), Color(0xFFB8173F), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0B0C0D), Color(0xFF141516), Color(0xFF181A1A), Color(0xFF1D1E1F),
        Color(0xFF101111), Color(0xFF35393A), Color(0xFF75868F), Color(0xFFE8EEF1),
        Color(0xFFBFC7CB), Color(0xFFA8B1B6), Color(0xFF090E11), Color(0xFF090E11),
        Color(0xFF212526), Color(0xFF2D373C), Color(0xFF023B4F), Color(0xFF053344),
        Color(0xFF394145), Color(0xFF6DD2FE), Color(0xFF9CDFFE), Color(0xFF6DD2FE),
        Color(0xFF6DCBF4), Color(0xFF85CB8F), Color(0xFF1B351F), Color(0xFFBCA9F7),
        Color(0xFF302844), Color(0xFF12C386), Color(0xFFF66F89), Color(0xFFE9C826),
      ),
      sans = "geist",
      heading = "geist-mono",
    ),
    "manga-margin" to WaSkin(
      light = WaTone(
        Color(0xFFFCF9FA), Color(0xFFFAF1F2), Color(0xFFF6EBED), Color(0xFFFFFEFE),
        Color(0xFFF3EFEF), Color(0xFFE2DCDD), Color(0xFF846E71), Color(0xFF1D1617),
        Color(0xFF483C3E), Color(0xFF5F5153), Color(0xFFFFFDFD), Color(0xFFFFFDFD),
        Color(0xFFF4EEEF), Color(0xFFE5D9DA), Color(0xFFFFD0D7), Color(0xFFFFDCE1),
        Color(0xFFD1CACB), Color(0xFF8E2644), Color(0xFF7D1437), Color(0xFF8E2644),
        Color(0xFFFD9EB0), Color(0xFF454E9E), Color(0xFFE1E7FF), Color(0xFF036661),
        Color(0xFFC7F2EE), Color(0xFF3E7D25), Color(0xFFB9192F), Color(0xFF92400E),
      ),
      dark = WaTone(
        Color(0xFF0E0B0C), Color(0xFF171414), Color(0xFF1C1819), Color(0xFF211D1D),
        Color(0xFF131010), Color(0xFF3B3737), Color(0xFF917E80), Color(0xFFF2EBEC),
        Color(0xFFCCC3C4), Color(0xFFB7ACAE), Color(0xFF110C0C), Color(0xFF110C0C),
        Color(0xFF272323), Color(0xFF3D3234), Color(0xFF51262F), Color(0xFF452129),
        Color(0xFF463D3E), Color(0xFFFC99AC), Color(0xFFFFB2C0), Color(0xFFFC99AC),
        Color(0xFFFD9EB0), Color(0xFFA3B2FE), Color(0xFF262C47), Color(0xFF75C9C1),
        Color(0xFF033633), Color(0xFF63C037), Color(0xFFF8707A), Color(0xFFFFBB5E),
      ),
      sans = "inter",
      heading = "inter",
    ),
  )

  // Per-skin cover gradients (two stops per color name), light and dark.
  val covers: Map<String, WaCovers> = linkedMapOf(
    "canopy" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFFA3BABC), Color(0xFFDCE6E2)),
        "red" to listOf(Color(0xFFD2AAA5), Color(0xFFE7E2DD)),
        "orange" to listOf(Color(0xFFD5B59E), Color(0xFFE8E5DB)),
        "yellow" to listOf(Color(0xFFC8BE9A), Color(0xFFE5E7DB)),
        "green" to listOf(Color(0xFF9BBFA6), Color(0xFFDAE7DD)),
        "purple" to listOf(Color(0xFFB6B0C2), Color(0xFFE0E4E4)),
        "pink" to listOf(Color(0xFFD1ADB9), Color(0xFFE7E3E2)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF3B5455), Color(0xFF19201F)),
        "red" to listOf(Color(0xFF69443F), Color(0xFF241D1A)),
        "orange" to listOf(Color(0xFF6C4F37), Color(0xFF251F18)),
        "yellow" to listOf(Color(0xFF615832), Color(0xFF222117)),
        "green" to listOf(Color(0xFF325940), Color(0xFF17211A)),
        "purple" to listOf(Color(0xFF4F4A5B), Color(0xFF1E1E20)),
        "pink" to listOf(Color(0xFF694753), Color(0xFF241D1E)),
      ),
    ),
    "rose-atelier" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFFB1BBC8), Color(0xFFE8E3E8)),
        "red" to listOf(Color(0xFFD6A4AF), Color(0xFFF2DDE2)),
        "orange" to listOf(Color(0xFFDDB4A6), Color(0xFFF3E1E0)),
        "yellow" to listOf(Color(0xFFD1C2A3), Color(0xFFF0E5DF)),
        "green" to listOf(Color(0xFFB2C0B3), Color(0xFFE9E4E3)),
        "purple" to listOf(Color(0xFFBBAFC5), Color(0xFFEBE0E7)),
        "pink" to listOf(Color(0xFFDBA7BC), Color(0xFFF3DEE5)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF4C5461), Color(0xFF1F2023)),
        "red" to listOf(Color(0xFF6D3C49), Color(0xFF271A1D)),
        "orange" to listOf(Color(0xFF754C40), Color(0xFF291E1B)),
        "yellow" to listOf(Color(0xFF6B5A3C), Color(0xFF26211A)),
        "green" to listOf(Color(0xFF4D594D), Color(0xFF1F211E)),
        "purple" to listOf(Color(0xFF56485E), Color(0xFF211D22)),
        "pink" to listOf(Color(0xFF724055), Color(0xFF291B20)),
      ),
    ),
    "midnight-navy" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFFA0B7D5), Color(0xFFD9E5F5)),
        "red" to listOf(Color(0xFFD2A8AF), Color(0xFFE6E1EC)),
        "orange" to listOf(Color(0xFFD5B5A0), Color(0xFFE6E4E9)),
        "yellow" to listOf(Color(0xFFC9C0A1), Color(0xFFE3E7E9)),
        "green" to listOf(Color(0xFFA1BBAE), Color(0xFFD9E6EC)),
        "purple" to listOf(Color(0xFFB0AECE), Color(0xFFDDE3F4)),
        "pink" to listOf(Color(0xFFCBAABC), Color(0xFFE4E1EF)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF325078), Color(0xFF0E1F37)),
        "red" to listOf(Color(0xFF644355), Color(0xFF1D1C2E)),
        "orange" to listOf(Color(0xFF675047), Color(0xFF1C202C)),
        "yellow" to listOf(Color(0xFF5C5A47), Color(0xFF19222C)),
        "green" to listOf(Color(0xFF325554), Color(0xFF0E202E)),
        "purple" to listOf(Color(0xFF454871), Color(0xFF141D35)),
        "pink" to listOf(Color(0xFF5E4460), Color(0xFF1B1C31)),
      ),
    ),
    "signal-orange" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFFACB6B8), Color(0xFFE7E2E0)),
        "red" to listOf(Color(0xFFD8A595), Color(0xFFF2DED7)),
        "orange" to listOf(Color(0xFFE1B194), Color(0xFFF4E1D7)),
        "yellow" to listOf(Color(0xFFCDBE98), Color(0xFFEFE4D8)),
        "green" to listOf(Color(0xFFB0B99D), Color(0xFFE8E3D9)),
        "purple" to listOf(Color(0xFFB9ACB9), Color(0xFFEADFE0)),
        "pink" to listOf(Color(0xFFD5AAA5), Color(0xFFF1DFDB)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF474F52), Color(0xFF1E1E1E)),
        "red" to listOf(Color(0xFF6F3D2F), Color(0xFF281A16)),
        "orange" to listOf(Color(0xFF79482B), Color(0xFF2A1D16)),
        "yellow" to listOf(Color(0xFF67562E), Color(0xFF252017)),
        "green" to listOf(Color(0xFF4B5236), Color(0xFF1F1F18)),
        "purple" to listOf(Color(0xFF544652), Color(0xFF211C1E)),
        "pink" to listOf(Color(0xFF6C433F), Color(0xFF271C1A)),
      ),
    ),
    "code-deck" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFF9CB6D5), Color(0xFFDCE4EE)),
        "red" to listOf(Color(0xFFD7A7AE), Color(0xFFEAE1E4)),
        "orange" to listOf(Color(0xFFDBB5A1), Color(0xFFEBE4E1)),
        "yellow" to listOf(Color(0xFFC9BF9F), Color(0xFFE6E7E1)),
        "green" to listOf(Color(0xFFA1BBAD), Color(0xFFDDE6E4)),
        "purple" to listOf(Color(0xFFAFAECF), Color(0xFFE0E2EC)),
        "pink" to listOf(Color(0xFFCDA9BC), Color(0xFFE8E1E7)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF354F6D), Color(0xFF191F26)),
        "red" to listOf(Color(0xFF6D4048), Color(0xFF261C1D)),
        "orange" to listOf(Color(0xFF724E3B), Color(0xFF271F1B)),
        "yellow" to listOf(Color(0xFF625838), Color(0xFF23211A)),
        "green" to listOf(Color(0xFF3A5548), Color(0xFF1A211D)),
        "purple" to listOf(Color(0xFF4A4867), Color(0xFF1D1E25)),
        "pink" to listOf(Color(0xFF654356), Color(0xFF241C21)),
      ),
    ),
    "manga-margin" to WaCovers(
      light = mapOf(
        "blue" to listOf(Color(0xFFAEB3B9), Color(0xFFE8E1E3)),
        "red" to listOf(Color(0xFFD4A8A2), Color(0xFFF1DEDE)),
        "orange" to listOf(Color(0xFFDBB3A3), Color(0xFFF3E1DE)),
        "yellow" to listOf(Color(0xFFCABCA2), Color(0xFFEEE3DE)),
        "green" to listOf(Color(0xFFAEB7AC), Color(0xFFE8E2E0)),
        "purple" to listOf(Color(0xFFB8ACB6), Color(0xFFEADFE3)),
        "pink" to listOf(Color(0xFFD1ACB5), Color(0xFFF0DFE2)),
      ),
      dark = mapOf(
        "blue" to listOf(Color(0xFF494C52), Color(0xFF1F1E1F)),
        "red" to listOf(Color(0xFF6B403C), Color(0xFF281B1A)),
        "orange" to listOf(Color(0xFF734B3C), Color(0xFF291E1A)),
        "yellow" to listOf(Color(0xFF64553A), Color(0xFF25201A)),
        "green" to listOf(Color(0xFF495146), Color(0xFF1F1F1C)),
        "purple" to listOf(Color(0xFF52464F), Color(0xFF211C1E)),
        "pink" to listOf(Color(0xFF6A454E), Color(0xFF271C1E)),
      ),
    ),
  )

  /**
   * Sizes and line heights are in sp, so they follow the user's font scale. No style here sets a
   * font family; WaSkin carries family names only as strings.
   */
  object Text {
    // FontWeight accepts values from 1 to 1000, so 650 sits between SemiBold (600) and Bold (700).
    // It renders distinctly only if the font provides such a weight.
    val title: TextStyle = TextStyle(fontSize = 30.sp, fontWeight = FontWeight(650), letterSpacing = (-0.8).sp, lineHeight = 38.sp)
    val heading: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight(700), letterSpacing = (-0.35).sp, lineHeight = 26.sp)
    val section: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight(700), lineHeight = 20.sp)
    val bodyLg: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight(600), lineHeight = 22.sp)
    // body has the same 22 sp line height as bodyLg while its text is 2 sp smaller. That gives a
    // ratio of about 1.57 against 1.375, so body lines are spaced more loosely.
    val body: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight(400), lineHeight = 22.sp)
    // Another in-between weight, 550, halfway between Medium and SemiBold.
    val label: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight(550), lineHeight = 18.sp)
    val meta: TextStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight(400), lineHeight = 16.sp)
    val caption: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight(400), lineHeight = 14.sp)
    val micro: TextStyle = TextStyle(fontSize = 10.sp, fontWeight = FontWeight(500), lineHeight = 12.sp)
    // Letter spacing in em scales with font size, so -0.015em at 22 sp is -0.33 sp. The minus
    // applies to the TextUnit itself.
    val figure: TextStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight(700), letterSpacing = -(0.015.em), lineHeight = 30.sp)
    // Fractional sp values are valid. small (12.5) falls between meta (12) and body (14), and fine
    // (11.5) falls between caption (11) and meta (12).
    val small: TextStyle = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight(400), lineHeight = 16.sp)
    val fine: TextStyle = TextStyle(fontSize = 11.5.sp, fontWeight = FontWeight(400), lineHeight = 16.sp)
    // The positive 0.1em tracking at 11 sp adds 1.1 sp between letters. eyebrow shares caption's
    // size and line height but is heavier and spaced out.
    val eyebrow: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight(600), letterSpacing = 0.1.em, lineHeight = 14.sp)
  }

  /**
   * Spacing steps are named by their dp value. Below 8 they rise by 2, from 8 to 32 they rise by
   * 4, and then they jump to 40.
   */
  object Space {
    val s2: Dp = 2.dp
    val s4: Dp = 4.dp
    val s6: Dp = 6.dp
    val s8: Dp = 8.dp
    val s12: Dp = 12.dp
    val s16: Dp = 16.dp
    val s20: Dp = 20.dp
    val s24: Dp = 24.dp
    val s28: Dp = 28.dp
    val s32: Dp = 32.dp
    val s40: Dp = 40.dp

    /** The same steps under their capitalised names. */
    @get:JvmName("S2Alias") val S2: Dp get() = s2
    @get:JvmName("S4Alias") val S4: Dp get() = s4
    @get:JvmName("S6Alias") val S6: Dp get() = s6
    @get:JvmName("S8Alias") val S8: Dp get() = s8
    @get:JvmName("S12Alias") val S12: Dp get() = s12
    @get:JvmName("S16Alias") val S16: Dp get() = s16
    @get:JvmName("S20Alias") val S20: Dp get() = s20
    @get:JvmName("S24Alias") val S24: Dp get() = s24
    @get:JvmName("S40Alias") val S40: Dp get() = s40
  }

  /**
   * Corner radii are named by their dp value, except round.
   */
  object Radius {
    val r4: Dp = 4.dp
    val r6: Dp = 6.dp
    val r8: Dp = 8.dp
    val r12: Dp = 12.dp
    val r16: Dp = 16.dp
    val r20: Dp = 20.dp
    /**
     * 9999 dp is far larger than any component. Compose rounded shapes clamp a corner to half the
     * shorter side, so using it gives a full pill or circle at any size.
     */
    val round: Dp = 9999.dp

    /** The same radii under their capitalised names; S24 is the 24 dp spacing step as a radius. */
    @get:JvmName("R4Alias") val R4: Dp get() = r4
    @get:JvmName("R6Alias") val R6: Dp get() = r6
    @get:JvmName("R12Alias") val R12: Dp get() = r12
    val S24: Dp get() = Space.s24
  }

  /**
   * Control heights. touch and lg are both 44 dp, and touchTarget is 4 dp larger.
   */
  object Height {
    val xs: Dp = 28.dp
    val sm: Dp = 32.dp
    val md: Dp = 38.dp
    val lg: Dp = 44.dp
    val touch: Dp = 44.dp
    /**
     * At 48 dp, touchTarget exceeds xs by 20 dp and touch by 4 dp. Smaller controls reach it only
     * through padding or a minimum size applied by the caller.
     */
    val touchTarget: Dp = 48.dp

    /** The same target under its capitalised name, and as the box of a tappable icon. */
    @get:JvmName("TouchTargetAlias") val TouchTarget: Dp get() = touchTarget
    val IconBox: Dp get() = touchTarget
  }

  /**
   * Icon sizes in dp, named by value. The largest, 24 dp, still fits inside Height.xs at 28 dp.
   */
  object Icon {
    val size16: Dp = 16.dp
    val size18: Dp = 18.dp
    val size20: Dp = 20.dp
    val size24: Dp = 24.dp
  }

  /** Control sizes by role: controlS is the small control height, [Height.sm]. */
  object Size {
    val controlS: Dp get() = Height.sm
  }

}

/**
 * The line height in sp that the type scale gives text of [size] sp: that of the first
 * [WaTokens.Text] style of the size, or 1.4 times the size, rounded, for a size the scale lacks.
 */
fun waLineHeight(size: Float): Float {
  val styles = with(WaTokens.Text) {
    listOf(title, heading, section, bodyLg, body, label, meta, caption, micro, figure, small, fine, eyebrow)
  }
  val match = styles.firstOrNull { it.fontSize.value == size }
  return match?.lineHeight?.value ?: kotlin.math.round(size * 1.4f)
}
