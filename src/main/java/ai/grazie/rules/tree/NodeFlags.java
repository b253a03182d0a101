/*
 * Packs cheap facts about a node's form and the text next to it into one int, whose bits the
 * NodePattern filters test with masks.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.util.CharUtil;

/**
 * Cheap facts about a node's form and spacing, computed once per node as bits.
 */
final class NodeFlags {
  /**
   * Set in every result, so a computed value is never zero, even for a form with none of the other
   * facts.
   */
  static final int COMPUTED = 1;
  static final int LETTER_WORD = 1 << 1;
  static final int CAPITALIZED = 1 << 2;
  static final int PUNCTUATION = 1 << 3;
  static final int SPACE_BEFORE = 1 << 4;
  static final int SPACE_AFTER = 1 << 5;
  static final int LINE_BREAK_AFTER = 1 << 6;

  private NodeFlags() {
  }

  static int calcFlags(Node node) {
    int flags = COMPUTED;
    String form = node.form();
    if (!form.isEmpty() && form.chars().allMatch(Character::isLetter)) flags |= LETTER_WORD;
    if (!form.isEmpty() && Character.isUpperCase(form.codePointAt(0))) flags |= CAPITALIZED;
    // A form of symbols only, such as "," or "—", gets PUNCTUATION; any letter or digit rules it
    // out.
    if (!form.isEmpty() && form.chars().noneMatch(Character::isLetterOrDigit)) flags |= PUNCTUATION;
    String text = node.tree().text();
    int start = node.startOffset();
    int end = node.endOffset();
    if (start > 0 && CharUtil.isAnySpace(text.charAt(start - 1))) flags |= SPACE_BEFORE;
    if (end < text.length() && CharUtil.isAnySpace(text.charAt(end))) flags |= SPACE_AFTER;
    // Scans the whitespace run after the node, so for " \n" the break still counts; the first
    // non-space character ends the scan.
    for (int i = end; i < text.length() && CharUtil.isAnySpace(text.charAt(i)); i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
        flags |= LINE_BREAK_AFTER;
        break;
      }
    }
    return flags;
  }
}
