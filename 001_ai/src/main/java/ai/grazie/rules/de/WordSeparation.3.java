package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

class WordSeparation {
  static final NodePattern zu = N.form("zu");
  /**
   * The optional leading „zu“ lets lemmas like „zukommen“ match as well as „kommen“.
   */
  static final NodePattern verbsWithPrefixZurecht = N.lemma("(zu)?(kommen|biegen|finden|legen|machen|schneiden|weisen|sitzen|schieben|rücken|richten)");

  /**
   * Excludes the adverb „zu“ (advmod), as in „zu groß“, so only the infinitive particle is
   * considered.
   */
  static final NodePattern zuNotAdvmod = N.form("zu").noHeadRelation("advmod");

  /**
   * A person, a reflexive pronoun or a proper name as object points to the literal reading, as in
   * „jemanden wach halten“.
   */
  private static final NodePattern withAnimateOrReflOrName = N.withDependent("obj", NodePattern.or(N.pos("(PRO:REF|EIG).*"), SemanticRules.animate));
  /**
   * A time-of-day or time-unit complement also points to the literal reading.
   */
  private static final NodePattern withPartsOfDayOrTime =
    N.withDependent("obl", N.lemma(SemanticRules.timeUnit + "|((nach|vor)?mittag|abend|nacht|morgen)"));
  static final NodePattern einanderGegenseitig = N.form("einander|gegenseitig");

