/*
 * Builds one dependency tree of "He go to school today." through an anonymous TreeSupport whose
 * tagger reads the lexicon map and whose crazy-parse detector distrusts "today" as obl:tmod.
 * Against that tree it checks NodePattern matchers and combinators, marks, messages and
 * corrections, traces, crazy-parse overrides, flat trees, named-entity labels, selection growth
 * and hint-indexed matching in RuleSet. tree builds the arcs from parallel arrays, and node and
 * rule are the lookup and wrapper that every test shares.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tree-pattern engine on a hand-built dependency tree of "He go to school today.", with a tiny hand-made tagger.
 */
class NodePatternTest {
  /** form → {pos, lemma} */
  private static final Map<String, String[]> lexicon = Map.of(
    "he", new String[]{"PRP", "he"}, "go", new String[]{"VB", "go"}, "to", new String[]{"IN", "to"},
    "school", new String[]{"NN", "school"}, "today", new String[]{"NN", "today"}, ".", new String[]{"PUNCT", "."});

  /**
   * The hand-built tree gives "today" exactly this relation, so any rule whose match touches
   * "today" is overridden unless it ignores crazy parses.
   */
  private static final NodePattern crazyToday = N.form("today").withHeadRelation("obl:tmod").message("today as a modifier");

  private static final TreeSupport support = new TreeSupport(Languages.getLanguageForShortCode("en-US")) {
    @Override
    protected Tagger createTagger() {
      return new Tagger() {
        @Override
        public Tree.Token tagSingleToken(String token) {
          // Lookup is lowercase, so "He" finds "he"; a token missing from the lexicon gets no
          // readings instead of failing.
          String[] entry = lexicon.get(token.toLowerCase());
          // Form and text are the same token and the offset is 0; only the readings carry
          // information.
          return new Tree.Token(0, token, token, entry == null ? List.of() : List.of(new Tree.Reading(entry[0], entry[1])));
        }

        @Override
        public List<Tree.Token> tagTokens(List<String> tokens) {
          return tokens.stream().map(this::tagSingleToken).toList();
        }

        @Override
        public String normalizeToken(String token) {
          return token;
        }

        @Override
        public List<String> synthesize(String lemma, String posPrefix, String completePos, String form) {
          // Synthesis yields nothing, so no pattern here can rely on inflection.
          return new ArrayList<>();
        }
      };
    }

    @Override
    public CrazyParseDetector crazyParseDetector() {
      return new CrazyParseDetector(ai.grazie.nlp.langs.Language.ENGLISH, crazyToday);
    }

    @Override
    public String quote(String text) {
      return "“" + text + "”";
    }

    @Override
    public Quotes getAllQuotes() {
      return new Quotes("“” \"\"");
    }
  };

  private static Tree tree() {
    String text = "He go to school today.";
    String[] forms = {"He", "go", "to", "school", "today", "."};
    // Heads are 1-based token indices with 0 for the root: go is the root, "to" hangs on school
    // (4), and every other word hangs on go.
    String[] heads = {"2", "0", "4", "2", "2", "2"};
    String[] rels = {"nsubj", "root", "case", "obl", "obl:tmod", "punct"};
    List<SentenceWithTreeDependencies.Node> arcs = new ArrayList<>();
    int offset = 0;
    for (int i = 0; i < forms.length; i++) {
      // Searching from the end of the previous form keeps repeated forms apart; the ranges come
      // out as 0..2, 3..5, 6..8, 9..15, 16..21 and 21..22.
      offset = text.indexOf(forms[i], offset);
      arcs.add(new SentenceWithTreeDependencies.Node(String.valueOf(i + 1), heads[i], rels[i], new TextRange(offset, offset + forms[i].length())));
      offset += forms[i].length();
    }
    return support.buildTree(text, arcs);
  }

  private static Node node(Tree tree, String form) {
    // Forms compare case-sensitively here, and a missing form fails the test.
    return tree.nodes().stream().filter(n -> n.form().equals(form)).findFirst().orElseThrow();
  }

  private static Rule.PatternRule rule(String id, NodePattern pattern) {
    // The id is passed for the three string arguments, and the fourth argument is null.
    return new Rule.PatternRule(id, id, id, null, pattern);
  }

