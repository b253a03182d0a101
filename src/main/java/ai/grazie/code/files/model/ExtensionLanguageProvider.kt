package ai.grazie.code.files.model

/**
 * Knows a file's language by its extension (java; kt, kts; py, pyi); null for a folder.
 */
class ExtensionLanguageProvider<Path>(private val select: FileSystemProvider.Select<Path>) : LanguageProvider<Path> {
    override suspend fun language(path: Path): Language? {
        if (select.isDirectory(path)) return null
        return when (select.extension(path)?.lowercase()) {
            "java" -> Language.Java
            "kt", "kts" -> Language.Kotlin
            "py", "pyi" -> Language.Python
            else -> null
        }
    }
}
