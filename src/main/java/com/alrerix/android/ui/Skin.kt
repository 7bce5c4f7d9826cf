/*
 * The stored form is the key string, not the constant name; for example, RoseAtelier is stored as
 * rose-atelier.
 */
package com.alrerix.android.ui

// Visual skins, each with the key it is stored under.
enum class Skin(val key: String) {
  Original("original"),
  Canopy("canopy"),
  RoseAtelier("rose-atelier"),
  MidnightNavy("midnight-navy"),
  SignalOrange("signal-orange"),
  CodeDeck("code-deck"),
  MangaMargin("manga-margin"),
}
