/*
 * Builds a local English dependency tree from a tagged token tree. parse fetches a cached result
 * whose factory runs Grammar over the tree and hands fifteen of its per-token tables to
 * EnglishDependencyTreeBuilder. Grammar first turns each token's form and POS readings into bit
 * flags, then repairs those flags using neighbouring tokens and independent re-tagging. A
 * right-to-left pass fills memoized span tables for nominals, phrases, predicates, arguments,
 * adjuncts, adjectives and clauses; each entry reads entries already settled at higher indices or
 * recurses forward. Final passes choose boundaries between competing readings and trim nominal
 * ends before the tables are handed on.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A local dependency parser for English.
 */
public final class EnglishSyntaxParser {
  /**
   * The factory throws IllegalArgumentException for a tree whose isLocal is false, so no result is
   * built for such a tree. Otherwise it constructs a Grammar, whose constructor runs every
   * analysis pass, and gives the builder only these fifteen arrays; the other Grammar arrays are
   * working state that is discarded.
   */
  private static final TreeCache<Tree> parsedTrees = new TreeCache<>("englishLocalSyntax", tree -> {
    if (!tree.isLocal()) throw new IllegalArgumentException("Local English syntax requires a locally produced tree");
    var grammar = new Grammar(tree);
    return EnglishDependencyTreeBuilder.build(tree, new EnglishDependencyTreeBuilder.Tables(
      grammar.categories, grammar.complements, grammar.ends, grammar.clauseHeads, grammar.subjectEnds, grammar.predicateEnds,
      grammar.argumentEnds, grammar.hyphenEnds, grammar.predicateConjunctions, grammar.recipientEnds, grammar.selectedPredicates,
      grammar.relativeHeads, grammar.selectedObjectPredicates, grammar.opaqueEnds, grammar.quotedEnds));
  });

  private EnglishSyntaxParser() {}

  /**
   * Delegates to Tree.getCached with the shared parsedTrees cache, so the Grammar is built by that
   * cache's factory and not here.
   */
  public static Tree parse(Tree tree) {
    return tree.getCached(parsedTrees);
  }

  /**
   * Holds parallel arrays indexed by token position. Span tables store exclusive end indices, and
   * most have size + 1 slots so that an index + 1 lookup after the last token reads a sentinel
   * instead of failing. In ends, phraseEnds and predicateEnds, -1 marks an entry not yet computed
   * and 0 means no span starts there; in the head tables, -1 means no head.
   */
  static final class Grammar {
    /**
     * Category flags stored in categories[], one bit each, so a single int holds all thirty-two;
     * WH takes the sign bit. Tests combine them with masks: (c & (NOUN | ADJECTIVE)) == ADJECTIVE
     * means "adjective but not noun".
     */
    static final int NOUN = 1, ADJECTIVE = 2, VERB = 4, DETERMINER = 8, CONJUNCTION = 16, FINITE = 32;
    static final int ADVERB = 64, AUXILIARY = 128, PRESENT = 256, ARGUMENT_START = 512, PRONOUN = 1024;
    static final int PARTICIPLE = 2048, COMPLEMENTIZER = 4096, DOTTED_IDENTIFIER = 8192, SINGULAR_NOUN = 16384;
    static final int SINGULAR_FINITE = 32768, SUBJECT_PRONOUN = 65536, TIGHT_HYPHEN = 131072, JOINED_WORD = 262144;
    static final int OPAQUE_NAME = 524288, PREPOSITION = 1048576, BARE_VERB = 2097152, BOUNDARY = 4194304;
    static final int CAPITALIZED = 8388608, ENUMERATION_CLASSIFIER = 16777216, TRANSITIVE = 33554432;
    static final int PLURAL_NOUN = 67108864, NUMERAL = 134217728, INFINITIVE = 268435456;
    static final int INFINITIVE_COMPLEMENT = 536870912, BARE_PREDICATE = 1 << 30, WH = Integer.MIN_VALUE;

    /**
     * Complement and lexical-feature flags stored in complements[]. They reuse the bit values of
     * the category flags (COMMA and SINGULAR_FINITE are both 1 << 15), so each flag must be tested
     * only against the array it belongs to.
     */
    static final int BARE_COMPLEMENT = 1, FINITE_COMPLEMENT = 1 << 1, GERUND_COMPLEMENT = 1 << 2;
    static final int COPULAR = 1 << 3, SINGULAR_DETERMINER = 1 << 4, MASS_NOUN = 1 << 5;
    static final int OBJECT_BARE_COMPLEMENT = 1 << 6, PARTICLE = 1 << 7, ZERO_OBJECT = 1 << 8;
    static final int DITRANSITIVE = 1 << 9, RESULTATIVE = 1 << 10, TEMPORAL_UNIT = 1 << 11;
    static final int RELATIVE_TIME = 1 << 12, PREDETERMINER = 1 << 13, PAST_PARTICIPLE = 1 << 14;
    static final int COMMA = 1 << 15, LIGHT_VERB = 1 << 16, BARE_EVENT_NOUN = 1 << 17;
    static final int TEMPORAL_SUBORDINATOR = 1 << 18, NOMINAL_RELATIVE = 1 << 19, HYPHEN_MODIFIER = 1 << 20;
    static final int MEASURE_UNIT = 1 << 21, DIMENSIONAL_ADJECTIVE = 1 << 22;
    static final int NOUN_GERUND_COMPLEMENT = 1 << 23, POSSESSIVE_SUFFIX = 1 << 24;
    static final int INVERSION_LICENSOR = 1 << 25, SLASH = 1 << 26;
    static final int DISTRIBUTIVE = 1 << 27, MEASURE_QUALIFIER = 1 << 28, PREDICATIVE_NOUN = 1 << 29;
    static final int LEXICAL_ADJECTIVE = 1 << 30, PASSIVE_AUXILIARY = Integer.MIN_VALUE;

    private static final NodePattern singularDeterminer = NodePattern.N.form("an?|each|every|this|that|another|either|neither");
    private static final NodePattern conjunction = NodePattern.N.form("and|or|but|nor|&");
    private static final NodePattern functionWord = NodePattern.N.pos("IN|CC|TO|RP|RB.*|PRP.*|WP.*|WRB|MD|CD");
    /**
     * Matches a token tagged as preposition or adverb that also has a noun or adjective reading
     * and no other function-word tag. classifyTokens uses it to decide whether nominal bits
     * stripped from a function word may come back.
     */
    private static final NodePattern nominalFunctionAmbiguity = NodePattern.N.pos("IN|RB.*").pos("NN.*|JJ.*").noPos("CC|TO|RP|PRP.*|WP.*|WRB|MD|CD");
    private static final NodePattern adjectiveAlternative = NodePattern.N.pos("JJ.*").noPos("IN|CC|TO|PRP.*|WP.*|WRB|MD|CD").andOr(NodePattern.N.noPos("RB.*"), EnglishLexicalPatterns.latinAdjunctStart, NodePattern.N.directlyAfter(EnglishLexicalPatterns.latinAdjunctStart));
    private static final NodePattern auxiliary = NodePattern.N.lemma("be|have|do|will|would|shall|should|can|could|may|might|must|ought");
    private static final NodePattern demonstrative = NodePattern.N.form("this|that|these|those");
    private static final NodePattern properNoun = NodePattern.N.pos("NNP.*");
    /**
     * Used in recoverSubjectReadings as one way a token can qualify as a subject. It rules out
     * plural nouns, determiners, pronouns, wh-words, prepositions, conjunctions and modals.
     */
    private static final NodePattern potentialSubject = NodePattern.N.noPos("NNS|NNPS|DT|PRP.*|WP.*|WRB|IN|CC|MD");
    /**
     * Untagged token made of a letter followed by letters, digits or underscores, such as foo_2.
     */
    private static final NodePattern unknownWord = NodePattern.N.noPos().form("[\\p{L}][\\p{L}\\p{N}_]*");
    /**
     * Applies only to untagged tokens. Its case-sensitive alternative covers forms such as fooBar;
     * classifyTokens makes a matching token a singular opaque name.
     */
    private static final NodePattern unknownProperName = NodePattern.N.noPos().andOr(NodePattern.N.andNot(NodePattern.N.formSuffix("s")).and(CommonPatterns.capitalized), NodePattern.N.formCaseSensitive("[a-z]+[A-Z][\\p{L}\\p{N}]*"));
    private static final NodePattern boundary = NodePattern.N.form("[,;:\"”’.!?()–—]");
    private static final NodePattern complementizer = NodePattern.N.form("that|whether|if");
    private static final NodePattern particle = NodePattern.N.pos("RP").andNot(complementizer);
    private static final NodePattern finiteAuxiliary = NodePattern.N.form("have|do");
    private static final NodePattern partitiveDeterminer = NodePattern.N.form("either|neither|both");
    private static final NodePattern partitivePronoun = NodePattern.N.directlyBefore(NodePattern.N.form("of"));
    private static final NodePattern nominalRelative = NodePattern.or(
      NodePattern.N.form("that"),
      NodePattern.N.pos("WP\\$?|WDT").form("what|which|who|whom|whose"));
    private static final NodePattern temporalSubordinator = NodePattern.N.form("after|before|while|since|until|once|as");
    private static final NodePattern clausalPreposition = NodePattern.N.form("as|like|than|except");
    private static final NodePattern inversionLicensor = NodePattern.N.form("as|than|so|neither|nor");
    private static final NodePattern joinedWord = NodePattern.N.form("[\\p{L}\\p{N}]+");
    /**
     * A dot with no space after it, directly before an identifier-like word and not directly after
     * another tight dot. prepareSpans uses the resulting DOTTED_IDENTIFIER flag to collapse the
     * surrounding identifier into one opaque name.
     */
    private static final NodePattern dottedIdentifier = CommonPatterns.dot.noSpaceAfter().directlyBefore(
      NodePattern.N.form("[\\p{L}_][\\p{L}\\p{N}_]*")).andNot(NodePattern.N.directlyAfter(CommonPatterns.dot.noSpaceAfter()));
    private static final NodePattern identifierPart = NodePattern.N.form("@?[\\p{L}_][\\p{L}\\p{N}_]*");
    /**
     * "that" right after a personal pronoun or a verb; classifyTokens removes its DETERMINER flag
     * there, as in "said that".
     */
    private static final NodePattern relativeThat = NodePattern.N.form("that").directlyAfter(NodePattern.N.pos("PRP|VB.*"));
    /**
     * Untagged capitalized form ending in s. classifyTokens re-tags the form without its last
     * letter to check whether that stem is a proper noun.
     */
    private static final NodePattern unknownName = NodePattern.N.formSuffix("s").noPos().and(CommonPatterns.capitalized);
    private static final NodePattern currency = NodePattern.N.form("[$€£¥][0-9][0-9,]*(\\.[0-9]+)?");
    private static final NodePattern percentage = NodePattern.N.form("[0-9]+([.,][0-9]+)?%");
    private static final NodePattern tightSlash = NodePattern.N.form("/").noSpaceAround();
    /**
     * "{" written tight against a number that is tight against "}", as in {0}; argument() gives
     * such a placeholder a three-token span.
     */
    private static final NodePattern placeholder = NodePattern.N.form("\\{").noSpaceAfter().directlyBefore(NodePattern.N.pos("CD").noSpaceAfter().directlyBefore(NodePattern.N.form("}")));
    private static final NodePattern relativeTime = NodePattern.N.form("last|next|this|that|these|those|previous|following");
    private static final NodePattern frequencyDeterminer = NodePattern.N.form("each|every|several|many|multiple|some");
    private static final NodePattern comparativeDegree = NodePattern.N.form("more|less|fewer");
    private static final NodePattern comparativeReading = NodePattern.N.pos("JJR|JJS|RBR|RBS");
    private static final NodePattern comparativeAdjunct = comparativeDegree.directlyBefore(NodePattern.N.form("than"));
    private static final NodePattern degreeAdverb = NodePattern.N.form("more|less");
    /**
     * Matches a token that has "to" two positions later and the same word four positions later, as
     * in day-to-day (day, -, to, -, day). hyphenated() marks such a five-token chain as
     * HYPHEN_MODIFIER.
     */
    private static final NodePattern repeatedHyphenModifier = NodePattern.N.withNeighbor(2, NodePattern.N.form("to")).sameWordAs(4);
    /**
     * Matches full-time and part-time; hyphenated() tests it only on three-token chains.
     */
    private static final NodePattern timeModifier = NodePattern.N.form("full|part").withNeighbor(2, NodePattern.N.form("time"));
    /**
     * Matches "thanks to", "due to", "due either to" and "such as"; classifyTokens turns the first
     * word into a preposition.
     */
    private static final NodePattern complexPreposition = NodePattern.or(
      NodePattern.N.form("thanks|due").directlyBefore(NodePattern.or(
        NodePattern.N.form("to"),
        NodePattern.N.form("either|neither").directlyBefore(NodePattern.N.form("to")))),
      NodePattern.N.form("such").directlyBefore(NodePattern.N.form("as")));
    /**
     * Forms that receive ADJECTIVE late regardless of their tags, such as asleep or a colour name.
     */
    private static final NodePattern predicativeAdjective = NodePattern.N.form(
      "nuts|bonkers|asleep|awake|alive|afraid|alone|red|green|blue|black|white|yellow|orange|purple|pink|brown|gr[ae]y");
    /**
     * "way", "respect" or "sense" after "in some/many/several/all", as in "in some way"; nominal()
     * ends such a noun at itself.
     */
    private static final NodePattern mannerAdjunctHead = NodePattern.N.lemma("way|respect|sense")
      .directlyAfter(NodePattern.N.form("some|many|several|all").directlyAfter(NodePattern.N.form("in")));
    /**
     * "less", "minus" or "plus" tagged CC or IN between a noun and a noun or number, as in "price
     * minus tax"; it becomes a preposition.
     */
    private static final NodePattern subtractivePreposition = NodePattern.N.form("less|minus|plus").pos("CC|IN")
      .directlyAfter(NodePattern.N.pos("NN.*")).directlyBefore(NodePattern.N.pos("NN.*|CD"));
    /**
     * A noun, "by" and the same noun again, as in "step by step"; the first noun gets DISTRIBUTIVE
     * and adjunct() spans all three tokens.
     */
    private static final NodePattern distributive = NodePattern.N.pos("NN.*")
      .directlyBefore(NodePattern.N.form("by").directlyBefore(NodePattern.N.pos("NN.*").sameWordAs(-2)))
      .trace("Repeated nouns around by form a distributive adjunct");
    /**
     * Matches the second word of "each other", "each others" and "one another".
     */
    private static final NodePattern reciprocal = NodePattern.or(
      NodePattern.N.form("others?").directlyAfter(NodePattern.N.form("each")),
      NodePattern.N.form("another").directlyAfter(NodePattern.N.form("one")));
    /**
     * Adjective without a noun reading, between a plural noun that lacks a VBZ reading and a noun;
     * classifyTokens may give it NOUN back.
     */
    private static final NodePattern suppressedNoun = NodePattern.N.pos("JJ.*").noPos("NN.*")
      .directlyAfter(NodePattern.N.pos("NNS").noPos("VBZ")).directlyBefore(NodePattern.N.pos("NN.*"));

    /**
     * ends is the bare nominal starting at a token, and phraseEnds adds determiners, possessives
     * and conjuncts. predicateEnds covers a verb group with its complements. argumentEnds,
     * adjunctEnds, adjectiveEnds and prepositionalEnds hold those constituents. clauseEnds,
     * clauseHeads (where the clause predicate begins) and subjectEnds describe a clause starting
     * at a token. finiteHeads holds the finite verb of the predicate starting there, and
     * predicateConjunctions links to the next conjoined predicate.
     */
    private final int[] categories, ends, phraseEnds, predicateEnds, nominalAlternatives, retainedNominalEnds,
      clauseEnds, argumentEnds, hyphenEnds, prepositionalEnds, predicateConjunctions, finiteHeads, clauseHeads,
      complements, subjectEnds, adjunctEnds, adjectiveEnds, quotedEnds, lastConjuncts, supplementEnds,
      slashEnds, recipientEnds, objectBareHeads, relativeHeads, selectedObjectPredicates, opaqueEnds;
    /**
     * One Lexeme per token, filled by classifyTokens and read by later passes for properties that
     * do not depend on context.
     */
    private final Lexeme[] lexemes;
    /**
     * predicateEvidence says the predicate starting at a token has evidence of being verbal.
     * selectedPredicates marks chosen predicates, and nominalExclusions marks tokens barred from
     * nominals. nominalBoundaries stops nominals before a token. objectGaps marks predicates that
     * lack an object, which relative and subordinate clause detection rely on.
     */
    private final boolean[] nominalBoundaries, predicateEvidence, argumentEvidence, preferredVerbs, objectGaps,
      selectedPredicates, markedBarePredicates, nominalExclusions;
    private final Tree source;

