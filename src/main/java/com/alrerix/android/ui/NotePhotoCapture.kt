/*
 * Takes a note photo with the camera or the gallery and hands it to NotePhotos. Each launcher
 * lambda first writes a pending request as a JSON string into `plan`, then starts the activity.
 * The matching result callback reads `plan`, clears it, and passes the photo to `sendNotePhoto`.
 * That method keeps the photo and then sends it off the main thread.
 */
package com.alrerix.android.ui

import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.documents.NotePhotos
import com.alrerix.android.documents.NotePlace
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Remembers a launcher that takes a note photo with the camera or picks one from the gallery.
 *
 * The pending request is held in saveable state as JSON, so the result can still be matched
 * to its note after the activity is recreated. [started] runs once the photo is kept on the
 * phone, [done] receives the outcome.
 */
@Composable
internal fun rememberNotePhoto(
    started: () -> Unit = {},
    done: (NotePhotoResult) -> Unit,
): NotePhotoLauncher {
    val context = LocalContext.current.applicationContext
    val appScope = rememberCoroutineScope()
    // Kept as a String so `rememberSaveable` can restore it after recreation. Null means no
    // request is pending, and any result that arrives then is ignored.
    val plan = rememberSaveable { mutableStateOf<String?>(null) }
    // Holding the callbacks through `rememberUpdatedState` lets the launcher, which is built once,
    // and running coroutines call the latest lambdas rather than those from the first composition.
    val onStarted by rememberUpdatedState(started)
    val onDone by rememberUpdatedState(done)

    /**
     * Keeps the take on the phone, then sends it.
     *
     * If the take cannot be kept, [onDone] gets Lost. Otherwise [onStarted] runs and [onDone]
     * gets InNote when sending worked, or Kept when the photo stays on the phone.
     */
    fun sendNotePhoto(
        take: suspend () -> File,
        spec: JSONObject,
    ) = appScope.launch {
        // `take()` runs inside this IO block, so the gallery copy also stays off the main thread.
        val kept = try {
            withContext(Dispatchers.IO) {
                // A missing or blank slot or baseHash becomes null. A missing anchor defaults to
                // -1 and, like any value below 0, becomes null.
                val place = spec.optJSONObject("place")?.let {
                    NotePlace(
                        it.optString("slot").takeIf(String::isNotBlank),
                        it.optInt("anchor", -1).takeIf { a -> a >= 0 },
                        it.optString("baseHash").takeIf(String::isNotBlank),
                    )
                }
                NotePhotos.keep(
                    context,
                    take(),
                    spec.getString("note"),
                    place,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation of `appScope` is passed on instead of being reported as Lost.
            throw e
        } catch (e: Exception) {
            Log.e("NotePhoto", "Photo not kept", e)
            onDone(NotePhotoResult.Lost(e))
            return@launch
        }

        // Runs only after the photo is kept, so `started` is never followed by Lost.
        onStarted()
        onDone(
            try {
                // A failed send leaves the kept photo on the phone, and the outcome becomes Kept.
                NotePhotoResult.InNote(withContext(Dispatchers.IO) { NotePhotos.send(context, kept) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("NotePhoto", "Photo kept on the phone", e)
                NotePhotoResult.Kept(e)
            },
        )
    }

    // `org.json` drops keys whose value is null, so a null place, slot, anchor or baseHash is
    // simply absent. The decoding above then reads it back as null.
    fun noteJson(noteId: String, place: NotePlace?) = JSONObject()
        .put("note", noteId)
        .put(
            "place",
            place?.let { JSONObject().put("slot", it.slot).put("anchor", it.anchor).put("baseHash", it.baseHash) },
        )

    val cameraResult = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val planJson = plan.value ?: return@rememberLauncherForActivityResult
        val spec = JSONObject(planJson)
        // Cleared before any other work, so a repeated delivery of the same result is ignored.
        plan.value = null
        val file = File(spec.getString("file"))
        // A cancelled or failed capture can leave an empty file. That file is discarded, and no
        // outcome is reported.
        if (!saved || file.length() <= 0L) {
            NotePhotos.discard(file)
            return@rememberLauncherForActivityResult
        }
        sendNotePhoto({ file }, spec)
    }
    val galleryResult = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val planJson = plan.value ?: return@rememberLauncherForActivityResult
        val spec = JSONObject(planJson)
        plan.value = null
        // Picking nothing reports no outcome. The plan was already cleared above.
        if (uri == null) return@rememberLauncherForActivityResult
        sendNotePhoto(
            { NotePhotos.copy(context, uri) },
            spec,
        )
    }

    // Built once with no keys. The lambdas read `plan` and the launchers through their captured
    // references.
    return remember {
        NotePhotoLauncher(
            { noteId, place ->
                var file: File? = null
                try {
                    // The Pair holds the target file first and the value passed to `TakePicture`
                    // second.
                    val shot = NotePhotos.newShot(context, noteId, place)
                    file = shot.first
                    // The file path is stored in the plan so the callback can find the file after
                    // recreation. The plan must be written before launching.
                    plan.value = noteJson(noteId, place).put("file", shot.first.path).toString()
                    cameraResult.launch(shot.second)
                } catch (e: Exception) {
                    Log.e("NotePhoto", "Camera not opened", e)
                    // Removes a file that was already created, and clears the plan so a stray
                    // result is ignored.
                    file?.let { NotePhotos.discard(it) }
                    plan.value = null
                    onDone(NotePhotoResult.Lost(e))
                }
            },
            { noteId, place ->
                plan.value = noteJson(noteId, place).toString()
                try {
                    galleryResult.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (e: Exception) {
                    Log.e("NotePhoto", "Gallery not opened", e)
                    plan.value = null
                    onDone(NotePhotoResult.Lost(e))
                }
            },
        )
    }
}
