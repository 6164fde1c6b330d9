/*
 * Checks FfprobeRunner against the real ffprobe. It must match NativeProbe on a tagged MP3, and it
 * must turn a missing program, an unreadable file and a video-only file into probeError texts
 * instead of exceptions. These tests need ffmpeg and ffprobe on the PATH.
 */
package galvinix.harvest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class FfprobeRunnerTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `agrees with the native probe on an MP3`() {
        val file = tagged(dir, "a.mp3")
        val ffprobe = FfprobeRunner().probe(file)
        val native = NativeProbe().probe(file)
        assertEquals(native.durationSec!!, ffprobe.durationSec!!, 0.1)
        assertEquals(native.codec, ffprobe.codec)
        assertEquals(native.tags["title"], ffprobe.tags["title"])
        assertEquals(native.chapters, ffprobe.chapters)
        assertTrue(ffprobe.hasCover)
        assertEquals(null, ffprobe.probeError)
    }

    @Test
    fun `reports a missing program, an unreadable file and a file with no audio`() {
        val missing = FfprobeRunner("no-such-ffprobe")
        assertFalse(missing.isAvailable())
        // Probing the directory is enough here, since the program never starts.
        assertTrue(missing.probe(dir).probeError!!.startsWith("ffprobe failed to start"))
        assertTrue(FfprobeRunner().isAvailable())

        val text = dir.resolve("bad.mp3").also { it.writeText("not audio") }
        val unreadable = FfprobeRunner().probe(text).probeError!!
        // The prefix alone is 16 characters, so a longer text shows that ffprobe's error output
        // was appended.
        assertTrue(unreadable.startsWith("ffprobe exit 1: ") && unreadable.length > 16, unreadable)

        // A colour source with no audio track: the duration is kept, but the result reports no
        // audio stream.
        val video = FfprobeRunner().probe(ffmpeg(dir, "v.mp4", "-f", "lavfi", "-i", "color=d=1"))
        assertEquals("no audio stream", video.probeError)
        assertNotNull(video.durationSec)
    }
}
