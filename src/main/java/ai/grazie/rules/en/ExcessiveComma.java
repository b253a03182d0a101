/*
 * Flags commas that the rules consider unnecessary in English sentences, by matching patterns over
 * a dependency parse. pattern() is the entry point. Most of its checks start from the comma
 * itself: a comma between subject and predicate, before a coordinating conjunction, before 'that',
 * before 'et al.', before a year, inside correlative pairs, or after an adjective. One separate
 * check starts from a participial clause set off by commas. The sub-patterns pass named marks such
 * as "Comma", "Subject", "Cc", "Conj" and "Only" to later parts of a chain, so a mark has to be
 * set earlier in the chain than any before(), between(), markedNodeMatches or getMarkedNode call
 * that reads it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.Objects;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * General rules to detect unnecessary commas
 */
class ExcessiveComma {
  /**
   * Message texts for the 'that', 'et al.' and 'not only... but also...' checks.
   */
  private static final String COMMA_THAT_MSG = "Don’t put a comma before 'that'";
  private static final String COMMA_ET_AL_MSG = "Don’t put a comma before 'et al.'";
  private static final String COMMA_NOT_ONLY_BUT_ALSO_MSG = "Short 'not only... but also...' phrases usually don’t need a comma";

  static NodePattern pattern() {
    // The comma is marked "Comma" first, because every comma-anchored sub-pattern reads that mark.
    // The afterSubj branch uses PunctuationRules.unmandatedComma and its own corrections. The
    // other comma branches share removeUnmandatedComma. The participial branch marks its own comma
    // and pairs with removeSurroundingCommas.
    return NodePattern.or(
      CommonPatterns.comma.markAs("Comma").andOr(
        afterSubj(),
        or(inCorrelativeConjunction(), beforeConj(), beforeThat(), beforeEtAl(), beforeYear(), afterAmod()).and(PunctuationRules.removeUnmandatedComma)
      ),
      aroundParticipialClause().and(PunctuationRules.removeSurroundingCommas)
    );
  }

  private static NodePattern afterAmod() {
    // A proper-noun compound part may follow the adjective, either directly or after another
    // comma, and the match still holds.
    NodePattern allowedNext = N.withHeadRelation("compound").pos("NNP");
    // Matches a comma right after an adjective ("Adj") that stands before its head noun. The
    // adjective has no dependents after itself, and the noun has no further amod after it. The
    // adjective must either have no next sibling or be followed only by the proper-noun compound
    // allowed above.
    return N.directlyAfter(
      N.beforeHead().markAs("Adj").noDependents(N.afterHead()).withHead("amod", N.noDependents("amod", N.after("Adj")))
        .andOr(
          not(N.withNextSibling(N)),
          N.withNextSibling(or(allowedNext, CommonPatterns.comma.withNextSibling(allowedNext)))
        )
    ).message("Don’t put a comma between adjective and noun");
  }

  private static NodePattern betweenSubjAndVerb() {
    // A capitalized word without a known part of speech, parsed as an advmod, hints at a misparsed
    // subject, so such verbs are skipped.
    final NodePattern possiblyMisparsedSubj = N.withDependent("advmod", CommonPatterns.capitalizedMiddle.noPos());
    // The word after the comma is a cc of a verb that is a conj of a root clause with its own
    // subject. The second verb has no subject, so the comma splits one subject from its second
    // verb. Fewer than 4 words from phrase start to the comma are allowed, as in "He came, and
    // left".
    return N.withHead("cc", N.pos("VB[ZPDN]?").withHead(
        "conj", ROOT.and(EnglishTreePatterns.clause).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
          .and((m, match) -> m.phraseStart().nextUntil(match.getMarkedNode("Comma")).count() < 4 ? match : null)
          .noDependents("advcl", N.beforeHead())
        .andNot(CommonPatterns.severalDependents("conj"))
          .andNot(EnglishTreePatterns.numberedSubjectNounMisparsedAsVerb)
      )
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|advcl")
        .andNot(EnglishTreePatterns.withToMark)
        .andNot(possiblyMisparsedSubj)
        .andNot(N.withPrevSibling(N.withHeadRelation("conj|advcl")))
        .andNot(N.form("let").directlyBefore(N.lemma("we")))
      ).message("Don’t separate a verb from its subject by a comma before '$_'");
  }

