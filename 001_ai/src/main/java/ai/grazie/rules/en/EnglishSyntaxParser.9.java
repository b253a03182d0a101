package ai.grazie.rules.en;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

    static final class Grammar {
        private static final NodePattern quote = NodePattern.N.form("[\"'‘“]");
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
        private final int[] finiteHeads;
        private final int[] clauseHeads;
        private final int[] complements;
        private final int[] subjectEnds;
        private final int[] quotedEnds;
        private final int[] supplementEnds;
        private final int[] slashEnds;
        private final int[] relativeHeads;
        private final int[] predicateHeads;
        private final int[] markedClauseHeads;
        private final int[] markedClauseEnds;
        private final int[] predicateContinuations;
        private final Lexeme[] lexemes;
        private final boolean[] nominalBoundaries;
        private final boolean[] predicateEvidence;
        private final boolean[] selectedPredicates;
        private final boolean[] nominalExclusions;
        private final Tree source;

        /**
         * Tries a fixed sequence of readings for the clause whose subject starts at index, and the
         * first one that matches wins. Most branches set subjectEnds, clauseHeads and clauseEnds
         * for index and return at once, so reordering them changes which reading is chosen. The
         * final fallback chain does not return, so only its result is checked again at the end.
         */
        private void completeSubjectClause(int index, boolean relativeSubject) {
            boolean pronominal = (categories[index] & 0x10000) != 0;
            // The length check runs before the lookups at phraseEnds[index], so those lookups are
            // skipped when the phrase runs to the end of the sentence. categories[index + 1] is
            // read only once the phrase is known to extend past index + 1.
            if (pronominal && index > 0 && (categories[index - 1] & 0x100000) != 0) {
                pronominal = (categories[index] & 8) == 0 ||
                    phraseEnds[index] <= index + 1 || ((categories[index + 1] & 2) == 0 ||
                    phraseEnds[index] <= index + 2) && (phraseEnds[index] >= categories.length ||
                    prepositionalEnds[phraseEnds[index]] <= 0 || !lexeme(phraseEnds[index]).lowForm.equals("of"));
            }
            if (pronominal && boundedNumeral(index) && index + 1 < categories.length &&
                !lexemes[index + 1].hasPos(256L) &&
                (categories[index + 1] & 0x8001) == 1) {
                pronominal = false;
            }
            if (pronominal && (categories[index] & 8) != 0 && index + 1 !=
                categories.length && (categories[index + 1] & 1) != 0 &&
                !predicateEvidence[index + 1] && ((complements[index] & 0x10) == 0 ||
                (categories[index + 1] & 0x8000) == 0))
                pronominal = false;
            // A pronominal subject covers at least its own token, and more when slashEnds reaches
            // further. Otherwise the whole phrase is used. subject is an exclusive end, so subject
            // - 1 is its last token.
            int subject = pronominal ? Math.max(index + 1, slashEnds[index]) : phraseEnds[index];
            // When flag 8 is set on index, the nominal part starts one token later.
            int first = (categories[index] & 8) != 0 ? index + 1 : index;

            if (!pronominal && subject > index && subject + 1 < categories.length &&
                (categories[subject] & 2) != 0 &&
                (lexemes[subject].categories & 1) == 0) {
                int end = prepositionalEnds[subject + 1];
                if (end > subject + 1 && finiteHeads[end] >= 0 && (complements[finiteHeads[end]] & 8) != 0 &&
                    agrees(subject - 1, finiteHeads[end])) {
                    selectedPredicates[subject] = false;
                    nominalExclusions[subject] = false;
                    subjectEnds[index] = subject;
                    clauseHeads[index] = end;
                    clauseEnds[index] = predicateEnds[end];
                    markPredicate(end);
                    return;
                }
            }
            if (subject > index && subject + 1 < categories.length && finiteHeads[subject + 1] >= 0 &&
                predicateEvidence[subject + 1] && lexemes[subject].subjectEmphasis) {
                // The token at subject stops being a clause start of its own. Its flags are
                // rewritten and its argument and clause data reset, so that the finite word after
                // it becomes the predicate of index instead.
                categories[subject] = categories[subject] & ~0x10608 | 0x40;
                argumentEnds[subject] = 0;
                clauseHeads[subject] = -1;
                clauseEnds[subject] = 0;
                subjectEnds[subject] = 0;
                subjectEnds[index] = subject;
                clauseHeads[index] = subject + 1;
                clauseEnds[index] = predicateEnds[clauseHeads[index]];
                markPredicate(clauseHeads[index]);
                return;
            }
            if (subject > index)
                subjectEnds[index] = subject;
            // continuation is assigned inside the next condition only if the earlier operands
            // pass; it is set again from relativeHeads further down in every case.
            int continuation = 0;
            // a dash-delimited supplement may be followed by the actual predicate
            if (subject > index && subject < categories.length && supplementEnds[subject] > subject &&
                (source.nodes().get(subject).form().equals("–") || source.nodes().get(subject).form().equals("—")) &&
                finiteHeads[continuation = supplementEnds[subject]] >= 0 && predicateEvidence[continuation] &&
                agrees(subject - 1, finiteHeads[continuation])) {
                clauseHeads[index] = continuation;
                clauseEnds[index] = predicateEnds[continuation];
                markPredicate(continuation);
                return;
            }
            if (!pronominal && subject > index && finiteHeads[subject] >= 0) {
                int finite = finiteHeads[subject];
                // The subject is dropped and no clause is recorded for index when the finite word
                // does not agree with the subject's last token.
                if ((categories[finite] & 0x100000) != 0 && prepositionalEnds[finite] > finite && !agrees(subject - 1, finite)) {
                    subjectEnds[index] = 0;
                    return;
                }
            }
            if (pronominal && finiteHeads[subject] >= 0 && (relativeSubject ||
                (complements[index] & 0x10) == 0 ||
                (categories[finiteHeads[subject]] & 0x100) == 0 ||
                lexemes[finiteHeads[subject]].hasPos(256L))) {
                clauseHeads[index] = subject;
                clauseEnds[index] = predicateEnds[subject];
                markPredicate(subject);
                return;
            }
            // The last token of the subject span; a relative clause attached there is looked up
            // only when the span is not empty.
            int antecedent = subject - 1;
            int relativeHead = antecedent >= index ? relativeHeads[antecedent] : -1;
            continuation = relativeHead >= 0 ? predicateEnds[relativeHead] : 0;
            int relativePredicate = relativeHead >= 0 ? predicateHeads[relativeHead] : -1;
            if (relativeHead >= 0 && (index == 0 || (categories[index - 1] & 0x401000) != 0) &&
                (categories[antecedent] & 0x4000004) == 0x4000000 &&
                (categories[subject] & 0x804004) == 0x4000 &&
                (complements[relativePredicate] & 0x100) != 0 &&
                (continuation == categories.length || (categories[continuation] & 0x400000) != 0)) {
                // The relative clause is consumed and becomes the main predicate. Math.max keeps
                // the nominal ends from ever shrinking when another reading already reached
                // further.
                relativeHeads[antecedent] = -1;
                subjectEnds[index] = subjectEnds[subject];
                nominalAlternatives[first] = Math.max(nominalAlternatives[first], subjectEnds[index]);
                retainedNominalEnds[first] = Math.max(retainedNominalEnds[first], subjectEnds[index]);
                clauseHeads[index] = relativeHead;
                clauseEnds[index] = continuation;
                markPredicate(relativeHead);
                return;
            }
            int marker = relativePredicate + 1;
            if (relativePredicate >= 0 && marker < continuation && continuation + 1 < categories.length &&
                markedClauseHeads[marker] >= 0 && markedClauseEnds[marker] == continuation &&
                (categories[continuation - 1] & 1) != 0 &&
                (categories[continuation] & 1) != 0 &&
                nominalAlternatives[continuation - 1] > continuation &&
                finiteHeads[continuation + 1] >= 0 && predicateEvidence[continuation + 1] &&
                agrees(antecedent, finiteHeads[continuation + 1])) {
                // Joins the token at continuation to the preceding nominal. The marked clause and
                // the relative predicate each grow by one token, so a following finite word at
                // continuation + 1 becomes the main predicate. Example: continuation 7 gives new
                // ends of 8 and clause head 8.
                nominalBoundaries[continuation] = false;
                retainedNominalEnds[continuation - 1] = continuation + 1;
                markedClauseEnds[marker] = continuation + 1;
                predicateEnds[relativeHead] = continuation + 1;
                subjectEnds[index] = subject;
                clauseHeads[index] = continuation + 1;
                clauseEnds[index] = predicateEnds[clauseHeads[index]];
                markPredicate(clauseHeads[index]);
                return;
            }
            if (continuation > subject && hasFinitePredicate(continuation) && agrees(antecedent, finiteHeads[continuation])) {
                clauseHeads[index] = continuation;
                clauseEnds[index] = predicateEnds[continuation];
                markPredicate(continuation);
                return;
            }
            // A relative clause was found but none of the readings above used it; the later
            // fallbacks must not run here.
            if (relativeHead >= 0)
                return;
            boolean quantifier = index + 1 < categories.length &&
                (categories[index + 1] & 0x100000) != 0 &&
                (categories[index] & 0x8000408) != 0;
            // A quantifier reading limits the nominal to the single token at index.
            int nominalEnd = quantifier ? index + 1 : ends[first];
            int alternative = nominalAlternatives[first];
            // Only an alternative nominal that reaches past nominalEnd is considered.
            int alternativeEnd = alternative > nominalEnd ? prepositionalEnds[alternative] : 0;
            boolean overtObject = nominalEnd > index && nominalEnd + 1 < categories.length && (
                (categories[nominalEnd] & 0x2000000) != 0 &&
                (explicitArgument(nominalEnd + 1) || lexemes[nominalEnd + 1].directionalParticle && argumentEnds[nominalEnd + 2] > 0) ||
                (categories[nominalEnd + 1] & 0x20000000) != 0);
            if (!overtObject && alternativeEnd > alternative && finiteHeads[alternativeEnd] >= 0 &&
                relativeHeads[alternativeEnd - 1] != finiteHeads[alternativeEnd] &&
                predicateEvidence[alternativeEnd] &&
                agrees(alternative - 1, finiteHeads[alternativeEnd])) {
                retainedNominalEnds[index] = Math.max(retainedNominalEnds[index], alternative);
                subjectEnds[index] = alternative;
                clauseHeads[index] = alternativeEnd;
                clauseEnds[index] = predicateEnds[clauseHeads[index]];
                markPredicate(clauseHeads[index]);
                return;
            }
            if (nominalEnd > index && nominalEnd < categories.length &&
                (categories[nominalEnd] & 0x100000) != 0 &&
                subjectEnds[nominalEnd + 1] > 0 && !lexemes[index].objectOnlyPronoun) {
                int candidate = subjectEnds[nominalEnd + 1];
                int head = nominalEnd - 1;
                subjectEnds[index] = candidate;
                if (finiteHeads[candidate] >= 0 && relativeHeads[candidate - 1] != finiteHeads[candidate] &&
                    (predicateEvidence[candidate] || (categories[finiteHeads[candidate]] & 1) == 0 &&
                    agrees(head, finiteHeads[candidate]))) {
                    clauseEnds[index] = predicateEnds[candidate];
                    clauseHeads[index] = candidate;
                    // The clause is always recorded, but the predicate is marked only at sentence
                    // start, for quantifiers, or with the listed flags.
                    if (index == 0 || quantifier ||
                        (categories[index] & 0x8000000) != 0 &&
                        (complements[index - 1] & 0x8000) != 0) {
                        markPredicate(candidate);
                    }
                    return;
                }
            }
            int extended = nominalEnd > 0 ? prepositionalEnds[nominalEnd] : 0;
            if (extended > 0 && supplementEnds[extended] > 0)
                extended = supplementEnds[extended];
            if (extended > nominalEnd && finiteHeads[extended] >= 0 && relativeHeads[extended - 1] != finiteHeads[extended] &&
                predicateEvidence[extended] &&
                agrees(nominalEnd - 1, finiteHeads[extended])) {
                subjectEnds[index] = nominalEnd;
                clauseEnds[index] = predicateEnds[extended];
                clauseHeads[index] = extended;
                // The clause is recorded for any index, but only a sentence-initial subject marks
                // the predicate.
                if (index == 0)
                    markPredicate(extended);
                return;
            }
            // At most one of these fallbacks applies, and none of them returns, so the check below
            // also sees their result.
            if (subject > index && finiteHeads[subject] >= 0) {
                clauseEnds[index] = predicateEnds[subject];
                clauseHeads[index] = subject;
                if (pronominal || quotedEnds[index] > 0)
                    markPredicate(subject);
            }
            else if (subject > index && subject < categories.length && (complements[subject] & 0x80000) != 0 &&
                clauseEnds[subject] > 0 && finiteHeads[clauseEnds[subject]] >= 0 && predicateEvidence[clauseEnds[subject]]) {
                int end = clauseEnds[subject];
                clauseEnds[index] = predicateEnds[end];
                clauseHeads[index] = end;
                subjectEnds[index] = subject;
                markPredicate(end);
            }
            else if (index + 1 < categories.length && clauseEnds[index + 1] > 0 &&
                (categories[index + 1] & 0x8000003) != 0 &&
                ((categories[index] & 8) != 0 || ends[index] == ends[index + 1]) &&
                !predicateEvidence[index + 1]) {
                clauseEnds[index] = clauseEnds[index + 1];
                clauseHeads[index] = clauseHeads[index + 1];
                subjectEnds[index] = subjectEnds[index + 1];
            }
            else if ((categories[index] & 0x80001) != 0 &&
                finiteHeads[index + 1] >= 0 && (subject <= index ||
                clauseHeads[subject] < 0 || subjectEnds[subject] <= subject ||
                !predicateEvidence[clauseHeads[subject]])) {
                clauseEnds[index] = predicateEnds[index + 1];
                clauseHeads[index] = index + 1;
                subjectEnds[index] = index + 1;
                if (singularSubject(index) && (categories[finiteHeads[index + 1]] & 0x8000) != 0 &&
                    predicateEvidence[index + 1])
                    markPredicate(index + 1);
            }
            else if (hyphenEnds[index] > 0) {
                clauseEnds[index] = clauseEnds[hyphenEnds[index]];
                clauseHeads[index] = clauseHeads[hyphenEnds[index]];
            }
            else if (index + 1 < categories.length && (categories[index + 1] & 0x8000003) != 0 &&
                ((categories[index] & 8) != 0 || ends[index] == ends[index + 1])) {
                clauseEnds[index] = clauseEnds[index + 1];
                clauseHeads[index] = clauseHeads[index + 1];
                subjectEnds[index] = subjectEnds[index + 1];
            }
            // With complements flag 0x10 and no relative subject, a clause whose finite head
            // carries flag 0x100 is discarded again.
            if (!relativeSubject && (complements[index] & 0x10) != 0 && clauseHeads[index] >= 0 &&
                (categories[finiteHeads[clauseHeads[index]]] & 0x100) != 0) {
                clauseEnds[index] = 0;
                clauseHeads[index] = -1;
            }
        }

        /**
         * Records the clause introduced by the marker at index, with head as its predicate head
         * and its span taken from clauseEnds[start]. It trims that span, then skips separators and
         * attaches the following clause to index.
         */
        private void completeSubordinateClause(int index, int start, int head) {
            markedClauseHeads[index] = head;
            markedClauseEnds[index] = clauseEnds[start];
            int continuation = predicateContinuations[head];
            int end = markedClauseEnds[index];
            // When the last token opens a one-token independent clause, the span is cut back by
            // two tokens if a complement flag sits at end - 2, otherwise by one. Example: end 10
            // becomes 8 or 9. The predicate of head shrinks with it.
            if (end > head + 2 && end < categories.length && subjectEnds[end - 1] == end && clauseHeads[end - 1] == end &&
                independentClause(end - 1) &&
                ((complements[end - 2] & 0x8000) != 0 ||
                (categories[end - 2] & 0x85) == 4 &&
                (complements[end - 2] & 2) == 0 &&
                (complements[end] & 0x4000) == 0)) {
                end -= (complements[end - 2] & 0x8000) != 0 ? 2 : 1;
                predicateEnds[head] = markedClauseEnds[index] = end;
            }
            if (end > head + 2 && end < categories.length && (complements[head] &
                8) != 0 && (categories[end - 3] &
                2) != 0 &&
                (categories[end - 2] & 8) != 0 &&
                clauseHeads[end - 2] == end && subjectEnds[end - 2] == end && predicateEvidence[end]) {
                continuation = end - 2;
                predicateEnds[head] = continuation;
            }
            // A continuation inside the predicate cuts the marked clause there and starts a new
            // nominal at that point.
            if (continuation > head) {
                markedClauseEnds[index] = continuation;
                nominalBoundaries[continuation] = true;
            }
            // The marker is no longer a prepositional start: its flags are rewritten and
            // prepositionalEnds is reset to 0.
            categories[index] = categories[index] & ~0x100027 | 0x1000;
            prepositionalEnds[index] = 0;
            int next = markedClauseEnds[index];
            int supplementEnd = supplementEnds[next];
            // A dash-delimited supplement is absorbed only when its inner phrase or clause ends
            // one token before the supplement does.
            if (supplementEnd > next && (prepositionalEnds[next + 1] == supplementEnd - 1 || markedClauseEnds[next + 1] == supplementEnd - 1) && (source.nodes().get(next).form().equals("–") || source.nodes().get(next).form().equals("—"))) {
                markedClauseEnds[index] = supplementEnd;
                next = supplementEnd;
            }
            else if (next >= 2 && (complements[next - 2] & 0x8000) != 0 &&
                (categories[next - 1] & 0x800) != 0 &&
                (lexemes[next - 1].lexical & 0x4000000) != 0 &&
                subjectEnds[next] > next && clauseHeads[next] >= 0) {
                int closing = supplementEnds[next - 2];
                if (closing > next && closing < categories.length &&
                    clauseEnds[next] == closing - 1 &&
                    independentClause(closing)) {
                    // The token before next becomes a one-word predicate with evidence, covering
                    // up to closing - 1, and the marked clause then extends to closing.
                    predicateHeads[next - 1] = next - 1;
                    predicateEnds[next - 1] = closing - 1;
                    predicateEvidence[next - 1] = true;
                    markPredicate(next - 1);
                    markClause(next);
                    markedClauseEnds[index] = closing;
                    next = closing;
                }
            }
            String separator = next < categories.length ? lexeme(next).lowForm : "";
            // At most one separator and then one opening quote are skipped, in that order, so next
            // lands on the first token of the following clause.
            if (next < categories.length && ((complements[next] & 0x8000) != 0 ||
                separator.equals("-") || separator.equals("–") || separator.equals("—"))) {
                next++;
            }
            if (next < categories.length && quote.matches(source.nodes().get(next)))
                next++;
            int subjectPhraseEnd = phraseEnds[next];
            int infinitiveEnd = subjectPhraseEnd > next && subjectPhraseEnd < categories.length &&
                (categories[subjectPhraseEnd] & 0x10000000) != 0 ? argumentEnds[subjectPhraseEnd] : 0;
            // Used only when the following token has no clause yet. A subject followed by an
            // infinitive whose argument ends at an agreeing finite word takes that word as its
            // clause head.
            if (clauseHeads[next] < 0 && infinitiveEnd > subjectPhraseEnd && infinitiveEnd < categories.length &&
                (next == 0 || (categories[next - 1] & 0x800) == 0) &&
                (categories[next] & 8) != 0 &&
                (categories[subjectPhraseEnd - 1] & 1) != 0 &&
                finiteHeads[infinitiveEnd] >= 0 &&
                (categories[finiteHeads[infinitiveEnd]] & 0x80) != 0 &&
                predicateEvidence[infinitiveEnd] &&
                agrees(subjectPhraseEnd - 1, finiteHeads[infinitiveEnd])) {
                subjectEnds[next] = infinitiveEnd;
                clauseHeads[next] = infinitiveEnd;
                clauseEnds[next] = predicateEnds[clauseHeads[next]];
            }
            if (next + 2 < categories.length && separator.equals(",") &&
                (categories[next] & 0x200000) != 0 &&
                (complements[next] & 8) != 0 &&
                (categories[next + 1] & 2) != 0 &&
                (categories[next + 2] & 0x10000000) != 0 &&
                argumentEnds[next + 2] > next + 2) {
                clauseHeads[index] = next;
                clauseEnds[index] = predicateEnds[next];
                markPredicate(next);
            }
            // "as soon as" takes over the following clause only when its subject agrees
            else if (clauseHeads[next] >= 0 && (index <= 2 || next != markedClauseEnds[index] ||
                !lexeme(index).lowForm.equals("as") || !lexeme(index - 1).lowForm.equals("soon") ||
                !lexeme(index - 2).lowForm.equals("as") || (categories[index - 3] &
                0x401010) != 0 || subjectEnds[next] <= next ||
                finiteHeads[clauseHeads[next]] < 0 ||
                (categories[next] & 0x10000) != 0 ||
                agrees(subjectEnds[next] - 1, finiteHeads[clauseHeads[next]]))) {
                clauseHeads[index] = clauseHeads[next];
                clauseEnds[index] = clauseEnds[next];
                // The following clause inherits the predicate head only when a subject continues
                // after it.
                if ((categories[next] & 0x80) != 0 &&
                    subjectEnds[next + 1] > next + 1) {
                    predicateHeads[next] = predicateHeads[clauseHeads[next]];
                }
                markClause(next);
            }
            else if (next < categories.length && ((categories[next] & 0x200000) != 0 ||
                separator.equals(",") && (categories[next] & 0x40000000) != 0) &&
                predicateEvidence[next]) {
                clauseHeads[index] = next;
                clauseEnds[index] = predicateEnds[next];
                markPredicate(next);
            }
        }

        /**
         * True when index has a finite head and either index itself has predicate evidence or the
         * finite head carries flag 0x80.
         */
        private boolean hasFinitePredicate(int index) {
            int finite = finiteHeads[index];
            return finite >= 0 && (predicateEvidence[index] || (categories[finite] & 0x80) != 0);
        }
    }

}
