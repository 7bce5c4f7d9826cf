/*
 * Reports whether direct field writing can work. The manifest lookup runs once and is cached for
 * the process, while connection state is read live from the service's static instance on each
 * access.
 */
package com.alrerix.android.overlay

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether writing directly into fields is available: whether the build declares the
 * accessibility service, and whether that service is connected right now.
 */
object AutoWrite {
    @Volatile private var declared: Boolean? = null

    /** Test hook: overrides the PackageManager-derived declaration flag. */
    @Volatile internal var declaredForTest: Boolean? = null

    /** True when this build's manifest declares the accessibility service. */
    fun declared(context: Context): Boolean {
        // A test override wins over both the cache and the real lookup.
        declaredForTest?.let { return it }
        declared?.let { return it }
        // getServiceInfo throws NameNotFoundException when the manifest lacks the component, which
        // maps to false. Any other exception propagates and leaves the cache unset.
        val value = try {
            context.packageManager.getServiceInfo(
                ComponentName(context, FieldFocusAccessibilityService::class.java), 0,
            )
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
        declared = value
        return value
    }

    /** True only when the service is bound right now. */
    val connected: Boolean
        get() = FieldFocusAccessibilityService.instance != null
}
