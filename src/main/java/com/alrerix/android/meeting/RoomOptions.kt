package com.alrerix.android.meeting

// Opciones de la sala.
data class RoomOptions(
    val destination: String = "",
    val language: String = "",
    val target: String? = null,
    val languageCode: String? = null,
    val targetCode: String? = null,
    val speakers: Boolean = false,
    val summary: Boolean = true,
    val noteFixed: Boolean = false,
    val folderCode: String? = null,
    val folders: List<Pair<String, String>> = emptyList(),
)
