package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.Case.accDatPreposition;
import static ai.grazie.rules.de.Case.datPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Pattern builders for common German spelling confusions, such as mir/mit, wie/wir, seid/seit, Sylvester,
 * adjective-to-adverb forms, and several misspelled nouns, verbs and determiners.
 */
class SpellingRules {
  /**
   * Determiner, adjectival or nominal modifiers mark a noun reading. "lieb" with such dependents
   * is read as "Leib".
   */
  static final NodePattern withNominalDependents = N.withDependent("det.*|[an]mod");

  /**
   * Works both ways: "mir" where "mit" fits, and "mit" where "mir" fits. The "Mit" mark lets one
   * "mit" check for another "mit" already flagged nearby.
   */
  private static NodePattern mirMit() {
    // another "mit" marked nearby: right after "es", or first in the phrase after commas or a conjunction
    NodePattern withMitNearby = or(
      N.directlyBefore(skipForward(N.form("es"), N.alreadyMarkedAs("Mit"))),
      N.directlyAfter(firstInPhraseAfterCommasOrConj.alreadyMarkedAs("Mit"))
    );

    // The "mir" branch rejects any "mir" that has its own case dependent, or that is an object of
    // "lassen"/"geben" or of a verb with a "mit" particle. In those spots "mir" is correct.
    return
      or(N.form("mir").andOr(
           N.withHeadRelation("case"), //"mit mir", "ohne mir"
           N.withNextSibling(or(
               //"Zug fuhr mir vorbei", "die Erklärungen mir deutlich", "seine Begeisterung mir auffiel"
               N.withHeadRelation("iobj|obl")
                .noDependents("case")
                .withDependent("amod|det.*", N.pos(".*:DAT:.*")),
               //"gib es mir"
               N.pos("PRO:RIN:DAT.*"),
               // "Meinung der Befragten mir geteilt, "technischer Stand der Dinge mir fremd"
               N.withHeadRelation("amod|det.*").pos(".*:DAT:.*")
           )),
           N.directlyAfter(N.form("de[mn]")), //"wenn dem mir"
           // "wird die Wirkung mir gemacht"
           N.directlyBefore(N.withHeadRelation("det.*")
                             .onlyPos(".*:(DAT|GEN):.*"))
            .withHead(not(Case.mayHaveArg("A"))),
           // "mir einrechnen"
           N.directlyBefore(N.lemma("einrechnen"))
         )
           .andNot(N.withHead("i?obj", or(
             N.lemma("lassen|geben"),
             N.withDependent("compound:prt", N.form("mit"))
           )))
           .noDependents("case") //`noDep` is to filter out: "mir mit","für mir","ohne mir"
           .and(typoReplacement("mit")),
         // "mit" attached like a particle or object where "mir" was meant
         N.form("mit").markAs("Mit")
           .withHead("i?obj|advmod|compound:prt",
             or(Case.mayMissArgInContext("D"),
                Case.mayMissArgInContext("DRefl"),
                N.lemma("gefallen"))
               .noDependents("iobj", not(N.alreadyMarkedAs("Mit")))
               .andOr(
                 N.noDependents("aux").and(withMitNearby),
                 N.withDependent("aux", withMitNearby)))
           .and(typoReplacement("mir"))
      );
  }

