/*
 * Finds English prepositions that are wrong, missing or superfluous in a parsed dependency tree
 * and proposes replacements, insertions or removals. Two rules are built here: a grammar rule
 * backed by grammarPattern and a style rule backed by stylePattern. grammarPattern joins the
 * groups from verbArgumentPrepositions, nounAdjunctPrepositions and typo with a set of standalone
 * patterns, and then drops any match inside quotes. Each pattern matches a word, names related
 * nodes with markAs (for example "Prep"), and attaches a message and one or more correctors. Where
 * the fix depends on which optional parts matched, a lambda reads the marked nodes and joins the
 * correctors itself, passing null for parts that did not match. The static pattern fields are read
 * by these builders, so the builders must run only after class initialization has assigned those
 * fields.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.en.Semantics.Animacy;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightWithTrailingSpace;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.phraseStartsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.Articles.forceA;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.insertPrepBeforeObject;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.ordinalWithSuffix;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.replacePrepInComplement;
import static ai.grazie.rules.en.EnglishTreePatterns.replacePreposition;
import static ai.grazie.rules.en.EnglishTreePatterns.sentenceBoundary;
import static ai.grazie.rules.en.AgreementSet.sgRequiringDet;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishValences.adjunct;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.en.Semantics.adverbialTimePoints;
import static ai.grazie.rules.en.Semantics.differOrSame;
import static ai.grazie.rules.en.Semantics.educationalInstitution;
import static ai.grazie.rules.en.Semantics.game;
import static ai.grazie.rules.en.Semantics.isTransport;
import static ai.grazie.rules.en.Semantics.partsOfBuilding;
import static ai.grazie.rules.en.Semantics.plainGroup;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.Semantics.toHaveOpinion;
import static ai.grazie.rules.en.Semantics.typesOfBuildings;
import static ai.grazie.rules.en.SpellingOutNumbers.spelledOrdinalBelowHundred;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.insertBeforePhrase;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds only static members. grammarRule and styleRule pass grammarPattern and stylePattern as
 * method references, so each pattern tree is built when the rule invokes the reference, not when
 * the rule object is created.
 */
@SuppressWarnings("HardcodedFileSeparator")
class PrepositionIssues {

  /**
   * Shared message for words followed by a preposition that does not suit them. The $Prep and $_
   * placeholders follow the same scheme as $Head and $Verb elsewhere in this class, where the name
   * after '$' matches a markAs label on the pattern that uses the message.
   */
  private static final String PREPOSITION_AFTER_MSG =
    "The preposition '$Prep' does not seem to fit after '$_'";

  /**
   * Matches two token shapes. The first is a token at offset 0 of the five-form sequence vis, '-',
   * any single character, '-', vis, where "." is a regex wildcard. The second is the form 'al'
   * whose head has no POS tag. likelyPrepositionTypo excludes both, so they are never reported as
   * misspelled prepositions.
   */
  private static final NodePattern foreignWord = or(
    N.inFormSequence(0, "vis", "-", ".", "-", "vis"),
    N.form("al").withHead(N.noPos())
  );
  /**
   * Selects a word that the parser attached as a case marker and that stands before its head with
   * spaces on both sides. It must be made only of letters, tagged NN or untagged, never a possible
   * adverb, preposition or adjective, and it must have no punctuation dependents. The andNot chain
   * then removes known non-typos. For example, 'o' stays a candidate only when it sits between two
   * numbers, as in '5 o 6'. typo() adds speller candidates on top of this field, which is
   * package-visible.
   */
  static final NodePattern likelyPrepositionTypo = N.withHeadRelation("case").spaceAround().beforeHead()
    .letterWord()
    .andOr(N.pos("NN"), N.noPos())
    .noPotentialPos("RB|IN|JJ")
    .noDependents("punct")
    .noForm("en|post|ref|given|courtesy|wich|weth|vs?\\.|x|\\\\.+")
    .noFormCaseSensitive("AI")
    // part of a letter sequence
    .andNot(N.form("o").andNot(N.directlyBefore(N.pos("CD")).directlyAfter(N.pos("CD"))))
    .andNot(N.inFormSequence(0, "y", "u", "no"))
    .andNot(N.inFormSequence(0, "co", "-").noSpaceAfter())
    .andNot(foreignWord)
    .andNot(N.form("if").andOr(
      N.withHead("case", N.lemma("statement|operator|expression|condition|keyword|what|none")),
      N.directlyAfter(or(
        N.withHeadRelation("case"), // 'isinstance(x, int) if isinstance(x, str) else 0'
        N.form("nested|sequential"),
        N.potentialPos("VB.?")  // 'if passed to the driver,' parsed correctly
      )),
      N.directlyBefore(or(N.withHeadRelation("case"), N.form("else|-"))) // 'if we can call it lemonade'
    ))
    .andNot(N.form("board").directlyAfter(N.form("on")))
    .andNot(N.form("form").directlyAfter(N.pos("NN.*|JJ.*").noPotentialPos("VB.*")).trace("compound/adj form"))
    .andNot(beforeSlashOrParenth)
    .andNot(capitalizedMiddle)  // name
    .andNot(N.directlyBefore(quotations).noSpaceAfter())
    .trace("likely preposition typo");

  /**
   * Matches a predicate whose auxiliary is 'have' or 'has' tagged VB, VBP or VBZ, so 'had' fails
   * the form check. The predicate must also be either a VBN without a 'be' auxiliary or carry
   * 'been' as copula or auxiliary. grammarPattern uses this to require Present Perfect before
   * rewriting 'from 2010' to 'since 2010'.
   */
  private static final NodePattern presentPerfect = N.withDependent("aux", N.pos("VB|VBP|VBZ").form("have|has"))
    .and(or(
      N.pos("VBN").noDependents("aux.*", N.lemma("be")),
      // following morphology, 'been' is VBN, but NLP parses 'X have been' as 'X be' (else, copula)
      N.withDependent("cop|aux", N.form("been"))
    ));

  /**
   * Matches 'couple' as a compound directly before its head noun, where that head has a determiner
   * from sgRequiringDet. 'a couple days' is one such match. grammarPattern then inserts ' of'
   * after 'couple', giving 'a couple of days'.
   */
  static final NodePattern missingCoupleOf =
    N.form("couple").directlyBeforeHead()
      .withHead("compound", N.withDependent("det", sgRequiringDet));

