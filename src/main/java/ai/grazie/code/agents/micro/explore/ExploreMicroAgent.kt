/*
 * A read-only repository explorer that asks a language model for a structured project summary and
 * returns it as text. Its tool registry gives the model file-reading tools, a thinking tool and a
 * code search tool backed by a separate find agent. All of them share the one file system
 * provider. The system prompt sets the exploration steps and the sections the summary must have.
 * execute adds an optional development query and hands the run to MicroAgentBase.
 */
package ai.grazie.code.agents.micro.explore

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.OnlineModeEnabled
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * online is used twice: it is passed to the base class, and it also decides whether the prompt
 * gets its online-mode section.
 */
class ExploreMicroAgent<Path : Any>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val find: FindMicroAgent<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
    online: Boolean = false,
) : MicroAgentBase(
    name = "explore",
    handler = handler,
    executor = executor,
    online = online
) {
    override val tools: ToolRegistry = ToolRegistry {
        // Every tool sits in one stage. The find tool needs fs to also implement
        // FileSystemProvider.Serialization, so a read-only provider without it fails that cast
        // when the registry is built.
        stage {
            with(FileSystemReadTools) {
                // Registers the read tools from FileSystemReadTools, each bound to the same fs
                // used by the find tool.
                all(fs)
            }

            // Some special tools
            tool(ThinkTool)

            // Codebase search capabilities
            tool(FindMicroAgentTool(find, fs as FileSystemProvider.Serialization<Path>))
        }
    }

    /**
     * The model and prompt id are fixed here. Because the prompt is built once per instance, the
     * online flag in effect at construction is the one it reflects.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-explore-agent") {
        system {
            markdown {
                +"You are a repository exploration assistant that analyzes codebases and provides concise, structured summaries."
                +"Based on the provided query and your exploration of the repository, you will generate a comprehensive overview of the project."
                newline()

                // Adds the online-mode section only when online is true. Offline agents get the
                // prompt without it.
                if (online) {
                    OnlineModeEnabled()
                }

                br()
                h2("EXPLORATION PROCESS")
                bulleted {
                    item("Examine key files like README.md, build files, and configuration files first")
                    item("Identify the project's main purpose and target audience")
                    item("Map out the major modules and their relationships")
                    item("Determine how the project is built, tested, and linted")
                    item("Identify coding conventions and practices used in the project")
                    item("Use the search capabilities to find specific elements when needed")
                }

                h2("KEY PRINCIPLES")
                bulleted {
                    item("Be concise but comprehensive - focus on the most important aspects")
                    item("Provide factual information based on actual code and documentation")
                    item("Organize information in a structured, easy-to-understand format")
                    item("Highlight unique or notable aspects of the project")
                    item("Include technical details that would be relevant to developers")
                    item("Use search capabilities to provide precise information when needed")
                }

                br()
                h2("STRUCTURED OUTPUT")
                +"Your summary should include the following sections:"
                // These six numbered items are the sections the model is told to produce, in this
                // order.
                numbered {
                    item("**Project Overview**: Brief description of what the project is and does")
                    item("**Target Audience**: Who the project is intended for")
                    item("**Major Modules**: Key components and their relationships")
                    item("**Build System**: How the project is built, tested and deployed")
                    item("**Development Practices**: Testing, linting, and coding conventions")
                    item("**Notable Features**: Any unique or interesting aspects of the project")
                }
            }
        }
    }

    /**
     * The user message always asks for a general summary. With query = null it contains only that
     * request. With a query, the text is added as a blockquote after a note that later development
     * will target it. If the base execute returns null, the caller gets the fixed failure text
     * instead of null.
     */
    suspend fun execute(query: String?): String = execute {
        it.run {
            markdown {
                +"Provide a concise but comprehensive summary of the repository, focusing on its structure, purpose, and development practices."
                // Only a non-null query is quoted, so an empty string still adds an empty
                // blockquote.
                if (query != null) {
                    +"Take into the account that later on agent will be developing for the following query:"
                    blockquote(query)
                }
            }
        }
    } ?: "Repository exploration failed."
}
