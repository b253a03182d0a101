/*
 * Adjusts the spacing and letter case of text replacements so that they fit the text of a parsed
 * tree around them. Each change first goes through fixSpace, which widens its range over spaces,
 * punctuation or emptied braces. It then goes through fixCase, which picks a capitalization from
 * the text around the change. formatChanges works through the changes in order and appends each
 * result to formatted, and later changes read that list for the previous change's end and for
 * earlier blanking changes, so one instance serves one ordered batch.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.util.CharUtil;

import com.carrotsearch.hppc.predicates.CharPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * Fixes the case and spacing of a {@link TextChange}'s suggestions, using the case of nearby text.
 * Not part of the public API.
 */
@ApiStatus.Internal
public class Formatter {
  /**
   * Marks that touch the preceding word; spaces before them are absorbed when the text between is
   * deleted.
   */
  private static final String LEFT_ATTACHING_PUNCT = ",:;.)]}>!?";
  /**
   * Marks that touch the following word, so a deletion right after one swallows the following
   * spaces.
   */
  private static final String RIGHT_ATTACHING_PUNCT = "([{<";
  private static final Set<String> emptyBraces = Set.of("()", "[]", "{}", "<>");

  private static final Pattern mentions = Pattern.compile("@[\\p{L}\\d.]+(\\s+@[\\p{L}\\d.]+)*");
  private final Tree tree;
  private final TreeSupport support;
  private final String text;
  /**
   * Results in processing order; prevChangeEnd and guessCapitalization read the last entries,
   * assuming they follow the text order.
   */
  private final List<TextChange.Replacement> formatted = new ArrayList<>();

  Formatter(Tree tree) {
    this.tree = tree;
    this.support = tree.treeSupport();
    this.text = tree.text();
  }

  /**
   * movedFrom is the fragment's original start, which fixCase uses to decide whether a capital
   * that came from a sentence start should be dropped; the text end stands as the next change
   * start because nothing follows.
   */
  public static TextChange moveFragment(String fragment, NodeRange fragmentRange, TextRange to) {
    Formatter formatter = new Formatter(fragmentRange.start().tree());
    TextChange.Replacement change = new TextChange.Replacement(to, fragment);
    return new TextChange(formatter.formatChange(change, fragmentRange.start().startOffset(), formatter.text.length()));
  }

  /**
   * Formats those of the given changes whose range lies within any of {@code rangesToFormat};
   * the other changes are kept as they are.
   * A change intersecting the previous one is skipped, or rejected when intersections are diagnosed.
   *
   * @param rangesToFormat ranges whose enclosed changes get formatted
   * @param unformatted    changes to be formatted
   * @return the changes merged into a {@link TextChange}
   */
  TextChange formatChanges(List<TextRange> rangesToFormat, List<TextChange.Replacement> unformatted) {
    TextChange.Replacement prev = null;
    for (int i = 0; i < unformatted.size(); i++) {
      TextChange.Replacement each = unformatted.get(i);
      TextRange range = each.range();
      if (prev == null || !prev.range().overlaps(range)) {
        // A change is formatted only when both of its ends fall inside one range, with the ends
        // counted inclusively.
        TextChange.Replacement result = rangesToFormat.stream().anyMatch(r -> r.containsInclusive(range.start()) && r.containsInclusive(range.end())) ?
          formatChange(each, null, nextChangeStart(unformatted, i)) :
          each;
        formatted.add(result);
        prev = each;
      } else if (TextChange.diagnoseIntersections) {
        throw new IllegalArgumentException("Intersecting changes: " + prev + " and " + each + "; text='" + text + "'");
      }
    }
    return TextChange.mergeReplacements(tree.text(), StreamEx.of(formatted));
  }

  /**
   * Skips following deletions that start at or before this change's end and returns the next
   * start, or the text length. For [5,7)"x", [7,9)"" and [12,13)"y", index 0 gives 12.
   */
  private int nextChangeStart(List<TextChange.Replacement> changes, int index) {
    int end = changes.get(index).range().end();

    do {
      index++;
    } while (index < changes.size() && changes.get(index).replacement().isEmpty() && changes.get(index).range().start() <= end);

    return index < changes.size() ? changes.get(index).range().start() : text.length();
  }

