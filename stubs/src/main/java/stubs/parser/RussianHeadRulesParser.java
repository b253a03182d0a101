package stubs.parser;

import java.io.IOException;
import java.util.List;

import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;

/**
 * Stands in for the cloud parser on Russian.
 * The Russian rules of the {@link HeadRulesParser}: it splits a Russian sentence with LanguageTool's word tokenizer,
 * tags the words with LanguageTool's Russian tagger and attaches each word to a head by simple rules on those tags
 * (UD relations: root, nsubj, obj, obl, nmod, amod, det, nummod, case, cc, conj, mark, advmod, punct).
 */
public class RussianHeadRulesParser extends HeadRulesParser<String> {
  public RussianHeadRulesParser(Language language) {
    super(language);
  }

  @Override
  protected List<String> tag(List<String> forms) {
    try {
      return language.getTagger().tag(forms).stream().map(RussianHeadRulesParser::tags).toList();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void attach(List<String> forms, List<String> tags, int[] heads, String[] rels) {
    int n = forms.size();
    int root = first(tags, "VB:(Real|Past|Fut|IMP).*", 0, n);
    if (root < 0) root = first(tags, "(ADJ:Short|PT_Short|PRDC).*", 0, n);
    if (root < 0) root = first(tags, "(NN|PNN).*", 0, n);
    if (root < 0) root = 0;
    boolean hasSubject = false;
    for (int i = 0; i < n; i++) {
      heads[i] = root;
      String tag = tags.get(i);
      boolean afterFinite = i > 0 && has(tags.get(i - 1), "VB:(Real|Past|Fut).*");
      if (i == root) {
        heads[i] = -1;
        rels[i] = "root";
      } else if (!forms.get(i).matches(".*[\\p{L}\\p{N}].*")) {
        rels[i] = "punct";
      } else if (has(tag, "PREP")) {
        heads[i] = nextNominal(tags, i + 1, n, root);
        rels[i] = "case";
      } else if (forms.get(i).matches("(?i)и|или|а|но")) {
        heads[i] = i + 1 < n ? i + 1 : root;
        rels[i] = "cc";
      } else if (has(tag, "CONJ")) {
        rels[i] = "mark";
      } else if (has(tag, "(ADJ:(Posit|MPR)|Ord|PT:|Num).*") && !has(tag, "(NN|PNN|VB).*") && nextNominal(tags, i + 1, n, -1) >= 0) {
        heads[i] = nextNominal(tags, i + 1, n, -1);
        rels[i] = has(tag, "ADJ:MPR.*") ? "det" : has(tag, "NumC.*") ? "nummod:gov" : has(tag, "Num.*") ? "nummod" : "amod";
      } else if (has(tag, "(NN|PNN).*")) {
        boolean afterPrep = hasPrepBefore(tags, i);
        int conjunct = i > 1 && rels[i - 1] != null && rels[i - 1].equals("cc") ? prevNominal(tags, i - 2) : -1;
        if (conjunct >= 0) {
          heads[i] = conjunct;
          heads[i - 1] = i;
          rels[i] = "conj";
        } else if (afterPrep) {
          rels[i] = "obl";
        } else if (!hasSubject && has(tag, ".*:Nom($|:.*)")) {
          rels[i] = "nsubj";
          hasSubject = true;
        } else if (has(tag, "(NN|PNN).*:R($|:.*)") && prevNominal(tags, i - 1) >= 0 && prevNominal(tags, i - 1) == i - 1) {
          heads[i] = i - 1;
          rels[i] = "nmod";
        } else {
          rels[i] = "obj";
        }
      } else if (has(tag, "VB:INF.*") || afterFinite && forms.get(i).endsWith("тся") && has(tag, "VB:(Real|Fut).*")) {
        // an infinitive, or a -тся form written for one ("хочет учится"), right after a finite verb is its xcomp
        if (afterFinite) heads[i] = i - 1;
        rels[i] = "xcomp";
      } else {
        rels[i] = "advmod";
      }
    }
  }

  private static String tags(AnalyzedTokenReadings readings) {
    StringBuilder result = new StringBuilder();
    for (AnalyzedToken token : readings) {
      if (token.getPOSTag() != null) result.append(token.getPOSTag()).append('\n');
    }
    return result.toString();
  }

  private static boolean has(String tags, String regex) {
    return tags.lines().anyMatch(t -> t.matches(regex));
  }

  private static int first(List<String> tags, String regex, int from, int to) {
    for (int i = from; i < to; i++) {
      if (has(tags.get(i), regex)) return i;
    }
    return -1;
  }

  /** The noun or pronoun a preposition or an attribute at this position belongs to. */
  private static int nextNominal(List<String> tags, int from, int to, int otherwise) {
    for (int i = from; i < to; i++) {
      if (has(tags.get(i), "(NN|PNN).*")) return i;
      if (!has(tags.get(i), "(ADJ|Ord|PT:|Num|ADV).*")) break;
    }
    return otherwise;
  }

  private static int prevNominal(List<String> tags, int from) {
    for (int i = from; i >= 0; i--) {
      if (has(tags.get(i), "(NN|PNN).*")) return i;
      if (!has(tags.get(i), "(ADJ|Ord|PT:|Num).*")) break;
    }
    return -1;
  }

  private static boolean hasPrepBefore(List<String> tags, int i) {
    for (int j = i - 1; j >= 0; j--) {
      if (has(tags.get(j), "PREP")) return true;
      if (!has(tags.get(j), "(ADJ|Ord|PT:|Num).*")) return false;
    }
    return false;
  }
}
