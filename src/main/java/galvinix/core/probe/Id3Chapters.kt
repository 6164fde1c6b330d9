/*
 * Reads the ID3v2 tag and turns each CHAP frame into a Chapter, titled by the TIT2 frame nested
 * inside it, then sorts by start time. A file with no tag gives an empty list.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter

/** Chapters from an MP3's ID3v2 CHAP frames, in start order. */
object Id3Chapters {
    fun parse(ra: RandomAccess): List<Chapter> {
        val tag = Id3Tag.read(ra) ?: return emptyList()
        return tag.frames.filter { it.id == "CHAP" }.map { f ->
            val b = f.data
            // The element ID ends at its NUL; start and end milliseconds and two byte offsets
            // follow, then the chapter's own frames.
            val p = b.indexOf(0) + 1
            val title = Id3Tag.frames(b, p + 16, tag.syncsafeSizes).text("TIT2")
            // Times are stored in milliseconds, so a start of 1500 becomes 1.5 s.
            Chapter(title, b.uint(p, 4) / 1000.0, b.uint(p + 4, 4) / 1000.0)
        }.sortedBy { it.startSec }
    }
}
