/*
 * Finds sentences that lack closing punctuation, using three patterns joined by an or-pattern. The
 * clause-root pattern carries no message or correction; it only sets the metadata key.
 * checkDocument then reads that key and reports at the last node of each flagged sentence, except
 * the first sentence and any sentence with an intro. The other two patterns carry their own
 * messages and corrections: one for run-on clauses missing a separator, one for a heading-like
 * noun run into a following "The" phrase.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

class MissingDotRule extends DocumentRule.PatternRule {
  /**
   * Writes no bytes and always reads back true, because only the key's presence is tested:
   * checkDocument compares it to null.
   */
  private static final Metadata.Key<Boolean> key = new Metadata.Key<>(EnglishMetadata.missingDot) {
    @Override
    protected void serialize(DataOutput out, Boolean value) {}

    @Override
    protected Boolean deserialize(DataInput in) {
      return true;
    }
  };

  /**
   * Single shared instance; the constructor is private.
   */
  static final MissingDotRule rule = new MissingDotRule();

  private MissingDotRule() {
    super("Punctuation.MISSING_DOT", "Missing dot",
          "Missing dot or other punctuation marks at the end of a declarative sentence.",
          null,
          () -> NodePattern.or(docRulePattern(), unseparatedParataxis(), likeDef()),
          new Example("This is the first sentence. This is another <b>one</b>",
                      new String[]{"This is the first sentence. This is another <b>one.</b>"}));
  }

  @Override
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    List<RuleMatch> matches = new ArrayList<>();

    // the first sentence without punctuation is OK
    boolean first = true;
    // Example: with two flagged sentences A and B, A is skipped as first and B is reported. If B
    // has a non-empty intro, first is reset, so B is skipped too.
    for (DocumentSentence.Analyzed sentence : sentences) {
      if (!sentence.intro.isEmpty()) {
        // a sentence with an intro is treated like the first one
        first = true;
      }
      if (!first && sentence.metadata.get(key) != null) {
        // The match is anchored on the sentence's last node, and its correction inserts "." after
        // that node.
        var last = sentence.treeOrThrow().nodes().getLast();
        matches.add(new NodeRuleMatch(this, NodeMatch.EMPTY.withAnchor(last)
          .withCorrector(NodeCorrector.insertAfter(last, "."))
          .withMessage("No punctuation mark at the end of the sentence?")));
      }
      // Cleared after every sentence, so only the document's first sentence or one with an intro
      // is exempt.
      first = false;
    }
    return MatchingResult.from(matches);
  }

  /**
   * Matches a capitalized noun at the root that is also the first word, directly followed by a
   * capitalized "the". That noun's head must be a noun headed by the root. All-caps sentences and
   * clause roots are excluded.
   */
  static final NodePattern likeDefPattern = NodePattern.ROOT.and(CommonPatterns.firstWord).capitalized().pos("NN.*")
    .directlyBefore(NodePattern.N.form("the").capitalized().withHead(NodePattern.N.pos("NN.*").withHead(NodePattern.ROOT)))
    .andNot(EnglishTreePatterns.clause)
    .andNot(CommonPatterns.inAllCapitalizedSentence);

  private static NodePattern likeDef() {
    // Skipped when a line break already follows the anchor. It offers two fixes: a period after
    // the anchor, or merging the anchor and its next neighbour, e.g. "Apple" and "The" become
    // "Apple\nThe".
    return likeDefPattern
      .andNot(NodePattern.N.lineBreakAfter())
      .correct(NodeCorrector.insertAfter(NodePointer.anchor(), "."))
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), m -> List.of(m.anchor().form() + "\nThe")))
      .message("Did you forget a line feed or a period?");
  }

  private static NodePattern unseparatedParataxis() {
    // "A vessel into which liquid"
    NodePattern headingLike = NodePattern.N.pos("NN.*").andNot(EnglishTreePatterns.clause);

    // "The age definition is now as follows Thanks X"
    NodePattern addDot = NodePattern.custom((node, match) -> LongSentenceRule.splitSentence(match, List.of("")));

    // Requires a subject-like dependent, and a capitalized phrase start marked NextWord right
    // after a non-determiner marked PrevWord. The alternatives are tried in order. A colon is
    // proposed when PrevWord is upper-case after a lower-case word and followed by one space. A
    // line feed is proposed when the head is a non-clause noun, replacing the text between the two
    // marked nodes. Otherwise a period comes from LongSentenceRule.splitSentence.
    return PunctuationRules.unseparatedParataxis
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      .withPhraseStart(
        // "he told me ..."
        CommonPatterns.capitalized.anyPos().noLabel(".*").markAs("NextWord")
          .directlyAfter(NodePattern.N.anyPos().noPos("DT").markAs("PrevWord")
                           .andNot(
                             // something: "another thing"
                             NodePattern.N.directlyAfter(CommonPatterns.colon).withHeadRelation("dep").trace("dep after colon")))
          // not immediately after a sentence boundary that already exists
          .andNot(NodePattern.N.after(EnglishTreePatterns.sentenceBoundary))
          // "too much for the good number One."
          .andNot(NodePattern
                    .N.directlyAfter(
        NodePattern.N.pos("CD").andOr(
          CommonPatterns.firstWord,
          NodePattern.N.directlyAfter(CommonPatterns.punctForm.and(CommonPatterns.firstWord))
        )).trace("single-number sentence start"))
          // "was a little kid\nSays something" -> likely a quote
          .andNot((Predicate<Node>) n -> n.spaceBefore().contains("\n"))
      )
      .andOr(
        NodePattern.markedNodeMatches("PrevWord",
                                      CommonPatterns.upperCase.after(NodePattern.N.formCaseSensitive("[a-z].*"))
                                        .and((Predicate<Node>) n -> n.spaceAfter().length() == 1)
                                        .correct(NodeCorrector.insertAfter(":"))
        ).message("Did you forget a colon?"),

        NodePattern.N.withHead(headingLike)
          .and((NodeMatcher) (node, match) ->
                                    match.withCorrector(NodeCorrector.rawReplace(
                                      match.getMarkedNode("PrevWord").endOffset(),
                                      match.getMarkedNode("NextWord").startOffset(),
                                      "\n")))
          .and(addDot)
          .message("Did you forget a line feed or a period?"),
        // otherwise suggest a period
        NodePattern.N.and(addDot).message("Did you forget a period?")
      );
  }

  private static NodePattern docRulePattern() {
    NodePattern smileyStart = CommonPatterns.smileyUse();
    // A node one or two positions after a smiley start counts as a smiley end.
    NodePattern smileyEnd = NodePattern.or(NodePattern.N.withNeighbor(-1, smileyStart),
                                           NodePattern.N.withNeighbor(-2, smileyStart)).alreadyMarkedAs("SmileyEnd");
    // Flags clause roots that are not questions whose phrase end is not punctuation or a smiley
    // end, after skipping back over quotes and closing parens. Closing ")" and "]" do not count as
    // punctuation. Phrases ending in a determiner or a URL-like token are also skipped, and the
    // match records key=true for checkDocument.
    return NodePattern.ROOT
      .and(EnglishTreePatterns.clause)
      // questions are not checked
      .andNot(Questions.question)
      // the phrase doesn't end with punctuation or a smiley, possibly followed by quotes or closing parens
      .withPhraseEnd(NodePattern.not(CommonPatterns.skipBack(
        NodePattern.or(EnglishTreePatterns.aposOrQuote, CommonPatterns.closingParen),
        NodePattern.or(NodePattern.PUNCT.noForm("[)\\]]"), smileyEnd)
      ))
      .noPos("DT") // not ending with a determiner
      .andNot(CommonPatterns.urlLike)) // not ending with a URL
      .and((NodeMatcher) (__, match) -> match.withMetadata(key, true))
      ;
  }

}
