package examples;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.ru.RussianTreeSupport;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;

import java.util.LinkedHashMap;
import java.util.List;

import com.google.common.collect.Maps;

import org.languagetool.Languages;

import stubs.parser.RussianHeadRulesParser;

/**
 * Checks Russian texts with the toolkit's rules: once on trees from the head-rules parser handed in as a caller hands
 * in the cloud parser, once unparsed, where only the flat-capable rules run, on flat trees. Prints each match with
 * its rule, message, reported ranges and corrected texts.
 */
public class RussianRulesExample {
  static final List<String> TEXTS = List.of(
    "Я купил красивый машину.",
    "Мы идёт домой.",
    "Дефис и тире - это разные знаки.",
    "Это же замОк.",
    "Кто то пришёл.",
    ""
  );

  public static void main(String[] args) {
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.RUSSIAN);
    RuleSet rules = new RuleSet(toolkit.publishedRules());
    // LanguageTool makes its Russian once; a second "new Russian()" throws.
    org.languagetool.Language russian = Languages.getLanguageForShortCode("ru");
    TreeSupport support = new RussianTreeSupport(russian);
    BatchTreeParser parsed = TreeSupport.toTreesFromCloud(support, new RussianHeadRulesParser(russian));
    // a parser that parses nothing: the rule set runs its flat-capable rules on flat trees, as for any sentence without a parse
    BatchTreeParser flat = TreeSupport.toTreesFromCloud(support, sentences -> new LinkedHashMap<>(Maps.toMap(sentences, s -> List.of())));
    System.out.println(toolkit.getClass().getSimpleName() + ": " + toolkit.publishedRules().size() + " rules");
    for (String text : args.length > 0 ? List.of(args) : TEXTS) {
      System.out.println("«" + text + "»");
      print("parsed", text, rules.match(parsed.parseTokenized(text)));
      print("flat", text, rules.match(flat.parseTokenized(text)));
    }
  }

  private static void print(String trees, String text, MatchingResult result) {
    System.out.println("  " + trees + ": " + result.matches.size() + " match(es)");
    for (RuleMatch match : result.matches) {
      var fixes = match.result().calcCorrectionChanges().stream().map(c -> c.perform(text)).distinct().toList();
      System.out.println("    " + match.rule().id + " " + match.reportedRanges() + " " + match.message() + " → " + fixes);
    }
  }
}
