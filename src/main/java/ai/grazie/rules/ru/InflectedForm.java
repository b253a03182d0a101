package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * The agreement features of one POS reading (LanguageTool's Russian tags, e.g. "NN:Anim:Masc:Sin:Nom",
 * "VB:Real:INTR:IMPFV:PL:P3"). A null feature is unknown and unifies with any value.
 */
class InflectedForm {
  enum Animacy { Anim, Inanim }

  enum Gender { Masc, Fem, Neut }

  enum Number { Sin, PL }

  enum Person { P1, P2, P3 }

  /** Genders a first- or second-person pronoun may take ("я пришёл", "я пришла"). */
  static final List<Gender> P12Genders = List.of(Gender.Masc, Gender.Fem);

  /** The gender of "он", "она", "оно" by their lemma: LanguageTool tags "она" also without one ("PNN:Sin:Nom:P3"). */
  private static final Map<String, Gender> P3Genders = Map.of("он", Gender.Masc, "она", Gender.Fem, "оно", Gender.Neut);

  /** "брат и сестра", "брат с сестрой" take a plural predicate. */
  static final NodePattern isPossiblyPlural = NodePattern.or(
    N.withDependent("conj"),
    N.withDependent("nmod", N.withDependent("case", N.form("с|со")).and(Case.T.posPattern))
  );

  /** "пять студентов", "много людей" also take a singular neuter predicate ("пришло"). */
  static final NodePattern isPossiblySingular = NodePattern.or(
    N.withDependent("nummod.*"),
    N.withDependent("det|advmod|amod|nummod.*", N.lemma("много|мало|немного|немало|несколько|сколько|столько"))
  );

  /** Masculine profession nouns also agree in the feminine when they name a woman ("врач пришла"). */
  private static final NodePattern commonGenderProfession =
    N.pos("NN:Anim:Masc:Sin:.*").lemma(".+(ор|ёр|ер|ач|ист|олог|граф|ант|ент)");

  final @Nullable Gender gender;
  final @Nullable Number number;
  final @Nullable Person person;
  final @Nullable Case caze;
  final @Nullable Animacy animacy;

  InflectedForm(@Nullable Gender gender, @Nullable Number number, @Nullable Person person, @Nullable Case caze, @Nullable Animacy animacy) {
    this.gender = gender;
    this.number = number;
    this.person = person;
    this.caze = caze;
    this.animacy = animacy;
  }

  static List<InflectedForm> fromPosTags(Node node) {
    // A LinkedHashSet drops readings with equal features and keeps the tag order.
    Set<InflectedForm> result = new LinkedHashSet<>();
    for (String pos : node.tagIndependently().posReadings()) {
      InflectedForm form = fromPos(pos);
      if (form != null) result.add(form);
    }
    return new ArrayList<>(result);
  }

  /**
   * The features of a whole noun phrase: a noun is third person, "я" and "ты" are masculine or
   * feminine, "он", "она" and "оно" have the gender of their lemma, and a phrase quantified by a
   * numeral ("пять студентов") is plural and takes the numeral's case.
   */
  static List<InflectedForm> fromNPHead(Node head) {
    List<InflectedForm> own = StreamEx.of(fromPosTags(head))
      .map(f -> f.person == null && head.hasPos("NN.*") ? new InflectedForm(f.gender, f.number, Person.P3, f.caze, f.animacy) : f)
      .flatMap(f -> f.gender == null && f.number == Number.Sin && (f.person == Person.P1 || f.person == Person.P2)
                    ? StreamEx.of(P12Genders).map(f::withGender) : StreamEx.of(f))
      .flatMap(f -> f.gender == null && f.number == Number.Sin && head.hasLemma("он|она|оно")
                    ? StreamEx.of(head.lemmaReadings()).map(P3Genders::get).nonNull().map(f::withGender) : StreamEx.of(f))
      .distinct().toList();
    Node numeral = head.findSingleDependent("nummod:gov");
    if (numeral == null || own.isEmpty()) return own;
    return StreamEx.of(fromPosTags(numeral)).map(n -> n.caze).nonNull().distinct()
      .cross(own).mapKeyValue((caze, f) -> new InflectedForm(null, Number.PL, f.person, caze, f.animacy))
      .distinct().toList();
  }

  @Nullable
  private static InflectedForm fromPos(String pos) {
    if (!pos.matches("NN.*|ADJ:(Posit|MPR|Short).*|PNN.*|Num.*|Ord.*|PT.*|VB:(Real|Fut|Past|IMP).*")) return null;
    Gender gender = null;
    Number number = null;
    Person person = null;
    Case caze = null;
    Animacy animacy = null;
    for (String section : pos.split(":")) {
      if (gender == null) gender = find(Gender.values(), section);
      if (number == null) number = find(Number.values(), section);
      if (person == null) person = find(Person.values(), section);
      if (caze == null) caze = find(Case.values(), section);
      if (animacy == null) animacy = find(Animacy.values(), section);
    }
    // A gender without a number is singular; plural forms carry no gender.
    if (gender != null && number == null) number = Number.Sin;
    if (number == Number.PL) gender = null;
    return gender == null && number == null && person == null && caze == null ? null
           : new InflectedForm(gender, number, person, caze, animacy);
  }

  @Nullable
  private static <T extends Enum<T>> T find(T[] values, String section) {
    for (T value : values) {
      if (value.toString().equals(section)) return value;
    }
    return null;
  }

