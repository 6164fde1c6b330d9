/*
 * Makes real media files for the tests by running ffmpeg. A nonzero exit fails the test, with
 * ffmpeg's merged output as the message.
 */
package galvinix.harvest

import java.nio.file.Path
import kotlin.io.path.writeText

/** Test audio, made with the real ffmpeg: runs it in [dir] to write [out]. */
fun ffmpeg(dir: Path, out: String, vararg args: String): Path {
    // -y overwrites an existing output, and -v error limits the log to errors. The output name
    // comes last, after the caller's arguments.
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", *args, out))
        .directory(dir.toFile()).redirectErrorStream(true).start()
    val log = p.inputStream.readBytes()
    check(p.waitFor() == 0) { String(log) }
    return dir.resolve(out)
}

/** A 3-second tone in [dir]/[name] with a title, artist and album, chapters One (0–1.5 s) and Two, and a cover. */
fun tagged(dir: Path, name: String, vararg extra: String): Path {
    val meta = dir.resolve("chapters.txt")
    meta.writeText(
        ";FFMETADATA1\ntitle=Song\nartist=Someone\nalbum=Record\n" +
            "[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=1500\ntitle=One\n" +
            "[CHAPTER]\nTIMEBASE=1/1000\nSTART=1500\nEND=3000\ntitle=Two\n"
    )
    // Input 0 is the tone, input 1 is one red frame kept as a PNG cover, and input 2 is the
    // metadata file, with chapter times in milliseconds. The extra arguments go just before the
    // output name.
    return ffmpeg(
        dir, name, "-f", "lavfi", "-i", "sine=d=3", "-f", "lavfi", "-i", "color=c=red:s=32x32:d=0.1",
        "-i", "chapters.txt", "-map", "0:a", "-map", "1:v", "-frames:v", "1", "-c:v", "png",
        "-disposition:v", "attached_pic", "-map_metadata", "2", "-map_chapters", "2", *extra,
    )
}
