package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

  static final class Grammar {
    private static final NodePattern repeatedHyphenModifier = NodePattern.N
      .withNeighbor(2, NodePattern.N.form("to")).sameWordAs(4);
    private static final NodePattern timeModifier = NodePattern.N.form("full|part")
      .withNeighbor(2, NodePattern.N.form("time"));
    private static final NodePattern reciprocal = NodePattern.or(
      NodePattern.N.form("others?").directlyAfter(NodePattern.N.form("each")),
      NodePattern.N.form("another").directlyAfter(NodePattern.N.form("one")));

    private final int[] categories;
    private final int[] ends;
    private final int[] phraseEnds;
    private final int[] predicateEnds;
    private final int[] nominalAlternatives;
    private final int[] retainedNominalEnds;
    private final int[] argumentEnds;
    private final int[] hyphenEnds;
    private final int[] prepositionalEnds;
    private final int[] finiteHeads;
    private final int[] clauseHeads;
    private final int[] complements;
    private final int[] subjectEnds;
    private final int[] lastConjuncts;
    private final int[] recipientEnds;
    private final int[] relativeHeads;
    private final int[] opaqueEnds;
    private final Lexeme[] lexemes;
    private final boolean[] nominalBoundaries;
    private final boolean[] predicateEvidence;
    private final boolean[] preferredVerbs;
    private final boolean[] selectedPredicates;
    private final boolean[] nominalExclusions;
    private final Tree source;

    /**
     * The first pass records in retainedNominalEnds where a nominal reading should win; the second
     * applies them.
     */
    private void selectNominalAlternatives() {
      int selectedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        if (selectedPredicates[i]) {
          // selectedEnd holds the predicate end of the most recent selected predicate, which the
          // last check compares clause heads against.
          selectedEnd = predicateEnds[i];
        }
        if ((categories[i] & 0x800000) != 0 && lexemes[i].unknownWord
            && i > 0 && i + 2 < categories.length
            && (categories[i + 1] & 0x800000) != 0 && (categories[i + 2] & 0x800000) != 0) {
          // A bit-8 token before i is skipped, so the governor is looked for two tokens back.
          int governor = (categories[i - 1] & 8) != 0 ? i - 2 : i - 1;
          int head = clauseHeads[i];
          int alternative = nominalAlternatives[i];
          if (governor >= 0 && (categories[governor] & 4) != 0
              && head > i && head < alternative && alternative > i + 2
              && alternative < categories.length
              && (lexemes[alternative - 1].categories & 1) != 0
              && (categories[alternative] & 0x10400000) != 0) {
            retainedNominalEnds[i] = Math.max(retainedNominalEnds[i], alternative);
          }
        }
        if ((categories[i] & 8) != 0 && i > 0
            && (categories[i - 1] & 0x2000000) != 0
            && (complements[i - 1] & 2) == 0
            && clauseHeads[i + 1] > i + 1) {
          int head = clauseHeads[i + 1];
          int alternative = nominalPhraseAlternative(i);
          if (alternative == head + 1 && alternative < categories.length
              && (complements[alternative] & 0x8000) != 0
              && independentClause(alternative + 1)
              && (lexemes[head].categories & 1) != 0
              && (categories[head - 1] & 0x4000) != 0
              && (categories[head] & 0x100) != 0
              && !agrees(head - 1, head)) {
            retainedNominalEnds[i + 1] = Math.max(retainedNominalEnds[i + 1], alternative);
          }
        }
        if ((categories[i] & 1) != 0 && i > 0 && i + 2 < categories.length
            && (categories[i - 1] & 0x2000000) != 0
            && (complements[i + 1] & 0x1000000) != 0
            && clauseHeads[i + 2] > i + 2) {
          int first = i + 2;
          int head = clauseHeads[first];
          int alternative = nominalPhraseAlternative(first);
          if (alternative > head && alternative < categories.length
              && (lexemes[head].categories & 1) != 0
              && (categories[head - 1] & 0x4000) != 0
              && (categories[head] & 0x100) != 0
              && !agrees(head - 1, head)
              && prepositionalEnds[alternative] > alternative) {
            retainedNominalEnds[first] = Math.max(retainedNominalEnds[first], alternative);
          }
        }
        int clause = clauseHeads[i + 1];
        // Equal to 1048576 (0x100000) means bit 0x100000 is set and 0x10000000 is clear.
        if ((categories[i] & 0x10100000) == 1048576
            && (complements[i] & 0x2040000) == 0
            && clause >= 0
            && finiteHeads[clause] == selectedEnd
            && selectedEnd > i
            && (i <= 0 || !selectedPredicates[i - 1]
              || (categories[i - 1] & 0x2000000) == 0
              || !lexemes[i].directionalParticle)) {
          int alternative = nominalPhraseAlternative(i + 1);
          if (alternative > selectedEnd && nominalDeterminerAgrees(i + 1, alternative)
              && !explicitArgument(selectedEnd + 1)
              && (!predicateEvidence[selectedEnd] || !preferredVerbs[selectedEnd])) {
            retainedNominalEnds[i + 1] = Math.max(retainedNominalEnds[i + 1], alternative);
          }
        }
      }
      int retainedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        if (nominalBoundaries[i]) {
          // A nominal boundary restarts the running end at i, so no earlier retention reaches past
          // it.
          retainedEnd = i;
        }
        retainedEnd = Math.max(retainedEnd, retainedNominalEnds[i]);
        if (i < retainedEnd && nominalAlternatives[i] > 0) {
          // Clipped to the nearer of the retained end and the token's own alternative; clearing
          // the exclusion and predicate flags lets the nominal reading stand.
          ends[i] = Math.min(retainedEnd, nominalAlternatives[i]);
          nominalExclusions[i] = false;
          selectedPredicates[i] = false;
        }
      }
    }

    private void recoverParticipialModifier(int index, Tree tree) {
      boolean reducedModifier = (complements[index] & 0x4000) == 0
        && index + 1 < categories.length && finiteHeads[index + 1] >= 0
        && predicateEvidence[index + 1]
        && agrees(index - 1, finiteHeads[index + 1]);
      int nominal = ends[index + 1];
      // Looked up only when the nominal phrase ends after index + 1; otherwise pp is 0 and
      // nominalModifier is false.
      int pp = nominal > index + 1 ? prepositionalEnds[nominal] : 0;
      boolean nominalModifier = pp > nominal && finiteHeads[pp] >= 0
        && (categories[nominal - 1] & 0x4000000) != 0
        && agrees(nominal - 1, finiteHeads[pp]);
      if ((reducedModifier || nominalModifier)
          && independentReading(tree.nodes().get(index)).hasPos(1024L)) {
        if (reducedModifier) {
          complements[index] |= 0x4000;
        }
        if (nominalModifier) {
          // Drops bits 0x8124 and sets bit 2.
          categories[index] = (categories[index] & ~0x8124)
            | 2;
        }
      }
    }

    private boolean nominalDeterminerAgrees(int index, int end) {
      // Checks each leading bit-8 token against the number of the token at end - 1; true when
      // there is none.
      for (; index < end && (categories[index] & 8) != 0; index++) {
        boolean plural = (categories[end - 1] & 0x4000000) != 0;
        if (((complements[index] & 0x10) != 0 && plural)
            || ((categories[index] & 0x10000) != 0
              && (complements[index] & 0x10) == 0 && !plural)) {
          return false;
        }
      }
      return true;
    }

    private int nominalPhraseAlternative(int index) {
      // Skips leading bit-8 tokens before the alternative is read.
      for (; index < categories.length && (categories[index] & 8) != 0; index++) {
      }
      int end = nominalAlternatives[index];
      // Follows chained alternatives while the next token continues the phrase
      for (; end > index && end < categories.length
          && (complements[end] & 0x1000000) != 0;
          index = end + 1, end = nominalAlternatives[index]) {
      }
      return end;
    }

    /**
     * Walks right to left so that each phrase(i) call finds phraseEnds already recomputed for
     * every later token, which its memo and conjunct lookups depend on.
     */
    private void selectNominalEnds() {
      int size = categories.length;
      int boundary = size;
      int retainedHead = -1;
      // boundary is the nearest exclusion or nominal boundary to the right, and retainedHead is
      // the rightmost token with bit 1 before it; both reset at each boundary.
      for (int i = size - 1; i >= 0; i--) {
        if (nominalExclusions[i]) {
          boundary = i;
          retainedHead = -1;
          ends[i] = 0;
        } else {
          if (retainedHead < 0 && (categories[i] & 1) != 0) {
            retainedHead = i;
          }
          if (ends[i] > boundary) {
            // An end crossing the boundary is cut to just after the retained head, or to 0 when
            // the segment has none.
            ends[i] = retainedHead >= i ? retainedHead + 1 : 0;
          }
        }
        // Handled after the end check, so the boundary token itself may still reach past it and
        // only earlier tokens are cut.
        if (nominalBoundaries[i]) {
          boundary = i;
          retainedHead = -1;
        }
        phraseEnds[i] = -1;
        phrase(i);
      }
    }

    // Copies lexical verb bits into the category and complement flags of a token
    private void addVerbFlags(int index, int lexical) {
      if ((lexical & 1) != 0) {
        categories[index] |= 0x2000000;
      }
      complements[index] |= ((lexical & 2) != 0 ? 1 : 0)
        | ((lexical & 4) != 0 ? 2 : 0)
        | ((lexical & 8) != 0 ? 4 : 0)
        | ((lexical & 0x10) != 0 ? 8 : 0)
        | ((lexical & 0x20) != 0 ? 64 : 0)
        | ((lexical & 0x100) != 0 ? 256 : 0)
        | ((lexical & 0x400) != 0 ? 512 : 0)
        | ((lexical & 0x800) != 0 ? 1024 : 0)
        | ((lexical & 0x4000) != 0 ? 65536 : 0);
    }

    // Maps part-of-speech bits to category flags
    private static int baseCategories(Node node, long pos) {
      int result = EnglishLexicalPatterns.adjsMissingNounPosTag.matches(node) ? 1 : 0;
      // 134218240 is 0x8000200, Integer.MIN_VALUE sets the sign bit, 67108864 is 0x4000000 and
      // 268435456 is 0x10000000.
      result |= ((pos & 0x80000000L) != 0L ? 1 : 0)
        | ((pos & 0x100000000L) != 0L ? 2 : 0)
        | ((pos & 0x200000000L) != 0L ? 4 : 0)
        | ((pos & 0x400000000L) != 0L ? 64 : 0)
        | ((pos & 0x8aa0000L) != 0L ? 8 : 0)
        | ((pos & 0x11900L) != 0L ? 32 : 0)
        | ((pos & 0x1000L) != 0L ? 32768 : 0)
        | ((pos & 0x200L) != 0L ? 2048 : 0)
        | ((pos & 0x40000L) != 0L ? 1024 : 0)
        | ((pos & 0x20000000L) != 0L ? 65536 : 0)
        | ((pos & 0xf00000L) != 0L ? Integer.MIN_VALUE : 0)
        | ((pos & 0x2000000L) != 0L ? 134218240 : 0)
        | ((pos & 0xc0000000000L) != 0L ? 1048576 : 0)
        | ((pos & 0x80000000000L) != 0L ? 268435456 : 0)
        | ((pos & 0xaL) != 0L ? 67108864 : 0);
      // These three flags apply only when pos bit 2 is clear.
      if ((pos & 2L) == 0L) {
        if ((pos & 0x800L) != 0L) {
          result |= 0x100;
        }
        if ((pos & 0x80L) != 0L) {
          result |= 0x200000;
        }
        // Bit 0x4000 needs pos bit 1 or 4 with bit 8 clear.
        if ((pos & 8L) == 0L && (pos & 5L) != 0L) {
          result |= 0x4000;
        }
      }
      return result;
    }

    private void hyphenated(int index, Tree tree) {
      // Needs three tokens, the middle one with bit 0x20000 and both outer ones with bit 0x40000.
      if (index + 2 < categories.length && (categories[index] & 0x40000) != 0 &&
          (categories[index + 1] & 0x20000) != 0 &&
          (categories[index + 2] & 0x40000) != 0) {
        // Reads hyphenEnds and opaqueEnds at index + 2, so a chain is only extended when index + 2
        // was handled first. With hyphenEnds[2] = 5, hyphenEnds[0] becomes 5 = index + 5.
        hyphenEnds[index] = Math.max(index + 3,
          Math.max(hyphenEnds[index + 2], opaqueEnds[index + 2]));
        if (hyphenEnds[index] == index + 5
            && repeatedHyphenModifier.matches(tree.nodes().get(index))) {
          complements[index] |= 0x100000;
        }
        int last = hyphenEnds[index] - 1;
        // 1073758208 is 0x40004000, so both complement bits must be set on the last token.
        if ((complements[last] & 0x40004000) == 1073758208 &&
            (categories[index] & 0x41) != 0 &&
            (categories[index] & 0x100000) == 0 &&
            hyphenEnds[index] < categories.length &&
            (categories[hyphenEnds[index]] & 1) != 0) {
          categories[index] = (categories[index] & ~8) | 2;
        } else if ((categories[last] & 0x21) == 32 &&
            (categories[index] & 2) == 0) {
          // Copies bits 0x2008124 from the last token and drops 0x8100 first, so only the last
          // token's values remain.
          categories[index] = (categories[index] & ~0x8100)
            | (categories[last] & 0x2008124);
          complements[index] |= complements[last];
        }
        if (hyphenEnds[index] == index + 3 &&
            timeModifier.matches(tree.nodes().get(index))) {
          categories[index] |= 0x40;
          complements[index] |= 0x100000;
        }
      }
    }

    /**
     * Memoized: phraseEnds of -1 means not computed yet, and 0 means no phrase starts here.
     */
    private int phrase(int index) {
      if (phraseEnds[index] >= 0) return phraseEnds[index];
      // A token with complement bit 0x2000, or a bit-8 token followed by another, shares the next
      // token's phrase; phraseEnds[index + 1] must already be set.
      if (index + 1 < categories.length && (
          (complements[index] & 0x2000) != 0 || (categories[index] & 8) != 0
              && (categories[index + 1] & 8) != 0)) {
        lastConjuncts[index] = lastConjuncts[index + 1];
        return phraseEnds[index] = phraseEnds[index + 1];
      }
      // A single leading bit-8 token is skipped, so the nominal end is taken from the token after
      // it.
      int first = (categories[index] & 8) != 0 ? index + 1 : index;
      lastConjuncts[index] = first;
      int end = ends[first];
      if (first < categories.length && lexemes[first].reciprocalCandidate &&
          reciprocal.matches(source.nodes().get(first))) {
        end = first + 1;
      }
      if (end == 0) return phraseEnds[index] = 0;
      // Joins a continuation starting at end whose phrase was already resolved, keeping its last
      // conjunct.
      if (end < categories.length && (complements[end] & 0x1000000) != 0 &&
          phraseEnds[end] > 0) {
        lastConjuncts[index] = lastConjuncts[end];
        end = phraseEnds[end];
      }
      if (end < categories.length && ((categories[end] & 0x10) != 0 ||
          (complements[end] & 0x8000) != 0 && end + 1 < categories.length &&
              (categories[end + 1] & 0x1b) != 0)) {
        int nextStart = end + 1;
        // One extra bit-0x10 token after end is skipped, so the next phrase is looked for past
        // both.
        if (nextStart < categories.length && (categories[nextStart] & 0x10) != 0)
          nextStart++;
        int clause = clauseHeads[nextStart];
        boolean separateClause =
            ((categories[end] & 0x10) != 0 && index > 0 &&
                ((categories[index - 1] & 0x20) != 0 &&
                    (complements[index - 1] & 2) == 0 ||
                    index > 1 && (categories[index - 1] & 0x40) != 0 &&
                        (categories[index - 2] & 0x20) != 0 &&
                        (complements[index - 2] & 2) == 0) &&
                independentClause(nextStart)) ||
            ((categories[end] & 0x10) != 0 && nextStart + 1 < categories.length &&
                (categories[nextStart] & 0x40) != 0 &&
                independentClause(nextStart + 1)) ||
            ((complements[end] & 0x8000) != 0 && nextStart + 2 < categories.length &&
                (categories[nextStart] & 8) != 0 && lexemes[nextStart + 1].comparative &&
                (categories[nextStart + 2] & 8) != 0 && clauseHeads[nextStart + 2] >= 0 &&
                subjectEnds[nextStart + 2] > nextStart + 2) ||
            ((complements[end] & 0x8000) != 0 && clause >= 0 &&
                subjectEnds[nextStart] >= phraseEnds[nextStart] &&
                predicateEvidence[clause] &&
                (clause == argumentEnds[nextStart] && clause > subjectEnds[nextStart] ||
                    recipientEnds[nextStart] == 0 &&
                        (clause == subjectEnds[nextStart] || clause == subjectEnds[nextStart] + 1 &&
                            lexemes[subjectEnds[nextStart]].subjectEmphasis)));
        int nominalEnd = phraseEnds[nextStart];
        if ((complements[end] & 0x8000) != 0 && temporalArgument(nextStart) &&
            independentClause(argumentEnds[nextStart]))
          separateClause = true;
        int relative = nominalEnd > nextStart ? relativeHeads[nominalEnd - 1] : -1;
        int afterRelative = relative >= 0 ? predicateEnds[relative] : 0;
        if (afterRelative > nominalEnd && afterRelative < categories.length &&
            finiteHeads[afterRelative] >= 0 &&
            agrees(nominalEnd - 1, finiteHeads[afterRelative]))
          separateClause = true;
        if (index >= 3 && nextStart + 1 < categories.length &&
            (categories[index - 1] & 0x100000) != 0 &&
            (categories[index - 2] & 1) != 0 &&
            (categories[index - 3] & 0x800) != 0 &&
            (categories[nextStart] & 0x800) != 0 && predicateEvidence[nextStart] &&
            predicateEnds[nextStart] > phraseEnds[nextStart] &&
            (categories[end] & 0x10) != 0)
          separateClause = true;
        // Extends only when no rule marks a separate clause, and the next start either has no
        // explicit predicate or has a recipient.
        if (!separateClause &&
            (!explicitPredicate(nextStart) || recipientEnds[nextStart] > 0)) {
          int next = phrase(nextStart);
          if (next > 0) {
            lastConjuncts[index] = lastConjuncts[nextStart];
            end = next;
          }
        }
      }
      phraseEnds[index] = end;
      return end;
    }

    private boolean singularSubject(int index) {
      int category = categories[index];
      return (category & 0x4000) != 0 && ((category & 4) == 0 ||
        (category & 0x880000) != 0 || index > 0 && (categories[index - 1] & 8) != 0);
    }

    private boolean coordinatedSubject(int index) {
      // Scans left and decides at the first bit-0x10 token: "and", "or" or "&" preceded by a token
      // with bit 0x401.
      for (int i = index - 1; i >= 0; i--) {
        int category = categories[i];
        if ((category & 0x10) != 0) {
          String form = lexeme(i).lowForm;
          return (form.equals("and") || form.equals("or") || form.equals("&"))
              && i > 0 && (categories[i - 1] & 0x401) != 0;
        }
        // Gives up on a token with any bit of 0x500020, or with none of 0x800000b.
        if ((category & 0x500020) != 0 || (category & 0x800000b) == 0) {
          return false;
        }
      }
      return false;
    }

    private int gapClauseHead(int index, boolean relative) {
      int head = subjectEnds[index] - 1;
      // 256 under mask 0x8100 means bit 0x100 set and 0x8000 clear; if the subject end fails, the
      // clause's finite head is tried.
      if ((head <= index || (categories[head - 1] & 0x4000000) == 0
          || (categories[head] & 0x8100) != 256) &&
          clauseHeads[index] >= 0) {
        int finite = finiteHeads[clauseHeads[index]];
        if (finite >= 0 && (categories[finite] & 0x8100) == 256) {
          head = finite;
        }
      }
      if (head <= index || (categories[head - 1] & 0x4000000) == 0
          || (categories[head] & 0x8100) != 256) {
        return -1;
      }
      int end = predicateEnds[head];
      if (end <= head ||
          (end < categories.length && (categories[end] & 0x400000) == 0 &&
              (finiteHeads[end] < 0 || !predicateEvidence[end] &&
                  (categories[finiteHeads[end]] & 0x80) == 0))) {
        return -1;
      }
      // A relative gap needs category bit 0x2000000 on the head, any other gap complement bit
      // 0x100.
      return (relative ? (categories[head] & 0x2000000) != 0
        : (complements[head] & 0x100) != 0) ? head : -1;
    }

    private boolean independentClause(int index) {
      int head = clauseHeads[index];
      // 160 is 0xa0, so both bits must be set.
      if (head > index && (categories[index] & 0xa0) ==
          160 && lexemes[index].hasFact(524288)
          && hasPos(index + 1, 262144L) &&
          (index == 0 || (categories[index - 1] &
              0x10000489) == 0) &&
          subjectEnds[index + 1] > index + 1) {
        return true;
      }
      if (head < 0 || subjectEnds[index] <= index ||
          (complements[index] & 0x80000) != 0) {
        return false;
      }
      if ((categories[index] & 0x400) != 0 && index + 1 < categories.length &&
          (categories[index + 1] & 0x10) != 0) {
        return false;
      }
      int finite = finiteHeads[head];
      // 66560 is 0x10400; otherwise the finite head must carry both bits of 0xa0.
      return (categories[index] & 0x10400) ==
          66560 || finite >= 0 &&
          (categories[finite] & 0xa0) ==
              160;
    }

    private boolean nominalBeforeIndependentClause(int index) {
      // 2049 is 0x801, so both bits must be set.
      if ((categories[index] & 0x801) !=
          2049 || index == 0 || index + 1 >= categories.length ||
          (categories[index - 1] & 0x100000) == 0 ||
          (categories[index + 1] & 8) == 0) return false;
      int head = clauseHeads[index + 1];
      return head > index + 1 && head + 1 < categories.length &&
          subjectEnds[index + 1] == head && finiteHeads[head] >= 0 &&
          predicateEvidence[head] && agrees(head - 1, finiteHeads[head]) &&
          explicitArgument(head + 1);
    }

    private boolean postpositiveIndefinite(int index) {
      return lexemes[index].indefinitePronoun || lexemes[index].thingLemma && index > 0 &&
          lexeme(index - 1).lowForm.equals("all");
    }

  }

}
