/*
 * Builds the edits that make a subject nominal agree with a target number, along with its
 * determiners, its predicate's finite verbs, reflexive objects and relative clauses. changeNumber
 * collects verb correctors from changeVerbNumber and replacement lists for nominals from
 * changeNominalNumber, then turns those lists into correctors. When the target is plural, it
 * merges a removed "a" with the following noun. An empty replacement list, or a copula that must
 * keep its number, makes the whole change come back as NO_CHANGE rather than a partial fix. All
 * patterns are static, so their initialisation order matters, as the note on sgRequiringDet
 * explains.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.Articles.suggestOnlySingular;
import static ai.grazie.rules.en.EnglishTreePatterns.aFew;
import static ai.grazie.rules.en.EnglishTreePatterns.capitalizedUnknown;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.findRelativeClauseHostCandidates;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.Number.numberDelegatingHead;
import static ai.grazie.rules.en.Number.verbNumber;
import static ai.grazie.rules.en.Semantics.definitelyUncountableNoun;
import static ai.grazie.rules.en.Semantics.possiblyUncountableForm;
import static ai.grazie.rules.en.Semantics.uncountableOnlyWhenSingular;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.joinCorrectors;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * A set of subject, verb and predicate that can be made to agree on number
 *
 * @see SubjectVerbAgreement
 */
class AgreementSet {

  /**
   * Matches "use" directly followed by "to"; changeVerbNumber then also offers a past-tense
   * alternative ("used to").
   */
  private static final NodePattern useTo = N.inFormSequence(0, "use", "to");
  /**
   * "one" preceded by "no", possibly across a hyphen; it can never become plural, and in the
   * singular it is left as is.
   */
  static final NodePattern noOne = N.form("one").and(afterSkipping(HYPHEN_NODE, N.form("no")));
  // Set before plSgNominal reads Number, whose initialisation reaches PluralsInCompounds (over Articles), which reads it.
  static final NodePattern sgRequiringDet = N.form("each|every|n?either|another").beforeHead().andNot(
    N.form("every|another").withNextSibling(
      NodePattern.or(N.withHeadRelation("nummod"), N.form("few")).beforeHead()));
  /**
   * Nominals that changeNominalNumber leaves untouched (returns null), without blocking the rest
   * of the change: coordinated capitalized nouns, coordinated subjects outside "there be",
   * "you/all/no", and percentages.
   */
  private static final NodePattern plSgNominal = NodePattern.or(
    N.withDependent("conj")
      .andOr(
        capitalized.pos("NN.*").label(".*"),
        N.withHeadRelation("nsubj.*").noDependents("cop")
          .andNot(N.afterHead().withHead("nsubj", N.lemma("be").withDependent("expl")))
          .andNot(N.withHeadRelation("nsubj").withDependent("conj", N.withDependent("cc", SubjectVerbAgreement.orInCompoundSubject)))
      ),
    N.form("you|all|no"),
    Number.anyPercent);
  private static final NodePattern lotsOf = N.inFormSequence(0, "lots", "of").noDependents("det");
  /**
   * Nominals that can't be inflected: changeNominalNumber returns an empty list for them, which
   * aborts the whole change.
   */
  private static final NodePattern nonInflectableNominal = NodePattern.or(
    N.pos("NNP").andNot(N.pos("NNS?")),
    N.withDependent("appos"),
    N.form("(any|some|every|no)body|marketing|mother|father|algae|people|lot|peace|nature|.+fulness"),
    lotsOf
  );
  /**
   * Dependents that force a plural head: numerals other than one, "such as", "multiple", and
   * "various/all/more/less" on a type synonym or a countable noun. It also covers plural
   * determiners except "these/those", which changeNominalNumber can turn singular itself.
   */
  private static final NodePattern pluralRequiringDependent = NodePattern.or(
    N.withHeadRelation("nummod").andNot(Number.one1),
    N.withDependent("case", N.inFormSequence(0, "such", "as")),
    N.form("multiple"),
    possiblySkipDown("det:predet", N.form("various|all|more|less")).withHead(
      or(EnglishTreePatterns.typeSynonyms, not(QuantifierNounCompatibility.possiblyUncountable))
    ),
    Number.pluralDeterminers.noForm("these|those")
  );
  /**
   * Nominals that can only be plural; a change to singular is refused for them.
   */
  private static final NodePattern onlyPluralNominal = NodePattern.or(
    N.pos("NNS").noDependents(N.beforeHead()),
    N.pos("CD").andNot(noOne),
    N.withDependent("nummod|amod|det|nmod", pluralRequiringDependent),
    N.withHeadRelation("nmod").withDependent("case", N.form("of"))
      .andOr(N.withHead(N.lemma("one|amount|number")),
             N.withHead(N.pos("CD")).andNot(N.inFormSequence(1, "a", "kinds?"))),
    N.form("these|those").withDependent("acl:relcl"),
    N.form("we|they|you"),
    Number.numberDelegatingHead.noForm("lots")
  );
  static final NodePattern onlySgPronoun = N.form("I|s?he|it");
  /**
   * Nominals that can only be singular; a change to plural is refused for them.
   */
  static final NodePattern onlySgNominal = NodePattern.or(
    definitelyUncountableNoun.andNot(uncountableOnlyWhenSingular),
    possiblyUncountableForm.withDependent("amod", N.form("much")),
    onlySgPronoun,
    N.withDependent("det", sgRequiringDet),
    N.form("one").andOr(N.withDependent("nsubj", onlySgPronoun), N.withDependent("det", N.form("any"))),
    suggestOnlySingular
  );
  private static final NodePattern withAn = N.withDependent("det", N.form("an?"));
  /**
   * Shared result meaning "nothing to correct"; the callers test its empty left list.
   */
  private static final Pair<List<NodeCorrector>, List<Node>> NO_CHANGE = new ImmutablePair<>(List.of(), List.of());
  /**
   * A past-tense verb whose governor (through cop/aux) has a subject before it. Finding one
   * earlier in the text makes changeVerbNumber also offer a past form.
   */
  private static final NodePattern pastFiniteVerb = N.pos("VBD").and(
    skipUp("cop|aux|aux:pass", N.withDependent("nsubj.*", N.beforeHead())));
  /**
   * A possessive "'s" written with no space, excluding verb clitics such as "'s" for "is".
   */
  private static final NodePattern caseApostropheS = N.form("['\u2019`\u2018]s").noSpaceBefore()
    .noHeadRelation("cop|aux|aux:pass");
  /**
   * Restrictive "which" (no comma before it) under the US variant; it is rewritten to "that".
   */
  private static final NodePattern whichToThat = N.form("which")
    .directlyAfter(not(comma)).and(EnglishParameters.VARIANT.withValue("US"));
  /**
   * "one" with an adjective and no nmod, as in "a big one", which can become "big ones".
   */
  private static final NodePattern inflectableOne = N.lemma("one").withDependent("amod").noDependents("nmod");
  /**
   * A conjoined predicate with no subject of its own, joined by a conjunction or a comma phrase,
   * so it shares the main subject.
   */
  private static final NodePattern sameSubjectConj = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
    .andOr(N.withDependent("cc.*"), Commas.commaStartingPhrase);

