/*
 * Exposes RepoSum to agents: file() registers SummarizeFileTool in a stage, whose arguments are
 * decoded into Args, the path string turned into a Path, and the summary returned as the tool's
 * result.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.agents.micro.base.MicroAgentToolBase
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object RepoSumTools {
    /**
     * An extension on the stage builder, so it is called inside a stage's tool block.
     */
    fun <Path> ToolStage.Builder.file(repoSum: RepoSum<Path>, serialization: FileSystemProvider.Serialization<Path>) {
        tool(SummarizeFileTool(repoSum, serialization))
    }

    /** Tool `summarize-file`: a summary of one file, optionally focused on a query. */
    class SummarizeFileTool<Path>(
        private val repoSum: RepoSum<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
    ) : MicroAgentToolBase<SummarizeFileTool.Args>() {
        /**
         * argsSerializer decodes the arguments into this class; query defaults to null, matching
         * its listing as optional.
         */
        @Serializable
        data class Args(val path: String, val query: String? = null) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        /**
         * The parameter names path and query are the same as the property names of Args, which the
         * serializer decodes by name.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "summarize-file",
            description = "Summarizes a file: its purpose, main declarations and usage.",
            requiredParameters = listOf(ToolParameterDescriptor("path", "The absolute path of the file.", ToolParameterType.String)),
            optionalParameters = listOf(ToolParameterDescriptor("query", "What the summary should focus on.", ToolParameterType.String)),
        )

        /**
         * The path must be absolute, as the descriptor tells the caller, for fromAbsoluteString to
         * read it.
         */
        override suspend fun doExecute(args: Args): String =
            repoSum.file(serialization.fromAbsoluteString(args.path), args.query)
    }
}
