package zed.rainxch.rikkaui.components.ui

/**
 * Entry/exit animation applied to a popup surface.
 */
public enum class PopupAnimation {
  /** Fade combined with an expanding size motion. */
  FadeExpand,

  /** Crossfade only — no size motion. */
  Fade,

  /** No animation; popup appears/disappears instantly. */
  None,
}
