/*
 * Builds an in-memory word set from a Hunspell `.aff` and `.dic` text, then answers lookups and
 * spelling suggestions against that set. `load` first parses the affix file into `Affixes`. It
 * then expands each dictionary stem into its affixed forms, dropping forbidden and compound-only
 * entries and noting no-suggest ones. `contains` checks input-converted words against the set,
 * with Hunspell's casing allowances. `suggest` generates lower-case edit candidates, keeps those
 * that `contains` accepts in the word's casing, and preserves generation order: replacements,
 * deletions and swaps, substitutions and insertions, then splits.
 */
package ai.grazie.spell.lists.hunspell

import ai.grazie.spell.lists.WordListWithFrequency

/**
 * The words of a Hunspell dictionary: the stems of its `.dic` file with every form its `.aff` file's prefix and
 * suffix rules give them. Compounding and morphology are not read, so words only allowed in compounds are left out.
 */
class HunspellWordList private constructor(
    private val words: Set<String>,
    private val noSuggest: Set<String>,
    private val affixes: Affixes,
) : WordListWithFrequency {
    /**
     * Built on the first case-insensitive lookup only, from every expanded form lower-cased.
     */
    private val lowerWords: Set<String> by lazy { words.mapTo(HashSet()) { it.lowercase() } }

    /**
     * Case-sensitively, a word is known as written and, as Hunspell takes it, capitalized or in capitals when it is
     * known in lower case ("The", "THE"), or in capitals when it is known capitalized ("PARIS").
     */
    override fun contains(word: String, caseSensitive: Boolean): Boolean {
        // Shadows the parameter, so every check below sees the `ICONV`-converted text.
        val word = affixes.convertInput(word)
        if (word in words) return true
        // "tHe" passes here when any form lower-cases to "the".
        if (!caseSensitive) return word.lowercase() in lowerWords
        // E.g. "The": capitalized is "The", so it is known if "the" is; "THE" differs from "The"
        // and falls to the upper-case branch. A one-letter "A" equals its capitalized form and
        // takes the first branch.
        val lower = word.lowercase()
        val capitalized = lower.replaceFirstChar { it.titlecase() }
        return when (word) {
            capitalized -> lower in words
            word.uppercase() -> lower in words || capitalized in words
            else -> false
        }
    }

    /**
     * The known words one edit away (a letter left out, added, changed, two letters swapped), the word split in
     * two, and the `REP` replacements of the `.aff` file; each in the casing of [word].
     */
    override fun suggest(word: String): List<String> {
        // Candidates are built in lower case; the LinkedHashSet drops repeats and keeps the order
        // of generation, which is the order of the result.
        val lower = word.lowercase()
        val candidates = LinkedHashSet<String>()
        // One candidate per occurrence of `from`, each replaced on its own; with `REP f ph`,
        // "foto" gives "photo".
        for ((from, to) in affixes.replacements) {
            var index = lower.indexOf(from)
            while (index >= 0) {
                candidates.add(lower.substring(0, index) + to + lower.substring(index + from.length))
                index = lower.indexOf(from, index + 1)
            }
        }
        // Deletion of each letter and swap of each adjacent pair, e.g. "teh" gives "eh", "th",
        // "te", "eth" and "the".
        for (i in lower.indices) {
            candidates.add(lower.removeRange(i, i + 1))
            if (i + 1 < lower.length) candidates.add(lower.substring(0, i) + lower[i + 1] + lower[i] + lower.substring(i + 2))
        }
        // Runs to `lower.length` inclusive so a `TRY` letter can also be appended; substitution
        // stops one short. With no `TRY` line nothing is added here.
        for (i in 0..lower.length) {
            for (c in affixes.tryChars) {
                if (i < lower.length) candidates.add(lower.substring(0, i) + c + lower.substring(i + 1))
                candidates.add(lower.substring(0, i) + c + lower.substring(i))
            }
        }
        // Both halves are non-empty, and each must pass `contains` case-sensitively as lower-case
        // text.
        for (i in 1 until lower.length) {
            val first = lower.substring(0, i)
            val second = lower.substring(i)
            if (contains(first, true) && contains(second, true)) candidates.add("$first $second")
        }
        // Swaps of equal letters and same-letter substitutions reproduce the word itself.
        candidates.remove(lower)
        // Removal is by exact string against lower-case candidates, so only `NOSUGGEST` forms
        // spelled in lower case are removed.
        candidates.removeAll(noSuggest)
        // A candidate is kept in the word's casing if every space-separated part is known.
        // Otherwise it is kept capitalized if that exact form is listed, e.g. "paris" becomes
        // "Paris". Otherwise it is dropped.
        return candidates.mapNotNull { candidate ->
            val cased = casedLike(word, candidate)
            val capitalized = candidate.replaceFirstChar { it.titlecase() }
            when {
                cased.split(' ').all { contains(it, true) } -> cased
                capitalized in words -> capitalized
                else -> null
            }
        }.distinct()
    }

    /**
     * All caps is only taken from words longer than one letter, so "A" yields capitalized
     * candidates rather than upper-case ones.
     */
    private fun casedLike(word: String, candidate: String): String = when {
        word.length > 1 && word == word.uppercase() -> candidate.uppercase()
        word.first().isUpperCase() -> candidate.replaceFirstChar { it.titlecase() }
        else -> candidate
    }

    companion object {
        /** Reads the dictionary from the texts of its `.aff` and `.dic` files. */
        fun load(aff: String, dic: String): HunspellWordList {
            val affix = Affixes.parse(aff)
            val words = HashSet<String>()
            val noSuggest = HashSet<String>()
            // The first line, the entry count in the `.dic` format, is skipped; text after a tab
            // is dropped.
            for (line in dic.lineSequence().drop(1)) {
                val entry = line.substringBefore('\t').trim()
                if (entry.isEmpty()) continue
                // A slash escaped as "\/" is part of the word, e.g. "km\/h" gives the stem "km/h"
                // with no flags.
                val slash = entry.indexOf('/').let { if (it > 0 && entry[it - 1] == '\\') -1 else it }
                val stem = (if (slash < 0) entry.substringBefore(' ') else entry.substring(0, slash)).replace("\\/", "/")
                // Flag text ends at the first space and is split according to the `FLAG` type.
                val flags = if (slash < 0) emptyList() else affix.flags(entry.substring(slash + 1).substringBefore(' '))
                // `forbidden` and `onlyInCompound` are null when the `.aff` file does not declare
                // them; no flag equals null, so nothing is skipped then.
                if (affix.forbidden in flags || affix.onlyInCompound in flags) continue
                val forms = affix.forms(stem, flags)
                words.addAll(forms)
                if (affix.noSuggest in flags) noSuggest.addAll(forms)
            }
            return HunspellWordList(words, noSuggest, affix)
        }
    }

    /** The parts of an `.aff` file this list uses. */
    private class Affixes(
        val flagType: String,
        val prefixes: Map<String, Rules>,
        val suffixes: Map<String, Rules>,
        val needAffix: String?,
        val forbidden: String?,
        val onlyInCompound: String?,
        val noSuggest: String?,
        val tryChars: String,
        val replacements: List<Pair<String, String>>,
        val inputConversions: List<Pair<String, String>>,
    ) {
        /** [word] after the `ICONV` replacements, e.g. a typographic apostrophe made plain. */
        fun convertInput(word: String): String = inputConversions.fold(word) { text, (from, to) -> text.replace(from, to) }

        /**
         * `strip` is removed from the stem's end (suffix) or start (prefix) before `add` is
         * attached, and `condition` must match the stem.
         */
        class Rule(val strip: String, val add: String, val condition: Regex)

        /**
         * `crossProduct` is the "Y" of the table's header line; the rule lines after it fill
         * `rules`.
         */
        class Rules(val crossProduct: Boolean, val rules: MutableList<Rule> = ArrayList())

        /**
         * "long" reads two characters per flag ("AaBb" gives "Aa", "Bb"), "num" reads
         * comma-separated numbers, and any other type reads one character per flag.
         */
        fun flags(text: String): List<String> = when (flagType) {
            "long" -> text.chunked(2)
            "num" -> text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> text.map { it.toString() }
        }

        /** The stem, unless it needs an affix, and its forms with each suffix and prefix and both where both allow. */
        fun forms(stem: String, flags: List<String>): List<String> {
            val result = ArrayList<String>()
            // The bare stem is a word unless it carries the `NEEDAFFIX` flag.
            if (needAffix == null || needAffix !in flags) result.add(stem)
            val suffixed = ArrayList<Pair<String, Boolean>>()
            for (flag in flags) {
                val rules = suffixes[flag] ?: continue
                for (rule in rules.rules) {
                    // E.g. strip "y", add "ies", condition "[^aeiou]y$" turns "fly" into "flies"
                    // but leaves "play" alone.
                    if (!stem.endsWith(rule.strip) || !rule.condition.containsMatchIn(stem)) continue
                    val form = stem.dropLast(rule.strip.length) + rule.add
                    result.add(form)
                    suffixed.add(form to rules.crossProduct)
                }
            }
            for (flag in flags) {
                val rules = prefixes[flag] ?: continue
                for (rule in rules.rules) {
                    // Prefixes apply to the stem and to the suffixed forms whose suffix table
                    // allows cross products. A suffixed form also needs the prefix table to allow
                    // them, so "do" with cross-product "re" and "ing" gives "redo", "doing" and
                    // "redoing".
                    for ((base, cross) in listOf(stem to false) + suffixed.filter { it.second }) {
                        if (cross && !rules.crossProduct) continue
                        if (!base.startsWith(rule.strip) || !rule.condition.containsMatchIn(base)) continue
                        result.add(rule.add + base.drop(rule.strip.length))
                    }
                }
            }
            return result
        }

        companion object {
            fun parse(aff: String): Affixes {
                var flagType = "char"
                val prefixes = HashMap<String, Rules>()
                val suffixes = HashMap<String, Rules>()
                var needAffix: String? = null
                var forbidden: String? = null
                var onlyInCompound: String? = null
                var noSuggest: String? = null
                val inputConversions = ArrayList<Pair<String, String>>()
                var tryChars = ""
                val replacements = ArrayList<Pair<String, String>>()
                // Everything from '#' on is dropped and each line is split on whitespace; unknown
                // directives are ignored.
                val lines = aff.lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { it.split(Regex("\\s+")) }
                for (parts in lines) {
                    when (parts[0]) {
                        "FLAG" -> flagType = parts[1]
                        "NEEDAFFIX" -> needAffix = parts[1]
                        "FORBIDDENWORD" -> forbidden = parts[1]
                        "ONLYINCOMPOUND" -> onlyInCompound = parts[1]
                        "NOSUGGEST" -> noSuggest = parts[1]
                        "ICONV" -> if (parts.size >= 3) inputConversions.add(parts[1] to parts[2])
                        "TRY" -> tryChars = parts[1]
                        "REP" -> if (parts.size >= 3) replacements.add(parts[1].replace('_', ' ') to parts[2].replace('_', ' '))
                        "PFX", "SFX" -> {
                            val table = if (parts[0] == "PFX") prefixes else suffixes
                            // The first line seen for a flag is taken as its header, e.g. "SFX A Y
                            // 3" creates a cross-product table. Later lines with at least five
                            // fields are rules.
                            val rules = table[parts[1]]
                            if (rules == null) {
                                table[parts[1]] = Rules(parts[2] == "Y")
                            } else if (parts.size >= 5) {
                                // Continuation flags after '/' are cut off, so only one suffix
                                // level is built; "0" means nothing to add or strip.
                                val add = parts[3].substringBefore('/').let { if (it == "0") "" else it }
                                val condition = parts[4].takeIf { it != "." } ?: ""
                                // The condition is used as a regex, anchored at the start for
                                // prefixes and at the end for suffixes; "." becomes an empty
                                // pattern that matches every stem.
                                val regex = if (parts[0] == "PFX") Regex("^$condition") else Regex("$condition$")
                                val strip = if (parts[2] == "0") "" else parts[2]
                                rules.rules.add(Rule(strip, add, regex))
                            }
                        }
                    }
                }
                return Affixes(flagType, prefixes, suffixes, needAffix, forbidden, onlyInCompound, noSuggest, tryChars, replacements, inputConversions)
            }
        }
    }
}
