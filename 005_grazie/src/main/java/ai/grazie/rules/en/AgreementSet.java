/*
 * Builds the corrections that bring a nominal and the words agreeing with it to a target number,
 * singular or plural. An instance holds the main nominal, the target Number and the predicate
 * whose verbs agree with it; the predicate is null when the nominal is not a subject. changeNumber
 * works in order: the finite verbs of the predicate and of its conjuncts, then reflexive objects,
 * the nominal itself, its determiners and finally relative clauses attached to it. Each word is
 * judged by changeNominalNumber or changeVerbNumber. If any word cannot be changed, the whole set
 * yields NO_CHANGE, so no partial fix is offered.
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
import static ai.grazie.rules.common.CommonPatterns.nerPerson;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.en.Semantics.definitelyUncountableNoun;
import static ai.grazie.rules.en.Semantics.possiblyUncountableForm;
import static ai.grazie.rules.en.Semantics.uncountableOnlyWhenSingular;
import static ai.grazie.rules.en.SubjectVerbAgreement.orInCompoundSubject;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Holds no mutable state, so changeNumber can be called several times with different skip sets.
 */
class AgreementSet {
  /**
   * Matches "use" followed by "to"; in changeVerbNumber such a verb also gets a past-tense
   * alternative.
   */
  private static final NodePattern useTo = N.inFormSequence(0, "use", "to");
  /**
   * Matches "one" after "no", with an optional hyphen between them. It can be made singular but
   * not plural, and it is not treated as a plain numeral in onlyPluralNominal.
   */
  static final NodePattern noOne = N.form("one").and(afterSkipping(HYPHEN_NODE, N.form("no")));
  // X and I -- takes plural, but when X is singular, the rule suggests singular, so let's not report the whole comma phrase.
  private static final NodePattern plSgNominal = NodePattern.or(N.withDependent("conj").andOr(capitalized.pos("NN.*").label(".*"),
                                                                                              N.withHeadRelation("nsubj.*").noDependents("cop")
                                                                                           .andNot(N.afterHead().withHead("nsubj", N.lemma("be").withDependent("expl")))
                                                                                           .andNot(N.withHeadRelation("nsubj").withDependent("conj", N.withDependent("cc", orInCompoundSubject)))),
                                                               N.form("you|all|no"), anyPercent);
  /**
   * Matches "lots of" with no determiner. It counts as non-inflectable, and it blocks any switch
   * of the main nominal to singular.
   */
  private static final NodePattern lotsOf = N.inFormSequence(0, "lots", "of").noDependents("det");
  /**
   * An empty list is returned for these words, which makes changeNumber drop the whole set.
   */
  private static final NodePattern nonInflectableNominal = NodePattern.or(N.pos("NNP").andNot(N.pos("NNS?")),
                                                                          N.withDependent("appos"),
                                                                          N.form("(any|some|every|no)body|marketing|mother|father|algae|people|lot|peace|nature|.+fulness"),
                                                                          lotsOf);
  /**
   * Dependents that force the plural: numeric modifiers other than one, "multiple", quantifiers
   * like "various" or "most" on a head that is countable or a type synonym, and plural
   * determiners. "these" and "those" are excluded because they can themselves become "this" and
   * "that".
   */
  private static final NodePattern pluralRequiringDependent = NodePattern.or(N.withHeadRelation("nummod").andNot(Number.one1),
                                                                             N.form("multiple"),
                                                                             possiblySkipDown("det:predet", N.form("various|all|more|less|most"))
                                                                               .withHead(NodePattern.or(EnglishTreePatterns.typeSynonyms, NodePattern.not(QuantifierNounCompatibility.possiblyUncountable))),
                                                                             Number.pluralDeterminers.noForm("these|those"));
  /**
   * Nominals that cannot be made singular, such as plurals with no pre-head dependents, numerals,
   * phrases like "one of the X", and "we" or "jeans".
   */
  private static final NodePattern onlyPluralNominal = NodePattern.or(
    N.pos("NNS").noDependents(N.beforeHead()),
    N.pos("CD").andNot(noOne),
    N.withDependent("nummod|amod|det|nmod", pluralRequiringDependent),
    N.pos("NNS").withDependent("nmod", N.pos("NNP?").withDependent("case", N.inFormSequence(0, "such", "as"))),
    N.withHeadRelation("nmod").withDependent("case", N.form("of")).andOr(N.withHead(N.lemma("one|amount|number")), N.withHead(N.pos("CD")).andNot(N.inFormSequence(1, "a", "kinds?"))),
    N.form("these|those").withDependent("acl:relcl"),
    N.form("we|they|you|jeans|trousers"),
    Number.numberDelegatingHead.noForm("lots")
  );

