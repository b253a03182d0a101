/*
 * Builds an English style rule that flags possibly ableist words and phrases in a
 * dependency-parsed sentence and proposes replacements. Each private factory returns a NodePattern
 * for one family of terms, and pattern() joins them with or and drops matches inside quotes.
 * rule() wraps that in a PatternRule that is disabled by default. The shared patterns aboutHuman
 * and beforeDisability decide whether a word refers to a person and find the disability word after
 * a preposition. Several lambdas read nodes marked earlier in the same chain through
 * getMarkedNode, so each mark must be set by the pattern before its lambda runs.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Objects;

/**
 * Holds only static patterns and factories; nothing is instantiated, and the package-private
 * pattern() and rule() are its entry points.
 */
class Ableism {
  /**
   * Shared message templates: ABLEISM_MSG serves dummy, bedlam and asylum, ABLEISM_PERSON_MSG
   * serves diseaseName, and MEDICAL_CONDITION serves insomnia.
   */
  private static final String ABLEISM_MSG = "Consider replacing a possibly ableist word '$_'";
  private static final String ABLEISM_PERSON_MSG = "Consider replacing a possibly ableist word '$_' when talking about a person";
  private static final String MEDICAL_CONDITION = "Avoid '$_' when not used in reference to a medical condition " +
                                                  "that is relevant to the topic";

  /**
   * True for a node that is not an appositive and meets one of three conditions. It modifies a
   * human or group noun, possibly through a conjunction, or is a determiner-less complement tied
   * to a human. Or it has a human subject, directly or as a conjunct of a non-verb with one. Or it
   * is a vocative.
   */
  private static final NodePattern aboutHuman = NodePattern.N.noHeadRelation("appos").andOr(
    CommonPatterns.possiblyConj(NodePattern.or(
      NodePattern.N.withHead("amod|compound|det", Semantics.humanOrGroup),
      NodePattern.N.noDependents("det")
        .withHead("xcomp|obj",
                  NodePattern.or(
                    NodePattern.N.withHead("xcomp", NodePattern.or(Semantics.humanOrGroup, NodePattern.N.withDependent("obj", Semantics.humanOrGroup))),
                    NodePattern.N.noLemma("have").withDependent("nsubj", Semantics.humanOrGroup)
                  ))
    )),
    NodePattern.or(
      NodePattern.N.withDependent("nsubj", Semantics.humanOrGroup),
      NodePattern.N.withHead("conj", NodePattern.N.noPos("VB.?").withDependent("nsubj", Semantics.humanOrGroup))
    ),
    NodePattern.N.withHeadRelation("vocative")
  );

