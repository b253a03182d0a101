/*
 * Finds English words that are wrongly joined, split by a space or hyphenated, and proposes the
 * usual spelling. Static NodePattern constants describe token and dependency-tree shapes. Factory
 * methods combine them with messages and NodeCorrector edits, and pattern() merges them all into
 * one or-pattern that rule() wraps in a Rule.PatternRule. Shared helpers such as
 * hyphenateWithPrev, hyphenateWith2Next, concatWithPrev and concatWithPrevWord build the
 * replacement text for many sub-patterns, and custom lambdas reject a candidate by returning null.
 * Several static fields read earlier ones while the class initialises, so their declaration order
 * matters.
 */
package ai.grazie.rules.en;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.en.EnglishTreePatterns.aFew;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.number;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.Number.plural;
import static ai.grazie.rules.en.Semantics.fractionDenominator;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;

/**
 * Has no instance state: every member is static, and rule() is the entry point. Static
 * initialisers run top to bottom, so a field that another initialiser reads right away
 * (phrasalVerbs before phrasalVerbAsNoun and particle2PhrasalVerb, particle2PhrasalVerb before
 * spacedPhrasalVerbParticle, realCompound before adjectiveWithNumber) must stay declared above its
 * reader.
 */
@SuppressWarnings({"HardcodedFileSeparator", "DuplicatedCode", "FieldCanBeLocal"})
class WordSeparation {
  // Shown by modifiedParticiple; the same text appears as the expected message of the first
  // Example in rule().
  private static final String HYPHEN_PARTICIPLES_MESSAGE =
    "Participles after modifying words are usually written with a hyphen";
  private static final String PHRASAL_VERB_GENERIC_MESSAGE =
    "Phrasal verbs are spelled with a space";
  // Shared corrector that tries to close up the anchor with the word before it. It is combined
  // with hyphenateWithPrev in many places, so a pair may be offered both hyphenated and as one
  // word when the joined form is known to the dictionary.
  private static final NodePattern concatWithPrev = NodePattern.custom((node, match) -> {
    // The previous node must exist; if the anchor were the first token, requireNonNull would throw
    // NullPointerException.
    Node num = Objects.requireNonNull(node.prevNode());
    // A separate "-" token between the two words is stepped over, so both "fund-raise" and "fund
    // raise" test the joined form "fundraise". After this step num simply names the first word,
    // whatever it is.
    if (num.hasForm("-")) num = num.neighbor(-1);
    var concat = num.lowForm() + node.lowForm();
    // Both checks must pass: the tagger must give the joined lowercase form some POS (the ".*"
    // pattern) and EnglishHunspell must accept it. The replacement spans from the first word
    // through the anchor, so any hyphen between them is removed too.
    if (node.tree().treeSupport().tagToken(concat).hasPos(".*") && EnglishHunspell.isEnglishWord(concat, true)) {
      return match.withCorrector(NodeCorrector.replaceNodes(num, node, concat));
    }
    // If either check fails, the match is passed on unchanged, so a corrector added earlier in the
    // chain, such as a hyphenated form, is kept.
    return match;
  });

