/*
 * Room DAO over the captures, capture text, capture operation and settings tables. It offers
 * synchronous reads and writes plus Flow streams that emit again when their table changes.
 * Operation queries order by SQLite rowid, so pending commands come back oldest first.
 */
package com.alrerix.android.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CaptureUiDao {
    /**
     * Newest captures first.
     */
    @Query("SELECT * FROM captures ORDER BY createdAt DESC") fun observe(): Flow<List<CaptureRow>>
    @Query("SELECT * FROM captures") fun rows(): List<CaptureRow>
    @Query("SELECT * FROM captures WHERE id=:id") fun row(id: String): CaptureRow?
    @Query("SELECT * FROM capture_ops WHERE state='failed'") fun failedReadings(): List<CaptureOperation>
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun put(row: CaptureRow)
    /**
     * REPLACE overwrites any chunk with the same (ref, part) key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putText(parts: List<CaptureTextPart>)
    /**
     * Chunks come back in part order, ready to concatenate.
     */
    @Query("SELECT * FROM capture_text WHERE ref=:ref ORDER BY part") fun text(ref: String): List<CaptureTextPart>
    /**
     * SQLite REPLACE deletes the old row and inserts a new one, so a rewritten operation gets a
     * new rowid and moves to the end of rowid order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putOperation(operation: CaptureOperation)
    @Query("SELECT * FROM capture_ops ORDER BY rowid") fun allOperations(): List<CaptureOperation>
    /**
     * deliveries returns the same pending rows in the same order.
     */
    @Query("SELECT * FROM capture_ops WHERE state='pending' ORDER BY rowid") fun pending(): List<CaptureOperation>
    @Query("SELECT * FROM capture_ops WHERE state='pending' ORDER BY rowid") fun deliveries(): List<CaptureOperation>
    /**
     * Only this capture's pending operations, oldest first.
     */
    @Query("SELECT * FROM capture_ops WHERE captureId=:captureId AND state='pending' ORDER BY rowid") fun operations(captureId: String): List<CaptureOperation>
    @Query("SELECT * FROM capture_ops WHERE id=:id") fun operation(id: String): CaptureOperation?
    @Query("SELECT * FROM capture_ops ORDER BY rowid DESC") fun observeOperations(): Flow<List<CaptureOperation>>
    /**
     * Settings are looked up, replaced and deleted by their name column.
     */
    @Query("SELECT * FROM capture_settings") fun observeSettings(): Flow<List<CaptureSetting>>
    @Query("SELECT * FROM capture_settings WHERE name=:name") fun setting(name: String): CaptureSetting?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putSetting(setting: CaptureSetting)
    @Query("DELETE FROM capture_settings WHERE name=:name") fun removeSetting(name: String)
    /**
     * Deletes one operation by id, whatever its state.
     */
    @Query("DELETE FROM capture_ops WHERE id=:id") fun remove(id: String)
    /**
     * Marks the capture's open operations cancelled_preserved. An operation without a receipt gets
     * one recording the cancel time; an existing receipt (a link's captureId) is kept.
     */
    @Query("UPDATE capture_ops SET state='cancelled_preserved', receipt=COALESCE(receipt, '{\"cancelledAt\":' || :at || '}') WHERE captureId=:captureId AND state IN ('pending','retry_wait','sending','result_saved','provider_pending','delivery_pending')")
    fun cancel(captureId: String, at: Long)
}
