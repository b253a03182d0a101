package ai.grazie.rules.en;

public final class EnglishSyntaxParser {

    /**
     * Every array here is indexed by token position, and categories.length is used as the token
     * count for bounds checks. In the head arrays a negative value means "none", while end arrays
     * hold exclusive positions.
     */
    static final class Grammar {

        private final int[] categories;

        private final int[] phraseEnds;

        private final int[] predicateEnds;

        private final int[] clauseEnds;

        private final int[] argumentEnds;

        private final int[] prepositionalEnds;

        private final int[] finiteHeads;

        private final int[] clauseHeads;

        private final int[] complements;

        private final int[] subjectEnds;

        private final int[] adjunctEnds;

        private final int[] adjectiveEnds;

        private final int[] supplementEnds;

        private final int[] relativeHeads;

        private final int[] markedClauseHeads;

        private final int[] markedClauseEnds;

        private final Lexeme[] lexemes;

        private final boolean[] predicateEvidence;

        private final boolean[] objectGaps;

        private final boolean[] selectedPredicates;

        private final boolean[] nominalExclusions;

        private boolean fixedAsPreposition(int index) {
            // Every alternative but the last reads index + 1 and index + 2, so a match needs two
            // tokens after index. A sentence-final "X of" therefore returns false even though the
            // "of" test alone needs only one token.
            if (index + 2 >= categories.length) return false;
            String next = lexeme(index + 1).lowForm;
            String last = lexeme(index + 2).lowForm;
            return next.equals("part") && last.equals("of")
                    || next.equals("a") && last.equals("whole")
                    || next.equals("much") && last.equals("as") && !independentClause(index + 3)
                    || next.equals("of")
                    || next.equals("well") && last.equals("as")
                    || index > 1 && lexeme(index - 1).lowForm.equals("well") && lexeme(index - 2).lowForm.equals("as");
        }

        private boolean objectAsPredicative(int index) {
            // The bounds cover the reads at index - 2 and index + 1.
            return index > 1 && index + 1 < categories.length
                    && (categories[index] & 0x100000) != 0
                    && ((lexemes[index - 2].lexical & 0x20000000) != 0 && (categories[index - 1] & 0x409) != 0
                    || (lexemes[index - 1].lexical & 0x20000000) != 0 && (categories[index - 2] & 0x10000000) != 0)
                    && (categories[index + 1] & 8) != 0;
        }

