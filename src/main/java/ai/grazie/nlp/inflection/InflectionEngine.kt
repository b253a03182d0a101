/*
 * Converts English nouns and noun phrases between singular and plural forms, using ordered rule
 * cascades backed by the vocabulary tables. pluralNoun and singularNoun split off surrounding
 * whitespace and pass the bare text to plNoun or sinNoun. postprocess then copies each original
 * word's capitalization onto the result, and the whitespace is put back. plNoun and sinNoun wrap
 * the text in a Word and try a fixed sequence of handlers, taking the first non-null answer, so
 * handler order decides which rule wins. Several handlers call plNoun or sinNoun again on a
 * shorter piece, so prepositional, hyphenated and "per" phrases are inflected one part at a time.
 */
package ai.grazie.nlp.inflection

import ai.grazie.nlp.inflection.vocabs.AEnd
import ai.grazie.nlp.inflection.vocabs.Adj
import ai.grazie.nlp.inflection.vocabs.ChEnd
import ai.grazie.nlp.inflection.vocabs.CheEnd
import ai.grazie.nlp.inflection.vocabs.EsEnd
import ai.grazie.nlp.inflection.vocabs.IesEnd
import ai.grazie.nlp.inflection.vocabs.Irregular
import ai.grazie.nlp.inflection.vocabs.ManEnd
import ai.grazie.nlp.inflection.vocabs.OEnd
import ai.grazie.nlp.inflection.vocabs.OesEnd
import ai.grazie.nlp.inflection.vocabs.OiEnd
import ai.grazie.nlp.inflection.vocabs.OnEnd
import ai.grazie.nlp.inflection.vocabs.Preposition
import ai.grazie.nlp.inflection.vocabs.Pronoun
import ai.grazie.nlp.inflection.vocabs.SEnd
import ai.grazie.nlp.inflection.vocabs.SsesEnd
import ai.grazie.nlp.inflection.vocabs.UmEnd
import ai.grazie.nlp.inflection.vocabs.UnInflected
import ai.grazie.nlp.inflection.vocabs.UsEnd
import ai.grazie.nlp.inflection.vocabs.UseEnd
import ai.grazie.nlp.inflection.vocabs.VesEnd
import ai.grazie.nlp.inflection.vocabs.XEnd
import ai.grazie.nlp.inflection.vocabs.XesEnd
import ai.grazie.nlp.inflection.vocabs.ZEnd
import ai.grazie.utils.mpp.rangeIn
import kotlin.math.max
import kotlin.math.min

object InflectionEngine {
    /**
     * Anchored, case-insensitive match against the adjective-postfix stems. handlePlSinCompounds
     * reads groupValues[1] as the part to inflect and groupValues[2] as a suffix kept verbatim, so
     * the interpolated pattern must supply at least two capture groups.
     */
    private val adjectivePostfix = Regex("^(?:${Adj.toPluralPostfixAdjStems})$", RegexOption.IGNORE_CASE)
    /**
     * handlePlSinCompounds is not the reader here: handleAHyphens reads three groups, the left
     * noun, the joining text and the right noun, and inflects only the first and third.
     */
    private val prepDualCompound = Regex("^(?:${Preposition.toPluralPrepDualCompound})$", RegexOption.IGNORE_CASE)
    /**
     * Case-sensitive and unanchored, so find returns the first " per ..." or " a ..." and the
     * greedy ".+" carries it to the end of the text. For "mile per hour" the match is " per hour".
     */
    private val denominatorsRegex = Regex("( (per|a) .+)")
    /**
     * The lazy middle group lets the trailing "\s*" take all trailing whitespace. For "  cat " the
     * groups are "  ", "cat" and " ".
     */
    private val partitionRegex = Regex("^(\\s*)(.+?)(\\s*)$")

    /**
     * Returns the input unchanged when no word is left after trimming; otherwise the plural gets
     * the original capitalization and whitespace.
     */
    fun pluralNoun(text: String): String {
        val wordParts = partitionWord(text)
        if (wordParts.word.isEmpty()) return text
        // postprocess compares against the untouched original word, because plNoun may lowercase
        // parts of its result (the pronoun handler builds from lower).
        val plural = postprocess(wordParts.word, plNoun(wordParts.word))
        return wordParts.pre + plural + wordParts.post
    }

    fun singularNoun(text: String): String {
        val wordParts = partitionWord(text)
        if (wordParts.word.isEmpty()) return text
        // Null means no singular rule matched. The word is then returned as given, still with its
        // surrounding whitespace.
        val singular = sinNoun(wordParts.word)
        if (singular != null) {
            val sing = postprocess(wordParts.word, singular)
            return wordParts.pre + sing + wordParts.post
        } else {
            return wordParts.pre + wordParts.word + wordParts.post
        }
    }

    // Splits off leading and trailing whitespace around the word
    private fun partitionWord(text: String): WordParts {
        val matchingObjects = partitionRegex.find(text)
        // Empty input yields three empty parts, so both public methods see an empty word and
        // return the text unchanged. Any other text is expected to match the pattern, which the !!
        // below relies on.
        return if (text != "") {
            WordParts (
                matchingObjects!!.groupValues[1],
                matchingObjects!!.groupValues[2],
                matchingObjects!!.groupValues[3],
            )
        } else WordParts (
            "",
            "",
            "",
        )
    }