  /**
   * Matches sea, air, road or rail whose head is a motion or sending verb, optionally reached by
   * climbing xcomp links. The noLemma call removes ride, drive, jump, hop and fly, so get, go,
   * travel, arrive, move, leave, come, ship, transport and send remain. 'air' with 'on' under get
   * or arrive is excluded. withOnlyDependents allows nothing but case markers, so 'the sea' or
   * 'open road' never match. transport() turns 'in' or 'on' here into 'by'.
   */
  static final NodePattern byTransportPattern = N.lemma("sea|air|road|rail")
    .withHead(skipUp(
      "xcomp",
      N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly" +
        "|ship|transport|send")
        .noLemma("ride|drive|jump|hop|fly")))
    .andNot(N.lemma("air")
      .withHead(N.lemma("get|arrive"))
      .withDependent("case", N.lemma("on")))
    .withOnlyDependents(N.withHeadRelation("case"));

  /**
   * Builds the grammar rule whose matches come from grammarPattern. Each Example pairs a sentence,
   * with the flagged span in <b> tags, with its corrected versions.
   */
  static Rule.PatternRule grammarRule() {
    return new Rule.PatternRule("Grammar.PREPOSITION_ISSUES", "Preposition issues",
                                "Some expressions are typically used with certain prepositions or without any.", null,
                                PrepositionIssues::grammarPattern,
                                new Example("They were not included <b>into</b> the invitation.", new String[]{"They were not included <b>in</b> the invitation."}),
                                new Example("They fell in love <b>from</b> first sight.", new String[]{"They fell in love <b>at</b> first sight."}),
                                new Example("<b>In</b> the end of July I moved to Corfu.", new String[]{"<b>At</b> the end of July I moved to Corfu."}));
  }

  /**
   * Builds the style rule around stylePattern, which flags the weaker 'advertisement of' usage
   * rather than a grammar error.
   */
  static Rule.PatternRule styleRule() {
    return new Rule.PatternRule("Style.UNCOMMON_PREPOSITION", "Uncommon preposition",
                                "Some expressions are more commonly used with certain prepositions or without any.", null,
                                PrepositionIssues::stylePattern,
                                new Example("Surely you saw an advertisement <b>of</b> the so-called \"anti-cellulite jeans\".",
                                            new String[]{"Surely you saw an advertisement <b>for</b> the so-called \"anti-cellulite jeans\"."}));
  }

  /**
   * Returns a single or() over every grammar check. The trailing andNot(insideQuotes) wraps the
   * whole union, so an alternative added to the list is also suppressed inside quotes. The method
   * reads missingSubjectPrepositions and, through typo(), likelyPrepositionTypo and inNotAdj. If
   * it ran before static initialization had assigned those fields, they would still be null.
   */
  static NodePattern grammarPattern() {
    return or(
      verbArgumentPrepositions(),
      nounAdjunctPrepositions(),
      typo(),

      missingCoupleOf
        .message("The noun '$_' is typically used with 'of'")
        .correct(insertAfter(" of")),

      missingSubjectPrepositions,

      // 'compilation between 1949 and 1966 years corresponding to...'
      N.form("between")
        .directlyBefore(or(singleYearCD, N.form("two|three|four|five|six|seven|eight|nine|ten|eleven|" +
                              "twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|" +
                              "twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety" +
                              "|dozen|hundred|thousand|million|billion|(ga)?zillion"))
          .directlyBefore(N.pos("IN").markAs("PREP").includeIntoReport()))
        .andOptionally(N.withNeighbor(4, N.form("years?").markAs("YEAR")))
        .message("The preposition '$_' is typically used with 'and' for describing time intervals")
        .and((vertex, match) -> {
          // 'PREP' is always set by the pattern, so getMarkedNode is used. 'YEAR' is optional, so
          // findMarkedNode may return null. In 'between 1949 to 1966 years', neighbor 4 counted
          // from 'between' is 'years'.
          Node prep = match.getMarkedNode("PREP"), year = match.findMarkedNode("YEAR");
          // Replaces the marked preposition with 'and', so 'between 1949 to 1966' becomes 'between
          // 1949 and 1966'.
          NodeCorrector removePrep = NodeCorrector.replace(prep, "and");
          // Blanks 'years' when it was marked and is null otherwise. The null goes straight into
          // join, the same idiom every lambda here uses for optional marks.
          NodeCorrector removeYear = year == null ? null : NodeCorrector.replace(year, "");
          // Produces one combined suggestion. For the example above it yields 'between 1949 and
          // 1966' with 'years' dropped.
          return match.withCorrector(removePrep.join(removeYear));
        }),

      // 'alongside for fine-tuning'
      N.form("alongside")
        .directlyBefore(N.withHead("case", N.withHeadRelation("obl")).beforeHead()
          .correct(NodeCorrector.replace("")))
        .message("The word 'alongside' is typically used without a preposition"),

      N.inFormSequence(0, "in", "nowadays")
        .correct(NodeCorrector.replace(""))
        .message("The word 'nowadays' does not require the preposition 'in'"),

      N.form("near")
        .directlyBefore(N.form("from")
          .withHead("case", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
          .markAs("Prep"))
        .andOr(
          N.withDependent("case", N.form("in").markAs("In"))
            .correct(replaceNodes(NodePointer.marked("In"), neighbor(-1), "")
              .join(replace(NodePointer.marked("Prep"), "")))
            .message("The word 'near' does not need prepositions or determiners"),

          N.directlyAfter(N.form("very"))
            .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
            .message(PREPOSITION_AFTER_MSG),

          N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
            .message(PREPOSITION_AFTER_MSG)),

      N.lemma("close").markAs("Target")
        .withDependent("cop")  // 'the spot close from the start' is parsed as 'close' without copula
        .and(replacePrepInComplement("from", "to"))
        .andOptionally(N.correct(replace("further"))) // alternatively keep 'from' with 'further'
        .message(PREPOSITION_AFTER_MSG),

      N.lemma("obvious")
        .noDependents("obl", N.withDependent("case", N.form("to")))
        .withDependent("obl", N.afterHead().and(replacePreposition("for", "to")))
        .message("The word 'obvious' typically goes with the preposition 'to'"),

      N.lemma("worry")
        .noDependents("obl", N.withDependent("case", N.form("about")))
        .withDependent("obl", not(timeUnits).noForm("time|now").onlyPos("NN.*") // 'I worried for a moment'
          .and(replacePreposition("for", "about")))
        .message("The verb 'worry' typically goes with the preposition 'about'"),

      singleYearCD.noDependents("nmod")
        .withHead(presentPerfect.noDependents(N.form("more"))) // 'more than'
        .and(replacePreposition("from", "since"))
        .andNot(N.withPrevSibling(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
          .withDependent("nmod", N.afterHead()))) //'between 2010 and 2020'
        .andNot(N.withNextSibling(N.pos("CD"))) //'from 1800 1900'
        .message("Use 'since' instead of 'from' with Present Perfect"),

      or(
        // modal predicate, 'no longer' with a modal, or 'now'/'next ...'
        N.withHead("obl", N.withDependent("aux", N.noLemma("can").onlyPos("MD")))
          .noDependents("acl|advcl")
          .andNot(N.withPhraseEnd(lastToken))
          .noDependents("nummod", N.afterHead()),
        skipUp("nmod", timeUnits.withHead("obl", N.form("longer")
          .withHead("advmod", N.pos("VB").and(withModal)))),
        or(N.form("now"), timeUnits.withDependent("amod", N.form("next"))) // 'since next year' marks future events
          .and(replacePreposition("since", ""))
      ).and(replacePreposition("since", "from"))
        .message("Use 'from' instead of 'since' when referring to present or future events"),

      timeUnits.withDependent("nummod", N.beforeHead().noDependents())
        .and(replacePreposition("since", "for"))
        .message("Use 'for' instead of 'since' to express duration"),

      timeUnits.withHead("obl", N.pos("VBD").noDependents("cop|aux|aux:pass"))
        .withDependent("case", firstChildPhrase.form("before").markAs("Prep"))
        .noDependents(N.afterHead())
        .correct(replace(NodePointer.marked("Prep"), "").join(insertAfter(" ago")))
        .message("Use 'ago' instead of '$Prep' for talking about events in the past"),

      N.lemma("angry").withDependent("obl", N.withDependent("case", N.form("against|with").markAs("Prep"))
        .andOr(
          or(Animacy.humanLike.pattern, Animacy.animal.pattern)
            .withDependent("case", N.form("against"))
            .correct(replace(NodePointer.marked("Prep"), "with", "at"))
            .message("The word 'angry' is typically used with the preposition 'with' or 'at'"),

          Animacy.inanimate.pattern
            .correct(replace(NodePointer.marked("Prep"), "at", "about"))
            .message("The word 'angry' is typically used with the prepositions 'at' or 'about' for inanimate objects")
        )),

// 'blind for time'
      N.lemma("blind").withDependent("obl", N.withDependent("case", N.form("for").markAs("Prep"))
        .andNot(or(timeUnits, N.lemma("instant|time")))) // 'time-blind' or 'blind instant'
        .correct(replace(NodePointer.marked("Prep"), "from"))
        .message("The word 'blind' is typically used with the preposition 'from'"),

      N.lemma("crazy")
        .withHead("advmod|xcomp", N.lemma("make|drive"))
        .directlyBefore(N.form("on").markAs("Prep")
          .withHead("case", N.withDependent("det")
            .noLemma("drug|medicine|narcotic|hallucinogen")))
        .correct(replace(NodePointer.marked("Prep"), "with"))
        .message("Use 'crazy with' for causing strong negative emotions"),

      N.lemma("superior|inferior")
        .andNot(N.inFormSequence(2, "even", "more|less", ".*")) // 'even more superior'
        .andOr(
          // 'superior than X', 'superior than in X'
          N.withDependent("obl", N.withDependent("case", N.form("than").markAs("Than"))
            .andOptionally(N.withDependent("case", N.form("in|during"))
              .withHead("obl", N.markAs("NoPrep"))
            )),

          N.withDependent("advcl", N.withDependent("mark", N.form("than").markAs("Than"))).markAs("ToWhat")
        )
        .andOptionally(N.withDependent("advmod",
          N.form("more").markAs("More")
            .andOptionally(N.withDependent("advmod", N.form("much").markAs("Much")))
        ))
        .and((vertex, match) -> {
          // 'Than' is marked in both alternatives, so getMarkedNode is used for it. 'More' and
          // 'Much' come from an optional branch and may be null.
          Node than = match.getMarkedNode("Than");
          Node more = match.findMarkedNode("More");
          Node much = match.findMarkedNode("Much");
          // These optional fixes turn 'much more superior than X' into 'far superior to X'. 'more'
          // is blanked and 'much' becomes 'far'; each corrector stays null when its word is
          // absent.
          NodeCorrector removeMore = more == null ? null : NodeCorrector.replace(more, "");
          NodeCorrector muchFar = much == null ? null : NodeCorrector.replace(much, "far");
          String msg;
          NodeCorrector thanCorrector;
          // 'NoPrep' and 'ToWhat' both mark the matched word itself, so comparing with vertex by
          // identity tells which shape matched. An unset mark gives null, which never equals
          // vertex. 'superior than in X' takes this branch, and only 'than' is removed, leaving
          // 'superior in X'.
          if (match.findMarkedNode("NoPrep") == vertex) {
            msg = "The word 'than' is not required after " + vertex.quotedPresentableText() + " before prepositional phrases";
            thanCorrector = replace(than, "");
          } else if (match.findMarkedNode("ToWhat") == vertex) {
            msg = "Use 'to what' after " + vertex.quotedPresentableText() + " with a dependent clause";
            thanCorrector = replace(than, "to what");
          } else {
            msg = "Use 'to' after " + vertex.quotedPresentableText();
            thanCorrector = replace(than, "to");
          }
          // The 'than' corrector is always present, so it starts the chain. The much/more parts
          // join after it and contribute nothing when null.
          return match.withMessage(msg)
            .withCorrector(thanCorrector.join(muchFar).join(removeMore));
        }),

      N.lemma("anxious")
        .withDependent("obl", N.withDependent("case", N.form("of").markAs("Prep")
          .andNot(N.form("course")
            .noDependents("det|nmod:poss|amod|obl|nmod|acl(:relcl)?")))) // 'I am anxious of course'
        .correct(replace(NodePointer.marked("Prep"), "about", "for"))
        // 'anxious for an event'
        .message("Use 'anxious about' to express the cause of anxiety and 'anxious for' to express anticipation")
    )
      .andNot(insideQuotes);
  }

  /**
   * Flags 'of' on an obl or nmod dependent of 'advertisement' and proposes 'for'. Dependents that
   * read as a property or kind are skipped: value, time units, duration, quality, nature and
   * similar forms, and type synonyms such as 'sorts'.
   */
  static NodePattern stylePattern() {
    return N.lemma("advertisement")
      .withDependent("obl|nmod", N.withDependent("case", N.form("of").correct(replace("for")))
        .noLemma("value")
        .andNot(timeUnits)
        .noForm("duration|standing|sorts|quality|character|nature")
        .andNot(EnglishTreePatterns.typeSynonyms))
      .message("The verb 'advertisement' is more commonly used with the preposition 'for'");
  }

  /**
   * 'in not' before an adjective, a typo for 'is not'
   */
  static final NodePattern inNotAdj = N.inFormSequence(0, "in", "not")
    .withNeighbor(2, N.potentialPos("JJ")
      .noForm("only")); // 'not only... but also'

  /**
   * Catches misspelled prepositions. The fixed pairs are 'in not' or 'in so' before a comma or
   * boundary, 'in not' before an adjective, 'upto' and the word 'en'. The speller-driven fallback
   * works on top of likelyPrepositionTypo.
   */
  private static NodePattern typo() {
    // Prepositions the speller may offer that are never suggested. The filter runs after
    // lowercasing, so the case of the speller output does not matter.
    Set<String> exclude = Set.of("up", "atop", "ago", "re", "mid");
    // The alternatives are tried as one union. A word matching more than one of them can be
    // reported by each.
    return or(
      // 'in not'/'in so' as a typo for 'if not'/'if so'
      N.inFormSequence(0, "in", "not|so")
        .withNeighbor(2, or(comma, sentenceBoundary))
        .and(typoReplacement("if")),

      inNotAdj
        .andNot(N.withHead("case", N.withHeadRelation("obl"))) // 'right in not early' is parsed correctly
        .andNot(N.withHead("mark", N.pos("VBG"))) //'not being you' is parsed correctly
        .and(typoReplacement("is")),

      N.form("upto")
        .correct(NodeCorrector.replace("up to"))
        .message("The phrase 'up to' is spelled separately"),

      N.form("en")
        .andOr(
          N.withHead("case", N.noForm("route|suite|masse")),
          N.withHeadRelation("advmod")
            .directlyBefore(HYPHEN_NODE.noSpaceAround().directlyBefore(N.pos("NN.*")))
        )
        .andNot(N.directlyBefore(HYPHEN_NODE.noSpaceAround()).withNeighbor(2, N.formCaseSensitive("[A-Z]{2}"))) // EN-CA form 'en' -> English - Canada
        .andNot(N.directlyBefore(N.formCaseSensitive("[A-Z_]+")).trace("language-code prefix like 'en RULE_NAME:'"))
        .correct(NodeCorrector.replace("in", "on")).message("Did you mean another word?"),

      likelyPrepositionTypo
        .and((vertex, match) -> {
          // The form 'form' always gets the single candidate 'from'. Any other word asks the
          // speller for IN-tagged neighbours and maps 'abaft' to 'about'. It then lowercases,
          // drops excluded words, and keeps those within Damerau-Levenshtein distance 2 of the
          // lowercase form, at most three after deduplication. If the speller offered 'for' and
          // 'from' for 'fro', both would pass at distance 1: one transposition, one insertion.
          List<String> fromSpeller = vertex.hasForm("form") ? List.of("from") : vertex.similarWordsOfPos("IN")
            .map(it -> it.equalsIgnoreCase("abaft") ? "about" : it.toLowerCase(Locale.ROOT))
            .filter(it -> !exclude.contains(it))
            .filter(it -> Levenshtein.WithDamerau.distance(it, vertex.lowForm()) <= 2)
            .distinct().limit(3).toList();
          // Exactly one candidate yields a concrete question naming it. Two or three candidates,
          // or none, yield the generic text.
          boolean singleSuggestion = fromSpeller.size() == 1;
          String msg = singleSuggestion ? "Did you mean '" + fromSpeller.get(0) + "'?" : "Did you mean another word?";
          // When the fix is uncertain, the match is marked as conceding to other grammar checkers.
          // This happens before the message and corrector are attached.
          if (!singleSuggestion) match = match.concedingToOtherGrammarCheckers();
          // Every candidate becomes an alternative replacement of the whole word. With an empty
          // list the corrector offers nothing, which is the case the chained onlyWithSuggestions
          // call addresses.
          return match.withMessage(msg).withCorrector(NodeCorrector.replace(vertex, fromSpeller));
        })
        .onlyWithSuggestions()
        .andOptionally(N.form("o.?").correct(replace("or")))
        .andOptionally(N.form(".").and(highlightWithTrailingSpace()))
    );
  }

  /**
   * Covers prepositions chosen by a noun or noun-like adjunct, such as 'at first sight', 'at the
   * end of', 'from my point of view' and 'on the contrary'. It also covers a few verb choices tied
   * to nouns, such as 'play' a game and 'throw' a party. Transport nouns are delegated to
   * transport(), the last alternative.
   */
  private static NodePattern nounAdjunctPrepositions() {
    // True when the word precedes its head, or when its phrase starts with a comma and no earlier
    // non-punctuation sibling also starts with one. Under 'contrary', this keeps 'in contrary'
    // reportable as a detached contrast marker even when its head verb accepts an 'in' argument.
    NodePattern contrastMarker = or(
      N.beforeHead(),
      phraseStartsWithComma.andNot(N.withPrevSibling(N.noHeadRelation("punct").and(phraseStartsWithComma)))
    ).trace("A detached contrast marker is not a verb complement");
    // Alternatives are independent. Several set their own message and correctors in nested andOr
    // branches, so the branch that matches decides the wording.
    return or(
      N.form("sight")
        .directlyAfter(N.form("first"))
        .withDependent("case", not(N.form("at").beforeHead())
          .includeIntoReport()
          .correct(NodeCorrector.replace("at")))
        .message("The phrase 'first sight' is typically used with the preposition 'at'"),

      N.form("way")
        .withDependent("det", N.form("an?|the"))
        .withDependent("amod", N.pos("JJ.*"))
        .noDependents(N.afterHead())
        .noHeadRelation("nmod")
        .andNot(EnglishValences.isArgument)
        .andNot(
          N.withHead(N.withDependent("compound:prt"))) //'give way to'
        .andNot(N.withPrevSibling(EnglishValences.mayHaveArgument("with"))) // 'check the results with their way into the ground' is parsed correctly
        .andOptionally(N.directlyBefore(N))
        .and(replacePreposition("with|at", "in"))
        .message("The word 'way' is typically used with the preposition 'in'"),

      N.form("end")
        .inFormSequence(0, "end", "of")
        .spaceBefore()
        .withDependent("case", N.beforeHead().form("in")
          .andNot(N.directlyAfter(N.lemma("believe|result").pos("V.*")))
          .includeIntoReport()
          .correct(replace("at")))
        .withDependent("det", N.form("the").beforeHead())
        .message("The phrase 'the end of' is typically used with the preposition 'at' unless it means 'finally'"),

      N.form("beginning")
        .withDependent("det", N.form("the").beforeHead())
        .inFormSequence(0, "beginning", "of")
        .andNot(N.withHead("obl", N.lemma("usher")))
        .withDependent("case", N.beforeHead().form("in")
          .correct(replace("at")))
        .message("The phrase 'the beginning of' is typically used with the preposition 'at'"),

      adverbialTimePoints.andOr(
        N.withHeadRelation("obl:tmod").directlyAfter(N.form("to")
          .correct(NodeCorrector.replace(""))),
        N.withHead("obl", not(possiblySkipDown("obl", N.withDependent("case", N.form("from"))))) // 'date from 15.01.2008'
          .withDependent("case", N.form("to").markAs("To").correct(NodeCorrector.replace("")))
          .noDependents(N.before("To")) // 'from Jan 2009 to April 2010'
          .andNot(N.after(N.withHead("obj", N.lemma("update|set")))) // 'set 01/04/2013 into'
      ).withHead(N.noLemma("similar")
        .noHeadRelation("acl(:relcl)?")
        .andNot(EnglishValences.mayHaveArgument("to")))
        .andNot(N.withNeighbor(-2, N.form("back|forward")))
        .message("Excessive preposition?"),

      // 'at the corner of Refinery St and Alabama Ave'
      N.form("corner")
        .withDependent("case", N.form("at").beforeHead().correct(NodeCorrector.replace("in")))
        .noDependents("amod|compound", N.form("top|bottom|lower|upper").beforeHead()) // 'top corner'
        .andNot(N.directlyBefore(N.form("of").directlyBefore(N.label("FACILITY|LOCATION")))) //proper location: 'The Beach Corner of A1A and Osceola East'
        .message("The word '$_' is typically used with the preposition 'in' unless it refers to a crossroads"),

      N.inFormSequence(0, "point", "of", "view")
        .withDependent("case", N.form("in|to").markAs("Prep")
          .includeIntoReport()
          .correct(replace("from")))
        .andNot(N.withHead(or(differOrSame, withToMark.pos("VB"))))
        .noHeadRelation("nmod")
        .withPhraseEnd(skipBack(PUNCT, N.markAs("PhraseEnd")))
        .andOr(
          N.withDependent("nmod:poss")
            .withHead("obl", N.noPos("VBN")) // 'points of view expressed' is parsed correctly
            .correct(removeNodes(anchor(), neighbor(1)).join(replace(NodePointer.marked("Prep"), "in")))
            .and(markedNodeMatches("PhraseEnd", N.reportRangeTo("Prep"))),

          markedNodeMatches("PhraseEnd", N.reportRangeTo("Prep", ReportingKind.Hover)))
        .message("The phrase 'point of view' typically goes with the preposition 'from'"),

      N.form("home")
        .withHead("obl", N.noPos("NN")  // home country/region/...
          .noLemma("close|set")
          .and(skipUp("advmod", N.pos("VB.*") // 'set some scenario to home'
            .noDependents("obl", N.withDependent("case", N.form("from")))))) // 'drive from site to home'
        .withDependent("case", N.form("to").directlyBeforeHead().correct(replace("")))
        .message("The word 'home' typically goes without the preposition 'to'"),

      N.lemma("meeting")
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("on")))
        .withDependent("case", N.form("on")
          .correct(replace("in", "at"))
        ).message("Use 'in' for being in the meeting process and 'at' for presence at the meeting location"),

      N.lemma("island")
        .withDependent("case", N.form("in")
          .correct(replace("on"))
        ).andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .noLabel("LOCATION")
        .message("The word 'island' typically goes with the preposition 'on'"),

      N.form("birthday")
        .withDependent("case", N.form("in")
          .correct(replace("on"))
        ).message("The word 'birthday' typically goes with the preposition 'on'"),

      N.withDependent("case", N.form("until|till").correct(replace("by")))
        .withHead("obl", N.lemma("send|receive|finish|begin|publish|release|launch|create|form|establish|build|develop|renovate|construct|design|elect|select|appoint")
          .andOr(imperativeVB, withModal)  // '(can) order until tomorrow'
          .andNot(negated)
        ).andOptionally(
          // 'until the time a ... becomes applicable'
          N.inFormSequence(2, "until", "the", "time").withDependent("acl:relcl")
            .correct(NodeCorrector.replaceNodes(neighbor(-2), anchor(), "before"))
        ).message("Use 'by' if you’re referring to deadlines"),

      // 'analysis about the data'
      N.lemma("analysis")
        .withDependent("obl|nmod", N.withDependent("case", N.form("about")
          .correct(replace("of"))))
        .message("The word 'analysis' is typically used with the preposition 'of'"),

      // 'something at your job'
      N.lemma("job").markAs("Job")
        .andNot(N.withHead("obl|nmod", or(EnglishValences.mayHaveArgument("at"), N.pos("JJR"))))
        .withDependent("case", N.form("at").markAs("Prep"))
        .noDependents("compound", N.form("time").withDependent("compound|amod", N.form("part|full")))
        .noDependents("amod") // 'good job', 'new job'
        .andOr(
          N.withDependent("det", N.form("the|an?").correct(replace(NodePointer.marked("Prep"), "on"))), // 'On a job'

          N.noDependents("det|nmod:poss").correct(insertBefore("the ") // 'On the job'
            .join(replace(NodePointer.marked("Prep"), "on")))
        )
        .andOr(
          N.withDependent("det", N.form("the|an?").markAs("Det"))
            .correct(replace(NodePointer.marked("Det"), "")
              .join(replace(NodePointer.marked("Job"), "work"))),
          N.noDependents("det|nmod:poss")
            .correct(replace(NodePointer.marked("Job"), "work"))) // no determiner: 'at job' -> 'at work'
        .message("Did you mean 'on the job' or 'at work'?"),

      N.lemma("invoice")
        .withDependent("nmod", N.withDependent("case", N.form("of").markAs("Prep"))
          .andNot(EnglishTreePatterns.typeSynonyms))
        .andOr(
          N.withDependent("det|nmod:poss"),
          N.withHead(N.pos("VB.")) // 'sent an invoice of 100 pieces'
        )
        .correct(replace(NodePointer.marked("Prep"), "for"))
        .message("The word 'invoice' is typically used with the preposition 'for'"),

      N.lemma("pressure")
        .andOr(
          N.withDependent("case", N.form("in")
            .correct(replace("under")))
            // 'pressure in the sheds'
            .andNot(N.withHead("obl|nmod", EnglishValences.mayHaveArgument("in")))
            .message("The word 'pressure' is typically used with the preposition 'under'"),

          N.withDependent("nmod", N.withDependent("case", N.form("by")
            .correct(replace("from")))
          ).message("The word 'pressure' is typically used with the preposition 'from'")
        ),

      N.lemma("curator")
        .withDependent("nmod", N.withDependent("det", N.form("the"))
          .withDependent("case", N.form("on")
            .correct(replace("of")))
          .noForm("spot|team|ground|edge|panel"))
        .message("The word 'curator' is typically used with the preposition 'of'"),

      N.lemma("album")
        .withDependent("det|nmod:poss")
        .withDependent("case", N.form("in").markAs("Prep"))
        .noDependents("compound", N.form("photo"))
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .andNot(N.inSentenceWith(N.lemma("photo|picture|image")))
        .correct(replace(NodePointer.marked("Prep"), "on"))
        .message("Use 'on' with music albums and 'in' with photo albums"),

      N.lemma("cover")
        .withDependent("det|nmod:poss")
        .withDependent("case", N.form("in").markAs("Prep"))
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .correct(replace(NodePointer.marked("Prep"), "on"))
        .message("The word 'cover' typically goes with the preposition 'on'"),

      game.withHead("obj|xcomp", N.lemma("do|go")
        .correct(changeVerbLemma("play"))
      ).noDependents("conj", not(game))
        .message("Use the verb 'play' with games"),

      N.lemma("contribution")
        .withDependent("nmod", N.withDependent("case", N.form("on").markAs("Prep"))
          .noLemma("behalf|account|part|basis|topic|subject|theme|aspect|issue|question|matter|range|variety|github|wiki(pedia)?|(web)?site|forum|front|night|day|time|level|earning|return|salary|wage|tax|deposit|pay|(of|de)fen[sc]e")) // 'contribution/submission on topic'
        .correct(replace(NodePointer.marked("Prep"), "to"))
        .message("The word 'contribution' is typically used with the preposition 'to'"),

      N.lemma("exception")
        .andOr(
          N.withDependent("nmod", N.withDependent("case", N.form("of").markAs("Prep"))
            .andNot(or(
              EnglishTreePatterns.typeSynonyms,
              N.form("nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber|course"),
              N.lemma("exception").withDependent("det")
            ))
          ).noDependents("case", N.form("with"))
            .correct(replace(NodePointer.marked("Prep"), "to"))
            .message("Use 'to' after 'exception' for the general rule"),
          N.withHead("obj", N.lemma("make")
            .withDependent("obl", N.withDependent("case", N.form("to")
              .correct(replace("for"))
              .message("Use 'for' after 'make an exception' for the beneficiary")))
          )
        ),

      N.lemma("party").markAs("Party")
        .withHead("obj", N.lemma("make|do")
          .andOr(
            possiblySkipDown("obj", N.withDependent("obl|nmod",
              N.withDependent("case", N.form("for")))  // 'making a party for the youngsters'
            ).correct(changeVerbLemma("throw"))
              .message("Use 'throw' for organizing a party for someone"),
            N.form("making|doing")
              .correct(changeVerbLemma("throw"))
              .correct(changeVerbLemma("have"))
              .correct(replaceNodes(anchor(), NodePointer.marked("Party"), "partying"))
              .message("Use 'throw' or 'have' for organizing a party and 'partying' for participating in it"),
            N.correct(changeVerbLemma("throw"))
              .correct(changeVerbLemma("have"))
              .message("Use 'throw' or 'have' for organizing a party")
          ).andNot(N.form("make").withDependent("xcomp"))), // 'to make a party happen'

      N.inFormSequence(3, "at", "the", "first", "time")
        .reportEverythingTouched()
        .withDependent("acl:relcl")
        .withDependent("case", N.form("at").correct(replace(""))
          .message("The phrase 'the first time' does not require a preposition")),

      N.form("time")
        .withDependent("case", N.form("in")
          .markAs("Prep")
        ).withHead("obl", N.lemma("be"))
        .noDependents(not(N.withHeadRelation("case")))
        .correct(replace(NodePointer.marked("Prep"), "on"))
        .message("Being punctual is usually expressed as 'being on time'"),

      N.form("part").includeIntoReport()
        .withHead("compound|nmod", N.pos("NNS?")
          .markAs("Head")
          .noLemma("class|number|production|manufactur.+|supplier|store|inventory|availability|design"))
        .includeIntoReport()
        .andOr(
          N.withDependent("det|nmod:poss"),
          N.withPrevSibling(N.withHeadRelation("det|nmod:poss"))
        ).directlyBefore(or(N.withHead("amod|compound", N.alreadyMarkedAs("Head")), N.alreadyMarkedAs("Head")))
        .andNot(afterSkipping(HYPHEN_NODE, or(
          N.pos("CD").trace("two part series"),
          N.form("auto(mobile|motive)?|aircraft|body|aerospace|engine")
            .trace("auto part exports")
        )))
        .correct(insertAfter(" of the"))
        .message("Did you mean 'part of the $Head'?"),

      N.form("team")
        .withDependent("case", N.form("in").markAs("Prep"))
        .andOr(
          N.withHead(or(
            N.form("every(one|body)"),
            N.withDependent("det", N.form("every|each"))
          )).and(EnglishParameters.VARIANT.withValue("US"))
            .correct(replace(NodePointer.marked("Prep"), "on"))
            .message("Use 'on' for members of a team"),

          N.withHead(N.lemma("member")
              .andNot(possiblySkipUp("conj", possiblySkipUp("nmod", N.withHead(N.lemma("number|list")))))) // a list of team members
            .correct(replace(NodePointer.marked("Prep"), "of"))
            .message("Use 'of' for members comprising a team")
        ),

      N.form("moment")
        .withDependent("case", N.form("in").markAs("Prep"))
        .withDependent("det", N.form("th(at|is)"))
        .noDependents("amod")
        .correct(replace(NodePointer.marked("Prep"), "at"))
        // 'at this moment'
        .message("The word 'moment' is typically used with the preposition 'at'"),

      N.form("contrary")
        .andOr(
          N.withDependent("case", N.form("on").markAs("On"))
            .withDependent("nmod|obl", N.withDependent("case", N.form("of").markAs("Of")))
            .andOptionally(N.withDependent("det", N.form("the").markAs("The")))
            .message("The usual phrase is 'contrary to'")
            .and((vertex, match) -> {
              // Handles 'on the contrary of X'. 'On' and 'Of' are required marks, and 'The' is
              // optional.
              Node on = match.getMarkedNode("On");
              Node of = match.getMarkedNode("Of");
              Node the = match.findMarkedNode("The");
              // With all three marks present, 'on the contrary of popular belief' becomes
              // 'contrary to popular belief': 'of' becomes 'to', and 'on' and 'the' are blanked.
              NodeCorrector removeThe = the == null ? null : NodeCorrector.replace(the, "");
              // The 'of' rewrite is never null, so it starts the chain.
              return match.withCorrector(NodeCorrector.replace(of, "to")
                .join(NodeCorrector.replace(on, ""))
                .join(removeThe)
              );
            })
            .trace("on the contrary of"),

          N.withDependent("case", N.form("in|at").markAs("Prep"))
            .andOr(
              N.noDependents("nmod|obl")
                .andNot(N.withHead("nmod", not(clause)).trace("A nominal complement is not a contrast marker"))
                .andNot(
                  N.withHead("obl", EnglishValences.mayHaveArgument("in"))
                    .and(markedNodeMatches("Prep", N.form("in")))
                    .andNot(contrastMarker)
                )
                .andOptionally(N.noDependents("det").markAs("NeedsDet"))
                .message("The usual phrase is 'on the contrary'")
                .and((vertex, match) -> {
                  // Handles 'in contrary' or 'at the contrary' without an nmod or obl complement.
                  // 'NeedsDet' marks the word itself when it has no determiner.
                  Node prep = match.getMarkedNode("Prep");
                  Node needsDet = match.findMarkedNode("NeedsDet");
                  // Inserts 'the ' before 'contrary' only when the determiner is missing, so 'in
                  // contrary' becomes 'on the contrary'.
                  NodeCorrector addThe = needsDet == null ? null : NodeCorrector.insertBefore(vertex, "the ");
                  // 'at the contrary' only has its preposition replaced, because addThe is null
                  // there.
                  return match.withCorrector(NodeCorrector.replace(prep, "on").join(addThe));
                })
                .trace("$Prep the contrary"),

              N.withDependent("nmod", N.withDependent("case", N.form("to|from").markAs("InnerPrep")))
                .andOptionally(N.withDependent("det", N.form("the").markAs("The")))
                .message("Did you mean another phrase?")
                .and((vertex, match) -> {
                  // Handles 'in the contrary to X' or 'at contrary from X'. Both outer and inner
                  // prepositions are required marks, and 'The' is optional.
                  Node prep = match.getMarkedNode("Prep");
                  Node innerPrep = match.getMarkedNode("InnerPrep");
                  Node the = match.findMarkedNode("The");
                  // prepTo and removeThe are built once and joined into both suggestions, because
                  // each suggestion needs the inner preposition as 'to' and the article dropped.
                  NodeCorrector prepTo = NodeCorrector.replace(innerPrep, "to");
                  NodeCorrector removeThe = the == null ? null : NodeCorrector.replace(the, "");
                  // Two alternatives are offered. For 'in the contrary from X', the first yields
                  // 'contrary to X' and the second keeps 'in' and renames the noun, yielding 'in
                  // contrast to X'.
                  return match.withCorrector(NodeCorrector.replace(prep, "").join(prepTo).join(removeThe))
                    .withCorrector(NodeCorrector.replace(vertex, "contrast").join(prepTo).join(removeThe));
                })
                .trace("$Prep the contrary $InnerPrep")
            )
        ),

      transport()
    );
  }

  /**
   * Covers prepositions governed by verbs and a few adjectives: superfluous ones ('discuss
   * about'), missing ones ('listen music', 'knock the door') and wrong ones ('married with',
   * 'depend from'). The last alternative is beenInTo().
   */
  private static NodePattern verbArgumentPrepositions() {
    // Blanks the node marked "To". Several 'suggest' branches reuse this single relative
    // corrector.
    NodeCorrector.Relative removeTo = NodeCorrector.replace(NodePointer.marked("To"), "");
    // Inserts 'that ' at the start of the matched phrase rather than before the word itself.
    NodeCorrector.Relative insertThat = NodeCorrector.insertBeforePhrase("that ");
    // Rewrites an object-pronoun tag to the subject form while keeping the captured suffix, so
    // 'him' becomes 'he'. 'suggested him to take' then becomes 'suggested that he take'. The
    // third-person branch also inflects the verb to VBZ, giving 'that he takes'.
    NodeCorrector.Relative pronounObjToSubj = inflect("PRP_O(.+)", "PRP_S$1");
    // Shared by both 'arrive' branches, so 'arrive in the park' and 'arrive at London' explain the
    // same rule.
    String arriveInAtMsg = "Use 'in' for geographical entities and 'at' for specific points";
    String concentrateOnMsg = "use 'on' when focusing on something";
    String concentrateInMsg = "use 'in' for broad areas or periods of concentration";
    String concentrateAtMsg = "use 'at' for specific places or times of concentration";
    // uppercaseFirstChar touches only the first letter. This yields "Use 'in' for broad areas or
    // periods of concentration, use 'on' when focusing on something".
    String concentrateInOnMsg = StringTools.uppercaseFirstChar(concentrateInMsg) + ", " + concentrateOnMsg;
    String concentrateAtOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateOnMsg;
    // Three-part text for the educational-institution singular case, which offers 'at', 'in' and
    // 'on' together.
    String concentrateAtInOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateInMsg + ", " + concentrateOnMsg;
    // Matches a to-infinitive whose head is a noun or 'much' in a root, nsubj or nmod relation
    // while the infinitive has a nominal obl, or a to-infinitive with a VBG advcl. The 'discuss'
    // and 'consider' checks exclude these shapes.
    NodePattern XtoY = withToMark.andOr(
      N.withHead(or(N.pos("NN.*"), N.form("much"))
        .withHeadRelation("root|nsubj|nmod")
      ).and(N.withDependent("obl", N.pos("N.*"))),
      N.withDependent("advcl", N.pos("VBG"))
    );
    // Alternatives are independent. 'bring' appears three times with different conditions, so one
    // sentence can match more than one of them.
    return or(
      // 'analysis of the factors INCLUDED in the 1985 amendment'
      N.lemma("include").and(replacePrepInComplement("into", "in"))
        .message("The verb 'include' is typically used with the preposition 'in'"),

      N.lemma("listen|reply").markAs("Verb")
        .noDependents("obl", or(
          possiblySkipDown("case", N.form("to|for")),
          N.form("on")
        )).andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE))
        .andOr(
          N.withDependent("obj", or(
            N.lemma("response|answer").withHead(N.lemma("reply")
              .noDependents("obl", N.withDependent("case", N.form("with")))) // 'reply with content'
              .correct(insertBeforePhrase("with "))
              .message("The verb 'reply' is usually followed by 'with' before the reply content")
              .trace("reply with content"),

            N.pos("NN.*|PRP.*|WP")
              .correct(insertBeforePhrase("to "))
              .message("The verb '$Verb' requires the preposition 'to'")
          ).afterHead().andNot(insideQuotes)
            .markAs("Obj")
          ).noDependents("conj", N.before("Obj")) // 'a great day not to listen or respond but rest'
            .includeIntoReport(ReportingKind.Hover),
          // 'that listen' without 'to'
          N.withHeadRelation("acl:relcl")
            .correct(insertAfter(" to"))
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("WP"))
            .message("The verb '$_' requires the preposition 'to'")
        ),

      // 'call us', 'call them Neonatal encephalopathy', 'call on her', 'call upon the dispatcher'
      N.lemma("call")
        .noHeadRelation("acl(:relcl)?") // 'procedures to call a person to help'
        .noDependents("obj|aux:pass|compound:prt")
        .and(replacePrepInComplement("to", ""))
        .andNot(N.withDependent("obl", Semantics.humanLikePattern)
          .andOr(
            N.withDependent("advcl|xcomp", withToMark), // 'call the plumber to find the source of the noise'
            N.withDependent("obl", N.potentialPos("VB")
              .withDependent("case", N.form("for")))
          )
        ).noDependents("advmod", N.pos("RB").directlyAfterHead().before("Prep")) //'call later'
        .andNot(N.withHeadRelation("advcl")
          .withDependent(".*", N.beforeHead().noPos())) //'let's call'
        .andNot(possiblyConj(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")))
        .noDependents("nsubj", possiblyImperativeVB.trace("misparsed imperative")) //'you call that way'
        .message("The verb 'call' is typically used without a preposition"),

      N.lemma("provide")
        .andNot(N.withHeadRelation("acl:relcl|xcomp")) // 'what provided with...'
        .noDependents("aux:pass|i?obj")
        .withDependent("obl", N.withDependent("case", N.form("with").markAs("With")))
        .andNot(N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")) // 'properties that are provided with proper foundation'
        .andOr(
          //"They provide strict requirements to their employees"
          replacePrepInComplement("to", "")
            .message("The object of 'provide' typically goes without the preposition"),
          N.correct(NodeCorrector.replace(NodePointer.marked("With"), ""))
            .message("Remove 'with' or add an object after 'provide'")
        ),

      N.lemma("suggest")
        .andOr(
          // 'suggested him to take the extra'
          N.withDependent("xcomp", N.noDependents("cop|aux|aux:pass|xcomp")
            .markAs("Subordinate")
            .withDependent("mark", N.form("to").markAs("To"))
          ).withDependent("i?obj", not(whPhrase) // 'Why suggest to cut prices'
            .andOr(
              N.pos("NN.*")
                .andOptionally(N.pos("NNP?")
                  .correct(removeTo.join(insertThat).join(inflect(NodePointer.marked("Subordinate"), "VB", "VBZ"))))
                .correct(removeTo.join(insertThat))
                .message("The verb 'suggest' is not typically used with a base verb form"),

              N.andOptionally(N.pos("PRP_.3S.*")
                .correct(removeTo.join(pronounObjToSubj).join(insertThat)
                  .join(inflect(NodePointer.marked("Subordinate"), "VB", "VBZ")))
              ).correct(removeTo.join(insertThat).join(pronounObjToSubj))
                .message("The verb 'suggest' typically goes without an indirect object")
            )),

          N.withDependent("obj", N.markAs("Obj"))
            .withDependent("iobj", N.markAs("IObj")
              .andOr(
                N.withNextSibling(N.alreadyMarkedAs("Obj").withDependent("acl.*|advcl|[xc]comp"))
                  .correct(insertBeforePhrase("to ")),
                iobjToObl())
              .andOptionally(N.pos("PRP.*").correct(replace("")))
            ).message("Use the preposition 'to' for the addressee of the suggestion")
        ),

      N.form("married")
        .andOr(
          N.withDependent("cop", N.lemma("be")),
          N.withDependent("aux:pass", N.lemma("get"))
        ).withDependent("obl", replacePreposition("with", "to")
          .noPos("NNS")
          .noLemma("son|daughter|kid|child|toddler|newborn|teenager")
          .andNot(plainGroup)) //'married with daughters'
        .message("The word 'married' is typically used with the preposition 'to'"),

      N.lemma("discuss")
        .includeIntoReport()
        .noDependents("aux:pass")
        .and(replacePrepInComplement("about", ""))
        .andOptionally(N.correct(changeVerbLemma("talk")))
        .andNot(XtoY)
        .message(PREPOSITION_AFTER_MSG),

      N.lemma("consider")
        .withDependent("advcl|obl", N.withDependent("mark|case", N.form("about").markAs("Prep")
          .correct(replace(""))
        ))
        .andNot(XtoY)
        .message(PREPOSITION_AFTER_MSG),

      N.lemma("mention")
        .noDependents("aux:pass")
        .andOr(
          N.withDependent("advcl", N.withDependent("mark", N.form("about").markAs("Prep")
            .correct(replace("that")))),
          replacePrepInComplement("about", "")
        ).message(PREPOSITION_AFTER_MSG),

      N.lemma("watch")
        .noDependents("obj")
        .andOr(
          N.withDependent("obl", N.pos("IN")),
          N.noHeadRelation("acl:relcl")
        )
        .and(replacePrepInComplement("at", ""))
        .correct(changeVerbLemma("look"))
        .message(PREPOSITION_AFTER_MSG),

      N.lemma("travel")
        .withDependent("obl:tmod",
          timeUnits.afterHead().noDependents("det|nmod:npmod").noDependents("case", N.form("for")).correct(insertBeforePhrase("for ")))
        .message("Use 'for' to indicate the duration of the trip"),

      N.lemma("leave")
        .withDependent("obl", N.pos("NNP").label("GEO_POLITICAL_ENTITY|LOCATION")
          .and(replacePreposition("to", "for"))
          .and(replacePreposition("to", "")))
        .message("Use 'for' if you mean the destination"),

      N.lemma("graduate")
        .withDependent("obj",
          or(
            educationalInstitution,
            N.pos("NNP").label("ORGANIZATION|LOCATION")
          ))
        .andNot(EnglishParameters.VARIANT.withValue("US|CA"))
        .and(insertPrepBeforeObject("from"))
        .message("The word 'graduate' typically goes with the preposition 'from'"),

      N.lemma("knock")
        .withDependent("obj", N.lemma("door|window|wall|wood"))
        .noDependents("compound:prt", N.afterHead()) // 'knock it up', 'knocked out cold'
        .noDependents("advmod|xcomp", N.afterHead().pos("JJ")) //'knock something good'
        .noDependents("obl", N.afterHead().withDependent("case"))
        .and(insertPrepBeforeObject("on"))
        .message("The preposition 'on' after 'knock' might be missing"),

      N.lemma("congratulate|congratulation")
        .withDependent("obl|nmod", replacePreposition("with|for", "on")
          .noForm("heart"))
        .message("The word 'congratulate' typically goes with the preposition 'on'"),

      N.lemma("work")
        .noDependents("obl", N.withDependent("case", N.form("at|for|with")))
        .withDependent("obl", N.withDependent("case", N.form("by").markAs("Prep"))
          .andOr(
            N.label("ORGANIZATION|PRODUCT")
              .correct(replace(NodePointer.marked("Prep"), "at", "for")),
            N.label("PERSON")
              .correct(replace(NodePointer.marked("Prep"), "at", "for", "with"))
          )
        ).andNot(possiblyConj(or(
          // passive construction
          N.withDependent("(aux|nsubj):pass|cop|compound:prt"),
          N.withHeadRelation("acl|csubj")
        )))
        .message("The preposition 'by' doesn’t seem to fit after '$_'"),

      N.lemma("depend").andOr(
        N.withDependent("advmod|obl", N.form("(up)?on").markAs("Prep").directlyAfterHead()
          .noDependents()
          .andNot(lastToken)
          .correct(replace(""))
        )
          .noDependents("cop|aux|aux:pass")
          .noDependents("conj|obj")
          .andNot(skipUp("[xc]comp", N.withHeadRelation("acl:relcl")))
          .andNot(N.inPhrase(question)) // 'on what depend'
          .andNot(N.inPhrase(N.withHeadRelation("advcl|[xc]comp|parataxis")
            .withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", whPhrase)))
          .andNot(N.withHeadRelation("parataxis").withPhraseStart(N.directlyAfter(N.withHeadRelation("acl:relcl"))))
          .andNot(insideQuotes)
          .message("Remove the preposition '$Prep' or add a noun after it"),

        N.noDependents("advmod|obl", possiblySkipDown("case", N.form("(up)?on")))
          .andOr(
            replacePrepInComplement("of|from", "on"), // 'Mary depended from who would help her'
            or(
              N.withDependent("ccomp|acl", N.afterHead().withDependent("mark|advmod", whWord.markAs("InsertPrep"))), // 'Jack depends if Mary comes', 'formulation that depends how one selects'
              N.withDependent("obj", N.markAs("InsertPrep")) //"What depends how"
            ).directlyBefore("InsertPrep").correct(insertAfter(" on"))
          ).message("The verb 'depend' is typically used with the preposition 'on'")
      ),

      N.lemma("accompany").noDependents("obj")
        .withDependent("obl", replacePreposition("with", "by"))
        .message("The verb 'accompany' is typically used with the preposition 'by'"),

      N.lemma("admit").noDependents("obj")
        .withDependent("obl", or(
          educationalInstitution,
          N.lemma("hospital|clinic|program(me)?"),
          N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
        ).and(replacePreposition("at", "to")))
        .message("The verb 'admit' is typically used with the preposition 'to' for educational and medical institutions"),

      N.lemma("apply").withDependent("obl", or(
        or(
          educationalInstitution,
          N.lemma("company"),
          N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
        ).and(replacePreposition("for", "to")),

        N.lemma("benefit|fund(s|ing)?|grant|(citizen|fellow|scholar|member|intern)ship|loan" +
            "|status|position|post|visa|permit|passport|card|license|admission|asylum" +
            "|aid|assistance|welfare")
          .and(replacePreposition("to", "for"))
          .andNot(N.withDependent("case", N.form("to")).after(N.form("up")))
          .andNot(N.withHead("obl", or(
              N.withDependent("nsubj", N.lemma("same")),
              N.withDependent("obj")
            ))
          )
      )).and(possiblyConj(N.withDependent("nsubj", Animacy.humanLike.pattern)))
        .message("You can apply 'for' a position or benefit, but you apply 'to' an educational institution or company"),

      N.lemma("arrive")
        .withDependent("obl", or(
          N.withDependent("case", N.form("in").markAs("Prep"))
            .andOr(
              N.lemma("downtown|uptown").markAs("$_")
                .andOr(
                  N.withDependent("det", N.form("the|an?").markAs("Det"))
                    .correct(replace(NodePointer.marked("Prep"), "")
                      .join(replace(NodePointer.marked("Det"), ""))),

                  N.noDependents("det")
                    .correct(replace(NodePointer.marked("Prep"), ""))
                )
                .message("The word '$_' does not require a preposition"),

              N.lemma("park|restaurant|caf[e|é]")
                .correct(replace(NodePointer.marked("Prep"), "at"))
                .message(arriveInAtMsg)),

          N.withDependent("case", N.form("at").markAs("Prep"))
            .andOr(
              N.lemma("village|town|city|country|state|province"),
              N.pos("NNP").label("GEO_POLITICAL_ENTITY|LOCATION"))
            .correct(replace(NodePointer.marked("Prep"), "in"))
            .message(arriveInAtMsg))),

      N.lemma("associate")
        .withDependent("obl", N.noForm("extent|degree|close")
          .and(replacePreposition("to", "with")))
        .message("The verb 'associate' typically goes with the preposition 'with'"),

      N.lemma("believe").andOr(
        N.withDependent("obl", N.afterHead().withDependent("case", N.beforeHead().form("to").markAs("Prep"))
          .noForm("best")
          .andOptionally(or(Animacy.humanLike.pattern, N.form("that|this|it|what"))
            .correct(replace(NodePointer.marked("Prep"), "")))
          .andOptionally(N.noForm("that|this")
            .correct(replace(NodePointer.marked("Prep"), "in")))
          .message("Use 'believe' without a preposition for acceptance of someone’s statements; use 'believe in' for faith in someone or something")
        ).noDependents("obl", N.withDependent("case", N.form("in"))),

        N.withDependent("advcl",
          N.pos("VBG")
            .noDependents("aux")
            .withDependent("mark", N.form("to")
              .correct(replace("in"))))
          .message("Use 'believe in' to express faith in something")
      ),

      N.lemma("bring")
        .withDependent("obj", N.pos("PRP"))
        .withDependent("obl", N.withDependent("case", N.form("at|in").markAs("Prep"))
          .noForm("loop|cash|money|case|line")
          .noPos("CD")
          .andOr(
            partsOfBuilding
              .correct(replace(NodePointer.marked("Prep"), "to", "into"))
              .message("The verb 'bring' typically goes with the preposition 'to' or 'into'"),
            N.correct(replace(NodePointer.marked("Prep"), "to"))
              .message("The verb 'bring' typically goes with the preposition 'to'")
          )).noDependents("obl", N.withDependent("case", N.form("to|into"))),

      N.lemma("bring").markAs("Verb")
        .withDependent("obl", N.form("agenda")
          .withDependent("case", N.form("to").markAs("Prep")))
        .correct(changeVerbLemma("put")
          .join(replace(NodePointer.marked("Prep"), "on")))
        .message("Use 'put on' for adding something to an agenda"),

      N.lemma("bring")
      .withDependent("obl",
        N.form("party")
          .withDependent("case",
            N.form("at")
              .correct(replace("to"))
        )
      ).withDependent("obj")
      .message("The verb 'bring' typically goes with the preposition 'to'"),

      N.lemma("come")
        .andOr(
            N.withDependent("obl",
                or(
                    partsOfBuilding, typesOfBuildings
                  ).withDependent("case",
                    N.form("in")
                      .andNot(N.directlyAfter(N.lemma("once")))
                      .correct(replace("into", "to"))
                )
            ).message("The verb 'come' typically goes with the preposition 'into' or 'to'"),
          N.lemma("come")
          .andNot(
            N.withDependent("mark|advmod", N.form("when")).withDependent("nsubj", N.form("it")).pos("VBZ")
          )
          .withDependent("obl|xcomp|advcl",
            isTransport.lemmaPattern.withDependent("case|mark", N.form("to").correct(replace("by")))
          ).message("Use 'by' for means of transportation")
        ),

      N.lemma("concentrate")
        .withDependent("obl", N.withDependent("case", N.form("with").markAs("Prep"))
          .andOr(
            or(typesOfBuildings, partsOfBuilding, N.label("GEO_POLITICAL_ENTITY|LOCATION"), N.lemma("region|area"))
              .correct(replace(NodePointer.marked("Prep"), "in"))
              .message(concentrateInOnMsg),

            N.form("school|work|moment")
              .correct(replace(NodePointer.marked("Prep"), "at", "on"))
              .message(concentrateAtOnMsg),

            educationalInstitution.andOr(
              N.pos("NN")
                .correct(replace(NodePointer.marked("Prep"), "at", "in", "on"))
                .message(concentrateAtInOnMsg),
              N.pos("NNS")
                .correct(replace(NodePointer.marked("Prep"), "in", "on"))
                .message(concentrateInOnMsg)
            ),

            N.lemma("end|beginning|start|time|night")
              .correct(replace(NodePointer.marked("Prep"), "at"))
              .message(concentrateAtOnMsg),

            timeUnits
              .correct(replace(NodePointer.marked("Prep"), "in"))
              .message(concentrateInOnMsg),

            N.correct(replace(NodePointer.marked("Prep"), "on"))
              .message(StringTools.uppercaseFirstChar(concentrateOnMsg))
          )
        )
        .noDependents("obl", N.withDependent("case", N.form("on"))
          .before(N.alreadyMarkedAs("Prep"))),

      // 'covered by snow'
      N.lemma("cover").noDependents("compound:prt", N.form("up"))
        .withDependent("obl.*",
          N.lemma("snow|dust|dirt|mud|blood|sweat|paint|fur|hair|oil" +
            "|graffiti|sand|sauce")
            .withDependent("case", N.form("by")
              .correct(replace("in", "with"))))
        .message("Use 'in' or 'with' when referring to a substance that sticks to another or forms a layer"),

      N.lemma("crave").pos("VB.*")  // 'craving' might be NN
        .andNot(N.withHead("obj", N.pos("VBZ")))
        // omitting 'for' is OK, e.g., 'the answer you crave'
        .withDependent("obl", N.withDependent("case", N.form("for").markAs("Prep"))
          .andNot(or(timeUnits, N.lemma("time|ages|while|sake|long"))))
        .noDependents("conj", N.pos("JJ"))
        .correct(replace(NodePointer.marked("Prep"), ""))
        .message("The verb 'crave' is typically used without preposition before its object"),

      N.lemma("thank")
        .andOr(
          firstWord,
          // quotations
          N.directlyAfter(quotations)
        ).withDependent("obj", N.withDependent("det", N.form("the")) // "THANKS FOR THE SHARE"
          .pos("NN.*")
          .andNot(Semantics.humanLikePattern))
        .noDependents("obl", N.withDependent("case", N.form("for")))
        .andOr(
          N.withDependent("parataxis", not(toHaveOpinion))  // unparsed subclause
            .correct(replace("Thanks to"))
            .message("Use 'Thanks to' to express cause of something positive"),

          N.correct(replace("Thanks for", "Thanks to"))
            .message("Use 'Thanks for' to express gratitude, use 'Thanks to' to express cause of something positive")
        ),

      N.lemma("look")
        .withDependent("advmod|obl", N.form("outside|inside")
          .andOr(
            N.withDependent("case", N.form("at").markAs("Prep")),
            N.withPrevSibling(N.form("on")
              .withHead("advmod|compound:prt", N.noHeadRelation("acl|acl:relcl")).markAs("Prep"))
          ).noDependents("obl")
          .message("The adverb '$_' requires no preposition")
        )
        .andNot(or(
          N.withHead("advcl", N.form("worth")),
          // 'is it worth a look on the last release'
          N.withPrevSibling(N.form("worth"))
        )).correct(replace(NodePointer.marked("Prep"), "")),

      N.lemma("open")
        .withDependent("obj", N.lemma("(text|work)?book"))
        .and(possiblySkipDown("obj", N.withDependent("obl|nmod", N.lemma("page")
          .withDependent("case", or(
            N.form("for|on|to").and(EnglishParameters.VARIANT.withValue("GB.*"))
              .correct(replace("at"))
              .message("British English uses 'open at page'"),

            N.form("for|on|at").andNot(EnglishParameters.VARIANT.withValue("GB.*"))
              .correct(replace("to"))
              .message("The usual collocation is 'open to page'")
          )))
        )),

      N.lemma("ask")
        .withDependent("iobj|obl",
          possiblySkipDown("conj",
            N.withDependent("case", N.form("to").markAs("To")
              .andNot(N.withPrevSibling(N.withHeadRelation("acl:relcl"))))
            .noLemma("party|dance|prom|meeting")
              // move the addressee before an earlier object, otherwise just drop 'to'
              .and(NodePattern.custom((vertex, match) -> {
                // The obl or iobj always has a head, so requireNonNull only guards against a
                // malformed tree. findSingleDependent returns null when there is no obj.
                Node predicate = Objects.requireNonNull(vertex.head());
                Node obj = predicate.findSingleDependent("obj");
                Node to = match.getMarkedNode("To");
                // With no object, or with the object after the addressee, only 'to' is dropped.
                // 'asked to John a question' becomes 'asked John a question'.
                if (obj == null || obj.isAfter(vertex)) {
                  return match.withCorrector(replace(to, ""));
                }
                // The object precedes the addressee, as in 'asked a question to John'. The text
                // after 'to' up to the phrase end, 'John', is cut from the sentence by offsets and
                // trimmed.
                String addressee = vertex.tree().text().substring(to.endOffset(), vertex.phraseEnd().endOffset()).trim();
                // Inserts the addressee right after the verb and blanks the whole old phrase,
                // giving 'asked John a question'. Both edits are joined into one suggestion so
                // neither applies alone.
                return match.withCorrector(insertAfter(predicate, " " + addressee)
                  .join(replaceNodes(vertex.phraseStart(), vertex.phraseEnd(), ""))
                );
              }))
          )
        ).message("The verb 'ask' requires no preposition"),

      N.lemma("influence").pos("VB.*")
        .withDependent("obl", N.withDependent("case", N.form("on")
          .correct(replace(""))
          .message("The verb 'influence' requires no preposition")))
        .noDependents("obj"),

      N.lemma("commit")
        .pos("V.*")
        .withDependent("obl", N.withDependent("case", N.form("on")
            .markAs("Prep")
            .correct(replace("to")))
          .noForm("[0-9]+(/[0-9]+)*|git(hub|lab(host)?|ea|web|kraken)|cgit|bit(bucket|rise)|devops|deploy|cloudformation|code(commit|berg)|source(hut|forge)|forgejo")
          .noLemma(".*day|weekend") // commit on weekend
          .andNot(N.lemma("branch").noDependents("nmod").trace("git branch")) // commit on branch
          .andNot(or(
            EnglishDateChecker.INSTANCE.month
              .withDependent("nummod|amod|appos|nmod:tmod", or(
                EnglishDateChecker.dayOfMonth, DateChecker.year
              )), // 'On May 29, 2022...'
            ordinalWithSuffix, // 'on the 3rd'
            spelledOrdinalBelowHundred.withDependent("nmod", EnglishDateChecker.INSTANCE.month) // 'on second of September'
          ).trace("on date"))
          .andNot(N.directlyAfter(or(
            quotations, // 'committed "without the specs...'
            N.form("\\{\\[")
          )))
          // 'committed work on the issue' is ok
          .andNot(N.after(N.form("work").afterHead().directlyBefore(N.alreadyMarkedAs("Prep"))))
          .andNot(adjunct)
          .andNot(N.withHead(N.withDependent("obj", N.directlyBefore(N.alreadyMarkedAs("Prep")))) // 'commit problems on the project'
            .trace("obj before Prep"))
          //'others who have committed on African independence'
          .message("The verb 'commit' requires preposition 'to'")
        ).noDependents("obl", N.withDependent("case", N.form("to"))),

      beenInTo()
    );
  }

  /**
   * Distinguishes 'been to' (visited) from 'been in' (stayed) for a named place. Negated clauses
   * are skipped.
   */
  private static NodePattern beenInTo() {
    // The place is marked so that the clause conditions can rewrite its preposition through
    // markedNodeMatches, whichever tree shape matched.
    NodePattern place = N.label("GEO_POLITICAL_ENTITY|LOCATION").markAs("Place");
    // This local variable hides the statically imported clause pattern inside this method. A
    // frequency word yields 'I have been in Paris twice' becoming 'been to Paris twice'. A 'for'
    // duration yields 'been to Paris for two weeks' becoming 'been in Paris for two weeks'.
    NodePattern clause = or(
      or(
        N.withDependent("obl:tmod", N.form("times?")),
        N.withDependent("advmod", N.form("once|twice|never|ever|just|recently|even|before"))
      ).and(markedNodeMatches("Place", replacePreposition("in", "to")))
        .message("Use 'been to' if you mean 'visited'"),

      N.withDependent("obl", timeUnits.withDependent("case", N.form("for")))
        .and(markedNodeMatches("Place", replacePreposition("to", "in")))
        .message("Use 'been in' if you mean 'stayed'")
    ).andNot(negated);
    // The parser attaches 'been' in two ways. It is either the copula of the place itself or the
    // verb with the place as obl, and the clause conditions apply to whichever node holds the
    // dependents.
    return N.form("been").andOr(
      N.withHead("cop", place.and(clause)),
      N.withDependent("obl", place).and(clause)
    );
  }

  /**
   * Chooses the preposition for means of transport. Vehicles you ride or board take 'on' with a
   * determiner and 'by' when bare. Cars and similar take 'in' with a determiner and 'by' when
   * bare. sea, air, road and rail take 'by'.
   */
  private static NodePattern transport() {
    // Example for the first group: 'went to school with my bike' becomes 'on my bike'. 'travel in
    // bus' becomes 'by bus', and 'on boat' can become 'on a boat' through forceA.
    return or(
      // 'sitting on a bus', 'went to school by bike'
      N.lemma("bus|train|boat|ferry|ship|(aero|air)?plane|tram|(bi|tri|mono|motor)cycle|skateboard|(motor)?bike|horse").noPos("VB.*")
        .withHead(verbalClause.andNot(N.directlyBefore(N.form("at"))))
        .andOr(
          N.withDependent("det|nmod:poss")
            .andOr(
              replacePreposition("in|at", "on"),

              N.withHead(N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))
                // 'with my bike'
                .and(replacePreposition("with", "on"))
            ).message("Use the preposition 'on' with '$_'"),

          N.pos("NN").noDependents("det|nmod:poss|amod")
            .and(N.withHead(N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly" +
                "|ship|transport|send"))
                .and(replacePreposition("in|at|on|with", "by"))
                .message("Use the preposition 'by' with '$_'")
            )
            // 'on boat' -> 'on a boat'
            .andOptionally(N.withDependent("case", N.form("on")).noDependents("conj").and(forceA()))
        ),

      N.lemma("car|taxi|truck|(mini)?van|stroller|canoe|kayak")
        .andOr(
          N.withHead(skipUp("xcomp", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly" +
            "|sit|sleep|wait|trap|stay|smoke"))),
          N.withDependent("cop", N.lemma("be"))
        ).andOr(
          N.withDependent("det|nmod:poss")
              .and(replacePreposition("on|at", "in"))
              .message("Use the preposition 'in' with '$_'"),

          // 'by car'
          N.withHead(skipUp("xcomp", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly" +
            "|ship|transport|send"))).withOnlyDependents(N.withHeadRelation("case"))
              .and(replacePreposition("in|on", "by"))
              .message("Use the preposition 'by' with '$_'")
        ),

      byTransportPattern.and(replacePreposition("in|on", "by"))
      .message("Use the preposition 'by' with '$_'")
    );
  }

  /**
   * Moves an indirect object behind the direct object as a 'to' phrase. 'suggest him an idea'
   * becomes 'suggest an idea to him'.
   */
  private static NodePattern iobjToObl() {
    return NodePattern.custom((vertex, match) -> {
      // The iobj always has a head, so requireNonNull only guards against a malformed tree.
      Node predicate = Objects.requireNonNull(vertex.head());
      Node object = predicate.findSingleDependent("obj");
      // Returning null means no match, so the rewrite needs a direct object to land after.
      if (object == null) return null;
      // Blanks the whole iobj phrase, not just its head word, so modifiers move along.
      NodeCorrector remove = replaceNodes(vertex.phraseStart(), vertex.phraseEnd(), "");
      // Places ' to ' plus the original iobj phrase text right after the object's phrase end.
      NodeCorrector insert = insertAfter(object.phraseEnd(), " to " + vertex.phraseText());
      // Insertion and removal form one suggestion, so the addressee never appears twice or
      // vanishes.
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * Suspects a lost preposition between two nouns, as in 'The demand products is high'. A subject
   * noun is preceded, possibly past adjectives, by another possible noun that is not a verb and
   * has no named-entity label. That preceding noun is marked "NmodHead".
   */
  static final NodePattern missingSubjectPrepositions = EnglishTreePatterns.subject.pos("NN.*")
    .and(afterSkipping(N.withHeadRelation("amod"), N.potentialPos("NN.*").noPos("VB.*").noLabel(".*").markAs("NmodHead")))
    .and((vertex, match) -> {
      // The subject always has a head, so requireNonNull only guards against a malformed tree.
      Node predicate = Objects.requireNonNull(vertex.head());
      // The number comes from the finite verb found from the predicate, so a subject of a copular
      // or auxiliary construction is checked against the inflected verb.
      Number verbNumber = Number.verbNumber(EnglishTreePatterns.findFiniteVerb(predicate));
      // Stops unless the subject's number clashes with the verb. In the example, plural 'products'
      // clashes with 'is'.
      if (!verbNumber.conflictsWith(SubjectVerbAgreement.subjectNumber(vertex, predicate))) return null;

      // Stops unless the earlier noun's number equals the verb's, as singular 'demand' does with
      // 'is'. This supports reading it as the real subject.
      Node nmodHead = match.getMarkedNode("NmodHead");
      if (!verbNumber.equals(SubjectVerbAgreement.subjectNumber(nmodHead, predicate))) return null;

      // An empty list means no compatible preposition exists, and the match is dropped.
      List<String> prepositions = getLikelyPrepositions(vertex, nmodHead);
      if (prepositions.isEmpty()) return null;

      // Highlights both nouns and offers one insertion after the first noun per preposition. If
      // 'for' were listed, 'demand products' would become 'demand for products'.
      return match.withReportedNodes(nmodHead, vertex)
        .withMessage("A preposition might be missing after " + nmodHead.quotedPresentableText())
        .withCorrectors(prepositions.stream().map(p -> NodeCorrector.insertAfter(nmodHead, " " + p)).toList());
    }).trace("MissingSubjectPrepositions");

  /**
   * Lists prepositions that the earlier noun can take before a nominal argument and that suit the
   * later noun. 'level' always gets 'of'; for example, 'level the water would appear' becomes
   * 'level of the water would appear'.
   */
  private static List<String> getLikelyPrepositions(Node subj, Node nmodHead) {
    if (nmodHead.hasLemma("level")) return List.of("of"); //"level will appear...", "level of the water would appear"
    // Gathers the arguments of every potential valence and deduplicates the argument objects. It
    // keeps nominal ones with a preposition other than 'of' that SemCompatibility accepts for the
    // subject. 'of' is left out here, so only the 'level' case can return it.
    return StreamEx.of(EnglishValences.potentialValences(nmodHead))
      .flatCollection(it -> it.arguments)
      .distinct()
      .select(EnglishValences.NominalArgument.class)
      .map(it -> it.preposition)
      .filter(it -> it != null && !it.equals("of") && SemCompatibility.isPrepositionApplicable(it, subj))
      .toList();
  }
}
