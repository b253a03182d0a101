/*
 * Builds the English rule that reports polarity items used in the wrong kind of clause and
 * suggests corrections. negative() finds negative-polarity items such as "anymore", "yet", "at
 * all" or "lift a finger" outside any negative, question or condition clause. Its fixes either
 * negate the governing verb through addNegation() or swap the item for a neutral word. positive()
 * finds positive-polarity items such as "too", "already", "rather" or "some" inside negated
 * clauses and swaps them for counterparts that fit a negation. Both sides decide licensing with
 * includeParentClauses, which climbs from a clause through conjunct, adverbial and complement
 * heads. Patterns share node marks ("Negation", "ClauseMember", "Yet", "Aux", "AtAllClause") that
 * must be set before later pointers or alreadyMarkedAs checks read them.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.misparsedPassiveAcl;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.NegativePhrases.negativeClause;
import static ai.grazie.rules.en.Semantics.removeNegativePrefix;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.phraseEnd;
import static ai.grazie.rules.tree.NodePointer.phraseStart;

/**
 * Holds only static patterns and helpers; rule() is the entry point that combines them.
 */
class PolarityItemViolations {
  /**
   * Tells includeParentClauses which item kind it is checking, which changes how conjunct heads
   * and ccomp/acl clauses are treated.
   */
  private enum Polarity {positive, negative}

  /*
   * Group of patterns describing entities/words that should appear only in specific contexts:
   * either in positive clauses (without negative markers), or in negative/conditional/question clauses.
   */

  private static final NodePattern onesXs = N.pos("NNS").withDependent("nmod:poss", N.form("his|her|its|my|their").noDependents(".*")
                                                           .markAs("Ones").includeIntoReport())
    .noDependents("amod");

  /**
   * Matches the "as" of "as if" or "as though", so such clauses count as conditions.
   */
  private static final NodePattern asCondition = N.inFormSequence(0, "as", "though|if");
  /**
   * A clause marked by if, whether, lest, without, "as if" or "as though" licenses
   * negative-polarity items, but an "if" that is the second word of "like if" does not.
   */
  static final NodePattern conditionClause = N.withDependent("mark", or(N.form("if|whether|lest|without"), asCondition))
      .noDependents("mark", N.inFormSequence(1, "like", "if"));

  /**
   * A relative clause on a subject, object or oblique of a condition clause; positive() uses it so
   * that "already" inside such a clause is not reported.
   */
  private static final NodePattern complexConditionClause = N.withHead("acl:relcl", N.withHead("obj|iobj|obl|nsubj.*", N.withHead(conditionClause)));

  /**
   * An adverbial "for X to Y" clause: it starts with "for", has its own subject and has a "to"
   * marker before the head; atAllViolation treats it as licensing "at all".
   */
  private static final NodePattern infinitiveWithSubj =
    N.withHeadRelation("advcl").withPhraseStart(N.form("for")).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
      .withDependent("mark", N.form("to").beforeHead());

  //NPI = negative polarity item
  static final NodePattern npiLicensingClause = or(NegativePhrases.negativeClause, Questions.possiblyQuestion, conditionClause);

  static final NodePattern without = NodePattern.N.form("without");
  /**
   * A node with a "without" marker or case dependent; negative() and either() treat such clauses
   * as licensing.
   */
  private static final NodePattern withoutClause = NodePattern.N.withDependent("mark|case", without);

  /**
   * The "at" dependent is marked so that atAllViolation can point its corrections at the span from
   * "at" to "all".
   */
  private static final NodePattern atAll = NodePattern.N.form("all").withDependent("case", N.form("at").markAs("at"))
    .noDependents("nmod"); //to exclude "at all costs"

  /**
   * "at most" as a unit; atMostClause finds it either directly under a node or one or two levels
   * down.
   */
  private static final NodePattern atMost = NodePattern.N.form("most").withDependent("case", N.form("at"));
  /**
   * A node with "at most" as a direct dependent, through an amod, or attached to a number; it
   * allows "yet" and exempts the idiom verbs in phrasalVerbs.
   */
  private static final NodePattern atMostClause = NodePattern.N.withDependent(".*",
                                                                      or(atMost,
                                                                         N.withDependent("amod", atMost),
                                                                         N.withDependent("nummod", N.withDependent("nmod|advmod", atMost))));

  private static final String GENERAL_NPI_MSG = "This phrase implies a negative phrase, condition, or question";

  /**
   * Keeps the suffix after "some": "somebody" becomes "anybody" and "some" becomes "any".
   */
  private static final NodeCorrector.Relative someToAny = regexReplace("some(.*)", "any$1");
  /**
   * Mark name that includeParentClauses reads to find the polarity item and decide whether a deep
   * attachment ambiguity is possible.
   */
  private static final String CLAUSE_MEMBER = "ClauseMember";

