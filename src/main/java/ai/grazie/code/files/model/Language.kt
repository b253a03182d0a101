package ai.grazie.code.files.model

enum class Language {
    Java,
    Kotlin,
    Python,
}

/**
 * The languages a feature works on together.
 */
class LanguageSet(val languages: Set<Language>) {
    operator fun contains(language: Language): Boolean = language in languages

    object Completion {
        object Jet {
            val java: LanguageSet = LanguageSet(setOf(Language.Java))
            val kotlin: LanguageSet = LanguageSet(setOf(Language.Kotlin))
        }
    }
}

/**
 * The language of a file, null when it is none the provider knows.
 */
interface LanguageProvider<Path> {
    suspend fun language(path: Path): Language?
}
