/*
 * Checks the published Ukrainian rules through a RuleSet built once, on trees from
 * UkrainianHeadRulesParser, on flat trees and on hand-written arcs. tree turns "form head
 * relation" strings into nodes whose offsets are found left to right in the text. matches runs
 * checkAsDocument on a list of trees, and describe renders each match and consistency match as id,
 * reported text and replacements. Other tests cover the toolkit's rules and settings, LanguageTool
 * tagging, synthesis and spelling through UkrainianTreeSupport, a small Hunspell list put in place
 * of the default, and the crazy-parse check.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.settings.RuleSetting;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.hunspell.HunspellWordList;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import cloud.jetbrains.sdk.ml.tree.client.model.ConfidenceMetrics;
import cloud.jetbrains.sdk.ml.tree.client.model.Node;
import cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree;
import cloud.jetbrains.sdk.ml.tree.client.model.TextRange;

import stubs.parser.UkrainianHeadRulesParser;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.languagetool.language.Ukrainian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Ukrainian rules: the toolkit's rules and settings, texts checked on the trees of a parser handed in and on
 * flat trees, LanguageTool's Ukrainian tagging, synthesis and spelling, and rule branches on hand-made trees.
 */
class UkrainianRulesTest {
  private static final UkrainianTreeSupport support = new UkrainianTreeSupport(new Ukrainian());
  /**
   * Built once from the published rules and shared by every test.
   */
  private static final RuleSet rules = new RuleSet(LanguageToolkit.forLanguage(Language.UKRAINIAN).publishedRules());

  /** A tree from arcs written "form head relation", heads counted from 1. */
  private static Tree tree(String text, String... arcs) {
    List<SentenceWithTreeDependencies.Node> nodes = new ArrayList<>();
    int offset = 0;
    for (int i = 0; i < arcs.length; i++) {
      // Splitting on single spaces means a form can contain no space.
      String[] arc = arcs[i].split(" ");
      // Forms must be listed in text order; each is searched after the previous one, so a repeated
      // form gets its own offset.
      offset = text.indexOf(arc[0], offset);
      nodes.add(new SentenceWithTreeDependencies.Node(String.valueOf(i + 1), arc[1], arc[2], new ai.grazie.text.TextRange(offset, offset + arc[0].length())));
      offset += arc[0].length();
    }
    return support.buildTree(text, nodes);
  }

  /** Each match as "rule id: reported text → replacements". */
  private static List<String> matches(List<Tree> trees) {
    // An empty list gets empty text instead of failing on getFirst.
    String text = trees.isEmpty() ? "" : trees.getFirst().fullText();
    MatchingResult result = rules.checkAsDocument(trees);
    // Consistency matches are appended after the ordinary matches.
    return StreamEx.of(result.matches).append(result.consistencyMatches).map(m -> describe(m, text)).toList();
  }

  /** Matches on one hand-made tree. */
  private static List<String> matches(String text, String... arcs) {
    return matches(List.of(tree(text, arcs)));
  }

  private static String describe(RuleMatch match, String text) {
    // Only the first reported range is shown; for "Вона іде" it spans two words.
    var range = match.reportedRanges().getFirst();
    var replacements = match.singleRangeReplacements(text);
    // "?" stands for a match whose replacements are not given as a single range; getSecond holds
    // the replacement list.
    return match.rule().id + ": " + text.substring(range.start(), range.end()) + " → " + (replacements == null ? "?" : replacements.getSecond());
  }

  @Test
  void toolkitRulesAndSettings() {
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.UKRAINIAN);
    // forLanguage returns the shared UkrainianToolkit instance.
    assertSame(UkrainianToolkit.INSTANCE, toolkit);
    List<String> ids = toolkit.publishedRules().stream().map(r -> r.id).toList();
    // Rule ids are unique: the set of ids is as large as the list.
    assertEquals(ids.size(), new HashSet<>(ids).size());
    assertTrue(ids.containsAll(List.of("Style.EUPHONY", "Style.PLEONASM", "Spelling.WORD_SEPARATION", "Typography.HYPHEN_TO_DASH")));

