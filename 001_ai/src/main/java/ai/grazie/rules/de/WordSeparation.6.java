package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

class WordSeparation {
  /**
   * Determiners, case markers or adjectives placed before the head show noun use. Dependents that
   * are only ADV:MOD do not count.
   */
  static final NodePattern withDependentsDetCaseAmod = N.withDependent("det(:poss)?|case|amod", N.beforeHead().andNot(N.onlyPos("ADV:MOD")));

  /**
   * The anchor is the third word, for example "stehen" in "in Frage stehen". An object dependent
   * excludes the match.
   */
  static final NodePattern compoundNounWithInFrage = N.inFormSequence(2, "in", "frage", "stehen|kommen|stellen|stellung(en)?")
    .and(withDependentsDetCaseAmod)
    .noDependents("obj");

  static final NodePattern noun = N.pos("SUB.*");

  // Joins the four parts of a compound with hyphens
  private static NodePattern fourWordCompoundNoun(String word1, String word2, String word3) {
    // This refers to the "ThirdPart" mark set in the same match, so it only works in conditions
    // checked after that mark is placed.
    NodePattern directlyAfterThirdPart = N.directlyAfter(N.alreadyMarkedAs("ThirdPart"));
    return or(N.form(word1), noun).markAs("Noun")
      .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
        or(N.form(word2), N.withHeadRelation("case")).markAs("SecondPart")
          .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
            or(N.form(word3), N.sameWordAs("Noun")).markAs("ThirdPart")))))
      .andOr(
        N.withDependent("appos|flat", directlyAfterThirdPart),
        N.withHead("nmod|compound", noun.and(directlyAfterThirdPart)),
        N.withHead("nmod", N.withDependent("nsubj", directlyAfterThirdPart))
      )
      .and((node, match) -> {
        Node secondPart = match.getMarkedNode("SecondPart");
        Node thirdPart = match.getMarkedNode("ThirdPart");
        // The token right after ThirdPart becomes the fourth part. Every andOr branch requires a
        // node directly after ThirdPart, so this neighbor exists when the lambda runs.
        Node fourthPart = thirdPart.neighbor(1);
        // Only "one" stays lower case; every other third part is capitalized.
        String thirdPartUpperOrLow = thirdPart.hasForm("one") ? thirdPart.lowForm() : uppercaseFirstChar(thirdPart.form());
        // "and", "und" and "&" are all written as "and". Example: "Bed & Breakfast Zimmer" gives
        // "Bed-and-Breakfast-Zimmer".
        String secondPartModified = secondPart.hasForm("[au]nd|&") ? "and" : secondPart.lowForm();
        // The whole span from the first word to the fourth part is replaced, including any hyphen
        // nodes skipped in between, so existing hyphens are not doubled.
        return match.withCorrector(NodeCorrector.replaceNodes(node, fourthPart,
                                                              uppercaseFirstChar(node.form()) + "-" + secondPartModified + "-" +
                                                              thirdPartUpperOrLow + "-" + fourthPart.form()));
      });
  }

  static final NodePattern nullkommanichts = N.inFormSequence(0, "null", "komma", "ni(chts|x)");
  static final NodePattern withImBeforeHead = N.withDependent("case", N.form("im").directlyBeforeHead());

  private static NodePattern threeWordCompoundNoun() {
    NodePattern middleElement = CommonPatterns.capitalizedHasPos("SUB.*").markAs("Middle");
    // The last part must not have a 3rd-person-plural verb reading or a participle reading, and it
    // must not be followed by a hyphen, which would continue the compound.
    NodePattern lastElement = CommonPatterns.capitalizedHasPos("SUB.*").markAs("End")
      .noPos("VER:3:PLU.*(NON|SFT)|PA2.*")
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE));

    // The "Infrage" branch sits outside the spellchecker lambda, so its suggestion is always
    // offered. Example: "in Frage Stellung" gives "Infragestellung".
    return or(
      compoundNounWithInFrage
        .withNeighbor(-2, N.markAs("Start"))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(),
                                            m -> List.of("Infrage" + lowercaseFirstChar(m.anchor().form())))),
      or(
        Capitalization.cardinal.directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
            middleElement.withHeadRelation("compound|nmod")
              .directlyBefore(
                CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE,
                                           lastElement
                                             .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|xcomp|root")
                                             .andNot(N.withDependent("compound", not(N.alreadyMarkedAs("Middle"))))))
              .andNot(SemanticRules.units).andNot(SemanticRules.currencyName).andNot(Capitalization.cardinal)
              .noForm("Millionen")))
          .andOr(N.withHead("nummod", N.alreadyMarkedAs("Middle")),
                 N.afterHead().withHead("conj", Capitalization.cardinal.markAs("SecondCardinal")
                   .withHead(
                     "nummod",
                     N.alreadyMarkedAs(
                       "Middle")))),
        N.form("ein").markAs("Start")
          .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                                     middleElement.andNot(Capitalization.cardinal)
                                                       .directlyBefore(
                                                         CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                                                                    lastElement))))
          .andOr(
            AgreementSet.agreementIssues,
            NodePattern.markedNodeMatches(
              "End",
              or(N.withDependent("det", N.before("Start")),
                 CommonPatterns.capitalizedHasPos(".*PLU.*").andNot(CommonPatterns.capitalizedHasPos(".*SIN.*")))),
            N.inFormSequence(0, "ein", "zimmer", "wohnung(en)?"),
            N.inFormSequence(0, "ein", "Kind", "politik(en)?"),
            N.inFormSequence(0, "ein", "Stunden", "Takt(e?s|en?)?")
          ),
        or(or(N.inFormSequence(0, "in", "kraft", "treten"),
              N.inFormSequence(0, "in", "verkehr", "bringen"),
              N.inFormSequence(0, "zu", "stande", "kommen"))
             .withNeighbor(
               2,
               N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|conj|root|flat")
                 .and(withDependentsDetCaseAmod)),
           N.inFormSequence(0, "schock", "schwere", "not"),
           N.inFormSequence(0, "non", "plus", "ultra")
             .withDependent("det(:poss)?"),
           nullkommanichts.and(withImBeforeHead)).withNeighbor(2, N.markAs("End")).withNeighbor(1, N.markAs("Middle")),
        Capitalization.bisZumGehtNichtMehr
      ).andNot(N.inFormSequence(0, ".*", "-", "platz", "-", "(mini|maxi)mum"))
        .andNot(N.inFormSequence(0, "drei", "-", "finger", "-", "gru(ß|ss)"))
        .andNot(N.inFormSequence(0, ".*", "-", "punkte|Gänge", "-", "menü.*"))
        .andNot(N.inFormSequence(0, ".*", "-", "Wort|Satz", "-", "(Ebene|Äußerung)(e?n)?"))
        .and((start, match) -> {
          Node end = match.getMarkedNode("End");
          Node middle = match.getMarkedNode("Middle");
          Node secondCardinal = match.findMarkedNode("SecondCardinal");
          // Any hyphen nodes between the parts fall inside the replaced span and are dropped.
          // Example: "ein Zimmer Wohnung" gives "Einzimmerwohnung".
          String concat = uppercaseFirstChar(start.form()) + middle.lowForm() + end.lowForm();
          // A join is only suggested if the spellchecker knows it and nonThreeWordCompound passes.
          // "Einkindpolitik" is the one exception; matches() needs the whole string to be equal.
          if ((start.tree().treeSupport().isAcceptedBySpellchecker(concat) && nonThreeWordCompound(middle, concat))
              || concat.matches("Einkindpolitik")) {
            // A coordinated first cardinal gets a trailing hyphen unless it already has one.
            // Example: "zwei oder drei Zimmer Wohnung" gives "Zwei-" and "Dreizimmerwohnung".
            if (secondCardinal != null && !secondCardinal.neighbor(1).hasForm("-")) {
              return match.withCorrector(NodeCorrector.replaceNodes(start, end, concat)
                                           .join(NodeCorrector.replace(
                                             secondCardinal,
                                             uppercaseFirstChar(secondCardinal.form()) + "-")));
            }
            return match.withCorrector(NodeCorrector.replaceNodes(start, end, concat));
          }
          // Returning null rejects the match even though the tree pattern fit.
          return null;
        })
    );
  }

  /**
   * Middle parts that are time units, and joins containing "bruder", are never suggested.
   */
  private static boolean nonThreeWordCompound(Node middle, String concat) {
    return !SemanticRules.timeUnit.matches(middle) &&
           !concat.contains("bruder");
  }

  /**
   * Joins listed here are accepted by formCompound even when the tagger or spellchecker rejects
   * them.
   */
  private static final Set<String> compoundsNotKnownForSpellchecker = Set.of(
    "Schokokuchen",
    "Knotenchart",
    "Regenerierungsplan",
    "Naturalismusvariante",
    "Spanischschule",
    "Kaffeeklatschen",
    "Diskriminierungsgesetze",
    "Gassigehen",
    "Homerule", "Hometrainer", "Homeplate", "Homeshopping", "Homesitter", "Homesitterin", "Homespun", "Homeland", "Homefighter",
    "Homecare", "Homebase", "Homecomputer",

    "Zurverfügungstellung", "Zurverfügungstellen"
  );

  private static final NodePattern makeCompoundWithNext = NodePattern.custom(
    (node, match) -> {
      String compound = makeCompoundWithNext(node);
      // A null compound means no match, so no correction is attached.
      return compound == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound));
    }
  );

  @Nullable
  private static String makeCompoundWithNext(Node node) {
    // The node is assumed to have a following neighbor.
    Node next = node.neighbor(1);
    TreeSupport support = node.tree().treeSupport();

    // For these two lemmas the first word is replaced by a fixed prefix rather than its own form.
    // Example: "Gesundheitsfürsorge System" becomes "Gesundheits" + "system" =
    // "Gesundheitssystem". If that prefix is rejected, the loop below falls back to the node's own
    // form.
    String compound =
      node.hasLemma("Gesundheitsfürsorge") && next.hasLemma("System") ? "Gesundheits" + next.lowForm() :
      node.hasLemma("Hauptbeschlußfassung") && next.hasLemma("Organ") ? "Hauptbeschlussfassungs" + next.lowForm() :
      uppercaseFirstChar(node.form() + next.lowForm());

    // Plain concatenation is tried first, so a linking element is only inserted when the bare join
    // is not accepted.
    if (formCompound(support, compound)) {
      return compound;
    }

    // Linking elements are tried in this order and the first accepted spelling wins, so "e" is
    // tried before "en" and "er". Example: "Arbeit" and "Platz" give "Arbeitplatz",
    // "Arbeiteplatz", "Arbeitnplatz", then "Arbeitsplatz".
    for (String element : new String[] {"e", "n", "s", "en", "er", "es"}) {
      compound = uppercaseFirstChar(node.form() + element + next.lowForm());
      if (formCompound(support, compound)) {
        return compound;
      }
    }

    return null;
  }

  private static boolean formCompound(TreeSupport support, String compound) {
    // && binds tighter than ||. A member of compoundsNotKnownForSpellchecker is therefore accepted
    // without the noun tag or the spellchecker check.
    return support.tagToken(compound).hasPos("SUB.*") && support.isAcceptedBySpellchecker(compound) ||
           compoundsNotKnownForSpellchecker.contains(compound);
  }

  private static NodePattern joinWithNextNodeBothLowForm() {
    return N.correct(NodeCorrector.concatenate(1));
  }

  private static NodePattern joinWithNextNodeLowerCaseNoun() {
    // Unlike concatenate, the result is entirely lower case. The node's text is rewritten first
    // and the next node is removed afterwards.
    return NodePattern.custom((node, match) -> match.withCorrector(
      NodeCorrector.rawReplace(node.textRange(), node.lowForm() + node.neighbor(1).lowForm())
        .join(NodeCorrector.removeNode(node.neighbor(1)))
    ));
  }

  /**
   * Same as joinWithNextNodeBothLowForm but keeps the original case.
   */
  private static NodePattern joinWithNextNode() {
    return N.correct(NodeCorrector.concatenate(1).preservingCase());
  }

  /**
   * Joins the anchor with its next two nodes.
   */
  private static NodePattern joinThreeNodes() {
    return N.correct(NodeCorrector.concatenate(2).preservingCase());
  }

  /**
   * Spellings already written "Super-Gau" or "Super-GAU", with a hyphen and no space, are
   * excluded.
   */
  private static NodePattern superGAU() {
    return N.form("super")
      .and(CommonPatterns.beforeSkipping(
        CommonPatterns.HYPHEN_NODE, N.form("gaus?").markAs("Gau")
      ))
      .andNot(
        N.formCaseSensitive("Super").directlyBefore(CommonPatterns.noSpaceHyphen)
          .withNeighbor(2, N.formCaseSensitive("G(au|AU)s?"))
      )
      .and(NodePattern.custom((sup, match) -> {
        Node gau = match.getMarkedNode("Gau");
        // Two suggestions in this order: "super gau" gives "Super-Gau" first, then "Supergau".
        String hyphenated = "Super-" + uppercaseFirstChar(gau.form());
        return match.withCorrector(
          NodeCorrector.replaceNodes(sup, gau, hyphenated, "Super" + gau.lowForm())
        );
      }))
      .message("Meinten Sie eine Katastrophe?");
  }

  private static final NodePattern anAbAuf = N.form("a(n|b|uf)");
  private static final NodePattern berg = N.form("Berg");

  /**
   * Optional adjective ending: none, "e", "er", "en", "es" or "em".
   */
  static final String adjEndings = "(e[rnsm]?)?";

  private static NodePattern adverbSeparation() {
    // "zu aller" followed by one of these gives "zualler…". A doubled "aller" gives
    // "zualleraller…", so "zu aller aller erst" becomes "zuallerallererst".
    String zuAllerAdverbs = "(erst|letzt|oberst|unterst|meist)";
    return
      or(
        or(
          or(
            N.inFormSequence(0, "drauf", "los").andNot(N.withHead(drauflosVerb)),
            N.form("wohl").noDependents(".*").directlyBefore(N.form("gemerkt").noDependents("aux")),
            N.inFormSequence(0, "mit", "einander"),
            N.form("höchst")
              .directlyBeforeHead()
              .withHead(N.pos("(ADV|ADJ:PRD).*").directlyBefore(N.withHeadRelation("advmod|xcomp")))
          ).and(joinWithNextNode()),

          or(N.inFormSequence(0, "mit", "ein", "ander").withNeighbor(2, N.noHeadRelation("amod")),
             N.inFormSequence(0, "in", "wie", "weit|fern"))
            .and(joinThreeNodes()),

          N.directlyBefore(N.form("seits")).and((node, match) -> {
            // The original case is kept. Example: "beider seits" gives "beiderseits".
            String newWord = node.form() + node.neighbor(1).form();
            // The join is accepted for an adjective ending in "er", or when the tagger reads the
            // result as an adverb or a local genitive preposition.
            if ((node.hasPos("ADJ.*") && node.hasForm(".+er")) || node.tree().treeSupport().tagToken(newWord).hasPos("ADV.*|PRP.*LOK:GEN")) {
              return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), newWord));
            }
            return null;
          }),

          N.withHeadRelation("case").directlyBefore(N.form("einander"))
            .andOr(
              N.form("fuer").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "füreinander")),
              joinWithNextNode()
            ),

          N.inFormSequence(1, "bis|von|ab", "früh|spät", "((nach|vor)?mittag|abend|nacht|morgen)")
            .withNeighbor(1, N.markAs("PartsOfDay"))
            .and((node, match) ->
                   match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1),
                                                                  node.lowForm() + node.neighbor(1).lowForm() + "s"))),

          or(
            or(
              N.form("früh|spät"),
              SemanticRules.dayOfWeek
            ).directlyBefore(N.form("((nach|vor)?mittag|abend|nacht|morgen)s")),

            N.form("weit").withDependent("case", N.form("aus").directlyAfterHead()),

            twoWordAdverbs("jede[rn]", "Zeit|Falls")
              .withNeighbor(1, N.noDependents("case", N.beforeHead())),

            twoWordAdverbs("vor|zu", "erst")
              .andNot(N.withNeighbor(1,
                                     N.withHead("advmod", N.withHeadRelation("nummod")))),

            twoWordAdverbs("viel", "leicht")
              .andNot(N.withNeighbor(1,
                                     N.withHead("advmod", N.withHeadRelation("amod")))),

            twoWordAdverbs("außer", "ordentlich")
              .withNeighbor(1, N.withHeadRelation("advmod"))
              .andNot(N.withHead("case", N.withHeadRelation("obl")
                .pos("VER:INF:SFT"))),

            twoWordAdverbs("dies", "mal")
              .noHeadRelation("nsubj(:pass)?"),
            twoWordAdverbs("eben|gleich", "falls"),

            twoWordAdverbs("ge?rade", "heraus").andOr(
              N.withNeighbor(1, N.withHead("advmod", N.withDependent("compound:prt"))),
              N.withHead("advmod", N.lemma("sagen|(aus)?sprechen|reden|antworten|erklären|zugeben|be(schreiben|kennen|richten)|erwidern")),
              N.withDependent("advmod", N.directlyAfterHead())
            ),
            twoWordAdverbs("nebeneinander", "her"),
            twoWordAdverbs(".+er", "ma(ss|ß)en")
              .pos("(PA2|ADJ).*"),

            twoWordAdverbs("bei", "leibe")
              .withNeighbor(1, CommonPatterns.beforeSkipping(N.withHeadRelation("advmod"), N.form("nicht|keine?"))),

            twoWordAdverbs("trotz", "dem")
              .andNot(N.withNeighbor(1,
                                     N.withHead("det", not(N.onlyPos("SUB:GEN:SIN:.+")))))
              .correct(
                NodeCorrector.replace(NodePointer.neighbor(1), "des")
              ),
            twoWordAdverbs("des", "wegen"),
            twoWordAdverbs("selbst", "redend"),
            twoWordAdverbs("hin", "weg").directlyAfterHead()
              .andOr(
                N.withHead("advmod|case|fixed", N.withDependent("case", N.form("über|von"))),
                N.withHead("advmod", N.form("da(rüber|von)"))
              ),

            twoWordAdverbs("bei", "Zeiten").directlyBefore(N.withOnlyDependents(N.directlyBeforeHead())),

            twoWordAdverbs("einst", "weilen").andNot(N.directlyBefore(NodePattern.ROOT)),

            twoWordAdverbs("bei", "Leibe")
              .withNeighbor(2, N.form("nicht"))
              .andNot(N.withNeighbor(1,
                                     N.withHead(or(N.withDependent("nsubj", or(SemanticRules.animate, N.pos("PRO:PER.*")))
                                                     .withDependent("cop"),
                                                   N.lemma("fühlen").withDependent("obj", N.pos("PRO:REF.*"))
                                     )))),

            twoWordAdverbs("bis", "her|lang").andOr(
              N.directlyBeforeHead().withHead("case", N.withHeadRelation("advmod|obl")),
              N.withDependent("fixed", N.directlyAfterHead())
            )
              .andNot(N.withNeighbor(2, N.form("nach"))),

            twoWordAdverbs("nahe", "zu")
              .withNeighbor(1,
                            or(N.withHeadRelation("advmod"), N.withHead("case", N.withHeadRelation("nummod")))),

            or(N.form("ausnahms"), N.form(".+er").pos("(ADJ|PA2).*"))
              .withHead("advmod|amod", N.form("weise").noDependents("case", N.beforeHead())),
            twoWordAdverbs("dutzend", "mal")
              .noDependents("det"),
            twoWordAdverbs("wo", "anders")
              .andNot(N.withNeighbor(2, N.form("als"))),
            twoWordAdverbs("rund", "um")
              .withNeighbor(1, not(N.withHead("case", N.withHeadRelation("conj")))),
            twoWordAdverbs("scheiß", "egal").noDependents(),

            twoWordAdverbs("von", "Nöten")
              .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "notwendig")),

            twoWordAdverbs("nirgends?", "wo|her|hin"),
            twoWordAdverbs("nirgend", "wo?(her|hin)"),
            twoWordAdverbs("zeit", "lebens").withOnlyDependents(N.form("lebens")),

            N.directlyBeforeHead().withHead("compound", N.form("a(u[fs]|b)wärts"))
              .and(CommonPatterns.capitalizedHasPos("SUB.*"))
              .andNot(withDependentsDetCaseAmod),

            berg.directlyBefore(anAbAuf).andOr(
              not(withDependentsDetCaseAmod),
              N.withOnlyDependents(N.form("steil").directlyBeforeHead())
            )
          ).and(joinWithNextNodeBothLowForm()),

          or(N.inFormSequence(0, "zu", "aller").markAs("Start")
               .withNeighbor(2, or(
                 N.form(zuAllerAdverbs)
                   .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), m -> List.of("zualler" + m.anchor().form()))),
                 N.inFormSequence(0, "aller", zuAllerAdverbs)
                   .withNeighbor(1,
                                 N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(),
                                                                      m -> List.of("zualleraller" + m.anchor().form()))))
               )),
             N.inFormSequence(0, "zu", "nächst|gleich|(aller){0,2}" + zuAllerAdverbs)
               .andNot(N.withNeighbor(1, N.withHead("advmod", N.withHeadRelation("det"))))
               .and(joinWithNextNodeBothLowForm()))
        ).message("Dieses Adverb wird zusammengeschrieben"),

        N.inFormSequence(0, "aller", "Hand")
          .withNeighbor(1, N.noDependents("det:poss|case"))
          .message("Das Wort „allerhand“ wird zusammengeschrieben")
          .and(joinWithNextNode()),

        N.form("x").directlyBefore(N.form("mal"))
          .message("Fehlt ein Bindestrich?")
          .and((node, match) -> match.withCorrector(hyphenateNeighborsLastLowForm(node)))
      );
  }
}
