package com.alrerix.android

// The start (tools/start, see README): not a test; Maven's default test runs leave it out.
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import android.os.SystemClock
import android.service.quicksettings.IQSService
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import com.alrerix.android.vault.FolderDocuments
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers
import com.alrerix.android.system.DictateTileService
import com.alrerix.android.capture.Voice
import com.alrerix.android.overlay.CompanionRuntime
import standin.StandInBackend
import standin.pointApp
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Starts the stand-in backend on a free port, points every client at it, starts the app as Android
 * does (AlrerixApp, then MainActivity from the launcher) on a phone-sized screen and follows the steps
 * of the file named by -Dstart.steps, printing what each shows; without one it prints the first screen.
 * `clear` ends the app's process: the next steps run in a new one (a Robolectric sandbox of its own)
 * with no local data, against the same backend.
 */
@RunWith(StartRun.Runner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [FocusedField::class])
class StartRun {
    /** Runs the steps, then again from the step after each `clear`, in a new sandbox: fresh classes, fresh app data. */
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("start.Process" + System.getProperty(FROM, "0"))
                // The reminders read the phone's clock (Robolectric's, which `alarm` runs forward), as the alarms do on a phone.
                .addInstrumentedClass("com.alrerix.android.work.TaskReminders").build()

        override fun run(notifier: RunNotifier) {
            StandInBackend().use {
                System.setProperty(BASE, it.base)
                // -Dstart.offer=VERSION: the stand-in offers that release as an update (without it, a minimum's release is offered).
                (System.getProperty(OFFER) ?: System.getProperty(MINIMUM))?.let { offer -> it.services.version = offer; it.services.versionCode = BuildConfig.VERSION_CODE + 1 }
                // -Dstart.minimum=VERSION: the lowest version the stand-in lets the app run.
                System.getProperty(MINIMUM)?.let { minimum -> it.services.minimum = minimum }
                println("stand-in backend at ${it.base}")
                do super.run(notifier) while (System.getProperty(FROM) != null)
            }
        }
    }

    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private var app: ActivityController<MainActivity>? = null
    /** The activities followed over MainActivity (`follow`), the one in front last. */
    private val above = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var commands = 0

    @Test
    fun start() {
        val from = System.getProperty(FROM)?.toInt() ?: 0
        System.clearProperty(FROM)
        pointApp(System.getProperty(BASE))
        // The bubble's text client was made with the app (AlrerixApp → BubbleHost.watch), before that address was set.
        CompanionRuntime.get(context).textClient.baseUrl = System.getProperty(BASE)
        // The phone's clock starts at this machine's time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Robolectric runs no queued work by itself: WorkManager's test driver runs it (see work()), on
        // threads of its own as on a phone (Room refuses the main thread).
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(Executors.newFixedThreadPool(4)).build())
        // Robolectric's player reads no file: any audio the app plays lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val steps = System.getProperty(STEPS)?.let { File(it).readLines() }
        if (from == 0) deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        for (index in from until (steps?.size ?: 0)) {
            val line = steps!![index].trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println(">> $line")
            val (step, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val (spec, text) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (step) {
                "start" -> deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                "send" -> deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
                "send-file" -> deliver(Intent(Intent.ACTION_SEND).setType(text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, document(spec, text)))
                "tap" -> { node(rest).apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }.performClick(); show() }
                "pick" -> shadowOf(front().get()).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document(rest))); show() }
                "shortcut" -> deliver(context.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.first { it.id == rest }.intent)
                "tile" -> Robolectric.buildService(DictateTileService::class.java).create().get().let { tile ->
                    // The system's tile host (the IQSService the tile talks to) starts the PendingIntent its click hands over.
                    var opened: PendingIntent? = null
                    ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, method, args ->
                        if (method.name == "startActivity") opened = args[1] as PendingIntent; null
                    })
                    tile.onStartListening(); tile.onClick(); fire(opened!!)
                }
                "notice-action" -> fire(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
                    .flatMap { it.actions.orEmpty().asList() }.first { it.title.contains(rest, ignoreCase = true) }.actionIntent)
                "alarm" -> shadowOf(context.getSystemService(AlarmManager::class.java)).let { alarms ->
                    // The next alarm the app set (it sets RTC ones) goes off as its time comes: once it is set and no queued work is
                    // running (up to a minute), the clocks run up to it, then its PendingIntent is sent.
                    rule.waitUntil(60_000) { alarms.peekNextScheduledAlarm() != null && WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty() }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, alarms.peekNextScheduledAlarm()!!.triggerAtTime - ShadowSystem.currentTimeMillis())))
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!); received()
                }
                "longpress" -> { node(rest).performTouchInput { longClick() }; show() }
                "type" -> { field(spec).performTextInput(text); show() }
                "replace" -> { field(spec).performTextReplacement(text); show() }
                "scroll" -> { node(spec).performScrollToNode(matcher(text)); show() }
                "back" -> { back(front().get()); if (running() == null) { close(); println("the app closed") } else show() }
                "follow" -> follow()
                "home" -> { running()!!.pause().stop(); show() }
                "overlay", "accessibility", "field", "field?", "tap-bubble", "longpress-bubble" -> { bubbleStep(context, services, step, rest); if (step != "field?") show() }
                "wait" -> { node(rest); println("seen $rest") }
                "idle" -> { repeat(rest.ifBlank { "10" }.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rule.mainClock.advanceTimeBy(100); Thread.sleep(100) }; show() }
                "tree" -> println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = 80))
                "grant" -> {
                    shadowOf(context).grantPermissions(*rest.split(" ").map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())
                    // The system's permission dialog pauses the activity in front; it resumes when the dialog goes.
                    (above.lastOrNull() ?: running())?.let { it.pause().resume(); show() }
                }
                "notices" -> shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                    println("notice: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                        + it.actions.orEmpty().joinToString(", ", " [", "]") { action -> action.title })
                }
                "activity" -> println("next activity: " + shadowOf(context).nextStartedActivity?.let { "$it ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) }}" })
                "services" -> println("next service: " + shadowOf(context).nextStartedService?.let { "$it ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) }}" })
                "pick-folder" -> {
                    // The system's folder picker the app started answers with the folder PATH as a document tree.
                    FolderDocuments.base = File(rest).absoluteFile
                    Robolectric.buildContentProvider(FolderDocuments::class.java).create("com.test.folders")
                    val picker = shadowOf(front().get()).peekNextStartedActivityForResult()
                    shadowOf(front().get()).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                        Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("com.test.folders", "root")))
                    show()
                }
                "mic" -> ShadowAudioRecord.setSource(Voice(if (rest == "silence") 0 else 12_000))
                "serve" -> serve(rest.ifBlank { "3000" }.toLong())
                "clear" -> { close(); System.setProperty(FROM, "${index + 1}"); return }
                else -> error("unknown step: $line")
            }
        }
        close()
    }

    /** The MainActivity that is neither destroyed nor finishing, if any. */
    private fun running() = app?.takeIf { !it.get().isFinishing && !it.get().isDestroyed }

    /** The activity in front: the last one followed, else MainActivity. */
    private fun front(): ActivityController<out Activity> = above.lastOrNull() ?: app!!

    /** Starts the activity the app last started, with its intent, over the one in front, which pauses and then stops (covered). */
    private fun follow() {
        val intent = shadowOf(context).nextStartedActivity ?: error("the app started no activity")
        val below = front().pause()
        above += Robolectric.buildActivity(Class.forName(intent.component?.className ?: error("not an activity of the app: $intent")).asSubclass(Activity::class.java), intent).setup().windowFocusChanged(true)
        below.stop()
        show()
    }

    /** A followed activity that finished goes; the one below comes back to the front and resumes. */
    private fun returned() {
        val done = above.lastOrNull()?.takeIf { it.get().isFinishing } ?: return
        above.remove(done)
        done.pause()
        front().restart().resume().windowFocusChanged(true)
        done.stop().destroy()
    }

    /** The back key goes to the topmost window: a dialog or sheet (its own window) over [activity] closes, else the activity's back runs. */
    private fun back(activity: Activity) {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val dialog = ShadowDialog.getShownDialogs().filter { it.isShowing }.maxByOrNull { windows.indexOf(it.window!!.decorView) }
        if (dialog != null && windows.indexOf(dialog.window!!.decorView) > windows.indexOf(activity.window.decorView)) dialog.onBackPressed()
        else (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
    }

    /**
     * A running MainActivity (singleTask) is paused, handed the intent and resumed (the launcher's only
     * brings it to the front); else MainActivity starts with it, as ActivityScenario would start it.
     */
    private fun deliver(intent: Intent) {
        val running = running()
        if (running == null) app = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context, MainActivity::class.java)).setup().windowFocusChanged(true)
        else {
            // A stopped one (`home`) restarts first, and resumes once it has the intent.
            val away = !running.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (away) running.restart()
            if (intent.action != Intent.ACTION_MAIN) running.newIntent(intent)
            if (away) running.resume()
        }
        show()
    }

    /** Fires [pending] as the system would: an activity's intent reaches MainActivity, a broadcast or a service's command is sent. */
    private fun fire(pending: PendingIntent) = if (shadowOf(pending).isActivity) deliver(shadowOf(pending).savedIntent) else { pending.send(); received() }

    /** The receivers a broadcast reached run; those that went on in the background (goAsync) are waited for, up to a minute. */
    private fun received() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(60_000) {
            shadowOf(context).registeredReceivers.all { shadowOf(it.broadcastReceiver).run { !wentAsync() || shadowOf(originalPendingResult).future.isDone } }
        }
        show()
    }

    /** The document the system's file picker, or another app's share, hands out for the file at [path]: a content: URI of its provider (name, size, [type]). */
    private fun document(path: String, type: String? = null): Uri {
        Robolectric.buildContentProvider(PickedDocuments::class.java).create(PickedDocuments.AUTHORITY)
        val file = File(path).absoluteFile
        type?.let { PickedDocuments.types[file.path] = it }
        return PickedDocuments.uri(file).also { shadowOf(context.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /** For [millis], hands each service the app started its command, as Android would (one instance a class), and runs the main looper. */
    private fun serve(millis: Long) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            generateSequence { shadowOf(context).nextStartedService }.forEach {
                val name = it.component!!.className
                services[name] = (services[name]?.withIntent(it) ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), it).create()).startCommand(0, ++commands)
            }
            shadowOf(Looper.getMainLooper()).idle()
            work()
            Thread.sleep(50)
        }
        show()
    }

    private fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        (listOfNotNull(app) + above).asReversed().forEachIndexed { i, it -> if (!it.get().isDestroyed) (if (i == 0) it.pause().stop() else it).destroy() }
        above.clear()
    }

    private fun matcher(spec: String): SemanticsMatcher = when {
        " > " in spec -> matcher(spec.substringAfter(" > ")) and hasAnyAncestor(matcher(spec.substringBefore(" > ")))
        spec.endsWith("*") -> SemanticsMatcher("tag ${spec.dropLast(1)}…") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(spec.dropLast(1)) == true }
        spec.startsWith("text:") -> hasText(spec.removePrefix("text:"), substring = true, ignoreCase = true)
        spec.startsWith("text=") -> hasText(spec.removePrefix("text="), ignoreCase = true)
        spec.startsWith("desc:") -> hasContentDescription(spec.removePrefix("desc:"), substring = true, ignoreCase = true)
        else -> hasTestTag(spec)
    }

    /** The first node that [spec] names, waiting up to 15 s for it. */
    private fun node(spec: String) = try {
        rule.waitUntil(15_000) { work(); rule.onAllNodes(matcher(spec), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher(spec), useUnmergedTree = true)[0]
    } catch (e: Throwable) {
        println("not seen: $spec")
        show()
        throw e
    }

    /** The text field [spec] names, or the first one inside the node it names or around the label it names. */
    private fun field(spec: String) = node(spec).takeIf { SemanticsActions.SetText in it.fetchSemanticsNode().config }
        ?: rule.onAllNodes(hasSetTextAction() and (hasAnyAncestor(matcher(spec)) or hasAnyDescendant(matcher(spec))), useUnmergedTree = true)[0]
    /**
     * The phone is online: the network callbacks hear of a validated Wi-Fi network, which Robolectric
     * never reports by itself.
     */
    private fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, capabilities); it.onBlockedStatusChanged(network, false) }
    }

    /** The phone is online and time passes: each queued job's constraints and initial delay are met, so it runs. */
    private fun work() = WorkManagerTestInitHelper.getTestDriver(context)!!.let { driver ->
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .forEach { runCatching { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) } }
    }

    /** What the screen shows: each node with a tag, role, text or description that lies on it. */
    private fun show() {
        returned()
        online()
        work()
        rule.waitForIdle()
        println("screen:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { show(it, it.boundsInWindow, "  ") }
    }

    private fun show(node: SemanticsNode, screen: Rect, indent: String) {
        val config = node.config
        val words = listOfNotNull(
            config.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
            config.getOrNull(SemanticsProperties.Role)?.toString(),
            "selected".takeIf { config.getOrNull(SemanticsProperties.Selected) == true },
            (config.getOrNull(SemanticsProperties.EditableText) ?: config.getOrNull(SemanticsProperties.Text)?.joinToString(" "))?.let { "\"$it\"" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        val shown = words.isNotEmpty() && node.boundsInWindow.overlaps(screen)
        if (shown) println(indent + words.joinToString(" "))
        node.children.forEach { show(it, screen, if (shown) "$indent  " else indent) }
    }

    companion object {
        private const val STEPS = "start.steps"
        private const val BASE = "start.base"
        private const val FROM = "start.from"
        private const val OFFER = "start.offer"
        private const val MINIMUM = "start.minimum"
    }
}

/** The document the system's file picker hands out for a file: its name, size and type, as OpenableColumns ask. */
class PickedDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.test.picked"
        /** The type a share gave a file (by its path); else it is guessed from the name. */
        val types = mutableMapOf<String, String>()
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.path).build()
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String = types[uri.path] ?: URLConnection.guessContentTypeFromName(uri.path) ?: "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(columnNames.map { if (it == OpenableColumns.SIZE) File(uri.path!!).length() else File(uri.path!!).name })
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
