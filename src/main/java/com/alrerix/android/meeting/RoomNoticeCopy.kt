/*
 * Text of one notice: a title, a nullable body and action labels.
 */
package com.alrerix.android.meeting

import com.alrerix.android.flows.tr
import com.alrerix.android.ui.Distribution
import com.alrerix.android.ui.playPlanWebSentence

/*
 * Turns a kind of meeting notice, the meeting platform and a few string arguments into the title,
 * the optional body and the ordered button labels shown to the user. Every text is given in
 * Spanish and in English through tr. roomNoticeCopy is the entry point. It first works out the app
 * name, a blank-filtered first argument, and the plan button and web sentence that depend on play.
 * Then one when branch per RoomNotice builds the copy through roomNoticeCopyOf. The microphone
 * branch takes its buttons from micFixes, so its labels follow the same fix list, and nothing is
 * kept between calls.
 */
/** El texto de un aviso: título, texto opcional y botones. */
data class RoomNoticeCopy(val title: String, val body: String?, val actions: List<String>)

/** Arma un aviso con su título, el texto si lo hay y los botones en orden. */
private fun roomNoticeCopyOf(title: String, body: String? = null, vararg actions: String) =
    RoomNoticeCopy(title, body, actions.toList())

/** El nombre de la app que da nombre al aviso. */
fun meetingAppName(platform: MeetingPlatform): String =
    when (platform) {
        /**
         * Only MEET gets its own name here. Every other platform value falls to the else branch,
         * so a newly added platform shows the second name until it gets a branch of its own.
         */
        MeetingPlatform.MEET -> "Meet"
        else -> "Zoom"
    }

/**
 * Los arreglos que ofrece el aviso de micrófono, según el origen del fallo ([args] 0) y si además
 * hay que revisar los ajustes de Android ([args] 1 es "switch").
 */
fun micFixes(args: List<String>): List<MicFix> =
    when (args.firstOrNull()) {
        "noButton", "none" -> listOf(MicFix.RETRY)
        "leftOff" -> listOf(MicFix.TURN_ON)
        "source" -> listOfNotNull(
            MicFix.TURN_ON, MicFix.RETRY, MicFix.SETTINGS.takeIf { args.getOrNull(1) == "switch" }
        )
        else -> listOf(MicFix.TURN_ON, MicFix.RETRY)
    }

/**
 * Escribe los avisos de la reunión. [args] son los datos del aviso: nombre, contador, minutos,
 * nivel o modo.
 */
