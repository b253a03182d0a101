/*
 * Works out which German grammatical cases a noun phrase may take, either from the preposition
 * governing it (calcPrepositionCases) or from its dependency relation to a predicate
 * (calcDirectArgumentCases). Static NodePattern constants classify prepositions and predicates by
 * form, lemma, POS tag, dependency relation and the valence frames from GermanValences. Each calc
 * method tests these patterns in a fixed priority order and returns the FeatureRestriction of the
 * first rule that fires, or allCases when none does. findFiniteVerb chooses the node that a
 * subject's nominative restriction is attributed to. Several patterns mark a node with markAs and
 * refer to that mark later in the same chain, so the order of their steps matters.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.FeatureRestriction.restricted;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * The shared representation of German cases.
 * Can also be computed for a node in a dependency tree.
 */
enum Case {
  /**
   * Declared in nominative, genitive, dative, accusative order; presentable holds the German name
   * of the case.
   */
  NOM("Nominativ"),
  GEN("Genitiv"),
  DAT("Dativ"),
  AKK("Akkusativ");

  final String presentable;

  Case(String presentable) {
    this.presentable = presentable;
  }

  /**
   * Kept as separate patterns because calcPrepositionCases tests "vor" with time units and "um ...
   * willen" on their own before the general groups.
   */
  static final NodePattern vor = N.form("vor");
  static final NodePattern um = N.form("um");
  /**
   * Accusative-only prepositions. This is checked last in calcPrepositionCases, so "um" reaches it
   * only when the "um ... willen" rule did not return genitive.
   */
  static final NodePattern accPreposition = NodePattern.or(
    N.form("bis|durch|f(ue|ü)r|gegen|ohne|wider"), um, AdjDeclination.accFusedPreposition
  );
  /**
   * "entsprechend" whose head is not attached as amod. It is listed in both genDatPreposition and
   * datPreposition, but genDatPreposition is tested first, so it yields genitive or dative.
   */
  private static final NodePattern entsprechendOutsideNP =
    GermanTreePatterns.entsprechend.andNot(N.withHead(N.withHeadRelation("amod")));
  /**
   * Prepositions allowing genitive or dative. It is tested before datPreposition and
   * accDatPreposition, so a form matched here is never narrowed to dative alone.
   */
  static final NodePattern genDatPreposition = NodePattern.or(
    AdjDeclination.recognizableGenOrDatPreposition.withHead(
      "case", N.pos("SUB.*DAT.*").andNot(AdjDeclination.recognizableGenitive)
    ),
    AdjDeclination.wegen.andOr(N.withHead("case", NodePattern.or(
        // "wegen dem/denen" and such
        N.form("dem|denen|derer|anderem|manchem|Vergangenem"),
        // "wegen uns/euch" and such
        N.pos("PRO:PER:.*[12].*"),
        // "wegen ein paar Bier"
        N.inFormSequence(2, "ein", "paar", ".*"),
        // a genitive modifier before the noun
        N.withDependent("nmod", N.pos(".*GEN.*").beforeHead())
      )), N.directlyAfter(N.pos("SUB:GEN.*"))
    ),
    // "entlang/innerhalb" before a plural noun without a determiner
    N.form("entlang|innerhalb").withHead(N.pos(".*:PLU:.*").noDependents("det(:poss)?")).beforeHead(),
    AdjDeclination.anStatt.withHead("case", N.pos("PRO.*")), // "anstatt ihr"
    entsprechendOutsideNP,
    N.form("laut|trotz|dank"),
    AdjDeclination.waehrend
  );
  /**
   * Dative-only prepositions. The "in" and "an" alternatives count only with the marked
   * predicates. Their quote check fails only when the marked noun is inside quotes and the marked
   * predicate is not; it relies on the marks set earlier in the same alternative.
   */
  static final NodePattern datPreposition = NodePattern.or(
    N.form("mit|nach|aus|zu|von|bei|seit|au(ss|ß)er|gegen(ue|ü)ber|gem(ae|ä)ß|nahe|ab"),
    entsprechendOutsideNP,
    NodePattern.or(
      // "in" attached to "haben/wohnen/leben"
      N.form("in").withHead("case", N.markAs("Noun").withHead("obl", N.markAs("Predicate").lemma("haben|wohnen|leben"))),
      // "an" attached to "lesen"
      N.form("an").withHead(N.markAs("Noun").withHead("obl", N.markAs("Predicate").lemma("lesen")))
    ).andOr(
      NodePattern.markedNodeMatches("Noun", NodePattern.not(CommonPatterns.insideQuotes)),
      NodePattern.markedNodeMatches("Predicate", CommonPatterns.insideQuotes)
    ),
    AdjDeclination.datFusedPreposition
  );
  /**
   * Two-way prepositions. "entlang" counts only after its head, and "vor" is included, which is
   * why the time-unit rule for "vor" must run first.
   */
  static final NodePattern accDatPreposition =
    NodePattern.or(N.form("an|auf|hinter|in|neben|über|ueber|unter|zwischen"), N.form("entlang").afterHead(), vor);
  /**
   * Genitive-only prepositions. A plural "innerhalb" phrase without a determiner is caught earlier
   * by genDatPreposition's "innerhalb" branch. "anstatt" is excluded in the obl contexts marked
   * via "stattObj".
   */
  static final NodePattern genPreposition = NodePattern.or(
    N.form("abz(ue|ü)glich|abseits|angesichts|anhand|anl(ae|ä)sslich|anstelle|aufgrund|au(ss|ß)erhalb|" +
           "bez(ue|ü)glich|halber|infolge|inklusive|mithilfe|oberhalb|unterhalb|unweit|wegen|zugunsten"),
    N.form("innerhalb").andOr(
      // "innerhalb der 5 Minuten"
      N.withHead(N.onlyPos(".*:SIN:.*")),
      N.withHead(N.pos(".*PLU.*").withDependent("det(:poss)?"))
    ).beforeHead(),
    // "entlang der Strecke"
    N.form("entlang").withHead(N.pos(".*:SIN:.*")).beforeHead(),
    AdjDeclination.anStatt.andNot(N.withHead(N.withHead(N.pos("SUB.*").withHeadRelation("obl"))))
      .andNot(N.withHead(N.markAs("stattObj").withHead("obl",
                                                       N.withDependent("obj", N).andOr(N.before("stattObj"), N.withHeadRelation("ccomp|advcl")))))
  );

