package ai.grazie.model.llm.marker

/** Marks a profile that is still experimental. */
interface ExperimentalMarker