fun roomNoticeCopy(
    notice: RoomNotice,
    platform: MeetingPlatform,
    args: List<String> = emptyList(),
    play: Boolean = Distribution.play,
): RoomNoticeCopy {
    // The app name is computed once. It is then passed to tr as the value for {0} in every branch
    // whose text names the meeting app.
    val app = meetingAppName(platform)
    // arg is the first argument, with blank values turned into null, so an empty or
    // whitespace-only first argument acts like a missing one. For example, args ["  "] makes
    // RECHAZO use its shorter body and CREDITOS use its default "10". Branches that test the
    // second argument read args directly, and that value is not filtered this way.
    val arg = args.firstOrNull()?.takeIf(String::isNotBlank)
    // Fuera de Play se ofrece el botón de planes; en Play solo se añade la frase de la web, si la hay.
    val planes = if (play) emptyArray() else arrayOf(tr("Ver planes", "See plans"))
    // linkPlanes is either empty or the web sentence with one leading space. Appending it to a
    // body that ends in a period keeps one space between the two sentences. When
    // playPlanWebSentence returns null, the body is left unchanged.
    val linkPlanes = playPlanWebSentence(play)?.let { " $it" }.orEmpty()

    // This when is the returned value and has no else branch, so it must cover every RoomNotice
    // value. Adding a notice without adding a branch here stops the code from compiling.
    return when (notice) {
        // These notices pass only a title. Through the defaults of roomNoticeCopyOf, body stays
        // null and the button list is empty.
        RoomNotice.SILENCIO -> roomNoticeCopyOf(tr("Te silenciaste", "You muted yourself"))
        RoomNotice.CAMARA -> roomNoticeCopyOf(tr("Apagaste la cámara", "You turned off your camera"))
        RoomNotice.SOLO -> roomNoticeCopyOf(tr("Estás solo o nadie habla", "You are alone or nobody is talking"))
        RoomNotice.SIN_MICRO -> roomNoticeCopyOf(tr("Entraste sin micrófono", "You joined without a microphone"))
        RoomNotice.ANFITRION -> roomNoticeCopyOf(tr("El anfitrión te silenció", "The host muted you"))
        RoomNotice.PAUSA -> roomNoticeCopyOf(tr("Pausaste la grabación", "You paused the recording"))
        RoomNotice.WEBINAR -> roomNoticeCopyOf(tr("Es un webinar", "It is a webinar"))
        RoomNotice.CAM_PAUSADA -> roomNoticeCopyOf(
            tr("Tu cámara se pausa en la ventana chica", "Your camera pauses in the small window")
        )

        // When the first argument is exactly "othersOnly", takeUnless gives null and the elvis
        // picks the title that leaves out the user's voice. Any other value, or none, keeps the
        // longer title.
        RoomNotice.PRIMERA_VOZ -> roomNoticeCopyOf(
            tr(
                "Ya se graba a los demás y tu voz",
                "The others and your voice are being recorded"
            ).takeUnless { arg == "othersOnly" }
                ?: tr("Ya se graba a los demás", "The others are being recorded")
        )
        // The second positional string becomes the body, and no buttons follow.
        RoomNotice.RESUELTO -> roomNoticeCopyOf(
            tr("Listo, ya se graba tu voz", "Done, your voice is being recorded"),
            tr("Lo grabado mientras tanto está a salvo.", "What was recorded meanwhile is safe."),
        )
        // Because body comes before the vararg actions, any notice with a button must also pass a
        // body. A second string alone would become the body, not a button.
        RoomNotice.PERMISO_DADO -> roomNoticeCopyOf(
            tr("Listo, ya tienes el micrófono", "Done, you have the microphone"),
            tr("Vuelve a abrir la reunión para que te oigan.", "Open the meeting again so they hear you."),
            tr("Volver a abrir", "Open again"),
        )

        // RECHAZO and SIN_ANFITRION share their title and their two buttons, retry first and then
        // record with the microphone. With a count as first argument, such as "3", the body opens
        // with "asked 3 times". Without one, the body starts directly with the advice.
        RoomNotice.RECHAZO -> roomNoticeCopyOf(
            tr("{0} no te dejó entrar", "{0} did not let you in", app),
            if (arg != null) {
                // The count is passed to {0} as received. It is shown as text with no number
                // check, so any non-blank first argument appears in the sentence.
                tr(
                    "Se pidió {0} veces. Vuelve a intentarlo, o graba lo que oye el micrófono del teléfono, como la reunión en otro aparato.",
                    "Alrerix asked {0} times. Try again, or record what the phone's microphone hears, such as the meeting on another device.",
                    arg
                )
            } else {
                // This is used when the first argument is missing or blank.
                tr(
                    "Vuelve a intentarlo, o graba lo que oye el micrófono del teléfono, como la reunión en otro aparato.",
                    "Try again, or record what the phone's microphone hears, such as the meeting on another device.",
                )
            },
            tr("Volver a intentar", "Try again"),
            tr("Grabar con el micrófono", "Record with the microphone"),
        )
        // The title is the same text as in RECHAZO. The body instead asks the user to retry once
        // the organizer is in the meeting.
        RoomNotice.SIN_ANFITRION -> roomNoticeCopyOf(
            tr("{0} no te dejó entrar", "{0} did not let you in", app),
            if (arg != null) {
                // The same count rule as in RECHAZO applies: a non-blank first argument is
                // inserted as the number of requests.
                tr(
                    "Se pidió {0} veces. Vuelve a intentarlo cuando quien organiza esté dentro, o graba lo que oye el micrófono del teléfono.",
                    "Alrerix asked {0} times. Try again once the organizer is in, or record what the phone's microphone hears.",
                    arg
                )
            } else {
                tr(
                    "Vuelve a intentarlo cuando quien organiza esté dentro, o graba lo que oye el micrófono del teléfono.",
                    "Try again once the organizer is in, or record what the phone's microphone hears.",
                )
            },
            tr("Volver a intentar", "Try again"),
            tr("Grabar con el micrófono", "Record with the microphone"),
        )

        // PAUSADA and MOTOR_FALLA share the same body and the single record-my-voice button. Only
        // their titles differ.
        RoomNotice.PAUSADA -> roomNoticeCopyOf(
            tr("Por ahora {0} no se puede abrir aquí", "For now {0} cannot open here", app),
            tr("Puedes grabar tu voz mientras tanto.", "You can record your voice meanwhile."),
            tr("Grabar mi voz", "Record my voice"),
        )
        // {0} in both the title and the body is filled with the app name, so the same update
        // button fits either platform.
        RoomNotice.VIEJO -> roomNoticeCopyOf(
            tr("Actualiza Alrerix para seguir entrando a {0}", "Update Alrerix to keep joining {0}", app),
            tr("{0} ya no admite esta versión.", "{0} no longer accepts this version.", app),
            tr("Actualizar", "Update"),
        )
        // Two buttons are given, update first and record my voice second. SIN_MOTOR keeps the same
        // labels in the same order.
        RoomNotice.WEBVIEW_VIEJO -> roomNoticeCopyOf(
            tr("Tu teléfono necesita actualizar el visor web de Android", "Your phone needs to update the Android web viewer"),
            tr("Sin eso no se puede abrir {0} aquí.", "Without it {0} cannot open here.", app),
            tr("Actualizar", "Update"),
            tr("Grabar mi voz", "Record my voice"),
        )
        RoomNotice.MOTOR_FALLA -> roomNoticeCopyOf(
            tr("{0} no pudo abrirse aquí", "{0} could not open here", app),
            tr("Puedes grabar tu voz mientras tanto.", "You can record your voice meanwhile."),
            tr("Grabar mi voz", "Record my voice"),
        )
        // The body offers both ways out, and the buttons follow that sentence's order: update,
        // then record.
        RoomNotice.SIN_MOTOR -> roomNoticeCopyOf(
            tr("Esta versión no abre {0} por dentro", "This version does not open {0} inside", app),
            tr("Actualiza para grabar a todos, o graba tu voz.", "Update to record everyone, or record your voice."),
            tr("Actualizar", "Update"),
            tr("Grabar mi voz", "Record my voice"),
        )
        // CIFRADO names the app in its body. CIFRADO_MEET never uses app, so its text is the same
        // whatever platform is passed.
        RoomNotice.CIFRADO -> roomNoticeCopyOf(
            tr("Esta reunión tiene cifrado de extremo a extremo", "This meeting has end-to-end encryption"),
            tr("{0} no deja entrar desde una página. Puedes grabar tu voz.", "{0} does not let you in from a page. You can record your voice.", app),
            tr("Grabar mi voz", "Record my voice"),
        )
        RoomNotice.CIFRADO_MEET -> roomNoticeCopyOf(
            tr("Esta reunión tiene cifrado especial", "This meeting has special encryption"),
            tr("Desde aquí no se puede entrar. Puedes grabar tu voz.", "You cannot join from here. You can record your voice."),
            tr("Grabar mi voz", "Record my voice"),
        )

        // The sign-in notices from CUENTA to CAPTCHA carry no buttons. Their bodies point the user
        // to the page below instead.
        RoomNotice.CUENTA -> roomNoticeCopyOf(
            tr("{0} pide iniciar sesión para esta reunión", "{0} asks you to sign in for this meeting", app),
            tr("Inicia sesión abajo con la cuenta invitada.", "Sign in below with the invited account."),
        )
        RoomNotice.AUTORIZADOS -> roomNoticeCopyOf(
            tr("Esta reunión solo deja entrar a cuentas invitadas", "This meeting only lets invited accounts in"),
            tr("Inicia sesión con el correo de tu invitación.", "Sign in with the email of your invitation."),
        )
        RoomNotice.SOLO_INVITADOS_MEET -> roomNoticeCopyOf(
            tr("Esta reunión solo admite cuentas invitadas", "This meeting only accepts invited accounts"),
            tr("Inicia sesión abajo.", "Sign in below."),
        )
        // The title fills {0} with the app name. The body suggests the email and password route
        // instead.
        RoomNotice.SSO_BLOQUEADO -> roomNoticeCopyOf(
            tr("{0} quiere abrir el acceso de tu empresa y aquí no se puede", "{0} wants to open your company sign-in and it cannot open here", app),
            tr("Entra con correo y contraseña.", "Sign in with email and password."),
        )
        RoomNotice.GOOGLE_BLOQUEADO -> roomNoticeCopyOf(
            tr("Google no dejó iniciar sesión aquí", "Google did not let you sign in here"),
            tr("Entra como invitado con tu nombre.", "Join as a guest with your name."),
        )
        // The body says the notice goes away on its own. This function only builds the text and
        // does not remove anything.
        RoomNotice.CAPTCHA -> roomNoticeCopyOf(
            tr("{0} pide comprobar que no eres un robot", "{0} asks you to prove you are not a robot", app),
            tr("Resuélvelo en la página. Este aviso se quita al avanzar.", "Solve it on the page. This notice goes away when you move on."),
        )

        // The first argument fills the code in the title. When it is missing or blank, the title
        // shows no code. The copy button is only a label here.
        RoomNotice.CODIGO_ENTRADA -> roomNoticeCopyOf(
            arg?.let { tr("Código de acceso: {0}", "Passcode: {0}", it) }
                ?: tr("Código de acceso", "Passcode"),
            tr("Venía en tu invitación. {0} te lo va a pedir.", "It came in your invitation. {0} will ask you for it.", app),
            tr("Copiar", "Copy"),
        )
        // NO_ADMITIDO, LLENA, NO_CARGA and REINTENTO end with the same open-again label that
        // PERMISO_DADO uses. Their bodies name that button, so the labels must stay in step.
        RoomNotice.NO_ADMITIDO -> roomNoticeCopyOf(
            tr("No te dejaron entrar", "You were not let in"),
            tr("Pide a quien organiza que te admita y toca Volver a abrir.", "Ask the organizer to admit you and tap Open again."),
            tr("Volver a abrir", "Open again"),
        )
        // There is no button; the body only tells the user that a notice will follow.
        RoomNotice.NO_EMPIEZA -> roomNoticeCopyOf(
            tr("Todavía no empieza", "It has not started yet"),
            tr("Te avisamos cuando entres.", "We will tell you when you are in."),
        )
        // The minutes come from the first argument, defaulting to "20" when it is missing or
        // blank. For example, args ["35"] gives a title with 35 minutes. The buttons are keep
        // waiting, then leave.
        RoomNotice.ESPERA_20 -> roomNoticeCopyOf(
            tr("Llevas {0} minutos esperando", "You have been waiting {0} minutes", arg ?: "20"),
            tr("Todavía no se graba nada ni se usan créditos. ¿Sigues esperando?", "Nothing is recorded yet and no credits are used. Still waiting?"),
            tr("Seguir esperando", "Keep waiting"),
            tr("Salir", "Leave"),
        )
        RoomNotice.LLENA -> roomNoticeCopyOf(
            tr("El anfitrión cerró la entrada", "The host closed the entry"),
            tr("Pídele que la abra y toca Volver a abrir.", "Ask them to open it and tap Open again."),
            tr("Volver a abrir", "Open again"),
        )
        // The only button leads to pasting another link. The title names the app through {0}.
        RoomNotice.NO_EXISTE -> roomNoticeCopyOf(
            tr("{0} dice que esta reunión ya no existe", "{0} says this meeting no longer exists", app),
            tr("Pide un enlace nuevo a quien organiza.", "Ask the organizer for a new link."),
            tr("Pegar otro enlace", "Paste another link"),
        )
        // The 30 seconds figure is fixed in the text and is not taken from args.
        RoomNotice.NO_CARGA -> roomNoticeCopyOf(
            tr("La reunión no cargó", "The meeting did not load"),
            tr("Lleva 30 segundos en blanco.", "It has been blank for 30 seconds."),
            tr("Volver a abrir", "Open again"),
        )

        // SIN_INTERNET and RED_BLOQUEA share the retry label. The SIN_INTERNET body asks the user
        // to tap that same label.
        RoomNotice.SIN_INTERNET -> roomNoticeCopyOf(
            tr("Sin internet no se puede entrar a la reunión", "Without internet you cannot join the meeting"),
            tr("Conéctate y toca Reintentar.", "Connect and tap Try again."),
            tr("Reintentar", "Try again"),
        )
        RoomNotice.RED_BLOQUEA -> roomNoticeCopyOf(
            tr("Tu red bloquea la reunión", "Your network blocks the meeting"),
            tr("Cambia a datos móviles o a otra red.", "Switch to mobile data or another network."),
            tr("Reintentar", "Try again"),
        )

        // AUDIO and ENTRAR_AUDIO both fill {0} in the title with the app name. Each offers one
        // button to join or reconnect the audio.
        RoomNotice.AUDIO -> roomNoticeCopyOf(
            tr("Saliste del audio de {0}", "You left the {0} audio", app),
            tr("No se está grabando a nadie. Vuelve a conectarlo para seguir.", "Nobody is being recorded. Connect it again to go on."),
            tr("Conectar el audio", "Connect the audio"),
        )
        RoomNotice.ENTRAR_AUDIO -> roomNoticeCopyOf(
            tr("{0} pide entrar al audio", "{0} asks you to join the audio", app),
            tr("Sin eso no se oye ni se graba a los demás.", "Without it the others are neither heard nor recorded."),
            tr("Entrar al audio", "Join the audio"),
        )
        // ALTAVOZ and BLUETOOTH each offer one button. The BLUETOOTH body quotes its button label
        // word for word.
        RoomNotice.ALTAVOZ -> roomNoticeCopyOf(
            tr("Ahora suena por el altavoz", "It now plays on the speaker"),
            tr("Se desconectaron tus audífonos.", "Your headphones were disconnected."),
            tr("Cambiar", "Change"),
        )
        RoomNotice.BLUETOOTH -> roomNoticeCopyOf(
            tr("Se conectaron tus audífonos", "Your headphones connected"),
            tr("Si los demás no te oyen bien, acerca el teléfono o toca Usar mis audífonos.", "If the others cannot hear you well, bring the phone closer or tap Use my headphones."),
            tr("Usar mis audífonos", "Use my headphones"),
        )

        // This notice has no button. The title names the app, and the body separates this choice
        // from the one in Settings.
        RoomNotice.MICRO_ELEGIDO -> roomNoticeCopyOf(
            tr("En esta reunión, el micrófono lo elige {0}", "In this meeting, {0} picks the microphone", app),
            tr("El que elegiste en Configuración sirve para dictar.", "The one you chose in Settings is for dictation."),
        )

        // The notices from VOLUMEN to OTRA_LLAMADA give information only: a title and a body, with
        // no buttons.
        RoomNotice.VOLUMEN -> roomNoticeCopyOf(
            tr("Tu volumen está en cero", "Your volume is at zero"),
            tr("No oirás a los demás, pero sí se graban.", "You will not hear the others, but they are recorded."),
        )
        RoomNotice.BAJA -> roomNoticeCopyOf(
            tr("Tu voz llega muy baja", "Your voice arrives very low"),
            tr("Acerca el teléfono.", "Bring the phone closer."),
        )
        RoomNotice.LLAMADA -> roomNoticeCopyOf(
            tr("Estás en una llamada", "You are on a call"),
            tr("La reunión no te oye hasta que cuelgues. Lo grabado está a salvo.", "The meeting cannot hear you until you hang up. What was recorded is safe."),
        )
        RoomNotice.OTRA_LLAMADA -> roomNoticeCopyOf(
            tr("Otra llamada tomó el micrófono", "Another call took the microphone"),
            tr("Cuelga y vuelve a la reunión.", "Hang up and go back to the meeting."),
        )

        // The notices from OTRO_CERCA to BURBUJA are built the same way. REINTENTO alone adds the
        // open-again button.
        RoomNotice.OTRO_CERCA -> roomNoticeCopyOf(
            tr("Parece que hay otro aparato de esta reunión cerca", "Another device of this meeting seems to be nearby"),
            tr("Silencia uno para que no se repitan las palabras.", "Mute one so the words do not repeat."),
        )
        RoomNotice.REINTENTO -> roomNoticeCopyOf(
            tr("Probamos otra vez y sigue sin oírse", "We tried again and it is still not heard"),
            tr("Vuelve a abrir la reunión. Lo grabado está a salvo.", "Open the meeting again. What was recorded is safe."),
            tr("Volver a abrir", "Open again"),
        )
        RoomNotice.BURBUJA -> roomNoticeCopyOf(
            tr("Estás en una reunión", "You are in a meeting"),
            tr("Termínala para dictar.", "End it to dictate."),
        )
        // CAM_SIN_PERMISO, MICRO_SIN_PERMISO and CAM_SISTEMA share the open-settings label.
        // MicFix.SETTINGS also maps to that label in MICRO_SISTEMA.
        RoomNotice.CAM_SIN_PERMISO -> roomNoticeCopyOf(
            tr("Para usar tu cámara, actívala en Ajustes", "To use your camera, turn it on in Settings"),
            tr("Android no le dio permiso a Alrerix.", "Android did not give Alrerix permission."),
            tr("Abrir ajustes", "Open settings"),
        )
        RoomNotice.MICRO_SIN_PERMISO -> roomNoticeCopyOf(
            tr("Para que te oigan, activa el micrófono en Ajustes", "For others to hear you, turn on the microphone in Settings"),
            tr("Android no le dio permiso a Alrerix. Lo que dicen los demás se sigue grabando.", "Android did not give Alrerix permission. What the others say is still recorded."),
            tr("Abrir ajustes", "Open settings"),
        )
        RoomNotice.CAM_SISTEMA -> roomNoticeCopyOf(
            tr("La cámara del teléfono está apagada", "The phone's camera is off"),
            tr("Revisa que Acceso a la cámara esté encendido en los ajustes de privacidad de Android.", "Check that Camera access is on in Android's privacy settings."),
            tr("Abrir ajustes", "Open settings"),
        )
        // There is no button; the body points to the phone's own screenshot.
        RoomNotice.FOTO_FALLA -> roomNoticeCopyOf(
            tr("No se pudo tomar la foto", "The photo could not be taken"),
            tr("La página no dejó copiar su imagen. Usa la captura de pantalla del teléfono.", "The page did not let its image be copied. Use the phone's screenshot."),
        )
        // The reconnect button is the only action. The body states what keeps going meanwhile.
        RoomNotice.CONEXION -> roomNoticeCopyOf(
            tr("Sin conexión", "No connection"),
            tr("El texto en vivo se pausó. Lo que llega se sigue grabando.", "The live text paused. What arrives is still recorded."),
            tr("Reconectar", "Reconnect"),
        )
        RoomNotice.LENTO -> roomNoticeCopyOf(
            tr("Tu internet está lento", "Your internet is slow"),
            tr("Seguimos grabando y transcribimos al final para no afectar tu reunión.", "We keep recording and transcribe at the end so your meeting is not affected."),
        )
        // The data figure is fixed text in both languages and is not taken from args. The button
        // label matches the advice in the body.
        RoomNotice.DATOS -> roomNoticeCopyOf(
            tr("Estás con datos móviles", "You are on mobile data"),
            tr("La transcripción usa unos 115 MB por hora, además de la reunión. Apaga tu cámara para usar menos.", "The transcription uses about 115 MB per hour, on top of the meeting. Turn off your camera to use less."),
            tr("Apagar mi cámara", "Turn off my camera"),
        )
        // The single button offers to stop the other device and continue here.
        RoomNotice.SIN_TEXTO -> roomNoticeCopyOf(
            tr("Otro aparato de tu cuenta está grabando", "Another device of your account is recording"),
            tr("Aquí se guarda, pero no se transcribe en vivo. El texto llega al terminar.", "It is saved here, but not transcribed live. The text arrives at the end."),
            tr("Detener allá y seguir aquí", "Stop there and go on here"),
        )

        // The minutes come from the first argument, defaulting to "10". linkPlanes is appended to
        // the body whatever play is. The buttons come only from planes: none when play is true,
        // and the see-plans button otherwise.
        RoomNotice.CREDITOS -> roomNoticeCopyOf(
            tr("Te quedan {0} minutos de créditos", "You have {0} minutes of credits left", arg ?: "10"),
            tr("Al acabarse sigues grabando. Lo transcribes cuando tengas créditos.", "When they run out you keep recording. You transcribe it when you have credits.") + linkPlanes,
            *planes,
        )
        // SIN_CREDITOS picks its body by play. When play is true, the body waits for credits and
        // gets linkPlanes but no buttons. Otherwise, the body speaks of topping up, linkPlanes is
        // not added, and the see-plans button is shown.
        RoomNotice.SIN_CREDITOS -> roomNoticeCopyOf(
            tr("Se acabaron tus créditos", "Your credits ran out"),
            if (play) {
                // Here play is true, so planes is empty and the web sentence, if any, is the only
                // pointer to plans.
                tr("La grabación sigue y se transcribe cuando tengas créditos.", "The recording goes on and is transcribed when you have credits.") + linkPlanes
            } else {
                // Here play is false, so the see-plans button spread below carries the offer.
                tr("La grabación sigue y se transcribe cuando recargues.", "The recording goes on and is transcribed when you top up.")
            },
            *planes,
        )
        // PLAN_SIN follows the same play split as SIN_CREDITOS: a renewal wording plus linkPlanes,
        // or an upgrade wording plus the see-plans button.
        RoomNotice.PLAN_SIN -> roomNoticeCopyOf(
            tr("Tu plan no incluye más reuniones este mes", "Your plan includes no more meetings this month"),
            if (play) {
                // When play is true, linkPlanes is appended and no buttons follow.
                tr("Se graba todo y se transcribe cuando tu plan se renueve.", "Everything is recorded and transcribed when your plan renews.") + linkPlanes
            } else {
                // When play is false, there is no web sentence, and the see-plans button follows.
                tr("Se graba todo y se transcribe cuando subas de plan.", "Everything is recorded and transcribed when you upgrade.")
            },
            *planes,
        )
        // The single sign-in button matches the body's request to sign in again.
        RoomNotice.SESION -> roomNoticeCopyOf(
            tr("Tu sesión venció", "Your session expired"),
            tr("Tu reunión está guardada. Entra de nuevo para transcribirla.", "Your meeting is saved. Sign in again to transcribe it."),
            tr("Entrar", "Sign in"),
        )

        // The percentage comes from the first argument, defaulting to "15". The Spanish template
        // puts a space before %, and the English one does not.
        RoomNotice.BATERIA -> roomNoticeCopyOf(
            tr("Te queda {0} % de batería", "Battery at {0}%", arg ?: "15"),
            tr("Conecta el cargador para no cortar la reunión. Si se apaga, lo grabado queda a salvo.", "Plug in the charger so the meeting is not cut. If it turns off, what was recorded stays safe."),
        )
        // El primer dato es el nivel de calor, de 1 a 3.
        RoomNotice.CALOR -> when (arg?.toIntOrNull()) {
                // toIntOrNull gives null for a missing, blank or non-numeric first argument. Null
                // and any number outside 1 to 3, such as "0" or "4", fall to the else branch. That
                // branch has its own title and a button label different from levels 1 and 2.
                1 -> roomNoticeCopyOf(
                    tr("El teléfono se está calentando", "The phone is getting warm"),
                    tr("Los demás ven tu video menos fluido para que el teléfono se enfríe. La grabación sigue.", "Your video looks less smooth to others so the phone can cool down. Recording continues."),
                    tr("Apagar cámara", "Turn off camera"),
                )
                // Level 2 keeps the same button as level 1. Only the title and the body wording
                // change.
                2 -> roomNoticeCopyOf(
                    tr("El teléfono está caliente", "The phone is hot"),
                    tr("Los demás ven tu video menos nítido y menos fluido. La grabación sigue.", "Your video looks less sharp and less smooth to others. Recording continues."),
                    tr("Apagar cámara", "Turn off camera"),
                )
                // Level 3 is the only level that reads the second argument.
                3 -> {
                    // Only the exact string "1" counts. "true", "01" or a missing second argument
                    // all give false.
                    val videoAlMinimo = args.getOrNull(1) == "1"
                    if (videoAlMinimo) {
                        // Con el video ya al mínimo solo queda ofrecer apagar la cámara.
                        roomNoticeCopyOf(
                            tr("El teléfono está muy caliente", "The phone is very hot"),
                            tr("Tu video ya está al mínimo. Apagar la cámara es lo que más lo enfría. La grabación sigue.", "Your video is already at its lowest. Turning off the camera cools it the most. Recording continues."),
                            tr("Apagar cámara", "Turn off camera"),
                        )
                    } else {
                        // Without that flag, the level 3 notice has no button at all, unlike every
                        // other heat level.
                        roomNoticeCopyOf(
                            tr("El teléfono está muy caliente", "The phone is very hot"),
                            tr("La grabación sigue y lo grabado está a salvo.", "Recording continues and what was recorded is safe."),
                        )
                    }
                }
                else -> roomNoticeCopyOf(
                    tr("El teléfono se está calentando", "The phone is getting hot"),
                    tr("La grabación sigue y lo grabado está a salvo. Apagar tu cámara un rato lo enfría.", "The recording goes on and what was recorded is safe. Turning your camera off for a while cools it down."),
                    tr("Apagar mi cámara", "Turn off my camera"),
                )
            }

        // The minutes come from the first argument, defaulting to "10" when it is missing or
        // blank.
        RoomNotice.ESPACIO -> roomNoticeCopyOf(
            tr("Te queda espacio para {0} minutos de grabación", "You have room for {0} minutes of recording", arg ?: "10"),
            tr("Libera espacio para no cortarla.", "Free up space so it is not cut."),
            tr("Abrir almacenamiento", "Open storage"),
        )
        // The buttons are keep recording first, then open storage. The body names the first of
        // them.
        RoomNotice.ESPACIO_LLENO -> roomNoticeCopyOf(
            tr("Se acabó el espacio", "The space ran out"),
            tr("La reunión sigue, ya no se graba. Libera espacio y toca Seguir grabando.", "The meeting goes on, it is no longer recorded. Free up space and tap Keep recording."),
            tr("Seguir grabando", "Keep recording"),
            tr("Abrir almacenamiento", "Open storage"),
        )

        // The person's name comes from the first argument. When it is missing or blank, tr's word
        // for someone is used instead. NOTIF_ADMITIR uses the same rule.
        RoomNotice.ADMITIR -> roomNoticeCopyOf(
            tr("{0} quiere entrar", "{0} wants to join", arg ?: tr("Alguien", "Someone")),
            tr("Está en la sala de espera.", "They are in the waiting room."),
            tr("Admitir", "Admit"),
            tr("Ver personas", "See people"),
        )
        // The single open button fits the body's statement that the link opens separately in the
        // browser.
        RoomNotice.ENLACE_CHAT -> roomNoticeCopyOf(
            tr("Este enlace se abre aparte", "This link opens separately"),
            tr("Un enlace del chat no reemplaza la reunión. Se abre en tu navegador y la reunión sigue en el recuadro.", "A link from the chat does not replace the meeting. It opens in your browser and the meeting goes on in the small window."),
            tr("Abrir", "Open"),
        )
        // ARCHIVO_SUBIR and ARCHIVO_BAJAR give information only, with no buttons.
        RoomNotice.ARCHIVO_SUBIR -> roomNoticeCopyOf(
            tr("Elige el archivo en tu teléfono", "Pick the file on your phone"),
            tr("Se abre el selector de Android. La reunión sigue.", "Android's picker opens. The meeting goes on."),
        )
        RoomNotice.ARCHIVO_BAJAR -> roomNoticeCopyOf(
            tr("El archivo se descarga aparte", "The file downloads separately"),
            tr("Lo encuentras en tus descargas. La reunión sigue.", "You find it in your downloads. The meeting goes on."),
        )
        // The button returns to the meeting. The body says the connection is still up.
        RoomNotice.SALIO_PAGINA -> roomNoticeCopyOf(
            tr("Saliste de la página de la reunión", "You left the meeting's page"),
            tr("Tocaste un menú de la página. Sigues conectado.", "You tapped a menu of the page. You are still connected."),
            tr("Volver a la reunión", "Back to the meeting"),
        )

        // The only button is stay here.
        RoomNotice.APP_OFICIAL -> roomNoticeCopyOf(
            tr("Esta reunión se queda aquí para poder grabarla", "This meeting stays here so it can be recorded"),
            tr("Aquí se graba a todos.", "Here everyone is recorded."),
            tr("Seguir aquí", "Stay here"),
        )
        RoomNotice.COMPARTIR -> roomNoticeCopyOf(
            tr("Dentro de Alrerix no se puede presentar pantalla", "You cannot present your screen inside Alrerix"),
            tr("La grabación sigue.", "The recording goes on."),
        )

        // The app name fills {0} in the title. The body asks the user to confirm on the page
        // itself, and there is no button.
        RoomNotice.GRABAN_ZOOM -> roomNoticeCopyOf(
            tr("{0} avisa que esta reunión se graba", "{0} says this meeting is being recorded", app),
            tr("Confírmalo en la página. Hasta entonces te deja silenciado.", "Confirm it on the page. Until then it keeps you muted."),
        )

        // Both the title and the body name the app. There is no button, since the body reports
        // that the app's own bar is showing again.
        RoomNotice.BARRA_ORIGINAL -> roomNoticeCopyOf(
            tr("{0} cambió y nuestra barra ya no alcanza sus botones", "{0} changed and our bar no longer reaches its buttons", app),
            tr("Volvimos a mostrar la barra de {0}. La grabación sigue igual.", "We showed the {0} bar again. The recording goes on the same.", app),
        )
        // NO_RESPONDE and SIN_PANEL share the show-bar button label, with the app name in {0}.
        RoomNotice.NO_RESPONDE -> roomNoticeCopyOf(
            tr("{0} no respondió al botón", "{0} did not answer the button", app),
            tr("Tu micrófono sigue como estaba. Usa la barra de {0}.", "Your microphone stays as it was. Use the {0} bar.", app),
            tr("Ver la barra de {0}", "Show the {0} bar", app),
        )
        // Only the exact first argument "PARTICIPANTS" picks the people-list wording. Any other
        // value, or none, picks the chat wording, and the same test decides both title and body.
        RoomNotice.SIN_PANEL -> roomNoticeCopyOf(
            if (arg == "PARTICIPANTS") {
                // This title speaks of the people list.
                tr("{0} no abrió la lista de personas desde aquí", "{0} did not open the people list from here", app)
            } else {
                // This title speaks of the chat.
                tr("{0} no abrió el chat desde aquí", "{0} did not open the chat from here", app)
            },
            if (arg == "PARTICIPANTS") {
                // The English body is the same in both branches. Only the Spanish pronoun changes
                // to match list or chat.
                tr("Ábrela con la barra de {0}. La grabación sigue igual.", "Open it with the {0} bar. The recording goes on the same.", app)
            } else {
                // This is the masculine Spanish form, for the chat.
                tr("Ábrelo con la barra de {0}. La grabación sigue igual.", "Open it with the {0} bar. The recording goes on the same.", app)
            },
            tr("Ver la barra de {0}", "Show the {0} bar", app),
        )

        // The one-minute figure is text only. The buttons are keep recording, then save now.
        RoomNotice.SIGUES -> roomNoticeCopyOf(
            tr("Parece que la reunión terminó", "The meeting seems to have ended"),
            tr("Se cerró la conexión y no llega audio. Guardamos en 1 minuto si no contestas.", "The connection closed and no audio arrives. We save in 1 minute if you do not answer."),
            tr("Seguir grabando", "Keep recording"),
            tr("Guardar ahora", "Save now"),
        )
        // The body and the button here are the same as in the MICRO_OTRA branch used when the
        // second argument is not "switch".
        RoomNotice.DOS_AVISOS -> roomNoticeCopyOf(
            tr("Android silenció tu micrófono", "Android silenced your microphone"),
            tr("Cierra otra app que lo esté usando y toca Reintentar. Lo grabado está a salvo.", "Close any other app that is using it and tap Try again. What was recorded is safe."),
            tr("Reintentar", "Try again"),
        )
        // The single turn-on button refers to the small window named in the title.
        RoomNotice.SIN_RECUADRO -> roomNoticeCopyOf(
            tr("El recuadro está apagado", "The small window is off"),
            tr("Sin él, al salir de la app dejas de oír la reunión y se deja de grabar a los demás.", "Without it, when you leave the app you stop hearing the meeting and the others stop being recorded."),
            tr("Encender", "Turn on"),
        )
        // There is no button; the body only asks the user to stay on this screen.
        RoomNotice.SIN_PIP -> roomNoticeCopyOf(
            tr("Este teléfono no tiene ventana flotante", "This phone has no floating window"),
            tr("Quédate en esta pantalla para no cortar la reunión.", "Stay on this screen so the meeting is not cut."),
        )

        // The second argument is read straight from args. Exactly "switch" adds the
        // privacy-settings hint and a second, open-settings button. Any other value, or a missing
        // second argument, gives the shorter notice.
        RoomNotice.MICRO_OTRA -> if (args.getOrNull(1) == "switch") {
                // The buttons are retry, then open settings, matching the body's two suggestions.
                roomNoticeCopyOf(
                    tr("Android silenció tu micrófono", "Android silenced your microphone"),
                    tr("Cierra otra app que lo esté usando, o revisa que Acceso al micrófono esté encendido en los ajustes de privacidad de Android. Lo grabado está a salvo.", "Close any other app that is using it, or check that Microphone access is on in Android's privacy settings. What was recorded is safe."),
                    tr("Reintentar", "Try again"),
                    tr("Abrir ajustes", "Open settings"),
                )
            } else {
                // This shorter form has one button and no settings hint.
                roomNoticeCopyOf(
                    tr("Android silenció tu micrófono", "Android silenced your microphone"),
                    tr("Cierra otra app que lo esté usando y toca Reintentar. Lo grabado está a salvo.", "Close any other app that is using it and tap Try again. What was recorded is safe."),
                    tr("Reintentar", "Try again"),
                )
            }
        // The buttons are built first from micFixes, and then the title and body are chosen by
        // arg. The bodies name those buttons by label, so the fix lists in micFixes and these
        // texts must stay in step. For example, "leftOff" gives only the turn-on button, and its
        // body tells the user to tap it.
        RoomNotice.MICRO_SISTEMA -> {
            // The labels keep the order of micFixes. For args ["source", "switch"], the buttons
            // are turn on in the app, retry, then open settings. For an empty args, they are turn
            // on in the app, then retry.
            val botones = micFixes(args).map { fix ->
                when (fix) {
                    // Only this label carries the app name. The bodies quote it as "Activar en
                    // {0}" or "Turn on in {0}".
                    MicFix.TURN_ON -> tr("Activar en {0}", "Turn on in {0}", app)
                    MicFix.RETRY -> tr("Reintentar", "Try again")
                    MicFix.SETTINGS -> tr("Abrir ajustes", "Open settings")
                }
            }.toTypedArray()
            // arg is blank-filtered here, while micFixes reads the raw first argument. For a blank
            // first argument both take their default branch, which gives turn on and retry, so the
            // buttons and the final body still agree.
            if (arg == "noButton") {
                // micFixes gives a single retry button for "noButton", and this body asks the user
                // to tap it.
                roomNoticeCopyOf(
                    tr("No pudimos usar el botón de micrófono de {0}", "We could not use the {0} microphone button", app),
                    tr("Te mostramos la barra de {0}: revisa ahí que tu micrófono esté encendido. Si sigue igual, toca Reintentar.", "The {0} bar is on screen again: check there that your microphone is on. If nothing changes, tap Try again.", app),
                    *botones,
                )
            } else if (arg == "none") {
                // "none" also gets only the retry button, which its body names.
                roomNoticeCopyOf(
                    tr("No nos llega el sonido de tu micrófono", "Your microphone's sound is not reaching us"),
                    tr("Tu voz no se está grabando. Puede ser un fallo nuestro y que {0} sí te oiga. Toca Reintentar.", "Your voice is not being recorded. It may be our fault and {0} may still hear you. Tap Try again.", app),
                    *botones,
                )
            } else if (arg == "leftOff") {
                // "leftOff" gets only the turn-on button, which its body names.
                roomNoticeCopyOf(
                    tr("Tu micrófono quedó apagado en {0}", "Your microphone was left off in {0}", app),
                    tr("Toca Activar en {0} para encenderlo.", "Tap Turn on in {0} to switch it on.", app),
                    *botones,
                )
            } else if (arg == "source") {
                // For "source", the body wording follows the same test as micFixes. When the
                // second argument is exactly "switch", the settings hint appears and the
                // open-settings button is added.
                roomNoticeCopyOf(
                    tr("{0} no recibe sonido de tu micrófono", "{0} gets no sound from your microphone", app),
                    if (args.getOrNull(1) == "switch") {
                        // This wording is paired with three buttons: turn on, retry and open
                        // settings.
                        tr(
                            "Los demás no te oyen. Toca Activar en {0} para encender de nuevo tu micrófono ahí. Si sigue igual, revisa que Acceso al micrófono esté encendido en los ajustes de privacidad de Android.",
                            "The others cannot hear you. Tap Turn on in {0} to switch your microphone on again there. If nothing changes, check that Microphone access is on in Android's privacy settings.",
                            app,
                        )
                    } else {
                        // This wording is paired with two buttons, turn on and retry, which it
                        // names in that order.
                        tr(
                            "Los demás no te oyen. Toca Activar en {0} para encender de nuevo tu micrófono ahí. Si sigue igual, toca Reintentar.",
                            "The others cannot hear you. Tap Turn on in {0} to switch your microphone on again there. If nothing changes, tap Try again.",
                            app,
                        )
                    },
                    *botones,
                )
            } else {
                // Any other first argument, or none, lands here with the turn-on and retry
                // buttons. The body names both.
                roomNoticeCopyOf(
                    tr("No detectamos sonido en tu micrófono", "We detect no sound in your microphone"),
                    tr("Di algo cuando nadie más esté hablando. Si este aviso sigue, los demás no te oyen: toca Activar en {0} para encender de nuevo tu micrófono ahí. Si sigue igual, toca Reintentar.", "Say something while nobody else is talking. If this notice stays, the others cannot hear you: tap Turn on in {0} to switch your microphone on again there. If nothing changes, tap Try again.", app),
                    *botones,
                )
            }
        }
        // The two buttons are open again, then reload the page.
        RoomNotice.SIN_VOZ -> roomNoticeCopyOf(
            tr("Hay alguien hablando, pero su voz no llega a la grabación", "Someone is talking, but their voice does not reach the recording"),
            tr("Vuelve a abrir la reunión. Lo grabado está a salvo.", "Open the meeting again. What was recorded is safe."),
            tr("Volver a abrir", "Open again"),
            tr("Recargar la página", "Reload the page"),
        )
        // The only button is turn off my camera, which matches the body's advice.
        RoomNotice.CORTES -> roomNoticeCopyOf(
            tr("La grabación se está cortando", "The recording keeps cutting out"),
            tr("El teléfono no da abasto. Apaga tu cámara para mejorarla.", "The phone cannot keep up. Turn off your camera to improve it."),
            tr("Apagar mi cámara", "Turn off my camera"),
        )
        // The single retry button is the only way offered to start the recording.
        RoomNotice.NO_ARRANCA -> roomNoticeCopyOf(
            tr("No se está grabando", "Nothing is being recorded"),
            tr("La reunión sigue, pero la grabación no arrancó.", "The meeting goes on, but the recording did not start."),
            tr("Reintentar", "Try again"),
        )

        // The notices from EXPULSADO to ANFITRION_TU carry no buttons. CAIDA and PERMISO_QUITADO
        // have a title only, so their body is null.
        RoomNotice.EXPULSADO -> roomNoticeCopyOf(
            tr("El anfitrión te sacó de la reunión", "The host removed you from the meeting"),
            tr("Guardamos lo grabado.", "We kept what was recorded."),
        )
        RoomNotice.TIEMPO -> roomNoticeCopyOf(
            tr("La reunión terminó por el límite de tiempo del anfitrión", "The meeting ended at the host's time limit"),
            tr("¿Entras otra vez?", "Join again?"),
        )
        RoomNotice.NO_VOLVIO -> roomNoticeCopyOf(
            tr("La reunión no volvió sola", "The meeting did not come back by itself"),
            tr("Ya hay internet, pero la página no se reconectó.", "The internet is back, but the page did not reconnect."),
        )
        RoomNotice.CAIDA -> roomNoticeCopyOf(
            tr("La reunión se cerró de golpe", "The meeting closed suddenly"),
        )
        RoomNotice.PERMISO_QUITADO -> roomNoticeCopyOf(
            tr("Android cerró la reunión porque quitaste el permiso", "Android closed the meeting because you removed the permission"),
        )
        // The body explains that the meeting goes on without the user when they only leave.
        RoomNotice.ANFITRION_TU -> roomNoticeCopyOf(
            tr("Eres el anfitrión y vas a salir", "You are the host and you are leaving"),
            tr("Si solo sales, sigue sin ti.", "If you only leave, it goes on without you."),
        )
        // The buttons are try again first, then leave only me.
        RoomNotice.NO_TERMINO_TODOS -> roomNoticeCopyOf(
            tr("No se pudo terminar la reunión para todos", "The meeting could not be ended for everyone"),
            tr("Sigue para los demás y tú sigues dentro, grabando.", "It goes on for the others and you are still in, recording."),
            tr("Intentar otra vez", "Try again"),
            tr("Salir solo yo", "Leave only me"),
        )
        // The single button is back. The body says nothing was kept and no credits were used.
        RoomNotice.NO_ENTRO_NADA -> roomNoticeCopyOf(
            tr("No entraste a la reunión", "You did not join the meeting"),
            tr("No guardamos nada ni se usaron créditos.", "We saved nothing and no credits were used."),
            tr("Volver", "Back"),
        )
        // The buttons are join again, then not now. The body states that nothing starts without
        // the user asking.
        RoomNotice.DESDE_RECIENTES -> roomNoticeCopyOf(
            tr("¿Volver a entrar a esta reunión?", "Join this meeting again?"),
            tr("Antes de grabar otra vez te lo preguntamos. No entra ni graba sin que lo pidas.", "We ask before recording again. It does not join or record unless you ask."),
            tr("Volver a entrar", "Join again"),
            tr("Ahora no", "Not now"),
        )
        // The CONF_ notices ask for confirmation. The confirming action comes first and back comes
        // second.
        RoomNotice.CONF_RECARGAR -> roomNoticeCopyOf(
            tr("¿Recargar la página?", "Reload the page?"),
            tr("Sales y vuelves a entrar a la reunión. La grabación sigue, con un silencio mientras tanto.", "You leave and join the meeting again. The recording goes on, with a silence meanwhile."),
            tr("Recargar", "Reload"),
            tr("Volver", "Back"),
        )
        // The app name fills {0} in the title. The body spells out what leaving the audio stops.
        RoomNotice.CONF_AUDIO -> roomNoticeCopyOf(
            tr("¿Salir del audio de {0}?", "Leave the {0} audio?", app),
            tr("Dejas de oír la reunión y no se graba a nadie. Sigues conectado.", "You stop hearing the meeting and nobody is recorded. You stay connected."),
            tr("Salir del audio", "Leave the audio"),
            tr("Volver", "Back"),
        )
        // The NOTIF_ notices reuse the back-to-the-meeting label. Their bodies say to tap to go
        // back.
        RoomNotice.NOTIF_SIN_SONIDO -> roomNoticeCopyOf(
            tr("La reunión quedó sin sonido", "The meeting has no sound"),
            tr("Android no dejó abrir el recuadro. Toca para volver.", "Android did not let the small window open. Tap to go back."),
            tr("Volver a la reunión", "Back to the meeting"),
        )
        // The buttons are join again, then open note.
        RoomNotice.NOTIF_SALISTE -> roomNoticeCopyOf(
            tr("Ya no estás en la reunión", "You are no longer in the meeting"),
            tr("Lo grabado va a tu nota.", "What was recorded goes to your note."),
            tr("Volver a entrar", "Join again"),
            tr("Abrir nota", "Open note"),
        )
        // The app name fills {0} in the title. The only button returns to the meeting.
        RoomNotice.NOTIF_CONFIRMA -> roomNoticeCopyOf(
            tr("{0} te pide confirmar para seguir", "{0} asks you to confirm to go on", app),
            tr("Toca para volver.", "Tap to go back."),
            tr("Volver a la reunión", "Back to the meeting"),
        )
        // The name rule is the same as in ADMITIR. The second button returns to the meeting
        // instead of showing the people list.
        RoomNotice.NOTIF_ADMITIR -> roomNoticeCopyOf(
            tr("{0} quiere entrar", "{0} wants to join", arg ?: tr("Alguien", "Someone")),
            tr("Está en la sala de espera de tu reunión.", "They are in the waiting room of your meeting."),
            tr("Admitir", "Admit"),
            tr("Volver a la reunión", "Back to the meeting"),
        )
    }
}
