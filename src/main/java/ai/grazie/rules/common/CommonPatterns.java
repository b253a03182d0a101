package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Patterns and helpers shared by the rules of all languages.
 */
public final class CommonPatterns {
  /**
   * A word of letters only
   */
  public static final NodePattern letterWord = N.letterWord();

  // ---------------------------------------------------------------- punctuation

  public static final NodePattern comma = N.form(",");
  public static final NodePattern dot = N.form("\\.");
  public static final NodePattern colon = N.form(":");
  public static final NodePattern semicolon = N.form(";");
  public static final NodePattern slash = N.form("/");
  public static final NodePattern anySlash = N.form("[/\\\\\u2044\u2215]");
  public static final NodePattern ellipsis = N.form("\\.\\.\\.|\u2026");
  public static final NodePattern arrow = N.form("->|<-|<->|=>|<=>|[\u2190-\u21ff\u27f5-\u27ff]");
  public static final NodePattern openingParen = N.form("[(\\[{]");
  public static final NodePattern closingParen = N.form("[)\\]}]");
  public static final NodePattern parenthesis = NodePattern.or(openingParen, closingParen);
  /** Punctuation by its form, whatever the tagger says */
  public static final NodePattern punctForm = N.form("[\\p{P}\\p{S}&&[^$%#@+<>=~^|`]]+");
  public static final NodePattern HYPHEN_NODE = N.form("-");
  public static final NodePattern HYPHEN_LIKE_NODE = N.form("[-\u2010\u2011\u2012\u2013\u2014\u2212]");
  public static final NodePattern DASH_NODE = N.form("[\u2013\u2014]|--");
  public static final NodePattern SOFT_HYPHEN_NODE = N.form("\u00ad");
  /** Hyphen characters, "-" among them, where a dash may be meant ("тире - это") */
  public static final NodePattern dashLikeHyphens = N.form("[-\u2010\u2011\u2012\u2212]");
  /** A hyphen inside a compound, with no space on either side */
  public static final NodePattern noSpaceHyphen = HYPHEN_NODE.noSpaceBefore().noSpaceAfter();

  // ---------------------------------------------------------------- case and character classes

  public static final NodePattern capitalized = N.capitalized();
  public static final NodePattern upperCase = N.formCaseSensitive("\\p{Lu}[\\p{Lu}\\d]+");
  public static final NodePattern lowerCase = N.formCaseSensitive("\\p{Ll}.*");
  public static final NodePattern latin = N.formCaseSensitive("\\p{IsLatin}+");
  public static final NodePattern latinOrNumber = N.formCaseSensitive("[\\p{IsLatin}\\d]+");
  public static final NodePattern withNumberLikeForm = N.form(".*\\d.*");
  public static final NodePattern romanNumeral = N.formCaseSensitive("(?=[MDCLXVI])M{0,4}(C[MD]|D?C{0,3})(X[CL]|L?X{0,3})(I[XV]|V?I{0,3})");
  public static final NodePattern urlLike = N.form("(https?://|www\\.)\\S+|[\\w.-]+\\.(com|org|net|io|edu|gov|de|ru|ua|uk)(/\\S*)?");
  public static final NodePattern hashtag = N.form("#\\p{L}[\\w-]*").or(N.form("\\p{L}[\\w-]*").noSpaceBefore().directlyAfter(N.form("#")));
  private static final String emojiChars = "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}]";
  private static final NodePattern emoji = N.form(".*" + emojiChars + ".*").noForm(".*\\p{L}.*");
  public static final NodePattern punctOrEmoji = NodePattern.or(NodePattern.PUNCT, punctForm, emoji);

  // ---------------------------------------------------------------- positions in the sentence

