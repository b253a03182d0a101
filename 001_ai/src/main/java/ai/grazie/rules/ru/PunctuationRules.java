package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeCache;
import java.util.List;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;

class PunctuationRules {
  static final NodePattern sentenceBoundary = N.spaceAfter().directlyBefore(CommonPatterns.capitalized)
    .andOr(NodePattern.or(CommonPatterns.closingParen, N.form("[>\\]]"))
             .directlyAfter(N.form("[.!?]").noSpaceAfter()),
           CommonPatterns.arrow,
           N.form(".*\\."));

  /**
   * Licenses are built once per tree under the key "licenses" by flattening licensedCommas over
   * every node. unmandatedComma then reads this list instead of recomputing it for each comma.
   */
  private final static TreeCache<List<CommaLicense>> licenseCache = new TreeCache<>(
    "licenses",
    t -> StreamEx.of(t.nodes()).toFlatList(PunctuationRules::licensedCommas));

  /**
   * Abbreviation or name dots followed by a space and a lowercase word do not count here, so "т.
   * е. слово" is not split.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
    RussianTreePatterns.commaOrStronger
      .andNot(FormattingIssues.abbrOrNameDot.spaceAfter().directlyBefore(CommonPatterns.lowerCase)),
    RussianTreePatterns.openingQuotations,
    N.form("[(<\\[]"),
    RussianTreePatterns.dashes,
    PunctuationRules.sentenceBoundary);

  static final NodePattern commaOrClosing = NodePattern.or(
    RussianTreePatterns.commaOrStronger,
    RussianTreePatterns.closingQuotations,
    N.form("[)>\\]]"),
    sentenceBoundary);

  private final static String prichem = "прич[её]м";
  /**
   * Phrase-initial use is rejected when its phrase has a "!" punct dependent, or when it is
   * directly followed by a comma that introduces a parataxis clause.
   */
  private final static NodePattern odnakoStart = CommonPatterns.firstChildPhrase
    .andNot(N.inPhrase(N.withDependent("punct", N.form("!"))))
    .andNot(N.directlyBefore(CommonPatterns.comma.directlyBefore(N.withHeadRelation("parataxis"))));

  private final static NodePattern startAdjoiningConjunction = N.form("и|а|но").and(CommonPatterns.firstPhrase);

  /**
   * The first argument is the index of the verbal adverb within the sequence. For example, it is 1
   * for "разгибая" in "не разгибая спины" and 2 for "глядя" in "на ночь глядя".
   */
  private final static NodePattern fixedDptPhrase = NodePattern.or(
    N.inFormSequence(0, "раскрыв", "рот"),
    N.inFormSequence(0, "очертя|сломя", "голову"),
    N.inFormSequence(0, "скрепя", "сердце"),
    N.inFormSequence(0, "засучив", "рукава"),
    N.inFormSequence(0, "спустя", "рукава"),
    N.inFormSequence(0, "сложа", "руки"),
    N.inFormSequence(0, "затаив", "дыхание"),
    N.inFormSequence(0, "повесив", "нос"),
    N.inFormSequence(0, "высунув", "язык"),
    N.inFormSequence(0, "развесив", "уши"),
    N.inFormSequence(1, "не", "разгибая", "спины"),
    N.inFormSequence(1, "не", "моргнув", "глазом"),
    N.inFormSequence(1, "не", "смыкая", "глаз"),
    N.inFormSequence(1, "не", "покладая", "рук"),
    N.inFormSequence(0, "положа", "руку", "на", "сердце"),
    N.inFormSequence(2, "на", "ночь", "глядя")
  );
  private final static NodePattern noCommaDptPhrase = NodePattern.or(N.inFormSequence(0, "хотя", "бы"),
                                                                     PunctuationRules.fixedDptPhrase);

  /**
   * Matches a comma only when no license from this tree's cached list allows it. If any license
   * allows it, the match is blocked, and the trace lists those licenses joined with "&".
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and((node, matched) -> {
    var commas = node.tree().getCached(licenseCache);
    var licensed = commas.stream().filter(c -> c.allows(node)).toList();
    if (!licensed.isEmpty()) {
      return matched.preventedBy("trace licensed commas " + StreamEx.of(licensed).joining("&"));
    }
    return matched;
  });

  private final static NodePattern allowedBeforeConj = N.form("опа");

  private final static NodePattern bareWh = NodePattern.or(RussianTreePatterns.whWord, N.form("как")).markAs("Wh");
  /**
   * Covers pairs such as "как попало" or "где угодно", with the wh word marked "Wh" and the second
   * word marked "Head".
   */
  private final static NodePattern kakPopalo = N.form("попало|угодно").markAs("Head").directlyAfter(PunctuationRules.bareWh);
  /**
   * Both "нужно" and the wh word go into the report. "нужно" must have no dependents after it, and
   * the comma before the wh word must follow a transitive verb.
   */
  private final static NodePattern whatsNeeded =
    N.form("нужно").includeIntoReport().noDependents(N.afterHead())
      .directlyAfter(PunctuationRules.bareWh.includeIntoReport()
                       .directlyAfter(CommonPatterns.comma.directlyAfter(N.pos("VB:.*:TRANS.*"))));

