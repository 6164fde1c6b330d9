package galvinix.core.model

/** What a library file is, as far as harvesting cares. */
enum class FileKind { AUDIO, TEXT, METADATA, PLAYLIST, OTHER }
