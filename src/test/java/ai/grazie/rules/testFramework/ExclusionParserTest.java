/*
 * Parses a string with the two marker characters into plain text plus exclusions, renders it back
 * to the identical string, and splits it into document sentences that keep their exclusions at
 * offsets relative to each sentence.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.text.exclusions.Exclusion;
import ai.grazie.text.exclusions.TextWithExclusions;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.nlp.langs.Language.ENGLISH;
import static org.junit.jupiter.api.Assertions.*;

class ExclusionParserTest {
  @Test
  void markersBecomeExclusionsThatTheSentencesOfTheDocumentKeep() {
    String marked = "Click \u2370 here.  Then \u2307bold\u2307 text.";
    TextWithExclusions text = ExclusionParser.parseExclusions(marked);
    assertEquals("Click  here.  Then bold text.", text.getText());
    assertEquals(marked, ExclusionParser.render(text));

    List<DocumentSentence> doc = ExclusionParser.toDocument(text, ENGLISH);
    assertEquals(List.of("Click  here.  ", "Then bold text."), doc.stream().map(s -> s.text).toList());
    // The lone marker becomes an Unknown exclusion at 6, between the two spaces; the first
    // sentence is 14 characters long, so in "Then bold text." the pair around "bold" lands at 5
    // and 9 as Markup.
    assertEquals(List.of(new Exclusion(6, Exclusion.Kind.Unknown)), doc.get(0).exclusions);
    assertEquals(List.of(new Exclusion(5, Exclusion.Kind.Markup), new Exclusion(9, Exclusion.Kind.Markup)), doc.get(1).exclusions);
  }
}
