package ai.grazie.code.agents.ideformer.executable

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.io.InputStream
import java.security.MessageDigest

/**
 * One build of the daemon executable. It is bundled at [resourcePath], e.g.
 * "ideformer/1.0/linux-x86_64/ideformer" or "ideformer/1.0/windows-x86_64/ideformer.exe".
 */
public data class IdeFormerExecutableIdentifier(
    val version: String,
    val os: DeviceOS,
    val arch: DeviceArchitecture,
) {
    val resourcePath: String
        get() {
            val extension = if (os == DeviceOS.WINDOWS) ".exe" else ""
            return "ideformer/$version/${os.display.lowercase()}-${arch.display}/ideformer$extension"
        }
}

/**
 * SHA-256 of everything left in [input], as lower-case hex.
 */
public fun calculateSHA256Checksum(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
