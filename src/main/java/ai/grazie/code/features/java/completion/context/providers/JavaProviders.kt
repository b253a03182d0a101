package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.declarationLinesOf
import ai.grazie.code.features.common.completion.firstGroupOf
import ai.grazie.code.features.common.completion.qualifiedNamesOf
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow

/**
 * The package a Java file declares; null when it declares none.
 */
interface JavaPackageProvider<Path> {
    suspend fun getPackageName(file: Path): String?
}

/**
 * The names a Java file imports, in the order written.
 */
interface JavaImportsProvider<Path> {
    suspend fun collectImports(file: Path): Flow<ImportedQualifiedName>
}

/**
 * The declarations of a Java file other code may use: their signatures, without bodies.
 */
interface JavaDeclarationsProvider<Path> {
    suspend fun collectDeclarations(file: Path): Flow<String>
}

/**
 * Reads the `package` directive with a regular expression.
 */
class RegexJavaPackageProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : JavaPackageProvider<Path> {
    override suspend fun getPackageName(file: Path): String? =
        documentProvider.firstGroupOf(file, PACKAGE)

    private companion object {
        val PACKAGE = Regex("^\\s*package\\s+([\\w.]+)\\s*;", RegexOption.MULTILINE)
    }
}

/**
 * Reads the `import` and `import static` directives with a regular expression; a static import
 * gives the class whose members it imports.
 */
class RegexJavaImportsProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : JavaImportsProvider<Path> {
    override suspend fun collectImports(file: Path): Flow<ImportedQualifiedName> = documentProvider.qualifiedNamesOf(file, IMPORT)

    private companion object {
        val IMPORT = Regex("^\\s*import\\s+(?:static\\s+([\\w.]+)\\.[\\w*]+|([\\w.]+(?:\\.\\*)?))\\s*;", RegexOption.MULTILINE)
    }
}

/**
 * Takes the public and protected declarations line by line: each such line up to its body or
 * initialiser.
 */
class RegexJavaDeclarationsProvider<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : JavaDeclarationsProvider<Path> {
    override suspend fun collectDeclarations(file: Path): Flow<String> = documentProvider.declarationLinesOf(file, DECLARATION)

    private companion object {
        val DECLARATION = Regex("^\\s*(?:@\\w+\\s+)*(?:public|protected)\\s")
    }
}
