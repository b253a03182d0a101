package ai.grazie.code.exec.model

/**
 * The operating system and processor architecture of the device commands run on.
 */
interface DeviceMetadataProvider {
    fun os(): DeviceOS

    fun architecture(): DeviceArchitecture
}
