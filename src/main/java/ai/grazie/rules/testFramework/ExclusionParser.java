/*
 * Converts test texts written with two marker characters into text plus positioned exclusions and
 * back, and splits such text into DocumentSentence objects for a language. parseExclusions and
 * render are inverses when the exclusions are in ascending offset order.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.text.exclusions.Exclusion;
import ai.grazie.text.exclusions.TextWithExclusions;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ExclusionParser {
  /// Marks an exclusion of unknown kind in test texts, see [#parseExclusions].
  public static final char UNKNOWN_EXCLUSION = '\u2370';
  public static final char MARKUP_EXCLUSION = '\u2307';

  public static TextWithExclusions parseExclusions(String text) {
    List<Exclusion> exclusions = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Each marker is dropped from the text and records its kind at the current length of the
      // stripped text. For "ab" with a marker between the letters, the result is "ab" with an
      // exclusion at offset 1, and adjacent markers share an offset.
      if (c == UNKNOWN_EXCLUSION) {
        exclusions.add(new Exclusion(sb.length(), Exclusion.Kind.Unknown));
      } else if (c == MARKUP_EXCLUSION) {
        exclusions.add(new Exclusion(sb.length(), Exclusion.Kind.Markup));
      }
      else sb.append(c);
    }
    return TextWithExclusions.of(sb.toString(), exclusions);
  }

  public static List<TextWithExclusions> sentenceTokenize(TextWithExclusions text, StandardSentenceTokenizer tokenizer) {
    // Copied into a mutable ArrayList.
    return new ArrayList<>(tokenizer.tokenize(text.getText(), text.getExclusions()));
  }

  public static List<DocumentSentence> toDocument(TextWithExclusions text, Language language) {
    return toDocument(language, sentenceTokenize(text, StandardSentenceTokenizer.defaultFor(language)));
  }

  public static List<DocumentSentence> toDocument(Language language, List<TextWithExclusions> sentences) {
    return sentences.stream()
      .map(t -> new DocumentSentence(t.getText(), language).withExclusions(t.getExclusions()))
      .toList();
  }

  public static String render(TextWithExclusions text) {
    if (text.getExclusions().isEmpty()) return text.getText();

    int delta = 0;
    StringBuilder sb = new StringBuilder(text.getText());
    for (Exclusion exclusion : text.getExclusions()) {
      // delta counts the markers already inserted, so each later offset shifts right. For "abcd"
      // with exclusions at 1 and 3, markers go in at 1 and then at 4.
      sb.insert(exclusion.getOffset() + delta, exclusion.getKind() == Exclusion.Kind.Markup ? MARKUP_EXCLUSION : UNKNOWN_EXCLUSION);
      delta++;
    }
    return sb.toString();
  }
}
