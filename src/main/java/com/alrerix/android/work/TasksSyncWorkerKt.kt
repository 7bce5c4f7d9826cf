/*
 * Gives the bilingual notice text for a failed task sync, passing Spanish and English wording to
 * tr.
 */
package com.alrerix.android.work

import com.alrerix.android.flows.tr

internal fun tasksSyncFailed(): String = tr(
  "Tus tareas no se sincronizaron. Siguen guardadas en el teléfono.",
  "Your tasks did not sync. They are still saved on this phone.",
)
