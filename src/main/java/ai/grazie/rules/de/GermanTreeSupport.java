/*
 * Supplies the German behaviour for the shared tree support: which cloud parser model and options
 * to request, that named-entity recognition is needed, a tagger that composes umlauts,
 * post-processing of built trees, and filtering of synthesized word forms. Trees built by the
 * superclass pass through GermanTreeDisambiguator before callers see them. synthesize starts from
 * the superclass's candidates, then removes, replaces or adds forms by lemma, source form and
 * target tag, with several branches returning early. Quoting uses German low-high marks, and case
 * preservation in replacements is refused when the replaced range starts at a noun.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.languagetool.Language;

public class GermanTreeSupport extends TreeSupport {
  /**
   * Matches nodes that have a POS but no noun (SUB) or proper-name (EIG) reading, which
   * isTrulyLowerCase uses as its whole test.
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos()
    .noPos("SUB.*|EIG.*");
  /**
   * Noun readings except those tagged as ending in ADJ; shouldPreserveCase returns false when a
   * replacement starts at such a node.
   */
  private static final NodePattern noun = NodePattern.N.pos("SUB.*").noPos(".*ADJ");

  public GermanTreeSupport(Language language) {
    super(language);
    // Runs only with assertions enabled, so a wrong language is not rejected in normal runs.
    assert language.getShortCode().equals("de");
  }

  @Override
  @NotNull
  public String getCloudTreeModelName() {
    return "gml-all-trf-v4-exp";
  }

  @Override
  @NotNull
  public List<String> getCloudParserOptions() {
    return EXP_CLOUD_PARSER_OPTIONS;
  }

  @Override
  public boolean needsNer() {
    return true;
  }

  @Override
  public Tree buildTree(String text, List<SentenceWithTreeDependencies.Node> conllu) {
    return new GermanTreeDisambiguator(super.buildTree(text, conllu)).disambiguateByTree();
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return lowerCase.matches(node);
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  /**
   * Static, so it needs only a Language; normalizeToken composes a base vowel followed by the
   * combining diaeresis U+0308 into the precomposed letter, e.g. "u" + U+0308 becomes "ü".
   */
  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public String normalizeToken(String token) {
        // Tokens without U+0308 are returned unchanged; a diaeresis after any letter other than a,
        // o, u and their capitals is left as it is.
        if (!token.contains("\u0308")) return token;
        return token.replaceAll("a\u0308", "ä")
          .replaceAll("A\u0308", "Ä")
          .replaceAll("o\u0308", "ö")
          .replaceAll("O\u0308", "Ö")
          .replaceAll("u\u0308", "ü")
          .replaceAll("U\u0308", "Ü");
      }
    };
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    // The superclass list is changed in place below with remove, removeIf and addAll, so it must
    // be modifiable.
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    if (lemma.equals("Mensch") && !targetPos.matches(".*NOM:SIN.*")) {
      return List.of("Menschen");
    }
    if (lemma.equals("Eindruck") && targetPos.matches(".*PLU.*")) {
      result.removeIf(s -> s.startsWith("Eindruck"));
    }
    // Multi-word lemmas yield no forms; this runs after the Mensch and Eindruck cases.
    if (lemma.contains(" ")) {
      return List.of();
    }

    // These lines prune unwanted variants: "dies" when the source form differs, "niemand" in
    // oblique cases, "eign" forms, and old ß spellings such as "schloß", "wußt" and "faßt".
    if ("dies".equals(lemma) && !"dies".equalsIgnoreCase(form)) result.remove("dies");
    if ("niemand".equals(lemma) && targetPos.matches(".*(GEN|DAT|AKK).*")) result.remove("niemand");
    if ("eigen".equals(lemma)) result.removeIf(s -> s.contains("eign"));
    if (lemma.contains("schliessen") || lemma.contains("schließen")) result.removeIf(s -> s.contains("schloß"));
    if (lemma.endsWith("schluß")) {
      return List.of();
    }
    if (lemma.equals("wissen") || lemma.equals("wißen")) result.removeIf(s -> s.contains("wißt") || s.contains("wußt"));
    if (lemma.contains("fassen") || lemma.equals("faßen")) result.removeIf(s -> s.contains("faßt"));

    String lowLemma = lemma.toLowerCase(Locale.ROOT);
    // Drops forms ending in "lande" or "landen": lemma "Ausland" loses "Auslande" and "Auslanden"
    // but keeps "Ausland".
    if (lowLemma.endsWith("land")) {
      result.removeIf(s -> s.toLowerCase(Locale.ROOT).matches(".*landen?"));
    }
    if (lowLemma.endsWith("thema")) {
      // drop the plural form "Themata"
      result.removeIf(s -> s.toLowerCase(Locale.ROOT).endsWith("themata"));
    }
    if (lowLemma.matches("(lese)?eck")) {
      return List.of();
    }
    if (form.equalsIgnoreCase("ich") && targetPos.matches(".*PLU.*")) {
      result.remove("ihr");
    }
    // For du, dir and dich, polite forms (starting with "Ih" or equal to "Sie") are dropped, and
    // capital "Dir" goes only when lowercase "dir" is also present.
    if (form.matches("du|di(r|ch)")) {
      result.removeIf(s -> s.startsWith("Ih") || s.equals("Sie"));
      if (result.contains("dir")) {
        result.remove("Dir");
      }
    }
    if (form.matches("mein(e[mnsr]?)?")) {
      result.removeIf(s -> s.startsWith("Ihr"));
    }
    if (form.matches("Ihr(e[mnsr])?")) {
      result.removeIf(s -> !s.startsWith("Ihr"));
    }
    // Case-insensitive "all", "alle" or "alle" plus one character also gets the forms synthesized
    // for lemma "all".
    if (form.matches("(?iu)all(e.?)?") && !"all".equals(lemma)) {
      result.addAll(super.synthesize(form, "all", srcPos, targetPos));
    }
    if (form.matches("eur(e.?)?")) {
      result.removeIf(s -> s.startsWith("euer"));
    }
    if (targetPos.matches(".*DAT:SIN.*")) {
      // Drops the dative -e: lemma "Tag" loses "Tage", and lemma "Haus" loses "Hause" and
      // "Hausse".
      result.removeIf(s -> s.equals(lemma + "e") || lemma.endsWith("s") && s.equals(lemma + "se"));
    }
    // First-person singular present keeps only forms ending in "e", e.g. "mache"; the listed verbs
    // are exempt.
    if (targetPos.matches("VER.*:1:SIN:PRÄ.*") && !lemma.matches("sein|wissen|müssen|dürfen|sollen|mögen|können|wollen")) {
      result.removeIf(s -> !s.endsWith("e"));
    }
    if (lemma.equals("Ideale")) return List.of();
    // Lemmas ending in "erer" get fixed forms: "Wanderer" gives "Wanderers" for GEN:SIN,
    // "Wanderern" for DAT:PLU, else "Wanderer".
    if (lemma.endsWith("erer")) {
      if (targetPos.matches(".*GEN:SIN.*")) return List.of(lemma + "s");
      if (targetPos.matches(".*DAT:PLU.*")) return List.of(lemma + "n");
      return List.of(lemma);
    }
    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return GermanCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "„" + text + "“";
  }

  @Override
  public Quotes getAllQuotes() {
    return PunctuationRules.genericQuotes;
  }

  @Override
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    // Case is preserved only if the superclass agrees, the start node is no noun, and the change
    // is not a pure case change over text longer than that node: prevText "zu Hause" with
    // replacement "zu hause" at node "zu" (length 2 < 8) yields false.
    Node firstNode = tree.findNodeAt(change.range().start());
    return super.shouldPreserveCase(change, tree, prevText) &&
           !noun.matches(firstNode) &&
           (firstNode == null ||
            firstNode.form().length() >= prevText.length() ||
            !prevText.equalsIgnoreCase(change.replacement()));
  }
}
