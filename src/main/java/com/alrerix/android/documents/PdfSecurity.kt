/*
 * Parses just enough PDF syntax from the text to read the /Encrypt dictionary, following an
 * indirect reference to its object definition when needed. It then rebuilds the user-password
 * check for the empty password and compares the result with /U. The parsing helpers all share one
 * cursor, position. opensWithoutPassword sets it before each value() call, and value, literal and
 * skip move it past whatever they consume. Revisions 5 and 6 hash the validation salt, while lower
 * revisions derive an RC4 key with MD5 from /O, /P and the first /ID string.
 */
package com.alrerix.android.documents

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads PDF standard-encryption parameters and checks whether the document opens with the
 * empty user password: for revisions 2 to 6 it computes the /U value that the empty
 * password yields and compares it to the stored one.
 */
internal class PdfSecurity(private val text: String) {
    /**
     * Index into text of the next character to parse. Every helper reads and advances it, so a
     * caller must set it before calling value().
     */
    private var position = 0

    /** Whether the /Encrypt dictionary found after [after] accepts the empty user password. */
    fun opensWithoutPassword(after: Int): Boolean {
        position = after
        // What follows `after` is either the dictionary itself or an indirect reference "n g R",
        // which value() returns as a Ref.
        var encrypt = value()
        if (encrypt !is Map<*, *>) {
            val reference = encrypt as? Ref ?: return false
            // The lookbehind keeps "12 0 obj" from matching inside "112 0 obj".
            val definition = Regex("(?<![0-9])${reference.number}\\s+${reference.generation}\\s+obj\\b")
                .find(text) ?: return false
            // Parsing resumes just past "obj", so the next value() reads the object's dictionary.
            position = definition.range.last + 1
            encrypt = value() as Map<*, *>
        }
        val settings = encrypt as? Map<*, *> ?: return false
        if (settings["Filter"] != "/Standard") return false
        // value() returns numbers as raw token strings, so R, P and Length are converted here.
        val revision = (settings["R"] as String).toInt()
        val stored = settings["U"] as ByteArray
        if (revision >= 5) {
            // R5/R6: there is no seed to recompute — the empty user password passes when
            // its salted hash equals the first 32 bytes of /U. R6 stretches it with the
            // ISO-32000-2 2.B loop (AES/SHA).
            val validation = stored.copyOfRange(32, 40)
            // Bytes 32 to 39 of /U are the validation salt. With an empty password, R5 is just
            // SHA-256 of that salt.
            val digest = if (revision == 5) sha("SHA-256", validation) else hardened(validation)
            // Only the first 32 bytes are compared, because /U also carries salts after its hash.
            // For R6 the hardened digest may be 48 or 64 bytes long.
            return digest.copyOf(32).contentEquals(stored.copyOf(32))
        }
        // The first string of the last /ID array is what the seed is built from.
        val id = Regex("/ID\\s*\\[").findAll(text).lastOrNull()?.let { match ->
            position = match.range.last + 1
            // On an array, value() yields only its first element, which here is the first /ID
            // string.
            value() as ByteArray
        } ?: ByteArray(0)
        // R2 fixes the key at 5 bytes. Otherwise /Length in bits is divided by 8, so /Length 128
        // gives 16 bytes, and a missing /Length gives 40 / 8 = 5.
        val keyLength = if (revision == 2) 5 else ((settings["Length"] as String?)?.toInt() ?: 40) / 8

        // Algorithm 2: MD5( PAD ++ /O ++ LSB(P) ++ ID0 ) — P is written low-order byte first.
        val seed = MessageDigest.getInstance("MD5").run {
            update(PAD)
            update(settings["O"] as ByteArray)
            // P may be written as an unsigned 32-bit number such as 4294967292. Parsing it as Long
            // and truncating to Int keeps the low 32 bits, giving -4.
            val permission = (settings["P"] as String).toLong().toInt()
            // Byte number `it` holds bits 8*it and up, so -4 becomes FC FF FF FF.
            update(ByteArray(4) { (permission shr (8 * it)).toByte() })
            update(id)
            // Four 0xFF bytes are appended only for revision 4 and above when metadata is left
            // unencrypted.
            if (revision >= 4 && settings["EncryptMetadata"] == "false") update(byteArrayOf(-1, -1, -1, -1))
            digest()
        }.copyOf(keyLength)

        var key = seed
        // From R3 on, the seed is hashed 50 more times, and each result is cut back to keyLength.
        if (revision >= 3) repeat(50) { key = MessageDigest.getInstance("MD5").digest(key).copyOf(keyLength) }
        // For R2, /U is the padding encrypted with RC4 under the key, so the whole 32 bytes can be
        // compared directly.
        if (revision == 2) return rc4(key, PAD).contentEquals(stored.copyOf(32))
        // Algorithm 5: RC4 MD5(PAD ++ ID0) with the key, then nineteen times over with
        // the key XORed by 1..19. Only the first sixteen bytes are meaningful.
        var encrypted = rc4(key, MessageDigest.getInstance("MD5").run { update(PAD); digest(id) })
        // Each round key XORs every key byte with the round number, so in round 3 a byte 0x10
        // becomes 0x13.
        for (round in 1..19) encrypted = rc4(ByteArray(key.size) { (key[it].toInt() xor round).toByte() }, encrypted)
        // Only the first 16 bytes of /U are checked; the rest of /U is not part of this
        // comparison.
        return encrypted.contentEquals(stored.copyOf(16))
    }