  @Test
  void matcherFamilies() {
    Tree tree = tree();
    Node go = node(tree, "go"), school = node(tree, "school"), he = node(tree, "He");
    // form ignores case; formCaseSensitive does not.
    assertTrue(N.form("GO").matches(go));
    assertFalse(N.formCaseSensitive("GO").matches(go));
    // lemma takes alternatives separated by |, and pos takes a pattern such as VB.*.
    assertTrue(N.lemma("go|went").pos("VB.*").matches(go));
    assertFalse(N.pos("NN.*").matches(go));
    // withHead checks both the relation and the head: school is obl of go, not nsubj.
    assertTrue(N.withHead("obl", N.form("go")).matches(school));
    assertFalse(N.withHead("nsubj", N.form("go")).matches(school));
    // afterHead holds because school, at 9, follows its head go, at 3.
    assertTrue(N.withDependent("case", N.form("to")).afterHead().matches(school));
    assertFalse(N.noDependents().matches(school));
    assertTrue(N.directlyAfter(N.form("to")).directlyBefore(N.pos("NN")).matches(school));
    // The index gives the tested node's place in the sequence: school is at 1 in "to school
    // today", not at 0 in "to school".
    assertTrue(N.inFormSequence(1, "to", "school", "today").matches(school));
    assertFalse(N.inFormSequence(0, "to", "school").matches(school));
    // He sits left of go and school right of it, so only the variant that includes the other side
    // of the head finds He as the previous sibling.
    assertFalse(N.withPrevSibling(N.form("he")).matches(school));
    assertTrue(N.withPrevSiblingIncludingOtherSide(N.form("he")).matches(school));
    // He's phrase lies under the root go, yet ROOT itself does not match He.
    assertTrue(N.inPhrase(NodePattern.ROOT).matches(he));
    // The phrase of school starts at its dependent "to".
    assertTrue(N.withPhraseStart(N.form("to")).matches(school));
    assertTrue(N.spaceBefore().noSpaceAfter().matches(node(tree, "today")));
    assertTrue(NodePattern.PUNCT.matches(node(tree, ".")));
    assertFalse(NodePattern.ROOT.matches(he));
    // A null node matches nothing.
    assertFalse(N.matches(null));
  }

  @Test
  void combinators() {
    Tree tree = tree();
    Node go = node(tree, "go"), school = node(tree, "school");
    assertTrue(NodePattern.or(N.form("x"), N.form("school")).matches(school));
    // An or with no alternatives matches nothing.
    assertFalse(NodePattern.or().matches(school));
    assertTrue(NodePattern.not(N.form("go")).matches(school));
    // go has the nsubj dependent He, so andNot rejects it.
    assertFalse(N.pos("VB").andNot(N.withDependent("nsubj")).matches(go));
    assertTrue(N.andOr(N.form("a"), N.form("go")).andNot(N.form("went")).matches(go));
    // a big or is looked up through the hint index and still finds its alternative
    NodePattern big = NodePattern.or(IntStream.range(0, 20).mapToObj(i -> N.form("w" + i)).toList().toArray(new NodePattern[0]));
    // school matches only through the pos-and-relation and case alternatives, and He through none,
    // so looking the or up by its hints must keep the alternatives that are not plain forms.
    NodePattern bigWithGo = NodePattern.or(big, N.lemma("go"), N.pos("NN").withHeadRelation("obl"), N.withDependent("case"),
                                           N.form("a"), N.form("b"), N.form("c"), N.form("d"));
    assertTrue(bigWithGo.matches(go));
    assertTrue(bigWithGo.matches(school));
    assertFalse(bigWithGo.matches(node(tree, "He")));
  }

