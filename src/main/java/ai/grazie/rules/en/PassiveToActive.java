/*
 * Finds English passive clauses in the dependency tree and, where it can, builds a text change
 * that rewrites them in active voice. Two pattern rules start from the shared base pattern
 * ruleCommon. anyPassive flags every passive that has a subject and attaches a correction only
 * when one can be built. lessReadablePassive also requires a by-agent after the verb and filters
 * by phrase length, animacy, prominence and definiteness; it reports only when a correction
 * exists. invokeAction joins the changes from makeVerbsActive, makeAgentSubj, a patient move to
 * objectInsertionOffset and an optional adverb move.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.tree.Formatter;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.tree.UnformattedChange;

import com.google.common.collect.Iterables;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static patterns and helpers; rules() is the entry point that packages the two
 * detectors as pattern rules.
 */
public class PassiveToActive {
  // "by" phrases that don't denote a passive agent
  private static final NodePattern nonPassiveBy = or(Semantics.timePoints,
    N.form(StreamEx.of(EnglishDateChecker.INSTANCE.monthNames).append(EnglishDateChecker.INSTANCE.dayNames).joining("|")),
    Semantics.timeUnits,
    Semantics.isTransport.formPattern,
    N.lemma("post|(snail|e)?mail|point|either"),
    N.lemma("one").noDependents("amod"),
    Semantics.orderOfMagnitude,
    N.form("number").noDependents("det|nmod"),
    N.form("name").withHead(N.lemma("call")),
    Number.anyPercent.withHead(N.lemma("increase|decrease|fluctuate|double|decline|dwindle|shrink|diminish|" +
                                                     "raise|lower|reduce")),
    // 14 by male, 2 by cavalry, 20 by weight, "20 by 22" don't allow passive agent
    N.pos("CD")
  );

  /**
   * Matches a verb with no obj and with an obl or obl:agent by-phrase after it, where the
   * by-phrase carries no nummod and is not one of the non-agent uses listed in nonPassiveBy.
   */
  static final NodePattern hasPassiveLikeArguments = N
    .withDependent("obl(:agent)?", EnglishTreePatterns.byPP.afterHead().andNot(nonPassiveBy).noDependents("nummod")).noDependents("obj");

  /**
   * A by-phrase counts as an agent only if its "by" case marker, marked "By", has no advmod before
   * it, and the phrase is not a time, number or listed noun. No ancestor's valence may already
   * claim it as an argument, and it is not "nature of" or a non-proper obl under send/publish.
   */
  static final NodePattern passiveAgent = EnglishTreePatterns.byPP
    .withDependent("case", N.markAs("By"))
    .noDependents("advmod", N.before("By"))
    .andNot(nonPassiveBy)
    .noLemmaCaseSensitive("time|date|moment|margin|default|transfer|mistake|hand|luck|method|pint|dozen|horn|design|means")
    .andNot(custom(node -> {
        // Skips the first element of the hierarchy and checks each head above it. If any of them
        // could take this by-phrase as one of its own arguments, the phrase is not treated as a
        // passive agent.
        for (Node head : node.hierarchy().skip(1)) {
          if (EnglishValences.potentialValences(head).stream().anyMatch(valence -> valence.recognizesArgument(node))) {
            return true;
          }
        }
        return false;
      }))
    .andNot(N.inFormSequence(0, "nature", "of"))
    .andNot(N.noPos("NNP").withHead("obl", N.inPhrase(N.lemma("send|publish"))))
    ;

  /**
   * Dependency relations that mark the passive auxiliary; makeVerbsActive removes this auxiliary
   * or turns it into a form of "do".
   */
  private static final String AUX_PASS_COP = "aux:pass|cop";
  /**
   * A past participle outside xcomp, without an "as" adverb, with an aux:pass or cop that is not a
   * subjunctive "be". The auxiliary must not be split from the verb by an unpaired quote, and must
   * not be a contracted 's on a verb that has an obj. It also rejects participles followed
   * directly by a noun obj when the verb's valence allows obj but not iobj.
   */
  static final NodePattern PASSIVE_VOICE = N.pos("VBN").noHeadRelation("xcomp")
    .noDependents("advmod", N.form("as"))
    .withDependent(AUX_PASS_COP, not(EnglishTreePatterns.subjunctiveBe)
                                 .andNot(custom(aux -> hasQuotationsBetween(aux, aux.head())))
                                 .andNot(N.form("['’`‘]s").withHead(N.withDependent("obj")))
    )
    // PoS Tagger sometimes confuses passive verbs with adjectives
    .andNot(
      N.withDependent("obj", N.pos("NN.*").directlyAfterHead().noPos("VBG").noLemma("much|little"))
        .and(EnglishValences.mayHaveArgument("obj").andNot(EnglishValences.mayHaveArgument("iobj")))
        .trace("misparsed 'they were valued members'")
    );

  /**
   * Excludes passives that have an advcl matching SemanticRules.subjectModifier.
   */
  private static final NodePattern withSubjectModifier = N.withDependent("advcl", SemanticRules.subjectModifier);

