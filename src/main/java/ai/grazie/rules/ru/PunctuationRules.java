/*
 * Defines the Russian punctuation checks as dependency-tree node patterns, and bundles them into
 * rule lists that other code loads. Checks for missing commas end in surroundWithCommas, which
 * hands a span to CommaLicense. CommaLicense accepts commaOrOpening before the span and
 * commaOrClosing after it as boundaries that already exist. Checks for excess commas rest on
 * unmandatedComma, which reads a per-tree cache of licences that licensedCommas builds from
 * introductory constructions and the licenseCommasAround and licenseCommasBefore contexts.
 * Sub-patterns share state inside one match through named marks such as "Comma", "Obl" or "Kak",
 * so a node must be marked before alreadyMarkedAs, before or after refer to it. Most rules build
 * their patterns lazily through suppliers.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TreeCache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.arithmetics;
import static ai.grazie.rules.common.CommonPatterns.ascendingRange;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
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
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.PairedPunctuation.smileyParen;
import static ai.grazie.rules.ru.ComplexConjunctions.withComma;
import static ai.grazie.rules.ru.GrammarRules.aclAfterHead;
import static ai.grazie.rules.ru.GrammarRules.finiteTsa;
import static ai.grazie.rules.ru.RussianTreePatterns.aNo;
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

/**
 * Holds only static patterns, message strings and factory methods. The static fields build on each
 * other, so a field may only use fields declared above it at class-initialisation time; lambdas
 * that run during matching may use any field.
 */
class PunctuationRules {
  /**
   * A token ends a sentence when a space follows it, the next word is capitalized, and the token
   * is a closing paren, '>' or ']' right after '.', '!' or '?', or is an arrow, or has a form
   * ending in a dot. For example, in "сказал. Потом" the "." matches ".*\." and is followed by a
   * space and a capitalized word.
   */
  static final NodePattern sentenceBoundary = N.spaceAfter().directlyBefore(CommonPatterns.capitalized)
    .andOr(NodePattern.or(CommonPatterns.closingParen, N.form("[>\\]]"))
             .directlyAfter(N.form("[.!?]").noSpaceAfter()),
           CommonPatterns.arrow,
           N.form(".*\\."));

  /**
   * Computes the licences for every node of a tree once and stores the flattened list in the tree
   * under "licenses". unmandatedComma can then test each comma against that list instead of
   * re-running licensedCommas per comma. The lambda first runs at match time, so licensedCommas
   * can use patterns declared further down.
   */
  private final static TreeCache<List<CommaLicense>> licenseCache = new TreeCache<>(
    "licenses",
    t -> StreamEx.of(t.nodes()).toFlatList(PunctuationRules::licensedCommas));

  /**
   * Tokens that count as an existing left boundary of a phrase, so no comma has to be inserted
   * before it. An abbreviation or name dot followed by a space and a lowercase word is left out,
   * because such a dot does not end a clause.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
    RussianTreePatterns.commaOrStronger
      .andNot(FormattingIssues.abbrOrNameDot.spaceAfter().directlyBefore(CommonPatterns.lowerCase)),
    RussianTreePatterns.openingQuotations,
    N.form("[(<\\[]"),
    RussianTreePatterns.dashes,
    PunctuationRules.sentenceBoundary);

  /**
   * The right-hand counterpart of commaOrOpening: a comma or stronger mark, closing quotes, a
   * closing bracket, or a sentence boundary.
   */
  static final NodePattern commaOrClosing = NodePattern.or(
    RussianTreePatterns.commaOrStronger,
    RussianTreePatterns.closingQuotations,
    N.form("[)>\\]]"),
    sentenceBoundary);

  /**
   * The bracketed class accepts both the е and ё spellings.
   */
  private final static String prichem = "прич[её]м";
  /**
   * «однако» as the first child phrase, when its phrase carries no "!" and it is not followed by a
   * comma that introduces a parataxis. In that position it reads as «но»: licenseCommasAround
   * excludes it, and excessiveComma reports commas around it.
   */
  private final static NodePattern odnakoStart = CommonPatterns.firstChildPhrase
    .andNot(N.inPhrase(N.withDependent("punct", N.form("!"))))
    .andNot(N.directlyBefore(CommonPatterns.comma.directlyBefore(N.withHeadRelation("parataxis"))));

  /**
   * Lets surroundingPhraseStart pull a leading «и», «а» or «но» into the span that commas go
   * around.
   */
  private final static NodePattern startAdjoiningConjunction = N.form("и|а|но").and(CommonPatterns.firstPhrase);

  /**
   * Idioms built on an adverbial participle. The first argument of inFormSequence picks which word
   * of the sequence the matched node is, so each entry anchors on the participle. For example,
   * index 1 in «не разгибая спины» is «разгибая», and index 2 in «на ночь глядя» is «глядя».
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
  /**
   * Adds «хотя бы» to the participle idioms. Participle phrases matching this get neither a comma
   * licence nor a missing-comma report.
   */
  private final static NodePattern noCommaDptPhrase = NodePattern.or(N.inFormSequence(0, "хотя", "бы"),
                                                                     PunctuationRules.fixedDptPhrase);

  /**
   * Matches a comma that no licence in the tree's cache allows. If any licence allows it, the
   * match is prevented, and the trace names every licence joined with "&" so the reason shows in
   * debugging. Only these commas are candidates for removal in the excessive-comma checks.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and((node, matched) -> {
    var commas = node.tree().getCached(licenseCache);
    var licensed = commas.stream().filter(c -> c.allows(node)).toList();
    if (!licensed.isEmpty()) {
      return matched.preventedBy("trace licensed commas " + StreamEx.of(licensed).joining("&"));
    }
    return matched;
  });

  /**
   * A word skipped when looking for the token before a conjunction. conjunctionComma does not
   * insert a comma after it.
   */
  private final static NodePattern allowedBeforeConj = N.form("опа");

  /**
   * A wh-word or «как», marked "Wh" so messages can quote it as $Wh.
   */
  private final static NodePattern bareWh = NodePattern.or(RussianTreePatterns.whWord, N.form("как")).markAs("Wh");
  /**
   * «попало» or «угодно» right after a bare wh-word, as in «как попало» or «кто угодно». It is
   * marked "Head", and the pair is treated as one unit that commas must not split.
   */
  private final static NodePattern kakPopalo = N.form("попало|угодно").markAs("Head").directlyAfter(PunctuationRules.bareWh);
  /**
   * «нужно» with nothing attached after it, right after a wh-word that follows a comma after a
   * transitive verb, as in «сделал, что нужно». The wh-word and «нужно» are both included in the
   * report.
   */
  private final static NodePattern whatsNeeded =
    N.form("нужно").includeIntoReport().noDependents(N.afterHead())
      .directlyAfter(PunctuationRules.bareWh.includeIntoReport()
                       .directlyAfter(CommonPatterns.comma.directlyAfter(N.pos("VB:.*:TRANS.*"))));

  /**
   * The verb that starts the «делай, что хочешь» idiom: a transitive imperative or infinitive, or
   * any form of «быть».
   */
  private final static NodePattern whatWillBeVerb1 = NodePattern.or(N.pos("VB:(IMP|INF):TRANS.*"), N.lemma("быть"));
  /**
   * Anchors on the second word of «что будет», «что хочешь» and so on, which must have no subject
   * after it. The index 1 makes that second word the matched node.
   */
  private final static NodePattern whatWillBeVerb2 =
    N.inFormSequence(1, "что", "будет|должен|дают|хочешь|нравится|вздумается|нужно|надо")
      .noDependents("nsubj.*|csubj.*", N.afterHead());
  /**
   * Counted from that anchor, neighbour -1 is «что», -2 must be a comma and -3 the first verb. In
   * «делай, что хочешь» the anchor is «хочешь», with -2 the comma and -3 «делай».
   */
  private final static NodePattern whatWillBe = PunctuationRules.whatWillBeVerb2.withNeighbor(-2, CommonPatterns.comma)
    .withNeighbor(-3, PunctuationRules.whatWillBeVerb1);

  /**
   * A participle placed after its head and attached as a conj to a word that is itself the det of
   * a noun coming after the participle (marked "PT"). It is excluded from the before-phrase
   * licences.
   */
  private final static NodePattern misparsedDetPtNoun =
    N.afterHead().pos("PT:.*").markAs("PT")
      .withHead("conj", N.withHead("det", N.pos("NN.*").after("PT")));
  /**
   * A participle or adjective phrase placed before its head, with a determiner sibling before it,
   * or the det-participle structure above. Commas around such a phrase are removed rather than
   * required.
   */
  private final static NodePattern ptPhraseNeedingNoCommas = NodePattern.or(
    N.beforeHead().withHeadRelation("amod|acl").withPrevSibling(N.withHeadRelation("det")),
    PunctuationRules.misparsedDetPtNoun);
  private final static String DOUBLE_PUNCTUATION = "Лишний знак препинания?";
  private final static String FIX_SPACES = "Исправить пробелы?";
  private final static String EXTRA_HYPHEN = "Лишний дефис?";
  /**
   * A relative clause under «мало» or «много» (not as their subject) whose wh-word is «кто»,
   * «что», «где», «куда» or «зачем», as in «много кто знает». Such a clause gets no comma licence,
   * and numRelcl reports a comma before it.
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
   * A clause with the mark «тем» that attaches as advcl under a clause marked «чем», as in «Чем
   * больше читаешь, тем больше знаешь». comparativeSubordinationComma sets off the «тем» part, and
   * licenseCommasAround excludes it.
   */
  private final static NodePattern comparativeSubordinateClause = N.withHead("advcl",
                                                                            N.withDependent("mark",
                                                                                            N.form("чем")))
    .withDependent("mark", N.form("тем"));

  /**
   * A field named andOr that matches «и» or «или»; it is not the NodePattern.andOr combinator.
   */
  private static final NodePattern andOr = N.form("и|или");
  /**
   * A later conjunct after Phrase2 whose cc is the same word as FirstConj and stands right after a
   * comma. This is the repeated «и X, и Y» series, where commas are needed.
   */
  private final static NodePattern withSameCcAsFirst =
    N.after("Phrase2").withDependent("cc", N.sameWordAs("FirstConj").directlyAfter(CommonPatterns.comma));

