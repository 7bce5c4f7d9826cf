/*
 * Lists the five main tabs, each with a fixed Spanish label and an outlined Material icon. Unlike
 * TT, the labels have no English text, and declaration order sets each tab's ordinal.
 */
package com.alrerix.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Notes("Notas", Icons.Outlined.Description),
    Tasks("Tareas", Icons.Outlined.TaskAlt),
    Boards("Flujos", Icons.Outlined.Dashboard),
    Graph("Grafo", Icons.Outlined.Hub),
    Account("Cuenta", Icons.Outlined.Person)
}