  private static NodePattern wieWir() {
    // "wie" or "wird" standing where a subject pronoun fits: subject of a full verb, compared with
    // "wie"/"als", quoted alone, or under a copula clause that has no subject.
    var wirCondition = or(
      // "im Urlaub wir fröhlich"
      N.withHead("nsubj.*", N.pos("VER.*").noPos("VER:AUX.*").noDependents("cop", N.noForm("sind|ware?n"))),
      N.withHeadRelation("obl").withDependent("case", N.form("wie|als")),
      N.directlyBefore(closingQuotation).directlyAfter(openingQuotation),
      N.withHead("dep", N.withDependent("cop").noDependents("nsubj"))
    );

    // "wir" standing where "wie" fits. inFormSequence index 1 means the token is the second of the
    // sequence, so "nach ... vor" puts it between them.
    var wieCondition = or(
      N.withDependent("cop"),
      skipConjUp(N.withHeadRelation("advmod|mark|case")),
      N.inFormSequence(1, new String[]{"nach", ".*", "vor"}), //"nach wir", "nach allem wir"
      N.withDependent("advmod", N.pos("ADV:(TMP|LOK)").afterHead()),
      N.withHead("nsubj", N.form("besprochen").noDependents("obj").noDependents("ccomp", N.withDependent("mark")))
    );

    // Each branch checks its own wrong form, so a token matches at most one of the two
    // replacements.
    return or(
      // "wie" instead of "wir"
      wirCondition.form("wie|wird").and(typoReplacement("wir")),

      // "wir" instead of "wie"
      wieCondition.form("wir").and(typoReplacement("wie"))
    );
  }

