/*
 * Stand-in for the Python runtime's object handle (see Python.kt): a value whose string form is
 * what LinkExtraction reads. The module the app loads ("wa_youtube") is answered by
 * DirectLinkModule, which reads direct links to audio or video files; any other module answers
 * every call with the JSON error reply {"error":"unavailable"}, since this build carries no
 * Python interpreter.
 */
package com.chaquo.python

import org.json.JSONObject

class PyObject private constructor(private val text: String) {
    /** Calls the attribute: the link module's info or download, else a reply that the module cannot run. */
    fun callAttr(name: String, vararg args: Any?): PyObject = PyObject(
        if (module == DirectLinkModule.NAME) DirectLinkModule.call(name, args.toList())
        else JSONObject()
            .put("error", "unavailable")
            .put("detail", "$module.$name: no Python interpreter in this build")
            .toString(),
    ).also { it.module = module }

    private var module: String = ""

    override fun toString(): String = text

    internal companion object {
        fun module(name: String): PyObject = PyObject("").also { it.module = name }
    }
}
