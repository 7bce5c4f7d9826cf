/*
 * What the capture job tests share: a microphone that hears a voice, a signed-in account and a wait
 * on the main looper.
 */
package com.alrerix.android.capture

import android.app.Application
import android.os.Looper
import com.alrerix.android.net.AuthStore
import java.util.Base64
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** A microphone that hears a steady tone of [level] (voice-loud; 0 is silence), delivered at 16 kHz in real time. */
class Voice(private val level: Int = 12_000) : ShadowAudioRecord.AudioRecordSource {
    private val begun = System.nanoTime()
    private var given = 0L
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val due = ((System.nanoTime() - begun) / 62_500 - given).toInt().coerceIn(0, sizeInShorts)
        for (i in 0 until due) audioData[offsetInShorts + i] = (level * sin((given + i) * 2 * Math.PI * 220 / 16_000)).toInt().toShort()
        given += due
        return due
    }
}

fun signIn(app: Application, sub: String) {
    val claims = """{"sub":"$sub","iss":"https://issuer.test","exp":4000000000}"""
    AuthStore.saveSession(app, "h.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())}.s", "r")
}

/** Runs the main looper until [ready] holds, for at most [seconds]. */
fun until(what: String, seconds: Int = 20, ready: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1_000L
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ready()) return
        Thread.sleep(20)
    }
    fail("never $what")
}
