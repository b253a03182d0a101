package ai.grazie.code.agents.ideformer.daemon.exceptions

/**
 * The daemon started, but its local auth token could not be read; starting again would not help.
 */
public class IdeFormerLocalAuthException(cause: Throwable) :
    Exception("Failed to read IdeFormer local auth token: ${cause.message}", cause)
