package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {
    /**
     * Each array is indexed by token position. An end value is exclusive, so index + 1 covers one
     * token, and 0 means no span. Head arrays use -1 for none.
     */
    static final class Grammar {
        private static final NodePattern partitivePronoun = NodePattern.N.directlyBefore(NodePattern.N.form("of"));
        // a numbered placeholder such as "{0}"
        private static final NodePattern placeholder = NodePattern.N.form("\\{").noSpaceAfter().directlyBefore(NodePattern.N.pos("CD").noSpaceAfter().directlyBefore(NodePattern.N.form("}")));
        private static final NodePattern comparativeAdjunct = Grammar.comparativeDegree.directlyBefore(NodePattern.N.form("than"));

        private final int[] categories;
        private final int[] ends;
        private final int[] phraseEnds;
        private final int[] predicateEnds;
        private final int[] clauseEnds;
        private final int[] argumentEnds;
        private final int[] hyphenEnds;
        private final int[] prepositionalEnds;
        private final int[] finiteHeads;
        private final int[] clauseHeads;
        private final int[] complements;
        private final int[] subjectEnds;
        private final int[] adjunctEnds;
        private final int[] adjectiveEnds;
        private final int[] quotedEnds;
        private final int[] slashEnds;
        private final int[] objectBareHeads;
        private final int[] relativeHeads;
        private final int[] opaqueEnds;
        private final int[] markedClauseHeads;
        private final int[] markedClauseEnds;
        private final int[] clauseContinuations;
        private final int[] argumentListEnds;
        private final int[] argumentListNext;
        private final boolean[] coordinatedArgumentLists;
        private final Lexeme[] lexemes;
        private final boolean[] predicateEvidence;
        private final boolean[] argumentEvidence;
        private final boolean[] preferredVerbs;
        private final boolean[] nominalExclusions;
        private final Tree source;

        /**
         * Checks bounds before reading the next token, so a predicate at the last position yields
         * false.
         */
        private boolean pastFiniteWithComplement(int predicate) {
            int next = predicate + 1;
            return lexemes[predicate].hasPos(256L) && (lexemes[predicate].lexical & 0x4000000) != 0 && next < categories.length && (categories[next] & 0x10000) != 0 && clauseHeads[next] >= 0;
        }

        private boolean agrees(int subject, int predicate) {
            // The rule depends on whether the subject carries bit 0x4000000. If it does, the
            // predicate needs evidence, lacks 0x8000 and is not singular-past "be". If not, the
            // predicate must lack 0x100, unless it is a past finite verb followed by a clause.
            return (categories[subject] & 0x4000000) != 0 ? (categories[predicate] & 0x8000) == 0 && predicateEvidence[predicate] && !lexemes[predicate].singularPastBe : (categories[predicate] & 0x100) == 0 || pastFiniteWithComplement(predicate);
        }

        /**
         * Does nothing when index heads no clause.
         */
        private void markClause(int index) {
            if (clauseHeads[index] >= 0) markPredicate(clauseHeads[index]);
        }

        /**
         * Computes argumentEnds[index] from the first rule that matches, then extends it. Several
         * rules reuse spans already stored for index + 1 or index + 2, so spans come out whole
         * only when later tokens are handled first.
         */
        private void argument(int index, Tree tree) {
            final int category = categories[index];
            if (quotedEnds[index] > 0) argumentEnds[index] = quotedEnds[index];
            // "at least" / "at most" followed by a numeral
            else if ((category & 0x100000) != 0 && index + 2 < categories.length && lexeme(index).lowForm.equals("at") && (lexeme(index + 1).lowForm.equals("least") || lexeme(index + 1).lowForm.equals("most")) && (categories[index + 2] & 0x8000000) != 0 && argumentEnds[index + 2] > 0) {
                // The span is taken from the numeral two tokens on, e.g. "at" at 3, "least" at 4
                // and argumentEnds[5] = 7 give argumentEnds[3] = 7.
                argumentEnds[index] = argumentEnds[index + 2];
                argumentEvidence[index] = true;
            } else if ((category & 0x200) != 0 && placeholder.matches(tree.nodes().get(index))) argumentEnds[index] = index + 3;
            else if ((category & 0x10000) != 0 && prepositionalEnds[index + 1] > 0 && partitivePronoun.matches(tree.nodes().get(index))) {
                // 0x7fffefff clears bits 0x1000 and 0x80000000. The token is then re-tagged with
                // 0x400 | 0x200, and later rules that read categories see the new value.
                categories[index] = category & 0x7fffefff | 0x400 | 0x200;
                argumentEnds[index] = prepositionalEnds[index + 1];
            } else if ((complements[index] & 0x2000) == 0 && (prepositionalEnds[index + 1] <= 0 || !partitivePronoun.matches(tree.nodes().get(index)) || !lexeme(index).hasFact(32))) {
                if (phraseEnds[index] == 0 && lexeme(index).hasFact(32)) {
                    argumentEnds[index] = index + 1;
                    argumentEvidence[index] = true;
                } else if (phraseEnds[index] == 0 && adjectiveEnds[index + 1] == 0 && lexeme(index).hasFact(64)) {
                    argumentEnds[index] = index + 1;
                    argumentEvidence[index] = true;
                } else if (transparentArgument(index) && argumentEnds[index + 1] > 0 && (clauseHeads[index + 1] < 0 || (categories[index + 1] & 0x8000000) != 0 && lexeme(index).hasFact(32768))) {
                    argumentEnds[index] = argumentEnds[index + 1];
                    argumentEvidence[index] = explicitArgument(index + 1);
                } else if ((category & 0x10000000) != 0 && index + 1 < categories.length && (categories[index + 1] & 0x40200000) != 0) {
                    argumentEnds[index] = predicateEnds[index + 1];
                    if (argumentEnds[index] > 0) markPredicate(index + 1);
                    if (index > 0 && lexeme(index - 1).hasFact(65536)) categories[index] |= 0x20000000;
                } else if ((category & 0x1000) != 0 && (clauseEnds[index] > 0 || clauseEnds[index + 1] > 0)) {
                    final int clause = clauseHeads[index] >= 0 ? index : index + 1;
                    argumentEnds[index] = markedClauseEnds[index] > 0 ? markedClauseEnds[index] : clauseEnds[clause];
                    markPredicate(markedClauseHeads[index] >= 0 ? markedClauseHeads[index] : clauseHeads[clause]);
                }
                else if ((category & 0x80000000) != 0 && clauseEnds[index] > 0) argumentEnds[index] = clauseEnds[index];
                else if ((category & 0x80000000) != 0 && index + 1 < categories.length && (categories[index + 1] & 0x10000000) != 0 && argumentEnds[index + 1] > 0) argumentEnds[index] = argumentEnds[index + 1];
                else if ((category & 0x400) != 0) {
                    // Every branch yields at least index + 1. The fallback also stretches over a
                    // slash span.
                    argumentEnds[index] = index > 0 && (categories[index - 1] & 4) != 0 && lexemes[index].objectOnlyPronoun && (category & 8) != 0 && phraseEnds[index] > index + 1 ? phraseEnds[index] : boundedNumeral(index) && index + 1 < categories.length && !lexemes[index + 1].hasPos(256L) && phraseEnds[index] > index + 1 ? phraseEnds[index] : Math.max(index + 1, slashEnds[index]);
                }
                else if ((category & 0x8000000) != 0) {
                    // A run of 0x8000000 tokens chains, so each one reaches as far as the next
                    // one's argument end.
                    argumentEnds[index] = Math.max(phraseEnds[index], index + 1 < categories.length && (categories[index + 1] & 0x8000000) != 0 ? argumentEnds[index + 1] : index + 1);
                }
                else if ((category & 0x800) == 0 && (complements[index] & 0x4000) == 0) {
                    if (opaqueEnds[index] > 0) {
                        argumentEnds[index] = phraseEnds[index];
                    }
                    else if ((category & 0x80000) != 0) {
                        // Masking with 0x2000800 and comparing to 0x2000800 requires both bits,
                        // not either.
                        argumentEnds[index] = index > 0 && index + 2 < categories.length && (categories[index - 1] & 0x2000800) == 0x2000800 && (categories[index + 1] & 0x800002) == 0x800002 && (complements[index + 2] & 0x8000) != 0 ? index + 2 : index > 1 && (categories[index - 1] & 0x2000000) != 0 && (categories[index - 2] & 0x10000000) != 0 && index + 1 < categories.length && (categories[index + 1] & 0x800000) != 0 && phraseEnds[index] > index + 1 ? phraseEnds[index] : index + 1;
                    }
                    else if ((category & 0x2000) != 0) argumentEnds[index] = Math.max(index + 2, phraseEnds[index + 1]);
                    else argumentEnds[index] = phraseEnds[index];
                }
                else {
                    argumentEnds[index] = Math.max(phraseEnds[index], predicate(index));
                    if (predicateEvidence[index] && (preferredVerbs[index] || (category & 3) == 0 || predicateEnds[index] > phraseEnds[index])) markPredicate(index);
                }
            } else {
                // This overwrite of categories happens before the span is set, and only when
                // complement bit 0x2000 is absent.
                if ((complements[index] & 0x2000) == 0) categories[index] |= 0x600;
                argumentEnds[index] = Math.max(index + 1, Math.max(argumentEnds[index + 1], prepositionalEnds[index + 1]));
            }
            // The extension steps below run in order. Each one starts from the end left by the one
            // before, so reordering changes the spans.
            int end = argumentEnds[index];
            if ((complements[index] & 0x1000) != 0 && index + 3 < categories.length && (complements[index + 2] & 0x8000) != 0 && (categories[index + 3] & 0x800) != 0 && predicateEvidence[index + 3]) end = index + 2;
            // end must be below categories.length before it is used as an index.
            if (end > index && end < categories.length) {
                final int relative = relativeHeads[end - 1];
                if (relative >= end && predicateEnds[relative] > end) end = predicateEnds[relative];
                else if (adjectiveEnds[end] > end && postpositiveIndefinite(end - 1)) end = adjectiveEnds[end];
            }
            if (end > 0 && prepositionalEnds[end] > 0) {
                // The continuation is copied from the old end before end moves past the
                // prepositional phrase.
                clauseContinuations[index] = clauseContinuations[end];
                end = prepositionalEnds[end];
            }
            if (end > index && end < categories.length && (complements[end] & 0x80000) != 0 && clauseEnds[end] > 0) {
                markClause(end);
                end = clauseEnds[end];
            }
            argumentEnds[index] = end;
        }

        /**
         * Links list items. argumentListNext points to the next item, and argumentListEnds[index]
         * is set to the end of the whole remaining chain.
         */
        private void argumentList(int index) {
            int end = markedClauseEnds[index] > index ? markedClauseEnds[index] : argumentEnds[index];
            final int clause = clauseHeads[index];
            if (subjectEnds[index] > index && clause >= subjectEnds[index] && finiteHeads[clause] >= 0 && predicateEvidence[clause]) end = Math.max(end, clauseEnds[index]);
            // Without a span this token keeps whatever list entry it already had.
            if (end <= index) return;
            argumentListEnds[index] = end;
            if (end == categories.length) return;

            int next = end;
            boolean coordinated = false;
            // A separator token (complement 0x8000) is skipped. Three "." forms before a 0x10
            // token are skipped as one ellipsis. Any other token ends the list unless it has bit
            // 0x10.
            if ((complements[next] & 0x8000) != 0) next++;
            // an ellipsis "..." before the next list item
            else if (end + 3 < categories.length && source.nodes().get(end).form().equals(".") && source.nodes().get(end + 1).form().equals(".") && source.nodes().get(end + 2).form().equals(".") && (categories[end + 3] & 0x10) != 0) next += 3;
            else if ((categories[next] & 0x10) == 0) return;

            // After the ellipsis, next lands on the 0x10 token, so that case is always
            // coordinated.
            if (next < categories.length && (categories[next] & 0x10) != 0) {
                coordinated = true;
                next++;
            }
            if (argumentListEnds[next] > next) {
                argumentListNext[index] = next;
                argumentListEnds[index] = argumentListEnds[next];
                // Coordination propagates from later links, so the first item records it when any
                // link had one.
                coordinatedArgumentLists[index] = coordinated || coordinatedArgumentLists[next];
            }
        }

        private boolean temporalArgument(int index) {
            final int end = phraseEnds[index];
            return end > index && (complements[end - 1] & 0x800) != 0 && lexeme(index).hasFact(256) || index + 2 < categories.length && (complements[index] & 0x800) != 0 && (categories[index + 1] & 0x10) != 0 && (complements[index + 2] & 0x800) != 0;
        }

        private void adjunct(int index, Tree tree) {
            final int category = categories[index];
            if (index + 1 < categories.length && enumerationTail(index + 1) && (index + 2 == categories.length || (categories[index + 2] & 0x400000) != 0 || independentClause(index + 2))) {
                adjunctEnds[index] = index + 2;
            } else {
                if (lexeme(index).lowForm.equals("then") || ((category & 0x40) != 0 && subjectEnds[index + 1] > index + 1 && lexeme(index).hasFact(8192))) {
                    // Returning here also skips the merging at the end, so adjunctEnds[index]
                    // keeps its previous value.
                    if (clauseHeads[index + 1] >= 0) return;
                }
                if (markedClauseEnds[index] > 0) adjunctEnds[index] = markedClauseEnds[index];
                else if ((complements[index] & 0x8000000) != 0) adjunctEnds[index] = index + 3;
                else if (temporalArgument(index)) adjunctEnds[index] = argumentEnds[index];
                else if ((category & 0x40) != 0 && (index == 0 || (categories[index - 1] & 8) == 0) && (index + 1 == categories.length || (categories[index + 1] & 0x400000) != 0 || ((categories[index + 1] & 0x10) != 0 && index + 2 < categories.length && nominalExclusions[index + 2] && adjunctEnds[index + 2] > index + 2)) && lexeme(index).hasFact(16384)) {
                    // A lone adjunct is marked as excluded from nominals, and a preceding adjunct
                    // inherits the mark further down.
                    nominalExclusions[index] = true;
                    adjunctEnds[index] = index + 1;
                }
                else if ((category & 0x40) != 0 && hyphenEnds[index] > 0) adjunctEnds[index] = hyphenEnds[index];
                else if ((category & 0x40) != 0 && (category & 0x10000) == 0 && ((category & 0x100005) == 0 || ((category & 0x100000) != 0 && prepositionalEnds[index] == 0) || hasPos(index, 16384L) || adjunctEnds[index + 1] > 0)) {
                    adjunctEnds[index] = Math.max(index + 1, adjunctEnds[index + 1]);
                    if (index + 1 < categories.length && nominalExclusions[index + 1] && adjunctEnds[index + 1] > index + 1) nominalExclusions[index] = true;
                }
                else if (index + 2 < categories.length && argumentEnds[index + 2] > 0 && comparativeAdjunct.matches(tree.nodes().get(index))) adjunctEnds[index] = argumentEnds[index + 2];
                else if (clauseEnds[index + 1] > 0 && ((lexemes[index].forms & 1) == 0 || !objectAsPredicative(index)) && ((category & 0x80000000) != 0 || (complements[index] & 0x40000) != 0 || (hasPos(index, 16777216L) && (category & 0x10) == 0))) adjunctEnds[index] = clauseEnds[index + 1];
                else if (prepositionalEnds[index] > 0) adjunctEnds[index] = prepositionalEnds[index];
            }

            // Both merges test this captured end. When both apply, the chained span in the second
            // statement replaces the coordinated one.
            final int end = adjunctEnds[index];
            if (end > index && end < categories.length && (categories[end] & 0x10) != 0 && adjunctEnds[end + 1] > end + 1 && (end + 2 >= categories.length || (categories[end + 1] & 0x40) == 0 || !independentClause(end + 2))) adjunctEnds[index] = adjunctEnds[end + 1];
            if (end > index && end < categories.length && adjunctEnds[end] > end) adjunctEnds[index] = adjunctEnds[end];
        }

        /**
         * Sets adjectiveEnds[index] using spans already stored for later tokens.
         */
        private void adjective(int index) {
            // A comparative after a 0x8000000 token shares that comparative's span.
            if ((categories[index] & 0x8000000) != 0 && index + 1 < categories.length && lexemes[index + 1].comparative && adjectiveEnds[index + 1] > 0) adjectiveEnds[index] = adjectiveEnds[index + 1];
            else if ((categories[index] & 0x40) == 0 && (!source.nodes().get(index).hasForm("all") || (categories[index] & 8) == 0 || ends[index + 1] != 0) || adjectiveEnds[index + 1] <= 0) {
                if ((categories[index] & 2) != 0) {
                    final int next = index + 1;
                    // The span covers at least the next token, plus any adjunct starting there.
                    int end = Math.max(next, adjunctEnds[next]);
                    if ((lexemes[index].lexical & 0x40000000) != 0 && index > 0 && ((complements[index - 1] & 8) != 0 || (index > 1 && (categories[index - 1] & 0x40) != 0 && (complements[index - 2] & 8) != 0)) && next < categories.length && independentClause(next)) end = Math.max(end, clauseEnds[next]);
                    if ((complements[index] & 4) != 0 && next < categories.length && (categories[next] & 0x800) != 0) end = Math.max(end, predicateEnds[next]);
                    if (next < categories.length && (categories[next] & 0x10000000) != 0 && argumentEnds[next] > 0) end = Math.max(end, argumentEnds[next]);

                    if (end < categories.length && ((categories[end] & 0x10) != 0 || (complements[end] & 0x8000) != 0)) {
                        int nextAdjective = end + 1;
                        // One 0x10 token may sit between joined adjective spans.
                        if (nextAdjective < categories.length && (categories[nextAdjective] & 0x10) != 0) nextAdjective++;
                        if (adjectiveEnds[nextAdjective] > 0 && !(index > 0 && (complements[index - 1] & 8) != 0 && (categories[end] & 0x10) != 0 && independentClause(nextAdjective)) && !((categories[nextAdjective] & 0x40) != 0 && predicateEvidence[nextAdjective] && predicateEnds[nextAdjective] > adjectiveEnds[nextAdjective])) end = adjectiveEnds[nextAdjective];
                    }
                    adjectiveEnds[index] = end;
                }
            } else adjectiveEnds[index] = adjectiveEnds[index + 1];
        }

        /**
         * True only for a predicate spanning more than one token.
         */
        private boolean explicitPredicate(int index) {
            return index + 1 < categories.length && predicateEnds[index] > index + 1 && (categories[index] & 0x40208100) != 0 && (predicateEvidence[index] || (categories[index] & 0x2000000) != 0);
        }

        /**
         * Returns the predicate token heading a bare complement after the object, or -1.
         */
        private int objectBareHead(int index) {
            if ((complements[index] & 0x40) == 0) return -1;

            // A hyphenated compound counts as one token, so the object starts after it.
            int next = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
            int nested = objectBareHeads[next] > 0 ? objectBareHeads[next] : clauseHeads[next];
            final int objectEnd = phraseEnds[next];
            int participle = objectEnd;
            // One 0x40 token may sit between the object and the participle.
            if (participle > next && participle + 1 < categories.length && (categories[participle] & 0x40) != 0 && (categories[participle + 1] & 0x800) != 0) participle++;
            if (participle > next && participle < categories.length && (categories[participle] & 0x800) != 0 && predicateEnds[participle] > participle && lexeme(index).hasFact(512)) return participle;

            final int extended = objectEnd > next ? prepositionalEnds[objectEnd] : 0;
            // The later check on the extended end overrides this choice of nested when both match.
            if (extended > objectEnd && objectEnd + 1 < categories.length && objectBareHeads[objectEnd + 1] > objectEnd && objectBareHeads[objectEnd + 1] < extended && predicateEvidence[objectBareHeads[objectEnd + 1]] && explicitArgument(objectBareHeads[objectEnd + 1] + 1)) nested = objectBareHeads[objectEnd + 1];
            if (extended > objectEnd && extended < categories.length && (categories[extended] & 0x40200000) != 0 && predicateEnds[extended] > 0) nested = extended;
            return nested >= 0 && ((categories[nested] & 1) == 0 || predicateEvidence[nested] || argumentEnds[next] >= predicateEnds[nested] || (categories[nested - 1] & 0x4000000) != 0 || !lexeme(index).hasFact(512)) && ((categories[nested] & 0x40200000) != 0 || (nested == next + 1 && (categories[next] & 0x400) != 0 && lexemes[nested].initialVerb && (categories[nested] & 0x181) == 0x100)) && predicateEnds[nested] > 0 ? nested : -1;
        }

    }
}
