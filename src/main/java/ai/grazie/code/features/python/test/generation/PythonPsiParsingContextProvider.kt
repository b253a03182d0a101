/*
 * Supplies the Python parsing setup for test generation. Each call to context builds a new
 * PythonPsiParser and a PsiPythonCodeBlockProvider bound to the given document provider, and tags
 * the result as Python.
 */
package ai.grazie.code.features.python.test.generation

import ai.grazie.code.features.python.codeblock.PsiPythonCodeBlockProvider
import ai.grazie.code.features.test.generation.context.parsing.PsiParsingContext
import ai.grazie.code.features.test.generation.provider.PsiParsingContextProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import fleet.com.jetbrains.python.PythonPsiParser

object PythonPsiParsingContextProvider : PsiParsingContextProvider {
  override fun context(documentProvider: DocumentProvider<*, *>) = PsiParsingContext(
    parser = PythonPsiParser(),
    providerAdapter = PsiPythonCodeBlockProvider(documentProvider),
    language = Language.Python
  )

  /**
   * Reports the same Language.Python that context puts on the PsiParsingContext it builds.
   */
  override fun language() = Language.Python
}
