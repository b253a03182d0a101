/*
 * Finds the parts of a text that look like source code, and decides whether a whole text is code.
 * findCodeFragments first folds nested expressions. Up to four rounds of foldableExpression
 * matching mark positions in a BitSet, and the ExpressionFoldedSequence view then shows those
 * positions as '$', so an outer call can match once its arguments have become runs of '$'. If the
 * folded text passes a character-count heuristic, the whole input is one fragment. Otherwise the
 * codeLike matches are sorted by start and merged when they touch. looksLikeCode compares the
 * total covered length against 70% of the input.
 */
package ai.grazie.rules.code;

import ai.grazie.nlp.patterns.AggregatedPattern;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.text.TextRange;

import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * Detects fragments of text that look like source code.
 */
@NullMarked
public class CodeDetector {
  /**
   * Used in lookarounds on both sides of id, so an identifier match never starts or ends inside a
   * longer identifier.
   */
  private static final String idPartChar = "[\\w$]";
  private static final String idTail = "[\\w$]{0,50}+";

  /**
   * A single identifier: a Latin letter or underscore followed by identifier characters,
   * or a {@code $}-started identifier.
   */
  private static final String id =
    "(?<!" + idPartChar + ")" +
    "(?:[a-zA-Z_]" + idTail +
    "|\\$(?:" + idTail + "|\\$" + "{51,999}+))" +
    "(?!" + idPartChar + ")";

  /**
   * Quoted literals containing no whitespace, so quoted words inside ordinary sentences with
   * spaces are not taken.
   */
  private static final String quotedString = "(?:'[^'\\s]*+'|\"[^\"\\s]*+\")";

  /**
   * A chain of dot-separated identifiers, a number or a string literal.
   */
  private static final String atomicExpr = "(" + id + "(\\." + id + "){0,100}+" +
                                           "|\\b[0-9]++\\w*" +
                                           "|" + quotedString + ")";

  /**
   * Atomic expressions joined by operators, with an optional minus before them.
   */
  private static final String anyOp = "[-+*/%]|[<>!]=?|&&?|\\|\\|?";
  /**
   * Operators and operands may be separated by one optional space, and '-' may negate either
   * operand, as in "a + -b" or "- x*y".
   */
  private static final String possiblyExpr = "(- ?)?" + atomicExpr + "( ?(" + anyOp + ") ?" + "(-? )?" + atomicExpr + ")*+";
  private static final Pattern likelyExpr = new RegexPattern(possiblyExpr) {
    // Require the match to be at least 7 characters long and to contain at least two operators preceded by a space.
    private final RegexPattern spaceOp = new RegexPattern(" " + "(?:" + anyOp.replaceAll("[-/]", "") + ")");

    @Override
    public List<TextRange> find(CharSequence text) {
      // Example: "x + y * z" is 9 characters with two space-preceded operators, " +" and " *", so
      // it is kept; "a + b" has only one and is dropped. The operator class drops '-' and '/', so
      // dashes and slashes in prose are never counted.
      return super.find(text).stream()
        .filter(r -> r.getEndExclusive() - r.getStart() >= 7)
        .filter(r -> spaceOp.find(text.subSequence(r.getStart(), r.getEndExclusive())).size() >= 2)
        .toList();
    }
  };

  /**
   * Also covers C fixed-width names such as "uint32_t" and "int8".
   */
  private static final String primitiveType = "u?(byte|short|int((8|16|32|64)(_t)?)?|long)|float|double|char|boolean|void";

