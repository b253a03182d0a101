/*
 * Reads German verb valence frames from the resource de/verb_arg_structures.txt and maps a verb
 * node to the frames that apply to it. Fixed arguments such as dass-clauses, es, da-compounds,
 * zu-infinitives, predicative adjectives, small clauses, reflexives and inanimate accusatives are
 * given to the parser as constants, and arg turns a token into a nominal argument whose last
 * letter names the case and whose other letters name a preposition. get looks up each verb
 * reading's lemma, prefixed with a separable particle when one is attached, and adds a nominative
 * subject when the verb is finite or an infinitive with a finite copula or auxiliary.
 */
package ai.grazie.rules.de;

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
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GermanValences {

  /**
   * A clausal complement or a wh-phrase attached as advmod both fill this slot; this and each
   * fixed argument below report themselves obligatory.
   */
  static final Argument DASS = new Argument("dass", NodePattern.or(
    NodePattern.N.withHeadRelation("ccomp"),
    GermanTreePatterns.whPhrase.withHeadRelation("advmod")
  )) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument ES = new Argument("es", NodePattern.N.form("es")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DAVON = new Argument("davon", NodePattern.N.form("davon")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DAMIT = new Argument("damit", NodePattern.N.form("damit")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DARUM = new Argument("darum", NodePattern.N.form("darum")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DARIN = new Argument("darin", NodePattern.N.form("darin")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DARAUF = new Argument("darauf", NodePattern.N.form("darauf")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DARAN = new Argument("daran", NodePattern.N.form("daran")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument DARUNTER = new Argument("darunter", NodePattern.N.form("darunter")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  /**
   * An xcomp dependent tagged as a plain infinitive (INF) or an infinitive with built-in zu (EIZ).
   */
  static final Argument ZU_INF = new Argument("zuInf", NodePattern.N.withHeadRelation("xcomp").pos("VER:(INF|EIZ).*")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  /**
   * An xcomp predicative adjective with no dependents of its own.
   */
  static final Argument ADJ_PRD = new Argument("adjPrd",
                                               NodePattern.N.withHeadRelation("xcomp").pos("ADJ:PRD:.*").noDependents()) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  /**
   * An xcomp that has a subject, object or nmod dependent without a case marker.
   */
  static final Argument SMALL_CLAUSE = new Argument("smallClause",
                                                    NodePattern.N.withHeadRelation("xcomp").withDependent("nsubj|obj|nmod",
                                                                                                            NodePattern.N.noDependents(
                                                                                                              "case"))) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument REFL = new Argument("refl", ReflexivePronouns.accReflexivPronomen) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  static final Argument D_REFL = new Argument("DRefl", ReflexivePronouns.datReflexivPronomen) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  /**
   * A non-animate node with an accusative tag and no case dependent, so prepositional phrases are
   * excluded.
   */
  static final Argument A_INANIM = new Argument("A:Inanim", NodePattern.not(SemanticRules.animate).pos(".*AKK.*").noDependents("case")) {
    @Override
    public boolean isObligatory() {
      return true;
    }
  };

  private static final ValenceParser parser = new ValenceParser(DASS, ES, DAMIT, DAVON, DARAUF, DARUM, DARIN, DARAN, DARUNTER, ZU_INF,
                                                                ADJ_PRD, SMALL_CLAUSE, REFL, D_REFL, A_INANIM) {
    @Override
    public Argument arg(String arg) {
      // The last character picks the case; any other last letter throws, so every non-fixed token
      // in the resource must end in N, G, D or A.
      char last = arg.charAt(arg.length() - 1);
      Case caze = last == 'N' ? Case.NOM : last == 'G' ? Case.GEN : last == 'D' ? Case.DAT : last == 'A' ? Case.AKK : null;
      if (caze == null) {
        throw new IllegalArgumentException("Can't parse " + arg);
      }
      // A single letter means no preposition: "A" is a plain accusative, while "mitD" gives
      // preposition "mit" with dative.
      return new NominalArgument(arg, arg.length() == 1 ? null : arg.substring(0, arg.length() - 1), caze);
    }
  };
  /**
   * Loaded once at class initialization; keys are lemmas, with a separable particle prepended
   * where the resource lists one.
   */
  private static final Map<String, List<Valence>> verbValences = parser.fromResource("de/verb_arg_structures.txt");
  private static final NodePattern withNomSubject =
    NodePattern.or(GermanTreePatterns.finiteVerb, GermanTreePatterns.infinitive.withDependent("cop|aux.*", GermanTreePatterns.finiteVerb));

  @NotNull
  static List<Valence> get(Node node) {
    Set<Valence> result = new LinkedHashSet<>();
    var particle = node.findSingleDependent("compound:prt");
    // A particle makes the key particle plus lemma, e.g. "auf" with lemma "hören" looks up
    // "aufhören"; "ae", "oe" and "ue" in the particle become umlauts first.
    String prefix = particle == null ? "" : normalizeUmlauts(particle.lowForm());
    for (Tree.Reading reading : node.tokenReadings()) {
      String pos = reading.pos();
      // A reading without a POS empties the whole result, even if earlier readings already added
      // frames.
      if (pos == null) {
        return List.of();
      }

      if (pos.startsWith("VER")) {
        List<Valence> valences = verbValences.get(prefix + reading.lemma());
        // A verb reading with no entry also empties the result, discarding frames from other
        // readings; readings that are not verbs add nothing.
        if (valences == null) {
          return List.of();
        }

        boolean addNomSubj = withNomSubject.matches(node);
        // With a nominative subject, the extended frames come first and the plain ones after; the
        // LinkedHashSet keeps that order and drops duplicates, so without a subject each frame
        // appears once.
        for (Valence structure : valences) {
          if (addNomSubj) {
            structure = structure.append(NominalArgument.NOM);
          }
          result.add(structure);
        }
        result.addAll(valences);
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * A case-marked noun phrase, optionally governed by a given preposition; equality and hashing
   * include both.
   */
  static class NominalArgument extends Argument {
    private static final Argument NOM = parser.arg("N");
    private static final NodePattern oblExplPv =
      NodePattern.N.withHeadRelation("obj|expl:pv");
    private static final NodePattern iObjNmod =
      NodePattern.N.withHead("iobj|nmod", NodePattern.N.noDependents("obj"));
    @Nullable
    final String preposition;
    final Case caze;

    private NominalArgument(String presentable, @Nullable String preposition, Case caze) {
      // Plain arguments must attach as obj, iobj, nmod or expl:pv; prepositional ones as obl or
      // nmod. The case must appear in the node's tag or in a flat dependent's tag. Accusatives
      // also need an obj or expl:pv relation or the iObjNmod shape, and the preposition found must
      // equal the expected one after normalization, or be absent when none is expected.
      super(
        presentable, NodePattern.N.withHeadRelation(preposition == null ? "i?obj|nmod|expl:pv" : "obl|nmod")
          .andOr(NodePattern.N.pos(".*" + caze.name() + ".*"), NodePattern.N.withDependent("flat", Case.misparsedFlatHead.pos(".*" + caze.name() + ".*")))
          .and(node -> !caze.name().equals("AKK") || oblExplPv.matches(node) || iObjNmod.matches(node))
          .and(node -> {
            Node prep = GermanTreePatterns.findPreposition(node);
            if (preposition == null) {
              return prep == null;
            }
            return prep != null && normalizePreposition(prep).equals(preposition);
          })
      );
      this.preposition = preposition;
      this.caze = caze;
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!super.equals(o)) return false;
      NominalArgument argument = (NominalArgument)o;
      return Objects.equals(preposition, argument.preposition) && caze == argument.caze;
    }

    @Override
    public int hashCode() {
      return super.hashCode() * 31 + Objects.hash(preposition, caze);
    }

    @Override
    public boolean isObligatory() {
      // Plain case arguments are optional; prepositional ones are obligatory.
      return preposition != null;
    }
  }

  /**
   * Fused prepositions are split back: "am" to "an", "vom" to "von", "im" to "in", others lose
   * their last letter, e.g. "zum" to "zu", "beim" to "bei", "fürs" to "für".
   */
  static String normalizePreposition(Node prep) {
    String defused = prep.lowForm();
    if (AdjDeclination.anyFusedPreposition.matches(prep)) {
      defused = switch (defused) {
        case "am" -> "an";
        case "vom" -> "von";
        case "im" -> "in";
        default -> defused.substring(0, defused.length() - 1);
      };
    }
    return normalizeUmlauts(defused);
  }

  /**
   * Replaces every "ae", "oe" and "ue" in the string, e.g. "gegenueber" becomes "gegenüber", so
   * keys match resource entries written with umlauts.
   */
  private static String normalizeUmlauts(String prep) {
    return prep.replaceAll("ae", "ä")
      .replaceAll("oe", "ö")
      .replaceAll("ue", "ü");
  }
}