  private TextChange.Replacement formatChange(TextChange.Replacement change, @Nullable Integer movedFrom, int nextChangeStart) {
    return fixCase(fixSpace(change), movedFrom, nextChangeStart);
  }

  private int prevChangeEnd() {
    return formatted.isEmpty() ? 0 : formatted.get(formatted.size() - 1).range().end();
  }

  private TextChange.Replacement fixCase(TextChange.Replacement change, @Nullable Integer movedFrom, int nextChangeStart) {
    // When the text has no lowercase character at all, the whole replacement is upper-cased to
    // match it.
    if (text.chars().noneMatch(Character::isLowerCase)) {
      return change.withString(change.replacement().toUpperCase(Locale.ROOT));
    }

    Capitalization capitalization = guessCapitalization(change);
    if (capitalization == Capitalization.NeedUpper) {
      // The first letter is raised unless the replacement is already capitalized, begins with a
      // name written lowercase-first, or may follow an abbreviation.
      if (!StringTools.isCapitalizedWord(change.replacement()) &&
          !lowerCaseFirstWord.matcher(change.replacement()).lookingAt() &&
          !possiblyNeedsLowerCaseAfterAbbreviation(change.range())) {
        change = change.withString(StringTools.uppercaseFirstChar(change.replacement()));
      }

      // For "big " inserted at 0 in "The cat", where the support reports the node as normally
      // lowercase, the range grows over 'T' and the text becomes "Big t", giving "Big the cat".
      if (change.range().length() == 0 && isTrulyLowerCase(change.range().start()) && !support.hasAllCapitalizedStyle(tree) && !change.replacement().isBlank()) {
        // will replace the following lowercase letter with the same letter but lowercase
        change = change.growRange(0, 1).withString(change.replacement() + Character.toLowerCase(text.charAt(change.range().start())));
      } else if (change.replacement().isEmpty() && change.range().end() < nextChangeStart) {
        // deleting characters then make sure the first one after that is still capitalized
        change = change.growRange(0, 1).withString(change.replacement() + Character.toUpperCase(text.charAt(change.range().end())));
      }
    } else if (capitalization == Capitalization.PreferLower &&
               (movedFrom == null || mightNeedSentenceStartCapitalization(movedFrom) && isTrulyLowerCase(movedFrom)) &&
               !isCustomCaseWord(change.replacement())) {
      String prevText = change.range().substring(text);
      // Otherwise only a moved fragment loses its initial capital, so "The dog" moved mid-sentence
      // becomes "the dog".
      if (support.shouldPreserveCase(change, tree, prevText)) {
        change = change.withString(TreeSupport.preserveCase(prevText, change.replacement(), support.language()));
      } else if (movedFrom != null) {
        change = change.withString(StringTools.lowercaseFirstChar(change.replacement()));
      }
    }

    return change;
  }

  /**
   * The text before, ignoring whitespace, ends with a period, and either an insertion precedes a
   * word not normally lowercase or a digit follows, as after "approx.".
   */
  private boolean possiblyNeedsLowerCaseAfterAbbreviation(TextRange range) {
    int start = range.start();
    return text.substring(0, start).strip().endsWith(".") &&
           (range.length() == 0 && !support.isTrulyLowerCase(tree.findBestNodeAt(start)) || isDigitAt(start));
  }

  private boolean isDigitAt(int offset) {
    return offset < text.length() && Character.isDigit(text.charAt(offset));
  }

  private enum Capitalization {NeedUpper, PreferLower, Unknown}

