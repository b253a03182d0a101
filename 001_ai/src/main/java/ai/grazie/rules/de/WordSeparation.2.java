package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

/**
 * German patterns for deciding whether words are written together or apart.
 */
class WordSeparation {
  /**
   * A degree word right before an adjective such as "fest", "tot" or "hoch" keeps it apart from
   * the verb. The adjective group in separablePrefix is excluded when this matches, e.g. "sehr
   * fest halten".
   */
  static final NodePattern directlyAfterIntensifier = NodePattern.N.directlyAfter(NodePattern.N.form(
    "ganz|so|zu|sehr|extrem|richtig|wirklich|echt|total|dementsprechend|äußerst|stark"
  ));

  /**
   * The inseparableVerbsWith* lists are used twice. They exclude the prefix from the separable
   * set, and in alwaysInseparableVerbs they flag a split spelling of the prefix and verb as an
   * error.
   */
  static final NodePattern inseparableVerbsWithUnter = NodePattern.or(NodePattern.N.lemma("scheiden|stützen|brechen|drücken|lassen|richten|suchen|schreiben|fertigen"), NodePattern.N.lemma("halten").withDependent("det:poss", NodePattern.N.lemma("sich")));
  static final NodePattern inseparableVerbsWithWider = NodePattern.or(NodePattern.N.lemma("sprechen|rufen"), NodePattern.N.lemma("setzen").withDependent("det:poss", NodePattern.N.lemma("sich")));
  /**
   * Besides lemmas, this also matches inflected forms of "armen" by surface form, so forms the
   * lemmatizer may not map are still caught.
   */
  static final NodePattern inseparableVerbsWithUm = NodePattern.or(NodePattern.N.lemma("geben|kreisen|ringen"), NodePattern.N.form("arm(en?|s?t|te(st|t|n)?)"));
  static final NodePattern inseparableVerbsWithHinter = NodePattern.or(NodePattern.N.lemma("gehen|fragen"), NodePattern.N.form("gangen"));
  static final NodePattern inseparableVerbsWithDurch = NodePattern.or(NodePattern.N.lemma("leben|suchen|schauen"), NodePattern.N.form("quer(en?|s?t|te(st|t|n)?)"));

  /**
   * Only "zu" outside an advmod relation can be a verb prefix here; adverbial "zu" is never joined
   * with the following verb.
   */
  static final NodePattern zuNotAdvmod = NodePattern.N.form("zu").noHeadRelation("advmod");

  /**
   * "ziehen" and "treten" with "über" count as both separable and inseparable. They are excluded
   * from the separable "über" case and handled in separableInseparablePrefix instead.
   */
  private static final NodePattern ziehenTreten = NodePattern.N.lemma("ziehen|treten");

  static final NodePattern fest = NodePattern.N.form("fest");
  /**
   * An "an"/"am" case dependent blocks "fest nehmen" from being joined when it appears on an obl
   * of the verb.
   */
  static final NodePattern withDependentAnAm = NodePattern.N.withDependent("case", NodePattern.N.form("a[nm]"));

