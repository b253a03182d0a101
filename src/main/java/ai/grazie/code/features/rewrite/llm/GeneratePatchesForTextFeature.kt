/*
 * Asks a model for patches of a text and returns them as a parsed FilePatch.Collection; the
 * collection's structure supplies the output schema, the format definition in the prompt and the
 * parser.
 */
package ai.grazie.code.features.rewrite.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.executeStructured
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

/**
 * Turns a change described in words into patches of a text.
 */
class GeneratePatchesForTextFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    suspend fun generate(originalText: String, change: String): FilePatch.Collection {
        // The schema in params holds the reply to the collection's shape, which the same structure
        // parses at return.
        val prompt = prompt(
            model = JetBrainsAIModels.OpenAI.gPT4o,
            id = "code-engine-generate-patches",
            params = LLMParams(schema = FilePatch.Collection.structure.schema)
        ) {
            system {
                +"You turn a requested change of a file into patches in the ${FilePatch.Collection.structure.id} format."
                +"Each patch replaces complete original lines of the file, copied exactly, with their replacement."
                br()
                // The format definition is written into the system message after a line break,
                // below the rules on whole, exact lines.
                FilePatch.Collection.structure.definition(this)
            }
            user {
                markdown {
                    +"The file content is as follows:"
                    // The whole text is shown verbatim, since each patch must copy complete
                    // original lines exactly.
                    codeblock(originalText)
                    +"Change:"
                    blockquote(change)
                }
            }
        }
        // executeStructured parses the reply with the same structure; only the parsed collection
        // is returned.
        return executor.executeStructured(prompt, FilePatch.Collection.structure).structure
    }
}
