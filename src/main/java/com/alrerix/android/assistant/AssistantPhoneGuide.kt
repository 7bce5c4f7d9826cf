/*
 * Holds the phone app's manual as a fixed list of topics and hands it to the assistant one piece
 * at a time. The topic list feeds everything else: the id list becomes the enum in the argument
 * schema, which is rebuilt on every access; the index gives one line per topic; and read answers a
 * call with either one topic's text or the list of topics. The order of TOPICS sets the order of
 * the index, the enum and the returned list.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The phone app's manual, split into topics that the assistant reads one at a
// time through the read_app_guide local action.
object AssistantPhoneGuide {

    /**
     * A caller passes the id, and read matches it exactly after trimming the request. The summary
     * appears twice: in INDEX, and as "covers" when read returns the list of topics.
     */
    data class Topic(val id: String, val title: String, val summary: String, val text: String)

    val TOPICS: List<Topic> = listOf(
        Topic(
            id = "overview",
            title = "What Alrerix is and where things are",
            summary = "modules, the top row, the side panel, the bottom bar",
            text = OVERVIEW,
        ),
        Topic(
            id = "notes",
            title = "Notes and the editor",
            summary = "create a note, its menu, formats, versions, read aloud",
            text = NOTES,
        ),
        Topic(
            id = "folders",
            title = "Folders, moving and Trash",
            summary = "create a folder, move notes, delete, Papelera, restore",
            text = FOLDERS,
        ),
        Topic(
            id = "export",
            title = "Export and share",
            summary = "export a note, a folder or the whole library as text, " +
                "Markdown, Word or PDF, and share it",
            text = EXPORT,
        ),
        Topic(
            id = "capture",
            title = "The capture menu",
            summary = "dictate, transcribe a file or a link, record a meeting, " +
                "join Meet and Zoom",
            text = CAPTURE,
        ),
        Topic(
            id = "batch",
            title = "Audio shared from WhatsApp or another app",
            summary = "transcribe many voice notes at once and what to do with the text",
            text = BATCH,
        ),
        Topic(
            id = "recordings",
            title = "Recordings and Activity",
            summary = "where a recording stays, transcribe it again, retry a failed job",
            text = RECORDINGS,
        ),
        Topic(
            id = "modules",
            title = "Tasks, Flows and Graph",
            summary = "the four task types, projects, flows and cards, the graph",
            text = MODULES,
        ),
        Topic(
            id = "assistant",
            title = "The assistant and its permissions",
            summary = "open it, chat menu, save as note, permissions, engines, attachments",
            text = ASSISTANT,
        ),
        Topic(
            id = "settings",
            title = "Settings, plan and credits",
            summary = "language, appearance, modules, plan, credits, send an idea or report",
            text = SETTINGS,
        ),
    )

    /**
     * Worked out once, when the object is first used. Ids need to be unique, because read takes
     * the first match and a later topic with the same id could never be reached.
     */
    val TOPIC_IDS: List<String> = TOPICS.map { it.id }

    // Short index of the topics with what each one covers, instead of the
    // whole manual.
    val INDEX: String = buildString {
        append("Manual of the phone app, read with local_action read_app_guide ")
        append("and a topic: ")
        // Gives, for example, "overview (modules, the top row, the side panel, the bottom bar);
        // notes (create a note, ...)".
        append(TOPICS.joinToString("; ") { "${it.id} (${it.summary})" })
        append(".")
    }

    // Schema of the topic argument, restricted to the known topic ids.
    val TOPIC_SCHEMA: JSONObject
        get() = JSONObject()
            .put("type", "string")
            .put("enum", JSONArray(TOPIC_IDS))
            .put(
                "description",
                "read_app_guide: the topic of the phone's manual. " +
                    "Without it the topics are listed.",
            )

    // Returns the topic's text, or the list of topics (with an error when an
    // unknown topic was asked for).
    @Throws(JSONException::class)
    fun read(topic: String): JSONObject {
        // Only the request is trimmed, so " notes " finds the notes topic. The match is
        // case-sensitive, so "Notes" finds nothing and falls through to the list.
        val found = TOPICS.firstOrNull { it.id == topic.trim() }
        if (found != null) {
            return JSONObject()
                .put("topic", found.id)
                .put("title", found.title)
                .put("text", found.text)
        }
        // This part runs whenever nothing matched, including an empty request.
        val topics = TOPICS.map {
            JSONObject().put("topic", it.id).put("title", it.title).put("covers", it.summary)
        }
        val result = JSONObject().put("topics", JSONArray(topics))
        // An empty or blank request gets the plain list, as the schema describes. A wrong id such
        // as "note" gets the list plus an error, which quotes the topic exactly as it was sent.
        if (topic.isNotBlank()) {
            result.put(
                "error",
                "Unknown topic \"$topic\". Call read_app_guide again with one of these topics.",
            )
        }
        return result
    }
}

