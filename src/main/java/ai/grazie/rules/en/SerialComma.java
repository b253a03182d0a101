/*
 * Finds lists of three or more items and flags or corrects the comma before the final "and" or
 * "or" according to the SERIAL_COMMA parameter. "always" reports missing commas, and "never"
 * reports present ones. "consistently" records each usage in a ConsistencyChecker, which compares
 * them across the document in checkDocument. lastConj identifies the final list item; the present
 * and missing patterns attach to its cc word and carry batch-capable fixes. The consistency
 * checker reuses the opposite pattern to build its fix.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

class SerialComma {
  private static final String MISSING_MESSAGE = "In comma-separated lists, it’s suggested to put a comma before the last item";
  private static final String PRESENT_MESSAGE = "In comma-separated lists, it’s suggested to avoid commas before the last item";
  private static final String INCONSISTENT_MESSAGE = "Inconsistent serial (Oxford) comma usage";
  /**
   * An item with no "and" or "or" of its own; every item before the last must have none.
   */
  private static final NodePattern noCcConj = N.noDependents("cc");
  /**
   * A capitalized word right after a colon that is an appositive of a proper-noun root is a title
   * followed by a name, not the first list item.
   */
  private static final NodePattern wrongFirstConj = capitalizedMiddle.directlyAfter(colon).withHead("appos", ROOT.pos("NNP")); // US Vice President: Donald Trump, ...
  private static final NodePattern lastConjMisparsed = N.directlyBefore(comma.directlyBefore(N.withHeadRelation("list"))); // "10 A.M., 11 A.M. and 3 P.M."
  /**
   * Example "Tom, Dick and Harry": the head is Tom and conjs is [Dick, Harry]. Two conjs means
   * three items; Harry is the last, Dick has no cc, and one conj starts with a comma. Exactly
   * three items also pass isSerialCommaApplicableTo3.
   */
  private static final NodePattern lastConj = custom(node -> {
    final Node head = node.head();
    if (head == null) return false;
    if (wrongFirstConj.matches(head)) return false;

    var conjs = head.findDependents("appos|conj");
    return conjs.size() >= 2                                                                     // at least three list items
           && node == conjs.getLast()                                                            // the last member of conj list
           && conjs.stream().limit(conjs.size() - 1).allMatch(noCcConj::matches)                 // no explicit conjunctions
           && conjs.stream().anyMatch(Commas.commaStartingPhrase::matches)
           && (conjs.size() != 2 || isSerialCommaApplicableTo3(head, conjs.get(0), conjs.get(1))); // take into account ambiguity issue in cases of 2 conjuncts
  }).noDependents("appos|conj").noDependents("flat", N.withDependent("appos|conj"))
    .andNot(lastConjMisparsed)
    // Naming conventions:
    .andNot(N.formCaseSensitive("Company").directlyAfter(N.form("and")))
    .andNot(N.inFormSequence(2, "Bexley", "and", "Bromley"))
    .andNot(N.inFormSequence(2, "Tegan", "and", "Sara"));
  /**
   * Shared batch ids let all removals, or all insertions, be applied together.
   */
  private static final String batchRemoveId = "RemoveSerialComma";
  private static final String batchInsertId = "InsertSerialComma";
  /**
   * The comma right before an "and" or "or" that is the cc of the last item; the fix replaces the
   * comma with nothing.
   */
  private static final NodePattern present = comma.and(reportWithPrevWord).directlyBefore(
    N.form("and|or").includeIntoReport(ReportingKind.Hover).withHead("cc", lastConj)
  ).correct(NodeCorrector.replace("").batchCapable(batchRemoveId));
  /**
   * An "and" or "or" right after a non-punctuation token; the fix inserts a comma after that
   * token.
   */
  private static final NodePattern missing = N.form("and|or").includeIntoReport()
    .withHead("cc", lastConj).directlyAfter(
      NodePattern.not(NodePattern.PUNCT).includeIntoReport()
        .correct(NodeCorrector.insertAfter(",").batchCapable(batchInsertId))
    );

  /**
   * Checks whether a list of three items c1, c2, c3 is safe to treat as a list,
   * given the ways such a list may have been misparsed.
   *
   * @param c1 the first item, the head of the conj relations
   * @param c2 the second item
   * @param c3 the last item
   */
  private static boolean isSerialCommaApplicableTo3(Node c1, Node c2, Node c3) {
    // With exactly three items the list reading is ambiguous, so any sign of a misparse turns the
    // rule off.
    if (misparsedFirstItem.matches(c1)) {
      return false;
    }
    if (onePerForDistributive.matches(c2)) {
      return false; // "There are three tickets for each of us."
    }

    // For two adjective items, the first item decides: an adjective when tagged alone confirms a
    // list, while a noun suggests noun plus modifiers, so the rule is skipped.
    if (c2.hasPos("JJ.*") && c3.hasPos("JJ.*")) {
      if (c1.tagIndependently().hasPos("JJ.*")) {
        return true;
      }
      if (c1.hasPos("NN.*")) {
        return false;
      }
    }

    // a verb before the list makes verb-like items ambiguous
    if (c1.hierarchy().anyMatch(n -> n.isBefore(c1) && n.hasPos("VB") && !c1.hasHeadRelation("clausal_comp"))
        && vbConjAmbiguity.matches(c2) && vbConjAmbiguity.matches(c3)) {
      // A verb before the first item, unless it is a clausal complement, makes the two remaining
      // items readable as verbs rather than list members.
      return false;
    }

    return true;
  }

  /**
   * Serial comma style found in a list
   */
  private enum SerialCommaUsage {
    present, missing
  }

  /**
   * Matches a word that could be a verb, unless it is a capitalized word inside the sentence,
   * which is taken as a name.
   */
  private static final NodePattern vbConjAmbiguity = N.potentialPos("VB").andNot(capitalizedMiddle);

  /**
   * Patterns that show the first item's parse does not form a list.
   */
  private static final NodePattern misparsedFirstItem = or(
    // adjective right after the first item: "The Whistle Stop, family run"
    N.withDependent("amod", N.pos("JJ.*").directlyAfterHead().noDependents()).andNot(EnglishTreePatterns.someAnyEveryNoX),
    // high temperature and humidity (dep:before)
    N.pos("JJ.*").withDependent("dep", N.beforeHead()));

  private static final NodePattern onePerForDistributive =
    // "three tickets for each of us", "one ticket per person"
    N.pos("CD").withDependent("nmod", or(N.withDependent("case", N.form("per")), N.withDependent("case", N.form("for")).withDependent("det", N.form("each|every"))));

  /**
   * correctStyle gets the target style: for missing, it applies the present pattern's removal fix
   * to the node, and for present, the missing pattern's insertion fix.
   */
  private static final ConsistencyChecker<SerialCommaUsage> consistency = new ConsistencyChecker<>(SerialCommaUsage.class, EnglishMetadata.serialComma) {
    @Override
    protected SingleFix correctStyle(SerialCommaUsage style, Node node) {
      return SingleFix.from((style == SerialCommaUsage.missing ? present : missing).match(node));
    }

    @Override
    protected String quickFixMessage(SerialCommaUsage style) {
      return style == SerialCommaUsage.missing ? "Remove serial commas everywhere" : "Insert serial commas everywhere";
    }
  };

  static Rule.PatternRule rule() {
    String desc = """
      Some style guides suggest putting a comma before the last item in comma-separated lists, while others suggest leaving it out.
      Whichever guide you follow, it’s important to be consistent.
      """;

    Example consistencyExample = new Example(
      "Tom, <b>Dick,</b> <i>and</i> Harry go there, while Alice, <b>Bob and</b> Carol don’t. (consistency expected)",
      List.of(
        "Tom, Dick, and Harry go there, while Alice, <b>Bob, and</b> Carol don’t. (consistency expected)",
        "Tom, Dick<b> and</b> Harry go there, while Alice, Bob and Carol don’t. (consistency expected)"
      ), Map.of(EnglishParameters.SERIAL_COMMA, "consistently")
    );
    // Each of missing and present either reports at once for its fixed setting or, under
    // "consistently", only records the usage for the document-level check.
    return new DocumentRule.PatternRule(
      "Style.SERIAL_COMMA", "Check for serial (Oxford) commas", desc, "https://en.wikipedia.org/wiki/Serial_comma",
      () -> or(
        missing.andOr(
          EnglishParameters.SERIAL_COMMA.withValue("always").message(MISSING_MESSAGE),
          EnglishParameters.SERIAL_COMMA.withValue("consistently").and(consistency.record(SerialCommaUsage.missing))
        ),
        present.andOr(
          EnglishParameters.SERIAL_COMMA.withValue("never").message(PRESENT_MESSAGE),
          EnglishParameters.SERIAL_COMMA.withValue("consistently").and(consistency.record(SerialCommaUsage.present))
        )
      ),
      new Example("Every Tom, <b>Dick and</b> Harry go there. (serial comma preferred)", List.of("Every Tom, <b>Dick, and</b> Harry go there. (serial comma preferred)"),
                  Map.of(EnglishParameters.SERIAL_COMMA, "always")),
      new Example("Every Tom, <b>Dick,</b> <i>and</i> Harry go there. (serial comma disfavored)", List.of("Every Tom, <b>Dick and</b> Harry go there. (serial comma disfavored)"),
                  Map.of(EnglishParameters.SERIAL_COMMA, "never"))
    ) {
      public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
        // Document-wide inconsistencies come only from this call, which passes every analyzed
        // sentence to the checker.
        return MatchingResult.from(consistency.checkConsistency(sentences, this, INCONSISTENT_MESSAGE));
      }

      public boolean isEnabledByDefault(RuleClient client) {
        // Enabled by default only for clients that support metadata-based document analysis, which
        // the consistency mode needs.
        return client.supportsMetadataBasedDocumentAnalysis();
      }

      public String getDescription(RuleClient client) {
        // Clients in local mode get a note that the rule is available only when connected.
        if (client.hasLocalMode()) {
          return desc + "<p>This rule is only available when connected to Grazie Cloud.";
        }
        return desc;
      }

      @Override
      public List<Example> getExamples(RuleClient client) {
        // The consistency example is shown only to clients that support document analysis.
        return StreamEx.of(super.getExamples(client))
          .append(client.supportsMetadataBasedDocumentAnalysis() ? List.of(consistencyExample) : List.of())
          .toList();
      }
    }.styleFlavor(StyleFlavor.Formality).coveringLTRules(new LTRuleInfo("SERIAL_COMMA_ON",  EnglishParameters.SERIAL_COMMA, "always"),
                                                         new LTRuleInfo("SERIAL_COMMA_OFF", EnglishParameters.SERIAL_COMMA, "never"));
  }
}
