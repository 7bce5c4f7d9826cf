/*
 * Picks, for each meeting platform, how its page is loaded and which controls it offers, and tests
 * page URLs with anchored regexes. `of` builds a fixed layout from the companion's CSS string and
 * control sets. `onMeeting` calls `leftByPage` before its own patterns. Nothing is shared but
 * these constants.
 */
package com.alrerix.android.meeting

/**
 * How a meeting page is laid out and driven in-app.
 */
data class PageLayout(
  val engine: EngineKind,
  /** Whether the page is loaded with a desktop User-Agent. */
  val desktopAgent: Boolean,
  /** Whether the page runs in a phone-shaped window. */
  val phoneWindow: Boolean,
  /** CSS applied to the page; empty when none is needed. */
  val css: String,
  /** The page controls offered for this platform. */
  val controls: Set<PageControl>,
  val keepsAccount: Boolean = false,
) {
  companion object {
    /** Lets the page scroll sideways when wider than the window and keeps
     *  automatic text size adjustment off. */
    private const val SCROLL_WHEN_WIDER =
      "html,body{overflow-x:auto !important;" +
        "-webkit-text-size-adjust:100% !important;" +
        "text-size-adjust:100% !important}"

    /** Every control except LAYOUT. */
    private val ZOOM_CONTROLS: Set<PageControl> = PageControl.entries.toSet() - PageControl.LAYOUT

    /** Every control except the audio, incoming video and camera ones. */
    private val MEET_CONTROLS: Set<PageControl> =
      PageControl.entries.toSet() - setOf(
        PageControl.INCOMING_VIDEO,
        PageControl.DISCONNECT_AUDIO,
        PageControl.JOIN_AUDIO,
        PageControl.SWITCH_CAMERA,
      )

    /**
     * `when` is used as an expression, so it must cover every MeetingPlatform; adding a platform
     * will not compile until it gets a branch here.
     */
    fun of(platform: MeetingPlatform): PageLayout = when (platform) {
      // Zoom keeps the default User-Agent, adds no CSS and gets every control except LAYOUT.
      MeetingPlatform.ZOOM -> PageLayout(
        EngineKind.WEB,
        desktopAgent = false,
        phoneWindow = true,
        css = "",
        controls = ZOOM_CONTROLS,
      )

      // Meet uses the desktop User-Agent in a phone window, adds the sideways-scroll CSS and drops
      // the audio, incoming video and camera controls.
      MeetingPlatform.MEET -> PageLayout(
        EngineKind.GECKO,
        desktopAgent = true,
        phoneWindow = true,
        css = SCROLL_WHEN_WIDER,
        controls = MEET_CONTROLS,
      )
    }

    /** True when [href] is the landing page of Zoom's web client. */
    fun leftByPage(href: String): Boolean = Regex("""^https://app\.zoom\.us/wc/?([?#].*)?$""")
      .matches(href)

    /** True for Zoom's web client landing page, Zoom and Meet meeting
     *  pages, and the Google or Zoom sign-in pages leading to them. */
    fun onMeeting(href: String): Boolean {
      if (leftByPage(href)) return true
      val meeting = Regex(
        """^https://([a-z0-9-]+\.)*zoom\.(us|com)/(wc|j|w|s|my|webinar)/""",
      ).containsMatchIn(href)
      // A meeting code is three, four and then three lowercase letters, such as "abc-defg-hij",
      // with an optional "meet/" before it.
      val meet = Regex(
        """^https://meet\.google\.com/(meet/)?([a-z]{3}-[a-z]{4}-[a-z]{3}|lookup/|_meet/)""",
      ).containsMatchIn(href)
      // Any accounts.google.com URL matches. The Zoom paths need no slash after them, so
      // "/signin?x=1" also matches.
      val signIn = Regex(
        """^https://(accounts\.google\.com|([a-z0-9-]+\.)*zoom\.(us|com)/(signin|saml|oauth|google_oauth))""",
      ).containsMatchIn(href)
      return meeting || meet || signIn
    }
  }
}
