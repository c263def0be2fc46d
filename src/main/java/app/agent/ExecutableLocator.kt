/*
 * Resolves a program name to an executable regular file, either as a path or by searching PATH.
 */
package app.agent

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds a program the way a shell would, on the PATH of a given environment. */
object ExecutableLocator {
    /** The program [name], or null when it is not there; a name with a slash is taken as a path. */
    fun locate(name: String, env: Map<String, String>): Path? {
        if (name.isBlank()) return null
        if ('/' in name) return Path.of(name).takeIf(::isProgram)?.toAbsolutePath()
        // PATH entries are tried in order, with blank ones skipped, and the first executable
        // regular file wins; an unset PATH finds nothing.
        return env["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, name) }.firstOrNull(::isProgram)
    }

    private fun isProgram(path: Path) = Files.isRegularFile(path) && Files.isExecutable(path)
}
