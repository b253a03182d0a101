package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.tree.NodePattern;
import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.PairedPunctuation.smileyParen;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Groups the Russian punctuation rules. Several shared patterns are built once here and referenced
 * by the inter-clause comma rule.
 */
class PunctuationRules {
  /**
   * Builds one alternative per complex conjunction, pairing it with that conjunction's comma-split
   * form at an offset equal to its last word's index. For example, a three-word conjunction gives
   * offset 2. INTER_CLAUSE_COMMA rejects clause starts matching this, so a split conjunction is
   * left to COMPLEX_CONJUNCTION_COMMA.
   */
  private static final NodePattern splitComplexConjStart = NodePattern.or(ComplexConjunctions.allComplexConjunctions()
                                                                            .map(words -> N.withNeighbor(words.length - 1, ComplexConjunctions.withComma(words)))
                                                                            .toArray(NodePattern[]::new));

  /**
   * A clause opened by emphasizing "и" (advmod) or "ни" (cc) is not treated as a new clause
   * needing a comma. INTER_CLAUSE_COMMA excludes such phrase starts. Changing either relation
   * label changes which phrases that rule reports.
   */
  private static final NodePattern emphasizingConj = NodePattern.or(
    N.form("и").withHeadRelation("advmod"),// вечером и сейчас
    N.form("ни").withHeadRelation("cc") // ни сегодня, ни завтра
  );

  /**
   * Matches a node with a "как" mark dependent. Combined with a noun POS, an acl/advcl head
   * relation and no copula or subject, it describes a "как" comparison attached to a noun rather
   * than a full clause. INTER_CLAUSE_COMMA skips such comparisons.
   */
  private static final NodePattern withHowMark = N.withDependent("mark", N.form("как"));


  /**
   * List.of builds an unmodifiable list and rejects null elements. quotePunctuation() therefore
   * must return a rule, or building the list fails. Every rule except FORMATTING_ISSUES,
   * HYPHEN_VS_DASH and the quote rule calls honorCrazyParses(). Adding a rule means choosing
   * whether it joins that group.
   */
  static List<Rule> rules() {
    // In INTER_CLAUSE_COMMA, only the three subordination patterns drop phrases that end at a
    // smiley bracket or sentence boundary, or start with a capital right after a closing bracket.
    // missingCoordinationComma() is not subject to those two checks. The noun-comparison exclusion
    // and the phrase-start constraints apply to all four patterns.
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
}
