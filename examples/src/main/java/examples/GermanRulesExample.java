package examples;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.de.GermanTreeSupport;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.LinkedHashMap;
import java.util.List;

import com.google.common.collect.Maps;

import org.languagetool.Languages;

import stubs.parser.GermanParserStandIn;

/**
 * Checks German texts with the German rules: once on trees from the parser stand-in, handed in as a caller hands in
 * the cloud parser, once unparsed, where only the flat-capable rules run, on flat trees (every token hangs on the
 * first). Prints each match with its replacements.
 */
public class GermanRulesExample {
  static final List<String> TEXTS = List.of(
    "Ich weiß dass er morgen kommt.",
    "Das Paket wiegt 5kg - sagt der Bote.",
    "Das ist sehr sehr gut.",
    "Auf dem Flughafen war es sehr warm.",
    "Er ist seid letzte Woche bei uns.",
    "Er hat gestern gekommen.",
    "Sowas kann doch jedem passieren.",
    "Leider habe habe ich keinen Hund.",
    "");

  public static void main(String[] args) {
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.GERMAN);
    GermanTreeSupport support = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"));
    RuleSet rules = new RuleSet(toolkit.publishedRules());
    BatchTreeParser parsed = TreeSupport.toTreesFromCloud(support, new GermanParserStandIn(support));
    // a parser that parses nothing: the rule set runs its flat-capable rules on flat trees, as for any sentence without a parse
    BatchTreeParser flat = TreeSupport.toTreesFromCloud(support, sentences -> new LinkedHashMap<>(Maps.toMap(sentences, s -> List.of())));
    System.out.println(toolkit.getClass().getSimpleName() + ": " + toolkit.publishedRules().size() + " rules");
    for (String text : args.length > 0 ? List.of(args) : TEXTS) {
      System.out.println("\n\"" + text + "\"");
      print("parsed", text, rules.match(parsed.parseTokenized(text)));
      print("flat", text, rules.match(flat.parseTokenized(text)));
    }
  }

  private static void print(String kind, String text, MatchingResult result) {
    System.out.println("  " + kind + ": " + result.matches.size() + " match(es)");
    for (RuleMatch match : result.matches) {
      TextRange range = match.reportedRanges().get(0);
      var replacements = match.singleRangeReplacements(text);
      System.out.println("    " + match.rule().id + " \"" + text.substring(range.start(), range.end()) + "\": " + match.message() +
                         (replacements == null ? "" : " → " + replacements.getSecond()));
    }
  }
}
