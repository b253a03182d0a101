/*
 * Builds the list of Ukrainian style rules: calques from Russian, the apologetic form «вибачаюсь»,
 * the "bigger half" logic error, exclamation marks, repeated punctuation and smileys or emoji,
 * together with the Euphony, Pleonasm and sentence-capitalization rules. Each pattern rule pairs a
 * NodePattern over the dependency tree with a message, examples and suggested corrections. The
 * private builders compose patterns with or, andOr and andNot, mark nodes by name, and attach
 * NodeCorrectors, some of them computed in lambdas from the marked nodes. Messages come from
 * ukKrasce, and a few shared static patterns are reused by several builders.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.SentenceCapitalizationRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.marked;

/**
 * Holds only static members and keeps no mutable state; outside the class only rules() and naManir
 * are visible.
 */
class StyleRules {

  /**
   * Quotes each word in «» and joins them as a Ukrainian list. For ("перепрошую", "вибачте",
   * "пробачте"), i=0 and i=1 both satisfy i < length-2 except the last pair, so the result is
   * «перепрошую», «вибачте» чи «пробачте». With one word, length-2 is -1, so neither separator is
   * added.
   */
  private static String ukKrasce(String... words) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < words.length; i++) {
      result.append("«").append(words[i]).append("»");
      // A comma goes after every word except the last two.
      if (i < words.length - 2) {
        result.append(", ");
      }
      // «чи» ("or") goes only between the last two words. A single word never reaches this branch.
      if (i == words.length - 2) {
        result.append(" чи ");
      }
    }
    return "Українською краще вживати " + result;
  }

  /**
   * These messages are built once, when the class is initialized, and then shared by the patterns
   * below.
   */
  private static final String LISTUVATYSYA_MSG = ukKrasce("листуватися");
  private static final String VSERIVNO_MSG = ukKrasce("однаково");
  private static final String PREDSTAVLYATY_MSG = ukKrasce("являти собою");
  private static final String ZUPYNKA_MSG = "Українською правильно писати «зупинка»";
  private static final String PONAD_MSG = "Замість «більше» краще вживати «понад»";
  private static final String VYGLYADATY_MSG = ukKrasce("мати вигляд");
  private static final String VYBACHAYUS_MSG = ukKrasce("перепрошую", "вибачте", "пробачте");
  private static final String MULTI_PUNCTUATION = "Уникайте використання кількох розділових знаків";
  private static final String MULTI_EXCLAMATION = "Уникайте використання кількох знаків оклику";
  private static final String EXCLAMATION_MARK = "Не використовуйте знаки оклику";
  private static final String SMILEY_USE_MSG = "Розгляньте можливість видалення смайлика, щоб зробити ваш тон більш офіційним";
  private static final String EMOJI_USE_MSG = "Розгляньте можливість видалення емодзі, щоб зробити ваш тон більш офіційним";
  private static final String POLOVYNA_MSG = "Половина не може бути більшою чи меншою";

  /**
   * Matches a head that has an obl dependent «відома», «серця» or «уваги», itself governed by the
   * preposition «до». The noun is marked Obl so that the message "брати до $Obl" can quote it.
   */
  private static final NodePattern doSerca = NodePattern.N.withDependent("obl", NodePattern.N.form("відома|серця|уваги").markAs("Obl")
          .withDependent("case", NodePattern.N.form("до")));

  /**
   * Marks «участь/участі» or «зобов'язання» as Obj. prijmatyBraty uses it both as the verb's
   * object and as the head of a participle attached by amod («прийнята участь»).
   */
  private static final NodePattern uchast =
    NodePattern.N.form("участ[ьі]|зобов'язання").markAs("Obj");

  /**
   * Accepts «міри» only when it has no adjective or noun modifier other than «прийнятий». This
   * keeps «прийняті міри» matchable from the participle side while rejecting phrases where «міри»
   * carries some other modifier.
   */
  private static final NodePattern miry = NodePattern.N.form("міри").noDependents("amod",
          NodePattern.N.pos("adj.*|noun.*").noLemma("прийнятий"));

  /**
   * Package-visible, unlike the other patterns. It matches the noun «манер» governed by «на», so
   * only the noun needs replacing to get «на манір».
   */
  static final NodePattern naManir = NodePattern.N
          .form("манер").withDependent("case", NodePattern.N.form("на"));

  /**
   * Returns an immutable list built by List.of on every call. The calque and apology rules are
   * suppressed inside quotes by andNot(insideQuotes). The last three rules are tagged with the
   * Formality style flavor and are disabled by default. In messages, $Obj and $Obl refer to the
   * nodes marked with those names in the patterns.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Style.RUSSIAN_CALQUE",
        "Калька з російської мови",
        "Слово або мовний зворот, запозичений з російської мови.",
        null,
        () -> russianCalque().andNot(insideQuotes),
        new Example("Сьогодні <b>ведуть з ними переписку</b>.",
            "Сьогодні <b>листуються</b> з ними."),
        new Example("Я <b>все рівно</b> вирішив покінчити життя самогубством.",
            "Я <b>однаково</b> вирішив покінчити життя самогубством."),
        new Example("Зв’язок поняття з цією назвою <b>носить</b> не суб’єктивнии\u0306 характер",
            "Зв’язок поняття з цією назвою <b>має</b> не суб’єктивнии\u0306 характер"),
        new Example("Що <b>представляє собою</b> на сьогодні служба порятунку України?",
            "Що <b>являє собою</b> на сьогодні служба порятунку України?"),
        new Example("До наступної <b>останівки</b> вони їхали мовчки.",
            "До наступної <b>зупинки</b> вони їхали мовчки."),
        new Example("Чого ти все так близько до серця <b>приймаєш</b>?",
            "Чого ти все так близько до серця <b>береш</b>?"),
        new Example("Цьому дереву <b>більше ста</b> років.",
            "Цьому дереву <b>понад сто</b> років.",
            "Цьому дереву <b>більш як сто</b> років.",
            "Цьому дереву <b>більше ніж сто</b> років."
        ),
        new Example("Він <b>виглядав дуже наляканим</b>.",
            "Він <b>мав дуже наляканий вигляд</b>.",
            "Він <b>видававсь дуже наляканим</b>.",
            "Він <b>видавався дуже наляканим</b>."
        ),
        new Example("<b>Прийміть</b> участь у розіграші.", "<b>Беріть</b> участь у розіграші.", "<b>Візьміть</b> участь у розіграші."
        ),
        new Example("Після обговорення постанову було <b>прийнято</b>.", "Після обговорення постанову було <b>ухвалено</b>."),
        new Example("В нас суто ділові <b>взаємовідносини</b>.", "В нас суто ділові <b>відносини</b>.")
      ),
      new Rule.PatternRule("Style.VYBACHAYUS",
        "«Вибачте» замість «вибачаюсь»",
        "Для прохання щось зробити краще використовувати «перепрошую», «вибачте», «пробачте», «даруйте». «Вибачаюсь» доречно вживати, називаючи відповідний процес.",
        null,
        () -> vybachayus().andNot(insideQuotes),
        new Example("<b>Вибачаюсь</b>, чи могли б ви говорити тихіше?",
          "<b>Перепрошую</b>, чи могли б ви говорити тихіше?",
          "<b>Вибачте</b> мені, чи могли б ви говорити тихіше?",
          "<b>Пробачте</b>, чи могли б ви говорити тихіше?",
          "<b>Даруйте</b>, чи могли б ви говорити тихіше?"
      )),
      new Rule.PatternRule("Style.LOGIC",
        "Логічні помилки",
        "Порушення логіки в тексті.",
        "https://goroh.pp.ua/%D0%A1%D0%BB%D0%BE%D0%B2%D0%BE%D0%B2%D0%B6%D0%B8%D0%B2%D0%B0%D0%BD%D0%BD%D1%8F/%D0%BF%D0%BE%D0%BB%D0%BE%D0%B2%D0%B8%D0%BD%D0%B0",
        StyleRules::bilshayaPolovina,
        new Example("Уже в 2016 році на <b>більшій половині</b> об’єктів роботи завершені.",
          "Уже в 2016 році на <b>більшій частині</b> об’єктів роботи завершені.",
          "Уже в 2016 році на <b>більш ніж половині</b> об’єктів роботи завершені."
        )),
      Euphony.rule(),
      Pleonasm.rule(),
      new SentenceCapitalizationRule("Одноманітність у початках речень",
        "Усі речення повинні починатись або з великої літери, або з малої (допустимо в інтернет-спілкуванні).", null,
        "перше речення. <i>Др</i>уге речення.", "Непослідовний регістр початку речення", "Починати всі речення з великої літери"),
      new Rule.PatternRule("Style.EXCLAMATION_MARK",
        "Використання знака оклику",
        "Не використовуйте знаки оклику.",
        null,
        () -> CommonPatterns.exclamationMark(EXCLAMATION_MARK, or()),
        new Example("Будемо раді вас <b>бачити!</b>", "Будемо раді вас бачити<b>.</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault(),
      new Rule.PatternRule("Style.EXPRESSIVE_PUNCTUATION",
          "Надмірне використання експресивних розділових знаків",
          "Уникайте використання кількох розділових знаків.",
          "https://ekadrovik.mcfr.ua/919754",
          CommonPatterns.expressivePunctuation(
              MULTI_EXCLAMATION,
              "Уникайте використання кількох знаків питання",
              MULTI_PUNCTUATION),
          new Example("<b>Дякую!!!</b>", "Дякую<b>!</b>"),
          new Example("Що це <b>означає?!</b>", "Що це означає<b>?</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault(),
      new Rule.PatternRule("Style.SMILEY_OR_EMOJI_USE",
        "Використання смайликів або емодзі",
        "Смайлики та емодзі використовуються для передачі емоцій або ставлення. Рекомендується уникати їх використання в офіційному письмі.",
        "http://www.nrcu.gov.ua/news.html?newsID=90970",
        () -> or(CommonPatterns.smileyUse().message(SMILEY_USE_MSG), CommonPatterns.emojiUse(EMOJI_USE_MSG)),
        new Example("Ви всі — фантастичні<b> 💥</b>", "Ви всі — <b>фантастичні</b>"),
        new Example("Це вагомий аргумент щоб почати<b>:)</b>", "Це вагомий аргумент щоб <b>почати</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault()
    );
  }

  /**
   * Joins the independent calque families with or, so a word is reported if any family matches.
   */
  private static NodePattern russianCalque() {
    return or(simpleCalques(), bilshe(), prijmatyBraty(), vygladati(), naProtyazi(), vidnoshennya(), vChisli());
  }

  /**
   * Anchors on «протязі» at index 1 of the form sequence and requires an nmod dependent naming a
   * time unit. The preceding word is marked Na, so each replaceNodes call spans from Na to the
   * anchor. For example, «на протязі року» yields three suggestions: «протягом року», «впродовж
   * року» and «упродовж року».
   */
  private static NodePattern naProtyazi() {
    return NodePattern.N.inFormSequence(1, "на", "протязі")
            .withDependent("nmod", (NodePattern.N.lemma("секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя")))
            .directlyAfter(NodePattern.N.markAs("Na"))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "протягом"))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "впродовж"))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "упродовж"))
            .message("Про тривалість дії правильно писати «протягом»");
  }

  /**
   * A flat or of self-contained patterns. Each carries its own message and corrections. Multi-word
   * ones mark the last word they cover (End) or use neighbor offsets, so that replaceNodes
   * rewrites the whole span at once. For example, in «в кінці кінців» the End mark sits at
   * neighbor 2, and the three words are replaced together.
   */
  private static NodePattern simpleCalques() {
    return or(
      NodePattern.N
        .form("останів[кц]([аиуі]|ою|ах|ам)")
        .message(ZUPYNKA_MSG)
        .correct(NodeCorrector.regexReplace("останів(.*)", "зупин$1")),
      NodePattern.N
        .form("пошлін([аиуо]|ою|і)")
        .message("Українською правильно писати «мито»")
        .and((node, match) -> {
          // the ending after the six-letter stem "пошлін"
          String femEnding = node.lowForm().substring(6);
          // The ending «і» can be read as two different cases, so both neuter forms «миті» and
          // «миту» are offered.
          if (femEnding.equals("і")) {
            return match.withCorrector(
              NodeCorrector.replace(node, List.of("миті", "миту")));
          }
          // Maps each feminine ending the form regex accepts to the matching ending of the neuter
          // «мито»: «пошліна»→«мито», «пошліни»→«мита», «пошліною»→«митом», «пошліну»→«мито».
          String mascEnding = femEnding.equals("а") ? "о"
            : femEnding.equals("и") ? "а"
              : femEnding.equals("у") ? "о"
                : femEnding.equals("ою") ? "ом"
                  : femEnding.equals("о") ? "о" : "";
          // The corrected form is the stem «мит» plus the mapped ending.
          return match.withCorrector(NodeCorrector.replace(node, "мит" + mascEnding));
        }),
      NodePattern
        .N
        .form("під")
        .includeIntoReport()
        .directlyBefore(NodePattern.N.form("редакцією").withDependent("nmod").includeIntoReport())
        .message("Українською правильно писати «за редакцією»")
        .correct(NodeCorrector.replace("за")),

      NodePattern.or(
        NodePattern.N.inFormSequence(0, "[ву]", "кінці", "кінців").withNeighbor(2, NodePattern.N.markAs("End")),
        NodePattern.N.inFormSequence(0, "кінець", "кінців").withNeighbor(1, NodePattern.N.markAs("End")),
        NodePattern.N.inFormSequence(0, "кінець", "-", "кінців").withNeighbor(2, NodePattern.N.markAs("End")),
        NodePattern.N.inFormSequence(0, "[ву]", "кінці", "-", "кінців").withNeighbor(3, NodePattern.N.markAs("End"))
      )
        .message(ukKrasce("зрештою"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"),
          "зрештою", "урешті", "кінець кінцем", "урешті-решт")),

      NodePattern
        .N
        .form("замість")
        .directlyBefore(NodePattern.N.form("цього").markAs("End"))
        .message(ukKrasce("натомість"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "натомість")),

      NodePattern
        .N
        .lemma("зустрічатися")
        .withDependent("nsubj", NodePattern.N.form("випадки"))
        .message("З «випадки» краще вживати «траплятися»")
        .correct(changeVerbLemma("траплятися")),
      NodePattern
        .N
        .lemma("відволікати")
        .withDependent("obj", NodePattern.N.form("увагу"))
        .message(ukKrasce("відвертати увагу"))
        .correct(changeVerbLemma("відвертати")),
      NodePattern
        .N
        .lemma("переписуватися")
        .message(LISTUVATYSYA_MSG)
        .correct(NodeCorrector.regexReplace("перепис(.*)", "лист$1")),
      NodePattern
        .N
        .lemma("співпасти")
        .message(ukKrasce("збігтися"))
        .correct(changeVerbLemma("збігтися")),
      NodePattern
        .N
        .lemma("пересікатися")
        .message(ukKrasce("перетинатися"))
        .correct(changeVerbLemma("перетинатися")),
      NodePattern
        .N
        .lemma("носити")
        .withDependent("obj", NodePattern.N.lemma("назва|характер|ім'я").markAs("Obj"))
        .message(ukKrasce("мати $Obj"))
        .correct(changeVerbLemma("мати")),
      NodePattern
        .N
        .form("вс[её]")
        .withDependent("fixed", NodePattern.N.form("рівно"))
        .message(VSERIVNO_MSG)
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "однаково")),

      NodePattern.N.lemma("вести").withDependent("obj", NodePattern.N.form("переписку").noDependents("amod|det").markAs("Perepis"))
        .message(LISTUVATYSYA_MSG)
        .and((node, match) -> {
          // The obj pattern matched «переписку» with no modifiers, so the whole idiom collapses
          // into one verb.
          Node perepis = match.getMarkedNode("Perepis");
          // Changes only the «вести» verb to «листуватися» and deletes the noun, so «ведуть з ними
          // переписку» becomes «листуються з ними».
          return match.withCorrector(
            changeVerbLemma("листуватися").from("вести").corrector(node).join(NodeCorrector.removeNode(perepis))
          );
        }),
      NodePattern.N.lemma("вести").withDependent("obj",
          NodePattern.N.form("переписку")
              .withDependent("amod|det", NodePattern.N.directlyBeforeHead().markAs("Adj")).markAs("Perepis"))
            .message(ukKrasce("проводити листування"))
            .and((node, match) -> {
            // This variant requires an adjective or determiner placed directly before «переписку».
            // That word must be kept and made to agree with the new noun.
            Node perepis = match.getMarkedNode("Perepis");
            Node adj = match.getMarkedNode("Adj");
            // Three edits are joined: the verb becomes «проводити», the noun becomes neuter
            // «листування», and the adjective is re-inflected from the feminine tag adj:f: to the
            // neuter adj:n:. For example, «ведуть ділову переписку» becomes «проводять ділове
            // листування».
            return match.withCorrector(
              changeVerbLemma("проводити").from("вести").corrector(node)
                .join(NodeCorrector.replace(perepis, "листування"))
                .join(NodeCorrector.inflect(adj, "adj:f:(.*)", "adj:n:$1"))
            );
          }),

      NodePattern.N
        .lemma("уявля.*|представля.*")
        .andOr(
          NodePattern.N.withDependent("obl", NodePattern.N.form("себе")
            .withDependent("case", NodePattern.N.form("зі|з|із").markAs("Z"))
            .markAs("Sebe")
          ).and((node, match) -> {
              // Adverbial participles are rewritten by regex rather than by lemma, so
              // «представляючи» becomes «являючи». Any text before «вля» is dropped. The marked
              // «себе» becomes «собою» and the marked preposition is removed, so «представляє з себе»
              // becomes «являє собою».
              NodeCorrector firstCorrector = node.hasPos("advp:.*") ?
                NodeCorrector.regexReplace(node, "(.*)вля(.*)", "явля$2") : changeVerbLemma("являти").corrector(node);
              return match.withCorrector(
                firstCorrector.join(NodeCorrector.replace(match.getMarkedNode("Sebe"), "собою")).join(NodeCorrector.removeNode(match.getMarkedNode("Z")))
              );
            }),
          NodePattern.N.withDependent("obl|parataxis:discourse", NodePattern.N.form("собою"))
              .andOr(
                NodePattern.N.pos("advp:.*")
                  .correct(NodeCorrector.regexReplace("(.*)вля(.*)", "явля$2")),
                NodePattern.N.correct(changeVerbLemma("являти"))
          ))
        .reportEverythingTouched()
        .message(PREDSTAVLYATY_MSG),
      NodePattern
        .N
        .lemma("взаємо(відносини|стосунок)")
        .message("Слово «$_» – росіянізм, який в українській мові краще не вживати")
        .correct(NodeCorrector.regexReplace("взаємо(.*)", "$1")),
      NodePattern.N.inFormSequence(0, "один", "на", "один")
        .andNot(NodePattern.N.withHead("obl|nmod", NodePattern.N.lemma(".*кла[сд].*|.*став.*|наповз.*|наниз.*")))
        .message(ukKrasce("сам на сам"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "сам на сам")),

      NodePattern.N.inFormSequence(1, "по", "душам").withHead("obl", NodePattern.N.lemma(".*(говор|мов|балак|бесід).*"))
        .message(ukKrasce("щиро", "відверто", "по щирості"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "щиро"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "відверто"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "по щирості")),

      NodePattern.N.inFormSequence(1, "по", "силах").message(ukKrasce("під силу", "до снаги"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "під силу"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "до снаги")),
      naManir
        .message("Правильно писати «на манір»")
        .correct(NodeCorrector.replace("манір")),
      NodePattern.N.lemmaCaseSensitive("ВУЗ")
        .andNot(NodePattern.or(
          CommonPatterns.firstWord,
          NodePattern.N.directlyAfter(CommonPatterns.capitalizedMiddle).directlyBefore(CommonPatterns.capitalizedMiddle)))
        .and((node, match) -> {
          // Converts any inflected form of «ВУЗ» by vowel swaps followed by the stem swap. For
          // example, «вузи» becomes «вузі» after и→і, then «виші» after вуз→виш. «вузом» becomes
          // «вузем» after о→е, then «вишем». «вузами», however, turns into «вишамі».
          String newForm = node.lowForm().replace("и", "і").replace("е", "у").replace("о", "е").replace("вуз", "виш");
          // A converted form the spellchecker rejects (such as «вишамі») leaves the match without
          // a corrector, so no suggestion is offered. An accepted form is also lowercased.
          return node.tree().treeSupport().isAcceptedBySpellchecker(newForm)
            ? match.withCorrector(CommonPatterns.lowercaseNode(node.copyWithForm(newForm))) : match;
        })
        .message("Українською краще вживати «виш» маленькими літерами"),
      replaceNounCalque("оснастка", "оснащення"),
      replaceNounCalque("співпадіння", "збіг"),
      replaceNounCalque("задіяння", "залучення"),
      replaceNounCalque("нагрузка", "навантаження"),
      replaceNounCalque("пересічення", "перетин"),
      replaceNounCalque("заготовка", "заготівля"),
      replaceNounCalque("навик", "навичка"),
      replaceNounCalque("переговірник|переговорник", "перемовник"),
      replaceNounCalque("вуз", "виш"),
      replaceNounCalque("бажаючий", "охочий"),
      replaceNounCalque("брюки", "штани"),

      NodePattern
        .N
        .lemma("багатократний")
        .correct(ChangeLemma.to("багаторазовий").transformPos(pos -> pos.replace(":bad", "")))
        .message(ukKrasce("багаторазовий")),
      NodePattern
        .N
        .lemma("уточнюючий")
        .correct(ChangeLemma.to("уточнювальний").transformPos(pos -> pos.replace(":adjp:actv:imperf:bad", "")))
        .message(ukKrasce("уточнювальний")),
      NodePattern
        .N
        .form("багатократно")
        .correct(NodeCorrector.replace("багаторазово"))
        .message(ukKrasce("багаторазово")),
      NodePattern
        .N
        .form("охотно")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
        .correct(NodeCorrector.replace("охоче"))
        .message(ukKrasce("охоче"))
    );
  }

  /**
   * Rewrites «виглядати + adjective in the instrumental / adverb» into «мати ... вигляд», and for
   * adjectives also offers «видаватися».
   */
  private static NodePattern vygladati() {
    // Accepts adjectives in the instrumental case of any gender, or adverbs in the base
    // comparative degree. The same pattern is reused below to decide how far a chain of
    // coordinated words extends.
    NodePattern adjv = NodePattern.N.pos("adj:.:v_oru.*|adv:compb.*");
    return NodePattern.N
            .lemma("виглядати")
            .andOr(
                    NodePattern.N.withDependent("xcomp:pred|appos", adjv.markAs("Marked")),
                    NodePattern.N.withDependent("advmod",
                                    adjv.markAs("Marked").andNot(NodePattern.N.withNextSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("advmod"))))
                            .noDependents("i?obj|obl"))
            .message(VYGLYADATY_MSG)
            .and((node, match) -> {
              // «Marked» is the adjective or adverb found by one of the two andOr branches, so it
              // is always present here.
              Node adjvNode = match.getMarkedNode("Marked");
              // An adjective reading without any adverb reading selects inflection; everything
              // else is rewritten by regex as an adverb.
              boolean isAdj = adjvNode.hasPos("adj.*") && !adjvNode.hasPos("adv.*");
              // Collects the conj dependents in order and stops at the first one that does not
              // match adjv. Conjuncts after that one are left untouched.
              List<Node> conjs = StreamEx.of(adjvNode.findDependents("conj")).takeWhile(adjv::matches).toList();

              // Adjectives are re-inflected to masculine accusative inanimate so that they agree
              // with «вигляд». Adverbs lose their final е/о and take «ий», so «погано» becomes
              // «поганий» and «добре» becomes «добрий».
              NodeCorrector adjvCorrector = isAdj ? NodeCorrector.inflect(adjvNode, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1")
              : NodeCorrector.regexReplace(adjvNode,  "(.*)[ео]", "$1ий");
              // Every collected conjunct gets the same treatment as the first word, joined into
              // one corrector.
              for (var conj : conjs) {
                adjvCorrector = isAdj ?
                        adjvCorrector.join(NodeCorrector.inflect(conj, "adj:.:v_oru(.*)", "adj:m:v_zna:rinanim$1")) :
                        adjvCorrector.join(NodeCorrector.regexReplace(conj, "(.*)[ео]", "$1ий"));
              }
              // «вигляд» is inserted after the last conjunct, so the whole coordinated group stays
              // in front of the noun.
              Node lastAdjv = conjs.isEmpty() ? adjvNode : conjs.getLast();
              // Gives the forms of «мати» that match the verb's grammatical tags; for «виглядав»
              // this is «мав».
              List<String> maty = changeVerbLemma("мати").suggestions(node);
              NodeCorrector insVyglyad = NodeCorrector.insertAfter(lastAdjv, " вигляд");
              // When an adverb precedes the verb, as in «погано виглядає», the verb is removed and
              // «має » is inserted at the adverb's phrase start, giving «має поганий вигляд». This
              // branch needs at least one «мати» form to insert.
              if (!isAdj && node.isAfter(adjvNode) && !maty.isEmpty()) {
                return match.withCorrector(adjvCorrector
                                              .join(NodeCorrector.insertBefore(adjvNode.phraseStart(), maty.getFirst() + " "))
                                              .join(insVyglyad)
                                              .join(NodeCorrector.removeNode(node)));
              }
              // Otherwise the verb itself becomes «мати». For example, «виглядав дуже наляканим»
              // becomes «мав дуже наляканий вигляд».
              match = match.withCorrector(NodeCorrector.replace(node, maty).join(adjvCorrector).join(insVyglyad));
              // For adjectives a second alternative keeps the adjective as it is and only changes
              // the verb to «видаватися», as in «видавався дуже наляканим».
              return isAdj ? match.withCorrector(changeVerbLemma("видаватися").corrector(node)) : match;
            });
  }

  /**
   * Covers four idioms built on «приймати/прийняти»: «участь/зобов'язання», «до серця», «міри» and
   * decisions such as «постанову». For the first two, two successive andOr groups each contribute
   * a suggestion: one based on «брати» and one based on «взяти». Each group checks reflexive
   * verbs, adverbial participles and adjectival participles before its catch-all. For example,
   * «прийміть участь» yields «беріть» and «візьміть», «приймаючи» becomes «беручи», and «прийнята»
   * becomes «взята».
   */
  private static NodePattern prijmatyBraty() {
    return NodePattern.N
      .lemma("прийма.*|прийня.*")
      .andOr(
        or(
          or(
            NodePattern.N.withDependent("obj", uchast),
            NodePattern.N.withHead("amod", uchast)
          ).message(ukKrasce("взяти $Obj")),
          possiblySkipDown("advmod", doSerca).message(ukKrasce("брати до $Obl"))
        ).andOr(
            NodePattern.N.pos("verb:rev:.*").correct(changeVerbLemma("братися")),
            NodePattern.N.pos("advp:.*").correct(NodeCorrector.regexReplace("приймаю(.*)", "беру$1")),
            NodePattern.N.correct(changeVerbLemma("брати"))
          ).andOr(
            NodePattern.N.pos("verb:rev:.*").correct(changeVerbLemma("взятися")),
            NodePattern.N.pos("adj:.*").correct(NodeCorrector.regexReplace("прийня(.*)", "взя$1")),
            NodePattern.N.correct(changeVerbLemma("взяти"))
          ),
        or(
          NodePattern.N.withDependent("obj", miry).and((node, match) -> {
            // Adverbial participles are rewritten by regex, so «приймаючи» becomes «вживаючи».
            // Finite verbs switch lemma to «вживати», which keeps their grammatical form.
            NodeCorrector corrector = node.hasPos("advp:.*") ? NodeCorrector.regexReplace(node, "приймаю(.*)", "вживаю$1") :
                                           (node.hasPos("adj:.*")) ? NodeCorrector.regexReplace(node, "приймаю(.*)", "вживаю$1") :
                                      changeVerbLemma("вживати").corrector(node);
            // The pattern guarantees an obj dependent. The first one is replaced by the genitive
            // «заходів», which «вживати» requires, so «приймати міри» becomes «вживати заходів».
            return match.withCorrector(corrector.join(NodeCorrector.replace(node.findDependents("obj").getFirst(), "заходів")));
          }),
          NodePattern.N.withHead("amod", miry.markAs("Miry")).correct(
            NodeCorrector.replace("вжиті").join(NodeCorrector.replace(marked("Miry"), "заходи"))
          )
        ).message(ukKrasce("вживати заходів")),
        NodePattern
          .N
          .withDependent("obj", NodePattern.N.lemma("постанова|закон|конституція|декларація|вердикт|намір").markAs("Obj"))
          .message(ukKrasce("ухвалити $Obj"))
          .correct(changeVerbLemma("ухвалити"))
      );
  }

  /**
   * Chooses a replacement for «відношення» from its context. «Відношення» with the modifiers
   * синтаксичний, арифметичний or золотий is never matched, and neither is «мати відношення до».
   * Business or personal relations yield «відносини», «стосунки» or «взаємини». «Рідні» yields
   * «взаємини», and romantic, family or interstate relations yield «стосунки». A plural before
   * «до» becomes «ставлення». Fixed phrases such as «в усіх відношеннях», «в економічному
   * відношенні» and «по відношенню до» are replaced as whole spans. Any remaining plural falls
   * back to «відносини».
   */
  private static NodePattern vidnoshennya() {
    return NodePattern.N
            .lemma("відношення")
            .noDependents("amod", NodePattern.N.lemma("синтаксичний|арифметичний|золотий"))
            .andNot(
                    NodePattern.N.withHead("obj", NodePattern.N.lemma("мати"))
                            .inFormSequence(0, "відношення", "до")
            )
            .andOr(
                    NodePattern.N
                            .withDependent("amod", NodePattern.N.lemma("діловий|особистий"))
                            .message(ukKrasce("відносини", "стосунки", "взаємини"))
                            .and(changeNnyaToNyEnding("відносин"))
                            .and(changeNnyaToOkEnding("стосун"))
                            .and(changeNnyaToNyEnding("взаємин")),
                    NodePattern
                            .N
                            .withDependent("amod", NodePattern.N.lemma("рідний"))
                            .message(ukKrasce("взаємини"))
                            .and(changeNnyaToNyEnding("взаємин")),
                    or(
                            NodePattern
                                    .N
                                    .withDependent("amod", NodePattern.N.lemma("позашлюбний|міждержавний|романтичний|сімейний"))
                            ,
                            NodePattern
                                    .N
                                    .withHead(NodePattern.N.lemma("з'ясовувати"))
                    )
                            .message(ukKrasce("стосунки"))
                            .and(changeNnyaToOkEnding("стосун")),
                    NodePattern
                            .N
                            .pos(".*:p:.*")
                            .directlyBefore(NodePattern.N.form("до"))
                            .message(ukKrasce("ставлення"))
                            .correct(NodeCorrector.regexReplace("відношен(.*)", "ставлен$1")),
                    NodePattern
                            .N
                            .inFormSequence(2, "[ву]", "багатьох|[ву]сіх", "відношеннях")
                            .message(ukKrasce("з усіх боків", "з усякого погляду", "у всьому"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з усіх боків"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з усякого погляду"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "у всьому"))
                    ,
                    NodePattern
                            .N
                            .inFormSequence(2, "[ву]", "деяких|певних|різних", "відношеннях")
                            .message(ukKrasce("з деяких боків", "з деякого погляду"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з деяких боків"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "з деякого погляду"))
                    ,
                    NodePattern
                            .N
                            .form("відношенні")
                            .withNeighbor(-2, NodePattern.N.form("[ву]"))
                            .andOr(
                                    NodePattern.N.directlyAfter(NodePattern.N.form("(екологічно|практично|технічно|художньо|інженерно)му"))
                                            .message(ukKrasce("з погляду"))
                                            .correct(NodeCorrector
                                                    .replace(NodePointer.neighbor(-2), "з")
                                                    .join(NodeCorrector.regexReplace(NodePointer.neighbor(-1), "(.*)му", "$1го"))
                                                    .join(NodeCorrector.replace("погляду"))
                                            ),
                                    NodePattern.N.directlyAfter(NodePattern.N.form("(адміністративно|економічно|культурно|політично|соціально)му").markAs("Adj"))
                                            .message(ukKrasce("в $Adj плані"))
                                            .correct(NodeCorrector.replace("плані")),

                                    NodePattern.N.directlyAfter(NodePattern.N.form("кількісному"))
                                            .message(ukKrasce("кількісно"))
                                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "кількісно"))
                            ),
                    NodePattern
                            .N
                            .inFormSequence(1, "по", "відношенню", "до").withHeadRelation("obl|root")
                            .message(ukKrasce("стосовно", "щодо"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "стосовно"))
                            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "щодо")),

                    NodePattern.N
                            .pos(".*:p:.*")
                            .message(ukKrasce("відносини"))
                            .and(changeNnyaToNyEnding("відносин"))
            );
  }

  /**
   * Rewrites a form of «відношення» as a plural-only noun ending in -и, based on a new stem. The
   * ending is whatever follows the eight letters «відношен». For example,
   * «відношення»→«відносини», «відношень»→«відносин», «відношеннях»→«відносинах».
   */
  private static NodePattern changeNnyaToNyEnding(String newStem) {
    return NodePattern.custom((node, match) -> {
      // The lowercased form is used so that a capitalized word still yields its ending. Any form
      // that does not start with «відношен» leaves the match without a corrector.
      String lowForm = node.lowForm();
      if (!lowForm.startsWith("відношен"))
        return match;

      String nyaEnding = lowForm.substring(8);
      // An ending outside the five listed ones (for instance the singular «ню») yields the bare
      // stem, such as «відносин».
      String nyEnding =
        nyaEnding.equals("ня") ? "и"
          : nyaEnding.equals("ь") ? ""
          : nyaEnding.equals("ням") ? "ам"
          : nyaEnding.equals("нями") ? "ами"
          : nyaEnding.equals("нях") ? "ах"
          : "";
      return match.withCorrector(NodeCorrector.replace(node, newStem + nyEnding));
    });
  }

  /**
   * Same ending extraction as changeNnyaToNyEnding, but maps onto a stem whose plural uses -ки.
   * For example, «відношення»→«стосунки», «відношень»→«стосунків», «відношеннями»→«стосунками».
   */
  private static NodePattern changeNnyaToOkEnding(String newStem) {
    return NodePattern.custom((node, match) -> {
      String lowForm = node.lowForm();
      if (!lowForm.startsWith("відношен"))
        return match;

      String nyaEnding = lowForm.substring(8);
      String okEnding =
        nyaEnding.equals("ня") ? "ки"
        : nyaEnding.equals("ь") ? "ків"
        : nyaEnding.equals("ням") ? "кам"
        : nyaEnding.equals("нями") ? "ками"
        : nyaEnding.equals("нях") ? "ках"
        : "";
      // As in the -и variant, an unlisted ending leaves just the stem, here «стосун».
      return match.withCorrector(NodeCorrector.replace(node, newStem + okEnding));
    });
  }

  /**
   * Builds a lemma change whose target tag ignores aspect. This is needed when the verb's aspect
   * changes, as from imperfective «приймати» to perfective «взяти». For example,
   * verb:imperf:pres:s:3 becomes .*:pres:s:3. Tags starting with verb:rev, and non-verb tags, keep
   * their aspect part and lose only the markers.
   */
  private static ChangeLemma changeVerbLemma(String toLemma) {
    return ChangeLemma.to(toLemma).transformPos(pos -> {
      // The «:bad» and «:short» markers are removed first, so the target is never required to
      // carry them.
      String cleaned = pos.replace(":bad", "").replace(":short", "");
      if (cleaned.startsWith("verb:perf"))
        return ".*" + cleaned.substring("verb:perf".length());
      if (cleaned.startsWith("verb:imperf"))
        return ".*" + cleaned.substring("verb:imperf".length());
      return cleaned;
    });
  }

  /**
   * Replaces a calqued noun lemma, carrying over its form through the tag. The «:bad» and «:abbr»
   * markers are removed, since the replacement carries neither. The optional branch holds when the
   * noun has a plural adjective dependent, because plural adjectives do not show gender. Otherwise
   * it holds when the genders of the two nouns match.
   */
  private static NodePattern replaceNounCalque(String lemma, String replacement) {
    return NodePattern.N.lemma(lemma).andOptionally(
      or(
        NodePattern.N.withDependent(".*", NodePattern.N.pos("adj:p:.*")),
        NodePattern.custom(node -> {
          // only correct when the replacement noun has the same grammatical gender
          Set<String> srcGenders = StreamEx.of(node.tokenReadings())
            .filter(r -> r.pos() != null && r.pos().startsWith("noun:") && !r.pos().contains(":p:"))
            .map(r -> r.pos().split(":")[2])
            .toSet();
          // A word with no singular noun reading, such as the plural-only «брюки», has nothing to
          // disagree with, so the check passes.
          if (srcGenders.isEmpty())
            return true;

          // Only the first singular noun reading of the tagged replacement is used. If there is
          // none, the result is null and the check fails. For example, feminine «нагрузка» against
          // neuter «навантаження» fails unless a plural adjective is attached.
          String targetGender = StreamEx.of(node.tree().treeSupport().tagToken(replacement).tokenReadings())
            .filter(r -> r.pos() != null && r.pos().startsWith("noun:") && !r.pos().contains(":p:"))
            .map(r -> r.pos().split(":")[2])
            .findFirst()
            .orElse(null);

          return targetGender != null && srcGenders.contains(targetGender);
        })
      ))
      .correct(ChangeLemma.to(replacement).transformPos(pos -> pos.replace(":bad", "").replace(":abbr", "")))
      .message(ukKrasce(replacement));
  }

  /**
   * Matches «вибачаюсь/вибачаюся» only when it has no explicit subject. With a subject, as in «я
   * вибачаюсь», the word names the act of apologizing, which the rule description allows. Four
   * replacements are offered.
   */
  private static NodePattern vybachayus() {
    return NodePattern.N.form("вибачаюс[ья]").message(VYBACHAYUS_MSG).noDependents("nsubj")
            .correct(NodeCorrector.replace("перепрошую", "вибачте мені", "пробачте", "даруйте"));
  }

  /**
   * «Більша половина» yields two suggestions: change the noun to «частина», keeping its ending, or
   * replace the adjective with «більш ніж». «Менша половина» gets only the noun change.
   * reportEverythingTouched makes the reported range include the adjective as well.
   */
  private static NodePattern bilshayaPolovina() {
    return NodePattern.N.lemma("половина")
      .andOr(
        NodePattern.N.withDependent("amod", NodePattern.N.lemma("більший").markAs("Bilshaya"))
          .correct(NodeCorrector.regexReplace("половин(.*)", "частин$1"))
          .correct(NodeCorrector.replace(marked("Bilshaya"), "більш ніж")),

        NodePattern.N.withDependent("amod", NodePattern.N.lemma("менший"))
          .correct(NodeCorrector.regexReplace("половин(.*)", "частин$1"))
      )
      .message(POLOVYNA_MSG)
      .reportEverythingTouched();
  }

  /**
   * Targets «більше» used for quantities, skipping «не більше». Before a number, possibly with a
   * currency sign skipped, only the word changes: «більше 100» becomes «понад 100». Before a
   * genitive numeral other than «один», the numeral also moves to the nominative: «більше ста»
   * becomes «понад сто». Before a time unit in the genitive, «понад» puts it into the accusative
   * and the other suggestions put it into the nominative: «більше року» becomes «понад рік».
   * Fractions behave the same way, keeping gender while replacing the three-letter case code:
   * «більше половини» becomes «понад половину».
   */
  private static NodePattern bilshe() {
    return NodePattern
      .N
      .form("більше")
      .markAs("Bilshe")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("не")))
      .message(PONAD_MSG)
      .andOr(
        beforeSkipping(NodePattern.N.form("[$£€¥₽]"), NodePattern.N.pos("number"))
          .correct(NodeCorrector.replace("понад"))
          .correct(NodeCorrector.replace("більш як"))
          .correct(NodeCorrector.replace("більше ніж")),
        NodePattern.N.directlyBefore(or(
          NodePattern.N.pos("numr:.*:v_rod.*").noLemma("один")
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "понад")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_naz$2"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більш як")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_naz$2"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більше ніж")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_naz$2"))
            ),
          NodePattern.N.lemma("секунда|хвилина|година|день|доба|тиждень|місяць|рік|сторіччя")
            .pos("noun:.*:v_rod.*").noDependents("nummod(:gov)?")
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "понад")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_zna$2"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більше як")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_naz$2"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більше ніж")
                .join(NodeCorrector.inflect("(.*):v_rod(.*)", "$1:v_naz$2"))
            ),
          NodePattern.N.lemma("половина|третина|чверть|частина").noDependents("nmod", NodePattern.N.afterHead())
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "понад")
                .join(NodeCorrector.inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_zna$3"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більше як")
                .join(NodeCorrector.inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_naz$3"))
            )
            .correct(
              NodeCorrector.replace(marked("Bilshe"), "більше ніж")
                .join(NodeCorrector.inflect("(.*)([fmn]):v_...(.*)", "$1$2:v_naz$3"))
            )
        ))
      ).reportEverythingTouched();
  }

  /**
   * Offers «серед» for «в числі», «з-поміж» for «з числа» and «зокрема» for «в тому числі». None
   * of these is offered when the next word is attached by flat:title directly after its head. The
   * first two anchor on the noun and reach back one word. The third anchors on the preposition and
   * spans two words forward.
   */
  private static NodePattern vChisli() {
    return NodePattern.N.andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("flat:title").directlyAfterHead())).andOr(
      NodePattern.N.inFormSequence(1, "[ву]", "числі").message(ukKrasce("серед")).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "серед")),
      NodePattern.N.inFormSequence(1, "і?з|зі", "числа").message(ukKrasce("з-поміж")).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "з-поміж")),
      NodePattern.N.inFormSequence(0, "[ву]", "тому", "числі").message(ukKrasce("зокрема")).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "зокрема"))
    );
  }
}
