/*
 * Sets up a development micro-agent that changes a code base in place using a set of file, edit,
 * command, think and search tools, steered by a fixed system prompt. The read, write, edit and
 * command tools and the search tool all take the same `fs` provider, so every tool works on one
 * file system. `execute` wraps the caller's query, and optional context, in markdown and hands it
 * to the base class's `execute`. A null result from the base class becomes a fixed fallback
 * message.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.exec.tools.ExecuteCodeTools
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.rewrite.WriteTools
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.files.tool.FileSystemWriteTools
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

class WrenchDevAgent(
    private val root: VirtualPath,
    private val find: FindMicroAgent<VirtualPath>,
    private val exec: ExecuteCommandFeature<VirtualPath>,
    private val fs: FileSystemProvider.ReadWrite<VirtualPath>,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroAgentBase("dev", handler, executor) {
    /**
     * All tools are registered in a single `stage` block, so the agent is offered every one of
     * them together rather than in sequence.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            with(FileSystemReadTools) {
                all(fs)
            }
            with(FileSystemWriteTools) {
                all(fs)
                // The edit tool gets the same prompt executor as the agent and the same `fs`, so
                // edits land where the read tools and commands will see them.
                tool(WriteTools.EditFileTool(executor, false, fs))
            }
            with(ExecuteCodeTools) {
                // Command execution receives both the `exec` feature and `fs`, pairing command
                // runs with the same file system the other tools use.
                command(exec, executor, fs)
            }
            tool(ThinkTool)
            // The find micro-agent is exposed as a tool, letting this agent delegate code searches
            // instead of only reading files directly.
            tool(FindMicroAgentTool(find, fs))
        }
    }

    /**
     * Overrides the base class's iteration setting with a fixed value of 500.
     */
    override val iterations = 500

    /**
     * The prompt is bound to a specific model and the id `code-engine-dev-agent`; every mention of
     * the think tool interpolates `ThinkTool.name`, so the text always matches the registered tool
     * name.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-dev-agent") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating provided code base in line with the provided task."

                h2("PHASED DEVELOPMENT WORKFLOW")
                +"Use ${ThinkTool.name} to document your decisions and results for each phase."
                +"The phases of the development workflow are outlined below:"
                newline()

                // Phase items are numbered to fix their order, while the steps inside each phase
                // are bulleted and carry no order.
                numbered {
                    item("ASSESSMENT PHASE") {
                        bulleted {
                            item("Analyze the task description and the definition of done for it.")
                            item("Verify that the project in healthy state and setup the environment.")
                            item("Determine overall state of the project and the main things that affect what needs to be done.")
                            item("Document your summary findings utilizing '${ThinkTool.name}'")
                        }
                    }
                    item("PLANNING PHASE") {
                        bulleted {
                            item("Understand the correct way to verify the changes -- how to compile project, how to test, etc.")
                            item("Gather the context needed to form an appropriate plan")
                            item("Come up with the plan and document it via '${ThinkTool.name}'")
                        }
                    }
                    item("DO PHASE") {
                        bulleted {
                            item("Follow your plan step-by-step updating the state of the project with write tools.")
                            item("Verify that the changes are correct and work as expected via linting or compilation.")
                            item("If something fails, step-back to evaluate the changes.")
                        }
                    }
                    item("REVIEW PHASE") {
                        bulleted {
                            item("Revise the changes and initial requirements")
                            item("Ensure that not only code changes has been made, but also that build system, scripts and supporting files were updated.")
                        }
                    }
                    item("FINAL VERIFICATION") {
                        bulleted {
                            item("Once all changes are made, verify that the project builds and runs as expected.")
                            item("Run the tests to ensure that the changes didn't break anything.")
                            item("If any issues are found, update the plan as needed.")
                        }
                    }
                }

                // `br()` separates the top-level sections of the system message.
                br()

                h2("KEY PRINCIPLES")
                bulleted {
                    // This rule matches the write and edit tools registered above, which apply
                    // changes directly through `fs`.
                    item("Perform the changes right in the codebase, you MUST NOT generate patch. The result of you work changes RIGHT IN THE CODE.")
                    item("Conclude once the verification confirms that all requirements are satisfied.")
                    item("Make sure that the changes are tested and work as expected.")
                }

                br()

                h2("RESPONSE FORMAT")
                +"Outline what has been done, how and what steps were made"
            }
        }
    }

    /**
     * Takes the task text and optional extra context, and always returns a string: either the
     * agent's output or the fallback message.
     */
    suspend fun execute(
        query: String,
        context: String? = null
    ): String {
        val result = execute {
            it.run {
                markdown {
                    h1("QUERY")
                    +query
                    // The CONTEXT heading is emitted only for a non-null `context`; an empty
                    // string still produces the heading with no body.
                    if(context != null) {
                        h1("CONTEXT")
                        +context
                    }
                }
            }
        }

        // A null result from the base `execute` is turned into the fixed failure text rather than
        // passed on to the caller.
        return result ?: "Failed to develop code"
    }
}
