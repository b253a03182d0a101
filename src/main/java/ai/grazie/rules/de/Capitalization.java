/*
 * Finds German capitalization errors in a parsed dependency tree and attaches corrections and
 * messages to the matches. rule() combines six pattern families into one disjunction: a brand
 * spelling, noun capitalization, decapitalization, proper-name adjectives, number abbreviations
 * and consistent spelling of "du". The families are built from shared static patterns such as
 * withNominalDependent, trueNoun and canBeLowercased, so the same syntactic cues decide both the
 * capitalize and the lowercase directions. Each chain ends in a step that builds the corrector.
 * capitalize(), capitalizeAndSetMessage or the lambda in decapitalization read nodes marked
 * earlier in the chain by markAs and findMarkedNode.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.SOFT_HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.possessiveLikePronounForm;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.de.SemanticRules.food;
import static ai.grazie.rules.de.SemanticRules.germanDialect;
import static ai.grazie.rules.de.SemanticRules.job;
import static ai.grazie.rules.de.SemanticRules.languageName;
import static ai.grazie.rules.de.SpellingRules.paarIndeclinable;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.de.WordSeparation.alleNaselang;
import static ai.grazie.rules.de.WordSeparation.compoundNounWithInFrage;
import static ai.grazie.rules.de.WordSeparation.halten;
import static ai.grazie.rules.de.WordSeparation.mass;
import static ai.grazie.rules.de.WordSeparation.nullkommanichts;
import static ai.grazie.rules.de.WordSeparation.verbsWithPrefixZurecht;
import static ai.grazie.rules.de.WordSeparation.vonOrGen;
import static ai.grazie.rules.de.WordSeparation.withDependentsDetCaseAmod;
import static ai.grazie.rules.de.WordSeparation.withImBeforeHead;
import static ai.grazie.rules.de.WordSeparation.wordsStartingWithMass;
import static ai.grazie.rules.de.WordSeparation.zu;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.TreeSupport.isCapitalizedSentenceStart;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * Holds only static patterns and builders, so every NodePattern here is stateless configuration.
 * Per-match state travels through the NodeMatch passed to the custom steps, as named marks and
 * correctors.
 */
class Capitalization {
  /**
   * Forms counted as nouns whatever tag they get: fraction words such as "drittel" or
   * "tausendstel" ("tausends" + "tel"), "großtat", a few nominalized "drüber" verbs and "coden".
   * Used as a fallback wherever noun morphology of the capitalized form is required.
   */
  private static final NodePattern noMorphoNoun = NodePattern.N.form(
    "(drit|vier|f(ü|ue)nf|sechs|sieb|ach|neun|zehn|elf|zwölf|hunderts|tausends)tel" +
    "|großtat" +
    "|drüber(lesen|steigen|fahren|schauen|streuen)" +
    "|coden"
  );

  /**
   * True when the capitalized form of the word is tagged as a noun (SUB), or when the word is in
   * noMorphoNoun. For example "tisch" passes if "Tisch" is tagged SUB.
   */
  private static final NodePattern looksLowerCaseNoun = NodePattern.or(
    capitalizedHasPos("SUB.*"),
    noMorphoNoun
  );
  private static final String CAPITALIZATION_MSG = "Substantive werden großgeschrieben";
  /**
   * Starts with a space because it is appended to a word class, as in "Verben" + this, which gives
   * "Verben werden normalerweise kleingeschrieben".
   */
  private static final String DECAPITALIZATION_MSG = " werden normalerweise kleingeschrieben";
  private static final String DECAPITALIZATION_SIE_MSG = "Wenn es nicht als Anredepronomen dient, wird das Pronomen „sie“ kleingeschrieben";
  private static final String ADJ_CAPITALIZATION_MSG = "Substantivierte Adjektive werden großgeschrieben";
  private static final String PRONOUN_COHERENCE_MSG = "Schreiben Sie „du“, „dir“, „dich“ und „dein“ einheitlich groß oder klein";

  /**
   * Guards the determiner and case branches of withNominalDependent. Between the dependent and the
   * node marked "headLowercase" there must be no node with an obj, iobj, obl or cc relation, so an
   * article that belongs across an intervening argument or conjunction is not taken as evidence.
   */
  private static final NodePattern noInterveningVerbalDeps = NodePattern.N.noMatchUntil("headLowercase",
    NodePattern.N.withHeadRelation("i?obj|obl|cc")
  );

  /**
   * Describes a numbered list item: the head has a numeral dependent, that numeral has a dot
   * directly after it with no space ("1. punkt"), and the head has no other dependents than
   * nummod. withNominalDependent excludes this case, so list numbering alone is not treated as a
   * sign of a noun.
   */
  private static final NodePattern looksLikeListElement = NodePattern.N.withDependent("nummod",
    NodePattern.N.withDependent("punct", dot.directlyAfterHead().noSpaceBefore())
  ).withOnlyDependents(NodePattern.N.withHeadRelation("nummod"));