  private final Node main;
  private final Number to;
  /**
   * Head of the clause whose subject is main, or null when main isn't a subject.
   */
  @Nullable private final Node predicate;

  AgreementSet(Node main, Number to) {
    this(main, to, subjectHead(main));
  }

  AgreementSet(Node main, Number to, @Nullable Node predicate) {
    this.main = main;
    this.to = to;
    this.predicate = predicate;
  }

  /**
   * Returns the governor only for subject relations. For "dogs bark", "dogs" yields "bark"; for an
   * object it yields null.
   */
  @Nullable static Node subjectHead(Node main) {
    return main.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl") ? main.head() : null;
  }

  @NotNull
  NodeMatch changeNumber(NodeMatch match) {
    Pair<List<NodeCorrector>, List<Node>> pair = changeNumber();
    // The match is returned unchanged when there are no correctors, so no replacements or
    // highlights get attached.
    if (pair.getLeft().isEmpty()) return match;
    return match.withCorrectors(pair.getLeft()).withReportedNodes(pair.getRight());
  }

  @NotNull
  Pair<List<NodeCorrector>, List<Node>> changeNumber() {
    return changeNumber(Set.of());
  }

  /**
   * Nodes in skip are already handled elsewhere and are neither corrected nor highlighted. The
   * order is: verbs, reflexives, main, determiners, merging, replacement building, then relative
   * clauses.
   */
  @NotNull
  Pair<List<NodeCorrector>, List<Node>> changeNumber(Set<Node> skip) {
    if (suppressCopulaChange(main)) return NO_CHANGE;

    List<NodeCorrector> result = null;
    List<Node> toHighlight = new ArrayList<>();
    Map<Node, List<String>> nominalSuggestions = new LinkedHashMap<>();
    if (predicate != null) {
      if (suppressCopulaChange(predicate)) return NO_CHANGE;

      // takeWhile stops at the first conjunct that is a suppressed copula or has its own subject,
      // so later conjuncts stay untouched.
      List<Node> allPredicates = StreamEx.of(predicate)
        .append(predicate.findDependents("conj").stream().takeWhile(c -> !suppressCopulaChange(c) && sameSubjectConj.matches(c)))
        .toList();
      List<Node> finiteVerbs = allPredicates.stream().map(p -> findFiniteVerb(p)).toList();
      for (Node finite : finiteVerbs) {
        if (!skip.contains(finite)) {
          List<NodeCorrector> correctors = changeVerbNumber(finite, true);
          result = joinCorrectors(result, correctors);
          // Null correctors mean the verb already agrees, so it isn't highlighted.
          if (correctors != null) {
            toHighlight.addAll(reportVerb(finite));
          }
        }
      }

      // in sg, themselves -> itself
      for (Node each : allPredicates) {
        // Reflexive objects follow the subject, e.g. "The dogs hurt themselves" -> "The dog hurt
        // itself".
        List<Node> dependents = each.findDependents("i?obj|obl.*");
        for (Node dependent : dependents) {
          if (!skip.contains(dependent) && dependent.hasForm("itself|themselves")) {
            List<String> suggestions = changeNominalNumber(dependent, to);
            if (suggestions != null) {
              // An empty list means the form can't be inflected, so the whole set is dropped
              // rather than left half-agreeing.
              if (suggestions.isEmpty()) return NO_CHANGE;

              nominalSuggestions.put(dependent, suggestions);
            }
          }
        }
      }
    }

    if (!skip.contains(main)) {
      // main is changed only if its group-aware number differs. If it already matches a singular
      // target but has a plural-requiring dependent, the change is refused.
      if (Number.npNumberGroupAware(main) != to) {
        List<String> suggestions = changeNominalNumber(main, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;

          nominalSuggestions.put(main, suggestions);
        }
      } else if (isNominalWithIncompatibleDependent(skip)) {
        return NO_CHANGE;
      }
    }
    // Determiners are checked even when main itself needs no change.
    for (Node det : main.findDependents("det")) {
      if (!skip.contains(det)) {
        List<String> suggestions = changeNominalNumber(det, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;

          nominalSuggestions.put(det, suggestions);
        }
      }
    }

    // "a/an" is left out of the highlight, because it is removed or merged with the noun rather
    // than shown.
    toHighlight.addAll(nominalSuggestions.keySet().stream().filter(n -> !n.hasForm("an?")).toList());

    if (to == Number.plural) {
      // Going plural, "a" maps to "" and fixCaseOnDeterminerRemoval folds it into the next noun,
      // so "a dog" becomes "dogs" over both nodes instead of leaving a stray space.
      result = joinCorrectors(result, fixCaseOnDeterminerRemoval(main, nominalSuggestions));
    }

    for (Map.Entry<Node, List<String>> entry : nominalSuggestions.entrySet()) {
      List<NodeCorrector> nominalCorrectors = new ArrayList<>();
      for (String replacement : entry.getValue()) {
        Node nominal = entry.getKey();
        Node next = nominal.nextNode();
        // The "'s" is swallowed only when the replacement ends in "s"; otherwise the possessive
        // stays separate.
        if (caseApostropheS.matches(next) && replacement.endsWith("s")) {
          // a friend's -> friends
          toHighlight.add(next);
          nominalCorrectors.add(replaceNodes(nominal, next, replacement));
        } else {
          nominalCorrectors.add(replace(nominal, replacement));
        }
      }
      result = joinCorrectors(result, nominalCorrectors);
    }

    for (Node relcl : main.findDependents("acl:relcl")) {
      result = joinCorrectors(result, inflectRelativeClause(skip, toHighlight, relcl));
    }

    // A relative clause the parser attached as main's next sibling is inflected the same way as
    // one attached below main.
    Node nextSibling = main.nextSibling();
    if (nextSibling != null && nextSibling.hasHeadRelation("acl:relcl")) {
      result = joinCorrectors(result, inflectRelativeClause(skip, toHighlight, nextSibling));
    }

    // result stays null when no verb, nominal or clause produced a corrector.
    return result != null ? new ImmutablePair<>(result, toHighlight) : NO_CHANGE;
  }

