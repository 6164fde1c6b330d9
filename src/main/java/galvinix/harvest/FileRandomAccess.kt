/*
 * Reads a file by absolute offset; open creates the instance and close releases the file handle.
 */
package galvinix.harvest

import galvinix.core.probe.RandomAccess
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/** File-backed random access (RandomAccessFile). */
class FileRandomAccess private constructor(private val raf: RandomAccessFile) : RandomAccess, Closeable {
    /**
     * The length is captured once, so read ignores any later growth of the file.
     */
    override val size: Long = raf.length()

    override fun read(offset: Long, length: Int): ByteArray {
        if (offset < 0 || offset >= size || length <= 0) return ByteArray(0)
        // Clamps to the bytes left: size 100, offset 90 and length 20 give n = 10.
        val n = minOf(length.toLong(), size - offset).toInt()
        val out = ByteArray(n)
        raf.seek(offset)
        var read = 0
        while (read < n) {
            val r = raf.read(out, read, n - read)
            if (r < 0) break
            read += r
        }
        return if (read == n) out else out.copyOf(read)
    }

    override fun close() = raf.close()

    companion object {
        fun open(file: File): FileRandomAccess = FileRandomAccess(RandomAccessFile(file, "r"))
    }
}
