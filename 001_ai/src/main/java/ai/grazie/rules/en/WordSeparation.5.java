package ai.grazie.rules.en;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.Objects;

import org.languagetool.tools.StringTools;

/**
 * Patterns for words that are wrongly split, wrongly hyphenated or missing a hyphen. Each method
 * builds one rule with its own correction and message.
 */
class WordSeparation {
  /**
   * Used only before "list" in hardCodedExcessiveHyphen, so "black-list" becomes "blacklist".
   */
  private static final NodePattern blackListAdj =
    NodePattern.N.form("black|white|block|ban|allow");
  /**
   * Package-visible because other rules reuse this prefix list. commonlyHyphenatedPrefixes uses it
   * both for "pre war" → "pre-war" and for the "pre and post-war" form.
   */
  static final NodePattern hyphPref =
    NodePattern.N.form("pre|pro|anti|non|post|ex|half|self|mid|semi|cross|counter|contra|" +
                       "inter|neo|meta");

  /**
   * Joins a pronoun with a following "self"/"selves", e.g. "my self" → "myself". The correction
   * spans the pronoun and its right neighbour, so both tokens are replaced by one word. Every
   * pronoun except "your" gets a fixed result, so "our self" also becomes "ourselves".
   */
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

  /**
   * Joins "any/some/every/no" with "one", "thing" or "body". "one" and "thing" need only a fitting
   * dependency role, and "one of" is excluded so "any one of them" stays apart. "body" also needs
   * the sentence to want a person, so "some body of water" is not flagged.
   */
  private static NodePattern noBodyEtc() {
    NodePattern needsAnimateSubject =
      NodePattern.or(SemCompatibility.needsAnimateSubject, SemCompatibility.needsHumanSubject,
                     SemCompatibility.prefersAnimalSubject, NodePattern.N.lemma("care"));
    // Covers "nobody wants to care": the subject of a raising or control verb whose xcomp needs an
    // animate subject.
    NodePattern raisingOrControl = NodePattern.or(Semantics.raisingVerb, NodePattern.N.lemma("need|try|want"));
    // A passive participle can be parsed as a copula plus adjective. The last two "body"
    // alternatives catch that parse and the one under a raising verb.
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

  /**
   * Joins X and "ware", either separated by a space or by a hyphen with no spaces. The word is
   * rebuilt per X group: "spy ware" → "spyware", "house ware" → "housewares", "tupper ware" →
   * "Tupperware", "net ware" → "NetWare", "v m ware" → "VMware", "under ware" → "underwear".
   */
  private static NodePattern xWare() {
    NodePattern soft = NodePattern.N.form(
      "soft|hard|mal|firm|ransom|spy|free|middle|share|glass|silver|cook|ad|table|earthen|stone|" +
      "kitchen|course|dinner|bloat|flat|group|gift|dish|stem|drink|wet|home|scare|china|bar" +
      "|tin|lacquer|brass|shovel|vapou?r|plastic|granite|crackle|hollow?|wooden|enamel|yellow|" +
      "willow|luster|jasper|red|sea|tea|clay|cane|gr[ae]y|sponge|metal|cream|delft|treen|iron|" +
      "slip|censor|crap|stalker|spouse|pay|cyber|rogue");
    NodePattern house = NodePattern.N.form("house");
    NodePattern tupper = NodePattern.N.form("tupper|alien|slack|edg|kit|fire");
    NodePattern bio = NodePattern.N.form("bio|net|lab");
    NodePattern vm = NodePattern.N.form("vm");
    NodePattern v = NodePattern.N.form("v");
    NodePattern under = NodePattern.N.form("under|foot|sports|swim|eye|(wo)?mens|outer|knit");
    NodePattern out = NodePattern.N.form("outs?");

    return NodePattern.N.lemma("[wW]are").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
      NodePattern.or(
        NodePattern.or(soft, house, tupper, bio, vm, under, out).markAs("X"),
        NodePattern.N.form("m").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                 v.markAs("X"))))))
      .and((node, match) -> {
        // In the "v m ware" path X is "v", so replacing from X to the "ware" node also swallows
        // the "m".
        Node x = match.getMarkedNode("X");
        // Default is the plain concatenation, keeping any plural: "spy wares" → "spywares".
        String concat = x.lowForm() + node.lowForm();
        // "soft wares" → "software" only when "softwares" is not a dictionary word and "software"
        // is.
        if (soft.matches(x)) {
          String singular = x.lowForm() + "ware";
          if (node.hasForm("wares") && !EnglishHunspell.isEnglishWord(concat, true) &&
              EnglishHunspell.isEnglishWord(singular, true)) {
            concat = singular;
          }
        } else if (house.matches(x)) {
          concat = "housewares";
        } else if (tupper.matches(x)) {
          // Brand spellings: capital first letter and lower-case "ware".
          concat = StringTools.uppercaseFirstChar(x.lowForm()) + "ware";
        } else if (bio.matches(x)) {
          // Capital W as well: "bio ware" → "BioWare".
          concat = StringTools.uppercaseFirstChar(x.lowForm()) + "Ware";
        } else if (vm.matches(x) || v.matches(x)) {
          concat = "VMware";
        } else if (under.matches(x)) {
          // "wear" replaces "ware" and the plural is dropped: "under wares" → "underwear".
          concat = x.lowForm() + "wear";
        } else if (out.matches(x)) {
          concat = x.lowForm() + "wear";
          // Only this group keeps the plural when the input was "wares".
          if (node.hasForm("wares")) {
            concat = x.lowForm() + "wears";
          }
        }
        return match.withCorrector(NodeCorrector.replaceNodes(x, node, concat))
                    .withMessage("Did you mean '" + concat + "'?");
      }).reportEverythingTouched();
  }

  /**
   * Joins a word with a split-off "ful" suffix, e.g. "care full" → "careful", "beauty fully" →
   * "beautifully", "hand fulls" → "handfuls". "ful" and "full" are both accepted and the output
   * always uses "ful".
   */
  private static NodePattern xFul() {
    NodePattern fully = NodePattern.N.form("full?y");
    NodePattern fulness = NodePattern.N.form("full?ness?");
    NodePattern fuls = NodePattern.N.form("full?s");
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
                   // X is the word before "ful", "fully" and so on. The anchor node is the suffix.
                   Node x = match.getMarkedNode("X");
                   // "beauty" → "beauti" before the suffix. Forms already ending in "i" pass
                   // through unchanged.
                   String xForm = beauty.matches(x) ? x.lowForm().replace('y', 'i') : x.lowForm();
                   // The checks go from longest to shortest suffix. A plain "ful" or "full" falls
                   // through to "ful". "fuls" can only come from the hand/mouth/spoon/hope branch.
                   String concat = fully.matches(node)
                                   ? xForm + "fully"
                                   : fulness.matches(node)
                                     ? xForm + "fulness"
                                     : fuls.matches(node)
                                       ? xForm + "fuls"
                                       : xForm + "ful";
                   return match.withCorrector(NodeCorrector.replaceNodes(x, node, concat))
                               .withMessage("Did you mean '" + concat + "'?");
                 });
  }

  /**
   * Hyphen → space. "a double-click" becomes "double click" only when "click" has a determiner or
   * possessive, i.e. is a noun. "per-capita" → "per capita". "vice-versa" or "vise-a-versa" →
   * "vice versa".
   */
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

  /**
   * Removes the hyphen in "highly-regarded" when the adverb modifies the adjective after it. The
   * check skips the rule when the tagger knows the hyphenated pair as one token, so lexicalised
   * compounds are kept.
   */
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

  /**
   * Fixed joins: "every-day" before a compound noun, "black-list", "high-light(ing)".
   */
  private static NodePattern hardCodedExcessiveHyphen() {
    return CommonPatterns.noSpaceHyphen
      .andOr(NodePattern.N.inFormSequence(1, new String[]{"every", "-", "day"})
                          .directlyBefore(EnglishTreePatterns.compound),
             NodePattern.N.directlyAfter(blackListAdj).directlyBefore(NodePattern.N.lemma("list")),
             NodePattern.N.directlyBefore(NodePattern.N.lemma("light(ing)?"))
                          .directlyAfter(NodePattern.N.form("high"))
      ).reportEverythingTouched()
      .and(NodePattern.custom((hyphen, match) -> {
        // Every alternative above requires a word on both sides of the hyphen, so neither
        // neighbour is null.
        Node prev = Objects.requireNonNull(hyphen.prevNode());
        Node next = Objects.requireNonNull(hyphen.nextNode());
        String concat = prev.hasForm("wal") ? "Walmart" : prev.lowForm() + next.lowForm();
        return match.withCorrector(NodeCorrector.replaceNodes(prev, next, concat))
                    .withMessage("'" + concat + "' is normally written as one word");
      }));
  }

  /**
   * Adds a hyphen after common prefixes ("pre war" → "pre-war"), with a list of fixed phrases and
   * readings excluded. The second alternative handles "pre and post-war". It inserts a hyphen
   * after the first prefix, giving "pre- and post-war".
   */
  private static NodePattern commonlyHyphenatedPrefixes() {
    // Excludes "post" or "pre" read as an imperative verb, e.g. "Post updates here".
    NodePattern possiblyImperative = NodePattern.or(
      NodePattern.ROOT.directlyAfter(EnglishTreePatterns.possiblyImperativeVB),
      NodePattern.N.withHead("conj", NodePattern.N.withHead("obj", EnglishTreePatterns.possiblyImperativeVB))
    );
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
    // "part time" → "part-time" when "time" is a compound. Capitalised names are excluded.
    NodePattern partTime =
      NodePattern.not(CommonPatterns.capitalizedMiddle).form("time").withHeadRelation("compound")
                 .directlyAfter(NodePattern.N.form("part").markAs("Prefix"));
    // Prefix before a number or decade, e.g. "pre 1990s", "mid 80s". "(\d\d)?\d0s" takes both two-
    // and four-digit decades.
    NodePattern cmp = NodePattern.or(NodePattern.N.pos("CD").withHeadRelation("nummod").beforeHead(),
                                     NodePattern.N.form("(\\d\\d)?\\d0s"))
                                 .directlyAfter(NodePattern.N.form("pre|post|mid").markAs("Prefix"));
    return NodePattern.or(NodePattern.or(prefixes, partTime, cmp).and(hyphenateWithPrev).and(concatWithPrev),
                          hyphPref.markAs("Prefix")
                                  .directlyBefore(NodePattern.N.form("and|or|to")
                                                               .directlyBefore(
                                                                 hyphPref.directlyBefore(
                                                                   CommonPatterns.noSpaceHyphen)))
                                  .correct(NodeCorrector.insertAfter("-")))
                      .message("Words after '$Prefix' are usually written with a hyphen");
  }

  /**
   * "north east" → "north-east" and "south western" → "south-western". A capitalised middle word
   * is skipped so proper names stay as written.
   */
  private static NodePattern directions() {
    NodePattern dir = NodePattern.N.form("(north|south|east|west)(ern|ly|wards?)?")
                                   .andNot(CommonPatterns.capitalizedMiddle)
                                   .includeIntoReport();
    return dir.directlyAfter(dir).and(hyphenateWithPrev).and(concatWithPrev)
              .message("Compound directions are usually written with a hyphen");
  }

  /**
   * Hyphenates multi-word colours such as "blue green" and "brick red" when attributive. "light
   * blue" after a copula is also hyphenated, as in "the sky is light-blue".
   */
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
}
