/*
 * Writes one card through the dao inside durable and checks the columns derived from its JSON:
 * parent from flowId, kind from stage, at from updatedAt, a summary that keeps only some custom
 * fields, and lookup of children by parent id.
 */
package com.alrerix.android.flows

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The boards' database opens and indexes the cards it stores. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FlowsDatabaseTest {
    @Test
    fun storedCardsAreIndexedByFlowAndStage() {
        // Room refuses the main thread, where Robolectric runs the test body.
        Executors.newSingleThreadExecutor().let { pool ->
            try { pool.submit(::storeAndRead).get() } finally { pool.shutdown() }
        }
    }

    private fun storeAndRead() {
        val database = FlowsDatabase.open(ApplicationProvider.getApplicationContext(), AccountScope("user-1", "env"))
        try {
            val card = JSONObject().put("flowId", "f1").put("stage", "won").put("name", "Acme")
                .put("updatedAt", "1970-01-01T00:00:01Z").put("customFields", org.json.JSONArray()
                    .put(JSONObject().put("key", "cf_riesgo").put("value", 2))
                    .put(JSONObject().put("key", "other").put("value", 3)))
            database.durable { database.dao().put(FlowEntity("card", "c1", null, card.toString())) }
            val row = database.dao().row("card", "c1")!!
            assertEquals("f1", row.parent)
            assertEquals("won", row.kind)
            // An updatedAt one second after the epoch becomes 1000 milliseconds.
            assertEquals(1000L, row.at)
            // The summary keeps the custom field keyed cf_riesgo and drops the one keyed other.
            assertEquals(listOf("cf_riesgo"), objects(JSONObject(row.summary!!).getJSONArray("customFields")).map { it.getString("key") })
            // children finds the card through the flow id stored as its parent.
            assertEquals(listOf("c1"), database.dao().children("card", listOf("f1")).map { it.id })
        } finally {
            database.close()
        }
    }
}
