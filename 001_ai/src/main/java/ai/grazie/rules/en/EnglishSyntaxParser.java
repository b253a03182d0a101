package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeCache;
import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.en.EnglishLexicalPatterns.latinAdjunctStart;
import static ai.grazie.rules.tree.NodePattern.N;

public final class EnglishSyntaxParser {
  private static final TreeCache<Tree> parsedTrees = new TreeCache<>(
      "englishLocalSyntax",
      tree -> {
        // Only locally produced trees can be parsed; any other tree fails here, inside the cache
        // computation triggered by parse.
        if (!tree.isLocal()) {
          throw new IllegalArgumentException("Local English syntax requires a locally produced tree");
        }
        Grammar grammar = new Grammar(tree);
        // The Tables arguments are positional and many are int[], so passing two of them in
        // swapped order still compiles. Keep this list in the constructor's parameter order.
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

  private EnglishSyntaxParser() {}

  /**
   * All work goes through the parsedTrees cache key "englishLocalSyntax" rather than calling the
   * builder directly.
   */
  public static Tree parse(Tree tree) {
    return tree.getCached(parsedTrees);
  }

  // A numeral and a plural noun followed by "free" or "total" that ends the phrase
  static boolean quantifiedPostpositive(Tree tree, int[] categories, int headIndex) {
    int modifierIndex = headIndex + 1;
    // The && on the last two lines binds tighter than the ||s, so the boundary check applies only
    // when a token follows the modifier. A modifier at the very end is accepted. With "3 seats
    // free ." and headIndex 1, index 0 is NUMERAL, index 1 is PLURAL_NOUN, index 2 is "free" and
    // index 3 is a boundary, so the result is true.
    if (headIndex == 0
        || modifierIndex >= categories.length
        || (categories[headIndex - 1] & Grammar.NUMERAL) == 0
        || (categories[headIndex] & Grammar.PLURAL_NOUN) == 0
        || modifierIndex + 1 < categories.length
        && (categories[modifierIndex + 1] & Grammar.BOUNDARY) == 0) {
      return false;
    }
    // categories must be index-aligned with tree.nodes(); the code reads the modifier's form at
    // the same index it checked in categories.
    String modifier = tree.nodes().get(modifierIndex).lowForm();
    return modifier.equals("free") || modifier.equals("total");
  }

  /**
   * True if any reading's lemma matches, ignoring case. A token with no readings gives false.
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
   * Flag constants come in separate families: POS_* longs, FACT_* ints, and three int families
   * that each restart at bit 0. NOUN, BARE_COMPLEMENT and POSTPOSITIVE_HOST are all 1, so test a
   * mask only against an array of its own family.
   */
  final static class Grammar {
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
    /**
     * From here on the bits lie above 31, so these masks need a long and cannot be narrowed to
     * int.
     */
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
    final static int FACT_NOMINAL_COMPLEMENT_ADJECTIVE = 1;
    final static int FACT_TEMPORAL_DISTANCE = 2;
    final static int FACT_FOCUSING_ADVERB = 4;
    final static int FACT_UPPER_CASE = 8;
    final static int FACT_PUNCTUATION_FORM = 16;
    /**
     * FACT bits are declared out of order, but bits 0 through 22 are each used once. A new fact
     * should take bit 23 or higher.
     */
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
     * These arrays have length zero, so one shared instance cannot be changed through any holder.
     */
    private final static int[] NO_ARGUMENT_LISTS = new int[0];
    private final static boolean[] NO_ARGUMENT_COORDINATION = new boolean[0];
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
    /**
     * WH is the sign bit, so the constant is negative and a set flag makes the whole value
     * negative. Test it with a nonzero AND, never with a greater-than-zero check.
     */
    final static int WH = 1 << 31;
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
    /**
     * PASSIVE_AUXILIARY also occupies the sign bit; the same nonzero-AND rule applies.
     */
    final static int PASSIVE_AUXILIARY = 1 << 31;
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
     * roles holds the third flag family, one entry per token. index must be within roles.
     */
    record Constructions(int initialAdjunctEnd, int[] roles) {
      boolean has(int index, int role) {
        return (roles[index] & role) != 0;
      }
    }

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
    private final static NodePattern boundModifier = N
        .inFormSequence(0, "at", "least|most");
    /**
     * "an?" covers both "a" and "an".
     */
    private final static NodePattern singularDeterminer = N
        .form("an?|each|every|this|that|another|either|neither");
    private final static NodePattern conjunction = N.form("and|or|but|nor|&");
    private final static NodePattern functionWord = N
        .pos("IN|CC|TO|RP|RB.*|PRP.*|WP.*|WRB|MD|CD");
    /**
     * Chained pos calls together require an IN or RB reading and a noun or adjective reading,
     * minus any other function-word tag.
     */
    private final static NodePattern nominalFunctionAmbiguity = N
        .pos("IN|RB.*")
        .pos("NN.*|JJ.*")
        .noPos("CC|TO|RP|PRP.*|WP.*|WRB|MD|CD");
    private final static NodePattern adjectiveAlternative = N
        .pos("JJ.*")
        .noPos("IN|CC|TO|PRP.*|WP.*|WRB|MD|CD")
        .andOr(
            N.noPos("RB.*"),
            latinAdjunctStart,
            N.directlyAfter(latinAdjunctStart)
        );
    private final static NodePattern auxiliary = N
        .lemma("be|have|do|will|would|shall|should|can|could|may|might|must|ought");
    private final static NodePattern demonstrative = N.form("this|that|these|those");
    private final static NodePattern perceptionVerb = N.lemma("see|hear|watch|feel|notice");
    private final static NodePattern nominalComplementAdjective = N
        .pos("JJ")
        .lemma("aware|conscious|free|proof|wide|worthy");
    private final static NodePattern temporalDistance = N.form("ago|earlier|later|prior");
    private final static NodePattern focusingAdverb = N.form("only|even|especially|particularly").pos("RB.*");
    private final static NodePattern potentialSubject = N.noPos("NNS|NNPS|DT|PRP.*|WP.*|WRB|IN|CC|MD");
    /**
     * noPos() with no tags selects tokens that carry no POS reading. The form may be dotted, as in
     * "foo.bar_baz".
     */
    private final static NodePattern unknownWord = N.noPos().form("[\\p{L}][\\p{L}\\p{N}_]*(\\.[\\p{L}_][\\p{L}\\p{N}_]*)*");
    /**
     * Either a capitalized word not ending in "s", or a mixed-case form with a lowercase letter
     * directly before an uppercase one, as in "fooBar".
     */
    private final static NodePattern unknownProperName = NodePattern.or(
        N
            .andNot(N.formSuffix("s"))
            .and(capitalized),
        N.formCaseSensitive("[a-zA-Z]*[a-z][A-Z][\\p{L}\\p{N}]*")
    );
    /**
     * Only closing quote marks count as boundaries here. The opening ones are listed in quote
     * below, and the straight double quote is in both.
     */
    private final static NodePattern boundary = N.form("[,;:\"\u201d\u2019.!?()\u2013\u2014]");
    private final static NodePattern complementizer = N.form("that|whether|if");
    private final static NodePattern particle = N.pos("RP").andNot(complementizer);
    private final static NodePattern finiteAuxiliary = N.form("have|do");
    private final static NodePattern nominalQuantifier = N
        .form("all|both|either|neither|each|some|any|many|few|most|several|none");
    /**
     * Any token directly before "of", as in "some of" or "each of".
     */
    private final static NodePattern partitivePronoun = N.directlyBefore(N.form("of"));
    private final static NodePattern nominalRelative = NodePattern.or(
        N.form("that"),
        N.pos("WP\\$?|WDT").form("what|which|who|whom|whose")
    );
    private final static NodePattern temporalSubordinator = N
        .form("after|before|while|since|until|once|as|anytime");
    private final static NodePattern subordinator = N
        .form("if|when|whenever|where|wherever|because|although|though|unless|whereas|after|before|whil(?:e|st)|since|until|once|as|anytime");
    private final static NodePattern quote = N.form("[\"'\u2018\u201c]");
    private final static NodePattern clausalPreposition = N.form("as|like|than|except");
    private final static NodePattern thingLemma = N.lemma("thing");
    private final static NodePattern inversionLicensor = N.form("as|than|so|neither|nor");
    private final static NodePattern joinedWord = N.form("[\\p{L}\\p{N}]+");
    /**
     * Matches a dot with no space after it that is followed by an identifier part. A dot that
     * directly follows another unspaced dot is excluded.
     */
    private final static NodePattern dottedIdentifier = dot
        .noSpaceAfter()
        .directlyBefore(N.form("[\\p{L}_][\\p{L}\\p{N}_]*"))
        .andNot(N.directlyAfter(dot.noSpaceAfter()));
    private final static NodePattern identifierPart = N.form("@?[\\p{L}_][\\p{L}\\p{N}_]*");
    private final static NodePattern unknownName = N.formSuffix("s").and(capitalized);
    /**
     * A currency symbol glued to the amount, e.g. "$1,200.50". Grouping commas may appear only
     * before the decimal point.
     */
    private final static NodePattern currency = N.form("[$\u20ac\u00a3\u00a5][0-9][0-9,]*(\\.[0-9]+)?");
    /**
     * Accepts "12%", "12.5%" and the comma-decimal "12,5%".
     */
    private final static NodePattern percentage = N.form("[0-9]+([.,][0-9]+)?%");
    /**
     * "{0}" split into three tokens with no spaces between them.
     */
    private final static NodePattern placeholder = N
        .form("\\{")
        .noSpaceAfter()
        .directlyBefore(N.pos("CD").noSpaceAfter().directlyBefore(N.form("}")));
    private final static NodePattern relativeTime = N.form("last|next|this|that|these|those|previous|following");
    private final static NodePattern frequencyDeterminer = N.form("each|every|several|many|multiple|some");
    private final static NodePattern comparativeDegree = N.form("more|less|fewer");
    private final static NodePattern comparativeAdjunct = comparativeDegree
        .directlyBefore(N.form("than"));
    private final static NodePattern degreeAdverb = N.form("more|less");
    /**
     * The token two ahead must be "to" and the one four ahead the same word, as in "day - to -
     * day".
     */
    private final static NodePattern repeatedHyphenModifier = N
        .withNeighbor(2, N.form("to"))
        .sameWordAs(4);
    /**
     * "full" or "part" with "time" two tokens ahead, e.g. "full - time".
     */
    private final static NodePattern timeModifier = N.form("full|part").withNeighbor(2, N.form("time"));
    /**
     * Covers "thanks to", "due to", "due either to" and "such as".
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
    private final static NodePattern finiteComplementAdjective = N.form("sure|certain");
    private final static NodePattern predicativeAdjective = N
        .form("nuts|bonkers|asleep|awake|alive|afraid|alone|red|green|blue|black|white|yellow|orange|purple|pink|brown|gr[ae]y");
    /**
     * "in some way", "in many respects", "in all senses": the head is matched and must follow the
     * quantifier and "in".
     */
    private final static NodePattern mannerAdjunctHead = N
        .lemma("way|respect|sense")
        .directlyAfter(N.form("some|many|several|all").directlyAfter(N.form("in")));
    /**
     * Needs a noun on the left and a noun or number on the right, e.g. "cost plus 10".
     */
    private final static NodePattern subtractivePreposition = N
        .form("less|minus|plus")
        .pos("CC|IN")
        .directlyAfter(N.pos("NN.*"))
        .directlyBefore(N.pos("NN.*|CD"));
    /**
     * sameWordAs(-2) is counted from the second noun back to the first, so this matches "day by
     * day" or "year over year".
     */
    private final static NodePattern repeatedNounAdjunct = N
        .pos("NN.*")
        .directlyBefore(N
            .form("by|over")
            .directlyBefore(N.pos("NN.*").sameWordAs(-2))
        )
        .trace("Repeated nouns form an adjunct");
    /**
     * Matches "each other", "each others" and "one another".
     */
    private final static NodePattern reciprocal = NodePattern.or(
        N.form("others?").directlyAfter(N.form("each")),
        N.form("another").directlyAfter(N.form("one"))
    );
  }
}
