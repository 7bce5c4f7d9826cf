/*
 * Wraps another SQLite open-helper factory so that damage reports on a library file are handled
 * here. create copies the caller's configuration but installs a callback that forwards every
 * lifecycle step to the original and replaces only onCorruption. Damage seen during a query starts
 * a background rebuild of the full-text tables, one rebuild per path at a time. Damage seen while
 * opening is classified by RecoveryPoints.check and then ignored, repaired or set aside.
 */
package com.alrerix.android.local

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.diagnostics.TechLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * A factory wrapper that handles a library file reported damaged, both while
 * it is being opened and while the library is being queried.
 */
class KeepDamaged(
 private val delegate: SupportSQLiteOpenHelper.Factory = FrameworkSQLiteOpenHelperFactory(),
) : SupportSQLiteOpenHelper.Factory {

 override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
  val inner = configuration.callback
  val context = configuration.context
  // The wrapper keeps the inner callback's version, so the delegate still runs migrations through
  // the forwarded onUpgrade and onDowngrade.
  val wrapped = object : SupportSQLiteOpenHelper.Callback(inner.version) {
   override fun onConfigure(db: SupportSQLiteDatabase) = inner.onConfigure(db)

   override fun onCreate(db: SupportSQLiteDatabase) = inner.onCreate(db)

   override fun onUpgrade(
    db: SupportSQLiteDatabase,
    oldVersion: Int,
    newVersion: Int,
   ) = inner.onUpgrade(db, oldVersion, newVersion)

   override fun onDowngrade(
    db: SupportSQLiteDatabase,
    oldVersion: Int,
    newVersion: Int,
   ) = inner.onDowngrade(db, oldVersion, newVersion)

   override fun onOpen(db: SupportSQLiteDatabase) = inner.onOpen(db)

   override fun onCorruption(db: SupportSQLiteDatabase) {
    // In-memory or unnamed databases have no file to check or rebuild, so they are left alone.
    val path = db.path?.takeUnless { it == ":memory:" } ?: return
    val file = File(path)
    // An open handle means a query hit the damage. The rebuild then runs on its own thread instead
    // of inside the failing call.
    if (db.isOpen) {
     TechLog.e("recovery", "SQLite reported ${file.name} damaged during a query")
     SafeMode.suspect(context)
     // Every query that reaches the damaged part reports it; one rebuild at a
     // time is enough.
     if (!rebuilding.add(path)) return
     Thread({
      try {
       // The lambda returns column 0 of every result row as a string list. Each table name
       // returned is then rebuilt with the statement from RecoveryPoints.rebuild.
       RecoveryPoints.fullTextTables { sql ->
        db.query(sql).use { cursor ->
         buildList {
          while (cursor.moveToNext()) add(cursor.getString(0))
         }
        }
       }.forEach { table -> db.execSQL(RecoveryPoints.rebuild(table)) }
      } catch (exception: Exception) {
       TechLog.e("recovery", "full text index of ${file.name} not rebuilt", exception)
      } finally {
       rebuilding.remove(path)
      }
     }, "index-rebuild").start()
     return
    }
    // The file reports damage while it is being opened.
    when (RecoveryPoints.check(file)) {
     RecoveryPoints.Health.OK ->
      TechLog.w("recovery", "${file.name} reported damaged at open but its check passed")
     RecoveryPoints.Health.INDEX -> RecoveryPoints.rebuildIndex(file)
     RecoveryPoints.Health.DAMAGED, RecoveryPoints.Health.UNKNOWN ->
      RecoveryPoints.setAside(context, file) { SafeMode.reported(context, it) }
    }
   }
  }
  return delegate.create(
   SupportSQLiteOpenHelper.Configuration.builder(context)
    .name(configuration.name)
    .callback(wrapped)
    .noBackupDirectory(configuration.useNoBackupDirectory)
    .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
    .build(),
  )
 }

 private companion object {
  /**
   * The set is keyed by file path and shared by every helper this factory creates. It is
   * concurrent because the rebuild threads remove entries from it.
   */
  val rebuilding: MutableSet<String> = ConcurrentHashMap.newKeySet()
 }
}