/*
 * Holds the app manual as fixed English text, one internal string per topic, each built by joining
 * a list of paragraphs with a blank line between them. The strings are top-level properties, so
 * each is computed once when the file's class is first initialized and is then only read. There is
 * no state to change and no call order to keep. The topics lean on each other: screens, buttons
 * and action names described in one are assumed known in others. A change to a label or a flow
 * therefore usually means editing several of these strings.
 */

// A guide to the phone app, split by topic, with the on-screen path to every
// feature. Button names are given as they appear on screen, with an English
// gloss in parentheses.

internal val OVERVIEW = listOf(
    "Alrerix is a notes app with an AI that works on the person's notes, tasks and flows. Voice is the way in: dictating, recording meetings, Meet and Zoom included, and transcribing files, links and shared audio.",
    "The top row holds ☰ Menú (Menu) and the modules: Notas (Notes), Tareas (Tasks), Flujos (Flows) and Grafo (Graph), with Actividad (Activity) at its right end on wider phones. ☰ opens the side panel: the places of the module (folders with Inicio (Home), Fijados and Sin carpeta, projects, flows or graph sources) and, at its foot, Tema (Theme) and the account, whose ⋯ opens the account menu.",
    "The account menu, also from the account picture in the header: Créditos (Credits), Configuración (Settings), Actividad (Activity), Modo enfoque (Focus mode), Plan y créditos (Plan and credits), Ayuda y novedades (Help and what's new), Enviar idea o reporte (Send an idea or report) and Cerrar sesión (Sign out).",
    "The floating bar at the bottom: the search button (Busca o pregúntale a tu IA, Search or ask your AI; inside a note Buscar en la nota, Find in note), the pill Pregúntale a tu IA (Ask your AI) that opens the assistant, and the round Alrerix button that opens Capturar (Capture). With text selected it adds Mejorar redacción, Resumir, Traducir and Explicar (Improve writing, Summarize, Translate, Explain). It hides while the keyboard or a sheet is open.",
    "Every item has the same ⋯ menu, which a long press also opens. Eliminar (Delete) moves to Papelera (Trash) without asking and can be undone.",
).joinToString("\n\n")

/**
 * Notes topic: creating, listing, the item menu and the editor. joinToString puts a blank line
 * between paragraphs and none after the last, so these seven paragraphs give six breaks, and an
 * empty list would give an empty string. Menu entries follow the screen's order, and the text
 * states that Eliminar comes last, so a new entry goes before it. Dictar appears here as an editor
 * bar button and again under Capturar, which CAPTURE describes as writing at the cursor inside a
 * note, so both passages must agree.
 */
