/*
 * Asks GPT-4o to apply a list of FilePatch edits to file text and returns the model's reply as the
 * rewritten file. The system message holds the rewriting rules and the JSON format definition of
 * FilePatch.Collection. The user message, built as markdown, holds the original content in a code
 * block followed by each patch in JSON. The executor runs the prompt and its output is returned
 * unchanged.
 */
package ai.grazie.code.features.rewrite.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

class ApplyPatchesToTextFeature(
    private val executor: CodePromptExecutor,
) : AiCodeFeature {
    /**
     * Prints each patch as JSON, the same structure language whose definition the system message
     * describes.
     */
    private val structureLanguage = JsonStructureLanguage()

    /**
     * Nothing here checks the reply against content or changes. It is returned as the executor
     * gives it.
     */
    suspend fun rewrite(content: String, changes: List<FilePatch>): String {
        logger.info { "Applying patches $changes to file" }

        val prompt = prompt(
            model = JetBrainsAIModels.OpenAI.gPT4o,
            id = "code-engine-rewrite-file",
            params = LLMParams(
                speculation = content
            )
        ) {
            system {
                +"You are a precise code rewriter. Your task is to modify the given file content exactly according to the specified patches."
                +"You will be provided with collections of patches to apply in format ${FilePatch.Collection.structure.id}."
                br()
                // Writes the patch format definition into the system message, so the model can
                // read the JSON patches in the user message.
                FilePatch.Collection.structure.definition(this)
                br()

                +"Follow these guidelines:"
                +"- Apply every patch exactly as described."
                +"- Work only on complete lines; ensure that any modification maintains the original whitespace and indentation."
                +"- Do not include any extra text, formatting, or inline comments in your output; provide the modified file content as plain text only."
                +"- If you determine that the changes cannot be made accurately, return the original file content unmodified."
                newline()
                +"The output MUST BE the rewritten file without any formatting or comments, with all the patches applied."
            }
            user {
                markdown {
                    +"The file content is as follows:"
                    codeblock(content)
                    br()
                    +"Apply the following changes in order:"
                    // Patches are listed in list order to match the "in order" instruction. An
                    // empty list leaves this section with no patches.
                    for (change in changes) {
                        +structureLanguage.pretty(change, FilePatch.serializer())
                    }
                }
            }
        }

        return executor.execute(prompt)
    }

    companion object {
        private val logger = LoggerFactory.create(ApplyPatchesToTextFeature::class)
    }
}
