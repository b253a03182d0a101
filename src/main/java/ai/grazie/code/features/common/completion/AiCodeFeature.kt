package ai.grazie.code.features.common.completion

/**
 * Marks a code-assistant feature.
 */
interface AiCodeFeature
