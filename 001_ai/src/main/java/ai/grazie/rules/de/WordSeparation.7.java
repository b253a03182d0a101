package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.Locale;

import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Patterns for German adjectives that should be written as one word or with a hyphen, or, in the
 * "freiverkäuflich" case, as two words.
 */
class WordSeparation {
  /**
   * Police, military and security-service lemmas. They allow "festgenommen" to take such an agent
   * or an "an"/"am" phrase and still be joined with "fest".
   */
  private static final NodePattern securityForces = N.lemma(
    ".*(Poliz(ei|ist)|Beamte|Militär)|Sicherheits(dienst|kraft)|(Ordnungs|Kriminal)amt|(Euro|Inter)pol"
  );
  /**
   * Matches a node right after an intensifier such as "so" or "zu". Several join rules are blocked
   * by this, so "fest" or a participle stays separate after it.
   */
  static final NodePattern directlyAfterIntensifier =
    N.directlyAfter(N.form("ganz|so|zu|sehr|extrem|richtig|wirklich|echt|total|dementsprechend|äußerst|stark"));
  /**
   * Requires a determiner, case or adjectival dependent that stands before its head. Dependents
   * tagged only ADV:MOD do not count.
   */
  static final NodePattern withDependentsDetCaseAmod = N.withDependent(
    "det(:poss)?|case|amod", N.beforeHead().andNot(N.onlyPos("ADV:MOD"))
  );
  /**
   * Matches both the ß and ss spellings. The "mütig" correction always writes "großmütig" with ß.
   */
  private static final String gross = "gro(ß|ss)";
  /**
   * Any tag starting with SUB.
   */
  static final NodePattern noun = N.pos("SUB.*");

  /**
   * Matches word1 directly followed by word2. The match is rejected when word2 is the case marker
   * of a subject, object, oblique, nominal modifier or compound, unless that head is "nirgend",
   * "nirgends" or "des".
   */
  private static NodePattern twoWordAdverbs(String word1, String word2) {
    return N.form(word1).directlyBefore(
      N.form(word2).andNot(
        N.withHead("case", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noForm("nirgends?|des"))
      )
    );
  }

  /**
   * Either an untagged token shaped like an abbreviation (all capitals, a single capital, or
   * capitals around lowercase letters, e.g. "GmbH"), or any token tagged ABK.
   */
  static final NodePattern abbrOrNoPos =
    or(N.form("([A-ZÄÖÜ]([a-zäöüß]+)?[A-ZÄÖÜ]+|[A-ZÄÖÜ])").noPos(), N.pos("ABK.*"));

  /**
   * Requires an "an" or "am" case dependent.
   */
  static final NodePattern withDependentAnAm = N.withDependent("case", N.form("a[nm]"));
  static final NodePattern zal = N.pos("ZAL");
  static final String predicativeAdj = "ADJ:PRD:GRU";
  static final NodePattern fest = N.form("fest");