  /**
   * Word-for-word swaps. Person-insults such as crazy, dumb, bony and stupid fire only when
   * aboutHuman holds. Crazy is skipped in "drive/get/go crazy", "crazy about" and "get crazy", and
   * in a clause whose subject is "one". "Crazy patients" becomes "patients with a mental
   * disorder". ADHD, dummy, bedlam, cretin, rehab, insomnia and "infantile paralysis" have their
   * own conditions and messages.
   */
  private static NodePattern simpleReplacements() {
    return NodePattern.or(
      aboutHuman.andOr(
        NodePattern.or(
          NodePattern.N.form("barren").and(StyleRules.replaceFixArticle(List.of("sterile", "infertile"))),
          // 'crazy' can also be used in all sorts of non-derogative "get crazy" / "be crazy about X" /
          // "drive someone crazy" forms, so don't warn in these cases
          NodePattern.N.form("batshit|crazy")
            .andNot(NodePattern.N.form("crazy")
                    .andOr(NodePattern.N.withHead("xcomp", NodePattern.N.lemma("drive|get|go")),
                           NodePattern.N.directlyBefore(NodePattern.N.form("about")),
                           NodePattern.N.withDependent("cop", NodePattern.N.lemma("get")),
                           NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.form("one"))))
            .andNot(NodePattern.N.form("batshit").directlyBefore(NodePattern.N.form("crazy")))
            .and(StyleRules.replaceFixArticle(List.of("eccentric", "irrational", "unpredictable")))
            .andOptionally(NodePattern.N.withHead("amod|compound", NodePattern.N.pos("NNS?").markAs("Person"))
                             .correct(NodeCorrector.insertAfter(NodePointer.marked("Person"), " with a mental disorder")
                                        .join(NodeCorrector.replace(NodePointer.anchor(), "")))),
          NodePattern.N.andOr(
            NodePattern.N.noDependents("det", NodePattern.N.beforeHead()),
            NodePattern.N.withHeadRelation("amod|compound")
          ).andOr(
            NodePattern.N.form("dumb").and(StyleRules.replaceFixArticle(List.of("foolish", "ludicrous", "speechless", "silent"))),
            NodePattern.N.form("bone?y").andNot(CommonPatterns.capitalized.form("boney")).and(StyleRules.replaceFixArticle(List.of("thin", "slim"))),
            NodePattern.N.form("daft").and(StyleRules.replaceFixArticle(List.of("foolish"))),
            NodePattern.N.form("imbecile|idiot").and(StyleRules.replaceFixArticle(List.of("foolish", "silly"))),
            NodePattern.N.form("stupid|wh?acko").and(StyleRules.replaceFixArticle(List.of("foolish", "unintelligent"))))
        )).andNot(CommonPatterns.capitalizedMiddle)
        .message("Consider replacing a possibly ableist word '$_' when talking about a person"),
      NodePattern.N.form("adhd")
        .andNot(NodePattern.N.withHead("compound", NodePattern.N.lemma("researcher")))
        .noDependents("nmod:poss")
        .and(StyleRules.replaceFixArticle(List.of("disorganized", "distracted", "energetic", "hyperactive", "impetuous",
                                                  "impulsive", "inattentive", "restless", "unfocused")))
        .andOptionally(NodePattern.N.noDependents().withHead("amod|compound", NodePattern.N.pos("NNS?").noDependents("det:predet").markAs("Person"))
                         .and((node, match) -> {
                           // Marked by the optional branch only when ADHD directly modifies a
                           // plural or singular noun with no predeterminer, for example "ADHD
                           // kid".
                           Node person = match.getMarkedNode("Person");
                           // The article is taken from the person noun because after the rewrite
                           // that noun follows the article directly.
                           String article = Articles.getIndefiniteArticle(person.lowForm());
                           // "an ADHD kid" becomes "an kid with ADHD" here: the ADHD token is
                           // removed and the phrase is appended after the noun.
                           NodeCorrector corrector = NodeCorrector
                             .insertAfter(person, " with ADHD")
                             .join(NodeCorrector.removeNode(node));
                           // The leading article is rewritten to suit the new first word, so with
                           // "a" for "kid" the result is "a kid with ADHD".
                           if (node.prevNode() != null && node.prevNode().hasForm("an?")) {
                             corrector = corrector.join(NodeCorrector.replace(node.prevNode(), article));
                           }
                           return match.withCorrector(corrector);
                         })).message("Avoid '$_' when not used in reference to a medical condition that is relevant to the topic"),
      // "dummy" can appear in non-derogative usages, like "dummy data" and such
      NodePattern.N.form("dummy")
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("you")))
        .andOr(
          NodePattern.N.noDependents("det|nmod:poss", NodePattern.N.beforeHead()),
          NodePattern.N.withHeadRelation("amod|compound")
        )
        .and(StyleRules.replaceFixArticle(List.of("fake", "placeholder", "stub")))
        .message(ABLEISM_MSG),
      NodePattern.or(
        NodePattern.N.lemma("bedlam").and(StyleRules.replaceNounFixGrammar(List.of("chaos", "pandemonium"))),
        NodePattern.N.lemma("cretin").and(StyleRules.replaceNounFixGrammar(List.of("creep", "fool"))),
        NodePattern.not(CommonPatterns.capitalized).lemma("detox|rehab").noPos("VB.?").and(StyleRules.replaceNounFixGrammar(List.of("treatment"))),
        NodePattern.or(
          NodePattern.N.form("idiot|imbecile|simpleton|stupid|wh?acko").withDependent("det"),
          aboutHuman.form("dummy")
        ).potentialPos("NN").noHeadRelation("amod|compound").and(StyleRules.replaceFixArticle(List.of("foolish person", "silly person", "unintelligent person")))
          .andOptionally(NodePattern.N.directlyAfter(NodePattern.N.form("the"))
                         .correct(NodeCorrector.replaceNodes(
                           NodePointer.neighbor(-1), NodePointer.anchor(), "foolish people", "silly people", "unintelligent people"))),
        NodePattern.or(
          NodePattern.N.form("idiots|imbeciles|simpletons|wh?ackos"),
          aboutHuman.form("dummies")
        ).and(StyleRules.replaceFixArticle(List.of("foolish people", "silly people", "unintelligent people"))),
        NodePattern.N.lemma("dummy").andOr(
          NodePattern.N.inSentenceWith(NodePattern.N.lemma("baby"))
            .correct(NodeCorrector.regexReplace("dumm(y|ie)", "pacifier")),
          NodePattern.N.pos("NN")
            .correct(NodeCorrector.replace("fake", "placeholder", "stub")),
          NodePattern.N.pos("NNS").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("for")))
            .correct(NodeCorrector.replace("fakes", "placeholders", "stubs"))
        )
      ).andNot(CommonPatterns.capitalizedMiddle).message(ABLEISM_MSG),
      NodePattern.N.lemma("insomnia")
        .and(StyleRules.replaceNounFixGrammar(List.of("restlessness", "sleeplessness")))
        .message(MEDICAL_CONDITION),
      NodePattern.N.inFormSequence(1, "infantile", "paralysis")
        .correct(NodeCorrector.replaceNodes(
          NodePointer.neighbor(-1), NodePointer.anchor(), "polio"))
        .message("Consider replacing a possibly ableist phrase 'infantile paralysis'")
    );
  }

  /**
   * Plural "asylums" always matches. Singular "asylum" matches only with an
   * insane/mental/psychiatric modifier, as the obl of imprison/banish, as the object of build, or
   * in "asylum doctor", so the political sense is left alone.
   */
  private static NodePattern asylum() {
    NodePattern asylumAdj = NodePattern.N.form("insane|mental|psychiatric");
    return NodePattern.N.lemma("asylum").andOr(
      NodePattern.N.form("asylums"),
      NodePattern.N.form("asylum").andOr(
        NodePattern.N.withDependent("amod", asylumAdj.directlyBeforeHead()),
        NodePattern.N.withHead("obl", NodePattern.N.lemma("imprison|banish")),
        NodePattern.N.withHead("obj", NodePattern.N.lemma("build")),
        NodePattern.N.withHead("compound", NodePattern.N.lemma("doctor"))
      )
    ).and((node, match) -> {
      // The replaced span starts at the asylum word unless an asylum adjective directly precedes
      // it.
      Node start = node;
      // Pulling the adjective in makes "mental asylum" become "psychiatric hospital" instead of
      // "mental psychiatric hospital".
      if (asylumAdj.matches(node.prevNode())) {
        start = node.prevNode();
      }
      // The replacement is matched on the lemma, so a plural source can get a plural phrase from
      // the helper.
      return EnglishTreePatterns.replaceNominalPhrase(start, node, match, PhraseReplacement.MatchStrategy.Lemma, List.of("psychiatric hospital", "mental health hospital"));
    }).message(ABLEISM_MSG);
  }

  /**
   * Matches "able-bodied" (split into "able", a hyphen written without spaces, then "bodied") or
   * the one-word "ablebodied". A modifier use is kept only when aboutHuman holds.
   */
  private static NodePattern ableBodied() {
    return NodePattern.or(
      NodePattern.N.form("bodied").and(CommonPatterns.afterSkipping(
        CommonPatterns.noSpaceHyphen, NodePattern.N.form("able").markAs("Able"))),
      NodePattern.N.form("ablebodied").markAs("Able")
    ).andNot(NodePattern.N.withHeadRelation("amod").andNot(aboutHuman)).and((node, match) -> {
      // "Able" is the first token of the span: "able" in the hyphenated form, or the single
      // "ablebodied" token.
      Node able = match.getMarkedNode("Able");
      // Replaces every token from "able" through "bodied", hyphen included, with one word.
      NodeCorrector corrector = NodeCorrector.replaceNodes(able, node, "non-disabled");
      // "an able-bodied man" would read "an non-disabled man", so "an" becomes "a".
      if (able.prevNode() != null && able.prevNode().hasForm("an")) {
        corrector = corrector.join(NodeCorrector.replace(able.prevNode(), "a"));
      }
      return match.withCorrector(corrector)
        .withMessage("Consider replacing a possibly ableist word 'able-bodied' when talking about a person");
    });
  }

  /**
   * Chooses the wording by part of speech. Plural nouns get "people with anorexia", and singular
   * nouns get "person with anorexia". Adjectives about a person get "thin"/"slim", as in "She is
   * anorexic" → "She is thin". Bulimic follows the same three-way split.
   */
  private static NodePattern diseaseName() {
    return NodePattern.or(
      NodePattern.N.lemma("anore(x|ct)ic").andOr(
        NodePattern.N.pos("NNS").correct(NodeCorrector.replace("people with anorexia")),
        NodePattern.N.pos("NN").andOr(NodePattern.N.noPos("JJ"), NodePattern.ROOT)
          .and(StyleRules.replaceFixArticle(List.of("person with anorexia"))),
        aboutHuman.pos("JJ").and(StyleRules.replaceFixArticle(List.of("thin", "slim")))),
      NodePattern.N.lemma("bulimic").andOr(
        NodePattern.N.pos("NNS").correct(NodeCorrector.replace("people who suffer from bulimia")),
        NodePattern.N.pos("NN").andOr(NodePattern.N.noPos("JJ"), NodePattern.ROOT).correct(NodeCorrector.replace("person who suffers from bulimia")),
        aboutHuman.pos("JJ").correct(NodeCorrector.replace("suffering from bulimia"))
      ))
      .message(ABLEISM_PERSON_MSG);
  }

  private static NodePattern addict() {
    // True for a predicate with a copula that has "so", "this", "that" or "how" in front of it as
    // det or advmod, reached through nominal modifiers. Such an "addict" is excluded below.
    NodePattern couldBeVbn = NodePattern.N.withDependent("cop").and(
      CommonPatterns.possiblySkipDown("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case",
                                      NodePattern.N.withDependent("det|advmod", NodePattern.N.form("so|this|that|how").beforeHead())
      ));
    // noPos("VBZ?") leaves out the verb readings tagged VB or VBZ, such as "to addict" and "it
    // addicts".
    return NodePattern.N.form("addicts?").noPos("VBZ?")
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(couldBeVbn)
      .and((node, match) -> {
        // The noun number decides between "person" and "people".
        String subject = node.hasPos("NNS") ? "people" : "person";
        String replacement = subject + " with a drug addiction";
        String message = "Consider replacing a possibly ableist word '" + node.lowForm() + "'";
        Node prev = node.prevNode();
        // After a conjunct, as in "alcoholics and addicts", no fix is offered; the message only
        // names the suggested wording.
        if (prev != null && prev.hasHeadRelation("conj")) {
          return match.withMessage(message + " with '" + replacement + "'");
        }
        NodeCorrector corrector = NodeCorrector.replace(node, replacement);
        Node articleNode = node;
        // For "medical" or a bare noun-compound modifier, the modifier is kept and moved inside
        // the phrase. "heroin addict" becomes "person with a heroin addiction".
        if (prev != null && (prev.hasForm("medical") ||
                             prev.hasHeadRelation("compound") && (!prev.hasDependent(".*") || prev.hasDependent("compound")))) {
          // Takes in a second compound word, so "crack cocaine addict" keeps both modifiers.
          if (prev.prevNode() != null && prev.prevNode().hasHeadRelation("compound")) {
            prev = prev.prevNode();
          }
          articleNode = prev;
          // The article is chosen for the modifier, because it now directly follows "with".
          String article = Articles.getIndefiniteArticle(prev.form());
          replacement = subject + " with " + article + " ";
          corrector = NodeCorrector.insertBefore(prev, replacement).join(NodeCorrector.replace(node, "addiction"));
        }
        // "an addict" becomes "a person …" and "an opium addict" becomes "a person with an opium
        // addiction", so an "an" before the first kept word is replaced by "a".
        if (articleNode.prevNode() != null && articleNode.prevNode().hasForm("an")) {
          corrector = corrector.join(NodeCorrector.replace(articleNode.neighbor(-1), "a"));
        }
        return match.withCorrector(corrector).withMessage(message);
      });
  }

  /**
   * Matches afflicted/suffer forms directly before with/from plus a disability, then picks a
   * rewrite of the verb group through the preposition. "became afflicted with" becomes "got",
   * "suffers from" becomes "has", "is suffering from" becomes " has", and "people suffering from
   * HIV" becomes "people with HIV". A bare N at the end still reports any remaining match without
   * a fix. The message fills $With and $Disability from the marks.
   */
  private static NodePattern afflicted() {
    return NodePattern.N.form("afflicted|suffer(ing|s|ed)?").directlyBefore(beforeDisability.form("with|from").markAs("With"))
      .andOr(
        NodePattern.N.withHead("xcomp", NodePattern.N.pos("VB.?").lemma("become|begin").markAs("Verb").andOr(
          NodePattern.N.pos("VBP?").noDependents("aux", NodePattern.N.lemma("have"))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Verb"), NodePointer.marked("With"), "get")),
          NodePattern.N.pos("VBZ").correct(NodeCorrector.replaceNodes(NodePointer.marked("Verb"), NodePointer.marked("With"), "gets")),
          NodePattern.N.pos("VBN").withDependent("aux", NodePattern.N.lemma("have"))
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Verb"), NodePointer.marked("With"), "got", "gotten")),
          NodePattern.N.pos("VB[DN]").correct(NodeCorrector.replaceNodes(NodePointer.marked("Verb"), NodePointer.marked("With"), "got"))
      )),
        NodePattern.N.form("suffer").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "have")),
        NodePattern.N.form("suffers").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "has")),
        NodePattern.N.form("suffered").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "had")),
        NodePattern.N.noForm("suffer")
          .noDependents("aux(:pass)?")
          .andOr(
            NodePattern.N.withHead("acl", Semantics.humanOrGroup).afterHead()
              .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "with")),
            NodePattern.N.potentialPos("VBN").withNeighbor(2, NodePattern.N.form("polio(myelitis)?")).and(CommonPatterns.skipConjUp(NodePattern.N.beforeHead()))
              .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "having had")),
            CommonPatterns.skipConjUp(NodePattern.N.beforeHead()).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("With"), "having"))
          ),
        NodePattern.N.withDependent(
          "aux(:pass)?",
          NodePattern.N.markAs("Aux").andOr(
            NodePattern.N.lemma("be").pos("VBP?").correct(NodeCorrector.replaceNodes(NodePointer.marked("Aux"), NodePointer.marked("With"), " have")),
            NodePattern.N.form("(i|['’`‘])s").correct(NodeCorrector.replaceNodes(NodePointer.marked("Aux"), NodePointer.marked("With"), " has")),
            NodePattern.N.form("being").correct(NodeCorrector.replaceNodes(NodePointer.marked("Aux"), NodePointer.marked("With"), "having")),
            NodePattern.N.form("was|were|(ha|['’`‘])ve|had").correct(NodeCorrector.replaceNodes(NodePointer.marked("Aux"), NodePointer.marked("With"), " had")))
        ),
        NodePattern.N
      )
      .reportEverythingTouched()
      .message("Consider replacing a possibly ableist phrase '$_ $With $Disability'");
  }

  private static NodePattern amputee() {
    return NodePattern.N.lemma("amputee").andNot(CommonPatterns.capitalizedMiddle)
      .andNot(NodePattern.N.withHead("amod|compound", NodePattern.not(Semantics.humanLikePattern)))
      .and((node, match) -> {
        // "amputees" gets "people" and "amputee" gets "person".
        String subject = node.hasPos("NNS") ? "people" : "person";
        // With its own modifier, as in "leg amputee", a rewrite would lose or misplace the
        // modifier, so only a message is given.
        if (node.hasDependent("compound|amod")) {
          return match.withMessage(
            "Consider replacing a possibly ableist word '" + node.lowForm() + "' with '" + subject + " with an amputation'");
        }
        NodeCorrector corrector = NodeCorrector.replace(node, subject + " with an amputation");
        // The default article for the rewritten "person …" phrase, used for "an amputee" → "a
        // person with an amputation".
        String article = "a";
        // When "amputee" modifies a human noun, it is removed and " with an amputation" follows
        // the head. "an amputee soldier" becomes "a soldier with an amputation".
        if (node.hasHeadRelation("amod|compound") && aboutHuman.matches(node)) {
          if (node.nextNode() != null) {
            // The article is computed for the next word, which becomes first after "amputee" is
            // removed.
            article = Articles.getIndefiniteArticle(node.nextNode().form());
          }
          // A node with an amod or compound head relation has a head, so requireNonNull holds
          // here.
          corrector = NodeCorrector.insertAfter(Objects.requireNonNull(node.head()), " with an amputation")
            .join(NodeCorrector.removeNode(node));
        }
        if (node.prevNode() != null && node.prevNode().hasForm("an")) {
          corrector = corrector.join(NodeCorrector.replace(node.neighbor(-1), article));
        }
        return match.withCorrector(corrector).withMessage(
          "Consider replacing a possibly ableist word '" + node.lowForm() + "' when talking about a person");
      });
  }

  /**
   * Handles two shapes: a disease or disability name directly before "victim(s)", as in "polio
   * victims", and "victim(s) of" plus a disability, as in "victims of multiple sclerosis".
   */
  private static NodePattern victim() {
    return NodePattern.N.form("victims?").markAs("Victim")
      .andOr(
        NodePattern.N.directlyAfter(NodePattern.or(
          NodePattern.N.form("disabilit(y|ies)").directlyAfter(NodePattern.N.form("intellectual|mental").markAs("Disease")),
          NodePattern.N.form("sclerosis").directlyAfter(NodePattern.N.form("multiple").markAs("Disease")),
          NodePattern.N.form("dystrophy").directlyAfter(NodePattern.N.form("muscular").markAs("Disease")),
          NodePattern.N.form("md|aids|hiv|psychosis|schizophrenia|polio(myelitis)?|disabilit(y|ies)").markAs("Disease")
        )).and((node, match) -> {
          String subject = node.hasPos("NNS") ? "people" : "person";
          // "Disease" is the first word of the name: "multiple" for "multiple sclerosis", or the
          // single word for "AIDS".
          Node disease = match.getMarkedNode("Disease");
          String diseaseText = disease.form();
          // A two-word name ends just before the victim word, so its second word is appended.
          // "multiple" plus "sclerosis" gives "multiple sclerosis".
          if (disease.nextNode() != node) {
            diseaseText += " " + node.neighbor(-1).form();
          }
          // "AIDS victims" becomes "people with AIDS". The victim word takes the new phrase and
          // the name tokens before it are emptied.
          NodeCorrector corrector = NodeCorrector.replace(node, subject + " with " + diseaseText)
            .join(NodeCorrector.replaceNodes(disease, node.neighbor(-1), ""));
          // Polio is a past illness, so "polio victims" becomes "people who had polio".
          if (disease.lowForm().matches("polio(myelitis)?")) {
            corrector = NodeCorrector.replace(node, subject + " who had " + diseaseText)
              .join(NodeCorrector.replaceNodes(disease, node.neighbor(-1), ""));
          }
          String message = "Consider replacing a possibly ableist expression '" + diseaseText + " " + node.form() + "'";
          // The rewrite starts with "person"/"people", so an "an" before the disease name becomes
          // "a".
          if (disease.prevNode() != null && disease.prevNode().hasForm("an")) {
            corrector = corrector.join(NodeCorrector.replace(disease.prevNode(), "a"));
          }
          // When the name has its own compound modifier, is a conjunct, or follows an adjectival
          // modifier, no fix is offered, since those words would be stranded. A null corrector
          // leaves only the message.
          if (disease.hasDependent("compound") || disease.hasHeadRelation("conj") || (disease.prevNode() != null && disease.prevNode().hasHeadRelation("amod"))) {
            corrector = null;
          }

          return match.withCorrector(corrector).withMessage(message);
        }),
        NodePattern.N.directlyBefore(beforeDisability.form("of"))
          .and((node, match) -> {
            // "Disability" is the last word of the name found by beforeDisability.
            Node disability = match.getMarkedNode("Disability");
            String subject = node.hasPos("NNS") ? "people" : "person";
            String disabilityName = disability.form();
            // Walks back from the name until "of", with at most two extra words. "of a mental
            // disability" yields "a mental disability", and "of multiple sclerosis" yields
            // "multiple sclerosis".
            if (!disability.neighbor(-1).lowForm().equals("of")) {
              disabilityName = disability.neighbor(-1).form() + " " + disabilityName;
              if (!disability.neighbor(-2).lowForm().equals("of")) {
                disabilityName = disability.neighbor(-2).form() + " " + disabilityName;
              }
            }
            // Replaces "victim of …" through the last name word, so "victim of a mental
            // disability" becomes "person with a mental disability".
            NodeCorrector corrector = NodeCorrector.replaceNodes(node, disability, subject + " with " + disabilityName);
            if (disability.lowForm().matches("polio(myelitis)?")) {
              corrector = NodeCorrector.replaceNodes(node, disability, subject + " who had " + disabilityName);
            }
            Node victim = match.getMarkedNode("Victim");
            // A compound dependent on the victim word, as in "crime victims of polio", would be
            // dropped, so no fix is offered.
            if (victim.hasDependent("compound")) {
              corrector = null;
            }
            return match.withCorrector(corrector).withMessage("Consider replacing a possibly ableist expression '" + node.form() + " of " + disabilityName + "'");
          }))
      .reportEverythingTouched();
  }

  /**
   * Single-word conditions shared by beforeDisability; victim() has its own list that also
   * includes "disability".
   */
  private static final String diseases = "md|aids|hiv|psychosis|schizophrenia|polio(myelitis)?";

  /**
   * Matches a node directly before a listed disease or "multiple sclerosis"/"muscular dystrophy",
   * or before an optional article plus "disability" or a qualifier + "disability". The name's last
   * word is marked "Disability". Callers add a form constraint to make this node the preposition.
   * It is used only inside factory methods, which run after this field is initialised.
   */
  private static final NodePattern beforeDisability =
    NodePattern.or(
      NodePattern.N.directlyBefore(NodePattern.or(
        NodePattern.N.form(diseases).markAs("Disability"),
        NodePattern.N.form("multiple").directlyBefore(NodePattern.N.form("sclerosis").markAs("Disability")),
        NodePattern.N.form("muscular").directlyBefore(NodePattern.N.form("dystrophy").markAs("Disability"))
      )),
      CommonPatterns.beforeSkipping(NodePattern.N.form("an?|the"),
                                    NodePattern.or(
                                      NodePattern.N.lemma("disability").markAs("Disability"),
                                      NodePattern.N
                                        .form("intellectual|mental|physical|visual|vocal|learning|neurodevelopmental|locomotor")
                                        .directlyBefore(NodePattern.N.form("disabilit(y|ies)").markAs("Disability"))
                                    )
                                      .andNot(EnglishTreePatterns.compound.beforeHead()))
    );

  /**
   * Matches inside quotation marks are dropped, so quoted or cited wording is not flagged.
   */
  static NodePattern pattern() {
    return NodePattern.or(ableBodied(), diseaseName(), addict(), afflicted(), amputee(), simpleReplacements(),
                          asylum(), victim())
      .andNot(CommonPatterns.insideQuotes);
  }

  /**
   * Registers the rule under the id "Style.ABLEISM" with two examples. The rule is off until the
   * user enables it.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Style.ABLEISM", "Ableism", "Avoid ableist language.",
                                "https://www.verywellmind.com/types-of-ableist-language-and-what-to-say-instead-5201561",
                                Ableism::pattern,
                                new Example("She is <b>anorexic</b>.", new String[]{"She is <b>thin</b>.", "She is <b>slim</b>."}),
                                new Example("No <b>amputees</b> here.", new String[]{"No <b>people with an amputation</b> here."})
    ).disableByDefault();
  }
}
