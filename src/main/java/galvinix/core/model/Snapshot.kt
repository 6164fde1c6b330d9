package galvinix.core.model

import kotlinx.serialization.Serializable

/** The result of one harvest: every file under [rootPath], as of [created]. */
@Serializable
data class Snapshot(val rootPath: String, val created: String, val files: List<FileEntry>)
