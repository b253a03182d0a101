/*
 * Builds the Ukrainian grammar rules as six PatternRule objects, each with an id, a title, a
 * description, an optional reference, a supplier of its NodePattern and examples. The private
 * helpers describe each error as a NodePattern over the parsed sentence tree. Each pattern narrows
 * the match with constraints on word form, lemma, tag regex, head relation and neighbour, then
 * attaches a message and a correction. Several helpers are merged with NodePattern.or into one
 * rule, so one rule id covers several error kinds.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector.Relative;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.uk.AgreementSet.nonMain;

/**
 * Holds no instance state: only static rule builders and two shared constants.
 */
class GrammarRules {
  /**
   * Lemmas of nouns that numerals commonly precede; fractionNumerator uses this to skip
   * "два"/"півтора" when the following adjective-numeral is directly before one of these nouns.
   */
  private static final NodePattern smthWithNumber = NodePattern.N.lemma("клас|вагон|автобус|трамвай|тролейбус|будинок|кабінет|квартира|зуб");
  private static final String NE_BETTER_MSG = "Мається на увазі найвищий ступінь порівняння?";

  /**
   * Returns an immutable List.of six rules in a fixed order. Patterns are given as lambdas or
   * method references, so each pattern is built only when its supplier is called.
   */
  static List<Rule> rules() {
    return List.of(
      new PatternRule(
        "Grammar.GOVERNMENT",
        "Управління",
        "Помилки вибору відмінка при прийменниках та інших частинах мови.",
        "https://miyklas.com.ua/p/ukrainska-mova/11-klas/morfologichna-norma-379685/chislivnik-skladni-vipadki-uzgodzhennia-i-vidminiuvannia-chislivnika-379884/re-f2eda738-76a3-461f-8dbe-5e8569cb0358",
        () -> NodePattern.or(
          nezvazhajuchiNe(),
          zgidnoZ(),
          vikU(),
          bil(),
          possiblyConj(NodePattern.N.withHeadRelation("root|parataxis(:discourse)?|flat:abs|appos|advcl|xcomp|nsubj(:pass)?|i?obj|obl|nmod|compound"))
            .andNot(nonMain.trace("nonMain"))
            .and((node, match) -> {
              // AgreementSet.create can return null for a node it cannot build a set for;
              // returning null from this predicate makes the node not match, instead of failing.
              AgreementSet set = AgreementSet.create(node);
              return set == null ? null : set.check(match);
            })
        ),
        new Example[]{
          new Example("Пробач <b>мене</b>", new String[]{"Пробач <b>мені</b>"}),
          new Example("У вікно дивляться вслід <b>дорогій людини</b>", new String[]{
            "У вікно дивляться вслід <b>дорогій людині</b>",
            "У вікно дивляться вслід <b>дорогим людям</b>"}),
          new Example("Запуск відбувся на півтора <b>місяці</b> пізніше.", new String[]{"Запуск відбувся на півтора <b>місяця</b> пізніше."}),
          new Example("Можливі також <b>головна</b> біль та лихоманка.", new String[]{"Можливі також <b>головний</b> біль та лихоманка."})
        }
      ).honorCrazyParses(),
      new PatternRule(
        "Grammar.WORD_REPETITION", "Повторення слова",
        "Два однакові слова поспіль швидше за все є помилкою.", null,
        () -> repeatedWord((n1, n2) -> true)
          .andNot(CommonPatterns.capitalizedMiddle)
          .andNot(N.directlyAfter(CommonPatterns.capitalizedMiddle))
          .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
          .message("Випадкове повторення «$_»?"),
        new Example[]{
          new Example("Повторене <b>слово слово</b> є помилкою", new String[]{"Повторене <b>слово</b> є помилкою"})
        }
      ),
      new PatternRule(
        "Grammar.UNEXPECTED_VERB",
        "Неправильне поєднання з дієсловами",
        "Дієслово погано поєднується з деякими дотичними частинами мови в реченні.",
        null,
        GrammarRules::unexpectedVerb,
        new Example[]{
          new Example("Щоб <b>при приєднатися</b> до проєкту, потрібно надіслати резюме.",
            new String[]{"Щоб <b>приєднатися</b> до проєкту, потрібно надіслати резюме."})
        }
      ).honorCrazyParses(),
      new PatternRule(
        "Grammar.INFINITIVE_EXPECTED",
        "Помилкова форма дієслова",
        "Потрібно вживати дієслово в неозначеній формі (інфінітив).",
        null,
        GrammarRules::infinitiveExpected,
        new Example[]{
          new Example("Тут не повинно <b>залишилася</b> жодної помилки.", new String[]{
            "Тут не повинно <b>залишитися</b> жодної помилки.",
            "Тут не повинно <b>залишитись</b> жодної помилки."})
        }
      ),
      new PatternRule(
        "Grammar.FRACTIONS",
        "Іменник після дробу",
        "Іменник після дробу має бути в родовому відмінку.",
        "https://slovnyk.ua/pravopys.php?prav_par=107",
        () -> NodePattern.or(genitivePercentAfterFraction(), fractionNumerator(), fractionDenominator()),
        new Example[]{
          new Example("Дві <b>п'яті</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття.",
            new String[]{"Дві <b>п'ятих</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття."})
        }
      ),
      new PatternRule(
        "Grammar.NOT_BETTER_SHOULD_BE_NOT_THE_BEST",
        "«Кращий» чи «найкращий» з «не»",
        "Уживати слово «кращий» у значенні «найкращий» – помилка.",
        "https://pustunchik.ua/ua/online-school/linguistics/luchshiy-i-nailuchshiy",
        GrammarRules::betterWithNot,
        new Example[]{
          new Example("Далеко не <b>кращий</b> виступ на Євробаченні.",
            new String[]{"Далеко не <b>найкращий</b> виступ на Євробаченні."})
        }
      )
    );
  }

