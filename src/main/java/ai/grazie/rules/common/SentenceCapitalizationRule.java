package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;

import java.util.List;

import org.languagetool.tools.StringTools;

/**
 * Reports a text whose sentences start now with an uppercase, now with a lowercase letter, and
 * offers to capitalize them all.
 */
public class SentenceCapitalizationRule extends DocumentRule.PatternRule {
  private enum Start { upper, lower }

  private enum Key { sentenceCapitalization }

  private final ConsistencyChecker<Start> checker;
  private final String message;

  /**
   * @param exampleText   a text starting with a lowercase sentence, its uppercase one marked by {@code <i>}
   * @param uppercaseFix  the name of the fix capitalizing all sentences
   */
  public SentenceCapitalizationRule(String displayName, String description, String url, String exampleText,
                                    String message, String uppercaseFix) {
    this(displayName, description, url, exampleText, message, checker(uppercaseFix));
  }

  private SentenceCapitalizationRule(String displayName, String description, String url, String exampleText,
                                     String message, ConsistencyChecker<Start> checker) {
    super("Style.SENTENCE_CAPITALIZATION", displayName, description, url,
          () -> CommonPatterns.firstWord.and(CommonPatterns.letterWord).andNot(CommonPatterns.upperCase).and((node, match) ->
            checker.record(Character.isUpperCase(node.form().charAt(0)) ? Start.upper : Start.lower).match(node, match)),
          new Example("<b>" + exampleText.charAt(0) + "</b>" + exampleText.substring(1),
                      "<b>" + StringTools.uppercaseFirstChar(exampleText.substring(0, 1)) + "</b>" + exampleText.substring(1)));
    this.checker = checker;
    this.message = message;
  }

  private static ConsistencyChecker<Start> checker(String uppercaseFix) {
    return new ConsistencyChecker<>(Start.class, Key.sentenceCapitalization) {
      @Override
      protected SingleFix correctStyle(Start style, Node node) {
        // Lowercase starts are acceptable only in some contexts, so only capitalizing is offered.
        return SingleFix.from(style == Start.lower ? null :
                              NodeMatch.EMPTY.withAnchor(node).withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))));
      }

      @Override
      protected String quickFixMessage(Start style) {
        return uppercaseFix;
      }
    };
  }

  @Override
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    return MatchingResult.from(checker.checkConsistency(sentences, this, message));
  }

  @Override
  public boolean isEnabledByDefault(RuleClient client) {
    return client.supportsMetadataBasedDocumentAnalysis();
  }
}
