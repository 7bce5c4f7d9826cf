package com.alrerix.android.documents

import com.alrerix.android.flows.tr

/**
 * The cloud rejected a store for lack of space. Its own class so the caller
 * can say what happened, and what to do (see Settings, Your plan).
 */
internal class StorageFullException : IllegalStateException(
    tr(
        "Tu espacio en la nube está lleno, así que este archivo no se subió. Todo lo que guardaste sigue ahí. Mira tu espacio en Ajustes, Tu plan.",
        "Your cloud space is full, so this file was not uploaded. Everything you saved stays. See your space in Settings, Your plan.",
    ),
)
