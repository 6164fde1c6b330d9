/*
 * Lets the parsers read files and buffers alike by offset. uint() reads the big-endian fields they
 * share.
 */
package galvinix.core.probe

/** Reads bytes at any offset of a file or buffer; a read past the end comes back short. */
interface RandomAccess {
    val size: Long

    fun read(offset: Long, length: Int): ByteArray
}

/** The unsigned big-endian number in [n] bytes at [at], as MP3 and MP4 headers store them. */
internal fun ByteArray.uint(at: Int, n: Int): Long {
    var v = 0L
    // Bytes 01 02 with n = 2 give (1 shl 8) or 2 = 258.
    for (i in at until at + n) v = (v shl 8) or (this[i].toLong() and 0xFF)
    return v
}
