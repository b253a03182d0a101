package stubs.parser;

import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

/**
 * Stands in for the cloud parser on Ukrainian.
 * The Ukrainian rules of the {@link HeadRulesParser} (there is no local parser): a sentence is split by
 * LanguageTool's word tokenizer, tagged by the tree support, and given arcs by simple head rules. The first
 * verb heads the sentence; prepositions, adjectives, determiners and numerals hang on the next noun;
 * nouns hang on the verb of their clause by case (nsubj, obj, iobj, obl after a preposition) or on the
 * noun before them (nmod in the genitive); coordinated words are conj of the first, subordinate verbs
 * ccomp of the root.
 */
public class UkrainianHeadRulesParser extends HeadRulesParser<Tree.Token> {
  private final TreeSupport support;

  public UkrainianHeadRulesParser(TreeSupport support) {
    super(support.language());
    this.support = support;
  }

  @Override
  protected List<Tree.Token> tag(List<String> forms) {
    return support.tagTokens(forms);
  }

  @Override
  protected void attach(List<String> forms, List<Tree.Token> tagged, int[] heads, String[] rels) {
    int n = forms.size();
    String[] kinds = new String[n];
    for (int i = 0; i < n; i++) kinds[i] = kind(tagged.get(i));

    int root = -1;
    for (int i = 0; i < n && root < 0; i++) if (kinds[i].equals("verb") && !subordinate(kinds, i)) root = i;
    for (int i = 0; i < n && root < 0; i++) if (kinds[i].startsWith("noun")) root = i;
    for (int i = 0; i < n && root < 0; i++) if (!kinds[i].equals("punct")) root = i;
    if (root < 0) root = 0;

    for (int i = 0; i < n; i++) {
      if (i == root) {
        heads[i] = -1;
        rels[i] = "root";
        continue;
      }
      String kind = kinds[i];
      int verb = clauseVerb(kinds, i, root);
      int nominal = nextNominal(kinds, i);
      heads[i] = verb;
      switch (kind) {
        case "punct" -> { heads[i] = root; rels[i] = "punct"; }
        case "prep" -> { heads[i] = nominal >= 0 ? nominal : verb; rels[i] = "case"; }
        case "adj", "det", "num" -> {
          if (nominal >= 0) {
            heads[i] = nominal;
            rels[i] = kind.equals("adj") ? "amod" : kind.equals("det") ? "det" : "nummod";
          } else {
            rels[i] = "xcomp";
          }
        }
        case "cc" -> { heads[i] = nextWord(kinds, i); rels[i] = "cc"; }
        case "mark" -> { heads[i] = nextVerb(kinds, i, verb); rels[i] = "mark"; }
        case "adv", "part" -> { heads[i] = kinds.length > i + 1 && kinds[i + 1].equals("verb") ? i + 1 : verb; rels[i] = "advmod"; }
        case "verb" -> {
          // a verb hangs on an earlier verb of its clause or on the root, never on a later one, which may hang on it
          if (verb > i) heads[i] = root;
          rels[i] = subordinate(kinds, i) ? "ccomp" : i > 0 && kinds[i - 1].equals("verb") ? "xcomp" : "conj";
        }
        default -> {
          if (kind.startsWith("noun")) {
            int previous = i - 1;
            while (previous >= 0 && (kinds[previous].equals("adj") || kinds[previous].equals("det"))) previous--;
            if (previous >= 0 && kinds[previous].equals("cc") && coordinated(kinds, previous) >= 0) {
              heads[i] = coordinated(kinds, previous);
              rels[i] = "conj";
            } else if (afterPreposition(kinds, i)) {
              rels[i] = "obl";
            } else if (kind.endsWith("v_rod") && previous >= 0 && kinds[previous].startsWith("noun")) {
              heads[i] = previous;
              rels[i] = "nmod";
            } else {
              boolean hasSubject = false;
              for (int j = 0; j < i; j++) hasSubject |= heads[j] == verb && "nsubj".equals(rels[j]);
              rels[i] = switch (kind) {
                // a second nominative that may be an accusative is the object ("Він з'їв м'ясо")
                case "noun:v_naz" -> hasSubject && tagged.get(i).hasPos("noun.*v_zna.*") ? "obj" : "nsubj";
                case "noun:v_zna" -> "obj";
                case "noun:v_dav" -> "iobj";
                default -> "obl";
              };
            }
          } else {
            rels[i] = "dep";
          }
        }
      }
      if (heads[i] == i || heads[i] < 0) heads[i] = root;
    }
  }

