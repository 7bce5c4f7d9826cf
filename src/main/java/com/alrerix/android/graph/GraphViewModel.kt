/*
 * Drives the graph screen for the signed-in account. Loads for that account run through startLoad
 * and refreshLoad. apply builds GraphData off the main thread, recompute derives the filtered
 * GraphView, and relayout starts the force layout. All layout work (loop, drag, togglePin, reheat)
 * runs on one single-parallelism dispatcher, so layout mutations never overlap, and snapshots are
 * handed back to the shared GraphState on Main. Saved views, tag edits and both exports run as
 * viewModelScope coroutines that rethrow cancellation and turn other failures into localized
 * messages.
 */
package com.alrerix.android.graph

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.GraphExportState
import com.alrerix.android.ui.GraphState
import com.alrerix.android.ui.GraphViewsState
import com.alrerix.android.ui.SavedExport
import com.alrerix.android.ui.downloadsIntent
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Holds the graph screen's state: loads the notes, derives the filtered view
// and runs the force layout on a single layout thread.
class GraphViewModel(app: Application) : AndroidViewModel(app) {
  internal val ctx: Application get() = getApplication()

  /**
   * The single state object the screen reads; every write in this class happens on the
   * viewModelScope dispatcher or, for positions, inside withContext(Dispatchers.Main).
   */
  val state = GraphState()

  // Passed to GraphVaults.read and kept between reads.
  private val vaultLinks: ConcurrentHashMap<String, GraphVaults.Links> = ConcurrentHashMap()

  /**
   * Account id from CaptureRuntime.owner; null until the first start, and compared there to tell
   * an account switch from a plain refresh.
   */
  private var owner: String? = null
  /**
   * Bumped only by start on an account switch; refresh passes the current value as its token
   * without bumping it.
   */
  internal var generation = 0
  /**
   * The running load; each refresh cancels it, so only the latest load can write.
   */
  private var load: Job? = null
  /**
   * Cancelled by every recompute, so under rapid query changes only the last view reaches
   * state.view and relayout.
   */
  private var viewJob: Job? = null
  /**
   * At most one layout coroutine (runLayout, reheatLoop, dragRelease or dragResume) is kept here;
   * each new one cancels the previous.
   */
  private var layoutJob: Job? = null
  /**
   * Kept only so cancelContext can cancel the context export.
   */
  private var contextJob: Job? = null
  /**
   * Read and mutated on layoutThread by drag, togglePin and reheat; while null those calls do
   * nothing.
   */
  internal var layout: GraphLayout? = null
  /**
   * Consumed by the next relayout and cleared there, so a camera is restored on exactly one
   * layout.
   */
  internal var restore: GraphCamera? = null
  // Set while a relayout is under way; drags then only move the current layout.
  @Volatile internal var relayoutPending = false
  /**
   * Parallelism 1 means tick, drag, pin and publish calls queued here run one at a time, never
   * concurrently on the same GraphLayout.
   */
  private val layoutThread = Dispatchers.Default.limitedParallelism(1)

  /**
   * True only when the system animator duration scale is exactly 0; 0.5 gives false, and a failed
   * settings read also gives false.
   */
  internal val reducedMotion: Boolean
    get() = runCatching {
      Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }.getOrDefault(false)

  // Resets the graph when the signed-in account changes; otherwise it refreshes.
  fun start() {
    // With no signed-in account the current state is left as it is.
    val next = CaptureRuntime.owner(ctx) ?: return // signed out
    // Same account: keep data, positions and selection and just reload.
    if (next == owner) {
      refresh()
      return
    }
    owner = next
    // Prefix increment, so the load below receives the new generation.
    val current = ++generation
    // Only the config is reloaded for the new account; the rest of the query is kept.
    state.query = state.query.copy(config = GraphConfig.load(ctx))
    // The previous account's views, data, layout positions and selection are cleared before the
    // new load starts, so none of them shows under the new account.
    state.views = GraphViewsState()
    state.data = GraphData.empty
    state.view = GraphView.empty
    state.positions = GraphPositions.empty
    state.select(null)
    state.moved = false
    val prefs = ctx.getSharedPreferences(GUIDE_PREFS, 0)
    // The guide shows until guideSeen stores the flag.
    state.guide = !prefs.getBoolean(GUIDE_SEEN, false)
    load?.cancel()
    load = viewModelScope.launch { startLoad(current, this@GraphViewModel, next) }
  }

