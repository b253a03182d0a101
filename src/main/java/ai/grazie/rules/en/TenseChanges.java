/*
 * Builds corrections that move a clause's verb group into another tense: non-past to past, perfect
 * to simple past, simple to present perfect or progressive, will-future to present, and present to
 * "going to" or "will" future. Each entry point takes the predicate node of a dependency tree and
 * a NodeMatch, looks up the subject, auxiliaries and negation among its dependents, and returns
 * the match with one or more correctors attached, or null when the clause shape is not handled.
 * auxToFinite is shared by nonPastToPast and willToPresent, and findAuxInsertionAnchor decides
 * where a new auxiliary goes. Full or contracted variants are chosen by matching EnglishParameters
 * and ToggleContraction against the anchor or subject.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Corrections that change verb tense within the same sentence.
 */
@SuppressWarnings("TestOnlyProblems")
class TenseChanges {
  /**
   * Matches an apostrophe-s token (any of four apostrophe characters) attached as cop or aux to a
   * VBN head that is not also tagged as a noun, so the token can be read as "has" before a
   * participle.
   */
  private static final NodePattern aposSMisparsedAsCop = N.form("['’`‘]s").withHead("cop|aux|aux:pass", N.pos("VBN").noPos("NN.*"));
  /**
   * Either a form of "have" in an aux relation, or the apostrophe-s case above.
   */
  private static final NodePattern perfectHaveAux = or(
    N.pos("VB[ZDP]?").lemma("have").withHeadRelation("aux"), // I have waited
    aposSMisparsedAsCop
  );
  /**
   * simpleToPerfect gives up on predicates with an advmod or nsubj dependent matching
   * NegativePhrases.mistypedNot.
   */
  private static final NodePattern withPossiblyMisparsedAux = N.withDependent("advmod|nsubj", NegativePhrases.mistypedNot);

  /**
   * Find an auxiliary verb suggesting perfect tense in the given predicate
   */
  @Nullable
  static Node findPerfectHave(Node predicate) {
    // Returns the first matching cop or aux dependent in the order findDependents yields them, or
    // null when none matches.
    return StreamEx.of(predicate.findDependents("cop|aux|aux:pass"))
                   .findFirst(perfectHaveAux::matches)
                   .orElse(null);
  }

  @Nullable
  static NodeMatch nonPastToPast(Node predicate, NodeMatch match) {
    Node aux = EnglishTreePatterns.findFirstCopAuxInner(predicate);
    if (aux == null) {
      // With no auxiliary, only a present-tense finite verb changes, e.g. "walks" becomes
      // "walked"; a form of "be" goes through beToPast so the subject number picks "was" or
      // "were".
      if (predicate.hasPos("VB[PZ]") && !predicate.hasPos("VBD")) {
        if (predicate.hasLemma("be")) {
          return match.withCorrector(beToPast(predicate, predicate));
        }
        return match.withCorrector(NodeCorrector.inflect(predicate, "VB.*", "VBD"));
      }
      return null;
    }

    if (aux.hasForm("may")) {
      return match.withCorrector(NodeCorrector.replace(aux, "might"));
    }

    // The pattern also matches the token "ca", so it is replaced with "could" as well.
    if (aux.hasForm("can?")) {
      return match.withCorrector(NodeCorrector.replace(aux, "could"));
    }

    if (aux.hasLemma("will|might")) {
      List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
      // For "will have gone" the second auxiliary "have" is the verb made finite; with only
      // "will", the predicate itself is.
      Node next = auxVerbs.size() > 1 ? auxVerbs.get(1) : predicate;
      return auxToFinite(match, EnglishTreePatterns.findNegation(predicate), aux, next, true, false);
    }

    if (aux.hasPos("VB[ZP]")) {
      if (aux.hasLemma("have") && EnglishTreePatterns.startsWithApostrophe.matches(aux)) {
        // Keeps the apostrophe character and swaps the rest, so "’ve" becomes "’d".
        return match.withCorrector(NodeCorrector.replace(aux, aux.lowForm().charAt(0) + "d"));
      }
      if (aux.hasLemma("be")) {
        return match.withCorrector(beToPast(predicate, aux));
      }
      // Remaining present auxiliaries are inflected, e.g. "has" to "had" or "does" to "did".
      return match.withCorrector(NodeCorrector.inflect(aux, "VB[ZP]", "VBD"));
    }

    return null;
  }


  private static NodeCorrector beToPast(Node predicate, Node be) {
    // A contracted be form is glued to the previous word, so the full replacement needs a leading
    // space: "’s" becomes " was".
    String space = EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "";
    String wasWere = VerbInflectionNumber.from(predicate, EnglishTreePatterns.findSubject(predicate)).past(true).inflectBe();
    return NodeCorrector.replace(be, space + wasWere);
  }

