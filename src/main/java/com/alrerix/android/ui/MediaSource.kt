/*
 * Three kinds of media source: video, audio, or anything else.
 */
package com.alrerix.android.ui

enum class MediaSource { Video, Audio, Other }
