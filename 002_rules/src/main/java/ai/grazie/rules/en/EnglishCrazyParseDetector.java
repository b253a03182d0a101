/*
 * Builds a fixed, ordered table of English dependency-tree shapes and wraps it in one
 * CrazyParseDetector for Language.ENGLISH; each shape's message names it as a misparse or an
 * unlikely attachment. Every entry uses the fluent NodePattern API. It picks a node, limits its
 * head relation, dependents, siblings and neighbours, and then removes known look-alikes with
 * andNot or noDependents. Many of those exclusions come from other English rule classes. Four
 * private static patterns exist only as such exclusions. All of this is static and is set up once,
 * when the class is initialized.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.conjBeforeHead;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.parenthesizedPhrase;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.en.Articles.prepositionsInNounCoordination;
import static ai.grazie.rules.en.EnglishTreePatterns.aBit;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.duplicateVerbParsedAsSubj;
import static ai.grazie.rules.en.EnglishTreePatterns.letS;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.nmodWithoutCase;
import static ai.grazie.rules.en.EnglishTreePatterns.noSpaceColon;
import static ai.grazie.rules.en.EnglishTreePatterns.possibleDoubleXComp;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.severalSubjects;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.PassiveToActive.expletiveIt;
import static ai.grazie.rules.en.PrepositionIssues.inNotAdj;
import static ai.grazie.rules.en.PronounForm.whom;
import static ai.grazie.rules.en.PronounForm.whomever;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.en.Semantics.directSpeech;
import static ai.grazie.rules.en.StyleRules.incompleteEgIe;
import static ai.grazie.rules.en.StyleRules.numOutOfNum;
import static ai.grazie.rules.en.StyleRules.wanna;
import static ai.grazie.rules.en.StyleRules.whatcha;
import static ai.grazie.rules.en.TagQuestions.pronounBeforeQuestion;
import static ai.grazie.rules.en.WordConfusion.aPart;
import static ai.grazie.rules.en.WordConfusion.itDirectlyBeforeHead;
import static ai.grazie.rules.en.WordConfusion.lowercaseI;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds no instance state. The class is package-private, and its only member that is not private
 * is INSTANCE, so other code reaches these patterns only through that detector.
 */
class EnglishCrazyParseDetector {
  /**
   * Used as an exclusion only by the "Several of obj" entry. It matches the word "but" when the
   * word before it is "a". The index 1 picks the second word of the sequence, the same way the
   * index works in this class's other inFormSequence calls. Because it sits inside
   * noDependents("obj", ...), a node with any obj dependent that matches it is skipped by that
   * entry as a whole.
   */
  private static final NodePattern aBut = N.inFormSequence(1, "a", "but");
  /**
   * Plays the same role as aBut for "Several of obj". The regex "its?" accepts "it" or "its" after
   * "post", and the index 1 anchors the match on that pronoun. A node whose obj dependent is that
   * token is not reported for having several objects.
   */
  private static final NodePattern postIt = N.inFormSequence(1, "post", "its?");
  /**
   * Matches a node with a cop or aux:pass dependent whose form is "being". The "advcl started with
   * aux" entry subtracts it. So an adverbial clause such as "being tired, he left" is not flagged,
   * even though its first child phrase is that copula or passive auxiliary.
   */
  private static final NodePattern beingModifierClause =
    N.withDependent("cop|aux:pass", N.form("being"));
  /**
   * Works the same way as beingModifierClause, but for perfect participle clauses: an aux
   * dependent with the form "having". An example is "having finished, she left". This also exempts
   * an advcl from "advcl started with aux".
   */
  private static final NodePattern havingModifierClause =
    N.withDependent("aux", N.form("having"));

