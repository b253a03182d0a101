/*
 * Models Russian grammatical cases. Each case has a short tag used to match part-of-speech strings
 * on parse-tree nodes, a genitive display word, and the prepositions that govern it. Static
 * helpers work out three things: which cases a preposition node can govern, which cases a word's
 * valences require without a preposition, and the widest set of cases a noun or verb could take as
 * arguments. R2 and P2 count as their base cases R and P when sets are compared.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
enum Case {
  Nom("Nom", "именительного", "в"),
  R("R", "родительного", "без", "близ", "вдоль", "вместо", "вне", "внутри",
    "возле", "вокруг", "впереди", "для", "до", "из", "кроме", "меж", "мимо", "накануне",
    "около", "от", "после", "против", "напротив", "ради", "с", "среди", "посреди",
    "у", "мало", "много", "несколько", "относительно", "сверх"),
  /**
   * Copies R's display word and prepositions but keeps its own tag "2R", so posPattern tells the
   * two apart; R must be declared first because constants initialize in order.
   */
  R2("2R", R.presentableGen, R.prepositions.toArray(new String[0])),
  D("D", "дательного", "к", "по", "благодаря", "вопреки", "наперекор", "согласно"),
  V("V", "винительного", "в", "на", "с", "за", "о", "под", "по", "про", "сквозь", "через"),
  T("T", "творительного", "над", "под", "за", "перед", "меж", "между", "с"),
  P("P", "предложного", "в", "на", "при", "о", "по"),
  P2("2P", P.presentableGen, P.prepositions.toArray(new String[0]));

  private final String name;
  final String presentableGen;
  private final Set<String> prepositions;
  final NodePattern posPattern;

  Case(String name, String presentableGen, String... prepositions) {
    this.name = name;
    this.presentableGen = presentableGen;
    this.prepositions = Set.of(prepositions);
    // For tag R, a pos such as NN:SG:R matches while NN:SG:2R does not, since the tag must follow
    // a colon and either end the string or precede another colon.
    posPattern = NodePattern.N.pos(".*:"+name+"($|:.*)");
  }

  Case baseCase() {
    return this == R2 ? R : this == P2 ? P : this;
  }

  /**
   * R2.isCoveredBy({R}) is true through baseCase, but R.isCoveredBy({R2}) is false.
   */
  boolean isCoveredBy(Set<Case> cases) {
    return cases.contains(this) || cases.contains(baseCase());
  }

  @Override
  public String toString() {
    return name;
  }

  static private final Set<Case> allNounArgCases = Set.of(R, R2, D, T);
  private static final NodePattern isDashSeparated = NodePattern.N.directlyBefore(NodePattern.N.form("-"));
  private static final NodePattern definitelyInfinitive = RussianTreePatterns.infinitive.andNot(RussianTreePatterns.finiteVerb);
  private static final NodePattern nounNoVerb = NodePattern.N.pos("NN.*").noPos("VB.*");
  private static final NodePattern transitiveVerb = NodePattern.N.pos("VB:.*:TRANS:.*");
  static final NodePattern hasTransitiveVerbAround = NodePattern.or(
    transitiveVerb,
    NodePattern.N.withDependent("csubj|xcomp", transitiveVerb),
    NodePattern.N.withDependent("conj", NodePattern.N.withDependent("csubj", transitiveVerb))
  );
  private static final NodePattern definitelyIntransitive = NodePattern.N.pos("VB.*:INTR.*").andNot(hasTransitiveVerbAround);
  private static final NodePattern betweenRPlural = NodePattern.N.form("меж(ду)?")
    .withHead("case", NodePattern.N.pos("NN:.*PL:R.*"));
  static final NodePattern izZa = NodePattern.N.inFormSequence(0, "из", "-", "за|подо?");
  static final NodePattern chtoXZa = NodePattern.N.form("за").withHead("case", NodePattern.N.withDependent("det", NodePattern.N.form("что").beforeHead()));

  /**
   * Returns null when the governed cases cannot be determined. The izZa check runs before the dash
   * check so that "из-за" and "из-под" yield R instead of null.
   */
  @Nullable
  static Set<Case> getPrepositionCases(Node prep) {
    if (izZa.matches(prep)) return Set.of(R);
    if (isDashSeparated.matches(prep)) return null;
    if (chtoXZa.matches(prep)) return null;

    List<Node> fixed = prep.findDependents("fixed");
    // With fixed dependents, the last one decides: a preposition recurses, and a single
    // non-adjective noun gives R.
    if (!fixed.isEmpty()) {
      Node node = fixed.get(fixed.size() - 1);
      if (node.hasPos("PREP")) {
        return getPrepositionCases(node);
      }
      if (fixed.size() == 1 && node.hasPos("NN.*") && !node.hasPos("ADJ.*")) {
        return Set.of(R);
      }
      return null;
    }
    // "между" whose head is a plural genitive noun allows both R and T.
    if (betweenRPlural.matches(prep)) {
      return EnumSet.of(R, T);
    }

    String norm = RussianTreePatterns.normalizePreposition(prep.lowForm());
    // The LinkedHashSet keeps declaration order, so "с" yields R, R2, V, T.
    Set<Case> cases = StreamEx.of(values()).filter(c -> c.prepositions.contains(norm)).toCollection(LinkedHashSet::new);
    return cases.isEmpty() ? null : cases;
  }

  /**
   * Null means no valence data, which is distinct from an empty case set.
   */
  @Nullable
  static Set<Case> getArgumentCases(Node node) {
    List<Valence> valences = RussianValences.get(node);
    return valences.isEmpty() ? null : getArgumentCases(valences);
  }

  /**
   * Counts only nominal arguments without a preposition; duplicates collapse and first-appearance
   * order is kept.
   */
  static LinkedHashSet<Case> getArgumentCases(List<Valence> valences) {
    return StreamEx.of(valences)
      .flatCollection(s -> s.arguments)
      .select(RussianValences.NominalArgument.class)
      .filter(a -> a.preposition == null)
      .map(a -> a.caze)
      .toCollection(LinkedHashSet::new);
  }

  static Set<Case> maxArgumentCases(Node node) {
    if (nounNoVerb.matches(node)) {
      // Set.of gives a shared immutable set, unlike the mutable EnumSet returned for verbs.
      return allNounArgCases;
    }
    
    EnumSet<Case> verbal = EnumSet.of(Nom, R, D, V, T);
    // V is dropped only if no transitive verb is found around the node through
    // hasTransitiveVerbAround.
    if (definitelyIntransitive.matches(node)) {
      verbal.remove(V);
    }

    // An infinitive that has a head loses Nom; a root infinitive keeps it.
    if (definitelyInfinitive.matches(node) && node.head() != null) {
      verbal.remove(Nom);
    }

    return verbal;
  }

  boolean isPresentOn(Node node) {
    return posPattern.matches(node);
  }
}
