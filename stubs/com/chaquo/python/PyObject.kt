/*
 * Stand-in for the Python runtime's object handle (see Python.kt): a value whose string form is
 * what LinkExtraction reads. A module handle answers every call with the JSON error reply
 * {"error":"unavailable"}, since this build carries no Python interpreter.
 */
package com.chaquo.python

import org.json.JSONObject

class PyObject private constructor(private val text: String) {
    /** Calls the attribute; here it only reports that the module cannot run. */
    fun callAttr(name: String, vararg args: Any?): PyObject = PyObject(
        JSONObject()
            .put("error", "unavailable")
            .put("detail", "$module.$name: link extraction is not available in this build")
            .toString(),
    ).also { it.module = module }

    private var module: String = ""

    override fun toString(): String = text

    internal companion object {
        fun unavailable(module: String): PyObject = PyObject("").also { it.module = module }
    }
}
