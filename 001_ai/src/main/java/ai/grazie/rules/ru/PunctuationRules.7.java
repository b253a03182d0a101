package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;

/**
 * Russian punctuation and formatting rules built from dependency-tree patterns; user-facing
 * messages are in Russian.
 */
class PunctuationRules {

  // A number, but not an expression with '=', 'x' or '×', and not "1\u0421"
  private static final NodePattern numberOrCount = NodePattern.N.form("\\d+.*").andNot(
    NodePattern.N.form("(.*[=x\u00d7].*|1\u0421)"));
  /**
   * A word of one to three letters. It lets "number, short word, dash, number" keep an unspaced
   * dash instead of being forced into a spaced one.
   */
  private static final NodePattern uomLike = NodePattern.N.form("\\p{L}{1,3}");
  private static final NodePattern punctOrWord = NodePattern.or(NodePattern.PUNCT, CommonPatterns.letterWord);

  private static NodePattern hyphenVsDash() {
    // A dash with spaces on both sides is reported together with that whitespace. Otherwise the
    // report spans the nodes directly before and after it.
    return NodePattern.or(
      CommonPatterns.DASH_NODE.noSpaceAround().
        directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(NodePattern.not(NodePattern.PUNCT)).
        correct(NodeCorrector.replace("-")).
        message("Перед частями слов ставится дефис"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.noSpaceAround())
          .andOr(NodePattern.N.directlyBefore(CommonPatterns.romanNumeral.noPos("PREP")).directlyAfter(CommonPatterns.romanNumeral.noPos("PREP")),
                 NodePattern.N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
                 separatesRange.and(CommonPatterns.DASH_NODE).andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter())
                   .and(NodePattern.N.directlyAfter(CommonPatterns.ascendingRange))).and(toDashInRange),
        
        CommonPatterns.DASH_NODE.andNot(NodePattern.N.spaceAround()).andNot(compHyphen).directlyAfter(punctOrWord).directlyBefore(punctOrWord)
          .andNot(NodePattern.N.directlyBefore(numberOrCount).and(CommonPatterns.afterSkipping(uomLike, numberOrCount)))
          .andNot(NodePattern.N.directlyAfter(RussianTreePatterns.openingQuotations).directlyBefore(RussianTreePatterns.closingQuotations))
          .and(toSpacedDash("AddDashSpaces")).message("Вокруг тире должны быть пробелы"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
          .directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.markAs("Next")))
          .directlyAfter(NodePattern.N.markAs("Prev"))
          .and(CommonPatterns.reportWithPrevWord)
          .and((NodeMatcher) (node, match) -> {
            Node next = match.getMarkedNode("Next");
            Node prev = match.getMarkedNode("Prev");

            // Prev is the word before the dash and Next is the token after the comma. The replaced
            // span runs from the end of Prev to the start of Next, so the dash, the comma and all
            // whitespace between them are rewritten at once. For example, "слово —, далее" becomes
            // "слово, — далее".
            int start = prev.endOffset();
            int end = next.startOffset();

            // The report covers the comma and the token after it, and the single raw replacement
            // fixes the whole span.
            return match.withReportedNodes(node.nextNode(), next).
              withCorrector(NodeCorrector.rawReplace(start, end, ", — ").batchCapable("CommaBeforeDash"));
          }).message("Ставьте запятую перед тире"),

        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
          .and(compHyphen)
          .and((NodeMatcher) (node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "-")))
          .includeIntoReport()
          .directlyAfter(NodePattern.N.includeIntoReport())
          .directlyBefore(NodePattern.N.includeIntoReport())
        .andOr(
          CommonPatterns.DASH_NODE.message("Используйте дефис в сложных словах"),
          CommonPatterns.HYPHEN_NODE.message("Дефис в сложных словах должен быть без пробелов")
        )
    ).andOr(
        NodePattern.N.spaceAround().and((NodeMatcher) (node, match) -> match.withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree())),
        NodePattern.N.includeIntoReport().directlyBefore(NodePattern.N.includeIntoReport()).directlyAfter(NodePattern.N.includeIntoReport())
    );
  }

  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = NodePattern.N.pos("Num.*");
    // The dash is marked "Hyphen" so the nested appos check can refer back to it. It must either
    // separate a head from its dependent or follow a node that is not a compound part. It is
    // skipped when both neighbours are numbers (digits, numeral POS, or Roman numerals not tagged
    // PREP), because then it joins a range.
    NodePattern structure = NodePattern.N.markAs("Hyphen").andOr(
      CommonPatterns.separatesHeadDependent(NodePattern.not(NodePattern.N.directlyAfter("Hyphen").withHead("appos", NodePattern.N.withHeadRelation("nmod")))),
      NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.withHeadRelation("compound")))
    ).andNot(NodePattern.N.directlyBefore(NodePattern.or(numberOrCount, textNumber, CommonPatterns.romanNumeral.noPos("PREP"))).directlyAfter(
      NodePattern.or(numberOrCount, textNumber, CommonPatterns.romanNumeral.noPos("PREP"))
    ));
    return structure.and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext).and((NodeMatcher) (node, match) -> {
      Node next = node.nextNode();
      // A following ',', ';' or ':' is moved in front of the dash, and its own node is then
      // removed by the joined corrector. So "слово-, далее" yields the comma, a space and "— " in
      // place of the dash.
      boolean moveNextPunct = next != null && next.hasForm("[,;:]");
      // When the previous node matches properlySpacedColon, a line break instead of a space goes
      // before the dash, so the dash starts a new line.
      String spaceBefore = FormattingIssues.properlySpacedColon.matches(node.prevNode()) ? "\n" : " ";
      NodeCorrector corrector = CommonPatterns.replaceWithWhitespace(node, (moveNextPunct ? next.form() : "") + spaceBefore + "— ");
      if (moveNextPunct) {
        corrector = corrector.join(CommonPatterns.replaceWithWhitespace(next, ""));
      }
      // The corrector is labelled with batchId, so fixes from different call sites stay under
      // separate batch ids.
      return match.withCorrector(corrector.batchCapable(batchId)).enableAutoFix();
    });
  }

  private static NodePattern formattingIssues() {
    // An unspaced hyphen between short pieces (at most 4 characters before, 3 after) counts as an
    // abbreviation and is not reported as a word-splitting hyphen.
    NodePattern hyphenAbbreviation = NodePattern.N.noSpaceAround().directlyBefore(NodePattern.N.form(".{1,3}")).directlyAfter(
      NodePattern.N.form(".{1,4}"));
    NodePattern hyphenPattern = NodePattern.or(
      NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("appos").withDependent("conj")),
      NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form("по").withHeadRelation("case"),
                                                          NodePattern.N.form("во?"), NodePattern.N.noPos()))
    );
    // Alternatives that would fire on the same strange quotes are excluded, so only the "Вы имели
    // в виду кавычки?" branch reports them.
    return NodePattern.or(
      FormattingIssues.unpairedParentheses.message("Вы имели в виду закрывающуюся скобку?"),
      FormattingIssues.doublePunctuation.message("Лишний знак препинания?")
        .andNot(FormattingIssues.strangeQuotes)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes))),
      FormattingIssues.strangeQuotes.message("Вы имели в виду кавычки?"),
      FormattingIssues.doubleQuotes("Лишняя кавычка? Для вложенных цитат используйте разные типы кавычек"),

      FormattingIssues.punctWhitespace(next -> "Исправить пробелы?")
        .andNot(CommonPatterns.colon.directlyAfter(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.colon.directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.comma.directlyAfter(CommonPatterns.latinOrNumber).directlyBefore(CommonPatterns.latinOrNumber))
        .andNot(CommonPatterns.colon.noSpaceAround().directlyAfter(NodePattern.N.form("\\p{L}{3,}")
                                                               .andNot(NodePattern.N.onlyPos("VB.*")))
                  .directlyBefore(NodePattern.N.formCaseSensitive("[вртм]?([ыиое]?й|[аь]?я|[оьы]?е|ь?и|([ое]?г)?о|([ыоеи]?м)?у|[ьу]?ю|[ыи]?х|(ыи)?ми?)|((ни)?[кц])?([аиыеу]|ой|ей|ами?|ах)|о?к|и?ц")))
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),

      FormattingIssues.endWhitespace(next -> {
        String form = next.anchor().form();
        // A period is named in words; any other anchor is quoted as is.
        return "Лишний пробел перед " + (form.equals(".") ? "точкой" : "'" + form + "'");
      }),
      FormattingIssues.quoteWhitespace("Отсутствует пробел?", "Лишний пробел?"),

      RussianTreePatterns.quotes.asymmetricalRule().message("Непарные кавычки?"),

      FormattingIssues.openingQuoteSpaceMismatch("Неверно использованы кавычки?", NodePattern.or()),

      FormattingIssues.joinAdjacentFixes(
        NodePattern.or(CommonPatterns.openingParen, RussianTreePatterns.definitelyOpeningQuotations).and(
          PairedPunctuation.Opening.checkSpace("Отсутствует пробел", "Лишний пробел")
        ),
        NodePattern.or(CommonPatterns.closingParen, RussianTreePatterns.definitelyClosingQuotations)
          .andNot(NodePattern.N.noSpaceAfter().inFormSequence(0, "’", "\\d+"))
          .and(PairedPunctuation.Closing.checkSpace("Отсутствует пробел", "Лишний пробел"))
      ),
      FormattingIssues.multiWhiteSpace("Повтор пробела"),

      FormattingIssues.trailingComma(
        RussianTreePatterns.clause.noLemma(
          "здравствовать|приветствовать|желать|поздравлять|ждать|благодарить|быть|ожидать"),
        "Незаконченное предложение?"),

      FormattingIssues.wordSplittingHyphen("Лишний дефис?").andNot(hyphenAbbreviation).andNot(
        NodePattern.N.inFormSequence(1, "бронхо", "-")
      ),
      FormattingIssues.singleHyphenWhitespace("Лишний пробел?", "Отсутствует пробел?", NodePattern.or(), NodePattern.N.directlyAfter(
        CommonPatterns.severalDependents("appos").withDependent("appos", NodePattern.or(
          NodePattern.N.withDependent("punct", NodePattern.not(CommonPatterns.HYPHEN_LIKE_NODE)),
          NodePattern.N.withPrevSibling(NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_LIKE_NODE))
        ).andNot(CommonPatterns.closestDepToHead))
      ), hyphenPattern, NodePattern.or()).directlyBefore(NodePattern.not(NodePattern.N.pos("CONJ")).noForm("до|к|по")),

      FormattingIssues.sentenceStartingPunctuation("Лишний знак препинания в начале предложения?")
        .andNot(NodePattern.N.directlyBefore(FormattingIssues.strangeQuotes)),

      FormattingIssues.wordInternalPunctuation("Отсутствует пробел?", "").
        andNot(FormattingIssues.capitalizedDotCapitalized),

      FormattingIssues.joinedNumberWord("Отсутствует пробел?", "NN:(Name|Fam).*", word -> word.form().length() >= 4
                                                                                          || word.form().length() >= 2 && word.hasPos("CONJ|PREP*")),
      FormattingIssues.leadingHyphen("Лишний дефис?").andNot(compHyphen).andNot(NodePattern.N.directlyBefore(NodePattern
                                                                                                               .N.form("ая"))),
      FormattingIssues.noSpaceWithBrackets("Отсутствует пробел?"),

      FormattingIssues.excessiveEllipsis("Слишком длинное многоточие")

    );
  }
}
