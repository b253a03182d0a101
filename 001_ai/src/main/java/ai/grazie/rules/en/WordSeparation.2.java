package ai.grazie.rules.en;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

class WordSeparation {
  /**
   * Joins the anchor and the next two tokens with hyphens and replaces that whole span, e.g.
   * "ready to use" becomes "ready-to-use". It reads neighbors 1 and 2 directly, so it must only be
   * combined after checks that require those tokens, as tailModifiedAdjective does.
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    return match.withCorrector(
      NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });

  /**
   * A base verb that may start a command, unless the first word of its phrase is a nominal
   * subject.
   */
  private static final NodePattern couldBeImperative =
    EnglishTreePatterns.possiblyImperativeVB.andNot(CommonPatterns.firstWord.inPhrase(NodePattern.N.withHeadRelation("nsubj.*")));

  /**
   * Matches closed-up phrasal verbs with an optional plural "s": "set up" becomes the alternative
   * "setup", which matches "setup" and "setups".
   */
  static final NodePattern phrasalVerbAsNoun = NodePattern.N.form("(" + StreamEx.of(WordSeparation.phrasalVerbs).map(s -> s.replace(" ", "")).joining("|") + ")s?");

  /**
   * Maps each particle to the verb lemmas it forms phrasal verbs with. Its keys also build the
   * particle regex in phrasalVerbNounConfusion.
   */
  private static final Map<String, Set<String>> particle2PhrasalVerb = verbsByParticle();

  static final NodePattern spacedPhrasalVerbParticle = spacedPhrasalVerbParticle();

  /**
   * A base-form verb directly before "you" in a modifier or object relation, excluding words that
   * could be nouns and hashtags. thankYou uses it.
   */
  private static final NodePattern vbYou =
    NodePattern.N.pos("VB").withHeadRelation("compound|i?obj|obl|amod").directlyBefore(NodePattern.N.form("you")).noPotentialPos("NN.*").andNot(CommonPatterns.hashtag);

  /**
   * The anchor is "called" (index 1), so hyphenating with the previous token gives "so-called".
   */
  static final NodePattern soCalled = NodePattern.N.inFormSequence(1, "so", "called");

