/*
 * Holds the state of one meeting screen. Plain fields keep internal bookkeeping, and Compose
 * snapshot state (mutableStateOf) holds values the UI reads, so writing them triggers
 * recomposition. Helpers that need the activity itself or its intent are built lazily. Delayed
 * work runs through one main-thread Handler and Runnables kept in fields, so a pending step can be
 * posted and later cancelled by passing the same instance. The companion object keeps timings,
 * intent extra keys, notice groupings, the severity order and a per-thread clock formatter.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.LiveTurn
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

class MeetingRoomActivity : ComponentActivity() {
    private var barHiddenAgain = 0
    private var cameraOffLooks = 0
    private var cleaning = false
    private var connectionsAtTarget = 0
    private var dataTold = false
    private var deviceCallback: AudioDeviceCallback? = null
    private var exitingPip = false
    /**
     * Nullable Boolean, so it has three states and null means something different from false.
     */
    private var finishVia: Boolean? = null
    private var interrupted: String? = null
    private var keepFailTold = false
    private var layout: PageLayout? = null
    internal var leaving = false
    private var levelsLogged = false
    private var lineSteady = false

    /** Enlace de la reunión. */
    private var link: MeetingLink? = null
    private var micCallback: AudioManager.AudioRecordingCallback? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var oneByOne = 0
    private var openAgain: String? = null
    private var pageAsked = false
    private var recordingAsked = false
    internal var recordingId: String? = null
    private var resumeOnEntry = false
    private var savedPasscode: String? = null
    private var startFailed = false
    private var stopped = false
    private var streamConnected = false
    private var streamConnections = 0
    private var streamFallbackTold = false
    private var streamServing: String? = null
    private var told: RoomNotice? = null
    private var translateAgainAt = 0L
    private var translationFailTold = false
    private var translationOut = false
    private var turnsFinal = false

    /**
     * Starts null; because it is snapshot state, composables that read it recompose when an engine
     * is assigned or cleared.
     */
    private var engine by mutableStateOf<MeetingEngine?>(null)

    /** Cuenta de prueba: sin plan guardado o con plan de prueba. */
    private val accountTrial by lazy {
        // Read only on first access and then cached by lazy, so a plan saved later while this
        // activity lives is not seen here.
        val savedPlan = getSharedPreferences(MeetingLink.SETTINGS, Context.MODE_PRIVATE)
            .getString(MeetingLink.KEY_PLAN_TYPE, null)
        // The check is case-sensitive: a saved "monthly_trial" counts as trial, "TRIAL" does not,
        // and a missing key counts too.
        savedPlan == null || savedPlan.contains("trial")
    }

    /**
     * Built on first use instead of during construction, with this activity passed in.
     */
    private val watch by lazy { MeetingWatch(this) }

    /** Nombre con que entra el invitado; "Invitado" si no trae uno. */
    private val guestName by lazy {
        // lazy defers reading the intent until the activity has been attached and given one; a
        // whitespace-only name such as "  " trims to empty and also falls back to "Invitado".
        intent.getStringExtra(EXTRA_NAME).orEmpty().trim().ifEmpty { "Invitado" }
    }

    private val text = MeetingText()

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread; internal lets
     * other classes in the module post to it.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * The screen starts in the OPENING stage.
     */
    private var view by mutableStateOf(MeetingView(MeetingStage.OPENING))
    private var asking by mutableStateOf(false)
    private var inPip by mutableStateOf(false)
    private var level by mutableStateOf(0f)
    private var sheet by mutableStateOf<Any?>(null)
    private var original by mutableStateOf(false)
    private var captions by mutableStateOf(false)
    private var photos by mutableStateOf(emptyList<Any>())
    private var ownBar by mutableStateOf(false)
    private var barForPanel by mutableStateOf(false)
    /**
     * A plain set, not snapshot state, so adding or removing a control does not by itself cause
     * recomposition.
     */
    private val failedPanels: MutableSet<PageControl> = mutableSetOf()
    private var output by mutableStateOf<String?>(null)
    private var outputs by mutableStateOf(emptyList<String>())
    private var notes by mutableStateOf("")
    private var turns by mutableStateOf(emptyList<LiveTurn>())
    private var liveLine by mutableStateOf<LiveTurn?>(null)
    private var askingAi by mutableStateOf(false)
    private var language by mutableStateOf("")
    private var target by mutableStateOf<String?>(null)
    /**
     * translations is a helper held by val and is not observed; only translated below is snapshot
     * state the UI can react to.
     */
    private val translations = TurnTranslations()
    private var translated by mutableStateOf(emptyMap<String, String>())
    private var translationSentAt = 0L
    private val streamed = StreamTranslations()
    /**
     * Plain var: replacing this list does not notify Compose, unlike turns.
     */
    private var streamFinals: List<LiveTurn> = emptyList()
    private var speakers by mutableStateOf(emptyList<String>())
    private val endingForAll = EndForAll()
    private var summary by mutableStateOf<String?>(null)
    private var folder by mutableStateOf<String?>(null)
    private var noteFixed by mutableStateOf(false)
    private var noteTitle by mutableStateOf("")
    private var folders by mutableStateOf(emptyList<String>())
    private val levels = RoomLevels()
    private val store by lazy { MeetingStore(this) }
    private var noticeIndex by mutableStateOf(0)

    /** Aviso visible que sigue en pantalla. */
    private var out by mutableStateOf(false)
    private var outReason by mutableStateOf<String?>(null)
    private var recordingEnded by mutableStateOf(false)
    private var paused by mutableStateOf(false)
    private var sessionStopped by mutableStateOf(false)
    private var resumedAt = 0L
    private var finishAskedAt = 0L

    /** Avisos que llegan del servicio. */
    private var fromService: Set<RoomNotice>? = null
    private val micTouch = MicTouch()
    private var micDenied by mutableStateOf(false)
    private var live by mutableStateOf(false)

    // Avisos propios: cuándo salieron, sus argumentos y cuáles se descartaron.
    private val own = LinkedHashMap<RoomNotice, Long>()
    /**
     * ownArgs is a HashMap with no defined order; own, the LinkedHashMap above, keeps notices in
     * the order they were first put, and putting an existing notice again keeps its place.
     */
    private val ownArgs = HashMap<RoomNotice, List<String>>()
    private val ownDismissed = HashSet<RoomNotice>()
    /**
     * Among the own-notice members only this counter is snapshot state; the maps and set
     * themselves are not observed.
     */
    private var ownVersion by mutableStateOf(0)
    private var insideAt = 0L
    private var lobbyAt = 0L
    private var entryAt = 0L
    private val voiceNews = VoiceNews()
    private val micLines = LogGate()
    private val stages = StageSteps()
    private var micNoticed: Set<RoomNotice> = emptySet()
    private var thermalLogged = 0
    private val heat = HeatSteps()
    private var heatHeard: HeatHeard? = null
    private var pageClosedAt = 0L
    private var sigueSince = 0L
    private var pipShown: List<Any> = emptyList()
    private var othersPeakDb = 0f
    private var micPeakDb = 0f
    private var notesSaved: String? = null
    private val trail = EntryTrail()
    private val measure by lazy { RoomMeasure() }

    /**
     * Registering as a field initializer meets the rule that registerForActivityResult runs before
     * the activity is started. micDenied becomes true only when the result holds RECORD_AUDIO as
     * false; if that permission is missing from the result map, get returns null and null == false
     * leaves it false.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            micDenied = granted[Manifest.permission.RECORD_AUDIO] == false
        }

    /**
     * Overrides nothing, so every callback keeps the interface's default body.
     */
    private val listener = object : MeetingEngine.Listener {}

    /** Reloj de esta pantalla. */
    private val tick = object : Runnable {
        // Kept as one object so the same instance can be posted to main again or removed with
        // removeCallbacks.
        override fun run() {
            onTick()
        }
    }

    /**
     * Each lambda is created once and held in a field; removeCallbacks matches by instance, so
     * cancelling needs exactly these objects, not new lambdas.
     */
    private val openLater = Runnable { openMeeting() }
    private val lineTranslator = Runnable { translateLine() }
    private val translateLater = Runnable { translateTurns() }
    private val streamWaiter = Runnable { streamTimedOut() }
    private val notesSaver = Runnable { saveNotes() }
    private val endForAllWait = Runnable { endForAllTimedOut() }

    /**
     * Shared by all instances: const values are inlined where used, and the other members are
     * built once when the companion is first loaded. CLOCK gives each thread its own formatter,
     * made on that thread's first get with the default locale of that moment.
     */
    companion object {
        private const val ALERT_CHANNEL = "alrerix-capture-alerts"
        private const val CAMERA_OFF_LOOKS = 3
        /**
         * Durations are milliseconds held as Long, the type Handler.postDelayed takes; 8_000L is 8
         * seconds, and the underscore only groups digits.
         */
        private const val CHECKING_MS = 8_000L
        private const val CLEAN_WAIT_MS = 5_000L
        private const val DELIVERY_EVERY_MS = 60_000L
        private const val END_FOR_ALL_MS = 1_000L

        // Extras del intent.
        private const val EXTRA_ADMIT = "meeting_admit"
        private const val EXTRA_LANGUAGE = "meeting_language"
        private const val EXTRA_LINK = "meeting_link"
        private const val EXTRA_NAME = "meeting_name"
        private const val EXTRA_NOTE = "meeting_note"
        private const val EXTRA_REENTRY = "meeting_reentry"

        private const val FINISH_ASK_SAME_MS = 3_000L
        private const val INFO_SHOWN_MS = 7_000L
        private const val LEFT_ID = 612
        private const val LEVELS_AFTER_MS = 15_000L
        private const val LINE_STEADY_MS = 1_200L
        private const val NOTES_SAVE_MS = 1_500L
        private const val NOTICE_ID = 611
        private const val OK_SHOWN_MS = 5_000L
        private const val PAGE_CLOSED_MS = 700L
        private const val PHONE_EVERY_MS = 10_000L
        private const val RESUME_GRACE_MS = 5_000L
        private const val SIGUES_WAIT_MS = 60_000L
        private const val START_WAIT_MS = 8_000L
        /**
         * Same unit as the others: 30000L is 30 seconds, just written without grouping.
         */
        private const val TRANSLATE_PAUSE_MS = 30000L

        /** Avisos que vienen del micrófono. */
        private val MIC_PROBLEMS = setOf(
            RoomNotice.MICRO_OTRA,
            RoomNotice.MICRO_SISTEMA,
            RoomNotice.REINTENTO,
            RoomNotice.DOS_AVISOS
        )

        /** Orden de los tipos de aviso, del más grave al más leve. */
        internal val GRAVITY = listOf(
            NoticeKind.ERROR,
            NoticeKind.END,
            NoticeKind.WARN,
            NoticeKind.INFO,
            NoticeKind.OK,
            NoticeKind.DECISION,
            NoticeKind.NOTIFICATION
        )

        /** Formato de hora por hilo: SimpleDateFormat no es seguro entre hilos. */
        private val CLOCK: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    }
}
