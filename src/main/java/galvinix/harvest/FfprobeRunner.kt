/*
 * Runs the external ffprobe program as a child process and turns its JSON output into an
 * AudioInfo. Timeouts, nonzero exits and launch failures are reported as failed results instead of
 * being thrown. Both isAvailable and probe read the child's output through drain, which copies
 * each stream on its own daemon thread. Drained.get then waits up to 10 seconds for that copy to
 * finish.
 */
package galvinix.harvest

import galvinix.core.model.AudioInfo
import galvinix.core.probe.FfprobeJson
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Probing via a forked `ffprobe`. Availability is an explicit, cheap check. */
open class FfprobeRunner(
    private val ffprobe: String = "ffprobe",
    private val timeoutSec: Long = 120,
) : Prober {
    /** True iff `ffprobe -version` exits 0 within 15 seconds and prints something. */
    fun isAvailable(): Boolean = try {
        val p = ProcessBuilder(ffprobe, "-version").redirectErrorStream(true).start()
        val out = drain(p.inputStream)
        // waitFor is checked before exitValue because exitValue throws while the process still
        // runs; that exception is caught and gives false.
        p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0 && out.get().isNotBlank()
    } catch (_: Exception) {
        false
    }

    override fun probe(file: Path): AudioInfo {
        val cmd = listOf(
            ffprobe, "-v", "error", "-print_format", "json",
            "-show_format", "-show_streams", "-show_chapters", file.toString(),
        )
        return try {
            val p = ProcessBuilder(cmd).redirectErrorStream(false).start()
            val out = drain(p.inputStream)
            // Stderr is drained on its own thread rather than merged, so error text never mixes
            // into the JSON on stdout.
            val err = drain(p.errorStream)
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                p.waitFor(5, TimeUnit.SECONDS)
                return AudioInfo.failed("ffprobe timed out after ${timeoutSec}s")
            }
            val json = out.get()
            val stderr = err.get()
            // The exit status decides the result; on a nonzero exit, trimmed stderr cut to 200
            // characters becomes the error text.
            if (p.exitValue() != 0) AudioInfo.failed("ffprobe exit ${p.exitValue()}: ${stderr.trim().take(200)}")
            else FfprobeJson.parse(json)
        } catch (e: Exception) {
            AudioInfo.failed("ffprobe failed to start: ${e.message?.take(200)}")
        }
    }

    private class Drained(private val thread: Thread, private val sb: StringBuilder) {
        /**
         * The join waits at most 10 seconds, so a stuck reader returns whatever text has arrived
         * so far.
         */
        fun get(): String { thread.join(10_000); return sb.toString() }
    }

    /** Drain a stream on a daemon thread so verbose JSON can't fill the pipe and block ffprobe. */
    private fun drain(stream: InputStream): Drained {
        val sb = StringBuilder()
        val t = Thread {
            try { stream.bufferedReader().use { r ->
                val buf = CharArray(16 * 1024); var n: Int
                while (r.read(buf).also { n = it } >= 0) sb.append(buf, 0, n)
            } } catch (_: Exception) {}
        }.apply { isDaemon = true; start() }
        return Drained(t, sb)
    }
}
