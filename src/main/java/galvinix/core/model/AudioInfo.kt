/*
 * Holds what one probe learned about an audio file. failed() sets only probeError, so every other
 * field keeps its empty default: null, an empty map or list, or false.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/** What a probe read from one audio file; a failed probe carries its [probeError]. */
@Serializable
data class AudioInfo(
    val durationSec: Double? = null,
    val bitrate: Int? = null,
    val codec: String? = null,
    val tags: Map<String, String> = emptyMap(),
    val chapters: List<Chapter> = emptyList(),
    val hasCover: Boolean = false,
    val probeError: String? = null,
) {
    companion object {
        fun failed(reason: String) = AudioInfo(probeError = reason)
    }
}
