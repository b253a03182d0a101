package ai.grazie.nlp.langs.utils

import ai.grazie.nlp.langs.Language

/** The language's name in English, capitalized: "English", "German", "Russian", "Ukrainian". */
val Language.englishName: String
    get() = name.lowercase().replaceFirstChar { it.uppercaseChar() }
