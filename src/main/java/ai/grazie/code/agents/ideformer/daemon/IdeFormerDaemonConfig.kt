package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.nio.file.Path

/**
 * How the daemon of [version] is found and run: in [workingDir], logging to [logFile] when set,
 * looked up in [resourcesDir] (or else on the class path, extracted into [cacheDir]).
 * A [healthCheckIntervalMillis] of zero or less turns health checks off.
 */
public data class IdeFormerDaemonConfig(
    val version: String,
    val workingDir: Path,
    val logFile: Path? = null,
    val healthCheckIntervalMillis: Long = 30_000,
    val startTimeoutMillis: Long = 60_000,
    val resourcesDir: Path? = null,
    val cacheDir: Path? = null,
) {
    public companion object {
        /** The OS this JVM runs on. */
        public val os: DeviceOS = JVMDeviceMetadataProvider.os()

        /** The processor architecture this JVM runs on. */
        public val architecture: DeviceArchitecture = JVMDeviceMetadataProvider.architecture()
    }
}
