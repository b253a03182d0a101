package ai.grazie.rules.code;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Telling code fragments from prose. */
class CodeDetectorTest {
  private static List<String> fragments(String text) {
    return CodeDetector.findCodeFragments(text).stream().map(r -> r.substring(text)).toList();
  }

  @Test
  void codeAndProse() {
    assertTrue(CodeDetector.looksLikeCode("x += 1;"));
    assertTrue(CodeDetector.looksLikeCode("result = list.stream().map(foo).toList();"));
    assertFalse(CodeDetector.looksLikeCode("This sentence is plain English, with a comma."));
    // prose with non-ASCII letters is never taken as code as a whole
    assertFalse(CodeDetector.looksLikeCode("Das Ergebnis wird größer."));
  }

  @Test
  void fragmentsInProse() {
    String text = "Call foo.bar.baz() before you read the result.";
    List<String> found = fragments(text);
    assertEquals(1, found.size(), found.toString());
    assertTrue(found.get(0).startsWith("foo.bar.baz("), found.toString());
    assertEquals(List.of(), fragments("Nothing here looks like a program."));
    // more code characters than words: the whole text is one fragment
    assertEquals(List.of(new TextRange(0, 5)), CodeDetector.findCodeFragments("x+=1;"));
    assertEquals(List.of(), CodeDetector.findCodeFragments("a=b;"));
  }
}
