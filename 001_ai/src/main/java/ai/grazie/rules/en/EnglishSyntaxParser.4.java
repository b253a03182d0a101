package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

public final class EnglishSyntaxParser {

  static final class Grammar {
    private static final NodePattern dottedIdentifier = CommonPatterns.dot.noSpaceAfter().
      directlyBefore(N.form("[\\p{L}_][\\p{L}\\p{N}_]*")).
      andNot(N.directlyAfter(CommonPatterns.dot.noSpaceAfter()));
    private static final NodePattern placeholder =
      N.form("\\{").noSpaceAfter().
        directlyBefore(N.pos("CD").noSpaceAfter().directlyBefore(
          N.form("}")));
    private static final NodePattern subtractivePreposition = N.form("less|minus|plus").pos("CC|IN").
      directlyAfter(N.pos("NN.*")).
      directlyBefore(N.pos("NN.*|CD"));

    private static final NodePattern repeatedNounAdjunct =
      N.pos("NN.*").directlyBefore(N.form("by|over").
        directlyBefore(N.pos("NN.*").sameWordAs(-2))).
        trace("Repeated nouns form an adjunct");
    private static final NodePattern reciprocal = or(
      N.form("others?").directlyAfter(N.form("each")),
      N.form("another").directlyAfter(N.form("one")));

    private final int[] categories;
    private final int[] complements;
    private final Lexeme[] lexemes;
    private final boolean[] preferredVerbs;

    /**
     * hasPos is true when any bit of the mask is present, not all of them.
     */
    private record IndependentReading(String form, TreeSupport support, long pos, int lexical) {
      boolean hasPos(long mask) {
        return (pos & mask) != 0;
      }
    }