  /**
   * Matches a comma before a coordinating conjunction ("Cc") whose conjunct ("Conj") is a short
   * predicate or nominal coordination. Many exclusions keep commas in complex, nested or
   * clause-level coordination.
   */
  private static NodePattern inSimpleCoordination() {
    // A compound that itself has advmod, punct or conj dependents counts as too complex to treat
    // as simple.
    NodePattern withComplexCompound = N.withDependent("compound", N.withDependent("advmod|punct|conj"));
    // Parse shapes that suggest the second conjunct is really an independent clause misread as a
    // noun; these are excluded from nominal coordination.
    NodePattern misparsedIndependentConj =
      N.andOr(
        not(CommonPatterns.capitalizedMiddle).potentialPos("VBZ").withDependent("compound", or(
          N.pos("NNP"),
          CommonPatterns.capitalizedMiddle.noPos()
        )),
        N.withDependent("nmod|obj", N.withDependent("det")),
        N.pos("NNP").withDependent("case|flat", N.afterHead()),
        N.withDependent("orphan"),
        N.withDependent("advmod", N.form("otherwise"))
      );
    // An adjective conjoined with a noun that already carries its own adjective modifier.
    NodePattern frontedAmodNoun = N.pos("JJ").withHead("conj", N.onlyPos("NN.*").withDependent("amod", N.pos("JJ")));
    // Noun or adjective conjuncts used as predicates, through cop/aux, 'maybe', a frequency
    // adverb, or a bare adjective head. The head of the coordination must reach a subject,
    // possibly through xcomp. The conjunct itself has no subject.
    NodePattern predicateCoordination = N.pos("NN.*|JJ").andOr(
      N.withDependent("cop|aux|aux:pass", N.pos(".*")),
      N.withDependent("advmod", or(N.form("maybe"), Semantics.frequencyAdverb)),
      N.noPos("NN.*").noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").withHead(N.pos("JJ"))
    )
      .withHead("conj", N.anyPos().noHeadRelation("advcl|acl(:relcl)?")
        .and(CommonPatterns.skipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      .andNot(N.potentialPos("VBG").withDependent("case"))
      .andNot(N.withDependent("cop|aux|aux:pass", EnglishCrazyParseDetector.auxWithDependent));

    // Reads the "Conj" mark: true when a word has another conj dependent placed before the marked
    // conjunct, i.e. a longer list.
    NodePattern withComplexDependentsBeforeConj = N.withDependent("conj", N.afterHead().before("Conj"));
    // A clause that climbs through complements and adverbial clauses to a root or parataxis, as
    // long as that is not an imperative.
    NodePattern headClause =
      EnglishTreePatterns.clause.and(CommonPatterns.skipUp("[xc]comp|advcl", CommonPatterns.skipUp(
        "clausal_comp",
        N.withHeadRelation("root|parataxis").andNot(EnglishTreePatterns.imperativeVB))));

    // Keeps the comma for 'but' joining two obliques with different prepositions, as in "not in
    // the box, but on it".
    NodePattern butDifferentPrepositions = N.withDependent("case", N.markAs("ConjCase"))
      .withHead("conj",
        N.withDependent("case", not(N.sameWordAs("ConjCase")))
          .withHeadRelation("obl")
      )
      .and(markedNodeMatches("Cc", N.form("but")))
      .trace("but+different prepositions");

    // Noun or adjective conjuncts whose head is an argument or modifier of a head clause, or a
    // root with case and cop. Units of measure, complex compounds, fronted adjectives and
    // misparses are ruled out.
    NodePattern nominalCoordination =
      N.pos("NN.*|JJ").noPos("RP").noPotentialPos("VBN").noDependents("amod", N.onlyPos("VBP?")).noDependents("cop|aux|aux:pass").withHead(
            "conj", N.anyPos().noDependents("aux:pass").andOr(
                N.withHead("nsubj(:pass)?|i?obj|obl|nmod",
                  N.andOr(
                    CommonPatterns.skipUp("obj", headClause),
                    headClause)
                    .andNot(CommonPatterns.severalDependents("obl"))
                    .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|conj", N.after("Conj"))
                )
                  .noDependents("flat")
                  .andNot(CommonPatterns.phraseStartsWithComma)
                  .andNot(CommonPatterns.possiblySkipDown("amod|nmod", withComplexDependentsBeforeConj)),
                ROOT.withDependent("case").withDependent("cop")
              )
          )
        .andNot(Semantics.uomPattern)
        .andNot(CommonPatterns.possiblyConj(withComplexCompound))
        .andNot(frontedAmodNoun)
        .andNot(misparsedIndependentConj)
        .andNot(butDifferentPrepositions);

    // With 'thus' or 'therefore' after the conjunction, the comma is not flagged.
    NodePattern causalAdverbs = N.form("thus|therefore");
    // 'but not' and 'but also' starting at the cc word.
    NodePattern allowedBeforeBut1 = N.inFormSequence(0, "but", "not|also");
    // 'but' after 'not just' or 'not only', or 'but' joining a copular or auxiliary conjunct of at
    // least 5 words, keeps its comma.
    NodePattern allowedBeforeBut2 = N.form("but").withHead("cc", or(
      N.withHead("conj", N.withDependent("cc:preconj", N.inFormSequence(1, "not", "just|only"))),
      N.withDependent("cop|aux|aux:pass").and(conj -> PunctuationRules.wordsBetween(conj.phraseStart(), conj.phraseEnd()) >= 5)
    ));
    NodePattern allowedBeforeBut = or(allowedBeforeBut1, allowedBeforeBut2);

    // The conjunct's head always exists here, since both branches require a conj relation, so
    // requireNonNull never fails. Fewer than 10 words between head and conjunct are allowed:
    // "apples, and pears" passes, a long stretch does not. A comma right before the conjunct or at
    // the end of its phrase also blocks the match.
    return N.markAs("Cc").withHead("cc", N.markAs("Conj").andOr(
      predicateCoordination.trace("comma before cc, predicate coordination"),
      nominalCoordination.trace("comma before cc, nominal coordination")
    )
      .noDependents("advmod", or(causalAdverbs, N.form("nor")))
      .noDependents("punct", not(CommonPatterns.noSpaceHyphen).between("Cc", "Conj"))
      .and((conj, match) -> PunctuationRules.wordsBetween(Objects.requireNonNull(conj.head()), conj) < 10 ? match : null)
      .andNot(or(N.directlyAfter(CommonPatterns.comma), CommonPatterns.phraseEndsWithComma))
      .andNot(CommonPatterns.skipConjUp(or(withComplexDependentsBeforeConj, CommonPatterns.severalDependents("nmod|conj"))))
      .andNot(CommonPatterns.possiblyConj(or(EnglishTreePatterns.abbreviation, CommonPatterns.severalDependents("conj"))))
      .andNot(CommonPatterns.possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod", or(
        N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp"),
        CommonPatterns.severalDependents("conj")
      ))).andNot(N.inPhrase(ROOT.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", N.after("Conj"))))
      .andNot(N.withDependent("conj", N.withPhraseStart(CommonPatterns.comma)).trace("nested coordination with comma")))
      .andNot(allowedBeforeBut)

      .message("In simple coordination, a comma before '$Cc' is usually unnecessary");
  }

  /**
   * The word after the comma must be a basic coordinating conjunction. The report range extends
   * back to the marked comma, and the context is then tested as subject–verb splitting or simple
   * coordination.
   */
  private static NodePattern beforeConj() {
    return N
      .directlyBefore(Commas.basicCoordinatingConjunction
        .reportRangeTo("Comma", ReportingKind.Hover)
        .andOr(betweenSubjAndVerb(), inSimpleCoordination())
      );
  }

  private static NodePattern afterSubj() {
    // Subject shapes where a comma may be legitimate or the parse is unreliable: negated 'no X',
    // heading-like words after a hyphen, appositives misparsed as amod, or labels after a colon.
    NodePattern subjAsClause = or(
        N.withDependent("det", N.form("no")).withHead(EnglishTreePatterns.negated).trace("no X, cannot do Y"),
        EnglishCrazyParseDetector.finiteClauseMisparsedAsCsubjPass,
        N.potentialPos("JJ|VBN").directlyAfter(CommonPatterns.noSpaceHyphen).trace("heading-like"),
        EnglishCrazyParseDetector.nsubjWithCase,
        N.withDependent("amod", N
          .beforeHead().directlyBefore(CommonPatterns.comma))
        .trace("appositive misparsed as amod"),
        CommonPatterns.phraseStartsWithPunct(CommonPatterns.colon)
          .withHead(N.withHead("parataxis", ROOT.noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?")))
          .trace("metadata label subject"));

    // Subjects with a parenthesized number-like appos or tmod dependent.
    NodePattern withNumberInParentheses =
      N.withDependent("appos|nmod:tmod", CommonPatterns.withNumberLikeForm.and(CommonPatterns.parenthesizedPhrase)).trace("withNumberInParentheses");
    // A root 'be', as in "John, be quiet", is a vocative imperative, not a subject–predicate
    // split.
    NodePattern vocativeImperative = N.form("be").withHead(ROOT).trace("vocative imperative");
    // A subject whose acl or advcl opens with its own comma before the marked one; that comma pair
    // encloses the clause.
    NodePattern commaSurroundedAcl = CommonPatterns.possiblySkipDown("nmod", N
      .withDependent("acl|advcl").and(CommonPatterns.possiblySkipDown("acl", N
        .withDependent("punct", CommonPatterns.comma.before("Comma"))
      ))
    ).trace("comma acl");

    // The word after the comma starts the predicate: a copula or auxiliary, a verb with a clausal
    // complement, or a root whose subject has a parenthesized number. A directly following 'not'
    // joins the report. The subject phrase must end before the comma. If the auxiliary is followed
    // by its own subject, the comma becomes a colon; otherwise it is deleted.
    return N.directlyBefore(N.includeIntoReport().andOr(
        N.withHead("cop|aux|aux:pass", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subject")
          .andNot(CommonPatterns.letterWord.noPos().trace("unknown letter word"))
        )).andNot(vocativeImperative),
        N.withDependent("clausal_comp").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subject")),
        ROOT.withDependent(
          "nsubj(:pass|:outer)?|csubj(:pass)?",
          CommonPatterns.possiblySkipDown("conj", withNumberInParentheses.markAs("Subject"))
        )
      ).andOptionally(N.noSpaceAfter().directlyBefore(N.lemma("not").includeIntoReport()))
    )
      .directlyAfter(
        N.inPhrase(
          N.alreadyMarkedAs("Subject")
            .before("Comma")
            .andNot(subjAsClause)
            .andNot(commaSurroundedAcl)
            .andNot(N.withHeadRelation("nsubj.*").withDependent("mark").trace("subj with mark"))
            .andNot(CommonPatterns.possiblySkipDown("obl", not(RelativeClauses.requiresRestrictiveRel()).withDependent("acl:relcl"))
              .trace("nonrestrictive relcl"))
        )
      ).and(PunctuationRules.unmandatedComma)
      .and(CommonPatterns.reportWithPrevWord)
      .and((n, match) -> match.withSuppressableKind(NodeMatch.SuppressableKind.INCOMPLETE_SENTENCE))
      .andOr(
        N.directlyBefore(N.withHeadRelation("cop|aux|aux:pass").withNextSibling(N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))
          .correct(NodeCorrector.replace(":")),
        N.correct(NodeCorrector.replace(""))
      )
      .message("Don’t separate subject and predicate with a comma");
  }

  private static NodePattern beforeThat() {
    // 'that' as the marker of a ccomp, csubj, acl or advcl, excluding heads with several csubj
    // dependents.
    return N.directlyBefore(
        N.form("that")
          .withHead("mark", N
            .withHead("ccomp|csubj.*|acl|advcl", not(CommonPatterns.severalDependents("csubj")))
          )
          .reportRangeTo("Comma", ReportingKind.Hover)
      )
      .message(COMMA_THAT_MSG);
  }

  private static NodePattern beforeEtAl() {
    // The comma directly precedes 'et al.'; the hover range reaches back to the comma.
    return N.directlyBefore(
        CommonPatterns.etAl
          .directlyBefore(
            N.reportRangeTo("Comma", ReportingKind.Hover)
          )
      )
      .message(COMMA_ET_AL_MSG);
  }

  private static NodePattern beforeYear() {
    // The month names are joined into one alternation. The comma between month and year is
    // excluded when the month has a number after the year, heads an ordinal, sits under a PERSON
    // label or is in parentheses.
    NodePattern betweenMonthAndYear =
      N.directlyBefore(EnglishDateChecker.year.markAs("Year"))
        .directlyAfter(
          N.form(StreamEx.of(EnglishDateChecker.INSTANCE.monthNames).joining("|"))
            .noDependents("nummod", N.after("Year"))
            .andNot(N.withHead("nmod", N.form("\\d+(st|nd|rd|th)")))
        )
        .andNot(N.withHead(N.label("PERSON")))
        .andNot(CommonPatterns.inParentheses)
        .message("Do not put a comma between the month and the year");

    // The comma is followed by '(', a four-digit year beginning with 1–3, and ')'. The check is
    // skipped after an uppercase word.
    NodePattern beforeYearInParentheses =
      N.directlyBefore(
          N.inFormSequence(0, "\\(", "[123][0-9]{3}", "\\)")
        )
        .andNot(N
          .directlyAfter(CommonPatterns.upperCase)
        )
        .message("Do not use comma before year in parentheses");

    return or(betweenMonthAndYear, beforeYearInParentheses);
  }

  private static NodePattern inCorrelativeConjunction() {
    // No clausal dependents after the head word.
    NodePattern noComplexDependentsAfter = N.noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", N.afterHead());
    // 'but also' answering 'not only' ("Only"), where the 'but' conjunct has no subject and the
    // pair is not a longer list.
    NodePattern notOnlyButAlso =
      N.inFormSequence(0, "but", "also")
        .withHead("cc", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
          .withHead(
            "conj", N
              .withDependent("cc:preconj", N.inFormSequence(1, "not", "only")
                .markAs("Only")
                .reportEverythingTouched(ReportingKind.Hover))
              .andOr(
                N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", noComplexDependentsAfter).and(noComplexDependentsAfter),
                ROOT
              )
              .andNot(CommonPatterns.severalDependents("conj"))
          ).and(noComplexDependentsAfter)
          .and((node, match) -> {
            Node comma = match.getMarkedNode("Comma");
            // Both spans must be short: fewer than 7 words from the comma to the phrase end, and
            // fewer than 5 from 'only' to the comma. "not only cats, but also dogs" passes.
            return comma.nextUntil(node.phraseEnd()).count() < 7 && match.getMarkedNode("Only").nextUntil(comma).count() < 5 ? match : null;
          }))
        .message(COMMA_NOT_ONLY_BUT_ALSO_MSG);

    // 'or' paired with 'either' or 'whether', and 'nor' paired with 'neither'. The first word may
    // hang as preconj or det, or be the 'whether' marker of a ccomp. A comma already between the
    // two words, clausal dependents before the comma, or a longer list blocks the match.
    NodePattern eitherWhetherOr =
      N.form("n?or").markAs("SecondCc").withHead("cc",
          N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").markAs("CcHead").withHead("conj", or(
            CommonPatterns.possiblySkipDown("nsubj", N.withDependent("cc:preconj|det",
              N.form("n?either").markAs("FirstCc")
            )),
            N.inPhrase(N
              .withHeadRelation("ccomp")
              .withDependent("mark", N.form("whether").markAs("FirstCc"))
              .noDependents("conj", N.after("CcHead"))
            )).noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", N.before("Comma"))
            .andNot(CommonPatterns.severalDependents("conj"))
            .andNot(N.withDependent("punct", CommonPatterns.comma.between("FirstCc", "Comma"))))
        )
        .andOr(
          N.form("or").and(markedNodeMatches("FirstCc", N.form("whether|either").includeIntoReport(ReportingKind.Hover))),
          N.form("nor").and(markedNodeMatches("FirstCc", N.form("neither").includeIntoReport(ReportingKind.Hover)))
        ).includeIntoReport(ReportingKind.Hover)
        .message("The phrase '$FirstCc... $SecondCc...' usually doesn’t need a comma");

    return N.directlyBefore(or(notOnlyButAlso, eitherWhetherOr));
  }

  private static NodePattern aroundParticipialClause() {
    // A gerund ("Acl") right after a comma modifies a noun ("Noun") that ends just before that
    // comma. The match requires the noun to be the subject of a copular or modal (non-'will')
    // predicate after the comma, or requires semantic hints that the gerund describes the noun
    // rather than the sentence subject.
    return N.pos("VBG").markAs("Acl").directlyAfter(CommonPatterns.comma.markAs("Comma"))
      .withHead("acl", N.pos("NNS?").markAs("Noun")
        .andNot(RelativeClauses.possiblyHeadOfNonRestrictiveClause)
        .and(CommonPatterns.possiblySkipDown("nmod", N.directlyBefore("Comma"))))
      .andOr(
        markedNodeMatches("Noun", N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", or(
          N.withDependent("cop", N.after("Comma")),
          N.withDependent("aux", N.pos("MD").noLemma("will").after("Comma"))
        )).noDependents("conj")),
        N.inPhrase(ROOT.andOr(
          EnglishTreePatterns.imperativeVB.and(markedNodeMatches("Acl", SemCompatibility.needsInanimateSubject)),
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", SemCompatibility.Unlikely.between(
            SemCompatibility.Relation.Subject, NodePointer.marked("Acl"), NodePointer.anchor()
          ))
        ))
      ).andNot(SemCompatibility.Unlikely.between(SemCompatibility.Relation.Subject, NodePointer.anchor(), NodePointer.marked("Noun")))
      .message("If introducing essential information about '$Noun', remove surrounding commas");
  }
}
