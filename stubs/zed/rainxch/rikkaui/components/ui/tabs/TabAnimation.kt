/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * how a Tab (Tabs.kt) moves between its selected and unselected look.
 */
package zed.rainxch.rikkaui.components.ui.tabs

/** A spring, a tween, or an instant change. */
enum class TabAnimation { Spring, Tween, None }
