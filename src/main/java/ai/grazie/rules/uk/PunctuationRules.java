package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern definitions for Ukrainian punctuation rules. Each rule builds its pattern through a
 * supplier.
 */
class PunctuationRules {

    /**
     * A token with a space after it and directly before a capitalized word closes a sentence when
     * it is a form ending in a dot, an arrow, or a closing parenthesis glued to ".", "!" or "?".
     * Because this pattern appears in both commaOrOpening and commaOrClosing, a sentence edge
     * counts as a comma.
     */
    final static NodePattern sentenceBoundary = NodePattern.N.spaceAfter()
            .directlyBefore(CommonPatterns.capitalized).andOr(
                    // who is 22. He
                    CommonPatterns.closingParen.directlyAfter(
                            NodePattern.N.form("[.!?]").noSpaceAfter()
                    ),
                    CommonPatterns.arrow, // a -> b. B
                    NodePattern.N.form(".*\\.")
            );

    /**
     * The left-boundary test passed to CommaLicense.surroundWithCommas: punctuation that already
     * separates a phrase from what comes before it.
     */
    final static NodePattern commaOrOpening = NodePattern.or(
            UkrainianTreePatterns.commaOrStronger,
            UkrainianTreePatterns.openingQuotations, 
            NodePattern.N.form("[(<\\[]"), 
            UkrainianTreePatterns.dashes,

            // something. Something
            sentenceBoundary
    );

    /**
     * The right-boundary counterpart. Dashes are left out here and added only when allowDashAfter
     * is set.
     */
    final static NodePattern commaOrClosing = NodePattern.or(
            UkrainianTreePatterns.commaOrStronger,
            UkrainianTreePatterns.closingQuotations,
            NodePattern.N.form("[)>\\]]"),
            sentenceBoundary
    );

    private final static String HYPHEN_TO_DASH_MSG = "Використовуйте тире між членами речення";
    private final static String HYPHEN_IN_COMPOUND_MESSAGE = "Дефіс у складних словах має бути без пропусків";
    private final static String DASH_SPACES = "Навколо тире повинні бути пропуски";
    private final static String COMMA_BEFORE_DASH = "Ставте кому перед тире";
    private final static String DOUBLE_PUNCTUATION = "Зайвий розділовий знак?";
    private final static String FIX_SPACES = "Виправити пропуски?";
    private final static String EXTRA_HYPHEN = "Зайвий дефіс?";
    private final static String WRONG_APOSTROPHE = "Невірний символ апострофа?";
    private final static String VOCATIVE_COMMA = "Після звертання потрібна кома";
    private final static String BEFORE_INTRODUCTORY_COMMA = "Потрібна кома перед вставною конструкцією";
    private final static String AFTER_INTRODUCTORY_COMMA = "Потрібна кома після вставної конструкції";
    private final static String AROUND_INTRODUCTORY_COMMA = "Потрібні коми навколо вставної конструкції";

    /**
     * Matches hyphens that belong inside a compound word. The token is marked "Dash" so the nested
     * withHead test can point at the token right after it.
     */
    private final static NodePattern compHyphen = NodePattern.N.markAs("Dash").andOr(
            NodePattern.N.inFormSequence(1, "і?з", ".*", "за|під"),
            NodePattern.N.inFormSequence(1, "сьогодні", ".*", "завтра"),
            NodePattern.N.inFormSequence(1, "день", ".*", "другий"),
            NodePattern.N.directlyAfter(
                    NodePattern.N.andNot(CommonPatterns.latin).withHead("compound", NodePattern.N.directlyAfter("Dash"))
            ).directlyBefore(NodePattern.N.withHeadRelation("amod|xcomp.*")),
            NodePattern.N.directlyAfter(CommonPatterns.withNumberLikeForm.markAs("Num")).directlyBefore(
                    NodePattern.N.form("([вртм]?(і([ймх]|ми)|[аеєю]|о?(го|му|ї)|и?([ймх]|ми)|ьо(го|му|ї))|т[иіуа])").andOr( // 6-го, 13-му, 5-ї, 6-го, 13-му, 6-й, 6-го
                            NodePattern.N.noPos(),
                            NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Num"))
                    )
            ),
            NodePattern.N.directlyAfter(
                    NodePattern.N.form("казна|хтозна|(не)?будь|невідь")
            ).directlyBefore(NodePattern.or(
                    NodePattern.N.lemma("який|чий|хто|що|какой|что|где|когда|чей|сколько"),
                    NodePattern.N.form("небудь")
            ))
    );

