/*
 * Finds a runnable ideformer executable for the configured version, OS and architecture. resolve
 * drives tryResolve, which looks only in the configured resources directory when one is set, or
 * else on the class loader. Resources packed in a JAR are handed to resolveJarResource, which
 * copies them into the cache dir. Every location tried is appended to the shared
 * searchedLocationsMessages, so a failed resolve can list them all.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.executable.IdeFormerExecutableIdentifier
import ai.grazie.code.agents.ideformer.executable.calculateSHA256Checksum
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.io.path.absolutePathString
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isExecutable
import kotlin.io.path.outputStream

class IdeFormerExecutableResolver(
    private val config: IdeFormerDaemonConfig,
    private val resourcesClassLoader: ClassLoader,
) {
    private val logger = LoggerFactory.create<IdeFormerExecutableResolver>()
    /**
     * Filled by tryResolve and read only by the failure message in resolve, so it holds the
     * locations of a single resolve call.
     */
    private val searchedLocationsMessages = mutableListOf<String>()

    fun resolve(): Path {
        // Clearing drops locations from an earlier call, so they don't appear in this call's
        // error.
        searchedLocationsMessages.clear()

        var executable = tryResolve(config.version, IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture)

        if (executable == null) {
            // Only macOS or Windows on ARM_64 retries with X86_64; both searched locations then
            // show up in the error. Linux ARM_64 gets no second try.
            if (
                IdeFormerDaemonConfig.os in listOf(DeviceOS.MAC_OS, DeviceOS.WINDOWS) &&
                IdeFormerDaemonConfig.architecture == DeviceArchitecture.ARM_64
            ) {
                logger.warning {
                    "ideformer executable for ${IdeFormerDaemonConfig.os.name} ${IdeFormerDaemonConfig.architecture.name} " +
                            "is not found, trying to fall back to X86_64"
                }

                executable = tryResolve(config.version, IdeFormerDaemonConfig.os, DeviceArchitecture.X86_64)
            }
        }

        require(executable != null) {
            "Can't find ideformer executable, tried: $searchedLocationsMessages"
        }

        // Files taken from the provided dir or from a "file" resource are not given the execute
        // permission here, so a missing permission surfaces at this check.
        require(executable.isExecutable()) {
            "ideformer executable is not executable: ${executable.absolutePathString()}"
        }

        logger.info {
            "Resolved ideformer executable: ${executable.absolutePathString()}"
        }

        return executable
    }

    /**
     * Looks up the executable in the provided resources dir, or otherwise in the class loader resources,
     * extracting it into the cache dir when it is packed in a JAR.
     */
    private fun tryResolve(version: String, os: DeviceOS, arch: DeviceArchitecture): Path? {
        val executableId = IdeFormerExecutableIdentifier(version, os, arch)

        if (config.resourcesDir != null) {
            val executable = config.resourcesDir.resolve(executableId.resourcePath)
            searchedLocationsMessages.add("Provided dir: ${executable.absolutePathString()}")

            // When a directory is provided, a missing file there returns null without consulting
            // the class loader.
            return if (executable.exists()) executable else null
        } else {
            searchedLocationsMessages.add("Resources: ${executableId.resourcePath}")
            // A missing resource returns null rather than throwing, which lets resolve try the
            // fallback architecture.
            val resourceUri = resourcesClassLoader.getResource(executableId.resourcePath)?.toURI() ?: return null

            // A "jar" entry cannot be run in place, so it is extracted. Any other scheme throws
            // instead of returning null, which ends resolve without a fallback.
            return when (resourceUri.scheme) {
                "file" -> Paths.get(resourceUri)
                "jar" -> resolveJarResource(executableId.resourcePath, resourceUri)
                else -> throw IllegalArgumentException(
                    "Unsupported URI scheme ${resourceUri.scheme} in URI $resourceUri"
                )
            }
        }
    }

    private fun resolveJarResource(executableResourcePath: String, resourceUri: URI): Path {
        require(config.cacheDir != null) { "cacheDir must be set to extract resources from JAR" }

        val cachedExecutable = config.cacheDir.resolve(executableResourcePath)
        val cachedExecutableExists = cachedExecutable.exists()
        // The lock is checked before any hashing, so a cached file that is in use is returned as
        // it is, even when its contents differ from the resource.
        val cachedExecutableLocked = isFileLocked(cachedExecutable)

        val cachedExecutableChecksum by lazy {
            cachedExecutable.inputStream().use { calculateSHA256Checksum(it) }
        }
        val resourcesExecutableChecksum by lazy {
            resourceUri.toURL().openStream().use { calculateSHA256Checksum(it) }
        }

        if (!cachedExecutableLocked && (!cachedExecutableExists || cachedExecutableChecksum != resourcesExecutableChecksum)) {
            if (cachedExecutableExists) {
                logger.warning {
                    """
                    Cached IdeFormer executable exists, but SHA256 checksum doesn't match checksum of the resource, will replace cached.
                    Cached ${cachedExecutable.absolutePathString()}: $cachedExecutableChecksum
                    Resource $executableResourcePath: $resourcesExecutableChecksum
                    """.trimIndent()
                }
                cachedExecutable.deleteExisting()
            }

            cachedExecutable.createParentDirectories()
            // createFile fails on an existing file, which the deleteExisting above rules out when
            // replacing.
            cachedExecutable.createFile()
            // The permission is set on the still-empty file, and writing the contents afterwards
            // keeps it.
            cachedExecutable.toFile().setExecutable(true)
            resourceUri.toURL().openStream().use { input ->
                cachedExecutable.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            logger.info {
                "Extracted executable to cache: ${cachedExecutable.absolutePathString()}"
            }
        }

        return cachedExecutable
    }

    // An existing file counts as locked when it can't be opened for writing or its lock is held elsewhere.
    private fun isFileLocked(file: Path): Boolean =
        file.exists() && runCatching {
            FileChannel.open(
                file, StandardOpenOption.WRITE
            ).use { channel -> channel.tryLock()?.close() == null }
        }.getOrDefault(true)
}