  fun refresh() {
    // Before the first successful start there is no owner and nothing is loaded.
    val current = owner ?: return
    val token = generation
    load?.cancel()
    state.loading = true
    load = viewModelScope.launch { RefreshLambda(this@GraphViewModel, token, current)() }
  }

  /**
   * Any failure to open the session or read the vaults is logged and returned as null.
   */
  internal fun vaults(owner: String): GraphInput? = try {
    val session = NotesRepository.session(ctx, owner)
    GraphVaults.read(session.store, vaultLinks)
  } catch (e: Exception) {
    Log.w("AlrerixGraph", "Phone vaults could not be read", e)
    null
  }

  // Builds the data off the main thread, drops a selection that is gone,
  // then re-derives the filtered view.
  internal suspend fun apply(input: GraphInput, fresh: Boolean) {
    // Only the build runs on Default; the state writes below run back on the caller's dispatcher.
    val data = withContext(Dispatchers.Default) { GraphBuilder.build(input) }
    state.data = data
    // A selected id that no longer has a node in the new data is cleared.
    state.selected?.let { if (data.node(it) == null) state.select(null) }
    recompute(fresh)
  }

  fun query(query: GraphQuery) {
    state.query = query
    recompute(false)
  }

  /**
   * data and query are read before launching, so the view is built from the state as it was at
   * this call.
   */
  private fun recompute(fresh: Boolean) {
    val data = state.data
    val query = state.query
    viewJob?.cancel()
    viewJob = viewModelScope.launch {
      val view = withContext(Dispatchers.Default) { GraphView.of(data, query) }
      state.view = view
      relayout(view, fresh)
    }
  }

  // Cancels any running layout, then rebuilds it on the layout thread.
  private fun relayout(view: GraphView, fresh: Boolean) {
    synchronized(this) {
      layoutJob?.cancel()
      // Set before the new layout starts; drag checks it and limits itself to moving or releasing
      // until the flag is cleared.
      relayoutPending = true
      // Positions, pins, motion setting and camera are captured on the main thread before the work
      // moves to layoutThread.
      val positions = state.positions
      val pinned = state.pinned
      val reduce = reducedMotion
      val camera = this.restore
      this.restore = null
      layoutJob = viewModelScope.launch(layoutThread) {
        RelayoutLambda(view, positions, pinned, this@GraphViewModel, camera, reduce, fresh)()
      }
    }
  }

  // Ticks for up to 8 ms per frame while nothing is dragged, publishes, then
  // waits 16 ms; stops once the layout is no longer active.
  internal suspend fun loop(l: GraphLayout) {
    // Example: when idle, ticks repeat until 8 ms pass or the layout settles. While a node is
    // dragged (dragged >= 0), the do-while runs exactly one tick per frame. The delay suspends and
    // frees layoutThread so queued drag and pin calls run between frames.
    while (coroutineContext.isActive && l.active) {
      val deadline = SystemClock.uptimeMillis() + 8
      do {
        l.tick()
      } while (l.active && l.dragged < 0 && SystemClock.uptimeMillis() < deadline)
      publish(l, fit = false)
      delay(16)
    }
  }

  internal suspend fun publish(l: GraphLayout, fit: Boolean) {
    // The snapshot is taken on the layout thread before switching to Main, so state never sees a
    // layout between ticks.
    val snapshot = l.snapshot()
    withContext(Dispatchers.Main) {
      state.positions = snapshot
      // Each counter bump is a signal: fitToken asks for a fit, and settled grows on every publish
      // made after the layout stopped.
      if (fit) state.fitToken++
      if (!l.active) state.settled++
    }
  }

  fun setConfig(config: GraphConfig) {
    // Persisted first, then applied through query, which triggers recompute and relayout.
    GraphConfig.save(ctx, config)
    query(state.query.copy(config = config))
  }

  // Saved views of the signed-in account.
  internal fun views(): GraphViewsRepository {
    // Throws when no account is known; the callers' catch blocks turn that into a view error
    // message.
    val owner = owner ?: throw IllegalStateException("account_missing")
    return GraphViewsRepository(AccountGraphViewsRemote(ctx, owner))
  }