  /**
   * Matches the form "віка" tagged as a genitive noun and suggests "віку". It is skipped when the
   * word directly before has a plural tag, one containing ":p:".
   */
  private static NodePattern vikU() {
    return N.formCaseSensitive("віка").pos("noun.*rod.*")
      .andNot(N.directlyAfter(N.pos(".*:p:.*")))
      .message("Родовий відмінок - «віку»")
      .correct(replace("віку"));
  }

  /**
   * Two alternatives share one message. The first rewrites a feminine adjective that is the amod
   * of "біль" to masculine, as in "головна біль" to "головний біль". Its first correction maps the
   * accusative tag "adj:f:v_zna:X" to "adj:m:v_zna:rinanim:X". The second turns "болі" into "болю"
   * when it has a feminine or masculine non-plural adjective and no case dependent.
   */
  private static NodePattern bil() {
    return NodePattern.or(
      N.pos("adj:f:.*")
        .withHead("amod", N.lemma("біль").pos("noun:inanim:m:.*"))
        .correct(inflect("adj:f:v_zna:(.*)", "adj:m:v_zna:rinanim:$1"))
        .correct(inflect("adj:f:(.*)", "adj:m:$1")),
      N.form("болі").noDependents("case")
        .withDependent("amod", N.pos("adj:[fm]:.*").noPos("adj:p.*"))
        .correct(replace("болю"))
    ).message("Слово «біль» відноситься до чоловічого роду");
  }

