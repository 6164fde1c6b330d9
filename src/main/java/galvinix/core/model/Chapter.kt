package galvinix.core.model

import kotlinx.serialization.Serializable

/** One embedded chapter; times in seconds from the start of the file. */
@Serializable
data class Chapter(val title: String?, val startSec: Double, val endSec: Double)
