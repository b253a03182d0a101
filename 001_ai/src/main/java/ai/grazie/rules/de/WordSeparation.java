package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class WordSeparation {
  /**
   * Parts that follow "Maß" in a compound. "geblich" is matched by surface form and the rest by
   * lemma.
   */
  static final NodePattern wordsStartingWithMass = NodePattern.or(NodePattern.N.lemma("regeln|schneidern"),
                                                                  NodePattern.N.lemma("ge(schneidert|recht|fertigt|arbeitet|bend)"),
                                                                  NodePattern.N.form("geblich"));

  /**
   * The middle entry accepts "nas", "nase" and "nasen".
   */
  static final NodePattern alleNaselang = NodePattern.N.inFormSequence(1, new String[]{"alle", "nas(en?)?", "lang"});

  static final String JOIN_WORDS_MSG = "Sollten diese Wörter zusammengeschrieben werden?";
  private static final String HYPHEN_CAPITALIZE_MSG = "Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_VERBS_MSG = "Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen";
  private static final String HYPHEN_SHORTED_NOUNS_MSG = "Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_ADJ_MSG = "Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen";
  private static final String HYPHEN_MSG = "Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen";
  private static final String ADV_SPELLED_TOGETHER_MSG = "Dieses Adverb wird zusammengeschrieben";
  private static final String ADJ_SPELLED_TOGETHER_MSG = "Dieses Adjektiv wird zusammengeschrieben";
  private static final String MISSING_HYPHEN_MSG = "Fehlt ein Bindestrich?";
  private static final String WORD_IS_COMPOUND_MSG = "Dieses Wort wird zusammengeschrieben";

  public static final String INFINITIVE_WITH_ZU_MSG = "Trennbare Verben werden in Infinitivsätzen zusammengeschrieben";

  /**
   * These lemmas count as zu-infinitive heads only when their xcomp has a dependent placed before
   * it. An xcomp with the form "kennen" or "spielen" never counts.
   */
  private static final NodePattern zuOnlyWithComplexInfinitives = N.lemma("helfen|lehren|lernen");
  /**
   * Heads that take a zu-infinitive: verbs that Case marks for "zuInf", "haben" with objects such
   * as "Lust" or "Zeit", and listed adjectives used with a copula.
   */
  private static final NodePattern verbZuInf = NodePattern.or(
    Case.mayHaveArg("zuInf").andNot(zuOnlyWithComplexInfinitives),
    zuOnlyWithComplexInfinitives
      .withDependent("xcomp", N.withDependent(".*", N.beforeHead()).noForm("kennen|spielen")),
    N.lemma("haben").withDependent("obj", N.form("absicht|angst|lust|problem|spaß|zeit")),
    N.form("bereit|entschlossen|erlaubt|erstaunt|falsch|gesund|gewohnt|gut|leicht|richtig|(ü|ue)berzeugt|verboten|wichtig|freude").withDependent("cop")
  );

  static final NodePattern zu = N.form("zu");
  /**
   * A node with "es" as an expl or nsubj dependent.
   */
  static final NodePattern withDependentEs = N.withDependent("expl|nsubj", N.form("es"));
  static final NodePattern csubjWithDependentEs = N.withHead("csubj", withDependentEs);
  /**
   * A subject clause without "es" counts only under a predicative adjective, and only if the
   * clause is followed by punctuation or by nothing.
   */
  static final NodePattern csubjWithMissingDependentEs = N.withHead("csubj", not(withDependentEs).pos("ADJ:PRD:GRU"))
    .andOr(N.withNextSibling(NodePattern.PUNCT), not(N.withNextSibling(NodePattern.N)));
  /**
   * Head of an infinitive phrase whose separable verb belongs written together with "zu".
   * Participles, words already directly after a standalone "zu", forms with "zu" inside and
   * anything in quotes never match. The head must also sit, possibly through conj or cop links,
   * under a construction that takes a zu-infinitive, with no aux dependent after it.
   */
  static final NodePattern infinitiveWithZuPhraseHead = NodePattern.or(
    N.pos("VER:INF.*").noPos("VER:PA2.*"),
    N.noPos().form(".+en").withHeadRelation("xcomp")
      .noForm("zuteil.+|.+zu.+")
      .and(CommonPatterns.lastWord)
  )
    .noDependents("nsubj.*|flat|cop|aux")
    .andNot(N.directlyAfter(zu))
    .noDependents("conj", N.withDependent("aux", N.directlyAfter(zu)))
    .andNot(CommonPatterns.insideQuotes)
    .andOr(csubjWithDependentEs,
           csubjWithMissingDependentEs,
           NodePattern.not(N.withHeadRelation("csubj")))
    .andOr(
      N.withHead("conj", N.noDependents("nsubj.*|cop")
        .andNot(N.withHead(N.withDependent("aux", N.pos("VER:MOD.*"))))),
      NodePattern.not(N.withHeadRelation("conj"))
    ).and(
      CommonPatterns.skipUp("conj|cop", NodePattern.or(
        N.inFormSequence(1, new String[]{"teuer", "zustehen"}).withHead(N.lemma("kommen")),
        N.withHeadRelation("nsubj").withDependent("det", N.form("das").directlyBeforeHead()).withHead(withDependentEs),
        N.withHead("xcomp|acl|csubj", NodePattern.or(
          verbZuInf,
          N.pos("ADJ:PRD:GRU").withDependent("cop"),
          ROOT.lemma("sein").onlyPos("VER.*").and(withDependentEs))).afterHead(),
        N.withHead("mark", N.withHeadRelation("xcomp").pos("PA2.*")).directlyAfterHead(),
        csubjWithDependentEs,
        N.withDependent("mark|case", N.form("um|ohne|au(ß|ss)er|(an)?statt"))
          .andOr(N.withHeadRelation("advcl"),
                 N.withHeadRelation("obl").withDependent("ob[jl]|iobj", N.beforeHead()))
          .andNot(N.withHead(N.pos("VER:MOD.*"))),
        N.withDependent("mark", N.form("als"))
          .withHead("advcl", NodePattern.or(
            CommonPatterns.lowercasedHasPos(".*KOM.*"),
            N.lemma("machern|tun").withDependent("obj", N.form("nichts"))
          )))
        .noDependents("aux.*", N.afterHead()))
    );

  private static final NodePattern drauflosVerb = N.lemma("reden|gehen|arbeiten|fabulieren|feuern|schwatzen|fahren|reiten|schie(ß|ss)en|rennen|schwimmen|schimpfen|laufen|schlagen|bauen|führen|sprechen|hämmern|watscheln|wirtschaften|raten|starten|klicken|posten|schreiben|malen|plappern");

  static final NodePattern grobVorstellung = GermanTreePatterns.lemmaAfterForm("Vorstellung", "grob");

  /**
   * Group for splicing into regexes; "wo(hin|her)?" covers "wo", "wohin" and "woher".
   */
  static final String questionWords = "(wer|wen|wem|wann|wie|wo(hin|her)?|welch)";
  /**
   * The optional "zu" lets lemmas like "zukommen" match as well as "kommen".
   */
  static final NodePattern verbsWithPrefixZurecht =
    N.lemma("(zu)?(kommen|biegen|finden|legen|machen|schneiden|weisen|sitzen|schieben|rücken|richten)");

  private static final NodePattern wordsMakeCompoundWithErsteHilfe =
    N.lemma("Kurs|(Ausbild|Schul|Ausrüst|Anleit)ung|Dienst|Station|Punkt|Ma(ss|ß)nahme|Leitfaden|Set|Kasten|Tasche|Koffer|Rucksack|Box|Pass|App");

  /**
   * The joined form "zuende" counts only as a copula predicate or as the head of a mark dependent.
   */
  static final NodePattern zuEnde = N.form("zuende")
    .andOr(N.withDependent("cop"), N.withHead("mark", N));

  /**
   * Case-sensitive, so only capitalised abbreviations match. "USB" and "USBs" match the first
   * branch, and "IoT" matches the second through its lowercase letter between capitals.
   */
  private static final NodePattern abbrAsPartOfCompound =
    N.formCaseSensitive("[A-ZÄÖÜ]{2,5}[a-zäöüß]*(s|[A-ZÄÖÜ])?|[A-ZÄÖÜ]{1,5}[a-zäöüß][A-ZÄÖÜ].*");

  /**
   * A match in any one of the alternatives reports the rule.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.WORD_SEPARATION",
                           "Getrennt- und Zusammenschreibung",
                           "Wortgruppen werden getrennt geschrieben, Zusammensetzungen werden zusammengeschrieben." +
                           " Trennbare Verben werden in Infinitivsätzen zusammengeschrieben.",
                           "https://dict.leo.org/grammatik/deutsch/Rechtschreibung/Regeln/Getrennt-zusammen",
                           or(
                             nounSeparation(),
                             compoundsContainAbbr(),
                             verbPrefixSeparation(),
                             adverbSeparation(),
                             adjectiveSeparation(),
                             soSeparation("bald"),
                             soSeparation("sehr"),
                             nachDemSeparation(),
                             soWeitSeparation(),
                             daMitSeparation(),
                             sowiesoSeparation(),
                             emailSeparation(),
                             miscSeparation(),
                             coordinatedCompoundPartsPattern(),
                             hyphenRequiringCompound(),
                             pronomenSeparation(),
                             numberSeparation(),
                             dankeSchoen(),
                             einEntwederOder(),
                             trotzAlledem(),
                             zumalSeparation(),
                             demZuFolge(),
                             colorBasedVerbsPattern(),
                             bescheidVerbs(),
                             imVorhinein(),
                             desWeiteren(),
                             vornHerein(),
                             infolgedessen(),
                             irgendCompound(),
                             jeUmSo(),
                             wieSoAdverb(),
                             vielMehr(),
                             lebenLang(),
                             ausAnderen(),
                             anhand(),
                             ebensoGenauso(),
                             colorCompounds(),
                             hinZu(),
                             amSonsten(),
                             englishElementCompoundNoun(),
                             jahreLang(),
                             wirGefuehl(),
                             wordsStartingWithMass(),
                             multiKulti(),
                             alleNaselang(),
                             compoundSplittingIntoPhrase(),
                             soLange(),
                             germanizedAnglicismsWithHyphenPattern(),
                             denWegLaufen(),
                             superGAU(),
                             topNoun(),
                             zurZeit(),
                             naja()
                           ),
                           new Example("Ein <b>Antigen Test</b>.", JOIN_WORDS_MSG, "Ein <b>Antigen-Test</b>.", "Ein <b>Antigentest</b>."),
                           new Example("Hier ein paar <b>vorher nachher Effekte</b>.", HYPHEN_CAPITALIZE_MSG, "Hier ein paar <b>Vorher-Nachher-Effekte</b>."),
                           new Example("Ein stilisierter Baum ziert die <b>2 Euro Münzen</b> Frankreichs.", HYPHEN_MSG, "Ein stilisierter Baum ziert die <b>2-Euro-Münzen</b> Frankreichs."),
                           new Example("<b>7 Liter-Motor</b>.", HYPHEN_MSG, "<b>7-Liter-Motor</b>.")
    );
  }

  /**
   * Matches the second word after its head, where that head has the first word as a case dependent
   * before it.
   */
  private static NodePattern secondPartInComplexPreposition(String first, String second) {
    return N.form(second).afterHead().withHead(N.withDependent("case", N.form(first).beforeHead()));
  }

  /**
   * Matches a child of the lemma as well as the word right before it.
   */
  private static NodePattern directlyBeforeOrWithHead(String lemma) {
    return NodePattern.or(N.withHead(N.lemma(lemma)), N.directlyBefore(N.lemma(lemma)));
  }

  static final NodePattern directlyAfterIntensifier =
    N.directlyAfter(N.form("ganz|so|zu|sehr|extrem|richtig|wirklich|echt|total|dementsprechend|äußerst|stark"));

  static final NodePattern inseparableVerbsWithUnter = NodePattern.or(
    N.lemma("scheiden|stützen|brechen|drücken|lassen|richten|suchen|schreiben|fertigen"),
    N.lemma("halten").withDependent("det:poss", N.lemma("sich"))
  );
  static final NodePattern inseparableVerbsWithWider = NodePattern.or(
    N.lemma("sprechen|rufen"), N.lemma("setzen").withDependent("det:poss", N.lemma("sich")));
  /**
   * "arme", "armen", "armt", "armst", "armte", "armtest", "armtet" and "armten" are matched by
   * form.
   */
  static final NodePattern inseparableVerbsWithUm =
    NodePattern.or(N.lemma("geben|kreisen|ringen"), N.form("arm(en?|s?t|te(st|t|n)?)"));
  static final NodePattern inseparableVerbsWithHinter = NodePattern.or(N.lemma("gehen|fragen"), N.form("gangen"));
  static final NodePattern inseparableVerbsWithDurch = NodePattern.or(
    N.lemma("leben|suchen|schauen"), N.form("quer(en?|s?t|te(st|t|n)?)"));

  /**
   * Regex source spliced into other patterns; it has no anchors of its own. "(ge)?hör" yields
   * "hören" and "gehören", and "schreib?" yields both "schreien" and "schreiben".
   */
  static final String zuVerb =
    "((arbeit|bau|bei(ß|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|diktier|dreh|drück|eign|erkenn|fall|fax|flieg|flie(ß|ss)|frier|füg|führ|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif|hak|halt|häng|hau|heil|jauchz|" +
    "kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg|lach|lad|lang|lass|lauf|leg|leit|löt|mach|mess|misch|mut|näh|nehm|neig|" +
    "ordn|pack|park|pfropf|prost|rat|raun|rechn|red|reich|reit|richt|roll|ruf|rüst|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp|schneid|schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|stimm|stopf|sto(ß|ss)|streb|ström|stürz|text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)" +
    "en|zurren|(sich|flüst)ern)";

  /**
   * Leaves out "zu" attached as advmod.
   */
  static final NodePattern zuNotAdvmod = N.form("zu").noHeadRelation("advmod");

  private static final String gehenOrLaufen = "(gehen|laufen)";

  /**
   * "geben" counts only with a reflexive object or an expl:pv dependent.
   */
  private static final NodePattern inseparableVerbsWithUeber = NodePattern.or(
    N.lemma("zeugen|blicken|leben|fallen|raschen|setzen|treiben|weisen|sehen|dehnen|lappen|lagern|kämmen|winden"),
    N.lemma("geben").andOr(N.withDependent("obj", N.pos("PRO:REF.*")), N.withDependent("expl:pv"))
  );

  private static final NodePattern ziehenTreten = N.lemma("ziehen|treten");

  /**
   * The leading ".*" lets compounds such as "Bundespolizei" match.
   */
  private static final NodePattern securityForces =
    N.lemma(".*(Poliz(ei|ist)|Beamte|Militär)|Sicherheits(dienst|kraft)|(Ordnungs|Kriminal)amt|(Euro|Inter)pol");
}
