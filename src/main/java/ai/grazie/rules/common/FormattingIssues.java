package ai.grazie.rules.common;

import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Spacing, punctuation and quotation issues shared by the languages' typography and punctuation
 * rules. Fields are plain patterns the callers add messages to; factories take the messages.
 */
public final class FormattingIssues {
  private static final NodePattern quote = N.form("[\"'\u201c\u201d\u201e\u201f\u00ab\u00bb\u2018\u2019\u201a\u2039\u203a`]");
  private static final NodePattern sentencePunct = Quotes.punctAllowedBeforeClosingQuote;

  /** Quotation marks typed as two commas or apostrophes, as ",," or "''" */
  public static final NodePattern strangeQuotes = N.form(",,|''|``|\u00b4\u00b4");
  /** A colon with no space before and a space after it */
  public static final NodePattern properlySpacedColon = CommonPatterns.colon.noSpaceBefore().spaceAfter();
  /** The same punctuation mark twice in a row, as ",," or ";;" */
  public static final NodePattern doublePunctuation = N.form("[,;:]").noSpaceAfter().directlyBefore(N.form("[,;:]")).and(n -> n.form().equals(n.nextNode().form()));
  /** A sentence-ending mark right before a closing quote at the end of the sentence */
  public static final NodePattern punctQuoteSentenceEnd = sentencePunct.noSpaceAfter().directlyBefore(quote.and(n -> n.nextNode() == null || NodePattern.PUNCT.matches(n.nextNode()) && n.nextNode().nextNode() == null));
  /** A mark right after a closing quote that styles put before it, as '"yes".' */
  public static final NodePattern movePunctBeforeQuote = N.form("[.,]").noSpaceBefore().directlyAfter(quote.noSpaceBefore());
  /** A mark right before a quote, as in '"yes."' */
  public static final NodePattern punctBeforeQuote = NodePattern.PUNCT.noSpaceAfter().directlyBefore(quote);
  /** "End.Start": a dot with no spaces between two capitalized words */
  public static final NodePattern capitalizedDotCapitalized = CommonPatterns.dot.noSpaceBefore().noSpaceAfter()
    .directlyAfter(CommonPatterns.capitalized).directlyBefore(CommonPatterns.capitalized);
  /** A bracket without its pair in the sentence */
  public static final NodePattern unpairedParentheses = N.form("[()]").and(n -> {
    java.util.Deque<Node> open = new java.util.ArrayDeque<>();
    for (Node t : n.tree().nodes()) {
      if (t.form().equals("(")) open.push(t);
      else if (t.form().equals(")") && open.poll() == null) return t == n;
    }
    return open.contains(n);
  });
  /** An opening quote of direct speech glued to the colon before it, as 'said:"Yes' */
  public static final NodePattern missingSpaceBeforeDirectSpeechQuote = quote.noSpaceBefore().noSpaceAfter().directlyAfter(CommonPatterns.colon);
  /** An opening quote glued to the comma before it */
  public static final NodePattern missingSpaceBeforeOpeningQuoteAfterComma = quote.noSpaceBefore().noSpaceAfter().directlyAfter(CommonPatterns.comma);
  /** A reference like "1.2.3" that may go on ("1.2.3.4") */
  public static final NodePattern possiblyChainedReference3 = N.form("\\d+(\\.\\d+){2,}");
  /** An emoji written by name between colons, as ":smile:" */
  public static final NodePattern namedEmojiInColons = CommonPatterns.colon.noSpaceAfter().directlyBefore(N.form("[a-z_+-]+").noSpaceAfter().directlyBefore(CommonPatterns.colon));
  /** A hyphen starting highlighted text, as in Markdown lists "-item" */
  public static final NodePattern hyphenTextHighlightingStart = CommonPatterns.HYPHEN_NODE.noSpaceAfter().and(n -> n.prevNode() == null || n.spaceBefore().contains("\n"));
  /** A hyphen between two words with a space on one side only */
  private static final NodePattern oneSidedSpaceHyphen = CommonPatterns.HYPHEN_NODE.directlyAfter(N.form("\\p{L}+")).directlyBefore(N.form("\\p{L}+"))
    .and(n -> n.spaceBefore().isEmpty() != n.spaceAfter().isEmpty());
  /** The dot of an abbreviation or of a name's initial */
  public static final NodePattern abbrOrNameDot = CommonPatterns.dot.noSpaceBefore().directlyAfter(N.formCaseSensitive("\\p{Lu}|\\p{L}{1,4}").noPos());

