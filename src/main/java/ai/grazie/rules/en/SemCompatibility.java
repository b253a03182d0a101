/*
 * Rates how plausible a predicate word is with its subject or object noun, on the scale Unlikely,
 * Unknown, Possible, Likely. The static patterns are built once, in the static block, and test the
 * predicate's lemma, form, part of speech and dependents. forSubject and forObject try these
 * patterns in a fixed order, and the first one that fits picks an expectation helper. That helper
 * maps the argument's animacy from Semantics.animacy to a level; a null animacy gives Unknown.
 * between wraps the whole check as a NodePattern, so other rules can demand a given level between
 * two nodes found through pointers.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Set;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * How semantically compatible a predicate is with its subject or object.
 */
enum SemCompatibility {
  /**
   * Unknown is the neutral answer: it is returned when no predicate pattern applies or when the
   * argument's animacy is null.
   */
  Unlikely, Unknown, Possible, Likely;

  static final NodePattern needsHumanSubject;
  static final NodePattern prefersAnimalSubject;
  static final NodePattern needsAnimateSubject;
  static final NodePattern needsInanimateSubject;
  static final NodePattern needsAnimateObject;
  private static final NodePattern considerAsPlural;
  private static final NodePattern needsInanimateObject;
  static final NodePattern nominalPredicate;

  private static final NodePattern inSomeCondition;
  private static final NodePattern betweenArg;
  private static final NodePattern showable;
  private static final NodePattern show;

  static {
    // "drive" counts only without an object, and "take" or "do" count only with the listed
    // objects, so a lemma alone does not decide.
    needsHumanSubject = or(
      N.lemma("pay|study|harass"),
      N.lemma("drive").noDependents("obj"),
      N.lemma("take").withDependent("obj", N.lemma("medicine|exam")),
      N.lemma("do|take").withDependent("obj", N.lemma("exercise"))
    );
    prefersAnimalSubject = N.lemma("bite");
    // The lemma set has no part-of-speech limit, while the second alternative counts its lemmas
    // only when they are tagged VB.*, so a noun such as "book" does not match; "living" is matched
    // by form, not lemma.
    needsAnimateSubject = or(
      N.lemma(Set.of("eat", "feel", "think", "thank", "coach", "consider",
                     "young", "elderly", "experienced", "inexperienced",
                     "outgoing", "happy", "sad", "angry")),
      N.lemma("regret|drink|feel|wonder|escape|book").onlyPos("VB.*"),
      N.form("living")
    );
    // "live" is matched as a form, so it does not overlap with "living" in needsAnimateSubject.
    needsInanimateSubject = or(
      N.lemma(Set.of("costly", "dilapidated", "gripping", "stimulating", "grave", "rapid",
                     "consist", "contain", "belong", "comprise", "occur", "entail")),
      N.form("live")
    );
    needsAnimateObject = N.lemma("scare|vaccinate|bore|inform|force");
    // Matches "consider" with an oblique plural noun introduced by "as"; forObject then rejects an
    // object that is definitely singular.
    considerAsPlural = N.lemma("consider").withDependent("obl", N.pos("NNS").withDependent("case", N.form("as")));
    needsInanimateObject = N.lemma("fray|buy");
    // A noun predicate with no case, obl, obj or iobj dependent, which cannot be a gerund and is
    // not an adverb; its own animacy becomes the expectation in forSubject.
    nominalPredicate = N.pos("NN.*").noDependents("case|obl|i?obj").noPotentialPos("VBG").noPos("RB.*");
    // "in <adjective> condition": forSubject judges each adjective modifier as the predicate.
    inSomeCondition = N.form("condition").withDependent("case", N.form("in")).withDependent("amod");
    // "between" needs several referents: a plural noun (NNS or NNPS) or a node with coordinated
    // conjuncts.
    betweenArg = or(N.pos("NNP?S"), N.withDependent("conj"));
    showable = N.lemma("picture|graph|chart|image");
    show = N.lemma("show|display");
  }

  /**
   * The compatibility of a subject with a predicate given as a word, such as a suggested
   * replacement: the word is tagged on its own.
   */
  static SemCompatibility forSubject(String predicate, Node subject) {
    // The word is parsed as a one-word tree with the subject tree's support, and its only node is
    // used, so its tags do not depend on the sentence.
    return forSubject(Tree.build(subject.tree().treeSupport(), predicate, List.of()).getFlatTree().nodes().get(0), subject);
  }