internal val NOTES = listOf(
    "Create a note: Nueva (New) in the Notas header › Nota nueva (New note). The same sheet has Carpeta nueva (New folder), Importar carpeta (Import folder), Abrir un archivo (Open a file) and Conectar vault (Connect vault). Dictar in Capturar also makes a new note.",
    "The list: Lista or Cuadrícula (List, Grid), the order Última edición, Última vista, Fecha de creación, Título A–Z (Last edited, Last opened, Date created, Title A–Z) and Filtros (Filters). Pull down to refresh.",
    "A note's ⋯ or long press: Preguntar a tu IA (Ask your AI), Abrir, Renombrar, Mover, Duplicar, Cortar, Copiar, Fijar, Copiar enlace, Exportar (Export), Al lado (Beside), Crear tarea, Crear tarjeta, Seleccionar (Select), and Eliminar (Delete) last.",
    "In the open note, the bar above the keyboard has the block style, Negrita, Cursiva, Casillas (Checklist), Numerada, Enlace, Enlazar nota (Link a note), Insertar (Insert), Viñetas (Bullets), Formato (Format), Estilos rápidos (Quick styles) and Dictar, with Preguntar a tu IA and Ocultar teclado at its side.",
    "Formato (Format) has Texto (bold, italic, underline, strikethrough, subscript, superscript, case, quote, code, spoiler, indent, highlight, clear format), Bloque (paragraph, H1 to H6, Encabezado plegable (Collapsible heading), Desplegable (Toggle), Aviso (Callout), Divisor (Divider)), Listas, Alinear, Color and Letra (font, size, line spacing, Ancho de la nota). Insertar (Insert) adds a table, image, Tomar foto (Take photo), attachment, note link [[ ]], web link, Dibujar (Draw), Turno de hablante (Speaker turn), and Transcribir aquí (Transcribe here) from a file, a link or a meeting.",
    "A long press in the text offers Pedir a tu IA, Revisar gramática y estilo, Insertar transcripción aquí, formats, Leer en voz alta, Crear tarea, Crear tarjeta, Crear enlace a nota and Citar en el asistente (Quote in assistant).",
    "The note's ⋯ adds Seleccionar todo el texto, Versiones (Versions), Disponible sin conexión (Available offline), Leer en voz alta (Read aloud) and Volver a transcribir (Transcribe again). Versiones has Guardar punto (Save checkpoint), and each version Restaurar, Como nota nueva, Copiar and its changes against the note.",
).joinToString("\n\n")

/**
 * Folders topic, which also covers moving notes and the trash because deleting works the same for
 * notes and folders. The Seleccionar path here (⋯ › Seleccionar on one note, then the others or
 * Todas, then the bottom bar) is the one EXPORT relies on for exporting some notes. The Mover path
 * is the one BATCH and EXPORT give for gathering notes into one folder. The trash rules repeat
 * OVERVIEW's statement that Eliminar does not ask and can be undone. Deleting permanently is the
 * only step stated to ask first, so any change to confirmation must be matched in both places.
 */
internal val FOLDERS = listOf(
    "Create a folder: Nueva › Carpeta nueva, the Carpeta nueva icon in the side panel, or Subcarpeta in a folder's ⋯. Name it and Guardar (Save).",
    "A folder's ⋯ or long press: Abrir, Nota dentro (Note inside), Subcarpeta, Renombrar, Mover, Fijar, Reordenar, Preguntar a tu IA, Duplicar, Cortar, Copiar, Pegar, Copiar enlace, Exportar (Export), Campos (Fields) and Eliminar.",
    "Move a note: its ⋯ › Mover (Move) shows Inicio (Home) and the folder tree, and tapping a folder moves it there. Several notes at once: ⋯ › Seleccionar (Select) on one note, tap the others or Todas (All), then Mover in the bar at the bottom. That bar also has Exportar, IA, Copiar and Eliminar.",
    "Eliminar (Delete) sends notes and folders to Papelera (Trash) at once, with Deshacer (Undo) and Ver Papelera (View Trash). Papelera is in the Notas header ⋯ › Papelera, and in Actividad › Papelera. There each item has Restaurar (Restore). Its ⋯ has Eliminar definitivamente (Delete permanently), which asks first, and Vaciar Papelera (Empty trash) clears it. Only the person deletes permanently.",
).joinToString("\n\n")

/**
 * Export topic, the place that lists the formats and the two outcomes, Compartir and Guardar.
 * Other topics restate formats: BATCH lists four, and MODULES gives PNG, PDF, JSON, GraphML and
 * CSV. A new format must therefore be added wherever formats are named. The third paragraph gives
 * the route from many notes to one file, which is exporting a folder together with its subfolders.
 * BATCH ends with the same route and adds that no command merges notes into one note. open_export
 * is named here and in ASSISTANT's action list, so renaming it means editing both.
 */