    /**
     * Fills the category and complement flags of every token. Returns whether any token may act as a coordinator.
     */
    private boolean classifyTokens(Tree tree) {
      int size = categories.length;
      boolean coordination = false;
      // Rules may read categories[i-1], which is already final, but never categories[i+1], which
      // is not filled yet. Lookahead goes through lexeme(i+1) or hasPos instead.
      for (int i=0; i < size; i++) {
        Node node = tree.nodes().get(i);
        Lexeme lexeme = lexeme(i);
        String lowForm = lexeme.lowForm;
        // At either end of the sentence the missing neighbour counts as tight, so a hyphen at
        // position 0 still gets bit 17 if it touches the next token.
        boolean tightBefore = i == 0 || tree.nodes().get(i - 1).endOffset() == node.startOffset();
        boolean tightAfter = i + 1 == size || node.endOffset() == tree.nodes().get(i + 1).startOffset();
        int lexical = lexeme.lexical;

        // This assigns rather than ORs, so each run rebuilds the flags from the lexeme and a
        // second call does not pile up bits from the first.
        categories[i] = lexeme.categories |
          (node.form().equals("{") && placeholder.matches(node) ? 0x200 : 0) |
          (node.form().equals(".") && dottedIdentifier.matches(node) ? 0x2000 : 0) |
          (tightBefore && tightAfter && node.form().equals("-") ? 1 << 17 : 0) |
          ((tightBefore || tightAfter) && lexeme.joinedWord ? 1 << 18 : 0);

        complements[i] = lexeme.complements;

        // "from X to Y"
        if ((categories[i] & 0x10000000) != 0 && lowForm.equals("to") &&
            i >= 2 && i + 2 < size && lexeme(i - 2).lowForm.equals("from") &&
            (categories[i-1] & 1) != 0 &&
            hasPos(i+1, 1L) && hasPos(i+2, 4352L) && !hasPos(i+2, 3L)) {
          // "from X to Y" requires "from" two tokens back and two more tokens after "to", so the
          // index checks keep i-2 and i+2 in range.
          categories[i] &= ~0x10000000;
        }

        if ((categories[i] & 0x22) == 0x22 &&
          (complements[i] & 1 << 14) != 0 && i > 0 && i+1 < size &&
          (categories[i-1] & 1 << 20) != 0 &&
          !lexemes[i-1].subordinator &&
          hasPos(i+1, 3L)) {
          categories[i] &= ~0x8120;
        }

        if (lexeme.functionWord) {
          int nominal = categories[i] & 0x4004003;
          // Nominal bits are taken off and then given back only when the lexeme allows a nominal
          // function.
          categories[i] &= ~0x4004003;

          if (lexeme.nominalFunction) {
            categories[i] |= nominal & 2;
            if ((lexeme.categories & 0x100000) != 0 || i > 0 && (categories[i - 1] & 0x800000a) != 0) {
              categories[i] |= nominal;
            }
          }

          if ((lexeme.categories & 2) != 0 && adjectiveAlternative.matches(node)) {
            categories[i] |= 2;
          }
        }

        if (lexeme.hasPos(8192L) && i + 1 < size) {
          Lexeme nextLexeme = lexeme(i + 1);
          if (nextLexeme.comparative || nextLexeme.hasPos(32832L)) {
            // A following comparative, or a following token with those parts of speech, turns this
            // token into a 0x40-only reading apart from its unrelated bits.
            categories[i] = (categories[i] & ~0x200127) | 0x40;
          }
          if (i > 0 && i + 2 < size && (categories[i-1] & 0x80) != 0 &&
            (nextLexeme.lexical & 0x4000_0000) != 0 && (nextLexeme.categories & 2) != 0 && hasPos(i+2, 262144L)) {
            categories[i] = (categories[i] & ~0x200127) | 0x40;
          }
          if (adjectiveAlternative.matches(tree.nodes().get(i + 1))) {
            complements[i] &= ~(1 << 13);
          }
        }

        if (lexeme.clearNoun) {
          categories[i] &= ~1;
        }

        if (i > 0 && i + 1 < size && lowForm.equals("well") &&
          lexeme(i-1).lowForm.equals("as") &&
          lexeme(i+1).lowForm.equals("as")) {
          // This overwrites all other bits, including the lexeme's own. Only the middle "well"
          // and, below, the first "as" are rewritten; the last "as" keeps its flags.
          categories[i] = 0x40; // as (well) as
        }
        if (i + 2 < size && lowForm.equals("as") && lexeme(i+1).lowForm.equals("well") &&
          lexeme(i+2).lowForm.equals("as")) {
          categories[i] = 0x100000; // (as) well as
        }

        // as a (whole)
        if (i > 1 && lowForm.equals("whole") && lexeme(i-1).lowForm.equals("a") && lexeme(i-2).lowForm.equals("as")) {
          categories[i] |= (lexeme.categories & 0x4001);
        }

        if ((lexeme.complements & (1<<14)) != 0) {
          categories[i] |= 2;
        }

        if ((categories[i] & 8) != 0) {
          categories[i] &= ~0x4004003;
        }
        if ((categories[i] & 8) != 0 && i + 1 < size &&
          (lowForm.equals("those") || lowForm.equals("these")) && lexeme(i + 1).lowForm.equals("who")) {
          // This runs after the clearing above, so the nominal bits it sets stay in place.
          categories[i] = (categories[i] & ~8) | 1 | (1 << 26) | (1 << 10) | (1 << 9);
        }
        // a single capital letter
        if (i > 0 && (categories[i - 1] & (1 << 24)) != 0 &&
          node.form().length() == 1 && node.form().charAt(0) >= 'A' && node.form().charAt(0) <= 'Z') {
          categories[i] = (categories[i] & ~0x10408) | 1 | (1 << 14) | (1 << 9) | (1 << 19);
          complements[i] &= ~0x10;
        }
        // "each other", "one another"
        if ((lowForm.equals("other") || lowForm.equals("others") || lowForm.equals("another")) && reciprocal.matches(node)) {
          categories[i] = (categories[i] & ~0x4004003) | (1 << 10) | (1 << 9);
        }

        if ((lexeme.categories & 3) == 2 && i > 0 && i + 1 < size &&
          hasPos(i - 1, 2L) && !hasPos(i - 1, 4096L) && hasPos(i + 1, 1L << 31) && independentReading(node).hasPos(1L)) {
          categories[i] |= 1;
        }

        // The endsWith("s") test runs first, so charAt(0) is only reached for a non-empty form.
        if (lexeme.unknownProper && (!node.form().endsWith("s") || !Character.isUpperCase(node.form().charAt(0)) || i > 0 && (categories[i-1] & 2) != 0)) {
          categories[i] |= 0x84201;
        }
        if (lexeme.unknownName) {
          // The form ends with a letter removed, so "cats" is checked as "cat". An empty form
          // would throw here.
          String singular = node.form().substring(0, node.form().length() - 1);
          if (independentReading(singular, tree.treeSupport()).hasPos(4L)) {
            categories[i] |= 1;
          }
        }

        if (lexeme.indefinitePronoun && i > 1 && i + 1 < size &&
          (categories[i] & 0x800000) != 0 && (categories[i-1] & 0x800000) != 0 &&
          (categories[i-2] & 8) != 0 && hasPos(i+1, 1L)) {
          categories[i] &= ~0x10400;
        }

        // boundedNumeral(i - 1) reads the previous token's final flags, which this loop has
        // already set.
        if (lexeme.initialVerb && (i == 0 || (categories[i - 1] & 0x400) != 0 && !boundedNumeral(i - 1)) && (i + 1 == size || !hasPos(i + 1, 1L << 25))) {
          categories[i] &= ~1;
        }

        if (i > 0 && i+1 < size && lowForm.equals("like") && lexemes[i-1].indefinitePronoun &&
          (lexeme.categories & 0x100000) != 0 && (lexeme(i+1).categories & 0x408) != 0) {
          categories[i] = (categories[i] & ~0x200125) | 0x100000;
        }

        if (i > 0 && (categories[i] & 0x8101) == 0x101 && !lexeme.hasPos(256L) &&
          boundedNumeral(i - 1)) {
          categories[i] &= ~0x120;
        }

        if (i > 0 && lowForm.equals("that") && hasPos(i-1, 8590196736L) && ((complements[i-1] & 2) != 0 || !(i+1 < size && hasPos(i+1, 1L)))) {
          categories[i] &= ~8;
        }

        if ((categories[i] & 4) != 0) {
          addVerbFlags(i, lexical);
        }

        if (i > 0 && ((complements[i-1] & (1 << 3)) != 0|| (categories[i-1] & (1 << 3)) != 0 || (categories[i-1] & 0x10100000) == 0x100000) &&
          (lexeme.unknownWord || (categories[i-1] & (1 << 3)) != 0 && (categories[i] & 0xa00000) == 0xa00000
        )) {
          categories[i] |= 0x201 | (lowForm.endsWith("s") ? 1 << 26 : 1 << 14);
        }

        if ((categories[i] & 1) != 0 && (lexical & (1 << 6)) != 0) {
          complements[i] |= (1 << 5);
        }

        if ((categories[i] & 2) != 0 && (lexical & 1 << 7) != 0) {
          categories[i] |= 0x40;
        }

        if ((categories[i] & 8) != 0 && lexeme.singularDeterminer) {
          complements[i] |= 1 << 4;
        }

        if ((lexical & 1 << 12) != 0) {
          complements[i] |= 1 << 11;
        }
        if ((lexical & 1 << 15) != 0 && (categories[i] & 1) != 0) {
          complements[i] |= 1 << 17;
        }
        if ((lexical & 1 << 16) != 0 && (categories[i] & 1) != 0) {
          complements[i] |= 1 << 21;
        }
        if ((lexical & 1 << 17) != 0 && (categories[i] & 2) != 0) {
          complements[i] |= 1 << 22;
        }
        if ((lexical & 1 << 18) != 0 && (categories[i] & 1) != 0) {
          complements[i] |= 1 << 23;
        }
        if ((lexical & 1 << 19) != 0) {
          complements[i] |= 1 << 28;
        }
        if ((lexical & 1 << 20) != 0 && (categories[i] & 1) != 0) {
          complements[i] |= 1<<29;
        }
        if ((lexical & 1 << 21) != 0 && (categories[i] & 4) != 0) {
          complements[i] |= 1 << 31;
        }
        // This is assigned for every token, so no value from an earlier run survives.
        preferredVerbs[i] = (lexical & 1 << 23) != 0;
        if ((lexical & 1 << 13) != 0 && (categories[i] & (1 << 26)) != 0) {
          categories[i] |= 0x8000200;
        }
        // Late categories are added after every clearing step above, so none of those steps can
        // remove them; only the rules below can.
        categories[i] |= lexeme.lateCategories;

        // "then", "no longer"
        if (lowForm.equals("then") ||
          lowForm.equals("no") && i + 1 < size && lexeme(i+1).lowForm.equals("longer") ||
          lowForm.equals("longer") && i > 0 && lexeme(i-1).lowForm.equals("no")) {
          categories[i] = (categories[i] & ~0xb) | 0x40;
        }

        if (negativeFocus(i) &&
          i + 1 < size && hasPos(i + 1, 131072L)) {
            categories[i] = (categories[i] & ~0xb) | 0x40;
        }

        if (lexeme.nominalRelative && ((categories[i] & (1 << 12)) == 0 || i <= 0 || (categories[i-1] & 0x404) == 0 ||
          (categories[i-1] & 0x8000001) != 0)) {
          complements[i] |= 1 << 19;
        }
        if ((categories[i] & 0x200080) == 0x200080 && lexeme.finiteAuxiliary) {
          categories[i] |= 0x120;
        }

        if (i > 0 && (categories[i] & 0x800000) != 0 && (categories[i] & 1) == 0 && (categories[i] & 0x80100498) == 0 &&
          ((categories[i-1] & 1 << 25) != 0 || lexeme.unknownName && (categories[i - 1] & 8) != 0)) {
          categories[i] |= 0x80201;
        }

        if (i > 0 && (categories[i-1] & 1 << 25) != 0 && lexeme.unknownWord) {
          categories[i] |= 0x201;
          if (lowForm.endsWith("s")) {
            categories[i] |= 1 << 26;
          }
        }

        if (lexeme.numeral) {
          categories[i] |= 0x8000201;
        }

        if ((categories[i] & 0x400000) != 0 && node.form().equals(",")) {
          complements[i] |= 1 << 15;
        }
        if (node.form().equals("/") && tightBefore && tightAfter) {
          complements[i] |= 1 << 26;
        }

        if ((lowForm.equals("thanks") || lowForm.equals("due") || lowForm.equals("such")) && complexPreposition.matches(node)) {
          categories[i] = (categories[i] & ~7) | 0x100000;
        }
        if ((lowForm.equals("less") || lowForm.equals("minus") || lowForm.equals("plus")) && subtractivePreposition.matches(node)) {
          categories[i] = (categories[i] & ~0x17) | 0x100000;
        }
        if (i + 1 < size) {
          String nextForm = lexeme(i + 1).lowForm;
          if ((nextForm.equals("by") || nextForm.equals("over")) && repeatedNounAdjunct.matches(node)) {
            complements[i] |= 1 << 27;
          }
        }

        // Once true, this stays true; it reads token i after all of its rules have run.
        coordination = coordination || (categories[i] & 0x10) != 0;
      }

      return coordination;
    }

