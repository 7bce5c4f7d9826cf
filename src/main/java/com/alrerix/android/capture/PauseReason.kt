/*
 * Lists why a capture paused, each reason with a Spanish and an English message and the
 * CaptureAction the user is offered. The shown message comes from tr given both texts. Most
 * reasons offer RESUME. Cancellation offers KEEP, a lost permission GRANT_PERMISSION, full storage
 * FREE_SPACE and a device failure RETRY.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr

enum class PauseReason(
  val es: String,
  val en: String,
  val action: CaptureAction,
) {
  USER("Grabación en pausa", "Recording paused", CaptureAction.RESUME),
  CANCELLED(
    "Captura cancelada. El audio sigue en el teléfono",
    "Capture canceled. The audio is still on the phone",
    CaptureAction.KEEP,
  ),
  CALL(
    "La llamada interrumpió el micrófono. Toca reanudar cuando termine",
    "The call interrupted the microphone. Tap resume when it ends",
    CaptureAction.RESUME,
  ),
  MICROPHONE_SILENCED(
    "Android silenció el micrófono. Toca reanudar cuando esté disponible",
    "Android silenced the microphone. Tap resume when it is available",
    CaptureAction.RESUME,
  ),
  PERMISSION_REVOKED(
    "Se retiró el permiso del micrófono. El audio anterior está guardado",
    "The microphone permission was removed. The earlier audio is saved",
    CaptureAction.GRANT_PERMISSION,
  ),
  STORAGE_FULL(
    "No hay espacio para seguir grabando. Conservamos lo ya escrito",
    "There is no space to keep recording. What was already written is kept",
    CaptureAction.FREE_SPACE,
  ),
  SERVICE_STOPPED(
    "Android detuvo la captura. Revisa el audio guardado antes de reanudar",
    "Android stopped the capture. Check the saved audio before resuming",
    CaptureAction.RESUME,
  ),
  PROCESS_DIED(
    "La captura se interrumpió. Recuperamos el audio escrito en el teléfono",
    "The capture was interrupted. The audio written on the phone was recovered",
    CaptureAction.RESUME,
  ),
  AUDIO_DEVICE(
    "El micrófono dejó de entregar audio. Conservamos lo grabado",
    "The microphone stopped delivering audio. What was recorded is kept",
    CaptureAction.RETRY,
  ),
  ;

  val message: String
    get() = tr(es, en)
}
