/*
 * Builds the Ukrainian spelling rules: misplaced spaces, multi-word phrase spelling, confusion of
 * similar words in specific syntactic contexts, Latin and Cyrillic look-alike letters, letters
 * written with separate combining marks, and word separation. The private helpers each return a
 * NodePattern that pairs token and tree conditions with a message and a NodeCorrector. rules()
 * combines these patterns into Rule.PatternRule objects, each with an id, title, description and
 * examples. Nothing is cached, so each call to rules() builds new pattern objects.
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

/**
 * Holds only static members and is package-private, so it is used only through rules() from within
 * this package.
 */
class SpellingRules {

    /**
     * Shared by every alternative in the Latin-letter branch of latinLetters() and by the example
     * in the NON_UKRAINIAN_LETTERS rule.
     */
    private static final String LATIN_MSG = "Змінити літеру на українську?";
    /**
     * Attached once in diacriticLetters() to the whole or-pattern, so both diacritic alternatives
     * report the same text.
     */
    private static final String DIACRITIC_MSG = "Змінити літеру з діакритикою на звичайну літеру?";

    /**
     * Each rule carries its own examples, which pair a sentence containing the <b>-marked error
     * with the expected message and the corrected sentence.
     */
    static List<Rule> rules() {
        // List.of gives an unmodifiable list, so callers cannot add rules to the returned value.
        return List.of(

                CommonPatterns.misplacedSpace("Пробіл у неправильному місці",
                        "Пробіл між словами не потрібен або знаходиться в неправильному місці.",
                        "Ви мали на увазі «%s»?",
                        new Example("Пробіл <b>бу впоставлений</b> невірно",
                                "Ви мали на увазі «був поставлений»?",
                                "Пробіл <b>був поставлений</b> невірно")
                ),

                new Rule.PatternRule("Spelling.MULTI_WORD",
                        "Правопис декількох слів",
                        "Використання великих літер та друкарські помилки в різних висловлюваннях, що складаються з декількох слів.",
                        null,
                        NodePattern.or(CommonPatterns.spaceX.message("Ви мали на увазі компанію «SpaceX»?"),
                                ProperNames.fixFritzProducts.message("Продукти «Fritz!» пишуться зі знаком оклику"),
                                ProperNames.openAI.message("Ви мали на увазі компанію «OpenAI»?"),
                                new MultiWordSpelling(new KnownPhrases(Language.UKRAINIAN))
                                        .skipTypoFixes(MultiWordSpelling.DEFAULT_SKIP_TYPO_FIXES)
                                        .pattern("Ви мали на увазі «%s»?", "Стандартне написання – «%s»")
                                        .noForm("г\\.")
                        ),

                        new Example(
                                "Я з <b>Іванофранківська</b>.",
                                "Стандартне написання – «Івано-Франківська»",
                                "Я з <b>Івано-Франківська</b>."
                        )
                ).ignoreCrazyParses(),

                new Rule.PatternRule("Spelling.SIMILAR_WORD_CONFUSION",
                        "Помилкове вживання схожих слів",
                        "Імовірно вжито схоже слово, яке не підходить у цьому контексті.",
                        null,
                        similarWordConfusion().andNot(CommonPatterns.quotedWord),

                        new Example(
                                "Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житі</b> відіграють канцелярські приладдя.",
                                "Ви мали на увазі «житті»?",
                                "Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житті</b> відіграють канцелярські приладдя."
                                )
                ),

                new Rule.PatternRule("Spelling.NON_UKRAINIAN_LETTERS",
                        "Латинські літери замість українських та навпаки",
                        "Латинські літери замість відповідних українських та англійські слова, написані українськими літерами.",
                        null,
                        NodePattern.or(latinLetters(), diacriticLetters()),
                        new Example("системи керування на хімічних <b>i </b>нафтопереробних виробництвах.",
                                "Змінити літеру на українську?",
                                "системи керування на хімічних <b>і </b>нафтопереробних виробництвах."
                        ),
                        new Example("календар <b>поді\u0438\u0306</b>",
                                "Змінити літеру з діакритикою на звичайну літеру?",
                                "календар <b>поді\u0439</b>")

                ),

                WordSeparation.rule()

        );
    }


    private static NodePattern similarWordConfusion() {
        // Each replacement fires only in a narrow syntactic context, which keeps valid uses of the
        // same form from being flagged. For example, "житі" must have a det dependent and a case
        // dependent whose form matches "[ув]", and "тон" must come directly after a token whose
        // POS matches "num.*".
        return NodePattern.or(
                similarWordReplacement("житі", "житті")
                        .withDependent("det").withDependent("case", N.form("[ув]")),
                similarWordReplacement("від", "він")
                        .withHeadRelation("nsubj"),
                similarWordReplacement("зо", "що")
                        .withHeadRelation("mark"),
                similarWordReplacement("тон", "тонн")
                        .directlyAfter(N.pos("num.*")),
                similarWordReplacement("підчас", "під час").withHeadRelation("case")
        );
    }

    /**
     * Matches a token by form and attaches a message built around the replacement, plus a
     * corrector that swaps in the replacement text. The replacement may contain a space, as with
     * "під час".
     */
    private static NodePattern similarWordReplacement(String word, String replacement) {
        return N.form(word).message("Ви мали на увазі «" + replacement + "»?")
                .correct(NodeCorrector.replace(replacement));
    }

