/*
 * Recognizes fixed Ukrainian parenthetical phrases such as "на мою думку", "до речі" or "на жаль"
 * in a dependency tree and returns comma licenses asking for commas around them. analyze tries
 * each pattern on a node, turns the first match into a license through commasAround, and then may
 * widen the range backwards over a preceding conjunction or particle. When the range widens, the
 * caller gets two alternative licenses, and at most one of them is obligatory.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

class IntroductoryConstructions {
  /**
   * Used only by skipBack in analyze. It pulls the range start back over a directly preceding
   * conjunction or particle, but never over це, що, там, то or б.
   */
  private final static NodePattern afterConjOrParticle = NodePattern.N.directlyAfter(
    NodePattern.N.pos("conj.*|part").noForm("це|що|там|то|б")
  );

  /**
   * The regex "же?" covers both ж and же. A phrase directly followed by either particle never gets
   * an obligatory license.
   */
  private final static NodePattern beforeZhe = NodePattern.N.directlyBefore(NodePattern.N.form("же?"));

  private final static String adjDumku = "його|мою|її|твою|їхню|вашу|свою";
  /**
   * Excludes phrases attached by obl to one of these lemmas, where "на ... думку" or "на ...
   * погляд" is an argument rather than a parenthesis.
   */
  private final static NodePattern zvyrnutyX = NodePattern.N.withHead("obl",
      NodePattern.N.lemma(
        "звирнути|звиртати|приставати|пристати|вплинути|впливати|покладатися|зда(ва)?тися|схожий|(не)?очевидний|гаразд|здатися"
      )
    );

  /**
   * The map holds a single entry. Guava's ImmutableMap keeps insertion order, so analyze would
   * test any added entries in order and stop at the first match.
   */
  private final static Map<NodePattern, Function<NodeMatch, CommaLicense>> patterns = ImmutableMap.<NodePattern, Function<NodeMatch, CommaLicense>>builder().put(
    NodePattern.or(
      NodePattern.N.inFormSequence(2,"на", adjDumku, "думку").andNot(zvyrnutyX),
      NodePattern.N.inFormSequence(2, "на", ".*", "погляд")
        .andNot(NodePattern.N.withNeighbor(-3, NodePattern.N.form("тільки")))
        .andNot(NodePattern.N.withHead("obl", NodePattern.or(
          NodePattern.N.withHeadRelation("root|[cx]comp").pos("verb.*"),
          NodePattern.N.withDependent("[cx]comp", NodePattern.N.pos("verb.*"))
      )))
        .andNot(zvyrnutyX),
      NodePattern.N.inFormSequence(1, "власне|інакше|коротко|попросту", "кажучи"),
      NodePattern.N.inFormSequence(1, "грішним", "ділом"),
      NodePattern.N.inFormSequence(0, "гріх", "сказати"),
      NodePattern.N.inFormSequence(1, "на", "жаль")
        .andNot(NodePattern.N.directlyBefore(NodePattern.or(
          NodePattern.N.form("для|чи"),
          NodePattern.N.form("і").directlyBefore(NodePattern.N.form("ах"))
        )))
        .andNot(NodePattern.N.inFormSequence(2, "але", "на", "жаль")),
      NodePattern.N.inFormSequence(2, "на", ".*", "жаль")
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("для|чи")))
        .noHeadRelation("root"),
      NodePattern.N.inFormSequence(2, "так", "би", "мовити"),
      NodePattern.N.inFormSequence(2, "на", "мій", "погляд"),
      NodePattern.N.inFormSequence(3, "якщо", "можна", "так", "висловитися"),
      NodePattern.N.inFormSequence(0, "будь", "ласка"),
      NodePattern.N.inFormSequence(1, "взагалі", "кажучи"),
      NodePattern.N.lemma("сумнів").withDependent("case", NodePattern.N.form("поза")),
      NodePattern.N.inFormSequence(1, "і?з", "дозволу", "сказати")
        .andNot(NodePattern.N.withHead(NodePattern.N.form("сказати"))),
      NodePattern.N.inFormSequence(1, "чорт", "забирай"),
      NodePattern.N.inFormSequence(2, "до", "речі", "кажучи|сказати|скажу"),
      NodePattern.N.inFormSequence(1, "до", "речі")
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("кажучи|сказати|скажу")))
        .andNot(NodePattern.N.withHead("obl",
          NodePattern.N.withHeadRelation("root|[cx]comp").lemma("припасти|прийтис[ья]|бути|виявитися"))),
      NodePattern.N.inFormSequence(0, "крий", "боже"),
      NodePattern.N.inFormSequence(1, "між", "іншим"),
      NodePattern.N.inFormSequence(1, "ясна", "річ"),
      NodePattern.N.inFormSequence(1, "ясне|звісне", "діло")
    )
      .noDependents("punct", UkrainianTreePatterns.anyQuotation),
      commasAround(CommaLicense::forPhrase, NodePattern.N)
  ).build();

  /**
   * True for the first word of a sentence or for a node right after a comma or stronger
   * punctuation. In either position, a conjunction plus phrase already sits behind a separator.
   */
  private final static NodePattern afterCommaEquivalent = NodePattern.or(
    CommonPatterns.firstWord, NodePattern.N.directlyAfter(UkrainianTreePatterns.commaOrStronger));

  /**
   * Builds the license around the match anchor. It is marked obligatory when obligatoryPattern
   * accepts the anchor and no ж or же follows it.
   */
  private static Function<NodeMatch, CommaLicense> commasAround(
    BiFunction<Node, CommaLicense.NeedCommas, CommaLicense> constructor, NodePattern obligatoryPattern) {
    return match -> {
      final var starter = match.anchor();
      final var pc = constructor.apply(starter, CommaLicense.NeedCommas.around);
      return pc.markObligatoryIf(obligatoryPattern.matches(starter) && !beforeZhe.matches(starter));
    };
  }

  static List<CommaLicense> analyze(Node node) {
    for (final var e : patterns.entrySet()) {
      final var match = e.getKey().match(node);
      if (match != null) {
        final var r = e.getValue().apply(match);
        // If nothing precedes that satisfies afterConjOrParticle, skipBack returns r.start itself.
        // The reference comparison below relies on that.
        final Node start =
          r.start.skipBack(afterConjOrParticle::matches);
        // With ", і до речі", the start moves back to і, and і follows a comma. So the wider range
        // "і до речі" inherits r.obligatory, while the narrower "до речі" range stays optional.
        // Without a preceding comma, the roles swap.
        return start == r.start
          ? List.of(r)
          : List.of(
          CommaLicense.forRange(r.start, r.end, CommaLicense.NeedCommas.around)
            .markObligatoryIf(r.obligatory &&
              !afterCommaEquivalent.matches(start)),
          CommaLicense.forRange(start, r.end, CommaLicense.NeedCommas.around)
            .markObligatoryIf(r.obligatory &&
              afterCommaEquivalent.matches(start))
        );
      }
    }
    // No pattern matched, so the node gets no comma license.
    return List.of();
  }
}