    /** Algorithm 2.B for the empty password and /U's validation salt. */
    private fun hardened(salt: ByteArray): ByteArray {
        var k = sha("SHA-256", salt)
        var round = 0
        while (true) {
            // With an empty password and no user key, the block to encrypt is simply K repeated 64
            // times.
            val repeated = ByteArray(64 * k.size) { k[it % k.size] }
            val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
                // The first 16 bytes of K are the AES-128 key and the next 16 are the IV. Every
                // SHA-2 digest used here is at least 32 bytes long.
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, 0, 16, "AES"), IvParameterSpec(k, 16, 16))
            }
            val encrypted = cipher.doFinal(repeated)
            // The first 16 ciphertext bytes, read as an unsigned number mod 3, pick SHA-256,
            // SHA-384 or SHA-512 for the next K.
            val next = listOf("SHA-256", "SHA-384", "SHA-512")[BigInteger(1, encrypted.copyOf(16)).mod(BigInteger.valueOf(3)).toInt()]
            k = sha(next, encrypted)
            // The loop runs at least 64 rounds and stops once the last ciphertext byte, read
            // unsigned, is at most round − 32. At round 64, for example, it stops if that byte is
            // 32 or less.
            round++
            if (round >= 64 && (encrypted.last().toInt() and 0xFF) <= round - 32) return k
        }
    }

    private fun sha(name: String, bytes: ByteArray): ByteArray = MessageDigest.getInstance(name).digest(bytes)

    private fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        // RC4 is symmetric, so running the cipher in encrypt mode simply applies the keystream.
        val cipher = Cipher.getInstance("ARCFOUR")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ARCFOUR"))
        return cipher.doFinal(data)
    }

    /**
     * The object number and generation stay as digit strings so they can be spliced into the
     * definition regex.
     */
    private class Ref(val number: String, val generation: String)
    /**
     * Skips whitespace and NUL characters, and skips a % comment up to the end of its line.
     */
    private fun skip() { while (position < text.length) when { text[position].isWhitespace() || text[position] == '\u0000' -> position++; text[position] == '%' -> while (position < text.length && text[position] != '\n' && text[position] != '\r') position++; else -> return } }
    /**
     * Returns a Map for a dictionary, with each key's leading slash dropped, and a ByteArray for a
     * hex or literal string. An array gives only its first item, or an empty ByteArray if it is
     * empty. A digit token followed by "g R" becomes a Ref, and anything else is returned as its
     * raw token text. An odd-length hex string is padded with a 0, so <ABC> yields AB C0.
     */
    private fun value(): Any { skip(); val character = text[position]; when { text.startsWith("<<", position) -> { position += 2; val map = mutableMapOf<String, Any>(); while (true) { skip(); if (text.startsWith(">>", position)) { position += 2; return map }; map[(value() as String).drop(1)] = value() } }; character == '<' -> { val end = text.indexOf('>', position); return text.substring(position + 1, end).filterNot { it.isWhitespace() }.let { (if (it.length % 2 == 1) "${it}0" else it).chunked(2).map { it.toInt(16).toByte() } }.toByteArray().also { position = end + 1 } }; character == '(' -> return literal(); character == '[' -> { position++; val items = mutableListOf<Any>(); while (true) { skip(); if (text[position] == ']') { position++; return items.firstOrNull() ?: ByteArray(0) }; items += value() } } else -> { val start = position; position++; while (position < text.length && !text[position].isWhitespace() && text[position] !in "/<>[]()%") position++; val token = text.substring(start, position); return Regex("^\\s+(\\d+)\\s+R\\b").find(text.substring(position, minOf(text.length, position + 32)))?.takeIf { token.all(Char::isDigit) }?.let { position += it.range.last + 1; Ref(token, it.groupValues[1]) } ?: token } } }
    /**
     * Keeps balanced nested parentheses as data, decodes the escape sequences, and drops
     * backslash-newline line continuations. An octal escape takes up to three digits and is masked
     * to one byte, so \101 gives 65.
     */
    private fun literal(): ByteArray { val output = ByteArrayOutputStream(); var depth = 0; position++; while (true) { val character = text[position++]; when (character) { '(' -> { depth++; output.write(character.code) }; ')' -> if (depth == 0) return output.toByteArray() else { depth--; output.write(character.code) }; '\\' -> { val escaped = text[position++].code; when (escaped) { 'n'.code -> output.write(10); 'r'.code -> output.write(13); 't'.code -> output.write(9); 'b'.code -> output.write(8); 'f'.code -> output.write(12); '\r'.code -> if (text[position] == '\n') position++; '\n'.code -> {}; in '0'.code..'7'.code -> { var value = escaped - '0'.code; repeat(2) { if (text[position] in '0'..'7') value = value * 8 + (text[position++] - '0') }; output.write(value and 0xFF) }; else -> output.write(escaped) } }; else -> output.write(character.code) } } }
    /**
     * The 32-byte padding used by the MD5 seed, the R2 check and Algorithm 5.
     */
    private companion object { val PAD = intArrayOf(0x28, 0xBF, 0x4E, 0x5E, 0x4E, 0x75, 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF, 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, 0xB6, 0xD0, 0x68, 0x3E, 0x80, 0x2F, 0x0C, 0xA9, 0xFE, 0x64, 0x53, 0x69, 0x7A).map(Int::toByte).toByteArray() }
}