  private static final NodePattern anymore = N.form("anymore");
  private static final NodePattern whatsoever = N.form("whatsoever");

  // a node followed within its phrase by "anymore", "whatsoever" or "at all"
  static final NodePattern preventLexicalNegation = N.markAs("ScopeStart")
    .before(or(anymore, whatsoever, atAll).inPhrase(N.alreadyMarkedAs("ScopeStart")));

  /**
   * Wraps negative() or positive() in one rule and drops any match directly before a quotation;
   * the examples pair a flagged sentence with its message and expected corrections, and the "yet"
   * example sets contraction use to "always".
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.POLARITY",
      "Polarity item violations",
      "Check that polarity items like 'at all' or 'yet' are used in correct contexts (negative or positive).",
      "https://en.wikipedia.org/wiki/Polarity_item",
      or(negative(), positive()).andNot(N.directlyBefore(quotations)),
      new Example("The city loses its appearance <b>at all</b>.",
                  GENERAL_NPI_MSG,
                  "The city loses its appearance <b>completely</b>."),
      new Example("I <b>believe</b> in the government <i>anymore</i>.",
                  npiMessage("anymore"),
                  "I <b>don’t believe</b> in the government anymore.",
                  "I <b>do not believe</b> in the government anymore."),
      new Example("She doesn’t like it <b>too</b>.",
                  "'too' implies a non-negative phrase",
                  "She doesn’t like it <b>either</b>."),
      new Example("John <b>is</b> here <b>yet</b>.",
                  List.of(npiMessage("yet")),
                  List.of("John <b>isn’t</b> here <b>yet</b>.", "John <b>is already</b> here."),
                  Map.of(EnglishParameters.CONTRACTION_USE, "always")),
      new Example("Mary <b>slept a wink</b> yesterday.",
                  npiMessage("to sleep a wink"),
                  "Mary <b>didn’t sleep a wink</b> yesterday.",
                  "Mary <b>did not sleep a wink</b> yesterday.")
    );
  }

  /**
   * Each item pattern below requires its clause to be unlicensed and usually adds addNegation(),
   * so the report offers to negate the clause as well as item-specific fixes.
   */
  static NodePattern negative() {
    // Unlicensed means no negative, question or condition clause in the item's clause or the
    // parents reached by includeParentClauses, and no "without" clause either.
    NodePattern nonNpiContext = NodePattern.not(includeParentClauses(npiLicensingClause, Polarity.negative)).andNot(withoutClause).and(touchHierarchy);

    // Marked as a clause member so that includeParentClauses can check for an ambiguous attachment
    // when it climbs through a relative or complement clause.
    NodePattern anymore = PolarityItemViolations.anymore.includeIntoReport(ReportingKind.Hover).markAs(CLAUSE_MEMBER)
              .withHead("advmod", clause.and(nonNpiContext).and(addNegation()));

    // "any" modified by "only" is rewritten as "some", without any context check.
    NodePattern any =
      N.form("any").includeIntoReport()
        .withDependent("advmod", N.form("only"))
        .correct(NodeCorrector.replace("some"));


    // Two cases on a "be + his/her/its/my/their + plural noun" predicate: an un-negated "without"
    // is reported and gets negation offered, and a negated "with" gets replaced by "without".
    NodePattern beWithoutOnesXs = onesXs.withDependent("cop", N.lemma("be")).and(or(
      N.noDependents("advmod", N.lemma("not")).withDependent("case", without.includeIntoReport()).and(addNegation()),
      negated.withDependent("case", N.form("with").markAs("With").includeIntoReport()).correct(replace(marked("With"), "without"))
    ));

    // "all that" must have no dependents and sit directly before the unlicensed advmod head it
    // modifies; every touched node is reported.
    NodePattern allThat = N.inFormSequence(0, "all", "that").noDependents().reportEverythingTouched().directlyBefore(
      N.withHead("advmod", clause.and(nonNpiContext).and(addNegation())));

    // "slightest" counts only as an adjective on "idea" whose head clause is unlicensed.
    NodePattern slightest =
      N.form("slightest").includeIntoReport(ReportingKind.Hover).withHead("amod", N.form("idea").withHead(clause.and(nonNpiContext).and(addNegation())));

    // "whatsoever" is also reported when its head is an oblique of an unlicensed node, and it is
    // replaced by "completely" rather than negating the clause.
    NodePattern whatsoever =
      PolarityItemViolations.whatsoever.withHead("advmod", or(clause.and(nonNpiContext), N.withHead("obl", nonNpiContext)))
        .correct(NodeCorrector.replace("completely"));

    // "much" must be the object of "think" and come right after it; the fix changes it to
    // "highly", so "think much of" becomes "think highly of".
    NodePattern thinkMuch = N.lemma("think").includeIntoReport().markAs("Think")
              .withDependent("obj",
                            N.form("much").directlyAfter("Think").includeIntoReport().markAs("Much"))
              .and(nonNpiContext)
              .correct(replace(marked("Much"), "highly"));

    // Three fixed idioms plus "last long" or "take long" ("take" not tagged VBD/VBN), where the
    // trailing "long" becomes "a long time"; an "at most" phrase in the clause suppresses every
    // case.
    NodePattern phrasalVerbs = or(
      verbDetObj("lift", "a", "finger"),
      verbDetObj("sleep", "a", "wink"),
      verbDetObj("bat", "an", "eye"),
      or(
          N.lemma("last"),
          N.lemma("take").noPos("VB[DN]")
        ).withDependent("advmod",
          N.form("long").afterHead().noDependents().includeIntoReport().correct(replace("a long time"))
        ).noDependents("obl.*").andNot(insideQuotes).includeIntoReport(ReportingKind.Hover).message(npiMessage("to $_ long"))
    ).and(nonNpiContext).andNot(atMostClause).and(addNegation());

    // Skips "so much as" when a negation stands two tokens back or when it directly precedes an
    // apostrophe or quote.
    NodePattern soMuchAs = NodePattern.N.inFormSequence(0, revise("is 0 enough?", 1), "so", "much", "as")
      .reportEverythingTouched(ReportingKind.Hover)
      .andNot(N.withNeighbor(-2, negation))
      .andNot(N.directlyBefore(beforeAposOrQuote))
      .withHead("advmod", clause.and(nonNpiContext).and(addNegation()));

    // "possibly" is reported only on the verb "expect".
    NodePattern possibly =
      N.form("possibly").includeIntoReport(ReportingKind.Hover)
        .withHead("advmod", N.form("expect").and(nonNpiContext).and(addNegation()));

    NodePattern lightly =
      N.form("lightly").includeIntoReport(ReportingKind.Hover).markAs(CLAUSE_MEMBER)
        .withHead("advmod", clause.and(nonNpiContext).and(addNegation()));

    // "clue" must be the object of "have" and be followed by "about"; the report spans from "clue"
    // back to "have".
    NodePattern haveAClue = N.lemma("have").markAs("Have")
              .withDependent("obj", N.lemma("clue").reportRangeTo("Have").directlyBefore(N.form("about")))
              .and(nonNpiContext)
              .and(addNegation());

    // The node at index 2 of "a red cent" is the anchor whose head clause must be unlicensed.
    NodePattern redCent = N.inFormSequence(2, "a", "red", "cent").reportEverythingTouched(ReportingKind.Hover)
              .withHead(clause.and(nonNpiContext).and(addNegation()));

    // The messages are grouped: single-word items quote the matched text, fixed phrases quote
    // themselves, and "at all", "with/without", "have a clue" and "think much" share the general
    // message.
    return or(
      or(
        any, anymore, yet(), either(), possibly, slightest, whatsoever, lightly
      ).message(npiMessage("$_")),

      redCent.message(npiMessage("a red cent")),
      soMuchAs.message(npiMessage("so much as")),
      inTime().message(npiMessage("in $_")),
      allThat.message(npiMessage("all that")),

      phrasalVerbs,

      or(
        atAllViolation(),
        beWithoutOnesXs,
        haveAClue,
        thinkMuch
      ).message(GENERAL_NPI_MSG)
    );
  }

