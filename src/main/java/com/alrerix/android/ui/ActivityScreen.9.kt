/*
 * Renders the body of an activity job's detail view: a scrollable column of icon, label and value
 * rows, an optional preview, a wrapping row of action buttons and a note about canceling. Job
 * actions run through state.run with the shared ActivityActions, and onTab is called before any
 * action that leaves the sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Each row is a Triple of icon, label and value. text is the full detail that the Copy detail
 * button copies.
 */
@Composable internal fun ColumnScope.JobDetailContent(rows: List<Triple<String, String, String>>, job: ActivityJob, palette: NotesPalette, onTab: () -> Unit, actions: ActivityActions, text: String, state: ActivityState) {
 // Only the "description" row becomes a link, and only when originId is non-null. It then takes
 // the primary color and calls actions.job with OPEN directly, without going through state.run.
 Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { rows.forEach { (icon,label,value)-> Row(Modifier.fillMaxWidth().heightIn(min=46.dp).padding(start=20.dp,end=16.dp), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.CenterVertically){ Symbol(icon,20,palette.ter); NText(label,14,palette.sec,modifier=Modifier.width(96.dp)); NText(value,14,if(icon=="description"&&job.originId!=null)palette.primary else palette.text, modifier=Modifier.weight(1f).then(if(icon=="description"&&job.originId!=null) Modifier.clickable{onTab(); actions.job(job,JobAction.OPEN)} else Modifier)) }}
  // A blank preview is skipped. Otherwise it is capped at 176dp with its own scroll state, so a
  // long preview scrolls inside the outer scrolling column.
  if(job.preview.isNotBlank()) NText(job.preview,14,palette.sec, modifier=Modifier.padding(horizontal=20.dp,vertical=8.dp).heightIn(max=176.dp).verticalScroll(rememberScrollState()).testTag("job-detail-preview"))
  // Copy, repeat and finish keep the sheet open; every other action closes it first.
  FlowRow(Modifier.padding(horizontal=16.dp,vertical=12.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) { job.actions.forEachIndexed { i,a-> var label=actionLabel(job,a); if(a==JobAction.OPEN) label=et("Abrir origen","Open source"); JobButton(label,i==0,a==JobAction.FINISH&&i!=0){ if(a !in setOf(JobAction.COPY_ERROR,JobAction.COPY_RESULT,JobAction.REPEAT,JobAction.FINISH)) onTab(); state.run(job,a,actions) }}
   // This button always comes after the job's own actions and passes false for both flags. It
   // copies text through actions.copy and never calls onTab.
   JobButton(et("Copiar detalle","Copy detail"),false,false){ actions.copy(text) } }
  // Shown only for audio jobs that offer CANCEL.
  if(JobAction.CANCEL in job.actions && job.audio) NText(et("Cancelar conserva el audio y lo que ya se transcribi\u00f3.","Canceling keeps the audio and what was already transcribed."),12,palette.ter, modifier=Modifier.padding(horizontal=20.dp))
 } }
