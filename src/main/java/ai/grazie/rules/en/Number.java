/*
 * Classifies English verbs, specifiers and noun phrases as singular, plural or ambiguous by
 * matching dependency-tree nodes against static NodePattern rules built when the enum class
 * initializes. verbNumber and nounNumber try their patterns in a fixed order and return at the
 * first match. npNumberGroupAware sends group or percent heads with an "of" phrase to the number
 * of that phrase's object, found through findOfNmod, and passes every other noun to
 * npNumberWithNumerals, which looks at numeral modifiers before calling nounNumber. Callers can
 * compare two results with conflictsWith.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * A naive syntactic representation of number (plural vs. singular).
 */
enum Number {
  singular, plural, ambiguous;

  /**
   * True only for the singular/plural pair in either order; ambiguous or null on either side never
   * conflicts, so plural.conflictsWith(null) is false.
   */
  boolean conflictsWith(@Nullable Number that) {
    return (this == Number.singular && that == Number.plural || this == Number.plural && that == Number.singular);
  }

  /**
   * Matches an adjective or past participle, or a word modified by a superlative, that has
   * determiner "the" (possibly under an advmod) and no amod dependent other than an ordinal, such
   * as "the rich".
   */
  private static final NodePattern potentiallyPluralAdj = NodePattern.or(N.pos("JJ.*|VBN"), N
      .withDependent("advmod", N.pos("JJS")).potentialPos("JJ.*")).and(CommonPatterns.possiblySkipDown("advmod", N.withDependent("det", N.form("the")))).noDependents("amod", N.noPos("ORD"));
  /**
   * Adds two requirements: the adjective is not tagged as a noun, and it is coordinated through
   * conj with another adjective.
   */
  static final NodePattern theAdjCoordination = potentiallyPluralAdj.noPos("NN.*").withDependent("conj", N.pos("JJ.*"));
  private static final NodePattern mightBeCopulaEllipsis = N.potentialPos("JJ.*").withHeadRelation("advcl").noDependents("i?obj").noDependents("cop|aux|aux:pass");
  static final NodePattern one1 = N.form("one|1");
  /**
   * Matches a noun whose numeral "one" or "1" comes directly before "of", "in" or "out of", as in
   * "one of the rules" or "1 in 10".
   */
  static final NodePattern withOneOfNummod = N.withDependent("nummod", one1.directlyBefore(NodePattern.or(N.form("of|in"), N.inFormSequence(0, "out", "of"))));
  /**
   * A plural determiner is excluded when it has both a WRB mark dependent and a relative clause.
   */
  static final NodePattern pluralDeterminers = N.form("both|these|those|many|few|several").andNot(N.withDependent("mark", N.pos("WRB")).withDependent("acl:relcl"));
  static final NodePattern moreLess = N.lemma("more|less");
  /**
   * The of-object is marked "Nmod" so that findOfNmod and numberDelegatingHead can read it back
   * from the match.
   */
  static final NodePattern withOfNmod = N.withDependent("nmod", N.withDependent("case", N.form("of")).markAs("Nmod"));
  static final NodePattern perCent = N.inFormSequence(1, "per", "cents?");
  static final NodePattern anyPercent = NodePattern.or(N.form("%|percents?"), perCent);
  /**
   * A group noun with an of-phrase, or a percent word carrying a numeral (possibly through a
   * compound) with an of-phrase whose object is not possibly uncountable; "10% of the students"
   * therefore takes its number from "students".
   */
  static final NodePattern numberDelegatingHead = NodePattern.or(Semantics.numberDelegatingGroup.and(withOfNmod),
    anyPercent.and(CommonPatterns.possiblySkipDown("compound", N.withDependent("nummod"))).and(withOfNmod).andNot(NodePattern.markedNodeMatches("Nmod", Semantics.possiblyUncountableForm)));
  /**
   * Matches a plural time noun with "worth" as amod and a numeral or adjective placed before it,
   * as in "two weeks worth".
   */
  private static final NodePattern xTimeWorthOf = N.form("hours|days|weeks|months|years").markAs("TimeNoun")
    .withDependent("amod", N.form("worth"))
    .withDependent("amod|nummod", N.before("TimeNoun"));
  private static final NodePattern meanS = N.inFormSequence(0, "mean", "['’`‘]s");
  static final NodePattern mistypedClauseNegation = N.form("not").directlyAfter(N.noPos());
  private static final NodePattern toClause = N.withDependent("mark", N.form("to").markAs("Mark")).noDependents("cop", N.before("Mark"));
  /**
   * Positions where a bare verb form is expected: complements of "it is ADJ" or of a preceding
   * perception/causative verb (not introduced by "whether"), clausal subjects, to-clauses, a "not"
   * attached to a tagless head, and "need not".
   */
  private static final NodePattern infinitiveExpected = NodePattern.or(
      N.markAs("Comp").withHead("[cx]comp|parataxis", NodePattern.or(N.pos("JJ").withDependent("cop").withDependent("nsubj|expl", N.form("it")),
          CommonPatterns.possiblySkipDown("conj", NodePattern.or(N.lemmaCaseSensitive("watch|see|hear|feel|make|help|[lL]et|notice"),
              N.lemma("have").noDependents("obj")).before("Comp"))))
        .noDependents("mark", N.lemma("whether")),
      N.withHeadRelation("csubj(:pass)?"),
      CommonPatterns.possiblySkipUp("cop|aux|aux:pass", toClause),
      N.withDependent("advmod", mistypedClauseNegation),
      N.inFormSequence(0, "need", "not"));