  /**
   * For example npiMessage("yet") gives "'yet' implies a negative phrase, condition, or question".
   */
  private static String npiMessage(String phrase) {
    return "'" + phrase + "' implies a negative phrase, condition, or question";
  }

  /**
   * Reports "yet" on an affirmative "be" or "have" predicate and offers negation, "already", or
   * "so far"/"for now", plus "just yet" replaced by "for now".
   */
  private static NodePattern yet() {
    // Contexts where "yet" is fine: a negative phrase, a real question, or an "at most" clause.
    NodePattern allowsYet = or(
      N.inPhrase(negativeClause),
      Questions.question,
      atMostClause
    );

    // A participle or adjective with a form of "be" as aux or copula, marked "Aux" as the
    // insertion point for "already"; superlatives, comparatives and expletive "there" are
    // excluded.
    NodePattern headBefore = N.pos("VB[GN]|JJ").withDependent("aux.*|cop", N.lemma("be").markAs("Aux"))
      .noDependents("amod|expl", or(N.pos("JJ[RS]"), N.form("there")))
      .andNot(allowsYet);
    // A predicate before "yet" that has a copula, with its copula or auxiliary marked "Aux";
    // superlative modifiers are excluded.
    NodePattern copulaBeforeYet = N.before("Yet").withDependent("cop").withDependent("cop|aux|aux:pass", N.markAs("Aux"))
      .noDependents("amod", N.pos("JJS")).andNot(allowsYet);

    // Skips "just yet" (handled below), "yet to" and "yet another", and "and yet"/"but yet", where
    // "yet" is not the polarity item.
    NodePattern yet = N.form("yet").markAs("Yet").includeIntoReport()
      .directlyAfter(not(N.form("just")))
      .directlyBefore(not(N.form("to|another")))
      .and(or(
        N
          .withHead("advmod",
                    or(
                      N.pos("VB[GN]").withDependent("aux.*|cop", N.lemma("have").markAs("Aux")).andNot(allowsYet),
                      N.lemma("be").markAs("Aux").andNot(allowsYet),
                      headBefore.before("Yet"),
                      N.before("Yet").pos("VB").withHead("xcomp", headBefore.before("Yet")).andNot(allowsYet)
                    )
          ),
        N.withHead("advmod|cc", or(
          copulaBeforeYet,
          N.before("Yet").withHead("advcl", copulaBeforeYet).andNot(allowsYet)
        ))
      ))
      .andNot(N.withPrevSibling(clause)) //"and yet", "but yet"
      .withHead(addNegation())
      .andOr(
        N.withHead(custom(n -> adjWithoutNegativePrefix(n) != null)).correct(replace("so far", "for now")),
        N.correct(
          insertAfter(marked("Aux"), " already").join(
          removeNodes(phraseStart(), phraseEnd())
        ))
      );

    // not "read my article just yet"
    NodePattern justYet =
      N.form("just")
        .withHead("advmod",
                  N.form("yet").markAs("Yet").markAs(CLAUSE_MEMBER)
                    .withHead(clause
                                .andNot(includeParentClauses(or(negativeClause, Questions.question), Polarity.negative)))
        )
        .correct(replaceNodes(anchor(), marked("Yet"), "for now"));

    // justYet replaces the whole "just yet" span, from "just" to the marked "Yet", with "for now",
    // unless a negative clause or question licenses it.
    return or(yet, justYet);
  }

