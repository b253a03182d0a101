package ai.grazie.rules.en;

import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

  /**
   * The arrays are parallel and indexed by token position. End arrays use 0 for "no span" and head
   * arrays use -1 for "no head".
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
    private final int[] adjunctEnds;
    private final int[] adjectiveEnds;
    private final int[] recipientEnds;
    private final int[] predicateHeads;
    private final int[] markedClauseHeads;
    private final int[] markedClauseEnds;
    private final int[] clauseContinuations;
    private final int[] predicateContinuations;
    private final Lexeme[] lexemes;
    private final boolean[] nominalBoundaries;
    private final boolean[] predicateEvidence;
    private final boolean[] preferredVerbs;
    private final boolean[] objectGaps;
    private final boolean[] nominalExclusions;
    private final Tree source;

    /**
     * Returns the exclusive end of the predicate headed at index. As side effects it sets
     * predicateHeads, predicateEvidence, objectGaps, predicateContinuations and finiteHeads for
     * index, and marks nested predicates. Every update uses Math.max, so the result is never below
     * verbEnd.
     */
    private int recognizeVerbPredicate(int index, int category){
      // A hyphenated verb spans up to hyphenEnds, so the complement search starts after the whole
      // compound.
      var verbEnd = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
      // Complement bit 8 lets one token with late category 0x10000 join the verb before its
      // arguments.
      if((complements[index] & 8) != 0
          && verbEnd < categories.length
          && (lexemes[verbEnd].lateCategories & 0x10000) != 0)
        verbEnd++;
      var predicativeHave = (lexemes[index].lexical & 0x8000000) != 0;
      var intransitivePredicate = (lexemes[index].lexical & 0x80000000) != 0;
      var attributiveIntransitiveTarget = intransitivePredicate && verbEnd < categories.length
          && (categories[verbEnd] & 0x8000) != 0
          && predicateEvidence[verbEnd];
      // The masked value 1048576 is 0x100000, so bit 0x100000 must be set and 0x10000000 clear.
      var purposeIntransitiveTarget = intransitivePredicate && verbEnd < categories.length
          && (categories[verbEnd] & 0x10100000) == 1048576
          && prepositionalEnds[verbEnd] > verbEnd;
      var canOmitObject = attributiveIntransitiveTarget || purposeIntransitiveTarget;
      // Argument-like arrays are read at verbEnd without a bounds check even when verbEnd equals
      // categories.length, so they must hold one entry past the last token. An attributive
      // intransitive target keeps the predicate ending at verbEnd instead of absorbing the
      // following argument.
      var end = attributiveIntransitiveTarget ? verbEnd : Math.max(verbEnd, argumentEnds[verbEnd]);
      predicateContinuations[index] = clauseContinuations[verbEnd];
      predicateHeads[index] = index;
      predicateEvidence[index] = canOmitObject
          || verbEnd < categories.length && explicitArgument(verbEnd) && (
          (categories[verbEnd] & 0x80001000) == 0 ||
          (complements[index] & 2) != 0
      );
      if(preferredVerbs[index] && argumentEnds[verbEnd] > 0
          && (category & 0x820) != 0
          && (index == 0 || (categories[index - 1] & 8) == 0))
        predicateEvidence[index] = true;
      // This is evaluated only when the category has 0x2000000 or a finite auxiliary has 0x80;
      // otherwise the gap is always false. A following "so", or a subordinator two tokens back,
      // also rules the auxiliary case out.
      objectGaps[index] = (category & 0x2000000) != 0
          || lexemes[index].finiteAuxiliary && (category & 0x80) != 0
              && (verbEnd >= categories.length || !lexeme(verbEnd).lowForm.equals("so"))
              && (index <= 1 || !lexemes[index - 2].subordinator)
          ? temporalArgument(verbEnd) || verbEnd < categories.length && (complements[verbEnd] & 0x1000) != 0
              || verbEnd < categories.length && lexemes[verbEnd].temporalAdverb
              || verbEnd < categories.length && markedClauseEnds[verbEnd] > verbEnd && ((complements[verbEnd] & 0x40000) != 0
                  && !lexeme(verbEnd).lowForm.equals("as") || lexeme(verbEnd).lowForm.equals("when"))
              || verbEnd < categories.length && (complements[verbEnd] & 0x80) != 0 && argumentEnds[verbEnd + 1] == 0
              || argumentEnds[verbEnd] == 0 && (verbEnd == categories.length || predicativeHave && adjectiveEnds[verbEnd] > verbEnd
              || adjunctEnds[verbEnd] > verbEnd && transparentArgument(verbEnd)
              || (categories[verbEnd] & 0x500010) != 0
              || ((complements[verbEnd] & 0x80) == 0 && hasFinitePredicate(verbEnd)))
          || verbEnd < categories.length && (categories[verbEnd] & 0x10000000) != 0
          && argumentEnds[verbEnd] > 0 && lexemes[index].hasFact(1048576)
          : false;
      // Every rule below inspects the token at verbEnd, so none applies when the verb ends the
      // sentence.
      if(verbEnd < categories.length) {
        if((complements[index] & 0x200) != 0
            && verbEnd + 1 < categories.length
            && lexemes[verbEnd].objectOnlyPronoun
            && !explicitArgument(verbEnd + 1))
          objectGaps[index] = true;
        // This reads objectGaps only as set so far, so later rules that set a gap never widen the
        // span to the adjective end.
        if(objectGaps[index] && predicativeHave && adjectiveEnds[verbEnd] > verbEnd)
          end = Math.max(end, adjectiveEnds[verbEnd]);
        if(verbEnd + 1 < categories.length
            && (categories[verbEnd] & 0x100000) != 0
            && (complements[verbEnd + 1] & 0x40000) != 0
            && markedClauseHeads[verbEnd + 1] >= 0)
          objectGaps[index] = true;
        // The gap already recorded for the nested predicate at verbEnd is inherited, never
        // cleared.
        if((complements[index] & 4) != 0
            && (categories[verbEnd] & 0x800) != 0
            && predicateEnds[verbEnd] > verbEnd)
          objectGaps[index] = objectGaps[index] || objectGaps[verbEnd];
        // A 0x2000000 predicate whose next token is followed by a literal "(" counts as evidence.
        if((category & 0x2000000) != 0
            && (categories[verbEnd] & 1) != 0
            && verbEnd + 1 < categories.length
            && source.nodes().get(verbEnd + 1).form().equals("("))
          predicateEvidence[index] = true;
        if((complements[index] & 0x40) != 0
            && ((categories[verbEnd] & 0x200000) != 0
                && (complements[verbEnd] & 0x100) != 0
                || (category & 0x80) == 0
                && (complements[verbEnd] & 0x4000) != 0
                && verbEnd + 1 < categories.length
                && (categories[verbEnd + 1] & 0x400000) != 0)
            && predicateEnds[verbEnd] > 0) {
          objectGaps[index] = true;
          end = Math.max(end, predicateEnds[verbEnd]);
          markPredicate(verbEnd);
        }
        if(((category & 0x800) != 0
            || (complements[index] & 0x4000) != 0) && adjunctEnds[verbEnd] > verbEnd) {
          predicateEvidence[index] = true;
          end = Math.max(end, adjunctEnds[verbEnd]);
        }
        if((complements[index] & 2) != 0
            && (categories[verbEnd] & 0x1000) != 0)
          predicateEvidence[index] = true;
        if((complements[index] & 0x10000) != 0
            && (complements[verbEnd] & 0x20000) != 0)
          predicateEvidence[index] = true;
        if((category & 0x80) != 0
            && (categories[verbEnd] & 0x10000000) != 0
            && argumentEnds[verbEnd] > 0)
          predicateEvidence[index] = true;
        var nestedPredicate = objectBareHead(index);
        // Only the first alternative requires that no bare object head was found.
        if(nestedPredicate < 0 && (complements[index] & 1) != 0
            && (categories[verbEnd] & 0x40200000) != 0
            && predicateEnds[verbEnd] > 0
            || (complements[index] & 4) != 0
            && (categories[verbEnd] & 0x800) != 0
            && predicateEnds[verbEnd] > 0) {
          end = Math.max(end, predicateEnds[verbEnd]);
          predicateConjunctions[index] = predicateConjunctions[verbEnd];
          predicateEvidence[index] = true;
          markPredicate(verbEnd);
        }
        // Masking with 0x21 and comparing to 0x20 requires bit 0x20 set and bit 1 clear.
        if((lexemes[index].lexical & 0x4000000) != 0
            && finiteHeads[verbEnd] >= 0
            && (categories[verbEnd] & 0x21) == 0x20
            && ((complements[index] & 8) == 0 || adjectiveEnds[verbEnd] == 0)) {
          end = Math.max(end, predicateEnds[verbEnd]);
          predicateEvidence[index] = true;
          markPredicate(verbEnd);
        }
        if((complements[index] & 2) != 0
            && clauseEnds[verbEnd] > 0
            && clauseHeads[verbEnd] >= 0
            && predicateEvidence[clauseHeads[verbEnd]]
            && (prepositionalEnds[verbEnd] <= verbEnd
                || prepositionalEnds[verbEnd] >= categories.length
                || (complements[prepositionalEnds[verbEnd]] & 0x8000) == 0
                || !independentClause(prepositionalEnds[verbEnd] + 1))
            && ((categories[verbEnd] & 0x100000) == 0
                || verbEnd + 1 >= categories.length
                || (categories[verbEnd + 1] & 0x80000000) == 0
                || clauseHeads[verbEnd + 1] < 0
                || clauseEnds[verbEnd + 1] != prepositionalEnds[verbEnd])
            && ((lexemes[index].lexical & 0x4000000) != 0
                || (categories[verbEnd] & 0x80001000) != 0)) {
          end = Math.max(end, markedClauseEnds[verbEnd] > 0 ? markedClauseEnds[verbEnd] : clauseEnds[verbEnd]);
          predicateEvidence[index] = true;
          markPredicate(markedClauseHeads[verbEnd] >= 0 ? markedClauseHeads[verbEnd] : clauseHeads[verbEnd]);
        }
        if(nestedPredicate >= 0) {
          end = Math.max(end, predicateEnds[nestedPredicate]);
          predicateEvidence[index] = true;
        }
        if((complements[index] & 8) != 0
            && (adjectiveEnds[verbEnd] > 0 || argumentEnds[verbEnd] > 0)) {
          end = Math.max(end, Math.max(adjectiveEnds[verbEnd], argumentEnds[verbEnd]));
          predicateEvidence[index] = true;
        }
        // Comparing the 0x100045 mask to 64 requires 0x40 set and 0x100000, 0x4 and 0x1 clear.
        if((complements[index] & 8) != 0
            && verbEnd + 1 < categories.length
            && (categories[verbEnd] & 0x100045) == 64
            && (categories[verbEnd + 1] & 8) != 0
            && argumentEnds[verbEnd + 1] > verbEnd + 1) {
          end = Math.max(end, argumentEnds[verbEnd + 1]);
          predicateEvidence[index] = true;
        }
        if((complements[index] & 0x400) != 0
            && lexeme(verbEnd).hasFact(131072)
            && verbEnd + 1 < categories.length
            && clauseHeads[verbEnd + 1] >= 0
            && subjectEnds[verbEnd + 1] > verbEnd + 1) {
          end = Math.max(end, clauseEnds[verbEnd + 1]);
          predicateEvidence[index] = true;
          markClause(verbEnd + 1);
        }
        // 17408 is 0x4400, so both complement bits 0x400 and 0x4000 must be set.
        if((complements[index] & 0x4400) == 17408
            && adjectiveEnds[verbEnd] > verbEnd) {
          end = Math.max(end, adjectiveEnds[verbEnd]);
          predicateEvidence[index] = true;
        }
        if((category & 0x2000900) != 0
            && (categories[verbEnd] & 0x4000000) != 0
            && argumentEnds[verbEnd] > 0
            && ((category & 2) == 0
                || (category & 0x820) != 0))
          predicateEvidence[index] = true;
        var recipientEnd = recipientEnds[verbEnd];
        if((complements[index] & 0x200) != 0
            && recipientEnd > 0) {
          // The recipient's end becomes a nominal boundary, and the retained end keeps the longer
          // of its current value and the alternative.
          nominalBoundaries[recipientEnd] = true;
          retainedNominalEnds[recipientEnd] =
              Math.max(retainedNominalEnds[recipientEnd], nominalAlternatives[recipientEnd]);
          predicateEvidence[index] = true;
          end = Math.max(end, argumentEnds[recipientEnd]);
        }
        // A token with category bit 8 is skipped, so the complement is looked for one position
        // later.
        var complementHead = (categories[verbEnd] & 8) != 0 ? verbEnd + 1 : verbEnd;
        if(complementHead + 1 < categories.length
            && (categories[complementHead] & 0x401) != 0) {
          var complementEnd = complementHead + 1;
          if((complements[index] & 0x400) != 0
              && (adjectiveEnds[complementEnd] > 0
                  || (categories[complementEnd] & 8) != 0
                  && argumentEnds[complementEnd] > 0
                  && !independentClause(complementEnd)
                  || (complements[complementEnd] & 0x20000020) != 0)
              || (complements[index] & 0x40) != 0
              && (categories[complementEnd] & 0x800) != 0
              && predicateEvidence[complementEnd]) {
            nominalExclusions[complementEnd] = true;
            predicateEvidence[index] = true;
            end = Math.max(end, Math.max(argumentEnds[complementEnd],
                Math.max(adjectiveEnds[complementEnd], predicateEnds[complementEnd])));
          }
        }
        var argumentEnd = ends[verbEnd];
        var complementEnd = phraseEnds[verbEnd];
        if((category & 0x2000020) != 0
            && complementEnd > argumentEnd
            && (categories[complementEnd - 1] & 0x4000000) != 0)
          predicateEvidence[index] = true;
        if((category & 0x2000020) != 0
            && argumentEnd > verbEnd
            && ((complements[argumentEnd - 1] & 0x20) != 0
                || (categories[argumentEnd - 1] & 0x4000000) != 0
                    && ((category & 2) == 0
                        || (category & 0x820) != 0)
                || argumentEnd < categories.length
                    && (categories[argumentEnd] & 0x8000000) != 0))
          predicateEvidence[index] = true;
        if((category & 0x2000000) != 0
            && argumentEnd > verbEnd
            && ((categories[verbEnd] & 2) != 0
                && argumentEnd > verbEnd + 1
                || (category & 0x800000) == 0
                    && (categories[argumentEnd - 1] & 0x800001) == 8388609))
          predicateEvidence[index] = true;
      }
      // This is assigned last so that all earlier reads see the value already stored for verbEnd.
      // It holds -1 unless the category has 0x20.
      finiteHeads[index] = (category & 0x20) != 0 ? index : -1;
      return end;
    }

    /**
     * Extends a predicate ending at predicateEnd over coordinated predicates or clauses. The
     * stages run in order, each starting from the end left by the previous one. A later match
     * overwrites predicateConjunctions[index], so the last match is kept.
     */
    private int extendPredicateCoordination(int index, int category, int predicateEnd){
      var end = predicateEnd;
      if((category & 0x800) != 0 && index > 0
          && (categories[index - 1] & 0x80) != 0
          && end + 2 < categories.length
          && (complements[end] & 0x8000) != 0
          && (categories[end + 1] & 0x10) != 0
          && (categories[end + 2] & 0x40200000) != 0
          && predicateEnds[end + 2] > end + 2
          && !independentClause(end + 2)) {
        predicateConjunctions[index] = end + 2;
        predicateEvidence[index] = predicateEvidence[index]
            || predicateEvidence[end + 2];
        end = predicateEnds[end + 2];
      }
      if(end + 1 < categories.length
          && (categories[end] & 0x10) != 0) {
        var clauseHead = end + 1;
        // A three-token insertion matching this pattern is skipped before the clause head is
        // looked for.
        if(clauseHead + 3 < categories.length
            && (complements[clauseHead] & 0x8000) != 0
            && (categories[clauseHead + 1] & 0x40) != 0
            && (complements[clauseHead + 2] & 0x8000) != 0)
          clauseHead += 3;
        if((categories[clauseHead] & 0x40) != 0
            && clauseHead + 1 < categories.length
            && clauseHeads[clauseHead + 1] >= subjectEnds[clauseHead + 1]
            && subjectEnds[clauseHead + 1] > clauseHead + 1
            && finiteHeads[clauseHeads[clauseHead + 1]] >= 0)
          clauseHead++;
        var conjunctHead = clauseHeads[clauseHead];
        // A head at or after the subject end means the subject comes first and is non-empty.
        if(conjunctHead >= subjectEnds[clauseHead]
            && subjectEnds[clauseHead] > clauseHead
            && finiteHeads[conjunctHead] >= 0
            && predicateEvidence[conjunctHead]
            && ((category & 0x800) == 0
                || (categories[clauseHead] & 0x800) == 0
                || predicateEnds[clauseHead] != conjunctHead)) {
          predicateConjunctions[index] = conjunctHead;
          end = clauseEnds[clauseHead];
        }
      }
      if(end + 2 < categories.length
          && (complements[end] & 0x8000) != 0
          && (categories[end + 1] & 0x10) != 0
          && prepositionalEnds[end + 2] > end + 2) {
        var adjunctHead = prepositionalEnds[end + 2];
        var conjunctHead = clauseHeads[adjunctHead];
        if(conjunctHead >= subjectEnds[adjunctHead]
            && subjectEnds[adjunctHead] > adjunctHead
            && finiteHeads[conjunctHead] >= 0
            && predicateEvidence[conjunctHead]
            && clauseEnds[adjunctHead] == categories.length - 1) {
          predicateConjunctions[index] = conjunctHead;
          end = clauseEnds[adjunctHead];
        }
      }
      // predicate(end + 1) is the last operand, so it runs only when every cheaper test has
      // passed. Its result must be positive for the chain to extend.
      if(end < categories.length
          && ((categories[end] & 0x10) != 0
          || (complements[end] & 0x8000) != 0
          && (category & 0x40200000) != 0
          && (index <= 1
              || (categories[index - 1] & 0x10) == 0
              || (complements[index - 2] & 0x8000) == 0)
          && (index <= 0
              || (category & 2) == 0
              || (categories[index - 1] & 0x80) == 0)
          && (index <= 1
              || (categories[index - 1] & 0x40) == 0
              || (categories[index - 2] & 0x8000) == 0
              || (categories[index - 2] & 0x80) == 0
              || end + 2 >= categories.length
              || (categories[end + 1] & 0x40) == 0
              || (categories[end + 2] & 0x200000) == 0
              || (categories[end + 2] & 0x8000) != 0)
          && (index <= 0
              || ((category & 0x20) == 0
                  || (categories[index - 1] & 0x10000) == 0)
              && (index <= 2
                  || (categories[index - 1] & 0x40) == 0
                  || (categories[index - 2] & 0x80) == 0
                  || (categories[index - 3] & 0x10000) == 0)
              || end + 1 >= categories.length
              || predicateConjunctions[end + 1] >= 0)
          && (index <= 0
              || (categories[index - 1] & 0x4000) == 0
              || (category & 0x8101) != 257)
          && (end < 4
              || (categories[end - 4] & 0x100000) == 0
              || (categories[end - 3] & 1) == 0
              || (categories[end - 2] & 0x10) == 0
              || (categories[end - 1] & 1) == 0)
          && end + 1 < categories.length
          && (categories[end + 1] & 0x40200000) != 0
          && (index == 0
              || (categories[index - 1] & 0x10000000) == 0
              || predicateConjunctions[end + 1] >= 0)
          && clauseHeads[end + 1] < 0
          && predicateEvidence[end + 1])
          && predicate(end + 1) > 0) {
        predicateConjunctions[index] = end + 1;
        predicateEvidence[index] = predicateEvidence[index] || predicateEvidence[end + 1];
        end = predicateEnds[end + 1];
      }
      return end;
    }

    /**
     * Returns true only when the clause at index has an object, prepositional or adjunct gap and
     * the subject and predicate number bits agree. Returns false past the end or when no clause is
     * recorded.
     */
    private boolean omittedRelative(int index) {
      if(index >= categories.length
          || clauseEnds[index] == 0
          || (complements[index] & 0x1100000) != 0)
        return false;
      var category = categories[index];
      var clauseHead = relativeClauseHead(index);
      // This rejects one specific four-token pattern, and only when the clause ends at the last
      // token.
      if(index > 2
          && (category & 0x10000) != 0
          && (categories[index - 1] & 0x4000000) != 0
          && lexemes[index - 2].unknownWord
          && (categories[index - 2] & 0x800000) != 0
          && lexeme(index - 3).lowForm.equals("to")
          && clauseEnds[index] == categories.length - 1) return false;
      // With no clause head the predicate end is 0, which keeps the later index arithmetic in
      // range.
      var predicateEnd = clauseHead >= 0 ? predicateEnds[clauseHead] : 0;
      // The gap is either a preposition right after the predicate with no argument, or a predicate
      // ending in a preposition with no prepositional object.
      var prepositionalGap = predicateEnd < categories.length
          && (categories[predicateEnd] & 0x100000) != 0
          && argumentEnds[predicateEnd + 1] == 0
          || predicateEnd > clauseHead + 1
          && (categories[predicateEnd - 1] & 0x100000) != 0
          && ((categories[predicateEnd - 2] & 1) == 0
              || !lexemes[predicateEnd - 1].directionalParticle)
          && prepositionalEnds[predicateEnd - 1] == 0;
      var adjunctGap = index > 0
          && ((complements[index - 1] & 0x800) != 0
              && (index <= 1
                  || (categories[index - 1] & 0x4000) == 0
                  || !lexeme(index - 2).lowForm.equals("all"))
              || EnglishLexicalPatterns.adjunctRelativeHead.matches(source.nodes().get(index - 1)));
      if(clauseHead < 0
          || !objectGaps[clauseHead] && !prepositionalGap && !adjunctGap)
        return false;
      // These category bits accept the gap without the agreement check.
      if((category & 0x10400) != 0)
        return true;
      var nominalEnd = ends[index];
      // The subject token is the one before a head found by gapClauseHead. Otherwise it is the
      // nominal's last token, when a prepositional phrase follows a nominal ending at or before
      // the clause head. Otherwise it is the last subject token.
      var nominalSubject = clauseHead != clauseHeads[index]
          ? clauseHead - 1
          : nominalEnd > 0 && nominalEnd <= clauseHeads[index] && prepositionalEnds[nominalEnd] > 0
              ? nominalEnd - 1
          : subjectEnds[index] - 1;
      if(nominalSubject < index)
        return false;
      var predicate = finiteHeads[clauseHead];
      var singularPartitiveSubject = (categories[index] & 8) != 0
          && (categories[nominalSubject] & 0x4000) != 0
          && subjectEnds[index] == nominalSubject + 1;
      if(predicate < 0
          || (categories[nominalSubject] & 0x4000000) == 0
              && !singularSubject(nominalSubject)
              && !singularPartitiveSubject
          || (complements[predicate] & 8) != 0
              && predicate + 1 < categories.length
              && (categories[predicate + 1] & 0x800) == 0
              && (complements[predicate + 1] & 0x4000) == 0
              && !prepositionalGap
              && !infinitiveGap(predicateEnds[predicate]))
        return false;
      // A subject with 0x4000000 needs a predicate without 0x8000; any other subject needs a
      // predicate without 0x100.
      return (categories[nominalSubject] & 0x4000000) != 0
          ? (categories[predicate] & 0x8000) == 0
          : (categories[predicate] & 0x100) == 0;
    }

    /**
     * An infinitive head wins only if it has an object gap and either no participle head exists or
     * it comes first.
     */
    private int relativeClauseHead(int index) {
      var participleHead = clauseHeads[index];
      var infinitiveHead = gapClauseHead(index, true);
      return infinitiveHead >= 0
          && objectGaps[infinitiveHead]
          && (participleHead < 0 || infinitiveHead < participleHead)
          ? infinitiveHead : participleHead;
    }
  }
}