  /** A quoted abbreviation ends the sentence without the sentence's own dot, as '"etc."' */
  public static final NodePattern missingSentenceDotAfterQuotedAbbreviation = quote.noSpaceBefore().and(n -> n.nextNode() == null)
    .directlyAfter(CommonPatterns.dot).correct(NodeCorrector.insertAfter("."));

  private FormattingIssues() {
  }

  private static NodeMatch fix(NodeMatch match, int start, int end, String replacement, Tree tree, String message) {
    return match.withCorrector(NodeCorrector.rawReplace(start, end, replacement)).withReportedRange(new TextRange(start, end), tree).withMessage(message);
  }

  /** An IBAN written in one piece, split into groups of four by non-breaking spaces */
  public static NodePattern ibanFormatting(String message) {
    return N.formCaseSensitive("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}").and((node, match) ->
      match.withCorrector(NodeCorrector.replace(node, node.form().replaceAll("(.{4})(?!$)", "$1\u00a0"))).withMessage(message));
  }

  /** A sentence-ending mark before a closing quote, moved after it; abbreviations keep their dot */
  public static NodePattern movePunctAfterQuote(Pattern abbreviations) {
    return movePunctAfterQuote().andNot(N.and(n -> n.prevNode() != null && !abbreviations.find(n.prevNode().form() + n.form()).isEmpty()));
  }

  public static NodePattern movePunctAfterQuote() {
    return punctQuoteSentenceEnd.and((node, match) -> {
      Node q = node.nextNode();
      return match.withCorrector(NodeCorrector.replaceNodes(node, q, q.form() + node.form()));
    });
  }

  /** A dot left out after a quoted abbreviation ending a sentence, as '"etc."' */
  public static NodePattern missingSentenceDotAfterQuotedAbbreviation(Pattern abbreviations) {
    return missingSentenceDotAfterQuotedAbbreviation
      .and(n -> n.index >= 2 && !abbreviations.find(n.neighbor(-2).form() + ".").isEmpty());
  }

  /** A mark before a quote, unless it ends an abbreviation */
  public static NodePattern punctBeforeQuote(Pattern abbreviations) {
    return punctBeforeQuote.andNot(N.and(n -> n.prevNode() != null && !abbreviations.find(n.prevNode().form() + n.form()).isEmpty()));
  }

  /** "end.Start" or "one,two": a mark between words with no space after it; conjunctions listed may follow without a space */
  public static NodePattern wordInternalPunctuation(String message, String allowedNextWords) {
    return N.form("[.,;:!?]").noSpaceBefore().noSpaceAfter().directlyAfter(N.form("\\p{L}{2,}"))
      .directlyBefore(N.form("\\p{L}{2,}").noForm(allowedNextWords.isEmpty() ? "" : allowedNextWords))
      .correct(NodeCorrector.insertAfter(" ")).message(message);
  }

  /** A number glued to a word the predicate accepts, as "5apples"; words of the given parts of speech are left alone */
  public static NodePattern joinedNumberWord(String message, String excludedPos, Predicate<Node> word) {
    return N.form("\\d+").noSpaceAfter().directlyBefore(N.form("\\p{L}+").noPos(excludedPos).and(word))
      .correct(NodeCorrector.insertAfter(" ")).message(message);
  }

  /** Spaces before a mark that takes none, as "word ,", removed */
  public static NodePattern punctWhitespace(Function<NodeMatch, String> message) {
    return N.form("[,;:!?%)\\]}]|\\.").spaceBefore().and(n -> n.prevNode() != null && !n.spaceBefore().contains("\n")).and((node, match) ->
      fix(match, node.prevNode().endOffset(), node.startOffset(), "", node.tree(), message.apply(match.withAnchor(node))));
  }

  /** Spaces before the mark ending the sentence, removed */
  public static NodePattern endWhitespace(Function<NodeMatch, String> message) {
    return sentencePunct.spaceBefore().and(n -> n.nextNode() == null && n.prevNode() != null && !n.spaceBefore().contains("\n")).and((node, match) ->
      fix(match.withAnchor(node), node.prevNode().endOffset(), node.startOffset(), "", node.tree(), message.apply(match.withAnchor(node))));
  }

