package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

class PunctuationRules {
  /**
   * Letters of any script, one to three of them: "кг" matches, "грамм" does not.
   */
  private static final NodePattern uomLike = NodePattern.N.form("\\p{L}{1,3}");
  private static final NodePattern punctOrWord = NodePattern.or(NodePattern.PUNCT, CommonPatterns.letterWord);

  private static Set<Case> casesOn(Node n) {
    return StreamEx.of(Case.values()).filter(c -> c.isPresentOn(n)).toSet();
  }

  /**
   * In the example sentence a U+200B sits inside the bolded word, which is what this rule finds.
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
   * In the example, the comma after the introductory phrase "Кроме того" is what the rule adds.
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
   * The report also takes in the node just before, and the correction supplies U+2013 (en dash),
   * matching the message that digits take a dash with no spaces.
   */
  private static final NodePattern toDashInRange = CommonPatterns.reportWithNext
    .directlyAfter(NodePattern.N.includeIntoReport())
    .and((NodeMatcher) (node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "\u2013")))
    .message("Между цифрами пишется тире без пробелов");

  private static final NodePattern withHowMark = NodePattern.N.withDependent("mark", NodePattern.N.form("как"));

  private static final String MISSING_SPACE_MSG = "Отсутствует пробел?";

}
