/*
 * Finds the chapter text track named by some track's tref/chap, then rebuilds that track's samples
 * from its sample tables. stts gives each sample's duration, stsz its size, stco or co64 the chunk
 * offsets, and stsc the number of samples per chunk. Each sample's text becomes a chapter title,
 * and the times add up from zero in the track's timescale.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter

/** Chapters from an MP4's QuickTime chapter track: the track that another track's tref/chap names. */
object Mp4Chapters {
    fun parse(ra: RandomAccess): List<Chapter> {
        val traks = Mp4Box.root(ra).child(ra, "moov")?.children(ra).orEmpty().filter { it.type == "trak" }
        val ids = traks.flatMap { t ->
            val b = t.find(ra, "tref", "chap")?.payload(ra) ?: ByteArray(0)
            (0 until b.size / 4).map { b.uint(it * 4, 4) }
        }
        val trak = traks.firstOrNull { t ->
            // tkhd's track ID follows its 32-bit (version 0) or 64-bit dates.
            val b = t.child(ra, "tkhd")?.payload(ra)
            // In tkhd the track ID sits after the version/flags field and two dates: 4 + 4 + 4 =
            // 12 for version 0, and 4 + 8 + 8 = 20 for version 1.
            b != null && b.uint(if (b[0].toInt() == 1) 20 else 12, 4) in ids
        } ?: return emptyList()
        val timescale = trak.find(ra, "mdia", "mdhd")?.payload(ra)?.let { Mp4Info.timing(it).first }
        val stbl = trak.find(ra, "mdia", "minf", "stbl")
        if (timescale == null || stbl == null) return emptyList()
        // Each sample table is a full box: version and flags, an entry count, then the entries.
        fun table(type: String, width: Int): List<LongArray> {
            val b = stbl.child(ra, type)?.payload(ra) ?: return emptyList()
            return (0 until b.uint(4, 4).toInt()).map { i ->
                LongArray(width / 4) { j -> b.uint(8 + i * width + j * 4, 4) }
            }
        }

        // Each stts run expands to one delta per sample, so (2, 1500) gives [1500, 1500].
        val deltas = table("stts", 8).flatMap { (count, delta) -> List(count.toInt()) { delta } }
        val stsz = stbl.child(ra, "stsz")?.payload(ra) ?: return emptyList()
        // One size for every sample, or 0 and a size per sample.
        val sizes = List(stsz.uint(8, 4).toInt()) { i ->
            stsz.uint(4, 4).takeIf { it != 0L } ?: stsz.uint(12 + i * 4, 4)
        }
        val chunks = table("stco", 4).map { it[0] }.ifEmpty {
            // co64 entries are read as two 32-bit halves and joined back into one 64-bit offset.
            table("co64", 8).map { (hi, lo) -> (hi shl 32) or lo }
        }
        val runs = table("stsc", 12)
        val offsets = mutableListOf<Long>()
        var sample = 0
        for ((c, chunkOffset) in chunks.withIndex()) {
            // The last run whose first chunk (counted from 1) is at or before this one applies.
            val perChunk = runs.lastOrNull { it[0] <= c + 1 }?.get(1) ?: 0
            var offset = chunkOffset
            repeat(perChunk.toInt()) {
                // Samples in a chunk lie back to back, so each offset is the chunk offset plus the
                // sizes of the samples before it. Samples beyond the stsz count are never added.
                if (sample < sizes.size) { offsets += offset; offset += sizes[sample++] }
            }
        }

        var start = 0L
        return offsets.indices.map { i ->
            // A sample is a 16-bit length, then the title in UTF-8.
            val b = ra.read(offsets[i], sizes[i].toInt())
            val title = String(b, 2, minOf(b.uint(0, 2).toInt(), b.size - 2), Charsets.UTF_8)
            val delta = deltas.getOrElse(i) { 0L }
            // With timescale 1000 and deltas 1500, 1500, the chapters span 0–1.5 s and 1.5–3.0 s.
            Chapter(title, start.toDouble() / timescale, (start + delta).toDouble() / timescale)
                .also { start += delta }
        }
    }
}
