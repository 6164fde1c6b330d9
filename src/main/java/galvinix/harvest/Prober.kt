package galvinix.harvest

import galvinix.core.model.AudioInfo
import java.nio.file.Path

/** Reads the audio information of one file. */
interface Prober {
    /**
     * NativeProbe reports exceptions as AudioInfo.failed instead of throwing.
     */
    fun probe(file: Path): AudioInfo
}
