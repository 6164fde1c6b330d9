/*
 * Stores one JSON file per key in dir and reads it back. Because the key mixes path, size and
 * modification time, a changed file gets a new key and its old entry remains on disk.
 */
package galvinix.harvest

import galvinix.core.model.AudioInfo
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Content-hash-keyed AudioInfo cache. Key = sha1(relPath|size|mtime).
 * Writes go to a tmp file that is then moved into place.
 */
class ProbeCache(private val dir: Path) {
    /**
     * Ignoring unknown keys lets entries written with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Creating the directory up front means put does not fail on a missing parent.
     */
    init { Files.createDirectories(dir) }

    companion object {
        fun key(relPath: String, size: Long, mtime: Long): String {
            val raw = "$relPath|$size|$mtime".toByteArray()
            val digest = MessageDigest.getInstance("SHA-1").digest(raw)
            // Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character
            // file name.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }

    fun get(key: String): AudioInfo? {
        val f = dir.resolve("$key.json")
        if (!Files.exists(f)) return null
        return try {
            json.decodeFromString<AudioInfo>(f.readText())
        } catch (e: Exception) {
            // A corrupt or incompatible entry returns null, so the caller treats it as a miss.
            null // unreadable cache entry counts as a miss
        }
    }

    fun put(key: String, info: AudioInfo) {
        val tmp = dir.resolve("$key.json.tmp")
        tmp.writeText(json.encodeToString(info))
        // If writing fails partway, only the .tmp file is left, and get never reads that name.
        Files.move(tmp, dir.resolve("$key.json"), StandardCopyOption.REPLACE_EXISTING)
    }
}
