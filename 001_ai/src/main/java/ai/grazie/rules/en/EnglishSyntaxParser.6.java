package ai.grazie.rules.en;

import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

    /**
     * Parallel per-token arrays indexed by token position, where categories.length is the token
     * count. In the methods below, end arrays use 0 for none, and head arrays use a negative value
     * for none.
     */
    static final class Grammar {
        private final int[] categories;
        private final int[] ends;
        private final int[] phraseEnds;
        private final int[] predicateEnds;
        private final int[] nominalAlternatives;
        private final int[] retainedNominalEnds;
        private final int[] clauseEnds;
        private final int[] argumentEnds;
        private final int[] hyphenEnds;
        private final int[] prepositionalEnds;
        private final int[] predicateConjunctions;
        private final int[] finiteHeads;
        private final int[] clauseHeads;
        private final int[] complements;
        private final int[] subjectEnds;
        private final int[] adjectiveEnds;
        private final int[] lastConjuncts;
        private final int[] slashEnds;
        private final int[] recipientEnds;
        private final int[] objectBareHeads;
        private final int[] selectedObjectPredicates;
        private final int[] opaqueEnds;
        private final int[] markedClauseEnds;
        private final int[] clauseContinuations;
        private final Lexeme[] lexemes;
        private final boolean[] nominalBoundaries;
        private final boolean[] predicateEvidence;
        private final boolean[] selectedPredicates;
        private final boolean[] markedBarePredicates;
        private final boolean[] nominalExclusions;

        /**
         * The checks run in order on the same token, and later tests see bits that earlier steps
         * set or cleared. For example, 8 set at line 56 is tested at line 113. Only
         * categories[index] and complements[index] are written.
         */
        private void recoverProductionReadings(int index, Tree tree) {
            int count = categories.length;

            if (lexemes[index].hasPos(256L) && (complements[index] & 2) == 0 && index > 0 && (categories[index - 1] & 1) != 0) {
                recoverParticipialModifier(index, tree);
            }

            if (((categories[index] & 8) != 0 || (complements[index] & 0x2000) != 0) && index > 0 && (categories[index - 1] & 0x804) != 0 && standaloneDemonstrative(lexeme(index).lowForm) && (index + 1 == count || (categories[index + 1] & 0x400000) != 0 || (categories[index + 1] & 0x10008) != 0 && independentClause(index + 1))) {
                // The mask 0x7fffeff7 clears 0x80000000, 0x1000 and 8 before 0x400 and 0x200 are
                // set.
                categories[index] = categories[index] & 0x7fffeff7 | 0x400 | 0x200;
                complements[index] &= ~0x2000;
            }
            if (enumerationTail(index) && (index + 1 == count || (categories[index + 1] & 0x400000) != 0 || independentClause(index + 1))) {
                // Replaces the whole category with 64, discarding any bits adjusted above.
                categories[index] = 64;
            }

            if ((categories[index] & 0x80000000) != 0 && !lexeme(index).lowForm.equals("that") && index + 1 < count && (categories[index + 1] & 1) != 0 && (index <= 1 || (complements[index - 1] & 0x8000) == 0 || (categories[index - 2] & 1) == 0 || (categories[index + 1] & 0x8000) == 0) && phraseEnds[index + 1] > index + 1 && phraseEnds[index + 1] < count && independentClause(phraseEnds[index + 1])) {
                categories[index] |= 8;
            }

            if (index + 2 < count && (categories[index] & 0x4000000) != 0 && lexemes[index + 1].subjectEmphasis && (categories[index + 2] & 0x800) != 0 && predicateEvidence[index + 2]) {
                categories[index] &= ~0x8024;
            }

            if ((complements[index] & 0x40000) != 0 && index + 2 < count && (complements[index + 1] & 0x8000) != 0 && (categories[index + 2] & 0x10) != 0 && lexeme(index).lowForm.equals("once")) {
                categories[index] = categories[index] & ~0x100025 | 0x40;
                complements[index] &= ~0x40000;
            }

            if (index > 0 && index + 1 < count && lexemes[index].subjectEmphasis && (categories[index] & 0x408) != 0 && (categories[index - 1] & 0x80) != 0 && (categories[index + 1] & 0x200100) != 0 && predicateEnds[index + 1] > index + 1) {
                categories[index] = categories[index] & ~0x10608 | 0x40;
            }

            if (lexemes[index].objectOnlyPronoun && index > 0 && index + 1 < count && (categories[index - 1] & 0x2000000) != 0 && ((categories[index + 1] & 0x100000) != 0 || (complements[index + 1] & 0x80) != 0)) {
                categories[index] &= ~0x10000;
            }

            if (lexemes[index].reflexivePronoun && index > 0 && index + 2 < count && (categories[index - 1] & 0x400) != 0 && (categories[index + 1] & 0x10) != 0 && independentClause(index + 2)) {
                categories[index] = categories[index] & ~0x10600 | 0x40;
            }

            if (index > 0 && index + 1 < count && (categories[index - 1] & 0x80) != 0 && lexeme(index).lowForm.equals("please") && (categories[index + 1] & 0x409) != 0) {
                categories[index] &= ~0x40;
            }

            if (prepositionRelative(index) && index + 1 < count && clauseHeads[index + 1] >= 0 && subjectEnds[index + 1] > index + 1) {
                categories[index] = categories[index] & ~8 | 0x400;
            }

            if (index > 1 && index + 1 < count && lexemes[index - 1].objectOnlyPronoun && (categories[index - 2] & 0x100000) != 0 && lexeme(index).lowForm.equals("that") && finiteHeads[index + 1] >= 0 && predicateEvidence[index + 1]) {
                complements[index] |= 0x80000;
            }

            if (index > 0 && index + 1 < count && lexemes[index].postpositiveOther && lexeme(index + 1).lowForm.equals("than") && postpositiveIndefinite(index - 1)) {
                categories[index] = categories[index] & ~0x40 | 2;
            }

            if (lexemes[index].unknownWord && index > 1 && index + 1 < count && (categories[index - 1] & 0x10) != 0 && (categories[index + 1] & 1) != 0 && (categories[index - 2] & 0x802) != 0) {
                categories[index] |= 2;
            }

            // argumentEnds[index + 1] is read even when index is the last token.
            if (lexemes[index].unknownWord && index > 0 && (lexeme(index - 1).lowForm.equals("please") || (categories[index - 1] & 0x10000000) != 0) && argumentEnds[index + 1] > 0) {
                categories[index] = categories[index] & ~1 | 4 | 0x200000;
            }

            if (index > 0 && index + 1 < count && (categories[index - 1] & 0x200000) != 0 && (complements[index - 1] & 0x4000) == 0 && (categories[index + 1] & 0x200000) != 0 && predicateEvidence[index + 1] && (lexemes[index].forms & 0x200) != 0 && (!omittedRelative(index + 2) || clauseHeads[index + 2] >= 0 && (complements[clauseHeads[index + 2]] & 0x4000) != 0)) {
                // Replaces the whole category with 16, not just some bits.
                categories[index] = 16;
                complements[index] &= ~0x10;
            }

            if ((complements[index] & 0x80000000) != 0 && index + 1 < count && (complements[index + 1] & 0x4000) != 0 && phraseEnds[index + 1] == 0 && predicateEnds[index + 1] > 0) {
                categories[index] |= 0x80;
            }

            if (index + 1 < count && (categories[index] & 8) != 0 && (categories[index + 1] & 0x10000) != 0 && lexeme(index).hasFact(32) && omittedRelative(index + 1)) {
                categories[index] = categories[index] & ~8 | 1 | 0x400 | 0x200;
            }

            if (index > 1 && index + 1 < count && (categories[index] & 0x20) != 0 && (categories[index - 1] & 2) != 0 && (categories[index - 2] & 8) != 0 && prepositionalEnds[index + 1] > index + 1 && hasPos(index, 1L) && lexeme(index).hasFact(2048) && lexeme(index - 1).hasFact(4096)) {
                categories[index] = categories[index] & ~0x8124 | 1;
            }

            // Reads ends[index + 1] with no index + 1 < count check, so ends must have an entry at
            // count.
            if (index > 0 && (categories[index - 1] & 1) != 0 && (lexemes[index].lexical & 0x80) != 0 && ends[index + 1] == 0) {
                categories[index] &= ~0x202;
                // Clears only 0x40000000.
                complements[index] &= 0xbfffffff;
            }
        }

        private void recognizePrepositional(int index, int nextComma) {
            int count = categories.length;

            if ((categories[index] & 0x100000) != 0) {
                // Reads prepositionalEnds and argumentEnds at index + 1 and higher positions.
                // Those entries must already hold their results when index is processed, and
                // argumentEnds and prepositionalEnds need an entry at index + 1 even for the last
                // token.
                prepositionalEnds[index] = Math.max(argumentEnds[index + 1], prepositionalEnds[index + 1]);
                // For "as well as", the span is the one already computed for the second "as".
                if (index + 2 < count && lexeme(index).lowForm.equals("as") && lexeme(index + 1).lowForm.equals("well") && lexeme(index + 2).lowForm.equals("as")) {
                    prepositionalEnds[index] = prepositionalEnds[index + 2];
                }
                if (index + 2 < count && (complements[index + 1] & 0x200000) != 0 && (complements[index + 2] & 0x10000000) != 0 && argumentEnds[index + 2] > index + 2) {
                    prepositionalEnds[index] = Math.max(prepositionalEnds[index], argumentEnds[index + 2]);
                }
                if (markedClauseEnds[index + 1] > 0) {
                    // Overrides both maxima above, even when it is shorter.
                    prepositionalEnds[index] = markedClauseEnds[index + 1];
                }

                // Skips one extra token when the token after the preposition has bit 8.
                int start = index + 1 < count && (categories[index + 1] & 8) != 0 ? index + 2 : index + 1;
                int longerNominal = nominalAlternatives[start];
                // The decimal constant equals 0x4008000, so the token before longerNominal must
                // carry both of those bits, not just one.
                boolean extendedNominal = longerNominal > start + 1 && longerNominal < count && index > 0 && (categories[index - 1] & 1) != 0 && (categories[longerNominal - 1] & 0x4008000) == 67141632 && (categories[longerNominal - 2] & 0x4000) != 0 && prepositionalEnds[longerNominal] > longerNominal && prepositionalEnds[longerNominal] < count && (complements[prepositionalEnds[longerNominal]] & 0x8000) != 0 && independentClause(prepositionalEnds[longerNominal] + 1);
                if (extendedNominal) {
                    prepositionalEnds[index] = prepositionalEnds[longerNominal];
                    retainedNominalEnds[start] = Math.max(retainedNominalEnds[start], longerNominal);
                    // -1 and 0 are the "none" values for clause heads and for end positions
                    // respectively.
                    clauseHeads[start] = -1;
                    clauseEnds[start] = 0;
                    subjectEnds[start] = 0;
                }

                int nextHead = ends[start] - 1;
                // Each decimal constant equals its mask: 75497472 is 0x4800000, 8388610 is
                // 0x800002 and 1073758208 is 0x40004000. So each of those clauses means "not all
                // of these bits are set". If ends[start] is 0, nextHead becomes -1, and the
                // nextHead > start test rejects it before any array read.
                if (!extendedNominal && nextHead > start && clauseHeads[nextHead] > nextHead && finiteHeads[clauseHeads[nextHead]] >= 0 && predicateEvidence[clauseHeads[nextHead]] && agrees(nextHead, finiteHeads[clauseHeads[nextHead]]) && ((categories[nextHead] & 0x4800000) != 75497472 || (categories[nextHead - 1] & 0x800002) != 8388610 || (categories[clauseHeads[nextHead]] & 1) == 0 || predicateEnds[clauseHeads[nextHead]] != clauseHeads[nextHead] + 1 || (complements[clauseHeads[nextHead] + 1] & 0x8000) == 0) && ((categories[clauseHeads[nextHead]] & 0x4008000) != 67141632 || predicateConjunctions[clauseHeads[nextHead]] != clauseHeads[nextHead] + 2 || (categories[clauseHeads[nextHead] + 1] & 0x10) == 0) && ((categories[clauseHeads[nextHead]] & 0x100000) == 0 || prepositionalEnds[clauseHeads[nextHead]] <= 0) && ((complements[clauseHeads[nextHead]] & 0x40004000) != 1073758208 || prepositionalEnds[clauseHeads[nextHead] + 1] <= 0) && (categories[start] & 0x8000000) == 0) {
                    int afterComma = nextComma + 1;
                    // Continues after the comma only if the comma lies strictly between start and
                    // nextHead and the token after it, or the one after that, belongs to the same
                    // clause head with a subject running past nextHead. Otherwise it continues at
                    // nextHead. afterComma is only read once those range tests pass.
                    clauseContinuations[index] = nextComma > start && nextComma < nextHead && (clauseHeads[afterComma] == clauseHeads[nextHead] && subjectEnds[afterComma] > nextHead || (categories[afterComma] & 0x40) != 0 && afterComma + 1 < nextHead && nominalAlternatives[afterComma] > nextHead && clauseHeads[afterComma + 1] == clauseHeads[nextHead] && subjectEnds[afterComma + 1] > nextHead) ? afterComma : nextHead;
                }

                if (nextHead > start && clauseHeads[nextHead] > nextHead && predicateEvidence[clauseHeads[nextHead]]) {
                    // Walk back over the pre-head modifiers to the start of the subject phrase.
                    int subjectHead = nextHead;
                    while (subjectHead > start && (categories[subjectHead - 1] & 0x8000002) == 2) subjectHead--;
                    if ((categories[subjectHead - 1] & 0x4000000) != 0 && ((complements[nextHead] & 0x20) != 0 || subjectHead < nextHead)) {
                        if (finiteHeads[clauseHeads[nextHead]] >= 0 && agrees(nextHead, finiteHeads[clauseHeads[nextHead]])) {
                            nominalBoundaries[subjectHead] = true;
                            markPredicate(clauseHeads[nextHead]);
                        }
                    }
                }

                int head = clauseHeads[index + 1];
                // "as" qualifies only when it is not preceded by "such" and not followed by "for".
                if (head >= 0 && (predicateEvidence[head] || finiteHeads[head] >= 0 && (categories[finiteHeads[head]] & 1) == 0) && subjectEnds[index + 1] > index + 1 && ((lexemes[index].forms & 1) == 0 || !objectAsPredicative(index) && !fixedAsPreposition(index)) && (!lexeme(index).lowForm.equals("as") || (index <= 0 || !lexeme(index - 1).lowForm.equals("such")) && (index + 1 >= count || !lexeme(index + 1).lowForm.equals("for"))) && lexeme(index).hasFact(128)) {
                    // The mask 0xfbcfbed8 clears 0x4000000, 0x200000, 0x100000, 0x4000, 0x100,
                    // 0x20, 4, 2 and 1, then sets 0x1000. Because 0x100000 is cleared, the token
                    // no longer passes the test that opens this block, so its prepositional end is
                    // reset to 0 below.
                    categories[index] = categories[index] & 0xfbcfbed8 | 0x1000;
                    prepositionalEnds[index] = 0;
                    markPredicate(head);
                }
            }
        }

        private void recognizeObjectBoundaries(int index) {
            int count = categories.length;

            // Takes the next token if it has its own recipient end. Otherwise takes the later of
            // index + 1 and lastConjuncts[index], so a lastConjuncts of 0 falls back to index + 1.
            int recipient = recipientEnds[index + 1] > 0 ? index + 1 : Math.max(index + 1, lastConjuncts[index]);
            int recipientLimit = transparentArgument(index) ? argumentEnds[index] : phraseEnds[index];
            if ((complements[index] & 0x10) == 0 && recipientEnds[recipient] <= recipientLimit) recipientEnds[index] = recipientEnds[recipient];

            // Read before the index + 1 < count test, so ends needs an entry at count here as
            // well.
            int second = ends[index + 1];
            if (index + 1 < count && (categories[index] & 0x401) != 0 && argumentEnds[index + 1] > 0 && ((categories[index] & 0x4000400) != 0 || (categories[index] & 4) == 0 && (categories[index + 1] & 0x408) != 0) && (explicitArgument(index + 1) || (categories[index] & 0x4000400) != 0 && ((complements[index + 1] & 0x20) != 0 || second > index + 1 && (categories[second - 1] & 0x4000000) != 0)) && !omittedRelative(index + 1)) {
                recipientEnds[index] = index + 1;
            }

            int bare = objectBareHeads[Math.max(index + 1, Math.max(opaqueEnds[index], hyphenEnds[index]))];
            if (bare > 0 && bare <= phraseEnds[index] && ((complements[index] & 0x10) == 0 || (categories[bare - 1] & 0x4000000) == 0)) objectBareHeads[index] = bare;
            if (index + 1 < count && (categories[index] & 0x401) != 0 && (categories[index + 1] & 0x40200000) != 0 && predicateEnds[index + 1] > 0) objectBareHeads[index] = index + 1;
        }

        private void selectComplementBoundaries() {
            int count = categories.length;
            // Running maximum of predicateEnds over tokens with complement 0x400. It only grows,
            // so every later token below it stays a candidate.
            int resultativeEnd = 0;

            // Stops at count - 2, so start = index + 1 is always a valid token.
            for (int index = 0; index + 1 < count; index++) {
                if ((complements[index] & 0x400) != 0) resultativeEnd = Math.max(resultativeEnd, predicateEnds[index]);
                int start = index + 1;
                if (start < resultativeEnd && (categories[index] & 1) != 0 && (categories[start] & 0x800) == 0 && adjectiveEnds[start] > 0 && (adjectiveEnds[start] >= phraseEnds[start] || adjectiveEnds[start] < count && finiteHeads[adjectiveEnds[start]] >= 0 && predicateEvidence[adjectiveEnds[start]])) nominalExclusions[start] = true;
                if ((complements[index] & 8) != 0 && (categories[index] & 0x20) != 0 && clauseHeads[start] < 0 && phraseEnds[start] > start && (categories[start] & 8) != 0) {
                    int core = start + 1;
                    if (core + 1 < count && (categories[core] & 1) != 0 && adjectiveEnds[core + 1] > 0 && adjectiveEnds[core + 1] >= phraseEnds[core + 1]) nominalExclusions[core + 1] = true;
                }
            }
        }

        private void selectNominalBoundaries() {
            int count = categories.length;
            // -1 means no pending preposition. The value is set by the latest token with 0x100000,
            // and cleared by a 0x400010 token, by an excluded token, or once a boundary uses it.
            int selectedPreposition = -1;

            for (int index = 0; index < count; index++) {
                if (nominalExclusions[index] || (categories[index] & 1) == 0) {
                    int predicate = objectBareHead(index);
                    int afterName = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
                    if (predicate > afterName && (categories[afterName] & 0x80001000) == 0) selectedObjectPredicates[index] = predicate;
                    // Follows a chain of predicates, stepping to the next token when bit
                    // 0x40000000 is set and through predicateConjunctions otherwise. The walk
                    // stops at a negative index or at a token already in markedBarePredicates, so
                    // a revisited link cannot loop forever.
                    for (int candidate = predicate; candidate >= 0 && !markedBarePredicates[candidate]; ) {
                        markedBarePredicates[candidate] = true;
                        nominalExclusions[candidate] = true;
                        selectedPredicates[candidate] = true;
                        candidate = (categories[candidate] & 0x40000000) != 0 ? candidate + 1 : predicateConjunctions[candidate];
                    }
                }
                if (index > 0 && (categories[index - 1] & 0x4000000) != 0) {
                    int end = slashEnds[index];
                    // An end equal to count counts as the sentence end.
                    if (end > 0 && (end == count || (categories[end] & 0x500010) != 0)) nominalBoundaries[index] = true;
                    boolean subjectStart = (categories[index] & 0x4080808) != 0 || hyphenEnds[index] > 0 || (complements[index] & 0x20) != 0 || (categories[index] & 2) != 0 && ends[index] > index && ((categories[ends[index] - 1] & 0x4000000) != 0 || (complements[ends[index] - 1] & 0x20) != 0);
                    if (selectedPreposition >= 0 && subjectStart && clauseHeads[index] >= 0 && predicateEvidence[clauseHeads[index]]) {
                        nominalBoundaries[index] = true;
                        markPredicate(clauseHeads[index]);
                        selectedPreposition = -1;
                    }
                    end = ends[index];
                    // Uses > 0 rather than >= 0 because the token before selectedPreposition is
                    // read.
                    if (selectedPreposition > 0 && (categories[selectedPreposition - 1] & 0x2000000) != 0 && ((categories[selectedPreposition - 1] & 0x801) != 1 || nominalExclusions[selectedPreposition - 1]) && (categories[index] & 0x4000000) != 0 && end > index && end < count && (complements[end] & 0x80000) != 0 && clauseEnds[end] > 0) {
                        nominalBoundaries[index] = true;
                        selectedPreposition = -1;
                    }
                }
                if ((categories[index] & 0x100000) != 0) selectedPreposition = index;
                else if ((categories[index] & 0x400010) != 0 || nominalExclusions[index]) selectedPreposition = -1;
            }
        }
    }
}
