/*
 * Checks grammatical agreement inside a Ukrainian noun phrase: the head noun and the adjectives,
 * determiners and numerals attached to it must each have a reading whose case is in the set the
 * context allows and whose number fits any restriction. create skips heads matched by nonMain and
 * gathers dependents through takeAdjective. The constructor reads every node's readings into
 * node2Features and works out the allowed cases and number once. check reports when some node has
 * no fitting reading; fixCaseAndNumber then lists candidate forms, builds correctors only for the
 * nodes that disagree, and writes a message naming what imposes the case.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AgreementSet {
  /**
   * An animate noun that is the object of this verb lemma is limited to the dative;
   * calcPossibleCases tests this before any numeral or preposition, so it wins over them.
   */
  private static final NodePattern needsDav = NodePattern.N
    .pos("noun:anim.*")
    .withHead("obj", NodePattern.N.lemma("(ви|про)бач[аи]ти"));
  
  /**
   * Head words in these four shapes require the genitive of the node. The pattern is also used by
   * calcNumberRestriction, which forces plural when such a node has a plural dative reading.
   */
  private static final NodePattern needsRod =
    NodePattern.or(
      NodePattern.N.pos("(noun|adj):.*").withHead("obj", NodePattern.N.form("немає").noDependents("xcomp")),
      NodePattern.N
        .pos("(noun|adj):.*v_dav.*").noPos("noun.*v_zna.*")
        .withHead("i?obj|nmod|advmod", NodePattern.N.lemma("(на)?[ву]ч[аи]ти")).afterHead(),
      NodePattern.N
        .pos("(noun|adj):.*v_dav.*")
        .withHead("i?obj|nmod|advmod", NodePattern.N.lemma("(на)?[ву]ч[аи]ти(ся|сь)")).afterHead(),
      NodePattern.N
        .pos("noun:.*v_dav.*").noDependents("case")
        .withHead("i?obj|nmod", NodePattern.N.lemma("навчання"))
    );
  
  /**
   * Lemmas in this list are removed from with234 and handled by with234Ex instead, which yields
   * genitive case and singular number rather than nominative plural.
   */
  private static final String exc234 = "око|плече|плем'я|теля|.*[ая]нин";

  /**
   * Nouns with these lemmas are excluded from withFraction, so a fractional amount before them
   * imposes no genitive.
   */
  private static final String money = "гривня|злотий|долар|євро|рубль|драм|фунт|юань";

  /**
   * Matches a digit form ending in a separator and exactly three digits, e.g. "1.250"; nFraction
   * rejects these, so they are not read as fractions, while "1.25" is.
   */
  private static final String falseFraction = "[0-9].*[,.]([0-9][0-9][0-9])";
  
  /**
   * A numeral joined by a range, conj or nmod link to another number; withNummod's first branch
   * rejects such numerals so that only the second branch, which requires the numeral after its
   * head, can accept them.
   */
  private static final NodePattern rangeOrConj = NodePattern.N.withDependent("flat:range|conj|nmod", NodePattern.or(NodePattern.N.pos("numr.*|number"), NodePattern.N.withDependent("nummod")));

  /**
   * A numeral coordinated with "більше"; both n234 and nFraction exclude it, so it imposes no case
   * or number.
   */
  private static final NodePattern iBilshe = NodePattern.N.withDependent("conj", NodePattern.N.form("більше"));
  
  /**
   * A plural nominative numeral right before a genitive plural numeral adjective; n234 and n5Plus
   * exclude it.
   */
  private static final NodePattern commonFraction = NodePattern.N
    .pos("numr:p:v_naz").directlyBefore(NodePattern.N.pos("adj:p:v_rod:numr"));// звичайний дріб

  private static final NodePattern n234 = NodePattern.N.form("(оби)?дв[аі]|три|чотири")
    .andNot(commonFraction )
    .andNot(iBilshe);

  private static final NodePattern n5Plus = NodePattern.or(
    NodePattern.N.form("п'ять|шість|сім|вісім|дев'ять|сорок|(дев'яно)?сто|двісті|триста|чотириста|тисяч([аі])?|мільйон(и|ів)?|мільярд(и|ів)?"),
    NodePattern.N.form(".*дцять|.*десять?|.+сот|")
    ).andNot(commonFraction);
  
  /**
   * The digit branch accepts a separator followed by two or more digits or by one digit other than
   * 5, plus "0,5" separately: "2,25" and "0,5" match, "2,5" does not, and "2,250" passes here but
   * is dropped by falseFraction.
   */
  private static final NodePattern nFraction =
    NodePattern.N
      .form("половина|третина|чверть|півтор[аи]|-?[0-9].*[,.]([0-9].+|[012346789])|0[.,]5")
      .noForm(falseFraction) //0,250 
      .andNot(iBilshe);
  
  /**
   * Matches a head whose nummod dependent is the given numeral, either directly or through a
   * range/conj/nmod dependent placed after it. Numerals with an nmod dependent other than
   * "половиною" are rejected. The numeral is marked "Num" so calcPossibleCases can name it as the
   * reason.
   */
  private static NodePattern withNummod(NodePattern nummod) {
    return NodePattern.N.withDependent("nummod.*", 
        NodePattern.or(
            nummod.andNot(rangeOrConj), 
            NodePattern.N.withDependent("flat:range|conj|nmod", nummod.afterHead())
        )
        .noDependents("nmod", NodePattern.N.noForm("половиною"))
        .markAs("Num")
    );
  }

  /**
   * A head counted by a two-to-four numeral, except exc234 lemmas; it yields nominative case and
   * plural number.
   */
  private static final NodePattern with234 = 
      withNummod(n234)
    .noLemma(exc234);
  
  private static final NodePattern with234Ex = 
      NodePattern.N.lemma(exc234)
    .and(withNummod(n234));
  private static final NodePattern withBilshe5 = withNummod(n5Plus);
  private static final NodePattern withFraction = withNummod(nFraction).noLemma(money);
  private static final NodePattern withFractionNoGen = withFraction.noPos(".*p:v_rod.*");

  /**
   * Any head whose numeral imposes the genitive: five and more, exc234 lemmas with two to four, or
   * a fraction.
   */
  private static final NodePattern withGenNummod = NodePattern.or(withBilshe5, with234Ex, withFraction);
  
  /**
   * When the candidate head matches any of these, create returns null and the phrase is never
   * checked. These cases are numerals outside the handled groups, adverbs, words next to quotes or
   * hyphens, abbreviations with dots, and fixed expressions.
   */
  static final NodePattern nonMain = NodePattern.or(
    NodePattern.N.withDependent("(det:)?num(mod|gov).*", NodePattern.N.noForm("багатьом")).andNot(with234).andNot(withGenNummod),
    NodePattern.N.pos(".*numr").withDependent("nummod.*", nFraction),
    CommonPatterns.capitalizedMiddle,
    NodePattern.N.withDependent(".*", NodePattern.N.directlyBefore(UkrainianTreePatterns.openingQuotations)),
    NodePattern.N.directlyAfter(UkrainianTreePatterns.openingQuotations),
    NodePattern.N.withDependent("case", NodePattern.N.form("[ву]").directlyBefore(NodePattern.N.pos("number").withHeadRelation("amod"))),
    NodePattern.N.withDependent("case", NodePattern.N.form("за")).andOr(
      NodePattern.N.withDependent("det|mark|discourse", NodePattern.N.form("що")),
      NodePattern.N.withHead("nsubj", NodePattern.N.form("що"))
    ),
    NodePattern.N.withDependent("case", NodePattern.N.inFormSequence(0, "[ву]", "тому", "числі")),//в тому числі
    NodePattern.N.pos("adv.*").noPos("adj.*"),
    NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE),//в-основному
    CommonPatterns.possiblySkipDown("amod", NodePattern.N.withDependent("punct|amod", CommonPatterns.dot.andNot(CommonPatterns.lastWord))),
    NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter().directlyAfter(CommonPatterns.capitalizedMiddle.noSpaceAfter())),
    NodePattern.N.inFormSequence(1, "на", "біс|виплат"),//на біс, на виплат
    NodePattern.N.inFormSequence(0, "свят(ая?|е)","святих"),
    NodePattern.N.form("я|нуль"),
    NodePattern.N.inFormSequence(1, "понад", "половина|третина|сотня"),
    NodePattern.N.pos(".*v_naz.*numr").directlyAfter(NodePattern.N.form("понад")),
    NodePattern.N.form("тис|руб").directlyBefore(CommonPatterns.dot),
    NodePattern.N.form("персоналу|складу"), 
    NodePattern.N.lemma("десятка|сотня"),
    NodePattern.N.pos("numr:.*").withHeadRelation("nmod"),
    StyleRules.naManir
  );

  /**
   * Decides which modifiers join the agreement set. It rejects a word directly before a numeral
   * dependent or hyphen, a det/amod placed after its head next to a comma, and a det followed by a
   * five-or-more numeral sibling, directly or one sibling later.
   */
  private static final NodePattern takeAdjective =
    NodePattern.N.directlyBefore(
      NodePattern.not(
        NodePattern.or(
          NodePattern.N.withHeadRelation("nummod.*"), 
          CommonPatterns.HYPHEN_NODE
        )
      )
    ).andNot(
      NodePattern.N.withHeadRelation("det|amod").afterHead().andOr(
        NodePattern.N.directlyAfter(CommonPatterns.comma),
        NodePattern.N.directlyBefore(CommonPatterns.comma)
      )
    ).andNot(
      NodePattern.N.withHeadRelation("det").withNextSibling(
        NodePattern.or(
          n5Plus, 
          NodePattern.N.withNextSibling(n5Plus)
        )
      )
    );
  
  private enum Gender { m, f, n }
  private enum Number {
    /**
     * presentableGen is the word appended to the error message when a number restriction applies.
     */
    s("однини"), p("множини"); private final String presentableGen;

    Number(String presentableGen) {
      this.presentableGen = presentableGen;
    }
  }

  private final Node main;

  private final List<Node> adjectives = new ArrayList<>();
  /**
   * Keys are every node that is checked and may be corrected, main first, then the adjectives in
   * the order found; values are that node's distinct readings.
   */
  private final Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();
  private final FeatureRestriction<Case> possibleCases;
  private final Number numberRestriction;

  /**
   * Adjectives with no noun/adj/numr reading are dropped, so they are never checked or corrected.
   */
  private AgreementSet(Node main, List<InflectedForm> onMain, List<Node> adjectives) {
    this.main = main;
    node2Features.put(main, new LinkedHashSet<>(onMain));
    for (Node adj : adjectives) {
      adj = initForms(adj);
      if (adj != null) {
        this.adjectives.add(adj);
      }
    }
    possibleCases = calcPossibleCases(main);
    numberRestriction = calcNumberRestriction(main);
  }

  @Nullable
  private Node initForms(Node node) {
    List<InflectedForm> forms = InflectedForm.fromPosTags(node);
    if (forms.isEmpty()) return null;
    node2Features.put(node, new LinkedHashSet<>(forms));
    return node;
  }

  /**
   * Collects modifiers in two rounds: the head's det/amod dependents pass takeAdjective, then each
   * of them is expanded with its own det/amod/conj dependents, and the whole list is filtered
   * again. Returns null for excluded heads and for heads without any supported reading.
   */
  @Nullable
  static AgreementSet create(Node main) {
    if (nonMain.matches(main)) return null;
    List<InflectedForm> onMain = InflectedForm.fromNPHead(main);
    if (onMain.isEmpty()) return null;
    List<Node> adjectives = StreamEx
      .of(main.findDependents("det.*|amod"))
      .filter(takeAdjective::matches)
      .flatMap(n -> StreamEx.of(n).append(n.findDependents("det|amod|conj")))
      .filter(takeAdjective::matches)
      .toList();
    return new AgreementSet(main, onMain, adjectives);
  }

  /**
   * Returns null when every node, the main one included, keeps at least one reading allowed by
   * case and number; otherwise returns the match with correctors and a message.
   */
  @Nullable
  NodeMatch check(NodeMatch match) {
    if (StreamEx.of(adjectives).append(main).anyMatch(node -> filterCaseAndNumber(node2Features.get(node)).isEmpty())) {
      return fixCaseAndNumber(match);
    }
    return null;
  }

  /**
   * Case names in the message are sorted and deduplicated, then joined with " чи "; the
   * restriction's reason names the governing word.
   */
  private NodeMatch fixCaseAndNumber(NodeMatch match) {
    match = suggestCasesAndNumbers(match, new ArrayList<>(possibleCases.allowed()));
    List<String> caseNames = StreamEx.of(possibleCases.allowed()).sorted().map(c -> c.presentableGen).distinct().toList();
    return match.withTouchedNodes(node2Features.keySet()).withMessage(
      "Слово " + possibleCases.reason() + " вимагає " + MessageUtil.coordinate(caseNames, " чи ", " чи ") + " відмінка" +
        (numberRestriction != null ? " " + numberRestriction.presentableGen : "")
    );
  }

  /**
   * Each candidate form adds one corrector that fixes all the disagreeing nodes together, and it
   * adds those nodes to the reported ones.
   */
  private NodeMatch suggestCasesAndNumbers(NodeMatch match, List<Case> possibleCases) {
    List<InflectedForm> toTry = possibleInflections(possibleCases);
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.
        withCorrector(NodeCorrector.joinAll(correctors.values())).
        withReportedNodes(correctors.keySet());
    }
    return match;
  }

  /**
   * Genders come only from the main node; if it has none, all three plus null are tried. Numbers
   * come from the restriction or from all nodes' readings. Example: cases {v_rod, v_dav}, a
   * feminine main and numbers {s, p} give (v_rod,f,s), (v_rod,p), (v_dav,f,s), (v_dav,p). If no
   * reading carries a number and there is no restriction, the result is empty.
   */
  private List<InflectedForm> possibleInflections(Collection<Case> possibleCases) {
    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);
    ArrayList<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));

    List<Gender> genders = possibleFeatures(onMain, f -> f.gender);
    if (genders.isEmpty()) {
      Collections.addAll(genders, Gender.values());
      genders.add(null);
    }
    List<Number> numbers = numberRestriction != null ? List.of(numberRestriction) : possibleFeatures(availableFeatures, f -> f.number);

    List<InflectedForm> result = new ArrayList<>();
    for (Case caze : possibleCases) {
      if (numbers.contains(Number.s)) {
        for (Gender gender : genders) {
          result.add(new InflectedForm(caze, gender, Number.s));
        }
      }
      InflectedForm plural = new InflectedForm(caze, null, Number.p);
      if (numbers.contains(Number.p)) {
        result.add(plural);
      }
    }
    return result;
  }

  /**
   * Distinct non-null values, in the order first seen.
   */
  private static <T> List<T> possibleFeatures(Collection<InflectedForm> forms, Function<InflectedForm, T> extractor) {
    return StreamEx.of(forms).map(extractor).nonNull().distinct().toList();
  }

  /**
   * A reading without a case passes the case test, and a null restriction passes the number test.
   */
  private Set<InflectedForm> filterCaseAndNumber(Collection<InflectedForm> forms) {
    return StreamEx.of(forms).filter(f -> f.matchesCase(possibleCases.allowed()) && f.matchesNumber(numberRestriction) ).toSet();
  }

  /**
   * The order sets priority: a dative verb, then a two-to-four numeral (nominative), then genitive
   * governors, then genitive numerals, then a hyphenated genitive preposition. A plain preposition
   * counts only when it stands before the noun; otherwise all cases are allowed.
   */
  static FeatureRestriction<Case> calcPossibleCases(Node node) {
    Node head = node.head();
    if (head != null && needsDav.matches(node)) {
      return FeatureRestriction.restricted(head, Case.v_dav);
    }
    
    NodeMatch match = with234.match(node, NodeMatch.EMPTY);
    if (match != null) {
      return FeatureRestriction.restricted(match.getMarkedNode("Num"), Case.v_naz);
    }

    if (head != null && needsRod.matches(node)) {
      return FeatureRestriction.restricted(head, Case.v_rod);
    }

    match = withGenNummod.match(node, NodeMatch.EMPTY);
    if (match != null) {
      return FeatureRestriction.restricted(match.getMarkedNode("Num"), Case.v_rod);
    }

    Node prep = findPreposition(node);
    if (Case.genHyphenatedPrep.matches(prep)) {
      // The quoted reason joins the preposition with the form at neighbor(2), e.g. "з" and "за"
      // give "з-за".
      String complexPrep = prep.lowForm() + "-" + prep.neighbor(2).lowForm();
      return FeatureRestriction.restricted(prep.tree().treeSupport().quote(complexPrep), Case.v_rod);
    }

    return prep != null && prep.isBefore(node) ? Case.calcPrepositionCases(prep) : Case.allCases;
  }

  /**
   * Plural for two-to-four and five-or-more heads, singular for exc234 lemmas with two to four and
   * for non-genitive-plural fraction heads, plural for genitive-governed nodes read as plural
   * dative; otherwise no restriction.
   */
  private static Number calcNumberRestriction(Node node) {
    if (with234.matches(node) || withBilshe5.matches(node)) {
      return Number.p;
    }
    if (with234Ex.matches(node) || withFractionNoGen.matches(node)) {
      return Number.s;
    }
    if (needsRod.matches(node) && node.hasPos(".*p:v_dav.*")) {
      return Number.p;
    }
    return null;
  }

  @Nullable
  static Node findPreposition(Node node) {
    return node.findSingleDependent("case");
  }

  /**
   * Nodes that already have a reading unifiable with the form are left out. If any remaining node
   * cannot be inflected, the whole form is abandoned and an empty map is returned.
   */
  private Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      if (entry.getValue().stream().anyMatch(f -> f.unify(form) != null)) continue;
      NodeCorrector correctors = form.inflect(target);
      if (correctors == null) return Collections.emptyMap();
      result.put(target, correctors);
    }
    return result;
  }

  @Override
  public String toString() {
    return "AgreementSet{" +
           "main=" + main +
           ", possibleCases=" + possibleCases +
           '}';
  }

  /**
   * A null feature means the reading leaves it unspecified, and FeatureUtil decides compatibility
   * in that case.
   */
  record InflectedForm(Case caze, Gender gender, Number number) {
    private static final Pattern supportedPosTags = Pattern.compile("noun.*|adj.*|numr.*");

    @Nullable
    InflectedForm unify(InflectedForm another) {
      if (!FeatureUtil.areCompatible(caze, another.caze)) return null;
      if (!FeatureUtil.areCompatible(gender, another.gender)) return null;
      if (!FeatureUtil.areCompatible(number, another.number)) return null;
      return new InflectedForm(
        FeatureUtil.unifyValues(caze, another.caze),
        FeatureUtil.unifyValues(gender, another.gender),
        FeatureUtil.unifyValues(number, another.number)
      );
    }

    boolean matchesCase(Set<Case> possibleCases) {
      return caze == null || possibleCases.contains(caze);
    }
    
    boolean matchesNumber(Number numberRestriction) {
      return numberRestriction == null || number == numberRestriction;
    }

    /**
     * A noun attached as det falls through to the adjective or numeral branches; any other part of
     * speech gives null, which makes imposeFeatures abandon the form.
     */
    private NodeCorrector inflect(Node target) {
      assert caze != null;
      if (target.hasPos("adj.*") && target.hasHeadRelation("amod")) {
        return inflectNounLike(target, "adj");
      }
      if (target.hasPos("noun.*") && !target.hasHeadRelation("det")) {
        return inflectNounLike(target, "noun");
      }
      if (target.hasPos("adj.*")) {
        return inflectNounLike(target, "adj");
      }
      if (target.hasPos("numr.*")) {
        return inflectNounLike(target, "numr");
      }
      return null;
    }

    /**
     * Rewrites the tag's gender/number slot and case, keeping the other subtags. Example: form
     * (v_rod, f, s) on "adj:m:v_naz" gives "adj:f:v_rod(:rinanim)?(:predic)?". When gender is
     * unknown the number is used, and when both are unknown any of m, f, n, s or p is accepted.
     */
    private NodeCorrector inflectNounLike(Node target, String pos) {
      String genderNumberRegexp = gender != null ? gender.toString() : number != null ? number.toString() : "[mfnsp]";
      return NodeCorrector.inflect(
          target,
          pos + "(:.*)?(:[mfnsp]):(v_...)(.*)",
          pos + "$1:" + genderNumberRegexp + ":" + caze + "(:rinanim)?$4(:predic)?"
      );
    }

    static List<InflectedForm> fromPosTags(Node node) {
      return fromPosTags(node.tagIndependently().posReadings());
    }
    
    /**
     * Only noun, adjective and numeral readings are used; identical feature sets collapse while
     * keeping the first-seen order.
     */
    static List<InflectedForm> fromPosTags(List<String> posReadings) {
      Set<InflectedForm> result = new LinkedHashSet<>();
      for (String pos : posReadings) {
        if (supportedPosTags.matcher(pos).matches()) {
          InflectedForm features = fromPos(pos);
          if (features != null) {
            result.add(features);
          }
        }
      }
      return new ArrayList<>(result);
    }

    /**
     * Splits the tag on colons and looks up each enum; any gender implies singular, so
     * "adj:f:v_rod" gives (v_rod, f, s) and "noun:p:v_naz" gives (v_naz, null, p). Returns null
     * when no feature is found.
     */
    private static InflectedForm fromPos(String pos) {
      Set<String> sections = Set.of(StringUtils.split(pos, ':'));
      Case caze = FeatureUtil.findEnumConstant(sections, Case.values());
      Gender gender = FeatureUtil.findEnumConstant(sections, Gender.values());
      Number number = FeatureUtil.findEnumConstant(sections, Number.values());
      return caze == null && gender == null && number == null ? null : new InflectedForm(caze, gender, gender != null ? Number.s : number);
    }

    static List<InflectedForm> fromNPHead(Node main) {
      return fromPosTags(main);
    }
  }
}
