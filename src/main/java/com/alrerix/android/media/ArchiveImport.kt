package com.alrerix.android.media

import com.github.junrar.Archive
import com.github.junrar.ArchiveOptions
import com.github.junrar.exception.RarException
import com.github.junrar.exception.UnsupportedRarEncryptedException
import com.github.junrar.exception.WrongPasswordException
import com.github.junrar.io.SeekableReadOnlyByteChannel
import com.github.junrar.volume.Volume
import com.github.junrar.volume.VolumeManager
import com.alrerix.android.flows.tr
import org.apache.commons.compress.MemoryLimitException
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections

/**
 * Catalogues and streams the transcribable media inside an archive. Nested archives are skipped
 * rather than recursed.
 */
object ArchiveImport {
    val MEDIA = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    val ARCHIVE =
        Regex("", RegexOption.IGNORE_CASE)

    const val MAX_FILES = 500
    const val MAX_FILE_BYTES = 5_000_000_000L
    const val MAX_TOTAL_BYTES = 20_000_000_000L

    // Largest declared uncompressed/packed ratio accepted for a large media entry.
    const val MAX_RATIO = 200

    // Most entries an archive may list before it is rejected.
    const val MAX_ENTRIES = 20_000

    enum class Kind { ZIP, SEVEN_Z, RAR, TAR, TAR_GZ, TAR_BZ2, TAR_XZ, GZ, BZ2, XZ }

    // One entry of the archive's table of contents as the parser reports it.
    // `packed` is the compressed size when the parser reports a positive one; null otherwise.
    data class Raw(
        val name: String,
        val size: Long,
        val packed: Long? = null,
        val folder: Boolean = false,
        val link: Boolean = false,
        val encrypted: Boolean = false,
        val unsupported: Boolean = false,
    )

    class ArchiveError(message: String, cause: Throwable? = null) : IOException(message, cause)

    data class Entry(val index: Int, val name: String, val size: Long) {
        val fileName: String get() = name.split(*charArrayOf()).last()
    }

    data class Listing(val kind: Kind, val entries: List<Entry>, val skipped: Int)

    interface Source {
        val name: String
        @Throws(FileNotFoundException::class)
        fun stream(): InputStream
        @Throws(IOException::class)
        fun channel(): FileChannel?
    }

    val MIME_TYPES: Array<String> = arrayOf(
        "application/zip",
        "application/x-zip-compressed",
        "application/x-7z-compressed",
        "application/vnd.rar",
        "application/x-rar-compressed",
        "application/x-rar",
        "application/x-tar",
        "application/gzip",
        "application/x-gzip",
        "application/x-bzip2",
        "application/x-xz",
        "application/x-compressed-tar",
    )

    // Kind from the file name first, then from the MIME type; null when neither matches.
    fun kindOf(name: String, mime: String? = null): Kind? {
        val n = name.lowercase()
        return when {
            n.endsWith("") || n.endsWith("") -> Kind.TAR_GZ
            n.endsWith("") || n.endsWith("") || n.endsWith("") -> Kind.TAR_BZ2
            n.endsWith("") || n.endsWith("") -> Kind.TAR_XZ
            n.endsWith(".zip") -> Kind.ZIP
            n.endsWith("") -> Kind.SEVEN_Z
            n.endsWith("") -> Kind.RAR
            n.endsWith("") -> Kind.TAR
            n.endsWith("") -> Kind.GZ
            n.endsWith("") -> Kind.BZ2
            n.endsWith("") -> Kind.XZ
            mime == null -> null
            else -> when (mime) {
                "application/zip", "application/x-zip-compressed" -> Kind.ZIP
                "application/x-7z-compressed" -> Kind.SEVEN_Z
                "application/vnd.rar", "application/x-rar-compressed", "application/x-rar" -> Kind.RAR
                "application/x-tar" -> Kind.TAR
                "application/x-compressed-tar" -> Kind.TAR_GZ
                else -> null
            }
        }
    }

    // True when the entry name may write outside its destination: absolute path, a `..` segment,
    // an embedded NUL, or a match of the extra name pattern.
    private fun unsafe(name: String): Boolean = name.startsWith('/') || name.startsWith('\\') ||
        Regex("").containsMatchIn(name) || name.split(*charArrayOf()).contains("..") || '\u0000' in name