  /**
   * Handles "seit" used for "seid", and "seid"/"sein" used for "seit".
   */
  private static NodePattern seidSeinSeit() {
    // Matches the second-person-plural root itself, or a copula or auxiliary attached to it.
    NodePattern seidCondition = or(N.withHead("cop|aux.*", secondPlRoot), secondPlRoot);

    // Outside that context, "seid" and "sein" are only flagged when they do not head a clause.
    // "sein" also needs a plural time-unit noun right after it, e.g. "sein Tagen" -> "seit". The
    // "dep" exclusion applies to both branches.
    return or(
      seidCondition.form("seit").and(typoReplacement("seid")),
      not(seidCondition)
        .andNot(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
        .andOr(
          // "wir haben seid"
          N.form("seid"),

          // "vor ... ,sein Tagen",
          N.form("sein").directlyBefore(N.form("(sekund|minut|stund|tag|woch|monat|jahr(zent|hundert)?)en"))
        )
        .and(typoReplacement("seit"))
    )
      .noDependents("dep")
      ;
  }

  /**
   * "Sylvester" is a real first name, so flat or compound name links cancel the match.
   */
  private static NodePattern sylvesterSilvester() {
    // "I." with its period is listed apart from romanNumeral. The appositive must directly follow
    // the name, as in "Sylvester I.".
    var withDependentRomanNum = N.withDependent("appos", or(romanNumeral, N.form("I.")).directlyAfterHead());

    // Matches "Sylvester", "Sylvesters" and compounds with at least four more lowercase letters,
    // e.g. "Sylvesterabend". A numeral or "heilig" gets the pope message, otherwise the date
    // message. The regex keeps everything after "Sy": "Sylvesterabend" -> "Silvesterabend".
    return N.form("Sylvester(s|[a-z]{4,})?").andOr(
      N.label("EVENT"),
      N.withDependent("det"),
      N.withDependent("nsubj", N.lemma(".*(Tag|Feier|Fest|Tradition|Brauch|Jahreswechsel|Anlass|Nacht|Ereignis|Zeit|Party|Abend|Waldmann|Papst|Bischof)")),
      N.form("Sylvester[a-z]{4,}"),
      N.withDependent("compound", N.lemma("Bischof|Papst")),
      withDependentRomanNum,
      N.withHead(N.lemma("sein").withDependent(".*", N.form("Neujahr|Weihnachten")))
    )
    .noDependents("flat(:name)?|compound")
    .noHeadRelation("flat(:name)?|compound")
    .andOr(
      or(
        N.withDependent("amod", N.lemma("heilig")),
        withDependentRomanNum
      ).message("Meinten Sie den Papst „Silvester“?"),
      N.message("Meinten Sie die Feier am 31.\u00a0Dezember, „Silvester“?")
    )
    .correct(NodeCorrector.regexReplace("Sy(.*)", "Si$1"));
  }

  /**
   * The default correction strips the final "ig": "bisherig" -> "bisher", "sonstig" -> "sonst".
   * "jetzig", "obig" and "jeweilig" need real words ("jetzt", "oben", "jeweils"), so they get
   * fixed replacements. "etwaig" and "sofortig" also get the extra suggestions "eventuell" and
   * "unmittelbar".
   */
  private static NodePattern adjectiveToAdverb() {
    return N.form(
      "((bis|vor|seit)her|sofort|jetz|ob|jeweil|sonst|einst|etwa)ig" //bisherig, vorherig, sofortig, jetzig, ...
    ).
             message("Verwenden Sie ein Adverb, um Verben, Adjektive oder andere Adverbien näher zu bestimmen")
            .andOptionally(
               N.form("etwaig")
                  .correct(NodeCorrector.replace("eventuell")))
             .andOr(
               N.form("jetzig")
                .correct(NodeCorrector.replace("jetzt")),
               N.form("obig")
                .correct(NodeCorrector.replace("oben")),
               N.form("jeweilig")
                .correct(NodeCorrector.replace("jeweils")),
               N.correct(NodeCorrector.regexReplace("(.*)ig", "$1"))
            )
            .andOptionally(
              N.form("sofortig")
               .correct(NodeCorrector.replace("unmittelbar")));
  }

    private static NodePattern vW() {
        // "wage" is only changed to "vage" as an adjective or as a modifier of "erinnern".
        // Elsewhere it may be a form of "wagen".
        return N.form("wage")
                .andOr(N.withHead("advmod", N.lemma("erinnern")), //"nur .. wage erinnern" can't be wage
                        N.withHeadRelation("amod"))
                .and(typoReplacement("vage"));
    }

  /** --Various "ei"/"ie" spellings-- **/

    private static NodePattern eiIe() {
        // Each alternative fixes one swapped "ei"/"ie" spelling and needs a context that rules out
        // the word as written. "Wien" becomes "Wein" only next to wine vessels, verbs or
        // adjectives such as colours or nationalities.
        return
            or(
                N.form("Wien").andOr(
                  N.directlyAfter(N.form("(halb)?(flasche|schoppen)|glas")),
                  N.withHead("obj", N.lemma("trinken|gießen")),
                  N.withDependent("amod", N.lemma("wei(ß|ss)|rot|sü(ß|ss)"
                    + "|lieblich|trocken|herb|spritzig|süffig|schwer"
                    + "|.*deutsch"
                    + "|(alt)?irisch" //both "irisch" and "altirisch"
                    + "|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)"
                 + "isch"))
               ).and(typoReplacement("Wein")),
      
            //"Vertrieb" and its conjugations
            N.form("Vertreibe?")
              .withDependent("det(:poss)?").and(typoRegexReplacement(".+eib(e[ns]?|s)?", "Vertrieb$1")),
            N.form("schient")
             .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
             .withDependent("xcomp")
             .and(typoReplacement("scheint")),
            //schrieb/schrieben prefixes
            N.formSuffix("schrieben").andNot(N.formSuffix("geschrieben"))
              .withDependent("mark", N.form("zu").directlyBeforeHead())
              .and(typoRegexReplacement("(.*)schrieben", "$1schreiben")),
            // "die E-Mails ungeduldig schriebt"
            not(secondPlRoot).form("schriebt")
             .and(typoReplacement("schreibt")),
            // "einem hilfreich Schreiben beantworten"
            N.withDependent("case").withHeadRelation("obl").form("schrieben") //case OBL is rather a noun
              .and(typoReplacement("Schreiben")),
      
            //"leibe" -> "liebe"
            or(
                N.form("leibe[rmns]?").andOr(
                  N.withHeadRelation("amod"),
                  N.withDependent("flat", N.pos("EIG.*")))
                 ,
                N.form("leibe").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents("case").noDependents("det(:poss)?",N.pos(".*DAT.*"))
                
            ) .and(typoRegexReplacement("([l])eibe(.*)", "$1iebe$2")),
            // "lieb" instead of "Leib"
            N.form("lieb")
             .andOr(
               withNominalDependents,
               N.withDependent("conj", N.pos("SUB:.*"))
             )
             .noDependents("cop")
             .and(typoReplacement("leib")),
      
            //"-scheißen" -> "-schießen" in compounds
            N.form("(bogen|elfmeter|penalty|sport|(eis)?stock|tor(e|wand))schei(ß|ss)ens?")
             .and(typoRegexReplacement("(.+)schei(ß|ss)en(s?)", "$1schie$2en$3")),
            //scheiß(en?|t) -> schieß(en?|t)
            N.form("scheiß(en?|t)")
              .andOr(
                N.withDependent("obl", N.form("pilze").withDependent("case", N.form("wie"))),
                N.withDependent("obj|nsubj", N.lemma("(eigen)?tor"))
              )
             .and(typoRegexReplacement("schei(.+)", "schie$1")),
            //Schieße -> Scheiße
            N.form("Schieße").withDependent("cop")
             .noDependents("det(:poss)?")
             .and(typoReplacement("Scheiße")),
            // "dien(en?)" -> "dein(en?)"
            N.form("dien(en?)?")
              .andOr(
                N.withHeadRelation("det.*|amod"),
                //"diene Wohl": the 1st is a HEAD (= not CHILD)
                N.withHead(N.pos("SUB:.*")).directlyBeforeHead(),
                //a word before a NOUN and after a VERB
                N.directlyBefore(N.pos("SUB:.*")).directlyAfter(N.pos("VER:.*"))
              )
              .and(typoRegexReplacement("die(.*)", "dei$1"))
    );
  }
 
    // "paar" right after a form of "ein" and before the time unit it depends on
    static final NodePattern paarIndeclinable = N.form("paar")
            .withHead(timeUnit)
            .beforeHead()
            .directlyAfter(
                    N.form("eine[mnsr]?")
                            .noDependents("case")
                            .andNot(N.directlyAfter(N.withHeadRelation("case")))
            );
 
    /**
     * "kein ... als" appends "er" to the middle comparative: "kein besser als" -> "kein besserer
     * als". "seit lange" appends "m": "lange" -> "langem". For "an/am Herz(e)", the corrector sits
     * on the preposition and rewrites everything from it to the marked noun as "am Herzen". "ABC"
     * is replaced by raw offsets.
     */
    private static NodePattern fixCollocations() {
        return
            or(
                //Effeff
                N.form("ff").withDependent("case", N.form("aus"))
                             .withDependent("det", N.directlyBeforeHead())
                 .and(typoReplacement("Effeff")),
                //"die Zeit verrennt"
                N.form("verr?enn?t")
                 .withDependent("nsubj", N.form("zeit"))
                 .and(typoReplacement("verrinnt")),
                //"kein ... als" with a comparative
                N.inFormSequence(1, new String[]{"kein", ".+er", "als"})
                 .and(CommonPatterns.lowercasedHasPos("ADJ:PRD:KOM"))
                 .and(typoRegexReplacement("(.+)$", "$1er")),
                //"Dinge berieten mich Freude"
                N.form("berieten")
                  .withDependent("obj", N.form("freude"))
                  .and(typoReplacement("bereiten")),
                //"Gelegenheit macht Diebe"
                N.form("dieb").noDependents()
                    .withHead("obj", N.lemma("machen")
                                      .withDependent("nsubj", N.form("gelegenheit")))
                    .and(typoReplacement("Diebe")),
                //am/an Herzen
                N.form("Herze?")
                 .withOnlyDependents(N.withHeadRelation("case|det"))
                 .withHead("obl", N.lemma("liegen")).markAs("Herzen")
                 .withDependent("case",
                                N.form("a[nm]").correct(NodeCorrector.replaceNodes(
                                  NodePointer.anchor(),
                                  NodePointer.marked("Herzen"),
                                  "am Herzen")))
                 .message("Meinten Sie den Ausdruck „am Herzen liegen“?"),
                //"aufs Tapet bringen"
                N.inFormSequence(1, new String[]{"aufs", "Trapez"})
                 .withHead("obl", N.lemma("bringen"))
                 .and(typoReplacement("Tapet")),
                //"Pferde stehlen"
                N.form("pferd")
                 .noDependents("det(:poss)?")
                 .withHead("obj", N.lemma("stehlen"))
                 .and(typoReplacement("Pferde")),
                //"das Fürchten lehren"
                N.form("lernen")
                 .withDependent("obj", N.inFormSequence(1, new String[]{"das", "Fürchten"}))
                 .and(typoReplacement("lehren")),
                //"ans sich" -> "an sich"
                N.form("(an|hinter|über|unter|vor)s").directlyBefore(N.formCaseSensitive("s?ich"))
                 .and((token, match) -> {
                     // The pattern guarantees a trailing "s", so dropping one character gives the
                     // bare preposition: "ans" -> "an", "hinters" -> "hinter".
                     var form = token.form().substring(0, token.form().length() - 1);
                     // Two corrections are offered because the second token may be a lost "sich"
                     // or the pronoun "Ich". Both rewrite the preposition and the next token
                     // together.
                     return match.withCorrector(NodeCorrector.replaceNodes(token, token.nextNode(), form + " sich"))
                                 .withCorrector(NodeCorrector.replaceNodes(token, token.nextNode(), token.form() + " Ich"))
                                 .withMessage("Meinten Sie „" + form + " sich“ oder „" + token.form() + " Ich“?");
                 }),
                //den/dem
                N.form("den")
                  .withHead("det",
                            N.inFormSequence(2, new String[]{"auf", "den", "laufenden"})
                             .withHead("obl", N.lemma("halten|bleiben")))
                  .and(typoReplacement("dem")),
                // "ökologischer Gottesdienst"
                N.lemma("(ökolog|ökonom)isch")
                 .withHead("amod", N.lemma(
                           "abendmahl|andacht|.*gebet|.*gottesdienst" +
                           "|kirche|kirchentag|konzil|pilgerweg|taufe" +
                           "|theologie|trauerfeier|trauung|vesper"))
                 .and(typoRegexReplacement("(ökolog|ökonom)(.+)", "ökumen$2")),
                // "einen paar Tage"
                N.form("eine[mnsr]?")
                            .directlyBefore(paarIndeclinable)
                            .and(typoReplacement("ein")),
                // "in den europäischen Landen"
                N.form("landen")
                            .withDependent("case", or(accDatPreposition, datPreposition))
                            .withDependent("amod")
                            .and(typoReplacement("Ländern")),
                // "seit lange" -> "seit langem"
                N.form("lange|längere|kurze")
                            .withDependent("case", N.form("seit").directlyBeforeHead())
                            .and(typoRegexReplacement("(.+)", "$1m")),
                //ABC, Abc
                N.formCaseSensitive("ABC").withDependent("det")
                            .and((token, match) ->
                                  match.withCorrector(NodeCorrector.rawReplace(token.startOffset(), token.endOffset(), "Abc")))
                            .message("Die Bezeichnung „Abc“ für das Alphabet wird nicht in Großbuchstaben geschrieben")
            );
    }
 
/** --Mis-shaped nouns-- **/
 
    private static NodePattern fixMisshapedNoun() {
        // The Jahrhundert alternatives put the genitive sequences before the plain fallback. "des
        // 20 . jahrhund" (token index 3) and "des 20. jahrhund" (index 2) get "Jahrhunderts";
        // other forms get "Jahrhundert". The "schild" fixes go both ways: "Hinweisschilden" ->
        // "Hinweisschildern", "Schutzschildern" -> "Schutzschilden".
        return or(
          //"des Ermittlungs" -> "der Ermittlung"
          N.form(".+ungs")
            .withDependent("det(:poss)?", N.form("(d|[mds]ein|ihr)es").markAs("Det"))
            .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
            .and((node, match) -> {
                // ".+ungs" guarantees the final "s", so this gives the bare noun: "Ermittlungs" ->
                // "Ermittlung". The determiner regex then turns "des" into "der" and "meines" into
                // "meiner".
                var noun = node.form().substring(0, node.form().length() - 1);
                // Ensure that noun is feminine by tagger
    
                boolean hasNonFeminineReading = node.tree().treeSupport()
                    .tagToken(noun).posReadings()
                    .stream().anyMatch(x -> !x.contains("FEM"));
    
                // A single non-feminine reading of the bare noun stops the rewrite, because "des"
                // may then be correct. A noun with no readings at all still passes, since anyMatch
                // on an empty stream is false.
                if (hasNonFeminineReading) return null;
                return match
                    .withCorrector(NodeCorrector.replace(node, noun)
                                   .join(NodeCorrector.regexReplace(match.getMarkedNode("Det"), "(d|[mds]ein|ihr)es", "$1er")))
                    .withMessage("Das Substantiv „" + noun +"“ ist feminin");
            }),
            //Hinweisschilder, Namensschilder, Verkehrsschilder, -schildern
            N.form("(hinweis|namens|verkehrs|verbots|warn)schilden?")
             .and(typoRegexReplacement("(.+schilde)(n?)", "$1r$2")),
            N.form("(abfang|abwehr|schutz)schildern?")
             .and(typoRegexReplacement("(.+schilde)r(n?)", "$1$2")),
             
            // truncated forms of "Jahrhundert"
            N.form("jahrhunde?s?")
                 .andOr(
                   N.inFormSequence(3, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".", ".+"})
                    .and(typoReplacement("Jahrhunderts")),
                   N.inFormSequence(2, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".+"})
                      .and(typoReplacement("Jahrhunderts")),
                   typoReplacement("Jahrhundert")
                 )
        );
    }
 
