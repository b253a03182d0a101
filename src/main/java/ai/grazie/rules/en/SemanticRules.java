/*
 * Builds the semantic rule list: two date rules that take their patterns from EnglishDateChecker,
 * a dangling-modifier rule, and the commonly confused words rule from WordConfusion. Most of the
 * code assembles danglingModifier as a chain of conditions. A participle or fronted non-verbal
 * phrase must attach to a main clause, which is marked "MainClause". The noun it seems to relate
 * to is then marked "Noun", either the nearest preceding argument or the main clause subject.
 * Last, a SemCompatibility check matching the modifier's shape must find that predicate and noun
 * do not fit. The marks are set before the semantic checks read them through marked pointers.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.en.SemCompatibility.Relation;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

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
  /**
   * Each PatternRule gets a supplier of its pattern; the date rules take method references on the
   * shared EnglishDateChecker instance.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Semantics.ABSOLUTE_DATE_ISSUES", "Absolute date issues",
                           "Check that the dates are valid and the weekdays are consistent with the dates.", null,
                           EnglishDateChecker.INSTANCE::absolutePattern) {
        // The weekday example depends on the current date, so it is built on each call
        @Override
        public List<Example> getExamples(RuleClient client) {
          return List.of(EnglishDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
                         new Example("An example of an incorrect date is <b>April 31, 2000</b>"));
        }
      },
      new Rule.PatternRule("Semantics.RELATIVE_DATE_ISSUES", "Relative date issues",
                           """
                           Find various mistakes assuming the text relates to the current date:
                           <ul>
                           <li>Using a past-tense verb with a future date,
                           <li>Suspicious usage of dates from the previous year at the beginning of a new one,
                           <li>Dates without no year specified (so likely from the current year) with non-matching week day.
                           </ul>
                           """,
                           null,
                           EnglishDateChecker.INSTANCE::relativePattern) {
        @Override
        public List<Example> getExamples(RuleClient client) {
          return List.of(new Example("It was in <b>2048</b>."),
                         EnglishDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.current));
        }
      },
      new Rule.PatternRule("Semantics.DANGLING_MODIFIER", "Dangling or misplaced modifier",
                           "A misplaced modifier is a word, phrase, or clause improperly separated from the word it modifies or describes.\n" +
                           "A dangling modifier is a word, phrase, or clause that doesn\u2019t clearly and logically relate to the word it\u2019s intended to modify.\n",
                           "https://webapps.towson.edu/ows/moduleDangling.htm",
                           SemanticRules::danglingModifier,
                           new Example("<b>Being a rainy day</b>, we had to abandon the match.")),
      WordConfusion.commonlyConfusedWords()
    );
  }

  /**
   * Matches the first child phrase when it is not a verb, and either has the copula "being" and no
   * auxiliary ("Being a rainy day") or has no copula or auxiliary and no case word starting with a
   * past participle.
   */
  private static final NodePattern frontedNonVerbalModifier = firstChildPhrase.noPos("VB.*").andOr(
    N.withDependent("cop", N.form("being")).noDependents("aux.*"),
    N.noDependents("cop|aux|aux:pass").noDependents("case", firstWord.pos("VBN"))
  );

  /**
   * A phrase without its own subject or marker, so it is not a full clause, that is a participle
   * or a fronted non-verbal modifier; a "when" adverb excludes it.
   */
  static final NodePattern subjectModifier = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|mark")
    .andOr(N.pos("VBG|VBN"), frontedNonVerbalModifier)
    .noDependents("advmod", N.form("when")); // fronted clause, not a phrase

  static NodePattern danglingModifier() {
    // Scans the adjective and its conjuncts with ConjSequence, so "Tired and hungry, the car ..."
    // is tested on each adjective in turn.
    var adjSemanticMismatch = new ConjSequence(N.potentialPos("JJ.*")).any(incompatibleWithNoun(Relation.Subject));
    var npSemanticMismatch = new ConjSequence(N.pos("NN.*")).any(incompatibleWithNoun(Relation.Subject));
    var verbObjSemanticMismatch = incompatibleWithNoun(Relation.Object);
    // The second alternative handles a gerund whose subject slot holds the noun only as Possible.
    // It marks the gerund "Predicate" and then looks in the main clause, possibly through xcomp,
    // for an object or oblique that is a Likely subject of it.
    var verbSubjSemanticMismatch = or(
      incompatibleWithNoun(Relation.Subject),

      // Probably a nominal subject is missing, and the nearest noun is its object,
      // like "Searching family records was the simplest way to find my ancestors."
      SemCompatibility.Possible.between(Relation.Subject, anchor(), marked("Noun")).markAs("Predicate")
        .and(markedNodeMatches("MainClause", possiblySkipDown(
          "xcomp", N.withDependent("i?obj|obl", SemCompatibility.Likely.between(Relation.Subject, marked("Predicate"), anchor()))))
      ));

    // A clause after its head whose previous sibling is a subject, object or oblique argument,
    // also after the head; that argument is marked "Noun". The message names it as a pronoun when
    // it is tagged PRP.
    NodePattern postNpModifier = EnglishTreePatterns.clause.afterHead().withPrevSibling(N.afterHead().withHeadRelation("nsubj.*|i?obj|obl").markAs("Noun"))
      .andOr(
        markedNodeMatches("Noun", N.pos("PRP.*").message("This modifier phrase doesn’t seem to relate to the nearest pronoun '$Noun'")),
        N.message("This modifier phrase doesn’t seem to relate to the nearest noun '$Noun'")
      );
    // Marks the main clause's nsubj, nsubj:pass or expl as "Noun", skipping nodes labeled PRODUCT
    // or ORGANIZATION.
    NodePattern clauseSubjectModifier = markedNodeMatches("MainClause", N.withDependent("nsubj(:pass)?|expl",
                                                                                        N.noLabel("PRODUCT|ORGANIZATION").markAs("Noun")))
      .message("This modifier phrase doesn’t seem to relate to the subject '$Noun'");

    // A past participle whose implied argument undergoes the action, so it is checked with the
    // Object relation.
    NodePattern passiveVbnModifier = N.pos("VBN").andOr(
      N.withDependent("aux:pass|cop", N.form("being")),
      N.noDependents("cop|aux|aux:pass"));

    // Gerunds and perfect participles ("having eaten") are checked with the Subject relation,
    // except passive ones, which use Object.
    NodePattern gerundModifier = or(
      N.pos("VBG"),
      N.pos("VBN").withDependent("aux", N.form("having"))
    );

    // Skips up through an nsubj link so a modifier inside the subject phrase still reaches its
    // main clause.
    NodePattern skipNsubjMainCl = skipUp("nsubj", N.markAs("MainClause"));
    // Introductory phrases that should be parsed as gerunds but semantically act as prepositions
    NodePattern commonIntroPhrase = or(N.form("considering"), N.form("considered").withDependent("aux", N.form("having")));
    // Steps in order: exclude "considering"-type openers, even in conjuncts; require advcl
    // attachment or a fronted acl or amod ending in a comma; mark the noun; run the semantic check
    // that fits the modifier's shape; highlight the phrase.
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

  /**
   * Walks the node, then its conj dependents. It returns the first conjunct's match of condition
   * and stops with null at the first conjunct that fails filter, so conjuncts after it are never
   * tested.
   */
  private record ConjSequence(NodePattern filter) {
    NodePattern any(NodePattern condition) {
      return custom((n, m) -> {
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
    // The anchor, the modifier's predicate, is judged against the node marked "Noun"; the pattern
    // matches only when the pair is Unlikely.
    return SemCompatibility.Unlikely.between(rel, anchor(), marked("Noun"));
  }
}
