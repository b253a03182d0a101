package ai.grazie.nlp.tokenizer.retokenizer.pattern

import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.retokenizer.PatternRetokenizer

/** Retokenizers that keep well-known kinds of strings in one token. */
object PatternRetokenizers {
    /** Keeps each URL in one token. */
    class URL(tokenizer: Tokenizer) : PatternRetokenizer(LikelyPatterns.IsURL, tokenizer)
}
