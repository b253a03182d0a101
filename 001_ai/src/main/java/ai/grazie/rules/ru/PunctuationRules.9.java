package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import java.util.Objects;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.ru.GrammarRules.aclAfterHead;
import static ai.grazie.rules.ru.GrammarRules.finiteTsa;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.closingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.commaOrStronger;
import static ai.grazie.rules.ru.RussianTreePatterns.dashes;
import static ai.grazie.rules.ru.RussianTreePatterns.definitelyClosingQuotations;
import static ai.grazie.rules.ru.RussianTreePatterns.findWh;
import static ai.grazie.rules.ru.RussianTreePatterns.finiteVerb;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.ru.RussianTreePatterns.infinitive;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.ru.RussianTreePatterns.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class PunctuationRules {
  /**
   * Brackets and a sentence boundary also count as a valid end of a comma-delimited range.
   */
  static final NodePattern commaOrClosing =
      NodePattern.or(
          commaOrStronger,
          closingQuotations,
          N.form("[)>\\]]"),
          sentenceBoundary);

  /**
   * The fixed phrases "как попало" and "что угодно" are not clauses that need commas.
   */
  private static final NodePattern kakPopalo = N.form("попало|угодно").markAs("Head")
    .directlyAfter(bareWh);

  private static final NodePattern whatWillBeVerb1 = or(N.pos("VB:(IMP|INF):TRANS.*"), N.lemma("быть"));

  /**
   * A "чем …, тем …" pair. The matched clause has a тем mark, and its advcl head has a чем mark.
   */
  private static final NodePattern comparativeSubordinateClause =
    N.withHead("advcl", N.withDependent("mark", N.form("чем")))
      .withDependent("mark", N.form("тем"));

  private static final NodePattern andOr = N.form("и|или");

  private static final NodePattern withHowMark = N.withDependent("mark", N.form("как"));

  private static NodeMatch suggestDot(NodeMatch match, Node prev) {
    return match
      .withCorrector(NodeCorrector.insertAfter(prev, "."))
      .withMessage("Пропущена точка между предложениями?")
      .withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION);
  }

    /**
     * "ли" right after a dependentless word that precedes its head opens a subordinate clause
     * ending at the verb's or copula head's phrase end.
     */
    private static NodePattern whetherSubordinationComma() {
    return N.form("ли").withHeadRelation("advmod")
      .directlyAfter(
        N.noDependents(N.beforeHead())
          .markAs("Start")
      ).directlyBefore(
        N.inPhrase(or(
          N.pos("VB.*")
            .andNot(N.before("Start"))
            .afterHead()
            .withHeadRelation("acl")
            .withPhraseEnd(N.markAs("End")),
          N.withHead("cop", N.alreadyMarkedAs("Start").withPhraseEnd(N.markAs("End")))
        ))
      ).and((n, match) ->
        surroundWithCommas(match, match.getMarkedNode("Start"), match.getMarkedNode("End"), false,
                           "Пропущена запятая перед придаточным предложением?",
                           "Пропущена запятая после придаточного предложения?",
                           "Пропущены запятые вокруг придаточного предложения?")
      );
  }

  private static NodePattern comparativeSubordinationComma() {
    return comparativeSubordinateClause
      .and((n, match) ->
        surroundWithCommas(match, surroundingPhraseStart(n), n.phraseEnd(), false,
                           "Пропущена запятая перед придаточным предложением?",
                           "Пропущена запятая после придаточного предложения?",
                           "Пропущены запятые вокруг придаточного предложения?")
      );
  }

  private static NodePattern whSubordinationComma() {
    NodePattern afterPunctOrStart = or(
      N.directlyAfter(PUNCT),
      CommonPatterns.firstPhrase
    );
    // This matches the last word of each complex conjunction, with its first word after
    // punctuation or opening the sentence. For a three-word conjunction it checks the word at
    // index 2 and looks back two nodes.
    NodePattern toIgnoreWh = or(
      (NodePattern[]) ComplexConjunctions.allComplexConjunctions()
        .map(words -> N.inFormSequence(words.length - 1, words)
          .withNeighbor(-words.length + 1, afterPunctOrStart)
        ).toArray(NodePattern[]::new)
    );
    NodePattern afterAnotherConjunction = N.directlyAfter(or(N.pos("CONJ"), N.form("поэтому")));
    NodePattern notConj = N.withHead("fixed", N.form("пока"));
    NodePattern pairingConjunctionPart =
      N.form("то|так|тогда|значит")
        .andNot(N.directlyAfter(noSpaceHyphen))
        .markAs("ConjPart")
        .inPhrase(clause.after("ConjPart"));
    NodePattern withPairingConjunctionPart =
      N.beforeHead().andOr(N.withHead(N.withDependent("mark|discourse", pairingConjunctionPart)), N.withPhraseEnd(pairingConjunctionPart));
    NodePattern withWhereMark = N.withDependent("mark|advmod", N.form("где"));
    // The head clause must not be все/всё and must not lie in an abbreviation phrase. The
    // parenthesis conditions keep head and subordinate clause on the same side of a bracket.
    NodePattern mainClause =
      not(N.form("вс[её]"))
        .andNot(N.inPhrase(ROOT.pos("ABR.*")))
        .andOr(N.noMatchUntil("Subordinate", closingParen), N.anyMatchUntil("Subordinate", openingParen));
    // These clauses are not split off by commas when nothing follows them inside the phrase or
    // punctuation comes right after, as in "как есть".
    NodePattern unsplittablePhrase = or(
        whatWillBeVerb2.andOr(
          N.withHead("ccomp", whatWillBeVerb1),
          N.withHead("acl", not(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound"))))
        ),
        // "как есть"
        N.inFormSequence(1, "как", "есть|следует"),
        or(N.pos("VB:INF.*"), N.lemma("хотеть")).directlyAfter(whWord)
      ).andOr(
        N.noDependents(N.afterHead()),
        N.directlyBefore(PUNCT)
      );
    NodePattern ifWhen = N.form("если|когда");
    NodePattern whichIf = ifWhen.directlyAfter(N.form("котор.*"));
    NodePattern possiblyMisattachedPhraseStart = or(
      N.withHead("cc", finiteVerb.markAs("Finite").withHead("conj", or(
        infinitive,
        N.noPos("VB.*").withDependent("advcl", finiteVerb.before("Finite").andNot(N.before("Subordinate")))
      ))),
      ROOT.noPos().andNot(letterWord),
      N.withHead("case", foreignWord)
    );
    // A capitalized non-name word right after a word, with no punctuation or sentence boundary
    // between them, marks a missing sentence break.
    NodePattern missingSentenceBoundary = capitalizedMiddle.noPos("NN:Name:.*").directlyAfter(not(PUNCT).andNot(sentenceBoundary));
    NodePattern coordinatedWithMisattachedNP =
        N.pos("VB.*|PRDC").withDependent("conj", N.pos("P?NN.*").withDependent("cc", andOr).andNot(clause).markAs("NP"))
            .andOr(N.withDependent("mark", N.form("когда")).and(markedNodeMatches("NP", N.withDependent("case"))),
                N.withHead("acl.*", N.pos("P?NN.*")));
    // A preposed clause with a wh-word, whose head has no subject or determiner, is reported by no
    // rule here.
    NodePattern simpleCorrelative = N.beforeHead()
      .withHead("csubj|ccomp", N.noDependents("nsubj.*|det|expl"))
      .withDependent(".*", firstChildPhrase.andOr(whWord, whPhrase))
      .withPhraseStart(CommonPatterns.skipForward(PUNCT, N.markAs("CorStart")))
      .withPhraseEnd(CommonPatterns.skipBack(PUNCT, N.noMatchUntil("CorStart", PUNCT)));
    return
      clause.markAs("Subordinate").andOr(
        N.withHead("advcl|acl(:relcl)?|ccomp|parataxis", mainClause).andNot(
          possiblySkipUp(".*", aclAfterHead.and(finiteTsa))
        ),
        N.withHead("csubj", mainClause).withDependent("nsubj")
          .withPhraseEnd(not(dashes).andNot(N.directlyBefore(dashes)))
      ).andNot(
        // a capitalized mark right after a closing quote or parenthesis that follows a period
        N.withDependent("mark", capitalizedMiddle.directlyAfter(or(
          definitelyClosingQuotations,
          closingParen
        ).directlyAfter(N.form("."))))
      ).andNot(unsplittablePhrase)
      .andNot(kakPopalo)
      .andNot(N.withDependent("cc", firstChildPhrase))
      .andNot(coordinatedWithMisattachedNP)
      .andNot(N.withDependent("mark", N.withDependent("punct", comma).beforeHead()))
      .andNot(N.pos("VB:INF.*").withHeadRelation("acl").noDependents("mark", N.form("что")))
      .andNot(N.withPhraseEnd(N.directlyBefore(latin.and(lastWord))))
      .andNot(N.pos("VB:INF.*").withDependent("punct", DASH_NODE.afterHead()))
      .andNot(N.beforeHead().withPhraseEnd(or(DASH_NODE, N.directlyBefore(DASH_NODE)))
        .andNot(N.withPhraseStart(comma.directlyAfter(N.form("то")))))
      .andNot(N.withDependent("mark", ifWhen).withNextSibling(N.withHeadRelation("advcl").noDependents("mark").noPos("VB.*|DPT.*")).trace("если/когда clause with misattached sibling advcl"))
      .and((n, match) -> {
        // The wh-word is the clause head itself or one found inside the clause. A clause with
        // neither a wh-word nor an если/когда mark gets no report.
        Node wh = whWord.matches(n) ? n : findWh(n);
        if (notConj.matches(wh)) return null;
        Node mark = StreamEx.of(n.findDependents("mark")).findFirst(ifWhen::matches).orElse(null);
        // A wh-word that belongs to a multi-word conjunction does not count, but an если/когда
        // mark still licenses the check.
        if ((wh != null && !toIgnoreWh.matches(wh)) || mark != null) {
          if (whichIf.matches(mark)) return null;
          if (toIgnoreWh.matches(mark)) return null;
          boolean afterConj = afterAnotherConjunction.matches(mark);
          // After another conjunction, a preposed clause paired with то/так/тогда/значит is left
          // alone.
          if (afterConj && withPairingConjunctionPart.matches(n)) return null;
          Node start = surroundingPhraseStart(n);
          if (!PUNCT.matches(start) && firstWord.pos("CONJ").matches(start.prevNode())) {
            start = start.prevNode(); // include a sentence-initial conjunction before the phrase
          }
          // A dash may close the range when the phrase opens with a dash not preceded by a comma,
          // starts the sentence, or has a mark, как or где.
          boolean allowDashAfter = dashes.matches(start) && !comma.matches(start.prevNode()) ||
            firstWord.matches(start) || mark != null || withHowMark.matches(n) || withWhereMark.matches(n);
          Node end = n.phraseEnd();
          Node after = end.nextNode();
          // A clause ending in "?" or "!" may be followed by a dash instead of a comma.
          if (!allowDashAfter && dashes.matches(after) && end.form().matches(".*[?!]")) {
            allowDashAfter = true;
          }
          // A trailing pairing word that is not a clause of its own is kept outside the range, so
          // the closing comma goes before it. This throws if it has no previous node.
          if (mark != null && pairingConjunctionPart.matches(end) && !clause.matches(end)) {
            end = Objects.requireNonNull(end.prevNode());
          }
          // If the next phrase may be wrongly attached to this clause, the clause boundary is
          // unreliable and nothing is reported.
          if (end.nextNode() != null && possiblyMisattachedPhraseStart.match(end.nextNode(), match) != null) {
            return null;
          }
          // A capitalized word in mid-sentence after a non-punctuation node points to a missing
          // period, so a dot is suggested instead of commas.
          if (missingSentenceBoundary.matches(start)) return suggestDot(match, start.neighbor(-1));
          if (missingSentenceBoundary.matches(end.nextNode())) return suggestDot(match, end);
          match = match.withTouchedNodes(wh, mark);
          PhraseCommaChange change = CommaLicense.forRange(start, end, CommaLicense.NeedCommas.around)
            .addMissingCommas(commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
          // A null change means both ends already have an acceptable separator.
          if (change == null) return null;
          match = change.highlightAndCorrect(match).withMessage(change.selectMessage(
            "Пропущена запятая перед придаточным предложением?",
            "Пропущена запятая после придаточного предложения?",
            "Пропущены запятые вокруг придаточного предложения?"));
          // When only the opening comma is missing in a preposed clause after a conjunction, " то"
          // is offered after the last word before punctuation.
          if (afterConj && change.changeAfter() == null && N.beforeHead().matches(n)) {
            Node anchor = end.skipForward(N.directlyBefore(PUNCT)::matches);
            if (anchor != null) {
              match = match
                .withCorrector(NodeCorrector.insertAfter(anchor, " то"))
                .withReportedRange(CommonPatterns.withPrevWord(anchor), end.tree());
            }
          }
          // For a range starting with "так что", the comma goes after "так", joined with any
          // closing-comma change.
          if (change.changeBefore() != null && N.inFormSequence(0, "так", "что").matches(start)) {
            match = match
              .withCorrector(NodeCorrector.insertAfter(start, ",").join(change.changeAfter()))
              .withReportedNodes(start, start.neighbor(1));
          }
          return match;
        }
        return null;
      })
      .andNot(N.withPhraseStart(or(
        N.inFormSequence(3, ComplexConjunctions.nesmotryaNaToChto),
        N.directlyAfter(N.form("смотря"))
      )).trace("смотря/несмотря"))
      .andNot(simpleCorrelative.trace("correlative construction"));
  }

  /**
   * When allowDashAfter is true, a dash is accepted as the closing separator along with commas and
   * closing marks.
   */
  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match,
                                              Node start,
                                              Node end,
                                              boolean allowDashAfter,
                                              String missingCommaBefore,
                                              String missingCommaAfter,
                                              String missingCommaAround) {
    return CommaLicense.surroundWithCommas(
      match, start, end,
      missingCommaBefore, missingCommaAfter, missingCommaAround,
      commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing
    );
  }

}
