/*
 * Defines dependency-tree patterns that catch verb complements in the wrong form: a participle or
 * gerund where a (to-)infinitive is needed, a base or present verb where a gerund is needed, a
 * bare infinitive missing 'to', and a finite verb right after 'to'. useGerund and useInfinitive
 * are joined by gerundVsInfinitive into one rule, missingInfinitiveTo builds its own rule, and
 * toFinite returns a pattern. Lemma lists are shared as static fields. Within a chain, markAs
 * names such as "Head", "GerundHead" or "To" let later sub-patterns and lambdas reach nodes found
 * earlier, so a mark must be set before anything reads it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import lombok.val;

import java.util.List;
import java.util.Locale;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Has no instance state; every member is static.
 */
class ClausalComplements {

  /**
   * Pipe-separated lemma alternatives passed to N.lemma. useInfinitive uses it twice, once alone
   * and once prefixed with "eager|" to form a longer alternation.
   */
  static final String infinitiveRequiringVerbs = "agree|appear|arrange|ask|attempt|beg|" +
    "afford|care|chance|choose|claim|consent|dare|decide|demand|deserve|" +
    "determine|elect|endeavor|expect|fail|guarantee|hesitate|hope|hurry|incline|" +
    "manage|neglect|offer|plan|prepare|pretend|proceed|profess|promise|prove|" +
    "refuse|request|resolve|seek|shudder|strive|struggle|swear|tend|threaten|venture|" +
    "volunteer|wait|wish|yearn";

  /**
   * Lemmas whose verbs may take an object plus to-infinitive or a gerund. useGerund uses it in its
   * head list, in its lambda to offer an inserted object, and in its optional 'be' insertion.
   */
  static final NodePattern verb_NPToInf_Gerund = N.lemma("advise|encourage|require|allow");

  /**
   * Matches a verb form that should be a base or to-infinitive, then attaches the message and
   * correction of whichever alternative matched; the form "sharing" is never flagged.
   */
  static NodePattern useInfinitive() {
    // Joined correctors both apply, so a verb such as 'going' becomes 'to go'.
    val toToInfinitive = NodeCorrector.inflect("VB").join(NodeCorrector.insertBefore("to "));
    // The first alternative covers a verb that already has a 'to' mark, where only the form
    // changes. The second also inserts 'to', so the result does not get a second 'to'.
    val correctToInfinitive = or(
      EnglishTreePatterns.withToMark.correct(NodeCorrector.inflect("VB")),
      N.correct(toToInfinitive)
    );
    // The message sits on the head node. In gerundVsInfinitive's example, '$_' is filled in with
    // the head, giving "'proceed' requires a base verb form".
    val addMessage = N.withHead(N.message("'$_' requires a base verb form"));

    // A word that could be an adjective directly before a noun. Several branches skip it because
    // it may be a modifier rather than a complement verb.
    val possiblyAdjNoun = N.potentialPos("JJ").directlyBefore(N.pos("NN.*"));

    // Common gate: the node may be VBN or VBG but not VB, follows its head, has no copula or
    // auxiliary, and its head is no noun. markAs("Head") must come before noMatchUntil, which
    // needs no punctuation between head and verb. Seven alternatives follow. They cover
    // infinitive-requiring heads, 'want' with an object or oblique, 'advise'/'remind' with an
    // object, a head already followed by 'to' (inflect only), 'help', bare 'remind' (fill-in
    // object or 'remember'), and 'possible' (insert 'it' and 'to').
    return N.potentialPos("VB[NG]")
      .noPotentialPos("VB")
      .afterHead()
      .noDependents("cop|aux|aux:pass")
      .withHead(not(N.pos("NN.*")).markAs("Head"))
      .noMatchUntil("Head", PUNCT)
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(N.inLocalTree().form("using").withHead(N.onlyPos("VBN")))
      .and(or(
        N.withHead("xcomp|acl", N.lemma(infinitiveRequiringVerbs).noDependents("obj")).noPos("VBN")
          .andNot(N.potentialPos("JJ").withHead("xcomp", N.lemma("prove|appear")))
          .andNot(N.withHeadRelation("xcomp").onlyPos("VBG").noDependents("obj"))
          .and(addMessage)
          .and(correctToInfinitive),

        N.withHead("xcomp", N.lemma("want").noHeadRelation("acl:relcl").noDependents("i?obj"))
          .andNot(possiblyAdjNoun)
          .withDependent("obj|obl")
          .and(addMessage)
          .and(correctToInfinitive),

        N.withHead("xcomp", N.lemma("advise|remind").withDependent("obj").noDependents("ccomp"))
          .andNot(possiblyAdjNoun)
          .and(addMessage)
          .and(correctToInfinitive),

        N.withHead("xcomp|advcl", N.lemma("eager|" + infinitiveRequiringVerbs))
          .withDependent("mark", N.form("to").directlyAfter("Head"))
          .and(addMessage)
          .correct(NodeCorrector.inflect("VB")),

        N.withHead(N.lemma("help")
          .noDependents("aux", N.lemma("can"))
          .noDependents("obj", N.pos("NN.*"))
        ).andOr(
          N.withHeadRelation("[xc]comp"),
          N.inCloudTree().withHeadRelation("advcl")
            .andOr(EnglishTreePatterns.withToMark, EnglishTreePatterns.negated,
              N.noDependents(N.beforeHead())
            )
        )
          .andNot(Semantics.possiblyUncountableLemma)
          .and(addMessage)
          .and(or(EnglishTreePatterns.negated, N.correct(NodeCorrector.inflect("VB"))))
          .and(correctToInfinitive),

        N.withHead("xcomp", N.lemma("remind").noDependents("obj|ccomp").markAs("Remind"))
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .andNot(possiblyAdjNoun)
          .and(addMessage)

          // either add an object after 'remind' or use 'remember'
          .correct(NodeCorrector.inflect("VB").join(NodeCorrector.insertBefore("__________ to ")))
          .and(markedNodeMatches("Remind", N.correct(EnglishTreePatterns.changeVerbLemma("remember")))),

        N.directlyAfter(EnglishCrazyParseDetector.possibleDoubleXComp.markAs("Possible"))
          .withHead("xcomp", N.noDependents("obj"))
          .correct(NodeCorrector.insertBefore(NodePointer.marked("Possible"), "it ").join(toToInfinitive))
          .message("'possible' requires 'to' with the base verb form")
      )
    ).noForm("sharing");
  }