  /** Quotes with a space on their inner side, or none on their outer side */
  public static NodePattern quoteWhitespace(String missingSpaceMessage, String unnecessarySpaceMessage) {
    return NodePattern.or(
      N.and(n -> n.tree().treeSupport().getAllQuotes().definitelyOpening().matches(n)).and(PairedPunctuation.Opening.checkSpace(missingSpaceMessage, unnecessarySpaceMessage)),
      N.and(n -> n.tree().treeSupport().getAllQuotes().definitelyClosing().matches(n)).and(PairedPunctuation.Closing.checkSpace(missingSpaceMessage, unnecessarySpaceMessage)));
  }

  /** Either of two patterns; when both match neighbouring nodes, their fixes come as one */
  public static NodePattern joinAdjacentFixes(NodePattern first, NodePattern second) {
    return NodePattern.or(first.and((node, match) -> {
      Node next = node.nextNode();
      NodeMatch other = next == null ? null : second.match(next);
      return other == null ? match : match.withCorrectors(other.correctors());
    }), second.andNot(N.and(n -> n.prevNode() != null && first.matches(n.prevNode()))));
  }

  /** Two or more spaces between words, made one */
  public static NodePattern multiWhiteSpace(String message) {
    return N.and(n -> n.prevNode() != null && n.spaceBefore().matches(" {2,}")).and((node, match) ->
      fix(match, node.prevNode().endOffset(), node.startOffset(), " ", node.tree(), message));
  }

  /** A comma ending a sentence whose last clause the pattern matches, replaced by a period */
  public static NodePattern trailingComma(NodePattern clause, String message) {
    return CommonPatterns.comma.and(n -> n.forward().skip(1).allMatch(NodePattern.PUNCT::matches))
      .withHead(clause).correct(NodeCorrector.replace(".")).message(message);
  }

  /** A hyphen with a space on one side only inside a word, as "some- thing", removed */
  public static NodePattern wordSplittingHyphen(String message) {
    return oneSidedSpaceHyphen
      .and((node, match) -> fix(match, node.prevNode().endOffset(), node.nextNode().startOffset(), "", node.tree(), message));
  }

  /**
   * A hyphen between words with a space on one side only: the space is removed or, around a dash
   * used as one, added; the exceptions are left alone.
   */
  public static NodePattern singleHyphenWhitespace(String unnecessarySpaceMessage, String missingSpaceMessage, NodePattern dashUse, NodePattern... exceptions) {
    return oneSidedSpaceHyphen
      .andNot(NodePattern.or(exceptions))
      .and((node, match) -> dashUse.matches(node)
        ? match.withCorrector(node.spaceBefore().isEmpty() ? NodeCorrector.insertBefore(node, " ") : NodeCorrector.insertAfter(node, " ")).withMessage(missingSpaceMessage)
        : fix(match, node.prevNode().endOffset(), node.nextNode().startOffset(), "-", node.tree(), unnecessarySpaceMessage));
  }

  /** A hyphen glued to the start of a word after a space, as "a -word" */
  public static NodePattern leadingHyphen(String message) {
    return CommonPatterns.HYPHEN_NODE.spaceBefore().noSpaceAfter().directlyAfter(N.form("\\p{L}+")).directlyBefore(N.form("\\p{L}+"))
      .correct(NodeCorrector.replace("")).message(message);
  }

  /** A comma, semicolon or colon starting the sentence, removed */
  public static NodePattern sentenceStartingPunctuation(String message) {
    return N.form("[,;:]").and(n -> n.prevNode() == null).and((node, match) ->
      fix(match, node.startOffset(), node.nextNode() == null ? node.endOffset() : node.nextNode().startOffset(), "", node.tree(), message));
  }

  /** A word glued to a bracket on the bracket's outer side, as "word(note)" */
  public static NodePattern noSpaceWithBrackets(String message) {
    return NodePattern.or(
      CommonPatterns.openingParen.noSpaceBefore().directlyAfter(N.form("\\p{L}{2,}")).correct(NodeCorrector.insertBefore(" ")),
      CommonPatterns.closingParen.noSpaceAfter().directlyBefore(N.form("\\p{L}{2,}")).correct(NodeCorrector.insertAfter(" "))
    ).message(message);
  }

  /** More than three dots */
  public static NodePattern excessiveEllipsis(String message) {
    return N.form("\\.{4,}|\u2026{2,}").correct(NodeCorrector.replace("...")).message(message);
  }

