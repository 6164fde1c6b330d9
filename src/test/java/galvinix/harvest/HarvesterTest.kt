/*
 * Runs Walker and Harvester against a temporary library and cache. It covers walk order, path
 * form, temp-file skipping, which files get text, stats and progress counts, cache reuse across
 * runs, and cancellation. Audio comes from the real ffmpeg.
 */
package galvinix.harvest

import galvinix.core.model.FileKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.CancellationException
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class HarvesterTest {
    @TempDir lateinit var tmp: Path

    private val lib by lazy { tmp.resolve("lib").createDirectories() }
    private val cache by lazy { ProbeCache(tmp.resolve("cache")) }

    @Test
    fun `walks sorted forward-slash paths, skipping temp files`() {
        lib.resolve("b").createDirectories()
        lib.resolve("b/one.mp3").writeBytes(ByteArray(10))
        lib.resolve("a.txt").writeText("hi")
        lib.resolve("c.jpg").writeBytes(ByteArray(3))
        // Each name matches one FileKinds.isTemp rule: .tmp, .part, a trailing ~ or a leading ~$.
        for (temp in listOf("x.tmp", "y.part", "z.txt~", "~\$lock.txt")) lib.resolve(temp).writeText("temp")
        val walked = Walker(lib).walkWithPaths()
        assertEquals(listOf("a.txt", "b/one.mp3", "c.jpg"), walked.entries.map { it.relPath })
        // Sizes are byte counts, so "hi" is 2 bytes.
        assertEquals(listOf(2L, 10L, 3L), walked.entries.map { it.sizeBytes })
        assertEquals(listOf(FileKind.TEXT, FileKind.AUDIO, FileKind.OTHER), walked.entries.map { it.kind })
        assertEquals(lib.resolve("b/one.mp3"), walked.paths["b/one.mp3"])
    }

    @Test
    fun `harvests audio info and small text files`() {
        ffmpeg(lib, "a.mp3", "-f", "lavfi", "-i", "sine=d=2")
        // The leading byte-order mark must be dropped from the stored text.
        lib.resolve("notes.txt").writeText("\ufeffhello")
        lib.resolve("book.nfo").writeText("about")
        lib.resolve("list.m3u").writeText("a.mp3")
        // 51 bytes is one over maxTextBytes, so no text is kept.
        lib.resolve("big.txt").writeText("x".repeat(51))
        var progress = 0 to 0
        val harvester = Harvester(lib, cache, NativeProbe(), maxTextBytes = 50)
        val snapshot = harvester.harvest(onProgress = { done, total -> progress = done to total })
        val byPath = snapshot.files.associateBy { it.relPath }
        assertEquals(2.0, byPath["a.mp3"]!!.info!!.durationSec!!, 0.1)
        assertEquals("hello", byPath["notes.txt"]!!.text)
        assertEquals("about", byPath["book.nfo"]!!.text)
        assertEquals("a.mp3", byPath["list.m3u"]!!.text)
        assertNull(byPath["big.txt"]!!.text)
        // Only the one audio file is probed and counted in progress. The four text-like files
        // count only toward files.
        assertEquals(HarvestStats(files = 5, audio = 1, probed = 1, cached = 0, errors = 0), harvester.stats)
        assertEquals(1 to 1, progress)
        assertEquals(lib.toAbsolutePath().toString(), snapshot.rootPath)
    }

    @Test
    fun `serves unchanged audio from the cache`() {
        for (name in listOf("same.mp3", "touched.mp3", "corrupt.mp3")) ffmpeg(lib, name, "-f", "lavfi", "-i", "sine=d=1")
        // A file with no MP3 frames fails to probe, so it is probed again on every run.
        lib.resolve("empty.mp3").writeText("no audio, so no duration: not cached")
        Harvester(lib, cache, NativeProbe()).harvest()

        val corrupt = Walker(lib).walk().first { it.relPath == "corrupt.mp3" }
        // Overwrites corrupt.mp3's cache entry, found by its ProbeCache key, with invalid JSON, so
        // that file must be probed again.
        tmp.resolve("cache/${ProbeCache.key(corrupt.relPath, corrupt.sizeBytes, corrupt.mtimeMs)}.json").writeText("{oops")
        // A new modification time changes touched.mp3's cache key, so its old entry no longer
        // matches.
        Files.setLastModifiedTime(lib.resolve("touched.mp3"), FileTime.fromMillis(1_000_000_000_000))
        val second = Harvester(lib, cache, NativeProbe())
        // touched.mp3, corrupt.mp3 and empty.mp3 are probed, and empty.mp3 gives the one error.
        second.harvest()
        // Only same.mp3 comes from the cache.
        assertEquals(HarvestStats(files = 4, audio = 4, probed = 3, cached = 1, errors = 1), second.stats)
        // The same Harvester again counts this run alone: only empty.mp3 is probed.
        second.harvest()
        // touched.mp3 and corrupt.mp3 were cached by the run before, so three files come from the
        // cache.
        assertEquals(HarvestStats(files = 4, audio = 4, probed = 1, cached = 3, errors = 1), second.stats)
    }

    @Test
    fun `a stopped harvest throws`() {
        lib.resolve("a.mp3").writeBytes(ByteArray(10))
        // A stop check that always returns true cancels the harvest.
        assertThrows<CancellationException> { Harvester(lib, cache, NativeProbe()).harvest(stop = { true }) }
    }
}