  private final static NodePattern whatWillBeVerb1 = NodePattern.or(N.pos("VB:(IMP|INF):TRANS.*"), N.lemma("быть"));
  private final static NodePattern whatWillBeVerb2 =
    N.inFormSequence(1, "что", "будет|должен|дают|хочешь|нравится|вздумается|нужно|надо")
      .noDependents("nsubj.*|csubj.*", N.afterHead());
  /**
   * The anchor is the second word of the sequence, so offsets count from it: in "делай, что
   * хочешь" the anchor is "хочешь", "что" is -1, the comma -2 and the verb -3.
   */
  private final static NodePattern whatWillBe = PunctuationRules.whatWillBeVerb2.withNeighbor(-2, CommonPatterns.comma)
    .withNeighbor(-3, PunctuationRules.whatWillBeVerb1);

  /**
   * The noun must follow the node marked "PT".
   */
  private final static NodePattern misparsedDetPtNoun =
    N.afterHead().pos("PT:.*").markAs("PT")
      .withHead("conj", N.withHead("det", N.pos("NN.*").after("PT")));
  private final static NodePattern ptPhraseNeedingNoCommas = NodePattern.or(
    N.beforeHead().withHeadRelation("amod|acl").withPrevSibling(N.withHeadRelation("det")),
    PunctuationRules.misparsedDetPtNoun);
  private final static String DOUBLE_PUNCTUATION = "Лишний знак препинания?";
  private final static String FIX_SPACES = "Исправить пробелы?";
  private final static String EXTRA_HYPHEN = "Лишний дефис?";
  /**
   * findWh may return null, which counts as no match, as does a wh word other than the five
   * listed.
   */
  private final static NodePattern misparsedAdverbWh = N.withHead("acl:relcl",
                                                                  N.form("мало|много").noHeadRelation("nsubj"))
    .and(cl -> {
      Node wh = RussianTreePatterns.findWh(cl);
      return wh != null && wh.hasForm("кто|что|где|куда|зачем");
    });

  private final static String BEFORE_SUBORDINATE_MSG = "Пропущена запятая перед придаточным предложением?";
  private final static String AFTER_SUBORDINATE_MSG = "Пропущена запятая после придаточного предложения?";
  private final static String AROUND_SUBORDINATE_MSG = "Пропущены запятые вокруг придаточного предложения?";

  /**
   * Pairs a "чем" clause with a "тем" mark on its head.
   */
  private final static NodePattern comparativeSubordinateClause = N.withHead("advcl",
                                                                            N.withDependent("mark",
                                                                                            N.form("чем")))
    .withDependent("mark", N.form("тем"));

  private static final NodePattern andOr = N.form("и|или");
  /**
   * Only meaningful where "Phrase2" and "FirstConj" are already marked, as inside
   * nestedCoordinatedPhrase.
   */
  private final static NodePattern withSameCcAsFirst =
    N.after("Phrase2").withDependent("cc", N.sameWordAs("FirstConj").directlyAfter(CommonPatterns.comma));

