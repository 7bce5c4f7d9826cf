/*
 * Stand-in for the Python runtime for Android that capture/LinkExtraction calls (no registry here
 * serves it). It carries only the members LinkExtraction uses. No interpreter exists in this
 * build: the link module the app loads is answered by DirectLinkModule (direct links to audio or
 * video files); any other module answers each call with a JSON reply saying it is unavailable.
 */
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform

class Python private constructor() {
    /** The named module; see PyObject.callAttr for what its calls answer. */
    fun getModule(name: String): PyObject = PyObject.module(name)

    companion object {
        private var platform: AndroidPlatform? = null
        private val instance = Python()

        fun isStarted(): Boolean = platform != null

        @Synchronized
        fun start(platform: AndroidPlatform) {
            check(this.platform == null) { "Python already started" }
            this.platform = platform
        }

        fun getInstance(): Python {
            check(isStarted()) { "Python not started" }
            return instance
        }
    }
}
