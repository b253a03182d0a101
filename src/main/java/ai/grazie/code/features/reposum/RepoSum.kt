/*
 * Sends one file's full content and absolute path to a fixed model under its own prompt id,
 * optionally with a focus, and returns the model's reply text.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * Summarises files of a repository: what a file is for and what it declares.
 */
class RepoSum<Path>(private val executor: CodePromptExecutor, private val fs: FileSystemProvider.ReadOnly<Path>) : AiCodeFeature {
    suspend fun file(path: Path, query: String? = null): String {
        // decodeToString reads the bytes as UTF-8 and replaces malformed sequences.
        val content = fs.read(path).decodeToString()
        return executor.execute(prompt(JetBrainsAIModels.Google.flash2_0, "code-engine-reposum-file") {
            system {
                +"You summarize a source file: its purpose, its main declarations and how it is used."
            }
            user {
                markdown {
                    +"File ${fs.toAbsolutePathString(path)}:"
                    codeblock(content)
                    // Without a query the prompt has no focus section.
                    if (query != null) {
                        +"Focus on:"
                        blockquote(query)
                    }
                }
            }
        })
    }
}
