/*
 * Reads tags from moov/udta/meta/ilst, keeping only the items listed in TAG_KEYS, and reads the
 * duration from mvhd. A missing moov or mvhd leaves durationSec null, and a covr item sets
 * hasCover.
 */
package galvinix.core.probe

/** Duration, ilst tags and cover flag of an MP4/M4A/M4B file. */
class Mp4Info(val durationSec: Double?, val tags: Map<String, String>, val hasCover: Boolean) {
    companion object {
        // ilst items under the keys ffprobe reports, so both probers agree.
        private val TAG_KEYS = mapOf(
            "©nam" to "title", "©ART" to "artist", "©alb" to "album", "aART" to "album_artist",
            "©gen" to "genre", "©day" to "date", "©wrt" to "composer",
        )

        fun parse(ra: RandomAccess): Mp4Info {
            val moov = Mp4Box.root(ra).child(ra, "moov")
            val items = moov?.find(ra, "udta", "meta", "ilst")?.children(ra).orEmpty()
            val tags = items.mapNotNull { item ->
                // A data box holds a 4-byte type and a 4-byte locale before the value.
                val data = item.child(ra, "data")?.payload(ra)
                val key = TAG_KEYS[item.type]
                // Items with no TAG_KEYS entry, no data box, or a data box shorter than its 8-byte
                // prefix are dropped. Values are decoded as UTF-8.
                if (key == null || data == null || data.size < 8) null
                else key to String(data, 8, data.size - 8, Charsets.UTF_8)
            }.toMap()
            val durationSec = moov?.child(ra, "mvhd")?.payload(ra)?.let { b ->
                val (timescale, duration) = timing(b)
                // Version 1 moves the timescale from byte 12 to byte 20 and widens the duration to
                // 8 bytes. Timescale 1000 and duration 3000 give 3.0 s.
                duration.toDouble() / timescale
            }
            return Mp4Info(durationSec, tags, items.any { it.type == "covr" })
        }

        /** Timescale and duration of an mvhd or mdhd box, after 32-bit (version 0) or 64-bit dates. */
        internal fun timing(b: ByteArray): Pair<Long, Long> =
            if (b[0].toInt() == 1) b.uint(20, 4) to b.uint(24, 8) else b.uint(12, 4) to b.uint(16, 4)
    }
}
