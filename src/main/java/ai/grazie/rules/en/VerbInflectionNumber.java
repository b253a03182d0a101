/*
 * Works out the grammatical number a finite verb should take from its subject node, then turns
 * that number into English verb forms or corrections. fromLikely checks fixed pronouns first and
 * then asks SubjectVerbAgreement for the subject's number. When that answer is ambiguous, it falls
 * back to the preferPlural and preferSingular patterns. An Inflector pairs a number with a past
 * flag and produces forms of be, do and have, or a NodeCorrector for a given verb.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum VerbInflectionNumber {
  I, singular, plural;

  /**
   * Matches coordinations whose every conj dependent has no cc and starts with a comma, as in
   * "apples, pears, plums", or nodes with several appositions.
   */
  private static final NodePattern commaOnlyEnumeration = NodePattern.or(
    CommonPatterns.severalDependents("conj")
      .withOnlyDependents(NodePattern.or(
      NodePattern.N.noHeadRelation("conj"),
      NodePattern.N.noDependents("cc").and(Commas.commaStartingPhrase)
    )),
    CommonPatterns.severalDependents("appos")
  );

  private static final NodePattern theNationality = NodePattern.N.pos("NNP").inFormSequence(1, "the", ".+ish");

  /**
   * Consulted only when the subject's number is ambiguous, and always before preferSingular.
   */
  private static final NodePattern preferPlural = NodePattern.or(
    Number.anyPercent.withDependent("nummod", NodePattern.N.beforeHead()),
    commaOnlyEnumeration,
    NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("and").directlyAfter(
        NodePattern.not(CommonPatterns.comma)))).noDependents("nmod").andNot(CommonPatterns.severalDependents("conj")),
    theNationality,
    Number.withEtAl,
    NodePattern.N.potentialPos("NNP?S")
      .withDependent("nummod", QuantifierNounCompatibility.pluralNummod.markAs("Num"))
      .noDependents("compound", NodePattern.N.before("Num")),
    NodePattern.N.pos("NNP?S").noForm("data"),
    NodePattern.N.potentialPos("CD"));
  private static final NodePattern preferSingular = NodePattern.or(
    NodePattern.N.pos("NNP?|VBG|PRP\\$"),
    NodePattern.N.pos("WP").withHead(NodePattern.N.noHeadRelation("acl:relcl"))
  );

  static VerbInflectionNumber from(@NotNull Node predicate, @Nullable Node agent) {
    // An undecided subject defaults to plural.
    return Objects.requireNonNullElse(fromLikely(predicate, agent), plural);
  }

  @Nullable
  static VerbInflectionNumber fromLikely(@NotNull Node predicate, @Nullable Node agent) {
    // A missing subject counts as singular.
    if (agent == null || agent.hasForm("s?he|him|her|it")) return singular;
    if (agent.hasForm("I|me")) return I;
    if (agent.hasForm("you|we|us|they|them")) return plural;
    // Clausal subjects, and "that" under a predicate with no head, take singular.
    if (agent.headRelation().startsWith("csubj") || agent.hasForm("that") && predicate.head() == null) {
      return singular;
    }
    var agentNumber = SubjectVerbAgreement.subjectNumber(agent, predicate);
    if (agentNumber == Number.ambiguous) {
      if (preferPlural.matches(agent)) return plural;
      if (preferSingular.matches(agent)) return singular;
      // Null lets from choose the default, or lets other callers treat the number as unknown.
      return null;
    }
    return agentNumber == Number.singular ? singular : plural;
  }

  static String inflectDo(@NotNull Node verb, @Nullable Node subject) {
    return from(verb, subject).sameTense(verb).inflectDo();
  }

  static String inflectHave(@NotNull Node verb, @Nullable Node subject) {
    // Have is always inflected in present tense here, whatever the tense of the verb.
    return from(verb, subject).past(false).inflectHave();
  }

  Inflector past(boolean past) {
    return new Inflector(this, past);
  }

  Inflector sameTense(Node verb) {
    // Both VBD and VBN count as past.
    return past(verb.hasPos("VB[DN]"));
  }

  record Inflector(VerbInflectionNumber number, boolean past) {
    private static final NodePattern suggestWereInConditional = NodePattern.N.noForm("were")
      .and(CommonPatterns.skipUp("cop|aux|aux:pass",
        NodePattern.N.withDependent("mark", NodePattern.N.form("if"))));

    static Inflector like(Node finiteVerb) {
      // Only VBZ yields singular; every other tag is treated as plural.
      var number = finiteVerb.hasPos("VBZ") ? VerbInflectionNumber.singular : VerbInflectionNumber.plural;
      return number.sameTense(finiteVerb);
    }

    String inflectBe() {
      return switch (number) {
        case I -> past ? "was" : "am";
        case singular -> past ? "was" : "is";
        case plural -> past ? "were" : "are";
      };
    }

    String inflectDo() {
      return past ? "did" : number == singular ? "does" : "do";
    }

    String inflectHave() {
      return past ? "had" : number == singular ? "has" : "have";
    }

    @Nullable("when the verb already is correctly inflected")
    NodeCorrector inflectFinite(Node verb) {
      if (verb.hasLemma("be")) {
        var be = inflectBe();
        // Compares from the second letter onward, so "Was" against target "was" gives "as" equals
        // "as" and needs no correction.
        if (be.substring(1).equals(verb.lowForm().substring(1))) return null;

        // In an if-clause such as "if he was", where the verb or the head it serves as cop or aux
        // has an "if" mark, the subjunctive "were" is offered instead.
        if ("was".equals(be) && suggestWereInConditional.matches(verb)) {
          return NodeCorrector.replace(verb, "were");
        }
        return NodeCorrector.replace(verb, be);
      }
      var targetPos = past ? "VBD" : number == singular ? "VBZ" : "VBP";
      // No correction if the verb can already carry the target tag.
      if (verb.tagIndependently().hasPos(targetPos)) return null;

      return NodeCorrector.inflect(verb, "VB.*", targetPos);
    }
  }
}
