/*
 * Looks up argument structures (valences) for English verbs and nouns in two lemma-keyed resource
 * tables and turns them into tree patterns and checks. A node's readings choose the table. Verb
 * readings use verb entries. Noun readings use noun entries only when the node has no verb POS
 * reading. A reading without a POS, or with an unlisted lemma, empties the whole result.
 * needsObject works from the parse's own readings, while the patterns work from readings tagged
 * independently of the parse. An empty list means the word is unknown, and most checks answer
 * false for it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ValenceParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnglishValences {
  /**
   * These predefined arguments are handed to the parser below, so they must be declared before it:
   * static fields initialise in textual order, and a later declaration would reach the parser as
   * null.
   */
  static final Argument XCOMP =
    new Argument("xcomp", NodePattern.N.withHeadRelation("xcomp")) {
      @Override public boolean isObligatory() { return true; }
    };

  static final Argument CCOMP =
    new Argument("ccomp", NodePattern.N.withHeadRelation("ccomp")) {
      @Override public boolean isObligatory() { return true; }
    };

  /**
   * Accepts either an adverbial modifier or an open clausal complement, and, like the two above,
   * counts as obligatory.
   */
  static final Argument HOW =
    new Argument("how", NodePattern.N.withHeadRelation("advmod|xcomp")) {
      @Override public boolean isObligatory() { return true; }
    };

  /**
   * Carries the preposition "by" and is optional because its name does not end in "!". Lexically
   * it rejects only animate dependents: unknown (null) animacy passes.
   */
  static final Argument BY_INANIM = new NominalArgument("by:Inanim", "by") {
    @Override
    public boolean matchesLexically(Node node) {
      Semantics.Animacy animacy = Semantics.animacy(node);
      return animacy == null || animacy == Semantics.Animacy.inanimate;
    }
  };

  /**
   * Every name handed to arg becomes a NominalArgument through NominalArgument.parse.
   */
  private static final ValenceParser parser = new ValenceParser(XCOMP, CCOMP, HOW, BY_INANIM) {
    @Override
    public Argument arg(String arg) {
      return NominalArgument.parse(arg);
    }
  };

  /**
   * Parsed with no preposition, so it matches an "obj" dependent that has no "case" child, and it
   * is obligatory.
   */
  static final Argument OBJ = parser.arg("obj");

  /**
   * A lemma missing from either table makes valences() return an empty list for the node.
   */
  private static final Map<String, List<Valence>> verbValences = parser.fromResource("en/words/verb_arg_structures.txt");
  private static final Map<String, List<Valence>> nounValences = parser.fromResource("en/words/noun_arg_structures.txt");

  /**
   * Matches "time" or a time unit carrying a "for" case marker, as in "for two hours". needsObject
   * uses it to weigh such phrases.
   */
  static final NodePattern adjunct = NodePattern.or(NodePattern.N.lemma("time"), Semantics.timeUnits)
    .withDependent("case", NodePattern.N.form("for"));

  /**
   * Matches only when some valence is known and none of them finds all its obligatory arguments on
   * the node, so an unknown word never matches.
   */
  static final NodePattern lacksObligatoryArguments = NodePattern.custom(n -> {
    List<Valence> valences = potentialValences(n);
    return !valences.isEmpty() && valences.stream().noneMatch(as -> as.hasAllObligatoryArguments(n));
  });

  @NotNull
  static List<Valence> valences(Node node) {
    return valences(node, node.tokenReadings());
  }

  @NotNull
  static List<Valence> potentialValences(Node node) {
    // uses readings obtained without the parse's disambiguation
    return valences(node, node.tagIndependently().tokenReadings());
  }

  private static final NodePattern possiblyPhrasalVerb = NodePattern.or(
    NodePattern.N.withDependent("compound:prt"),
    NodePattern.N.withDependent("advmod", NodePattern.N.directlyAfterHead().form("back"))
  );

  /**
   * Returns the union of table entries over all readings. It returns empty at once for a possible
   * phrasal verb (a compound:prt dependent, or "back" right after the head). It also returns empty
   * for any reading without a POS, or any VB/NN reading whose lemma is missing, even if other
   * readings were found. Readings with other POS tags are ignored.
   */
  @NotNull
  private static List<Valence> valences(Node node, List<Tree.Reading> readings) {
    // phrasal verbs (e.g. "pass on", "come back") have different argument structures
    if (possiblyPhrasalVerb.matches(node)) return List.of();

    // The LinkedHashSet drops valences repeated across readings and keeps the order in which they
    // were first seen.
    Set<Valence> result = new LinkedHashSet<>();
    // Taken from node.posReadings() rather than from the readings argument. A VB and an NN reading
    // on the same node therefore yield only verb entries, even in potentialValences.
    boolean hasVerbPos = node.posReadings().stream().anyMatch(p -> p.startsWith("VB"));
    for (Tree.Reading reading : readings) {
      String pos = reading.pos();
      if (pos == null) return List.of();

      if (pos.startsWith("VB")) {
        List<Valence> valences = verbValences.get(reading.lemma());
        if (valences == null) {
          return List.of();
        }
        result.addAll(valences);
      }
      if (pos.startsWith("NN") && !hasVerbPos) {
        List<Valence> valences = nounValences.get(reading.lemma());
        if (valences == null) {
          return List.of();
        }
        result.addAll(valences);
      }
    }

    return new ArrayList<>(result);
  }

  /**
   * Returns false at once if a valence without OBJ already has all its obligatory arguments and
   * passes hasAnyArgument with the adjunct pattern. An empty valence list ends at the isEmpty
   * check and also yields false.
   */
  static boolean needsObject(Node node) {
    List<Valence> valences = valences(node);
    // first check all 100% confident cases
    if (valences.stream().anyMatch(as -> !as.arguments.contains(OBJ)
                                         && as.hasAllObligatoryArguments(node)
                                         && as.hasAnyArgument(node, EnglishValences.adjunct))) {
      return false;
    }

    // now look at cases where some args may be adjuncts, not actual missing args
    List<Valence> withObligatory = StreamEx.of(valences).filter(as -> as.hasAllObligatoryArguments(node, OBJ)).toList();
    if (withObligatory.isEmpty()) return false;

    List<Valence> withAnyArg = StreamEx.of(withObligatory).filter(as -> as.hasAnyArgument(node, EnglishValences.adjunct)).toList();
    // Prefers the valences that also pass the adjunct check and falls back to all kept ones. The
    // answer is true only when every remaining valence lists OBJ.
    List<Valence> matching = withAnyArg.isEmpty() ? withObligatory : withAnyArg;
    return matching.stream().allMatch(as -> as.arguments.contains(OBJ));
  }

  static NodePattern mayHaveArgument(String arg) {
    return NodePattern.custom(node -> potentialValences(node).stream().anyMatch(as -> as.has(arg)));
  }

  /**
   * The custom branch fails when no valences are known. The second branch names "bring" with an
   * advmod "back" directly: when "back" sits right after the verb, possiblyPhrasalVerb would empty
   * its valences.
   */
  static final NodePattern definitelyTransitive = NodePattern.or(NodePattern.custom(
    node -> {
      List<Valence> valences = potentialValences(node);
      return !valences.isEmpty() && valences.stream().allMatch(a -> a.has("obj"));
    }),
    NodePattern.N.lemma("bring").withDependent("advmod", NodePattern.N.form("back"))
  );

  /**
   * Also needs a non-empty list, so an unknown word is neither definitely transitive nor
   * definitely intransitive.
   */
  static final NodePattern definitelyIntransitive = NodePattern.custom(node -> {
    List<Valence> valences = potentialValences(node);
    return !valences.isEmpty() && valences.stream().noneMatch(a -> a.has("obj"));
  });

  static final NodePattern mayHaveTwoObjects = NodePattern.custom(node -> potentialValences(node).stream().anyMatch(a -> a.has("obj") && a.has("iobj")));

  /**
   * A root has no head and never matches. Otherwise the head's independently tagged valences
   * decide whether any of them recognises this node.
   */
  static final NodePattern isArgument = NodePattern.custom(node -> {
    Node head = node.head();
    if (head == null) return false;
    return potentialValences(head).stream().anyMatch(a -> a.recognizesArgument(node));
  });

  static class NominalArgument extends Argument {
    final @Nullable String preposition;

    /**
     * A name ending in "obj" (e.g. "obj", "iobj") matches that exact relation and requires the
     * absence of a "case" dependent. Any other name matches obl or nmod and requires a single
     * "case" dependent whose lower-cased form equals the preposition.
     */
    private NominalArgument(String presentable, @Nullable String preposition) {
      super(presentable,
            NodePattern.N.withHeadRelation(presentable.endsWith("obj") ? presentable : "obl|nmod")
              .and(node -> {
                Node prep = node.findSingleDependent("case");
                if (preposition == null) return prep == null;
                return prep != null && prep.lowForm().equals(preposition);
              }));
      this.preposition = preposition;
    }

    /**
     * Works by example: "obj" gives a null preposition, "with!" gives "with", and "about" gives
     * "about".
     */
    static NominalArgument parse(String presentable) {
      String preposition = presentable.endsWith("obj") ? null
                                                       : presentable.endsWith("!") ? presentable.substring(0, presentable.length() - 1)
                                                                                   : presentable;
      return new NominalArgument(presentable, preposition);
    }

    /**
     * Only "obj" and names ending in "!" are obligatory, so "iobj" and plain prepositional names
     * such as "about" are optional.
     */
    @Override public boolean isObligatory() { return "obj".equals(presentable) || presentable.endsWith("!"); }
  }
}