  static NodeMatch perfectToSimple(Node predicate, NodeMatch match, Node have) {
    Node subj = predicate.findSingleDependent("[nc]subj(:pass)?");
    if (subj == null) return null;
    Node not = EnglishTreePatterns.findNegation(predicate);

    // A bare participle with no real "be" auxiliary (a misparsed "’s" does not count) loses "have"
    // and becomes simple past, e.g. "has walked" to "walked".
    if (predicate.hasPos("VBN") &&
        predicate.findDependents("aux.*").stream().noneMatch(n -> n.hasLemma("be") && !aposSMisparsedAsCop.matches(n))) {
      return auxToFinite(match, not, have, predicate, true, false);
    }

    Node been = predicate.findSingleDependent("cop|aux:pass");
    // With "been": negated "has not been" keeps the negation by turning "has" into was/were and
    // dropping "been"; otherwise "has" is dropped and "been" becomes was/were.
    if (been != null && been.hasForm("been")) {
      String wasWere = VerbInflectionNumber.from(predicate, subj).past(true).inflectBe();
      if (not != null) return match.withCorrector(NodeCorrector.replace(have, wasWere).join(NodeCorrector.removeNode(been)));
      return match.withCorrector(NodeCorrector.removeNode(have).join(NodeCorrector.replace(been, wasWere)));
    }
    return null;
  }

  static NodeMatch simpleToPerfect(Node predicate, NodeMatch match) {
    Node subj = EnglishTreePatterns.findSubject(predicate);
    if (subj == null) return null;
    if (withPossiblyMisparsedAux.matches(predicate)) return null;

    String haveForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectHave();
    Node aux = predicate.findSingleDependent("cop|aux|aux:pass");
    // A copular "be" other than "been" is the predicate itself, so the anchor is computed from it
    // rather than from its auxiliary.
    boolean beClause = predicate.hasLemma("be") && !predicate.hasForm("been");
    // Without a be clause, an existing auxiliary such as "did" is the reference point; the anchor
    // then shifts to an adverb between it and the subject, if any.
    Node anchor = findAuxInsertionAnchor(aux != null && !beClause ? aux : predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);
    Node not = EnglishTreePatterns.findNegation(predicate);

    boolean suggestFull = EnglishParameters.suggestFullForms.matches(anchor);
    boolean suggestContracted = EnglishParameters.suggestContractedForms.matches(anchor);

    NodeCorrector predicateToPastParticiple = NodeCorrector.inflect(predicate, "VB", "VBN");
    if (anchor.hasLemma("be") && !anchor.hasForm("been")) {
      if (not != null && not == anchor.nextNode()) {
        // Negation right after the be form: "is" plus "n’t" becomes "hasn’t been", while "not"
        // gets a separating space, giving "has not been".
        String replacement = haveForm + (not.hasForm("not") ? " " : "") + not.form() + " been";
        return match.withCorrector(NodeCorrector.replaceNodes(anchor, not, replacement));
      }

      if (suggestFull || !mayContract) {
        String replacement = " " + haveForm + " been";
        return match.withCorrector(NodeCorrector.replace(anchor, replacement));
      }
      if (suggestContracted) {
        // substring(2) turns "have" into "ve" and "has" into "s", so the contraction "’ve been" or
        // "’s been" is appended to the previous token and the be form is removed.
        String replacement = "’" + haveForm.substring(2) + " been";
        Node prev = anchor.neighbor(-1);
        return match.withCorrector(NodeCorrector.insertAfter(prev, replacement).join(NodeCorrector.removeNode(anchor)))
                    .withReportedNodes(prev, anchor);
      }
    }
    // Do-support: the "do" form becomes a "have" form and the base-form predicate becomes a
    // participle, e.g. "did not go" to "has not gone".
    if (anchor.hasLemma("do")) {
      match = match.withReportedNodes(anchor, predicate);
      if (not != null && not == anchor.nextNode()) {
        String replacement = haveForm + (not.hasForm("not") ? " " : "") + not.form();
        return match.withCorrector(NodeCorrector.replaceNodes(anchor, not, replacement).join(predicateToPastParticiple));
      }

      if (suggestFull || !mayContract) {
        return match.withCorrector(NodeCorrector.replace(anchor, haveForm).join(predicateToPastParticiple));
      }

      if (suggestContracted) {
        String replacement = "’" + haveForm.substring(2);
        Node prev = anchor.neighbor(-1);
        return match.withCorrector(NodeCorrector.insertAfter(prev, replacement).join(NodeCorrector.removeNode(anchor))
                                                .join(predicateToPastParticiple));
      }
    }

    List<NodeCorrector> verbForms = new ArrayList<>();
    // For these verbs a second alternative "been" plus -ing is offered, but only when nothing sits
    // between subject and predicate to anchor on.
    boolean continuous = predicate.hasLemma("sit|stand|lie|lean|hunch|kneel|crouch|go|walk|drive|sleep|live|work|store|expand|run");
    verbForms.add(NodeCorrector.inflect(predicate, "VB.*", "VBN"));
    if (continuous && anchor == predicate) {
      verbForms.add(NodeCorrector.insertBefore(anchor, "been ").join(NodeCorrector.inflect(predicate, "VB.*", "VBG")));
    }

    if (suggestFull || !mayContract) {
      // Each verb-form alternative gets the full "have" form inserted before the anchor.
      return match.withCorrectors(verbForms.stream().map(g -> NodeCorrector.insertBefore(anchor, haveForm + " ").join(g)).toList());
    }

    if (suggestContracted) {
      Node prev = anchor.neighbor(-1);
      // Contracted variant: "’ve " or "’s " is appended to the token before the anchor.
      return match.withCorrectors(verbForms.stream().map(g -> g.join(NodeCorrector.insertAfter(prev, "’" + haveForm.substring(2) + " "))).toList())
                  .withReportedNodes(prev, anchor, predicate);
    }
    return null;
  }