  /**
   * Matches a VB or VBP verb under a head that wants a gerund. The lambda builds the -ing
   * replacement and a message that depends on the kind of head. An optional step may also insert a
   * 'be' form before a participle head.
   */
  static NodePattern useGerund() {
    // Local lemma alternation; used only through gerundRequiringHead.
    String gerundRequiringVerbs = "abhor|acknowledge|admit|anticipate|appreciate|avoid|" +
      "celebrate|confess|consider|defend|delay|detest|discontinue|discuss|dislike|" +
      "dispute|dread|endure|enjoy|escape|evade|fancy|fear|feign|finish|forgive|" +
      "mention|mind|miss|necessitate|omit|permit|picture|postpone|practice|prevent|" +
      "recall|recollect|recommend|report|resent|resist|resume|risk|shirk|shun|suggest|" +
      "support|tolerate|urge|warrant";
    // Nominal heads that take a gerund: 'worth' with a copula, 'difficulty', 'problem' or 'fun' as
    // object of 'have', and 'time'. 'time' must be the third word of a sequence such as 'a hard
    // time' under 'have', or have a possessive under 'spend' or 'waste'.
    NodePattern gerundRequiringNominals = or(
      N.form("worth").withDependent("cop"),
      N.lemma("difficulty|problem|fun").withHead("obj", N.lemma("have")),
      N.form("time").andOr(
        N.inFormSequence(2, new String[]{"an?", "good|hard|difficult|easy", "time"})
          .withHead("obj", N.lemma("have")),
        N.withDependent("nmod:poss").withHead(N.lemma("spend|waste"))
      )
    );

    // A VBN head without its own subject, and not a conjunct of a verb that has one. It may be a
    // participle modifier rather than a governing verb, so gerundRequiringHead excludes it.
    val possiblyParticiple =
      N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .andNot(
          N.withHead("conj", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        );

    // Either a listed lemma, or an advise-type verb with no object and no passive auxiliary that
    // is not 'will' plus VBD. Relative clauses without a 'which' subject and parataxis after a
    // noun sibling are excluded. The head must not be VBG and must not be, even possibly through a
    // conjunction, a verb that already has an object, passive auxiliary, copula or 'for' oblique.
    val gerundRequiringHead = or(
      N.lemma(gerundRequiringVerbs),

      verb_NPToInf_Gerund
        .noDependents("i?obj|aux:pass")
        .andNot(N.pos("VBD").withDependent("aux", N.lemma("will")))
        .andNot(N.withHeadRelation("acl:relcl").noDependents("nsubj", N.form("which")))
        .andNot(N.withHeadRelation("parataxis").withPrevSibling(N.afterHead().pos("NN.*")))
    ).noPos("VBG").andNot(possiblyParticiple)
      .andNot(CommonPatterns.possiblyConj(
        or(
          N.withDependent("obj|aux:pass|cop"),
          N.withDependent("obl", N.withDependent("case", N.form("for")))
        )
      ));

    // 'accustomed to', 'used to', 'look forward to' + gerund
    val toGerundRequiringHead =
      or(
        N.form("accustomed").withDependent("cop|aux:pass"),
        N.form("used").withDependent("cop|aux:pass")
          .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.lemma("I|we|s?he")),
        N.form("look").withDependent("advmod", N.form("forward"))
          .noDependents("obl", N.withDependent("case", N.form("to")))
      );

    // The verb attaches to one of three head kinds; each marks its head for the lambda. A verb
    // directly after a head that is the same word is skipped, as are quotations, 'for'/'how'/'as'
    // marks, wh-dependents, verbs with their own subject, and xcomp adjectives or likely nouns.
    return N.pos("VBP?").and(
      N.afterHead().andOr(
        N.withHead("xcomp|advcl", toGerundRequiringHead.markAs("ToGerundHead")),
        N.withHead("ccomp|xcomp", gerundRequiringHead.markAs("GerundHead"))
          .andNot(N.directlyAfterHead().sameWordAs("GerundHead"))
          .noMatchUntil("GerundHead", PUNCT),
        N.withHead("acl|csubj", gerundRequiringNominals.markAs("GerundHead"))
      )
    )
      .andNot(N.directlyBefore(EnglishTreePatterns.quotations))
      .andNot(N.directlyAfter(EnglishTreePatterns.quotations))
      .andNot(N.withDependent("mark", N.form("for|how|as")))
      .andNot(N.withDependent("i?obj|mark|advmod", N.pos("W.*")))

      .noDependents("i?obj", N.beforeHead().trace("subject misparsed as iobj"))
      .andNot(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))