  /**
   * Starts at the change, or moves back to the start of the latest formatted changes while their
   * replacements are blank, then seeks the first letter or digit. Past the text end gives Unknown,
   * no possible sentence start gives PreferLower, and an upper-case letter gives NeedUpper. A
   * digit gives NeedUpper unless a colon precedes it.
   */
  private Capitalization guessCapitalization(TextChange.Replacement change) {
    int offset = change.range().start();
    for (int nonEmptyChange = formatted.size() - 1; nonEmptyChange >= 0; nonEmptyChange--) {
      TextChange.Replacement prev = formatted.get(nonEmptyChange);
      if (!prev.replacement().isBlank()) {
        break;
      } else {
        offset = prev.range().start();
      }
    }
    while (offset < text.length() && !Character.isLetterOrDigit(text.charAt(offset))) {
      offset++;
    }
    if (offset >= text.length()) {
      return Capitalization.Unknown;
    }

    if (!mightNeedSentenceStartCapitalization(offset)) {
      return Capitalization.PreferLower;
    }

    if (Character.isUpperCase(text.charAt(offset))) {
      return Capitalization.NeedUpper;
    }

    if (isDigitAt(offset)) {
      // if there's a number at the beginning of the line after a colon,
      // it may be or may be not a sentence-leading one (which should be capitalized), too bad
      return text.substring(0, offset).trim().endsWith(":") ? Capitalization.Unknown : Capitalization.NeedUpper;
    }

    return Capitalization.Unknown;
  }

  private static boolean isCustomCaseWord(String s) {
    return !s.contains(" ") && CommonPatterns.isCustomCase(s);
  }

  /**
   * A sentence may start here after only punctuation, after a trailing ':', '.', '!' or '?', after
   * a possible opening quote before a normally lowercase word, or after mentions only.
   */
  private boolean mightNeedSentenceStartCapitalization(int offset) {
    String textBefore = text.substring(0, offset);
    if (TreeSupport.hasOnlyPunctuationBefore(textBefore, textBefore.length())) {
      return true;
    }
    return possiblyEndsWithSentenceBoundary(textBefore) ||
           allQuotes().canBeOpeningQuote(textBefore.substring(textBefore.length() - 1)) && isTrulyLowerCase(offset) ||
           mentions.matcher(textBefore.strip()).matches();
  }

  public static boolean possiblyEndsWithSentenceBoundary(String textBefore) {
    String stripped = textBefore.stripTrailing();
    return !stripped.isEmpty() && CharUtil.isAnyOf(":.!?", stripped.charAt(stripped.length() - 1));
  }

  private boolean isTrulyLowerCase(int offset) {
    Node node = tree.findBestNodeAt(offset);
    return node == null || support.isTrulyLowerCase(node);
  }

  private TextChange.Replacement fixSpace(TextChange.Replacement change) {
    return change.replacement().isEmpty() ? adjustEmptyReplacement(change) : ensureSingleSpaceAround(change);
  }

  /**
   * Widens a deletion so that it leaves no doubled spaces. Deleting "big" at [2,5) in "a big dog"
   * follows a space, so the end grows over the space at 5, giving [2,6) and "a dog". When an
   * earlier change ends before this one, the spaces before the start go instead, but never past
   * that change's end.
   */
  private TextChange.Replacement adjustEmptyReplacement(TextChange.Replacement change) {
    change = removeLonePunctuation(change);
    boolean atStart = change.range().start() == 0;
    int prevChangeEnd = prevChangeEnd();
    if (atStart || isInlineSpaceAt(change.range().start() - 1) || isRightAttachedPunctuation(change.range().start() - 1)) {
      int start = change.range().start();
      int end = change.range().end();
      if (prevChangeEnd > 0 && prevChangeEnd < start && isInlineSpaceAt(start - 1)) {
        while (prevChangeEnd < start && isInlineSpaceAt(start - 1)) start--;
      } else {
        while (end < text.length() - 1 && (isInlineSpaceAt(end) || atStart && isLeftAttachedPunctuation(end))) end++;
      }
      change = change.growRange(start - change.range().start(), end - change.range().end());
    }
    // Before trailing punctuation or blank text, the spaces before the deletion go as well:
    // deleting "big" at [2,5) in "a big." grows to [1,5), leaving "a.".
    if ((change.range().end() < text.length() && isLeftAttachedPunctuation(change.range().end())) ||
        (change.range().end() <= text.length() && text.substring(change.range().end()).isBlank())) {
      change = change.growRange(-countBackward(change.range().start(), CharUtil::isInlineSpace), 0);
    }
    return change;
  }

