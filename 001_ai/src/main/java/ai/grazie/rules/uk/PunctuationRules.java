/*
 * Defines the Ukrainian punctuation checks as dependency-tree node patterns and packages them into
 * rules. priorityRules supplies a zero-width-space rule, and rules supplies seven sentence-level
 * rules covering introductory and vocative commas, a comma before «тощо», hyphens versus dashes,
 * spacing and formatting, and punctuation around quotation marks. Shared patterns are built once
 * as static fields and reused across several factory methods. These include the range and
 * compound-hyphen detectors, the range-to-en-dash corrector and the comma boundary sets. Each
 * factory returns a pattern that attaches a message and usually a corrector to whatever node it
 * matches.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.ascendingRange;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dashLikeHyphens;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.includeSurroundingWhitespace;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.latinOrNumber;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.replaceWithWhitespace;
import static ai.grazie.rules.common.CommonPatterns.reportWithNext;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.separatesHeadDependent;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.FormattingIssues.capitalizedDotCapitalized;
import static ai.grazie.rules.common.FormattingIssues.doublePunctuation;
import static ai.grazie.rules.common.FormattingIssues.endWhitespace;
import static ai.grazie.rules.common.FormattingIssues.excessiveEllipsis;
import static ai.grazie.rules.common.FormattingIssues.joinAdjacentFixes;
import static ai.grazie.rules.common.FormattingIssues.joinedNumberWord;
import static ai.grazie.rules.common.FormattingIssues.leadingHyphen;
import static ai.grazie.rules.common.FormattingIssues.multiWhiteSpace;
import static ai.grazie.rules.common.FormattingIssues.noSpaceWithBrackets;
import static ai.grazie.rules.common.FormattingIssues.properlySpacedColon;
import static ai.grazie.rules.common.FormattingIssues.punctWhitespace;
import static ai.grazie.rules.common.FormattingIssues.quoteWhitespace;
import static ai.grazie.rules.common.FormattingIssues.sentenceStartingPunctuation;
import static ai.grazie.rules.common.FormattingIssues.singleHyphenWhitespace;
import static ai.grazie.rules.common.FormattingIssues.trailingComma;
import static ai.grazie.rules.common.FormattingIssues.wordInternalPunctuation;
import static ai.grazie.rules.common.FormattingIssues.wordSplittingHyphen;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.uk.UkrainianTreePatterns.anyQuotation;
import static ai.grazie.rules.uk.UkrainianTreePatterns.clause;
import static ai.grazie.rules.uk.UkrainianTreePatterns.closingQuotations;
import static ai.grazie.rules.uk.UkrainianTreePatterns.commaOrStronger;
import static ai.grazie.rules.uk.UkrainianTreePatterns.dashes;
import static ai.grazie.rules.uk.UkrainianTreePatterns.definitelyClosingQuotations;
import static ai.grazie.rules.uk.UkrainianTreePatterns.definitelyOpeningQuotations;
import static ai.grazie.rules.uk.UkrainianTreePatterns.openingQuotations;

class PunctuationRules {
  /**
   * A node counts as a sentence boundary only if it has a space after it and the next word is
   * capitalized. It must also be one of three things: a closing parenthesis right after an
   * unspaced . ! or ?, an arrow, or any form ending in a dot. Under the last case a bare "." and
   * abbreviation-like tokens both qualify.
   */
  static final NodePattern sentenceBoundary =
    N.spaceAfter().directlyBefore(CommonPatterns.capitalized).andOr(
      CommonPatterns.closingParen.directlyAfter(N.form("[.!?]").noSpaceAfter()),
      CommonPatterns.arrow,
      N.form(".*\\.")
    );

  /**
   * These two sets are the left and right boundaries handed to CommaLicense.surroundWithCommas. An
   * opening quote, bracket, dash or sentence boundary in front of a construction stands in for the
   * comma, so no comma is demanded there.
   */
  static final NodePattern commaOrOpening = or(commaOrStronger, openingQuotations, N.form("[(<\\[]"), dashes, sentenceBoundary);
  /**
   * Unlike the opening set, this one contains no dashes; surroundWithCommas adds dashes only when
   * its allowDashAfter flag is true.
   */
  static final NodePattern commaOrClosing = or(commaOrStronger, closingQuotations, N.form("[)>\\]]"), sentenceBoundary);

  /**
   * User-facing Ukrainian messages shared between the patterns and the rule examples, so an
   * example's expected message equals the one the pattern reports.
   */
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
   * The hyphen is marked "Dash" so the fourth alternative can refer back to it. That alternative
   * accepts a non-Latin word whose compound head is the word right after the hyphen, provided the
   * following word is an amod or xcomp dependent. The sequence alternatives place the hyphen at
   * index 1 of a three-form sequence.
   */
  private final static NodePattern compHyphen = N.markAs("Dash").andOr(

          // 1. "з-за", "з-під"
          N.inFormSequence(1, "і?з", ".*", "за|під"),

          // 2. "сьогодні-завтра"
          N.inFormSequence(1, "сьогодні", ".*", "завтра"),

          // 3. "день-другий"
          N.inFormSequence(1, "день", ".*", "другий"),

          N.directlyAfter(N.andNot(CommonPatterns.latin).withHead("compound", N.directlyAfter("Dash"))).directlyBefore(N.withHeadRelation("amod|xcomp.*")),

          // 5. "2018-й"
          N.directlyAfter(CommonPatterns.withNumberLikeForm).directlyBefore(N.form("([вртм]?(і([ймх]|ми)|[аеєю]|о?(го|му|ї)|и?([ймх]|ми)|ьо(го|му|ї))|т[иіуа])")),

          // 6. "будь-який", "казна-що"
          N.directlyAfter(N.form("казна|хтозна|(не)?будь|невідь"))
            .directlyBefore(N.or(N.lemma("який|чий|хто|що|какой|что|где|когда|чей|сколько"), N.form("небудь")))
  );

  private static final String RANGE_MSG = "Між цифрами для позначення діапазонів ставимо тире без відступів між знаками";

  /**
   * Accepts forms starting with an optional "~" and a digit, but rejects any containing "=", "x"
   * or "×", and the literal form "1С". Such forms are not treated as range endpoints.
   */
  private static final NodePattern numberOrCount = N.form("~?\\d+.*").andNot(N.form("(.*[=x×].*|1С)"));
  /**
   * A number attached to one of these heads, named-entity labels or flat relations is read as an
   * identifier rather than one end of a range.
   */
  private static final NodePattern notRangeHead = N.or(N.lemma("ISO|літак|Boeing|Airbus|Bombardier|сесія|дзвінок|закон|законопроєкт|стаття"),
    N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"), N.withHeadRelation("flat.*"));

  /**
   * A hyphen inside an apposition chain, or one placed before an appos dependent or before a
   * capitalized-middle Latin token. separatesRange explicitly excludes it.
   */
  private static final NodePattern postalHyphen = CommonPatterns.HYPHEN_NODE.andOr(N.directlyAfter(N.or(
    N.withHeadRelation("root").withDependent("appos"), N.withHead("appos", N.withHeadRelation("root")),
    N.withHead("appos|compound", N.or(CommonPatterns.capitalized, N.noSpaceAfter().directlyBefore(CommonPatterns.dot)).withHeadRelation("appos")),
    N.withHeadRelation("appos").directlyAfter(N.withHeadRelation("appos")),
    N.withHead("flat:title", N.withHeadRelation("appos")))
  ), N.directlyBefore(N.or(N.withHeadRelation("appos"), N.directlyBefore(CommonPatterns.latin.and(CommonPatterns.capitalizedMiddle)))));

  /**
   * Matches a node whose head is "с", "ст", "с." or "ст."; numbers after these are not range
   * starts unless they form an ascending range.
   */
  private static final NodePattern pageOrArticle = N.withHead(N.form("ст?\\.?"));

  /**
   * In "25-30 хв", "25" and "30" both match numberOrCount, and neither touches another hyphen or a
   * blocking head, so the hyphen separates a range. In "1-2-3" every number sits next to a second
   * hyphen, so no hyphen there counts as a range separator. The Roman-numeral branch applies no
   * further checks.
   */
  private static final NodePattern separatesRange = not(postalHyphen).andOr(
    N.directlyBefore(numberOrCount
    .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE))
    .noHeadRelation("flat:title")
    // номер і тип знака КОАТУУ
    .andNot(N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|КО)"))
    ).directlyAfter(numberOrCount.noHeadRelation("nsubj") // номер з назвою
      .andNot(skipUp("conj", N.withHead("nummod|compound|flat:title|list", notRangeHead))) // 101, 13 і 105 туристів
      .andNot(N.directlyAfter(N.or(CommonPatterns.HYPHEN_NODE, notRangeHead)))
      .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))
      // 101-105, 118-120 теплоходів
                       ),
    N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral) // XV–XX
  );

  /**
   * Widens the report to the node before and after the hyphen, then replaces the hyphen with an en
   * dash carrying RANGE_MSG. Both dash rules reuse it.
   */
  private final static NodePattern toDashInRange = CommonPatterns.reportWithNext.directlyAfter(N.includeIntoReport()).and((node, match) ->
    match.withCorrector(replaceWithWhitespace(node, "–"))).message(RANGE_MSG);

  static List<Rule> priorityRules() {
    return List.of(new ZeroWidthSpaceRule("Пропуски нульової ширини",
      "Пошук та заміна пропусків нульової ширини Unicode у словах.", null,
      "Це слово містить невидимі пропуски нульової ширини, видалити?",
      "Дуже <b>про\u200bсто</b>."));
  }

  /**
   * FORMATTING_ISSUES joins formattingIssues and quoteToApostrophe into one rule id. That rule and
   * the quote rule both skip sentences flagged by ignoreCrazyParses.
   */
  static List<Rule.SingleSentenceRule> rules() {
    return List.of(
      new PatternRule("Punctuation.INTRODUCTORY_COMMAS",
        "Кома після вставної конструкції",
        "Якщо вставні слова й конструкції знаходяться на початку речення, після них ставиться кома.",
        null, introductoryComma(),
        new Example("Буває, що наукові дослідження <b>випереджають</b><i> так би </i><b>мовити</b> навчальний план і навчальні програми.",
          AROUND_INTRODUCTORY_COMMA,
          "Буває, що наукові дослідження <b>випереджають,</b><i> так би </i><b>мовити,</b> навчальний план і навчальні програми.")),

      new PatternRule("Punctuation.VOCATIVE_COMMA",
        "Кома після звертання",
        "Якщо звертання знаходиться на початку речення, після нього ставиться кома.",
        null, vocativeComma(),
        new Example("Пані <b>Катерино</b> розкажіть нашим читачам про крафтовий ринок.",
          VOCATIVE_COMMA,
          "Пані <b>Катерино,</b> розкажіть нашим читачам про крафтовий ринок.")),

      new PatternRule("Punctuation.EXCESSIVE_COMMA",
        "Зайві коми",
        "Пошук зайвих ком, не обумовлених жодними правилами.",
        "https://answiki.org.ua/1320-chy-potribna-koma-pered-toscho.html",
        excessiveComma(),
        new Example("Сервіс, <b>новини, тощо</b>.", "Зайва кома перед «тощо»?",
          "Сервіс, <b>новини тощо</b>.")),

      new PatternRule("Punctuation.HYPHEN_TO_DASH",
        "Дефіс замість тире",
        "Для поділу членів речення використовується тире.",
        "http://newpravopys.mova.info/pravopys.aspx?SectionID=4339", hyphenToDash(),
        new Example("<b>Ми - за</b> мир", HYPHEN_TO_DASH_MSG, "<b>Ми — за</b> мир"),
        new Example("Запікати протягом <b>25-30</b> хв.", RANGE_MSG, "Запікати протягом <b>25–30</b> хв.")),

      new PatternRule("Punctuation.HYPHEN_VS_DASH",
          "Оформлення тире та дефісів",
          "У складних словах уживається дефіс, а не тире. Навколо тире між членами пропозиції мають бути пропуски. Коми ставляться перед тире, а не після.",
          null, hyphenVsDash(),
          new Example("Варто сонцю зайти, от і я стану вмить <b>фіолетово - чорним</b>.", HYPHEN_IN_COMPOUND_MESSAGE, "Варто сонцю зайти, от і я стану вмить <b>фіолетово-чорним</b>."),
          new Example("<b>Ніч—це</b> світ прекрасних мрій.", DASH_SPACES, "<b>Ніч — це</b> світ прекрасних мрій."),
          new Example("«Ну це вже зовсім цікавий <b>фон» -, прокоментував</b> він і став перед афішею співачки.", COMMA_BEFORE_DASH, "«Ну це вже зовсім цікавий <b>фон», — прокоментував</b> він і став перед афішею співачки.")),

      new PatternRule("Punctuation.FORMATTING_ISSUES",
          "Пропуски та розділові знаки",
          "Проблеми з неправильною розстановкою пропусків і неможливі поєднання розділових знаків.",
          null, or(formattingIssues(), quoteToApostrophe()),
          new Example("<b>Наприклад,,</b> собака.", DOUBLE_PUNCTUATION, "Наприклад<b>,</b> собака."),
          new Example("<b>Наприклад ,</b> собака.", FIX_SPACES, "Наприклад<b>,</b> собака."),
          new Example("Танці з <b>зі- рками</b>.", EXTRA_HYPHEN, "Танці з <b>зірками</b>."),
          new Example("Ось і настав час <b>з\"явитися</b> на вулиці у сарафанчику.", WRONG_APOSTROPHE, "Ось і настав час <b>з'явитися</b> на вулиці у сарафанчику."))
        .ignoreCrazyParses(),
      quotePunctuation());
  }

  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      // Only the first obligatory license is acted on. The return inside the loop ends the search
      // for this node even when surroundWithCommas yields null.
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          // Start equal to end means a one-token construction, which selects the "word" wording of
          // the three messages.
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(match, commas.start, commas.end, true,
            isWord ? "Потрібна кома перед вставним словом" : BEFORE_INTRODUCTORY_COMMA,
            isWord ? "Потрібна кома після вставного слова" : AFTER_INTRODUCTORY_COMMA,
            isWord ? "Потрібні коми навколо вставного слова" : AROUND_INTRODUCTORY_COMMA);
        }
      }
      // A null result means the node does not match, as when no obligatory license exists.
      return null;
    });
  }

  private static NodePattern vocativeComma() {
    // Imperative verbs; a vocative noun directly before one of these (or before "не" plus one)
    // gets a comma inserted after it, so "Катерино розкажіть" becomes "Катерино, розкажіть".
    NodePattern imperative = N.pos("verb.*impr.*");
    // Fixed exclamations pairing «боже»/«господи» with the listed words are excluded from both
    // vocative branches.
    NodePattern neProstiGospodi = not(N.inFormSequence(1, "боронь|бережи|дай|ой|прости|помилуй", "боже|господи"))
      .andNot(N.inFormSequence(0, "боже|господи", "поможи|прости|помилуй"));
    // The second branch starts from the head that governs a "vocative" dependent. The dependent
    // must be a vocative or proper-name noun that has no parataxis links and is not followed by
    // another vocative. It also needs no punct dependent matching afterHead. Its whole phrase is
    // then checked for commas, and a dash is not accepted as the closing boundary.
    return or(
      neProstiGospodi.onlyPos("noun.*v_kly.*").directlyBefore(or(imperative, N.form("не").directlyBefore(imperative)))
        .correct(NodeCorrector.insertAfter(",")).message(VOCATIVE_COMMA),
      N.pos(".+").noPos(".*:v_kly").andNot(N.withHeadRelation("parataxis")).withDependent("vocative",
        neProstiGospodi.andOr(N.pos("noun.*:(v_kly|prop:.name)"), N.potentialPos("noun:anim.*:(v_kly|prop:.name)"))
          .andNot(N.withDependent("parataxis"))
          .andNot(N.directlyBefore(N.withHeadRelation("parataxis")))
          .andNot(N.withPhraseEnd(N.withNextSibling(N.pos(".*v_kly:.*"))))
          .noDependents("punct", N.afterHead())
          .and((node, match) -> surroundWithCommas(match, node.phraseStart(), node.phraseEnd(), false,
            "Перед звертанням потрібна кома", VOCATIVE_COMMA, "Навколо звертання потрібні коми")))
    );
  }

  /**
   * In "новини, тощо" the comma is reported together with "новини" and replaced by an empty
   * string, giving "новини тощо".
   */
  private static NodePattern excessiveComma() {
    return comma.directlyBefore(N.form("тощо"))
      .reportEverythingTouched()
      .and(reportWithPrevWord)
      .message("Зайва кома перед «тощо»?")
      .correct(NodeCorrector.replace(""));
  }

  /**
   * The first branch turns a hyphen-like mark with spaces on both sides into an em dash when it
   * does not separate a range. The second sends a range hyphen missing a space on either side to
   * toDashInRange. A range hyphen spaced on both sides matches neither branch.
   */
  private static NodePattern hyphenToDash() {
    return dashLikeHyphens.andOr(
      N.spaceAround().andNot(separatesRange).and(reportWithPrevWord).and(reportWithNext).message(HYPHEN_TO_DASH_MSG).and((node, match) -> {
        // After a properly spaced colon the dash starts a new line ("\n— "), otherwise the hyphen
        // alone becomes "—".
        NodeCorrector corrector = properlySpacedColon.matches(node.prevNode()) ?
          replaceWithWhitespace(node, "\n— ") : NodeCorrector.replace(node, "—");
        // The batch id lets all such fixes be applied together, and auto-fix is enabled for this
        // correction.
        return match.withCorrector(corrector.batchCapable("hyphenToDash")).enableAutoFix();
      }), separatesRange.andOr(N.noSpaceBefore(), N.noSpaceAfter()).and(toDashInRange)
    );
  }

  /**
   * The trailing andOr applies to every alternative of the outer or. Fully spaced matches report
   * the range including the surrounding whitespace; all others report the mark together with both
   * neighbors. The alternatives cover an unspaced dash after an opening quote becoming a hyphen,
   * and spaced marks between Roman numerals, years or ascending ranges becoming en dashes. A dash
   * missing a space gets spaced, a comma after a dash is moved before it, and a spaced compound
   * hyphen or dash is closed up.
   */
  private static NodePattern hyphenVsDash() {
    return or(
        DASH_NODE.noSpaceAround().directlyAfter(openingQuotations).directlyBefore(not(PUNCT)).correct(NodeCorrector.replace("-"))
            .message("Перед частинами слів ставиться дефіс"),
        or(DASH_NODE, HYPHEN_NODE).andNot(N.noSpaceAround()).andOr(
            N.directlyBefore(romanNumeral).directlyAfter(romanNumeral),
            N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
            separatesRange.and(DASH_NODE).andOr(N.spaceBefore(), N.spaceAfter())
                .and(N.directlyAfter(ascendingRange))
        ).and(toDashInRange),
        DASH_NODE.andNot(N.spaceAround()).andNot(compHyphen)
          .andNot(N.noSpaceAround().directlyBefore(N.withHeadRelation("flat:range"))
            .andNot(N.directlyAfter(numberOrCount)).andNot(N.directlyBefore(numberOrCount))
          )
            .and(toSpacedDash("AddDashSpaces"))
            .message(DASH_SPACES),
        or(DASH_NODE, HYPHEN_NODE.andOr(N.spaceAfter(), N.spaceBefore())).andOr(
          N.directlyBefore(comma.directlyBefore(N.markAs("Next"))).directlyAfter(N.markAs("Prev")).and(reportWithPrevWord).and((dash, match) -> {
            // "Next" and "Prev" are set by markAs in the pattern above: the word after the comma
            // and the node before the dash.
            Node next = match.getMarkedNode("Next");
            int prevEnd = match.getMarkedNode("Prev").endOffset();
            int nextStart = next.startOffset();
            // The comma and the next word are reported. For "фон» -, прокоментував" the text from
            // the end of "»" to the start of "прокоментував" becomes ", — ", giving "фон», —
            // прокоментував".
            return match.withReportedNodes(dash.nextNode(), next)
                    .withCorrector(NodeCorrector.rawReplace(prevEnd, nextStart, ", — ")
                            .batchCapable("CommaBeforeDash"));
          }).message(COMMA_BEFORE_DASH)
          , compHyphen.and((node, match) ->
          match.withCorrector(replaceWithWhitespace(node, "-")))
            .includeIntoReport()
            .directlyAfter(N.includeIntoReport())
            .directlyBefore(N.includeIntoReport())
            .andOr(
            DASH_NODE.message("Використовуйте дефіс у складних словах"),
            HYPHEN_NODE.message(HYPHEN_IN_COMPOUND_MESSAGE))))
            .andOr(
            N.spaceAround().and((node, match) ->
              match.withReportedRange(includeSurroundingWhitespace(node), node.tree())),
            N.includeIntoReport().directlyBefore(N.includeIntoReport()).directlyAfter(N.includeIntoReport())
          );
  }

  /**
   * The hyphen must separate a head from its dependent, unless the word after it is an appos
   * dependent of an nmod. Alternatively it must follow a word that is not a compound dependent.
   * Hyphens between numbers or number words, and those before ">" or a numeric flat:title, are
   * left alone. The fix is " — ", grouped under batchId; hyphenVsDash is the only caller, passing
   * "AddDashSpaces".
   */
  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = N.pos("num.*");
    return N.markAs("Hyphen").andOr(
      separatesHeadDependent(not(N.directlyAfter("Hyphen").withHead("appos", N.withHeadRelation("nmod")))),
      N.directlyAfter(not(N.withHeadRelation("compound")))
      )
      .andNot(N.directlyBefore(or(numberOrCount, textNumber)).directlyAfter(or(numberOrCount, textNumber)))
      .andNot(N.directlyBefore(or(N.form(">"), N.withHeadRelation("flat:title").pos("number")))) // 5-2>2-5
      .and(reportWithPrevWord)
      .and((node, match) -> match.withCorrector(replaceWithWhitespace(node, " — ").batchCapable(batchId)).enableAutoFix());
  }

  private static NodePattern formattingIssues() {
    // A hyphen between two proper nouns, handed to singleHyphenWhitespace as the hyphen pattern it
    // checks spacing for.
    NodePattern hyphenPattern = N.directlyAfter(N.pos(".*prop.*")).directlyBefore(N.pos(".*prop.*"));
    return or(
      doublePunctuation.message(DOUBLE_PUNCTUATION),
      punctWhitespace(m -> FIX_SPACES).andNot(colon.directlyAfter(latinOrNumber)).andNot(colon.directlyBefore(latinOrNumber))
        .andNot(comma.directlyAfter(latinOrNumber).directlyBefore(latinOrNumber)),
      endWhitespace(m -> {
        // A dot is named in words ("крапкою"); any other mark is quoted, so "," yields "Зайвий
        // пропуск перед ','".
        String form = m.anchor().form();
        return "Зайвий пропуск перед " + (form.equals(".") ? "крапкою" : "'" + form + "'");
      }),
      quoteWhitespace("Немає пропуску?", "Зайвий пропуск?").andOr(
        N.directlyAfter(N.pos(".*")), N.directlyBefore(N.pos(".*"))
      ),
      UkrainianTreePatterns.quotes.asymmetricalRule(Set.of("\"", "'")).message("Невірна лапка?"),
      joinAdjacentFixes(or(openingParen, definitelyOpeningQuotations.directlyBefore(not(anyQuotation)))
          .and(PairedPunctuation.Opening.checkSpace("Немає пропуску", "Зайвий пропуск")),
        or(closingParen, definitelyClosingQuotations.directlyAfter(not(anyQuotation)))
          .andNot(N.directlyBefore(N.form("\\*")))
          .and(PairedPunctuation.Closing.checkSpace("Немає пропуску", "Зайвий пропуск"))
      ), multiWhiteSpace("Повтор пропуску"),
      trailingComma(clause.andNot(withNumberLikeForm)
        .noLemma("вітати|бажати|дякувати|бути|чекати"),
        "Незакінчене речення?"),
      wordSplittingHyphen(EXTRA_HYPHEN)
        .andNot(N.directlyAfter(N.directlyAfter(openingQuotations)).directlyBefore(N.directlyBefore(closingQuotations))),
      leadingHyphen("Зайвий дефіс?"),
      singleHyphenWhitespace("Зайвий пропуск?", "Немає пропуску?", hyphenPattern)
        .directlyBefore(not(N.pos("conj.*")))
        .andNot(N.withNeighbor(-2, N.lemma("префікс"))),
      sentenceStartingPunctuation("Зайвий розділовий знак на початку речення?"),
      wordInternalPunctuation("Немає пропуску?", "").andNot(capitalizedDotCapitalized),
      joinedNumberWord("Немає пропуску?", "noun:.*prop.*", w -> w.form().length() >= 4 || w.form().length() >= 2 && w.hasPos("conj.*|prep")),
      noSpaceWithBrackets("Немає пропуску?"),
      excessiveEllipsis("Занадто багато крапок")
    );
  }

  /**
   * Several checks are combined here. One removes a mark that moveOutside covers when a ? or !
   * stands two tokens ahead, and another removes a ? or ! repeated two tokens after itself. The
   * rest drop a non-abbreviation dot before a quote, add the sentence dot missing after a quoted
   * abbreviation, and move . , ; : or dashes outside the quotes, except after Latin initials or an
   * unspaced hyphen.
   */
  private static PatternRule quotePunctuation() {
    // punctuation that belongs outside quotation marks
    NodePattern moveOutside = or(N.form("[.,;:]"), dashes);
    String plainMsg = "Розділові знаки слід ставити поза лапками";
    String abbrDotMsg = "Після лапок, що закриваються, ставиться крапка, якщо перед ними вона вжита як частина скорочення";
    // The sentence tokenizer's Ukrainian abbreviation pattern lets three checks tell an
    // abbreviation's dot, as in «н. е.», from sentence punctuation.
    Pattern abbrPattern = AbbreviationPatterns.forSentenceTokenizer(Language.UKRAINIAN);

    NodePattern pattern = or(
      FormattingIssues.punctQuoteSentenceEnd.andOr(
        moveOutside.withNeighbor(2, N.form("[?!]")
          .message("Зайвий розділовий знак перед «$_» усередині лапок"))
          .correct(NodeCorrector.replace("")),
        N.form("[?!]").withNeighbor(2, N.sameWordAs(-2).correct(NodeCorrector.replace("")))
          .message("Знак «$_» не має повторюватися")),
      FormattingIssues.punctBeforeQuote(abbrPattern).and(dot).withNeighbor(2, PUNCT)
        .correct(NodeCorrector.replace(""))
        .message("Зайва крапка в лапках?"),
      FormattingIssues.missingSentenceDotAfterQuotedAbbreviation(abbrPattern)
        .message(abbrDotMsg),
      FormattingIssues.movePunctAfterQuote(abbrPattern)
        .and(moveOutside).andNot(N.directlyAfter(latin)) // J. J.-J.
        .andNot(HYPHEN_NODE.noSpaceBefore())
        .message(plainMsg)
    );

    // The second example shows an abbreviation dot kept inside the quotes and a sentence dot added
    // after them.
    return new PatternRule("Punctuation.QUOTE_PUNCTUATION", "Лапки та інші розділові знаки",

      " Крапка, кома, крапка з комою, двокрапка й тире, ніколи не ставимо перед закритими лапками, а тільки після них.\n" +
        " <p>\n" +
        " Знак питання, знак оклику й три крапки ставимо або перед закритими лапками, якщо вони стосуються лише слів, поставлених у лапки, або після лапок, якщо ці розділові знаки стосуються всього речення.\n" +
        " Якщо знак питання, знак оклику й три крапки стоять перед закритими лапками, то після лапок у кінці речення ті самі знаки не повторюються.\n" +
        " Неоднакові ж знаки можемо, залежно від змісту, ставити водночас і перед закритими лапками, і після них.\n" +
        " <p>\n" +
        " Якщо за характером речення в його кінці має стояти крапка, вона зберігається і в тому разі, коли речення закінчується фрагментом у лапках з наявністю перед закритими лапками цих розділових знаків.\n",

      "https://dyskurs.net/lapky-ridshe/",
      pattern,
      new Example("Я сказав «<b>прекрасно.»</b>", plainMsg, "Я сказав «<b>прекрасно».</b>"),
      new Example("Це сталося «80 р. н. <b>е.»</b>", abbrDotMsg, "Це сталося «80 р. н. <b>е.».</b>")
    ).ignoreCrazyParses();
  }

  /**
   * The first alternative takes a backtick or quote mark between a word and a lowercase-initial
   * word, with no other quote on either side. The spaced form gets "Видалити пропуск?" as its
   * message. The second rewrites a token containing ` ´ ‘ or ъ between characters; the greedy
   * regex replaces only the last such mark, so "a`b`c" becomes "a`b'c".
   */
  public static NodePattern quoteToApostrophe() {
    return or(or(N.form("`"), anyQuotation).markAs("Apostrophe").directlyAfter(N.markAs("Prev").andNot(N.directlyAfter(anyQuotation)))
        .directlyBefore(N.formCaseSensitive("\\p{Ll}.*").markAs("Next").andNot(N.directlyBefore(anyQuotation))).and((node, match) -> {
          Node prev = match.getMarkedNode("Prev"), apostrophe = match.getMarkedNode("Apostrophe"), next = match.getMarkedNode("Next");
          TreeSupport support = node.tree().treeSupport();
          String concat = prev.form() + "'" + next.form();
          // The joined form is proposed only when the tagger knows no part of speech for the text
          // as written but does know one for the apostrophe spelling. "з\"явитися" thus becomes
          // "з'явитися".
          if (!support.tagToken(prev.form() + apostrophe + next.form()).hasPos(".*") && support.tagToken(concat).hasPos(".*")) {
            return match.withCorrector(NodeCorrector.replaceNodes(prev, next, concat));
          }
          // Returning null rejects the match, so an unknown apostrophe spelling produces no
          // report.
          return null;
        }).andOr(N.noSpaceAround().message(WRONG_APOSTROPHE), N.message("Видалити пропуск?")),
      N.form(".+[`´‘ъ].+").correct(NodeCorrector.regexReplace("(.*)[ъ`‘´](.*)", "$1'$2")).message("Невірний символ апострофа?"));
  }

  /**
   * Returns null when no comma is missing. introductoryComma passes true to accept a dash as the
   * closing boundary, while vocativeComma passes false.
   */
  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter,
                                              String missingBeforeMsg, String missingAfterMsg, String missingBothMsg) {
    return CommaLicense.surroundWithCommas(match, start, end, missingBeforeMsg, missingAfterMsg, missingBothMsg,
      commaOrOpening, allowDashAfter ? or(commaOrClosing, dashes) : commaOrClosing);
  }
}
