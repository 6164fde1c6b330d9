/*
 * Builds a ProbeCache and a prober from the arguments, harvests the library, and prints the
 * snapshot as JSON on standard output. Progress and stats go to standard error, so only the JSON
 * reaches standard output.
 */
package galvinix.example

import galvinix.harvest.FfprobeRunner
import galvinix.harvest.Harvester
import galvinix.harvest.NativeProbe
import galvinix.harvest.ProbeCache
import galvinix.harvest.Prober
import kotlinx.serialization.json.Json
import java.nio.file.Path

/** The README's example, as a calling program: LIBRARY CACHE [--ffprobe] → the Snapshot as JSON. */
fun main(args: Array<String>) {
    val cache = ProbeCache(Path.of(args[1]))
    // Without --ffprobe, or when FfprobeRunner reports it is unavailable, the native prober is
    // used.
    val prober: Prober = if ("--ffprobe" !in args) NativeProbe() else {
        val ffprobe = FfprobeRunner()
        if (ffprobe.isAvailable()) ffprobe
        else NativeProbe().also { System.err.println("ffprobe is not available; probing natively") }
    }
    val harvester = Harvester(Path.of(args[0]), cache, prober)
    val snapshot = harvester.harvest(onProgress = { done, total -> System.err.println("probed $done/$total") })
    println(Json { prettyPrint = true }.encodeToString(snapshot))
    System.err.println(harvester.stats)
}