  private boolean isNominalWithIncompatibleDependent(Set<Node> skip) {
    return to == Number.singular && (lotsOf.matches(main) ||
                                     main.allDependents().stream().anyMatch(n -> !skip.contains(n) && pluralRequiringDependent.matches(n)));
  }

  /**
   * A contracted verb is highlighted together with the preceding node; for "it's", both "it" and
   * "'s" are reported.
   */
  static List<Node> reportVerb(Node finite) {
    if (startsWithApostrophe.matches(finite) && finite.prevNode() != null) {
      return List.of(finite.prevNode(), finite);
    }
    return List.of(finite);
  }

  @Nullable
  private List<NodeCorrector> inflectRelativeClause(Set<Node> skip, List<Node> toHighlight, Node relcl) {
    Node relSubj = relcl.findSingleDependent("nsubj.*");
    Node relFinite = findFiniteVerb(relcl);
    if (relSubj == null || !relSubj.hasForm("who|which|that") || skip.contains(relFinite)) {
      return null;
    }
    List<Node> candidates = findRelativeClauseHostCandidates(relSubj, relcl);
    if (candidates.size() != 1 || candidates.get(0) != main) return null;

    NodeCorrector whChange = null;
    if (whichToThat.matches(relSubj)) {
      toHighlight.add(relSubj);
      whChange = replace(relSubj, "that");
    }

    List<NodeCorrector> numberChange = null;
    Number relclNumber = verbNumber(relFinite);
    // Verbs of ambiguous number are left alone, as is a clause already agreeing with the target.
    if (to != relclNumber && relclNumber != Number.ambiguous) {
      toHighlight.addAll(reportVerb(relFinite));
      numberChange = changeVerbNumber(relFinite, false);
    }
    if (whChange != null && numberChange != null) {
      return joinCorrectors(List.of(whChange), numberChange);
    }
    return whChange != null ? List.of(whChange) : numberChange;
  }

