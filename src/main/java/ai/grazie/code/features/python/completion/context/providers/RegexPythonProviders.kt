package ai.grazie.code.features.python.completion.context.providers

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Reads `import a.b` and `from a.b import c, d` (also parenthesised and relative) with regular
 * expressions; aliases are left out. `from a import c` gives source [a, c] and name "a.c",
 * `from a import *` source [a] and name "a"; a relative name keeps its leading dots, its source
 * drops them (`from ..a import c` gives source [a, c] and name "..a.c").
 */
class RegexPythonImportsProvider<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : PythonImportsProvider<Path> {
    override suspend fun collectImports(file: Path): Flow<ImportedQualifiedName> {
        val text = documentProvider.textOf(file) ?: return emptyFlow()
        val names = ArrayList<String>()
        for (match in IMPORT.findAll(text)) {
            val (module, imported) = match.destructured
            val items = imported.trim().removePrefix("(").removeSuffix(")").split(',')
                .map { it.trim().substringBefore(' ') }
                .filter { it.isNotEmpty() }
            if (module.isEmpty()) names += items
            else items.forEach { item -> names += module.takeWhile { it == '.' } + listOf(module.trimStart('.'), item).filter { it.isNotEmpty() && it != "*" }.joinToString(".") }
        }
        return names.filter { it.trimStart('.').isNotEmpty() }.map { ImportedQualifiedName(it.trimStart('.').split('.'), it) }.asFlow()
    }

    private companion object {
        val IMPORT = Regex("^[ \\t]*(?:from[ \\t]+([\\w.]+)[ \\t]+)?import[ \\t]+(\\([^)]*\\)|[^\\n#]+)", RegexOption.MULTILINE)
    }
}

/**
 * Takes `class` and `def` lines up to the colon that ends them, after the parameters (whose
 * annotations and defaults hold colons of their own) and the return annotation.
 */
class RegexPythonDeclarationsProvider<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : PythonDeclarationsProvider<Path> {
    override suspend fun collectDeclarations(file: Path, options: PythonDeclarationsProvider.Options): Flow<String> {
        val text = documentProvider.textOf(file) ?: return emptyFlow()
        return DECLARATION.findAll(text)
            .filter { match ->
                val name = match.groupValues[1]
                options.includePrivate || !name.startsWith("_") || name.startsWith("__") && name.endsWith("__")
            }
            .map { it.value.trimEnd().removeSuffix(":") }
            .asFlow()
    }

    private companion object {
        val DECLARATION = Regex("^[ \\t]*(?:async[ \\t]+)?(?:def|class)[ \\t]+(\\w+)(?:\\((?:[^()]|\\([^()]*\\))*\\))?[^:]*:", RegexOption.MULTILINE)
    }
}
