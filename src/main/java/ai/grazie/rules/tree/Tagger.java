/*
 * Declares single-token and batch tagging into Tree.Token, token normalisation, and form
 * synthesis.
 */
package ai.grazie.rules.tree;

import java.util.List;

public interface Tagger {
  Tree.Token tagSingleToken(String token);
  List<Tree.Token> tagTokens(List<String> tokens);
  String normalizeToken(String token);
  List<String> synthesize(String lemma, String posPrefix, String completePos, String form);
}
