/*
 * Reads an MP3 without decoding audio. It skips the ID3v2 tag, scans for the first Layer III frame
 * header, and takes the frame count from a Xing, Info or VBRI header when one is present. Without
 * a frame count, it estimates duration from the header's bitrate and the number of audio bytes.
 * Tags come from the ID3v2 frames, renamed to ffprobe's keys.
 */
package galvinix.core.probe

/** Duration, bitrate, ID3v2 tags and cover flag of an MP3 file, read from its first Layer III frame. */
class Mp3Info(val durationSec: Double, val bitrate: Int, val tags: Map<String, String>, val hasCover: Boolean) {
    companion object {
        // ID3v2 frames under the keys ffprobe reports, so both probers agree; TDRC wins over TYER.
        private val TAG_KEYS = mapOf(
            "TIT2" to "title", "TPE1" to "artist", "TALB" to "album", "TPE2" to "album_artist",
            "TCON" to "genre", "TYER" to "date", "TDRC" to "date", "TCOM" to "composer",
        )
        /**
         * Indexed by the header's 4-bit bitrate index. MPEG 2 and MPEG 2.5 share the second table.
         */
        private val KBPS_MPEG1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val KBPS_MPEG2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

        /** null when no MPEG Layer III frame header follows the ID3v2 tag. */
        fun read(ra: RandomAccess): Mp3Info? {
            val tag = Id3Tag.read(ra)
            val start = findFrame(ra, tag?.totalSize ?: 0) ?: return null
            val b = ra.read(start, 64)
            val version = (b[1].toInt() shr 3) and 3   // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
            val mpeg1 = version == 3
            val kbps = (if (mpeg1) KBPS_MPEG1 else KBPS_MPEG2)[(b[2].toInt() shr 4) and 15]
            // The sample-rate index picks a base rate, which is halved for MPEG 2 and quartered
            // for MPEG 2.5: index 0 gives 44100, 22050 or 11025.
            val sampleRate = intArrayOf(44100, 48000, 32000)[(b[2].toInt() shr 2) and 3] shr
                (if (mpeg1) 0 else if (version == 2) 1 else 2)
            val samplesPerFrame = if (mpeg1) 1152 else 576
            // Channel mode 3 is mono. It shortens the side information, which decides where a Xing
            // header would sit: 4 + 32 = 36 for MPEG 1 stereo, 4 + 17 = 21 for MPEG 1 mono or MPEG
            // 2 stereo, and 4 + 9 = 13 for MPEG 2 mono.
            val mono = (b[3].toInt() shr 6) and 3 == 3

            // A Xing/Info header follows the side information; a VBRI header sits 32 bytes in.
            val xing = 4 + if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
            val frames = when {
                // The Xing frame count is used only when bit 0 of the flags byte at xing + 7 is
                // set.
                b.ascii(xing) in setOf("Xing", "Info") && b.size >= xing + 12 && (b[xing + 7].toInt() and 1) != 0 ->
                    b.uint(xing + 8, 4)
                b.ascii(36) == "VBRI" && b.size >= 54 -> b.uint(50, 4)
                else -> null
            }
            // A trailing ID3v1 tag is not audio.
            val end = if (ra.read(ra.size - 128, 3).ascii(0, 3) == "TAG") ra.size - 128 else ra.size
            val audioBytes = end - start
            // With a frame count, 1000 MPEG 1 frames at 44100 Hz last 1000 × 1152 / 44100 ≈ 26.1
            // s. Without one, 64000 audio bytes at 128 kbps last 64000 × 8 / 128000 = 4 s.
            val durationSec = if (frames != null) frames * samplesPerFrame.toDouble() / sampleRate
            else audioBytes * 8.0 / (kbps * 1000)
            val bitrate = if (frames != null) (audioBytes * 8 / durationSec).toInt() else kbps * 1000

            // TYER and TDRC both map to date. toMap keeps the last pair, and TDRC comes later in
            // TAG_KEYS, so it wins.
            val tags = TAG_KEYS.mapNotNull { (id, key) -> tag?.frames?.text(id)?.let { key to it } }.toMap()
            return Mp3Info(durationSec, bitrate, tags, tag?.frames?.any { it.id == "APIC" } == true)
        }

        private fun findFrame(ra: RandomAccess, from: Long): Long? {
            var pos = from
            while (pos < ra.size - 3) {
                val buf = ra.read(pos, 64 * 1024)
                for (i in 0 until buf.size - 3) if (isHeader(buf, i)) return pos + i
                // Step back 3 bytes so a header across two reads is still seen.
                pos += buf.size - 3
            }
            return null
        }

        /** Sync bits, not the reserved version, Layer III, a usable bitrate and sample rate. */
        private fun isHeader(b: ByteArray, i: Int): Boolean {
            val b1 = b[i + 1].toInt()
            val b2 = b[i + 2].toInt()
            return b[i] == 0xFF.toByte() && (b1 and 0xE0) == 0xE0 && (b1 shr 3) and 3 != 1 &&
                (b1 shr 1) and 3 == 1 && (b2 shr 4) and 15 !in setOf(0, 15) && (b2 shr 2) and 3 != 3
        }

        private fun ByteArray.ascii(at: Int, n: Int = 4): String =
            if (size >= at + n) String(this, at, n, Charsets.ISO_8859_1) else ""
    }
}