/** --Mis-shaped participles-- **/
 
    private static NodePattern fixMisshapedPtcp() {
        // Only tokens without any POS, even in lowercase, under a haben/werden/sein auxiliary are
        // considered. The ending is swapped ("-en" <-> "-t") only when the swapped form tags as a
        // predicative past participle, e.g. "gemachen" -> "gemacht".
        return N.noPos()
                .andNot(CommonPatterns.lowercasedHasPos(".*"))
                .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                .withDependent("aux", N.lemma("haben|werden|sein"))
                .andOr(
                        N.form(".+en")
                                .and(node ->
                                             node.tree().treeSupport().tagToken(
                                                     node.form().replaceAll("(.+)en", "$1t")
                                             ).hasPos(".*PA2:PRD.*")
                                )
                                .and(typoRegexReplacement("(.+)en", "$1t")),
                        N.form(".+t")
                                .and(node ->
                                             node.tree().treeSupport().tagToken(
                                                     node.form().replaceAll("(.+)t", "$1en")
                                             ).hasPos(".*PA2:PRD.*")
                                )
                                .and(typoRegexReplacement("(.+)t", "$1en"))
                );
    }
 
    /**
     * "all" used where the declined determiner "alle" is needed
     */
    private static NodePattern fixMisshapedDet() {
        // The "All" mark lets the noun's "no other determiner" check skip this same token. The
        // preposition branch excludes fused forms such as "vom". The word that follows must not be
        // an English word without a POS.
        return N.form("all").markAs("All")
                .andOr(
                  N.withHead("det", N.pos("SUB.*").withHeadRelation("obj|nsubj(:pass)?").noDependents("det", not(N.alreadyMarkedAs("All")))),
                  N.withHeadRelation("nsubj|obj").noDependents(),
                  //"Wärme ist zudem vom Typ A-AB0 und kann damit Patienten aller Blutgruppen übergeben werden."
                  N.withHeadRelation("obl").withDependent("case", Case.accPreposition.andNot(AdjDeclination.anyFusedPreposition))
                   .withOnlyDependents(N.withHeadRelation("case"))
                )
                .andNot(N.directlyBefore(englishWord.noPos()))
                .and(typoReplacement("alle"));
    }
 
}