  /**
   * Requires at least two comma-separated expressions inside parentheses. The excluded pattern
   * covers groups made only of letters, digits, commas, periods, spaces and quotes, such as
   * "(apples, pears)".
   */
  private static final Pattern bareCallArgs = new RegexPattern("\\(" + possiblyExpr + ", ?(" + possiblyExpr + "(, ?)?){0,100}+" + "\\)") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  }.exclude(new RegexPattern("\\([\\p{L}\\d,. '\"]*\\)"));

  /**
   * `[`...`..`...)`
   */
  private static final Pattern rangeWithBackticks = new RegexPattern("\\[`[^`]{1,100}`\\.\\.[^\\]]{1,100}\\)");

  /**
   * `x("` or `x('`, including `f"` strings
   */
  private static final Pattern callWithString = new RegexPattern(id + "\\(f?['\"]");

  /**
   * At least one dot is required before the "(", as in "foo.bar(", so a lone "word(" in prose is
   * not matched.
   */
  private static final Pattern incompleteCall = new RegexPattern("" + id + "(\\." + id + "){1,100}+\\(") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * The backreference \2 forces the type and the variable to share the same tail after their first
   * letter, as in "String string;".
   */
  private static final Pattern javaVariable = new RegexPattern(
    "([A-Z])([\\w$]{0,50}+) ([a-z])(\\2) ?[;:,)=]") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text).stream()
        .filter(r -> {
          // A regex cannot relate the case of two letters, so the match is re-run at its start to
          // read the groups and compare group 1 with group 3 upper-cased; a null result drops the
          // range.
          MatchResult result = getRegex().matchAt(text, r.getStart());
          return result != null && result.getGroupValues().get(1).equals(result.getGroupValues().get(3).toUpperCase(Locale.ROOT));
        })
        .toList();
    }
  };

  /**
   * Matches a line-initial method header with a generic parameter list, for example "public static
   * T Max<T>(" or "void Run<in T, (A, B)>(".
   */
  private static RegexPattern cSharpGenericMethod() {
    String typeOrValueTuple = "(" + id + "|\\(" + id + "(, *" + id + ")" + "{1,100}+\\))";
    String typeParameter = "(((in|out) +)?" + typeOrValueTuple + ")";
    String modifier = "(public|private|protected|internal|static|virtual|override|abstract|sealed|async|extern|unsafe|partial|readonly) +";
    return new RegexPattern("(^|\\n) *(" + modifier + "){0,20}+" + id + " +" + id + "<" + typeParameter + "(, *" + typeParameter + ")" + "{0,100}+>\\(") {
      @Override @SuppressWarnings("CastToIncompatibleInterface")
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    };
  }

  /**
   * Needs at least three dot-joined identifiers, such as "a.b.c", so two-part forms like "e.g" are
   * not chained.
   */
  private static final Pattern idChain = new RegexPattern("" + id + "(\\." + id + ")" + "{2,100}") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * The regex given to expandBack describes an optional space, an optional quote and a word, such
   * as the name in name = "x".
   */
  private static final Pattern assignment = new RegexPattern("= ?['\"](.*['\"])?")
    .expandBack(new Regex(" ?['\"]?\\w+[\"]?"));

  private static final Pattern pyFString = new RegexPattern("\\bf['\"]");

  private static final Pattern commonCharEscape = new RegexPattern("\\\\[ntbru]");

  private static final String atLineStart = "(^|\\n) *";

  /**
   * Example: "timeout: 30" at the end of the text matches. "Note: this, then" fails, because the
   * possessive value run takes "this" and the next character ',' is in the excluded set.
   */
  private static final Pattern keyColonValue = new RegexPattern(atLineStart + "[a-zA-Z0-9_$'\"-]++: *[a-zA-Z0-9_$'\"-]++[a-zA-Z]?($|[^%,!?;\\s\\w])") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * A key with nothing after its colon, then a newline and an indented "key: value" line, as in
   * YAML nesting.
   */
  private static final Pattern multilineYaml = new RegexPattern(atLineStart + "[a-zA-Z0-9_$'\"-]{1,50}+:[^\\S\\n]*+\\n\\s*+[a-zA-Z0-9_$'\"-]{1,50}+: *[a-zA-Z0-9_$'\"-]{1,50}[a-zA-Z]");

  private static final Pattern scalaTodo = new RegexPattern("= ?\\?\\?\\?");

  private static final Pattern bracePlaceholder = new RegexPattern("\\{\\w+:\\?\\}");

  /**
   * Two or more one-character quoted literals separated by ", ", like 'a', 'b'.
   */
  private static final Pattern charList = new RegexPattern("['\"].['\"](, ['\"].['\"]){1,100}+");

  private static final Pattern emptyParens = new RegexPattern(id + "\\(\\)( ?\\{|[=;])?") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  private static final Pattern returnExpr = new RegexPattern("(^|\\n) *return " + possiblyExpr + ";?") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * Needs two to twenty modifiers, annotations or primitive types, then a capitalized type and a
   * name, such as "public static Foo bar".
   */
  private static final Pattern modifierList = new RegexPattern(atLineStart + "((public|private|internal|final|static|open|abstract|virtual|override|sealed|unsafe|extern|partial|@" + id + "|" + primitiveType + ") ){2,20}[A-Z]\\w+ \\w+") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * The regex given to afterReversed, read backwards, describes an opening like foo("text or
   * foo(f'text before the closing quote and parenthesis.
   */
  private static final Pattern callStringClose = new RegexPattern("['\"]\\)") {
    @Override @SuppressWarnings("CastToIncompatibleInterface")
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  }.afterReversed(new Regex("[^'\"]*['\"]f?\\([a-zA-Z_][a-zA-Z0-9_]*"));

  /**
   * Only the patterns in the inner aggregate get withWordBoundariesAround; the rest are added as
   * they are. The "\\${5,}" pattern catches folded runs of five or more '$'.
   */
  private static final Pattern codeLike = new AggregatedPattern(
    new AggregatedPattern(
      new RegexPattern("\\${5,}"),
      cSharpGenericMethod(),
      bareCallArgs,
      assignment,
      pyFString,
      keyColonValue,
      scalaTodo,
      javaVariable,
      charList,
      likelyExpr,
      emptyParens,
      returnExpr,
      modifierList,
      bracePlaceholder,
      LikelyPatterns.IsExcelFormula
    ).withWordBoundariesAround(),
    rangeWithBackticks,
    multilineYaml,
    commonCharEscape,
    incompleteCall,
    callWithString,
    callStringClose
  );

  public static boolean looksLikeCode(CharSequence input) {
    var fragments = findCodeFragments(input);
    // Integer arithmetic: for a 15-character input the threshold is 15*7/10 = 10, so more than 10
    // covered characters are needed.
    int coveredLength = fragments.stream().mapToInt(ai.grazie.rules.tree.TextRange::length).sum();
    return coveredLength > (input.length() * 7 / 10);
  }

  public static List<ai.grazie.rules.tree.TextRange> findCodeFragments(CharSequence input) {
    // Folding replaces characters one for one, so the view keeps the input's length and later
    // ranges are valid positions in the original text.
    input = foldExpressions(input);
    if (looksLikeCodeHeuristically(input)) return List.of(new ai.grazie.rules.tree.TextRange(0, input.length()));
    var result = StreamEx.of(codeLike.find(input)).map(r -> new ai.grazie.rules.tree.TextRange(r.getStart(), r.getEndExclusive())).toList();
    // Sorting by start lets the merge combine neighbouring ranges that touch.
    return ai.grazie.rules.tree.TextRange.mergeConditionally(StreamEx.of(result).sortedByInt(ai.grazie.rules.tree.TextRange::start), ai.grazie.rules.tree.TextRange::touches);
  }

  private static final int maxFoldRounds = 4;

  /**
   * The lookahead requires a ")" within 1000 non-parenthesis characters, so only innermost calls
   * match. Example: in "f(g(x, y), z)", round one folds "g(x, y)" into seven '$'; round two reads
   * that run as an identifier and matches the whole call.
   */
  private static Pattern call() {
    String capitalizedDataType = "[A-Z][a-zA-Z_0-9]+";
    String optionalGenerics = "(<[^<>]+>)?";
    String typeName = "(" + capitalizedDataType + optionalGenerics + "|" + primitiveType + ")" + " ";
    String parameter = typeName + id;
    String parameterChain = parameter + "(, " + parameter + "){1," + 100 + "}";
    String argumentChain = possiblyExpr +
                           "(, ?" + possiblyExpr + ")" + "{0," + 100 + "}";
    var result = new RegexPattern(id + "\\((?=[^()]{0,1000}+\\))" + "(" + parameterChain + "|" + argumentChain + ")?" + "\\)") {
      @Override @SuppressWarnings("CastToIncompatibleInterface")
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    };
    // exclude plain `word(word)` text
    var wordParenWord = new RegexPattern("\\w+\\(\\w+\\)");
    return result.exclude(wordParenWord);
  }

  private static final Pattern foldableExpression = new AggregatedPattern(
    call(),
    new AggregatedPattern(
      idChain,
      new RegexPattern("object ?: ?" + atomicExpr + "( ?\\{)?"),
      new RegexPattern("\\(\\$+\\)|(new|await) \\$+"),
      new RegexPattern("\"[^\"]*\" \\+ " + id)
    ).withWordBoundariesAround()
  );

  /**
   * Repeatedly replaces matched foldable expressions with {@code $} characters, so that nested
   * expressions can be matched in later rounds.
   */
  private static CharSequence foldExpressions(CharSequence input) {
    // If the input is already a folded view, new marks go into its existing BitSet.
    var folded = input instanceof ExpressionFoldedSequence e
                 ? e
                 : new ExpressionFoldedSequence(input, new BitSet(), 0);
    for (int round = 0; round < maxFoldRounds; round++) {
      var ranges = foldableExpression.find(folded);
      // Stops early once a round finds nothing, since every later round would see the same text.
      if (ranges.isEmpty()) break;
      for (TextRange range : ranges) {
        // Ranges are relative to the view, so the offset converts them to the coordinates of the
        // shared BitSet.
        folded.exprIndices().set(range.getStart() + folded.offset(), range.getEndExclusive() + folded.offset());
      }
    }
    return folded;
  }

  /**
   * Returns false as soon as any character is non-ASCII. Otherwise it counts runs of letters and
   * digits as text tokens, and symbols as code characters; a '$' counts only when the character
   * before it is not '$', so a folded run counts once. Example: "a[i]=b;" has 3 tokens and 4 code
   * characters, so it returns true.
   */
  private static boolean looksLikeCodeHeuristically(CharSequence input) {
    for (int i = 0; i < input.length(); i++) {
      if (input.charAt(i) > 127) return false;
    }
    int codeChars = 0;
    int textTokens = 0;
    boolean inToken = false;
    char prev = 0;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        if (!inToken) {
          inToken = true;
          textTokens++;
        }
      } else {
        inToken = false;
        if ("{}[]<>=+-*/|&;,:\\@#^".indexOf(c) != -1 || (c == '$' && prev != '$')) {
          codeChars++;
        }
      }
      prev = c;
    }
    // Requiring codeChars > 0 keeps empty or symbol-free input from counting as code.
    return codeChars > 0 && textTokens < codeChars;
  }

  /**
   * A view of the original text where characters marked in {@code exprIndices} (shifted by {@code offset})
   * are shown as {@code $}.
   */
  private record ExpressionFoldedSequence(
    CharSequence original, BitSet exprIndices, int offset
  ) implements CharSequence {
    @Override
    public int length() {
      return original.length();
    }

    @Override
    public char charAt(int index) {
      // Adding the offset maps a position in this view to its position in the BitSet, which is
      // shared with the view the folding started from.
      return exprIndices.get(index + offset) ? '$' : original.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      // The BitSet stays shared, and the offset grows by start, so marks made later through either
      // view apply to both.
      return new ExpressionFoldedSequence(original.subSequence(start, end), exprIndices, offset + start);
    }

    @Override
    public String toString() {
      var sb = new StringBuilder(length());
      for (int i = 0; i < length(); i++) sb.append(charAt(i));
      return sb.toString();
    }
  }
}