  /**
   * "a" survives pluralisation when it belongs to a number-delegating head or sits directly before
   * "a few".
   */
  private static final NodePattern isPluralAOk = or(N.withHead("det", numberDelegatingHead), N.directlyBefore(aFew));
  @Nullable
  private static List<String> changeNominalNumber(Node node, Number to) {
    if (plSgNominal.matches(node)) return null;

    if (nonInflectableNominal.matches(node)) {
      return List.of();
    }

    boolean toPlural = to == Number.plural;
    if (!toPlural && onlyPluralNominal.matches(node)) {
      return List.of();
    }

    if (toPlural && onlySgNominal.matches(node)) {
      return List.of();
    }

    if (noOne.matches(node)) {
      return toPlural ? List.of() : null;
    }
    if (inflectableOne.matches(node)) {
      return toPlural ? List.of("ones") : List.of("one");
    }

    // Numerals are fine in the plural but can't be made singular.
    if (node.hasPos("CD")) return toPlural ? null : List.of();

    if (node.hasLemma("an?")) return toPlural && !isPluralAOk.matches(node) ? List.of("") : null;

    if (node.hasLemma("this")) return toPlural ? List.of("these") : null;
    // A "that" that opens a subordinate clause isn't a demonstrative, so it isn't turned into
    // "those".
    if (node.hasLemma("that")) return toPlural && !isSubClauseThat.matches(node) ? List.of("those") : null;
    if (node.hasLemma("these")) return toPlural ? null : List.of("this");
    if (node.hasLemma("those")) return toPlural ? null : List.of("that");

    if (node.hasForm("advice")) return toPlural ? List.of("pieces of advice") : null;

    if (node.hasForm("itself")) return toPlural ? List.of("themselves") : null;
    if (node.hasForm("themselves")) return !toPlural ? List.of("itself") : null;

    // Plural nouns are singularised through the tree's inflection support, NNPS to NNP and NNS to
    // NN; proper singular nouns are excluded.
    if (node.hasPos("NNP?S")) return !toPlural && !node.hasPos("NNP?")
                                     ? node.tree().treeSupport().inflectNode(node, "NNP?S", node.hasPos("NNPS") ? "NNP" : "NN")
                                     : null;

    if (node.hasPos("NN")) {
      return toPlural ? node.tree().treeSupport().inflectNode(node, "NN", "NNS") : null;
    }

    return null;
  }