    /**
     * The token must have bit 27 and a left neighbour. For example, "at least one" has "one" at
     * index, "least" before it and "at" two tokens back.
     */
    private boolean boundedNumeral(int index) {
      if (index < 1 || (categories[index] & 1 << 27) == 0) return false;

      if (lexeme(index - 1).hasFact(32768)) return true;

      if (lexeme(index - 1).lowForm.equals("number") && index + 1 < categories.length && hasPos(index + 1, 1L)) return true;

      if (index >= 2 && lexeme(index).lowForm.equals("one") && lexeme(index - 2).lowForm.equals("at")) {
        String bound = lexeme(index - 1).lowForm;
        return bound.equals("least") || bound.equals("most"); // at least / at most (one)
      }

      return false;
    }

    private void recoverSubjectReadings(Tree tree) {
      recoverLexicalSubjectReadings(tree);
      recoverNominalSubjectReadings(tree);
      recoverSingularSubjectReadings(tree);
    }

    /**
     * pluralSubject carries state from token to token. The rule at 386 sees only the earlier
     * tokens' state, because the state is updated after that rule.
     */
    private void recoverLexicalSubjectReadings(Tree tree) {
      int size = categories.length;
      boolean pluralSubject = false;
      for (int i=0; i < size; i++) {
        if ((categories[i] & (1 << 26)) != 0 && i > 1 && i + 2 < size &&
          (categories[i-1] & 0x800002) == 0x800002 &&
          (categories[i-2] & 0x800000) != 0 &&
          (categories[i+1] & (1 << 16)) != 0 &&
          (categories[i+2] & 0x200100) != 0 &&
          (lexemes[i].lexical & (1 << 5)) != 0) {
          // This rewrites the two tokens before i. Those tokens are already passed, so only rules
          // for later tokens that look back will see the change.
          categories[i-2] |= 0x84201;
          categories[i-1] |= 0x84201;
          categories[i] |= 0x8024;
          addVerbFlags(i, lexemes[i].lexical);
        }

        if (i > 0 && i+1 < size && lexemes[i].hasPos(1L<<8) && (complements[i] & (1<<14)) == 0 && (categories[i-1] & (1 << 0)) != 0 &&
            ((categories[i+1] & (1 << 20)) != 0 && !lexemes[i+1].directionalParticle ||
             i + 3 < size && lexeme(i+1).hasFact(256) &&
             (complements[i+2] & (1<<11)) != 0 && (categories[i+3] & 0x20) != 0
            ) &&
            independentReading(tree.nodes().get(i)).hasPos(1024L)) {
          complements[i] |= (1 << 14);
        }

        if (i > 0 && i + 1 < size && (categories[i-1] & 8) != 0 && (categories[i] & 0x10000) != 0 && (categories[i + 1] & 0x8000) != 0 &&
          lexemes[i-1].pluralDeterminer && lexemes[i].uppercaseAbbreviation && independentReading(tree.nodes().get(i+1)).hasPos(2L)) {
          categories[i] = (categories[i] & ~0x10400) | 1 | (1 << 14);
          // This changes the next token ahead of its own turn, so the rules for i+1 see the new
          // flags.
          categories[i+1] = (categories[i+1] & ~0x8024) | 1 | (1<<26);
        }

        if (lexemes[i].unknownWord && i > 0 && i + 1 < size && (categories[i-1] & 3) != 0 &&
            ((complements[i+1] & 1 << 19) != 0 || (categories[i-1] & 2) != 0 && (complements[i+1] & (1<<15)) != 0)) {
          categories[i] |= 0x201 | (lexeme(i).lowForm.endsWith("s") ? 1<<26 : 1<<14);
        }

        if (i > 0 && i+2 < size && (categories[i-1] & (1 << 26)) != 0 && (categories[i] & 0x101) == 0x101 && (categories[i+1] & 1) != 0 && (complements[i+2] & (1<<15)) != 0) {
          categories[i] &= ~0x4004003;
        }

        if (lexemes[i].unknownWord && i > 1 && i + 1 < size && (categories[i-1] & (1<<4)) != 0 && (categories[i-2] & 1) != 0 && (complements[i+1] & (1<<15)) != 0 &&
          (
            i + 4 >= size ||
            (categories[i+2] & (1<<3)) == 0 || (categories[i+3] & 1) == 0 || (complements[i+4]&(1<<19)) == 0
          )) {
          categories[i] |= 0x201 | (lexeme(i).lowForm.endsWith("s") ? 1<<26 : 1<<14);
        }

        // an -ing form that may also be read as a verb
        if (i > 0 && (categories[i] & 1) != 0 && lexeme(i).lowForm.endsWith("ing") && hasPos(i - 1, 1L<<19)) {
          IndependentReading reading = independentReading(tree.nodes().get(i));
          if (reading.hasPos(1L<<9)) {
            categories[i] |= 1 << 11 | 1 << 2;
            addVerbFlags(i, reading.lexical);
          }
        }

        if (pluralSubject && (categories[i] & 0x20) == 0 && (complements[i] & (1<<19)) == 0 &&
            ((categories[i] & 0x40) == 0 || i + 1 == size ||
              !lexemes[i+1].comparative && !lexemes[i+1].hasPos(32832L)) && independentReading(tree.nodes().get(i)).hasPos(1L<<11)) {
          categories[i] |= 0x200124;
          addVerbFlags(i, lexemes[i].lexical);
        }

        // A token without bit 26 clears the state only if it lacks complement bit 19 and either
        // lacks 0x40 or has one of 0x100005. Other tokens leave the state unchanged.
        if ((categories[i] & (1 << 26)) != 0) {
          pluralSubject = true;
        } else if ((complements[i] & 1 << 19) == 0 && ((categories[i] & 0x40) == 0 || (categories[i] & 0x100005) != 0)) {
          pluralSubject = false;
        }
      }
    }

  }
}