    // Skips directories, nested archives, `__MACOSX` + `._` resource forks, link/unsafe entries,
    // non-media, and over-limit media. A list containing ONLY encrypted entries raises a password
    // hint; an archive without media gets a plain no-media line.
    fun select(kind: Kind, raw: List<Raw>): Listing {
        if (raw.size > MAX_ENTRIES) {
            throw ArchiveError(tr("El archivo comprimido tiene más de {0} elementos. Divídelo en partes más pequeñas.", "The archive has more than {0} items. Split it into smaller parts.", "".format(MAX_ENTRIES)))
        }
        val entries = mutableListOf<Entry>()
        var skipped = 0
        var encrypted = 0
        var total = 0L
        raw.forEachIndexed { index, r ->
            val name = r.name
            val leaf = name.split(*charArrayOf()).last()
            if (r.folder || name.endsWith('/') || name.endsWith('\\')) return@forEachIndexed // a folder is not a skipped entry
            val nested = ARCHIVE.containsMatchIn(leaf)
            val mac = name.split(*charArrayOf()).contains("__MACOSX") || leaf.startsWith("._")
            val ok = MEDIA.containsMatchIn(leaf) && !nested && !mac && !r.link && !unsafe(name)
            if (!ok) { skipped++; return@forEachIndexed }
            if (r.encrypted) {
                encrypted = 1
                return@forEachIndexed // only fatal when nothing else is selectable
            }
            val declared = r.size
            val packed = r.packed
            // Rejects an implausibly large audio or video claim: over 10 MiB declared and more than
            // MAX_RATIO times its packed size.
            if (packed != null && packed > 0 && declared > 10L * 1024 * 1024 && declared / packed > MAX_RATIO) {
                throw ArchiveError(tr("«{0}» declara una compresión imposible para audio o video. El archivo no se abrió por seguridad.", "“{0}” declares an impossible compression for audio or video. The file was not opened for safety.", leaf))
            }
            val selectable = !r.unsupported && declared > 0 && declared <= MAX_FILE_BYTES && entries.size < MAX_FILES
            if (selectable) {
                total += declared
                // The running total of selected sizes is capped at MAX_TOTAL_BYTES.
                if (total > MAX_TOTAL_BYTES) throw ArchiveError(tr("Los archivos del comprimido superan 20 GB descomprimidos. Divídelo en partes más pequeñas.", "The files in the archive exceed 20 GB uncompressed. Split it into smaller parts."))
                entries += Entry(index, name, declared)
            } else {
                skipped++
            }
        }
        if (entries.isEmpty() && encrypted > 0) throw ArchiveError(tr("El archivo comprimido está protegido con contraseña. Descomprímelo primero y elige los archivos.", "The archive is password protected. Extract it first and choose the files."))
        if (entries.isEmpty()) throw ArchiveError(tr("El archivo comprimido no contiene audios ni videos que se puedan transcribir.", "The compressed file contains no audio or video files that can be transcribed."))
        return Listing(kind, entries, skipped + encrypted)
    }

    fun list(source: Source, kind: Kind): Listing = guarded { select(kind, raw(source, kind)) }

    // Streams the chosen entries in one pass and hands each to `sink` as a size-bounded stream.
    // The sink must not close the stream it is given.
    fun extract(
        source: Source,
        listing: Listing,
        chosen: Collection<Entry>,
        sink: (Entry, InputStream) -> Unit,
    ): Unit = guarded {
        val byIndex = chosen.associateBy { it.index }
        if (byIndex.isEmpty()) return@guarded
        // Failures thrown by the sink leave guarded() as SinkFailure so they are rethrown unchanged
        // instead of being mapped to ArchiveError.
        val deliver = { index: Int, stream: InputStream ->
            byIndex[index]?.let { entry ->
                try {
                    sink(entry, Bounded(stream, if (listing.kind.single) MAX_FILE_BYTES else entry.size))
                } catch (e: ArchiveError) {
                    throw e
                } catch (e: Exception) {
                    throw SinkFailure(e)
                }
            }
        }
        when (listing.kind) {
            Kind.ZIP -> {
                source.channel()?.use { channel ->
                    ZipFile.builder().setSeekableByteChannel(channel).get().use { zip ->
                        Collections.list(zip.entries).forEachIndexed { index, e ->
                            if (index in byIndex) zip.getInputStream(e).use { deliver(index, it) }
                        }
                    }
                    return@guarded
                }
                // Without a channel, fall back to a forward-only stream.
                streamed(ZipArchiveInputStream(source.stream()), byIndex.keys.max(), deliver)
            }
            Kind.SEVEN_Z -> seven(source) { z ->
                var index = 0
                while (true) {
                    val e = z.nextEntry ?: break
                    if (index in byIndex) deliver(index, z.getInputStream(e))
                    if (index >= byIndex.keys.max()) break
                    index++
                }
            }
            Kind.RAR -> rar(source) { archive ->
                archive.fileHeaders.forEachIndexed { index, header ->
                    when {
                        index in byIndex -> archive.getInputStream(header).use { deliver(index, it) }
                        // Solid archives decode in order, so unwanted entries before the last wanted
                        // one are decoded into nothing.
                        header.isSolid && index < byIndex.keys.max() -> {
                            archive.extractFile(header, Discard)
                        }
                    }
                }
            }
            Kind.GZ, Kind.BZ2, Kind.XZ -> decompress(listing.kind, source.stream())
                .use { deliver(0, it) }
            else -> streamed(TarArchiveInputStream(decompress(listing.kind, source.stream())), byIndex.keys.max(), deliver)
        }
    }

