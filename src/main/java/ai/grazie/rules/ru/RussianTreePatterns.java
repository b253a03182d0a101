/*
 * Shared node patterns and helpers for Russian dependency-tree rules: quotation marks, clause and
 * wh-word detection, dashes, emphasis particles, verb forms and prepositions. The patterns are
 * static constants built from NodePattern combinators. findWh and findOwnPreposition walk a node's
 * dependents or neighbours, and normalizePreposition maps preposition variants to one base form so
 * callers can compare them.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.arrow;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.tree.NodePattern.*;

class RussianTreePatterns {
  static final Quotes quotes = new Quotes("«» „“ “” ‘’");
  static final NodePattern definitelyOpeningQuotations = quotes.definitelyOpening();
  static final NodePattern definitelyClosingQuotations = quotes.definitelyClosing();
  static final NodePattern openingQuotations = quotes.opening();
  static final NodePattern closingQuotations = quotes.closing();
  /**
   * Besides the configured quote pairs, an ellipsis token or any token containing a straight
   * double quote also counts as a quotation.
   */
  static final NodePattern anyQuotation = or(quotes.any(), N.form("…|\\.{3}|.*\".*"));

  /**
   * A node heads a clause if it is verb-tagged or has a copula, auxiliary, subject or
   * adverbial-clause dependent.
   */
  static final NodePattern clause = or(N.pos("VB.*"), N.withDependent("cop|aux.*|nsubj.*|csubj|advcl"));
  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound";
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";

  static final NodePattern whWord = or(
    N.lemma("который|где|куда|зачем|сколько|какой|кто|когда"),
    N.form("что"),
    N.form("почему").noDependents(),
    N.form("как").noDependents("fixed"),
    N.form("чтобы").andNot(N.directlyAfter(N.form("того|тем"))),
    N.lemma("что").noHeadRelation("mark")
  );
  static final NodePattern whPhrase = custom(n -> findWh(n) != null);

  /**
   * The search is depth-first. It returns a direct dependent that matches whWord. Otherwise it
   * returns the result of descending into the first dependent whose relation is not conj, punct,
   * case, cc or acl, even when that result is null, so later dependents are never examined.
   */
  static Node findWh(Node node) {
    for (Node child : node.allDependents()) {
      if (whWord.matches(child)) return child;
      if (!child.hasHeadRelation("conj|punct|case|cc|acl")) {
        return findWh(child);
      }
    }
    return null;
  }

  static final NodePattern dashes = N.form("[-–—―]+");

  static final NodePattern emphasis = or(N.form("только|лишь|особенно|именно|исключительно|даже"),
                                         N.inFormSequence(1, "в", "особенности"));

  static final NodePattern finiteVerb = N.pos("VB:(Real|Past|Fut).*");
  static final String subjectRelations = "nsubj.*|csubj.*";
  static final NodePattern infinitive = N.pos("VB:INF.*");

  static final NodePattern commaOrStronger = or(PUNCT.form(".*[,.;:!?|/].*"), arrow, ellipsis);

  static final NodePattern wordInternalPunctuation = N.form("\\p{L}+\\.\\p{L}+");

  /** The particle of an indefinite pronoun: кто-то, что-либо, где-нибудь. */
  static final NodePattern toLiboNibud = N.form("то|либо|нибудь");

  /** A token the tokenizer glued together with internal or trailing punctuation, e.g. "см:ниже", "т.". */
  static final NodePattern tokenizerOvermerges = N.form("\\w+[:\\]]+\\p{L}+|\\p{L}+\\.");

  @Nullable
  static Node findOwnPreposition(Node node) {
    // The first case dependent wins, unless it is the "за" of "что за", which means the node has
    // no own preposition; in that case null is returned without looking at the mark.
    Node oblCase = node.findDependents("case").stream().findFirst().orElse(null);
    if (whatA.matches(oblCase)) return null;
    if (oblCase != null) return oblCase;

    Node mark = node.findSingleDependent("mark");
    if (mark != null && mark.hasPos("PREP")) {
      return mark;
    }

    // a foreign word whose preposition is attached to the preceding node
    Node prev = node.prevNode();
    if (prev != null && node.hasHeadRelation("flat:foreign") && prev.hasHeadRelation("case")) {
      return prev;
    }
    return null;
  }

  /**
   * Matches "за" whose previous sibling is "что" or "шо" and which hangs by a case relation on a
   * head that has the nominative POS pattern.
   */
  private static final NodePattern whatA = N.form("за").withPrevSibling(N.form("что|шо")).withHead("case", Case.Nom.posPattern);

  private static final Set<String> oPrepositions = Set.of(
    "со", "изо", "ото", "во", "ко", "подо", "надо", "передо"
  );

  /**
   * Expects a lower-cased form. "об" and "обо" become "о", forms in oPrepositions lose their final
   * letter ("передо" → "перед", "со" → "с"), and anything else is returned unchanged.
   */
  static String normalizePreposition(String lowForm) {
    if (lowForm.equals("об") || lowForm.equals("обо")) return "о";
    if (oPrepositions.contains(lowForm)) return lowForm.substring(0, lowForm.length() - 1);
    return lowForm;
  }

  final static NodePattern aNo = N.form("а|но");

  final static NodePattern foreignWord = N.withHeadRelation("flat:foreign");
}
