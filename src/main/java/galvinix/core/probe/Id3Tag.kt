/*
 * Parses the ID3v2 header and frame list at the start of a file through RandomAccess. read()
 * returns null unless the first bytes spell ID3. frames() also serves Id3Chapters, which runs it
 * over the frames nested inside CHAP frames. totalSize lets callers skip past the tag to the
 * audio.
 */
package galvinix.core.probe

/** The ID3v2 tag at the start of a file, read into its frames; Mp3Info and Id3Chapters share it. */
internal class Id3Tag(val totalSize: Long, val syncsafeSizes: Boolean, val frames: List<Frame>) {
    class Frame(val id: String, val data: ByteArray)

    companion object {
        fun read(ra: RandomAccess): Id3Tag? {
            val h = ra.read(0, 10)
            if (h.size < 10 || String(h, 0, 3, Charsets.ISO_8859_1) != "ID3") return null
            val version = h[3].toInt()
            val flags = h[5].toInt()
            // The tag size is syncsafe: each of the four bytes gives 7 bits, so bytes 00 00 02 01
            // give 2 × 128 + 1 = 257.
            val size = syncsafe(h, 6)
            val body = ra.read(10, size)
            // An extended header comes first: v2.4 counts itself in its syncsafe size, v2.3 does not.
            val from = when {
                flags and 0x40 == 0 -> 0
                version >= 4 -> syncsafe(body, 0)
                else -> body.uint(0, 4).toInt() + 4
            }
            // A v2.4 footer repeats the 10-byte header after the frames.
            val total = 10L + size + if (flags and 0x10 != 0) 10 else 0
            // Frame sizes are syncsafe in v2.4 and plain in v2.3; v2.2's short frames are not read.
            val frames = if (version >= 3) frames(body, from, version >= 4) else emptyList()
            // syncsafeSizes is kept so that nested CHAP frames are read with the same size rule as
            // the top-level frames.
            return Id3Tag(total, version >= 4, frames)
        }

        /** The frames in [b] from [from], up to the padding (a zero byte) or the end. */
        fun frames(b: ByteArray, from: Int, syncsafeSizes: Boolean): List<Frame> {
            val out = mutableListOf<Frame>()
            var pos = from
            // A frame header is a 4-byte ID, a 4-byte size and 2 flag bytes. A zero first byte
            // marks padding, so the walk stops there.
            while (pos + 10 <= b.size && b[pos] != 0.toByte()) {
                val size = if (syncsafeSizes) syncsafe(b, pos + 4) else b.uint(pos + 4, 4).toInt()
                // A size that would run past the body ends the walk, and the frames read so far
                // are kept.
                if (size < 0 || pos + 10 + size > b.size) break
                out += Frame(String(b, pos, 4, Charsets.ISO_8859_1), b.copyOfRange(pos + 10, pos + 10 + size))
                pos += 10 + size
            }
            return out
        }

        private fun syncsafe(b: ByteArray, at: Int): Int =
            (0 until 4).fold(0) { v, i -> (v shl 7) or (b[at + i].toInt() and 0x7F) }
    }
}

/** The text of the first frame [id], by its encoding byte: ISO-8859-1, UTF-16 with BOM, UTF-16BE, UTF-8. */
internal fun List<Id3Tag.Frame>.text(id: String): String? {
    val data = firstOrNull { it.id == id }?.data ?: return null
    if (data.isEmpty()) return null
    // Encoding 1 uses Java's UTF_16 charset, which follows the byte-order mark. Unknown encoding
    // values fall back to ISO-8859-1.
    val charset = when (data[0].toInt()) {
        1 -> Charsets.UTF_16
        2 -> Charsets.UTF_16BE
        3 -> Charsets.UTF_8
        else -> Charsets.ISO_8859_1
    }
    return String(data, 1, data.size - 1, charset).trimEnd('\u0000')
}