  internal fun viewError(e: Exception, fallback: String): String {
    Log.w("AlrerixGraph", "Saved views failed", e)
    // Only network and session failures get specific texts; everything else shows the caller's
    // fallback.
    return when (graphFailure(e)) {
      GraphFailure.Network -> tr(
        "Sin conexión. Revisa tu internet e inténtalo de nuevo.",
        "Offline. Check your connection and try again.",
      )
      GraphFailure.Session -> tr(
        "Tu sesión expiró. Vuelve a entrar para usar tus vistas.",
        "Your session expired. Sign in again to use your views.",
      )
      else -> fallback
    }
  }

  fun refreshViews() {
    // A load already in flight makes this a no-op.
    if (state.views.loading) return
    state.views = state.views.copy(loading = true, error = null)
    viewModelScope.launch {
      try {
        val rows = withContext(Dispatchers.IO) { views().list() }
        state.views = state.views.copy(
          rows = rows,
          loading = false,
          loaded = true,
          active = state.views.active?.takeIf { id -> rows.any { it.id == id } },
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        state.views = state.views.copy(
          loading = false,
          loaded = true,
          error = viewError(e, tr("No pudimos leer tus vistas guardadas.", "We could not read your saved views.")),
        )
      }
    }
  }

  fun applyView(view: SavedGraphView) {
    // Applying is refused while another view operation is busy.
    if (state.views.busy) return
    state.views = state.views.copy(busy = true, error = null)
    viewModelScope.launch {
      openView(view)
    }
  }

  fun saveView(name: String?, over: SavedGraphView?) {
    if (state.views.busy) return
    // Search text is stored only while search is on; otherwise an empty string.
    val body = GraphViewFormat.state(state.query, if (state.searching) state.search else "", state.camera())
    val positions = GraphViewFormat.positions(state.positions, state.pinned)
    // New views are capped at 50; overwriting stays allowed at the cap. With 50 rows and over ==
    // null, the error is set and nothing is sent.
    if (over == null && state.views.rows.size >= 50) {
      state.views = state.views.copy(error = tr(
        "Ya tienes {0} vistas. Elimina una para guardar otra.",
        "You already have {0} views. Delete one to save another.",
        50,
      ))
      return
    }
    state.views = state.views.copy(busy = true, error = null)
    viewModelScope.launch {
      try {
        val saved = withContext(Dispatchers.IO) {
          saveViewSaved(over, this@GraphViewModel, body, positions, name)
        }
        // The saved row moves to the front, and any older row with the same id is dropped.
        state.views = state.views.copy(
          rows = (listOf(saved) + state.views.rows.filter { it.id != saved.id }),
          busy = false,
          active = saved.id,
        )
        state.notice = tr("Vista «{0}» guardada", "View “{0}” saved", saved.name)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        state.views = state.views.copy(busy = false, error = viewError(e, tr("No pudimos guardar la vista.", "We could not save the view.")))
      }
    }
  }

  /**
   * Unlike save and apply, rename and delete do not check or set busy.
   */
  fun renameView(view: SavedGraphView, name: String) {
    viewModelScope.launch {
      try {
        val renamed = withContext(Dispatchers.IO) { views().rename(view, name) }
        state.views = state.views.copy(
          rows = state.views.rows.map { if (it.id == view.id) renamed else it },
          error = null,
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        state.views = state.views.copy(error = viewError(e, tr("No pudimos renombrar la vista.", "We could not rename the view.")))
      }
    }
  }

  fun deleteView(view: SavedGraphView) {
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { removeView(view) }
        state.views = state.views.copy(
          rows = state.views.rows.filter { it.id != view.id },
          error = null,
          active = state.views.active?.takeIf { it != view.id },
        )
        state.notice = tr("Vista «{0}» eliminada", "View “{0}” deleted", view.name)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        state.views = state.views.copy(error = viewError(e, tr("No pudimos eliminar la vista.", "We could not delete the view.")))
      }
    }
  }

