/*
 * Checks the shared pattern builders from CommonPatterns, MultiWordSpelling and PhraseReplacement
 * on flat English trees from TestTrees, where the first token is the root and every other token
 * hangs from it by "dep". The first test wraps each pattern in a one-off PatternRule and compares
 * each match's message and corrected text. The second test calls patterns and the phrase-table
 * lookup directly on single nodes picked by index.
 */
package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.*;

/** The shared patterns on English sentences: messages and the texts their fixes give. */
class CommonPatternsTest {
  /**
   * Runs the pattern as rule "Test.RULE" on one flat tree and renders each match as "message ->
   * text". Only the first correction change is applied to the original text, so a fix with several
   * changes would show only its first.
   */
  private static List<String> check(NodePattern pattern, String text) {
    Tree tree = TestTrees.tree(text);
    return new ai.grazie.rules.Rule.PatternRule("Test.RULE", "Test", "", null, pattern).match(tree).matches.stream()
      .map((RuleMatch m) -> m.message() + " -> " + m.result().calcCorrectionChanges().get(0).perform(text)).toList();
  }

  @Test
  void styleAndSpelling() {
    // The "а" in "have" is the Cyrillic letter written as an escape. The message is the second
    // name followed by the format, filled with the letter and the word. The fix puts the Latin
    // letter back.
    assertEquals(List.of("Cyrillic letter 'а' in 'have' -> I have a cat."),
                 check(CommonPatterns.latinCyrillicConfusion("Latin", "Cyrillic", " letter '%s' in '%s'", "[а-яёії]", null), "I h\u0430ve a cat."));
    // Three exclamation marks give the first message and collapse to one.
    assertEquals(List.of("Too many -> Stop!"), check(CommonPatterns.expressivePunctuation("Too many", "Questions", "Mixed"), "Stop!!!"));
    // "?!" gives the mixed message, and the fix keeps only the question mark.
    assertEquals(List.of("Mixed -> Really?"), check(CommonPatterns.expressivePunctuation("Too many", "Questions", "Mixed"), "Really?!"));
    // A predicate that accepts every pair lets any adjacent duplicate count. The fix drops one
    // "the".
    assertEquals(List.of("Repeated word 'the' -> I saw the cat."), check(CommonPatterns.repeatedWord((a, b) -> true), "I saw the the cat."));
    // An empty or() pattern excludes nothing, so the "!" of a plain imperative is flagged and
    // replaced by a dot.
    assertEquals(List.of("Formal -> Do it now."), check(CommonPatterns.exclamationMark("Formal", NodePattern.or()), "Do it now!"));
    // The "!" after a question mark is not reported by this pattern.
    assertEquals(List.of(), check(CommonPatterns.exclamationMark("Formal", NodePattern.or()), "What?!"));
    // The space sits one letter too early in "th ecat", and the fix moves it to give "the cat".
    assertEquals(List.of("Did you mean 'the cat'? -> I saw the cat."), check(CommonPatterns.misplacedSpace("Did you mean '%s'?"), "I saw th ecat."));
    NodePattern multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.ENGLISH)).pattern("Did you mean '%s'?", "Write '%s'");
    // The two phrases get different message formats: lower-case "new york" gets the second, while
    // "coca cola" gets the first and a hyphen.
    assertEquals(List.of("Write 'New York' -> We flew to New York.", "Did you mean 'Coca-Cola'? -> No Coca-Cola there."),
                 StreamEx.of(check(multiWord, "We flew to new york.")).append(check(multiWord, "No coca cola there.")).toList());
  }

  @Test
  void walksAndWordLists() {
    // Node indexes are 0 Cats, 1 comma, 2 dogs, 3 and, 4 birds, 5 dot.
    Tree tree = TestTrees.tree("Cats , dogs and birds.");
    Node dogs = tree.nodes().get(2), cats = tree.nodes().getFirst();
    // From "dogs" the walk goes back over the comma to "Cats", which the lower-case form "cats"
    // matches. From "and" the previous token is "dogs", which is not punctuation, so there is
    // nothing to skip and no match.
    assertTrue(CommonPatterns.afterSkipping(NodePattern.PUNCT, N.form("cats")).matches(dogs));
    assertFalse(CommonPatterns.afterSkipping(NodePattern.PUNCT, N.form("cats")).matches(tree.nodes().get(3)));
    // beforeSkipping walks the other way: from "Cats" it passes the comma and reaches "dogs".
    assertTrue(CommonPatterns.beforeSkipping(NodePattern.PUNCT, N.form("dogs")).matches(cats));
    assertTrue(CommonPatterns.firstWord.matches(cats));
    // "birds" counts as the last word although the dot follows it.
    assertTrue(CommonPatterns.lastWord.matches(tree.nodes().get(4)));
    // skipUp climbs zero or more links and tests the node it reaches, not those on the way
    assertTrue(CommonPatterns.skipUp("dep", N.form("cats")).matches(cats));
    // "dogs" hangs from "Cats" by "dep", so the walk goes on to "Cats" and tests that node. It
    // does not stop at "dogs" itself.
    assertFalse(CommonPatterns.skipUp("dep", N.form("dogs")).matches(dogs));

    // Each line is split at ';': the first item is the phrase, keyed by its first word, and the
    // rest are its replacements. So "man hours" is stored under "man".
    var entries = PhraseReplacement.parseLines(List.of("chairman;chairperson;chair", "man hours;person-hours"));
    assertEquals(Map.of("chairman", 1, "man", 1), Map.of("chairman", entries.get("chairman").size(), "man", entries.get("man").size()));
    Tree chairmen = TestTrees.tree("The chairmen spoke about man hours.");
    // Matching by form sees "chairmen" and finds no key. Matching by lemma reaches "chairman" and
    // returns its two replacements.
    assertNull(PhraseReplacement.MatchStrategy.Form.findRule(chairmen.nodes().get(1), entries));
    assertEquals(List.of("chairperson", "chair"), PhraseReplacement.MatchStrategy.Lemma.findRule(chairmen.nodes().get(1), entries).replacements());
    // Node 4 is "man", and its rule spans the two tokens "man hours".
    assertEquals(2, PhraseReplacement.MatchStrategy.Form.findRule(chairmen.nodes().get(4), entries).tokenCount());
  }
}
