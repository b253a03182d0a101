/*
 * Builds the Russian spelling rules, each of which matches parse-tree nodes with a NodePattern and
 * attaches a corrector and a message. rules() assembles them in a fixed list: mixed Latin and
 * Cyrillic letters, misplaced spaces, multi-word phrase spelling, similar-word confusion and the
 * upper-case «ВУЗ» abbreviation. The helpers dlinna(), telegram() and vuz() build the patterns for
 * the last two rule groups and are called each time rules() runs.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Rules on spelling
 */
class SpellingRules {

  /**
   * Shared by the dlinna() pattern and the SIMILAR_WORD_CONFUSION example, so the example's
   * expected message matches what the pattern reports.
   */
  private static final String DLINNA_MSG = "Вы имели в виду существительное «длина»?";
  /**
   * Used only by vuz(); the RULE_SPELLING example repeats the same text as a literal, so both must
   * be edited together.
   */
  private static final String VUZ_MSG = "Аббревиатуру «вуз» принято писать строчными буквами";

  /**
   * Each PatternRule takes an id, title, description, an optional reference (null when absent),
   * the pattern and one example whose middle string must equal the message the pattern produces.
   */
  static List<Rule> rules() {
    // List.of returns an immutable list and rejects null elements, so every factory call here must
    // return a rule.
    return List.of(
      CommonPatterns.latinCyrillicConfusion(
        "Смешение кириллических и латинских символов",
        "Буква принадлежит другому алфавиту.",
        "Латинская",
        "Кириллическая",
        " буква «%s» в «%s»",
        new Example(
          "У меня есть <b>coбака</b>.",
          "Латинская буква «c» в «собака»",
          "У меня есть <b>собака</b>."
        ),
        "[a-zëï]", ".*ABR.*",
        NodePattern.or(
          NodePattern.or(
            NodePattern.N.form("a").correct(replace("а"))
                    .message("Латинская буква «a» в «а»"),
            NodePattern.N.form("c").correct(replace("с"))
                    .message("Латинская буква «c» в «с»"),
            NodePattern.N.form("нo").correct(replace("но"))
                    .message("Латинская буква «o» в «но»"),
            NodePattern.N.formCaseSensitive("Hо").correct(replace("Но"))
                    .message("Латинская буква «H» в «Но»")
          )
            .withHeadRelation("cc"),
          NodePattern.or(
            NodePattern.N.form("нa").correct(replace("на"))
                    .message("Латинская буква «a» в «на»"),
            NodePattern.N.formCaseSensitive("Hа").correct(replace("На"))
                    .message("Латинская буква «H» в «На»")
          )
            .withHeadRelation("case")
        )
          .andOr(NodePattern.N.form("..+"), CommonPatterns.highlightWithTrailingSpace())
      ),

        CommonPatterns.misplacedSpace(
                "Пробел в неправильном месте",
                "Пробел не нужен или поставлен не совсем в нужное место.",
                "Вы имели в виду «%s»?",
                new Example("<b>Пробелб ыл</b> поставлен неверно", "Вы имели в виду «Пробел был»?", "<b>Пробел был</b> поставлен неверно")
        ),


      // ##### Special pattern ##### //

      new Rule.PatternRule(
        "Spelling.MULTI_WORD",
        "Правописание нескольких слов",
        "Использование заглавных букв и опечатки в различных выражениях, состоящих из нескольких слов.",
        null,
        or(
          CommonPatterns.spaceX.message("Вы имели в виду компанию «SpaceX»?"),
          ProperNames.fixFritzProducts.message(
            "Продукты «Fritz!» пишутся с восклицательным знаком"),
          ProperNames.openAI.message("Вы имели в виду компанию «OpenAI»?"),
          new MultiWordSpelling(new KnownPhrases(Language.RUSSIAN))
            .skipTypoFixes(MultiWordSpelling.DEFAULT_SKIP_TYPO_FIXES)
            .pattern("Вы имели в виду «%s»?", "Стандартное написание – «%s»")
            .noForm("г\\.|телестанци(я|и|ями|ей|ям|ях|ю|ею|й)")
        ),
        new Example(
          "Они приехали из <b>Санктпетербурга</b>.",
          "Стандартное написание – «Санкт-Петербурга»",
          "Они приехали из <b>Санкт-Петербурга</b>."
        )
      ).ignoreCrazyParses(),

      new Rule.PatternRule(
        "Spelling.SIMILAR_WORD_CONFUSION",
        "Неправильное написание похожих слов",
        "Находит опечатки, в результате которых появляются правильные слова, но неприменимые в определенных контекстах.",
        null,
        or(
          dlinna(), telegram()
        ),
        new Example(
          "Другой вопрос надо продумать, а какова <b>длинна</b> трубы?",
          DLINNA_MSG,
          "Другой вопрос надо продумать, а какова <b>длина</b> трубы?"
        )
      ).enableInFlatTrees(),

      new Rule.PatternRule(
              "Spelling.RULE_SPELLING",
              "Неправильное написание слов",
              "Предлагает замены неправильно написанных слов в зависимости от контекста.",
              "https://gramota.ru/poisk?query=%D0%92%D0%A3%D0%97%D0%B0&mode=spravka",
              vuz(),
              new Example(
                      "Студент после окончания <b>ВУЗа</b> активно ищет подходящую работу",
                      "Аббревиатуру «вуз» принято писать строчными буквами",
                      "Студент после окончания <b>вуза</b> активно ищет подходящую работу"
              )
      ).enableInFlatTrees().ignoreCrazyParses()
    );
  }