internal val EXPORT = listOf(
    "Export is free and makes a file: Texto (.txt), Markdown con imágenes (Markdown with images), Word (.docx) or PDF. The sheet starts on Compartir (Share), which opens Android's share sheet to send it to a computer, Quick Share, mail or any app, or Guardar (Save), which keeps it in Descargas (Downloads) with Abrir and Compartir after.",
    "One note: in the open note ⋯ › Exportar (Export), or the note's ⋯ in the list › Exportar. The sheet is Exportar la nota (Export the note).",
    "A folder: the folder's ⋯ › Exportar makes ONE document with every note of the folder and its subfolders, each under its title. This is how many notes become one text file: put them in one folder, with Mover or by saving a batch there, and export the folder.",
    "Everything: the Notas header ⋯ › Exportar Inicio con su árbol (Export Home and its tree). What is on screen: ⋯ › Exportar la vista actual (Export current view). Some notes: Seleccionar them and Exportar in the bottom bar.",
    "There is no separate share button for a note: sharing goes through Exportar › Compartir. The assistant opens the Export sheet of a note or a folder with open_export, and the person picks the format.",
    "Other modules: a task's ⋯ › Exportar (a checklist), a flow's ⋯ › Exportar (CSV), and in Grafo, Exportar el grafo and Exportar las notas que ves. A chat with the assistant: its ⋯ › Exportar, or Guardar como nota.",
).joinToString("\n\n")

/**
 * Capture topic, listing the Capturar sheet in its on-screen order: Dictar, the two pills, then
 * the Transcribir and Con un texto groups. New entries should be inserted where they appear on
 * screen. Dictar has two labels, depending on whether a note is open, and the text gives both. The
 * meeting paragraphs split into Presencial and Virtual, and Virtual covers the link, Guardar en
 * and the fallbacks under No tengo el enlace. The last paragraph says Exportar does not open over
 * a live meeting, which matches EXPORT. Separar hablantes after the end is repeated in RECORDINGS.
 */
internal val CAPTURE = listOf(
    "Tap the Alrerix button, the round button in the middle of the bottom bar: it opens Capturar (Capture). A held press opens the same menu. Nothing depends on a long press.",
    "Capturar, in order: Dictar (Dictate) first. Outside a note it says En una nota nueva (In a new note) and makes a new note that starts recording. Inside a note it says Donde está el cursor (Where the cursor is) and writes there. Then two pills, Grabaciones (Recordings) and Tu burbuja (Your bubble).",
    "Group Transcribir (Transcribe): Transcribir audio o video (Transcribe audio or video) asks for Video de la galería (Video from the gallery), Audio del teléfono (Audio on the phone) or Otro archivo o una carpeta comprimida (Another file or a compressed folder). Grabar reunión (Record a meeting). Transcribir enlace (Transcribe a link) for a video or audio address. Transcribir varios archivos (Transcribe several files) for a batch.",
    "Group Con un texto (With a text): Leer en voz alta (Read aloud), Traducir (Translate), Corregir (Correct) and Pedir a tu IA (Ask your AI).",
    "Grabar reunión asks ¿Cómo es la reunión? (What kind of meeting is it?). Presencial (In person) records the room with the phone's microphone, after Antes de grabar (Before recording) reminds to tell the others, then Empezar a grabar (Start recording). Virtual is for Zoom, Meet or another app.",
    "Meet and Zoom: in Virtual, paste the link in Enlace de la reunión (Meeting link) with Pegar (Paste), or share the link to Alrerix from another app. Once the link is read, choose Guardar en (Save in): Esta nota (This note), Carpeta (Folder) or Nota nueva (New note), and Idioma (Language), Traducir (Translate) and Resumen (Summary). Abrir la reunión (Open the meeting) opens it inside Alrerix and records it whole. Meet is joined as a guest with a name, without a Google account. Presenting the screen is not possible inside Alrerix. If the meeting admits only invited people, the organizer has to let the person in.",
    "No tengo el enlace (I do not have the link) offers Pídelo a quien organiza (Ask the organizer), Yo organizo la reunión (I organize the meeting) with Crear en Zoom and Crear en Meet, and Grabar mi voz (Record my voice). No, es otra app (No, it is another app), such as Teams, WhatsApp or a call, records only the person's own voice. Volver a tu última reunión (Back to your last meeting) goes on in the same note.",
    "The transcript goes into the note chosen in Guardar en as it is spoken. A live meeting is one stream without speakers. When it ends, Separar hablantes (Separate speakers) can split it by voice, showing its credits first. The assistant opened over a meeting answers about it, but Exportar does not open there: the meeting's note is exported with its ⋯ › Exportar once the meeting ends.",
).joinToString("\n\n")

