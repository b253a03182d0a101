package ai.grazie.rules.en;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

class WordSeparation {
  /**
   * Anchored on the first of three words and replaces all three with one hyphenated form, e.g.
   * "back and forth" becomes "back-and-forth". The anchor must have two right-hand neighbours, so
   * only pair it with three-word sequences starting at index 0.
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });
  /**
   * Anchored on "do". Kept package-visible, separately from the hyphenating rule built on it
   * below.
   */
  static final NodePattern doItYourself = NodePattern.N.inFormSequence(0, "do", "it", "yourself");
  /**
   * The "Mother" mark fills the $Mother placeholder in the in-law message.
   */
  private static final NodePattern familyMember = NodePattern.N.lemma("mother|father|sister|brother").markAs("Mother");
  /**
   * Anchored on "only", so the previous-word hyphenation gives "read-only" or "write-only".
   */
  private static final NodePattern readOnly = NodePattern.N.inFormSequence(1, "read|write", "only");

  private static NodePattern zeroDay() {
    // The spaced form is hyphenated only in the listed syntactic positions. The joined form
    // "zerodays" is always split, giving "zero-days".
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

  private static NodePattern postItNotes() {
    // Anchored on "it"/"its", which is joined to the preceding "post".
    return NodePattern.N.inFormSequence(1, "post", "its?")
      .andOr(NodePattern
               .N.directlyBefore(NodePattern.N.form("notes?")),
             NodePattern.N.withHeadRelation("obj|obl").directlyAfter(NodePattern.N.withHeadRelation("obj|obl|compound")),
             NodePattern.N.withNeighbor(-2, NodePattern.N.pos("DT")))
      .reportEverythingTouched()
      .and(hyphenateWithPrev)
      .message("'post-it' is usually spelled with a hyphen");
  }

  private static NodePattern twoDigitNumbers() {
    // Anchored on the units word, so "twenty one" becomes "twenty-one". Both words are reported.
    return NodePattern.N.form("one|two|three|four|five|six|seven|eight|nine").includeIntoReport()
      .directlyAfter(NodePattern.N.form("twenty|thirty|forty|fourty|fifty|sixty|seventy|eighty|ninety").includeIntoReport())
      .and(hyphenateWithPrev)
      .message("Two-digit numbers are usually written with a hyphen");
  }

  private static NodePattern hardcodedHyphenation() {
    // Every branch shares one message. Dependency labels and negative neighbours keep out phrases
    // where the words only happen to be adjacent.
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

  /**
   * The correction runs from the marked "all" through "one" or "eat". The following noun stays
   * outside the replacement: "all you can eat buffet" becomes "all-you-can-eat buffet".
   */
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

  private static NodePattern doItYourself() {
    // Neighbour 2 is "yourself". It is marked so the corrector can reach it.
    return doItYourself.withNeighbor(2, NodePattern.N.markAs("Y"))
      .andOr(
        NodePattern.N.withHeadRelation("obj|compound"),
        NodePattern.N.withDependent("obj|xcomp|advmod", NodePattern.N.pos("NN.*|VBG").after("Y")),
        NodePattern.N.withDependent("det", NodePattern.N.beforeHead()))
      .and(NodePattern.custom((d, match) -> {
        Node y = match.getMarkedNode("Y");
        // Title case is kept only when "yourself" starts with "Y". Otherwise the result is
        // lowercase, even after a capitalised "Do".
        return match.withCorrector(NodeCorrector.replaceNodes(d, y, y.form().startsWith("Y") ? "Do-It-Yourself" : "do-it-yourself"));
      }));
  }

  private static NodePattern bringYourOwnX() {
    // Requires two nouns after "own", but only the first is folded in: "bring your own device
    // policy" becomes "bring-your-own-device policy".
    return NodePattern.N.inFormSequence(0, "bring", "your", "own").markAs("Bring")
      .withNeighbor(3, NodePattern.N.pos("NNS?"))
      .withNeighbor(4, NodePattern.N.pos("NNS?"))
      .andOr(NodePattern.N.withDependent("det"),
             NodePattern.N.withHead("compound", NodePattern.N.withDependent("det", NodePattern.N.before("Bring"))))
      .and(NodePattern.custom((node, match) -> {
      Node x = node.neighbor(3);
      // The noun is lowercased, while "bring" is replaced regardless of its case.
      return match.withCorrector(NodeCorrector.replaceNodes(node, x, "bring-your-own-" + x.lowForm()));
    }));
  }

  private static NodePattern motherInLaw() {
    // The first branch fixes "mother in law" and also "mother in low". The second handles tokens
    // that are already hyphenated and only rewrites "low" to "law".
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "in", "l[ao]w").withNeighbor(-2, familyMember).noHeadRelation("amod")
        .and(NodePattern.custom((node, match) -> {
      Node x = node.neighbor(-2);
      // Spans from the family word to "law". The family word keeps its original case, e.g. "Sister
      // in low" becomes "Sister-in-law".
      return match.withCorrector(NodeCorrector.replaceNodes(x, node, x.form() + "-in-law"));
    })),
      NodePattern.N.inFormSequence(3, "-", "in", "-", "low").withNeighbor(-4, familyMember)
        .correct(NodeCorrector.replace("law"))
    ).message("Did you mean '$Mother-in-law'?");
  }

}
