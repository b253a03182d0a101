/*
 * Holds four sample trajectories for a find agent. Each one is a query with context, an ordered
 * list of tool calls with their input, decision and summarized output, and a closing reflection
 * and stop reason. Tool names come from each tool's descriptor rather than typed strings, so
 * renaming a tool changes the examples with it, and building the list reads those descriptors.
 * Every decision starts with an upper-case label such as EXPLORATION, SEARCH or REFINED SEARCH
 * that marks what the step is for. The examples run from one call to three, and the last shows a
 * search that fails and is then corrected.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.files.tool.structure.StructureSearchTools
import ai.grazie.code.files.tool.text.TextSearchTools
import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * Declared internal, so only code in the same module can read these examples; the list is built
 * once, on first access to the object.
 */
internal object FindMicroAgentExamples {

    /**
     * The element type is inferred from the AgentTrajectory values added, giving a read-only
     * List<AgentTrajectory> in the order of the add calls below.
     */
    val examples = buildList {
        // One listing of the project root is enough here, since the file is expected at the top
        // level. The query uses an explicit "\n" instead of a trimmed raw string and produces the
        // same two-line Query/Context layout. The trailing comma inside listOf is accepted by
        // Kotlin and lets steps be appended without touching this line.
        add(
            AgentTrajectory(
                query = "Query: Locate the build.gradle file in the project\nContext: The project is a Gradle-based build system with common directories like /src, /test.",
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = FileSystemReadTools.ListFolderTool.descriptor.name,
                        input = "path: .",
                        decision = "EXPLORATION: List the root directory to verify the presence of key build files like build.gradle.",
                        output = """The directory listing confirms that 'build.gradle' is present among other files."""
                    ),
                ),
                reflection = "This trajectory shows how a simple query is resolved quickly by listing the root folder then verifying the file content to ensure correctness.",
                stopReasoning = "Successfully identified the build.gradle file at the project root with confirmed content."
            )
        )

        add(
            AgentTrajectory(
                query = """
                    Query: Find all TODO comments in the project's source code
                    Context: The project is a C++ make-based project
                    Working Path: .
                """.trimIndent(),
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = FileSystemReadTools.ListFolderTool.descriptor.name,
                        input = "path: .",
                        decision = "EXPLORATION: List the content of the project to understand file structure.",
                        output = """The project folder contains source files in /src and additional documentation in /docs."""
                    ),
                    AgentTrajectory.ToolStep(
                        tool = TextSearchTools.RegexSearchTool.descriptor.name,
                        input = """
                            regex: TODO
                            path: ./src
                        """.trimIndent(),
                        decision = """SEARCH: Execute a regex search for 'TODO' comments in the source files to pinpoint specific code lines.""",
                        output = """Multiple matches found, each with file paths and line context detailing TODO notes."""
                    ),
                ),
                reflection = "This example demonstrates a two-step approach: first, explore the working directory structure to narrow down the search, then run a regex search to extract TODO comments with context.",
                stopReasoning = "A consolidated list of TODO comments is provided with file locations and relevant excerpt details."
            )
        )

        // The context already names the directory, so the first listing goes straight to ./config
        // rather than the root. The second step moves to the structure-search glob tool and keeps
        // the same ./config path, so the match stays confined to that folder.
        add(
            AgentTrajectory(
                query = "Query: Locate the configuration file 'app.config'\nContext: Configuration files are maintained in a dedicated ./config directory.",
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = FileSystemReadTools.ListFolderTool.descriptor.name,
                        input = "path: ./config",
                        decision = "EXPLORATION: List the configuration directory to check available files.",
                        output = "The directory contains several configuration files, including a candidate named 'app.config'."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = StructureSearchTools.GlobSearchTool.descriptor.name,
                        input = """
                            regex: **/app.config/**
                            path: ./config
                        """.trimIndent(),
                        decision = "SEARCH: Use a precise regex to look only for a file named exactly 'app.config'.",
                        output = "An exact match is confirmed for the configuration file 'app.config'."
                    ),
                ),
                reflection = "By first narrowing the search to the configuration folder and then applying a precise regex match, the agent efficiently identifies the file.",
                stopReasoning = "The configuration file 'app.config' is successfully located in the ./config directory."
            )
        )

        // Three regex searches over ./src. The first finds nothing. The second is broader and
        // reveals the qualified annotation form. The third accepts "@Serializable" with any number
        // of "name." qualifiers in front of it, for example "@Serializable" or "@x.y.Serializable".
        add(
            AgentTrajectory(
                query = "Query: find serializable classes\nContext: This is a Kotlin project",
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = TextSearchTools.RegexSearchTool.descriptor.name,
                        input = """
                            regex: @Serializable
                            path: ./src
                        """.trimIndent(),
                        decision = "SEARCH: Search for classes marked with @Serializable annotation.",
                        output = "Nothing is found"
                    ),
                    AgentTrajectory.ToolStep(
                        tool = TextSearchTools.RegexSearchTool.descriptor.name,
                        input = """
                            regex: serializable
                            path: ./src
                        """.trimIndent(),
                        decision = "EXPLORATION: Find clues about serialization in the project.",
                        output = "Identified multiple classes annotated with @kotlinx.serialization.Serializable across several files." +
                                " Search results also contained irrelevant comments and docstrings that can be filtered out."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = TextSearchTools.RegexSearchTool.descriptor.name,
                        input = """
                            regex: @(\w+\.)*Serializable
                            path: ./src
                        """.trimIndent(),
                        decision = "REFINED SEARCH: Adjusted regex to include only serializable classes considering the observed annotations format",
                        output = "The refined search successfully located all serializable classes, filtering out irrelevant comments and documentation found previously."
                    ),
                ),
                reflection = "This trajectory demonstrates how an initially unsuccessful search query can be effectively refined " +
                        "through broader exploration and analysis. By temporarily expanding the search context, " +
                        "we identified patterns in actual code usage, allowing us to craft a more accurate and targeted query.",
                stopReasoning = "The refined search accurately located all serializable classes."
            )
        )
    }
}
