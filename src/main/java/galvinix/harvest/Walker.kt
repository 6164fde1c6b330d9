package galvinix.harvest

import galvinix.core.model.FileEntry
import galvinix.core.model.FileKinds
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.name

/**
 * Walks the library root. Skips temp files and returns deterministic (sorted) entries.
 * Returns FileEntry list + a parallel map relPath→absolute Path so the pipeline can probe
 * without re-walking.
 */
class Walker(private val root: Path) {
    class Walked(val entries: List<FileEntry>, val paths: Map<String, Path>)

    fun walk(): List<FileEntry> = walkWithPaths().entries

    fun walkWithPaths(): Walked {
        val entries = mutableListOf<FileEntry>()
        val paths = HashMap<String, Path>()
        // `use` closes the directory stream, which holds open handles until closed.
        Files.walk(root).use { stream ->
            stream.filter { Files.isRegularFile(it) }.forEach { p ->
                if (FileKinds.isTemp(p.name)) return@forEach
                // Forward slashes keep relPath, and the cache keys built from it, identical across
                // platforms.
                val rel = root.relativize(p).toString().replace('\\', '/')
                val attrs = Files.readAttributes(p, "size,lastModifiedTime")
                entries += FileEntry(
                    relPath = rel,
                    sizeBytes = attrs["size"] as Long,
                    mtimeMs = (attrs["lastModifiedTime"] as FileTime).toMillis(),
                    kind = FileKinds.of(p.name),
                )
                paths[rel] = p
            }
        }
        // Sorting removes any dependence on the filesystem's walk order; paths is only a lookup by
        // relPath.
        return Walked(entries.sortedBy { it.relPath }, paths)
    }
}
