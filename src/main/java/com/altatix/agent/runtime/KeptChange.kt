/*
 * Records a file's text before and after a change; either side may be null.
 */
package com.altatix.agent.runtime

import java.nio.file.Path

data class KeptChange(
    val file: Path,
    val before: String?,
    val after: String?,
)