  /**
   * True when the node and its head share at least one case. A node with no cases never matches.
   */
  private final static NodePattern hasSameCaseAsHead =
    NodePattern.custom(n -> PunctuationRules.casesOn(n).stream().anyMatch(PunctuationRules.casesOn(n.head())::contains));
  /**
   * Sets the marks "Phrase2", "Phrase1", "FirstConj" and "Wh2", which the nested conditions read
   * back. withSameCcAsFirst and markedNodeMatches depend on these marks being set earlier in this
   * chain.
   */
  private final static NodePattern nestedCoordinatedPhrase =
    N.markAs("Phrase2")
      .withDependent("cc", PunctuationRules.andOr.markAs("FirstConj").beforeHead())
      .withHead("conj", N.withHeadRelation("ccomp|xcomp|obl|csubj|obj|acl|nmod")
        .markAs("Phrase1")
        .withPhraseStart(not(PunctuationRules.andOr))
        .noDependents("cc", PunctuationRules.andOr)                                                //ccomp, xcomp, csubj with 2 subjects
        .andNot(N.withHead("nmod", N.withDependent("cc", PunctuationRules.andOr))                  //at the area of jurisdiction of Rospotrebnadzor
                  .noDependents("conj", not(N.alreadyMarkedAs("Phrase2"))))
        .noDependents("conj", N.before("Phrase2").withDependent("cc"))                             //for strength, braveness and fatal blows for Russia
        .noDependents("advmod", N.afterHead()                                                      //there is also said what kind of people may be included in the register and how information gets in it
                        .before("Phrase2").withDependent("nsubj").and(RussianTreePatterns.whPhrase)
                        .trace("misparsed wh-clause"))
        .noDependents("appos", N.before("FirstConj"))                                              //ccomp that has first and second members
        .noDependents("conj", PunctuationRules.withSameCcAsFirst)
        .andNot(N.sameWordAs("Phrase2").withOnlyDependents(                                        //two amod become coordinated after one's removed, for example, in "заключительная морская репетиция и церемония награждения"
          N.withHeadRelation("conj").andNot(N.withPrevSibling(N.withHeadRelation("conj"))))))
      .noDependents("conj", PunctuationRules.withSameCcAsFirst)                                    //like in "Угол между ними должен быть нечетным кратным 90° и не равняться 180°"
      .andOr(
        RussianTreePatterns.infinitive.withHead(RussianTreePatterns.infinitive                     //only if there are two infinitives
                                                  .andNot(N.withHead(N.withDependent("obj|obl",
                                                                                     N.withDependent("cc",
                                                                                                     PunctuationRules.andOr.beforeHead())
                                                                       .before("Phrase2")
                                                                       .trace("и...и... at predicate level")                  //or at predicate level
                                                  )))),
        N.withDependent("case").withHead(N.withDependent("case")),                                 //like "по непоколебимой вере и глубочайшему убеждению"
        N.pos("NN.*").noDependents("case").and(PunctuationRules.hasSameCaseAsHead)
          .withHead(N.pos("NN.*"))                                                                 //but "по трубке и папиросам" should stay non-separated
          .andNot(N.withDependent("cc").and(N.markedNodeMatches("Phrase1", N.withDependent("cc")))),
        //with verbs like "рекомендовать", "уложить" both nouns and PTs behave like objects, they can become coordinated
        N.pos("PT.*"),
        RussianTreePatterns.clause.withDependent("nsubj.*")
          .withHead(N.withDependent("nsubj.*").andNot(N.inPhrase(N.pos("ADV|ADJ.*")))) //like "Наблюдая за этим с умеренной тревогой и верил"
          .noDependents("cc"))                                                                     //coordinated verb phrases are usually separated by comma
      .andOr(
        //additional constraint, hopefully covers most cases
        //but then we lose "с кем и на каких условиях"
        N.withDependent(".*", RussianTreePatterns.whWord.markAs("Wh2")).withHead(N.withDependent(".*", NodePattern.custom((n, matched) ->
            n.lowForm().equals(matched.getMarkedNode("Wh2").lowForm())
              ? matched
              : null
        ))),
        //like `и там ... и здесь ...`
        N.noDependents(RussianTreePatterns.whWord));

  private final static NodePattern withKakMark = N.withDependent("case|mark|cc", N.form("как").beforeHead().markAs("Kak"));
  private final static NodePattern withTakLike = N.withDependent("det|advmod", N.lemma("тот|так|такой"));
  /**
   * "как" plus a noun matching Case.V.posPattern, attached to a verb. Neither the verb nor its
   * object may carry тот/так/такой, the noun may have no "и" and no subject.
   */
  private final static NodePattern qualityKak = PunctuationRules.withKakMark.afterHead().pos("NN.*").and(Case.V.posPattern)
    .withHead("obl|advcl", N.pos("VB.*").andNot(PunctuationRules.withTakLike).withDependent("obj", not(PunctuationRules.withTakLike)))
    .noDependents("advmod|cc", N.form("и"))
    .noDependents("nsubj");

  /**
   * Requires a conj dependent introduced by "так и".
   */
  private final static NodePattern kakTakI = PunctuationRules.withKakMark.afterHead().pos("NN.*").withHead("obl|advcl", N.pos("VB.*"))
    .withDependent("conj", N.withDependent("cc", N.inFormSequence(0, "так", "и")));

  private static final String SUBJ_PRED_COMMA_MSG = "Запятая между подлежащим и сказуемым не нужна";
  private static final String SUBJ_KAK_PRED_MSG =
    "Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире";
  private static final String KAK_QUALITY_MSG = "Обороты с союзом «как» в значении «в качестве» не выделяются запятыми";
  /**
   * The comma must sit directly before "как", with the modifier right before the comma.
   * "точь-в-точь" is five tokens (positions -6 to -2), so its first token is at -6.
   */
  private final static NodePattern modifiedKak = N.form("как").withNeighbor(-1, CommonPatterns.comma).andOr(
    N.withNeighbor(-2,
                   N.markAs("Prev")
                     .form("не|совсем|совершенно|почти|вроде|именно|просто")
                     .withHeadRelation("advmod")),
    N.withNeighbor(-6,
                   N.inFormSequence(0, "точь", "-", "в", "-", "точь").markAs("Prev")));

}
