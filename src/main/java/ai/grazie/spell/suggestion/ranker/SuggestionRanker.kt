package ai.grazie.spell.suggestion.ranker

/** Orders the suggestions for a misspelt word, the likeliest first. */
interface SuggestionRanker {
    /** How likely each suggestion is meant, from 0 to 1. */
    fun score(word: String, suggestions: Collection<String>): Map<String, Double>

    fun rank(word: String, suggestions: Collection<String>): List<String> {
        val scores = score(word, suggestions)
        return suggestions.distinct().sortedByDescending { scores[it] ?: 0.0 }
    }
}

/** Scores by the weighted sum of what each of [rankers] scores. */
class LinearAggregatingSuggestionRanker(private val rankers: Map<SuggestionRanker, Double>) : SuggestionRanker {
    override fun score(word: String, suggestions: Collection<String>): Map<String, Double> {
        val scores = rankers.map { (ranker, weight) -> ranker.score(word, suggestions) to weight }
        return suggestions.associateWith { suggestion -> scores.sumOf { (score, weight) -> (score[suggestion] ?: 0.0) * weight } }
    }
}
