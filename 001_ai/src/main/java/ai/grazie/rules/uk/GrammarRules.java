/*
 * Builds the Ukrainian grammar rule set as a fixed list of pattern rules. Each rule pairs an
 * identifier, a title, a description, an optional reference and one node pattern with example
 * sentences. Private factory methods compose node patterns from chained constraints such as form,
 * lemma, tag regexes, dependency relations and neighbours, then attach a message and a corrector.
 * rules() combines these patterns, sometimes through or(), and the two static final fields are
 * reused by every call.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Package-private holder of static pattern factories with no instance state.
 */
class GrammarRules {
  /**
   * Used by fractionNumerator to reject a match whose following plural genitive adjective directly
   * precedes a node with one of these lemmas.
   */
  private static final NodePattern smthWithNumber = N.lemma("клас|вагон|автобус|трамвай|тролейбус|будинок|кабінет|квартира|зуб");
  /**
   * Shared so that the rule's example message and the message betterWithNot reports stay
   * identical.
   */
  private static final String NE_BETTER_MSG = "Мається на увазі найвищий ступінь порівняння?";

  /**
   * Returns the rules in a fixed order in an unmodifiable List.of list. Each call builds new
   * PatternRule instances, and rules without a reference pass null in that position.
   */
  static List<Rule> rules() {
    return List.of(
      new PatternRule("Grammar.GOVERNMENT",
                      "Управління",
                      "Помилки вибору відмінка при прийменниках та інших частинах мови.",
                      "https://miyklas.com.ua/p/ukrainska-mova/11-klas/morfologichna-norma-379685/chislivnik-skladni-vipadki-uzgodzhennia-i-vidminiuvannia-chislivnika-379884/re-f2eda738-76a3-461f-8dbe-5e8569cb0358",
                      or(nezvazhajuchiNe(), zgidnoZ(), vikU(), bil(),
                         possiblyConj(NodePattern.N.withHeadRelation("root|parataxis(:discourse)?|flat:abs|appos|advcl|xcomp|nsubj(:pass)?|i?obj|obl|nmod|compound"))
                           .andNot(AgreementSet.nonMain.trace("nonMain"))
                           .and((node, match) -> {
                             // AgreementSet.create may return null for a node, and the lambda then
                             // returns null, which counts as no match (betterWithNot's custom
                             // lambda likewise returns null to reject). Otherwise the set's own
                             // check decides the result.
                             var set = AgreementSet.create(node);
                             return set == null ? null : set.check(match);
                           })),
           new Example("Пробач <b>мене</b>", "«пробач» вимагає давального відмінка", "Пробач <b>мені</b>"),
           new Example("У вікно дивляться вслід <b>дорогій людини</b>", "«вслід» вимагає давального відмінка",
                            "У вікно дивляться вслід <b>дорогій людині</b>",
                            "У вікно дивляться вслід <b>дорогим людям</b>"),
           new Example("Запуск відбувся на півтора <b>місяці</b> пізніше.", "«півтора» вимагає родового відмінка однини",
                            "Запуск відбувся на півтора <b>місяця</b> пізніше."),
           new Example("Можливі також <b>головна</b> біль та лихоманка.", "Слово «біль» відноситься до чоловічого роду",
                            "Можливі також <b>головний</b> біль та лихоманка.")),
      new PatternRule("Grammar.WORD_REPETITION",
                      "Повторення слова",
                      "Два однакові слова поспіль швидше за все є помилкою.",
                      null,
                      repeatedWord((n1, n2) -> true)
                        .andNot(capitalizedMiddle)
                        .andNot(N.directlyAfter(capitalizedMiddle))
                        .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE))
                        .message("Випадкове повторення «$_»?"),
                      new Example("Повторене <b>слово слово</b> є помилкою", "Випадкове повторення «слово»?", "Повторене <b>слово</b> є помилкою")),
      new PatternRule("Grammar.UNEXPECTED_VERB",
                      "Неправильне поєднання з дієсловами",
                      "Дієслово погано поєднується з деякими дотичними частинами мови в реченні.",
                      null,
                      unexpectedVerb(),
                      new Example("Щоб <b>при приєднатися</b> до проєкту, потрібно надіслати резюме.", "Зайвий прийменник перед дієсловом", "Щоб <b>приєднатися</b> до проєкту, потрібно надіслати резюме.")),
      new PatternRule("Grammar.INFINITIVE_EXPECTED",
                      "Помилкова форма дієслова",
                      "Потрібно вживати дієслово в неозначеній формі (інфінітив).",
                      null,
                      infinitiveExpected(),
                      new Example("Тут не повинно <b>залишилася</b> жодної помилки.", "Після «повинно» правильно вживати неозначену форму дієслова",
                                  "Тут не повинно <b>залишитися</b> жодної помилки.", "Тут не повинно <b>залишитись</b> жодної помилки.")),
      new PatternRule("Grammar.FRACTIONS",
                      "Іменник після дробу",
                      "Іменник після дробу має бути в родовому відмінку.",
                      "https://slovnyk.ua/pravopys.php?prav_par=107",
                      or(genitivePercentAfterFraction(), fractionNumerator(), fractionDenominator()),
                      new Example("Дві <b>п'яті</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття.", "Замінити на родовий відмінок?",
                                  "Дві <b>п'ятих</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття.")),
      new PatternRule("Grammar.NOT_BETTER_SHOULD_BE_NOT_THE_BEST",
                      "«Кращий» чи «найкращий» з «не»",
                      "Уживати слово «кращий» у значенні «найкращий» – помилка.",
                      "https://pustunchik.ua/ua/online-school/linguistics/luchshiy-i-nailuchshiy", betterWithNot(),
                      new Example("Далеко не <b>кращий</b> виступ на Євробаченні.", NE_BETTER_MSG, "Далеко не <b>найкращий</b> виступ на Євробаченні."))
    );
  }

  /**
   * Matches the exact-case form "віка" with a genitive noun tag, unless the previous node's tag
   * contains ":p:", and replaces it with "віку".
   */
  private static NodePattern vikU() {
    return N.formCaseSensitive("віка")
      .pos("noun.*rod.*")
      .andNot(N.directlyAfter(N.pos(".*:p:.*")))
      .message("Родовий відмінок - «віку»")
      .correct(NodeCorrector.replace("віку"));
  }

  /**
   * Both alternatives share one message. A feminine adjective attached by amod to the masculine
   * noun lemma "біль" is inflected to masculine; the accusative mapping, which adds rinanim, is
   * listed before the general one that would also match accusative tags. The form "болі" with no
   * case dependent but with a masculine or feminine, non-plural adjectival modifier is replaced by
   * "болю".
   */
  private static NodePattern bil() {
    return NodePattern.or(
      N.pos("adj:f:.*")
        .withHead("amod", N.lemma("біль").pos("noun:inanim:m:.*"))
        .correct(NodeCorrector.inflect("adj:f:v_zna:(.*)", "adj:m:v_zna:rinanim:$1"))
        .correct(NodeCorrector.inflect("adj:f:(.*)", "adj:m:$1")),
      N.form("болі").noDependents("case").withDependent("amod", N.pos("adj:[fm]:.*").noPos("adj:p.*")).correct(NodeCorrector.replace("болю")))
      .message("Слово «біль» відноситься до чоловічого роду");
  }

  private static NodePattern unexpectedVerb() {
    // Verb tags that also contain noun or adv are excluded, as are words matched by
    // capitalizedMiddle.
    NodePattern verb = N.pos("verb.*").noPos(".*(noun|adv).*").andNot(capitalizedMiddle);
    // The verb is reported together with the preposition, except when it has no space after it and
    // comes directly before a hyphen.
    NodePattern third = verb.includeIntoReport().andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE));
    // The preposition must come directly before its head, with one of the listed relations, and
    // directly before the verb. The exclusions cover "о" as discourse, "крім" and two fixed
    // phrases. By default the preposition is deleted through replace(""), so "при приєднатися"
    // becomes "приєднатися". An optional extra match replaces "на" after a verb with "та".
    return N.directlyBeforeHead().withHeadRelation("obl:npmod|cc|case|discourse|advmod").pos("prep.*").noPos(".*(noun|adv).*").directlyBefore(third)
            .andNot(N.form("о").withHeadRelation("discourse"))
            .noForm("крім") //крім Києва
            .andNot(N.inFormSequence(0, "задля", "годиться")) // задля годиться
            .andNot(N.inFormSequence(0, "на", "виніс")) // заборона на виніс
            .message("Зайвий прийменник перед дієсловом")
            .andOptionally(N.form("на").directlyAfter(N.pos("verb.*")).correct(NodeCorrector.replace("та")))
            .includeIntoReport()
            .correct(NodeCorrector.replace(""));
  }

  private static NodePattern zgidnoZ() {
    // Swaps the last case code in the tag for oru. For example, "noun:inanim:f:v_rod" splits into
    // "noun:inanim:f:v_", "rod" and "", which gives "noun:inanim:f:v_oru".
    NodeCorrector.Relative toOru = NodeCorrector.inflect("(.*)(dav|kly|mis|naz|oru|rod|zna)(.*)", "$1oru$3");
    // In the first case, a noun or adjective directly after "згідно" is made instrumental and "з "
    // is inserted before it. In the second, a preposition marked Prep sits between them; it
    // becomes "з" unless it is already і?з/зі followed by an instrumental word. Compound
    // dependents are skipped.
    return NodePattern.or(
      N.directlyAfter(N.form("згідно")).pos("(noun|adj).*").correct(toOru.join(NodeCorrector.insertBefore("з "))),
      N.pos("(noun|adj).*").noHeadRelation("compound")
        .withNeighbor(-2, N.form("згідно"))
        .withNeighbor(-1, N.pos("prep.*").markAs("Prep"))
        .andNot(N.pos(".*oru.*").directlyAfter(N.form("і?з|зі")))
        .correct(toOru.join(NodeCorrector.replace(NodePointer.marked("Prep"), "з"))))
      .message("Після «згідно» правильно вживати прийменник «з» та інструментальний відмінок");
  }

  //повинен + вжити неозначену форму дієслова
  private static NodePattern infinitiveExpected() {
    // Governor lemmas that already have an infinitive verb dependent are excluded, and so is
    // "мати" when it is not tagged as a verb or has an obj. The node is marked Gov for the message
    // and for after("Gov").
    NodePattern governorHead = N.lemma("варто|повинно|повинний|мусити|мати|могти|бажати|благати")
      .noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf"))
      .andNot(N.lemma("мати").andOr(N.noPos("verb.*"), N.withDependent("obj")))
      .markAs("Gov");
    // Finite verb forms, with no infinitive tag and no cop or mark dependent, are linked to a
    // governor in one of four ways: as a csubj of "треба", as a clausal or obl dependent, as a
    // head of the governor via nsubj or advmod, or through a cop construction. The tag is then
    // inflected to infinitive, so "залишилася" becomes "залишитися".
    return N.pos("verb:.*(past|pres|futr|impr).*").noPos(".*inf.*").noDependents("cop|mark")
      .andOr(
        N.withHead("csubj", N.form("треба").markAs("Gov")),
        N.withHead("ccomp|xcomp|csubj|obl", governorHead),
        N.withDependent("nsubj|advmod", governorHead.noForm("мал[ао]?|мати")),
        N.withHead("cop", NodePattern.or(
          N.withHead("xcomp", governorHead),
          governorHead.noDependents("xcomp", N.pos("verb.*")).noForm("мало")
        ).noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf.*")))
      ).after("Gov")
      .message("Після «$Gov» правильно вживати неозначену форму дієслова")
      .correct(NodeCorrector.inflect("verb:.*", "verb:.*inf"));
  }

  //«незважаючи не» замість «незважаючи на»
  private static NodePattern nezvazhajuchiNe() {
    // Matches "не" at index 1 after "зважаючи" or "незважаючи" and replaces it with "на". It is
    // skipped when "на" stands two positions later.
    return N.inFormSequence(1, "зважаючи|незважаючи", "не")
      .andNot(N.directlyBefore(N.directlyBefore(N.form("на"))))
      .message("Замінити на \"на\"?").correct(NodeCorrector.replace("на"));
  }

  private static NodePattern genitivePercentAfterFraction() {
    // The tag regex keeps the text before and after the number and case. "noun:inanim:p:v_naz"
    // becomes "noun:inanim:[mfn]?:v_rod", and a tag without "p:v_naz" does not match.
    return N.form("відсотки").withNeighbor(-1, N.pos("(.*:)?&numr(:.*)?")).withNeighbor(-2, N.pos("numr(:.*)?"))
      .correct(NodeCorrector.inflect("(.*)p:v_naz(.*)", "$1[mfn]?:v_rod$2"))
      .message("Неправильне закінчення слова після дробу");
  }

  /**
   * The trailing directlyBefore applies to both alternatives, so "два" or "півтора" is corrected
   * only directly before a plural genitive adjective tagged &numr.
   */
  private static NodePattern fractionNumerator() {
    return NodePattern.or(
      N.form("два").correct(NodeCorrector.replace("дві")).message("Замінити на «дві»?"),
      N.form("півтора").correct(NodeCorrector.replace("півтори")).message("Замінити на «півтори»?")
    ).directlyBefore(N.pos(".*adj:p:v_rod:&numr.*").andNot(N.directlyBefore(smthWithNumber)));
  }

  private static NodePattern fractionDenominator() {
    // A nominative &numr word directly after "дві", "три" or "чотири" gets p:v_rod in place of
    // p:v_naz, so "п'яті" becomes "п'ятих". The listed lemmas are never changed.
    return N.pos(".*naz:&numr.*")
      .noLemma("одиниця|десяток|тисяча|мільйон|мільярд|перший")
      .directlyAfter(N.form("(дві|три|чотири)"))
      .correct(NodeCorrector.inflect("(.*)p:v_naz(.*)", "$1p:v_rod$2"))
      .message("Замінити на родовий відмінок?");
  }

  private static NodePattern betterWithNot() {
    // Requires "не" directly before and, two back, one of the listed lemmas or a punct-attached
    // node. A match is rejected when any of the first three nodes from node.forward() has the
    // lemma "ніж" or "за", or when the phrase continues "і не гірший". The regex keeps the ending,
    // so "кращий" becomes "найкращий".
    return N.lemma("кращий").pos("adj:.*")
      .withNeighbor(-1, N.lemma("не"))
      .withNeighbor(-2, N.andOr(N.lemma("чи|далеко|бути|зараз"), N.withHeadRelation("punct")))
      .andNot(custom((node, match) -> node.forward().limit(3).anyMatch(n -> n.hasLemma("ніж|за")) ? match : null))
      .andNot(N.withNeighbor(1, N.lemma("і")).withNeighbor(2, N.lemma("не")).withNeighbor(3, N.lemma("гірший"))) // не кращий і не гірший
      .message(NE_BETTER_MSG)
      .correct(NodeCorrector.regexReplace("кращ(.*)", "найкращ$1"));
  }
}