  // ##### DLINNA ##### //

  private static NodePattern dlinna() {
    // Only fires when dropping one «н» (regex «(.*)нн(.*)» to «$1н$2») yields a word tagged as an
    // inanimate feminine noun. For example, «длинну» becomes «длину». The form must also have no
    // part of speech, an nmod/amod dependent, an nsubj role, or be an nmod of «мера» or a length
    // unit.
    return NodePattern.N.form("длинн.*")
      .and(CommonPatterns.replacementProduces("(.*)нн(.*)", "$1н$2", "NN:Inanim:Fem:.*"))
      .andOr(
        NodePattern.N.noPos(),
        NodePattern.N.withDependent("nmod|amod"),
        NodePattern.N.withHeadRelation("nsubj"),
        NodePattern.N.withHead("nmod",
          NodePattern.or(
            NodePattern.N.lemma("мера"),
            SemanticRules.lengthUnit
          )
        )
      )
      .correct(
        regexReplace("длинн(.*)", "длин$1")
      )
      .message(DLINNA_MSG);
  }


  // ##### Telegram ##### //

  private static NodePattern telegram() {
    // Matches the exact form «телеграмм» only when it has a «case» dependent placed before it.
    // That dependent's governed cases must be known and must not include Case.R. The token is then
    // replaced by «Telegram».
    return
      NodePattern.N.form("телеграмм")
        .withDependent("case", NodePattern.N
          .beforeHead()
          .and(node -> {
            // The result may be null; that case is rejected on the next line instead of being
            // treated as a match.
            var cases = Case.getPrepositionCases(node);
            return cases != null && !cases.contains(Case.R);
          }))
        .correct(replace("Telegram"))
        .message("Вы имели в виду мессенджер Telegram?");
  }

  // ##### ВУЗ ##### //

  private static NodePattern vuz() {
    // The form filter ignores case, while noFormCaseSensitive drops tokens starting with «Вуз» or
    // «вуз». Only forms with other capitals, such as «ВУЗ», reach the alternatives. Upper-case
    // tokens inside an upper-case run are excluded, meaning one directly after another upper-case
    // token or followed by two of them.
    return NodePattern.N
      .form("вуз(а|у|ом|е|ы|ов|ам|ами|ах)?|вузовск(ий|ое|ая|ие|ого|ой|их|ому|им|ою|ими|ом)")
      // skip forms that are already written correctly
      .noFormCaseSensitive("[Вв]уз.*")
      .andNot(
        CommonPatterns.upperCase
          .andOr(
            NodePattern.N.directlyAfter(CommonPatterns.upperCase),
            NodePattern.N.directlyBefore(
              CommonPatterns.upperCase.directlyBefore(CommonPatterns.upperCase)
            )
          )
      )
      .andOr(
        NodePattern.N
          .form("вуз")
          .directlyBefore(
            CommonPatterns.noSpaceHyphen
              .directlyBefore(
                NodePattern.N.form("а|у|ом|е|ы|ов|ам|ами|ах"))
          )
          .and((node, match) -> {
            // Handles a split form such as «ВУЗ-ом»: the hyphen is neighbor 1 and the ending is
            // neighbor 2.
            var vuz = "вуз";
            // If only punctuation precedes the token in the text, it starts the sentence, so the
            // capitalised «Вуз» is used.
            if (TreeSupport.hasOnlyPunctuationBefore(node.tree().text(), node.startOffset())) {
              vuz = "Вуз";
            }
            // Replaces the range from the token's start to the ending's end, which drops the
            // hyphen. For example, «ВУЗ-ом» becomes «вузом», or «Вузом» at the start.
            return match.withCorrector(
              NodeCorrector.rawReplace(node.startOffset(), node.neighbor(2).endOffset(),
                vuz + node.neighbor(2).lowForm()));
          }),
        or(
          CommonPatterns.firstWord,
          NodePattern.N
            .directlyAfter(CommonPatterns.capitalizedMiddle)
            .directlyBefore(CommonPatterns.capitalizedMiddle)
        )
          .correct(regexReplace("ВУЗ", "вуз")),
        NodePattern.N.and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(
          node.textRange(), node.lowForm()
        )))
      )
      .message(VUZ_MSG);

  }
}
