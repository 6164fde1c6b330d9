/*
 * Maps ffprobe's JSON output onto AudioInfo. The format object gives the duration, bitrate and
 * tags, the first audio stream gives the codec, and the chapters array gives the chapters. Any
 * stream marked as an attached picture sets hasCover. A file with no audio stream still yields its
 * duration, with probeError set.
 */
package galvinix.core.probe

import galvinix.core.model.AudioInfo
import galvinix.core.model.Chapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Turns the JSON of `ffprobe -show_format -show_streams -show_chapters` into an [AudioInfo]. */
object FfprobeJson {
    fun parse(json: String): AudioInfo {
        val root = Json.parseToJsonElement(json).jsonObject
        val format = root.obj("format")
        val streams = root["streams"]?.jsonArray.orEmpty().map { it.jsonObject }
        val durationSec = format?.str("duration")?.toDoubleOrNull()
        // The duration is kept, so Harvester still caches a file that has no audio.
        val audio = streams.firstOrNull { it.str("codec_type") == "audio" }
            ?: return AudioInfo(durationSec = durationSec, probeError = "no audio stream")
        // Tag keys are lower-cased, so TITLE and title land on one key, and the later of the two
        // wins. bitrate stays null when bit_rate is absent or does not fit an Int.
        return AudioInfo(
            durationSec = durationSec,
            bitrate = format?.str("bit_rate")?.toIntOrNull(),
            codec = audio.str("codec_name"),
            tags = format?.obj("tags").orEmpty().mapKeys { it.key.lowercase() }.mapValues { it.value.jsonPrimitive.content },
            chapters = root["chapters"]?.jsonArray.orEmpty().map {
                val c = it.jsonObject
                // Chapter times arrive as decimal strings and are read as seconds. A chapter
                // without a title tag gets a null title.
                Chapter(c.obj("tags")?.str("title"), c.str("start_time")!!.toDouble(), c.str("end_time")!!.toDouble())
            },
            hasCover = streams.any { it.obj("disposition")?.str("attached_pic") == "1" },
        )
    }

    /**
     * Null when the key is missing or holds something other than a JSON object.
     */
    private fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.jsonPrimitive?.content
}
