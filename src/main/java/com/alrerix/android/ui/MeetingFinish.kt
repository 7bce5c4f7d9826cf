/*
 * Decides what the meeting page shows and how the finish button behaves, and draws the cards
 * around a meeting note: its folder place and move sheet, going back into a room, the
 * recovered-meeting notice and battery advice. The pure functions meetingPageLook, finishStep and
 * finishInRoom turn flags about the found, selected, running and open notes into enum choices or a
 * boolean, so the page logic can be checked without any UI. The composables read LocalNotesPalette
 * and pick Spanish or English text with et. notePlace builds the folder path that both
 * NotePlaceRow and MoveNoteSheet display. reenterMeeting first tries a room that is still open in
 * VirtualMeeting, then the link saved in LastMeeting, and marks the target note with
 * MeetingNoteMarks before it opens MeetingRoomActivity.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.MeetingNoteMarks
import com.alrerix.android.diagnostics.ExitCause
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.meeting.MeetingRoomActivity
import com.alrerix.android.meeting.VirtualMeeting
import com.alrerix.android.net.Folder

/** How long a meeting room may take to open, in milliseconds. */
internal const val MEETING_OPENING_MS = 20_000L

/** What the meeting page shows, from what is found, selected and open right now. */
internal fun meetingPageLook(
    found: Boolean,
    selected: String?,
    loaded: Boolean,
    recoveredVirtual: Boolean,
    roomOpen: Boolean,
    opening: Boolean,
): MeetingPageLook = when {
    // The branches are checked in order, so a found meeting shows IN_PERSON even while a room is
    // open, and a recovered virtual meeting beats an open room. For example, found=false,
    // recoveredVirtual=false, roomOpen=false and opening=true gives VIRTUAL.
    found -> MeetingPageLook.IN_PERSON
    recoveredVirtual -> MeetingPageLook.RECOVERED
    // A room that is still opening counts as virtual already, so this case wins over a selected
    // note that has not loaded yet.
    roomOpen || opening -> MeetingPageLook.VIRTUAL
    // A selected note that has not loaded yet cannot say what kind of meeting it is.
    selected != null && !loaded -> MeetingPageLook.LOADING
    else -> MeetingPageLook.IN_PERSON
}

/** Finishing inside the room is allowed only while the room records the running note. */
internal fun finishInRoom(
    step: FinishStep,
    selected: String?,
    running: String?,
    roomOpen: Boolean,
    roomRecording: Boolean,
): Boolean =
    roomOpen && roomRecording && running != null &&
        (step == FinishStep.FINISH_RUNNING ||
            (step == FinishStep.FINISH && selected == running))

/**
 * For example, selected="a", known=false and running="b" gives FINISH_RUNNING, and selected=null
 * with running=null gives CLOSE. finishInRoom relies on this result to choose between finishing
 * inside the room and finishing elsewhere.
 */
internal fun finishStep(selected: String?, known: Boolean, running: String?): FinishStep = when {
    // The selected note is finished only when it is known or is the one being recorded.
    selected != null && (known || selected == running) -> FinishStep.FINISH
    // A selected note that is neither known nor running is passed over, and the running recording
    // becomes the one to finish.
    running != null -> FinishStep.FINISH_RUNNING
    else -> FinishStep.CLOSE
}

/** Whether the item is a virtual meeting, read from the row's kind and its meta. */
internal fun CaptureItem.virtualMeeting(): Boolean =
    row.kind == "MEETING" && meta.optBoolean("virtual")

/** Where a note lives, as a root-to-folder path following at most eight folders up. */
internal fun notePlace(folderId: String?, folders: List<Folder>, root: String): String {
    // associateBy keeps the last folder when several share an id.
    val byId = folders.associateBy { it.id }
    // The walk starts at the note's folder and goes up through the parent ids. It stops at a
    // folder with no parent or with a parent missing from the list, and take(8) bounds it even if
    // the parent ids loop. For example, C inside B inside A with root "Notes" gives C, B, A, which
    // is reversed into "Notes / A / B / C". A null or unknown folderId gives just "Notes". Beyond
    // eight levels, only the nearest eight folders are kept.
    return generateSequence(folderId?.let { byId[it] }) { it.parentId?.let(byId::get) }
        .take(8).map { it.name }.toList().asReversed()
        .let { (listOf(root) + it).joinToString(" / ") }
}

/** The note's folder with a text link to move the note. */
@Composable
internal fun NotePlaceRow(place: String, onChange: () -> Unit) {
    val p = LocalNotesPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.testTag("meeting-note-place"),
    ) {
        // With fill = false the place text takes only the width it needs and shrinks to one line,
        // which keeps the Change link visible when the path is long.
        NText(place, 12, p.sec, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
        // The minimum height of 48dp gives the small text link a full-size touch target.
        TextAction(onChange, modifier = Modifier.heightIn(min = 48.dp).testTag("meeting-note-change")) {
            NText(et("Cambiar", "Change"), 13, p.primary, FontWeight.SemiBold)
        }
    }
}

