package examples;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianTreeSupport;

import java.util.LinkedHashMap;
import java.util.List;

import com.google.common.collect.Maps;

import one.util.streamex.StreamEx;

import org.languagetool.language.Ukrainian;

import stubs.parser.UkrainianHeadRulesParser;

/**
 * The Ukrainian rules on a few texts with known errors and on an empty text (or the texts given as arguments), each
 * checked as a document: once on the trees of the head-rules parser handed in as a caller hands in its parser, once
 * unparsed, where only the flat-capable rules run, on flat trees.
 */
public class UkrainianRulesExample {
  private static final List<String> TEXTS = List.of(
    "Він жив в Львові.",
    "Я з Іванофранківська.",
    "Можливі також головна біль та лихоманка.",
    "Процедура закупівлі була завершена лише у травні місяці. Дякую!!!",
    "Ми прийшли додому.\n\nпотім пішли до школи.",
    ""
  );

  public static void main(String[] args) {
    RuleSet rules = new RuleSet(LanguageToolkit.forLanguage(Language.UKRAINIAN).publishedRules());
    TreeSupport support = new UkrainianTreeSupport(new Ukrainian());
    BatchTreeParser parsed = TreeSupport.toTreesFromCloud(support, new UkrainianHeadRulesParser(support));
    // a parser that parses nothing: the rule set runs its flat-capable rules on flat trees, as for any sentence without a parse
    BatchTreeParser flat = TreeSupport.toTreesFromCloud(support, sentences -> new LinkedHashMap<>(Maps.toMap(sentences, s -> List.of())));
    System.out.println(rules.rules.size() + " rules");
    for (String text : args.length > 0 ? List.of(args) : TEXTS) {
      System.out.println("«" + text.replace("\n", "⏎") + "»");
      print("parsed", text, rules, parsed.parseTokenized(text));
      print("flat", text, rules, flat.parseTokenized(text));
    }
  }

  private static void print(String kind, String text, RuleSet rules, List<Tree> trees) {
    MatchingResult result = rules.checkAsDocument(trees);
    List<RuleMatch> matches = StreamEx.of(result.matches).append(result.consistencyMatches).toList();
    System.out.println("  " + kind + ": " + trees.size() + " sentences, " + matches.size() + " matches");
    for (RuleMatch match : matches) {
      var range = match.reportedRanges().get(0);
      var replacements = match.singleRangeReplacements(text);
      System.out.println("    " + match.rule().id + " «" + text.substring(range.start(), range.end()) + "» " + match.message() +
                         (replacements == null ? "" : " → " + replacements.getSecond()));
    }
  }
}
