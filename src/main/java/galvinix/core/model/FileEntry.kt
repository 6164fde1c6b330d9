package galvinix.core.model

import kotlinx.serialization.Serializable

/** One regular file under the library root; audio gets [info], small text files get [text]. */
@Serializable
data class FileEntry(
    val relPath: String,
    val sizeBytes: Long,
    val mtimeMs: Long,
    val kind: FileKind,
    val info: AudioInfo? = null,
    val text: String? = null,
)
