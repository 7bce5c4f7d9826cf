/*
 * Holds the user-facing text of the tasks interface as enum constants, each carrying the same
 * message in Spanish (es) and English (en). Code reaches a message through the constant name and
 * reads one of the two properties, so the name is the key, not the text, and several names do not
 * match their English text. Most entries are fixed labels. A few are java.util format patterns
 * with %d, %s or positional specifiers that must be filled with arguments of the right type.
 * Lowercase entries without placeholders are fragments that read as part of a longer phrase.
 */
package com.alrerix.android.ui

/**
 * The constructor has no defaults, so every new constant must supply both texts, Spanish first and
 * then English.
 */
enum class TT(val es: String, val en: String) {
    Tasks("Tareas", "Tasks"),
    Personal("Personal", "Personal"),
    Projects("Proyectos", "Projects"),
    Inbox("Bandeja de entrada", "Inbox"),
    /**
     * All and AllShort carry the same meaning in a long and a short form.
     */
    All("Todas las tareas", "All tasks"),
    AllShort("Todas", "All"),
    List("Lista", "List"),
    Board("Tablero", "Board"),
    Calendar("Calendario", "Calendar"),
    Metrics("Métricas", "Metrics"),
    Due("Vencimiento", "Due date"),
    /**
     * Filter carries the text Filters, while Filters carries Filter and sort, so these names are
     * swapped against their English text.
     */
    Filter("Filtros", "Filters"),
    Filters("Filtrar y ordenar", "Filter and sort"),
    State("Estado", "Status"),
    Type("Tipo", "Type"),
    Priority("Prioridad", "Priority"),
    Date("Fecha", "Date"),
    Assignee("Responsable", "Assignee"),
    Sort("Orden", "Sort"),
    Group("Agrupar por", "Group by"),
    Project("Proyecto", "Project"),
    /**
     * The constant is named None, and TT.None is this label, unrelated to any null or absent
     * value.
     */
    None("Ninguno", "None"),
    Clear("Limpiar", "Clear"),
    SearchIn("Buscar en", "Search in"),
    Today("Hoy", "Today"),
    Tomorrow("Mañana", "Tomorrow"),
    Yesterday("Ayer", "Yesterday"),
    Week("Semana", "Week"),
    ThisWeek("Esta semana", "This week"),
    Later("Más adelante", "Later"),
    NoDate("Sin fecha", "No date"),
    Overdue("Vencidas", "Overdue"),
    Pending("Pendientes", "Pending"),
    Completed("Completadas", "Completed"),
    /**
     * Do, Repeat, Maintain and Quit are the four task type labels. HintType and the DoHint to
     * QuitHint entries describe the same four, so changing one set means updating the others.
     */
    Do("Hacer", "Do"),
    Repeat("Repetir", "Repeat"),
    Maintain("Mantener", "Maintain"),
    Quit("Dejar", "Quit"),
    NewTask("Nueva tarea", "New task"),
    NewHabit("Nuevo hábito", "New habit"),
    CreateTask("Crear tarea", "Create task"),
    CreateHabit("Crear hábito", "Create habit"),
    Title("Título", "Title"),
    High("Alta", "High"),
    Medium("Media", "Medium"),
    Low("Baja", "Low"),
    /**
     * Despite its name, Normal reads No priority in English.
     */
    Normal("Sin prioridad", "No priority"),
    Reminder("Recordatorio", "Reminder"),
    Track("Medir tiempo", "Track time"),
    Billable("Facturable", "Billable"),
    Tags("Etiquetas", "Tags"),
    Goal("Meta", "Goal"),
    Period("Período", "Period"),
    Starts("Empieza", "Starts"),
    Days("Días", "Days"),
    Daily("Cada día", "Daily"),
    Weekly("Cada semana", "Weekly"),
    /**
     * The constant is Workdays, but its English text is Weekdays.
     */
    Workdays("Días laborales", "Weekdays"),
    Monthly("Cada mes", "Monthly"),
    Month("Mes", "Month"),
    Open("Abrir", "Open"),
    Rename("Renombrar", "Rename"),
    Move("Mover", "Move"),
    Duplicate("Duplicar", "Duplicate"),
    Cut("Cortar", "Cut"),
    Copy("Copiar", "Copy"),
    Pin("Fijar", "Pin"),
    Unpin("Desfijar", "Unpin"),
    /**
     * Link copies a link. AddLink carries the English label Link, and Links is the plural heading.
     */
    Link("Copiar enlace", "Copy link"),
    Snooze("Posponer", "Snooze"),
    ChangeType("Cambiar tipo", "Change type"),
    AI("Preguntar a tu IA", "Ask your AI"),
    Delete("Eliminar", "Delete"),
    Close("Cerrar", "Close"),
    Back("Volver", "Back"),
    More("Más", "More"),
    Select("Seleccionar", "Select"),
    /**
     * Selected has no placeholder and starts lowercase, so any count shown with it is joined
     * outside this text.
     */
    Selected("seleccionadas", "selected"),
    Complete("Completar", "Complete"),
    Reopen("Reabrir", "Reopen"),
    Trash("Papelera", "Trash"),
    Restore("Restaurar", "Restore"),
    Undo("Deshacer", "Undo"),
    ViewTrash("Ver papelera", "View trash"),
    Paste("Pegar aquí", "Paste here"),
    /**
     * Copied is likewise a lowercase fragment with no count slot.
     */
    Copied("tareas copiadas", "copied tasks"),
    Export("Exportar", "Export"),
    Configure("Configurar", "Configure"),
    New("Nuevo", "New"),
    Pinned("Fijados", "Pinned"),
    Mirrors("De tus flujos", "From your flows"),
    Mirror("espejo", "mirror"),
    ToDo("Por hacer", "To do"),
    Active("En curso", "In progress"),
    Review("En revisión", "In review"),
    Blocked("Bloqueada", "Blocked"),
    /**
     * Done and Ready both read Done in English but differ in Spanish, so the two cannot be merged
     * without changing the Spanish screens.
     */
    Done("Hecha", "Done"),
    Waiting("En espera", "Waiting"),
    Timer("Temporizador", "Timer"),
    Pause("Pausar", "Pause"),
    Start("Iniciar", "Start"),
    Origin("Origen", "Origin"),
    You("Tú", "You"),
    Links("Vínculos", "Links"),
    AddLink("Vincular", "Link"),
    /**
     * Log is shown as Journal in English.
     */
    Log("Bitácora", "Journal"),
    History("Historial", "History"),
    Write("Escribe, dicta o pídele algo a tu IA…", "Write, dictate or ask your AI…"),
    Offline(
        "Sin conexión. Tus cambios quedan en este teléfono",
        "Offline. Your changes stay on this phone"
    ),
    SyncIssue("Hay cambios pendientes de resolver", "Some changes need attention"),
    Permission(
        "Activa notificaciones y alarmas exactas para que los recordatorios lleguen a la hora justa",
        "Enable notifications and exact alarms so reminders arrive right on time"
    ),
    Grant("Configurar permisos", "Configure permissions"),
    General("General", "General"),
    Types("Tipos", "Types"),
    States("Estados", "Statuses"),
    Fields("Campos", "Fields"),
    Time("Tiempo", "Time"),
    Automations("Automatizaciones", "Automations"),
    InitialView("Vista inicial", "Default view"),
    AddState("Agregar estado", "Add status"),
    Limit("Límite", "Limit"),
    Color("Color", "Color"),
    AddField("Agregar campo", "Add field"),
    Visible("Visible", "Visible"),
    Rate("Tarifa por hora", "Hourly rate"),
    RemindTime("Recordar registrar tiempo al completar", "Remind to record time on completion"),
    Save("Guardar", "Save"),
    Quarter("Trimestre", "Quarter"),
    Year("Año", "Year"),
    Day("Día", "Day"),
    Prev("Anterior", "Previous"),
    Next("Siguiente", "Next"),
    NonBillable("No facturable", "Non billable"),
    Habits("Hábitos y recaídas", "Habits and relapses"),
    Streak("Racha", "Streak"),
    /**
     * This is a %d pattern and must be formatted with an Int. For example, 5 gives 5 day streak
     * and Racha de 5 días, while passing a String throws IllegalFormatConversionException.
     */
    StreakDays("Racha de %d días", "%d day streak"),
    DueShort("Vence", "Due"),
    RemindShort("Recordar", "Remind"),
    /**
     * TimesPer is a middle fragment: a count goes before it and a period word goes after it.
     */
    TimesPer("veces por", "times per"),
    NoReminder("Sin recordatorio", "No reminder"),
    EditGoal("Editar", "Edit"),
    /**
     * %s takes preformatted text, so 12 gives Project goal: 12 completed a month, and any number
     * formatting happens before the call.
     */
    GoalLine("Meta del proyecto: %s completadas al mes", "Project goal: %s completed a month"),
    NoGoal("Este proyecto aún no tiene meta", "This project has no goal yet"),
    BillablePlural("facturables", "billable"),
    /**
     * This needs an Int, so 40 gives Show 40 tasks. The plural does not change for 1 in either
     * language, so 1 gives Show 1 tasks.
     */
    ShowTasks("Ver %d tareas", "Show %d tasks"),
    Dictate(
        "Dictar la tarea",
        "Dictate the task"
    ),
    LinkPick("Vincular con", "Link with"),
    Note("Nota", "Note"),
    Task("Tarea", "Task"),
    Card("Tarjeta", "Card"),
    NoLinks("Sin vínculos todavía", "No links yet"),
    LinkWaiting("Se vincula al sincronizar", "Links once synced"),
    MovedTo("Movida a %s", "Moved to %s"),
    /**
     * LimitIs needs an Int, so 3 gives The limit is 3.
     */
    LimitIs("El límite es %d", "The limit is %d"),
    LogEmpty("Sin apuntes todavía", "No entries yet"),
    HistoryFailed(
        "No se pudo cargar lo que se hizo en otros dispositivos. Lo de este teléfono sí se ve",
        "Could not load what was done on other devices. What this phone did is shown"
    ),
    ReplacesCard(
        "Esta tarea ya pertenece a una tarjeta. Vincular otra tarjeta la reemplaza",
        "This task already belongs to a card. Linking another card replaces it"
    ),
    FromPhone("En este teléfono", "On this phone"),
    CleanDays("días sin recaer", "days without relapse"),
    Average("promedio", "average"),
    Empty("No hay tareas en esta vista", "No tasks in this view"),
    Search("Buscar tareas", "Search tasks"),
    Desc("Descendente", "Descending"),
    HintState("En qué estado está la tarea", "Where the task stands"),
    HintType("Hacer, Repetir, Mantener o Dejar", "Do, Repeat, Maintain or Quit"),
    HintPriority("Qué tan urgente es", "How urgent it is"),
    HintDate("Para cuándo hay que terminarla", "When it has to be done"),
    HintAssignee("A quién está asignada. Escribe parte del nombre", "Who it is assigned to. Type part of the name"),
    Alphabetic("Alfabético", "Alphabetic"),
    Manual("Manual", "Manual"),
    Relapse("Registrar recaída", "Record relapse"),
    Checkin("Registrar cumplimiento", "Record check in"),
    Up("Subir", "Move up"),
    Down("Bajar", "Move down"),
    MoveFlowTask(
        "Esta tarea pertenece a su Flujo y no cambia de proyecto",
        "This task belongs to its Flow and does not change project"
    ),
    PickProject("Elige un proyecto para configurarlo", "Pick a project to configure it"),
    MirrorReadonly(
        "Este proyecto se configura desde su Flujo",
        "Configure this project from its Flow"
    ),
    DeleteProject("Eliminar proyecto", "Delete project"),
    TaskTrash("Tarea en la Papelera", "Task in Trash"),
    AddAt("Tarea a esa hora", "Task at this time"),
    /**
     * The time text is inserted as given, so 09:30 gives Task at 09:30.
     */
    AddAtHour("Tarea a las %s", "Task at %s"),
    Retry("Reintentar", "Retry"),
    KeepCopy("Conservar como tarea nueva", "Keep as a new task"),
    RemoveLink("Eliminar enlace", "Delete link"),
    OpenLink("Abrir vínculo", "Open link"),
    /**
     * The 2000 is literal in both texts. Nothing here ties it to a count, so a different cap needs
     * both strings edited.
     */
    PartialCatalog(
        "Se muestra un máximo de 2000 tareas. Las demás se conservan",
        "Up to 2000 tasks are shown. The others are preserved"
    ),
    Less("Menos", "Less"),
    Changed("Cambio guardado", "Change saved"),
    Purge("Eliminar definitivamente", "Delete forever"),
    PurgeConfirm(
        "Se eliminará para siempre en todos tus dispositivos. No se puede deshacer",
        "It will be deleted forever on all your devices. This cannot be undone"
    ),
    Cancel("Cancelar", "Cancel"),
    FieldType("Tipo de campo", "Field type"),
    FieldText("Texto", "Text"),
    FieldLongText("Texto largo", "Long text"),
    FieldNumber("Número", "Number"),
    SystemField(
        "Los campos del sistema no se pueden eliminar",
        "System fields cannot be deleted"
    ),
    FieldDeleted("Campo eliminado", "Field deleted"),
    Value("Valor", "Value"),
    /**
     * UseExisting and CreateAsNew, right after this entry, are the two choices this message
     * offers.
     */
    AmbiguousProject(
        "Un proyecto creado sin señal tiene el mismo nombre que uno de tu cuenta. Elige qué hacer",
        "A project created offline has the same name as one in your account. Choose what to do"
    ),
    UseExisting("Usar el existente", "Use the existing one"),
    CreateAsNew("Crear como proyecto nuevo", "Create as a new project"),
    TypeTitle("Tipo de tarea", "Task type"),
    DoHint("Una vez, con fecha si quieres", "Once, with a date if you want"),
    RepeatHint("Cada día, semana o mes", "Every day, week or month"),
    MaintainHint("Un hábito con meta y racha", "A habit with a goal and a streak"),
    QuitHint("Algo que quieres dejar, cuenta días", "Something you want to quit, counts the days"),
    ThisSaturday("Este sábado", "This Saturday"),
    NextMonday("Próx. lunes", "Next Monday"),
    InSevenDays("En 7 días", "In 7 days"),
    RemoveValue("Quitar", "Remove"),
    /**
     * Hour shows Time in English, the same English text as the Time constant, whose Spanish is
     * Tiempo rather than Hora.
     */
    Hour("Hora", "Time"),
    NoTime("Sin hora", "No time"),
    PrevWeek("Semana anterior", "Previous week"),
    NextWeek("Semana siguiente", "Next week"),
    InOneHour("En 1 hora", "In 1 hour"),
    AtDue("Al vencer", "When due"),
    MoreProperties("Más propiedades", "More properties"),
    TaskProperties("Propiedades de la tarea", "Task properties"),
    WriteTag("Escribir etiqueta", "Type a tag"),
    WriteName("Escribir nombre", "Type a name"),
    NoAssignee("Sin responsable", "No assignee"),
    Ready("Listo", "Done"),
    Here("Aquí", "Here"),
    /**
     * Positional specifiers fix the argument order in both languages: an Int first, then text. So
     * 3 and week give Goal 3 per week. The backslash keeps Kotlin from treating $d as a string
     * template.
     */
    GoalValue("Meta %1\$d por %2\$s", "Goal %1\$d per %2\$s"),
    StartsValue("Empieza %s", "Starts %s"),
    Destination("Destino", "Destination"),
    CurrentView("Vista actual", "Current view"),
    /**
     * The example number uses a dot as the decimal separator in both languages.
     */
    InvalidNumber(
        "Escribe un número, por ejemplo 1250.50",
        "Type a number, for example 1250.50"
    ),
    NoProject("Sin proyecto", "No project"),
    MorePropertiesActivity(
        "Más propiedades y actividad",
        "More properties and activity"
    ),
}
