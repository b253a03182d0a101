/*
 * Finds stretches of source code inside natural-language text. findCodeFragments first folds
 * calls, dotted chains and similar expressions into runs of '$' for up to four rounds, through a
 * CharSequence view that shares one BitSet of folded positions. If the folded text as a whole
 * passes a punctuation-versus-word count, the entire text is returned as one range. Otherwise the
 * aggregated regex patterns run over the folded text, and their ranges are sorted and merged where
 * they touch. looksLikeCode reports code when those merged ranges cover more than 70% of the
 * input.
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

import kotlin.text.Regex;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class CodeDetector {
  private static final String idPartChar = "[\\w$]";
  private static final String idTail = idPartChar + "{0,50}+";
  /**
   * An identifier not glued to other word or '$' characters, and up to 51 characters long; a run
   * of 51 to 999 dollars also counts, so a long folded '$' run still reads as one identifier, e.g.
   * 100 dollars fail the 51-char branch and match the second.
   */
  private static final String id = "(?<![\\w$])(?:[a-zA-Z_]" + idTail + "|\\$(?:" + idTail + "|\\${51,999}+))(?![\\w$])";
  private static final String quotedString = "(?:'[^'\\s]*+'|\"[^\"\\s]*+\")";
  /**
   * One operand: a dotted identifier chain of up to 101 segments, a number with an optional word
   * suffix such as 10px, or a quoted string without whitespace.
   */
  private static final String atomicExpr = "(" + id + "(\\.(?<![\\w$])(?:[a-zA-Z_]" + idTail + "|\\$(?:" + idTail + "|\\${51,999}+))(?![\\w$])){0,100}+|\\b[0-9]++\\w*|" + quotedString + ")";
  private static final String anyOp = "[-+*/%]|[<>!]=?|&&?|\\|\\|?";
  /**
   * Operands joined by arithmetic, comparison or logical operators, each operator with at most one
   * space on either side and an optional leading minus.
   */
  private static final String possiblyExpr = "(- ?)?" + atomicExpr + "( ?(" + anyOp + ") ?(-? )?" + atomicExpr + ")*+";
  private static final Pattern likelyExpr = new RegexPattern(possiblyExpr) {
    private final RegexPattern spaceOp = new RegexPattern(" (?:" + anyOp.replaceAll("[-/]", "") + ")");

    @Override
    public List<TextRange> find(CharSequence text) {
      // Keeps matches of at least 7 chars that have two or more space-preceded operators other
      // than '-' and '/'. For example "a + b * c" is kept, while "a - b - c" finds no such
      // operator and is dropped.
      return super.find(text).stream()
        .filter(r -> r.getEndExclusive() - r.getStart() >= 7)
        .filter(r -> spaceOp.find(text.subSequence(r.getStart(), r.getEndExclusive())).size() >= 2)
        .toList();
    }
  };
  private static final String primitiveType = "u?(byte|short|int((8|16|32|64)(_t)?)?|long)|float|double|char|boolean|void";
  /**
   * A parenthesized list of two or more expressions; the pattern given to exclude matches
   * parentheses holding only letters, digits, commas, dots, spaces and quotes, as in prose lists
   * like "(3, 4)".
   */
  private static final Pattern bareCallArgs = new RegexPattern("\\(" + possiblyExpr + ", ?(" + possiblyExpr + "(, ?)?){0,100}+\\)") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  }.exclude(new RegexPattern("\\([\\p{L}\\d,. '\"]*\\)"));
  private static final Pattern rangeWithBackticks = new RegexPattern("\\[`[^`]{1,100}`\\.\\.[^\\]]{1,100}\\)");
  private static final Pattern callWithString = new RegexPattern(id + "\\(f?['\"]");
  private static final Pattern incompleteCall = new RegexPattern(id + "(\\." + id + "){1,100}+\\(") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  /**
   * Either "Type type" followed by one of ;:,)= with the variable name repeating the type's tail,
   * as in "Foo foo;", or a primitive type and name followed by '='.
   */
  private static final Pattern javaVariable = new RegexPattern("([A-Z])([\\w$]{0,50}+) ([a-z])(\\2) ?[;:,)=]|(?:"
                                                               + primitiveType + ")\\s++" + id + "(?=\\s*+=)") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text).stream().filter(r -> {
        // Re-matches at the range start to read groups; group 1 is empty when the primitive
        // alternative matched, so that case passes, and "Foo boo;" fails because 'B' differs from
        // 'F'.
        var result = getRegex().matchAt(text, r.getStart());
        if (result == null) return false;
        var typeInitial = result.getGroupValues().get(1);
        return typeInitial.isEmpty() || typeInitial.equals(result.getGroupValues().get(3).toUpperCase(Locale.ROOT));
      }).toList();
    }
  };

  /**
   * Matches a line starting with optional modifiers, a return type, a name and a generic list with
   * optional in/out variance or tuple types, ending at '(' as in "public T Get<T>(".
   */
  private static RegexPattern cSharpGenericMethod() {
    String typeOrValueTuple = "(" + id + "|\\(" + id + "(, *" + id + "){1,100}+\\))";
    var typeParameter = "(((in|out) +)?" + typeOrValueTuple + ")";
    String modifier = "(public|private|protected|internal|static|virtual|override|abstract|sealed|async|extern|unsafe|partial|readonly) +";
    return new RegexPattern("(^|\\n) *(" + modifier + "){0,20}+" + id + " +" + id + "<" + typeParameter + "(, *" + typeParameter + "){0,100}+>\\(") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    };
  }

  private static Pattern classDeclaration() {
    String modifier = "(public|private|protected|internal|static|abstract|final|sealed|partial) +";
    // The lookahead requires a brace, paren, generics, colon, extends or implements after the
    // name, so "class Foo" alone in prose does not match.
    return new RegexPattern("(^|\\n) *(" + modifier + "){0,20}+(class|interface|enum|record|struct) +" + id + "(?= *(\\{|\\(|<|:|extends\\b|implements\\b))");
  }

  /**
   * At least three identifiers joined by dots, such as a.b.c.
   */
  private static final Pattern idChain = new RegexPattern(id + "(\\." + id + "){2,100}") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern assignment = new RegexPattern("= ?['\"](.*['\"])?")
    .expandBack(new Regex(" ?['\"]?\\w+[\"]?"));
  private static final Pattern pyFString = new RegexPattern("\\bf['\"]");
  private static final Pattern commonCharEscape = new RegexPattern("\\\\[ntbru]");
  private static final String atLineStart = "(^|\\n) *";
  /**
   * A single-token "key: value" line; the value must end the text or be followed by a symbol, so
   * "Note: this is" fails on the space after "this".
   */
  private static final Pattern keyColonValue = new RegexPattern("(^|\\n) *[a-zA-Z0-9_$'\"-]++: *[a-zA-Z0-9_$'\"-]++[a-zA-Z]?($|[^%,!?;\\s\\w])") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  /**
   * A key ending its line with a colon, followed by an indented "key: value" line.
   */
  private static final Pattern multilineYaml = new RegexPattern(atLineStart + "[a-zA-Z0-9_$'\"-]{1,50}+:[^\\S\\n]*+\\n\\s*+[a-zA-Z0-9_$'\"-]{1,50}+: *[a-zA-Z0-9_$'\"-]{1,50}[a-zA-Z]");
  private static final Pattern scalaTodo = new RegexPattern("= ?\\?\\?\\?");
  private static final Pattern bracePlaceholder = new RegexPattern("\\{\\w+:\\?\\}");
  private static final Pattern charList = new RegexPattern("['\"].['\"](, ['\"].['\"]){1,100}+");
  private static final Pattern emptyParens = new RegexPattern(id + "\\(\\)( ?\\{|[=;])?") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern returnExpr = new RegexPattern(atLineStart + "return " + possiblyExpr + ";?") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  /**
   * Two or more modifiers, annotations or primitive types, then a capitalized type and a name.
   */
  private static final Pattern modifierList = new RegexPattern(atLineStart
    + "((public|private|internal|final|static|open|abstract|virtual|override|sealed|unsafe|extern|partial|@" + id + "|" + primitiveType + ") ){2,20}[A-Z]\\w+ \\w+") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern callStringClose = new RegexPattern("['\"]\\)") {
    @Override
    public List<TextRange> find(CharSequence text) {
      // The regex given to afterReversed reads backwards from the match: string content, the
      // opening quote, an optional f, '(' and a name.
      return super.find(text);
    }
  }.afterReversed(new Regex("[^'\"]*['\"]f?\\([a-zA-Z_][a-zA-Z0-9_]*"));
  /**
   * Only the inner group is wrapped with withWordBoundariesAround; the remaining patterns are
   * matched as they stand.
   */
  private static final Pattern codeLike = new AggregatedPattern(
    new AggregatedPattern(
      new RegexPattern("\\${5,}"),
      cSharpGenericMethod(),
      classDeclaration(),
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

  private static Pattern call() {
    String capitalizedDataType = "[A-Z][a-zA-Z_0-9]+";
    String optionalGenerics = "(<[^<>]+>)?";
    String typeName = "(" + capitalizedDataType + optionalGenerics + "|" + primitiveType + ") ";
    String parameter = typeName + id;
    String parameterChain = parameter + "(, " + parameter + "){1,100}";
    String argumentChain = possiblyExpr + "(, ?" + possiblyExpr + "){0,100}";
    var wordParenWord = new RegexPattern("\\w+\\(\\w+\\)");

    // The lookahead demands a ')' within 1000 non-paren chars, so only innermost calls match;
    // contents may be two or more typed parameters, an argument list or nothing, and word(word)
    // forms like "file(s)" are excluded.
    return new RegexPattern(id + "\\((?=[^()]{0,1000}+\\))" + "(" + parameterChain + "|" + argumentChain + ")?\\)") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    }.exclude(wordParenWord);
  }

  /**
   * Each round can fold one more level of nesting: f(g(x)) needs round 1 for g(x), then round 2
   * for f($$$$).
   */
  private static final int maxFoldRounds = 4;

  @SuppressWarnings("unused")
  public static boolean looksLikeCode(CharSequence input) {
    var fragments = findCodeFragments(input);
    var coveredLength = StreamEx.of(fragments).mapToInt(ai.grazie.rules.tree.TextRange::length).sum();
    // Integer arithmetic: for a 10-char input the bound is 7, so at least 8 covered chars are
    // needed.
    return coveredLength > input.length() * 7 / 10;
  }

  public static List<ai.grazie.rules.tree.TextRange> findCodeFragments(CharSequence input) {
    CharSequence folded = foldExpressions(input);
    // Tested on the folded text, where each folded expression contributes one '$' run.
    if (looksLikeCodeHeuristically(folded)) {
      return List.of(new ai.grazie.rules.tree.TextRange(0, folded.length()));
    }

    var result = StreamEx.of(codeLike.find(folded))
      .map(r -> new ai.grazie.rules.tree.TextRange(r.getStart(), r.getEndExclusive())).toList();
    // Sorting by start lets touching ranges from different patterns merge into one.
    return ai.grazie.rules.tree.TextRange.mergeConditionally(StreamEx.of(result).sortedByInt(ai.grazie.rules.tree.TextRange::start),
                                                             ai.grazie.rules.tree.TextRange::touches);
  }

  private static CharSequence foldExpressions(CharSequence input) {
    // Reusing an existing folded view keeps its BitSet and offset, so earlier folds stay in place.
    var result = input instanceof ExpressionFoldedSequence e ? e : new ExpressionFoldedSequence(input, new BitSet(), 0);
    for (int i = 0; i < maxFoldRounds; i++) {
      var results = foldableExpression.find(result);
      if (results.isEmpty()) break;
      for (var exprRange : results) {
        // Bits are set at absolute positions in the shared BitSet, so the next round's find
        // already sees these characters as '$'.
        result.exprIndices().set(exprRange.getStart() + result.offset(), exprRange.getEndExclusive() + result.offset());
      }
    }
    return result;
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

  private static boolean looksLikeCodeHeuristically(CharSequence input) {
    for (int i = 0; i < input.length(); i++) {
      // Any non-ASCII character rules out the whole-text heuristic.
      if (input.charAt(i) > 0x7f) return false;
    }

    int codeChars = 0, textTokens = 0;
    boolean inToken = false;
    char prev = '\0';
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        if (!inToken) {
          inToken = true;
          textTokens++;
        }
      } else {
        inToken = false;
        // A '$' counts only when it starts a run, so a folded expression adds one code char
        // however long it is.
        if ("{}[]<>=+-*/|&;,:\\@#^".indexOf(c) != -1 || c == '$' && prev != '$') {
          codeChars++;
        }
      }
      prev = c;
    }
    // Code wins only with more code chars than word tokens: "a=b;" has 2 and 2 and fails,
    // "x[i]=y;" has 4 against 3 and passes.
    return codeChars > 0 && textTokens < codeChars;
  }

  // A view of the text in which characters of already folded expressions read as '$'
  private record ExpressionFoldedSequence(CharSequence original, BitSet exprIndices, int offset) implements CharSequence {
    @Override
    public int length() {
      return original.length();
    }

    @Override
    public char charAt(int index) {
      // The offset maps a view index back to a position in the shared BitSet.
      return exprIndices.get(index + offset) ? '$' : original.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      // Shares the BitSet and shifts the offset so folded positions stay aligned in the sub-view.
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
