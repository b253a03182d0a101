package ai.grazie.gec.model

/** The kind of service that found a problem. */
enum class CorrectionServiceType {
    /** Machine-learned error correction, a neural model. */
    MLEC,
}
