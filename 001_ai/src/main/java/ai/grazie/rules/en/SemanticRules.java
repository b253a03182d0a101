package ai.grazie.rules.en;

import ai.grazie.rules.en.SemCompatibility.Relation;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightPhrase;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;

class SemanticRules {
  private static final NodePattern frontedNonVerbalModifier = firstChildPhrase.noPos("VB.*").andOr(
    N.withDependent("cop", N.form("being")).noDependents("aux.*"),
    N.noDependents("cop|aux|aux:pass").noDependents("case", firstWord.pos("VBN"))
  );

  static final NodePattern subjectModifier = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|mark")
    .andOr(N.pos("VBG|VBN"), frontedNonVerbalModifier)
    .noDependents("advmod", N.form("when")); // fronted clause, not a phrase

  static NodePattern danglingModifier() {
    var adjSemanticMismatch = new ConjSequence(N.potentialPos("JJ.*")).any(incompatibleWithNoun(Relation.Subject));
    var npSemanticMismatch = new ConjSequence(N.pos("NN.*")).any(incompatibleWithNoun(Relation.Subject));
    var verbObjSemanticMismatch = incompatibleWithNoun(Relation.Object);
    var verbSubjSemanticMismatch = or(
      incompatibleWithNoun(Relation.Subject),

      // Probably a nominal subject is missing, and the nearest noun is its object,
      // like "Searching family records was the simplest way to find my ancestors."
      SemCompatibility.Possible.between(Relation.Subject, anchor(), marked("Noun")).markAs("Predicate")
        .and(markedNodeMatches("MainClause", possiblySkipDown(
          "xcomp", N.withDependent("i?obj|obl", SemCompatibility.Likely.between(Relation.Subject, marked("Predicate"), anchor()))))
      ));

    // The noun must be an earlier sibling after the head, with a subject, object or oblique
    // relation. Pronouns get their own message.
    NodePattern postNpModifier = EnglishTreePatterns.clause.afterHead().withPrevSibling(N.afterHead().withHeadRelation("nsubj.*|i?obj|obl").markAs("Noun"))
      .andOr(
        markedNodeMatches("Noun", N.pos("PRP.*").message("This modifier phrase doesn’t seem to relate to the nearest pronoun '$Noun'")),
        N.message("This modifier phrase doesn’t seem to relate to the nearest noun '$Noun'")
      );
    // Subjects labelled PRODUCT or ORGANIZATION are never reported as the mismatched noun.
    NodePattern clauseSubjectModifier = markedNodeMatches("MainClause", N.withDependent("nsubj(:pass)?|expl",
                                                                                        N.noLabel("PRODUCT|ORGANIZATION").markAs("Noun")))
      .message("This modifier phrase doesn’t seem to relate to the subject '$Noun'");

    NodePattern passiveVbnModifier = N.pos("VBN").andOr(
      N.withDependent("aux:pass|cop", N.form("being")),
      N.noDependents("cop|aux|aux:pass"));

    NodePattern gerundModifier = or(
      N.pos("VBG"),
      N.pos("VBN").withDependent("aux", N.form("having"))
    );

    // Skips up through an nsubj relation and marks the clause that later "MainClause" checks refer
    // to.
    NodePattern skipNsubjMainCl = skipUp("nsubj", N.markAs("MainClause"));
    // Introductory phrases that should be parsed as gerunds but semantically act as prepositions
    NodePattern commonIntroPhrase = or(N.form("considering"), N.form("considered").withDependent("aux", N.form("having")));
    // Introductory "considering" and "having considered", also reached through a conj, are never
    // reported as dangling.
    return subjectModifier.andNot(possiblySkipDown("conj", commonIntroPhrase)).andOr(
      N.withHead("advcl", skipNsubjMainCl),
      N.beforeHead().and(phraseEndsWithComma).withHead("acl|amod", skipNsubjMainCl)
    ).andOr(postNpModifier, clauseSubjectModifier).andOr(
      frontedNonVerbalModifier.andOr(npSemanticMismatch, adjSemanticMismatch),
      new ConjSequence(passiveVbnModifier).any(verbObjSemanticMismatch),
      new ConjSequence(gerundModifier.noDependents("aux:pass")).any(verbSubjSemanticMismatch),
      new ConjSequence(gerundModifier.withDependent("aux:pass")).any(verbObjSemanticMismatch)
    ).and(highlightPhrase());
  }

  private record ConjSequence(NodePattern filter) {
    NodePattern any(NodePattern condition) {
      return custom((n, m) -> {
        // The head is checked first, then its conj dependents in order. The first conjunct failing
        // the filter ends the search with null, even if later conjuncts would match. The first
        // conjunct satisfying the condition supplies the match.
        for (Node conj : StreamEx.of(n).append(n.findDependents("conj"))) {
          if (filter.match(conj, m) == null) {
            return null;
          }
          NodeMatch cm = condition.match(conj, m);
          if (cm != null) {
            return cm;
          }
        }
        return null;
      });
    }
  }

  private static NodePattern incompatibleWithNoun(Relation rel) {
    // Only an Unlikely verdict yields a report. Nodes without animacy data give Unknown and are
    // never flagged.
    return SemCompatibility.Unlikely.between(rel, anchor(), marked("Noun"));
  }
}
