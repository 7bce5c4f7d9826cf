/*
 * Stand-in for the Python runtime for Android that capture/LinkExtraction calls (no registry here
 * serves it). It carries only the members LinkExtraction uses. No interpreter exists in this
 * build: every module it hands out answers each call with a JSON reply saying that link
 * extraction is not available, which LinkAudio shows as a failed link.
 */
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform

class Python private constructor() {
    /** The named module; in this stand-in every module answers that extraction is unavailable. */
    fun getModule(name: String): PyObject = PyObject.unavailable(name)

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
