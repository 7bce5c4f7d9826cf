/*
 * Resolves the release APK to a file in the cache's apk-updates directory. Stale files are cleared
 * first. A file matching the release sha256 is reused. Otherwise free space is checked before
 * ApkInstaller.fetch downloads it, reporting each progress value as a Downloading phase.
 */
package com.alrerix.android.system

import android.content.Context
import android.os.StatFs
import com.alrerix.android.flows.tr
import java.io.File

/**
 * Returns the release APK from the cache, downloading it when it is missing or does not match
 * the release digest. With [keptOnly] only an already cached, verified file is accepted.
 */
internal class ApkInstallerDownload(
  private val context: Context,
  private val release: ApkRelease,
  private val keptOnly: Boolean
) {
  suspend operator fun invoke(): File {
    val dir = File(context.cacheDir, "apk-updates").apply { mkdirs() }
    val file = File(dir, ApkInstaller.fileName(release))
    val partial = ApkInstaller.partialOf(file, release)
    // Keep only the target file and its partial download in the cache directory.
    dir.listFiles()?.filter { it != file && it != partial }?.forEach { it.delete() }
    if (ApkInstaller.matches(file, release.sha256)) return file
    // When keptOnly is set and no verified file exists, NotKept is thrown instead of starting a
    // download.
    if (keptOnly) throw ApkInstaller.NotKept()

    val stat = StatFs(dir.path)
    // A positive result means the download cannot fit, and its inputs include the partial file's
    // current length.
    val missing = ApkInstaller.roomMissing(stat.availableBytes, release.sizeBytes, partial.length())
    // For example, 1 missing byte gives (1 + 1048575) / 1048576 = 1 MB.
    if (missing > 0) {
      throw IllegalStateException(
        tr(
          "No hay espacio para la actualización. Libera {0} MB en el teléfono y toca Reintentar.",
          "Not enough space for the update. Free up {0} MB on the phone and tap Retry.",
          // Missing bytes rounded up to whole megabytes.
          (missing + 1048575L) / 1048576L
        )
      )
    }
    return ApkInstaller.fetch(release, file) { progress ->
      ApkInstaller.phase = ApkInstaller.Phase.Downloading(progress)
    }
  }
}