    private Grammar(Tree tree) {
      source = tree;
      // Token count; span arrays get one extra slot so that reads at index + 1 stay in bounds.
      int size = tree.nodes().size();
      lexemes = new Lexeme[size];
      categories = new int[size];
      clauseEnds = new int[size + 1];
      clauseHeads = new int[size + 1];
      // -1 here means the token starts no clause; the same convention applies to the other arrays
      // filled with -1 below.
      Arrays.fill(clauseHeads, -1);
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
      // -1 ends a conjunction chain; the loop in markPredicate stops on it.
      Arrays.fill(predicateConjunctions, -1);
      argumentEnds = new int[size + 1];
      finiteHeads = new int[size + 1];
      Arrays.fill(finiteHeads, -1);
      nominalExclusions = new boolean[size];
      predicateEnds = new int[size + 1];
      Arrays.fill(predicateEnds, -1);
      // The slot past the last token is preset to 0, so predicate(size), reached through index + 1
      // calls, returns at once without reading categories[size]; phraseEnds and ends get the same
      // sentinel below.
      predicateEnds[size] = 0;
      ends = new int[size + 1];
      phraseEnds = new int[size + 1];
      nominalAlternatives = new int[size + 1];
      retainedNominalEnds = new int[size + 1];
      Arrays.fill(phraseEnds, -1);
      phraseEnds[size] = 0;
      Arrays.fill(ends, -1);
      ends[size] = 0;

      // The passes run in dependency order: token flags; context repairs of subject and verb
      // readings; quotes, supplements and identifiers; the right-to-left span analysis; and
      // finally boundary selections that read finished spans and end by recomputing phrases.
      classifyTokens(tree);
      recoverSubjectReadings(tree);
      prepareSpans(tree);
      recognizeProductions(tree);
      selectComplementBoundaries();
      selectNominalBoundaries();
      selectNominalAlternatives();
      selectNominalEnds();
    }

    /**
     * Compared in full on a cache hit; the readings stored here are a List.copyOf copy made at
     * insertion.
     */
    private record LexemeKey(String form, List<Tree.Reading> readings) {}
    /**
     * Facts about a token derived only from its form and readings, so any node with equal form and
     * readings can reuse them. Flags that depend on neighbouring tokens are added in
     * classifyTokens.
     */
    private record Lexeme(int categories, int lexical, int complements, int lateCategories, boolean functionWord,
      boolean nominalFunction, boolean clearNoun, boolean initialVerb, boolean singularDeterminer, boolean unknownProper,
      boolean unknownName, boolean unknownWord, boolean nominalRelative, boolean finiteAuxiliary, boolean numeral,
      boolean joinedWord, boolean identifierPart, boolean relativeTime, boolean adverb) {}
    private record CachedLexeme(LexemeKey key, Lexeme value) {}
    /**
     * Direct-mapped cache shared by all parses, with 65536 slots each holding one key/value
     * record; a new entry simply replaces the record in its slot.
     */
    private static final AtomicReferenceArray<CachedLexeme> lexemeCache = new AtomicReferenceArray<>(1 << 16);

    private static Lexeme lexeme(Node node) {
      String form = node.form();
      List<Tree.Reading> readings = node.tokenReadings();
      String firstPos = readings.isEmpty() ? null : readings.getFirst().pos();
      // Hashes the form, the number of readings and the first reading's POS. Different reading
      // lists with the same count and first tag share a hash; the full equality check on a hit
      // separates them.
      int hash = 31 * form.hashCode() + 31 * readings.size() + (firstPos == null ? 0 : firstPos.hashCode());
      // Folds the high half of the hash into the low bits, then masks with length - 1, which
      // selects a slot because the length is a power of two.
      int slot = (hash ^ (hash >>> 16)) & (lexemeCache.length() - 1);
      CachedLexeme cached = lexemeCache.get(slot);
      // A hit needs an equal form and equal readings, so a colliding entry only costs a
      // recomputation.
      if (cached != null && cached.key.form.equals(form) && cached.key.readings.equals(readings)) return cached.value;
      List<String> posReadings = node.posReadings();
      int basic = baseCategories(node);
      boolean plural = posReadings.contains("NNS");
      boolean proper = posReadings.contains("NNP");
      boolean anyProper = properNoun.matches(node);
      boolean present = posReadings.contains("VBP");
      boolean bare = posReadings.contains("VB");
      boolean modal = posReadings.contains("MD");
      boolean determiner = posReadings.contains("DT");
      int lexical = EnglishLexicalPatterns.flags(node);
      // Combines tag-derived bits with lexicon-driven ones; lexical bit 0x400000 forces a singular
      // finite verb reading. ARGUMENT_START goes to tokens that can open a noun phrase:
      // determiners, pronouns, possessive pronouns, proper nouns and adjectives without a verb
      // reading. SUBJECT_PRONOUN covers non-determiner pronouns, WP words and demonstrative
      // determiners.
      int category = basic
                      | ((lexical & 0x400000) != 0 ? VERB | FINITE | SINGULAR_FINITE : 0)
                      | (posReadings.contains("CC") && conjunction.matches(node) ? CONJUNCTION : 0)
                      | (((basic & VERB) != 0 || modal) && auxiliary.matches(node) ? AUXILIARY : 0)
                      | ((determiner || (basic & PRONOUN) != 0 || posReadings.contains("PRP$") || anyProper || (basic & (ADJECTIVE | VERB)) == ADJECTIVE)
                           ? ARGUMENT_START : 0)
                      | (complementizer.matches(node) ? COMPLEMENTIZER : 0)
                      | ((!determiner && ((basic & PRONOUN) != 0 || posReadings.contains("WP")))
                           || (determiner && demonstrative.matches(node)) ? SUBJECT_PRONOUN : 0)
                      | (boundary.matches(node) ? BOUNDARY : 0)
                      | (CommonPatterns.capitalized.matches(node) ? CAPITALIZED : 0)
                      | ((lexical & 0x1000000) != 0 ? ENUMERATION_CLASSIFIER : 0);
      // Complement bits known from the token alone; classifyTokens and addVerbFlags add the
      // context-dependent ones.
      int complements = (posReadings.contains("VBN") ? PAST_PARTICIPLE : 0)
                           | (posReadings.contains("JJ") || posReadings.contains("JJR") || posReadings.contains("JJS")
                                ? LEXICAL_ADJECTIVE : 0)
                           | (posReadings.contains("PDT") ? PREDETERMINER : 0)
                           | (posReadings.contains("POS") ? POSSESSIVE_SUFFIX : 0)
                           | (particle.matches(node) ? PARTICLE : 0)
                           | (EnglishLexicalPatterns.gerundComplementAdjective.matches(node) ? GERUND_COMPLEMENT : 0)
                           | (temporalSubordinator.matches(node) ? TEMPORAL_SUBORDINATOR : 0)
                           | (inversionLicensor.matches(node) ? INVERSION_LICENSOR : 0);
      boolean comparative = comparativeDegree.matches(node);
      // These bits are applied only near the end of classifyTokens, after function-word and
      // determiner stripping, so those steps cannot remove them. "more", "less" and "fewer" get
      // ADJECTIVE and ARGUMENT_START; only "more" and "less" also get ADVERB; predicative forms
      // such as asleep get ADJECTIVE.
      int lateCategories = (comparative || predicativeAdjective.matches(node) ? ADJECTIVE : 0)
                             | (comparative ? ARGUMENT_START : 0)
                             | (comparative && degreeAdverb.matches(node) ? ADVERB : 0);
      boolean functional = functionWord.matches(node);
      boolean nominalAmbiguous = nominalFunctionAmbiguity.matches(node);
      // Stored as clearNoun. It is true for a non-plural, non-proper token with a VBZ, VBD or VBN
      // reading, or for a token without a noun reading that has VBP or MD. classifyTokens then
      // removes NOUN, so a token tagged both NN and VBD is read as a verb.
      boolean finite = !plural && !proper && ((basic & SINGULAR_FINITE) != 0
                                               || posReadings.contains("VBD") || posReadings.contains("VBN"))
                             || (basic & NOUN) == 0 && (present || modal);
      // Stored as initialVerb: a VB or VBP reading with no plural or proper-noun reading.
      // classifyTokens uses it to prefer the verb reading at sentence start or after a pronoun.
      boolean verbal = (bare || present) && !plural && !anyProper;
      Lexeme result = new Lexeme(
        category, lexical, complements, lateCategories,
        functional, nominalAmbiguous, finite, verbal,
        singularDeterminer.matches(node), posReadings.isEmpty() && unknownProperName.matches(node),
        posReadings.isEmpty() && unknownName.matches(node), unknownWord.matches(node),
        nominalRelative.matches(node), finiteAuxiliary.matches(node),
        !node.form().isEmpty() && "$€£¥".indexOf(node.form().charAt(0)) >= 0 && currency.matches(node)
          || percentage.matches(node),
        joinedWord.matches(node), identifierPart.matches(node), relativeTime.matches(node),
        posReadings.contains("RB"));
      lexemeCache.set(slot, new CachedLexeme(new LexemeKey(form, List.copyOf(readings)), result));
      return result;
    }

    /**
     * Builds categories and complements for each token from its cached Lexeme, then applies local
     * repairs that consult the previous token, the next token or an independent re-tagging. The
     * loop runs left to right, so a rule at token i sees the values this loop already finished for
     * i - 1.
     */
    private void classifyTokens(Tree tree) {
      int size = categories.length;
      HashMap<String, Boolean> properNames = null;
      for (int i = 0; i < size; i++) {
        Node node = tree.nodes().get(i);
        String lowForm = node.lowForm();
        var lexeme = lexemes[i] = lexeme(node);
        // The first token counts as tight before and the last as tight after. TIGHT_HYPHEN needs
        // both sides tight; JOINED_WORD needs only one.
        boolean tightBefore = i == 0 || tree.nodes().get(i - 1).endOffset() == node.startOffset();
        boolean tightAfter = i + 1 == size || node.endOffset() == tree.nodes().get(i + 1).startOffset();
        int lexical = lexeme.lexical;
        categories[i] = lexeme.categories
                          | (node.form().equals("{") && placeholder.matches(node) ? ARGUMENT_START : 0)
                          | (node.form().equals(".") && dottedIdentifier.matches(node) ? DOTTED_IDENTIFIER : 0)
                          | (tightBefore && tightAfter && node.form().equals("-") ? TIGHT_HYPHEN : 0)
                          | ((tightBefore || tightAfter) && lexeme.joinedWord ? JOINED_WORD : 0);
        complements[i] = lexeme.complements;
        // Function words lose their noun and adjective bits. An ambiguous one keeps ADJECTIVE, and
        // keeps every nominal bit if it has a preposition reading or follows a numeral, determiner
        // or adjective. So a token with only adverb and noun readings is a noun only in that
        // context.
        if (lexeme.functionWord) {
          int nominal = categories[i] & (NOUN | ADJECTIVE | SINGULAR_NOUN | PLURAL_NOUN);
          categories[i] &= ~(NOUN | ADJECTIVE | SINGULAR_NOUN | PLURAL_NOUN);
          if (lexeme.nominalFunction) {
            categories[i] |= nominal & ADJECTIVE;
            if ((lexeme.categories & PREPOSITION) != 0 || (i > 0 && (categories[i - 1] & (NUMERAL | DETERMINER | ADJECTIVE)) != 0))
              categories[i] |= nominal;
          }
          if ((lexeme.categories & ADJECTIVE) != 0 && adjectiveAlternative.matches(node)) categories[i] |= ADJECTIVE;
        }
        // An adverb directly before a comparative becomes a pure adverb, as "much" in "much more"
        // when it carries an RB reading; all its noun, adjective and verb bits are cleared.
        if (lexeme.adverb && i + 1 < size
            && (comparativeDegree.matches(tree.nodes().get(i + 1)) || comparativeReading.matches(tree.nodes().get(i + 1))))
          categories[i] = (categories[i] & ~(NOUN | ADJECTIVE | VERB | FINITE | PRESENT | BARE_VERB)) | ADVERB;
        if (lexeme.clearNoun) categories[i] &= ~NOUN;
        if ((lexeme.complements & PAST_PARTICIPLE) != 0) categories[i] |= ADJECTIVE;
        // A determiner reading overrides any noun or adjective reading the tags also gave.
        if ((categories[i] & DETERMINER) != 0) categories[i] &= ~(NOUN | ADJECTIVE | SINGULAR_NOUN | PLURAL_NOUN);
        if ((lowForm.equals("other") || lowForm.equals("others") || lowForm.equals("another")) && reciprocal.matches(node))
          categories[i] = (categories[i] & ~(NOUN | ADJECTIVE | SINGULAR_NOUN | PLURAL_NOUN)) | PRONOUN | ARGUMENT_START;
        // An adjective between a plural noun and a noun regains NOUN when the token, tagged on its
        // own, gets an NN reading.
        if ((lexeme.categories & (NOUN | ADJECTIVE)) == ADJECTIVE && i > 0 && i + 1 < size
            && tree.nodes().get(i - 1).posReadings().contains("NNS") && suppressedNoun.matches(node)
            && node.tagIndependently().posReadings().contains("NN")) categories[i] |= NOUN;
        if (lexeme.unknownProper) categories[i] |= NOUN | ARGUMENT_START | SINGULAR_NOUN | OPAQUE_NAME;
        // For an untagged capitalized form ending in s, the form minus its last character is
        // tagged on its own; an NNP result makes the token a noun. Results are memoized per form
        // for this tree, and the map is created only when first needed.
        if (lexeme.unknownName) {
          if (properNames == null) properNames = new HashMap<>();
          if (properNames.computeIfAbsent(node.form(), form -> tree.treeSupport().tagToken(
            form.substring(0, form.length() - 1)).posReadings().contains("NNP"))) categories[i] |= NOUN;
        }
        // At sentence start or after a pronoun, a bare or present verb reading beats the noun
        // reading unless the next token is a number.
        if ((i == 0 || (categories[i - 1] & PRONOUN) != 0) && lexeme.initialVerb
            && (i + 1 == size || !tree.nodes().get(i + 1).posReadings().contains("CD"))) categories[i] &= ~NOUN;
        if (lowForm.equals("that") && relativeThat.matches(node)) categories[i] &= ~DETERMINER;
        if ((categories[i] & VERB) != 0) addVerbFlags(i, lexical);
        // An untagged word after a copular verb or a determiner becomes a noun: plural if it ends
        // in s, singular otherwise.
        if (i > 0 && ((complements[i - 1] & COPULAR) != 0 || (categories[i - 1] & DETERMINER) != 0) && lexeme.unknownWord)
          categories[i] |= NOUN | ARGUMENT_START | (lowForm.endsWith("s") ? PLURAL_NOUN : SINGULAR_NOUN);
        // The following lexicon bits add complement flags, most of them only when the matching
        // category is present; here bit 0x40 adds MASS_NOUN, but only to nouns.
        if ((categories[i] & NOUN) != 0 && (lexical & 0x40) != 0)
          complements[i] |= MASS_NOUN;
        if ((categories[i] & ADJECTIVE) != 0 && (lexical & 0x80) != 0)
          categories[i] |= ADVERB;
        if ((categories[i] & DETERMINER) != 0 && lexeme.singularDeterminer) complements[i] |= SINGULAR_DETERMINER;
        if ((lexical & 0x1000) != 0) complements[i] |= TEMPORAL_UNIT;
        if ((lexical & 0x8000) != 0 && (categories[i] & NOUN) != 0)
          complements[i] |= BARE_EVENT_NOUN;
        if ((lexical & 0x10000) != 0 && (categories[i] & NOUN) != 0)
          complements[i] |= MEASURE_UNIT;
        if ((lexical & 0x20000) != 0 && (categories[i] & ADJECTIVE) != 0)
          complements[i] |= DIMENSIONAL_ADJECTIVE;
        if ((lexical & 0x40000) != 0 && (categories[i] & NOUN) != 0)
          complements[i] |= NOUN_GERUND_COMPLEMENT;
        if ((lexical & 0x80000) != 0) complements[i] |= MEASURE_QUALIFIER;
        if ((lexical & 0x100000) != 0 && (categories[i] & NOUN) != 0)
          complements[i] |= PREDICATIVE_NOUN;
        if ((lexical & 0x200000) != 0 && (categories[i] & VERB) != 0)
          complements[i] |= PASSIVE_AUXILIARY;
        // Lexical bit 0x800000 marks a token whose verb reading predicate() may accept on weaker
        // evidence.
        preferredVerbs[i] = (lexical & 0x800000) != 0;
        if ((lexical & 0x2000) != 0 && (categories[i] & PLURAL_NOUN) != 0)
          categories[i] |= NUMERAL | ARGUMENT_START;
        categories[i] |= lexeme.lateCategories;
        // NOMINAL_RELATIVE is withheld only when the word is a complementizer right after a verb
        // or pronoun that has no noun reading. So "that" after such a verb introduces a complement
        // clause, and "which" always gets the flag.
        if (lexeme.nominalRelative && ((categories[i] & COMPLEMENTIZER) == 0 || i <= 0
             || (categories[i - 1] & (PRONOUN | VERB)) == 0 || (categories[i - 1] & NOUN) != 0))
          complements[i] |= NOMINAL_RELATIVE;
        // A bare auxiliary "have" or "do" also counts as present finite.
        if ((categories[i] & (BARE_VERB | AUXILIARY)) == (BARE_VERB | AUXILIARY) && lexeme.finiteAuxiliary)
          categories[i] |= PRESENT | FINITE;
        // After a transitive verb, a capitalized word with no noun or closed-class reading becomes
        // an opaque name. An untagged capitalized name after a determiner does the same.
        if (i > 0 && (categories[i] & CAPITALIZED) != 0 && (categories[i] & NOUN) == 0
             && (categories[i] & (WH | PREPOSITION | PRONOUN | AUXILIARY | CONJUNCTION | DETERMINER)) == 0
             && ((categories[i - 1] & TRANSITIVE) != 0
                   || lexeme.unknownName && (categories[i - 1] & DETERMINER) != 0))
          categories[i] |= NOUN | ARGUMENT_START | OPAQUE_NAME;
        // An untagged word right after a transitive verb is taken as its object noun, plural if it
        // ends in s.
        if (i > 0 && (categories[i - 1] & TRANSITIVE) != 0 && lexeme.unknownWord) {
          categories[i] |= NOUN | ARGUMENT_START;
          if (lowForm.endsWith("s")) categories[i] |= PLURAL_NOUN;
        }
        if (lexeme.numeral) categories[i] |= NOUN | ARGUMENT_START | NUMERAL;
        if ((categories[i] & BOUNDARY) != 0 && node.form().equals(",")) complements[i] |= COMMA;
        if (node.form().equals("/") && tightSlash.matches(node)) complements[i] |= SLASH;
        // The cheap lowForm comparison keeps the pattern match away from most tokens.
        if ((lowForm.equals("thanks") || lowForm.equals("due") || lowForm.equals("such")) && complexPreposition.matches(node))
          categories[i] = (categories[i] & ~(NOUN | ADJECTIVE | VERB)) | PREPOSITION;
        if ((lowForm.equals("less") || lowForm.equals("minus") || lowForm.equals("plus")) && subtractivePreposition.matches(node))
          categories[i] = (categories[i] & ~(NOUN | ADJECTIVE | VERB | CONJUNCTION)) | PREPOSITION;
        // The distributive pattern is tried only when the next token is "by".
        if (i + 1 < size && tree.nodes().get(i + 1).lowForm().equals("by") && distributive.matches(node))
          complements[i] |= DISTRIBUTIVE;
      }
    }

