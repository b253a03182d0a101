package ai.grazie.code.prompt.agents

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/**
 * An example run of an agent for few-shot prompts: the query, the tool steps with the reasons
 * for each, and why the agent stopped.
 */
data class AgentTrajectory(
    val query: String,
    val steps: List<ToolStep>,
    val reflection: String,
    val stopReasoning: String,
) {
    data class ToolStep(val tool: String, val input: String, val decision: String, val output: String)
}

fun MarkdownContentBuilder.trajectory(trajectory: AgentTrajectory) {
    +"<trajectory>"
    +trajectory.query
    numbered {
        for (step in trajectory.steps) {
            item("Decision: ${step.decision}") {
                +"Tool: ${step.tool}"
                +"Input: ${step.input}"
                +"Output: ${step.output}"
            }
        }
    }
    +"Reflection: ${trajectory.reflection}"
    +"Stop reasoning: ${trajectory.stopReasoning}"
    +"</trajectory>"
}