  /**
   * Alternatives in order: a predicate with aux or copula, a bare "be", a "to" infinitive, a
   * finite verb with a subject, and finally N, which matches any node, so the item is still
   * reported when no negation fix applies.
   */
  private static NodePattern addNegation() {
    // The same contraction-setting action is offered with every negation fix, because the fixes
    // depend on that setting.
    ActionSuggestion.ChangeParameter changeContractionSetting = new ActionSuggestion.ChangeParameter(EnglishParameters.CONTRACTION_USE, null);
    // Reports the auxiliary, and also the token before it when the auxiliary has no space before
    // it, as in a contraction such as "it’s".
    NodePattern reportAux = N.includeIntoReport().andOptionally(N.noSpaceBefore().directlyAfter(N.includeIntoReport()));

    return or(
      N.withDependent("cop|aux|aux:pass", reportAux.and((aux, match) -> {
        // The node matched as a cop/aux dependent always has a head, which is the predicate.
        Node pred = Objects.requireNonNull(aux.head());
        // Only an adjective predicate whose negative prefix can be stripped gets a replacement;
        // otherwise negatePredicate stays null.
        String positiveAdj = pred.hasPos("JJ.*") ? adjWithoutNegativePrefix(pred) : null;
        NodeCorrector negatePredicate = positiveAdj == null ? null : replace(pred, positiveAdj); // z was non-OK --> z wasn't OK
        // Each auxiliary negation from addNegationAfter is joined with the predicate change,
        // giving one suggestion per allowed form.
        return match.withCorrectors(addNegationAfter(aux).stream().map(c -> c.join(negatePredicate)).toList());
      }))
        .suggestActions(changeContractionSetting),

      N.lemma("be").noDependents("cop|aux|aux:pass").and(reportAux).and((be, match) -> match.withCorrectors(addNegationAfter(be)))
        .suggestActions(changeContractionSetting),

      //"to X" --> "not to X"
      N.pos("VB").noDependents("nsubj").withDependent("mark", N.form("to").includeIntoReport().correct(NodeCorrector.insertBefore("not "))),

      //"X came" --> "X didn't come"
      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").includeIntoReport().and((verb, match) -> {
        // Chooses the "do" form from the subject's number and the verb's tense; in the rule
        // example "Mary slept" gives "did".
        String doForm = VerbInflectionNumber.from(verb, findSubject(verb)).sameTense(verb).inflectDo();
        // The verb is reinflected to its base form and "did n’t" is put before it, so "slept a
        // wink" becomes "didn’t sleep a wink".
        if (suggestContractedForms.matches(verb)) {
          match = match.withCorrector(
            NodeCorrector.inflect(verb, "VB.*", "VB")
              .join(NodeCorrector.insertBefore(verb, doForm + "n’t "))
          );
        }
        // When both forms are allowed both correctors are added, which yields the two suggestions
        // shown in the rule examples.
        if (suggestFullForms.matches(verb)) {
          match = match.withCorrector(
            NodeCorrector.inflect(verb, "VB.*", "VB")
              .join(NodeCorrector.insertBefore(verb, doForm + " not "))
          );
        }
        return match.withActions(changeContractionSetting);
      }),