  /**
   * Phrasal verbs written as one word in a verbal position, and spaced phrasal verbs used as nouns.
   */
  private static NodePattern phrasalVerbNounConfusion() {
    // Noun-like slots: a subject, object or modifier that has a determiner, possessive, number or
    // adjective; a lowercase compound not after a quote; or a copula complement not introduced by
    // "to".
    NodePattern nominalPosition = NodePattern.or(
      NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|ccomp|xcomp|advcl")
        .andOr(
          NodePattern.N.withDependent("nmod:poss|nummod|amod|case"),
          CommonPatterns.possiblySkipDown("compound", NodePattern.N.withDependent("det"))
        ).andNot(NodePattern.N.withHead("obj", NodePattern.N.lemma("have")).withDependent("nmod:poss", NodePattern.N.form("her"))),
      EnglishTreePatterns.compound.andNot(CommonPatterns.capitalized).andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations)),
      NodePattern.N.withDependent("cop")
        .noDependents("mark", NodePattern.N.form("to").beforeHead())
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj").pos("VB."))));
    // Slots where only a verb fits. Anything also matching nominalPosition is removed, so
    // ambiguous cases are not reported.
    NodePattern immediateVerbalPosition = NodePattern.or(
      NodePattern.N
        .withDependent("aux.*").andNot(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.withHead("case", NodePattern.N.pos("NN.*")))),
      EnglishTreePatterns.rootAfterPlease,
      NodePattern.N.withHeadRelation("ccomp"),
      NodePattern.N.withHeadRelation("xcomp").andNot(NodePattern.N.form("plugin").inLocalTree()),
      NodePattern.N.withHeadRelation("advcl|csubj").withDependent("mark", NodePattern.N.form("to")),
      NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.pos("PRP|WP")).inCloudTree(),
      NodePattern.N.withDependent("obj", NodePattern.N.noPos("IN")).andNot(NodePattern.ROOT.inLocalTree()).andNot(NodePattern.N.pos("VBN").withHeadRelation("amod"))
    ).andNot(NodePattern.N.form(".+in").directlyAfter(NodePattern.N.lemma("be").pos("VB[ZPD]")))
      .noDependents("obj", NodePattern.N.directlyAfterHead().potentialPos("VB.*"))
      .noDependents("compound")
      .andNot(nominalPosition);
    // Adds the later conjuncts of a coordination whose first verb is in a verbal slot. The
    // conjunct must have its own object, subject or oblique.
    NodePattern verbalPosition = NodePattern.or(immediateVerbalPosition,
      CommonPatterns.lastChildPhrase.inCloudTree().markAs("Start")
        .withHead("conj", CommonPatterns.skipUp("obj", immediateVerbalPosition))
        .withDependent("i?obj|nsubj.*|obl", NodePattern.N.noPos("IN"))
        .andNot(nominalPosition)
    );
    // Alternation of all particles, e.g. "up|out". In the regex below, "setups" becomes "sets up":
    // the stem, then the plural "s", then a space and the particle.
    String particles = String.join("|", particle2PhrasalVerb.keySet());
    NodePattern signThatIsUp = NodePattern.N.inFormSequence(1, "sign", "up").andOr(
      NodePattern.N.withDependent("case", NodePattern.N.form("with(out)?")),
      NodePattern.N.withHead("obj", NodePattern.N.lemma("have")));

    // Three branches: a closed-up phrasal verb in a verbal slot gets split; a hyphenated one in a
    // verbal slot gets the hyphen replaced by a space; and a spaced one used as a noun gets joined
    // or hyphenated. For "clean up" and "make up", joining is offered outside GB variants and
    // hyphenating outside US and CA. Other variants get both. Quotes on either side suppress the
    // report.
    return NodePattern.or(
      phrasalVerbAsNoun
        .and(verbalPosition)
        .message("Phrasal verbs are spelled with a space")
        .correct(NodeCorrector.regexReplace("(.+)(" + particles + ")(s?)", "$1$3 $2")),
      CommonPatterns.noSpaceHyphen.directlyBefore(NodePattern.N.form(particles).markAs("Particle"))
        .directlyAfter(NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n, n.neighbor(2).lowForm())))
        .reportEverythingTouched()
        .directlyAfter(verbalPosition)
        .andNot(NodePattern.N.inFormSequence(2, "to", "check", "-", "in"))
        .message("Verbs with '$Particle' are spelled with a space")
        .correct(NodeCorrector.replace(" ")),
      spacedPhrasalVerbParticle
        .andNot(CommonPatterns.capitalizedMiddle)
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.capitalizedMiddle))
        .andOr(
          NodePattern.markedNodeMatches("Verb", NodePattern.N.beforeHead().withHead(
            "compound|amod", NodePattern.N.noDependents("compound", NodePattern.N.after("Verb")).andNot(
              NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Verb")).withDependent("amod", NodePattern.N.form("few").before("Verb"))))
            .andNot(NodePattern.N.directlyBeforeHead().withHead("compound", NodePattern.N.withHead("compound:prt", NodePattern.N.pos("VB.?"))))
            // exclude cases where dobj can precede particle in phrasal verbs or not belong to the verb
            .noDependents("i?obj|obl")),
          NodePattern.N.directlyAfterHead().withHead("nmod|advmod|amod|compound(:prt)?", nominalPosition),
          NodePattern.N.directlyAfterHead().withHeadRelation("flat|goeswith").andNot(CommonPatterns.capitalized),
          hardcodedPhrasalParticle,
          NodePattern.N.beforeHead().withHead("case", NodePattern.N.withHead("nmod", NodePattern.N.alreadyMarkedAs("Verb").noPos("NN.*")))
        ).andNot(NodePattern.markedNodeMatches("Verb", CommonPatterns.capitalizedMiddle))
        .andNot(signThatIsUp)
        // exclude clear verbs regardless of POS
        .andNot(NodePattern.N.inFormSequence(1, "call", "back"))
        .message("Phrasal verbs used as nouns are spelled with a hyphen or as a single word").andOr(
        NodePattern.N.inFormSequence(1, "flash", "backs?").and(concatWithPrev),
        NodePattern.N.inFormSequence(1, "take", "aways?").and(concatWithPrev),
        NodePattern.N.inFormSequence(1, "feed", "backs?").and(concatWithPrev),
        NodePattern.N.inFormSequence(1, "look", "outs?").and(concatWithPrev),
        NodePattern.N.inFormSequence(1, "make", "overs?").and(concatWithPrev),
        NodePattern.N.inFormSequence(1, "clean|make", "ups?").andOptionally(NodePattern.not(EnglishParameters.VARIANT.withValue("GB.*")).and(concatWithPrev))
          .andOptionally(NodePattern.not(EnglishParameters.VARIANT.withValue("US|CA")).and(hyphenateWithPrev)),

        concatWithPrev.and(hyphenateWithPrev)))
        .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
        .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations));
  }

  /**
   * Returns false for a particle with no known verbs. Any lemma reading from context-free tagging
   * counts, so the check does not depend on the part of speech picked for this sentence.
   */
  private static boolean hasCompatiblePhrasalVerbLemma(Node verb, String particle) {
    Set<String> compatible = particle2PhrasalVerb.get(particle);
    if (compatible == null) {
      return false;
    }

    return verb.tagIndependently().lemmaReadings().stream().anyMatch(compatible::contains);
  }

  /**
   * "ready to use tool" becomes "ready-to-use tool". It requires a base verb after "to", then a
   * plural or singular noun that can't be a verb, and no dependents before the head.
   */
  private static NodePattern tailModifiedAdjective() {
    return NodePattern.N.inFormSequence(0, "ready", "to")
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|xcomp|amod",
        NodePattern.not(NodePattern.N.lemma("have").withDependent("obj"))
          .andNot(NodePattern.N.withHeadRelation("obj")))
      .withNeighbor(2, NodePattern.N.pos("VB").markAs("Verb"))
      .withNeighbor(3, NodePattern.N.pos("NNS?").noPotentialPos("VB"))
      .noDependents(".*", NodePattern.N.beforeHead())
      .and(hyphenateWith2Next)
      .message("Compound adjectives are usually written with a hyphen");
  }

  /**
   * Words wrongly closed up. "highdemand" becomes "high demand" and "hotdogs" becomes "hot dogs".
   * Each regex correction only changes a form containing its own text.
   */
  private static NodePattern missingSpace() {
    return NodePattern.or(
      NodePattern.N.form("everyday")
        .withHead("advmod|obl:tmod", NodePattern.or(
          NodePattern.N.noPos("NN.*").noHeadRelation("amod"),
          NodePattern.N.withHeadRelation("xcomp")
        ))
        .and(EnglishTreePatterns.typoReplacement("every day")),
      NodePattern.N.form("macos")
        .directlyBefore(NodePattern.N.form("x").markAs("X"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("X"), "Mac OS X"))
        .message("Did you mean Mac OS X?"),
      NodePattern.or(
        NodePattern.N.form("hotdogs?|(high|low)demands?|audioguides?").and(nounNotAdj)
          .correct(NodeCorrector.regexReplace("hotdog", "hot dog"))
          .correct(NodeCorrector.regexReplace("demand", " demand"))
          .correct(NodeCorrector.regexReplace("audioguide", "audio guide")),
        CommonPatterns.HYPHEN_NODE
          .andOr(
            NodePattern.N.inFormSequence(1, "hot", "-", "dogs?"),
            NodePattern.N.inFormSequence(1, "audio", "-", "guides?"),
            NodePattern.N.inFormSequence(1, "high|low", "-").inCloudTree()
              .directlyBefore(NodePattern.N.pos("NN.*").noPos("JJ|VBG").noForm("risers?|code"))
              // heavy-handed: check only whether hyphenated noun is in dictionary
              .and((node) -> !node.tree().treeSupport()
                .tagToken(node.neighbor(-1).lowForm() + "-" + node.neighbor(1).lowForm()).hasPos("NN.*")))
          .directlyBefore(nounNotAdj)
          .reportEverythingTouched()
          .correct(NodeCorrector.replace(" ")))
        .message("This word as a noun is spelled with a space"),
      // "thereto"/"hereto" directly before a verb: "there to"/"here to"
      NodePattern.N.form("t?hereto")
        .directlyBefore(NodePattern.N.potentialPos("VBP?").markAs("Verb"))
        .correct(NodeCorrector.regexReplace("(t?here)to", "$1 to"))
        .message("Did you mean 'to $Verb'?")
    );
  }

  /**
   * Two-word verbs such as "double check" or "peer review". The listed pairs only count in a
   * clause or verbal complement, and not when the verb has a copula. Both a hyphenated and a
   * joined form are offered.
   */
  private static NodePattern modifiedVerb() {
    return NodePattern.or(
      NodePattern.N.lemma("click|tap|press")
        .directlyAfter(NodePattern.N.form("left|right|mouse|double|single|middle")
          .withHeadRelation("advmod|xcomp|compound|obl:npmod")),
      NodePattern.N.lemma("check")
        .directlyAfter(NodePattern.N.lemma("double|fact")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("solve")
        .directlyAfter(NodePattern.N.lemma("problem")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("feed")
        .directlyAfter(NodePattern.N.lemma("force")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("launch|land")
        .directlyAfter(NodePattern.N.form("soft")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("review")
        .directlyAfter(NodePattern.N.form("peer")
          .withHeadRelation("advmod|compound|xcomp|root|obl:npmod")),
      NodePattern.N.lemma("arm")
        .directlyAfter(NodePattern.N.form("strong")
          .withHeadRelation("advmod|xcomp|amod|root|obl:npmod|compound")),
      NodePattern.N.lemma("build|make")
        .directlyAfter(NodePattern.N.form("custom")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("start")
        .directlyAfter(NodePattern.N.form("jump")
          .andOr(NodePattern.N.withHeadRelation("advmod|obl:npmod|compound"),
            NodePattern.N.withDependent("advcl", NodePattern.N.directlyAfterHead()))),
      NodePattern.N.lemma("shame")
        .directlyAfter(NodePattern.N.form("slut")
          .withHeadRelation("advmod|aux|nsubj|compound|obl:npmod"))
        .andNot(NodePattern.N.inFormSequence(0, "shame", "on", "you")),
      NodePattern.N.lemma("treat")
        .directlyAfter(NodePattern.N.form("ill")
          .withHeadRelation("advmod|compound|obl:npmod")),
      NodePattern.N.lemma("skate")
        .directlyAfter(NodePattern.N.form("roller")
          .withHeadRelation("advmod|obl:npmod|xcomp|compound|aux|nsubj")),
      NodePattern.N.lemma("trip(ping)?")
        .directlyAfter(NodePattern.N.form("guilt"))
        .andOr(NodePattern.N.pos("VB.?").noPos("NN"),
          NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead())),
      NodePattern.N.lemma("light")
        .directlyAfter(NodePattern.N.form("green")
          .withHeadRelation("advmod|xcomp|compound|obl:npmod")),
      NodePattern.N.withDependent("advmod|compound|obl:npmod",
        NodePattern.N.directlyBeforeHead().form("cross")),
      NodePattern.N.lemma("chain")
        .withDependent(".*", NodePattern.N.form("daisy")
          .directlyBeforeHead()),
      NodePattern.N.lemma("trade|trading")
        .directlyAfter(NodePattern.N.form("day")
          .withHeadRelation("advmod|xcomp|compound|nsubj|obl:npmod"))
    ).andOr(EnglishTreePatterns.clause, // the compound verb must be in a verbal position
      NodePattern.N.withHead(EnglishTreePatterns.clause).directlyAfterHead(),
      NodePattern.N.withHeadRelation("xcomp").withNeighbor(-2, NodePattern.or(
        NodePattern.N.form("to"),
        NodePattern.N.inFormSequence(1, "let", "['u]s")
      )),
      NodePattern.N.potentialPos("VBG").withHeadRelation("acl").withDependent("compound", NodePattern.N.directlyBeforeHead())
    )
      .andNot(NodePattern.N.potentialPos("VBP?").withDependent("cop"))
      .and(hyphenateWithPrev)
      .and(concatWithPrev)
      .message("Compound verbs are usually spelled with a hyphen");
  }

  /**
   * "fund raise" becomes "fundraise" or "fund-raise", either when "raise" may be a verb right
   * after a modifier "fund", or when it is the object of a clause headed by "fund".
   */
  private static NodePattern fundRaise() {
    return NodePattern.N.lemma("raise").andOr(
      NodePattern.N.potentialPos("VB.?").directlyAfter(NodePattern.N.form("fund").withHeadRelation("advmod|compound")),
      NodePattern.N.withHeadRelation("obj").directlyAfter(EnglishTreePatterns.clause.form("fund"))
    ).and(concatWithPrev).and(hyphenateWithPrev)
      .message("'fund$_' is usually written together or with a hyphen");
  }

  /**
   * The quoted correction always capitalizes both words: "thank you" becomes "“Thank You”". The
   * hyphenated form comes from the node marked "You". Quotes around the pair suppress the report.
   */
  private static NodePattern thankYou() {
    return vbYou.reportEverythingTouched().directlyBefore(hyphenateWithPrev.markAs("You"))
      .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
      .andNot(NodePattern.markedNodeMatches("You", NodePattern.N.directlyBefore(EnglishTreePatterns.quotations)))
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("You"),
        m -> List.of("“" + StringTools.uppercaseFirstChar(m.anchor().lowForm()) + " You”")))
      .message("If '$_ $You' is used as an adjective or a noun, a hyphen or quotes should be added");
  }

  /**
   * Words with a particle used as modifiers or nouns. The generic branch fires only when the
   * preceding word is a verb lemma known for that particle, or for a few listed pairs. It is
   * skipped before a quote or another preposition.
   */
  private static NodePattern wordWithParticle() {
    return NodePattern.or(
      headsUp(),
      NodePattern.N.pos("IN").directlyAfterHead().withHead("compound(:prt)?|case", NodePattern.N
        .pos("NN|VBN|JJ").withHeadRelation("amod|compound|acl").beforeHead().andNot(CommonPatterns.capitalizedMiddle)
        .andNot(couldBeImperative))
        // check a clear phrasal verb usage
        .andOr(
          NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n.neighbor(-1), n.lowForm())),
          NodePattern.N.inFormSequence(1, "drive", "through|thru"),
          NodePattern.N.inFormSequence(1, "built", "in"),
          NodePattern.N.inFormSequence(1, "knock", "on")
        )
        .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("IN")))
        .and(hyphenateWithPrev)
        .and(concatWithPrev)
        .message("This word is usually spelled with a hyphen"),
      NodePattern.N.inFormSequence(1, "drop", "in")
        .andOr(
          NodePattern.N.directlyBeforeHead().withHead("case", NodePattern.N.pos("NN").noForm("share|percentage|number"))
            .withNeighbor(-2, NodePattern.N.withHeadRelation("det")),
          NodePattern.N.withHead("compound", EnglishTreePatterns.compound).directlyAfterHead()
            // excludes "drop-in share of copper plummeted to YY percent in 2012"
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("share")))
        ).and(hyphenateWithPrev)
        .message("'drop-in' adjective is usually spelled with a hyphen"),
      NodePattern.N.inFormSequence(1, "run", "on")
        .directlyBeforeHead().withHead("case", NodePattern.N.pos("NNS?"))
        .withNeighbor(-2, NodePattern.N.withHeadRelation("det|nmod:poss"))
        .and(hyphenateWithPrev)
        .message("'run-on' adjective is usually spelled with a hyphen"),
      NodePattern.N.inFormSequence(1, "laid", "back")
        .withHeadRelation("advmod")
        .directlyAfterHead()
        .and(hyphenateWithPrev)
        .message("'laid-back' (relaxed) is spelled with a hyphen"),
      NodePattern.N.inFormSequence(1, "runners?", "ups?")
        .andOr(
          NodePattern.N.withHeadRelation("compound:prt"),
          NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
          NodePattern.N.withHead("advmod", NodePattern.N.pos("NNS")).directlyAfterHead()
        ).message("'runner-up' is spelled with a hyphen")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "knees", "ups?")
        .andOr(
          NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
          // the knees-up teacher gives ..
          NodePattern.N.withNeighbor(-2, NodePattern.N.withHeadRelation("det"))
        )
        .message("'knees-up' (party) is spelled with a hyphen")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "one", "offs?")
        .directlyAfter(EnglishTreePatterns.compound)
        .message("'one-off' is spelled with a hyphen")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "on|off", "ramps?")
        .withDependent("compound|case", NodePattern.N.beforeHead())
        .message("This word is usually spelled with a hyphen")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "off", "key")
        .withDependent("case", NodePattern.N.directlyBeforeHead()
          // exclude reference to a brand: Off Key Coffee
          .andNot(NodePattern.N.withPrevSibling(EnglishTreePatterns.compound))
        ).message("'off-key' adjective or adverb is spelled with a hyphen")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "do", "overs?")
        .withDependent("compound", NodePattern.N.directlyBeforeHead())
        .and(hyphenateWithPrev)
        .message("The noun 'do-over' is spelled with a hyphen")
    );
  }

  /**
   * Covers "heads up" and "head's up" with any apostrophe variant. The replaced range starts at
   * the node marked "Heads", so the apostrophe token is also replaced.
   */
  private static NodePattern headsUp() {
    return NodePattern.N.form("up").withHeadRelation("nmod").directlyAfter(
      NodePattern.or(
        NodePattern.N.form("heads").markAs("Heads"),
        NodePattern.N.form("['’`‘]s").directlyAfter(NodePattern.N.form("head").markAs("Heads"))
      )).reportRangeTo("Heads")
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Heads"), NodePointer.anchor(), "heads-up"))
      .message("Did you mean 'heads-up'?");
  }

  /**
   * "fold" is case-sensitive, so "Fold" is not matched. The preceding word must be a number
   * modifier with no dependents of its own, e.g. "three fold" becomes "threefold".
   */
  private static NodePattern nFold() {
    return NodePattern.N.formCaseSensitive("fold").includeIntoReport()
      .directlyAfter(
        CommonPatterns.letterWord.directlyBeforeHead().withHeadRelation("nummod").noDependents().includeIntoReport())
      .and(concatWithPrev)
      .message("Numbers with 'fold' are usually written as one word");
  }

  /**
   * The spaced form is reported only outside a root or parataxis relation. The closed-up
   * "socalled" is replaced directly unless it is capitalized mid-word.
   */
  private static NodePattern soCalled() {
    return NodePattern.or(
        soCalled
          .noHeadRelation("root|parataxis")
          .reportEverythingTouched()
          .and(hyphenateWithPrev),
        NodePattern.N.form("socalled")
          .andNot(CommonPatterns.capitalizedMiddle)
          .correct(NodeCorrector.replace("so-called")))
      .message("'so-called' adjective is usually spelled with a hyphen");
  }
}
