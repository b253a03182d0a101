/*
 * Processor architectures, each with a lowercase display name.
 */
package ai.grazie.code.exec.model

enum class DeviceArchitecture(val display: String) {
    ARM_64("arm64"),
    X86_64("x86_64"),
    UNKNOWN("unknown");
}
