/*
 * Sorts library files into kinds by their extension, and picks out leftover temporary files so
 * they can be skipped.
 */
package galvinix.core.model

/** Names a file's [FileKind] from its extension, and spots temp files. */
object FileKinds {
    /**
     * Only the text after the last dot counts, and case is ignored: "Book.M4B" gives AUDIO, and a
     * name with no dot gives "", so OTHER.
     */
    fun of(name: String): FileKind = when (name.substringAfterLast('.', "").lowercase()) {
        // NativeProbe reads the MP3 and MP4 types; the rest are left to ffprobe.
        "mp3", "m4a", "m4b", "mp4", "aac", "flac", "ogg", "opus", "wav" -> FileKind.AUDIO
        "txt" -> FileKind.TEXT
        "nfo", "opf", "cue", "json" -> FileKind.METADATA
        "m3u", "m3u8", "pls" -> FileKind.PLAYLIST
        else -> FileKind.OTHER
    }

    fun isTemp(name: String): Boolean =
        name.endsWith(".tmp") || name.endsWith(".part") || name.endsWith("~") || name.startsWith("~$")
}
