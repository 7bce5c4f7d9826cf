/*
 * Drives the property value parser and the PropertyState editor with fields built from JSON. The
 * first test feeds text straight to propertyValueFromText and checks either the parsed value for
 * each kind or the IllegalArgumentException it throws. The second test sets persist and save
 * lambdas on a PropertyState, so each input's effect is caught in a list and a Triple. Because
 * persist also writes the draft back, each later input builds on the draft the last one persisted.
 */
package com.alrerix.android.ui

import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Typing a property value: text becomes the stored value its kind needs or is refused with
 * a reason, and the editor's inputs change the open draft or queue it, an empty value as a
 * removal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PropertyValueInputTest {
    /**
     * Builds a field from a JSON string with a fixed id, key and label, so the cases differ only
     * in the kind and config the parser reads.
     */
    private fun field(kind: String, config: JSONObject = JSONObject()) = PropertyField(
        JSONObject().put("id", "f1").put("key", "k1").put("label", "Field").put("kind", kind)
            .put("config", config).toString(),
    )

    /**
     * Passes only if parsing throws IllegalArgumentException with a non-blank message; any
     * returned value, even null, fails the test.
     */
    private fun refused(kind: String, text: String) {
        try {
            propertyValueFromText(field(kind), text)
            fail("$kind accepted \"$text\"")
        } catch (expected: IllegalArgumentException) {
            assertTrue(expected.message.orEmpty().isNotBlank())
        }
    }

    @Test
    fun typedTextBecomesTheKindsValueOrIsRefused() {
        // Blank text parses to null instead of being refused. A comma in " 12,5 " is read as a
        // decimal point, giving 12.5.
        assertNull(propertyValueFromText(field("number"), "   "))
        assertEquals(12.5, propertyValueFromText(field("number"), " 12,5 "))
        refused("percent", "half")
        // A currency value is an object holding the amount as a double and the currency code taken
        // from the field's config.
        val amount = propertyValueFromText(field("currency", JSONObject().put("currency", "EUR")), "30") as JSONObject
        assertEquals(30.0, amount.getDouble("amount"), 0.0)
        assertEquals("EUR", amount.getString("currency"))
        refused("currency", "thirty")
        assertEquals("2024-05-31", (propertyValueFromText(field("date"), "2024-05-31") as JSONObject).getString("date"))
        refused("date", "31/05/2024")
        assertEquals("Ana", (propertyValueFromText(field("person"), " Ana ") as JSONObject).getString("text"))
        assertEquals("hello", propertyValueFromText(field("text"), " hello "))
    }

    @Test
    fun inputsChangeTheDraftAndSaveQueuesItsValue() {
        val state = PropertyState(PropertyEntity("note", "n1"))
        val persisted = mutableListOf<JSONObject>()
        // Writing the persisted draft back into state.draft means the next input starts from the
        // updated draft.
        state.persist = { persisted += it; state.draft = it }
        var saved: Triple<Any?, Boolean, Boolean>? = null
        var done = false
        // The save lambda records value, create and removed, then calls after at once, so a Save's
        // callback runs before the next line.
        state.save = { _, value, create, removed, after -> saved = Triple(value, create, removed); after() }

        // Without a draft for a field nothing happens.
        state.onInput(PropertyInput.Value(3))
        assertTrue(persisted.isEmpty())

        // The draft carries the field's raw data, a starting value and create=true; that flag is
        // what reaches save's create argument below.
        state.draft = JSONObject().put("field", field("number").data).put("value", 1).put("create", true)
        state.onInput(PropertyInput.Value(3.0))
        assertEquals(3.0, persisted.last().get("value"))
        state.onInput(PropertyInput.Save { done = true })
        assertEquals(Triple<Any?, Boolean, Boolean>(3.0, true, false), saved)
        assertTrue(done)

        // Clear stores JSONObject.NULL as the value. trimmedValue shows it as empty, and Save then
        // sends a null value with removed set.
        state.onInput(PropertyInput.Clear)
        assertEquals(JSONObject.NULL, persisted.last().get("value"))
        assertEquals("", state.trimmedValue)
        state.onInput(PropertyInput.Save())
        assertNull(saved!!.first)
        assertTrue(saved!!.third)
    }
}
