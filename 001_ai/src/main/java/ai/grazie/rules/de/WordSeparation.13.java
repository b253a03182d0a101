package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import org.languagetool.tools.StringTools;

class WordSeparation {
  /**
   * This is evidence that a word heads a noun phrase: a determiner, possessive, case marker or
   * adjective before it, other than an ADV:MOD word.
   */
  static final NodePattern withDependentsDetCaseAmod = NodePattern.N
    .withDependent("det(:poss)?|case|amod", NodePattern.N.beforeHead()
        .andNot(NodePattern.N.onlyPos("ADV:MOD")));
  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  private static final NodePattern makeCompoundWithNext = NodePattern.custom((node, match) -> {
    String compound = makeCompoundWithNext(node);
    // A null compound rejects the match instead of producing an empty replacement.
    return compound == null ? null :
      match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound));
  });

  private static NodePattern englishElementCompoundNoun() {
    NodePattern afterLastPart = NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("LastPart"));
    NodePattern noSozial = NodePattern.N.noForm("sozial.*");
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "sozial(e[rn]?)?", "Media"),
      NodePattern.N.inFormSequence(0, "Landing", "Page"),
      NodePattern.N.inFormSequence(0, "Home", "(office|learning|schooling|sitter|shopping|trainer|run|base|plate|banking|computer|care|land|fighter|story|spun|page)s?|sitterin(nen)?|rule|dress(e[sn]?)?"),
      NodePattern.N.form("online").withDependent("flat|appos", NodePattern.N.directlyAfterHead()))
      .withNeighbor(1, NodePattern.N.markAs("LastPart"))
      .andNot(NodePattern.N.label("PRODUCT"))
      .andOr(NodePattern.or(
        NodePattern.N.withDependent("appos|flat", afterLastPart),
        NodePattern.N.withHead("amod", NodePattern.or(
          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").and(afterLastPart),
          NodePattern.N.withDependent("appos|flat", NodePattern.N.directlyAfterHead()))))
             .andOr(noSozial.and((node, match) -> {
                      // Joins the first two words and hyphenates the third. "Home Office Tag"
                      // becomes "Homeoffice-Tag".
                      String concat = StringTools.uppercaseFirstChar(node.form() + node.neighbor(1).lowForm() + "-" + node.neighbor(2).form());
                      return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), concat))
                        .withMessage("Meinten Sie „" + concat + "“?");
             }),
             NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2),
                                                              m -> List.of("Social-Media-" + StringTools.uppercaseFirstChar(m.anchor().neighbor(2).form()))))
               .message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen")),
      NodePattern.or(
        NodePattern.N.form("Online").directlyBefore(NodePattern.N.lemma("Event|Veranstaltung|Shop"))
          .and((node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
                 .withMessage("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen")),
        noSozial.and((node, match) -> {
                 String compound = makeCompoundWithNext(node);
                 // A null compound rejects the match, so no suggestion is made.
                 return compound == null ? null :
                   match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound))
                     .withMessage("Meinten Sie „" + compound + "“?");
        }),
        NodePattern.N.correct(NodeCorrector.replace("Social")).message("Meinten Sie „Social Media“?")));
  }

  private static NodePattern jahreLang() {
    return NodePattern.N.form("jahrelang")
      .andOr(NodePattern.N.withDependent("nummod", NodePattern.N.directlyBeforeHead()),
             NodePattern.N.directlyAfter(NodePattern.or(
               NodePattern.N.form("([2-9]|[1-9][0-9]{1,3}|10000)|(viel|mehrer|einig|etlich|gewiss)e"),
               NodePattern.N.pos("ZAL"),
               NodePattern.N.inFormSequence(1, "ein", "Paar"))
               .noHeadRelation("nsubj(:pass)?")))
      .message("Schreiben Sie „Jahre lang“ getrennt, wenn sich ein Zahlwort auf „Jahre“ bezieht")
      .correct(NodeCorrector.replace("Jahre lang"));
  }

  private static NodePattern wirGefuehl() {
    NodeMatcher hyphenateNeighborsUpperCasePronoun = (node, match) -> match.withCorrector(
      NodeCorrector.replaceNodes(node, node.neighbor(1), StringTools.uppercaseFirstChar(node.form()) + "-" + node.neighbor(1).form()));
    // The anchor is the pronoun. "ich Gefühl" becomes "Ich-Gefühl".
    return NodePattern.N.inFormSequence(0, "wir|ich", "gefühl(e?s?)?")
      .andOr(
        NodePattern.N.form("ich").and(hyphenateNeighborsUpperCasePronoun)
          .message("Die empfohlene Schreibung ist mit Bindestrich"),
        joinWithNextNode().and(hyphenateNeighborsUpperCasePronoun)
          .message("Schreiben Sie „Wirgefühl“ zusammen oder mit Bindestrich"))
        .andOr(withDependentsDetCaseAmod, NodePattern.N.withNeighbor(1, withDependentsDetCaseAmod));
  }

  private static NodePattern multiKulti() {
    return NodePattern.N.form("multi").directlyBefore(
      CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("kulti").markAs("End")))
      .andOr(
        NodePattern.or(NodePattern.N.withHeadRelation("amod"), NodePattern.N.withHeadRelation("nsubj")
          .withNeighbor(2, noun.afterHead()))
          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "multikulti")),
        NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "Multikulti")))
      .message("Dieses Wort wird zusammengeschrieben");
  }

  /**
   * The anchor is the second element, the "Nase" word. "alle" is the word before it.
   */
  static final NodePattern alleNaselang = NodePattern.N.inFormSequence(1, "alle", "nas(en?)?", "lang");

  private static NodePattern alleNaselang() {
    // Replaces from the anchor's start to the end of "lang", including the space, with one
    // lowercased word. "alle Nase lang" becomes "alle naselang".
    return NodePattern.or(alleNaselang.and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(
        node.startOffset(), node.neighbor(1).endOffset(), node.lowForm() + "lang"))),
      NodePattern.N.formCaseSensitive("Nas(en?)?lang").directlyAfter(NodePattern.N.form("alle"))
        .and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(node.textRange(), node.lowForm()))))
      .message("Schreiben Sie „alle naselang“");
  }

  /**
   * The same six words are hardcoded in the closed-form regex in germanizedAnglicismsWithHyphen
   * and in the prefix list used to split it. Changing this list alone does not update those
   * regexes.
   */
  private static final String verbsWithUps = "pop|make|push|stand|line|close";
  /**
   * Kept as a regex group so it can be prefixed with "na". ja{1,4} accepts "ja" through "jaaaa".
   */
  static final String naJaWords = "(ja{1,4}|gut|also|bitte|prima|super|toll|klasse|klar|und|schön)";

  private static NodePattern germanizedAnglicismsWithHyphenPattern() {
    return NodePattern.or(
      germanizedAnglicismsWithHyphen(verbsWithUps + "|start|follow|check|back|sit|mash|pi(ck|n)|scale|round|trading|cover|warm|lock", "ups?"),
      germanizedAnglicismsWithHyphen("add", "ons?"),
      germanizedAnglicismsWithHyphen("(dri|lo)ve|(che|smo)ck|call|teach|fade|phone|tie|go|sit", "ins?"),
      germanizedAnglicismsWithHyphen("post", "its?"),
      germanizedAnglicismsWithHyphen("no", "gos?"),
      germanizedAnglicismsWithHyphen("know", "hows?"),
      germanizedAnglicismsWithHyphen("check|buy|drop", "(out|in)s?"),
      germanizedAnglicismsWithHyphen("get", "togethers?"),
      germanizedAnglicismsWithHyphen("making|best", "ofs?"),
      germanizedAnglicismsWithHyphen("must", "haves?"),
      germanizedAnglicismsWithHyphen("burn|bore|fade|blow|chill|(qu|s)ick|(act|com|s)ing|sell|flame|pay|log|work|time|opt", "outs?"),
      germanizedAnglicismsWithHyphen("kick|cool|come|pull|button", "downs?"),
      germanizedAnglicismsWithHyphen("fly|take", "overs?"),
      germanizedAnglicismsWithHyphen("break", "evens?"),
      germanizedAnglicismsWithHyphen("fly|swing", "bys?"),
      germanizedAnglicismsWithHyphen("give", "aways?"),
      germanizedAnglicismsWithHyphen("kick", "backs?"),
      germanizedAnglicismsWithHyphen("roll", "(back|out|over|up)s?"),
      germanizedAnglicismsWithHyphen("take", "(off|out|over|away)s?"),
      germanizedAnglicismsWithHyphen("kick|play|spin", "offs?"),
      germanizedAnglicismsWithHyphen("log", "ins?").afterHead()
        .withHead("flat", NodePattern.N.form("log")
          .andNot(NodePattern.N.withHead("ob[jl]", NodePattern.N.lemma("klicken|drücken"))))
        .noDependents(NodePattern.N.form("to")),
      germanizedAnglicismsWithHyphen("plug", "ins?")
        .andNot(NodePattern.N.withHead(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)))
        .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE)));
  }

  private static NodePattern germanizedAnglicismsWithHyphen(String form1, String form2) {
    // The noun must come directly after the node marked Middle. It becomes End.
    NodePattern nounEnd = noun.directlyAfter("Middle").markAs("End");
    NodePattern markedMiddle = NodePattern.N.alreadyMarkedAs("Middle");
    NodePattern noPos = NodePattern.N.noPos();
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("(pop|make|push|stand|line|close)ups?|addons?"),
        NodePattern.N.formCaseSensitive("FollowUps?"),
        NodePattern.N.form("Plugins?").withHeadRelation("flat|compound|appos")
          .andOr(NodePattern.N.directlyBeforeHead(), NodePattern.N.directlyAfterHead().andNot(NodePattern.N.withHead(
          NodePattern.or(NodePattern.N.label("PRODUCT"), NodePattern.N.lemma("Seite"),
                         NodePattern.N.withHeadRelation("appos"))))),
        NodePattern.N.form("startups?").andNot(NodePattern.N.directlyBefore(
          NodePattern.or(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("scripts?")))),
        NodePattern.N.form("checkins?").andNot(NodePattern.N.inFormSequence(2, "VCS", "-", "Checkins?")),
        NodePattern.N.form("checkouts?")
          .noLabel("PRODUCT|ORGANIZATION")
          .andNot(NodePattern.N.withHead(NodePattern.N.form("(Ak|Op)tion(en)?|Git")))
          .andNot(NodePattern.N.directlyBefore(NodePattern.or(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("auf|feature"))))
          .andNot(NodePattern.N.withDependent("nmod", NodePattern.or(
            NodePattern.N.withDependent("case", NodePattern.N.form("auf").beforeHead()),
            NodePattern.N.form("Repositorys?|Commits?"))))
          .andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form("git"),
                                                             NodePattern.N.inFormSequence(1, "Self", "-"))))
          .noDependents("case|flat|appos", NodePattern.or(GermanTreePatterns.englishWord.and(noPos),
                                                          NodePattern.N.form("v?[0-9].*"))),
        NodePattern.N.form("((best|making)of|drivein|buy(out|in))s?")
      ).andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)).markAs("Start")
        .andOptionally(NodePattern.or(
          NodePattern.N.withDependent("flat|appos", NodePattern.N.directlyAfterHead().and(noun.markAs("End"))),
          NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, noun.markAs("End")))))
        .andOptionally(NodePattern.N.directlyAfterHead().withHead("appos", noun.markAs("Prev")))
        .andOptionally(NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead().markAs("Prev")))
        .andNot(NodePattern.N.noDependents()
                  .withHead(GermanTreePatterns.englishWord.andNot(withDependentsDetCaseAmod)))
        .and((start, match) -> {
          // Both marks come from andOptionally branches, so either may be absent; findMarkedNode
          // is used here because it can return null.
          Node end = match.findMarkedNode("End");
          Node prev = match.findMarkedNode("Prev");
          // Strips the known first part from the closed form to get the second part. For "popups",
          // this leaves "ups".
          String secondPart = start.lowForm().replaceFirst(
            "(pop|make|push|stand|line|close|add|follow|plug|start|check|best|making|drive|buy)", "");
          // The second part is used as a regex to remove itself, which leaves the first part. For
          // "popups", that gives "pop", capitalised to "Pop", so concat is "Pop-ups".
          String firstPart = StringTools.uppercaseFirstChar(start.lowForm().replaceFirst(secondPart, ""));
          String concat = firstPart + "-" + secondPart;
          // A preceding noun takes precedence. When both Prev and End are marked, End is ignored.
          if (prev != null) {
            match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + concat));
            // "plug" is in the prefix list, so "Plugins" would become "Plug-ins". This extra
            // corrector keeps the word as written, as in "Browser-Plugins".
            if (start.hasForm("Plugins?")) {
              match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + start.form()));
            }
            return match;
          } else if (end != null) {
            // For example, "Popup Fenster" becomes "Pop-up-Fenster".
            match = match.withCorrector(NodeCorrector.replaceNodes(start, end, concat + "-" + end.form()));
            if (start.hasForm("Plugins?")) {
              match = match.withCorrector(NodeCorrector.replaceNodes(start, end, start.form() + "-" + end.form()));
            }
            return match;
          } else {
            return match.withCorrector(NodeCorrector.replace(start, concat));
          }
        }),
      NodePattern.N.form(form2).noHeadRelation("case").markAs("Middle")
        .directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE,
                                               NodePattern.N.form(form1)
                                                 .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)).markAs("Start")))
        .andOr(NodePattern.markedNodeMatches("Start", NodePattern.or(
                 NodePattern.N.withHead("compound", nounEnd),
                 NodePattern.N.withDependent("appos|flat", NodePattern.N.directlyAfter("Middle")
                   .and(CommonPatterns.capitalizedHasPos("SUB.*")).noDependents(GermanTreePatterns.englishWord).markAs("End"))
                   .andNot(NodePattern.N.withHead("compound|nmod",
                                                  NodePattern.N.withHeadRelation("obl")
                                                    .andOr(NodePattern.N.onlyPos("VER.*"), NodePattern.N.lemma("Symbol"))))
                   .andNot(NodePattern.N.withDependent("flat",
                                                       NodePattern.or(noPos.andNot(CommonPatterns.capitalizedHasPos("SUB.*")).andNot(markedMiddle.and(noPos)),
                                                                      NodePattern.N.label("EVENT").directlyAfter(markedMiddle)))))
               ).and(hyphenateThreeCompoundParts()),
               NodePattern.markedNodeMatches("Start",
                                             NodePattern.or(
                                               NodePattern.or(
                                                 NodePattern.N.withHead("appos|flat", noun).directlyAfterHead(),
                                                 NodePattern.N.withDependent("compound|flat", noun.directlyBeforeHead()),
                                                 NodePattern.N.inFormSequence(1, "Selbst", "check").withNeighbor(-1, NodePattern.N)
                                               ).directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                                                                           NodePattern.N.markAs("End")))
                                                 .and((node, match) -> {
                                                        // End is required by the skipForward pattern above,
                                                        // so getMarkedNode is used here.
                                                        Node end = match.getMarkedNode("End");
                                                        // Start is the anchor and neighbor(-1) is the noun
                                                        // before it. End is the node after Start, with
                                                        // hyphens skipped. For example, "Browser add ons"
                                                        // becomes "Browser-Add-ons".
                                                        String concat = node.neighbor(-1).form() + "-" + StringTools.uppercaseFirstChar(node.form()) + "-" + end.lowForm();
                                                        return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), end, concat));
                                                      }),
                                               NodePattern.or(
                                                 NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(CommonPatterns.capitalized.markAs("End")))
                                                   .noFormCaseSensitive("[A-Z]{2,}").noForm("No"),
                                                 withDependentsDetCaseAmod.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)).directlyBefore(NodePattern.N.markAs("End")))
                                                 .and((node, match) -> {
                                                        Node end = match.getMarkedNode("End");
                                                        // "Go" keeps its capital letter
                                                        String lastPart = end.hasForm("Go") ? StringTools.uppercaseFirstChar(end.form()) : end.lowForm();
                                                        return match.withCorrector(
                                                          NodeCorrector.replaceNodes(node, end, StringTools.uppercaseFirstChar(node.form()) + "-" + lastPart));
                                                      })))))
      .message("Fehlt ein Bindestrich?");
  }

  private static NodePattern soLange() {
    NodePattern withDepAdvcl = NodePattern.N.withDependent("advcl", NodePattern.N.pos("VER.*"));
    NodePattern advcl = NodePattern.N.withHeadRelation("advcl");

    return NodePattern.or(
      NodePattern.N.form("solange?")
        .andOr(
          NodePattern.N.withHead("advmod", NodePattern.or(advcl, withDepAdvcl,
                                                          NodePattern.N.withHead("xcomp", withDepAdvcl),
                                                          NodePattern.ROOT.andOr(
                                                            NodePattern.not(withDepAdvcl),
                                                            NodePattern.N.withDependent("advcl", NodePattern.N.pos("ADJ.*"))))),
          withDepAdvcl)
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, NodePattern.N.form("als"))))
        .message("Schreiben Sie die adverbiale Fügung „so lang(e)“ getrennt")
        .correct(NodeCorrector.regexReplace("solang(.*)", "so lang$1")),
      NodePattern.N.inFormSequence(0, "so", "lange?")
        .andOr(
          NodePattern.or(CommonPatterns.firstWord, NodePattern.N.directlyAfter(CommonPatterns.comma))
            .withNeighbor(1, NodePattern.N.withHead(advcl)),
          NodePattern.N.withNeighbor(1, NodePattern.N
            .withHead(NodePattern.N.withHeadRelation("parataxis|conj").noDependents("acl|ccomp"))
            .noDependents("advcl")))
        .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("her")))
        .message("Die Konjunktion sowie das Adverb „solang(e)“ werden zusammengeschrieben")
        .and(joinWithNextNode()));
  }

  private static NodePattern denWegLaufen() {
    return NodePattern.N.lemma("weg(gehen|laufen)")
      .withDependent("obl|det", NodePattern.N.form("de[nm]").beforeHead())
      .andNot(NodePattern.N.withHead("nmod", NodePattern.N.withHeadRelation("nsubj(:pass)?")))
      .message("In dieser Redewendung ist „Weg“ ein Nomen und wird getrennt geschrieben")
      .correct(NodeCorrector.regexReplace("weg(.*)", "Weg $1"));
  }

  private static NodePattern topNoun() {
    NodePattern top = NodePattern.N.formCaseSensitive("Top");
    return top.andOr(
          NodePattern.or(NodePattern.N.directlyBeforeHead()
                           .withHead("compound", noun.andNot(CommonPatterns.lowercasedHasPos("ADJ.*"))),
                         NodePattern.N.withDependent("appos|flat", noun.directlyAfterHead())
          ).andNot(NodePattern.N.withNeighbor(1, NodePattern.or(NodePattern.N.form("Sites"),
                                                                NodePattern.N.label("ORGANIZATION")))),
          NodePattern.N.inFormSequence(3, "Germany", "['`´’]s", "next", "Top", "Model").markAs("Gntm"))
      .message("Schreiben Sie „Top“ im zusammengesetzten Nomen zusammen oder mit Bindestrich. Als Adjektiv wird „top“ kleingeschrieben.")
      .and((node, match) -> {
        Node gntm = match.findMarkedNode("Gntm");
        String topCompound = node.form() + node.neighbor(1).lowForm();
        // The joined form is offered only when the tagger reads it as a noun, as in "Top" plus
        // "Thema" giving "Topthema".
        if (node.tree().treeSupport().tagToken(topCompound).hasPos("SUB.*")) {
          match = match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), topCompound));
        }
        if (gntm == null) {
          match = match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
            .withCorrector(NodeCorrector.replace(node, "top"));
        }
        return match;
      });
  }

  private static NodePattern naja() {
    // The anchor must be one token such as "naja" or "nagut". Any named-entity label rejects it.
    return NodePattern.N.form("na" + WordSeparation.naJaWords)
      .withHeadRelation("discourse|dep|root|nsubj|advmod").noLabel(".*")
      .andNot(withDependentsDetCaseAmod)
      .andOr(NodePattern.N.form("naja")
               .message("Häufiger Fehler: Der Ausdruck „na ja“ wird getrennt geschrieben"),
             NodePattern.N.message("Dieser Ausdruck wird getrennt geschrieben"))
      .correct(NodeCorrector.regexReplace("na(.*)", "na $1"));
  }

}