  /**
   * Each entry ends in message(...), which labels the shape. In andOr entries, each alternative
   * carries its own message, as in the two csubj:pass cases. How to read one: "obj on nsubj"
   * matches a node attached as obj whose head is itself attached by some nsubj relation. markAs
   * with after, before or alreadyMarkedAs links two nodes of one match. Two-argument lambdas take
   * the node and the match and return a match, or null to reject it. One-argument lambdas are
   * boolean tests. In "misparsed X by X", for "day by day", the lambda compares the second "day"
   * with the token two places back.
   */
  private final static NodePattern[] crazyParse = new NodePattern[]{
    N.withHead("cop|aux:pass", // ! is Ted you were saying this happens often too?
      N.withDependent("advcl|parataxis", N.beforeHead().andNot(phraseEndsWithComma))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
        .withOptionalDependent("advcl", N.beforeHead())
        .withOptionalDependent("parataxis", N.beforeHead()))
      .message("misparsed cop|aux:pass subj"),
    ROOT.withDependent("nsubj.*", N.afterHead())
      .withDependent("advcl", N.beforeHead())
      .noDependents("expl")
      .message("advcl predicate subject"),
    N.withHead("obj", N.withHeadRelation("nsubj.*"))
      .message("obj on nsubj"),
    N.withHead("case", N.withHead("nummod", N).noLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")
        .andNot(numOutOfNum).andNot(N.inFormSequence(2, "\\d+", "in", "\\d+").directlyBeforeHead()))
      .message("case on nummod"),
    N.withHead("case", N.withHeadRelation("amod"))
      .message("case on amod"),
    N.withHeadRelation("nummod").beforeHead().directlyBefore(comma).noDependents()
      .message("nummod comma"),
    N.withHead("cop", N.withHead("advmod|nummod|expl", N).andOptionally(N.withPrevSibling(N)))
      .message("cop on advmod|nummod|expl"),
    N.potentialPos("NNS").withHead("parataxis", N.pos("VB").noDependents(N.beforeHead()).noDependents("advmod"))
      .noDependents("punct", DASH_NODE)
      .withOptionalDependent("nsubj", N)
      .message("imperative obj misparsed as parataxis"),
    N.withHead("cop|aux|aux:pass", N).withDependent(
      ".*", not(negation)
        .andNot(comma)
        .andNot(N.withHeadRelation("cop|aux|aux:pass")))
        .andNot(wanna)
        .andNot(TagQuestions.possiblyTagQuestion)
        .and((n, m) -> m.withTouchedNodes(n.allDependents()))
        .message("aux with dependent"),
    N.pos("VB.*").noPos("MD").noLemma("do|have|be|let|hand").withHeadRelation("aux")
      .message("plain verb as aux"),
    N.withHead("nsubj", N.withHeadRelation("nmod"))
      .message("nsubj as child of nmod"),
    N.form("gentle|low").pos("V.*").noHeadRelation("advmod")
      .message("Adjective incorrectly tagged as verb"),
    N.withHead("advcl", N).withDependent("cop|aux|aux:pass", firstChildPhrase)
      .andNot(beingModifierClause).andNot(havingModifierClause)
      .message("advcl started with aux"),
    N.pos("W.*").form("wh.*").afterHead()
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N)
      .withNextSibling(clause.withHeadRelation("ccomp"))
      .message("incorrect wh attachment"),
    N.form("which").withPrevSibling(N.withHead("obl", N.withHeadRelation("a(dv)?cl:relcl")))
        .message("non-first relativizer"),
    N.withHeadRelation("advmod").withNextSibling(N.pos("RBS"))
      .message("advmod before RBS"),
    N.withHeadRelation("nsubj(:pass)?").withPrevSibling(N.form("to").withHeadRelation("mark"))
      .andNot(whomever)
      .message("to nsubj"),
    N.withHead("acl:relcl", N)
      .andNot(verbalClause)
      .noDependents("cop|aux|aux:pass") // they raise these more tricky issues that I'd ...
      .andNot(N.withNeighbor(-2, inNotAdj))     // The policy raises these (1) in a manner that ...
      .andNot(N.withDependent("nsubj", itDirectlyBeforeHead))
      .andNot(N.pos("VBG").withDependent("nsubj", N.noPos("DT")))
      .andNot(N.potentialPos("VBD").withDependent("nsubj"))   // Pessimistic reader might conclude [...]
      .andNot(inParentheses)
      .message("non-clause relcl"),
    N.withHead("acl:relcl", clause.andNot(unlikelyToBeVerb)
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N))
      .message("relcl on a misparsed clause"),
    N.withHeadRelation("acl:relcl").beforeHead()
      .message("pre-head acl:relcl"),
    N.withHeadRelation("acl:relcl")
      .withDependent("aux:pass")
      .withDependent("nsubj:pass")
      .and(TreeMigration.revise("specific to tree-en?", N.withDependent("aux")))
      // compounds from "suicide bomb," "three month post operation morphine"
      .noDependents(or(N.form("that"), Questions.whPhrase))
      .message("misparsed passive relcl"),
    N.withHead("nsubj|det", N).withDependent("case|fixed", not(incompleteEgIe).noForm("out"))    // out-of-line -> fixed out, case out of line
      .noDependents("nummod", numOutOfNum)
      .message("nsubj|det with case"),
    N.pos("W.*").withHead("case", N)
      .message("wh case"),
    N.withHead("case", N).afterHead().pos("IN").noForm("through|to")
      .andNot(N.inFormSequence(1, "look(ed|s)?", "like"))
      .andOptionally(N.withDependent("fixed"))
      .message("preposition after head"),
    N.form("how").withHead(N.withHeadRelation("advcl")).withPrevSibling(not(N.withHeadRelation("mark")))
      .message("advcl with how without another mark before it"),
    N.form("an?|the").withDependent("amod")     // hoover-up: {the weather had an aura of} a depressing seriousness
      .message("amod on an article"),
    nmodWithoutCase.noForm("[\\d/]+|la|(st|nd|rd|th)").afterHead()
      .andNot(severalDependents("det"))       // the Adam and Eve story
      .andOptionally(N.directlyAfter(N.withHeadRelation("nmod")))    // the X Y branch
      .andNot(prepositionsInNounCoordination)
      .andNot(N.form("[´′`;<>4\"!@#$%^&*()+,]s").directlyAfterHead())
      .andNot(N.withDependent("nmod|nummod", N.beforeHead().withDependent("case|mark")))
      .message("nmod without case|mark"),
    N.withHead("acl:relcl", not(whWord.withHeadRelation(
                   "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound" +
                    "|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                   .andNot(whatcha))
      .withOnlyDependents(N.withHeadRelation("cop|aux|aux:pass")) // but we'd presumably
      .message("relcl without args"),
    N.withHeadRelation("csubj:pass").andOr(
      N.pos("VB[ZD]")
        .noDependents("mark")
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", Questions.whPhrase)
        .message("finite clause misparsed as csubj:pass"),
      N.form("providing").withDependent("obj")
        .message("providing [X is Y] parsed as providing [X] is Y")),
    N.withHead("cop|aux|aux:pass|nsubj",
      // amod: question about you don't just spend all day sitting at a computer
      N.withHead("aux|cop|amod|nsubj.*|obj|obl.*",
        // ! is Ted you were saying this happens too true?
        N.andOptionally(N.withHead("advmod", N)))
        .andNot(wanna)
        .andNot(WordOrder.headlessWhCopulaClause)   // not head: why are you but a short, fat foreign sergeant?
        .andNot(TagQuestions.possiblyTagQuestion))
        .andNot(firstWord.lemma("be").withHead("cop", N.withHeadRelation("nsubj")))
        .andNot(WordConfusion.itDirectlyBeforeHead)
        .message("aux.*|cop|nsubj on a non-clause"),

    N.withHead("det", N.withDependent("aux").noDependents("cop")).noDependents(
      "punct", comma.afterHead())
    .message("det+aux"),

    N.form("that").withHead("mark", N.withHeadRelation("nsubj").potentialPos("VB")
      .withDependent("compound", N.pos("NNS")))
      .message("that-csubj misparsed as nsubj"),
    N.form("be").withHead("advcl:relcl", N).message("be advcl:relcl"),
    N.withHead("ccomp", N).andOr(
      N.pos("VBZ"),
      N.pos("VBP").withDependent("mark", N.form("that")),
      N.withDependent("cop|aux|aux:pass", firstChildPhrase.pos("VBP")))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .andNot(N.directlyBefore(quotations))
        .message("finite ccomp without subj"),
    N.markAs("First").andNot(whPhrase).andNot(whatcha).noForm("that|whether")
      .withHead("obj|nummod", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.after("First"))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                    N.before("First"))
        .andNot(N.withHead("ccomp", directSpeech).and(insideQuotes)))    // not head "stupid," Jennings replied
      .message("obj|nummod before subj"),
    N.markAs("Subj")
      .withHead("nsubj(:pass)?", N.after("Subj").and((node, match) -> {
        // This lambda runs on the head above an nsubj or nsubj:pass node marked "Subj", and the
        // head must come after that subject. Here, node is the head. The subject is looked up
        // again from the match so that the tokens between the two can be checked.
        Node subject = match.getMarkedNode("Subj");
        // Walks from the subject toward its head with nextUntil. The match is kept only if some
        // token in that span is ":" or "]" and noSpaceColon does not match it; otherwise null
        // drops the match. Example: in "Result: it works", if "Result" is parsed as the nsubj of
        // "works", the colon lies between them and "subj: predicate" is reported. A subject and
        // head with no colon or bracket between them produce no match.
        return subject.nextUntil(node).anyMatch(n -> n.hasForm("[:\\]]") && !noSpaceColon.matches(n))
               ? match : null;
      }))
      .message("subj: predicate"),
    severalSubjects
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", or(lowercaseI, aPart, whom, duplicateVerbParsedAsSubj,
                                                             expletiveIt, pronounBeforeQuestion.afterHead(),
                                                             N.withDependent("case", incompleteEgIe),
                                                             N.withDependent("nsubj", whomever),   // pattern: "Please tell me whomever sent that was jerk."
                                                             N.label("PRODUCT").withDependent("punct", dot.noSpaceAround())))
      .andNot(N.withDependent("nsubj:outer").withDependent("nsubj"))
      .andNot(N.withHead("ccomp", directSpeech).and(insideQuotes))
      .noDependents("punct", HYPHEN_NODE.and(CommonPatterns.firstPhrase))    // What have you done, you big-faced man?!
      .message("Several dependents of the same type"),
    severalDependents("xcomp").noDependents("xcomp", possibleDoubleXComp)  // Not head I had imagined David and Bess refrain to, and yet ...
      .message("Several of xcomp"),
    severalDependents("obj")
      .noLemma("give")  // I'd say Joe is giving you the news ...
      .andNot(letS)
      .noDependents("obj", or(
        aBit, // Congress ignored a document ... a clear sign ...
        aBut,
        postIt,
        N.pos("NN[PS]").directlyBefore(
          N.withHeadRelation("obj")), // raising a kid or running a few miles or meditating for 30 minutes
        Questions.whWord, // beautiful houses where Tom and Sue live
        N.withDependent("amod", WordConfusion.loseLoose),  // you're loosing that identity
        N.pos("CD"),
        parenthesizedPhrase.pos("NNP") // here we'll have the blue box (tm) or a green box and ...
      ))
      .andOptionally(N.withHead(N))   // sometimes objects are separated by other objects and I'm not sure about those cases
      .message("Several of obj"),
    severalDependents("acl:relcl")
      .message("Several of acl:relcl"),
    conjBeforeHead.and(touchHierarchy)    // questions about you take or are going to be at
      .message("conj before head"),
    comma.afterHead().withHead("punct", N)
      .withNextSibling(N.withHeadRelation("obj"))
      .message("comma obj"),
    N.form("of").withHead("mark", not(N.withHeadRelation("acl")))
      .message("of <mark"),
    N.form("then").beforeHead().markAs("Then")
      .withHead("advmod", N.pos("VB").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.before("Then")))
      .message("Tom answers then says"),
    N.pos("VBG").markAs("VBG").noDependents("amod")
      .withHead("amod|compound", N.pos("NNS").noForm("data|fees").noDependents("nummod|det|amod", N.before("VBG")))
      .message("VBing NN"),
    N.withHead("advcl|nmod|expl", N.withHeadRelation("amod"))
      .andOptionally(N.withPrevSibling(N.afterHead()))
      .andOptionally(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .message("advcl|nmod|expl on amod"),
    N.withHead("advmod", N).beforeHead().noPos("RB.*").markAs("NotAdverb")
      .directlyBefore(N
        .withHead("case", N.withHead("obl", N.alreadyMarkedAs("NotAdverb"))))
        .message("Advcl/advmod confusion"),
    N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("NN.*").noDependents("cop")).and(possiblyImperativeVB)
      .noDependents().message("Imperative+Subject misparsed as Subject+NounPredicate"),
    N.form("the").andOr(
      N.withHead("case", N.withHeadRelation("advmod"))
        .message("the case on advmod"), // they were ruled out, at the least
      N.withHead("nsubj", N.pos("VBN").withDependent("obj"))
        .message("the VBN obj misparsed as nsubj"),  // the have-done obj misparsed
      N.withHeadRelation("nmod")      // the vs a
        .withDependent("acl", N.pos("VBN").directlyAfterHead())
        .message("misparsed the+VBN")),
    N.pos("PRP").directlyBefore(N.pos("MD")).withHeadRelation("nsubj").and(lastChildPhrase)
      .message("Jenkins, who has yet to prove he can open a film"),
    N.withHeadRelation("flat").withDependent("nmod") // question about British varieties of English and French is an anomaly
      .message("nmod on flat"),
    N.withHead("compound", N.pos("N.*")).withDependent("obl", N.pos("IN").andNot(N.withNextSibling(N)))
      .message("misattached of on compound"),
    N.inFormSequence(1, "does|do|did", contractedNot.getFormRegex())
      .and(firstChildPhrase).noSpaceBefore()
      .withHead("advmod", N.withHeadRelation("obj"))
      .message("torn doesn't"),
    N.inFormSequence(0, "double", "the", "number").directlyAfterHead()
      .withHead("ccomp", N.lemma("have"))
      .message("double the number NP"),
    N.lemma("think").withDependent("obj", N.afterHead().pos("NN.*"))
      .message("think NN"),
    ROOT.and(clause).withDependent("mark", N.form("because"))
      .withDependent("conj", N).message("because X and Y doesn't mean ..."),
    N.form("as").withHead("advmod", N.withHead("advmod", N).noDependents("advcl"))
      .message("as <advmod <advmod"),
    N.noPos().noForm("r").withHeadRelation("cop")
      .message("unknown cop"),
    N.form("[a-z0-9].*").directlyAfter(N.pos("NN.*").withHead(N.markAs("Head")))
      .directlyBefore(N.withHead(N.alreadyMarkedAs("Head")).and((n) -> n.form().equals(n.neighbor(-2).form())))
      .message("misparsed X by X"),
    N.form("aged").pos("VBD").directlyBefore(N.pos("CD"))
      .message("Past tense verb instead of participle"),
    N.form("\\$").noSpaceAfter().directlyBefore(letterWord)
      .message("Word after $ is a placeholder"),
    N.inFormSequence(0, "cross", "-", ".*").withHeadRelation("compound").noSpaceAfter()
      .message("a prefix parsed as compound"),
    N.inFormSequence(0, "assists?", "king").noHeadRelation("compound")
      .message("assists king")
  };

  /**
   * Declaration order matters here. Java initializes static fields from top to bottom and rejects
   * reading a later-declared field by simple name inside an initializer. So aBut, postIt and the
   * two modifier-clause patterns must come before crazyParse, and crazyParse must come before this
   * line. The detector is built once, when the class is loaded, from the array in the order
   * written above, and it is the only reference to that private array in this class.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(Language.ENGLISH, crazyParse);
}
