/*
 * Finds adverbs and adjectives used in each other's place in a dependency-parsed English sentence
 * and proposes the swapped form. rule() joins two pattern families: wrongAdverb flags -ly adverbs
 * (and "often", "mostly", "well") that stand where an adjective belongs, and wrongAdjective flags
 * adjectives attached to verbs, clauses or other adjectives. Both draw on the shared static
 * patterns at the top, and each calls the other through NodePattern.custom so that a word
 * coordinated with a word the other direction flags is not reported. Named marks such as "Adverb"
 * and "Adjective", set by markAs at the start of a chain, are referred to by later conditions like
 * after("Adverb"). Replacement forms come from adjToAdv and advToAdj and are kept only if the
 * tree's tagger gives them the expected part of speech.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Holds only static patterns and helpers; the rule is obtained through rule(), not by
 * instantiation.
 */
class AdverbAdjectiveConfusion {
  /**
   * A word tagged RB or UH that can't also be read as an adjective or verb, isn't a negation, and
   * doesn't fill a noun-like slot under its head. Both clauseAdjAdverb and wrongAdjective's conj
   * branch rely on it.
   */
  private static final NodePattern surelyAdverb = NodePattern.N
    .pos("RB|UH")
    .andNot(NodePattern.N.potentialPos("JJ.*|VB.*"))
    .andNot(EnglishTreePatterns.negation)
    .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");
  /**
   * Narrows surelyAdverb to -ly forms other than "only" and "likely". It also drops a first-child
   * phrase standing before its head as an advmod of a pre-head subject, and "nearly", "barely" or
   * "hardly" modifying a noun.
   */
  static final NodePattern clauseAdjAdverb = surelyAdverb.form(".*ly").noForm("only|likely")
    .andNot(CommonPatterns.firstChildPhrase.beforeHead().withHead("advmod", NodePattern.N.beforeHead().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")))
    .andNot(NodePattern.N.form("nearly|barely|hardly").withHead("advmod", NodePattern.N.pos("NN.*")));
  /**
   * True when the node isn't tagged NN or matches unlikelyToBeNoun; it is used to reject nouns
   * both in suggestAdjAnd and in the "advmod before head" branch.
   */
  private static final NodePattern probablyNonNoun = NodePattern.or(
    NodePattern.N.noPos("NN"),
    EnglishTreePatterns.unlikelyToBeNoun
  );
  /**
   * Matches a word followed directly by a probable non-noun that may be an adjective but isn't a
   * verb, and not preceded by "not". When it holds, wrongAdjective also offers inserting " and"
   * after the flagged word, turning two stacked adjectives into a coordination.
   */
  static final NodePattern suggestAdjAnd = NodePattern.N.directlyBefore(probablyNonNoun.potentialPos("JJ").noPos("VB.*"))
    .directlyAfter(NodePattern.not(NodePattern.N.lemma("not")));
  /**
   * Could be an adjective, can never be a preposition, adverb or gerund, and has no determiner or
   * possessive dependent, so a nominal use that takes a determiner is excluded.
   */
  private static final NodePattern surelyAdj = NodePattern.N.potentialPos("JJ").noPotentialPos("IN|RB.*|VBG").noDependents("det|nmod:poss");
  /**
   * Linking verbs whose complement is normally an adjective. An adverb attached to them is suspect
   * in wrongAdverb, while wrongAdjective exempts adjectives that follow them.
   */
  static final NodePattern adjRequiringVerbs = NodePattern.N.lemma("remain|seem|become|smell|sound|taste|stay|prove|feel|look");
  /**
   * Verbs after which a bare adjective is acceptable; wrongAdjective skips post-head adjectives
   * under these verbs just as it does under adjRequiringVerbs.
   */
  private static final NodePattern adjAllowingVerbs = NodePattern.N.lemma("make|come|grow|start|finish|test|get");
  /**
   * Noun-like dependent relations, as in surelyAdverb's exclusion list, except obl:tmod, so
   * temporal obliques don't count as a noun position.
   */
  private static final NodePattern nounPosition = NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").noHeadRelation("obl:tmod");
  /**
   * "all" used nominally, for example as a subject or object; both directions treat such a head as
   * a noun.
   */
  private static final NodePattern allNoun = NodePattern.N.form("all").and(nounPosition);

  /**
   * Builds the rule from both directions, so a match in either one is reported; capitalized words
   * inside the sentence and quoted words are never flagged.
   */
  static Rule.PatternRule rule() {
    // One message is shared by both directions and by both examples.
    String message = "An adverb possibly confused with an adjective";
    return new Rule.PatternRule(
      "Grammar.ADVERB_ADJECTIVE_CONFUSION",
      "Adverb/adjective confusion",
      "Adverbs modify verbs and sentences, while adjectives modify nouns.",
      "https://www.niu.edu/writingtutorial/grammar/adjective-or-adverb.shtml",
      NodePattern.or(wrongAdjective(), wrongAdverb()).andNot(CommonPatterns.capitalizedMiddle).andNot(CommonPatterns.quotedWord).message(message),
      new Example("Health issues can be <b>dramatically</b>.", message, "Health issues can be <b>dramatic</b>."),
      new Example("It <b>gradual</b> declined.", message, "It <b>gradually</b> declined.")
    );
  }

  /**
   * A head carrying a copula but tagged as none of the usual predicate classes (noun, adjective,
   * adverb, pronoun, wh-word, VBN or VBG); definitelyVerbalClause excludes such heads.
   */
  private static final NodePattern nonCopulaHead = NodePattern.N.withDependent("cop").anyPos().noPos("NN.*|JJ.*|RB.*|PRP.*|W.*|VB[NG]");

  /**
   * Returns four alternatives: -ly adverbs in an adjective context, "often" corrected to
   * "frequent", "mostly" before a copular participle corrected to "most", and "well" under a
   * linking verb corrected to "good".
   */
  private static NodePattern wrongAdverb() {
    // Used in noMatchUntil below, so the "amod before head" case fires only when no verb, noun,
    // adjective or quotation lies between the adverb and its noun head, as in "a dramatically
    // change".
    NodePattern advModifiable = NodePattern.N.pos("VB.*|NN.*|JJ.*");
    // Legitimate adverbs next to linking verbs: "remain indefinitely", "feel strongly/badly" when
    // the feel-clause has a ccomp or advcl, advmods of feel/stay/look that have an obl dependent,
    // and advmods of "looking" with a human-like subject.
    NodePattern allowAdverbWithLinkingVerb = NodePattern.or(
      NodePattern.N.form("indefinitely").withHead(NodePattern.N.lemma("remain")),
      NodePattern.N.form("strongly|badly")
        .withHead(NodePattern.N.form("feel"))
        .and(CommonPatterns.possiblySkipUp("advmod", NodePattern.N.withDependent("ccomp|advcl"))),
      NodePattern.N.withHead("advmod", NodePattern.or(
        NodePattern.N.lemma("feel|stay|look")
          .andOr(
            NodePattern.N.withDependent("obl"),
            NodePattern.markedNodeMatches("Adjective", NodePattern.N.form("well"))
          ),
        NodePattern.N.form("looking").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", Semantics.Animacy.humanLike.pattern)
      ))
    );

    // A predicate head whose copula doesn't directly follow an incomplete plural parenthesis.
    // Excluded are heads coordinated with an adverb-modified adjective, heads modified by "so",
    // heads directly before "than not" or an @-form, and clausal heads with a than/as/whether or
    // wh-adverb marker, which usually mean an elided copula.
    NodePattern copulaClause = NodePattern.N.withDependent("cop", NodePattern.not(NodePattern.N.directlyAfter(PunctuationRules.incompleteOptionalPluralParen)))
      .noDependents("conj", NodePattern.N.pos("JJ.*").withDependent("advmod")).noDependents("advmod", NodePattern.N.form("so"))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.inFormSequence(0, "than", "not"), NodePattern.N.form("@.+"))))
      .andNot(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|ccomp").withDependent("mark", NodePattern.or(NodePattern.N.form("than|as|whether"), NodePattern.N.pos("WRB"))).trace("elided copula head with adverb"))
      .andNot(CommonPatterns.possiblySkipDown("dep", NodePattern.N.withDependent("punct", EnglishTreePatterns.aposOrQuote)));
    // Marks the anchor as "Adverb" and then accepts any listed context: the adverb is itself the
    // copula's predicate ("can be dramatically"), or is coordinated with such a predicate (not via
    // ", but"), or is coordinated with a sure amod adjective that wrongAdjective doesn't flag, or
    // sits in one of the traced advmod/amod configurations. The andNot chain after it then removes
    // adverbs placed before a comma, before "no", "without" or a number, after a comma or hyphen,
    // and the like.
    NodePattern nonAdvContext = NodePattern.N.markAs("Adverb").andOr(
      copulaClause.trace("copulaClause"),
      NodePattern.N.withHead("conj", copulaClause.markAs("HeadCopula"))
        .withDependent("cc", NodePattern.not(NodePattern.N.inFormSequence(1, ",", "but")))
        .trace("copulaClause conj"),
      NodePattern.N.withHead("conj", surelyAdj.withHeadRelation("amod").andNot(NodePattern.custom(n -> wrongAdjective().matches(n))).noDependents("obl", NodePattern.N.after("Adverb"))).andNot(NodePattern.N.form("preferably").directlyBefore(NodePattern.N.withHeadRelation("case"))),
      //"the more probably ..."
      NodePattern.N.inFormSequence(2, "the", "more|less", "probably"),
      NodePattern.N.form("normally").withHead("advmod", NodePattern.N.pos("NN.*").andNot(NodePattern.N.pos("JJ.*|RB.*")).withDependent("cop", NodePattern.N.before("Adverb")).withDependent("case", NodePattern.N.after("Adverb"))).directlyAfter(NodePattern.N.withHeadRelation("advmod").noForm("very|also")),
      CommonPatterns.possiblyConj(NodePattern.or(
        NodePattern.N.beforeHead().
          withHead("amod",
            NodePattern.N.pos("NN.*")
              .noMatchUntil("Adverb", NodePattern.or(advModifiable, EnglishTreePatterns.quotations))
              .noHeadRelation("obl:npmod")
              .andNot(NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("/"))))
          ).andNot(CommonPatterns.firstChildPhrase.withHead(NodePattern.N.withHeadRelation("nsubj.*").beforeHead())).trace("adverb as amod before head"),
        //my belongings got more varied, became more fragile, and left over anything immaterial;
        NodePattern.N.withHead(NodePattern.N.markAs("Head"))
          .and(NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter("Head")))
          .withHead("advmod|xcomp",
            adjRequiringVerbs
              .noDependents("xcomp|obj", NodePattern.N.after("Adverb"))
              .noDependents("mark|advmod", NodePattern.N.form("how"))
              .andNot(NodePattern.N.withHead("advcl:relcl", NodePattern.N.form("how")))
          ).andNot(allowAdverbWithLinkingVerb)
          .andNot(NodePattern.N.withNextSibling(NodePattern.N.anyMatchUntil("Adverb", NodePattern.PUNCT))).trace("adverb with adj requiring head"),
        NodePattern.N.withHead("advmod", NodePattern.N.pos("VB").withDependent("mark", NodePattern.N.form("to").after("Adverb")).withDependent("nsubj", NodePattern.N.before("Adverb")).noHeadRelation("ccomp")).trace("advmod with base verb head"),
        //They are not only extraordinarily beautiful sighls, the city has some charming historical facts.
        NodePattern.N.withHead("advmod", NodePattern.N.lemma("be").before("Adverb").markAs("Verb").noDependents("xcomp|advcl").noDependents("advmod|expl", NodePattern.N.after("Adverb"))
          .noDependents("ccomp", NodePattern.or(NodePattern.N.withDependent(".*", Questions.whPhrase), NodePattern.N.withDependent("mark", NodePattern.N.form("to"))))
          .noDependents("mark", NodePattern.N.form("than|as|like")).noDependents("nsubj", NodePattern.N.after("Verb")).andNot(NodePattern.N.withHead("advcl:relcl", Questions.whWord)))
          .andNot(CommonPatterns.beforeSkipping(CommonPatterns.comma, NodePattern.N.form("that"))).trace("advmod with be as head"),
        NodePattern.N.withHead("advmod", NodePattern.N.pos("NN.*").noPos("PRP").noPotentialPos("VBN|JJ.*").andNot(EnglishTreePatterns.someAnyEveryNoX).andOr(
          //them belly went more round than your belly
          //I'm dreaming of a time when we hear more from those who tell stories that do not involve Suicide
          nounPosition
            .directlyAfter("Adverb")
            .andNot(allNoun)
            .noHeadRelation("compound")
            .andNot(NodePattern.N.label(".*"))
            //"one of tens of thousands of friends", not an error
            .andNot(NodePattern.N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion").directlyBefore(NodePattern.N.form("of"))),
          //they offered only 1 for a start
          //their information are only for a single time investment
          NodePattern.N.after("Adverb").withDependent("det", NodePattern.N.before("Adverb")).andNot(NodePattern.N.withDependent("amod|compound", NodePattern.N.after("Adverb")))
        ).noForm("small")).noForm("mostly").trace("advmod modifying a noun")
      ))
    ).andNot(Commas.adverbsToFrontWithComma)
      .andNot(CommonPatterns.firstWord.directlyBefore(CommonPatterns.comma))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("no|without")))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.comma))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("CD")))
      //"kinda of", lack of hyphen, not an error
      .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.kinda.directlyBefore(NodePattern.N.form("of"))))
      .andNot(NodePattern.N.withHead("advmod", NodePattern.N.lemma("look")).withDependent("advmod", NodePattern.N.form("more")))
      .andNot(NodePattern.N.withHead("advmod", nounPosition).directlyBefore(NodePattern.N.withHeadRelation("case")))
      .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("advcl")).directlyBefore(NodePattern.N.withHeadRelation("mark")));
    // Every alternative carries its own corrector, so each kind of match gets a correction suited
    // to that word.
    return NodePattern.or(
      clauseAdjAdverb.noForm("exactly|especially|wrinkly|husbandly|firstly|secondly|thirdly|fourthly")
        .andNot(NodePattern.N.inFormSequence(0, "finally", "keywords?|blocks?"))
        .and(nonAdvContext)
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.anchor(), match -> {
          // Example: "dramatically" ends in "ically", so advToAdj yields "dramatic" and
          // "dramatical", and the filter keeps only those the tagger reads as JJ.
          Node node = match.anchor();
          // The candidates are tagged one at a time out of context, so a form is kept only if the
          // tagger alone assigns it JJ.
          return StreamEx.of(advToAdj(node.form())).filter(adv -> node.tree().treeSupport().tagToken(adv).hasPos("JJ")).toList();
        })),
      NodePattern.N.form("often").and(nonAdvContext).noDependents("advcl|csubj", EnglishTreePatterns.withThatMark).andNot(NodePattern.N.withHeadRelation("acl:relcl|ccomp").withDependent("nsubj", NodePattern.N.form("which"))).correct(NodeCorrector.replace("frequent")),
      //what are the mostly enhanced features of mobile phones? -> most enhanced
      NodePattern.N.form("mostly").withHead("advmod", NodePattern.N.pos("VBN").withDependent("cop").noDependents("obl")).correct(NodeCorrector.replace("most")),
      NodePattern.N.form("well").and(nonAdvContext).withHead(adjRequiringVerbs.withDependent(".*", NodePattern.N.after("Adverb")).noDependents("conj")).correct(NodeCorrector.replace("good"))
    );
  }

  /**
   * Flags surely-adjective words used adverbially. A long exclusion list of forms and fixed
   * phrases comes first, then a set of traced configurations under possiblyConj (advmod before a
   * non-noun head, advmod or amod on a verbal clause, lone xcomp after certain verbs, and others),
   * then final exclusions. Last, a lambda attaches the adverb correction or rejects the match.
   */
  private static NodePattern wrongAdjective() {
    // A verbal clause head that isn't a noun, isn't a root "select", has no compound, nummod or
    // nmod dependents, isn't a miscopula head per nonCopulaHead, and doesn't fill a noun-like slot
    // itself.
    NodePattern definitelyVerbalClause = EnglishTreePatterns.verbalClause
      .noPos("NN.*")
      .andNot(NodePattern.ROOT.form("select"))
      .noDependents("compound|nummod|nmod.*")
      .andNot(CommonPatterns.beforeParenth)
      .andNot(nonCopulaHead)
      .andNot(EnglishTreePatterns.vbAposS)
      .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");

    // "fresh" and "new" are considered only directly before a VBN, and their positive case is the
    // last alternative, which requires a listed participle such as "elected" or "built".
    NodePattern advRequiresParticipleHead = NodePattern.N.form("fresh|new");
    //I think they carry feelings more human
    NodePattern advRequiresAdjectiveHead = NodePattern.N.form("human");
    //was always an act more reverse
    NodePattern advNoParticipleHead = NodePattern.N.form("reverse|double");

    // A node with dependents whose next sibling is a comma before its head, typically a misparsed
    // adverbial clause; the "advmod on definitelyVerbalClause" branch skips it.
    NodePattern midparsedAdvcl = NodePattern.N.withDependent(".*").withNextSibling(CommonPatterns.comma.beforeHead());
    // The "Adjective" mark set here is what the later directlyAfter("Adjective"),
    // before("Adjective") and alreadyMarkedAs("Adjective") checks refer to.
    return surelyAdj.markAs("Adjective")
      .noForm("else|very|first|second|third|prior|front|big|several|old|contrary|flat|dead|long|deep|on|even|great|low|able")
      .noForm(".*-.*|.*th")
      .noLabel(".*")
      .andNot(advRequiresParticipleHead.andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("VBN"))))
      .andNot(advNoParticipleHead.withHead("advmod", NodePattern.N.pos("VBN")))
      .andNot(advRequiresAdjectiveHead.withHead(NodePattern.N.noPos("JJ[RS]?")))
      .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form("-|born|of"), EnglishTreePatterns.quotations)))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("oh")))
      //"safe delete", "dynamic tables" - terms
      .andNot(NodePattern.N.inFormSequence(0, "safe", "delete"))
      .andNot(NodePattern.N.inFormSequence(0, "dynamic", "tables?"))
      .andNot(NodePattern.N.inFormSequence(1, "in", "general"))
      .andNot(NodePattern.N.inFormSequence(0, "sound", "asleep"))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("-|once")))
      .andNot(NodePattern.N.inLocalTree().withNextSibling(NodePattern.N.pos("NN.*").beforeHead().withHeadRelation("nsubj.*|obj")))
      .andNot(NodePattern.N.withNextSibling(EnglishTreePatterns.compound.withDependent("det|compound", NodePattern.N.pos("DT"))))
      .andNot(NodePattern.N.withHead(NodePattern.N.inFormSequence(0, "braces?", "syntax")))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma).beforeHead().withHead(NodePattern.N.pos("VB[GN]")))
      .noDependents("advcl")
      .andNot(NodePattern.N.form("high").withHeadRelation("advmod").afterHead())
      .andNot(NodePattern.N.form("absent").withDependent("obl"))
      .and(
        CommonPatterns.possiblyConj(
          NodePattern.or(
            NodePattern.N.beforeHead().withHead("advmod",
              probablyNonNoun.andOr(
                NodePattern.N.withDependent("cop").noDependents("aux", NodePattern.N.lemma("be")), //'be finalized', not an error
                NodePattern.N.pos("JJ").withHeadRelation("xcomp") //'fairly increasing over the years', "some value will remain" - not an error
              )
            ).trace("advmod before head"),
            //careful protect
            NodePattern.N.withHead("advmod",
              NodePattern.or(
                definitelyVerbalClause,
                NodePattern.N.inCloudTree().pos("VBG").withHead("xcomp", definitelyVerbalClause)
              ).noDependents("cop")
            ).andOr(
              NodePattern.N.beforeHead()
                .withHead(NodePattern.not(
                  NodePattern.ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents(Questions.whPhrase)
                )).andNot(midparsedAdvcl).andNot(NodePattern.N.withNextSibling(midparsedAdvcl.withHeadRelation("advmod"))),
              //we have deeply not enough water
              NodePattern.N.afterHead()
                .directlyAfter(NodePattern.N.withHeadRelation("advmod")).noPos("VBN")
                .withHead(
                  NodePattern.not(adjRequiringVerbs).andNot(adjAllowingVerbs)
                    .andNot(NodePattern.N.lemma("go").noDependents(NodePattern.N.afterHead().before("Adjective"))) //let's go fast.
                ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("more")).withDependent("conj", NodePattern.N.pos("JJ"))) //a lot of stuff to do, that's going concrete, more and more practical.
            ).trace("advmod on definitelyVerbalClause"),
            //sustainable, easier to make.
            NodePattern.N.withHead("xcomp",
              NodePattern.N.pos("VBG")
                .withOnlyDependents(NodePattern.N.alreadyMarkedAs("Adjective"))
                .withHead("xcomp", definitelyVerbalClause)
                .directlyAfterHead()
                .andNot(NodePattern.or(adjRequiringVerbs, adjAllowingVerbs))
            ).noDependents(NodePattern.N.afterHead()).trace("double xcomp on definitelyVerbalClause"),
            NodePattern.N.beforeHead().withHead("amod", NodePattern.or(definitelyVerbalClause, allNoun).andNot(CommonPatterns.capitalizedMiddle)).trace("amod before verbal head"),
            NodePattern.N.afterHead().withHeadRelation("xcomp|advmod").noDependents().withHead(NodePattern.or(
              NodePattern.N.lemma("work|learn"),
              NodePattern.N.lemma("end").noDependents("compound:prt"),
              NodePattern.N.lemma("play").withDependent("obj", NodePattern.N.noForm("it")), //play it cool
              NodePattern.N.lemma("spend").withDependent("advcl", NodePattern.N.directlyAfter("Adjective")), // Spending x on y, to do z
              //Some future scenarios leave these layoffs in the dust. They are planning on going national.
              NodePattern.N.noLemma("go").directlyAfterHead().directlyBefore("Adjective").pos("VBG").withHeadRelation("acl")
                .andNot(adjAllowingVerbs).andNot(adjRequiringVerbs)
                .andNot(NodePattern.markedNodeMatches("Adjective", NodePattern.N.pos("VBN")))
            )).trace("lone xcomp|advmod after head"),
            NodePattern.N.afterHead()
              .withHead("amod", NodePattern.N.withHeadRelation("nsubj.*").beforeHead().markAs("Subj").andNot(EnglishTreePatterns.someAnyEveryNoX))
              .noDependents()
              .andOr(
                NodePattern.markedNodeMatches("Subj", NodePattern.N.pos("PRP")),
                NodePattern.N.form("real") //this is a real world match
              ).trace("post-head subject amod"),
            NodePattern.N.withHead("advmod", allNoun).trace("all advmod"),
            NodePattern.N.noPos("NN.*").andNot(EnglishTreePatterns.clause).directlyAfter(NodePattern.N.noPos("RB.*"))
              .withHead("conj", surelyAdverb.andNot(EnglishTreePatterns.clause).andNot(NodePattern.custom(n -> wrongAdverb().matches(n)))).trace("conj on adverb"),
            //every two stations
            NodePattern.N.directlyBefore(NodePattern.N.form("every"))
              .andOr(NodePattern.N.withHeadRelation("amod"), NodePattern.N.withHead("nmod", EnglishTreePatterns.nmodWithoutCase))
              .trace("amod/nmod before every"),
            NodePattern.N.noPotentialPos("V.*").withDependent("xcomp",
              NodePattern.N.directlyAfter("Adjective").pos("VBP?")
                .noPos("JJ.*") //cement resembling sand is like binded sand, not an error
                .andNot(CommonPatterns.capitalizedMiddle) //This model employs Simple words
                .andNot(WordSeparation.doItYourself)
            ).trace("non-verb with base verb xcomp"),
            NodePattern.N.directlyBeforeHead().withHead("dep",
              NodePattern.N.withHeadRelation("xcomp").pos("VBP?").noPos("JJ.*")
            ).trace("dep before base verb xcomp"),
            EnglishCrazyParseDetector.possibleDoubleXComp,
            //actually, that is the part that is much more complicated. ;
            //this feature is still very simple, though
            NodePattern.N.withDependent("cop").withDependent("advmod",
              NodePattern.N.directlyAfterHead()
                .potentialPos("JJ")
                .andOr(
                  NodePattern.N.noPos("RB.*")
                    //some results are free easier to find
                    .andNot(NodePattern.N.inFormSequence(0, "free", "of", "charge"))
                    .andNot(NodePattern.N.inFormSequence(0, "relative", "to")),
                  NodePattern.N.form("down|up").andNot(NodePattern.N.inFormSequence(0, "up", "until")) //some of its characteristics are hence up faster and output speed lower
                )
            ).trace("with cop and directly before adverb"),
            NodePattern.N.form("real").directlyBefore(NodePattern.N.form("nice|good|bad").withHeadRelation("amod")).trace("real before nice|good|bad"),

            NodePattern.N.form("common|initial|frequent").directlyBefore(
              //Non-classified shall be as exceptional cases, that is the very common reported individual
              NodePattern.N.directlyBeforeHead().withHead("amod", NodePattern.not(NodePattern.N.form("testing"))).potentialPos("VBN").noForm("uncovered|mixed") //i9 dealers only sell mixed build pcs
            ).trace("common|initial|frequent before adverb"),

            advRequiresParticipleHead.withHeadRelation("advmod|amod")
              .beforeHead()
              .directlyBefore(
                NodePattern.or(
                  NodePattern.N.lemma("elect|select|appoint|create|form|establish|build|develop|renovate|construct|design|publish|release|launch"),
                  NodePattern.N.form("trained|married|washed") //married and trained
                )
                  .andOr(NodePattern.N.withHeadRelation("amod"), CommonPatterns.skipConjUp(NodePattern.N.pos("JJ")))
                  .noDependents(NodePattern.N.afterHead())
              ).trace("advRequiresParticipleHead")
          )
        )
      )
      .andNot(NodePattern.N.withHead("conj", NodePattern.not(surelyAdverb)))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("how"))) //how quickly, not an error
      .andNot(NodePattern.N.form("dry").withHead("advmod", NodePattern.N.lemma("clean"))) //this auto-scrubber cleans dry so many of results
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("enough"))) //chose shoes wisely and comfortably enough
      .andNot(NodePattern.N.withHead(NodePattern.N.anyMatchUntil("Adjective", NodePattern.N.form("[:;]"))))
      .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.openingParen))
      .and((node, match) -> {
        // For "free" a "for free" corrector is attached first, but the RB check below still
        // applies, and returning null there returns nothing for the whole match.
        if (node.hasForm("free")) match = match.withCorrector(NodeCorrector.replace(node, "for free"));
        // Example: "gradual" becomes "gradually", as in the rule's second example.
        String adv = adjToAdv(node.form());
        // The derived adverb is tagged out of context; if the tagger doesn't give it RB, no
        // correction is attached and null is returned.
        if (!node.tree().treeSupport().tagToken(adv).hasPos("RB")) return null;
        match = match.withCorrector(NodeCorrector.replace(node, adv));
        // Adds the coordination alternative, so "nice warm" can also become "nice and warm" next
        // to "nicely warm".
        if (suggestAdjAnd.matches(node)) {
          match = match.withCorrector(NodeCorrector.insertAfter(node, " and"));
        }
        return match;
      });
  }

  /**
   * Derives an adverb from an adjective through ordered suffix checks; the first matching case
   * wins. "simple" and "good" are special-cased because the suffix rules would give "simplely" and
   * "goodly".
   */
  static String adjToAdv(String adj) {
    if (adj.equals("simple")) return "simply";
    if (adj.equals("good")) return "well";
    // Example: "happy" becomes "happily" once the final y is dropped.
    if (adj.endsWith("y")) return adj.substring(0, adj.length() - 1) + "ily";
    // Example: "basic" becomes "basically".
    if (adj.endsWith("ic")) return adj + "ally";
    // Drops the final "e" and adds "y", so "possible" becomes "possibly".
    if (adj.endsWith("ble")) return adj.substring(0, adj.length() - 1) + "y";
    // Default case: "quick" becomes "quickly"; wrongAdjective's RB check filters out invented
    // forms.
    return adj + "ly";
  }

  /**
   * Inverse of adjToAdv, returning every candidate adjective; a word without an -ly ending yields
   * an empty list, and the caller keeps only candidates tagged JJ.
   */
  private static List<String> advToAdj(String adv) {
    // Without this case the "ly" rule would produce "simp".
    if (adv.equals("simply")) return List.of("simple");
    // Checked before the plain "ly" case so that "happily" gives "happy" and not "happi".
    if (adv.endsWith("ily")) return List.of(adv.substring(0, adv.length() - 3) + "y");
    // Example: "possibly" loses its final "y" and gains "e", giving "possible".
    if (adv.endsWith("bly")) return List.of(adv.substring(0, adv.length() - 1) + "e");
    // Offers both "-ic" and "-ical" because either may be the real adjective: "basically" gives
    // "basic" and "basical", and the JJ filter chooses.
    if (adv.endsWith("ically")) return List.of(adv.substring(0, adv.length() - 4), adv.substring(0, adv.length() - 2));
    // Plain case: "quickly" gives "quick".
    if (adv.endsWith("ly")) return List.of(adv.substring(0, adv.length() - 2));
    return List.of();
  }
}
