package ai.grazie.rules.document;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.tree.Tree;
import ai.grazie.text.exclusions.Exclusion;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One sentence of a document, with the parts of it that are no text (markup, code) marked as
 * exclusions.
 */
public class DocumentSentence {
  public final String text;
  public final Language language;
  public final List<Exclusion> exclusions;

  public DocumentSentence(String text, Language language) {
    this(text, language, List.of());
  }

  private DocumentSentence(String text, Language language, List<Exclusion> exclusions) {
    this.text = text;
    this.language = language;
    this.exclusions = exclusions;
  }

  public DocumentSentence withExclusions(List<Exclusion> exclusions) {
    return new DocumentSentence(text, language, exclusions);
  }

  public Parsed withTree(@Nullable Tree tree) {
    return new Parsed(this, tree);
  }

  /** A sentence with its tree; the tree is null when the sentence couldn't be parsed. */
  public static class Parsed {
    public final DocumentSentence sentence;
    @Nullable
    public final Tree tree;

    public Parsed(DocumentSentence sentence, @Nullable Tree tree) {
      this.sentence = sentence;
      this.tree = tree;
    }

    public Tree treeOrThrow() {
      return Objects.requireNonNull(tree, () -> "No tree for " + sentence.text);
    }

    public Parsed withTree(Tree tree) {
      return new Parsed(sentence, tree);
    }
  }

  /**
   * A sentence as a document rule sees it: its tree, what the rule noted about it while matching
   * it, and its intro, the line breaks that set it apart from the sentence before (empty when it
   * continues the same line or paragraph).
   */
  public static class Analyzed {
    public final String text;
    @Nullable
    public final Tree tree;
    public final String intro;
    public final Metadata metadata;

    public Analyzed(String text, @Nullable Tree tree, String intro, Metadata metadata) {
      this.text = text;
      this.tree = tree;
      this.intro = intro;
      this.metadata = metadata;
    }

    public Tree treeOrThrow() {
      return Objects.requireNonNull(tree, () -> "No tree for " + text);
    }
  }
}
