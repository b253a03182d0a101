/*
 * Static node patterns that rewrite miswritten company and product names into their own spelling,
 * leaving the message to callers. Where a name is split over two tokens, both are replaced by one
 * text and reported together. The FRITZ patterns build the product part through
 * capitalizedProduct.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Company and product names in their own spelling; each caller adds the message.
 */
public final class ProperNames {
  /** "Fritzbox", "Fritz Box" → "FRITZ!Box" (also Fon, Repeater, Powerline) */
  public static final NodePattern fixFritzProducts = NodePattern.or(
    N.form("fritz(box|fon|repeater|powerline)").and((node, match) -> match.withCorrector(
      NodeCorrector.replace(node, "FRITZ!" + capitalizedProduct(node.form().substring(5))))),
    N.form("fritz").spaceAfter().directlyBefore(N.form("box|fon|repeater|powerline")).and((node, match) -> match
      .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "FRITZ!" + capitalizedProduct(node.neighbor(1).form())))
      .withReportedNodes(node, node.neighbor(1))));

  /** "Openai", "Open AI" → "OpenAI" */
  public static final NodePattern openAI = NodePattern.or(
    N.form("openai").noFormCaseSensitive("OpenAI").correct(NodeCorrector.replace("OpenAI")),
    N.form("open").directlyBefore(N.formCaseSensitive("AI")).and((node, match) -> match
      .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "OpenAI")).withReportedNodes(node, node.neighbor(1))));

  /** "Linkedin" → "LinkedIn" */
  public static final NodePattern linkedIn = N.form("linkedin").noFormCaseSensitive("LinkedIn").correct(NodeCorrector.replace("LinkedIn"));

  private ProperNames() {
  }

  /**
   * Uppercases the first letter and lowercases the rest, so "box" and "BOX" both give "Box". For
   * the one-token form, the name is what follows the five letters of "fritz", e.g. "fritzfon"
   * gives "Fon". Both callers' regexes ensure at least one character, which substring(0, 1) needs.
   */
  private static String capitalizedProduct(String name) {
    return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
  }
}