internal val BATCH = listOf(
    "Share the voice notes or audio files from WhatsApp or another app with Compartir (Share) and pick Alrerix. One file opens the transcription of that file. Two or more open Varios archivos (Multiple files) with all of them selected. Each audio is kept on the phone first, as a recording named after its file.",
    "Repeated files: the same audio shared twice before it is transcribed is kept once and enters the batch once. If this phone already transcribed it, the batch says Ya transcribiste N de estos archivos (You already transcribed N of these files), each repeated row says Ya transcrito (Already transcribed) with when and the note, and Abrir (Open) opens that note. Saltar repetidos (Skip repeats) unchecks them and takes their cost out, and Transcribir igual (Transcribe anyway) keeps them. One file shows the same notice. Nothing is transcribed again or dropped until the person picks.",
    "Varios archivos: Añadir (Add) brings more files, Seleccionar todo (Select all) and the tabs Todos, Fallidos, Listos, Pendientes (All, Failed, Ready, Pending). Each row has Cancelar este archivo, Reintentar and Quitar del lote (Remove from batch). Options: Idioma (Language), Hablantes (Speakers), which says No until the person turns on Separar hablantes, and Guardar en (Save to): Nota nueva (New note), Esta nota (This note) or Carpeta existente (Existing folder), where Carpeta nueva (New folder) can also be made. The credits are shown before Transcribir (Transcribe).",
    "Nota nueva makes one note per file, named after the file. With a folder chosen those notes land in that folder. Esta nota puts every transcript into the open note, one block per file, and needs a note open.",
    "When it ends, Lote terminado (Batch finished) shows how many were transcribed, and with two or more texts Pregúntale a la IA sobre el lote (Ask the AI about the batch), with ¿Qué se repite en todos?, Saca los pendientes and ¿En qué difieren? (What repeats, List the to-dos, Where do they differ).",
    "To get one file with everything: when the batch ends, Exportar todo (Export all) appears on the batch screen next to Lote: N de M terminados (Batch: N of M done), and stays while that batch is on screen. It opens the Export sheet with Compartir (Share) or Guardar (Save) and Texto (.txt), Markdown, Word (.docx) or PDF: one document with the text of every file transcribed, each under its file name, in the order of the batch. Files that failed, were canceled or had no voice are left out. The assistant cannot export a batch itself: it tells the person where Exportar todo is.",
    "Later, from the notes already made: with Guardar en › Carpeta existente or Carpeta nueva, that folder's ⋯ › Exportar makes one document with every note of the folder, each under its title. Notes made elsewhere can be moved into one folder with Mover (Move) first. With Guardar en › Esta nota every transcript is already in that note, which exports as it is. There is no command that joins notes into one note.",
).joinToString("\n\n")

/**
 * Recordings and jobs topic. The text states only one automatic deletion: a canceled meeting is
 * removed 30 days after cancellation unless kept with Conservar, and everything else in
 * Grabaciones stays. Adding another automatic rule would make that last sentence untrue. Volver a
 * transcribir saves a new version and keeps the previous one. The speaker paragraph sets the
 * default and its limits: separation is off until chosen, the choice is remembered, a head count
 * is used only if picked, and audio under 2 minutes starts without separating, so a 90-second file
 * is never split by voice. list_processes and retry_process must match ASSISTANT's list.
 */
internal val RECORDINGS = listOf(
    "Grabaciones (Recordings) is the pill in Capturar. Grabaciones en el teléfono (Phone recordings) keeps every dictation, meeting and shared audio on the phone, with the tabs Guardadas (Saved) and Papelera (Trash). A canceled meeting is deleted 30 days after it was canceled unless the person keeps it: its row says se borra el … si no lo conservas (deleted on … unless you keep it), and its ⋯ has Conservar (Keep). Nothing else in Grabaciones is deleted on its own.",
    "Each recording has Escuchar (Listen) and its state: Sin transcribir (Not transcribed), Transcribiendo, Transcrita, Falló, audio a salvo (Failed, audio safe), Cancelado, audio a salvo. Its main button is Transcribir, Abrir or Restaurar. Its ⋯ has Volver a transcribir (Transcribe again), with Idioma, Hablantes and Agregar resumen (Add summary): the new text is saved as a new version and the previous one is kept.",
    "When sending fails the audio stays in Grabaciones and the app says so, for example that the meeting is saved in Recordings and can be transcribed from there. Without credits the job waits: top up credits or change plan, then Reintentar (Retry).",
    "Actividad (Activity), in the account menu and in the module row on wider phones, lists every job with its state: Trabajos (Jobs), Portapapeles (Clipboard) and Papelera (Trash). A job has Reintentar (Retry), Pausar, Reanudar, Cancelar, Ver nota (See note) and Copiar error. list_processes reads the same jobs, and retry_process offers Reintentar for one marked retryable.",
    "Separar hablantes (Separate speakers) is off at the start and is chosen before transcribing. In Transcribir audio o video and in a batch the Hablantes (Speakers) row says No; tapping it opens the Hablantes sheet with the Separar hablantes switch and the credits with and without separating. The choice is remembered. Turned on, the row says Separar, the app tells the voices apart and counts them by itself, and ¿Cuántas personas? (How many people?) is optional: a number is used only if the person picks one, and the row then says Separar · N personas. Audio under 2 minutes starts without separating. Volver a transcribir also has Hablantes. A meeting or a dictation is transcribed without speakers, and its Separar hablantes button after the end does it later, showing its credits first. Each Hablante can then be renamed.",
).joinToString("\n\n")

