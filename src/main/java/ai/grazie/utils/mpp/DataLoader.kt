package ai.grazie.utils.mpp

/** Reads the data files (models, vocabularies, word lists) a job needs, by their path. */
interface DataLoader {
    /** A path of a data file, segment by segment; prints as "gec/electra-v1/model.onnx". */
    data class Path(val segments: List<String>) {
        constructor(vararg segments: String) : this(segments.toList())

        operator fun plus(other: Path): Path = Path(segments + other.segments)

        override fun toString(): String = segments.joinToString("/")

        companion object {
            /** Splits "dictionary/en" (or "/dictionary/en") at each slash. */
            fun parse(path: String): Path = Path(path.split('/').filter { it.isNotEmpty() })
        }
    }

    suspend fun bytes(path: Path): ByteArray

    suspend fun text(path: Path): String = bytes(path).decodeToString()

    suspend fun bytes(path: String): ByteArray = bytes(Path.parse(path))

    suspend fun text(path: String): String = text(Path.parse(path))
}

/** A loader that reads from the root of some data store; others are [PrefixedDataLoader]s over it. */
interface RootDataLoader : DataLoader

/** Reads the files under [prefix] of [root], e.g. `PrefixedDataLoader(Path("tree", version), root).bytes("model.onnx")`. */
class PrefixedDataLoader(val prefix: DataLoader.Path, val root: DataLoader) : DataLoader {
    override suspend fun bytes(path: DataLoader.Path): ByteArray = root.bytes(prefix + path)

    override suspend fun text(path: DataLoader.Path): String = root.text(prefix + path)
}

/** Something built from the data files of a [RootDataLoader], e.g. a token counter from its vocabulary. */
interface FromResourceProvider<T> {
    suspend fun load(loader: RootDataLoader): T
}
