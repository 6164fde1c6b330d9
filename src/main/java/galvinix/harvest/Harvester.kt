package galvinix.harvest

import galvinix.core.model.AudioInfo
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Walk + probe orchestrator: walk `root`, probe audio in parallel through the
 * [ProbeCache] (hit → skip; new/changed → probe + store), read text content, return a
 * [Snapshot]. A failed probe yields an entry carrying the error — it never aborts the
 * scan and is cached only if it still reports a duration. [stop] is polled at the start
 * of each task for a cooperative cancel.
 */
class Harvester(
    private val root: Path,
    private val cache: ProbeCache,
    private val prober: Prober,
    private val parallelism: Int = 8,
    private val maxTextBytes: Long = 65536,
) {
    val stats = HarvestStats()

    fun harvest(
        stop: () -> Boolean = { false },
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Snapshot {
        val walked = Walker(root).walkWithPaths()
        val entries: List<FileEntry> = walked.entries
        // Falls back to resolving relPath under root when the walker recorded no path.
        val pathOf = { e: FileEntry -> walked.paths[e.relPath] ?: root.resolve(e.relPath) }
        // Each harvest counts afresh, so a second run on this instance starts from zero.
        stats.probed = 0
        stats.cached = 0
        stats.errors = 0
        stats.files = entries.size
        val audioIdx = entries.indices.filter { entries[it].kind == FileKind.AUDIO }
        stats.audio = audioIdx.size

        // Only the calling thread writes this list, one audio index per task result, so it needs
        // no locking.
        val result = entries.toMutableList()
        val done = AtomicInteger(0)
        val pool = Executors.newFixedThreadPool(parallelism.coerceAtLeast(1))
        try {
            val futures = audioIdx.map { i ->
                pool.submit(Callable<Pair<Int, AudioInfo>> {
                    // Checked only when a task starts; a probe already running is allowed to
                    // finish.
                    if (stop()) throw CancellationException("the scan was stopped")
                    val e = entries[i]
                    val key = ProbeCache.key(e.relPath, e.sizeBytes, e.mtimeMs)
                    // A failing cache read counts as a miss, and the file is probed instead.
                    val cached = runCatching { cache.get(key) }.getOrNull()
                    val info = if (cached != null) {
                        synchronized(stats) { stats.cached++ }
                        cached
                    } else {
                        // A prober may throw; never let it kill this task, the Future,
                        // or the whole parallel scan.
                        val probed = try {
                            prober.probe(pathOf(e))
                        } catch (t: Throwable) {
                            AudioInfo.failed("probe failed: ${t.javaClass.simpleName}: ${t.message?.take(200)}")
                        }
                        // Only cache a result that succeeded or still carries a duration.
                        if (probed.probeError == null || probed.durationSec != null) {
                            // A failing cache write is ignored; the probed result is still used.
                            runCatching { cache.put(key, probed) }
                        }
                        synchronized(stats) {
                            stats.probed++
                            if (probed.probeError != null) stats.errors++
                        }
                        probed
                    }
                    // Called from pool threads, possibly concurrently, so the callback must be
                    // thread-safe.
                    onProgress(done.incrementAndGet(), audioIdx.size)
                    i to info
                })
            }
            // Results are collected in submission order; the first failure aborts the harvest and
            // discards the remaining results.
            for (f in futures) {
                // A task cancelled by stop() is rethrown as its CancellationException.
                val (i, info) = try {
                    f.get()
                } catch (e: ExecutionException) {
                    throw (e.cause as? CancellationException) ?: e
                }
                result[i] = entries[i].copy(info = info)
            }
        } finally {
            // Tasks that are still queued or running are not interrupted.
            pool.shutdown()
        }

        for (i in entries.indices) {
            val e = entries[i]
            // Text is read after probing, one file at a time; larger files keep text unset (65536
            // bytes by default).
            if ((e.kind == FileKind.TEXT || e.kind == FileKind.METADATA || e.kind == FileKind.PLAYLIST)
                && e.sizeBytes <= maxTextBytes
            ) {
                result[i] = e.copy(text = readTextLenient(pathOf(e)))
            }
        }

        // Backslashes become forward slashes, so the root path has the same form on every
        // platform.
        return Snapshot(
            rootPath = root.toAbsolutePath().toString().replace('\\', '/'),
            created = Instant.now().toString(),
            files = result,
        )
    }

    private fun readTextLenient(p: Path): String? = try {
        val bytes = Files.readAllBytes(p)
        // Invalid bytes become replacement characters instead of failing, and a leading BOM is
        // removed.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .removePrefix("\ufeff")
    } catch (_: Exception) {
        // An unreadable file leaves text null rather than aborting the harvest.
        null
    }
}
