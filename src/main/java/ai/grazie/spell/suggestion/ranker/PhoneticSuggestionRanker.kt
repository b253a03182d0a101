package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone

/** Scores 1 the suggestions that sound like the word, by their Double Metaphone codes, and 0 the others. */
class PhoneticSuggestionRanker(private val encoder: DoubleMetaphone) : SuggestionRanker {
    override fun score(word: String, suggestions: Collection<String>): Map<String, Double> {
        val codes = encoder.encode(word)
        return suggestions.associateWith { if (encoder.encode(it).any { code -> code in codes }) 1.0 else 0.0 }
    }
}