  /**
   * True when the node and its head share at least one case reading. Both case sets are rebuilt on
   * each test.
   */
  private final static NodePattern hasSameCaseAsHead =
    NodePattern.custom(n -> PunctuationRules.casesOn(n).stream().anyMatch(PunctuationRules.casesOn(n.head())::contains));
  /**
   * The second conjunct ("Phrase2") of a coordination by a single «и» or «или» ("FirstConj"),
   * whose head ("Phrase1") is a complement-like dependent that does not itself begin with «и» or
   * «или». The chained noDependents and andNot steps reject parses where the coordination really
   * spans other structures. The first andOr requires the two conjuncts to be alike: two
   * infinitives, two prepositional phrases, two same-case nouns, a participle, or two clauses with
   * subjects. The last andOr requires either the same wh-word in both or none in Phrase2. Example:
   * «начать тренироваться, и ходить» joins two infinitives, so the comma is extra.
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

  /**
   * A «как» placed before its head as case, mark or cc, marked "Kak" for later checks.
   */
  private final static NodePattern withKakMark = N.withDependent("case|mark|cc", N.form("как").beforeHead().markAs("Kak"));
  /**
   * Attached «тот», «так» or «такой»; their presence makes «как» a comparison that needs commas.
   */
  private final static NodePattern withTakLike = N.withDependent("det|advmod", N.lemma("тот|так|такой"));
  /**
   * «как» meaning "in the capacity of": an accusative noun after its verb, with no «так»-like word
   * on the verb or its object, no «и» and no subject. For example, «знаем как хорошего человека»
   * takes no comma.
   */
  private final static NodePattern qualityKak = PunctuationRules.withKakMark.afterHead().pos("NN.*").and(Case.V.posPattern)
    .withHead("obl|advcl", N.pos("VB.*").andNot(PunctuationRules.withTakLike).withDependent("obj", not(PunctuationRules.withTakLike)))
    .noDependents("advmod|cc", N.form("и"))
    .noDependents("nsubj");

  /**
   * The «как X, так и Y» pattern: the «как» noun has a conjunct whose cc starts with «так и».
   */
  private final static NodePattern kakTakI = PunctuationRules.withKakMark.afterHead().pos("NN.*").withHead("obl|advcl", N.pos("VB.*"))
    .withDependent("conj", N.withDependent("cc", N.inFormSequence(0, "так", "и")));

  private static final String SUBJ_PRED_COMMA_MSG = "Запятая между подлежащим и сказуемым не нужна";
  private static final String SUBJ_KAK_PRED_MSG =
    "Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире";
  private static final String KAK_QUALITY_MSG = "Обороты с союзом «как» в значении «в качестве» не выделяются запятыми";
  /**
   * «как» right after a comma, preceded either by a modifier such as «не» or «совсем» or by
   * «точь-в-точь». The five tokens «точь - в - точь» sit at offsets -6 to -2, so "Prev" marks the
   * first «точь».
   */
  private final static NodePattern modifiedKak = N.form("как").withNeighbor(-1, CommonPatterns.comma).andOr(
    N.withNeighbor(-2,
                   N.markAs("Prev")
                     .form("не|совсем|совершенно|почти|вроде|именно|просто")
                     .withHeadRelation("advmod")),
    N.withNeighbor(-6,
                   N.inFormSequence(0, "точь", "-", "в", "-", "точь").markAs("Prev")));