/**
 * Topic for Tareas, Flujos and Grafo, with one paragraph each on creation, the item menu and
 * views, and a last paragraph on hiding them. The task types change what the round check does: it
 * completes a task but records a check in for a Mantener habit. Dejar tasks record relapses from
 * their menu. Export formats differ by module (a Markdown checklist, CSV, and PNG, PDF, JSON or
 * GraphML for the graph) and must agree with EXPORT's last paragraph. The hiding rule, with Notas
 * always on, is repeated in SETTINGS under Navegación.
 */
internal val MODULES = listOf(
    "Tareas (Tasks): the + of the header opens Nueva tarea (New task). Write the title, then the type: Hacer (Do), once. Repetir (Repeat): Cada día, Cada semana, Días laborales or Cada mes. Mantener (Maintain): a habit with a Meta (Goal) and a streak. Dejar (Quit): counts the days without it. Also Vencimiento (Due date), Prioridad (Priority), Recordar (Remind) and Etiquetas (Tags), and the destination, a project or Bandeja de entrada (Inbox). The round check completes a task, or records the check in of a habit. Registrar recaída (Record relapse) is in the menu of a Dejar task. Views: Lista, Tablero, Calendario, Métricas. A task with Medir tiempo (Track time) has Iniciar and Pausar.",
    "A task's ⋯ or long press: Abrir, Posponer, Renombrar, Mover, Fijar, Cambiar tipo, Preguntar a tu IA, Duplicar, Copiar enlace, Exportar (a Markdown checklist) and Eliminar. Projects are listed from the header title, with Nuevo (New), and a project's ⋯ has Configurar and Exportar.",
    "Flujos (Flows): Flujo in the header, or Nuevo flujo in ⋯, starts a flow in three steps. ¿Qué quieres seguir? offers Ventas (Sales), Metas, Proyectos, Resolución, Ciclo and En blanco (Blank). Tarjeta (Card) in the header, or the + of a stage, adds a card. A card moves by long pressing and dragging it, or with Mover a etapa (Move to stage). Views: Tablero, Tabla, Registros, Métricas. A flow's ⋯ › Exportar saves it as CSV, and Configurar has General, Etapas, Campos, Automatizaciones and Datos, with more exports and Importar (CSV).",
    "Grafo (Graph) draws every note, task and card as a dot, joined by links and tags. Filters: Tipo (Type) and Relación (Relation). Tap a dot to open its card. Configurar el grafo (Graph settings) has Exportar el grafo as PNG, PDF, JSON or GraphML, and Exportar las notas que ves (Export the notes you see) as one document in PDF, Word, Markdown or text.",
    "Tareas, Flujos and Grafo can be hidden in Configuración › General › Navegación. Notas is always on.",
).joinToString("\n\n")

/**
 * Assistant topic, and the one full list of local_action names, grouped by what they do. The names
 * are identifiers rather than on-screen labels, so they stay in English with underscores. They
 * must match the names used elsewhere: open_export in EXPORT, list_processes and retry_process in
 * RECORDINGS, and get_usage in SETTINGS. The list names read_app_guide as this manual. The last
 * paragraph restates the actions in plain words, so adding or removing an action means changing
 * both the list and that summary. Changes to a note's text or title are stated as always shown as
 * a diff first, and the list repeats this for propose_edit and set_title.
 */