    /**
     * Re-reads tokens whose in-context tag hides a subject-verb pattern, using
     * node.tagIndependently to add verb or noun readings. Three left-to-right loops cover: a
     * plural subject followed by a present verb; noun readings hidden behind verb tags; and a
     * singular subject followed by an s-form tagged as a noun.
     */
    private void recoverSubjectReadings(Tree tree) {
      int size = categories.length;
      int pluralSubject = -1;
      for (int i = 0; i < size; i++) {
        // After a possessive pronoun, an -ing noun whose stand-alone tag is VBG also becomes a
        // participle verb, as in "his running".
        if (i > 0 && (categories[i] & NOUN) != 0 && tree.nodes().get(i).lowForm().endsWith("ing")
            && tree.nodes().get(i - 1).posReadings().contains("PRP$")) {
          var reading = tree.nodes().get(i).tagIndependently();
          if (reading.posReadings().contains("VBG")) {
            categories[i] |= PARTICIPLE | VERB;
            addVerbFlags(i, EnglishLexicalPatterns.flags(reading));
          }
        }
        // pluralSubject remembers the last plural noun. A later non-finite token whose stand-alone
        // tag includes VBP becomes a present verb: in "dogs often bark", if "bark" was tagged as a
        // noun, "often" keeps the subject alive and "bark" gains VERB | FINITE | PRESENT. An
        // adverb before a comparative is left alone.
        if (pluralSubject >= 0 && (categories[i] & FINITE) == 0
            && ((categories[i] & ADVERB) == 0 || i + 1 == size
                 || (!comparativeDegree.matches(tree.nodes().get(i + 1))
                      && !comparativeReading.matches(tree.nodes().get(i + 1))))
            && tree.nodes().get(i).tagIndependently().posReadings().contains("VBP")) {
          categories[i] |= VERB | FINITE | PRESENT | BARE_VERB;
          addVerbFlags(i, lexemes[i].lexical);
        }
        // Only pure adverbs keep the remembered subject; any other token that is not a plural noun
        // resets it.
        if ((categories[i] & PLURAL_NOUN) != 0) pluralSubject = i;
        else if ((categories[i] & ADVERB) == 0 || (categories[i] & (NOUN | VERB | PREPOSITION)) != 0) pluralSubject = -1;
      }
      boolean prepositionalSubject = false;
      for (int i = 1; i + 1 < size; i++) {
        int previous = categories[i - 1];
        // prepositionalSubject stays true from a preposition through the nominal material after
        // it, and is cleared by anything else.
        if ((previous & PREPOSITION) != 0) prepositionalSubject = true;
        else if ((previous & (NOUN | ADJECTIVE | DETERMINER | TIGHT_HYPHEN)) == 0) prepositionalSubject = false;
        boolean namedSubject = (previous & (CAPITALIZED | NOUN)) == (CAPITALIZED | NOUN) && (categories[i] & CAPITALIZED) != 0;
        // A token whose only finite reading came from VBZ, with a finite token after it and NNS as
        // its stand-alone tag, becomes a plural noun. After a capitalized noun it becomes a
        // singular opaque name instead.
        if ((prepositionalSubject || namedSubject || (previous & (NOUN | ADJECTIVE | DETERMINER)) != 0)
             && (categories[i] & NOUN) == 0 && (categories[i] & SINGULAR_FINITE) != 0
             && (categories[i + 1] & FINITE) != 0
             && tree.nodes().get(i).tagIndependently().posReadings().contains("NNS")) {
          categories[i] |= NOUN | (namedSubject ? OPAQUE_NAME | SINGULAR_NOUN : PLURAL_NOUN);
        }
        // An adjective after a plural noun and before a finite token becomes a finite verb when
        // lexical bit 4 is set and its stand-alone tag is VBD.
        if ((previous & PLURAL_NOUN) != 0 && (categories[i] & (VERB | ADJECTIVE)) == ADJECTIVE
            && (categories[i + 1] & FINITE) != 0 && (lexemes[i].lexical & 4) != 0
            && tree.nodes().get(i).tagIndependently().posReadings().contains("VBD")) {
          categories[i] |= VERB | FINITE;
          addVerbFlags(i, lexemes[i].lexical);
        }
      }
      boolean determinedSubject = false;
      int subject = 0;
      // subject tracks the last token that is not a pure adverb. determinedSubject records whether
      // a determiner opened the current nominal; a plural noun or a non-nominal token clears it.
      for (int i = 1; i < size; i++) {
        int previous = categories[i - 1];
        if ((previous & ADVERB) == 0 || (previous & (NOUN | VERB | PREPOSITION)) != 0) {
          subject = i - 1;
          if ((previous & DETERMINER) != 0) determinedSubject = true;
          else if ((previous & (NOUN | ADJECTIVE | OPAQUE_NAME)) == 0 || (previous & PLURAL_NOUN) != 0)
            determinedSubject = false;
        }
        // A singular noun right after a verb that takes a finite complement also counts as a
        // determined subject.
        if (subject > 0 && (complements[subject - 1] & FINITE_COMPLEMENT) != 0 && (categories[subject] & SINGULAR_NOUN) != 0)
          determinedSubject = true;
        boolean missingFinite = (categories[i] & FINITE) == 0 && tree.nodes().get(i).lowForm().endsWith("s");
        boolean missingSubject = (categories[subject] & (SINGULAR_NOUN | NOUN)) != (SINGULAR_NOUN | NOUN);
        boolean demonstrative = (categories[subject] & SUBJECT_PRONOUN) != 0 && (complements[subject] & SINGULAR_DETERMINER) != 0;
        // Turns a noun into a singular finite verb after a singular subject. In "The report lists
        // …", at "lists" the subject is "report", "The" set determinedSubject, and "lists" lacks
        // FINITE and ends in s. If its stand-alone tag is VBZ, "lists" gains VERB | FINITE |
        // SINGULAR_FINITE and "report" gets singular noun flags.
        if ((categories[i] & NOUN) != 0 && (missingFinite || missingSubject)
             && ((categories[i] & SINGULAR_FINITE) != 0 || missingFinite)
             && ((categories[subject] & CAPITALIZED) != 0 || determinedSubject || demonstrative)
             && ((categories[subject] & SINGULAR_NOUN) != 0 || demonstrative
                   || ((categories[subject] & CAPITALIZED) != 0 && unknownWord.matches(tree.nodes().get(subject)))
                   || (potentialSubject.matches(tree.nodes().get(subject))
                        && (tree.nodes().get(subject).tagIndependently().posReadings().contains("NN")
                             || tree.nodes().get(subject).tagIndependently().posReadings().contains("NNP"))))
             && ((categories[i] & SINGULAR_FINITE) != 0 || tree.nodes().get(i).tagIndependently().posReadings().contains("VBZ"))) {
          // A demonstrative subject such as "this" keeps its own flags and is not turned into a
          // noun.
          if (!demonstrative) categories[subject] |= NOUN | ARGUMENT_START | SINGULAR_NOUN | OPAQUE_NAME;
          categories[i] |= VERB | FINITE | SINGULAR_FINITE;
          addVerbFlags(i, lexemes[i].lexical);
        }
      }
    }

    /**
     * Computes spans that need no syntax: paired quotes, comma and dash supplements and slash
     * chains. Only when the sentence contains identifier-like tokens does it also collapse code
     * identifiers into single opaque nouns.
     */
    private void prepareSpans(Tree tree) {
      int size = categories.length;
      int singleQuote = -1;
      int doubleQuote = -1;
      boolean identifiers = false;
      for (int i = 0; i < size; i++) {
        String form = tree.nodes().get(i).lowForm();
        // Turns on the identifier passes only when something identifier-like appears: a dotted
        // identifier, an @ form, a "--" pair, or "all" before a tight hyphen.
        identifiers = identifiers || (categories[i] & DOTTED_IDENTIFIER) != 0 || form.startsWith("@")
          || form.equals("-") && i + 1 < size && tree.nodes().get(i + 1).form().equals("-")
          || form.equals("all") && i + 2 < size && (categories[i + 1] & TIGHT_HYPHEN) != 0;
        // Double quotes pair up in order whatever their glyph: the first opens, the next closes,
        // and quotedEnds[open] becomes close + 1. An unclosed quote leaves 0.
        if (form.equals("\"") || form.equals("“") || form.equals("”") || form.equals("`")) {
          if (doubleQuote >= 0) {
            quotedEnds[doubleQuote] = i + 1;
            doubleQuote = -1;
          } else doubleQuote = i;
        } else if ((complements[i] & POSSESSIVE_SUFFIX) == 0
          && (form.equals("'") || form.equals("‘") || form.equals("’"))) {
          if (singleQuote >= 0) {
            quotedEnds[singleQuote] = i + 1;
            singleQuote = -1;
          } else singleQuote = i;
        }
        if (i + 1 < size && lexemes[i].relativeTime && (complements[i + 1] & TEMPORAL_UNIT) != 0)
          complements[i] |= RELATIVE_TIME;
      }

      int nextComma = -1, nextDash = -1;
      // Scanning backwards, supplementEnds at a comma points just past the next comma, or is 0 if
      // there is none. Commas at 3 and 7 give supplementEnds[3] = 8 and supplementEnds[7] = 0.
      // Dashes are chained separately.
      for (int i = size - 1; i >= 0; i--) {
        if ((complements[i] & COMMA) != 0) {
          supplementEnds[i] = nextComma >= 0 ? nextComma + 1 : 0;
          nextComma = i;
        } else if (tree.nodes().get(i).form().equals("–") || tree.nodes().get(i).form().equals("—")) {
          supplementEnds[i] = nextDash >= 0 ? nextDash + 1 : 0;
          nextDash = i;
        }
        // Covers chains of tight words joined by tight slashes. For a/b/c at 0-4 with another
        // token after it, slashEnds[2] = 5 and then slashEnds[0] = max(3, 5) = 5.
        if (i + 2 < size && (complements[i + 1] & SLASH) != 0
            && (categories[i] & JOINED_WORD) != 0 && (categories[i + 2] & JOINED_WORD) != 0)
          slashEnds[i] = Math.max(i + 3, slashEnds[i + 2]);
      }

      if (!identifiers) return;
      int[] identifierEnds = new int[size + 1];
      // identifierEnds[i] is the end of the tight run of identifier parts and separators starting
      // at i, provided a part follows. For a.b at 0-2 every position gets 3; a trailing separator
      // stays 0.
      for (int i = size - 1; i >= 0; i--) {
        Node node = tree.nodes().get(i);
        boolean part = lexemes[i].identifierPart;
        boolean separator = node.form().equals(".") || node.form().equals("/") || node.form().equals("-");
        if (part) identifierEnds[i] = i + 1;
        if ((part || separator) && i + 1 < size
            && node.endOffset() == tree.nodes().get(i + 1).startOffset() && identifierEnds[i + 1] > 0)
          identifierEnds[i] = identifierEnds[i + 1];
      }
      for (int i = 0; i < size; i++) {
        Node node = tree.nodes().get(i);
        boolean dotted = (categories[i] & DOTTED_IDENTIFIER) != 0
          || i + 1 < size && (categories[i + 1] & DOTTED_IDENTIFIER) != 0
            && node.endOffset() == tree.nodes().get(i + 1).startOffset() && lexemes[i].identifierPart;
        boolean option = node.form().equals("-") && i + 2 < size
          && tree.nodes().get(i + 1).form().equals("-") && identifierEnds[i] > i + 2;
        // A dotted name, a --option or an @name that spans more than one token becomes a single
        // opaque singular noun at its first token. The remaining tokens lose all flags and the
        // loop jumps past them; opaqueEnds records the span.
        if ((dotted || option || node.form().startsWith("@")) && identifierEnds[i] > i + 1) {
          int end = opaqueEnds[i] = identifierEnds[i];
          categories[i] = NOUN | ARGUMENT_START | SINGULAR_NOUN | OPAQUE_NAME;
          complements[i] = 0;
          for (int j = i + 1; j < end; j++) {
            categories[j] = 0;
            complements[j] = 0;
          }
          i = end - 1;
        } else if (node.lowForm().equals("all") && i + 2 < size
             && (categories[i + 1] & TIGHT_HYPHEN) != 0 && (categories[i + 2] & JOINED_WORD) != 0) {
          categories[i] = JOINED_WORD | ADJECTIVE | (categories[i] & CAPITALIZED);
          complements[i] = HYPHEN_MODIFIER;
        }
      }
    }

    /**
     * Main pass, right to left. At each token it computes, in order: the hyphen chain, nominal,
     * phrase, prepositional span, clause, argument, adjunct, adjective span, recipient and
     * bare-complement heads, and predicate. Each step may read the same token's earlier results
     * and anything already computed for later tokens; nominal, phrase and predicate are memoized
     * and recurse forward only when a value is still -1.
     */
    private void recognizeProductions(Tree tree) {
      int size = categories.length;
      for (int i = size - 1; i >= 0; i--) {
        // A lexically passive auxiliary becomes AUXILIARY only before a past participle that
        // starts a predicate but no phrase; the previous iteration already computed both values.
        if ((complements[i] & PASSIVE_AUXILIARY) != 0 && i + 1 < size
            && (complements[i + 1] & PAST_PARTICIPLE) != 0 && phraseEnds[i + 1] == 0
            && predicateEnds[i + 1] > 0)
          categories[i] |= AUXILIARY;
        hyphenated(i, tree);
        nominal(i);
        phrase(i);
        // A preposition's span reaches through its own argument or through a following
        // prepositional span, so "because of the rain" ends after "rain".
        if ((categories[i] & PREPOSITION) != 0) {
          prepositionalEnds[i] = Math.max(argumentEnds[i + 1], prepositionalEnds[i + 1]);
          int head = clauseHeads[i + 1];
          // "as", "like", "than" or "except" before a clause with a subject and an evidenced
          // predicate becomes a complementizer. Its prepositional span is cleared and the clause's
          // predicate is selected.
          if (head >= 0 && predicateEvidence[head] && subjectEnds[i + 1] > i + 1
              && clausalPreposition.matches(tree.nodes().get(i))) {
            categories[i] = (categories[i] & ~(NOUN | ADJECTIVE | VERB | FINITE | PRESENT | SINGULAR_NOUN
              | PREPOSITION | BARE_VERB | PLURAL_NOUN)) | COMPLEMENTIZER;
            prepositionalEnds[i] = 0;
            markPredicate(head);
          }
        }
        clause(i);
        argument(i, tree);
        adjunct(i, tree);
        adjective(i);
        // A recipient span spreads leftward from the next token or from the last conjunct. It
        // spreads only while it stays within the current phrase (or argument, for a transparent
        // adverb) and not onto a singular determiner.
        int recipient = recipientEnds[i + 1] > 0 ? i + 1 : Math.max(i + 1, lastConjuncts[i]);
        int recipientLimit = transparentArgument(i) ? argumentEnds[i] : phraseEnds[i];
        if ((complements[i] & SINGULAR_DETERMINER) == 0 && recipientEnds[recipient] <= recipientLimit)
          recipientEnds[i] = recipientEnds[recipient];
        int second = ends[i + 1];
        // A pronoun or plural noun followed by a real argument is itself a recipient, as "them" in
        // "give them the book". A DITRANSITIVE verb then sets a nominal boundary after it and
        // spans the second object.
        if (i + 1 < size && (categories[i] & (PRONOUN | PLURAL_NOUN)) != 0
            && argumentEnds[i + 1] > 0 && !omittedRelative(i + 1)
            && (explicitArgument(i + 1) || (complements[i + 1] & MASS_NOUN) != 0
                 || second > i + 1 && (categories[second - 1] & PLURAL_NOUN) != 0))
          recipientEnds[i] = i + 1;
        // objectBareHeads holds the index of a bare predicate that follows an object, as "run" in
        // "let the dog run". It spreads leftward within the phrase, but not from a singular
        // determiner onto a plural head.
        int bare = objectBareHeads[i + 1];
        if (bare > 0 && bare <= phraseEnds[i]
            && ((complements[i] & SINGULAR_DETERMINER) == 0 || (categories[bare - 1] & PLURAL_NOUN) == 0))
          objectBareHeads[i] = bare;
        if (i + 1 < size && (categories[i] & (NOUN | PRONOUN)) != 0
            && (categories[i + 1] & (BARE_PREDICATE | BARE_VERB)) != 0 && predicateEnds[i + 1] > 0)
          objectBareHeads[i] = i + 1;
        predicate(i);
        // At a clause start (first token, or after a conjunction or boundary), a finite head that
        // is a transitive singular finite verb with an argument gives the predicate evidence and
        // gets it selected.
        if (i == 0 || (categories[i - 1] & (CONJUNCTION | BOUNDARY)) != 0) {
          int head = finiteHeads[i];
          if (head >= 0 && (categories[head] & (TRANSITIVE | SINGULAR_FINITE)) == (TRANSITIVE | SINGULAR_FINITE) && argumentEnds[head + 1] > 0)
            predicateEvidence[i] = true;
          if (head >= 0 && (categories[head] & SINGULAR_FINITE) != 0 && predicateEvidence[i]) markPredicate(i);
        }
      }
    }

