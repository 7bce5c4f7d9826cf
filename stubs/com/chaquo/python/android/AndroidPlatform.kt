/*
 * Stand-in for the Python runtime's Android platform (see ../Python.kt): it only holds the
 * application context that Python.start is given.
 */
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
