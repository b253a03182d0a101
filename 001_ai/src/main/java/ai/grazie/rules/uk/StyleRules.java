/*
 * Builds the Ukrainian style rules: rules() returns a fixed list of rules, mostly pattern rules
 * built here, plus the rules supplied by Euphony and Pleonasm. The largest rule,
 * Style.RUSSIAN_CALQUE, ORs together seven private pattern builders. Each builder matches a word
 * by form or lemma, together with its dependents, head or neighbours, and attaches NodeCorrector
 * replacements. Where a fixed replacement cannot fit, a lambda computes correctors from the
 * matched node, for instance by mapping inflectional endings or reinflecting a neighbour. Message
 * strings and shared sub-patterns live in static final fields, built once at class initialisation
 * and reused by the builders and by the Examples.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

/**
 * Has only static members; rules() is the entry point, and naManir is the only pattern left
 * visible to the rest of the package.
 */
class StyleRules {

  /**
   * Serves as the rule's message and, joined twice with "; ", as the expected message of its
   * example, which has two sentence starts flagged.
   */
  private static final String SENTENCE_CAP_MSG = "Непослідовний регістр початку речення";

  // helpers
  private static String ukKrasce(String... words) {
    // Wraps each word in «» and joins the words as a Ukrainian list: commas between all but the
    // last pair, and « чи » before the last word. For перепрошую, вибачте, пробачте: i=0 gets ", "
    // (0 < 1), i=1 gets " чи " (1 == 1), i=2 gets nothing, giving «перепрошую», «вибачте» чи
    // «пробачте». With one word both tests compare against -1, so no separator is added.
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < words.length; i++) {
      result.append("«").append(words[i]).append("»");
      if (i < (words.length - 2)) {
        result.append(", ");
      }
      if (i == (words.length - 2)) {
        result.append(" чи ");
      }
    }
    return "Українською краще вживати " + result;
  }

  /**
   * These constants appear both as pattern messages and as expected messages in the Examples, so a
   * wording change here updates both sides together.
   */
  private static final String LISTUVATYSYA_MSG = ukKrasce("листуватися");
  private static final String VSERIVNO_MSG = ukKrasce("однаково");
  private static final String PREDSTAVLYATY_MSG = ukKrasce("являти собою");
  private static final String ZUPYNKA_MSG = "Українською правильно писати «зупинка»";
  private static final String PONAD_MSG = "Замість «більше» краще вживати «понад»";
  private static final String VYGLYADATY_MSG = ukKrasce("мати вигляд");
  private static final String VYBACHAYUS_MSG = ukKrasce("перепрошую" , "вибачте", "пробачте");
  private static final String MULTI_PUNCTUATION = "Уникайте використання кількох розділових знаків";
  private static final String MULTI_EXCLAMATION = "Уникайте використання кількох знаків окличу";
  private static final String EXCLAMATION_MARK = "Не використовуйте знаки окличу";
  private static final String SMILEY_USE_MSG = "Розгляньте можливість видалення смайлика, щоб зробити ваш "
                             + "тон більш офіційним";
  private static final String EMOJI_USE_MSG = "Розгляньте можливість видалення емодзі, щоб зробити ваш "
                            + "тон більш офіційним";
  private static final String POLOVYNA_MSG = "Половина не може бути більшою чи меншою";
  
  /**
   * Matches a head whose obl dependent is «відома», «серця» or «уваги» (marked Obl for the $Obl
   * message) governing «до» through case; prijmatyBraty lets an advmod sit between them, as in
   * «близько до серця приймаєш».
   */
  private static final NodePattern doSerca = NodePattern.N
    .withDependent("obl", NodePattern.N
      .form("відома|серця|уваги").markAs("Obl")
      .withDependent("case", NodePattern.N.form("до")));

  /**
   * Marks the object as Obj so the message in prijmatyBraty can quote the actual word through
   * $Obj.
   */
  private static final NodePattern uchast =
    NodePattern.N.form("участ[ьі]|зобов'язання").markAs("Obj");

  /**
   * Rejects «міри» only when it has an adjective or noun amod whose lemma is not «прийнятий», so
   * «прийняті міри» still matches while other modified uses of «міри» do not.
   */
  private static final NodePattern miry =
    NodePattern.N.form("міри").noDependents("amod", NodePattern.N.pos("adj.*|noun.*").noLemma("прийнятий"));
  
  /**
   * Carries no message or correction of its own; simpleCalques adds the message and the
   * replacement «манір».
   */
  static final NodePattern naManir =
    NodePattern.N.form("манер").withDependent("case", NodePattern.N.form("на"));

  /**
   * Each PatternRule pairs an id, title, description, optional link and pattern with Examples: <b>
   * marks the reported span, the second string is the expected message and the remaining strings
   * are the expected corrected texts. The three Formality rules are switched off by default. The
   * calque and apology patterns exclude matches inside quotes through andNot, so quoted speech is
   * not flagged.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Style.RUSSIAN_CALQUE", 
                      "Калька з російської мови",
                      "Слово або мовний зворот, запозичений з російської мови.", 
                      null, russianCalque().andNot(CommonPatterns.insideQuotes),
                      new Example("Сьогодні <b>ведуть з ними переписку</b>.",
                              LISTUVATYSYA_MSG, "Сьогодні <b>листуються</b> з ними."),
                      new Example("Я <b>все рівно</b> вирішив покінчити життя самогубством.",
                              VSERIVNO_MSG, "Я <b>однаково</b> вирішив покінчити життя самогубством."),
                      new Example("Зв’язок поняття з цією назвою <b>носить</b> не суб’єктивнии\u0306 характер",
                              ukKrasce("мати характер"), 
                              "Зв’язок поняття з цією назвою <b>має</b> не суб’єктивнии\u0306 характер"),
                      new Example("Що <b>представляє собою</b> на сьогодні служба порятунку України?",
                              PREDSTAVLYATY_MSG, "Що <b>являє собою</b> на сьогодні служба порятунку України?"),
                      new Example("До наступної <b>останівки</b> вони їхали мовчки.",
                              ZUPYNKA_MSG, "До наступної <b>зупинки</b> вони їхали мовчки."),
                      new Example("Чого ти все так близько до серця <b>приймаєш</b>?",
                              ukKrasce("брати до серця"),
                              "Чого ти все так близько до серця <b>береш</b>?"),
                      new Example("Цьому дереву <b>більше ста</b> років.",
                              PONAD_MSG,
                              "Цьому дереву <b>понад сто</b> років.",
                              "Цьому дереву <b>більш як сто</b> років.",
                              "Цьому дереву <b>більше ніж сто</b> років."),
                      new Example("Він <b>виглядав дуже наляканим</b>.",
                              VYGLYADATY_MSG,
                              "Він <b>мав дуже наляканий вигляд</b>.",
                              "Він <b>видававсь дуже наляканим</b>.",
                              "Він <b>видавався дуже наляканим</b>."),
                      new Example("<b>Прийміть</b> участь у розіграші.",
                              ukKrasce("взяти участь"),
                              "<b>Беріть</b> участь у розіграші.",
                              "<b>Візьміть</b> участь у розіграші."),
                      new Example("Після обговорення постанову було <b>прийнято</b>.",
                              ukKrasce("ухвалити постанову"),
                              "Після обговорення постанову було <b>ухвалено</b>."),
                      new Example("В нас суто ділові <b>взаємовідносини</b>.",
                              "«взаємовідносини» – росіянізм, який в українській мові краще не вживати",
                              "В нас суто ділові <b>відносини</b>.")
                      ),
      new Rule.PatternRule("Style.VYBACHAYUS",
                      "«Вибачте» замість «вибачаюсь»",
                      "Для прохання щось зробити краще використовувати «перепрошую», «вибачте», «пробачте», «даруйте». «Вибачаюсь» доречно вживати, називаючи відповідний процес.",
                      null, vybachayus().andNot(CommonPatterns.insideQuotes),
                      new Example("<b>Вибачаюсь</b>, чи могли б ви говорити тихіше?",
                              VYBACHAYUS_MSG,
                              "<b>Перепрошую</b>, чи могли б ви говорити тихіше?",
                              "<b>Вибачте</b> мені, чи могли б ви говорити тихіше?",
                              "<b>Пробачте</b>, чи могли б ви говорити тихіше?",
                              "<b>Даруйте</b>, чи могли б ви говорити тихіше?")),
      new Rule.PatternRule("Style.LOGIC", "Логічні помилки",
                     "Порушення логіки в тексті.",
                     "https://goroh.pp.ua/%D0%A1%D0%BB%D0%BE%D0%B2%D0%BE%D0%B2%D0%B6%D0%B8%D0%B2%D0%B0%D0%BD%D0%BD%D1%8F/%D0%BF%D0%BE%D0%BB%D0%BE%D0%B2%D0%B8%D0%BD%D0%B0",
                     bilshayaPolovina(),
                     new Example("Уже в 2016 році на <b>більшій половині</b> об’єктів роботи завершені.",
                             POLOVYNA_MSG, "Уже в 2016 році на <b>більшій частині</b> об’єктів роботи завершені.",
                                           "Уже в 2016 році на <b>більш ніж половині</b> об’єктів роботи завершені."
                             )),
      Euphony.rule().ignoreCrazyParses(),
      Pleonasm.rule(),
      new Rule.PatternRule("Style.SENTENCE_CAPITALIZATION",
                     "Одноманітність у початках речень",
                     "Усі речення повинні починатись або з великої літери, або з малої (допустимо в інтернет-спілкуванні).",
                     null,
                     CommonPatterns.sentenceCapitalization("Починати всі речення з великої літери", "Починати всі речення з малої літери")
                       .message(SENTENCE_CAP_MSG),
                     new Example("<b>пе</b>рше речення. <b>Др</b>уге речення.",
                             SENTENCE_CAP_MSG + "; " + SENTENCE_CAP_MSG,
                             "<b>Пе</b>рше речення. <b>Др</b>уге речення.",
                             "<b>пе</b>рше речення. <b>др</b>уге речення."))
        .ignoreCrazyParses(),
      new Rule.PatternRule("Style.EXCLAMATION_MARK",
                     "Використання знака окличу",
                     "Не використовуйте знаки окличу.",
                     null,
                     CommonPatterns.exclamationMark(EXCLAMATION_MARK, NodePattern.or()),
                     new Example("Будемо раді вас <b>бачити!</b>",
                             EXCLAMATION_MARK,
                             "Будемо раді вас бачити<b>.</b>"))
        .styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),
      new Rule.PatternRule("Style.EXPRESSIVE_PUNCTUATION",
                     "Надмірне використання експресивних розділових знаків",
                     "Уникайте використання кількох розділових знаків.",
                     "https://ekadrovik.mcfr.ua/919754",
                     CommonPatterns.expressivePunctuation(MULTI_EXCLAMATION, "Уникайте використання кількох знаків питання", MULTI_PUNCTUATION),
                     new Example("<b>Дякую!!!</b>",
                             MULTI_EXCLAMATION,
                             "Дякую<b>!</b>"),
                     new Example("Що це <b>означає?!</b>",
                             MULTI_PUNCTUATION,
                             "Що це означає<b>?</b>"))
        .styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),
      new Rule.PatternRule("Style.SMILEY_OR_EMOJI_USE",
                     "Використання смайликів або емодзі",
                     "Смайлики та емодзі використовуються для передачі емоцій або ставлення. Рекомендується уникати їх використання в офіційному письмі.",
                     "http://www.nrcu.gov.ua/news.html?newsID=90970",
                     NodePattern.or(CommonPatterns.smileyUse(SMILEY_USE_MSG), CommonPatterns.emojiUse(EMOJI_USE_MSG)),
                     new Example("Ви всі — фантастичні<b> \ud83d\udca5</b>",
                             EMOJI_USE_MSG,
                             "Ви всі — <b>фантастичні</b>"),
                     new Example("Це вагомий аргумент щоб почати<b>:)</b>",
                             SMILEY_USE_MSG,
                             "Це вагомий аргумент щоб <b>почати</b>"))
        .styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses());
  }

  /**
   * All seven builders report under the single id Style.RUSSIAN_CALQUE, each with its own message.
   */
  private static NodePattern russianCalque() {
    return NodePattern.or(simpleCalques(), bilshe(), prijmatyBraty(), vygladati(), naProtyazi(), vidnoshennya(), vChisli());
  }

  /**
   * Anchors on «протязі» as the second word of «на протязі» when it governs a time-unit noun
   * through nmod. The preceding «на» is marked Na, so each of the three corrections replaces the
   * whole span from Na to the anchor: «на протязі хвилини» becomes «протягом хвилини», «впродовж
   * хвилини» or «упродовж хвилини», and the time noun is kept.
   */
  private static NodePattern naProtyazi() {
    // на протязі секунди/хвилини ...
    // впродовж секунди...
    return NodePattern.N
      .inFormSequence(1, new String[]{"на", "протязі"})
      .withDependent("nmod", NodePattern.N.lemma(
        "секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя"))
      .directlyAfter(NodePattern.N.markAs("Na"))
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "протягом"))
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "впродовж"))
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "упродовж"))
      .message("Про тривалість дії правильно писати «протягом»");
  }
  
  /**
   * ORs independent fixed-phrase patterns. Most attach static correctors; the «пошліна» and «вести
   * переписку» cases use lambdas because the replacement depends on the matched ending or touches
   * a second node.
   */
  private static NodePattern simpleCalques() {
    // The regex keeps the captured ending, so «останівки» becomes «зупинки» and «останівці»
    // becomes «зупинці».
    return NodePattern.or(NodePattern
            .N.form("останів[кц]([аиуі]|ою|ах|ам)")
            .message(ZUPYNKA_MSG).correct(NodeCorrector.regexReplace("останів(.*)", "зупин$1")),
          NodePattern
            .N.form("пошлін([аиуо]|ою|і)").message("Українською правильно писати «мито»")
            .and((node, match) -> {
              // The matched form begins with the six-letter stem «пошлін», so what remains is the
              // feminine ending; «пошліною», for example, leaves «ою».
              String femEnding = node.lowForm().substring("пошлін".length());
              // The ending «і» maps to two neuter forms, so both «миті» and «миту» are offered as
              // suggestions.
              if (femEnding.equals("і")) {
                return match.withCorrector(NodeCorrector.replace(node, List.of("миті", "миту")));
              } else {
                // Maps the remaining endings а→о, и→а, у→о, ою→ом and о→о; any other ending yields
                // an empty suffix, that is, the bare stem «мит».
                String mascEnding = femEnding.equals("а") ? "о" : 
                                    femEnding.equals("и") ? "а" :
                                    femEnding.equals("у") ? "о" :
                                    femEnding.equals("ою") ? "ом" :
                                    femEnding.equals("о") ? "о" : "";
                // For example, «пошліною» becomes «митом», and «пошліни» becomes «мита».
                return match.withCorrector(NodeCorrector.replace(node, "мит" + mascEnding));
              }
            }),
          NodePattern
            .N.form("під")
            .includeIntoReport()
            .directlyBefore(NodePattern.N
              .form("редакцією").withDependent("nmod").includeIntoReport())
            .message("Українською правильно писати «за редакцією»")
            .correct(NodeCorrector.replace("за")),
          NodePattern.or(
            NodePattern.N.inFormSequence(0, new String[]{"[ву]", "кінці", "кінців"}).withNeighbor(2, NodePattern.N.markAs("End")),
            NodePattern.N.inFormSequence(0, new String[]{"кінець", "кінців"}).withNeighbor(1, NodePattern.N.markAs("End")),
            NodePattern.N.inFormSequence(0, new String[]{"кінець", "-", "кінців"}).withNeighbor(2, NodePattern.N.markAs("End")),
            NodePattern.N.inFormSequence(0, new String[]{"[ву]", "кінці", "-", "кінців"}).withNeighbor(3, NodePattern.N.markAs("End"))
          ).message(ukKrasce("зрештою"))
            .correct(NodeCorrector.replaceNodes(
              NodePointer.anchor(), NodePointer.marked("End"), "зрештою",
              "урешті", "кінець кінцем", "урешті-решт")),
          NodePattern
            .N.form("замість").directlyBefore(
              NodePattern.N.form("цього").markAs("End")
            ).message(ukKrasce("натомість"))
            .correct(NodeCorrector.replaceNodes(
              NodePointer.anchor(), NodePointer.marked("End"), "натомість")),
          NodePattern
            .N.lemma("зустрічатися").withDependent("nsubj", NodePattern.N.form("випадки"))
            .message("З «випадки» краще вживати «траплятися»")
            .correct(changeVerbLemma("траплятися")),
          NodePattern
            .N.lemma("відволікати").withDependent("obj", NodePattern.N.form("увагу"))
            .message(ukKrasce("відвертати увагу")).correct(changeVerbLemma("відвертати")),
          NodePattern
            .N.lemma("переписуватися").message(LISTUVATYSYA_MSG)
            .correct(NodeCorrector.regexReplace("перепис(.*)", "лист$1")),
          NodePattern
            .N.lemma("носити").withDependent("obj",
              NodePattern.N.lemma("назва|характер|ім'я").markAs("Obj"))
            .message(ukKrasce("мати $Obj")).correct(changeVerbLemma("мати")),
          NodePattern
            .N.form("вс[её]").withDependent("fixed", NodePattern.N.form("рівно"))
            .message(VSERIVNO_MSG)
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "однаково")),
          NodePattern
            .N.lemma("вести").withDependent("obj",
              NodePattern.N.form("переписку").noDependents("amod|det").markAs("Perepis"))
            .message(LISTUVATYSYA_MSG)
            .and((node, match) -> {
              // The object marked Perepis was required to have no amod or det dependent, so
              // deleting it does not leave a stray modifier behind.
              Node perepysk = match.getMarkedNode("Perepis");
              // The verb is relemmatised from «вести» to «листуватися», and the object is removed
              // in the same joined corrector, so «ведуть з ними переписку» becomes «листуються з
              // ними».
              return match.withCorrector(changeVerbLemma("листуватися").from("вести").corrector(node)
                .join(NodeCorrector.removeNode(perepysk)));
            }),
          NodePattern.N
            .lemma("уявля.*|представля.*")
            .andOr(
              NodePattern.N
                .withDependent("obl",
                  NodePattern.N.form("себе")
                    .withDependent("case", NodePattern.N.form("зі|з|із").markAs("Z"))
                    .markAs("Sebe"))
                .and((node, match) -> {
                  // Adverbial participles are rewritten by regex: everything before «вля» is
                  // dropped and «явля» keeps the captured tail, so «представляючи» becomes
                  // «являючи». Other forms switch lemma to «являти» through changeVerbLemma.
                  NodeCorrector firstCorrector = node.hasPos("advp:.*")
                      ? NodeCorrector.regexReplace(node, "(.*)вля(.*)", "явля$2")
                      : changeVerbLemma("являти").corrector(node);
                  // The marked «себе» becomes «собою» and the marked preposition (з/із/зі) is
                  // removed, so «представляє з себе» becomes «являє собою».
                  return match.withCorrector(firstCorrector.join(NodeCorrector.replace(match.getMarkedNode("Sebe"), "собою"))
                    .join(NodeCorrector.removeNode(match.getMarkedNode("Z"))));
                }),
              NodePattern.N
                .withDependent("obl|parataxis:discourse", NodePattern.N.form("собою"))
                .andOr(
                  NodePattern.N
                    .pos("advp:.*")
                    .correct(NodeCorrector.regexReplace("(.*)вля(.*)", "явля$2")),
                  NodePattern.N
                    .correct(changeVerbLemma("являти"))))
            .reportEverythingTouched()
            .message(PREDSTAVLYATY_MSG),
          NodePattern.N.
            lemma("взаємо(відносини|стосунок)").message("«$_» – росіянізм, який в українській мові краще не вживати")
              .correct(NodeCorrector.regexReplace("взаємо(.*)", "$1")),
          NodePattern.N.
            inFormSequence(0, new String[]{"один", "на", "один"}).
              andNot(NodePattern.N.withHead("obl|nmod", NodePattern.N.lemma(".*кла[сд].*|.*став.*|наповз.*|наниз.*"))).
                message(ukKrasce("сам на сам")).
                  correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "сам на сам")),
          NodePattern.N.
            inFormSequence(1, new String[]{"по", "душам"}).withHead("obl", NodePattern.N.
              lemma(".*(говор|мов|балак|бесід).*")).
                message(ukKrasce("щиро", "відверто", "по щирості")).
                  correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "щиро")).
                    correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "відверто")).
                      correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "по щирості")),
          NodePattern.N.
            inFormSequence(1, new String[]{"по", "силах"}).message(
              ukKrasce("під силу", "до снаги")).
                correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "під силу")).
                  correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "до снаги")),
          naManir.message("Правильно писати «на манір»").correct(NodeCorrector.replace("манір"))
      );
  }

  /**
   * Rewrites «виглядати» with an adjective or adverb complement into «мати ... вигляд», as in
   * «виглядав дуже наляканим» → «мав дуже наляканий вигляд». A lambda builds the edit because the
   * verb, the complement and its conjuncts all change together.
   */
  private static NodePattern vygladati() {
    // Instrumental adjective or compb-tagged adverb. The same pattern marks the complement and
    // later filters its conj dependents.
    NodePattern adjv = NodePattern.N.pos("adj:.:v_oru.*|adv:compb.*");
    // Accepts two shapes: the complement attached as xcomp:pred or appos; or an advmod with no
    // following advmod sibling, in which case the verb must also lack obj, iobj and obl
    // dependents.
    return NodePattern.N.lemma("виглядати").andOr(
      NodePattern.N.withDependent("xcomp:pred|appos", adjv.markAs("Marked")),
      NodePattern.N.withDependent("advmod",
                                  adjv.markAs("Marked").andNot(NodePattern.N.withNextSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("advmod")))
                                  ).noDependents("i?obj|obl")
      ).message(VYGLYADATY_MSG).and((node, match) -> {
        // Marked is the complement found by whichever alternative above matched.
        Node adjvNode = match.getMarkedNode("Marked");
        // A form tagged both adj and adv is treated as an adverb.
        boolean isAdj = adjvNode.hasPos("adj.*") && !adjvNode.hasPos("adv.*");
        // Coordinated complements are kept in order only while they match adjv. The first conjunct
        // that fails stops the list, and any later conjuncts are left unchanged.
        List<Node> conjs = StreamEx.of(adjvNode.findDependents("conj")).takeWhile(adjv::matches).toList();
        // Instrumental adjectives are reinflected to masculine accusative inanimate, keeping the
        // rest of the tag. Adverbs ending in е or о have that letter replaced by «ий», so
        // «страшно» becomes «страшний».
        NodeCorrector adjvCorrector = isAdj 
          ? NodeCorrector.inflect(adjvNode, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1")
          : NodeCorrector.regexReplace(adjvNode, "(.*)[ео]", "$1ий");
        for (Node conj: conjs) {
          adjvCorrector = isAdj 
            ? adjvCorrector.join(NodeCorrector.inflect(conj, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1"))
            : adjvCorrector.join(NodeCorrector.regexReplace(conj, "(.*)[ео]", "$1ий"));
        }
        // «вигляд» goes after the last kept conjunct, so the whole coordination sits between the
        // «мати» form and «вигляд».
        Node lastAdjv = conjs.isEmpty() ? adjvNode : conjs.get(conjs.size() - 1);
        // Gives the forms of «мати» that match the verb's tags; this list may be empty.
        List<String> maty = changeVerbLemma("мати").suggestions(node);
        NodeCorrector insVyglyad =  NodeCorrector.insertAfter(lastAdjv, " вигляд");
        // When an adverb complement precedes the verb and a «мати» form exists, the first form is
        // inserted before the adverb's phrase and the verb is deleted, so «страшно виглядав»
        // becomes «мав страшний вигляд».
        if (!isAdj && node.isAfter(adjvNode) && !maty.isEmpty()) {
          return match.withCorrector(adjvCorrector
                                     .join(NodeCorrector.insertBefore(adjvNode.phraseStart(), maty.get(0) + " "))
                                     .join(insVyglyad)
                                     .join(NodeCorrector.removeNode(node)));
        } else {
          // Otherwise the verb is replaced in place by the «мати» forms. For an adjective
          // complement, a further corrector changes only the verb to «видаватися» and leaves the
          // instrumental adjective as it is, which yields «видавався дуже наляканим».
          match = match.withCorrector(NodeCorrector.replace(node, maty).join(adjvCorrector).join(insVyglyad));
          return isAdj ? 
            match.withCorrector(changeVerbLemma("видаватися").corrector(node)) : match;
        }
      });
  }
  
  /**
   * Covers three calques with «приймати/прийняти»: taking part, an obligation or taking to heart
   * (→ брати/взяти); measures (→ вживати заходів / вжиті заходи); and adopting a law, decision or
   * intention (→ ухвалити $Obj). In the first group the object patterns supply the message, and
   * two chained groups add imperfective and perfective replacements, matching the example where
   * «Прийміть» expects both «Беріть» and «Візьміть». Reflexive verbs map to «братися» and
   * «взятися».
   */
  private static NodePattern prijmatyBraty() {
    return NodePattern
      .N.lemma("прийма.*|прийня.*")
      .andOr(
              NodePattern.or(
                NodePattern.or(
                  NodePattern.N.withDependent("obj", uchast), 
                  NodePattern.N.withHead("amod", uchast)
                )
                  .message(ukKrasce("взяти $Obj")),
                CommonPatterns.possiblySkipDown("advmod", doSerca)
                  .message(ukKrasce("брати до $Obl"))
              )
              .andOr(
                NodePattern
                  .N.pos("verb:rev:.*")
                  .correct(changeVerbLemma("братися")),
                NodePattern
                  .N.pos("advp:.*")
                  .correct(NodeCorrector.regexReplace("приймаю(.*)", "беру$1")),
                NodePattern
                  .N
                  .correct(changeVerbLemma("брати"))
              )
              .andOr(
                NodePattern
                .N.pos("verb:rev:.*")
                .correct(changeVerbLemma("взятися")),
                NodePattern
                  .N.pos("adj:.*")
                  .correct(NodeCorrector.regexReplace("прийня(.*)", "взя$1")),
                NodePattern
                  .N
                  .correct(changeVerbLemma("взяти"))
              ),
              NodePattern.or(
                NodePattern.N
                  .withDependent("obj", miry)
                  .and((node, match) -> {
                    // An adverbial participle such as «приймаючи» becomes «вживаючи» by regex;
                    // finite forms change lemma to «вживати».
                    NodeCorrector corrector = 
                      node.hasPos("advp:.*") ? 
                        NodeCorrector.regexReplace(node, "приймаю(.*)", "вживаю$1") 
                        : node.hasPos("adj:.*") ? 
                        NodeCorrector.regexReplace(node, "приймаю(.*)", "вживаю$1") 
                        : changeVerbLemma("вживати").corrector(node);
                    // get(0) relies on the obj dependent that withDependent(miry) already
                    // required. That object becomes genitive «заходів», giving «вживати заходів».
                    return match.withCorrector(corrector.join(NodeCorrector.replace(node.findDependents("obj").get(0), "заходів")));
                  }),
                NodePattern.N
                  .withHead("amod", miry.markAs("Miry"))
                  .correct(NodeCorrector.replace("вжиті").join(NodeCorrector.replace(NodePointer.marked("Miry"), "заходи")))
              ).message(ukKrasce("вживати заходів")),
      NodePattern.N.withDependent("obj", NodePattern.N
        .lemma("постанова|закон|конституція|декларація|вердикт|намір")
        .markAs("Obj"))
        .message(ukKrasce("ухвалити $Obj"))
        .correct(changeVerbLemma("ухвалити")));
  }

  /**
   * Flags «відношення» unless it has a синтаксичний, арифметичний or золотий modifier, or it is
   * the object of «мати» directly followed by «до». Business or personal relations →
   * відносини/стосунки/взаємини; family → взаємини; romantic, marital and similar, or the object
   * of «з'ясовувати» → стосунки; a plural form before «до» → ставлення; «в усіх/певних ...
   * відношеннях» and «в ...му відношенні» become fixed phrases; «по відношенню до» →
   * стосовно/щодо; any other plural → відносини.
   */
  private static NodePattern vidnoshennya() {
    return NodePattern.N
      .lemma("відношення").noDependents("amod",
                                        NodePattern.N.lemma("синтаксичний|арифметичний|золотий"))
      .andNot(NodePattern.N.withHead("obj", NodePattern.N.lemma("мати")).inFormSequence(0, new String[]{"відношення", "до"}))
      .andOr(
             NodePattern.N.withDependent("amod", NodePattern.N.lemma("діловий|особистий"))
             .message(ukKrasce("відносини", "стосунки", "взаємини"))
                .and(changeNnyaToNyEnding("відносин"))
                .and(changeNnyaToOkEnding("стосун"))
                .and(changeNnyaToNyEnding("взаємин")),
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("родинний"))
                              .message(ukKrasce("взаємини"))
                .and(changeNnyaToNyEnding("взаємин")),
             NodePattern.or(
               NodePattern.N.withDependent("amod", 
                NodePattern.N.lemma("позашлюбний|міждержавний|романтичний|сімейний")),
               NodePattern.N.withHead(NodePattern.N.lemma("з'ясовувати")))
                      .message(ukKrasce("стосунки"))
                .and(changeNnyaToOkEnding("стосун")),
             NodePattern.N.pos(".*:p:.*").directlyBefore(NodePattern.N.form("до"))
               .message(ukKrasce("ставлення"))
               .correct(NodeCorrector.regexReplace("відношен(.*)", "ставлен$1")),
             NodePattern.N.inFormSequence(2, new String[]{"[ву]", "багатьох|[ву]сіх", "відношеннях"})
               .message(ukKrasce("з усіх боків", "з усякого погляду", "у всьому"))  
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з усіх боків"))
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з усякого погляду"))
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "у всьому")),
             NodePattern.N.inFormSequence(2, new String[]{"[ву]", "деяких|певних|різних", "відношеннях"})
               .message(ukKrasce("з деяких боків", "з деякого погляду"))  
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з деяких боків"))
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з деякого погляду")),                
             NodePattern.N.form("відношенні").withNeighbor(-2, NodePattern.N.form("[ву]")).andOr(
               NodePattern.N.directlyAfter(
                 NodePattern.N.form("(екологічно|практично|технічно|художньо|інженерно)му"))
                 .message(ukKrasce("з погляду"))  
                 .correct(
                   NodeCorrector
                     .replace(NodePointer.neighbor(-2), "з")
                     .join(NodeCorrector.regexReplace(NodePointer.neighbor(-1), "(.*)му", "$1го"))
                     .join(NodeCorrector.replace("погляду"))),
               NodePattern.N.directlyAfter(
                 NodePattern.N.form("(адміністративно|економічно|культурно|політично|соціально)му")
                   .markAs("Adj"))
                 .message(ukKrasce("в $Adj плані"))              
                 .correct(NodeCorrector.replace("плані")),
               NodePattern.N.directlyAfter(
                 NodePattern.N.form("кількісному"))
                 .message(ukKrasce("кількісно"))
                 .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "кількісно"))
             ),
             NodePattern.N.inFormSequence(1, new String[]{"по", "відношенню", "до"})
               .withHeadRelation("obl|root")
               .message(ukKrasce("стосовно", "щодо"))
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "стосовно"))
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "щодо")),
             NodePattern.N.pos(".*:p:.*").message(ukKrasce("відносини"))
               .and(changeNnyaToNyEnding("відносин"))
             );
  }
  
  /**
   * Returns a custom pattern that swaps the eight-letter stem «відношен» for newStem and maps the
   * ending. It assumes the form starts with that stem, as the forms of «відношення» do.
   */
  private static NodePattern changeNnyaToNyEnding(String newStem) {
    return NodePattern.custom((node, match) -> {
      // For example, «відношенням» leaves «ням».
      String nyaEnding = node.lowForm().substring("відношен".length());
      // Maps ня→и, ь→empty, ням→ам, нями→ами and нях→ах; any other ending is also dropped. With
      // «відносин»: «відношення» becomes «відносини», «відношень» becomes «відносин», and
      // «відношеннях» becomes «відносинах».
      String nyEnding = nyaEnding.equals("ня") ? "и" :
              nyaEnding.equals("ь") ? "" :
                nyaEnding.equals("ням") ? "ам" :
                  nyaEnding.equals("нями") ? "ами" :
                    nyaEnding.equals("нях") ? "ах" : "";
      return match.withCorrector(NodeCorrector.replace(node, newStem + nyEnding));
    });
  }
  
  private static NodePattern changeNnyaToOkEnding(String newStem) {
    return NodePattern.custom((node, match) -> {
      String nyaEnding = node.lowForm().substring("відношен".length());
      // With «стосун»: «відношення» becomes «стосунки», «відношень» becomes «стосунків», and
      // «відношеннями» becomes «стосунками»; an unlisted ending leaves only the stem.
      String okEnding = nyaEnding.equals("ня") ? "ки" :
              nyaEnding.equals("ь") ? "ків" :
                nyaEnding.equals("ням") ? "кам" :
                  nyaEnding.equals("нями") ? "ками" :
                    nyaEnding.equals("нях") ? "ках" : "";
      return match.withCorrector(NodeCorrector.replace(node, newStem + okEnding));
    });
  }
  
  /**
   * A leading verb:perf or verb:imperf in the tag is replaced by the regex «.*», so the target
   * lemma may be found in either aspect while the rest of the tag is kept; «verb:imperf:pres:p:3»
   * becomes «.*:pres:p:3». Other tags pass through unchanged.
   */
  private static ChangeLemma changeVerbLemma(String toLemma) {
    return ChangeLemma.to(toLemma).transformPos(pos -> 
      pos.startsWith("verb:perf") ? ".*" + pos.substring("verb:perf".length()) : 
      pos.startsWith("verb:imperf") ? ".*" + pos.substring("verb:imperf".length()) : 
      pos);
  }
  
  /**
   * Fires only when «вибачаюсь» or «вибачаюся» has no nsubj dependent, so a form with an explicit
   * subject is not flagged. Four alternative replacements are offered.
   */
  private static NodePattern vybachayus() {
    return NodePattern.N.form("вибачаюс[ья]")
      .message(VYBACHAYUS_MSG)
      .noDependents("nsubj")
      .correct(NodeCorrector.replace(
        "перепрошую", "вибачте мені", "пробачте","даруйте"
      ));
  }
  
  /**
   * «половина» with the modifier «більший» gets two separate corrections: the noun becomes
   * «частина» by regex, keeping its ending, or the adjective becomes «більш ніж». So «більшій
   * половині» yields «більшій частині» or «більш ніж половині». With «менший», only the noun swap
   * is offered.
   */
  private static NodePattern bilshayaPolovina() {
    return
      NodePattern.N.lemma("половина")
      .andOr(
        NodePattern.N
          .withDependent("amod", NodePattern.N.lemma("більший").markAs("Bilshaya"))
          .correct(NodeCorrector.regexReplace("половин(.*)", "частин$1"))
          .correct(NodeCorrector.replace(NodePointer.marked("Bilshaya"), "більш ніж")),
        NodePattern.N
          .withDependent("amod", NodePattern.N.lemma("менший"))
          .correct(NodeCorrector.regexReplace("половин(.*)", "частин$1"))
      )        
      .message("Половина не може бути більшою чи меншою")
      .reportEverythingTouched();
  }
  
  /**
   * Flags «більше» directly before any of three things: a genitive numeral or a number (but not
   * «один»); a genitive time-unit noun with no numeral modifier; or «$» followed by a number. It
   * is skipped when «не» directly precedes it.
   */
  private static NodePattern bilshe() {
    return NodePattern
      .N.form("більше").message("Замість «більше» краще вживати «понад»")
      .directlyBefore(NodePattern.or(
        NodePattern.N.pos("numr:.*:v_rod.*|number").noLemma("один"),
        NodePattern.N.lemma("секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя")
          .pos("noun:.*:v_rod.*").noDependents("nummod(:gov)?"),
        NodePattern.N.form("\\$").directlyBefore(NodePattern.N.pos("number"))
      ))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("не")))
      .and((node, match) -> {
        // Three alternative replacements for «більше» itself; the lines below may extend each of
        // them.
        List<NodeCorrector> correctors = List.of(
          NodeCorrector.replace(node, "понад"),
          NodeCorrector.replace(node, "більш як"),
          NodeCorrector.replace(node, "більше ніж")
        );
        // The directlyBefore condition already required a following node; requireNonNull turns any
        // breach of that into an immediate exception.
        Node next = Objects.requireNonNull(node.nextNode());
        if (next.hasPos("numr.*")) {
          // A following numeral is reinflected from genitive to nominative in every alternative,
          // so «більше ста» becomes «понад сто».
          correctors = StreamEx.of(correctors).map(c -> c.join(NodeCorrector.inflect(next, "(.*):v_rod(.*)", "$1:v_naz$2"))).toList();
        } else if (next.hasPos("noun.*")) {
          // A following noun goes from genitive to accusative in every alternative, so «більше
          // року» becomes «понад рік».
          correctors = StreamEx.of(correctors).map(c -> c.join(NodeCorrector.inflect(next, "(.*):v_rod(.*)", "$1:v_zna$2"))).toList();
        }
        return match.withCorrectors(correctors);
      });
  }
    
  /**
   * Skips an anchor that sits directly before a flat:title node placed right after its head.
   * Otherwise «в числі» (anchored on «числі») becomes «серед», «з числа» becomes «з-поміж», and «в
   * тому числі» (anchored on «в») becomes «зокрема». Each correction replaces the whole span
   * between the neighbour pointers.
   */
  private static NodePattern vChisli() {
    return NodePattern
      .N.andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("flat:title").directlyAfterHead()))
      .andOr(
        NodePattern.N.inFormSequence(1, new String[]{"[ву]", "числі"}).message(ukKrasce("серед"))
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "серед")),
        NodePattern.N.inFormSequence(1, new String[]{"і?з|зі", "числа"}).message(ukKrasce("з-поміж"))
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "з-поміж")),
        NodePattern.N.inFormSequence(0, new String[]{"[ву]", "тому", "числі"}).message(ukKrasce("зокрема"))
          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "зокрема"))
      );
  }

}