  // Applies the tag change on the phone, tries to send it for up to 30
  // seconds, then reports a failed or still pending change.
  fun tag(command: String, id: String?, value: String) {
    viewModelScope.launch {
      try {
        // The change is first stored on the phone; owner and store are then used to send it and
        // check for failure.
        val (owner, store) = withContext(Dispatchers.IO) { tagEntity(this@GraphViewModel, command, id, value) }
        // Sending is bounded to 30 seconds; a timeout gives null here.
        val pushed = withTimeoutOrNull(30_000) { tagSent(store, owner) }
        val failed = withContext(Dispatchers.IO) { tagFailed(store, owner) }
        // A recorded failure is reported before the timeout case, and a refresh only happens when
        // the send finished and no failure was recorded.
        if (failed != null) {
          Log.w("AlrerixGraph", "Tag change failed: ${failed.lastError}")
          state.notice = tr("No pudimos guardar el cambio de la etiqueta.", "We could not save the tag change.")
          return@launch
        }
        if (pushed == null) {
          state.notice = tr("El cambio de la etiqueta se enviará cuando haya conexión.", "The tag change will be sent when you are online.")
          return@launch
        }
        refresh()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("AlrerixGraph", "Tag change failed", e)
        // This message code gets its own text; any other exception gets the generic one.
        state.notice = if (e.message == "editor_tags_download_required") {
          tr("Tus etiquetas todavía se están descargando. Inténtalo en un momento.", "Your tags are still downloading. Try again in a moment.")
        } else {
          tr("No pudimos guardar el cambio de la etiqueta.", "We could not save the tag change.")
        }
      }
    }
  }

  fun export(format: GraphExportFormat, colors: GraphExportColors) {
    // Only one graph export runs at a time; a second request while busy is ignored.
    if (state.export.busy != null) return
    state.export = GraphExportState(busy = format, format = format)
    // The view and positions are captured at the call, so the export matches what was on screen.
    val view = state.view
    val positions = state.positions
    // Per node, the sum of its members' counts.
    val data = state.data
    val members: (GraphNode) -> Int = { node -> data.members(node.id).values.sum() }
    viewModelScope.launch {
      try {
        val saved = withContext(Dispatchers.Default) {
          exportSaved(format, view, members, positions, colors)
        }
        state.export = GraphExportState(saved = saved, format = format)
        UsageEvents.exported(format.extension)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.e("AlrerixGraph", "Graph export failed", e)
        state.export = GraphExportState(
          error = tr("No pudimos exportar el grafo. Inténtalo de nuevo.", "We could not export the graph. Try again."),
          format = format,
        )
      }
    }
  }

  // Whole-context export: resolves the scope on the current data, then writes
  // off the main thread; failure or cancellation discards the files written.
  fun exportContext(format: GraphContextFormat) {
    // Without an open context, or while one is running, nothing happens.
    val context = state.context ?: return
    if (context.running) return
    val scope = try {
      context.resolve(state.data)
    } catch (large: GraphContextTooLarge) {
      state.context = context.copy(
        error = tr(
          "Elementos: {0}. Máximo: {1}. Sobran: {2}.",
          "Items: {0}. Limit: {1}. Over by: {2}.",
          large.total,
          2000,
          large.total - 2000,
        ),
      )
      return
    } catch (e: Exception) {
      Log.w("AlrerixGraph", "Context scope failed", e)
      state.context = context.copy(error = tr("Este nodo ya no está en el grafo.", "This node is no longer in the graph."))
      return
    }
    // Progress is reset, and total is the number of nodes in the resolved scope.
    state.context = context.copy(
      format = format,
      running = true,
      done = 0,
      total = scope.nodes.size,
      saved = null,
      folder = null,
      error = null,
    )
    // Hoisted so cancellation and failure can delete partial files.
    val written = ArrayList<SavedExport>()
    contextJob = viewModelScope.launch {
      try {
        val (saved, name) = withContext(Dispatchers.IO) { writeExports(this@GraphViewModel, scope, format, written) }
        // Safe-call: if the context was closed meanwhile, the result is dropped.
        state.context = state.context?.copy(
          running = false,
          done = scope.nodes.size,
          saved = saved,
          folder = name,
          files = written.size,
        )
        UsageEvents.exported(format.extension)
        // Downloads is opened only when the export reports a saved name.
        if (name != null) {
          // Show where the files landed.
          runCatching { ctx.startActivity(downloadsIntent()) }.onFailure {
            Log.w("AlrerixGraph", "No app shows Downloads", it)
          }
        }
      } catch (e: CancellationException) {
        // Cancellation is not failure: the partial files are discarded and
        // nothing is reported as saved.
        withContext(NonCancellable + Dispatchers.IO) {
          // NonCancellable lets the cleanup run even though this coroutine is already cancelled.
          deleteWrittenExports(written, this@GraphViewModel)
        }
        state.context = state.context?.copy(
          running = false,
          done = 0,
          error = tr("Exportación cancelada. No se guardó nada.", "Export cancelled. Nothing was saved."),
        )
      } catch (e: Exception) {
        Log.e("AlrerixGraph", "Context export failed", e)
        withContext(NonCancellable + Dispatchers.IO) {
          deleteWrittenExports(written, this@GraphViewModel)
        }
        state.context = state.context?.copy(
          running = false,
          done = 0,
          error = when {
            // Failures are matched by message code first, then by failure kind.
            e.message == "pdf_too_long" -> tr(
              "Este contexto pasa de 1.000 páginas, es demasiado para un PDF en el teléfono. Expórtalo como Word, Markdown o Archivos.",
              "This context goes over 1,000 pages, too much for a PDF on the phone. Export it as Word, Markdown or Files.",
            )
            // Example: "bodies_missing:3" shows "We could not read 3 notes."
            e.message?.startsWith("bodies_missing") == true -> tr(
              "No pudimos leer {0} notas. Revisa tu conexión e inténtalo de nuevo.",
              "We could not read {0} notes. Check your connection and try again.",
              e.message?.substringAfter(':') ?: "",
            )
            graphFailure(e) == GraphFailure.Network -> tr(
              "Sin conexión. Las notas que no están en el teléfono necesitan internet.",
              "Offline. Notes that are not on the phone need the internet.",
            )
            else -> tr("No pudimos exportar el contexto. Inténtalo de nuevo.", "We could not export the context. Try again.")
          },
        )
      }
    }
  }