  static SemCompatibility forSubject(Node predicate, Node subject) {
    // Checked before every other rule, so "show" or "display" with a picture-like subject is
    // always Likely.
    if (show.matches(predicate) && showable.matches(subject)) {
      return Likely;
    }

    // The first predicate pattern that matches decides, so a lemma listed in several patterns gets
    // the expectation of the earliest.
    if (needsInanimateSubject.matches(predicate)) {
      return expectInanimate(subject);
    } else if (needsAnimateSubject.matches(predicate)) {
      return expectAnimate(subject);
    } else if (needsHumanSubject.matches(predicate)) {
      return expectHumanLike(subject);
    } else if (prefersAnimalSubject.matches(predicate)) {
      return preferAnimal(subject);
    } else if (nominalPredicate.matches(predicate)) {
      // Example: "the chair is a teacher" has a humanLike predicate, so the subject "chair" goes
      // through expectHumanLike.
      var predAnimacy = Semantics.animacy(predicate);
      if (predAnimacy == Semantics.Animacy.inanimate) return expectInanimate(subject);
      if (predAnimacy == Semantics.Animacy.humanLike) {
        // singular human noun predicated of "they"
        if (QuantifierNounCompatibility.definitelySg.matches(predicate) &&
            subject.hasForm("they")) return Unlikely;
        return expectHumanLike(subject);
      }
      // Other animacy values of the predicate, including null, fall through to the condition check
      // and then to Unknown.
      if (predAnimacy == Semantics.Animacy.animal) return preferAnimal(subject);
    }
    if (inSomeCondition.matches(predicate)) {
      // Each adjective is rated recursively as if it were the predicate, and the first result
      // other than Unknown is returned.
      for (Node amod : predicate.findDependents("amod")) {
        SemCompatibility compatibility = forSubject(amod, subject);
        if (compatibility != Unknown) {
          return compatibility;
        }
      }
    }
    return Unknown;
  }

  private static SemCompatibility preferAnimal(Node node) {
    var animacy = Semantics.animacy(node);
    // animal gives Likely, humanLike gives Possible, any other known animacy gives Unlikely, and
    // null gives Unknown.
    return animacy == Semantics.Animacy.animal ? Likely :
           animacy == Semantics.Animacy.humanLike ? Possible :
           animacy != null ? Unlikely : Unknown;
  }

  private static SemCompatibility expectHumanLike(Node node) {
    var animacy = Semantics.animacy(node);
    // Both humanLike and humanLikeGroup count as Likely; "it" is Unlikely even when its animacy is
    // null.
    return animacy == Semantics.Animacy.humanLike || animacy == Semantics.Animacy.humanLikeGroup ? Likely :
           animacy != null || node.hasForm("it") ? Unlikely : Unknown;
  }

  private static SemCompatibility forObject(Node predicate, Node obj) {
    if (needsAnimateObject.matches(predicate)) {
      return expectAnimate(obj);
    } else if (needsInanimateObject.matches(predicate)) {
      return expectInanimate(obj);
    } else if (considerAsPlural.matches(predicate)) {
      // This check can only make an object Unlikely, never Likely.
      return QuantifierNounCompatibility.definitelySg.matches(obj) ? Unlikely : Unknown;
    }
    return Unknown;
  }

  private static SemCompatibility expectInanimate(Node noun) {
    var animacy = Semantics.animacy(noun);
    return animacy == Semantics.Animacy.inanimate ? Likely :
           animacy != null ? Unlikely : Unknown;
  }

  private static SemCompatibility expectAnimate(Node noun) {
    var animacy = Semantics.animacy(noun);
    // Any known animacy other than inanimate, such as human, animal or group, counts as Likely.
    return animacy == Semantics.Animacy.inanimate ? Unlikely :
           animacy != null ? Likely : Unknown;
  }

  private static SemCompatibility forNodes(Relation relation, Node predicate, Node arg) {
    return switch (relation) {
      case Subject -> forSubject(predicate, arg);
      case Object -> forObject(predicate, arg);
    };
  }

  NodePattern between(Relation rel, NodePointer predicate, NodePointer arg) {
    // The predicate and argument pointers are resolved against the current match m, so any marked
    // nodes must already be set when this runs. The pattern returns m unchanged when the computed
    // level equals this constant, so Unlikely.between(...) matches only mismatches.
    return custom((n, m) -> forNodes(rel, predicate.findNode(m), arg.findNode(m)) == this ? m : null);
  }

  /**
   * Only "between" has a restriction; every other preposition is accepted.
   */
  static boolean isPrepositionApplicable(String preposition, Node noun) {
    if (preposition.equals("between")) {
      return betweenArg.matches(noun);
    }
    return true;
  }

  enum Relation {
    Subject, Object
  }
}
