/*
 * Operating system kinds, each with its display name.
 */
package ai.grazie.code.exec.model

enum class DeviceOS(val display: String) {
    MAC_OS("macOS"),
    LINUX("Linux"),
    UNIX("Unix"),
    WINDOWS("Windows"),
    UNKNOWN("Unknown");
}
