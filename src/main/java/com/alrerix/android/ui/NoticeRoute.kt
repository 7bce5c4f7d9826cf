/*
 * Lists three notice routes: App, Bubble and System.
 */
package com.alrerix.android.ui

enum class NoticeRoute { App, Bubble, System }
