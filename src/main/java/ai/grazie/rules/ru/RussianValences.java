/*
 * Computes the argument structures (valences) that a Russian dependency-tree node can take, and
 * builds node patterns that query them. Lemma-keyed valence tables for verbs, nouns and adjectives
 * are loaded from resources through a parser that turns short codes into Argument objects. `get`
 * then adds or swaps subject, object and genitive slots according to the reading's tag, negation
 * and genitive-subject context. The static fields must initialise in declaration order: the
 * composites must exist before the resource tables are parsed, because the parser hands them out
 * for "как", "где" and "куда".
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ValenceParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RussianValences {
  static final Pattern passiveParticiple = Pattern.compile("PT.*STR.*");
  private static final Pattern withNomSubject = Pattern.compile("VB:(Real|Past|Fut|IMP).*");
  static final Argument CCOMP = new Argument("что", NodePattern.N.withHeadRelation("ccomp"));
  static final Argument XCOMP = new Argument("инф", NodePattern.N.withHeadRelation("xcomp").pos("VB:INF.*"));
  static final NodePattern auxAdverb = NodePattern.or(
    NodePattern.N.form("ещ[её]|уже|очень|не"), 
    RussianTreePatterns.emphasis
  );

  /**
   * Codes other than the four named ones fall through to `nominal`, so an unknown code throws
   * IllegalArgumentException while the tables load.
   */
  private static final ValenceParser parser = new ValenceParser(CCOMP, XCOMP) {
    @Override
    public Argument arg(String arg) {
      return switch (arg) {
        case "как" -> HOW;
        case "где" -> WHERE_IN;
        case "куда" -> WHERE_TO;
        case "Т:Словами" -> inOwnWords;
        default -> nominal(arg, arg, NodePattern.N);
      };
    }
  };

  /**
   * The last letter selects the Case and any prefix is the preposition. For example, "вП" gives
   * preposition "в" with Case.P, while "В" (length 1) gives no preposition with Case.V.
   */
  private static NominalArgument nominal(String arg, String presentable, NodePattern lexicalCondition) {
    char last = arg.charAt(arg.length() - 1);
    Case caze = last == 'И' ? Case.Nom :
                last == 'Р' ? Case.R :
                last == 'Д' ? Case.D :
                last == 'В' ? Case.V :
                last == 'Т' ? Case.T :
                last == 'П' ? Case.P :
                null;
    if (caze == null) throw new IllegalArgumentException("Can't parse " + arg);
    return new NominalArgument(presentable, arg.length() == 1 ? null : arg.substring(0, arg.length() - 1), caze, lexicalCondition);
  }

  /**
   * Built from the parser, so the parser field must be initialised first; each "+"-separated code
   * becomes one nominal component.
   */
  private static final Argument.Composite WHERE_IN = Argument.unite("где", parser.valence("вП+наП+подТ+надТ").arguments);
  private static final Argument.Composite WHERE_TO = Argument.unite("куда", parser.valence("наВ+вВ+подВ+надВ").arguments);

  /**
   * Several components share a case letter but differ in their lexical condition. For example,
   * "сТ" matches only the lemma "время", and "Р" matches only an ordinal with no "case" dependent.
   */
  private static final Argument.Composite WHEN = Argument.unite("когда", StreamEx.of(parser.arg("наВ"))
    .append(nominal("вВ", "вВремя", NodePattern.or(SemanticRules.durableNoun, SemanticRules.moment)))
    .append(nominal("В", "винВремя", SemanticRules.durable))
    .append(nominal("сР", "сВремя", NodePattern.or(SemanticRules.durable, SemanticRules.moment)))
    .append(nominal("сТ", "соВременем", NodePattern.N.lemma("время")))
    .append(nominal("Р", "энногоМесяца", NodePattern.N.pos("Ord.*").noDependents("case")))
    .toList()
  );

  private static final Argument inOwnWords = nominal("Т", "Т:Словами", NodePattern.N.lemma("слово|жест|голос|вокал|песня|произведение|тон"));

  static final Argument.Composite HOW = Argument.unite("как", StreamEx.of(parser.arg("подВ"))
    .append(nominal("вВ", "вКак", NodePattern.N.lemma("польза|очередь")))
    .append(nominal("Т", "Т:Образом", NodePattern.N.lemma("образ")))
    .append(nominal("Т", "Т:Состав", NodePattern.N.lemma("состав|команда|группа")))
    .append(nominal("сР", "Р:Точки", NodePattern.N.lemma("точка")))
    .append(new Argument("какНаречие", NodePattern.N.withHeadRelation("advmod")) {
      @Override
      public boolean matchesLexically(Node node) {
        return !auxAdverb.matches(node);
      }
    }).toList()
  );

  private static final Argument.Composite QUANTITY = Argument.unite("сколькоРаз", List.of(
    nominal("В", "В:СколькоРаз", NodePattern.N.lemma("множество|количество").withDependent("nmod", SemanticRules.moment))
  ));

  private static final Argument MEASURE = nominal("Р", "Р:Размер", NodePattern.N.lemma("размер|величина|объ[её]м|длина|ширина|высота|глубина|вес|масса|температура|скорость|возраст")
    .withDependent("det", NodePattern.N.lemma("какой").pos(".*:R.*")));

  private static final NodePattern comparativeAdj = NodePattern.N.pos("ADJ:Comp");
  
  private static final NodePattern negatedClause = NodePattern.or(Negation.negated, NodePattern.N.withHead("xcomp", Negation.negated));

  /**
   * Flattens the components of four composites and appends MEASURE; WHERE_TO is not part of this
   * list.
   */
  static final List<Argument> adjuncts = StreamEx.of(WHERE_IN, WHEN, HOW, QUANTITY)
    .flatMap(c -> StreamEx.of(c.components)).append(MEASURE).toList();

  /**
   * Declared after every composite, so codes such as "как" resolve to built objects instead of
   * null.
   */
  private static final Map<String, List<Valence>> verbValences = parser.fromResource("ru/verb_arg_structures.txt");
  private static final Map<String, List<Valence>> nounValences = parser.fromResource("ru/noun_arg_structures.txt");
  private static final Map<String, List<Valence>> adjValences = parser.fromResource("ru/adj_arg_structures.txt");

  @NotNull
  static List<Valence> get(Node node) {
    // LinkedHashSet drops valences repeated across readings and keeps their first-seen order.
    Set<Valence> result = new LinkedHashSet<>();
    boolean negated = negatedClause.matches(node);
    boolean genSubj = allowsGenSubj.matches(node);
    for (Tree.Reading reading : node.tokenReadings()) {
      String pos = reading.pos();
      // One reading with no tag, or a lemma missing from its table, empties the whole result, even
      // if earlier readings added valences.
      if (pos == null) {
        return List.of();
      }
      if (pos.startsWith("VB") || pos.startsWith("PT") || pos.startsWith("DPT")) {
        List<Valence> valences = verbValences.get(reading.lemma());
        if (valences == null) {
          return List.of();
        }
        // Tagging as a genitive-subject context adds "Р". Finite or imperative tags add "И", plus
        // "Р" when negated. Passive participles add "И" and trade "В" for "Т".
        for (Valence as : valences) {
          if (genSubj) {
            as = as.append(NominalArgument.R);
          }
          if (withNomSubject.matcher(pos).matches()) {
            as = as.append(NominalArgument.NOM);
            if (negated) {
              as = as.append(NominalArgument.R);
            }
          }
          if (passiveParticiple.matcher(pos).matches()) {
            as = as.append(NominalArgument.NOM);
            if (as.arguments.contains(NominalArgument.V)) {
              as = as.withoutArg(NominalArgument.V);
            }
            as = as.append(NominalArgument.T);
          }
          result.add(as);
          // A negated clause keeps the accusative valence and also adds a variant with "В"
          // replaced by "Р".
          if (negated && as.arguments.contains(NominalArgument.V)) {
            result.add(as.withoutArg(NominalArgument.V).append(RussianValences.NominalArgument.R));
          }
        }
      } else if (pos.startsWith("NN")) {
        List<Valence> valences = nounValences.get(reading.lemma());
        if (valences == null) {
          return List.of();
        }
        for (Valence as : valences) {
          // Each noun valence gains a "Р" slot.
          result.add(as.append(NominalArgument.R));
        }
      } else if (pos.startsWith("ADJ")) {
        List<Valence> valences = adjValences.get(reading.lemma());
        if (valences == null) {
          return List.of();
        }
        if (RussianTreePatterns.clause.matches(node)) {
          valences = StreamEx.of(valences).map(v -> v.append(NominalArgument.NOM)).toList();
        }
        if (comparativeAdj.matches(node)) {
          valences = StreamEx.of(valences).map(v -> v.append(NominalArgument.R)).toList();
        }
        // An adjective lemma listed with an empty valence list fails here rather than yielding no
        // valences.
        if (valences.isEmpty()) {
          throw new AssertionError();
        }
        result.addAll(valences);
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Returns the cases of the nominal components whose preposition matches `prep`. A null `prep`
   * yields only the cases of preposition-less components.
   */
  static List<Case> prepositionCases(@Nullable Node prep, Argument argument) {
    return argument.destructure().toFlatList(a -> a instanceof NominalArgument n && n.prepositionMatches(prep)
                                                  ? List.of(n.caze) : List.of());
  }
    
  /**
   * A case-marked argument with an optional preposition and a lexical condition. The lexical
   * condition does not take part in equals or hashCode.
   */
  static class NominalArgument extends Argument {
    private static final Argument NOM = parser.arg("И");
    private static final Argument V = parser.arg("В");
    private static final Argument T = parser.arg("Т");
    private static final Argument R = parser.arg("Р");
    @Nullable
    final String preposition;
    final Case caze;
    private final NodePattern lexical;

    private NominalArgument(String presentable, @Nullable String preposition, Case caze, NodePattern lexical) {
      // A node fills this slot only if it has a subject, object, oblique, nmod or xcomp head
      // relation, carries the case tag, and has its own preposition matching this one.
      super(presentable, NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*|xcomp")
                           .and(buildCasePattern(preposition, caze))
                           .and(node -> prepositionMatches(RussianTreePatterns.findOwnPreposition(node), preposition))
      );
      this.caze = caze;
      this.preposition = preposition;
      this.lexical = lexical;
    }

    private static NodePattern buildCasePattern(@Nullable String preposition, Case caze) {
      // With a preposition, an untagged node is also accepted. A case whose baseCase differs from
      // itself also accepts the base case's tags.
      NodePattern pattern = preposition == null ? caze.posPattern : 
                            NodePattern.or(caze.posPattern, NodePattern.N.noPos());
      if (caze.baseCase() != caze) {
        pattern = NodePattern.or(pattern, caze.baseCase().posPattern);
      }
      return pattern;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!super.equals(o)) return false;
      NominalArgument argument = (NominalArgument)o;
      return Objects.equals(preposition, argument.preposition) &&
             caze == argument.caze;
    }

    @Override
    public boolean matchesLexically(Node node) {
      return lexical.matches(node);
    }

    @Override
    public int hashCode() {
      return super.hashCode() * 31 + Objects.hash(preposition, caze);
    }

    private boolean prepositionMatches(@Nullable Node prep) {
      return prepositionMatches(prep, preposition);
    }
    
    /**
     * A present preposition must have no dependents, and its normalised lower-case form must equal
     * the expected one. If there is none, only a preposition-less argument matches.
     */
    private static boolean prepositionMatches(@Nullable Node prep, @Nullable String expected) {
      return prep != null ? 
             prep.allDependents().isEmpty() && RussianTreePatterns.normalizePreposition(prep.lowForm()).equals(expected) :
             expected == null;
    }
  }

  /**
   * Combines `noArg`, via andOr, with the clause pattern and with a node whose object or oblique
   * head itself lacks the arguments.
   */
  static NodePattern withoutArgAround(String... args) {
    NodePattern noArg = withoutArg(args);
    return noArg.andOr(RussianTreePatterns.clause, NodePattern.N.withHead("i?obj|obl.*", noArg));
  }
  
  static NodePattern withoutArg(String... args) {
    Set<String> argSet = new HashSet<>(List.of(args));
    return NodePattern.custom(node -> {
      List<Valence> valences = get(node);
      // An empty valence list gives false, so a word without table entries never counts as lacking
      // an argument.
      return !valences.isEmpty() && valences.stream().noneMatch(s -> s.hasAnyArgument(argSet));
    });
  }

  static final NodePattern genAdverb = NodePattern.N.form("(много|мало)(вато)?|больше|меньше");

  /**
   * Matches the listed lemmas when a nummod:gov dependent, a много/мало-type adverb or oblique, or
   * negation is present; `get` then adds a "Р" slot.
   */
  private static final NodePattern allowsGenSubj = NodePattern.N
    .lemma("быть|бывать|стать|становиться")
    .andOr(
      NodePattern.N.withDependent("nummod:gov"),
      NodePattern.N.withDependent("advmod|obl", genAdverb),
      negatedClause
    );

  static final NodePattern datExperiencer = NodePattern.custom(node -> {
    // Reads only the verb table, across all readings, without the adjustments that `get` makes.
    List<Valence> valences = StreamEx.of(node.tokenReadings()).map(r -> verbValences.get(r.lemma())).nonNull().flatMap(List::stream).toList();
    // Requires some valence with "Д" and no other argument from any valence found on the node. A
    // node with no verb entries gives false.
    return valences.stream().anyMatch(s -> s.has("Д")) &&
           StreamEx.of(valences).flatCollection(s -> s.arguments).allMatch(a -> a.presentable.equals("Д") || a.findOn(node) == null);
  });

  static final NodePattern notArg = NodePattern.custom(n -> {
    Node head = n.head();
    // A root node has no head that could take it as an argument, so it matches.
    if (head == null) return true;
    List<Valence> valences = get(head);
    return !valences.isEmpty() && valences.stream().noneMatch(s -> s.recognizesArgument(n));
  });
}