  /**
   * Flags a preposition-tagged word standing directly before the verb it attaches to, as in "при
   * приєднатися" to "приєднатися".
   */
  private static NodePattern unexpectedVerb() {
    // A verb tag that also contains noun or adv is rejected. Capitalised words in mid-sentence and
    // verbs followed by a hyphen with no space are excluded.
    NodePattern verb = N.pos("verb.*").noPos(".*(noun|adv).*")
      .andNot(CommonPatterns.capitalizedMiddle)
      .includeIntoReport()
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE));
    // The correction deletes the preposition through replace(""). The exclusions keep discourse
    // "о", "крім", "задля годиться" and "на виніс". When "на" follows another verb, andOptionally
    // also offers "та".
    return N.directlyBeforeHead().withHeadRelation("obl:npmod|cc|case|discourse|advmod").pos("prep.*").noPos(".*(noun|adv).*")
      .directlyBefore(verb)
      .andNot(N.form("о").withHeadRelation("discourse"))
      .noForm("крім")
      .andNot(N.inFormSequence(0, "задля", "годиться"))
      .andNot(N.inFormSequence(0, "на", "виніс"))
      .message("Зайвий прийменник перед дієсловом")
      .andOptionally(N.form("на").directlyAfter(N.pos("verb.*")).correct(replace("та")))
      .includeIntoReport()
      .correct(replace(""));
  }

  /**
   * Covers both "згідно" followed directly by a noun or adjective and "згідно" plus a wrong
   * preposition.
   */
  private static NodePattern zgidnoZ() {
    // Rewrites the last case code in the tag to instrumental, for example "noun:inanim:m:v_rod"
    // becomes "noun:inanim:m:v_oru". The greedy first group means only the last case code found is
    // replaced.
    Relative toOru = inflect("(.*)(dav|kly|mis|naz|oru|rod|zna)(.*)", "$1oru$3");
    return NodePattern.or(
      N.directlyAfter(N.form("згідно")).pos("(noun|adj).*")
        .correct(toOru.join(insertBefore("з "))),
      N.pos("(noun|adj).*").noHeadRelation("compound")
        .withNeighbor(-2, N.form("згідно"))
        .withNeighbor(-1, N.pos("prep.*").markAs("Prep"))
        .andNot(N.pos(".*oru.*").directlyAfter(N.form("і?з|зі")))
        .correct(toOru.join(replace(marked("Prep"), "з")))
    ).message("Після «згідно» правильно вживати прийменник «з» та інструментальний відмінок");
  }

  /**
   * Flags a finite verb where a listed governing word needs an infinitive, as in "не повинно
   * залишилася" to "залишитися".
   */
  private static NodePattern infinitiveExpected() {
    // A governor already having an infinitive dependent is skipped. "мати" counts only as a verb
    // without an object. markAs("Gov") gives the name that $Gov fills in the message.
    NodePattern governorHead = N.lemma("варто|повинно|повинний|мусити|мати|могти|бажати|благати").noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf"))
      .andNot(N.lemma("мати").andOr(N.noPos("verb.*"), N.withDependent("obj")))
      .markAs("Gov");
    // Only past, present, future or imperative forms without cop or mark dependents qualify. The
    // four andOr branches cover: a csubj of "треба"; a dependent of the governor; the governor as
    // subject or adverb of the verb; and a copular construction. The correction inflects the tag
    // to its infinitive form.
    return N.pos("verb:.*(past|pres|futr|impr).*").noPos(".*inf.*").noDependents("cop|mark").andOr(
      N.withHead("csubj", N.form("треба").markAs("Gov")),
      N.withHead("ccomp|xcomp|csubj|obl", governorHead),
      N.withDependent("nsubj|advmod", governorHead.noForm("мал[ао]?|мати")),
      N.withHead("cop", NodePattern.or(
        N.withHead("xcomp", governorHead),
        governorHead.noDependents("xcomp", N.pos("verb.*")).noForm("мало")
      ).noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf.*")))
    ).after("Gov").message("Після «$Gov» правильно вживати неозначену форму дієслова")
      .correct(inflect("verb:.*", "verb:.*inf"));
  }

  /**
   * Replaces "не" after "зважаючи"/"незважаючи" with "на". Index 1 places the match on "не".
   */
  private static NodePattern nezvazhajuchiNe() {
    // Skipped when "на" already comes two words after "не", that is, right after the next word.
    return N.inFormSequence(1, "зважаючи|незважаючи", "не")
      .andNot(N.directlyBefore(N.directlyBefore(N.form("на"))))
      .message(
        "Замінити на \"на\"?")
      .correct(replace("на"));
  }


  /**
   * Matches "відсотки" preceded by two numerals. It rewrites the plural nominative tag to
   * genitive, with "[mfn]?" in place of "p" in the target tag.
   */
  private static NodePattern genitivePercentAfterFraction() {
    return N.form("відсотки")
      .withNeighbor(-1, N.pos("(.*:)?numr(:.*)?"))
      .withNeighbor(-2, N.pos("numr(:.*)?"))
      .correct(inflect("(.*)p:v_naz(.*)", "$1[mfn]?:v_rod$2"))
      .message("Неправильне закінчення слова після дробу");
  }

  /**
   * Suggests "дві" or "півтори" before a plural genitive adjective-numeral, unless that word is
   * followed directly by a smthWithNumber noun.
   */
  private static NodePattern fractionNumerator() {
    return NodePattern.or(
      N.form("два").correct(replace("дві")).message("Замінити на «дві»?"),
      N.form("півтора").correct(replace("півтори")).message("Замінити на «півтори»?")
    ).directlyBefore(N.pos(".*adj:p:v_rod:numr.*").andNot(N.directlyBefore(smthWithNumber)));
  }

  /**
   * After "дві", "три" or "чотири", a nominative numeral moves from plural nominative to plural
   * genitive, for example "п'яті" becomes "п'ятих". Lemmas such as "тисяча" or "перший" are
   * excluded.
   */
  private static NodePattern fractionDenominator() {
    return N.pos(".*naz:numr.*").noLemma("одиниця|десяток|тисяча|мільйон|мільярд|перший")
      .directlyAfter(N.form("(дві|три|чотири)"))
      .correct(inflect("(.*)p:v_naz(.*)", "$1p:v_rod$2"))
      .message("Замінити на родовий відмінок?");
  }

  /**
   * Matches "кращий" with "не" directly before it and, before that, "чи", "далеко", "бути",
   * "зараз" or a punctuation-attached word.
   */
  private static NodePattern betterWithNot() {
    // Comparisons are excluded: "ніж" or "за" among the first three nodes of node.forward(), or a
    // following "і не гірший". The regex keeps the ending, so "кращого" becomes "найкращого".
    return N.lemma("кращий").pos("adj:.*")
      .withNeighbor(-1, N.lemma("не"))
      .withNeighbor(-2, N.andOr(N.lemma("чи|далеко|бути|зараз"), N.withHeadRelation("punct")))
      .andNot(custom((node, match) ->
        (node.forward().limit(3).anyMatch(n -> n.hasLemma("ніж|за")) ? match : null)
      ))
      .andNot(N.withNeighbor(1, N.lemma("і")).withNeighbor(2, N.lemma("не")).withNeighbor(3, N.lemma("гірший")))
      .message(NE_BETTER_MSG)
      .correct(regexReplace("кращ(.*)", "найкращ$1"));
  }
}
