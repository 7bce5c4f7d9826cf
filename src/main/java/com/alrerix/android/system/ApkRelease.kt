/*
 * Value record of one release: version, version code, download URL, SHA-256 digest and optional
 * size, with three nullable fields defaulting to null.
 */
package com.alrerix.android.system

data class ApkRelease(
    val version: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    val sizeBytes: Long?,
    val importantSince: String? = null,
    val reasonEs: String? = null,
    val reasonEn: String? = null,
)
