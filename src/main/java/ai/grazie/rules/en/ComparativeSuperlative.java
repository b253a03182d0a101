/*
 * Detects misuse of comparative and superlative adjectives and offers rewrites. pattern() combines
 * three independent checks: duplication handles "more"/"most" followed by "much"/"many", confusion
 * handles a plain adjective where a comparative is expected, and unnecessarySynthetic handles
 * "more"/"less"/"most"/"least" used with an adjective. Both duplication and moreOld build their
 * suggestions from syntheticForms, which inflects an adjective only when hasSingleSyllable accepts
 * it. Article agreement after a replacement is delegated to Articles.fixArticle.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.util.CharUtil;

import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

class ComparativeSuperlative {
  /**
   * Any one of the three alternatives is enough to report; they share no marks or state.
   */
  static NodePattern pattern() {
    return NodePattern.or(duplication(), unnecessarySynthetic(), confusion());
  }

  /**
   * Matches "more"/"most" directly before "much"/"many", with an adjective two tokens after.
   * Example: "more much big" passes the one-syllable test and becomes "much bigger". "more much
   * beautiful" fails it, so the fallback rewrites "more much" as "much more", giving "much more
   * beautiful". For "most many", the "much " prefix is empty, so the result is "biggest" or "most
   * beautiful".
   */
  private static NodePattern duplication() {
    return NodePattern.N.form("more|most").directlyBefore(NodePattern.N.form("much|many").markAs("Next"))
    .withNeighbor(2, NodePattern.N.pos("JJ"))
    .and((moreMost, match) -> {
      var comparative = moreMost.hasForm("more");
      String maybeMuch = comparative ? "much " : "";
      Node adj = moreMost.neighbor(2);
      List<String> syntheticForms = syntheticForms(moreMost, adj);
      if (!syntheticForms.isEmpty()) {
        // Each inflected form adds its own corrector on the reassigned match, so several forms
        // become alternative suggestions. Only superlatives get an article fix joined;
        // comparatives pass null in its place.
        for (var form : syntheticForms) {
          match = match.withCorrector(NodeCorrector.replaceNodes(moreMost, adj, maybeMuch + form)
            .join(comparative ? null : Articles.fixArticle(moreMost, form)));
        }
        return match;
      } else {
        // The fallback covers just "more much" or "most many" (anchor plus neighbor 1) and leaves
        // the adjective untouched.
        return match.withCorrector(NodeCorrector.replaceNodes(moreMost, moreMost.neighbor(1), maybeMuch + moreMost.form()));
      }
    })
    .message("'$Next' is not used after '$_'");
  }

  /**
   * Flags a positive adjective, or one that may be superlative, used where a comparative is
   * expected. Adjectives that could already be comparative (JJR/RBR) are excluded, as are spatial
   * words such as "back" and "home". The two contexts are an adjective right after an intensifying
   * "way" ("way big") and an adjective right before "than" ("big than"). Both are fixed by
   * inflecting to JJR, for example "way bigger" or "bigger than". The match is dropped when that
   * inflection yields no suggestion.
   */
  private static NodePattern confusion() {
    return NodePattern.or(
      NodePattern.N.potentialPos("JJS"),
      NodePattern.N.potentialPos("JJ").noDependents("advmod|amod")
    ).noPotentialPos("JJR|RBR")
      .noForm("back|outside|inside|home")
      .andOr(
        NodePattern.N.withHeadRelation("amod|advmod"),
        NodePattern.N.withHeadRelation("advcl").beforeHead(),
        NodePattern.ROOT.withDependent("cop")
      ).andOr(
        NodePattern.N.directlyAfter(NodePattern.N.form("way").directlyBeforeHead()
        .withHead("advmod|obl:npmod", NodePattern.N.noForm("a?round"))
        .noDependents().message("'$_' is normally followed by a comparative")),
        NodePattern.N.directlyBefore(NodePattern.N.form("than").andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("case")))
                             .message("A comparative is normally used before '$_'"))
      ).correct(NodeCorrector.inflect("JJ.*", "JJR"))
      .onlyWithSuggestions();
  }

  /**
   * The adj pattern rules out constructions where "more"/"most" belongs with something other than
   * the adjective: coordinated adjectives, "than anything" comparisons, predicative uses that have
   * an adverb, modifiers of plural nouns, hyphenated compounds, and set phrases such as "the more
   * the merrier".
   */
  private static NodePattern unnecessarySynthetic() {
    var adj = NodePattern.N.pos("JJ.*").noDependents("conj")
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("than"))
                            .andOr(NodePattern.N.form("anything"), NodePattern.N.pos("JJ")))
      .andNot(NodePattern.N.withDependent("advmod", NodePattern.N).withDependent("cop", NodePattern.N.form("be|been")))
      .andNot(NodePattern.N.withHead("amod", NodePattern.N.pos("NNS")))
      .andNot(NodePattern.N.withHead("advmod", NodePattern.N.pos("JJ")))
      .andNot(NodePattern.N.withHead("amod|advmod", NodePattern.N.lemma("key|end|level|income|cost")))
      .noForm("upper|lower|prone|real|apt")
      .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
      .andNot(NodePattern.N.form("merrier|better").withDependent("det"));
    // The degree word must modify the adjective, optionally through an obl:npmod link. It must
    // either precede the adjective with no sibling between them, or follow it directly.
    // "more"/"less" after a number (as in "five more") is skipped.
    return NodePattern.N.form("more|less|most|least")
      .includeIntoReport()
      .withHead("advmod", CommonPatterns.skipUp("obl:npmod", adj.markAs("Adj")))
      .andOr(
        NodePattern.N.beforeHead().andNot(NodePattern.N.withNextSibling(NodePattern.N.beforeHead())),
        NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Adj")))
      .andNot(NodePattern.N.form("more|less").directlyAfter(EnglishTreePatterns.number))
      .andOr(moreBetter(), moreOld());
  }

  /**
   * Suggests the short form in place of an analytic one, for example "more old" → "older" and
   * "most big" → "biggest". The checks on the adjective skip uses where the analytic form is
   * normal, such as before "than" with an adjective head, or as a modifier of a plural,
   * uncountable or compound noun.
   */
  private static NodePattern moreOld() {
    var excludeAfterCopulaLike = NodePattern.or(
      NodePattern.N.withHeadRelation("xcomp"), NodePattern.N.withDependent("cop")
    ).noDependents("obl", NodePattern.N.afterHead().pos("NNS"));
    return NodePattern.N.form("more|most").directlyBeforeHead().noDependents("det")
      .withHead(
        NodePattern.N.pos("JJ").includeIntoReport()
          .andNot(NodePattern.N.withHead("amod", NodePattern.or(
            NodePattern.N.pos("NNS"),
            Semantics.possiblyUncountableLemma,
            NodePattern.N.withDependent("compound")
          )))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("than").withHead(NodePattern.N.pos("JJ.*"))))
          .andNot(NodePattern.N.withDependent("cop").and(Semantics.possiblyUncountableLemma))
      ).andNot(NodePattern.N.form("most").withHead(excludeAfterCopulaLike))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("DT").withHeadRelation("fixed")))
      .and((moreMost, match) -> {
          var adj = Objects.requireNonNull(moreMost.head());
          List<String> syntheticForms = syntheticForms(moreMost, adj);
          if (!syntheticForms.isEmpty()) {
            for (var form : syntheticForms) {
              match = match.withCorrector(NodeCorrector.replaceNodes(moreMost, adj, form)
                                            .join(Articles.fixArticle(moreMost, form)));
            }
            var adjKind = moreMost.hasForm("more") ? "comparative" : "superlative";
            return match.withMessage("Did you mean the short " + adjKind + " form '" + syntheticForms.get(0) + "'?");
          }
          // Returning null instead of a match means an adjective with no one-syllable inflection
          // ("more beautiful") yields no report.
          return null;
      });
  }

  /**
   * The target tag follows the degree word: "more" asks for JJR, and anything else (here "most")
   * asks for JJS. Words of more than one syllable get an empty list without ever being inflected.
   */
  private static List<String> syntheticForms(Node moreMost, Node adj) {
    return hasSingleSyllable(adj.lowForm()) ? adj.tree().treeSupport().inflectNode(adj, "JJ", moreMost.hasForm("more") ? "JJR" : "JJS") : List.of();
  }

  /**
   * Skips leading consonants, one vowel run and one consonant run, then counts what remains. Only
   * lowercase vowels count, with "y" treated as a vowel. Examples: "big" leaves 0 → true; "dry"
   * leaves 0 → true; "nice" leaves "e" (1, not "-le") → true; "able" leaves "e" but ends in "le" →
   * false; "simple" leaves "ple" (3) → false. An empty string leaves 0 and returns true.
   */
  static boolean hasSingleSyllable(String form) {
    IntPredicate isVowel = c -> CharUtil.isAnyOf("aeiouy", (char)c);
    IntPredicate isConsonant = isVowel.negate();
    var afterFirstSyllable =
      form.chars()
          .dropWhile(isConsonant)
          .dropWhile(isVowel)
          .dropWhile(isConsonant)
          .count();
    return afterFirstSyllable == 0L || afterFirstSyllable == 1L && form.endsWith("e") && !form.endsWith("le");
  }

  /**
   * Matches a degree word attached to, or directly after, an adjective that is already comparative
   * or superlative ("more better", "less bigger"). It is excluded when a positive adjective
   * follows.
   */
  private static NodePattern moreBetter() {
    return (NodePattern.or(NodePattern.N.withHead(NodePattern.N.pos("JJ[RS]")),
                          NodePattern.N.directlyAfter(NodePattern.N.pos("JJ[RS]")))
              .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("JJ"))))
      .and((node, match) -> {
          var head = Objects.requireNonNull(node.head());
          var comparative = head.hasPos("JJR");
          // When the degree word is not attached to a JJR/JJS head, the adjective is the token
          // directly before it, so both the head and the comparative flag are taken from there.
          if (!head.hasPos("JJ[RS]")) {
            head = node.neighbor(-1);
            comparative = node.neighbor(-1).hasPos("JJR");
          }
          // "more"/"most" is simply deleted, and the article before it is made to agree with the
          // next word. "less"/"least" keep their meaning, so instead the adjective is inflected
          // back to its positive form ("less bigger" → "less big").
          if (node.hasForm("more|most")) {
            var remove = NodeCorrector.replace(node, "");
            Node next = node.nextNode();
            if (next != null) {
              remove = remove.join(Articles.fixArticle(node, next.form()));
            }
            match = match.withCorrector(remove);
          } else {
            match = match.withCorrector(NodeCorrector.inflect(head, "JJ.*", "JJ"));
          }
          // A comparative placed after the degree word, with no adverb of its own, also gets an
          // intensifier alternative: "more better" → "much better", and "less bigger" → "little
          // bigger".
          if (comparative && !node.hasDependent("advmod") && node.isBefore(head)) {
            if (node.hasForm("more|most")) match = match.withCorrector(NodeCorrector.replace(node, "much"));
            else match = match.withCorrector(NodeCorrector.replace(node, "little"));
          }
          String adjKind = comparative ? "comparative" : "superlative";
          return match.withMessage("'" + node.lowForm() + "' should not be used with a " + adjKind + " adjective");
      });
  }
}
