/*
 * Tests a rule set run sentence by sentence and as a document. One test uses a consistency checker
 * that records which spelling of color each sentence uses and flags a document that mixes both.
 * The other uses pattern matches that carry consistency options. Those are grouped into problems
 * and merged into one match per spelling.
 */
package ai.grazie.rules;

import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.*;

/** Rule sets on sentences of a document: pattern rules, consistency across sentences, document rules with metadata. */
class RuleSetDocumentTest {
  private enum Spelling { us, gb }

  private static String spelled(Spelling s) {
    return s == Spelling.us ? "color" : "colour";
  }

  /**
   * correctStyle builds a fix anchored at the node that replaces it with the given style's word.
   * quickFixMessage names that word.
   */
  private static final ConsistencyChecker<Spelling> checker = new ConsistencyChecker<>(Spelling.class, Spelling.us) {
    @Override
    protected SingleFix correctStyle(Spelling style, Node node) {
      return SingleFix.from(NodeMatch.EMPTY.withAnchor(node).withCorrector(NodeCorrector.replace(node, spelled(style))));
    }

    @Override
    protected String quickFixMessage(Spelling style) {
      return "Use '" + spelled(style) + "' everywhere";
    }
  };

  /**
   * The pattern matches either spelling and only records its style. checkDocument then turns the
   * recorded styles into matches through the checker, under the shared message.
   */
  private static final Rule.PatternRule consistentSpelling = new DocumentRule.PatternRule(
    "Style.CONSISTENT_SPELLING", "Consistent spelling", "One spelling throughout.", null,
    () -> NodePattern.or(N.form("color").and(checker.record(Spelling.us)), N.form("colour").and(checker.record(Spelling.gb)))) {
    @Override
    public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
      return MatchingResult.from(checker.checkConsistency(sentences, this, "Both 'color' and 'colour' are used"));
    }
  };

  /**
   * $_ in the message stands for the matched word, as the expected "Avoid 'red'" below shows.
   */
  private static final Rule.PatternRule red = new Rule.PatternRule("Style.RED", "Red", "No red.", null,
    () -> N.form("red").message("Avoid '$_'").correct(NodeCorrector.replace("crimson")));

  /**
   * Renders each match as rule id, message and single-range replacements. For example, "red" in
   * "The color is red." sits at offsets 13 to 16 and gives ((13,16), [crimson]).
   */
  private static List<String> describe(String text, List<RuleMatch> matches) {
    return matches.stream().map(m -> m.rule().id + " " + m.message() + " " + m.singleRangeReplacements(text)).toList();
  }

  @Test
  void documentRuleWithMetadata() {
    RuleSet set = new RuleSet(List.of(red, consistentSpelling));
    // alone, the noted spelling is no problem, and the match that only carries it is not reported
    Tree single = TestTrees.tree("The color is red.");
    // As a one-sentence document, only the red match is reported. Plain matching also returns the
    // match that just records the spelling, so two matches in all.
    assertEquals(List.of("Style.RED Avoid 'red' ((13,16), [crimson])"),
                 describe(single.text(), set.checkAsDocument(List.of(single)).matches));
    assertEquals(2, set.match(List.of(single)).matches.size());

    List<Tree> doc = TestTrees.doc("The color is red.", "A colour.");
    MatchingResult result = set.checkAsDocument(doc);
    // Both spellings give one consistency match each. The expected order follows the text: color
    // at offset 4, red at 13, colour at 20.
    assertEquals(List.of("Style.CONSISTENT_SPELLING", "Style.RED", "Style.CONSISTENT_SPELLING"),
                 result.matches.stream().map(m -> m.rule().id).toList());
    // In "The color is red. A colour.", colour spans offsets 20 to 26. Its match gets the document
    // message, and its fix turns it into color.
    RuleMatch colour = result.matches.stream().filter(m -> m.result().anchor().form().equals("colour")).findFirst().orElseThrow();
    assertEquals("Both 'color' and 'colour' are used", colour.message());
    assertEquals("((20,26), [color])", String.valueOf(colour.singleRangeReplacements("The color is red. A colour.")));
    // The corrector's batch id for the second sentence is the quick-fix message with an en.
    // prefix.
    assertEquals("en.Use 'color' everywhere", colour.result().correctors().get(0).getBatchId(doc.get(1)));
  }

  /**
   * The match's fix turns the spelling into the other style's word, batchable under that style's
   * name. It lists both spellings as consistency options, keyed by style name.
   */
  private static NodePattern spellingOption(String form, Spelling own, Spelling other) {
    return N.form(form).and((node, match) -> match
      .withCorrector(NodeCorrector.replace(node, spelled(other)).batchCapable(other.name()))
      .withMessage("Inconsistent spelling")
      .withConsistencyOptions(node, new NodeMatch.ConsistencyOption(own.name(), spelled(own)), new NodeMatch.ConsistencyOption(other.name(), spelled(other))));
  }

  @Test
  void consistencyAcrossSentences() {
    Rule.PatternRule rule = new Rule.PatternRule("Style.SPELLING_VARIANTS", "Spelling variants", "", null,
      () -> NodePattern.or(spellingOption("color", Spelling.us, Spelling.gb), spellingOption("colour", Spelling.gb, Spelling.us)));
    RuleSet set = new RuleSet(List.of(rule, red));

    MatchingResult sameStyle = set.match(TestTrees.doc("The color.", "Another color."));
    // Two colors give two consistency matches; since both use one style, there is no problem.
    assertEquals(2, sameStyle.consistencyMatches.size());
    assertEquals(List.of(), ConsistencyProblem.checkConsistency(sameStyle.consistencyMatches));

    // The first sentence has color and red, the second colour, so the two styles clash across
    // sentences.
    MatchingResult mixed = set.match(TestTrees.doc("The color is red.", "The colour."));
    List<ConsistencyProblem> problems = ConsistencyProblem.checkConsistency(mixed.consistencyMatches);
    assertEquals(1, problems.size());
    assertEquals(2, problems.get(0).groups().size());
    // In "The color is red. The colour.", color spans 4 to 9 and colour 22 to 28. One merged
    // match's first change replaces colour with color, the other's replaces color with colour.
    List<RuleMatch> merged = MatchUtil.mergeConsistencyMatches(mixed);
    // the plain match and one merged match per style
    assertEquals(List.of("Style.RED", "Style.SPELLING_VARIANTS", "Style.SPELLING_VARIANTS"), merged.stream().map(m -> m.rule().id).toList());
    // each style's merged match converts the places using the other one
    assertEquals(List.of("The color is red. The color.", "The colour is red. The colour."),
                 merged.subList(1, 3).stream().map(m -> m.result().calcCorrectionChanges().get(0).perform("The color is red. The colour.")).toList());
  }
}
