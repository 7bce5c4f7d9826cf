/*
 * Room access interface for the assistant's threads, messages, message parts, operations and named
 * preferences. Each table has a lookup and a REPLACE insert, so writing a row whose primary key
 * already exists overwrites it. Reads and writes share overloaded names such as thread(id) and
 * thread(row). The observe methods return Flows that Room re-emits whenever their tables change.
 */
package com.alrerix.android.assistant

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AssistantDao {
    /**
     * Most recently updated thread first.
     */
    @Query("SELECT * FROM assistant_threads ORDER BY updatedAt DESC")
    fun observeThreads(): Flow<List<AssistantThread>>

    @Query("SELECT * FROM assistant_threads ORDER BY updatedAt DESC")
    fun threads(): List<AssistantThread>

    @Query("SELECT * FROM assistant_threads WHERE id = :id")
    fun thread(id: String): AssistantThread?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun thread(row: AssistantThread)

    /**
     * Sorted by the order column with createdAt breaking ties; order is quoted because it is an
     * SQL keyword.
     */
    @Query("SELECT * FROM assistant_messages WHERE threadId = :id ORDER BY `order`, createdAt")
    fun messages(id: String): List<AssistantMessage>

    /**
     * Covers every thread and is not filtered by threadId.
     */
    @Query("SELECT * FROM assistant_messages ORDER BY `order`, createdAt")
    fun observeMessages(): Flow<List<AssistantMessage>>

    @Query("SELECT * FROM assistant_messages WHERE id = :id")
    fun message(id: String): AssistantMessage?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun message(row: AssistantMessage)

    /**
     * REPLACE overwrites parts that have the same primary key, and it leaves other stored parts of
     * the message in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun parts(rows: List<AssistantPart>)

    @Query("SELECT * FROM assistant_message_parts WHERE messageId = :ref ORDER BY `order`")
    fun parts(ref: String): List<AssistantPart>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun operation(row: AssistantOperation)

    @Query("SELECT * FROM assistant_operations WHERE id = :id")
    fun operation(id: String): AssistantOperation?

    @Query("SELECT * FROM assistant_operations ORDER BY createdAt DESC")
    fun operations(): List<AssistantOperation>

    /**
     * Newest operation first, the same order as operations().
     */
    @Query("SELECT * FROM assistant_operations ORDER BY createdAt DESC")
    fun observeOperations(): Flow<List<AssistantOperation>>

    @Query("SELECT * FROM assistant_preferences WHERE name = :name")
    fun preference(name: String): AssistantPreference?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun preference(row: AssistantPreference)

    /**
     * How many thread, message and operation columns point at a stored text ref; content-addressed
     * refs can be shared, so a text is rewritten in place only when one row holds it.
     */
    @Query("SELECT (SELECT COUNT(*) FROM threads WHERE draftRef = :ref OR chipsRef = :ref) + (SELECT COUNT(*) FROM messages WHERE textRef = :ref) + (SELECT COUNT(*) FROM operations WHERE payloadRef = :ref OR resultRef = :ref)")
    fun countRef(ref: String): Int

    /** Deletes a thread and all its messages. */
    @Query("DELETE FROM threads WHERE id = :threadId")
    fun purge(threadId: String)

    /** Deletes one operation row. */
    @Query("DELETE FROM operations WHERE id = :id")
    fun delete(id: String)

    /** Deletes every part stored under a text ref. */
    @Query("DELETE FROM parts WHERE ref = :ref")
    fun deleteText(ref: String)

    @Query("DELETE FROM preferences WHERE name = :name")
    fun deletePreference(name: String)
}
