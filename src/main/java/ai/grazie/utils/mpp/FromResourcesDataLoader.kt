package ai.grazie.utils.mpp

import java.io.FileNotFoundException

/** Reads data files from the class path, the path taken from its root. */
object FromResourcesDataLoader : RootDataLoader {
    override suspend fun bytes(path: DataLoader.Path): ByteArray {
        val stream = FromResourcesDataLoader::class.java.getResourceAsStream("/$path")
            ?: throw FileNotFoundException("No resource /$path")
        return stream.use { it.readBytes() }
    }
}