      .andNot(
        N.withHeadRelation("xcomp").andOr(
          N.pos("JJ.*"),
          N.inLocalTree().potentialPos("NN").directlyAfterHead()
            .withHead(not(EnglishValences.definitelyIntransitive))
        )
      )

      .and((verb, match) -> {
        // The first 'to' mark dependent, or null if the verb has none.
        var to = StreamEx.of(verb.findDependents("mark")).findFirst(n -> n.hasForm("to")).orElse(null);
        // Possible -ing forms of the verb. An empty result means no gerund can be offered, so
        // returning null drops the match.
        val gerunds = verb.tree().treeSupport().inflectNode(verb, "VB.*", "VBG");
        if (gerunds.isEmpty()) return null;

        var corrector = NodeCorrector.replace(verb, gerunds);
        match = match.withReportedNode(verb);

        // after 'used to', 'accustomed to' etc. only a verb with 'to' is reported
        val toGerundHead = match.findMarkedNode("ToGerundHead");
        // The 'used to' / 'accustomed to' / 'look forward to' head needs a 'to' before the verb
        // and keeps it, since that 'to' is a preposition. For example, 'I am used to go' gets
        // "'used' requires an -ing form".
        if (toGerundHead != null) {
          return to == null ? null :
            match.withCorrector(corrector)
              .withMessage(toGerundHead.quotedPresentableText() + " requires an -ing form");
        }

        // Only the other two branches reach here, and both mark GerundHead, so the lookup is
        // expected to succeed.
        var head = match.getMarkedNode("GerundHead");
        // A 'to' before the verb does not belong after a gerund head, so it is dropped together
        // with the inflection.
        if (to != null) {
          // Only adverb modifiers may stand between 'to' and the verb. 'suggest to quickly go'
          // becomes 'suggest quickly going'; any other intervening word cancels the match.
          if (to.nextUntil(verb).anyMatch(n -> !n.hasHeadRelation("advmod"))) return null;

          // The removal is joined to the inflection, so both edits apply as one correction.
          corrector = corrector.join(NodeCorrector.removeNode(to));
          match = match.withReportedNode(to);
        }

        // The first inflected form goes into the message. Locale.ROOT keeps lowercasing
        // independent of the default locale.
        val useGerundMessage = "Use gerund '" + gerunds.get(0).toLowerCase(Locale.ROOT) + "'";
        // Nominal heads such as 'worth' or 'time' cannot take an object, so their message omits
        // the noun/pronoun advice.
        if (!head.hasPos("VB.*")) {
          return match.withCorrector(corrector)
            .withMessage(useGerundMessage + " after " + head.quotedPresentableText());
        }

        // for 'advise', 'allow' etc. also suggest adding an object after the head
        if (verb_NPToInf_Gerund.matches(head) && to != null &&
          (!head.hasPos("VBN") || !head.hasDependent("aux"))
        ) {
          // For advise-type heads with a dropped 'to', three separate corrections are offered: the
          // gerund, or inserting ' you' or ' one' after the head while keeping 'to'. 'was allowed
          // to go' is left out through the VBN-with-aux condition.
          return match.withCorrectors(List.of(corrector,
              NodeCorrector.insertAfter(head, " you"), NodeCorrector.insertAfter(head, " one")))
            .withMessage(useGerundMessage + " or add a noun/pronoun after " + head.quotedPresentableText());
        }

        // Other verb heads get a single correction. For 'I would suggest go there.' this yields
        // "Use gerund 'going' or add a noun/pronoun after 'suggest'".
        return match.withCorrector(corrector)
          .withMessage(useGerundMessage + " or add a noun/pronoun after " + head.quotedPresentableText());
      })
      .andOptionally(
        markedNodeMatches("GerundHead",
          verb_NPToInf_Gerund.potentialPos("VBN").directlyBefore(N.form("to"))
            .withDependent("nsubj(:pass)?", N.markAs("Subj"))
            .noDependents("cop|aux|aux:pass")
            .directlyAfter(N.includeIntoReport())
            .and((node, match) -> {
              // Any other past-tense verb in the sentence switches the inserted 'be' to past.
              boolean hasPast = node.tree().nodes().stream()
                .anyMatch(n -> n != node && n.hasPos("VBD"));
              // The 'be' form agrees in number with the marked subject and in tense with hasPast.
              String be = VerbInflectionNumber.from(node, match.getMarkedNode("Subj"))
                .past(hasPast).inflectBe();
              // The word before the head was added to the report by includeIntoReport. The form of
              // 'be' is inserted before the participle head.
              return match.withCorrector(NodeCorrector.insertBefore(node, be + " "));
            })
        )
      )
      ;
  }

  /**
   * Heads whose complement keeps 'to' even when an object stands between them, as in 'asked him to
   * come'. missingInfinitiveTo uses it for heads with and without an object.
   */
  static final NodePattern requiringCompSubject = N.lemma(
    "afford|aim|allow|bother|care|condescend|consent|endeavour|fail|" +
      "hasten|hesitate|learn|long|manage|offer|prepare|proceed|refuse|seek|strive|" +
      "tend|trouble|undertake|volunteer|accustom|aid|appoint|assist|" +
      "cause|challenge|defy|drive|empower|enable|encourage|entice|entitle|entreat|force|get|incite|induce|inspire|invite|" +
      "lead|leave|oblige|prompt|provoke|stimulate|summon|teach|tell|tempt|elect|want|" +
      "command|direct|implore|instruct|order|persuade|remind|require|warn|" +
      "ask|beg|desire|expect|request"
  );

  /**
   * The verb must be VB or VBP and match either the headed pattern or the discourse 'like' case. A
   * verb that is likely a noun is excluded.
   */
  static Rule.PatternRule missingInfinitiveTo() {
    // Heads whose own subject is understood as the complement's subject. A possibly modal 'need',
    // where a bare verb is correct, is removed.
    val implyingCompSubject = N
      .lemma("agree|appear|arrange|claim|decide|demand|determine|guarantee|" +
        "happen|hope|like|love|need|pretend|promise|resolve|seem|swear|threaten|vow")
      .andNot(SemiModal.possiblyModalNeed);

    // After these heads, a following noun may be an object or the subject of a clause. That is why
    // a 'that' insertion is offered as well, and why 'I'/'we'/'they' subjects are skipped.
    String objCompSubjectPossibleAmbiguity = "remind|learn|warn";

    // Each alternative reads "Head", which headedPattern marks earlier in the same chain. This
    // pattern is valid only after that step.
    val withTransitiveHead =
      or(
        // naturally implied
        markedNodeMatches("Head", implyingCompSubject)
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),

        // no object before the complement
        markedNodeMatches("Head", requiringCompSubject.noDependents("i?obj")),

        // the object directly precedes the complement, e.g. 'asked him come'
        N.withPrevSibling(N.markAs("Prev"))
          .and(markedNodeMatches("Head", requiringCompSubject.withDependent("i?obj", N.alreadyMarkedAs("Prev"))))
          .noDependents("nsubj"),

        // "Didn't dare come" vs. "didn't dare to come" / "?didn't dare him"
        markedNodeMatches("Head", N.lemma("dare").andNot(SemiModal.dareAllowingToOmission))
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),

        N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .and(markedNodeMatches("Head", N.lemma("wish")))
      );

    // Heads where both 'to' plus the base form and a gerund can be correct. Cases with a preceding
    // object sibling are excluded.
    val withIntransitiveHead = N.withHead(N.lemma("start|begin|stop|try|remember|forget"))
      .andNot(N.withPrevSibling(N.withHeadRelation("i?obj")));

    // e.g. "I want him come" -> "I want him to come"; 'so' or 'tX' at the phrase start is replaced with 'to'
    val insertTo = N.withPhraseStart(or(
      N.form("so|t[a-z]").correct(NodeCorrector.replace("to")).includeIntoReport(),
      N.correct(NodeCorrector.insertBefore("to "))
    ).includeIntoReport());

    // the verb is likely to be a noun here
    val couldBeNoun = or(
      N.potentialPos("NN.*"),
      N.form("advise"),
      EnglishTreePatterns.verbsMissingNounPosTags
    ).andOr(
      or(
        N.noDependents("obj|advmod|compound:prt")
          .noDependents("obl", N.pos("NN.*|PRP")),
        N.withHeadRelation("xcomp").withDependent("obj", N.directlyAfterHead().pos("NNS?")),
        N.pos("NN").directlyBefore(N.form("of"))
      ).andNot(EnglishTreePatterns.unlikelyToBeNoun),
      EnglishTreePatterns.build.directlyBefore(N.pos("NN.*"))
    );

    // A relative clause under a root without a copula may really be the root's complement, so such
    // a head is not accepted as "Head".
    val root_vs_relclComp_ambiguity = N.withHead("acl:relcl", ROOT.noDependents("cop"));

    // 'that' as the subject of a ccomp headed by a participle after a noun
    val misparsedRelCl = N.withDependent("nsubj.*", N.form("that"))
      .withHead("ccomp", N.pos("VBN").directlyAfter(N.pos("NN.*")));

    // The verb follows its head, with no dependents before it except subjects and adverbs, and no
    // copula, auxiliary, wh-phrase or negation after it. "Head" is found in one of four ways: an
    // xcomp or ccomp head, 'try' or 'need' as object head, a copular head directly before it, or a
    // preceding verb that is its sibling. For 'Can we try help him?', 'try' is an
    // intransitive-type head. That gives 'to help', and because 'try' is not VBG, also 'helping'.
    val headedPattern = N
      .afterHead()
      .noDependents(not(N.anyPos().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|advmod")).beforeHead())
      .noDependents("cop|aux|aux:pass")
      .noDependents(Questions.whPhrase)

      .noDependents("advmod", EnglishTreePatterns.negation.afterHead())

      .andOr(
        N.withHead("xcomp|ccomp", not(root_vs_relclComp_ambiguity).noPos("NNS").markAs("Head")),
        N.withHead("obj", N.lemma("try|need").markAs("Head")),
        N.directlyAfterHead().withHead(N.withDependent("cop|aux:pass").markAs("Head")),
        N.directlyAfter(N.pos("VB.*").markAs("Head"))
          .withPrevSibling(N.alreadyMarkedAs("Head"))
      )

      .andNot(N.pos("JJ.*"))

      .andNot(N.pos("VBN").directlyAfterHead().withHead(N.lemma("seem")).noDependents("i?obj|obl.*"))

      .andNot(N.withHead("xcomp|ccomp", N.lemma("afraid|remember"))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
      )
      .andNot(
        N.withHead("ccomp", N.lemma(objCompSubjectPossibleAmbiguity))
          .withDependent("nsubj", N.form("I|we|they"))
          .trace("definitely subjects of ccomp")
      )
      .andNot(
        N.pos("VBN").andOr(
          markedNodeMatches("Head", N.lemma("get")),
          N.withPrevSibling(N.withHeadRelation("obj"))
        )
      )
      .andNot(N.withHeadRelation("ccomp").withPrevSibling(or(CommonPatterns.comma, CommonPatterns.colon)))
      .andNot(N.inFormSequence(2, new String[]{"if", "needs?", "be"}))
      .andNot(N.form("be").withHead("[xc]comp", N.lemma("leave").withDependent("obj")))
      .andNot(N.pos("NN.*").withHead("xcomp", N.form("allowed")))

      .andNot(N.directlyAfter(EnglishTreePatterns.quotations))

      .andNot(WordSeparation.doItYourself)

      .andNot(misparsedRelCl)
      .andNot(CommonPatterns.repeatedWord((w1, w2) -> true))
      .andNot(CommonPatterns.capitalizedMiddle.directlyBefore(CommonPatterns.capitalizedMiddle))

      .includeIntoReport()
      .andOptionally(N.directlyAfter(N.alreadyMarkedAs("Head").includeIntoReport()))
      .message("Use 'to' with the base verb form after '$Head'")
      .and(or(
        withTransitiveHead
          .and(or(

            // Want him do it.
            N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
              N.beforeHead().withPhraseEnd(
                N.directlyBefore(N.includeIntoReport().correct(NodeCorrector.insertBefore("to ")))
              ).andOptionally(
                // alternatively, insert 'that' before the subject
                markedNodeMatches(
                  "Head",
                  N.lemma(objCompSubjectPossibleAmbiguity)
                ).andNot(N.onlyPos("NN")).noForm("it|this|that")
                  .withHead(not(EnglishTreePatterns.negated))
                  .includeIntoReport()
                  .withPhraseStart(N.correct(NodeCorrector.insertBefore("that ")))
              )
            ), insertTo
          )),
        withIntransitiveHead
          .and(insertTo)
          // also suggest the gerund unless the head is a gerund itself
          .and(or(
            N.withHead(N.pos("VBG")),
            N.correct(NodeCorrector.inflect("VBG"))
          ))
        ,

        // adjective predicates
        N
          .withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
            N.pos("JJ.*").withDependent("cop|aux:pass")
          )
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .andNot(N.withPrevSibling(N.afterHead().withHeadRelation("csubj")))
          .andOptionally(
            or(
              N.form("thank|leave").withHead(N.correct(NodeCorrector.insertAfter(","))),
              N.withHead(N.form("sorry").correct(NodeCorrector.insertAfter(",")))
            )
          )
          .and(insertTo)
      ))
    ;

    // Covers a verb directly after a 'like' parsed as a discourse marker that sits directly before
    // its own head. It inserts 'to' there.
    val discourseLike = N.directlyAfter(
      N.form("like").withHeadRelation("discourse").directlyBeforeHead()
    ).message("Use 'to' with the base verb form after 'like'")
      .correct(NodeCorrector.insertBefore("to "))
    ;

    // The couldBeNoun exclusion applies to both alternatives, so it is checked after the choice
    // between them.
    val pattern = N.pos("VBP?")
      .andOr(headedPattern, discourseLike)
      .andNot(couldBeNoun.trace("couldBeNoun"));

    // The example matches the intransitive-head branch, which offers both 'to help' and 'helping'.
    return new Rule.PatternRule(
      "Grammar.MISSING_INFINITIVE_TO",
      "Missing 'to' before infinitive",
      "Check that the infinitive after some verbs like <i>want</i> or <i>ask</i> is preceded by <i>to</i>.",
      "https://www.ef.com/wwen/english-resources/english-grammar/verbs-followed-infinitives/",
      pattern,

      new Example("Can we <b>try help</b> him?",
        "Use 'to' with the base verb form after 'try'",
        "Can we try <b>to help</b> him?",
        "Can we try <b>helping</b> him?"
      )
    );
  }

  /**
   * Gerund and infinitive checks share one rule id. Both examples trace through the code: 'proceed
   * to implementing' meets the alternative with 'to' directly after the head and becomes
   * 'implement'. 'suggest go' meets the gerund path and reaches the general verb-head message.
   */
  static Rule.PatternRule gerundVsInfinitive() {
    return new Rule.PatternRule(
      "Grammar.GERUND_VS_INFINITIVE",
      "Gerund vs. infinitive",
      "Some verbs (for example, 'allow' or 'recommend') require that the following verb is in the -ing form (gerund);\n" +
        "some others (for example, 'remind') need the base verb form (infinitive).\n",
      "https://www.grammaring.com/to-infinitive-or-gerund-advise-recommend-allow-permit-forbid-require",
      or(useGerund(), useInfinitive())
        .andNot(CommonPatterns.capitalizedMiddle),

      new Example("We proceed to <b>implementing</b> a global search",
        "'proceed' requires a base verb form",
        "We proceed to <b>implement</b> a global search"
      ),
      new Example("I would suggest <b>go</b> there.",
        "Use gerund 'going' or add a noun/pronoun after 'suggest'",
        "I would suggest <b>going</b> there."
      )
    );
  }

  /**
   * Flags a verb that may be VBZ or VBD but not VB, has a 'to' mark before it and no mark after
   * it, and corrects it to the VB form, as in 'to goes' to 'to go'.
   */
  static NodePattern toFinite() {
    // Covers a plural noun parsed as xcomp that is really a noun phrase after 'to'. It reads the
    // "To" mark, so it only works as a check after the mark step of toFinite has run.
    val oblMisparsedAsXcomp = N.pos("NNS")
      .withHeadRelation("xcomp")
      .andOr(
        N.withPrevSibling(N.withHeadRelation("obj")).withOnlyDependents(N.alreadyMarkedAs("To")),
        N.withDependent("compound", N.beforeHead()).withDependent("mark", N.alreadyMarkedAs("To"))
      );

    // Shared test for a 'from' case marker, which signals a 'from ... to ...' range.
    val withFrom = N.withDependent("case", N.form("from"));
    // In 'from ... to ...' ellipsis, 'to' is a preposition. A VBN-like word or an oblique after it
    // is not a verb needing the base form.
    val fromToEllipsis = or(
      N.potentialPos("VBN").withHead("advcl",
        N.pos("VBN").andOr(
          N.withHead("acl", withFrom),
          N.withPrevSibling(withFrom)
        )
      ),
      N.withHead("obl|nmod", withFrom)
    );
    // The head relation may be reached through a conjunction. Copula and auxiliary dependents
    // tagged VB or VBG rule the match out. 'to' must not follow 'prior' or precede a wh-word or
    // quotation.
    return N.potentialPos("VB[ZD]")
      .noPotentialPos("VB")
      .and(CommonPatterns.possiblyConj(
        N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
      )
      .noDependents("cop|aux|aux:pass", N.pos("VBG?"))
      .andNot(CommonPatterns.capitalizedMiddle)

      .withDependent("mark",
        N.form("to").beforeHead().markAs("To")
          .andNot(N.directlyAfter(N.form("prior")))
          .andNot(N.directlyBefore(or(Questions.whWord, EnglishTreePatterns.quotations)))
      )
      .noDependents("mark", N.after("To"))

      .andNot(N.withHead("advcl", or(
        N.withDependent(".*", Questions.whPhrase),
        N.withHeadRelation("acl:relcl")
      )))
      .andNot(N.potentialPos("NN.*").withHead(N.lemma("ask")))
      .andNot(N.withHead("advcl", N.pos("VB.*")).potentialPos("VBN").directlyBefore(N.pos("JJ.*|NN.*")))
      // a plural noun with a base-form verb compound right after 'to'
      .andNot(
        N.inLocalTree().onlyPos("NNS").withDependent("compound", N.pos("VB").directlyAfter("To"))
      )
      .andNot(fromToEllipsis)
      .andNot(oblMisparsedAsXcomp)
      .correct(NodeCorrector.inflect("VB"))
      .message("'to' requires a base verb form");
  }
}