    // The Web client sees two groups; for the IDE client the last group is the style group, whose
    // first setting is the capitalization rule.
    assertEquals(List.of("Пунктуація", "Читабельність"), toolkit.getSettings(RuleClient.Web).stream().map(SettingGroup::displayName).toList());
    SettingGroup style = toolkit.getSettings(RuleClient.IDE).getLast();
    assertEquals("Стиль", style.displayName());
    assertEquals("Style.SENTENCE_CAPITALIZATION", ((RuleSetting) style.settings().getFirst()).rule.id);
    // every setting names a published rule
    assertTrue(toolkit.getSettings(RuleClient.IDE).stream().flatMap(g -> g.settings().stream()).allMatch(st -> ((RuleSetting) st).rule != null));
  }

  @Test
  void textsCheckedOnTreesOfTheParserHandedIn() {
    BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, new UkrainianHeadRulesParser(support));
    assertEquals(List.of("Style.EUPHONY: Вона іде → [Вона йде]", "Grammar.GOVERNMENT: головна → [головний]"),
                 matches(parser.parseTokenized("Вона іде додому. Можливі також головна біль та лихоманка.")));
    // Empty text gives no matches.
    assertEquals(List.of(), matches(parser.parseTokenized("")));
    // two verbs of a clause («могли … говорити») do not hang on each other, so climbing their heads ends at the root
    assertEquals(List.of("Style.VYBACHAYUS: Вибачаюсь → [Перепрошую, Вибачте мені, Пробачте, Даруйте]"),
                 assertTimeoutPreemptively(Duration.ofSeconds(60), () -> matches(parser.parseTokenized("Вибачаюсь, чи могли б ви говорити тихіше?"))));

    // the form the cloud parser answers in
    int[] checked = {0};
    // The callback passed last leaves checked at 1 after building and checking, so it runs once;
    // the array lets the lambda change the count.
    Tree cloud = support.buildTree(new SentenceWithTree("Вона іде.", List.of(
      new Node(new TextRange(0, 4), "1", "2", "nsubj"), new Node(new TextRange(5, 8), "2", "0", "root"),
      new Node(new TextRange(8, 9), "3", "2", "punct")), new ConfidenceMetrics(1, 1)), null, () -> checked[0]++);
    // The cloud-shaped tree gives the same EUPHONY match as the parsed text.
    assertEquals(List.of("Style.EUPHONY: Вона іде → [Вона йде]"), matches(List.of(cloud)));
    assertEquals(1, checked[0]);
  }

  @Test
  void flatTreesRunTheRulesThatNeedNoArcs() {
    // Flat trees have no arcs, so the amod-based GOVERNMENT match of the parsed run is absent and
    // only MULTI_WORD remains.
    List<Tree> trees = BatchTreeParser.flat(support).parseTokenized("Я з Іванофранківська. Можливі також головна біль та лихоманка.");
    assertEquals(List.of("Spelling.MULTI_WORD: Іванофранківська → [Івано-Франківська]"), matches(trees));
  }

  @Test
  void taggingSynthesisAndSpelling() {
    Tree tree = tree("Сім’я пішла.", "Сім’я 2 nsubj", "пішла 0 root", ". 2 punct");
    assertTrue(tree.nodes().getFirst().hasPos("noun.*"));
    // The first pattern selects the reading, and its group $1 carries the rest of the tag into the
    // target tag.
    assertEquals(List.of("сім’ї"), support.inflectNode(tree.nodes().getFirst(), "noun:inanim:f:v_naz(.*)", "noun:inanim:f:v_rod$1"));
    // The lemma is passed again as the form.
    assertEquals(List.of("намагався"), support.synthesize("намагатися", "намагатися", "verb:rev:imperf:inf", "verb:rev:imperf:past:m"));
    assertTrue(support.isAcceptedBySpellchecker("Львові"));
    assertFalse(support.isAcceptedBySpellchecker("Лвові"));

    // A one-word Hunspell list replaces the default spellchecker: мова is known and Львові is now
    // rejected, and similarWords finds мова for мов.
    var words = HunspellWordList.Companion.load("SET UTF-8\nTRY а\n", "1\nмова\n");
    UkrainianTreeSupport withList = new UkrainianTreeSupport(new Ukrainian(), () -> words);
    assertTrue(withList.isAcceptedBySpellchecker("мова"));
    assertFalse(withList.isAcceptedBySpellchecker("Львові"));
    assertEquals(List.of("мова"), withList.similarWords("мов"));
  }

  @Test
  void arcsDecideGovernmentAndPleonasm() {
    // an adjective agrees with the noun it is amod of
    String text = "Можливі також головна біль та лихоманка.";
    // головна hangs on біль (4) as amod, so GOVERNMENT checks it against біль and suggests
    // головний.
    assertEquals(List.of("Grammar.GOVERNMENT: головна → [головний]"), matches(text, "Можливі 4 amod", "також 4 advmod", "головна 4 amod",
                                                                             "біль 0 root", "та 6 cc", "лихоманка 4 conj", ". 4 punct"));
    // Hung on лихоманка (6) instead, the same form agrees and nothing is reported.
    assertEquals(List.of(), matches(text, "Можливі 4 amod", "також 4 advmod", "головна 6 amod", "біль 0 root", "та 6 cc", "лихоманка 4 conj",
                                    ". 4 punct"));
    // вільна is amod of вакансія, which makes it the redundant attribute.
    assertEquals(List.of("Style.PLEONASM: вільна вакансія → [вакансія]"),
                 matches("Є вільна вакансія.", "Є 0 root", "вільна 3 amod", "вакансія 1 nsubj", ". 1 punct"));
    // "вільна" is redundant only as an attribute, not as the predicate
    assertEquals(List.of(), matches("Вакансія вільна.", "Вакансія 2 nsubj", "вільна 0 root", ". 2 punct"));
  }

  @Test
  void fixesRewriteTheRightWords() {
    // an inflected fused direction is split after its first part
    assertEquals(List.of("Spelling.WORD_SEPARATION: південносхідного → [південно-східного]"),
                 matches("Вітер дув з південносхідного боку.", "Вітер 2 nsubj", "дув 0 root", "з 5 case", "південносхідного 5 amod",
                         "боку 2 obl", ". 2 punct"));
    // назад hangs on the verb as advmod and is rewritten тому, and the reported text also covers
    // кілька років.
    assertEquals(List.of("Style.PLEONASM: кілька років назад → [кілька років тому]"),
                 matches("Це було кілька років назад.", "Це 2 nsubj", "було 0 root", "кілька 4 nummod", "років 2 obl", "назад 2 advmod",
                         ". 2 punct"));
    // «з себе» before the verb
    assertEquals(List.of("Style.RUSSIAN_CALQUE: з себе представляє → [собою являє]"),
                 matches("Що він з себе представляє?", "Що 5 obj", "він 5 nsubj", "з 4 case", "себе 5 obl", "представляє 0 root", "? 5 punct"));
  }

  @Test
  void euphonyBranches() {
    // After the vowel of була and before the single consonant of місті, у is reported and в
    // suggested.
    assertEquals(List.of("Style.EUPHONY: була у місті → [була в місті]"),
                 matches("Вона була у місті.", "Вона 2 nsubj", "була 0 root", "у 4 case", "місті 2 obl", ". 2 punct"));
    // but "у" stays before two consonants
    assertEquals(List.of(), matches("Вона була у школі.", "Вона 2 nsubj", "була 0 root", "у 4 case", "школі 2 obl", ". 2 punct"));
    // з before сестрою becomes із.
    assertEquals(List.of("Style.EUPHONY: з сестрою → [із сестрою]"),
                 matches("Він ішов з сестрою.", "Він 2 nsubj", "ішов 0 root", "з 4 case", "сестрою 2 obl", ". 2 punct"));
    // Inside the quotation marks nothing is reported.
    assertEquals(List.of(), matches("Він сказав «в Львові».", "Він 2 nsubj", "сказав 0 root", "« 5 punct", "в 5 case", "Львові 2 obl",
                                    "» 5 punct", ". 2 punct"));
  }

  @Test
  void crazyParsesDashesAndDates() {
    // a parse the detector distrusts yields no matches in its sentence
    MatchingResult crazy = rules.match(List.of(tree("Він жив в калідору.", "Він 2 nsubj", "жив 0 root", "в 4 case", "калідору 2 obl", ". 2 punct")));
    // The match in the distrusted sentence is removed and recorded as overridden by the
    // crazy-parse detector.
    assertEquals(List.of(), crazy.withoutMetadata().matches);
    assertEquals("crazy-parse no rod case", crazy.overridden.getFirst().overriddenBy());
    // a mark set by the rule is seen by the dependents it tests
    assertEquals(List.of("Punctuation.HYPHEN_VS_DASH: Ніч—це → [Ніч — це]"),
                 matches("Ніч—це світ мрій.", "Ніч 4 nsubj", "— 4 punct", "це 4 expl", "світ 0 root", "мрій 4 nmod", ". 4 punct"));
    // a date without a year is checked against the current one
    DateChecker.forceToday(LocalDate.of(2026, 12, 17), () -> assertEquals(
      List.of("Semantics.RELATIVE_DATE_ISSUES: п'ятниця, 17 → [четвер, 17, п'ятниця, 18]"),
      matches("Сьогодні п'ятниця, 17 грудня.", "Сьогодні 2 advmod", "п'ятниця 0 root", ", 4 punct", "17 2 appos", "грудня 4 nmod", ". 2 punct")));
  }
}