  /** Each form as is and with the given number; a plural copy loses its gender. */
  static StreamEx<InflectedForm> addNumber(Collection<InflectedForm> forms, Number number) {
    return StreamEx.of(forms).append(StreamEx.of(forms).map(f -> new InflectedForm(number == Number.PL ? null : f.gender, number, f.person, f.caze, f.animacy))).distinct();
  }

  @Nullable
  static Gender additionalGender(Node node) {
    return commonGenderProfession.matches(node) ? Gender.Fem : null;
  }

  /** A form without a case fits any case; R2 and P2 fit where R and P are allowed. */
  boolean matchesCase(Collection<Case> cases) {
    return caze == null || cases.contains(caze) || cases.contains(caze.baseCase());
  }

  /** The common features of both forms, or null when some feature differs. */
  @Nullable
  InflectedForm unify(InflectedForm another) {
    if (!compatible(gender, another.gender) || !compatible(number, another.number) || !compatible(person, another.person) ||
        !compatible(animacy, another.animacy)) return null;
    if (caze != null && another.caze != null && caze.baseCase() != another.caze.baseCase()) return null;
    // The more specific case wins: R2 with R gives R2.
    Case commonCase = caze == null || caze == caze.baseCase() && another.caze != null ? another.caze : caze;
    return new InflectedForm(unified(gender, another.gender), unified(number, another.number), unified(person, another.person),
                             commonCase, unified(animacy, another.animacy));
  }

  private static boolean compatible(@Nullable Object v1, @Nullable Object v2) {
    return v1 == null || v2 == null || v1 == v2;
  }

  private static <T> T unified(@Nullable T v1, @Nullable T v2) {
    return v1 != null ? v1 : v2;
  }

  /** A relative pronoun's gender and number, or null when it has neither. */
  @Nullable
  InflectedForm removeCasePerson() {
    return gender == null && number == null ? null : new InflectedForm(gender, number, null, null, animacy);
  }

  InflectedForm withGender(Gender gender) {
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  /**
   * A corrector that gives the target these features in one of the given cases, or null when the
   * target's part of speech is not inflected here. Masculine and plural adjectives in the
   * accusative take the genitive form for an animate main word and the nominative form otherwise.
   */
  @Nullable
  NodeCorrector inflect(Node target, Node main, Set<Case> cases) {
    String genderOrPlural = number == Number.PL ? "PL" : gender != null ? gender.toString() : "(Masc|Fem|Neut)";
    if (target.hasPos("VB:(Real|Fut|IMP):.*")) {
      return NodeCorrector.inflect(target, "VB:(Real|Fut|IMP):(.*):(Sin|PL):P[123]",
                                   "VB:$1:$2:" + (number == null ? "(Sin|PL)" : number) + ":" + (person == null ? "P3" : person));
    }
    if (target.hasPos("VB:Past:.*|ADJ:Short:.*|PT_Short:.*")) {
      // "пошло" is also a short adjective ("пошлый"): a past-tense reading is inflected alone.
      String prefix = target.hasPos("VB:Past:.*") ? "(VB:Past)" : "(ADJ:Short|PT_Short)";
      return NodeCorrector.inflect(target, prefix + "(.*):(Masc|Fem|Neut|PL)", "$1$2:" + genderOrPlural);
    }
    String caseRegexp = caseRegexp(target, main, cases);
    if (target.hasPos("NN.*")) {
      // A noun keeps its gender: "машину" does not become masculine.
      if (gender != null && number != Number.PL && !target.hasPos("NN:.*:" + gender + ":.*")) return null;
      return NodeCorrector.inflect(target, "NN:(.*):(Sin|PL):[^:]+(.*)", "NN:$1:" + (number == null ? "(Sin|PL)" : number) + ":" + caseRegexp + "$3");
    }
    if (target.hasPos("PNN.*")) {
      // Only the case of a pronoun changes: "мы" does not become "я", nor "он" "она".
      if (StreamEx.of(fromNPHead(target)).noneMatch(f -> compatible(f.gender, gender) && compatible(f.number, number) && compatible(f.person, person))) {
        return null;
      }
      return NodeCorrector.inflect(target, "PNN(.*?):(Nom|2?R|D|V|T|2?P)(:P[123])?", "PNN$1:" + caseRegexp + "$3");
    }
    if (target.hasPos("(ADJ:(Posit|MPR)|PT|Num|Ord):.*")) {
      return NodeCorrector.inflect(target, "(ADJ:(Posit|MPR)|PT|Num|Ord)(.*):(Masc|Fem|Neut|PL):[^:]+", "$1$3:" + genderOrPlural + ":" + caseRegexp);
    }
    return null;
  }

  private String caseRegexp(Node target, Node main, Set<Case> cases) {
    Animacy anim = animacy != null ? animacy : main.hasPos("NN:Anim:.*") ? Animacy.Anim : main.hasPos("NN:Inanim:.*") ? Animacy.Inanim : null;
    boolean animacyDecides = anim != null && cases.equals(Set.of(Case.V)) && target.hasPos("(ADJ|PT|Ord).*") &&
                             (number == Number.PL || gender == Gender.Masc);
    if (animacyDecides) return anim == Animacy.Anim ? Case.R.toString() : Case.Nom.toString();
    return "(" + StreamEx.of(cases).map(Case::toString).joining("|") + ")";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof InflectedForm f && gender == f.gender && number == f.number && person == f.person && caze == f.caze && animacy == f.animacy;
  }

  @Override
  public int hashCode() {
    return Objects.hash(gender, number, person, caze, animacy);
  }

  @Override
  public String toString() {
    return StreamEx.of(gender, number, person, caze, animacy).nonNull().joining("+");
  }
}
