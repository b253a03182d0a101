package ai.grazie.rules;

import ai.grazie.rules.tree.NodeMatch;

/**
 * A match a rule builds itself from a node match, e.g. in a document pass, rather than through its
 * pattern.
 */
public class NodeRuleMatch extends RuleMatch {
  public NodeRuleMatch(Rule rule, NodeMatch result) {
    super(rule, result);
  }
}