  // Matches the second half of a coordinated first element, that is, the word right after
  // "and"/"or". In "short and long term", applied to "long", it marks "short" (two tokens back) as
  // Head. Head may have no non-punctuation dependents before it. The andOr accepts the tree shapes
  // a parser may give this coordination (conj or compound to a proper noun or preposition, shared
  // compound heads, obl:npmod links back to Head). The matched word may have no dependents after
  // itself.
  private static final NodePattern secondConjPart =
    NodePattern.or(NodePattern.N.withDependent("cc", NodePattern.N.directlyBeforeHead()),
                   NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("cc")))
      .withNeighbor(-2, NodePattern.N.noDependents(NodePattern.not(NodePattern.PUNCT).beforeHead()).markAs("Head"))
      .andOr(
        NodePattern.N.withHead("conj|compound", NodePattern.N.pos("NNP?|IN").alreadyMarkedAs("Head")),
        EnglishTreePatterns.compound.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head"))
          .withHead(NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Head"))),
        NodePattern.N.withHead("compound", NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head").withHeadRelation("conj"))),
        NodePattern.N.withHead("obl:npmod", NodePattern.or(
          NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head")),
          NodePattern.N.withHead("conj", EnglishTreePatterns.compound.alreadyMarkedAs("Head")))))
      .noDependents(NodePattern.N.afterHead());

  // Matches the upper end of a range written with "to", such as "ten" in "five to ten year". The
  // word two tokens back is marked From and must be a compound or nmod. Then either From stands
  // before its own head, or the upper end hangs through obl:npmod/compound and amod off a word
  // that is linked back to From.
  private static final NodePattern secondRangePart =
    NodePattern.N.directlyAfter(NodePattern.N.form("to").withHeadRelation("case"))
      .withNeighbor(-2, NodePattern.N.markAs("From").withHeadRelation("compound|nmod"))
      .andOr(
        NodePattern.N.withNeighbor(-2, NodePattern.N.beforeHead()),
        NodePattern.N.withHead("obl:npmod|compound",
                               NodePattern.N.withHead("amod", NodePattern.or(
                                 NodePattern.N.withHead("nmod", NodePattern.N.alreadyMarkedAs("From")),
                                 NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("From"))))));

  // Matches a word glued by a no-space hyphen to the word before it, such as "year" in "five-year
  // old". Nothing about the tree is checked here.
  private static final NodePattern secondCompoundPart =
    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen.directlyAfter(NodePattern.N));

  // Matches an obl:npmod word right after a compound modifier that has no dependents and is not
  // capitalised mid-sentence, so three adjacent words form one modifier. The Oblnpmod mark also
  // lets in a compound that stands before its head and is followed by that same obl:npmod sibling.
  // A VBN right after a copula is excluded in the local tree. The obl:npmod word itself must not
  // be capitalised mid-sentence either.
  private static final NodePattern npModWithCompound = NodePattern.N
    .withHeadRelation("obl:npmod").markAs("Oblnpmod")
    .directlyAfter(NodePattern.or(NodePattern.N.directlyBeforeHead(), NodePattern.N.beforeHead().withNextSibling(NodePattern.N.alreadyMarkedAs("Oblnpmod")))
                     .withHeadRelation("compound").noDependents(".*")
                     .andNot(CommonPatterns.capitalizedMiddle)
                     .andNot(NodePattern.N.inLocalTree().pos("VBN").directlyAfter(NodePattern.N.withHeadRelation("cop"))))
    .andNot(CommonPatterns.capitalizedMiddle);

  // Matches a compound right after another non-proper compound that directly precedes its head, so
  // three adjacent words form a chain. TreeMigration.revise wraps the pattern under the label
  // "delete andNot". The andNot drops cases where the next word is a possible VBG.
  private static final NodePattern compoundWithCompound = TreeMigration.revise("delete andNot", EnglishTreePatterns.compound
    .directlyAfter(EnglishTreePatterns.compound.noPos("NNP").directlyBeforeHead())
    .andNot(NodePattern.N.directlyBefore(NodePattern.N.potentialPos("VBG"))));

  // Shared hyphenation corrector for "previous word + anchor". Depending on which shape the
  // previous word matches, it writes a suspended hyphen for a coordination or range, a three-word
  // hyphen chain, or a plain two-word hyphenation. The first two branches return early, so a
  // previous word that matches secondConjPart is never treated as a three-word chain.
  private static final NodePattern hyphenateWithPrev = NodePattern.custom((node, match) -> {
    Node prev = Objects.requireNonNull(node.prevNode());
    // Coordination or range: the report is widened to start two tokens before prev, and the
    // conjunction or "to" is kept with a dangling hyphen. For "short and long term": node "term",
    // prev "long", start "short", replacement "short- and long-term". For "five to ten year" the
    // result is "five- to ten-year".
    if (secondConjPart.matches(prev) || secondRangePart.matches(prev)) {
      Node start = prev.neighbor(-2);
      return match.withReportedRange(start.startOffset(), node.endOffset(), node.tree())
        .withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "- " + prev.neighbor(-1).form() + " " + prev.form() + "-" + node.form()));
    }
    // Three-word modifier: start is the word just before prev, and all three words are joined with
    // hyphens, so "A B C" becomes "A-B-C". The reported range is left as the pattern set it.
    if (npModWithCompound.matches(prev) || compoundWithCompound.matches(prev)) {
      Node start = prev.neighbor(-1);
      return match.withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "-" + prev.form() + "-" + node.form()));
    }
    // The previous word is already hyphenated to the word before it, as in "five-year old". Only
    // the report range is moved back to "five"; the corrector below then joins "year" and "old",
    // so the whole span reads "five-year-old".
    if (secondCompoundPart.matches(prev)) {
      Node start = prev.neighbor(-2);
      match = match.withReportedRange(start.startOffset(), node.endOffset(), node.tree());
    }
    // Default case: CommonPatterns.hyphenateNeighbors supplies the corrector for prev and the
    // anchor. This is the path "short lived" takes to "short-lived".
    return match.withCorrector(CommonPatterns.hyphenateNeighbors(prev, node));
  });
  // Used for a single letter before a word. The corrector upper-cases the letter and adds a
  // hyphen, so "x ray" gets "X-ray" and "t shirt" gets "T-shirt". The match is then run through
  // concatWithPrev, which adds a closed-up form only if the tagger and EnglishHunspell accept it.
  private static final NodePattern hyphenateWithPrevLetter = NodePattern.custom((node, match) -> {
    Node prev = Objects.requireNonNull(node.prevNode());
    return concatWithPrev.match(
      node, match.withCorrector(NodeCorrector.replaceNodes(prev, node, prev.form().toUpperCase(Locale.ROOT) + "-" + node.form())));
  });

  // Matches a word attached as compound to a head that is not an xcomp, and marks that head as
  // Head. noMatchUntil is applied with EnglishTreePatterns.quotations up to Head.
  private static final NodePattern realCompound =
    NodePattern.N.withHead("compound", NodePattern.not(NodePattern.N.withHeadRelation("xcomp")).markAs("Head"))
      .noMatchUntil("Head", EnglishTreePatterns.quotations);

  // Hyphenates three consecutive tokens starting at the anchor, keeping each form's case: "one to
  // one" becomes "one-to-one". Neighbours 1 and 2 are read without any check, so this helper is
  // only combined with patterns that already required those two tokens, such as three-word
  // inFormSequence(0, ...) matches.
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });

  // Anchored on "do", index 0 of the sequence; doItYourself() adds the tree conditions and the
  // case-aware corrector.
  static final NodePattern doItYourself =
    NodePattern.N.inFormSequence(0, "do", "it", "yourself");
  // First words that are closed up with "list". blackList uses them for the spaced form, and
  // hardCodedExcessiveHyphen uses them for the hyphenated form.
  private static final NodePattern blackListAdj = NodePattern.N.form("black|white|block|ban|allow");
  // A "list" lemma right after one of blackListAdj, such as "allow list". excessiveSpace joins it
  // through CommonPatterns.forceConcatWithPrev.
  private static final NodePattern blackList = NodePattern.N.lemma("list").directlyAfter(blackListAdj);
  // A possible imperative verb, unless it is the first word inside a phrase that has an nsubj
  // relation. wordWithParticle and frontModifiedAdjective use it to avoid hyphenating a verb that
  // may open a command.
  private static final NodePattern couldBeImperative = EnglishTreePatterns.possiblyImperativeVB
    .andNot(CommonPatterns.firstWord.inPhrase(NodePattern.N.withHeadRelation("nsubj.*")));
  // Finds "may be" that should be the adverb "maybe"; "be" is marked Be and the preceding "may" is
  // marked May. Any one of these shapes is accepted. May is the first word and "be" is not the
  // copula or auxiliary of a participle or of a head with an advcl. Or "be" precedes its head, and
  // that head either has a subject only after "be", or has another finite cop/aux (marked CopAux)
  // with no punctuation in between, or has a finite "be" right before "may". Or "be" heads a
  // ccomp/parataxis before a closing parenthesis. Or it is a goeswith right after its head.
  static final NodePattern mayBe = NodePattern.N.form("be").markAs("Be")
    .directlyAfter(NodePattern.N.form("may").markAs("May"))
    .andOr(NodePattern.markedNodeMatches("May", CommonPatterns.firstWord)
             .andNot(NodePattern.N.withHead("cop|aux|aux:pass", NodePattern.or(NodePattern.N.pos("VBN"), NodePattern.N.withDependent("advcl")))),
           NodePattern.N.beforeHead().withHead("cop|aux|aux:pass", NodePattern.or(
             NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.after("Be")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.before("Be")),
             NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos("VB[PDZ]|MD").andNot(NodePattern.N.alreadyMarkedAs("May")).andNot(NodePattern.N.alreadyMarkedAs("Be")).markAs("CopAux")).noDependents("punct", NodePattern.N.after("Be").before("CopAux")),
             NodePattern.N.withDependent(".*", NodePattern.N.lemma("be").pos("VB[PDZ]|MD").directlyBefore("May")))),
           NodePattern.N.withHeadRelation("ccomp|parataxis").directlyBefore(CommonPatterns.closingParen),
           NodePattern.N.withHeadRelation("goeswith").directlyAfterHead()
    );


  private static final String COMPOUND_ADJ_MSG = "Compound adjectives are usually written with a hyphen";

  // Each line of the resource is read as "verb particle". verbsByParticle splits each line on a
  // single space and uses the first two parts, so any further words are ignored, and a line with
  // no space would throw ArrayIndexOutOfBoundsException while the class initialises.
  private static final List<String> phrasalVerbs = WordSet.loadLines("en/words/phrasal_verbs.txt");

  // Matches the closed-up spelling of any listed phrasal verb, with an optional plural "s": the
  // line "back up" adds the alternative "backup", which also matches "backups". It is built from
  // phrasalVerbs during initialisation, so it must stay below that field.
  static final NodePattern phrasalVerbAsNoun = NodePattern.N.form("(" + StreamEx.of(phrasalVerbs).map(s -> s.replace(" ", "")).joining("|") + ")s?");
  // Index from each particle to the verbs it combines with. spacedPhrasalVerbParticle() reads it
  // while the class initialises; hasCompatiblePhrasalVerbLemma and phrasalVerbNounConfusion read
  // it when patterns run.
  private static final Map<String, Set<String>> particle2PhrasalVerb = verbsByParticle();

  // Builds the particle index. For the lines "back up" and "set up", the key "up" maps to {back,
  // set}. Duplicate lines collapse inside each HashSet.
  private static Map<String, Set<String>> verbsByParticle() {
    Map<String, Set<String>> particle2Verb = new HashMap<>();
    for (String verb : phrasalVerbs) {
      // parts[0] is the verb and parts[1] the particle.
      String[] parts = verb.split(" ");
      // computeIfAbsent creates each particle's set the first time that particle is seen.
      particle2Verb.computeIfAbsent(parts[1], __ -> new HashSet<>()).add(parts[0]);
    }
    return particle2Verb;
  }

  // Must be initialised after particle2PhrasalVerb, because the factory reads its keys right away.
  static final NodePattern spacedPhrasalVerbParticle = spacedPhrasalVerbParticle();

  private static NodePattern spacedPhrasalVerbParticle() {
    // One regex covering every particle with an optional plural "s"; group 1 captures the bare
    // particle, so "ups" can be looked up under "up".
    Pattern form = Pattern.compile("(" + String.join("|", particle2PhrasalVerb.keySet()) + ")s?");
    // Matches a particle whose preceding word, marked Verb, is listed for that particle in the
    // index: "up" after "set" qualifies, while "up" after a word not listed with "up" does not.
    return NodePattern.N.form(form.pattern())
                     .directlyAfter(NodePattern.custom(n -> {
                       // The custom check runs on the preceding word, so its neighbour 1 is the
                       // particle itself. The lookup uses that word's lowercase form, not its
                       // lemma, and group 1 is the particle without its plural "s".
                       Matcher matcher = form.matcher(n.neighbor(1).lowForm());
                       return matcher.matches() && particle2PhrasalVerb.get(matcher.group(1)).contains(n.lowForm());
                     }).markAs("Verb"));
  }

  // A base-form verb right before "you" that the parser attached as compound, object, oblique or
  // adjectival modifier. It must not possibly be a noun and must not be a hashtag; thankYou()
  // builds on it for phrases such as "a thank you card".
  private static final NodePattern vbYou = NodePattern.N
    .pos("VB").withHeadRelation("compound|i?obj|obl|amod").directlyBefore(NodePattern.N.form("you"))
    .noPotentialPos("NN.*").andNot(CommonPatterns.hashtag);

  // The Mother mark is read by the message "$Mother-in-law" in motherInLaw(), so the suggestion
  // repeats the family word that was found.
  private static final NodePattern familyMember = NodePattern.N.lemma("mother|father|sister|brother").markAs("Mother");

  // Particles that count as part of a noun in set phrases: "in" after "sign"/"log" before
  // "process"/"attempt", and "out(s)" after "carve" or the "feed" pair, when the word two tokens
  // back is a determiner or possessive, as in "the carve out". Each alternative is anchored on the
  // particle.
  static final NodePattern hardcodedPhrasalParticle = NodePattern.or(
    NodePattern.N.inFormSequence(1, "sign|log", "in").directlyBefore(NodePattern.N.lemma("process|attempt")),
    NodePattern.or(NodePattern.N.inFormSequence(1, "carve", "outs?"),
                   NodePattern.N.inFormSequence(1, "feed", "back?"))
      .withNeighbor(-2, NodePattern.N.pos("DT|PRP\\$")));

  // Anchored on "hands". modifiedNoun uses it to exclude "all hands" from the "all + plural noun"
  // rule and to build the four-word hyphenated form.
  private static final NodePattern allHandsOnDeck = NodePattern.N.inFormSequence(1, "all", "hands", "on", "deck");

  // "easy"/"simple" as an amod before its head, followed by "to" and a base verb. modifiedNoun
  // hyphenates the three words through hyphenateWith2Next: "easy to use tool" becomes "easy-to-use
  // tool".
  private static final NodePattern simpleToUse = NodePattern.N.form("easy|simple").beforeHead().withHeadRelation("amod").directlyBefore(
    NodePattern.N.form("to").directlyBefore(NodePattern.N.pos("VB")));

  // Matches "years old" in an age phrase introduced by "at", where the two words may be joined by
  // a hyphen. Either word may be the anchor, and "at" must be a case dependent of the anchor or of
  // the word right after it. nYearOld uses this to find a stray hyphen after the number, as in "at
  // 5-years old".
  private static final NodePattern atYearsOld =
    NodePattern.or(NodePattern.N.form("old").and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("years"))),
                   NodePattern.N.form("years").and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("old"))))
      .andOr(
        NodePattern.N.withDependent("case", NodePattern.N.form("at")),
        NodePattern.N.directlyBefore(NodePattern.N.withDependent("case", NodePattern.N.form("at"))));

  // A hyphen with no space on either side that is not right before punctuation. In nYearOld such a
  // hyphen becomes a space ("5-years old" becomes "5 years old"); any other hyphen there is
  // deleted.
  private static final NodePattern needsSpaceInsteadOfHyphen =
    NodePattern.N.noSpaceAround().andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT));

  // -ing forms that modifiedParticiple skips, since they are listed as noun-like.
  static final NodePattern nounLikeGerund =
    NodePattern.N.form("highlighting|provisioning");

  // Any word right after "one". adjectiveWithNumber and xYarder use it so that phrases like "one
  // factor" or "one story" are not hyphenated as number compounds.
  public static final NodePattern afterOne = NodePattern.N.directlyAfter(NodePattern.N.form("one"));

  // Anchored on "only" after "read" or "write". hardcodedHyphenation and the topDown list in
  // modifiedNoun both reuse it.
  private static final NodePattern readOnly = NodePattern.N.inFormSequence(1, "read|write", "only");

  // Prefixes that usually take a hyphen before the next word. commonlyHyphenatedPrefixes looks for
  // them, and extraCompoundHyphen leaves a hyphen after them alone.
  static final NodePattern hyphPref = NodePattern.N.form(
    "pre|pro|anti|non|post|ex|half|self|mid|semi|cross|counter|contra|inter|neo|meta");

  private static final String HYPHEN_WORD_MSG = "This word is usually spelled with a hyphen";

  // Finds the word after "must" that forms a noun or modifier with it, as in "must have" or "must
  // see". The word is a possible verb, or the form "haves". At least one nominal shape must hold:
  // a compound right before it; a plural noun; an NN that is a possible verb, reached through a
  // determiner or not followed by a particle, with no verb-like auxiliary pattern; a VB with
  // "a"/"the" two tokens back; a numeric subject other than "one"; "have" after "a" plus an
  // adjective or noun; or an amod before its head.
  private static final NodePattern mustX = NodePattern.or(NodePattern.N.potentialPos("VBZ?"), NodePattern.N.form("haves"))
    .directlyAfter(NodePattern.N.form("must"))
    .andOr(NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
           NodePattern.N.pos("NNS"),
           NodePattern.N.pos("NN").potentialPos("VB")
             .andOr(
               CommonPatterns.possiblySkipUp("amod", NodePattern.N.withDependent("det")),
               NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.pos("RP")))
                 .andNot(NodePattern.or(NodePattern.N.withDependent("nsubj"),
                                        NodePattern.N.pos("VB"),
                                        NodePattern.N.inLocalTree()).withDependent("aux", NodePattern.N.directlyBeforeHead()))
                 .noDependents("obl", NodePattern.N.beforeHead())),
           NodePattern.N.pos("VB").withNeighbor(-2, NodePattern.N.lemma("a|the")),
           NodePattern.N.withNeighbor(-2, EnglishTreePatterns.number.noForm("one").withHeadRelation("nsubj.*")),
           NodePattern.N.inFormSequence(1, "must", "have")
             .withNeighbor(-2, NodePattern.N.pos("JJ|NNS?").andNot(NodePattern.N.noForm("absolute").withHeadRelation("nsubj"))
                             .directlyAfter(NodePattern.N.lemma("a"))),
           NodePattern.N.withHeadRelation("amod").beforeHead());

  // A noun, or an untagged word, that neither modifies a proper or untagged noun nor is conjoined
  // to a modifier. missingSpace uses it so that "hotdog" or "high-demand" is split only where it
  // works as a noun.
  private static final NodePattern nounNotAdj = NodePattern
    .or(NodePattern.N.pos("NNS?"), NodePattern.N.noPos())
    .andNot(NodePattern.N.beforeHead().withHead("amod|compound|appos", NodePattern.or(NodePattern.N.pos("NNP?S?"), NodePattern.N.noPos())))
    .andNot(NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("amod|compound")));

  // A possible verb whose head is a conj of a clause. frontModifiedAdjective leaves such a word
  // out of its compound candidates.
  static final NodePattern misparsedLocalDirectObject =
    NodePattern.N.inLocalTree().potentialPos("VB.*").withHead(NodePattern.N.withHead("conj", NodePattern.N.inPhrase(EnglishTreePatterns.clause)));

  private static final String ONE_WORD_MSG = "This word is normally written as one";
  // "up" as a possible prefix: not glued after a hyphen, not right after its head, and not after
  // "head". excessiveSpace uses it for closed forms such as "upgrade" and "upriver".
  private static final NodePattern upPossiblePrefix = NodePattern.N.form("up")
    .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
    .andNot(NodePattern.N.directlyAfterHead())
    .andNot(NodePattern.N.directlyAfter(NodePattern.N.lemma("head")));

  // Anchored on "called".
  static final NodePattern soCalled = NodePattern.N.inFormSequence(1, "so", "called");

  // Corrector that closes up the anchor with the word before it. When a no-space hyphen sits
  // between them, it concatenates from two tokens back and skips the hyphen ("hand-some" becomes
  // "handsome"); otherwise it joins the word just before ("hand some" becomes "handsome").
  private static final NodePattern concatWithPrevWord =
    NodePattern.or(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen).correct(NodeCorrector.concatenate(-2).skipping(CommonPatterns.noSpaceHyphen)),
                   NodePattern.N.correct(NodeCorrector.concatenate(-1)));

  // Built once while the class initialises; pattern() also uses it to keep twoDigitNumbers from
  // firing inside a longer number adjective.
  static final NodePattern adjectiveWithNumber = adjectiveWithNumber();

  // Builds a fresh combined pattern on each call. The grouping only arranges the list; each
  // sub-pattern carries its own message and corrector.
  static NodePattern pattern() {
    // Missing-hyphen checks. twoDigitNumbers is skipped when its head matches adjectiveWithNumber
    // or stands right before such a match, so "twenty five year plan" is reported once, by
    // adjectiveWithNumber.
    NodePattern missingHyphen = NodePattern.or(
      nYearOld(),
      upToDate(),
      nFold(),
      adjectiveWithNumber,
      twoDigitNumbers().andNot(NodePattern.N.withHead(NodePattern.or(adjectiveWithNumber, NodePattern.N.directlyBefore(adjectiveWithNumber)))),
      modifiedNoun(),
      frontModifiedAdjective(),
      tailModifiedAdjective(),
      modifiedParticiple(),
      modifiedVerb(),
      verbObjectNoun(),
      verbPrepObl(),
      commonlyHyphenatedPrefixes(),
      partiallyHyphenatedModifier(),
      colors(),
      directions(),
      soCalled(),
      zeroDay(),
      wordWithParticle(),
      thankYou(),
      hardcodedHyphenation(),
      wordsWithLetters(),
      postItNotes(),
      motherInLaw(),
      fundRaise(),
      howTo(),
      toDo(),
      noGo(),
      xYarder(),
      addOn(),
      sevenEleven(),
      mustHaveLike()
    );

    // Hyphens that should become a space, be removed, or be replaced by a fixed spelling.
    NodePattern excessiveHyphen = NodePattern.or(
      hardCodedExcessiveHyphen(),
      lyAdverbLike(),
      hyphenToSpace(),
      extraCompoundHyphen(),
      nowadays(),
      www()
    );

    // Spaced or hyphenated pairs that are usually closed up into one word or given a fixed
    // spelling.
    NodePattern extraHyphenOrSpace = NodePattern.or(
      excessiveSpace(),
      commonlyJoinedCompounds(),
      commonlyJoinedPrefixes(),
      xWare(),
      xFul()
    );

    // Final union of the groups plus missingSpace and the phrasal-verb/noun checks.
    return NodePattern.or(
      excessiveHyphen,
      extraHyphenOrSpace,
      missingHyphen,
      missingSpace(),
      phrasalVerbNounConfusion()
    );
  }

  // Joins a first word and its compound head when the pair is usually one word: "ground work",
  // "blood bath", "book shop/store", "web site". The first word must be a compound of a following
  // head, marked Head, possibly across a no-space hyphen. It must not itself follow such a hyphen,
  // so a longer hyphen chain is left alone.
  private static NodePattern commonlyJoinedCompounds() {
    var map = Map.of("ground", List.of("work"),
                     "blood", List.of("bath"),
                     "book", List.of("shop", "store"),
                     "web", List.of("site"));

    // A "Web" capitalised mid-sentence is rewritten with rawReplace over the character range
    // instead of replaceNodes.
    NodePattern forceDecapitalize = NodePattern.N.formCaseSensitive("Web").and(CommonPatterns.capitalizedMiddle);
    return NodePattern.N.form(map.keySet()).withHead("compound", NodePattern.N.markAs("Head"))
                     .and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.alreadyMarkedAs("Head")))
                     .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
                     .and(
      NodePattern.custom((w1, match) -> {
        // The custom check runs on the first word (w1); w2 is the head marked above.
        Node w2 = match.getMarkedNode("Head");
        // The allowed heads for this first word; every key has a list, since the anchor was
        // matched against map.keySet().
        List<String> heads = map.get(w1.lowForm());
        // Rejects unless some lemma reading of the head is in the list. Returning null means no
        // match, so "web server" is not reported.
        if (w2.lemmaReadings().stream().noneMatch(heads::contains)) {
          return null;
        }
        // Both parts are lowercased: "book store" gives "bookstore".
        String concat = w1.lowForm() + w2.lowForm();
        String message;
        // "website(s)" gets its own message; every other pair gets the generic one-word message.
        if (concat.matches("websites?")) {
          message = "The standard spelling is now '" + concat + "'";
        }
        else {
          message = "'" + concat + "' is usually spelled as one word";
        }
        // Capitalised "Web" mid-sentence goes through rawReplace on the offsets from w1 to w2; all
        // other cases use replaceNodes.
        NodeCorrector corrector = forceDecapitalize.matches(w1) ? NodeCorrector.rawReplace(w1.startOffset(), w2.endOffset(), concat)
                                                               : NodeCorrector.replaceNodes(w1, w2, concat);
        // The corrector and message both depend on the concrete pair, so they are attached here
        // rather than in the static chain.
        return match.withCorrector(corrector).withMessage(message);
      })
    );
  }

  // Finds a no-space hyphen between a capitalised proper-noun compound and its lowercase noun
  // head, as in "Paris-hotels", and replaces the hyphen with a space. The head, marked Head, must
  // be a noun in a subject, object, oblique or nmod role, or a copula predicate, with no entity
  // label. The report runs from the proper noun to the head. Fixed hyphenated pairs, prefixes from
  // hyphPref or "co"/"meta", Tautology's abbreviated compounds, and words next to quotation marks
  // are skipped.
  private static NodePattern extraCompoundHyphen() {
    return CommonPatterns.noSpaceHyphen.directlyBefore(NodePattern.N
                                                         .pos("NNS?")
                                                         .andOr(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod"),
                                                           NodePattern.N.withDependent("cop")).noLabel(".*")
                                                         .andNot(CommonPatterns.capitalized).markAs("Head"))
      .directlyAfter(CommonPatterns.capitalized.pos("NNP").withHead("compound", NodePattern.N.alreadyMarkedAs("Head")).reportRangeTo("Head"))
      .andNot(NodePattern.N.directlyAfter(hyphPref))
      .andNot(NodePattern.N.inFormSequence(1, "quick", "-", "fix(es)?"))
      .andNot(NodePattern.N.inFormSequence(1, "server", "-", "side"))
      .andNot(NodePattern.N.inFormSequence(1, "max", "-", "age"))
      .andNot(NodePattern.N.directlyBefore(Tautology.withAbbreviatedCompound))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("co|meta")))
      .andNot(NodePattern.N.withNeighbor(-2, EnglishTreePatterns.quotations))
      .andNot(NodePattern.N.withNeighbor(2, EnglishTreePatterns.quotations))
      .correct(NodeCorrector.replace(" ")).message("Compound nouns usually need no hyphens");
  }

  // Closes up "sub" or "un" with the next word, marked Next, across a space or a no-space hyphen:
  // "un happy" or "un-happy" becomes "unhappy". Next must not sit right after its head and must
  // not be followed by another hyphen. Two capitalised words are left alone, as is "sub-" before
  // scale, group, committee and the other listed lemmas.
  private static NodePattern commonlyJoinedPrefixes() {
    return NodePattern.N.form("sub|un").and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.markAs("Next")
                                                                   .andNot(NodePattern.N.directlyAfterHead())
                                                                   .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))))
                   .andNot(CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized)))
                   .andNot(NodePattern.N.form("sub")
                             .directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(NodePattern.N.lemma("scale|tropical|group|committee|section|contractor|division|standard|continent"))))
                   .and(NodePattern.custom((prefix, match) -> {
                     // Next is the word after the prefix, found across an optional hyphen.
                     Node next = match.getMarkedNode("Next");
                     // Both parts are lowercased, so the proposed word is always lowercase.
                     String concat = prefix.lowForm() + next.lowForm();
                     // The tagger decides: a joined form with no POS rejects the match.
                     if (!next.tree().treeSupport().tagToken(concat).hasPos(".*")) {
                       return null;
                     }
                     // The replacement spans from the prefix through Next, removing any hyphen
                     // between them.
                     return match.withCorrector(NodeCorrector.replaceNodes(prefix, next, concat));
                   }))
                   .message("The prefix '$_-' is usually spelled without spaces or hyphens");
  }

  // Handles a three-word modifier in which only the second gap has a hyphen, "A B-C". The anchor B
  // matches npModWithCompound and is followed by a hyphen with no space on either side.
  // hyphenateWithPrev then joins A to B, so the result reads "A-B-C". "architecture-based" is left
  // alone.
  private static NodePattern partiallyHyphenatedModifier() {
    return npModWithCompound
      .directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAfter().noSpaceBefore())
      .inCloudTree().andNot(NodePattern.N.inFormSequence(0, "architecture", "-", "based"))
      .message("All parts of a compound adjective should be hyphenated").and(hyphenateWithPrev);
  }

  /**
   * Phrasal verbs written as one word in a verbal position, and spaced phrasal verbs used as nouns.
   */
  private static NodePattern phrasalVerbNounConfusion() {
    // Signals noun use. It accepts a nominal dependency role together with a possessor, numeral,
    // adjective, case marker or determiner (possibly through a compound); an uncapitalised
    // compound not right after a quotation mark; or a copula predicate that is not a to-infinitive
    // and has no verbal conj sibling. The object of "have" with "her" as its possessor is
    // excluded.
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
    // Signals verb use: an auxiliary dependent; a root after "please"; a ccomp; an xcomp other
    // than a local "plugin"; a to-infinitive advcl/csubj; a pronoun subject; or an object that is
    // not a preposition, outside a local root and not as a VBN amod. A form ending in "in" after
    // finite "be", any word whose object right after it is a possible verb, any word with compound
    // dependents, and anything matching nominalPosition are excluded.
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
    // Adds a second, conjoined verb. The last child phrase, marked Start, is a conj of an
    // immediately verbal word (possibly reached through an obj), has its own object, subject or
    // oblique that is not a preposition, and is not nominal.
    NodePattern verbalPosition = NodePattern.or(immediateVerbalPosition,
      CommonPatterns.lastChildPhrase.inCloudTree().markAs("Start")
        .withHead("conj", CommonPatterns.skipUp("obj", immediateVerbalPosition))
        .withDependent("i?obj|nsubj.*|obl", NodePattern.N.noPos("IN"))
        .andNot(nominalPosition)
    );
    // Alternation of every particle, used in the regexes below.
    String particles = String.join("|", particle2PhrasalVerb.keySet());
    // "sign up" as a noun after "with"/"without" or as the object of "have"; the spaced-particle
    // branch below does not report it.
    NodePattern signThatIsUp = NodePattern.N.inFormSequence(1, "sign", "up").andOr(
      NodePattern.N.withDependent("case", NodePattern.N.form("with(out)?")),
      NodePattern.N.withHead("obj", NodePattern.N.lemma("have")));

    // Three branches. A closed-up phrasal verb in verb position is split by regex:
    // "(.+)(particle)(s?)" becomes "$1$3 $2", which moves a plural "s" onto the verb, so "backups"
    // becomes "backs up" and "setup" becomes "set up". A hyphenated verb-particle in verb position
    // gets a space instead of the hyphen, provided the word before the hyphen has a lemma listed
    // for the particle. A spaced verb-particle used as a noun is closed up or hyphenated, with
    // per-phrase choices and a regional split for "clean up"/"make up".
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

  // Looks up the verbs listed for the exact particle form, with no stripping of a plural "s". It
  // checks whether any lemma reading of the word, tagged on its own, is among them. An unknown
  // particle returns false.
  private static boolean hasCompatiblePhrasalVerbLemma(Node verb, String particle) {
    // get returns null for a particle that is not a key.
    Set<String> compatible = particle2PhrasalVerb.get(particle);
    if (compatible == null) {
      return false;
    }

    // tagIndependently is used so that the lemma does not depend on the surrounding parse.
    return verb.tagIndependently().lemmaReadings().stream().anyMatch(compatible::contains);
  }

  // "ready to" + base verb + noun, such as "ready to eat meals", becomes "ready-to-eat meals"
  // through hyphenateWith2Next. "ready" must be a nominal or modifier dependent of a head that is
  // not "have" with an object and is not itself an object. The verb is marked Verb, the noun must
  // not be a possible verb, and "ready" may have no dependents before its head.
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

  // Splits words that are usually two. "everyday" used as an adverb becomes "every day". A
  // closed-up operating-system name gets its spaced spelling. "hotdog", "highdemand", "audioguide"
  // and their hyphenated forms used as nouns get a space: each regexReplace changes only forms
  // containing its target, so "highdemands" becomes "high demands". "thereto"/"hereto" before a
  // verb becomes "there to"/"here to".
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
   * A participle before its noun right after the word modifying it: "short lived" becomes
   * "short-lived", "well known" becomes "well-known".
   */
  private static NodePattern modifiedParticiple() {
    // Only tokens that may be VBN or VBG qualify, nounLikeGerund forms are skipped, and the
    // modifier must be the word right before the participle. hyphenateWithPrev supplies the
    // corrector, so when the modifier is itself the second half of an "X and Y" coordination, a
    // suspended hyphen is written.
    return NodePattern.N.potentialPos("VBN|VBG").andNot(nounLikeGerund)
      .withHeadRelation("amod|compound")
      .directlyAfter(NodePattern.N.form("short|long|well|ill|high|low|hard|fast|slow|quick|open|close|ever|never|far|half|free|easy"))
      .and(hyphenateWithPrev)
      .message(HYPHEN_PARTICIPLES_MESSAGE);
  }

  // Hyphenates fixed modifier + verb pairs such as "double click", "fact check", "peer review",
  // "jump start", "roller skate" or "day trade" when the pair is in verb position. Verb position
  // means a clause head, a word right after a clause head, an xcomp with "to" or "let's" two
  // tokens back, or a VBG acl whose modifier is its compound. A present-tense verb with a copula
  // is excluded. hyphenateWithPrev gives the hyphenated form; concatWithPrev adds the closed form
  // if the dictionary checks pass.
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

  // "raise" after "fund", either as a possible verb with "fund" as advmod/compound or as the
  // object of a clause word "fund". concatWithPrev offers "fundraise" when accepted, and
  // hyphenateWithPrev offers "fund-raise".
  private static NodePattern fundRaise() {
    return NodePattern.N.lemma("raise").andOr(
      NodePattern.N.potentialPos("VB.?").directlyAfter(NodePattern.N.form("fund").withHeadRelation("advmod|compound")),
      NodePattern.N.withHeadRelation("obj").directlyAfter(EnglishTreePatterns.clause.form("fund"))
    ).and(concatWithPrev).and(hyphenateWithPrev)
      .message("'fund$_' is usually written together or with a hyphen");
  }

  // "thank you" used as a modifier or noun, as in "a thank you card". The report covers both
  // words, and the corrector offers a quoted, title-cased phrase built from the verb's lowercase
  // form, such as “Thank You”. hyphenateWithPrev, run on the marked "you", also contributes
  // "thank-you". Phrases bordering quotation marks are skipped.
  private static NodePattern thankYou() {
    return vbYou.reportEverythingTouched().directlyBefore(hyphenateWithPrev.markAs("You"))
      .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
      .andNot(NodePattern.markedNodeMatches("You", NodePattern.N.directlyBefore(EnglishTreePatterns.quotations)))
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("You"),
        m -> List.of("“" + StringTools.uppercaseFirstChar(m.anchor().lowForm()) + " You”")))
      .message("If '$_ $You' is used as an adjective or a noun, a hyphen or quotes should be added");
  }

  // Hyphenates word + particle pairs used as modifiers or nouns. It covers "heads up"; a
  // preposition right after a modifier word that is not a possible imperative and forms a listed
  // phrasal verb, or is one of "drive through", "built in", "knock on"; and fixed pairs such as
  // "drop in", "run on", "laid back", "runner up", "knees up", "one off", "on ramp", "off key" and
  // "do over". Each fixed pair has its own tree condition.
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

  // "up" as an nmod after "heads", or after "head" plus an apostrophe-s token, becomes "heads-up".
  // The marked Heads node starts both the report and the replacement.
  private static NodePattern headsUp() {
    return NodePattern.N.form("up").withHeadRelation("nmod").directlyAfter(
      NodePattern.or(
        NodePattern.N.form("heads").markAs("Heads"),
        NodePattern.N.form("['’`‘]s").directlyAfter(NodePattern.N.form("head").markAs("Heads"))
      )).reportRangeTo("Heads")
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Heads"), NodePointer.anchor(), "heads-up"))
      .message("Did you mean 'heads-up'?");
  }

  // A number word that is a leaf nummod right before a lowercase "fold" is closed up, so "two
  // fold" becomes "twofold". The corrector comes only from concatWithPrev, so if the joined form
  // fails its dictionary checks, the report has no fix.
  private static NodePattern nFold() {
    return NodePattern.N.formCaseSensitive("fold").includeIntoReport()
      .directlyAfter(
        CommonPatterns.letterWord.directlyBeforeHead().withHeadRelation("nummod").noDependents().includeIntoReport())
      .and(concatWithPrev)
      .message("Numbers with 'fold' are usually written as one word");
  }

  // "so called" outside a root or parataxis role is hyphenated, with both words reported. A
  // closed-up "socalled" that is not capitalised mid-sentence is replaced directly with
  // "so-called".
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

  // "zero day(s)" is hyphenated when it is not an object, conj, oblique or list item, or when it
  // has a compound right before it and no non-particle dependents after its head. A closed-up
  // "zeroday(s)" becomes "zero-day(s)" by regex.
  private static NodePattern zeroDay() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "zero", "days?")
        .andOr(NodePattern.N
                 .noHeadRelation("obj|conj|obl|list"),
               NodePattern.N.noHeadRelation("conj|obl|list")
                 .noDependents(NodePattern.N.afterHead().noPos("RP"))
                 .withDependent("compound", NodePattern.N.directlyBeforeHead()))
        .reportEverythingTouched()
        .and(hyphenateWithPrev),
      NodePattern.N.form("zerodays?")
        .correct(NodeCorrector.regexReplace("zero(.*)", "zero-$1"))
    ).message("'zero-day' is usually spelled with a hyphen");
  }

  // "post it(s)" becomes "post-it" when it is followed by "note(s)", when it is an object or
  // oblique right after another object, oblique or compound, or when a determiner comes two tokens
  // back.
  private static NodePattern postItNotes() {
    return NodePattern.N.inFormSequence(1, "post", "its?")
      .andOr(NodePattern
               .N.directlyBefore(NodePattern.N.form("notes?")),
             NodePattern.N.withHeadRelation("obj|obl").directlyAfter(NodePattern.N.withHeadRelation("obj|obl|compound")),
             NodePattern.N.withNeighbor(-2, NodePattern.N.pos("DT")))
      .reportEverythingTouched()
      .and(hyphenateWithPrev)
      .message("'post-it' is usually spelled with a hyphen");
  }

  // "twenty five" becomes "twenty-five"; both words are included in the report.
  private static NodePattern twoDigitNumbers() {
    return NodePattern.N.form("one|two|three|four|five|six|seven|eight|nine").includeIntoReport()
      .directlyAfter(NodePattern.N.form("twenty|thirty|forty|fourty|fifty|sixty|seventy|eighty|ninety").includeIntoReport())
      .and(hyphenateWithPrev)
      .message("Two-digit numbers are usually written with a hyphen");
  }

  // Fixed multi-word terms, each with its own tree guard. plainReplace entries swap in a set
  // spelling. Others reuse hyphenateWithPrev or hyphenateWith2Next. Closed-up forms such as
  // "lithiumion" and "finetune(d)" are fixed by direct or regex replacement.
  private static NodePattern hardcodedHyphenation() {
    return NodePattern.or(
      CommonPatterns.plainReplace("well", "being", "well-being"),
      CommonPatterns.plainReplace("bare", "bones", "bare-bones")
        .withHeadRelation("compound").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("backend"))),
      CommonPatterns.plainReplace("miami", "dade", "Miami-Dade")
        .withHeadRelation("compound").andNot(NodePattern.N.directlyBefore(NodePattern.N.formCaseSensitive("College"))),
      NodePattern.N.inFormSequence(1, "dry", "erase")
        .withHeadRelation("compound")
        .and(hyphenateWithPrev),

      //one-to-one, many-to-many, (as an adjective)
      NodePattern.N.inFormSequence(0, "one|many", "to", "one|many").withHeadRelation("amod|compound")
        .and(hyphenateWith2Next),
      //back-and-forth
      NodePattern.N.inFormSequence(0, "back", "and", "forth").withHeadRelation("amod|compound")
        .and(hyphenateWith2Next),
      NodePattern.N.lemma("pick").directlyAfter(NodePattern.N.form("cherry"))
        .andNot(NodePattern.N.inFormSequence(2, "\\(", "cherry", "picked", "from", "commit"))
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "about", "faces?")
        .withDependent("case|compound|amod", NodePattern.N.directlyBeforeHead())
        .andOr(NodePattern.N.withDependent("acl:relcl", NodePattern.N.lemma("make|do")),
               CommonPatterns.skipUp("nmod", NodePattern.N.withHead("obj", NodePattern.N.lemma("make|do"))),
               NodePattern.not(Articles.nounWithoutDeterminer),
               NodePattern.N.withHead("nmod", NodePattern.N.noPos().label("ORGANIZATION")
                 .withDependent("det", NodePattern.N.beforeHead())))
        .and(hyphenateWithPrev),
      readOnly.withHeadRelation("advmod").afterHead()
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "read", "write")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(1, "president", "elect")
        .withDependent("compound", NodePattern.N.directlyBeforeHead())
        .and(hyphenateWithPrev),
      NodePattern.N.lemma("wisher").withDependent("amod|compound", NodePattern.N.form("well").directlyBeforeHead())
        .and(hyphenateWithPrev),
      NodePattern.N.lemma("wish").pos("NNS?").withDependent("amod|compound", NodePattern.N.form("well").directlyBeforeHead())
        .and(EnglishParameters.VARIANT.withValue("US"))
        .and(hyphenateWithPrev),
      allYouCanEat(), doItYourself(), bringYourOwnX(),
      NodePattern.N.inFormSequence(0, "know", "it", "alls?")
        .andOr(NodePattern.N.withNeighbor(2, NodePattern.N.form("alls")),
               NodePattern.N.pos("NN"),
               NodePattern.N.withHeadRelation("advcl|acl:relcl|appos")
        )
        .and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(1, "know", "alls?")
        .andOr(
          NodePattern.N.form("alls"),
          NodePattern.N.directlyAfterHead().withHead(NodePattern.or(
            NodePattern.N.pos("NN"),
            NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
          )),
          NodePattern.N.directlyAfter(NodePattern.N.pos("NN").beforeHead()),
          NodePattern.N.directlyBefore(
            NodePattern.N.pos("NN").noPos("NNS"))
                 .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("VB").withDependent("nsubj", NodePattern.N.pos("NNS"))))
        )
        .and(hyphenateWithPrev),
      NodePattern.N.lemma("start").directlyAfter(NodePattern.N.form("kick"))
        .andNot(CommonPatterns.capitalizedMiddle)
        .and(hyphenateWithPrev),
      NodePattern.N.form("lithiumion").withHeadRelation("compound")
        .correct(NodeCorrector.replace("lithium-ion")),
      NodePattern.not(CommonPatterns.capitalizedMiddle).form("house").directlyAfter(NodePattern.N.form("in"))
        .andNot(NodePattern.N.withHead("obl",
                                       NodePattern.N.lemma("leave|live|stay|die|find|place|trap|reside|hide|raise|locate|sleep|settle|lock|meet")))
        .and(hyphenateWithPrev),
      NodePattern.N.form("finetun(e[ds]?|ing)")
        .correct(NodeCorrector.regexReplace("finetun", "fine-tun")),
      NodePattern.N.lemma("tune")
        .directlyAfter(NodePattern.N.lemma("fine"))
        .noPos("NNS?")
        .and(hyphenateWithPrev),
      NodePattern.N.inFormSequence(0, "end", "of", "line", "characters?")
        .and(hyphenateWith2Next)
    ).message("This word is usually spelled with a hyphen");
  }

  // "all in one" and "all you can eat" before a noun are rewritten, from the marked "all" through
  // the last word, as the hyphenated phrase; the report also starts at "all". "all in one" must
  // have "one" as an nmod of "all" or sit right before its head and a plural noun.
  private static NodePattern allYouCanEat() {
    return NodePattern.N.form("all").markAs("All").directlyBefore(
      NodePattern.or(
          NodePattern.N.form("in").directlyBefore(NodePattern.N.form("one")
                                                    .andOr(NodePattern.N
                                                             .withHead("nmod", NodePattern.N.alreadyMarkedAs("All")
                                                               .andOr(NodePattern.N.withHeadRelation("det|compound"), NodePattern.N.withDependent("det"))),
                                                           NodePattern.N.directlyBeforeHead()
                                                             .directlyBefore(NodePattern.N.pos("NNS")))
                                                    .reportRangeTo("All")
                                                    .correct(NodeCorrector.replaceNodes(NodePointer.marked("All"), NodePointer.anchor(), "all-in-one"))
          ),
          NodePattern.N.form("you").directlyBefore(NodePattern.N.form("can").directlyBefore(
            NodePattern.N.form("eat").directlyBefore(
              NodePattern.N.pos("NN.*")
            ).reportRangeTo("All").correct(NodeCorrector.replaceNodes(NodePointer.marked("All"), NodePointer.anchor(), "all-you-can-eat"))
          ))
        )
    );
  }

  // "do it yourself" in an object or compound role, with a noun or VBG dependent after it, or with
  // a determiner before it, becomes "do-it-yourself".
  private static NodePattern doItYourself() {
    return doItYourself.withNeighbor(2, NodePattern.N.markAs("Y"))
      .andOr(
        NodePattern.N.withHeadRelation("obj|compound"),
        NodePattern.N.withDependent("obj|xcomp|advmod", NodePattern.N.pos("NN.*|VBG").after("Y")),
        NodePattern.N.withDependent("det", NodePattern.N.beforeHead()))
      .and(NodePattern.custom((d, match) -> {
        // Y is the third word, marked through withNeighbor(2). If its form starts with "Y", the
        // title-case spelling is used, so "Do It Yourself" becomes "Do-It-Yourself".
        Node y = match.getMarkedNode("Y");
        return match.withCorrector(NodeCorrector.replaceNodes(d, y, y.form().startsWith("Y") ? "Do-It-Yourself" : "do-it-yourself"));
      }));
  }

  // "bring your own" + noun + noun, such as "bring your own device policy", becomes
  // "bring-your-own-device policy". "bring" must have a determiner, or compound into a word whose
  // determiner stands before "bring".
  private static NodePattern bringYourOwnX() {
    return NodePattern.N.inFormSequence(0, "bring", "your", "own").markAs("Bring")
      .withNeighbor(3, NodePattern.N.pos("NNS?"))
      .withNeighbor(4, NodePattern.N.pos("NNS?"))
      .andOr(NodePattern.N.withDependent("det"),
             NodePattern.N.withHead("compound", NodePattern.N.withDependent("det", NodePattern.N.before("Bring"))))
      .and(NodePattern.custom((node, match) -> {
      // x is the first noun after "own". It is lowercased in the replacement, and the second noun
      // stays separate.
      Node x = node.neighbor(3);
      return match.withCorrector(NodeCorrector.replaceNodes(node, x, "bring-your-own-" + x.lowForm()));
    }));
  }

  // The first branch anchors on "law"/"low" two words after a family noun that is not an amod, and
  // rewrites from that noun as its form plus "-in-law", so "sister in low" becomes
  // "sister-in-law". The second branch anchors on "low" in an already hyphenated "-in-low" after a
  // family noun and replaces it with "law".
  private static NodePattern motherInLaw() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "in", "l[ao]w").withNeighbor(-2, familyMember).noHeadRelation("amod")
        .and(NodePattern.custom((node, match) -> {
      // x is the family noun; its form is kept as written.
      Node x = node.neighbor(-2);
      return match.withCorrector(NodeCorrector.replaceNodes(x, node, x.form() + "-in-law"));
    })),
      NodePattern.N.inFormSequence(3, "-", "in", "-", "low").withNeighbor(-4, familyMember)
        .correct(NodeCorrector.replace("law"))
    ).message("Did you mean '$Mother-in-law'?");
  }

  // Words that are normally written as one but appear split by a space or hyphen
  private static NodePattern excessiveSpace() {
    // An "er(s)" form; the law + X lambda reads it to turn "er" into "yer".
    NodePattern er = NodePattern.N.form("ers?");
    // A bare "full"; the law + X lambda turns it into "ful".
    NodePattern full = NodePattern.N.form("full");
    // Words that combine with "js" into a capitalised ".js" name.
    String beforeJS = "(node|express|next|vue|draft)";
    // Verbs that take "aside" as a particle, such as "step" or "put", used by the "a side" branch.
    NodePattern xAside = NodePattern.N.lemma("stand|step|brush|cast|put|set|push|lay|turn|sweep|toss|leave|keep|move|pull|throw|shove|draw");
    // "over" as a modifier or passive auxiliary placed before its head, shared by the "over" + X
    // entries and "ride".
    NodePattern overX = NodePattern.N.form("over").withHeadRelation("amod|advmod|compound|aux:pass").beforeHead();
    // A word attached as compound or case to the node marked Side, and not right after a hyphen or
    // after "other", "same", "opposite", "different", "right" or "left". This lets "river side" be
    // joined while "the other side" keeps its space.
    NodePattern notOtherXSide = NodePattern.N
      .withHead("compound|case", NodePattern.N
        .alreadyMarkedAs("Side")
      )
      .andNot(
        NodePattern.N.directlyAfter(
          NodePattern.or(
            CommonPatterns.noSpaceHyphen,
            NodePattern.N
              .form("other|same|opposite|different|right|left")
              .withHeadRelation("amod")
          )
        )
      );

    // The first big group lists word pairs that form one word. The first word may be followed by a
    // no-space hyphen, and each entry adds a tree condition. The whole group skips words
    // capitalised mid-sentence, words followed by a hyphen, and quoted text, and is closed up
    // through concatWithPrevWord. Later entries handle "furthermore", "cannot",
    // "meantime"/"meanwhile", "aside", "maybe", "widespread", "nobody"-type pronouns, "along",
    // "ongoing" and "doable", followed by entries with their own replacements and fixed
    // proper-name spellings.
    return NodePattern.or(
      NodePattern.or(
        NodePattern.or(
          NodePattern.N
            .inFormSequence(1, new String[]{"hand", "some|rail|craft"})
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(3, new String[]{"on|from", "the", "one|(an)?other", "hand"})))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(2, new String[]{"on|from", "one|(an)?other", "hand"}))),
          NodePattern.N.lemma("write").directlyAfter(
            NodePattern.N.form("hand").noHeadRelation("obj|nsubj")
          ),
          NodePattern.N.lemma("hike").directlyAfter(NodePattern.N.form("hitch")),
          NodePattern.N
            .form("over")
            .markAs("Over")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("more")
                  .withHead("advmod", NodePattern.N.alreadyMarkedAs("Over"))
              )
            ),
          NodePattern.N
            .form("out")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("with")
              )
            )
            .andNot(NodePattern.N
              .directlyBefore(CommonPatterns.noSpaceHyphen)
            ),
          NodePattern.or(
            NodePattern.N
              .form("saler?s?|some(ly|ness)?|ness"),
            NodePattern.N
              .form("meal")
              .withHead(NodePattern.N.pos("NN.*")).directlyBeforeHead()
          ).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("whole")
              )
          ),
          NodePattern.N
            .lemma("cast(er|ing)?|master|cam|space|toon")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("web")
                )
            ),
          NodePattern.N
            .lemma("chair|base|barrow|wright|spin")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("wheel")
                )
            ),
          NodePattern.N
            .lemmaCaseSensitive("yard")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("back|court|vine|grave|ship|lan|junk|dock|barn|farm|church|brick|boat|hal|bone|scrap|lumber|stock|switch|door|ball|steel")
                )
            ),
          NodePattern.N
            .lemma("writer")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("song|screen|type|under|copy|ghost|script|speech|teletype|sky|sign")
              )
            ),
          NodePattern.N
            .form("wide")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("world")
                )
            )
            .andNot(NodePattern.N
              .and(
                CommonPatterns
                  .beforeSkipping(
                    CommonPatterns.noSpaceHyphen,
                    NodePattern.N.form("fund|web")
                  )
              )
            ),
          NodePattern.N
            .lemma("worker")
            .markAs("Worker")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("farm|wood|iron|net|metal|field|mine|tele|home|needle|piece|auto|wage|time|non")
                    .withHead(NodePattern.N.alreadyMarkedAs("Worker"))
                    .andNot(NodePattern.N
                      .directlyAfter(NodePattern.N.form("united"))
                    )
                    .andNot(NodePattern.N
                      .directlyAfter(CommonPatterns.noSpaceHyphen)
                    )
                    .andNot(CommonPatterns.capitalizedMiddle
                      .directlyBefore(CommonPatterns.capitalizedMiddle)
                    )
                )
            ),
          NodePattern.N
            .lemma("(wo)?man")
            .markAs("Woman")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("spokes|congress|business|chair|police|bats?|sales|super|sports|council|horse|washer|country|assembly|service|kins|lay|anchor|trans|committee|char|swords|alder|stunt|news(paper)?|fisher|bonds?|club|crafts|needle|fore|church|freed|camera|air|hench|states|cave|yachts|post|marks|towns|lines|ombuds|clergy|space|tribes|trades|handy|frontiers|gentle|noble|mad|sea|infantry|warehouse|gun|booge[yr]|boge?y|fresh")
                    .withHead(NodePattern.N.alreadyMarkedAs("Woman"))
                    .andNot(NodePattern.N
                      .withNeighbor(-2, NodePattern.N
                        .pos("JJ")
                        .withHead(NodePattern.N.alreadyMarkedAs("Woman"))
                      )
                    )
                    .andNot(CommonPatterns.capitalizedMiddle
                      .directlyBefore(CommonPatterns.capitalizedMiddle)
                    )
                )
            ),
          NodePattern.N
            .lemmaCaseSensitive("way")
            .markAs("Way")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.or(
                    NodePattern.N
                      .form("path|high|rail|gate|run|sub|hall|drive|road|water|door|air|walk|speed|motor|mid|express|stair|race|head|lee|passage|cause|fair|entry|tram|belt|arch|colou?r|park|taxi|spill|carriage|route|sky|life|side|free|green")
                      .withHead("compound", NodePattern.N.alreadyMarkedAs("Way")),
                    NodePattern.N.form("any")
                      .withHead("det", NodePattern.N.alreadyMarkedAs("Way")
                        .withHeadRelation("obl:tmod|obl:npmod|vocative")
                        .noDependents(NodePattern.N
                          .afterHead().noHeadRelation("punct")
                        )
                    ),
                    NodePattern.N.formCaseSensitive("Broad")
                  )
                ),
              NodePattern.N
                .directlyAfter(
                  NodePattern.N
                    .form("half|mid|alley|side")
                    .andOr(
                      NodePattern.N.directlyBeforeHead(),
                      NodePattern.N.withDependent("goeswith", NodePattern.N.directlyAfterHead()
                        )
                    )
                )
            ),
          NodePattern.N.lemmaCaseSensitive("dater?|grade(able)?|per|come|load(er)?|set|hold|ward(ly)?|side|right(ness)?|stream|lift(ment)?|take|rise|hill|beat|scale|heaval|state|bring|holstery|land|root|tick|keep|time|roar|town|end|start|surge|holster|turn|shot|swing|link|market|skill(ing)?|tight|wind|stager?|welling|regulation|trend|sell|draft|draught|gradation|cycle|gradable|pity|rate|vote|braid|most|size|on")
            .markAs("Word")
            .andNot(NodePattern.N.directlyAfterHead().noHeadRelation("goeswith"))
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  upPossiblePrefix.andOr(
                    NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Word")),
                    NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Word")),
                    NodePattern.N.withDependent("goeswith", NodePattern.N.alreadyMarkedAs("Word")
                    )
                  )
                )
            ),
          NodePattern.N.form("river|tempo").directlyAfter(upPossiblePrefix),
          NodePattern.N.form("cover").withHeadRelation("compound").directlyBeforeHead().and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N
                .form("under")
            )
          ),
          NodePattern.or(
            NodePattern.N.lemma("stand|taker?|graduate|lie|go|ground|mine|water|score|line|pin|estimate|wear|represent|world|side|state(ment)?|cut|writer?|dog|rate|grad|fund|perform|develop(ment)?|privileged|value|tone|sea|utili[sz]e|whelm|current|sign|study|foot|appreciate|explore|weight|belly|pinning|pass|size|growth|carriage|ling|staff|use|power|pay(ment)?|garment|story|gird|employ(ed|ment)|arm|floor|coat|lay|hand|count|tow|class|insure|brush|estimation|nourish|play|cook|nutrition|body|shirt|achieve(r|ment)?|steer|neath|invest(ment)?|sell|dose|predict(ion)?|throw|clothing|mentioned"),
            NodePattern.N.form("pants|standabl[ey]|mentioned|populat(ed|ion)")
          ).and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("under").markAs("Under"))
          ).andNot(CommonPatterns.capitalizedMiddle)
            .andNot(NodePattern.N.form("water").withHead("obl", NodePattern.N.lemma("lay")))
            .andNot(NodePattern.N.form("(stand|take|lie|mine|pin|state|rate|fund|sign|power|pay|gird|play|cook|dose|sell|line)s?|go(es)?").pos("NNS?"))
            .andNot(NodePattern.N.form("graduate|ground|water|score|wear|side|dog|tone|foot|weight|belly|pass|size|arm|floor|hand|tow|class|brush|body|shirt").pos("VB"))
            .andNot(NodePattern.N.pos("VB").withHead("compound", NodePattern.N.pos("NNS?")))
            .andNot(NodePattern.N.pos("NNS?").withDependent("nsubj"))
            .andOr(
              NodePattern.N.withDependent("case", NodePattern.N.before("Under")),
              NodePattern.not(NodePattern.N.pos("NN").noPos("NNP").withHeadRelation("nmod"))
                .andNot(NodePattern.N.form("development").withHeadRelation("nmod|obl|root|parataxis"))
            ).andNot(NodePattern.N.pos("VBG").withHeadRelation("advcl")),
          NodePattern.N
            .lemma("report|represent")
            .noPos("NNS?")
            .andNot(CommonPatterns.capitalizedMiddle)
            .directlyAfter(NodePattern.N.form("under")),
          NodePattern.N.form("points?").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("touch").withHeadRelation("compound").beforeHead())
          ),
          NodePattern.N.form("dogs?").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("bull").andNot(
                NodePattern.N.and(
                  CommonPatterns.afterSkipping(
                    CommonPatterns.noSpaceHyphen,
                    NodePattern.N.form("pit")
                  )
                )
              )
            )
          ),
          NodePattern.N.potentialLemma("gater?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N.form("tail")
                )
            ),
          NodePattern.N.form("tails?")
            .markAs("Tail")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("re|de|cock|en|cur|dove|pig|cat|duck")
                ),
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("white|swallow|wag|yellow|cotton|pin|fan|hard|mock|whip")
                    .andOr(
                      EnglishTreePatterns.compound,
                      NodePattern.N.withHead("amod", NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound")),
                      NodePattern.N.withHeadRelation("amod").withNextSibling(NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound"))
                      )
                ),
              NodePattern.N.directlyAfter(NodePattern.N.form("pony|coat"))),
          NodePattern.N.lemma("do").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("re")
            )
          ),
          NodePattern.N.lemma("breaker")
            .markAs("Breaker")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("wind|jaw|back|ground|jail|house|trail|game|stone|heart")
                    .withHead(NodePattern.N.alreadyMarkedAs("Breaker"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("tie|law|strike")
                  .withHead(NodePattern.N.alreadyMarkedAs("Breaker"))
              )
            ),
          NodePattern.N.lemma("break")
            .markAs("Break")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("out|wind|day|jail|house|stone|heart")
                    .withHead(NodePattern.N.alreadyMarkedAs("Break"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("tie")
                  .withHead(NodePattern.N.alreadyMarkedAs("Break"))
              )
            ),
          NodePattern.N.form("breaking(ly)?")
            .markAs("Breaking")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("jaw|house|stone|heart|ice|tie|ship|strike")
                    .withHead(NodePattern.N.alreadyMarkedAs("Breaking"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("ground|back|path")
                  .withHead(NodePattern.N.alreadyMarkedAs("Breaking"))
              )
            ),
          NodePattern.N.lemma("(grand)?((father|mother)(ly)?|son|daughter|child|parent|mom|dad|kid)|family|sister|brother").directlyAfter(NodePattern.N.form("step")),
          NodePattern.N.lemma("ladder").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("step"))),
          NodePattern.N.lemma("craft|ship|port|walker|man|faring").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("space")
            )
          ),
          NodePattern.N
            .form("ships?")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noPos("VB[ZP]?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("relation|leader|partner|member|scholar|father|champion|wor|owner|fellow|intern|friend|citizen|entrepreneur|sponsor|hard|flag|apprentice|town|steward|dealer|dictator|censor|mentor|war|craftsman|space|kin|lord|author|reader|workman|disciple|guardian|battle|companion|rider|premier|star|professor|homeowner|court|chairman|sportsman|air|interrelation|assistant|musician|librarian|viewer|survivor|steam|student|king|(bi)?partisan|proprietor|clerkship|governor|gun|lecture|marksman|extern|director|conservator|showman|trustee|horseman|trainee|ruler|editor|mother|head|seaman|comrade|judge|statesman|penman|light|ally|distributor|lady|preceptor|custodian|gamesman|swordsman|salesman|son|listener|controller")
                )
            ),
          NodePattern.N.form("times").withHead("obl:tmod", NodePattern.N.inCloudTree()).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("some")
              )
          ),
          NodePattern.N.form("watch(es)?|weeds?")
            .markAs("First").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N
                .form("smart")
                .withHead("amod|compound", NodePattern.N.alreadyMarkedAs("First")
                )
            )
          ),
          NodePattern.N
            .form("(bow|fall|forest|drop|storm|coat|maker|bird)s?|water|wear|proof")
            .noPos("VBZ?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("rain")
                )
            ),
          NodePattern.N
            .form("sends?")
            .noDependents("i?obj")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("god")
                )
            ),
          NodePattern.N
            .lemma("pass")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noHeadRelation("compound")
            .andNot(NodePattern.N.withHead("advcl", NodePattern.N.noLemma("be")))
            .markAs("Pass")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("by").andOr(
                      NodePattern.N.withHead(
                        "advmod|case|mark|compound|dep|obl:npmod",
                        NodePattern.N
                          .alreadyMarkedAs("Pass")),
                      NodePattern.N.withNextSibling(
                        NodePattern.N
                          .alreadyMarkedAs("Pass")
                      )
                    )
                )
            ),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .lemma("line|rocket|scrap(er|ing)|light|ward|writer?|(lark|jack)(er)?|box|hook|way|walk|scape|bridge|sail|cap|clad|borne?")
            .markAs("First")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .not(CommonPatterns.capitalizedMiddle)
                    .form("sky").withHead(NodePattern.N.alreadyMarkedAs("First")
                    )
                )
            ),
          NodePattern.N
            .lemma("dive")
            .andNot(NodePattern.N.form("diving").onlyPos("NN"))
            .directlyAfter(NodePattern.N.form("sky")),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .lemma("son|food|side|weed|water|man|bed|port|gull|farer|board|plane|shore|front|scape|craft")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("sea")
                    .noDependents("amod|compound", NodePattern.N.beforeHead())
                )
            ),
          NodePattern.or(
            NodePattern.N
              .lemma("sider?|come|put|liner?|stand|door|let|reach|look|break|fit(ter)?|rage|right|ward(ly)?|go|age|date|set|weigh|sourcer?|law|perform|post|skirt|bound|burst|speak|number|lier?|flow|cry|back|pace|lay|cast|grow|board|do|pour|field(er)?|crop|land(er)?|stretch|strip|live|last|growth|score|run|house|size|build|shine|sole|take|wit|smart|class|sell|play|mode|fall|rider?|rank|doorsman|bid|shoot|flank|performance|gun|maneuver|match|work|gas|group|station|with|compete|going"),
            NodePattern.N.form("(rageous|landish)(ly|ness)?|ro|standingly|doorsy")
          ).markAs("Second").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("out")
                  .andOr(
                    NodePattern.N.withHead("compound|advmod|mark", NodePattern.N.alreadyMarkedAs("Second")),
                    NodePattern.N.withDependent("advcl", NodePattern.N
                      .alreadyMarkedAs("Second")
                      .andNot(NodePattern.N.withDependent("obj", NodePattern.N.afterHead())
                        .noDependents(NodePattern.not(NodePattern.N.withHeadRelation("obj"))
                        )
                      )
                    )
                  )
              )
          ),
          NodePattern.N.lemma("patient").directlyAfter(NodePattern.N.form("out").noHeadRelation("compound:prt")),
          NodePattern.N.lemma("all|view|come|look|sea|seer?|night|whelm|sight|head|lap|ly|time|flow|load|haul|turn|lay|throw|take|dose|weight|whelming(ly)?|due|size|write|heat|arch|run|shadow|hear|power|state(ment)?|drive|hang|board|rule|crowd|use|do|estimte|kill|grow|work|lord|watch|cast|tone|lie|draft|charge|land|expression|rate|pay(ment?)|clock(er)?|joy|pass|reach|burden|shoot|price|react(ion)?|bear(er)?|winter|step|lock|populat(e|ion)|coat|spend|simplify|cook|growth|supply|active|blow|zealous(ly)?|age|product(ion)?|stay|fish|print|value|stock|play|sell|simplification|emphasize|buy|expose|dub|cautious(ly)|confident(ly)?|confidence|consume|deliver|exaggerate|protection|prediction|protective(ness)?|complicate|think|estimate|wear|stimulate|engineer|emphasi[sz]e|analy[sz]e|book|dependent|bear|privileged|praise|populate|dramatic|invest|investment|promise|produce|focus|current|precise|comer|harvest|train|hype|speciali[zs]e|stretch|wash|protect|sensitive|sleep|achieve|discount|excite|trust|predict|tolerant|consumption|subscribe|water|staff|category|relay|device")
            .markAs("Second")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.or(
                    overX,
                    NodePattern.ROOT.form("over").withDependent("advcl:relcl", NodePattern.N.alreadyMarkedAs("Second")
                    )
                  )
                )
            ),
          NodePattern.N.lemma("ride").directlyAfter(overX),
          NodePattern.N.form("wise").noHeadRelation("amod").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("other")
              )
          ),
          NodePattern.N.lemma("walk(er)?").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("sleep")
              )
          ).andNot(CommonPatterns.capitalizedMiddle),
          NodePattern.N.form("broken(ly)?|felt")
            .markAs("Broken").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("heart")
                  .withHead("obl:npmod", NodePattern.N.alreadyMarkedAs("Broken")
                  )
              )
          ),
          NodePattern.N.inFormSequence(1, new String[]{"left", "overs?"}
          ).andOr(
            NodePattern.N.pos("NNS"),
            NodePattern.N.withHead("compound:prt|advmod", NodePattern.N.withHeadRelation("amod")
            ).directlyAfterHead()
          ),
          NodePattern.N.lemma("dream(er|ing)?").markAs("Dream").directlyAfter(
            NodePattern.N
              .form("day")
              .andNot(NodePattern.N
                .withNeighbor(-2, NodePattern.N
                  .form("day")
                )
              )
              .andOr(
                NodePattern.N.directlyBeforeHead(),
                NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Dream")).noDependents()
              )
          ),
          NodePattern.N.form("hand").withHeadRelation("obl|nmod|root|compound").directlyAfter(
            NodePattern.N
              .form("off")
              .directlyBeforeHead()
          ),
          NodePattern.N.form("time").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("day|night")
                  .noDependents()
                  .withHeadRelation("compound")
                  .andNot(NodePattern.N
                    .directlyAfter(NodePattern.N
                      .form("every|one")
                    )
                  )
              )
          ),
          NodePattern.N
            .lemma("feeding")
            .directlyBefore(NodePattern.N
              .form("breast")
            ),
          NodePattern.N
            .lemma("plate|work")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N
                  .form("breast"))
              ),
          NodePattern
            .N
            .form("aches?")
            .noPos("VB.?")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N
                    .form("ear|back|tooth|must|head")
                ),
              NodePattern.N
                .directlyAfter(NodePattern.N
                  .form("belly|heart"))
            ),
          NodePattern
            .N
            .form("rolls?")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("pay|bank|blog")
                ),
              NodePattern.N
                .directlyAfter(
                  NodePattern.N
                    .form("bed")
                )
            ),
          NodePattern.or(
            NodePattern.N.form("cuts?|dressers?|lines?|pins?|dressing|dos?|brush(es)|balls?|pieces?|streaks?|bands?|cloths?"),
            NodePattern.N.form("styles?|sprays?|nets?").andNot(EnglishParameters.VARIANT.withValue("US"))
          ).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N.form("hair").andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
              )
          ),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .andOr(
              NodePattern
                .N
                .form("grounds?|fields?|wright(ing)?s?|boys?|girls?|houses?|books?|makers?|time|mates?|throughs?|rooms?|things?|groups?|schools?|bills?|pens?"),
              NodePattern.N.lemma("list")
              )
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("play")
                    .beforeHead()
                )
            ),
          NodePattern
            .N
            .form("(intendent|market|star|power|stition|nova|computer|structure|car|yacht|model|store|position|natant|villain|food|group|oxide|script(ion)?|highway|cell|giant|set|user|bug|capacitor|bike|ego(ist)?|delegate|computing|fan|star(dom)?|fluid|continent|imposition|tanker|visee|secret|sonic|block|cluster|string|state|intelligence|moon|glue|ordinate|weapon)s?|stitious|visor[sy]?|man|men|vision|annuation|natural(ly|ness)?|human(ly)?|lative(ly)?|critical(ly)?|fine(ness)?|powered|venience|vention|symmetr(y|ic)|nal(ly)?|cilious(ly|ness)?|strong|normal(ly|ity)?|fluit(y|ies)|high|luminal|heaters?|efficient|max|hero(es)?|famil(y|ies)|majorit(y|ies)|intendenc(y|ies)|numerar(y|ies)|(vis|[sc]ed|impos|charg)(es?|ing|ed|ers?)|conduct(s|ed|ing|ors?|ivity)?|intend(s|ed|ing)?|(heat|cool)(s|ed|ing)|(siz|pos|ven|saturat|annuat)(es?|ed|ing)"
            )
            .andNot(NodePattern.N.inFormSequence(2, new String[]{"marvel", "super", "heroes"})
            )
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("super")
                )
            ),
          NodePattern.N
            .form("fast|massive|powerful|minis?|heroine|soft|spreaders?")
            .directlyAfter(
              NodePattern.N
                .form("super")
            ),
          NodePattern.or(
            NodePattern
              .N
              .lemma("ground|yard|drop|ward|pack(er)?|bone|lash|log|stage|fire|side|link|fill|space|spin|stab(ber)?|beat|flip|breaker|gammon|slash|hand|stretch|stop|plate|lit|field|splash|hoe|slider?|stroker?"),
            NodePattern.N.form("woods")
          ).markAs("Second")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("back")
                    .andOr(
                      NodePattern.N.withHead("advmod|amod|compound", NodePattern.N.alreadyMarkedAs("Second")
                      ),
                      NodePattern.N.
                        withDependent("obj|advcl|dep",NodePattern.N.alreadyMarkedAs("Second"))
                    )
                )
            )
            .andNot(NodePattern.N
              .inFormSequence(0, new String[]{"hand", "in", "hand"})
            ),
          NodePattern
            .N
            .lemma("track|date")
            .directlyAfter(NodePattern.N.form("back"))
            .directlyBeforeHead(),
          NodePattern
            .N
            .form("doors?")
            .withHeadRelation("amod|advcl|obl")
            .markAs("Doors")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("in|out")
                    .withHead("case", NodePattern.N.alreadyMarkedAs("Doors")
                    )
                )
            ),
          NodePattern.N
            .lemma("ball(er)?")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("foot|basket|base|volley|soft|fast|eye|pin|meat|fire|snow|hand|paint|net|curve|dodge|hair|speed|low|high|kick|gum")
                  .beforeHead()
          )
        ),
          NodePattern.N.form("ball(ing|ed)").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("cannon"))),
          NodePattern.N.form("balls?").directlyAfter(NodePattern.N.form("puff")
          )
        ).andNot(CommonPatterns
          .capitalizedMiddle)
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
          .andNot(CommonPatterns.insideQuotes)
          .reportEverythingTouched()
          .message("This word is normally written as one"),
        NodePattern
          .N.form("more")
          .noHeadRelation("amod|obj")
          .andNot(NodePattern
            .N.directlyBeforeHead()
            .withHead(NodePattern
              .N.withHeadRelation("amod")))
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("further"))
          )
          .message("The adverb 'furthermore' is written as one word"),
        NodePattern
          .N.inFormSequence(1, new String[]{"can", "not"})
          .spaceBefore()
          .andNot(NodePattern
          .N.directlyBefore(NodePattern
            .N
            .form("only"))
          )
          .message("The form 'cannot' is more common"),
        NodePattern
          .or(
            NodePattern
              .N.form("time")
              .and(CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("mean")
                    .andOr(
                      NodePattern
                        .N
                        .withHeadRelation("advmod|nmod"),
                      NodePattern.N.withHead("compound", NodePattern
                        .N.withHeadRelation("obl(:tmod)?"))
                    )
                )
              ),
            NodePattern
              .N.form("while")
              .and(CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("mean")
                    .pos("JJ")
                )
          )
        )
        .message("As an adverb or noun, this word is usually written as one"),
    NodePattern.N
      .form("side")
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("a")
          )
      )
      .andOr(
        NodePattern.N.withHead("i?obj|xcomp", NodePattern.or(xAside, NodePattern.N.pos("NN.?"))),
        NodePattern.N.withNeighbor(-2, xAside),
        NodePattern.N.directlyBefore(NodePattern.N.form("from")).noDependents("case").andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VB.?"))),
        NodePattern.N.withHeadRelation("obl:(np|t)mod|advcl")
      )
      .message("The adverb 'aside' is written as one word"),
    NodePattern
      .N.form("sides?")
          .directlyAfter(NodePattern.N.form("a").directlyAfter(NodePattern.N.pos("DT")))
        .message("The noun 'aside' is written as one word"),
    mayBe.includeIntoReport()
      .directlyAfter(NodePattern.N.includeIntoReport())
      .message("The adverb 'maybe' is written as one word"),
    NodePattern
      .N.form("spread|band")
      .noHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|obj|nmod")
      .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
        NodePattern
          .N.form("wide")))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of")))
      .message("The adjective 'wide$_' is usually written as one word"),
      noBodyEtc(),
    NodePattern
      .N.form("long")
          .markAs("Long")
      .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("a")))
      .andOr(
        CommonPatterns.lastWord,
        NodePattern.N
          .directlyBefore(
            NodePattern.or(
              NodePattern
                .N.withHeadRelation("det|advmod|nmod:poss"),
              NodePattern
                .N.withHeadRelation("case")
                .noForm("by|in|of|as"),
                CommonPatterns.comma
                  .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("amod").beforeHead()))
                  .andNot(NodePattern.N.withHead("punct", NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))))
                  .andNot(NodePattern.N.directlyAfter(NodePattern.N
                    .withNextSibling(NodePattern.N
                      .withHead("acl|amod", NodePattern.N
                        .withDependent("amod", NodePattern.N.alreadyMarkedAs("Long"))
                      )
                    )
                    )
                  ),
                NodePattern.N.withHead("cc", NodePattern.not(NodePattern.N
                  .withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))
                )),
                NodePattern
                  .N
                  .form("well"),
              NodePattern.N.pos("DT|VBZ?"),
              NodePattern.N.pos("PRP.*").noForm("one")
              )
            )
          )
          .message("The preposition or adverb 'along' is usually written as one word"),
      NodePattern
        .N.form("going")
        .markAs("Going")
        .andOr(
          CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("on")
              .withHead(
                "case|advmod|mark|amod",
                NodePattern.N.alreadyMarkedAs("Going")
                  .andOr(
                    NodePattern
                      .N.withHeadRelation("amod"),
                    NodePattern.N.beforeHead().withHeadRelation("advcl").directlyBefore(NodePattern.N.pos("NNS?")),
                    NodePattern.N.directlyBefore(NodePattern.N.form("correspondence")),
                    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)
                  )
              )
          ),
          NodePattern.N.withHeadRelation("goeswith").directlyAfterHead(),
          NodePattern.N.withHeadRelation("amod").withPrevSibling(NodePattern.N.form("on").withHeadRelation("amod")).beforeHead()
        )
        .message("The adjective 'ongoing' is usually written as one word"),
      NodePattern.N.form("n['\u2019`\u2018]t").spaceBefore().message("This word is normally written as one"),
      NodePattern.N.form("able").markAs("Able").and(
        CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("do").withHead("aux|advmod|cop|obl:npmod|parataxis|compound",
          NodePattern.N.alreadyMarkedAs("Able").withOnlyDependents(NodePattern.N.beforeHead())))
      ).message("Did you mean the adjective 'doable'?")
    )
    .and(concatWithPrevWord),
    blackList.and(CommonPatterns.forceConcatWithPrev).message("This word is normally written as one"),
    oneSelf(),
    NodePattern.N.form("for").and(CommonPatterns
      .afterSkipping(
        CommonPatterns.noSpaceHyphen,
        NodePattern.N.form("[tw]here").markAs("There")
      )
    ).andOr(
      NodePattern
        .N
        .withHead("obl|fixed|goeswith", NodePattern
          .N
          .alreadyMarkedAs("There")
        ),
      NodePattern
        .N.withPrevSibling(NodePattern.N.alreadyMarkedAs("There"))
        .withHeadRelation("mark"),
      NodePattern.N.withHead(
        "mark|case",
        NodePattern.or(
          NodePattern.N.pos("VBP?").withNeighbor(-3, NodePattern.N.pos("MD")
          ),
          NodePattern.N.pos("VBZ")
        )
          ),
      NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"))
      ).and((node, match) -> {
        // There is the marked "there"/"where" before "for", with an optional hyphen between. Both
        // are replaced by that word plus "fore", so "there for" becomes "therefore" and "where
        // for" becomes "wherefore", and the message quotes the result.
        Node there = match.getMarkedNode("There");
        String replacement = there.lowForm() + "fore";
        return match
              .withCorrector(NodeCorrector.replaceNodes(there, node, replacement))
              .withMessage("Did you mean '" + replacement + "'?");
            }
      ),
    NodePattern.N.form("in").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N
            .form("linked")
            .markAs("Linked")
            .andNot(CommonPatterns.lowerCase.and(CommonPatterns.insideQuotes))
        )
    )
      .andOr(
        NodePattern
          .N.withHead("obl|advmod|compound:prt", NodePattern.N.alreadyMarkedAs("Linked")
          ),
        NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Linked")),
        NodePattern.N.withDependent("amod|compound", NodePattern.N.alreadyMarkedAs("Linked")
        )
      )
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Linked"), NodePointer.anchor(), "LinkedIn"))
      .message("Did you mean 'LinkedIn'?"),
    NodePattern.N.form("fill?(s|ed|ing)?").andNot(NodePattern.N.withDependent("det", NodePattern.N.beforeHead())).and(
      CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("full?").markAs("Ful")
        )
      ).and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Ful"), node, "ful"+node.lowForm())
    )
  ).message("This word is normally written as one"),
    NodePattern.or(
      NodePattern.N.form("\\.?js").and(
        CommonPatterns.afterSkipping(
          NodePattern.or(CommonPatterns.dot, CommonPatterns.noSpaceHyphen),
          NodePattern.N
            .form(beforeJS)
            .markAs("Node")
        )
      ),
      NodePattern.N
        .form(beforeJS + "js")
        .andNot(CommonPatterns.lowerCase)
        .markAs("Node")
    ).and(
      (node, match) -> {
        // The marked word is either the word before a separate "js"/".js" or a word ending in
        // "js". All "js" is removed from its lowercase form, the first letter is upper-cased, and
        // ".js" is appended. The replacement runs from that word to the anchor, covering a
        // separate js token when there is one.
        Node nodeNode = match.getMarkedNode("Node");
        String replacement = StringTools.uppercaseFirstChar(nodeNode.lowForm().replace("js", "")) + ".js";
        return match.withCorrector(NodeCorrector.replaceNodes(nodeNode, node, replacement))
          .withMessage("Did you mean '" + replacement + "'?");
      }
    ),
    NodePattern.N.lemma("lift").andOr(
            NodePattern.N.noPos("NNS?"),
            NodePattern.or(
              NodePattern.N.withHeadRelation("root|xcomp"),
              NodePattern.N.withNeighbor(-3, NodePattern.ROOT.form("let"))
            ).pos("NN").noDependents("det")
          ).directlyAfter(NodePattern.N.form("dead"))
      .and(concatWithPrev)
      .message("The verb 'deadlift' is normally written as one word"),
    NodePattern.N.form("((mak|giv)(er|ing)|y?er|fare|book)s?|(ful|less)(ly|ness)?|full|m[ae]n|like")
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(NodePattern.N.form("like|full").beforeHead())
      .andNot(NodePattern.N.lemma("man").inLocalTree())
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("law").andNot(NodePattern.N.afterHead())
              .markAs("Law")
          )
      ).and((node, match) -> {
          // Picks the suffix for "law". An "er"/"ers" form becomes "yer"/"yers" ("law ers" becomes
          // "lawyers"), "full" becomes "ful" ("lawful"), and any other form is kept ("law maker"
          // becomes "lawmaker"). The replacement spans from the marked "law" to the anchor.
          String second = er.matches(node) ? node.lowForm().replace("er", "yer") : (full.matches(node) ? "ful" : node.lowForm());
          return match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Law"), node, "law" + second))
            .withMessage("Did you mean 'law"+second+"'?");
          }
      ),
    NodePattern.N.form("suite?s?").noPos("VBZ")
      .andOr(
        CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("law|swim|jump|body|pant|cat|counter|wing|non|snow|play|skin|sun").markAs("First")),
        NodePattern.N.directlyAfter(NodePattern.N.form("dry").markAs("First"))
      ).and(
        (node, match) -> {
          // Drops every "e" from the "suite" form and joins it to the first word: "swim suite"
          // becomes "swimsuit" and "dry suites" becomes "drysuits".
          Node first = match.getMarkedNode("First");
          return match.withCorrector(NodeCorrector.replaceNodes(first, node,
            first.lowForm()+node.lowForm().replace("e","")));
        }
      ).message("This word is normally written as one"),
    NodePattern.N.form("stairs?").markAs("Stairs").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("up|down").markAs("Up")
            .andOr(
              NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Stairs")),
              NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Stairs"))
            )
            .andNot(NodePattern.N.spaceAfter().directlyAfter(
              NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n, n.neighbor(1).lowForm()))
            ))
        )
      )
    .and((node, match) -> {
        // Joins the marked "up"/"down" with a fixed "stairs", so "down stairs" becomes
        // "downstairs". A phrasal-verb reading such as "walk up stairs" was excluded earlier
        // through hasCompatiblePhrasalVerbLemma.
        Node up = match.getMarkedNode("Up");
      return match.withCorrector(NodeCorrector.replaceNodes(up, node,
        up.lowForm() + "stairs")).withMessage("Did you mean '"+up.lowForm()+"stairs'?");
      }
    ),
    NodePattern.N.form("fish").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern
            .N.form("self").markAs("Self")
        )
      )
        .correct(NodeCorrector
          .replaceNodes(NodePointer.marked("Self"), NodePointer.anchor(), "selfish"))
        .message("Did you mean 'selfish'?")
    ,
    NodePattern
      .not(CommonPatterns.capitalizedMiddle)
      .lemma("spell(ing)?|take(nly)?|lead|conduct|understand|match|fortune|carriage|place|trust|(represent|interpret|inform)(ation)?|(manage|treat|align)(ment)?|step|read|handle|behave|direct")
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern.N
              .form("miss?")
              .andNot(EnglishTreePatterns.verbalClause.noHeadRelation("appos"))
              .markAs("Miss")
          )
      ).and(
        (node, match) ->
          match.withCorrector(
            NodeCorrector.replaceNodes(
              match.getMarkedNode("Miss"), node, "mis" + node.lowForm()
            )
          )
      ).message("Did you mean 'mis$_'?"),
    NodePattern.N.form("sides?")
      .markAs("Side")
      .andOr(
        NodePattern.or(
          CommonPatterns
            .afterSkipping(
              CommonPatterns.noSpaceHyphen,
              notOtherXSide
                .form("river|out|in|country|up|down|hill|back|way|grave|broad|wood|fire|pool|mountain|top|track|iron|quay|stream|air|shore"
                )
            ),
          NodePattern.N
            .directlyAfter(
              NodePattern.N
                .form("off")
                .directlyBeforeHead()
              )
        )
        .and(concatWithPrevWord)
        .message("This word is normally written as one"
      ),
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen, notOtherXSide
            .form("along|road|bed|under|curb|kerb|lake|state|ring|beach|water|on|dock|near|cliff|court|land")
            .markAs("First")
        )
        .and((node,match) -> {
          // Joins the marked first word with "side": "road side" becomes "roadside" and "lake
          // side" becomes "lakeside".
          Node first = match.getMarkedNode("First");
          return match
            .withCorrector(NodeCorrector.replaceNodes(first, node, first.lowForm() + "side"))
            .withMessage("Did you mean '" + first.lowForm() + "side'?");
        }
      )
    ),
    CommonPatterns
      .capitalized.inFormSequence(2, new String[]{"we", "are", "developers"})
      .inPhrase(NodePattern.N.form("conference|event"))
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "WeAreDevelopers"))
      .message("The conference is called 'WeAreDevelopers'"),
    NodePattern.N.form("books?")
      .and(CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("mac").markAs("Mac")
        )
      )
      .correct(NodeCorrector.regexReplace("book", "MacBook").join(NodeCorrector.removeNodes(NodePointer.marked("Mac"), NodePointer.neighbor(-1))))
      .message("Did you mean MacBook?"),
    NodePattern.N.form("less").withHeadRelation("advmod|fixed").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern
            .N.form("the")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("never|none")
                    .markAs("Never")
                )
            )
        )
      ).correct(NodeCorrector.concatenate(NodePointer.marked("Never")).skipping(CommonPatterns.noSpaceHyphen))
      .and((node, match) -> match.withMessage("The adverb '"+match.getMarkedNode("Never").lowForm()+"theless' is written as one word")
    )
  );
}

  // "my self", "him self", "its self", "our selves" and similar become the reflexive pronoun when
  // "self"/"selves" has an object, oblique, nmod, root or fixed role, possibly through
  // conjunction. Each pronoun alternative sets its own corrector, from the pronoun to the next
  // word. "your"/"yours" instead blanks the pronoun and prefixes "your" to the next word, so
  // "selves" gives "yourselves" and "self" gives "yourself".
  private static NodePattern oneSelf() {
    return NodePattern.N.form("self|selves")
                        .and(CommonPatterns.possiblyConj(
                          NodePattern.N.withHeadRelation("i?obj|obl|nmod(:npmod)?|root|fixed")))
                        .directlyAfter(NodePattern.or(
                          NodePattern.N.form("my").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "myself")),
                          NodePattern.N.form("hi[ms]").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "himself")),
                          NodePattern.N.form("hers?").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "herself")),
                          NodePattern.N.form("its?").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "itself")),
                          NodePattern.N.form("ones?").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "oneself")),
                          NodePattern.N.form("ours?").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "ourselves")),
                          NodePattern.N.form("them|theirs?").correct(
                            NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1),
                                                       "themselves")),
                          NodePattern.N.form("yours?").correct(
                            NodeCorrector.replace(NodePointer.anchor(), "")
                                         .join(NodeCorrector.regexReplace(NodePointer.neighbor(1),
                                                                          "(.+)", "your$1")))
                        ))
                        .message("Pronouns ending with 'self' are written as one word");
  }

  // Closes up "any", "some", "every" or "no", marked Det, with "one", "thing" or "body".
  // "one"/"thing" need a nominal, root, flat or goeswith role, and "one of" is left alone. "body"
  // is accepted only where a person is meant: as a root predicate, or as the subject or object of
  // a verb that needs an animate subject or object, directly or under a raising or control verb.
  // Det may not be a conj, the word may have no advmod, and AgreementSet.noOne matches are
  // excluded.
  private static NodePattern noBodyEtc() {
    // Verbs whose subject must be a living being, plus "care".
    NodePattern needsAnimateSubject =
      NodePattern.or(SemCompatibility.needsAnimateSubject, SemCompatibility.needsHumanSubject,
                     SemCompatibility.prefersAnimalSubject, NodePattern.N.lemma("care"));
    // Raising verbs and need/try/want, whose xcomp carries the requirement on the subject.
    NodePattern raisingOrControl = NodePattern.or(Semantics.raisingVerb, NodePattern.N.lemma("need|try|want"));
    // Participles of verbs that need an animate object; a passive parsed this way can leave "body"
    // as the subject.
    NodePattern needsAnimateSubjMisparsedPassive =
      SemCompatibility.needsAnimateObject.pos("VBN");
    return NodePattern.or(NodePattern.N.form("one|thing")
                                       .withHeadRelation("nsubj.*|i?obj|obl|nmod|root|flat|goeswith")
                                       .andNot(NodePattern.N.inFormSequence(0, new String[]{"one", "of"})),
                          NodePattern.N.form("body")
                                       .andOr(
                                         NodePattern.ROOT.withDependent("cop"),
                                         NodePattern.N.withHead("nsubj", NodePattern.or(needsAnimateSubject,
                                                                                        raisingOrControl.withDependent("xcomp", needsAnimateSubject))),
                                         NodePattern.N.withHead("nsubj:pass|obj", SemCompatibility.needsAnimateObject),
                                         NodePattern.N.withHead("nsubj", needsAnimateSubjMisparsedPassive
                                                                           .withDependent("cop")
                                                                           .and(PassiveToActive.hasPassiveLikeArguments)),
                                         NodePattern.N.withHead("nsubj", raisingOrControl.withDependent("xcomp", needsAnimateSubjMisparsedPassive
                                                                                                                  .withDependent("aux:pass")))
                                       ))
                    .directlyAfter(NodePattern.N.form("any|some|every|no").noHeadRelation("conj")
                                                .markAs("Det"))
                    .noDependents("advmod")
                    .andNot(AgreementSet.noOne)
                    .message("The pronoun '$Det$_' is written as one word");
  }

  // Joins a first word, marked X, with "ware(s)", choosing the spelling by which list X belongs
  // to. The report covers every touched token.
  private static NodePattern xWare() {
    // First words that join "ware" as written; a plural "wares" is kept unless only the singular
    // passes the dictionary.
    NodePattern soft = NodePattern.N.form(
      "soft|hard|mal|firm|ransom|spy|free|middle|share|glass|silver|cook|ad|table|earthen|stone|" +
      "kitchen|course|dinner|bloat|flat|group|gift|dish|stem|drink|wet|home|scare|china|bar" +
      "|tin|lacquer|brass|shovel|vapou?r|plastic|granite|crackle|hollow?|wooden|enamel|yellow|" +
      "willow|luster|jasper|red|sea|tea|clay|cane|gr[ae]y|sponge|metal|cream|delft|treen|iron|" +
      "slip|censor|crap|stalker|spouse|pay|cyber|rogue");
    // Always rewritten as "housewares".
    NodePattern house = NodePattern.N.form("house");
    // Written with a capitalised first word plus a lowercase "ware".
    NodePattern tupper = NodePattern.N.form("tupper|alien|slack|edg|kit|fire");
    // Written with a capitalised first word plus "Ware".
    NodePattern bio = NodePattern.N.form("bio|net|lab");
    // "vm" and the split "v m" both map to one fixed capitalised spelling.
    NodePattern vm = NodePattern.N.form("vm");
    NodePattern v = NodePattern.N.form("v");
    // Clothing words that take "wear" rather than "ware".
    NodePattern under = NodePattern.N.form("under|foot|sports|swim|eye|(wo)?mens|outer|knit");
    // "out(s)" also takes "wear", with "wears" kept for "wares".
    NodePattern out = NodePattern.N.form("outs?");

    // The anchor has the lemma "ware" in either case. X is the word before it, possibly across a
    // no-space hyphen, or the "v" of "v m ware".
    return NodePattern.N.lemma("[wW]are").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
      NodePattern.or(
        NodePattern.or(soft, house, tupper, bio, vm, under, out).markAs("X"),
        NodePattern.N.form("m").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                 v.markAs("X"))))))
      .and((node, match) -> {
        // Traces: "soft wares" first gives "softwares"; if EnglishHunspell rejects that but
        // accepts "software", the singular is used. "foot ware" becomes "footwear", and "out
        // wares" becomes "outwears". The replacement always spans from X to the anchor.
        Node x = match.getMarkedNode("X");
        String concat = x.lowForm() + node.lowForm();
        if (soft.matches(x)) {
          String singular = x.lowForm() + "ware";
          if (node.hasForm("wares") && !EnglishHunspell.isEnglishWord(concat, true) &&
              EnglishHunspell.isEnglishWord(singular, true)) {
            concat = singular;
          }
        } else if (house.matches(x)) {
          concat = "housewares";
        } else if (tupper.matches(x)) {
          concat = StringTools.uppercaseFirstChar(x.lowForm()) + "ware";
        } else if (bio.matches(x)) {
          concat = StringTools.uppercaseFirstChar(x.lowForm()) + "Ware";
        } else if (vm.matches(x) || v.matches(x)) {
          // "v" is only marked X in the "v m ware" shape, so both spellings reach this branch.
          concat = "VMware";
        } else if (under.matches(x)) {
          concat = x.lowForm() + "wear";
        } else if (out.matches(x)) {
          concat = x.lowForm() + "wear";
          if (node.hasForm("wares")) {
            concat = x.lowForm() + "wears";
          }
        }
        return match.withCorrector(NodeCorrector.replaceNodes(x, node, concat))
                    .withMessage("Did you mean '" + concat + "'?");
      }).reportEverythingTouched();
  }

  // Joins a noun or verb, marked X, with a following "ful"/"full" form: "care full" becomes
  // "careful", "beauty full" becomes "beautiful", "help fully" becomes "helpfully", and "hand
  // fulls" becomes "handfuls". X may be followed by a no-space hyphen. A "will" that is the
  // auxiliary of a clause with a subject is excluded, and the "full" word must hang off X, be a
  // sibling after it, or govern it.
  private static NodePattern xFul() {
    // "fully" or "fuly".
    NodePattern fully = NodePattern.N.form("full?y");
    // Any of "fulnes", "fulness", "fullnes", "fullness".
    NodePattern fulness = NodePattern.N.form("full?ness?");
    NodePattern fuls = NodePattern.N.form("full?s");
    // Words whose final "y" turns into "i" before the suffix.
    NodePattern beauty = NodePattern.N.form("beauty|plenty|mercy|pity|fancy|bounty|duty");
    return NodePattern.or(
      NodePattern.N.form("full?(y|ness?)?")
                   .markAs("Full")
                   .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                     NodePattern.N
                                                       .form("(un)?(use|power|wonder|care|meaning|peace|pain|harm|law|success|help|event|grate|faith|aw|colou?r|thought|hope|mind|insight|play|fear|fruit|youth|doubt|joy|cheer|sin|impact|dread|wrong|shame|truth|purpose|right|hate|will?|force|waste|skill?|master|fate|watch|soul|resource|rest|hurt|wish|flavou?r|bliss|health|deceit|art|venge|resent|sorrow|fright|mourn|wist|tear|gain|need|suspense|prayer|forget|woe|worship|lust|spite|glee|delight|thank|(beaut|plent|merc|pit|fanc|bount|dut)[iy])|(dis)?(respect|grace|taste)")
                                                       .markAs("X")
                                                       .andNot(NodePattern.N.form("will").withHead(
                                                         "aux",
                                                         CommonPatterns.possiblyConj(
                                                             NodePattern.N.withDependent(
                                                               "nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
                                                           .noDependents("cop|aux|aux:pass",
                                                                         NodePattern.N.before("X")))
                                                     ))
                   )
                   .andOr(NodePattern.N
                            .withHead("advmod|obj|xcomp|amod|goeswith",
                                      CommonPatterns.skipUp("ccomp", NodePattern.N.alreadyMarkedAs("X"))).noDependents(),
                          NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("X")).withHeadRelation("advmod|amod|compound"),
                          NodePattern.N
                            .withDependent("obl:npmod|compound", NodePattern.N.alreadyMarkedAs("X"))),
      NodePattern.N.form("full?s?")
                   .and(CommonPatterns
                          .afterSkipping(CommonPatterns.noSpaceHyphen,
                                         NodePattern.N.form("hand|mouth|spoon|hope").noDependents(
                                           "nmod:poss").markAs("X"))))
                 .and((node, match) -> {
                   Node x = match.getMarkedNode("X");
                   // For X in the beauty list, every "y" is replaced by "i", so "beauty" becomes
                   // "beauti" and then "beautiful".
                   String xForm = beauty.matches(x) ? x.lowForm().replace('y', 'i') : x.lowForm();
                   // The suffix follows the anchor's form: a fully form gives "fully", a fulness
                   // form gives "fulness", a fuls form gives "fuls", and anything else gives
                   // "ful".
                   String concat = fully.matches(node)
                                   ? xForm + "fully"
                                   : fulness.matches(node)
                                     ? xForm + "fulness"
                                     : fuls.matches(node)
                                       ? xForm + "fuls"
                                       : xForm + "ful";
                   // The replacement spans from X to the anchor, and the message quotes the joined
                   // word.
                   return match.withCorrector(NodeCorrector.replaceNodes(x, node, concat))
                               .withMessage("Did you mean '" + concat + "'?");
                 });
  }

  // "double-click" used as a noun (before a word with a determiner or possessor) and "per-capita"
  // get a space instead of the hyphen. "vice-versa" or "vice-a-versa", including the "vise"
  // spelling, is rewritten from the anchor to the marked "versa" as "vice versa".
  private static NodePattern hyphenToSpace() {
    return NodePattern.or(
        NodePattern.or(
                        CommonPatterns.noSpaceHyphen.inFormSequence(1, new String[]{"double", "-", "click"})
                                           .reportEverythingTouched()
                                           .directlyBefore(NodePattern.N.withDependent("det|nmod:poss"))
                                           .message("'Double click' as a noun is spelled with a space"),
                          CommonPatterns.HYPHEN_NODE.inFormSequence(1, new String[]{"per", "-", "capita"})
                                                    .reportEverythingTouched()
                                                    .message("'per capita' is spelled with a space"))
                   .correct(NodeCorrector.replace(" ")),
      NodePattern.N.form("vi[cs]e").andOr(
        NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE
                                       .directlyBefore(NodePattern.N.form("versa").markAs("Versa"))),
        NodePattern.N.and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE,
                                                        NodePattern.N.form("a").and(CommonPatterns
                                                          .beforeSkipping(
                                                            CommonPatterns.HYPHEN_NODE,
                                                            NodePattern.N.form("versa")
                                                                         .markAs("Versa")))))
      ).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Versa"), "vice versa"))
       .message("'vise versa' is spelled with a space"));
  }

  // Removes a no-space hyphen between an adverb ("very" or an RB ending in "ly") and the amod it
  // modifies, so "highly-regarded" becomes "highly regarded". The adverb, hyphen and adjective are
  // all reported. If the tagger knows the hyphenated form as a word, nothing is reported. The
  // closing andOr chooses between two messages.
  private static NodePattern lyAdverbLike() {
    return CommonPatterns.noSpaceHyphen
       .directlyBefore(NodePattern.N.withHeadRelation("amod").markAs("Head").includeIntoReport())
       .directlyAfter(NodePattern.N.pos("RB").form("very|.+ly")
                                   .withHead("advmod", NodePattern.N.alreadyMarkedAs("Head"))
                                   .markAs("Adv").includeIntoReport())
       .and(n -> !n.tree().treeSupport().tagToken(n.neighbor(-1).lowForm() + "-" + n.neighbor(1).lowForm())
                   .hasPos(".*")).includeIntoReport()
       .correct(NodeCorrector.replace(" "))
       .andOr(NodePattern.N.form(".+ly").message("Adverbs ending with 'ly' don’t require hyphens"),
              NodePattern.N.message("The adverb '$Adv' doesn’t require a hyphen"));
  }

  // Removes a no-space hyphen in "every-day" before a compound, in a blackListAdj word joined to
  // "list", and in "high-light(ing)", and joins the two words. The report covers both words and
  // the hyphen.
  private static NodePattern hardCodedExcessiveHyphen() {
    return CommonPatterns.noSpaceHyphen
      .andOr(NodePattern.N.inFormSequence(1, new String[]{"every", "-", "day"})
                          .directlyBefore(EnglishTreePatterns.compound),
             NodePattern.N.directlyAfter(blackListAdj).directlyBefore(NodePattern.N.lemma("list")),
             NodePattern.N.directlyBefore(NodePattern.N.lemma("light(ing)?"))
                          .directlyAfter(NodePattern.N.form("high"))
      ).reportEverythingTouched()
      .and(NodePattern.custom((hyphen, match) -> {
        // Both neighbours of the hyphen are required; the andOr alternatives above already ensure
        // they exist.
        Node prev = Objects.requireNonNull(hyphen.prevNode());
        Node next = Objects.requireNonNull(hyphen.nextNode());
        // Concatenates the lowercase forms on both sides, so "every-day" becomes "everyday" and
        // "high-lighting" becomes "highlighting".
        String concat = prev.hasForm("wal") ? "Walmart" : prev.lowForm() + next.lowForm();
        return match.withCorrector(NodeCorrector.replaceNodes(prev, next, concat))
                    .withMessage("'" + concat + "' is normally written as one word");
      }));
  }

  // Hyphenates a word after a prefix from hyphPref, such as "anti virus" becoming "anti-virus",
  // and adds concatWithPrev's closed form when the dictionary accepts it. It also handles "part
  // time" and "pre/post/mid" before numbers or decades. A separate branch fills in the first
  // hyphen of "pre and post-", giving "pre- and post-". The message names the marked prefix.
  private static NodePattern commonlyHyphenatedPrefixes() {
    // Shapes where the word after the prefix could begin a command; they are excluded.
    NodePattern possiblyImperative = NodePattern.or(
      NodePattern.ROOT.directlyAfter(EnglishTreePatterns.possiblyImperativeVB),
      NodePattern.N.withHead("conj", NodePattern.N.withHead("obj", EnglishTreePatterns.possiblyImperativeVB))
    );
    // A word with a nominal or modifier role (possibly through conj) right after a hyphPref
    // prefix, marked Prefix. The prefix must stand before its head with no other left dependents,
    // or be a compound right after the root. Fixed phrases, entity labels, numbers, ordinals,
    // hyphens, capitalised forms and "pro" before job titles are excluded. The word must possibly
    // be a noun or adjective and not a preposition.
    NodePattern prefixes =
      CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root|amod"))
                    .directlyAfter(hyphPref
                                     .andNot(NodePattern.N.inFormSequence(0, new String[]{"non", "compos", "mentis"}))
                                     .andNot(NodePattern.N.inFormSequence(0, new String[]{"non", "new", "relic"}))
                                     .andNot(NodePattern.N.form("non").directlyBefore(NodePattern.N.noPos()))
                                     .andNot(NodePattern.N.inFormSequence(1, new String[]{"blog", "post"}))
                                     .andNot(NodePattern.N.inFormSequence(0, new String[]{"post", "form"}))
                                     .andNot(NodePattern.N.inFormSequence(3, new String[]{"more|less", "than", "a", "half"}))
                                     .andOr(
                                       NodePattern.or(
                                         NodePattern.N.beforeHead(),
                                         NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("case|compound|advmod"))
                                       ).noDependents(NodePattern.N.noHeadRelation("cc|punct").beforeHead()),
                                       NodePattern.ROOT.withDependent("compound", NodePattern.N.directlyAfterHead())
                                     )
                                     .noLabel(".*")
                                     .andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.withHeadRelation("nummod"),
                                                                                        NodePattern.N.pos("ORD"),
                                                                                        CommonPatterns.HYPHEN_NODE)))
                                     .noFormCaseSensitive("Pro")
                                     .andNot(CommonPatterns.capitalizedMiddle)
                                     .andNot(NodePattern.N.formCaseSensitive("Meta").directlyBefore(NodePattern.N.label("EVENT")))
                                     .noHeadRelation("nsubj.*")
                                     .andNot(NodePattern.N.form("pro").inPhrase(
                                       NodePattern.N.lemma(
                                         "artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|" +
                                         "extremist|refugee|farmer|postman|soldier|student|teacher|admin(istrator)?|" +
                                         "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|" +
                                         "politician|electrician|consultant|writer|painter|blogger|essayist|novelist|" +
                                         "portraitist|landscapist|scholar|golfer|worker|researcher|" +
                                         "careerist|governor|warden|principal|harbormaster|conductor|rector|officer|captain|" +
                                         "foreman|superintendent|senior|official|nurse|midwife|" +
                                         "secretary|master|bachelor|associate|ranking|tip|trick")))
                                     .andNot(NodePattern.N.form("pro").directlyBefore(CommonPatterns.lastWord.form("only")))
                                     .andNot(NodePattern.N.inFormSequence(0, new String[]{"half", "way|less"}))
                                     .andNot(NodePattern.N.inFormSequence(0, new String[]{"mid", "vowels?|century"}))
                                     .markAs("Prefix")
    ).potentialPos("NNP?S?|JJ.*").noPos("IN")
     .andNot(possiblyImperative)
     .andNot(NodePattern.N.lemma("model|office").directlyAfter(NodePattern.N.form("post")))
     .andNot(NodePattern.N.formCaseSensitive("Programming")
                          .directlyAfter(NodePattern.N.formCaseSensitive("Meta"))
                          .directlyBefore(NodePattern.N.formCaseSensitive("System")))
     .andNot(NodePattern.N.lemma("file|declaration|override|function").directlyAfter(NodePattern.N.form("meta")))
     ;
    // "part time" as a compound, not capitalised mid-sentence, becomes "part-time".
    NodePattern partTime =
      NodePattern.not(CommonPatterns.capitalizedMiddle).form("time").withHeadRelation("compound")
                 .directlyAfter(NodePattern.N.form("part").markAs("Prefix"));
    // A nummod number, or a decade form such as "1990s" or "90s", right after "pre", "post" or
    // "mid": "pre 1990s" becomes "pre-1990s".
    NodePattern cmp = NodePattern.or(NodePattern.N.pos("CD").withHeadRelation("nummod").beforeHead(),
                                     NodePattern.N.form("(\\d\\d)?\\d0s"))
                                 .directlyAfter(NodePattern.N.form("pre|post|mid").markAs("Prefix"));
    // The second alternative matches the first prefix in "pre and post-..." and inserts a hyphen
    // after it.
    return NodePattern.or(NodePattern.or(prefixes, partTime, cmp).and(hyphenateWithPrev).and(concatWithPrev),
                          hyphPref.markAs("Prefix")
                                  .directlyBefore(NodePattern.N.form("and|or|to")
                                                               .directlyBefore(
                                                                 hyphPref.directlyBefore(
                                                                   CommonPatterns.noSpaceHyphen)))
                                  .correct(NodeCorrector.insertAfter("-")))
                      .message("Words after '$Prefix' are usually written with a hyphen");
  }

  // "north east" becomes "north-east", and concatWithPrev also offers "northeast" when the
  // dictionary accepts it.
  private static NodePattern directions() {
    // Compass words with an optional -ern/-ly/-ward(s) suffix; words capitalised mid-sentence are
    // left alone, and both words are reported.
    NodePattern dir = NodePattern.N.form("(north|south|east|west)(ern|ly|wards?)?")
                                   .andNot(CommonPatterns.capitalizedMiddle)
                                   .includeIntoReport();
    return dir.directlyAfter(dir).and(hyphenateWithPrev).and(concatWithPrev)
              .message("Compound directions are usually written with a hyphen");
  }

  // A colour amod after another colour, after an obl noun directly before its head, or in "brick
  // red" gets a hyphen: "blue green eyes" becomes "blue-green eyes". "light"/"dark"/"snow" before
  // a colour predicate with a copula also gets one: "is dark blue" becomes "is dark-blue".
  private static NodePattern colors() {
    return Semantics.color
      .andOr(NodePattern.N.withHeadRelation("amod").directlyAfter(
                 NodePattern.or(
                     Semantics.color,
                     NodePattern.N.pos("NN").withHeadRelation("obl.*").directlyBeforeHead(),
                     NodePattern.N.inFormSequence(0, new String[]{"brick", "red"})
                 )),
             NodePattern.N
                        .directlyAfter(NodePattern.N.form("light|dark|snow").includeIntoReport())
                        .withDependent("cop"))
      .and(hyphenateWithPrev)
      .message("Multi-word colors are usually written with a hyphen");
  }

  private static NodePattern modifiedNoun() {
    // Relations by which a compound's first part can attach; the coordination shape "object and
    // data structure" also uses them.
    String compPartRel = "amod|compound|det|case|nummod";
    // Two-word modifiers before a noun. The word must be a real compound (possibly through conj)
    // or an amod right before its head. Its modifier must attach right before it, or through a
    // conjunction when no hyphen precedes. The pair must be one of the listed kinds: "single" +
    // time unit, "high/low/all/cut/dual/per" + noun, "left hand", "long term", "all" + plural, and
    // so on. A following slash and "customization" are excluded.
    var twoWords = NodePattern.or(
       skipConjUp(realCompound),
       N.withHeadRelation("amod").directlyBeforeHead()
     )
     .andOr(
       N.withDependent(compPartRel, N.directlyBeforeHead()),
       not(N.directlyAfter(HYPHEN_NODE))
         .andOr(N.withPrevSibling(N.withHeadRelation(compPartRel).withDependent("conj")),
                N.withDependent(compPartRel, N.withDependent("conj"))) // e.g. "object and data structure"
     )
     .andOr(
       Semantics.timeUnits.directlyAfter(N.form("single")),
       N.inCloudTree().potentialPos("NN")
        .directlyAfter(N.form("all|high|low|cut|dual|per")
                        .andNot(capitalizedMiddle)
                        .andNot(N.directlyBefore(capitalizedMiddle))
                        .andNot(N.directlyAfter(HYPHEN_NODE)))
        .andNot(N.inFormSequence(1, "high", "school|contrast|education|light"))
        .andNot(N.inFormSequence(1, "per", "capita")) // "per capita"
        .andNot(N.inFormSequence(1, "per", "cent|build")) // "per cent|build"
        .andNot(N.inFormSequence(1, "per", "issue", "type")) // "per issue type"
        .andNot(N.inFormSequence(1, "per", "code", "review")) // "per code review"
        .andNot(N.inFormSequence(1, "all", "tool", "windows?"))
        .andNot(N.directlyAfter(N.form("high|low")).withHead(N.lemma("footprint|value|.*sensitivity|(dis)?satisfaction|deviancy|rate|score|voltage|time|frequency|coverage|usage|requirement|level|limit|output|.+ness"))),
       N.inFormSequence(1, "left|right|first|second", "hand"),
       N.inFormSequence(1, "world|first|second|working|upper|middle|low(er)?", "class")
        .andNot(N.directlyBefore(N.onlyPos("VBG").directlyBeforeHead())),
       N.inFormSequence(1, "late|long|short", "term"),
       // e.g. a "true crime book"
       N.inFormSequence(1, "true", "crime"),
       N.inFormSequence(1, "prime", "time"),
       N.inFormSequence(1, "write", "protect"),
       N.inFormSequence(1, "full", "text|screen"),
       // e.g. a third-person view
       N.inFormSequence(1, "first|second|third", "person"),
       N.inFormSequence(1, "black|white", "hat"),
       N.inFormSequence(1, "same|opposite", "sex"),
       N.inFormSequence(1, "open", "heart|plan"),
       N.inFormSequence(1, "on|off", "page|screen"),
       N.inFormSequence(1, "same|full|current|present|whole|modern|multi", "day")
        .andNot(N.withNeighbor(-3, N.form("in"))),
       // e.g. a "red light area"
       N.inFormSequence(1, "red", "light").directlyBefore(N.lemma("area|community|district|street|zone")),
       N.inFormSequence(1, "near", "death").withHead(N.lemma("experience")),
       N.form("wheel|duty|edge|look|profit")
          .andNot(N.formCaseSensitive("Edge"))
          .andNot(N.inFormSequence(0, "edge", "locations?|cases?"))
          .andNot(N.inFormSequence(1, "dark|light", "look"))
          .andNot(N.inFormSequence(1, "mouse", "wheel")),
       N.pos("NNS").directlyAfter(N.form("all").andNot(capitalizedMiddle))
        .withHead(not(Semantics.allowedCompoundPluralHead))
        .andNot(Semantics.potentiallyNamedCompoundPlural)
        .andNot(allHandsOnDeck),
       // e.g. common "work-life balance"
       N.inFormSequence(1, "work", "life").withHead("compound", N.form("balance|conflict")).andNot(capitalizedMiddle),
       N.form("headed").beforeHead(),
       N.inFormSequence(1, "lithium", "ion")
    ).noLemma("customi[sz]ation") // "customization options"
      .directlyBefore(not(slash))
      .and(hyphenateWithPrev);

    // Word + particle or adverb pairs such as "top down", "stand alone", "no go", "in app" and
    // "read only" are hyphenated, and closed up if the dictionary allows, only when they modify a
    // following noun.
    NodePattern topDown = NodePattern.or(
      N.inFormSequence(1, "top", "down"),
      N.inFormSequence(1, "bottom|push|toss|stand", "up"),
      N.inFormSequence(1, "mail", "in").directlyBefore(N.lemma("ballot|contest|fraud|giveaway|promotion|rebate|survey|sweepstake|vote|voter|voting")),
      N.inFormSequence(1, "money", "back"),
      N.inFormSequence(1, "easy", "going"),
      N.inFormSequence(1, "hard", "working"),
      N.inFormSequence(1, "wide", "screen|mouthed"),
      N.inFormSequence(1, "whole", "hearted(ly)?|grain"),
      N.inFormSequence(1, "hands", "on").withHead("compound:prt", EnglishTreePatterns.compound),
      N.inFormSequence(1, "on", "off"),
      // e.g. "it was a no-go"
      N.inFormSequence(1, "no", "go|fly|fault|haggle").andNot(N.directlyBefore(N.form("away"))),
      N.inFormSequence(1, "set", "top").withHead("amod|compound", N.lemma("box|decoder|device|player|terminal|TV")),
      // e.g. "in-app", but not when the head is modified by "logged"
      N.formCaseSensitive("app|ear").directlyAfter(N.form("in")).withHead(N.noDependents("amod", N.form("logged"))),
      N.inFormSequence(1, "stand", "alone"),
      readOnly,
      N.form("only").andOr(N.directlyBeforeHead().directlyAfter(compound
                                                                  .noDependents("amod", N.directlyBeforeHead())),
                           N.withHead("advmod", compound).directlyAfterHead())
       .andNot(N.directlyAfter(capitalizedMiddle))
    ).andOr(
      N.directlyAfterHead().withHead("compound:prt|advmod|compound|obl:npmod", N.beforeHead().withHeadRelation("amod|compound")),
      N.withHead("amod", N.pos("NN.*")).beforeHead(),
      N.directlyBefore(N.pos("NN.*"))
    ).and(hyphenateWithPrev).and(concatWithPrev);

    //noinspection SpellCheckingInspection
    NodePattern oneWordInsertHyphen =
      N.form("audioguide").withHead("amod|compound", N.pos("NNS?")).beforeHead()
        .correct(NodeCorrector.replace("audio-guide"));

    // Marks the last word of "First x Third": not capitalised mid-sentence, with a cc/case/mark
    // letter word right before it that comes directly after First.
    NodePattern third = not(capitalizedMiddle).markAs("Third")
      .withDependent("cc|case|mark",
                     letterWord.directlyBeforeHead().directlyAfter("First"));

    // Three-word modifier "First x Third" before a noun, with First as the tree head. First is a
    // compound or an amod/advmod placed before its head, without a nummod, and Third hangs off it.
    // The words must be noun + "to/by/over" + noun, as in "door to door", or one of the fixed
    // phrases such as "end of" or "head to head". "long by wide" is excluded.
    NodePattern threeWordsHeadFirst =
      NodePattern.or(realCompound, N.withHeadRelation("amod|advmod"))
        .andNot(capitalizedMiddle)
        .beforeHead().markAs("First")
        .andOr(N.withDependent("conj|nmod|advcl|obl", third),
               N.withNextSibling(third.beforeHead()).andNot(N.inLocalTree()))
        .noDependents("nummod")
        .andOr(N.pos("NN.*").directlyBefore(N.form("to|by|over").withHead("case", N.pos("NN.*")
          .andNot(N.directlyBefore(N.pos("VBN").withHeadRelation("amod")))
          .andNot(N.directlyBefore(ROOT)))).andNot(N.inFormSequence(0, "long", "by", "wide")),
               N.inFormSequence(0, "end", "of"),
               N.inFormSequence(0, "cut", "and", "paste"),
               N.inFormSequence(0, "down", "and", "out"),
               N.inFormSequence(0, "do", "or", "die"),
               N.inFormSequence(0, "make", "or", "break"),
               N.inFormSequence(0, "mom", "and", "pop"),
               N.inFormSequence(0, "chicken", "and", "egg"),
               N.inFormSequence(0, "up", "and", "coming"),
               N.inFormSequence(0, "head", "to", "head"),
               N.inFormSequence(0, "soon", "to", "be"))
        .and(hyphenateWith2Next);

    // Three-word modifiers whose last word is the head. The anchor is attached by case to the word
    // two tokens on, marked Third, with a preposition between them. Number ranges, "as to",
    // "according to", "such as", and "out of" before numbers or pronouns are excluded. "dog eat
    // dog" and "not so/too + adjective" followed by a noun in the same phrase are also covered.
    var threeWordsHeadLast = NodePattern.or(
      N.withHead("case", N.anyPos().andNot(capitalizedMiddle).markAs("Third"))
        .andNot(N.inFormSequence(1, "\\d+", ".*", ".*", "\\d+"))
        .andNot(N.inFormSequence(0, "as|according", "to"))
        .andNot(N.inFormSequence(0, "such", "as"))
        .andNot(N.inFormSequence(0, "out", "of").andOr(
          N.directlyAfter(number),
          N.withNeighbor(2, N.pos("PRP")),
          N.inFormSequence(1, ".*", "out", "of", "bounds", "exception")
        ))
        .andNot(N.inFormSequence(1, "of", "up", "to").withNeighbor(2, N.pos("CD")))
        .directlyBefore(N.pos("IN"))
        .withNeighbor(2, N.alreadyMarkedAs("Third"))
        .and(markedNodeMatches("Third",
           NodePattern.or(
             realCompound,
             N.withHeadRelation("nmod").directlyBefore(N.pos("NNS?").noPos("CD")))
        )),
      NodePattern.or(N.inFormSequence(0, "dog", "eat", "dog"),
                     N.inFormSequence(0, "not", "so|too").withNeighbor(2, N.pos("JJ").noPos("DT")))
        .withNeighbor(3, N.pos("NN.*").markAs("Head"))
        // e.g. a "not-so-good idea"
        .inPhrase(N.alreadyMarkedAs("Head"))
    )
      .and(hyphenateWith2Next);

    // "all hands on deck", "state of the art", "out of the blue/box/way" and "A out of B" used as
    // modifiers become one hyphenated phrase. For "out of the box" the anchor is the last word, so
    // the replacement starts three tokens back and reads "out-of-the-box". For "A out of B", B is
    // three tokens after A, which gives "A-out-of-B".
    NodePattern fourWords = NodePattern.or(
      NodePattern.or(N.withHeadRelation("compound|[an]mod").beforeHead(),
                     N.withHead(N.withHeadRelation("amod").beforeHead())
      ).andOr(allHandsOnDeck.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(2), "all-hands-on-deck")),
              N.inFormSequence(0, "state", "of", "the", "art")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "state-of-the-art")),
              N.inFormSequence(3, "out", "of", "the", "blue|box|way")
                .and((n, m) -> m.withCorrector(
                  NodeCorrector.replaceNodes(n.neighbor(-3), n, "out-of-the-" + n.lowForm()))))
      ,
      N.markAs("Start").andOr(N.withHeadRelation("compound|[an]mod").beforeHead(),
                              N.withHeadRelation("obj").withNextSibling(N.withHeadRelation("obj")))
        .inFormSequence(0, ".*", "out", "of")
        .withNeighbor(3, or(
          N.withHead(N.alreadyMarkedAs("Start")),
          N.potentialPos("NNS?").directlyBeforeHead()
        ))
        .and((n, m) -> m.withCorrector(
          NodeCorrector.replaceNodes(n, n.neighbor(3), n.form() + "-out-of-" + n.neighbor(3).form())))
    );

    // "making"/"taking" in a nominal role with a compound right before it, such as "decision
    // making", becomes "decision-making".
    NodePattern ingNoun = N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                           .form("making|taking")
                           .withDependent("compound", N.directlyBeforeHead())
                           .and(hyphenateWithPrev);

    // ingNoun gets the compound-noun message; every other shape shares the compound-adjective
    // message.
    return NodePattern.or(
      ingNoun.message("This compound noun is usually written with a hyphen"),
      NodePattern.or(twoWords, oneWordInsertHyphen, topDown, threeWordsHeadFirst, threeWordsHeadLast, fourWords,
                     simpleToUse.and(hyphenateWith2Next)
                    ).message("Compound adjectives are usually written with a hyphen")
    );
  }

  // Three-word modifier "verb prep noun" before a determined head, shaped like "a pay per view
  // channel", which becomes "pay-per-view". First is a possible verb attached as csubj or acl
  // before its head. Its obl, or that obl's compound right before it, is marked Third, and a case
  // word must sit exactly between First and Third. Quoted text is skipped.
  private static NodePattern verbPrepObl() {
    return N.withHeadRelation("csubj|acl").beforeHead()
      .andOr(N.withDependent("det"), N.withPrevSibling(N.withHeadRelation("det")))
      .markAs("First")
      .withDependent("obl",
                     or(N.withDependent("compound", N.directlyBeforeHead().markAs("Third")),
                        N.markAs("Third"))
                      .withDependent("case", N.directlyBefore("Third").directlyAfter("First"))
      )
      .potentialPos("VB")
      .andNot(insideQuotes)
      .and(hyphenateWith2Next)
      .message("Compound adjectives are usually written with a hyphen");
  }

  // "all" before a noun, marked Head, where the word before "all" is a possible verb that is a
  // compound of Head and "all" is a determiner or object. The result is hyphenated, e.g. "catch
  // all phrase" becomes "catch-all phrase", and the message names the verb.
  private static NodePattern verbObjectNoun() {
    return N.form("all").andOr(N.directlyBeforeHead().withHeadRelation("det"),
                                 N.withHeadRelation("obj").directlyAfterHead())
      .directlyBefore(N.pos("NN.*").markAs("Head"))
      .directlyAfter(N.potentialPos("VB").withHead("compound", N.alreadyMarkedAs("Head")).andNot(capitalizedMiddle).markAs("Verb"))
      .and(hyphenateWithPrev)
      .message("'$Verb-all' compound adjective is usually written with a hyphen");
  }


  // Noun + adjective pairs that act as one adjective ("gluten free", "user friendly", "time
  // consuming", and -able/-ible words) are hyphenated. The noun, marked Prev, must be an npmod or
  // leaf compound that is not part of a capitalised name, and the adjective must be a predicate or
  // modifier. Further fixed pairs are "above average", "low key", "drop dead", "hands on" and
  // "picture perfect". Both words are reported.
  private static NodePattern frontModifiedAdjective() {
    return NodePattern.or(
      NodePattern.or(
        N.form("free|breaking|friendly|specific|long|first|last|aware|centric|resistant|repellent|critical|bound(ed)?|consuming|limited|dependent|saving|(in)?sensitive")
          .andNot(inAllCapitalizedSentence)
          .andNot(N.inLocalTree().withNeighbor(-2, N.form("that")))
          .andNot(capitalizedMiddle.inFormSequence(1, "cloud", "free", "tier")),
        N.form(".*[ai]ble")
          .noPotentialPos("NN.*")
          .noForm("repeatable|loadable")
          .andNot(N.directlyAfter(skipConjUp(N.withHeadRelation("nsubj(:pass)?|obj|obl"))))
          .andNot(N.inFormSequence(2, "no", "longer", ".*"))
      )
      .directlyAfter(N.pos("NNS?").markAs("Prev")
        .andOr(
          N.directlyBeforeHead().withHeadRelation("obl:npmod"),
          skipConjUp(N.beforeHead().withHeadRelation("obl:npmod")),
          secondConjPart.directlyBefore(N.withHeadRelation("amod")),
          compound.noDependents()
            .andNot(N.directlyAfter(quotations))
            .andNot(misparsedLocalDirectObject)
        )
        .andNot(capitalized.directlyAfter(capitalized))
        .andNot(capitalizedMiddle.directlyBefore(not(capitalized)))
        .and(possiblyConj(N.noDependents("amod|nummod|det|case", N.beforeHead())))
      )
      .andOr(
        N.withDependent("cop").noPos("VBG"),
        possiblyConj(N.withHead("amod|advmod|advcl", N.markAs("AdjHead")))
            .noDependents("case")
            .andNot(markedNodeMatches("Prev", couldBeImperative).and(markedNodeMatches("AdjHead", ROOT))),
        N.withHead("conj", N.withHead("obl", N.pos("JJ.*").withDependent("cop"))),
        N.withHead("conj", N.pos("JJ.*").noPos("VBG").withDependent("cop"))
      )
      .potentialPos("JJ|RB"),
      N.form("engined").directlyAfter(N.pos("JJ").directlyBeforeHead().withHeadRelation("amod|compound")),
      // e.g. "below-average salary", "above-median"
      N.form("average|median").beforeHead().directlyAfter(N.form("above|below")
        .directlyBeforeHead().withHeadRelation("advmod|case")),
      N.inFormSequence(1, "low", "key"),
      N.inFormSequence(1, "drop", "dead").directlyBeforeHead().withHead("advmod|amod", N.pos("JJ")),
      N.inFormSequence(1, "hands", "on")
       .andOr(
         N.withDependent("cop"),
         N.withHeadRelation("goeswith|fixed"),
         N.withHead("amod|compound", compound)
       ),
      N.inFormSequence(1, "picture|pitch|pixel|postcard|letter|inch|note", "perfect")
        .withDependent("advmod|obl:npmod|compound", N.directlyBeforeHead())
    ).includeIntoReport()
      .directlyAfter(N.includeIntoReport())
      .message("Compound adjectives are usually written with a hyphen")
      .and(hyphenateWithPrev);
  }

  // Hyphenates a noun right after a number, "many/few/several", a fraction like "3/4" or
  // "multimillion", with the number marked Num: "five year plan" becomes "five-year plan". The
  // noun must be a measure, or hang under a head that has a determiner or possessor before Num.
  // Forms in the long exclusion regex such as "px" or "kg", fixed non-compounds, product-labelled
  // numbers, uncountable lemmas and many tree shapes are excluded, and the next word must be a
  // word that is not a case marker.
  private static NodePattern adjectiveWithNumber() {
    // Plural nouns that are made singular in the hyphenated form, apart from those matching
    // fractionDenominator.
    NodePattern toSingularize = N.potentialPos("NNS").andNot(fractionDenominator);
    // Used to extend the start of the span back over multi-token numbers.
    NodePattern afterCD = N.directlyAfter(N.pos("CD"));

    return CommonPatterns.possiblyConj(or(realCompound, N.withHeadRelation("amod")))
      .directlyAfter(or(
        EnglishTreePatterns.manyFewSeveral
          .withHeadRelation("amod")
          .andNot(aFew.withHead(N.pos("NNS")))
          .andNot(N.directlyBefore(N.withHead("compound", N.pos("NNS")))),
        or(EnglishTreePatterns.number.andNot(N.directlyAfter(capitalizedMiddle).inLocalTree()),
           N.form("\\d+/\\d+"), N.form("multi[mb]illion"))
          .withHeadRelation("nummod|compound"))
        .markAs("Num"))
      .potentialPos("NN.*")
      .noForm("(da|[QRYZEPTGMkhdcmμnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]")
      .andOr(
        markedNodeMatches("Num", or(
          N.directlyBeforeHead(),
          N.beforeHead().andOr(
            N.inFormSequence(0, "one", "stop", "shop"),
            N.inFormSequence(0, ".*", "years?", "age"),
            N.directlyBefore(or(N.form("baht|dollar|euro|pound|ruble"), Semantics.progressUnit)))))
          .andOr(
            N.withHead(N.withDependent("nmod:poss|det|compound", N.before("Num")).andNot(N.pos("NNS").withDependent("det", N.form("the(se)?|those"))).andNot(N.pos("NNS").inLocalTree())),
            N.form("day").withHead(N.lemma(".*week")),
            N.lemma("bit|star|person|karat"),
            N.form("baht|dollar|euro|pound|ruble"),
            Semantics.timeUnits),
        N.form("factor|season|line|parameters?")
          .withHeadRelation("compound")
          .andNot(afterOne))
      .andNot(N.withHead(or(N.form("NET|worth"), CommonPatterns.possiblySkipDown("compound", N.form("version")))))
      .andNot(N.withHead(N.form("survey").and(markedNodeMatches("Num", EnglishTreePatterns.singleYearCD))))
      .andNot(markedNodeMatches("Num", N.label("PRODUCT|MISC").directlyAfter(N.label("PRODUCT|MISC"))))
      .andNot(markedNodeMatches("Num", N.withPrevSibling(EnglishTreePatterns.compound.label("PRODUCT|MISC"))))
      .andNot(N.form("step").directlyBefore(or(Semantics.kindredRelation, N.lemma("dancer")).pos("NNS")))
      .andNot(N.inFormSequence(2, ":", "\\d{1,4}", "connection|link", "ports?"))
      .andNot(N.withNeighbor(-2, N.form("what|which")).directlyBefore(N.withHeadRelation("obj")))
      .andNot(N.directlyBefore(N.form("a").withNeighbor(2, EnglishTreePatterns.compound)))
      .directlyBefore(CommonPatterns.letterWord.noHeadRelation("case"))
      .andNot(CommonPatterns.capitalizedMiddle.directlyAfter(CommonPatterns.capitalizedMiddle))
      .andNot(Semantics.definitelyUncountableLemma)
      .andNot(N.withNeighbor(-2, N.form("top")))
      .andNot(N.inLocalTree().withHead(N.potentialPos("VB").withHead(N.pos("VB.*")).withDependent("case", N.form("to").beforeHead())))
      .andNot(N.withNeighbor(-2, N.withHeadRelation("case").beforeHead()).withHead(N.withHeadRelation("nsubj.*")))
      .andNot(N.withDependent("conj|compound", or(N.pos("CD"), N.form("plus|minus")).afterHead()))
      .andNot(N.pos("NNS").withNeighbor(-2, N.form("all|th[eo]se|any")).inLocalTree())
      .andNot(N.form("day").directlyAfter(firstWord.form("one")))
      .message("Adjectives with numbers are usually written with a hyphen")
      .and(custom((node, match) -> {
        // num is the token right before the noun.
        Node num = node.neighbor(-1);
        // "time(s)" becomes "fold". When num matches letterWord, no hyphen is added; otherwise one
        // is, so the result is num + "fold" or num + "-fold".
        if (node.hasForm("times?")) {
          return match.withCorrector(replaceNodes(num, node, num.lowForm() + (letterWord.matches(num) ? "" : "-") + "fold"));
        }

        // start moves back at most two tokens, and only while num has a lemma and the token before
        // is a CD. In "one hundred fifty mile": num "fifty", then start "hundred", then start
        // "one".
        Node start = num;
        if (num.hasLemma(".*") && afterCD.matches(num)) {
          start = num.neighbor(-1);
          if (afterCD.matches(start)) {
            start = start.neighbor(-1);
          }
        }

        // PluralsInCompounds gives the singular for a plural noun; if it returns null, or the noun
        // is not a plural to fix, the form is used as written.
        String nounFix = toSingularize.matches(node) ? PluralsInCompounds.toRegularSingular(node) : null;
        if (nounFix == null) {
          nounFix = node.form();
        }
        // Joins every token from start up to, but not including, the noun with "-" and then
        // appends the noun: "one hundred fifty miles" becomes "one-hundred-fifty-mile" if the
        // singular returned is "mile".
        String replacement = start.forward().takeWhile(s -> s != node).map(Tree.Token::form).joining("-") + "-" + nounFix;
        return match.withCorrector(replaceNodes(start, node, replacement));
      }));
  }

  // Lowercase "x" before a hyphenated "rated/ray" is upper-cased. "x rated", "x ray" and "t shirt"
  // go through hyphenateWithPrevLetter. Closed forms such as "xray" and "tshirt" become "X-ray"
  // and "T-shirt" by regex, except "xray" in a sentence with one excluded word.
  private static NodePattern wordsWithLetters() {
    return or(
      // single letter words
      N.formCaseSensitive("x")
        .directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(N.form("rated?|rays?")))
        .correct(NodeCorrector.regexReplace("x", "X"))
        .reportEverythingTouched(),
      N.inFormSequence(1, "x", "rated?|rays?").and(hyphenateWithPrevLetter),
      N.inFormSequence(1, "t", "shirts?").and(hyphenateWithPrevLetter),
      N.form("xrated?|xrays?").andNot(N.form("xray").inSentenceWith(N.form("jira")))
        .correct(NodeCorrector.regexReplace("[xX](.*)", "X-$1")),
      N.form("tshirts?")
        .correct(NodeCorrector.regexReplace("[tT](.*)", "T-$1"))
    ).message("Single letter prefixes are usually written with a hyphen");
  }

  // A CD followed by "yarder(s)", "wheeler(s)" or "story" (not after "one") is hyphenated, so "18
  // wheeler" becomes "18-wheeler".
  private static NodePattern xYarder() {
    return or(N.form("yarders?|wheelers?"), N.form("story").andNot(afterOne))
      .directlyAfter(N.pos("CD"))
      .message("'-$_' with numbers is usually written with a hyphen")
      .and(hyphenateWithPrev);
  }

  private static NodePattern nYearOld() {
    // The "old" of an age phrase, marked Old, without an obl dependent. It must be a pre-noun
    // modifier, a subject, the head of a subject "year", a root with a ccomp, the head of a
    // determined "year" not after dozen/hundred-type words, a word with a determiner, or the noun
    // "olds". "aged" heads, non-"olds" forms with a subject sibling, and appos/advmod/advcl/conj
    // roles are excluded.
    NodePattern oldNode = N.lemma("old").markAs("Old")
      .noDependents("obl")
      .andOr(
        N.withHeadRelation("amod").beforeHead(),
        N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
        N.withHead(N.lemma("year").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
        N.withHeadRelation("root").withDependent("ccomp"),
        N.withDependent("obl:npmod|compound", N.lemma("year").withDependent("det", not(N.directlyBefore(N.form("dozen|hundred|thousand|million|billion|(ga)?zillion"))))),
        N.withDependent("det"),
        N.form("olds"))
      .andNot(N.withHead(N.form("aged")))
      .andNot(N.noForm("olds").withPrevSibling(N.withHeadRelation("nsubj")))
      .noHeadRelation("appos|advmod|advcl|conj");

    // The first branch turns "years" into "year" in "5-years-old". The second finds "year" with a
    // CD before and "old" after, hyphens optional, and rewrites the span as "N-year-old(s)". The
    // third replaces the hyphen in "years-old" with a space when "old" is neither a noun nor a
    // leading modifier. The last handles a hyphen right after a number in "at N years old": a
    // tight hyphen becomes a space, and any other is deleted, while a range hyphen such as "20-24"
    // is left alone.
    return N.andOr(
      N.form("years").inFormSequence(1, "-", "years", "-", "olds?")
        .correct(NodeCorrector.replace("year")).message("Replace with 'year'?"),
      // find and hyphenate
      N.lemma("year").and(CommonPatterns.beforeSkipping(
        CommonPatterns.HYPHEN_NODE,
        oldNode)).markAs("Year")
        .and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, N.pos("CD").markAs("Num")))
        .and(custom((year, match) -> {
          // year is the anchor; Old and Num are the nodes marked while matching.
          Node old = match.getMarkedNode("Old");
          Node num = match.getMarkedNode("Num");
          String oldForm = old.form();
          // At least one of the two gaps must be direct adjacency. "5 year old" and "5-year old"
          // pass, while "5-year-old", with a hyphen in both gaps, returns null and is not
          // reported.
          if (num.nextNode() != year && year.nextNode() != old) return null;
          // If "old" or "year" is a subject whose finite verb is plural, "olds" is written, so
          // "the 5 year old are here" becomes "5-year-olds".
          if ((old.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && Number.verbNumber(findFiniteVerb(Objects.requireNonNull(old.head()))) == plural) ||
              (year.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && Number.verbNumber(findFiniteVerb(Objects.requireNonNull(year.head()))) == plural)) {
            oldForm = "olds";
          }
          // substring(0, 4) drops a plural "s", so "years" gives "year", and "5 years old" becomes
          // "5-year-old". Both the number and "old" keep their case.
          return match
            .withCorrector(replaceNodes(num, old, num.form() + "-" + year.form().substring(0, 4) + "-" + oldForm))
            .withMessage("'" + num.lowForm() + "-year-old' is usually written with a hyphen");
        })),

      // don't use the hyphen
      HYPHEN_NODE.directlyAfter(N.form("years"))
        .directlyBefore(N.lemma("old").noPos("NNS?").andNot(N.withHeadRelation("amod").noDependents("obl").beforeHead()))
        .reportEverythingTouched()
        .correct(NodeCorrector.replace(" "))
        .message("'years old' should not be hyphenated after the noun it describes"),

      // extra hyphen
      HYPHEN_NODE.includeIntoReport()
        // but not "from 20-24 years old patients"
        .andNot(HyphenVsDash.separatesRange)
        .directlyAfter(N.pos("CD").includeIntoReport()
                         .andOr(N.withHead(or(atYearsOld, N.withHead(atYearsOld))),
                                N.withDependent("conj", atYearsOld),
                                N.withNextSibling(atYearsOld)))
        .andOr(
          needsSpaceInsteadOfHyphen.correct(NodeCorrector.replace(" ")),
          not(needsSpaceInsteadOfHyphen).correct(NodeCorrector.replace("")))
        .message("Extra hyphen?"));
  }

  // "now a days", with optional hyphens between, becomes "nowadays"; "days" may not be root or
  // ccomp. If an apostrophe-s token follows, the replacement runs through it, so "now a day's"
  // also becomes "nowadays".
  private static NodePattern nowadays() {
    return N.form("days?").noHeadRelation("root|ccomp").markAs("Days").and(
      CommonPatterns.afterSkipping(
        CommonPatterns.HYPHEN_NODE,
        N.form("a")
          .and(CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            N.form("now").markAs("Now")))))
      .andOr(
        N.directlyBefore(
          N.form("['\u2019`\u2018]s")
            .markAs("S"))
          .correct(replaceNodes(marked("Now"), marked("S"), "nowadays")),
        N.correct(replaceNodes(marked("Now"), marked("Days"), "nowadays")))
      .message("Did you mean 'nowadays'?");
  }

  private static NodePattern upToDate() {
    // Tree shapes in which "up to date" modifies a following noun and so takes hyphens. The caller
    // marks "date" as Date. The first branch below requires these shapes and the second excludes
    // them.
    NodePattern upToDateHyphenated = or(
      // up-to-date budget: should be hyphenated
      N.withHead("case|compound", N.alreadyMarkedAs("Date")
        .andOr(
          N.withHeadRelation("compound|nmod").andOr(
            N.beforeHead(),
            N.withHead("nmod", N.withHeadRelation("amod|compound").beforeHead())
          ),
          N.withHead("obl", N.withHeadRelation("amod").beforeHead())
        )),
      // date-up-to budget: should be hyphenated
      N.withHead("case|compound", not(N.alreadyMarkedAs("Date"))).beforeHead(),
      N.directlyAfter(N.withHeadRelation("amod").beforeHead()),

      N.withHeadRelation("conj").andOr(
        N.withNextSibling(N.alreadyMarkedAs("Date").withHead("conj", N.withHeadRelation("amod|compound").beforeHead())),
        N.withDependent("obl", N.alreadyMarkedAs("Date")).withHead(N.withHeadRelation("amod").beforeHead())),
      N.withDependent("nmod", N.alreadyMarkedAs("Date"))
        .and(CommonPatterns.skipConjUp(N.withHeadRelation("amod").beforeHead())),
      N.withHeadRelation("amod|compound").beforeHead()
        .withDependent("fixed", N.alreadyMarkedAs("Date")));

    // "up to date" before a noun becomes "up-to-date" through hyphenateWith2Next. "up-to-date"
    // that does not modify a following noun becomes "up to date", except after a preposition when
    // "date" is the last token.
    return or(
      N.inFormSequence(0, "up", "to")
        .withNeighbor(2, N.form("date").markAs("Date"))
        .reportEverythingTouched()
        .and(upToDateHyphenated)
        .and(hyphenateWith2Next)
        .message("'up-to-date' should be hyphenated before the noun it describes"),

      N.inFormSequence(0, "up", "-", "to", "-")
        .withNeighbor(4, N.form("date").markAs("Date"))
        .andNot(upToDateHyphenated)
        // but not "The status on up-to date"
        .andNot(N.directlyAfter(N.pos("IN")).withNeighbor(4, lastToken))
        .correct(replaceNodes(anchor(), marked("Date"), "up to date"))
        .message("'up to date' should not be hyphenated when it does not describe the following noun"));
  }

  // "how to" as a case/fixed word right after its head (not before a colon or at the end), with a
  // compound right before it, before a noun that is not a possible verb or phrasal-verb noun, or
  // as an acl of a compound, is hyphenated. "how tos" is always hyphenated.
  private static NodePattern howTo() {
    return or(
      N.inFormSequence(1, "how", "to").andOr(
        N.withHeadRelation("case|fixed").directlyAfterHead().andNot(N.directlyBefore(colon)).andNot(lastToken),
        N.withDependent("compound", N.directlyBeforeHead()),
        N.directlyBefore(N.pos("NNS?").noPotentialPos("VB.*").andNot(phrasalVerbAsNoun)),
        N.directlyAfterHead().withHead("acl", EnglishTreePatterns.compound)),

      N.inFormSequence(1, "how", "tos"))
      .message("Did you mean 'how-$_'?")
      .and(hyphenateWithPrev);
  }

  // "to do's" before its head, or with a noun object, becomes "to-do"; after its head or as root
  // it becomes "to-dos". The replacement runs from "to" through the apostrophe-s token. Plain "to
  // dos" (unless capitalised after a lowercase word) and a compound or determined "to do" are
  // hyphenated.
  private static NodePattern toDo() {
    return or(
      N.inFormSequence(1, "to", "do", "['\u2019`\u2018]s")
        .andOr(
          N.andOr(
            N.beforeHead(),  // "That was a to-do"
            N.withDependent("obj", N.pos("NNS?"))) // "All the to-do's should be finished"
            .and((node, match) ->
                   match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                                    node.neighbor(-1).form() + "-" + node.form())))
            .message("Did you mean 'to-do'?"),
          N.andOr(
            N.afterHead(),
            ROOT)
            .and((node, match) ->
                   match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                                    node.neighbor(-1).form() + "-" + node.form() + "s")))
            .message("Did you mean 'to-dos'?")),

      or(
        N.inFormSequence(1, "to", "dos").andNot(capitalized.directlyAfter(not(capitalized))), // to dos in the middle of "TO Dos"
        N.inFormSequence(1, "to", "do").andOr(
          EnglishTreePatterns.compound.withDependent("case", N.directlyBeforeHead()),
          N.withDependent("det")))
        .message("Did you mean 'to-$_'?")
        .and(hyphenateWithPrev)
    );
  }

  // "no go(es)" tagged as a noun becomes "no-go"; "no" followed by "go" before "away" is left
  // alone.
  private static NodePattern noGo() {
    return N.inFormSequence(1, "no", "go(es)?")
      .pos("NNS?")
      .andNot(N.directlyBefore(N.form("away"))) // ellipsis "going no and away"
      .message("Did you mean 'no-$_'?")
      .and(hyphenateWithPrev);
  }

  // "add on(s)" with a compound right before it becomes "add-on(s)".
  private static NodePattern addOn() {
    return N.inFormSequence(1, "add", "ons?")
      .withDependent("compound", N.directlyBeforeHead())
      .message("Did you mean 'add-$_'?")
      .and(hyphenateWithPrev);
  }

  // Rewrites "seven"/"7" followed by "eleven"/"11", possibly with a hyphen between that touches at
  // least one of them, into one fixed store-name spelling. The capitalised word form followed by
  // "Japan", "7" hyphenated to a capitalised "Eleven", and "7-11" are left alone.
  private static NodePattern sevenEleven() {
    return
      N.form("seven|7").markAs("Seven")
        .and(CommonPatterns.beforeSkipping(
          CommonPatterns.HYPHEN_NODE.andOr(N.noSpaceBefore(), N.noSpaceAfter()),
          N.form("11|eleven").markAs("Eleven")))
        // shouldn't match data containing "Seven-Eleven Japan"
        .andNot(N.formCaseSensitive("Seven|SEVEN")
                  .directlyBefore(CommonPatterns.noSpaceHyphen
                                    .directlyBefore(N.formCaseSensitive("Eleven|ELEVEN")
                                                      .directlyBefore(N.form("Japan")))))
        .andNot(N.form("7")
                  .directlyBefore(CommonPatterns.noSpaceHyphen
                                    .directlyBefore(N.formCaseSensitive("Eleven|ELEVEN"))))
        // already hyphenated
        .andNot(N.inFormSequence(0, "7", "-", "11"))
        .correct(
          replaceNodes(marked("Seven"), marked("Eleven"), "7-Eleven")
        )
        .message("Did you mean a convenience store chain?");
  }

  // mustX not already followed by a no-space hyphen is hyphenated, so "a must have item" becomes
  // "a must-have item".
  private static NodePattern mustHaveLike() {
    return mustX.andNot(N.directlyBefore(noSpaceHyphen))
      .message("Did you mean 'must-$_'?")
      .and(hyphenateWithPrev);
  }

  // The anchor "web" must follow "wide", which must follow "world", with optional no-space
  // hyphens, and the span is rewritten as the capitalised three-word name. The exactly capitalised
  // form, a phrase ending the sentence, and a phrase modifying a following noun are skipped. The
  // replacement starts at the marked "world".
  private static NodePattern www() {
    return N.form("web")
      .and(CommonPatterns.afterSkipping(
        CommonPatterns.noSpaceHyphen,
        N.form("wide")
          .and(CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            N.form("world").markAs("World")))))
      // shouldn't match data containing "World Wide Web"
      .andNot(N.formCaseSensitive("Web")
                .directlyAfter(N.formCaseSensitive("Wide")
                                 .directlyAfter(N.formCaseSensitive("World"))))
      .andNot(lastToken)
      .andNot(N.withHead("compound|amod", N.pos("NN.?")).beforeHead())
      .correct(replaceNodes(marked("World"), anchor(), "World Wide Web"))
      .message("Did you mean 'World Wide Web'?")
      .reportEverythingTouched();
  }

  // Creates the rule with its id, title, description, a reference string, the combined pattern and
  // two input/output examples, then applies ignoreCrazyParses. pattern() runs again on each call.
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.WORD_SEPARATION",
      "Joining words or separating words with a hyphen or space",
      "Check whether two words should be written together or separated by a hyphen or a space.",
      "https://www.informit.com/articles/article.aspx?p=1912563&seqNum=5",
      pattern(),
      new Example("Beauty is a very <b>short lived</b> tyranny.",
                  "Participles after modifying words are usually written with a hyphen",
                  "Beauty is a very <b>short-lived</b> tyranny."),
      new Example("You should <b>backup</b> the database.",
                  "Phrasal verbs are spelled with a space",
                  "You should <b>back up</b> the database.")
    ).ignoreCrazyParses();
  }

}
