/*
 * Runs a three-stage pipeline for one query. An exploration agent surveys the environment, and a
 * definition-of-done planner turns the query and those findings into completion criteria. A dev
 * agent then does the work. Each stage's output is wrapped in markdown sections and fed to the
 * next stage, so the calls must run in this order. The dev agent's string result is returned as
 * is.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.dod.DefinitionOfDonePlanner
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create

class WrenchAgent(
    private val dodAgent: DefinitionOfDonePlanner,
    private val devAgent: WrenchDevAgent,
    private val explorationAgent: ExploreMicroAgent<VirtualPath>
) {
    companion object {
        private val logger = LoggerFactory.create<WrenchAgent>()
    }

    suspend fun execute(query: String): String {
        logger.info { "Starting agent execution with query: $query" }

        logger.info { "Starting environment exploration" }
        // Explore environment
        val exploration = explorationAgent.execute(query)
        logger.info { "Environment exploration finished: $exploration" }

        logger.info { "Running Definition Of Done Planning" }
        // Plan a definition of done for the results
        val dodPrompt = markdown {
            h2("EXPLORATION RESULTS")
            +exploration
        }
        val dod = dodAgent.execute(query, dodPrompt)
        logger.info { "Definition of done: $dod" }

        logger.info { "Running Dev Agent" }
        // Execute
        val resultPrompt = markdown {
            h2("DEFINITION OF DONE")
            +(dod?.markdown ?: "No definition of done was planned.")

            h2("ORIGINAL QUERY")
            +query
        }
        // The exploration findings are passed as a separate second argument rather than being
        // merged into the task prompt.
        val explorationPrompt = markdown {
            h2("EXPLORATION RESULTS")
            +exploration
        }
        val result = devAgent.execute(resultPrompt, explorationPrompt)
        logger.info { "Agent execution completed" }

        return result
    }
}