  /**
   * Adjective plus verb pairs that are written as one word in figurative use. Each branch marks
   * the verb as „Verb“ so that the joining step and the message can find it. A match is rejected
   * when the verb hangs off a nominal subject.
   */
  private static NodePattern verbsInFigurativeMeaning() {
    NodePattern personalPronInDative = N.pos("PRO:PER:DAT.*");
    NodePattern noIobj = N.noDependents("i?obj");
    // Degree words like „zu“, „allzu“ or „viel zu“ in front of the adjective block the joined
    // spelling.
    NodePattern withDependentsZu = N.withDependent("advmod", NodePattern.or(N.inFormSequence(0, new String[]{"viel", "zu"}), N.form("(all)?zu")));

    return NodePattern.or(
      // wachhalten
      N.form("wach")
        .withHead(N.lemma("halten").markAs("Verb").andNot(withAnimateOrReflOrName).andNot(withPartsOfDayOrTime)),
      // nahe treten/stehen/gehen/bringen Personen
      N.form("nahe")
        .withHead(N.lemma("treten|stehen|gehen|bringen").markAs("Verb")
          .withDependent("i?obj", NodePattern.or(SemanticRules.animate, N.form("Bantu"), N.pos("PRO:(POS|PER).*"), N.pos("EIG.*"), einanderGegenseitig)))
        .andNot(withDependentsZu),
      // schiefgehen, schieflaufen, schieflachen, schiefliegen
      N.form("schief").withHead(N.lemma("(gehen|laufen)|lachen|liegen").markAs("Verb")).and(N.noDependents("advmod")),
      // schwerfallen, schwertun
      N.form("schwer").withHead(N.lemma("fallen|tun").markAs("Verb")
        .andOr(N.withDependent("i?obj", NodePattern.or(SemanticRules.animate, personalPronInDative, N.pos("PRO:REF.*"))), noIobj)
        .noDependents("obl", N.withDependent("case", N.form("vo[nm]|aus|nach"))))
        .andNot(withDependentsZu),
      // klarmachen
      N.form("klar").withHead(N.lemma("machen").markAs("Verb")
        .andOr(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Schiff|Leine")),
          N.withDependent("i?obj", NodePattern.or(personalPronInDative, SemanticRules.animate, N.pos("(ART:DEF|PRO:PER):AKK.*"))),
          noIobj))
        .noDependents("nsubj"),
      // kaltstellen, kaltlassen
      N.form("kalt").withHead(N.lemma("stellen|lassen").markAs("Verb")
        .andOr(N.withDependent("obj", NodePattern.or(N.pos(".*AKK.*").and(SemanticRules.animate), N.pos("PRO:PER:AKK.*")))
            .andNot(N.withHead(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andNot(SemanticRules.animate)))
            .andNot(CommonPatterns.possiblyConj(N.withHead(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.not(SemanticRules.animate))))),
          N.withDependent("obj", NodePattern.or(N.pos("PRO:REF:AKK.*"), N.lemma("Konkurrenz"))),
          N.withDependent("advmod", einanderGegenseitig))),
        N.form("gut").andOr(
            N.withHead(N.lemma("hei(ss|ß)en").markAs("Verb")).withHead(N.withDependent("obj", NodePattern.or(N.pos(".*AKK.*"), N.form("etwas")))),
            N.withHead(
                N.lemma("schreiben|haben").markAs("Verb")
                    .withDependent("i?obj|obl", NodePattern.or(
                        N.lemma("(.*)(Betrag|Konto|Provision|Gebühr|Summe|Geld|Kosten|Punkt|Goal|Guthaben|Bonus|" +
                          "Rabatt|Zins|Zahlung|Ver(gütung|mögen)|Entschädigung|Prämie|Rechnung|Gewinn|Zuschuss|" +
                          "Erstattung|Gut(schrift|haben)|Kredit|Rückstand|Mittel|Dividende|Überweisung|(Gegen)?wert|" +
                          "(Geld)?menge|Nachlass|Bestand|Kaution)|[$£€¥₽]"),
                        N.pos("PRO:REF.*").noDependents("case"),
                        N.form("Touchdowns?"),
                        SemanticRules.currencyName))),
                N.withHead(
                    N.lemma("sagen").markAs("Verb")
                        .withDependent("obl", N.withDependent("case", N.form("für")))),
                N.withHead(
                    N.lemma("sprechen").markAs("Verb")
                        .and(CommonPatterns.possiblyConj(N.withDependent("i?obj", NodePattern.or(N.pos(".*DAT.*"), einanderGegenseitig))))
                        .andNot(CommonPatterns.possiblyConj(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.label("LANGUAGE")))))),
        // glattgehen, glattlaufen, glattstellen, die Rechnung glattmachen
        N.form("glatt")
          .withHead(NodePattern.or(N.lemma("(gehen|laufen)|stellen"),
                                   N.lemma("machen").withDependent("obj", N.lemma("Rechnung|(Geld)?schuld")))
            .markAs("Verb"))
      )
      // join with the verb, also across an infinitive "zu"
      .andOr(
        N.directlyBefore(N.form("zu")).withNeighbor(2, N.alreadyMarkedAs("Verb")).and(joinThreeNodes()),
        N.directlyBeforeHead().andOr(
          N.directlyAfter(N.form("für")).directlyBefore(N.form("hei(ss|ß)en")).and((node, match) -> {
            // The replaced range starts at the preceding „für“, but the replacement holds only
            // this word and the verb, so „für gut heißen“ becomes „gutheißen“ and „für“ is
            // dropped.
            String replacement = node.form() + node.neighbor(1).form();
            return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1), replacement));
          }),
          joinWithNextNode()))
      .andNot(N.withHead(N.withHeadRelation("nsubj")))
      .message("In übertragener Bedeutung schreiben Sie „$_$Verb“ zusammen");
  }

  /**
   * In the first branch, an adverbial „zurecht“ is corrected to „zu Recht“. In the second,
   * „zurecht“ or „zu recht“ goes with a verb from verbsWithPrefixZurecht. „Start“ and „End“ mark
   * the span for the optional „zu Recht“ rewrite, which is skipped for „mit … kommen“.
   */
  private static NodePattern verbsWithZurecht() {
    NodePattern beforeZu = N.directlyBefore(N.form("zu"));
    NodePattern zurecht = N.form("zurecht");
    return NodePattern.or(
      zurecht.withHeadRelation("advmod")
        .message("Meinten Sie „zu Recht“ (im Sinne von „berechtigterweise“)?")
        .correct(NodeCorrector.replace("zu Recht")),
      NodePattern.or(
        zurecht.withHeadRelation("compound:prt|mark").markAs("Start")
          .andOr(N.directlyBeforeHead().and(joinWithNextNode()), beforeZu.and(joinThreeNodes())),
        N.formCaseSensitive("recht").directlyAfter(zu.markAs("Start"))
          .andOr(N.directlyBeforeHead().and(NodePattern.markedNodeMatches("Start", joinThreeNodes())),
                 NodePattern.markedNodeMatches("Start", joinWithNextNode()).correct(NodeCorrector.replace("Recht")))
          )
        .withHead(verbsWithPrefixZurecht.markAs("End"))
        .message("Meinten Sie das Verbpräfix „zurecht“ oder „zu Recht“ (im Sinne von „berechtigterweise“)?")
        .andOptionally(NodePattern.or(N.directlyBeforeHead(), beforeZu)
          .andNot(N.withHead(N.lemma("kommen").withDependent("obl", N.withDependent("case", N.form("mit")))))
          .and((node, match) -> {
            Node start = match.getMarkedNode("Start");
            Node end = match.getMarkedNode("End");
            // The verb part of the suggestion depends on how the infinitive „zu“ is written. If
            // the next token starts with „zu“ and is longer, the first two characters of the verb
            // form are split off, so „zulegen“ becomes „zu legen“. A separate „zu“ is put back
            // before the verb, and otherwise the verb is kept as it is.
            String verb = node.neighbor(1).hasForm("zu.+") ? "zu " + end.form().substring("zu".length()) :
                          node.neighbor(1).hasForm("zu") ? "zu " + end.form() : end.form();

            // Replaces everything from „zurecht“ or „zu“ through the verb, so „zurecht zu legen“
            // becomes „zu Recht zu legen“.
            return match.withCorrector(NodeCorrector.replaceNodes(start, end, "zu Recht " + verb));
          }))
      );
  }

  /**
   * Handles two cases. One is „zu“ directly before a verb starting with „zu“ („zu zuhören“). The
   * other is a separable prefix, „zu“ and an infinitive written as three words. „sein“ is only
   * accepted in „los zu sein“.
   */
  private static NodePattern infinitiveWithPrefixBeforeZu(NodePattern separablePrefix) {
    return zuNotAdvmod
      .andOr(
        // "zu" before a verb that starts with "zu", e.g. "zu zuhören"
        N.directlyBefore(N.lemma("zu((arbeit|bau|bei(ß|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|diktier|dreh|" +
            "drück|eign|erkenn|fall|fax|flieg|flie(ß|ss)|frier|füg|führ|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif|" +
            "hak|halt|häng|hau|heil|jauchz|kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg|lach|lad|lang|lass|lauf|leg|leit|löt|" +
            "mach|mess|misch|mut|näh|nehm|neig|ordn|pack|park|pfropf|prost|rat|raun|rechn|red|reich|reit|richt|roll|ruf|" +
            "rüst|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp|schneid|" +
            "schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|" +
            "stimm|stopf|sto(ß|ss)|streb|ström|stürz|text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)en|zurren|(sich|flüst)ern)"))
          .and(joinWithNextNode()),

        // prefix, "zu" and infinitive written apart, e.g. "an zu hören"
        N.directlyBefore(N.pos("VER:INF:.*").andNot(N.form("sein").andNot(N.inFormSequence(2, new String[]{"los", "zu", ".*"}))).markAs("Verb"))
          .directlyAfter(NodePattern.or(N.withHead(N.alreadyMarkedAs("Verb")), N.inFormSequence(0, new String[]{"hinweg", "zu", "kommen"}))
            .andOr(separablePrefix, N.form("zu"), N.inFormSequence(0, new String[]{"sicher", "zu", "gehen"})).markAs("Prefix"))
          .and((zu, match) -> {
            Node prefix = match.getMarkedNode("Prefix");
            Node verb = match.getMarkedNode("Verb");
            // The prefix is lowercased unless it is the first token, so capitalization at sentence
            // start survives. For example, „An zu hören“ becomes „Anzuhören“.
            String concat = (!CommonPatterns.firstToken.matches(prefix) ? prefix.lowForm() : prefix.form()) + "zu" + verb.lowForm();
            // The raw offsets cover the prefix, „zu“ and the verb, including the spaces between
            // them.
            return match.withCorrector(NodeCorrector.rawReplace(prefix.startOffset(), verb.endOffset(), concat));
          })
      )
      .message("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
  }

  /**
   * The second branch splits an unknown one-word form, so „darumherumgehen“ becomes „darum
   * herumgehen“.
   */
  private static NodePattern verbsWithDrumHerum() {
    return NodePattern.or(N.form("da?rumherum")
        .directlyBefore(N.pos("VER:(INF|PA2):(SFT|NON)").noLemma("sein|entstehen"))
        .and((node, match) -> {
          // The joined form is only offered if the tagger reads „herum“ plus the next word as a
          // verb. For example, „gehen“ gives „herumgehen“.
          String concat = "herum" + node.neighbor(1).form();
          if (node.tree().treeSupport().tagToken(concat).hasPos("VER.*")) {
            // Keeps whichever spelling, „darum“ or „drum“, the source token used.
            String adv = node.hasForm("darum.+") ? "darum" : "drum";
            return match.withCorrector(NodeCorrector.replace(node.neighbor(1), adv + " herum" + node.neighbor(1).form())
              .join(NodeCorrector.removeNode(node)));
          } else {
            // Without a verb reading of the joined form, this returns null instead of a corrected
            // match.
            return null;
          }
        }),
      N.form("da?rumherum.+").noPos().correct(NodeCorrector.regexReplace("d(a)?rum(.*)", "d$1rum $2"))
    )
      .andNot(withDependentsDetCaseAmod)
      .andNot(N.withHeadRelation("advmod").afterHead())
      .message("„D(a)rum“ wird getrennt geschrieben, „herum“ ist ein Verbpräfix");
  }

  static final NodePattern mass = N.form("ma(ß|ss)");
  /**
   * The optional „d“ covers both „halten“ and the participle „haltend“.
   */
  static final NodePattern halten = N.lemma("haltend?");
  static final NodePattern wordsStartingWithMass = NodePattern.or(N.lemma("regeln|schneidern"),
                                                                N.lemma("ge(schneidert|recht|fertigt|arbeitet|bend)"),
                                                                N.form("geblich"));

  private static NodePattern wordsStartingWithMass() {
    return NodePattern.or(
        // "maß geschneidert" -> "maßgeschneidert"
        mass.directlyBefore(wordsStartingWithMass.message("Das Wort „maß$_“ wird zusammengeschrieben"))
          .noDependents(withDependentsDetCaseAmod),
        // "maß haltend" -> "maßhaltend"
        N.formCaseSensitive("ma(ß|ss)").directlyBefore(halten.message("Die empfohlene Schreibung ist „maß$_“"))
    )
      .and(joinWithNextNodeBothLowForm());
  }

  private static final NodePattern rabattCode = N.inFormSequence(0, new String[]{"Rabatt", "Codes?"});
  private static final NodePattern nonstopFlugOrKino = N.inFormSequence(0, new String[]{"nonstop", "(Fl(ug(e?s)?|ügen?)|Kinos?)"});

  /**
   * Only dependents before the head count, and a pure modal adverb does not, so such a word alone
   * does not mark a noun phrase.
   */
  static final NodePattern withDependentsDetCaseAmod = N.withDependent("det(:poss)?|case|amod", N.beforeHead().andNot(N.onlyPos("ADV:MOD")));

  static final NodePattern compoundNounWithInFrage = N.inFormSequence(2, new String[]{"in", "frage", "stehen|kommen|stellen|stellung(en)?"})
    .and(withDependentsDetCaseAmod).noDependents("obj");

  static final NodePattern noun = N.pos("SUB.*");
  /**
   * Joins a MISC-labelled noun or capitalized word with a following „Master“ or „Bachelor“ form
   * that is also labelled MISC.
   */
  private static final NodePattern masterBachelorCompound =
    N.label("MISC")
      .andOr(noun, CommonPatterns.upperCase)
      .directlyBefore(N.form("(Master|Bachelor)(s|studi(ums?|engang(e?s)?)|(abschluss|zeugnis)(es)?)?").label("MISC"))
      .andOr(N.directlyBeforeHead(), N.withNeighbor(1, N.directlyAfterHead()));

  private static final NodePattern englishWordsInSequence = GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord);

  private static final NodeMatcher hyphenateNeighbors = (node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));
}