    /**
     * Cuts nominals where a complement follows a noun. With a verb flagged RESULTATIVE, as in
     * "paint the wall red", the adjective after the object noun is excluded so "wall red" is not
     * one nominal. After a finite copula, a determiner and a noun, an adjective that covers its
     * whole phrase is excluded too.
     */
    private void selectComplementBoundaries() {
      int size = categories.length;
      int resultativeEnd = 0;
      for (int i = 0; i + 1 < size; i++) {
        // The farthest end of any resultative predicate seen so far; only tokens inside it are
        // checked.
        if ((complements[i] & RESULTATIVE) != 0) resultativeEnd = Math.max(resultativeEnd, predicateEnds[i]);
        int next = i + 1;
        if (next < resultativeEnd && (categories[i] & NOUN) != 0 && (categories[next] & PARTICIPLE) == 0
            && adjectiveEnds[next] > 0
            && (adjectiveEnds[next] >= phraseEnds[next]
                 || (adjectiveEnds[next] < size && finiteHeads[adjectiveEnds[next]] >= 0
                      && predicateEvidence[adjectiveEnds[next]])))
          nominalExclusions[next] = true;
        if ((complements[i] & COPULAR) != 0 && (categories[i] & FINITE) != 0 && clauseHeads[next] < 0
            && phraseEnds[next] > next && (categories[next] & DETERMINER) != 0) {
          int first = next + 1;
          if (first + 1 < size && (categories[first] & NOUN) != 0 && adjectiveEnds[first + 1] > 0
              && adjectiveEnds[first + 1] >= phraseEnds[first + 1]) nominalExclusions[first + 1] = true;
        }
      }
    }

    private void selectNominalBoundaries() {
      int size = categories.length;
      int preposition = -1;
      for (int i = 0; i < size; i++) {
        // For a non-noun or excluded token whose verb takes an object plus bare verb, nested is
        // the bare predicate after the object. It is stored in selectedObjectPredicates unless the
        // object starts with a wh-word or complementizer.
        if (nominalExclusions[i] || (categories[i] & NOUN) == 0) {
          int nested = objectBareHead(i);
          int next = hyphenEnds[i] > 0 ? hyphenEnds[i] : i + 1;
          if (nested > next && (categories[next] & (WH | COMPLEMENTIZER)) == 0)
            selectedObjectPredicates[i] = nested;
          // Marks the bare predicate and each predicate it continues into as selected and
          // excluded. markedBarePredicates stops the walk at a token already handled.
          for (int selected = nested; selected >= 0 && !markedBarePredicates[selected]; ) {
            markedBarePredicates[selected] = true;
            nominalExclusions[selected] = true;
            selectedPredicates[selected] = true;
            // A BARE_PREDICATE adverb continues to the next token; any other predicate continues
            // to its next conjoined predicate, and -1 ends the walk.
            selected = (categories[selected] & BARE_PREDICATE) != 0 ? selected + 1 : predicateConjunctions[selected];
          }
        }
        // After a plural noun, a slash chain that ends the sentence or stands before a
        // conjunction, preposition or boundary starts a new nominal.
        if (i > 0 && (categories[i - 1] & PLURAL_NOUN) != 0) {
          int slashEnd = slashEnds[i];
          if (slashEnd > 0 && (slashEnd == size || (categories[slashEnd] & (CONJUNCTION | PREPOSITION | BOUNDARY)) != 0))
            nominalBoundaries[i] = true;
          boolean subjectStart = (categories[i] & (DETERMINER | PARTICIPLE | OPAQUE_NAME | PLURAL_NOUN)) != 0
            || hyphenEnds[i] > 0 || (complements[i] & MASS_NOUN) != 0
            || ((categories[i] & ADJECTIVE) != 0 && ends[i] > i
                  && ((categories[ends[i] - 1] & PLURAL_NOUN) != 0
                        || (complements[ends[i] - 1] & MASS_NOUN) != 0));
          // Inside a prepositional context, a subject-like token after a plural noun whose clause
          // has evidence becomes a boundary, and that clause's predicate is selected.
          if (preposition >= 0 && subjectStart && clauseHeads[i] >= 0 && predicateEvidence[clauseHeads[i]]) {
            nominalBoundaries[i] = true;
            markPredicate(clauseHeads[i]);
            preposition = -1;
          }
          int end = ends[i];
          // A plural noun after a preposition that follows a transitive verb is also cut off when
          // its nominal is followed by a nominal relative clause.
          if (preposition > 0 && (categories[preposition - 1] & TRANSITIVE) != 0
               && ((categories[preposition - 1] & (NOUN | PARTICIPLE)) != NOUN
                    || nominalExclusions[preposition - 1])
               && (categories[i] & PLURAL_NOUN) != 0 && end > i && end < size
               && (complements[end] & NOMINAL_RELATIVE) != 0 && clauseEnds[end] > 0) {
            nominalBoundaries[i] = true;
            preposition = -1;
          }
        }
        // preposition remembers the last preposition; a conjunction, boundary or excluded token
        // forgets it.
        if ((categories[i] & PREPOSITION) != 0) preposition = i;
        else if ((categories[i] & (CONJUNCTION | BOUNDARY)) != 0 || nominalExclusions[i]) preposition = -1;
      }
    }