  fun cancelContext() {
    // Cancels the context export, which runs its cancellation branch and discards the partial
    // files.
    contextJob?.cancel()
  }

  fun reheat() {
    // With no layout there is nothing to reheat; otherwise the running layout job is replaced.
    val current = layout ?: return
    layoutJob?.cancel()
    layoutJob = viewModelScope.launch(layoutThread) { ReheatLambda(current, this@GraphViewModel)() }
  }

  // The pin flips in the state at once; the layout change runs on the layout
  // thread, serialized with tick.
  fun togglePin(id: String) {
    val pin = id !in state.pinned
    state.pinned =
      if (pin) state.pinned + id else state.pinned - id
    viewModelScope.launch(layoutThread) {
      val current = layout ?: return@launch
      // A pinned id absent from the current layout only changes the state; the next relayout
      // passes the pin set along.
      val index = current.ids.indexOf(id).takeIf { it >= 0 } ?: return@launch
      current.setPinned(index, pin)
    }
  }

  fun guideSeen() {
    // Only the stored flag changes; state.guide is left as is.
    ctx.getSharedPreferences(GUIDE_PREFS, 0).edit().putBoolean(GUIDE_SEEN, true).apply()
  }

  // Drag: moves publish per move or keep the loop running; release restarts
  // the layout. While a relayout is pending, the node is only moved or released.
  fun drag(id: String, x: Float, y: Float, done: Boolean) {
    // The time is taken when the gesture arrives, not when the queued layout work runs.
    val now = SystemClock.uptimeMillis()
    val reduce = reducedMotion
    viewModelScope.launch(layoutThread) {
      val current = layout ?: return@launch
      val index = current.ids.indexOf(id).takeIf { it >= 0 } ?: return@launch
      // During a relayout, the current layout is only moved or released; no loop is started that
      // the relayout would cancel.
      if (relayoutPending) {
        if (done) current.release() else current.move(index, x, y)
        return@launch
      }
      if (done) {
        // Release: the node is dropped, then any running loop is cancelled and replaced by
        // dragRelease.
        current.drop(index, x, y, now, reduce)
        synchronized(this@GraphViewModel) {
          if (!relayoutPending) {
            layoutJob?.cancel()
            layoutJob = viewModelScope.launch(layoutThread) { dragSettle(reduce, current) }
          }
        }
      } else {
        current.drag(index, x, y, now)
        // With reduced motion, every move publishes a single frame instead of restarting the loop.
        if (!reduce && layoutJob?.isActive != true) {
          // The loop is not running: restart it instead of publishing single frames.
          layoutJob = viewModelScope.launch(layoutThread) { dragLoop(current) }
        } else {
          publish(current, fit = false)
        }
      }
    }
  }

  private companion object {
    const val GUIDE_PREFS = "graph_guide"
    const val GUIDE_SEEN = "seen"
  }
}
