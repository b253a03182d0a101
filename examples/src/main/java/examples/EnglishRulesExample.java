package examples;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import org.languagetool.Languages;
import org.languagetool.language.English;

/**
 * Checks English texts (the arguments, or a few with known errors) with the published English
 * rules enabled by default on trees from the local parser, and prints per match the rule id,
 * message, reported ranges and fixes.
 */
public class EnglishRulesExample {
  static final List<String> TEXTS = List.of(
    "This feature take months to develop.",
    "She ate a apple yesterday.",
    "However we decided to stay at home.",
    "We did it in order to win the game.",
    "The meeting took place on April 31, 2020.",
    "I recieved your letter.",
    "");

  public static void main(String[] args) {
    List<String> texts = args.length > 0 ? List.of(args) : TEXTS;
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(Language.ENGLISH);
    BatchTreeParser parser = TreeSupport.toTreesLocal(new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US")));
    RuleSet rules = new RuleSet(toolkit.publishedRules().stream().filter(Rule::isRuleEnabledByDefaultAnywhere).toList());
    for (String text : texts) {
      System.out.println("\"" + text + "\"");
      for (RuleMatch match : rules.match(parser.parseTokenized(text)).matches) {
        List<String> fixes = match.problemFixes().stream()
          .map(fix -> String.join(" + ", fix.getChanges().stream().map(ProblemFix.Part.Change::getReplacement).toList())).toList();
        System.out.println("  " + match.rule().id + " " + match.reportedRanges() + ": " + match.message() + " -> " + fixes);
      }
    }
  }
}
