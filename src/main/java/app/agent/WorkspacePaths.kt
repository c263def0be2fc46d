package app.agent

import java.nio.file.Path

/**
 * A workspace root, held both as given and with symbolic links resolved, so a path counts as
 * inside it under either reading.
 */
internal class WorkspacePaths(private val root: Path) {
  /**
   * When the root cannot be resolved, for example because it does not exist, its absolute
   * normalized form stands in so both readings still compare.
   */
  private val realRoot = runCatching { root.toRealPath() }.getOrDefault(root.toAbsolutePath().normalize())

  /** Resolve [s] against the root and normalize it. */
  fun resolve(s: String): Path = root.resolve(s).normalize()

  /** True only for a path within the root under either reading. */
  fun contains(path: Path): Boolean {
    val absolute = path.toAbsolutePath().normalize()
    return absolute.startsWith(root.toAbsolutePath().normalize()) || absolute.startsWith(realRoot)
  }

  /** Make [s] relative to the root when it lies inside it; return anything else unchanged. */
  fun toRelative(s: String?): String? {
    // Null or blank input is returned unchanged, not resolved to the root itself.
    if (s.isNullOrBlank()) return s
    val absolute = resolve(s).toAbsolutePath().normalize()
    return when {
      absolute.startsWith(root.toAbsolutePath().normalize()) ->
        root.toAbsolutePath().normalize().relativize(absolute).toString().ifEmpty { "." }
      absolute.startsWith(realRoot) -> realRoot.relativize(absolute).toString().ifEmpty { "." }
      else -> s
    }
  }
}