  /** One word class per token from its readings: a verb only if no nominal reading competes, a noun with its likeliest case. */
  private static String kind(Tree.Token token) {
    List<String> all = token.tokenReadings().stream().map(Tree.Reading::pos).filter(p -> p != null).toList();
    // A capitalized adjective is no proper name ("Вільна" is not "Вільно")
    List<String> tags = all.stream().anyMatch(t -> t.startsWith("adj")) ? all.stream().filter(t -> !t.contains(":prop")).toList() : all;
    if (all.isEmpty()) return token.form().chars().anyMatch(Character::isLetterOrDigit) ? "noun:x" : "punct";
    if (tags.stream().anyMatch(t -> t.startsWith("prep"))) return "prep";
    if (tags.stream().anyMatch(t -> t.startsWith("conj:coord"))) return "cc";
    if (tags.stream().anyMatch(t -> t.startsWith("conj:subord"))) return "mark";
    if (tags.stream().anyMatch(t -> t.startsWith("noun"))) {
      for (String caze : List.of("v_naz", "v_zna", "v_rod", "v_dav", "v_oru", "v_mis")) {
        if (tags.stream().anyMatch(t -> t.startsWith("noun") && t.contains(caze))) return "noun:" + caze;
      }
      return "noun:x";
    }
    if (tags.stream().anyMatch(t -> t.startsWith("adj") && t.contains("pron"))) return "det";
    if (tags.stream().anyMatch(t -> t.startsWith("numr") || t.startsWith("number"))) return "num";
    if (tags.stream().anyMatch(t -> t.startsWith("adj"))) return "adj";
    if (tags.stream().anyMatch(t -> t.startsWith("verb"))) return "verb";
    if (tags.stream().anyMatch(t -> t.startsWith("adv"))) return "adv";
    if (tags.stream().anyMatch(t -> t.startsWith("part"))) return "part";
    return "dep";
  }

  private static boolean clauseBoundary(String kind) {
    return kind.equals("punct") || kind.equals("cc") || kind.equals("mark");
  }

  /** A verb whose clause starts with a subordinating conjunction. */
  private static boolean subordinate(String[] kinds, int i) {
    for (int j = i - 1; j >= 0; j--) {
      if (kinds[j].equals("mark")) return true;
      if (clauseBoundary(kinds[j])) return false;
    }
    return false;
  }

  /** The nearest verb of the token's clause, else the root. */
  private static int clauseVerb(String[] kinds, int i, int root) {
    for (int j = i - 1; j >= 0 && !clauseBoundary(kinds[j]); j--) if (kinds[j].equals("verb")) return j;
    for (int j = i + 1; j < kinds.length && !clauseBoundary(kinds[j]); j++) if (kinds[j].equals("verb")) return j;
    return root;
  }

  private static int nextNominal(String[] kinds, int i) {
    for (int j = i + 1; j < kinds.length; j++) {
      if (kinds[j].startsWith("noun")) return j;
      if (!kinds[j].equals("adj") && !kinds[j].equals("det") && !kinds[j].equals("num") && !kinds[j].equals("adv")) return -1;
    }
    return -1;
  }

  private static int nextVerb(String[] kinds, int i, int fallback) {
    for (int j = i + 1; j < kinds.length && !kinds[j].equals("punct"); j++) if (kinds[j].equals("verb")) return j;
    return fallback;
  }

  private static int nextWord(String[] kinds, int i) {
    return i + 1 < kinds.length && !kinds[i + 1].equals("punct") ? i + 1 : -1;
  }

  /** The noun before a coordinating conjunction, possibly before a comma-separated list. */
  private static int coordinated(String[] kinds, int cc) {
    for (int j = cc - 1; j >= 0; j--) {
      if (kinds[j].startsWith("noun")) {
        int first = j;
        while (first >= 2 && kinds[first - 1].equals("punct") && kinds[first - 2].startsWith("noun")) first -= 2;
        return first;
      }
      if (!kinds[j].equals("adj") && !kinds[j].equals("det")) return -1;
    }
    return -1;
  }

  private static boolean afterPreposition(String[] kinds, int i) {
    for (int j = i - 1; j >= 0; j--) {
      if (kinds[j].equals("prep")) return true;
      if (!kinds[j].equals("adj") && !kinds[j].equals("det") && !kinds[j].equals("num")) return false;
    }
    return false;
  }
}
