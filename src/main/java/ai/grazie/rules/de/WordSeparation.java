/*
 * Builds one German grammar rule over a dependency-parsed sentence tree. It flags word groups
 * written apart that should be one word, joined words that should be split, and compounds that
 * need hyphens. rule() combines several dozen pattern builders with or(). Each builder matches
 * nodes by form, lemma, part-of-speech tag, dependency relation and neighbours, then attaches a
 * message and one or more correctors that rewrite the matched span. Within one match, nodes tagged
 * with markAs (such as "Start", "End", "Prefix" or "Verb") pass positions from the matching stage
 * to the corrector lambdas, which read them back with getMarkedNode or findMarkedNode. Candidate
 * compounds are checked with the tree's TreeSupport tagger and spellchecker, through helpers such
 * as makeCompoundWithNext and formCompound, before they are suggested.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.hyphenateNeighbors;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.de.Case.accDatPreposition;
import static ai.grazie.rules.de.Case.accPreposition;
import static ai.grazie.rules.de.Case.datPreposition;
import static ai.grazie.rules.de.Case.genPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommas;
import static ai.grazie.rules.de.GermanTreePatterns.freiTag;
import static ai.grazie.rules.de.GermanTreePatterns.grossRolle;
import static ai.grazie.rules.de.GermanTreePatterns.lemmaAfterForm;
import static ai.grazie.rules.de.GermanTreePatterns.positivProzess;
import static ai.grazie.rules.de.SemanticRules.currencyName;
import static ai.grazie.rules.de.SemanticRules.job;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * German patterns for deciding whether words are written together or apart.
 */
class WordSeparation {
  /**
   * Second words that join with a preceding "maß": the lemmas "regeln" and "schneidern",
   * participle-like lemmas such as "geschneidert", "gerecht" or "gearbeitet", and the form
   * "geblich". wordsStartingWithMass() attaches its message to this second node, not to "maß".
   */
  static final NodePattern wordsStartingWithMass = NodePattern.or(NodePattern.N.lemma("regeln|schneidern"),
                                                                  NodePattern.N.lemma("ge(schneidert|recht|fertigt|arbeitet|bend)"),
                                                                  NodePattern.N.form("geblich"));

  /**
   * The sequence index 1 makes the middle word ("nas", "nase" or "nasen") the anchor of "alle nase
   * lang". alleNaselang() then joins that anchor with the following "lang" and leaves "alle" as a
   * separate word.
   */
  static final NodePattern alleNaselang = NodePattern.N.inFormSequence(1, new String[]{"alle", "nas(en?)?", "lang"});

  /**
   * Message used by the first example in rule(); nounSeparation and compoundsContainAbbr attach
   * the same wording as an inline literal, so changing this constant does not change their
   * messages.
   */
  static final String JOIN_WORDS_MSG = "Sollten diese Wörter zusammengeschrieben werden?";
  /**
   * These message constants repeat texts that the builders below also write inline, e.g. the
   * Vorher-Nachher case in coordinatedCompoundParts; the constants feed the examples in rule(),
   * the literals feed the matches.
   */
  private static final String HYPHEN_CAPITALIZE_MSG = "Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_VERBS_MSG = "Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen";
  private static final String HYPHEN_SHORTED_NOUNS_MSG = "Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_ADJ_MSG = "Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen";
  private static final String HYPHEN_MSG = "Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen";
  private static final String ADV_SPELLED_TOGETHER_MSG = "Dieses Adverb wird zusammengeschrieben";
  private static final String ADJ_SPELLED_TOGETHER_MSG = "Dieses Adjektiv wird zusammengeschrieben";
  private static final String MISSING_HYPHEN_MSG = "Fehlt ein Bindestrich?";
  private static final String WORD_IS_COMPOUND_MSG = "Dieses Wort wird zusammengeschrieben";

  /**
   * Same wording as the message of infinitiveWithPrefixBeforeZu and of the "von statten zu gehen"
   * corrector inside verbPrefixSeparation.
   */
  public static final String INFINITIVE_WITH_ZU_MSG = "Trennbare Verben werden in Infinitivsätzen zusammengeschrieben";

  /**
   * Verbs that take an infinitive with "zu" only when that infinitive group is complex; verbZuInf
   * removes them from the plain valence check and readmits them only with an xcomp that has some
   * dependent before it.
   */
  private static final NodePattern zuOnlyWithComplexInfinitives = N.lemma("helfen|lehren|lernen");
  /**
   * Heads that license an infinitive with "zu": verbs whose valence allows a "zuInf" argument
   * (minus the three restricted verbs), those three only when their xcomp has a dependent placed
   * before it and is not "kennen" or "spielen", "haben" with an object such as "Lust", "Angst" or
   * "Zeit", and listed predicative adjectives that carry a copula ("bereit sein", "es ist
   * wichtig").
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
   * A node that has "bitte" as a dependent under any relation.
   */
  static final NodePattern withBitte = N.withDependent(".*", N.form("bitte"));
  /**
   * A node with "es" as expletive or subject, the correlate in clauses such as "es ist schwer, das
   * zu tun".
   */
  static final NodePattern withDependentEs = N.withDependent("expl|nsubj", N.form("es"));
  /**
   * A clausal subject whose governing word carries that "es"; infinitiveWithZuPhraseHead accepts
   * such a node as the head of an infinitive group.
   */
  static final NodePattern csubjWithDependentEs = N.withHead("csubj", withDependentEs);
  /**
   * A clausal subject of a predicative base-form adjective without "es", accepted only when the
   * node is followed by punctuation or has no next sibling, so the infinitive group ends at this
   * node.
   */
  static final NodePattern csubjWithMissingDependentEs = N.withHead("csubj", not(withDependentEs).pos("ADJ:PRD:GRU"))
    .andOr(N.withNextSibling(NodePattern.PUNCT), not(N.withNextSibling(NodePattern.N)));
  /**
   * Recognises the verb that heads an infinitive group with "zu" while no separate "zu" token
   * stands directly before it: an infinitive that is not a participle, or an untagged "-en" word
   * that is the last word, an xcomp, and has no "zu" inside. The head must have no subject, flat,
   * copula or aux dependents. It must also not be inside quotes and must pass the csubj and conj
   * checks. After skipping up through conj and cop, its governor must be a licensing context: a
   * verbZuInf head, a predicative adjective, an "um/ohne/statt" clause, an "als" comparison, and
   * similar. verbPrefixSeparation excludes these nodes from the plain prefix join and uses them to
   * split a joined "zu…" form.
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

  /**
   * Verbs that combine with "drauflos" into one verb ("drauflosreden"). verbPrefixSeparation joins
   * them. adverbSeparation joins "drauf los" into "drauflos" only when its head is not one of
   * these verbs.
   */
  private static final NodePattern drauflosVerb = N.lemma("reden|gehen|arbeiten|fabulieren|feuern|schwatzen|fahren|reiten|schie(ß|ss)en|rennen|schwimmen|schimpfen|laufen|schlagen|bauen|führen|sprechen|hämmern|watscheln|wirtschaften|raten|starten|klicken|posten|schreiben|malen|plappern");

  /**
   * The noun "Vorstellung" after the form "grob"; compoundNounsFormedByAdjOrAdverbAndNouns joins
   * the pair into "Grobvorstellung" when the noun has an nmod dependent, is an nmod of a noun, or
   * has no determiner.
   */
  static final NodePattern grobVorstellung = GermanTreePatterns.lemmaAfterForm("Vorstellung", "grob");

  /**
   * Interrogative stems as a regex fragment; irgendCompound writes the same alternation inline to
   * match "irgend wer", "irgend wann" and similar pairs.
   */
  static final String questionWords = "(wer|wen|wem|wann|wie|wo(hin|her)?|welch)";
  /**
   * Verbs that take the prefix "zurecht" ("zurechtkommen", "zurechtfinden"). The optional leading
   * "zu" also admits lemmas that begin with "zu". verbsWithZurecht removes that "zu" again when it
   * builds the alternative "zu Recht zu …".
   */
  static final NodePattern verbsWithPrefixZurecht =
    N.lemma("(zu)?(kommen|biegen|finden|legen|machen|schneiden|weisen|sitzen|schieben|rücken|richten)");

  /**
   * Nouns that form a compound with "Erste Hilfe" ("Erste-Hilfe-Kurs").
   * threeWordCompoundWithHyphen hyphenates such triples, and nounSeparation excludes them so that
   * the last two words are not joined on their own.
   */
  private static final NodePattern wordsMakeCompoundWithErsteHilfe =
    N.lemma("Kurs|(Ausbild|Schul|Ausrüst|Anleit)ung|Dienst|Station|Punkt|Ma(ss|ß)nahme|Leitfaden|Set|Kasten|Tasche|Koffer|Rucksack|Box|Pass|App");

  /**
   * "zuende" with a copula dependent, or used as the mark of some head;
   * compoundSplittingIntoPhrase rewrites it as "zu Ende".
   */
  static final NodePattern zuEnde = N.form("zuende")
    .andOr(N.withDependent("cop"), N.withHead("mark", N));

  /**
   * Case-sensitive shape of an abbreviation that begins a compound. It is either 2–5 capitals with
   * optional lowercase letters and an optional final "s" or capital ("PCs", "EU"), or up to five
   * capitals, one lowercase letter, a capital and anything after. nounSeparation refuses to join
   * such first parts; compoundsContainAbbr starts from them and offers a hyphen instead.
   */
  private static final NodePattern abbrAsPartOfCompound =
    N.formCaseSensitive("[A-ZÄÖÜ]{2,5}[a-zäöüß]*(s|[A-ZÄÖÜ])?|[A-ZÄÖÜ]{1,5}[a-zäöüß][A-ZÄÖÜ].*");

