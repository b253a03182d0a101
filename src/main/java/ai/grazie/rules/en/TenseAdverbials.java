/*
 * Builds one grammar rule that reports time markers such as 'tomorrow', 'next week', 'in the
 * future', 'ago', 'yesterday', 'last year', 'in 2019', 'since' and 'for years' when the verb they
 * attach to carries a tense that clashes with them, and attaches the tense change to suggest.
 * Three private builders produce the future, Past Simple and Present Perfect alternatives from
 * shared static patterns, and tenseAdverbials joins them with or. Each alternative places its
 * constraints on the marker node, climbs to the host verb through a dependency relation, and ends
 * in a TenseChanges callback that yields the rewrite.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

import java.time.LocalDateTime;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;

class TenseAdverbials {
  /**
   * Appended to the quoted marker to build the message, e.g. "'tomorrow' typically goes with
   * Future tense".
   */
  private static final String FUTURE_TENSE_MSG = " typically goes with Future tense";
  /**
   * A verb with a 'to' mark is an infinitive, so its form has no tense to correct; several host
   * patterns exclude it.
   */
  private static final NodePattern infinitiveExpected =
      N.withDependent("mark", N.form("to"));

  /**
   * Matches a verb with a modal auxiliary other than 'can'; 'ago' and 'yesterday' skip such hosts,
   * so 'can' hosts can still be reported.
   */
  private static final NodePattern withTenselessModal =
    N.withDependent("aux", N.pos("MD").noLemma("can"));
  /**
   * A year number later than the current one; if the current year is 2024, '2030' matches and
   * '2024' does not.
   */
  private static final NodePattern futureYear = EnglishTreePatterns.singleYearCD
      .and(t -> currentYear() < Integer.parseInt(t.form()));

  /**
   * Reads the system clock on every call, and the lambdas that call it run at match time, so the
   * outcome depends on the date the text is checked.
   */
  private static int currentYear() {return LocalDateTime.now().getYear();}
  /**
   * A year governed by 'in', 'over' or 'between' that is not the current year and has no 'of' or
   * 'like' dependent; the preposition is marked Prep for the message, e.g. "'in 2019' requires
   * Past Simple".
   */
  static final NodePattern inYear = EnglishTreePatterns.singleYearCD
      .andNot(NodePattern.custom(t -> t.hasForm(String.valueOf(currentYear()))))
      .noDependents(N.lemma("of|like"))
      .withDependent("case", N.form("in|over|between").markAs("Prep"));

  /**
   * Picks the rewrite by verb shape: when a perfect 'have' is found the perfect becomes Past
   * Simple, otherwise a non-past form becomes past; infinitives are excluded.
   */
  private static final NodePattern anyToPastSimple = NodePattern.custom((t, rep) -> {
    Node have = TenseChanges.findPerfectHave(t);
    return have != null ? TenseChanges.perfectToSimple(t, rep, have) :
                          TenseChanges.nonPastToPast(t, rep);
  }).andNot(infinitiveExpected);

  /**
   * Like anyToPastSimple but yields null when there is no perfect 'have', so only perfect forms
   * get a Past Simple rewrite.
   */
  private static final NodePattern perfectShouldBePastSimple = NodePattern.custom((t, rep) -> {
    Node have = TenseChanges.findPerfectHave(t);
    return have != null ? TenseChanges.perfectToSimple(t, rep, have) : null;
  }).andNot(infinitiveExpected);
  private static final String REQUIRES_PAST_SIMPLE = " requires Past Simple";

  /**
   * A verb with 'have' tagged VBD as auxiliary, i.e. Past Perfect ('had done').
   */
  private static final NodePattern pastPerfect = N.withDependent("aux", N.pos("VBD").lemma("have"));

  /**
   * Combines three future markers: 'tomorrow', 'next <time unit>' and 'in (the) future' forms,
   * each requiring a present-tense host that TenseChanges::toFuture can rewrite.
   */
  private static NodePattern useFuture() {
    // Verbs that would take the future with such markers: event verbs in any case; mental verbs
    // unless an 'about' oblique precedes the Adverbial; activity verbs only with an object,
    // optionally with a going-to rewrite when they have no auxiliary and head no complement or
    // adverbial clause.
    NodePattern headToFuture = NodePattern.or(
        N.lemma("see|call|create|try|tell|ask|find|add|offer|happen|hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring"),
        N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
            .noDependents("obl", N.withDependent("case", N.form("about")).before("Adverbial")),
        N.lemma("study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store").withDependent("obj")
            .andOptionally(N.noDependents("aux.*").noHeadRelation("[xc]comp|advcl").and(TenseChanges::presentToGoingTo)));

    NodePattern allowNonFuture = NodePattern.or(
        N.lemma("want|wish|intend|plan|envision"),
        EnglishTreePatterns.withModal,
        infinitiveExpected,
        CommonPatterns.withQuestionMark,
        N.withHeadRelation("advcl").withPhraseStart(NodePattern.or(N.withHeadRelation("mark"), N.form("when"))),
        N.withHead("ccomp", N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")));

    // If the previous sibling has an infinitive clause modifier, the marker may belong to that
    // infinitive ("a plan to call tomorrow") rather than to the host.
    NodePattern misattachedNonFuture = N.withPrevSibling(N.withDependent("acl", infinitiveExpected));
    NodePattern tomorrow = N.form("tomorrow").markAs("Adverbial")
        .withHead("obl:tmod", NodePattern.or(
            N.pos("VB[ZP]").and(headToFuture),
            N.pos("VBN?").withDependent("aux").and(headToFuture),
            N.pos("VBD")
        ).andNot(allowNonFuture).and(TenseChanges::toFuture)).message("'tomorrow'" + FUTURE_TENSE_MSG);

    // A time unit or 'time' after its head with 'next' as modifier and no determiner, so "the next
    // day" is left alone; 'next' is shown in the hover report.
    NodePattern nextTimeUnit = NodePattern.or(
        Semantics.timeUnits,
        N.form("time")
    ).afterHead()
        .markAs("Adverbial").withDependent("amod", N.form("next").includeIntoReport(ReportingKind.Hover))
        .noDependents("det")
        .withHead("obl:tmod", N.pos("VB[ZP]").and(headToFuture)
            .andNot(allowNonFuture).and(TenseChanges::toFuture)).message("'next $Adverbial'" + FUTURE_TENSE_MSG);

    // Three wordings with their own messages: 'in future', 'in the <adj> future', and 'in future
    // <noun>' for plural time nouns or release-like nouns. The host must be a present verb outside
    // relative clauses, not a mental verb with a complement, not a verb of foreseeing or
    // occurring, and not 'take(s) place'.
    NodePattern inFuture = NodePattern.or(
        N.form("future")
            .andOr(N.withDependent("det", N.form("the"))
                       .withDependent("amod", N.markAs("Adj"))
                       .message("'in the $Adj future'" + FUTURE_TENSE_MSG),
                   N.message("'in future'" + FUTURE_TENSE_MSG)),
        NodePattern.or(
            N.form("hours|days|weeks|months|years|decades|ages|eons|yonks"),
            N.lemma("version|release|edition|update|publication").pos("NN.*")
            ).markAs("HeadNoun").withDependent("amod", N.form("future"))
            .message("'in future $HeadNoun'" + FUTURE_TENSE_MSG)
        )
        .withDependent("case", N.form("in").markAs("In"))
        .withHead("obl",
                  N.pos("VB[ZP]")
                      .andNot(allowNonFuture)
                      .noHeadRelation("acl:relcl")
                      .andNot(N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
                                  .withDependent("[xc]comp|advcl"))
                      .noLemma("see|anticipate|expect|envision|occur|happen|transpire|unfold")
                      .andNot(N.inFormSequence(0, "takes?", "place"))
                      .and(TenseChanges::toFuture))
        .reportRangeTo("In", ReportingKind.Hover);
    // The misattachment check is applied once to all three alternatives instead of inside each.
    return NodePattern.or(tomorrow, nextTimeUnit, inFuture)
      .andNot(misattachedNonFuture)
      .includeIntoReport(ReportingKind.Hover);
  }

  /**
   * Collects the markers that demand Past Simple: 'in <year>', 'in the year N', 'ago', 'from X to
   * Y', 'yesterday' and 'last/first <period>'.
   */
  private static NodePattern usePastSimple() {
    NodePattern forNP = N.withDependent("case", N.form("for"));
    // Reports 'in 2019' on a perfect host; skipped when the host has 'recent' or 'last' as
    // modifier, when it is Past Perfect with a 'for' oblique, and when a 'since' phrase after the
    // head precedes the year.
    NodePattern prep = inYear
        .reportEverythingTouched(ReportingKind.Hover)
        .withHead(perfectShouldBePastSimple.noDependents("amod", N.lemma("recent|last")).andNot(pastPerfect.withDependent("obl", forNP)))
        .andNot(N.withPrevSibling(N.withDependent("case", N.form("since")).afterHead()))
        .message("'$Prep $_'" + REQUIRES_PAST_SIMPLE);

    // TODO non-CD year
    NodePattern prep_Year =
        N.lemma("year")
        .withDependent("case", N.form("at|in").markAs("Prep"))
        .andOr(
            N.withDependent("amod", N.form("selected")).message("'$Prep selected $_'" + REQUIRES_PAST_SIMPLE),
            N.withDependent("nummod",
                            N.pos("CD").afterHead()
                              .markAs("Num")
                              .includeIntoReport(ReportingKind.Hover)).message("'$Prep $_ $Num'" + REQUIRES_PAST_SIMPLE)
        )
      .reportRangeTo("Prep", ReportingKind.Hover)
      .and(CommonPatterns.skipUp("nmod",
                                 N.withHead(perfectShouldBePastSimple)));

    // Cases where the marker may modify a neighbouring noun or clause rather than the verb: a
    // preceding argument with modifiers or denoting an event, a preceding adverbial clause that
    // the marker phrase directly follows, or a nominal predicate with a copula.
    NodePattern attachmentAmbiguity = NodePattern.or(
        N.withPrevSiblingIncludingOtherSide(
            N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                .andOr(
                    N.withDependent("amod|nmod.*"),
                    Semantics.event)),
        N.withPrevSibling(
             N.withHeadRelation("advcl")
                 .markAs("Advcl"))
            .withPhraseStart(N.directlyAfter("Advcl")),
        // for 'Week', etc
        N.withHead("obl:tmod",
                   N.pos("NN.*").withDependent("cop"))
    );
    // A preceding argument carrying a number, as in "three days last week", also makes the
    // attachment unsure.
    NodePattern nummodAttachmentAmbiguity = N.withPrevSibling(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").withDependent("nummod"));

    // Host conditions that make a 'last <unit>' attachment to the verb likely: unit before the
    // head, an intransitive verb, 'go' or 'be', an object or copula, or an oblique or xcomp lying
    // between head and unit.
    NodePattern lastEtcClause = NodePattern.or(
        NodePattern.markedNodeMatches("TimeUnit", N.beforeHead()),
        EnglishValences.definitelyIntransitive,
        N.lemma("go|be"),
        N.withDependent("obj|cop"),
        N.withDependent("obl|xcomp", N.afterHead().before("TimeUnit"))
    ).and(anyToPastSimple);

    // 'last/initial <unit>' without 'the' or a preposition, attached directly or via an xcomp that
    // is not a clause; skipped when the unit directly precedes an object with no dependents. The
    // second branch covers 'at/in/during the first <unit>' on a perfect host.
    NodePattern lastFirstSecondTimePeriod = Semantics.timeUnits.andNot(attachmentAmbiguity).andNot(nummodAttachmentAmbiguity)
        .markAs("TimeUnit")
        .andOr(
            N.pos("NN")
                .noDependents("det", N.form("the"))
                .andOr(N.withHead("obl:tmod", lastEtcClause),
                       N.withHead("nmod:tmod", N.withHead("xcomp", lastEtcClause).andNot(EnglishTreePatterns.clause))
                )
                .noDependents("case")
                .withDependent("amod", N.lemma("last|initial").markAs("Adj"))
                .andNot(N.inLocalTree().directlyBefore(N.withHeadRelation("obj").noDependents()))
                .reportRangeTo("Adj", ReportingKind.Hover)
                .message("'$Adj $_'" + REQUIRES_PAST_SIMPLE),
           N.pos("NN.*")
                  .withHead("obl", perfectShouldBePastSimple)
                  .withDependent("amod", N.lemma("first|second|third|initial").markAs("Adj"))
                  .withDependent("case", N.lemma("at|in|during").markAs("Prep"))
                  .reportRangeTo("Prep", ReportingKind.Hover)
                  .message("'$Prep $Adj $_'" + REQUIRES_PAST_SIMPLE)
        ).noDependents("cop");

    // 'ago' without 'since', 'like', 'than' or 'as' and without 'less/more/fewer' comparisons;
    // noMatchUntil refuses a VBD between 'ago' and Head, and an ambiguous attachment is still
    // accepted when the previous sibling is the object.
    NodePattern ago = N.lemma("ago")
      .noDependents(CommonPatterns.possiblySkipDown("case", N.form("since|like|than")))
      .andNot(CommonPatterns.possiblySkipDown("obl:npmod", N.withDependent("mark|case", N.form("as"))))
      .noDependents("obl.*", N.withDependent("advmod", N.form("less|more|fewer")))
      .withHead("advmod", anyToPastSimple
          .andNot(withTenselessModal)
          .markAs("Head"))
      .noMatchUntil("Head", N.pos("VBD"))
      .andOr(N.withPrevSibling(N.withHeadRelation("obj")),
             NodePattern.not(attachmentAmbiguity))
      .andNot(CommonPatterns.quotedWord)
      .includeIntoReport(ReportingKind.Hover).message("'ago'" + REQUIRES_PAST_SIMPLE);

    // Chart-describing words; descriptions of graphs may keep the present with year ranges ("the
    // graph shows sales from 2000 to 2010").
    NodePattern graphLike = N.lemma("graph|diagram|table|section|period|tendency|chart");
    NodePattern numberLike = N.lemma("number|percentage|proportion|ratio");
    NodePattern changeLike = N.lemma("increase|decrease|change");

    NodePattern withGraphLikeAround = NodePattern.or(
        graphLike,
        numberLike,
        N.withDependent("nsubj.*", NodePattern.or(graphLike, changeLike)),
        N.pos("JJR"));

    NodePattern future = N.withDependent("aux", N.lemma("will|shall"));

    // A subject right before the head with no part of speech that is not capitalized, likely an
    // unknown word that distorts the parse.
    NodePattern withTyposAround = N.withDependent("nsubj", N.directlyBeforeHead().noPos().andNot(CommonPatterns.capitalized));

    // 'from/since Y1 to/till Y2' with adjacent tokens and Y2 not in the future; the host, reached
    // through nmod, must not be future, chart-related or next to a possible typo.
    NodePattern since_from_to = EnglishTreePatterns.singleYearCD.markAs("Year1")
        .withDependent("case", N.form("from|since").andNot(EnglishTreePatterns.afterAposOrQuote).markAs("From"))
        .directlyBefore(N.form("to|till").markAs("To").directlyBefore(EnglishTreePatterns.singleYearCD.andNot(futureYear).markAs("Year2")))
        .reportEverythingTouched(ReportingKind.Hover)
        .and(CommonPatterns.skipUp("nmod",
                                   N.withHead(
                                       anyToPastSimple.andNot(future).andNot(withGraphLikeAround).andNot(withTyposAround))
                                       .andNot(graphLike).andNot(changeLike)
                                       .andNot(N.withPrevSibling(graphLike))))
        .andNot(attachmentAmbiguity)
        .message("'$From $Year1 $To $Year2'" + REQUIRES_PAST_SIMPLE);

    // 'yesterday' as temporal modifier of a host that can be made past, excluding non-'can'
    // modals, quoted words and ambiguous attachment.
    NodePattern yesterday = N.form("yesterday")
        .withHead("obl:tmod", anyToPastSimple
            .andNot(withTenselessModal))
        .andNot(attachmentAmbiguity)
        .andNot(CommonPatterns.quotedWord)
        .includeIntoReport(ReportingKind.Hover)
        .message("'$_'" + REQUIRES_PAST_SIMPLE);

    return NodePattern.or(prep, prep_Year, ago, since_from_to, yesterday, lastFirstSecondTimePeriod);
  }

  /**
   * Collects markers that demand the Present Perfect: 'since', 'ever since', 'for <years>' and
   * 'this is the Nth time'.
   */
  private static NodePattern usePresentPerfect() {
    // Any apostrophe variant followed by 's', a contraction the parser may tag as 'be' though it
    // can stand for 'has'.
    String misparsedContractedHas = "['’`‘]s";

    // Two parse shapes traced as "since years ago" and "since X returned Y" where the since-phrase
    // is misread; sinceHost rejects both.
    NodePattern misparsedReason = NodePattern.or(
      TreeMigration.revise("remove?",
                           CommonPatterns.firstChildPhrase
                             .form("ago")
                             .withHead("advmod", N.withHeadRelation("parataxis")))
             .trace("since years ago"),
      N.withDependent("amod", N.potentialPos("VB.*").withPrevSibling(N.withHeadRelation("compound|nmod:poss")))
        .trace("since X returned Y")
    );

    // Matches 'since' as position 1 of the form sequence 'ever since'.
    NodePattern everSince = N.inFormSequence(1, "ever", "since");
    // Chooses the message by context: directly after 'ever' it names 'ever since', otherwise
    // 'since' must open its phrase; both words go into the hover report.
    NodePattern sinceWithMessage =
        N.form("since")
            .includeIntoReport(ReportingKind.Hover)
            .andNot(EnglishTreePatterns.beforeAposOrQuote)
            .andOr(N.directlyAfter(N.form("ever").includeIntoReport(ReportingKind.Hover))
                       .message("Use the Present Perfect tense with 'ever since'"),
                   CommonPatterns.firstChildPhrase
                       .message("Use the Present Perfect tense with 'since'"));
    // A root or its conjunct without a non-'do' auxiliary and without 'been', rewritten from
    // simple to perfect; used when 'since' is an adverb ending its phrase.
    NodePattern sinceClauseFinalHost = CommonPatterns.possiblyConj(NodePattern.ROOT)
        .noDependents("aux", N.noLemma("do"))
        .noDependents("cop|aux|aux:pass", N.form("been"))
        .and((t, rep) -> TenseChanges.simpleToPerfect(t, rep));

    // A nearby number with a preposition marks an end point ("since 2010 to 2015"), where the
    // perfect is not required.
    NodePattern withEndPoint = NodePattern.or(
        N.withNeighbor(2, N.pos("CD").withDependent("case")),
        N.withDependent("nummod",
                        N.withDependent("nmod",
                                        N.pos("CD").withDependent("case"))));

    // "the first X since Y" takes the simple past, so it is excluded from hosts.
    NodePattern firstX = N.withDependent("amod", NodePattern.or(N.form("first|second"), N.pos("ORD")))
        .trace("first X since Y");
    // The since-phrase head attached as oblique, adverb or noun modifier to a simple verbal
    // clause, or via xcomp to a root with 'be' or 'do', both rewritten to perfect; skipped for
    // direct speech, later 'after/then' conjuncts, 'from' numbers and non-'to' clauses before the
    // host.
    NodePattern sinceNominalDependent = N.withHead("obl|advmod|nmod", N.noHeadRelation("advcl")
             .andOr(EnglishTreePatterns.verbalClause
                        .noLemma("include|contain|consist|incorporate|constitute|have")
                        .noDependents("aux(:pass)?")
                        .and((t, rep) -> TenseChanges.simpleToPerfect(t, rep)),
                    CommonPatterns.skipUp("xcomp",
                           ROOT.andOr(N.withDependent("cop|aux|aux:pass", N.lemma("be")
                                                        .noForm("been|" + misparsedContractedHas))
                                          .andNot(firstX),
                                      N.withDependent("aux", N.lemma("do")))
                               .and((t, rep) -> TenseChanges.simpleToPerfect(t, rep))))
             .andNot(Semantics.directSpeech)
             .noDependents("conj", N.after("SinceHost").withDependent("obl", N.withDependent("case", N.form("after|then"))))
             .noDependents("obl", NodePattern.or(N.pos("CD"), N.withDependent("nummod"))
                  .withDependent("case", N.form("from")))
             .noDependents(N.afterHead().before("SinceHost").and(EnglishTreePatterns.clause).andNot(EnglishTreePatterns.withToMark))
             .noDependents("advcl", N.pos("VBG?").after("SinceHost")));

    // Simple present clauses: VBZ/VBP without auxiliary, a base verb with present 'do', or a
    // nominal predicate with a present copula and an adverb as case.
    NodePattern clausePresentTense =
      EnglishTreePatterns.clause.andOr(
        N.pos("VB[ZP]").noDependents("aux"),
        N.pos("VB").withDependent("aux", N.lemma("do").pos("VB[ZP]")),
        N.pos("NN.*").withDependent("case", N.pos("RB"))
          .withDependent("cop", N.pos("VB[ZP]"))
      );

    // The since-phrase head, marked SinceHost: a nominal dependent, a VBD predicate inside a
    // present adverbial clause with no punctuation before it, or an 'ever since' clause; raising
    // verbs, 'now/currently', 'first X' and, for GB variants, "it is ... since" are excluded.
    NodePattern sinceHost =
      N.anyPos().markAs("SinceHost").andOr(
          sinceNominalDependent.noLemma("version|release|edition|update|publication")
            .noForm("then")
            .andNot(Questions.whPhrase)
            .andNot(withEndPoint),
          CommonPatterns.possiblySkipDown("cop", N.pos("VBD")).withHead(
              "advcl",
              clausePresentTense.andNot(N.anyMatchUntil(
                  "SinceHost",
                  PUNCT.andNot(EnglishTreePatterns.aposOrQuote)))
                  .and(TenseChanges::simpleToPerfect)),
          N.withDependent("mark", everSince)
             .withHead("advcl", EnglishTreePatterns.verbalClause.noDependents("aux(:pass)?", N.noLemma("do"))
                                   .and(TenseChanges::simpleToPerfect)))
          .andNot(misparsedReason)
          .andNot(N.withHead(Semantics.raisingVerb))
          .andNot(N.withHead(N.withDependent("advmod", N.form("now|currently"))))
          .andNot(N.withPrevSibling(firstX))
          .andNot(EnglishParameters.VARIANT.withValue("GB.*").withHead(
              N.withDependent("nsubj", N.form("it")).withDependent("cop")));

    // Either 'since' closes its phrase but not the sentence, or it is the case/mark of the host; a
    // preceding 'have' + VBN already is perfect.
    NodePattern since = sinceWithMessage.andOr(
        CommonPatterns.lastChildPhrase.andNot(CommonPatterns.lastToken)
                .withHead("advmod", sinceClauseFinalHost),
        N.withHead("case|mark", sinceHost)
            // host was; since has been did
            .andNot(N.inLocalTree().directlyAfter(
                N.pos("VBN").withDependent("aux", N.lemma("have")))));

    NodePattern thisIsNthTime = N.inFormSequence(3, "['’`‘i]s", "the", ".+", "time")
             .withDependent("nsubj", N.form("this|that|it").markAs("Subj"))
             .withDependent("amod", NodePattern.or(N.pos("ORD"), N.form("first")).directlyBeforeHead().markAs("Ordinal"))
             // "when will it be its Nth time"
             .andNot(N.inPhrase(N.withDependent("aux", N.lemma("will").form(".+ll"))))
             .withDependent("acl:relcl",
                            (N.pos("VB[ZP]").noDependents("aux")
                                .noDependents("advmod", N.form("ever")))
                                .and(TenseChanges::simpleToPerfect))
             .message("Use Present Perfect with '$Subj is the $Ordinal time'");

    // Subjects naming a specific referent: proper nouns, determiners, pronouns, 'the' phrases or
    // possessed nouns.
    NodePattern specificSubject = NodePattern.or(N.pos("NNP|DT|PRP"), N.withDependent("det", N.form("the")),
                                                 N.withDependent("nmod:poss"));

    // 'for <plural time unit>' with nothing after the unit, on a present-tense host with a
    // specific subject, no frequency adverb and no later adverbial clause; both perfect and past
    // rewrites are offered.
    NodePattern forYears = N.form("for").withHead("case", N.form("hours|days|weeks|months|years|decades|ages|eons|yonks")
                                            .markAs("TimeUnit")
                                            .noDependents(N.afterHead())
                                            .withHead("obl",
                                                      NodePattern.or(N.lemma("go|walk|drive|sleep|live|work|store|expand|run"), EnglishTreePatterns.negated.lemma("see|call|create|try|tell|ask|find|add|offer|happen|hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring|put|place|lay|locate|position|bury|leave|step|stomp|park|stack"))
                                                                 .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", specificSubject)
                                                                 .noDependents(Semantics.frequencyAdverb)
                                                                 .noDependents("advcl", N.after("TimeUnit"))
                                                                 .and(clausePresentTense.and(TenseChanges::simpleToPerfect)
                                                                               .and(TenseChanges::nonPastToPast))))
                                            .reportRangeTo("TimeUnit", ReportingKind.Hover)
         .message("Use Present Perfect or Past Simple with 'for $TimeUnit'");

    return NodePattern.or(since, forYears, thisIsNthTime);
  }

  /**
   * Builds the rule from all three marker groups; any match whose phrase opens with a parenthesis
   * after its head is dropped.
   */
  static Rule.PatternRule tenseAdverbials() {
    NodePattern inParentheses = N.afterHead().withPhraseStart(CommonPatterns.openingParen);
    return new Rule.PatternRule("Grammar.TENSE_ADVERBIALS",
                           "Markers requiring specific tense",
                           "Check that sentences containing particular temporal markers " +
                           "(for example, <i>last year</i>, <i>tomorrow</i>) are in the appropriate tense.",
                           "https://blog.harwardcommunications.com/2018/02/26/common-mistakes-with-the-present-perfect-tense/",
                           NodePattern.or(usePastSimple(), useFuture(), usePresentPerfect()).andNot(inParentheses),
                           new Example("I <b>have done</b> it <i>last year</i>.",
                                       "'last year' requires Past Simple",
                                       "I <b>did</b> it last year."),
                           new Example("<b>I call</b> you <i>tomorrow</i> at 2 pm.",
                                       "'tomorrow'" + FUTURE_TENSE_MSG,
                                       "<b>I will call</b> you tomorrow at 2 pm.",
                                       "<b>I’ll call</b> you tomorrow at 2 pm."));
  }
}
