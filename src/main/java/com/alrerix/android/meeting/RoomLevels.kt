package com.alrerix.android.meeting

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * RoomLevels: niveles de voz, hechos para cambiar en caliente sin repintar la
 * pantalla.
 *
 * Leer un State dentro de un composable lo suscribe a él; leerlo dentro de
 * Modifier.graphicsLayer { } no. Esta clase va al segundo sitio.
 */
class RoomLevels {

    /** La voz de los otros en la llamada. */
    var others by mutableStateOf(0f)

    /** Qué tan fuerte nos oyen. */
    var mic by mutableStateOf(0f)

    /** Nos oyen más fuerte que a los otros. Derivado: el estado pega saltos
     *  por un borde, no por una igualdad. */
    val micLouder by derivedStateOf { mic > others }
}