    /**
     * Lets a longer nominal reading win back tokens that the clause analysis gave to a predicate.
     * The first loop finds prepositions whose object nominal could run past the currently selected
     * predicate's end; the second applies the retained ends and clears exclusion and selection
     * flags inside them.
     */
    private void selectNominalAlternatives() {
      int selectedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        // selectedEnd is the end of the most recently selected predicate.
        if (selectedPredicates[i]) selectedEnd = predicateEnds[i];
        int clause = clauseHeads[i + 1];
        // Requires a real preposition: not infinitive "to", not a directional particle after a
        // selected transitive verb, and not a temporal subordinator or inversion licensor. The
        // clause after it must have its finite head exactly at selectedEnd.
        if ((categories[i] & (INFINITIVE | PREPOSITION)) == PREPOSITION
             && (i <= 0 || !EnglishLexicalPatterns.directionalParticle.matches(source.nodes().get(i))
                   || !selectedPredicates[i - 1] || (categories[i - 1] & TRANSITIVE) == 0)
             && (complements[i] & (TEMPORAL_SUBORDINATOR | INVERSION_LICENSOR)) == 0 && clause >= 0
             && finiteHeads[clause] == selectedEnd && selectedEnd > i) {
          int alternative = nominalPhraseAlternative(i + 1);
          // The longer nominal is kept only if its determiners agree with its head and no explicit
          // argument follows the finite head at selectedEnd. That head must also not be both
          // evidenced and lexically preferred as a verb.
          if (alternative > selectedEnd && nominalDeterminerAgrees(i + 1, alternative)
              && !explicitArgument(selectedEnd + 1)
              && (!predicateEvidence[selectedEnd] || !preferredVerbs[selectedEnd]))
            retainedNominalEnds[i + 1] = Math.max(retainedNominalEnds[i + 1], alternative);
        }
      }
      int retainedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        // A nominal boundary resets the retained region to end here, so retention does not cross
        // it; a retained end that starts at this same token still counts.
        if (nominalBoundaries[i]) retainedEnd = i;
        retainedEnd = Math.max(retainedEnd, retainedNominalEnds[i]);
        // Inside a retained region, a token with a nominal alternative takes that end, capped at
        // the region's end, and stops being excluded or selected.
        if (i < retainedEnd && nominalAlternatives[i] > 0) {
          ends[i] = Math.min(retainedEnd, nominalAlternatives[i]);
          nominalExclusions[i] = false;
          selectedPredicates[i] = false;
        }
      }
    }

    /**
     * Walks the leading determiners of index..end. It fails when a singular determiner meets a
     * plural head ("this cars") or a demonstrative that is not singular meets a singular head
     * ("these car"). With no determiners it returns true.
     */
    private boolean nominalDeterminerAgrees(int index, int end) {
      for (; index < end && (categories[index] & DETERMINER) != 0; index++) {
        boolean plural = (categories[end - 1] & PLURAL_NOUN) != 0;
        if (((complements[index] & SINGULAR_DETERMINER) != 0 && plural)
             || ((categories[index] & SUBJECT_PRONOUN) != 0
                   && (complements[index] & SINGULAR_DETERMINER) == 0 && !plural))
          return false;
      }
      return true;
    }

    /**
     * Skips determiners, takes the nominal alternative and continues past each possessive suffix.
     * For "the dog 's bone", if the alternative for "dog" ends at "'s", the search restarts after
     * it and returns the end after "bone".
     */
    private int nominalPhraseAlternative(int index) {
      for (; index < categories.length && (categories[index] & DETERMINER) != 0; index++);
      int end = nominalAlternatives[index];
      for (; end > index && end < categories.length && (complements[end] & POSSESSIVE_SUFFIX) != 0;
           index = end + 1, end = nominalAlternatives[index]);
      return end;
    }

    /**
     * Final right-to-left trim. A nominal may not cross the nearest excluded token or nominal
     * boundary to its right; if it does, it is cut just after the rightmost noun before that limit
     * when that noun lies at or after the start, and otherwise dropped. With an exclusion at 3, a
     * noun at 2 and ends[0] = 5, ends[0] becomes 3. phraseEnds is then recomputed from the trimmed
     * ends.
     */
    private void selectNominalEnds() {
      int size = categories.length;
      int boundary = size;
      int retainedHead = -1;
      for (int i = size - 1; i >= 0; i--) {
        if (nominalExclusions[i]) {
          boundary = i;
          retainedHead = -1;
          ends[i] = 0;
        } else {
          if (retainedHead < 0 && (categories[i] & NOUN) != 0) retainedHead = i;
          if (ends[i] > boundary) ends[i] = retainedHead >= i ? retainedHead + 1 : 0;
        }
        if (nominalBoundaries[i]) {
          boundary = i;
          retainedHead = -1;
        }
        phraseEnds[i] = -1;
        phrase(i);
      }
    }

    /**
     * Translates lexicon bits into TRANSITIVE and verb complement flags. It is called wherever a
     * token gains a verb reading and only ever adds flags.
     */
    private void addVerbFlags(int index, int lexical) {
      if ((lexical & 1) != 0) {
        categories[index] |= TRANSITIVE;
      }
      complements[index] |=
        ((lexical & 2) != 0 ? BARE_COMPLEMENT : 0)
          | ((lexical & 4) != 0 ? FINITE_COMPLEMENT : 0)
          | ((lexical & 8) != 0 ? GERUND_COMPLEMENT : 0)
          | ((lexical & 0x10) != 0 ? COPULAR : 0)
          | ((lexical & 0x20) != 0 ? OBJECT_BARE_COMPLEMENT : 0)
          | ((lexical & 0x100) != 0 ? ZERO_OBJECT : 0)
          | ((lexical & 0x400) != 0 ? DITRANSITIVE : 0)
          | ((lexical & 0x800) != 0 ? RESULTATIVE : 0)
          | ((lexical & 0x4000) != 0 ? LIGHT_VERB : 0);
    }

    /**
     * Each POS reading adds a broad class by prefix plus specific bits: NN with VBZ yields NOUN |
     * VERB | FINITE | SINGULAR_FINITE | SINGULAR_NOUN. PRESENT, BARE_VERB and SINGULAR_NOUN are
     * withheld when an NNS reading exists, and SINGULAR_NOUN also when NNPS exists.
     */
    private static int baseCategories(Node node) {
      int result = 0;
      List<String> readings = node.posReadings();
      for (String pos : readings) {
        if (pos.startsWith("NN")) result |= NOUN;
        else if (pos.startsWith("JJ")) result |= ADJECTIVE;
        else if (pos.startsWith("VB")) result |= VERB;
        else if (pos.startsWith("RB")) result |= ADVERB;
        result |= switch (pos) {
          case "NNS", "NNPS" -> PLURAL_NOUN;
          case "CD" -> NUMERAL | ARGUMENT_START;
          case "VBZ" -> FINITE | SINGULAR_FINITE;
          case "VBD", "VBP", "MD" -> FINITE;
          case "DT", "PRP$", "POS" -> DETERMINER;
          // "to" is both an infinitive marker and a preposition; later code separates the two by
          // testing INFINITIVE.
          case "TO" -> INFINITIVE | PREPOSITION;
          case "PRP" -> PRONOUN;
          case "EX" -> SUBJECT_PRONOUN;
          case "VBG" -> PARTICIPLE;
          case "WP", "WRB" -> WH;
          case "WDT", "WP$" -> WH | DETERMINER;
          case "IN" -> PREPOSITION;
          default -> 0;
        };
      }
      if (!readings.contains("NNS")) {
        if (readings.contains("VBP")) result |= PRESENT;
        if (readings.contains("VB")) result |= BARE_VERB;
        if (!readings.contains("NNPS") && (readings.contains("NN") || readings.contains("NNP")))
          result |= SINGULAR_NOUN;
      }
      return result;
    }

    /**
     * When the token starts a joined word, tight hyphen, joined word sequence, records the chain
     * end, extended through chains already found at higher indices. "well-known" gives
     * hyphenEnds[0] = 3. "day-to-day" gives 5, because the chain at "to" was computed first.
     */
    private void hyphenated(int index, Tree tree) {
      if (index + 2 < categories.length && (categories[index] & JOINED_WORD) != 0
           && (categories[index + 1] & TIGHT_HYPHEN) != 0 && (categories[index + 2] & JOINED_WORD) != 0) {
        hyphenEnds[index] = Math.max(index + 3, hyphenEnds[index + 2]);
        if (hyphenEnds[index] == index + 5 && repeatedHyphenModifier.matches(tree.nodes().get(index)))
          complements[index] |= HYPHEN_MODIFIER;
        int last = hyphenEnds[index] - 1;
        // A noun or adverb followed by a last part that is both a lexical adjective and a past
        // participle, with a noun after the chain, makes the chain an adjective, as "state-funded"
        // before "project".
        if ((complements[last] & (LEXICAL_ADJECTIVE | PAST_PARTICIPLE))
             == (LEXICAL_ADJECTIVE | PAST_PARTICIPLE) && (categories[index] & (NOUN | ADVERB)) != 0
             && (categories[index] & PREPOSITION) == 0 && hyphenEnds[index] < categories.length
             && (categories[hyphenEnds[index]] & NOUN) != 0) {
          categories[index] = (categories[index] & ~DETERMINER) | ADJECTIVE;
        } else if ((categories[last] & (NOUN | FINITE)) == FINITE
             && (categories[index] & ADJECTIVE) == 0) {
          categories[index] = (categories[index] & ~(SINGULAR_FINITE | PRESENT))
                                | (categories[last] & (TRANSITIVE | SINGULAR_FINITE | PRESENT | FINITE | VERB));
          complements[index] |= complements[last];
        }
        if (hyphenEnds[index] == index + 3 && timeModifier.matches(tree.nodes().get(index))) {
          categories[index] |= ADVERB;
          complements[index] |= HYPHEN_MODIFIER;
        }
      }
    }

    /**
     * Returns the end of the phrase starting at index (0 for none), memoized in phraseEnds. A
     * predeterminer or stacked determiner delegates to the next token; one determiner is skipped
     * before taking the nominal end. A possessive leads into the possessed phrase, and a conjunct
     * after a conjunction or comma is joined unless it starts its own clause. lastConjuncts
     * records where the final conjunct begins.
     */
    private int phrase(int index) {
      if (phraseEnds[index] >= 0) return phraseEnds[index];
      if ((complements[index] & PREDETERMINER) != 0 && index + 1 < categories.length) {
        lastConjuncts[index] = lastConjuncts[index + 1];
        return phraseEnds[index] = phraseEnds[index + 1];
      }
      if ((categories[index] & DETERMINER) != 0 && index + 1 < categories.length && (categories[index + 1] & DETERMINER) != 0) {
        lastConjuncts[index] = lastConjuncts[index + 1];
        return phraseEnds[index] = phraseEnds[index + 1];
      }

      int first = (categories[index] & DETERMINER) != 0 ? index + 1 : index;
      lastConjuncts[index] = first;
      int end = ends[first];
      // A reciprocal such as "each other" ends right after itself.
      if (first < categories.length && reciprocal.matches(source.nodes().get(first))) end = first + 1;
      if (end == 0) return phraseEnds[index] = 0;

      // In "the dog 's bone" the nominal stops at the possessive token, whose own phrase (a
      // determiner followed by "bone") supplies the end.
      if (end < categories.length && (complements[end] & POSSESSIVE_SUFFIX) != 0 && phraseEnds[end] > 0) {
        lastConjuncts[index] = lastConjuncts[end];
        end = phraseEnds[end];
      }
      // A comma coordinates only when a conjunction, determiner, adjective or noun follows it; a
      // conjunction directly after the comma is skipped.
      if (end < categories.length && ((categories[end] & CONJUNCTION) != 0
           || ((complements[end] & COMMA) != 0 && end + 1 < categories.length
                && (categories[end + 1] & (CONJUNCTION | DETERMINER | ADJECTIVE | NOUN)) != 0))) {
        int nextStart = end + 1;
        if (nextStart < categories.length && (categories[nextStart] & CONJUNCTION) != 0) nextStart++;
        int subjectStart = nextStart;
        while (subjectStart < categories.length && (categories[subjectStart] & DETERMINER) != 0) subjectStart++;
        int clause = clauseHeads[nextStart];
        // separateClause: after a comma, the next nominal is exactly the subject of an evidenced
        // clause, so in "…, the man left" the nominal is not joined as a conjunct.
        boolean separateClause = recipientEnds[nextStart] == 0 && (complements[end] & COMMA) != 0
          && clause >= 0 && clause == subjectEnds[nextStart] && subjectEnds[nextStart] == ends[subjectStart]
          && predicateEvidence[clause];
        // Coordination is also refused when the next start is an explicit predicate, unless that
        // token carries a recipient.
        if (!separateClause && (!explicitPredicate(nextStart) || recipientEnds[nextStart] > 0)) {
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

    /**
     * True for a singular noun without a verb reading, or one whose verb reading is outweighed by
     * being an opaque name, being capitalized, or following a determiner.
     */
    private boolean singularSubject(int index) {
      int category = categories[index];
      return (category & SINGULAR_NOUN) != 0
        && ((category & VERB) == 0 || (category & (OPAQUE_NAME | CAPITALIZED)) != 0
              || (index > 0 && (categories[index - 1] & DETERMINER) != 0));
    }

    /**
     * Scans left through nominal tokens to the nearest conjunction and reports whether it is
     * "and", "or" or "&" preceded by a noun or pronoun. Meeting a finite verb, preposition,
     * boundary or non-nominal token first gives false. This lets "cats and dog run" take a plural
     * verb after a singular noun.
     */
    private boolean coordinatedSubject(int index) {
      for (int i = index - 1; i >= 0; i--) {
        int category = categories[i];
        if ((category & CONJUNCTION) != 0) {
          String form = source.nodes().get(i).lowForm();
          return (form.equals("and") || form.equals("or") || form.equals("&"))
            && i > 0 && (categories[i - 1] & (NOUN | PRONOUN)) != 0;
        }
        if ((category & (FINITE | PREPOSITION | BOUNDARY)) != 0
             || (category & (NOUN | ADJECTIVE | DETERMINER | NUMERAL)) == 0) return false;
      }
      return false;
    }

    /**
     * Finds the head of a clause at index that lacks its object. The candidate is the clause's
     * present non-singular finite head, or else the token at subjectEnds - 1. It must directly
     * follow a plural noun, and its predicate must end at a boundary, the sentence end or an
     * evidenced finite. A relative needs a transitive head, a subordinator a ZERO_OBJECT head: for
     * "books that students read ." with transitive "read", the call at "students" returns "read".
     */
    private int gapClauseHead(int index, boolean relative) {
      int head = subjectEnds[index] - 1;
      if (clauseHeads[index] >= 0) {
        int finite = finiteHeads[clauseHeads[index]];
        if (finite >= 0 && (categories[finite] & (SINGULAR_FINITE | PRESENT)) == PRESENT) head = finite;
      }
      if (head <= index || (categories[head - 1] & PLURAL_NOUN) == 0 || (categories[head] & (SINGULAR_FINITE | PRESENT)) != PRESENT)
        return -1;
      int end = predicateEnds[head];
      if (end <= head || (end < categories.length && (categories[end] & BOUNDARY) == 0
           && (finiteHeads[end] < 0 || !predicateEvidence[end])))
        return -1;
      return (relative ? (categories[head] & TRANSITIVE) != 0 : (complements[head] & ZERO_OBJECT) != 0)
        ? head : -1;
    }

    /**
     * Looks for a clause starting at index, setting clauseHeads to where its predicate begins,
     * clauseEnds, and often subjectEnds; it selects the predicate when the evidence is strong.
     * Strategies are tried in order and most return on success. A final check withdraws a clause
     * that pairs a singular determiner with a present plural verb.
     */
    private void clause(int index) {
      // For a noun already given a relative, the main clause continues after that relative's
      // predicate, as in "the letter sent yesterday arrived", with the noun alone as subject.
      // Whether or not this succeeds, no other strategy is tried.
      int selectedRelative = relativeHeads[index];
      if (selectedRelative >= 0) {
        int continuation = predicateEnds[selectedRelative];
        if (finiteHeads[continuation] >= 0 && predicateEvidence[continuation] && agrees(index, finiteHeads[continuation])) {
          subjectEnds[index] = index + 1;
          clauseHeads[index] = continuation;
          clauseEnds[index] = predicateEnds[continuation];
          markPredicate(continuation);
        }
        return;
      }
      // A noun followed by adverbs and a clause-final adjective starts no clause.
      if (terminalAdjectiveModifier(index, modifierHead(index))) return;

      // A participle that does not modify a preceding nominal (or that follows a possessive) can
      // head a gerund subject. In "Reading books helps", the participle's predicate ends at
      // "helps", an evidenced singular finite, so the subject spans "Reading books".
      if ((categories[index] & PARTICIPLE) != 0
           && (index == 0 || (categories[index - 1] & (NOUN | ADJECTIVE | DETERMINER)) == 0
                 || source.nodes().get(index - 1).posReadings().contains("PRP$"))) {
        int end = predicate(index);
        if (end > index + 1 && finiteHeads[end] >= 0 && (categories[finiteHeads[end]] & SINGULAR_FINITE) != 0
             && predicateEvidence[end]
             && ((categories[index] & NOUN) == 0 || end > phraseEnds[index]
                   || !agrees(phraseEnds[index] - 1, finiteHeads[end]))) {
          subjectEnds[index] = end;
          clauseHeads[index] = end;
          clauseEnds[index] = predicateEnds[end];
          markPredicate(index);
          markPredicate(end);
          return;
        }
      }

      // After a fronted prepositional phrase, or a supplement following a complementizer, the
      // clause is taken from the token right after that prefix.
      int fronted = (categories[index] & PREPOSITION) != 0 ? prepositionalEnds[index] : 0;
      int supplement = index > 0 && (categories[index - 1] & COMPLEMENTIZER) != 0 ? supplementEnds[index] : 0;
      int prefixEnd = Math.max(fronted, supplement);
      if (prefixEnd > index && clauseHeads[prefixEnd] >= 0) {
        clauseEnds[index] = clauseEnds[prefixEnd];
        clauseHeads[index] = clauseHeads[prefixEnd];
        return;
      }
      // After "as", "than", "so", "neither" or "nor", a finite auxiliary followed by an argument
      // is an inverted predicate, as "did" in "so did she".
      if (index > 0 && (complements[index - 1] & INVERSION_LICENSOR) != 0 && (categories[index] & (AUXILIARY | FINITE)) == (AUXILIARY | FINITE)
           && argumentEnds[index + 1] > 0) {
        nominalExclusions[index] = true;
        selectedPredicates[index] = true;
      }
      // A participle directly before an evidenced singular finite is a one-token subject of that
      // finite.
      if ((categories[index] & PARTICIPLE) != 0 && index + 1 < categories.length
           && (categories[index + 1] & SINGULAR_FINITE) != 0 && predicateEvidence[index + 1]) {
        subjectEnds[index] = index + 1;
        clauseEnds[index] = predicateEnds[index + 1];
        clauseHeads[index] = index + 1;
        markPredicate(index + 1);
      }

      // relativeSubject marks a relative word right after a noun, which may be the subject itself;
      // in that case the gap search is skipped when an evidenced singular finite follows.
      boolean relative = (complements[index] & NOMINAL_RELATIVE) != 0;
      boolean relativeSubject = relative && index > 0 && (categories[index - 1] & NOUN) != 0;
      if ((relative || (complements[index] & TEMPORAL_SUBORDINATOR) != 0)
           && (!relativeSubject || index + 1 >= categories.length || (categories[index + 1] & SINGULAR_FINITE) == 0 || !predicateEvidence[index + 1])) {
        int head = gapClauseHead(index + 1, relative);
        if (head >= 0) {
          // A temporal subordinator such as "after" that introduces a gapped clause stops being a
          // preposition and becomes a complementizer.
          if (!relative) {
            categories[index] = (categories[index] & ~PREPOSITION) | COMPLEMENTIZER;
            prepositionalEnds[index] = 0;
          }
          clauseEnds[index] = predicateEnds[head];
          clauseHeads[index] = head;
          markPredicate(head);
          return;
        }
      }

      // A singular finite with an argument, right after a boundary, is selected as a predicate and
      // kept out of nominals.
      if ((categories[index] & SINGULAR_FINITE) != 0 && argumentEnds[index + 1] > index + 1 && index > 0
           && (categories[index - 1] & BOUNDARY) != 0) {
        nominalExclusions[index] = true;
        selectedPredicates[index] = true;
      }

      // A finite auxiliary before a clause, as in "does he know", shares that clause and is itself
      // selected.
      if ((categories[index] & (AUXILIARY | FINITE)) == (AUXILIARY | FINITE) && clauseEnds[index + 1] > 0) {
        clauseEnds[index] = clauseEnds[index + 1];
        clauseHeads[index] = clauseHeads[index + 1];
        nominalExclusions[index] = true;
        selectedPredicates[index] = true;
        markClause(index + 1);
        return;
      }

      // A wh-word takes the next token's clause, unless it is a subject pronoun directly before a
      // finite predicate; that case is handled as a pronoun subject below.
      if ((categories[index] & WH) != 0 && clauseEnds[index + 1] > 0
           && ((categories[index] & SUBJECT_PRONOUN) == 0 || finiteHeads[index + 1] < 0)) {
        clauseEnds[index] = clauseEnds[index + 1];
        clauseHeads[index] = clauseHeads[index + 1];
        markClause(index + 1);
        return;
      }

      // A subject pronoun followed by a conjunction shares the clause found two tokens on when
      // that clause's predicate has evidence or an object gap, as in "he and she left".
      if ((categories[index] & SUBJECT_PRONOUN) != 0 && index + 1 < categories.length
           && (categories[index + 1] & CONJUNCTION) != 0 && clauseHeads[index + 2] >= 0) {
        int head = clauseHeads[index + 2];
        if (predicateEvidence[head] || objectGaps[head]) {
          clauseHeads[index] = head;
          clauseEnds[index] = clauseEnds[index + 2];
          subjectEnds[index] = subjectEnds[index + 2];
          markPredicate(head);
          return;
        }
      }

      // A subject pronoun counts as a one-token subject unless it is a determiner before a noun,
      // as "this" in "this car works". It still counts if that noun starts an evidenced predicate,
      // or if a singular determiner is followed by a singular finite.
      boolean pronominal = (categories[index] & SUBJECT_PRONOUN) != 0
        && ((categories[index] & DETERMINER) == 0 || index + 1 == categories.length
              || (categories[index + 1] & NOUN) == 0 || predicateEvidence[index + 1]
              || ((complements[index] & SINGULAR_DETERMINER) != 0 && (categories[index + 1] & SINGULAR_FINITE) != 0));
      int subject = pronominal ? index + 1 : phraseEnds[index];
      int first = (categories[index] & DETERMINER) != 0 ? index + 1 : index;
      if (subject > index) subjectEnds[index] = subject;
      // A pronoun subject followed by a finite head yields the clause directly. A singular
      // determiner followed by a present verb is refused unless the word is a relative subject.
      if (pronominal && finiteHeads[subject] >= 0 && (relativeSubject || (complements[index] & SINGULAR_DETERMINER) == 0
            || (categories[finiteHeads[subject]] & PRESENT) == 0)) {
        clauseHeads[index] = subject;
        clauseEnds[index] = predicateEnds[subject];
        markPredicate(subject);
        return;
      }

      // antecedent is the last subject token. If it heads a relative, the clause resumes after the
      // relative's predicate and must agree with the antecedent.
      int antecedent = subject - 1;
      int relativeHead = antecedent >= index ? relativeHeads[antecedent] : -1;
      int continuation = relativeHead >= 0 ? predicateEnds[relativeHead] : 0;
      if (continuation > subject && finiteHeads[continuation] >= 0 && predicateEvidence[continuation]
           && agrees(antecedent, finiteHeads[continuation])) {
        clauseHeads[index] = continuation;
        clauseEnds[index] = predicateEnds[continuation];
        markPredicate(continuation);
        return;
      }
      // An antecedent that has a relative but no agreeing continuation ends the search.
      if (relativeHead >= 0) return;

      // A determiner, pronoun or numeral before a preposition ("some of the …") is a quantifier
      // whose nominal is just itself.
      boolean quantifier = index + 1 < categories.length && (categories[index + 1] & PREPOSITION) != 0
        && (categories[index] & (DETERMINER | PRONOUN | NUMERAL)) != 0;
      int nominalEnd = quantifier ? index + 1 : ends[first];
      int alternative = nominalAlternatives[first];
      int alternativeEnd = alternative > nominalEnd ? prepositionalEnds[alternative] : 0;
      // overtObject: the token after the nominal is a transitive verb with an explicit object (or
      // a directional particle and an object), or an infinitive complement. Then the longer
      // alternative nominal is not tried as subject.
      boolean overtObject = nominalEnd > index && nominalEnd + 1 < categories.length
        && ((categories[nominalEnd] & TRANSITIVE) != 0
              && (explicitArgument(nominalEnd + 1)
                    || (EnglishLexicalPatterns.directionalParticle.matches(source.nodes().get(nominalEnd + 1))
                          && argumentEnds[nominalEnd + 2] > 0))
              || (categories[nominalEnd + 1] & INFINITIVE_COMPLEMENT) != 0);
      // Uses the alternative nominal reading as subject when its prepositional extension ends at
      // an evidenced finite that agrees with the alternative's head and is not that nominal's own
      // relative.
      if (!overtObject && alternativeEnd > alternative && finiteHeads[alternativeEnd] >= 0
           && relativeHeads[alternativeEnd - 1] != alternativeEnd
           && predicateEvidence[alternativeEnd] && agrees(alternative - 1, finiteHeads[alternativeEnd])) {
        retainedNominalEnds[index] = Math.max(retainedNominalEnds[index], alternative);
        subjectEnds[index] = alternative;
        clauseHeads[index] = alternativeEnd;
        clauseEnds[index] = predicateEnds[alternativeEnd];
        markPredicate(alternativeEnd);
        return;
      }
      // In "the box of books is", the nominal ends at "of". If the clause at "books" has its
      // subject end at "is", the subject extends to "is" and agreement is checked against "box",
      // which a VBZ verb satisfies. subjectEnds keeps the extension even when agreement fails. The
      // predicate is selected only at sentence start or after a quantifier.
      if (nominalEnd > index && nominalEnd < categories.length && (categories[nominalEnd] & PREPOSITION) != 0
           && subjectEnds[nominalEnd + 1] > 0) {
        int candidate = subjectEnds[nominalEnd + 1];
        int head = nominalEnd - 1;
        subjectEnds[index] = candidate;
        if (finiteHeads[candidate] >= 0 && (agrees(head, finiteHeads[candidate]) || predicateEvidence[candidate])) {
          clauseEnds[index] = predicateEnds[candidate];
          clauseHeads[index] = candidate;
          if (index == 0 || quantifier) markPredicate(candidate);
          return;
        }
      }
      // extended skips a prepositional span after the nominal and then a comma supplement, looking
      // for an agreeing, evidenced finite.
      int extended = nominalEnd > 0 ? prepositionalEnds[nominalEnd] : 0;
      if (extended > 0 && supplementEnds[extended] > 0) extended = supplementEnds[extended];
      if (extended > nominalEnd && finiteHeads[extended] >= 0 && predicateEvidence[extended]
           && agrees(nominalEnd - 1, finiteHeads[extended])) {
        subjectEnds[index] = nominalEnd;
        clauseEnds[index] = predicateEnds[extended];
        clauseHeads[index] = extended;
        if (index == 0) markPredicate(extended);
        return;
      }
      // Fallbacks in order: the subject directly followed by a finite; a subject followed by a
      // nominal relative whose clause ends at an evidenced finite; inheriting from the next
      // nominal token; a noun directly before a finite; and a hyphen chain's clause.
      if (subject > index && finiteHeads[subject] >= 0) {
        clauseEnds[index] = predicateEnds[subject];
        clauseHeads[index] = subject;
        if (pronominal || quotedEnds[index] > 0) markPredicate(subject);
      } else if (subject > index && subject < categories.length && (complements[subject] & NOMINAL_RELATIVE) != 0
           && clauseEnds[subject] > 0 && finiteHeads[clauseEnds[subject]] >= 0
           && predicateEvidence[clauseEnds[subject]]) {
        int end = clauseEnds[subject];
        clauseEnds[index] = predicateEnds[end];
        clauseHeads[index] = end;
        subjectEnds[index] = subject;
      } else if (index + 1 < categories.length && clauseEnds[index + 1] > 0
           && (categories[index + 1] & (NOUN | ADJECTIVE | NUMERAL)) != 0
           && ((categories[index] & DETERMINER) != 0 || ends[index] == ends[index + 1])
           && !predicateEvidence[index + 1]) {
        clauseEnds[index] = clauseEnds[index + 1];
        clauseHeads[index] = clauseHeads[index + 1];
        subjectEnds[index] = subjectEnds[index + 1];
      } else if ((categories[index] & (NOUN | OPAQUE_NAME)) != 0 && finiteHeads[index + 1] >= 0) {
        clauseEnds[index] = predicateEnds[index + 1];
        clauseHeads[index] = index + 1;
        subjectEnds[index] = index + 1;
        // The predicate is selected here only when a singular subject meets an evidenced singular
        // finite.
        if (singularSubject(index) && (categories[finiteHeads[index + 1]] & SINGULAR_FINITE) != 0
             && predicateEvidence[index + 1]) markPredicate(index + 1);
      } else if (hyphenEnds[index] > 0) {
        clauseEnds[index] = clauseEnds[hyphenEnds[index]];
        clauseHeads[index] = clauseHeads[hyphenEnds[index]];
      } else if (index + 1 < categories.length && (categories[index + 1] & (NOUN | ADJECTIVE | NUMERAL)) != 0
           && ((categories[index] & DETERMINER) != 0 || ends[index] == ends[index + 1])) {
        clauseEnds[index] = clauseEnds[index + 1];
        clauseHeads[index] = clauseHeads[index + 1];
        subjectEnds[index] = subjectEnds[index + 1];
      }
      // Withdraws the clause when a singular determiner, not used as a relative subject, meets a
      // present non-singular finite head, as "each" before a VBP verb.
      if (!relativeSubject && (complements[index] & SINGULAR_DETERMINER) != 0
           && clauseHeads[index] >= 0 && finiteHeads[clauseHeads[index]] >= 0
           && (categories[finiteHeads[clauseHeads[index]]] & PRESENT) != 0) {
        clauseEnds[index] = 0;
        clauseHeads[index] = -1;
      }
    }

    /**
     * A plural subject needs a predicate that is not singular finite and has evidence; any other
     * subject needs a predicate that is not PRESENT. "dog runs" agrees, since VBZ gives
     * SINGULAR_FINITE but not PRESENT; "dog run" does not.
     */
    private boolean agrees(int subject, int predicate) {
      return (categories[subject] & PLURAL_NOUN) != 0 ? (categories[predicate] & SINGULAR_FINITE) == 0
        && predicateEvidence[predicate] : (categories[predicate] & PRESENT) == 0;
    }

    /**
     * Selects the predicate of the clause starting at index, if there is one.
     */
    private void markClause(int index) {
      if (clauseHeads[index] >= 0) markPredicate(clauseHeads[index]);
    }

    /**
     * Sets the span of an argument starting at index using the first matching case. It then
     * extends the span through a following prepositional span and a nominal relative clause.
     */
    private void argument(int index, Tree tree) {
      int category = categories[index];
      if (quotedEnds[index] > 0) argumentEnds[index] = quotedEnds[index];
      else if ((category & ARGUMENT_START) != 0 && placeholder.matches(tree.nodes().get(index))) argumentEnds[index] = index + 3;
      else if ((category & SUBJECT_PRONOUN) != 0 && prepositionalEnds[index + 1] > 0 && partitivePronoun.matches(tree.nodes().get(index))) {
        categories[index] = (category & ~(WH | COMPLEMENTIZER)) | PRONOUN | ARGUMENT_START;
        argumentEnds[index] = prepositionalEnds[index + 1];
      }
      else if ((complements[index] & PREDETERMINER) != 0 || (prepositionalEnds[index + 1] > 0 && partitiveDeterminer.matches(tree.nodes().get(index)))) {
        argumentEnds[index] = Math.max(index + 1, Math.max(argumentEnds[index + 1], prepositionalEnds[index + 1]));
      } else if (partitiveDeterminer.matches(tree.nodes().get(index)) && phraseEnds[index] == 0) {
        argumentEnds[index] = index + 1;
        argumentEvidence[index] = true;
      } else if (comparativeDegree.matches(tree.nodes().get(index)) && phraseEnds[index] == 0 && adjectiveEnds[index + 1] == 0) {
        argumentEnds[index] = index + 1;
        argumentEvidence[index] = true;
      } else if (transparentArgument(index) && argumentEnds[index + 1] > 0) {
        argumentEnds[index] = argumentEnds[index + 1];
        argumentEvidence[index] = explicitArgument(index + 1);
      }
      else if ((category & INFINITIVE) != 0 && index + 1 < categories.length
           && (categories[index + 1] & (BARE_PREDICATE | BARE_VERB)) != 0) {
        // For "to" before a bare verb, the argument is the verb's predicate, which is selected.
        // "to" becomes an INFINITIVE_COMPLEMENT after a verb that takes infinitive complements.
        argumentEnds[index] = predicateEnds[index + 1];
        if (argumentEnds[index] > 0) markPredicate(index + 1);
        if (index > 0 && EnglishLexicalPatterns.infinitiveComplementVerb.matches(tree.nodes().get(index - 1)))
          categories[index] |= INFINITIVE_COMPLEMENT;
      }
      else if ((category & COMPLEMENTIZER) != 0 && clauseEnds[index + 1] > 0) {
        // clause() already ran for this index, so a complementizer that heads its own clause uses
        // it; otherwise the clause starts at the next token.
        int clause = clauseHeads[index] >= 0 ? index : index + 1;
        argumentEnds[index] = clauseEnds[clause];
        markClause(clause);
      } else if ((category & WH) != 0 && clauseEnds[index] > 0) {
        argumentEnds[index] = clauseEnds[index];
      } else if ((category & WH) != 0 && index + 1 < categories.length && (categories[index + 1] & INFINITIVE) != 0 && argumentEnds[index + 1] > 0) {
        argumentEnds[index] = argumentEnds[index + 1];
      } else if ((category & PRONOUN) != 0) {
        // A pronoun's argument is its clause if it starts one; otherwise it is itself, extended to
        // the next token's phrase end when that is longer.
        argumentEnds[index] = clauseEnds[index] > 0 ? clauseEnds[index] : Math.max(index + 1, phraseEnds[index + 1]);
      } else if ((category & NUMERAL) != 0) {
        // A numeral followed by another numeral takes that numeral's argument end, so a
        // spelled-out number forms one argument; the phrase end is used when longer.
        argumentEnds[index] = Math.max(phraseEnds[index], index + 1 < categories.length && (categories[index + 1] & NUMERAL) != 0 ? argumentEnds[index + 1] : index + 1);
      }
      else if ((category & PARTICIPLE) == 0 && (complements[index] & PAST_PARTICIPLE) == 0) {
        // Collapsed identifiers use their phrase end, other opaque names span one token, and a
        // dotted identifier spans at least two tokens.
        if (opaqueEnds[index] > 0) argumentEnds[index] = phraseEnds[index];
        else if ((category & OPAQUE_NAME) != 0) argumentEnds[index] = index + 1;
        else if ((category & DOTTED_IDENTIFIER) != 0) argumentEnds[index] = Math.max(index + 2, phraseEnds[index + 1]);
        else argumentEnds[index] = phraseEnds[index];
      }
      else {
        // Participles and past participles take the longer of their phrase and their predicate.
        // The predicate is selected when evidenced and either not nominal or longer than the
        // phrase.
        argumentEnds[index] = Math.max(phraseEnds[index], predicate(index));
        if (predicateEvidence[index] && ((category & (NOUN | ADJECTIVE)) == 0 || predicateEnds[index] > phraseEnds[index])) markPredicate(index);
      }
      // Extends the argument through a prepositional span after it and then through a nominal
      // relative clause, as in "the book that he wrote", whose predicate gets selected.
      int end = argumentEnds[index];
      if (end > 0 && prepositionalEnds[end] > 0) end = prepositionalEnds[end];
      if (end > index && end < categories.length && (complements[end] & NOMINAL_RELATIVE) != 0 && clauseEnds[end] > 0) {
        markClause(end);
        end = clauseEnds[end];
      }
      argumentEnds[index] = end;
    }

    /**
     * True for "every week"-style phrases (a frequency determiner whose phrase ends in a
     * TEMPORAL_UNIT) and for two temporal units joined by a conjunction, such as "day and night"
     * when both carry that flag.
     */
    private boolean temporalArgument(int index) {
      int end = phraseEnds[index];
      return end > index && frequencyDeterminer.matches(source.nodes().get(index)) && (complements[end - 1] & TEMPORAL_UNIT) != 0
        || index + 2 < categories.length && (complements[index] & TEMPORAL_UNIT) != 0
             && (categories[index + 1] & CONJUNCTION) != 0 && (complements[index + 2] & TEMPORAL_UNIT) != 0;
    }

    /**
     * Sets adjunctEnds using the first matching case: a distributive triple, a temporal phrase, a
     * hyphenated adverb, or an adverb run. Later cases are "more/less than X", a clause after a
     * wh-word, temporal subordinator or CC-tagged non-conjunction, and finally a prepositional
     * span.
     */
    private void adjunct(int index, Tree tree) {
      int category = categories[index];
      // An adverb run covers pure adverbs, prepositions without objects, RBR words, and any adverb
      // followed by another adjunct; "very quickly" therefore spans both words.
      if ((complements[index] & DISTRIBUTIVE) != 0) adjunctEnds[index] = index + 3;
      else if (temporalArgument(index)) adjunctEnds[index] = argumentEnds[index];
      else if ((category & ADVERB) != 0 && hyphenEnds[index] > 0) adjunctEnds[index] = hyphenEnds[index];
      else if ((category & ADVERB) != 0 && ((category & (NOUN | VERB | PREPOSITION)) == 0
            || ((category & PREPOSITION) != 0 && prepositionalEnds[index] == 0)
            || tree.nodes().get(index).posReadings().contains("RBR") || adjunctEnds[index + 1] > 0)) adjunctEnds[index] = Math.max(index + 1, adjunctEnds[index + 1]);
      else if (index + 2 < categories.length && argumentEnds[index + 2] > 0 && comparativeAdjunct.matches(tree.nodes().get(index)))
        adjunctEnds[index] = argumentEnds[index + 2];
      else if (clauseEnds[index + 1] > 0 && ((category & WH) != 0 || (complements[index] & TEMPORAL_SUBORDINATOR) != 0
           || (tree.nodes().get(index).posReadings().contains("CC") && (category & CONJUNCTION) == 0)))
        adjunctEnds[index] = clauseEnds[index + 1];
      else if (prepositionalEnds[index] > 0) adjunctEnds[index] = prepositionalEnds[index];
    }

    /**
     * Sets adjectiveEnds. An adverb, or "all" used as a determiner with no nominal after it, takes
     * the following adjective span.
     */
    private void adjective(int index) {
      if (((categories[index] & ADVERB) != 0 || (source.nodes().get(index).hasForm("all")
            && (categories[index] & DETERMINER) != 0 && ends[index + 1] == 0)) && adjectiveEnds[index + 1] > 0) {
        adjectiveEnds[index] = adjectiveEnds[index + 1];
      } else if ((categories[index] & ADJECTIVE) != 0) {
        // An adjective covers itself and a following adjunct, a gerund complement for
        // GERUND_COMPLEMENT adjectives, and an infinitive argument ("easy to read"). It also joins
        // a coordinated adjective after a conjunction or comma ("red and blue").
        int next = index + 1;
        int end = Math.max(next, adjunctEnds[next]);
        if ((complements[index] & GERUND_COMPLEMENT) != 0 && next < categories.length && (categories[next] & PARTICIPLE) != 0)
          end = Math.max(end, predicateEnds[next]);
        if (next < categories.length && (categories[next] & INFINITIVE) != 0 && argumentEnds[next] > 0)
          end = Math.max(end, argumentEnds[next]);
        if (end < categories.length && ((categories[end] & CONJUNCTION) != 0 || (complements[end] & COMMA) != 0)) {
          int nextAdjective = end + 1;
          if (nextAdjective < categories.length && (categories[nextAdjective] & CONJUNCTION) != 0) nextAdjective++;
          if (adjectiveEnds[nextAdjective] > 0) end = adjectiveEnds[nextAdjective];
        }
        adjectiveEnds[index] = end;
      }
    }

    /**
     * True when the predicate is longer than one token, has a present, singular finite, bare or
     * bare-predicate reading, and is either evidenced or transitive.
     */
    private boolean explicitPredicate(int index) {
      return index + 1 < categories.length && predicateEnds[index] > index + 1
        && (categories[index] & (PRESENT | SINGULAR_FINITE | BARE_VERB | BARE_PREDICATE)) != 0
        && (predicateEvidence[index] || (categories[index] & TRANSITIVE) != 0);
    }

    /**
     * For a verb with OBJECT_BARE_COMPLEMENT, returns the bare predicate after its object. It is
     * the head recorded in objectBareHeads, else the next token's clause head, else a bare verb
     * after the object's prepositional extension; -1 if none of these starts a predicate.
     */
    private int objectBareHead(int index) {
      if ((complements[index] & OBJECT_BARE_COMPLEMENT) == 0) return -1;
      int next = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
      int nested = objectBareHeads[next] > 0 ? objectBareHeads[next] : clauseHeads[next];
      int objectEnd = phraseEnds[next];
      int extended = objectEnd > next ? prepositionalEnds[objectEnd] : 0;
      if (extended > objectEnd && extended < categories.length && (categories[extended] & (BARE_PREDICATE | BARE_VERB)) != 0
           && predicateEnds[extended] > 0) nested = extended;
      return nested >= 0 && (categories[nested] & (BARE_PREDICATE | BARE_VERB)) != 0 && predicateEnds[nested] > 0 ? nested : -1;
    }

    /**
     * Selects the predicate at index and each conjoined predicate after it, excluding each one's
     * finite head (or the token itself) from nominals. The walk stops at -1, at a token without a
     * predicate, or at one already selected.
     */
    private void markPredicate(int index) {
      for (; index >= 0 && predicateEnds[index] > 0 && !selectedPredicates[index]; index = predicateConjunctions[index]) {
        selectedPredicates[index] = true;
        nominalExclusions[finiteHeads[index] >= 0 ? finiteHeads[index] : index] = true;
      }
    }

    /**
     * True for an argument with evidence beyond a bare phrase: flagged starts, quotes,
     * predeterminers, infinitive complements or hyphen chains. An adjective also qualifies when
     * its nominal ends in a plural or mass head, or in a noun without a verb reading beyond the
     * adjective itself.
     */
    private boolean explicitArgument(int index) {
      return argumentEnds[index] > 0
        && (argumentEvidence[index] || (categories[index] & (WH | DOTTED_IDENTIFIER | COMPLEMENTIZER | ARGUMENT_START)) != 0 || quotedEnds[index] > 0
              || (complements[index] & PREDETERMINER) != 0 || (categories[index] & INFINITIVE_COMPLEMENT) != 0 || hyphenEnds[index] > 0
              || ((categories[index] & ADJECTIVE) != 0 && ends[index] > index && ((categories[ends[index] - 1] & PLURAL_NOUN) != 0
                    || (complements[ends[index] - 1] & MASS_NOUN) != 0 || (ends[index] > index + 1 && (categories[ends[index] - 1] & (NOUN | VERB)) == NOUN))));
    }

    /**
     * A pure adverb that starts no phrase; arguments and recipients look through it to the next
     * token.
     */
    private boolean transparentArgument(int index) {
      return (categories[index] & ADVERB) != 0 && (categories[index] & (NOUN | VERB | PREPOSITION)) == 0 && phraseEnds[index] == 0;
    }

    /**
     * Returns the end of the predicate starting at index, memoized in predicateEnds, and fills
     * finiteHeads, predicateEvidence, objectGaps and predicateConjunctions. An adverb or auxiliary
     * inherits the following predicate; other non-verbs get 0. A verb spans its argument and gains
     * evidence from many complement patterns, and later steps add particles, supplements, adjuncts
     * and a conjoined predicate.
     */
    private int predicate(int index) {
      if (predicateEnds[index] >= 0) return predicateEnds[index];
      // A word after a tight hyphen starts no predicate; its chain is handled at the chain's first
      // token through hyphenEnds.
      if (index > 0 && (categories[index - 1] & TIGHT_HYPHEN) != 0) {
        predicateEnds[index] = 0;
        return 0;
      }

      int end;
      int category = categories[index];
      // In "has left", "has" inherits the end of "left" and, being finite, becomes the finite
      // head; an auxiliary always supplies evidence. A passive auxiliary before a past participle
      // drops the object gap unless the predicate ends in an infinitive gap.
      if ((category & (ADVERB | AUXILIARY)) != 0 && predicate(index + 1) > 0) {
        end = predicateEnds[index + 1];
        predicateConjunctions[index] = predicateConjunctions[index + 1];
        finiteHeads[index] = (category & FINITE) != 0 ? index : finiteHeads[index + 1];
        predicateEvidence[index] = predicateEvidence[index + 1] || (category & AUXILIARY) != 0;
        int head = finiteHeads[index + 1] >= 0 ? finiteHeads[index + 1] : index + 1;
        objectGaps[index] = objectGaps[index + 1] && ((complements[index] & PASSIVE_AUXILIARY) == 0
          || (complements[head] & PAST_PARTICIPLE) == 0 || infinitiveGap(end));
      } else if ((category & (VERB | FINITE)) == 0) {
        // Tokens without a verb or finite reading start no predicate.
        predicateEnds[index] = 0;
        return 0;
      } else {
        // next skips a hyphen chain, so the complement is sought after the whole compound.
        int next = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
        end = Math.max(next, argumentEnds[next]);
        // An explicit argument is evidence, but a wh-word or complementizer argument counts only
        // for verbs that take finite complements.
        predicateEvidence[index] = next < categories.length && explicitArgument(next)
          && ((categories[next] & (WH | COMPLEMENTIZER)) == 0 || (complements[index] & FINITE_COMPLEMENT) != 0);
        // A lexically preferred verb with any argument gets evidence when it is a participle or
        // finite and not preceded by a determiner.
        if (preferredVerbs[index] && argumentEnds[next] > 0 && (category & (PARTICIPLE | FINITE)) != 0
            && (index == 0 || (categories[index - 1] & DETERMINER) == 0)) predicateEvidence[index] = true;
        // A transitive verb (other than a bare past participle) has an object gap before a
        // temporal argument, or when no argument follows before the end, a boundary, preposition,
        // conjunction or evidenced finite. An infinitive argument also leaves a gap when the
        // lexicon allows an object infinitive for this verb.
        objectGaps[index] = (category & TRANSITIVE) != 0
          && ((complements[index] & PAST_PARTICIPLE) == 0 || (category & (BARE_VERB | AUXILIARY | FINITE)) != 0)
          && (temporalArgument(next) || (argumentEnds[next] == 0 && (next == categories.length
                || (categories[next] & (BOUNDARY | PREPOSITION | CONJUNCTION)) != 0 || finiteHeads[next] >= 0 && predicateEvidence[next])
                 || next < categories.length && (categories[next] & INFINITIVE) != 0 && argumentEnds[next] > 0
                      && EnglishLexicalPatterns.allowsObjectInfinitive(source.nodes().get(index))));
        if (next < categories.length) {
          // A transitive verb followed by a noun and then "(" gets evidence.
          if ((category & TRANSITIVE) != 0 && (categories[next] & NOUN) != 0
               && next + 1 < categories.length && source.nodes().get(next + 1).form().equals("("))
            predicateEvidence[index] = true;
          // A verb taking an object plus bare verb, followed directly by a ZERO_OBJECT bare verb,
          // gets an object gap and absorbs that predicate.
          if ((complements[index] & OBJECT_BARE_COMPLEMENT) != 0 && (categories[next] & BARE_VERB) != 0
               && predicateEnds[next] > 0 && (complements[next] & ZERO_OBJECT) != 0) {
            objectGaps[index] = true;
            end = Math.max(end, predicateEnds[next]);
            markPredicate(next);
          }
          // A participle or past participle followed by an adjunct gets evidence and extends over
          // it.
          if (((category & PARTICIPLE) != 0 || (complements[index] & PAST_PARTICIPLE) != 0) && adjunctEnds[next] > next) {
            predicateEvidence[index] = true;
            end = Math.max(end, adjunctEnds[next]);
          }
          // Further evidence: a finite-complement verb before a complementizer, a light verb
          // before an event noun, and an auxiliary before an infinitive.
          if ((complements[index] & FINITE_COMPLEMENT) != 0 && (categories[next] & COMPLEMENTIZER) != 0)
            predicateEvidence[index] = true;
          if ((complements[index] & LIGHT_VERB) != 0 && (complements[next] & BARE_EVENT_NOUN) != 0)
            predicateEvidence[index] = true;
          if ((category & AUXILIARY) != 0 && (categories[next] & INFINITIVE) != 0 && argumentEnds[next] > 0)
            predicateEvidence[index] = true;
          // A bare-complement verb before a bare predicate, or a gerund-complement verb before a
          // participle ("keep running"), absorbs that predicate and continues its conjunction
          // chain.
          int nested = objectBareHead(index);
          if (nested < 0 && (complements[index] & BARE_COMPLEMENT) != 0
                 && (categories[next] & (BARE_PREDICATE | BARE_VERB)) != 0 && predicateEnds[next] > 0
               || (complements[index] & GERUND_COMPLEMENT) != 0
                    && (categories[next] & PARTICIPLE) != 0 && predicateEnds[next] > 0) {
            end = Math.max(end, predicateEnds[next]);
            predicateConjunctions[index] = predicateConjunctions[next];
            predicateEvidence[index] = true;
            markPredicate(next);
          }
          // A finite-complement verb directly before a finite non-noun absorbs that predicate,
          // covering a complement clause without "that".
          if ((complements[index] & FINITE_COMPLEMENT) != 0 && finiteHeads[next] >= 0
               && (categories[next] & FINITE) != 0 && (categories[next] & NOUN) == 0) {
            end = Math.max(end, predicateEnds[next]);
            predicateEvidence[index] = true;
            markPredicate(next);
          }
          // A finite-complement verb before an evidenced clause, as in "know he left", extends
          // over the whole clause.
          if ((complements[index] & FINITE_COMPLEMENT) != 0 && clauseEnds[next] > 0
              && clauseHeads[next] >= 0 && predicateEvidence[clauseHeads[next]]) {
            end = Math.max(end, clauseEnds[next]);
            predicateEvidence[index] = true;
            markClause(next);
          }
          if (nested >= 0) {
            end = Math.max(end, predicateEnds[nested]);
            predicateEvidence[index] = true;
          }
          // A copula takes the longer of a following adjective span and argument, as in "is
          // happy".
          if ((complements[index] & COPULAR) != 0 && (adjectiveEnds[next] > 0 || argumentEnds[next] > 0)) {
            end = Math.max(end, Math.max(adjectiveEnds[next], argumentEnds[next]));
            predicateEvidence[index] = true;
          }
          // A resultative past participle extends over a following adjective span.
          if ((complements[index] & (PAST_PARTICIPLE | RESULTATIVE)) == (PAST_PARTICIPLE | RESULTATIVE)
              && adjectiveEnds[next] > next) {
            end = Math.max(end, adjectiveEnds[next]);
            predicateEvidence[index] = true;
          }
          // A plural-noun argument gives evidence to transitive verbs, participles and present
          // verbs, unless the token is an adjective that is neither participle nor finite.
          if ((category & (TRANSITIVE | PARTICIPLE | PRESENT)) != 0 && (categories[next] & PLURAL_NOUN) != 0
              && argumentEnds[next] > 0 && ((category & ADJECTIVE) == 0 || (category & (PARTICIPLE | FINITE)) != 0))
            predicateEvidence[index] = true;
          // A ditransitive verb with a recipient sets a nominal boundary after the recipient and
          // extends over the second object.
          int recipientEnd = recipientEnds[next];
          if ((complements[index] & DITRANSITIVE) != 0 && recipientEnd > 0) {
            nominalBoundaries[recipientEnd] = true;
            predicateEvidence[index] = true;
            end = Math.max(end, argumentEnds[recipientEnd]);
          }
          int first = (categories[next] & DETERMINER) != 0 ? next + 1 : next;
          if (first + 1 < categories.length && (categories[first] & (NOUN | PRONOUN)) != 0) {
            int complement = first + 1;
            // A resultative verb followed by object and adjective (or mass or predicative noun),
            // or an object-bare verb followed by object and evidenced participle, excludes the
            // complement from the object nominal and spans it.
            if (((complements[index] & RESULTATIVE) != 0 && (adjectiveEnds[complement] > 0
                   || (complements[complement] & (MASS_NOUN | PREDICATIVE_NOUN)) != 0))
                 || ((complements[index] & OBJECT_BARE_COMPLEMENT) != 0 && (categories[complement] & PARTICIPLE) != 0
                      && predicateEvidence[complement])) {
              nominalExclusions[complement] = true;
              predicateEvidence[index] = true;
              end = Math.max(end, Math.max(argumentEnds[complement],
                Math.max(adjectiveEnds[complement], predicateEnds[complement])));
            }
          }
          // object is the bare nominal end, and coordinatedObject also includes conjuncts; a
          // plural last conjunct gives evidence.
          int object = ends[next];
          int coordinatedObject = phraseEnds[next];
          if ((category & (TRANSITIVE | FINITE)) != 0 && coordinatedObject > object
              && (categories[coordinatedObject - 1] & PLURAL_NOUN) != 0)
            predicateEvidence[index] = true;
          // A mass or plural object head, or a numeral right after the object, gives evidence.
          if ((category & (TRANSITIVE | FINITE)) != 0
               && object > next && ((complements[object - 1] & MASS_NOUN) != 0
                    || ((categories[object - 1] & PLURAL_NOUN) != 0
                         && ((category & ADJECTIVE) == 0 || (category & (PARTICIPLE | FINITE)) != 0))
                    || (object < categories.length && (categories[object] & NUMERAL) != 0)))
            predicateEvidence[index] = true;
          // A transitive verb gets evidence from an object that starts with an adjective and runs
          // past it, or from a capitalized noun object when the verb itself is not capitalized.
          if ((category & TRANSITIVE) != 0 && object > next
               && (((categories[next] & ADJECTIVE) != 0 && object > next + 1)
                    || ((category & CAPITALIZED) == 0
                         && (categories[object - 1] & (CAPITALIZED | NOUN))
                              == (CAPITALIZED | NOUN))))
            predicateEvidence[index] = true;
        }
        // finiteHeads is the verb itself when finite, else -1.
        finiteHeads[index] = (category & FINITE) != 0 ? index : -1;
      }
      // An adverb before a bare verb becomes BARE_PREDICATE, so chains that look for a bare verb
      // accept the adverb as its start.
      if ((category & ADVERB) != 0 && index + 1 < categories.length && (categories[index + 1] & (BARE_PREDICATE | BARE_VERB)) != 0)
        categories[index] |= BARE_PREDICATE;
      // A transitive verb followed by a particle with an adverb reading and then an object, as in
      // "turn off the light", spans the object.
      if (end < categories.length && (complements[end] & PARTICLE) != 0 && (category & TRANSITIVE) != 0
           && (categories[end] & ADVERB) != 0 && argumentEnds[end + 1] > 0) {
        predicateEvidence[index] = true;
        end = argumentEnds[end + 1];
      }
      // A particle with no argument after it, as in "give up", is absorbed; this needs the
      // particle right after the verb, prior evidence, or a ZERO_OBJECT verb.
      if (end < categories.length && (complements[end] & PARTICLE) != 0
           && (end == index + 1 || predicateEvidence[index]
                 || (complements[index] & ZERO_OBJECT) != 0)
           && (end + 1 == categories.length || argumentEnds[end + 1] == 0)) {
        predicateEvidence[index] = true;
        end++;
      }
      // A ZERO_OBJECT verb gets evidence before a pure adverb.
      if ((complements[index] & ZERO_OBJECT) != 0 && index + 1 < categories.length
           && (categories[index + 1] & ADVERB) != 0 && (categories[index + 1] & (NOUN | ADJECTIVE | VERB | PREPOSITION)) == 0)
        predicateEvidence[index] = true;
      // A ZERO_OBJECT verb also gets evidence before an infinitive argument.
      if ((complements[index] & ZERO_OBJECT) != 0 && index + 1 < categories.length
           && (categories[index + 1] & INFINITIVE) != 0 && argumentEnds[index + 1] > 0)
        predicateEvidence[index] = true;
      // Before an infinitive argument, the predicate inherits the object gap of the verb after
      // "to", as in "hard to find".
      if (index + 1 < categories.length && (categories[index + 1] & INFINITIVE) != 0 && argumentEnds[index + 1] > 0)
        objectGaps[index] = objectGaps[index] || objectGaps[index + 2];
      // A transitive verb followed by a comma supplement that ends at an argument extends over
      // that argument.
      int supplement = supplementEnds[index + 1];
      if (supplement > index + 1 && supplement < categories.length && (complements[index + 1] & COMMA) != 0
           && (category & TRANSITIVE) != 0 && argumentEnds[supplement] > 0) {
        end = Math.max(end, argumentEnds[supplement]);
        predicateEvidence[index] = true;
      }
      // An auxiliary followed by an adjunct and then a bare predicate, as in "will probably
      // leave", absorbs and selects that predicate.
      if ((category & AUXILIARY) != 0 && index + 1 < categories.length) {
        int continuation = adjunctEnds[index + 1];
        if (continuation > index + 1 && continuation < categories.length
             && (categories[continuation] & (BARE_PREDICATE | BARE_VERB)) != 0 && predicateEnds[continuation] > 0) {
          end = Math.max(end, predicateEnds[continuation]);
          predicateEvidence[index] = true;
          markPredicate(continuation);
        }
      }
      // A ZERO_OBJECT verb followed by an adjunct, with a clause starting two tokens on, extends
      // over the adjunct.
      if ((complements[index] & ZERO_OBJECT) != 0 && index + 1 < categories.length
           && adjunctEnds[index + 1] > 0 && clauseEnds[index + 2] > 0) {
        end = Math.max(end, adjunctEnds[index + 1]);
        predicateEvidence[index] = true;
      }
      // A ZERO_OBJECT participle directly before an evidenced finite ends at itself.
      if ((complements[index] & ZERO_OBJECT) != 0 && (category & PARTICIPLE) != 0
           && finiteHeads[index + 1] >= 0 && predicateEvidence[index + 1]) {
        end = index + 1;
        predicateEvidence[index] = true;
      }

      // A trailing adjunct is absorbed. A prepositional one gives evidence only if the lexicon
      // allows that verb and preposition together; a ZERO_OBJECT verb always gains evidence.
      if (adjunctEnds[end] > 0) {
        predicateEvidence[index] = predicateEvidence[index] || (prepositionalEnds[end] > 0
            && EnglishLexicalPatterns.allowsPrepositionalComplement(source.nodes().get(index), source.nodes().get(end)));
        end = adjunctEnds[end];
        predicateEvidence[index] = predicateEvidence[index] || (complements[index] & ZERO_OBJECT) != 0;
      }
      // A conjunction followed by a predicate links the two through predicateConjunctions, takes
      // the second's evidence, and ends where it ends.
      if (end < categories.length && (categories[end] & CONJUNCTION) != 0 && predicate(end + 1) > 0) {
        predicateConjunctions[index] = end + 1;
        predicateEvidence[index] = predicateEvidence[index] || predicateEvidence[end + 1];
        end = predicateEnds[end + 1];
      }
      // A ZERO_OBJECT verb standing alone, or heading a coordination, before the end, a
      // conjunction or a boundary gets evidence.
      if ((complements[index] & ZERO_OBJECT) != 0 && (end == index + 1 || predicateConjunctions[index] >= 0)
           && (end == categories.length || (categories[end] & (CONJUNCTION | BOUNDARY)) != 0))
        predicateEvidence[index] = true;

      predicateEnds[index] = end;
      return end;
    }

    private boolean omittedRelative(int index) {
      if (index >= categories.length || clauseEnds[index] == 0
           || (complements[index] & (HYPHEN_MODIFIER | POSSESSIVE_SUFFIX)) != 0) return false;
      int category = categories[index];
      int clause = clauseHeads[index];
      int end = clause >= 0 ? predicateEnds[clause] : 0;
      boolean prepositionalGap = end < categories.length
        && (categories[end] & PREPOSITION) != 0 && argumentEnds[end + 1] == 0;
      boolean adjunctGap = index > 0
        && ((complements[index - 1] & TEMPORAL_UNIT) != 0
             || EnglishLexicalPatterns.adjunctRelativeHead.matches(source.nodes().get(index - 1)));
      if (clause < 0 || (!objectGaps[clause] && !prepositionalGap && !adjunctGap)) return false;
      // A pronoun subject suffices once a gap is found.
      if ((category & PRONOUN) != 0) return true;

      int nominalEnd = ends[index];
      int subject = nominalEnd > 0 && nominalEnd <= clauseHeads[index]
        && prepositionalEnds[nominalEnd] > 0 ? nominalEnd - 1 : subjectEnds[index] - 1;
      if (subject < index) return false;
      int predicate = clauseHeads[index] >= 0 ? finiteHeads[clauseHeads[index]] : -1;
      // Otherwise the subject must be a plural noun or a singular subject with a finite head. A
      // copular finite is accepted only before a participle or past participle, or when its
      // predicate ends in an infinitive gap.
      if (predicate < 0 || (categories[subject] & PLURAL_NOUN) == 0 && !singularSubject(subject)
           || ((complements[predicate] & COPULAR) != 0 && predicate + 1 < categories.length
                 && (categories[predicate + 1] & PARTICIPLE) == 0
                 && (complements[predicate + 1] & PAST_PARTICIPLE) == 0
                 && !infinitiveGap(predicateEnds[predicate])))
        return false;
      // The same agreement as agrees() without the evidence requirement: plural subjects reject
      // singular finite, others reject PRESENT.
      return (categories[subject] & PLURAL_NOUN) != 0
             ? (categories[predicate] & SINGULAR_FINITE) == 0
             : (categories[predicate] & PRESENT) == 0;
    }

    /**
     * True when the predicate ends in "to" followed by a transitive verb, as in "hard to find".
     */
    private boolean infinitiveGap(int end) {
      return end > 1 && (categories[end - 1] & TRANSITIVE) != 0 && (categories[end - 2] & INFINITIVE) != 0;
    }

    /**
     * Returns the first token after index that is not a pure adverb. The result may equal the
     * token count when only adverbs follow.
     */
    private int modifierHead(int index) {
      int head = index + 1;
      while (head < categories.length && (categories[head] & ADVERB) != 0
           && (categories[head] & (NOUN | VERB | PREPOSITION)) == 0) head++;
      return head;
    }

    /**
     * True for a noun followed by at least one pure adverb and a lexical adjective (not a
     * ZERO_OBJECT finite) whose span ends the sentence or reaches a conjunction or boundary, as in
     * "a room completely empty."
     */
    private boolean terminalAdjectiveModifier(int index, int modifier) {
      if ((categories[index] & NOUN) == 0 || modifier <= index + 1 || modifier >= categories.length
          || (complements[modifier] & LEXICAL_ADJECTIVE) == 0
          || ((categories[modifier] & FINITE) != 0 && (complements[modifier] & ZERO_OBJECT) != 0)) return false;
      int end = adjectiveEnds[modifier];
      return end > modifier && (end == categories.length || (categories[end] & (CONJUNCTION | BOUNDARY)) != 0);
    }

    /**
     * Returns the end of the bare nominal starting at index (0 for none), memoized in ends, and
     * records in nominalAlternatives a longer end that ignores clause splits. Early cases settle
     * special tokens; then it decides whether the next token starts a clause, relative or
     * postmodifier, and otherwise extends through nominal(next).
     */
    private int nominal(int index) {
      if (ends[index] >= 0) return ends[index];
      int category = categories[index];
      // A copula followed by an adverb that leads an adjective span, as in "is very happy", is not
      // nominal.
      if ((complements[index] & COPULAR) != 0 && index + 1 < categories.length
           && (categories[index + 1] & (NOUN | VERB | ADVERB | PREPOSITION)) == ADVERB
           && adjectiveEnds[index + 1] > 0) return ends[index] = 0;
      // A distributive noun is covered by its adjunct and starts no nominal.
      if ((complements[index] & DISTRIBUTIVE) != 0) return ends[index] = 0;
      if ((category & NOUN) != 0 && mannerAdjunctHead.matches(source.nodes().get(index))) {
        return nominalAlternatives[index] = ends[index] = index + 1;
      }
      int next = index + 1;
      if ((category & (NUMERAL | NOUN)) == NOUN && next < categories.length && (categories[next] & NUMERAL) != 0) {
        // Skip a dotted numeral such as 1.2.3 written without spaces.
        int end = next + 1;
        while (end + 1 < categories.length && source.nodes().get(end).form().equals(".")
                && source.nodes().get(end - 1).endOffset() == source.nodes().get(end).startOffset()
                && source.nodes().get(end).endOffset() == source.nodes().get(end + 1).startOffset()
                && (categories[end + 1] & NUMERAL) != 0) end += 2;
        // After a noun and a dotted number, an evidenced singular finite right after the number is
        // selected as predicate; the number itself is cut off by numericBoundary below.
        if (finiteHeads[end] >= 0 && predicateEvidence[end] && (categories[finiteHeads[end]] & SINGULAR_FINITE) != 0)
          markPredicate(end);
      }
      // A quote is a complete nominal.
      if (quotedEnds[index] > 0) return nominalAlternatives[index] = ends[index] = quotedEnds[index];
      // A bare verb between a determiner and a noun that starts a nominal becomes a noun modifier.
      if ((category & BARE_VERB) != 0 && index > 0 && (categories[index - 1] & DETERMINER) != 0
           && next < categories.length && (categories[next] & NOUN) != 0 && ends[next] > next)
        category = categories[index] |= NOUN;
      // A participle after an adjective becomes a noun unless it heads an evidenced predicate with
      // no nominal after it.
      if ((category & (NOUN | PARTICIPLE)) == PARTICIPLE && index > 0
           && (categories[index - 1] & ADJECTIVE) != 0 && (ends[next] > next || !predicateEvidence[index]))
        category = categories[index] = (category & ~(VERB | FINITE)) | NOUN;
      // An adjective after "the" with no nominal and no conjunction after it becomes a noun, as in
      // "the rich".
      if ((category & ADJECTIVE) != 0 && index > 0 && source.nodes().get(index - 1).hasForm("the")
           && ends[next] == 0 && (next == categories.length || (categories[next] & CONJUNCTION) == 0))
        category = categories[index] |= NOUN;
      // A collapsed identifier spans at least to its end and continues into any nominal after it.
      if (opaqueEnds[index] > 0)
        return nominalAlternatives[index] = ends[index] = Math.max(opaqueEnds[index], nominal(opaqueEnds[index]));
      // A preposition with an object, unless it follows a determiner, starts no nominal.
      if ((category & PREPOSITION) != 0 && argumentEnds[next] > 0 && (index == 0 || (categories[index - 1] & DETERMINER) == 0))
        return ends[index] = 0;

      if ((category & ADVERB) != 0 && adjectiveEnds[next] > 0 && ends[next] > 0) {
        // An adverb before an adjective joins the following nominal.
        categories[index] &= ~(NOUN | SINGULAR_NOUN | PLURAL_NOUN);
        nominalAlternatives[index] = nominalAlternatives[next];
        return ends[index] = ends[next];
      }

      int hyphenEnd = hyphenEnds[index];
      // A hyphen chain takes the nominal after it. If none follows, a chain ending in a noun
      // without adjective reading ends at itself, unless it is a preposition or hyphen modifier.
      if (hyphenEnd > 0) {
        int end = nominal(hyphenEnd);
        if (end == 0 && (category & PREPOSITION) == 0 && (complements[index] & HYPHEN_MODIFIER) == 0 && (categories[hyphenEnd - 1] & (NOUN | ADJECTIVE)) == NOUN)
          end = hyphenEnd;
        return nominalAlternatives[index] = ends[index] = end;
      }

      // A capitalized adjective after a conjunction and before an evidenced finite becomes a
      // singular opaque name.
      if ((category & (NOUN | ADJECTIVE | CAPITALIZED)) == (ADJECTIVE | CAPITALIZED)
           && index > 0 && (categories[index - 1] & CONJUNCTION) != 0
           && finiteHeads[next] >= 0 && predicateEvidence[next])
        category = categories[index] |= NOUN | SINGULAR_NOUN | OPAQUE_NAME;
      // Only nouns, adjectives and numerals start nominals.
      if ((category & (NOUN | ADJECTIVE | NUMERAL)) == 0) return ends[index] = 0;
      // An RBR word such as "more", with no determiner before it and no nominal after it, starts
      // no nominal.
      if ((category & ADVERB) != 0 && source.nodes().get(index).posReadings().contains("RBR")
           && (index == 0 || (categories[index - 1] & DETERMINER) == 0) && ends[next] == 0)
        return ends[index] = 0;

      int modifier = modifierHead(index);
      // reduced: the noun takes a reduced relative, as in "the letter sent to him". The modifier
      // is a past participle (not ZERO_OBJECT, present or bare) with a prepositional complement, a
      // one-word predicate before a comma, or an evidenced resultative reading; or it is an
      // evidenced participle.
      boolean reduced = (category & (NOUN | AUXILIARY)) == NOUN && modifier < categories.length
        && (complements[index] & LEXICAL_ADJECTIVE) == 0
        && (index <= 0 || (complements[index - 1] & SINGULAR_DETERMINER) == 0 || (category & PLURAL_NOUN) == 0)
        && (((complements[modifier] & PAST_PARTICIPLE) != 0
                && (complements[modifier] & ZERO_OBJECT) == 0
                && (categories[modifier] & (PRESENT | BARE_VERB)) == 0
                && (prepositionalEnds[modifier + 1] > 0 || (predicateEnds[modifier] == modifier + 1
                      && modifier + 1 < categories.length
                      && (complements[modifier + 1] & COMMA) != 0)
                      || ((complements[modifier] & RESULTATIVE) != 0
                            && predicateEvidence[modifier])))
            || ((categories[modifier] & PARTICIPLE) != 0
                  && predicateEvidence[modifier]));
      boolean terminalAdjective = terminalAdjectiveModifier(index, modifier);
      // absolute: a noun with a boundary-ending adjective after "(" or after "with" plus one
      // token, as in "with the door open,".
      boolean absolute = index > 0 && modifier < categories.length
        && (categories[modifier] & ADJECTIVE) != 0
        && adjectiveEnds[modifier] > 0 && adjectiveEnds[modifier] < categories.length
        && (categories[adjectiveEnds[modifier]] & BOUNDARY) != 0
        && (source.nodes().get(index - 1).hasForm("\\(")
             || (index > 1 && source.nodes().get(index - 2).hasForm("with")));
      boolean clause = false;
      // Decides whether the next token starts a predicate with this noun as subject. It needs a
      // finite, auxiliary or participle head with evidence, or an object gap with agreement; a
      // present head only for plural or non-singular subjects or coordinated subjects. A
      // participle head after an adjective must agree; an evidenced singular finite after a
      // singular subject also qualifies.
      if ((category & NOUN) != 0 && next < categories.length && predicateEnds[next] > 0) {
        int head = finiteHeads[next] >= 0 ? finiteHeads[next] : next;
        // markedClause: a WRB word or an evidenced complementizer before the noun signals a
        // clause, which lets it survive the vetoes below.
        boolean markedClause = index > 0
          && (source.nodes().get(index - 1).posReadings().contains("WRB")
               || ((categories[index - 1] & COMPLEMENTIZER) != 0 && predicateEvidence[next]));
        clause = ((categories[head] & (FINITE | AUXILIARY | PARTICIPLE)) != 0)
          && (predicateEvidence[next] || (objectGaps[next] && finiteHeads[predicateEnds[next]] >= 0
                && agrees(index, finiteHeads[predicateEnds[next]])))
          && (((categories[head] & PRESENT) == 0)
                || (category & PLURAL_NOUN) != 0 || (category & SINGULAR_NOUN) == 0
                || coordinatedSubject(index))
          && (((categories[head] & PARTICIPLE) == 0)
                || (category & ADJECTIVE) == 0
                || (finiteHeads[predicateEnds[next]] >= 0
                      && agrees(index, finiteHeads[predicateEnds[next]])))
          || (singularSubject(index) && (categories[next] & SINGULAR_FINITE) != 0
                && predicateEvidence[next]);
        // A singular determiner followed by a present head vetoes the clause.
        if (!markedClause && index > 0 && (complements[index - 1] & SINGULAR_DETERMINER) != 0
              && (categories[head] & PRESENT) != 0) clause = false;
        int nominalEnd = ends[next];
        // A transitive verb before the noun and a preposition with an object after it keep the
        // noun as object, not subject.
        if ((categories[next] & PREPOSITION) != 0 && prepositionalEnds[next] > 0 && index > 0
             && (categories[index - 1] & TRANSITIVE) != 0) clause = false;
        // If the next token is a noun-or-finite word whose nominal ends at a selected, agreeing
        // predicate, as "increase" in "the price increase was", the compound-noun reading wins
        // over a clause.
        if (!markedClause && (categories[next] & (NOUN | FINITE | AUXILIARY | PARTICIPLE)) == (NOUN | FINITE)
             && nominalEnd > next && nominalEnd < categories.length && selectedPredicates[nominalEnd]
             && finiteHeads[nominalEnd] >= 0 && agrees(index, finiteHeads[nominalEnd])
             && (complements[next] & (FINITE_COMPLEMENT | OBJECT_BARE_COMPLEMENT)) == 0) clause = false;
        // The same preference when the nominal after the next token ends at an evidenced singular
        // finite that agrees with that nominal's own head.
        if (!markedClause && (categories[next] & (NOUN | FINITE | AUXILIARY | PARTICIPLE)) == (NOUN | FINITE)
             && nominalEnd > next && nominalEnd < categories.length && finiteHeads[nominalEnd] >= 0
             && (categories[finiteHeads[nominalEnd]] & SINGULAR_FINITE) != 0
             && ((categories[nominalEnd] & NOUN) == 0 || (categories[nominalEnd] & AUXILIARY) != 0)
             && predicateEvidence[nominalEnd] && agrees(nominalEnd - 1, finiteHeads[nominalEnd])
             && (complements[next] & (FINITE_COMPLEMENT | OBJECT_BARE_COMPLEMENT)) == 0) clause = false;
        // A finite verb reading on a non-singular subject, followed by a lexical adjective that
        // leads an explicit argument, vetoes the clause.
        if ((category & (VERB | FINITE)) == (VERB | FINITE)
             && !singularSubject(index)
             && ((category & PLURAL_NOUN) == 0 || index <= 0 || (categories[index - 1] & DETERMINER) == 0
                  || (complements[next] & PAST_PARTICIPLE) == 0)
             && (complements[next] & LEXICAL_ADJECTIVE) != 0 && ends[next] > next + 1 && explicitArgument(next))
          clause = false;
      }
      // A terminal adjective excludes its adjective from nominals. A reduced relative is recorded
      // in relativeHeads and its predicate selected, so clause() later resumes after it.
      if (terminalAdjective) {
        clause = false;
        nominalExclusions[modifier] = true;
      } else if (reduced) {
        clause = false;
        relativeHeads[index] = modifier;
        markPredicate(modifier);
      }
      // numericBoundary: a number after a non-number ends the nominal.
      boolean numericBoundary = next < categories.length && (categories[next] & NUMERAL) != 0
                                    && (category & NUMERAL) == 0;
      // finiteBoundary: a plural noun before an evidenced transitive singular finite that has an
      // explicit object ends the nominal.
      boolean finiteBoundary = (category & PLURAL_NOUN) != 0 && next + 1 < categories.length
                                 && (categories[next] & (TRANSITIVE | SINGULAR_FINITE)) == (TRANSITIVE | SINGULAR_FINITE)
                                 && predicateEvidence[next] && explicitArgument(next + 1);
      // compoundAdjective: the next noun is followed by a token that is both past participle and
      // lexical adjective, with an adjective span and no nominal of its own.
      boolean compoundAdjective = next + 1 < categories.length && (categories[next] & NOUN) != 0
        && (complements[next + 1] & (PAST_PARTICIPLE | LEXICAL_ADJECTIVE))
             == (PAST_PARTICIPLE | LEXICAL_ADJECTIVE)
        && adjectiveEnds[next + 1] > 0 && ends[next + 1] == 0;
      // postpositive: the noun takes a modifier after it. This covers reduced relatives, terminal
      // or absolute adjectives, "something new" style indefinites, and adjectives with a
      // prepositional, coordinated, infinitive or gerund continuation ("a man proud of it"). It
      // also covers an agreeing finite after an adjective without a noun reading.
      boolean postpositive = (category & (NOUN | AUXILIARY)) == NOUN
        && (reduced || terminalAdjective || absolute || compoundAdjective
              || (EnglishLexicalPatterns.postpositiveIndefinite.matches(source.nodes().get(index))
                    && modifier < categories.length && (categories[modifier] & (ADJECTIVE | CAPITALIZED)) != 0)
              || (modifier < categories.length && adjectiveEnds[modifier] > modifier
                    && (categories[modifier] & ADJECTIVE) != 0
                    && (prepositionalEnds[modifier + 1] > 0
                          || (modifier + 1 < categories.length
                                && (categories[modifier + 1] & (CONJUNCTION | INFINITIVE)) != 0)
                          || ((complements[modifier] & GERUND_COMPLEMENT) != 0
                               && modifier + 1 < categories.length
                               && (categories[modifier + 1] & PARTICIPLE) != 0)
                          || ((categories[modifier] & NOUN) == 0
                               && adjectiveEnds[modifier] < categories.length
                               && finiteHeads[adjectiveEnds[modifier]] >= 0
                               && agrees(index, finiteHeads[adjectiveEnds[modifier]])))));
      // temporalBoundary: "next week" or a temporal phrase after the noun is not part of it.
      boolean temporalBoundary = next < categories.length
        && ((complements[next] & RELATIVE_TIME) != 0 || temporalArgument(next));
      // measureBoundary: a MEASURE_UNIT noun before a measure qualifier or dimensional adjective
      // ends there, as with "tall" after a unit.
      boolean measureBoundary = next < categories.length
        && (complements[index] & MEASURE_UNIT) != 0
        && (complements[next] & (MEASURE_QUALIFIER | DIMENSIONAL_ADJECTIVE)) != 0;
      // gerundComplement: a noun flagged NOUN_GERUND_COMPLEMENT before a participle that is short
      // or evidenced, as in "trouble finding", ends there.
      boolean gerundComplement = next < categories.length
        && (complements[index] & NOUN_GERUND_COMPLEMENT) != 0
        && (categories[next] & PARTICIPLE) != 0
        && (ends[next] <= next + 1 || predicateEvidence[next]);
      // relative: the next token starts an omitted-relative clause modifying this noun. After a
      // plural noun, a singular head also needs a pronoun or determiner next.
      boolean relative = (category & NOUN) != 0
        && ((category & ADJECTIVE) == 0 || (next < categories.length && (categories[next] & (PRONOUN | DETERMINER)) != 0))
        && (index <= 0 || next >= categories.length || (categories[index - 1] & PLURAL_NOUN) == 0
             || (category & SINGULAR_NOUN) == 0 || (categories[next] & (PRONOUN | DETERMINER)) != 0)
        && omittedRelative(next);
      // A relative's clause head is stored in relativeHeads and its predicate selected; a plain
      // clause has its predicate selected.
      if (relative) {
        relativeHeads[index] = clauseHeads[next];
        markClause(next);
      } else if (clause) markPredicate(next);
      // Any boundary or clause stops the nominal here; otherwise it runs through nominal(next).
      int end = clause
        || numericBoundary || finiteBoundary || postpositive
        || temporalBoundary || measureBoundary || gerundComplement || relative
          ? 0 : nominal(next);
      // A stopped adjective or numeral followed by a conjunction or comma and another adjective or
      // numeral takes that one's end, as in "red and blue cars".
      if (end == 0 && next + 1 < categories.length && (category & (ADJECTIVE | NUMERAL)) != 0
           && ((categories[next] & CONJUNCTION) != 0 || (complements[next] & COMMA) != 0)
           && (categories[next + 1] & (ADJECTIVE | NUMERAL)) != 0)
        end = ends[next + 1];
      // An adjective followed by "if any" takes the phrase end of "any".
      if (end == 0 && next + 1 < categories.length && (category & ADJECTIVE) != 0
           && source.nodes().get(next).hasForm("if") && source.nodes().get(next + 1).hasForm("any"))
        end = phraseEnds[next + 1];
      // A noun with nothing joined after it still spans itself.
      if (end == 0 && (category & NOUN) != 0) end = index + 1;
      // alternateClause: the clause starts at a plain noun without auxiliary or participle
      // reading, so a compound-noun reading stays available.
      boolean alternateClause = clause && next < categories.length
        && (categories[next] & (NOUN | AUXILIARY | PARTICIPLE)) == NOUN;
      // The alternative keeps the longer continuation through the next token's alternative except
      // at hard boundaries and non-alternate clauses. selectNominalAlternatives can then reclaim a
      // noun-noun compound that the clause reading split.
      nominalAlternatives[index] = numericBoundary || finiteBoundary
          || postpositive || temporalBoundary || measureBoundary || gerundComplement
          || relative || (clause && !alternateClause)
          ? end : Math.max(end, nominalAlternatives[next]);
      // The result is cached so later calls and callers reading ends directly see the same value.
      return ends[index] = end;
    }

  }
}