  @Test
  void ruleWithMarksMessageAndFix() {
    Tree tree = tree();
    // markAs names the he-lemma dependent Subj for the message; $_ quotes the node the pattern
    // matched.
    NodePattern pattern = N.pos("VB").withDependent("nsubj", N.lemma("he").markAs("Subj"))
      .message("'$Subj' needs '$_' with -es")
      .correct(NodeCorrector.replace("goes"));
    MatchingResult result = rule("AGREEMENT", pattern).match(tree);
    assertEquals(1, result.matches.size());
    RuleMatch match = result.matches.get(0);
    assertEquals("'He' needs 'go' with -es", match.message());
    // The reported range 3..5 is go, the matched node, not the marked subject.
    assertEquals(List.of(new ai.grazie.rules.tree.TextRange(3, 5)), match.reportedRanges());
    assertEquals("He goes to school today.", match.result().calcCorrectionChanges().get(0).perform(tree.text()));
    assertEquals("ProblemFix(Change(range=[3, 5), replacement=goes))",
                 match.problemFixes().get(0).toString());

    // Replacing with the empty string also drops the space before today, giving "school." rather
    // than "school .".
    NodeMatch removal = N.form("today").correct(NodeCorrector.replace("")).match(node(tree, "today"));
    assertEquals("He go to school.", removal.calcCorrectionChanges().get(0).perform(tree.text()));
  }

  @Test
  void traceAndCrazyParsesPreventMatches() {
    Tree tree = tree();
    // The traced part of andNot matches, so the rule reports nothing and lists the match as
    // overridden by "trace has obl".
    MatchingResult traced = rule("TRACED", N.pos("VB").andNot(N.withDependent("obl").trace("has obl")).message("Verb without obl")).match(tree);
    assertTrue(traced.matches.isEmpty());
    assertEquals("trace has obl", traced.overridden.get(0).overriddenBy());
    // Without a rule around it, the same pattern simply returns null for go, which has the obl
    // dependent school.
    assertNull(N.pos("VB").andNot(N.withDependent("obl")).match(node(tree, "go")));

    NodePattern todayPattern = N.form("today").message("Today here");
    // Nothing asks for crazy-parse handling, yet the match on today is overridden, because
    // support's detector flags today as obl:tmod.
    MatchingResult honoring = rule("CRAZY", todayPattern).match(tree);
    assertTrue(honoring.matches.isEmpty());
    assertEquals("crazy-parse today as a modifier", honoring.overridden.get(0).overriddenBy());
    // ignoreCrazyParses lets the same match through.
    assertEquals(1, rule("CRAZY", todayPattern).ignoreCrazyParses().match(tree).matches.size());
  }

  /** A matched form sequence touches each of its nodes, as N touches its own: reported whole, and crazy wherever one is. */
  @Test
  void formSequenceTouchesItsNodes() {
    Tree tree = tree();
    RuleMatch sequence = rule("SEQ", N.inFormSequence(1, "to", "school").reportEverythingTouched().message("Destination")
                                      .correct(NodeCorrector.replace("college"))).match(tree).matches.get(0);
    // reportEverythingTouched reports "to school" as one range 6..15 instead of school alone at
    // 9..15.
    assertEquals(List.of(new ai.grazie.rules.tree.TextRange(6, 15)), sequence.reportedRanges());
    // the anchor stays on the node the pattern is matched on
    assertEquals("school", sequence.result().anchor().form());
    // The fix still replaces only the anchor, school.
    assertEquals("He go to college today.", sequence.result().calcCorrectionChanges().get(0).perform(tree.text()));
    // with a range of indices, the first one where the sequence matches gives the touched nodes
    assertEquals(List.of(new ai.grazie.rules.tree.TextRange(6, 15)),
                 N.inFormSequence(0, 1, "to", "school").reportEverythingTouched().match(node(tree, "school")).reportedRanges());
    // "today" is a crazy parse, so a sequence through it is prevented
    MatchingResult crazy = rule("CRAZY_SEQ", N.inFormSequence(0, "school", "today").message("School today")).match(tree);
    assertTrue(crazy.matches.isEmpty());
    assertEquals("crazy-parse today as a modifier", crazy.overridden.get(0).overriddenBy());
  }

