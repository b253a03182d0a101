package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.Objects;
import org.languagetool.tools.StringTools;

class WordSeparation {
  /**
   * These are lemmas that form a compound with "Erste Hilfe", as in "Erste-Hilfe-Kurs". They are
   * used only to exclude those phrases from this rule.
   */
  private static final NodePattern wordsMakeCompoundWithErsteHilfe = NodePattern.N.lemma("Kurs|(Ausbild|Schul|Ausr\u00fcst|Anleit)ung|Dienst|Station|Punkt|Ma(ss|\u00df)nahme|Leitfaden|Set|Kasten|Tasche|Koffer|Rucksack|Box|Pass|App");

  /**
   * This sequence is excluded at the end, so "Rabatt Code" is never reported by any branch of this
   * rule.
   */
  private static final NodePattern rabattCode = NodePattern.N.inFormSequence(0, "Rabatt", "Codes?");
  /**
   * Like rabattCode, this is excluded from every branch at the end.
   */
  private static final NodePattern nonstopFlugOrKino = NodePattern.N.inFormSequence(0, "nonstop", "(Fl(ug(e?s)?|\u00fcgen?)|Kinos?)");
  /**
   * This matches a word that has a determiner, possessive, case or adjective modifier before it,
   * ignoring modifiers tagged only as modal adverbs. It marks a real noun-phrase head rather than
   * a loose token.
   */
  static final NodePattern withDependentsDetCaseAmod = NodePattern.N.withDependent("det(:poss)?|case|amod", NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD")));
  static final NodePattern noun = NodePattern.N.pos("SUB.*");
  /**
   * Two English words in a row are treated as an English phrase, not a German compound, so the
   * first branch skips them.
   */
  private static final NodePattern englishWordsInSequence = GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord);
  private static final NodeMatcher hyphenateNeighbors = (node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));
  /**
   * A null compound from makeCompoundWithNext means no match, so the branches that require this
   * pattern fail rather than report without a correction.
   */
  private static final NodePattern makeCompoundWithNext = NodePattern.custom((node, match) -> {
    String compound = makeCompoundWithNext(node);
    return compound == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound));
  });

  /**
   * This is used to keep "steil Berg" from being reported when "an", "ab" or "auf" follows.
   */
  private static final NodePattern anAbAuf = NodePattern.N.form("a(n|b|uf)");

  /**
   * All alternatives share the exclusions and the message chained after the outer or. Every branch
   * reports the words as ones that may belong together as one word.
   */
  static NodePattern nounSeparation() {
    // These closed compounds are accepted by the two-capitalized-words branch only when the
    // concatenation matches one of them.
    String singleWord = "(Bachelor|Master)(abschluss|studium)|Fragezeichens?|Pflege(fall(e?s)?|f\u00e4llen?)|Studentenwohnheim(e?s|en?)?|Fu(ss|\u00df)ballspieler(in(nen)?|[sn])?|Weltkriege?s?|Deutschkurs(es?)?|Tagesreisen?|(Abend|Mittag)essens?|Pr\u00e4sidentenmaschinen?|Praxisf\u00e4higkeit(en?)";
    // This is a noun argument whose directly following flat dependent is not a number, named
    // entity or hyphen-attached word. It excludes adjective readings, product or person labels,
    // and words right after an opening quotation.
    NodePattern candidateWithDependentFlat = NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("flat", NodePattern.N.directlyAfterHead().noDependents("punct", CommonPatterns.HYPHEN_NODE).noPos("ZAL").noLabel("EVENT|PERSON|GEO_POLITICAL_ENTITY"))
                                         .andNot(CommonPatterns.lowercasedHasPos("Adj.*").andNot(NodePattern.N.noPos(".*PRD:GRU")))
                                         .noLabel("PRODUCT|PERSON").noDependents("punct", CommonPatterns.HYPHEN_NODE)
                                         .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation));
    NodePattern labels = NodePattern.N.label("PERSON|ORGANIZATION");
    NodePattern location = NodePattern.N.label("LOCATION");
    // Words starting with two capitals, usually acronyms, are not closed up with the following
    // noun.
    NodePattern formStartsWithTwoCapitalLetters = NodePattern.N.formCaseSensitive("[A-Z]{2}.*");
    // A single digit glued to one of these plural or genitive nouns is hyphenated, not closed.
    NodePattern noSpaceNumNoun = NodePattern.N.form("\\d(Zimmer|Tage|Sterne|Zoll|Stunden|Farben|Minuten|G\u00e4nge|Jahres|L\u00e4nder|Klassen|Seiten)");
    NodePattern riesenDank = NodePattern.N.inFormSequence(1, "Riesen", "Dank");
    NodePattern willenOrMail = NodePattern.N.form("Willen|Mail");
    NodePattern product = NodePattern.N.label("PRODUCT");
    // The anchor is "Hilfe", and the preceding node is marked. When a compound-forming word
    // follows, the whole phrase is excluded at the end.
    NodePattern ersteHilfeTerms = NodePattern.N.inFormSequence(1, "Erste", "Hilfe")
                                      .withNeighbor(-1, NodePattern.N.markAs("Start"))
                                      .directlyBefore(wordsMakeCompoundWithErsteHilfe.markAs("End"));
    // Each alternative brings its own correction; the chained exclusions apply to all of them.
    return NodePattern.or(
      threeWordCompoundNoun(),
      nounsStartingWithRiesen(),
      compoundNounsFormedByAdjOrAdverbAndNouns(),
      NodePattern.or(
        candidateWithDependentFlat,
        NodePattern.N.directlyBeforeHead().withHead("compound", noun.andNot(labels).andNot(willenOrMail).andNot(riesenDank).andNot(formStartsWithTwoCapitalLetters))
      ).noDependents("nummod").andNot(englishWordsInSequence)
       .andOr(SemanticRules.units, NodePattern.custom(first -> {
         // Both alternatives feeding this check require a head relation, so the head is present
         // here.
         AgreementSet headSet = AgreementSet.createRelaxed(Objects.requireNonNull(first.head()));
         // If no relaxed agreement set can be built for the head, the agreement evidence does not
         // hold.
         if (headSet == null) return false;
         AgreementSet firstSet = headSet.withMain(first);
         if (firstSet == null) return false;
         // This evidence holds only when treating the dependent as the main word gives a
         // government or agreement issue, meaning the two separate nouns do not fit together
         // grammatically.
         return firstSet.hasGovernmentIssue() || firstSet.hasAgreementIssue();
       }), noSpaceNumNoun).and((node, match) -> {
         Node next = node.neighbor(1);
         Node prev = node.prevNode();
         // Fewer than two preceding nodes means there is no hyphen chain to continue. The plain
         // closed compound is tried instead, and this also keeps prev.prevNode() below from being
         // null.
         if (prev == null || prev.prevNode() == null) return makeCompoundWithNext.match(node, match);

         if (noSpaceNumNoun.matches(node)) {
           // A digit glued to a noun gets hyphens on both sides of the middle part. For example
           // "3Zimmer" followed by "Wohnung" becomes "3-Zimmer-Wohnung". The noSpaceNumNoun form
           // allows exactly one leading digit, so charAt(0) is that digit.
           return match.withCorrector(NodeCorrector.replaceNodes(node, next, node.form().charAt(0) + "-" + node.form().substring(1) + "-" + next.form()));
         } else {
           String firstPartHyphenSecondPart = node.form() + "-" + next.form();
           // The word already follows a hyphen, as in "X - A B", so "A B" is joined with a hyphen
           // to continue the chain. After "anti" it is closed normally instead.
           if (prev.hasForm("-") && !prev.prevNode().hasForm("anti")) {
             return match.withCorrector(NodeCorrector.replaceNodes(node, next, firstPartHyphenSecondPart));
           }
           return makeCompoundWithNext.match(node, match);
         }
       }),
      NodePattern.or(
        candidateWithDependentFlat,
        NodePattern.N.directlyBeforeHead().withHead("compound|nmod", NodePattern.or(noun, NodePattern.N.noPos()).noHeadRelation("amod").andNot(labels).andNot(willenOrMail).andNot(riesenDank).andNot(formStartsWithTwoCapitalLetters))
          .andOr(NodePattern.N.withDependent("case", NodePattern.N.form("von")),
            NodePattern.N.withDependent("det", NodePattern.N.form("alle")),
            NodePattern.N.noDependents().andNot(SemanticRules.dayOfWeek.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)")))))
       .andOr(NodePattern.not(englishWordsInSequence), NodePattern.N.inFormSequence(0, "Bade?", "Zimmer"), NodePattern.N.inFormSequence(0, "Bar", "Geld"))
       .andNot(NodePattern.N.inFormSequence(1, "ein", "zimmer", "wohnung(en)?"))
       .noLabel("PERSON|MISC|GEO_POLITICAL_ENTITY|ORGANIZATION|NATIONALITY_OR_GROUP")
       .andNot(location.noForm("S\u00fcd|Nord").andNot(NodePattern.N.withHead(location)))
       .noForm("Anfang|Mitte|Ende|Herr|Frau|Unions|menge")
       .andNot(NodePattern.N.inFormSequence(0, "Blick", "Kick"))
       .andNot(NodePattern.N.inFormSequence(0, "(\u00fcber)?morgen|heute|(vor)?gestern", "((nach|vor)?mittag|abend|nacht|morgen)"))
       .andNot(NodePattern.N.inFormSequence(0, "Arbeite", "Reis"))
       .andNot(NodePattern.N.inFormSequence(0, "Laut", "Musik"))
       .andNot(NodePattern.N.inFormSequence(0, "Herren", "Wohnungsamt"))
       .andNot(NodePattern.N.inFormSequence(0, "Tagesbuch", "Format"))
       .andNot(NodePattern.N.inFormSequence(0, "Gaste|Gr\u00f6\u00dfe", ".*").withNeighbor(1, CommonPatterns.capitalizedHasPos("SUB.*")))
       .andNot(NodePattern.N.label("LANGUAGE").pos("SUB.*SIN:NEU").directlyBefore(NodePattern.N.lemma("Sprache")))
       .andNot(NodePattern.N.directlyAfter(NodePattern.N.noPos().withHeadRelation("compound|case")))
       .andNot(Capitalization.cardinal.and(CommonPatterns.capitalized).directlyBefore(NodePattern.N.lemma("Besen|Kaiser|K\u00f6nig|Zwerg|Apostel|Gebot")))
       .andNot(NodePattern.N.inFormSequence(0, "Echtzeit", ".+erkennung"))
       .and(makeCompoundWithNext),
      CommonPatterns.capitalized.markAs("First").noDependents().directlyBefore(NodePattern.N.markAs("Second").pos("VER:INF.*").noDependents("punct", GermanTreePatterns.anyQuotation).noDependents("aux|nsubj")
                      .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("aux|nsubj")))
                      .noDependents("nmod", NodePattern.N.beforeHead()))
                    .withHead("compound|obj", NodePattern.N.alreadyMarkedAs("Second").withDependent("case", NodePattern.N.before("First")))
                    .and((first, match) -> {
                      // A capitalized noun is joined to the following infinitive, with the verb
                      // lowercased, for example "beim Auto Fahren" becomes "Autofahren".
                      Node second = match.getMarkedNode("Second");
                      return match.withCorrector(NodeCorrector.replaceNodes(first, second, first.form() + second.lowForm()))
                                  .withReportedNodes(first, second);
                    }),
      CommonPatterns.capitalized
        .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
        .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, CommonPatterns.capitalized
          .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|dep|appos|flat"))).markAs("Second")))
        .and(NodePattern.custom((first, match) -> {
          // "Second" may sit after a skipped hyphen-like node, so the replacement and the reported
          // range also cover that hyphen.
          Node second = match.getMarkedNode("Second");
          String concat = first.form() + second.lowForm();
          // String.matches needs the whole concatenation to match, so only listed compounds such
          // as "Abendessen" or "Weltkrieges" are suggested.
          if (!concat.matches(singleWord)) return null;

          return match.withCorrector(NodeCorrector.replaceNodes(first, second, concat)).withReportedRange(first.startOffset(), second.endOffset(), first.tree());
        })),
    NodePattern.or(
      CommonPatterns.capitalized.directlyBefore(CommonPatterns.capitalized.markAs("Second")).andOr(
        NodePattern.N.inFormSequence(0, "PCR|Antigen", "Tests?"),
        NodePattern.N.form("PCR").withDependent("appos", noun),
        NodePattern.N.form("HNO").andOr(
          NodePattern.N.withHead("compound", noun).directlyBeforeHead(),
          NodePattern.N.withDependent("flat", NodePattern.N.directlyAfterHead())),
        noun.withDependent("case", NodePattern.N.directlyBeforeHead().noForm("pro")).directlyBeforeHead().withHead("nmod", noun.withHeadRelation("nmod").noDependents("case")),
        NodePattern.N.inFormSequence(0, "Krypto", "M[a\u00e4]rkt.*"),
        NodePattern.N.form("Support").withDependent("appos|flat", noun.directlyAfterHead()).noHeadRelation("appos|flat"),
        NodePattern.or(
            NodePattern.or(noun, NodePattern.N.noPos().label("GEO_POLITICAL_ENTITY|MISC|ORGANIZATION|PRODUCT"))
            .andOr(AgreementSet.agreementIssues, NodePattern.N.form("(Libre|Open|Star)Office"),
                   Case.hasMisparsedFlatHeadDependent.andNot(NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.withHeadRelation("nummod"), NodePattern.N.afterHead()))))
            .andNot(NodePattern.N.withDependent("flat", NodePattern.N.label("PERSON"))).andNot(NodePattern.N.onlyPos("SUB:GEN:SIN.*")).andNot(NodePattern.N.inFormSequence(0, "Governance", "Kodex")),
            NodePattern.N.pos("SUB:GEN:PLU.*").noPos("SUB:.*SIN.*").withDependent("amod").withDependent("det").directlyBefore(noun),
            NodePattern.N.noPos().directlyBefore(NodePattern.N.form("Lizenz|Konfiguration"))
        ).withDependent("appos|flat", noun.alreadyMarkedAs("Second").andNot(GermanTreePatterns.englishWord).noDependents(NodePattern.N.label("PERSON")).noDependents(NodePattern.N.withHeadRelation("appos|flat").andNot(product))
                             .andNot(NodePattern.N.label("GEO_POLITICAL_ENTITY"))
                             .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)))
         .andNot(SemanticRules.currencyName)
         .andNot(NodePattern.N.withHeadRelation("obl").andNot(NodePattern.N.label("NATIONALITY_OR_GROUP|GEO_POLITICAL_ENTITY|PRODUCT")))
         .andNot(NodePattern.N.label("PRODUCT").directlyBefore(NodePattern.N.label("PRODUCT")).noDependents("det|amod"))
      , GermanTreePatterns.englishCompoundEmbeddingToHyphenate
       .andNot(NodePattern.N.withHead("obl", Case.definitelyTransitive.noDependents("obj"))))
      .andOr(NodePattern.not(SemanticRules.units).and(NodePattern.N.noForm("Menge")), NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE))
      .andNot(NodePattern.N.withHead("nsubj", Case.definitelyTransitive.andOr(
        NodePattern.N.noDependents("obj"),
        NodePattern.N.withDependent("obj", NodePattern.N.withDependent("case")))))
      .andNot(NodePattern.N.label("GEO_POLITICAL_ENTITY").directlyBefore(NodePattern.N.label("LOCATION")))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.lowercasedHasPos("ZAL.*")))
      .noForm("Visual")
      .noDependents("nummod")
      .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Studio")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("ADJ:PRD:GRU"))),
      NodePattern.N.label("PRODUCT|ORGANIZATION").withDependent("case", NodePattern.N.pos(".*GEN.*")).withDependent("appos", NodePattern.N.pos("SUB:GEN:.*").directlyAfterHead().noLabel("PRODUCT").markAs("Second"))
    ).and((first, match) -> {
      // "Second" is set by whichever alternative matched: the capitalized neighbor, the appos/flat
      // noun, or the genitive appos.
      Node second = match.getMarkedNode("Second");
      String concat = first.form() + second.lowForm();
      // The hyphenated spelling is always applied, for example "Antigen Test" to "Antigen-Test".
      match = match.withCorrector(CommonPatterns.hyphenateNeighbors(first, second));
      // The closed form, such as "Antigentest", is added only if the tagger knows the
      // concatenation as a noun. It is also skipped when the first word follows a hyphen, because
      // closing there would break the existing hyphen chain.
      if (first.tree().treeSupport().tagToken(concat).hasPos("SUB.*") && !CommonPatterns.HYPHEN_NODE.matches(first.prevNode())) {
        match = match.withCorrector(NodeCorrector.replaceNodes(first, second, concat));
      }
      // Both words are reported, not only the anchor.
      return match.withReportedNodes(first, second);
    }),
      NodePattern.or(
        NodePattern.N.form("content|e|WLAN|Bluetooth")
                .withDependent("flat|appos", NodePattern.N.directlyAfterHead().noForm("Mail.*"))
                .withDependent("case|det(:poss)?|amod"),
        GermanTreePatterns.englishWord.withDependent("flat", GermanTreePatterns.englishWord.directlyAfterHead().directlyBefore(CommonPatterns.HYPHEN_NODE.markAs("Hyphen").noSpaceBefore()))
                         .withDependent("flat", NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Hyphen")).noLabel("PERSON").andNot(NodePattern.N.directlyBefore(GermanTreePatterns.englishWord.withHeadRelation("flat"))))
                         .andNot(NodePattern.N.inFormSequence(0, "git", "filter", "-", "repo").withHead(NodePattern.N.lemma("ausf\u00fchren"))).noForm("#|[$\u00a3\u20ac\u00a5\u20bd]").noPos("PRP.*")
                         .andNot(product.directlyBefore(product))
                         .andNot(NodePattern.N.inFormSequence(0, "Single", "Sign", "-", "On"))
                         .andNot(NodePattern.N.inFormSequence(0, "Channel", "space", "-", "insiders"))
                         .noDependents("amod", NodePattern.N.withDependent("compound", product))
                         .andNot(NodePattern.N.withHead("nsubj", NodePattern.N.pos("VER.*").and(Case.definitelyTransitive).noDependents("i?obj"))),
        CommonPatterns.capitalizedHasPos("SUB:GEN:SIN.*")
                      .markAs("FirstCompound")
                      .withHead("compound", NodePattern.N
                        .withDependent("compound", CommonPatterns.possiblySkipDown("compound", GermanTreePatterns.englishWord.directlyAfter(NodePattern.N.alreadyMarkedAs("FirstCompound")))))
                      .andNot(GermanTreePatterns.englishWord)
      ).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("['`\u00b4\u2019]s")))
       .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
       .andOr(NodePattern.markedNodeMatches("FirstCompound", NodePattern.custom((node, match) ->
         match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), StringTools.uppercaseFirstChar(node.form()) + "-" + node.neighbor(1).form())))),
         NodePattern.custom(hyphenateNeighbors)
       ),
      NodePattern.N.inFormSequence(0, "dolce", "far", "niente").and(withDependentsDetCaseAmod).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "Dolcefarniente")),
      SemanticRules.dayOfWeek.markAs("FirstDayOfWeek").andOr(
        NodePattern.or(
          NodePattern.N.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)").and(withDependentsDetCaseAmod)),
          withDependentsDetCaseAmod.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
        ).and(makeCompoundWithNext),
        withDependentsDetCaseAmod.markAs("Start").andOptionally(NodePattern.N.withDependent("conj", SemanticRules.dayOfWeek
                                .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))).markAs("Middle")))
                      .withDependent("conj", SemanticRules.dayOfWeek.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
                                       .and((node, match) -> {
                                         // The last conjoined day merges with the time of day, so
                                         // "Dienstag" + "Abend" becomes "Dienstagabend".
                                         String compound = node.form() + node.neighbor(1).lowForm();
                                         Node start = match.getMarkedNode("Start");
                                         Node middle = match.findMarkedNode("Middle");
                                         // A hyphen after each earlier day marks the shared second
                                         // part. With a middle day it gives "Montag-, Dienstag-
                                         // und Mittwochabend". "-," is used only when no comma
                                         // already follows the first day.
                                         return match.withCorrector(
                                           NodeCorrector.replaceNodes(node, node.neighbor(1), compound)
                                                        .join(middle != null && SemanticRules.dayOfWeek.matches(start.neighbor(1))? NodeCorrector.insertAfter(start, "-,") : NodeCorrector.insertAfter(start, "-"))
                                                        .join(middle != null? NodeCorrector.insertAfter(middle, "-") : null));
                                       })),
      withDependentsDetCaseAmod.markAs("Start")
      .directlyBefore(SemanticRules.dayOfWeek
                        .directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
                        .and((node, match) -> {
                          // An uncoordinated pair of days is handled here, for example "am Samstag
                          // Sonntag Abend" becomes "am Samstag-, Sonntagabend".
                          String compound = node.form() + node.neighbor(1).lowForm();
                          return match.withCorrector(
                            NodeCorrector.replaceNodes(node, node.neighbor(1), compound)
                                         .join(NodeCorrector.insertAfter(match.getMarkedNode("Start"), "-,")));
                        }))
    ),
      NodePattern.or(
        NodePattern.N.inFormSequence(0, "Reihen", "Folgen?").andNot(NodePattern.N.withNeighbor(1, NodePattern.ROOT)),
        NodePattern.N.inFormSequence(0, "Boulevard", "Pressen?"),
        NodePattern.N.label("MISC").withHead("compound", NodePattern.N.lemma("Pflanze")),
        NodePattern.N.inFormSequence(0, "Bruder", "Stuhls?|St\u00fchlen?"),
        NodePattern.N.form("Krypto").directlyBeforeHead().withHead("compound", noun),
        NodePattern.N.inFormSequence(0, "Task", "Forces?").noLabel("ORGANIZATION"),
        NodePattern.N.inFormSequence(0, "Nach", "L\u00e4ssigkeit").andOr(
          NodePattern.N.withNeighbor(1, NodePattern.N.afterHead().withHead("nmod", NodePattern.N.withHeadRelation("nsubj").pos("ADJ.*")
                                                                                            .withDependent("det(:poss)?", NodePattern.N.beforeHead()))),
          NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.withHeadRelation("case"), NodePattern.N.pos("PRO:(DEM|POS).*"))),
          NodePattern.N.withNeighbor(1, NodePattern.N.withHead("obl", NodePattern.or(NodePattern.N.noDependents("nsubj(:pass)?"), NodePattern.N.withDependent("nsubj", NodePattern.N.form("etwas"))))),
          NodePattern.N.withNeighbor(1, NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("nsubj(:pass)?")))
        ),
        NodePattern.N.inFormSequence(0, "sieben", "Sachen").withNeighbor(1, withDependentsDetCaseAmod),
        NodePattern.N.inFormSequence(0, "zur", "Verf\u00fcgungstell(ung|en)"),
        NodePattern.N.inFormSequence(0, "Schnick", "Schnack(e?s)?"),
        NodePattern.N.inFormSequence(0, "bekannt", "werden").directlyAfter(NodePattern.N.form("seit|nach")),
        NodePattern.N.inFormSequence(0, "Eins", "sein").and(withDependentsDetCaseAmod).withNeighbor(1, NodePattern.N.pos("VER.*")),
        NodePattern.N.inFormSequence(0, "Style", "Guides").and(withDependentsDetCaseAmod)
      ).and(makeCompoundWithNext),
      NodePattern.N.inFormSequence(0, "Biker", "Boots?").and(hyphenateNeighbors),
      NodePattern.N.inFormSequence(1, "Universit\u00e4ts?", "studiumabschl(u(ss|\u00df)(es)?|\u00fc(ss|\u00df)en?)").correct(
        NodeCorrector.regexReplace("studium(.*)", "Universit\u00e4ts$1")
          .join(NodeCorrector.replace(NodePointer.neighbor(-1), ""))))
                  .andNot(NodePattern.or(nonstopFlugOrKino, rabattCode))
                  .noPos("PRO:IND.*")
                  .andNot(NodePattern.N.directlyBefore(NodePattern.N.label("PERSON")))
                  .andNot(NodePattern.N.inFormSequence(0, "komplett", "Spektrum"))
                  .andNot(GermanTreePatterns.englishWord.form(".+ed").noPos())
                  .andNot(NodePattern.N.inFormSequence(0, "steil", "Berg").withNeighbor(2, anAbAuf))
                  .andNot(NodePattern.N.inFormSequence(0, "Menge", "Firma"))
                  .andNot(NodePattern.N.inFormSequence(0, "Heimatlandes", "Traditionen"))
                  .andNot(NodePattern.N.inFormSequence(0, "Interesse", "Frauen"))
                  .andNot(NodePattern.N.inFormSequence(0, "Gottes", "Wort|N\u00e4he|Wege|Freund.*"))
                  .andNot(NodePattern.N.inFormSequence(0, "sch\u00f6n", "Gr[\u00fcu]\u00df(en?)?|Tage?"))
                  .andNot(NodePattern.N.inFormSequence(0, "Teufels", "K\u00fcche").label("LOCATION"))
                  .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Fu\u00dffassen")))
                  .andNot(NodePattern.or(NodePattern.N.form("email"), NodePattern.N.inFormSequence(0, "e", "-", "mail")))
                  .andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").pos("VER:INF.*")
                                              .withDependent("conj", NodePattern.N.onlyPos("VER.*"))))
                  .andNot(ersteHilfeTerms)
                  .andNot(Capitalization.eineHandvoll.withDependent("flat", NodePattern.N.directlyAfterHead()))
                  .andNot(abbrAsPartOfCompound)
                  .andNot(masterBachelorCompound)
                  .message("Sollten diese W\u00f6rter zusammengeschrieben werden?");
  }

}
