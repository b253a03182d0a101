package ai.grazie.code.agents

/**
 * A prompt an agent client sends; [P] is the prompt's own type, so a client takes prompts of one kind.
 */
interface Prompt<P : Prompt<P>>