  public static final NodePattern firstToken = N.and(n -> n.prevNode() == null);
  public static final NodePattern lastToken = N.and(n -> n.nextNode() == null);
  /** The first token that is no punctuation */
  public static final NodePattern firstWord = N.andNot(NodePattern.PUNCT).and(n -> n.back().skip(1).allMatch(NodePattern.PUNCT::matches));
  public static final NodePattern lastWord = N.andNot(NodePattern.PUNCT).and(n -> n.forward().skip(1).allMatch(NodePattern.PUNCT::matches));
  /** Capitalized, but not as the first word of the sentence */
  public static final NodePattern capitalizedMiddle = capitalized.andNot(firstWord);
  /** A node whose phrase starts the sentence */
  public static final NodePattern firstPhrase = N.and(n -> n.phraseStart().back().skip(1).allMatch(NodePattern.PUNCT::matches));
  /** The first dependent of its head */
  public static final NodePattern firstChildPhrase = N.and(n -> n.head() != null && n.head().allDependents().get(0) == n);
  /** The last dependent of its head */
  public static final NodePattern lastChildPhrase = N.and(n -> n.head() != null && n.head().allDependents().getLast() == n);
  /** The dependent nearest to its head on its side of it */
  public static final NodePattern closestDepToHead = N.and(n -> n.head() != null && n.head().allDependents().stream()
    .noneMatch(d -> d != n && (n.isBefore(n.head()) ? d.isAfter(n) && d.isBefore(n.head()) : d.isBefore(n) && d.isAfter(n.head()))));
  public static final NodePattern phraseStartsWithComma = N.withPhraseStart(comma);
  public static final NodePattern phraseEndsWithComma = N.withPhraseEnd(comma);
  public static final NodePattern conjBeforeHead = N.withHeadRelation("conj").beforeHead();
  public static final NodePattern inFlatTree = N.inFlatTree();
  /** A sentence (its root) asking a question */
  public static final NodePattern withQuestionMark = N.and(n -> n.tree().nodes().stream().anyMatch(t -> t.form().contains("?")));
  /** A sentence written in capitals, as a heading may be */
  public static final NodePattern inAllCapitalizedSentence = N.and(n -> n.tree().treeSupport().hasAllCapitalizedStyle(n.tree()));

  // ---------------------------------------------------------------- brackets and quotes

  public static final NodePattern beforeParenth = N.directlyBefore(openingParen);
  public static final NodePattern beforeSlashOrParenth = N.directlyBefore(NodePattern.or(slash, openingParen));
  public static final NodePattern parenthesizedPhrase = N.withDependent("punct", openingParen.beforeHead()).withDependent("punct", closingParen.afterHead());
  /** Between an opening bracket and its closing one */
  public static final NodePattern inParentheses = N.and(n -> {
    Node open = n.back().skip(1).findFirst(b -> parenthesis.matches(b)).orElse(null);
    Node close = n.forward().skip(1).findFirst(f -> parenthesis.matches(f)).orElse(null);
    return open != null && openingParen.matches(open) && close != null && closingParen.matches(close);
  });
  public static final NodePattern insideQuotes = N.and(n -> n.tree().treeSupport().isInsideQuotes(n));
  /** A single word with quotes right around it */
  public static final NodePattern quotedWord = N.and(n -> {
    Node prev = n.prevNode(), next = n.nextNode();
    Quotes quotes = n.tree().treeSupport().getAllQuotes();
    return prev != null && next != null && quotes.canBeOpeningQuote(prev.form()) && quotes.canBeClosingQuote(next.form());
  });

  // ---------------------------------------------------------------- names and special tokens

