package ai.grazie.rules.document;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * A rule that, after its sentences are matched one by one, looks at the whole document, e.g. to
 * report a style only where the document also uses another one. What the sentence matches noted
 * as metadata reaches {@link #checkDocument} with each sentence.
 */
public interface DocumentRule {
  MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences);

  /**
   * A pattern rule with a document pass. Its sentence matches that carry metadata only feed the
   * document pass and are not reported themselves.
   */
  abstract class PatternRule extends Rule.PatternRule implements DocumentRule {
    public PatternRule(
      String id,
      String displayName,
      String description,
      @Nullable String url,
      Supplier<NodePattern> pattern,
      Example... examples
    ) {
      super(id, displayName, description, url, pattern, examples);
    }
  }
}
