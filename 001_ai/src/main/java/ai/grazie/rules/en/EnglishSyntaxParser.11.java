package ai.grazie.rules.en;

import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

    /**
     * Per-token tables that all share one index, the token position. source.nodes().get(index) and
     * lexemes[index] refer to the same token. Each *Ends entry holds an exclusive end, so a value
     * equal to categories.length reaches the last token.
     */
    static final class Grammar {
        private final int[] categories;
        private final int[] ends;
        private final int[] phraseEnds;
        private final int[] predicateEnds;
        private final int[] clauseEnds;
        private final int[] argumentEnds;
        private final int[] hyphenEnds;
        private final int[] prepositionalEnds;
        private final int[] predicateConjunctions;
        private final int[] finiteHeads;
        private final int[] clauseHeads;
        private final int[] complements;
        private final int[] subjectEnds;
        private final int[] adjunctEnds;
        private final int[] quotedEnds;
        private final int[] supplementEnds;
        private final int[] selectedObjectPredicates;
        private final int[] predicateHeads;
        private final int[] markedClauseHeads;
        private final int[] markedClauseEnds;
        private final int[] clauseContinuations;
        private final int[] predicateContinuations;
        private final int[] argumentListEnds;
        private final int[] selectedArgumentLists;
        private final boolean[] coordinatedArgumentLists;
        private final Lexeme[] lexemes;
        private final boolean[] predicateEvidence;
        private final boolean[] argumentEvidence;
        private final boolean[] objectGaps;
        private final boolean[] selectedPredicates;
        private final boolean[] nominalExclusions;

        private final Tree source;

        // Selects the predicate starting at start and every predicate coordinated with it.
        private void markPredicate(int start) {
            int coordinatedStart = start;
            // The chain only goes through starts whose predicate is already computed and positive.
            // A negative (uncomputed) or zero entry stops it. Checking selectedPredicates first
            // stops a cycle in predicateConjunctions from looping forever.
            while (coordinatedStart >= 0 && predicateEnds[coordinatedStart] > 0 && !selectedPredicates[coordinatedStart]) {
                selectedPredicates[coordinatedStart] = true;
                // Excludes the finite head when there is one, and the start token otherwise.
                nominalExclusions[finiteHeads[coordinatedStart] >= 0 ? finiteHeads[coordinatedStart] : coordinatedStart] = true;
                // A negative conjunction link ends the chain.
                coordinatedStart = predicateConjunctions[coordinatedStart];
            }
        }

        private boolean explicitArgument(int index) {
            // In the last clause && binds tighter than ||, so all of "bit 2 set, span non-empty,
            // last-token test" must hold together. ends[index] > index keeps ends[index] - 1
            // inside this token's own span.
            return argumentEnds[index] > 0 && (argumentEvidence[index] || (categories[index] & 0x80003200) != 0
                    || quotedEnds[index] > 0 || (complements[index] & 0x2000) != 0
                    || (categories[index] & 0x20000000) != 0 || hyphenEnds[index] > 0 || (categories[index] & 2) != 0
                    && ends[index] > index && ((categories[ends[index] - 1] & 0x4000000) != 0
                    || (complements[ends[index] - 1] & 0x20) != 0
                    || ends[index] > index + 1 && (categories[ends[index] - 1] & 5) == 1));
        }

        private boolean transparentArgument(int index) {
            return (categories[index] & 0x40) != 0 && (categories[index] & 0x100005) == 0 && phraseEnds[index] == 0;
        }

        // Returns the end of the predicate starting at index, or 0 if there is none; results are cached in predicateEnds.
        private int predicate(int index) {
            if (predicateEnds[index] >= 0) {
                return predicateEnds[index];
            }
            // Every early exit stores 0 so later lookups skip the checks.
            if (index > 0 && (categories[index - 1] & 0x20000) != 0) {
                predicateEnds[index] = 0;
                return 0;
            }
            int category = categories[index];
            if (nominalBeforeIndependentClause(index)) {
                predicateEnds[index] = 0;
                return 0;
            }
            boolean modalProgressivePrefix = (complements[index] & 0x80000000) != 0 && index > 0
                    && index + 1 < categories.length && (categories[index + 1] & 0x800) != 0
                    && (categories[index - 1] & 0x10000) != 0;
            int predicateEnd;
            // This calls predicate(index + 1) first, so the next token's head, links and evidence
            // are cached before they are copied below. Recursion depth can grow with sentence
            // length.
            if ((category & 0xc0) != 0 && (category & 0x10000) == 0 && predicate(index + 1) > 0
                    && (!independentClause(index + 1) || (complements[index] & 0x80000000) != 0
                    && (complements[index + 1] & 0x4000) != 0 && index + 2 < categories.length
                    && (complements[index + 2] & 0x8000) != 0 && subjectEnds[index + 1] > index + 2
                    || modalProgressivePrefix || index > 0 && (complements[index - 1] & 0x80000000) != 0
                    && (category & 0x100045) == 64 && (categories[index + 1] & 0x800) != 0
                    && predicateEvidence[index + 1]) && ((category & 0x40) != 0 || (categories[index + 1] & 0xa0) != 160
                    || (categories[index + 1] & 0x200800) != 0 || (complements[index + 1] & 0x4000) != 0) && ((category
                    & 0x40) != 0 || (categories[index + 1] & 1) == 0 || (categories[index + 1] & 0x200000) != 0
                    && (predicateEvidence[index + 1] || objectGaps[index + 1]))) {
                // The prefix joins the following predicate and adopts its end, head, continuation
                // and conjunction link. Only the finite head can move to this token.
                predicateEnd = predicateEnds[index + 1];
                predicateHeads[index] = predicateHeads[index + 1];
                predicateContinuations[index] = predicateContinuations[index + 1];
                predicateConjunctions[index] = predicateConjunctions[index + 1];
                finiteHeads[index] = (category & 0x20) != 0 ? index : finiteHeads[index + 1];
                predicateEvidence[index] = predicateEvidence[index + 1] || (category & 0x80) != 0;
                int predicateHead = predicateHeads[index + 1];
                // An inherited object gap survives only if none of the three conditions on this
                // token rules it out.
                objectGaps[index] = objectGaps[index + 1]
                        && ((complements[index] & 0x80000000) == 0 || (complements[predicateHead] & 0x4000) == 0 || infinitiveGap(predicateEnd));
            } else if ((category & 0x24) != 0) {
                predicateEnd = recognizeVerbPredicate(index, category);
            } else {
                predicateEnds[index] = 0;
                return 0;
            }

            // Setting the flag on this token lets the previous token's identical test on its
            // successor see it when that token is processed.
            if ((category & 0x40) != 0 && index + 1 < categories.length
                    && (categories[index + 1] & 0x40200000) != 0) {
                categories[index] |= 0x40000000;
            }
            if (predicateEnd < categories.length && (complements[predicateEnd] & 0x80) != 0
                    && (category & 0x2000000) != 0
                    && (categories[predicateEnd] & 0x40) != 0
                    && argumentEnds[predicateEnd + 1] > 0) {
                predicateEvidence[index] = true;
                predicateEnd = argumentEnds[predicateEnd + 1];
            }
            // Takes in one more token only when no argument starts right after it.
            if (predicateEnd < categories.length && (complements[predicateEnd] & 0x80) != 0
                    && (predicateEnd == index + 1 || predicateEvidence[index] || (complements[index] & 0x100) != 0)
                    && (predicateEnd + 1 == categories.length || argumentEnds[predicateEnd + 1] == 0)) {
                predicateEvidence[index] = true;
                predicateEnd++;
            }
            // Side effect: the predicate after the argument marker is recorded as this verb's
            // selected object and marked selected.
            if (predicateEnd < categories.length && (categories[predicateEnd] & 0x10000000) != 0
                    && argumentEnds[predicateEnd] > 0
                    && (lexemes[index].lexical & 0x2000000) != 0) {
                selectedObjectPredicates[index] = predicateEnd + 1;
                // This can select the embedded predicate before its own end is cached.
                // markPredicate then skips it.
                markPredicate(predicateEnd + 1);
                predicateEnd = argumentEnds[predicateEnd];
                predicateEvidence[index] = true;
            }
            // Only a single-token predicate grows this way, and only before the sentence end or a
            // 0x400000 token.
            if (predicateEnd == index + 1 && predicateEnd < categories.length
                    && (categories[predicateEnd] & 0x10000000) != 0
                    && (predicateEnd + 1 == categories.length || (categories[predicateEnd + 1] & 0x400000) != 0)
                    && lexeme(index).hasFact(65536)) {
                predicateEnd++;
                predicateEvidence[index] = true;
            }
            // These three checks only add evidence. They never move predicateEnd.
            if ((complements[index] & 0x100) != 0
                    && index + 2 < categories.length
                    && (categories[index + 1] & 0x10) != 0
                    && independentClause(index + 2)) {
                predicateEvidence[index] = true;
            }
            if ((complements[index] & 0x100) != 0
                    && index + 1 < categories.length
                    && (categories[index + 1] & 0x40) != 0
                    && (categories[index + 1] & 0x100007) == 0) {
                predicateEvidence[index] = true;
            }
            if ((complements[index] & 0x100) != 0
                    && index + 1 < categories.length
                    && (categories[index + 1] & 0x10000000) != 0
                    && argumentEnds[index + 1] > 0) {
                predicateEvidence[index] = true;
            }
            if (index + 1 < categories.length
                    && (categories[index + 1] & 0x10000000) != 0
                    && argumentEnds[index + 1] > 0) {
                objectGaps[index] = objectGaps[index] || objectGaps[index + 2];
            }
            int supplementEnd = supplementEnds[index + 1];
            if (supplementEnd > index + 1 && supplementEnd < categories.length
                    && (complements[index + 1] & 0x8000) != 0
                    && (index + 2 >= categories.length
                    || subjectEnds[index + 2] <= index + 2
                    || clauseHeads[index + 2] < 0
                    || clauseHeads[index + 2] >= supplementEnd
                    || !predicateEvidence[clauseHeads[index + 2]]
                    || clauseEnds[index + 2] < supplementEnd)
                    && (category & 0x2000000) != 0
                    && argumentEnds[supplementEnd] > 0) {
                // Extensions use Math.max so they never shorten an end already found.
                predicateEnd = Math.max(predicateEnd, argumentEnds[supplementEnd]);
                predicateEvidence[index] = true;
            }
            if ((category & 0x80) != 0 && index + 1 < categories.length) {
                int adverbEnd = adjunctEnds[index + 1];
                if (adverbEnd > index + 1 && adverbEnd < categories.length
                        && (categories[adverbEnd] & 0x40200000) != 0
                        && predicateEnds[adverbEnd] > 0
                        && !independentClause(adverbEnd)) {
                    predicateEnd = Math.max(predicateEnd, predicateEnds[adverbEnd]);
                    predicateEvidence[index] = true;
                    markPredicate(adverbEnd);
                }
            }
            if ((complements[index] & 0x100) != 0
                    && index + 1 < categories.length
                    && adjunctEnds[index + 1] > 0
                    && clauseEnds[index + 2] > 0) {
                predicateEnd = Math.max(predicateEnd, adjunctEnds[index + 1]);
                predicateEvidence[index] = true;
            }
            if ((complements[index] & 0x100) != 0
                    && (category & 0x800) != 0
                    && finiteHeads[index + 1] >= 0
                    && predicateEvidence[index + 1]) {
                predicateEnd = index + 1;
                predicateEvidence[index] = true;
            }
            if (adjunctEnds[predicateEnd] > 0) {
                // The continuation and the prepositional test both read the old predicateEnd. They
                // must run before predicateEnd moves to the adjunct's end.
                if (clauseContinuations[predicateEnd] > 0) {
                    predicateContinuations[index] = clauseContinuations[predicateEnd];
                }
                predicateEvidence[index] = predicateEvidence[index]
                        || prepositionalEnds[predicateEnd] > 0
                        && EnglishLexicalPatterns.allowsPrepositionalComplement(source.nodes().get(index),
                        source.nodes().get(predicateEnd));
                predicateEnd = adjunctEnds[predicateEnd];
                predicateEvidence[index] = predicateEvidence[index]
                        || (complements[index] & 0x100) != 0;
            }
            // Example: with predicateEnd 7, token 7 flagged 0x10, tokens 8 and 9 "so" "on", and
            // adjunctEnds[8] == 10, the end becomes 10.
            if (predicateEnd + 2 < categories.length
                    && (categories[predicateEnd] & 0x10) != 0
                    && lexeme(predicateEnd + 1).lowForm.equals("so")
                    && lexeme(predicateEnd + 2).lowForm.equals("on")
                    && adjunctEnds[predicateEnd + 1] == predicateEnd + 3) {
                predicateEnd += 3;
            }
            // Here "but" is the token at predicateEnd itself. The new end comes from the argument
            // that starts at "also".
            if (predicateEnd + 2 < categories.length
                    && (categories[predicateEnd] & 0x10) != 0
                    && lexeme(predicateEnd).lowForm.equals("but")
                    && lexeme(predicateEnd + 1).lowForm.equals("also")
                    && !independentClause(predicateEnd + 2)
                    && argumentEnds[predicateEnd + 1] > predicateEnd + 2) {
                predicateEnd = argumentEnds[predicateEnd + 1];
            }
            // Skips one token carrying complement bit 0x8000 before looking for a clausal object.
            int quotedEnd = predicateEnd < categories.length && (complements[predicateEnd] & 0x8000) != 0 ? predicateEnd + 1 : predicateEnd;
            int passivePrepositionalEnd = (complements[index] & 2) != 0 && index + 1 < categories.length
                    && (categories[index + 1] & 0x100000) != 0 ? phraseEnds[index + 2] : 0;
            int verbPrepositionalEnd = (complements[index] & 2) != 0 && index + 1 < categories.length
                    ? prepositionalEnds[index + 1] : 0;
            if (verbPrepositionalEnd > index + 2
                    && verbPrepositionalEnd + 1 < categories.length
                    && (categories[verbPrepositionalEnd] & 0x1000) != 0
                    && quotedEnds[verbPrepositionalEnd + 1] > 0) {
                predicateEnd = Math.max(predicateEnd, quotedEnds[verbPrepositionalEnd + 1]);
                predicateEvidence[index] = true;
            }
            boolean passiveClausalObject = passivePrepositionalEnd > index + 2
                    && passivePrepositionalEnd < categories.length
                    && (categories[passivePrepositionalEnd] & 0x1000) != 0
                    && clauseHeads[passivePrepositionalEnd] > passivePrepositionalEnd
                    && subjectEnds[passivePrepositionalEnd + 1] > passivePrepositionalEnd + 1
                    && !objectGaps[clauseHeads[passivePrepositionalEnd]];
            // For a passive clausal object, the clause is looked up after the prepositional phrase
            // instead.
            if (passiveClausalObject) {
                quotedEnd = passivePrepositionalEnd;
            }
            if ((complements[index] & 2) != 0
                    && ((complements[index] & 0x200) != 0 || passiveClausalObject)
                    && quotedEnd < categories.length
                    && (categories[quotedEnd] & 0x80001000) != 0) {
                // A marked clause takes precedence over the plain clause at the same position.
                int selectedClauseStart = markedClauseHeads[quotedEnd] >= 0
                        ? markedClauseHeads[quotedEnd] : clauseHeads[quotedEnd];
                int selectedClauseEnd = markedClauseHeads[quotedEnd] >= 0
                        ? markedClauseEnds[quotedEnd] : clauseEnds[quotedEnd];
                if (selectedClauseStart >= quotedEnd
                        && finiteHeads[selectedClauseStart] >= 0
                        && predicateEvidence[selectedClauseStart]
                        && selectedClauseEnd > quotedEnd) {
                    // The chosen clause is written back at quotedEnd so later lookups there see
                    // this choice.
                    clauseHeads[quotedEnd] = selectedClauseStart;
                    clauseEnds[quotedEnd] = selectedClauseEnd;
                    if (passiveClausalObject) {
                        complements[quotedEnd] &= ~0x80000;
                    }
                    markPredicate(selectedClauseStart);
                    predicateEnd = Math.max(predicateEnd, selectedClauseEnd);
                    predicateEvidence[index] = true;
                    objectGaps[index] = objectGaps[index]
                            && (complements[index] & 0x200) != 0;
                }
            }

            // A hyphenated span is skipped, so the word after it is treated as the first following
            // token.
            int nominalStart = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
            // An "about" phrase that ends exactly at predicateEnd, not followed by a subordinator,
            // clears the object gap.
            if ((lexemes[index].lexical & 0x10000000) != 0
                    && nominalStart + 1 < categories.length
                    && lexeme(nominalStart).lowForm.equals("about")
                    && !lexemes[nominalStart + 1].subordinator
                    && prepositionalEnds[nominalStart] > nominalStart + 1
                    && prepositionalEnds[nominalStart] == predicateEnd) {
                objectGaps[index] = false;
            }
            if ((complements[index] & 2) != 0
                    && nominalStart < categories.length
                    && (categories[nominalStart] & 0x80001000) != 0
                    && coordinatedArgumentLists.length > 0
                    && coordinatedArgumentLists[nominalStart]) {
                selectedArgumentLists[index] = nominalStart;
                predicateEnd = Math.max(predicateEnd, argumentListEnds[nominalStart]);
                predicateEvidence[index] = true;
            }
            // This can shorten the predicate, unlike the Math.max steps. It cuts the end back to
            // nominalStart so an independent clause starting there is not swallowed.
            if (!modalProgressivePrefix
                    && (complements[index] & 0x42) == 0
                    && nominalStart < categories.length
                    && ((category & 0x2000000) == 0
                    || !predicateEvidence[index]
                    || index > 0
                    && (complements[index - 1] & 0x80000000) != 0
                    && (complements[index] & 0x4000) != 0
                    || (categories[nominalStart] & 0x10000) != 0
                    && clauseHeads[nominalStart] >= 0
                    && finiteHeads[clauseHeads[nominalStart]] >= 0
                    && (categories[finiteHeads[clauseHeads[nominalStart]]] & 0x80) != 0)
                    && independentClause(nominalStart)
                    && !temporalArgument(nominalStart)
                    && (nominalStart + 1 >= categories.length
                    || (category & 0x2000000) == 0
                    || (categories[nominalStart] & 0x400) == 0
                    || (complements[nominalStart + 1] & 0x80) == 0)
                    && (index <= 1
                    || (categories[index] & 0x200000) == 0
                    || (categories[index - 1] & 0x40) == 0
                    || (complements[index - 2] & 0x8000) == 0
                    || (categories[nominalStart] & 0x400) == 0
                    || nominalStart + 1 >= categories.length
                    || (categories[nominalStart + 1] & 0x100000) == 0)
                    && (predicateEvidence[clauseHeads[nominalStart]]
                    || finiteHeads[clauseHeads[nominalStart]] >= 0
                    && (categories[finiteHeads[clauseHeads[nominalStart]]] & 0x80) != 0)) {
                predicateEnd = nominalStart;
            }
            // Coordination is extended after any cut back, so it starts from the final end.
            predicateEnd = extendPredicateCoordination(index, category, predicateEnd);
            if ((complements[index] & 0x100) != 0
                    && (predicateEnd == index + 1 || predicateConjunctions[index] >= 0)
                    && (predicateEnd == categories.length || (categories[predicateEnd] & 0x400010) != 0)) {
                predicateEvidence[index] = true;
            }
            // The result is cached only here. Recursive calls made above cannot see this token's
            // end while it is being built.
            predicateEnds[index] = predicateEnd;
            return predicateEnd;
        }
    }
}
