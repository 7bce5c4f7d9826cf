package com.alrerix.android.ui

// Lookup table that maps each skin to its display name.
private val skinNames = mapOf(
    Skin.Original to "Original",
    Skin.Canopy to "Canopy",
    Skin.RoseAtelier to "Rose Atelier",
    Skin.MidnightNavy to "Midnight Navy",
    Skin.SignalOrange to "Signal Orange",
    Skin.CodeDeck to "Code Deck",
    Skin.MangaMargin to "Manga Margin",
)
