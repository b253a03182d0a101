/*
 * Tests the English toolkit end to end. It covers the singleton and its settings, trees from the
 * local parser, the published rules on those trees, part-of-speech highlighting and selection, the
 * YAML style-guide sets, the speller and class-loading order. Two helpers render results. matches
 * parses text and shows each match as "id (reported text): replacements". corrected builds one
 * tree from "form~head~relation" tokens and shows each fix applied to the text. Both helpers leave
 * out rules whose id starts with "Style.PRONOUN_". The parser and rule set are static and shared
 * by every test.
 */
package ai.grazie.rules.en;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.vale.YamlBasedRule;
import ai.grazie.rules.vale.YamlRuleSet;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.language.English;

import static org.junit.jupiter.api.Assertions.*;

/** The English toolkit as the example joins it: local trees, the published rules, settings, helpers, style guides, speller. */
class EnglishToolkitTest {
  private static final LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.ENGLISH);
  /**
   * Trees come from the local parser through EnglishTreeSupport on LanguageTool's en-US language.
   * The localParse test checks that such trees are local and not flat.
   */
  private static final BatchTreeParser parser =
    TreeSupport.toTreesLocal(new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US")));
  /**
   * One RuleSet over all published rules, reused by every test and helper.
   */
  private static final RuleSet rules = new RuleSet(toolkit.publishedRules());

  /**
   * Takes the first tree only, so callers pass a single sentence.
   */
  private static Tree parse(String sentence) {
    return parser.parseTokenized(sentence).get(0);
  }

  /** Each match as "rule id (reported text): fixes". */
  private static List<String> matches(String text) {
    // Shows the text of the first reported range and, for each problem fix, the replacement of its
    // first change only. A match without fixes prints as "[]".
    return rules.match(parser.parseTokenized(text)).matches.stream()
      .filter(m -> !m.rule().id.startsWith("Style.PRONOUN_"))
      .map(m -> m.rule().id + " (" + m.reportedRanges().get(0).substring(text) + "): " + fixes(m)).toList();
  }

  private static List<String> fixes(RuleMatch match) {
    return match.problemFixes().stream().map(f -> f.getChanges().get(0).getReplacement()).toList();
  }

  @Test
  void toolkitAndSettings() {
    assertSame(EnglishToolkit.INSTANCE, toolkit);
    // getSettings maps the published rules by id, so it fails if two share one
    List<SettingGroup> groups = toolkit.getSettings(RuleClient.FullyCapable);
    // Group display names for the FullyCapable client, in the order the toolkit returns them.
    assertEquals(List.of("General", "Punctuation", "Typography", "Readability", "Formality", "Inclusivity"),
                 groups.stream().map(SettingGroup::displayName).toList());
    // The English variant is among the parameters the FullyCapable client can set.
    assertTrue(toolkit.allParameters(RuleClient.FullyCapable).contains(EnglishParameters.VARIANT));
    // The web rules for an unspecified text style include the article rule.
    assertTrue(toolkit.webRules(TextStyle.Unspecified).stream().anyMatch(r -> r.id.equals("Grammar.ARTICLE_ISSUES")));
  }

  @Test
  void localParse() {
    // In "She have a car.", node 1 "have" is the root, "She" is its single nsubj dependent, and
    // node 3 "car" hangs from it.
    Tree tree = parse("She have a car.");
    assertTrue(tree.isLocal());
    assertFalse(tree.isFlat());
    Node have = tree.nodes().get(1);
    assertEquals("root", have.headRelation());
    assertEquals("She", have.findSingleDependent("nsubj").form());
    assertEquals(have, tree.nodes().get(3).head());
  }

  /** A quote glued to the word before it closes the quoted word, even when the dot is glued to it. */
  @Test
  void singleQuotedWord() {
    // Nodes are 0 Click, 1 opening quote, 2 Save, 3 closing quote, 4 dot. Both quotes must hang
    // from "Save".
    Tree tree = parse("Click 'Save'.");
    assertEquals(List.of("Save", "Save"), List.of(tree.nodes().get(1).head().form(), tree.nodes().get(3).head().form()));
  }

  @Test
  void matchesWithFixes() {
    // The rule reports the verb, and the fix replaces it with "has".
    assertEquals(List.of("Grammar.SUBJECT_VERB_AGREEMENT (have): [has]"), matches("She have a car."));
    // The reported text includes the space after "an".
    assertEquals(List.of("Grammar.ARTICLE_ISSUES (an ): [a]"), matches("She is an university student."));
    // The impossible date is reported with no fix, which prints as [].
    assertEquals(List.of("Semantics.ABSOLUTE_DATE_ISSUES (February 30): []"), matches("We met on February 30, 2020."));
    assertEquals(List.of(), matches(""));
    // a form sequence is reported whole
    assertEquals(List.of("Style.WORDINESS (In order to): [T]"), matches("In order to win, we trained hard."));
    // Filters to Spelling rules and compares messages instead of fixes.
    assertEquals(List.of("'Of' does not typically follow 'could'"),
                 rules.match(parser.parseTokenized("I could of done it.")).matches.stream()
                   .filter(m -> m.rule().id.startsWith("Spelling.")).map(RuleMatch::message).toList());
  }

  /** "forties" is a decade like "fifties", and "20th" an ordinal like "5th". */
  @Test
  void decadesAndOrdinals() {
    // A decade written as a word needs an article, and the fix inserts "the " before it.
    assertEquals(List.of("Grammar.ARTICLE_ISSUES (forties): [the ]"), matches("He was born in forties."));
    // With its article present, "20th" is not reported.
    assertEquals(List.of(), matches("I committed on the 20th."));
  }

  /** 'tell' takes an object and a to-infinitive, never a gerund. */
  @Test
  void noGerundAfterTell() {
    // "told to wait" uses the to-infinitive, so no rule reports it.
    assertEquals(List.of(), matches("We were told to wait."));
  }

  /** Any English class may be the first one loaded: each in a class loader of its own, then the toolkit there. */
  @Test
  void classesLoadInAnyOrder() throws Exception {
    // Turns each class-path entry into a URL so that fresh loaders can find the same classes.
    List<URL> path = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(Path.of(entry).toUri().toURL());
    for (String first : List.of("EnglishCrazyParseDetector", "AgreementSet", "PassiveToActive")) {
      // The parent is the platform loader, which does not see the class path. So each fresh loader
      // defines its own copies, and static initialization starts from the named class.
      // try-with-resources closes the loader after each round.
      try (URLClassLoader fresh = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
        Class.forName("ai.grazie.rules.en." + first, true, fresh);
        // EnglishToolkit.INSTANCE must be non-null in a loader whose first English class was the
        // one named. The message says which class went first.
        assertNotNull(Class.forName(EnglishToolkit.class.getName(), true, fresh).getField("INSTANCE").get(null), first);
      }
    }
  }

  @Test
  void highlightingAndSelection() {
    Tree tree = parse("She plays the piano beautifully.");
    // Node 1 "plays" is highlighted as a verb, and node 3 "piano" as a noun.
    assertEquals(PosHighlighting.VERB, toolkit.posHighlight(tree.nodes().get(1)));
    assertEquals(PosHighlighting.NOUN, toolkit.posHighlight(tree.nodes().get(3)));
    // "piano", "the piano", then the sentence up to the dot
    List<TextRange> ranges = toolkit.selectioner().calcExtendSelectionRanges(tree, 14, 15);
    assertEquals(List.of("piano", "the piano"), ranges.subList(0, 2).stream().map(r -> r.substring("She plays the piano beautifully.")).toList());
  }

  @Test
  void styleGuideRules() {
    // Loads the YAML style-guide sets for LanguageTool's en-US language.
    List<YamlRuleSet> sets = toolkit.publishedYamlRules(new JLanguageTool(Languages.getLanguageForShortCode("en-US")));
    // The exact number of bundled sets, so adding or removing one changes this test.
    assertEquals(57, sets.size());
    YamlRuleSet wordiness = sets.stream().filter(r -> r.globalId().equals("Bundled.Yaml.En.Assorted_Style_Guides.Wordiness")).findFirst().orElseThrow();
    String text = "We did it in order to win.";
    // Only the first rule of the Wordiness set is checked. It finds "in order to" and suggests
    // "to".
    List<YamlBasedRule.RuleMatch> found = wordiness.rules().get(0).check(text);
    assertEquals(List.of("in order to"), found.stream().map(m -> text.substring(m.start(), m.end())).toList());
    assertEquals(List.of("to"), found.get(0).suggestions());
    // "login" is matched alone before " to", so replacing it keeps the space before "to".
    YamlRuleSet wordList = sets.stream().filter(r -> r.globalId().endsWith(".WordList")).findFirst().orElseThrow();
    String login = "Please login to the portal first.";
    assertEquals(List.of("login"), wordList.rules().get(0).check(login).stream().map(m -> login.substring(m.start(), m.end())).toList());
    // The English toolkit does not accept a German LanguageTool instance.
    assertThrows(IllegalArgumentException.class, () -> toolkit.publishedYamlRules(new JLanguageTool(Languages.getLanguageForShortCode("de-DE"))));

    // Tokens starting or ending with punctuation match: their files say "nonword: true".
    String[][] nonWord = {
      {"AMPM", "Meet at 5pm or at 7 p.m. today.", "5pm|7 p.m."},
      {"AMPM", "Meet at 9am. Or at 9a.m. today.", "9am|9a.m."},
      {"Ellipses", "Wait... what?", "..."},
      {"Foreign", "Use a tool, e.g. a hammer, i.e. a mallet, via the menu.", "e.g.|i.e.|via"},
      {"Gender", "Each user picks his/her file, and (s)he saves it.", "his/her|(s)he"},
      {"Latin", "Use a tool, e.g. a hammer.", "e.g."},
      {"Negative", "Set it to -5 degrees.", "-5"},
      {"OptionalPlurals", "Select the file(s) to open.", "file(s)"},
      {"Parens", "Use the tool (if you have it) now.", "(if you have it)"},
      {"Periods", "He lives in the U.S.A. now.", "U.S.A."},
      {"Semicolon", "Go home; rest.", ";"},
      {"SlashSpaces", "Answer yes / no.", "s / n"},
      {"Spacing", "It is here.  Then it goes.Then more.", "e.  T|s.T"},
      {"UseEnDashes", "It is good - really, or good--really.", "d - r|d--r"},
    };
    // Each row holds a set-name suffix, a text, and the expected matched texts joined by "|". The
    // set is found by an id ending in "." plus the name, and only its first rule is checked.
    for (String[] c : nonWord) {
      YamlRuleSet set = sets.stream().filter(r -> r.globalId().endsWith("." + c[0])).findFirst().orElseThrow();
      assertEquals(List.of(c[2].split("\\|")), set.rules().get(0).check(c[1]).stream().map(m -> c[1].substring(m.start(), m.end())).toList(), c[0]);
    }
  }

  @Test
  void speller() {
    // The boolean argument is passed as true in both checks. A real word is accepted, and a
    // misspelling is not.
    assertTrue(EnglishHunspell.isEnglishWord("house", true));
    assertFalse(EnglishHunspell.isEnglishWord("hoose", true));
    // The misspelling's suggestions include the intended word.
    assertTrue(EnglishHunspell.getSpellerSuggestions("hoose").contains("house"));
  }

  /** Per rule family, a sentence it must flag (with the text it reports) and one it must leave alone. */
  @Test
  void ruleFamilies() {
    // Each row holds a rule id, a sentence it must flag, the exact text it reports, and a
    // corrected sentence it must not flag.
    String[][] cases = {
      {"Grammar.SUBJECT_VERB_AGREEMENT", "He go to school every day.", "go", "He goes to school every day."},
      {"Grammar.ARTICLE_ISSUES", "I have an book.", "an book", "I have a book."},
      {"Grammar.GERUND_VS_INFINITIVE", "I look forward to see you.", "see", "I look forward to seeing you."},
      {"Grammar.PREPOSITION_ISSUES", "We discussed about the problem.", "discussed about", "We discussed the problem."},
      {"Grammar.WORD_SEPARATION", "He is a well known author.", "well known", "He is a well-known author."},
      {"Punctuation.EXCESSIVE_COMMA", "He said, that he was tired.", "said,", "He said that he was tired."},
      {"Punctuation.RELATIVE_CLAUSE_COMMA", "The car, that I bought is red.", ",", "The car that I bought is red."},
      {"Spelling.SIMILAR_WORD_CONFUSION", "I could of done it.", "could of", "I could have done it."},
      {"Semantics.ABSOLUTE_DATE_ISSUES", "The meeting is on April 31, 2025.", "April 31", "The meeting is on April 30, 2025."},
      {"Style.NOUN_VERB_GENDER_BIAS", "The chairman opened the meeting.", "chairman", "The chair opened the meeting."},
      {"Style.VERY_ABUSE", "It is very important.", "very important", "It is crucial."},
    };
    for (String[] c : cases) {
      // The prefix "id (text)" makes the reported text part of the check, not just the rule id.
      assertTrue(matches(c[1]).stream().anyMatch(m -> m.startsWith(c[0] + " (" + c[2] + ")")), c[1] + " " + matches(c[1]));
      // This is a prefix test on the id alone, so any rule whose id starts with the same text also
      // counts as a match.
      assertTrue(matches(c[3]).stream().noneMatch(m -> m.startsWith(c[0])), c[3] + " " + matches(c[3]));
    }
  }

  /**
   * Each match as "rule id: corrected texts", on a tree as the cloud parser gives it: each token is
   * "form~head~relation", heads counted from 1.
   */
  private static List<String> corrected(String tokens) {
    // Spaces join the tokens except before ".", "," or "?". So "They~2~nsubj study~0~root
    // maths~2~obj tomorrow~2~obl:tmod .~2~punct" gives "They study maths tomorrow.", with
    // "tomorrow" at 17–25 and the dot at 25–26.
    StringBuilder text = new StringBuilder();
    List<SentenceWithTreeDependencies.Node> arcs = new ArrayList<>();
    for (String token : tokens.split(" ")) {
      String[] parts = token.split("~");
      if (!text.isEmpty() && !parts[0].matches("[.,?]")) text.append(' ');
      int start = text.length();
      text.append(parts[0]);
      // Ids count from 1 in token order, and the head and relation are taken from the token as
      // written. The range is the span just appended to the text.
      arcs.add(new SentenceWithTreeDependencies.Node(String.valueOf(arcs.size() + 1), parts[1], parts[2], new ai.grazie.text.TextRange(start, text.length())));
    }
    // Builds the tree with the same support the local parser uses, so it goes through the same
    // tree construction.
    return rules.match(List.of(parser.support().buildTree(text.toString(), arcs))).matches.stream()
      .filter(m -> !m.rule().id.startsWith("Style.PRONOUN_"))
      .map(m -> m.rule().id + ": " + m.problemFixes().stream().map(f -> {
        StringBuilder fixed = new StringBuilder(text);
        List<ProblemFix.Part.Change> changes = new ArrayList<>(f.getChanges());
        // Changes are applied from last to first so that earlier offsets stay valid. This relies
        // on a fix's changes coming in text order without overlaps.
        for (int i = changes.size() - 1; i >= 0; i--) {
          fixed.replace(changes.get(i).getRange().getStart(), changes.get(i).getRange().getEndExclusive(), changes.get(i).getReplacement());
        }
        return fixed.toString();
      }).toList()).toList();
  }

  /** Tense and tag question fixes on parsed trees make grammatical sentences; a time like "two forty" is no plural. */
  @Test
  void fixesOnParsedTrees() {
    // The present perfect with a past year is rewritten as a simple past.
    assertEquals(List.of("Grammar.TENSE_ADVERBIALS: [The house was not sold in 2015.]"),
                 corrected("The~2~det house~6~nsubj:pass has~6~aux not~6~advmod been~6~aux:pass sold~0~root in~8~case 2015~6~obl .~6~punct"));
    // A future adverb with a present verb gives two future forms, in this order.
    assertEquals(List.of("Grammar.TENSE_ADVERBIALS: [They’re going to study maths tomorrow., They’ll study maths tomorrow.]"),
                 corrected("They~2~nsubj study~0~root maths~2~obj tomorrow~2~obl:tmod .~2~punct"));
    assertEquals(List.of("Grammar.TENSE_ADVERBIALS: [He won’t call me tomorrow.]"),
                 corrected("He~4~nsubj has~4~aux not~4~advmod called~0~root me~4~obj tomorrow~4~obl:tmod .~4~punct"));
    // A tag question after the clause is left alone.
    assertEquals(List.of(), corrected("She~3~nsubj can~3~aux swim~0~root ,~5~punct can~3~parataxis she~5~nsubj ?~3~punct"));
    // "two forty" reads as a time, not a plural, so nothing is reported.
    assertEquals(List.of(), corrected("We~2~nsubj met~0~root at~5~case two~5~nummod forty~2~obl .~2~punct"));
  }

  /** Number fixes keep ASCII digits under a default locale with digits of its own. */
  @Test
  void numberFixesUnderPersianLocale() {
    Locale saved = Locale.getDefault();
    // The default locale is JVM-wide, so it is saved first and restored in finally even when an
    // assertion fails.
    Locale.setDefault(Locale.forLanguageTag("fa"));
    try {
      // The fix groups the digits with a comma and keeps ASCII digits.
      assertEquals(List.of("Typography.NUMBER_FORMATTING (25000): [25,000]"), matches("There were 25000 people."));
      // A RuleSet with only the large-number rule, so no other rule adds fixes to the list.
      RuleSet large = new RuleSet(toolkit.publishedRules().stream().filter(r -> r.id.equals("Style.SPELLING_OUT_LARGE_NUMBERS")).toList());
      assertEquals(List.of(List.of("2.5 million")),
                   large.match(parser.parseTokenized("He inherited 2500000 dollars.")).matches.stream().map(EnglishToolkitTest::fixes).toList());
    } finally {
      Locale.setDefault(saved);
    }
  }
}