  /**
   * Marks the participle and stretches the reported range back to a "be" auxiliary if there is
   * one. It requires a non-gerund "be" auxiliary and excludes passives inside quotes, subjects
   * matching the agreement error pattern, and hyphen-attached forms. The andOr keeps a verb if it
   * has a by-phrase, is the misparsed "know" case, or is outside the listed idiom lemmas and is
   * not tagged JJ.
   */
  private static final NodePattern ruleCommon = PASSIVE_VOICE
    .markAs("Participle")
    .withOptionalDependent("cop|aux|aux:pass", N.lemma("be").reportRangeTo("Participle"))
    .withDependent("cop|aux|aux:pass", N.lemma("be").noPos("VBG"))
    .andNot(CommonPatterns.insideQuotes)
    .andNot(withSubjectModifier)
    .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", SubjectVerbAgreement.errorPattern)
    .andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen))
    // idioms and collapsed phrases
    .noLemma("please|devastate|bore|interest")
    .andOr(
      N.withDependent("obl", EnglishTreePatterns.byPP),
      N.lemma("know").withDependent("nsubj").withDependent("expl"),// CoreNLP error: "I need to be known"
      N
        .noLemma("bind|mean|suppose|get|marry|addict|condition|lose|know|commit|prepare")
        .andNot(N.form("left").withDependent("xcomp"))
        .noForm(".*shit") // ignore "be bullshitted" etc.
        .noPos("JJ") // "deeply bored"
    )
    .andNot(N.form("made").withDependent("nsubj:pass", N.form("rules?|promises?"))) // "rules/promises made"
    .andNot(N.withDependent("nsubj:pass", Questions.whPhrase.withDependent("acl:relcl")))
    ;

  /**
   * Marks the subject as "Subj". This is either an nsubj or csubj variant whose phrase holds an
   * even number of quotes, or an expletive "it" whose auxiliary is not "are" or "were".
   */
  private static final NodePattern withSubject = or(
    N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subj")
      .andNot(custom(node -> hasQuotationsBetween(node.phraseStart(), node.phraseEnd())))),
    N.withDependent("expl", N.form("it").markAs("Subj"))
      .noDependents("cop|aux|aux:pass", N.form("are|were"))
    );// exception: nsubj is misparsed expl (you have a problem, it needs solving)

  /**
   * Matches an agent (possibly reached through acl) with an advcl or relative clause that starts
   * right after a comma. makeAgentSubj then appends a comma to the moved subject so the clause
   * stays set off.
   */
  private static final NodePattern needCommaAfter = CommonPatterns.possiblySkipDown("acl",
    N.withDependent("advcl|acl:relcl", N.withPhraseStart(N.directlyAfter(CommonPatterns.comma))));
  /**
   * Shared by the anyPassive message and its example.
   */
  private static final String ANY_PASSIVE_MSG = "Passive voice can make your text less comprehensible";
  private static final String LESS_READABLE_MSG = "This sentence might be clearer in the active voice";

  // allows "any or some of them were killed by soldiers"; "_any_day now"
  private static final NodePattern awkwardPostHeadAdverb = N.form("only|(any|some|no|every)(day|where)");
  /**
   * Spaced dash-like hyphens and dash nodes. Unspaced hyphens between number-like tokens, as in
   * 3-5, are left out because they mark ranges, not asides.
   */
  private static final NodePattern parentheticalDashLike = or(
    CommonPatterns.dashLikeHyphens.spaceAround(),
    CommonPatterns.DASH_NODE
  ).andNot(N.noSpaceAround().directlyAfter(CommonPatterns.withNumberLikeForm).directlyBefore(CommonPatterns.withNumberLikeForm));
  /**
   * Counts dash-like nodes yielded by nextUntil from the phrase start to the phrase end. An odd
   * count, such as 1, means the phrase crosses only one side of a dashed aside, so the agent
   * cannot be moved cleanly.
   */
  private static final NodePattern unclosedParenthetical = custom(n ->
    n.phraseStart().nextUntil(n.phraseEnd()).filter(parentheticalDashLike::matches).count() % 2 == 1);
  /**
   * A dot whose end offset equals the end of an abbreviation found by the English
   * sentence-tokenizer patterns. The whole tree text is scanned on each test.
   */
  private static final NodePattern abbrDot = CommonPatterns.dot.and(n ->
    AbbreviationPatterns.forSentenceTokenizer(Language.ENGLISH).find(n.tree().text()).stream().anyMatch(r -> r.getEndExclusive() == n.endOffset()));
  /**
   * An abbreviation dot not directly followed by a lowercase word, so it may also end the
   * sentence.
   */
  private static final NodePattern abbrOrSentenceEndDot = abbrDot.andNot(N.directlyBefore(CommonPatterns.lowerCase));

  /**
   * Detects list or apposition structure that blurs where the agent ends. Three shapes count: a
   * comma-introduced appositive outside parentheses; a single conjunct without a coordinator, or a
   * plural noun with exactly two conjuncts where only the second has a coordinator and no comma;
   * or a post-head adjective after a comma.
   */
  private static final NodePattern withApposLike = or(
    N.withDependent("appos", N.withPrevSibling(CommonPatterns.comma).andNot(CommonPatterns.parenthesizedPhrase)),
    N.withDependent("conj", N.markAs("Conj1"))
      .andOr(not(CommonPatterns.severalDependents("conj")).and(NodePattern.markedNodeMatches("Conj1", N.noDependents("cc"))),
             N.pos("NNS").withDependent("conj", N.after("Conj1").markAs("Conj2"))
               .noDependents("conj", N.after("Conj2"))
               .and(NodePattern.markedNodeMatches("Conj1", N.noDependents("cc")))
               .and(NodePattern.markedNodeMatches("Conj2", N.withDependent("cc").noDependents("punct", CommonPatterns.comma)))
      )
    ,
    N.withDependent("amod", N.afterHead().withPrevSibling(CommonPatterns.comma))
  );

  // "elevate health issues to the top"
  private static final NodePattern nonMovableAgent = or(
    N.form("any(one|body|thing)"),
    // "something done by his determination"; '...but he is') '...by the end of the road'
    N.withDependent("nmod:poss", N.form("his|her|its|their")),
    // conjunction with something we don't consider agent: "by act and will", "by goal and technique"
    N.withDependent("conj", or(N.pos("VBN"), N.withDependent("case", N.form("by")))),
    // location
    N.pos("NN.*").withDependent("nmod", N.withDependent("case", N.form("in|at"))),
    // "(and) made by his followers from Uganda and Persian territory" - verb with the agent is within acl modifying nmod
    // but keep in mind "found by . ."
    N.withPhraseEnd(or(N.directlyBefore(N.form("from")), abbrOrSentenceEndDot,
      N.directlyBefore(abbrOrSentenceEndDot), awkwardPostHeadAdverb,
      N.directlyBefore(awkwardPostHeadAdverb.withHead(EnglishTreePatterns.clause)))),
    N.withNextSibling(CommonPatterns.comma.withNextSibling(N.withHeadRelation("obl").withDependent("conj"))),

    // "imagine my shock upon learning that alternative medicine is most popular in the richest countries"
    unclosedParenthetical,
    N.withDependent("appos", N.withDependent("mark|det",N.form("that"))),
    // "and their conclusion by the way was mistaken", "and again calling the news 'joke2' by Pearl"
    withApposLike.andNot(needCommaAfter),
    N.withDependent("nmod", N.afterHead().and(withApposLike)),
    // "the contract is given by some cheater (see 14:58)"
    N.withPhraseEnd(CommonPatterns.openingParen)
  );

  /**
   * "it" as passive or expletive subject of a verb with a clausal complement. In that case the
   * agent replaces "it" and no object is reinserted, because invokeAction makes makePatientObj
   * empty.
   */
  private static final NodePattern expletiveIt = N.form("it").withHead("nsubj:pass|expl", N.withDependent("ccomp"));

  // Stanford Tagger sometimes generates these from expletive 'it', e.g. in "It is important that it is known by Ds"
  private static final NodePattern misparsedExpletiveIt =
    N.form("it").withHead("nsubj:pass|expl",
      or(N.withDependent("obl", EnglishTreePatterns.byPP.withDependent("acl:relcl", EnglishTreePatterns.withThatMark)),
         N.withDependent("parataxis", N.withDependent("nsubj.*|mark", N.form("that")))));

  // We used to save even this case: "is required by specific patterns that are discussed in Chapter 3",
  // but it seemed like the only case. The patterns about AP recall cases which *don't* need to be saved.
  private static final NodePattern thatComplementizerPronounAmbiguity = N.pos("NNP?")
    .withHead("nsubj.*", N.afterHead().withHeadRelation("ccomp|acl:relcl"))
    .withDependent("det", CommonPatterns.firstChildPhrase.form("that"));

  // "...promises made to him ... by some Zulu chiefs"
  private static final NodePattern withExternalSubjectModifyingPhrase =
    N.markAs("Subj").withHead("nsubj:pass", N.withDependent("obl", N.before("Subj").withDependent("case", N.form("like"))));

  /**
   * Subjects that are not moved into object position: bare letter words without POS that are not
   * capitalized named entities, misparsed expletives, subjects with an external "like" phrase, the
   * "that" pronoun ambiguity, and phrases ending at or before a dash.
   */
  private static final NodePattern nonMovablePatient = or(
    CommonPatterns.letterWord.noPos().andNot(CommonPatterns.capitalized.label("PERSON|PRODUCT|ORGANIZATION")),
    misparsedExpletiveIt,
    withExternalSubjectModifyingPhrase,
    thatComplementizerPronounAmbiguity,
    N.withPhraseEnd(or(EnglishTreePatterns.dashes, N.directlyBefore(EnglishTreePatterns.dashes)))
  );

  /**
   * "well" before the verb, or "all" before a verb whose passive subject is a wh-word or personal
   * pronoun. invokeAction moves such an adverb after the active verbs.
   */
  private static final NodePattern movableAdverb = N.beforeHead().andOr(
    N.form("well"),
    N.form("all").withHead(N.withDependent("nsubj:pass", N.pos("W.*|PRP"))));

  /**
   * Cases where the rewrite is not offered at all: wh-determined or specially nested wh subjects,
   * a wh-pronoun sibling before the verb, "not only" structures, an adverb before a hyphen or an
   * "only by" style sequence, a non-by obl combined with a subjectless conjunct, and an adverb set
   * off by commas after the verb.
   */
  private static final NodePattern skipSuggestion = or(
    N.withDependent("nsubj:pass", N.withDependent("det", N.pos("WP\\$?"))),
    N.withDependent("nsubj:pass", Questions.whPhrase)
      .withHead("conj", N.withHead("advcl", N.withHeadRelation("acl:relcl"))),
    N.withPrevSibling(N.pos("WP\\$?").afterHead()),
    N.withDependent("cc:preconj|advmod", N.directlyAfter(EnglishTreePatterns.notOnly)),
    N.withDependent("advmod", or(
      movableAdverb.directlyBefore(CommonPatterns.HYPHEN_NODE),
      N.inFormSequence(0, "solely|only|exactly|precisely|exclusively", "by"))),
    N.withDependent("obl", N.noDependents("case", N.form("by")).afterHead()).withDependent("conj", N.noDependents("nsubj")),
    N.withDependent("advmod", N.afterHead().directlyBefore(CommonPatterns.comma).directlyAfter(CommonPatterns.comma))
  );

  /**
   * Returns true if an odd number of quotation marks lies after start before end.
   */
  private static boolean hasQuotationsBetween(Node start, Node end) {
    // An odd count means one side of a quotation is inside the range and the other is not, e.g. 1
    // quote gives true and 2 give false.
    return start.nextUntil(end).filter(EnglishTreePatterns.quotations::matches).count() % 2 != 0;
  }

  /**
   * Superlatives, "very" or "only" modifiers, or a phrase starting right after a coordinator. A
   * subject like this is kept in front, so lessReadablePassive stays silent.
   */
  private static final NodePattern seemsProminent = or(
    N.pos("JJS"),
    N.withDependent("amod", or(N.pos("JJS"), N.withDependent("advmod", N.form("very|only")))),
    // "...were found _and princesses were given"
    N.withPhraseStart(N.directlyAfter(N.withHeadRelation("cc.*"))));
  /**
   * An indefinite article, or a plural-looking noun with no determiner.
   */
  private static final NodePattern seemsIndefinite =
    or(N.withDependent("det", N.form("an?")),
       // "requests made by literate peasants". cf: peasants were requested ... etc.
       or(N.pos("NNS"), nonMovablePatient.form(".*s")).noDependents("det"));
  private static final NodePattern seemsMoreDefinite =
    or(N.form("some"), N.withDependent("det", N.form("the|this|that|both")),
       N.withDependent("amod", N.form("other")),
       N.withDependent("nmod:poss"));

  /**
   * Allows a relative pronoun that sits directly before the auxiliary. The passive verb must be
   * directly followed by "by" and then the agent head, with nothing after that head. Only then is
   * an object relative like "which he wrote" produced.
   */
  private static final NodePattern allowObjectRelative =
    N.form("that|which|who|what").directlyBefore(
      N.withHeadRelation("cop|aux|aux:pass")
    ).withHead("nsubj:pass", N.markAs("PassiveVerb").withDependent("obl", N.withDependent("case", N.form("by").directlyBeforeHead().directlyAfter("PassiveVerb")).noDependents(N.afterHead())));
  /**
   * The subject is a relative or wh-word in a relative or complement clause, or "which" in an
   * advcl or parataxis, possibly through conjunction. Rewriting such a clause turns the subject
   * into an object relative.
   */
  private static final NodePattern willProduceObjectRelative =
    CommonPatterns.possiblyConj(
      or(
        N.withHeadRelation("acl:relcl|ccomp").and(markedNodeMatches("Subj", or(N.form("that"), Questions.whPhrase))),
        N.withHeadRelation("advcl|parataxis").and(markedNodeMatches("Subj", N.form("which"))))
    );

  /**
   * Returns the full active-voice rewrite for a passive head, or null if any step cannot be done.
   * Both rules call it after their pattern checks, so head is already a passive participle with a
   * "be" auxiliary.
   */
  @Nullable
  private static TextChange invokeAction(Node head) {
    if (skipSuggestion.matches(head)) return null;

    // A missing patient or passive auxiliary (null) ends the attempt.
    Node patient = head.findSingleDependent("nsubj.*|expl");
    Node auxPass = head.findSingleDependent(AUX_PASS_COP);
    if (patient == null || auxPass == null) return null;

    if (nonMovablePatient.matches(patient)) return null;

    // When tracePatient is set, the relative pronoun stays in front. The agent is inserted right
    // after it and no object is reinserted.
    boolean tracePatient = false;
    if (willProduceObjectRelative.match(head, NodeMatch.EMPTY.withMarkedNode("Subj", patient)) != null) {
      if (!allowObjectRelative.matches(patient)) return null;
      tracePatient = true;
    }

    // conjoined verbs which have no explicit subject for their own have the same subject as the head:
    // "asked by him and challenged by us"
    List<Node> allVerbs = StreamEx.of(head)
      .append(head.findDependents("conj"))
      .takeWhile(n -> n == head || !n.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .toList();
    // allVerbs holds the head plus its conjuncts up to, but not including, the first conjunct with
    // its own subject; takeWhile drops every later conjunct too. Agent candidates come from all
    // these verbs' dependents, and the list goes through singleOrNull, so a null result ends the
    // attempt.
    Node agent = FeatureUtil.singleOrNull(StreamEx.of(allVerbs).flatCollection(Node::allDependents).filter(passiveAgent::matches).toList());
    // agent can only be placed after the verb
    if (agent == null || agent.isBefore(head)) return null;
    if (nonMovableAgent.matches(agent)) return null;

    // Nodes the rewrite would touch. If the tree's odd-parse registry reports a message for any of
    // them, no change is offered.
    Set<Node> touched = StreamEx.of(allVerbs).append(patient, auxPass, agent).filter(Objects::nonNull).toSet();

    // "If he (patient) is spotted, those things are reported to the commanding officer in the evening"
    if (touched.stream().anyMatch(n -> head.tree().crazyParseNodes().getCrazyMessage(n) != null)) return null;

    // Conjuncts with a present or past aux, a non-participle tag, or a base or present tag do not
    // share the passive structure. Rewriting them would garble the sentence.
    NodePattern differentStructure = or(N.withDependent("aux", N.pos("VBZ|VBD")), N.noPos("VBN"), N.pos("VBP?"));
    if (allVerbs.stream().anyMatch(n -> n != head && differentStructure.matches(n))) return null;

    // With "itself" as agent, the patient stays subject and drives number agreement, and only the
    // preposition is deleted.
    boolean itself = agent.hasForm("itself"); // "received by itself" -> "hoped itself ..."
    TextChange makeVerbsActive = makeVerbsActive(auxPass, allVerbs, itself ? patient : agent, patient);
    if (makeVerbsActive == null) return null;

    if (itself) {
      Node by = agent.phraseStart();
      // Deletes from the end of the node before "by" to the end of "by", which takes out the space
      // and the preposition together.
      TextChange removeBy = TextChange.replace(Objects.requireNonNull(by.prevNode()).endOffset(), by.endOffset(), "");
      return makeVerbsActive.and(removeBy);
    }

    // The patient phrase may include a licensed trailing comma and skips a leading "not" or comma.
    NodeRange patientPhrase = patientPhrase(patient);
    TextChange makeAgentSubj = makeAgentSubj(tracePatient, agent, patientPhrase);
    if (makeAgentSubj == null) return null;

    // The object goes after the last conjoined verb, so it follows all the active verbs, e.g.
    // "asked and challenged him".
    int afterVerbs = objectInsertionOffset(Iterables.getLast(allVerbs), patient);

    // Inserts a space at the insertion point, then the patient in objective case, with a trailing
    // comma dropped when it would dangle. This is skipped for a traced relative pronoun or an
    // expletive "it".
    TextChange makePatientObj =
      tracePatient || expletiveIt.matches(patient)
      ? TextChange.EMPTY : 
      TextChange.insert(afterVerbs, " ").and(
        Formatter.moveFragment(toObjective(patient, avoidDanglingPunctuation(patientPhrase, agent)), patientPhrase,
                                                   TextRange.fromLength(afterVerbs, 0)));

    // Only the first movable adverb is moved. Its original text is deleted up to the start of the
    // next node, so its trailing space goes with it.
    TextChange moveAdv = StreamEx.of(head.findDependents("advmod")).findFirst(movableAdverb::matches).map(
      adv -> TextChange.insert(afterVerbs, " ").and(Formatter.moveFragment(adv.phraseText(), phraseNodeRange(adv), TextRange.fromLength(afterVerbs, 0))).and(TextChange.replace(adv.startOffset(), adv.neighbor(1).startOffset(), ""))
    ).orElse(TextChange.EMPTY);

    return makeAgentSubj.and(moveAdv).and(makePatientObj).and(makeVerbsActive);
  }

  /**
   * A token directly after the verb: a compound particle, or a preposition in obl or advmod other
   * than "before", which may be stranded.
   */
  private static final NodePattern verbParticle = N.directlyAfterHead().andOr(
    N.withHeadRelation("compound:prt"),
    N.pos("IN").withHeadRelation("obl|advmod").noForm("before") // 'before preposition' may be stranded
  );

  /**
   * The first alternative anchors on a particle ("moved on") or on the preposition after a
   * directly following obj ("moved to Canada"). The last alternative marks the verb itself, so the
   * whole pattern always produces an anchor.
   */
  private static final NodePattern objectInsertionAnchor = or(
    N.directlyBefore(or(
      verbParticle.markAs("Anchor"), // "moved on"
      N.withHeadRelation("obj").directlyBefore(N.pos("IN").withHeadRelation("obl").markAs("Anchor")))), // "moved to Canada"
    N.markAs("Anchor")
  );

  private static int objectInsertionOffset(Node verb, Node patient) {
    Node anchor = Objects.requireNonNull(objectInsertionAnchor.match(verb)).getMarkedNode("Anchor");
    // When the anchor is a particle and the patient is a pronoun that goes before particles,
    // insertion moves to before the particle, e.g. "turned it off" instead of "turned off it".
    if (anchor.prevNode() != null && verbParticle.matches(anchor) && EnglishTreePatterns.pronounToPlaceBeforeParticle.matches(patient)) {
      anchor = anchor.prevNode();
    }
    return anchor.endOffset();
  }

  /**
   * Builds, for each verb in allVerbs, the change to its auxiliary and to its verb form, then
   * reinflects the head's first have/be auxiliary for the new subject. agent is whatever node
   * decides number, which is the patient in the "itself" case. Returns null when any number or
   * inflection is unknown.
   */
  @Nullable
  private static TextChange makeVerbsActive(Node auxPass, List<Node> allVerbs, Node agent, Node patient) {
    Node head = allVerbs.get(0);
    TextChange makeVerbsActive = TextChange.EMPTY;
    for (Node verb : allVerbs) {
      // A conjunct with no auxiliary of its own falls back to the head's auxiliary, which the head
      // iteration already changed.
      Node localAux = Objects.requireNonNullElse(verb.findSingleDependent(AUX_PASS_COP), auxPass);
      boolean past = isPast.matches(localAux);
      VerbInflectionNumber number = VerbInflectionNumber.fromLikely(verb, agent);

      // Do-support is needed after a negated auxiliary or an inverted one, e.g. "Was it written by
      // him?" becomes "Did he write it?". It is not used when another aux precedes the passive
      // one.
      boolean needsDoSupport = (EnglishTreePatterns.negation.matches(localAux.nextNode()) || localAux.isBefore(patient))
                               && verb.findDependents("aux").stream().noneMatch(n -> n.isBefore(localAux));
      if (verb != head && localAux == auxPass) {
        // the shared auxiliary is already handled together with the head verb
      }
      else if (needsDoSupport) {
        // "do" needs a known number, e.g. plural past gives "did" and singular present gives
        // "does".
        if (number == null) return null;
        makeVerbsActive = makeVerbsActive.and(TextChange.replace(localAux.textRange(),
                                                                 TreeSupport.preserveCase(localAux.form(), number.past(past).inflectDo(), verb.language())));

      } else {
        // Removes the auxiliary through the formatter so the surrounding spacing is adjusted.
        TextChange.Replacement removal = new TextChange.Replacement(localAux.textRange(), "");
        makeVerbsActive = makeVerbsActive.and(UnformattedChange.from(removal).formatChange(localAux.tree()));
      }

      // Only the head verb gets the agent as subject; for conjuncts it is null, which only matters
      // for have-contractions.
      String finite = inflectMainVerb(verb, needsDoSupport, past, number, verb == head ? agent : null, localAux);
      if (finite == null) return null;

      makeVerbsActive = makeVerbsActive.and(TextChange.replace(verb.textRange(), TreeSupport.preserveCase(verb.form(), finite, verb.language())));
    }

    Node firstCopAux = Objects.requireNonNull(EnglishTreePatterns.findFirstCopAux(head));
    if (firstCopAux != auxPass && firstCopAux.hasLemma("have|be")) {
      String finite = toFinite(firstCopAux, false, isPast.matches(firstCopAux), VerbInflectionNumber.fromLikely(head, agent), agent);
      if (finite == null) return null;
      if (!finite.equalsIgnoreCase(firstCopAux.form())) {
        makeVerbsActive = makeVerbsActive.and(TextChange.replace(firstCopAux.textRange(),
                                                                 TreeSupport.preserveCase(firstCopAux.form(), finite, firstCopAux.language())));
      }
    }
    return makeVerbsActive;
  }

  /**
   * Starts from the patient's own phrase span.
   */
  private static NodeRange patientPhrase(Node patient) {
    Node end = patient.phraseEnd();
    Node next = end.nextNode();

    // "issued by Office of Management and Budget (OMB), ..."
    if (CommonPatterns.comma.matches(next) &&
        Commas.allCommaLicenses(next.tree()).stream().anyMatch(c -> c.start.isBefore(next) && c.allows(next))) {
      // "issued by Office of Management and Budget (OMB), ..." keeps its closing comma when an
      // earlier comma license allows it, so the comma moves with the phrase.
      end = next;
    }
    // it's not clear why CoreNLP places such notes as "don't" inside expressions like "don't listen to me by dad"
    Node start = patient.phraseStart();
    if (start.hasForm("not|,") && start.nextNode() != null) {
      start = start.nextNode();
    }
    return new NodeRange(start, end);
  }

  /**
   * Puts the agent, without "by" and in nominative case, where the patient phrase was, and deletes
   * the original " by X". With tracePatient, the target is an empty point after the relative
   * pronoun, and a space is inserted before the agent.
   */
  @Nullable
  private static TextChange makeAgentSubj(boolean tracePatient, Node agent, NodeRange patientPhrase) {

    TextRange patientPhraseRange =
      tracePatient
      ? TextRange.fromLength(patientPhrase.end().endOffset(), 0)
      : patientPhrase.textRange();

    NodeRange agentPhrase = phraseNodeRange(agent);
    Node npEnd = agentPhrase.end();
    Node by = agentPhrase.start();
    // The agent phrase starts with "by"; the noun phrase proper begins at the next node.
    Node npStart = by.nextNode();
    
    Node beforeBy = by.prevNode();
    // Without a node before "by", there is no offset from which to delete " by X".
    if (beforeBy == null) return null;

    String subjText = toNominative(agent, npStart, npEnd);
    if (needCommaAfter.matches(agent) && !subjText.endsWith(",")) {
      subjText += ",";
    }

    // If the agent ends right before an abbreviation dot, the dot travels with the subject and is
    // included in the deleted range.
    if (abbrDot.matches(npEnd.nextNode())) {
      subjText += ".";
      npEnd = npEnd.nextNode();
    }
    
    // For a reflexive agent the deletion stops at "by", so the reflexive word stays after the verb
    // while its nominative form becomes the subject.
    boolean leaveReflexive = agent.hasForm("(my|your|him|her|them|our)(self|selves)"); // passive and active voices are identical
    TextChange makeAgentSubj = Formatter.moveFragment(subjText, new NodeRange(npStart, npEnd),
      patientPhraseRange).and(TextChange.replace(beforeBy.endOffset(), (leaveReflexive ? by : npEnd).endOffset(), ""));
    
    return tracePatient ? TextChange.insert(patientPhrase.end().endOffset(), " ").and(makeAgentSubj) : makeAgentSubj;
  }

  /**
   * Past tense comes from a VBD auxiliary or a contracted 'd.
   */
  private static final NodePattern isPast = or(N.pos("VBD"), N.form("['’`‘]d"));

  /**
   * The form of the passive auxiliary decides the active verb form: "being" gives a gerund ("is
   * being baked" becomes "is baking"), "been" gives a participle, and bare "be" gives the base
   * form ("must be solved" becomes "must solve"). Only finite auxiliaries lead to toFinite.
   */
  @Nullable
  private static String inflectMainVerb(Node verb,
                                        boolean needsDoSupport,
                                        boolean past,
                                        @Nullable VerbInflectionNumber number,
                                        @Nullable Node agent,
                                        Node auxPass) {
    if (auxPass.hasPos("VBG")) {
      return inflectParticiple(verb, "VBG");
    }
    if (auxPass.hasPos("VBN")) {
      return inflectParticiple(verb, "VBN");
    }
    if (auxPass.hasPos("VB")) {
      return inflectParticiple(verb, "VB");
    }
    return toFinite(verb, needsDoSupport, past, number, agent);
  }
  
  /**
   * Picks the finite form of a verb or auxiliary for the new subject. It handles "have" and its
   * contractions, "be", do-support, past and present. A null number returns null wherever
   * agreement is needed.
   */
  @Nullable
  private static String toFinite(Node verb, boolean needsDoSupport, boolean past,
                                 @Nullable VerbInflectionNumber number,
                                 @Nullable Node localSubject) {
    if (verb.hasForm("(ha|['’`‘])(ve|s|d)")) {
      // Past "have" is always "had", so number no longer matters.
      if (past) number = VerbInflectionNumber.singular;
      if (number == null) return null;
      boolean pronounSubject = localSubject != null && localSubject.hasPos("PRP");
      boolean wasContracted = EnglishTreePatterns.startsWithApostrophe.matches(verb);
      boolean contract = wasContracted && pronounSubject;
      // A contraction is kept only after a pronoun subject: charAt(0) plus full.substring(2) turns
      // "has" into "'s", "have" into "'ve" and "had" into "'d". After a noun subject the full form
      // gets a leading space, because the contraction had none.
      String prefix = wasContracted && !pronounSubject ? " " : "";
      String full = number.past(past).inflectHave();
      return contract ? verb.form().charAt(0) + full.substring(2) : prefix + full;
    }

    if (verb.hasLemma("be") && !needsDoSupport) {
      if (number == null) return null;
      return number.past(past).inflectBe();
    }

    // With do-support the auxiliary carries tense and number, so the verb takes its base form.
    if (needsDoSupport) {
      return inflectParticiple(verb, "VB");
    }
    if (past) {
      return inflectParticiple(verb, "VBD");
    }
    if (number == null) return null;

    // A present-tense singular subject takes the -s form; every other number takes the base form.
    return inflectParticiple(verb, number == VerbInflectionNumber.singular ? "VBZ" : "VB");
  }

  /**
   * Asks the tree support to inflect the participle from VBN to the requested tag. It takes the
   * first suggestion, or returns null when there is none.
   */
  @Nullable
  private static String inflectParticiple(Node verb, String pos) {
    List<String> sug = verb.tree().treeSupport().inflectNode(verb, "VBN", pos);
    return sug.isEmpty() ? null : sug.get(0);
  }

  private static NodeRange phraseNodeRange(Node node) {
    return new NodeRange(node.phraseStart(), node.phraseEnd());
  }

  /**
   * Maps object and reflexive pronouns to subject forms, e.g. "by himself" gives "he". Other
   * agents keep their own text, from the word after "by" to the phrase end.
   */
  private static String toNominative(Node node, Node npStart, Node npEnd) {
    return node.hasForm("me|myself") ? "I" : 
           node.hasForm("him(self)?") ? "he" :
           node.hasForm("her(self)?") ? "she" :
           node.hasForm("them(selves)?") ? "they" :
           node.hasForm("us|ourselves") ? "we" :
           node.hasForm("you(rself|rselves)?") ? "you" : rangeText(npStart, npEnd);
  }

  private static String rangeText(NodeRange range) {
    return rangeText(range.start(), range.end());
  }

  /**
   * Takes the raw sentence text between the two nodes, so inner spacing and punctuation stay as
   * written.
   */
  private static String rangeText(Node start, Node end) {
    return start.tree().text().substring(start.startOffset(), end.endOffset());
  }

  /**
   * Subject pronouns become object forms. Any other patient, including "it" and "you", keeps its
   * text over the given range.
   */
  private static String toObjective(Node node, NodeRange range) {
    return node.hasForm("I") ? "me" : 
           node.hasForm("he") ? "him" :
           node.hasForm("she") ? "her" :
           node.hasForm("they") ? "them" :
           node.hasForm("we") ? "us" :
           rangeText(range);
  }

  /**
   * Drops the patient's trailing comma when the agent is followed by punctuation or nothing.
   * Otherwise the moved object would leave ",." or end the text with a comma.
   */
  private static NodeRange avoidDanglingPunctuation(NodeRange range, Node agent) {
    if (CommonPatterns.comma.matches(range.end())) {
      Node next = agent.phraseEnd().nextNode();
      if (next == null || NodePattern.PUNCT.matches(next)) {
        return new NodeRange(range.start(), range.end().neighbor(-1));
      }
    }
    return range;
  }

  /**
   * Reports every passive with a subject, including one reached through conjunction. The match is
   * kept even when invokeAction returns null, so such findings carry no correction.
   */
  private static NodePattern anyPassive() {
    return ruleCommon.and(CommonPatterns.possiblyConj(withSubject))
            .and((node, match) -> {
              TextChange change = invokeAction(node);
              return change == null ? match : match.withCorrector(NodeCorrector.fromChanges(List.of(change)));
            }).message(ANY_PASSIVE_MSG);
  }

  /**
   * Reports a passive with a short or more important by-agent. Unlike anyPassive, the final step
   * returns null when no rewrite can be built, so every report from this rule has a correction.
   */
  private static NodePattern lessReadablePassive() {
    NodePattern unknownProminencePronoun = N.form("it|they"); // 'who' and 'what' may be quite prominent, e.g. comply with what someone wants
    NodePattern unknownWord = CommonPatterns.letterWord.noPos().andNot(CommonPatterns.capitalized); // proper names, unknown length, can be prominent
    NodePattern ignoreOnSameProminence = N.lemma("cause");

    return ruleCommon.message(LESS_READABLE_MSG)
      .withDependent("obl",
        passiveAgent
          .afterHead()
          .markAs("Agent")
          .noLemma("some|this|that|all")
          // "the cake is baked by his mom"
          .noDependents("nmod:poss", N.form("his|her|their|its")))
      // misparsed
      .andNot(N.noDependents("aux").and(markedNodeMatches("Agent", N.noPos()))) //"was plagued by it since the design went bad."
      .noDependents("conj")
      .and(withSubject)
      .noForm("backed|accompanied|borne?") // not a passive
      .markAs("Passive")
      .andNot(markedNodeMatches("Subj",
                                or(unknownProminencePronoun,
                                   unknownWord, // unknown words usually do not add useful info
                                   CommonPatterns.possiblySkipDown("nmod", N.withDependent("acl", N.sameWordAs("Passive"))),
                                   N.inFormSequence(1, "how", "many|much") // "how many are ... by which"
                                )))
      // negative subject is usually much more important than a positive agent
      .andNot(N.withDependent("advmod", N.form("yet")).and(markedNodeMatches("Subj", NegativePhrases.negativeNominal)))

      .andNot(willProduceObjectRelative.andNot(markedNodeMatches("Subj", allowObjectRelative)))
      .andNot(N.withPhraseStart(afterSkipping(NodePattern.PUNCT, N.inPhrase(PASSIVE_VOICE))))
      .and(custom((node, match) -> {
        // "Subj" and "Agent" were marked by withSubject and by the obl by-phrase condition above.
        Node subj = match.getMarkedNode("Subj"), agent = match.getMarkedNode("Agent");
        // Example: "by the neighbours' dog" has 22 characters, so agentLength is 19. That is at
        // most 20 but above 10, so the passive is kept when the subject phrase has 19 characters
        // or fewer.
        int agentLength = agent.phraseText().length() - "by ".length();
        // if the `by`-phrase is long, we keep the passive voice
        // "can be no greater than the trees it burns"
        if (agentLength > 20) return null;
        if (agentLength > 10 && subj.phraseText().length() <= agentLength) return null;

        // compare the animacy of the subject and the agent
        CompoundAnimacy subjAnimacy = CompoundAnimacy.forNode(subj), agentAnimacy = CompoundAnimacy.forNode(agent);
        // A subject whose compound animacy orders before the agent's keeps the passive.
        if (subjAnimacy != null && agentAnimacy != null && subjAnimacy.compareTo(agentAnimacy) < 0) {
          return null;
        }
        // "cause" is reported only when the two animacies are known and differ.
        if ((subjAnimacy == null || agentAnimacy == null || subjAnimacy.equals(agentAnimacy)) && ignoreOnSameProminence.matches(node)) {
          return null;
        }

        if (seemsProminent.matches(subj)) return null;

        if (seemsIndefinite.matches(agent) && seemsMoreDefinite.matches(subj)) return null;

        // Two capitalized names are left alone unless both are tagged as persons.
        if (properNamesOfUnknownRelativeImportance(subj, agent)) {
          return null;
        }

        return match;
      })).and((node, match) -> {
        TextChange change = invokeAction(node);
        return change == null ? null : match.withCorrector(NodeCorrector.fromChanges(List.of(change)));
      });
  }

  /**
   * Pairs a word's own animacy with the highest animacy among its compound and adjective
   * modifiers, so "police officers" can rank by both.
   */
  private record CompoundAnimacy(@NotNull Semantics.Animacy primary, @Nullable Semantics.Animacy secondary) implements Comparable<CompoundAnimacy> {
    @Override
    public int compareTo(@NotNull CompoundAnimacy o) {
      // Primaries decide first. On a tie each secondary is compared with the other side's primary,
      // then the two secondaries are compared with each other.
      int result = primary.compareTo(o.primary);
      if (result == 0 && secondary != null) result = secondary.compareTo(o.primary);
      if (result == 0 && o.secondary != null) result = primary.compareTo(o.secondary);
      if (result == 0 && secondary != null && o.secondary != null) result = secondary.compareTo(o.secondary);
      return result;
    }

    /**
     * Returns null when the word itself has no animacy, whatever its modifiers.
     */
    @Nullable
    static CompoundAnimacy forNode(Node node) {
      Semantics.Animacy primary = Semantics.animacy(node);
      if (primary == null) return null;
      
      Semantics.Animacy secondary = StreamEx
        .of(node.findDependents("compound|amod"))
        .map(Semantics::animacy)
        .nonNull()
        .max(Comparator.naturalOrder())
        .orElse(null);
      return new CompoundAnimacy(primary, secondary);// because of "police officers"
    }
  }

  // conservative: doesn't conflate loosely related noun, thus may also miss cases like 
  // "the edges of the earth were known by Vitruvius", or "controlled by a powerful party located to the west".
  private static boolean properNamesOfUnknownRelativeImportance(Node subj, Node agent) {
    // Both phrases must be capitalized-middle; otherwise this check does not apply.
    if (!CommonPatterns.capitalizedMiddle.matches(subj) || !CommonPatterns.capitalizedMiddle.matches(agent)) return false;
    return !CommonPatterns.nerPerson.matches(subj) || !CommonPatterns.nerPerson.matches(agent);
  }

  /**
   * Builds the two rules. The readability rule is on by default; the all-passives rule is disabled
   * by default and ignores odd parses.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Style.LESS_READABLE_PASSIVE", "Prefer active voice for improved readability", """
        When a passive sentence contains the phrase <i>by X</i>
        and the subject of the preposition (<i>X</i>) is shorter or more important than the passive subject,
        it is usually easier to read when rewritten in active voice.
        """, "https://www.ef.co.uk/english-resources/english-grammar/passive-voice/",
                         lessReadablePassive(),
                         new Example("The bread <b>is being baked</b> by him.",
                                     "This sentence might be clearer in the active voice",
                                     "He <b>is baking</b> the bread.")
      ).styleFlavor(StyleFlavor.Readability),
      new Rule.PatternRule("Style.PASSIVE_VOICE", "Avoid all passive constructions", """
        Passive voice is generally considered bad for your writing style. Although it is not a mistake, passive voice often hides the performer of the action, making your text feel evasive.
        """, "https://www.ef.co.uk/english-resources/english-grammar/passive-voice/",
                         anyPassive(),
                         new Example("In my opinion, this problem must <b>be solved</b> by a teacher",
                                     ANY_PASSIVE_MSG,
                                     "In my opinion, a teacher must <b>solve</b> this problem")
      ).disableByDefault().styleFlavor(StyleFlavor.Readability).ignoreCrazyParses());
  }
}