internal val ASSISTANT = listOf(
    "Open the assistant with Pregúntale a tu IA (Ask your AI) in the bottom bar, with Preguntar a tu IA in the menu of a note, a folder or a task, or Pedir ayuda a tu IA on a card. From a note it reads that note. From a folder it works on that folder.",
    "The chat's ⋯ (Chat actions): Nuevo chat, Guardar como nota (Save as note: saves the chat as a note and opens it in front, and tapping it again on the same chat opens that note; if that note was deleted or sent to Papelera, it makes a new one), Ramificar (Branch), Renombrar, Fijar hilo, Leer todo, Compactar, Copiar todo, Exportar (the chat as a file) and Eliminar. Chats (the history) lists the other chats.",
    "Permissions, in Modelo y permisos (Model and permissions) from the engine chip of the composer: Solo leer (Read only), Pedir aprobación (Ask for approval, the default) and Acceso total (Full access). Changes to a note's text or title are always reviewed with a diff before they apply. The engines are Basic, the default, and High, under Razonamiento (Reasoning), with the credits left.",
    "The + of the composer, Adjuntar (Attach), adds a text file, an image, a PDF or a link. @ (Mencionar, Mention) brings a note, task or card into the chat.",
    "The actions of local_action by what they do. Read: read_note, read_notes, search_notes, search_in_note, list_notes, list_titles, workspace_map, list_folders, list_tags, list_versions, list_relations, list_trash, list_attachments, read_attachment, read_tool_result, list_chats, get_chat, get_activity, get_preferences, get_usage (plan and credits), list_processes (the jobs of Actividad), discover_actions, web_search and read_app_guide (this manual). Notes and folders: create_note, duplicate_note, extract_note, propose_edit and set_title (always reviewed), move_note, trash_note, restore_note, tag_note, untag_note, save_version, relate_notes, unrelate_notes, create_folder, rename_folder, move_folder, trash_folder, restore_folder. Screens: open_note and open_export. Tasks: list_tasks, get_task, list_projects, create_task, update_task, complete_task, trash_task, restore_task, create_project. Flows: list_flows, list_cards, get_card, create_card, update_card, move_card, trash_card, restore_card, create_activity, complete_activity. Chats: create_chat, rename_chat, trash_chat, save_chat, merge_chats. Buttons with offer_app_actions: transcribe_file, retry_process and feedback.",
    "What the assistant does with actions: read and search notes and folders, create notes, folders, tasks, projects, cards and activities, move, tag, trash or restore them, propose edits, open a note (open_note), open Export of a note or a folder (open_export), and offer buttons to transcribe a file, retry a failed job or send an idea or report.",
).joinToString("\n\n")

/**
 * Settings topic: how to reach Configuración, its groups, appearance, plan and feedback. The skin
 * names are on-screen labels, listed in full and left untranslated. The plan paragraph gives two
 * outcomes for changing plan, depending on what the page shows. It also says get_usage reads plan
 * and credits, as ASSISTANT states. Navegación here is the same switch MODULES describes. Enviar
 * idea o reporte matches the account menu in OVERVIEW and the feedback button in ASSISTANT.
 */
internal val SETTINGS = listOf(
    "Configuración (Settings): tap the account picture in the header, or the account at the foot of the side panel, then Configuración. Groups: Voz (Voice), Escritura e IA (Writing and AI), Widget and General. Buscar en Configuración (Search Settings) finds a setting.",
    "Apariencia (Appearance): Piel (Skin) with Original, Canopy, Rose Atelier, Midnight Navy, Signal Orange, Code Deck and Manga Margin, the tone Claro, Oscuro or Sistema (Light, Dark, System) and Contraste y movimiento. General: Idioma de la app (App language) and Navegación, where Tareas, Flujos and Grafo are shown or hidden.",
    "Plan and credits: the account menu has Plan y créditos (Plan and credits), and Configuración › Cuenta y plan shows the plan, when it renews, the credits left, Historial de gastos (Spending history), Cuánto cuesta cada acción (What each action costs) and Tu uso (Your usage). Changing plan is done from what that page shows: Comparar (Compare) opens the plans page, or the page says to go to notesapp.example in the browser. get_usage reads the plan and credits.",
    "Enviar idea o reporte (Send an idea or report) is in the account menu, with Idea and Reporte (Report), images and the error log. Reportar (Report) on an answer reports that answer.",
).joinToString("\n\n")