  private static NodePattern adjectiveSeparation() {
    // Ordinal-like suffixes with an optional inflection ending (e, er, es, en, em). They match
    // both as a separate word after a number and glued to digits, as in "10prozentig".
    String prozentigLike = "(fach|armig|bändig|geschossig|eckig|jährig|köpfig|lagig|malig|minütig|monatig|" +
      "prozentig|räumig|schichtig|seitig|sekündig|spurig|stellig|stöckig|stündig|teilig|zeilig|tägig|türig|wöchig|zähnig)(e[rsnm]?)?";
    // The number must be a numeral modifier, so a count elsewhere in the sentence does not trigger
    // the prozentig-like join.
    NodePattern nummod = N.withHeadRelation("nummod");
    String einOrMehr = "ein|mehr";
    // Lemmas that form one word with a preceding "hoch" used as an adverbial modifier. Other
    // adjectives and participles are accepted through the andOr branch.
    NodePattern adjStartingWithHoch = N.lemma(
      "qualitativ|wirksam|wertig|wachsend|wohlgeboren|explosiv|elegant|effizient|effektiv|empfindlich|energetisch|" +
        "erfreulich|erhoben|rangig|räde?rig|technologisch|tönend|trabend|tourig|tonig|ungesättigt|integriert|interessant|" +
        "intelligent|ohmig|offiziell|politisch|preisig|produktiv|" +
        "profitabel|prozentig|achtbar|ade?lig|aktiv|aktuell|altrig|dramatisch|deutsch|differenziert|deckend|dekoriert|" +
        "frequent|fest|fein|florig|gemut|gelehrt|geistig|gefährlich|gebildet|modern|modisch|mögend|molekular|mütig|näsig|" +
        "nobel|kultiviert|notpeinlich|versichert|vornehm|auflösend|riskant|professionell|verfügbar|verdient|sensibel|komplex|" +
        "befriedigt|läufig|beinig|bejahrt|beladen|bepackt|berühmt|betagt|verzinslich|verräterisch|verehrt(est)?|verdichtet|chinesisch|" +
        "zufrieden|zivilisiert|zeitlich|(wohl?)löblich|leistungsfähig|lehnig|ländisch|klassig|klappbar|karätig|kantig|" +
        "herzig|herrschaftlich|heilig|hackig|glänzend|sprachlich|gradig|wüchsig|mechanisiert|willkommen|achtungsvoll|busig|" +
        "brüstig|geboren|geschlossen|befähigt|gestimmt|gezüchtet|schulte?rig|würdig(st)?|acht(end|ungsvoll)|" +
        "feudal|geschürzt|gesinnt|glanzpoliert|"
    );
    // Any superlative adjective tag, used after ordinals such as "zweit" or "aller".
    NodePattern superlative = N.pos("ADJ:.+:SUP.*");
    // "erst", "siebt" and "acht" are left out; "siebt" is added back only in the "aller|"
    // alternative, which needs a preceding adverb or determiner context.
    String fromZweitToZwoelftNoErstSiebtAcht = "zweit|dritt|viert|fünft|sechst|neunt|zehnt|elft|zwölft";
    String mehrOrViel = "mehr|viel";
    String kurzOrLang = "kurz|lang";
    // Shared between the "wangig" and "häutig" first-part lists.
    String condition = "blass|bleich|kupfer|derb";
    // Shared between the "häutig" and "haarig" first-part lists.
    String dickOrDuenn = "dick|dünn";
    // Participle forms with an optional inflection ending. They are joined after "meist" when used
    // as an adjectival modifier, e.g. "meistgelesen".
    String dependencies = "(ge(lesen|hört|kauft|sucht|fragt|nannt|braucht|übt|stellt|googelt|klickt|streamt|likt)|" +
      "belastet|konsumiert|empfohlen|gebräuchlich|ver(kauft|breitet)|be(sucht|günstigt|teiligt)|(ge|be)nutzt|eingesetzt|diskutiert)(e[rnsm]?)?";
    NodePattern formEndsWithEsNoPos = N.form(".+s").noPos();
    // Two or more capital letters (case-sensitive), or an ORGANIZATION/PRODUCT entity that is
    // either tagged EIG or has no POS.
    NodePattern abbrOrLabel = or(N.formCaseSensitive("[A-Z]{2,}"), N.label("ORGANIZATION|PRODUCT").andOr(N.pos("EIG.*"), N.noPos()));

    // The first group shares the one-word message. Only its inner alternatives use the plain
    // joinWithNextNodeBothLowForm join; the alternatives after it carry their own correctors
    // because their output is not a plain concatenation. The whole rule is skipped directly before
    // an "eckig" lemma that modifies a plural noun.
    return or(
      or(
        or(
          or(
            N.label("LANGUAGE"), zal, N.form(einOrMehr + "|viel|fremd")
          ).directlyBefore(
            or(N.lemma("stämmig"), N.form("sprachig(e[rnsm]?)?"))
          ),
          N.inFormSequence(0, "obdach|zweifel", "los.*"),
          N.inFormSequence(0, "erst", "klassig.*"),
          N.inFormSequence(0, "schwer",
                           "(f(ä|ae)llig|fl(ü|ue)(cht|ss)ig|g(ä|ae)ngig|h(ö|oe)rig|gewichtig|reich).*"
          ),
          or(zal, N.form(einOrMehr)).and(nummod).directlyBefore(N.form(prozentigLike)),
          N.form("hoch").directlyBeforeHead().withHead("advmod",
                                                       adjStartingWithHoch
                                                         .andOr(N.pos("(ADJ|PA1).*"),
                                                                N.pos("PA2.*(GRU|SUP):.*:VER").andNot(N.withNeighbor(-1, directlyAfterIntensifier))
                                                         )
          ),
          N.form("aller|" + fromZweitToZwoelftNoErstSiebtAcht + "|siebt")
            .directlyBefore(superlative)
            .directlyAfter(
              CommonPatterns.skipBack(N.withHeadRelation("advmod"), N.withHeadRelation("det(:poss)?|case"))
            ),
          N.form(fromZweitToZwoelftNoErstSiebtAcht).directlyBefore(superlative),
          N.withHeadRelation("advmod|compound")
            .directlyBefore(N.lemma("technisch|mäßig|reich"))
            .andOr(CommonPatterns.capitalizedHasPos("SUB.*"), N.form(".+s").andNot(CommonPatterns.capitalizedHasPos(".*")))
            .noPos("PRO.*"),
          N.directlyBeforeHead().noPos("ADJ.*")
            .withHead("compound|obj|advmod",
                      N.lemma("ge(richtet|recht)|orientiert|führend|(in)?tolerant").andNot(ReflexivePronouns.reflexiveVerb)
            )
            .and(CommonPatterns.capitalizedHasPos("SUB.*"))
            .andNot(withDependentsDetCaseAmod)
            .noDependents("advmod"),
          N.inFormSequence(0, "hilf", "reich(e[rsnm]?)?"),
          N.form("über").withHeadRelation("advmod").directlyBefore(
            N.form("(flüssig|wiegend|glücklich|zeugend|raschend|fällig|empfindlich|durchschnittlich|" +
                     "mäßig|sichlich|schaubar|treffbar|wältigend|gewichtig|tragbar|fallsartig|greifend|erregbar|lappend|quellend)(e[rnsm]?)?")
          ),
          N.form("außer").directlyBefore(N.lemma("ordentlich").withHead("amod", not(N.withHead("obl", N.withDependent("obj"))))),
          N.form("(nord|süd)?(west|ost)|nord|süd").directlyBefore(N.lemma(
            ".*deutsch|(alt)?irisch|" +
              ".*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s" +
              "|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien" +
              "|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|" +
              "niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|" +
              "thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch" +
              "|asiatisch|europäisch|afrikanisch|(latein)?amerikanisch|australisch|friesisch|germanisch"
          )),
          or(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|" +
                      "wei(ß|ss)|golden|silbern)"),
             N.form("tulpen|apfel|pfirsich|breit|schmal|rund|frisch|hohl|dick|rosen|fett|voll|" + condition)
          ).directlyBefore(
            N.form("wangig(e[rnsm]?)?")
          ),
          or(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|" +
                      "wei(ß|ss)|golden|silbern)"),
             N.form(condition + "|" + dickOrDuenn + "|glatt|weich|trocken")
          ).directlyBefore(
            N.form("häutig(e[rnsm]?)?")
          ),
          or(N.form(mehrOrViel),
             zal,
             N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|" +
                      "wei(ß|ss)|golden|silbern)"
             )
          ).directlyBefore(
            N.form("äugig(e[rnsm]?)?")
          ),
          or(N.form(kurzOrLang + "|" + dickOrDuenn + "|glatt|silber|blond|rau|stichel"),
             N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|" +
                      "wei(ß|ss)|golden|silbern)"
             )
          ).directlyBefore(
            N.form("haarig(e[rnsm]?)?")
          ),
          or(N.form(kurzOrLang + "|" + mehrOrViel + "|dick|quer|st(ur|arr)|janus|gro(ss|ß)|flach|glatz|kahl|wirr|brause"),
             zal,
             N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|" +
                      "wei(ß|ss)|golden|silbern)"
             )
          ).directlyBefore(
            N.form("köpfig(e[rnsm]?)?")
          ),
          N.form("best").directlyBeforeHead().withHead("advmod", N.withHeadRelation("amod")),
          N.form("dem").directlyBeforeHead().withHead(N.form("entsprechend|gemä(ß|ss)(e[rnsm]?)?")),
          N.form("meist").directlyBefore(N.form(dependencies).withHeadRelation("amod")),
          N.form("e?in").directlyBefore(N.lemma("begriffen")
                                          .noDependents("nmod", N.withDependent("case", N.form("wie|von")))
                                          .andNot(
                                            N.withHead("conj", N.withDependent("case", N.form("in")))
                                          )
          ),
          N.inFormSequence(0, "größen", "wahnsinnig(e[rnsm]?)?").directlyBeforeHead(),
          or(N.inFormSequence(0, "(Sekund|Minut|Stund|Woch)en|(Tag|Monat)e|Jahr(zehnt|hundert|tausend)e", "lang(e[rnsm]?)?"),
             N.inFormSequence(0, "Jahr(zehnt|hundert|tausend)e", "alt(e[rnsm]?)?")
          ).withNeighbor(1, N.markAs("Amod")).andOr(
            N.noDependents(),
            N.withOnlyDependents(N.alreadyMarkedAs("Amod"))
          ),
          noun.noForm("(Jahr|Monat|Tag|Woch)en?").directlyBefore(N.form("haft(e[rnsm]?)?")
                                                                    .noLabel("PERSON")
          ).andNot(N.withNeighbor(1, N.pos("VER.*"))).noLabel("GEO_POLITICAL_ENTITY|PERSON"),
          fest.directlyBefore(
            or(N.lemma("ge(setzt|legt|halten|bunden|stellt|nagelt|drückt)"),
               N.lemma("genommen").withHead(SemanticRules.animate).andOptionally(N.withDependent("obl|nmod", or(securityForces, withDependentAnAm)))
            ).withHeadRelation("amod")
          ).andNot(directlyAfterIntensifier),
          N.form("selbst").directlyBeforeHead().withHead("advmod",
                                                         or(N.pos("PA1.*"), N.form("verfasst|vergessen|verantwortet|bezogen|mordgefährdet(e[rnsm]?)?"))
                                                           .withHeadRelation("a(dv)?mod")
          ).andNot(N.directlyBefore(N.form("redend.*"))),
          N.inFormSequence(0, "Fieber|Blutdruck|Cholesterin", "senkend(e[rnsm]?)?"),
          N.inFormSequence(0, "Fieber", "(glänz|glüh)end(e[rnsm]?)?"),
          N.withHead("compound", N.lemma("frei")).directlyBeforeHead().noDependents(),
          N.withHead("obj", N.pos("PA1.*")).directlyBeforeHead().and(directlyAfterIntensifier)
        ).and(joinWithNextNodeBothLowForm()),
        N.form(gross).directlyBefore(
          N.form("m[uü]tig(e[rnsm]?)?")
            .correct(regexReplace("m[uü]tig(.*)", "großmütig$1").join(replace(neighbor(-1), "")))
        ),
        N.inFormSequence(0, "wie", "[vf]ielt.*")
          .withNeighbor(1, N.noDependents("nsubj"))
          .correct(
            regexReplace(neighbor(1), "[vf]ielt(.*)", "wievielt$1").join(replace(anchor(), ""))
          ),
        N.form("die?s").directlyBefore(
          N.form("bezüglich(e[rnsm]?)?")
            .andNot(N.beforeHead().withHeadRelation("case"))
            .correct(regexReplace("(bezüglich.*)", "dies$1").join(replace(neighbor(-1), "")))
        ),
        N.inFormSequence(0, "super", "-").markAs("Super").withHead(
          "compound", N.pos("ADJ.*").withNeighbor(-2, N.alreadyMarkedAs("Super"))
        ).reportEverythingTouched().withNeighbor(1, N.correct(replace(""))),
        N.inFormSequence(1, "tipp?", "topp?(e[rnsm]?)?").correct(
          regexReplace("topp?(.*)", "tipptopp$1").join(replace(neighbor(-1), ""))
        ),
        compoundAdjEndsWithBasiertBezogen(abbrOrLabel, formEndsWithEsNoPos),
        or(N.form("mit").withHead("advmod|compound:prt", N.pos("(PA1|ADJ).*")),
           N.form("selbst|eigen").withHead("advmod", N.withHeadRelation("a(dv)?mod|root").pos("ADJ.*").noDependents("det(:poss)?"))
        ).directlyBeforeHead().and((node, match) -> {
          // The joined spelling is checked with the tagger before it is offered, e.g. "selbst" +
          // "bewusst" gives "selbstbewusst".
          String concat = node.form() + node.neighbor(1).form();
          // A join is only suggested when the joined word tags as an adjective or present
          // participle.
          if (node.tree().treeSupport().tagToken(concat).hasPos("(ADJ|PA1).*"))
            return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), concat));
          // When the joined word does not tag as such, null is returned instead of a match with a
          // corrector.
          return null;
        })
      ).message("Dieses Adjektiv wird zusammengeschrieben"),
      or(
        N.form("\\d+" + prozentigLike).and((node, match) -> {
          // The form matched digits glued to a suffix, so dropping the non-digit run leaves only
          // the number: "10prozentig" gives "10".
          String firstPart = node.form().replaceAll("(\\d+)(\\D+)", "$1");
          // The suffix starts right after the digits and is lowercased with Locale.ROOT so the
          // result does not depend on the default locale; "10Prozentig" gives "prozentig".
          String lastPart = node.form().substring(firstPart.length()).toLowerCase(Locale.ROOT);
          // The one token is rewritten with a hyphen between its parts, e.g. "10-prozentig".
          return match.withCorrector(replace(node, firstPart + "-" + lastPart));
        }),
        N.form("\\d{1,3}").andOr(
          N.directlyBefore(N.form(prozentigLike)).and((node, match) -> match.withCorrector(hyphenateNeighborsLastLowForm(node))),
          N.inFormSequence(0, "\\d+", "oder|und|bis|,", "\\d+", prozentigLike).and(
            (node, match) -> match.withCorrector(
              hyphenateNeighborsLastLowForm(node.neighbor(2)).join(
                NodeCorrector.insertAfter(node, "-")
              )
            )
          )
        ),
        or(
          N.inFormSequence(0, "\\d+", "tlg"),
          abbrOrNoPos.label("ORGANIZATION").directlyBefore(N.lemma("geprüft|zertifiziert")).noHeadRelation("nsubj")
            .andNot(withDependentsDetCaseAmod)
        ).andOr(
          N.form("tüv").and((node, match) -> match.withCorrector(
            replaceNodes(node, node.neighbor(1), "TÜV-" + node.neighbor(1).form())
          )),
          custom((node, match) ->
                   match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
          )
        )
      ).message("Fehlt ein Bindestrich?"),
      N.form("freiverkäuflich(e[rnsm]?)?")
        .message("Schreiben Sie „frei verkäuflich“ getrennt")
        .correct(regexReplace("frei(.*)", "frei $1"))
    ).andNot(N.directlyBefore(N.lemma("eckig").withHead("amod", N.pos(".*PLU.*"))));
  }
}
