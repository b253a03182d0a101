package ai.grazie.code.agents.local

/** Agent framework API meant for the framework itself. */
@RequiresOptIn("Internal agent framework API, not for use outside of it")
@Retention(AnnotationRetention.BINARY)
annotation class InternalAgentsApi
