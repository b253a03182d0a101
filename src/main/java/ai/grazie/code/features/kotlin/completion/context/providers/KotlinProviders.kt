package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.declarationLinesOf
import ai.grazie.code.features.common.completion.firstGroupOf
import ai.grazie.code.features.common.completion.qualifiedNamesOf
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow

/**
 * The package a Kotlin file declares; null when it declares none.
 */
interface KotlinPackageProvider<Path> {
    suspend fun getPackageName(file: Path): String?
}

/**
 * The names a Kotlin file imports, in the order written.
 */
interface KotlinImportsProvider<Path> {
    suspend fun collectImports(file: Path): Flow<ImportedQualifiedName>
}

/**
 * The declarations of a Kotlin file other code may use: their signatures, without bodies.
 */
interface KotlinDeclarationsProvider<Path> {
    suspend fun collectDeclarations(file: Path): Flow<String>
}

/**
 * Reads the `package` directive with a regular expression.
 */
class RegexKotlinPackageProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : KotlinPackageProvider<Path> {
    override suspend fun getPackageName(file: Path): String? =
        documentProvider.firstGroupOf(file, PACKAGE)

    private companion object {
        val PACKAGE = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE)
    }
}

/**
 * Reads the `import` directives with a regular expression; an alias (`as`) is left out.
 */
class RegexKotlinImportsProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : KotlinImportsProvider<Path> {
    override suspend fun collectImports(file: Path): Flow<ImportedQualifiedName> = documentProvider.qualifiedNamesOf(file, IMPORT)

    private companion object {
        val IMPORT = Regex("^\\s*import\\s+(\\w+(?:\\.\\w+)*(?:\\.\\*)?)", RegexOption.MULTILINE)
    }
}

/**
 * Takes the declarations that are not private line by line: each such line up to its body or
 * initialiser.
 */
class RegexKotlinDeclarationsProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : KotlinDeclarationsProvider<Path> {
    override suspend fun collectDeclarations(file: Path): Flow<String> = documentProvider.declarationLinesOf(file, DECLARATION)

    private companion object {
        val DECLARATION = Regex(
            "^\\s*(?:@\\w+\\s+)*(?:(?:public|protected|internal|open|abstract|sealed|data|enum|inline|value|suspend|override|const|lateinit|annotation|companion|operator|infix)\\s+)*" +
                "(?:class|interface|object|fun|val|var|typealias)\\b"
        )
    }
}
