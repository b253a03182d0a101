package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import java.util.Objects;

class PunctuationRules {
  // Words that may stand between the preceding word and the conjunction
  private static final NodePattern allowedBeforeConj = NodePattern.N.form("опа");
  private static final NodePattern andOr = NodePattern.N.form("и|или");
  /**
   * Matches a node with a "как" dependent via case, mark or cc placed before its head, and marks
   * that dependent as Kak.
   */
  private static final NodePattern withKakMark = NodePattern.N.withDependent("case|mark|cc",
                                                                             NodePattern.N.form("как").beforeHead().markAs("Kak"));

  private static Rule.PatternRule quotePunctuation() {
    String plainMsg = "Знаки препинания ставятся после кавычек";
    String abbrDotMsg = "После закрывающих кавычек ставится точка, если перед ними она употреблена как часть сокращения";
    return new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION",
                                "Кавычки и другие знаки препинания",
                                "Точка, запятая, точка с запятой, двоеточие и тире ставятся только после закрывающих кавычек.\n<p>\n" +
                                "Если вопросительный/восклицательный знак и многоточие относятся к словам, заключенным в кавычки, " +
                                "то они ставятся перед закрывающими кавычками.\n" +
                                "Если же вопросительный/восклицательный знак и многоточие относятся ко всему предложению вместе со словами, " +
                                "заключенными в кавычки, то названные знаки ставятся после закрывающих кавычек.\n<p>\n" +
                                "Если перед закрывающими кавычками стоит вопросительный/восклицательный знак, " +
                                "то после кавычек он не повторяется.\n" +
                                "Неодинаковые же знаки, если они требуются по условиям контекста, ставятся и после закрывающих кавычек\n<p>\n" +
                                "Точка повторяется после закрывающих кавычек, если перед ними она употреблена в качестве знака, обозначающего сокращение слова.\n",
                                "http://old-rozental.ru/punctuatio.php?sid=178",
                                () -> {
      // These marks belong after the closing quote, and dashes are included with them.
      NodePattern moveOutside = NodePattern.or(NodePattern.N.form("[.,;:]"), RussianTreePatterns.dashes);
      // A moved mark two tokens before ?/! is deleted, as is a ?/! repeated two tokens later. A
      // dot before a quote followed by non-quote punctuation is removed, and the move-after-quote
      // check skips words after Latin text.
      return NodePattern.or(
        FormattingIssues.punctQuoteSentenceEnd
          .andOr(
            moveOutside.withNeighbor(2, NodePattern.N.form("[?!]")
                                                     .message("Лишний знак препинания перед «$_» внутри кавычек"))
                       .correct(NodeCorrector.replace("")),
            NodePattern.N.form("[?!]").withNeighbor(2, NodePattern.N.sameWordAs(-2).correct(NodeCorrector.replace("")))
                         .message("Знак «$_» не должен повторяться")),
        FormattingIssues.punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(2, NodePattern.PUNCT.andNot(Quotes.ANY)).correct(NodeCorrector.replace("")).message("Лишняя точка в кавычках?"),
        FormattingIssues.missingSpaceBeforeDirectSpeechQuote.message("Отсутствует пробел?"),
        FormattingIssues.missingSpaceBeforeOpeningQuoteAfterComma.message("Отсутствует пробел?"),
        FormattingIssues.missingSentenceDotAfterQuotedAbbreviation.message(abbrDotMsg),
        FormattingIssues.movePunctAfterQuote().and(moveOutside)
                        .andNot(NodePattern.N.directlyAfter(CommonPatterns.latin))
                        .message(plainMsg));
    }, new Example("Я сказал «<b>прекрасно.»</b>", "Я сказал «<b>прекрасно».</b>"),
        new Example(" Это случилось «в 80 г. н. <b>э.»</b>", " Это случилось «в 80 г. н. <b>э.».</b>"));
  }


  /**
   * The comma is dropped before a coordinated phrase, except directly after a "как" construction
   * whose head already has a comma before it.
   */
  private static NodePattern excessiveConjunctionComma() {
    return nestedCoordinatedPhrase
      .withPhraseStart(unmandatedComma.directlyBefore(NodePattern.N.includeIntoReport())
                                      .correct(NodeCorrector.replace(""))
                                      .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHead(withKakMark.withDependent("punct", CommonPatterns.comma.beforeHead()))))
                                      .and(CommonPatterns.reportWithPrevWord))
    .andOr(
        RussianTreePatterns.clause.withHead(RussianTreePatterns.clause).message("Лишняя запятая между однородными подчинёнными предложениями?"),
        NodePattern.N.message("Лишняя запятая между однородными выражениями?"));
  }

  private static NodePattern missingCoordinationComma() {
    // Marks that already count as separating the clauses, so no comma is suggested after them.
    NodePattern commaLike = NodePattern.or(RussianTreePatterns.commaOrStronger, RussianTreePatterns.dashes, PairedPunctuation.smileyParen);

    // The head has a wh-word adverbial at the start of its phrase
    NodePattern invertedSubordination =
      NodePattern.N.withHead(NodePattern.N.withDependent("advmod", CommonPatterns.firstChildPhrase.and(RussianTreePatterns.whWord)));

    // A noun following an argument sibling is likely a coordinated argument rather than a clause
    NodePattern misparsedArgumentConj =
      NodePattern.N.onlyPos("P?NN.*").noDependents("aux.*|cop").withPrevSibling(NodePattern.N.withHeadRelation("i?obj|obl.*|nsubj.*").afterHead());

    // Clauses coordinated under the same subordinating mark
    NodePattern sameMarkCoordination = NodePattern.N.withDependent("mark", NodePattern.N.markAs("ClauseMark"))
                                                    .withHead(CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("mark", NodePattern.N.sameWordAs("ClauseMark"))));

    // Excludes a Subj2 placed after its verb when an и/или verb sibling before it has no subject
    // of its own and no dependents after itself.
    NodePattern verbCoordinationBeforeSubj = NodePattern.markedNodeMatches("Subj2", NodePattern.N.afterHead())
                                                        .withDependent("cc", andOr).withPrevSibling(
      NodePattern.N.afterHead().pos("VB.*").withHeadRelation("conj")
                   .noDependents("nsubj.*|csubj.*")
                   .noDependents(NodePattern.N.afterHead()));
    // The second clause follows its head. It needs a subject (marked Subj2, unless it looks like a
    // coordinated noun argument), a PRDC predicate, no cc, or one of the listed lemma frames. An
    // advcl counts only when its mark opens the phrase or a wh-adverb inverts it.
    NodePattern clause2 =
      RussianTreePatterns.clause.afterHead()
                                .and(NodePattern.or(NodePattern.N.withDependent("nsubj.*", NodePattern.N.markAs("Subj2")).andNot(misparsedArgumentConj),
                                                    NodePattern.N.pos("PRDC"),
                                                    NodePattern.N.noDependents("cc"),
                                                    NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("у"))).lemma("получиться|случиться"),
                                                    NodePattern.N.withDependent("iobj", Case.D.posPattern).lemma("сделаться")))
                                .andOr(NodePattern.not(NodePattern.N.withHeadRelation("advcl")),
                                       NodePattern.N.withDependent("mark", CommonPatterns.firstChildPhrase),
                                       invertedSubordination)
                                .andNot(sameMarkCoordination)
                                .andNot(verbCoordinationBeforeSubj)
                                // an even number of quotation marks between the head and this clause
                                .and((NodeMatcher) (c2, m) -> Objects.requireNonNull(c2.head()).nextUntil(c2).filter(RussianTreePatterns.anyQuotation::matches).count() % 2 == 0 ? m : null);
    // A non-verb head with a subject after it, where Clause2 lacks a nominative subject or the
    // head is an adverb. rootClause rejects this only in its first branch.
    NodePattern sharedCopulaHead =
      NodePattern.N.noPos("VB.*")
                   .withDependent("nsubj.*", NodePattern.N.afterHead())
                   .andOr(
                     NodePattern.markedNodeMatches("Clause2", NodePattern.N.noDependents("nsubj.*", Case.Nom.posPattern)),
                     NodePattern.N.pos("ADV")
                   );
    NodePattern question = RussianTreePatterns.whPhrase;
    // A root wh-question ending in "?" whose Clause2 is also a wh-phrase with a cc is not treated
    // as two clauses.
    NodePattern questionCoordination = NodePattern.ROOT.withDependent("punct", NodePattern.N.form(".*\\?.*"))
                                                       .and(question)
                                                       .and(NodePattern.markedNodeMatches("Clause2", question.withDependent("cc")));
    // The root must have a subject (marked Subj) and no Latin conj. It also needs either no
    // obj/obl/advcl/advmod/parataxis, and no cc with its own dependents, before the subject, or no
    // conj joined by и/или.
    NodePattern rootClause =
      NodePattern.ROOT.noDependents("conj", CommonPatterns.latin)
                              .withDependent("nsubj.*", NodePattern.N.markAs("Subj"))
                              .andOr(NodePattern.N.noDependents("obj.*|obl|advcl|advmod|parataxis", NodePattern.N.before("Subj")).noDependents("cc", NodePattern.N.withDependent(".*").before("Subj")).andNot(sharedCopulaHead),
                                     NodePattern.N.noDependents("conj", NodePattern.N.withDependent("cc", andOr)))
                              .andNot(questionCoordination);
    // A conj of the root qualifies only when it has no subject of its own.
    NodePattern clause1 = NodePattern.or(rootClause, NodePattern.N.withHead("conj", rootClause).noDependents("nsubj.*|csubj.*"));
    // The "Clause2" mark set here is the one that sharedCopulaHead, questionCoordination and the
    // noMatchUntil check in clause1 refer to.
    return clause2.markAs("Clause2")
                  // skip questions that start with the conjunction and have no clausal complement
                  .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.form("\\?")))
                                       .withPhraseStart(andOr)
                                       .noDependents("ccomp"))
                  .withHead("conj|ccomp|advcl|parataxis", clause1.noMatchUntil("Clause2", RussianTreePatterns.tokenizerOvermerges))
                  .withPhraseStart(NodePattern.not(NodePattern.PUNCT).includeIntoReport()
                                              .noForm("либо")
                                              .directlyAfter(NodePattern.not(sentenceBoundary)
                                                                        .andNot(NodePattern.PUNCT)
                                                                        .andNot(RussianTreePatterns.foreignWord)
                                                                        .noHeadRelation("dep")
                                                                        .andNot(NodePattern.N.pos("ADV").withHeadRelation("conj")
                                                                                             .withOnlyDependents(NodePattern.N.withHeadRelation("punct|cc"))
                                                                                             .withDependent("punct", CommonPatterns.comma.beforeHead()))
                                                                        .includeIntoReport())
                                              // insert a comma after the preceding word, or suggest a dot before a capitalized word
                                              .and((NodeMatcher) (node, match) -> {
                                                // Walks back from the word before the phrase start,
                                                // skipping words matched by allowedBeforeConj. The
                                                // comma or dot then lands before those words, and
                                                // with no such earlier word nothing is reported.
                                                Node prev = node.back().skip(1).findFirst(n -> !allowedBeforeConj.matches(n)).orElse(null);
                                                // A comma or stronger mark, a dash or a smiley
                                                // parenthesis already separates the clauses, so
                                                // nothing is missing.
                                                if (prev == null || commaLike.matches(prev)) {
                                                  return null;
                                                }
                                                // A capitalized word in mid-sentence reads as the
                                                // start of a new sentence, so a dot is offered
                                                // instead of a comma.
                                                if (CommonPatterns.capitalizedMiddle.matches(node)) {
                                                  // No dot is offered after a smiley parenthesis, or
                                                  // when the word has no part-of-speech readings.
                                                  if (PairedPunctuation.smileyParen.matches(prev) || node.posReadings().isEmpty()) {
                                                    return null;
                                                  }
                                                  return suggestDot(match, prev);
                                                }
                                                // The comma goes after the preceding word, not
                                                // directly before this node, so any skipped words
                                                // stay after it.
                                                return match.withCorrector(NodeCorrector.insertAfter(prev, ","))
                                                            .withMessage("Пропущена запятая между частями сложного предложения?");
                                              }))
                  .andNot(NodePattern.N.withDependent("cop").noDependents("nsubj.*|csubj.*|cc").trace("own cop without subj"));
  }

}
