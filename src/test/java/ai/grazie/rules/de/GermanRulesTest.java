/*
 * Runs the German toolkit's published rules on German sentences and checks rule ids, messages and
 * corrected texts. Trees come from three sources: support.buildTree on arcs written by hand as
 * "form:head:relation", the parser field, and BatchTreeParser.flat for trees without dependencies.
 * The parser field answers each sentence from the ARCS table through toTreesFromCloud. The arcs
 * helper locates each form in the text from left to right. So every ARCS key, and every text given
 * with a spec, must contain the listed forms in that order.
 */
package ai.grazie.rules.de;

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
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * German text → rule matches, on trees from hand-made dependency arcs (the parser a caller would hand in) and on
 * flat trees.
 */
class GermanRulesTest {
  /**
   * German tree support on LanguageTool's de-DE language. Every hand-made tree in this class is
   * built through it, and the parser field wraps it too.
   */
  private static final GermanTreeSupport support = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"));
  /**
   * The first test checks that this is the GermanToolkit singleton.
   */
  private static final LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.GERMAN);

  /** sentence → its arcs, one "form:head:relation" per token, heads counted from 1, 0 for the root */
  private static final Map<String, String> ARCS = Map.of(
    "Ich weiß dass er kommt.", "Ich:2:nsubj weiß:0:root dass:5:mark er:5:nsubj kommt:2:ccomp .:2:punct",
    "Ich weiß, dass er kommt.", "Ich:2:nsubj weiß:0:root ,:6:punct dass:6:mark er:6:nsubj kommt:2:ccomp .:2:punct",
    "Er hat die Fähigkeit, zu schwimmen zu können.",
    "Er:2:nsubj hat:0:root die:4:det Fähigkeit:2:obj ,:7:punct zu:7:mark schwimmen:4:acl zu:9:mark können:7:aux .:2:punct",
    "Er hat die Fähigkeit, zu schwimmen zu dürfen.",
    "Er:2:nsubj hat:0:root die:4:det Fähigkeit:2:obj ,:7:punct zu:7:mark schwimmen:4:acl zu:9:mark dürfen:7:aux .:2:punct",
    "Ich warte auf dich.", "Ich:2:nsubj warte:0:root auf:4:case dich:2:obl .:2:punct",
    "Er lernt Python.", "Er:2:nsubj lernt:0:root Python:2:obj .:2:punct",
    "Heute ist Freitag, 17. Dezember 2026.", "Heute:2:advmod ist:0:root Freitag:2:nsubj ,:5:punct 17:3:appos .:5:punct Dezember:5:nmod 2026:7:nummod .:2:punct",
    "Heute ist Freitag, 17. Dez. 2026.", "Heute:2:advmod ist:0:root Freitag:2:nsubj ,:5:punct 17:3:appos .:5:punct Dez:5:nmod .:7:punct 2026:7:nummod .:2:punct",
    "Das war am 31. April.", "Das:2:nsubj war:0:root am:6:case 31:6:amod .:4:punct April:2:obl .:2:punct");

  /**
   * Answers each requested sentence with the arcs listed for it in ARCS, keeping the sentences in
   * the order they arrive. A sentence that is not a key gets a null spec, and arcs then throws
   * when it splits it. So parseTokenized on this parser works only for texts made of ARCS
   * sentences.
   */
  private static final BatchTreeParser parser = TreeSupport.toTreesFromCloud(support, sentences -> {
    LinkedHashMap<String, List<SentenceWithTreeDependencies.Node>> result = new LinkedHashMap<>();
    sentences.forEach(s -> result.put(s, arcs(s, ARCS.get(s))));
    return result;
  });

  /**
   * Turns a spec into nodes with ids from 1 and character ranges in the text. The head and
   * relation are kept as the strings written. Splitting with limit 3 keeps anything after the
   * second colon inside the relation. Example for "Ich weiß, dass er kommt.": "weiß" ends at 8, so
   * the search for "," starts at 8, giving range 8–9.
   */
  private static List<SentenceWithTreeDependencies.Node> arcs(String text, String spec) {
    List<SentenceWithTreeDependencies.Node> arcs = new ArrayList<>();
    int offset = 0, id = 1;
    for (String token : spec.split(" ")) {
      String[] parts = token.split(":", 3);
      // Searching from the end of the previous token, not from 0, keeps repeated forms apart.
      // Examples are the two "zu" in the Fähigkeit sentences and the several dots in the date
      // sentences.
      offset = text.indexOf(parts[0], offset);
      arcs.add(new SentenceWithTreeDependencies.Node(String.valueOf(id++), parts[1], parts[2], new TextRange(offset, offset + parts[0].length())));
      offset += parts[0].length();
    }
    return arcs;
  }

  /**
   * Rule ids of the matches, in the order the result holds them.
   */
  private static List<String> ids(MatchingResult result) {
    return result.matches.stream().map(m -> m.rule().id).toList();
  }

  /** the texts the corrections of the rule's match give, on a tree from the arcs */
  private static List<String> corrected(String ruleId, String text, String spec) {
    // Runs all published rules on one hand-made tree and takes the first match of the given rule.
    // If there is none, the AssertionError carries the whole result. Each correction change is
    // applied alone to the original text, so each alternative gives its own corrected text.
    MatchingResult result = new RuleSet(toolkit.publishedRules()).match(List.of(support.buildTree(text, arcs(text, spec))));
    RuleMatch match = result.matches.stream().filter(m -> m.rule().id.equals(ruleId)).findFirst().orElseThrow(() -> new AssertionError(result));
    return match.result().calcCorrectionChanges().stream().map(c -> c.perform(text)).toList();
  }

  /**
   * Parses with the flat parser, so the node has no real dependencies. Returns the first node
   * whose form equals the given one exactly, case included, and throws if there is none.
   */
  private static Node node(String text, String form) {
    Tree tree = BatchTreeParser.flat(support).parseTokenized(text).get(0);
    return tree.nodes().stream().filter(n -> n.form().equals(form)).findFirst().orElseThrow();
  }

  @Test
  void toolkitRulesAndSettings() {
    // forLanguage returns the same singleton instance, not a fresh toolkit.
    assertSame(GermanToolkit.INSTANCE, toolkit);
    List<String> ids = toolkit.publishedRules().stream().map(r -> r.id).toList();
    // Comparing the count with the distinct count catches any duplicate id.
    assertEquals(ids.size(), ids.stream().distinct().count(), "rule ids are unique");
    List<SettingGroup> web = toolkit.getSettings(RuleClient.Web);
    // The Web client lists "Allgemein" as its first group, and the IDE client has no group of that
    // name.
    assertEquals("Allgemein", web.get(0).displayName());
    assertFalse(toolkit.getSettings(RuleClient.IDE).stream().anyMatch(g -> g.displayName().equals("Allgemein")));
    // every rule setting names a rule the toolkit has
    web.stream().flatMap(g -> g.settings().stream()).filter(s -> s instanceof RuleSetting)
      .forEach(s -> assertNotNull(((RuleSetting) s).rule, s + " in " + web));
  }

  @Test
  void textToMatchesOnParsedTrees() {
    String text = "Ich weiß dass er kommt. Ich weiß, dass er kommt.";
    // Both sentences are ARCS keys, so the parser can serve the whole text. Only the first
    // sentence lacks the comma before "dass". So exactly one comma match is expected, and its
    // first change fixes just that sentence.
    MatchingResult result = new RuleSet(toolkit.publishedRules()).match(parser.parseTokenized(text));
    List<RuleMatch> commas = result.matches.stream().filter(m -> m.rule().id.equals("Punctuation.SUBORDINATE_CLAUSE_COMMA")).toList();
    assertEquals(1, commas.size(), result.toString());
    assertEquals("Ich weiß, dass er kommt. Ich weiß, dass er kommt.",
                 commas.get(0).result().calcCorrectionChanges().get(0).perform(text));

    // the German crazy-parse detector marks the nodes its table names
    Tree python = parser.parseTokenized("Er lernt Python.").get(0);
    // Node 2 is "Python", which the detector marks with a message about the article. The subject
    // "Er" at node 0 has no message.
    assertEquals("possibly das Python", python.crazyParseNodes().getCrazyMessage(python.nodes().get(2)));
    assertNull(python.crazyParseNodes().getCrazyMessage(python.nodes().get(0)));
  }

  @Test
  void flatTreesForUnparsedSentences() {
    RuleSet rules = new RuleSet(toolkit.publishedRules());
    // a parser that could parse nothing: only the flat-capable rules run, on flat trees
    BatchTreeParser unparsed = TreeSupport.toTreesFromCloud(support, sentences -> {
      LinkedHashMap<String, List<SentenceWithTreeDependencies.Node>> result = new LinkedHashMap<>();
      sentences.forEach(s -> result.put(s, List.of()));
      return result;
    });
    // Three problems are visible without any parse: "5kg" with no space, a hyphen used as a dash,
    // and "Phototherapie". Their ids come in that order. The doubled "habe" gives no match in this
    // setup.
    String text = "Das Paket wiegt 5kg - sagt er. Er macht eine Phototherapie. Leider habe habe ich keinen Hund.";
    assertEquals(List.of("Typography.NUMBERS_WITH_UNITS", "Punctuation.HYPHEN_TO_DASH", "Style.RECOMMENDED_SPELLING"),
                 ids(rules.match(unparsed.parseTokenized(text))));
    // With a no-break space in "5 kg", an en dash and "Fototherapie", the flat rules report
    // nothing.
    assertEquals(List.of(), ids(rules.match(unparsed.parseTokenized("Das Paket wiegt 5\u00A0kg – sagt er. Er macht eine Fototherapie."))));
    // An empty text gives no matches.
    assertEquals(List.of(), ids(rules.match(BatchTreeParser.flat(support).parseTokenized(""))));
  }

  @Test
  void redundancyMessageFollowsTheAuxiliary() {
    RuleSet rules = new RuleSet(toolkit.publishedRules());
    // The two sentences differ only in the modal verb, and both are ARCS keys. The test searches
    // the whole result string, not one message.
    String koennen = rules.match(parser.parseTokenized("Er hat die Fähigkeit, zu schwimmen zu können.")).toString();
    String duerfen = rules.match(parser.parseTokenized("Er hat die Fähigkeit, zu schwimmen zu dürfen.")).toString();
    // The wording the rule suggests follows the modal: "können" and "dürfen" each lead to a
    // different pair of nouns.
    assertTrue(koennen.contains("die Fähigkeit oder die Erlaubnis"), koennen);
    assertTrue(duerfen.contains("die Genehmigung oder die Berechtigung"), duerfen);
  }

  @Test
  void patternsCallersName() {
    // "sechste" is within the ordinals the pattern accepts, and "sechzehnte" is not.
    assertTrue(Capitalization.ordinalToTwelve.matches(node("Der sechste Tag.", "sechste")));
    assertFalse(Capitalization.ordinalToTwelve.matches(node("Der sechzehnte Tag.", "sechzehnte")));
    // The lower-case "zum" of "zum anderen" matches. A sentence-initial "Zum" with no "zum
    // anderen" in the sentence does not.
    assertTrue(Capitalization.zumAnderen.matches(node("Zum einen dies, zum anderen das.", "zum")));
    assertFalse(Capitalization.zumAnderen.matches(node("Zum einen dies.", "Zum")));
    // The escape is a soft hyphen inside "Haustür". The hand-made arcs split the word at it, so
    // "Haus" is node 1 and "tür" hangs from it.
    String softHyphenated = "Das Haus\u00ADtür.";
    Tree tree = support.buildTree(softHyphenated, arcs(softHyphenated, "Das:2:det Haus:0:root tür:2:flat .:2:punct"));
    assertTrue(GermanCrazyParseDetector.softHyphen.matches(tree.nodes().get(1)));
    // A plain "Haus" with no soft hyphen after it does not match.
    assertFalse(GermanCrazyParseDetector.softHyphen.matches(node("Das Haus.", "Haus")));
    // "Sowas" matches because the token after it is "von".
    assertTrue(StyleRules.nextIsVon.matches(node("Sowas von gut.", "Sowas")));
  }

  @Test
  void datesAndValences() {
    RuleSet rules = new RuleSet(toolkit.publishedRules());
    // The day is left as %s, so the April 31 and April 30 trees differ only in that token and its
    // text.
    String spec = "Das:2:nsubj war:0:root am:6:case %s:6:amod .:4:punct April:2:obl .:2:punct";
    String april31 = "Das war am 31. April.", april30 = "Das war am 30. April.";
    // April 31 gives one date match, and April 30 gives none.
    assertEquals(List.of("Semantics.ABSOLUTE_DATE_ISSUES"),
                 ids(rules.match(List.of(support.buildTree(april31, arcs(april31, spec.formatted("31")))))));
    assertEquals(List.of(), ids(rules.match(List.of(support.buildTree(april30, arcs(april30, spec.formatted("30")))))));

    // a German ordinal before a month, written out or abbreviated, ends no sentence, so the date rules see whole dates in a text
    for (String december : List.of("Dezember", "Dez.")) {
      // forceToday fixes the current date while the lambda runs, so the weekday check does not
      // depend on the day the test runs. The first message says that the stated date is no Friday,
      // and the second says that April has only 30 days. The expected text holds a no-break space
      // after "17.".
      DateChecker.forceToday(LocalDate.of(2026, 12, 1), () -> assertEquals(List.of("Der 17.\u00A0Dezember 2026 ist kein Freitag", "Der April hat nur 30 Tage"),
        rules.match(parser.parseTokenized("Heute ist Freitag, 17. " + december + " 2026. Das war am 31. April.")).matches.stream().map(RuleMatch::message).toList()));
    }

    Tree tree = parser.parseTokenized("Ich warte auf dich.").get(0);
    Node warte = tree.nodes().get(1);
    // The valences of "warte" include one that has "aufA". The message shows them all if not.
    assertTrue(GermanValences.get(warte).stream().anyMatch(v -> v.has("aufA")), GermanValences.get(warte).toString());
    // The pronoun "Ich" has no valences, so the list is empty, not null.
    assertTrue(GermanValences.get(tree.nodes().get(0)).isEmpty());
  }

  @Test
  void correctionsGiveWellFormedWords() {
    // The superlative is replaced by the plain adjective with its ending kept: "stummste" becomes
    // "stumme".
    assertEquals(List.of("Er war der stumme Zeuge."), corrected("Grammar.ADJECTIVES_WITHOUT_SUPERLATIVE", "Er war der stummste Zeuge.",
      "Er:5:nsubj war:5:cop der:5:det stummste:5:amod Zeuge:0:root .:5:punct"));
    // Two alternatives, in the order the rule gives them.
    assertEquals(List.of("Wir danken den Fachkräften.", "Wir danken den Fachleuten."), corrected("Style.GROUP_DESCRIPTIONS", "Wir danken den Fachmännern.",
      "Wir:2:nsubj danken:0:root den:4:det Fachmännern:2:iobj .:2:punct"));
    // The compound is split into two words, and the first keeps its capital at the sentence start.
    assertEquals(List.of("Frisch gebackene Eltern sind müde."), corrected("Style.RECOMMENDED_SPELLING", "Frischgebackene Eltern sind müde.",
      "Frischgebackene:2:amod Eltern:4:nsubj sind:4:cop müde:0:root .:4:punct"));
    // "kennt" is replaced by "wisst", which agrees with "Ihr".
    assertEquals(List.of("Ihr wisst, dass er kommt."), corrected("Semantics.COMMONLY_CONFUSED_WORDS", "Ihr kennt, dass er kommt.",
      "Ihr:2:nsubj kennt:0:root ,:6:punct dass:6:mark er:6:nsubj kommt:2:ccomp .:2:punct"));
    // An article is inserted before the bare superlative.
    assertEquals(List.of("Die Kinder sind die wichtigsten."), corrected("Grammar.ARTICLE_ISSUES", "Die Kinder sind wichtigsten.",
      "Die:2:det Kinder:4:nsubj sind:4:cop wichtigsten:0:root .:4:punct"));
    // The fix puts the verb before the pronoun.
    assertEquals(List.of("Bitte hilf mir!"), corrected("Grammar.VERB_WORD_ORDER", "Bitte mir hilf!",
      "Bitte:3:advmod mir:3:iobj hilf:0:root !:3:punct"));
    // a separable verb in a subordinate clause becomes a plain verb, weak or strong
    assertEquals(List.of("Ich weiß, dass er den Kaffee verschüttet."), corrected("Style.COLLOQUIAL_SPEECH", "Ich weiß, dass er den Kaffee rüberkippt.",
      "Ich:2:nsubj weiß:0:root ,:8:punct dass:8:mark er:8:nsubj den:7:det Kaffee:8:obj rüberkippt:2:ccomp .:2:punct"));
    // The verb is replaced by a phrase, and the dative object "ihm" stays in place.
    assertEquals(List.of("Ich weiß, dass er ihm ins Wort fällt."), corrected("Style.COLLOQUIAL_SPEECH", "Ich weiß, dass er ihm reinredet.",
      "Ich:2:nsubj weiß:0:root ,:7:punct dass:7:mark er:7:nsubj ihm:7:iobj reinredet:2:ccomp .:2:punct"));
    // a spelled count word before "Gänge" is kept as it stands
    assertEquals(List.of("Wir bestellen ein Drei-Gänge-Menü.", "Wir bestellen ein Dreigängemenü."), corrected("Grammar.WORD_SEPARATION",
      "Wir bestellen ein drei Gänge Menü.", "Wir:2:nsubj bestellen:0:root ein:5:det drei:5:nummod Gänge:2:obj Menü:5:appos .:2:punct"));
    // a count in digits that has no spelled form gives no correction and does not abort the check
    String fifteen = "Wir bestellen ein 15 Gänge Menü.";
    Tree tree = support.buildTree(fifteen, arcs(fifteen, "Wir:2:nsubj bestellen:0:root ein:5:det 15:5:nummod Gänge:2:obj Menü:5:appos .:2:punct"));
    // The rule gives no match, and match returns normally instead of throwing.
    assertFalse(ids(new RuleSet(toolkit.publishedRules()).match(List.of(tree))).contains("Grammar.WORD_SEPARATION"));
  }

  @Test
  void patternsWithoutAFormOrMarkDoNotAbortTheCheck() {
    // Removing the redundant adjective leaves "Ein Zusatz".
    assertEquals(List.of("Ein Zusatz ist nötig."), corrected("Style.REDUNDANCY", "Ein zusätzlicher Zusatz ist nötig.",
      "Ein:3:det zusätzlicher:3:amod Zusatz:5:nsubj ist:5:cop nötig:0:root .:5:punct"));
    // no genitive form is synthesized from "vaters"
    String text = "Das Haus des Vaters' Peter ist rot.";
    Tree tree = support.buildTree(text, arcs(text, "Das:2:det Haus:8:nsubj des:4:det Vaters:2:nmod ':4:punct Peter:4:appos ist:8:cop rot:0:root .:8:punct"));
    // The apostrophe rule reports nothing, and match returns normally.
    assertFalse(ids(new RuleSet(toolkit.publishedRules()).match(List.of(tree))).contains("Grammar.WRONG_APOSTROPHE"));
  }
}
