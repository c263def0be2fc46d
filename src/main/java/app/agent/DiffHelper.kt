/*
 * Builds AgentChangeResponse records either by diffing two texts with java-diff-utils or by
 * reshaping raw patch text, and can reverse a unified diff body onto current text. Both builders
 * count added and removed lines and keep at most 1500 diff lines. All of them use splitLines, so a
 * trailing newline never adds an empty last line.
 */
package app.agent

import com.altatix.client.response.AgentChangeResponse
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Diff helpers for agent file changes.
 */
object DiffHelper {

    /**
     * Returns null for a path that is not a regular file, a file over 2,000,000 bytes, a binary
     * file or an I/O failure, which runCatching turns into null.
     */
    fun readTextFile(file: Path): String? {
        return runCatching {
            if (!Files.isRegularFile(file) || Files.size(file) > 2_000_000) return null
            val bytes = Files.readAllBytes(file)
            // A NUL byte among the first 8000 bytes marks the file as binary.
            val isBinary = (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }
            if (isBinary) return null
            String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n")
        }.getOrNull()
    }

    fun diffToChange(
        path: String,
        oldContent: String?,
        newContent: String?,
        includedWithParent: Boolean,
        diffIncluded: Boolean,
    ): AgentChangeResponse {
        // A null old text marks an added file and a null new text a deleted one; when both are
        // null, the kind is add.
        val kind = when {
            oldContent == null -> "add"
            newContent == null -> "delete"
            else -> "update"
        }
        val oldLines = oldContent?.let { splitLines(it) } ?: emptyList()
        val newLines = newContent?.let { splitLines(it) } ?: emptyList()
        val patch = DiffUtils.diff(oldLines, newLines)
        val unified = UnifiedDiffUtils.generateUnifiedDiff(
            "a", "b", oldLines, patch, 3,
        )
        // The first two lines are the ---/+++ headers, so dropping them leaves only hunks;
        // applyUnifiedPatch puts the headers back before parsing.
        val body = unified.drop(2)
        return AgentChangeResponse(
            path = path,
            kind = kind,
            additions = patch.deltas.sumOf { it.target.size() },
            deletions = patch.deltas.sumOf { it.source.size() },
            diff = body.take(1500),
            diffIncluded = diffIncluded,
            includedWithParent = includedWithParent,
        )
    }

    fun patchToChange(
        path: String,
        kind: String,
        patchText: String,
        includedWithParent: Boolean,
    ): AgentChangeResponse {
        // For add and delete, each line of patchText is file content and gets a + or - prefix; any
        // other kind is read as a git-style diff with its file header lines removed.
        val raw = when (kind) {
            "add" -> splitLines(patchText).map { "+$it" }
            "delete" -> splitLines(patchText).map { "-$it" }
            else -> patchText.removeSuffix("\n").split('\n').filter {
                !it.startsWith("--- ") && !it.startsWith("+++ ") &&
                    !it.startsWith("diff --git") && !it.startsWith("index ")
            }
        }
        // Lines are counted before the synthetic hunk header is prepended; a 3-line add gives
        // additions 3 and the header @@ -0,0 +1,3 @@.
        val additions = raw.count { it.startsWith("+") }
        val deletions = raw.count { it.startsWith("-") }
        val diff = when (kind) {
            "add" -> listOf("@@ -0,0 +1,$additions @@") + raw
            "delete" -> listOf("@@ -1,$deletions +0,0 @@") + raw
            else -> raw
        }
        return AgentChangeResponse(
            path = path,
            kind = kind,
            additions = additions,
            deletions = deletions,
            diff = diff.take(1500),
            diffIncluded = false,
            includedWithParent = includedWithParent,
        )
    }

    /**
     * Reverse a unified diff body on the given text and return the text from before
     * the change, or null when the body does not apply cleanly.
     */
    fun applyUnifiedPatch(oldContent: String, body: List<String>): String? {
        return runCatching {
            val patch = UnifiedDiffUtils.parseUnifiedDiff(listOf("--- a", "+++ b") + body)
            val target = patch.restore(splitLines(oldContent))
            // Reapplying the patch to the restored text must reproduce oldContent exactly, or the
            // body did not fit and null is returned.
            if (DiffUtils.patch(target, patch) != splitLines(oldContent)) return null
            target.joinToString("\n") + if (oldContent.endsWith("\n")) "\n" else ""
        }.getOrNull()
    }
    fun splitLines(text: String): List<String> {
        val trimmed = text.removeSuffix("\n")
        // Empty text gives no lines, both "a\n" and "a" give [a], and "\n" gives one empty line.
        return if (trimmed.isEmpty() && text.isEmpty()) emptyList() else trimmed.split('\n')
    }
}