  /**
   * Central evidence that a lowercase word is used as a noun. The first branch marks the head as
   * "headLowercase" for noInterveningVerbalDeps. It then accepts a case-inflected adjective, an
   * adjective or indefinite pronoun directly before the head, a determiner or possessive before it
   * (but not one modified by "gerade"), a preceding case, numeral or possessive nmod, or a
   * following genitive noun with a genitive article. The mark is removed afterwards. The other
   * branches accept an article, a dep-preposition, "kein…" or "manche…" directly before, or a
   * dep-preposition directly before the word itself. Example: in "ein tisch" the det "ein" stands
   * before the head, so the first branch matches.
   */
  private static final NodePattern withNominalDependent = NodePattern.or(
    NodePattern.N.markAs("headLowercase").andOr(
      NodePattern.N.withDependent("amod", NodePattern.or(
        NodePattern.N.onlyPos("ADJ:(NOM|GEN|DAT|AKK).*"),
        NodePattern.N.pos("ADJ:(NOM|GEN|DAT|AKK).*|PRO:IND:.*").directlyBeforeHead()
      )),
      NodePattern.N.withDependent("det(:poss)?", NodePattern.N
        .beforeHead()
        .noDependents("advmod", NodePattern.N.form("gerade"))
        .and(noInterveningVerbalDeps)
      ),
      NodePattern.N.withDependent("case|nummod|nmod:poss", NodePattern.N
        .beforeHead()
        .and(noInterveningVerbalDeps)
      ),
      NodePattern.N.withDependent("nmod").afterHead().pos("SUB:GEN:.*").withDependent("det", NodePattern.N.pos("ART.*GEN.*"))
    ).unmark("headLowercase"),
    NodePattern.N.withDependent(".*", NodePattern.or(
      NodePattern.N.pos("ART.*").noPos("ADJ.*").andOr(
        not(NodePattern.N.withHeadRelation("nsubj")),
        NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("nmod"))
      ),
      NodePattern.N.pos("PRP.*").withHeadRelation("dep"),
      NodePattern.N.form("kein.*"),
      NodePattern.N.form("manche[rn]?")
    ).directlyBeforeHead().noDependents("advmod")),
    NodePattern.N.directlyAfter(NodePattern.N.pos("PRP.*").withHeadRelation("dep"))
  ).noDependents("advmod", NodePattern.N.directlyBeforeHead())
    .andNot(looksLikeListElement);


  /**
   * A noun for sure: either a singular noun tag with a gender, or any noun tag backed by a nominal
   * dependent.
   */
  private static final NodePattern trueNoun = NodePattern.or(
    NodePattern.N.pos("SUB:.*SIN:(MAS|FEM|NEU)"),
    NodePattern.N.pos("SUB:.*").and(withNominalDependent)
  );
  /**
   * The word has a conjunct that is a trueNoun joined by a conjunction other than "&" and carrying
   * no adjective. In "äpfel und Birnen", for example, the first conjunct inherits noun status from
   * the second.
   */
  private static final NodePattern conjBeforeTrueNoun = NodePattern.N.withDependent("conj", trueNoun
    .withDependent("cc", NodePattern.N.noForm("&"))
    .noDependents("amod"));
  /**
   * The mirror case: the word is itself a conjunct whose head is a trueNoun without a copula. The
   * word needs its own cc other than "&" and no mark or cop dependent, so clausal coordination is
   * not taken for a list of nouns.
   */
  private static final NodePattern conjAfterTrueNoun = NodePattern.N.withHead("conj", trueNoun
    .noDependents("cop"))
    .withDependent("cc", NodePattern.N.noForm("&"))
    .noDependents("mark|cop");
  /**
   * Noun reading with a gender tag for the capitalized form. Used where a plural-only or
   * genderless noun reading would be too weak.
   */
  private static final NodePattern capitalizedHasTrueNounMorpho = capitalizedHasPos("SUB:.*(MAS|FEM|NEU)");

  /**
   * An adjective inside a chain of adjectives: a previous or next sibling that is only an
   * adjective and does not sit directly before the head, a next sibling carrying its own amod, or
   * a phrase starting right after an amod-bearing node. The "adjNP" mark keeps the nested check
   * from counting that same node again. Such adjectives are attributes, so both capitalizing
   * branches exclude them.
   */
  private static final NodePattern adjBeforeAfterAdj = N.pos("ADJ:.*").noDependents("amod").andOr(
    N.withPrevSibling(N.onlyPos("ADJ:.*").andNot(N.directlyBeforeHead()).noHeadRelation("advmod")),
    N.withNextSibling(or(
      N.onlyPos("ADJ:.*").andNot(N.directlyBeforeHead()).noHeadRelation("advmod"),
      N.withDependent("amod"))),
    N.markAs("adjNP").withPhraseStart(N.directlyAfter(N.withDependent("amod")
      .andNot(N.withDependent(".*", N.alreadyMarkedAs("adjNP")))))
  );
  /**
   * "zum anderen", the second half of "zum einen … zum anderen".
   */
  static final NodePattern zumAnderen = N.inFormSequence(0, "zum", "anderen");
  /**
   * Ordinals from "erste" to "zwölfte", optionally followed by one inflection character ("erster",
   * "zweiten" is not covered beyond one character).
   */
  static final NodePattern ordinalToTwelve = N.form("(ers|zwei|drit|vier|fünf|sechs|sieb|ach|neun|zehn|elf|zw(ö|oe)lf)te.?");
  /**
   * Cardinal words two to twelve with an optional "-e" or "-en" ending, such as "zwei", "zweien"
   * or "elfe".
   */
  static final NodePattern cardinal = N.form("(zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf)(en?)?");
  /**
   * Adjective readings that must not be capitalized as nouns: ordinals, subjects of a conjunct,
   * appositions, and copula predicates without nominal evidence or case and nmod dependents. Also
   * excluded are "weltmeister"/"gleichen", forms ending in "-ische(.)" and colour adjectives
   * ending in "-farben".
   */
  private static final NodePattern excludeAdj = or(
    N.potentialPos("ADJ.*").andOr(
      or(ordinalToTwelve, GermanTreePatterns.ordinalAfterTwelve),
      N.withHead("nsubj", N.withHeadRelation("conj")),
      N.withHeadRelation("appos"),
      not(withNominalDependent).withDependent("cop").noDependents("case|nmod", N.noDependents("case"))),
    N.form("welt?meister|gleichen"),
    N.form(".+ische.?"),
    N.form(".+farben(en?)?"));
  /**
   * Per-tree cache under the key "quotes" holding all nodes that match anyQuotation in tree order,
   * so the quote parity test in nounCapitalization does not rescan the tree for every candidate
   * word.
   */
  private static final TreeCache<List<Node>> treeQuotes = new TreeCache<>("quotes",
    t -> t.nodes().stream().filter(anyQuotation::matches).toList());
  /**
   * Quantifier-like words (etwas, was, nichts, nix, viel, wenig, nur) after which an adjective
   * becomes a noun, as in "etwas neues" becoming "etwas Neues".
   */
  static final NodePattern etwasNichtsVielWenig = N.form("(et|so)?was|irgend(et)?was|ni(chts|x)|viel|wenig|nur");
  /**
   * An adjective dependent glued by a hyphen, with no spaces on either side, directly to the node
   * marked "LowerCase". The lowercase part is then the tail of a hyphenated compound and is not
   * capitalized on its own.
   */
  private static final NodePattern compoundWithAdj = N.withDependent("amod",
    N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE.noSpaceAfter().directlyBefore("LowerCase")));
  /**
   * Recognizes "bis zum geht nicht mehr", with or without hyphens between the words. The neighbor
   * offsets differ between the two spellings (1 and 2 versus 2 and 4) because the hyphens take up
   * positions. "Middle" and "End" are marked on "nicht" and "mehr", and nounCapitalization
   * excludes the whole idiom.
   */
  static final NodePattern bisZumGehtNichtMehr = or(
    N.inFormSequence(0, "geht", "nicht", "mehr").withNeighbor(1, N.markAs("Middle")).withNeighbor(2, N.markAs("End")),
    N.inFormSequence(0, "geht", "-", "nicht", "-", "mehr").withNeighbor(2, N.markAs("Middle")).withNeighbor(4, N.markAs("End"))
  ).withDependent("case|dep", N.inFormSequence(1, "bis", "zum"));
  /**
   * "handvoll" after "ein", "eine", "einer", "die", "der" or the two-word "ein paar", which
   * capitalizeSpecificPhrases turns into "Handvoll".
   */
  static final NodePattern eineHandvoll = N.form("handvoll")
    .directlyAfter(or(N.form("einer?|d(ie|er)"), N.inFormSequence(1, "ein", "paar")));

  /**
   * Builds the single rule object. The pattern is an or() over the six families, so any one of
   * them producing a match yields a report. specialAdjCapitalization is restricted to lowerCase
   * here, so proper-name adjectives that are already capitalized produce no match. The three
   * Example entries show one capitalization and two lowercasing cases.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.COMMON_CAPITALIZATION",
      "Großschreibung von Substantiven",
      "Substantive und substantivierte Adjektive oder Verben werden großgeschrieben.",
      "https://www.abiweb.de/deutsch-crashkurs/die-deutsche-rechtschreibung/die-gross-und-kleinschreibung/die-grossschreibung-im-deutschen.html",
      or(wrongCapitalization(),
        nounCapitalization(),
        decapitalization(),
        specialAdjCapitalization().and(lowerCase),
        specialAbbrCapitalization(),
        pronounCoherence()),
      new Example("Das ist ein <b>tisch</b>.", CAPITALIZATION_MSG, "Das ist ein <b>Tisch</b>."),
      new Example("Ich <b>Schlafe</b> gerne.", "Verben" + DECAPITALIZATION_MSG, "Ich <b>schlafe</b> gerne."),
      new Example("Morgens geht <b>Sie</b> üblich zur Arbeit", DECAPITALIZATION_SIE_MSG, "Morgens geht <b>sie</b> üblich zur Arbeit")
    );
  }

  /**
   * A capitalized word is a candidate for lowercasing only when it is not a capitalized sentence
   * start and not fully uppercase. It must also not be the first word of a parataxis or root
   * conjunct that directly follows a non-punctuation token, because such a word starts a new
   * clause. A fourth check is the token directly before: after non-letter tokens, dotted
   * abbreviations, tokens with a dot followed by non-lowercase text, or apostrophes after a comma,
   * colon or apostrophe, capitals stay allowed. Two non-letter tokens are let through: a comma
   * that does not follow a PERSON entity, and a tight hyphen after a number.
   */
  private static final NodePattern canBeLowercased = capitalized.andNot(custom(node -> isCapitalizedSentenceStart(node)))
    .andNot(N.markAs("Capitalized").inPhrase(
      or(N.withHeadRelation("parataxis"), N.withHead("conj", ROOT)).withPhraseStart(N.alreadyMarkedAs("Capitalized"))
    ).directlyAfter(not(PUNCT)))
    .andNot(upperCase)
    .andNot(N.directlyAfter(or(
      N.form("[^a-zäöüß’`´]+")
        .andNot(comma.andNot(N.directlyAfter(N.label("PERSON"))))
        .andNot(HYPHEN_LIKE_NODE.noSpaceAfter().noSpaceBefore().directlyAfter(withNumberLikeForm)),
      N.form("(\\p{L}+\\.)+"),
      N.form(".+\\.[^a-zäöüß]+"),
      N.form("['`´’]+").directlyAfter(or(N.form("[,:]"), N.form("['`´’]+")))
    )));

  /**
   * Checks that the informal address pronoun is written the same way in a text fragment. Each form
   * of "du" is matched whether lowercase or capitalized. The match gets two alternative correctors
   * and two consistency options, so one choice can be applied to every occurrence in the fragment.
   */
  private static NodePattern pronounCoherence() {
    // Batch ids linking the lowercase corrector to the "kleinschreiben" option below.
    String decapId = "decapitalizeDu";
    // Batch id linking the uppercase corrector to the "großschreiben" option.
    String capId = "capitalizeDu";
    // Capitalized forms are admitted only through canBeLowercased, so "Du" at a sentence start is
    // not part of the comparison. A form glued to a following hyphen ("dein-") is skipped because
    // it is part of a compound.
    return N.form("du|di(ch|r)|dein(e[rsmn]?)?|deinesgleichen|deinerseits|deinetwegen").andOr(lowerCase, canBeLowercased)
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE).noSpaceAfter()) //dein-
      .and((du, match) -> {
        // Both correctors replace the node's text range. One uses the lowercase form, the other
        // the lowercase form with its first character uppercased, so "DICH" would become "dich" or
        // "Dich".
        List<NodeCorrector> correctors = List.of(
          rawReplace(du.textRange(), du.lowForm()).batchCapable(decapId),
          rawReplace(du.textRange(), uppercaseFirstChar(du.lowForm())).batchCapable(capId));
        // The match node itself is passed as the start point of the consistency search. Its scope
        // is the fragment rather than the whole text.
        return match.withCorrectors(correctors)
          .withMessage(PRONOUN_COHERENCE_MSG)
          .withConsistencyScope(NodeMatch.ConsistencyScope.Fragment)
          .withConsistencyOptions(
            du, // start of search point
            new NodeMatch.ConsistencyOption(decapId, "„du“ kleinschreiben"),
            new NodeMatch.ConsistencyOption(capId, "„du“ großschreiben"));
      });
  }

  /**
   * Number abbreviations "mio" and "mrd" directly after a numeral must be capitalized and followed
   * by a dot. The optional "Dot" mark records an existing dot written without a space. The pattern
   * fires when the word is lowercase or the dot is missing. Examples: "5 mio" gets "Mio" and an
   * inserted "."; "5 Mio" gets only the dot; "5 mio." gets only the capital, because join receives
   * null when the mark was found.
   */
  private static NodePattern specialAbbrCapitalization() {
    return N.form("m(io|rd)")
      .withDependent("nummod", N.directlyBeforeHead())
      .andOptionally(N.directlyBefore(dot.noSpaceBefore()).markAs("Dot"))
      .andOr(lowerCase, not(markedNodeMatches("Dot", N)))
      .and(custom((n, match) -> match.withCorrector(
        replace(n, uppercaseFirstChar(n.form()))
          .join(match.findMarkedNode("Dot") == null ? NodeCorrector.insertAfter(n, ".") : null)
      )))
      .message("Diese Abkürzung wird groß und mit Punkt geschrieben");
  }

  /**
   * Adjectives that belong to fixed proper names, such as "Heiliger Abend", "Rote Armee", "Erster
   * Weltkrieg" or "Europäische Union". Each entry pairs the adjective's lemma or form with the
   * noun it modifies, sometimes requiring a definite article or another specific dependent to tell
   * the name from an ordinary phrase. decapitalizeAdj excludes the same pattern, so these capitals
   * are never proposed for lowercasing.
   */
  private static NodePattern specialAdjCapitalization() {
    // "Definite" here means either a "der"-lemma determiner or a fused preposition such as "im" or
    // "zum". Both supply the article that names like "das Tote Meer" or "die Vier Jahreszeiten"
    // need.
    NodePattern withDefArticle = NodePattern.or(
      NodePattern.N.withDependent("det", NodePattern.N.lemma("der")),
      NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition));
    // All alternatives share capitalizeAndSetMessage, so a separately written compound start
    // before the noun may be offered for joining instead of simple capitalization.
    return NodePattern.or(
      or(N.lemma("heilig"), N.form("hl")).markAs("Heilig").withHead("amod", or(
        N.lemma("Abend|Allianz|Dreifaltigkeit|Familie|Geist|Grab|Jungfrau|Land|Nacht|Schrift|Stadt|Vater")
          .noDependents("nmod"),
        N.inFormSequence(1, "Römische(mns)?", "Reich(e?s)?"),
        N.inFormSequence(1, "drei", "Königen?") //  die Heiligen Drei Könige
      )),
      N.inFormSequence(2, "tage?s?", "der", "deutschen", "einheit"), // Tag der deutschen Einheit
      N.inFormSequence(0, "wei(ß|ss)e[rn]", "sonntage?s?"), // des weißen Sonntags
      N.form("vier").withHead("nummod",
        N.form("Jahreszeiten").andOr(withDefArticle, N.withHead("appos", N.lemma("hotel")))), // die Vier Jahreszeiten Hotel
      N.lemma("rot").withHead("amod", N.lemma("armee|bee?te|milan")),
      N.lemma("schwarz").withHead("amod", N.lemma("Witwe|Mamba")),
      N.lemma("a(frikan|siat)isch|indisch").withHead("amod", N.lemma("elefant")),
      N.lemma("hoch").withHead("amod", N.form("tatra")),
      N.lemma("(pu|tro[ji]a)nisch|drei(ß|ss)igjährig").withHead("amod", N.lemma("krieg")),
      N.lemma("erst|zweit").withHead("amod", or(N.lemma("weltkrieg"), // der Erste Weltkrieg
        N.lemma("fernsehen").withDependent("amod", N.lemma("deutsche?")))), // Zweite deutsche Fernsehen
      N.lemma("zehn").withHead("nummod", N.lemma("gebot")),
      N.lemma("wilhelminisch").withHead("amod", N.lemma("zeitalter")),
      N.lemma("chinesisch").withHead("amod", N.lemma("mauer")),
      N.lemma("(franzö|rus)sisch").withHead("amod", N.lemma("Revolution")),
      N.lemma("holsteinisch|fränkisch").withHead("amod", N.lemma("Saale|Schweiz")),
      N.lemma("sächsisch").withHead("amod", N.lemma("Schweiz")),
      N.lemma("englisch").withHead("amod", N.form("garten").withDependent("det", N.lemma("der"))), // der Englische Garten München
      N.lemma("hängend").withHead("amod", N.form("gärten").withDependent("det", N.lemma("der"))), // der Hängenden Gärten der Semiramis
      N.lemma("groß|klein").withHead("amod", N.lemma("Walachei|Belt")),
      N.lemma("groß|klein").withHead("amod",
        N.lemma("Bär|Wagen").andOr(
          N.withHead("appos|nsubj(:pass)?", N.lemma("sternbild")),
          N.withHead("xcomp", N.withDependent("nsubj(:pass)?", N.lemma("sternbild")))
        )),
      N.lemma("transsibirisch").withHead("amod", N.lemma("Eisenbahn")),
      N.lemma("nah|mittler|fern|weit").withHead("amod", N.lemma("Osten")),
      N.lemma("statistisch").withHead("amod", N.lemma("(Bund|Land)esamt")),
      N.lemma("unbefleckt").withHead("amod", N.lemma("Empfängnis")),
      N.lemma("königlich").withHead("amod", N.lemma("Hoheit")),
      N.lemma("(inter)?national").withHead("amod", N.lemma("Komitee").withDependent("amod", N.lemma("olympische?"))),
      N.lemma("olympisch").withHead("amod", N.lemma("Komitee").withDependent("amod", N.lemma("(inter)?nationale?"))),
      N.lemma("europäisch").withHead("amod", N.lemma("Charta|Union|Parlament|Gerichtshof|Patentamt|Wirtschaftsgemeinschaft|Wirtschaftsraum|Kommission|Rat|Zentralbank|Volkspartei|Währungsunion|Währungsfonds|Rechnungshof|Datenschutzgrundverordnung|Investitionsbank")),
      N.lemma("vereinigt").withHead("amod", N.form("staaten").withDependent("det")),
      N.lemma("ewig").withHead("amod", N.lemma("Stadt")),
      N.lemma("pazifisch|indisch|atlantisch|still").withHead("amod", N.lemma("Ozean")),
      N.lemma("rot|schwarz").withHead("amod", N.lemma("Johannisbeere")),
      N.lemma("römisch").withHead("amod", N.lemma("reich").withDependent("amod", N.lemma("heilige?"))),
      N.lemma("gelb").withHead("amod", or(N.lemma("engel"), N.form("fluss(es)?|seiten")).and(withDefArticle)),
      N.form("wiener").withHead("amod", N.lemma("Kongress").withDependent("det", N.lemma("der"))),
      N.lemma("tot|rot|schwarz").withHead("amod", N.lemma("meer").and(withDefArticle)),
      N.inFormSequence(2, "kaps?", "der", "guten", "hoffnung"),
      N.form("deutsche[mnsr]?").withHead("amod", or(
        N.lemma("Ba(hn|nk)|Bundes(rat|tag)|Gewerkschaftsbund|Fu(ss|ß)ball-Bund|Sportpferd|Meister"),
        N.lemma("Fernsehen").withDependent("amod", N.lemma("erste?|zweite?")),
        N.lemma("Bund").and(withDefArticle),
        N.inFormSequence(3, "römisch.+", "reich(e?s)?", "deutscher", "nation") // das Heilige Römische Reich deutscher Nation
      )),
      N.lemma("bayerisch").withHead("amod",
        N.lemma("Fernsehen|Fu(ß|ss)ballverband|Landesamt|Motorenwerke|Rhön|Rundfunk|Staatskanzlei|Verwaltungsgericht(shof)?|Verfassung|Wald")
      ),
      N.lemma("(dominikan|tschech|türk)isch").withHead("amod", N.lemma("Republik")),
      N.lemma("schief").withHead("amod", N.lemma("Turm").withDependent("nmod", N.form("Pisa|Dausenau|Thorn|Ząbkowice|Frankenstein"))),
      N.lemma("demokratisch|islamisch").withHead("amod", N.lemma("(Volks)?republik").withDependent("appos", N.lemma("Timor.*|Kongo|Sri|Algerien|Korea|Laos|Iran|Mauretanien|Pakistan").directlyAfterHead())), // Republik Sri Lanka
      N.lemma("erst").withHead("amod", N.lemma("mai").andOr(
        N.withDependent("case", N.form("vom")),
        N.withDependent("det")).noDependents(N.afterHead())) // der Erste Mai
    ).and(capitalizeAndSetMessage("Dieses Wort wird als Teil eines Eigennamens großgeschrieben"));
  }

  /**
   * Spelling of one brand name: "whatsapp" or "Whatsapp" with any letter case after the first is
   * replaced through typoReplacement with the canonical form.
   */
  private static NodePattern wrongCapitalization() {
    return N.formCaseSensitive("[Ww]hatsapp").and(typoReplacement("WhatsApp"));
  }

  /**
   * Uppercases only the first character and leaves the rest of the form as written.
   */
  private static NodePattern capitalize() {
    return custom((n, match) -> match.withCorrector(replace(n, uppercaseFirstChar(n.form()))));
  }

  /**
   * Shared final step for noun-like capitalizations. It first tries to detect a compound written
   * as two words before falling back to uppercasing the first letter. The optional part marks
   * "CompoundStart" on a preceding word only when the node is not a named entity, has a case or
   * determiner dependent (itself or through its conjunct head), and the word directly before is
   * either a plain compound dependent or a ZUS adverb.
   */
  private static NodePattern capitalizeAndSetMessage(String defaultMessage) {
    // Excluded from compound joining: "messers schneide", named-entity nodes, ordinals, group
    // words, "herr", "frau", "groß…" and proper-name tagged compounds, which stay separate words.
    return N.andOptionally(N.noLabel(".*")
      .andNot(N.inFormSequence(1, "messers", "schneide"))
      .andOr(N.withDependent("case|det(:poss)?"), N.withHead("conj", N.withDependent("case|det(:poss)?")))
      .andOr(
        N.withDependent("compound", N.form(".*\\p{L}.*").andNot(or(ordinalToTwelve, SemanticRules.group)).noForm("herr|frau|gr[oö]ß.*").noPos("EIG.*")
          .withOnlyDependents(N.withHeadRelation("det")).directlyBeforeHead().markAs("CompoundStart")),
        N.withDependent("advmod", N.pos("ZUS").directlyBeforeHead().markAs("CompoundStart"))
      )).and((n, match) -> {
        // a separately written compound start: suggest joining the words if the result is a known word
        Node compoundStart = match.findMarkedNode("CompoundStart");
        // Without a marked start, the code falls through to plain capitalization.
        if (compoundStart != null) {
          // Both parts are lowercased so the candidates are built uniformly, and only the final
          // string is capitalized.
          String w1 = compoundStart.lowForm();
          // w2 is the word being capitalized. w1 becomes the first part of the joined compound.
          String w2 = n.lowForm();
          // Three candidates in order: plain join, join with a linking "s", and for a first word
          // ending in "ens" a variant that drops "ens" and inserts "s". For w1 "herzens" and w2
          // "sache" the candidates are "Herzenssache", "Herzensssache" and "Herzssache". The third
          // entry is null when w1 does not end in "ens", and nonNull drops it.
          StreamEx<String> candidates = StreamEx.of(w1 + w2, w1 + "s" + w2)
            .append(w1.endsWith("ens") ? w1.substring(0, w1.length() - 3) + "s" + w2 : null)
            .nonNull()
            .map(StringTools::uppercaseFirstChar);
          // Tagger and spellchecker come from the tree being checked.
          TreeSupport support = n.tree().treeSupport();
          // The first candidate that passes wins, so the plain join is preferred over the linked
          // forms.
          for (String candidate : candidates) {
            // A candidate needs both some POS tag and spellchecker acceptance, so an invented word
            // is not proposed just because one of the two checks accepts it.
            if (support.tagToken(candidate).hasPos(".*") &&
              support.isAcceptedBySpellchecker(candidate)) {
              // Replaces the span from the compound start through the current node with the joined
              // word and changes the message to a question about joining.
              return match.withCorrector(replaceNodes(compoundStart, n, candidate))
                .withMessage("Sollten diese Wörter zusammengeschrieben werden?");
            }
          }
        }
        // Fallback for no compound start or no accepted candidate: capitalize the node and use the
        // caller's message.
        return match.withCorrector(replace(n, uppercaseFirstChar(n.form()))).withMessage(defaultMessage);
      });
  }

  /**
   * "am" directly before the word as case or mark, as in "am laufen", a common sign of a
   * nominalized verb.
   */
  static final NodePattern withDependentAm = N.withDependent("case|mark", N.form("am").directlyBeforeHead());

  /**
   * Main capitalization entry. It considers forms made entirely of lowercase letters, marks them
   * "LowerCase", and then requires one of two groups. The first is a long generic chain that
   * excludes numbers, articles, pronouns, known lowercase idioms, words inside quotations and
   * specific lemmas. It then needs positive cues from the verb, adjective, dependent, food or
   * syntactic-role patterns plus noun morphology. The second group covers fixed cases: copula
   * heads, idioms, polite "Sie"/"Ihnen" and "Paar". Finally "recht" after the "zu" pattern under a
   * "zurecht" verb is left alone, since that is a separated verb prefix.
   */
  private static NodePattern nounCapitalization() {
    // The capitalized form must have some tag, or be in noMorphoNoun. This prevents capitalizing a
    // word that the tagger does not know in its capitalized form.
    NodePattern capitalizedHasMorpho = or(capitalizedHasPos(".*"), noMorphoNoun);

    // A soft hyphen (U+00AD) glued on either side means the word is a fragment of a hyphenated
    // word, not a whole token.
    NodePattern nextToSoftHyphen = or(
      N.directlyBefore(N.form("\u00AD").noSpaceBefore()),
      N.directlyAfter(N.form("\u00AD").noSpaceAfter()));

    // The "LowerCase" mark is also read by compoundWithAdj and by the anyMatchUntil check inside
    // the chain, so it must be set before them.
    return N.formCaseSensitive("[a-zäöüß]+").markAs("LowerCase")
      .andNot(nextToSoftHyphen)
      .andOr(
        N.noLemma("andere|letzte|erste|meist|wenig|einig|einzeln|einzig|solch|gleich|zurück")
          .andNot(decapitalizeSpecificPhrases())
          .andOr(
            N.noPos("ZAL").andNot(cardinal),
            N.pos("ZAL").withDependent("det(:poss)?", N.pos("ART:IND.*"))
          )
          .noPotentialPos("ART.*")
          .andNot(N.pos("PRO:IND.*").withHead(N.pos("ADJ:PRD:GRU")))
          .andNot(N.pos("PRO.*").noDependents("det.*").noDependents("amod"))
          .andNot(N.lemma("mal").withDependent("nummod", N.directlyBeforeHead())) // drei Mal
          .andNot(bisZumGehtNichtMehr)
          .andNot(compoundNounWithInFrage)
          .andNot(N.inFormSequence(1, "ein", "paarmal"))
          .andNot(N.inFormSequence(1, "zu", "viel|wenig").withDependent("det"))
          .andNot(N.onlyPos("ADV:(LOK|TMP)").andOr(
            N.form(".*s").noDependents("det"),
            N.withDependent("case", not(anyFusedPreposition))))
          .andNot(custom(n -> { // an odd number of quotes after the node means it is inside a quotation
            // Quote nodes are cached per tree, see treeQuotes.
            List<Node> quotes = n.tree().getCached(treeQuotes);
            // An odd number of quote nodes after the word means an opening quote is still
            // unmatched, so the word sits inside a quotation and is skipped. With quotes at
            // positions 3 and 9 and the word at 5, one quote follows: odd, so the word is skipped.
            // A word at 10 has zero quotes after it and is checked. With no quotes at all the test
            // is false.
            return !quotes.isEmpty() && quotes.stream().filter(i -> i.isAfter(n)).count() % 2 != 0;
          }))
          .noForm("paar|hunderten?|tausenden?|dutzenden?")
          .andOr(
            or(
              capitalizeVerb(),
              capitalizeAdj(),
              capitalizeNounByDependents(),
              capitalizeFoodItemsNoDependents()
            )
              .andNot(N.withDependent("conj").andOr(
                N.withDependent("flat|appos"),
                N.withDependent("punct", or(anyQuotation, N.form("[({})]"))),
                N.pos("PA2.*"),
                N.pos("ADJ.*").noDependents("det", etwasNichtsVielWenig).withDependent("conj", N.withDependent("amod"))))
              .andOr(N.noDependents("i?obj|obl"),
                withNominalDependent.withDependent("i?obj|obl"),
                N.beforeHead()
              )
              .andOr(withDependentAm, N.noDependents("aux.*"), N.withDependent("cop"),
                N.noPos("VER:([123]|INF|PA2).*"),
                N.pos("ADJ.*").withDependent("case", anyFusedPreposition))
              .andOr(N.noDependents("compound"), N.withDependent("compound", withNumberLikeForm),
                not(N.directlyAfter(or(HYPHEN_NODE, SOFT_HYPHEN_NODE, englishWord))))
              .noDependents("case|det", or(
                N.form("als").andNot(N.withHead("case", or(
                  N.withHead("nmod", N.pos("SUB:.*")),
                  N.withHeadRelation("obl"),
                  N.form("vielfaches")
                ))),
                N.anyMatchUntil("LowerCase", PUNCT.andNot(HYPHEN_LIKE_NODE))
              ))
              .andNot(N.pos("VER:INF.*").andOr(
                N.withDependent("case", N.form("au(ß|ss)er|statt|ohne")),
                N.withDependent("obj", N.directlyBeforeHead())
              ))
              .andNot(N.pos("ADV.*").withHeadRelation("advmod").noDependents("amod|case"))
              .andNot(N.withHeadRelation("conj").andOr(
                N.withDependent("punct", HYPHEN_LIKE_NODE.directlyBeforeHead()),
                or(N.withDependent("xcomp"), N.withDependent("conj", N.form("Tags?"))),
                N.pos("PA2.*").withDependent("nmod", N.pos("ADJ:PRD:GRU"))
              ))
              .andNot(N.noPos("(SUB|ADJ).*").withHead("conj", N.withHeadRelation("amod")))
              .andNot(N.directlyAfter(N.inFormSequence(1, "wie", "lange")))
              .andNot(N.withHead("conj", N.withDependent("list", lowerCase)))
              .andNot(beforeSlashOrParenth)
              .andOr(N.pos("(PA[12]|ADJ).*").form(".+e[sm]"),
                or(N.anyPos(), noMorphoNoun).noPos("(PRO|PRP).*").andOr(
                  N.withDependent("det.*"),
                  N.withDependent("case", anyFusedPreposition)),
                looksLowerCaseNoun)
              .and(capitalizedHasMorpho),
            capitalizeNounBySyntacticRole().and(capitalizedHasMorpho)
          )
          .andNot(N.withHead("conj", N.onlyPos("ADV.*").withDependent("case", N.directlyBeforeHead()))),
        capitalizeCopulaHead(),
        capitalizeSpecificPhrases(),
        capitalizeSie(),
        capitalizeIhnen(),
        capitalizePaar())
      .andNot(N.form("recht").directlyAfter(zu).withHead(verbsWithPrefixZurecht));
  }

  /**
   * Nominalized infinitives. A verb tagged infinitive needs a noun cue: a neuter singular
   * determiner ("das schwimmen"), a fused preposition that is not an ordinal ("beim laufen"),
   * "mit", "am", a possessive-like nmod, "lügen gestraft", or a strong singular adjective or
   * pronoun modifier. A subordinating mark or adverb cancels the cue, as does a hyphen-glued
   * adjective. A root verb qualifies only with a copula or indefinite article. The withDependentAm
   * alternative accepts "am" even without those further checks.
   */
  private static NodePattern capitalizeVerb() {
    // The inner or() gathers cues. The andNot/andOr calls after it apply only to that group, not
    // to the separate withDependentAm alternative.
    return N.pos("VER:INF.*").andOr(or(
      N.withDependent("det(:poss)?", N.pos(".*SIN:NEU.*")),
      N.withDependent("case|advmod", anyFusedPreposition).andNot(ordinalToTwelve),
      N.withDependent("case", N.form("mit")),
      withDependentAm,
      N.withDependent("nmod", firstChildPhrase.and(possessiveLikePronounForm)),
      N.inFormSequence(0, "l(ü|ue)gen", "(ge)straf.*"),
      N.withDependent("amod", N.pos("ADJ.*:SIN:.*SOL|PRO:.*"))
    ).andNot(N.withDependent("mark", N.pos("KON:UNT|ADV:.*")))
      .andNot(compoundWithAdj)
      .andOr(
        not(ROOT),
        N.withDependent("cop"),
        N.withDependent("det", N.pos("ART:IND.*"))
      ),
      withDependentAm)
      .and(capitalizeAndSetMessage("Substantivierte Verben werden großgeschrieben"));
  }

  /**
   * Nominalized adjectives. Neuter-looking forms in "-es"/"-em" become nouns after quantifiers
   * ("etwas neues" to "etwas Neues") or as objects with nothing before them. Forms in "-e" become
   * nouns with "das", "manches" or "alles" in subject or object roles. Positive and comparative
   * adjectives with nominal dependents in argument or root position are also covered. Adjective
   * chains, excludeAdj forms, bare roots and "nächst…" are excluded from the last branch.
   */
  private static NodePattern capitalizeAdj() {
    // Form ending in "-es" or "-em" with number morphology, e.g. "neues" or "gutem".
    NodePattern adjNeutral = N.pos("(PA[12]|ADJ).*(SIN|PLU).*").form(".+e[sm]");
    // The adjective must not modify a noun or name, since then it is an attribute ("etwas neues
    // Buch"). "ni(chts|x)/etwas allzu/ganz X" covers an intensifier between the quantifier and the
    // adjective.
    NodePattern etwasAdj = adjNeutral
      .andNot(N.withHead("amod", N.pos("(SUB|EIG).*")))
      .andOr(
        N.withHeadRelation("obj|xcomp").noDependents(N.beforeHead()),
        N.directlyAfter(etwasNichtsVielWenig.noDependents("det(:poss)?")),
        N.withDependent("det", etwasNichtsVielWenig),
        N.inFormSequence(2, "ni(chts|x)|etwas", "allzu|ganz", ".*"));
    // A conjunct of an etwasAdj inherits its reading, so in "etwas neues und schönes" both
    // adjectives are capitalized.
    return or(etwasAdj,
      adjNeutral.withHead("conj", etwasAdj),
      N.pos("ADJ.*")
        .form("vielfaches").withDependent("det|case", N.directlyBeforeHead()),
      N.pos("(ADJ|PA2).*").andOr(
        N.form(".+e").withDependent("det", N.form("das|manches|alles"))
          .andOr(N.withDependent("cop").withDependent("nsubj", or(N.afterHead(), N.form("das|es"))),
            N.withHead("nsubj.*|obj", N)
              .andNot(N.pos(".*SUP.*").withDependent("nmod", N.onlyPos("SUB:GEN.*"))) // Die Schönste seiner Frauen
              .andNot(N.withHead("obj", N.withHeadRelation("conj"))),
            N.form(".*fache")
          ),
        N.withHead("a(dv)?mod", N.form("alles")).directlyAfterHead().noPos(".*PRD.*"),
        N.form(".+e").directlyAfter(N.form("das|manches|alles")).withHead("amod", N.pos("PA2:PRD.*")), // mehr als das Geschriebene
        N.withHeadRelation("vocative"),
        N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .withDependent("compound|nummod", withNumberLikeForm.beforeHead().noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE)) // Einem Vier-Sterne-Hotel
      ),
      N.pos("ADJ.*(GRU|KOM).*").noPos("VER:.*").noPos(".*:PRD:.*").andOr(
        or(
          N.withHead("ob[lj]|nsubj.*", not(N.withHeadRelation("conj"))),
          ROOT
        ).and(withNominalDependent)
          .noDependents("case", N.form("als"))
          .andOr(capitalizedHasTrueNounMorpho, N.form("vielfaches")),
        N.withDependent("case", anyFusedPreposition)
          .andOr(ROOT, N.noDependents(N.pos(".*:PLU:.*").afterHead())
            .andNot(N.withHead(ROOT.andNot(clause)).directlyBeforeHead())
            .andNot(N.withNextSibling(headInQuotes))
          )).andNot(adjBeforeAfterAdj)
          .noDependents("flat|conj")
          .andNot(excludeAdj)
          .andNot(ROOT.noDependents("aux|cop"))
          .andNot(N.form("fett").withHead(N.lemma("f(ü|ue)gen")))
          .noForm("nächst.*"))
      .and(capitalizeAndSetMessage(ADJ_CAPITALIZATION_MSG));
  }

  /**
   * "zu Mal", used to keep this word pair out of noun capitalization unless "Mal" also stands two
   * tokens earlier.
   */
  private static final NodePattern zumal = N.inFormSequence(1, "zu", "Mal");
  /**
   * "zeitlang", kept lowercase by both noun capitalization builders.
   */
  static final NodePattern zeitlang = N.form("zeitlang");

  /**
   * Capitalization driven by the word's own dependents and relation. One large or() lists positive
   * cues: copula verbs, adjective-like words, nominal dependents, objects with adjectives or
   * compounds, objects of transitive verbs, subjects and conjuncts of true nouns. Several andOr
   * filters then restrict by English origin, POS class and clause role. The trailing andNot list
   * removes numbers, hyphen compounds, wh-words, "zu" infinitives, set phrases and
   * "mass"-compounds before capitalizeAndSetMessage builds the correction.
   */
  private static NodePattern capitalizeNounByDependents() {
    // Numerals, including inflected ones, never count as nouns here.
    NodePattern inflectedNumber = or(
      N.pos("ZAL"),
      N.form(".+en?").and(n -> {
        // an inflected number word, e.g. a number with an -e or -en ending
        String form = n.lowForm();
        // Strips "en" when present, else one trailing character. "dreien" gives "drei" and "zweie"
        // gives "zwei". The pattern ".+en?" guarantees at least one character remains.
        String base = form.substring(0, form.length() - (form.endsWith("en") ? 2 : 1));
        // The stripped base is retagged; a numeral tag marks the original as an inflected number.
        // For "hause" the base "haus" is not a numeral, so the word stays eligible.
        return n.tree().treeSupport().tagToken(base).hasPos("ZAL");
      })
    );

    // Hyphen glued on either side means the word is one part of a hyphenated compound and is left
    // alone.
    NodePattern notInCompound = not(N.directlyBefore(HYPHEN_LIKE_NODE.noSpaceBefore()))
      .andNot(N.directlyAfter(HYPHEN_LIKE_NODE.noSpaceAfter()));

    // An oblique with another oblique sibling on either side. Several obliques in a row suggest
    // adverbial use rather than a noun needing a capital, so this case is excluded.
    NodePattern oneOfOblArguments = N.withHeadRelation("obl")
      .andOr(N.withPrevSibling(N.withHeadRelation("obl")),
        N.withNextSiblingIncludingOtherSide(N.withHeadRelation("obl")));

    // A participle may be capitalized only with "das", a fused preposition or genuine noun
    // morphology, as in "das Gesagte" or "im Verborgenen".
    NodePattern ptcpCanBeCapitalized = or(
      N.withDependent("det", N.form("das")),
      N.withDependent("case", anyFusedPreposition),
      capitalizedHasTrueNounMorpho
    );
    // Adjective-like words that still take a capital: "neugeboren", "alternativ", "beste" or
    // superlative "jung" with a determiner and copula but no personal-pronoun subject, and
    // "tropfen" after "letzte…", "kein…" or "einzige…".
    NodePattern capitalizeAdjLike = or(
      N.lemma("neugeboren|alternativ"),
      N.form("beste").withDependent("det").withDependent("cop").noDependents("nsubj", N.noPos("PRO:PER.*"))
        .andNot(N.withHead("xcomp", N.withDependent("nsubj"))),
      N.lemma("jung").pos(".*SUP.*").withDependent("det").withDependent("cop").noDependents("nmod"),
      N.form("tropfen").withHeadRelation("amod").directlyAfter(N.form("letzte[rn]|kein(en)?|einzige[rn]")));
    // Each alternative is a positive cue. The color pattern after the or() excludes color names
    // with a case dependent (except "dunkel"), and personal pronouns are excluded outright.
    // English words pass only with nominal dependents, not in parataxis, not after another
    // untagged English word and not under an apposition.
    return or(
      N.onlyPos("VER:[123].*").withDependent("cop"),
      capitalizeAdjLike,
      or(
        withNominalDependent
          .andOr(N.noPos("ADJ.*"),
            capitalizedHasPos("SUB.*(MAS|NEU|FEM|INF|PLU:NOG)")),
        N.withDependent("aux.*")
      ).andNot(excludeAdj),
      N.withHeadRelation("obj|nmod")
        .andOr(N.withDependent("amod", or(N.pos("ADJ:[^P].+|ADV:MOD"), N.noPos())), N.withDependent("compound")),
      N.withHead("obj", Case.definitelyTransitive)
        .andNot(N.withHead(Case.mayHaveArg("zuInf")).pos("VER:INF.*").noDependents(".*")),
      not(withNominalDependent).withHeadRelation("nsubj.*"),
      conjAfterTrueNoun,
      conjBeforeTrueNoun
    ).andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
      .withDependent("case").noForm("dunkel"))
      .noPos("PRO:PER.*")
      .andOr(N.form("tradition(en)?"),
        not(englishWord).noForm("helle[mnrs]?"),
        englishWord
          .andOr(
            N.withDependent("det.*", N.pos("PRO.*|ART.*")).noDependents("flat"),
            N.withDependent("amod", or(N.pos("ADJ.*"), N.noPos())),
            N.withDependent("compound", N.beforeHead()),
            N.withDependent("case", anyFusedPreposition),
            N.withDependent("acl"),
            N.anyPos().withDependent("case", N.anyPos().noDependents()),
            conjAfterTrueNoun,
            conjBeforeTrueNoun
          )
          .andNot(N.withHead(N.withHeadRelation("appos")))
          .noHeadRelation("parataxis")
          .andNot(N.directlyAfter(N.noPos().and(englishWord)))
      )
      .andOr(N.noPos(), N.pos("VER.*"),
        N.form("jenseits|zeit").noHeadRelation("nmod"),
        or(
          N.noPos("(ADJ:.*:(SIN|PLU).*|.*:SUP:.*|ABK.*)"),
          capitalizeAdjLike
        ).andOr(
          not(N.onlyPos("PRP:.*")),
          looksLowerCaseNoun.noForm("wegen")
        ).andOr(N.noPos("PA[12]:.*"),
          ptcpCanBeCapitalized)
          .noForm("mehr|weniger|dpa")
          .andOr(N.noPos("ADJ:PRD:GRU"), not(N.directlyAfter(N.form("als|f(ü|ue)r"))))
          .noDependents("flat", N.directlyAfterHead())
          .andNot(oneOfOblArguments)
          .andNot(skipConjUp(N.withHeadRelation("amod|appos|mark")))
          .andOr(not(skipConjUp(N.withHeadRelation("nmod"))), conjBeforeTrueNoun)
          .andOr(not(skipConjUp(N.withHeadRelation("advmod"))), N.withDependent("det.*").withDependent("amod|case"))
      )
      .andOr(
        not(ROOT.withDependent("nsubj|conj"))
          .pos("VER.*")
          .noPotentialPos("(PA2|ADJ).*")
          .noDependents("mark")
          .andOr(
            not(N.withHeadRelation("xcomp")),
            N.withDependent("det.*|(a|num)mod|case", N.directlyBeforeHead())
          ),
        N.pos("ADJ:.*").withDependent("det.*|(a|num)mod|case", N.directlyBeforeHead())
          .andOr(N.noPos(".*:PRD:.*"), looksLowerCaseNoun)
        ,
        or(
            not(skipConjUp(or(N.withHeadRelation("advcl|[xc]comp|parataxis"), ROOT))),
            withNominalDependent.andNot(N.withHeadRelation("xcomp").withDependent("obj"))
          )
          .noPos("VER:.*PRT:SFT|ADJ.*")
      ).and(notInCompound)
      .andNot(compoundWithAdj)
      .andNot(whWord)
      .andNot(N.pos("PA2:PRD.*").inFormSequence(2, "das", "mögliche", ".+"))
      .noDependents("punct", N.form("\""))
      .andNot(N.withDependent("mark", N.form("zu").directlyBeforeHead()).pos(".*INF.*"))
      .andNot(N.withDependent("nsubj(:pass)?").noDependents("cop|nmod"))
      .andNot(N.withHeadRelation("nsubj(:pass)?").withDependent("obl").noDependents("cop"))
      .noHeadRelation("acl")
      .andNot(N.withHeadRelation("xcomp").withDependent("i?obj|obl"))
      .andNot(N.withHead("compound", N.pos("ZAL")))
      .andNot(inflectedNumber)
      .andNot(N.inFormSequence(1, "zu", "Folge"))
      .andNot(zumal.andNot(N.withNeighbor(-2, N.form("Mal"))))
      .andNot(zeitlang)
      .andNot(mass.directlyBefore(or(wordsStartingWithMass, halten)))
      .andNot(alleNaselang)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * A food word with no determiner, case or adjective dependent and not a compound part, as in
   * "ich esse brot". Nouns without dependents otherwise get no evidence from withNominalDependent.
   */
  private static NodePattern capitalizeFoodItemsNoDependents() {
    return food.andNot(withDependentsDetCaseAmod).noHeadRelation("compound").and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * Capitalization driven by the word's syntactic role: object of a verb, nominal modifier,
   * subject with nominal dependents, oblique with a determiner, root with determiners, or a
   * conjunct of one of these. Exclusions follow: colour-word pairs such as "schwarz auf weiß",
   * hyphen neighbours, adjective chains, bracketed or quoted English words, participles,
   * abbreviations, interjections and negations. The POS filter at the end keeps adjectives and
   * pronouns only with strong noun cues.
   */
  private static NodePattern capitalizeNounBySyntacticRole() {
    // Object of a verb, excluding conjunctions, auxiliaries and color names with "nach".
    // Infinitives pass only under verbs other than "lieben", "mögen" or "wünschen" and without
    // "statt". Adverbs, modals, "fett" and prepositions (except a bare "zeit") need a determiner,
    // fused preposition or "kein/ein" to qualify. Further own arguments or a mark disqualify the
    // word, as does an adjective reading of the capitalized form.
    NodePattern verbObject = N.withHead("ob[jl]|iobj", N.pos("VER.*")).noPos("(KON|VER:AUX).*")
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        .withDependent("case", N.form("nach")))
      .andOr(N.noPos("VER:(INF|EIZ):.*"),
        N.withHead(N.noLemma("lieben|mögen|wünschen")).noDependents("case", N.form("statt")))
      .andOr(
        N.noForm("fett").noPos("(ADV|VER:MOD).*").andOr(N.noPos("PRP.*"), N.form("zeit").noDependents())
          .andNot(N.pos("ADJ:PRD.*").andOr(
            N.withDependent("case", N.form("als")),
            N.withDependent("advmod")
          )),
        N.withDependent("det.*"),
        N.withDependent("case", anyFusedPreposition),
        N.withDependent(".*", N.form("k?ein(e[rmns]?)?"))
      )
      .noDependents("fixed|ob[jl]|iobj|nsubj|mark")
      .andNot(capitalizedHasPos(".*ADJ"));

    // Nominal modifier with a case marker other than "als" and no advmod, or with genitive
    // "des"/"der" and a genitive noun reading. Bare "wegen", "bar" and infinitives are excluded.
    NodePattern nmod = N.withHeadRelation("nmod").andOr(
      N.withDependent("case", N.noForm("als"))
        .noDependents("advmod")
        .andOr(N.noPos("ADJ:.*"), N.noDependents("conj"))
        .andNot(N.form("wegen").withOnlyDependents(N.withHeadRelation("case")))
        .noForm("bar")
        .anyPos().noPos("VER:INF.*"),
      N.withDependent("det", N.form("de[sr]"))
        .and(capitalizedHasPos("SUB:GEN:.*"))
    );
    // Subject backed by a nominal dependent. When the capitalized form can also be read as an
    // adjective, it additionally needs a true-noun conjunct.
    NodePattern nsubj = withNominalDependent.withHeadRelation("nsubj.*")
      .andOr(conjBeforeTrueNoun, not(capitalizedHasPos(".*ADJ")));
    // Oblique with a determiner and nothing but determiner, modifier and case dependents, and not
    // a pure adjective.
    NodePattern obl = N.withHeadRelation("obl")
      .withDependent("det(:poss)?").withOnlyDependents(N.withHeadRelation("det(:poss)?|[an]mod|case"))
      .andNot(N.onlyPos("ADJ.*"));
    // The root branch accepts a root with a case or determiner but no own arguments, or a copula
    // predicate with a determiner. The conjunct branch lets a word with only cc, det, amod or nmod
    // dependents inherit the role of its conjunct head. It can also inherit noun status when it is
    // a verb-headed conjunct directly after an object and looks like a lowercase noun.
    return or(
      verbObject, nmod, nsubj, obl,
      ROOT.andOr(N.withDependent("case|det(:poss)?").noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound").noPos("(ADJ|PRP).*").noLemma("schonen"),
        N.withDependent("det(:poss)?").withDependent("cop").noPos("(ADJ|PRP|VER:INF).*")),
      N.withOnlyDependents(N.withHeadRelation("cc|det|amod|nmod")).withDependent(".*")
        .andOr(N.withHead("conj", or(
          or(CommonPatterns.capitalized, N.pos("PRO:PER.*")).withHeadRelation("(ob[jl]|iobj|nsubj.*)"),
          nsubj, nmod, verbObject
        )),
          N.withHead("conj", N.pos("VER:.*")).withPhraseStart(N.directlyAfter(N.withHeadRelation("obj"))).and(looksLowerCaseNoun))
    )
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        .directlyAfter(N.withHeadRelation("case").directlyAfter(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))))
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        .directlyBefore(N.withHeadRelation("case").directlyBefore(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))))
      .andNot(N.directlyAfter(HYPHEN_LIKE_NODE))
      .andNot(beforeHyphen)
      .andNot(adjBeforeAfterAdj)
      .noDependents("compound|flat")
      .noDependents("punct", N.form("[(){}\\[\\]]"))
      .andNot(englishWord.withDependent("punct", anyQuotation))
      .noPos("(PA[12]|ABK|INJ|NEG).*")
      .andOr(
        N.anyPos().noPos("(ADJ|ADV|PRO|ZUS|PRP|KON).*"),
        N.noPos("(ADJ|PRO:DEM).*").andOr(
          N.withDependent("det.*", N.beforeHead()).withDependent("amod", N.beforeHead()),
          N.withDependent("case", anyFusedPreposition.markAs("Prep")).noDependents("advmod", N.after("Prep")),
          looksLowerCaseNoun.noForm("(erst|zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf|dutzend|zwanzig|hundert|tausend|paar)mal|mitten")
            .noForm("all")
        ),
        N.pos("ADJ.*").andOr(
          N.form("folgendes").andOr(N.withDependent("det.*"), N.noDependents()),
          N.form("((ü|ue)brig|best)es").withDependent("det.*"),
          N.form("ersteres|letzteres|folgendes|neues|altes").withDependent("case", N.form("um")),
          capitalizedHasTrueNounMorpho)
      )
      .andNot(zumal)
      .andNot(N.inFormSequence(1, "an", "Hand").directlyBefore(vonOrGen))
      .andNot(zeitlang)
      .andNot(mass.directlyBefore(or(wordsStartingWithMass, halten)))
      .andNot(alleNaselang)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * Predicate noun of a copula clause with a subject, as in "er ist lehrer". Requires a noun or
   * verb tag, gendered noun morphology of the capitalized form, and no case, object or immediately
   * preceding punctuation or mark.
   */
  private static NodePattern capitalizeCopulaHead() {
    // Numerals, articles, adjectives and participles are excluded even when they head a copula
    // clause.
    return N.pos("(SUB|VER).*")
      .noPos("(ZAL|ART|ADJ|.*PA).*")
      .withDependent("nsubj")
      .withDependent("cop")
      .noDependents("case|obj")
      .noDependents("punct|mark", N.directlyBeforeHead())
      .and(capitalizedHasTrueNounMorpho)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * "im großen und ganzen" as an idiom, unless a noun or name follows the phrase, in which case
   * the adjectives modify that noun.
   */
  private static final NodePattern imGrossenUndGanzen = N.inFormSequence(1, 3, "im", "gro(ss|ß)en", "und", "ganzen")
    .withPhraseEnd(not(N.directlyBefore(N.pos("(SUB|EIG).*"))));
  /**
   * "am" plus a superlative in "-en" whose lowercase form is tagged predicative superlative, in
   * clause-level relations: "am schnellsten". Blocks capitalization of substantivized adjectives
   * and supplies a decapitalization case.
   */
  private static final NodePattern amSuperlative = N.inFormSequence(1, "am", ".+en")
    .withHeadRelation("obl|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
    .and(lowercasedHasPos("ADJ:PRD:SUP"));

  /**
   * Idioms and fixed phrases whose noun must be capitalized: jobs in argument roles, "acht" in "in
   * acht nehmen", language names after "vom" or with "sprechen"/"lernen", "im großen und ganzen",
   * "des weiteren", "Gott sei Dank", "vielen Dank" and many more. Each alternative pairs a form
   * with the governing lemma or neighbour that makes the reading certain. It ends in capitalize(),
   * so compounds are not joined here. decapitalization excludes this same pattern so the two
   * directions do not conflict.
   */
  private static NodePattern capitalizeSpecificPhrases() {
    // Adverbial dependent of a clause whose head is not a past participle, used to recognize
    // colour names in coordinations like "rot und grün".
    NodePattern clauseAdv = N.withHead("advmod", clause.noPos("PA2.*"));
    // Used by the "aus" alternative to skip cases where the preceding article belongs to a larger
    // phrase whose adjective governs an nmod or obl containing the "Aus" node. It relies on the
    // "Aus" mark set in that same alternative.
    NodePattern npWithAusStart = N.withHead("case|det", N.withDependent("amod", N.withDependent("nmod|obl", N.withDependent("case", N.alreadyMarkedAs("Aus")))));
    // The word directly follows an article, adjective or demonstrative in a det, amod or nsubj
    // role. It lets "auf und ab" be capitalized as "das Auf und Ab".
    NodePattern afterArticlePronomenOrAdj = N.directlyAfter(N.pos("(ART:(DEF|IND)|ADJ|PRO:DEM).*").withHeadRelation("det|amod|nsubj"));
    // Order among alternatives does not matter, since all of them feed the same capitalize()
    // corrector and message.
    return or(
      job.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|xcomp"),
      eineHandvoll,
      N.pos("PRO:POS.*").withDependent("det", N.form("das")),
      N.form("acht").withDependent("case", N.form("in")).withHead("obl", N.lemma("nehmen")),
      N.form("(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch)en")
        .withDependent("case", N.form("vom")),
      or(languageName, germanDialect)
        .andOr(N.withHead("advmod|obj", N.lemma("sprechen|lernen")),
          skipConjUp(N.withDependent("case").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
          ROOT.withDependent("cop").withDependent("nsubj", N.form(".*sprache"))
        ),
      N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        .andOr(
          N.withHead("appos", N.form("farbe")),
          clauseAdv.withDependent("conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")),
          N.withHead("conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)").and(clauseAdv))
        ),
      N.form("liebe[sr]?").withHead("appos|advmod",
        N.form("ciao|gr(ue|ü)zi|h(allo|i|ey)|na|moin|servus|morgen|abend|nacht|mittag")).directlyAfterHead(),
      N.form("grad").withDependent("nummod"),
      imGrossenUndGanzen,
      N.inFormSequence(2, "eine", "menge", ".+es"),
      N.inFormSequence(1, "eines", "besseren").withHead("obj", N.lemma("belehren")),
      N.inFormSequence(2, "aus", "dem", "vollen").withHead("obl", N.lemma("schöpfen")),
      N.inFormSequence(2, "(Karl|Alexander|Friedrich)s?", "de[rs]", "großen?").withDependent("det").withOnlyDependents(N.withHeadRelation("det")),
      N.inFormSequence(2, "(Karl|Alexander|Friedrich)s", "des", "großen").andNot(N.directlyBefore(N.pos("SUB:GEN:SIN:(MAS|NEU).*"))),
      N.form("weitere?n|öftere?n").withDependent("det", N.form("des")),
      N.form("ernst").withDependent(".*", N.pos("PRO:POS.*")),
      N.lemma("inner").withDependent("amod", N.lemma("tief")),
      N.form("oder").withHead("conj|dep", N.lemma("frankfurt")),
      N.form("besten").withDependent("case", N.form("zum"))
        .withHead("obl", N.lemma("geben")),
      N.form("fr(ü|ue)he?").withDependent("case", N.form("in")).withDependent("det"),
      N.form("(lebend|tot)en").withDependent("case", N.form("unter")).withDependent("det"),
      N.form("grüßen").withDependent("case", N.form("mit"))
        .withDependent("a(dv)?mod", N.directlyBeforeHead()),
      N.form("(aller)?schärfste").withDependent("case", N.form("aufs?"))
        .withHead("obl", N.lemma("verurteilen")),
      N.form("trockenen").withDependent("case", N.form("im")).withDependent("cop"),
      N.form("guten").andOr(
        N.withDependent("case", N.form("von")).withHead("nmod", N.form("eine[sr]?")),
        N.withDependent("case", N.form("zu")).withHead("obl|xcomp", N.lemma("gehören"))
      ).withDependent("det"),
      N.form("schlimmsten?").andOr(
        N.withDependent("det"),
        N.withDependent("case", anyFusedPreposition))
        .withHead("obl|xcomp", or(N.lemma("vorbereiten"), N.lemma("rechnen"),
          N.lemma("bereiten").withDependent("compound:prt", N.form("vor")),
          N.lemma("gehen").withDependent("compound:prt", N.form("aus")),
          N.lemma("ausgehen"))),
      N.form("gr(ö|oe)bsten?").withDependent("det")
        .withDependent("case", N.form("durch|mit")),
      N.form("pfeife|schlampe|hure|zicke").withDependent("nsubj", N.form("du")),
      N.form("trockenen").withDependent("det", N.form("dem")),
      N.form("frische").withDependent("amod", N.lemma("alt")),
      N.inFormSequence(2, "gl(ü|ue)ck", "de[rs]", "t(ü|ue)chtigen"),
      N.form("weil").directlyBefore(N.form("am").directlyBefore(N.form("rhein").markAs("Head"))).withHead(N.alreadyMarkedAs("Head")),
      N.inFormSequence(1, "zu", "schaden").withHead(N.lemma("kommen")),
      N.inFormSequence(0, "angst", "und", "bange").withHead(N.lemma("machen")),
      N.inFormSequence(2, "angst", "und", "bange").withHead("conj", N.withHead(N.lemma("machen"))),
      N.inFormSequence(1, "als", "nächstes").withHead(
        or(
          N.form("machen|tun"),
          N.form("nehmen").withDependent("obl", N.inFormSequence(1, "in", "angriff"))
        )),
      N.directlyAfter(skipBack(PUNCT, N.form("vorsicht"))).directlyBefore(N.form("!")),
      N.inFormSequence(1, "aufs", "gleiche").noHeadRelation("amod"),
      N.inFormSequence(2, "auf", "dem", "laufenden").noHeadRelation("amod"),
      N.form("verbleibenden?").withDependent("det", N.form("allen?")).directlyBefore(N.pos("VER:.*")),
      N.inFormSequence(1, "bei", "rot|gr(ü|ue)n|gelb").andNot(N.directlyBefore(N.pos("PA2:(AKK|DAT):.*"))), //Bei Grün fahren
      AgreementSet.wasFuer.withDependent("det", N.directlyBeforeHead()), // was für Leute
      N.form("morgen").withDependent("advmod", N.pos("ADV:TMP").directlyBeforeHead()),
      N.form("dank").andOr(
        N.withHead(N.form("sei")), // Gott sei Dank
        N.inFormSequence(2, "gott", "sei", "dank"),
        N.directlyAfter(N.form("vielen")) // vielen Dank
      ),
      N.form("leid").withDependent("amod", N.directlyBeforeHead()),
      N.form("m(ü|ue)he").withHead(N.lemma("geben")),
      N.form("ernst").withHead("xcomp", N.lemma("machen")),
      N.form("schmiere").withHead("advmod|xcomp", N.lemma("stehen")),
      N.form("schnupfen").withDependent("aux", N.lemma("haben")),
      N.form("nachts").withDependent("det", N.form("(d|ein)es")),
      N.form("grü(ss|ß)e.*").withDependent("amod"),
      N.form("nutzen").andOr(
        N.withHead(N.lemma("ziehen")),
        N.withDependent("case", N.form("von")).withDependent("cop"),
        N.directlyAfter(N.lemma("ziehen"))
      ),
      N.form("falten").withHead(N.lemma("werfen")),
      N.form("wache").withHead(N.lemma("halten")),
      N.form("kürzeren").withHead(N.lemma("ziehen")),
      N.form("muss").withDependent("det"),
      N.form("zurück").withDependent("nmod", N.form("kein.*")),
      N.form("recht").andOr(N.withHeadRelation("advmod").withDependent(".*", N.form("zu")), N.withDependent("case", N.form("im")).withDependent("cop")),
      N.form("zack").withDependent("case", N.form("auf")),
      N.form("wert").withHead(N.lemma("legen")),
      N.form("köpfe").withHead(N.lemma("rollen")),
      N.form("nichts").andOr(N.withDependent("case", anyFusedPreposition), N.withDependent("det")),
      N.inFormSequence(1, "das|im|ins", "heute").directlyBefore(PUNCT).andNot(N.withNeighbor(-2, N.withHeadRelation("cop"))),
      N.inFormSequence(1, "zu", "kreuze").withHead(N.lemma("kriechen")),
      N.form("abstand").withHead(N.lemma("nehmen|halten")),
      AgreementSet.substantivizedAdj.and(withNominalDependent).withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andNot(amSuperlative),
      N.form("quatsch").andOr(N.withHead(N.lemma("machen")), N.withOnlyDependents(N.withHeadRelation("det"))),
      N.form("schuld").andOr(N.withHead(N.lemma("tragen|schieben|weisen")), N.withDependent("case", N.directlyBeforeHead()), N.inFormSequence(1, "keiner", ".*", "bewusst")),
      N.form("grünen?").withDependent("det").andOr(N.withHead("obj", N.lemma("wählen")), N.withHead("iobj", N.lemma("geben"))),
      N.form("klügere").withHead(or(N.lemma("geben").withDependent("compound:prt", N.form("nach")), N.lemma("nachgeben"))),
      N.form("(ä|ae)rger").withHead(N.lemma("machen").noDependents("obj")),
      N.inFormSequence(0, "milde", "walten").withHead(N.lemma("lassen")),
      N.form("ende").withHeadRelation("ob[jl]|a(dv)?mod"),
      N.inFormSequence(1, "zu", "grabe").withHead(N.lemma("tragen")),
      N.inFormSequence(2, "in", "(man|sol)che[rn]?", ".*").andNot(N.withHeadRelation("a(dv)?mod")), // in manchem ist der Mann ihr überlegen, in solchen Dingen verstehe ich Sie einfach nicht
      N.form("übel").directlyAfter(N.pos("ADJ.*")).withNeighbor(-2, N.pos("ART.*")),
      N.form("nötigsten").withDependent("case", N.form("a[mn]")),
      N.form("aus").markAs("Aus")
        .andOr(
          N.directlyAfter(N.form("i(m|ns)").andNot(npWithAusStart)
            .andNot(N.directlyAfter(HYPHEN_LIKE_NODE).noSpaceBefore())),
          N.directlyAfter(N.form("geplante|besiegelte")),
          N.directlyAfter(N.form("das|de[smn]|([mds]ein|ihr|unser|eue?r)(e[ms]?)?").andNot(npWithAusStart))
            .directlyBefore(or(N.withHeadRelation("case"),
              N.withHeadRelation("advmod"),
              N.pos("PRO:POS:GEN.*").withHead("det(:poss)?", N.lemma("Mannschaft")))))
        .andNot(N.withHead("compound:prt", N.lemma("sehen")))
        .andNot(N.directlyAfterHead().withHead("fixed", N.withDependent("case", N.form("vo[nm]")))),
      N.lemma("dritte").withDependent("amod", N.lemma("lachend")),
      N.inFormSequence(1, "an", "dritte"), // Jetzt geht das Spiel an Dritte über
      N.inFormSequence(1, "Rechte", "dritter"),
      N.lemma("dritte").withDependent("det", N.form("der")).withHead("nsubj", N.lemma("freuen")),
      or(N.lemma("letzte|einzig"), ordinalToTwelve)
        .and(skipConjUp(or(
          or(
            N.withHeadRelation("nsubj"),
            ROOT.withDependent("cop").withDependent("nsubj", N.noDependents("det(:poss)?"))
          ).withDependent("det", N.pos(".*DEF.*"))
            .withDependent("acl")
            .noDependents("nmod"),
          N.withHeadRelation("xcomp").noDependents(),
          N.form(".+en").withDependent("case", N.form("am")))
        )),
      N.inFormSequence(0, "hin", "und", "her").withDependent("det|amod"),
      N.inFormSequence(2, "hin", "und", "her").withHead("conj", N.withDependent("det|amod")),
      N.form("std").withDependent("nummod").directlyBefore(dot.noSpaceBefore()),
      N.inFormSequence(0, "auf", "und", "ab").and(afterArticlePronomenOrAdj),
      N.inFormSequence(2, "auf", "und", "ab").withHead("conj", afterArticlePronomenOrAdj),
      N.inFormSequence(0, "ein", "und", "alles").withNeighbor(2, N.markAs("Conj")).withDependent("conj", N.alreadyMarkedAs("Conj")),
      N.inFormSequence(2, "ein", "und", "alles").withNeighbor(-2, N.markAs("Head")).withHead("conj", N.alreadyMarkedAs("Head")),
      N.form("bescheid").withHead("compound:prt|obj", N.lemma("wissen|sagen|geben|erhalten|tun"))
    ).and(capitalize())
      .message(CAPITALIZATION_MSG);
  }

  /**
   * Lowercase "sie" used as polite address. It must be the subject of a root infinitive-tagged
   * verb, or of a conjunct whose partner already has a capitalized "Sie". The verb's other
   * dependents must follow it or be discourse, punctuation, cc or a "so" in an exclamation, and a
   * question mark is allowed only right after "sie". Alternatively the verb may have a
   * sentence-initial "könnten"/"möchten"/"hätten"/"würden" auxiliary, as in "würden sie bitte
   * warten". "haben", "sind", "werden", advcl heads and indefinite-pronoun objects are excluded.
   * Under a discourse head "sie" is capitalized directly.
   */
  private static NodePattern capitalizeSie() {
    // A capitalized "Sie" that is not the first token is unambiguous evidence of polite address
    // nearby.
    NodePattern capitalizedSie = N.formCaseSensitive("Sie").andNot(firstToken);
    // The "Sie" mark lets the question-mark check test the pronoun's own position while the
    // surrounding pattern is inspecting the verb.
    return N.form("sie").markAs("Sie").andOr(N.withHead("nsubj.*",
        or(ROOT, N.withHead("conj", N.withDependent("nsubj", capitalizedSie)))
          .andOr(
            N.withOnlyDependents(
              or(N.afterHead(),
                N.withHeadRelation("discourse|punct|cc"),
                N.form("so").withHead(N.withPhraseEnd(N.form("[!?]"))),
                N.withHeadRelation("advcl|parataxis").withDependent("nsubj", capitalizedSie)
              ))
              .andOr(
                N.noDependents("punct", N.form("\\?")),
                markedNodeMatches("Sie", N.directlyBefore(lastToken.form("\\?")))),
            N.withDependent("aux", firstInPhraseAfterCommasOrConj.form("(könnt|möcht|hätt|würd)en"))
          ).pos("VER:INF.*").noForm("haben|sind|werden")
          .noHeadRelation("advcl")
          .andNot(N.withDependent("obj", N.pos("PRO:IND.*NOM.*")))
          .noDependents("conj", N.noDependents("nsubj", capitalizedSie))),
        N.withHead(N.withHeadRelation("discourse"))
      )
      .and(capitalize())
      .message("Die Anrede „Sie“ wird großgeschrieben");
  }

  /**
   * Polite "ihnen" in a question of the form "darf/dürfte/kann/könnte ich ihnen …?" whose
   * infinitive root has the modal as its first word, or right after an initial wh-word, and ends
   * in "?". Example: "Was darf ich ihnen bringen?" gives "Ihnen".
   */
  private static NodePattern capitalizeIhnen() {
    // The offset 2 anchors the pattern on "ihnen", the third word of the sequence.
    return N.inFormSequence(2, "darf|dürfte|kann|könnte", "ich", "ihnen") // Was darf ich Ihnen bringen?
      .withHead(ROOT.pos(".*INF.*").withDependent("aux", or(firstWord, N.directlyAfter(firstWord.and(whPhrase)))).directlyBefore(lastToken.form("\\?")))
      .and(capitalize())
      .message("Die Anrede „Ihnen“ wird hier großgeschrieben");
  }

  /**
   * "paar" meaning a pair of two: after a numeral ("zwei paar"), with an adjective and an
   * indefinite determiner ("ein neues paar"), or attached to footwear such as "schuhe" or
   * "socken".
   */
  private static NodePattern capitalizePaar() {
    // Without these cues "paar" stays lowercase, and nounCapitalization's generic branch excludes
    // the form "paar".
    return N.form("paar").andOr(
        N.directlyAfter(N.withHeadRelation("nummod")),
        N.withDependent("amod").withDependent("det", N.pos(".*IND.*")),
        N.withHead("det|nmod", N.lemma(".*(schuh|socke|strumpf|stiefel|sandale)"))
      )
      .and(capitalize())
      .message("„Paar“ wird großgeschrieben, wenn es um genau zwei Dinge oder Personen geht");
  }

  /**
   * Allows lowercasing only when the spellchecker does not argue against it.
   */
  private static NodePattern lowercasedAcceptedBySpeller() {
    return custom(n -> {
      // Spellchecker access comes from the node's tree.
      TreeSupport support = n.tree().treeSupport();
      // True when the lowercase form is accepted, or when the capitalized form is rejected anyway.
      // It is false only when the capitalized form is a known word but the lowercase form is not.
      return support.isAcceptedBySpellchecker(n.lowForm()) || !support.isAcceptedBySpellchecker(n.form());
    });
  }

  /**
   * A hyphen-like token directly after the word, marking a truncated compound part such as
   * "Nord-".
   */
  private static final NodePattern beforeHyphen = N.directlyBefore(HYPHEN_LIKE_NODE);
  /**
   * Linking elements between compound parts, matched at the start of the second part in
   * seemsCompoundAdj.
   */
  static final String linkingElement = "(e|s|ens?|er|es)";

  /**
   * Proposes lowercase for capitalized words inside a sentence. The word must pass
   * canBeLowercased, then match a verb, adjective, conjunction, number or (outside the start of a
   * named entity) adverb, preposition or pronoun pattern. The lowercase form must not be rejected
   * by the spellchecker unless the word is English or has a conjunct. Fixed lowercase idioms are a
   * second way in, and fixed capitalized idioms always stay. Words with only punctuation before
   * them and words inside quotes after a quote, a comma or with an entity label are skipped. The
   * final lambda builds the corrector, possibly also lowercasing a coordinated compound adjective.
   */
  private static NodePattern decapitalization() {
    // The adverb, preposition and pronoun group is checked against named entities separately,
    // because words of those classes often start names.
    return canBeLowercased.andOr(
      or(
        decapitalizeVerb(),
        decapitalizeAdj(),
        decapitalizeConjunction(),
        decapitalizedCardinalNumbers(),
        or(
          decapitalizeAdverb(),
          decapitalizePreposition(),
          decapitalizePronoun()
        ).andNot(N.label(".*").andOr(
          N.directlyAfter(N.noLabel(".*")),
          custom(node -> {
            // Previous token in the tree, or null for the first node.
            Node prevNode = node.prevNode();
            // With no previous node, or no label shared with it, the word starts an entity and
            // keeps its capital. A word whose labels continue from the previous token is inside
            // the entity and may still be lowercased.
            return prevNode == null || node.nerLabels().toList().stream().noneMatch(label -> prevNode.nerLabels().has(label));
          })
        ))
      ).andOr(lowercasedAcceptedBySpeller(),
        englishWord,
        N.withDependent("conj")
      ),
      decapitalizeSpecificPhrases())
      .andNot(capitalizeSpecificPhrases())
      // only punctuation before the node
      .andNot(custom(node -> {
        // skip(1) drops the first element of back(), and allMatch on an empty stream is true, so a
        // word whose remaining preceding tokens are all punctuation, or that has none, is never
        // lowercased.
        return node.back().skip(1).allMatch(n -> PUNCT.matches(n));
      }))
      .andNot(insideQuotes.andOr(
        N.directlyAfter(or(anyQuotation, N.form(","))),
        N.label(".*"))
      ).and((compoundPrefix, match) -> {
        // Set by decapitalizeAdj when a compound part modifies a nominal head; null otherwise.
        Node head = match.findMarkedNode("NominalHead");
        // Set when the hyphenated word is coordinated with a following word that might complete
        // the compound.
        Node possibleCompoundAdj = match.findMarkedNode("possibleCompoundAdj");
        // Two English words in a compound keep their capitals; returning null drops the match.
        if (englishWord.matches(compoundPrefix) && englishWord.matches(head)) {
          // A null result removes the match instead of reporting it without a corrector.
          return null;
        }

        // The word before the hyphen is lowercased over its exact text range, keeping the hyphen
        // untouched.
        NodeCorrector decapitalizeCompoundPrefix = rawReplace(compoundPrefix.textRange(), compoundPrefix.lowForm());
        // With a coordinated partner, the decision depends on whether the pair really forms an
        // adjective compound.
        if (possibleCompoundAdj != null) {
          // See seemsCompoundAdj for how the partner word is split and retagged.
          CompoundAdjKind adjKind = seemsCompoundAdj(compoundPrefix, possibleCompoundAdj);
          // A linking element was found, so both parts are lowercased together as one correction.
          if (adjKind == CompoundAdjKind.withLinkingElement) {
            // join keeps both replacements in a single corrector, so they are applied or rejected
            // together.
            return match.withCorrector(decapitalizeCompoundPrefix
              .join(rawReplace(possibleCompoundAdj.textRange(), possibleCompoundAdj.lowForm())));
          }
          // The partner forms an adjective directly with the prefix, so only the prefix changes.
          if (adjKind == CompoundAdjKind.pure) {
            // Same corrector as in the plain case.
            return match.withCorrector(decapitalizeCompoundPrefix);
          }

          // Neither reading holds, so the capitalized prefix is probably a noun and nothing is
          // reported.
          return null;
        }

        // No coordinated partner: just lowercase the word.
        return match.withCorrector(decapitalizeCompoundPrefix);
      });
  }

  /**
   * Result of seemsCompoundAdj; null stands for "not a compound adjective".
   */
  private enum CompoundAdjKind {
    /**
     * The prefix plus the rest of the partner is itself an adjective.
     */
    pure,
    /**
     * The rest of the partner begins with a linking element, and without it is an adjective.
     */
    withLinkingElement
  }

  /**
   * Splits the partner adjective after each position i from 2 to length minus 3. It looks for a
   * first part tagged noun or adjective and then checks whether the remainder, joined to the
   * hyphenated prefix, is an adjective. Partners of four characters or fewer never enter the loop
   * and give null. The first split that succeeds decides the result, trying short first parts
   * first.
   */
  @Nullable
  private static CompoundAdjKind seemsCompoundAdj(Node compoundPrefix, Node possibleCompoundAdj) {
    //deutschlandumspannenden
    String adj = possibleCompoundAdj.lowForm();
    // Tagger access through the prefix's tree.
    TreeSupport support = compoundPrefix.tree().treeSupport();
    // Following the example: "deutschlandumspannenden" has length 23, so i runs from 2 to 20, and
    // i = 11 yields the first part "deutschland".
    for (int i = 2; i < adj.length() - 2; i++) { // deutschland+umspannend
      // Candidate first part, lowercased like the rest of the word.
      String substring = adj.substring(0, i);
      // Capitalized so nouns like "Deutschland" can be found by the tagger.
      String capitalizedSubstring = uppercaseFirstChar(substring);
      // A split point counts only where the first part is a noun or an adjective.
      if (support.tagToken(capitalizedSubstring).hasPos("SUB.*|ADJ.*")) {
        // For i = 11 the remainder is "umspannenden".
        String secondPart = adj.substring(substring.length());
        // The remainder joined to the hyphenated word, lowercased, e.g. the prefix plus
        // "umspannenden".
        String newCompound = compoundPrefix.lowForm() + secondPart;
        // The remainder must start with a linking element from linkingElement; "umspannenden"
        // starts with "u" and does not.
        if (secondPart.matches(linkingElement + ".*")) {
          // Removes the first linking-element match from the remainder before retagging.
          String newAdj = secondPart.replaceFirst(linkingElement, "");
          // Only an adjective tag for the shortened remainder counts.
          if (support.tagToken(newAdj).hasPos("ADJ.*")) {
            // Both words are then lowercased by the caller.
            return CompoundAdjKind.withLinkingElement;
          }
        }

        // Checked even when a linking element was present but its test failed.
        if (support.tagToken(newCompound).hasPos("ADJ.*")) {
          // Only the hyphenated prefix is lowercased.
          return CompoundAdjKind.pure;
        }
      }
    }
    // No split position gave an adjective.
    return null;
  }

  /**
   * Idioms whose otherwise noun-like word stays lowercase: "mir ist angst", "herzlich willkommen",
   * "in bar", "zugute kommen", "um … willen", "recht haben/machen", "schuld sein", "teilnehmen"
   * split as "nehmen … teil" and others. Each entry gives the form with the governing lemma or
   * dependents that make the lowercase reading certain. nounCapitalization excludes this pattern,
   * and decapitalization uses it as a positive case.
   */
  private static NodePattern decapitalizeSpecificPhrases() {
    // An object or indirect object tagged dative, the experiencer in "mir ist angst".
    NodePattern withDativeDependent = N.withDependent("i?obj", N.pos(".*:DAT:.*"));
    // "angst" as subject of "werden"/"sein" with a dative object, or as copula predicate with one:
    // "mir wird angst", "ihm ist angst".
    NodePattern angstWithIObj = N.form("angst").andOr(
      N.withHead("nsubj", withDativeDependent.lemma("werden|sein")),
      withDativeDependent.withDependent("cop")
    );
    // Every alternative shares the one message, which mentions the matched word.
    return or(
      angstWithIObj,
      nullkommanichts.andNot(withImBeforeHead), //im nullkommanichts
      N.inFormSequence(1, "herzlich", "willkommen"),
      N.inFormSequence(1, "auf", "ewig").withHead("obl", clause),
      N.form("spanisch").withHead("xcomp", or(N.lemma("vorkommen"), N.lemma("kommen").withDependent("compound:prt", N.form("vor")))),
      N.form("viertel|halb").withDependent("appos", N.pos("ZAL").directlyAfterHead()),
      N.inFormSequence(1, "k?ein", "bi(ss|ß)chen"),
      N.inFormSequence(1, "in", "bar"),
      N.inFormSequence(1, "zu", "gute").directlyBefore(N.lemma("kommen")),
      N.inFormSequence(1, "mit", "freundlichen", "grü(ss|ß)e.*"),
      N.form("willen").andOr(N.withDependent("case", N.form("um")).andOr(N.withDependent("nmod", N.beforeHead()), N.withDependent("det(:poss)?", N.form(".+er"))),
        N.withDependent("nmod", N.beforeHead().withDependent("case", N.form("um")))),
      N.form("englisch.+").withHead("amod", N.lemma("Rasen")),
      N.form("(schwarz|grün).+").withHead("amod", N.lemma("Tee")),
      N.form("(klein|groß).+").withHead("amod", N.lemma("Einmaleins")),
      N.form("recht.+").withHead("amod", N.lemma("Winkel")),
      N.form("elektrisch.+").withHead("amod", N.lemma("Feld(stärke|konstante)")),
      N.form("mittler.+").withHead("amod", N.lemma("(Bildungs|Schul)abschluss")),
      N.form("olympisch.+").withHead("amod", N.lemma("Gedanke|Feuer|Eid")),
      N.form("offen.+").withHead("amod", N.lemma("Tür").withHead("nmod", N.lemma("Tag"))),
      N.form("ernst").noDependents().withHead("obj", N.lemma("nehmend?")),
      N.form("wohl").withHead(N.lemma("leben")),
      N.form("wurst").noDependents("det(:poss)?").withDependent("cop"),
      N.form("teil").noDependents().withHead(N.lemma("nehmen")).andNot(N.directlyBeforeHead()),
      N.form("kopf").noDependents().withHead(N.lemma("stehen")),
      N.form("freund").withDependent("cop").andOr(
        N.noDependents("det(:poss)?|[an]mod"),
        N.withDependent("det", N.onlyPos(".*DAT.*"))
      ),
      N.form("preis").withHead(N.lemma("geben")).noDependents(".*"),
      N.form("bange").withHead("conj", angstWithIObj),
      N.form("mal").withHead(N.pos("VER:(INF|IMP).*").noDependents("aux(:pass)?")).withOnlyDependents(N.withHeadRelation("det").form("das")),
      paarIndeclinable,
      N.form("leid").noDependents().withHead("obj", N.lemma("tun")).andNot(N.directlyBeforeHead()),
      N.form("schuld").noDependents("det.*").withDependent("cop").withDependent("nsubj", lowercasedHasPos("PRO:(PER|IND):.*")),
      N.form("recht|gram").withDependent("cop")
        .andOr(
          N.withDependent("iobj|csubj"),
          N.withDependent("det:poss|nmod", N.pos("PRO.*DAT.*")),
          N.withDependent("conj", N.pos("ADJ:PRD.*")))
        .noDependents("case"),
      N.form("recht").withHead("xcomp|nsubj|obj", N.lemma("machen|geschehen"))
        .noDependents("case")
        .noDependents("det.*", N.pos("PRO:POS.*")),
      N.form("rechten?").withHead("amod", N.form("zeit|ort")).directlyAfter(or(anyFusedPreposition, N.withHeadRelation("det"))),
      N.form("lachen|reden").withDependent("amod", N.form("gut")).withHead("obj", N.lemma("haben")),
      N.form("eigen").directlyAfter(N.form("zu").markAs("Zu"))
        .andOr(
          N.withHead("xcomp", N.lemma("machen")),
          markedNodeMatches("Zu", N.withHead("xcomp", N.lemma("machen")))),
      N.form("neune").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root").withDependent("det|nmod", N.form("alle").directlyBeforeHead())
    ).message("In solchen Kontexten wird „$_“ kleingeschrieben");
  }

  /**
   * Capitalized verbs in verbal use. Finite forms count when a subject is adjacent, when the verb
   * heads a clause-level relation or a root with arguments, or when it has auxiliaries, a "zu"
   * marker, "müssen" links or a discourse particle with an imperative. Infinitives count under
   * "geben"/"bekommen" with "zu", under modals and under "gehen". Past participles with a subject
   * or object, and auxiliaries or copulas themselves, also count. In "Ich Schlafe gerne" the
   * subject "Ich" is directly before "Schlafe" and "schlafe" is tagged first person, so it becomes
   * "schlafe".
   */
  private static NodePattern decapitalizeVerb() {
    // The finite-verb group must not have article, case, adjective, copula, nmod or apposition
    // dependents, which would show nominal use.
    return or(
      or(
        N.withDependent("nsubj.*",
          not(lowercasedHasPos("ADJ:.*")))
          .andOr(
            N.directlyBefore(N.withHeadRelation("nsubj")),
            N.directlyAfter(N.withHeadRelation("nsubj")),
            N.withHeadRelation("a(dv)?cl|[xc]comp|parataxis"),
            ROOT.withDependent("i?obj|obl")
          ),
        N.pos("VER:IMP.*").withDependent("discourse"),
        N.withDependent("ob[jl]").withHeadRelation("conj"),
        N.withDependent("aux(:pass)?"),
        N.withDependent("obj", N.pos("VER:MOD.*").lemma("müssen")),
        N.withDependent("mark", N.form("zu").directlyBeforeHead()), // Ich versuche, meine Arbeit zu tun
        N.withHead("obj",
          N.lemma("müssen").pos("VER:MOD.*")
            .noDependents(".*", N.pos("VER.*"))
            .noDependents("mark")
        )
      )
        .noDependents("case|det(:poss)?", not(N.directlyBefore(N.withHeadRelation("nsubj.*"))))
        .noDependents("amod", N.pos("ADJ.*"))
        .noDependents("cop|nmod|appos")
        .and(lowercasedHasPos("VER:[123].*")),
      or(
        N.withDependent("case", N.form("zu")).noDependents("[an]mod|det")
          .withHead(N.lemma("geben|bekommen")),
        N.withHead("obj", N.pos("VER:MOD.*").noLemma("lassen"))
          .noDependents("[an]mod|det:poss")
          .andOr(
            N.withHead(N.withDependent("iobj")),
            N.noDependents("det")),
        N.noDependents().withHead("xcomp|dep|obj", N.lemma("gehen"))
      ).and(lowercasedHasPos("VER:INF.*"))
      ,
      N.withDependent("nsubj.*|obj").noDependents("det|case").and(lowercasedHasPos("VER:PA2:.*")).andNot(N.withHead("nmod|appos", N.withDependent("det(:poss)?")).beforeHead()),
      N.withHeadRelation("aux|cop")
    )
      .andNot(lowercasedHasPos("ADJ:.*").withDependent("cop"))
      .message("Verben" + DECAPITALIZATION_MSG);
  }

  /**
   * Capitalized adjectives in attributive or predicative use. One family handles hyphenated
   * elliptical compounds, marking "NominalHead" and "possibleCompoundAdj" for the decapitalization
   * lambda. Others handle adjectives modifying vocatives, "am" superlatives, and attributes of
   * nominal heads outside organization names and fixed proper names. Bare subjects of "sein",
   * predicative positives, untagged copula predicates, and plain adjectives in clause relations
   * are covered too. Language names, dialects, colour names and "im großen und ganzen" are always
   * excluded.
   */
  private static NodePattern decapitalizeAdj() {
    // Nominal relations, used both for the compound's head and for the partner word that follows
    // the coordinated adjective.
    NodePattern nominalHeadsLikeNode = N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root");
    // The first group only fires around a hyphen before the word, which is how the lambda's
    // compound correction is reached.
    return or(
      or(
        N.withHead("compound", nominalHeadsLikeNode
            .markAs("NominalHead"))
          .noLemma("Viertel")
          .and(beforeHyphen).withDependent("conj", N.markAs("possibleCompoundAdj").directlyBefore(nominalHeadsLikeNode)),
        N.withHeadRelation("root").noPos("ART.*")
          .and(beforeHyphen).withDependent("conj", N.markAs("possibleCompoundAdj").noPos("(VER|SUB).*")).withDependent("cop"),
        N.withHead("conj", N.noLabel("EVENT|MISC").withHead("compound|amod", nominalHeadsLikeNode
            .andNot(etwasNichtsVielWenig)
            .andNot(N.directlyAfter(HYPHEN_LIKE_NODE)).noLabel("MISC")))
          .and(lowercasedHasPos("ADJ.*")),
        N.noPos("SUB.*").withHead("conj", beforeHyphen.withDependent("cop").noDependents("det(:poss)?|amod"))
          .noDependents("conj", N.markAs("possibleCompoundAdj").pos("SUB.*"))
      ).noDependents("flat|amod"),
      N.withHead("amod", N.withHeadRelation("vocative")),
      amSuperlative,
      or(
        N.markAs("Adj").andOr(
          N.withHeadRelation("compound").directlyAfter(N.withHeadRelation("det").form("ein.*")).noLabel("PRODUCT"),
          N.withHead("amod", or(
            or(
              N.noLabel(".*"),
              N.label("PRODUCT").andOr(
                N.withDependent("amod", N.label("PRODUCT").form(".+e[mnsr]")),
                N.noDependents("amod", N.label(".*"))
                  .noDependents("nmod", capitalized)
              ))
              .andOr(
                or(
                  N.pos(".*(NOM|AKK).*"),
                  N.noPos()
                ).withHeadRelation("nsubj(:pass)?"),
                skipConjUp(N.withHeadRelation("root|i?obj|obl|appos")
                  .andNot(N.withHead("appos", N.form("bereich|thema")))),
                skipConjUp(N.withHead("nmod", not(job).noLemma("professor|komitee|ausschuss|abteilung")))
              )
              .andNot(N.withPrevSibling(N.label(".*")))
              .andOr(
                N.noDependents("det"),
                N.label("PRODUCT").noDependents("amod", N.label(".*")),
                markedNodeMatches("Adj", or(N.label("LANGUAGE"), N.withDependent("compound", N.form("\\d+"))))
              )
              .noDependents("case", anyFusedPreposition)
              .noDependents("nmod", N.label(".*")),
            N.withDependent("det", N.form("ein.*")),
            SemanticRules.timeUnit.andNot(N.inFormSequence(1, "frei", "tag"))
          )
            .andNot(etwasNichtsVielWenig)
            .andNot(N.directlyBefore(HYPHEN_LIKE_NODE)))
            .noLabel("(EVENT|MISC|ORGANIZATION|GEO_POLITICAL_ENTITY)")
        )
          .andNot(englishWord.withHead(englishWord))
          .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
          .withHead(N.noLemma("(et)?was|.*(versammlung|komitee|ausschuss|abteilung|büro)|hochzeit")
            .noForm("(ober|unter)?(rät(in|e)|rat(e?s)?|sekretär(in|e|s)?)")
            .noDependents("appos", N.noPos()))
          .andNot(N.inPhrase(N.lemma(".*(versammlung|komitee|ausschuss|abteilung|büro)")))
          .andNot(specialAdjCapitalization())
          .andNot(
            or(
              N.inFormSequence(0, "runde.*", "tisch.*"),
              N.inFormSequence(0, "klein.*", "waffenschein.*"),
              N.inFormSequence(0, "groß.*", "preis"),
              N.inFormSequence(0, "(gelb|rot)e.*", "karten?"),
              N.inFormSequence(0, "alte.*", "runen"),
              N.inFormSequence(0, "maschinelle.*", "lernen"),
              N.inFormSequence(0, "unverzeihlich.*", "fluch")
            )
          ),
        N.withHead("nsubj", N.lemma("sein")).noDependents()
          .andNot(N.form(".*es").directlyAfter(etwasNichtsVielWenig)),
        lowercasedHasPos("ADJ:PRD:GRU")
          .and(skipConjUp(
            not(withNominalDependent)
              .noDependents("det|flat(:name)?|acl")
              .noDependents("nmod", AgreementSet.possibleGenitiveDependent)
              .andNot(N.directlyAfter(N.withHeadRelation("det")))
              .andOr(
                N.withDependent("cop")
                  .markAs("Adj")
                  .withDependent("nsubj",
                    N.pos("PRO:.*").andOr(
                      markedNodeMatches("Adj", N.noForm("stolz")),
                      N.noForm("es|das"))),
                N.withHead("xcomp", N.noPos(".*AUX.*"))
              )
          ))
          .andOr(
            N.withHead("conj", lowercasedHasPos("ADJ:PRD:GRU|ADV.*")),
            N.noHeadRelation("conj")
          ),
        N.noPos().withDependent("cop").noDependents("det(:poss)?|flat")
          .noDependents("nmod", N.lemma("kein")),
        N.pos("ADJ.*").noPos("SUB.*|.*(NOM|GEN|DAT|AKK).*")
          .withHeadRelation("amod|xcomp|root|ccomp|a(dv)?cl|csubj|parataxis")
          .noLabel(".*")
          .noDependents("det(:poss)?|nmod")
          .andNot(conjAfterTrueNoun)
      )
        .noDependents("amod", etwasNichtsVielWenig)
        .and(lowercasedHasPos("ADJ.*"))
    )
      .andNot(or(languageName, germanDialect,
        N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"),
        imGrossenUndGanzen))
      .message("Adjektive" + DECAPITALIZATION_MSG);
  }

  /**
   * Capitalized adverbs: advmod dependents (unless the head is a capitalized attribute or an
   * apposition), bare obliques, "spätabends"-style forms, "Extra" with agreement problems, and
   * "links"/"rechts" with motion verbs or "mit … machen". Hyphen-prefixed words, day names, time
   * nouns after an adverb and colour names are excluded, and the lowercase form must be tagged
   * adverb, predicative adjective or conjunction.
   */
  private static NodePattern decapitalizeAdverb() {
    // Built from the day names: if they were "A" and "B", the regex would be
    // "A.*|B.*|sonnabend.*". Forms ending in "s" such as "montagabends" are excluded from this
    // exception, so those adverbial forms can still be lowercased.
    NodePattern dayOfWeek = N.form(String.join(".*|", GermanDateChecker.INSTANCE.dayNames) + ".*|sonnabend.*").noForm(".*s"); //Montagabends
    // The lowercase-tag check at the end of the chain guards every alternative.
    return or(
      N.withHead("advmod", not(capitalized
        .withHeadRelation("amod"))
        .noHeadRelation("appos")),
      N.withHeadRelation("obl").noDependents(),
      N.form("(spät|früh)((nach|vor)?mittag|abend|nacht|morgen)s"),
      N.formCaseSensitive("Extra").and(AgreementSet.agreementIssues),
      N.form("links|rechts")
        .andOr(
          N.withHead("obl", N.lemma("(ab)?(driften|fahren|rutschen)|ausscheren|biegen|blicken|drehen|gehen|gucken|kippen|kommen|laufen|orientieren|schauen|schreiben|swipen"))
            .withDependent("case", N.form("nach|vo[nr]|mit"))
            .noDependents("det(:poss)?|[an]mod"),
          N.withDependent("case", N.form("mit")).withHead("obl", N.lemma("machen|meistern")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("abbiegen")))
        .noDependents("conj", N.pos("SUB.*"))
    )
      .andNot(beforeHyphen)
      .andNot(dayOfWeek)
      .andNot(N.form("((nach|vor)?mittag|abend|nacht|morgen)").directlyAfter(N.withHeadRelation("advmod")))
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))
      .and(lowercasedHasPos("ADV:.*|ADJ:PRD:GRU|KON:.*"))
      .message("Adverbien" + DECAPITALIZATION_MSG);
  }

  /**
   * Capitalized subordinating conjunctions used as advmod or mark, following a cc, mark or advmod
   * word or attached to a head that comes after them.
   */
  private static NodePattern decapitalizeConjunction() {
    // Requires the lowercase form to be tagged KON:UNT.
    return N.withHeadRelation("advmod|mark").andOr(
      N.directlyAfter(N.withHeadRelation("cc|mark|advmod")),
      N.withHead(N.afterHead())
    ).and(lowercasedHasPos("KON:UNT"))
      .message("Konjunktionen werden normalerweise kleingeschrieben");
  }

  /**
   * Cardinal number words: compounds ending in "zig", "hundert" or "tausend" (e.g.
   * "einundzwanzig": "ein", then any text, then "zig"), "zwanzig", "dreißig", "null", "hundert",
   * "tausend", plus the cardinal list two to twelve.
   */
  private static final NodePattern cardinalNumbers = or(
    N.form("(ein|zwei|(drei|vier|fünf|sechs|sieb(en)?|acht|neun)(zehn)?).*(zig|hundert|tausend)|(zwanz|drei(ß|ss))ig|null|hundert|tausend"),
    cardinal
  );

  /**
   * Capitalized number words used as numbers rather than as nouns like "die Sieben". The word must
   * be a capitalized cardinal and be anchored in a numeric context: "null" before its head, heads
   * that are verbs or mathematical terms, demonstrative determiners, copula roots, neighbouring
   * numbers or "Komma", or "weniger/mehr" modifiers. The long exclusion list removes noun uses,
   * for example with articles, after hyphens, subjects without dependents, and fixed phrases such
   * as "null und nichtig" or "Null-Bock" constructions.
   */
  private static NodePattern decapitalizedCardinalNumbers() {
    // Heads such as "Ziffer", "Zahl" or "Wert", where the number word names a digit and may be
    // capitalized.
    NodePattern zifferOrZahlOrWert = N.lemma(".*(Ziffer|Zahl(wort)?|Wert)");
    // "Komma" next to a number word shows a decimal written in words.
    NodePattern komma = N.form("Komma");
    // Used for the "null" cases needing special handling.
    NodePattern numericNull = N.form("null");
    // A copula dependent: excluded for verb heads, but required for roots.
    NodePattern copula = N.withDependent("cop");

    // The "Anchor" mark keeps the matched number node findable by later steps.
    return cardinalNumbers.and(capitalized).markAs("Anchor").andOr(
        numericNull.withHeadRelation("n(um)?mod").directlyBeforeHead(),
        N.withHead(or(N.pos("VER.*"), N.form("Division|Teilbarkeit|konvergier(t?en|te?|t)|teilbar"))).andNot(copula),
        N.withDependent("det", N.pos("PRO:DEM.*").directlyBeforeHead()),
        ROOT.and(copula),
        N.withDependent("nmod", cardinalNumbers), N.withHead("nmod", cardinalNumbers),
        N.withHead("conj", N.withDependent("appos", cardinalNumbers)),
        N.directlyAfterHead().withHead("appos|flat", not(zifferOrZahlOrWert)),
        or(N.directlyAfter(komma), N.directlyBefore(komma)),
        N.withHead("obl", N.withHeadRelation("amod").onlyPos("(ADJ|PA2).*")),
        N.withHeadRelation("nmod").afterHead().noForm("null"),
        N.withDependent("advmod", N.form("weniger|mehr"))
      )
      .noDependents("amod")
      .andNot(N.form("null|elf").andNot(N.withHeadRelation("nummod"))
        .andNot(N.directlyBefore(N.inFormSequence(0, "und", "nichtig"))) // die Zahl null und nichtig
        .andNot(N.withDependent("case", N.directlyBeforeHead()).directlyBefore(N.withHead("case", cardinalNumbers)))
        .andNot(N.withHead("obj", N.lemma("sein").withDependent("nsubj", cardinalNumbers)))
        .andNot(ROOT.withDependent("cop").withDependent("nsubj", N.beforeHead()))
        .andNot(N.withHead("appos", not(zifferOrZahlOrWert)).directlyAfterHead())
        .andNot(N.withHeadRelation("obl").andNot(N.withHead(N.lemma("(über)?prüfen|testen"))).noDependents("case", N.form("bei")))
        .andNot(numericNull.noDependents().withHead("obj", N.withNextSibling(N.withDependent("obj", N.form("Phase").noDependents())))))
      .andNot(N.inFormSequence(0, "null", "und", "phase"))
      .andNot(N.withHeadRelation("nsubj")
        .andOr(N.noDependents(),
          N.withOnlyDependents(N.withHeadRelation("conj"))))
      .andNot(N.inFormSequence(0, "null", "Komma", "Josef"))
      .andNot(N.withHead(zifferOrZahlOrWert.withDependent(".*", cardinalNumbers.noDependents("case"))))
      .andNot(N.withDependent("det", N.pos("ART.*").andNot(N.inFormSequence(1, "an", "die"))))
      .andNot(or(N.directlyAfter(HYPHEN_LIKE_NODE), N.directlyBefore(HYPHEN_LIKE_NODE)))
      .andNot(N.form("acht").directlyAfter(N.form("au(ß|ss|\\?)er|in")).withHead(N.lemma("lassen|nehmen")))
      .noDependents("nmod", not(cardinalNumbers))
      .andNot(N.withDependent("flat", englishWord.andNot(cardinalNumbers)))
      .andNot(N.directlyAfter(N.form("Sauberwisch")))
      .noDependents("det", N.pos("(PRO:IND|ART:(IND|DEF)).*").andNot(N.inFormSequence(1, "an", "die")))
      .message("Zahlwörter werden normalerweise kleingeschrieben");
  }

  /**
   * Capitalized prepositions used as case markers (except before a following street name or
   * apposition), as nmod/mark, in "an eides statt" and "samt und sonders", and "kraft"/"zeit" as
   * obliques with dependents after them. Words before a hyphen and words with their own nominal
   * dependents are excluded, and the lowercase form must be tagged as a preposition.
   */
  private static NodePattern decapitalizePreposition() {
    // The nominal-dependent check after the or() applies to every alternative.
    return or(
        N.withHead("case",
          not(N.withHead("nmod",
              or(N.withHeadRelation("appos"), N.form("Stra(ss|ß)e")))
            .afterHead())),
        N.withHeadRelation("nmod|mark"),
        N.inFormSequence(2, "an", "eides", "statt"),
        N.inFormSequence(0, "samt", "und", "sonders"),
        N.form("kraft|zeit").withHeadRelation("obl").noDependents("case").withOnlyDependents(N.afterHead())
          .andNot(N.noDependents()))
      .andNot(N.directlyBefore(HYPHEN_NODE))
      .noDependents("amod|det(:poss)?|nmod:poss|case|nummod")
      .and(lowercasedHasPos("PRP:.*"))
      .message("Präpositionen werden normalerweise kleingeschrieben");
  }

  /**
   * Two families. Possessives, "jedermann" and pronouns in nominal or determiner roles are
   * lowercased when they are first-person, reflexive or other non-personal, non-possessive
   * pronouns. The "du" family is left to pronounCoherence. Third-person "sie" is lowercased when
   * the surrounding syntax rules out polite address. Finally, pronouns before a hyphen, in flat or
   * apposition structures, or attached to case or auxiliary words are excluded.
   */
  private static NodePattern decapitalizePronoun() {
    // A verb form that could be third person plural, ending in "en", "hn", "'n" or being "ham", or
    // tagged so. With such a verb, "Sie" may be polite address, so it is not lowercased.
    NodePattern looksLike3PLVerb = or(N.form(".*[eh']n|ham"), lowercasedHasPos("VER(:(MOD|AUX))?:3:PLU.*"));

    // The "sie" branch lowercases when "sie" is an object of a verb that allows inanimate objects,
    // or outside obj, dep and parataxis roles, but not as root or with case or mark. It also stays
    // capitalized when its head has several subjects, is a true noun, a possibly plural verb, or
    // an xcomp or discourse relation, and when it sits in an embedded or root clause.
    return or(
        or(
          N.form("(mein|unse?r|eue?r)(e[mnsr]?)?").withHeadRelation("det:poss"),
          N.form("jedermanns?"),
          or(
            possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|appos|det|advmod|amod|nmod:poss|dep"))
              .noDependents("det")
              .noDependents("case", anyFusedPreposition)
              .andNot(N.inFormSequence(0, "Selbst", "Achtung").directlyAfter(or(N.pos("PRO:IND.*"), N.withHeadRelation("det(:poss)?"))))
            , N.form("bi(ss|ß)chen").withDependent("det", N.form("(ei|.*')?n"))
          ).andOr(
            N.form("ich|mi(r|ch)|wir|uns").andNot(withNominalDependent),
            N.form("sich"),
            or(N.noPos(), N.pos("(PRO|SUB):.*")).and(lowercasedHasPos("PRO:(?!PER|POS).*"))
            )
            .andNot(
            N.form("man")
              .andOr(not(N.withHeadRelation("nsubj.*")), N.withDependent(".*"))
          )
          .andNot(N.inFormSequence(1, "partei", "die", "linke"))
          .andNot(N.inFormSequence(0, 2, "ein", "und", "alles"))
          .andNot(N.inFormSequence(0, "den", "haag"))
          .andNot(N.inFormSequence(0, "selber", "w(ö|oe)lfen?"))
          .andNot(N.inFormSequence(0, "Selbst", "Check", "in"))
          .noForm("du|di(ch|r)|dein(e[rsmn]?)?|deinesgleichen|deinerseits|deinetwegen") // handled by pronounCoherence
        ).message("Pronomina" + DECAPITALIZATION_MSG),
        N.form("sie").andOr(
          skipConjUp(
            N.withHead("obj",
              Case.mayHaveArg("A:Inanim")
                .noLemma("führen")
                .andNot(N.lemma("sagen").withDependent("ccomp"))
            )),
          not(skipConjUp(N.withHeadRelation("obj|dep|parataxis"))))
          .andNot(ROOT)
          .noDependents("case|mark").andNot(N.withHead("nsubj.*",
            or(
              severalDependents("csubj|nsubj"),
              trueNoun.noDependents("aux(:pass)?|cop"),
              looksLike3PLVerb.noDependents("aux(:pass)?|cop"),
              N.withDependent("aux(:pass)?|cop|conj", looksLike3PLVerb).noDependents("aux(:pass)?|cop", not(looksLike3PLVerb).pos("VER.*:[123].*")),
              N.withHeadRelation("xcomp|discourse"))))
          .andNot(skipConjUp(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")))
          .message(DECAPITALIZATION_SIE_MSG)
      )
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE))
      .andNot(N.withHead(N.withHeadRelation("case|aux.*|expl")))
      .noHeadRelation("flat.*")
      .andNot(N.withHead("appos", N.noPos("PRO:PER.*")))
      .noDependents("appos|flat.*")
      ;
  }
}