  /**
   * Together with berg, this keeps "an", "ab" and "auf" after a bare "Berg" out of the separable
   * prefixes. A "Berg" carrying a determiner, case or amod dependent does not block them.
   */
  private static final NodePattern anAbAuf = NodePattern.N.form("a(n|b|uf)");
  private static final NodePattern berg = NodePattern.N.form("Berg");
  /**
   * Modal adverbs before the head are ignored, so only determiners, prepositions and adjectives
   * count as making the word a full noun phrase.
   */
  static final NodePattern withDependentsDetCaseAmod = NodePattern.N.withDependent("det(:poss)?|case|amod", NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD")));

  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  /**
   * An animate, reflexive or proper-name object indicates the "keep awake" sense of "wach halten",
   * which is split.
   */
  private static final NodePattern withAnimateOrReflOrName = NodePattern.N.withDependent("obj", NodePattern.or(NodePattern.N.pos("(PRO:REF|EIG).*"), SemanticRules.animate));
  /**
   * A time unit or part of the day as obl also selects the split "wach halten".
   */
  private static final NodePattern withPartsOfDayOrTime = NodePattern.N.withDependent("obl", NodePattern.N.lemma(SemanticRules.timeUnit + "|((nach|vor)?mittag|abend|nacht|morgen)"));

  /**
   * A security-force noun among the verb's arguments makes "fest nehmen" read as an arrest, which
   * is written together.
   */
  private static final NodePattern securityForces =
    NodePattern.N.lemma(".*(Poliz(ei|ist)|Beamte|Militär)|Sicherheits(dienst|kraft)|(Ordnungs|Kriminal)amt|(Euro|Inter)pol");

  /**
   * Builds the whole German rule as one alternation; each branch has its own message and
   * corrector. The whole result is skipped when the head is in quotes, unless the clause has only
   * quoted or punctuation dependents.
   */
  private static NodePattern verbPrefixSeparation() {
    // "zu" directly before a verb stem that could form a separable verb with it
    NodePattern zuPrefix = zuNotAdvmod.directlyBefore(NodePattern.N.lemma("((arbeit|bau|bei(ß|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|diktier|dreh|drück|eign|erkenn|fall|fax|flieg|flie(ß|ss)|frier|füg|führ|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif|hak|halt|häng|hau|heil|jauchz|kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg|lach|lad|lang|lass|lauf|leg|leit|löt|mach|mess|misch|mut|näh|nehm|neig|ordn|pack|park|pfropf|prost|rat|raun|rechn|red|reich|reit|richt|roll|ruf|rüst|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp|schneid|schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|stimm|stopf|sto(ß|ss)|streb|ström|stürz|text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)en|zurren|(sich|flüst)ern)")
        .noPos(".*ZUS"))
      .andNot(NodePattern.N.withHead("mark", NodePattern.or(NodePattern.N.withDependent("xcomp|dep"), NodePattern.N.withHeadRelation("conj"),
        NodePattern.N.withHead(NodePattern.N.withDependent("mark", NodePattern.N.form("zu"))),
        CommonPatterns.skipConjUp(NodePattern.N.withDependent("mark|case", NodePattern.N.form("ohne|um|als|für|statt"))),
        CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("csubj.*|ccomp|acl")),
        NodePattern.N.withDependent("advmod", NodePattern.N.form("da|hier")),
        NodePattern.N.noPos("PA2.*").withDependent("aux", NodePattern.N.lemma("haben")),
        NodePattern.N.withDependent("cop|aux(:pass)?", NodePattern.or(NodePattern.N.lemma("sein"), NodePattern.N.form("waer(en?|s?t)"))),
        NodePattern.N.withHeadRelation("xcomp").noDependents("aux").andNot(NodePattern.N.withHead(NodePattern.N.lemma("lassen"))),
        NodePattern.N.withHeadRelation("parataxis").withDependent("aux"),
        NodePattern.N.withHeadRelation("advcl").noDependents("nsubj"),
        NodePattern.N.lemma("schauen").withDependent("obj", NodePattern.not(NodePattern.N.pos(".*DAT.*"))))))
      .andNot(NodePattern.N.withHeadRelation("case").directlyBefore(NodePattern.N.lemma("gehen")))
      .andNot(NodePattern.N.inFormSequence(1, "wieder", "zu", "sehen"))
      .andNot(NodePattern.N.inFormSequence(2, "ab", "und", "zu"));

    // This is one regex alternation built from split literals; some breaks fall inside words. A
    // missing "|" at a break would fuse two verbs into one alternative.
    String verbsStartingWithHoch = "schalten|rechnen|stapeln|steigen|fahren|gehen|biegen|blicken|bringen|drehen|pusc?hen|gucken|halten|heben|kurbeln" +
      "|werfen|ziehen|bekommen|binden|dienen|fliegen|holen|hopsen|jagen|jubeln|kommen|kraxeln|lan" +
      "gen|leben|nehmen|peitschen|ragen|rappeln|päppeln|rei(ß|ss)en|schaukeln|scheuchen|schicken|" +
      "schieben|schnellen|schrauben|schrecken|sehen|senden|spielen|springen|stecken|stemmen" +
      "|tragen|treiben|wölben|wuchten|arbeiten|klettern|krempeln||schleppen|preisen|stehen|stelle" +
      "n|stilisieren|winden|wirbeln|bocken|branden|brechen|drücken|dürfen|hüpfen|kämmen|klappen|k" +
      "ochen|können|kriechen|kriegen|schauen|schichten|schie(ß|ss)en|schlagen|schleichen|schleude" +
      "rn|schürzen|schwingen|scrollen|sollen|spülen|streben|strecken|streifen|stülpen|türmen|lager" +
      "n|wischen|kämpfen|krabbeln|laden|laufen|pumpen|legen|rutschen|stechen|tragen";

    // "fern" with "bedienen" is never a separable prefix; it is listed under
    // alwaysInseparableVerbs instead.
    NodePattern bedienen = NodePattern.N.lemma("bedienen");

    NodePattern separablePrefix = NodePattern.or(NodePattern.N.form("a[nb]|abhanden|anheim|au[fs]|dar|ein(her)?|ent(gegen|zwei)|fehl|fort|her(an|aus|bei|ein|nieder|unter|um|über|vor)?|hin(ein|über|weg)|inne|nieder|umh(er|in)|unter|weg|wider|überhand")
      .andNot(anAbAuf.directlyAfter(berg.andNot(withDependentsDetCaseAmod)))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("sein")))
      .andNot(NodePattern.N.form("weg").withHead(NodePattern.N.lemma("beobachten")))
      .andNot(NodePattern.N.form("unter").withHead(inseparableVerbsWithUnter))
      .andNot(NodePattern.N.form("wider").withHead(inseparableVerbsWithWider))
      .andNot(NodePattern.N.form("her").directlyAfterHead().withHead("case", NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.form("von").beforeHead()))) // "von ihrer, ihrem, eurer, eurem Seite her"
      .noHeadRelation("nsubj(:pass)?"),
      NodePattern.N.form("(zu)?rück").noHeadRelation("mark").withHead(NodePattern.N.pos("(VER|PA2).*").noLemma("sein|wissen")
        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("Weg|Pfad|Strecke|Stra(ß|ss)e|Bahn|Bus|Zug"))),
      NodePattern.N.form("bei").withHead(NodePattern.N.lemma("behalten|bringen|geben|legen|pflichten|setzen|springen|steuern|tragen|treten|wohnen")),
      NodePattern.N.form("vorbei").andNot(NodePattern.N.withHead(NodePattern.N.lemma("abfälschen|einen|enttäuschen|führen|scheinen|sein|verlaufen|werden"))),
      NodePattern.N.form("aufrecht").withHead(NodePattern.N.lemma("erhalten")),
      NodePattern.N.form("daneben").withHead(NodePattern.N.lemma("benehmen").withDependent("expl:pv|obj", NodePattern.N.pos("PRO:REF.*"))),
      NodePattern.N.form("auseinander").withHead(NodePattern.N.noLemma("sein|folgen|ergeben|hervorgehen|zwingen")).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("weit"))),
      NodePattern.N.form("heilig").withHead(NodePattern.N.lemma("sprechen|halten")),
      NodePattern.N.form("hops").withHead(NodePattern.N.lemma("gehen|nehmen")),
      NodePattern.N.form("krank").withHead(NodePattern.N.lemma("schreiben|melden|feiern|lachen|schießen")),
      NodePattern.N.form("klein").withHead(NodePattern.N.lemma("reden|kriegen|bekommen")),
      NodePattern.N.form("kürzer").withHead(NodePattern.N.lemma("treten")),
      NodePattern.N.form("drauflos").withHead(drauflosVerb),
      NodePattern.N.form("durch").withHead(NodePattern.N.lemma("boxen|schauen|starten|kreuzen|steigen|stehen|spielen|sprechen|st(ö|oe)bern|se?uchen|graben|atmen|bei(ß|ss)en|beissen|bekommen|checken|denken|drehen|fahren|fallen|fegen|feiern|(gehen|laufen)|halten|impfen|jagen|kauen|kämpfen|kitzeln|klettern|lassen|wachsen|leben|machen|mischen|nehmen|nummerieren|n(ä|ae)ssen|pauken|planen|rauschen|rechnen|testen|tasten|v(ö|oe)geln|setzen|fluten|flie(ß|ss)en|bohren|winken|schleudern|sickern|w(ü|ue)hlen|leuchten|düsen|lesen|ziehen|probieren|blicken|ficken|greifen|schneiden|brechen|wechseln")),
      NodePattern.N.form("raus|rein|ru(nter|m)|rüber").directlyBefore(NodePattern.N.lemma("lassen")),
      NodePattern.N.form("rum").and(directlyBeforeOrWithHead("albern")),
      NodePattern.N.form("vor").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("außen|aussen"))).andNot(NodePattern.N.withHead(NodePattern.N.withDependent("aux", NodePattern.N.lemma("haben").beforeHead()))),
      NodePattern.N.form("los").andNot(NodePattern.N.withHead(NodePattern.N.lemma("sein"))).andNot(NodePattern.N.inFormSequence(0, "los", "geht", "'s")),
      NodePattern.N.form("leid").and(directlyBeforeOrWithHead("tun")),
      NodePattern.N.form("bereit").and(directlyBeforeOrWithHead("halten|li?egen|ste(h|ll)en")),
      NodePattern.or(fest.andOr(directlyBeforeOrWithHead("nageln|halten|stellen|legen|setzen"),
                    NodePattern.N.withHead(NodePattern.N.lemma("binden").andOr(NodePattern.N.withDependent("obj|nsubj:pass", NodePattern.or(NodePattern.N.pos("PRO:PER.*"), SemanticRules.animate, NodePattern.N.lemma("Haar")).andNot(NodePattern.N.lemma("Schleife|Band(age)?|Verband|Schnürsenkel|Seil|Leine|Schnur|.*Gummi"))), NodePattern.N.withDependent("obl", noun.withDependent("case", NodePattern.N.form("mit|a[nm]|unterm?"))))),
          NodePattern.N.withHead("compound:prt", NodePattern.or(NodePattern.N.lemma("drücken").withDependent("obj", NodePattern.not(SemanticRules.animate)), NodePattern.N.lemma("nehmen").andOr(NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", securityForces), NodePattern.N.withDependent("obj|nsubj:pass", SemanticRules.animate.andNot(SemanticRules.familyMembers).andNot(NodePattern.N.lemma("Leiter").withDependent("det(:poss)?", NodePattern.N.pos("ART:.*:FEM")))))
            .noDependents("obl", withDependentAnAm), NodePattern.N.lemma("stehen|gestanden").withDependent("expl|nsubj(:pass)?", NodePattern.N.form("d(ie|a)s|es"))))),
        NodePattern.N.form("sch(ö|oe)n").and(directlyBeforeOrWithHead("reden")),
        NodePattern.N.form("dicht").withHead(NodePattern.N.lemma("machen").noDependents("obj")),
        NodePattern.N.form("drüber").and(directlyBeforeOrWithHead("lesen|steigen|fahren|schauen|streuen").andNot(NodePattern.N.withNeighbor(1, NodePattern.N.form("gelesen")))),
        NodePattern.N.form("stark|irre?").and(directlyBeforeOrWithHead("machen")),
        NodePattern.N.form("sicher").and(directlyBeforeOrWithHead("stellen")),
        NodePattern.N.form("satt").and(directlyBeforeOrWithHead("haben")),
        NodePattern.N.form("statt").and(directlyBeforeOrWithHead("finden|geben|haben")),
        NodePattern.N.form("kaputt").and(directlyBeforeOrWithHead("lachen|freuen|reden|rei(ß|ss)en|trampeln|arbeiten|gehen|hauen|beißen|sparen|schneiden|schmei(ß|ss)en")),
        NodePattern.N.form("tot").and(directlyBeforeOrWithHead("lachen|weinen|reden|reiten|treten|trinken|trampeln|fallen|fahren|gehen|hetzen|kriegen|laufen|machen|beißen|schlagen")),
        NodePattern.N.form("hoch").and(directlyBeforeOrWithHead(verbsStartingWithHoch)).andNot(NodePattern.N.withHead("advmod", NodePattern.N.lemma("legen").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("(Mess)?Latte")))),
        NodePattern.N.form("zufrieden").and(directlyBeforeOrWithHead("lassen"))
      ).andNot(directlyAfterIntensifier),
      NodePattern.N.form("allein").directlyBefore(NodePattern.N.lemma("lassen").withHead(NodePattern.N.lemma("fühlen"))),
      NodePattern.N.form("stand").and(directlyBeforeOrWithHead("halten")),
      NodePattern.N.form("teil").and(directlyBeforeOrWithHead("haben")),
      NodePattern.N.form("fern").and(directlyBeforeOrWithHead("sehen|gucken|schauen|bleiben|trauen|sprechen|stehen|steuern|lenken|halten|heizen|kopieren|liegen|zünden")).andNot(NodePattern.N.withHead(bedienen)),
      NodePattern.N.form("preis").and(directlyBeforeOrWithHead("geben")),
      NodePattern.N.form("voraus").and(directlyBeforeOrWithHead("gehen")),
      NodePattern.N.form("vonstatten").and(directlyBeforeOrWithHead("gehen")),
      NodePattern.N.form("gegen").and(directlyBeforeOrWithHead("checken|prüfen")),
      NodePattern.N.form("gro(ß|ss)").and(directlyBeforeOrWithHead("tun|ziehen")),
      NodePattern.N.form("zusammen").withHead("advmod", NodePattern.N.lemma("schreiben").withDependent("nsubj(:pass)?", NodePattern.not(SemanticRules.animate))),
      NodePattern.N.form("um").withHeadRelation("compound:prt").andNot(NodePattern.N.withHead(inseparableVerbsWithUm)),
      NodePattern.N.form("voll").and(directlyBeforeOrWithHead("dröhnen")),
      NodePattern.N.form("hin").and(directlyBeforeOrWithHead("bringen|weisen|deuten|fahren")),
      NodePattern.N.form("hinunter").and(directlyBeforeOrWithHead("ziehen")),
      NodePattern.N.form("vorlieb|teil|vorweg").and(directlyBeforeOrWithHead("nehmen")),
      NodePattern.N.form("vorwärts").and(directlyBeforeOrWithHead("drängen")),
      NodePattern.N.form("wert").and(directlyBeforeOrWithHead("schätzen")),
      NodePattern.N.form("zuteil").and(directlyBeforeOrWithHead("werden")),
      NodePattern.N.form("zufrieden").andOr(directlyBeforeOrWithHead("lassen"), directlyBeforeOrWithHead("geben").and(NodePattern.N.withHead(NodePattern.N.withDependent("expl:pv")))),

      NodePattern.N.form("dazu").and(directlyBeforeOrWithHead("verdienen")),
      NodePattern.N.form("mit").and(directlyBeforeOrWithHead("arbeiten|bauen|bekommen|benutzen|bestimmen|bieten|bringen|denken|empfinden|erleben|essen|fahren|feiern|fiebern|finanzieren|fliegen|fühlen|führen|geben|gehen|helfen|hören|kommen|kriegen|kämpfen|laufen|leiden|lernen|machen|marschieren|nehmen|pfeifen|rauchen|rechnen|reden|regieren|reisen|rei(ß|ss)en|schicken|singen|spielen|sprechen|stimmen|teilen|tragen|tun|verdienen|vollziehen|wirken|wollen|ziehen|zählen|reden")),
      NodePattern.N.form("nach").and(directlyBeforeOrWithHead("vollziehen|holen|geben|fassen")),
      NodePattern.N.form("kurz").and(directlyBeforeOrWithHead("fassen")),
      NodePattern.N.form("hinter").and(directlyBeforeOrWithHead("bleiben|bringen|fangen|füllen|haken|kippen|laufen|mauern|schlucken|sinnen|treiben|schlingen|ziehen|her(rennen|werfen|tragen|rufen|schauen|gehen|fahren|kommen|laufen|hinken|jagen|blicken|kleckern|schicken|hecheln|schreien|telefonieren|spionieren)")).andNot(NodePattern.N.withHead(inseparableVerbsWithHinter)),
      NodePattern.N.form("hintereinander").and(directlyBeforeOrWithHead("(gehen|laufen)")),
      NodePattern.N.form("hinterher").and(directlyBeforeOrWithHead("blicken|fahren|gehen|hecheln|hinken|jagen|kleckern|kommen|laufen|rennen|rufen|schauen|schicken|schreien|spionieren|telefonieren|tragen|werfen")),
      NodePattern.N.form("drauf").and(directlyBeforeOrWithHead("gehen|gucken|halten|hauen|hämmern|klicken|knallen|kritzeln|legen|malen|packen|satteln|schauen|schlagen|schrauben|schreiben|springen|stehen|zahlen")),
      NodePattern.N.form("über").withHeadRelation("dep|compound:prt|fixed").directlyBefore(NodePattern.N.pos("VER.*").andNot(NodePattern.or(inseparableVerbsWithUeber, ziehenTreten)))
    )
      .andNot(NodePattern.N.inFormSequence(1, "verkehrt", "herum"))
      .andNot(NodePattern.N.inFormSequence(2, "nach", "wie", "vor"))
      .andNot(NodePattern.N.inFormSequence(2, "hin", "und", "her"))
      .andNot(secondPartInComplexPreposition("ins?", "hinein").andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("fressen"))))
      .andNot(secondPartInComplexPreposition("vo[nm]", "an|aus|auf"))
      .andNot(secondPartInComplexPreposition("vor", "her"))
      .andNot(secondPartInComplexPreposition("a[mn]", "vorbei"))
      .andNot(secondPartInComplexPreposition("aus", "heraus"))
      .andNot(secondPartInComplexPreposition("ums?", "her(um)?"))
      .andNot(secondPartInComplexPreposition("durch|(ü|ue)bers?", "hinweg"))
      .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE))
      .noHeadRelation("flat:name")
      .andNot(NodePattern.N.withDependent("det.*|case|[an]mod|cc|mark").noForm("gut"))
      .andNot(NodePattern.N.withHeadRelation("conj").withDependent("nsubj.*"));

    // A prefix candidate that governs a noun as its preposition ("case") is not joined with the
    // verb.
    NodePattern noCase = NodePattern.N.noHeadRelation("case");

    // Prefixes that form separable and inseparable verbs with the same stem. The separable reading
    // is taken only from the tree, never from a word list alone.
    NodePattern separableInseparablePrefix = NodePattern.or(NodePattern.N.form("um|über").withHead(NodePattern.N.lemma("fahren")),
      NodePattern.N.form("unter").withHead(NodePattern.N.lemma("halten")),
      NodePattern.N.form("wieder").withHead(NodePattern.N.lemma("holen")),
      NodePattern.N.form("über").withHead(ziehenTreten), // "jemanden über den Tisch ziehen"
      NodePattern.N.form("hinter").withHead(NodePattern.N.lemma("lassen|legen|gehen")),
      NodePattern.N.form("wieder").withHead(NodePattern.N.lemma("wählen").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("zu[rm]?|als"))))).and(noCase);

    // The verb must not follow a determiner. It must also not have a preposition before it, except
    // "gangen", which follows "hinter" as a case dependent.
    NodePattern alwaysInseparableVerbs = NodePattern.or(inseparableVerbsWithDurch.directlyAfter(NodePattern.N.form("durch")),
      inseparableVerbsWithUnter.directlyAfter(NodePattern.N.form("unter")),
      inseparableVerbsWithWider.directlyAfter(NodePattern.N.form("wider")),
      inseparableVerbsWithHinter.directlyAfter(NodePattern.N.form("hinter")),
      inseparableVerbsWithUm.directlyAfter(NodePattern.N.form("um")),
      inseparableVerbsWithUeber.directlyAfter(NodePattern.N.form("über")),
      bedienen.directlyAfter(NodePattern.N.form("fern")),
      NodePattern.N.lemma("wandeln").directlyAfter(CommonPatterns.lowerCase.form("schlaf").noDependents("case|det(:poss)?")),
      NodePattern.N.pos("VER.*").directlyAfter(NodePattern.N.form("ver|be|emp|ent|miss|zer")),
      NodePattern.N.lemma("lingen").directlyAfter(NodePattern.N.form("ge"))
    ).directlyAfter(NodePattern.N.noHeadRelation("det"))
      .andNot(NodePattern.N.withDependent("case", NodePattern.N.beforeHead()).noForm("gangen"));

    // Matches a single lowercase letter. It lets "groß schreiben" refer to letters of the alphabet
    // rather than font size.
    NodePattern letter = NodePattern.N.form("[a-zäöüß]");

    // Shared by the "zu teil"/"von statten" branch. At the end of the text or before a comma, the
    // token is joined with the previous one as a verb prefix.
    NodePattern lastWordOrBeforeComma = NodePattern.or(CommonPatterns.lastWord, NodePattern.N.directlyBefore(CommonPatterns.comma));

    // The first alternative joins a separable prefix with an infinitive before "zu"; the rest
    // cover finite, imperative and participle verbs and each special-case verb.
    return NodePattern.or(
      infinitiveWithPrefixBeforeZu(separablePrefix),
      NodePattern.or(
        NodePattern.N.pos("VER:IMP.*").noDependents("nsubj"),
        NodePattern.N.pos("VER.*").andNot(CommonPatterns.skipConjUp(NodePattern.ROOT).noDependents("cop|aux").noLemma("streuen").andOr(
          NodePattern.N.onlyPos(".*PA2.*").noDependents("aux(:pass)?"), NodePattern.not(NodePattern.N.onlyPos(".*PA2.*")).noDependents("aux(:pass)?", NodePattern.N.lemma("werden"))
            .noLemma("gestanden")))
      ).noForm("einen?")
        .noPos(".*NEB|ZAL|.*EIZ.*")
        .directlyAfter(NodePattern.or(separablePrefix, separableInseparablePrefix, zuPrefix).noHeadRelation("det")
          .markAs("Prefix")
          .andNot(NodePattern.N.inFormSequence(1, "bis", "her")))
        .andOr(NodePattern.N.withHeadRelation("root|a(dv)?cl|[cx]comp|csubj|parataxis"),
          NodePattern.N.withHeadRelation("conj").directlyAfter(NodePattern.N.alreadyMarkedAs("Prefix").directlyBeforeHead().noHeadRelation("case|cc")))
        .andNot(NodePattern.N.inFormSequence(2, "nichts?", "zu", "sagen"))
        .andNot(NodePattern.N.pos("VER:[123].*").directlyBeforeHead().andOr(NodePattern.N.withHead(NodePattern.N.pos("VER:[123].*").noPos("VER:MOD.*")), NodePattern.N.noPos("VER:INF.*")))
        .andOr(
          NodePattern.not(NodePattern.N.lemma("treffen").directlyAfter(NodePattern.N.form("zu"))),
          NodePattern.not(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ich|du|wir|ihr"))))
        )
        .andNot(infinitiveWithZuPhraseHead)
        .andNot(Redundancy.antworten.withDependent("compound:prt|advmod", Redundancy.zurueck)) // "Ich antworte auf seine Antwort zurück."
        .and((n, m) -> {
          // "Prefix" is set by the markAs("Prefix") step earlier in this chain, on the node
          // directly before the verb, so this lookup depends on that step staying before the
          // lambda.
          Node prefix = m.getMarkedNode("Prefix");
          // The prefix keeps its capital only when it is the first token of the text, so a
          // sentence-initial capital survives the merge. Elsewhere it is lowered: "Zurück kommen"
          // at the start gives "Zurückkommen", while mid-sentence "an rufen" gives "anrufen".
          String verbForm = CommonPatterns.firstToken.matches(prefix) ? prefix.form() : prefix.lowForm();
          verbForm += n.lowForm();
          // The replacement runs from the start of the prefix to the end of the verb, so the gap
          // between the two words disappears in a single edit.
          return m.withCorrector(NodeCorrector.rawReplace(prefix.startOffset(), n.endOffset(), verbForm));
        }).message("Verben werden im Infinitiv, am Ende eines Nebensatzes und als Partizip zusammengeschrieben"),
      NodePattern.or(
        NodePattern.N.form("dazu").directlyBefore(NodePattern.or(NodePattern.N.lemma("verdienen|stellen").withDependent("expl:pv"), NodePattern.N.lemma("kommen").noDependents("advcl|[xc]comp|csubj:pass",
            NodePattern.N.withDependent("mark", NodePattern.N.form("zu|da(ss|ß)|weil"))).noDependents("aux", NodePattern.N.lemma("werden")), NodePattern.N.lemma("tun").withDependent("obj", NodePattern.N.pos("SUB:AKK:.*")),
          NodePattern.N.lemma("schreiben").withDependent("obj", NodePattern.N.lemma("Zeile")))),
        NodePattern.N.form("hier(hin|her)").directlyBefore(NodePattern.or(NodePattern.N.lemma("rufen|bemühen|bitten|blicken|fahren|fliegen|führen|gehören|gelangen|holen|schicken|nehmen|kriegen|legen|locken|laufen|setzen|schauen|treiben|ziehen|wagen|schleppen"),
          NodePattern.N.lemma("kommen").withDependent("advmod", NodePattern.N.form("denn|mal"))))
      )
        .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.afterHead())))
        .withNeighbor(1, NodePattern.or(NodePattern.N.pos("VER:INF:(NON|SFT)|VER:PA2.*"), NodePattern.N.noPos()).markAs("Verb"))
        .message("Das Verb \u201e$_$Verb\u201c wird zusammengeschrieben").and(joinWithNextNode()),
      NodePattern.N.form("dichtmachen").withDependent("obj").correct(NodeCorrector.replace("dicht machen")).message("Im Sinne von \u201eabdichten\u201c wird \u201edicht machen\u201c getrennt geschrieben"),
      NodePattern.N.lemma("näher((zu|ge)?(kommen|stehen|treten|rücken)|gestanden)").andOr(
          NodePattern.N.pos("VER:EIZ:.*").correct(NodeCorrector.regexReplace("näherzu(.*)", "näher zu $1")),
          NodePattern.N.pos("(VER:INF|.*PA2).*").correct(NodeCorrector.regexReplace("näher(.*)", "näher $1"))
        ).noDependents("advmod", NodePattern.N.form("wieder|früher").directlyBeforeHead())
        .andNot(NodePattern.N.withDependent("iobj", NodePattern.or(NodePattern.N.pos("PRO:PER.*"), SemanticRules.animate, NodePattern.N.form("einander"))).noDependents("advmod", NodePattern.N.directlyBeforeHead()))
        .message("Schreiben Sie Verbindungen von „näher“ und einem Verb getrennt, wenn eine geringere örtliche oder zeitliche Distanz gemeint ist"),
      NodePattern.N.form("wach(ge|zu)?halten").andOr(withAnimateOrReflOrName, withPartsOfDayOrTime)
        .correct(NodeCorrector.regexReplace("wach(ge|zu)?(halten)", "wach $1$2")).message("Im Sinne von \u201emunter\u201c wird \u201ewach\u201c getrennt geschrieben"),
      NodePattern.N.form("gro(ß|ss)|klein").directlyBefore(NodePattern.N.lemma("schreiben").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound",
        NodePattern.or(NodePattern.N.lemma("Buchstabe|.+Wort"), letter)).andNot(NodePattern.N.withHead("acl", NodePattern.N.withHead("xcomp", NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", letter))))).noDependents("advmod")
        .message("Wenn die Groß- oder Kleinschreibung von Wörtern gemeint ist, nicht bezogen auf die Schriftgröße, schreiben Sie beide Wörter zusammen").and(joinWithNextNode()),
      NodePattern.N.form("fu(ss|ß)((zu)?fassen|gefasst)").andOr(NodePattern.N.form(".+zufassen").correct(NodeCorrector.regexReplace("fu(.+)zu(fassen)", "Fu$1 zu $2")),
        NodePattern.N.correct(NodeCorrector.regexReplace("fu(.+)(fassen|gefasst)", "Fu$1 $2"))).andNot(withDependentsDetCaseAmod).message("Schreiben Sie \u201eFuß fassen\u201c getrennt"),
      verbsWithDrumHerum(),
      verbsWithZurecht(),
      verbsInFigurativeMeaning(),
      NodePattern.N.lemma("vorlassen").directlyAfter(NodePattern.N.form("außen")).and((n, m) -> {
        // substring(3) drops the leading "vor" of the joined word, so "vorlassen" becomes "außen
        // vor lassen" and "vorgelassen" becomes "außen vor gelassen". The edit spans the preceding
        // "außen" node and this node.
        String replacement = "außen vor " + n.lowForm().substring(3);
        return m.withCorrector(NodeCorrector.replaceNodes(n.neighbor(-1), n, replacement))
          .withMessage("Im Sinne von \u201ejemanden ausschließen / nicht beteiligen / nicht informieren\u201c wird \u201eaußen vor lassen\u201c getrennt geschrieben");
      }),
      NodePattern.or(NodePattern.N.inFormSequence(1, "von", "statten").withHead(NodePattern.N.lemma("gehen")), NodePattern.N.inFormSequence(1, "zu", "teil"))
        .withNeighbor(-1, NodePattern.N.markAs("Start"))
        .andOr(NodePattern.N.form("teil").andNot(lastWordOrBeforeComma)
            .andNot(NodePattern.N.withHead(NodePattern.N.lemma("werden|geworden")))
            .andNot(NodePattern.N.withDependent("appos", NodePattern.or(Capitalization.cardinal, NodePattern.N.form("[0-9]"))))
            .correct(NodeCorrector.replace(NodePointer.neighbor(-1), "zum"))
            .message("Meinten Sie \u201ezum Teil\u201c?"),
          NodePattern.N.directlyBeforeHead().and((n, m) -> {
          Node head = m.getMarkedNode("Start");
          // "Start" is the word before "statten" or "teil", i.e. "von" or "zu". The three lowered
          // forms are joined, so "von statten gehen" becomes "vonstattengehen", replacing
          // everything from "von" through the verb.
          String replacement = head.lowForm() + n.lowForm() + n.neighbor(1).lowForm();
          return m.withCorrector(NodeCorrector.replaceNodes(head, n.neighbor(1), replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
        }), NodePattern.N.directlyBefore(NodePattern.N.form("zu").directlyBeforeHead()).and((n, m) -> {
          Node head = m.getMarkedNode("Start");
          // Here the verb is two tokens ahead, after a second "zu". So "zu teil zu werden" becomes
          // "zuteilzuwerden", and the edit runs from the first "zu" to neighbor(2).
          String replacement = head.lowForm() + n.lowForm() + "zu" + n.neighbor(2).lowForm();
          return m.withCorrector(NodeCorrector.replaceNodes(head, n.neighbor(2), replacement)).withMessage("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
        }),
        lastWordOrBeforeComma.message("Meinten Sie das Verbpräfix \u201e$Start$_\u201c?").and(CommonPatterns.forceConcatWithPrev)),
      NodePattern.N.lemma("kommen|halten").directlyAfter(
        NodePattern.or(NodePattern.N.form("gute").directlyAfter(NodePattern.N.form("zu").markAs("Start")), NodePattern.N.form("zugute").markAs("Start"))
      ).and((n, m) -> {
        Node head = m.getMarkedNode("Start");
        // Both spellings, "zu gute" and "zugute", mark their first token as "Start", so the edit
        // always starts there. Example: "zu gute kommen" becomes "zugutekommen".
        String replacement = "zugute" + n.lowForm();
        return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
      }),
      NodePattern.or(alwaysInseparableVerbs.message("Untrennbare Verben werden immer zusammengeschrieben"),
        NodePattern.N.pos("VER:INF:NON|VER:IMP:PLU:SFT").directlyAfter(NodePattern.N.form("ge")).message("Beim Partizip Perfekt wird \u201ege-\u201c zusammengeschrieben")
      ).and(CommonPatterns.forceConcatWithPrev),
      NodePattern.or(NodePattern.ROOT, NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")).noLemma("abfälschen|einen|enttäuschen|führen|scheinen|sein|verlaufen|werden")
        .directlyAfter(NodePattern.N.form("bei").directlyAfter(NodePattern.N.form("vor").andNot(NodePattern.N.afterHead().withHead(NodePattern.N.withDependent("case", NodePattern.N.form("a[mn]")))).markAs("Start")))
        .and((n, m) -> {
        Node head = m.getMarkedNode("Start");
        // "vor bei" followed by a clause-heading verb merges into one word, e.g. "vor bei gehen"
        // becomes "vorbeigehen". The edit spans from "vor" through the verb.
        String replacement = "vorbei" + n.lowForm();
        return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
      }),
      NodePattern.N.lemma("machen").directlyAfter(NodePattern.or(NodePattern.N.form("nichte").directlyAfter(NodePattern.N.form("zu").markAs("Start")), NodePattern.N.form("zunichte").markAs("Start")))
        .and((n, m) -> {
          Node head = m.getMarkedNode("Start");
          // "zu nichte machen" and "zunichte machen" both become "zunichtemachen". The edit starts
          // at the marked "zu" or "zunichte".
          String replacement = "zunichte" + n.lowForm();
          return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
        }),
      NodePattern.N.form("daraufhin").withHead(NodePattern.N.lemma("weisen|deuten").withDependent("ccomp").markAs("HeadVerb"))
        .andOr(NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb"))).correct(NodeCorrector.replace("darauf hin"))
            .and((n, m) -> {
              // This branch fires only when "daraufhin" is not directly before its head verb. The
              // correction has already split it into "darauf hin", and the message names the verb
              // that "hin" belongs to.
              Node headVerb = m.getMarkedNode("HeadVerb");
              return m.withMessage("\u201eHin\u201c ist ein trennbares Präfix von \u201e" + headVerb.lowForm() + "\u201c");
            }),
          NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb")).and((n, m) -> {
            // This branch uses findMarkedNode and returns null when "HeadVerb" is absent, so the
            // match is dropped rather than failing. Example: "daraufhin weisen" becomes "darauf
            // hinweisen", replacing from this node through the verb.
            Node headVerb = m.findMarkedNode("HeadVerb");
            if (headVerb == null) return null;
            return (m.withCorrector(NodeCorrector.replaceNodes(n, headVerb, "darauf hin" + headVerb.lowForm())))
              .withMessage("Mit \u201ehin" + headVerb.lowForm() + "\u201c muss \u201edarauf\u201c getrennt geschrieben werden");
          })),
      drauflosVerb.andOr(NodePattern.N.directlyAfter(NodePattern.N.form("zu").directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start")))),
        NodePattern.N.directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start"))))
        .and((n, m) -> {
          Node head = m.getMarkedNode("Start");
          // "draufloszu" is always prepended to the lowered verb. The edit runs from the marked
          // "drauf" through the verb, so any "los" and "zu" in between are absorbed.
          String replacement = "draufloszu" + n.lowForm();
          return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
        }),
      NodePattern.N.form("(gut)(hab(en?|t)|has?t|gehaben|hatte(n|s?t))").withDependent("nsubj").noDependents("obj", NodePattern.N.noForm("es"))
        .correct(NodeCorrector.regexReplace("gut(.+)", "gut $1"))
        .message("Im Sinne von \u201ees geht jmdm. gut\u201c wird \u201ees gut haben\u201c getrennt geschrieben"),
      NodePattern.N.form("zulange").andOr(NodePattern.N.withHeadRelation("advmod"), NodePattern.N.withDependent("cop"), NodePattern.ROOT).correct(NodeCorrector.replace("zu lange"))
        .message("Das Adverb \u201elange\u201c muss mit \u201ezu\u201c getrennt geschrieben werden"),
      NodePattern.or(
        infinitiveWithZuPhraseHead.andNot(NodePattern.N.directlyAfter(NodePattern.N.form("zu")))
          .andNot(NodePattern.custom(n -> GermanValences.get(n).stream().anyMatch(as -> as.hasAllObligatoryArguments(n)))),
        NodePattern.N.withHead("xcomp", NodePattern.N.withDependent("cop")).noDependents().afterHead()).form("zu.+").noForm("zu(recht|sammen).+")
        .correct(NodeCorrector.regexReplace("zu(.+)", "zu $1"))
        .message("\u201eZu\u201c mit Infinitiven wird in Infinitivgruppen getrennt geschrieben"),
      NodePattern.N.inFormSequence(1, "zu", "er").withNeighbor(1, NodePattern.N.pos("VER:INF.*").markAs("Verb")).and((n, m) -> {
        // n is "er", the second word of the "zu er" sequence, and its original case is kept.
        // Example: "er" plus "füllen" gives "erfüllen".
        String concat = n.form() + n.neighbor(1).form();
        // The merge is offered only if the tagger assigns a verb POS to the joined word. Otherwise
        // null is returned and nothing is reported.
        if (n.tree().treeSupport().tagToken(concat).hasPos("VER.*")) {
          return m.withCorrector(NodeCorrector.replaceNodes(n, n.neighbor(1), concat));
        }
        return null;
      }).message("Meinten Sie das Verb \u201e$_$Verb\u201c?")
      )
        .andNot(GermanTreePatterns.headInQuotes.andNot(GermanTreePatterns.clause.withOnlyDependents(NodePattern.or(CommonPatterns.insideQuotes, NodePattern.PUNCT))))
      ;
  }
}