    /**
     * The result is an or of three alternatives: Latin look-alikes inside otherwise Cyrillic
     * words, Cyrillic-typed abbreviations that should be Latin, and a Latin "e" used where "у"
     * belongs.
     */
    private static NodePattern latinLetters() {
        // Used on both sides, so a Latin letter directly before or after one of these symbols is
        // not flagged.
        NodePattern allowLatinMath = N.form("[<>=+)(]"); // Latin letters next to math symbols are allowed
        // Must stay index-aligned with ukrainianLetters, because StringUtils.replaceChars maps
        // each character to the one at the same position. For example, "i" is at index 15 here, so
        // it becomes the character at index 15 there. Both strings hold 20 characters; if this one
        // were longer, replaceChars would delete the unmatched extras.
        String latinLetters = "ABCEHIKMOPTXaceiopxy";
        // Also used in reverse by the abbreviation branch, which maps these characters back to
        // their Latin counterparts.
        String ukrainianLetters = "АВСЕНІКМОРТХасеіорху";
        // Matched case-sensitively, so it only catches the exact upper- and lower-case mix listed
        // here.
        NodePattern latinAbbrevsUK = N.formCaseSensitive("([ВС]2[ВС]|ВВС|рН|АІ|ІРО?|МАС|ІВМ|МІТ)");
        // Kept as a separate variable because it is both excluded from the generic Latin branch
        // and used as its own alternative, with the "у" correction.
        NodePattern eInsteadOfU = N.form("e").withHeadRelation("case");
        // The first branch requires the token to have no POS. It then needs either a known POS
        // after conversion to Cyrillic, or a short Latin abbreviation before a dot. The andNot
        // filters after that remove contexts where Latin text is legitimate.
        return NodePattern.or(
                N.form(".*[" + latinLetters + "].*").noPos().andOr(
                        // the word gets a known part of speech once its Latin look-alikes are made Cyrillic
                        NodePattern.custom(t -> t.tree().treeSupport().tagToken(
                                StringUtils.replaceChars(t.form(), latinLetters, ukrainianLetters)
                            ).hasPos(".*")),
                        // single-letter abbreviations typed in Latin before a dot
                        N.form("pp?|c|o").directlyBefore(CommonPatterns.dot))
                        .noHeadRelation("flat:foreign")
                        .andNot(CommonPatterns.latin.andOr(CommonPatterns.upperCase, CommonPatterns.capitalizedMiddle)
                                // allow upper-case and camel-case Latin words unless they are discourse
                                .noHeadRelation("discourse"))
                        .andNot(N.directlyAfter(UkrainianTreePatterns.anyQuotation))
                        .andNot(N.directlyBefore(UkrainianTreePatterns.anyQuotation))
                        // allow "center-Metro" and "Metro-center"
                        // allow "COVID-19"
                        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceBefore()))
                        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter()))
                        .andNot(NodePattern.or(
                                N.directlyBefore(allowLatinMath),
                                N.directlyAfter(allowLatinMath)))
                        // allow Latin words among other Latin text, except a lone "i" or "y"
                        .andNot(N.noFormCaseSensitive("[iy]").directlyBefore(CommonPatterns.latin).andOr(
                                N.directlyAfter(NodePattern.or(CommonPatterns.latin, N.form("&"), NodePattern.PUNCT)),
                                CommonPatterns.firstWord))
                        // handled by its own pattern below
                        .andNot(eInsteadOfU)
                        // allow "Me,"
                        .andNot(N.form("Me").directlyBefore(CommonPatterns.comma))
                        // allow punctuation after one character: "a.", "i.", "e."
                        .andNot(N.form("[aei]").directlyBefore(CommonPatterns.dot))
                        .noForm("pH")
                        .and((t, m) -> {
                            // The corrector is rebuilt here from the token's own form, so the
                            // suggested text is the same word with every look-alike converted.
                            m = m.withCorrector(NodeCorrector.replace(t, StringUtils.replaceChars(t.form(), latinLetters, ukrainianLetters)));
                            // A single-letter token such as "i" is highlighted together with the
                            // following character, as in the example's "<b>i </b>".
                            if (t.form().length() == 1) {
                                // highlight one symbol + one following char
                                return CommonPatterns.highlightPlusOneChar.match(t, m);
                            }
                            // Longer words keep the default highlight and carry only the new
                            // corrector.
                            return m;
                        })
                        .message(LATIN_MSG),
                latinAbbrevsUK.andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(N.form("\\d.*"))))
                        .and((t, m) -> m.withCorrector(NodeCorrector.replace(t, StringUtils.replaceChars(t.form(), ukrainianLetters, latinLetters))))
                        // "ВВС" followed by a hyphen is corrected to "Бі-Бі-Сі"
                        .andOptionally(N.formCaseSensitive("ВВС").noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)
                            .correct(NodeCorrector.replace("Бі-Бі-Сі")))
                        .message("Змінити літери на латиницю?"),
                eInsteadOfU.correct(NodeCorrector.replace("у")).and(CommonPatterns.highlightPlusOneChar).message("Ви мали на увазі «у»?")
        );
    }

    /**
     * Both alternatives find the sequence anywhere in the word through the surrounding ".*", and
     * regexReplace rewrites only that sequence, leaving the rest of the form intact.
     */
    private static NodePattern diacriticLetters() {
        // The first regex joins two sequences with |, so either spelling is replaced with the same
        // single character.
        return NodePattern.or(
                N.form(".*(\u0438\u0306|\u0439\u0306).*").correct(NodeCorrector.regexReplace("(\u0438\u0306|\u0439\u0306)", "\u0439")),
                N.form(".*\u0456\u0308.*").correct(NodeCorrector.regexReplace("\u0456\u0308", "\u0457"))
        ).message(DIACRITIC_MSG);
    }

}
