/*
 * Lists every notice the meeting room can raise, each tied to a display kind, a Material icon name
 * and a text key. Display code reads kind to choose how a notice looks and key to fetch its
 * wording, so the three values always travel together with the constant. The error property is
 * derived from kind alone, and no entry carries a separate flag. Declaration order sets each
 * constant's ordinal and the order of entries, so moving a line changes both.
 */
package com.alrerix.android.meeting

/**
 * RoomNotice: los avisos de la sala.
 *
 * [kind] manda cómo se muestra el aviso. [icon] es un nombre del set
 * Material. [key] es la clave de sus textos.
 */
enum class RoomNotice(val kind: NoticeKind, val icon: String, val key: String) {

    /**
     * All DECISION entries in this block use the check icon except WEBINAR, so the icon cannot
     * tell them apart; only the constant or its key can.
     */
    SILENCIO(NoticeKind.DECISION, "check", "silencio"),
    CAMARA(NoticeKind.DECISION, "check", "camara"),
    SOLO(NoticeKind.DECISION, "check", "solo"),
    SIN_MICRO(NoticeKind.DECISION, "check", "sinMicro"),
    ANFITRION(NoticeKind.DECISION, "check", "anfitrion"),
    PAUSA(NoticeKind.DECISION, "check", "pausa"),
    /**
     * Each key is the constant's name in lower camel case, so renaming the constant without its
     * key leaves the two out of step.
     */
    WEBINAR(NoticeKind.DECISION, "podium", "webinar"),

    PRIMERA_VOZ(NoticeKind.OK, "check_circle", "primeraVoz"),
    RESUELTO(NoticeKind.OK, "check_circle", "resuelto"),
    PERMISO_DADO(NoticeKind.OK, "check_circle", "permisoDado"),
    /**
     * RECHAZO is grouped with the OK entries but has kind ERROR, so error is true for it and false
     * for the entries around it.
     */
    RECHAZO(NoticeKind.ERROR, "block", "rechazo"),

    SIN_ANFITRION(NoticeKind.INFO, "shield_person", "sinAnfitrion"),

    /**
     * From here on, kinds are mixed within each group, so an entry's position in the list says
     * nothing about how it is shown.
     */
    PAUSADA(NoticeKind.ERROR, "construction", "pausada"),
    VIEJO(NoticeKind.WARN, "system_update", "viejo"),
    WEBVIEW_VIEJO(NoticeKind.WARN, "system_update", "webviewViejo"),
    MOTOR_FALLA(NoticeKind.ERROR, "error", "motorFalla"),
    SIN_MOTOR(NoticeKind.WARN, "download", "sinMotor"),
    CIFRADO(NoticeKind.ERROR, "lock", "cifrado"),
    CIFRADO_MEET(NoticeKind.ERROR, "lock", "cifradoMeet"),

    CUENTA(NoticeKind.INFO, "login", "cuenta"),
    AUTORIZADOS(NoticeKind.INFO, "verified_user", "autorizados"),
    SOLO_INVITADOS_MEET(NoticeKind.INFO, "verified_user", "soloInvitadosMeet"),

    SSO_BLOQUEADO(NoticeKind.WARN, "domain_disabled", "ssoBloqueado"),
    GOOGLE_BLOQUEADO(NoticeKind.WARN, "no_accounts", "googleBloqueado"),
    CAPTCHA(NoticeKind.INFO, "smart_toy", "captcha"),
    CODIGO_ENTRADA(NoticeKind.INFO, "password", "codigoEntrada"),
    NO_ADMITIDO(NoticeKind.INFO, "do_not_disturb_on", "noAdmitido"),
    NO_EMPIEZA(NoticeKind.INFO, "schedule", "noEmpieza"),
    ESPERA_20(NoticeKind.INFO, "schedule", "espera20"),
    LLENA(NoticeKind.ERROR, "lock", "llena"),
    NO_EXISTE(NoticeKind.ERROR, "link_off", "noExiste"),
    NO_CARGA(NoticeKind.ERROR, "cloud_off", "noCarga"),
    SIN_INTERNET(NoticeKind.ERROR, "wifi_off", "sinInternet"),
    RED_BLOQUEA(NoticeKind.ERROR, "vpn_lock", "redBloquea"),

    // — audio —
    AUDIO(NoticeKind.WARN, "headset_off", "audio"),
    /**
     * Icons repeat across kinds. For example, wifi_off serves an ERROR, a WARN and an END entry,
     * so the icon cannot serve as a lookup key.
     */
    ENTRAR_AUDIO(NoticeKind.WARN, "hearing", "entrarAudio"),
    ALTAVOZ(NoticeKind.INFO, "volume_up", "altavoz"),
    BLUETOOTH(NoticeKind.INFO, "bluetooth", "bluetooth"),
    MICRO_ELEGIDO(NoticeKind.INFO, "settings_voice", "microElegido"),
    VOLUMEN(NoticeKind.WARN, "volume_off", "volumen"),
    BAJA(NoticeKind.INFO, "mic", "baja"),
    LLAMADA(NoticeKind.WARN, "call", "llamada"),
    OTRA_LLAMADA(NoticeKind.WARN, "phone_in_talk", "otraLlamada"),
    OTRO_CERCA(NoticeKind.INFO, "devices", "otroCerca"),
    REINTENTO(NoticeKind.WARN, "mic_alert", "reintento"),

    BURBUJA(NoticeKind.INFO, "bubble_chart", "burbuja"),

    // — permisos —
    CAM_SIN_PERMISO(NoticeKind.INFO, "no_photography", "camSinPermiso"),
    MICRO_SIN_PERMISO(NoticeKind.INFO, "mic_off", "microSinPermiso"),

