package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.ru.RussianTreePatterns.aNo;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.dashes;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;

class PunctuationRules {

  /**
   * Treats «однако» as opening the clause when it heads the first child phrase, unless that phrase
   * has a «!» dependent or is directly followed by a comma and a parataxis. Such uses get no comma
   * license below.
   */
  private static final NodePattern odnakoStart =
  CommonPatterns.firstChildPhrase.andNot(
    N.inPhrase(N.withDependent("punct", N.form("!"))))
    .andNot(N.directlyBefore(comma.directlyBefore(N.withHeadRelation("parataxis"))));

  /**
   * Only a sentence-initial «и», «а» or «но» counts, so a mid-sentence conjunction is never pulled
   * into the phrase.
   */
  private static final NodePattern startAdjoiningConjunction = N.form("и|а|но")
       .and(CommonPatterns.firstPhrase);
  private static final NodePattern noCommaDptPhrase = NodePattern.or(
    N.inFormSequence(0, "хотя", "бы"), fixedDptPhrase
  );
  private static final NodePattern allowedBeforeConj = N.form("опа");

  /**
   * Matches «попало» or «угодно» right after a bare wh-word. Its clause is excluded from the
   * advcl/acl comma license.
   */
  private static final NodePattern kakPopalo =
    N.form("попало|угодно").markAs("Head")
    .directlyAfter(bareWh);
  /**
   * Offsets are relative to the matched verb: a comma two tokens back and the first verb three
   * tokens back.
   */
  private static final NodePattern whatWillBe = whatWillBeVerb2
    .withNeighbor(-2, comma)
    .withNeighbor(-3, whatWillBeVerb1);

  /**
   * A participle after its head, parsed as a conj of a word whose det dependent is a noun placed
   * after the participle.
   */
  private static final NodePattern misparsedDetPtNoun = N.afterHead()
    .pos("PT:.*").markAs("PT")
    .withHead("conj", N.withHead("det", N.pos("NN.*").after("PT")));
  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(
    N.beforeHead().withHeadRelation("amod|acl").withPrevSibling(N.withHeadRelation("det")),
    misparsedDetPtNoun
  );

  /**
   * A «тем» clause with a «чем» advcl dependent. The correlative pair does not license commas
   * around the subordinate clause.
   */
  private static final NodePattern comparativeSubordinateClause =
    N.withHead("advcl", N.withDependent("mark", N.form("чем")))
      .withDependent("mark", N.form("тем"));

  private static final NodePattern andOr = N.form("и|или");
  private static final NodePattern withKakMark = N.withDependent("case|mark|cc", N.form("как").beforeHead().markAs("Kak"));
  /**
   * A noun introduced by «как» and attached to a verb, whose conj carries «так и».
   */
  private static final NodePattern kakTakI =
    withKakMark.afterHead().pos("NN.*").withHead("obl|advcl", N.pos("VB.*")).withDependent("conj",
    N.withDependent("cc", N.inFormSequence(0, "так", "и")));

  /**
   * Index 1 means the matched node is «есть», so the phrase start is moved back one more node to
   * «то».
   */
  private static final NodePattern toJest = N.inFormSequence(1, "то", "есть");

  /**
   * Widens the phrase start so that removed or inserted commas sit before a leading conjunction,
   * «ну» or «то есть».
   */
  private static Node surroundingPhraseStart(Node node) {
    Node start = node.phraseStart();
    Node prev = start.prevNode();
    // A punctuation start is never widened.
    if (prev != null && !PUNCT.matches(start)
        && (node.hasHeadRelation("advcl|csubj") && prev.hasForm("[аи]")
            || startAdjoiningConjunction.matches(prev))) {
      start = prev;
      // Refreshes prev so the «ну» check below looks before the absorbed conjunction, as in «ну
      // а».
      prev = start.prevNode();
    }

    if (prev != null && prev.hasForm("ну")) start = prev;
    else if (toJest.matches(prev)) start = prev.prevNode();

    return start;
  }

