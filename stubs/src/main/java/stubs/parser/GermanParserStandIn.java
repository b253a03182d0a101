package stubs.parser;

import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.TextRange;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the cloud dependency parser of German (model gml-all-trf-v4-exp), which is not to be had here.
 * It tokenizes each sentence, tags the tokens with the tree support's tagger and attaches them by a few plain
 * rules of German word order: the finite verb (or the participle/infinitive it goes with) heads the main clause;
 * a clause after a subordinating conjunction or relative pronoun is headed by its last verb and hangs on the main
 * one; articles, adjectives, numbers and prepositions attach to the next noun, adverbs to a next adjective or
 * adverb; nouns and pronouns are subjects (the first in the nominative) or objects (obl with a preposition); the
 * rest attaches to its clause head.
 */
public class GermanParserStandIn extends HeadRulesParser<Tree.Token> {
  private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+(?:['’*_][\\p{L}]+|(?:\\.\\p{N}+)+)?|\\S");
  private final TreeSupport support;

  public GermanParserStandIn(TreeSupport support) {
    super(support.language());
    this.support = support;
  }

  @Override
  protected void tokenize(String text, List<String> forms, List<TextRange> ranges) {
    Matcher m = TOKEN.matcher(text);
    while (m.find()) {
      ranges.add(new TextRange(m.start(), m.end()));
      forms.add(m.group());
    }
  }

  @Override
  protected List<Tree.Token> tag(List<String> forms) {
    return forms.stream().map(support::tagToken).toList();
  }

  @Override
  protected void attach(List<String> forms, List<Tree.Token> tokens, int[] head, String[] rel) {
    int n = tokens.size();

    // clauses: a subordinate one starts at a subordinating conjunction or a relative pronoun after a comma
    int[] clause = new int[n];
    int clauseCount = 1;
    for (int i = 0; i < n; i++) {
      boolean starts = i > 0 && (is(tokens.get(i), "KON:UNT.*") ||
                                 ",".equals(tokens.get(i - 1).form()) && is(tokens.get(i), "PRO:(REL|DEM).*"));
      if (starts) clauseCount++;
      clause[i] = starts ? clauseCount - 1 : i > 0 ? clause[i - 1] : 0;
    }
    int[] clauseHead = new int[clauseCount];
    for (int c = 0; c < clauseCount; c++) {
      int finite = -1, other = -1, any = -1, ambiguous = -1;
      for (int i = 0; i < n; i++) {
        if (clause[i] != c) continue;
        if (any < 0 && !is(tokens.get(i), "PKT.*") && !tokens.get(i).form().matches("\\p{P}")) any = i;
        if (isVerb(tokens.get(i), "VER:[123].*|VER:(AUX|MOD):[123].*") && (finite < 0 || c > 0)) finite = i;
        if (is(tokens.get(i), "VER:[123].*|VER:(AUX|MOD):[123].*") && ambiguous < 0) ambiguous = i;
        if (isVerb(tokens.get(i), "VER:(INF|PA2|EIZ).*|PA2.*")) other = i;
      }
      // a finite form that may be another word heads its clause only when no verb does ("Ich weiß")
      clauseHead[c] = other >= 0 ? other : finite >= 0 ? finite : ambiguous >= 0 ? ambiguous : Math.max(any, 0);
      for (int i = 0; i < n; i++) {
        if (clause[i] == c && i != clauseHead[c] && isVerb(tokens.get(i), "VER:(AUX|MOD).*|VER:[123].*") && other >= 0) {
          head[i] = clauseHead[c];
          rel[i] = "aux";
        }
      }
    }

    int root = n == 0 ? -1 : clauseHead[0];
    for (int i = 0; i < n; i++) {
      if (rel[i] != null) continue;
      Tree.Token t = tokens.get(i);
      int h = clauseHead[clause[i]];
      int noun = nextNoun(tokens, clause, i);
      if (i == root) {
        head[i] = -1;
        rel[i] = "root";
      } else if (i == h) {
        Tree.Token first = tokens.get(firstOf(clause, i));
        boolean relative = is(first, "PRO:(REL|DEM).*");
        head[i] = relative ? lastNounBefore(tokens, firstOf(clause, i), root) : root;
        rel[i] = relative ? "acl:relcl" : first.form().matches("(?i)dass|ob") ? "ccomp" : "advcl";
      } else if (t.form().matches("\\p{P}|[-–—]")) {
        head[i] = i == n - 1 ? root : h;
        rel[i] = "punct";
      } else if (i + 1 < n && is(t, "ADV.*") && is(tokens.get(i + 1), "(ADJ|ADV).*") && clause[i + 1] == clause[i]) {
        head[i] = i + 1;
        rel[i] = "advmod";
      } else if (is(t, "KON:UNT.*")) {
        head[i] = h;
        rel[i] = "mark";
      } else if (is(t, "KON:NEB.*")) {
        head[i] = noun >= 0 ? noun : h;
        rel[i] = "cc";
      } else if (noun >= 0 && is(t, "(ART|PRO:POS|PRO:DEM:.*:(BEG|B/S)|PRO:IND:.*:(BEG|B/S)).*")) {
        head[i] = noun;
        rel[i] = is(t, "PRO:POS.*") ? "det:poss" : "det";
      } else if (noun >= 0 && is(t, "(ADJ|PA[12]):(NOM|AKK|DAT|GEN).*")) {
        head[i] = noun;
        rel[i] = "amod";
      } else if (noun >= 0 && is(t, "ZAL.*")) {
        head[i] = noun;
        rel[i] = "nummod";
      } else if (noun >= 0 && is(t, "(PRP|APPR).*")) {
        head[i] = noun;
        rel[i] = "case";
      } else if (is(t, "(SUB|EIG|PRO:PER|PRO:REL|PRO:DEM|PRO:IND|ZAL).*")) {
        head[i] = h;
        boolean withCase = i > 0 && rel[i - 1] != null && rel[i - 1].equals("case") ||
                           i > 1 && "case".equals(rel[i - 2]) && head[i - 2] == i;
        rel[i] = withCase ? "obl" : !hasSubject(rel, head, h, i) && is(t, ".*NOM.*") ? "nsubj" : "obj";
      } else {
        head[i] = h;
        rel[i] = is(t, "(ADV|ADJ).*") ? "advmod" : "dep";
      }
    }
  }

  private static boolean is(Tree.Token token, String posRegex) {
    return token.hasPos(posRegex);
  }

  /**
   * A word counts as a verb only when it has no article, noun, adjective, pronoun or adverb reading ("eine", "Hause",
   * "lange", "bitte").
   */
  private static boolean isVerb(Tree.Token token, String posRegex) {
    return is(token, posRegex) && !is(token, "(ART|SUB|ADJ|PRO|ADV).*");
  }

  private static int firstOf(int[] clause, int i) {
    while (i > 0 && clause[i - 1] == clause[i]) i--;
    return i;
  }

  private static boolean hasSubject(String[] rel, int[] head, int h, int before) {
    for (int j = 0; j < before; j++) {
      if ("nsubj".equals(rel[j]) && head[j] == h) return true;
    }
    return false;
  }

  private static int lastNounBefore(List<Tree.Token> tokens, int i, int otherwise) {
    for (int j = i - 1; j >= 0; j--) {
      if (is(tokens.get(j), "(SUB|EIG).*")) return j;
    }
    return otherwise;
  }

  /** The next noun of the same clause, reached over articles, adjectives, numbers and prepositions only */
  private static int nextNoun(List<Tree.Token> tokens, int[] clause, int i) {
    for (int j = i + 1; j < tokens.size() && clause[j] == clause[i]; j++) {
      Tree.Token t = tokens.get(j);
      if (is(t, "(SUB|EIG).*")) return j;
      if (!is(t, "(ART|PRO:POS|PRO:DEM|PRO:IND|ADJ|PA[12]|ZAL|PRP|ADV).*")) return -1;
    }
    return -1;
  }
}
