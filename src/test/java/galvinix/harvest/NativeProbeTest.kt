/*
 * Checks NativeProbe on real MP3 and M4B files made by ffmpeg. Tags, chapters, cover and duration
 * must match what tagged() wrote, and bitrates must follow from the file size or the frame header.
 * Unreadable inputs must come back as probeError texts rather than exceptions.
 */
package galvinix.harvest

import galvinix.core.model.AudioInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class NativeProbeTest {
    @TempDir lateinit var dir: Path

    private fun assertTagged(info: AudioInfo, codec: String) {
        assertEquals(3.0, info.durationSec!!, 0.1)
        assertEquals(codec, info.codec)
        // An exact map, so the prober must report no other tag keys.
        assertEquals(mapOf("title" to "Song", "artist" to "Someone", "album" to "Record"), info.tags)
        assertEquals(listOf("One", "Two"), info.chapters.map { it.title })
        assertEquals(listOf(0.0, 1.5), info.chapters.map { it.startSec })
        assertEquals(listOf(1.5, 3.0), info.chapters.map { it.endSec })
        assertTrue(info.hasCover)
        assertEquals(null, info.probeError)
    }

    @Test
    fun `reads an MP3 with tags, chapters and a cover`() {
        // Variable bitrate: the first frame's bitrate is not the file's, so the Xing header must be read.
        val file = tagged(dir, "a.mp3", "-q:a", "9")
        val info = NativeProbe().probe(file)
        assertTagged(info, "mp3")
        // The expected rate is taken from the whole file, tag and cover included, so the test only
        // asks for a match within 10%.
        val average = Files.size(file) * 8 / info.durationSec!!
        assertEquals(average, info.bitrate!!.toDouble(), 0.1 * average)
    }

    @Test
    fun `reads an M4B with tags, chapters and a cover`() {
        val file = tagged(dir, "a.m4b")
        val info = NativeProbe().probe(file)
        assertTagged(info, "aac")
        // An exact match: the expected bitrate is the whole file's bits over the probed duration,
        // truncated to Int.
        assertEquals((Files.size(file) * 8 / info.durationSec!!).toInt(), info.bitrate)
    }

    @Test
    fun `times an MP3 with no Xing header by its constant bitrate, and reads ID3v2_3 tags`() {
        // -write_xing 0 leaves no frame count, so the duration must come from 128 kbps and the
        // byte count. -id3v2_version 3 gives plain frame sizes, and the title is 160 bytes long.
        val file = ffmpeg(dir, "cbr.mp3", "-f", "lavfi", "-i", "sine=d=4", "-b:a", "128k", "-write_xing", "0",
            "-id3v2_version", "3", "-metadata", "title=${"Old tag ".repeat(20)}")
        val info = NativeProbe().probe(file)
        assertEquals(4.0, info.durationSec!!, 0.1)
        assertEquals(128000, info.bitrate)
        // Over 127 bytes, so a v2.3 frame size read as syncsafe would come out wrong.
        assertEquals("Old tag ".repeat(20), info.tags["title"])
    }

    @Test
    fun `reports what it cannot read without throwing`() {
        val flac = ffmpeg(dir, "a.flac", "-f", "lavfi", "-i", "sine=d=1")
        val noAudio = dir.resolve("bad.mp3").also { it.writeText("no audio in here, only text") }
        // An ftyp box and nothing else: no moov, so no mvhd.
        val noMvhd = dir.resolve("bad.m4a")
        // A 16-byte box: size 16, type ftyp, brand "M4A " and four zero bytes.
        noMvhd.writeBytes(byteArrayOf(0, 0, 0, 16) + "ftypM4A ".toByteArray() + ByteArray(4))
        val missing = dir.resolve("gone.mp3")
        // A fresh probe for each file; none may throw, and each error text is checked.
        val errors = listOf(flac, noAudio, noMvhd, missing).map { NativeProbe().probe(it).probeError }
        assertEquals("unsupported file type: .flac", errors[0])
        assertEquals("no MP3 audio found in the file", errors[1])
        assertEquals("no length found in the MP4 container", errors[2])
        assertTrue(errors[3]!!.startsWith("probe failed: FileNotFoundException"), errors[3])
    }
}