  /**
   * True if any valence frame of the node lists the argument code, whether or not the frame's
   * other obligatory arguments are present.
   */
  static NodePattern mayHaveArg(String arg) {
    return NodePattern.custom(node -> GermanValences.get(node).stream().anyMatch(as -> as.has(arg)));
  }

  /**
   * Stricter than mayHaveArg: the frame that lists the code must also have every obligatory
   * argument present on the node. Calls pass codes such as a normalized preposition plus "D".
   */
  static NodePattern mayMissArgInContext(String arg) {
    return NodePattern.custom(node -> GermanValences.get(node).stream().anyMatch(as -> as.has(arg) && as.hasAllObligatoryArguments(node)));
  }

  // not a nominalized verb, unless it has a subject
  static final NodePattern notSubstantivatedVerb = NodePattern.or(N.noPos("SUB:.*"), N.withDependent("nsubj"));
  /**
   * Used in definitelyAccObj so that "machen" is not excluded by the rule that rejects
   * dative-tagged objects next to a conjoined verb with an object.
   */
  static final NodePattern preferTransitiveInterpretation = N.lemma("machen");
  /**
   * Predicates whose "über" object is accusative: a fitting frame with "überA", or "dankbar" with
   * copula "sein". Particle verbs and nominalized verbs without a subject are excluded.
   */
  static final NodePattern
    verbsWithAccUeberObject = NodePattern.or(mayMissArgInContext("überA"), N.form("dankbar").withDependent("cop", N.lemma("sein")))
      .noDependents("compound:prt").and(notSubstantivatedVerb),
    /**
     * "machen" with one of the object forms mich, sich, uns or euch and no xcomp; combined with
     * "auf" at the accusative rule below.
     */
    verbsWithAccAufObject = N.lemma("machen").withDependent("obj", N.form("[ms]ich|uns|euch")).noDependents("xcomp"),
    /**
     * "legen" (not passive, and not an obl without an obj) or "einteilen", with at most one obl,
     * not itself an xcomp and without a separable particle.
     */
    verbsWithAccPrepObject = NodePattern.or(
      N.lemma("legen").noDependents("aux:pass").andNot(N.withDependent("obl").noDependents("obj")),
      N.lemma("einteilen")
    ).andNot(CommonPatterns.severalDependents("obl")).noHeadRelation("xcomp").noDependents("compound:prt").and(notSubstantivatedVerb),
    /**
     * Positional verbs whose two-way preposition takes dative. "stehen" is dropped when it has an
     * obl "Verfügung" without a "zu" case marker, and "liegen" when it has advmod "weit" or an
     * obj.
     */
    verbsWithDatPrepObject = NodePattern.or(
      N.lemma("sitzen|bleiben"),
      N.lemma("stehen").noDependents("obl", N.form("Verf(ü|ue)gung").noDependents("case", N.form("zu"))),
      N.lemma("liegen").noDependents("advmod", N.form("weit")).noDependents("obj")
    ).noHeadRelation("xcomp").noDependents("xcomp|compound:prt").and(notSubstantivatedVerb);