    // Carries the capitalization of the original words over to the inflected ones
    private fun postprocess(original: String, inflected: String): String {
        // The result is indexed by the original's word positions, so the inflected text must have
        // at least as many space-separated words as the original. Extra inflected words are left
        // as produced.
        val result = inflected.split(" ").toMutableList()
        for ((index, word) in original.split(" ").withIndex()) {
            // "I" is skipped because it equals its own uppercase and would otherwise force its
            // replacement into all caps. For example, "we" would become "WE".
            if (word == "I") continue
            val capitalizedWord = word.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            // A word whose first character is already upper or title case gets the same treatment
            // on its inflected counterpart. "Mother in law" → "mothers in law" becomes "Mothers in
            // law".
            if (capitalizedWord == word) {
                result[index] = result[index].replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase() else it.toString()
                }
            }
            // All-caps words, and words without letters, equal their uppercase form. Their
            // inflected counterpart is therefore fully uppercased, for example "CPU" → "CPUS".
            if (word == word.uppercase()) {
                result[index] = result[index].uppercase()
            }
        }
        return result.joinToString(" ")
    }

    /**
     * Handlers are tried in a fixed order and the first non-null result wins. The closing rule
     * appends "s". Moving a handler changes which words it gets first: for instance, "taco"
     * reaches handleFamiliesOfIrregularPlurals before handleO could give it "es".
     */
    private fun plNoun(text: String): String  {
        if (text.isEmpty()) return text
        val word = Word(text)

        // Uninflected words come back exactly as given.
        if (isUninflected(word)) return word.word

        val compounds = handlePlSinCompounds(word)
        if (compounds != null) return compounds

        val aHyphens = handleAHyphens(word)
        if (aHyphens != null) return aHyphens

        val fewWords = handlePlSinFewWords(word)
        if (fewWords != null) return fewWords

        // A trailing " per X" or " a X" is kept verbatim and only the head is pluralized. "mile
        // per hour" becomes plNoun("mile") + " per hour". index.first marks where the kept tail
        // starts.
        val denominatorMatch = denominatorsRegex.find(text)
        if (denominatorMatch != null) {
            val group = denominatorMatch.groups[0]
            val index = rangeIn(group!!, text)
            val head = text.substring(0, index.first)
            // The head is strictly shorter than the text, so this recursion ends.
            val pluralHead = plNoun(head)
            val tail = text.substring(index.first)
            return pluralHead + tail
        }

        // handleDegrees runs only after the denominator check, so a phrase containing " per " is
        // handled by that check instead.
        val degrees = handleDegrees(word)
        if (degrees != null) return degrees

        val hyphens = handleHyphens(word)
        if (hyphens != null) return hyphens

        val pronoun = handlePlSinPronouns(word)
        if (pronoun != null) return pronoun

        val irregularPlurals = handlePlSinIrregularsPlurals(word)
        if (irregularPlurals != null) return irregularPlurals

        val familiesIrregular = handleFamiliesOfIrregularPlurals(word)
        if (familiesIrregular != null) return familiesIrregular

        val assimilatedImports = handlePlSinUnassimilatedImports(word)
        if (assimilatedImports != null) return assimilatedImports

        val silibants = handleToPluralSilibants(word)
        if (silibants != null) return silibants

        val fwords = handleFToVes(word)
        if (fwords != null) return fwords

        val ywords = handleY(word)
        if (ywords != null) return ywords

        val owords = handleO(word)
        if (owords != null) return owords

        // Default: nothing matched, so append "s".
        return word.word + "s"
    }

    /**
     * Returns null when no rule recognizes the text as a plural, so singularNoun can keep it.
     * Empty text returns empty.
     */
    private fun sinNoun(text: String): String? {
        if (text == "") return text

        // Checked on the raw text before any other rule, including the uninflected test. Listed
        // words lose only their final character.
        if (OiEnd.OisToOi.value.contains(text)) {
            return text.substring(0, text.length - 1)
        }

        val word = Word(text)

        val isuninflected = isUninflected(word)
        if (isuninflected) return word.word

        // A last token listed among the usToUs plural keys is returned unchanged. Otherwise the
        // final fallback would strip its trailing "s".
        val plToSing = UsEnd.usToUs.pluralToSingular!!
        if (plToSing.keys.contains(word.splitted.last())) return word.word

        val compounds = handlePlSinCompounds(word, true)
        if (compounds != null) return compounds

        val fewWords = handlePlSinFewWords(word, true)
        if (fewWords != null) return fewWords

        val hyphens = handleHyphens(word, true)
        if (hyphens != null) return hyphens

        val pronoun = handlePlSinPronouns(word, true)
        if (pronoun != null) return pronoun

        val irregularPlurals = handlePlSinIrregularsPlurals(word, true)
        if (irregularPlurals != null) return irregularPlurals

        val familyIrregularSingulars = handleFamiliesOfIrregularSingulars(word)
        if (familyIrregularSingulars != null) return familyIrregularSingulars

        val unassimilatedImports = handlePlSinUnassimilatedImports(word, true)
        if (unassimilatedImports != null) return unassimilatedImports

        val usesWords = handleUsesUse(word)
        if (usesWords != null) return usesWords

        // Must run before handleToSingularY, which would otherwise turn every listed "-ies" word
        // into "-y" instead of just dropping the "s".
        val iesWords = handleIesIe(word)
        if (iesWords != null) return iesWords

        // Must run before handleToSingularO, whose "oes" rule drops two letters. "shoes" stays
        // "shoe" here rather than becoming "sho".
        val oesWords = handleOesOe(word)
        if (oesWords != null) return oesWords

        val silibants = handleToSingularSilibants(word)
        if (silibants != null) return silibants

        val fves = handleToSingularFVes(word)
        if (fves != null) return fves

        val yword = handleToSingularY(word)
        if (yword != null) return yword

        val oword = handleToSingularO(word)
        if (oword != null) return oword

        // Listed words replace their last two characters with "is", so a word ending "es" ends in
        // "is" afterwards.
        if (EsEnd.EsToIs.value.contains(word.word)) {
            val stem = word.word.substring(0, word.word.length - 2)
            return stem + "is"
        }

        // Fallback: any word longer than one character ending in "s" loses that "s". A lone "s" is
        // not stripped and yields null.
        if (word.word.length > 1 && word.lower.last() == 's') return word.word.substring(0, word.word.length-1)

        return null
    }

    // PluralNoun, NounSingular
    private fun isUninflected(word: Word): Boolean {
        // Three independent tests. The first is the lowercased last token against the complete
        // list. The second is the whole word, case-sensitively, against the capitalized list. The
        // third is any listed ending.
        val set = UnInflected.completeMain.singularToPlural!!.keys
        if (set.contains(word.splitted.last().lowercase())) return true
        if (UnInflected.ToPlural.Caps.value.contains(word.word)) return true
        for ((key, value) in UnInflected.endingsMain.toPluralGroupedBySize!!) {
            // key is an ending length. max clamps the start at 0, so an ending longer than the
            // word compares the whole word; with key 5, "ox" compares "ox". lower and word are
            // taken to have the same length.
            val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
            if (value.contains(s)) return true
        }
        return false
    }

    // PluralNoun
    private fun handleDegrees(word: Word): String? {
        // Fires only when the second-to-last token is exactly "degree". For "degree Celsius" the
        // result is plNoun("degree") + " Celsius". Only the first token is inflected and all later
        // tokens are copied.
        if (word.splitted.size >= 2 && (listOf("degree")).contains(word.splitted[word.splitted.size - 2])) {
            return (listOf(plNoun(word.splitted[0]))
                    + word.splitted.subList(1, word.splitted.size)).joinToString(" ")
        }
        return null
    }

    // PluralNoun, NounSingular
    private fun handlePlSinCompounds(word: Word, singularize: Boolean = false): String? {
        val matchAdj = adjectivePostfix.find(word.word)
        // A match with an empty suffix group is not treated as a compound, so the word continues
        // down the cascade.
        if (matchAdj != null && matchAdj.groupValues[2] != ""){
            if (singularize) {
                return  sinNoun(matchAdj.groupValues[1]) + matchAdj.groupValues[2]
            } else {
                return plNoun(matchAdj.groupValues[1]) + matchAdj.groupValues[2]
            }
        }
        return null
    }

    // PluralNoun, NounSingular
    private fun handlePlSinFewWords(word: Word, singularize: Boolean = false): String? {
        // Needs at least three tokens and scans only interior positions 1..size-2. At the first
        // token in the preposition list (case-sensitive), only the token just before it is
        // inflected. With "in" listed, "son in law" becomes plNoun("son") + " in law".
        if (word.splitted.size >= 3) {
            val i = word.splitted.size - 1
            for (numWord in 1 until i) {
                if (Preposition.toPluralListDa.contains(word.splitted[numWord])){
                    val middle: List<String>
                    if (singularize) {
                        // If sinNoun finds no singular, the token is kept as it was.
                        middle = listOf(sinNoun(word.splitted[numWord - 1]) ?: word.splitted[numWord - 1])
                    } else {
                        middle = listOf(plNoun(word.splitted[numWord - 1]))
                    }
                    return (word.splitted.subList(0,  numWord- 1)
                            + middle
                            + word.splitted.subList(numWord, word.splitted.size)).joinToString(" ")
                }
            }
        }
        return null
    }

    // PluralNoun
    private fun handleAHyphens(word: Word): String? {
            // The cheap substring test on lower runs before the regex. Both nouns around the
            // joining text are pluralized, but only when the joining group and the right-hand
            // group are non-empty.
            if (word.lower.contains(" a ") || word.lower.contains("-a-")) {
                val matchPrepDual = prepDualCompound.find(word.word)
                if ((matchPrepDual != null) && (matchPrepDual.groupValues[2] != "") && (matchPrepDual.groupValues[3] != "")) {
                    return plNoun(matchPrepDual.groupValues[1]) + matchPrepDual.groupValues[2] + plNoun(matchPrepDual.groupValues[3])
                }
            }
        return null
    }

    // PluralNoun, NounSingular
    private fun handleHyphens(word: Word, singularize: Boolean = false): String? {
        // Same scan as handlePlSinFewWords, but over hyphen-separated parts. "mother-in-law"
        // splits into ["mother", "in", "law"]; with "in" listed, it yields plNoun("mother") +
        // "-in-law".
        val splitWord = word.word.split("-")
        if (splitWord.size >= 3) {
            val i = splitWord.size - 1
            for (numWord in 1 until i) {
                if (Preposition.toPluralListDa.contains(splitWord[numWord])) {
                    val middle: List<String>
                    if (singularize) {
                        middle = listOf(sinNoun(splitWord[numWord - 1]) ?: splitWord[numWord - 1])
                    } else {
                        middle = listOf(plNoun(splitWord[numWord - 1]))
                    }

                    // The preposition is at most size-2, so the trailing sublist is never empty
                    // and no dangling hyphen appears.
                    return (splitWord.subList(0,  numWord - 1) + middle).joinToString("-") + "-" + splitWord[numWord] + "-" +
                            splitWord.subList(numWord + 1, splitWord.size).joinToString("-")
                }
            }
        }
        return null
    }

    // NounSingular
    private fun getSinPronoun(s: String, word: String): String? {
            // Two-level lookup, first by the case key ("nom" or "acc"), then by the word. Null if
            // either level is missing.
            if (Pronoun.toSingularPron.keys.contains(s)) {
                if (Pronoun.toSingularPron[s]!!.keys.contains(word)) {
                    return Pronoun.toSingularPron[s]!![word]!!
                }
            }

        return null
    }

    /**
     * First handles "preposition pronoun" phrases, then bare pronouns. For a phrase, the last key
     * characters must be a listed accusative pronoun and the first pkey characters a listed
     * preposition. The lowercased text must also split on spaces into exactly those two tokens.
     * "to me" passes, and the result is "to " + the replacement for "me".
     */
    private fun handlePlSinPronouns(word: Word, singularize: Boolean = false): String? {
        for ((key, value) in Pronoun.toPluralAccKeysGroupedBySize) {
            val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
            if (value.contains(s)) {
                for ((pkey, pvalue) in Preposition.toPluralPrepGroupedBySize) {
                    if (word.word.length > pkey) {
                        val s = word.lower.substring(0, min(pkey, word.word.length))
                        if (pvalue.contains(s)) {
                            val list = word.lower.split(" ")
                            if (list == listOf(
                                    word.lower.substring(0, pkey),
                                    word.lower.substring(max(word.word.length - key, 0))
                                )
                            ) {
                                val end: String
                                if (singularize) {
                                    end = getSinPronoun("acc", word.lower.substring(max(word.word.length-key, 0)))
                                        ?: word.lower.substring(max(word.word.length -key, 0))
                                } else {
                                    // The plural path expects every ending listed by size to have
                                    // an entry in toPluralAcc; the !! depends on it.
                                    end = Pronoun.toPluralAcc[word.lower.substring(max(word.word.length - key, 0))]!!
                                }
                                // Built from lower, so the phrase comes back lowercase.
                                // postprocess in the public methods restores the capitalization.
                                return (word.lower.substring(0, max(word.word.length - key, 0)) + end)
                            }
                        }
                    }
                }
            }
        }
        // Bare pronouns: the nominative table is consulted before the accusative one, so a word
        // listed in both takes its nominative form.
        if (singularize) {
            val sinPronnom =  getSinPronoun("nom", word.lower)
            if (sinPronnom != null) return sinPronnom
            val sinPronacc = getSinPronoun("acc", word.lower)
            if (sinPronacc != null) return sinPronacc
        } else {
            if (Pronoun.toPluralNom.keys.contains(word.lower)) return Pronoun.toPluralNom[word.lower]
            if (Pronoun.toPluralAcc.keys.contains(word.lower)) return Pronoun.toPluralAcc[word.lower]
        }
        return null
    }

    // PluralNoun, NounSingular
    private fun handlePlSinIrregularsPlurals(word: Word, singularize: Boolean = false): String? {
        // The direction flag chooses which side of each table serves as lookup key. Only the last
        // token, or the last two tokens, is replaced, and everything before it is kept as written.
        val irregularCaps: Map<String, String>
        val irregularMain: Map<String, String>
        val irregularCompound: Map<String, String>

        if (singularize) {
            irregularCaps = Irregular.irregularsCaps.pluralToSingular!!
            irregularMain = Irregular.irregularsMain.pluralToSingular!!
            irregularCompound = Irregular.irregularCompound.pluralToSingular!!
        } else {
            irregularCaps = Irregular.irregularsCaps.singularToPlural!!
            irregularMain = Irregular.irregularsMain.singularToPlural!!
            irregularCompound = Irregular.irregularCompound.singularToPlural!!
        }

        var set = irregularCaps.keys
        // The capitalized table is matched on the exact-case last token, while the main table
        // below uses its lowercase form.
        if (set.contains(word.splitted.last())) {
            return word.word.substring(0, max(word.word.length - word.splitted.last().length, 0)) + irregularCaps[word.splitted.last()]
        }

        set = irregularMain.keys
        if (set.contains(word.splitted.last().lowercase())) {
            return word.word.substring(0, max(word.word.length - word.splitted.last().length, 0)) + irregularMain[word.splitted.last().lowercase()]
        }

        set = irregularCompound.keys
        // The last two tokens are joined with one space; with a single token this is just that
        // token. The prefix length is computed from this joined string, so tokens are taken to be
        // single-space separated.
        val s = word.splitted.subList(max(word.splitted.size - 2, 0), word.splitted.size).joinToString(" ")
        if (set.contains(s.lowercase())) {
            return word.word.substring(0, max(word.word.length - s.length, 0)) + irregularCompound[s.lowercase()]
        }

        if (singularize) {
            // Case-sensitive suffix rules. "soliloquies" drops "ies" to give "soliloquy".
            // "persons" drops "s". "townspeople" keeps "townspe" and appends "rson".
            if (word.word.substring(max(word.word.length - 5, 0), word.word.length) == "quies") {
                return word.word.substring(0, word.word.length - 3) + "y"
            }
            if (word.word.substring(max(word.word.length - 7, 0), word.word.length) == "persons") {
                return word.word.substring(0, word.word.length - 1)
            }
            if (word.word.substring(max(word.word.length - 6, 0), word.word.length) == "people") {
                return word.word.substring(0, word.word.length - 4) + "rson"
            }
        } else {
            // "soliloquy" → "soliloquies", and "person" keeps "pe" and appends "ople", giving
            // "people".
            if (word.word.substring(max(word.word.length - 3, 0), word.word.length) == "quy") {
                return word.word.substring(0, word.word.length - 1) + "ies"
            }
            if (word.word.substring(max(word.word.length - 6, 0), word.word.length) == "person") {
                return word.word.substring(0, word.word.length - 4) + "ople"
            }
        }
        return null
    }

    // PluralNoun
    private fun handleFamiliesOfIrregularPlurals(word: Word): String? {
        val s = word.word.substring(max(word.word.length - 3, 0), word.word.length)
        // The "man" test is case-sensitive. The unconditional list is compared in lowercase and
        // the classic list in the word's own case. A match on either list appends "s"; otherwise
        // "man" becomes "men", so "fireman" gives "firemen".
        if (s == "man") {
            for ((key, value) in ManEnd.manToMansUnconditional.toPluralGroupedBySize!!) {
                val s = word.word.lowercase().substring(max(word.word.length - key, 0), word.word.length)
                if (value.contains(s)) {
                    return word.word + "s"
                }
            }
            for ((key, value) in ManEnd.manToMansClassic.toPluralGroupedBySize!!) {
                val s = word.word.substring(max(word.word.length - key, 0), word.word.length)
                if (value.contains(s)) {
                    return word.word + "s"
                }
            }
            return word.word.substring(0, max(word.word.length - 3, 0)) + "men"
        }
        // These endings are compared on lower, and the replacement keeps the word's own prefix.
        // "dormouse" → "dormice", "forefoot" → "forefeet".
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "mouse") {
            return word.word.substring(0, max(word.word.length - 5, 0)) + "mice"
        }
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "louse") {
            return word.word.substring(0, max(word.word.length - 5, 0)) + "lice"
        }
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "goose") {
            return word.word.substring(0, max(word.word.length - 5, 0)) + "geese"
        }
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "tooth") {
            return word.word.substring(0, max(word.word.length - 5, 0)) + "teeth"
        }
        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "foot") {
            return word.word.substring(0, max(word.word.length - 4, 0)) + "feet"
        }
        // Returning "tacos" here stops handleO, which runs later, from giving "taco" the "es"
        // ending.
        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "taco") {
            return word.word.substring(0, max(word.word.length - 4, 0)) + "tacos"
        }
        // Whole-word match only, so longer words ending in "die" are not affected.
        if (word.lower == "die") {
            return "dice"
        }
        return null
    }

    // NounSingular
    private fun handleFamiliesOfIrregularSingulars(word: Word): String? {
        val s = word.word.substring(max(word.word.length - 4, 0), word.word.length)
        // A listed "-mans" word only loses its "s". Unlisted "-mans" words fall through; the "men"
        // check below does not match them.
        if (s == "mans") {
            for ((key, value) in ManEnd.manToMansUnconditional.toSingularGroupedBySize!!) {
                val s = word.word.lowercase().substring(max(word.word.length - key, 0), word.word.length)
                if (value.contains(s)) {
                    return word.word.substring(0, max(word.word.length - 1, 0))
                }
            }
            for ((key, value) in ManEnd.manToMansClassic.toSingularGroupedBySize!!) {
                val s = word.word.lowercase().substring(max(word.word.length - key, 0), word.word.length)
                if (value.contains(s)) {
                    return word.word.substring(0, max(word.word.length - 1, 0))
                }
            }
        }
        // "firemen" → "fireman", "geese" → "goose", "feet" → "foot". Each keeps the prefix before
        // the matched ending.
        if (word.lower.substring(max(word.word.length - 3, 0), word.word.length) == "men") {
            return word.word.substring(0, word.word.length - 3) + "man"
        }
        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "mice") {
            return word.word.substring(0, word.word.length - 4) + "mouse"
        }
        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "lice") {
            return word.word.substring(0, word.word.length - 4) + "louse"
        }
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "geese") {
            return word.word.substring(0, word.word.length - 5) + "goose"
        }
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "teeth") {
            return word.word.substring(0, word.word.length - 5) + "tooth"
        }
        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "feet") {
            return word.word.substring(0, word.word.length - 4) + "foot"
        }
        if (word.lower == "dice") {
            return "die"
        }
        return null
    }

    /**
     * One ending rule. lastLetter is a quick filter on the word's final letter. data holds the
     * listed endings grouped by length. numEnd is how many characters to drop, with null meaning
     * none. post is appended afterwards.
     */
    data class Imports(
        val lastLetter: String,
        val data: Map<Int, Set<String>>,
        val numEnd: Int?,
        val post: String,
    )

    /**
     * Leading whitespace, the word itself and trailing whitespace, as produced by partitionWord.
     */
    data class WordParts(
        val pre: String,
        val word: String,
        val post: String,
    )

    // PluralNoun, NounSingular
    private fun handlePlSinUnassimilatedImports(word: Word, singularize: Boolean = false): String? {
        /**
         * Rules are tried in list order, and the first listed ending wins. In the singular table,
         * the "um" and "on" rules share the letter "a", so a word in both lists gets "um".
         */
        val unconditionalImports: List<Imports>
        if (singularize) {
            unconditionalImports = listOf(
               Imports(
                lastLetter = "s",
                ChEnd.chToChsMain.toSingularGroupedBySize!!,
                numEnd = 1,
                post = "",
               ),
                Imports(
                    lastLetter = "s",
                    XEnd.exToIcesUnconditional.toSingularGroupedBySize!!,
                    numEnd = 4,
                    post = "ex",
                ),
                Imports(
                    lastLetter = "s",
                    XEnd.ixToIcesUnconditional.toSingularGroupedBySize!!,
                    numEnd = 4,
                    post = "ix",
                ),
                Imports(
                    lastLetter = "a",
                    UmEnd.umToAUnconditional.toSingularGroupedBySize!!,
                    numEnd = 1,
                    post = "um",
                ),
                Imports(
                    lastLetter = "i",
                    UsEnd.usToIUnconditional.toSingularGroupedBySize!!,
                    numEnd = 1,
                    post = "us",
                ),
                Imports(
                    lastLetter = "a",
                    OnEnd.onToAUnconditional.toSingularGroupedBySize!!,
                    numEnd = 1,
                    post = "on",
                ),
                Imports(
                    lastLetter = "e",
                    AEnd.aToAeUnconditional.toSingularGroupedBySize!!,
                    numEnd = 1,
                    post = "",
                ),
            )
            // Words ending "ceps" come back unchanged in both directions. "protozoa" drops its "a"
            // and appends "on", giving "protozoon".
            if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "ceps") return word.word
            if (word.lower.substring(max(word.word.length - 3, 0), word.word.length) == "zoa") return word.word.substring(0, word.word.length - 1) + "on"
        } else {
            unconditionalImports = listOf(
                Imports(
                    lastLetter = "h",
                    ChEnd.chToChsMain.toPluralGroupedBySize!!,
                    numEnd = null,
                    post = "s",
                ),
                Imports(
                    lastLetter = "x",
                    XEnd.exToIcesUnconditional.toPluralGroupedBySize!!,
                    numEnd = 2,
                    post = "ices",
                ),
                Imports(
                    lastLetter = "x",
                    XEnd.ixToIcesUnconditional.toPluralGroupedBySize!!,
                    numEnd = 2,
                    post = "ices",
                ),
                Imports(
                    lastLetter = "m",
                    UmEnd.umToAUnconditional.toPluralGroupedBySize!!,
                    numEnd = 2,
                    post = "a",
                ),
                Imports(
                    lastLetter = "s",
                    UsEnd.usToIUnconditional.toPluralGroupedBySize!!,
                    numEnd = 2,
                    post = "i",
                ),
                Imports(
                    lastLetter = "n",
                    OnEnd.onToAUnconditional.toPluralGroupedBySize!!,
                    numEnd = 2,
                    post = "a",
                ),
                Imports(
                    lastLetter = "a",
                    AEnd.aToAeUnconditional.toPluralGroupedBySize!!,
                    numEnd = null,
                    post = "e",
                ),
            )
            if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "ceps") return word.word
            // "protozoon" → "protozoa". Then "cis", "sis" and "xis" swap "is" for "es", so "axis"
            // → "axes" and "basis" → "bases". These run before the table.
            if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "zoon") return word.word.substring(0, word.word.length - 2) + "a"
            if (listOf("cis", "sis", "xis").contains(word.lower.substring(max(word.word.length - 3, 0), word.word.length))) return word.word.substring(0, word.word.length - 2) + "es"

        }
        val lastLetter = word.lower.last().toString()
        for (instructions in unconditionalImports) {
            if (lastLetter == instructions.lastLetter) {
                for ((key, value) in instructions.data) {
                    // The length guard keeps the cut from going below zero. Then, for a listed
                    // "ex" ending, "abcex" drops 2 characters and appends "ices", giving
                    // "abcices".
                    if (word.word.length >= (instructions.numEnd ?: 0)) {
                        val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
                        if (value.contains(s)) {
                            return word.word.substring(0, word.word.length - (instructions.numEnd ?: 0)) + instructions.post
                        }
                    }
                }
            }
        }
        return null
    }

    // PluralNoun
    private fun handleToPluralSilibants(word: Word): String? {
        // Checks run in order: the whole listed word, then listed endings, then a capitalized word
        // ending "es", then "z" and "ze" endings, then the general sibilant endings. The "es" rule
        // turns "Andes" into "Andeses".
        var set = SEnd.completeVocab.pluralToSingular!!.keys
        if (word.splitted.last().lowercase() in set) return word.word + "es"

        for ((key, value) in SEnd.endingsVocab.toPluralGroupedBySize!!) {
            val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
            if (value.contains(s)) return word.word + "es"
        }

        if (word.lower.substring(max(word.word.length - 2, 0), word.word.length) == "es" && word.word[0].isUpperCase()) {
            return word.word + "es"
        }

        if (word.lower.last() == 'z') {
            for ((key, value) in ZEnd.zToZesBySize) {
                val s = word.lower.substring(max(word.lower.length - key, 0), word.lower.length)
                if (value.contains(s)) {
                    return word.word + "es"
                }
            }
            // A final "z" not preceded by another "z" is doubled: "quiz" → "quizzes". A "zz" word
            // skips this and reaches the general rule below: "buzz" → "buzzes".
            if (word.lower.substring(max(word.lower.length - 2, 0), word.lower.length-1) != "z") return word.word + "zes"
        }

        // Only listed "ze" endings take "s" here; other "ze" words continue through the later
        // handlers.
        if (word.lower.substring(max(word.lower.length - 2, 0), word.lower.length) == "ze") {
            for ((key, value) in ZEnd.zeToZesBySize) {
                val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
                if (value.contains(s)) { return word.word + "s" }
            }
        }

        // "church" → "churches", "dish" → "dishes", "box" → "boxes".
        if (listOf("ch","sh","zz","ss").contains(word.lower.substring(max(word.lower.length - 2, 0), word.lower.length)) || word.lower.last() == 'x') {
            return word.word + "es"
        }

        return null
    }

    // PluralNoun
    private fun handleFToVes(word: Word): String? {
        // "shelf" → "shelves", "half" → "halves", "wolf" → "wolves". Each drops the "f" and
        // appends "ves".
        var list = listOf("elf", "alf", "olf")
        if (word.lower.substring(max(word.lower.length - 3, 0), word.lower.length) in list) {
            return word.word.substring(0, word.lower.length - 1) + "ves"
        }
        if (word.lower.substring(max(word.lower.length - 3, 0), word.lower.length) == "eaf") {
            // Looks at the character before "eaf", so "leaf" → "leaves" while a word ending "deaf"
            // is skipped.
            if (word.lower.substring(word.lower.length - 4, word.lower.length - 3) != "d") {
                return word.word.substring(0, word.lower.length - 1) + "ves"
            }
        }
        // "knife" → "knives", "wife" → "wives". These drop "fe".
        list = listOf("nife", "life", "wife")
        if (word.lower.substring(max(word.lower.length - 4, 0), word.lower.length) in list) {
            return word.word.substring(0, word.lower.length - 2) + "ves"
        }
        if (word.lower.substring(max(word.lower.length - 3, 0), word.lower.length) == "arf") {
            return word.word.substring(0, word.lower.length - 1) + "ves"
        }
        return null
    }

    // PluralNoun
    private fun handleY(word: Word): String? {
        // A vowel before the "y" gives "s" ("day" → "days"). The vowel is checked only for words
        // longer than two characters. A consonant before it gives "ies" for lowercase-initial
        // words ("city" → "cities"), but only "s" for capitalized ones ("Germany" → "Germanys").
        if (word.lower.last() == 'y') {
            var vowelBefore = false
            if (word.word.length > 2) {
                val s = word.lower.substring(word.lower.length - 2, word.lower.length - 1)
                vowelBefore = s in "aeiou"
            }
            if (!vowelBefore && word.word.length != 1) {
                if (word.lower.last() == 'y' && word.word.first().isUpperCase()) {
                    return word.word + "s"
                } else {
                    return word.word.substring(0, word.word.length - 1) + "ies"
                }
            }
            return word.word + "s"
        }
        return null
    }

    // PluralNoun
    private fun handleO(word: Word): String? {
        // Listed words, listed endings and vowel + "o" take "s", as in "radio" → "radios" and
        // "zoo" → "zoos". Any other final "o" takes "es": "potato" → "potatoes".
        var set = OEnd.oToOsMain.pluralToSingular!!.keys
        if (word.splitted.last().lowercase() in set) return word.word + "s"

        for ((key, value) in OEnd.oToOsEndingsVocab.toPluralGroupedBySize!!) {
            val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
            if (value.contains(s)) return word.word + "s"
        }

        if (word.word.length > 2) {
            if (listOf("ao", "eo", "io", "oo", "uo").contains(word.lower.substring(word.word.length - 2, word.word.length))) {
                return word.word + "s"
            }
        }

        if (word.lower.last() == 'o') return word.word + "es"

        return null
    }

    // NounSingular
    private fun handleUsesUse(word: Word): String? {
        // "houses" and "warehouses" drop only the "s", as do listed words. The case-sensitive list
        // is matched against the whole word and the other against the lowercased last token.
        if (word.lower.substring(max(word.word.length - 6, 0), word.word.length) == "houses" ||
            word.word in UseEnd.UsesToUseCase.value ||
            word.splitted.last().lowercase() in UseEnd.UsesToUse.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        return null
    }

    // NounSingular
    private fun handleIesIe(word: Word): String? {
        // Listed "-ies" words keep their "ie", so only the final "s" is removed.
        if (word.word in IesEnd.IesToIeCase.value || word.splitted.last().lowercase() in IesEnd.IesToIe.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        return null
    }

    // NounSingular
    private fun handleOesOe(word: Word): String? {
        // "shoes" and listed "-oes" words drop only the "s".
        if (word.lower.substring(max(word.word.length - 5, 0), word.word.length) == "shoes" ||
            word.word in OesEnd.ToSingular.OesToOeCase.value ||
            word.splitted.last().lowercase() in OesEnd.ToSingular.OesToOe.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        return null
    }

    // NounSingular
    private fun handleToSingularSilibants(word: Word): String? {
        // Rules run in order, and each cuts 1, 2 or 3 characters. Listed "sses" words drop "s".
        // Listed sibilant words and endings drop "es". A capitalized "eses" drops "es", as in
        // "Andeses" → "Andes". Listed "z" words drop "es", and other "zzes" drop "zes": "quizzes"
        // → "quiz". Listed "ches" words drop "s", while other "ches" and "shes" words drop "es".
        // Listed "xes" words drop "s", and other "xes" words drop "es".
        if (word.word in SsesEnd.SsesToSseCase.value || word.splitted.last().lowercase() in SsesEnd.SsesToSse.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        if (word.word.length > 2 && word.splitted.last().lowercase() in SEnd.completeVocab.singularToPlural!!.keys) {
            return word.word.substring(0, word.word.length - 2)
        }
        for ((key, value) in SEnd.endingsVocab.toSingularGroupedBySize!!) {
            val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
            if (value.contains(s)) return word.word.substring(0, word.word.length - 2)
        }

        if (word.lower.substring(max(word.word.length - 4, 0), word.word.length) == "eses" && word.word[0] == word.word[0].uppercaseChar()) {
            return word.word.substring(0, word.word.length - 2)
        }

        if (word.splitted.last().lowercase() in ZEnd.ToSingular.ZesToZ.value) {
            return word.word.substring(0, word.word.length - 2)
        }
        if (word.splitted.last().lowercase() in ZEnd.ToSingular.ZzesToZz.value) {
            return word.word.substring(0, word.word.length - 2)
        }
        if (word.word.length >= 4 && word.lower.substring(word.word.length -4, word.word.length) == "zzes") {
            return word.word.substring(0, word.word.length -3)
        }

        if (word.word in CheEnd.ChesToCheCase.value || word.splitted.last().lowercase() in CheEnd.ChesToChe.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        if (word.word.length >= 4 && word.lower.substring(word.word.length - 4, word.word.length) in listOf("ches", "shes")) {
            return word.word.substring(0, word.word.length - 2)
        }

        if (word.splitted.last().lowercase() in XesEnd.XesToXe.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        if (word.word.length >= 3 && word.lower.substring(word.word.length -3, word.word.length) == "xes") {
            return word.word.substring(0, word.word.length - 2)
        }

        return null
    }

    // NounSingular
    private fun handleToSingularFVes(word: Word): String? {
        if (word.word in VesEnd.VesToVeCase.value || word.splitted.last().lowercase() in VesEnd.VesToVe.value) {
            return word.word.substring(0, word.word.length - 1)
        }
        // The length of at least 5 keeps the two-character look-back valid. "wolves" → "wolf",
        // "leaves" → "leaf" (unless preceded by "d"), "knives" → "knife", "dwarves" → "dwarf".
        if (word.word.length >= 5 && word.lower.substring(max(word.word.length - 3, 0), word.word.length) == "ves") {
            if (word.lower.substring(word.word.length - 5, word.word.length-3) in listOf("el", "al", "ol")) {
                return word.word.substring(0, word.word.length - 3) + "f"
            }
            if (word.lower.substring(word.word.length - 5, word.word.length - 3) == "ea") {
                if (word.word.substring(max(word.word.length - 6, 0), word.word.length-5) != "d") {
                    return word.word.substring(0, word.word.length - 3) + "f"
                }
            }
            if (word.lower.substring(word.word.length- 5, word.word.length-3) in listOf("ni", "li", "wi")) {
                return word.word.substring(0, word.word.length - 3) + "fe"
            }
            if (word.lower.substring(word.word.length - 5, word.word.length - 3) == "ar") {
                return word.word.substring(0, word.word.length - 3) + "f"
            }
        }
        return null
    }

    // NounSingular
    private fun handleToSingularY(word: Word): String? {
        // For "ys", a preceding vowel drops the "s" ("days" → "day"). A capitalized word also
        // drops it ("Germanys" → "Germany"). Other "ys" words get nothing from this check.
        if (word.lower.substring(max(word.word.length -2, 0), word.word.length) == "ys") {
            if ((word.lower.length > 2) && (word.lower[word.word.length-3] in "aeiou")) {
                return word.word.substring(0, word.word.length - 1)
            } else {
                if (word.lower.substring(max(word.word.length - 2, 0), word.word.length) == "ys" && word.word[0] == word.word[0].uppercaseChar() && word.word.length > 1) {
                    return word.word.substring(0, word.word.length - 1)
                }
            }
        }
        // More than three characters ending "ies" become "y": "cities" → "city".
        if ((word.word.length > 3) && (word.lower.substring(max(word.word.length -3, 0), word.word.length) == "ies")) {
            return word.word.substring(0, word.word.length - 3) + "y"
        }
        return null
    }

    /**
     * Mirrors handleO. Words ending "os" drop the "s" if the whole word or its ending is listed,
     * or if a vowel precedes the "o" ("radios" → "radio"). Words ending "oes" drop "es"
     * ("potatoes" → "potato").
     */
    private fun handleToSingularO(word: Word): String? {
        if (word.lower.substring(max(word.word.length -2, 0), word.word.length) == "os") {
             if ((word.word.length > 1) && (word.splitted.last().lowercase() in OEnd.oToOsMain.pluralToSingular!!.keys)) {
                return word.word.substring(0, word.word.length - 1)
            }
            else {
                for ((key, value) in OEnd.oToOsEndingsVocab.toSingularGroupedBySize!!) {
                    if (word.word.length > 1) {
                        val s = word.lower.substring(max(word.word.length - key, 0), word.word.length)
                        if (value.contains(s)) {
                            return word.word.substring(0, word.word.length - 1)
                        }
                    }
                }
                if ((word.word.length > 1) && (word.lower.substring(max(word.word.length - 3, 0), word.word.length) in listOf("aos", "eos", "ios", "oos", "uos"))) {
                    return word.word.substring(0, word.word.length - 1)
                }
            }
        }
        if ((word.word.length > 2) && (word.lower.substring(max(word.word.length - 3, 0), word.word.length) == "oes")) {
            return word.word.substring(0, word.word.length - 2)
        }
        return null
    }
}