    private final static String RANGE_MSG = "Між цифрами для позначення діапазонів ставимо тире без відступів між знаками";

    /**
     * Accepts a form starting with digits, optionally after "~". Forms containing "=", "x" or "×"
     * are rejected.
     */
    private final static NodePattern numberOrCount = NodePattern.N.form("~?\\d+.*").andNot(NodePattern.N.form("(.*[=x×].*|1\u0421)"));

    /**
     * A number whose head matches one of these is read as part of a name or identifier, so a
     * hyphen next to it is not treated as a range.
     */
    private final static NodePattern notRangeHead = NodePattern.or(
            NodePattern.N.lemma("ISO|літак|Boeing|Airbus|Bombardier|сесія|дзвінок|закон|законопроєкт|стаття"),
            NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
            NodePattern.N.withHeadRelation("flat.*")
    );

    /**
     * Hyphens inside appositive chains, as in addresses, or before a capitalized Latin token.
     * These are excluded from separatesRange so they are never turned into en dashes.
     */
    private final static NodePattern postalHyphen = CommonPatterns.HYPHEN_NODE.andOr(
            NodePattern.N.directlyAfter(
                    NodePattern.or(
                            NodePattern.N.withHeadRelation("root").withDependent("appos"), // Вул. Грушевського
                            NodePattern.N.withHead("appos", NodePattern.N.withHeadRelation("root")),
                            NodePattern.N.withHead("appos|compound", NodePattern.or(CommonPatterns.capitalized, NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot)).withHeadRelation("appos")),
                            NodePattern.N.withHeadRelation("appos").directlyAfter(NodePattern.N.withHeadRelation("appos")),
                            NodePattern.N.withHead("flat:title", NodePattern.N.withHeadRelation("appos"))
                    )
            ),
            NodePattern.N.directlyBefore(NodePattern.or(
                    NodePattern.N.withHeadRelation("appos"),
                    NodePattern.N.directlyBefore(
                            // Герої Небесної сотні - буква-номер
                            CommonPatterns.latin.and(
                                    CommonPatterns.capitalizedMiddle
                            )
                    )
            ))
    );

    /**
     * Tokens whose head is "с", "ст", "с." or "ст.".
     */
    private final static NodePattern pageOrArticle = NodePattern.N.withHead(NodePattern.N.form("ст?\\.?"));

    /**
     * A hyphen counts as a range separator when it sits between two number-like tokens or between
     * two Roman numerals, and is not a postal or appositive hyphen.
     */
    private final static NodePattern separatesRange = NodePattern.not(postalHyphen).andOr(
            NodePattern.N.directlyBefore(
                    numberOrCount.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)).noHeadRelation("flat:title")

                            // 10 мая . Сейчас 9-56-13
                            .andNot(NodePattern.N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|\u041a\u041e)"))
            ).directlyAfter(
                    numberOrCount.noHeadRelation("nsubj") // не "5 тис. учасників - це X", а "загинуло 5 тис."
                            .andNot(CommonPatterns.skipUp("conj", NodePattern.N.withHead("nummod|compound|flat:title|list", notRangeHead))) // Він зустрівся з Патріархом РПЦ - двічі .
                            .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.HYPHEN_NODE, notRangeHead))) // Він зустрівся з Патріархом РПЦ - двічі .
                            .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))
            ),
            NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral) // Генрих IV-й
    );
    
    /**
     * Reports the hyphen together with both neighbours and replaces it, whitespace included, with
     * an en dash. For example, "25-30" becomes "25–30".
     */
    private final static NodePattern toDashInRange = CommonPatterns.reportWithNext.directlyAfter(NodePattern.N.includeIntoReport()).and((dash, b) -> {
        return b.withCorrector(CommonPatterns.replaceWithWhitespace(dash, "–"));
    }).message(RANGE_MSG);

    private final static String MISSING_SPACE_MSG = "Немає пропуску?";

    /**
     * Returned apart from rules(). The example text holds a zero-width space inside a word.
     */
    static List<Rule> priorityRules() {
        return List.of(
                new ZeroWidthSpaceRule("Пропуски нульової ширини",
                        "Пошук та заміна пропусків нульової ширини Unicode у словах.",
                        null, "Це слово містить невидимі пропуски нульової ширини, видалити?",
                        "Дуже <b>про\u200bсто</b>."
                )
        );
    }

    static List<Rule> rules() {
        return List.of(
                new Rule.PatternRule("Punctuation.INTRODUCTORY_COMMAS", "Кома після вставної конструкції",
                        "Якщо вставні слова й конструкції знаходяться на початку речення, після них ставиться кома.", null, () -> {
                    return introductoryComma();
                }, new Example[] {
                        new Example("Буває, що наукові дослідження <b>випереджають</b><i> так би </i><b>мовити</b> навчальний план і навчальні програми.",
                                new String[] {"Буває, що наукові дослідження <b>випереджають,</b><i> так би </i><b>мовити,</b> навчальний план і навчальні програми."}
                        )
                }),
                new Rule.PatternRule("Punctuation.VOCATIVE_COMMA", "Кома після звертання",
                        "Якщо звертання знаходиться на початку речення, після нього ставиться кома.", null, () -> {
                    return vocativeComma();
                }, new Example[]{
                        new Example("Пані <b>Катерино</b> розкажіть нашим читачам про крафтовий ринок.",
                                new String[]{"Пані <b>Катерино,</b> розкажіть нашим читачам про крафтовий ринок."}
                        )
                }),
                new Rule.PatternRule("Punctuation.EXCESSIVE_COMMA", "Зайві коми",
                        "Пошук зайвих ком, не обумовлених жодними правилами.", "https://answiki.org.ua/1320-chy-potribna-koma-pered-toscho.html", () -> {
                    return excessiveComma();
                }, new Example[] {
                        new Example("Сервіс, <b>новини, тощо</b>.",
                                new String[]{"Сервіс, <b>новини тощо</b>."})
                }),
                new Rule.PatternRule("Punctuation.HYPHEN_VS_DASH", "Оформлення тире та дефісів",
                        "У складних словах уживається дефіс, а не тире. Навколо тире між членами пропозиції мають бути пропуски. " +
                        "Коми ставляться перед тире, а не після.", null, PunctuationRules::hyphenVsDash, new Example[]{
                        new Example("Варто сонцю зайти, от і я стану вмить <b>фіолетово - чорним</b>.", new String[]{"Варто сонцю зайти, от і я стану вмить <b>фіолетово-чорним</b>."}),
                        new Example("<b>Ніч—це</b> світ прекрасних мрій.", new String[]{"<b>Ніч — це</b> світ прекрасних мрій."}),
                        new Example("«Ну це вже зовсім цікавий <b>фон» -, прокоментував</b> він і став перед афішею співачки.", new String[]{"«Ну це вже зовсім цікавий <b>фон», — прокоментував</b> він і став перед афішею співачки."}),

                }),
                new Rule.PatternRule("Punctuation.FORMATTING_ISSUES", "Пропуски та розділові знаки", "Проблеми з неправильним розставленням пробілів і неприпустимими поєднаннями розділових знаків.", null, () -> {
                    return NodePattern.or(
                            quoteToApostrophe(),
                            formattingIssues()
                    );
                }, new Example[]{
                        new Example("<b>Наприклад,,</b> собака.", new String[]{"Наприклад<b>,</b> собака."}),
                        new Example("<b>Наприклад ,</b> собака.", new String[]{"Наприклад<b>,</b> собака."}),
                        new Example("Танці з <b>зі- рками</b>.", new String[]{"Танці з <b>зірками</b>."}),
                        new Example("Ось і настав час <b>з\"явитися</b> на вулиці у сарафанчику.", new String[]{"Ось і настав час <b>з’явитися</b> на вулиці у сарафанчику."})
                }),
                quotePunctuation()
        );
    }

    
    /**
     * Kept out of rules(). It declares the other rule id it covers.
     */
    static Rule.PatternRule hyphenToDashRule() {
        return new Rule.PatternRule("Typography.HYPHEN_TO_DASH", "Дефіс замість тире",
                "Для поділу членів речення використовується тире.", "http://newpravopys.mova.info/pravopys.aspx?SectionID=4339", () -> {
            return hyphenToDash();
        }, new Example[] {
                new Example("<b>Ми - за</b> мир", new String[]{"<b>Ми — за</b> мир"}),
                new Example("Запікати протягом <b>25-30</b> хв.", new String[]{"Запікати протягом <b>25–30</b> хв."}),
        }).coveringLTRules("short_vs_long_dash");
    }
    
    /**
     * Only the first obligatory license is used. The method returns its result even when it is
     * null, so later licenses are never tried. If no license is obligatory, nothing matches.
     */
    private static NodePattern introductoryComma() {
        return NodePattern.custom((node, match) -> {
            for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
                if (commas.obligatory) {
                    // A construction that starts and ends on the same node is a single word, which
                    // selects the word-specific messages.
                    boolean isWord = commas.start == commas.end;
                    // allowDashAfter is true here, so a dash right after the construction counts
                    // as the closing comma.
                    return surroundWithCommas(match, commas.start, commas.end, true,
                            isWord ? "Потрібна кома перед вставним словом" : BEFORE_INTRODUCTORY_COMMA,
                            isWord ? "Потрібна кома після вставного слова" : AFTER_INTRODUCTORY_COMMA,
                            isWord ? "Потрібні коми навколо вставного слова" : AROUND_INTRODUCTORY_COMMA);
                }
            }
            return null;
        });
    }

    /**
     * Vocative commas use two independent alternatives.
     */
    private static NodePattern vocativeComma() {
        NodePattern imperative = NodePattern.N.pos("verb.*impr.*");
        // Excludes set phrases in which "боже" or "господи" is joined to one of the listed verbs
        // or interjections. The first sequence checks the noun at index 1 after the verb. The
        // second checks the noun at index 0 before the verb.
        NodePattern neProstiGospodi = NodePattern.not(NodePattern.N.inFormSequence(1, "боронь|бережи|дай|ой|прости|помилуй", "боже|господи"))
                .andNot(NodePattern.N.inFormSequence(0, "боже|господи", "поможи|прости|помилуй"));

        // A noun tagged only as vocative and placed directly before an imperative, or before "не"
        // plus an imperative, gets a comma inserted right after it.
        return NodePattern.or(
                // Ой, Дунаю, Дунаю... — ліс на другому березі зеленів
                neProstiGospodi.onlyPos("noun.*v_kly.*")
                        .directlyBefore(NodePattern.or(imperative, NodePattern.N.form("не").directlyBefore(imperative)))
                        .correct(NodeCorrector.insertAfter(","))
                        .message("Після звертання потрібна кома")
                ,

                // У мент, не вичуд.
                // Що-ж ти казав, мій любий татусю?
                NodePattern.N.pos(".+").noPos(".*:v_kly").andNot(NodePattern.N.withHeadRelation("parataxis")).withDependent("vocative",
                        neProstiGospodi
                                .andOr(
                                        NodePattern.N.pos("noun.*:(v_kly|prop:.name)"), // not all vocatives have v_kly...
                                        NodePattern.N.potentialPos("noun:anim.*:(v_kly|prop:.name)")
                                )

                                // Скажи ти ми, любко наша
                                .andNot(NodePattern.N.withDependent("parataxis"))
                                .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("parataxis")))
                                .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.withNextSibling(NodePattern.N.pos(".*v_kly:.*")))) // Пишіть, пане професоре, українські речі

                                // Лестун такий, на всіх лестить, писать присвяти до них!
                                .noDependents("punct", NodePattern.N.afterHead())

                                // Сиди, рятуйся, доню, на Вкраїну...
                                .andNot(NodePattern.N.directlyBefore(
                                        NodePattern.PUNCT.noSpaceAround().andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT))
                                ).andNot(
                                        CommonPatterns.lastWord // Windows, будь ласка
                                ))
                                .and((node, match) -> surroundWithCommas(match, node.phraseStart(), node.phraseEnd(), false,
                                        "Перед звертанням потрібна кома",
                                        "Після звертання потрібна кома",
                                        "Навколо звертання потрібні коми"))
                )
        );
    }

    /**
     * A comma directly before "тощо" is removed. The preceding word is included in the report.
     */
    private static NodePattern excessiveComma() {
        return CommonPatterns.comma.directlyBefore(NodePattern.N.form("тощо")).reportEverythingTouched()
                .and(CommonPatterns.reportWithPrevWord).message("Зайва кома перед «тощо»?").correct(NodeCorrector.replace(""));
    }

    /**
     * Two branches. A hyphen-like sign with spaces on both sides that is not a range becomes an em
     * dash. A range hyphen touching at least one neighbour becomes an en dash. A range hyphen
     * spaced on both sides matches neither branch, so "25 - 30" is not reported here.
     */
    private static NodePattern hyphenToDash() {
        return CommonPatterns.dashLikeHyphens.andOr(
                NodePattern.N.spaceAround().andNot(
                        separatesRange
                ).and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext).message(HYPHEN_TO_DASH_MSG).and((dash, b) -> {
                    // After a properly spaced colon the hyphen opens a new line of speech, so it
                    // and its surrounding whitespace become a line break, an em dash and a space.
                    // Elsewhere only the hyphen itself is swapped for "—".
                    NodeCorrector corrector = FormattingIssues.properlySpacedColon.matches(dash.prevNode()) ? 
                            CommonPatterns.replaceWithWhitespace(dash, "\n— ") : NodeCorrector.replace(dash, "—");
                    return b.withCorrector(corrector.batchCapable("hyphenToDash")).enableAutoFix();
                }),
                separatesRange.andOr(NodePattern.N.noSpaceBefore(), NodePattern.N.noSpaceAfter()).and(toDashInRange)
        );
    }

    /**
     * Five alternatives pick the fix. The outer andOr only sets the reported range: a spaced dash
     * is reported with its surrounding whitespace, and otherwise the dash is reported with both
     * neighbours.
     */
    private static NodePattern hyphenVsDash() {
        // An em dash glued between an opening quote and a word is a hyphen at the start of a word
        // part, so it is turned back into "-".
        return NodePattern.or(
                // Хтось сказав: \"Усе добре\"
                CommonPatterns.DASH_NODE.noSpaceAround().directlyAfter(UkrainianTreePatterns.openingQuotations).directlyBefore(NodePattern.not(NodePattern.PUNCT))
                        .correct(NodeCorrector.replace("-")).message("Перед частинами слів ставиться дефіс"),

                // 1984-1989, 2018–2022
                NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.noSpaceAround()).andOr(
                        NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral), // Генрих IV - II
                        NodePattern.N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
                        // A, B - C
                        separatesRange.and(CommonPatterns.DASH_NODE).andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter()).and(
                                NodePattern.N.directlyAfter(CommonPatterns.ascendingRange) // (C20)-С24
                        )
                ).and(toDashInRange),

                CommonPatterns.DASH_NODE.andNot(NodePattern.N.spaceAround()).andNot(compHyphen).andNot(
                        NodePattern.N.noSpaceAround().directlyBefore(NodePattern.N.withHeadRelation("flat:range")).andNot(
                                NodePattern.N.directlyAfter(numberOrCount)
                        ).andNot(
                                NodePattern.N.directlyBefore(numberOrCount)
                        )
                ).and(
                        toSpacedDash("AddDashSpaces")
                ).message(DASH_SPACES),

                // А., - а Ви?
                NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
                        .andOr(
                                // a,- b.
                                NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(
                                        NodePattern.N.markAs("Next").andNot(FormattingIssues.strangeQuotes)
                                )).directlyAfter(NodePattern.N.markAs("Prev")).and(CommonPatterns.reportWithPrevWord).and((dash, $) -> {
                                    // Everything from the end of the previous token to the start
                                    // of the token after the comma is rewritten as one span. For
                                    // example, "фон» -, прокоментував" becomes "фон», —
                                    // прокоментував". Text between prevEnd and nextStart is
                                    // replaced wholesale, so both marks must stay adjacent as the
                                    // pattern requires.
                                    Node next = $.getMarkedNode("Next");
                                    int prevEnd = $.getMarkedNode("Prev").endOffset();
                                    int nextStart = next.startOffset();
                                    // Only the comma and the following token are added to the
                                    // report here. The previous word is already added by
                                    // reportWithPrevWord.
                                    return ($).withReportedNodes(dash.nextNode(), next).withCorrector(
                                            NodeCorrector.rawReplace(prevEnd, nextStart, ", — ").batchCapable("CommaBeforeDash")
                                    );
                                }).message(COMMA_BEFORE_DASH),


                        // їде-бо
                        compHyphen.and((hyphen, b) -> {
                            // A compound hyphen with spaces is replaced, whitespace included, by a
                            // bare hyphen. For example, "фіолетово - чорним" becomes
                            // "фіолетово-чорним".
                            return b.withCorrector(CommonPatterns.replaceWithWhitespace(hyphen, "-"));
                        }).includeIntoReport().directlyAfter(NodePattern.N.includeIntoReport()).directlyBefore(NodePattern.N.includeIntoReport()).andOr(
                                //але ж ні -гаразд. як-то- бідненько.
                                CommonPatterns.DASH_NODE.message("Використовуйте дефіс у складних словах"),
                                CommonPatterns.HYPHEN_NODE.message(HYPHEN_IN_COMPOUND_MESSAGE)
                        )
                )
        ).andOr(
                NodePattern.N.spaceAround().and((dash, b) -> {
                    // The reported range takes in the surrounding whitespace because that
                    // whitespace is what the fix removes or changes.
                    return b.withReportedRange(CommonPatterns.includeSurroundingWhitespace(dash), dash.tree());
                }),
                NodePattern.N.includeIntoReport().directlyBefore(NodePattern.N.includeIntoReport()).directlyAfter(NodePattern.N.includeIntoReport())
        );
    }

    /**
     * batchId groups these fixes for batch application. The hyphen is replaced, whitespace
     * included, with " — " and auto-fix is enabled.
     */
    private static NodePattern toSpacedDash(String batchId) {
        // Spelled-out numerals block the spaced dash the same way digits do.
        NodePattern textNumber = NodePattern.N.pos("num.*"); // два тисячоліччя - п'ять
        return NodePattern.N.markAs("Hyphen").andOr(
                CommonPatterns.separatesHeadDependent(NodePattern.not(NodePattern.N.directlyAfter("Hyphen").withHead("appos", NodePattern.N.withHeadRelation("nmod")))),
                // Ель- прекрасне дерево.
                // ICQ - програма
                // file.img - не secure, file.img - вирус
                NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.withHeadRelation("compound")))
        ).andNot(
                //
                NodePattern.N.directlyBefore(NodePattern.or(numberOrCount, textNumber))
                        .directlyAfter(NodePattern.or(numberOrCount, textNumber))
        ).andNot(
                // x > -5
                NodePattern.N.directlyBefore(NodePattern.or(
                        NodePattern.N.form(">"),
                        // Самый сильный в мире Boeing 777-300ER
                        // Windows Vista 6.0
                        NodePattern.N.withHeadRelation("flat:title").pos("number")
                ))
        ).and(CommonPatterns.reportWithPrevWord).and((hyphen, b) -> {
            return b.withCorrector(
                    CommonPatterns.replaceWithWhitespace(hyphen, " — ").batchCapable(batchId)
            ).enableAutoFix();
        });
    }

    private static NodePattern formattingIssues() {
        // Hyphens between two proper-name tokens, passed to singleHyphenWhitespace.
        NodePattern hyphenPattern = NodePattern.N.directlyAfter(NodePattern.N.pos(".*prop.*")).directlyBefore(NodePattern.N.pos(".*prop.*")); // types of ro-ro vessels

        // Formatting checks. Several of them skip tokens next to strangeQuotes so that the quote
        // check reports them instead.
        return NodePattern.or(
                // Consists of (several.Otherwise not supported languages.)
                FormattingIssues.unpairedParentheses.message("Ви мали на увазі закриту дужку?"),
                /*Upon reflection(place used), resources(place used)*/
                FormattingIssues.doublePunctuation.message(DOUBLE_PUNCTUATION).andNot(FormattingIssues.strangeQuotes).andNot(
                        NodePattern.N.directlyBefore(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes))
                ),
                FormattingIssues.strangeQuotes.message("Ви хотіли використовувати лапки?"),
                FormattingIssues.doubleQuotes("Зайва лапка? Для вкладених цитат використовуйте різні типи лапок"),
                FormattingIssues.punctWhitespace(m -> FIX_SPACES)
                        //10:00, AA:BB
                        .andNot(CommonPatterns.colon.directlyAfter(CommonPatterns.latinOrNumber)).andNot(CommonPatterns.colon.directlyBefore(CommonPatterns.latinOrNumber))
                        //gst,tr
                        .andNot(CommonPatterns.comma.directlyAfter(CommonPatterns.latinOrNumber).directlyBefore(CommonPatterns.latinOrNumber))
                        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),
                FormattingIssues.endWhitespace(m -> {
                    // Names the dot in words and quotes any other form. For example, " ," reports
                    // the form ','.
                    String form = m.anchor().form();
                    return "Зайвий пропуск перед " + (form.equals(".") ? "крапкою" : ("'" + form + "'"));
                }),
                FormattingIssues.quoteWhitespace(MISSING_SPACE_MSG, "Зайвий пропуск?").andOr(
                        // а«б. б«а.
                        NodePattern.N.directlyAfter(NodePattern.N.pos(".*")), NodePattern.N.directlyBefore(NodePattern.N.pos(".*"))
                ),
                UkrainianTreePatterns.quotes.asymmetricalRule().message("Невірна лапка?"),
                FormattingIssues.openingQuoteSpaceMismatch("Виправити лапки?", NodePattern.or()),
                FormattingIssues.joinAdjacentFixes(
                        NodePattern.or(
                                CommonPatterns.openingParen,
                                UkrainianTreePatterns.definitelyOpeningQuotations.directlyBefore(NodePattern.not(UkrainianTreePatterns.anyQuotation))
                        ).and(PairedPunctuation.Opening.checkSpace("Немає пропуску", "Зайвий пропуск")), 
                        NodePattern.or(CommonPatterns.closingParen, UkrainianTreePatterns.definitelyClosingQuotations.directlyAfter(NodePattern.not(UkrainianTreePatterns.anyQuotation)))
                        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("\\*")))
                        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("compound")))
                        .and(
                                PairedPunctuation.Closing.checkSpace("Немає пропуску", "Зайвий пропуск")
                        )
                ).trace("joinAdjacentFixes"),
                FormattingIssues.multiWhiteSpace("Повтор пропуску"),
                FormattingIssues.trailingComma(
                        UkrainianTreePatterns.clause // речення
                                .andNot(CommonPatterns.withNumberLikeForm) //1, 2, 
                                .noLemma("вітати|бажати|дякувати|бути|чекати"),
                        "Незакінчене речення?"),
                // не закінчуйте рядок дефісом!
                FormattingIssues.wordSplittingHyphen(EXTRA_HYPHEN).andNot(
                        NodePattern.N.directlyAfter(
                                NodePattern.N.directlyAfter(UkrainianTreePatterns.openingQuotations)
                        ).directlyBefore(
                                NodePattern.N.directlyBefore(UkrainianTreePatterns.closingQuotations)
                        )
                ),
                FormattingIssues.leadingHyphen(EXTRA_HYPHEN),
                // пів -- року, 20 -папуг, не все дурно, то- не рай
                FormattingIssues.singleHyphenWhitespace("Зайвий пропуск?", "Немає пропуску?", NodePattern.or(),
                        NodePattern.or(),
                        hyphenPattern,
                        NodePattern.or()
                ).directlyBefore(
                        NodePattern.not(NodePattern.N.pos("conj.*"))
                ).andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.lemma("префікс"))).trace("singleHyphenWhitespace"),
                FormattingIssues.sentenceStartingPunctuation("Зайвий розділовий знак на початку речення?").andNot(
                        NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)
                ),
                FormattingIssues.wordInternalPunctuation(MISSING_SPACE_MSG, "").andNot(FormattingIssues.capitalizedDotCapitalized)
                        .trace("wordInternalPunctuation"),
                // ГрудняPENELOAD, відP
                FormattingIssues.joinedNumberWord(
                        MISSING_SPACE_MSG,
                        "noun:.*prop.*",
                        word -> word.form().length() >= 4 || word.form().length() >= 2 && word.hasPos("conj.*|prep")
                ).trace("joinedNumberWord"), FormattingIssues.noSpaceWithBrackets(MISSING_SPACE_MSG)
                .trace("noSpaceWithBrackets"),
                FormattingIssues.excessiveEllipsis("Занадто багато крапок")
        );
    }

    private static Rule.PatternRule quotePunctuation() {
        String plainMsg = "Розділові знаки слід ставити поза лапками";
        String abbrDotMsg = "Після лапок, що закриваються, ставиться крапка, якщо перед ними вона вжита як частина скорочення";
        return new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION", "Лапки та інші розділові знаки",
                " Крапка, кома, крапка з комою, двокрапка й тире, ніколи не ставимо перед закритими лапками," +
                        " а тільки після них.\n" +
                        " <p>\n" +
                        " Знак питання, знак окличу й три крапки ставимо або перед закритими лапками," +
                        " якщо вони стосуються лише слів, поставлених у лапки, або після лапок, якщо ці розділові знаки" +
                        " стосуються всього речення.\n" +
                        " Якщо знак питання, знак окличу й три крапки стоять перед закритими лапками, то після лапок" +
                        " у кінці речення ті самі знаки не повторюються.\n" +
                        " Неоднакові ж знаки можемо, залежно від змісту, ставити водночас і перед закритими лапками, і після них.\n" +
                        " <p>\n" +
                        " Якщо за характером речення в його кінці має стояти крапка, вона зберігається і в тому разі," +
                        " коли речення закінчується фрагментом у лапках з наявністю перед закритими лапками цих розділових знаків.\n",
                "https://dyskurs.net/lapky-ridshe/", () -> {
            // Marks that belong after a closing quote: ".", ",", ";", ":" and dashes.
            NodePattern moveOutside = NodePattern.or(NodePattern.N.form("[.,;:]"), UkrainianTreePatterns.dashes);
            // At a sentence end, such a mark two tokens before "?" or "!" is removed. A "?" or "!"
            // repeated two tokens later is also removed.
            return NodePattern.or(
                FormattingIssues.punctQuoteSentenceEnd.andOr(
                        moveOutside.withNeighbor(2,
                                NodePattern.N.form("[?!]").message("Зайвий розділовий знак перед «$_» усередині лапок")
                        ).correct(NodeCorrector.replace("")),
                        NodePattern.N.form("[?!]").withNeighbor(2, // наприклад, «Допоможіть!"
                                NodePattern.N.sameWordAs(-2).correct(NodeCorrector.replace(""))
                        ).message("Знак «$_» не має повторюватися")
                ),
                FormattingIssues.punctBeforeQuote.and(CommonPatterns.dot).withNeighbor(
                        2, NodePattern.PUNCT.andNot(UkrainianTreePatterns.anyQuotation)
                ).correct(NodeCorrector.replace("")).message("Зайва крапка в лапках?"),
                FormattingIssues.missingSpaceBeforeDirectSpeechQuote.message(MISSING_SPACE_MSG),
                FormattingIssues.missingSpaceBeforeOpeningQuoteAfterComma.message(MISSING_SPACE_MSG),
                FormattingIssues.missingSentenceDotAfterQuotedAbbreviation.message(abbrDotMsg),
                //«А як ви ставитеся до цього?» — спитала молода людина, яка тільки-но прийшла.
                //((A «b,» c),)
                //A «b,» - c
                FormattingIssues.movePunctAfterQuote().and(moveOutside)
                        .andNot(NodePattern.N.directlyAfter(CommonPatterns.latin)) // b).
                        .andNot(CommonPatterns.HYPHEN_NODE.noSpaceBefore())
                        .message(plainMsg)
        );
    }, new Example[] {
                new Example("Я сказав «<b>прекрасно.»</b>", new String[]{"Я сказав «<b>прекрасно».</b>"}),
            new Example("Це сталося «80 р. н. <b>е.»</b>", new String[]{"Це сталося «80 р. н. <b>е.».</b>"})
    });
    }

    /**
     * A quote or backtick between a word and a lowercase word is treated as an apostrophe. It is
     * skipped when the neighbours touch further quotes, so real quote pairs are left alone.
     */
    public static NodePattern quoteToApostrophe() {
        // The second alternative catches such signs inside a single token. Because the first regex
        // group is greedy, only the last such sign in the word is replaced.
        return NodePattern.or(
                NodePattern.or(NodePattern.N.form("`"), UkrainianTreePatterns.anyQuotation).markAs("Apostrophe")
                        .directlyAfter(NodePattern.N.markAs("Prev").andNot(NodePattern.N.directlyAfter(UkrainianTreePatterns.anyQuotation)))
                        .directlyBefore(NodePattern.N.formCaseSensitive("\\p{Ll}.*").markAs("Next").andNot(NodePattern.N.directlyBefore(UkrainianTreePatterns.anyQuotation)))
                        .and((node, $) -> {
                            Node prev = $.getMarkedNode("Prev");
                            Node apostrophe = $.getMarkedNode("Apostrophe");
                            Node next = $.getMarkedNode("Next");
                            TreeSupport support = node.tree().treeSupport();
                            // The tagger is asked about the form joined with a plain "'". The
                            // correction writes "’" instead. For example, "з\"явитися" becomes
                            // "з’явитися".
                            String concat = prev.form() + "'" + next.form(); // спрут`а помилитися закрита`м
                            // A fix is offered only when the text as written is unknown to the
                            // tagger and the apostrophe form is known. Otherwise the method
                            // returns null and nothing is reported.
                            if (!support.tagToken(prev.form() + apostrophe + next.form()).hasPos(".*") && support.tagToken(concat).hasPos(".*"))
                                return $.withCorrector(NodeCorrector.replaceNodes(prev, next, concat.replace('\'', '’')));
                            return null;
                        }).andOr(
                                NodePattern.N.noSpaceAround().message(WRONG_APOSTROPHE),
                                NodePattern.N.message("Видалити пропуск?")
                        ),
                NodePattern.N.form(".+[`´‘ъ].+").correct(NodeCorrector.regexReplace("(.*)[ъ`‘´](.*)", "$1’$2")).message(WRONG_APOSTROPHE) // пів`Європи
        );
    }

    /**
     * Returns null when no comma is missing, which makes the calling pattern fail to match.
     */
    @Nullable
    private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter, String missingBeforeMsg, String missingAfterMsg, String missingBothMsg) {
        // The left edge is checked against commaOrOpening. The right edge is checked against
        // commaOrClosing, widened with dashes when allowDashAfter is true.
        return CommaLicense.surroundWithCommas(match, start, end, missingBeforeMsg, missingAfterMsg, missingBothMsg,
                PunctuationRules.commaOrOpening, allowDashAfter ? NodePattern.or(
                        PunctuationRules.commaOrClosing,
                        UkrainianTreePatterns.dashes // a, що - шампунь?
                ) : PunctuationRules.commaOrClosing);
    }



}
