/*
 * Defines three English inclusive-language style rules: gendered pronouns for people of unknown
 * gender, gendered nouns and verbs, and marital-status honorifics. Each rule is a NodePattern over
 * a dependency tree that attaches correctors and a message when it matches. For pronouns, the
 * first gendered pronoun in a sentence anchors a single report. That pronoun and later ones are
 * mapped to possible antecedents, the map is closed transitively, allowed pronouns and those
 * linked to them are pruned, and the rest are rewritten together. Noun matches come from a phrase
 * list loaded when rules() builds the rule, plus hand-written patterns, filtered by a shared chain
 * of exclusions.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.Severity;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

@SuppressWarnings("IdempotentRegExpForSegment")
class GenderBias {
  /**
   * Reflexives are kept apart because toThey and toSheOrHe give them their own replacements, and
   * possibleAntecedents lets them bind inside their own clause from the start.
   */
  private static final NodePattern reflexivePronoun = NodePattern.N.form("himself|herself");
  private static final NodePattern malePronoun = NodePattern.N.form("he|him|his|himself");
  private static final NodePattern femalePronoun = NodePattern.N.form("she|her|herself");
  /**
   * Matches a pronoun already paired with its opposite gender: coordinated with it ("he or she"),
   * joined by a slash in either order, or the "he" at index 2 of an unspaced "s/he" or "s)he"
   * sequence. The Another mark lets the second branch check that the partner really has the other
   * gender.
   */
  private static final NodePattern neutralizedPronoun = NodePattern.or(
      NodePattern.or(
          NodePattern.N.withDependent("conj", NodePattern.N.markAs("Another")),
          NodePattern.N.withHead("conj", NodePattern.N.markAs("Another")),
          NodePattern.N.directlyBefore(NodePattern.N.form("/").directlyBefore(NodePattern.N.markAs("Another"))),
          NodePattern.N.directlyAfter(NodePattern.N.form("/").directlyAfter(NodePattern.N.markAs("Another")))
      ).andOr(
          malePronoun.and(NodePattern.markedNodeMatches("Another", femalePronoun)),
          femalePronoun.and(NodePattern.markedNodeMatches("Another", malePronoun))
      ), NodePattern.N.inFormSequence(2, "s", "[/)]", "he").directlyAfter(NodePattern.N.noSpaceAround())
  );
  /**
   * Predicates that read as general truths rather than one event: if/when/because-type markers,
   * lemmas such as know or learn, must, copular nouns, relative clauses, bare verbs under have as
   * xcomp, and let-us phrases. An "a/an" human subject under such a head does not count as
   * specific.
   */
  private static final NodePattern generalStatement = NodePattern.or(
      Semantics.generalTruth,
      NodePattern.N.withDependent("mark", NodePattern.N.form("if|when|where|whether|to|while|whilst|because|since")),
      NodePattern.N.lemma("earn|grow|bear|know|learn|become|try|have|change|transform"),
      NodePattern.N.withDependent("aux", NodePattern.N.form("must")),
      NodePattern.N.pos("NN").withDependent("cop"),
      NodePattern.N.withHeadRelation("acl:relcl"),
      NodePattern.N.pos("VB").withHead("xcomp", NodePattern.N.lemma("have")),
      NodePattern.N.inPhrase(NodePattern.or(EnglishTreePatterns.letUs, EnglishTreePatterns.letS))
  );
  /**
   * Antecedents naming a particular person: mid-sentence capitalized words, proper nouns, gendered
   * lemmas and kinship terms, this/that plus a neutral kinship noun, an "a/an" human noun that is
   * the subject of a non-general predicate without a predeterminer "such", and dependents of a
   * past-tense verb without each/every. The second branch takes a word before its head when that
   * head has a later "he" as subject. Place and country labels are excluded from every branch.
   */
  private static final NodePattern specificAntecedent = NodePattern.or(
      CommonPatterns.capitalizedMiddle,
      NodePattern.N.beforeHead().markAs("Antecedent").withHead(
          NodePattern.N.withDependent("nsubj.*", NodePattern.N.after("Antecedent").form("he"))),
      NodePattern.N.pos("NNP"),
      NodePattern.N.pos("NN").andOr(
          NodePattern.N.lemma("woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?"),
          Semantics.kindredRelationMale,
          Semantics.kindredRelationFemale,
          Semantics.kindredRelationNonGendered.withDependent("det", NodePattern.N.form("this|that")),
          Semantics.Animacy.humanLike.pattern.withDependent("det", NodePattern.N.form("an?"))
              .withHead("nsubj.*", NodePattern.not(generalStatement))
              .noDependents("det:predet", NodePattern.N.form("such"))
      ),
      NodePattern.N.withHead(NodePattern.N.pos("VBD")).noDependents("det", NodePattern.N.form("each|every"))
  ).noLabel("GEO_POLITICAL_ENTITY|LOCATION");
  /**
   * Antecedents of unknown gender. Branch one covers an unmodified some/any/every/no-type subject,
   * used only when its head is an advcl or when the Pronoun-marked pronoun is reflexive, the
   * subject of a relative clause or of a ccomp with "what", or "his/her own". Branch two covers
   * neutral kinship or abstract human nouns other than "people". Branch three covers a listed role
   * noun with a, an, each or every that is a subject, or an object in an advcl not containing the
   * pronoun, with no male/female modifier.
   */
  private static final NodePattern neutralAntecedent = NodePattern.or(
      EnglishTreePatterns.someAnyEveryNoAnimate.withHeadRelation("nsubj.*").noDependents("amod").andOr(
          NodePattern.N.withHead(NodePattern.N.withHeadRelation("advcl")),
          NodePattern.markedNodeMatches("Pronoun", NodePattern.or(
              reflexivePronoun,
              NodePattern.N.withHead("nsubj.*", NodePattern.or(
                  NodePattern.N.withHeadRelation("acl:relcl"),
                  NodePattern.N.withHeadRelation("ccomp").withDependent("i?obj|obl", NodePattern.N.form("what")))),
              // own includes idiomatic expressions which we do not want to avoid
              NodePattern.N.inFormSequence(0, "his|her", "own")))),
      NodePattern.N.pos("NN").andOr(
          Semantics.kindredRelationNonGendered,
          Semantics.abstractHuman.noForm("people")
      ),
      NodePattern.N.form("artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|extremist|refugee|farmer|postman|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|rector|officer|captain|foreman|superintendent|senior|official|nurse|midwife|secretary|master|bachelor|associate|client|customer|friend|user|colleague|teammate|groupmate|citizen|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient|employee|subordinate|chief|superior|superordinate|reportee|underboss|boss|subsidiary|managee|manager|leadee|leader").withDependent("det",
          NodePattern.N.form("an?|each|every")).andOr(
          NodePattern.N.withHeadRelation("nsubj.*"),
          NodePattern.N.withHead("i?obj|obl", NodePattern.N.withHeadRelation("advcl").markAs("Advcl"))
              .andNot(NodePattern.markedNodeMatches("Pronoun",
                  NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Advcl"))))).noDependents("amod",
          NodePattern.N.form("male|female"))
  );

  private static final String PRONOUN_MESSAGE = "Consider using a gender-neutral pronoun";
  private static final String NOUN_MESSAGE = "Consider using a gender-neutral term";
  private static final String HONORIFIC_MESSAGE = "Incorrectly used address may be offensive, consider using neutral options";

  /**
   * Builds new rule objects on each call. All three report STYLE_WARNING under the Inclusivity
   * flavor, and only the pronoun rule is marked ignoreCrazyParses.
   */
  static List<Rule.PatternRule> rules() {
    //noinspection deprecation
    return List.of(
        new Rule.PatternRule("Style.PRONOUN_GENDER_BIAS", "Avoid male pronouns in gender-neutral contexts",
            //language=html
            """
                People often use gendered pronouns even when they do not know the gender of the person they are talking about.
                This can perpetuate gender stereotypes, reinforcing commonly held expectations
                about the gender of people in certain roles.
                """,
            "https://eige.europa.eu/publications-resources/toolkits-guides/gender-sensitive-communication/challenges/stereotypes/avoid-gendered-pronouns-he-or-she-when-persons-gender-unknown",
            pronounBias(), new Example("When a person is there for a long time, <b>he</b> gets used to it", PRONOUN_MESSAGE,
            "When a person is there for a long time, <b>they get</b> used to it",
            "When a person is there for a long time, <b>she or he</b> gets used to it",
            "When a person is there for a long time, <b>he or she</b> gets used to it")) {
          @Override
          public Severity getSeverity() {
            return Severity.STYLE_WARNING;
          }
        }.styleFlavor(StyleFlavor.Inclusivity).ignoreCrazyParses(),
        new Rule.PatternRule("Style.NOUN_VERB_GENDER_BIAS", "Avoid gender-specific nouns",
            //language=html
            """
                English uses gender-specific terms for some jobs and roles,
                like <i>policeman</i>, <i>fireman</i>, and <i>chairman</i>.
                Use neutral alternatives when gender is not an essential part of the message.
                """,
            "https://www.niu.edu/writingtutorial/style/bias-free-language.shtml",
            useGenderNeutralMultiWordExpressions(),
            new Example("My <b>forefathers</b> lived in Italy.", NOUN_MESSAGE, "My <b>ancestors</b> lived in Italy."),
            new Example("The <b>policeman</b> came by.", NOUN_MESSAGE, "The <b>police officer</b> came by.",
                "The <b>law enforcement officer</b> came by."),
            new Example("In the face of danger she behaved <b>like a man</b>", NOUN_MESSAGE,
                "In the face of danger she behaved <b>resolutely</b>", "In the face of danger she behaved <b>bravely</b>")) {
          @Override
          public Severity getSeverity() {
            return Severity.STYLE_WARNING;
          }

        }.styleFlavor(StyleFlavor.Inclusivity),
        new Rule.PatternRule("Style.HONORIFIC", "Use neutral honorifics",
            //language=html
            """
                Titles that don’t specify marital status, like <i>Ms.</i> instead of <i>Mrs.</i> and <i>Miss</i>,
                or gender, like <i>Mx.</i> instead of <i>Mr.</i> or <i>Mrs.</i>,
                help promote equality and inclusivity.
                """,
            "https://writingcenter.unc.edu/tips-and-tools/gender-inclusive-language/",
            useNeutralHonorific(),
            new Example("<b>Miss</b> Elizabeth Smith was nominated for a Nobel Prize.", HONORIFIC_MESSAGE,
                "<b>Ms.</b> Elizabeth Smith was nominated for a Nobel Prize.", "<b>Mx.</b> Elizabeth Smith was nominated for a Nobel Prize.")) {
          @Override
          public Severity getSeverity() {
            return Severity.STYLE_WARNING;
          }

          // The honorific rule is off unless a client turns it on; the client argument is not
          // consulted.
          @Override
          public boolean isEnabledByDefault(RuleClient client) {
            return false;
          }
        }.styleFlavor(StyleFlavor.Inclusivity));
  }

  /**
   * Decides whether a pronoun may stay gendered, given its closed antecedent set. It is flagged
   * only when some target matches neutralAntecedent and none of the exemptions below applies.
   * Targets are matched with the pronoun marked as Pronoun, so neutralAntecedent can inspect it.
   */
  private static boolean isGenderedPronounAllowed(Node pronoun, Set<Node> targets) {
    if (targets.isEmpty()) return true;

    NodeMatch matchWithPronoun = NodeMatch.EMPTY.withMarkedNode("Pronoun", pronoun);
    List<Node> neutralTargets = targets.stream().filter(n -> neutralAntecedent.match(n, matchWithPronoun) != null).toList();
    if (neutralTargets.isEmpty()) return true; // no neutral targets

    // The pronoun appears among its own targets through a forward reference or a chain closed by
    // addTransitiveTargets; with no neutral target before it, it is taken as introducing the
    // referent.
    if (targets.contains(pronoun) && neutralTargets.stream().noneMatch(t -> t.isBefore(pronoun))) return true; // introductory pronoun
    // A specific target exempts the pronoun only while the sentence has no neutralized pair such
    // as "he or she".
    if (targets.stream().anyMatch(t -> specificAntecedent.matches(t)) && !sentenceAlreadyHasGenderNeutrality(pronoun)) return true; // specific antecedent
    // Past this point a female pronoun with a neutral antecedent is allowed, except when a target
    // is nurse, midwife or secretary.
    if (femalePronoun.matches(pronoun) && targets.stream().noneMatch(NodePattern.N.form("nurse|midwife|secretary")::matches)) {
      // "he was her nurse" => it's definitely him who was an unknown nurse of her => a gender-neutral term wouldn't make sense
      return true;
    }
    return false;
  }

  /**
   * A female anchor looks for male forms, and any other anchor looks for female forms. Paired
   * forms like "he or she" are ignored.
   */
  private static boolean hasAnotherGenderInSentence(Node pronoun) {
    NodePattern anotherGender = malePronoun.matches(pronoun) ? femalePronoun : malePronoun;
    return pronoun.tree().nodes().stream().anyMatch(n -> anotherGender.matches(n) && !neutralizedPronoun.matches(n));
  }

  /**
   * The lambda runs for every candidate, but only the first candidate in a sentence goes on. It
   * gathers that candidate and all later ones, keeps those findBiasedPronouns still reports, and
   * returns one match whose reported nodes are all of them.
   */
  private static NodePattern pronounBias() {
    NodePattern noWh = NodePattern.N.noDependents(Questions.whPhrase);
    NodePattern noCondition = NodePattern.N.noDependents("mark", NodePattern.N.form("if|when"));
    // Describes a nominative subject of a complement clause whose governing verb has an
    // everyone-type subject, as in "everyone thinks he is right", when no wh-phrase and no if/when
    // marker appear; such nominatives are not candidates.
    NodePattern unboundEveryOne = NodePattern.N.withHead("nsubj.*", noWh.withHead("ccomp", noCondition.withDependent("nsubj.*", EnglishTreePatterns.someAnyEveryNoAnimate)));

    NodePattern pattern =
        NodePattern.or(
            // narrowed down variant - doesn't exclude more false positive cases but needed to produce only one warning instead of several
            // also it produces confusing results for cases like "Not only than it would never hurt ME, but it would also bring him a lot of fun."
            nominativePronoun.andNot(CommonPatterns.lastToken).andNot(unboundEveryOne),
            possessivePronoun,
            accusativePronoun,
            reflexivePronoun)
            .andNot(neutralizedPronoun);
    // "one" is offered only for a nominative he/she when the configured English variant value
    // starts with GB.
    NodePattern suggestOne = nominativePronoun.and(EnglishParameters.VARIANT.withValue("GB.*"));
    return pattern.and((node, match) -> {
      // An earlier candidate means this node is already covered by the report anchored there.
      if (node.back().skip(1).anyMatch(pattern::matches)) return null;
      if (hasAnotherGenderInSentence(node)) {
        // already has gender-specific bias, may be legit
        return null;
      }

      // The anchor goes first and findBiasedPronouns keeps insertion order, so all.get(0) is the
      // earliest reported pronoun.
      List<Node> all = findBiasedPronouns(StreamEx.of(node).append(node.forward().skip(1).filter(pattern::matches)).toList());
      if (all.isEmpty()) return null;

      Node first = all.get(0);
      // An earlier same-gender pronoun with no NN antecedent is taken to refer to a person known
      // from context, so nothing is reported.
      if (sentenceRefersToSameGenderPersonFromContext(first)) return null;

      // They-forms are withheld when a neutralized pair exists anywhere in the tree. Correctors
      // are added in a fixed order: they with themselves, she or he, he or she, then they with
      // themself, but only when a reflexive is among the pronouns.
      boolean suggestThey = first.tree().nodes().stream().noneMatch(neutralizedPronoun::matches);
      match = match.withCorrector(suggestThey ? toThey(all, "themselves") : null)
          .withCorrectors(List.of(toSheOrHe(all, true), toSheOrHe(all, false)))
          .withCorrector(suggestThey && all.stream().anyMatch(reflexivePronoun::matches)
              ? toThey(all, "themself") : null);
      // "one" replaces a single pronoun, so it is added only when that pronoun is the sole
      // reported one.
      if (all.size() == 1 && suggestOne.matches(first)) {
        match = match.withCorrector(NodeCorrector.replace(first, "one"));
      }
      return match.withReportedNodes(all);
    }).message(PRONOUN_MESSAGE);
  }

  /**
   * Scans only nodes before the pronoun, using the female pattern for a female pronoun and the
   * male pattern otherwise.
   */
  private static boolean sentenceRefersToSameGenderPersonFromContext(Node pronoun) {
    NodePattern sameGender = (femalePronoun.matches(pronoun) ? femalePronoun : malePronoun).andNot(neutralizedPronoun);
    return pronoun.back().skip(1).anyMatch(p -> sameGender.matches(p) && possibleAntecedents(p).stream().noneMatch(t -> t.hasPos("NN")));
  }

  /**
   * Targets may include other pronouns, because np accepts PRP. For example, if "his" targets "he"
   * and "he" targets "student", the closure gives "his" the targets he and student before pruning.
   */
  private static List<Node> findBiasedPronouns(List<Node> pronouns) {
    Map<Node, Set<Node>> pronounsToTargets =
        StreamEx.of(pronouns).mapToEntry(p -> possibleAntecedents(p)).toCustomMap(LinkedHashMap::new); // preserve order
    if (pronounsToTargets.isEmpty()) return List.of();

    // when a pronoun in one clause refers to a pronoun in another clause which is in turn linked to a noun in yet another clause
    addTransitiveTargets(pronounsToTargets);

    removeAllowedPronouns(pronounsToTargets);

    return new ArrayList<>(pronounsToTargets.keySet());
  }

  /**
   * Loops until no set grows: each pronoun's targets absorb the targets of any target that is
   * itself a key. Sets only grow and are bounded by the sentence's nodes, so the loop ends. Only
   * the values change, never the keys, so iterating entrySet while adding stays valid.
   */
  private static void addTransitiveTargets(Map<Node, Set<Node>> pronounsToTargets) {
    boolean changed;
    do {
      changed = false;
      for (Map.Entry<Node, Set<Node>> entry : pronounsToTargets.entrySet()) {
        Set<Node> toAdd = StreamEx.of(entry.getValue()).flatCollection(p -> pronounsToTargets.getOrDefault(p, Set.of())).toSet();
        if (entry.getValue().addAll(toAdd)) {
          changed = true;
        }
      }
    } while (changed);
  }

  /**
   * The first allowed set comes from isGenderedPronounAllowed on the closed targets. After that,
   * any pronoun whose targets contained an allowed pronoun also becomes allowed, so one allowed
   * link frees a whole chain. The keys left over are the biased pronouns.
   */
  private static void removeAllowedPronouns(Map<Node, Set<Node>> pronounsToTargets) {
    @SuppressWarnings("SuspiciousMethodCalls")
    Set<Node> allowedPronouns =
        EntryStream.of(pronounsToTargets).filterKeyValue(GenderBias::isGenderedPronounAllowed)
            .keys().toCollection(HashSet::new);
    boolean changed;
    do {
      // Pronouns found allowed in the previous pass are removed as keys before the next scan.
      pronounsToTargets.keySet().removeAll(allowedPronouns);
      changed = false;
      for (Map.Entry<Node, Set<Node>> entry : pronounsToTargets.entrySet()) {
        // removeAll reports a change only when something was removed, so a pass that removes
        // nothing ends the loop.
        if (entry.getValue().removeAll(allowedPronouns)) {
          allowedPronouns.add(entry.getKey());
          changed = true;
        }
      }
    } while (changed);
  }

  /**
   * Builds a single joined corrector. Reflexives get the given form, he/she go through
   * nominativeToThey, possessive his/her become "their", and any other form, such as object "her"
   * or "him", becomes "them".
   */
  private static NodeCorrector toThey(List<Node> pronouns, String reflexive) {
    return NodeCorrector.joinAll(pronouns.stream().map(pr -> reflexivePronoun.matches(pr)
        ? NodeCorrector.replace(pr, reflexive)
        : pr.hasForm("s?he") ? nominativeToThey(pr) : NodeCorrector.replace(pr, possessivePronoun.matches(pr) ? "their" : "them")).toList());
  }

  /**
   * For a subject pronoun, AgreementSet is asked for plural forms of the head's finite verb, so
   * "he gets" becomes "they get". Alternative verb fixes are combined with or and joined to the
   * pronoun change. A null or empty result leaves the bare "they".
   */
  private static NodeCorrector nominativeToThey(Node node) {
    NodeCorrector they = NodeCorrector.replace(node, "they");
    if (node.hasHeadRelation("nsubj.*")) {
      Node head = Objects.requireNonNull(node.head());
      List<NodeCorrector> changeVerb = new AgreementSet(node, Number.plural).changeVerbNumber(EnglishTreePatterns.findFiniteVerb(head), false);
      if (changeVerb != null && !changeVerb.isEmpty()) {
        return they.join(StreamEx.of(changeVerb).reduce(NodeCorrector::or).orElseThrow());
      }
    }
    return they;
  }

  private static NodeCorrector toSheOrHe(List<Node> pronouns, boolean startWithShe) {
    return NodeCorrector.joinAll(IntStreamEx.ofIndices(pronouns).mapToObj(i -> {
      Node pr = pronouns.get(i);
      // The order alternates by index parity. With startWithShe true, index 0 is she-first, index
      // 1 he-first and index 2 she-first again; false swaps every one.
      boolean she = (i % 2 == 0) == startWithShe;
      if (reflexivePronoun.matches(pr)) {
        return NodeCorrector.replace(pr, she ? "herself or himself" : "himself or herself");
      } else if (pr.hasForm("s?he")) {
        return NodeCorrector.replace(pr, she ? "she or he" : "he or she");
      } else if (possessivePronoun.matches(pr)) {
        return NodeCorrector.replace(pr, she ? "her or his" : "his or her");
      } else {
        return NodeCorrector.replace(pr, she ? "her or him" : "him or her");
      }
    }).toList());
  }

  private static boolean sentenceAlreadyHasGenderNeutrality(Node pronoun) {
    return pronoun.tree().nodes().stream().anyMatch(neutralizedPronoun::matches);
  }

  /**
   * There are four alternatives: phrase-list entries, "like a man", "man-made", and the verbs
   * father, mother and man. The trailing exclusions apply to all of them, dropping matches tied to
   * named people, inside quotes, or capitalized mid-sentence.
   */
  private static NodePattern useGenderNeutralMultiWordExpressions() {
    //noinspection ConstantConditions
    Map<String, List<PhraseReplacement>> entries = PhraseReplacement.parseLines(WordSet.loadLines("en/words/gendered_expressions.txt"));
    Set<String> keys = entries.keySet();
    // Lemma or form must be a key of the list. Form lookup is then tried before lemma lookup, and
    // the first entry found drives replaceNominalPhrase. If neither lookup finds one, the result
    // is null.
    NodePattern fromFile = NodePattern.or(NodePattern.N.lemma(keys), NodePattern.N.form(keys)).and((node, match) -> {
      for (PhraseReplacement.MatchStrategy strategy : List.of(PhraseReplacement.MatchStrategy.Form, PhraseReplacement.MatchStrategy.Lemma)) {
        PhraseReplacement phrase = strategy.findRule(node, entries);
        if (phrase != null) {
          return EnglishTreePatterns.replaceNominalPhrase(node, match, phrase, strategy);
        }
      }
      return null;
    });

    // A VB.* node counts as a verb unless it is VB or VBP with no subject, object or oblique.
    // Copular heads never count.
    NodePattern definitelyVerb = NodePattern.N.pos("VB.*").andOr(
        NodePattern.N.noPos("VBP?"),
        NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|obj|obl")
    ).noDependents("cop");
    NodePattern man = NodePattern.N.lemma("man");
    NodePattern woman = NodePattern.N.lemma("woman");
    // Man when woman is also in the sentence, or the reverse; a gendered term attached as amod to
    // such a word is skipped.
    NodePattern manWomanTogether = NodePattern.or(man.inSentenceWith(woman), woman.inSentenceWith(man));
    NodePattern knownSubj = CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.form("I|you|s?he").markAs("PronSubj")));
    // Skips terms predicated of an I, you, he or she subject, directly, through up to two xcomp
    // levels, or as the object of an xcomp. A -man form that is not -woman with subject "she" is
    // still reported.
    NodePattern aboutSomeoneWithKnownGender = NodePattern.or(
        CommonPatterns.possiblySkipUp("xcomp", CommonPatterns.possiblySkipUp("xcomp", knownSubj)),
        NodePattern.N.withHead("obj", NodePattern.N.withHead("xcomp", knownSubj))
    ).andNot(
        NodePattern.N.form(".+man").noForm(".+woman").and(NodePattern.markedNodeMatches("PronSubj", NodePattern.N.form("she"))));

    // "like a man" is anchored on "man" and replaced with its two preceding tokens: by adverbs
    // when attached as obl to a verb other than look, by adjectives when it is a copular
    // predicate. For man-made, "made" is the anchor and the replacement spans from the marked
    // "man".
    return NodePattern.or(
        fromFile.andNot(NodePattern.N.form("postman").and(CommonPatterns.capitalized))
            .andNot(NodePattern.N.withHead("amod", manWomanTogether))
            .andNot(NodePattern.N.inFormSequence(1, "on", "average"))
            // to not suggest postpersons in case of woman and postman, etc. in the same sentence; to efficient and generalizable for short sentences like "She is a man"
            .andNot(aboutSomeoneWithKnownGender)
        ,

        NodePattern.N.inFormSequence(2, "like", "a", "man")
            .andOr(
                NodePattern.N.withHead("obl", NodePattern.N.noLemma("look"))
                    .correct(NodeCorrector.replaceNodes(
                        NodePointer.neighbor(-2), NodePointer.anchor(), "resolutely", "bravely")),
                NodePattern.N.withDependent("cop")
                    .correct(NodeCorrector.replaceNodes(
                        NodePointer.neighbor(-2), NodePointer.anchor(), "resolute", "brave"))
            ),

        NodePattern.N.form("made")
            .and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("man").markAs("Man")))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Man"), NodePointer.anchor(), "artificial", "handmade", "hand-built",
                "synthetic", "manufactured", "fabricated", "constructed")),

        definitelyVerb.andOr(
            NodePattern.N.lemma("father").correct(EnglishTreePatterns.changeVerbLemma("beget"))
                .correct(EnglishTreePatterns.changeVerbLemma("create"))
                .correct(EnglishTreePatterns.changeVerbLemma("foster"))
                .correct(EnglishTreePatterns.changeVerbLemma("sire")),
            NodePattern.N.lemma("mother").correct(EnglishTreePatterns.changeVerbLemma("care").join(NodeCorrector.insertAfter(" for")))
                .correct(EnglishTreePatterns.changeVerbLemma("nurture")),
            man.correct(EnglishTreePatterns.changeVerbLemma("staff"))
                .correct(EnglishTreePatterns.changeVerbLemma("run"))
                .correct(EnglishTreePatterns.changeVerbLemma("operate"))
        )
    ).andNot(NodePattern.N.withHead(NodePattern.or(person, NodePattern.N.withDependent("<unk>"))))
        .andNot(NodePattern.N.withHead("xcomp|compound", NodePattern.N.withHead(CommonPatterns.skipUp("acl:relcl", person))))
        .andNot(NodePattern.N.withDependent(".*", CommonPatterns.skipForward(NodePattern.N.withHeadRelation("appos"),
            CommonPatterns.skipForward(CommonPatterns.dot.after(CommonPatterns.capitalized), person))))
        .andNot(NodePattern.N.withDependent("appos", person))
        .andNot(CommonPatterns.possiblyConj(NodePattern.N.withDependent("cop").withDependent("nsubj", person)))
        .andNot(NodePattern.N.inLocalTree().directlyBefore(NodePattern.or(person, NodePattern.N.noPos().noLabel("LOCATION"))))
        .andNot(NodePattern.N.withHead("xcomp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", person)))
        .andNot(NodePattern.N.lemma(".+man").and(n -> n.back().anyMatch(NodePattern.N.lemma("he|his")::matches)))
        .andNot(CommonPatterns.insideQuotes)
        // "USB-C connector" can intentionally refer to a male connector
        .andNot(CommonPatterns.capitalizedMiddle)
        .message(NOUN_MESSAGE);
  }


  /**
   * Flags miss or mrs with an optional dot, not tagged as a verb, directly before a PERSON entity
   * whose form is not in the excluded list.
   */
  private static NodePattern useNeutralHonorific() {
    NodePattern femPerson = NodePattern.N.label("PERSON").noForm("Hudson|Dalloway|Dursley|Monique|Marple|Maisel|Denvers");
    // When a separate dot node sits between the honorific and the name, the replacement leaves the
    // dot out ("Ms", "Mx") because the existing dot remains.
    return femaleHonorific
        .andOr(
            NodePattern.N.directlyBefore(femPerson).correct(NodeCorrector.replace("Ms.", "Mx.")),
            NodePattern.N.directlyBefore(CommonPatterns.dot.directlyBefore(femPerson)).correct(NodeCorrector.replace("Ms", "Mx"))
        ).message(HONORIFIC_MESSAGE);
  }

  /**
   * These patterns are read only inside methods, which run after class initialization, so
   * declaring them this late is fine.
   */
  private static final NodePattern np = NodePattern.N.pos("NN.*|PRP");
  /**
   * A named person is a PERSON entity, possibly reached through flat dependents, or a proper noun
   * not labeled LOCATION.
   */
  private static final NodePattern person =
      NodePattern.or(
          CommonPatterns.possiblySkipDown("flat", NodePattern.N.label("PERSON")),
          NodePattern.N.pos("NNP").noLabel("LOCATION")
      );

  private static final NodePattern nominativePronoun = NodePattern.N.form("s?he");
  /**
   * "her" counts as possessive only under nmod:poss; otherwise accusativePronoun can take it as an
   * object, oblique or nominal modifier.
   */
  private static final NodePattern possessivePronoun = NodePattern.N.form("his|her").withHeadRelation("nmod:poss");
  private static final NodePattern accusativePronoun = NodePattern.N.form("him|her").withHeadRelation("i?obj|obl|nmod"); // nsubj is not accusative
  static final NodePattern femaleHonorific = NodePattern.N.form("(miss|mrs)\\.?").noPos("VB.*");
  /**
   * A to-infinitive verb does not end the binding domain, so its clause is treated as part of the
   * enclosing one.
   */
  private static final NodePattern bindingDomainBorder = EnglishTreePatterns.clause.andNot(NodePattern.N.pos("VB").withDependent("mark", NodePattern.N.form("to")));

  /**
   * Collects candidate antecedents by visiting the nodes of hierarchy(). Reflexives and
   * possessives search from the first visited node. Other pronouns search only after a
   * bindingDomainBorder node has been visited, and that border node is not searched itself, so
   * nouns of the pronoun's own clause are left out. Adverbial clauses attached to any visited node
   * are searched whenever they precede the pronoun.
   */
  private static Set<Node> possibleAntecedents(Node pronoun) {
    Set<Node> result = new LinkedHashSet<>();
    String prevHead = null;
    boolean allowReferents = reflexivePronoun.matches(pronoun) || pronoun.hasHeadRelation("nmod:poss");
    for (Node each : pronoun.hierarchy().toList()) {
      if (allowReferents) {
        // Forward references are allowed when the previously visited node hangs here as an advcl.
        // A pronoun in a leading adverbial clause can then take a later noun, and even itself.
        result.addAll(possibleAntecedents(pronoun, each, "advcl".equals(prevHead)));
      }

      List<Node> advClauses = each.findDependents("advcl");
      for (Node advcl : advClauses) {
        if (advcl.isBefore(pronoun)) {
          result.addAll(possibleAntecedents(pronoun, advcl, false));
        }
      }

      // This is checked after searching, so the border node's own dependents are not searched for
      // a non-reflexive pronoun.
      if (bindingDomainBorder.matches(each)) {
        allowReferents = true;
      }

      prevHead = each.headRelation();
    }
    return result;
  }

  /**
   * Adds dependents with a noun tag or PRP that precede the pronoun. With allowForwardRef, any
   * position is accepted, including the pronoun itself. For a subject noun, the preceding nouns of
   * its relative clause, and of relative clauses under its nmod dependents, are added with no
   * forward references.
   */
  private static List<Node> possibleAntecedents(Node pronoun, Node clause, boolean allowForwardRef) {
    List<Node> list = new ArrayList<>();
    for (Node dep : clause.allDependents()) {
      if (!dep.isBefore(pronoun) && !allowForwardRef) continue;
      if (np.matches(dep)) {
        list.add(dep);
        if (dep.headRelation().startsWith("nsubj")) {
          list.addAll(relclAntecedents(pronoun, dep));
          for (Node nmod : dep.findDependents("nmod")) {
            // "This is a quote from Aristotle, from whose works people received knowledge of the Ancient Greeks"
            list.addAll(relclAntecedents(pronoun, nmod));
          }
        }
      }
    }
    return list;
  }

  private static List<Node> relclAntecedents(Node pronoun, Node dep) {
    // Only one acl:relcl dependent is followed; when findSingleDependent yields null, nothing is
    // added.
    Node relcl = dep.findSingleDependent("acl:relcl");
    return relcl == null ? List.of() : possibleAntecedents(pronoun, relcl, false);
  }
}
