/*
 * Holds a single worked run of the web search agent, used as a few-shot example.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Few-shot trajectories for the web search agent.
 */
internal object WebSearchMicroAgentExamples {
    /**
     * The query string packs the question and its context into "Query:" and "Context:" lines. The
     * decision begins with the action word SEARCH and its reason.
     */
    val examples: List<AgentTrajectory> = listOf(
        AgentTrajectory(
            query = "Query: How to configure the Kotlin serialization plugin in Maven\nContext: The project builds with Maven and Kotlin 2.",
            steps = listOf(
                AgentTrajectory.ToolStep(
                    tool = "web_search",
                    input = "query: kotlinx serialization maven plugin configuration",
                    decision = "SEARCH: Look for the official setup instructions.",
                    output = "The Kotlin documentation describes the kotlin-maven-serialization dependency of kotlin-maven-plugin."
                ),
            ),
            reflection = "One precise search found the official documentation.",
            stopReasoning = "The documentation answers the query; it is cited as the source."
        )
    )
}