  /**
   * Matches "that" as the subject (or the subject's determiner) of a non-root clause whose phrase
   * starts, after punctuation, with this same marked node.
   */
  private static final NodePattern isSubClauseThat = N.form("that").markAs("That").and(
    skipUp("det", skipUp("nsubj.*", clause.andNot(ROOT).withPhraseStart(skipForward(PUNCT, N.alreadyMarkedAs("That"))))));

  /**
   * Uses only the first "a/an" determiner. Both entries are removed from the map so the later loop
   * builds no separate correctors for them; returns null when "a" isn't directly followed by a
   * changed nominal.
   */
  private static List<NodeCorrector> fixCaseOnDeterminerRemoval(Node main, Map<Node, List<String>> nominalSuggestions) {
    Node an = StreamEx.of(main.findDependents("det")).findFirst(n -> n.hasForm("an?")).orElse(null);
    if (an != null) {
      Node next = an.nextNode();
      if (next != null && nominalSuggestions.containsKey(next)) {
        nominalSuggestions.remove(an);
        return StreamEx.of(nominalSuggestions.remove(next)).map(s -> replaceNodes(an, next, s)).toList();
      }
    }
    return null;
  }

  /**
   * Subjects whose number is fixed by form: "this/that" (possibly as a determiner) or an unknown
   * capitalized word.
   */
  private static final NodePattern copulaSubjectWithFixedNumber =
    NodePattern.or(possiblySkipDown("det", N.form("this|that")), capitalizedUnknown);

  /**
   * Applies to copular predicates without a case marker. A common-noun predicate of the opposite
   * number blocks the change only under a fixed-number subject, e.g. "This is problems" going
   * singular. A proper noun of the opposite number (NNPS for singular, NNP for plural) always
   * blocks it.
   */
  private boolean suppressCopulaChange(Node predicate) {
    if (!predicate.hasDependent("cop") || predicate.hasDependent("case")) {
      return false;
    }

    if ((to == Number.singular && predicate.hasPos("NNS") && !withAn.matches(predicate)) ||
        (to == Number.plural && predicate.hasPos("NN"))) {
      Node subj = findSubject(predicate);
      return copulaSubjectWithFixedNumber.matches(subj);
    }
    return predicate.hasPos(to == Number.singular ? "NNPS" : "NNP");
  }

  @Nullable
  List<NodeCorrector> changeVerbNumber(Node finite, boolean maySuggestPast) {
    List<NodeCorrector> result = new ArrayList<>();
    boolean suggestPast = maySuggestPast &&
                          ((main.hasDependent("acl:relcl") && !main.hasDependent("nmod") && !finite.hasHeadRelation("cop") && finite.hasPos("VBP?")) ||
                           useTo.matches(finite) ||
                           finite.back().anyMatch(pastFiniteVerb::matches));
    if (to == Number.plural) {
      if (verbNumber(finite) != Number.singular) return null;

      result.add(decontract(finite, verbToPlural(finite)));
      if (suggestPast) {
        result.add(toPast(finite, "were"));
      }
      return result;
    }

    if (verbNumber(finite) != Number.plural) return null;

    // "were" already is past tense, so only "was" is offered.
    if (finite.hasForm("were")) {
      return List.of(decontract(finite, replace(finite, "was")));
    }

    result.add(decontract(finite, inflect(finite, "VB.*", "VBZ")));
    if (suggestPast) {
      result.add(toPast(finite, "was"));
    }
    return result;
  }

  /**
   * "be" takes the given form (was/were); other verbs are inflected to VBD, keeping contraction
   * handling.
   */
  private static NodeCorrector toPast(Node verb, String beForm) {
    NodeCorrector past = verb.hasLemma("be") ? replace(verb, beForm) : inflect(verb, "VB.*", "VBD");
    return decontract(verb, past);
  }

  /**
   * "was" -> "were", other forms of "be" -> "are", "have" stays as the plain form, and everything
   * else is inflected to VBP.
   */
  private static NodeCorrector verbToPlural(Node verb) {
    return verb.hasForm("was") ? replace(verb, "were") :
           verb.hasLemma("be") ? replace(verb, "are") :
           verb.hasLemma("have") ? replace(verb, "have") : inflect(verb, "VB.*", "VBP");
  }

  /**
   * A contracted verb gets a space inserted first, so "it's" can become "it is" rather than
   * "itis".
   */
  private static NodeCorrector decontract(Node verb, NodeCorrector corrector) {
    return startsWithApostrophe.matches(verb) ? insertBefore(verb, " ").join(corrector) : corrector;
  }
}
