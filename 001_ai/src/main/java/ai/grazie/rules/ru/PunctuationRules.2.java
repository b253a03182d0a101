package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.arithmetics;
import static ai.grazie.rules.common.CommonPatterns.ascendingRange;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.ru.ComplexConjunctions.withComma;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;

class PunctuationRules {

  private static final NodePattern andOr = N.form("и|или");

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
   * An infinitive before its csubj or xcomp head, where that head has a subject after it.
   */
  static final NodePattern xcompLike =
    N.pos("VB:INF.*").beforeHead()
      .withHead("csubj.*|xcomp", N.withDependent("nsubj.*", N.afterHead()));

  /**
   * Index 1 makes the matched node "есть".
   */
  private static final NodePattern toJest = N.inFormSequence(1, "то", "есть");

  /**
   * The end of the marked node's phrase must fall inside a conj lying between the "Head" and "CC"
   * marks.
   */
  private static final NodePattern conjAmbiguityAtEnd =
    N.markAs("Head").withNextSibling(N.withHeadRelation("conj").withDependent("cc", N.markAs("CC")))
    .withPhraseEnd(N.inPhrase(N.between("Head", "CC").withHeadRelation("conj")));

  /**
   * One alternative per complex conjunction. The node at offset length - 1 must match withComma
   * for the same words, so a three-word conjunction is checked two tokens ahead.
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
   * "и" counts only as an adverbial modifier, "ни" only as a coordinator.
   */
  private static final NodePattern emphasizingConj = NodePattern.or(
    N.form("и").withHeadRelation("advmod"),
    N.form("ни").withHeadRelation("cc")
  );

  /**
   * Marks the hyphen and accepts it in "из-за" or "из-под". It also accepts it after a compound
   * part, other than "папуа", that attaches to the next word when an amod or xcomp follows. A
   * number with a case ending, as in "5-й" or "2-го", counts too, as does a pronoun with a
   * particle such as "кто-то" or "где-либо".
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
   * Forms starting with a digit, except those containing "=", "x" or "×" and the exact form "1С".
   */
  private static final NodePattern numberOrCount = N.form("\\d+.*").andNot(
    N.form("(.*[=x×].*|1С)")
  );

  /**
   * A number attached to one of these heads, or directly following one, is not taken as a range
   * end.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
    N.lemma("ISO|самол[её]т|борт|Boeing|Airbus|Bombardier|сессия|звонок|закон|законопроект|статья"),
    N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
    N.withHeadRelation("flat.*"),
    capitalizedMiddle
  );

  /**
   * Arithmetic on either side of the hyphen, past any parentheses, makes it read as a minus.
   */
  private static final NodePattern seemsMinus = NodePattern.or(
    afterSkipping(closingParen, afterSkipping(openingParen, arithmetics)),
    beforeSkipping(openingParen, beforeSkipping(closingParen, arithmetics))
  );

  private static final NodePattern ulitsaDom = N.form("пр.?|ул.?|пер.?|д.?");

  /**
   * An address hyphen either follows an appositive or list item, a street abbreviation or a
   * foreign word, or precedes an appositive or a capitalized Latin word.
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
   * Heads such as "с", "ст." or "стр.", with or without the dot.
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
}