      N
    );
  }

  /**
   * Returns up to two correctors, a contracted negation and a full one, depending on the
   * contraction parameters; an empty list means no form is allowed.
   */
  private static List<NodeCorrector> addNegationAfter(Node aux) {
    List<NodeCorrector> correctors = new ArrayList<>();
    if (EnglishParameters.suggestContractedForms.matches(aux)) {
      // ToggleContraction gives the contracted negative of the auxiliary, for example "is" to
      // "isn’t"; it returns null when there is none.
      String contracted = ToggleContraction.contractNegation(aux.lowForm());
      if (contracted != null) {
        correctors.add(NodeCorrector.replace(aux, contracted));
      } else if (EnglishTreePatterns.startsWithApostrophe.matches(aux)) {
        correctors.add(NodeCorrector.insertAfter(aux, " not"));
      }
    }
    if (EnglishParameters.suggestFullForms.matches(aux)) {
      // "can" takes "not" with no space, giving "cannot"; other auxiliaries get " not".
      correctors.add(NodeCorrector.insertAfter(aux, aux.hasForm("can") ? "not" : " not"));
    }
    return correctors;
  }

  /**
   * Returns the stem left after removing a negative prefix, but only if the tagger tags that stem
   * as an adjective; otherwise it returns null, and yet() uses that null to choose its fix.
   */
  private static String adjWithoutNegativePrefix(Node n) {
    String form = n.lowForm();
    String stem = removeNegativePrefix(form);
    return stem != null && n.tree().treeSupport().tagToken(stem).hasPos("JJ.*") ? stem : null;
  }

  /**
   * Reports "either" in a clause that no negative or "without" clause licenses, and suggests
   * "too".
   */
  private static NodePattern either() {
    // touchHierarchy is added to the context; skipUp lets "either" attach through an oblique to
    // reach this clause.
    NodePattern context = clause.andNot(includeParentClauses(or(negativeClause, withoutClause), Polarity.negative))
      .and(touchHierarchy);
    return
      N.form("either")
        .andNot(N.directlyBefore(colon))
        .withHead("advmod", skipUp("obl", context))
        .noDependents()
        .and((node, match) -> node.forward().noneMatch(n -> n.hasForm("or")) ? //don't break "are not either fish or fowl" into two errors
                             match.withTouchedNodes(node.forward()) : null)
        .correct(replace("too"));
  }

  /**
   * For example ("sleep", "a", "wink") matches a form of "sleep" whose object is "wink" directly
   * after "a", and reports all touched nodes with the message "'to sleep a wink' implies ...".
   */
  private static NodePattern verbDetObj(String verbLemma, String detForm, String objForm) {
    return N.lemma(verbLemma)
      .withDependent("obj|obl:npmod", N.inFormSequence(1, detForm, objForm).noDependents("case")
        .andNot(N.directlyBefore(quotations)))
      .reportEverythingTouched()
      .message(npiMessage("to " + verbLemma + " " + detForm + " " + objForm));
  }

  /**
   * Reports "at all" in an unlicensed clause; licensors here also include "for X to Y"
   * infinitives, a misparsed passive acl and the verb "regret".
   */
  private static NodePattern atAllViolation() {
    NodePattern context = clause
      .andNot(includeParentClauses(
        or(
          npiLicensingClause, infinitiveWithSubj, misparsedPassiveAcl,
          N.lemma("regret")
        ),
        Polarity.negative))
      .markAs("AtAllClause").and(touchHierarchy);
    // Points at the last cop/aux of the "at all" clause; it is used only in the branch that
    // requires such a dependent, so the list is not empty there.
    NodePointer lastAux = match -> Iterables.getLast(match.getMarkedNode("AtAllClause").findDependents("cop|aux|aux:pass"));
    NodePointer at = marked("at");
    // "any X" or anybody/anything/anyone already carries the negative sense, as in the existing
    // example, so "at all" next to it is not reported.
    NodePattern excludedNominal = or(
      N.withDependent("det", N.form("any")), //allow cases like "This report does not refer to any X at all"
      quantifiedX("any"));
    NodePattern arg = N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", context).andNot(excludedNominal);
    // Skips "at all" right after "if". The fix either removes "at all" and appends " completely"
    // after the last auxiliary, or, with no auxiliary, replaces "at all" by "completely", as in
    // "loses its appearance completely".
    return atAll
      .reportEverythingTouched()
      .withPhraseStart(not(N.directlyAfter(N.form("if"))))
      .and(or(
        N.withHead("obl", context).andNot(N.withPrevSibling(excludedNominal.afterHead())),
        N.withHead("nmod", arg),
        N.withHead("nmod", N.withHead("nmod", arg).andNot(excludedNominal))
      ))
      .and(or(
        N.inPhrase(
          N
            .alreadyMarkedAs("AtAllClause")
            .withDependent("cop|aux|aux:pass", N)
          ).correct(removeNodes(at, anchor()).join(insertAfter(lastAux, " completely")))
        ,
        N.correct(replaceNodes(at, anchor(), "completely"))
      ));
  }

  /**
   * Reports "in hours/days/years..." in an unlicensed clause and offers to insert "the past" or to
   * negate the clause.
   */
  private static NodePattern inTime() {
    // An ordinal up to "fourth", a comparative or superlative, or "the most/least" licenses "in
    // years", as in "the best in years".
    NodePattern licensor = N.withDependent("amod",
                                           or(N.form("first|second|third|fourth"),
                                              N.pos("JJR|JJS"),
                                              N.withDependent("advmod", N.form("most|least")
                                                .directlyAfter(N.form("the")))));

    // Either the clause itself or one of its nominal arguments may carry that licensing modifier.
    NodePattern context =
      includeParentClauses(
        or(
          npiLicensingClause,
          licensor,
          N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", licensor)
        ),
        Polarity.negative);

    // The time noun must carry no amod, nmod or nummod, and must not be followed by "past"; the
    // fix inserts "the past " before it, giving "in the past years".
    return N.form("hours|days|weeks|months|years|decades|ages|eons|yonks").markAs("Time").includeIntoReport()
      .andNot(N.directlyBefore(N.form("past")))
      .withDependent("case", N.form("in").directlyBefore("Time").includeIntoReport())
      .noDependents("amod|nmod|nummod", N)
      .noDependents("conj|appos", N.form("hours|days|weeks|months|years|decades|ages|eons|yonks").afterHead()
                    .withDependent("advmod", N.form("not").beforeHead())) //exclude conjoined "days not hours"
      .and(possiblySkipUp("nmod", N.withHead("obl", clause.andNot(context)
        .noLemma("show|display|present")
        .and(addNegation()))))
      .and(touchHierarchy)
      .correct(insertBefore("the past "));
  }

  /*
   * Patterns describing possible marker words/word sequences allowed in positive sentences.
   */

  static NodePattern positive() {
    // For positive items, only a negative clause in the item's own clause or its climb counts, and
    // includeParentClauses is stricter about conjuncts and complements.
    NodePattern nonPPIContext = includeParentClauses(NegativePhrases.negativeClause, Polarity.positive);

    // An imperative negative joined to a positive imperative, as in "don't X and Y"; its
    // "Negation" mark is cleared so that a "too" in the positive part is not tied to it.
    NodePattern negativeCoordinatedWithPositive =
      imperativeVB.and(NegativePhrases.negativeClause).unmark("Negation")
        .withHead("conj", imperativeVB.andNot(NegativePhrases.negativeClause));

    // "too" must be the last word and come after a marked "Negation"; ", too" and the imperative
    // coordination above are skipped.
    NodePattern too =
      CommonPatterns.lastWord.form("too")
        .andOr(
          N.noDependents().markAs(CLAUSE_MEMBER)
            .withHead("advmod|xcomp",
                      N.anyPos()
                        .and(nonPPIContext)
                        .andNot(N.withHeadRelation("advcl|acl.*|advmod").noDependents(negativeClause))
            )
            .andNot(N.directlyAfter("Negation").withHead(N.noLemma("be")))
          ,
          N.withDependent("cop").and(nonPPIContext)
        )
        .after("Negation").unmark("Negation")
        .andNot(N.inFormSequence(1, ",", "too"))
        .andNot(N.inPhrase(negativeCoordinatedWithPositive))
        .andOr(
          // "too" after these words is likely meant as "to"
          N.directlyAfter(N.lemma("have|want|able|need|suppose")).correct(replace("to")),
          N.correct(replace("either"))
        );

    // "already" after a negation in a main clause becomes "yet"; subordinate clauses, questions,
    // conditions, clauses with a "do" auxiliary, "remember" and tag questions are excluded.
    NodePattern already =
      N.form("already").markAs("Already").markAs(CLAUSE_MEMBER)
        .withHead("advmod",
                  not(N.withHeadRelation("advcl|acl.*").andNot(negativeClause)).and(nonPPIContext)
                    .and(markedNodeMatches("Negation", N.before("Already")))
                    .andOr(N.withDependent("cop|aux|aux:pass", N.before("Already")), N.before("Already"))
                    .andNot(or(
                              N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
                              Questions.question,
                              conditionClause, complexConditionClause,
                              N.withDependent("aux", N.lemma("do")),
                              N.lemma("remember"),
                              N.withDependent("parataxis", TagQuestions.possiblyTagQuestion)
                    )))
        .correct(replace("yet"));

    // "somewhat" after a negation becomes "at all".
    NodePattern somewhat = N.form("somewhat").withHead("advmod", nonPPIContext).after("Negation").correct(replace("at all"));

    // Removes only the "rather" node, so the replacement text is added elsewhere and the old word
    // is dropped.
    NodeCorrector.Relative removeRather = NodeCorrector.removeNodes(marked("Rather"), marked("Rather"));
    // Matches "would" or a contracted "d" with any apostrophe variant.
    NodePattern would = N.form("would|['’`‘]d");
    // "wouldn’t rather" becomes "would rather not", "would never rather" becomes "would rather
    // never", and "rather" on an adjective or adverb in a negated clause moves to "... at all".
    NodePattern rather =
      N.form("rather").includeIntoReport().markAs("Rather").markAs(CLAUSE_MEMBER)
        .withHead("advmod",
                  or(
                    N.withDependent("aux.*", would.directlyBefore(N.form("n.t").markAs("Neg")))
                      .correct(replace(marked("Neg"), " rather not").join(removeRather)),
                    N.withDependent("aux.*", would.markAs("Would").directlyBefore(NegativePhrases.negativeAdverb))
                      .correct(insertAfter(marked("Would"), " rather").join(removeRather)),
                    N.pos("JJ.*|RB.*").markAs("Adj").and(nonPPIContext)
                      .correct(insertAfter(marked("Adj"), " at all").join(removeRather))
                  ));

    // A negated "have" with a possessive plural object replaces the possessive, so "don’t have my
    // keys" becomes "don’t have any keys".
    NodePattern haveOnesXs =
      N.lemma("have").includeIntoReport().withDependent("obj", onesXs).and(nonPPIContext)
        .after("Negation").correct(replace(marked("Ones"), "any"));

    // The first group quotes the matched word in its message; someLowConfidence builds its own
    // message.
    return or(
      or(too, already, somewhat, someConfident(), rather).message("'$_' implies a non-negative phrase"),
      someLowConfidence(),
      haveOnesXs.message("'Have one’s X' implies a non-negative phrase")
    );
  }

  /**
   * "some"/"somebody" forms that become "any" in three cases: an object near "at all" or under a
   * "without" clause, a determiner after "without" or "lack of", or "some" modified by scarcely,
   * barely or hardly.
   */
  private static NodePattern someConfident() {
    NodePattern atAllParent = N.withDependent("nmod|obl", atAll);
    NodePattern context = or(atAllParent, withoutClause);
    return or(
      quantifiedX("some").withHeadRelation("obj").and(or(
        N.withHead(context), atAllParent
      )).correct(someToAny),

      N.form("some").withHeadRelation("det")
        .andOr(N.withHead(N.withHead("obj", context)),
               N.directlyAfter(without).withHead(N.noDependents("amod").noDependents("advmod", negation)),
               N.directlyAfter(N.inFormSequence(1, "lack", "of")))
        .correct(someToAny),

      N.form("some").withDependent("advmod", N.form("scarcely|barely|hardly")).correct(someToAny)
    );
  }

  /** Cases where "any" may be a better choice, but "some" may also be used in specific contexts.
   */
  private static NodePattern someLowConfidence() {
    // A "must" auxiliary or "have/need to" counts as a modal; questions with it are not flagged.
    NodePattern modal = or(N.withDependent("aux", N.form("must")),
                           N.inFormSequence(0, "have|need", "to"));

    // Only a "some" pronoun that is the subject of the root of a question or of a clause negated
    // by an adverb is considered.
    return quantifiedX("some").markAs("SomeX")
      .withHead("nsubj", ROOT.andOr(Questions.question.andNot(modal).markAs("Question"), NegativePhrases.adverbNegatedClause))
      .andNot(N.directlyBefore(N.form("like"))) //"Have you some homework like that?"
      .and((someX, match) -> {
           String presentable = someX.presentableText();
           // The message names the clause kind from whichever mark the match carries, checked in
           // the order Condition, Question, then negative.
           String clauseKind =
             match.findMarkedNode("Condition") != null ? "conditions" :
             match.findMarkedNode("Question") != null ? "questions" :
             "negative sentences";
           String msg = "'" + presentable + "' isn’t used in " + clauseKind +
                           " unless it’s a specific " + presentable + " known from the context";
           match = match.withLowConfidence().withMessage(msg);
           // The suffix after "some", for example "body" from "somebody".
           String x = someX.lowForm().substring("some".length());
           Node negation = match.findMarkedNode("Negation");
           // When the marked negation is a simple negation word, it is removed and "some" becomes
           // "no": "someone" gives "no one", "somebody" gives "nobody".
           if (EnglishTreePatterns.negation.matches(negation)) {
             String noX = someX.hasForm("someone") ? "no one" : "no" + x;
             return match.withCorrector(replace(someX, noX).join(EnglishTreePatterns.removeNegation(negation)));
           }
           // Otherwise "some" becomes "any", for example "something" gives "anything".
           return match.withCorrector(replace(someX, "any" + x));
         });
  }

  /**
   * quantifiedX("some") matches somebody, something and someone.
   */
  private static NodePattern quantifiedX(String quantifier) {
    return N.form(quantifier + "(body|thing|one)");
  }

  // Walks up from the node through coordinated and subordinate clauses looking for a licensing clause
  private static NodePattern includeParentClauses(NodePattern licensingClause, Polarity itemPolarity) {
    // Returns the licensor's match with every node visited so far added as touched, or null when
    // the climb stops without finding a licensor.
    return custom((node, match) -> {
      // The marked polarity item; if it is the last child phrase, its attachment may be ambiguous
      // and the climb below adjusts for that.
      Node clauseMember = match.findMarkedNode(CLAUSE_MEMBER);
      boolean possibleDeepAmbiguity = CommonPatterns.lastChildPhrase.matches(clauseMember);
      List<Node> touched = new ArrayList<>();
      while (node != null) {
        touched.add(node);
        NodeMatch licensorMatch = licensingClause.match(node, match);
        if (licensorMatch != null) return licensorMatch.withTouchedNodes(touched);

        Node head = node.head();
        // For a conjunct, the head clause is checked too: negative items accept a licensor there,
        // but positive items do not, because negation in one conjunct does not carry over to the
        // other.
        if (head != null && node.headRelation().equals("conj")) {
          licensorMatch = licensingClause.match(head, match);
          if (licensorMatch != null) {
            return itemPolarity == Polarity.negative ? licensorMatch.withTouchedNodes(touched) : null;
          }
          node = head;
          continue;
        }

        // Control, adverbial and clausal-subject clauses inherit their parent's licensing, except
        // clauses introduced by "so", "because" or "if", which end the climb with no licensor.
        if (node.hasHeadRelation("xcomp|advcl|csubj")) {
          if (N.withDependent("mark", N.form("so|because|if")).matches(node)) return null;
          node = head;
          continue;
        }
        // Complement and adnominal clauses are climbed for negative items, but for positive items
        // only relative clauses are; ccomp or acl ends the climb with no licensor.
        if (node.hasHeadRelation("ccomp|acl|acl:relcl")) {
          if (node.hasHeadRelation("ccomp|acl") && itemPolarity == Polarity.positive) return null;

          node = head;
          // When the head is a nominal rather than a clause, one more step reaches the clause that
          // contains it.
          if (node != null && node.head() != null && !EnglishTreePatterns.clause.matches(node)) {
            node = node.head();
          }

          // When ambiguous, the climb moves to the first node in the hierarchy that comes before
          // the item and is not a nominal argument, skipping nouns the item may really belong to.
          if (possibleDeepAmbiguity &&
              node != null) {
            node = node.hierarchy()
              .takeWhile(n -> n.isBefore(clauseMember))
              .findFirst(n -> !n.hasHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
              .orElse(null);
          }

          continue;
        }

        // Any other relation, such as the root or a nominal dependent, ends the climb without a
        // licensor.
        return null;
      }
      return null;
    });
  }
}
