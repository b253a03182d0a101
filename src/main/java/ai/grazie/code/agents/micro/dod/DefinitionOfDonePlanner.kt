/*
 * Declares a suspending planner that turns a query and its context into a DefinitionOfDone, or
 * null.
 */
package ai.grazie.code.agents.micro.dod

public interface DefinitionOfDonePlanner {
    public suspend fun execute(query: String, context: String): DefinitionOfDone?
}
