/*
 * Holds three fixed sample trajectories for a query agent. Each one pairs a user query and its
 * context with an ordered run of tool calls, the decision behind every call, a summarized result,
 * a closing reflection and a reason to stop. The data is built once, when the object is first
 * used, and is only read after that. Tool names here are plain strings that are not checked
 * against any tool definition, so they have to be kept in step by hand. The trajectories shrink
 * from a five-step investigation to a single call, so the number of steps follows the question.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.prompt.agents.AgentTrajectory

/**
 * As a Kotlin object, its single instance and the list it holds are created on first access and
 * shared by every caller; nothing here can be changed afterwards.
 */
object QueryAgentExamples {

    /**
     * buildList keeps the order of the add calls, so reordering the blocks below reorders the
     * list; the result is a read-only List.
     */
    val examples: List<AgentTrajectory> = buildList {
        // Four steps trace a class from its definition to its use: locate it, ask what it does,
        // find where it is imported or instantiated, then read one controller file. Each input is
        // a small "key: value" block, and trimIndent strips the shared leading spaces and the
        // first and last blank lines. The query therefore becomes two unindented lines, "Query:
        // ..." then "Context: ...". The last step switches to the file-reading tool with a path,
        // because earlier results already name the file to check.
        add(
            AgentTrajectory(
                query = """
                    Query: Find all usages of the UserService class and explain its role in the authentication flow
                    Context: Inspect usage patterns across the authentication modules.
                """.trimIndent(),
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: UserService
                            context: Find class definition
                        """.trimIndent(),
                        decision = "Locate the UserService class definition as the starting point for analysis.",
                        output = "UserService class found at auth/services/UserService.kt."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: Explain UserService functionality
                            path: auth/services/UserService.kt
                        """.trimIndent(),
                        decision = "Analyze the responsibilities and core methods of the UserService class.",
                        output = "Identified key authentication methods and its integration points with other services."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: UserService usage
                            context: Find import statements and instantiations across the codebase
                        """.trimIndent(),
                        decision = "Identify where the UserService is used in various parts of the application.",
                        output = "Multiple instances found in controllers and service layers, confirming widespread usage."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "file_system_read_file",
                        input = """
                            query: Analyze authentication flow integration
                            path: auth/controllers/AuthController.kt
                        """.trimIndent(),
                        decision = "Review the integration of UserService within authentication flow implementations.",
                        output = "Observed authentication endpoints that leverage UserService for session management."
                    )
                ),
                reflection = "This trajectory demonstrates a systematic investigation: start by locating the UserService definition, analyze its functionality, trace its usages, and finally verify its integration within the authentication flow.",
                stopReasoning = "Clear understanding of the role and impact of UserService in the authentication process."
            )
        )

        // Five steps narrow from broad to specific: list the repository folder, search for a
        // shared base, examine error handling in that base file, read the custom exception file,
        // then search for catch blocks that use it. Open searches carry a "context:" line, while
        // steps aimed at a concrete file carry a "path:" line, the same split as in the first
        // trajectory.
        add(
            AgentTrajectory(
                query = """
                    Query: Explain the error handling pattern used in the repository layer
                    Context: Evaluate repository structures and error propagation.
                """.trimIndent(),
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "file_system_list_folder",
                        input = """
                            query: List repositories
                            path: ./src/main/kotlin/repository
                        """.trimIndent(),
                        decision = "Obtain an overview of repository classes to narrow down the investigation.",
                        output = "Multiple repository implementations identified."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: Identify common repository patterns
                            context: Search for base repository classes or shared implementations
                        """.trimIndent(),
                        decision = "Find common patterns and foundational classes that govern repository behavior.",
                        output = "Located BaseRepository and similar patterns across the repository layer."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: Analyze error handling implementation
                            path: ./src/main/kotlin/repository/BaseRepository.kt
                        """.trimIndent(),
                        decision = "Examine the core error handling mechanisms within the base repository.",
                        output = "Key error handling strategies and exceptions were documented."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "file_system_read_file",
                        input = """
                            query: Review custom exception types
                            path: ./src/main/kotlin/exception/RepositoryException.kt
                        """.trimIndent(),
                        decision = "Inspect custom exception hierarchies used in repository error handling.",
                        output = "Repository-specific exception types and their relationships were identified."
                    ),
                    AgentTrajectory.ToolStep(
                        tool = "find_in_codebase",
                        input = """
                            query: Locate error handling catch blocks
                            context: Search for RepositoryException usage in try-catch blocks
                        """.trimIndent(),
                        decision = "Determine where and how repository exceptions are handled across the codebase.",
                        output = "Found multiple instances where RepositoryException is caught and processed."
                    )
                ),
                reflection = "This trajectory performs a thorough analysis of error handling: listing repository sources, finding common patterns, inspecting the base repository's error management, and examining the custom exception hierarchies and catch blocks.",
                stopReasoning = "A comprehensive map of error handling patterns in the repository layer was established."
            )
        )

        // A single step answers the whole query, since summarizing one known file needs no search
        // first. Its tool name uses a hyphen, "summarize-file", while the other names in this
        // object use underscores; the string is used exactly as written.
        add(
            AgentTrajectory(
                query = """
                    Query: Summarize the contents of the project README file
                    Context: Quickly understand the project's overview and key sections.
                """.trimIndent(),
                steps = listOf(
                    AgentTrajectory.ToolStep(
                        tool = "summarize-file",
                        input = """
                            query: Summarize file contents
                            path: README.md
                        """.trimIndent(),
                        decision = "Retrieve a high-level summary of the README file to understand project structure, objectives, and key sections.",
                        output = "Extracted summary highlighting project overview, installation instructions, usage, and licensing details."
                    )
                ),
                reflection = "This trajectory demonstrates the usage of the 'summarize-file' tool to quickly generate a concise summary of a key project document, providing immediate insights into the project's main components.",
                stopReasoning = "The summarized content of the README file offers a clear, concise view of the project's purpose and layout."
            )
        )

    }
}
