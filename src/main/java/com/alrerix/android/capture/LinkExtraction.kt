/*
 * Runs link lookups and audio downloads through the wa_youtube Python module via Chaquopy. The
 * interpreter is started on first use with the application context. Both calls return the module's
 * result as a string.
 */
package com.alrerix.android.capture

import android.content.Context
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

object LinkExtraction {
    private fun module(context: Context): PyObject {
        if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
        return Python.getInstance().getModule("wa_youtube")
    }

    fun info(context: Context, url: String): String = module(context).callAttr("info", url).toString()

    fun download(context: Context, url: String, directory: String, listener: LinkAudio.Progress): String =
        module(context).callAttr("download", url, directory, listener).toString()
}