        // Decides whether the token at index opens, heads or belongs to a clause and records its span.
        private void clause(int index) {
            // Each branch below either returns or falls through to a more general case. Moving a
            // branch changes which analysis wins for the same token.
            if (nominalBeforeIndependentClause(index)) return;
            int forms = lexemes[index].forms;
            if ((forms & 1) != 0 && (objectAsPredicative(index) || fixedAsPreposition(index))) return;
            // The index <= N tests skip the lookback conditions near the sentence start, so the
            // bit tests run only on tokens that exist.
            if ((forms & 1) != 0 && index > 0 && index + 1 < categories.length
                    && (categories[index - 1] & 3) == 1
                    && !predicateEvidence[index - 1]
                    && (index <= 2 || (categories[index - 2] & 0x2000000) == 0)
                    && (index <= 3 || (categories[index - 3] & 0x2000000) == 0
                    || (categories[index - 2] & 0xa) == 0)
                    && (categories[index + 1] & 8) != 0 && subjectEnds[index + 1] > index + 1) {
                int end = subjectEnds[index + 1];
                int relative = relativeHeads[end - 1];
                // The relative head recorded at the subject's last token must start right at the
                // subject end. The relative < length test guards the finiteHeads read.
                if (relative == end && relative < categories.length && finiteHeads[relative] >= 0
                        && predicateEvidence[relative]
                        && predicateEnds[relative] > relative
                        && (predicateEnds[relative] == categories.length
                        || (categories[predicateEnds[relative]] & 0x400000) != 0)) {
                    // The relative head is now the clause head of index + 1, so its entry is
                    // cleared to keep it from being taken as a relative clause again.
                    relativeHeads[end - 1] = -1;
                    clauseHeads[index + 1] = relative;
                    clauseEnds[index + 1] = predicateEnds[relative];
                    markPredicate(relative);
                }
                int head = clauseHeads[index + 1];
                if (head > index + 1 && finiteHeads[head] >= 0 && !independentClause(clauseEnds[index + 1])) {
                    // Since & binds tighter than |, this clears 0x1000 and then sets 0x100000. The
                    // same idiom recurs below.
                    categories[index] = categories[index] & ~0x1000 | 0x100000;
                    prepositionalEnds[index] = end;
                    return;
                }
            }
            if ((forms & 2) != 0 && index > 0 && index + 3 < categories.length
                    && (categories[index - 1] & 1) != 0
                    && (categories[index + 1] & 2) != 0
                    && (categories[index + 2] & 0x801) == 2049
                    && (complements[index + 3] & 8) != 0
                    && adjectiveEnds[index + 4] > index + 4) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                prepositionalEnds[index] = index + 3;
                return;
            }
            if ((categories[index] & 8) != 0 && index + 2 < categories.length
                    && lexemes[index + 1].comparative
                    && (categories[index + 2] & 8) != 0
                    && clauseHeads[index + 2] >= 0
                    && subjectEnds[index + 2] > index + 2) {
                // The clause of the token two ahead is taken over here, and markClause(index + 2)
                // is called after copying its span.
                clauseHeads[index] = clauseHeads[index + 2];
                clauseEnds[index] = clauseEnds[index + 2];
                markClause(index + 2);
                return;
            }
            if (index > 0 && index + 2 < categories.length && (complements[index - 1] & 0x4000) != 0
                    && lexeme(index).lowForm.equals("as") && (categories[index + 1] & 2) != 0
                    && (complements[index + 2] & 0x8000) != 0) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                prepositionalEnds[index] = index + 2;
                return;
            }
            if ((complements[index] & 0x40000) != 0 && index + 2 < categories.length
                    && lexemes[index + 1].temporalAdverb && independentClause(index + 2)) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                // The 0x40000 flag is dropped so the complement paths below do not treat this
                // token again.
                complements[index] &= ~0x40000;
                prepositionalEnds[index] = index + 2;
                return;
            }
            int questionEnd = phraseEnds[index];
            // As a signed int 0x80000008 is -2147483640, so this requires both the top bit and bit
            // 0x8.
            if ((categories[index] & 0x80000008) == -2147483640 && !lexeme(index).lowForm.equals("that")
                    && questionEnd > index + 1 && questionEnd < categories.length
                    && clauseHeads[questionEnd] >= 0
                    && subjectEnds[questionEnd] > questionEnd
                    && finiteHeads[clauseHeads[questionEnd]] >= 0
                    && (independentClause(questionEnd) || agrees(subjectEnds[questionEnd] - 1,
                    finiteHeads[clauseHeads[questionEnd]]))) {
                clauseHeads[index] = clauseHeads[questionEnd];
                clauseEnds[index] = clauseEnds[questionEnd];
                markClause(questionEnd);
                return;
            }
            // This must run before relative is computed, because relative reads the 0x80000 flag
            // set here.
            if (index > 0 && (categories[index - 1] & 1) != 0
                    && ((forms & 0x20) != 0 || (forms & 0x40) != 0 && (complements[index - 1] & 0x800) != 0)) {
                complements[index] |= 0x80000;
            }
            boolean relative = (complements[index] & 0x80000) != 0;
            boolean subordinator = !relative && (lexemes[index].subordinator
                    && ((forms & 0x10) == 0 || (complements[index] & 0x40000) != 0)
                    && ((forms & 1) == 0
                    || (index <= 0 || !lexeme(index - 1).lowForm.equals("such"))
                    && (index + 1 >= categories.length || !lexeme(index + 1).lowForm.equals("for")))
                    || index > 0 && (forms & 4) != 0 && (complements[index - 1] & 0x8000) == 0
                    && independentClause(index + 1));
            boolean relativeSubject = relative && index > 0
                    && ((categories[index - 1] & 0x401) != 0
                    || index > 1 && (complements[index - 1] & 0x8000) != 0
                    && (categories[index - 2] & 0x401) != 0);
            // 0x80010000 is -2147418112 and 0x4000400 is 67109888, so each test needs both bits.
            // When index + 1 >= length the whole condition is true, so the final fall-through only
            // runs with index + 1 in range.
            if (!relativeSubject && ((categories[index] & 0x80010000) != -2147418112
                    || index != 0 && (categories[index - 1] & 0x101004) == 0)
                    || index + 1 >= categories.length
                    || ((categories[index + 1] & 0x8000) == 0 || !predicateEvidence[index + 1]
                    && (clauseHeads[index + 1] < 0 || subjectEnds[index + 1] <= index + 1
                    || finiteHeads[clauseHeads[index + 1]] < 0
                    || agrees(subjectEnds[index + 1] - 1, finiteHeads[clauseHeads[index + 1]])))
                    && (!relativeSubject || (categories[index - 1] & 0x4000400) != 67109888
                    || finiteHeads[index + 1] < 0 || !agrees(index - 1, finiteHeads[index + 1]))) {
                if (relative || (complements[index] & 0x40000) != 0) {
                    int clauseStart = index + 1;
                    int head = gapClauseHead(clauseStart, relativeSubject);
                    if (head >= 0) {
                        // The subject span of the gap clause ends at its head, and
                        // predicateEvidence is forced on before markPredicate runs.
                        subjectEnds[clauseStart] = head;
                        clauseHeads[clauseStart] = head;
                        clauseEnds[clauseStart] = predicateEnds[head];
                        predicateEvidence[head] = true;
                        markPredicate(head);
                        if (!relative) {
                            // For a non-relative gap clause this undoes the prepositional reading:
                            // it clears 0x100000, sets 0x1000 and resets the span to 0.
                            categories[index] = categories[index] & ~0x100000 | 0x1000;
                            prepositionalEnds[index] = 0;
                        }
                    }
                }
                int start = index + 1;
                // The start + 2 < length test guards the reads at start + 1 and start + 2.
                if (subordinator && !lexeme(index).lowForm.equals("as") && start + 2 < categories.length
                        && (categories[start] & 2) != 0 && (complements[start + 1] & 0x8000) != 0
                        && clauseHeads[start + 2] >= 0 && subjectEnds[start + 2] > start + 2) {
                    markedClauseHeads[index] = start;
                    markedClauseEnds[index] = start + 1;
                    clauseHeads[index] = clauseHeads[start + 2];
                    clauseEnds[index] = clauseEnds[start + 2];
                    // This clears all bits of 0x100027 and sets 0x1000. The same update follows
                    // each marked-clause match below.
                    categories[index] = categories[index] & ~0x100027 | 0x1000;
                    prepositionalEnds[index] = 0;
                    markClause(start + 2);
                    return;
                }
                if (subordinator && start < categories.length && (categories[start] & 0x800) != 0
                        && clauseHeads[start] >= 0
                        && finiteHeads[clauseHeads[start]] >= 0
                        && !agrees(start, finiteHeads[clauseHeads[start]])
                        && predicateEnds[start] > start
                        && predicateEnds[start] <= clauseHeads[start]) {
                    markedClauseHeads[index] = start;
                    markedClauseEnds[index] = predicateEnds[start];
                    categories[index] = categories[index] & ~0x100027 | 0x1000;
                    prepositionalEnds[index] = 0;
                    markPredicate(start);
                    return;
                }
                // One token whose complement has 0x8000 is stepped over before start is used as
                // the clause start.
                if (start < categories.length && (complements[start] & 0x8000) != 0
                        && (subordinator || relative || (categories[index] & 0x1010) != 0)) {
                    start++;
                }
                if (!subordinator && !relative && (categories[index] & 0x1000) == 0
                        || clauseHeads[start] < 0
                        || !predicateEvidence[clauseHeads[start]]
                        && (categories[clauseHeads[start]] & 1) != 0
                        && (!subordinator || finiteHeads[clauseHeads[start]] < 0
                        || (categories[finiteHeads[clauseHeads[start]]] & 0x8000) == 0
                        || subjectEnds[start] <= start
                        || !agrees(subjectEnds[start] - 1, finiteHeads[clauseHeads[start]])
                        || clauseEnds[start] >= categories.length
                        || !independentClause(clauseEnds[start]))) {
                    if (subordinator && index + 1 < categories.length && clauseHeads[index + 1] < 0
                            && !lexemes[index + 1].temporalAdverb && !lexeme(index).lowForm.equals("as")) {
                        // The clause covers whichever of the adjunct and adjective spans is
                        // longer. For a verb-like token with predicate evidence it extends to the
                        // predicate end.
                        int end = Math.max(adjunctEnds[index + 1], adjectiveEnds[index + 1]);
                        if ((categories[index + 1] & 0x800) != 0 && predicateEvidence[index + 1]) {
                            end = Math.max(end, predicateEnds[index + 1]);
                        }
                        if (end > index + 1) {
                            int head = Math.min(modifierHead(index), end - 1);
                            if ((categories[head] & 0x100000) != 0) {
                                // A head carrying 0x100000 is replaced by the last token of the
                                // phrase that starts after it.
                                head = phraseEnds[head + 1] - 1;
                            }
                            if (head > index && head < end && (categories[head] & 0x43) != 0) {
                                markedClauseHeads[index] = head;
                                markedClauseEnds[index] = end;
                                categories[index] = categories[index] & ~0x100027 | 0x1000;
                                prepositionalEnds[index] = 0;
                                if ((categories[head] & 0x800) != 0) markPredicate(head);
                                return;
                            }
                        }
                    }
                    int nominalEndForAdverb = phraseEnds[index];
                    // 0x100045 == 64 means 0x40 is set and 0x1, 0x4 and 0x100000 are clear.
                    if (((categories[index] & 0x100045) == 64
                            && (nominalEndForAdverb <= index || nominalEndForAdverb >= categories.length
                            || (categories[nominalEndForAdverb - 1] & 0x4000000) == 0
                            || finiteHeads[nominalEndForAdverb] < 0
                            || !predicateEvidence[nominalEndForAdverb])
                            || (categories[index] & 0x10) != 0) && clauseHeads[start] >= 0) {
                        clauseHeads[index] = clauseHeads[start];
                        clauseEnds[index] = clauseEnds[start];
                        return;
                    }
                    if (lexemes[index].lowForm.equals("please") && predicateEnds[index + 1] > 0
                            && (categories[index] & 0x40) != 0 && (categories[index + 1] & 0x200000) != 0) {
                        clauseHeads[index] = index + 1;
                        clauseEnds[index] = predicateEnds[index + 1];
                        markPredicate(index + 1);
                        return;
                    }
                    int modifier = modifierHead(index);
                    if (terminalAdjectiveModifier(index, modifier)) return;
                    if ((categories[index] & 0x800) != 0 && (index == 0
                            || (categories[index - 1] & 0x8b) == 0
                            || hasPos(index - 1, 0x80000L))) {
                        int end = predicate(index);
                        int object = argumentEnds[index + 1];
                        // When the predicate end has no finite head, the end of a following
                        // argument is tried instead.
                        if (finiteHeads[end] < 0 && object > index + 1 && finiteHeads[object] >= 0) end = object;
                        if (end > index + 1 && finiteHeads[end] >= 0
                                && (categories[finiteHeads[end]] & 0x8100) != 256
                                && predicateEvidence[end]
                                && (clauseHeads[end] < 0 || subjectEnds[end] <= end)
                                && ((categories[index] & 1) == 0 || end > phraseEnds[index]
                                || !agrees(phraseEnds[index] - 1, finiteHeads[end]))) {
                            // The token heads its own predicate and is both subject and clause
                            // start, so any relative-head entry for it is dropped.
                            relativeHeads[index] = -1;
                            predicateEnds[index] = end;
                            subjectEnds[index] = end;
                            clauseHeads[index] = end;
                            clauseEnds[index] = predicateEnds[end];
                            markPredicate(index);
                            markPredicate(end);
                            return;
                        }
                    }
                    int selectedRelative = relativeHeads[index];
                    if (selectedRelative >= 0) {
                        int continuation = predicateEnds[selectedRelative];
                        if (finiteHeads[continuation] >= 0 && predicateEvidence[continuation]
                                && agrees(index, finiteHeads[continuation])) {
                            subjectEnds[index] = index + 1;
                            clauseHeads[index] = continuation;
                            clauseEnds[index] = predicateEnds[continuation];
                            markPredicate(continuation);
                        }
                        // Once a relative head exists, processing stops here even when the
                        // continuation does not agree.
                        return;
                    }
                    // The fronted span is the prepositional end if 0x100000 is set. A temporal
                    // argument counts only at the sentence start or after a 0x8000 complement;
                    // otherwise the value is 0, meaning none.
                    int fronted = (categories[index] & 0x100000) != 0 ? prepositionalEnds[index]
                            : index != 0 && (complements[index - 1] & 0x8000) == 0
                            || !temporalArgument(index) ? 0 : Math.max(phraseEnds[index], argumentEnds[index + 1]);
                    int supplement = index > 0 && (categories[index - 1] & 0x1000) != 0 ? supplementEnds[index] : 0;
                    int prefixEnd = Math.max(fronted, supplement);
                    // The prefixEnd < length test guards the complements read, and one 0x8000
                    // token after the prefix is skipped.
                    if (prefixEnd > index && prefixEnd < categories.length
                            && (complements[prefixEnd] & 0x8000) != 0) {
                        prefixEnd++;
                    }
                    if (prefixEnd > index && clauseHeads[prefixEnd] >= 0
                            && (markedClauseHeads[prefixEnd] < 0
                            || clauseHeads[prefixEnd] != markedClauseHeads[prefixEnd])) {
                        clauseEnds[index] = clauseEnds[prefixEnd];
                        clauseHeads[index] = clauseHeads[prefixEnd];
                        return;
                    }
                    // 0xa0 == 160 means both bits are set. These flag updates do not return, so
                    // the checks after them can still apply to the same token.
                    if (index > 0 && (complements[index - 1] & 0x2000000) != 0
                            && (categories[index] & 0xa0) == 160
                            && argumentEnds[index + 1] > 0) {
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                    }
                    if ((categories[index] & 0x800) != 0 && index + 1 < categories.length
                            && (categories[index + 1] & 0x8000) != 0 && predicateEvidence[index + 1]) {
                        subjectEnds[index] = index + 1;
                        clauseEnds[index] = predicateEnds[index + 1];
                        clauseHeads[index] = index + 1;
                        markPredicate(index + 1);
                    }
                    if ((categories[index] & 0x8000) != 0 && argumentEnds[index + 1] > index + 1 && index > 0
                            && (categories[index - 1] & 0x400000) != 0) {
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                    }
                    if ((categories[index] & 0xa0) == 160
                            && clauseEnds[index + 1] > 0 && subjectEnds[index + 1] > index + 1) {
                        clauseEnds[index] = clauseEnds[index + 1];
                        clauseHeads[index] = clauseHeads[index + 1];
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                        markClause(index + 1);
                        return;
                    }
                    if ((categories[index] & 0x80000000) != 0 && clauseEnds[index + 1] > 0
                            && ((categories[index] & 0x10000) == 0 || finiteHeads[index + 1] < 0)) {
                        clauseEnds[index] = clauseEnds[index + 1];
                        clauseHeads[index] = clauseHeads[index + 1];
                        markClause(index + 1);
                        return;
                    }
                    if ((categories[index] & 0x10000) != 0 && index + 1 < categories.length
                            && (categories[index + 1] & 0x10) != 0 && clauseHeads[index + 2] >= 0) {
                        int head = clauseHeads[index + 2];
                        if (predicateEvidence[head] || objectGaps[head]) {
                            clauseHeads[index] = head;
                            clauseEnds[index] = clauseEnds[index + 2];
                            subjectEnds[index] = subjectEnds[index + 2];
                            markPredicate(head);
                            return;
                        }
                    }
                    // The 0x10600 bits are set before completeSubjectClause so that it sees them.
                    if ((categories[index] & 8) != 0 && phraseEnds[index] == 0
                            && finiteHeads[index + 1] >= 0 && predicateEvidence[index + 1]
                            && lexeme(index).hasFact(32)) {
                        categories[index] |= 0x10600;
                    }
                    // completeSubjectClause is the last resort for tokens that matched none of the
                    // earlier patterns.
                    completeSubjectClause(index, relativeSubject);
                    return;
                }
                int head = clauseHeads[start];
                int subjectEnd = clauseEnds[start];
                int finiteContinuation = clauseHeads[head];
                if (!subordinator && !relativeSubject && (complements[head] & 0x100) != 0
                        && finiteContinuation > head && subjectEnds[head] == finiteContinuation
                        && finiteHeads[finiteContinuation] >= 0
                        && predicateEvidence[finiteContinuation]
                        && agrees(index, finiteHeads[finiteContinuation])) {
                    // The local copy shares the field's array, so writes through it change the
                    // field.
                    int[] predicateEnds = this.predicateEnds;
                    clauseEnds[start] = finiteContinuation;
                    predicateEnds[head] = finiteContinuation;
                    subjectEnd = finiteContinuation;
                }
                // subjectEnd may have been moved by the previous block to the finite continuation.
                if (!subordinator && !relativeSubject && subjectEnd > head
                        && finiteHeads[subjectEnd] >= 0
                        && predicateEvidence[subjectEnd]
                        && !independentClause(subjectEnd)
                        && agrees(index, finiteHeads[subjectEnd])) {
                    subjectEnds[index] = subjectEnd;
                    clauseHeads[index] = subjectEnd;
                    clauseEnds[index] = predicateEnds[subjectEnd];
                    markPredicate(head);
                    markPredicate(subjectEnd);
                    return;
                }
                clauseHeads[index] = head;
                clauseEnds[index] = clauseEnds[start];
                markPredicate(head);
                // Subordinate completion runs only after the head has been marked.
                if (subordinator) completeSubordinateClause(index, start, head);
                return;
            }
            // This is the default case: the clause starts at index + 1, and that token heads it.
            subjectEnds[index] = index + 1;
            clauseHeads[index] = index + 1;
            clauseEnds[index] = predicateEnds[index + 1];
            markPredicate(index + 1);
        }

    }
}
