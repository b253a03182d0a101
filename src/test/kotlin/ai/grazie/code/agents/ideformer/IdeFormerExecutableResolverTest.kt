/*
 * Checks that IdeFormerExecutableResolver copies the executable from a class loader's resources
 * into the cache folder at its resource path, makes it executable, and replaces a cached copy
 * whose content differs. resolveFromJar writes a one-entry jar and resolves through a loader that
 * sees only that jar.
 */
package ai.grazie.code.agents.ideformer

import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonConfig
import ai.grazie.code.agents.ideformer.daemon.IdeFormerExecutableResolver
import ai.grazie.code.agents.ideformer.executable.IdeFormerExecutableIdentifier
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.createParentDirectories
import kotlin.io.path.isExecutable
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IdeFormerExecutableResolverTest {
    @TempDir
    lateinit var dir: Path

    private val resourcePath = IdeFormerExecutableIdentifier("1.0", IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture).resourcePath
    /**
     * A getter, because dir is injected after construction and reading it in an initializer would
     * fail.
     */
    private val cached get() = dir.resolve("cache").resolve(resourcePath)

    /** Resolves against a class loader whose only jar holds the executable with [content]. */
    private fun resolveFromJar(content: String): Path {
        val jar = dir.resolve("daemon.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            out.putNextEntry(JarEntry(resourcePath))
            out.write(content.toByteArray())
        }
        // A null parent keeps the test classpath out of the lookup; use closes the loader once
        // resolve returns.
        return URLClassLoader(arrayOf(jar.toUri().toURL()), null).use { loader ->
            IdeFormerExecutableResolver(IdeFormerDaemonConfig("1.0", dir, cacheDir = dir.resolve("cache")), loader).resolve()
        }
    }

    @Test
    fun extractsTheExecutableFromAJarIntoTheCache() {
        val executable = resolveFromJar("#!/bin/sh\necho daemon\n")
        assertEquals(cached, executable)
        assertTrue(executable.isExecutable())
        assertEquals("#!/bin/sh\necho daemon\n", executable.readText())
    }

    @Test
    fun replacesACachedExecutableWhoseChecksumDiffers() {
        // Seeds the cache with other content, so the resolver must overwrite it with the jar's
        // copy.
        cached.createParentDirectories().writeText("#!/bin/sh\necho stale\n")
        cached.toFile().setExecutable(true)
        assertEquals("#!/bin/sh\necho fresh\n", resolveFromJar("#!/bin/sh\necho fresh\n").readText())
    }
}
