/*
 * Holds the app's screen state for notes, tasks, captures, sign-in and connectivity, mostly as
 * Compose snapshot state that the UI reads directly. Capture previews come from combining the
 * capture runtime's session flow with the captureOwner flow, so when refreshAuth changes the owner
 * the previews are rebuilt for the new account. The local notes session is opened lazily under a
 * mutex, and noteGeneration lets an open that was overtaken fail instead of being kept. onCleared
 * releases the live query, the auth listener and the network callback.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.ConvexLiveQuery
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
	companion object {
		/**
		 * Counts captures whose state is SAVED, PENDING_UPLOAD, TRANSCRIBING or ERROR; for
		 * example, states SAVED, TRANSCRIBING and ERROR give a count of 3.
		 */
		internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState =
			SignOutState(
				changes,
				captures.count {
					it in setOf(CaptureState.SAVED, CaptureState.PENDING_UPLOAD, CaptureState.TRANSCRIBING, CaptureState.ERROR)
				},
				capturing,
			)
	}

	/**
	 * Returns the open session if there is one; otherwise opens it on the IO dispatcher, keeps it,
	 * starts observing it and schedules background sync. The mutex makes concurrent callers wait,
	 * so only one session is opened. If the check fails it throws IllegalStateException to the
	 * caller, and no session is stored.
	 */
	internal suspend fun observeLocalNotes(): NotesRepository.Session {
		notesInitializationMutex.withLock {
			notesSession?.let { return it }
			// Read before the suspending open, so a generation change made during the open can be
			// detected afterwards.
			val generation = noteGeneration
			val store = withContext(Dispatchers.IO) { NotesRepository.session(ctx) }
			// Fails if the generation or the account changed while the session was opening.
			check(generation == noteGeneration && NotesRepository.account(ctx) == store.store.scope)
			notesSession = store
			// Runs in viewModelScope, so observation stops when the view model is cleared.
			notesObservationJob = viewModelScope.launch {
				observeNotes(store, generation)
			}
			NotesSyncWorker.schedule(ctx)
			return store
		}
	}

	// ── Notes state ────────────────────────────────────────────
	// Invalidates async account-store initialization.
	internal var noteGeneration = 0L
	/**
	 * Serializes observeLocalNotes so two callers cannot each open a session.
	 */
	private val notesInitializationMutex = Mutex()
	internal var notesSession: NotesRepository.Session? = null
	private var notesObservationJob: Job? = null
	private var liveHead: ConvexLiveQuery? = null
	/**
	 * Keeps refreshAuth from reporting an expired session while signing out.
	 */
	private var signingOut = false
	val recordings = mutableStateListOf<LocalRecordings.Recording>()
	val tasks = mutableStateListOf<TaskItem>()
	val taskProjects = mutableStateListOf<TaskProject>()
	var taskSelection by mutableStateOf("all")
		private set
	var tasksLoading by mutableStateOf(false)
		private set
	var tasksOffline by mutableStateOf(false)
		private set
	/**
	 * Starts with the owner at construction time; it is combined with the session flow in
	 * initializeCaptures.
	 */
	internal val captureOwner = MutableStateFlow(CaptureRuntime.owner(ctx))
	val captures = mutableStateListOf<CapturePreview>()
	var captureInitialized by mutableStateOf(false)
		private set
	var captureInitializationFailed by mutableStateOf(false)
		private set
	private var captureRuntime: CaptureRuntime? = null
	var captureSessionId by mutableStateOf<String?>(null)
		internal set
	var captureService by mutableStateOf<CaptureServiceState?>(null)
		internal set
	var savingCapture by mutableStateOf(false)
		private set
	var showKeptCaptures by mutableStateOf(false)
	/**
	 * Null when no preview's session id matches captureSessionId.
	 */
	val selectedCapture: CapturePreview? get() = captures.firstOrNull { it.session.id == captureSessionId }
	private lateinit var authPreferences: SharedPreferences
	/**
	 * Ignores changes to every other preference key.
	 */
	private val authListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		if (key != "convex_token") return@OnSharedPreferenceChangeListener
		viewModelScope.launch { syncAuthToken() }
	}
	var online by mutableStateOf(true)
		internal set
	/**
	 * online stays true until the first onLost arrives.
	 */
	private val networkCallback = object : ConnectivityManager.NetworkCallback() {
		override fun onAvailable(network: Network) {
			online = true
		}

		override fun onLost(network: Network) {
			online = false
		}
	}
	var sharedCaptureIds by mutableStateOf<List<String>>(emptyList())
	var preparingShare by mutableStateOf(false)

	override fun onCleared() {
		liveHead?.close()
		authPreferences.unregisterOnSharedPreferenceChangeListener(authListener)
		// unregisterNetworkCallback throws if the callback was never registered, so the error is
		// logged rather than propagated.
		try {
			ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
		} catch (e: Exception) {
			Log.e("Notes", "Network observation was not registered", e)
		}
		super.onCleared()
	}

	fun initializeCaptures() {
		// Skips the work once a runtime exists.
		if (captureRuntime != null) return
		captureInitializationFailed = false
		viewModelScope.launch {
			try {
				val runtime = CaptureRuntime.initialize(ctx)
				captureRuntime = runtime
				captureInitialized = true
				// Child coroutine, so the preview collection below starts without waiting for
				// session initialization.
				launch { runtime.initializeSessions(ctx) }
				combine(runtime.store.sessions, captureOwner) { sessions, owner ->
					sessions.map { session ->
						val transcript = runtime.store.transcriptFor(owner, session.id)?.decodeToString().orEmpty()
						CapturePreview(session, transcript, runtime.store.audioFile(owner, session).length())
					}
				}.collect { items ->
					captures.clear(); captures.addAll(items)
					// If the selected session has disappeared, selectableCaptureId picks a
					// replacement.
					if (captureSessionId !in items.map { it.session.id }) captureSessionId = items.selectableCaptureId()
					recordings.clear(); recordings.addAll(items.recordingsFor(RecordingStore::recordingFor))
				}
			} catch (e: CancellationException) {
				// Rethrown so that cancelling the scope is not reported as a storage failure.
				throw e
			} catch (e: Exception) {
				Log.e("AppViewModel", "Capture recovery failed", e)
				// Clearing the runtime lets a later call to initializeCaptures retry.
				captureRuntime = null; captureInitialized = false; captureInitializationFailed = true
				setError(ctx.getString(R.string.capture_storage_error))
			}
		}
	}

	fun refreshAuth() {
		val wasSignedIn = signedIn
		setSignedIn(AuthStore.token(ctx) != null)
		// Example: signed in before, token now null and not signing out, so the session-expired
		// message is shown.
		if (wasSignedIn && !signedIn && !signingOut) setLoginError(ctx.getString(R.string.session_expired))
		val owner = CaptureRuntime.owner(ctx)
		// Per-account lists are cleared before the new owner is set, so previews from the old
		// account are not kept.
		if (captureOwner.value != owner) { resetNotesAccount(); captureSessionId = null; captures.clear(); recordings.clear() }
		captureOwner.value = owner
	}

}
