/*
 * Walks MP4 boxes. Each Mp4Box records its type and payload range, and children() reads the box
 * headers inside that range anew on every call. find() follows a path of types such as udta, meta,
 * ilst, and returns null at the first missing step.
 */
package galvinix.core.probe

/** One MP4 box: its four-letter type and where its payload lies; Mp4Info and Mp4Chapters share it. */
internal class Mp4Box(val type: String, val start: Long, val end: Long) {
    fun payload(ra: RandomAccess): ByteArray = ra.read(start, (end - start).toInt())

    // A meta box is a full box: its version and flags come before its children.
    fun children(ra: RandomAccess): List<Mp4Box> = walk(ra, start + if (type == "meta") 4 else 0, end)

    fun child(ra: RandomAccess, type: String): Mp4Box? = children(ra).firstOrNull { it.type == type }

    fun find(ra: RandomAccess, vararg path: String): Mp4Box? =
        path.fold(this as Mp4Box?) { box, type -> box?.child(ra, type) }

    companion object {
        /** The whole file, as a box whose children are the top-level boxes. */
        fun root(ra: RandomAccess) = Mp4Box("", 0, ra.size)

        private fun walk(ra: RandomAccess, from: Long, to: Long): List<Mp4Box> {
            val out = mutableListOf<Mp4Box>()
            var pos = from
            while (pos + 8 <= to) {
                val h = ra.read(pos, 16)
                var size = h.uint(0, 4)
                var header = 8
                // Size 1: a 64-bit size follows the type; size 0: the box runs to the end.
                if (size == 1L && h.size == 16) { size = h.uint(8, 8); header = 16 }
                else if (size == 0L) size = to - pos
                if (size < 8) break
                // start lies after the header, so payload() excludes it. end is clamped to the
                // parent's end, so a box declaring too large a size still stops inside its parent.
                // A size below 8 ends the walk, since it could not even cover its own header.
                out += Mp4Box(String(h, 4, 4, Charsets.ISO_8859_1), pos + header, minOf(pos + size, to))
                pos += size
            }
            return out
        }
    }
}
