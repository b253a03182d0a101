/*
 * Shared node patterns for Ukrainian rules: quotation-mark matchers derived from one set of quote
 * pairs, a clause test, dash tokens, a regex of nominal dependency relations and a test for
 * punctuation of comma strength or stronger.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.NodePattern;

@SuppressWarnings({"RegExpRepeatedSpace", "RegExpRedundantEscape"})
class UkrainianTreePatterns {
  // Quote pairs are separated by spaces, each giving an opening and a closing mark.
  static final Quotes quotes = new Quotes("«» „“ “” ‘’");

  static final NodePattern definitelyOpeningQuotations = quotes.definitelyOpening();
  static final NodePattern definitelyClosingQuotations = quotes.definitelyClosing();
  static final NodePattern openingQuotations = quotes.opening();
  static final NodePattern closingQuotations = quotes.closing();
  static final NodePattern anyQuotation = quotes.any();

  static final NodePattern clause = NodePattern.or(
      NodePattern.N.pos("verb.*"),
      NodePattern.N.withDependent("cop|aux.*|nsubj.*|csubj")
  );
  static final NodePattern dashes = NodePattern.N.form("[-\u2013\u2014\u2015]+");
  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl|nmod|compound";
  static final NodePattern commaOrStronger = NodePattern.or(
      NodePattern.PUNCT.form(".*[,.;:!?|/].*"),
      CommonPatterns.arrow,
      CommonPatterns.ellipsis
  );

}
