package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.net.Folder

/** The immutable value the Capture surface renders from. */
data class CaptureSurfaceModel(
  val snapshot: CaptureUiSnapshot = CaptureUiSnapshot(),
  val folders: List<Folder> = emptyList(),
  val noteTitle: String = "",
  val noteText: String = "",
  val playback: String = "Idle",
  val position: Int = 0,
  val duration: Int = 0,
  val legacy: Int = 0,
  val busy: Boolean = false,
  val noteTitles: Map<String, String> = emptyMap(),
  val live: String = "",
  val finish: FinishProgress? = null,
  val service: CaptureServiceState = CaptureServiceState(),
  val noVoice: FinishProgress.NoVoice? = null,
  val noteFolders: Map<String, String> = emptyMap(),
  /** The page this model is drawn for when it differs from the view state's; null for that one. */
  val page: CapturePage? = null,
  /** The header title of [page], or null for none. */
  val pageTitle: String? = null,
  /** Header titles by page. */
  val pageTitles: Map<CapturePage, String> = emptyMap(),
)
