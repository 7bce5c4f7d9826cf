/*
 * Holds the shared QUEUED_AT key string, with JvmName fixing the Java-facing class name.
 */
@file:JvmName("CaptureUiDatabaseKt")

package com.alrerix.android.local

const val QUEUED_AT = "queuedAt"
