/*
 * Drives the Russian toolkit from sentences to rule matches and checks the corrected sentences the
 * rules propose. Trees come from three sources: the head-rules parser wrapped as the cloud parser,
 * the flat parser, and tree(), which turns hand-written arcs into nodes for RussianTreeSupport to
 * build and tag. fixes() runs the published rule set on one tree and applies every correction of
 * one rule to the tree's text, so the assertions compare whole sentences. The language, tree
 * support and rule set are static and shared by all tests.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.settings.RuleSetting;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import stubs.parser.RussianHeadRulesParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Russian toolkit from a text to rule matches: trees from the head-rules parser handed in as the cloud parser,
 * flat trees, and rule branches on trees built from hand-made dependency arcs, tagged by LanguageTool.
 */
class RussianRulesTest {
  private static final org.languagetool.Language russian = Languages.getLanguageForShortCode("ru");
  private static final RussianTreeSupport support = new RussianTreeSupport(russian);
  /**
   * Holds the toolkit's published rules; every test except toolkitMatchesParsedText matches
   * against this set.
   */
  private static final RuleSet rules = new RuleSet(RussianToolkit.INSTANCE.publishedRules());

  /** Arcs as "form head relation", heads 1-based, 0 for the root. */
  private static Tree tree(String text, String... arcs) {
    List<SentenceWithTreeDependencies.Node> nodes = new ArrayList<>();
    // Search start for the next form; moving it past each found form makes repeated forms map to
    // successive occurrences in the text.
    int offset = 0;
    for (int i = 0; i < arcs.length; i++) {
      // Parts are split on single spaces, so a form can't contain a space.
      String[] parts = arcs[i].split(" ");
      offset = text.indexOf(parts[0], offset);
      // Node ids are 1-based positions as strings, matching the head numbers in the arcs; for "Мы
      // читаем новую книгу." the first two nodes get the ranges 0..2 and 3..9.
      nodes.add(new SentenceWithTreeDependencies.Node(String.valueOf(i + 1), parts[1], parts[2], new TextRange(offset, offset + parts[0].length())));
      offset += parts[0].length();
    }
    return support.buildTree(text, nodes);
  }

  private static List<String> fixes(String ruleId, Tree tree) {
    MatchingResult result = rules.match(List.of(tree));
    // Every match of the rule contributes every one of its correction changes, each applied on its
    // own to the original text, so a rule offering two variants yields two whole sentences.
    return result.matches.stream().filter(m -> m.rule().id.equals(ruleId))
      .flatMap(m -> m.result().calcCorrectionChanges().stream().map(c -> c.perform(tree.text()))).toList();
  }

  private static Node node(Tree tree, String form) {
    // Takes the first node with that form and throws NoSuchElementException when there is none.
    return tree.nodes().stream().filter(n -> n.form().equals(form)).findFirst().orElseThrow();
  }