  static NodeMatch simpleToProgressive(Node predicate, NodeMatch match) {
    Node subj = EnglishTreePatterns.findSubject(predicate);
    if (subj == null) return null;

    // Past is chosen only for a bare VBD verb with no auxiliary, so "walked" becomes "was
    // walking"; otherwise am/is/are is inserted.
    boolean past = predicate.hasPos("VBD") && !predicate.hasDependent("cop|aux|aux:pass");
    String beForm = past ? VerbInflectionNumber.from(predicate, subj).past(true).inflectBe()
                         : VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();

    return match.withCorrector(NodeCorrector.insertBefore(predicate, beForm + " ").join(NodeCorrector.inflect(predicate, "VB.*", "VBG")));
  }

  /**
   * Returns auxiliary and main verbs changed to finite forms
   */
  static NodeMatch auxToFinite(NodeMatch match, Node not, Node aux, Node next, boolean toPast, boolean includeConjClauses) {
    // The predicate is taken as the auxiliary's head and must not be null; subject and number are
    // derived from it.
    Node predicate = Objects.requireNonNull(aux.head());
    Node subject = EnglishTreePatterns.findSubject(predicate);
    VerbInflectionNumber inflectionNumber = VerbInflectionNumber.from(predicate, subject);
    VerbInflectionNumber.Inflector inflector = inflectionNumber.past(toPast);

    boolean notAfterAux = not != null && not == aux.nextNode();
    // When the auxiliary attaches directly to the main verb and there is negation or a question,
    // do-support is kept: the verb goes to base form and the auxiliary becomes a form of "do".
    if (next == predicate && (not != null || Questions.question.matches(predicate))) {
      if (notAfterAux && predicate.hasLemma("be")) {
        // A negated "be" predicate instead loses the auxiliary and negation and becomes the be
        // form plus "no".
        return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "").join(NodeCorrector.replace(predicate, inflector.inflectBe() + " no")));
      }
      return match.withCorrector(NodeCorrector.inflect(next, "VB.*", "VB").join(NodeCorrector.replace(aux, inflector.inflectDo())));
    }

    boolean contractAm = !toPast && inflectionNumber == VerbInflectionNumber.I && subject != null && aux.prevNode() == subject && next.hasLemma("be");
    NodeCorrector verbsToFinite = notAfterAux && contractAm ? null : inflector.inflectFinite(next);
    if (includeConjClauses) {
      for (Node conj : next.findDependents("conj")) {
        // Conjoined verbs are made finite too, stopping at the first conjunct that has its own
        // subject or auxiliary or is not a verb.
        if (conj.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass") || !conj.hasPos("VB.*")) break;
        NodeCorrector another = inflector.inflectFinite(conj);
        verbsToFinite = verbsToFinite == null ? another : verbsToFinite.join(another);
      }
    }
    if (notAfterAux) {
      if (contractAm) {
        return match.withCorrector(NodeCorrector.replaceNodes(subject, not, "I’m not").join(NodeCorrector.replace(next, "")).join(verbsToFinite));
      }
      // The auxiliary and negation are removed and the negation is reattached after the new finite
      // verb, with a space only for "not", e.g. "won’t be going" to "isn’t going".
      return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "").join(verbsToFinite).join(NodeCorrector.insertAfter(next, (not.hasForm("not") ? " " : "") + not.form())));
    }
    return match.withCorrector(NodeCorrector.removeNode(aux).join(verbsToFinite));
  }

  static @Nullable NodeMatch willToPresent(Node predicate, NodeMatch match) {
    Node not = EnglishTreePatterns.findNegation(predicate);
    List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
    for (int i = 0; i < auxVerbs.size(); i++) {
      Node aux = auxVerbs.get(i);
      if (aux.hasLemma("will")) {
        Node next = i + 1 < auxVerbs.size() ? auxVerbs.get(i + 1) : predicate;
        return auxToFinite(match, not, aux, next, false, true);
      }
    }
    // Returns the match unchanged when no "will" auxiliary exists.
    return match;
  }

  static @Nullable NodeMatch presentToGoingTo(Node predicate, NodeMatch match) {
    Node subj = EnglishTreePatterns.findSubject(predicate);
    if (subj == null) return null;

    String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
    Node anchor = findAuxInsertionAnchor(predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);
    List<NodeCorrector> addGoingTo = new ArrayList<>();
    // The full form is inserted before the anchor when contraction is not possible there or the
    // subject prefers full forms.
    if (!mayContract || EnglishParameters.suggestFullForms.matches(subj)) {
      addGoingTo.add(NodeCorrector.insertBefore(anchor, beForm + " going to "));
      match = match.withReportedNode(anchor);
    }
    // Only am/are/is contract; substring(1) gives "’m", "’re" or "’s" appended to the token before
    // the anchor.
    if (mayContract && Set.of("am", "are", "is").contains(beForm) && EnglishParameters.suggestContractedForms.matches(subj)) {
      Node prev = anchor.neighbor(-1);
      addGoingTo.add(NodeCorrector.insertAfter(prev, "’" + beForm.substring(1) + " going to"));
      match = match.withReportedNodes(prev, anchor);
    }
    match = match.withReportedNode(predicate);

    // A perfect becomes a "going to" future by removing "have" and turning the participle into the
    // base form.
    Node have = findPerfectHave(predicate);
    if (have != null) {
      return match.withCorrectors(addGoingTo.stream().map(g -> g.join(NodeCorrector.removeNode(have))
                                                                .join(NodeCorrector.inflect(predicate, "VBN", "VB"))).toList())
                  .withReportedNode(have);
    }
    return match.withCorrectors(addGoingTo.stream().map(g -> g.join(NodeCorrector.inflect(predicate, "VB[ZP]", "VB"))).toList());
  }

  static @Nullable NodeMatch toFuture(Node predicate, NodeMatch match) {
    Node subj = EnglishTreePatterns.findSubject(predicate);
    if (subj == null) return null;

    // "VB.+" needs a tag longer than "VB", so a predicate already in base form gets no inflection
    // and toBaseForm stays null.
    NodeCorrector toBaseForm = predicate.hasPos("VB.+") ? NodeCorrector.inflect(predicate, "VB.*", "VB") : null;

    Node aux = EnglishTreePatterns.findFirstCopAuxInner(predicate);
    // A "do" or "have" auxiliary is replaced by "will" rather than a new one being inserted.
    boolean replaceAux = aux != null && aux.hasLemma("do|have");
    if (replaceAux) {
      Node not = EnglishTreePatterns.findNegation(predicate);
      if (not != null) {
        // Contracted negation: "do" plus "n’t" becomes "wo" plus "n’t", i.e. "won’t".
        if (!not.hasForm("not")) return match.withCorrector(NodeCorrector.replace(aux, "wo").join(toBaseForm));
        if (EnglishParameters.suggestContractedForms.matches(subj)) {
          return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "won’t").join(toBaseForm));
        }
      }
    }
    Node anchor = replaceAux ? aux : findAuxInsertionAnchor(predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);
    if (!mayContract || EnglishParameters.suggestFullForms.matches(subj)) {
      match = match.withCorrector(
        (replaceAux ? NodeCorrector.replace(anchor, "will") : NodeCorrector.insertBefore(anchor, "will ")).join(toBaseForm));
    }
    if (mayContract && EnglishParameters.suggestContractedForms.matches(subj)) {
      Node prev = anchor.neighbor(-1);
      // When replacing, the previous token and the auxiliary merge into one token ending in "’ll";
      // otherwise "’ll " is appended to the previous token.
      match = match.withCorrector((replaceAux ? NodeCorrector.replaceNodes(prev, aux, prev.form() + "’ll") : NodeCorrector.insertAfter(prev, "’ll "))
                                    .join(toBaseForm))
                   .withReportedNodes(prev, replaceAux ? aux : null, toBaseForm != null ? predicate : null);
    }
    return match;
  }

  @NotNull
  private static Node findAuxInsertionAnchor(Node predicate, Node subj) {
    // Picks the first advmod between subject and predicate, so "She often walks" gets the new
    // auxiliary before "often"; otherwise the predicate itself.
    return StreamEx.of(predicate.findDependents("advmod"))
                   .findFirst(n -> n.isBefore(predicate) && n.isAfter(subj))
                   .orElse(predicate);
  }
}
