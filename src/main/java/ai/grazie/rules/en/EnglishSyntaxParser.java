/*
 * Builds a local English syntax analysis for a token tree and keeps the result in the tree's
 * cache. parse asks the tree for its cached value; the cache function rejects non-local trees,
 * runs Grammar over the tokens and passes Grammar's tables to EnglishDependencyTreeBuilder.
 * Grammar does all of this in its constructor: it classifies each token into bit sets, recovers
 * missed subject and verb readings, and marks quoted, supplement, slash and identifier spans. It
 * then walks the tokens right to left to compute nominal, phrase, argument, adjunct, predicate and
 * clause spans in shared token-indexed arrays, and finally selects nominal boundaries and
 * construction roles.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.tree.TreeSupport;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.en.EnglishLexicalPatterns.latinAdjunctStart;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Exposes the cached parse through the static parse method and the package-level helper
 * quantifiedPostpositive. The private constructor blocks instances, and all per-sentence work
 * lives in the nested Grammar.
 */
public final class EnglishSyntaxParser {
  /**
   * The cache function turns one source tree into the parsed tree: it checks the locality
   * precondition, runs Grammar and passes Grammar's tables to EnglishDependencyTreeBuilder.build.
   * The Tables constructor is called by position, so the argument order below must follow its
   * parameter order. Swapping two int arrays would still compile but would hand the builder the
   * wrong table.
   */
  private static final TreeCache<Tree> parsedTrees = new TreeCache<>(
      "englishLocalSyntax",
      tree -> {
        // Precondition: only a tree that reports isLocal is analysed. Any other tree makes the
        // function throw IllegalArgumentException before a Grammar is created.
        if (!tree.isLocal()) {
          throw new IllegalArgumentException("Local English syntax requires a locally produced tree");
        }
        // The Grammar constructor runs the whole analysis, so every table read below is complete
        // when the builder receives it; constructions is the record computed last.
        Grammar grammar = new Grammar(tree);
        return EnglishDependencyTreeBuilder.build(
            tree,
            new EnglishDependencyTreeBuilder.Tables(
                grammar.categories,
                grammar.complements,
                grammar.ends,
                grammar.phraseEnds,
                grammar.clauseHeads,
                grammar.clauseEnds,
                grammar.markedClauseHeads,
                grammar.markedClauseEnds,
                grammar.subjectEnds,
                grammar.predicateEnds,
                grammar.predicateHeads,
                grammar.adjectiveEnds,
                grammar.argumentEnds,
                grammar.hyphenEnds,
                grammar.predicateConjunctions,
                grammar.recipientEnds,
                grammar.selectedPredicates,
                grammar.relativeHeads,
                grammar.selectedObjectPredicates,
                grammar.opaqueEnds,
                grammar.quotedEnds,
                grammar.argumentListNext,
                grammar.selectedArgumentLists,
                grammar.lexemes,
                grammar.constructions
            )
        );
      }
  );

  /**
   * No instances; callers use the static methods only.
   */
  private EnglishSyntaxParser() {}

  /**
   * Gets the result through the tree's getCached with parsedTrees, which runs the cache function
   * when a result is needed. For a non-local tree, the IllegalArgumentException comes from that
   * function.
   */
  public static Tree parse(Tree tree) {
    return tree.getCached(parsedTrees);
  }

  // A numeral and a plural noun followed by "free" or "total" that ends the phrase
  static boolean quantifiedPostpositive(Tree tree, int[] categories, int headIndex) {
    // categories must be indexed like the tree's nodes. The head is the noun at headIndex, the
    // numeral sits directly before it and the modifier directly after it, and the modifier must be
    // the last token or be followed by a BOUNDARY token. Example: in '5 seats free .' with
    // headIndex 1, index 0 is a numeral, index 1 a plural noun, index 2 'free' and index 3 a
    // boundary, so the method returns true.
    int modifierIndex = headIndex + 1;
    // The last disjunct relies on && binding tighter than ||: it rejects only when a token follows
    // the modifier and that token lacks BOUNDARY. headIndex 0 is rejected before headIndex - 1 is
    // read, and a head at the last index is rejected because no modifier fits.
    if (headIndex == 0
        || modifierIndex >= categories.length
        || (categories[headIndex - 1] & Grammar.NUMERAL) == 0
        || (categories[headIndex] & Grammar.PLURAL_NOUN) == 0
        || modifierIndex + 1 < categories.length
        && (categories[modifierIndex + 1] & Grammar.BOUNDARY) == 0) {
      return false;
    }
    // lowForm makes the test ignore case, so 'FREE' and 'Total' match too.
    // Grammar.recognizeConstructions checks for 'total' once more to add ADVERBIAL_POSTPOSITIVE.
    String modifier = tree.nodes().get(modifierIndex).lowForm();
    return modifier.equals("free") || modifier.equals("total");
  }