  /**
   * Verbs that are plainly singular, such as an unambiguous VBZ tag, "am", "was" or "mean's"; a
   * to-clause is never counted here.
   */
  private static final NodePattern singularVerb =
      NodePattern.or(N.pos("VBZ").noPos("VB[PD]?"), EnglishTreePatterns.duplicateVerbParsedAsSubj.potentialPos("VBZ").noPotentialPos("VB[PD]?"),
          N.form("[a'’`‘]m|was"), meanS).andNot(toClause);
  /**
   * Forms whose agreement cannot be judged: imperative, subjunctive or infinitive contexts, VBD
   * other than "were", words tagged both VBZ and VBP/VBD, and words with no verb tag.
   */
  private static final NodePattern ambiguousVerb = NodePattern.or(EnglishTreePatterns.imperativePossible, mightBeCopulaEllipsis,
      infinitiveExpected,
      EnglishTreePatterns.subjunctivePossible,
      SemiModal.possiblyModalNeed,
      N.withHead("xcomp|ccomp", Questions.semiModalRootQuestion),
      // a verb directly followed by "(s"
      N.pos("VBP?").directlyBefore(N.inFormSequence(0, "\\(", "s").noSpaceAround()),
      N.form("be|will|can"), N.pos("VBD").noForm("were"),
      N.pos("VBZ").pos("VB[PD]?"),
      N.noPos("VB[ZPD]?"));
  private static final NodePattern nonVerb = N.form("true");
  /**
   * A subject with a numeral or a many/much/little/few modifier, governed by a verb like "seem" or
   * "mean" in VBZ/VBD form (or with a VBZ/VBD "do" auxiliary), or by a predicate whose copula ends
   * in "s".
   */
  private static final NodePattern ambiguousSubjectWithNumerals = NodePattern.or(
    N.withDependent("nummod"), N.withDependent("amod", N.lemma("many|much|little|few"))).withHead("nsubj(:pass)?",
    NodePattern.or(NodePattern.or(N.lemma("mean|seem|imply|appear|define|regard|consider|look|sound"), N.lemma("feel").noDependents("ccomp")).andOr(
        N.pos("VB[ZD]").noDependents("cop|aux|aux:pass"),
        N.withDependent("aux", N.lemma("do").pos("VB[ZD]"))
        ),
        N.withDependent("cop", N.form(".+s")).noDependents("expl|case").andNot(EnglishTreePatterns.tHere)));
  private static final NodePattern capitalizedWord = N.formCaseSensitive("\\p{Lu}(\\p{Ll}|[^\\p{L}])*");
  static final NodePattern withEtAl = NodePattern.or(N.withDependent("flat", EnglishTreePatterns.etAl), N.withDependent("conj", N.directlyAfter(EnglishTreePatterns.etAl)));
  static final NodePattern misparsedVsCompound = N.withHeadRelation("nmod").withDependent("case", N.form("vs")).withDependent("compound");
  private static final NodePattern ambiguousNoun = NodePattern.or(
      N.withDependent(".*", misparsedVsCompound),
      Semantics.adjectivesPossiblyDenotingGroups,
      EnglishTreePatterns.wordSlashWord,
      anyPercent,
      withEtAl,
      // Articles is read when matching: its initialisation reads PassiveToActive, which may be initialising this class.
      N.form("islands|emirates").and(NodePattern.custom((node, match) -> Articles.geoRequiringThe.matchWithPrevention(node, match))),
      potentiallyPluralAdj,
      N.form("tons|no|all|half|any|some"),
      N.formCaseSensitive("hooks").directlyAfter(N.formCaseSensitive("bell")),
      Semantics.loneALot,
      N.formCaseSensitive("Coroutines"),
      N.pos("NNS").andOr(
        Semantics.possiblySingularNNS,
        capitalizedWord.directlyAfter(N.markAs("Prev")).andOr(
          NodePattern.markedNodeMatches("Prev", N.directlyBeforeHead().and(capitalizedWord)), // proper name like "Indian Airlines"
          N.form(".*s").andNot(CommonPatterns.firstWord)),
        N.label("ORGANIZATION|PRODUCT")),
      N.pos("CD|PRP\\$"),
      EnglishTreePatterns.abbreviation,
      N.pos("NN").and(Semantics.possiblePluralNN),
      N.pos("NNP").andNot(Semantics.reallySingularProperName),
      N.withDependent("acl:relcl", N.withDependent("advcl", EnglishTreePatterns.misparsedPassiveAcl)));
  /**
   * "United States", "US", "Netherlands" and "Philippines" count as singular unless they depend on
   * an NNS head.
   */
  private static final NodePattern singularNoun = NodePattern.or(N.form("less|Yukos|one|(him|her|it|my|your)self"), NodePattern.or(N.inFormSequence(1, "United", "States"), N.formCaseSensitive("U\\.?S"), N.form("Netherlands|Philippines")).andNot(N.withHead(N.pos("NNS"))));
  /**
   * Matches all-capital plurals such as "APIs", lowercase "-ists" words, and the plural
   * reflexives.
   */
  private static final NodePattern pluralNoun = NodePattern.or(N.formCaseSensitive("\\p{Lu}+(Ses|s)|[a-z]+ists"), N.form("(y?our|them)selves"));
  private static final NodePattern hasPluralPos = N.pos("NNP?S");
  private static final NodePattern hasSingularPos = N.pos("NNP?|DT");