  /**
   * definitelyTransitive keeps frames that lack "N", have all obligatory arguments present and
   * have at least one argument. It is true only if such frames exist and each has "A" or
   * "A:Inanim". Example: fitting frames {A} and {D} give false.
   */
  static final NodePattern
    definitelyTransitive = NodePattern.custom(node -> {
      List<Valence> valences = GermanValences.get(node);
      // Verbs with no known frames are never called transitive.
      if (valences.isEmpty()) return false;

      List<Valence> relevantStructures = valences.stream()
        .filter(as -> !as.has("N") && as.hasAllObligatoryArguments(node) && !as.arguments.isEmpty())
        .toList();
      return !relevantStructures.isEmpty() && relevantStructures.stream().allMatch(as -> as.hasAnyArgument(Set.of("A", "A:Inanim")));
    });
  private static final NodePattern
    definitelyIntransitive = NodePattern.custom(node -> {
      // An empty valence list gives false, so unknown verbs are not treated as intransitive.
      List<Valence> valences = GermanValences.get(node);
      return !valences.isEmpty() && valences.stream().noneMatch(as -> as.has("A"));
    }).and(notSubstantivatedVerb),
    // 'mir wird geschlafen'
    looksLikePassive = N.pos("PA2:PRD.*").noPos("VER:INF.*").andNot(N.withDependent("aux").noDependents("cop")),
    /**
     * Reads the "DatObj" mark set by definitelyDatObj before this pattern runs. The custom matcher
     * signals success by returning the match and failure by returning null.
     */
    datArgumentFitsContext = NodePattern.custom((node, match) -> GermanValences.get(node).stream().anyMatch(as -> {
      Node thisDat = match.getMarkedNode("DatObj");
      boolean isDativeStructure = as.any(a -> a.presentable.equals("D") || a.presentable.equals("DRefl"));
      // every non-dative argument of the structure is present and is not the dative node itself
      boolean everyArgInPlace = as.all(a -> {
        boolean isDat = a.presentable.equals("D") || a.presentable.equals("DRefl");
        // An argument found at the dative node itself does not count as in place, so the dative
        // cannot fill two slots.
        var found = a.findOn(node);
        return isDat || found != null && found != thisDat;
      });
      return isDativeStructure && everyArgInPlace;
    }) ? match : null),
    // some valence has a dative argument, and every valence without one is incomplete here
    mayHaveDativeArgument = NodePattern.custom(node -> {
      var valences = GermanValences.get(node);
      return valences.stream().anyMatch(as -> as.hasAnyArgument(Set.of("D", "DRefl"))) &&
        valences.stream().allMatch(as -> as.hasAnyArgument(Set.of("D", "DRefl")) || !as.hasAllObligatoryArguments(node));
    }),
    /**
     * Three routes to dative. The first is an expl:pv/iobj that fits a dative frame, except before
     * the non-pronoun subject of "sagen"/"erzählen". The second is a non-nominative-pronoun object
     * of verbs known to take dative. The third is a reflexive pronoun of the listed verbs. The
     * "iobj" restriction against another unmarked iobj keeps a second dative from also matching.
     */
    definitelyDatObj = N.markAs("DatObj").andOr(
      N.withHead("expl:pv|iobj", datArgumentFitsContext
        .noDependents("xcomp|dep")
        .noDependents("obj", N.onlyPos(".*DAT.*"))
      ).andNot(N.withHead(N.lemma("sagen|erzählen").withDependent("nsubj", N.noPos("PRO.*").markAs("NSubj"))).before("NSubj")),
      N.andNot(N.onlyPos("PRO:PER:NOM.*")).withHead("i?obj",
                                                    NodePattern.or(
        mayHaveDativeArgument
          .noDependents("obj", N.form("sich"))
          .noDependents("expl:pv")
          .noDependents("iobj", NodePattern.not(N.alreadyMarkedAs("DatObj"))),
        N.lemma("gratulieren|(ver|miss)trauen"),
        // "recht geben"
        N.lemma("geben").noDependents("compound:prt").withDependent("advmod|obj", N.form("recht")),
        N.lemma("gehören|gefallen")
          .andOr(N.noDependents("aux").withDependent("nsubj"), NodePattern.not(N.form("gefällt|gehört")))
          .noDependents("obl", NodePattern.not(N.alreadyMarkedAs("DatObj"))),
        N.lemma("verdanken|zeichnen|schenken").withDependent("obj", NodePattern.not(N.alreadyMarkedAs("DatObj")))
      ).noDependents("nsubj:pass")
        .andNot(CommonPatterns.severalDependents("obj"))
        .andNot(CommonPatterns.severalDependents("iobj"))
        .noHeadRelation("xcomp")
      ),
      ReflexivePronouns.anyReflexivePronoun.withHead("expl:pv|i?obj", NodePattern.or(
        N.lemma("geben|sagen|(weiter)?helfen|mitteilen|erlauben|wünschen"),
        N.lemma("machen").withDependent("obj", N.form("sorgen|gedanken|vorwürfe"))
      ).noHeadRelation("xcomp"))
    ),
    /**
     * A genitive object needs some frame with "G", and every frame without "G" must lack an
     * obligatory argument here.
     */
    definitelyGenObj = N.markAs("genObj").withHead("i?obj",
                                                   NodePattern.custom(node -> {
                                                     List<Valence> valences = GermanValences.get(node);
                                                     return valences.stream().anyMatch(as -> as.hasAnyArgument(Set.of("G"))) &&
                                                            valences.stream().allMatch(as -> as.has("G") || !as.hasAllObligatoryArguments(node));
                                                   })),
    /**
     * Either tags allowing both accusative and nominative, excluding personal pronouns, or a node
     * matching noPos().
     */
    accNomAmbiguity = NodePattern.or(
      N.pos(".*AKK.*").pos(".*NOM.*").noPos("PRO:PER.*"),
      N.noPos()
    );
  /**
   * calcDirectArgumentCases returns nominative for these before any object rule. The second
   * alternative needs a clause with an object, oblique or modifier but no nsubj or expl, and the
   * node must be a dep or an iobj tagged only AKK/NOM.
   */
  static final NodePattern
    possiblyMisshapedSubject = NodePattern.or(
      // a pronoun parsed as 'iobj' of a transitive verb, followed by an ambiguous subject
      N.pos("PRO:.*").beforeHead().withHead(
        "iobj",
        definitelyTransitive.noDependents("obj")
          .andNot(N.withHead("conj", N.withDependent("nsubj")))
      ).withNextSibling(
        NodePattern.or(accNomAmbiguity, N.noPos()).withHeadRelation("nsubj")
      ),
      // the first word of a clause that has no subject
      GermanTreePatterns.firstInPhraseAfterCommasOrConj.directlyBeforeHead()
        .withHead(GermanTreePatterns.clause
                    .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                    .noDependents("nsubj(:pass)?|expl")
                    .withDependent("ob[lj]|iobj|(adv|n)mod")
        )
        .andOr(N.withHeadRelation("dep"), N.withHeadRelation("iobj").onlyPos(".*(AKK|NOM).*"))
    ),
    /**
     * An object of auxiliary "sein" placed before both its head and the copula's marked subject,
     * with no acl of its own, is treated as a possible subject.
     */
    possiblyMisshapedCopulaSubject = N.beforeHead().withHead(
      "i?obj",
      N.pos("VER:AUX.*").lemma("sein")
        .withDependent("nsubj", N.markAs("CopulaSubj"))
        .noDependents("xcomp|obl")
    ).noDependents("acl").before("CopulaSubj"),

