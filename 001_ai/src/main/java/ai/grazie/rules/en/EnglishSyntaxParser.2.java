package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class EnglishSyntaxParser {
  static final class Grammar {
    private static final int[] NO_ARGUMENT_LISTS = new int[0];
    private static final boolean[] NO_ARGUMENT_COORDINATION = new boolean[0];

    /**
     * roles holds one bit set per token; initialAdjunctEnd is -1 when there is no opening "no
     * matter" adjunct.
     */
    record Constructions(int initialAdjunctEnd, int[] roles) {
      /**
       * True if any bit of role is set, so a combined mask asks "any of these".
       */
      boolean has(int index, int role) {
        return (roles[index] & role) != 0;
      }
    }

    private static final NodePattern boundModifier = NodePattern.N.inFormSequence(0,
        new String[]{"at", "least|most"});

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
    private final int[] quotedEnds;
    private final int[] lastConjuncts;
    private final int[] supplementEnds;
    private final int[] slashEnds;
    private final int[] recipientEnds;
    private final int[] objectBareHeads;
    private final int[] relativeHeads;
    private final int[] selectedObjectPredicates;
    private final int[] opaqueEnds;
    private final int[] predicateHeads;
    private final int[] markedClauseHeads;
    private final int[] markedClauseEnds;
    private final int[] clauseContinuations;
    private final int[] predicateContinuations;
    private final int[] argumentListEnds;
    private final int[] argumentListNext;
    private final int[] selectedArgumentLists;
    private final boolean[] coordinatedArgumentLists;
    private final Lexeme[] lexemes;
    private final Constructions constructions;
    private final boolean[] nominalBoundaries;
    private final boolean[] predicateEvidence;
    private final boolean[] argumentEvidence;
    private final boolean[] preferredVerbs;
    private final boolean[] objectGaps;
    private final boolean[] selectedPredicates;
    private final boolean[] markedBarePredicates;
    private final boolean[] nominalExclusions;
    private final Tree source;

    private static final int FORM_AFTER = 1 << 1;
    private static final int FORM_SO = 1 << 2;
    private static final int FORM_ONCE = 1 << 4;
    private static final int FORM_WHERE = 1 << 5;
    static final int FORM_AS = 1;
    static final int FORM_WHEN = 1 << 6;
    static final int FORM_ARTICLE = 1 << 7;
    static final int FORM_INDEFINITE_ARTICLE = 1 << 8;
    static final int FORM_AN = 1 << 9;

    private Grammar(Tree tree) {
      source = tree;
      int size = tree.nodes().size();
      lexemes = new Lexeme[size];
      categories = new int[size];
      // Arrays sized size + 1 let the position just after the last token be read as a sentinel
      // without a bounds check.
      clauseEnds = new int[size + 1];
      clauseHeads = new int[size + 1];
      Arrays.fill(clauseHeads, -1);
      markedClauseHeads = new int[size + 1];
      Arrays.fill(markedClauseHeads, -1);
      markedClauseEnds = new int[size + 1];
      clauseContinuations = new int[size + 1];
      predicateContinuations = new int[size + 1];
      subjectEnds = new int[size + 1];
      adjunctEnds = new int[size + 1];
      adjectiveEnds = new int[size + 1];
      quotedEnds = new int[size + 1];
      opaqueEnds = new int[size + 1];
      lastConjuncts = new int[size + 1];
      supplementEnds = new int[size + 1];
      slashEnds = new int[size + 1];
      recipientEnds = new int[size + 1];
      objectBareHeads = new int[size + 1];
      selectedObjectPredicates = new int[size];
      Arrays.fill(selectedObjectPredicates, -1);
      relativeHeads = new int[size];
      Arrays.fill(relativeHeads, -1);
      nominalBoundaries = new boolean[size];
      complements = new int[size];
      predicateEvidence = new boolean[size + 1];
      argumentEvidence = new boolean[size + 1];
      preferredVerbs = new boolean[size];
      objectGaps = new boolean[size + 1];
      selectedPredicates = new boolean[size];
      markedBarePredicates = new boolean[size];
      hyphenEnds = new int[size + 1];
      prepositionalEnds = new int[size + 1];
      predicateConjunctions = new int[size + 1];
      Arrays.fill(predicateConjunctions, -1);
      argumentEnds = new int[size + 1];
      finiteHeads = new int[size + 1];
      Arrays.fill(finiteHeads, -1);
      nominalExclusions = new boolean[size];
      predicateEnds = new int[size + 1];
      Arrays.fill(predicateEnds, -1);
      predicateHeads = new int[size + 1];
      Arrays.fill(predicateHeads, -1);
      // In arrays filled with -1, that value means none; the slot past the last token holds 0
      // instead.
      predicateEnds[size] = 0;
      ends = new int[size + 1];
      phraseEnds = new int[size + 1];
      nominalAlternatives = new int[size + 1];
      retainedNominalEnds = new int[size + 1];
      Arrays.fill(phraseEnds, -1);
      phraseEnds[size] = 0;
      Arrays.fill(ends, -1);
      ends[size] = 0;
      boolean coordination = classifyTokens(tree);
      recoverSubjectReadings(tree);
      // hasPotentialComplementList reads categories, complements and lexemes, so it must run after
      // classifyTokens.
      boolean lists = coordination && hasPotentialComplementList();
      // Without coordination and a candidate list, the four argument-list arrays are shared empty
      // arrays. Code indexing them must first know the lists were built.
      argumentListEnds = lists ? new int[size + 1] : NO_ARGUMENT_LISTS;
      argumentListNext = lists ? new int[size + 1] : NO_ARGUMENT_LISTS;
      selectedArgumentLists = lists ? new int[size] : NO_ARGUMENT_LISTS;
      coordinatedArgumentLists = lists ? new boolean[size + 1] : NO_ARGUMENT_COORDINATION;
      if (lists) {
        Arrays.fill(argumentListNext, -1);
        Arrays.fill(selectedArgumentLists, -1);
      }
      prepareSpans(tree);
      recognizeProductions(tree);
      selectComplementBoundaries();
      selectNominalBoundaries();
      selectNominalAlternatives();
      selectNominalEnds();
      // Runs last. It reads ends, complements, subjectEnds, clauseHeads and argumentEnds, so the
      // passes above must have set them.
      constructions = recognizeConstructions();
    }

    // Marks special constructions per token as role bits.
    private Constructions recognizeConstructions() {
      int size = categories.length;
      int[] roles = new int[size];
      // Stays -1 unless the sentence opens with "no matter" and a token with the sign bit
      // category. Otherwise it is the first token with complement bit 0x8000, or size if there is
      // none.
      int initialAdjunctEnd = -1;
      if (size > 2 && lexemes[0].lowForm.equals("no") && lexemes[1].lowForm.equals("matter")
          && (categories[2] & 0x80000000) != 0) {
        for (initialAdjunctEnd = 0; initialAdjunctEnd < size && (complements[initialAdjunctEnd] & 0x8000) == 0;
            initialAdjunctEnd++) {
        }
      }
      for (int i = 0; i < size; i++) {
        int category = categories[i];
        String form = lexemes[i].lowForm;
        // Bit 0x2000 also marks any token whose span covers only itself.
        if (ends[i] == i + 1
            || (category & 0x400) != 0 && (lexemes[i].indefinitePronoun || form.equals("one"))) {
          roles[i] |= 0x2000;
        }
        if ((category & 0x80000008) == 0x80000008 && !form.equals("that")) {
          roles[i] |= 0x4000;
        }
        if ((category & 0x80001000) != 0 && form.equals("than")) {
          roles[i] |= 0x8000;
        }
        if ((category & 0x80000000) != 0 || form.equals("if")) {
          roles[i] |= 0x10000;
        }
        if (i > 0 && form.equals("ago") && (complements[i - 1] & 0x800) != 0) {
          roles[i] |= 0x20000;
        }
        if ((category & 0x100000) != 0) {
          if (i > 0 && i + 1 < size && form.equals("for") && (categories[i - 1] & 1) != 0
              && (categories[i + 1] & 0x800) != 0) {
            roles[i] |= 0x40000;
          }
          // Compares the raw form, so a capitalized "As" does not get 0x80000.
          if (((Node) source.nodes().get(i)).form().equals("as")) {
            roles[i] |= 0x80000;
          }
        }
        if (postpositiveIndefinite(i)) roles[i] |= 1;
        if (EnglishSyntaxParser.quantifiedPostpositive(source, categories, i)) {
          roles[i] |= 2;
          if (lexemes[i + 1].lowForm.equals("total")) {
            roles[i] |= 4;
          }
        }
        if (prepositionRelative(i)) roles[i] |= 8;
        if (negativeFocus(i) && i + 1 < size && (categories[i] & 0x40) != 0
            && (categories[i + 1] & 8) != 0) {
          roles[i] |= 0x10;
        }
        if (enumerationTail(i)
            && (i + 1 == size || (categories[i + 1] & 0x400000) != 0
            || subjectEnds[i + 1] > i + 1 && clauseHeads[i + 1] >= 0)) {
          roles[i] |= 0x20;
        }
        // Needs two tokens after "as", so "as for" ending the sentence is not marked.
        if (i + 2 < size && lexemes[i].lowForm.equals("as") && lexemes[i + 1].lowForm.equals("for")) {
          roles[i] |= 0x40;
        }
        if (boundModifier.matches((Node) source.nodes().get(i))) roles[i] |= 0x80;
        if (temporalAbbreviation(i)) roles[i] |= 0x100;
        if (i > 0 && lexemes[i - 1].lowForm.equals("such") && lexemes[i].lowForm.equals("as")) {
          roles[i] |= 0x200;
        }
        // The parenthesis is checked on the raw form; "for example" without it gets no bit.
        if (i >= 2 && ((Node) source.nodes().get(i - 2)).form().equals("(") && lexemes[i - 1].lowForm.equals("for")
            && (lexemes[i].lowForm.equals("example") || lexemes[i].lowForm.equals("instance"))) {
          roles[i] |= 0x400;
        }
        if (i >= 3 && (complements[i] & 0x800) != 0
            && lexemes[i].lowForm.equals("time") && lexemes[i - 1].hasPos(1073741824L)
            && (categories[i - 2] & 8) != 0) {
          roles[i] |= 0x800;
        }
        if (i >= 2 && (categories[i] & 0x10000000) != 0 && argumentEnds[i] > 0
            && (lexemes[i - 2].lowForm.equals("for")
            || (i >= 3 && (categories[i - 2] & 8) != 0 && lexemes[i - 3].lowForm.equals("for")))) {
          roles[i] |= 0x1000;
        }
      }
      return new Constructions(initialAdjunctEnd, roles);
    }

    /**
     * Matches "not only"; the caller also requires category bits on "only" and on the next token.
     */
    private boolean negativeFocus(int index) {
      return index > 0
          && lexemes[index].lowForm.equals("only")
          && lexeme(index - 1).lowForm.equals("not");
    }

    /**
     * Matches "so on" after a token with category bit 0x10. The caller also requires the sentence
     * end or one of the following-token conditions.
     */
    private boolean enumerationTail(int index) {
      return index > 1 && (categories[index - 2] & 0x10) != 0
          && lexeme(index - 1).lowForm.equals("so")
          && lexeme(index).lowForm.equals("on");
    }

    /**
     * Matches "which" after a token with category 0x100000, which itself follows a category-1
     * token. "about which" is excluded.
     */
    private boolean prepositionRelative(int index) {
      return index > 1 && (complements[index] & 0x80000) != 0
          && (categories[index - 1] & 0x100000) != 0
          && (categories[index - 2] & 1) != 0
          && lexeme(index).lowForm.equals("which")
          && !lexeme(index - 1).lowForm.equals("about");
    }

    /**
     * Index is the final "." of "a.m." or "p.m." split into four tokens. The offset checks require
     * the pieces to touch, so "a. m." with spaces fails. A token with category 0x8000000 must come
     * first.
     */
    private boolean temporalAbbreviation(int index) {
      return index >= 4 && ((Node) source.nodes().get(index)).form().equals(".")
          && lexemes[index - 1].lowForm.equals("m")
          && ((Node) source.nodes().get(index - 2)).form().equals(".")
          && (lexemes[index - 3].lowForm.equals("a") || lexemes[index - 3].lowForm.equals("p"))
          && (categories[index - 4] & 0x8000000) != 0
          && ((Node) source.nodes().get(index - 3)).endOffset()
          == ((Node) source.nodes().get(index - 2)).startOffset()
          && ((Node) source.nodes().get(index - 2)).endOffset()
          == ((Node) source.nodes().get(index - 1)).startOffset()
          && ((Node) source.nodes().get(index - 1)).endOffset()
          == ((Node) source.nodes().get(index)).startOffset();
    }

    /**
     * Returns at the first qualifying adjacent pair. An empty or one-token sentence has no pair
     * and yields false.
     */
    private boolean hasPotentialComplementList() {
      for (int i = 0; i + 1 < categories.length; i++) {
        int next = i + 1;
        if ((complements[i] & 2) != 0 && ((categories[next] & 0x80021000) != 0
            || lexemes[next].subordinator || lexemes[next].hasFact(128)
            || lexemes[next].lowForm.equals("so"))) {
          return true;
        }
      }
      return false;
    }

    private record LexemeKey(String form, List<Tree.Reading> readings) {
      /**
       * The form is compared exactly, not case-folded. Readings are compared in order, so the same
       * readings in another order do not match.
       */
      boolean matches(String form, List<Tree.Reading> readings) {
        if (!this.form.equals(form) || this.readings.size() != readings.size()) return false;
        for (int i = 0; i < readings.size(); i++) {
          if (!this.readings.get(i).equals(readings.get(i))) return false;
        }
        return true;
      }
    }

    record Lexeme(int categories, int lexical, int complements, int lateCategories, int forms, long pos, int facts,
                  String lowForm, boolean functionWord, boolean nominalFunction, boolean clearNoun,
                  boolean initialVerb, boolean singularDeterminer, boolean unknownProper, boolean unknownName,
                  boolean unknownWord, boolean nominalRelative, boolean finiteAuxiliary, boolean numeral,
                  boolean joinedWord, boolean identifierPart, boolean relativeTime, boolean subordinator,
                  boolean singularPastBe, boolean postpositiveOther, boolean indefinitePronoun, boolean thingLemma,
                  boolean objectOnlyPronoun, boolean reflexivePronoun, boolean comparative, boolean temporalAdverb,
                  boolean preCardinalAdjective, boolean subjectEmphasis, boolean reciprocalCandidate,
                  boolean pluralDeterminer, boolean uppercaseAbbreviation, boolean directionalParticle) {
      boolean hasPos(long mask) {
        return (pos & mask) != 0L;
      }

      boolean hasFact(int mask) {
        return (facts & mask) != 0;
      }
    }

    private record CachedLexeme(LexemeKey key, Lexeme value) {
    }

    private record IndependentReading(String form, TreeSupport support, long pos, int lexical) {
      boolean hasPos(long mask) {
        return (pos & mask) != 0L;
      }
    }

    /**
     * Only ASCII capitals, at least two: "US" and "NATO" pass; "A", "U.S." and "Us" fail.
     */
    private static boolean uppercaseAbbreviation(String form) {
      if (form.length() < 2) return false;
      for (int i = 0; i < form.length(); i++) {
        if (form.charAt(i) < 'A' || form.charAt(i) > 'Z') return false;
      }
      return true;
    }

    private static boolean standaloneDemonstrative(String form) {
      return form.equals("this") || form.equals("these") || form.equals("those");
    }

    private static final AtomicReferenceArray<IndependentReading> independentReadings =
        new AtomicReferenceArray<>(1 << 13);

    private static IndependentReading independentReading(Node node) {
      return independentReading(node.form(), node.tree().treeSupport());
    }

    /**
     * Direct-mapped cache shared by all parsers: one entry per slot, and a form that lands in a
     * used slot overwrites it. A hit needs the same TreeSupport instance and an equal form, so a
     * collision only costs a retagging, never a wrong reading. Concurrent writers may race; either
     * stored result is correct.
     */
    private static IndependentReading independentReading(String form, TreeSupport support) {
      int hash = 31 * form.hashCode() + System.identityHashCode(support);
      // Folds the high half of the hash into the low bits, then masks. The mask only works while
      // the array length stays a power of two.
      int slot = (hash ^ (hash >>> 16)) & (independentReadings.length() - 1);
      IndependentReading cached = independentReadings.get(slot);
      if (cached != null && cached.support == support && cached.form.equals(form)) return cached;
      Tree.Token tagged = support.tagToken(form);
      long pos = posFacts(tagged);
      // Lexical pattern flags are computed only for forms with a VBG reading (bit 0x200); every
      // other form stores 0.
      int lexical = (pos & 0x200L) != 0L ? EnglishLexicalPatterns.flags(tagged) : 0;
      IndependentReading result = new IndependentReading(form, support, pos, lexical);
      independentReadings.set(slot, result);
      return result;
    }

    /**
     * Builds the token's Lexeme on first request and reuses it afterwards.
     */
    private Lexeme lexeme(int index) {
      Lexeme result = lexemes[index];
      if (result == null) {
        lexemes[index] = result = lexeme((Node) source.nodes().get(index));
      }
      return result;
    }

    private boolean hasPos(int index, long mask) {
      return lexeme(index).hasPos(mask);
    }

    private static final AtomicReferenceArray<CachedLexeme> lexemeCache =
        new AtomicReferenceArray<>(1 << 18);

    // Packs the part-of-speech tags of all readings of the token into a bit mask.
    private static long posFacts(Tree.Token token) {
      long result = 0L;
      List<Tree.Reading> readings = token.tokenReadings();
      for (Tree.Reading reading : readings) {
        String pos = reading.pos();
        // Readings without a tag add nothing, so a token with only such readings yields 0.
        if (pos == null) continue;
        long tag = switch (pos) {
          case "NN" -> 1L;
          case "NNS" -> 2L;
          case "NNP" -> 4L;
          case "NNPS" -> 8L;
          case "JJ" -> 16L;
          case "JJR" -> 32L;
          case "JJS" -> 64L;
          case "VB" -> 128L;
          case "VBD" -> 256L;
          case "VBG" -> 512L;
          case "VBN" -> 1024L;
          case "VBP" -> 2048L;
          case "VBZ" -> 4096L;
          case "RB" -> 8192L;
          case "RBR" -> 16384L;
          case "RBS" -> 32768L;
          case "MD" -> 65536L;
          case "DT" -> 131072L;
          case "PRP" -> 262144L;
          case "PRP$" -> 524288L;
          case "WP" -> 1048576L;
          case "WP$" -> 2097152L;
          case "WRB" -> 4194304L;
          case "WDT" -> 8388608L;
          case "CC" -> 16777216L;
          case "CD" -> 33554432L;
          case "PDT" -> 67108864L;
          case "POS" -> 134217728L;
          case "EX" -> 536870912L;
          case "ORD" -> 1073741824L;
          case "IN" -> 4398046511104L;
          case "TO" -> 8796093022208L;
          default -> 0L;
        };
        // The 0x10000000000 bit means at least one reading carried a tag, even one the switch maps
        // to 0. Example: "VBZ" yields 4096 | 0x200000000 | 0x10000000000.
        result |= 0x10000000000L | tag;
        // Family bits go by prefix, so "PRP_O" hits the default 0 above but still sets both the
        // PRP family bit and 0x2000000000.
        if (pos.startsWith("NN")) result |= 0x80000000L;
        if (pos.startsWith("NNP")) result |= 0x20000000000L;
        if (pos.startsWith("JJ")) result |= 0x100000000L;
        if (pos.startsWith("VB")) result |= 0x200000000L;
        if (pos.startsWith("RB")) result |= 0x400000000L;
        if (pos.startsWith("PRP")) result |= 0x800000000L;
        if (pos.startsWith("WP")) result |= 0x1000000000L;
        if (pos.startsWith("PRP_O")) result |= 0x2000000000L;
        if (pos.startsWith("PRP_S")) result |= 0x4000000000L;
        if (pos.startsWith("PRP_R")) result |= 0x8000000000L;
      }
      return result;
    }
  }
}
