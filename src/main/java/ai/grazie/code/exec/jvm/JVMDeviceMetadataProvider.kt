/*
 * Maps the JVM's os.name and os.arch properties onto the DeviceOS and DeviceArchitecture enums,
 * with UNKNOWN for anything unrecognised.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS

/**
 * The device this JVM runs on, read from the `os.name` and `os.arch` system properties.
 */
object JVMDeviceMetadataProvider : DeviceMetadataProvider {
    override fun os(): DeviceOS {
        // A missing property becomes an empty string and falls through to UNKNOWN.
        val name = System.getProperty("os.name").orEmpty().lowercase()
        // Order matters: "darwin" contains "win", so the mac test must precede the Windows test.
        return when {
            "mac" in name || "darwin" in name -> DeviceOS.MAC_OS
            "win" in name -> DeviceOS.WINDOWS
            "linux" in name -> DeviceOS.LINUX
            // For example "freebsd" matches "bsd" and gives UNIX.
            listOf("nix", "bsd", "sunos", "aix").any { it in name } -> DeviceOS.UNIX
            else -> DeviceOS.UNKNOWN
        }
    }

    /**
     * Exact matches only, so "arm" or "x86" give UNKNOWN.
     */
    override fun architecture(): DeviceArchitecture = when (System.getProperty("os.arch").orEmpty().lowercase()) {
        "aarch64", "arm64" -> DeviceArchitecture.ARM_64
        "x86_64", "amd64" -> DeviceArchitecture.X86_64
        else -> DeviceArchitecture.UNKNOWN
    }
}