    /**
     * A noun attached as flat/appos whose head looks like it should be the dependent instead:
     * hyphen-joined names, all-caps ORGANIZATION labels, or capitalized heads whose determiner
     * disagrees in gender or number. The "Flat" mark is removed at the end so it does not stay on
     * the match.
     */
    misparsedFlatHead = N.pos("SUB.*").markAs("Flat")
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
      .andNot(N.withNextSibling(N.withHeadRelation("flat")))
      .withHead("flat|appos", NodePattern.or(
        // Example: "Bockshorn-Esbjergs"
        N.noSpaceAfter().directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceAfter(),
                                     N.alreadyMarkedAs("Flat"))).andNot(
          CommonPatterns.skipConjUp(N.withHeadRelation("nmod"))),
        N.formCaseSensitive("\\p{Lu}+s").label("ORGANIZATION"), // All-caps names of companies (abbreviation)

        NodePattern.or(
          CommonPatterns.capitalizedMiddle.andOr(
            N.label(".*"),
            N.withDependent("det(:poss)?", N.onlyPos(".*NEU.*")).noPos(".*NEU.*"),
            N.withDependent("det(:poss)?", N.onlyPos(".*FEM.*")).noPos(".*FEM.*"),
            N.withDependent("det(:poss)?", N.onlyPos(".*MAS.*")).noPos(".*MAS.*"),
            N.withDependent("det(:poss)?", N.onlyPos(".*PLU.*")).noPos(".*PLU.*"),
            N.withDependent("det(:poss)?", N.onlyPos(".*SIN.*")).noPos(".*SIN.*")
          ).withDependent("flat|appos", N.noLabel(".*").withDependent("nmod")),
          CommonPatterns.upperCase.andNot(
            N.noLabel(".*").withDependent("flat|appos", N.label(".*")))
        ).noLabel("ORGANIZATION").andOr(
          N.directlyBefore("Flat"),
          N.directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceAfter(),
                                       N.alreadyMarkedAs("Flat")))
        ))
      ).unmark("Flat"),
    /**
     * Used to distrust case tags when a name part was attached under the wrong head.
     */
    hasMisparsedFlatHeadDependent = N.withDependent("flat|appos", misparsedFlatHead),
    /**
     * A subject whose head (participle, infinitive, or third-person verb with a misparsed name
     * object) is not copular or definitely intransitive. Either the subject's tags allow
     * accusative, or the head is passive with no auxiliary. definitelyAccObj uses it to refuse
     * accusative for a nominative-only object when subject and object may be swapped.
     */
    possibleSubjectObjectAmbiguity = N.withHead(
      "nsubj.*",
      NodePattern.or(
        N.pos(".*PA2.*"),
        N.pos(".*(INF|NEB).*"),
        N.pos("VER:3.*").withDependent("obj", hasMisparsedFlatHeadDependent)
      ).noDependents("cop").andNot(definitelyIntransitive)
    ).andOr(
      accNomAmbiguity.withHead("nsubj", NodePattern.or(
        N.noDependents("obj|xcomp"),
        N.withDependent("obj", NodePattern.or(
          N.formCaseSensitive("Sie"),
          GermanTreePatterns.whPhrase,
          hasMisparsedFlatHeadDependent.withDependent("flat", N.onlyPos(".*NOM.*"))
        ))
      ).noDependents("mark").andNot(N.lemma("sein"))),
      N.withHead("nsubj:pass", N.noDependents("aux.*"))
    );

  /**
   * definitelyAccObj marks "accObj" first, so the "glauben" branch's alreadyMarkedAs refers to
   * this node. Candidates are expl:pv reflexives other than "sich", any obj, or an iobj of a
   * non-passive verb without obj. Definite datives, nominatives facing a swappable subject and
   * comma-separated nodes are removed. The head must then be definitely transitive and pass the
   * listed exclusions, or a lexical case such as "sich bedanken" must hold.
   */
  private static final NodePattern
    definitelyAccObj = N.markAs("accObj").andOr(
      ReflexivePronouns.anyReflexivePronoun.noForm("sich").withHeadRelation("expl:pv"),
      N.withHeadRelation("obj"),
      N.withHead("iobj",
                 NodePattern.not(looksLikePassive)
                   .noDependents("obj")
                   .andNot(N.withHead("conj", N.withDependent("obj")))
                   .andNot(mayHaveArg("D").noLemma("sehen").withDependent("iobj", N.pos("PRO:PER.*")))
                   .noDependents("expl:pv", ReflexivePronouns.accReflexivPronomen)
      )).andNot(definitelyDatObj.onlyPos(".*DAT.*"))
      .andNot(NodePattern.or(
                N.onlyPos(".*NOM.*"),
                hasMisparsedFlatHeadDependent.withDependent("flat", N.onlyPos(".*NOM.*"))
              ).withHead(N.withDependent("nsubj(:pass)?", possibleSubjectObjectAmbiguity)))
      .andNot(N.onlyPos("PRO.*DAT.*").withHead("iobj", N.withDependent("ob[lj]", NodePattern.not(SemanticRules.durableNoun))))
      .andNot(N.onlyPos(".*DAT.*").withHead("obj", N.lemma("sehen")
                              .withDependent("obl", N.inFormSequence(1, "ins", "auge"))))
      .andNot(N.withPrevSibling(N.withHeadRelation("dep")))
      .andOr(
        N.withHead(
          definitelyTransitive
            .noDependents("nsubj:pass")
            .noDependents("expl(:pv)?", NodePattern.not(ReflexivePronouns.anyReflexivePronoun.noForm("sich")))
            .noDependents("iobj", N.onlyPos("SUB.*(AKK|NOM).*"))
            .and(notSubstantivatedVerb)
            .andNot(CommonPatterns.severalDependents("obj"))
            .andNot(looksLikePassive.andOr(
              CommonPatterns.skipConjUp(N.noDependents("nsubj(:pass)?")), N.withDependent("cop|aux(:pass)?")))
            .noDependents("acl",
              N.afterHead().withDependent(".*",
                            GermanTreePatterns.firstInPhraseAfterCommasOrConj.lemma("wer")
              )
            )
            .markAs("Head")
            .noDependents(".*", N.withDependent("punct", NodePattern.or(CommonPatterns.HYPHEN_NODE, CommonPatterns.DASH_NODE)))
            .andNot(N.pos(".*EIZ.*").withHeadRelation("acl")) // "einzubeziehender Bereich"
            .andNot(N.withDependent("mark", N.form("zu").directlyBeforeHead()).withDependent("aux", N.lemma("sein")))
            .andNot(N.lemma("führen").withDependent("obl", N.form("augen").withDependent("case", N.form("vor"))))
            .andNot(N.lemma("sehen").withDependent("advmod", N.form("ähnlich")))
        ).andNot(N.withHead("iobj", N.withDependent("obj")))
        .andNot(NodePattern.or(
          N.withNextSibling(N.form(",").beforeHead()).beforeHead(),
          N.withPrevSibling(N.form(",").afterHead()).afterHead()
        ))
        .andNot(N.pos(".*:DAT:.*").andNot(CommonPatterns.insideQuotes).withHead(NodePattern.not(preferTransitiveInterpretation)
            .withHead("conj", N.withDependent("obj")).and(mayMissArgInContext("D"))
        )),

      ReflexivePronouns.anyReflexivePronoun.withHead("expl(:pv)?|i?obj", N.lemma("bedanken|vertun|freuen")),
      N.form("es|das|geschichten?|unsinn|l(ü|ue)gen?|information|ger(ü|ue)chte?|k(ä|ae)se").withHead(
        "obj", N.lemma("glauben").noDependents("i?obj", NodePattern.not(N.alreadyMarkedAs("accObj"))).markAs("Head"))
    ),

    // Covers "gibt", "gebe", "gibst" etc
    esGibtPredicate = N.lemma("geben").withDependent("expl|nsubj", N.form("[e'`´’]s")),
    /**
     * The argument of "es gibt"; calcDirectArgumentCases checks it first, because this argument
     * may be parsed as nsubj.
     */
    esGibtArg = N.withHead("nsubj|obj", esGibtPredicate);
  /**
   * "es geht" arguments, including the fused forms "gehts", "gehets" and "gings". A nsubj counts
   * only as a non-neuter personal pronoun whose head lacks a pronoun iobj, and an obj only when
   * the head has no iobj.
   */
  static final NodePattern
  esGehtArg = N.withHead("i?obj|dep|advmod|nsubj",
                               NodePattern.or(
                                 N.lemma("gehen").withDependent("expl|nsubj", N.form("[e'`´’]s")),
                                 N.form("gehe?ts|gings")
                               )
                                 .noDependents("compound:prt")
                                 .withDependent("xcomp|advmod")
    )
    .andOr(N.noHeadRelation("nsubj"), N.pos("PRO:PER.*").noPos(".*NEU.*").withHead("nsubj", N.noDependents("iobj", N.pos("PRO:PER.*"))))
    .andOr(N.noHeadRelation("obj"), N.withHead("obj", N.noDependents("iobj")));

  /**
   * A weekday with a copula and an appositive date; calcDirectArgumentCases treats this node
   * itself as the predicate and returns nominative.
   */
  private static final NodePattern
    dateWithCopula = SemanticRules.dayOfWeek.withDependent("cop")
      .withDependent("appos", NodePattern.or(GermanDateChecker.dottedDateNode, GermanDateChecker.numDotMonth)),
    /**
     * Predicative adjectives, excluding the four listed lemmas.
     */
    predicativeWithDativeArg =
    N.pos("ADJ:PRD.*").noLemma("unterschiedlich|rot|schön|kurz"),
    singular = N.pos(".*SIN.*"),
    /**
     * "werden" with such a predicative adjective where the verb or its cop/aux is singular. The
     * subject rule then allows DAT besides NOM.
     */
    copulaWithDativeArg = N.lemma("werden").withDependent("xcomp", predicativeWithDativeArg)
      .andOr(singular, N.withDependent("cop|aux.*", singular)),
    // an argument whose phrase starts right after "betreffend"
    betreffendArg = N.withHeadRelation("nmod|obl|obj").noDependents("case").withPhraseStart(N.directlyAfter(N.form("betreffend"))),

    // the finite auxiliary belongs to another conjunct
    finiteInAnotherConjunct = NodePattern.or(
      N.markAs("Conj").withHead(
        "conj", CommonPatterns.possiblySkipDown(
          "conj",
          N.withDependent("cop|aux.*", N.after("Conj"))
        )
      ),
      N.pos("(VER:INF|PA2).*").withDependent("conj", N.withDependent("cop|aux.*"))
    );

  /**
   * The unrestricted result, covering all four cases under the source "Der Kontext".
   */
  private static final FeatureRestriction<Case> allCases = new FeatureRestriction<>("Der Kontext", EnumSet.allOf(Case.class));

  private static final NodePattern willen = N.form("willen");
  /**
   * Rules run from the most specific to the most general, and the first one that applies decides.
   * Example: "vor" with a time unit returns DAT at the time-unit rule. Otherwise "vor" reaches the
   * two-way branch, which may return AKK, DAT or both.
   */
  static FeatureRestriction<Case> calcPrepositionCases(Node prep, Node node) {
    // An ellipsis under the noun means words may be missing, so no case is excluded.
    if (withEllipsis.matches(node)) return allCases;
    // "um" counts as genitive only when the phrase ends at "willen" or right before it.
    if (um.matches(prep) && N.withPhraseEnd(NodePattern.or(willen, N.directlyBefore(willen))).matches(node)) {
      return restricted(prep, GEN);
    }
    // A bare plural after "bezüglich" shows no genitive marking, so dative is allowed too;
    // otherwise only GEN.
    if (N.form("bezüglich").matches(prep)) {
      return N.onlyPos(".*PLU.*").noDependents("det(:poss)?|amod").matches(node) ? restricted(prep, GEN, DAT) : restricted(prep, GEN);
    }
    if (SemanticRules.timeUnit.matches(node) && vor.matches(prep)) {
      return restricted(prep, DAT);
    }
    if (genDatPreposition.matches(prep)) return restricted(prep, GEN, DAT);
    if (datPreposition.matches(prep)) return restricted(prep, DAT);
    if (accDatPreposition.matches(prep)) {
      // node.head() may be null, and the condition below checks that before predicate is
      // dereferenced.
      Node predicate = node.head();
      // no other dependent of the predicate has the same preposition
      if (!node.hasDependent("cop") && predicate != null && predicate.allDependents().stream().noneMatch(
        d -> d != node && d.allDependents().stream().anyMatch(d2 -> d2.hasHeadRelation("case") && d2.lowForm().equals(prep.lowForm())))) {
        // The normalized preposition is joined with "D" or "A" to form valence argument codes,
        // e.g. normalized + "D".
        String normalized = GermanValences.normalizePreposition(prep);
        TreeSupport support = node.tree().treeSupport();

        // Lexical verb lists apply only when no other dependent of the predicate carries any
        // two-way preposition, since a second such phrase could be the one the verb governs.
        if (predicate.allDependents().stream().noneMatch(d -> d != node && d.allDependents().stream().anyMatch(d2 -> d2.hasHeadRelation("case") && accDatPreposition.matches(d2)))) {
          if (verbsWithAccPrepObject.matches(predicate) || predicate.hasForm("stolz") && prep.hasForm("auf")) {
            return restricted(support.quote(predicate.lowForm() + " " + normalized), AKK);
          }
          // "über" is excluded, so these verbs never force dative on an "über" phrase.
          if ((verbsWithDatPrepObject.matches(predicate) || mayMissArgInContext(normalized + "D").matches(predicate))
          && !prep.hasForm("(ue|ü)ber")
          ) {
            return restricted(support.quote(predicate.lowForm() + " " + normalized), DAT);
          }
        }
        // "auf" with the reflexive "machen" pattern gives AKK, unless the verb also has an obl
        // with "über" that fits the über-accusative pattern.
        if (verbsWithAccAufObject.matches(predicate) && prep.hasForm("auf") && !looksLikeAccUeberVerb.matches(predicate)) {
          return restricted(support.quote(predicate.lowForm() + " auf"), AKK);
        }
        if (verbsWithAccUeberObject.matches(predicate) && prep.hasForm("(ue|ü)ber")) {
          return restricted(support.quote(predicate.lowForm() + " über"), AKK);
        }
        // Valence fallback. Example: frames listing only "aufA" give hasAcc true and hasDat false,
        // so the result is AKK. If both codes occur, or neither does, this rule returns nothing.
        if (notSubstantivatedVerb.matches(predicate) && !hasMisparsedFlatHeadDependent.matches(node)) {
          List<Valence> valences = GermanValences.get(predicate);
          if (!valences.isEmpty()) {
            boolean hasDat = valences.stream().anyMatch(as -> as.has(normalized + "D")),
              hasAcc = valences.stream().anyMatch(as -> as.has(normalized + "A"));
            // more than one prepositional argument is recognized by the valences
            boolean ambigSentence = predicate.findDependents("obl").stream()
                                      .filter(d -> d.hasDependent("case") &&
                                                   valences.stream().anyMatch(as -> as.recognizesArgument(d)))
                                      .toList().size() > 1;
            if (hasDat != hasAcc && !ambigSentence) {
              return restricted(support.quote(predicate.lowForm() + " " + normalized), hasDat ? DAT : AKK);
            }
          }
        }
      }
      // String.matches tests the whole string, so "[ai]n" is exactly "an" or "in". Near a copula
      // these are read as locative dative.
      if ((AgreementSet.copulaHead.matches(node) || AgreementSet.copulaHead.matches(predicate) && !node.headRelation().equals("nmod")) &&
          prep.lowForm().matches("[ai]n")) {
        return restricted(prep, DAT);
      }
      // "in" is dative with "es gibt", as an nmod of a copula ending at a comma, or with a time
      // unit carrying a numeral, unless the preposition follows "bis".
      if (prep.lowForm().equals("in") && (esGibtPredicate.matches(predicate) ||
                                          N.withHead("nmod", AgreementSet.copulaHead).withPhraseEnd(CommonPatterns.comma).matches(node) ||
                                          !N.directlyAfter(N.form("bis")).matches(prep) &&
                                          SemanticRules.timeUnit.withDependent("nummod").matches(node))) {
        return restricted(prep, DAT);
      }
      // When nothing decides between them, both accusative and dative stay allowed.
      return restricted(prep, AKK, DAT);
    }
    if (genPreposition.matches(prep)) return restricted(prep, GEN);
    if (accPreposition.matches(prep)) return restricted(prep, AKK);
    return allCases;
  }

  /**
   * Declared below its use in calcPrepositionCases, where it blocks the "auf" accusative rule.
   */
  private static final NodePattern looksLikeAccUeberVerb = verbsWithAccUeberObject.withDependent(
    "obl", N.withDependent("case", N.form("über"))
  );

  private static final NodePattern withEllipsis = N.withDependent("punct", CommonPatterns.ellipsis);
  /**
   * Weaker accusative heuristics, tried after all definite rules. They cover a subject of an xcomp
   * under a transitive verb, an obj beside a dative reflexive iobj, and an iobj of a verb whose
   * frames allow A but neither D nor G.
   */
  private static final NodePattern looksLikeAccObj = NodePattern.or(
    N.withHead("nsubj", N.withHead("xcomp", definitelyTransitive
                                   .noDependents("nsubj:pass|i?obj|obl"))
                 .noDependents("aux(:pass)?|i?obj")),
    N.withHead("obj", N.withDependent("iobj", ReflexivePronouns.datReflexivPronomen)),
    N.withHead("iobj", mayHaveArg("A")
             .andNot(mayHaveArg("D"))
             .andNot(mayHaveArg("G"))
             .noDependents("obj|conj|xcomp|ccomp|acl|(aux|nsubj):pass|cop|dep")
             .noHeadRelation("conj"))
  );

  /**
   * An iobj of a verb with a dative frame, next to an obj not tagged dative or a passive subject.
   */
  private static final NodePattern looksLikeDatObj = N.withHead(
    "iobj", mayHaveArg("D").andOr(
      N.withDependent("obj", N.noPos(".*DAT.*")),
      N.withDependent("nsubj:pass")
    )
  );
  /**
   * When the head has a verbal "dep" child, the attachment is unreliable and the direct-argument
   * rules are skipped.
   */
  private static final NodePattern hasMisparsedHead = N.noHeadRelation("dep").withHead(N.withDependent("dep", N.onlyPos("VER.*")));

  /**
   * An xcomp with no auxiliary before it; a subject of such a head is not given the nominative
   * rule.
   */
  private static final NodePattern finiteXcomp = N.withHeadRelation("xcomp").noDependents("aux", N.beforeHead());
  /**
   * es gibt and es geht come first, then subjects, then the object rules from definite to
   * heuristic. The first rule that fires decides.
   */
  static FeatureRestriction<Case> calcDirectArgumentCases(Node node) {
    Node head = node.head();
    if (esGibtArg.matches(node)) return restricted(node.tree().treeSupport().quote("es gibt"), AKK);
    if (esGehtArg.matches(node)) return restricted(node.tree().treeSupport().quote("es geht"), DAT);
    boolean copulaDate = dateWithCopula.matches(node);
    // && binds tighter than ||, so a weekday-with-copula date alone is enough to reach the
    // nominative branch.
    if (node.headRelation().startsWith("nsubj") && !finiteXcomp.matches(head) &&
        !AgreementSet.possiblyIncorrectSubj.matches(node) || copulaDate) {
      // For an ordinary subject the head must exist; requireNonNull throws if it does not.
      Node predicate = copulaDate ? node : Objects.requireNonNull(head);
      // If no finite verb can be singled out, the restriction is attributed to the predicate
      // itself.
      Node finite = Objects.requireNonNullElse(findFiniteVerb(predicate), predicate);
      return copulaWithDativeArg.matches(head) ? restricted(finite, NOM, DAT) : restricted(finite, NOM);
    }
    if (head != null && !hasMisparsedHead.matches(node)) {
      // The misshaped-subject checks run before the object rules, so a misattached subject gets
      // NOM instead of an object case.
      if (possiblyMisshapedSubject.matches(node) || possiblyMisshapedCopulaSubject.matches(node)) return restricted(head, NOM);
      if (definitelyAccObj.matches(node)) return restricted(head, AKK);
      // Here the restriction's source is the literal word "betreffend", not the head node.
      if (betreffendArg.matches(node)) return restricted("betreffend", AKK);
      if (definitelyDatObj.matches(node)) return restricted(head, DAT);
      if (definitelyGenObj.matches(node)) return restricted(head, GEN);
      if (looksLikeAccObj.matches(node)) return restricted(head, AKK);
      if (looksLikeDatObj.matches(node)) return restricted(head, DAT);
    }
    return allCases;
  }

  @Nullable
  static Node findFiniteVerb(@NotNull Node predicate) {
    List<Node> auxVerbs = predicate.findDependents("cop|aux.*");
    if (auxVerbs.isEmpty()) {
      return NodePattern.or(GermanTreePatterns.finiteVerb, GermanTreePatterns.misspelledFiniteVerb).matches(predicate) &&
             !finiteInAnotherConjunct.matches(predicate) ? predicate : null;
    }
    List<Node> finite = StreamEx.of(auxVerbs).filter(GermanTreePatterns.finiteVerb::matches).toList();
    if (finite.size() == 1) return finite.get(0);
    if (auxVerbs.size() == 1) return null;

    List<Node> nonInf = StreamEx.of(finite).filter(n -> !GermanTreePatterns.infinitive.matches(n)).toList();
    if (nonInf.size() == 1) return nonInf.get(0);
    // This filters the finite list again, not nonInf. Example: finite auxiliaries "wird"
    // (aux:pass) and "hat" leave "hat" if nonInf did not already decide. If no auxiliary is
    // finite, both lists are empty and the result is null.
    List<Node> nonPass = StreamEx.of(finite).filter(n -> !N.withHeadRelation("aux:pass").matches(n)).toList();
    if (nonPass.size() == 1) return nonPass.get(0);
    return null;
  }
}
