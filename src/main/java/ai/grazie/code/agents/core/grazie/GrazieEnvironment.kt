package ai.grazie.code.agents.core.grazie

/**
 * The platform API an agent's LLM calls go to, written as its URL (see GrazieEnvironmentSerializer).
 */
public sealed class GrazieEnvironment(public val url: String) {
    public data object Staging : GrazieEnvironment("https://api.stgn.jetbrains.ai")

    public data object Production : GrazieEnvironment("https://api.jetbrains.ai")

    public class Custom(url: String) : GrazieEnvironment(url)
}