  static final NodePattern onlySgPronoun = N.form("I|s?he|it");
  /**
   * "every" and "another" are excluded when a numeral or "few" follows them before the head, as in
   * "every few days", because those phrases take the plural.
   */
  static final NodePattern sgRequiringDet = N.form("each|every|n?either|another").beforeHead().andNot(N.form("every|another")
                                                                                                    .withNextSibling(NodePattern.or(N.withHeadRelation("nummod"), N.form("few")).beforeHead()));
  /**
   * Nominals that cannot be made plural, such as uncountable nouns, singular pronouns, person
   * names, nouns with "each" or "every", and "any one".
   */
  static final NodePattern onlySgNominal = NodePattern.or(definitelyUncountableNoun.andNot(uncountableOnlyWhenSingular), possiblyUncountableForm.withDependent("amod", N.form("much")),
                                                          onlySgPronoun,
                                                          nerPerson,
                                                          N.withDependent("det", sgRequiringDet),
                                                          N.form("one").andOr(N.withDependent("nsubj", onlySgPronoun), N.withDependent("det", N.form("any"))),
                                                          Articles.suggestOnlySingular);
  /**
   * A plural predicate carrying "a" or "an" is still allowed to change in suppressCopulaChange.
   */
  private static final NodePattern withAn = N.withDependent("det", N.form("an?"));