/** Asks whether the meeting still goes on and offers one way back in. */
@Composable
internal fun ReenterMeetingCard(onReenter: () -> Unit) {
    val p = LocalNotesPalette.current
    // The Column modifiers are applied in order: clip, then the border on the same rounded shape,
    // then padding inside the border.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().testTag("meeting-reenter")
            .clip(RoundedCornerShape(16.dp)).border(1.dp, p.edge, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Symbol("videocam", 18, p.text)
            NText(et("¿Todavía sigue la reunión?", "Is the meeting still going?"),
                14, p.text, FontWeight.SemiBold, Modifier.weight(1f))
        }
        NText(et("Vuelve a entrar y el texto sigue en esta misma nota.",
            "Go back in and the text goes on in this same note."), 13, p.sec)
        PrimaryButton(et("Volver a entrar", "Go back in"), "login",
            onReenter, Modifier.testTag("meeting-reenter-button"), 44, true)
    }
}

/** An offer to separate speakers in a note transcribed without them. */
@Composable
internal fun SeparateSpeakersOffer(onSeparate: () -> Unit) {
    val p = LocalNotesPalette.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NText(et("Se transcribió sin separar hablantes. Sepáralos cuando quieras mientras el audio siga en la nota.",
            "Transcribed without separating speakers. Separate them whenever you want while the audio stays in the note."), 13, p.sec)
        PrimaryButton(et("Separar hablantes", "Separate speakers"), "groups",
            onSeparate, Modifier.testTag("meeting-separate"), 44, true)
    }
}

/** Sheet to move a note: the notes root first, then every folder that is not archived. */
@Composable
internal fun MoveNoteSheet(
    folders: List<Folder>,
    current: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val notesName = et("Notas", "Notes")
    val title = et("Mover la nota a", "Move the note to")
    val actions = buildList {
        // The notes root comes first, and picking it reports null. It shows the check mark when
        // the note has no folder.
        add(LibraryAction(if (current == null) "check" else "description",
            click = { onPick(null) }, label = notesName))
        // Archived folders are left out as targets, but the full list still goes to notePlace, so
        // an archived parent still appears in a child's path.
        folders.filter { !it.archived }.forEach { folder ->
            add(LibraryAction(
                if (folder.id == current) "check" else "folder",
                click = { onPick(folder.id) },
                label = notePlace(folder.id, folders, notesName).removePrefix("$notesName / "),
            ))
        }
    }
    ActionSheet(title, null, onDismiss, actions, emptyList())
}

/** Brings back the open room, or reopens the last saved meeting into its note. */
internal fun reenterMeeting(context: Context, noteId: String?, language: String?, name: String?, fail: (String) -> Unit) {
    // A room that is still open is only brought back to the front. The note is not marked and no
    // new room is opened.
    if (VirtualMeeting.open) return MeetingRoomActivity.bringBack(context)
    val saved = LastMeeting.read(context)
    // The saved meeting is used only when it exists, has a url and that url parses as a meeting
    // link. Otherwise control falls through to fail.
    saved?.url?.let { MeetingLink.parse(it) }?.let {
        // The note passed in wins over the note saved with the meeting, so going back in from a
        // given note continues in that note.
        val target = noteId ?: saved?.noteId
        // The note is marked as re-entering before the room opens, and only when there is a note
        // to mark.
        if (target != null) MeetingNoteMarks.reentering(context, target)
        return MeetingRoomActivity.open(context, it, target, language, name)
    }
    // Reached only when no room is open and no usable saved link exists. The caller receives the
    // message text and decides how to show it.
    fail(tr("No encontramos el enlace de esa reunión. Pégalo otra vez en Grabar reunión.",
        "The link of that meeting was not found. Paste it again in Record meeting."))
}

/** The meeting's name, from the platform of the saved link. */
internal fun lastMeetingName(context: Context): String =
    CaptureService.meetingName(LastMeeting.read(context)?.url?.let { MeetingLink.parse(it) }?.platform)