    private val Kind.single: Boolean get() = this == Kind.GZ || this == Kind.BZ2 || this == Kind.XZ

    private fun raw(source: Source, kind: Kind): List<Raw> = when (kind) {
        // Listings are cut one past MAX_ENTRIES so select() can reject oversized archives.
        Kind.ZIP -> source.channel()?.use { channel ->
            ZipFile.builder().setSeekableByteChannel(channel).get().use { zip ->
                Collections.list(zip.entries).take(MAX_ENTRIES + 1)
                    .map { zipRaw(it, zip.canReadEntryData(it)) }
            }
        } ?: ZipArchiveInputStream(source.stream()).use { stream ->
            generateSequence { stream.nextEntry }
                .take(MAX_ENTRIES + 1)
                .map { local ->
                    // A streamed entry may not declare its size; then it is counted by reading it.
                    val trueSize = if (local.size >= 0) local.size else if (stream.canReadEntryData(local)) count(stream) else -1L
                    zipRaw(local, stream.canReadEntryData(local))
                        .copy(size = trueSize, packed = local.compressedSize.takeIf { it > 0 })
                }.toList()
        }
        Kind.SEVEN_Z -> seven(source) { z ->
            z.entries.asSequence().take(MAX_ENTRIES + 1).map { Raw(it.name ?: "", it.size, folder = it.isDirectory || !it.hasStream(), encrypted = it.contentMethods?.any { method -> method.method == SevenZMethod.AES256SHA256 } ?: false) }.toList()
        }
        Kind.RAR -> rar(source) { it.fileHeaders.take(MAX_ENTRIES + 1).map { h -> Raw(h.fileName.replace('\\', '/'), h.fullUnpackSize, h.fullPackSize.takeIf { n -> n > 0 }, h.isDirectory, encrypted = h.isEncrypted) } }
        Kind.GZ, Kind.BZ2, Kind.XZ -> {
            val name = (if (kind == Kind.GZ) GzipCompressorInputStream(source.stream()).use { it.metaData.fileName } else null)?.ifBlank { null } ?: source.name.replace(Regex("", RegexOption.IGNORE_CASE), "")
            listOf(Raw(name, decompress(kind, source.stream()).use { count(it) }))
        }
        else -> TarArchiveInputStream(decompress(kind, source.stream())).use { tar ->
            generateSequence { tar.nextEntry }.take(MAX_ENTRIES + 1).map { Raw(it.name, it.size, null, it.isDirectory, it.isSymbolicLink || it.isLink, unsupported = !it.isFile) }.toList()
        }
    }

    private fun zipRaw(entry: ZipArchiveEntry, readable: Boolean): Raw = Raw(
        entry.name,
        entry.size,
        entry.compressedSize.takeIf { it > 0 },
        entry.isDirectory,
        entry.isUnixSymlink,
        entry.generalPurposeBit.usesEncryption(),
        !readable && !entry.generalPurposeBit.usesEncryption(),
    )

    private fun <E : ArchiveEntry> streamed(input: ArchiveInputStream<E>, last: Int, deliver: (Int, InputStream) -> Unit?) {
        input.use { ais ->
            var index = 0
            // Stop once the last wanted index has been delivered.
            while (true) {
                if (index > last) break
                ais.nextEntry ?: break
                deliver(index, NoClose(ais))
                index++
            }
        }
    }

    private fun decompress(kind: Kind, input: InputStream): InputStream = when (kind) {
        Kind.GZ, Kind.TAR_GZ -> GzipCompressorInputStream(input, true)
        Kind.BZ2, Kind.TAR_BZ2 -> BZip2CompressorInputStream(input, true)
        Kind.XZ, Kind.TAR_XZ -> XZCompressorInputStream(input, true)
        else -> input
    }

    private fun <T> seven(source: Source, work: (SevenZFile) -> T): T {
        val channel = source.channel()
            ?: throw ArchiveError(tr("Este archivo .7z no se puede leer desde aquí. Descárgalo al teléfono y vuelve a elegirlo.", "This .7z file cannot be read from here. Download it to the phone and choose it again."))
        return channel.use { SevenZFile.builder().setSeekableByteChannel(it).get().use(work) }
    }