  private TextChange.Replacement removeLonePunctuation(TextChange.Replacement change) {
    TextRange range = change.range();
    if (range.start() > 0 && range.end() < text.length()) {
      // a removed comma between two words leaves a space; removing a brace's content removes the braces too
      char prev = text.charAt(range.start() - 1);
      char next = text.charAt(range.end());
      // For "a,b" the comma becomes a space, giving "a b".
      if (range.substring(text).equals(",") && Character.isLetterOrDigit(prev) && Character.isLetterOrDigit(next)) {
        return change.withString(" ");
      }
      // For "f(x)", deleting "x" at [2,3) grows to [1,4), leaving "f".
      if (emptyBraces.contains("" + prev + next)) {
        return change.growRange(-1, 1);
      }
    }

    return change;
  }

  /**
   * Keeps one space on each side of a non-empty replacement. All spaces before it go when it
   * begins with a space or a left-attaching mark, and all after when it ends with a space. For "a
   * b", replacing "b" at [4,5) with "c" finds 3 spaces before, grows by 2 and gives "a c".
   */
  private TextChange.Replacement ensureSingleSpaceAround(TextChange.Replacement change) {
    String replacement = change.replacement();
    int start = change.range().start();
    // Spaces before are not counted past the previous change's end.
    int wsBefore = Math.min(start - prevChangeEnd(), countBackward(start, CharUtil::isInlineSpace));
    char repl0 = replacement.charAt(0);
    int growBefore = !CharUtil.isInlineSpace(repl0) && !CharUtil.isAnyOf(LEFT_ATTACHING_PUNCT, repl0) ? Math.max(0, wsBefore - 1) : wsBefore;

    int wsAfter = countForward(change.range().end(), CharUtil::isInlineSpace);
    int growAfter = CharUtil.isInlineSpace(replacement.charAt(replacement.length() - 1)) ? wsAfter : Math.max(0, wsAfter - 1);
    return change.growRange(-growBefore, growAfter);
  }

  private boolean isLeftAttachedPunctuation(int index) {
    if (index > 0 && !isInlineSpaceAt(index - 1)) {
      char c = text.charAt(index);
      // A closing quote counts only before the text end, a space or punctuation, and the character
      // before index must not be a space.
      return CharUtil.isAnyOf(LEFT_ATTACHING_PUNCT, c) || (allQuotes().canBeClosingQuote(String.valueOf(c))) && (index == text.length() - 1 || isInlineSpaceAt(index + 1) || isPunctAt(index + 1));
    }
    return false;
  }

  private boolean isRightAttachedPunctuation(int index) {
    if (index < text.length() - 1 && !isInlineSpaceAt(index + 1)) {
      char c = text.charAt(index);
      // Mirrors the left-side check: the next character must not be a space, and an opening quote
      // counts only at text start or after a space.
      return CharUtil.isAnyOf(RIGHT_ATTACHING_PUNCT, c) || (allQuotes().canBeOpeningQuote(String.valueOf(c))) && (index == 0 || isInlineSpaceAt(index - 1));
    }
    return false;
  }

  private Quotes allQuotes() {
    return support.getAllQuotes();
  }

  /**
   * The loop never inspects the text's last character.
   */
  private int countForward(int pos, CharPredicate charCondition) {
    int count = 0;
    while (pos + count < text.length() - 1 && charCondition.apply(text.charAt(pos + count))) {
      count++;
    }
    return count;
  }

  private int countBackward(int pos, CharPredicate charCondition) {
    int count = 0;
    while (pos - 1 - count >= 0 && charCondition.apply(text.charAt(pos - 1 - count))) {
      count++;
    }
    return count;
  }

  private boolean isInlineSpaceAt(int index) {
    return CharUtil.isInlineSpace(text.charAt(index));
  }

  private boolean isPunctAt(int index) {
    return StringTools.isPunctuationMark(String.valueOf(text.charAt(index)));
  }

  /**
   * Names written with a lowercase first letter; matched with lookingAt, so the replacement only
   * has to begin with one of them.
   */
  private final static Pattern lowerCaseFirstWord = Pattern.compile("iOS|iPad|macOS|iPadOS|tvOS|watchOS|audioOS");
}
