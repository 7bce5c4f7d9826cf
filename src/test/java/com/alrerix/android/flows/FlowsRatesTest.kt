/*
 * Seeds two boards with cards in several currencies and runs FlowsRates.refresh twice through a
 * fetch function that records every URL and answers with canned JSON. It then checks three things:
 * which requests were made, the cached results stored as preferences under a key built from the
 * base and quote currencies, and how FlowsModel converts amounts with those cached rates.
 */
package com.alrerix.android.flows

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.local.AccountScope
import java.time.LocalDate
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Board amounts in other currencies (rates): fetched once a day per board, kept stale on failure. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FlowsRatesTest {
    /**
     * Builds card JSON on a given board with its own currency.
     */
    private fun card(flow: String, currency: String) = JSONObject().put("flowId", flow).put("stage", "a").put("currency", currency).toString()

    private fun rate(base: String, quote: String, rate: Double) =
        JSONObject().put("base", base).put("quote", quote).put("rate", rate).put("date", "2024-05-02")

    @Test
    fun ratesAreFetchedOnceADayAndAFailureKeepsTheOldOnesStale() {
        val pool = Executors.newSingleThreadExecutor()
        try {
            pool.submit(Callable {
                val database = FlowsDatabase.open(ApplicationProvider.getApplicationContext(), AccountScope("user-rates", "env"))
                try {
                    val store = FlowsStore(database, AccountScope("user-rates", "env"))
                    database.durable {
                        store.dao.put(FlowEntity("flow", "usd", null, JSONObject().put("name", "Sales").put("currency", "USD").toString()))
                        // Board usd holds cards in EUR, MXN, USD and MXN. Its request names only
                        // EUR and MXN: the board's own currency is left out and the repeated MXN
                        // appears once.
                        listOf("EUR", "MXN", "USD", "MXN").forEachIndexed { i, c -> store.dao.put(FlowEntity("card", "c$i", null, card("usd", c))) }
                        store.dao.put(FlowEntity("flow", "eur", null, JSONObject().put("name", "EU").put("currency", "EUR").toString()))
                        // Board eur has a single USD card, so its request is base EUR with quote
                        // USD.
                        store.dao.put(FlowEntity("card", "e1", null, card("eur", "USD")))
                    }
                    val asked = mutableListOf<String>()
                    // The fetch function receives the full URL and returns the reply body as a
                    // string.
                    FlowsRates { url ->
                        asked += url
                        if ("base=USD" in url) JSONArray().put(rate("USD", "EUR", 0.9)).put(rate("USD", "MXN", 18.0)).toString()
                        // A reply for another base is refused whole.
                        else JSONArray().put(rate("USD", "EUR", 1.1)).toString()
                    }.also { it.refresh(store); it.refresh(store) }
                    // A board asks once a day for its other currencies, in order; a refused answer is asked again.
                    assertEquals(listOf("base=USD&quotes=EUR,MXN", "base=EUR&quotes=USD", "base=EUR&quotes=USD"), asked.map { it.substringAfter('?') })
                    // The preference key joins the base currency and its quotes, as in
                    // rates:USD:EUR,MXN.
                    val usd = JSONObject(store.dao.preference("rates:USD:EUR,MXN")!!.json)
                    // cacheDate records the local day of the fetch, while providerDate comes from
                    // the reply's date field.
                    assertEquals(LocalDate.now().toString(), usd.getString("cacheDate"))
                    assertEquals("2024-05-02", usd.getString("providerDate"))
                    val eur = JSONObject(store.dao.preference("rates:EUR:USD")!!.json)
                    // The failed board keeps an entry marked stale with the error
                    // rates_unavailable.
                    assertEquals(true, eur.getBoolean("stale"))
                    assertEquals("rates_unavailable", eur.getString("error"))

                    val model = FlowsModel(preferences = mapOf("rates:USD:EUR,MXN" to usd.toString(), "rates:EUR:USD" to eur.toString()))
                    val sales = FlowRecord("usd", "flow", JSONObject().put("currency", "USD").toString())
                    // 90 EUR at a USD to EUR rate of 0.9 gives 90 / 0.9 = 100 USD.
                    assertEquals(100.0, model.converted(90.0, "EUR", sales)!!, 1e-9)
                    // An empty currency is taken as the board's own, so the amount stays 90.
                    assertEquals(90.0, model.converted(90.0, "", sales)!!, 1e-9)
                    // No rate for the pair: no converted amount rather than a wrong one.
                    assertNull(model.converted(90.0, "USD", FlowRecord("eur", "flow", JSONObject().put("currency", "EUR").toString())))
                } finally {
                    database.close()
                }
            }).get()
        } finally {
            pool.shutdown()
        }
    }
}