  /**
   * True when any reading of the token has the lemma, compared without case. A reading whose lemma
   * is null never matches, because equalsIgnoreCase returns false for null. Used to set
   * FACT_DO_LEMMA.
   */
  private static boolean hasLemmaReading(Tree.Token token, String lemma) {
    List<Tree.Reading> readings = token.tokenReadings();
    for (int readingIndex = 0; readingIndex < readings.size(); readingIndex++) {
      if (lemma.equalsIgnoreCase(readings.get(readingIndex).lemma())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Per-sentence analyzer. Its constructor fills token-indexed int and boolean arrays, most with
   * size + 1 slots so that code can read index + 1 at the last token. Later steps read spans that
   * earlier steps stored, so its methods rely on the constructor's call order. The static caches
   * independentReadings and lexemeCache are shared by every instance.
   */
  final static class Grammar {
    /**
     * One bit per tagger tag, filled by posFacts. Bits 31 and up are coarse groups set from tag
     * prefixes, so a reading tagged NNS sets both POS_NNS and POS_NOUN. Several methods test
     * combined masks written as long literals instead of these names.
     */
    final static long POS_NN = 1L;
    final static long POS_NNS = 1L << 1;
    final static long POS_NNP = 1L << 2;
    final static long POS_NNPS = 1L << 3;
    final static long POS_JJ = 1L << 4;
    final static long POS_JJR = 1L << 5;
    final static long POS_JJS = 1L << 6;
    final static long POS_VB = 1L << 7;
    final static long POS_VBD = 1L << 8;
    final static long POS_VBG = 1L << 9;
    final static long POS_VBN = 1L << 10;
    final static long POS_VBP = 1L << 11;
    final static long POS_VBZ = 1L << 12;
    final static long POS_RB = 1L << 13;
    final static long POS_RBR = 1L << 14;
    final static long POS_RBS = 1L << 15;
    final static long POS_MD = 1L << 16;
    final static long POS_DT = 1L << 17;
    final static long POS_PRP = 1L << 18;
    final static long POS_PRP_POSSESSIVE = 1L << 19;
    final static long POS_WP = 1L << 20;
    final static long POS_WP_POSSESSIVE = 1L << 21;
    final static long POS_WRB = 1L << 22;
    final static long POS_WDT = 1L << 23;
    final static long POS_CC = 1L << 24;
    final static long POS_CD = 1L << 25;
    final static long POS_PDT = 1L << 26;
    final static long POS_POS = 1L << 27;
    final static long POS_EX = 1L << 29;
    final static long POS_ORD = 1L << 30;
    final static long POS_NOUN = 1L << 31;
    final static long POS_ADJECTIVE = 1L << 32;
    final static long POS_VERB = 1L << 33;
    final static long POS_ADVERB = 1L << 34;
    final static long POS_PERSONAL_PRONOUN = 1L << 35;
    final static long POS_WH_PRONOUN = 1L << 36;
    private final static long POS_OBJECT_PRONOUN = 1L << 37;
    private final static long POS_SUBJECT_PRONOUN = 1L << 38;
    private final static long POS_REFLEXIVE_PRONOUN = 1L << 39;
    private final static long POS_ANY = 1L << 40;
    private final static long POS_PROPER_NOUN = 1L << 41;
    private final static long POS_IN = 1L << 42;
    private final static long POS_TO = 1L << 43;
    /**
     * Bits of Lexeme.facts, set by lexicalFacts from single-token pattern matches and read through
     * Lexeme.hasFact. They are computed once per cached lexeme and then reused for every token
     * with the same form and readings.
     */
    final static int FACT_NOMINAL_COMPLEMENT_ADJECTIVE = 1;
    final static int FACT_TEMPORAL_DISTANCE = 2;
    final static int FACT_FOCUSING_ADVERB = 4;
    final static int FACT_UPPER_CASE = 8;
    final static int FACT_PUNCTUATION_FORM = 16;
    final static int FACT_COMPARISON_LICENSOR = 1 << 21;
    final static int FACT_FINITE_PRO_VERB = 1 << 22;
    private final static int FACT_NOMINAL_QUANTIFIER = 1 << 5;
    private final static int FACT_COMPARATIVE_DEGREE = 1 << 6;
    private final static int FACT_CLAUSAL_PREPOSITION = 1 << 7;
    private final static int FACT_FREQUENCY_DETERMINER = 1 << 8;
    private final static int FACT_PERCEPTION_VERB = 1 << 9;
    private final static int FACT_POTENTIAL_SUBJECT = 1 << 10;
    private final static int FACT_DEGREE_NOUN = 1 << 11;
    private final static int FACT_DEGREE_NOUN_MODIFIER = 1 << 12;
    private final static int FACT_SENTENTIAL_ADVERB = 1 << 13;
    private final static int FACT_FREQUENCY_ADVERB = 1 << 14;
    private final static int FACT_CARDINAL_MODIFIER = 1 << 15;
    private final static int FACT_INFINITIVE_COMPLEMENT_VERB = 1 << 16;
    private final static int FACT_FINITE_COMPLEMENT_ADJECTIVE = 1 << 17;
    private final static int FACT_NAMED_MONTH = 1 << 18;
    private final static int FACT_DO_LEMMA = 1 << 19;
    private final static int FACT_OBJECT_INFINITIVE = 1 << 20;
    /**
     * Zero-length arrays used when a sentence has no potential complement list.
     * recognizeProductions tests argumentListEnds.length > 0 before calling argumentList, and
     * predicate tests coordinatedArgumentLists.length before indexing it.
     */
    private final static int[] NO_ARGUMENT_LISTS = new int[0];
    private final static boolean[] NO_ARGUMENT_COORDINATION = new boolean[0];
    /**
     * Bits of the categories array, one int per token. WH is bit 31, the int sign bit, so a mask
     * that includes it is negative as a decimal, and equality tests against such masks use
     * negative literals. Many masks elsewhere are written as hex or decimal literals instead of
     * these names.
     */
    final static int NOUN = 1;
    final static int ADJECTIVE = 1 << 1;
    final static int VERB = 1 << 2;
    final static int DETERMINER = 1 << 3;
    final static int CONJUNCTION = 1 << 4;
    final static int FINITE = 1 << 5;
    final static int ADVERB = 1 << 6;
    final static int AUXILIARY = 1 << 7;
    final static int PRESENT = 1 << 8;
    final static int ARGUMENT_START = 1 << 9;
    final static int PRONOUN = 1 << 10;
    final static int PARTICIPLE = 1 << 11;
    final static int COMPLEMENTIZER = 1 << 12;
    final static int DOTTED_IDENTIFIER = 1 << 13;
    final static int SINGULAR_NOUN = 1 << 14;
    final static int SINGULAR_FINITE = 1 << 15;
    final static int SUBJECT_PRONOUN = 1 << 16;
    final static int TIGHT_HYPHEN = 1 << 17;
    final static int JOINED_WORD = 1 << 18;
    final static int OPAQUE_NAME = 1 << 19;
    final static int PREPOSITION = 1 << 20;
    final static int BARE_VERB = 1 << 21;
    final static int BOUNDARY = 1 << 22;
    final static int CAPITALIZED = 1 << 23;
    final static int ENUMERATION_CLASSIFIER = 1 << 24;
    final static int TRANSITIVE = 1 << 25;
    final static int PLURAL_NOUN = 1 << 26;
    final static int NUMERAL = 1 << 27;
    final static int INFINITIVE = 1 << 28;
    final static int INFINITIVE_COMPLEMENT = 1 << 29;
    final static int BARE_PREDICATE = 1 << 30;
    final static int WH = 1 << 31;
    /**
     * Bits of the complements array. They reuse the bit positions of the category bits, so a value
     * must only be tested against the array it belongs to. PASSIVE_AUXILIARY is again the sign
     * bit.
     */
    final static int BARE_COMPLEMENT = 1;
    final static int FINITE_COMPLEMENT = 1 << 1;
    final static int GERUND_COMPLEMENT = 1 << 2;
    final static int COPULAR = 1 << 3;
    final static int SINGULAR_DETERMINER = 1 << 4;
    final static int MASS_NOUN = 1 << 5;
    final static int OBJECT_BARE_COMPLEMENT = 1 << 6;
    final static int PARTICLE = 1 << 7;
    final static int ZERO_OBJECT = 1 << 8;
    final static int DITRANSITIVE = 1 << 9;
    final static int RESULTATIVE = 1 << 10;
    final static int TEMPORAL_UNIT = 1 << 11;
    final static int RELATIVE_TIME = 1 << 12;
    final static int PREDETERMINER = 1 << 13;
    final static int PAST_PARTICIPLE = 1 << 14;
    final static int COMMA = 1 << 15;
    final static int LIGHT_VERB = 1 << 16;
    final static int BARE_EVENT_NOUN = 1 << 17;
    final static int TEMPORAL_SUBORDINATOR = 1 << 18;
    final static int NOMINAL_RELATIVE = 1 << 19;
    final static int HYPHEN_MODIFIER = 1 << 20;
    final static int MEASURE_UNIT = 1 << 21;
    final static int DIMENSIONAL_ADJECTIVE = 1 << 22;
    final static int NOUN_GERUND_COMPLEMENT = 1 << 23;
    final static int POSSESSIVE_SUFFIX = 1 << 24;
    final static int INVERSION_LICENSOR = 1 << 25;
    final static int SLASH = 1 << 26;
    final static int REPEATED_NOUN_ADJUNCT = 1 << 27;
    final static int MEASURE_QUALIFIER = 1 << 28;
    final static int PREDICATIVE_NOUN = 1 << 29;
    final static int LEXICAL_ADJECTIVE = 1 << 30;
    final static int PASSIVE_AUXILIARY = 1 << 31;
    /**
     * Role bits written to Constructions.roles by recognizeConstructions and read through
     * Constructions.has; they also reuse low bit positions and belong only to that array.
     */
    final static int POSTPOSITIVE_HOST = 1;
    final static int QUANTIFIED_POSTPOSITIVE = 1 << 1;
    final static int ADVERBIAL_POSTPOSITIVE = 1 << 2;
    final static int PREPOSITIONAL_RELATIVE = 1 << 3;
    final static int NEGATIVE_FOCUS = 1 << 4;
    final static int ENUMERATION_TAIL = 1 << 5;
    final static int TOPIC_PREPOSITION = 1 << 6;
    final static int BOUND_MODIFIER = 1 << 7;
    final static int TEMPORAL_ABBREVIATION = 1 << 8;
    final static int EXAMPLE_MARKER = 1 << 9;
    final static int PARENTHETICAL_EXAMPLE = 1 << 10;
    final static int ORDINAL_TIME = 1 << 11;
    final static int INFINITIVAL_RELATIVE = 1 << 12;
    final static int RELATIVE_ANTECEDENT = 1 << 13;
    final static int INTERROGATIVE_DETERMINER = 1 << 14;
    final static int COMPARISON_MARKER = 1 << 15;
    final static int INTERROGATIVE_COMPLEMENT = 1 << 16;
    final static int TEMPORAL_POSTPOSITION = 1 << 17;
    final static int POSTNOMINAL_PARTICIPIAL_MARKER = 1 << 18;
    final static int PREDICATIVE_PREPOSITION = 1 << 19;
    /**
     * Result handed to the tree builder. initialAdjunctEnd stays -1 unless the sentence opens with
     * 'no matter' and a WH word, and roles holds one role mask per token.
     */
    record Constructions(int initialAdjunctEnd, int[] roles) {
      /**
       * Reads roles directly, so index must lie inside the sentence.
       */
      boolean has(int index, int role) {
        return (roles[index] & role) != 0;
      }
    }

    /**
     * Working category bits per token. They start from Lexeme.categories and are rewritten by
     * every later pass, while the lexeme keeps the value computed when it was created.
     */
    private final int[] categories;
    /**
     * End, exclusive, of the nominal starting at each index. It is -1 until nominal computes it
     * and 0 when no nominal starts there; the slot at size is 0, so recursion past the last token
     * stops.
     */
    private final int[] ends;
    /**
     * End of the coordinated phrase starting at each index, with the same -1 and 0 conventions as
     * ends. selectNominalEnds resets it and recomputes it after the nominal ends are clipped.
     */
    private final int[] phraseEnds;
    /**
     * End of the predicate starting at each index: -1 means not computed yet, 0 means none.
     * predicate caches its result here, and several passes later shorten or extend entries.
     */
    private final int[] predicateEnds;
    /**
     * Longest nominal end found at each start while nominal runs. selectNominalAlternatives may
     * extend ends toward it inside retained ranges.
     */
    private final int[] nominalAlternatives;
    /**
     * Nominal ends chosen to be kept for a start. selectNominalAlternatives turns them into a
     * running maximum while rewriting ends.
     */
    private final int[] retainedNominalEnds;
    /**
     * End of the clause found at each start, 0 when none. It is paired with clauseHeads.
     */
    private final int[] clauseEnds;
    /**
     * End of the argument starting at each index, filled by argument; 0 means none.
     */
    private final int[] argumentEnds;
    /**
     * End of a 'word - word' chain glued on both sides, stored at its first word; 0 means none.
     */
    private final int[] hyphenEnds;
    /**
     * End of the prepositional phrase at each preposition; 0 means none, and some clause rewrites
     * reset it to 0.
     */
    private final int[] prepositionalEnds;
    /**
     * Start of the next coordinated predicate, or -1. markPredicate follows this chain.
     */
    private final int[] predicateConjunctions;
    /**
     * Index of the finite verb that heads the predicate starting at each index, or -1; set by
     * predicate and recognizeVerbPredicate.
     */
    private final int[] finiteHeads;
    /**
     * Head of the clause found at each start, or -1 when none, so that 0 stays a valid head index.
     */
    private final int[] clauseHeads;
    /**
     * Complement bits per token. They start from Lexeme.complements and collect verb, noun and
     * span bits as the passes run.
     */
    private final int[] complements;
    /**
     * End of the subject of the clause starting at each index; 0 when unset. clause and
     * completeSubjectClause write it.
     */
    private final int[] subjectEnds;
    /**
     * End of the adjunct starting at each index, filled by adjunct; 0 means none.
     */
    private final int[] adjunctEnds;
    /**
     * End of the adjective phrase starting at each index, filled by adjective; 0 means none.
     */
    private final int[] adjectiveEnds;
    /**
     * Built from the form sequence 'at' then 'least' or 'most'; recognizeConstructions marks a
     * match with BOUND_MODIFIER.
     */
    private final static NodePattern boundModifier = N
        .inFormSequence(0, "at", "least|most");
    private final static NodePattern singularDeterminer = N
        .form("an?|each|every|this|that|another|either|neither");
    /**
     * Form test only; createLexeme also requires a CC tag before it sets CONJUNCTION.
     */
    private final static NodePattern conjunction = N.form("and|or|but|nor|&");
    /**
     * A token with any of these tags is a function word, and classifyTokens strips its nominal
     * bits unless nominalFunctionAmbiguity or adjectiveAlternative restores some.
     */
    private final static NodePattern functionWord = N
        .pos("IN|CC|TO|RP|RB.*|PRP.*|WP.*|WRB|MD|CD");
    /**
     * Stored as Lexeme.nominalFunction. It combines function-word tags with noun or adjective tags
     * and excludes the listed tags; such a token gets back part of its stripped nominal bits in
     * classifyTokens.
     */
    private final static NodePattern nominalFunctionAmbiguity = N
        .pos("IN|RB.*")
        .pos("NN.*|JJ.*")
        .noPos("CC|TO|RP|PRP.*|WP.*|WRB|MD|CD");
    /**
     * Lets an adjective-tagged function word keep ADJECTIVE in classifyTokens. The andOr part
     * accepts a token without an RB tag, a latinAdjunctStart, or a token directly after one.
     */
    private final static NodePattern adjectiveAlternative = N
        .pos("JJ.*")
        .noPos("IN|CC|TO|PRP.*|WP.*|WRB|MD|CD")
        .andOr(
            N.noPos("RB.*"),
            latinAdjunctStart,
            N.directlyAfter(latinAdjunctStart)
        );
    /**
     * Lemmas that make a verb or modal token AUXILIARY in createLexeme; the category test comes
     * first there, so a noun reading of 'will' alone does not qualify.
     */
    private final static NodePattern auxiliary = N
        .lemma("be|have|do|will|would|shall|should|can|could|may|might|must|ought");
    private final static NodePattern demonstrative = N.form("this|that|these|those");
    private final static NodePattern perceptionVerb = N.lemma("see|hear|watch|feel|notice");
    private final static NodePattern nominalComplementAdjective = N
        .pos("JJ")
        .lemma("aware|conscious|free|proof|wide|worthy");
    private final static NodePattern temporalDistance = N.form("ago|earlier|later|prior");
    private final static NodePattern focusingAdverb = N.form("only|even|especially|particularly").pos("RB.*");
    /**
     * Stored as FACT_POTENTIAL_SUBJECT: tokens without plural noun, determiner, pronoun, WH,
     * preposition, conjunction or modal tags. recoverSingularSubjectReadings also checks the form
     * tagged alone.
     */
    private final static NodePattern potentialSubject = N.noPos("NNS|NNPS|DT|PRP.*|WP.*|WRB|IN|CC|MD");
    /**
     * Matches tokens with no tag whose form is letters followed by letters, digits or underscores,
     * optionally in dot-separated parts such as 'config.path'.
     */
    private final static NodePattern unknownWord = N.noPos().form("[\\p{L}][\\p{L}\\p{N}_]*(\\.[\\p{L}_][\\p{L}\\p{N}_]*)*");
    /**
     * Guess for untagged tokens: either capitalized and not ending in 's', or with a lower-case
     * letter directly followed by an upper-case one, as in 'myValue'. createLexeme applies it only
     * when no reading has a tag.
     */
    private final static NodePattern unknownProperName = NodePattern.or(
        N
            .andNot(N.formSuffix("s"))
            .and(capitalized),
        N.formCaseSensitive("[a-zA-Z]*[a-z][A-Z][\\p{L}\\p{N}]*")
    );
    /**
     * Single punctuation tokens that end a phrase, including quotes, brackets and en and em
     * dashes; createLexeme maps a match to BOUNDARY.
     */
    private final static NodePattern boundary = N.form("[,;:\"\u201d\u2019.!?()\u2013\u2014]");
    private final static NodePattern complementizer = N.form("that|whether|if");
    /**
     * RP-tagged tokens except 'that', 'whether' and 'if', which the complementizer pattern claims.
     */
    private final static NodePattern particle = N.pos("RP").andNot(complementizer);
    private final static NodePattern finiteAuxiliary = N.form("have|do");
    /**
     * Quantifiers that can stand alone as a nominal; stored as FACT_NOMINAL_QUANTIFIER and read by
     * argument and recoverProductionReadings.
     */
    private final static NodePattern nominalQuantifier = N
        .form("all|both|either|neither|each|some|any|many|few|most|several|none");
    /**
     * A token directly before 'of', as 'some' in 'some of them'; argument uses it to read a
     * partitive.
     */
    private final static NodePattern partitivePronoun = N.directlyBefore(N.form("of"));
    /**
     * 'that', or a WH pronoun or determiner with one of the listed forms; classifyTokens turns a
     * match into NOMINAL_RELATIVE except after certain tokens.
     */
    private final static NodePattern nominalRelative = NodePattern.or(
        N.form("that"),
        N.pos("WP\\$?|WDT").form("what|which|who|whom|whose")
    );
    private final static NodePattern temporalSubordinator = N
        .form("after|before|while|since|until|once|as|anytime");
    /**
     * Wider than temporalSubordinator and also accepts 'whilst'; stored as Lexeme.subordinator.
     */
    private final static NodePattern subordinator = N
        .form("if|when|whenever|where|wherever|because|although|though|unless|whereas|after|before|whil(?:e|st)|since|until|once|as|anytime");
    /**
     * Opening quote forms used by completeSubordinateClause to skip a quote before the main
     * clause.
     */
    private final static NodePattern quote = N.form("[\"'\u2018\u201c]");
    private final static NodePattern clausalPreposition = N.form("as|like|than|except");
    private final static NodePattern thingLemma = N.lemma("thing");
    /**
     * Stored as INVERSION_LICENSOR; clause marks a following auxiliary-like token as a predicate,
     * as in 'as does'.
     */
    private final static NodePattern inversionLicensor = N.form("as|than|so|neither|nor");
    /**
     * Letters and digits only; classifyTokens sets the joined-word bit only when such a token is
     * glued to a neighbour.
     */
    private final static NodePattern joinedWord = N.form("[\\p{L}\\p{N}]+");
    /**
     * A dot glued to a following identifier-like token, excluding a dot that itself comes directly
     * after another glued dot, as the second dot of '..name'.
     */
    private final static NodePattern dottedIdentifier = dot
        .noSpaceAfter()
        .directlyBefore(N.form("[\\p{L}_][\\p{L}\\p{N}_]*"))
        .andNot(N.directlyAfter(dot.noSpaceAfter()));
    /**
     * Identifier parts, optionally prefixed with '@'; prepareIdentifierSpans chains them.
     */
    private final static NodePattern identifierPart = N.form("@?[\\p{L}_][\\p{L}\\p{N}_]*");
    /**
     * Capitalized forms ending in 's'. createLexeme applies it only to untagged tokens, and
     * classifyTokens then tags the form without its final 's'.
     */
    private final static NodePattern unknownName = N.formSuffix("s").and(capitalized);
    /**
     * Amounts such as '$1,200.50'. createLexeme first checks the leading symbol, so the regex only
     * runs for likely candidates.
     */
    private final static NodePattern currency = N.form("[$\u20ac\u00a3\u00a5][0-9][0-9,]*(\\.[0-9]+)?");
    /**
     * Percentages with an optional decimal part using a dot or comma, such as '12.5%' or '3,5%'.
     */
    private final static NodePattern percentage = N.form("[0-9]+([.,][0-9]+)?%");
    /**
     * A '{', a cardinal glued to it and a '}' glued after, as in '{0}'. argument then spans three
     * tokens from the '{'.
     */
    private final static NodePattern placeholder = N
        .form("\\{")
        .noSpaceAfter()
        .directlyBefore(N.pos("CD").noSpaceAfter().directlyBefore(N.form("}")));
    /**
     * Words that, directly before a temporal unit, get RELATIVE_TIME in prepareQuotedSpans, as
     * 'next' in 'next week'.
     */
    private final static NodePattern relativeTime = N.form("last|next|this|that|these|those|previous|following");
    private final static NodePattern frequencyDeterminer = N.form("each|every|several|many|multiple|some");
    private final static NodePattern comparativeDegree = N.form("more|less|fewer");
    /**
     * 'more', 'less' or 'fewer' directly before 'than'; adjunct then spans the argument after
     * 'than', as in 'more than ten'.
     */
    private final static NodePattern comparativeAdjunct = comparativeDegree
        .directlyBefore(N.form("than"));
    private final static NodePattern degreeAdverb = N.form("more|less");
    /**
     * Checked only when a hyphen chain spans five tokens: it needs 'to' two tokens away and the
     * same word four tokens away, as in 'day-to-day'.
     */
    private final static NodePattern repeatedHyphenModifier = N
        .withNeighbor(2, N.form("to"))
        .sameWordAs(4);
    /**
     * 'full' or 'part' with 'time' two tokens away, as in 'full-time'; hyphenated checks it only
     * on three-token chains.
     */
    private final static NodePattern timeModifier = N.form("full|part").withNeighbor(2, N.form("time"));
    /**
     * 'thanks to', 'due to', 'due either to' and 'such as'; classifyTokens rewrites the first word
     * of a match.
     */
    private final static NodePattern complexPreposition = NodePattern.or(
        N
            .form("thanks|due")
            .directlyBefore(NodePattern.or(
                N.form("to"),
                N.form("either|neither").directlyBefore(N.form("to"))
            )),
        N.form("such").directlyBefore(N.form("as"))
    );
    /**
     * Adjectives stored as FACT_FINITE_COMPLEMENT_ADJECTIVE; recognizeVerbPredicate extends a
     * resultative predicate over the clause after them.
     */
    private final static NodePattern finiteComplementAdjective = N.form("sure|certain");
    /**
     * Forms that get ADJECTIVE through lateCategories even without an adjective tag.
     */
    private final static NodePattern predicativeAdjective = N
        .form("nuts|bonkers|asleep|awake|alive|afraid|alone|red|green|blue|black|white|yellow|orange|purple|pink|brown|gr[ae]y");
    /**
     * 'way', 'respect' or 'sense' after 'in' plus a quantifier, as in 'in some way'; nominal then
     * ends the nominal at that word.
     */
    private final static NodePattern mannerAdjunctHead = N
        .lemma("way|respect|sense")
        .directlyAfter(N.form("some|many|several|all").directlyAfter(N.form("in")));
    /**
     * 'less', 'minus' or 'plus' tagged CC or IN between a noun and a noun or number, as in 'price
     * minus tax'.
     */
    private final static NodePattern subtractivePreposition = N
        .form("less|minus|plus")
        .pos("CC|IN")
        .directlyAfter(N.pos("NN.*"))
        .directlyBefore(N.pos("NN.*|CD"));
    /**
     * A noun, 'by' or 'over', and the same noun, as in 'step by step'; classifyTokens marks the
     * first noun with REPEATED_NOUN_ADJUNCT.
     */
    private final static NodePattern repeatedNounAdjunct = N
        .pos("NN.*")
        .directlyBefore(N
            .form("by|over")
            .directlyBefore(N.pos("NN.*").sameWordAs(-2))
        )
        .trace("Repeated nouns form an adjunct");
    /**
     * 'each other', 'each others' and 'one another'; the word after the quantifier is the match.
     */
    private final static NodePattern reciprocal = NodePattern.or(
        N.form("others?").directlyAfter(N.form("each")),
        N.form("another").directlyAfter(N.form("one"))
    );

    /**
     * One past the closing mark of a quoted or angle-bracket span, stored at the opening index; 0
     * when none.
     */
    private final int[] quotedEnds;
    /**
     * Start of the last conjunct of the phrase at each index, kept by phrase.
     */
    private final int[] lastConjuncts;
    /**
     * For a comma, one past the next comma; for an en or em dash, one past the next dash; 0 when
     * there is none.
     */
    private final int[] supplementEnds;
    /**
     * End of a 'word/word' chain glued on both sides, stored at its first word.
     */
    private final int[] slashEnds;
    /**
     * End of a recipient object found after each index, set by recognizeObjectBoundaries and read
     * by recognizeVerbPredicate for ditransitive verbs.
     */
    private final int[] recipientEnds;
    /**
     * Index of a bare-predicate head that may follow an object starting here, carried leftward by
     * recognizeObjectBoundaries.
     */
    private final int[] objectBareHeads;
    /**
     * Head of a relative clause attached to the noun at each index, or -1.
     */
    private final int[] relativeHeads;
    /**
     * Predicate chosen after an object for a verb at each index, or -1.
     */
    private final int[] selectedObjectPredicates;
    /**
     * End of a collapsed identifier run, stored at its first token.
     */
    private final int[] opaqueEnds;
    /**
     * Index of the verb that heads the predicate starting at each index.
     */
    private final int[] predicateHeads;
    /**
     * For a subordinator or complementizer, the head of the clause it marks, or -1.
     */
    private final int[] markedClauseHeads;
    /**
     * End of the clause a subordinator marks, 0 when none.
     */
    private final int[] markedClauseEnds;
    /**
     * Where a clause resumes after a nominal read by recognizePrepositional; argument copies it
     * across prepositional phrases.
     */
    private final int[] clauseContinuations;
    /**
     * Clause continuation inherited by the predicate at each index.
     */
    private final int[] predicateContinuations;
    /**
     * End of an argument list starting at each index; zero-length when lists are not tracked.
     */
    private final int[] argumentListEnds;
    /**
     * Start of the next item of the argument list, or -1.
     */
    private final int[] argumentListNext;
    /**
     * List start chosen as the object of a finite-complement verb, or -1.
     */
    private final int[] selectedArgumentLists;
    /**
     * Whether a conjunction appears anywhere along the list starting at each index.
     */
    private final boolean[] coordinatedArgumentLists;
    /**
     * Filled lazily through lexeme(int); classifyTokens fills every slot.
     */
    private final Lexeme[] lexemes;
    private final Constructions constructions;
    /**
     * Forced nominal stops: selectNominalEnds cuts any nominal that crosses one.
     */
    private final boolean[] nominalBoundaries;
    /**
     * Whether the predicate starting at each index has evidence of being a real verb phrase, such
     * as an explicit object or a clausal complement.
     */
    private final boolean[] predicateEvidence;
    /**
     * Whether the argument at each index shows itself as an argument on its own.
     */
    private final boolean[] argumentEvidence;
    /**
     * Per-token verbal preference flag copied from the lexical flags.
     */
    private final boolean[] preferredVerbs;
    /**
     * Whether the predicate at each index can have its object missing, which omittedRelative and
     * gapClauseHead need for relative clauses.
     */
    private final boolean[] objectGaps;
    /**
     * Predicates selected by markPredicate; the selection stops nominals at their finite head.
     */
    private final boolean[] selectedPredicates;
    /**
     * Predicates already visited by selectNominalBoundaries, so a chain of bare predicates is
     * walked once.
     */
    private final boolean[] markedBarePredicates;
    /**
     * Tokens where no nominal may start or continue; selectNominalEnds sets their ends to 0.
     */
    private final boolean[] nominalExclusions;
    /**
     * The input tree; node forms and offsets are read from it after lexemes were built.
     */
    private final Tree source;

    /**
     * Bits of Lexeme.forms, set by the literal values in the forms switch of createLexeme, so the
     * constants and those literals must stay in step. Several methods test forms with literal
     * masks too.
     */
    private static final int FORM_AFTER = 1 << 1;
    private static final int FORM_SO = 1 << 2;
    private static final int FORM_ONCE = 1 << 4;
    private static final int FORM_WHERE = 1 << 5;
    static final int FORM_AS = 1;
    static final int FORM_WHEN = 1 << 6;
    static final int FORM_ARTICLE = 1 << 7;
    static final int FORM_INDEFINITE_ARTICLE = 1 << 8;
    static final int FORM_AN = 1 << 9;

    /**
     * Runs the whole analysis. Each step reads arrays filled by the steps before it, so the call
     * order below is required.
     */
    private Grammar(Tree tree) {
      source = tree;
      int size = tree.nodes().size();
      lexemes = new Lexeme[size];
      categories = new int[size];
      // Arrays with size + 1 slots let code read index + 1 at the last token; the slot at size
      // stands for the position after the sentence.
      clauseEnds = new int[size + 1];
      clauseHeads = new int[size + 1];
      // -1 marks 'no clause head' so that 0 stays a valid head index; arrays left at 0 use 0 for
      // 'no span', since a real end lies after its start.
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
      // Arrays that hold token indexes start at -1, meaning none.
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
      // predicateEnds, ends and phraseEnds start at -1, meaning not computed, and their slot at
      // size is 0, so a lookup past the last token finds no span and recursion ends there.
      Arrays.fill(predicateEnds, -1);
      predicateHeads = new int[size + 1];
      Arrays.fill(predicateHeads, -1);
      predicateEnds[size] = 0;
      ends = new int[size + 1];
      phraseEnds = new int[size + 1];
      nominalAlternatives = new int[size + 1];
      retainedNominalEnds = new int[size + 1];
      Arrays.fill(phraseEnds, -1);
      phraseEnds[size] = 0;
      Arrays.fill(ends, -1);
      ends[size] = 0;
      // classifyTokens must run first: it fills lexemes and the base categories and complements,
      // and reports whether any token carries CONJUNCTION.
      boolean coordination = classifyTokens(tree);
      // Rewrites subject and verb readings from neighbouring categories before any span is
      // computed from them.
      recoverSubjectReadings(tree);
      // Argument lists are tracked only when a conjunction exists and some finite-complement verb
      // is followed by a clause opener; otherwise the zero-length arrays make argumentList and its
      // readers skip the work.
      boolean lists = coordination && hasPotentialComplementList();
      argumentListEnds = lists ? new int[size + 1] : NO_ARGUMENT_LISTS;
      argumentListNext = lists ? new int[size + 1] : NO_ARGUMENT_LISTS;
      selectedArgumentLists = lists ? new int[size] : NO_ARGUMENT_LISTS;
      coordinatedArgumentLists = lists ? new boolean[size + 1] : NO_ARGUMENT_COORDINATION;
      if (lists) {
        Arrays.fill(argumentListNext, -1);
        Arrays.fill(selectedArgumentLists, -1);
      }
      // Quoted, supplement, slash and identifier spans must exist before productions read
      // quotedEnds, supplementEnds, slashEnds and opaqueEnds.
      prepareSpans(tree);
      // The right-to-left pass that computes every span table.
      recognizeProductions(tree);
      // The selection passes run in this order because each feeds the next: exclusions feed
      // nominal boundaries, those feed retained alternatives, and selectNominalEnds then clips
      // ends and recomputes phraseEnds.
      selectComplementBoundaries();
      selectNominalBoundaries();
      selectNominalAlternatives();
      selectNominalEnds();
      // Roles come last because they read the final ends, subjectEnds and clauseHeads.
      constructions = recognizeConstructions();
    }

    // Marks special constructions per token as role bits.
    private Constructions recognizeConstructions() {
      // Runs after every span pass, left to right, and only writes the new roles array, so the
      // earlier tables are not changed here.
      int size = categories.length;
      int[] roles = new int[size];
      int initialAdjunctEnd = -1;
      // Detects 'no matter' and a WH word at the start of the sentence; the initial adjunct then
      // runs up to the first comma. Example: in 'No matter what you do , we stay' with WH on
      // 'what', the comma is at index 5, so initialAdjunctEnd is 5. With no comma, the empty loop
      // stops at size.
      if (size > 2 && lexemes[0].lowForm.equals("no") && lexemes[1].lowForm.equals("matter")
          && (categories[2] & WH) != 0) {
        for (initialAdjunctEnd = 0; initialAdjunctEnd < size && (complements[initialAdjunctEnd] & COMMA) == 0;
            initialAdjunctEnd++) {
        }
      }
      for (int i = 0; i < size; i++) {
        int category = categories[i];
        String form = lexemes[i].lowForm;
        // A one-token nominal, or an indefinite pronoun or 'one', may be the antecedent of a
        // relative clause.
        if (ends[i] == i + 1
            || (category & PRONOUN) != 0 && (lexemes[i].indefinitePronoun || form.equals("one"))) {
          roles[i] |= RELATIVE_ANTECEDENT;
        }
        if ((category & 0x80000008) == 0x80000008 && !form.equals("that")) {
          roles[i] |= INTERROGATIVE_DETERMINER;
        }
        if ((category & 0x80001000) != 0 && form.equals("than")) {
          roles[i] |= COMPARISON_MARKER;
        }
        // WH words and 'if' can introduce an interrogative complement; no further context is
        // checked here.
        if ((category & WH) != 0 || form.equals("if")) {
          roles[i] |= INTERROGATIVE_COMPLEMENT;
        }
        // 'ago' after a temporal unit, as in 'two days ago', acts as a postposition.
        if (i > 0 && form.equals("ago") && (complements[i - 1] & TEMPORAL_UNIT) != 0) {
          roles[i] |= TEMPORAL_POSTPOSITION;
        }
        if ((category & PREPOSITION) != 0) {
          // 'for' between a noun and a participle, as in 'room for improving', marks a postnominal
          // participle.
          if (i > 0 && i + 1 < size && form.equals("for") && (categories[i - 1] & NOUN) != 0
              && (categories[i + 1] & PARTICIPLE) != 0) {
            roles[i] |= POSTNOMINAL_PARTICIPIAL_MARKER;
          }
          // Compares the raw form, so only lower-case 'as' gets PREDICATIVE_PREPOSITION, while the
          // other tests here use lowForm.
          if (source.nodes().get(i).form().equals("as")) {
            roles[i] |= PREDICATIVE_PREPOSITION;
          }
        }
        // postpositiveIndefinite holds for indefinite pronouns and for 'thing' after 'all', words
        // that can take a modifier after them, as in 'something new'.
        if (postpositiveIndefinite(i)) roles[i] |= POSTPOSITIVE_HOST;
        // quantifiedPostpositive returns true only when i + 1 is in range, so lexemes[i + 1] can
        // be read here; 'total' also gets the adverbial role.
        if (EnglishSyntaxParser.quantifiedPostpositive(source, categories, i)) {
          roles[i] |= QUANTIFIED_POSTPOSITIVE;
          if (lexemes[i + 1].lowForm.equals("total")) {
            roles[i] |= ADVERBIAL_POSTPOSITIVE;
          }
        }
        // A noun, a preposition and 'which', as in 'the box in which', except after 'about'.
        if (prepositionRelative(i)) roles[i] |= PREPOSITIONAL_RELATIVE;
        // 'not only' directly before a determiner, as in 'not only the'.
        if (negativeFocus(i) && i + 1 < size && (categories[i] & ADVERB) != 0
            && (categories[i + 1] & DETERMINER) != 0) {
          roles[i] |= NEGATIVE_FOCUS;
        }
        // 'and so on' counts as an enumeration tail only at the sentence end, before a boundary,
        // or before a token that starts a clause with a subject.
        if (enumerationTail(i)
            && (i + 1 == size || (categories[i + 1] & BOUNDARY) != 0
            || subjectEnds[i + 1] > i + 1 && clauseHeads[i + 1] >= 0)) {
          roles[i] |= ENUMERATION_TAIL;
        }
        // 'as for' with at least one token after 'for'.
        if (i + 2 < size && lexemes[i].lowForm.equals("as") && lexemes[i + 1].lowForm.equals("for")) {
          roles[i] |= TOPIC_PREPOSITION;
        }
        if (boundModifier.matches(source.nodes().get(i))) roles[i] |= BOUND_MODIFIER;
        // Example: tokens '5', 'a', '.', 'm', '.' give the role to the last dot when the four
        // parts after the numeral are glued together.
        if (temporalAbbreviation(i)) roles[i] |= TEMPORAL_ABBREVIATION;
        // 'as' right after 'such' introduces examples.
        if (i > 0 && lexemes[i - 1].lowForm.equals("such") && lexemes[i].lowForm.equals("as")) {
          roles[i] |= EXAMPLE_MARKER;
        }
        // '(for example' or '(for instance', tested with the raw '(' form.
        if (i >= 2 && source.nodes().get(i - 2).form().equals("(") && lexemes[i - 1].lowForm.equals("for")
            && (lexemes[i].lowForm.equals("example") || lexemes[i].lowForm.equals("instance"))) {
          roles[i] |= PARENTHETICAL_EXAMPLE;
        }
        // 'the first time': a determiner, an ORD-tagged token, then 'time' with TEMPORAL_UNIT.
        if (i >= 3 && (complements[i] & TEMPORAL_UNIT) != 0
            && lexemes[i].lowForm.equals("time") && lexemes[i - 1].hasPos(POS_ORD)
            && (categories[i - 2] & DETERMINER) != 0) {
          roles[i] |= ORDINAL_TIME;
        }
        // An infinitive with an argument after 'for X to' or 'for the X to', as in 'a book for him
        // to read'.
        if (i >= 2 && (categories[i] & INFINITIVE) != 0 && argumentEnds[i] > 0
            && (lexemes[i - 2].lowForm.equals("for")
            || (i >= 3 && (categories[i - 2] & DETERMINER) != 0 && lexemes[i - 3].lowForm.equals("for")))) {
          roles[i] |= INFINITIVAL_RELATIVE;
        }
      }
      return new Constructions(initialAdjunctEnd, roles);
    }

    /**
     * 'only' after 'not'. It uses lexeme() for the earlier token and the index check guards the
     * lookbehind.
     */
    private boolean negativeFocus(int index) {
      return index > 0
          && lexemes[index].lowForm.equals("only")
          && lexeme(index - 1).lowForm.equals("not");
    }

    /**
     * With index at 'on', index - 1 must be 'so' and index - 2 a CONJUNCTION, as in 'and so on'.
     */
    private boolean enumerationTail(int index) {
      return index > 1 && (categories[index - 2] & CONJUNCTION) != 0
          && lexeme(index - 1).lowForm.equals("so")
          && lexeme(index).lowForm.equals("on");
    }

    /**
     * With index at 'which': a NOMINAL_RELATIVE 'which' after a preposition that follows a noun,
     * as in 'the box in which', but not after 'about'.
     */
    private boolean prepositionRelative(int index) {
      return index > 1 && (complements[index] & NOMINAL_RELATIVE) != 0
          && (categories[index - 1] & PREPOSITION) != 0
          && (categories[index - 2] & NOUN) != 0
          && lexeme(index).lowForm.equals("which")
          && !lexeme(index - 1).lowForm.equals("about");
    }

    /**
     * Example: in '5 a.m.', index is the final dot, index - 4 the numeral, and the offset checks
     * require 'a', '.', 'm' and '.' to be glued, while the space after the numeral is allowed.
     */
    private boolean temporalAbbreviation(int index) {
      return index >= 4 && source.nodes().get(index).form().equals(".")
          && lexemes[index - 1].lowForm.equals("m")
          && source.nodes().get(index - 2).form().equals(".")
          && (lexemes[index - 3].lowForm.equals("a") || lexemes[index - 3].lowForm.equals("p"))
          && (categories[index - 4] & NUMERAL) != 0
          && source.nodes().get(index - 3).endOffset()
          == source.nodes().get(index - 2).startOffset()
          && source.nodes().get(index - 2).endOffset()
          == source.nodes().get(index - 1).startOffset()
          && source.nodes().get(index - 1).endOffset()
          == source.nodes().get(index).startOffset();
    }

    /**
     * Scans adjacent pairs for a FINITE_COMPLEMENT token followed by a token with the masked
     * categories, a subordinator, a clausal preposition or 'so'. A false result means argumentList
     * never runs for the sentence.
     */
    private boolean hasPotentialComplementList() {
      for (int i = 0; i + 1 < categories.length; i++) {
        int next = i + 1;
        if ((complements[i] & FINITE_COMPLEMENT) != 0 && ((categories[next] & 0x80021000) != 0
            || lexemes[next].subordinator || lexemes[next].hasFact(FACT_CLAUSAL_PREPOSITION)
            || lexemes[next].lowForm.equals("so"))) {
          return true;
        }
      }
      return false;
    }

    /**
     * Full key stored with each cached lexeme. The hash only picks a slot, so matches confirms a
     * hit by comparing the form and every reading with equals, in order.
     */
    private record LexemeKey(String form, List<Tree.Reading> readings) {
      boolean matches(String form, List<Tree.Reading> readings) {
        if (!this.form.equals(form) || this.readings.size() != readings.size()) return false;
        for (int i = 0; i < readings.size(); i++) {
          if (!this.readings.get(i).equals(readings.get(i))) return false;
        }
        return true;
      }
    }

    /**
     * Everything derived for one form and reading list: bits to merge into categories, complements
     * and lateCategories, lexical flags, literal form bits, tag bits, facts and booleans.
     * Instances are shared through lexemeCache, so a value computed here reaches every token with
     * the same key in any sentence.
     */
    record Lexeme(int categories, int lexical, int complements, int lateCategories, int forms, long pos, int facts,
                  String lowForm, boolean functionWord, boolean nominalFunction, boolean clearNoun,
                  boolean initialVerb, boolean singularDeterminer, boolean unknownProper, boolean unknownName,
                  boolean unknownWord, boolean nominalRelative, boolean finiteAuxiliary, boolean numeral,
                  boolean joinedWord, boolean identifierPart, boolean relativeTime, boolean subordinator,
                  boolean singularPastBe, boolean postpositiveOther, boolean indefinitePronoun, boolean thingLemma,
                  boolean objectOnlyPronoun, boolean reflexivePronoun, boolean comparative, boolean temporalAdverb,
                  boolean preCardinalAdjective, boolean subjectEmphasis, boolean reciprocalCandidate,
                  boolean pluralDeterminer, boolean uppercaseAbbreviation, boolean directionalParticle) {
      /**
       * True when any bit of the mask is present.
       */
      boolean hasPos(long mask) {
        return (pos & mask) != 0L;
      }

      boolean hasFact(int mask) {
        return (facts & mask) != 0;
      }
    }

    private record CachedLexeme(LexemeKey key, Lexeme value) {
    }

    /**
     * Tag bits and, for forms with a VBG reading, lexical flags of a form tagged on its own; form
     * and support identify the cache entry.
     */
    private record IndependentReading(String form, TreeSupport support, long pos, int lexical) {
      boolean hasPos(long mask) {
        return (pos & mask) != 0L;
      }
    }

    /**
     * True for a form of at least two characters that are all ASCII capitals, as in 'ABC'.
     */
    private static boolean uppercaseAbbreviation(String form) {
      if (form.length() < 2) return false;
      for (int i = 0; i < form.length(); i++) {
        if (form.charAt(i) < 'A' || form.charAt(i) > 'Z') return false;
      }
      return true;
    }

    /**
     * Demonstratives that can stand alone; 'that' is left out.
     */
    private static boolean standaloneDemonstrative(String form) {
      return form.equals("this") || form.equals("these") || form.equals("those");
    }

    /**
     * Direct-mapped cache of 8192 slots shared by all threads. A new entry overwrites whatever its
     * slot held, and AtomicReferenceArray makes each slot's read and write atomic.
     */
    private static final AtomicReferenceArray<IndependentReading> independentReadings =
        new AtomicReferenceArray<>(1 << 13);

    private static IndependentReading independentReading(Node node) {
      return independentReading(node.form(), node.tree().treeSupport());
    }

    private static IndependentReading independentReading(String form, TreeSupport support) {
      // Mixes the form hash with the identity hash of the TreeSupport, so the same form under
      // different supports lands apart. The high half is folded in before masking with length - 1,
      // which works because the length is a power of two: here the mask is 8191. A hit needs the
      // same support object and an equal form, so a collision only costs another tagging call.
      int hash = 31 * form.hashCode() + System.identityHashCode(support);
      int slot = (hash ^ (hash >>> 16)) & (independentReadings.length() - 1);
      IndependentReading cached = independentReadings.get(slot);
      if (cached != null && cached.support == support && cached.form.equals(form)) return cached;
      Tree.Token tagged = support.tagToken(form);
      long pos = posFacts(tagged);
      // Only forms with a VBG reading get lexical flags; the others store 0, which is what the
      // callers test through hasPos anyway.
      int lexical = (pos & POS_VBG) != 0L ? EnglishLexicalPatterns.flags(tagged) : 0;
      IndependentReading result = new IndependentReading(form, support, pos, lexical);
      independentReadings.set(slot, result);
      return result;
    }

    /**
     * Fills lexemes lazily from the shared cache. Code that reads lexemes[i] directly relies on
     * classifyTokens having already called this for that index.
     */
    private Lexeme lexeme(int index) {
      Lexeme result = lexemes[index];
      if (result == null) {
        lexemes[index] = result = lexeme(source.nodes().get(index));
      }
      return result;
    }

    private boolean hasPos(int index, long mask) {
      return lexeme(index).hasPos(mask);
    }

    /**
     * 262144 slots used as two halves: lexeme(Node) tries a slot in the first half and, when it
     * holds another key, the matching slot in the second half.
     */
    private static final AtomicReferenceArray<CachedLexeme> lexemeCache =
        new AtomicReferenceArray<>(1 << 18);

    // Packs the part-of-speech tags of all readings of the token into a bit mask.
    private static long posFacts(Tree.Token token) {
      long result = 0L;
      List<Tree.Reading> readings = token.tokenReadings();
      for (Tree.Reading reading : readings) {
        String pos = reading.pos();
        // Readings without a tag add nothing, not even POS_ANY, so a token whose readings all lack
        // tags still counts as untagged.
        if (pos == null) continue;
        long tag = switch (pos) {
          case "NN" -> POS_NN;
          case "NNS" -> POS_NNS;
          case "NNP" -> POS_NNP;
          case "NNPS" -> POS_NNPS;
          case "JJ" -> POS_JJ;
          case "JJR" -> POS_JJR;
          case "JJS" -> POS_JJS;
          case "VB" -> POS_VB;
          case "VBD" -> POS_VBD;
          case "VBG" -> POS_VBG;
          case "VBN" -> POS_VBN;
          case "VBP" -> POS_VBP;
          case "VBZ" -> POS_VBZ;
          case "RB" -> POS_RB;
          case "RBR" -> POS_RBR;
          case "RBS" -> POS_RBS;
          case "MD" -> POS_MD;
          case "DT" -> POS_DT;
          case "PRP" -> POS_PRP;
          case "PRP$" -> POS_PRP_POSSESSIVE;
          case "WP" -> POS_WP;
          case "WP$" -> POS_WP_POSSESSIVE;
          case "WRB" -> POS_WRB;
          case "WDT" -> POS_WDT;
          case "CC" -> POS_CC;
          case "CD" -> POS_CD;
          case "PDT" -> POS_PDT;
          case "POS" -> POS_POS;
          case "EX" -> POS_EX;
          case "ORD" -> POS_ORD;
          case "IN" -> POS_IN;
          case "TO" -> POS_TO;
          default -> 0L;
        };
        // POS_ANY is set for every tagged reading, even when the switch maps the tag to 0;
        // createLexeme uses a missing POS_ANY to spot unknown words.
        result |= POS_ANY | tag;
        if (pos.startsWith("NN")) result |= POS_NOUN;
        if (pos.startsWith("NNP")) result |= POS_PROPER_NOUN;
        if (pos.startsWith("JJ")) result |= POS_ADJECTIVE;
        if (pos.startsWith("VB")) result |= POS_VERB;
        if (pos.startsWith("RB")) result |= POS_ADVERB;
        if (pos.startsWith("PRP")) result |= POS_PERSONAL_PRONOUN;
        if (pos.startsWith("WP")) result |= POS_WH_PRONOUN;
        // Tags such as 'PRP_S' also start with 'PRP' and so set POS_PERSONAL_PRONOUN, but they hit
        // the default branch and never set POS_PRP. Example: a reading tagged 'PRP_S' yields
        // POS_ANY, POS_PERSONAL_PRONOUN and POS_SUBJECT_PRONOUN.
        if (pos.startsWith("PRP_O")) result |= POS_OBJECT_PRONOUN;
        if (pos.startsWith("PRP_S")) result |= POS_SUBJECT_PRONOUN;
        if (pos.startsWith("PRP_R")) result |= POS_REFLEXIVE_PRONOUN;
      }
      return result;
    }

        /**
         * True when no code point is a letter or digit, so '--' and '...' count. Stepping by code
         * point keeps supplementary characters whole.
         */
        private static boolean punctuationForm(String form) {
            int offset = 0;
            while (offset < form.length()) {
                int codePoint = form.codePointAt(offset);
                if (Character.isLetterOrDigit(codePoint)) return false;
                offset += Character.charCount(codePoint);
            }
            return true;
        }

        /**
         * Packs one FACT bit per pattern that matches the node. comparative is passed in because
         * createLexeme has already evaluated comparativeDegree.
         */
        private static int lexicalFacts(Node node, boolean comparative) {
            return (nominalComplementAdjective.matches(node) ? FACT_NOMINAL_COMPLEMENT_ADJECTIVE : 0) |
                (temporalDistance.matches(node) ? FACT_TEMPORAL_DISTANCE : 0) |
                (focusingAdverb.matches(node) ? FACT_FOCUSING_ADVERB : 0) |
                (CommonPatterns.upperCase.matches(node) ? FACT_UPPER_CASE : 0) |
                (punctuationForm(node.form()) ? FACT_PUNCTUATION_FORM : 0) |
                (nominalQuantifier.matches(node) ? FACT_NOMINAL_QUANTIFIER : 0) |
                (comparative ? FACT_COMPARATIVE_DEGREE : 0) |
                (clausalPreposition.matches(node) ? FACT_CLAUSAL_PREPOSITION : 0) |
                (frequencyDeterminer.matches(node) ? FACT_FREQUENCY_DETERMINER : 0) |
                (perceptionVerb.matches(node) ? FACT_PERCEPTION_VERB : 0) |
                (potentialSubject.matches(node) ? FACT_POTENTIAL_SUBJECT : 0) |
                (EnglishLexicalPatterns.degreeNoun.matches(node) ? FACT_DEGREE_NOUN : 0) |
                (EnglishLexicalPatterns.degreeNounModifier.matches(node) ? FACT_DEGREE_NOUN_MODIFIER : 0) |
                (EnglishLexicalPatterns.sententialAdverb.matches(node) ? FACT_SENTENTIAL_ADVERB : 0) |
                (EnglishLexicalPatterns.frequencyAdverb.matches(node) ? FACT_FREQUENCY_ADVERB : 0) |
                (EnglishLexicalPatterns.cardinalModifier.matches(node) ? FACT_CARDINAL_MODIFIER : 0) |
                (EnglishLexicalPatterns.infinitiveComplementVerb.matches(node) ? FACT_INFINITIVE_COMPLEMENT_VERB : 0) |
                (finiteComplementAdjective.matches(node) ? FACT_FINITE_COMPLEMENT_ADJECTIVE : 0) |
                (EnglishLexicalPatterns.namedMonth.matches(node) ? FACT_NAMED_MONTH : 0) |
                (hasLemmaReading(node, "do") ? FACT_DO_LEMMA : 0) |
                (EnglishLexicalPatterns.allowsObjectInfinitive(node) ? FACT_OBJECT_INFINITIVE : 0) |
                (EnglishLexicalPatterns.comparisonLicensor.matches(node) ? FACT_COMPARISON_LICENSOR : 0) |
                (EnglishLexicalPatterns.finiteProVerb.matches(node) ? FACT_FINITE_PRO_VERB : 0);
        }

        /**
         * Looks the lexeme up in the two-way cache keyed by form and reading list. The hash uses
         * the form, the reading count and the first tag, so readings that differ only after the
         * first share a slot and are told apart by LexemeKey.matches.
         */
        private static Lexeme lexeme(Node node) {
            String form = node.form();
            List<Tree.Reading> tokenReadings = node.tokenReadings();
            String firstPos = tokenReadings.isEmpty() ? null : tokenReadings.getFirst().pos();
            int hash = 31 * form.hashCode() + 31 * tokenReadings.size() + (firstPos == null ? 0 : firstPos.hashCode());
            // Example: 262144 slots give 131072 buckets, so the folded hash is masked with 131071
            // and the second candidate is that slot plus 131072.
            int bucketCount = lexemeCache.length() >>> 1;
            int slot = (hash ^ (hash >>> 16)) & (bucketCount - 1);
            CachedLexeme cached = lexemeCache.get(slot);
            if (cached != null && cached.key.matches(form, tokenReadings)) return cached.value;
            // The second half is probed only when the first slot holds another key, and slot is
            // moved there. A miss is then stored in the free first slot, or it overwrites the
            // second one; an entry in the first half is never evicted.
            if (cached != null) {
                slot += bucketCount;
                cached = lexemeCache.get(slot);
                if (cached != null && cached.key.matches(form, tokenReadings)) return cached.value;
            }
            Lexeme result = createLexeme(node, form);
            // The key keeps its own list built by List.copyOf, so later changes to the node's list
            // do not alter stored keys.
            lexemeCache.set(slot, new CachedLexeme(new LexemeKey(form, List.copyOf(tokenReadings)), result));
            return result;
        }

        /**
         * Builds every per-token bit set from the node's readings and the static patterns. The
         * method is static, so it cannot read the per-sentence arrays; context-dependent rewrites
         * happen later in classifyTokens.
         */
        private static Lexeme createLexeme(Node node, String form) {
            String lowForm = node.lowForm();
            long pos = posFacts(node);
            int basic = baseCategories(node, pos);
            boolean plural = (pos & POS_NNS) != 0;
            boolean proper = (pos & POS_NNP) != 0;
            boolean anyProper = (pos & POS_PROPER_NOUN) != 0;
            boolean present = (pos & POS_VBP) != 0;
            boolean bare = (pos & POS_VB) != 0;
            boolean modal = (pos & POS_MD) != 0;
            boolean determiner = (pos & POS_DT) != 0;
            boolean objectPronoun = (basic & PRONOUN) != 0 && (pos & POS_OBJECT_PRONOUN) != 0;
            boolean subjectPronoun = (basic & PRONOUN) != 0 && (pos & POS_SUBJECT_PRONOUN) != 0;
            boolean reflexivePronoun = (basic & PRONOUN) != 0 && (pos & POS_REFLEXIVE_PRONOUN) != 0;
            int lexical = EnglishLexicalPatterns.flags(node);
            boolean indefinitePronoun = EnglishLexicalPatterns.indefinitePronoun.matches(node);
            // Merges base categories with literal bit groups for indefinite pronouns and recovered
            // finite forms. CONJUNCTION needs both a CC tag and a conjunction form, and AUXILIARY
            // needs a verb or modal reading plus an auxiliary lemma.
            int category = basic
                | (indefinitePronoun ? 67072 : 0)
                | ((lexical & EnglishLexicalPatterns.RECOVERED_FINITE) != 0 ? 32804 : 0)
                | (((pos & POS_CC) != 0) && conjunction.matches(node) ? CONJUNCTION : 0)
                | ((((basic & VERB) != 0) || modal) && auxiliary.matches(node) ? AUXILIARY : 0)
                | (determiner || (basic & PRONOUN) != 0 || (pos & POS_PRP_POSSESSIVE) != 0 || anyProper ||
                    (basic & 6) == 2 ? ARGUMENT_START : 0)
                | (complementizer.matches(node) ? COMPLEMENTIZER : 0)
                | (!determiner && ((basic & PRONOUN) != 0 || (pos & POS_WP) != 0) ||
                    (determiner && demonstrative.matches(node)) ? SUBJECT_PRONOUN : 0)
                | (boundary.matches(node) ? BOUNDARY : 0)
                | (CommonPatterns.capitalized.matches(node) ? CAPITALIZED : 0)
                | ((lexical & EnglishLexicalPatterns.ENUMERATION_CLASSIFIER) != 0 ? ENUMERATION_CLASSIFIER : 0);
            // Complement bits that follow from tags and fixed patterns alone. Verb-specific bits
            // are added later by addVerbFlags, and only to tokens that keep VERB.
            int complements = ((pos & POS_VBN) != 0 ? PAST_PARTICIPLE : 0) |
                ((pos & 0x70L) != 0 ? LEXICAL_ADJECTIVE : 0) |
                ((pos & POS_PDT) != 0 ? PREDETERMINER : 0) |
                ((pos & POS_POS) != 0 ? POSSESSIVE_SUFFIX : 0) |
                (particle.matches(node) ? PARTICLE : 0) |
                (EnglishLexicalPatterns.gerundComplementAdjective.matches(node) ? GERUND_COMPLEMENT : 0) |
                (temporalSubordinator.matches(node) ? TEMPORAL_SUBORDINATOR : 0) |
                (inversionLicensor.matches(node) ? INVERSION_LICENSOR : 0);
            boolean comparative = comparativeDegree.matches(node);
            // lateCategories are ORed into categories near the end of classifyTokens, after most
            // of its clearing steps, so ADJECTIVE for 'more' or a colour word survives the
            // function-word and determiner stripping.
            int lateCategories = (comparative || predicativeAdjective.matches(node) ? ADJECTIVE : 0) |
                (comparative ? ARGUMENT_START : 0) |
                (comparative && degreeAdverb.matches(node) ? ADVERB : 0) |
                ((pos & POS_EX) != 0 ? 66560 : 0);
            // Literal Lexeme.forms values. The article values have several bits, and 'an' is the
            // only form whose value contains 0x200, which is why some tests use that bit to find
            // 'an'.
            int forms = switch (lowForm) {
                case "a" -> 384;
                case "an" -> 896;
                case "the" -> 128;
                case "as" -> 1;
                case "after" -> 2;
                case "so" -> 4;
                case "once" -> 16;
                case "where" -> 32;
                case "when" -> 64;
                default -> 0;
            };

            int lexicalFacts = lexicalFacts(node, comparative);
            boolean functionWordMatch = functionWord.matches(node);
            boolean ambiguousFunction = nominalFunctionAmbiguity.matches(node);
            // Stored as clearNoun, which makes classifyTokens drop NOUN. It needs a token that is
            // neither plural nor proper and has a singular finite reading or, without a bare verb
            // reading, a tag in the masked set.
            boolean countableNoun = !plural && !proper &&
                ((basic & SINGULAR_FINITE) != 0 || (!bare && (pos & 0x500L) != 0));
            // Stored as initialVerb: a bare or present verb reading with no plural or proper noun
            // reading. classifyTokens drops NOUN from it at the sentence start or after a pronoun.
            boolean verbForm = (bare || present) && !plural && !anyProper;
            boolean singularDet = singularDeterminer.matches(node);
            boolean unknownProper = (pos & POS_ANY) == 0 && unknownProperName.matches(node);
            boolean unknownPluralProper = (pos & POS_ANY) == 0 && unknownName.matches(node);
            boolean unknownWordMatch = unknownWord.matches(node);
            boolean relativeMatch = nominalRelative.matches(node);
            boolean finiteHaveDo = finiteAuxiliary.matches(node);
            // Stored as numeral. Precedence groups it as (symbol test and currency) or percentage,
            // so a percentage needs no leading symbol; the cheap first-character test spares the
            // currency regex for other forms.
            boolean money = !node.form().isEmpty() && "$€£¥".indexOf(node.form().charAt(0)) >= 0 && currency.matches(node) || percentage.matches(node);
            boolean joined = joinedWord.matches(node);
            boolean identifier = identifierPart.matches(node);
            boolean relativeTimeMatch = relativeTime.matches(node);
            boolean subordinatorMatch = subordinator.matches(node);
            boolean isWas = lowForm.equals("was");
            boolean isOther = lowForm.equals("other");
            boolean thingNoun = thingLemma.matches(node);
            boolean objectOnlyPronoun = objectPronoun && !subjectPronoun;
            // Stored as comparative: a comparativeDegree form, or a tag in the masked set.
            boolean adjectiveLike = comparative || (pos & 0x4020L) != 0;
            boolean dayOrMoment = switch (lowForm) {
                case "yesterday", "today", "tomorrow", "tonight", "noon", "midnight", "dawn", "dusk",
                    "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" -> true;
                default -> false;
            };
            boolean ordinalPosition = switch (lowForm) {
                case "top", "bottom", "first", "last", "next", "final", "remaining", "other" -> true;
                default -> false;
            };
            boolean reflexiveOrQuantifier = switch (lowForm) {
                case "all", "both", "each", "myself", "yourself", "himself", "herself", "itself",
                    "ourselves", "yourselves", "themselves", "themself" -> true;
                default -> false;
            };
            boolean anotherWord = lowForm.equals("other") || lowForm.equals("others") || lowForm.equals("another");
            boolean pluralQuantifier = switch (lowForm) {
                case "many", "few", "several", "both", "these", "those", "multiple" -> true;
                default -> false;
            };

            // Components are positional, and several locals fill components with other names:
            // countableNoun is clearNoun, verbForm initialVerb, unknownPluralProper unknownName,
            // money numeral, isWas singularPastBe, isOther postpositiveOther, adjectiveLike
            // comparative, dayOrMoment temporalAdverb, ordinalPosition preCardinalAdjective,
            // reflexiveOrQuantifier subjectEmphasis, anotherWord reciprocalCandidate and
            // pluralQuantifier pluralDeterminer.
            return new Lexeme(category, lexical, complements, lateCategories, forms, pos, lexicalFacts, lowForm,
                functionWordMatch, ambiguousFunction, countableNoun, verbForm, singularDet, unknownProper,
                unknownPluralProper, unknownWordMatch, relativeMatch, finiteHaveDo, money, joined, identifier,
                relativeTimeMatch, subordinatorMatch, isWas, isOther, indefinitePronoun, thingNoun,
                objectOnlyPronoun, reflexivePronoun, adjectiveLike, dayOrMoment, ordinalPosition,
                reflexiveOrQuantifier, anotherWord, pluralQuantifier, uppercaseAbbreviation(form),
                EnglishLexicalPatterns.directionalParticle.matches(node));
        }

    /**
     * Fills the category and complement flags of every token. Returns whether any token may act as a coordinator.
     */
    private boolean classifyTokens(Tree tree) {
      // Runs left to right. Rules that look back read categories[i - 1], already rewritten by
      // earlier iterations, while lookahead rules use lexeme(i + 1) or tag tests, because
      // categories[i + 1] is not set yet.
      int size = categories.length;
      boolean coordination = false;
      for (int i=0; i < size; i++) {
        Node node = tree.nodes().get(i);
        Lexeme lexeme = lexeme(i);
        String lowForm = lexeme.lowForm;
        // Touching offsets count as tight, and the sentence edges count as tight on their outer
        // side.
        boolean tightBefore = i == 0 || tree.nodes().get(i - 1).endOffset() == node.startOffset();
        boolean tightAfter = i + 1 == size || node.endOffset() == tree.nodes().get(i + 1).startOffset();
        int lexical = lexeme.lexical;

        // Adds literal bits for four surface cases: a '{' that starts a placeholder, a '.' that
        // joins an identifier, a '-' glued on both sides, and a joined word glued on at least one
        // side. The cheap form tests run first, so the patterns only run on candidates.
        categories[i] = lexeme.categories |
          (node.form().equals("{") && placeholder.matches(node) ? 0x200 : 0) |
          (node.form().equals(".") && dottedIdentifier.matches(node) ? 0x2000 : 0) |
          (tightBefore && tightAfter && node.form().equals("-") ? 1 << 17 : 0) |
          ((tightBefore || tightAfter) && lexeme.joinedWord ? 1 << 18 : 0);

        // Copies complement bits from the lexeme. Later rules add to this per-token copy, never to
        // the shared lexeme.
        complements[i] = lexeme.complements;

        // "from X to Y"
        if ((categories[i] & INFINITIVE) != 0 && lowForm.equals("to") &&
            i >= 2 && i + 2 < size && lexeme(i - 2).lowForm.equals("from") &&
            (categories[i-1] & NOUN) != 0 &&
            hasPos(i+1, POS_NN) && hasPos(i+2, 4352L) && !hasPos(i+2, 3L)) {
          // The 'to' of 'from X to Y' stops being an infinitive marker when 'from' is two tokens
          // back, a noun precedes it and the tag tests on the next two tokens pass.
          categories[i] &= ~INFINITIVE;
        }

        // A token with both masked bits and a past-participle reading, after a non-subordinating
        // preposition and before a token whose tags match the small long mask, loses its
        // finite-style bits.
        if ((categories[i] & 0x22) == 0x22 &&
          (complements[i] & PAST_PARTICIPLE) != 0 && i > 0 && i+1 < size &&
          (categories[i-1] & PREPOSITION) != 0 &&
          !lexemes[i-1].subordinator &&
          hasPos(i+1, 3L)) {
          categories[i] &= ~0x8120;
        }

        // Function words lose the nominal mask. The removed bits are kept in nominal so that an
        // ambiguous word can get some of them back below.
        if (lexeme.functionWord) {
          int nominal = categories[i] & 0x4004003;
          categories[i] &= ~0x4004003;

          // An ambiguous function word always regains the adjective bit of the removed set, and
          // regains all of them when its lexeme is a preposition or the previous token has one of
          // the masked bits.
          if (lexeme.nominalFunction) {
            categories[i] |= nominal & 2;
            if ((lexeme.categories & PREPOSITION) != 0 || i > 0 && (categories[i - 1] & 0x800000a) != 0) {
              categories[i] |= nominal;
            }
          }

          // An adjective-tagged function word keeps ADJECTIVE when adjectiveAlternative accepts
          // it.
          if ((lexeme.categories & ADJECTIVE) != 0 && adjectiveAlternative.matches(node)) {
            categories[i] |= ADJECTIVE;
          }
        }

        // An RB-tagged token before a comparative, or before a token whose tags match the mask, is
        // rewritten with the fixed literal value; the check needs a next token.
        if (lexeme.hasPos(POS_RB) && i + 1 < size) {
          Lexeme nextLexeme = lexeme(i + 1);
          if (nextLexeme.comparative || nextLexeme.hasPos(32832L)) {
            categories[i] = (categories[i] & ~0x200127) | 0x40;
          }
          // After an auxiliary, an RB token before an adjective that takes an adjectival finite
          // complement, itself followed by a PRP token, gets the same rewrite.
          if (i > 0 && i + 2 < size && (categories[i-1] & AUXILIARY) != 0 &&
            (nextLexeme.lexical & EnglishLexicalPatterns.ADJECTIVAL_FINITE_COMPLEMENT) != 0 && (nextLexeme.categories & ADJECTIVE) != 0 && hasPos(i+2, POS_PRP)) {
            categories[i] = (categories[i] & ~0x200127) | 0x40;
          }
          // A token before an adjective alternative cannot be a predeterminer.
          if (adjectiveAlternative.matches(tree.nodes().get(i + 1))) {
            complements[i] &= ~PREDETERMINER;
          }
        }

        // clearNoun tokens lose NOUN here; rules further down can still give it back in specific
        // contexts.
        if (lexeme.clearNoun) {
          categories[i] &= ~NOUN;
        }

        if (i > 0 && i + 1 < size && lowForm.equals("well") &&
          lexeme(i-1).lowForm.equals("as") &&
          lexeme(i+1).lowForm.equals("as")) {
          categories[i] = 0x40; // as (well) as
        }
        if (i + 2 < size && lowForm.equals("as") && lexeme(i+1).lowForm.equals("well") &&
          lexeme(i+2).lowForm.equals("as")) {
          categories[i] = 0x100000; // (as) well as
        }

        // as a (whole)
        if (i > 1 && lowForm.equals("whole") && lexeme(i-1).lowForm.equals("a") && lexeme(i-2).lowForm.equals("as")) {
          // Restores, from the lexeme, bits that the function-word step can strip, so 'whole'
          // keeps them in 'as a whole'.
          categories[i] |= (lexeme.categories & 0x4001);
        }

        // Any token with a past-participle reading can also act as an adjective.
        if ((lexeme.complements & PAST_PARTICIPLE) != 0) {
          categories[i] |= ADJECTIVE;
        }

        // Determiners drop the same nominal mask as function words.
        if ((categories[i] & DETERMINER) != 0) {
          categories[i] &= ~0x4004003;
        }
        // In 'those who' or 'these who' the demonstrative stops being a determiner and gets a
        // fixed literal set, so it can stand alone before the relative.
        if ((categories[i] & DETERMINER) != 0 && i + 1 < size &&
          (lowForm.equals("those") || lowForm.equals("these")) && lexeme(i + 1).lowForm.equals("who")) {
          categories[i] = (categories[i] & ~DETERMINER) | 1 | (1 << 26) | (1 << 10) | (1 << 9);
        }
        // a single capital letter
        if (i > 0 && (categories[i - 1] & ENUMERATION_CLASSIFIER) != 0 &&
          node.form().length() == 1 && node.form().charAt(0) >= 'A' && node.form().charAt(0) <= 'Z') {
          categories[i] = (categories[i] & ~0x10408) | 1 | (1 << 14) | (1 << 9) | (1 << 19);
          // The letter also loses SINGULAR_DETERMINER, so 'A' after a classifier word is not read
          // as the article.
          complements[i] &= ~SINGULAR_DETERMINER;
        }
        // "each other", "one another"
        if ((lowForm.equals("other") || lowForm.equals("others") || lowForm.equals("another")) && reciprocal.matches(node)) {
          categories[i] = (categories[i] & ~0x4004003) | (1 << 10) | (1 << 9);
        }

        // An adjective-only lexeme between an NNS token without VBZ and a noun also becomes a noun
        // when its form tagged alone has an NN reading. The neighbour tests read tags, not
        // rewritten categories.
        if ((lexeme.categories & 3) == 2 && i > 0 && i + 1 < size &&
          hasPos(i - 1, POS_NNS) && !hasPos(i - 1, POS_VBZ) && hasPos(i + 1, POS_NOUN) && independentReading(node).hasPos(POS_NN)) {
          categories[i] |= NOUN;
        }

        // Unknown proper names get a literal noun set, except a capitalized form ending in 's'
        // that does not follow an adjective; that case goes to the unknownName branch below.
        if (lexeme.unknownProper && (!node.form().endsWith("s") || !Character.isUpperCase(node.form().charAt(0)) || i > 0 && (categories[i-1] & ADJECTIVE) != 0)) {
          categories[i] |= 0x84201;
        }
        if (lexeme.unknownName) {
          // unknownName guarantees a final 's', so the substring drops it: 'Widgets' is tagged
          // again as 'Widget', and an NNP reading there makes the token a noun.
          String singular = node.form().substring(0, node.form().length() - 1);
          if (independentReading(singular, tree.treeSupport()).hasPos(POS_NNP)) {
            categories[i] |= NOUN;
          }
        }

        // A capitalized indefinite pronoun after a capitalized token and a determiner, before an
        // NN token, loses the masked pronoun bits.
        if (lexeme.indefinitePronoun && i > 1 && i + 1 < size &&
          (categories[i] & CAPITALIZED) != 0 && (categories[i-1] & CAPITALIZED) != 0 &&
          (categories[i-2] & DETERMINER) != 0 && hasPos(i+1, POS_NN)) {
          categories[i] &= ~0x10400;
        }

        // A bare or present verb form loses NOUN at the sentence start or after a pronoun that is
        // not a bounded numeral, unless a CD token follows.
        if (lexeme.initialVerb && (i == 0 || (categories[i - 1] & PRONOUN) != 0 && !boundedNumeral(i - 1)) && (i + 1 == size || !hasPos(i + 1, POS_CD))) {
          categories[i] &= ~NOUN;
        }

        // 'like' after an indefinite pronoun and before a token whose lexeme has the masked bits
        // is rewritten with the fixed value, as in 'something like this'.
        if (i > 0 && i+1 < size && lowForm.equals("like") && lexemes[i-1].indefinitePronoun &&
          (lexeme.categories & PREPOSITION) != 0 && (lexeme(i+1).categories & 0x408) != 0) {
          categories[i] = (categories[i] & ~0x200125) | 0x100000;
        }

        // After a bounded numeral, as in 'at least one', a token with the masked bits and no VBD
        // tag loses further bits.
        if (i > 0 && (categories[i] & 0x8101) == 0x101 && !lexeme.hasPos(POS_VBD) &&
          boundedNumeral(i - 1)) {
          categories[i] &= ~0x120;
        }

        // 'that' after a token with the masked tags loses DETERMINER when that token takes a
        // finite complement or no NN token follows.
        if (i > 0 && lowForm.equals("that") && hasPos(i-1, 8590196736L) && ((complements[i-1] & FINITE_COMPLEMENT) != 0 || !(i+1 < size && hasPos(i+1, POS_NN)))) {
          categories[i] &= ~DETERMINER;
        }

        // Verb complement bits come only from the lexical flags and only while VERB is still set;
        // recovery passes call addVerbFlags again for tokens they turn into verbs.
        if ((categories[i] & VERB) != 0) {
          addVerbFlags(i, lexical);
        }

        // After a copular verb, a determiner or a token with the masked bits, an unknown word, or
        // a determiner-following token with both masked bits, gets noun bits. A trailing 's' picks
        // one of the two literal number bits.
        if (i > 0 && ((complements[i-1] & COPULAR) != 0|| (categories[i-1] & DETERMINER) != 0 || (categories[i-1] & 0x10100000) == 0x100000) &&
          (lexeme.unknownWord || (categories[i-1] & DETERMINER) != 0 && (categories[i] & 0xa00000) == 0xa00000
        )) {
          categories[i] |= 0x201 | (lowForm.endsWith("s") ? 1 << 26 : 1 << 14);
        }

        // The lexical flags below become complement bits, most only while the category still
        // allows them, such as MASS_NOUN only for nouns and PASSIVE_AUXILIARY only for verbs.
        if ((categories[i] & NOUN) != 0 && (lexical & EnglishLexicalPatterns.MASS_NOUN) != 0) {
          complements[i] |= MASS_NOUN;
        }

        if ((categories[i] & ADJECTIVE) != 0 && (lexical & EnglishLexicalPatterns.ADVERBIAL_ADJECTIVE) != 0) {
          categories[i] |= ADVERB;
        }

        if ((categories[i] & DETERMINER) != 0 && lexeme.singularDeterminer) {
          complements[i] |= SINGULAR_DETERMINER;
        }

        if ((lexical & EnglishLexicalPatterns.TEMPORAL_UNIT) != 0) {
          complements[i] |= TEMPORAL_UNIT;
        }
        if ((lexical & EnglishLexicalPatterns.BARE_EVENT_NOUN) != 0 && (categories[i] & NOUN) != 0) {
          complements[i] |= BARE_EVENT_NOUN;
        }
        if ((lexical & EnglishLexicalPatterns.MEASURE_UNIT) != 0 && (categories[i] & NOUN) != 0) {
          complements[i] |= MEASURE_UNIT;
        }
        if ((lexical & EnglishLexicalPatterns.DIMENSIONAL_ADJECTIVE) != 0 && (categories[i] & ADJECTIVE) != 0) {
          complements[i] |= DIMENSIONAL_ADJECTIVE;
        }
        if ((lexical & EnglishLexicalPatterns.NOUN_GERUND_COMPLEMENT) != 0 && (categories[i] & NOUN) != 0) {
          complements[i] |= NOUN_GERUND_COMPLEMENT;
        }
        if ((lexical & EnglishLexicalPatterns.MEASURE_QUALIFIER) != 0) {
          complements[i] |= MEASURE_QUALIFIER;
        }
        if ((lexical & EnglishLexicalPatterns.PREDICATIVE_NOUN) != 0 && (categories[i] & NOUN) != 0) {
          complements[i] |= PREDICATIVE_NOUN;
        }
        if ((lexical & EnglishLexicalPatterns.PASSIVE_AUXILIARY) != 0 && (categories[i] & VERB) != 0) {
          complements[i] |= PASSIVE_AUXILIARY;
        }
        // Recorded regardless of category; recognizeVerbPredicate and selectNominalAlternatives
        // read it.
        preferredVerbs[i] = (lexical & EnglishLexicalPatterns.VERBAL_PREFERENCE) != 0;
        // A plural noun with the frequency-quantity flag gets literal bits that let it start
        // arguments.
        if ((lexical & EnglishLexicalPatterns.FREQUENCY_QUANTITY) != 0 && (categories[i] & PLURAL_NOUN) != 0) {
          categories[i] |= 0x8000200;
        }
        // Late bits are added after the clearing steps above, so none of those can remove them.
        categories[i] |= lexeme.lateCategories;

        // "then", "no longer"
        if (lowForm.equals("then") ||
          lowForm.equals("no") && i + 1 < size && lexeme(i+1).lowForm.equals("longer") ||
          lowForm.equals("longer") && i > 0 && lexeme(i-1).lowForm.equals("no")) {
          categories[i] = (categories[i] & ~0xb) | 0x40;
        }

        // 'not only' before a DT-tagged token gets the same rewrite as 'then'.
        if (negativeFocus(i) &&
          i + 1 < size && hasPos(i + 1, POS_DT)) {
            categories[i] = (categories[i] & ~0xb) | 0x40;
        }

        // A relative word gets NOMINAL_RELATIVE unless it is a complementizer right after a token
        // with the first masked bits and none of the second.
        if (lexeme.nominalRelative && ((categories[i] & COMPLEMENTIZER) == 0 || i <= 0 || (categories[i-1] & 0x404) == 0 ||
          (categories[i-1] & 0x8000001) != 0)) {
          complements[i] |= NOMINAL_RELATIVE;
        }
        // 'have' or 'do' with both masked bits gets finite literal bits.
        if ((categories[i] & 0x200080) == 0x200080 && lexeme.finiteAuxiliary) {
          categories[i] |= 0x120;
        }

        // A capitalized non-noun without the masked bits, after a TRANSITIVE token, or an unknown
        // plural name after a determiner, gets a literal noun set.
        if (i > 0 && (categories[i] & CAPITALIZED) != 0 && (categories[i] & NOUN) == 0 && (categories[i] & 0x80100498) == 0 &&
          ((categories[i-1] & TRANSITIVE) != 0 || lexeme.unknownName && (categories[i - 1] & DETERMINER) != 0)) {
          categories[i] |= 0x80201;
        }

        // An unknown word after a TRANSITIVE token gets noun bits, plus PLURAL_NOUN when it ends
        // in 's'.
        if (i > 0 && (categories[i-1] & TRANSITIVE) != 0 && lexeme.unknownWord) {
          categories[i] |= 0x201;
          if (lowForm.endsWith("s")) {
            categories[i] |= PLURAL_NOUN;
          }
        }

        // Currency amounts and percentages get the numeral literal set.
        if (lexeme.numeral) {
          categories[i] |= 0x8000201;
        }

        // COMMA is set only for ',' that is also a BOUNDARY; SLASH only for a '/' glued on both
        // sides, as in 'and/or'.
        if ((categories[i] & BOUNDARY) != 0 && node.form().equals(",")) {
          complements[i] |= COMMA;
        }
        if (node.form().equals("/") && tightBefore && tightAfter) {
          complements[i] |= SLASH;
        }

        // The first word of 'thanks to', 'due to' or 'such as' loses its low bits and gets the
        // fixed literal value; the form test spares the pattern for other tokens.
        if ((lowForm.equals("thanks") || lowForm.equals("due") || lowForm.equals("such")) && complexPreposition.matches(node)) {
          categories[i] = (categories[i] & ~7) | 0x100000;
        }
        // 'less', 'minus' or 'plus' between nouns, as in 'price minus tax', gets the same kind of
        // rewrite.
        if ((lowForm.equals("less") || lowForm.equals("minus") || lowForm.equals("plus")) && subtractivePreposition.matches(node)) {
          categories[i] = (categories[i] & ~0x17) | 0x100000;
        }
        // The pattern runs only when the next form is 'by' or 'over', as in 'step by step'.
        if (i + 1 < size) {
          String nextForm = lexeme(i + 1).lowForm;
          if ((nextForm.equals("by") || nextForm.equals("over")) && repeatedNounAdjunct.matches(node)) {
            complements[i] |= REPEATED_NOUN_ADJUNCT;
          }
        }

        coordination = coordination || (categories[i] & CONJUNCTION) != 0;
      }

      // True when any token still has CONJUNCTION after all the rewrites.
      return coordination;
    }

    /**
     * True for a numeral after a cardinal modifier, for a numeral after 'number' with an NN token
     * following, or for 'one' in 'at least one' or 'at most one'. Index 0 is rejected because the
     * previous token is always read.
     */
    private boolean boundedNumeral(int index) {
      if (index < 1 || (categories[index] & NUMERAL) == 0) return false;

      if (lexeme(index - 1).hasFact(FACT_CARDINAL_MODIFIER)) return true;

      if (lexeme(index - 1).lowForm.equals("number") && index + 1 < categories.length && hasPos(index + 1, POS_NN)) return true;

      if (index >= 2 && lexeme(index).lowForm.equals("one") && lexeme(index - 2).lowForm.equals("at")) {
        String bound = lexeme(index - 1).lowForm;
        return bound.equals("least") || bound.equals("most"); // at least / at most (one)
      }

      return false;
    }

    /**
     * Three recovery passes in a fixed order; each reads categories that the one before may have
     * rewritten.
     */
    private void recoverSubjectReadings(Tree tree) {
      recoverLexicalSubjectReadings(tree);
      recoverNominalSubjectReadings(tree);
      recoverSingularSubjectReadings(tree);
    }

    /**
     * Left to right, this restores subject and verb readings that the tags alone miss.
     * pluralSubject remembers whether the last token that counts was a plural noun, so a later
     * present form can be read as its verb.
     */
    private void recoverLexicalSubjectReadings(Tree tree) {
      int size = categories.length;
      boolean pluralSubject = false;
      for (int i=0; i < size; i++) {
        // A plural noun after a capitalized pair, before a subject pronoun and a token with the
        // masked bits, whose lexeme allows an object with a bare complement: the pair gets name
        // noun bits, the plural noun gets verb bits and its complement flags.
        if ((categories[i] & PLURAL_NOUN) != 0 && i > 1 && i + 2 < size &&
          (categories[i-1] & 0x800002) == 0x800002 &&
          (categories[i-2] & CAPITALIZED) != 0 &&
          (categories[i+1] & SUBJECT_PRONOUN) != 0 &&
          (categories[i+2] & 0x200100) != 0 &&
          (lexemes[i].lexical & EnglishLexicalPatterns.OBJECT_BARE_COMPLEMENT) != 0) {
          categories[i-2] |= 0x84201;
          categories[i-1] |= 0x84201;
          categories[i] |= 0x8024;
          addVerbFlags(i, lexemes[i].lexical);
        }

        // A VBD form without a past-participle bit, after a noun, before a non-directional
        // preposition or before a frequency determiner, temporal unit and finite token, becomes a
        // past participle when it tags alone as VBN, as 'parked' in 'the car parked in the
        // street'.
        if (i > 0 && i+1 < size && lexemes[i].hasPos(POS_VBD) && (complements[i] & PAST_PARTICIPLE) == 0 && (categories[i-1] & NOUN) != 0 &&
            ((categories[i+1] & PREPOSITION) != 0 && !lexemes[i+1].directionalParticle ||
             i + 3 < size && lexeme(i+1).hasFact(FACT_FREQUENCY_DETERMINER) &&
             (complements[i+2] & TEMPORAL_UNIT) != 0 && (categories[i+3] & FINITE) != 0
            ) &&
            independentReading(tree.nodes().get(i)).hasPos(POS_VBN)) {
          complements[i] |= PAST_PARTICIPLE;
        }

        // A plural determiner, an uppercase abbreviation and a token that tags alone as NNS, as in
        // 'those API calls', are re-read so that the abbreviation and the following token get
        // literal noun bits.
        if (i > 0 && i + 1 < size && (categories[i-1] & DETERMINER) != 0 && (categories[i] & SUBJECT_PRONOUN) != 0 && (categories[i + 1] & SINGULAR_FINITE) != 0 &&
          lexemes[i-1].pluralDeterminer && lexemes[i].uppercaseAbbreviation && independentReading(tree.nodes().get(i+1)).hasPos(POS_NNS)) {
          categories[i] = (categories[i] & ~0x10400) | 1 | (1 << 14);
          categories[i+1] = (categories[i+1] & ~0x8024) | 1 | (1<<26);
        }

        // An unknown word after a token with noun or adjective bits becomes a noun before a
        // nominal relative, or before a comma after an adjective.
        if (lexemes[i].unknownWord && i > 0 && i + 1 < size && (categories[i-1] & 3) != 0 &&
            ((complements[i+1] & NOMINAL_RELATIVE) != 0 || (categories[i-1] & ADJECTIVE) != 0 && (complements[i+1] & COMMA) != 0)) {
          categories[i] |= 0x201 | (lexeme(i).lowForm.endsWith("s") ? 1<<26 : 1<<14);
        }

        // A token with both masked bits between a plural noun and a noun followed by a comma loses
        // the nominal mask.
        if (i > 0 && i+2 < size && (categories[i-1] & PLURAL_NOUN) != 0 && (categories[i] & 0x101) == 0x101 && (categories[i+1] & NOUN) != 0 && (complements[i+2] & COMMA) != 0) {
          categories[i] &= ~0x4004003;
        }

        // An unknown word after 'noun and', before a comma, becomes a noun unless a determiner, a
        // noun and a relative word follow the comma.
        if (lexemes[i].unknownWord && i > 1 && i + 1 < size && (categories[i-1] & CONJUNCTION) != 0 && (categories[i-2] & NOUN) != 0 && (complements[i+1] & COMMA) != 0 &&
          (
            i + 4 >= size ||
            (categories[i+2] & DETERMINER) == 0 || (categories[i+3] & NOUN) == 0 || (complements[i+4]&NOMINAL_RELATIVE) == 0
          )) {
          categories[i] |= 0x201 | (lexeme(i).lowForm.endsWith("s") ? 1<<26 : 1<<14);
        }

        // an -ing form that may also be read as a verb
        if (i > 0 && (categories[i] & NOUN) != 0 && lexeme(i).lowForm.endsWith("ing") && hasPos(i - 1, POS_PRP_POSSESSIVE)) {
          // A noun ending in 'ing' after a possessive pronoun, as in 'his reading', also gets
          // participle and verb bits when its form tags alone as VBG, with lexical flags taken
          // from that independent reading.
          IndependentReading reading = independentReading(tree.nodes().get(i));
          if (reading.hasPos(POS_VBG)) {
            categories[i] |= 1 << 11 | 1 << 2;
            addVerbFlags(i, reading.lexical);
          }
        }

        // After a plural noun, a non-finite token that is not a relative word, and not an adverb
        // before a comparative, gets present verb bits when it tags alone as VBP, as 'bark' in
        // 'dogs bark'.
        if (pluralSubject && (categories[i] & FINITE) == 0 && (complements[i] & NOMINAL_RELATIVE) == 0 &&
            ((categories[i] & ADVERB) == 0 || i + 1 == size ||
              !lexemes[i+1].comparative && !lexemes[i+1].hasPos(32832L)) && independentReading(tree.nodes().get(i)).hasPos(POS_VBP)) {
          categories[i] |= 0x200124;
          addVerbFlags(i, lexemes[i].lexical);
        }

        // pluralSubject survives nominal relatives and adverbs without the masked bits, so 'dogs
        // often bark' still lets 'bark' be recovered.
        if ((categories[i] & PLURAL_NOUN) != 0) {
          pluralSubject = true;
        } else if ((complements[i] & NOMINAL_RELATIVE) == 0 && ((categories[i] & ADVERB) == 0 || (categories[i] & 0x100005) != 0)) {
          pluralSubject = false;
        }
      }
    }

        /**
         * Second pass, from index 1 to size - 2, so every rule can read i - 1 and i + 1.
         * prepositionalSubject is set after a preposition and stays set across tokens with the
         * masked bits.
         */
        private void recoverNominalSubjectReadings(Tree tree) {
            int size = categories.length;
            boolean prepositionalSubject = false;
            for (int i = 1; i + 1 < size; i++) {
                int previous = categories[i - 1];
                // Token after "but also" and a matching lexeme loses its 0x8024 readings
                if (i > 3 && (categories[i] & PLURAL_NOUN) != 0 && ((categories[i + 1] & BOUNDARY) != 0 || i + 3 < size
                        && (categories[i + 1] & DETERMINER) != 0 && (categories[i + 2] & NOUN) != 0
                        && (categories[i + 3] & 0xa0) == 0xa0) && (lexemes[i - 1].categories & 0x801) == 0x801
                        && (categories[i - 2] & DETERMINER) != 0 && lexeme(i - 3).lowForm.equals("also")
                        && lexeme(i - 4).lowForm.equals("but")) {
                    categories[i] &= ~0x8024;
                }
                // Unknown word after "to": re-read the unknown word and narrow its neighbours
                if (i > 3 && (categories[i] & PLURAL_NOUN) != 0 && ((complements[i + 1] & COMMA) != 0
                        || i + 2 < size && (categories[i + 1] & SUBJECT_PRONOUN) != 0 && (categories[i + 2] & FINITE) != 0)
                        && lexemes[i - 1].unknownWord && (previous & CAPITALIZED) != 0 && (categories[i - 3] & NOUN) != 0
                        && (categories[i - 4] & NOUN) != 0 && lexeme(i - 2).lowForm.equals("to")) {
                    categories[i - 2] &= 0xefffffff;
                    categories[i - 1] = categories[i - 1] & ~0x80000 | 1 | 0x4000 | 0x200;
                    categories[i] &= ~0x8024;
                    categories[i - 3] &= 0xfddffed9;
                }
                // A capitalized unknown word after a conjunction, followed by two name-like
                // tokens, a plural noun and a finite token, becomes a name noun, and the token
                // after it loses bits.
                if (i > 1 && i + 3 < size && (categories[i - 2] & CONJUNCTION) != 0 && lexemes[i - 1].unknownWord
                        && (previous & CAPITALIZED) != 0 && (categories[i] & 0x800001) == 0x800001
                        && (categories[i + 1] & 0x800001) == 0x800001 && (categories[i + 2] & PLURAL_NOUN) != 0
                        && (categories[i + 3] & 0xa0) != 0) {
                    categories[i - 1] |= 0x84201;
                    categories[i] &= 0xfddffedb;
                }
                if ((previous & PREPOSITION) != 0) {
                    prepositionalSubject = true;
                } else if ((previous & 0x2000b) == 0) {
                    prepositionalSubject = false;
                }
                // A capitalized token after a token with both masked bits continues a name.
                boolean namedSubject = (previous & 0x800001) == 0x800001 && (categories[i] & CAPITALIZED) != 0;
                // A conjunction between nouns before a noun and a finite token makes the current
                // token a coordinated modifier.
                boolean coordinatedModifier = i > 1 && (previous & CONJUNCTION) != 0 && (categories[i - 2] & NOUN) != 0
                        && i + 2 < size && (categories[i + 1] & NOUN) != 0 && (categories[i + 2] & FINITE) != 0;
                // A non-noun with SINGULAR_FINITE that tags alone as NNS becomes a noun when a
                // subject context and a following finite token or determiner-noun-finite run
                // support it; named subjects get a different literal set than the others.
                if ((prepositionalSubject || namedSubject || coordinatedModifier || (previous & 0xb) != 0)
                        && (categories[i] & NOUN) == 0 && (categories[i] & SINGULAR_FINITE) != 0 && ((categories[i + 1] & FINITE) != 0
                        || coordinatedModifier || prepositionalSubject && (previous & NOUN) == 0
                        && (previous & 0x10000a) != 0
                        && ((categories[i + 1] & CONJUNCTION) != 0 || (lexemes[i + 1].forms & 0x200) != 0) || i + 3 < size
                        && (categories[i + 1] & DETERMINER) != 0 && (categories[i + 2] & NOUN) != 0
                        && (categories[i + 3] & FINITE) != 0) && independentReading(tree.nodes().get(i)).hasPos(POS_NNS)) {
                    categories[i] |= 1 | (namedSubject ? 0x84000 : 0x4000000);
                }
                // After a plural noun, an adjective-only token before a finite token, whose lexeme
                // takes a finite complement and which tags alone as VBD, becomes a verb with its
                // complement flags.
                if ((previous & PLURAL_NOUN) != 0 && (categories[i] & 6) == 2 && (categories[i + 1] & FINITE) != 0
                        && (lexemes[i].lexical & EnglishLexicalPatterns.FINITE_COMPLEMENT) != 0 && independentReading(tree.nodes().get(i)).hasPos(POS_VBD)) {
                    categories[i] |= 0x24;
                    addVerbFlags(i, lexemes[i].lexical);
                }
            }
        }

        /**
         * Third pass: tracks the latest token that counts as subject and whether a determiner
         * introduced it, then promotes that subject and the current noun to a subject-verb
         * reading. Several clauses of the long condition restate, negated, patterns that the
         * earlier passes handle.
         */
        private void recoverSingularSubjectReadings(Tree tree) {
            int size = categories.length;
            boolean determinedSubject = false;
            int subject = 0;
            for (int i = 1; i < size; i++) {
                int previous = categories[i - 1];
                // Adverbs without the masked bits do not move subject; a determiner sets
                // determinedSubject and other tokens without the masked bits clear it.
                if ((previous & ADVERB) == 0 || (previous & 0x100005) != 0) {
                    subject = i - 1;
                    if ((previous & DETERMINER) != 0) {
                        determinedSubject = true;
                    } else if ((previous & 0x80003) == 0 || (previous & PLURAL_NOUN) != 0) {
                        determinedSubject = false;
                    }
                }
                // A singular noun right after a finite-complement verb also counts as determined.
                if (subject > 0 && (complements[subject - 1] & FINITE_COMPLEMENT) != 0 && (categories[subject] & SINGULAR_NOUN) != 0) {
                    determinedSubject = true;
                }
                // A non-finite token ending in 's' may be a verb the tagger missed.
                boolean missingFinite = (categories[i] & FINITE) == 0
                        && lexeme(i).lowForm.endsWith("s");
                // The subject lacks one of the two masked bits.
                boolean missingSubject = (categories[subject] & 0x4001) != 0x4001;
                // A singular demonstrative such as 'this' can be the subject.
                boolean demonstrative = (categories[subject] & SUBJECT_PRONOUN) != 0
                        && (complements[subject] & SINGULAR_DETERMINER) != 0;
                // An adjective after an adverb is a modifier, not a subject.
                boolean modifiedAdjective = subject > 0 && (categories[subject] & ADJECTIVE) != 0
                        && (categories[subject - 1] & ADVERB) != 0;
                // Promote the subject and the following token to a subject-verb reading unless one of the
                // patterns handled in recoverNominalSubjectReadings applies
                if ((categories[i] & NOUN) != 0 && (missingFinite || missingSubject)
                        && !modifiedAdjective && ((categories[i] & SINGULAR_FINITE) != 0 || missingFinite)
                        && ((categories[subject] & CAPITALIZED) != 0 || determinedSubject || demonstrative)
                        && (subject <= 2 || (categories[i] & PLURAL_NOUN) == 0
                        || i + 1 != size && (categories[i + 1] & BOUNDARY) == 0
                        && (i + 3 >= size || (categories[i + 1] & DETERMINER) == 0 || (categories[i + 2] & NOUN) == 0
                        || (categories[i + 3] & 0xa0) != 0xa0)
                        || (categories[subject - 1] & DETERMINER) == 0
                        || !lexeme(subject - 2).lowForm.equals("also") || !lexeme(subject - 3).lowForm.equals("but")
                        || (lexemes[subject].categories & 0x801) != 0x801)
                        && (i <= 3 || i + 1 >= size || (categories[i] & PLURAL_NOUN) == 0
                        || (complements[i + 1] & COMMA) == 0
                        && (i + 2 >= size || (categories[i + 1] & SUBJECT_PRONOUN) == 0 || (categories[i + 2] & FINITE) == 0)
                        || !lexemes[i - 1].unknownWord || (categories[i - 1] & CAPITALIZED) == 0
                        || (categories[i - 3] & NOUN) == 0
                        || (categories[i - 4] & NOUN) == 0 || !lexeme(i - 2).lowForm.equals("to"))
                        && (subject <= 1 || (categories[subject - 1] & DETERMINER) == 0
                        || (categories[subject - 2] & ADVERB) == 0
                        || (lexemes[subject].categories & 3) != 2 || (categories[i] & PLURAL_NOUN) == 0
                        || i + 1 != size && (categories[i + 1] & BOUNDARY) == 0
                        && (i + 2 >= size || (categories[i + 1] & CONJUNCTION) == 0 || !lexeme(i + 2).lowForm.equals("also")))
                        && (subject <= 0 || (categories[i] & PLURAL_NOUN) == 0 || !lexemes[subject - 1].pluralDeterminer
                        || !lexemes[subject].uppercaseAbbreviation)
                        && ((categories[subject] & SINGULAR_NOUN) != 0 || demonstrative
                        || (categories[subject] & CAPITALIZED) != 0 && lexemes[subject].unknownWord
                        || lexeme(subject).hasFact(FACT_POTENTIAL_SUBJECT)
                        && independentReading(tree.nodes().get(subject)).hasPos(5L))
                        && ((categories[i] & SINGULAR_FINITE) != 0
                        || independentReading(tree.nodes().get(i)).hasPos(POS_VBZ))) {
                    // Demonstratives keep their bits; any other subject gets the literal noun set,
                    // and the current token gets finite bits and verb complement flags.
                    if (!demonstrative) {
                        categories[subject] |= 0x84201;
                    }
                    categories[i] |= 0x8024;
                    addVerbFlags(i, lexemes[i].lexical);
                }
            }
        }

        /**
         * Quoted spans come first because that pass also reports whether identifier-like tokens
         * exist; identifier runs are collapsed only then, after supplement and slash spans.
         */
        private void prepareSpans(Tree tree) {
            boolean identifiers = prepareQuotedSpans(tree);
            prepareSupplementAndSlashSpans(tree);
            if (identifiers) prepareIdentifierSpans(tree);
        }

        /**
         * Left to right, tracking at most one open single quote, double quote and angle bracket;
         * it also rewrites some articles and sets RELATIVE_TIME.
         */
        private boolean prepareQuotedSpans(Tree tree) {
            int size = categories.length;
            int singleQuote = -1, doubleQuote = -1, angle = -1;
            boolean identifiers = false;
            for (int i = 0; i < size; i++) {
                Node node = tree.nodes().get(i);
                String form = lexeme(i).lowForm;
                // The 0x80 forms bit is set for 'the', 'a' and 'an'. Such an article glued to a
                // hyphen, next to '/', or before a glued '(' is rewritten with a literal category
                // and loses SINGULAR_DETERMINER, as 'a' in 'a/an'.
                if ((categories[i] & DETERMINER) != 0 && (lexemes[i].forms & 0x80) != 0 &&
                        (i > 0 && ((categories[i - 1] & TIGHT_HYPHEN) != 0 || tree.nodes().get(i - 1).form().equals("/"))
                                || i + 1 < size && (tree.nodes().get(i + 1).form().equals("/") || tree.nodes().get(i + 1).form().equals("(") && node.endOffset() == tree.nodes().get(i + 1).startOffset()))) {
                    categories[i] = 0x44201;
                    complements[i] &= ~SINGULAR_DETERMINER;
                }
                // Becomes true on a dotted identifier, an '@' form, a '--' pair, 'all' before a
                // glued hyphen, '+' or '#'.
                identifiers = identifiers || (categories[i] & DOTTED_IDENTIFIER) != 0
                        || form.startsWith("@") || form.equals("-") && i + 1 < size && tree.nodes().get(i + 1).form().equals("-")
                        || form.equals("all") && i + 2 < size && (categories[i + 1] & TIGHT_HYPHEN) != 0
                        || form.equals("+") || form.equals("#");
                // '<' after a determiner and glued to the next token opens an angle span; a glued
                // '>' at least two tokens later closes it. Example: in 'the <name> field' the span
                // opens at 1 and closes at 3, so quotedEnds[1] is 4; a boundary before '>' drops
                // it.
                if (form.equals("<") && i > 0 && i + 1 < size && (categories[i - 1] & DETERMINER) != 0 &&
                        node.endOffset() == tree.nodes().get(i + 1).startOffset()) {
                    angle = i;
                } else if (angle >= 0) {
                    if (form.equals(">") && i > angle + 1 && tree.nodes().get(i - 1).endOffset() == node.startOffset()) {
                        quotedEnds[angle] = i + 1;
                        angle = -1;
                    } else if ((categories[i] & BOUNDARY) != 0) {
                        // The angle span is abandoned without a closing ">"
                        angle = -1;
                    }
                }

                // Double quotes of any listed form pair up in order: the first opens, the next
                // closes and stores one past itself. Example: in 'say "hi" now', quote marks at 1
                // and 3 give quotedEnds[1] = 4.
                if (form.equals("\"") || form.equals("“") || form.equals("”") || form.equals("`")) {
                    if (doubleQuote >= 0) {
                        quotedEnds[doubleQuote] = i + 1;
                        doubleQuote = -1;
                    } else {
                        doubleQuote = i;
                    }
                }
                // Apostrophes inside a word are not quotes
                if ((form.equals("'") || form.equals("‘") || form.equals("’")) &&
                        (i <= 0 || i + 1 >= size || (categories[i - 1] & JOINED_WORD) == 0 || (categories[i + 1] & JOINED_WORD) == 0 ||
                                tree.nodes().get(i - 1).endOffset() != node.startOffset() || node.endOffset() != tree.nodes().get(i + 1).startOffset()) &&
                        ((complements[i] & POSSESSIVE_SUFFIX) == 0 || singleQuote >= 0 && (i + 1 == size
                                || (categories[i + 1] & BOUNDARY) != 0))) {
                    // An open single quote closes when this quote is glued to the token before it or free
                    // after it. An opening one (free before, glued after) restarts the open span at i,
                    // dropping the earlier opening.
                    if (singleQuote >= 0 && (i <= 0 || i + 1 >= size || tree.nodes().get(i - 1).endOffset()
                            >= node.startOffset() ||
                            node.endOffset() != tree.nodes().get(i + 1).startOffset())) {
                        complements[i] &= ~POSSESSIVE_SUFFIX;
                        quotedEnds[singleQuote] = i + 1;
                        singleQuote = -1;
                    } else singleQuote = i;
                }

                // A relative-time word directly before a temporal unit, as 'next' in 'next week',
                // gets RELATIVE_TIME.
                if (i + 1 < size && lexemes[i].relativeTime && (complements[i + 1] & TEMPORAL_UNIT) != 0) {
                    complements[i] |= RELATIVE_TIME;
                }
            }
            // An unclosed double quote before a question extends to the end of the sentence
            if (doubleQuote >= 0 && doubleQuote + 1 < size && (categories[doubleQuote + 1] & WH) != 0 && tree.nodes().get(size - 1).form().equals("?")) {
                quotedEnds[doubleQuote] = size;
            }
            return identifiers;
        }

        /**
         * Right to left, so nextComma and nextDash hold the nearest later comma or dash. Example:
         * commas at 2 and 6 give supplementEnds[2] = 7 and supplementEnds[6] = 0.
         */
        private void prepareSupplementAndSlashSpans(Tree tree) {
            int size = categories.length;
            int nextComma = -1, nextDash = -1;
            for (int i = size - 1; i >= 0; i--) {
                if ((complements[i] & COMMA) != 0) {
                    supplementEnds[i] = nextComma >= 0 ? nextComma + 1 : 0;
                    nextComma = i;
                } else if (tree.nodes().get(i).form().equals("–") || tree.nodes().get(i).form().equals("—")) {
                    supplementEnds[i] = nextDash >= 0 ? nextDash + 1 : 0;
                    nextDash = i;
                }
                // A joined word, a glued slash and another joined word form a slash span; the
                // maximum with slashEnds[i + 2] chains longer runs. Example: 'a/b/c' at 0 to 4
                // gives slashEnds[2] = 5, then slashEnds[0] = 5.
                if (i + 2 < size && (complements[i + 1] & SLASH) != 0 && (categories[i] & JOINED_WORD) != 0
                        && (categories[i + 2] & JOINED_WORD) != 0) {
                    slashEnds[i] = Math.max(i + 3, slashEnds[i + 2]);
                }
            }
        }

        /**
         * The first loop, right to left, computes identifierEnds; the second collapses qualifying
         * runs into one opaque token.
         */
        private void prepareIdentifierSpans(Tree tree) {
            int size = categories.length;
            int[] identifierEnds = new int[size + 1];
            for (int i = size - 1; i >= 0; i--) {
                Node node = tree.nodes().get(i);
                // Parts are identifier words, numerals, '+' and '#'; separators are '.', '/' and
                // '-'.
                boolean part = lexemes[i].identifierPart || (categories[i] & NUMERAL) != 0 ||
                        node.form().equals("+") || node.form().equals("#");
                boolean separator = node.form().equals(".") || node.form().equals("/") || node.form().equals("-");
                if (part) {
                    identifierEnds[i] = i + 1;
                }
                // A glued part or separator takes the end of the run after it. Example: 'x.y'
                // glued at 0 to 2 gives 3 for 'y', then 3 for the dot and 3 for 'x'.
                if ((part || separator) && i + 1 < size && node.endOffset() == tree.nodes().get(i + 1).startOffset()
                        && identifierEnds[i + 1] > 0) {
                    identifierEnds[i] = identifierEnds[i + 1];
                }
            }
            for (int i = 0; i < size; i++) {
                Node node = tree.nodes().get(i);
                boolean dotted = (categories[i] & DOTTED_IDENTIFIER) != 0 || i + 1 < size
                        && (categories[i + 1] & DOTTED_IDENTIFIER) != 0 && node.endOffset() == tree.nodes().get(i + 1).startOffset()
                        && lexemes[i].identifierPart;
                // '--' followed by a glued identifier, as in '--verbose'.
                boolean option = node.form().equals("-") && i + 2 < size
                        && tree.nodes().get(i + 1).form().equals("-") && identifierEnds[i] > i + 2;
                int identifierEnd = identifierEnds[i];
                // A noun followed by a glued '+' or '#' whose run ends in, or right before, a
                // numeral.
                boolean symbolic = i + 1 < size && (categories[i] & NOUN) != 0 && identifierEnd > i + 1
                        && (tree.nodes().get(i + 1).form().equals("+") || tree.nodes().get(i + 1).form().equals("#"))
                        && ((categories[identifierEnd - 1] & NUMERAL) != 0
                        || identifierEnd < size && (categories[identifierEnd] & NUMERAL) != 0);
                // Runs that do not qualify, or span a single token, are left alone; 'all' before a
                // glued hyphen and a joined word gets a fixed literal category and complement
                // instead.
                if (!(dotted || option || symbolic || node.form().startsWith("@")) || identifierEnds[i] <= i + 1) {
                    if (lexeme(i).lowForm.equals("all") && i + 2 < size && (categories[i + 1] & TIGHT_HYPHEN) != 0
                            && (categories[i + 2] & JOINED_WORD) != 0) {
                        categories[i] = 0x40002 | categories[i] & 0x800000;
                        complements[i] = 0x100000;
                    }
                    continue;
                }
                // Collapse the identifier into one opaque token; trailing symbols and dots of a symbolic one stay out
                int end = identifierEnds[i];
                // The loop trims trailing numerals and dots from a symbolic run, never below one
                // token.
                while (symbolic && end > i + 1 && ((categories[end - 1] & NUMERAL) != 0
                        || tree.nodes().get(end - 1).form().equals("."))) {
                    end--;
                }
                // The first token of the run carries the opaque end and a fixed literal category,
                // keeping one bit from before; every later token is zeroed and i jumps past the
                // run.
                opaqueEnds[i] = end;
                categories[i] = 0x84201 | categories[i] & 0x40000;
                complements[i] = 0;
                for (int j = i + 1; j < end; j++) {
                    categories[j] = 0;
                    complements[j] = 0;
                }
                i = end - 1;
            }
        }

        /**
         * Right to left, so at each index every span method already sees the spans of later
         * indexes. The order inside the loop matters: nominal uses hyphenEnds, phrase uses ends,
         * argument uses phrase and clause results, and predicate uses argument, adjunct and
         * adjective ends computed just before it.
         */
        private void recognizeProductions(Tree tree) {
            int size = categories.length;
            int nextComma = size;
            for (int i = size - 1; i >= 0; i--) {
                // nextComma is the nearest comma at or after i, or size when none;
                // recognizePrepositional uses it.
                if ((complements[i] & COMMA) != 0) {
                    nextComma = i;
                }
                recoverProductionReadings(i, tree);
                hyphenated(i, tree);
                nominal(i);
                phrase(i);
                recognizePrepositional(i, nextComma);
                clause(i);
                argument(i, tree);
                if (argumentListEnds.length > 0) argumentList(i);
                adjunct(i, tree);
                adjective(i);
                recognizeObjectBoundaries(i);
                predicate(i);
                // A singular finite token after a token with the masked bits and a singular noun,
                // before a noun that starts an argument, gets evidence and is selected.
                if (i > 1 && i + 1 < size && (categories[i] & SINGULAR_FINITE) != 0
                        && (categories[i - 1] & 0x100045) == 0x40
                        && (categories[i - 2] & SINGULAR_NOUN) != 0
                        && (categories[i + 1] & NOUN) != 0
                        && argumentEnds[i + 1] > i + 1) {
                    predicateEvidence[i] = true;
                    markPredicate(i);
                }
                // At a clause start, a finite head with evidence marks the predicate
                if (i == 0 || (categories[i - 1] & 0x400010) != 0) {
                    int head = finiteHeads[i];
                    // Evidence is added when the finite head has both masked bits and an argument
                    // starts right after it.
                    if (head >= 0 && (categories[head] & 0x2008000) == 0x2008000 && argumentEnds[head + 1] > 0) {
                        predicateEvidence[i] = true;
                    }
                    if (head >= 0 && predicateEvidence[i]
                            && ((categories[head] & SINGULAR_FINITE) != 0
                            || (categories[head] & 0x200003) == 0x200000))
                        markPredicate(i);
                }
            }
        }

        /**
         * Rewrites readings of the token at index using spans already known for later tokens; it
         * runs first at each index so that the span methods after it see the new bits.
         */
        private void recoverProductionReadings(int index, Tree tree) {
            int count = categories.length;

            // A VBD form after a noun, without a finite complement, may be a participial modifier.
            if (lexemes[index].hasPos(POS_VBD) && (complements[index] & FINITE_COMPLEMENT) == 0 && index > 0 && (categories[index - 1] & NOUN) != 0) {
                recoverParticipialModifier(index, tree);
            }

            // A standalone 'this', 'these' or 'those' after a token with the masked bits, at the
            // sentence end or before a boundary or an independent clause, gets a literal nominal
            // set and loses PREDETERMINER.
            if (((categories[index] & DETERMINER) != 0 || (complements[index] & PREDETERMINER) != 0) && index > 0 && (categories[index - 1] & 0x804) != 0 && standaloneDemonstrative(lexeme(index).lowForm) && (index + 1 == count || (categories[index + 1] & BOUNDARY) != 0 || (categories[index + 1] & 0x10008) != 0 && independentClause(index + 1))) {
                categories[index] = categories[index] & 0x7fffeff7 | 0x400 | 0x200;
                complements[index] &= ~PREDETERMINER;
            }
            // In 'and so on' at the sentence end, before a boundary or before an independent
            // clause, 'on' is given the fixed literal category.
            if (enumerationTail(index) && (index + 1 == count || (categories[index + 1] & BOUNDARY) != 0 || independentClause(index + 1))) {
                categories[index] = 64;
            }

            // A WH word other than 'that' before a noun phrase followed by an independent clause
            // gains DETERMINER.
            if ((categories[index] & WH) != 0 && !lexeme(index).lowForm.equals("that") && index + 1 < count && (categories[index + 1] & NOUN) != 0 && (index <= 1 || (complements[index - 1] & COMMA) == 0 || (categories[index - 2] & NOUN) == 0 || (categories[index + 1] & SINGULAR_FINITE) == 0) && phraseEnds[index + 1] > index + 1 && phraseEnds[index + 1] < count && independentClause(phraseEnds[index + 1])) {
                categories[index] |= DETERMINER;
            }

            // A plural noun before an emphasis word and an evidenced participle loses its verb
            // bits.
            if (index + 2 < count && (categories[index] & PLURAL_NOUN) != 0 && lexemes[index + 1].subjectEmphasis && (categories[index + 2] & PARTICIPLE) != 0 && predicateEvidence[index + 2]) {
                categories[index] &= ~0x8024;
            }

            // 'once' before a comma and a conjunction stops being a temporal subordinator.
            if ((complements[index] & TEMPORAL_SUBORDINATOR) != 0 && index + 2 < count && (complements[index + 1] & COMMA) != 0 && (categories[index + 2] & CONJUNCTION) != 0 && lexeme(index).lowForm.equals("once")) {
                categories[index] = categories[index] & ~0x100025 | 0x40;
                complements[index] &= ~TEMPORAL_SUBORDINATOR;
            }

            // An emphasis word between an auxiliary and a token with the masked bits that starts a
            // predicate is rewritten with the fixed literal value.
            if (index > 0 && index + 1 < count && lexemes[index].subjectEmphasis && (categories[index] & 0x408) != 0 && (categories[index - 1] & AUXILIARY) != 0 && (categories[index + 1] & 0x200100) != 0 && predicateEnds[index + 1] > index + 1) {
                categories[index] = categories[index] & ~0x10608 | 0x40;
            }

            // An object-only pronoun after a TRANSITIVE token and before a preposition or particle
            // cannot start a subject, as 'him' in 'gave him up'.
            if (lexemes[index].objectOnlyPronoun && index > 0 && index + 1 < count && (categories[index - 1] & TRANSITIVE) != 0 && ((categories[index + 1] & PREPOSITION) != 0 || (complements[index + 1] & PARTICLE) != 0)) {
                categories[index] &= ~SUBJECT_PRONOUN;
            }

            // A reflexive pronoun after a pronoun, before a conjunction and an independent clause,
            // is rewritten with the fixed literal value.
            if (lexemes[index].reflexivePronoun && index > 0 && index + 2 < count && (categories[index - 1] & PRONOUN) != 0 && (categories[index + 1] & CONJUNCTION) != 0 && independentClause(index + 2)) {
                categories[index] = categories[index] & ~0x10600 | 0x40;
            }

            // 'please' after an auxiliary and before a token with the masked bits loses ADVERB.
            if (index > 0 && index + 1 < count && (categories[index - 1] & AUXILIARY) != 0 && lexeme(index).lowForm.equals("please") && (categories[index + 1] & 0x409) != 0) {
                categories[index] &= ~ADVERB;
            }

            // 'which' after 'noun + preposition', followed by a clause with a subject, drops bit 8
            // and gains a pronoun-style bit.
            if (prepositionRelative(index) && index + 1 < count && clauseHeads[index + 1] >= 0 && subjectEnds[index + 1] > index + 1) {
                categories[index] = categories[index] & ~8 | 0x400;
            }

            // 'that' after a preposition and an object-only pronoun, before an evidenced finite
            // head, becomes a relative word.
            if (index > 1 && index + 1 < count && lexemes[index - 1].objectOnlyPronoun && (categories[index - 2] & PREPOSITION) != 0 && lexeme(index).lowForm.equals("that") && finiteHeads[index + 1] >= 0 && predicateEvidence[index + 1]) {
                complements[index] |= NOMINAL_RELATIVE;
            }

            // 'other' before 'than' after an indefinite, as in 'something other than', is
            // rewritten.
            if (index > 0 && index + 1 < count && lexemes[index].postpositiveOther && lexeme(index + 1).lowForm.equals("than") && postpositiveIndefinite(index - 1)) {
                categories[index] = categories[index] & ~0x40 | 2;
            }

            // An unknown word between a conjunction and a noun, after a token with the masked
            // bits, gains ADJECTIVE.
            if (lexemes[index].unknownWord && index > 1 && index + 1 < count && (categories[index - 1] & CONJUNCTION) != 0 && (categories[index + 1] & NOUN) != 0 && (categories[index - 2] & 0x802) != 0) {
                categories[index] |= ADJECTIVE;
            }

            // An unknown word after 'please' or an infinitive marker, with an argument after it,
            // loses its lowest bit and gains verb literal bits.
            if (lexemes[index].unknownWord && index > 0 && (lexeme(index - 1).lowForm.equals("please") || (categories[index - 1] & INFINITIVE) != 0) && argumentEnds[index + 1] > 0) {
                categories[index] = categories[index] & ~1 | 4 | 0x200000;
            }

            // 'an' between two bare verbs, before an evidenced predicate, gets a fixed literal
            // category and loses SINGULAR_DETERMINER.
            if (index > 0 && index + 1 < count && (categories[index - 1] & BARE_VERB) != 0 && (complements[index - 1] & PAST_PARTICIPLE) == 0 && (categories[index + 1] & BARE_VERB) != 0 && predicateEvidence[index + 1] && (lexemes[index].forms & 0x200) != 0 && (!omittedRelative(index + 2) || clauseHeads[index + 2] >= 0 && (complements[clauseHeads[index + 2]] & PAST_PARTICIPLE) != 0)) {
                categories[index] = 16;
                complements[index] &= ~SINGULAR_DETERMINER;
            }

            // A passive auxiliary before a past participle that starts no phrase but starts a
            // predicate becomes AUXILIARY.
            if ((complements[index] & PASSIVE_AUXILIARY) != 0 && index + 1 < count && (complements[index + 1] & PAST_PARTICIPLE) != 0 && phraseEnds[index + 1] == 0 && predicateEnds[index + 1] > 0) {
                categories[index] |= AUXILIARY;
            }

            // A quantifier determiner before a subject pronoun that opens a relative clause
            // without a relative word becomes a nominal.
            if (index + 1 < count && (categories[index] & DETERMINER) != 0 && (categories[index + 1] & SUBJECT_PRONOUN) != 0 && lexeme(index).hasFact(FACT_NOMINAL_QUANTIFIER) && omittedRelative(index + 1)) {
                categories[index] = categories[index] & ~8 | 1 | 0x400 | 0x200;
            }

            // A degree noun after a degree modifier and a determiner, before a prepositional
            // phrase, loses finite bits and becomes a noun.
            if (index > 1 && index + 1 < count && (categories[index] & FINITE) != 0 && (categories[index - 1] & ADJECTIVE) != 0 && (categories[index - 2] & DETERMINER) != 0 && prepositionalEnds[index + 1] > index + 1 && hasPos(index, POS_NN) && lexeme(index).hasFact(FACT_DEGREE_NOUN) && lexeme(index - 1).hasFact(FACT_DEGREE_NOUN_MODIFIER)) {
                categories[index] = categories[index] & ~0x8124 | 1;
            }

            // An adverbial adjective after a noun, where no nominal starts after it, loses bits in
            // both arrays; ends[index + 1] is already known because the pass runs right to left.
            if (index > 0 && (categories[index - 1] & NOUN) != 0 && (lexemes[index].lexical & EnglishLexicalPatterns.ADVERBIAL_ADJECTIVE) != 0 && ends[index + 1] == 0) {
                categories[index] &= ~0x202;
                complements[index] &= 0xbfffffff;
            }
        }

        /**
         * For a preposition, sets prepositionalEnds from what follows, then checks whether that is
         * better read as a clause: it may record where a clause continues, force a subject
         * boundary, or rewrite a clausal preposition and clear its span.
         */
        private void recognizePrepositional(int index, int nextComma) {
            int count = categories.length;

            if ((categories[index] & PREPOSITION) != 0) {
                // Takes the longer of the argument and a chained prepositional phrase after the
                // preposition.
                prepositionalEnds[index] = Math.max(argumentEnds[index + 1], prepositionalEnds[index + 1]);
                // 'as well as' takes the span after its second 'as'.
                if (index + 2 < count && lexeme(index).lowForm.equals("as") && lexeme(index + 1).lowForm.equals("well") && lexeme(index + 2).lowForm.equals("as")) {
                    prepositionalEnds[index] = prepositionalEnds[index + 2];
                }
                // A measure unit and a measure qualifier after the preposition stretch the span
                // over the qualifier's argument.
                if (index + 2 < count && (complements[index + 1] & MEASURE_UNIT) != 0 && (complements[index + 2] & MEASURE_QUALIFIER) != 0 && argumentEnds[index + 2] > index + 2) {
                    prepositionalEnds[index] = Math.max(prepositionalEnds[index], argumentEnds[index + 2]);
                }
                // A marked clause after the preposition overrides the span.
                if (markedClauseEnds[index + 1] > 0) {
                    prepositionalEnds[index] = markedClauseEnds[index + 1];
                }

                // The nominal is read from the token after an optional determiner.
                int start = index + 1 < count && (categories[index + 1] & DETERMINER) != 0 ? index + 2 : index + 1;
                int longerNominal = nominalAlternatives[start];
                // A longer nominal alternative after a noun-attached preposition is kept when a
                // prepositional phrase, a comma and an independent clause follow it; the clause
                // data at start is then cleared so it is not used as a subject.
                boolean extendedNominal = longerNominal > start + 1 && longerNominal < count && index > 0 && (categories[index - 1] & NOUN) != 0 && (categories[longerNominal - 1] & 0x4008000) == 67141632 && (categories[longerNominal - 2] & SINGULAR_NOUN) != 0 && prepositionalEnds[longerNominal] > longerNominal && prepositionalEnds[longerNominal] < count && (complements[prepositionalEnds[longerNominal]] & COMMA) != 0 && independentClause(prepositionalEnds[longerNominal] + 1);
                if (extendedNominal) {
                    prepositionalEnds[index] = prepositionalEnds[longerNominal];
                    retainedNominalEnds[start] = Math.max(retainedNominalEnds[start], longerNominal);
                    clauseHeads[start] = -1;
                    clauseEnds[start] = 0;
                    subjectEnds[start] = 0;
                }

                // The last token of the nominal after the preposition.
                int nextHead = ends[start] - 1;
                // When nothing extended the nominal, its last token starts a clause with an
                // evidenced, agreeing finite head that passes the listed vetoes, and the nominal
                // does not begin with a numeral, the preposition records where the clause
                // continues: after a comma that splits the subject, otherwise at that last token.
                if (!extendedNominal && nextHead > start && clauseHeads[nextHead] > nextHead && finiteHeads[clauseHeads[nextHead]] >= 0 && predicateEvidence[clauseHeads[nextHead]] && agrees(nextHead, finiteHeads[clauseHeads[nextHead]]) && ((categories[nextHead] & 0x4800000) != 75497472 || (categories[nextHead - 1] & 0x800002) != 8388610 || (categories[clauseHeads[nextHead]] & NOUN) == 0 || predicateEnds[clauseHeads[nextHead]] != clauseHeads[nextHead] + 1 || (complements[clauseHeads[nextHead] + 1] & COMMA) == 0) && ((categories[clauseHeads[nextHead]] & 0x4008000) != 67141632 || predicateConjunctions[clauseHeads[nextHead]] != clauseHeads[nextHead] + 2 || (categories[clauseHeads[nextHead] + 1] & CONJUNCTION) == 0) && ((categories[clauseHeads[nextHead]] & PREPOSITION) == 0 || prepositionalEnds[clauseHeads[nextHead]] <= 0) && ((complements[clauseHeads[nextHead]] & 0x40004000) != 1073758208 || prepositionalEnds[clauseHeads[nextHead] + 1] <= 0) && (categories[start] & NUMERAL) == 0) {
                    int afterComma = nextComma + 1;
                    clauseContinuations[index] = nextComma > start && nextComma < nextHead && (clauseHeads[afterComma] == clauseHeads[nextHead] && subjectEnds[afterComma] > nextHead || (categories[afterComma] & ADVERB) != 0 && afterComma + 1 < nextHead && nominalAlternatives[afterComma] > nextHead && clauseHeads[afterComma + 1] == clauseHeads[nextHead] && subjectEnds[afterComma + 1] > nextHead) ? afterComma : nextHead;
                }

                if (nextHead > start && clauseHeads[nextHead] > nextHead && predicateEvidence[clauseHeads[nextHead]]) {
                    // Walk back over the pre-head modifiers to the start of the subject phrase.
                    int subjectHead = nextHead;
                    while (subjectHead > start && (categories[subjectHead - 1] & 0x8000002) == 2) subjectHead--;
                    // A plural noun just before the subject start, with a mass noun head or
                    // pre-head modifiers, sets a nominal boundary at the subject start when the
                    // finite head agrees, and selects the clause's predicate.
                    if ((categories[subjectHead - 1] & PLURAL_NOUN) != 0 && ((complements[nextHead] & MASS_NOUN) != 0 || subjectHead < nextHead)) {
                        if (finiteHeads[clauseHeads[nextHead]] >= 0 && agrees(nextHead, finiteHeads[clauseHeads[nextHead]])) {
                            nominalBoundaries[subjectHead] = true;
                            markPredicate(clauseHeads[nextHead]);
                        }
                    }
                }

                // A clausal preposition such as 'like' or 'than' directly followed by a clause
                // with a subject and evidence, outside 'such as', 'as for' and the fixed 'as'
                // patterns, is rewritten, its prepositional span is cleared and the clause's
                // predicate is selected.
                int head = clauseHeads[index + 1];
                if (head >= 0 && (predicateEvidence[head] || finiteHeads[head] >= 0 && (categories[finiteHeads[head]] & NOUN) == 0) && subjectEnds[index + 1] > index + 1 && ((lexemes[index].forms & 1) == 0 || !objectAsPredicative(index) && !fixedAsPreposition(index)) && (!lexeme(index).lowForm.equals("as") || (index <= 0 || !lexeme(index - 1).lowForm.equals("such")) && (index + 1 >= count || !lexeme(index + 1).lowForm.equals("for"))) && lexeme(index).hasFact(FACT_CLAUSAL_PREPOSITION)) {
                    categories[index] = categories[index] & 0xfbcfbed8 | 0x1000;
                    prepositionalEnds[index] = 0;
                    markPredicate(head);
                }
            }
        }

        /**
         * Carries recipientEnds and objectBareHeads leftward from spans already computed for later
         * tokens.
         */
        private void recognizeObjectBoundaries(int index) {
            int count = categories.length;

            // The recipient is the next token when it has one, otherwise the last conjunct.
            int recipient = recipientEnds[index + 1] > 0 ? index + 1 : Math.max(index + 1, lastConjuncts[index]);
            // A recipient may not reach past the phrase, or past the argument for a transparent
            // adverb.
            int recipientLimit = transparentArgument(index) ? argumentEnds[index] : phraseEnds[index];
            if ((complements[index] & SINGULAR_DETERMINER) == 0 && recipientEnds[recipient] <= recipientLimit) recipientEnds[index] = recipientEnds[recipient];

            int second = ends[index + 1];
            // A token with the masked bits, directly followed by an explicit argument that is not
            // an omitted relative, marks a recipient at index + 1.
            if (index + 1 < count && (categories[index] & 0x401) != 0 && argumentEnds[index + 1] > 0 && ((categories[index] & 0x4000400) != 0 || (categories[index] & VERB) == 0 && (categories[index + 1] & 0x408) != 0) && (explicitArgument(index + 1) || (categories[index] & 0x4000400) != 0 && ((complements[index + 1] & MASS_NOUN) != 0 || second > index + 1 && (categories[second - 1] & PLURAL_NOUN) != 0)) && !omittedRelative(index + 1)) {
                recipientEnds[index] = index + 1;
            }

            // The bare head is looked up past any opaque or hyphen run; a singular determiner
            // blocks a bare head after a plural noun.
            int bare = objectBareHeads[Math.max(index + 1, Math.max(opaqueEnds[index], hyphenEnds[index]))];
            if (bare > 0 && bare <= phraseEnds[index] && ((complements[index] & SINGULAR_DETERMINER) == 0 || (categories[bare - 1] & PLURAL_NOUN) == 0)) objectBareHeads[index] = bare;
            // A token with the masked bits directly followed by a predicate-starting token takes
            // that token as its bare head.
            if (index + 1 < count && (categories[index] & 0x401) != 0 && (categories[index + 1] & 0x40200000) != 0 && predicateEnds[index + 1] > 0) objectBareHeads[index] = index + 1;
        }

        /**
         * Left to right over pairs. Adjective phrases inside a resultative predicate, or after a
         * copular verb plus determiner and noun, become exclusions so nominals stop before them;
         * resultativeEnd keeps the furthest resultative predicate end seen so far.
         */
        private void selectComplementBoundaries() {
            int count = categories.length;
            int resultativeEnd = 0;

            for (int index = 0; index + 1 < count; index++) {
                if ((complements[index] & RESULTATIVE) != 0) resultativeEnd = Math.max(resultativeEnd, predicateEnds[index]);
                int start = index + 1;
                if (start < resultativeEnd && (categories[index] & NOUN) != 0 && (categories[start] & PARTICIPLE) == 0 && adjectiveEnds[start] > 0 && (adjectiveEnds[start] >= phraseEnds[start] || adjectiveEnds[start] < count && finiteHeads[adjectiveEnds[start]] >= 0 && predicateEvidence[adjectiveEnds[start]])) nominalExclusions[start] = true;
                if ((complements[index] & COPULAR) != 0 && (categories[index] & FINITE) != 0 && clauseHeads[start] < 0 && phraseEnds[start] > start && (categories[start] & DETERMINER) != 0) {
                    int core = start + 1;
                    if (core + 1 < count && (categories[core] & NOUN) != 0 && adjectiveEnds[core + 1] > 0 && adjectiveEnds[core + 1] >= phraseEnds[core + 1]) nominalExclusions[core + 1] = true;
                }
            }
        }

        /**
         * Left to right: selects nested bare predicates for object-bare-complement verbs and sets
         * nominal boundaries after plural nouns where a clause or relative clause follows.
         * selectedPreposition remembers the latest preposition until a clause boundary or
         * exclusion clears it.
         */
        private void selectNominalBoundaries() {
            int count = categories.length;
            int selectedPreposition = -1;

            for (int index = 0; index < count; index++) {
                // For a non-noun or excluded token, objectBareHead finds the nested predicate; the
                // walk then follows BARE_PREDICATE tokens or predicateConjunctions, and
                // markedBarePredicates ends it at any start already visited.
                if (nominalExclusions[index] || (categories[index] & NOUN) == 0) {
                    int predicate = objectBareHead(index);
                    int afterName = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
                    if (predicate > afterName && (categories[afterName] & 0x80001000) == 0) selectedObjectPredicates[index] = predicate;
                    for (int candidate = predicate; candidate >= 0 && !markedBarePredicates[candidate]; ) {
                        markedBarePredicates[candidate] = true;
                        nominalExclusions[candidate] = true;
                        selectedPredicates[candidate] = true;
                        candidate = (categories[candidate] & BARE_PREDICATE) != 0 ? candidate + 1 : predicateConjunctions[candidate];
                    }
                }
                // After a plural noun, a slash run ending at the sentence end or before the masked
                // categories forces a boundary.
                if (index > 0 && (categories[index - 1] & PLURAL_NOUN) != 0) {
                    int end = slashEnds[index];
                    if (end > 0 && (end == count || (categories[end] & 0x500010) != 0)) nominalBoundaries[index] = true;
                    // A token that can open a subject ends the nominal when a preposition was seen
                    // and an evidenced clause starts here.
                    boolean subjectStart = (categories[index] & 0x4080808) != 0 || hyphenEnds[index] > 0 || (complements[index] & MASS_NOUN) != 0 || (categories[index] & ADJECTIVE) != 0 && ends[index] > index && ((categories[ends[index] - 1] & PLURAL_NOUN) != 0 || (complements[ends[index] - 1] & MASS_NOUN) != 0);
                    if (selectedPreposition >= 0 && subjectStart && clauseHeads[index] >= 0 && predicateEvidence[clauseHeads[index]]) {
                        nominalBoundaries[index] = true;
                        markPredicate(clauseHeads[index]);
                        selectedPreposition = -1;
                    }
                    end = ends[index];
                    // A plural noun after a preposition governed by a transitive token, followed
                    // by a relative clause, also forces a boundary.
                    if (selectedPreposition > 0 && (categories[selectedPreposition - 1] & TRANSITIVE) != 0 && ((categories[selectedPreposition - 1] & 0x801) != 1 || nominalExclusions[selectedPreposition - 1]) && (categories[index] & PLURAL_NOUN) != 0 && end > index && end < count && (complements[end] & NOMINAL_RELATIVE) != 0 && clauseEnds[end] > 0) {
                        nominalBoundaries[index] = true;
                        selectedPreposition = -1;
                    }
                }
                // A preposition sets the tracker; a token with the masked bits or an exclusion
                // clears it.
                if ((categories[index] & PREPOSITION) != 0) selectedPreposition = index;
                else if ((categories[index] & 0x400010) != 0 || nominalExclusions[index]) selectedPreposition = -1;
            }
        }

    /**
     * The first loop gathers retainedNominalEnds for patterns where a longer nominal alternative
     * fits better; the second sweeps left to right with a running retainedEnd and extends ends
     * inside that range, clearing exclusions and selections there.
     */
    private void selectNominalAlternatives() {
      int selectedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        // selectedEnd is the end of the latest selected predicate.
        if (selectedPredicates[i]) {
          selectedEnd = predicateEnds[i];
        }
        // A capitalized unknown word starting a run of three capitals after a verb keeps the
        // longer alternative when a clause head would otherwise split the name.
        if ((categories[i] & CAPITALIZED) != 0 && lexemes[i].unknownWord
            && i > 0 && i + 2 < categories.length
            && (categories[i + 1] & CAPITALIZED) != 0 && (categories[i + 2] & CAPITALIZED) != 0) {
          int governor = (categories[i - 1] & DETERMINER) != 0 ? i - 2 : i - 1;
          int head = clauseHeads[i];
          int alternative = nominalAlternatives[i];
          if (governor >= 0 && (categories[governor] & VERB) != 0
              && head > i && head < alternative && alternative > i + 2
              && alternative < categories.length
              && (lexemes[alternative - 1].categories & NOUN) != 0
              && (categories[alternative] & 0x10400000) != 0) {
            retainedNominalEnds[i] = Math.max(retainedNominalEnds[i], alternative);
          }
        }
        // A determiner after a transitive verb keeps a longer nominal when the shorter one makes a
        // non-agreeing present head before a comma and an independent clause.
        if ((categories[i] & DETERMINER) != 0 && i > 0
            && (categories[i - 1] & TRANSITIVE) != 0
            && (complements[i - 1] & FINITE_COMPLEMENT) == 0
            && clauseHeads[i + 1] > i + 1) {
          int head = clauseHeads[i + 1];
          int alternative = nominalPhraseAlternative(i);
          if (alternative == head + 1 && alternative < categories.length
              && (complements[alternative] & COMMA) != 0
              && independentClause(alternative + 1)
              && (lexemes[head].categories & NOUN) != 0
              && (categories[head - 1] & SINGULAR_NOUN) != 0
              && (categories[head] & PRESENT) != 0
              && !agrees(head - 1, head)) {
            retainedNominalEnds[i + 1] = Math.max(retainedNominalEnds[i + 1], alternative);
          }
        }
        // After a possessive, the same keep applies when the head disagrees and a prepositional
        // phrase follows the alternative.
        if ((categories[i] & NOUN) != 0 && i > 0 && i + 2 < categories.length
            && (categories[i - 1] & TRANSITIVE) != 0
            && (complements[i + 1] & POSSESSIVE_SUFFIX) != 0
            && clauseHeads[i + 2] > i + 2) {
          int first = i + 2;
          int head = clauseHeads[first];
          int alternative = nominalPhraseAlternative(first);
          if (alternative > head && alternative < categories.length
              && (lexemes[head].categories & NOUN) != 0
              && (categories[head - 1] & SINGULAR_NOUN) != 0
              && (categories[head] & PRESENT) != 0
              && !agrees(head - 1, head)
              && prepositionalEnds[alternative] > alternative) {
            retainedNominalEnds[first] = Math.max(retainedNominalEnds[first], alternative);
          }
        }
        // A preposition-like token before a clause whose finite head ends the selected predicate
        // keeps the longer nominal when determiners agree and the predicate has no explicit
        // argument.
        int clause = clauseHeads[i + 1];
        if ((categories[i] & 0x10100000) == 1048576
            && (complements[i] & 0x2040000) == 0
            && clause >= 0
            && finiteHeads[clause] == selectedEnd
            && selectedEnd > i
            && (i <= 0 || !selectedPredicates[i - 1]
              || (categories[i - 1] & TRANSITIVE) == 0
              || !lexemes[i].directionalParticle)) {
          int alternative = nominalPhraseAlternative(i + 1);
          if (alternative > selectedEnd && nominalDeterminerAgrees(i + 1, alternative)
              && !explicitArgument(selectedEnd + 1)
              && (!predicateEvidence[selectedEnd] || !preferredVerbs[selectedEnd])) {
            retainedNominalEnds[i + 1] = Math.max(retainedNominalEnds[i + 1], alternative);
          }
        }
      }
      // A nominal boundary resets retainedEnd to its own index. Example: retainedNominalEnds[3] =
      // 6 and nominalAlternatives[4] = 6 give retainedEnd 6 at index 3, so ends[4] becomes min(6,
      // 6) = 6.
      int retainedEnd = 0;
      for (int i = 0; i < categories.length; i++) {
        if (nominalBoundaries[i]) {
          retainedEnd = i;
        }
        retainedEnd = Math.max(retainedEnd, retainedNominalEnds[i]);
        if (i < retainedEnd && nominalAlternatives[i] > 0) {
          ends[i] = Math.min(retainedEnd, nominalAlternatives[i]);
          nominalExclusions[i] = false;
          selectedPredicates[i] = false;
        }
      }
    }

    /**
     * Decides whether a VBD form after a noun is a reduced participle or modifies a following
     * plural nominal; both need the form tagged alone to have a VBN reading.
     */
    private void recoverParticipialModifier(int index, Tree tree) {
      boolean reducedModifier = (complements[index] & PAST_PARTICIPLE) == 0
        && index + 1 < categories.length && finiteHeads[index + 1] >= 0
        && predicateEvidence[index + 1]
        && agrees(index - 1, finiteHeads[index + 1]);
      // The nominal after the verb and its prepositional end are read from spans computed for
      // later tokens.
      int nominal = ends[index + 1];
      int pp = nominal > index + 1 ? prepositionalEnds[nominal] : 0;
      boolean nominalModifier = pp > nominal && finiteHeads[pp] >= 0
        && (categories[nominal - 1] & PLURAL_NOUN) != 0
        && agrees(nominal - 1, finiteHeads[pp]);
      if ((reducedModifier || nominalModifier)
          && independentReading(tree.nodes().get(index)).hasPos(POS_VBN)) {
        if (reducedModifier) {
          complements[index] |= PAST_PARTICIPLE;
        }
        if (nominalModifier) {
          categories[index] = (categories[index] & ~0x8124)
            | 2;
        }
      }
    }

    /**
     * Checks each leading determiner against the number of the phrase's last token. Example: 'this
     * books' fails because 'this' is a singular determiner before a plural, while 'these books'
     * passes.
     */
    private boolean nominalDeterminerAgrees(int index, int end) {
      for (; index < end && (categories[index] & DETERMINER) != 0; index++) {
        boolean plural = (categories[end - 1] & PLURAL_NOUN) != 0;
        if (((complements[index] & SINGULAR_DETERMINER) != 0 && plural)
            || ((categories[index] & SUBJECT_PRONOUN) != 0
              && (complements[index] & SINGULAR_DETERMINER) == 0 && !plural)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Skips leading determiners, then reads the longest alternative; the loop follows possessive
     * tokens and restarts one token after each.
     */
    private int nominalPhraseAlternative(int index) {
      for (; index < categories.length && (categories[index] & DETERMINER) != 0; index++) {
      }
      int end = nominalAlternatives[index];
      // Follows chained alternatives while the next token continues the phrase
      for (; end > index && end < categories.length
          && (complements[end] & POSSESSIVE_SUFFIX) != 0;
          index = end + 1, end = nominalAlternatives[index]) {
      }
      return end;
    }

    /**
     * Right to left: exclusions and boundaries act as walls, and an end that crosses the nearest
     * wall is cut back to one past the rightmost noun before it, or to 0. Example: a boundary at 5
     * and nouns at 3 and 4 turn ends[2] = 7 into 5.
     */
    private void selectNominalEnds() {
      int size = categories.length;
      int boundary = size;
      int retainedHead = -1;
      for (int i = size - 1; i >= 0; i--) {
        // An excluded token starts no nominal and becomes the new wall.
        if (nominalExclusions[i]) {
          boundary = i;
          retainedHead = -1;
          ends[i] = 0;
        } else {
          if (retainedHead < 0 && (categories[i] & NOUN) != 0) {
            retainedHead = i;
          }
          if (ends[i] > boundary) {
            ends[i] = retainedHead >= i ? retainedHead + 1 : 0;
          }
        }
        if (nominalBoundaries[i]) {
          boundary = i;
          retainedHead = -1;
        }
        // phraseEnds is reset and recomputed at every index with the clipped ends; later indexes
        // are already done, so phrase(i) reads final values.
        phraseEnds[i] = -1;
        phrase(i);
      }
    }

    // Copies lexical verb bits into the category and complement flags of a token
    private void addVerbFlags(int index, int lexical) {
      // Only ORs bits in, so calling it again for the same token changes nothing already set.
      if ((lexical & EnglishLexicalPatterns.DIRECT_OBJECT) != 0) {
        categories[index] |= TRANSITIVE;
      }
      complements[index] |= ((lexical & EnglishLexicalPatterns.BARE_COMPLEMENT) != 0 ? BARE_COMPLEMENT : 0)
        | ((lexical & EnglishLexicalPatterns.FINITE_COMPLEMENT) != 0 ? FINITE_COMPLEMENT : 0)
        | ((lexical & EnglishLexicalPatterns.GERUND_COMPLEMENT) != 0 ? GERUND_COMPLEMENT : 0)
        | ((lexical & EnglishLexicalPatterns.COPULAR) != 0 ? COPULAR : 0)
        | ((lexical & EnglishLexicalPatterns.OBJECT_BARE_COMPLEMENT) != 0 ? OBJECT_BARE_COMPLEMENT : 0)
        | ((lexical & EnglishLexicalPatterns.ZERO_OBJECT) != 0 ? ZERO_OBJECT : 0)
        | ((lexical & EnglishLexicalPatterns.DITRANSITIVE) != 0 ? DITRANSITIVE : 0)
        | ((lexical & EnglishLexicalPatterns.RESULTATIVE) != 0 ? RESULTATIVE : 0)
        | ((lexical & EnglishLexicalPatterns.LIGHT_VERB) != 0 ? LIGHT_VERB : 0);
    }

    // Maps part-of-speech bits to category flags
    private static int baseCategories(Node node, long pos) {
      // A noun bit can come from adjsMissingNounPosTag even without any noun tag.
      int result = EnglishLexicalPatterns.adjsMissingNounPosTag.matches(node) ? NOUN : 0;
      result |= ((pos & POS_NOUN) != 0L ? NOUN : 0)
        | ((pos & POS_ADJECTIVE) != 0L ? ADJECTIVE : 0)
        | ((pos & POS_VERB) != 0L ? VERB : 0)
        | ((pos & POS_ADVERB) != 0L ? ADVERB : 0)
        | ((pos & 0x8aa0000L) != 0L ? DETERMINER : 0)
        | ((pos & 0x11900L) != 0L ? FINITE : 0)
        | ((pos & POS_VBZ) != 0L ? SINGULAR_FINITE : 0)
        | ((pos & POS_VBG) != 0L ? PARTICIPLE : 0)
        | ((pos & POS_PRP) != 0L ? PRONOUN : 0)
        | ((pos & POS_EX) != 0L ? SUBJECT_PRONOUN : 0)
        | ((pos & 0xf00000L) != 0L ? Integer.MIN_VALUE : 0)
        | ((pos & POS_CD) != 0L ? 134218240 : 0)
        | ((pos & 0xc0000000000L) != 0L ? PREPOSITION : 0)
        | ((pos & POS_TO) != 0L ? 268435456 : 0)
        | ((pos & 0xaL) != 0L ? 67108864 : 0);
      // When any reading is NNS, PRESENT, BARE_VERB and SINGULAR_NOUN are withheld, since the form
      // may be a plural noun.
      if ((pos & POS_NNS) == 0L) {
        if ((pos & POS_VBP) != 0L) {
          result |= PRESENT;
        }
        if ((pos & POS_VB) != 0L) {
          result |= BARE_VERB;
        }
        if ((pos & POS_NNPS) == 0L && (pos & 5L) != 0L) {
          result |= SINGULAR_NOUN;
        }
      }
      return result;
    }

    /**
     * For 'word - word' glued on both sides, records the end of the chain, extended through a
     * later chain or opaque run; the first word then takes features of the last part. Example:
     * 'well-known' at 0 to 2 gives hyphenEnds[0] = 3.
     */
    private void hyphenated(int index, Tree tree) {
      if (index + 2 < categories.length && (categories[index] & JOINED_WORD) != 0 &&
          (categories[index + 1] & TIGHT_HYPHEN) != 0 &&
          (categories[index + 2] & JOINED_WORD) != 0) {
        hyphenEnds[index] = Math.max(index + 3,
          Math.max(hyphenEnds[index + 2], opaqueEnds[index + 2]));
        // Five tokens, as in 'day-to-day', are checked for a repeated-word modifier.
        if (hyphenEnds[index] == index + 5
            && repeatedHyphenModifier.matches(tree.nodes().get(index))) {
          complements[index] |= HYPHEN_MODIFIER;
        }
        int last = hyphenEnds[index] - 1;
        // A last part with both masked complement bits, before a noun, turns a suitable first word
        // into an adjective.
        if ((complements[last] & 0x40004000) == 1073758208 &&
            (categories[index] & 0x41) != 0 &&
            (categories[index] & PREPOSITION) == 0 &&
            hyphenEnds[index] < categories.length &&
            (categories[hyphenEnds[index]] & NOUN) != 0) {
          categories[index] = (categories[index] & ~DETERMINER) | 2;
        } else if ((categories[last] & 0x21) == 32 &&
            (categories[index] & ADJECTIVE) == 0) {
          categories[index] = (categories[index] & ~0x8100)
            | (categories[last] & 0x2008124);
          complements[index] |= complements[last];
        }
        // 'full-time' and 'part-time' become adverbs and hyphen modifiers.
        if (hyphenEnds[index] == index + 3 &&
            timeModifier.matches(tree.nodes().get(index))) {
          categories[index] |= ADVERB;
          complements[index] |= HYPHEN_MODIFIER;
        }
      }
    }

    /**
     * Memoized in phraseEnds. Determiner chains and predeterminers defer to the next token;
     * otherwise the phrase is the nominal after an optional determiner, extended over a possessive
     * and then over a conjunction or comma to the next conjunct, unless that conjunct starts a
     * separate clause. lastConjuncts records where the final conjunct begins.
     */
    private int phrase(int index) {
      if (phraseEnds[index] >= 0) return phraseEnds[index];
      if (index + 1 < categories.length && (
          (complements[index] & PREDETERMINER) != 0 || (categories[index] & DETERMINER) != 0
              && (categories[index + 1] & DETERMINER) != 0)) {
        lastConjuncts[index] = lastConjuncts[index + 1];
        return phraseEnds[index] = phraseEnds[index + 1];
      }
      int first = (categories[index] & DETERMINER) != 0 ? index + 1 : index;
      lastConjuncts[index] = first;
      int end = ends[first];
      // 'each other' and 'one another' are one-token nominals.
      if (first < categories.length && lexemes[first].reciprocalCandidate &&
          reciprocal.matches(source.nodes().get(first))) {
        end = first + 1;
      }
      if (end == 0) return phraseEnds[index] = 0;
      // A possessive token with its own phrase continues the phrase to that phrase's end.
      if (end < categories.length && (complements[end] & POSSESSIVE_SUFFIX) != 0 &&
          phraseEnds[end] > 0) {
        lastConjuncts[index] = lastConjuncts[end];
        end = phraseEnds[end];
      }
      // Coordination starts at a conjunction, or at a comma before a token with the masked bits; a
      // conjunction right after the comma is skipped.
      if (end < categories.length && ((categories[end] & CONJUNCTION) != 0 ||
          (complements[end] & COMMA) != 0 && end + 1 < categories.length &&
              (categories[end + 1] & 0x1b) != 0)) {
        int nextStart = end + 1;
        if (nextStart < categories.length && (categories[nextStart] & CONJUNCTION) != 0)
          nextStart++;
        int clause = clauseHeads[nextStart];
        // The conjunct is a separate clause after a finite verb without a finite complement before
        // an independent clause, with a conjunction and adverb before an independent clause, in a
        // comparative pair after a comma, or after a comma before a clause this conjunct is the
        // subject of.
        boolean separateClause =
            ((categories[end] & CONJUNCTION) != 0 && index > 0 &&
                ((categories[index - 1] & FINITE) != 0 &&
                    (complements[index - 1] & FINITE_COMPLEMENT) == 0 ||
                    index > 1 && (categories[index - 1] & ADVERB) != 0 &&
                        (categories[index - 2] & FINITE) != 0 &&
                        (complements[index - 2] & FINITE_COMPLEMENT) == 0) &&
                independentClause(nextStart)) ||
            ((categories[end] & CONJUNCTION) != 0 && nextStart + 1 < categories.length &&
                (categories[nextStart] & ADVERB) != 0 &&
                independentClause(nextStart + 1)) ||
            ((complements[end] & COMMA) != 0 && nextStart + 2 < categories.length &&
                (categories[nextStart] & DETERMINER) != 0 && lexemes[nextStart + 1].comparative &&
                (categories[nextStart + 2] & DETERMINER) != 0 && clauseHeads[nextStart + 2] >= 0 &&
                subjectEnds[nextStart + 2] > nextStart + 2) ||
            ((complements[end] & COMMA) != 0 && clause >= 0 &&
                subjectEnds[nextStart] >= phraseEnds[nextStart] &&
                predicateEvidence[clause] &&
                (clause == argumentEnds[nextStart] && clause > subjectEnds[nextStart] ||
                    recipientEnds[nextStart] == 0 &&
                        (clause == subjectEnds[nextStart] || clause == subjectEnds[nextStart] + 1 &&
                            lexemes[subjectEnds[nextStart]].subjectEmphasis)));
        int nominalEnd = phraseEnds[nextStart];
        // A temporal argument after a comma followed by an independent clause also separates.
        if ((complements[end] & COMMA) != 0 && temporalArgument(nextStart) &&
            independentClause(argumentEnds[nextStart]))
          separateClause = true;
        // A relative clause on the next conjunct whose continuation agrees with it separates too.
        int relative = nominalEnd > nextStart ? relativeHeads[nominalEnd - 1] : -1;
        int afterRelative = relative >= 0 ? predicateEnds[relative] : 0;
        if (afterRelative > nominalEnd && afterRelative < categories.length &&
            finiteHeads[afterRelative] >= 0 &&
            agrees(nominalEnd - 1, finiteHeads[afterRelative]))
          separateClause = true;
        // A participle, noun and preposition before a conjunction and an evidenced participle: the
        // second participle starts a new predicate.
        if (index >= 3 && nextStart + 1 < categories.length &&
            (categories[index - 1] & PREPOSITION) != 0 &&
            (categories[index - 2] & NOUN) != 0 &&
            (categories[index - 3] & PARTICIPLE) != 0 &&
            (categories[nextStart] & PARTICIPLE) != 0 && predicateEvidence[nextStart] &&
            predicateEnds[nextStart] > phraseEnds[nextStart] &&
            (categories[end] & CONJUNCTION) != 0)
          separateClause = true;
        // The phrase continues into the next conjunct only without a separation and when that
        // conjunct does not start an explicit predicate, unless it has a recipient.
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

    /**
     * A singular noun that is not a verb, or has the masked bits, or follows a determiner; 'the
     * run' counts although 'run' is also a verb.
     */
    private boolean singularSubject(int index) {
      int category = categories[index];
      return (category & SINGULAR_NOUN) != 0 && ((category & VERB) == 0 ||
        (category & 0x880000) != 0 || index > 0 && (categories[index - 1] & DETERMINER) != 0);
    }

    /**
     * Walks left over nominal-like tokens to the nearest conjunction. Example: from 'dogs' in
     * 'cats and dogs' it finds 'and' after 'cats' and returns true; 'but' returns false.
     */
    private boolean coordinatedSubject(int index) {
      for (int i = index - 1; i >= 0; i--) {
        int category = categories[i];
        if ((category & CONJUNCTION) != 0) {
          String form = lexeme(i).lowForm;
          return (form.equals("and") || form.equals("or") || form.equals("&"))
              && i > 0 && (categories[i - 1] & 0x401) != 0;
        }
        // A token with the first mask, or without any bit of the second, ends the walk.
        if ((category & 0x500020) != 0 || (category & 0x800000b) == 0) {
          return false;
        }
      }
      return false;
    }

    /**
     * Finds the finite verb of a clause with a gap: first from the subject end, otherwise the
     * finite head of the clause at index. It must follow a plural noun and have the masked bits,
     * and its predicate must end at the sentence end, a boundary or another finite predicate.
     * Relative clauses need TRANSITIVE, others ZERO_OBJECT; otherwise -1.
     */
    private int gapClauseHead(int index, boolean relative) {
      int head = subjectEnds[index] - 1;
      if ((head <= index || (categories[head - 1] & PLURAL_NOUN) == 0
          || (categories[head] & 0x8100) != 256) &&
          clauseHeads[index] >= 0) {
        int finite = finiteHeads[clauseHeads[index]];
        if (finite >= 0 && (categories[finite] & 0x8100) == 256) {
          head = finite;
        }
      }
      if (head <= index || (categories[head - 1] & PLURAL_NOUN) == 0
          || (categories[head] & 0x8100) != 256) {
        return -1;
      }
      int end = predicateEnds[head];
      if (end <= head ||
          (end < categories.length && (categories[end] & BOUNDARY) == 0 &&
              (finiteHeads[end] < 0 || !predicateEvidence[end] &&
                  (categories[finiteHeads[end]] & AUXILIARY) == 0))) {
        return -1;
      }
      return (relative ? (categories[head] & TRANSITIVE) != 0
        : (complements[head] & ZERO_OBJECT) != 0) ? head : -1;
    }

    /**
     * True when a clause with a subject starts at index and is not a nominal relative. A
     * 'do'-lemma token with both masked bits before a pronoun subject counts, as in 'do you know';
     * a pronoun before a conjunction does not.
     */
    private boolean independentClause(int index) {
      int head = clauseHeads[index];
      if (head > index && (categories[index] & 0xa0) ==
          160 && lexemes[index].hasFact(FACT_DO_LEMMA)
          && hasPos(index + 1, POS_PRP) &&
          (index == 0 || (categories[index - 1] &
              0x10000489) == 0) &&
          subjectEnds[index + 1] > index + 1) {
        return true;
      }
      if (head < 0 || subjectEnds[index] <= index ||
          (complements[index] & NOMINAL_RELATIVE) != 0) {
        return false;
      }
      if ((categories[index] & PRONOUN) != 0 && index + 1 < categories.length &&
          (categories[index + 1] & CONJUNCTION) != 0) {
        return false;
      }
      // Otherwise the clause counts when its start or finite head has both masked bits.
      int finite = finiteHeads[head];
      return (categories[index] & 0x10400) ==
          66560 || finite >= 0 &&
          (categories[finite] & 0xa0) ==
              160;
    }

    /**
     * True when a token after a preposition and before a determiner is followed by a clause whose
     * subject ends right at the head, and whose evidenced, agreeing head has an explicit argument.
     */
    private boolean nominalBeforeIndependentClause(int index) {
      if ((categories[index] & 0x801) !=
          2049 || index == 0 || index + 1 >= categories.length ||
          (categories[index - 1] & PREPOSITION) == 0 ||
          (categories[index + 1] & DETERMINER) == 0) return false;
      int head = clauseHeads[index + 1];
      return head > index + 1 && head + 1 < categories.length &&
          subjectEnds[index + 1] == head && finiteHeads[head] >= 0 &&
          predicateEvidence[head] && agrees(head - 1, finiteHeads[head]) &&
          explicitArgument(head + 1);
    }

    /**
     * Indefinite pronouns, and 'thing' after 'all', can take a modifier after them.
     */
    private boolean postpositiveIndefinite(int index) {
      return lexemes[index].indefinitePronoun || lexemes[index].thingLemma && index > 0 &&
          lexeme(index - 1).lowForm.equals("all");
    }

        /**
         * Fixed uses of 'as': 'as part of', 'as a whole', 'as much as' with no clause after it,
         * 'as of', 'as well as', and the last 'as' of 'as well as'. Each needs two tokens after
         * index.
         */
        private boolean fixedAsPreposition(int index) {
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

        /**
         * 'as' after an AS_PREDICATIVE verb and its object, or after an infinitive and such a
         * verb, before a determiner.
         */
        private boolean objectAsPredicative(int index) {
            return index > 1 && index + 1 < categories.length
                    && (categories[index] & PREPOSITION) != 0
                    && ((lexemes[index - 2].lexical & EnglishLexicalPatterns.AS_PREDICATIVE) != 0 && (categories[index - 1] & 0x409) != 0
                    || (lexemes[index - 1].lexical & EnglishLexicalPatterns.AS_PREDICATIVE) != 0 && (categories[index - 2] & INFINITIVE) != 0)
                    && (categories[index + 1] & DETERMINER) != 0;
        }

        // Decides whether the token at index opens, heads or belongs to a clause and records its span.
        private void clause(int index) {
            // Returns early without a clause for a nominal before an independent clause, or for
            // 'as' in a predicative or fixed use.
            if (nominalBeforeIndependentClause(index)) return;
            int forms = lexemes[index].forms;
            if ((forms & 1) != 0 && (objectAsPredicative(index) || fixedAsPreposition(index))) return;
            // 'as' after a noun-only token and before a subject with a determiner: a relative
            // clause on that subject ending the sentence becomes the clause, and when the clause
            // found does not end before an independent clause, 'as' is rewritten with
            // prepositionalEnds set to the subject end.
            if ((forms & 1) != 0 && index > 0 && index + 1 < categories.length
                    && (categories[index - 1] & 3) == 1
                    && !predicateEvidence[index - 1]
                    && (index <= 2 || (categories[index - 2] & TRANSITIVE) == 0)
                    && (index <= 3 || (categories[index - 3] & TRANSITIVE) == 0
                    || (categories[index - 2] & 0xa) == 0)
                    && (categories[index + 1] & DETERMINER) != 0 && subjectEnds[index + 1] > index + 1) {
                int end = subjectEnds[index + 1];
                int relative = relativeHeads[end - 1];
                if (relative == end && relative < categories.length && finiteHeads[relative] >= 0
                        && predicateEvidence[relative]
                        && predicateEnds[relative] > relative
                        && (predicateEnds[relative] == categories.length
                        || (categories[predicateEnds[relative]] & BOUNDARY) != 0)) {
                    relativeHeads[end - 1] = -1;
                    clauseHeads[index + 1] = relative;
                    clauseEnds[index + 1] = predicateEnds[relative];
                    markPredicate(relative);
                }
                int head = clauseHeads[index + 1];
                if (head > index + 1 && finiteHeads[head] >= 0 && !independentClause(clauseEnds[index + 1])) {
                    categories[index] = categories[index] & ~0x1000 | 0x100000;
                    prepositionalEnds[index] = end;
                    return;
                }
            }
            // 'after' between a noun and 'adjective noun copula adjective' becomes a three-token
            // preposition.
            if ((forms & 2) != 0 && index > 0 && index + 3 < categories.length
                    && (categories[index - 1] & NOUN) != 0
                    && (categories[index + 1] & ADJECTIVE) != 0
                    && (categories[index + 2] & 0x801) == 2049
                    && (complements[index + 3] & COPULAR) != 0
                    && adjectiveEnds[index + 4] > index + 4) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                prepositionalEnds[index] = index + 3;
                return;
            }
            // A determiner, a comparative and another determiner with a clause, as in 'the more
            // the users learn', take the second phrase's clause.
            if ((categories[index] & DETERMINER) != 0 && index + 2 < categories.length
                    && lexemes[index + 1].comparative
                    && (categories[index + 2] & DETERMINER) != 0
                    && clauseHeads[index + 2] >= 0
                    && subjectEnds[index + 2] > index + 2) {
                clauseHeads[index] = clauseHeads[index + 2];
                clauseEnds[index] = clauseEnds[index + 2];
                markClause(index + 2);
                return;
            }
            // 'as' after a past participle, before an adjective and a comma, becomes a two-token
            // preposition.
            if (index > 0 && index + 2 < categories.length && (complements[index - 1] & PAST_PARTICIPLE) != 0
                    && lexeme(index).lowForm.equals("as") && (categories[index + 1] & ADJECTIVE) != 0
                    && (complements[index + 2] & COMMA) != 0) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                prepositionalEnds[index] = index + 2;
                return;
            }
            // A temporal subordinator before a temporal adverb and an independent clause becomes a
            // two-token preposition and loses TEMPORAL_SUBORDINATOR.
            if ((complements[index] & TEMPORAL_SUBORDINATOR) != 0 && index + 2 < categories.length
                    && lexemes[index + 1].temporalAdverb && independentClause(index + 2)) {
                categories[index] = categories[index] & ~0x1000 | 0x100000;
                complements[index] &= ~TEMPORAL_SUBORDINATOR;
                prepositionalEnds[index] = index + 2;
                return;
            }
            // A WH determiner other than 'that' takes the clause after its phrase when that clause
            // is independent or its subject agrees.
            int questionEnd = phraseEnds[index];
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
            // The forms bit 0x20 is set only for 'where' and 0x40 only for 'when', so 'where'
            // after a noun, or 'when' after a temporal unit as in 'the day when', becomes a
            // relative word.
            if (index > 0 && (categories[index - 1] & NOUN) != 0
                    && ((forms & 0x20) != 0 || (forms & 0x40) != 0 && (complements[index - 1] & TEMPORAL_UNIT) != 0)) {
                complements[index] |= NOMINAL_RELATIVE;
            }
            // The forms bits test 'once', 'as' and 'so': 'once' counts only as a temporal
            // subordinator, 'as' not in 'such as' or 'as for', and 'so' only when not after a
            // comma and before an independent clause.
            boolean relative = (complements[index] & NOMINAL_RELATIVE) != 0;
            boolean subordinator = !relative && (lexemes[index].subordinator
                    && ((forms & 0x10) == 0 || (complements[index] & TEMPORAL_SUBORDINATOR) != 0)
                    && ((forms & 1) == 0
                    || (index <= 0 || !lexeme(index - 1).lowForm.equals("such"))
                    && (index + 1 >= categories.length || !lexeme(index + 1).lowForm.equals("for")))
                    || index > 0 && (forms & 4) != 0 && (complements[index - 1] & COMMA) == 0
                    && independentClause(index + 1));
            // A relative word directly after a nominal, or after a comma that follows one, is the
            // subject of its clause.
            boolean relativeSubject = relative && index > 0
                    && ((categories[index - 1] & 0x401) != 0
                    || index > 1 && (complements[index - 1] & COMMA) != 0
                    && (categories[index - 2] & 0x401) != 0);
            // The general path runs unless the token can directly head a one-word subject before
            // an agreeing finite verb; that case falls to the end of the method.
            if (!relativeSubject && ((categories[index] & 0x80010000) != -2147418112
                    || index != 0 && (categories[index - 1] & 0x101004) == 0)
                    || index + 1 >= categories.length
                    || ((categories[index + 1] & SINGULAR_FINITE) == 0 || !predicateEvidence[index + 1]
                    && (clauseHeads[index + 1] < 0 || subjectEnds[index + 1] <= index + 1
                    || finiteHeads[clauseHeads[index + 1]] < 0
                    || agrees(subjectEnds[index + 1] - 1, finiteHeads[clauseHeads[index + 1]])))
                    && (!relativeSubject || (categories[index - 1] & 0x4000400) != 67109888
                    || finiteHeads[index + 1] < 0 || !agrees(index - 1, finiteHeads[index + 1]))) {
                // For relatives and temporal subordinators, a clause with a gap is selected; a
                // temporal subordinator is then rewritten and its prepositional span cleared.
                if (relative || (complements[index] & TEMPORAL_SUBORDINATOR) != 0) {
                    int clauseStart = index + 1;
                    int head = gapClauseHead(clauseStart, relativeSubject);
                    if (head >= 0) {
                        subjectEnds[clauseStart] = head;
                        clauseHeads[clauseStart] = head;
                        clauseEnds[clauseStart] = predicateEnds[head];
                        predicateEvidence[head] = true;
                        markPredicate(head);
                        if (!relative) {
                            categories[index] = categories[index] & ~0x100000 | 0x1000;
                            prepositionalEnds[index] = 0;
                        }
                    }
                }
                int start = index + 1;
                // Handles the shape 'if possible , we ...': the adjective becomes the marked
                // clause and the following clause attaches to the subordinator.
                if (subordinator && !lexeme(index).lowForm.equals("as") && start + 2 < categories.length
                        && (categories[start] & ADJECTIVE) != 0 && (complements[start + 1] & COMMA) != 0
                        && clauseHeads[start + 2] >= 0 && subjectEnds[start + 2] > start + 2) {
                    markedClauseHeads[index] = start;
                    markedClauseEnds[index] = start + 1;
                    clauseHeads[index] = clauseHeads[start + 2];
                    clauseEnds[index] = clauseEnds[start + 2];
                    categories[index] = categories[index] & ~0x100027 | 0x1000;
                    prepositionalEnds[index] = 0;
                    markClause(start + 2);
                    return;
                }
                // A subordinator before a participle phrase that disagrees with the later finite
                // head marks only the participle phrase.
                if (subordinator && start < categories.length && (categories[start] & PARTICIPLE) != 0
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
                // A comma after the opener is skipped.
                if (start < categories.length && (complements[start] & COMMA) != 0
                        && (subordinator || relative || (categories[index] & 0x1010) != 0)) {
                    start++;
                }
                // No usable clause after the opener: the fallback patterns below decide the clause
                // for index itself.
                if (!subordinator && !relative && (categories[index] & COMPLEMENTIZER) == 0
                        || clauseHeads[start] < 0
                        || !predicateEvidence[clauseHeads[start]]
                        && (categories[clauseHeads[start]] & NOUN) != 0
                        && (!subordinator || finiteHeads[clauseHeads[start]] < 0
                        || (categories[finiteHeads[clauseHeads[start]]] & SINGULAR_FINITE) == 0
                        || subjectEnds[start] <= start
                        || !agrees(subjectEnds[start] - 1, finiteHeads[clauseHeads[start]])
                        || clauseEnds[start] >= categories.length
                        || !independentClause(clauseEnds[start]))) {
                    // A subordinator with no clause after it marks an adjunct, adjective or
                    // participle phrase instead.
                    if (subordinator && index + 1 < categories.length && clauseHeads[index + 1] < 0
                            && !lexemes[index + 1].temporalAdverb && !lexeme(index).lowForm.equals("as")) {
                        int end = Math.max(adjunctEnds[index + 1], adjectiveEnds[index + 1]);
                        if ((categories[index + 1] & PARTICIPLE) != 0 && predicateEvidence[index + 1]) {
                            end = Math.max(end, predicateEnds[index + 1]);
                        }
                        if (end > index + 1) {
                            // The head is the first token after adverbs, moved to a preposition's
                            // last nominal token.
                            int head = Math.min(modifierHead(index), end - 1);
                            if ((categories[head] & PREPOSITION) != 0) {
                                head = phraseEnds[head + 1] - 1;
                            }
                            if (head > index && head < end && (categories[head] & 0x43) != 0) {
                                markedClauseHeads[index] = head;
                                markedClauseEnds[index] = end;
                                categories[index] = categories[index] & ~0x100027 | 0x1000;
                                prepositionalEnds[index] = 0;
                                if ((categories[head] & PARTICIPLE) != 0) markPredicate(head);
                                return;
                            }
                        }
                    }
                    // Adverbs or conjunctions take the clause that starts after them.
                    int nominalEndForAdverb = phraseEnds[index];
                    if (((categories[index] & 0x100045) == 64
                            && (nominalEndForAdverb <= index || nominalEndForAdverb >= categories.length
                            || (categories[nominalEndForAdverb - 1] & PLURAL_NOUN) == 0
                            || finiteHeads[nominalEndForAdverb] < 0
                            || !predicateEvidence[nominalEndForAdverb])
                            || (categories[index] & CONJUNCTION) != 0) && clauseHeads[start] >= 0) {
                        clauseHeads[index] = clauseHeads[start];
                        clauseEnds[index] = clauseEnds[start];
                        return;
                    }
                    // 'please' before a bare verb heads that verb's clause.
                    if (lexemes[index].lowForm.equals("please") && predicateEnds[index + 1] > 0
                            && (categories[index] & ADVERB) != 0 && (categories[index + 1] & BARE_VERB) != 0) {
                        clauseHeads[index] = index + 1;
                        clauseEnds[index] = predicateEnds[index + 1];
                        markPredicate(index + 1);
                        return;
                    }
                    // A terminal adjective after a noun ends the clause search.
                    int modifier = modifierHead(index);
                    if (terminalAdjectiveModifier(index, modifier)) return;
                    // A participle at the start or after a non-nominal token may be a gerund
                    // subject, as in 'Reading books is fun', whose clause head is the finite verb
                    // after its predicate.
                    if ((categories[index] & PARTICIPLE) != 0 && (index == 0
                            || (categories[index - 1] & 0x8b) == 0
                            || hasPos(index - 1, POS_PRP_POSSESSIVE))) {
                        int end = predicate(index);
                        int object = argumentEnds[index + 1];
                        // When the predicate has no finite head, the object's end is tried
                        // instead.
                        if (finiteHeads[end] < 0 && object > index + 1 && finiteHeads[object] >= 0) end = object;
                        if (end > index + 1 && finiteHeads[end] >= 0
                                && (categories[finiteHeads[end]] & 0x8100) != 256
                                && predicateEvidence[end]
                                && (clauseHeads[end] < 0 || subjectEnds[end] <= end)
                                && ((categories[index] & NOUN) == 0 || end > phraseEnds[index]
                                || !agrees(phraseEnds[index] - 1, finiteHeads[end]))) {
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
                    // A relative clause already found on the token: the clause resumes after it
                    // when the continuation agrees.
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
                        return;
                    }
                    // A fronted prepositional phrase or temporal argument, optionally with a
                    // comma, is skipped. Example: in 'In the morning , we left' the prefix ends at
                    // the comma, so the clause of 'we' is taken.
                    int fronted = (categories[index] & PREPOSITION) != 0 ? prepositionalEnds[index]
                            : index != 0 && (complements[index - 1] & COMMA) == 0
                            || !temporalArgument(index) ? 0 : Math.max(phraseEnds[index], argumentEnds[index + 1]);
                    // After a complementizer, a comma supplement is skipped the same way.
                    int supplement = index > 0 && (categories[index - 1] & COMPLEMENTIZER) != 0 ? supplementEnds[index] : 0;
                    int prefixEnd = Math.max(fronted, supplement);
                    if (prefixEnd > index && prefixEnd < categories.length
                            && (complements[prefixEnd] & COMMA) != 0) {
                        prefixEnd++;
                    }
                    if (prefixEnd > index && clauseHeads[prefixEnd] >= 0
                            && (markedClauseHeads[prefixEnd] < 0
                            || clauseHeads[prefixEnd] != markedClauseHeads[prefixEnd])) {
                        clauseEnds[index] = clauseEnds[prefixEnd];
                        clauseHeads[index] = clauseHeads[prefixEnd];
                        return;
                    }
                    // After an inversion licensor such as 'as' or 'than', an auxiliary-like token
                    // with an argument becomes a selected predicate.
                    if (index > 0 && (complements[index - 1] & INVERSION_LICENSOR) != 0
                            && (categories[index] & 0xa0) == 160
                            && argumentEnds[index + 1] > 0) {
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                    }
                    // A participle before an evidenced singular finite token is a one-word
                    // subject.
                    if ((categories[index] & PARTICIPLE) != 0 && index + 1 < categories.length
                            && (categories[index + 1] & SINGULAR_FINITE) != 0 && predicateEvidence[index + 1]) {
                        subjectEnds[index] = index + 1;
                        clauseEnds[index] = predicateEnds[index + 1];
                        clauseHeads[index] = index + 1;
                        markPredicate(index + 1);
                    }
                    // A singular finite token after a boundary with an argument becomes a selected
                    // predicate.
                    if ((categories[index] & SINGULAR_FINITE) != 0 && argumentEnds[index + 1] > index + 1 && index > 0
                            && (categories[index - 1] & BOUNDARY) != 0) {
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                    }
                    // A token with both masked bits takes the clause after it, as an inverted
                    // auxiliary does.
                    if ((categories[index] & 0xa0) == 160
                            && clauseEnds[index + 1] > 0 && subjectEnds[index + 1] > index + 1) {
                        clauseEnds[index] = clauseEnds[index + 1];
                        clauseHeads[index] = clauseHeads[index + 1];
                        nominalExclusions[index] = true;
                        selectedPredicates[index] = true;
                        markClause(index + 1);
                        return;
                    }
                    // WH words take the clause after them, unless a subject-pronoun WH word
                    // directly precedes a finite head.
                    if ((categories[index] & WH) != 0 && clauseEnds[index + 1] > 0
                            && ((categories[index] & SUBJECT_PRONOUN) == 0 || finiteHeads[index + 1] < 0)) {
                        clauseEnds[index] = clauseEnds[index + 1];
                        clauseHeads[index] = clauseHeads[index + 1];
                        markClause(index + 1);
                        return;
                    }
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
                    if ((categories[index] & DETERMINER) != 0 && phraseEnds[index] == 0
                            && finiteHeads[index + 1] >= 0 && predicateEvidence[index + 1]
                            && lexeme(index).hasFact(FACT_NOMINAL_QUANTIFIER)) {
                        categories[index] |= 0x10600;
                    }
                    completeSubjectClause(index, relativeSubject);
                    return;
                }
                int head = clauseHeads[start];
                int subjectEnd = clauseEnds[start];
                int finiteContinuation = clauseHeads[head];
                if (!subordinator && !relativeSubject && (complements[head] & ZERO_OBJECT) != 0
                        && finiteContinuation > head && subjectEnds[head] == finiteContinuation
                        && finiteHeads[finiteContinuation] >= 0
                        && predicateEvidence[finiteContinuation]
                        && agrees(index, finiteHeads[finiteContinuation])) {
                    int[] predicateEnds = this.predicateEnds;
                    clauseEnds[start] = finiteContinuation;
                    predicateEnds[head] = finiteContinuation;
                    subjectEnd = finiteContinuation;
                }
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
                if (subordinator) completeSubordinateClause(index, start, head);
                return;
            }
            subjectEnds[index] = index + 1;
            clauseHeads[index] = index + 1;
            clauseEnds[index] = predicateEnds[index + 1];
            markPredicate(index + 1);
        }

        private void completeSubjectClause(int index, boolean relativeSubject) {
            boolean pronominal = (categories[index] & SUBJECT_PRONOUN) != 0;
            if (pronominal && index > 0 && (categories[index - 1] & PREPOSITION) != 0) {
                pronominal = (categories[index] & DETERMINER) == 0 ||
                    phraseEnds[index] <= index + 1 || ((categories[index + 1] & ADJECTIVE) == 0 ||
                    phraseEnds[index] <= index + 2) && (phraseEnds[index] >= categories.length ||
                    prepositionalEnds[phraseEnds[index]] <= 0 || !lexeme(phraseEnds[index]).lowForm.equals("of"));
            }
            if (pronominal && boundedNumeral(index) && index + 1 < categories.length &&
                !lexemes[index + 1].hasPos(POS_VBD) &&
                (categories[index + 1] & 0x8001) == 1) {
                pronominal = false;
            }
            if (pronominal && (categories[index] & DETERMINER) != 0 && index + 1 !=
                categories.length && (categories[index + 1] & NOUN) != 0 &&
                !predicateEvidence[index + 1] && ((complements[index] & SINGULAR_DETERMINER) == 0 ||
                (categories[index + 1] & SINGULAR_FINITE) == 0))
                pronominal = false;
            int subject = pronominal ? Math.max(index + 1, slashEnds[index]) : phraseEnds[index];
            int first = (categories[index] & DETERMINER) != 0 ? index + 1 : index;

            if (!pronominal && subject > index && subject + 1 < categories.length &&
                (categories[subject] & ADJECTIVE) != 0 &&
                (lexemes[subject].categories & NOUN) == 0) {
                int end = prepositionalEnds[subject + 1];
                if (end > subject + 1 && finiteHeads[end] >= 0 && (complements[finiteHeads[end]] & COPULAR) != 0 &&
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
                if ((categories[finite] & PREPOSITION) != 0 && prepositionalEnds[finite] > finite && !agrees(subject - 1, finite)) {
                    subjectEnds[index] = 0;
                    return;
                }
            }
            if (pronominal && finiteHeads[subject] >= 0 && (relativeSubject ||
                (complements[index] & SINGULAR_DETERMINER) == 0 ||
                (categories[finiteHeads[subject]] & PRESENT) == 0 ||
                lexemes[finiteHeads[subject]].hasPos(POS_VBD))) {
                clauseHeads[index] = subject;
                clauseEnds[index] = predicateEnds[subject];
                markPredicate(subject);
                return;
            }
            int antecedent = subject - 1;
            int relativeHead = antecedent >= index ? relativeHeads[antecedent] : -1;
            continuation = relativeHead >= 0 ? predicateEnds[relativeHead] : 0;
            int relativePredicate = relativeHead >= 0 ? predicateHeads[relativeHead] : -1;
            if (relativeHead >= 0 && (index == 0 || (categories[index - 1] & 0x401000) != 0) &&
                (categories[antecedent] & 0x4000004) == 0x4000000 &&
                (categories[subject] & 0x804004) == 0x4000 &&
                (complements[relativePredicate] & ZERO_OBJECT) != 0 &&
                (continuation == categories.length || (categories[continuation] & BOUNDARY) != 0)) {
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
                (categories[continuation - 1] & NOUN) != 0 &&
                (categories[continuation] & NOUN) != 0 &&
                nominalAlternatives[continuation - 1] > continuation &&
                finiteHeads[continuation + 1] >= 0 && predicateEvidence[continuation + 1] &&
                agrees(antecedent, finiteHeads[continuation + 1])) {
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
            if (relativeHead >= 0)
                return;
            boolean quantifier = index + 1 < categories.length &&
                (categories[index + 1] & PREPOSITION) != 0 &&
                (categories[index] & 0x8000408) != 0;
            int nominalEnd = quantifier ? index + 1 : ends[first];
            int alternative = nominalAlternatives[first];
            int alternativeEnd = alternative > nominalEnd ? prepositionalEnds[alternative] : 0;
            boolean overtObject = nominalEnd > index && nominalEnd + 1 < categories.length && (
                (categories[nominalEnd] & TRANSITIVE) != 0 &&
                (explicitArgument(nominalEnd + 1) || lexemes[nominalEnd + 1].directionalParticle && argumentEnds[nominalEnd + 2] > 0) ||
                (categories[nominalEnd + 1] & INFINITIVE_COMPLEMENT) != 0);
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
                (categories[nominalEnd] & PREPOSITION) != 0 &&
                subjectEnds[nominalEnd + 1] > 0 && !lexemes[index].objectOnlyPronoun) {
                int candidate = subjectEnds[nominalEnd + 1];
                int head = nominalEnd - 1;
                subjectEnds[index] = candidate;
                if (finiteHeads[candidate] >= 0 && relativeHeads[candidate - 1] != finiteHeads[candidate] &&
                    (predicateEvidence[candidate] || (categories[finiteHeads[candidate]] & NOUN) == 0 &&
                    agrees(head, finiteHeads[candidate]))) {
                    clauseEnds[index] = predicateEnds[candidate];
                    clauseHeads[index] = candidate;
                    if (index == 0 || quantifier ||
                        (categories[index] & NUMERAL) != 0 &&
                        (complements[index - 1] & COMMA) != 0) {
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
                if (index == 0)
                    markPredicate(extended);
                return;
            }
            if (subject > index && finiteHeads[subject] >= 0) {
                clauseEnds[index] = predicateEnds[subject];
                clauseHeads[index] = subject;
                if (pronominal || quotedEnds[index] > 0)
                    markPredicate(subject);
            }
            else if (subject > index && subject < categories.length && (complements[subject] & NOMINAL_RELATIVE) != 0 &&
                clauseEnds[subject] > 0 && finiteHeads[clauseEnds[subject]] >= 0 && predicateEvidence[clauseEnds[subject]]) {
                int end = clauseEnds[subject];
                clauseEnds[index] = predicateEnds[end];
                clauseHeads[index] = end;
                subjectEnds[index] = subject;
                markPredicate(end);
            }
            else if (index + 1 < categories.length && clauseEnds[index + 1] > 0 &&
                (categories[index + 1] & 0x8000003) != 0 &&
                ((categories[index] & DETERMINER) != 0 || ends[index] == ends[index + 1]) &&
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
                if (singularSubject(index) && (categories[finiteHeads[index + 1]] & SINGULAR_FINITE) != 0 &&
                    predicateEvidence[index + 1])
                    markPredicate(index + 1);
            }
            else if (hyphenEnds[index] > 0) {
                clauseEnds[index] = clauseEnds[hyphenEnds[index]];
                clauseHeads[index] = clauseHeads[hyphenEnds[index]];
            }
            else if (index + 1 < categories.length && (categories[index + 1] & 0x8000003) != 0 &&
                ((categories[index] & DETERMINER) != 0 || ends[index] == ends[index + 1])) {
                clauseEnds[index] = clauseEnds[index + 1];
                clauseHeads[index] = clauseHeads[index + 1];
                subjectEnds[index] = subjectEnds[index + 1];
            }
            if (!relativeSubject && (complements[index] & SINGULAR_DETERMINER) != 0 && clauseHeads[index] >= 0 &&
                finiteHeads[clauseHeads[index]] >= 0 &&
                (categories[finiteHeads[clauseHeads[index]]] & PRESENT) != 0) {
                clauseEnds[index] = 0;
                clauseHeads[index] = -1;
            }
        }

        private void completeSubordinateClause(int index, int start, int head) {
            markedClauseHeads[index] = head;
            markedClauseEnds[index] = clauseEnds[start];
            int continuation = predicateContinuations[head];
            int end = markedClauseEnds[index];
            if (end > head + 2 && end < categories.length && subjectEnds[end - 1] == end && clauseHeads[end - 1] == end &&
                independentClause(end - 1) &&
                ((complements[end - 2] & COMMA) != 0 ||
                (categories[end - 2] & 0x85) == 4 &&
                (complements[end - 2] & FINITE_COMPLEMENT) == 0 &&
                (complements[end] & PAST_PARTICIPLE) == 0)) {
                end -= (complements[end - 2] & COMMA) != 0 ? 2 : 1;
                predicateEnds[head] = markedClauseEnds[index] = end;
            }
            if (end > head + 2 && end < categories.length && (complements[head] &
                COPULAR) != 0 && (categories[end - 3] &
                ADJECTIVE) != 0 &&
                (categories[end - 2] & DETERMINER) != 0 &&
                clauseHeads[end - 2] == end && subjectEnds[end - 2] == end && predicateEvidence[end]) {
                continuation = end - 2;
                predicateEnds[head] = continuation;
            }
            if (continuation > head) {
                markedClauseEnds[index] = continuation;
                nominalBoundaries[continuation] = true;
            }
            categories[index] = categories[index] & ~0x100027 | 0x1000;
            prepositionalEnds[index] = 0;
            int next = markedClauseEnds[index];
            int supplementEnd = supplementEnds[next];
            if (supplementEnd > next && (prepositionalEnds[next + 1] == supplementEnd - 1 || markedClauseEnds[next + 1] == supplementEnd - 1) && (source.nodes().get(next).form().equals("–") || source.nodes().get(next).form().equals("—"))) {
                markedClauseEnds[index] = supplementEnd;
                next = supplementEnd;
            }
            else if (next >= 2 && (complements[next - 2] & COMMA) != 0 &&
                (categories[next - 1] & PARTICIPLE) != 0 &&
                (lexemes[next - 1].lexical & EnglishLexicalPatterns.UNMARKED_FINITE_COMPLEMENT) != 0 &&
                subjectEnds[next] > next && clauseHeads[next] >= 0) {
                int closing = supplementEnds[next - 2];
                if (closing > next && closing < categories.length &&
                    clauseEnds[next] == closing - 1 &&
                    independentClause(closing)) {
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
            if (next < categories.length && ((complements[next] & COMMA) != 0 ||
                separator.equals("-") || separator.equals("–") || separator.equals("—"))) {
                next++;
            }
            if (next < categories.length && quote.matches(source.nodes().get(next)))
                next++;
            int subjectPhraseEnd = phraseEnds[next];
            int infinitiveEnd = subjectPhraseEnd > next && subjectPhraseEnd < categories.length &&
                (categories[subjectPhraseEnd] & INFINITIVE) != 0 ? argumentEnds[subjectPhraseEnd] : 0;
            if (clauseHeads[next] < 0 && infinitiveEnd > subjectPhraseEnd && infinitiveEnd < categories.length &&
                (next == 0 || (categories[next - 1] & PARTICIPLE) == 0) &&
                (categories[next] & DETERMINER) != 0 &&
                (categories[subjectPhraseEnd - 1] & NOUN) != 0 &&
                finiteHeads[infinitiveEnd] >= 0 &&
                (categories[finiteHeads[infinitiveEnd]] & AUXILIARY) != 0 &&
                predicateEvidence[infinitiveEnd] &&
                agrees(subjectPhraseEnd - 1, finiteHeads[infinitiveEnd])) {
                subjectEnds[next] = infinitiveEnd;
                clauseHeads[next] = infinitiveEnd;
                clauseEnds[next] = predicateEnds[clauseHeads[next]];
            }
            if (next + 2 < categories.length && separator.equals(",") &&
                (categories[next] & BARE_VERB) != 0 &&
                (complements[next] & COPULAR) != 0 &&
                (categories[next + 1] & ADJECTIVE) != 0 &&
                (categories[next + 2] & INFINITIVE) != 0 &&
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
                (categories[next] & SUBJECT_PRONOUN) != 0 ||
                agrees(subjectEnds[next] - 1, finiteHeads[clauseHeads[next]]))) {
                clauseHeads[index] = clauseHeads[next];
                clauseEnds[index] = clauseEnds[next];
                if ((categories[next] & AUXILIARY) != 0 &&
                    subjectEnds[next + 1] > next + 1) {
                    predicateHeads[next] = predicateHeads[clauseHeads[next]];
                }
                markClause(next);
            }
            else if (next < categories.length && ((categories[next] & BARE_VERB) != 0 ||
                separator.equals(",") && (categories[next] & BARE_PREDICATE) != 0) &&
                predicateEvidence[next]) {
                clauseHeads[index] = next;
                clauseEnds[index] = predicateEnds[next];
                markPredicate(next);
            }
        }

        private boolean hasFinitePredicate(int index) {
            int finite = finiteHeads[index];
            return finite >= 0 && (predicateEvidence[index] || (categories[finite] & AUXILIARY) != 0);
        }

        private boolean pastFiniteWithComplement(int predicate) {
            int next = predicate + 1;
            return lexemes[predicate].hasPos(POS_VBD) && (lexemes[predicate].lexical & EnglishLexicalPatterns.UNMARKED_FINITE_COMPLEMENT) != 0 && next < categories.length && (categories[next] & SUBJECT_PRONOUN) != 0 && clauseHeads[next] >= 0;
        }

        private boolean agrees(int subject, int predicate) {
            return (categories[subject] & PLURAL_NOUN) != 0 ? (categories[predicate] & SINGULAR_FINITE) == 0 && predicateEvidence[predicate] && !lexemes[predicate].singularPastBe : (categories[predicate] & PRESENT) == 0 || pastFiniteWithComplement(predicate);
        }

        private void markClause(int index) {
            if (clauseHeads[index] >= 0) markPredicate(clauseHeads[index]);
        }

        private void argument(int index, Tree tree) {
            final int category = categories[index];
            if (quotedEnds[index] > 0) argumentEnds[index] = quotedEnds[index];
            // "at least" / "at most" followed by a numeral
            else if ((category & PREPOSITION) != 0 && index + 2 < categories.length && lexeme(index).lowForm.equals("at") && (lexeme(index + 1).lowForm.equals("least") || lexeme(index + 1).lowForm.equals("most")) && (categories[index + 2] & NUMERAL) != 0 && argumentEnds[index + 2] > 0) {
                argumentEnds[index] = argumentEnds[index + 2];
                argumentEvidence[index] = true;
            } else if ((category & ARGUMENT_START) != 0 && placeholder.matches(tree.nodes().get(index))) argumentEnds[index] = index + 3;
            else if ((category & SUBJECT_PRONOUN) != 0 && prepositionalEnds[index + 1] > 0 && partitivePronoun.matches(tree.nodes().get(index))) {
                categories[index] = category & 0x7fffefff | 0x400 | 0x200;
                argumentEnds[index] = prepositionalEnds[index + 1];
            } else if ((complements[index] & PREDETERMINER) == 0 && (prepositionalEnds[index + 1] <= 0 || !partitivePronoun.matches(tree.nodes().get(index)) || !lexeme(index).hasFact(FACT_NOMINAL_QUANTIFIER))) {
                if (phraseEnds[index] == 0 && lexeme(index).hasFact(FACT_NOMINAL_QUANTIFIER)) {
                    argumentEnds[index] = index + 1;
                    argumentEvidence[index] = true;
                } else if (phraseEnds[index] == 0 && adjectiveEnds[index + 1] == 0 && lexeme(index).hasFact(FACT_COMPARATIVE_DEGREE)) {
                    argumentEnds[index] = index + 1;
                    argumentEvidence[index] = true;
                } else if (transparentArgument(index) && argumentEnds[index + 1] > 0 && (clauseHeads[index + 1] < 0 || (categories[index + 1] & NUMERAL) != 0 && lexeme(index).hasFact(FACT_CARDINAL_MODIFIER))) {
                    argumentEnds[index] = argumentEnds[index + 1];
                    argumentEvidence[index] = explicitArgument(index + 1);
                } else if ((category & INFINITIVE) != 0 && index + 1 < categories.length && (categories[index + 1] & 0x40200000) != 0) {
                    argumentEnds[index] = predicateEnds[index + 1];
                    if (argumentEnds[index] > 0) markPredicate(index + 1);
                    if (index > 0 && lexeme(index - 1).hasFact(FACT_INFINITIVE_COMPLEMENT_VERB)) categories[index] |= INFINITIVE_COMPLEMENT;
                } else if ((category & COMPLEMENTIZER) != 0 && (clauseEnds[index] > 0 || clauseEnds[index + 1] > 0)) {
                    final int clause = clauseHeads[index] >= 0 ? index : index + 1;
                    argumentEnds[index] = markedClauseEnds[index] > 0 ? markedClauseEnds[index] : clauseEnds[clause];
                    markPredicate(markedClauseHeads[index] >= 0 ? markedClauseHeads[index] : clauseHeads[clause]);
                }
                else if ((category & WH) != 0 && clauseEnds[index] > 0) argumentEnds[index] = clauseEnds[index];
                else if ((category & WH) != 0 && index + 1 < categories.length && (categories[index + 1] & INFINITIVE) != 0 && argumentEnds[index + 1] > 0) argumentEnds[index] = argumentEnds[index + 1];
                else if ((category & PRONOUN) != 0) {
                    argumentEnds[index] = index > 0 && (categories[index - 1] & VERB) != 0 && lexemes[index].objectOnlyPronoun && (category & DETERMINER) != 0 && phraseEnds[index] > index + 1 ? phraseEnds[index] : boundedNumeral(index) && index + 1 < categories.length && !lexemes[index + 1].hasPos(POS_VBD) && phraseEnds[index] > index + 1 ? phraseEnds[index] : Math.max(index + 1, slashEnds[index]);
                }
                else if ((category & NUMERAL) != 0) {
                    argumentEnds[index] = Math.max(phraseEnds[index], index + 1 < categories.length && (categories[index + 1] & NUMERAL) != 0 ? argumentEnds[index + 1] : index + 1);
                }
                else if ((category & PARTICIPLE) == 0 && (complements[index] & PAST_PARTICIPLE) == 0) {
                    if (opaqueEnds[index] > 0) {
                        argumentEnds[index] = phraseEnds[index];
                    }
                    else if ((category & OPAQUE_NAME) != 0) {
                        argumentEnds[index] = index > 0 && index + 2 < categories.length && (categories[index - 1] & 0x2000800) == 0x2000800 && (categories[index + 1] & 0x800002) == 0x800002 && (complements[index + 2] & COMMA) != 0 ? index + 2 : index > 1 && (categories[index - 1] & TRANSITIVE) != 0 && (categories[index - 2] & INFINITIVE) != 0 && index + 1 < categories.length && (categories[index + 1] & CAPITALIZED) != 0 && phraseEnds[index] > index + 1 ? phraseEnds[index] : index + 1;
                    }
                    else if ((category & DOTTED_IDENTIFIER) != 0) argumentEnds[index] = Math.max(index + 2, phraseEnds[index + 1]);
                    else argumentEnds[index] = phraseEnds[index];
                }
                else {
                    argumentEnds[index] = Math.max(phraseEnds[index], predicate(index));
                    if (predicateEvidence[index] && (preferredVerbs[index] || (category & 3) == 0 || predicateEnds[index] > phraseEnds[index])) markPredicate(index);
                }
            } else {
                if ((complements[index] & PREDETERMINER) == 0) categories[index] |= 0x600;
                argumentEnds[index] = Math.max(index + 1, Math.max(argumentEnds[index + 1], prepositionalEnds[index + 1]));
            }
            int end = argumentEnds[index];
            if ((complements[index] & RELATIVE_TIME) != 0 && index + 3 < categories.length && (complements[index + 2] & COMMA) != 0 && (categories[index + 3] & PARTICIPLE) != 0 && predicateEvidence[index + 3]) end = index + 2;
            if (end > index && end < categories.length) {
                final int relative = relativeHeads[end - 1];
                if (relative >= end && predicateEnds[relative] > end) end = predicateEnds[relative];
                else if (adjectiveEnds[end] > end && postpositiveIndefinite(end - 1)) end = adjectiveEnds[end];
            }
            if (end > 0 && prepositionalEnds[end] > 0) {
                clauseContinuations[index] = clauseContinuations[end];
                end = prepositionalEnds[end];
            }
            if (end > index && end < categories.length && (complements[end] & NOMINAL_RELATIVE) != 0 && clauseEnds[end] > 0) {
                markClause(end);
                end = clauseEnds[end];
            }
            argumentEnds[index] = end;
        }

        private void argumentList(int index) {
            int end = markedClauseEnds[index] > index ? markedClauseEnds[index] : argumentEnds[index];
            final int clause = clauseHeads[index];
            if (subjectEnds[index] > index && clause >= subjectEnds[index] && finiteHeads[clause] >= 0 && predicateEvidence[clause]) end = Math.max(end, clauseEnds[index]);
            if (end <= index) return;
            argumentListEnds[index] = end;
            if (end == categories.length) return;

            int next = end;
            boolean coordinated = false;
            if ((complements[next] & COMMA) != 0) next++;
            // an ellipsis "..." before the next list item
            else if (end + 3 < categories.length && source.nodes().get(end).form().equals(".") && source.nodes().get(end + 1).form().equals(".") && source.nodes().get(end + 2).form().equals(".") && (categories[end + 3] & CONJUNCTION) != 0) next += 3;
            else if ((categories[next] & CONJUNCTION) == 0) return;

            if (next < categories.length && (categories[next] & CONJUNCTION) != 0) {
                coordinated = true;
                next++;
            }
            if (argumentListEnds[next] > next) {
                argumentListNext[index] = next;
                argumentListEnds[index] = argumentListEnds[next];
                coordinatedArgumentLists[index] = coordinated || coordinatedArgumentLists[next];
            }
        }

        private boolean temporalArgument(int index) {
            final int end = phraseEnds[index];
            return end > index && (complements[end - 1] & TEMPORAL_UNIT) != 0 && lexeme(index).hasFact(FACT_FREQUENCY_DETERMINER) || index + 2 < categories.length && (complements[index] & TEMPORAL_UNIT) != 0 && (categories[index + 1] & CONJUNCTION) != 0 && (complements[index + 2] & TEMPORAL_UNIT) != 0;
        }

        private void adjunct(int index, Tree tree) {
            final int category = categories[index];
            if (index + 1 < categories.length && enumerationTail(index + 1) && (index + 2 == categories.length || (categories[index + 2] & BOUNDARY) != 0 || independentClause(index + 2))) {
                adjunctEnds[index] = index + 2;
            } else {
                if (lexeme(index).lowForm.equals("then") || ((category & ADVERB) != 0 && subjectEnds[index + 1] > index + 1 && lexeme(index).hasFact(FACT_SENTENTIAL_ADVERB))) {
                    if (clauseHeads[index + 1] >= 0) return;
                }
                if (markedClauseEnds[index] > 0) adjunctEnds[index] = markedClauseEnds[index];
                else if ((complements[index] & REPEATED_NOUN_ADJUNCT) != 0) adjunctEnds[index] = index + 3;
                else if (temporalArgument(index)) adjunctEnds[index] = argumentEnds[index];
                else if ((category & ADVERB) != 0 && (index == 0 || (categories[index - 1] & DETERMINER) == 0) && (index + 1 == categories.length || (categories[index + 1] & BOUNDARY) != 0 || ((categories[index + 1] & CONJUNCTION) != 0 && index + 2 < categories.length && nominalExclusions[index + 2] && adjunctEnds[index + 2] > index + 2)) && lexeme(index).hasFact(FACT_FREQUENCY_ADVERB)) {
                    nominalExclusions[index] = true;
                    adjunctEnds[index] = index + 1;
                }
                else if ((category & ADVERB) != 0 && hyphenEnds[index] > 0) adjunctEnds[index] = hyphenEnds[index];
                else if ((category & ADVERB) != 0 && (category & SUBJECT_PRONOUN) == 0 && ((category & 0x100005) == 0 || ((category & PREPOSITION) != 0 && prepositionalEnds[index] == 0) || hasPos(index, POS_RBR) || adjunctEnds[index + 1] > 0)) {
                    adjunctEnds[index] = Math.max(index + 1, adjunctEnds[index + 1]);
                    if (index + 1 < categories.length && nominalExclusions[index + 1] && adjunctEnds[index + 1] > index + 1) nominalExclusions[index] = true;
                }
                else if (index + 2 < categories.length && argumentEnds[index + 2] > 0 && comparativeAdjunct.matches(tree.nodes().get(index))) adjunctEnds[index] = argumentEnds[index + 2];
                else if (clauseEnds[index + 1] > 0 && ((lexemes[index].forms & 1) == 0 || !objectAsPredicative(index)) && ((category & WH) != 0 || (complements[index] & TEMPORAL_SUBORDINATOR) != 0 || (hasPos(index, POS_CC) && (category & CONJUNCTION) == 0))) adjunctEnds[index] = clauseEnds[index + 1];
                else if (prepositionalEnds[index] > 0) adjunctEnds[index] = prepositionalEnds[index];
            }

            final int end = adjunctEnds[index];
            if (end > index && end < categories.length && (categories[end] & CONJUNCTION) != 0 && adjunctEnds[end + 1] > end + 1 && (end + 2 >= categories.length || (categories[end + 1] & ADVERB) == 0 || !independentClause(end + 2))) adjunctEnds[index] = adjunctEnds[end + 1];
            if (end > index && end < categories.length && adjunctEnds[end] > end) adjunctEnds[index] = adjunctEnds[end];
        }

        private void adjective(int index) {
            if ((categories[index] & NUMERAL) != 0 && index + 1 < categories.length && lexemes[index + 1].comparative && adjectiveEnds[index + 1] > 0) adjectiveEnds[index] = adjectiveEnds[index + 1];
            else if ((categories[index] & ADVERB) == 0 && (!source.nodes().get(index).hasForm("all") || (categories[index] & DETERMINER) == 0 || ends[index + 1] != 0) || adjectiveEnds[index + 1] <= 0) {
                if ((categories[index] & ADJECTIVE) != 0) {
                    final int next = index + 1;
                    int end = Math.max(next, adjunctEnds[next]);
                    if ((lexemes[index].lexical & EnglishLexicalPatterns.ADJECTIVAL_FINITE_COMPLEMENT) != 0 && index > 0 && ((complements[index - 1] & COPULAR) != 0 || (index > 1 && (categories[index - 1] & ADVERB) != 0 && (complements[index - 2] & COPULAR) != 0)) && next < categories.length && independentClause(next)) end = Math.max(end, clauseEnds[next]);
                    if ((complements[index] & GERUND_COMPLEMENT) != 0 && next < categories.length && (categories[next] & PARTICIPLE) != 0) end = Math.max(end, predicateEnds[next]);
                    if (next < categories.length && (categories[next] & INFINITIVE) != 0 && argumentEnds[next] > 0) end = Math.max(end, argumentEnds[next]);

                    if (end < categories.length && ((categories[end] & CONJUNCTION) != 0 || (complements[end] & COMMA) != 0)) {
                        int nextAdjective = end + 1;
                        if (nextAdjective < categories.length && (categories[nextAdjective] & CONJUNCTION) != 0) nextAdjective++;
                        if (adjectiveEnds[nextAdjective] > 0 && !(index > 0 && (complements[index - 1] & COPULAR) != 0 && (categories[end] & CONJUNCTION) != 0 && independentClause(nextAdjective)) && !((categories[nextAdjective] & ADVERB) != 0 && predicateEvidence[nextAdjective] && predicateEnds[nextAdjective] > adjectiveEnds[nextAdjective])) end = adjectiveEnds[nextAdjective];
                    }
                    adjectiveEnds[index] = end;
                }
            } else adjectiveEnds[index] = adjectiveEnds[index + 1];
        }

        private boolean explicitPredicate(int index) {
            return index + 1 < categories.length && predicateEnds[index] > index + 1 && (categories[index] & 0x40208100) != 0 && (predicateEvidence[index] || (categories[index] & TRANSITIVE) != 0);
        }

        private int objectBareHead(int index) {
            if ((complements[index] & OBJECT_BARE_COMPLEMENT) == 0) return -1;

            int next = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
            int nested = objectBareHeads[next] > 0 ? objectBareHeads[next] : clauseHeads[next];
            final int objectEnd = phraseEnds[next];
            int participle = objectEnd;
            if (participle > next && participle + 1 < categories.length && (categories[participle] & ADVERB) != 0 && (categories[participle + 1] & PARTICIPLE) != 0) participle++;
            if (participle > next && participle < categories.length && (categories[participle] & PARTICIPLE) != 0 && predicateEnds[participle] > participle && lexeme(index).hasFact(FACT_PERCEPTION_VERB)) return participle;

            final int extended = objectEnd > next ? prepositionalEnds[objectEnd] : 0;
            if (extended > objectEnd && objectEnd + 1 < categories.length && objectBareHeads[objectEnd + 1] > objectEnd && objectBareHeads[objectEnd + 1] < extended && predicateEvidence[objectBareHeads[objectEnd + 1]] && explicitArgument(objectBareHeads[objectEnd + 1] + 1)) nested = objectBareHeads[objectEnd + 1];
            if (extended > objectEnd && extended < categories.length && (categories[extended] & 0x40200000) != 0 && predicateEnds[extended] > 0) nested = extended;
            return nested >= 0 && ((categories[nested] & NOUN) == 0 || predicateEvidence[nested] || argumentEnds[next] >= predicateEnds[nested] || (categories[nested - 1] & PLURAL_NOUN) != 0 || !lexeme(index).hasFact(FACT_PERCEPTION_VERB)) && ((categories[nested] & 0x40200000) != 0 || (nested == next + 1 && (categories[next] & PRONOUN) != 0 && lexemes[nested].initialVerb && (categories[nested] & 0x181) == 0x100)) && predicateEnds[nested] > 0 ? nested : -1;
        }

        // Selects the predicate starting at start and every predicate coordinated with it.
        private void markPredicate(int start) {
            int coordinatedStart = start;
            while (coordinatedStart >= 0 && predicateEnds[coordinatedStart] > 0 && !selectedPredicates[coordinatedStart]) {
                selectedPredicates[coordinatedStart] = true;
                nominalExclusions[finiteHeads[coordinatedStart] >= 0 ? finiteHeads[coordinatedStart] : coordinatedStart] = true;
                coordinatedStart = predicateConjunctions[coordinatedStart];
            }
        }

        private boolean explicitArgument(int index) {
            return argumentEnds[index] > 0 && (argumentEvidence[index] || (categories[index] & 0x80003200) != 0
                    || quotedEnds[index] > 0 || (complements[index] & PREDETERMINER) != 0
                    || (categories[index] & INFINITIVE_COMPLEMENT) != 0 || hyphenEnds[index] > 0 || (categories[index] & ADJECTIVE) != 0
                    && ends[index] > index && ((categories[ends[index] - 1] & PLURAL_NOUN) != 0
                    || (complements[ends[index] - 1] & MASS_NOUN) != 0
                    || ends[index] > index + 1 && (categories[ends[index] - 1] & 5) == 1));
        }

        private boolean transparentArgument(int index) {
            return (categories[index] & ADVERB) != 0 && (categories[index] & 0x100005) == 0 && phraseEnds[index] == 0;
        }

        // Returns the end of the predicate starting at index, or 0 if there is none; results are cached in predicateEnds.
        private int predicate(int index) {
            if (predicateEnds[index] >= 0) {
                return predicateEnds[index];
            }
            if (index > 0 && (categories[index - 1] & TIGHT_HYPHEN) != 0) {
                predicateEnds[index] = 0;
                return 0;
            }
            int category = categories[index];
            if (nominalBeforeIndependentClause(index)) {
                predicateEnds[index] = 0;
                return 0;
            }
            boolean modalProgressivePrefix = (complements[index] & PASSIVE_AUXILIARY) != 0 && index > 0
                    && index + 1 < categories.length && (categories[index + 1] & PARTICIPLE) != 0
                    && (categories[index - 1] & SUBJECT_PRONOUN) != 0;
            int predicateEnd;
            if ((category & 0xc0) != 0 && (category & SUBJECT_PRONOUN) == 0 && predicate(index + 1) > 0
                    && (!independentClause(index + 1) || (complements[index] & PASSIVE_AUXILIARY) != 0
                    && (complements[index + 1] & PAST_PARTICIPLE) != 0 && index + 2 < categories.length
                    && (complements[index + 2] & COMMA) != 0 && subjectEnds[index + 1] > index + 2
                    || modalProgressivePrefix || index > 0 && (complements[index - 1] & PASSIVE_AUXILIARY) != 0
                    && (category & 0x100045) == 64 && (categories[index + 1] & PARTICIPLE) != 0
                    && predicateEvidence[index + 1]) && ((category & ADVERB) != 0 || (categories[index + 1] & 0xa0) != 160
                    || (categories[index + 1] & 0x200800) != 0 || (complements[index + 1] & PAST_PARTICIPLE) != 0) && ((category
                    & ADVERB) != 0 || (categories[index + 1] & NOUN) == 0 || (categories[index + 1] & BARE_VERB) != 0
                    && (predicateEvidence[index + 1] || objectGaps[index + 1]))) {
                predicateEnd = predicateEnds[index + 1];
                predicateHeads[index] = predicateHeads[index + 1];
                predicateContinuations[index] = predicateContinuations[index + 1];
                predicateConjunctions[index] = predicateConjunctions[index + 1];
                finiteHeads[index] = (category & FINITE) != 0 ? index : finiteHeads[index + 1];
                predicateEvidence[index] = predicateEvidence[index + 1] || (category & AUXILIARY) != 0;
                int predicateHead = predicateHeads[index + 1];
                objectGaps[index] = objectGaps[index + 1]
                        && ((complements[index] & PASSIVE_AUXILIARY) == 0 || (complements[predicateHead] & PAST_PARTICIPLE) == 0 || infinitiveGap(predicateEnd));
            } else if ((category & 0x24) != 0) {
                predicateEnd = recognizeVerbPredicate(index, category);
            } else {
                predicateEnds[index] = 0;
                return 0;
            }

            if ((category & ADVERB) != 0 && index + 1 < categories.length
                    && (categories[index + 1] & 0x40200000) != 0) {
                categories[index] |= BARE_PREDICATE;
            }
            if (predicateEnd < categories.length && (complements[predicateEnd] & PARTICLE) != 0
                    && (category & TRANSITIVE) != 0
                    && (categories[predicateEnd] & ADVERB) != 0
                    && argumentEnds[predicateEnd + 1] > 0) {
                predicateEvidence[index] = true;
                predicateEnd = argumentEnds[predicateEnd + 1];
            }
            if (predicateEnd < categories.length && (complements[predicateEnd] & PARTICLE) != 0
                    && (predicateEnd == index + 1 || predicateEvidence[index] || (complements[index] & ZERO_OBJECT) != 0)
                    && (predicateEnd + 1 == categories.length || argumentEnds[predicateEnd + 1] == 0)) {
                predicateEvidence[index] = true;
                predicateEnd++;
            }
            if (predicateEnd < categories.length && (categories[predicateEnd] & INFINITIVE) != 0
                    && argumentEnds[predicateEnd] > 0
                    && (lexemes[index].lexical & EnglishLexicalPatterns.OBJECT_INFINITIVE) != 0) {
                selectedObjectPredicates[index] = predicateEnd + 1;
                markPredicate(predicateEnd + 1);
                predicateEnd = argumentEnds[predicateEnd];
                predicateEvidence[index] = true;
            }
            if (predicateEnd == index + 1 && predicateEnd < categories.length
                    && (categories[predicateEnd] & INFINITIVE) != 0
                    && (predicateEnd + 1 == categories.length || (categories[predicateEnd + 1] & BOUNDARY) != 0)
                    && lexeme(index).hasFact(FACT_INFINITIVE_COMPLEMENT_VERB)) {
                predicateEnd++;
                predicateEvidence[index] = true;
            }
            if ((complements[index] & ZERO_OBJECT) != 0
                    && index + 2 < categories.length
                    && (categories[index + 1] & CONJUNCTION) != 0
                    && independentClause(index + 2)) {
                predicateEvidence[index] = true;
            }
            if ((complements[index] & ZERO_OBJECT) != 0
                    && index + 1 < categories.length
                    && (categories[index + 1] & ADVERB) != 0
                    && (categories[index + 1] & 0x100007) == 0) {
                predicateEvidence[index] = true;
            }
            if ((complements[index] & ZERO_OBJECT) != 0
                    && index + 1 < categories.length
                    && (categories[index + 1] & INFINITIVE) != 0
                    && argumentEnds[index + 1] > 0) {
                predicateEvidence[index] = true;
            }
            if (index + 1 < categories.length
                    && (categories[index + 1] & INFINITIVE) != 0
                    && argumentEnds[index + 1] > 0) {
                objectGaps[index] = objectGaps[index] || objectGaps[index + 2];
            }
            int supplementEnd = supplementEnds[index + 1];
            if (supplementEnd > index + 1 && supplementEnd < categories.length
                    && (complements[index + 1] & COMMA) != 0
                    && (index + 2 >= categories.length
                    || subjectEnds[index + 2] <= index + 2
                    || clauseHeads[index + 2] < 0
                    || clauseHeads[index + 2] >= supplementEnd
                    || !predicateEvidence[clauseHeads[index + 2]]
                    || clauseEnds[index + 2] < supplementEnd)
                    && (category & TRANSITIVE) != 0
                    && argumentEnds[supplementEnd] > 0) {
                predicateEnd = Math.max(predicateEnd, argumentEnds[supplementEnd]);
                predicateEvidence[index] = true;
            }
            if ((category & AUXILIARY) != 0 && index + 1 < categories.length) {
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
            if ((complements[index] & ZERO_OBJECT) != 0
                    && index + 1 < categories.length
                    && adjunctEnds[index + 1] > 0
                    && clauseEnds[index + 2] > 0) {
                predicateEnd = Math.max(predicateEnd, adjunctEnds[index + 1]);
                predicateEvidence[index] = true;
            }
            if ((complements[index] & ZERO_OBJECT) != 0
                    && (category & PARTICIPLE) != 0
                    && finiteHeads[index + 1] >= 0
                    && predicateEvidence[index + 1]) {
                predicateEnd = index + 1;
                predicateEvidence[index] = true;
            }
            if (adjunctEnds[predicateEnd] > 0) {
                if (clauseContinuations[predicateEnd] > 0) {
                    predicateContinuations[index] = clauseContinuations[predicateEnd];
                }
                predicateEvidence[index] = predicateEvidence[index]
                        || prepositionalEnds[predicateEnd] > 0
                        && EnglishLexicalPatterns.allowsPrepositionalComplement(source.nodes().get(index),
                        source.nodes().get(predicateEnd));
                predicateEnd = adjunctEnds[predicateEnd];
                predicateEvidence[index] = predicateEvidence[index]
                        || (complements[index] & ZERO_OBJECT) != 0;
            }
            if (predicateEnd + 2 < categories.length
                    && (categories[predicateEnd] & CONJUNCTION) != 0
                    && lexeme(predicateEnd + 1).lowForm.equals("so")
                    && lexeme(predicateEnd + 2).lowForm.equals("on")
                    && adjunctEnds[predicateEnd + 1] == predicateEnd + 3) {
                predicateEnd += 3;
            }
            if (predicateEnd + 2 < categories.length
                    && (categories[predicateEnd] & CONJUNCTION) != 0
                    && lexeme(predicateEnd).lowForm.equals("but")
                    && lexeme(predicateEnd + 1).lowForm.equals("also")
                    && !independentClause(predicateEnd + 2)
                    && argumentEnds[predicateEnd + 1] > predicateEnd + 2) {
                predicateEnd = argumentEnds[predicateEnd + 1];
            }
            int quotedEnd = predicateEnd < categories.length && (complements[predicateEnd] & COMMA) != 0 ? predicateEnd + 1 : predicateEnd;
            int passivePrepositionalEnd = (complements[index] & FINITE_COMPLEMENT) != 0 && index + 1 < categories.length
                    && (categories[index + 1] & PREPOSITION) != 0 ? phraseEnds[index + 2] : 0;
            int verbPrepositionalEnd = (complements[index] & FINITE_COMPLEMENT) != 0 && index + 1 < categories.length
                    ? prepositionalEnds[index + 1] : 0;
            if (verbPrepositionalEnd > index + 2
                    && verbPrepositionalEnd + 1 < categories.length
                    && (categories[verbPrepositionalEnd] & COMPLEMENTIZER) != 0
                    && quotedEnds[verbPrepositionalEnd + 1] > 0) {
                predicateEnd = Math.max(predicateEnd, quotedEnds[verbPrepositionalEnd + 1]);
                predicateEvidence[index] = true;
            }
            boolean passiveClausalObject = passivePrepositionalEnd > index + 2
                    && passivePrepositionalEnd < categories.length
                    && (categories[passivePrepositionalEnd] & COMPLEMENTIZER) != 0
                    && clauseHeads[passivePrepositionalEnd] > passivePrepositionalEnd
                    && subjectEnds[passivePrepositionalEnd + 1] > passivePrepositionalEnd + 1
                    && !objectGaps[clauseHeads[passivePrepositionalEnd]];
            if (passiveClausalObject) {
                quotedEnd = passivePrepositionalEnd;
            }
            if ((complements[index] & FINITE_COMPLEMENT) != 0
                    && ((complements[index] & DITRANSITIVE) != 0 || passiveClausalObject)
                    && quotedEnd < categories.length
                    && (categories[quotedEnd] & 0x80001000) != 0) {
                int selectedClauseStart = markedClauseHeads[quotedEnd] >= 0
                        ? markedClauseHeads[quotedEnd] : clauseHeads[quotedEnd];
                int selectedClauseEnd = markedClauseHeads[quotedEnd] >= 0
                        ? markedClauseEnds[quotedEnd] : clauseEnds[quotedEnd];
                if (selectedClauseStart >= quotedEnd
                        && finiteHeads[selectedClauseStart] >= 0
                        && predicateEvidence[selectedClauseStart]
                        && selectedClauseEnd > quotedEnd) {
                    clauseHeads[quotedEnd] = selectedClauseStart;
                    clauseEnds[quotedEnd] = selectedClauseEnd;
                    if (passiveClausalObject) {
                        complements[quotedEnd] &= ~NOMINAL_RELATIVE;
                    }
                    markPredicate(selectedClauseStart);
                    predicateEnd = Math.max(predicateEnd, selectedClauseEnd);
                    predicateEvidence[index] = true;
                    objectGaps[index] = objectGaps[index]
                            && (complements[index] & DITRANSITIVE) != 0;
                }
            }

            int nominalStart = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
            if ((lexemes[index].lexical & EnglishLexicalPatterns.TOPIC_SPEECH_VERB) != 0
                    && nominalStart + 1 < categories.length
                    && lexeme(nominalStart).lowForm.equals("about")
                    && !lexemes[nominalStart + 1].subordinator
                    && prepositionalEnds[nominalStart] > nominalStart + 1
                    && prepositionalEnds[nominalStart] == predicateEnd) {
                objectGaps[index] = false;
            }
            if ((complements[index] & FINITE_COMPLEMENT) != 0
                    && nominalStart < categories.length
                    && (categories[nominalStart] & 0x80001000) != 0
                    && coordinatedArgumentLists.length > 0
                    && coordinatedArgumentLists[nominalStart]) {
                selectedArgumentLists[index] = nominalStart;
                predicateEnd = Math.max(predicateEnd, argumentListEnds[nominalStart]);
                predicateEvidence[index] = true;
            }
            if (!modalProgressivePrefix
                    && (complements[index] & 0x42) == 0
                    && nominalStart < categories.length
                    && ((category & TRANSITIVE) == 0
                    || !predicateEvidence[index]
                    || index > 0
                    && (complements[index - 1] & PASSIVE_AUXILIARY) != 0
                    && (complements[index] & PAST_PARTICIPLE) != 0
                    || (categories[nominalStart] & SUBJECT_PRONOUN) != 0
                    && clauseHeads[nominalStart] >= 0
                    && finiteHeads[clauseHeads[nominalStart]] >= 0
                    && (categories[finiteHeads[clauseHeads[nominalStart]]] & AUXILIARY) != 0)
                    && independentClause(nominalStart)
                    && !temporalArgument(nominalStart)
                    && (nominalStart + 1 >= categories.length
                    || (category & TRANSITIVE) == 0
                    || (categories[nominalStart] & PRONOUN) == 0
                    || (complements[nominalStart + 1] & PARTICLE) == 0)
                    && (index <= 1
                    || (categories[index] & BARE_VERB) == 0
                    || (categories[index - 1] & ADVERB) == 0
                    || (complements[index - 2] & COMMA) == 0
                    || (categories[nominalStart] & PRONOUN) == 0
                    || nominalStart + 1 >= categories.length
                    || (categories[nominalStart + 1] & PREPOSITION) == 0)
                    && (predicateEvidence[clauseHeads[nominalStart]]
                    || finiteHeads[clauseHeads[nominalStart]] >= 0
                    && (categories[finiteHeads[clauseHeads[nominalStart]]] & AUXILIARY) != 0)) {
                predicateEnd = nominalStart;
            }
            predicateEnd = extendPredicateCoordination(index, category, predicateEnd);
            if ((complements[index] & ZERO_OBJECT) != 0
                    && (predicateEnd == index + 1 || predicateConjunctions[index] >= 0)
                    && (predicateEnd == categories.length || (categories[predicateEnd] & 0x400010) != 0)) {
                predicateEvidence[index] = true;
            }
            predicateEnds[index] = predicateEnd;
            return predicateEnd;
        }

    private int recognizeVerbPredicate(int index, int category){
      var verbEnd = hyphenEnds[index] > 0 ? hyphenEnds[index] : index + 1;
      if((complements[index] & COPULAR) != 0
          && verbEnd < categories.length
          && (lexemes[verbEnd].lateCategories & SUBJECT_PRONOUN) != 0)
        verbEnd++;
      var predicativeHave = (lexemes[index].lexical & EnglishLexicalPatterns.HAVE_PREDICATIVE_ADJECTIVE) != 0;
      var intransitivePredicate = (lexemes[index].lexical & EnglishLexicalPatterns.INTRANSITIVE_ONLY) != 0;
      var attributiveIntransitiveTarget = intransitivePredicate && verbEnd < categories.length
          && (categories[verbEnd] & SINGULAR_FINITE) != 0
          && predicateEvidence[verbEnd];
      var purposeIntransitiveTarget = intransitivePredicate && verbEnd < categories.length
          && (categories[verbEnd] & 0x10100000) == 1048576
          && prepositionalEnds[verbEnd] > verbEnd;
      var canOmitObject = attributiveIntransitiveTarget || purposeIntransitiveTarget;
      var end = attributiveIntransitiveTarget ? verbEnd : Math.max(verbEnd, argumentEnds[verbEnd]);
      predicateContinuations[index] = clauseContinuations[verbEnd];
      predicateHeads[index] = index;
      predicateEvidence[index] = canOmitObject
          || verbEnd < categories.length && explicitArgument(verbEnd) && (
          (categories[verbEnd] & 0x80001000) == 0 ||
          (complements[index] & FINITE_COMPLEMENT) != 0
      );
      if(preferredVerbs[index] && argumentEnds[verbEnd] > 0
          && (category & 0x820) != 0
          && (index == 0 || (categories[index - 1] & DETERMINER) == 0))
        predicateEvidence[index] = true;
      objectGaps[index] = (category & TRANSITIVE) != 0
          || lexemes[index].finiteAuxiliary && (category & AUXILIARY) != 0
              && (verbEnd >= categories.length || !lexeme(verbEnd).lowForm.equals("so"))
              && (index <= 1 || !lexemes[index - 2].subordinator)
          ? temporalArgument(verbEnd) || verbEnd < categories.length && (complements[verbEnd] & RELATIVE_TIME) != 0
              || verbEnd < categories.length && lexemes[verbEnd].temporalAdverb
              || verbEnd < categories.length && markedClauseEnds[verbEnd] > verbEnd && ((complements[verbEnd] & TEMPORAL_SUBORDINATOR) != 0
                  && !lexeme(verbEnd).lowForm.equals("as") || lexeme(verbEnd).lowForm.equals("when"))
              || verbEnd < categories.length && (complements[verbEnd] & PARTICLE) != 0 && argumentEnds[verbEnd + 1] == 0
              || argumentEnds[verbEnd] == 0 && (verbEnd == categories.length || predicativeHave && adjectiveEnds[verbEnd] > verbEnd
              || adjunctEnds[verbEnd] > verbEnd && transparentArgument(verbEnd)
              || (categories[verbEnd] & 0x500010) != 0
              || ((complements[verbEnd] & PARTICLE) == 0 && hasFinitePredicate(verbEnd)))
          || verbEnd < categories.length && (categories[verbEnd] & INFINITIVE) != 0
          && argumentEnds[verbEnd] > 0 && lexemes[index].hasFact(FACT_OBJECT_INFINITIVE)
          : false;
      if(verbEnd < categories.length) {
        if((complements[index] & DITRANSITIVE) != 0
            && verbEnd + 1 < categories.length
            && lexemes[verbEnd].objectOnlyPronoun
            && !explicitArgument(verbEnd + 1))
          objectGaps[index] = true;
        if(objectGaps[index] && predicativeHave && adjectiveEnds[verbEnd] > verbEnd)
          end = Math.max(end, adjectiveEnds[verbEnd]);
        if(verbEnd + 1 < categories.length
            && (categories[verbEnd] & PREPOSITION) != 0
            && (complements[verbEnd + 1] & TEMPORAL_SUBORDINATOR) != 0
            && markedClauseHeads[verbEnd + 1] >= 0)
          objectGaps[index] = true;
        if((complements[index] & GERUND_COMPLEMENT) != 0
            && (categories[verbEnd] & PARTICIPLE) != 0
            && predicateEnds[verbEnd] > verbEnd)
          objectGaps[index] = objectGaps[index] || objectGaps[verbEnd];
        if((category & TRANSITIVE) != 0
            && (categories[verbEnd] & NOUN) != 0
            && verbEnd + 1 < categories.length
            && source.nodes().get(verbEnd + 1).form().equals("("))
          predicateEvidence[index] = true;
        if((complements[index] & OBJECT_BARE_COMPLEMENT) != 0
            && ((categories[verbEnd] & BARE_VERB) != 0
                && (complements[verbEnd] & ZERO_OBJECT) != 0
                || (category & AUXILIARY) == 0
                && (complements[verbEnd] & PAST_PARTICIPLE) != 0
                && verbEnd + 1 < categories.length
                && (categories[verbEnd + 1] & BOUNDARY) != 0)
            && predicateEnds[verbEnd] > 0) {
          objectGaps[index] = true;
          end = Math.max(end, predicateEnds[verbEnd]);
          markPredicate(verbEnd);
        }
        if(((category & PARTICIPLE) != 0
            || (complements[index] & PAST_PARTICIPLE) != 0) && adjunctEnds[verbEnd] > verbEnd) {
          predicateEvidence[index] = true;
          end = Math.max(end, adjunctEnds[verbEnd]);
        }
        if((complements[index] & FINITE_COMPLEMENT) != 0
            && (categories[verbEnd] & COMPLEMENTIZER) != 0)
          predicateEvidence[index] = true;
        if((complements[index] & LIGHT_VERB) != 0
            && (complements[verbEnd] & BARE_EVENT_NOUN) != 0)
          predicateEvidence[index] = true;
        if((category & AUXILIARY) != 0
            && (categories[verbEnd] & INFINITIVE) != 0
            && argumentEnds[verbEnd] > 0)
          predicateEvidence[index] = true;
        var nestedPredicate = objectBareHead(index);
        // Only the first alternative requires that no bare object head was found.
        if(nestedPredicate < 0 && (complements[index] & BARE_COMPLEMENT) != 0
            && (categories[verbEnd] & 0x40200000) != 0
            && predicateEnds[verbEnd] > 0
            || (complements[index] & GERUND_COMPLEMENT) != 0
            && (categories[verbEnd] & PARTICIPLE) != 0
            && predicateEnds[verbEnd] > 0) {
          end = Math.max(end, predicateEnds[verbEnd]);
          predicateConjunctions[index] = predicateConjunctions[verbEnd];
          predicateEvidence[index] = true;
          markPredicate(verbEnd);
        }
        if((lexemes[index].lexical & EnglishLexicalPatterns.UNMARKED_FINITE_COMPLEMENT) != 0
            && finiteHeads[verbEnd] >= 0
            && (categories[verbEnd] & 0x21) == 0x20
            && ((complements[index] & COPULAR) == 0 || adjectiveEnds[verbEnd] == 0)) {
          end = Math.max(end, predicateEnds[verbEnd]);
          predicateEvidence[index] = true;
          markPredicate(verbEnd);
        }
        if((complements[index] & FINITE_COMPLEMENT) != 0
            && clauseEnds[verbEnd] > 0
            && clauseHeads[verbEnd] >= 0
            && predicateEvidence[clauseHeads[verbEnd]]
            && (prepositionalEnds[verbEnd] <= verbEnd
                || prepositionalEnds[verbEnd] >= categories.length
                || (complements[prepositionalEnds[verbEnd]] & COMMA) == 0
                || !independentClause(prepositionalEnds[verbEnd] + 1))
            && ((categories[verbEnd] & PREPOSITION) == 0
                || verbEnd + 1 >= categories.length
                || (categories[verbEnd + 1] & WH) == 0
                || clauseHeads[verbEnd + 1] < 0
                || clauseEnds[verbEnd + 1] != prepositionalEnds[verbEnd])
            && ((lexemes[index].lexical & EnglishLexicalPatterns.UNMARKED_FINITE_COMPLEMENT) != 0
                || (categories[verbEnd] & 0x80001000) != 0)) {
          end = Math.max(end, markedClauseEnds[verbEnd] > 0 ? markedClauseEnds[verbEnd] : clauseEnds[verbEnd]);
          predicateEvidence[index] = true;
          markPredicate(markedClauseHeads[verbEnd] >= 0 ? markedClauseHeads[verbEnd] : clauseHeads[verbEnd]);
        }
        if(nestedPredicate >= 0) {
          end = Math.max(end, predicateEnds[nestedPredicate]);
          predicateEvidence[index] = true;
        }
        if((complements[index] & COPULAR) != 0
            && (adjectiveEnds[verbEnd] > 0 || argumentEnds[verbEnd] > 0)) {
          end = Math.max(end, Math.max(adjectiveEnds[verbEnd], argumentEnds[verbEnd]));
          predicateEvidence[index] = true;
        }
        if((complements[index] & COPULAR) != 0
            && verbEnd + 1 < categories.length
            && (categories[verbEnd] & 0x100045) == 64
            && (categories[verbEnd + 1] & DETERMINER) != 0
            && argumentEnds[verbEnd + 1] > verbEnd + 1) {
          end = Math.max(end, argumentEnds[verbEnd + 1]);
          predicateEvidence[index] = true;
        }
        if((complements[index] & RESULTATIVE) != 0
            && lexeme(verbEnd).hasFact(FACT_FINITE_COMPLEMENT_ADJECTIVE)
            && verbEnd + 1 < categories.length
            && clauseHeads[verbEnd + 1] >= 0
            && subjectEnds[verbEnd + 1] > verbEnd + 1) {
          end = Math.max(end, clauseEnds[verbEnd + 1]);
          predicateEvidence[index] = true;
          markClause(verbEnd + 1);
        }
        if((complements[index] & 0x4400) == 17408
            && adjectiveEnds[verbEnd] > verbEnd) {
          end = Math.max(end, adjectiveEnds[verbEnd]);
          predicateEvidence[index] = true;
        }
        if((category & 0x2000900) != 0
            && (categories[verbEnd] & PLURAL_NOUN) != 0
            && argumentEnds[verbEnd] > 0
            && ((category & ADJECTIVE) == 0
                || (category & 0x820) != 0))
          predicateEvidence[index] = true;
        var recipientEnd = recipientEnds[verbEnd];
        if((complements[index] & DITRANSITIVE) != 0
            && recipientEnd > 0) {
          nominalBoundaries[recipientEnd] = true;
          retainedNominalEnds[recipientEnd] =
              Math.max(retainedNominalEnds[recipientEnd], nominalAlternatives[recipientEnd]);
          predicateEvidence[index] = true;
          end = Math.max(end, argumentEnds[recipientEnd]);
        }
        var complementHead = (categories[verbEnd] & DETERMINER) != 0 ? verbEnd + 1 : verbEnd;
        if(complementHead + 1 < categories.length
            && (categories[complementHead] & 0x401) != 0) {
          var complementEnd = complementHead + 1;
          if((complements[index] & RESULTATIVE) != 0
              && (adjectiveEnds[complementEnd] > 0
                  || (categories[complementEnd] & DETERMINER) != 0
                  && argumentEnds[complementEnd] > 0
                  && !independentClause(complementEnd)
                  || (complements[complementEnd] & 0x20000020) != 0)
              || (complements[index] & OBJECT_BARE_COMPLEMENT) != 0
              && (categories[complementEnd] & PARTICIPLE) != 0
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
            && (categories[complementEnd - 1] & PLURAL_NOUN) != 0)
          predicateEvidence[index] = true;
        if((category & 0x2000020) != 0
            && argumentEnd > verbEnd
            && ((complements[argumentEnd - 1] & MASS_NOUN) != 0
                || (categories[argumentEnd - 1] & PLURAL_NOUN) != 0
                    && ((category & ADJECTIVE) == 0
                        || (category & 0x820) != 0)
                || argumentEnd < categories.length
                    && (categories[argumentEnd] & NUMERAL) != 0))
          predicateEvidence[index] = true;
        if((category & TRANSITIVE) != 0
            && argumentEnd > verbEnd
            && ((categories[verbEnd] & ADJECTIVE) != 0
                && argumentEnd > verbEnd + 1
                || (category & CAPITALIZED) == 0
                    && (categories[argumentEnd - 1] & 0x800001) == 8388609))
          predicateEvidence[index] = true;
      }
      finiteHeads[index] = (category & FINITE) != 0 ? index : -1;
      return end;
    }

    private int extendPredicateCoordination(int index, int category, int predicateEnd){
      var end = predicateEnd;
      if((category & PARTICIPLE) != 0 && index > 0
          && (categories[index - 1] & AUXILIARY) != 0
          && end + 2 < categories.length
          && (complements[end] & COMMA) != 0
          && (categories[end + 1] & CONJUNCTION) != 0
          && (categories[end + 2] & 0x40200000) != 0
          && predicateEnds[end + 2] > end + 2
          && !independentClause(end + 2)) {
        predicateConjunctions[index] = end + 2;
        predicateEvidence[index] = predicateEvidence[index]
            || predicateEvidence[end + 2];
        end = predicateEnds[end + 2];
      }
      if(end + 1 < categories.length
          && (categories[end] & CONJUNCTION) != 0) {
        var clauseHead = end + 1;
        if(clauseHead + 3 < categories.length
            && (complements[clauseHead] & COMMA) != 0
            && (categories[clauseHead + 1] & ADVERB) != 0
            && (complements[clauseHead + 2] & COMMA) != 0)
          clauseHead += 3;
        if((categories[clauseHead] & ADVERB) != 0
            && clauseHead + 1 < categories.length
            && clauseHeads[clauseHead + 1] >= subjectEnds[clauseHead + 1]
            && subjectEnds[clauseHead + 1] > clauseHead + 1
            && finiteHeads[clauseHeads[clauseHead + 1]] >= 0)
          clauseHead++;
        var conjunctHead = clauseHeads[clauseHead];
        if(conjunctHead >= subjectEnds[clauseHead]
            && subjectEnds[clauseHead] > clauseHead
            && finiteHeads[conjunctHead] >= 0
            && predicateEvidence[conjunctHead]
            && ((category & PARTICIPLE) == 0
                || (categories[clauseHead] & PARTICIPLE) == 0
                || predicateEnds[clauseHead] != conjunctHead)) {
          predicateConjunctions[index] = conjunctHead;
          end = clauseEnds[clauseHead];
        }
      }
      if(end + 2 < categories.length
          && (complements[end] & COMMA) != 0
          && (categories[end + 1] & CONJUNCTION) != 0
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
      if(end < categories.length
          && ((categories[end] & CONJUNCTION) != 0
          || (complements[end] & COMMA) != 0
          && (category & 0x40200000) != 0
          && (index <= 1
              || (categories[index - 1] & CONJUNCTION) == 0
              || (complements[index - 2] & COMMA) == 0)
          && (index <= 0
              || (category & ADJECTIVE) == 0
              || (categories[index - 1] & AUXILIARY) == 0)
          && (index <= 1
              || (categories[index - 1] & ADVERB) == 0
              || (categories[index - 2] & SINGULAR_FINITE) == 0
              || (categories[index - 2] & AUXILIARY) == 0
              || end + 2 >= categories.length
              || (categories[end + 1] & ADVERB) == 0
              || (categories[end + 2] & BARE_VERB) == 0
              || (categories[end + 2] & SINGULAR_FINITE) != 0)
          && (index <= 0
              || ((category & FINITE) == 0
                  || (categories[index - 1] & SUBJECT_PRONOUN) == 0)
              && (index <= 2
                  || (categories[index - 1] & ADVERB) == 0
                  || (categories[index - 2] & AUXILIARY) == 0
                  || (categories[index - 3] & SUBJECT_PRONOUN) == 0)
              || end + 1 >= categories.length
              || predicateConjunctions[end + 1] >= 0)
          && (index <= 0
              || (categories[index - 1] & SINGULAR_NOUN) == 0
              || (category & 0x8101) != 257)
          && (end < 4
              || (categories[end - 4] & PREPOSITION) == 0
              || (categories[end - 3] & NOUN) == 0
              || (categories[end - 2] & CONJUNCTION) == 0
              || (categories[end - 1] & NOUN) == 0)
          && end + 1 < categories.length
          && (categories[end + 1] & 0x40200000) != 0
          && (index == 0
              || (categories[index - 1] & INFINITIVE) == 0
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

    private boolean omittedRelative(int index) {
      if(index >= categories.length
          || clauseEnds[index] == 0
          || (complements[index] & 0x1100000) != 0)
        return false;
      var category = categories[index];
      var clauseHead = relativeClauseHead(index);
      if(index > 2
          && (category & SUBJECT_PRONOUN) != 0
          && (categories[index - 1] & PLURAL_NOUN) != 0
          && lexemes[index - 2].unknownWord
          && (categories[index - 2] & CAPITALIZED) != 0
          && lexeme(index - 3).lowForm.equals("to")
          && clauseEnds[index] == categories.length - 1) return false;
      var predicateEnd = clauseHead >= 0 ? predicateEnds[clauseHead] : 0;
      var prepositionalGap = predicateEnd < categories.length
          && (categories[predicateEnd] & PREPOSITION) != 0
          && argumentEnds[predicateEnd + 1] == 0
          || predicateEnd > clauseHead + 1
          && (categories[predicateEnd - 1] & PREPOSITION) != 0
          && ((categories[predicateEnd - 2] & NOUN) == 0
              || !lexemes[predicateEnd - 1].directionalParticle)
          && prepositionalEnds[predicateEnd - 1] == 0;
      var adjunctGap = index > 0
          && ((complements[index - 1] & TEMPORAL_UNIT) != 0
              && (index <= 1
                  || (categories[index - 1] & SINGULAR_NOUN) == 0
                  || !lexeme(index - 2).lowForm.equals("all"))
              || EnglishLexicalPatterns.adjunctRelativeHead.matches(source.nodes().get(index - 1)));
      if(clauseHead < 0
          || !objectGaps[clauseHead] && !prepositionalGap && !adjunctGap)
        return false;
      if((category & 0x10400) != 0)
        return true;
      var nominalEnd = ends[index];
      var nominalSubject = clauseHead != clauseHeads[index]
          ? clauseHead - 1
          : nominalEnd > 0 && nominalEnd <= clauseHeads[index] && prepositionalEnds[nominalEnd] > 0
              ? nominalEnd - 1
          : subjectEnds[index] - 1;
      if(nominalSubject < index)
        return false;
      var predicate = finiteHeads[clauseHead];
      var singularPartitiveSubject = (categories[index] & DETERMINER) != 0
          && (categories[nominalSubject] & SINGULAR_NOUN) != 0
          && subjectEnds[index] == nominalSubject + 1;
      if(predicate < 0
          || (categories[nominalSubject] & PLURAL_NOUN) == 0
              && !singularSubject(nominalSubject)
              && !singularPartitiveSubject
          || (complements[predicate] & COPULAR) != 0
              && predicate + 1 < categories.length
              && (categories[predicate + 1] & PARTICIPLE) == 0
              && (complements[predicate + 1] & PAST_PARTICIPLE) == 0
              && !prepositionalGap
              && !infinitiveGap(predicateEnds[predicate]))
        return false;
      return (categories[nominalSubject] & PLURAL_NOUN) != 0
          ? (categories[predicate] & SINGULAR_FINITE) == 0
          : (categories[predicate] & PRESENT) == 0;
    }

    private int relativeClauseHead(int index) {
      var participleHead = clauseHeads[index];
      var infinitiveHead = gapClauseHead(index, true);
      return infinitiveHead >= 0
          && objectGaps[infinitiveHead]
          && (participleHead < 0 || infinitiveHead < participleHead)
          ? infinitiveHead : participleHead;
    }

        private void selectRelativeClause(int antecedent, int index) {
            var head = relativeHeads[antecedent] = relativeClauseHead(index);
            if (head != clauseHeads[index]) {
                subjectEnds[index] = head;
                clauseHeads[index] = head;
                clauseEnds[index] = predicateEnds[head];
                nominalBoundaries[head] = true;
            }
            markClause(index);
        }

        private boolean infinitiveGap(int index) {
            return index > 1 && (categories[index - 1] & TRANSITIVE) != 0 && (categories[index - 2] & INFINITIVE) != 0;
        }

        private int modifierHead(int index) {
            var head = index + 1;
            if (head + 1 < categories.length && (categories[index] & PLURAL_NOUN) != 0 && lexemes[head].subjectEmphasis && (categories[head + 1] & PARTICIPLE) != 0) head++;
            while (head < categories.length && (categories[head] & ADVERB) != 0 && (categories[head] & 0x100005) == 0) head++;
            return head;
        }

        private boolean terminalAdjectiveModifier(int index, int modifierHead) {
            if (modifierHead == index + 1 && quantifiedPostpositive(source, categories, index)) return true;
            if ((categories[index] & NOUN) != 0 && modifierHead > index + 1 && modifierHead < categories.length && (complements[modifierHead] & LEXICAL_ADJECTIVE) != 0 && ((categories[modifierHead] & FINITE) == 0 || (complements[modifierHead] & ZERO_OBJECT) == 0)) {
                var end = adjectiveEnds[modifierHead];
                return end > modifierHead && (end == categories.length || (categories[end] & 0x400010) != 0);
            }
            return false;
        }

        /**
         * A noun followed, after adverbs, by a past participle with a prepositional phrase, a comma
         * or resultative evidence, or by an evidenced participle: the participle heads a reduced
         * relative clause on the noun. A singular determiner before a plural noun blocks it.
         */
        private boolean reducedRelativeModifier(int index, int category, int adjectiveHead) {
            return (category & (NOUN | AUXILIARY)) == NOUN && adjectiveHead < categories.length
                && (complements[index] & LEXICAL_ADJECTIVE) == 0
                && (index <= 0 || (complements[index - 1] & SINGULAR_DETERMINER) == 0 || (category & PLURAL_NOUN) == 0)
                && (((complements[adjectiveHead] & PAST_PARTICIPLE) != 0
                        && (complements[adjectiveHead] & ZERO_OBJECT) == 0
                        && (categories[adjectiveHead] & (PRESENT | BARE_VERB)) == 0
                        && (prepositionalEnds[adjectiveHead + 1] > 0 || (predicateEnds[adjectiveHead] == adjectiveHead + 1
                              && adjectiveHead + 1 < categories.length
                              && (complements[adjectiveHead + 1] & COMMA) != 0)
                              || ((complements[adjectiveHead] & RESULTATIVE) != 0
                                    && predicateEvidence[adjectiveHead])))
                    || ((categories[adjectiveHead] & PARTICIPLE) != 0
                          && predicateEvidence[adjectiveHead]));
        }

        /**
         * Whether the next word starts this noun's predicate, in which case the nominal must stop
         * here. The checks after the first one only veto that.
         */
        private boolean subjectPredicateBoundary(int index, int category) {
            var next = index + 1;
            if ((category & NOUN) == 0 || next >= categories.length || predicateEnds[next] <= 0) return false;
            var head = finiteHeads[next] >= 0 ? finiteHeads[next] : next;
            var markedClause = index > 0
                && (source.nodes().get(index - 1).posReadings().contains("WRB")
                     || ((categories[index - 1] & COMPLEMENTIZER) != 0 && predicateEvidence[next]));
            var clause = ((categories[head] & (FINITE | AUXILIARY | PARTICIPLE)) != 0)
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
            if (!markedClause && index > 0 && (complements[index - 1] & SINGULAR_DETERMINER) != 0
                  && (categories[head] & PRESENT) != 0) clause = false;
            var nominalEnd = ends[next];
            if ((categories[next] & PREPOSITION) != 0 && prepositionalEnds[next] > 0 && index > 0
                 && (categories[index - 1] & TRANSITIVE) != 0) clause = false;
            if (!markedClause && (categories[next] & (NOUN | FINITE | AUXILIARY | PARTICIPLE)) == (NOUN | FINITE)
                 && nominalEnd > next && nominalEnd < categories.length && selectedPredicates[nominalEnd]
                 && finiteHeads[nominalEnd] >= 0 && agrees(index, finiteHeads[nominalEnd])
                 && (complements[next] & (FINITE_COMPLEMENT | OBJECT_BARE_COMPLEMENT)) == 0) clause = false;
            if (!markedClause && (categories[next] & (NOUN | FINITE | AUXILIARY | PARTICIPLE)) == (NOUN | FINITE)
                 && nominalEnd > next && nominalEnd < categories.length && finiteHeads[nominalEnd] >= 0
                 && (categories[finiteHeads[nominalEnd]] & SINGULAR_FINITE) != 0
                 && ((categories[nominalEnd] & NOUN) == 0 || (categories[nominalEnd] & AUXILIARY) != 0)
                 && predicateEvidence[nominalEnd] && agrees(nominalEnd - 1, finiteHeads[nominalEnd])
                 && (complements[next] & (FINITE_COMPLEMENT | OBJECT_BARE_COMPLEMENT)) == 0) clause = false;
            if ((category & (VERB | FINITE)) == (VERB | FINITE)
                 && !singularSubject(index)
                 && ((category & PLURAL_NOUN) == 0 || index <= 0 || (categories[index - 1] & DETERMINER) == 0
                      || (complements[next] & PAST_PARTICIPLE) == 0)
                 && (complements[next] & LEXICAL_ADJECTIVE) != 0 && ends[next] > next + 1 && explicitArgument(next))
              clause = false;
            return clause;
        }

        // Computes (and caches in ends) the end of the nominal phrase starting at index; 0 when none starts there.
        private int nominal(int index) {
            if (ends[index] >= 0) return ends[index];
            var category = categories[index];
            if ((category & ADJECTIVE) != 0 && index > 0 && (index + 2) < categories.length && (complements[index - 1] & COPULAR) != 0 && (categories[index + 1] & CONJUNCTION) != 0 && independentClause(index + 2)) {
                nominalExclusions[index] = true;
                return ends[index] = 0;
            }
            if ((category & PRONOUN) != 0 && postpositiveIndefinite(index) && omittedRelative(index + 1)) {
                selectRelativeClause(index, index + 1);
                return ends[index] = 0;
            }
            if ((complements[index] & COPULAR) != 0 && index + 1 < categories.length && (categories[index + 1] & 1048645) == 64 && adjectiveEnds[index + 1] > 0)
                return ends[index] = 0;
            if ((complements[index] & REPEATED_NOUN_ADJUNCT) != 0) return ends[index] = 0;
            if ((category & NOUN) != 0 && mannerAdjunctHead.matches(source.nodes().get(index))) return ends[index] = nominalAlternatives[index] = index + 1;
            var next = index + 1;
            var opaque = Math.max(next, opaqueEnds[index]);
            if ((category & 8388609) != 0 && (category & NUMERAL) == 0 && opaque < categories.length && (categories[opaque] & NUMERAL) != 0) {
                if (argumentEnds[opaque] == opaque + 1 && lexeme(index).hasFact(FACT_NAMED_MONTH))
                    return ends[index] = nominalAlternatives[index] = opaque + 1;
                var quotationEnd = opaque + 1;
                while (quotationEnd + 1 < categories.length && source.nodes().get(quotationEnd).form().equals(".") && source.nodes().get(quotationEnd - 1).endOffset() == source.nodes().get(quotationEnd).startOffset() && source.nodes().get(quotationEnd).endOffset() == source.nodes().get(quotationEnd + 1).startOffset() && (categories[quotationEnd + 1] & NUMERAL) != 0)
                    quotationEnd += 2;
                if (finiteHeads[quotationEnd] >= 0 && (predicateEvidence[quotationEnd] || ((categories[finiteHeads[quotationEnd]] & TRANSITIVE) != 0 && quotationEnd + 1 < categories.length && ((categories[quotationEnd + 1] & PARTICIPLE) != 0 || argumentEnds[quotationEnd + 1] > quotationEnd + 2))) && (categories[finiteHeads[quotationEnd]] & SINGULAR_FINITE) != 0) {
                    categories[index] |= 0x201;
                    markPredicate(quotationEnd);
                    return ends[index] = nominalAlternatives[index] = quotationEnd;
                }
            }
            if (quotedEnds[index] > 0) {
                var end = quotedEnds[index];
                if (index > 0 && (categories[index - 1] & DETERMINER) != 0 && end + 1 < categories.length && (categories[end] & NOUN) != 0 && (categories[end + 1] & CONJUNCTION) == 0 && (complements[end + 1] & NOMINAL_RELATIVE) == 0)
                    end = Math.max(end, nominal(end));
                return ends[index] = nominalAlternatives[index] = end;
            }
            if (slashEnds[index] > 0 && (category & NOUN) != 0) {
                return ends[index] = nominalAlternatives[index] = Math.max(slashEnds[index], nominal(slashEnds[index]));
            }
            if ((category & BARE_VERB) != 0 && index > 0 && (categories[index - 1] & DETERMINER) != 0 && next < categories.length && (categories[next] & NOUN) != 0 && this.ends[next] > next)
                categories[index] = category |= 1;
            if ((category & 0x2000801) == 33556480 && (complements[index] & ZERO_OBJECT) == 0 && index > 3 && (categories[index - 3] & TIGHT_HYPHEN) != 0 && (categories[index - 2] & JOINED_WORD) != 0 && (categories[index - 1] & SINGULAR_NOUN) != 0 && next < categories.length && (categories[next] & 0xa0) == 160) {
                categories[index] = category = category & 0xfdfff7fb | 1;
            }
            if ((category & 0x801) == 2048 && index > 0 && (((categories[index - 1] & 0x42) == 2 && (index <= 1 || (complements[index - 1] & PAST_PARTICIPLE) == 0 || (complements[index - 2] & PASSIVE_AUXILIARY) == 0 || next >= categories.length || (categories[next] & 0x408) == 0)) || ((category & ADJECTIVE) == 0 && index > 2 && next < categories.length && (categories[index - 1] & 0x4004000) == 16384 && (categories[index - 2] & ADJECTIVE) != 0 && (categories[index - 3] & PREPOSITION) != 0 && (complements[next] & COMMA) != 0)) && (this.ends[next] > next || !predicateEvidence[index]))
                categories[index] = category = category & ~0x24 | 1;
            if ((category & ADJECTIVE) != 0 && index > 0 && (source.nodes().get(index - 1).hasForm("the") || ((category & CAPITALIZED) != 0 && (categories[index - 1] & DETERMINER) != 0)) && this.ends[next] == 0 && (next == categories.length || (categories[next] & CONJUNCTION) == 0)) {
                categories[index] = category |= 1;
            }
            if (opaqueEnds[index] > 0) {
                return ends[index] = nominalAlternatives[index] = Math.max(opaqueEnds[index], nominal(opaqueEnds[index]));
            }
            if ((category & PREPOSITION) != 0 && argumentEnds[next] > 0 && (index == 0 || (categories[index - 1] & DETERMINER) == 0)) return ends[index] = 0;
            if ((category & ADVERB) != 0 && adjectiveEnds[next] > 0 && ends[next] > 0) {
                categories[index] &= 0xfbffbffe;
                nominalAlternatives[index] = nominalAlternatives[next];
                return ends[index] = ends[next];
            }
            if (hyphenEnds[index] > 0) {
                var hyphenEnd = hyphenEnds[index];
                var end = nominal(hyphenEnd);
                if (end == 0 && (category & NOUN) != 0 && lexemes[index].unknownWord && (complements[hyphenEnd - 1] & PAST_PARTICIPLE) == 0) end = hyphenEnd;
                if (end == 0 && (category & PREPOSITION) == 0 && (complements[index] & HYPHEN_MODIFIER) == 0 && ((categories[hyphenEnd - 1] & 3) == 1 || ((categories[hyphenEnd - 1] & NOUN) != 0 && index > 0 && (categories[index - 1] & ADJECTIVE) != 0 && hyphenEnd + 1 < categories.length && (categories[hyphenEnd] & CONJUNCTION) != 0 && (categories[hyphenEnd + 1] & PREPOSITION) != 0))) end = hyphenEnd;
                return ends[index] = nominalAlternatives[index] = end;
            }
            if ((category & 0x800003) == 8388610 && index > 0 && (categories[index - 1] & CONJUNCTION) != 0 && finiteHeads[next] >= 0 && predicateEvidence[next]) {
                category = category | 0x84001;
                categories[index] = category;
            }
            if ((category & 0x8000003) == 0) return ends[index] = 0;
            if ((category & ADVERB) != 0 && hasPos(index, POS_RBR) && (index == 0 || (categories[index - 1] & DETERMINER) == 0) && ends[next] == 0)
                return ends[index] = 0;
            var adjectiveHead = modifierHead(index);
            var nominalParticipleEnd = 0;
            var nominalParticiple = (category & NOUN) != 0
                    && index > 0
                    && (categories[index - 1] & DETERMINER) != 0
                    && adjectiveHead == index + 1
                    && adjectiveHead < categories.length
                    && (lexemes[adjectiveHead].categories & 0x801) == 2049
                    && (nominalParticipleEnd = nominalAlternatives[adjectiveHead]) > adjectiveHead + 1
                    && nominalParticipleEnd < categories.length
                    && finiteHeads[nominalParticipleEnd] >= 0
                    && (categories[finiteHeads[nominalParticipleEnd]] & AUXILIARY) != 0
                    && agrees(nominalParticipleEnd - 1, finiteHeads[nominalParticipleEnd]);
            var reducedRelative = !nominalParticiple && reducedRelativeModifier(index, category, adjectiveHead);
            var terminalAdjective = terminalAdjectiveModifier(index, adjectiveHead);
            var appositiveAdjective = index > 0
                    && adjectiveHead < categories.length
                    && (categories[adjectiveHead] & ADJECTIVE) != 0
                    && adjectiveEnds[adjectiveHead] > 0
                    && adjectiveEnds[adjectiveHead] < categories.length
                    && (categories[adjectiveEnds[adjectiveHead]] & BOUNDARY) != 0
                    && (source.nodes().get(index - 1).hasForm("\\(")
                    || (index > 1 && source.nodes().get(index - 2).hasForm("with")));
            var partitiveNoun = next + 1 < categories.length
                    && (category & ADJECTIVE) != 0
                    && (categories[next] & NOUN) != 0
                    && (categories[next + 1] & PREPOSITION) != 0
                    && lexeme(next + 1).lowForm.equals("of")
                    && prepositionalEnds[next + 1] > next + 1
                    && finiteHeads[prepositionalEnds[next + 1]] >= 0
                    && predicateEvidence[prepositionalEnds[next + 1]];
            var autonomousClause = !partitiveNoun
                    && !terminalAdjective
                    && !reducedRelative
                    && !nominalParticiple
                    && subjectPredicateBoundary(index, category);
            if (terminalAdjective) nominalExclusions[adjectiveHead] = true;
            else if (reducedRelative) {
                relativeHeads[index] = adjectiveHead;
                markPredicate(adjectiveHead);
            }
            if (nominalParticiple) {
                nominalExclusions[adjectiveHead] = false;
                selectedPredicates[adjectiveHead] = false;
                retainedNominalEnds[index] = Math.max(retainedNominalEnds[index], nominalParticipleEnd);
            }
            var numericBoundary = next < categories.length && (categories[next] & NUMERAL) != 0 && (category & NUMERAL) == 0 && (!lexeme(index).lowForm.equals("number") || !boundedNumeral(next)) && ((category & ADJECTIVE) == 0 || !lexemes[index].preCardinalAdjective);
            var finiteBoundary = (category & PLURAL_NOUN) != 0 && next + 1 < categories.length && (categories[next] & 0x2008000) == 33587200 && predicateEvidence[next] && explicitArgument(next + 1);
            var compoundAdjective = next + 1 < categories.length
                    && (categories[next] & NOUN) != 0
                    && (
                    relativeHeads[next] < 0
                            || finiteHeads[predicateEnds[relativeHeads[next]]] < 0
                            || !agrees(next, finiteHeads[predicateEnds[relativeHeads[next]]])
            )
                    && (complements[next + 1] & 0x40004000) == 1073758208
                    && adjectiveEnds[next + 1] > 0
                    && ends[next + 1] == 0
                    && ((category & VERB) != 0 || prepositionalEnds[next + 2] == 0)
                    && (index <= 0 || (categories[index - 1] & 0xa) == 0 || (category & 0x4004004) != 16384);
            var postpositive = !partitiveNoun && (category & 0x81) == 1 && (reducedRelative || terminalAdjective || appositiveAdjective || compoundAdjective
                    || (postpositiveIndefinite(index) && adjectiveHead < categories.length && (categories[adjectiveHead] & 0x800002) != 0)
                    || (adjectiveHead < categories.length
                    && adjectiveEnds[adjectiveHead] > adjectiveHead
                    && (categories[adjectiveHead] & ADJECTIVE) != 0
                    && ((prepositionalEnds[adjectiveHead + 1] > 0
                    && ((category & 0x4000004) != 4 || (categories[adjectiveHead] & 5) != 1)
                    && (index <= 1
                    || (category & CAPITALIZED) == 0
                    || (categories[index - 1] & PREPOSITION) == 0
                    || (categories[index - 2] & PLURAL_NOUN) == 0
                    || (categories[adjectiveHead] & NOUN) == 0
                    || finiteHeads[prepositionalEnds[adjectiveHead + 1]] < 0
                    || !agrees(index - 2, finiteHeads[prepositionalEnds[adjectiveHead + 1]]))
                    && (index <= 0
                    || (categories[index - 1] & DETERMINER) == 0
                    || (lexemes[adjectiveHead].categories & NOUN) == 0
                    || (categories[adjectiveHead] & FINITE) == 0
                    || finiteHeads[prepositionalEnds[adjectiveHead + 1]] < 0
                    || !agrees(adjectiveHead, finiteHeads[prepositionalEnds[adjectiveHead + 1]])))
                    || (adjectiveHead + 1 < categories.length
                    && ((categories[adjectiveHead + 1] & INFINITIVE) != 0
                    || ((categories[adjectiveHead + 1] & CONJUNCTION) != 0
                    && (adjectiveHead + 2 >= categories.length || (categories[adjectiveHead + 2] & 0xa0) != 160)
                    && ((categories[adjectiveHead] & NOUN) == 0 || !independentClause(adjectiveHead + 2)))))
                    || ((complements[adjectiveHead] & GERUND_COMPLEMENT) != 0
                    && adjectiveHead + 1 < categories.length
                    && (categories[adjectiveHead + 1] & PARTICIPLE) != 0)
                    || ((categories[adjectiveHead] & NOUN) == 0
                    && adjectiveEnds[adjectiveHead] < categories.length
                    && finiteHeads[adjectiveEnds[adjectiveHead]] >= 0
                    && ((categories[adjectiveEnds[adjectiveHead]] & NOUN) == 0
                    || finiteHeads[adjectiveEnds[adjectiveHead] + 1] < 0
                    || !agrees(adjectiveEnds[adjectiveHead], finiteHeads[adjectiveEnds[adjectiveHead] + 1]))
                    && agrees(index, finiteHeads[adjectiveEnds[adjectiveHead]])))));
            var temporalBoundary = next < categories.length
                    && ((complements[next] & RELATIVE_TIME) != 0
                    || temporalArgument(next)
                    || (lexemes[next].temporalAdverb && next + 1 < categories.length && (complements[next + 1] & TEMPORAL_UNIT) != 0));
            var measureBoundary = next < categories.length
                    && (complements[index] & MEASURE_UNIT) != 0
                    && (complements[next] & 0x10400000) != 0;
            var gerundComplement = next < categories.length
                    && (complements[index] & NOUN_GERUND_COMPLEMENT) != 0
                    && (categories[next] & PARTICIPLE) != 0
                    && (ends[next] <= next + 1 || predicateEvidence[next]);
            if (adjectiveHead < categories.length && (categories[adjectiveHead] & ADJECTIVE) != 0 && postpositiveIndefinite(index))
                autonomousClause = false;
            var deverbalRelative = !nominalParticiple
                    && (category & NOUN) != 0
                    && (index <= 0 || (categories[index - 1] & PREPOSITION) == 0 || !lexemes[index].temporalAdverb)
                    && (
                    (category & ADJECTIVE) == 0
                            || (next < categories.length && (categories[next] & 0x408) != 0)
            )
                    && (next >= categories.length || !hasPos(index, POS_NNP) || !hasPos(next, POS_NNP))
                    && (
                    index <= 0
                            || next >= categories.length
                            || (categories[index - 1] & PLURAL_NOUN) == 0
                            || (category & SINGULAR_NOUN) == 0
                            || (categories[next] & 0x408) != 0
            )
                    && omittedRelative(next);
            if (deverbalRelative) selectRelativeClause(index, next);
            else if (autonomousClause) markPredicate(next);
            var end = nominalParticiple ? nominalParticipleEnd : (autonomousClause
                    || numericBoundary
                    || finiteBoundary
                    || postpositive
                    || temporalBoundary
                    || measureBoundary
                    || gerundComplement
                    || deverbalRelative) ? 0 : nominal(next);
            if (end == 0 && next + 1 < categories.length
                    && (category & 0x8000002) != 0
                    && ((categories[next] & CONJUNCTION) != 0 || (complements[next] & COMMA) != 0)
                    && (categories[next + 1] & 0x8000002) != 0) {
                end = (category & NUMERAL) != 0 && ends[next + 1] == next + 2 ? next : ends[next + 1];
            }
            if (end == 0 && next + 1 < categories.length
                    && (category & ADJECTIVE) != 0
                    && source.nodes().get(next).hasForm("if")
                    && source.nodes().get(next + 1).hasForm("any")) {
                end = phraseEnds[next + 1];
            }
            if (end == 0 && (category & NOUN) != 0) end = index + 1;
            nominalAlternatives[index] = numericBoundary
                    || finiteBoundary
                    || postpositive
                    || temporalBoundary
                    || measureBoundary
                    || gerundComplement
                    || deverbalRelative
                    || (autonomousClause && (categories[next] & 0x881) != 1)
                    ? end
                    : Math.max(end, nominalAlternatives[next]);
            return this.ends[index] = end;
        }
  }
}
