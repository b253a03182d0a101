/*
 * Holds one shared Ukrainian CrazyParseDetector built from nine node patterns. Each pattern keys
 * on a word form or lemma, and most also name a part-of-speech or lemma reading that must be
 * absent. Each pattern attaches a short label through message.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

class UkrainianCrazyParseDetector {
  /**
   * The form and lemma arguments are regular expressions, so "гід|перекладач" matches either word.
   * The last pattern needs only the lemma and has no exclusion.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(Language.UKRAINIAN,
      NodePattern.N.form("гід|перекладач").noPos(".*:inanim.*").message("false anim"),
      NodePattern.N.form("чата").noLemma("чат").message("чат"),
      NodePattern.N.form("стовба").noLemma("стовб").message("стовб"),
      NodePattern.N.form("міра").noLemma("мір").message("русский мір"),
      NodePattern.N.form("боро").noLemma("боро").message("боро"),
      NodePattern.N.form("вгоди").noLemma("вгода").message("вгода noun"),
      NodePattern.N.form("невипадковості").noPos(".*v_zna.*").message("no zna case"),
      NodePattern.N.form("калідору").noPos(".*v_rod.*").message("no rod case"),
      NodePattern.N.lemma("надув").message("надув noun")
  );
}