  /**
   * Assembles the single word-separation rule from the builders below. Each alternative in the
   * or() carries its own message and correctors. The examples double as documentation of typical
   * matches, such as "Antigen Test" becoming "Antigen-Test" or "Antigentest", and "7 Liter-Motor"
   * becoming "7-Liter-Motor".
   */
  static Rule.PatternRule rule() {
    // The first four arguments are the rule id, title, description and reference link; the
    // combined pattern follows, then input/output examples with the message each input triggers.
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
   * A word `second` placed after its head noun whose head has the case marker `first` placed
   * before it, e.g. "an" in "von Anfang an". Such a word is the second half of a circumposition,
   * so separablePrefix uses this to avoid reading it as a detached verb prefix.
   */
  private static NodePattern secondPartInComplexPreposition(String first, String second) {
    return N.form(second).afterHead().withHead(N.withDependent("case", N.form(first).beforeHead()));
  }

  /**
   * True when the node's head has the lemma, or when the next token has it. This covers both a
   * prefix that is linked to its verb in the tree ("halte … fest") and one written right before it
   * ("fest halten").
   */
  private static NodePattern directlyBeforeOrWithHead(String lemma) {
    return NodePattern.or(N.withHead(N.lemma(lemma)), N.directlyBefore(N.lemma(lemma)));
  }

  /**
   * The node follows a degree word such as "ganz", "so", "sehr" or "total"; a graded adjective
   * stays a separate word, so "ganz fest halten" is not joined.
   */
  static final NodePattern directlyAfterIntensifier =
    N.directlyAfter(N.form("ganz|so|zu|sehr|extrem|richtig|wirklich|echt|total|dementsprechend|äußerst|stark"));

  /**
   * Verbs that are inseparable with "unter" ("unterscheiden", "unterstützen", "unterschreiben");
   * "halten" counts only with a reflexive "sich" dependent, as in "sich unterhalten".
   * separablePrefix refuses "unter" with these heads, and alwaysInseparableVerbs joins them when
   * written apart.
   */
  static final NodePattern inseparableVerbsWithUnter = NodePattern.or(
    N.lemma("scheiden|stützen|brechen|drücken|lassen|richten|suchen|schreiben|fertigen"),
    N.lemma("halten").withDependent("det:poss", N.lemma("sich"))
  );
  /**
   * The same for "wider": "widersprechen", "widerrufen", and "setzen" only with a reflexive, as in
   * "sich widersetzen".
   */
  static final NodePattern inseparableVerbsWithWider = NodePattern.or(
    N.lemma("sprechen|rufen"), N.lemma("setzen").withDependent("det:poss", N.lemma("sich")));
  /**
   * The same for "um" ("umgeben", "umkreisen", "umringen"); the form alternative matches inflected
   * pieces of a split "umarmen" such as "arme", "armst" or "armten".
   */
  static final NodePattern inseparableVerbsWithUm =
    NodePattern.or(N.lemma("geben|kreisen|ringen"), N.form("arm(en?|s?t|te(st|t|n)?)"));
  /**
   * The same for "hinter" ("hintergehen", "hinterfragen"), plus the participle piece "gangen" from
   * "hintergangen".
   */
  static final NodePattern inseparableVerbsWithHinter = NodePattern.or(N.lemma("gehen|fragen"), N.form("gangen"));
  /**
   * The same for "durch" ("durchleben", "durchsuchen", "durchschauen"), plus inflected pieces of a
   * split "durchqueren".
   */
  static final NodePattern inseparableVerbsWithDurch = NodePattern.or(
    N.lemma("leben|suchen|schauen"), N.form("quer(en?|s?t|te(st|t|n)?)"));

  /**
   * Stems that form separable verbs with "zu" ("zuarbeiten", "zuhören"), each followed by "en",
   * plus "zurren" and the "-ern" verbs "sichern" and "flüstern". verbPrefixSeparation and
   * infinitiveWithPrefixBeforeZu spell out the same alternation inline instead of referencing this
   * string, so a new stem has to be added in each place where it should take effect.
   */
  static final String zuVerb =
    "((arbeit|bau|bei(ß|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|diktier|dreh|drück|eign|erkenn|fall|fax|flieg|flie(ß|ss)|frier|füg|führ|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif|hak|halt|häng|hau|heil|jauchz|" +
    "kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg|lach|lad|lang|lass|lauf|leg|leit|löt|mach|mess|misch|mut|näh|nehm|neig|" +
    "ordn|pack|park|pfropf|prost|rat|raun|rechn|red|reich|reit|richt|roll|ruf|rüst|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp|schneid|schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|stimm|stopf|sto(ß|ss)|streb|ström|stürz|text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)" +
    "en|zurren|(sich|flüst)ern)";

  /**
   * A "zu" that is not an adverbial modifier, i.e. not the degree word of "zu schnell"; both the
   * verb prefix and the infinitive particle pass this test.
   */
  static final NodePattern zuNotAdvmod = N.form("zu").noHeadRelation("advmod");

  /**
   * Regex group for "gehen" or "laufen"; the lemma lists below write the same group out inline.
   */
  private static final String gehenOrLaufen = "(gehen|laufen)";

  /**
   * Verbs that are inseparable with "über" ("überzeugen", "überblicken", "übersehen"). "geben"
   * counts only reflexively ("sich übergeben"), detected by a reflexive object or an expl:pv
   * dependent. Used by the "über" prefix alternative and by alwaysInseparableVerbs.
   */
  private static final NodePattern inseparableVerbsWithUeber = NodePattern.or(
    N.lemma("zeugen|blicken|leben|fallen|raschen|setzen|treiben|weisen|sehen|dehnen|lappen|lagern|kämmen|winden"),
    N.lemma("geben").andOr(N.withDependent("obj", N.pos("PRO:REF.*")), N.withDependent("expl:pv"))
  );

  /**
   * "ziehen" and "treten" are kept out of the plain "über" prefix alternative and handled by
   * separableInseparablePrefix instead, which covers readings like "jemanden über den Tisch
   * ziehen".
   */
  private static final NodePattern ziehenTreten = N.lemma("ziehen|treten");

  /**
   * Police, military and security-service nouns by lemma. As subject, object or similar argument
   * of "nehmen", or with "genommen", they point to the arrest sense, so "fest nehmen" becomes
   * "festnehmen".
   */
  private static final NodePattern securityForces =
    N.lemma(".*(Poliz(ei|ist)|Beamte|Militär)|Sicherheits(dienst|kraft)|(Ordnungs|Kriminal)amt|(Euro|Inter)pol");

  /**
   * "fest" as a separate word, shared by the verb-prefix and adjective builders.
   */
  static final NodePattern fest = NodePattern.N.form("fest");
  /**
   * A node whose case marker is "an" or "am"; the "fest" + "nehmen" alternative rejects a verb
   * with an obl carrying this marker, and the adjective "fest genommen" may carry one optionally.
   */
  static final NodePattern withDependentAnAm = NodePattern.N.withDependent("case", NodePattern.N.form("a[nm]"));

  /**
   * "an", "ab" or "auf"; together with a bare "Berg" before them, adverbSeparation joins them to
   * "bergan", "bergab" or "bergauf".
   */
  private static final NodePattern anAbAuf = NodePattern.N.form("a(n|b|uf)");
  /**
   * "Berg" as a form. separablePrefix refuses "an/ab/auf" directly after a bare "Berg" (one
   * without determiner, case or adjective), so that pair is not read as prefix plus verb.
   */
  private static final NodePattern berg = NodePattern.N.form("Berg");
  /**
   * A node with a determiner, possessive, case marker or adjective placed before it, where that
   * dependent is not only tagged ADV:MOD. It signals that the word sits in a noun phrase: many
   * builders require it (nominal use) or forbid it (verbal or adverbial use).
   */
  static final NodePattern withDependentsDetCaseAmod = NodePattern.N.withDependent("det(:poss)?|case|amod", NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD")));

  /**
   * Any node tagged as a noun, i.e. with a tag beginning "SUB".
   */
  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  /**
   * A direct object that is a reflexive pronoun, a proper name or an animate noun. "jemanden wach
   * halten" is the literal sense and stays two words, while verbsInFigurativeMeaning joins
   * "wachhalten" only without such an object.
   */
  private static final NodePattern withAnimateOrReflOrName = NodePattern.N.withDependent("obj", NodePattern.or(NodePattern.N.pos("(PRO:REF|EIG).*"), SemanticRules.animate));
  /**
   * An obl dependent naming a time unit or a part of the day ("die ganze Nacht wach halten"); like
   * the object above it signals the literal sense of "wach halten".
   */
  private static final NodePattern withPartsOfDayOrTime = NodePattern.N.withDependent("obl", NodePattern.N.lemma(SemanticRules.timeUnit + "|((nach|vor)?mittag|abend|nacht|morgen)"));

  /**
   * Builds the verb-prefix alternatives. A separable prefix written apart from its verb in the
   * infinitive, in a subordinate clause or as a participle is joined to it. Fixed groups such as
   * "zugute kommen", "vor bei gehen", "zu nichte machen" and "drauf los reden" are joined. Some
   * joined forms with a literal sense ("dicht machen", "näher kommen", "wach halten", "Fuß
   * fassen", "gut haben") are split again. The unnumbered local zuPrefix is a "zu" before a verb
   * from the zu-stem list that is not the infinitive particle of a clause, and not part of "wieder
   * zu sehen" or "ab und zu"; its many excluded head shapes are those where "zu" introduces an
   * infinitive.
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

    // Verbs that join with "hoch". The literal is split across lines in the middle of words ("lan"
    // + "gen", "stelle" + "n", "k" + "ochen"), so edits must keep those pieces adjacent or the
    // alternatives change.
    String verbsStartingWithHoch = "schalten|rechnen|stapeln|steigen|fahren|gehen|biegen|blicken|bringen|drehen|pusc?hen|gucken|halten|heben|kurbeln" +
      "|werfen|ziehen|bekommen|binden|dienen|fliegen|holen|hopsen|jagen|jubeln|kommen|kraxeln|lan" +
      "gen|leben|nehmen|peitschen|ragen|rappeln|päppeln|rei(ß|ss)en|schaukeln|scheuchen|schicken|" +
      "schieben|schnellen|schrauben|schrecken|sehen|senden|spielen|springen|stecken|stemmen" +
      "|tragen|treiben|wölben|wuchten|arbeiten|klettern|krempeln||schleppen|preisen|stehen|stelle" +
      "n|stilisieren|winden|wirbeln|bocken|branden|brechen|drücken|dürfen|hüpfen|kämmen|klappen|k" +
      "ochen|können|kriechen|kriegen|schauen|schichten|schie(ß|ss)en|schlagen|schleichen|schleude" +
      "rn|schürzen|schwingen|scrollen|sollen|spülen|streben|strecken|streifen|stülpen|türmen|lager" +
      "n|wischen|kämpfen|krabbeln|laden|laufen|pumpen|legen|rutschen|stechen|tragen";

    // "fernbedienen" is inseparable: the "fern" prefix alternative refuses it as head, while
    // alwaysInseparableVerbs joins a split "fern bedienen".
    NodePattern bedienen = NodePattern.N.lemma("bedienen");

    // Separable prefixes paired with the verbs they may join. The first alternative lists general
    // prefixes and removes non-prefix uses: "an/ab/auf" after a bare "Berg", a word before "sein",
    // "weg" with "beobachten", "unter/wider" with inseparable verbs, "her" in "von … Seite her",
    // and subjects. The later alternatives tie one prefix to listed heads, mostly through
    // directlyBeforeOrWithHead ("fest halten", "kaputt lachen", "mit arbeiten"). The tail after
    // the or() drops fixed phrases ("nach wie vor", "hin und her", "verkehrt herum"),
    // circumposition halves, words glued after a hyphen, name parts, words with their own
    // determiner, modifier, coordinator or marker (except "gut"), and conjuncts with their own
    // subject.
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

    // Guard for the partly separable prefixes: a prefix that is itself a preposition's case marker
    // ("um den See fahren") must not be joined.
    NodePattern noCase = NodePattern.N.noHeadRelation("case");

    // Prefixes that are separable only in some readings ("umfahren", "überfahren", "unterhalten",
    // "wiederholen", "hinterlassen", and "wiederwählen" with "zum …" or "als …"); they are join
    // candidates only through this pattern and only under noCase.
    NodePattern separableInseparablePrefix = NodePattern.or(NodePattern.N.form("um|über").withHead(NodePattern.N.lemma("fahren")),
      NodePattern.N.form("unter").withHead(NodePattern.N.lemma("halten")),
      NodePattern.N.form("wieder").withHead(NodePattern.N.lemma("holen")),
      NodePattern.N.form("über").withHead(ziehenTreten), // "jemanden über den Tisch ziehen"
      NodePattern.N.form("hinter").withHead(NodePattern.N.lemma("lassen|legen|gehen")),
      NodePattern.N.form("wieder").withHead(NodePattern.N.lemma("wählen").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("zu[rm]?|als"))))).and(noCase);

    // Verbs that are written together with the preceding part, matched on the verb right after the
    // split-off part: the inseparable lists above, "fernbedienen", "schlafwandeln", any verb after
    // "ver/be/emp/ent/miss/zer", and "gelingen" after "ge". The token before the split-off part
    // must not be a determiner, and a verb with a case marker before it (other than "gangen") is
    // skipped because that marks a noun phrase.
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

    // A single lowercase letter, checked among the arguments of "schreiben" in the "groß/klein
    // schreiben" alternative.
    NodePattern letter = NodePattern.N.form("[a-zäöüß]");

    // Last word of the sentence or a word right before a comma: the place where a detached
    // "statten" or "teil" ends its clause and is glued to the previous word.
    NodePattern lastWordOrBeforeComma = NodePattern.or(CommonPatterns.lastWord, NodePattern.N.directlyBefore(CommonPatterns.comma));

    // Each top-level alternative pairs its own conditions with a message and corrector. The second
    // one is the main join: a verb directly after a marked "Prefix" from the three prefix sets, in
    // a root, clausal, or suitable conj position. That verb is a subjectless imperative, or a verb
    // that is not a plain main-clause predicate, since a detached prefix is correct there.
    // Excluded are "nichts zu sagen", inverted finite verbs, heads of zu-infinitive groups,
    // "antworte … zurück", and "zu treffen" with a first- or second-person subject. The final
    // andNot skips heads inside quotes unless the clause holds only quoted material and
    // punctuation.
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
          // The prefix marked by the main alternative; it can be a plain separable prefix, a
          // partly separable one, or a "zu" prefix.
          Node prefix = m.getMarkedNode("Prefix");
          // Capitalisation is kept only when the prefix opens the sentence; elsewhere its
          // lowercase form is used, so "dass er an fängt" gives "anfängt".
          String verbForm = CommonPatterns.firstToken.matches(prefix) ? prefix.form() : prefix.lowForm();
          // The verb is appended in lowercase however it was written.
          verbForm += n.lowForm();
          // rawReplace covers the text offsets from the prefix start to the verb end, so the space
          // between them disappears: "auf hören" becomes "aufhören".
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
        // Drops the first three characters, "vor", from the verb form and rebuilds the phrase:
        // "außen vorlassen" becomes "außen vor lassen", "außen vorgelassen" becomes "außen vor
        // gelassen".
        String replacement = "außen vor " + n.lowForm().substring(3);
        // Both nodes, "außen" and the verb, are replaced together so the corrected text stays one
        // unit.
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
          // Start is the token before "statten" or "teil", i.e. "von" or "zu". This branch runs
          // when the word is directly before its head verb.
          Node head = m.getMarkedNode("Start");
          // Joins the three words in lowercase: "von statten gehen" becomes "vonstattengehen", "zu
          // teil werden" becomes "zuteilwerden".
          String replacement = head.lowForm() + n.lowForm() + n.neighbor(1).lowForm();
          // The replacement runs from Start to the verb and is quoted in the message.
          return m.withCorrector(NodeCorrector.replaceNodes(head, n.neighbor(1), replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
        }), NodePattern.N.directlyBefore(NodePattern.N.form("zu").directlyBeforeHead()).and((n, m) -> {
          // Variant with the infinitive particle standing between the word and its head verb.
          Node head = m.getMarkedNode("Start");
          // Inserts "zu" inside the new verb: "von statten zu gehen" becomes "vonstattenzugehen".
          String replacement = head.lowForm() + n.lowForm() + "zu" + n.neighbor(2).lowForm();
          // Uses the infinitive-clause message, the same wording as INFINITIVE_WITH_ZU_MSG.
          return m.withCorrector(NodeCorrector.replaceNodes(head, n.neighbor(2), replacement)).withMessage("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
        }),
        lastWordOrBeforeComma.message("Meinten Sie das Verbpräfix \u201e$Start$_\u201c?").and(CommonPatterns.forceConcatWithPrev)),
      NodePattern.N.lemma("kommen|halten").directlyAfter(
        NodePattern.or(NodePattern.N.form("gute").directlyAfter(NodePattern.N.form("zu").markAs("Start")), NodePattern.N.form("zugute").markAs("Start"))
      ).and((n, m) -> {
        // Start is either the separate "zu" of "zu gute" or an already joined "zugute"; in both
        // cases everything up to the verb is rewritten.
        Node head = m.getMarkedNode("Start");
        // "zu gute kommen" and "zugute halten" become "zugutekommen" and "zugutehalten".
        String replacement = "zugute" + n.lowForm();
        return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
      }),
      NodePattern.or(alwaysInseparableVerbs.message("Untrennbare Verben werden immer zusammengeschrieben"),
        NodePattern.N.pos("VER:INF:NON|VER:IMP:PLU:SFT").directlyAfter(NodePattern.N.form("ge")).message("Beim Partizip Perfekt wird \u201ege-\u201c zusammengeschrieben")
      ).and(CommonPatterns.forceConcatWithPrev),
      NodePattern.or(NodePattern.ROOT, NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")).noLemma("abfälschen|einen|enttäuschen|führen|scheinen|sein|verlaufen|werden")
        .directlyAfter(NodePattern.N.form("bei").directlyAfter(NodePattern.N.form("vor").andNot(NodePattern.N.afterHead().withHead(NodePattern.N.withDependent("case", NodePattern.N.form("a[mn]")))).markAs("Start")))
        .and((n, m) -> {
        // Start is the "vor" of a split "vor bei"; it is refused when "vor" follows a head that
        // has an "am/an" case marker.
        Node head = m.getMarkedNode("Start");
        // "vor bei gehen" becomes "vorbeigehen"; the lemmas excluded above ("sein", "werden",
        // "scheinen", "führen" …) keep their separate reading.
        String replacement = "vorbei" + n.lowForm();
        return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
      }),
      NodePattern.N.lemma("machen").directlyAfter(NodePattern.or(NodePattern.N.form("nichte").directlyAfter(NodePattern.N.form("zu").markAs("Start")), NodePattern.N.form("zunichte").markAs("Start")))
        .and((n, m) -> {
          // Start is the "zu" of "zu nichte" or a joined "zunichte".
          Node head = m.getMarkedNode("Start");
          // "zu nichte machen" and "zunichte machen" both become "zunichtemachen".
          String replacement = "zunichte" + n.lowForm();
          return m.withCorrector(NodeCorrector.replaceNodes(head, n, replacement)).withMessage("Das Verb \u201e" + replacement + "\u201c wird zusammengeschrieben");
        }),
      NodePattern.N.form("daraufhin").withHead(NodePattern.N.lemma("weisen|deuten").withDependent("ccomp").markAs("HeadVerb"))
        .andOr(NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb"))).correct(NodeCorrector.replace("darauf hin"))
            .and((n, m) -> {
              // HeadVerb is "weisen" or "deuten" with a clausal complement. This branch is taken
              // when "daraufhin" is not right before that verb, and it suggests "darauf hin".
              Node headVerb = m.getMarkedNode("HeadVerb");
              // The message names the verb whose separable prefix "hin" is, e.g. "weisen".
              return m.withMessage("\u201eHin\u201c ist ein trennbares Präfix von \u201e" + headVerb.lowForm() + "\u201c");
            }),
          NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb")).and((n, m) -> {
            // findMarkedNode yields null when the mark is absent; the matcher then returns null,
            // which rejects the match.
            Node headVerb = m.findMarkedNode("HeadVerb");
            if (headVerb == null) return null;
            // Replaces "daraufhin weisen" with "darauf hinweisen": the verb takes back its prefix
            // and "darauf" stands alone.
            return (m.withCorrector(NodeCorrector.replaceNodes(n, headVerb, "darauf hin" + headVerb.lowForm())))
              .withMessage("Mit \u201ehin" + headVerb.lowForm() + "\u201c muss \u201edarauf\u201c getrennt geschrieben werden");
          })),
      drauflosVerb.andOr(NodePattern.N.directlyAfter(NodePattern.N.form("zu").directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start")))),
        NodePattern.N.directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start"))))
        .and((n, m) -> {
          // Start is the "drauf" of "drauf los"; the span from it to the verb is rewritten.
          Node head = m.getMarkedNode("Start");
          // Builds "draufloszu" plus the verb, e.g. "drauf los zu reden" becomes
          // "draufloszureden".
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
        // The anchor is "er" after "zu"; it is glued to the following infinitive, e.g. "er" +
        // "klären" gives "erklären".
        String concat = n.form() + n.neighbor(1).form();
        // Only when the tagger reads the concatenation as a verb is the split treated as an error;
        // "zu" stays separate, so "zu er klären" becomes "zu erklären".
        if (n.tree().treeSupport().tagToken(concat).hasPos("VER.*")) {
          return m.withCorrector(NodeCorrector.replaceNodes(n, n.neighbor(1), concat));
        }
        // No verb reading: null rejects the match.
        return null;
      }).message("Meinten Sie das Verb \u201e$_$Verb\u201c?")
      )
        .andNot(GermanTreePatterns.headInQuotes.andNot(GermanTreePatterns.clause.withOnlyDependents(NodePattern.or(CommonPatterns.insideQuotes, NodePattern.PUNCT))))
      ;
  }

  /**
   * Reciprocal words that, as object or modifier, point to the figurative joined verb, as in
   * "einander nahestehen" or "sich gegenseitig kaltstellen".
   */
  static final NodePattern einanderGegenseitig = N.form("einander|gegenseitig");

  /**
   * Adjective + verb pairs that are joined in a figurative sense: wachhalten,
   * nahetreten/nahestehen, schiefgehen, schwerfallen, klarmachen, kaltstellen,
   * gutheißen/gutschreiben/gutsagen/gutsprechen and glattgehen. Each alternative marks the verb as
   * "Verb" and reads the sense off its arguments. The shared tail joins the adjective with the
   * verb, or with "zu" plus verb as three nodes, and skips verbs that are themselves subjects. The
   * message quotes the marked verb.
   */
  private static NodePattern verbsInFigurativeMeaning() {
    // Dative personal pronoun: "es fällt mir schwer" points to the figurative "schwerfallen".
    NodePattern personalPronInDative = N.pos("PRO:PER:DAT.*");
    // A verb without direct or indirect object; "schwer fallen" and "klar machen" also count as
    // figurative in that case.
    NodePattern noIobj = N.noDependents("i?obj");
    // An advmod "zu", "allzu" or "viel zu" keeps the adjective graded and separate: "jemandem zu
    // nahe treten" is not joined.
    NodePattern withDependentsZu = N.withDependent("advmod", NodePattern.or(N.inFormSequence(0, new String[]{"viel", "zu"}), N.form("(all)?zu")));

    // Every alternative anchors on the adjective. "nahe" joins only when the verb has an animate,
    // pronoun, proper-name or reciprocal object, "schief" only when it has no advmod, and "kalt"
    // mainly with an animate or reflexive accusative object.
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
            // "für gut heißen": adjective and verb are joined and "für" is dropped, so the
            // replacement starts at the token before the adjective.
            String replacement = node.form() + node.neighbor(1).form();
            // "etwas für gut heißen" becomes "etwas gutheißen".
            return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1), replacement));
          }),
          joinWithNextNode()))
      .andNot(N.withHead(N.withHeadRelation("nsubj")))
      .message("In übertragener Bedeutung schreiben Sie „$_$Verb“ zusammen");
  }

  /**
   * Handles "zurecht" and "zu recht". As an adverb, "zurecht" becomes "zu Recht". As prefix or
   * mark of a verb from verbsWithPrefixZurecht (marked End), it is joined with that verb, directly
   * or across "zu". "zu recht" before such a verb gets both the verb join and "Recht" as noun.
   * Optionally the reading "zu Recht …" is offered as an extra correction, unless the verb is
   * "kommen" with a "mit" phrase.
   */
  private static NodePattern verbsWithZurecht() {
    // A node followed by a separate infinitive "zu"; it selects the three-node join.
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
            // Start is "zurecht" or the "zu" of "zu recht"; End is the head verb.
            Node start = match.getMarkedNode("Start");
            Node end = match.getMarkedNode("End");
            // If the word after the anchor is a joined "zu…" verb, its "zu" is split off; a
            // separate "zu" is kept; otherwise the verb form is used as written.
            String verb = node.neighbor(1).hasForm("zu.+") ? "zu " + end.form().substring("zu".length()) :
                          node.neighbor(1).hasForm("zu") ? "zu " + end.form() : end.form();

            // "zurecht zu finden" becomes "zu Recht zu finden", "zurecht finden" becomes "zu Recht
            // finden".
            return match.withCorrector(NodeCorrector.replaceNodes(start, end, "zu Recht " + verb));
          }))
      );
  }

  /**
   * Joins a separable verb written apart around its infinitive "zu"; the anchor is the "zu".
   * Either it precedes a verb that already starts with "zu" ("zu zuhören" becomes "zuzuhören"), or
   * it stands between a prefix and an infinitive ("an zu hören" becomes "anzuhören"). The prefix
   * must depend on that verb or belong to "hinweg zu kommen". It can be a separable prefix,
   * another "zu", or the "sicher" of "sicher zu gehen". "sein" qualifies only in "los zu sein".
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
            // The marked prefix; it can itself be a second "zu", as in "zu zu machen", which
            // becomes "zuzumachen".
            Node prefix = match.getMarkedNode("Prefix");
            Node verb = match.getMarkedNode("Verb");
            // The prefix keeps its case only when it opens the sentence, then "zu" and the
            // lowercased verb follow: "An zu hören" at the start becomes "Anzuhören".
            String concat = (!CommonPatterns.firstToken.matches(prefix) ? prefix.lowForm() : prefix.form()) + "zu" + verb.lowForm();
            // A raw text replacement from the prefix start to the verb end removes both spaces in
            // one edit.
            return match.withCorrector(NodeCorrector.rawReplace(prefix.startOffset(), verb.endOffset(), concat));
          })
      )
      .message("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
  }

  /**
   * Splits "drumherum" or "darumherum" that stands glued before a verb: the adverb stays apart and
   * "herum" becomes the verb's prefix. A second alternative splits an untagged form with the verb
   * already attached ("drumherumreden" becomes "drum herumreden").
   */
  private static NodePattern verbsWithDrumHerum() {
    return NodePattern.or(N.form("da?rumherum")
        .directlyBefore(N.pos("VER:(INF|PA2):(SFT|NON)").noLemma("sein|entstehen"))
        .and((node, match) -> {
          // "herum" plus the following infinitive or participle, e.g. "herumreden".
          String concat = "herum" + node.neighbor(1).form();
          // Accepted only if the tagger reads that string as a verb.
          if (node.tree().treeSupport().tagToken(concat).hasPos("VER.*")) {
            // Keeps the long or short adverb as the writer used it.
            String adv = node.hasForm("darum.+") ? "darum" : "drum";
            // Two edits: the verb becomes "drum herumreden" and the "drumherum" node is removed,
            // so "drumherum reden" becomes "drum herumreden".
            return match.withCorrector(NodeCorrector.replace(node.neighbor(1), adv + " herum" + node.neighbor(1).form())
              .join(NodeCorrector.removeNode(node)));
          } else {
            // No verb reading: no match.
            return null;
          }
        }),
      N.form("da?rumherum.+").noPos().correct(NodeCorrector.regexReplace("d(a)?rum(.*)", "d$1rum $2"))
    )
      .andNot(withDependentsDetCaseAmod)
      .andNot(N.withHeadRelation("advmod").afterHead())
      .message("„D(a)rum“ wird getrennt geschrieben, „herum“ ist ein Verbpräfix");
  }

  /**
   * "maß" or "mass" as a separate word before the second part of a compound.
   */
  static final NodePattern mass = N.form("ma(ß|ss)");
  /**
   * Lemma "halten" or "haltend", second part of "maßhalten".
   */
  static final NodePattern halten = N.lemma("haltend?");

  /**
   * Joins "maß" with a following word written apart, both in lowercase: "maß geschneidert" becomes
   * "maßgeschneidert". The second alternative is case-sensitive "maß" before "halten"/"haltend",
   * with the message recommending "maßhalten".
   */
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

  /**
   * "Rabatt Code(s)": nounSeparation refuses to join it, and
   * twoWordCompoundNounWithHyphenBothCapitalized hyphenates it to "Rabatt-Code".
   */
  private static final NodePattern rabattCode = N.inFormSequence(0, new String[]{"Rabatt", "Codes?"});
  /**
   * "nonstop" with "Flug" or "Kino" in any listed inflection; handled the same way, e.g.
   * "Nonstop-Flug".
   */
  private static final NodePattern nonstopFlugOrKino = N.inFormSequence(0, new String[]{"nonstop", "(Fl(ug(e?s)?|ügen?)|Kinos?)"});

  /**
   * Anchor index 2 is the third word of "in frage stehen/kommen/stellen/Stellung" used as a noun
   * (with determiner, case or adjective and no object); threeWordCompoundNoun rewrites it as
   * "Infrage…".
   */
  static final NodePattern compoundNounWithInFrage = N.inFormSequence(2, new String[]{"in", "frage", "stehen|kommen|stellen|stellung(en)?"})
    .and(withDependentsDetCaseAmod).noDependents("obj");
  /**
   * A MISC-labelled noun or uppercase word before a MISC "Master"/"Bachelor…" word, linked to it
   * as head or dependent; excluded from nounSeparation and hyphenated by
   * twoWordCompoundNounWithHyphenBothCapitalized, e.g. "Informatik Master" becomes
   * "Informatik-Master".
   */
  private static final NodePattern masterBachelorCompound =
    N.label("MISC")
      .andOr(noun, CommonPatterns.upperCase)
      .directlyBefore(N.form("(Master|Bachelor)(s|studi(ums?|engang(e?s)?)|(abschluss|zeugnis)(es)?)?").label("MISC"))
      .andOr(N.directlyBeforeHead(), N.withNeighbor(1, N.directlyAfterHead()));

  /**
   * Two English words in a row; most noun-joining branches skip such pairs.
   */
  private static final NodePattern englishWordsInSequence = GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord);

  /**
   * Field variant of the hyphenation as a NodeMatcher over the node and the next token. A bare
   * name resolves to this field, while a call with two node arguments resolves to the statically
   * imported CommonPatterns method.
   */
  private static final NodeMatcher hyphenateNeighbors = (node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));

  /**
   * Wraps makeCompoundWithNext(Node) as a pattern: a null compound means no match, otherwise the
   * node and its next token are replaced by the compound.
   */
  private static final NodePattern makeCompoundWithNext = NodePattern.custom((node, match) -> {
    String compound = makeCompoundWithNext(node);
    return compound == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound));
  });

  /**
   * Joins or hyphenates nouns written apart. The branches cover three-word compounds, "riesen" +
   * noun, adjective or adverb + noun, and noun pairs that show agreement or government problems.
   * They also cover compound or nmod pairs that form an accepted compound, a listed set of single
   * words, and hyphenation with abbreviations and English words. Further branches handle day names
   * with parts of the day and a list of fixed pairs. The long tail of andNot filters keeps idioms,
   * names, products and other expressions apart.
   */
  static NodePattern nounSeparation() {
    // Whole-word regexes for the capitalised-pair branch: the concatenation of both words must
    // match one of them, e.g. "Welt" + "krieges" gives "Weltkrieges".
    String singleWord = "(Bachelor|Master)(abschluss|studium)|Fragezeichens?|Pflege(fall(e?s)?|f\u00e4llen?)|Studentenwohnheim(e?s|en?)?|Fu(ss|\u00df)ballspieler(in(nen)?|[sn])?|Weltkriege?s?|Deutschkurs(es?)?|Tagesreisen?|(Abend|Mittag)essens?|Pr\u00e4sidentenmaschinen?|Praxisf\u00e4higkeit(en?)";
    // A nominal argument with a flat dependent directly after it. That dependent is not
    // hyphen-linked, not a number, and not an event, person or geopolitical entity. Words labelled
    // PRODUCT or PERSON, words whose lowercase form reads as predicative adjective, and words
    // after an opening quotation are refused.
    NodePattern candidateWithDependentFlat = NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("flat", NodePattern.N.directlyAfterHead().noDependents("punct", CommonPatterns.HYPHEN_NODE).noPos("ZAL").noLabel("EVENT|PERSON|GEO_POLITICAL_ENTITY"))
                                         .andNot(CommonPatterns.lowercasedHasPos("Adj.*").andNot(NodePattern.N.noPos(".*PRD:GRU")))
                                         .noLabel("PRODUCT|PERSON").noDependents("punct", CommonPatterns.HYPHEN_NODE)
                                         .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation));
    NodePattern labels = NodePattern.N.label("PERSON|ORGANIZATION");
    NodePattern location = NodePattern.N.label("LOCATION");
    // Two leading capitals mark an abbreviation head, which is not joined with a preceding noun.
    NodePattern formStartsWithTwoCapitalLetters = NodePattern.N.formCaseSensitive("[A-Z]{2}.*");
    // A digit glued to a counted noun ("3Zimmer"); it is hyphenated with the next noun below
    // rather than joined.
    NodePattern noSpaceNumNoun = NodePattern.N.form("\\d(Zimmer|Tage|Sterne|Zoll|Stunden|Farben|Minuten|G\u00e4nge|Jahres|L\u00e4nder|Klassen|Seiten)");
    // The pair "Riesen Dank" is not treated as a compound head here.
    NodePattern riesenDank = NodePattern.N.inFormSequence(1, "Riesen", "Dank");
    // The heads "Willen" and "Mail" are not joined with a preceding noun.
    NodePattern willenOrMail = NodePattern.N.form("Willen|Mail");
    NodePattern product = NodePattern.N.label("PRODUCT");
    // "Erste Hilfe" plus a listed noun, with Start and End around it; that shape belongs to
    // threeWordCompoundWithHyphen ("Erste-Hilfe-Kurs") and is excluded here.
    NodePattern ersteHilfeTerms = NodePattern.N.inFormSequence(1, "Erste", "Hilfe")
                                      .withNeighbor(-1, NodePattern.N.markAs("Start"))
                                      .directlyBefore(wordsMakeCompoundWithErsteHilfe.markAs("End"));
    // The delegated builders come first. The next branch joins a noun with its flat dependent or
    // compound head when the pair involves units, a digit-glued noun, or an agreement/government
    // problem. The branch after it joins bare compound or nmod pairs through makeCompoundWithNext
    // under many exclusions.
    return NodePattern.or(
      threeWordCompoundNoun(),
      nounsStartingWithRiesen(),
      compoundNounsFormedByAdjOrAdverbAndNouns(),
      NodePattern.or(
        candidateWithDependentFlat,
        NodePattern.N.directlyBeforeHead().withHead("compound", noun.andNot(labels).andNot(willenOrMail).andNot(riesenDank).andNot(formStartsWithTwoCapitalLetters))
      ).noDependents("nummod").andNot(englishWordsInSequence)
       .andOr(SemanticRules.units, NodePattern.custom(first -> {
         // A relaxed agreement set is built for the head; if none can be built, the custom check
         // fails.
         AgreementSet headSet = AgreementSet.createRelaxed(Objects.requireNonNull(first.head()));
         if (headSet == null) return false;
         // The first word is taken as the main element of that set; a government or agreement
         // issue shows that the two words do not form a grammatical phrase, which points to a
         // compound.
         AgreementSet firstSet = headSet.withMain(first);
         if (firstSet == null) return false;
         return firstSet.hasGovernmentIssue() || firstSet.hasAgreementIssue();
       }), noSpaceNumNoun).and((node, match) -> {
         // At the first or second token there is no second token to look back to, so only the
         // plain compound is tried.
         Node next = node.neighbor(1);
         Node prev = node.prevNode();
         if (prev == null || prev.prevNode() == null) return makeCompoundWithNext.match(node, match);

         // Digit-glued form: its first character is the number.
         if (noSpaceNumNoun.matches(node)) {
           // "3Zimmer Wohnung" becomes "3-Zimmer-Wohnung"; the form regex allows exactly one
           // digit, so charAt(0) and substring(1) split it correctly.
           return match.withCorrector(NodeCorrector.replaceNodes(node, next, node.form().charAt(0) + "-" + node.form().substring(1) + "-" + next.form()));
         } else {
           // Candidate for a noun that already follows a hyphen.
           String firstPartHyphenSecondPart = node.form() + "-" + next.form();
           // Inside a hyphenated chain the pair is hyphenated rather than joined, unless the chain
           // starts with "anti": "Corona-Test Zentrum" becomes "Corona-Test-Zentrum".
           if (prev.hasForm("-") && !prev.prevNode().hasForm("anti")) {
             return match.withCorrector(NodeCorrector.replaceNodes(node, next, firstPartHyphenSecondPart));
           }
           // Otherwise the joined form from makeCompoundWithNext, if one is accepted.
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
                      // Second is the infinitive after the capitalised noun First; its case marker
                      // stands before First, as in "beim Rad fahren".
                      Node second = match.getMarkedNode("Second");
                      // Joins noun and lowercased infinitive into a nominalised verb, "beim
                      // Radfahren", and reports both words.
                      return match.withCorrector(NodeCorrector.replaceNodes(first, second, first.form() + second.lowForm()))
                                  .withReportedNodes(first, second);
                    }),
      CommonPatterns.capitalized
        .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
        .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, CommonPatterns.capitalized
          .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|dep|appos|flat"))).markAs("Second")))
        .and(NodePattern.custom((first, match) -> {
          // Second may follow First across a hyphen-like token.
          Node second = match.getMarkedNode("Second");
          String concat = first.form() + second.lowForm();
          // Only concatenations listed in singleWord are accepted; any other pair is no match.
          if (!concat.matches(singleWord)) return null;

          // The reported range runs from the start of First to the end of Second, including any
          // hyphen between them.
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
      // Second is the marked noun right after First in the chosen branch.
      Node second = match.getMarkedNode("Second");
      String concat = first.form() + second.lowForm();
      // Hyphenation is always offered: "Antigen Test" becomes "Antigen-Test".
      match = match.withCorrector(CommonPatterns.hyphenateNeighbors(first, second));
      // If the tagger reads the joined string as a noun and First is not already after a hyphen,
      // the closed compound is offered as well ("Antigentest").
      if (first.tree().treeSupport().tagToken(concat).hasPos("SUB.*") && !CommonPatterns.HYPHEN_NODE.matches(first.prevNode())) {
        match = match.withCorrector(NodeCorrector.replaceNodes(first, second, concat));
      }
      // Both words are reported, since either may be where the writer expects the error.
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
                                         // Compound of this day with the following part of the
                                         // day: "Dienstag abend" becomes "Dienstagabend".
                                         String compound = node.form() + node.neighbor(1).lowForm();
                                         // Start is the first day in the coordination; Middle,
                                         // when found, is a day between the first and last.
                                         Node start = match.getMarkedNode("Start");
                                         Node middle = match.findMarkedNode("Middle");
                                         // A hyphen marks the shared second part on the earlier
                                         // days: "am Montag und Dienstag abend" becomes "am
                                         // Montag- und Dienstagabend". With a Middle day, "-," is
                                         // inserted after Start only when the token after Start is
                                         // itself a day, and Middle also gets "-".
                                         return match.withCorrector(
                                           NodeCorrector.replaceNodes(node, node.neighbor(1), compound)
                                                        .join(middle != null && SemanticRules.dayOfWeek.matches(start.neighbor(1))? NodeCorrector.insertAfter(start, "-,") : NodeCorrector.insertAfter(start, "-"))
                                                        .join(middle != null? NodeCorrector.insertAfter(middle, "-") : null));
                                       })),
      withDependentsDetCaseAmod.markAs("Start")
      .directlyBefore(SemanticRules.dayOfWeek
                        .directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
                        .and((node, match) -> {
                          // Start directly precedes the day. The day is joined with the part of
                          // the day, and "-," is inserted after Start.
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

  /**
   * Hyphenates compounds whose first part is an abbreviation (abbrAsPartOfCompound), e.g. "EU
   * Kommission" becomes "EU-Kommission". The first group finds untagged or noun abbreviations
   * linked to a following noun by flat, appos or compound. It refuses currency names, an
   * organisation before an organisation, "FC" and "TSV", and English pairs. The second group
   * handles a following word ending in "s" or "Kabel TV" by hyphenating from the previous token.
   */
  private static NodePattern compoundsContainAbbr() {
    NodePattern organisation = N.label("ORGANIZATION");
    // A noun directly after its head, not English, with no following flat or appos sibling: the
    // second word of an abbreviation compound.
    NodePattern nounAfterHead = noun.form("[a-z]+").directlyAfterHead().andNot(englishWord)
      .andNot(N.withNextSibling(N.withHeadRelation("flat|appos")));
    // Refers to the hyphen marked earlier in the same match; used to accept a compound that is
    // already partly hyphenated.
    NodePattern beforeHyphen = N.directlyBefore(N.alreadyMarkedAs("Hyphen"));
    return abbrAsPartOfCompound
      .andOr(
        or(
          N.noPos()
            .andOr(
              N.label("GEO_POLITICAL_ENTITY|MISC|EVENT|ORGANIZATION")
                .withDependent("flat|appos", noun.directlyAfterHead().noLabel(".*"))
                .andOr(
                  N.withHead("appos", N.pos("EIG.*")),
                  or(
                    possiblyConj(withDependentsDetCaseAmod),
                    N.directlyBefore(job))
                    .noForm("RR")
                ),
              N.label("PRODUCT")
                .withDependent("det(:poss)?")
                .withDependent("flat", nounAfterHead),
              N.label(".*").directlyBeforeHead()
                .withHead("compound", noun.andOr(withDependentsDetCaseAmod, job)
                  .andNot(N.withDependent("case", N.noPos(".*")))),
              N.noLabel(".*")
                .withDependent("flat", nounAfterHead)
                .withHead("nsubj", N)
            )
            .andNot(currencyName)
            .andNot(N.withDependent("flat", N.withNextSibling(N.withHeadRelation("flat"))))
            .andNot(organisation.directlyBefore(organisation)),
          noun.andOr(
            N.label("PRODUCT").withDependent("flat", nounAfterHead.label("PRODUCT")),
            N.label("ORGANIZATION")
              .withDependent(
                "flat|appos", nounAfterHead.noPos("EIG.*")
                  .noDependents("flat|appos")
              )
              .andNot(N.onlyPos("SUB:GEN.*"))
              .noForm("FC|TSV")
              .andNot(
                organisation.directlyBefore(
                  organisation.andOr(N.pos("EIG.*"), N.form("Schweiz"))
                )
              ),
            N.andOr(N.label("GEO_POLITICAL_ENTITY|EVENT|MISC|LOCATION|LAW"), N.noLabel(".*"))
              .withDependent(
                "appos|flat",
                noun.directlyAfterHead()
                  .andNot(N.label("MISC").withDependent("nmod", N.label("MISC")))
              )
              .andNot(
                englishWord.directlyBefore(englishWord)
                  .andOr(N.withDependent("case", N.pos(".*DAT\\+AKK")), N.noDependents("det(:poss)?"))
              ),
            N.directlyBeforeHead().withHead("compound", noun)
          )
            .andOr(
              withDependentsDetCaseAmod,
              N.directlyAfter(HYPHEN_LIKE_NODE.markAs("Hyphen"))
                .andOr(
                  N.withPrevSibling(N.withHeadRelation("compound").and(beforeHyphen)),
                  N.withDependent("compound", beforeHyphen)
                )
            ),
          N.form("E(U|DV)").withDependent("appos", noun.directlyAfterHead())
        ).and(hyphenateNeighbors),
        or(
          noun.withDependent("appos|flat|compound", N.form(".+s").directlyBeforeHead().noDependents("compound")),
          N.inFormSequence(1, new String[]{"Kabel", "TV"})
            .andOr(N.directlyAfterHead(), N.withNeighbor(-1, N.directlyBeforeHead()))
        )
          .withNeighbor(-1, N.and(hyphenateNeighbors))
      )
      .message("Sollten diese Wörter zusammengeschrieben werden?");
  }

  /**
   * Adjective or adverb + noun pairs that form one noun. The first group joins a base-form
   * adjective, an ADV:MOD word, "mindest/best/kleinst/lieblings", fractions, "Doppel", "Halb", or
   * "selbst" before a superlative with the following word. That join is offered only if the
   * spellchecker accepts the result. The second group covers listed adjective–noun lemma pairs
   * ("Intensivstation", "Echtzeit") and "zu viel/wenig"; these are joined without that check.
   */
  private static NodePattern compoundNounsFormedByAdjOrAdverbAndNouns() {
    // Determiner-like words before "zu viel/wenig" that show its nominal use, as in "ein Zuviel".
    NodePattern einOrDas = N.form("ein(e[sm])?|d[ae]s|dem");
    return or(
      or(
        N.pos("ADJ:PRD:GRU").noPos("ADV.*MOD").noPos("ADJ.*(SOL|DEF|IND)").noForm("kühl|einfach")
          .markAs("FirstPart")
          .directlyBeforeHead()
          .withHead(
            "amod|advmod|compound", or(noun, N.noPos())
              .and(capitalized)
              .andNot(N.withDependent("case", not(N.form("als").directlyBefore(N.alreadyMarkedAs("FirstPart")))))
              .andNot(N.withDependent("det(:poss)?", not(N.form("viel").directlyBefore(N.alreadyMarkedAs("FirstPart")))))
              .andNot(N.withDependent(".*", N.pos("PRO:IND.*").noLemma("viel")))
              .andNot(N.label("MISC").noPos())
          )
          .noDependents()
          .andNot(englishWordsInSequence.label("PRODUCT"))
          .noLabel("ORGANIZATION|LOCATION")
          .andNot(N.form("halb").andNot(N.directlyBefore(N.lemma("Schwester|Bruder|Geschwister"))))
          .andNot(N.inFormSequence(0, new String[]{"tief", "Luft"}))
          .andNot(N.inFormSequence(0, new String[]{"dick", "Butter"}))
          .andNot(N.inFormSequence(0, new String[]{"voll", "Wut|Groll"}))
          .andNot(N.inFormSequence(0, new String[]{"teilbar", "Kaffeelöffel"}))
          .andNot(N.inFormSequence(0, new String[]{"schnell", "Geschichte"}))
          .andNot(N.inFormSequence(0, new String[]{"lang", "Zeit"}))
          .andNot(positivProzess)
        ,
        or(
          N.pos("ADV:MOD").directlyAfter(N.withHeadRelation("det"))
            .andNot(N.pos("ADJ:PRD:GRU"))
            .andNot(N.inFormSequence(0, new String[]{"mehr", "Schuld"}))
          ,
          N.noPos().form("mindest|best|kleinst|lieblings")
        )
          .directlyBeforeHead()
          .withHead("advmod|amod|compound", noun)
          ,
        or(
          N.form("Doppel|(zwei|drei)?((drit|vier|fünf|sechs|ach|zehn)tel)"),
          N.formCaseSensitive("Halb")
        )
          .andOr(
            N.withDependent("flat", noun.directlyAfterHead()),
            N.withHead("amod", noun).directlyBeforeHead()
          ),
        N.form("selbst")
          .directlyBeforeHead()
          .withHead("advmod", N.pos("ADJ.*SUP.*").withDependent("det(:poss)?"))
      )
        .andNot(N.inFormSequence(0, new String[]{"groß", ".*zimmer"}))
        .and((node, match) -> {
          // join the first part with the following noun, only if the spellchecker knows the result
          Node next = node.neighbor(1);
          // The first word keeps its letters, the next word is lowercased, and the result is
          // capitalised: "klein Stadt" gives "Kleinstadt".
          String replacement = uppercaseFirstChar(node.form() + next.lowForm());
          TreeSupport support = node.tree().treeSupport();
          // A rejection by the spellchecker returns null, so no suggestion is made for an unknown
          // compound.
          return support.isAcceptedBySpellchecker(replacement) ? match.withCorrector(replaceNodes(node, next, replacement)) : null;
        }),
      or(
        freiTag
          .andOr(
            N.directlyAfter(or(capitalized, N.directlyAfter(N.form("bis")))),
            N.directlyBefore(N.form("((nach|vor)?mittag|abend|nacht|morgen)")),
            N.withDependent("appos", GermanDateChecker.monthName),
            N.pos(".*SIN.*")
              .noDependents("det(:poss)?")
              .andNot(N.directlyAfter(N.directlyAfter(N.pos("PRO:IND.*")))),
            N.label("MISC"),
            N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("nehmen").withDependent("mark", N.form("frei")))
          ),
        grossRolle.andOr(
          N.directlyAfter(capitalized),
          N.withHead(
            "nsubj(:pass)?|i?obj|obl|nmod|compound|root",
            or(
              possiblySkipDown(
                "root",
                N.withDependent(
                  "nsubj(:pass)?|i?obj|obl|nmod|compound",
                  N.lemma("Volumen|Länge|Breite|teuer|billig|günstig")
                )
              ),
              possiblySkipDown(
                "nsubj(:pass)?|i?obj|obl|nmod|compound",
                N.lemma("kaufen|be(sorgen|stellen|nutzen|nötigen)|anschaffen|wechseln|ver(wenden|legen)|aufwickeln|reichen|(aus)?schneiden|herstellen")
              )
            )
          ),
          N.withDependent("det", N.pos("PRO:DEM.*")).withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
            N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Haushalt"))),
          N.pos(".*SIN.*").noDependents("det"),
          N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.form("[mc]?m}")),
          N.withDependent(
            "amod",
            or(
              N.lemma("(.*)(lagig|weiß)|transparent|universal|grob"),
              N.form("naturfarbenen?")
            )
          ),
          N.withDependent(
            "appos",
            N.lemma("(Toiletten)?papier|(.*)?(Krepp|Folie|Vlies|Band|Tapete|Rasen|Marke|Heu)|(Hand)?tuch|Alu(minium?)|(rauh?)faser")
          )
        ),
        or(
          lemmaAfterForm("Oma|Opa|Vater|Mutter|Tante|Onkel", "((ur){0,2})?groß|ur"),
          lemmaAfterForm("Medizin(er)?|Arzt", "allgemein"),
          lemmaAfterForm("Mail", "rund"),
          lemmaAfterForm("Schwester|Bruder|Geschwister", "halb"),
          lemmaAfterForm("Bewerbung", "initiativ"),
          lemmaAfterForm("Lage", "nieder"),
          lemmaAfterForm("Bild|Foto", "nackt"),
          lemmaAfterForm("Station|Medizin|Kurs|Zimmer|Bett|Patient", "intensiv"),
          lemmaAfterForm("Zeit", "echt"),
          lemmaAfterForm("Idee", "spitzen"),
          lemmaAfterForm("Teig", "mürbe"),
          lemmaAfterForm("Wunsch|Klasse|Sitzung", "extra|sonder"),
          lemmaAfterForm("Parkplatz|Rat|Sport(ler)?|Recht|Verband|(.*)?dienst|beauftragte|beirat", "behinderten")
        )
          .reportEverythingTouched()
          .andOr(
            N.withDependent("det(:poss)?|case"),
            N.withDependent(".*", N.pos("PRO:IND.*")),
            N.withDependent("amod", N.lemma("viel|wenig").directlyBefore(N.alreadyMarkedAs("Form"))),
            N.withHeadRelation("appos").withDependent("punct", N.beforeHead())
          ),
        lemmaAfterForm("Weile", "lange"),
        lemmaAfterForm("Start|Kauf|Jahr|Lese|Aufsteher|Aussiedler|Stadium|Sommer|Herbst|Winter|Frühling", "spät|früh"),
        lemmaAfterForm("Schicht", "spät|früh").directlyAfter(N.noDependents()),
        lemmaAfterForm("Akquise|Wasser.+|Getränk|Speise|(Lauf)?Phase|Herzigkeit|Winter(.*)?|Start|Ton", "kalt|warm"),
        lemmaAfterForm("Beton|Kunststoff|Seife|Dünger|Extraktion|Kleber|Gas(.*)?|Kapsel|Nahrung|Waschmittel", "flüssig|hart"),
        lemmaAfterForm("Extraktion|Waschmittel", "flüssig"),
        lemmaAfterForm("Dünken", "gut"),
        positivProzess.andOr(
          N.withDependent(".*", N.lemma("analog|mittels")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("(nach)?belichten|abdunkeln|unterziehen|verzerren"))
        ),
        lemmaAfterForm("Krieg", "groß").andNot(N.directlyAfter(N.label("EVENT"))),
        grobVorstellung.andOr(
          N.withDependent("nmod"),
          N.withHead("nmod", noun),
          N.noDependents(N.withHeadRelation("det(:poss)?"))
        ),
        lemmaAfterForm("Kompetenz|Ausweis", "personal"),
        N.form("Raucher([sn]|in(nen)?)?").directlyAfter(N.form("passiv|aktiv")),
        N.form("(Denker|Berufler)([sn]|in(nen)?)?").directlyAfter(N.form("frei")),
        N.inFormSequence(1, new String[]{"zu", "(viel|wenig)s?"})
          .withNeighbor(-1, N.directlyBeforeHead())
          .andOr(
            N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withNeighbor(-2, einOrDas),
            N.withHead("conj", N.withDependent("det|nsubj", einOrDas))
          )
      ).and((node, match) -> {
        // Here the anchor is the second word and the joined first part is the token before it.
        Node prev = node.neighbor(-1);
        // "Intensiv Station" becomes "Intensivstation"; "ein zu viel" becomes "ein Zuviel".
        String replacement = uppercaseFirstChar(prev.form() + node.lowForm());
        return match.withCorrector(replaceNodes(prev, node, replacement));
      })
    );
  }

  /**
   * Splits joined spellings of fixed phrases: "Teufelsküche" (unless labelled as a place),
   * "zuende", "Nullkommanichts" after "in", "pro-rata", "ein für allemal", "nachwievor",
   * "einpaar", and "zugrunde" glued to a verb.
   */
  private static NodePattern compoundSplittingIntoPhrase() {
    return or(
      N.form("Teufelsküche").noLabel("LOCATION")
        .message("Schreiben Sie die Wendung „in Teufels Küche“ (im Sinne von „in Schwierigkeiten“) getrennt")
        .correct(replace("Teufels Küche")),
      zuEnde
        .message("Schreiben Sie die Wendung „zu Ende“ getrennt")
        .correct(replace("zu Ende")),
      N.form("Nullkommani(chts|x)")
        .directlyAfter(N.form("in"))
        .message("Schreiben Sie die Wendung „in null Komma nichts“ getrennt")
        .and((node, match) -> {
          // keep the ending after "Nullkomma" ("nichts" or "nix")
          String replacement = "null Komma " + node.form().substring(9);
          // substring(9) cuts exactly the nine letters of "Nullkomma": "Nullkommanichts" becomes
          // "null Komma nichts".
          return match.withCorrector(rawReplace(node.textRange(), replacement));
        }),
      N.inFormSequence(0, new String[]{"pro", "-", "rata"})
        .message("Schreiben Sie die Wendung „pro rata“ getrennt")
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "pro rata")),
      N.inFormSequence(2, new String[]{"ein", "für", "allemale?"})
        .message("Schreiben Sie die Wendung „ein für alle Mal(e)“ getrennt")
        .correct(regexReplace("allemal(.*)", "alle Mal$1")),
      N.form("nachwievor")
        .message("Schreiben Sie die Wendung „nach wie vor“ getrennt")
        .correct(replace("nach wie vor")),
      N.form("einpaar").and(typoReplacement("ein paar")),
      N.form("zugrunde\\p{L}{3,9}")
        .noPos("(AD[JV]).*")
        .noHeadRelation("a(dv)?mod")
        .andNot(withDependentsDetCaseAmod)
        .and((node, match) -> {
          // The rest after "zugrunde" must be a participle or finite verb, otherwise no match.
          String verb = node.lowForm().replace("zugrunde", "");
          if (!node.tree().treeSupport().tagToken(verb).hasPos("VER:(PA2|[123]).*")) return null;

          // If the rest starts with the infinitive "zu" and the remainder is a verb, that "zu" is
          // split off as a separate word.
          String verbNoZu = verb.replaceFirst("zu", "");
          String replacement = verb.startsWith("zu")
              && node.tree().treeSupport().tagToken(verbNoZu).hasPos("VER.*")
              ? "zu " + verbNoZu
              : verb;
          // "zugrundegelegt" becomes "zugrunde gelegt".
          return match.withCorrector(replace(node, "zugrunde " + replacement)).withMessage("Schreiben Sie „zugrunde“ vom folgenden Verb getrennt");
        })
    );
  }

  /**
   * For "riesen" before a capitalised noun, offers two readings: the adjective "riesengroß"
   * inflected to agree with the noun, and the compound "Riesen…".
   */
  private static NodePattern nounsStartingWithRiesen() {
    return N.form("rie?sen").directlyBeforeHead()
      .withHead("amod|compound",
        CommonPatterns.capitalizedHasPos("SUB.*")
          .andOptionally(N.withDependent("det", N.markAs("Det")))
          .and((node, match) -> {
            // suggest the inflected form of "riesengroß" agreeing with the noun
            Node prev = node.neighbor(-1);
            // Det is the optional determiner of the noun, used to choose number and case.
            Node det = match.findMarkedNode("Det");
            AgreementSet headSet = AgreementSet.create(node);
            // Without an agreement set this step adds nothing and passes the match on unchanged.
            if (headSet == null) return match;

            Gender gender = StyleRules.pickGender(node);
            // Number comes from StyleRules when there is a determiner, else from the noun's tag:
            // "SIN" unless the noun carries a plural tag.
            Object number = det != null ? StyleRules.pickNumber(node, headSet) : !node.hasPos(".*PLU.*") ? "SIN" : "PLU";
            // The loop body returns in its first pass, so only the first allowed case is
            // synthesised.
            for (Case caze : headSet.possibleCases.allowed()) {
              TreeSupport support = node.tree().treeSupport();
              // An indefinite article that is accusative but not nominative forces AKK, as in
              // "einen riesen Hund".
              caze = det != null && det.hasPos("ART:IND:AKK:.*") && !det.hasPos("ART:IND:NOM.*") ? Case.AKK : Case.valueOf(caze.name());
              // Synthesises "riesengroß" with that case, number, gender and the set's declination
              // type.
              List<String> result = new ArrayList<>(
                  support.synthesize(
                      "riesengroß", "riesengroß", "ADJ:PRD:GRU",
                      "ADJ:" + caze + ":" + number + ":" + gender.name() + ":GRU:.*" + headSet.adjDeclination
                  ));
              // No synthesised form returns null, which rejects the match.
              return result.isEmpty() ? null : match.withCorrector(replace(prev, result));
            }
            return match;
          })
          .and((node, match) -> {
            Node prev = node.neighbor(-1);
            // "riesen Haus" gives "Riesenhaus", offered only if formCompound accepts it.
            String compound = "Riesen" + node.lowForm();
            return formCompound(node.tree().treeSupport(), compound)
              ? match.withCorrector(replaceNodes(prev, node, compound))
              : null;
          })
      );
  }

  /**
   * Multi-word English expressions before a noun are hyphenated as one compound
   * ("All-in-one-Drucker", "Save-the-Date-Karte"), and "copy - paste" is rewritten as "Copy and
   * paste".
   */
  private static NodePattern fourWordCompoundNounPattern() {
    return or(
      fourWordCompoundNoun("all", "in", "one"),
      fourWordCompoundNoun("pay", "per", "page|view|click|lead|download|use|impression|call|action|sale|order"),
      fourWordCompoundNoun("save", "the", "date"),
      fourWordCompoundNoun("copy", "[au]nd|&", "pastes?"),
      fourWordCompoundNoun("drag", "[au]nd|&", "drops?"),
      N.inFormSequence(0, new String[]{"copy", "-", "pastes?"})
        .withNeighbor(2, custom((node, match) -> match.withCorrector(replaceNodes(node.neighbor(-2), node, "Copy and " + node.form()))))
    );
  }

  // Joins the four parts of a compound with hyphens
  private static NodePattern fourWordCompoundNoun(String word1, String word2, String word3) {
    // Requires the modified noun to follow the third part directly.
    NodePattern directlyAfterThirdPart = N.directlyAfter(N.alreadyMarkedAs("ThirdPart"));
    // The first word is word1 or any noun, the second word2 or a case marker, and the third word3
    // or the same word as the first (as in "Tag für Tag"); hyphen-like tokens between them are
    // skipped.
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
        // The fourth word is the token after the third part, the noun the expression modifies.
        Node fourthPart = thirdPart.neighbor(1);
        // "one" stays lowercase; any other third part is capitalised.
        String thirdPartUpperOrLow = thirdPart.hasForm("one") ? thirdPart.lowForm() : uppercaseFirstChar(thirdPart.form());
        // "und", "and" or "&" become "and": "copy und paste Funktion" becomes
        // "Copy-and-Paste-Funktion".
        String secondPartModified = secondPart.hasForm("[au]nd|&") ? "and" : secondPart.lowForm();
        return match.withCorrector(NodeCorrector.replaceNodes(node, fourthPart,
                                                              uppercaseFirstChar(node.form()) + "-" + secondPartModified + "-" +
                                                              thirdPartUpperOrLow + "-" + fourthPart.form()));
      });
  }

  /**
   * "null komma nichts/nix" as three words; with "im" before the head, threeWordCompoundNoun joins
   * it to "Nullkommanichts".
   */
  static final NodePattern nullkommanichts = N.inFormSequence(0, "null", "komma", "ni(chts|x)");
  /**
   * A node whose case marker "im" is directly before it.
   */
  static final NodePattern withImBeforeHead = N.withDependent("case", N.form("im").directlyBeforeHead());

  /**
   * Three words that form one noun: cardinal + noun + noun ("drei Zimmer Wohnung"), "ein" + noun +
   * noun, "in frage stellen" used as noun, "in Kraft treten", "zu stande kommen", "schock schwere
   * not", "non plus ultra", "im null komma nichts", and "bis zum geht nicht mehr".
   */
  private static NodePattern threeWordCompoundNoun() {
    // Middle: capitalised noun, marked for the corrector.
    NodePattern middleElement = CommonPatterns.capitalizedHasPos("SUB.*").markAs("Middle");
    // End: capitalised noun that is not a third-person plural verb form or participle and is not
    // followed by a hyphen.
    NodePattern lastElement = CommonPatterns.capitalizedHasPos("SUB.*").markAs("End")
      .noPos("VER:3:PLU.*(NON|SFT)|PA2.*")
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE));

    // compoundNounWithInFrage has its own corrector ("das in Frage Stellen" becomes "das
    // Infragestellen"); the second group shares the spellchecker-based matcher below.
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
          // Concatenation: capitalised first word plus lowercased middle and end, e.g. "drei
          // Zimmer Wohnung" gives "Dreizimmerwohnung".
          String concat = uppercaseFirstChar(start.form()) + middle.lowForm() + end.lowForm();
          // Accepted if the spellchecker knows it and nonThreeWordCompound allows it, or for the
          // listed "Einkindpolitik".
          if ((start.tree().treeSupport().isAcceptedBySpellchecker(concat) && nonThreeWordCompound(middle, concat))
              || concat.matches("Einkindpolitik")) {
            // A second coordinated cardinal without a hyphen after it receives one: "zwei oder
            // drei Zimmer Wohnung" becomes "Zwei- oder Dreizimmerwohnung".
            if (secondCardinal != null && !secondCardinal.neighbor(1).hasForm("-")) {
              return match.withCorrector(NodeCorrector.replaceNodes(start, end, concat)
                                           .join(NodeCorrector.replace(
                                             secondCardinal,
                                             uppercaseFirstChar(secondCardinal.form()) + "-")));
            }
            return match.withCorrector(NodeCorrector.replaceNodes(start, end, concat));
          }
          // A rejected join gives no match.
          return null;
        })
    );
  }

  /**
   * Time-unit middles (as in "drei Stunden Takt") and compounds containing "bruder" are not
   * joined.
   */
  private static boolean nonThreeWordCompound(Node middle, String concat) {
    return !SemanticRules.timeUnit.matches(middle) &&
           !concat.contains("bruder");
  }

  /**
   * Compounds accepted even though the tagger or spellchecker does not know them; formCompound
   * consults this set as a fallback.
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

  /**
   * Builds the joined noun for a node and its next token, or returns null. Two lemma pairs get
   * fixed forms. Otherwise the plain concatenation is tried first, then the linking elements "e",
   * "n", "s", "en", "er", "es" in that order. The first string that formCompound accepts is
   * returned. For "Arbeit Platz" the candidates run "Arbeitplatz", "Arbeiteplatz", "Arbeitnplatz",
   * "Arbeitsplatz", ….
   */
  @Nullable
  private static String makeCompoundWithNext(Node node) {
    Node next = node.neighbor(1);
    TreeSupport support = node.tree().treeSupport();

    // The first word keeps its form, the second is lowercased, and the whole string is
    // capitalised.
    String compound =
      node.hasLemma("Gesundheitsfürsorge") && next.hasLemma("System") ? "Gesundheits" + next.lowForm() :
      node.hasLemma("Hauptbeschlußfassung") && next.hasLemma("Organ") ? "Hauptbeschlussfassungs" + next.lowForm() :
      uppercaseFirstChar(node.form() + next.lowForm());

    if (formCompound(support, compound)) {
      return compound;
    }

    for (String element : new String[] {"e", "n", "s", "en", "er", "es"}) {
      compound = uppercaseFirstChar(node.form() + element + next.lowForm());
      if (formCompound(support, compound)) {
        return compound;
      }
    }

    // null when no variant is accepted; the callers turn that into no match.
    return null;
  }

  /**
   * A compound counts when it is tagged as a noun and known to the spellchecker, or when it is
   * listed in compoundsNotKnownForSpellchecker; && binds before ||.
   */
  private static boolean formCompound(TreeSupport support, String compound) {
    return support.tagToken(compound).hasPos("SUB.*") && support.isAcceptedBySpellchecker(compound) ||
           compoundsNotKnownForSpellchecker.contains(compound);
  }

  /**
   * Joins the node with the next token through concatenate(1), without the preservingCase option
   * of joinWithNextNode.
   */
  private static NodePattern joinWithNextNodeBothLowForm() {
    return N.correct(NodeCorrector.concatenate(1));
  }

  /**
   * Replaces the node's text with both words in lowercase and removes the next node, turning an
   * untagged "…s" + "bezogen" into one lowercase adjective.
   */
  private static NodePattern joinWithNextNodeLowerCaseNoun() {
    return NodePattern.custom((node, match) -> match.withCorrector(
      NodeCorrector.rawReplace(node.textRange(), node.lowForm() + node.neighbor(1).lowForm())
        .join(NodeCorrector.removeNode(node.neighbor(1)))
    ));
  }

  /**
   * Joins the node with the next token, keeping case.
   */
  static NodePattern joinWithNextNode() {
    return N.correct(NodeCorrector.concatenate(1).preservingCase());
  }

  /**
   * Joins the node with the two following tokens, keeping case; used for prefix + "zu" + verb and
   * for three-word adverbs.
   */
  static NodePattern joinThreeNodes() {
    return N.correct(NodeCorrector.concatenate(2).preservingCase());
  }

  /**
   * "super GAU", "super-gau" and similar become a hyphenated "Super-…" with the second word's
   * first letter capitalised, or the closed "Supergau". An existing "Super-Gau"/"Super-GAU" with a
   * spaceless hyphen is left alone.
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
        // The second word keeps its letters and gets a capital first letter: "super gau" gives
        // "Super-Gau", "super GAU" gives "Super-GAU".
        String hyphenated = "Super-" + uppercaseFirstChar(gau.form());
        // Both the hyphenated and the closed "Super…" spelling are passed to one replaceNodes call
        // as alternative suggestions.
        return match.withCorrector(
          NodeCorrector.replaceNodes(sup, gau, hyphenated, "Super" + gau.lowForm())
        );
      }))
      .message("Meinten Sie eine Katastrophe?");
  }

  /**
   * Optional adjective ending as a regex fragment: "e", "er", "en", "es" or "em".
   */
  static final String adjEndings = "(e[rnsm]?)?";

  /**
   * Adverbs written in parts, grouped by corrector. joinWithNextNode handles "drauf los" and "mit
   * einander". joinThreeNodes handles "mit ein ander" and "in wie weit". Separate branches cover
   * words before "seits", "für einander", and parts of the day after "bis/von/ab". Many two-word
   * adverbs are joined with joinWithNextNodeBothLowForm, plus "zu aller erst". Separate
   * alternatives handle "aller Hand" and "x mal".
   */
  private static NodePattern adverbSeparation() {
    // Superlative stems after "zu aller": "zuallererst", "zuallerletzt", "zuallermeist".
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
            // The word before "seits" plus "seits".
            String newWord = node.form() + node.neighbor(1).form();
            // Joined when the first word is an adjective ending in "-er" ("anderer seits" becomes
            // "andererseits") or when the tagger knows the result as an adverb or genitive place
            // preposition.
            if ((node.hasPos("ADJ.*") && node.hasForm(".+er")) || node.tree().treeSupport().tagToken(newWord).hasPos("ADV.*|PRP.*LOK:GEN")) {
              return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), newWord));
            }
            // Neither condition holds: no match.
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

  /**
   * Regex for "groß" with either spelling of the sharp s.
   */
  private static final String gross = "gro(ß|ss)";

  /**
   * word1 directly before word2. word2 must not be the case marker of a nominal argument whose
   * head is other than "nirgends" or "des". So "rund um den See" is not joined, while "rund um" as
   * an adverb becomes "rundum".
   */
  private static NodePattern twoWordAdverbs(String word1, String word2) {
    return N.form(word1).directlyBefore(
      N.form(word2).andNot(
        N.withHead("case", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noForm("nirgends?|des"))
      )
    );
  }

  /**
   * An untagged capital-letter abbreviation, or a word tagged ABK; used as an organisation name
   * before "geprüft" or "zertifiziert".
   */
  static final NodePattern abbrOrNoPos =
    or(N.form("([A-ZÄÖÜ]([a-zäöüß]+)?[A-ZÄÖÜ]+|[A-ZÄÖÜ])").noPos(), N.pos("ABK.*"));
  /**
   * Number words, tag ZAL.
   */
  static final NodePattern zal = N.pos("ZAL");
  /**
   * Tag of predicative base-form adjectives.
   */
  static final String predicativeAdj = "ADJ:PRD:GRU";


  /**
   * Adjectives written in parts. The first block joins both words in lowercase, e.g. "zweifel
   * los", "schwer fällig", "hoch wertig", "zweit größte", "süd deutsch", "blau äugig", "Jahrzehnte
   * lang" and "fest gesetzt". Further alternatives handle "groß mütig", "wie vielte", "dies
   * bezüglich", "super-", "tipp topp", compounds with "basiert/bezogen", and "mit/selbst/eigen" +
   * adjective. A second block adds hyphens after digits ("5-prozentig", "TÜV-geprüft"), and
   * "freiverkäuflich" is split. The final andNot skips words before "eckig" attached to a plural
   * noun.
   */
  private static NodePattern adjectiveSeparation() {
    // Suffixes that follow a number ("dreifach", "5-prozentig", "zweitägig"), with optional
    // adjective endings.
    String prozentigLike = "(fach|armig|bändig|geschossig|eckig|jährig|köpfig|lagig|malig|minütig|monatig|" +
      "prozentig|räumig|schichtig|seitig|sekündig|spurig|stellig|stöckig|stündig|teilig|zeilig|tägig|türig|wöchig|zähnig)(e[rsnm]?)?";
    // Number modifier relation; a number word joins with a suffix only as nummod.
    NodePattern nummod = N.withHeadRelation("nummod");
    String einOrMehr = "ein|mehr";
    // Adjective lemmas that join with "hoch" ("hochwertig", "hochqualitativ", "hochgebildet").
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
    // Superlative adjectives; "zweit größte" becomes "zweitgrößte".
    NodePattern superlative = N.pos("ADJ:.+:SUP.*");
    // Ordinal stems joined before a superlative; "erst", "siebt" and "acht" are not in this list,
    // and "siebt" is added in only one alternative.
    String fromZweitToZwoelftNoErstSiebtAcht = "zweit|dritt|viert|fünft|sechst|neunt|zehnt|elft|zwölft";
    String mehrOrViel = "mehr|viel";
    String kurzOrLang = "kurz|lang";
    String condition = "blass|bleich|kupfer|derb";
    String dickOrDuenn = "dick|dünn";
    // Participles and adjectives that join with "meist": "meist gelesen" becomes "meistgelesen".
    String dependencies = "(ge(lesen|hört|kauft|sucht|fragt|nannt|braucht|übt|stellt|googelt|klickt|streamt|likt)|" +
      "belastet|konsumiert|empfohlen|gebräuchlich|ver(kauft|breitet)|be(sucht|günstigt|teiligt)|(ge|be)nutzt|eingesetzt|diskutiert)(e[rnsm]?)?";
    // Untagged word ending in "s", joined in lowercase before "bezogen" and similar.
    NodePattern formEndsWithEsNoPos = N.form(".+s").noPos();
    // All-caps abbreviation, or an organisation or product name that is a proper noun or untagged;
    // these are hyphenated before "basiert/bezogen", not joined.
    NodePattern abbrOrLabel = or(N.formCaseSensitive("[A-Z]{2,}"), N.label("ORGANIZATION|PRODUCT").andOr(N.pos("EIG.*"), N.noPos()));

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
          // Concatenates "mit", "selbst" or "eigen" with the adjective: "selbst bewusst" gives
          // "selbstbewusst".
          String concat = node.form() + node.neighbor(1).form();
          // Only a concatenation that the tagger knows as an adjective or present participle is
          // offered.
          if (node.tree().treeSupport().tagToken(concat).hasPos("(ADJ|PA1).*"))
            return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), concat));
          return null;
        })
      ).message("Dieses Adjektiv wird zusammengeschrieben"),
      or(
        N.form("\\d+" + prozentigLike).and((node, match) -> {
          // Digits of an already joined form: "5prozentig" gives "5".
          String firstPart = node.form().replaceAll("(\\d+)(\\D+)", "$1");
          // The rest in lowercase follows after a hyphen, giving "5-prozentig".
          String lastPart = node.form().substring(firstPart.length()).toLowerCase(Locale.ROOT);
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

  /**
   * A noun or abbreviation (optionally followed by a hyphen) before
   * "basiert/bedingt/orientiert/bezogen", which is marked Adj. The first word must be a compound,
   * object or amod dependent without its own noun-phrase dependents. Abbreviations are hyphenated
   * ("KI basiert" becomes "KI-basiert"). Untagged "-s" words are joined in lowercase. Other
   * capitalised nouns are joined in lowercase when tagger and spellchecker accept the result.
   */
  private static NodePattern compoundAdjEndsWithBasiertBezogen(NodePattern abbrOrLabel, NodePattern formEndsWithEsNoPos) {
    return N
      .directlyBefore(skipForward(HYPHEN_NODE, N.lemma("basiert|bedingt|orientiert|bezogen").markAs("Adj")))
      .withHeadRelation("compound|ob[jl]|amod")
      .andNot(withDependentsDetCaseAmod)
      .andOr(
        abbrOrLabel.directlyBeforeHead().andNot(N.directlyBefore(HYPHEN_NODE))
          .and((node, match) -> match.withCorrector(hyphenateNeighbors(node, node.neighbor(1)))),
        formEndsWithEsNoPos.directlyBeforeHead()
          .and(joinWithNextNodeLowerCaseNoun()),
        capitalizedHasPos("SUB.*")
          .andNot(abbrOrLabel)
          .and((node, match) -> {
            Node adj = match.getMarkedNode("Adj");
            // Both parts in lowercase: "Praxis orientiert" gives "praxisorientiert".
            String concat = node.lowForm() + adj.lowForm();
            TreeSupport support = node.tree().treeSupport();
            // Requires an adjective or participle tag and spellchecker acceptance; the two listed
            // forms are refused even when known.
            if (support.tagToken(concat).hasPos("(PA2|ADJ).*") && support.isAcceptedBySpellchecker(concat) &&
                !concat.matches("(performanceorientiert|blockchainbasiert).*")) {
              return match.withCorrector(replaceNodes(node, adj, concat));
            }
            return null;
          })
      );
  }

  /**
   * Hyphen between the node and the next token, the next one lowercased: "x mal" becomes "x-mal",
   * "5 Prozentig" becomes "5-prozentig".
   */
  @NotNull
  private static NodeCorrector hyphenateNeighborsLastLowForm(Node node) {
    return replaceNodes(node, node.neighbor(1), node.form() + '-' + node.neighbor(1).lowForm());
  }

  /**
   * For "sobald" and "sosehr". "so" + word first in its phrase, not directly before its head and
   * not before a copula or auxiliary, is joined. A joined form that does not introduce a clause
   * and has no dependents before it is split into "so …".
   */
  private static NodePattern soSeparation(String word) {
    return NodePattern.or(
      firstInPhraseAfterCommas.inFormSequence(1, "so", word)
        .andNot(N.directlyBeforeHead())
        .andNot(N.directlyBefore(N.withHeadRelation("cop|aux(:pass)?")))
        .correct(replaceNodes(neighbor(-1), anchor(), "so" + word))
        .message("Die Konjunktion „so" + word + "“ wird zusammengeschrieben"),
      N.form("so" + word)
        .andNot(firstInPhraseAfterCommas.withHead("advmod|mark", N.withHeadRelation("root|advcl|[cx]comp")))
        .noDependents(N.beforeHead())
        .correct(replace("so " + word))
        .message("Meinten Sie „so " + word + "“?")
    );
  }

  /**
   * "all zu" becomes "allzu" unless "zu" is an advmod of a predicative adjective or precedes
   * "mal". "all zumal" and "all zu mal" become "allzumal". "zu mal" alone becomes "zumal", except
   * after "Mal" or "ab und".
   */
  private static NodePattern zumalSeparation() {
    String allzumalMsg = "Das Adverb „allzumal“ wird zusammengeschrieben";
    return NodePattern.or(
      N.form("all")
        .directlyBefore(NodePattern.or(
          N.form("zu")
            .andNot(N.withHead("advmod", N.pos("ADJ:PRD:GRU")))
            .andNot(N.directlyBefore(N.form("mal")))
            .message("Das Adverb „allzu“ wird zusammengeschrieben"),
          N.form("zumal")
            .noHeadRelation("nsubj")
            .message(allzumalMsg)
        ))
        .noPos("SUB.*")
        .and(joinWithNextNode()),
      N.inFormSequence(0, "zu", "mal")
        .andNot(N.directlyAfter(NodePattern.or(
          N.form("Mal"),
          N.inFormSequence(1, "ab", "und")
        )))
        .andOr(
          N.directlyAfter(N.form("all").message(allzumalMsg).and(joinThreeNodes())),
          N.message("Die Konjunktion sowie die Präposition „zumal“ werden zusammengeschrieben")
            .and(joinWithNextNodeBothLowForm())
        )
    );
  }

  /**
   * "dem zu folge" becomes "demzufolge" and "zu folge" becomes "zufolge", except after "von
   * Folge", with a flat dependent, or as argument of "haben". ", demzufolge" heading a relative
   * clause is split into "dem zufolge".
   */
  private static NodePattern demZuFolge() {
    // Relative clause relation; a "dem" whose "Folge" belongs to a relative clause stays separate.
    NodePattern acl = N.withHeadRelation("acl");
    return NodePattern.or(
      N.inFormSequence(0, "zu", "folge")
        .andNot(N.directlyAfter(N.inFormSequence(1, "von", "Folge")))
        .andNot(N.withNeighbor(1,
          NodePattern.or(
            N.withDependent("flat"),
            N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("haben"))
          )
        ))
        .andOr(
          N.directlyAfter(N.form("dem").and(joinThreeNodes()).message("Das Adverb „demzufolge“ wird zusammengeschrieben"))
            .andNot(N.withNeighbor(1, N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", acl))),
          N.message("Die Präposition „zufolge“ wird zusammengeschrieben").and(joinWithNextNodeBothLowForm())
        ),
      N.form("demzufolge").directlyAfter(comma).withHead("advmod", acl)
        .message("Meinten Sie das Relativpronomen „dem“ und die Präposition „zufolge“?")
        .correct(replace("dem zufolge"))
    );
  }

  /**
   * "da mit" becomes "damit" and "da durch" becomes "dadurch". The second word must not be a case
   * marker before its head, its head must not be auxiliary "sein", and no punctuation may lie
   * between head and word.
   */
  private static NodePattern daMitSeparation() {
    return NodePattern.or(
      N.form("mit").message("Die Konjunktion „damit“ wird zusammengeschrieben"),
      N.form("durch").message("Das Adverb „dadurch“ wird zusammengeschrieben"))
      .markAs("Anchor")
      .directlyAfter(N.form("da").and(joinWithNextNode()))
      .andNot(N.withHead(N.lemma("sein").pos(".*AUX.*")))
      .withHead(N.markAs("Head").noDependents("punct", N.between("Head", "Anchor")))
      .andNot(N.withHeadRelation("case").beforeHead());
  }

  /**
   * "nach dem" and "seit dem" used as a conjunction become "nachdem" and "seitdem", with a comma
   * inserted if missing, and "je nach dem" becomes "je nachdem". Joined "nachdem/seitdem/außerdem"
   * used as preposition + article are split or trimmed to the preposition, and "seit/seid her"
   * becomes "seither".
   */
  private static NodePattern nachDemSeparation() {
    // The "seit" branch also carries its own corrector that removes the following "dem".
    NodePattern seit = N.form("seit").message("Die Konjunktion „seitdem“ wird zusammengeschrieben")
      .correct(NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(1)));
    NodePattern je = N.form("je");
    // After "je", "nach" gets the "je nachdem" message; otherwise the conjunction message.
    NodePattern nach = N.form("nach").andOr(
      N.directlyAfter(je).message("Häufiger Fehler: Im Sinne von „Es kommt darauf an“ schreiben Sie „je nachdem“"),
      N.message("Die Konjunktion „nachdem“ wird zusammengeschrieben")
    );

    // when the joined conjunction is not preceded by a comma, one is inserted before it
    NodePattern noCommaBeforeSeitNach = N.directlyAfter(not(comma).noHeadRelation("advmod"));
    // Adds the joined word ("nach dem" gives "nachdem") and, when noCommaBeforeSeitNach holds, a
    // comma after the preceding token: "Er kam nach dem sie ging" becomes "Er kam, nachdem sie
    // ging".
    NodePattern seitOrNach = NodePattern.or(seit, nach)
      .and((seitNach, match) -> match.withCorrector(replaceNodes(seitNach, seitNach.neighbor(1), seitNach.lowForm() + "dem")
        .join(noCommaBeforeSeitNach.matches(seitNach) ? insertAfter(seitNach.neighbor(-1), ",") : null)));
    // "dem" qualifies when it is first in its phrase with the marker before it, or right after
    // "seit/nach". It must then belong to an adverbial clause or a similar non-noun structure, be
    // root or the last word, follow "je … nach", or precede a comma with a marker after it.
    return NodePattern.or(
        NodePattern.or(
            firstInPhraseAfterCommas.withDependent("case", N.beforeHead().and(seitOrNach)),
            N.directlyAfter(seitOrNach))
          .form("dem").markAs("Dem")
          .andOr(
            N.withHead("obl|mark|nmod",
              NodePattern.or(
                N.withHeadRelation("advcl"),
                N.noPos("SUB.*").andOr(
                  N.withHead("acl",
                    N.noPos("(SUB|EIG).*").noDependents("i?obj|obl", not(N.after("Dem")))),
                  N.withHead("acl|ccomp",
                    possiblySkipUp("i?obj|obl", N.pos("VER:IMP:SIN.*").noDependents("nsubj")))
                ).noDependents("ccomp")
              )),
            N.withHeadRelation("obl").withNeighbor(-2, je).withDependent("acl"),
            N.withHeadRelation("root"),
            lastWord,
            N.directlyBefore(skipForward(comma, N.withHeadRelation("mark|advmod"))).withDependent("ccomp|acl")),
        N.form("(nach|seit|au(ß|ss)er)dem").withHead("case", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noPos("VER.*"))
          .noDependents()
          .andOr(
            N.withHead(N.noDependents("det(:poss)?"))
              .correct(regexReplace("(.+)dem", "$1 dem"))
              .message("Präposition und Artikel werden getrennt geschrieben"),
            N.correct(regexReplace("(.+)dem", "$1"))
              .message("Die Präposition passt hier besser als die Konjunktion")
          ),
        N.form("sei[dt]").withHeadRelation("advmod").directlyBefore(N.form("her"))
          .message("Meinten Sie das Adverb „seither“ (= seitdem)?")
          .correct(replaceNodes(anchor(), neighbor(1), "seither"))
    );
  }

  /**
   * "soweit" that does not introduce a clause becomes "so weit". "so weit" opening a clause
   * ("weit" as advmod of a ccomp, with "so" as its modifier) becomes "soweit". Heads in quotes are
   * skipped.
   */
  private static NodePattern soWeitSeparation() {
    return NodePattern.or(
      N.form("soweit")
        .andOr(
          N.withHead("mark", N.lemma("reichen")),
          N.noHeadRelation("cc|mark")
            .andNot(N.withHeadRelation("advmod")
              .andOr(
                N.withHead(N.withHeadRelation("advmod|advcl")).directlyBeforeHead(),
                N.directlyBefore(N.withHeadRelation("nsubj")
                  .andOr(
                    N.directlyBeforeHead(),
                    N.directlyBefore(N.withHeadRelation("aux(:pass)?|cop"))
                  ))))
        )
        .correct(replace("so weit"))
        .message("„Soweit“ wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet"),
      GermanTreePatterns.firstInPhraseAfterCommas.form("weit")
        .withDependent("advmod", N.form("so"))
        .withHead("advmod", N.withHeadRelation("ccomp"))
        .noDependents("advcl")
        .andNot(N.directlyBeforeHead())
        .correct(replaceNodes(neighbor(-1), anchor(), "soweit"))
        .message("Die Konjunktion „soweit“ wird zusammengeschrieben")
    ).andNot(GermanTreePatterns.headInQuotes);
  }

  /**
   * "zurzeit" before a genitive head, or before "von" with a noun, becomes "zur Zeit" (a time
   * span). "zur Zeit" with no other dependents becomes "zurzeit", except before "von …" tied to a
   * "weg…" verb.
   */
  private static NodePattern zurZeit() {
    NodePattern von = N.form("von");
    NodePattern nounOrName = N.pos("(SUB|EIG).*");
    return NodePattern.or(
      N.form("zurzeit")
        .andOr(
          N.beforeHead().withHead("advmod", N.onlyPos("SUB:GEN.*")),
          N.directlyBefore(von.withHead("case", nounOrName.andNot(N.withHead("obl", N.withDependent("aux:pass")))))
        )
        .message("Meinten Sie „zur Zeit“ (einen Zeitabschnitt)?")
        .correct(replace("zur Zeit")),
      N.inFormSequence(1, "zur", "Zeit")
        .withOnlyDependents(N.withHeadRelation("case").directlyBeforeHead())
        .andNot(N.directlyBefore(von.withHead("case", nounOrName.withHead("obl", N.withDependent("compound:prt", N.form("weg"))))))
        .message("Meinten Sie „zurzeit“ im Sinne von „momentan“?")
        .correct(replaceNodes(neighbor(-1), anchor(), "zurzeit"))
    );
  }

  /**
   * Normalises "E-Mail". Separate or joined "email", "e mail" or "e-mail" before a nominal become
   * "E-Mail-…" with the second noun capitalised, and "emailing" becomes "E-Mailing". Joined
   * "e-mailadresse" becomes "E-Mail-Adresse", "e-mails" and "e mails" become "E-Mails", and
   * "email" in e-mail contexts becomes "E-Mail". All branches share one message.
   */
  private static NodePattern emailSeparation() {
    NodePattern verbsWithEmail = N.lemma("(ver)?(schicken|senden|fassen)|erhalten|bekommen|empfangen|" +
        "schreiben|lesen|entwerfen|archivieren|organisieren|sortieren|(weiter)?leiten|speichern|löschen|blockieren|(be)?antworten|überprüfen|öffnen|verschlüsseln|abonnieren|zurückrufen");
    NodePattern nominalHeadOrRoot = N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|appos|flat|conj").noDependents("aux")
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE));
    NodePattern e = N.form("e");
    NodePattern mail = N.form("mail");
    NodePattern email = N.form("email");
    NodePattern start = N.markAs("Start");
    return NodePattern.or(
      nominalHeadOrRoot
        .andOr(
          noun,
          N.noPos("VER.*")
        )
        .andNot(verbsWithEmail)
        .andOr(
          N.directlyAfter(email.and(start)),
          N.directlyAfter(
            HYPHEN_LIKE_NODE.andOr(
              N.directlyAfter(email.and(start)),
              N.directlyAfter(mail.directlyAfter(e.and(start))),
              N.directlyAfter(N.formCaseSensitive("mail").directlyAfter(skipBack(HYPHEN_LIKE_NODE, e.and(start)))))),
          N.directlyAfter(mail.directlyAfter(skipBack(HYPHEN_LIKE_NODE, e.and(start))))
        )
        .andNot(englishWord.withHead("obl|flat", englishWord.andNot(N.alreadyMarkedAs("Start"))))
        .andNot(N.withNextSibling(englishWord.withDependent(".*", englishWord)))
        .correct(replaceNodes(marked("Start"), anchor(), m -> List.of("E-Mail-" + StringTools.uppercaseFirstChar(m.anchor().form())))),
      N.form("E?mailing")
        .andOr(
          N.directlyAfter(e).correct(replaceNodes(neighbor(-1), anchor(), "E-Mailing")),
          N.form("e.*").correct(replace("E-Mailing"))),
      N.form("mail.{3,}").noForm("mailing")
        .and(afterSkipping(HYPHEN_LIKE_NODE,
          e.and(start)))
        .and((node, match) -> {
          Node eAsStart = match.getMarkedNode("Start");
          String secondPart = StringTools.uppercaseFirstChar(node.lowForm().substring("mail".length()));
          return match.withCorrector(replaceNodes(eAsStart, node, "E-Mail-" + secondPart));
        }),
      N.formCaseSensitive("mails?").directlyAfter(HYPHEN_LIKE_NODE.directlyAfter(e))
        .andOr(
          N.form(".*s").correct(replaceNodes(neighbor(-2), anchor(), "E-Mails")),
          N.correct(replaceNodes(neighbor(-2), anchor(), "E-Mail"))),
      N.form("mails?").directlyAfter(e)
        .andNot(N.directlyBefore(nominalHeadOrRoot.andNot(verbsWithEmail)))
        .andOr(
          N.form(".*s").correct(replaceNodes(neighbor(-1), anchor(), "E-Mails")),
          N.correct(replaceNodes(neighbor(-1), anchor(), "E-Mail"))),
      N.form("emails?")
        // not directly inside an opening curly brace
        .andNot(N.noSpaceBefore().directlyAfter(N.form("[{]")))
        .andOr(
          N.withDependent(".*", N.label("EMAIL")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", verbsWithEmail),
          N.directlyBefore(HYPHEN_LIKE_NODE).withHead("compound", not(nominalHeadOrRoot)),
          N.directlyAfter(HYPHEN_LIKE_NODE).withDependent("compound", N)
        )
        .correct(regexReplace("email(s)?", "E-Mail$1"))
    ).message("„E-Mail“ und davon abgeleitete Wörter werden mit Bindestrich geschrieben, beide Wortteile werden großgeschrieben");
  }

  private static NodePattern sowiesoSeparation() {
    NodePattern adverbOnAdjOrAdv = N.withHead("advmod", not(ROOT).pos("(ADV|ADJ:PRD).*").withDependent("advcl|amod", N.afterHead()))
      .directlyBeforeHead();

    return NodePattern.or(
      NodePattern.or(
          N.form("so").directlyAfter(
            N.form("wie").directlyAfter(N.form("so").markAs("Begin"))
          ),
          N.form("wieso").directlyAfter(N.form("so").markAs("Begin")),
          N.form("so").directlyAfter(N.form("sowie").markAs("Begin"))
        ).andNot(adverbOnAdjOrAdv)
        .correct(replaceNodes(marked("Begin"), anchor(), "sowieso"))
        .correct(replaceNodes(marked("Begin"), anchor(), ("ohnehin")))
        .message("Im Sinne von „ohnehin“ wird „sowieso“ zusammengeschrieben"),
      NodePattern.or(
          N.form("sowieso").correct(replace("sowie so")),
          NodePattern.or(
              N.form("so").directlyAfter(
                N.form("wie").directlyAfter(N.form("so").markAs("Begin"))
              ),
              N.form("wieso").directlyAfter(N.form("so").markAs("Begin"))
            )
            .correct(replaceNodes(marked("Begin"), anchor(), "sowie so"))
        )
        .and(adverbOnAdjOrAdv)
        .message("Die Konjunktion „sowie“ wird getrennt von einem folgenden Adverb „so“ geschrieben")
    );
  }
  
  private static NodePattern miscSeparation() {
    return or(N.form("ausversehen").withHeadRelation("advmod").and(typoReplacement("aus Versehen")),
        N.formCaseSensitive("EBook").correct(replace("E-Book")).message("Die Standardschreibweise ist „E-Book“"),
        N.form("zurfolge").correct(replace("zur Folge")).message("Das Substantiv „Folge“ wird mit einer vorangestellten Präposition getrennt geschrieben"),
        N.form("sofern").andNot(N.directlyAfter(skipBack(not(letterWord), N.form("in")))).andNot(or(
          GermanTreePatterns.firstInPhraseAfterCommas.withHead(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
          N.withHeadRelation("mark"),
          GermanTreePatterns.headInQuotes)).correct(replace("so fern")).message("„Sofern“ wird nur als Konjunktion zusammengeschrieben"),
        N.form("(viel)?zu(viel|wenig)(e[rn]?)?").noDependents("det(:poss)?")
          .andNot(N.withHead("conj", N.withDependent("det(:poss)?")))
          .andOr(N.form("zu.+").correct(regexReplace("zu(.+)", "zu $1")),
            N.correct(regexReplace("vielzu(.*)", "viel zu $1")))
          .message("„Zu“ wird mit nachgestelltem Adjektiv oder Adverb auseinandergeschrieben"),
        N.form("jedesmal").correct(replace("jedes Mal")).message("„Jedesmal“ ist eine veraltete Schreibweise"),
        N.form("letztenmal").correct(replace("letzten Mal")).message("„Letztenmal“ ist eine veraltete Schreibweise"),
        N.formCaseSensitive("fach").withDependent("de[pt]", N.form("ein").directlyBeforeHead())
          .correct(replaceNodes(neighbor(-1), anchor(), "einfach", "ein Fach"))
          .message("Meinten Sie „einfach“ oder „ein Fach“?"),
        N.form("inder").withHeadRelation("case").and(typoReplacement("in der")),
        // zu Hause
        or(N.form("tun|hause").directlyAfter(N.form("zu").directlyAfter(skipBack(N.withHeadRelation("amod"), N.pos("PRO:POS.*")))
          .correct(replaceNodes(anchor(), neighbor(1), m -> List.of("Zu" + m.anchor().neighbor(1).lowForm())))),
          N.inFormSequence(2, "zum", "bei", "spiel").correct(replaceNodes(neighbor(-1), anchor(), "Beispiel")),
          N.inFormSequence(2, "zum|beim|ans|fürs", "selber", "machen").noDependents("aux|nsubj").noDependents("nmod", N.beforeHead()).correct(replaceNodes(neighbor(-1), anchor(), "Selbermachen")),
          N.inFormSequence(2, "zum", "abend|mittag", "essen").noDependents("aux|nsubj").noDependents("nmod", N.beforeHead()).directlyAfter(joinWithNextNode()),
          or(N.inFormSequence(0, "best", "(bezahlt|bekannt|ge(hasst|kleidet)|m(ö|oe)glich|renommiert).*"),
              N.inFormSequence(0, "weitest", "m(ö|oe)glich.*"),
              N.inFormSequence(0, "n(ä|ae)chst", "(möglich|gelegen|liegend|besser|folgend).*"),
              N.inFormSequence(0, "letzt", "(möglich|endlich|malig|genannt|geboren|händig|instanzlich|jährig|platziert|verbindlich|wöchig|willig).*")
          ).withHeadRelation("advmod").directlyBefore(N.withHeadRelation("a(dv)?mod|root")).and(joinWithNextNode()),
          N.form("da").markAs("Da").directlyBefore(N.form("bei|für|gegen|hin|nach|neben|ra(uf|n)|runter|vor")
            .andNot(N.withHead("case", not(N.alreadyMarkedAs("Da")))))
            .andNot(N.withHead(or(N.pos(".*IMP.*").noDependents("nsubj"), N.pos(".*INF.*").withDependent("nsubj", N.form("sie")))).afterHead())
            .and(joinWithNextNode()),
          N.form("wo").markAs("Wo").directlyBefore(N.form("von")
            .andNot(N.withHead("case", not(N.alreadyMarkedAs("Wo")))))
            .and(joinWithNextNode()),
          N.form("durch").directlyBefore(N.form("aus").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("ge?rade").directlyBefore(N.form("aus").noHeadRelation("case")).correct(replaceNodes(anchor(), neighbor(1), "geradeaus")),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.form("zu").directlyBefore(N.form("dem").noHeadRelation("det").noDependents("acl").withHead(ROOT.noDependents("acl"))).and(joinWithNextNode()),
          N.form("statt").directlyBefore(N.form("dessen").noHeadRelation("det").andNot(GermanTreePatterns.firstInPhraseAfterCommas.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHeadRelation("acl")))).and(joinWithNextNode()),
          N.form("zwischen").directlyBefore(N.form("durch").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("so").directlyBefore(N.form("wohl")).andNot(N.directlyBeforeHead()).and(joinWithNextNode()),
          N.form("mit").directlyBefore(N.form("unter").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("hier").directlyBefore(N.form("f(ü|ue)r|bei").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("an").directlyBefore(N.form("statt").noHeadRelation("compound:prt")).and(joinWithNextNode()),
          N.form("so").directlyBefore(GermanTreePatterns.firstInPhraseAfterCommas.form("fern").withHead(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))).and(joinWithNextNode()),
          N.form("immer").directlyBefore(N.form("hin").noDependents().noHeadRelation("compound:prt").andNot(N.directlyBeforeHead())).and(joinWithNextNode()),
          N.form("hier|so").directlyBefore(N.form("mit").noHeadRelation("compound:prt").andOr(N.noHeadRelation("case"),
              N.withHeadRelation("case").directlyBefore(N.withHeadRelation("det(:poss)?").noPos(".*DAT.*")))).and(joinWithNextNode()),
          N.form("zu").andOr(N.directlyBefore(or(
              N.form("gute").withHead(N.lemma("halten|kommen")),
              N.form("nichte").withHead(skipUp("xcomp", N.lemma("machen"))),
              N.form("liebe").withHead(N.lemma("tun")),
              N.formCaseSensitive("nutze").withHead(N.lemma("machen")).correct(replaceNodes(neighbor(-1), anchor(), "zu Nutze"))
          ).andNot(N.directlyBeforeHead())),
              N.withHead("case", N.form("folge").withHead("nmod", N.pos("(SUB|EIG).*")).afterHead().withOnlyDependents(N.directlyBeforeHead()))
          ).and(joinWithNextNode()),
          N.lemma("der").withHead(N.form("jenige[mnsr]?")).directlyBeforeHead().and(joinWithNextNode()),
          N.form("zahl").withDependent("amod", N.form("viel").correct(replaceNodes(anchor(), neighbor(1), "Vielzahl"))).withDependent("det(:poss)?")
        ).message("Dieses Wort wird zusammengeschrieben")
    );
  }

  private static NodePattern numberSeparation() {
    NodePattern und = N.form("und");
    NodePattern dozens = N.form(".+(z|ss|ß)ig");
    NodePattern eins = N.form("eins");
    NodePattern digitEndsWithZehn = N.form(".+zehn");
    String hundertOrTausend = "hundert|tausend";
    NodePattern concatenateDigits = custom((node, match) -> {
      Node start = match.getMarkedNode("Start");
      Node end = match.getMarkedNode("End");
      return match.withCorrector(replaceNodes(start, end,
        start.forward().takeWhileInclusive(n -> n != end).map(Node::lowForm).joining("")));
    });
    NodePattern beforeZalMarkedAsEnd = N.directlyBefore(zal.markAs("End"));
    NodePattern zahlOrEin = or(zal, N.form("ein"));
    NodePattern beforeZahlOrDigit = N.directlyBefore(or(zal, N.form("\\d+")).andNot(possiblyConj(N.withHead("nummod",
      N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andNot(SemanticRules.units)))));
    return or(
        N.withHeadRelation("nummod|det|compound|obj|root").markAs("Start")
          // "Vierundzwanzig" and "Fünfhundertdreiundsiebzig"
          .andOr(zahlOrEin.andOr(
              N.directlyBefore(zal.markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)),
              N.directlyBefore(N.form("hundert").markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)))
              .andNot(N.directlyBefore(N.directlyBefore(und)))
              .andNot(N.withNeighbor(2, N.form("mal"))).andOr(
                markedNodeMatches("End", concatenateDigits),
                custom((node, match) -> match.withCorrector(replaceNodes(node, node.neighbor(1),
                    node.form() + lowercaseFirstChar(node.neighbor(1).form()))))
             ),
             // "vier und zwanzig" and "fünf und dreißig"
             zal.directlyBefore(und.directlyBefore(zal.markAs("SecondNum").andOptionally(N.directlyBefore(zal.markAs("End")))))
              .andOr(N.directlyAfter(zal).and((node, match) ->
                match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(2), node.neighbor(-1).form() + node.form() + "und" + node.neighbor(2).form()))),
                markedNodeMatches("End", concatenateDigits),
                custom((node, match) -> match.withCorrector(replaceNodes(node, node.neighbor(2), node.form() + "und" + node.neighbor(2).form()))))
          )
          // "siebenhundert" and "eintausend"
          .andOr(or(Capitalization.cardinal, N.form("sieb")).directlyBefore(N.form("zehn")).andNot(N.form("zw(ei|o|ölf)|sieben|zehn|elf")),
              or(Capitalization.cardinal, N.form("ein"), dozens).directlyBefore(N.form(hundertOrTausend)).andNot(dozens.directlyBefore(N.form("hundert"))),
              or(N.form("ein"), Capitalization.cardinal).directlyBefore(und.directlyBefore(dozens)).andNot(N.form("zw(ölf|o)|zehn|elf")),
              N.form(".*("+hundertOrTausend+")").andOr(
                  N.directlyBefore(or(Capitalization.cardinal, dozens, eins, digitEndsWithZehn)),
                  N.directlyBefore(N.form("und").directlyBefore(or(Capitalization.cardinal, dozens, eins, digitEndsWithZehn)))),
              dozens.directlyBefore(N.form("tausend.*"))
          )
          .andNot(N.withHead("det", N.withDependent("amod")))
          .andNot(N.withHead("nummod", N.withDependent("case")))
          .andNot(N.withHead("nummod", N.withHead("nummod", N.withHead("nmod", N.withHeadRelation("amod")))))
          .andNot(N.withHead("nsubj", or(N.lemma("ergeben|machen"), N.pos("ZAL").withDependent("cop")))).noDependents("case")
          .andNot(N.withHead("obj", N.lemma("zusammen(rechnen|zählen)|addieren").withDependent("nsubj", N.form("man"))))
          .message("Schreiben Sie Zahlen unter einer Million zusammen"),
        // X einhalb
        zahlOrEin.andOr(N.directlyBefore(N.form("einhalb")).and(joinWithNextNode()),
          N.directlyBefore(N.inFormSequence(0, "(a|ei)n", "halb")).and((node, match) ->
            match.withCorrector(replaceNodes(node, node.neighbor(2), node.form() + "einhalb")))
        ).message("Zahlwörter auf „-einhalb“ werden zusammengeschrieben"),
        // X er
        N.inFormSequence(0, "\\d{0,3}", "er").andOr(
          N.withNeighbor(1, N.directlyBeforeHead().withHead(noun.noLabel("PRODUCT")))
            .and((node, match) -> match.withCorrector(
              replaceNodes(node, node.neighbor(2), node.form() + "er-" + node.neighbor(2).form()))),
          joinWithNextNode()
        ).message("Hängen Sie die Endung bei Zahlen direkt an"),
        // 109 mal
        or(zal.directlyBefore(N.formCaseSensitive("mal").andNot(beforeZahlOrDigit))
          .andOr(N.withNeighbor(-1, zahlOrEin.and(joinThreeNodes())), joinWithNextNode())
          .message("Dieses Adverb wird zusammengeschrieben"),
          N.form(".+mal").noForm("(ein|maxi|mini|ander|paar|manch|dies|(so|wie)?viel|mehr|x-|alle|kein)mal")
            .andOr(N.directlyAfter(zahlOrEin.directlyBeforeHead().and(joinWithNextNode()))
                .message("Dieses Adverb wird zusammengeschrieben"),
              beforeZahlOrDigit.message("In mathematischen Ausdrücken wird „mal“ getrennt geschrieben")
                .correct(regexReplace("(.*)(mal)", "$1 $2")))
        ).withHeadRelation("advmod|nummod|det|obl")
    );
  }

  private static final String gaenge = "Gänge";
  private static NodePattern coordinatedCompoundPartsPattern() {
    String roomTypesAndWellness = "Bade|Schlaf|Wohn|Ess|Arbeits|Dusch|Kinder|Körper|Yoga|Peeling|Erlebnis|Hand|Sauna|Strand|Pflege|" +
      "Massage|Brause|Freizeit";
    NodePattern rechtschreibSchwaeche = NodePattern.N.lemma("Rechtschreib(schwäche|störung)");
    NodeCorrector.Relative removeTagUnd = NodeCorrector.replaceNodes(NodePointer.marked("Tag"), NodePointer.marked("Und"), "");
    return NodePattern.or(
      // Rüstungstechnologie ...
      coordinatedCompoundParts("(Rüstungs|Raumfahrt|Luft(fahrt)?)", "(Rüstung|(Raum|Luft)fahrt)s?(technologie|konzern|industrie|branche|unternehmen).*"),

      // Naturschutzgebiet ...
      coordinatedCompoundParts("(Natur|Umwelt)(schutz)?", "(Natur|Umwelt).+").noLabel("ORGANIZATION"),

      // Preisleistung, Kostenleistung, Preisvergleich
      coordinatedCompoundParts("Preis|Leistungs|Kosten", "(Leistungs|Preis|Kosten).+|Fahrplanausk[uü]nft.*"),

      coordinatedCompoundParts("Grund|Mittel|Gemeinschafts|Ober|Haupt", "(Grund|Mittel|Gemeinschafts|Ober|Haupt)schule.*"),

      // Wohnungsbesitzer ...
      coordinatedCompoundParts("Wohnungs|Hof|Haus", "(Badeordnung|(Wohnungs|Hof|Haus).+|Grund(besitzer|stück).*)"),

      coordinatedCompoundParts("Sport|Spiel|Fitness", "(Sport|Spiel|Fitness).+|.+zentrum|.+hotel.*"),

      coordinatedCompoundParts("Ober|Unter"),
      coordinatedCompoundParts("Einzel|Gruppe|Paar|Mannschafts|Doppel|Gesamt|Regel|Geschwister"),
      coordinatedCompoundParts("Neu|Bestands|Alt|Gebraucht"),
      coordinatedCompoundParts("Stand|H([äa])nge"),
      coordinatedCompoundParts("Gefrier|W[äa]rm|Kühl"),
      coordinatedCompoundParts("Groß|Klein"),
      coordinatedCompoundParts("Damen|Herren"),
      coordinatedCompoundParts("Gewinn|Verlust"),
      coordinatedCompoundParts("Stil|Grammatik"),
      coordinatedCompoundParts("Tag|Nacht"),
      coordinatedCompoundParts("Lese|Rechtschreib").andNot(NodePattern.N.withNeighbor(2, rechtschreibSchwaeche)),
      // Tag und Nachtgleiche
      NodePattern.N.form("Tag").markAs("Tag")
        .directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.inFormSequence(0, new String[]{"und", "Nachtgleiche"}).markAs("Und").withNeighbor(1,
            // joined spelling
            NodePattern.N.correct(NodeCorrector.regexReplace("Nachtgleiche(.*)", "Tag"+"und"+"nachtgleiche$1").join(removeTagUnd))
              // spelling with hyphens
              .correct(NodeCorrector.regexReplace("Nachtgleiche(.*)", "Tag"+"-und-" + "Nacht-" + "Gleiche$1").join(removeTagUnd))
          ))
        )
        .message("Schreiben Sie dieses Wort zusammen oder mit Bindestrichen"),
      rechtschreibSchwaeche.afterHead()
        .withHead("conj", NodePattern.N.form("Lese").directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.withHeadRelation("cc").directlyBeforeHead())))
        .and((node, match) -> {
          String schwaeche = StringTools.uppercaseFirstChar(node.form().substring("Rechtschreib".length()));
          return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), node, "Lese"+"-Rechtschreib"+"-" + schwaeche))
            .withMessage("Meinten Sie „Lese-Rechtschreib-" + schwaeche + "“?");
        }),
      coordinatedCompoundParts("Nah|Fern"),
      coordinatedCompoundParts("Sonn|Feier"),
      coordinatedCompoundParts("Lohn|Gehalts"),
      coordinatedCompoundParts("Hotel|Gaststätten"),
      coordinatedCompoundParts("Industrie", "Handelskammer.*"),
      coordinatedCompoundParts(roomTypesAndWellness, "(" + roomTypesAndWellness + ")(zimmer|seife|gel|(pflege)?set|pflege|produkt|creme|tuch|salz|welt|tuch|wanne|anlage|öl|liege|schutz|armatur|hose|kabine)"),
      coordinatedCompoundParts("Frist|Form"),
      coordinatedCompoundParts("Start|Lande"),
      coordinatedCompoundParts("Hieb|Stich"),
      coordinatedCompoundParts("Garten|Landschafts"),
      coordinatedCompoundParts("(Rechts)?anwalts|Notar"),
      coordinatedCompoundParts("Hals|Mast", "(Bein|Schot)bruch"),
      coordinatedCompoundParts("Bu(ß|ss)", "Bettag"),
      coordinatedCompoundParts("Voll|Teil"),

      // Hals oder/und Beinbruch
      NodePattern.or(
        NodePattern.N.form("Hals|Mast").directlyBefore(NodePattern.N.form("und|oder|/|sowie|plus|bzw|beziehungsweise|&").directlyBefore(NodePattern.N.form("(Bein|Schot)bruch"))),
        NodePattern.N.formCaseSensitive("Öl").withDependent("conj", NodePattern.N.form("(Gas|Schmier|Fett).+")),
        // Summen und Saldenlisten
        NodePattern.N.form("Summen").withDependent("conj", NodePattern.N.form("Saldenlisten?")),
        NodePattern.N.form("Antigen").withDependent("conj", NodePattern.N.form("PCR").and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.lemma("Test"))))
      )
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))
        .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
        .correct(NodeCorrector.insertAfter(NodePointer.anchor(), "-"))
    );
  }

  private static NodePattern coordinatedCompoundParts(String prefix) {
    return coordinatedCompoundParts(prefix, "(" + prefix + ").+");
  }
  private static NodePattern coordinatedCompoundParts(String firstPart, String secondPart) {
    NodePattern nachher = NodePattern.N.form("nachher").markAs("Nachher");
    NodePattern vorher = NodePattern.N.form("vorher").markAs("Vorher");
    NodePattern beforeHyphen =
      NodePattern.N.noSpaceAfter().and(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).markAs("Hyphen"));

    NodePattern hin = NodePattern.N.form("hin").markAs("Hin");
    //separable prefixes, including their verb usages
    final String PREFIX_ABTRENNUNG_VAR_VERB = "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|" +
      "gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|" +
      "hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?)";
    //prefixes that are not separable verb prefixes
    final String PREFIX_VAR_NOV = "rück|durch|über|um|unter|wider|hinter|ober|ver|in|im|ex|be|ent|(vor|rück)wärts";
    final String allSeparablePrefixes = PREFIX_ABTRENNUNG_VAR_VERB + "|" + PREFIX_VAR_NOV;

    NodePattern baseWithPrefix = NodePattern.N.form("(" + PREFIX_ABTRENNUNG_VAR_VERB + "|" + PREFIX_VAR_NOV + ").{3,}");
    NodePattern insertHyphenBeforePrefix = NodePattern.N.correct(NodeCorrector.insertAfter(NodePointer.marked("FirstPrefix"), "-"));
    NodePattern directlyAfterFirstPrefix = NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("FirstPrefix"));
    //an und verbessern -> an- und verbessern
    NodePattern insertHyphenBeforeFirstPrefixInCompoundVerb = NodePattern.N
      .pos("VER(:PA2.*|.*NON)")
      .withDependent("cc", directlyAfterFirstPrefix)
      .markAs("ShortedVerb")
      .message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen")
      .and(insertHyphenBeforePrefix);

    NodePattern dependentVerWithZu = NodePattern.N.withDependent("conj|xcomp", NodePattern.N.pos("VER:EIZ.*").and(baseWithPrefix));
    String separatedPrefix = "compound:prt";

    NodePattern cc = NodePattern.N.withHeadRelation("cc|punct").form("und|oder|/|sowie|plus|bzw|beziehungsweise|&");

    NodePattern directlyBeforeHyphen = NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE);

    NodePattern secondPartPosSub = NodePattern.N.lemma(secondPart).and(noun).andNot(NodePattern.N.alreadyMarkedAs("Start"));
    return NodePattern.or(
      //coordinated adjectives sharing their last part
      NodePattern.or(
        NodePattern.N.pos("ADJ.*"),
        NodePattern.N.noPos()
      )
        .directlyAfter(cc.markAs("CC"))
        .andOr(
          NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("amod|advmod|acl").markAs("FirstPrefix").andNot(directlyBeforeHyphen).noPos("(ADJ|PA2|VER:INF).*").noForm(".*weise")),
          NodePattern.N.withHead("amod", noun.withHead("conj", NodePattern.N.withHeadRelation("obj").markAs("FirstPrefix").directlyBefore(NodePattern.N.alreadyMarkedAs("CC")).noPos().andNot(directlyBeforeHyphen)))
        )
        .and((node, match) -> {
          Node firstPrefix = match.getMarkedNode("FirstPrefix");
          for (int i = node.form().length() - 1; i >= 1; i--) {
            String substring = node.lowForm().substring(i);
            if (node.tree().treeSupport().tagToken(substring).hasPos("(ADJ|ADV).*")) {
              String newAdj = firstPrefix.lowForm() + substring;
              if (node.tree().treeSupport().isAcceptedBySpellchecker(newAdj) ||
                node.tree().treeSupport().tagToken(newAdj).hasPos("ADJ.*") ||
                //They are words, but not part of the spellchecker
                newAdj.matches("sanglos|nietfest")
              ) {
                return match.withCorrector(NodeCorrector.insertAfter(firstPrefix, "-"));
              }
            }
          }
          return null;
        }).message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen"),
      NodePattern.N.inFormSequence(0, new String[]{"hin", "und", "her", "gerissen"})
        .reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "hin- und hergerissen"))
        .message("Die feste Redewendung „hin- und hergerissen“ wird mit einem Bindestrich und zusammen geschrieben"),
      //shortened verbs and adjectives sharing a prefixed base
      NodePattern.N.form(allSeparablePrefixes)
        .andOr(
          NodePattern.or(
            NodePattern.N.withHeadRelation(separatedPrefix).and(dependentVerWithZu),
            NodePattern.N.withHead(separatedPrefix, NodePattern.or(dependentVerWithZu, NodePattern.N.withHeadRelation("conj|xcomp").pos("VER:EIZ.*").and(baseWithPrefix))).noDependents("conj", NodePattern.N.pos("ADV:LOK")),
            NodePattern.N.withHeadRelation("xcomp").pos("(ADV:LOK|ADJ:PRD:GRU)").and(dependentVerWithZu),
            NodePattern.ROOT.withDependent("conj", NodePattern.N.pos("(VER|PA2).*").directlyAfter(cc).afterHead()).noDependents("case")
          )
            .message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen"),
          NodePattern.N.withHeadRelation("case|det|advmod|amod").form(allSeparablePrefixes).withDependent("conj",
            NodePattern.or(
              NodePattern.N.pos("(PA1.*|ADJ:PRD:GRU)").noPos("PRP.*"),
              NodePattern.N.noPos()
            ).and(baseWithPrefix)
          ).message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen")
        )
        .directlyBefore(cc)
        .andNot(directlyBeforeHyphen)
        .correct(NodeCorrector.insertAfter(NodePointer.anchor(), "-")),
      NodePattern.or(
        CommonPatterns.lowercasedHasPos("VER:IMP:SIN.*").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("/"))).noPos("SUB.*"),
        NodePattern.N.form(".+(e|s|ens?|er|es)").noPos("SUB.*INF"),
        NodePattern.N.pos("ADJ:PRD:GRU")
      ).markAs("FirstPrefix")
        .directlyBefore(cc.markAs("CC"))
        .withDependent("conj", NodePattern.or(NodePattern.N.pos("SUB.*"), NodePattern.N.noPos().andNot(CommonPatterns.lowercasedHasPos("ADJ.*"))).directlyAfter(NodePattern.N.alreadyMarkedAs("CC"))
          .and((node, match) -> {
            Node firstPrefix = match.getMarkedNode("FirstPrefix");
            for (int i = node.form().length() - 1; i > 1; i--) {
              String lastPartInCompound = StringTools.uppercaseFirstChar(node.lowForm().substring(i));
              TreeSupport support = node.tree().treeSupport();
              if (support.tagToken(lastPartInCompound).hasPos("SUB.*")) {
                String lowercasedLastPartInCompound = lastPartInCompound.toLowerCase(Locale.ROOT);
                String newNoun = StringTools.uppercaseFirstChar(firstPrefix.form() + lowercasedLastPartInCompound);
                //first part without its linking element
                String prefixNoLinkingElement = firstPrefix.form().replaceAll("(e|s|ens?|er|es)$", "");

                String firstPartInCompound = node.form().substring(0, i);
                if (support.isAcceptedBySpellchecker(newNoun) &&
                  !firstPrefix.lowForm().endsWith(lowercasedLastPartInCompound) &&
                  !firstPrefix.lowForm().startsWith(firstPartInCompound.toLowerCase(Locale.ROOT)) &&
                  !node.hasForm(".*spezifisch") &&
                  !node.lowForm().equals(firstPrefix.lowForm()) &&
                  ((
                    (support.tagToken(firstPrefix.lowForm()).hasPos("ADJ:PRD:GRU|VER:IMP.*") && !support.tagToken(firstPrefix.form()).hasPos("SUB.*")) ||
                      (support.isAcceptedBySpellchecker(prefixNoLinkingElement) && support.tagToken(prefixNoLinkingElement).hasPos("SUB.*") && firstPrefix.hasPos("SUB:GEN:SIN.*") && !firstPrefix.hasPos("SUB.*PLU.*"))
                  ))) {
                  return match.withCorrector(
                    NodeCorrector.insertAfter(firstPrefix, "-").join(
                      NodeCorrector.replace(
                        firstPrefix,
                        StringTools.uppercaseFirstChar(firstPrefix.form())
                      )
                    )
                  ).withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen");
                }
              }
            }
            return null;
          })
        )
      ,
      NodePattern.N.form(firstPart).markAs("Start")
        .andOr(noun, NodePattern.N.noPos())
        .andOr(
          NodePattern.N.withDependent("conj", secondPartPosSub.afterHead().noDependents("det(:poss)?")),
          NodePattern.N.beforeHead().withHead("compound|amod", secondPartPosSub.noDependents("det(:poss)?", NodePattern.N.after("Start")))
        )
        .markAs("FirstPrefix")
        .and((node, match) -> match.withCorrector(NodeCorrector.insertAfter(node, "-").join(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))))
          .withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
        )
        .andNot(directlyBeforeHyphen)
        .noDependents("compound")
        .noLabel("GEO_POLITICAL_ENTITY"),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|root|compound:prt|xcomp|mark")
        .markAs("FirstPrefix")
        .noDependents("cop")
        .andOr(
          NodePattern.or(
            NodePattern.N.withDependent("compound", vorher.withDependent("flat|conj", nachher.noDependents("det"))),
            NodePattern.N.withDependent("advmod", vorher.directlyBefore(nachher)),
            NodePattern.N.withDependent(
              "amod",
              nachher
                .withDependent("advmod", vorher)
            )
          )
            .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen")
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Vorher"), NodePointer.anchor(), m -> List.of("Vorher" + "-" + "Nachher" + "-" + StringTools.uppercaseFirstChar(m.anchor().form())))),

          NodePattern.N.withDependent("compound", vorher.withDependent("flat|conj", nachher.withDependent("det")).andNot(beforeHyphen))
            .correct(
              NodeCorrector.replace(NodePointer.marked("Vorher"), "Vorher" + "-").join(
                NodeCorrector.replaceNodes(NodePointer.marked("Nachher"), NodePointer.anchor(), m -> List.of("Nachher" + "-" + StringTools.uppercaseFirstChar(m.anchor().form())))
              )
            )
            .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen"),

          NodePattern.N.withDependent("compound", hin.withDependent("conj", NodePattern.N.form("Rück").markAs("Rueck")).andNot(beforeHyphen))
            .correct(
              NodeCorrector.replace(NodePointer.marked("Hin"), "Hin" + "-").join(
                NodeCorrector.replaceNodes(NodePointer.marked("Rueck"), NodePointer.anchor(), m -> List.of("Rück" + StringTools.lowercaseFirstChar(m.anchor().form())))
              )
            )
            .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"),
          NodePattern.or(
            NodePattern.N.form(allSeparablePrefixes).andNot(beforeHyphen),
            NodePattern.N.formCaseSensitive(allSeparablePrefixes).and(beforeHyphen)
          ).andOr(
            NodePattern.N.withDependent("conj", baseWithPrefix.noPos("VER:EIZ.*").andOr(
              insertHyphenBeforeFirstPrefixInCompoundVerb,
              NodePattern.N.noPos("(PRO|PA[12])(.*)")
                .withDependent("cc", NodePattern.N.directlyBeforeHead())
                .andOr(
                  NodePattern.N.withHead("conj", NodePattern.N.withDependent("det(:poss)?|case")),
                  NodePattern.N.noPos("(ADV|PRP|KON).*").noPos("VER(.*NON|:INF).*").noPos("ADJ:PRD:GRU").noDependents("det(:poss)?|case")
                )
                .markAs("Compound")
                .and((node, match) -> {
                  Node firstPrefix = match.getMarkedNode("FirstPrefix");
                  String capitalizedPrefix = StringTools.uppercaseFirstChar(firstPrefix.form());
                  String replacement = beforeHyphen.matches(firstPrefix) ? capitalizedPrefix : capitalizedPrefix + "-";
                  return match.withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))
                    .join(NodeCorrector.replace(firstPrefix, replacement)));
                })
                .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"))),
            NodePattern.N.withHead("compound:prt", baseWithPrefix.and(insertHyphenBeforeFirstPrefixInCompoundVerb))
          )
        )
        .noLabel("LOCATION|ORGANIZATION")
    );
  }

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
          Node numeral = teiler.neighbor(-1);
          String numeralForm = numeral.form();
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
    NodePattern markNummodStart = NodePattern.N.markAs("Nummod").includeIntoReport().markAs("Start");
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

  private static NodeMatcher hyphenateThreeCompoundParts() {
    return (middleElement, match) -> {
      Node start = match.getMarkedNode("Start");
      Node end = match.getMarkedNode("End");
      String capitalizedEnd = StringTools.uppercaseFirstChar(end.form());

      if (middleElement.hasForm("Gänge") || middleElement.hasForm("Klassen")) {
        // Rule: for "Gänge" and "Klassen" a count in digits is spelled out and a spelled count stays
        // as written. A count above twelve has no spelled form here, so the node does not match.
        String spelledNumber = start.form().matches("\\d+") ? SpellingRules.spellOut(Integer.parseInt(start.form())) : start.form();
        if (spelledNumber == null) return null;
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
      if (middleForm == null || middleForm.matches("[Oo]rte|Prozente|Privaten|Kilos|[Gg]os|Hilfen")) {
        middleForm = middleElement.form();
      }
      List<String> middleElements = middleElement.hasForm("€")
          ? List.of("Euro")
          : middleElement.hasForm("%")
          ? List.of("%", "Prozent")
          : List.of(StringTools.uppercaseFirstChar(middleForm));
      for (String middle: middleElements) {
        String modifiedForm = constructModifiedForm(start, middle, capitalizedEnd);
        match = match.withCorrectors(List.of(NodeCorrector.replaceNodes(start, end, modifiedForm)));
      }

      return match;
    };
  }

  private static NodeCorrector numberToWordAndJoinNodes(Node middleElement, Node start, Node end, String spelledNumber) {
    return NodeCorrector.replaceNodes(start, end,
      StringTools.uppercaseFirstChar(spelledNumber) + middleElement.lowForm() + end.lowForm());
  }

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
    String middle = lowerCaseMiddleCompoundParts.contains(middleForm.toLowerCase(Locale.ROOT))
      ? StringTools.lowercaseFirstChar(middleForm)
      : StringTools.uppercaseFirstChar(middleForm);
    return capitalizedStart + "-" + middle + "-" + capitalizedEnd;
  }

  private static NodePattern imVorhinein() {
    return NodePattern.N.inFormSequence(1, "im", "vor|nach", "hinein")
      .message("Schreiben Sie die Substantive „Vorhinein“ und „Nachhinein“ zusammen")
      .and(
        (node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1),
          StringTools.uppercaseFirstChar(node.form()) + "hinein")));
  }

  private static NodePattern pronomenSeparation() {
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

  private static NodePattern einEntwederOder() {
    NodePattern hyphenWithSpaceAround = HYPHEN_LIKE_NODE.spaceAround();
    return or(
      N.form("Entweder").markAs("Start").and(withDependentsDetCaseAmod).directlyBefore(
      skipForward(hyphenWithSpaceAround, N.form("oder").markAs("End"))).
        message("Schreiben Sie das Nomen „Entweder-oder“ groß und mit Bindestrich").
        correct(replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Entweder-oder")),
      N.form("Sowohl").markAs("Start").and(withDependentsDetCaseAmod).directlyBefore(
        skipForward(hyphenWithSpaceAround, 
                    N.form("als").directlyBefore(
                    skipForward(hyphenWithSpaceAround, N.form("auch").markAs("End"))))).
        correct(replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Sowohl-als-auch")).
        message("Schreiben Sie das Nomen „Sowohl-als-auch“ groß und mit Bindestrich")
    );
  }


  private static NodePattern trotzAlledem() {
    return N.inFormSequence(1, "bei|trotz|nach|von|hinter|mit|aus|zu", "alle?", "dem").
      withNeighbor(1, N.noDependents("acl")).
      message("Schreiben Sie „all(e)dem“ in Verbindung mit einer Präposition zusammen").
      and(joinWithNextNode());
  }

  private static NodePattern colorBasedVerbsPattern() {
    NodePattern verbWithColoredDependent = N.withNeighbor(1, N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Bild|Papier|Ecke|Bildschirm")));
    NodePattern irregularExceptions = or(
      colorBasedVerbs("schwarz", "fahren|arbeiten|gehen|hören|kopieren|brennen|schlachten", "außerhalb legaler ethischer Grenzen handeln"),
      colorBasedVerbs("wei(ß|ss)", "waschen", "sich von einer Schuld befreien"),
      or(
        colorBasedVerbs("schwarz", "sehen|malen", "etwas pessimistisch erwarten"),
        colorBasedVerbs("rot", "sehen", "keinen Ausweg sehen"),
        colorBasedVerbs("blau", "machen", "schwänzen")
      ).andNot(verbWithColoredDependent)
    );
    return irregularExceptions;
  }

  private static NodePattern bescheidVerbs() {
    NodePattern withDependentNsubj = N.withDependent("nsubj(:pass)?");
    return N.form("bescheid.{5,10}").andOr(
      withDependentNsubj, 
      or(ROOT, N.withHeadRelation("parataxis")).andNot(withDependentNsubj.andOr(firstChildPhrase, lastWord)), 
      N.noDependents()
    )
    .message("„Bescheid“ wird in Verbindungen immer groß und getrennt geschrieben")
    .and((node, match) -> {
      var verb = node.form().substring("bescheid".length());
      TreeSupport support = node.tree().treeSupport();
      if (!support.tagToken(verb).hasPos("VER.*")) return null;
      var replacement = support.tagToken(verb).form().startsWith("zu") && support.tagToken(verb.substring(2)).hasPos("VER.*")
        ? "Bescheid zu " + verb.substring(2)
        : "Bescheid " + verb;
      return match.withCorrector(NodeCorrector.replace(node, replacement));
    });
  }

  private static NodePattern colorBasedVerbs(String color, String verb, String msg) {
    return N.form(color).markAs("Start").
      directlyBefore(skipForward(N.form("zu"), N.lemma(verb).markAs("End").andNot(N.directlyAfter(N.alreadyMarkedAs("Start")).withHeadRelation("root").noPos(".*PA[12].*").withDependent("nsubj", N.afterHead())))).
      noDependents().noHeadRelation("nsubj").noLabel("PERSON").
      andNot(N.withHead("appos", N.lemma(".*Farbe"))).
      andNot(N.withHead("conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))).
      message("Im Sinne von „"+msg+"“ schreiben Sie das Verb zusammen").
      and((node, match) -> {
        var end = match.getMarkedNode("End");
        var replacement = node.neighbor(1).hasForm("zu") ? (node.form() + "zu" + end.lowForm()) : (node.form() + end.lowForm());
        return match.withCorrector(replaceNodes(node, end, replacement));
      });
  }

  private static NodePattern desWeiteren() {
    return N.form("desweitere?n").
      message("Das Wort „Weiteren“ wird im Ausdruck „des Weiteren“ groß- und getrenntgeschrieben").
      correct(NodeCorrector.replace("des Weiteren"));

  }


  private static NodePattern vornHerein() {
    NodePattern afterVon = N.directlyAfter(N.form("von"));
    return or(
      N.inFormSequence(0, "vorne?", "herein")
       .and(afterVon)
       .message("Das Wort „vorn(e)herein“ im Ausdruck „von vorn(e)herein“ wird zusammengeschrieben")
       .and(joinWithNextNode())
       .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), " Anfang an")),
      N.form("vorne?herein")
       .withHeadRelation("advmod").andNot(afterVon)
       .correct(NodeCorrector.regexReplace("(.*)herein", "$1 herein"))
       .message("Meinten Sie das Adverb „vorn(e)“ und das Verbpräfix „herein“?")
    );
  }


  private static NodePattern infolgedessen() {
    NodePattern afterComma = N.directlyAfter(comma);
    NodePattern withReferenceToNoun = N.withHead("acl", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"));
    NodePattern inFolgeDessenInSequence = N.inFormSequence(0, "in", "folge", "dessen");
    return or(
          or(
            N.form("infolgedessen").and(afterComma).withHead("advmod", withReferenceToNoun).
              correct(NodeCorrector.replace("infolge dessen")),
            or(
              N.inFormSequence(0, "infolge", "dessen").andNot(afterComma.withNeighbor(1, N.withHead("obl", withReferenceToNoun))),
              inFolgeDessenInSequence.and(afterComma.withNeighbor(1, N.withHead("obl", withReferenceToNoun)))
            ).and(joinWithNextNodeBothLowForm())
          ).
          message("Schreiben Sie „infolge dessen“ getrennt, wenn sich „dessen“ auf ein Substantiv bezieht"),
      inFolgeDessenInSequence.
         message("Das Adverb „infolgedessen“ wird zusammengeschrieben, wenn es im Sinne von „deshalb“ verwendet wird").
         and(joinThreeNodes())
      ).andNot(insideQuotes);
  }


  private static NodePattern irgendCompound() {
    return N.form("irgend").
      directlyBefore(N.form("(et)?was|jemand(e[smn])?|ein(e[rsnm]?|s|mal)?|(wer|wen|wem|wann|wie|wo(hin|her)?|welch)(e[rnsm]?)?").markAs("End")).
      message("Das Wort „$_$End“ wird zusammengeschrieben").
      and(joinWithNextNodeBothLowForm());
  }


  private static NodePattern wieSoAdverb() {
    NodePattern withQuestionLikePunctuation = N.withDependent("punct", or(ellipsis, N.form("[!?].*")));
    return
      or(
        N.inFormSequence(0, "wie", "so").
          andOr(
            or(
              possiblySkipDown("nsubj", withQuestionLikePunctuation),
              N.withHead("advmod", withQuestionLikePunctuation.andNot(N.pos("ADJ.*")))
            ),
            N.withHead("advmod|mark", N.withHeadRelation("ccomp|acl")).
              andNot(N.withNeighbor(1, N.directlyBeforeHead().withHead("advmod", N.withHeadRelation("nsubj(:pass)?")))))
          .
          message("„Wieso“ im Sinne von „warum“ wird zusammengeschrieben").
          and(joinWithNextNode()),
        N.form("wieso").directlyBeforeHead().
          withHead("advmod", // "Wie so gehts Dir?" "Wie heißen Sie so?"
            N.withHeadRelation("advmod")
              .andNot(N.directlyBefore(N.withHeadRelation("nsubj(:pass)?")))) // "Wie so viel kostet das?"
          .message("„Wie so“ wird getrennt geschrieben, wenn es nicht als Fragewort verwendet wird").
          correct(NodeCorrector.replace("wie so"))
      );
  }


  private static NodePattern jeUmSo() {
    return N.inFormSequence(0, "um", "so").
      withNeighbor(2, N.pos("(ADJ.*|ADV:MOD)").
        andNot(N.withHead("advmod|amod|obj|advcl", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                                   or(N.pos("VER:EIZ:SFT"),
                                                                      N.pos("VER:INF:.*").directlyAfter(N.form("zu")))))
        )
      ).
      message("Die Konjunktion „umso“ wird zusammengeschrieben").
      and(joinWithNextNode());
  }

  private static NodePattern lebenLang() {
    return or(
      N.form("lebenlang").withDependent("det(:poss)?").message("„Leben lang“ wird getrennt geschrieben"),
      Capitalization.zeitlang.withDependent("amod|det", N.pos("ADJ.*")).message("„Zeit lang“ wird nach Adjektiven getrennt geschrieben"),
      N.formCaseSensitive("zeitlang").withDependent("det", or(N.pos("ART:IND.*"), N.form("ne"))).message("Die empfohlene Schreibung ist „Zeit lang“")
    ).and((node, match) -> {
      String noun = StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - "lang".length()));
      return match.withCorrector(NodeCorrector.replace(node, noun + " lang"));
    });
  }

  private static NodePattern vielMehr() {
    return or(
      N.form("vielmehr")
        .andOr(ROOT, N.directlyBefore(N.form("als")), N.withDependent("advmod")) // "fast fast viel mehr als 100"
        .andNot(N.after(N.form("sondern")))
        .message("Vor dem Komparativ „mehr“ wird das Gradadverb „viel“ getrennt geschrieben")
        .correct(NodeCorrector.replace("viel mehr")),
      N.inFormSequence(0, "viel", "mehr").
        andOr(
          afterSkipping(N.form("sondern"), comma).andOr(
              N.withNeighbor(1, N.withHead("advmod", N.withHeadRelation("conj").pos("VER.*"))), // Nicht nur ... würden sich Wissenschaftler da viel mehr freuen.
              N.withNeighbor(2, possiblySkipUp("det(:poss)?|case|amod", 
                                              N.pos("(SUB|PRO|ADJ|EIG).*").
                                                withHead("nsubj(:pass)?|appos|conj", not(N.directlyAfter(N.inFormSequence(1, "viel", "mehr")))).
                                                andNot(N.before(N.form("als"))))) // Nicht nur … Wissenschaftler sind da viel mehr an Erfahrungen und Wissen interessiert.
          ),
          N.withNeighbor(2, N.withHeadRelation("det|case").noForm("als")).and( // "Das hab ich nicht von viel mehr Personen gehört."
            N.inPhrase(ROOT.withPhraseEnd(N.form("[.!?:;].*")))). // Einzelbeispiel: "viel mehr verkrustete Konteste wie in den USA"
              andNot(N.withNeighbor(1, N.withHeadRelation("obj|nsubj"))). // Einzelbeispiel: "viel mehr getraue mich bisher nicht ..."
              andNot(N.after(N.form("weniger"))) // Einzelbeispiel: "Durch angemessene Fehlermeldungen soll nicht viel mehr vorgeschlagen als weniger verboten werden."
        )
        .message("Das Adverb sowie die Konjunktion „vielmehr“ werden zusammengeschrieben")
        .and(joinWithNextNode()));
  }
  
  private static NodePattern ausAnderen() {
    return N.inFormSequence(0, "an", "(de?re[rnms]?|der[nm])").
      directlyAfter(or(accPreposition, accDatPreposition, datPreposition, genPreposition)).
      andNot(N.withHeadRelation("case").directlyAfter(N.withHeadRelation("case"))). // ... <prep,NN> "Als Vererbunsstrategie bezeichnet man daher ein Verfahren, #bei |dem den Unterklassen die Methoden#,
      andNot(N.withNeighbor(-1, N.form("um").withHead("mark", N.withHeadRelation("advcl")))).
      message("Meinten Sie das Pronomen „andere“?").
      and(joinWithNextNode());
  }


  final static NodePattern vonOrGen = or(
    N.form("von"),
    N.pos(".*:GEN:.*")
  );

  private static NodePattern anhand() {
    return N.inFormSequence(0, "an", "hand").
      withNeighbor(2, vonOrGen).
      message("Die Präposition „anhand“ wird zusammengeschrieben").
      and(joinWithNextNodeBothLowForm());
  }

  private static NodePattern hinZu() {
    return N.form("hinzu").
      andOr(
        N.beforeHead().withHead("case|advmod", N.pos("(SUB|PRO:PER).*")), // "Bezog sie die Lehrperson bei der Interaktion hinzu?"
        N.directlyAfter(N.pos("PRO:REF.*").withDependent("case", N.directlyBeforeHead().form("vor"))) // Da ich mich vor dem Lehrpersonal bezogen auf meinen Prüfungserfolg noch stärker beweisen muss, ist es mir hinzu noch wichtiger mich immer zu bessern
      ).noHeadRelation("compound:prt").and(typoReplacement("hin zu"));
  }

  private static NodePattern colorCompounds() {
    return N.inFormSequence(0,
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)(e[rnsm]?)?|Gold|Silber"
    ).and((node, match) -> {
      final String concat;
      Node neighbor2 = node.neighbor(2);
      if (neighbor2.hasHeadRelation("amod") ||
          (neighbor2.hasHeadRelation("root") && neighbor2.hasPos("ADJ:PRD:GRU"))) {
        concat = node.form() + "-" + node.neighbor(1).form() + "-" + neighbor2.form();
      } else {
        concat = StringTools.uppercaseFirstChar(node.form()) + "-" + StringTools.uppercaseFirstChar(node.neighbor(1).form()) + "-" + StringTools.uppercaseFirstChar(neighbor2.form());
      }
      return match.
        withCorrector(NodeCorrector.replaceNodes(node, neighbor2, concat)).
        withMessage("Fehlt ein Bindestrich?");
    });
  }

  private static NodePattern ebensoGenauso() {
    NodeCorrector.Relative advEndsSovielmal = NodeCorrector.regexReplace(NodePointer.neighbor(-2), "(.+)", "$1sovielmal");
    NodePattern withAdvcl = N.withDependent("advcl");
    NodePattern oblWithCase = N.withHeadRelation("obl").withDependent("case", N.directlyAfter(N.alreadyMarkedAs("So")));
    return N.inFormSequence(0, "eben|genau", "so").withNeighbor(1, N.markAs("So"))
      .withNeighbor(1, or(
        N.directlyBeforeHead().withHead("advmod", or(
          or(
            N.pos("(ADV|ADJ).*").noForm("wie|viel(mal)?").andNot(N.withHeadRelation("conj|root").and(withAdvcl)), // withAdvcl: // Einzelbeispiel: Ich bringe nicht genauso gut Klavier zu spielen, wie du singen kannst
            N.lemma("viel").pos("(PRO:IND|ADV).*").andNot(N.withHead("amod", possiblySkipUp("obj", withAdvcl))).andOptionally( // Einzelbeispiel: Wir haben viel weniger Hände, dafür aber umso ebener. = Wir haben genauso viel weniger Hände, dafür aber umso ebener.
              N.directlyBefore(N.form("Mal")).correct(advEndsSovielmal.join(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "")))
            )
          ).correct(
            NodeCorrector.regexReplace(NodePointer.neighbor(-2),"(.+)", "$1so").join( // Kontrollbeispiel: Ich war genauso pünktlich, wie du
            NodeCorrector.replace(NodePointer.neighbor(-1),"")
          )), 
          N.form("vielmal").correct(advEndsSovielmal.join( // "Du kannst genauso vielmal anrufen" = "Du kannst sovielmal anrufen"
            NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")
          ))
        )),
        or(
          N.withNextSibling(oblWithCase.andNot(timeUnit.withDependent("case", N.form("über")))), // Einzelbeispiel: Er fühlt sich nicht genauso wohl, wie im Anzug. # Nicht aus "nicht genau so wehmütig wie in der fünften Klasse", wo das "in" fehlt!
          N.withHead("advmod", oblWithCase), // Einzelbeispiel: Apple will genauso nachziehen, und in den USA eigene neue Läden eröffnen
          N.directlyBefore(N.form("leid"))
        ).correct(
          NodeCorrector.regexReplace(NodePointer.neighbor(-1),"(.+)", "$1so").join(
          NodeCorrector.replace(NodePointer.anchor(),"")
        ))
      )).andOr(
        N.form("genau").message("Im Sinne von „in demselben Maße“ wird „genauso“ zusammengeschrieben"),
        N.message("Das Adverb „ebenso(vielmal)“ wird zusammengeschrieben")
      );
  }

  private static NodePattern amSonsten() {
    return N.inFormSequence(0, "a[nm]", "sonn?sten")
      .message("Meinten Sie „ansonsten“?")
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "ansonsten"));
  }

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

  private static NodePattern alleNaselang() {
    return NodePattern.or(alleNaselang.and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(
        node.startOffset(), node.neighbor(1).endOffset(), node.lowForm() + "lang"))),
      NodePattern.N.formCaseSensitive("Nas(en?)?lang").directlyAfter(NodePattern.N.form("alle"))
        .and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(node.textRange(), node.lowForm()))))
      .message("Schreiben Sie „alle naselang“");
  }

  private static final String verbsWithUps = "pop|make|push|stand|line|close";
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
          Node end = match.findMarkedNode("End");
          Node prev = match.findMarkedNode("Prev");
          String secondPart = start.lowForm().replaceFirst(
            "(pop|make|push|stand|line|close|add|follow|plug|start|check|best|making|drive|buy)", "");
          String firstPart = StringTools.uppercaseFirstChar(start.lowForm().replaceFirst(secondPart, ""));
          String concat = firstPart + "-" + secondPart;
          if (prev != null) {
            match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + concat));
            if (start.hasForm("Plugins?")) {
              match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + start.form()));
            }
            return match;
          } else if (end != null) {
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
                                                        Node end = match.getMarkedNode("End");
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
    return NodePattern.N.form("na" + WordSeparation.naJaWords)
      .withHeadRelation("discourse|dep|root|nsubj|advmod").noLabel(".*")
      .andNot(withDependentsDetCaseAmod)
      .andOr(NodePattern.N.form("naja")
               .message("Häufiger Fehler: Der Ausdruck „na ja“ wird getrennt geschrieben"),
             NodePattern.N.message("Dieser Ausdruck wird getrennt geschrieben"))
      .correct(NodeCorrector.regexReplace("na(.*)", "na $1"));
  }
}