  /**
   * Shared empty result, returned whenever some part of the set cannot be changed.
   */
  private static final Pair<List<NodeCorrector>, List<Node>> NO_CHANGE = new ImmutablePair<>(List.of(), List.of());
  private final Node main;
  /**
   * The number that every changed word must end up with.
   */
  private final Number to;
  /**
   * The head that main is a subject of; its verbs and reflexive objects follow the new number.
   */
  @Nullable private final Node predicate;
  /**
   * If any earlier node is a past verb with a subject before it, a past-tense alternative is
   * offered next to the present-tense fix.
   */
  private static final NodePattern pastFiniteVerb = N.pos("VBD").and(skipUp("cop|aux|aux:pass", N.withDependent("nsubj.*", N.beforeHead())));
  /**
   * A possessive 's attached with no space. When the replacement ends in "s", the nominal and the
   * 's are replaced together by that single string.
   */
  private static final NodePattern caseApostropheS = EnglishTreePatterns.apostropheS.noSpaceBefore().noHeadRelation("cop|aux|aux:pass");
  /**
   * In the US variant, a "which" that has no comma before it becomes "that" while its relative
   * clause is being re-inflected.
   */
  private static final NodePattern whichToThat = N.form("which").directlyAfter(NodePattern.not(comma)).and(EnglishParameters.VARIANT.withValue("US"));
  /**
   * Matches "one" with an adjective and no nmod, as in "the red one", which inflects to "ones".
   */
  private static final NodePattern inflectableOne = N.lemma("one").withDependent("amod").noDependents("nmod");
  /**
   * Conjoined predicates with no subject of their own, joined by a coordinator or a leading comma
   * phrase; they share main's subject, so they must agree too.
   */
  private static final NodePattern sameSubjectConj = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").andOr(N.withDependent("cc.*"),
                                                                                                                     Commas.commaStartingPhrase);
  /**
   * Capitalized singular nouns labelled as products; a plural change is suppressed when such a
   * word is the predicate.
   */
  private static final NodePattern sgNamed = capitalized.label("PRODUCT").onlyPos("NN");

  AgreementSet(Node main, Number to) {
    // The predicate is derived from the position of main in the tree.
    this(main, to, subjectHead(main));
  }

  AgreementSet(Node main, Number to, @Nullable Node predicate) {
    this.main = main;
    this.to = to;
    this.predicate = predicate;
  }

  /**
   * Returns the head when main is a nominal subject. It returns null when a clausal copula among
   * the head's cop or aux dependents comes before main, because then the verb does not agree with
   * main.
   */
  static @Nullable Node subjectHead(Node main) {
    Node head = main.head();
    if (main.hasHeadRelation("nsubj(:pass|:outer)?") && head != null) {
      if (head.findDependents("cop|aux|aux:pass").stream().anyMatch(n -> n.isBefore(main) && EnglishTreePatterns.clausalCopula.matches(n))) {
        return null;
      }
      return head;
    }
    return null;
  }

  @NotNull NodeMatch changeNumber(NodeMatch match) {
    Pair<List<NodeCorrector>, List<Node>> pair = changeNumber();
    // With no correctors, the match is returned unchanged; otherwise it carries the correctors and
    // the nodes to report.
    return pair.getLeft().isEmpty() ? match : match.withCorrectors(pair.getLeft()).withReportedNodes(pair.getRight());
  }

  @NotNull Pair<List<NodeCorrector>, List<Node>> changeNumber() {
    return changeNumber(Set.of());
  }
  
  /**
   * Nodes in skip are neither changed nor checked for incompatibility. The result is the joined
   * correctors plus the nodes to highlight, or NO_CHANGE.
   */
  @NotNull Pair<List<NodeCorrector>, List<Node>> changeNumber(Set<Node> skip) {
    // Main may itself be a nominal predicate with a copula whose number must stay as it is.
    if (suppressCopulaChange(main)) return NO_CHANGE;

    List<NodeCorrector> result = null;
    List<Node> toHighlight = new ArrayList<>();

    // Insertion order is kept: reflexive objects, then main, then determiners. Correctors and
    // highlights follow that order.
    Map<Node, List<String>> nominalSuggestions = new LinkedHashMap<>();

    if (predicate != null) {
      if (suppressCopulaChange(predicate)) return NO_CHANGE;

      // Conjuncts are taken in order up to the first one that does not share the subject or whose
      // copula change is suppressed.
      List<Node> allPredicates = StreamEx.of(predicate).append(predicate.findDependents("conj").stream().takeWhile(c -> !suppressCopulaChange(c) && sameSubjectConj.matches(c))).toList();
      List<Node> finiteVerbs = allPredicates.stream().map(p -> EnglishTreePatterns.findFiniteVerb(p)).toList();
      for (Node finite : finiteVerbs) {
        if (!skip.contains(finite)) {
          List<NodeCorrector> correctors = changeVerbNumber(finite, true);
          result = NodeCorrector.joinCorrectors(result, correctors);
          // A verb is highlighted only when it produced correctors.
          if (correctors != null) {
            toHighlight.addAll(reportVerb(finite));
          }
        }
      }
      for (Node each : allPredicates) {
        // A reflexive "itself" or "themselves" object or oblique follows the subject's number, as
        // in "they hurt itself".
        List<Node> dependents = each.findDependents("i?obj|obl.*");
        for (Node dependent : dependents) {
          if (!skip.contains(dependent) && dependent.hasForm("itself|themselves")) {
            List<String> suggestions = changeNominalNumber(dependent, to);
            if (suggestions != null) {
              // An empty list means the word cannot take the target number, so the whole set is
              // abandoned.
              if (suggestions.isEmpty()) return NO_CHANGE;
              nominalSuggestions.put(dependent, suggestions);
            }
          }
        }
      }
    }
    if (!skip.contains(main)) {
      // Main changes only if its group-aware number differs from the target. If it already matches
      // a singular target but a dependent requires the plural, no consistent singular exists, so
      // nothing is offered.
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
    // Determiners change separately from the noun, e.g. "this" to "these", or "a" removed.
    for (Node det : main.findDependents("det")) {
      if (!skip.contains(det)) {
        List<String> suggestions = changeNominalNumber(det, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;
          nominalSuggestions.put(det, suggestions);
        }
      }
    }
    // A removed "a" or "an" is not highlighted on its own.
    toHighlight.addAll(nominalSuggestions.keySet().stream().filter(n -> !n.hasForm("an?")).toList());
    if (to == Number.plural) {
      // When pluralizing, an article directly before a changed word is merged into that word's
      // replacement and taken out of the map, so the loop below does not change either word again.
      result = NodeCorrector.joinCorrectors(result, fixCaseOnDeterminerRemoval(main, nominalSuggestions));
    }
    // Each alternative replacement of a word becomes its own corrector.
    for (var entry : nominalSuggestions.entrySet()) {
      List<NodeCorrector> nominalCorrectors = new ArrayList<>();
      for (String replacement : entry.getValue()) {
        Node nominal = entry.getKey();
        Node next = nominal.nextNode();
        if (caseApostropheS.matches(next) && replacement.endsWith("s")) {
          toHighlight.add(next);
          nominalCorrectors.add(NodeCorrector.replaceNodes(nominal, next, replacement));
        } else {
          nominalCorrectors.add(NodeCorrector.replace(nominal, replacement));
        }
      }
      result = NodeCorrector.joinCorrectors(result, nominalCorrectors);
    }
    // A relative clause may be attached to main or appear as its next sibling, so both places are
    // checked.
    for (Node relcl : main.findDependents("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, relcl));
    }
    Node nextSibling = main.nextSibling();
    if (nextSibling != null && nextSibling.hasHeadRelation("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, nextSibling));
    }

    // The result is NO_CHANGE when no verb, nominal or relative-clause corrector was produced.
    return result != null ? new ImmutablePair<>(result, toHighlight) : NO_CHANGE;
  }

  /**
   * True only for a singular target when main is "lots of" or has a dependent outside skip that
   * requires the plural.
   */
  private boolean isNominalWithIncompatibleDependent(Set<Node> skip) {
    return to == Number.singular && (lotsOf.matches(main) || main.allDependents().stream()
      .anyMatch(n -> !skip.contains(n) && pluralRequiringDependent.matches(n)));
  }

  /**
   * A contraction such as 's or 're is highlighted together with the word before it.
   */
  static List<Node> reportVerb(Node finite) {
    if (EnglishTreePatterns.startsWithApostrophe.matches(finite) && finite.prevNode() != null) {
      return List.of(finite.prevNode(), finite);
    }
    return List.of(finite);
  }

  /**
   * Handles only clauses whose subject is who, which or that and whose single host candidate is
   * main. It may turn "which" into "that", re-inflect the clause verb, or both. It returns null if
   * nothing changes, and it adds the changed nodes to toHighlight.
   */
  private @Nullable List<NodeCorrector> inflectRelativeClause(Set<Node> skip, List<Node> toHighlight, Node relcl) {
    Node relSubj = relcl.findSingleDependent("nsubj.*");
    Node relFinite = EnglishTreePatterns.findFiniteVerb(relcl);
    if (relSubj == null || !relSubj.hasForm("who|which|that") || skip.contains(relFinite)) {
      return null;
    }
    List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(relSubj, relcl);
    if (candidates.size() != 1 || candidates.get(0) != main) {
      return null;
    }
    NodeCorrector whChange = null;
    if (whichToThat.matches(relSubj)) {
      toHighlight.add(relSubj);
      whChange = NodeCorrector.replace(relSubj, "that");
    }
    List<NodeCorrector> numberChange = null;
    Number relclNumber = Number.verbNumber(relFinite);
    // An ambiguous verb form, like a past tense, is left alone.
    if (to != relclNumber && relclNumber != Number.ambiguous) {
      toHighlight.addAll(reportVerb(relFinite));
      numberChange = changeVerbNumber(relFinite, false);
    }
    // When only one kind of change exists, it is returned on its own; otherwise the two are
    // joined.
    if (whChange == null || numberChange == null) return whChange == null ? numberChange : List.of(whChange);
    return NodeCorrector.joinCorrectors(List.of(whChange), numberChange);
  }

  /**
   * Articles that may stay when the phrase becomes plural, e.g. {@code a few}.
   */
  private static final NodePattern isPluralAOk = NodePattern.or(N.withHead("det", Number.numberDelegatingHead),
                                                                N.directlyBefore(EnglishTreePatterns.aFew));
  /**
   * Returns null when the word needs no change, an empty list when it cannot take the target
   * number, or the replacement forms. The checks run in order, so blocking patterns take
   * precedence over the lemma-specific rules below.
   */
  private static @Nullable List<String> changeNominalNumber(Node node, Number to) {
    if (plSgNominal.matches(node)) return null; // to avoid weird proposals like "one and I are"

    if (nonInflectableNominal.matches(node)) return List.of();

    boolean toPlural = to == Number.plural;
    if (!toPlural && onlyPluralNominal.matches(node)) return List.of();
    if (toPlural && onlySgNominal.matches(node)) return List.of();
    if (noOne.matches(node)) {
      return toPlural ? List.of() : null;
    }
    if (inflectableOne.matches(node)) {
      // "one" takes the plural "ones", and changing back to singular gives "one".
      return toPlural ? List.of("ones") : List.of("one");
    }
    if (node.hasPos("CD")) {
      // Numerals already count as plural, but they cannot be made singular.
      return toPlural ? null : List.of();
    }

    if (node.hasLemma("an?")) {
      // An article is removed (replaced by "") when pluralizing, unless it is allowed to stay, as
      // in "a few".
      return toPlural && !isPluralAOk.matches(node) ? List.of("") : null;
    }
    if (node.hasLemma("this")) {
      return toPlural ? List.of("these") : null;
    }
    if (node.hasLemma("that")) {
      // A "that" opening a subordinate clause is a conjunction, not a determiner, so it never
      // becomes "those".
      return toPlural && !isSubClauseThat.matches(node) ? List.of("those") : null;
    }
    if (node.hasLemma("these")) {
      return toPlural ? null : List.of("this");
    }
    if (node.hasLemma("those")) {
      return toPlural ? null : List.of("that");
    }
    if (node.hasForm("advice")) {
      // "advice" is uncountable, so its plural is the phrase "pieces of advice".
      return toPlural ? List.of("pieces of advice") : null;
    }
    if (node.hasForm("itself")) {
      return toPlural ? List.of("themselves") : null;
    }
    if (node.hasForm("themselves")) {
      return !toPlural ? List.of("itself") : null;
    }
    if (node.hasPos("NNP?S")) {
      // Plural nouns are made singular through the tree support, NNPS to NNP and NNS to NN. A node
      // also tagged singular is left unchanged.
      return !toPlural && !node.hasPos("NNP?") ? node.tree().treeSupport().inflectNode(node, "NNP?S", node.hasPos("NNPS") ? "NNP" : "NN") : null;
    }
    if (node.hasPos("NN")) {
      return toPlural ? node.tree().treeSupport().inflectNode(node, "NN", "NNS") : null;
    }
    return null;
  }

  /**
   * Matches "that" as a determiner of the subject of a non-root clause that begins, after
   * punctuation, with this same "that". The mark ties the inner check to the same node.
   */
  private static final NodePattern isSubClauseThat = N.form("that").markAs("That").and(skipUp("det", skipUp("nsubj.*", EnglishTreePatterns.clause.andNot(NodePattern.ROOT)
    .withPhraseStart(CommonPatterns.skipForward(NodePattern.PUNCT, N.alreadyMarkedAs("That"))))));

  /**
   * Returns null when main has no "a"/"an" or the word after it gets no replacement. Otherwise it
   * returns one corrector per replacement covering both words, e.g. "an apple" becomes "apples".
   */
  private static List<NodeCorrector> fixCaseOnDeterminerRemoval(Node main, Map<Node, List<String>> nominalSuggestions) {
    Node an = StreamEx.of(main.findDependents("det")).findFirst(n -> n.hasForm("an?")).orElse(null);
    if (an != null) {
      Node next = an.nextNode();
      if (next != null && nominalSuggestions.containsKey(next)) {
        nominalSuggestions.remove(an);
        return StreamEx.of(nominalSuggestions.remove(next)).map(s -> NodeCorrector.replaceNodes(an, next, s)).toList();
      }
    }
    return null;
  }

  /**
   * Copula subjects whose number doesn't follow the predicate, like "this", "that" or unknown capitalized words.
   */
  private static final NodePattern copulaSubjectWithFixedNumber = NodePattern.or(possiblySkipDown("det", N.form("this|that")), EnglishTreePatterns.capitalizedUnknown);
  /**
   * Applies only to a nominal predicate with a copula and no case marker. The change is suppressed
   * for a plural target with a product name, or for a noun predicate of the other number whose
   * subject has a fixed number, like "this". A proper noun that already has the other number is
   * also left alone.
   */
  private boolean suppressCopulaChange(Node predicate) {
    if (predicate.hasDependent("cop") && !predicate.hasDependent("case")) {
      if (to == Number.plural && sgNamed.matches(predicate)) {
        return true;
      }

      if ((to == Number.singular && predicate.hasPos("NNS") && !withAn.matches(predicate) ||
           to == Number.plural && predicate.hasPos("NN"))) {
        Node subj = EnglishTreePatterns.findSubject(predicate);
        return copulaSubjectWithFixedNumber.matches(subj);
      }

      return predicate.hasPos(to == Number.singular ? "NNPS" : "NNP");
    }
    return false;
  }

  /**
   * Returns null when the verb does not have the opposite number, so it is left as it is. A past
   * alternative is added when allowed and main has a relative clause but no nmod and the verb is a
   * present non-copula, when the verb is "use to", or when an earlier past verb is found.
   */
  @Nullable List<NodeCorrector> changeVerbNumber(Node finite, boolean maySuggestPast) {
    List<NodeCorrector> result = new ArrayList<>();

    boolean suggestPast = maySuggestPast && (
      main.hasDependent("acl:relcl") && !main.hasDependent("nmod") && !finite.hasHeadRelation("cop") && finite.hasPos("VBP?") ||
      useTo.matches(finite) ||
      finite.back().anyMatch(pastFiniteVerb::matches));
    if (to == Number.plural) {
      if (Number.verbNumber(finite) != Number.singular) return null;
      result.add(decontract(finite, verbToPlural(finite)));
      if (suggestPast) {
        result.add(toPast(finite, "were"));
      }
      return result;
    }
    
    if (Number.verbNumber(finite) != Number.plural) return null;
    if (finite.hasForm("were")) {
      // "were" becomes only "was"; no past alternative is needed because it is already past.
      return List.of(decontract(finite, NodeCorrector.replace(finite, "was")));
    }
    result.add(decontract(finite, NodeCorrector.inflect(finite, "VB.*", "VBZ")));
    if (suggestPast) {
      result.add(toPast(finite, "was"));
    }
    return result;
  }

  private static NodeCorrector toPast(Node verb, String beForm) {
    // Forms of "be" get an explicit "was" or "were"; other verbs are inflected to VBD.
    NodeCorrector past = verb.hasLemma("be") ? NodeCorrector.replace(verb, beForm) : NodeCorrector.inflect(verb, "VB.*", "VBD");
    return decontract(verb, past);
  }

  /**
   * "was" becomes "were", other forms of "be" become "are", and forms of "have" become "have"; all
   * other verbs are inflected to VBP.
   */
  private static NodeCorrector verbToPlural(Node verb) {
    return verb.hasForm("was") ? NodeCorrector.replace(verb, "were")
           : verb.hasLemma("be") ? NodeCorrector.replace(verb, "are")
             : verb.hasLemma("have") ? NodeCorrector.replace(verb, "have")
               : NodeCorrector.inflect(verb, "VB.*", "VBP");
  }

  /**
   * A verb that starts with an apostrophe gets a space inserted before it, so a full replacement
   * such as "are" does not run into the previous word.
   */
  private static NodeCorrector decontract(Node verb, NodeCorrector corrector) {
    return EnglishTreePatterns.startsWithApostrophe.matches(verb) ? NodeCorrector.insertBefore(verb, " ").join(corrector) : corrector;
  }

}