/** A recovered virtual meeting: why it stopped, with ways to go back in or transcribe what was recorded. */
@Composable
internal fun RecoveredMeetingCard(item: CaptureItem, cause: ExitCause, action: (String) -> Unit) {
    val p = LocalNotesPalette.current
    // The duration is in milliseconds and is divided with integer division, so it rounds down:
    // 119000 ms gives 1 minute and 59000 ms gives 0, which picks the text without minutes in
    // recoveredLine.
    val minutes = (item.row.duration / 60_000).toInt()
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().testTag("meeting-recovered")
            .clip(RoundedCornerShape(16.dp)).border(1.dp, p.edge, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Symbol("history", 20, p.text)
            NText(et("Recuperamos tu reunión", "Your meeting was recovered"), 15, p.text,
                FontWeight.SemiBold, Modifier.weight(1f))
        }
        NText(recoveredLine(cause, minutes), 13, p.sec, modifier = Modifier.testTag("meeting-recovered-cause"))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The buttons do not act here. They send the caller a command string with the note's
            // row id, such as "recover-reenter:<id>", for the caller to handle.
            PrimaryButton(et("Volver a entrar", "Go back in"), "login", {
                action("recover-reenter:${item.row.id}")
            }, Modifier.testTag("meeting-recovered-reenter"), 48)
            // Same pattern as the button above, with the "recover-transcribe:" prefix.
            TextAction({ action("recover-transcribe:${item.row.id}") },
                modifier = Modifier.heightIn(min = 48.dp).testTag("meeting-recovered-transcribe")) {
                NText(et("Transcribir lo grabado", "Transcribe what was recorded"),
                    14, p.primary, FontWeight.SemiBold)
            }
        }
        NText(et("Volver a entrar sigue en la misma nota.",
            "Going back in continues in the same note."), 12, p.sec)
    }
}

/** Why the meeting stopped, with the minutes recorded once there is at least one. */
@Composable
internal fun recoveredLine(cause: ExitCause, minutes: Int): String = when (cause) {
    // Each cause has two texts. From one minute on, et fills {0} with the minutes, so minutes=3
    // gives "The app closed at 3 minutes", and minutes=0 gives "The app closed".
    ExitCause.PERSON -> if (minutes >= 1) et("La app se cerró a los {0} minutos. Lo grabado está a salvo en este teléfono.",
            "The app closed at {0} minutes. What was recorded is safe on this phone.", minutes)
        else et("La app se cerró. Lo grabado está a salvo en este teléfono.",
            "The app closed. What was recorded is safe on this phone.")
    ExitCause.ANDROID -> if (minutes >= 1) et("Android cerró la app a los {0} minutos. Lo grabado está a salvo en este teléfono.",
            "Android closed the app at {0} minutes. What was recorded is safe on this phone.", minutes)
        else et("Android cerró la app. Lo grabado está a salvo en este teléfono.",
            "Android closed the app. What was recorded is safe on this phone.")
    // Only the OURS cause places the fault in the app rather than in the phone.
    ExitCause.OURS -> if (minutes >= 1) et("Alrerix falló a los {0} minutos. Fue un error nuestro, no de tu teléfono. Lo grabado está a salvo.",
            "Alrerix failed at {0} minutes. It was our error, not your phone's. What was recorded is safe.", minutes)
        else et("Alrerix falló. Fue un error nuestro, no de tu teléfono. Lo grabado está a salvo.",
            "Alrerix failed. It was our error, not your phone's. What was recorded is safe.")
    ExitCause.UNKNOWN -> if (minutes >= 1) et("La reunión se cortó a los {0} minutos. Lo grabado está a salvo en este teléfono.",
            "The meeting was cut at {0} minutes. What was recorded is safe on this phone.", minutes)
        else et("La reunión se cortó. Lo grabado está a salvo en este teléfono.",
            "The meeting was cut. What was recorded is safe on this phone.")
}

/** Advice to take the app out of battery saving, shown only while the app is optimised. */
@Composable
internal fun BatteryAdvice() {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    // Read once when the card first composes; a failed read hides the advice.
    val optimised = remember {
        runCatching {
            // If the system service or the check throws, runCatching turns that into false, so the
            // card stays hidden instead of crashing.
            !context.getSystemService(PowerManager::class.java)!!
                .isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(false)
    }
    // Because the result is remembered, the card does not disappear right after the user changes
    // the setting. It is only checked again when the card composes anew.
    if (!optimised) return
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().testTag("meeting-battery")
            .clip(RoundedCornerShape(16.dp)).background(p.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Symbol("battery_alert", 20, p.text)
            NText(et("Para que no vuelva a pasar", "So it does not happen again"), 15,
                p.text, FontWeight.SemiBold)
        }
        NText(et("Quita a Alrerix del ahorro de batería.",
            "Take Alrerix out of battery saving."), 13, p.sec)
        TextAction({
            try {
                // This opens the system's general battery-optimisation list rather than a prompt
                // for this app alone, so the user still has to find Alrerix there.
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e: Exception) {
                // If no activity can handle the intent, the failure is logged and the tap does
                // nothing visible.
                TechLog.e("meeting", "battery settings not opened", e)
            }
        }, modifier = Modifier.heightIn(min = 48.dp)) {
            NText(et("Abrir ajustes", "Open settings"), 14, p.primary, FontWeight.SemiBold)
        }
    }
}