    CAM_SISTEMA(NoticeKind.WARN, "videocam_off", "camSistema"),
    /**
     * CAM_PAUSADA has kind DECISION even though it sits far from the DECISION block at the top.
     */
    CAM_PAUSADA(NoticeKind.DECISION, "videocam_off", "camPausada"),
    FOTO_FALLA(NoticeKind.WARN, "no_photography", "fotoFalla"),

    CONEXION(NoticeKind.WARN, "wifi_off", "conexion"),

    LENTO(NoticeKind.WARN, "network_check", "lento"),
    DATOS(NoticeKind.INFO, "signal_cellular_alt", "datos"),
    SIN_TEXTO(NoticeKind.WARN, "devices", "sinTexto"),
    CREDITOS(NoticeKind.WARN, "toll", "creditos"),
    SIN_CREDITOS(NoticeKind.WARN, "toll", "sinCreditos"),
    PLAN_SIN(NoticeKind.WARN, "workspace_premium", "planSin"),
    SESION(NoticeKind.WARN, "lock_person", "sesion"),

    BATERIA(NoticeKind.WARN, "battery_2_bar", "bateria"),
    CALOR(NoticeKind.WARN, "device_thermostat", "calor"),
    ESPACIO(NoticeKind.WARN, "sd_card_alert", "espacio"),
    /**
     * ESPACIO and ESPACIO_LLENO share an icon but differ in kind, WARN versus ERROR, so only the
     * full case reports error as true.
     */
    ESPACIO_LLENO(NoticeKind.ERROR, "sd_card_alert", "espacioLleno"),
    ADMITIR(NoticeKind.INFO, "person_add", "admitir"),

    ENLACE_CHAT(NoticeKind.INFO, "open_in_new", "enlaceChat"),
    ARCHIVO_SUBIR(NoticeKind.INFO, "attach_file", "archivoSubir"),
    ARCHIVO_BAJAR(NoticeKind.INFO, "download", "archivoBajar"),

    SALIO_PAGINA(NoticeKind.WARN, "arrow_back", "salioPagina"),
    APP_OFICIAL(NoticeKind.INFO, "open_in_new", "appOficial"),

    COMPARTIR(NoticeKind.INFO, "screen_share", "compartir"),
    GRABAN_ZOOM(NoticeKind.INFO, "radio_button_checked", "grabanZoom"),
    BARRA_ORIGINAL(NoticeKind.WARN, "view_agenda", "barraOriginal"),
    NO_RESPONDE(NoticeKind.WARN, "sync_problem", "noResponde"),
    SIN_PANEL(NoticeKind.WARN, "sync_problem", "sinPanel"),

    SIGUES(NoticeKind.INFO, "help", "sigues"),
    /**
     * DOS_AVISOS, MICRO_OTRA and REINTENTO share mic_alert, but the first two are ERROR and
     * REINTENTO is WARN.
     */
    DOS_AVISOS(NoticeKind.ERROR, "mic_alert", "dosAvisos"),
    SIN_RECUADRO(NoticeKind.WARN, "picture_in_picture_alt", "sinRecuadro"),

    SIN_PIP(NoticeKind.WARN, "picture_in_picture_alt", "sinPip"),

    MICRO_OTRA(NoticeKind.ERROR, "mic_alert", "microOtra"),
    MICRO_SISTEMA(NoticeKind.ERROR, "mic_off", "microSistema"),

    SIN_VOZ(NoticeKind.ERROR, "hearing_disabled", "sinVoz"),

    CORTES(NoticeKind.WARN, "graphic_eq", "cortes"),

    NO_ARRANCA(NoticeKind.ERROR, "report", "noArranca"),

    // — final —
    EXPULSADO(NoticeKind.END, "person_remove", "expulsado"),
    TIEMPO(NoticeKind.END, "hourglass_bottom", "tiempo"),
    NO_VOLVIO(NoticeKind.END, "wifi_off", "noVolvio"),
    CAIDA(NoticeKind.END, "bolt", "caida"),
    PERMISO_QUITADO(NoticeKind.END, "mic_off", "permisoQuitado"),
    ANFITRION_TU(NoticeKind.END, "shield_person", "anfitrionTu"),
    /**
     * NO_TERMINO_TODOS sits in the closing block but has kind WARN, so logic that branches on END
     * does not catch it.
     */
    NO_TERMINO_TODOS(NoticeKind.WARN, "groups", "noTerminoTodos"),
    NO_ENTRO_NADA(NoticeKind.END, "do_not_disturb_on", "noEntroNada"),
    DESDE_RECIENTES(NoticeKind.END, "history", "desdeRecientes"),
    CONF_RECARGAR(NoticeKind.END, "refresh", "confRecargar"),
    CONF_AUDIO(NoticeKind.END, "headset_off", "confAudio"),

    // — notificaciones —
    NOTIF_SIN_SONIDO(NoticeKind.NOTIFICATION, "notifications", "notifSinSonido"),
    /**
     * The NOTIFICATION entries all share one icon and differ only by key.
     */
    NOTIF_SALISTE(NoticeKind.NOTIFICATION, "notifications", "notifSaliste"),
    NOTIF_CONFIRMA(NoticeKind.NOTIFICATION, "notifications", "notifConfirma"),
    NOTIF_ADMITIR(NoticeKind.NOTIFICATION, "notifications", "notifAdmitir"),
    /**
     * The semicolon ends the constant list so that members can follow, and the trailing comma
     * before it keeps adding an entry to a one-line change.
     */
    ;

    /** Si el aviso es de tipo error. */
    val error: Boolean get() = kind == NoticeKind.ERROR
}