  /**
   * The custom matcher yields null when no comma change applies, so the pattern then does not
   * match.
   */
  static final NodePattern removeSurroundingCommas =
    NodePattern.custom((NodeMatcher) (node, match) -> removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

  private static NodeMatch removeCommas(NodeMatch match, @NotNull Node start, @NotNull Node end) {
    PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(start, end, unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  /**
   * Only animate nouns count as vocatives, and not after «вон» or when the phrase ends with a
   * dash.
   */
  private static NodePattern vocativeComma() {
    return N.withHead("vocative", N)
      .pos("NN:.*").noPos("NN:Inanim.*")
      .noDependents("appos|conj", N.pos("PNN.*"))
      .andNot(N.directlyAfter(N.form("вон")))
      .withPhraseEnd(NodePattern.not(dashes))
      .and((NodeMatcher) (node, match) -> {
        return surroundWithCommas(match, surroundingPhraseStart(node), node.phraseEnd(),
               false,
                   "Пропущена запятая перед обращением?",
                   "Пропущена запятая после обращения?",
                   "Пропущены запятые при обращении?");
        });
  }

  /**
   * Only the first of «а»/«но» in a coordinated pair. The preceding token must be a word that is
   * not a sentence boundary, not «опа» and not a dependent placed before its head.
   */
  private static NodePattern conjunctionComma() {
    return aNo.includeIntoReport()
      .withHead("cc", N.withHead("conj", N.pos(".*")))
      .directlyAfter(
        NodePattern.not(PUNCT).andNot(sentenceBoundary).andNot(allowedBeforeConj).andNot(N.beforeHead())
          .includeIntoReport())
      .correct(NodeCorrector.insertAfterPrevious(","))
      .message("Пропущена запятая перед союзом «$_»?");
  }


  private static final NodePattern clarifyingPhrase = NodePattern.or(
    N.withHeadRelation("obl").andNot(withKakMark).withPrevSibling(N.withHeadRelation("obl")).withPhraseEnd(comma)
      .andOr(N.beforeHead().withPrevSibling(N.beforeHead()), N.afterHead().withPrevSibling(N.afterHead())),
    N.afterHead().withHead("obl", N.withDependent("advmod"))
      .and(CommonPatterns.phraseStartsWithComma)
      .andNot(withKakMark)
      .noDependents(NodePattern.or(andOr, N.form("также"))),
    N.afterHead().withHeadRelation("advmod").withDependent("obl"),
    N.afterHead().withHeadRelation("parataxis")
      .withDependent("mark", N.inFormSequence(0, "то", "есть")));

  private static final NodePattern interjection = N.pos("INTERJECTION").noPos("PARENTHESIS|CONJ");

  // These contexts indicate that a comma is needed around some phrase
  private static final NodePattern licenseCommasAround = NodePattern.or(
    N.pos("DPT:.*").andNot(noCommaDptPhrase),
    N.withDependent("cop", N.pos("DPT:.*")),
    clarifyingPhrase,
    N.withDependent("case", N.form("несмотря|согласно|вопреки|помимо|кроме|подобно")),
    N.withDependent("cc", N.form("прич[её]м")),
    N.withHeadRelation("advmod")
      .andOr(
        N.withDependent("advmod", N.form("хоть")),
        N.withNextSibling(
          withKakMark.withHeadRelation("obl"))
      ),
    N.inFormSequence(0, "вкупе", "с"),
    N.form("случа(е|ях)").withDependent("case", N.form("в")).withDependent("nmod", Case.R.posPattern)
      .andNot(CommonPatterns.firstPhrase),
    N.form("стороны")
      .withDependent("case", N.form("с"))
      .withDependent("amod|nummod", NodePattern.or(
        N.form("одной|другой"), N.pos("Ord.*")
      )),
    N.withDependent("case", N.form("кроме"))
      .withHead("nmod", N.lemma("никто|ничто")),
    N.form("вдобавок").withDependent("obl"),

    N.form("однако").andNot(odnakoStart),
    N.withDependent("parataxis", N.form("вернее")),
    N.withHeadRelation("parataxis").andOr(
      clause,
      N.pos("PRDC"),
      N.withDependent("case", N.inFormSequence(0, "в", "отличие", "от")),
      N.withDependent("obl", N.form("особенно")),
      N.withDependent("parataxis|advmod", N.form("например")),
      N.lemma("увер[ия]ть"),
      N.form("прежде|раньше").withDependent("mark", N.form("как")),
      interjection),
    whPhrase.withHeadRelation("csubj|obl")
      .andNot(qualityKak).andNot(kakIdiom).andNot(kakTakI)
       .noDependents(modifiedKak),

    N.pos("NN.*").withHead("appos", N.pos("NN.*")).withDependent(".*"),
    N.pos("ADJ:Posit.*").markAs("Adj").withDependent(".*").withHead("amod", N.before("Adj")),
    N.withHeadRelation("advcl|acl.*|ccomp|flat:foreign")
      .andNot(whatWillBe).andNot(whatsNeeded).andNot(misparsedAdverbWh).andNot(fixedDptPhrase)
      .andNot(ptPhraseNeedingNoCommas)
      .andNot(qualityKak).andNot(kakIdiom).andNot(kakTakI).andNot(kakPopalo)
      .andNot(comparativeSubordinateClause),
    N.withHeadRelation("nmod").withDependent("advmod", N.form("даже")),
    N.withHeadRelation("det").lemma("такой").directlyBefore(N.form("как")),
    N.withHeadRelation("vocative").trace("vocative comma licensing"),
    N.withHeadRelation("conj").andOr(
      N.withDependent("nmod", N.inFormSequence(2, "в", "том", "числе")),
      CommonPatterns.possiblySkipDown("obl", N.withDependent("advmod", N.form("только"))),
      N.withHead(N.pos("ADV")),
      N.pos("ADJ:Short:Neut").withOnlyDependents(NodePattern.or(NodePattern.PUNCT, N.form("но"))),
      N.withDependent("advmod", N.inFormSequence(1, "но|а", "не"))
    ),
    N.withHeadRelation("amod").andOr(
      N.withPrevSibling(N.withHeadRelation("det")),
      N.pos("PT.*").afterHead()
    ),
    N.withHeadRelation("discourse").andOr(
      N.form("нет?"), N.noPos(), interjection),
    N.inFormSequence(0, "наконец", "-", "то"),
    N.inFormSequence(1, "по", "сути")
  );

  // These contexts indicate that a comma is allowed before the phrase, but not necessarily nor after it
  private static final NodePattern licenseCommasBefore = NodePattern.or(
    aNo,
    N.afterHead().withHeadRelation("conj|parataxis")
      .andNot(
        N.withHead("conj", ROOT.inFormSequence(2, "как", "на", "подбор")).withOnlyDependents(PUNCT)
      ).andNot(whatsNeeded)
      .andNot(whatWillBe)
      .andNot(misparsedDetPtNoun)
      .andNot(nestedCoordinatedPhrase)
      .andNot(noCommaDptPhrase)
  );

  /**
   * Introductory licenses come first. One phrase may also receive both an "around" and a "before"
   * license.
   */
  private static List<CommaLicense> licensedCommas(Node start) {
    List<CommaLicense> result = new ArrayList<>(IntroductoryConstructions.analyze(start));
    if (licenseCommasAround.matches(start)) result.add(CommaLicense.forPhrase(start, CommaLicense.NeedCommas.around));
    if (licenseCommasBefore.matches(start)) result.add(CommaLicense.forPhrase(start, CommaLicense.NeedCommas.before));
    return result;
  }

}