  @Test
  void toolkitMatchesParsedText() {
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.RUSSIAN);
    // forLanguage hands back the shared toolkit instance itself.
    assertSame(RussianToolkit.INSTANCE, toolkit);
    BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, new RussianHeadRulesParser(russian));
    MatchingResult result = new RuleSet(toolkit.publishedRules()).match(parser.parseTokenized("Я купил красивый машину."));
    RuleMatch match = result.matches.stream().filter(m -> m.rule().id.equals("Grammar.AGREEMENT")).findFirst().orElseThrow();
    // anyMatch, because the agreement match may offer other corrections besides the feminine
    // adjective.
    assertTrue(match.result().calcCorrectionChanges().stream().anyMatch(c -> c.perform("Я купил красивый машину.").equals("Я купил красивую машину.")));
  }

  @Test
  void flatTreesRunTheFlatCapableRules() {
    BatchTreeParser flat = BatchTreeParser.flat(support);
    MatchingResult result = rules.match(flat.parseTokenized("Это же замОк."));
    // The flat parse has no dependencies, so only rules that work without them can fire; here
    // exactly one does.
    assertEquals(List.of("Typography.ACCENT_MARK"), result.matches.stream().map(m -> m.rule().id).toList());
    // An empty text yields no matches instead of failing.
    assertTrue(rules.match(flat.parseTokenized("")).matches.isEmpty());
    RuleMatch multiWord = rules.match(flat.parseTokenized("Они приехали из Санктпетербурга.")).matches.getFirst();
    assertEquals("Spelling.MULTI_WORD", multiWord.rule().id);
    // The correction joins the two parts with a hyphen and keeps the rest of the sentence.
    assertEquals("Они приехали из Санкт-Петербурга.", multiWord.result().calcCorrectionChanges().getFirst().perform("Они приехали из Санктпетербурга."));
  }

  @Test
  void settingsNameRegisteredRules() {
    // Only the first IDE settings group is read; the cast throws if any of its settings is not a
    // RuleSetting.
    List<RuleSetting> settings = RussianToolkit.INSTANCE.getSettings(RuleClient.IDE).getFirst().settings().stream().map(RuleSetting.class::cast).toList();
    assertTrue(settings.stream().allMatch(s -> s.rule != null));
    assertEquals("Typography.HYPHEN_TO_DASH", settings.getFirst().rule.id);
    // The only fix replaces the spaced hyphen with a dash and leaves the other words unchanged.
    assertEquals(List.of("Дефис и тире — это разные знаки."),
                 fixes("Typography.HYPHEN_TO_DASH", tree("Дефис и тире - это разные знаки.",
                   "Дефис 6 nsubj", "и 3 cc", "тире 1 conj", "- 6 punct", "это 6 cop", "разные 7 amod", "знаки 0 root", ". 7 punct")));
  }

  @Test
  void highlightingAndStructure() {
    Tree tree = tree("Мы читаем новую книгу.", "Мы 2 nsubj", "читаем 0 root", "новую 4 amod", "книгу 2 obj", ". 2 punct");
    assertEquals(PosHighlighting.VERB, RussianToolkit.INSTANCE.posHighlight(node(tree, "читаем")));
    assertEquals(PosHighlighting.ADJECTIVE, RussianToolkit.INSTANCE.posHighlight(node(tree, "новую")));
    assertEquals(PosHighlighting.NOUN, RussianToolkit.INSTANCE.posHighlight(node(tree, "книгу")));
    // Punctuation gets no highlighting, signalled by null.
    assertNull(RussianToolkit.INSTANCE.posHighlight(node(tree, ".")));
    assertNotNull(RussianToolkit.INSTANCE.getStructuralWrapper());
    assertTrue(RussianTreePatterns.clause.matches(node(tree, "читаем")));
    // The full stop counts as a comma or a stronger separator.
    assertTrue(RussianTreePatterns.commaOrStronger.matches(node(tree, ".")));
  }

  @Test
  void weekdayThatDoesNotFitTheDate() {
    // The weekday hangs on the verb, the day number is an apposition to the weekday, and month and
    // year hang below the number.
    Tree tree = tree("Встретимся в понедельник, 17 декабря 2026 года.",
      "Встретимся 0 root", "в 3 case", "понедельник 1 obl", ", 5 punct", "17 3 appos", "декабря 5 nmod", "2026 8 nummod", "года 6 nmod", ". 1 punct");
    List<String> fixes = new ArrayList<>();
    // forceToday fixes the current date only while the lambda runs, so matching and collecting the
    // fixes must happen inside it.
    DateChecker.forceToday(LocalDate.of(2026, 12, 1), () -> fixes.addAll(fixes("Semantics.ABSOLUTE_DATE_ISSUES", tree)));
    // Here the fix keeps the date and changes the weekday to the one the date falls on.
    assertTrue(fixes.contains("Встретимся в четверг, 17 декабря 2026 года."), fixes.toString());

    // the closest date on the weekday written may be the last of the month
    Tree lastDay = tree("Встретимся в четверг, 30 декабря 2026 года.",
      "Встретимся 0 root", "в 3 case", "четверг 1 obl", ", 5 punct", "30 3 appos", "декабря 5 nmod", "2026 8 nummod", "года 6 nmod", ". 1 punct");
    List<String> lastDayFixes = new ArrayList<>();
    DateChecker.forceToday(LocalDate.of(2026, 12, 1), () -> lastDayFixes.addAll(fixes("Semantics.ABSOLUTE_DATE_ISSUES", lastDay)));
    // Here the fix keeps the weekday and moves the day number instead.
    assertTrue(lastDayFixes.contains("Встретимся в четверг, 31 декабря 2026 года."), lastDayFixes.toString());
  }

  @Test
  void valencesGiveArgumentCases() {
    Tree tree = tree("Я помогаю другу.", "Я 2 nsubj", "помогаю 0 root", "другу 2 iobj", ". 2 punct");
    // The verb's valences give dative and nominative cases for its arguments.
    assertEquals(Set.of(Case.D, Case.Nom), Case.getArgumentCases(node(tree, "помогаю")));
    // A verb without known valences yields null, not an empty set.
    assertNull(Case.getArgumentCases(node(tree("Я спою.", "Я 2 nsubj", "спою 0 root", ". 2 punct"), "спою")));
  }

  @Test
  void agreementBranches() {
    // subject and verb: person and number, and the genders of "я"
    assertTrue(fixes("Grammar.AGREEMENT", tree("Мы идёт домой.", "Мы 2 nsubj", "идёт 0 root", "домой 2 advmod", ". 2 punct"))
                 .contains("Мы идём домой."));
    // "я" carries no gender, so both the masculine and the feminine verb form are offered.
    assertTrue(fixes("Grammar.AGREEMENT", tree("Я пошло домой.", "Я 2 nsubj", "пошло 0 root", "домой 2 advmod", ". 2 punct"))
                 .containsAll(List.of("Я пошёл домой.", "Я пошла домой.")));
    // adjective and noun: the noun keeps its gender
    assertEquals(List.of("Я вижу красивый дом."),
                 fixes("Grammar.AGREEMENT", tree("Я вижу красивую дом.", "Я 2 nsubj", "вижу 0 root", "красивую 4 amod", "дом 2 obj", ". 2 punct")));
    // plural by conjunction, a numeral phrase with a singular verb, a profession noun in the feminine
    assertEquals(List.of(), fixes("Grammar.AGREEMENT", tree("Брат и сестра пришли.", "Брат 4 nsubj", "и 3 cc", "сестра 1 conj", "пришли 0 root", ". 4 punct")));
    // A subject counted by a nummod:gov numeral takes the neuter singular verb without a report.
    assertEquals(List.of(), fixes("Grammar.AGREEMENT", tree("Пришло пять студентов.", "Пришло 0 root", "пять 3 nummod:gov", "студентов 1 nsubj", ". 1 punct")));
    assertEquals(List.of(), fixes("Grammar.AGREEMENT", tree("Врач пришла.", "Врач 2 nsubj", "пришла 0 root", ". 2 punct")));
    // "она" is feminine by its lemma, though LanguageTool also tags it without a gender
    assertEquals(List.of("Она пошла домой."), fixes("Grammar.AGREEMENT", tree("Она пошёл домой.", "Она 2 nsubj", "пошёл 0 root", "домой 2 advmod", ". 2 punct")));
  }

  @Test
  void crazyParseHoldsMatchesBack() {
    // Two nsubj dependents on "идёт" make the parse implausible.
    MatchingResult result = rules.match(List.of(tree("Мы и он идёт.", "Мы 4 nsubj", "и 3 cc", "он 4 nsubj", "идёт 0 root", ". 4 punct")));
    assertTrue(result.matches.stream().noneMatch(m -> m.rule().id.equals("Grammar.AGREEMENT")));
    // The held-back match is listed in overridden with the reason string instead of being dropped
    // without trace.
    assertTrue(result.overridden.stream().anyMatch(o -> o.overriddenBy().equals("crazy-parse Several dependents of the same type")),
               result.overridden.toString());
  }

  @Test
  void onlyTheUnclosedBracketIsReported() {
    String text = "Мы (и он) пришли, а (они нет.";
    BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, new RussianHeadRulesParser(russian));
    // The closed pair "(и он)" gives no report; the reported range covers the unclosed bracket
    // together with the word after it.
    assertEquals(List.of("(они"), rules.match(parser.parseTokenized(text)).matches.stream()
      .filter(m -> m.rule().id.equals("Punctuation.FORMATTING_ISSUES"))
      .map(m -> text.substring(m.reportedRanges().getFirst().start(), m.reportedRanges().getFirst().end())).toList());
  }

  @Test
  void particleWrittenApart() {
    // The fix joins the particle to the pronoun with a hyphen.
    assertTrue(fixes("Grammar.PARTICLE_SEPARATION", tree("Кто то пришёл.", "Кто 3 nsubj", "то 1 advmod", "пришёл 0 root", ". 3 punct"))
                 .contains("Кто-то пришёл."));
  }
}