    private fun <T> rar(source: Source, work: (Archive) -> T): T {
        val channel = source.channel()
            ?: throw ArchiveError(tr("Este archivo .rar no se puede leer desde aquí. Descárgalo al teléfono y vuelve a elegirlo.", "This .rar file cannot be read from here. Download it to the phone and choose it again."))
        return channel.use {
            val archive = Archive(OneVolume(channel), ArchiveOptions.builder().build())
            // A password-protected RAR raises the same password hint as ZIP/7z.
            archive.use {
                if (it.isEncrypted) {
                    throw ArchiveError(tr("El archivo comprimido está protegido con contraseña. Descomprímelo primero y elige los archivos.", "The archive is password protected. Extract it first and choose the files."))
                }
                work(it)
            }
        }
    }

    // Carries a failure thrown by the caller's sink out of guarded() so it escapes unwrapped.
    private class SinkFailure(val error: Exception) : RuntimeException(error)

    // Single mapping of raw library/I/O failures to concise, localized messages.
    private fun <T> guarded(work: () -> T): T = try {
        work()
    } catch (e: ArchiveError) {
        throw e
    } catch (failure: SinkFailure) {
        throw failure.error // re-throw the caller's exception unwrapped
    } catch (e: Exception) {
        throw when (e) {
            is PasswordRequiredException, is WrongPasswordException, is UnsupportedRarEncryptedException -> ArchiveError(tr("El archivo comprimido está protegido con contraseña. Descomprímelo primero y elige los archivos.", "The archive is password protected. Extract it first and choose the files."), e)
            is MemoryLimitException -> ArchiveError(tr("El archivo comprimido necesita más memoria de la que el teléfono puede dar.", "The archive needs more memory than the phone can give."), e)
            is RarException, is IOException, is IllegalArgumentException, is IllegalStateException, is UnsupportedOperationException -> ArchiveError(tr("No se pudo abrir el archivo comprimido. Puede estar dañado o incompleto. ({0})", "Could not open the archive. It may be damaged or incomplete. ({0})", e.message?.take(300)), e)
            else -> e
        }
    }

    private fun count(input: InputStream): Long {
        val buf = ByteArray(64 * 1024)
        var n = 0L
        while (true) {
            val r = input.read(buf)
            if (r < 0) return n
            n += r
            if (n > MAX_FILE_BYTES) return n
        }
    }

    // Adapts a FileChannel to junrar's channel contract; readFully loops until the buffer is filled.
    private class Channel(private val channel: FileChannel) : SeekableReadOnlyByteChannel {
        override fun getPosition(): Long = channel.position()
        override fun setPosition(position: Long) {
            channel.position(position)
        }
        override fun read(): Int = ByteBuffer.allocate(1).let { if (channel.read(it) <= 0) -1 else it.get(0).toInt() and 0xff }
        override fun read(buffer: ByteArray, off: Int, count: Int): Int = channel.read(ByteBuffer.wrap(buffer, off, count))
        override fun readFully(buffer: ByteArray, count: Int): Int {
            var read = 0
            while (read < count) {
                val n = channel.read(ByteBuffer.wrap(buffer, read, count - read))
                if (n <= 0) throw IOException("Fin inesperado del archivo")
                read += n
            }
            return read
        }
        override fun close() = Unit // the channel is closed by the code that opened it
    }

    // Sink for `extractFile` on solid RARs: writes are silent no-ops.
    private object Discard : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }

    // Single-volume VolumeManager over a caller channel for seekable random access.
    private class OneVolume(private val file: FileChannel) : VolumeManager {
        override fun nextVolume(archive: Archive, last: Volume?): Volume? = if (last != null) null else object : Volume {
            override fun getChannel(): SeekableReadOnlyByteChannel = Channel(file)
            override fun getLength(): Long = file.size()
            override fun getArchive(): Archive = archive
        }
    }

    // Passes reads through but ignores close, so the shared archive stream stays open for the next entry.
    private class NoClose(input: InputStream) : FilterInputStream(input) {
        override fun close() = Unit
    }

    // Caps the member stream at the bound passed by extract(): the declared size of the entry, or
    // MAX_FILE_BYTES for a single compressed file whose decoded length is unknown.
    private class Bounded(input: InputStream, private val limit: Long) : FilterInputStream(input) {
        private var read = 0L
        private fun add(n: Int): Int {
            if (n > 0) read += n
            if (read > limit) throw ArchiveError(tr("El archivo trae más datos de los que declara. Se detuvo por seguridad.", "The file contains more data than it declares. It was stopped for safety."))
            return n
        }
        override fun read(): Int = super.read().also { if (it >= 0) add(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = add(super.read(b, off, len))
    }
}
