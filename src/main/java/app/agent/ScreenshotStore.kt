/*
 * Turns step names into .jpg file names in cacheDir and writes picture bytes there, either given
 * directly to save or fetched later by capture in saveAsync. Both routes share writeAtomically on
 * dispatcher. readPicture and pictureSize return null for names that are not plain .jpg names and
 * for files not yet written.
 */
package app.agent

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves the browser's step pictures onto disk.
 *
 * [saveAsync] returns the picture's file name at once and captures and writes the
 * picture in the background after a short delay; a failed capture is only logged.
 */
class ScreenshotStore(
    private val cacheDir: Path,
    private val scope: CoroutineScope,
    private val capture: suspend () -> ByteArray?,
    private val captureDelay: Duration = 150.milliseconds,
    private val dispatcher: CoroutineContext = Dispatchers.IO,
) {
    companion object {
        private val unsafeCharPattern = Regex("[^A-Za-z0-9-]")
        private val jpgPattern = Regex("[A-Za-z0-9-]+\\.jpg")
    }

    fun saveAsync(name: String): String {
        // Each character other than an ASCII letter, digit or '-' becomes '-'. For example, "step
        // 1/a" gives "step-1-a.jpg", which jpgPattern accepts.
        val stepName = "${name.replace(unsafeCharPattern, "-")}.jpg"
        scope.launch {
            delay(captureDelay)
            val shot = try {
                capture()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                System.err.println("No picture of the browser step $name: $e")
                null
            } ?: return@launch
            writeAtomically(stepName, shot)
        }
        // Returned before the picture exists, so readPicture gives null until the delayed write
        // finishes.
        return stepName
    }

    suspend fun save(name: String, bytes: ByteArray): String {
        val stepName = "${name.replace(unsafeCharPattern, "-")}.jpg"
        writeAtomically(stepName, bytes)
        return stepName
    }

    // Writes to a temporary file first, then moves it into place so readers never see a partial picture.
    private suspend fun writeAtomically(name: String, bytes: ByteArray): Path = withContext(dispatcher) {
        Files.createDirectories(cacheDir)
        // The temporary file sits in cacheDir itself, so the move stays on one file system, as
        // ATOMIC_MOVE requires.
        val file = Files.createTempFile(cacheDir, "picture-", ".part")
        Files.write(file, bytes)
        val target = cacheDir.resolve(name)
        Files.move(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun readPicture(name: String): ByteArray? {
        // Only letters, digits and '-' followed by ".jpg" pass, so a name containing '/' or ".."
        // cannot resolve outside cacheDir.
        if (!jpgPattern.matches(name)) return null
        val file = cacheDir.resolve(name)
        return if (file.isRegularFile()) file.readBytes() else null
    }

    fun pictureSize(name: String): Long? {
        if (!jpgPattern.matches(name)) return null
        val file = cacheDir.resolve(name)
        return if (file.isRegularFile()) file.fileSize() else null
    }
}
