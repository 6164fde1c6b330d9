/*
 * Picks a reader by lowercased file extension and opens the file once for random access. The
 * container reader and the chapter parser share that handle. Results become an AudioInfo. Missing
 * audio, a non-positive MP4 length, an unknown extension or any thrown exception becomes
 * AudioInfo.failed with a reason instead of escaping the call.
 */
package galvinix.harvest

import galvinix.core.model.AudioInfo
import galvinix.core.probe.Id3Chapters
import galvinix.core.probe.Mp3Info
import galvinix.core.probe.Mp4Chapters
import galvinix.core.probe.Mp4Info
import java.nio.file.Path

/**
 * Reads duration, bitrate, embedded metadata and embedded chapters for:
 *
 *  - .mp3 → [Mp3Info] + ID3 chapters + cover-art detection.
 *  - .m4a / .mp4 / .m4b → [Mp4Info] (bitrate is the global average over the container duration)
 *           + MP4 chapters + cover art.
 *
 * A failed probe returns [AudioInfo.failed] instead of an approximate duration.
 */
class NativeProbe : Prober {

    override fun probe(file: Path): AudioInfo = try {
        // A name without a dot yields an empty extension, which falls to the unsupported branch;
        // "Track.MP3" becomes "mp3".
        val ext = file.fileName.toString().substringAfterLast('.', "").lowercase()
        // use closes the handle even when a parser throws, and the outer catch then turns that
        // exception into a failed result.
        FileRandomAccess.open(file.toFile()).use { ra ->
            when (ext) {
                "mp3" -> {
                    val m = Mp3Info.read(ra)
                    if (m != null) {
                        AudioInfo(
                            durationSec = m.durationSec,
                            bitrate = m.bitrate,
                            codec = "mp3",
                            tags = m.tags,
                            chapters = Id3Chapters.parse(ra),
                            hasCover = m.hasCover,
                        )
                    } else {
                        AudioInfo.failed(reason = "no MP3 audio found in the file")
                    }
                }

                "m4a", "m4b", "mp4" -> {
                    val m = Mp4Info.parse(ra)
                    val dur = m.durationSec
                    // Requiring a positive duration keeps the bitrate division below from dividing
                    // by zero.
                    if (dur != null && dur > 0.0) {
                        // Bitrate counts the whole file, tags and cover included, in bits per
                        // second: 48,000,000 bytes over 3000 s gives 128,000.
                        AudioInfo(
                            durationSec = dur,
                            bitrate = (ra.size * 8 / dur).toInt(),   // global average
                            codec = "aac",
                            tags = m.tags,
                            chapters = Mp4Chapters.parse(ra),
                            hasCover = m.hasCover,
                        )
                    } else {
                        AudioInfo.failed(reason = "no length found in the MP4 container")
                    }
                }

                else -> AudioInfo.failed(reason = "unsupported file type: .$ext")
            }
        }
    } catch (ex: Exception) {
        // The message is cut to 200 characters, and a null message prints as "null".
        AudioInfo.failed(reason = "probe failed: ${ex.javaClass.simpleName}: ${ex.message?.take(200)}")
    }
}
