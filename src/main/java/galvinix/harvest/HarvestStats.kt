package galvinix.harvest

/** Counters collected during a harvest. */
data class HarvestStats(
    var files: Int = 0,
    var audio: Int = 0,
    var probed: Int = 0,
    var cached: Int = 0,
    var errors: Int = 0,
)