  /**
   * A number glued to a unit, as "10kg", split by a non-breaking space; with {@code alsoSpaced},
   * a plain space between them is made non-breaking too.
   */
  public static NodePattern spacesAfterNumbers(List<String> unitRegexes, String message, boolean alsoSpaced) {
    String units = String.join("|", unitRegexes);
    java.util.regex.Pattern joined = java.util.regex.Pattern.compile("(\\d+(?:[.,]\\d+)?)(" + units + ")");
    NodePattern glued = N.and(n -> joined.matcher(n.form()).matches()).and((node, match) -> {
      java.util.regex.Matcher m = joined.matcher(node.form());
      m.matches();
      return match.withCorrector(NodeCorrector.replace(node, m.group(1) + "\u00a0" + m.group(2))).withMessage(message);
    });
    if (!alsoSpaced) return glued;
    NodePattern spaced = N.form("\\d+([.,]\\d+)?").and(n -> n.spaceAfter().equals(" ")).directlyBefore(N.formCaseSensitive(units))
      .and((node, match) -> fix(match, node.endOffset(), node.nextNode().startOffset(), "\u00a0", node.tree(), message));
    return NodePattern.or(glued, spaced);
  }

  /**
   * Name initials before a surname, "J.R.R.Tolkien": with the parameter's value "useSpaces"
   * non-breaking spaces go after every initial, otherwise only before the surname.
   */
  public static NodePattern spacesWithNameInitials(Parameter spaces, String useSpacesMessage, String noSpacesMessage, NodePattern exceptions) {
    java.util.regex.Pattern initials = java.util.regex.Pattern.compile("((?:\\p{Lu}\\.[ \u00a0]?){1,3})(\\p{Lu}\\p{Ll}+)?");
    return N.formCaseSensitive("(\\p{Lu}\\.){1,3}(\\p{Lu}\\p{Ll}+)?").andNot(exceptions).and((node, match) -> {
      Node surname = node.form().matches(".*\\p{Ll}") ? null : node.nextNode();
      String name = surname != null && surname.form().matches("\\p{Lu}\\p{Ll}+") ? surname.form() : null;
      java.util.regex.Matcher m = initials.matcher(node.form());
      if (!m.matches()) return null;
      if (name == null) name = m.group(2);
      if (name == null) return null;
      boolean useSpaces = spaces.getValue(node.tree()).equals("useSpaces");
      String letters = m.group(1).replaceAll("[ \u00a0]", "");
      String fixed = (useSpaces ? letters.replace(".", ".\u00a0").strip() : letters) + "\u00a0" + name;
      fixed = fixed.replace("\u00a0\u00a0", "\u00a0");
      Node end = m.group(2) != null || surname == null ? node : surname;
      return match.withCorrector(NodeCorrector.replaceNodes(node, end, fixed)).withReportedNodes(node, end)
        .withMessage(useSpaces ? useSpacesMessage : noSpacesMessage);
    });
  }

  /** Straight double quotes, made typographic ones of the language */
  public static NodePattern doubleQuotes(String message) {
    return N.form("\"").and((node, match) -> {
      String quotes = node.tree().treeSupport().quote("");
      boolean opening = node.spaceAfter().isEmpty() && (node.prevNode() == null || !node.spaceBefore().isEmpty());
      return match.withCorrector(NodeCorrector.replace(node, String.valueOf(quotes.charAt(opening ? 0 : quotes.length() - 1)))).withMessage(message);
    });
  }

  /** A closing quote used to open a quotation, after a space and glued to the next word; the exceptions are left alone */
  public static NodePattern openingQuoteSpaceMismatch(String message, NodePattern exceptions) {
    return N.and(n -> n.tree().treeSupport().getAllQuotes().definitelyClosing().matches(n)).spaceBefore().noSpaceAfter()
      .and(n -> n.nextNode() != null && !NodePattern.PUNCT.matches(n.nextNode())).andNot(exceptions)
      .and((node, match) -> {
        String quotes = node.tree().treeSupport().quote("");
        return match.withCorrector(NodeCorrector.replace(node, quotes.substring(0, 1))).withMessage(message);
      });
  }

  /** ":-" or ": -" starting a list inline */
  public static NodePattern colonDash(String message) {
    return CommonPatterns.colon.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE.and(n -> !n.spaceAfter().contains("\n")))
      .and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(node.endOffset(), node.nextNode().startOffset(), "\n")).withMessage(message));
  }
}