  @NotNull
  static Number verbNumber(Node verb) {
    if (Number.nonVerb.matches(verb)) {
      return Number.ambiguous;
    }
    if (singularVerb.matches(verb)) {
      return Number.singular;
    }
    if (ambiguousVerb.matches(verb)) {
      return Number.ambiguous;
    }
    return Number.plural;
  }

  @Nullable
  static Number specifierNumber(Node spec) {
    if (pluralDeterminers.matches(spec) || spec.hasForm("many-many")) {
      return Number.plural;
    }
    if (spec.hasLemma("this|that")) {
      return Number.singular;
    }
    return null;
  }

  /**
   * Computes the plurality of a noun phrase, properly handling group/unit/type-taking special nouns (e.g. {@code [number of children]} should be plural)
   */
  @NotNull
  static Number npNumberGroupAware(Node noun) {
    boolean delegating = numberDelegatingHead.matches(noun);
    boolean possibly = Semantics.possiblyNumberDelegatingGroup.matches(noun);
    if (delegating || possibly) {
      Node nmod = findOfNmod(noun);
      // A missing of-object gives ambiguous, and so does any amod on a delegating head, as in "a
      // large number of".
      if (nmod == null || delegating && noun.hasDependent("amod")) {
        return ambiguous;
      }
      if (nmod.hasForm("us|them|you")) {
        return delegating ? plural : ambiguous;
      }
      if (potentiallyPluralAdj.matches(nmod)) {
        return ambiguous;
      }
      Number fromDelegate = nounNumber(nmod);
      // A head that only possibly delegates keeps a singular object's number and is ambiguous
      // otherwise; "number of children" is delegating and yields plural from "children".
      if (fromDelegate == singular && possibly) {
        return singular;
      }

      return delegating ? fromDelegate : ambiguous;
    }
    return npNumberWithNumerals(noun);
  }

  @Nullable
  static Node findOfNmod(Node noun) {
    NodeMatch match = Number.withOfNmod.match(noun);
    return match == null ? null : match.getMarkedNode("Nmod");
  }

  /**
   * Computes the plurality of a noun phrase, properly taking numbers/numerals into account {@code [10 years]} should be plural
   */
  static Number npNumberWithNumerals(Node noun) {
    if (withOneOfNummod.matches(noun)) {
      return singular;
    }

    // a large-number word like "dozen" or "thousand" determines the number
    for (Node dependent : noun.findDependents("nummod|amod")) {
      if (dependent.hasLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")) {
        return nounNumber(dependent);
      }
    }

    if (ambiguousSubjectWithNumerals.matches(noun) || xTimeWorthOf.matches(noun)) {
      return ambiguous;
    }

    Number bare = nounNumber(noun);
    // A numeral beside a noun that is not plural, as in "10 year", cannot be resolved and is
    // reported as ambiguous.
    if (noun.hasDependent("nummod") && bare != plural) {
      return ambiguous;
    }

    return bare;
  }

  @NotNull
  static Number nounNumber(Node noun) {
    Number asSpecifier = specifierNumber(noun);
    if (asSpecifier != null) {
      return asSpecifier;
    }
    if (Semantics.people.matches(noun)) {
      return Semantics.ambiguousPeople.matches(noun) ? ambiguous : plural;
    }

    if (singularNoun.matches(noun)) {
      return singular;
    }

    if (ambiguousNoun.matches(noun)) {
      return ambiguous;
    }

    if (pluralNoun.matches(noun)) {
      return plural;
    }
    boolean hasPlural = hasPluralPos.matches(noun);
    boolean hasSingular = hasSingularPos.matches(noun);
    return hasPlural == hasSingular ? ambiguous
                                    : hasPlural ? plural
                                                : singular;
  }
}