  public static final NodePattern nerPerson = N.label("PERSON");
  /** The end of an "@name" mention */
  public static final NodePattern personMentionEnd = N.noSpaceBefore().directlyAfter(N.form("@"))
    .or(N.form("@\\w+"));
  public static final NodePattern etAl = N.inFormSequence(0, "et", "al\\.?");
  public static final NodePattern hardcodedProduct = N.formCaseSensitive("iPhone|iPad|iPod|iOS|iPadOS|macOS|tvOS|watchOS|iCloud|iMac|iTunes|eBay|eBook|eCommerce|YouTube|PowerPoint|OneDrive|LinkedIn|GitHub|GitLab|JavaScript|TypeScript|PostgreSQL|MySQL|WordPress|PayPal|WhatsApp|TikTok|OpenAI|ChatGPT");
  /** "Space X" or "Spacex" for the company SpaceX */
  public static final NodePattern spaceX = NodePattern.or(
    N.form("space").spaceAfter().directlyBefore(N.formCaseSensitive("X")).and((node, match) ->
      match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "SpaceX")).withReportedNodes(node, node.neighbor(1))),
    N.form("spacex").noFormCaseSensitive("SpaceX").correct(NodeCorrector.replace("SpaceX")));
  /** A node in a fragment that looks like program code */
  public static final NodePattern inCodeContext = N.and(n -> CodeDetector.findCodeFragments(n.tree().text()).stream().anyMatch(r -> r.containsInclusive(n.textRange())));

  // ---------------------------------------------------------------- numbers

  /** A number range whose end is larger than its start, as "1990-2000" or "5 – 7" */
  public static final NodePattern ascendingRange = N.and(n -> {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)[-\u2013\u2014](\\d+)").matcher(n.form());
    if (m.matches()) return ascending(m.group(1), m.group(2));
    Node prev = n.prevNode(), next = n.nextNode();
    return HYPHEN_LIKE_NODE.matches(n) && prev != null && next != null && prev.form().matches("\\d+") && next.form().matches("\\d+") &&
           ascending(prev.form(), next.form());
  });
  /** An operator between two numbers or variables */
  public static final NodePattern arithmetics = N.form("[-+*/=\u00d7\u00f7<>\u2264\u2265\u2212]|[<>!=]=")
    .directlyAfter(N.form("\\d+([.,]\\d+)?|\\p{L}")).directlyBefore(N.form("\\d+([.,]\\d+)?|\\p{L}"));

  // ---------------------------------------------------------------- reporting

  /** Reports the previous word together with the node */
  public static final NodePattern reportWithPrevWord = NodePattern.custom((node, match) -> {
    Node prev = node.prevNode();
    return prev == null ? match : match.withReportedRange(TextRange.span(prev.textRange(), node.textRange()), node.tree());
  });
  /** Reports the next word together with the node */
  public static final NodePattern reportWithNext = NodePattern.custom((node, match) -> {
    Node next = node.nextNode();
    return next == null ? match : match.withReportedRange(TextRange.span(node.textRange(), next.textRange()), node.tree());
  });
  /** Reports the node and the character after it */
  public static final NodePattern highlightPlusOneChar = NodePattern.custom((node, match) ->
    match.withReportedRange(node.startOffset(), Math.min(node.endOffset() + 1, node.tree().text().length()), node.tree()));
  /** Touches the node's head and all heads above it, so other rules' matches there yield to this one */
  public static final NodePattern touchHierarchy = NodePattern.custom((node, match) -> match.withTouchedNodes(node.hierarchy().toList()));
  /** Makes the fixes of the match join the node with the word before it */
  public static final NodePattern forceConcatWithPrev = NodePattern.custom((node, match) -> {
    Node prev = node.prevNode();
    return prev == null ? null : match.withCorrector(NodeCorrector.replaceNodes(prev, node, prev.form() + node.form()));
  });

  private CommonPatterns() {
  }

  private static boolean ascending(String from, String to) {
    try {
      return Long.parseLong(from) < Long.parseLong(to);
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * @return whether the word has its own mixed case, as "iPhone" or "McDonald": an uppercase letter after a lowercase one
   */
  public static boolean isCustomCase(String word) {
    boolean lowerSeen = false;
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (Character.isLowerCase(c)) {
        lowerSeen = true;
      } else if (lowerSeen && Character.isUpperCase(c)) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- walking the tree

  /** Applies the pattern to another node, keeping the match anchored at this one. */
  private static NodePattern on(Function<Node, @Nullable Node> other, NodePattern pattern) {
    return NodePattern.custom((node, match) -> {
      Node target = other.apply(node);
      if (target == null) return null;
      NodeMatch result = pattern.matchWithPrevention(target, match);
      return result == null ? null : result.withAnchor(node);
    });
  }

  /** The pattern holds for the node or for an ancestor reached over heads the skip pattern allows. */
  private static NodePattern climbing(Predicate<Node> canClimb, NodePattern pattern) {
    return NodePattern.custom((node, match) -> {
      Node cur = node;
      while (cur != null) {
        NodeMatch result = pattern.matchWithPrevention(cur, match);
        if (result != null) return result.withAnchor(node);
        cur = canClimb.test(cur) ? cur.head() : null;
      }
      return null;
    });
  }

  /** The pattern holds for the node or for a descendant reached over the given relations. */
  public static NodePattern possiblySkipDown(@org.intellij.lang.annotations.Language("RegExp") String relations, NodePattern pattern) {
    return NodePattern.or(pattern, N.withDependent(relations, NodePattern.custom((node, match) -> possiblySkipDown(relations, pattern).matchWithPrevention(node, match))));
  }

  /** The pattern holds for the topmost node reached over zero or more links of the given relations: the node itself when its own link is of another relation. */
  public static NodePattern skipUp(@org.intellij.lang.annotations.Language("RegExp") String relations, NodePattern pattern) {
    return on(n -> {
      Node cur = n;
      while (cur.head() != null && cur.hasHeadRelation(relations)) cur = cur.head();
      return cur;
    }, pattern);
  }

  /** The pattern holds for the node or for a head reached over links of the given relations. */
  public static NodePattern possiblySkipUp(@org.intellij.lang.annotations.Language("RegExp") String relations, NodePattern pattern) {
    return climbing(n -> n.head() != null && n.hasHeadRelation(relations), pattern);
  }

  /** The pattern holds for the node or for a head reached over nodes the skip pattern matches. */
  public static NodePattern possiblySkipUp(NodePattern skip, NodePattern pattern) {
    return climbing(n -> n.head() != null && skip.matches(n), pattern);
  }

  /** The pattern holds for the first of the conjuncts the node belongs to. */
  public static NodePattern skipConjUp(NodePattern pattern) {
    return skipUp("conj", pattern);
  }

  /** The pattern holds for the node, or it is a conjunct of a node it holds for. */
  public static NodePattern possiblyConj(NodePattern pattern) {
    return NodePattern.or(pattern, skipConjUp(pattern));
  }

  /** The pattern holds for the node, or for the first conjunct when the node is a later one. */
  public static NodePattern trueAlsoForConjHead(NodePattern pattern) {
    return NodePattern.or(pattern, N.withHeadRelation("conj").withHead(pattern));
  }

  /** The pattern holds for the first node from this one on that the skip pattern doesn't match. */
  public static NodePattern skipForward(NodePattern skip, NodePattern pattern) {
    return on(n -> n.skipForward(skip::matches), pattern);
  }

  /** The pattern holds for the first node from this one back that the skip pattern doesn't match. */
  public static NodePattern skipBack(NodePattern skip, NodePattern pattern) {
    return on(n -> n.skipBack(skip::matches), pattern);
  }

  /** The node comes after one the pattern matches, with only skipped nodes between. */
  public static NodePattern afterSkipping(NodePattern skip, NodePattern pattern) {
    return on(n -> n.prevNode() == null ? null : n.prevNode().skipBack(skip::matches), pattern);
  }

  /** The node comes before one the pattern matches, with only skipped nodes between. */
  public static NodePattern beforeSkipping(NodePattern skip, NodePattern pattern) {
    return on(n -> n.nextNode() == null ? null : n.nextNode().skipForward(skip::matches), pattern);
  }

  /** Two or more dependents of the given relations */
  public static NodePattern severalDependents(@org.intellij.lang.annotations.Language("RegExp") String relations) {
    return N.and(n -> n.findDependents(relations).size() > 1);
  }

  /** A node standing between its head and a dependent of the head the pattern matches on the other side */
  public static NodePattern separatesHeadDependent(NodePattern dependent) {
    // The dependent is matched within the current match, so it may refer to the marks made so far.
    return NodePattern.custom((n, m) -> n.head() != null && n.head().allDependents().stream()
      .anyMatch(d -> d != n && dependent.match(d, m) != null && (n.isAfter(n.head()) ? d.isAfter(n) : d.isBefore(n))) ? m : null);
  }

  /** A node standing between a dependent the pattern matches and that dependent's head */
  public static NodePattern separatesDependentHead(NodePattern dependent) {
    return N.and(n -> n.tree().nodes().stream().anyMatch(d -> d.head() != null && dependent.matches(d) && d != n && d.head() != n &&
                                                           (d.isBefore(n) && n.isBefore(d.head()) || d.head().isBefore(n) && n.isBefore(d))));
  }

  /** The node's phrase starts with punctuation the pattern matches */
  public static NodePattern phraseStartsWithPunct(NodePattern punct) {
    return N.withPhraseStart(punct);
  }

  // ---------------------------------------------------------------- lexical tests

  /** The node's form, lowercased, has a reading of the given part of speech */
  public static NodePattern lowercasedHasPos(@org.intellij.lang.annotations.Language("RegExp") String pos) {
    return N.and(n -> n.tagIndependentlyLowForm().hasPos(pos));
  }

  /** The node's form, capitalized, has a reading of the given part of speech */
  public static NodePattern capitalizedHasPos(@org.intellij.lang.annotations.Language("RegExp") String pos) {
    return N.and(n -> n.tree().treeSupport().tagToken(StringTools.uppercaseFirstChar(n.lowForm())).hasPos(pos));
  }

  /** Replacing the regex in the node's form gives a word with a reading of the given part of speech */
  public static NodePattern replacementProduces(@org.intellij.lang.annotations.Language("RegExp") String regex, String replacement,
                                                @org.intellij.lang.annotations.Language("RegExp") String pos) {
    return N.and(n -> {
      String replaced = n.form().replaceAll(regex, replacement);
      return !replaced.equals(n.form()) && n.tree().treeSupport().tagToken(replaced).hasPos(pos);
    });
  }

  public static boolean haveSameLemma(Node n1, Node n2) {
    return n1.lemmaReadings().stream().anyMatch(l -> n2.lemmaReadings().stream().anyMatch(l::equalsIgnoreCase));
  }

  public static boolean haveSamePos(Node n1, Node n2) {
    return n1.posReadings().stream().anyMatch(p -> n2.posReadings().contains(p));
  }

  /** A word written twice in a row where the condition holds for the two nodes */
  public static NodePattern repeatedWord(BiPredicate<Node, Node> condition) {
    return letterWord.and((node, match) -> {
      Node prev = node.prevNode();
      if (prev == null || !prev.form().equalsIgnoreCase(node.form()) || !condition.test(prev, node)) return null;
      return match.withCorrector(NodeCorrector.rawReplace(prev.endOffset(), node.endOffset(), ""))
        .withReportedRange(TextRange.span(prev.textRange(), node.textRange()), node.tree());
    }).message("Repeated word '$_'");
  }

  /** A phrase of two or more words written twice in a row */
  public static NodePattern repeatedPhrase() {
    return letterWord.and((node, match) -> {
      List<Node> nodes = node.tree().nodes();
      for (int len = 2; node.index + 2 * len <= nodes.size(); len++) {
        boolean same = true;
        for (int i = 0; i < len && same; i++) {
          same = nodes.get(node.index + i).form().equalsIgnoreCase(nodes.get(node.index + len + i).form());
        }
        if (same) {
          Node end = nodes.get(node.index + len - 1), repeatEnd = nodes.get(node.index + 2 * len - 1);
          return match.withCorrector(NodeCorrector.rawReplace(end.endOffset(), repeatEnd.endOffset(), ""))
            .withReportedRange(node.startOffset(), repeatEnd.endOffset(), node.tree());
        }
      }
      return null;
    }).message("Repeated phrase");
  }

  // ---------------------------------------------------------------- fixes and reported ranges

  /** "well being" → "well-being": the two words in a row, replaced by the given spelling */
  public static NodePattern plainReplace(String first, String second, String replacement) {
    return N.form(first).directlyBefore(N.form(second)).and((node, match) ->
      match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement)).withReportedNodes(node, node.neighbor(1)));
  }

  /** Replaces the node together with the whitespace around it */
  public static NodeCorrector replaceWithWhitespace(Node node, String replacement) {
    return NodeCorrector.rawReplace(includeSurroundingWhitespace(node), replacement);
  }

  /** Joins two words with a hyphen, dropping what is between them */
  public static NodeCorrector hyphenateNeighbors(Node first, Node second) {
    return NodeCorrector.replaceNodes(first, second, first.form() + "-" + second.form());
  }

  public static NodeCorrector lowercaseNode(Node node) {
    return NodeCorrector.replace(node, node.form().toLowerCase(Locale.ROOT));
  }

  /** The node's range with the whitespace around it */
  public static TextRange includeSurroundingWhitespace(Node node) {
    Node prev = node.prevNode(), next = node.nextNode();
    return new TextRange(prev == null ? 0 : prev.endOffset(), next == null ? node.tree().text().length() : next.startOffset());
  }

  /** The node's range with the whitespace after it */
  public static TextRange withTrailingSpace(Node node) {
    Node next = node.nextNode();
    return new TextRange(node.startOffset(), next == null ? node.tree().text().length() : next.startOffset());
  }

  /** The range from the word before the node to the node's end */
  public static TextRange withPrevWord(Node node) {
    Node prev = node.prevNode();
    return new TextRange(prev == null ? node.startOffset() : prev.startOffset(), node.endOffset());
  }

  /** Reports the node with the whitespace after it */
  public static NodePattern highlightWithTrailingSpace() {
    return NodePattern.custom((node, match) -> match.withReportedRange(withTrailingSpace(node), node.tree()));
  }

  /** Reports the node's whole phrase */
  public static NodePattern highlightPhrase() {
    return NodePattern.custom((node, match) -> match.withReportedRange(node.phraseStart().startOffset(), node.phraseEnd().endOffset(), node.tree()));
  }

  // ---------------------------------------------------------------- style

  /** A "!" ending a sentence, replaced by a period; the exceptions apply to the "!" */
  public static NodePattern exclamationMark(String message, NodePattern exceptions) {
    return N.form("!").andNot(N.directlyBefore(N.form("[!?]"))).andNot(N.directlyAfter(N.form("[!?]"))).andNot(exceptions)
      .correct(NodeCorrector.replace(".")).and(reportWithPrevWord).message(message);
  }

  /** Runs of "!" and "?", replaced by one mark: the messages are for "!!", "??" and mixed runs */
  public static NodePattern expressivePunctuation(String exclamationsMessage, String questionsMessage, String mixedMessage) {
    return N.form("[!?]+").andNot(N.noSpaceBefore().directlyAfter(N.form("[!?]+"))).and((node, match) -> {
      Node end = node;
      while (end.nextNode() != null && end.nextNode().form().matches("[!?]+") && end.spaceAfter().isEmpty()) end = end.nextNode();
      String run = node.tree().text().substring(node.startOffset(), end.endOffset());
      if (run.length() < 2) return null;
      boolean exclamations = run.matches("!+"), questions = run.matches("\\?+");
      return match.withCorrector(NodeCorrector.rawReplace(node.startOffset(), end.endOffset(), exclamations ? "!" : "?"))
        .withReportedRange(node.startOffset(), end.endOffset(), node.tree())
        .withMessage(exclamations ? exclamationsMessage : questions ? questionsMessage : mixedMessage);
    });
  }

  /** The start of a text smiley, as ":)" or ";-)" */
  public static NodePattern smileyUse() {
    return NodePattern.or(N.form("[:;=8]-?[)(DPp\\]\\[|/]+|\\^\\^|[xX]D+"),
                          N.form("[:;=]").noSpaceAfter().directlyBefore(N.form("-?[)(DPp\\]\\[|/]+|-")));
  }

  /** A text smiley, removed with the space before it */
  public static NodePattern smileyUse(String message) {
    return smileyUse().and((node, match) -> {
      Node end = node;
      while (end.nextNode() != null && end.spaceAfter().isEmpty() && end.nextNode().form().matches("-?[)(DPp\\]\\[|/]+|-")) end = end.nextNode();
      return removeWithSpaceBefore(node, end, match);
    }).message(message);
  }

  /** An emoji, removed with the space before it */
  public static NodePattern emojiUse(String message) {
    return emoji.and((node, match) -> removeWithSpaceBefore(node, node, match)).message(message);
  }

  private static NodeMatch removeWithSpaceBefore(Node start, Node end, NodeMatch match) {
    Node prev = start.prevNode();
    int from = prev == null ? start.startOffset() : prev.endOffset();
    return match.withCorrector(NodeCorrector.rawReplace(from, end.endOffset(), "")).withReportedRange(start.startOffset(), end.endOffset(), start.tree());
  }

  /**
   * The first word of a sentence, capitalized or not: a consistency match offering either style,
   * reported only when a text uses both.
   */
  public static NodePattern sentenceCapitalization(String uppercaseOption, String lowercaseOption) {
    return firstWord.and(letterWord).andNot(upperCase).and((node, match) -> {
      String form = node.form();
      boolean upper = Character.isUpperCase(form.charAt(0));
      if (upper && node.tree().treeSupport().tagToken(form.toLowerCase(Locale.ROOT)).tokenReadings().isEmpty()) return null;
      String fixed = upper ? form.substring(0, 1).toLowerCase(Locale.ROOT) + form.substring(1) : StringTools.uppercaseFirstChar(form);
      String batch = upper ? "sentenceLowercase" : "sentenceUppercase";
      return match.withCorrector(NodeCorrector.replace(node, fixed).batchCapable(batch))
        .withConsistencyOptions(node, new NodeMatch.ConsistencyOption("sentenceUppercase", uppercaseOption),
                                new NodeMatch.ConsistencyOption("sentenceLowercase", lowercaseOption));
    });
  }

  // ---------------------------------------------------------------- spelling

  /**
   * Two words in a row that become two known words when the space between them moves by a
   * letter, as "wa res" → "war es"; the condition applies to the first word.
   */
  public static NodePattern misplacedSpace(String message, NodePattern condition) {
    return condition.and((node, match) -> {
      Node next = node.nextNode();
      if (next == null || !node.spaceAfter().equals(" ") || !letterWord.matches(next)) return null;
      TreeSupport support = node.tree().treeSupport();
      String a = node.form(), b = next.form();
      for (String[] candidate : List.of(new String[]{a + b.charAt(0), b.substring(1)},
                                        new String[]{a.substring(0, a.length() - 1), a.charAt(a.length() - 1) + b})) {
        if (!candidate[0].isEmpty() && !candidate[1].isEmpty() &&
            support.isAcceptedBySpellchecker(candidate[0]) && support.isAcceptedBySpellchecker(candidate[1]) &&
            support.tagToken(candidate[0]).hasPos(".*") && support.tagToken(candidate[1]).hasPos(".*")) {
          String fixed = candidate[0] + " " + candidate[1];
          return match.withCorrector(NodeCorrector.replaceNodes(node, next, fixed)).withReportedNodes(node, next)
            .withMessage(message.formatted(fixed));
        }
      }
      return null;
    });
  }

  /** {@link #misplacedSpace(String, NodePattern)} for words the tagger doesn't know */
  public static NodePattern misplacedSpace(String message) {
    return misplacedSpace(message, letterWord.and(N.noPos()));
  }

  public static Rule misplacedSpace(String name, String description, String message, Example example) {
    return misplacedSpace(name, description, message, NodePattern.or(), example);
  }

  /** The rule for misplaced spaces between unknown words, except where the exceptions match the first word */
  public static Rule misplacedSpace(String name, String description, String message, NodePattern exceptions, Example example) {
    return new Rule.PatternRule("Spelling.MISPLACED_SPACE", name, description, null,
                                () -> misplacedSpace(message).andNot(exceptions), example);
  }

  private static final String latinLookalikes = "aceopxyiëïABCEHKMOPTXI";
  private static final String cyrillicLookalikes = "асеорхуіёїАВСЕНКМОРТХІ";

  /**
   * A word mixing the alphabets: its letters of the other alphabet (the regex) are replaced by
   * their lookalikes. Nodes of the excluded part of speech are left alone.
   */
  public static NodePattern latinCyrillicConfusion(String latinName, String cyrillicName, String messageFormat,
                                                   @org.intellij.lang.annotations.Language("RegExp") String foreignLetters,
                                                   @Nullable @org.intellij.lang.annotations.Language("RegExp") String excludedPos) {
    java.util.regex.Pattern foreign = java.util.regex.Pattern.compile(foreignLetters, java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);
    boolean cyrillicForeign = foreign.matcher("\u0430").matches();
    String from = cyrillicForeign ? cyrillicLookalikes : latinLookalikes, to = cyrillicForeign ? latinLookalikes : cyrillicLookalikes;
    NodePattern pattern = N.form(".*\\p{L}.*").and((node, match) -> {
      String form = node.form();
      StringBuilder fixed = new StringBuilder();
      StringBuilder letters = new StringBuilder();
      boolean native_ = false;
      for (char c : form.toCharArray()) {
        if (foreign.matcher(String.valueOf(c)).matches()) {
          int i = from.indexOf(c);
          if (i < 0) return null;
          if (letters.indexOf(String.valueOf(c)) < 0) letters.append(c);
          fixed.append(to.charAt(i));
        } else {
          native_ |= Character.isLetter(c);
          fixed.append(c);
        }
      }
      if (letters.isEmpty() || !native_) return null;
      String message = (cyrillicForeign ? cyrillicName : latinName) + messageFormat.formatted(letters, fixed);
      return match.withCorrector(NodeCorrector.replace(node, fixed.toString())).withMessage(message);
    });
    return excludedPos == null ? pattern : pattern.noPos(excludedPos);
  }

  public static Rule latinCyrillicConfusion(String name, String description, String latinName, String cyrillicName, String messageFormat,
                                            Example example, @org.intellij.lang.annotations.Language("RegExp") String foreignLetters,
                                            @Nullable String excludedPos, @Nullable NodePattern alsoReport) {
    NodePattern pattern = latinCyrillicConfusion(latinName, cyrillicName, messageFormat, foreignLetters, excludedPos);
    return new Rule.PatternRule("Spelling.LATIN_CYRILLIC_CONFUSION", name, description, null,
                                () -> alsoReport == null ? pattern : NodePattern.or(alsoReport, pattern), example).enableInFlatTrees();
  }

  /** Google product names in the wrong case or split, as "Google docs" for "Google Docs" */
  public static NodePattern googleProducts(String messageFormat) {
    return N.formCaseSensitive("Google").directlyBefore(N.formCaseSensitive("docs|sheets|slides|drive|maps|chrome|translate|play|cloud|meet|search|calendar|photos"))
      .and((node, match) -> {
        Node product = node.nextNode();
        String fixed = "Google " + StringTools.uppercaseFirstChar(product.form());
        return match.withCorrector(NodeCorrector.replaceNodes(node, product, fixed)).withReportedNodes(node, product)
          .withMessage(messageFormat.formatted(fixed));
      });
  }
}