  @Test
  void flatTreesForUnparsedSentences() {
    // With no arcs the tree is flat, and the pattern asks for the FLAT_DEP relation that such a
    // tree gives its words.
    Tree unparsed = support.buildTree("He go to school today.", List.of());
    NodePattern pattern = N.inFlatTree().form("school").withHeadRelation(HeadRelations.FLAT_DEP).directlyAfter(N.form("to")).message("School");
    // Without enableInFlatTrees a rule skips flat trees, so the same pattern finds nothing.
    assertTrue(rule("NOT_FLAT", pattern).match(unparsed).isEmpty());
    Rule.PatternRule flatRule = rule("FLAT", pattern).enableInFlatTrees();
    assertEquals("school", flatRule.match(unparsed).matches.get(0).result().anchor().form());
    // RuleSet honours the same flag.
    assertEquals(1, new RuleSet(List.of(flatRule)).match(List.of(unparsed)).matches.size());
    // inFlatTree does not hold on the parsed tree.
    assertFalse(N.inFlatTree().matches(node(tree(), "school")));
  }

  @Test
  void cloudTreeWithNamedEntities() {
    // The tree answer gives Anna as nsubj of sleeps, and the NER answer puts a PERSON span over
    // 0..4, which labels Anna.
    Tree tree = support.buildTree(
      new cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree("Anna sleeps", List.of(
        new cloud.jetbrains.sdk.ml.tree.client.model.Node(new cloud.jetbrains.sdk.ml.tree.client.model.TextRange(0, 4), "1", "2", "nsubj"),
        new cloud.jetbrains.sdk.ml.tree.client.model.Node(new cloud.jetbrains.sdk.ml.tree.client.model.TextRange(5, 11), "2", "0", "root")),
        new cloud.jetbrains.sdk.ml.tree.client.model.ConfidenceMetrics(1.0, 1.0)),
      new cloud.jetbrains.sdk.ml.ner.client.model.SentenceWithNERAnnotations("Anna sleeps", List.of(
        new cloud.jetbrains.sdk.ml.ner.client.model.Annotation(new cloud.jetbrains.sdk.ml.ner.client.model.Range(0, 4), "PERSON"))),
      null);
    assertTrue(N.label("PERSON").withHead("nsubj", N.form("sleeps")).matches(tree.nodes().get(0)));
    // Only the node under the span gets the label.
    assertFalse(N.label("PERSON").matches(tree.nodes().get(1)));
  }

  @Test
  void extendSelectionGrowsOverPhrases() {
    // Selecting school, 9..15, grows first to its phrase "to school", 6..15, then to the whole
    // sentence, 0..22.
    assertEquals(List.of(new ai.grazie.rules.tree.TextRange(6, 15), new ai.grazie.rules.tree.TextRange(0, 22)),
                 new Selectioner().calcExtendSelectionRanges(tree(), 9, 15));
  }

  @Test
  void hintedAndNonHintedRulesGiveTheSameMatches() {
    Tree tree = tree();
    List<Rule.PatternRule> rules = List.of(
      rule("A", N.form("school|house").message("A place")),
      rule("B", N.withHeadRelation("nsubj").message("A subject")),
      rule("C", N.pos("NN").withDependent("case", N.form("to")).message("A destination")),
      rule("D", N.inSentenceWith(N.lemma("go")).pos("PUNCT").message("A dot")),
      rule("E", N.lemma("school").withSubstringHint("hoo").message("A school")),
      rule("F", N.pos("VB").message("A verb")));
    // Rule A's form alternatives give it a hint that does not allow everything, so the set's hint
    // path is really exercised.
    assertFalse(rules.get(0).pattern().hint.allowsEverything());
    // The rule set must give the same rule and anchor pairs, in the same order, as matching each
    // rule on its own.
    List<String> viaSet = new RuleSet(rules).matchSeparately(List.of(tree))
      .flatMap(im -> im.match().matches.stream()).map(m -> m.rule().id + ":" + m.result().anchor().form()).toList();
    List<String> oneByOne = rules.stream().flatMap(r -> r.match(List.of(tree)).matches.stream()).map(m -> m.rule().id + ":" + m.result().anchor().form())
      .toList();
    // D reports the period because the sentence contains lemma go, and E's substring hint "hoo"
    // occurs in school.
    assertEquals(List.of("A:school", "B:He", "C:school", "D:.", "E:school", "F:go"), oneByOne);
    assertEquals(oneByOne, viaSet);
  }
}
