package ai.grazie.rules.en;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

    static final class Grammar {
        private static final NodePattern mannerAdjunctHead = NodePattern.N.lemma("way|respect|sense")
                .directlyAfter(NodePattern.N.form("some|many|several|all").directlyAfter(NodePattern.N.form("in")));
        private final Tree source;
        private final Lexeme[] lexemes;
        private final int[] categories;
        private final int[] ends;
        private final int[] phraseEnds;
        private final int[] predicateEnds;
        private final int[] nominalAlternatives;
        private final boolean[] nominalExclusions;
        private final int[] retainedNominalEnds;
        private final int[] clauseEnds;
        private final int[] argumentEnds;
        private final int[] hyphenEnds;
        private final int[] prepositionalEnds;
        private final int[] finiteHeads;
        private final int[] clauseHeads;
        private final int[] complements;
        private final int[] subjectEnds;
        private final int[] adjectiveEnds;
        private final int[] quotedEnds;
        private final int[] slashEnds;
        private final int[] relativeHeads;
        private final int[] opaqueEnds;
        private final boolean[] nominalBoundaries;
        private final boolean[] predicateEvidence;
        private final boolean[] selectedPredicates;

        /**
         * Records the relative clause head for the antecedent. When it differs from the clause
         * head already stored for index, the clause at index is re-pointed to it and its end
         * follows that head's predicate. markClause runs in either case.
         */
        private void selectRelativeClause(int antecedent, int index) {
            var head = relativeHeads[antecedent] = relativeClauseHead(index);
            if (head != clauseHeads[index]) {
                subjectEnds[index] = head;
                clauseHeads[index] = head;
                clauseEnds[index] = predicateEnds[head];
                nominalBoundaries[head] = true;
            }
            markClause(index);
        }

        /**
         * index > 1 keeps index - 2 in range, so index 0 or 1 never counts as a gap.
         */
        private boolean infinitiveGap(int index) {
            return index > 1 && (categories[index - 1] & 0x2000000) != 0 && (categories[index - 2] & 0x10000000) != 0;
        }

        /**
         * Returns the first token after index that is not a skippable modifier. The result can
         * equal categories.length, so callers check it against that bound before indexing.
         */
        private int modifierHead(int index) {
            var head = index + 1;
            // head + 1 < length keeps both lexemes[head] and categories[head + 1] in range. At
            // most one token is skipped here.
            if (head + 1 < categories.length && (categories[index] & 0x4000000) != 0 && lexemes[head].subjectEmphasis && (categories[head + 1] & 0x800) != 0) head++;
            while (head < categories.length && (categories[head] & 0x40) != 0 && (categories[head] & 0x100005) == 0) head++;
            return head;
        }

        private boolean terminalAdjectiveModifier(int index, int modifierHead) {
            if (modifierHead == index + 1 && quantifiedPostpositive(source, categories, index)) return true;
            if ((categories[index] & 1) != 0 && modifierHead > index + 1 && modifierHead < categories.length && (complements[modifierHead] & 0x40000000) != 0 && ((categories[modifierHead] & 0x20) == 0 || (complements[modifierHead] & 0x100) == 0)) {
                var end = adjectiveEnds[modifierHead];
                // The adjective span must run to the end of the sentence or stop at a token with
                // one of these bits.
                return end > modifierHead && (end == categories.length || (categories[end] & 0x400010) != 0);
            }
            return false;
        }

        // Computes (and caches in ends) the end of the nominal phrase starting at index; 0 when none starts there.
        private int nominal(int index) {
            // A negative entry means the phrase is not computed yet. Any value of zero or more,
            // including 0 for no phrase, is final, so every return below must also store into
            // ends.
            if (ends[index] >= 0) return ends[index];
            var category = categories[index];
            // Excluded tokens are flagged and cached as having no phrase, so later lookups see 0
            // without redoing the test.
            if ((category & 2) != 0 && index > 0 && (index + 2) < categories.length && (complements[index - 1] & 8) != 0 && (categories[index + 1] & 0x10) != 0 && independentClause(index + 2)) {
                nominalExclusions[index] = true;
                return ends[index] = 0;
            }
            // The token becomes the antecedent of a relative clause starting right after it and
            // heads no phrase itself.
            if ((category & 0x400) != 0 && postpositiveIndefinite(index) && omittedRelative(index + 1)) {
                selectRelativeClause(index, index + 1);
                return ends[index] = 0;
            }
            if ((complements[index] & 8) != 0 && index + 1 < categories.length && (categories[index + 1] & 1048645) == 64 && adjectiveEnds[index + 1] > 0)
                return ends[index] = 0;
            if ((complements[index] & 0x8000000) != 0) return ends[index] = 0;
            // In a pattern like "in some way", the noun ends its own phrase: end and alternative
            // are both index + 1.
            if ((category & 1) != 0 && mannerAdjunctHead.matches(source.nodes().get(index))) return ends[index] = nominalAlternatives[index] = index + 1;
            var next = index + 1;
            // With no opaque span recorded, opaque falls back to next.
            var opaque = Math.max(next, opaqueEnds[index]);
            if ((category & 8388609) != 0 && (category & 0x8000000) == 0 && opaque < categories.length && (categories[opaque] & 0x8000000) != 0) {
                // A one-token argument after a lexeme with this fact closes the phrase right after
                // that argument.
                if (argumentEnds[opaque] == opaque + 1 && lexeme(index).hasFact(262144))
                    return ends[index] = nominalAlternatives[index] = opaque + 1;
                var quotationEnd = opaque + 1;
                // Joins dot-separated pieces written without spaces, two tokens per step. If the
                // token at opaque + 1 is a "." touching both neighbours, and the token after it
                // carries the same bit tested on opaque, quotationEnd moves from opaque + 1 to
                // opaque + 3 and the check repeats. The bound keeps quotationEnd + 1 in range.
                while (quotationEnd + 1 < categories.length && source.nodes().get(quotationEnd).form().equals(".") && source.nodes().get(quotationEnd - 1).endOffset() == source.nodes().get(quotationEnd).startOffset() && source.nodes().get(quotationEnd).endOffset() == source.nodes().get(quotationEnd + 1).startOffset() && (categories[quotationEnd + 1] & 0x8000000) != 0)
                    quotationEnd += 2;
                // A negative finiteHeads entry means no finite head, so it is checked before being
                // used as an index.
                if (finiteHeads[quotationEnd] >= 0 && (predicateEvidence[quotationEnd] || ((categories[finiteHeads[quotationEnd]] & 0x2000000) != 0 && quotationEnd + 1 < categories.length && ((categories[quotationEnd + 1] & 0x800) != 0 || argumentEnds[quotationEnd + 1] > quotationEnd + 2))) && (categories[finiteHeads[quotationEnd]] & 32768) != 0) {
                    // Sets bits on the head in the shared categories so later calls see the
                    // changed flags, then marks quotationEnd as a predicate.
                    categories[index] |= 0x201;
                    markPredicate(quotationEnd);
                    return ends[index] = nominalAlternatives[index] = quotationEnd;
                }
            }
            if (quotedEnds[index] > 0) {
                var end = quotedEnds[index];
                if (index > 0 && (categories[index - 1] & 8) != 0 && end + 1 < categories.length && (categories[end] & 1) != 0 && (categories[end + 1] & 0x10) == 0 && (complements[end + 1] & 0x80000) == 0)
                    end = Math.max(end, nominal(end));
                return ends[index] = nominalAlternatives[index] = end;
            }
            if (slashEnds[index] > 0 && (category & 1) != 0) {
                return ends[index] = nominalAlternatives[index] = Math.max(slashEnds[index], nominal(slashEnds[index]));
            }
            if ((category & 0x200000) != 0 && index > 0 && (categories[index - 1] & 8) != 0 && next < categories.length && (categories[next] & 1) != 0 && this.ends[next] > next)
                categories[index] = category |= 1;
            if ((category & 0x2000801) == 33556480 && (complements[index] & 0x100) == 0 && index > 3 && (categories[index - 3] & 0x20000) != 0 && (categories[index - 2] & 0x40000) != 0 && (categories[index - 1] & 0x4000) != 0 && next < categories.length && (categories[next] & 0xa0) == 160) {
                categories[index] = category = category & 0xfdfff7fb | 1;
            }
            if ((category & 0x801) == 2048 && index > 0 && (((categories[index - 1] & 0x42) == 2 && (index <= 1 || (complements[index - 1] & 0x4000) == 0 || (complements[index - 2] & 0x80000000) == 0 || next >= categories.length || (categories[next] & 0x408) == 0)) || ((category & 2) == 0 && index > 2 && next < categories.length && (categories[index - 1] & 0x4004000) == 16384 && (categories[index - 2] & 2) != 0 && (categories[index - 3] & 0x100000) != 0 && (complements[next] & 0x8000) != 0)) && (this.ends[next] > next || !predicateEvidence[index]))
                categories[index] = category = category & ~0x24 | 1;
            if ((category & 2) != 0 && index > 0 && (source.nodes().get(index - 1).hasForm("the") || ((category & 0x800000) != 0 && (categories[index - 1] & 8) != 0)) && this.ends[next] == 0 && (next == categories.length || (categories[next] & 0x10) == 0)) {
                categories[index] = category |= 1;
            }
            if (opaqueEnds[index] > 0) {
                return ends[index] = nominalAlternatives[index] = Math.max(opaqueEnds[index], nominal(opaqueEnds[index]));
            }
            if ((category & 0x100000) != 0 && argumentEnds[next] > 0 && (index == 0 || (categories[index - 1] & 8) == 0)) return ends[index] = 0;
            if ((category & 0x40) != 0 && adjectiveEnds[next] > 0 && ends[next] > 0) {
                // The token is folded into the phrase at next: some of its bits are cleared, and
                // it takes next's end and alternative.
                categories[index] &= 0xfbffbffe;
                nominalAlternatives[index] = nominalAlternatives[next];
                return ends[index] = ends[next];
            }
            if (hyphenEnds[index] > 0) {
                var hyphenEnd = hyphenEnds[index];
                var end = nominal(hyphenEnd);
                // When no phrase follows the hyphenated span, these fallbacks still end the phrase
                // at hyphenEnd.
                if (end == 0 && (category & 1) != 0 && lexemes[index].unknownWord && (complements[hyphenEnd - 1] & 0x4000) == 0) end = hyphenEnd;
                if (end == 0 && (category & 0x100000) == 0 && (complements[index] & 0x100000) == 0 && ((categories[hyphenEnd - 1] & 3) == 1 || ((categories[hyphenEnd - 1] & 1) != 0 && index > 0 && (categories[index - 1] & 2) != 0 && hyphenEnd + 1 < categories.length && (categories[hyphenEnd] & 0x10) != 0 && (categories[hyphenEnd + 1] & 0x100000) != 0))) end = hyphenEnd;
                return ends[index] = nominalAlternatives[index] = end;
            }
            if ((category & 0x800003) == 8388610 && index > 0 && (categories[index - 1] & 0x10) != 0 && finiteHeads[next] >= 0 && predicateEvidence[next]) {
                category = category | 0x84001;
                categories[index] = category;
            }
            // Without either of these bits, no phrase can start here.
            if ((category & 0x8000003) == 0) return ends[index] = 0;
            if ((category & 0x40) != 0 && hasPos(index, 16384L) && (index == 0 || (categories[index - 1] & 8) == 0) && ends[next] == 0)
                return ends[index] = 0;
            var adjectiveHead = modifierHead(index);
            var nominalParticipleEnd = 0;
            // nominalParticipleEnd is assigned inside this chain, so it holds a usable value only
            // when nominalParticiple is true. Every later read of it is guarded by that flag.
            var nominalParticiple = (category & 1) != 0
                    && index > 0
                    && (categories[index - 1] & 8) != 0
                    && adjectiveHead == index + 1
                    && adjectiveHead < categories.length
                    && (lexemes[adjectiveHead].categories & 0x801) == 2049
                    && (nominalParticipleEnd = nominalAlternatives[adjectiveHead]) > adjectiveHead + 1
                    && nominalParticipleEnd < categories.length
                    && finiteHeads[nominalParticipleEnd] >= 0
                    && (categories[finiteHeads[nominalParticipleEnd]] & 0x80) != 0
                    && agrees(nominalParticipleEnd - 1, finiteHeads[nominalParticipleEnd]);
            var reducedRelative = !nominalParticiple && reducedRelativeModifier(index, category, adjectiveHead);
            var terminalAdjective = terminalAdjectiveModifier(index, adjectiveHead);
            var appositiveAdjective = index > 0
                    && adjectiveHead < categories.length
                    && (categories[adjectiveHead] & 2) != 0
                    && adjectiveEnds[adjectiveHead] > 0
                    && adjectiveEnds[adjectiveHead] < categories.length
                    && (categories[adjectiveEnds[adjectiveHead]] & 0x400000) != 0
                    && (source.nodes().get(index - 1).hasForm("\\(")
                    || (index > 1 && source.nodes().get(index - 2).hasForm("with")));
            // A noun before "of" whose phrase ends at a finite predicate with evidence blocks both
            // the clause and postpositive readings below.
            var partitiveNoun = next + 1 < categories.length
                    && (category & 2) != 0
                    && (categories[next] & 1) != 0
                    && (categories[next + 1] & 0x100000) != 0
                    && lexeme(next + 1).lowForm.equals("of")
                    && prepositionalEnds[next + 1] > next + 1
                    && finiteHeads[prepositionalEnds[next + 1]] >= 0
                    && predicateEvidence[prepositionalEnds[next + 1]];
            var autonomousClause = !partitiveNoun
                    && !terminalAdjective
                    && !reducedRelative
                    && !nominalParticiple
                    && subjectPredicateBoundary(index, category);
            // terminalAdjective wins over reducedRelative, so only one of them records its side
            // effect.
            if (terminalAdjective) nominalExclusions[adjectiveHead] = true;
            else if (reducedRelative) {
                relativeHeads[index] = adjectiveHead;
                markPredicate(adjectiveHead);
            }
            // Undoes exclusion and predicate selection that earlier calls may have set on
            // adjectiveHead. It also keeps the longest retained end seen for this index.
            if (nominalParticiple) {
                nominalExclusions[adjectiveHead] = false;
                selectedPredicates[adjectiveHead] = false;
                retainedNominalEnds[index] = Math.max(retainedNominalEnds[index], nominalParticipleEnd);
            }
            // "number" followed by a bounded numeral does not break the phrase here.
            var numericBoundary = next < categories.length && (categories[next] & 0x8000000) != 0 && (category & 0x8000000) == 0 && (!lexeme(index).lowForm.equals("number") || !boundedNumeral(next)) && ((category & 2) == 0 || !lexemes[index].preCardinalAdjective);
            var finiteBoundary = (category & 0x4000000) != 0 && next + 1 < categories.length && (categories[next] & 0x2008000) == 33587200 && predicateEvidence[next] && explicitArgument(next + 1);
            var compoundAdjective = next + 1 < categories.length
                    && (categories[next] & 1) != 0
                    && (
                    relativeHeads[next] < 0
                            || finiteHeads[predicateEnds[relativeHeads[next]]] < 0
                            || !agrees(next, finiteHeads[predicateEnds[relativeHeads[next]]])
            )
                    && (complements[next + 1] & 0x40004000) == 1073758208
                    && adjectiveEnds[next + 1] > 0
                    && ends[next + 1] == 0
                    && ((category & 4) != 0 || prepositionalEnds[next + 2] == 0)
                    && (index <= 0 || (categories[index - 1] & 0xa) == 0 || (category & 0x4004004) != 16384);
            var postpositive = !partitiveNoun && (category & 0x81) == 1 && (reducedRelative || terminalAdjective || appositiveAdjective || compoundAdjective
                    || (postpositiveIndefinite(index) && adjectiveHead < categories.length && (categories[adjectiveHead] & 0x800002) != 0)
                    || (adjectiveHead < categories.length
                    && adjectiveEnds[adjectiveHead] > adjectiveHead
                    && (categories[adjectiveHead] & 2) != 0
                    && ((prepositionalEnds[adjectiveHead + 1] > 0
                    && ((category & 0x4000004) != 4 || (categories[adjectiveHead] & 5) != 1)
                    && (index <= 1
                    || (category & 0x800000) == 0
                    || (categories[index - 1] & 0x100000) == 0
                    || (categories[index - 2] & 0x4000000) == 0
                    || (categories[adjectiveHead] & 1) == 0
                    || finiteHeads[prepositionalEnds[adjectiveHead + 1]] < 0
                    || !agrees(index - 2, finiteHeads[prepositionalEnds[adjectiveHead + 1]]))
                    && (index <= 0
                    || (categories[index - 1] & 8) == 0
                    || (lexemes[adjectiveHead].categories & 1) == 0
                    || (categories[adjectiveHead] & 0x20) == 0
                    || finiteHeads[prepositionalEnds[adjectiveHead + 1]] < 0
                    || !agrees(adjectiveHead, finiteHeads[prepositionalEnds[adjectiveHead + 1]])))
                    || (adjectiveHead + 1 < categories.length
                    && ((categories[adjectiveHead + 1] & 0x10000000) != 0
                    || ((categories[adjectiveHead + 1] & 0x10) != 0
                    && (adjectiveHead + 2 >= categories.length || (categories[adjectiveHead + 2] & 0xa0) != 160)
                    && ((categories[adjectiveHead] & 1) == 0 || !independentClause(adjectiveHead + 2)))))
                    || ((complements[adjectiveHead] & 4) != 0
                    && adjectiveHead + 1 < categories.length
                    && (categories[adjectiveHead + 1] & 0x800) != 0)
                    || ((categories[adjectiveHead] & 1) == 0
                    && adjectiveEnds[adjectiveHead] < categories.length
                    && finiteHeads[adjectiveEnds[adjectiveHead]] >= 0
                    && ((categories[adjectiveEnds[adjectiveHead]] & 1) == 0
                    || finiteHeads[adjectiveEnds[adjectiveHead] + 1] < 0
                    || !agrees(adjectiveEnds[adjectiveHead], finiteHeads[adjectiveEnds[adjectiveHead] + 1]))
                    && agrees(index, finiteHeads[adjectiveEnds[adjectiveHead]])))));
            var temporalBoundary = next < categories.length
                    && ((complements[next] & 0x1000) != 0
                    || temporalArgument(next)
                    || (lexemes[next].temporalAdverb && next + 1 < categories.length && (complements[next + 1] & 0x800) != 0));
            var measureBoundary = next < categories.length
                    && (complements[index] & 0x200000) != 0
                    && (complements[next] & 0x10400000) != 0;
            var gerundComplement = next < categories.length
                    && (complements[index] & 0x800000) != 0
                    && (categories[next] & 0x800) != 0
                    && (ends[next] <= next + 1 || predicateEvidence[next]);
            // Overrides the clause reading computed above before that reading is used.
            if (adjectiveHead < categories.length && (categories[adjectiveHead] & 2) != 0 && postpositiveIndefinite(index))
                autonomousClause = false;
            var deverbalRelative = !nominalParticiple
                    && (category & 1) != 0
                    && (index <= 0 || (categories[index - 1] & 0x100000) == 0 || !lexemes[index].temporalAdverb)
                    && (
                    (category & 2) == 0
                            || (next < categories.length && (categories[next] & 0x408) != 0)
            )
                    && (next >= categories.length || !hasPos(index, 4L) || !hasPos(next, 4L))
                    && (
                    index <= 0
                            || next >= categories.length
                            || (categories[index - 1] & 0x4000000) == 0
                            || (category & 0x4000) == 0
                            || (categories[next] & 0x408) != 0
            )
                    && omittedRelative(next);
            // Only one clause is recorded: a relative clause at next takes precedence over marking
            // next as a new predicate.
            if (deverbalRelative) selectRelativeClause(index, next);
            else if (autonomousClause) markPredicate(next);
            // Any boundary stops the phrase before next, and recursion into next happens only when
            // none applies. A participle reading reuses its stored end instead.
            var end = nominalParticiple ? nominalParticipleEnd : (autonomousClause
                    || numericBoundary
                    || finiteBoundary
                    || postpositive
                    || temporalBoundary
                    || measureBoundary
                    || gerundComplement
                    || deverbalRelative) ? 0 : nominal(next);
            if (end == 0 && next + 1 < categories.length
                    && (category & 0x8000002) != 0
                    && ((categories[next] & 0x10) != 0 || (complements[next] & 0x8000) != 0)
                    && (categories[next + 1] & 0x8000002) != 0) {
                end = (category & 0x8000000) != 0 && ends[next + 1] == next + 2 ? next : ends[next + 1];
            }
            // In "... if any", the phrase runs to the end of the phrase at next + 1.
            if (end == 0 && next + 1 < categories.length
                    && (category & 2) != 0
                    && source.nodes().get(next).hasForm("if")
                    && source.nodes().get(next + 1).hasForm("any")) {
                end = phraseEnds[next + 1];
            }
            // Last fallback. From here, a token with the low bit never ends with 0: it forms at
            // least a one-token phrase.
            if (end == 0 && (category & 1) != 0) end = index + 1;
            // The alternative keeps the longest reading. It takes next's alternative unless a
            // boundary applies, in which case it is just end. An autonomous clause caps it only
            // when next lacks the bits tested here.
            nominalAlternatives[index] = numericBoundary
                    || finiteBoundary
                    || postpositive
                    || temporalBoundary
                    || measureBoundary
                    || gerundComplement
                    || deverbalRelative
                    || (autonomousClause && (categories[next] & 0x881) != 1)
                    ? end
                    : Math.max(end, nominalAlternatives[next]);
            return this.ends[index] = end;
        }
    }
}
