/*
 * Defines four Russian style pattern rules: consistent sentence-start case, exclamation marks,
 * repeated end punctuation, and smileys or emoji. Each rule pairs an id, title, description and
 * optional reference with a matcher built by CommonPatterns, plus examples whose expected message
 * text must equal what the matcher reports. Every rule calls ignoreCrazyParses. Only the
 * capitalization rule omits the Formality flavor and disableByDefault.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

/**
 * Package-private holder with no state; its only entry point is the static rules factory.
 */
class StyleRules {
  /**
   * Shared by the capitalization matcher's message and its example, whose expected text is this
   * message twice, joined by a semicolon and a space, one for each highlighted sentence start.
   */
  private static final String SENTENCE_CAP_MSG = "Непоследовательный регистр начала предложения";
  /**
   * Same text as the first literal given to expressivePunctuation; the "годом!!" example compares
   * against this constant, so the two must change together.
   */
  private static final String MULTI_EXCLAMATION = "Используйте одиночный восклицательный знак";
  /**
   * Same text as the third literal given to expressivePunctuation and is expected by the "Да?!"
   * example, so edits must keep both in step.
   */
  private static final String MULTI_PUNCTUATION = "Используйте одиночный знак препинания";
  /**
   * Passed to exclamationMark along with an empty NodePattern.or(), and expected verbatim by that
   * rule's example.
   */
  private static final String EXCLAMATION_MARK = "Не используйте восклицательные знаки";
  /**
   * The smiley and emoji messages let the combined rule's two examples tell apart which branch of
   * its or-pattern matched.
   */
  private static final String SMILEY_USE_MSG = "Удалите смайлик, чтобы сделать текст более официальным";
  private static final String EMOJI_USE_MSG = "Удалите эмодзи, чтобы сделать текст более официальным";


  /**
   * Builds a fresh immutable list on each call; List.of rejects null elements, so every rule
   * expression must yield a rule.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Style.SENTENCE_CAPITALIZATION",
        "Единообразие в началах предложений",
        "Все предложения должны начинаться либо с заглавной буквы, либо со строчной (допустимо в интернет-общении).",

        "http://www.lookatme.ru/mag/how-to/etiquette/217591-consistent-lowercase",
        CommonPatterns.sentenceCapitalization(
          "Начинать все предложения с заглавной буквы",
          "Начинать все предложения со строчной буквы"
        ).message(SENTENCE_CAP_MSG),
        new Example(
          "<b>пе</b>рвое предложение. <b>Вт</b>орое предложение.",
          SENTENCE_CAP_MSG + ";" + " " + SENTENCE_CAP_MSG,
          "<b>Пе</b>рвое предложение. <b>Вт</b>орое предложение.",
          "<b>пе</b>рвое предложение. <b>вт</b>орое предложение."
        )
      ).ignoreCrazyParses(),

      new Rule.PatternRule(
        "Style.EXCLAMATION_MARK",
        "Использование восклицательного знака",
        "Не используйте восклицательные знаки.",

        null,
        CommonPatterns.exclamationMark(
          EXCLAMATION_MARK,
          NodePattern.or()
        ),
        new Example(
          "Восклицательный знак можно заменить <b>точкой!</b>",
          EXCLAMATION_MARK,
          "Восклицательный знак можно заменить точкой<b>.</b>"
        )
      ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),

      new Rule.PatternRule(
        "Style.EXPRESSIVE_PUNCTUATION",
        "Экспрессивная пунктуация",
        """
          Используйте одиночный знак препинания в конце предложения.""",

        "https://www.izbornik.ru/opinions/about_exclamation",
        CommonPatterns.expressivePunctuation(
          "Используйте одиночный восклицательный знак",
          "Используйте одиночный вопросительный знак",
          "Используйте одиночный знак препинания"
        ),
        new Example(
          "С Новым <b>годом!!</b>",
          MULTI_EXCLAMATION,
          "С Новым годом<b>!</b>"
        ),
        new Example(
          "<b>Да?!</b>",
          MULTI_PUNCTUATION,
          "Да<b>?</b>"
        )
      ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),

      new Rule.PatternRule(
        "Style.SMILEY_OR_EMOJI_USE",
        "Использование смайликов или эмодзи",
        """
          Смайлики и эмодзи считаются атрибутами неформального общения, избегайте их использования в официальном стиле.""",

        "https://nplus1.ru/news/2017/08/16/smile",
        NodePattern.or(
          CommonPatterns.smileyUse(SMILEY_USE_MSG),
          CommonPatterns.emojiUse(EMOJI_USE_MSG)
        ),
        new Example(
          "Шоколадное печенье делает любой день лучше <b><3</b>",
          SMILEY_USE_MSG,
          "Шоколадное печенье делает любой день <b>лучше</b>"
        ),
        new Example(
          "Всё сработало<b>\uD83D\uDC4D</b>",
          EMOJI_USE_MSG,
          "Всё <b>сработало</b>"
        )
      ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses()
    );
  }
}