  // Set comparison idioms with "как"
  private static final NodePattern kakIdiom = N.andOr(
    N.withHead(N.lemma("дрожать")).inFormSequence(2, "как", "осиновый", "лист"),
    N.withHead(N.lemma("седой")).inFormSequence(1, "как", "лунь"),
    N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "подкошенный"),
    N.withHead(N.lemma("остановиться")).inFormSequence(1, "как", "вкопанный"),
    N.withHead(N.lemma("голодный")).inFormSequence(1, "как", "волк"),
    N.withHead(N.lemma("упрямый")).inFormSequence(1, "как", "ос[её]л"),
    N.withHead(N.lemma("гол")).inFormSequence(1, "как", "сокол"),
    N.withHead(N.lemma("развеяться|рассеяться")).inFormSequence(1, "как", "дым"),
    N.withHead(N.lemma("нужный")).inFormSequence(1, "как", "воздух"),
    N.withHead(N.lemma("лететь")).inFormSequence(1, "как", "стрела"),
    N.withHead(N.lemma("красный|покраснеть")).inFormSequence(1, "как", "рак"),
    N.withHead(N.lemma("побледнеть")).inFormSequence(1, "как", "полотно"),
    N.withHead(N.lemma("идти")).inFormSequence(2, "как", "на", "казнь"),
    N.withHead(N.lemma("сидеть")).inFormSequence(2, "как", "на", "иголках"),
    N.withHead(N.lemma("лить")).inFormSequence(2, "как", "из", "ведра"),
    N.withHead(N.lemma("вертеться|крутиться|кружиться")).inFormSequence(1, "как", "белка", "в", "колесе"),
    N.withHead(N.lemma("пристать")).inFormSequence(2, "как", "с", "ножом", "к", "горлу"),
    N.withHead(N.lemma("кататься")).inFormSequence(1, "как", "сыр", "в", "масле"),
    N.withHead(N.lemma("упасть")).inFormSequence(1, "как", "снег", "на", "голову"),
    N.withHead(N.lemma("ударить")).inFormSequence(1, "как", "обухом", "по", "голове"),
    N.withHead(N.lemma("ходить")).inFormSequence(3, "как", "в", "воду", "опущенный"),
    N.withHead(N.lemma("знать")).inFormSequence(3, "как", "свои", "пять", "пальцев"),
    N.withHead(N.lemma("блестеть")).inFormSequence(1, "как", "зеркало")
  );

  /**
   * An infinitive before a csubj or xcomp head whose subject comes after it. xcompVerbNsubj
   * reports a comma right after such an infinitive.
   */
  static final NodePattern xcompLike =
    N.pos("VB:INF.*").beforeHead()
      .withHead("csubj.*|xcomp", N.withDependent("nsubj.*", N.afterHead()));

  /**
   * Anchors on «есть», the second word of «то есть», so the node before the anchor is «то».
   */
  private static final NodePattern toJest = N.inFormSequence(1, "то", "есть");

  /**
   * A node ("Head") whose next sibling is a conj with a cc ("CC"), while Head's own phrase ends
   * inside a conj that lies between Head and CC. Here the parse leaves it unclear where Head's
   * phrase ends, so the «такой как» checks skip it.
   */
  private static final NodePattern conjAmbiguityAtEnd =
    N.markAs("Head").withNextSibling(N.withHeadRelation("conj").withDependent("cc", N.markAs("CC")))
    .withPhraseEnd(N.inPhrase(N.between("Head", "CC").withHeadRelation("conj")));

  /**
   * One alternative per complex conjunction from ComplexConjunctions, each testing the neighbour
   * words.length - 1 places ahead with withComma. INTER_CLAUSE_COMMA uses it to skip phrases that
   * start with such a conjunction.
   */
  private static final NodePattern splitComplexConjStart =
    NodePattern.or(
      ComplexConjunctions.allComplexConjunctions().map(words -> N.withNeighbor(words.length - 1, withComma(words)))
      .toArray(NodePattern[]::new)
    );


  private static final String HYPHEN_TO_DASH_MSG = "Используйте тире между членами предложения";


  private static final String MISSING_COORDINATION_COMMA = "Пропущена запятая между частями сложного предложения?";
  private static final String EXTRA_SUBORDINATE_COORDINATION_COMMA = "Лишняя запятая между однородными подчинёнными предложениями?";


  private static final String BEFORE_VOCATIVE_COMMA = "Пропущена запятая перед обращением?";
  private static final String AFTER_VOCATIVE_COMMA = "Пропущена запятая после обращения?";
  private static final String AROUND_VOCATIVE_COMMAS = "Пропущены запятые при обращении?";


  static final String EXCESSIVE_INSIDE_COMPLEX_CONJ_COMMA = "Лишняя запятая внутри сложного союза?";


  static final String MISSING_COMPLEX_CONJ_COMMA_NEGATION = "Пропущена запятая в сложном союзе после отрицания?";


  static final String EXCESSIVE_AFTER_COMPLEX_CONJ_COMMA = "Запятая после сложного союза не нужна";


  private static final String HYPHEN_IN_COMPOUND_MESSAGE = "Дефис в сложных словах должен быть без пробелов";


  private static final String DASH_SPACES = "Вокруг тире должны быть пробелы";
  private static final String COMMA_BEFORE_DASH = "Ставьте запятую перед тире";

  /**
   * The repeated emphatic «и» (as advmod) or «ни» (as cc), as in «и проводя, и заканчивая».
   * Phrases starting with it are left to other checks.
   */
  private static final NodePattern emphasizingConj = NodePattern.or(
    N.form("и").withHeadRelation("advmod"),
    N.form("ни").withHeadRelation("cc")
  );

  /**
   * A hyphen ("Dash") inside a compound rather than between sentence parts. The four alternatives
   * are: «из-за» or «из-под»; a compound whose second part is amod or xcomp, except after «папуа»;
   * a number with a case ending such as «5-й»; and a wh-word with a particle such as «кто-то».
   */
  private static final NodePattern compHyphen =
    N.markAs("Dash").andOr(
      N.inFormSequence(1, "из", ".*", "за|под"),
      N.directlyAfter(N.withHead("compound", N.directlyAfter("Dash")).noForm("папуа"))
          .directlyBefore(N.withHeadRelation("amod|xcomp")),
      N.directlyAfter(withNumberLikeForm)
          .directlyBefore(N.formCaseSensitive("[ыи]?й|а?я|е|[её]?х|мя|у?ю|ти|ми|[ое]?го|[иы]?м|[ое]?му")),
      N.directlyAfter(N.lemma("кто|какой|что|где|когда|кой|чей|сколько|(от)?куда"))
          .directlyBefore(N.form("то|либо|нибудь|кто|какой|что|где|когда|чей|сколько"))
    );


  private static final String RANGE_MSG = "Между цифрами пишется тире без пробелов";

  /**
   * Forms starting with a digit, except those with '=', 'x' or '×' (such as 3x4) and the other
   * form listed in the exclusion.
   */
  private static final NodePattern numberOrCount = N.form("\\d+.*").andNot(
    N.form("(.*[=x×].*|1С)")
  );

  /**
   * Contexts where two hyphenated numbers form a code or name rather than a range: the listed
   * lemmas (such as «самолёт» or «статья»), named-entity labels, flat relations, and capitalized
   * words in mid-sentence.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
    N.lemma("ISO|самол[её]т|борт|Boeing|Airbus|Bombardier|сессия|звонок|закон|законопроект|статья"),
    N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
    N.withHeadRelation("flat.*"),
    capitalizedMiddle
  );

  /**
   * A hyphen that is a minus: arithmetic on either side, even with parentheses in between.
   */
  private static final NodePattern seemsMinus = NodePattern.or(
    afterSkipping(closingParen, afterSkipping(openingParen, arithmetics)),
    beforeSkipping(openingParen, beforeSkipping(closingParen, arithmetics))
  );

  /**
   * Street, avenue, lane and house abbreviations, with or without the dot.
   */
  private static final NodePattern ulitsaDom = N.form("пр.?|ул.?|пер.?|д.?");

  /**
   * A hyphen inside an address chain, next to appositions, these abbreviations or foreign words.
   * It is never turned into a range dash.
   */
  private static final NodePattern postalHyphen =
    HYPHEN_NODE.andOr(
      N.directlyAfter(N.andOr(
        N.withHead("appos|list", NodePattern.or(ROOT, ulitsaDom, foreignWord)),
        N.withPrevSibling(NodePattern.or(ulitsaDom, foreignWord)),
        N.withHeadRelation("appos").directlyAfter(N.withHeadRelation("appos"))
      )),
      N.directlyBefore(NodePattern.or(
        N.withHeadRelation("appos"),
        N.directlyBefore(latin.and(capitalizedMiddle))
      ))
    );

  /**
   * A number that depends on a page- or article-like abbreviation matching "ст?р?\.?", such as
   * «стр.».
   */
  private static final NodePattern pageOrArticle = N.withHead(N.form("ст?р?\\.?"));

  // A hyphen between two numbers (or two roman numerals) that is neither part of an address nor a minus
  private static final NodePattern separatesRange =
    NodePattern.not(postalHyphen).andNot(seemsMinus)
      .andOr(
        N.directlyBefore(
          numberOrCount.andNot(
            N.directlyBefore(HYPHEN_NODE)
          ).noHeadRelation("flat:title").andNot(
            N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|КО)")
          )
        ).directlyAfter(
          numberOrCount.noHeadRelation("nsubj").andNot(
            skipUp("conj", N.withHead("nummod|compound|flat:title|list", notRangeHead))
          ).andNot(
            N.directlyAfter(notRangeHead)
          ).andNot(
            N.directlyAfter(HYPHEN_NODE.noSpaceAfter())
          ).andNot(
            N.directlyAfter(N.form("[)(]"))
          ).andNot(
            pageOrArticle.andNot(ascendingRange)
          )
        ),
        N.directlyBefore(romanNumeral).directlyAfter(romanNumeral)
      );

  /**
   * A word of one to three letters, as used for units of measure.
   */
  private static final NodePattern uomLike = NodePattern.N.form("\\p{L}{1,3}");
  /**
   * A punctuation mark or a letter word; the spacing check applies only to dashes between these.
   */
  private static final NodePattern punctOrWord = NodePattern.or(NodePattern.PUNCT, CommonPatterns.letterWord);

  /**
   * Collects every Case whose reading is present on the node; a word with ambiguous case can
   * return several.
   */
  private static Set<Case> casesOn(Node n) {
    return StreamEx.of(Case.values()).filter(c -> c.isPresentOn(n)).toSet();
  }

  /**
   * Runs before all other rules; the example word hides a zero-width space (U+200B) inside
   * «просто».
   */
  static List<Rule> highestPriorityRules() {
    return List.of(
      new ZeroWidthSpaceRule(
        "Пробелы нулевой ширины",
        "Поиск и замена пробелов нулевой ширины Unicode в словах.",
        "https://ru.wikipedia.org/wiki/%D0%9F%D1%80%D0%BE%D0%B1%D0%B5%D0%BB_%D0%BD%D1%83%D0%BB%D0%B5%D0%B2%D0%BE%D0%B9_%D1%88%D0%B8%D1%80%D0%B8%D0%BD%D1%8B",
        "Это слово содержит невидимые пробелы нулевой ширины, удалить?",
        "Очень <b>про\u200bсто</b>."
      )
    );
  }

  /**
   * The introductory-comma rule, kept in a priority list apart from the main rules.
   */
  static List<Rule> priorityRules() {
    return List.of(
      new Rule.PatternRule(
        "Punctuation.INTRODUCTORY_COMMAS", "Запятые вокруг вводных слов и выражений",
        "Вводные слова и словосочетания должны выделяться запятыми с обеих сторон.",
        "https://russkiiyazyk.ru/sintaksis/vvodnye-slova-primery-predlozheniii.html",
        PunctuationRules::introductoryComma, new Example("<i>Кроме </i><b>того</b> нужно любить своё дело", "<b>Кроме того,</b> нужно любить своё дело")
      )
    );
  }

  /**
   * Reports the hyphen together with its neighbours and rewrites it through replaceWithWhitespace
   * as an en dash (U+2013). For example, "5-10" or "5 - 10" becomes "5–10".
   */
  private static final NodePattern toDashInRange = CommonPatterns.reportWithNext
    .directlyAfter(NodePattern.N.includeIntoReport())
    .and((NodeMatcher) (node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "\u2013")))
    .message("Между цифрами пишется тире без пробелов");

  /**
   * A phrase whose mark is «как».
   */
  private static final NodePattern withHowMark = NodePattern.N.withDependent("mark", NodePattern.N.form("как"));

  private static final String MISSING_SPACE_MSG = "Отсутствует пробел?";


  /**
   * Each PatternRule bundles an id, a title, a description, a reference, a supplier that builds
   * the pattern on demand, and examples. CONJUNCTION_COMMA joins the missing and excessive
   * conjunction checks. INTER_CLAUSE_COMMA first filters the three subordinate-clause checks (for
   * phrases ending in a smiley or a sentence boundary, or starting capitalized after a paren),
   * then joins in the coordination check. It then filters both for «как» noun phrases and for
   * phrase starts such as split complex conjunctions or emphatic «и».
   */
  static List<Rule> rules() {
    return List.of(
      new PatternRule("Punctuation.FORMATTING_ISSUES", "Пробелы и знаки препинания", "Проблемы с неправильной расстановкой пробелов и невозможные сочетания знаков препинания.", null, () -> formattingIssues(),
                      new Example("<b>Например,,</b> собака.",
                                  "<b>Например,</b> собака."),
                      new Example("<b>Например ,</b> собака.",
                                  "<b>Например,</b> собака."),
                      new Example("Интерьер, лишенный излишнего <b>за- искивания</b>.",
                                  "Интерьер, лишенный излишнего <b>заискивания</b>.")
      ),
      new PatternRule("Punctuation.HYPHEN_VS_DASH", "Оформление тире и дефисов", "В сложных словах используется дефис, а не тире. Вокруг тире между членами предложения должны быть пробелы. Запятые ставятся перед тире, а не после.", "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html", () -> hyphenVsDash(),
                      new Example("Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово - черным</b>.",
                                  "Стоит солнцу зайти, вот и я стану вмиг <b>фиолетово-черным</b>."),
                      new Example("<b>Ночь—это</b> мир прекрасных грез.",
                                  "<b>Ночь — это</b> мир прекрасных грез."),
                      new Example("«Ну это уже совсем адовый <b>фон» -, прокомментировал</b> он и встал перед афишей певицы.",
                                  "«Ну это уже совсем адовый <b>фон», — прокомментировал</b> он и встал перед афишей певицы.")
      ),
      quotePunctuation(),
      new PatternRule("Punctuation.VOCATIVE_COMMAS", "Запятые вокруг обращения", "Пропущенные запятые вокруг обращения.", "http://gramota.ru/class/coach/punct/45_180", () -> vocativeComma(),
                      new Example("<i>Эльза и </i><b>Анна</b> не шумите!", "<i>Эльза и </i><b>Анна,</b> не шумите!"))
        .honorCrazyParses(),
      new PatternRule("Punctuation.PARTICIPLE_COMMAS", "Запятые вокруг причастных и деепричастных оборотов",
                      "Причастный оборот выделяется запятыми, если он стоит после определяемого слова, относится к личному местоимению либо имеет добавочный оттенок обстоятельственного значения причины, условия и т.п." +
                      " Деепричастные обороты выделяются запятыми всегда, кроме случаев, когда они являются фразеологизмами либо соединены союзом «и» с другими однородными обстоятельствами.",
                      "https://russkiiyazyk.ru/chasti-rechi/glagol/prichastie/prichastnyi-deeprichastnyi-oborot.html", () -> participleComma(),
                      new Example("<i>Подъезжая к сией станции и глядя на природу в </i><b>окно</b> я потерял шляпу.",
                                  "<i>Подъезжая к сией станции и глядя на природу в </i><b>окно,</b> я потерял шляпу."))
        .honorCrazyParses(),
      new PatternRule("Punctuation.CONJUNCTION_COMMA", "Запятая перед союзами",
                      "Перед союзами «а» или «но» обычно ставится запятая. Перед «и» и «или» между однородными предложениями или членами предложения — не ставится.",
                      "http://n-t.ru/ac/56/pz03.htm", () -> or(conjunctionComma(), excessiveConjunctionComma()),
                      new Example("Это <b>красное а</b> не зелёное.", "Это <b>красное, а</b> не зелёное."),
                      new Example("Я решил начать <b>тренироваться, и</b> ходить в спортзал.",
                                  "Я решил начать тренироваться<b> и</b> ходить в спортзал."))
        .honorCrazyParses(),
      new PatternRule("Punctuation.EXCESSIVE_COMMA", "Лишние запятые", "Поиск лишних запятых, не обусловленных никакими правилами.", null, () -> excessiveComma(),
                      new Example("<i>Доктор </i><b>Марк,</b> был известным онкологом",
                                  "Доктор <b>Марк</b> был известным онкологом"),
                      new Example("<b>Также,</b> предлагается расширить перечень работ, финансируемых за счет средств фонда",
                                  "<b>Также</b> предлагается расширить перечень работ, финансируемых за счет средств фонда"))
        .honorCrazyParses(),
      new PatternRule("Punctuation.KAK_PUNCTUATION", "Пунктуация в оборотах со словом «как»",
                      "<li>Обороты с «как» выделяются запятыми, когда в предложении присутствуют указательные слова (так, такой, такие, тот)." +
                      "<li>Обороты, вводимые «как и», выделяются запятыми." +
                      "<li>Уточняющие обороты со словами «такие как» выделяются запятыми с обеих сторон." +
                      "<br/><br/>" +
                      "Запятые не ставятся:" +
                      "<li>В сравнениях с «как» между подлежащим и сказуемым, а также в обстоятельствах образа действия (в качестве чего)." +
                      "<li>Во фразеологизмах (например, «блестеть как зеркало»)." +
                      "<li>Если сравнительному обороту предшествует отрицание или некоторые частицы вроде «совсем».",
                      "https://obrazovaka.ru/zapyataya/kak.html", () -> kakPunctuation(),
                      new Example("<b>Брови, как</b> дуги.", "<b>Брови как</b> дуги.", "<b>Брови — как</b> дуги."),
                      new Example("Мы его <b>знаем,</b><i> как хорошего человека</i>.", "Мы его <b>знаем как хорошего человека</b>."))
        .honorCrazyParses(),
      new PatternRule("Punctuation.INTER_CLAUSE_COMMA", "Запятая между частями сложного предложения", "Пропущенная запятая между частями сложносочинённого или сложноподчинённого предложения.",
                      "https://ru.wikipedia.org/wiki/Сложное_предложение",
                      () -> or(or(whSubordinationComma(), whetherSubordinationComma(), comparativeSubordinationComma())
                                 .andNot(N.withPhraseEnd(or(smileyParen, sentenceBoundary))) // меня :) потому, что я люблю их готовить
                                 .andNot(N.withPhraseStart(capitalized.directlyAfter(closingParen))), // (т.е.) После этих слов потому что
                               missingCoordinationComma())
                        .andNot(withHowMark.pos("NN.*").withHeadRelation("acl|advcl").noDependents("cop|nsubj.*|csubj.*")) // Я знаю, как мыши
                        .withPhraseStart(not(splitComplexConjStart) // И все-таки они не...
                                           .andNot(emphasizingConj) // и потому что все посмеялись
                                           .andOptionally(N.directlyAfter(N.noPos().and((node, match) -> match.concedingToOtherGrammarCheckers())))), // as well as
                      new Example("Мой выбор падает на живое <b>общение</b><i> потому что лежать и печатать на телефоне плохо</i>.",
                                  "Мой выбор падает на живое <b>общение,</b> потому что лежать и печатать на телефоне плохо."),
                      new Example("У меня своя <b>комната и</b> поэтому я счастлива.", "У меня своя <b>комната, и</b> поэтому я счастлива.")
      ).honorCrazyParses(),
      new PatternRule("Punctuation.COMPLEX_CONJUNCTION_COMMA", "Запятые со сложными союзами",
                      "Составные подчинительные союзы (как «для того чтобы») могут как разделяться запятой, так и не разделяться. " +
                      "Часто они разделяются, если перед ними есть отрицание, частицы, вводные слова или наречия, если они входят в ряд однородных членов, или если на первую часть союза падает логическое ударение.",
                      "http://new.gramota.ru/spravka/punctum/punctum-attach3/", () -> ComplexConjunctions.pattern(),
                      new Example("<b>Для того, чтобы</b> определить, из чего сделана посуда, надо взять ее в руки.",
                                  "<b>Для того чтобы</b> определить, из чего сделана посуда, надо взять ее в руки."),
                      new Example("Это происходит постоянно, и не <b>потому что</b> кто-то этого хочет.",
                                  "Это происходит постоянно, и не <b>потому, что</b> кто-то этого хочет."),
                      new Example("<b>Так что,</b> тест не объективный.", "<b>Так что</b> тест не объективный."))
        .honorCrazyParses()
    );
  }

    /**
     * Removes the commas around the phrase of the matched node.
     */
    static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) ->
            removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

    /**
     * Two triggers. The first is a dash-like hyphen with spaces on both sides that is neither part
     * of a compound nor between two Latin words; it becomes a spaced em dash. The second is a
     * hyphen that separates a numeric range; it becomes an en dash. Example: «тире - это» becomes
     * «тире — это». The rule also covers the listed rule ids.
     */
    static Rule.PatternRule hyphenToDashRule() {
        return new Rule.PatternRule(
                "Typography.HYPHEN_TO_DASH", "Дефис вместо тире",
                "Для разделения членов предложения используется тире.",
                "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html",
                () -> CommonPatterns.dashLikeHyphens.andOr(NodePattern.N.spaceAround()
                    .andNot(compHyphen)
                    .andNot(NodePattern.N.directlyAfter(CommonPatterns.latin).directlyBefore(CommonPatterns.latin))
                    .and(toSpacedDash("HyphenToDash"))
                    .message("Используйте тире между членами предложения"),
                separatesRange.and(toDashInRange)
                ),
                new Example("Дефис и <b>тире - это</b> разные знаки.",
                        "Дефис и <b>тире — это</b> разные знаки."
                )
        ).honorCrazyParses().coveringLTRules("TIRE", "RU_DASH_RULE", "COMMA_DEFIS");
    }

    /**
     * Gathers every «как» check: the «все как на подбор» idiom, «такой ..., как» phrases, the
     * subject-predicate comparison, «как» meaning "as", «как ..., так и», «такой как» inside and
     * outside, a «как» after «не» or «совсем», and fixed «как» idioms.
     */
    private static NodePattern kakPunctuation() {
        // A «такой» attached as det or root, marked "Such" so the messages can show it as $Such.
        var such = NodePattern.N.lemma("такой").withHeadRelation("det|root").markAs("Such");
        // A «как» that is the case or mark of an advcl or obl under the node marked "Such".
        var kakInSuch = NodePattern.N.form("как").withHead(
                        "case|mark",
                        NodePattern.N.withHead("advcl|obl", NodePattern.N.alreadyMarkedAs("Such")));

        // Offers two fixes for the comma, deleting it or replacing it with " —". Thus «Брови, как
        // дуги» becomes «Брови как дуги» or «Брови — как дуги». The reported range covers the
        // comma, the node before it and the node after it.
        var subjKakPredComma = CommonPatterns.comma.correct(NodeCorrector.replace("", " —"))
                .and(CommonPatterns.reportWithNext).directlyAfter(NodePattern.N.includeIntoReport());
        // In the first alternative, the match anchors on «подбор» (index 4), so neighbour -3 is
        // the comma, and commas are removed over the span from the comma to «подбор».
        return NodePattern.or(
                NodePattern.N.inFormSequence(4, "все", ",", "как", "на", "подбор")
                        .and((node, match1) -> removeCommas(match1, node.neighbor(-3), node))
                        .message("Фразеологизм «все как на подбор» запятыми не выделяется"),

                NodePattern.N.pos("NN.*").and(withKakMark).andOr(
                        NodePattern.N.afterHead().withHead(
                                "nmod|acl", NodePattern.N.pos("NN.*").withDependent(
                                "det", NodePattern.N.lemma("такой").markAs("Det"))
                        ).and(
                                sameMsgSurround("Обороты с союзом «как» после указательного слова «такой» выделяются запятыми")
                        ).reportRangeTo("Det", ReportingKind.Hover),

                        NodePattern.N.afterHead().withHeadRelation("acl")
                                .and(NodePattern.markedNodeMatches("Kak", NodePattern.N.directlyBefore(
                                        NodePattern.N.form("и"))))
                                .and(sameMsgSurround("Обороты, вводимые «как и», выделяются запятыми")),
                        NodePattern.N.markAs("Acl").withHead("acl", NodePattern.ROOT.pos("P?NN.*")
                                        .noDependents(NodePattern.N.afterHead().before("Acl"))
                                ).withPhraseStart(subjKakPredComma)
                                .message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире"),
                        NodePattern.ROOT.withDependent(
                                "nsubj", NodePattern.N.pos("P?NN.*").beforeHead()
                        ).and(
                                NodePattern.markedNodeMatches("Kak", NodePattern.N.directlyAfter(subjKakPredComma))
                        ).message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире")
                )
                , qualityKak.and(removeSurroundingCommas)
                        .message("Обороты с союзом «как» в значении «в качестве» не выделяются запятыми"),
                // как ..., так и ...
                kakTakI.and(removeSurroundingCommas)
                        .message("Запятые вокруг выражения «как …, так и …» не ставятся")
                ,
                such.andOr(
                        NodePattern.N.directlyBefore(kakInSuch).noDependents("nsubj.*|csubj.*")
                                .and(sameMsgSurround("Уточняющие обороты со сложным союзом «такой как» выделяются запятыми")),
                        NodePattern.N.includeIntoReport()
                                .directlyAfter(CommonPatterns.comma)
                                .and(
                                        CommonPatterns.beforeSkipping(
                                                NodePattern.N.form("же")
                                                , CommonPatterns.comma.includeIntoReport().directlyBefore(kakInSuch.includeIntoReport()).correct(NodeCorrector.replace(""))
                                                        .message("Лишняя запятая внутри сложного союза «$Such как»?")
                                        )
                                )
                        , NodePattern.N.includeIntoReport()
                                .directlyAfter(NodePattern.N.form("не"))
                                .and(CommonPatterns.beforeSkipping(
                                        NodePattern.N.form("же")
                                        , kakInSuch.includeIntoReport().correct(NodeCorrector.insertAfterPrevious(","))
                                                .message("При отрицании запятая ставится внутри оборота «$Such как»")
                                ))
                ).andNot(conjAmbiguityAtEnd)
                ,
                modifiedKak.directlyAfter(unmandatedComma.correct(NodeCorrector.replace("")))
                        .reportRangeTo("Prev")
                        .and((node, match) -> {
                            // "Prev" holds only the first token of «точь-в-точь», so the message
                            // rebuilds the whole word.
                            var prev = match.getMarkedNode("Prev").lowForm();
                            if (prev.equals("точь")) {
                                prev = "точь-в-точь";
                            }
                            return match.withMessage("В сравнительных оборотах с «" + prev + " как» запятая не нужна");
                        }),
                kakIdiom.withHead(
                        "obl|advcl",
                        NodePattern.or(NodePattern.N.inFormSequence(0, ".*", ",", "как"), NodePattern.N.withDependent("obj", NodePattern.N.withPhraseEnd(
                        NodePattern.N.inFormSequence(0, ".*", ",", "как")))))
                        .and(removeSurroundingCommas)
                        .message("Фразеологизмы с «как» запятыми не выделяются")

        );
    }

    /**
     * Sets off the phrase with commas from surroundingPhraseStart to the phrase end, with one
     * message for the before, after and around cases and no dash accepted after it.
     */
    private static NodePattern sameMsgSurround(String msg) {
        return NodePattern.custom((acl, match) -> surroundWithCommas(
                match, surroundingPhraseStart(acl), acl.phraseEnd(),
                false, msg, msg, msg));
    }

  /**
   * Паттерн, выделяющий запятые до и после причастных и деепричастных оборотов
   */
  private static NodePattern participleComma() {
    // A node right before an «и» or «или» joining a noun conj ("NP") whose previous sibling is the
    // participle clause. The node's phrase must hold a later noun in a case shared with NP. Then
    // the participle phrase may end before that coordination, so its parsed end is not trusted.
    NodePattern possiblyTornNpConj = NodePattern.N.directlyBefore(
      andOr.withHead("cc", NodePattern.N.withHeadRelation("conj").pos("NN.*").
        withPrevSibling(NodePattern.N.alreadyMarkedAs("PtClause")).markAs("NP"))
    ).inPhrase(NodePattern.N.after("PtClause").pos("NN.*").and(
      (node, match) -> haveSameCase(node, match.getMarkedNode("NP")) ? match : null));
    // Ends of a participle phrase that are not trusted: a foreign word before a non-punctuation
    // token, a token before a preposition of the root or of an earlier nmod or obl, a token before
    // «соответственно», and the coordination above. Any of them cancels the whole participleComma
    // match.
    NodePattern misparsedEnd = NodePattern.or(
      //"Все они – аватары (meme оборотня)"
      RussianTreePatterns.foreignWord.directlyBefore(NodePattern.not(NodePattern.PUNCT)),
      NodePattern.N.directlyBefore(NodePattern.or(
        // Имеется тенденция – «размытые площадки» или размытые площадки – дискотека и ресторан
        NodePattern.N.withHead("case", NodePattern.or(NodePattern.ROOT, NodePattern.N.withHead("nmod|obl", NodePattern.not(
          NodePattern.N.after("PtClause"))))), NodePattern.N.form("соответственно")
      )),
      possiblyTornNpConj
    );
    // A participle counts as a phrase only if it (or a conjunct reached downward) has an object,
    // oblique, clausal or parataxis dependent, or an adverb that is not auxiliary. A bare
    // participle gets no commas.
    NodePattern withArgs = CommonPatterns.possiblySkipDown("conj", NodePattern.or(NodePattern.N.withDependent("i?obj|obl.*|xcomp|ccomp|parataxis"),
                                                                                  NodePattern.N.withDependent("advmod", NodePattern.not(
      RussianValences.auxAdverb))));
    // Pronoun lemmas after which a following participle phrase is not set off, as in «доступ к
    // ничего не значащим документам».
    String noCommaPronouns =
      "весь|всякий|другой|иной|каждый|любой|н[еи]где|н[еи]когда|н[еи]который|н[еи]кто|н[еи]куда|н[еи]откуда|н[еи]сколько|н[еи]что|незачем|некий|" +
      "некого|нечего|никак|никакой|ничей|оный|сам(ый)?|сей|столько|тако[йв]|э(та)?кий|э?тот|многий";
    // Four arrangements of an indefinite pronoun split around a hyphen, because the matched head
    // can be either half: «кто-то» from the particle side or the pronoun side, and «кое-кто» from
    // either side.
    NodePattern hyphenatedIndPronoun = NodePattern.or(
        //кто-то, что-нибудь, где-либо, как-нибудь…
        RussianTreePatterns.toLiboNibud.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(ParticleSeparation.interrogativePronoun)),
        //кое-кто, кое-что
        NodePattern.N.form("кое").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(ParticleSeparation.interrogativePronoun)),
        //…-либо, …-нибудь, …-то
        ParticleSeparation.interrogativePronoun.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(RussianTreePatterns.toLiboNibud)),
        //кое-где, кое-как
        ParticleSeparation.interrogativePronoun.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(NodePattern.N.form("кое"))));
    // Three alternatives. The first is an adverbial participle with arguments, which needs commas
    // unless it is an idiom, ends at a dash, starts with an emphatic conjunction, or is «исходя»,
    // «начиная с» and the like. The second is a participle idiom, whose commas are removed. The
    // third is a full participle phrase: placed after a noun or around a personal pronoun with a
    // shared case, it needs commas; placed before its noun with a determiner, it must not have
    // them. Matches whose end hits misparsedEnd are dropped.
    return NodePattern.or(
      NodePattern.N
        .pos("DPT:.*").withHead("advcl|parataxis", NodePattern.N).and(withArgs)
        .andNot(NodePattern.N.withPhraseEnd(RussianTreePatterns.dashes))
        .andNot(noCommaDptPhrase).andNot(NodePattern.N.withOnlyDependents(NodePattern.N.pos("DPT:.*").
          withDependent("punct", CommonPatterns.comma.beforeHead())))
        .noForm("исходя|мелея|какая")
        .andNot(NodePattern.N.inFormSequence(0,"начиная","с")) //начиная с
        .andNot(NodePattern.N.withPhraseStart(emphasizingConj)) // и проводя, и заканчивая, ни подписывая
        .and((dpt, match) -> {
          // When AgreementSet.findRelWh finds a node for the participle, no commas are proposed.
          if (AgreementSet.findRelWh(dpt) != null) return null;
          // Commas are expected before and after the span, but a dash does not count as the
          // closing boundary.
          return surroundWithCommas(match, surroundingPhraseStart(dpt), dpt.phraseEnd(), false,
                                    "Пропущена запятая перед деепричастным оборотом?",
                                    "Пропущена запятая после деепричастного оборота?",
                                    "Пропущены запятые при деепричастном обороте?");
        }),
      fixedDptPhrase.and(removeSurroundingCommas).message("Запятые вокруг фразеологического деепричастного оборота не нужны"),
      NodePattern.N.pos("PT:.*").noPos("ADJ:.*:R|NN.*")
        .and(withArgs)
        .noDependents("case|mark|cop|aux.*")
        .noDependents("punct", CommonPatterns.comma.withPrevSibling(NodePattern.N).withNextSibling(NodePattern.N))
        .andNot(NodePattern.N.withHead("acl", NodePattern.or(
          // запрос, поданный в суд; доступ к ничего не значащим документам
          NodePattern.N.lemma(noCommaPronouns), hyphenatedIndPronoun)))
        // отношения, существенные для … и …
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos")))
        // там, где изложено …, содержатся
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(
          NodePattern.N.withHeadRelation("obl")))))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(
          0, "и", "т|др.*|мног.*"))))
        .andNot(NodePattern.N.inFormSequence(2, "само", "собой", "разумеющееся"))
        .andOr(
          NodePattern.or(
            // часть, оторвавшаяся от плиты
            NodePattern.N.afterHead().withHeadRelation("acl").andNot(NodePattern.N.directlyAfterHead().withHead(NodePattern.ROOT)
                                                                      .withDependent("advmod", NodePattern.N.withDependent("advcl"))),
            NodePattern.N.beforeHead().withHead("acl", NodePattern.N.onlyPos("PNN.*"))
          ).andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("det")))
                .and(n -> haveSameCase(n, n.head()))
                .and((pt, match) -> surroundWithCommas(match, surroundingPhraseStart(pt), pt.phraseEnd(), false,
                                                           "Пропущена запятая перед причастным оборотом?",
                                                           "Пропущена запятая после причастного оборота?",
                                                           "Пропущены запятые при причастном обороте?")),
          ptPhraseNeedingNoCommas.message("Запятые вокруг причастного оборота перед существительным не нужны")
                                 .and(removeSurroundingCommas)
        )
      ).andNot(NodePattern.N.markAs("PtClause").withPhraseEnd(misparsedEnd));
  }
  // проверяет, есть ли у n1 и n2 общий падеж
  private static boolean haveSameCase(Node n1, Node n2) {
    // A shared case on any single reading is enough, since each word may carry several case
    // readings.
    return Arrays.stream(Case.values()).anyMatch(c -> c.isPresentOn(n1) && c.isPresentOn(n2));
  }

  /**
   * Takes the first obligatory licence that IntroductoryConstructions finds for the node and
   * returns its result directly; later licences are not tried even if that result is null. A
   * licence whose start and end are the same node is a single introductory word and gets the
   * "word" messages; other licences get the "expression" messages. A dash is accepted as the
   * closing boundary.
   */
  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(match, commas.start, commas.end, true,
                             isWord ? "Пропущена запятая перед вводным словом?"
                                    : "Пропущена запятая перед вводным выражением?",
                             isWord ? "Пропущена запятая после вводного слова?"
                                    : "Пропущена запятая после вводного выражения?",
                             isWord ? "Пропущены запятые вокруг вводного слова?"
                                    : "Пропущены запятые вокруг вводного выражения?");
        }
      }
      // No obligatory licence: the node is not an introductory construction that needs commas.
      return null;
    });
  }

  /**
   * Five alternatives share one reporting rule: a spaced dash covers the dash with its surrounding
   * whitespace, otherwise the report takes the dash with its neighbours. The alternatives are: a
   * dash between an opening quote and a word becomes a hyphen; a spaced range between Roman
   * numerals, years or ascending numbers becomes an en dash; an unspaced dash between words gains
   * spaces; a comma after a dash moves before it; and a dash or spaced hyphen in a compound
   * becomes a tight hyphen.
   */
  private static NodePattern hyphenVsDash() {
    return NodePattern.or(
      CommonPatterns.DASH_NODE.noSpaceAround().
        directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(NodePattern.not(NodePattern.PUNCT)).
        correct(NodeCorrector.replace("-")).
        message("Перед частями слов ставится дефис"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.noSpaceAround())
          .andOr(NodePattern.N.directlyBefore(CommonPatterns.romanNumeral.noPos("PREP")).directlyAfter(CommonPatterns.romanNumeral.noPos("PREP")),
                 NodePattern.N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
                 separatesRange.and(CommonPatterns.DASH_NODE).andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter())
                   .and(NodePattern.N.directlyAfter(CommonPatterns.ascendingRange))).and(toDashInRange),
        
        CommonPatterns.DASH_NODE.andNot(NodePattern.N.spaceAround()).andNot(compHyphen).directlyAfter(punctOrWord).directlyBefore(punctOrWord)
          .andNot(NodePattern.N.directlyBefore(numberOrCount).and(CommonPatterns.afterSkipping(uomLike, numberOrCount)))
          .andNot(NodePattern.N.directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(RussianTreePatterns.closingQuotations))
          .and(toSpacedDash("AddDashSpaces")).message("Вокруг тире должны быть пробелы"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
          .directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.markAs("Next")))
          .directlyAfter(NodePattern.N.markAs("Prev"))
          .and(CommonPatterns.reportWithPrevWord)
          .and((NodeMatcher) (node, match) -> {
            // "Next" is the token after the comma that follows the dash, and "Prev" is the token
            // before the dash.
            Node next = match.getMarkedNode("Next");
            Node prev = match.getMarkedNode("Prev");

            // Everything from the end of Prev to the start of Next is rewritten in one step, so
            // «фон» -, прокомментировал becomes «фон», — прокомментировал whatever spacing was
            // there.
            int start = prev.endOffset();
            int end = next.startOffset();

            // The report runs from the comma to Next, and the batch id lets these fixes be applied
            // together.
            return match.withReportedNodes(node.nextNode(), next).
              withCorrector(NodeCorrector.rawReplace(start, end, ", — ").batchCapable("CommaBeforeDash"));
          }).message("Ставьте запятую перед тире"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
          .and(compHyphen)
          .and((NodeMatcher) (node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "-")))
          .includeIntoReport()
          .directlyAfter(NodePattern.N.includeIntoReport())
          .directlyBefore(NodePattern.N.includeIntoReport())
        .andOr(
          CommonPatterns.DASH_NODE.message("Используйте дефис в сложных словах"),
          CommonPatterns.HYPHEN_NODE.message("Дефис в сложных словах должен быть без пробелов")
        )
    ).andOr(
        NodePattern.N.spaceAround().and((NodeMatcher) (node, match) -> match.withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree())),
        NodePattern.N.includeIntoReport().directlyBefore(NodePattern.N.includeIntoReport()).directlyAfter(NodePattern.N.includeIntoReport())
    );
  }

  /**
   * Builds the fix that turns a hyphen or unspaced dash into a spaced em dash; batchId groups
   * fixes of the same kind.
   */
  private static NodePattern toSpacedDash(String batchId) {
    // Numbers written as words, which, like digits, mark a range rather than a pause.
    NodePattern textNumber = NodePattern.N.pos("Num.*");
    // The hyphen must separate a head from its dependent (unless the word after it is an appos of
    // an nmod) or follow a word that is not a compound part, and must not stand between two
    // numbers or Roman numerals. «Ночь—это» qualifies, while «5-10» does not.
    NodePattern structure = NodePattern.N.markAs("Hyphen").andOr(
      CommonPatterns.separatesHeadDependent(NodePattern.not(NodePattern.N.directlyAfter("Hyphen").withHead("appos", NodePattern.N.withHeadRelation("nmod")))),
      NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.withHeadRelation("compound")))
    ).andNot(NodePattern.N.directlyBefore(NodePattern.or(numberOrCount, textNumber, CommonPatterns.romanNumeral.noPos("PREP"))).directlyAfter(
      NodePattern.or(numberOrCount, textNumber, CommonPatterns.romanNumeral.noPos("PREP"))
    ));
    // The report covers the previous word and the next node, and the fix is enabled for
    // auto-fixing.
    return structure.and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext).and((NodeMatcher) (node, match) -> {
      Node next = node.nextNode();
      // A following ',', ';' or ':' moves in front of the dash, so «X -, Y» becomes «X, — Y», and
      // the old mark is deleted by a joined corrector.
      boolean moveNextPunct = next != null && next.hasForm("[,;:]");
      // After a properly spaced colon the dash starts a new line instead of taking a leading
      // space.
      String spaceBefore = FormattingIssues.properlySpacedColon.matches(node.prevNode()) ? "\n" : " ";
      NodeCorrector corrector = CommonPatterns.replaceWithWhitespace(node, (moveNextPunct ? next.form() : "") + spaceBefore + "— ");
      if (moveNextPunct) {
        corrector = corrector.join(CommonPatterns.replaceWithWhitespace(next, ""));
      }
      return match.withCorrector(corrector.batchCapable(batchId)).enableAutoFix();
    });
  }

  /**
   * The basic spacing and punctuation checks, each taken from FormattingIssues with a Russian
   * message. Local exclusions keep typical false hits out: colons and commas between Latin words
   * or digits, a colon before a Russian case ending, and hyphenated abbreviations.
   */
  private static NodePattern formattingIssues() {
    // A hyphen with no spaces between pieces of at most four and three characters, as in short
    // abbreviations. The word-splitting-hyphen check leaves these alone.
    NodePattern hyphenAbbreviation = NodePattern.N.noSpaceAround().directlyBefore(NodePattern.N.form(".{1,3}")).directlyAfter(
      NodePattern.N.form(".{1,4}"));
    // Hyphens passed to the single-hyphen whitespace check: one before an appos that has a conj,
    // or one after «по» (as a preposition), «в» or «во», or a token without a part of speech.
    NodePattern hyphenPattern = NodePattern.or(
      NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("appos").withDependent("conj")),
      NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form("по").withHeadRelation("case"),
                                                          NodePattern.N.form("во?"), NodePattern.N.noPos()))
    );
    return NodePattern.or(
      FormattingIssues.unpairedParentheses.message("Вы имели в виду закрывающуюся скобку?"),
      FormattingIssues.doublePunctuation.message("Лишний знак препинания?")
        .andNot(FormattingIssues.strangeQuotes)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes))),
      FormattingIssues.strangeQuotes.message("Вы имели в виду кавычки?"),
      FormattingIssues.doubleQuotes("Лишняя кавычка? Для вложенных цитат используйте разные типы кавычек"),

      FormattingIssues.punctWhitespace(next -> "Исправить пробелы?")
        .andNot(CommonPatterns.colon.directlyAfter(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.colon.directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.comma.directlyAfter(CommonPatterns.latinOrNumber).directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.colon.noSpaceAround().directlyAfter(NodePattern.N.form("\\p{L}{3,}")
                                                               .andNot(NodePattern.N.onlyPos("VB.*")))
                  .directlyBefore(NodePattern.N.formCaseSensitive("[вртм]?([ыиое]?й|[аь]?я|[оьы]?е|ь?и|([ое]?г)?о|([ыоеи]?м)?у|[ьу]?ю|[ыи]?х|(ыи)?ми?)|((ни)?[кц])?([аиыеу]|ой|ей|ами?|ах)|о?к|и?ц")))
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),

      FormattingIssues.endWhitespace(next -> {
        // A dot is named by the word «точкой»; any other mark is quoted as it stands.
        String form = next.anchor().form();
        return "Лишний пробел перед " + (form.equals(".") ? "точкой" : "'" + form + "'");
      }),
      FormattingIssues.quoteWhitespace("Отсутствует пробел?", "Лишний пробел?"),

      RussianTreePatterns.quotes.asymmetricalRule().message("Непарные кавычки?"),

      FormattingIssues.openingQuoteSpaceMismatch("Неверно использованы кавычки?", NodePattern.or()),

      FormattingIssues.joinAdjacentFixes(
        NodePattern.or(CommonPatterns.openingParen, RussianTreePatterns.definitelyOpeningQuotations).and(
          PairedPunctuation.Opening.checkSpace("Отсутствует пробел", "Лишний пробел")
        ),
        NodePattern.or(CommonPatterns.closingParen, RussianTreePatterns.definitelyClosingQuotations)
          .andNot(NodePattern.N.noSpaceAfter().inFormSequence(0, "’", "\\d+"))
          .and(PairedPunctuation.Closing.checkSpace("Отсутствует пробел", "Лишний пробел"))
      ),
      FormattingIssues.multiWhiteSpace("Повтор пробела"),

      FormattingIssues.trailingComma(
        RussianTreePatterns.clause.noLemma(
          "здравствовать|приветствовать|желать|поздравлять|ждать|благодарить|быть|ожидать"),
        "Незаконченное предложение?"),

      FormattingIssues.wordSplittingHyphen("Лишний дефис?").andNot(hyphenAbbreviation).andNot(
        NodePattern.N.inFormSequence(1, "бронхо", "-")
      ),
      FormattingIssues.singleHyphenWhitespace("Лишний пробел?", "Отсутствует пробел?", NodePattern.or(), NodePattern.N.directlyAfter(
        CommonPatterns.severalDependents("appos").withDependent("appos", NodePattern.or(
          NodePattern.N.withDependent("punct", NodePattern.not(CommonPatterns.HYPHEN_LIKE_NODE)),
          NodePattern.N.withPrevSibling(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE))
        ).andNot(CommonPatterns.closestDepToHead))
      ), hyphenPattern, NodePattern.or()).directlyBefore(NodePattern.not(NodePattern.N.pos("CONJ")).noForm("до|к|по")),

      FormattingIssues.sentenceStartingPunctuation("Лишний знак препинания в начале предложения?")
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),

      FormattingIssues.wordInternalPunctuation("Отсутствует пробел?", "").
        andNot(FormattingIssues.capitalizedDotCapitalized),

      FormattingIssues.joinedNumberWord("Отсутствует пробел?", "NN:(Name|Fam).*", word -> word.form().length() >= 4
                                                                                          || word.form().length() >= 2 && word.hasPos("CONJ|PREP*")),
      FormattingIssues.leadingHyphen("Лишний дефис?").andNot(compHyphen).andNot(NodePattern.N.directlyBefore(NodePattern
                                                                                                               .N.form("ая"))),
      FormattingIssues.noSpaceWithBrackets("Отсутствует пробел?"),

      FormattingIssues.excessiveEllipsis("Слишком длинное многоточие")

    );
  }

  /**
   * Checks how punctuation stands with closing quotes: marks move outside the quotes, a mark
   * before ?/! inside quotes is dropped, a repeated ? or ! is removed, and an abbreviation dot
   * inside quotes still needs a sentence dot after them.
   */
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
      // Marks that belong after the closing quote, dashes included.
      NodePattern moveOutside = NodePattern.or(NodePattern.N.form("[.,;:]"), RussianTreePatterns.dashes);
      // In the sentence-end quote pattern, offset 2 is the mark after the closing quote. A '.',
      // ',', ';', ':' or dash inside the quote that faces a '?' or '!' there is removed. A '?' or
      // '!' that the same mark repeats at offset 2 is deleted at that position.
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
   * Removes an unlicensed comma that opens the second conjunct of nestedCoordinatedPhrase, with
   * the conjunction after the comma in the report. It keeps the comma when the phrase before it is
   * a «как» phrase that has its own comma. Two clauses get the "subordinate clauses" message; any
   * other pair gets the generic "homogeneous expressions" message.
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

  /**
   * Finds a second clause ("Clause2") joined to a main clause by conj, ccomp, advcl or parataxis
   * with no punctuation before its first word. It then inserts a comma after the previous word, or
   * suggests a dot when the clause starts with a capitalized word.
   */
  private static NodePattern missingCoordinationComma() {
    // Boundaries that already separate the clauses: a comma or stronger, a dash, or a smiley
    // paren.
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

    // Clause2 whose own subject follows it, joined by «и» or «или», right after an earlier verb
    // conj with no subject and nothing after it. This is a verb series under one subject, not two
    // clauses.
    NodePattern verbCoordinationBeforeSubj = NodePattern.markedNodeMatches("Subj2", NodePattern.N.afterHead())
                                                        .withDependent("cc", andOr).withPrevSibling(
      NodePattern.N.afterHead().pos("VB.*").withHeadRelation("conj")
                   .noDependents("nsubj.*|csubj.*")
                   .noDependents(NodePattern.N.afterHead()));
    // Clause2 must have its own subject (and not be a noun that is really an argument), or be a
    // predicative, or have no cc, or be one of the listed impersonal verbs. An advcl qualifies
    // only when it opens with a mark or its head starts with a wh-adverb.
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
    // A non-verbal head with a subject after it, shared by Clause2 when Clause2 has no nominative
    // subject of its own, or any adverb head.
    NodePattern sharedCopulaHead =
      NodePattern.N.noPos("VB.*")
                   .withDependent("nsubj.*", NodePattern.N.afterHead())
                   .andOr(
                     NodePattern.markedNodeMatches("Clause2", NodePattern.N.noDependents("nsubj.*", Case.Nom.posPattern)),
                     NodePattern.N.pos("ADV")
                   );
    // A question whose root carries a '?' mark and whose Clause2 is a question joined by a
    // conjunction. Such coordination is not split by a comma.
    NodePattern question = RussianTreePatterns.whPhrase;
    NodePattern questionCoordination = NodePattern.ROOT.withDependent("punct", NodePattern.N.form(".*\\?.*"))
                                                       .and(question)
                                                       .and(NodePattern.markedNodeMatches("Clause2", question.withDependent("cc")));
    // The main clause is a root with a subject ("Subj"). Either nothing of the listed kinds comes
    // before Subj and there is no shared copular head, or no «и»/«или» conjunct joins it.
    // Questions joined by a conjunction are excluded.
    NodePattern rootClause =
      NodePattern.ROOT.noDependents("conj", CommonPatterns.latin)
                              .withDependent("nsubj.*", NodePattern.N.markAs("Subj"))
                              .andOr(NodePattern.N.noDependents("obj.*|obl|advcl|advmod|parataxis", NodePattern.N.before("Subj")).noDependents("cc", NodePattern.N.withDependent(".*").before("Subj")).andNot(sharedCopulaHead),
                                     NodePattern.N.noDependents("conj", NodePattern.N.withDependent("cc", andOr)))
                              .andNot(questionCoordination);
    // Clause1 is that root, or a conj of it that lacks its own subject.
    NodePattern clause1 = NodePattern.or(rootClause, NodePattern.N.withHead("conj", rootClause).noDependents("nsubj.*|csubj.*"));
    // The result must also not be a conjunction-initial question ending in "?" without a ccomp.
    // The checks before the main clause are matched up to Clause2 without running into a tokenizer
    // over-merge. The token before Clause2 must be a word that is not foreign, not dep-attached
    // and not a sentence boundary.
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
                                                // Walks back from the token before the phrase,
                                                // skipping words allowed before a conjunction, to
                                                // find the word that would take the comma.
                                                Node prev = node.back().skip(1).findFirst(n -> !allowedBeforeConj.matches(n)).orElse(null);
                                                // Nothing is proposed at the sentence start or where
                                                // a separator already stands.
                                                if (prev == null || commaLike.matches(prev)) {
                                                  return null;
                                                }
                                                // A capitalized word in mid-sentence hints at a
                                                // missing sentence end, so a dot is suggested
                                                // instead. This is not done after a smiley or when
                                                // the word has no part-of-speech readings.
                                                if (CommonPatterns.capitalizedMiddle.matches(node)) {
                                                  if (PairedPunctuation.smileyParen.matches(prev) || node.posReadings().isEmpty()) {
                                                    return null;
                                                  }
                                                  return suggestDot(match, prev);
                                                }
                                                // Inserts the comma right after the found word.
                                                return match.withCorrector(NodeCorrector.insertAfter(prev, ","))
                                                            .withMessage("Пропущена запятая между частями сложного предложения?");
                                              }))
                  .andNot(NodePattern.N.withDependent("cop").noDependents("nsubj.*|csubj.*|cc").trace("own cop without subj"));
  }

  /**
   * Inserts a dot after the given node and tags the match so it can be suppressed as an
   * undecorated sentence break.
   */
  private static NodeMatch suggestDot(NodeMatch match, Node prev) {
    return match
      .withCorrector(NodeCorrector.insertAfter(prev, "."))
      .withMessage("Пропущена точка между предложениями?")
      .withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION);
  }

    /**
     * A «ли» attached as advmod right after a node with nothing before its head ("Start"). After
     * «ли» must come either a verb acl after its head and not before Start, or a copula of Start;
     * in both cases the phrase end becomes "End". The span from Start to End is set off with
     * commas as a subordinate clause.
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

  /**
   * Sets off the «тем» clause of «чем ..., тем ...» from its adjusted phrase start to its end.
   */
  private static NodePattern comparativeSubordinationComma() {
    return comparativeSubordinateClause
      .and((n, match) ->
        surroundWithCommas(match, surroundingPhraseStart(n), n.phraseEnd(), false,
                           "Пропущена запятая перед придаточным предложением?",
                           "Пропущена запятая после придаточного предложения?",
                           "Пропущены запятые вокруг придаточного предложения?")
      );
  }

  /**
   * Finds subordinate clauses introduced by a wh-word or by «если»/«когда» and proposes the
   * missing commas around them. The filters before the final lambda drop idioms, misattached
   * phrases, dash-bounded clauses and clauses whose mark already has a comma.
   */
  private static NodePattern whSubordinationComma() {
    // A token right after punctuation, or the first phrase.
    NodePattern afterPunctOrStart = or(
      N.directlyAfter(PUNCT),
      CommonPatterns.firstPhrase
    );
    // One alternative per complex conjunction: the word at the conjunction's last position, with
    // the conjunction's first word after punctuation or at the phrase start. Such conjunctions are
    // left to COMPLEX_CONJUNCTION_COMMA.
    NodePattern toIgnoreWh = or(
      (NodePattern[]) ComplexConjunctions.allComplexConjunctions()
        .map(words -> N.inFormSequence(words.length - 1, words)
          .withNeighbor(-words.length + 1, afterPunctOrStart)
        ).toArray(NodePattern[]::new)
    );
    // A mark right after another conjunction or «поэтому», as in «и если».
    NodePattern afterAnotherConjunction = N.directlyAfter(or(N.pos("CONJ"), N.form("поэтому")));
    // «пока» inside a fixed expression, which does not introduce a clause here.
    NodePattern notConj = N.withHead("fixed", N.form("пока"));
    // A correlative «то», «так», «тогда» or «значит» that is not after an unspaced hyphen (so not
    // «кто-то») and has a clause after it within its phrase, as in «если ..., то ...».
    NodePattern pairingConjunctionPart =
      N.form("то|так|тогда|значит")
        .andNot(N.directlyAfter(noSpaceHyphen))
        .markAs("ConjPart")
        .inPhrase(clause.after("ConjPart"));
    // A subordinate before its head that carries the correlative as the head's mark or discourse
    // word, or ends with it.
    NodePattern withPairingConjunctionPart =
      N.beforeHead().andOr(N.withHead(N.withDependent("mark|discourse", pairingConjunctionPart)), N.withPhraseEnd(pairingConjunctionPart));
    // A phrase with «где» as mark or advmod; a dash after it still counts as a closing boundary.
    NodePattern withWhereMark = N.withDependent("mark|advmod", N.form("где"));
    // The main clause may not be «всё» or contain an abbreviation root. A closing paren may stand
    // between it and the subordinate clause only when an opening paren also does.
    NodePattern mainClause =
      not(N.form("вс[её]"))
        .andNot(N.inPhrase(ROOT.pos("ABR.*")))
        .andOr(N.noMatchUntil("Subordinate", closingParen), N.anyMatchUntil("Subordinate", openingParen));
    // Idioms that must not be split: «что будет» and the like under the matching verb or as a bare
    // acl, «как есть» and «как следует», and an infinitive or «хотеть» right after a wh-word. Each
    // is skipped only when nothing follows it within the head or punctuation comes right after it.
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
    // Marks that make the clause subordinate even without a wh-word.
    NodePattern ifWhen = N.form("если|когда");
    // «если» or «когда» right after «который», as in «который, если ...»; no comma is proposed
    // there.
    NodePattern whichIf = ifWhen.directlyAfter(N.form("котор.*"));
    // Tokens after the clause end that suggest the clause really runs further: a cc of a finite
    // verb coordinated with an infinitive or an earlier advcl, a root without part of speech that
    // is not a letter word, or a preposition of a foreign word.
    NodePattern possiblyMisattachedPhraseStart = or(
      N.withHead("cc", finiteVerb.markAs("Finite").withHead("conj", or(
        infinitive,
        N.noPos("VB.*").withDependent("advcl", finiteVerb.before("Finite").andNot(N.before("Subordinate")))
      ))),
      ROOT.noPos().andNot(letterWord),
      N.withHead("case", foreignWord)
    );
    // A capitalized, non-name word right after a word, hinting at a missing sentence end.
    NodePattern missingSentenceBoundary = capitalizedMiddle.noPos("NN:Name:.*").directlyAfter(not(PUNCT).andNot(sentenceBoundary));
    // A verb or predicative whose conj is a noun phrase ("NP") joined by «и»/«или». It counts when
    // it has the mark «когда» and NP takes a preposition, or when it is an acl of a noun.
    NodePattern coordinatedWithMisattachedNP =
        N.pos("VB.*|PRDC").withDependent("conj", N.pos("P?NN.*").withDependent("cc", andOr).andNot(clause).markAs("NP"))
            .andOr(N.withDependent("mark", N.form("когда")).and(markedNodeMatches("NP", N.withDependent("case"))),
                N.withHead("acl.*", N.pos("P?NN.*")));
    // A clause before its csubj or ccomp head that opens with a wh-word and forms a phrase with no
    // punctuation inside. Correlative constructions like this get no commas.
    NodePattern simpleCorrelative = N.beforeHead()
      .withHead("csubj|ccomp", N.noDependents("nsubj.*|det|expl"))
      .withDependent(".*", firstChildPhrase.andOr(whWord, whPhrase))
      .withPhraseStart(CommonPatterns.skipForward(PUNCT, N.markAs("CorStart")))
      .withPhraseEnd(CommonPatterns.skipBack(PUNCT, N.noMatchUntil("CorStart", PUNCT)));
    // The subordinate ("Subordinate") must hang from mainClause as advcl, acl, relcl, ccomp or
    // parataxis, and not be a participle-like finite acl. Alternatively it may be a csubj with its
    // own subject whose phrase does not end at a dash.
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
        // Uses the clause head itself when it is the wh-word; otherwise it searches the clause.
        Node wh = whWord.matches(n) ? n : findWh(n);
        if (notConj.matches(wh)) return null;
        // Takes the first «если» or «когда» among the clause's marks, if any.
        Node mark = StreamEx.of(n.findDependents("mark")).findFirst(ifWhen::matches).orElse(null);
        // The clause needs a wh-word that does not belong to a complex conjunction, or a
        // conditional/temporal mark.
        if ((wh != null && !toIgnoreWh.matches(wh)) || mark != null) {
          if (whichIf.matches(mark)) return null;
          // A mark that is part of a complex conjunction is also left to the complex-conjunction
          // rule.
          if (toIgnoreWh.matches(mark)) return null;
          boolean afterConj = afterAnotherConjunction.matches(mark);
          // After «и»/«поэтому», a preposed clause with a correlative «то» keeps its own
          // punctuation, so the check stops.
          if (afterConj && withPairingConjunctionPart.matches(n)) return null;
          // Starts from the adjusted phrase start, and then pulls in a sentence-initial
          // conjunction right before it.
          Node start = surroundingPhraseStart(n);
          if (!PUNCT.matches(start) && firstWord.pos("CONJ").matches(start.prevNode())) {
            start = start.prevNode(); // include a sentence-initial conjunction before the phrase
          }
          // A dash may close the clause when the clause starts at a dash not preceded by a comma,
          // at the first word, or with a mark, «как» or «где».
          boolean allowDashAfter = dashes.matches(start) && !comma.matches(start.prevNode()) ||
            firstWord.matches(start) || mark != null || withHowMark.matches(n) || withWhereMark.matches(n);
          Node end = n.phraseEnd();
          Node after = end.nextNode();
          // A clause ending in '?' or '!' right before a dash may also end at that dash.
          if (!allowDashAfter && dashes.matches(after) && end.form().matches(".*[?!]")) {
            allowDashAfter = true;
          }
          // A trailing correlative belongs to the next clause, so the end moves back by one token.
          if (mark != null && pairingConjunctionPart.matches(end) && !clause.matches(end)) {
            end = Objects.requireNonNull(end.prevNode());
          }
          // If the token after the end looks like a misattached continuation, the clause boundary
          // is unreliable and nothing is reported.
          if (end.nextNode() != null && possiblyMisattachedPhraseStart.match(end.nextNode(), match) != null) {
            return null;
          }
          // A missing sentence break at either edge gets a dot suggestion instead of commas.
          if (missingSentenceBoundary.matches(start)) return suggestDot(match, start.neighbor(-1));
          if (missingSentenceBoundary.matches(end.nextNode())) return suggestDot(match, end);
          // Marks the wh-word and the mark as touched by this match, so they are tied to it.
          match = match.withTouchedNodes(wh, mark);
          // Asks CommaLicense which commas are missing around the span; null means both sides are
          // already bounded.
          PhraseCommaChange change = CommaLicense.forRange(start, end, CommaLicense.NeedCommas.around)
            .addMissingCommas(commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
          if (change == null) return null;
          // Marks and fixes the missing commas, choosing the before, after or around message.
          match = change.highlightAndCorrect(match).withMessage(change.selectMessage(
            "Пропущена запятая перед придаточным предложением?",
            "Пропущена запятая после придаточного предложения?",
            "Пропущены запятые вокруг придаточного предложения?"));
          // For a preposed clause after another conjunction, when no comma is needed after it,
          // inserts the correlative " то" after the last word before the punctuation. For example,
          // «и если ... X.» gains «X то» and the report moves to that spot.
          if (afterConj && change.changeAfter() == null && N.beforeHead().matches(n)) {
            Node anchor = end.skipForward(N.directlyBefore(PUNCT)::matches);
            if (anchor != null) {
              match = match
                .withCorrector(NodeCorrector.insertAfter(anchor, " то"))
                .withReportedRange(CommonPatterns.withPrevWord(anchor), end.tree());
            }
          }
          // When the clause starts with «так что» and a comma is missing before it, the comma goes
          // after «так» instead, giving «так, что». This fix is joined with any comma needed after
          // the clause.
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
   * Tests the span against commaOrOpening and commaOrClosing, and adds dashes to the closing set
   * when allowDashAfter is true. It returns null when nothing is missing.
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

  /**
   * Widens a phrase start for comma placement. For an advcl or csubj after «а» or «и», or after a
   * leading «и», «а» or «но», the start moves onto that word. Then a preceding «ну» is taken in,
   * or, failing that, «то есть» is included by moving two tokens back.
   */
  private static Node surroundingPhraseStart(Node node) {
    Node start = node.phraseStart();
    Node prev = start.prevNode();
    if (prev != null && !PUNCT.matches(start)
        && (node.hasHeadRelation("advcl|csubj") && prev.hasForm("[аи]")
            || startAdjoiningConjunction.matches(prev))) {
      start = prev;
      prev = start.prevNode();
    }

    // toJest anchors on «есть», so the node before prev is «то», and that becomes the start.
    if (prev != null && prev.hasForm("ну")) start = prev;
    else if (toJest.matches(prev)) start = prev.prevNode();

    return start;
  }

  /**
   * Removes only the commas around start and end that unmandatedComma accepts, so licensed commas
   * stay. It returns null when there is nothing to remove.
   */
  private static NodeMatch removeCommas(NodeMatch match, @NotNull Node start, @NotNull Node end) {
    PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(start, end, unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  /**
   * An animate noun used as a vocative that has no pronoun as appos or conj, does not follow «вон»
   * and does not end at a dash. The noun is set off with commas on both sides.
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
   * Inserts a comma before «а» or «но» when it is the cc of a conj and the token before it is a
   * word. That word must not be a sentence boundary, «опа», or a word placed before its head.
   * Example: «красное а не» becomes «красное, а не».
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


  /**
   * Clarifying phrases that take commas: a second oblique on the same side of the head that ends
   * at a comma, an oblique after a head with an adverb that starts with a comma, an adverb with
   * its own oblique, and a parataxis marked «то есть».
   */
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

  /**
   * An interjection that is not also a parenthetical word or a conjunction.
   */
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
   * Lists every comma licence that starts at the node: introductory constructions first, then a
   * licence for commas around the node's phrase or before it when the matching context holds. One
   * node can yield several licences.
   */
  private static List<CommaLicense> licensedCommas(Node start) {
    List<CommaLicense> result = new ArrayList<>(IntroductoryConstructions.analyze(start));
    if (licenseCommasAround.matches(start)) result.add(CommaLicense.forPhrase(start, CommaLicense.NeedCommas.around));
    if (licenseCommasBefore.matches(start)) result.add(CommaLicense.forPhrase(start, CommaLicense.NeedCommas.before));
    return result;
  }

  /**
   * Finds commas that no rule supports and removes them. The contexts are subject–verb,
   * object–predicate, around infinitive complements, around obliques, and before «мало/много кто»
   * clauses. It also handles commas next to emphatic words and commas around phrases that are not
   * introductory.
   */
  private static NodePattern excessiveComma() {
    // A comma between an emphasis word and «чтобы», «когда» or «если». The fix deletes it and,
    // through addCommaBefore, puts a comma before the emphasis word unless commaOrOpening already
    // stands there, so «именно, когда» becomes «, именно когда».
    NodePattern emphasizedConjComma = CommonPatterns.comma
      .directlyBefore(NodePattern.N.form("чтобы?|когда|если"))
      .directlyAfter(RussianTreePatterns.emphasis)
      .reportEverythingTouched()
      .message("Лишняя запятая между усилительным словом и союзом?")
      .and((comma, m) -> m.withCorrector(NodeCorrector.replace(comma, "")
        .join(CommaLicense.addCommaBefore(comma.prevNode(), commaOrOpening))));

    // Phrases that look introductory but are not, each with its own message. A phrase placed
    // before a later head clause that is not an xcomp is skipped when there is no comma right
    // after the phrase and no comma between it and the clause. In that case the comma belongs to a
    // clause boundary.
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

    // «всё-таки» is three tokens, so commas are removed over «всё» through neighbour 2.
    NodePattern nonIntroExact = NodePattern.N.inFormSequence(0, "вс[её]", "-", "таки")
      .message("Слово «всё-таки» — не вводное, запятыми не выделяется")
      .and((start, m) -> removeCommas(m, start, start.neighbor(2)));

    // A comma between a subject phrase and its finite verb. The verb may also carry the comma
    // through a copula or auxiliary. Questions with a wh-word before the comma and «мочь» with a
    // preceding oblique are excluded. The count check requires exactly one comma between the
    // subject's start and the verb, so «Доктор Марк, был» is reported, but a subject with a
    // comma-set phrase inside is not.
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

    // A comma between an accusative object and the predicative it depends on. It is kept when the
    // object phrase has punctuation before a discourse word.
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

    // A comma before an infinitive complement whose head stands before the comma with no oblique
    // after it. It is kept before «ли»/«ль» and before an infinitive that has an «или»
    // alternative.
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

    // A comma right after an xcompLike infinitive phrase.
    NodePattern xcompVerbNsubj = NodePattern.N
      .directlyAfter(NodePattern.N.includeIntoReport()
        .inPhrase(xcompLike.before("Comma")))
      .message("Лишняя запятая после глагола-дополнения?");

    // A comma before a preposition whose oblique phrase belongs to a verb before the comma, as an
    // argument.
    NodePattern misparsedArg = NodePattern.N
      .directlyBefore(NodePattern.N
          .withHead("case", NodePattern.N.withHead("obl", NodePattern.N.before("Comma"))
              .includeIntoReport(ReportingKind.Hover)
              .and(obl -> {
                // The oblique counts as an argument only if the verb has valence frames and every
                // frame accepts it. The isEmpty guard is needed because allMatch on an empty list
                // is true.
                Node verb = Objects.requireNonNull(obl.head());
                List<Valence> valences = RussianValences.get(verb);
                return !valences.isEmpty() && valences.stream().allMatch(as -> as.recognizesArgument(obl));
              })))
      .and(CommonPatterns.reportWithPrevWord).message("Запятая перед косвенным дополнением не нужна?");

    // A comma between a word and a following «мало/много кто» clause that hangs from it.
    NodePattern numRelcl = NodePattern.N
      .directlyBefore(NodePattern.N
          .inPhrase(misparsedAdverbWh.after("Comma").withHead(
            NodePattern.N.directlyBefore("Comma").includeIntoReport())))
      .message("Лишняя запятая?");

    // Any of the comma contexts counts only if the comma is unlicensed. The comma is not removed
    // here when a non-introductory phrase starts right after it, since that alternative removes
    // commas on both sides itself.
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
   * A comma next to a noun oblique ("Obl") of a verb that stands across the comma, either before
   * the oblique with a conjunction or particle ahead of it, or after the oblique, even past a
   * closing quote. The verb must have no subject, object or other nominal dependent before Obl,
   * and no «вот» or «о» attached.
   */
  private static NodePattern leadingOblCommas() {
    // Obl must not have a copula or mark of its own, nor follow a mark, which would make it a
    // clause of its own.
    var commonRequirements = NodePattern.N.pos("P?NN.*").markAs("Obl").includeIntoReport(ReportingKind.Hover)
      .withHead("obl",
        NodePattern.N.after("Comma")
          .noDependents("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", NodePattern.N.before("Obl"))
          .noDependents("advmod", NodePattern.N.form("вот"))
          .noDependents("parataxis|discourse", NodePattern.N.form("о"))
      ).noDependents("cop|mark")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark")));


    // Obl counts as an argument when its head's subject is «это», when it has no preposition
    // (unless it belongs to a conjunct without its own comma), or when every valence frame of the
    // verb accepts it.
    var arg = NodePattern.or(
      NodePattern.N.withHead(NodePattern.N.withDependent("nsubj.*", NodePattern.N.form("это"))),
      NodePattern.N.noDependents("case")
        .andNot(
          NodePattern.N.withHead("obl", NodePattern.N.withHeadRelation("conj").noDependents("punct", NodePattern.N.before("Comma")))
        ),
      // every valence frame of the governing verb accepts this oblique as its argument
      NodePattern.custom(obl -> {
        // The guard keeps an empty frame list from passing vacuously, since allMatch on an empty
        // list is true.
        var verb = Objects.requireNonNull(obl.head());
        var valences = RussianValences.get(verb);
        return !valences.isEmpty() && valences.stream().allMatch(s -> s.recognizesArgument(obl));
      })
    );
    // A phrase with «вместо», treated as an adverbial rather than an argument.
    var adjunct = NodePattern.N.withDependent("case", NodePattern.N.form("вместо"));
    // The first branch reports the comma after a conjunction or particle, except when that word
    // belongs to Obl or hangs from a wh-word without a preposition (as in «Что ж,»). The second
    // branch reports the comma after Obl, except before Obl itself or after an appositive.
    return NodePattern.or(
      NodePattern.N.includeIntoReport().directlyBefore(
        NodePattern.N.inPhrase(
          commonRequirements.after("Comma").andOr(
            arg.message("Запятая перед дополнением не нужна?"),
            adjunct.message("Запятая перед обстоятельством не нужна?")
          )
        )
      ).directlyAfter(
        NodePattern.N.pos("CONJ|PARTICLE").includeIntoReport()
          .andNot(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Obl")))
          .andNot(NodePattern.N.withHead(RussianTreePatterns.whWord.noDependents("case")).trace("Что ж,"))
      ),
      NodePattern.N.directlyAfter(
        possiblyEndQuoted(NodePattern.N.inPhrase(
          commonRequirements.before("Comma").andOr(
            arg.message("Запятая после дополнения не нужна?"),
            adjunct.message("Запятая после обстоятельства не нужна?")
          )
        ))
      ).and(CommonPatterns.reportWithPrevWord)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Obl"))))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("appos"))))
    );
  }

  // matches the pattern itself or the pattern preceded by an opening quote
  static NodePattern possiblyStartQuoted(NodePattern pattern) {
    // The first branch requires that the node is not an opening quote, so a quote and the word
    // after it never both match at the same token.
    return NodePattern.or(
      NodePattern.not(RussianTreePatterns.openingQuotations).and(
        pattern
      ),
      RussianTreePatterns.openingQuotations.directlyBefore(
        pattern
      )
    );
  }
  // matches the pattern itself or a closing quote that follows the pattern
  static NodePattern possiblyEndQuoted(NodePattern pattern) {
    // The first branch likewise excludes a closing quote, so only the quote right after the
    // pattern stands for it.
    return NodePattern.or(
      NodePattern.not(RussianTreePatterns.closingQuotations).and(
        pattern
      ),
      RussianTreePatterns.closingQuotations.directlyAfter(
        pattern
      )
    );
  }

}
