/*
 * Passes bytes through unchanged while scanning the last nine upper-cased characters, and throws
 * UnsafeDocumentException on a DOCTYPE that appears before the root element.
 */
package com.alrerix.android.documents

import java.io.FilterInputStream
import java.io.InputStream

internal class NoDoctype(input: InputStream) : FilterInputStream(input) {
  private var window = ""
  private var root = false

  // Rejects a DOCTYPE declaration seen before the root element starts.
  private fun scan(b: ByteArray, off: Int, n: Int) {
    for (i in off until off + n) {
      if (root) return
      val c = (b[i].toInt() and 0xff).toChar().uppercaseChar()
      // A '<' followed by a letter or underscore marks the root element, which stops all further
      // scanning.
      if (window.endsWith("<") && (c.isLetter() || c == '_')) root = true
      window = (window + c).takeLast(9)
      if (window == "<!DOCTYPE") throw UnsafeDocumentException("doctype")
    }
  }

  override fun read(): Int = super.read()
    .also { if (it >= 0) scan(byteArrayOf(it.toByte()), 0, 1) }

  override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len)
    .also { if (it > 0) scan(b, off, it) }
}
