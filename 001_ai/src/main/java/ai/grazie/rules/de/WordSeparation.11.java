package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kotlin.Pair;
import org.languagetool.tools.StringTools;

class WordSeparation {
  private static final NodePattern wordsMakeCompoundWithErsteHilfe =
    NodePattern.N.lemma("Kurs|(Ausbild|Schul|Ausrüst|Anleit)ung|Dienst|Station|Punkt|Ma(ss|ß)nahme|Leitfaden|Set|Kasten|Tasche|Koffer|Rucksack|Box|Pass|App");

  private static final NodePattern rabattCode = NodePattern.N.inFormSequence(0, "Rabatt", "Codes?");
  private static final NodePattern nonstopFlugOrKino = NodePattern.N.inFormSequence(0, "nonstop", "(Fl(ug(e?s)?|ügen?)|Kinos?)");
  /**
   * Adverbial modifiers are excluded, so only determiners, case markers or adjectives before the
   * head count as noun evidence.
   */
  static final NodePattern withDependentsDetCaseAmod = NodePattern.N.withDependent("det(:poss)?|case|amod",
         NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD")));
  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  private static final NodePattern currencyOrPercent = NodePattern.or(
    NodePattern.N.form("[$£€¥₽]|Prozent|%"),
    SemanticRules.currencyName
    );

  private static NodePattern hyphenRequiringCompound() {
    String msgSpellingTogether = "Schreiben Sie beide Wörter zusammen";
    return NodePattern.or(
      NodePattern.or(
        twoWordCompoundNounWithHyphenBothCapitalized(),
        fourWordCompoundNounPattern(),
        NodePattern.or(
          threeWordCompoundWithHyphen(),
          threeWordCompoundWithUnitsAndHyphens(),
          threeWordCompoundWithCurrencyOrPercentAndHyphens()
        )
          .andNot(
            NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)
              .directlyAfter(CommonPatterns.HYPHEN_NODE)
            )
          .and(hyphenateThreeCompoundParts()),
        NodePattern.N.withHead("nummod",
           NodePattern.N.lemma(".+(takt|intervall|rhythmus)"))
          .directlyBeforeHead()
          .noPos()
          .and((node, match) ->
            match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
          ),
        NodePattern.N.inFormSequence(0, "rund", "um", "die", "Uhr").markAs("Start")
          .withNeighbor(3,
            NodePattern.N.directlyBeforeHead()
              .withHead("nmod",
                noun.correct(
                  NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(),
                    m -> List.of("Rund-um-die-Uhr-" + StringTools.uppercaseFirstChar(m.anchor().form())))
                )))
        ).message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen"),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").form("Teilers?")
        .withDependent("dep|det|nummod", NodePattern.N.pos("ART.*"))
        .andOr(
          NodePattern.N.directlyAfter(
            NodePattern.N.withHeadRelation("nummod")
              .noForm(".*,.*")
              .andOr(
                NodePattern.N.pos("ZAL|ART.*").message(msgSpellingTogether),
                NodePattern.N.message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen"))),
          NodePattern.N.directlyAfter(
            NodePattern.N.withHeadRelation("det").form("ein").message(msgSpellingTogether))
          )
        .and((teiler, match) -> {
          // The numeral is always the token directly before "Teiler", which the directlyAfter
          // alternatives require.
          Node numeral = teiler.neighbor(-1);
          String numeralForm = numeral.form();
          // Spelled numerals and "ein" are joined: "drei Teiler" becomes "Dreiteiler" and "ein
          // Teiler" becomes "Einteiler". Digits are hyphenated, so "3 Teiler" becomes "3-Teiler".
          String replacement = (numeral.hasPos("ZAL") || numeral.hasForm("ein"))
              ? StringTools.uppercaseFirstChar(numeralForm) + teiler.lowForm()
              : numeralForm + "-" + teiler.form();
          return match.withCorrector(NodeCorrector.replaceNodes(numeral, teiler, replacement));
        }),
      NodePattern.N.inFormSequence(0, "Gefällt", "mir").withNeighbor(1, NodePattern.N.markAs("Mir"))
        .withHead(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
          .directlyAfter(CommonPatterns.skipBack(GermanTreePatterns.closingQuotation, NodePattern.N.alreadyMarkedAs("Mir"))))
        .andOr(
          NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)
            .withNeighbor(2,
              GermanTreePatterns.closingQuotation
                .and((node, match) -> match
                  .withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
                  .withMessage("Fehlt ein Bindestrich?"))),
          NodePattern.custom((node, match) -> {
            // The unquoted case spans "Gefällt" to the noun two tokens later and wraps the phrase
            // in the text's primary quotes. With „ and “, "Gefällt mir Button" becomes „Gefällt
            // mir“-Button.
            String secondNeighbor = node.neighbor(2).form();
            Pair<Character, Character> quotes = GermanTreePatterns.primaryQuotes(node);
            String replacement = quotes.getFirst() + "Gefällt mir" + quotes.getSecond() + "-" + secondNeighbor;
            return match
              .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), replacement))
              .withMessage("Fügen Sie einen Bindestrich ein und setzen Sie „Gefällt mir“ in Anführungszeichen, um es als spezifischen Text zu kennzeichnen");
          }))
      );
  }

  private static NodePattern threeWordCompoundWithCurrencyOrPercentAndHyphens() {
    // The numeral is marked both as "Nummod" and as "Start", so later steps can find the
    // replacement's first node under either name.
    NodePattern markNummodStart = NodePattern.N.markAs("Nummod").includeIntoReport().markAs("Start");
    // A currency or percent that already has a hyphen-like punct dependent or a case marker is not
    // treated as a compound middle.
    return currencyOrPercent.includeIntoReport().markAs("Middle")
      .noDependents("punct", CommonPatterns.HYPHEN_LIKE_NODE.label("MISC"))
      .noDependents("case")
      .andOr(
        NodePattern.N.directlyBeforeHead()
          .withHead("compound", noun.includeIntoReport().markAs("End"))
          .withDependent("nummod",
            markNummodStart.withOptionalDependent("punct", CommonPatterns.HYPHEN_LIKE_NODE.directlyAfterHead())
          ),
        NodePattern.N.withDependent("nummod", markNummodStart.directlyBeforeHead())
          .withDependent("flat|appos",
            NodePattern.N.markAs("Flat").directlyAfterHead()
              .noForm("[$£€¥₽]")
              .includeIntoReport().markAs("End")
          ).andOr(
            NodePattern.N.withDependent("det"),
            NodePattern.markedNodeMatches("Flat", NodePattern.N.withDependent("det"))
          )
      );
  }

  /**
   * Each unit is only accepted before a noun lemma known to combine with it, with an optional
   * hyphen in between. In every branch the numeral must directly precede the unit.
   */
  private static NodePattern threeWordCompoundWithUnitsAndHyphens() {
    NodePattern withDetOrAmod = NodePattern.N.withDependent("det(:poss)?|amod");
    NodePattern withBeimOrIm = NodePattern.N.withDependent("case", NodePattern.N.form("beim?|i[nm]"));
    return NodePattern.or(
      NodePattern.N.form("liter|m?l").directlyBefore(
      CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.lemma(".*(flasche|motor|topf|kanister|eimer|tank|krug|becher|behälter|rucksack|kühler|kanne|fass|schrank|karaffe|tasse|wanne|getränkekarton|aquarium|form|box|kocher|staubsauger|presse|kompressor|koffer|kasserolle|tasche|tonne|bidon|pool|bad|teich|speicher|bottich|hub(raum|volumen))").markAs("End"))
      ),
      NodePattern.N.form("Kilo|k?g").directlyBefore(
      CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
        NodePattern.N.lemma(".*(schale|s[aä]ck(chen)?|becher|pa(ket|ckung)|trommel|beutel|tüte|dose|glas|karton|kiste|schachtel|box)").markAs("End")
      )
      ),
      NodePattern.N.form("(Kilo)?Meter|m").directlyBefore(
      CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
        NodePattern.N.lemma(".*(fläche|brett|bau)").markAs("End")
      )),
      NodePattern.N.form("Tonnen|t").directlyBefore(
        CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
          NodePattern.N.lemma("Lkw").markAs("End")
        )),
      NodePattern.N.form("Zoll").directlyBefore(
        CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
          NodePattern.N.lemma(".*(rad|reifen|bildschirm|display|monitor|fernseher|laptop|handy|phone|tablett?|leinwand|pergament|klinge)").markAs("End")
        )),
      SemanticRules.timeUnit.andOr(
        NodePattern.N.directlyBeforeHead()
          .withHead("nmod|compound",
            NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                NodePattern.N.pos("VER.*"))
              .markAs("End")
              .andOr(withBeimOrIm, withDetOrAmod,
                NodePattern.N.withDependent("nmod", NodePattern.N.lemma("kein"))))
          .noDependents("case"),
        NodePattern.N.withDependent("appos",
          NodePattern.N.directlyAfterHead().markAs("End"))
          .andOr(withBeimOrIm, withDetOrAmod)
        )
      ).markAs("Middle").withDependent("nummod",
      NodePattern.N.markAs("Start")
        .directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
            NodePattern.N.alreadyMarkedAs("Middle"))
        )
        .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.pos("PRP.*")))
      );
  }

  /**
   * Every branch marks "Start" and "End" for hyphenateThreeCompoundParts, and the anchor is always
   * the middle word.
   */
  private static NodePattern threeWordCompoundWithHyphen() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, "Erste", "Hilfe")
        .withNeighbor(-1, NodePattern.N.markAs("Start"))
        .directlyBefore(wordsMakeCompoundWithErsteHilfe.markAs("End")),
      NodePattern.N.form("Initializr")
        .directlyAfter(
          CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("Spring").markAs("Start")))
        .directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
              noun.withHead(NodePattern.N.alreadyMarkedAs("Start"))
              .markAs("End"))
        ),
      NodePattern.N.form("Ort|hoc")
        .directlyAfter(
          CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("vor|ad").markAs("Start"))
        )
        .andOr(
          NodePattern.N.directlyBeforeHead().withHead("compound|nmod", NodePattern.N.pos("SUB.*").markAs("End")),
          NodePattern.N.directlyBefore(NodePattern.N.pos("SUB.*").markAs("End")).noHeadRelation("obl|obj")),
      NodePattern.N.form("Off")
        .directlyAfter(
          CommonPatterns.skipBack(NodePattern.N.form("/"), NodePattern.N.form("on").markAs("Start")))
        .directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
            noun
              .markAs("End").withDependent("compound", NodePattern.N.alreadyMarkedAs("Start"))
          )
        ),
      NodePattern.N.inFormSequence(1, "Pay", "per")
        .withNeighbor(-1, NodePattern.N.markAs("Start"))
        .withNeighbor(1,
          NodePattern.or(noun, GermanTreePatterns.englishWord).markAs("End")
            .withHead("nmod|flat|appos", NodePattern.N.alreadyMarkedAs("Start"))),
      NodePattern.N.inFormSequence(1, "Public", "private", "Partnerships?")
        .withNeighbor(-1, NodePattern.N.markAs("Start"))
        .withNeighbor(1, NodePattern.N.markAs("End")),
      noun.markAs("Middle")
        .andOr(
            NodePattern.N.withDependent("appos",
                noun
                    .directlyAfterHead()
                    .markAs("End")
                    .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
                    .noDependents("flat"))
                .and(withDependentsDetCaseAmod)
                .noDependents("conj")
                // A conglomerate of cases that should not be treated as compound
                .andNot(NodePattern.or(
                  NodePattern.N.lemma("(Kilo)?(gramm|meter)|Liter|Tonne|Zoll|(Zenti|Quadrat)?meter|Meile|Prozent|Paar"),
                  SemanticRules.timeUnit,
                  SemanticRules.currencyName
                ))
                // Exception for `Stimmen Mehrheit`
                .andNot(NodePattern.or(
                  NodePattern.N.inFormSequence(0, "Stimmen", "(Mehr|Minder)heit"),
                  NodePattern.N.inFormSequence(0, "Knoten", ".*Geschwindigkeit")
                )),
            NodePattern.N.directlyBeforeHead()
            .withHead("compound", noun.markAs("End").and(withDependentsDetCaseAmod))
        )
        .withDependent("nummod", NodePattern.N.noDependents(NodePattern.N.afterHead().andNot(CommonPatterns.HYPHEN_LIKE_NODE))
          .markAs("Start"))
    );
  }

  /**
   * The matched node is the middle word. "Start" and "End" must have been marked by the pattern
   * that ran before this matcher.
   */
  private static NodeMatcher hyphenateThreeCompoundParts() {
    return (middleElement, match) -> {
      Node start = match.getMarkedNode("Start");
      Node end = match.getMarkedNode("End");
      String capitalizedEnd = StringTools.uppercaseFirstChar(end.form());

      if (middleElement.hasForm("Gänge") || middleElement.hasForm("Klassen")) {
        // Rule: for "Gänge" and "Klassen" the start node's form must be a plain integer. Otherwise
        // parseInt throws, and a null from spellOut throws here rather than yielding a bad
        // correction.
        String spelledNumber = Objects.requireNonNull(SpellingRules.spellOut(Integer.parseInt(start.form())));
        // "Gänge" gets two suggestions, the hyphenated one first and then the joined one. With a
        // spelled number "drei" and end "Menü" they are "Drei-Gänge-Menü" and "Dreigängemenü";
        // "Klassen" gets only the joined form.
        if (middleElement.hasForm("Gänge")) {
          String replacement = StringTools.uppercaseFirstChar(spelledNumber) + "-" + middleElement.form() + "-" + end.form();
          match = match.withCorrector(NodeCorrector.replaceNodes(start, end, replacement));
        }
        return match.withCorrector(numberToWordAndJoinNodes(middleElement, start, end, spelledNumber));
      }

      String middleForm = middleElement.tree().treeSupport()
        .synthesize(middleElement.form(),
          middleElement.lemmaReadings().stream().findFirst().orElse(middleElement.form()),
          "SUB.*", "SUB:NOM:PLU.*")
        .stream().findFirst().orElse(null);
      // Synthesized plurals that would give a wrong compound part are dropped here, and the
      // surface form is kept; a null synthesis does the same. For "Erste Hilfe Kurs" the middle
      // stays "Hilfe", not "Hilfen", which gives "Erste-Hilfe-Kurs".
      if (middleForm == null || middleForm.matches("[Oo]rte|Prozente|Privaten|Kilos|[Gg]os|Hilfen")) {
        middleForm = middleElement.form();
      }
      // "€" is spelled out as "Euro". "%" yields two suggestions, one keeping the sign and one
      // spelled out; every other middle yields one.
      List<String> middleElements = middleElement.hasForm("€")
          ? List.of("Euro")
          : middleElement.hasForm("%")
          ? List.of("%", "Prozent")
          : List.of(StringTools.uppercaseFirstChar(middleForm));
      // Each middle variant adds its own corrector over the same start..end span, so "%" produces
      // both "5-%-Rabatt" and "5-Prozent-Rabatt".
      for (String middle: middleElements) {
        String modifiedForm = constructModifiedForm(start, middle, capitalizedEnd);
        match = match.withCorrectors(List.of(NodeCorrector.replaceNodes(start, end, modifiedForm)));
      }

      return match;
    };
  }

  /**
   * Joins the three parts into one lowercase-tailed word, for example "Drei" + "gänge" + "menü" =
   * "Dreigängemenü".
   */
  private static NodeCorrector numberToWordAndJoinNodes(Node middleElement, Node start, Node end, String spelledNumber) {
    return NodeCorrector.replaceNodes(start, end,
      StringTools.uppercaseFirstChar(spelledNumber) + middleElement.lowForm() + end.lowForm());
  }

  /**
   * Platform names are only hyphenated when they take a determiner, case, adjective or number and
   * a noun follows directly. For example, "ein YouTube Video" gives "YouTube-Video".
   */
  private static NodePattern twoWordCompoundNounWithHyphenBothCapitalized() {
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("Netflix|Insta(gram)?|Threads|Spotify|Twitter|WhatsApp|Facebook|YouTube|TikTok|Snapchat|Twitch|Vimeo|SoundCloud|Pinterest|Reddit|Clubhouse|Telegram|Discord|BeReal|Tumblr"),
        NodePattern.N.formCaseSensitive("X").directlyBefore(
          NodePattern.or(
            NodePattern.N.lemma("Kanal|Konto|Video|Story|Beitrag|Umfrage|Bild|Foto|.*Nachricht|Kommentar"),
            NodePattern.N.form("Stories|Posts?")
          )))
      .andOr(
        withDependentsDetCaseAmod,
        NodePattern.N.withDependent("nummod")
      ).withDependent(
        "flat|appos",
        noun.directlyAfterHead()
      ),
      nonstopFlugOrKino,
      rabattCode,
      masterBachelorCompound,
      NodePattern.N.form("[0-9]+(er|s?tel)").directlyBeforeHead()
        .withHead("nummod|amod", noun.noForm("Jahren?"))
    ).and((node, match) -> {
        // Both parts are capitalized, so "nonstop Flug" becomes "Nonstop-Flug" and "Rabatt Code"
        // becomes "Rabatt-Code". Digit forms such as "3er Pack" become "3er-Pack".
        String replacement = StringTools.uppercaseFirstChar(node.form() + "-" + StringTools.uppercaseFirstChar(node.neighbor(1).form()));
        return match.withCorrector(
          NodeCorrector.replaceNodes(node, node.neighbor(1), replacement));
        }
      );
  }
  private static final Set<String> lowerCaseMiddleCompoundParts = Set.of(
    "ml", "l", "g", "kg", "m", "t", "how", "hoc", "off", "per", "private", "up", "on", "go", "out", "down", "of", "in",
    "it", "together", "have", "over", "even", "by", "away", "back"
  );

  private static String constructModifiedForm(Node start, String middleForm, String capitalizedEnd) {
    String capitalizedStart = StringTools.uppercaseFirstChar(start.form());
    // The set lookup is case-insensitive, and listed unit abbreviations and English particles stay
    // lowercase inside the compound. For example, start "on", middle "Off" and end "Schalter" give
    // "On-off-Schalter", and "5", "l", "Flasche" give "5-l-Flasche".
    String middle = lowerCaseMiddleCompoundParts.contains(middleForm.toLowerCase(Locale.ROOT))
      ? StringTools.lowercaseFirstChar(middleForm)
      : StringTools.uppercaseFirstChar(middleForm);
    return capitalizedStart + "-" + middle + "-" + capitalizedEnd;
  }

  private static NodePattern imVorhinein() {
    // The anchor is "vor"/"nach", and "im" is left untouched. Only the anchor and "hinein" are
    // merged, so "im vor hinein" becomes "im Vorhinein".
    return NodePattern.N.inFormSequence(1, "im", "vor|nach", "hinein")
      .message("Schreiben Sie die Substantive „Vorhinein“ und „Nachhinein“ zusammen")
      .and(
        (node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1),
          StringTools.uppercaseFirstChar(node.form()) + "hinein")));
  }

  private static NodePattern pronomenSeparation() {
    // This joins the preceding article with the anchor in lowercase, so "der selben" becomes
    // "derselben".
    NodePattern concatDerSelbe = NodePattern.N.correct(
      NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(),
        m -> List.of(
          m.anchor().neighbor(-1).lowForm() + m.anchor().lowForm()
        )));
    String selbFlexion = "selb(en)?";
    return NodePattern
      .or(NodePattern.N.form("selben?").directlyAfter(NodePattern.N.lemma("der")).and(concatDerSelbe)
        .andOptionally(
          NodePattern.or(
            NodePattern.N.withHead(NodePattern.N.noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|det"))
              .correct(NodeCorrector.regexReplace(selbFlexion, "Gleich$1")),
            NodePattern.N.noHeadRelation("conj").noDependents("det").correct(NodeCorrector.regexReplace(selbFlexion, "gleich$1"))
          )
        )
        .message("Meinen Sie das Demonstrativpronomen „derselbe“ oder das Adjektiv „gleich“?"),
        NodePattern.N.form("([smd]ein|ihr)es|(unsere?|unsere)s")
          .withHead("det:poss", NodePattern.N.form("gleichen")).directlyBeforeHead()
          .message("Dieses Pronomen wird zusammengeschrieben")
          .and(joinWithNextNode())
      );
  }

  private static NodePattern dankeSchoen() {
    Function<NodeMatch, List<String>> compound = m -> List.of(
      StringTools.uppercaseFirstChar(m.anchor().form() + "schön")
    );
    return NodePattern.or(
      NodePattern.N.form("danke|bitte")
        .withDependent("advmod", NodePattern.N.form("schön").directlyAfterHead())
        .and(
          CommonPatterns.possiblyConj(withDependentsDetCaseAmod)
        ).andOr(
          NodePattern.N.form("danke").message("Das Nomen „Dankeschön“ wird zusammengeschrieben"),
          NodePattern.N.message("Das Nomen „Bitteschön“ wird zusammengeschrieben")
        ).andOr(
          NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)
            .directlyBefore(NodePattern.N.directlyBefore(GermanTreePatterns.closingQuotation))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(2), compound)),
          NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), compound))
        ),
      NodePattern.N.form("Danke(schön|sehr)").andNot(withDependentsDetCaseAmod).noHeadRelation("conj").andNot(GermanTreePatterns.headInQuotes)
        .message("Bei der Danksagung schreiben Sie beide Wörter getrennt")
        .correct(NodeCorrector.regexReplace("(.+)(schön|sehr)", "$1 $2"))
    );
  }
}
