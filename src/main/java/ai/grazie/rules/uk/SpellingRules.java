/*
 * Defines the Ukrainian spelling rules: each `Rule.PatternRule` pairs an id, title and description
 * with a lazily built `NodePattern` and sample corrections, and `rules()` returns them in a fixed
 * list ending with the word-separation rule. The private builders supply the patterns:
 * near-homograph confusions are checked against their dependency context, mixed Latin/Cyrillic
 * tokens are found and transliterated through a shared pair of positional letter tables, and
 * letters built from combining sequences are collapsed into single letters. Matches carry both a
 * message and a `NodeCorrector` that produces the replacement text.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;

class SpellingRules {
  private static final String LATIN_MSG = "Змінити літеру на українську?";
  private static final String DIACRITIC_MSG = "Змінити літеру з діакритикою на звичайну літеру?";

  /**
   * Only the misplaced-space and multi-word rules call `enableInFlatTrees`; the other pattern
   * rules rely on tagging or dependency relations. The similar-word rule skips quoted words, so a
   * word cited in quotes is not corrected.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Spelling.MISPLACED_SPACE",
        "Пробіл у неправильному місці",
        "Пробіл між словами не потрібен або знаходиться в неправильному місці.",
        null,
        () -> CommonPatterns.misplacedSpace("Ви мали на увазі «%s»?"),
        new Example[]{
          new Example("Пробіл <b>бу впоставлений</b> невірно", new String[]{"Пробіл <b>був поставлений</b> невірно"})
        }
      ).enableInFlatTrees(),
      new Rule.PatternRule(
        "Spelling.MULTI_WORD",
        "Правопис декількох слів",
        "Використання великих літер та друкарські помилки в різних висловлюваннях, що складаються з декількох слів.",
        null,
        () -> NodePattern.or(
          CommonPatterns.googleProducts("Ви мали на увазі «%s»?"),
          ProperNames.fixFritzProducts.message("Продукти «Fritz!» пишуться зі знаком оклику"),
          ProperNames.openAI.message("Ви мали на увазі компанію «OpenAI»?"),
          ProperNames.linkedIn.message("Ви мали на увазі «LinkedIn»?"),
          new MultiWordSpelling(KnownPhrases.forLanguage(Language.UKRAINIAN))
            .allowTypoFixes(N.form("матер.*"))
            .pattern("Ви мали на увазі «%s»?", "Стандартне написання – «%s»")
            .noForm("г\\.")
            .andNot(N.inFormSequence(0, 1, "Amazon", "and")) // Amazon and Salesforce Accelerate великий старт
        ),
        new Example[]{
          new Example("Я з <b>Іванофранківська</b>.", new String[]{"Я з <b>Івано-Франківська</b>."}),
        }
      ).enableInFlatTrees(),
      new Rule.PatternRule(
        "Spelling.SIMILAR_WORD_CONFUSION",
        "Помилкове вживання схожих слів",
        "Імовірно вжито схоже слово, яке не підходить у цьому контексті.",
        null,
        () -> similarWordConfusion().andNot(CommonPatterns.quotedWord),
        new Example[]{
          new Example("Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житі</b> відіграють канцелярські приладдя.",
                      new String[]{"Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житті</b> відіграють канцелярські приладдя."})
        }
      ),
      new Rule.PatternRule(
        "Spelling.NON_UKRAINIAN_LETTERS",
        "Латинські літери замість українських та навпаки",
        "Латинські літери замість відповідних українських та англійські слова, написані українськими літерами.",
        null,
        () -> NodePattern.or(
          latinLetters(),
          diacriticLetters()
        ),
        new Example[] {
          new Example("системи керування на хімічних <b>i </b>нафтопереробних виробництвах.", new String[] {"системи керування на хімічних <b>і </b>нафтопереробних виробництвах."}),
          new Example("календар <b>поді\u0438\u0306</b>", new String[] {"календар <b>подій</b>"}),
        }
      ),
      WordSeparation.rule()
    );
  }

  /**
   * Each confusion fires only in a syntactic position where the written word does not fit. For
   * example, "від" is flagged only when it is parsed as a subject (`nsubj`). "житі" is flagged
   * only when it has a determiner and a "у" or "в" case dependent, as in "в нашому житі".
   */
  private static NodePattern similarWordConfusion() {
    return NodePattern.or(
      similarWordReplacement("житі", "житті").withDependent("det").withDependent("case", N.form("[ув]")),
      similarWordReplacement("від", "він").withHeadRelation("nsubj"),
      similarWordReplacement("зо", "що").withHeadRelation("mark"),
      similarWordReplacement("тон", "тонн").directlyAfter(N.pos("num.*")),
      similarWordReplacement("підчас", "під час").withHeadRelation("case")
    );
  }

  /**
   * Builds the shared part of every confusion: an exact form match with a "did you mean" message
   * and a whole-token replacement. The caller then narrows it with context conditions.
   */
  private static NodePattern similarWordReplacement(String word, String replacement) {
    return N.form(word).message("Ви мали на увазі «" + replacement + "»?").correct(NodeCorrector.replace(replacement));
  }

  private static NodePattern latinLetters() {
    NodePattern allowLatinMath = N.form("[<>=+)(]");
    // The two tables are used positionally by `StringUtils.replaceChars`: the character at index k
    // in one string maps to index k in the other. Both have 20 characters, so swapping the
    // arguments reverses the transliteration.
    String latinLetters = "ABCEHIKMOPTXaceiopxy";
    String ukrainianLetters = "АВСЕНІКМОРТХасеіорху";

    // These abbreviations are correct only in Latin script, so this branch transliterates in the
    // opposite direction from the first one. An exception applies when the match is glued by a
    // hyphen to a token starting with a digit.
    NodePattern latinAbbrevsUK = N.formCaseSensitive("([ВС]2[ВС]|ВВС|рН|АІ|ІРО?|МАС|ІВМ|МІТ)");
    // A Latin "e" acting as a case marker is excluded from the first branch. Only the third branch
    // reports it, suggesting "у" instead of the positional mapping to Cyrillic "е".
    NodePattern eInsteadOfU = N.form("e").withHeadRelation("case");

    // The first branch takes untagged tokens containing a mapped Latin letter. It reports them
    // when either the Cyrillic spelling receives a part of speech from the tagger, or the token is
    // "p", "pp", "c" or "o" before a dot. Foreign flat names, adjacent quotes or glued hyphens,
    // math symbols and runs of Latin words are all excluded.
    return NodePattern.or(
      N.form(".*[" + latinLetters + "].*").noPos().andOr(
        custom(node -> node.tree().treeSupport()
          .tagToken(StringUtils.replaceChars(node.form(), latinLetters, ukrainianLetters))
          .hasPos(".*")),
        N.form("pp?|c|o").directlyBefore(CommonPatterns.dot)
      ).noHeadRelation("flat:foreign")
        .andNot(
          CommonPatterns.latin.andOr(
            CommonPatterns.upperCase,
            CommonPatterns.capitalizedMiddle
          ).noHeadRelation("discourse")
        )
        .andNot(N.directlyAfter(UkrainianTreePatterns.anyQuotation))
        .andNot(N.directlyBefore(UkrainianTreePatterns.anyQuotation))
        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceBefore()))
        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter()))
        .andNot(NodePattern.or(N.directlyBefore(allowLatinMath), N.directlyAfter(allowLatinMath)))
        .andNot(N.noFormCaseSensitive("[iy]").directlyBefore(CommonPatterns.latin).andOr(
          N.directlyAfter(NodePattern.or(CommonPatterns.latin, N.form("&"), PUNCT)),
          CommonPatterns.firstWord
        ))
        .andNot(eInsteadOfU)
        .andNot(N.form("Me").directlyBefore(CommonPatterns.comma))
        .andNot(N.form("[aei]").directlyBefore(CommonPatterns.dot))
        .noForm("pH") // chemistry
        .and((node, match) -> {
          // The correction swaps each mapped Latin letter, e.g. "i" → "і", leaving other
          // characters untouched. A one-character token also extends the highlight by one
          // character, as in the "<b>i </b>" example.
          match = match.withCorrector(NodeCorrector.replace(node, StringUtils.replaceChars(node.form(), latinLetters, ukrainianLetters)));
          if (node.form().length() == 1) {
            return CommonPatterns.highlightPlusOneChar.match(node, match);
          }
          return match;
        })
        .message(LATIN_MSG),
      latinAbbrevsUK
        .andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(N.form("\\d.*"))))
        .and((node, match) ->
          match.withCorrector(NodeCorrector.replace(node, StringUtils.replaceChars(node.form(), ukrainianLetters, latinLetters)))
        )
        // "ВВС" followed by a hyphen is replaced with "Бі-Бі-Сі"
        .andOptionally(
          N.formCaseSensitive("ВВС").noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)
            .correct(NodeCorrector.replace("Бі-Бі-Сі"))
        )
        .message("Змінити літери на латиницю?"),
      eInsteadOfU.correct(NodeCorrector.replace("у")).and(CommonPatterns.highlightPlusOneChar).message("Ви мали на увазі «у»?")
    );
  }

  /**
   * Escaped multi-code-point sequences are rewritten to the single letter given as replacement.
   * Only the matched sequence is replaced, so the rest of the word is kept.
   */
  private static NodePattern diacriticLetters() {
    return NodePattern.or(
      N.form(".*(\u0438\u0306|\u0439\u0306).*").correct(NodeCorrector.regexReplace("(\u0438\u0306|\u0439\u0306)", "й")),
      N.form(".*\u0456\u0308.*").correct(NodeCorrector.regexReplace("\u0456\u0308", "ї"))
    ).message(DIACRITIC_MSG);
  }
}
