/*
 * Defines German semantic checks as NodePattern trees over dependency-parsed sentences and exposes
 * them through rules() as four PatternRules: absolute and relative date checks delegated to
 * GermanDateChecker, a bundle of commonly confused word pairs, and a tense versus time-adverbial
 * check. The shared static lexical patterns (animate nouns, units, time units, day and month
 * names, languages, cities) are built once at class initialization, some from word-list resources.
 * Each confusion pattern attaches its own message and NodeCorrector replacements. The tense check
 * computes replacement verb forms through the tree's TreeSupport and uses findFinalVerbPosition to
 * place a participle or infinitive at the end of the clause.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.collect.Lists;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
class SemanticRules {

  /**
   * Same text that gesternMitPraesens produces by formatting its basis message with
   * "Vergangenheit", so the rule example shows the real message.
   */
  private static final String GESTERN_MIT_PRAESENS =
    "Wählen Sie eine passende Zeitform, da das Ergebnis in der Vergangenheit liegt";

  /**
   * Raw regex alternation of SI prefixes that is spliced into the units and timeUnit regexes
   * inside a group, so "Kilometer" matches through (Kilo)meter and "Millisekunde" through
   * (Milli)sekunde.
   */
  private static final String unitPrefix = "Yokto|Zepto|Atoo|Femto|Piko|Nano|Mikro|Milli|Zenti|Dezi|Deka|Hekto|Kilo|Mega|Giga|Tera|Peta|Exa|Zetta|Yotta";

  /**
   * The trailing .* also accepts compounds that begin with a season, such as "Sommerferien".
   */
  static final NodePattern seasoned = NodePattern.N.lemma("(Winter|Frühling|Sommer|Herbst).*");
  /**
   * Optional prefixes combine with the base words, so "Urgroßmutter" matches through
   * (Ur)(Groß)(Mutter) and "Stiefschwester" through (Stief)(Schwester).
   */
  static final NodePattern familyMembers =
    NodePattern.N.lemma("(Paten)?(Tante|Onkel)|(Stief|Halb)?(Schwester|Bruder)|Cousine?|Schw[aä]ger(in)?|Nichte|Neffe|" +
                        "Kind|Baby|(Schwieger|Adoptiv|Pflege)?(Sohn|Tochter|Eltern)|(Ur)?(Groß|Schwieger|Stief|Adoptiv|Pflege)?(Mutter|Vater|Mama|Papa|O[mp]a|Enkel(in)?|Eltern)");
  /**
   * Person nouns; the leading .* admits compounds ending in a listed noun, such as "Hausbesitzer"
   * or "Zwölfjährige".
   */
  static final NodePattern humanLike = NodePattern.or(
    NodePattern.N.lemma(".*(Besitzer|Besucher|Freund|Gast|Mensch|Person|Leute|Dame|Herr|Frau|Mann|" +
                        "Extremist|Erzähler|Teufel|Gott|Krimineller|(Ver|Ein)brecher|Flüchtige|Wesen|Bewohner|" +
                        "Konkurrent|Verdächtige|Demonstrant|Rowdy|Täter|Dieb|Räuber|Händler|Schmuggler|Betrüger|" +
                        "Mörder|Randalierer|Teilnehmer|Jährige|Patient)"),
    familyMembers);
  static final NodePattern humanLikeGroup = NodePattern.N.lemma("Familie");
  /**
   * The leading .* lets compounds such as "Schäferhund" count as animals too.
   */
  static final NodePattern animals = NodePattern.N.lemma(
    ".*(Hund|Katze|Pferd|Vogel|Kuh|Schwein|Schaf|Hase|Bär|Löwe|Elefant|" +
    "Tiger|Fuchs|Wolf|Huhn|Gans|Fisch|Maus|Affe|Eule|Pinguin|Krokodil|" +
    "Delfin|Wal|Nashorn|Zebra|Giraffe|Känguru|Igel|Krabbe|Schmetterling|" +
    "Spinne|Ameise|Biene|Esel|Rentier|Schlange|Frosch|Schildkröte|Oktopus|Dachs|Robbe|Adler)");

  /**
   * Job titles loaded from a classpath resource when the class is initialized; the job pattern
   * scans this whole list for each node it tests.
   */
  static final WordSet jobs = WordSet.loadResource("de/berufeUndStellen.txt");
  static final NodePattern job = NodePattern.custom(n -> {
    String lowForm = n.lowForm();
    // Drops one final "in" so a feminine form such as "lehrerin" also matches when the masculine
    // stem "lehrer" is listed.
    String lowFormWithoutFemSuffix = n.lowForm().replaceFirst("in$", "");
    // Suffix test rather than equality, so compounds that end in a listed job also match.
    return jobs.words.stream().anyMatch(w -> lowForm.endsWith(w) || lowFormWithoutFemSuffix.endsWith(w));
  }).andNot(NodePattern.N.pos("ADJ.*").noPos("SUB.*")).noDependents("flat");
  /**
   * Things one "kennt" rather than "weiß": people, animals, jobs, personal and indefinite
   * pronouns, capitalized "Sie" except in the first phrase (where capitalization cannot mark the
   * polite form), PERSON or NATIONALITY_OR_GROUP entities other than "Schieber", and nodes that
   * carry a flat PERSON dependent, as in multi-token names.
   */
  static final NodePattern animate = NodePattern.or(humanLike, humanLikeGroup, animals, job,
                                                    NodePattern.N.form("ich|mir|mich|du|dir|dich|wir|uns|euch|(nie|je)mand(e[mn]?)|jede([rmn])?"),
                                                    NodePattern.N.formCaseSensitive("Sie").andNot(CommonPatterns.firstPhrase),
                                                    NodePattern.N.label("PERSON|NATIONALITY_OR_GROUP").noForm("Schieber"),
                                                    NodePattern.N.lemma("Verstorbene"),
                                                    NodePattern.N.withDependent("flat.*", NodePattern.N.label("PERSON")));
  /**
   * Measurement nouns; "Ma(ss|ß)" and "St(ü|ue)ck" accept both the ß or umlaut spelling and its
   * ASCII transliteration.
   */
  static final NodePattern units = NodePattern.N.lemma(
    "(" + unitPrefix + "|Quadrat|Kubik)meter|Meter|Grad|Prozent(punkt)?|Ma(ss|ß)|Gla(ss|ß)|" +
    "Kilo|(Kilo)?gramm|St(ü|ue)ck|Zoll|Liter|Tonne|Knoten");
  /**
   * Suffix match, so compounds such as "Weizenbier" or "Mineralwasser" count; verbs are excluded
   * even when they share a suffix.
   */
  static final NodePattern food = NodePattern.N.formSuffix("bier(s|en?)?|wasser[sn]?|(wurst|würst(en?)?)|curry|kaffees?").noPos("VER.*");
  /**
   * Case-sensitive: either the bare capitalized noun or a compound with a lowercase inner part
   * matches, e.g. "Viertelstunde" through (.*s)tunde; "Landtag" and "Bundestag" end in "tag" but
   * are excluded.
   */
  static final NodePattern timeUnit = NodePattern.N.lemmaCaseSensitive(
    "(" + unitPrefix + ")sekunde|Sekunde|(.*m|M)inute|(.*s|S)tunde|(.*t|T)ag|(.*w|W)oche|(.*m|M)onat|(.*j|J)ahr(zehnt|hundert|tausend)?"
  ).noLemma("(Land|Bundes)tag");
  /**
   * Quantity nouns; the second branch covers compound fractions such as "einundzwanzigstel" and
   * any noun ending in "gruppe".
   */
  static final NodePattern group = NodePattern.or(
    NodePattern.N.form(
      "Mehrheit|Hälfte|Reihe|Menge|(An|Mehr|Viel)zahl|Fülle|Bandbreite|" +
      "Drittel|Viertel|Fünftel|Sechstel|Siebtel|Achtel|Neuntel|Zehntel|" +
      "Zwölftel|Zwanzigstel|Hundertstel|Tausendstel"),
    NodePattern.N.form(".*(undzwanzigstel|gruppe)"));

  /**
   * Kept as a raw regex string rather than a pattern so that it can be embedded inside larger
   * regexes.
   */
  static final String color = "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|" +
                              "(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)";

  static final NodePattern currencyName = NodePattern.N.form("(Reichs)?mark|Euro|Dollar|Pfund|Taler|Yuan|USD|Cent");

  /**
   * Day names come from GermanDateChecker plus "sonnabend"; the optional e/en ending accepts
   * inflected forms such as "Montagen".
   */
  static final NodePattern dayOfWeek =
    NodePattern.N.form("(" + String.join("|", GermanDateChecker.INSTANCE.dayNames) + "|sonnabend)(en?)?");

  /**
   * Case-sensitive, so lowercase words like "so" or "do" do not count as weekday abbreviations.
   */
  static final NodePattern daysOfWeekAbbr = NodePattern.N.formCaseSensitive("Mo|Di|Mi|Do|Fr|Sa|So");

  static final String partsOfDay = "((nach|vor)?mittag|abend|nacht|morgen)";

  /**
   * Nouns that name a stretch of time: time units, "Weile", weekdays, months and seasons.
   */
  static final NodePattern durableNoun = NodePattern.or(timeUnit, NodePattern.N.lemma("Weile"),
                                                        dayOfWeek, GermanDateChecker.monthName,
                                                        seasoned);
  /**
   * Verbs that can introduce direct speech, plus "stellen" when its object is "Frage" or "Fragen",
   * as in "eine Frage stellen".
   */
  static final NodePattern directSpeechVerb = NodePattern.or(
    NodePattern.N.lemma("((s|fr)ag|beton|erwähn|behaupt|überleg|erklär|mein|denk|glaub|heiß|antwort|ruf|schrei|zisch|laut|konfrontier|les)en|(erläuter|flüster|erwider)n"),
    NodePattern.N.lemma("stellen").withDependent("obj", NodePattern.N.form("Fragen?")));

  /**
   * Raw regex for adjectival language names ending in "isch", plus any form ending in "deutsch";
   * umlauts also accept their ae/oe/ue spellings.
   */
  static final String languageNameStr = ".*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|" +
                                        "franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|" +
                                        "isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|" +
                                        "mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|" +
                                        "slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch";
  static final NodePattern languageName = NodePattern.N.form(languageNameStr);
  /**
   * Regional and dialect adjectives such as "bayrisch" or "kölsch"; the second pattern adds any
   * form ending in "pommersch".
   */
  static final NodePattern germanDialect = NodePattern.or(NodePattern.N.form("(alemann|ba(i|ye)r|boar|berliner|els(ä|ae)ss|fr(ä|ae)nk|hess|luxemburg|mecklenburg|" +
                                                                             "m(ü|ue)nchner|nassau|oberpf(ä|ae)lz|ostfries|pf(ä|ae)lz|rhein|schweizer|" +
                                                                             "schw(ä|ae)b|s(ä|ae)chs|th(ü|ue)ring|(ö|oe)sterreich)isch|k(ö|oe)lsch"),
                                                          NodePattern.N.form(".*pommersch"));

  /**
   * Single-token cities come from a resource lemma list; multi-word names are matched by token
   * sequence, where the number is the node's position in that sequence (here the first word).
   */
  static final NodePattern cityName =
    NodePattern.or(WordSet.loadResource("de/staedte.txt").lemmaPattern,
                   NodePattern.N.inFormSequence(0, "San", "Francisco"),
                   NodePattern.N.inFormSequence(0, "Addis", "Abeba"),
                   NodePattern.N.inFormSequence(0, "Sankt", "Petersburg"),
                   NodePattern.N.inFormSequence(0, "Belo", "Horizonte"),
                   NodePattern.N.inFormSequence(0, "Kuala", "Lumpur"),
                   NodePattern.N.inFormSequence(0, "Rio", "de", "Janeiro"),
                   NodePattern.N.inFormSequence(0, "Los", "Angeles"),
                   NodePattern.N.inFormSequence(0, "Buenos", "Aires"),
                   NodePattern.N.inFormSequence(0, "New", "York"),
                   NodePattern.N.inFormSequence(0, "São", "Paulo"),
                   NodePattern.N.inFormSequence(0, "St.", "Gallen"));

  static final String uomAbbreviations = "[Kk][GgMmTt]|[Kk][Ww][Hh]|[Mk]t|[kKmMgGTPEZY]i?[Bb]|g|k?m[²³]";

  /**
   * Builds the four public rules in one list; each carries an id, title, HTML description and
   * examples, and only the tense rule is tagged with the Formality style flavor.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Semantics.ABSOLUTE_DATE_ISSUES", "Datumsprobleme (absolut)",
                      "Datumsangaben müssen gültig sein, und Wochentage müssen mit den Data übereinstimmen.", null,
                      GermanDateChecker.INSTANCE.absolutePattern(),
                      GermanDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
                      new Example("Ein Beispiel für ein falsches Datum ist <b>31. April</b>",
                                  "Der April hat nur 30 Tage")),
      new Rule.PatternRule("Semantics.RELATIVE_DATE_ISSUES", "Datumsprobleme (relativ)",
                      "Logische Fehler, wenn der Text abhängig vom heutigen Datum interpretiert wird:\n" +
                      "<ul>\n" +
                      "<li>Ein Verb in Vergangenheitsform ist mit einem zukünftigen Datum kombiniert.\n" +
                      "<li>Ein verdächtiges Datum mit dem vorherigen Jahr, am Jahresanfang geschrieben.\n" +
                      "<li>Ein Datum ohne Jahreszahl (also wahrscheinlich aus diesem Jahr) mit falschem Wochentag.\n" +
                      "</ul>\n", null,
                      GermanDateChecker.INSTANCE.relativePattern(),
                      new Example("Wir haben das im <b>2053</b> gemacht",
                                  "Zukünftiges Datum stimmt mit dem vergangenen „gemacht“ nicht überein")),
      new Rule.PatternRule("Semantics.COMMONLY_CONFUSED_WORDS", "Leicht verwechselbare Wörter",
                      "Wörter mit ähnlicher Bedeutung, Schreibweise oder Aussprache können leicht verwechselt werden.",
                      null, commonlyConfusedWords(),
                      new Example("Ich <b>weiß</b> diese Person.",
                                  "Mit „Person“ wird normalerweise „kennen“ benutzt",
                                  "Ich <b>kenne</b> diese Person."),
                      new Example("Das Kind ist sehr <b>nach</b> zu mir.",
                                  "Die Präposition „nach“ gibt eine Richtung an, während das Adjektiv „nah“ die Nähe beschreibt",
                                  "Das Kind ist sehr <b>nah</b> zu mir.")),
      new Rule.PatternRule("Semantics.TENSE_ADVERBIAL_MISMATCH", "Unstimmigkeit zwischen Zeitform und Adverbialbestimmung",
                      "Zeitform und Zeitangabe stimmen nicht überein.", null,
                      gesternMitPraesens(),
                      new Example("Letzten Sommer <b>sieht</b> er sie plötzlich.",
                                  GESTERN_MIT_PRAESENS,
                                  "Letzten Sommer <b>sah</b> er sie plötzlich.",
                                  "Letzten Sommer <b>hat er sie plötzlich gesehen</b>.")).styleFlavor(StyleFlavor.Formality)
    );
  }


  /**
   * Flags "bekommen" used where "werden" is meant: the object is a person or job noun with no
   * determiner or possessive (children, whose arrival one does get, are excluded), or there is no
   * object but an object-less xcomp, as in "Er bekommt Lehrer".
   */
  private static NodePattern bekommenWerden() {
    return NodePattern.N.lemma("bekommen")
      .andOr(NodePattern.N.withDependent("obj", NodePattern.or(job, humanLike).noLemma("Kind|Baby|Tochter|Sohn").noDependents("det(:poss)?")),
             NodePattern.N.noDependents("obj").withDependent("xcomp", NodePattern.N.noDependents("obj")))
      .andOr(NodePattern.N.form("bekommen")
               .andOr(NodePattern.N.withDependent("aux(:pass)?", NodePattern.or(NodePattern.N.lemma("haben").markAs("Aux"), NodePattern.N.lemma("sein")))
                        .and((n, m) -> {
                          // The participle "bekommen" becomes "geworden"; "werden" forms its
                          // perfect with "sein", so a "haben" auxiliary must change as well.
                          var resultCorrector = NodeCorrector.replace(n, "geworden");
                          // Only the "haben" branch marks Aux, so aux is null when the auxiliary
                          // is "sein" and just the participle is replaced.
                          var aux = m.findMarkedNode("Aux");
                          // With "haben", the participle replacement is joined with the
                          // haben-to-sein correction, e.g. "hat Lehrer bekommen" becomes "ist
                          // Lehrer geworden".
                          return m.withCorrector(aux != null ? resultCorrector.join(GrammarRules.habenToSein(aux)) : resultCorrector);
                        }),
                      NodePattern.N.correct(NodeCorrector.replace("werden"))),
             NodePattern.N.correct(LemmaChanges.changeOwnVerbLemma("werden")))
      .message("Meinten Sie eine Form von „werden“?");
  }

  /**
   * Checks both directions of the wissen/kennen confusion: "wissen" with a person, place, name or
   * similar object becomes "kennen", and "kennen" with a subordinate clause introduced by a
   * conjunction becomes "wissen".
   */
  private static NodePattern wissenKennen() {
    // Objects that call for "kennen": animate nouns, named places, organizations, languages,
    // events, proper nouns, and a few nouns such as "Problem" or "Gesicht" together with their
    // compounds.
    var kennenObj = NodePattern.or(animate, NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|LANGUAGE|NATIONALITY_OR_GROUP|EVENT"),
                                   NodePattern.N.pos("EIG.*"),
                                   NodePattern.N.lemma("(P|.*p)roblem|(G|.*g)(esicht|rund)|(M|.*m)eter|(V|.*v)ariante"));
    // "weiß" becomes "kenne" with subject "ich" and "kennt" otherwise; "wisse" becomes "kenne"
    // when it has a subject and "kenn" without; any other "wissen" form keeps its inflection
    // through ChangeLemma.
    return NodePattern.or(NodePattern.or(NodePattern.N.form("wei(ß|ss)")
                                           .andOr(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ich"))
                                                    .correct(NodeCorrector.replace("kenne")),
                                                  NodePattern.N.correct(NodeCorrector.replace("kennt"))),
                                         NodePattern.N.form("wisse")
                                           .andOr(NodePattern.N.withDependent("nsubj").correct(NodeCorrector.replace("kenne")),
                                                  NodePattern.N.correct(NodeCorrector.replace("kenn"))),
                                         NodePattern.N.lemma("wissen").noForm("wei(ß|ss)").correct(ChangeLemma.to("kennen")))
                            .andOr(NodePattern.or(NodePattern.N.withDependent("obj", kennenObj.markAs("Obj"))
                                                    .andNot(NodePattern.N.withHead("xcomp", NodePattern.N.pos("VER:MOD.*")))
                                                    .noDependents("obj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Obj"))),
                                                  NodePattern.N.withDependent("nsubj", kennenObj.markAs("Obj")).withDependent("obj", ReflexivePronouns.accReflexivPronomen),
                                                  NodePattern.N.withHead("acl", kennenObj.markAs("Obj")).withDependent("obj", NodePattern.N.form("den|die|das")))
                               .message("Mit „$Obj“ wird normalerweise „kennen“ benutzt"),
                                  NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(1, "an", "sich"))
                                    .withDependent("obj", NodePattern.N.form("es|das"))
                                    .message("Mit „an sich“ wird normalerweise „kennen“ benutzt"))
                            .noDependents("xcomp"),
                   NodePattern.or(NodePattern.N.form("kennt").andOr(
                                    NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr")).correct(NodeCorrector.replace("wisst")),
                                    NodePattern.N.correct(NodeCorrector.replace("weiß"))),
                                  NodePattern.N.lemma("kennen").noForm("kennt").correct(ChangeLemma.to("wissen")))
                     .withDependent("ccomp", NodePattern.N.withDependent("mark"))
                     .message("Mit Nebensätzen wird normalerweise „wissen“ benutzt"));
  }

  /**
   * Fixes "statisch" modifying "Bundesamt" to the capitalized "Statistisch" while keeping the
   * ending, e.g. "statische" becomes "Statistische".
   */
  private static NodePattern statischStatistisch() {
    return NodePattern.N.form("statisch.*").withHead("amod", NodePattern.N.lemma("Bundesamt"))
      .and(SpellingRules.typoRegexReplacement("statisch(.*)", "Statistisch$1"));
  }

  /**
   * Phrases such as "antialkoholische Kampagne" use "anti" in its real sense, so a head noun from
   * this list suppresses the warning.
   */
  private static NodePattern antialkoholischAlkoholfrei() {
    var antiAlcoholTerms = NodePattern.N.lemma(".*(Propaganda|Bewegung|Initiative|Aktion|Offensive|Kampagne|Programm|Agenda|Strategie|Ideologie|" +
                                               "Lehre|Doktrin|Werbung|Ver(band|einigung)|Gemeinschaft|Netzwerk|Ma(ss|ß)nahme)");
    // Offers two alternatives, e.g. "antialkoholische" becomes "alkoholfreie" ($1 = "alkohol", $2
    // = "e") or "nicht alkoholische".
    return NodePattern.N.form("antialkoholisch(e[rnsm]?)?").andNot(NodePattern.N.withHead(antiAlcoholTerms))
      .message("Im Sinne von „kein Alkohol enthalten“ verwenden Sie „alkoholfrei“ oder „nicht alkoholisch“")
      .correct(NodeCorrector.regexReplace("anti(alkohol)isch(.*)", "$1frei$2"))
      .correct(NodeCorrector.regexReplace("anti(alkoholisch.*)", "nicht $1"));
  }

  /**
   * Flags "nach" used where the adjective "nah" is meant: coordinated with a "Fern..." word, or
   * directly before an/bei/zu/neben that marks the case of an argument; "nach" used as a
   * preposition or separable particle is never flagged. Conversely, "nah" acting as a case marker
   * becomes "nach".
   */
  private static NodePattern nachNah() {
    return NodePattern.or(
      NodePattern.N.form("nach")
        .andOr(NodePattern.N.withDependent("conj", NodePattern.N.form("Fern.*")),
               NodePattern.N.directlyBefore(
                 NodePattern.N.form("an|bei|zu|neben").withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
               ).andNot(NodePattern.N.withHead("conj", NodePattern.N.form("nach").withHeadRelation("advmod")))
        )
        .noHeadRelation("case|compound:prt")
        .correct(NodeCorrector.replace("nah")),
      NodePattern.N.form("nah").withHead("case", NodePattern.N.noPos(".*STD"))
        .correct(NodeCorrector.replace("nach"))
      )
      .message(
        "Die Präposition „nach“ gibt eine Richtung an, während das Adjektiv „nah“ die Nähe beschreibt");
  }

  /**
   * Nouns that "personal" can modify legitimately in German, so they are not flagged unless they
   * carry a possessive.
   */
  static final NodePattern nounsCanBePersonal =
    NodePattern.N.lemma("(.*)?Kompetenz|Autonomie|Gleichheit|Bindung|Vermittlung|Medizin|Identität|Einheit|Ansatz");

  private static final NodePattern withoutPossessivePronoun = NodePattern.N.noDependents("det:poss");

  /**
   * "personal" used as an attribute or predicate directly before a noun, unless that noun is a
   * person or one of nounsCanBePersonal without a possessive, or "personal" starts a two-word
   * English phrase such as "personal trainer".
   */
  static final NodePattern personalToPersoenlich =
    NodePattern.N.lemma("personal").withHeadRelation("amod|root")
      .directlyBefore(
        NodePattern.N.pos("SUB.*")
          .andNot(humanLike.and(withoutPossessivePronoun))
          .andNot(nounsCanBePersonal.and(withoutPossessivePronoun))
      )
      .andNot(
        GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord)
      );

  /**
   * The replacement takes the inflection of the following noun, so the suggestion agrees in form
   * rather than always being the bare "persönlich".
   */
  private static NodePattern personalPersoenlich() {
    return personalToPersoenlich
      .message("Verwenden Sie „persönlich“, um etwas Individuelles oder Direktes zu beschreiben")
      .and(NodePattern.custom((node, match) ->
                                match.withCorrector(
                                  NodeCorrector.replace(node,
                                                        StyleRules.getAdjLikeForm("persönlich", node.nextNode())))
      ));
  }

  /**
   * "sehr" directly before the comparative it modifies, as in "sehr besser", offering "viel",
   * "wesentlich" or "deutlich"; skipped when the comparative modifies a noun or an untagged
   * PRODUCT, or when the head is quoted.
   */
  private static NodePattern sehrComparativeAdj() {
    return NodePattern.N.form("sehr").directlyBeforeHead()
      .withHead("advmod", NodePattern.N.pos("ADJ:PRD:KOM")
                  .andNot(NodePattern.N.withHead("amod|root", NodePattern.or(NodePattern.N.pos("SUB.*"), NodePattern.N.noPos().label("PRODUCT"))))
                  .andNot(GermanTreePatterns.headInQuotes))
      .correct(NodeCorrector.replace("viel", "wesentlich", "deutlich"))
      .message("Verwenden Sie statt „sehr“ ein anderes Wort zur Verstärkung des Komparativs");
  }

  /**
   * Union of all confusion checks behind the COMMONLY_CONFUSED_WORDS rule; each branch supplies
   * its own message and corrections.
   */
  private static NodePattern commonlyConfusedWords() {
    return NodePattern.or(wissenKennen(),
                          bekommenWerden(),
                          nachNah(),
                          personalPersoenlich(),
                          sehrComparativeAdj(),
                          oekumenischeMesse(),
                          enVsUng(),
                          antialkoholischAlkoholfrei(),
                          statischStatistisch());
  }

  /**
   * "zuweisen" used as a noun argument with a feminine singular determiner becomes "Zuweisung";
   * "kleinschreiben" and similar compounds become the -ung noun, e.g. "kleinschreiben" gives $1 =
   * "kleinschreib" and so "kleinschreibung".
   */
  private static NodePattern enVsUng() {
    return NodePattern.or(
      NodePattern.N.form("zuweisen").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andOr(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.pos(".*SIN:FEM.*")),
               NodePattern.N.withDependent("dep", NodePattern.N.pos("ART.*SIN:FEM.*")))
        .and(SpellingRules.typoReplacement("Zuweisung")),
      NodePattern.N.form("(klein|gro(ß|ss)|zusammen|getrennt)schreiben")
        .and(SpellingRules.typoRegexReplacement("(.+)en", "$1ung"))
    );
  }

  private static NodePattern oekumenischeMesse() {
    // Suggests deleting "ökumenisch" before any noun ending in "messe", since the replacement text
    // is empty.
    return NodePattern.N.lemma("ökumenisch").withHead("amod", NodePattern.N.lemma(".*messe"))
      .correct(NodeCorrector.replace(""))
      .message("Zur Messe gehört auch das Abendmahl, welches nicht auf ökumenische Weise gefeiert wird");
  }

  /**
   * Matches "gestern", "vorgestern" and "vorvorgestern".
   */
  static final NodePattern gesternLike = NodePattern.N.form("(vor){0,2}?gestern");

  /**
   * Finds a past marker (letzte, gestrig, vorig, gestern) with a present-tense verb, or a future
   * marker (nächst- without article, morgen as an adverb) with a past-tense verb, then builds two
   * corrections: a simple-tense swap and a compound form (perfect or future).
   */
  private static NodePattern gesternMitPraesens() {
    // Marks the finite past verb as Verb and its subject as Subj; both are read back in the
    // lambda.
    var verbInPastTense =
      NodePattern.N.pos("VER.*PRT.*").withDependent("nsubj", NodePattern.N.markAs("Subj")).includeIntoReport().markAs("Verb");
    // With a present modal auxiliary the modal is the Verb to change; otherwise the main verb is,
    // unless a "haben" or past modal auxiliary already puts the clause in the past, as in "hat
    // gesehen".
    var verbInPresentTense =
      NodePattern.N.pos("VER.*PRÄ.*").noHeadRelation("xcomp")
        .withDependent("nsubj", NodePattern.N.markAs("Subj"))
        .andOr(NodePattern.N.withDependent("aux", NodePattern.N.pos("VER:MOD.*PRÄ").markAs("Verb").includeIntoReport()),
               NodePattern.N.noDependents("aux", NodePattern.or(NodePattern.N.lemma("haben"), NodePattern.N.pos("VER:MOD.*PRT"))).markAs("Verb").includeIntoReport())
      ;
    // Verbs that form their perfect with "sein", which decides the auxiliary of the perfect
    // correction.
    var seinVerb = WordSet.loadResource("de/sein_verben.txt").lemmaPattern;
    // "seit gestern" or "auf morgen" fit a present-tense verb, so these prepositions exempt the
    // time word.
    var withoutPreposition = NodePattern.N.noDependents("case", NodePattern.N.form("seit|auf"));
    var temporalDetails = NodePattern.or(dayOfWeek, GermanDateChecker.monthName, NodePattern.N.lemma("Woche(nende)?|Monat|Sommer|Herbst|Winter|Frühling"));
    var withoutArticle = NodePattern.N.noDependents("det");
    var morgenLike = NodePattern.N.form("(über){0,2}morgen");
    var anyTemporal = NodePattern.or(gesternLike, morgenLike, temporalDetails);
    // Conjoined or complement verbs without their own time adverbial share the mismatch; if any
    // exist, only the message and the reported nodes change.
    NodePattern relatedMismatchedTenseVerb = NodePattern.N.pos("VER.*(PRT|PRÄ).*").noDependents("advmod|nsubj(:pass)?|i?obj|obl|nmod|compound", anyTemporal);
    return NodePattern.or(
      NodePattern.or(NodePattern.N.lemma("nächst").withHead("amod|obl", temporalDetails.withHead("i?obj|obl", verbInPastTense).and(withoutArticle)),
                     morgenLike.pos("ADV:TMP").and(withoutPreposition).markAs("Morgen").withHead("advmod|obl", verbInPastTense.noDependents("mark", NodePattern.N.form("wenn"))).includeIntoReport()),
      NodePattern.or(NodePattern.N.lemma("(vor){0,2}letzte|gestrig|vorig"),
                     gesternLike.and(withoutPreposition).includeIntoReport())
        .andOr(NodePattern.N.withHead("advmod", CommonPatterns.possiblySkipUp("i?obj|obl", verbInPresentTense)),
               NodePattern.N.withHead("amod", temporalDetails.and(withoutArticle).and(withoutPreposition.withHead("i?obj|obl", verbInPresentTense)))))
      .and((n, m) -> {
        // Verb and Subj are marked by both verb patterns, so getMarkedNode is used; Morgen exists
        // only in the morgen branch and can be null.
        Node verb = m.getMarkedNode("Verb");
        Node subj = m.getMarkedNode("Subj");
        Node morgen = m.findMarkedNode("Morgen");

        String subjLowForm = subj.lowForm();

        // Number for inflecting the new forms: wir/ihr are plural, ich/du singular; a tagged noun
        // subject that is not NOM:SIN and has no NER label is PLU if tagged NOM:PLU and otherwise
        // any number (".*"); everything else, including named entities, is SIN.
        String number;
        if (subjLowForm.equals("wir") || subjLowForm.equals("ihr")) {
          number = "PLU";
        } else if (subjLowForm.equals("ich") || subjLowForm.equals("du")) {
          number = "SIN";
        } else {
          if (subj.hasPos(".*") && !subj.hasPos(".*NOM:SIN.*") && !subj.nerLabels().findAny().isPresent()) {
            if (subj.hasPos(".*NOM:PLU.*")) {
              number = "PLU";
            } else {
              number = ".*";
            }
          } else {
            number = "SIN";
          }
        }

        // Person follows the pronoun; every other subject, including polite "Sie", is third
        // person, which fits German verb agreement.
        String person;
        if (subjLowForm.equals("ich") || subjLowForm.equals("wir")) {
          person = "1";
        } else {
          if (subjLowForm.equals("du") || subjLowForm.equals("ihr")) {
            person = "2";
          } else {
            person = "3";
          }
        }
        // Keeps the verb's conj/ccomp dependents that match relatedMismatchedTenseVerb, plus their
        // own matching conj dependents one level down.
        var filteredDependents = StreamEx.of(verb.findDependents("conj|ccomp"))
          .filter(relatedMismatchedTenseVerb::matches)
          .flatMap(dep -> StreamEx.of(dep).append(dep.findDependents("conj")).filter(relatedMismatchedTenseVerb::matches))
          .toList();
        // Present is corrected to perfect (sein/haben + past participle) and past to future
        // (werden + infinitive); inflVerb gives the simple-tense swap, e.g. "sieht" becomes
        // preterite "sah".
        boolean isVerbPrae = verb.hasPos("VER.*PRÄ.*");
        String auxVerb = isVerbPrae ? seinVerb.matches(verb) ? "sein" : "haben" : "werden";
        String partOrInf = isVerbPrae ? "VER:PA2:(SFT|NON)" : "VER:INF.*";
        String inflVerb = isVerbPrae ? ":PRT(.*)?" : ":PRÄ(.*)?";

        TreeSupport treeSupport = verb.tree().treeSupport();
        var participleOrInfinitive = treeSupport.inflectNode(verb, "VER:.*", partOrInf);
        // The auxiliary is synthesized in present tense with the subject's person and number, e.g.
        // person 3, SIN gives "hat".
        var aux = treeSupport.synthesize(auxVerb, auxVerb, "VER.*", "VER:" + person + ":" + number + ":.*PRÄ:(SFT|NON)");
        var inflectedVerb = treeSupport.inflectNode(verb, "VER:.*", "VER:(MOD:)?" + person + ":" + number + inflVerb);

        String msg;
        String basisMsg = "Wählen Sie eine passende Zeitform, da das Ergebnis in der %s liegt";
        // Related verbs get a generic message; otherwise a past-tense verb means the marker points
        // to the future and a present one to the past.
        if (!filteredDependents.isEmpty()) {
          msg = "Passen Sie die zeitliche Angabe und die Verbform an";
        } else if (verb.hasPos("VER.*PRT.*")) {
          msg = String.format(basisMsg, "Zukunft");
        } else {
          msg = String.format(basisMsg, "Vergangenheit");
        }
        // The simple-tense swap is offered only when no related verbs would be left in the wrong
        // tense.
        if (filteredDependents.isEmpty()) {
          m = m.withCorrector(NodeCorrector.replace(verb, inflectedVerb));
        }
        // Modals get no compound form, so "Gestern kann er" is offered only "konnte".
        if (!verb.hasPos("VER:MOD.*") && filteredDependents.isEmpty()) {
          Node clauseEnd = findFinalVerbPosition(verb);
          // Without a clause end or a participle/infinitive no compound form can be built, and the
          // method returns null.
          if (clauseEnd == null) return null;
          if (participleOrInfinitive.isEmpty()) return null;
          // Trace: "Letzten Sommer sieht er sie plötzlich." replaces "sieht" with "hat" and
          // inserts " gesehen" after "plötzlich", giving "hat er sie plötzlich gesehen".
          var verbToPerfectOrFutureForm = NodeCorrector.replace(verb, aux).join(NodeCorrector.insertAfter(clauseEnd, " " + participleOrInfinitive.get(0)));

          m = m.withCorrector(verbToPerfectOrFutureForm);
          // With a past verb "morgen" cannot mean tomorrow, so only the exact form "morgen" is
          // also rewritten to "am Morgen"; "übermorgen" is left alone.
          if (morgen != null && morgen.hasForm("morgen")) {
            m = m.withCorrector(NodeCorrector.replace(morgen, "am Morgen"));
          }
        }
        // Related verbs are reported too, so the warning also points at them.
        return m.withMessage(msg).withReportedNodes(filteredDependents);
      });
  }

  /**
   * @param verb the main verb of the clause to find the end of
   * @return the token after which a verb form can be inserted at the end of the clause,
   * or null if no dependent follows the verb.
   */
  @Nullable
  private static Node findFinalVerbPosition(Node verb) {
    // try to find the final verb position, if any dependent is after the specified verb (mostly German clause)
    for (Node dep : Lists.reverse(verb.allDependents())) {
      // Dependents are walked from last to first; meeting one before the verb means nothing
      // follows it, so null is returned.
      if (dep.isBefore(verb)) break;
      // Trailing punctuation is skipped so the insertion lands before the final period.
      if (dep.hasHeadRelation("punct")) continue;
      // In German the final verb comes before a following clause, so the insertion point is the
      // token just before that clause's phrase.
      if (dep.hasHeadRelation("parataxis|conj|csubj|[cx]comp|a(dv)?cl")) {
        return dep.phraseStart().prevNode();
      }
      // An argument that carries its own clause is handled the same way: insert before that clause
      // rather than after it.
      if (dep.hasHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")) {
        // a clause attached to the argument starts after the final verb position
        Node subClause = dep.findSingleDependent("[cx]comp|acl");
        if (subClause != null) {
          return subClause.phraseStart().prevNode();
        }
      }
      // Otherwise the form goes after the last token of the last non-punctuation dependent; each
      // branch returns, so only that one dependent is examined.
      return dep.phraseEnd();
    }
    return null;
  }
}
