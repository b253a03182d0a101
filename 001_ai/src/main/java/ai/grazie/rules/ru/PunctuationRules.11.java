package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import java.util.List;
import java.util.Objects;

class PunctuationRules {

  /**
   * Removes commas at both ends of the span from surroundingPhraseStart(start) to the end of the
   * start node's phrase.
   */
  static final NodePattern removeSurroundingCommas = NodePattern.custom((start, m) ->
    removeCommas(m, surroundingPhraseStart(start), start.phraseEnd()));

  private static NodePattern excessiveComma() {
    // The corrector deletes this comma and licenses a comma before the previous node instead, so
    // the comma moves in front of the emphasis word.
    NodePattern emphasizedConjComma = CommonPatterns.comma
      .directlyBefore(NodePattern.N.form("чтобы?|когда|если"))
      .directlyAfter(RussianTreePatterns.emphasis)
      .reportEverythingTouched()
      .message("Лишняя запятая между усилительным словом и союзом?")
      .and((comma, m) -> m.withCorrector(NodeCorrector.replace(comma, "")
        .join(CommaLicense.addCommaBefore(comma.prevNode(), commaOrOpening))));

    // Marked "NeVvod" so the final andNot can look for a comma after the phrase. The match is
    // dropped when the phrase stands before a clause head that follows its own head and has no
    // comma between it and the phrase.
    NodePattern nonIntroPhrase = NodePattern.or(
      NodePattern.or(kakPopalo, NodePattern.N.directlyBefore(kakPopalo)).reportEverythingTouched(ReportingKind.Hover).withHeadRelation("advmod|acl.*").message("Выражение «$Wh $Head» — цельное по смыслу, запятыми не обособляется"),
      whatsNeeded.message("Неделимое сочетание «$Wh нужно» запятыми не обособляется"),
      whatWillBe.withNeighbor(-3, NodePattern.N.markAs("Verb1")).message("Фразеологизм «$Verb1 что $_» не обособляется"),
      NodePattern.N.withHeadRelation("obl")
        .withDependent("case", NodePattern.N.inFormSequence(0, "в", "связи", "с"))
        .message("Выражение «в связи с...» — не вводное, запятыми не выделяется"),
      NodePattern.or(
        NodePattern.N.inFormSequence(1, "в", "основном").withHead("obl|parataxis", NodePattern.N.pos("VB.*")).message("Выражение «в основном» — не вводное, запятыми не выделяется"),
        NodePattern.N.form("результате|действительности|итоге|особенности|остальном").withDependent("case", NodePattern.N.form("во?")).message("Выражение «в $_» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(2, "во?", ".*[ое]м", "случае").markAs("Case").andOr(
          NodePattern.N.withHead("parataxis|obl", NodePattern.or(
            RussianTreePatterns.finiteVerb,
            NodePattern.N.pos("ADJ:Short.*|PT_Short.*"),
            NodePattern.N.withDependent("nsubj", NodePattern.N.after("Case")))),
          NodePattern.N.withNeighbor(-2, NodePattern.N.withHeadRelation("cc"))
        ).withNeighbor(-2, NodePattern.N.markAs("Prep")).withNeighbor(-1, NodePattern.N.markAs("Adj")).message("Выражение «$Prep $Adj $_» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(0, "во?", ".*ую", "очередь", ",").withNeighbor(1, NodePattern.N.markAs("Adj")).message("Выражение «$_ $Adj очередь» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(0, "вместе", "с", "тем").message("Выражение «вместе с тем» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(1, "в", "большинстве", "сво[её]м").message("Выражение «в большинстве своём» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(1, "при", "этом").withHead("obl|parataxis", RussianTreePatterns.clause).message("Выражение «при этом» — не вводное, запятыми не выделяется"),
        NodePattern.N.form("вроде").withHeadRelation("parataxis").message("Слово «вроде» — не вводное, запятыми не выделяется"),
        NodePattern.N.form("прич[её]м|аналогично|буквально|сперва|сначала").message("Слово «$_» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(0, "тем", "не", "менее").message("Выражение «тем не менее» — не вводное, запятыми не выделяется"),
        NodePattern.N.form("также|вдобавок|вдруг|однажды").withOnlyDependents(NodePattern.PUNCT).message("Слово «$_» — не вводное, запятыми не выделяется"),
        NodePattern.N.withDependent("case", NodePattern.N.form("на")).andOr(NodePattern.N.form("случай").withHeadRelation("parataxis"), NodePattern.N.form("момент")).message("Выражение «на какой-либо $_» — не вводное, запятыми не выделяется"),

        NodePattern.N.form("однако").and(odnakoStart).message("Слово «однако» в начале фразы обычно несёт смысл «но» и запятыми не выделяется"),
        NodePattern.N.inFormSequence(2, "по", "-", "прежнему").message("Слово «по-прежнему» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(0, "почему", "-", "то").message("Слово «почему-то» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(1, "по", "совместительству").message("Выражение «по совместительству» — не вводное, запятыми не выделяется"),
        toJest.message("Союз «то есть» запятыми не выделяется"),
        NodePattern.N.inFormSequence(3, "в", "то", "же", "время").message("Выражение «в то же время» — не вводное, запятыми не выделяется"),
        NodePattern.N.inFormSequence(1, "с", "течением", "времени").message("Выражение «с течением времени» — не вводное, запятыми не выделяется")
        )
        .markAs("NeVvod")
        .andNot(
          NodePattern.N.beforeHead().withHead(
            RussianTreePatterns.clause
              .noHeadRelation("xcomp")
              .afterHead()
              .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
              .andNot(NodePattern.N.after(CommonPatterns.comma.after("NeVvod"))))
        ));

    // Removes commas from the start token through neighbor(2), which covers the three tokens
    // "всё", "-", "таки".
    NodePattern nonIntroExact = NodePattern.N.inFormSequence(0, "вс[её]", "-", "таки")
      .message("Слово «всё-таки» — не вводное, запятыми не выделяется")
      .and((start, m) -> removeCommas(m, start, start.neighbor(2)));

    // Matches a single comma between a subject phrase and its finite verb, or the verb linked to
    // it by cop or aux. Two cases are skipped: a wh-word before the comma together with a question
    // mark, and "мочь" with an obl before it.
    NodePattern subjVerb = NodePattern.N
      .directlyBefore(NodePattern.N.inPhrase(
        NodePattern.N.pos("VB:(Real|Past|Fut).*").markAs("Verb")
      ))
      .and(NodePattern.markedNodeMatches("Verb",
          NodePattern.N.after("Comma").andNot(NodePattern.N
              .withDependent(".*", RussianTreePatterns.whWord.before("Comma"))
              .withDependent("punct", NodePattern.N.form(".*\\?.*"))
              .trace("поезда как, ходят?"))
              .andNot(NodePattern.N
                  .lemma("мочь")
                .withDependent("obl", NodePattern.N.beforeHead()).trace("может быть subjectless"))
      ))
      .directlyAfter(NodePattern.N.inPhrase(
        NodePattern.N.before("Comma").withHead("nsubj.*", NodePattern.or(
          NodePattern.N.alreadyMarkedAs("Verb"),
          NodePattern.N.withDependent("cop|aux.*", NodePattern.N.alreadyMarkedAs("Verb")))
        ).withPhraseEnd(NodePattern.not(NodePattern.N.after("Comma")))
          .reportRangeTo("Comma", ReportingKind.Hover)
          // only a single comma may stand between the subject and the verb
          .and((start, m) ->
            start.nextUntil(m.getMarkedNode("Verb")).filter(CommonPatterns.comma::matches).count() == 1 ? m : null)
          .noDependents("appos", CommonPatterns.phraseStartsWithComma)))
      .and(CommonPatterns.reportWithPrevWord).message("Запятая между подлежащим и сказуемым не нужна");

    // Comma between an object or det phrase and its PRDC head. It is not reported when the object
    // phrase has a punct dependent directly before a discourse word.
    NodePattern objPred = NodePattern.N
      .directlyBefore(NodePattern.N.inPhrase(
          NodePattern.N.pos("PRDC").markAs("Predicate").after("Comma")))
      .directlyAfter(NodePattern.N
          .includeIntoReport()
          .inPhrase(Case.V.posPattern.before("Comma").withHead("det|obj", NodePattern.N.alreadyMarkedAs(
              "Predicate"))))
      .andNot(NodePattern.N
        .directlyAfter(NodePattern.N.inPhrase(
          NodePattern.N.withDependent("punct", NodePattern.N.directlyBefore(
            NodePattern.N.withHeadRelation("discourse"))))))
      .message("Лишняя запятая после дополнения?");

    // Comma before an infinitive xcomp whose head stands before the comma and has no obl after it.
    // The infinitive must not directly precede "ли" or "ль", nor have a conj introduced by a
    // preceding "или".
    NodePattern xcomp = NodePattern.N
      .directlyBefore(RussianTreePatterns.infinitive
          .withHead("xcomp", NodePattern.N
            .before("Comma")
            .noDependents("obl", NodePattern.N.afterHead()))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("л[иь]")))
          .noDependents("conj", NodePattern.N.withDependent(
              "cc", NodePattern.N.form("или").beforeHead()))
          .includeIntoReport(ReportingKind.Hover))
      .and(CommonPatterns.reportWithPrevWord).message("Запятая перед глаголом-дополнением не нужна?");

    NodePattern xcompVerbNsubj = NodePattern.N
      .directlyAfter(NodePattern.N.includeIntoReport()
        .inPhrase(xcompLike.before("Comma")))
      .message("Лишняя запятая после глагола-дополнения?");

    NodePattern misparsedArg = NodePattern.N
      .directlyBefore(NodePattern.N
          .withHead("case", NodePattern.N.withHead("obl", NodePattern.N.before("Comma"))
              .includeIntoReport(ReportingKind.Hover)
              .and(obl -> {
                // The obl node was matched through withHead, so it has a head; a null here throws
                // instead of quietly skipping the match.
                Node verb = Objects.requireNonNull(obl.head());
                List<Valence> valences = RussianValences.get(verb);
                // Matches only if the verb has at least one valence and every one of them accepts
                // this obl as an argument. An empty valence list never matches, so verbs with no
                // valence data are never reported.
                return !valences.isEmpty() && valences.stream().allMatch(as -> as.recognizesArgument(obl));
              })))
      .and(CommonPatterns.reportWithPrevWord).message("Запятая перед косвенным дополнением не нужна?");

    NodePattern numRelcl = NodePattern.N
      .directlyBefore(NodePattern.N
          .inPhrase(misparsedAdverbWh.after("Comma").withHead(
            NodePattern.N.directlyBefore("Comma").includeIntoReport())))
      .message("Лишняя запятая?");

    // The comma is marked "Comma" so the patterns below can refer to it. A comma directly before a
    // non-introductory phrase is left to the nonIntroPhrase branch, which removes the commas on
    // both sides of that phrase.
    return NodePattern.or(
      unmandatedComma.includeIntoReport().markAs("Comma")
        .andOr(
          subjVerb,
          objPred,
          xcompVerbNsubj,
          xcomp,
          leadingOblCommas(),
          misparsedArg,
          numRelcl
        )
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(nonIntroPhrase)))
        .correct(NodeCorrector.replace("")),

      emphasizedConjComma,

      nonIntroPhrase.and(removeSurroundingCommas),
      nonIntroExact
    );
  }

  /**
   * An infinitive before its csubj or xcomp head, where that head has a subject after it.
   */
  static final NodePattern xcompLike = NodePattern.N
    .pos("VB:INF.*").beforeHead().withHead(
      "csubj.*|xcomp",
      NodePattern.N.withDependent("nsubj.*", NodePattern.N.afterHead())
    );

  /**
   * Marked "Head" so messages can quote it as $Head.
   */
  private static final NodePattern kakPopalo = NodePattern.N.form("попало|угодно").markAs(
    "Head").directlyAfter(bareWh);
  /**
   * Expects a comma two tokens back and the first verb three tokens back.
   */
  private static final NodePattern whatWillBe = whatWillBeVerb2.withNeighbor(-2,
    CommonPatterns.comma
  ).withNeighbor(-3, whatWillBeVerb1);

  private static final NodePattern toJest = NodePattern.N.inFormSequence(1, "то", "есть");
  /**
   * "однако" counts as clause-initial only in the first child phrase, not in a phrase ending with
   * "!", and not when a comma follows it before a parataxis.
   */
  private static final NodePattern odnakoStart =
    CommonPatterns.firstChildPhrase
    .andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("punct", NodePattern.N.form("!"))))
    .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.withHeadRelation("parataxis"))));

}
