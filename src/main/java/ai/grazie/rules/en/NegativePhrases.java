/*
 * Shared tree patterns that recognize English negation, built up from negative adverbs and
 * misspelled 'not' into negativeNominal and negativeClause. markAs(NEGATION) records which node
 * negates. The few/little and bare 'little' cases are the exceptions: they match without a mark.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

@SuppressWarnings("DuplicatedCode")
class NegativePhrases {
  static final NodePattern negativeContentAdverb = N.lemma("never|barely|hardly|scarcely|rarely|nowhere");

  /**
   * Catches fused forms such as 'didnt', an 'nt' token with no space before it, and forms ending
   * in 'not' or 'ns't' that have no lemma.
   */
  static final NodePattern mistypedNot = or(
    N.form("nt").noSpaceBefore(),
    N.form("(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need)nt"),
    N.form(".+not").noLemma(".*"),
    N.form(".+ns['\u2019`\u2018]t").noLemma(".*")
  );

  /**
   * 'not?' covers both 'no' and 'not', unless the token starts Commas.notToMention; the last case
   * covers 'no longer'.
   */
  static final NodePattern negativeAdverb = or(
    negativeContentAdverb,
    N.lemma("not?").andNot(N.inFormSequence(0, Commas.notToMention)),
    mistypedNot,
    N.form("longer").withDependent("advmod", N.form("no"))
  );

  static final String NEGATION = "Negation";

  private static final NodePattern lexicallyNegativePredicate = N.lemma("doubt|dislike|unlikely|improbable|impossible|prevent|devoid|forget|unwilling|unable|rid|lucky|fail");

  private static final NodePattern lexicallyNegativeNoun = N.lemma("doubt|dislike|unlikeliness|improbability|impossibility|prevention|unwillingness|inability|luck|failure");

  /**
   * 'few' or 'little' counts when modified by 'only' or 'very', or when preceded by 'only a', as
   * in 'only a few'. A negative adverb on a modifier counts unless 'even' accompanies it.
   */
  static final NodePattern negativeNominal = or(
    lexicallyNegativeNoun.markAs(NEGATION),
    N.form("nobody|nothing|none").markAs(NEGATION),
    N.withDependent("det", N.form("no|neither").markAs(NEGATION)),
    N.withDependent("cc:preconj", N.form("neither").markAs(NEGATION)),
    N.withDependent("amod", or(
      N.withDependent("advmod", negativeAdverb.markAs(NEGATION)).noDependents("advmod", N.form("even")),
      N.form("few|little").andOr(
        N.withDependent("advmod", N.form("only|very")),
        N.withPrevSibling(N.inFormSequence(1, "only", "a"))
      )
    )),
    N.withDependent("advmod", negativeAdverb.markAs(NEGATION))
  );

  /**
   * Skips a negative adverb that heads a fixed multiword expression.
   */
  static final NodePattern adverbNegatedClause = N.withDependent("advmod", negativeAdverb.markAs(NEGATION).noDependents("fixed"));

  // "cannot" as a single token
  static final NodePattern singleTokenCannot = TreeMigration.revise("check if 'cannot' tokenization is fixed", N.form("cannot"));

  /**
   * A lexically negative predicate marks the clause head itself. A negative nominal counts when it
   * is the subject, object, oblique, nmod or compound, or sits one nmod level below one of these.
   */
  static final NodePattern negativeClause = or(
    N.withDependent("det", N.form("no").markAs(NEGATION)),
    N.withDependent("aux", singleTokenCannot.markAs(NEGATION)),
    adverbNegatedClause,
    N.withDependent(
      "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
      or(negativeNominal, N.withDependent("nmod", negativeNominal))
    ),
    N.withDependent("cop|aux|aux:pass", mistypedNot),
    N.withDependent("advmod|obl:npmod|obj", N.form("little").noDependents()),
    negativeNominal,
    lexicallyNegativePredicate.markAs(NEGATION)
  );
}
