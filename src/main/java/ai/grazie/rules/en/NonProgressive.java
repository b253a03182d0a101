package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Verbs that sound wrong in the progressive. prohibit selects the -ing forms to flag;
 * noSuggestions is a superset of neverProgressive.
 */
class NonProgressive {
  private static final NodePattern mightHaveDirectObject = or(N.withDependent("obj"), N.withHeadRelation("acl:relcl")); // "This seems to be ..." is a better nonsense suggestion that NonProgressive
  private static final NodePattern itIsXThat = N.withDependent("expl").withDependent("csubj|ccomp");
  private static final NodePattern nonProgressiveWhenTransitive = N.lemma("promise|concern|please|satisfy|astonish|mean|surprise|deserve");
  /**
   * Flags "use X for Y" but not "used it for two hours", where "for" takes a time unit.
   */
  static final NodePattern useFor = N.lemma("use").withDependent("obl", not(Semantics.timeUnits).withDependent("case", N.form("for")))
    .noHeadRelation("acl:relcl") // "It is handy when you use XXX for YYY"
    .noDependents("i?obj");   // "Java is used for...", "I can use for..."
  /**
   * "lack" counts only with the subject "I", possibly through a conjunct, and not before "in".
   * "know" is excluded when it has a clause or object, a noun subject and no "to" after it.
   * "depend" counts only without a personal-pronoun subject. "smell"/"taste" count only with an
   * adjective after them.
   */
  private static final NodePattern neverProgressive =
    or(N.lemma("like|believe|imagine|hate|prefer|reali[zs]e|recogni[sz]e|remember|suppose|understand|wish|seem|sound|disagree|involve|matter|owe|own|possess|contain|fear|envy|impress|belong"),
       useFor,
       N.lemma("lack").withDependent("obj|obl").directlyBefore(N.noForm("in")).and(CommonPatterns.possiblyConj(N.withDependent("nsubj.*", N.markAs("Subj")))).and(markedNodeMatches("Subj", N.form("I"))), // exclude "Lack of X leads to"
       nonProgressiveWhenTransitive.withDependent("obj").andNot(itIsXThat).andNot(N.lemma("deserve").directlyBefore(or(N.form("of"), N.pos("NN.*")))).andNot(N.lemma("astonish").withDependent("obl", N.withDependent("case", N.form("with")))),
       N.lemma("know").andNot(N.withDependent("xcomp|ccomp|obj").withDependent("nsubj", N.pos("NNP?")).directlyBefore(N.noForm("to"))), // "X knows how to do Y", "he knows Fred wants"
       N.lemma("smell|taste").withDependent("xcomp|advmod", N.pos("JJ").afterHead()), // "The weather smells fine", but "The pie smells good"
       N.lemma("depend").noDependents("nsubj", N.form("I|s?he|they|we|you")),
       N.lemma("fit").andNot(mightHaveDirectObject).andNot(itIsXThat));

  /**
   * Only -ing forms not directly after a hyphen. A determiner, possessive, adjective, case marker
   * or similar dependent marks a gerund used as a noun, so such forms are skipped.
   */
  static final NodePattern prohibit = neverProgressive
    .pos("VBG").directlyAfter(not(CommonPatterns.HYPHEN_NODE)) // "I am fully understanding"
    .noDependents("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
    .noDependents("mark", N.pos("IN").directlyBeforeHead()) // "It seems like visiting..."
    .noDependents("nsubj", N.pos("VBG"))   // "I am liking coding"
    .andNot(N.lemma("understand").noDependents("obj|ccomp").trace("verbal rather than adjectival understanding")); // "I am barely understanding what they are saying"

  /**
   * Contains every neverProgressive verb plus verbs like "see" or "think", intransitive uses of
   * "love", "feel" and similar, and verbs lacking obligatory arguments except "discourage" and
   * "encourage".
   */
  static final NodePattern noSuggestions = or(neverProgressive,
                                              N.lemma("appear|care|cost|dislike|see|exist|expect|forget|hear|include|mind|own|think|taste|depend|want|need|doubt|fit|agree|lack|deny|display|occupy|generate|allow|start"),
                                              nonProgressiveWhenTransitive,
                                              N.lemma("love|feel|smell|see|keep|tend").noDependents("obj"), // "I'm loving eating pancakes", "I'm feeling missing the office" 
                                              N.lemma("have").noDependents("obj|xcomp|ccomp"), // it's tough to support all kinds of idiomatic uses of "have"
                                              N.lemma("look").noDependents("advcl"),  // "I am looking to paint"
                                              Semantics.useSupposeTo, Semantics.rareIntransitiveMeaning, EnglishValences.lacksObligatoryArguments.noLemma("discourage|encourage"));
}
