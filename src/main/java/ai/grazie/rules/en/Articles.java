package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.Pair;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.arithmetics;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.haveSamePos;
import static ai.grazie.rules.common.CommonPatterns.highlightWithTrailingSpace;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.CommonPatterns.withTrailingSpace;
import static ai.grazie.rules.common.Diacritics.normal2DiacriticChars;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.common.WordSet.loadResource;
import static ai.grazie.rules.en.Adjectives.adjsMissingNounPosTag;
import static ai.grazie.rules.en.Adjectives.anAdjectivePattern;
import static ai.grazie.rules.en.AuxMainVerbForm.nonPassive;
import static ai.grazie.rules.en.EnglishCrazyParseDetector.oblWithoutCase;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPunct;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.byPP;
import static ai.grazie.rules.en.EnglishTreePatterns.capitalizedUnknown;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativePossible;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.inShortCapitalizedSentence;
import static ai.grazie.rules.en.EnglishTreePatterns.isSubjectOfExpl;
import static ai.grazie.rules.en.EnglishTreePatterns.itsConfusion;
import static ai.grazie.rules.en.EnglishTreePatterns.kinda;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.number;
import static ai.grazie.rules.en.EnglishTreePatterns.objOnNonVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.onlyQuotes;
import static ai.grazie.rules.en.EnglishTreePatterns.ordinalWithSuffix;
import static ai.grazie.rules.en.EnglishTreePatterns.phraseInApostrophes;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.tHere;
import static ai.grazie.rules.en.EnglishTreePatterns.typeSynonyms;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNounLemmas;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withOnlyQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishTreeSupport.getFirstWord;
import static ai.grazie.rules.en.EnglishValences.isArgument;
import static ai.grazie.rules.en.Number.verbNumber;
import static ai.grazie.rules.en.PassiveToActive.passiveAgent;
import static ai.grazie.rules.en.PluralsInCompounds.vbzObj;
import static ai.grazie.rules.en.PolarityItemViolations.npiLicensingClause;
import static ai.grazie.rules.en.PunctuationRules.commaLike;
import static ai.grazie.rules.en.QuantifierNounCompatibility.definitelySg;
import static ai.grazie.rules.en.QuantifierNounCompatibility.quantifiedNpVsCcompAmbiguity;
import static ai.grazie.rules.en.Semantics.adjectivesPossiblyDenotingGroups;
import static ai.grazie.rules.en.Semantics.definitelyCountable;
import static ai.grazie.rules.en.Semantics.definitelyUncountableNoun;
import static ai.grazie.rules.en.Semantics.degreeAdj;
import static ai.grazie.rules.en.Semantics.disciplines;
import static ai.grazie.rules.en.Semantics.generalTruth;
import static ai.grazie.rules.en.Semantics.geographicalRegions;
import static ai.grazie.rules.en.Semantics.humanLikePattern;
import static ai.grazie.rules.en.Semantics.isPossiblyUncountableNoun;
import static ai.grazie.rules.en.Semantics.isProgrammingLanguage;
import static ai.grazie.rules.en.Semantics.kindredRelationFemale;
import static ai.grazie.rules.en.Semantics.kindredRelationMale;
import static ai.grazie.rules.en.Semantics.kindredRelationNonGendered;
import static ai.grazie.rules.en.Semantics.needsCapitalization;
import static ai.grazie.rules.en.Semantics.numberDelegatingGroup;
import static ai.grazie.rules.en.Semantics.possiblePluralNN;
import static ai.grazie.rules.en.Semantics.possiblyNumberDelegatingGroup;
import static ai.grazie.rules.en.Semantics.possiblyUncountableForm;
import static ai.grazie.rules.en.Semantics.possiblyUncountableLemma;
import static ai.grazie.rules.en.Semantics.requiresArticleInContext;
import static ai.grazie.rules.en.Semantics.singularUncountableAllowingArticle;
import static ai.grazie.rules.en.Semantics.sport;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.StyleRules.informalAddressing;
import static ai.grazie.rules.en.SubjectVerbAgreement.hasClauseCompoundAmbiguity;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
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
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static ai.grazie.rules.util.CharUtil.isAnyOf;
import static java.lang.Character.isLetter;
import static java.lang.Character.isUpperCase;
import static java.util.regex.Pattern.compile;
import static org.languagetool.tools.StringTools.isCapitalizedWord;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

public class Articles {

  /**
   * A leading "*" is stripped from every entry. "util" is added, and "URL" in any case is removed.
   * Without a list entry, all-caps "URL" gets null because U is in neither all-caps set, while
   * lowercase "url" gets "an".
   */
  private static final WordSet requiresA = new WordSet(StreamEx.of(loadResource("org/languagetool/rules/en/det_a.txt", s -> s.startsWith("*") ? s.substring(1) : s).words)
                                                               .append("util")
                                                               .filter(s -> !s.equalsIgnoreCase("URL"))
                                                               .toSet());
  private static final WordSet requiresAn = loadResource("org/languagetool/rules/en/det_an.txt", s -> s.startsWith("*") ? s.substring(1) : s);
  static final WordSet requiresArticle = loadResource("en/words/need_article.txt");
  static final Map<String, List<String>> adjsToNouns = WordSet.multiValueMap(WordSet.loadLines("en/words/adjs_to_nouns.txt"));

  /**
   * Each plain vowel in both cases is followed by the accented variants that normal2DiacriticChars
   * lists for it, so membership tests accept those variants as vowels.
   */
  private static final String vowels = IntStreamEx.of("aAeEiIoOuU".chars()).mapToObj(c -> ((char)c) + normal2DiacriticChars.getOrDefault((char)c, "")).joining();

  /**
   * U is left out because its letter name starts with a consonant sound; spelledLettersA lists it
   * for the same reason.
   */
  private static final String definitelySpelledAsVowelUpper = IntStreamEx.of("AEIO".chars()).mapToObj(c -> ((char)c) + normal2DiacriticChars.getOrDefault((char)c, "")).joining();

  /**
   * These nouns take "the" and stay singular unless they are a copular predicate.
   */
  private static final NodePattern singularTheNouns = N.form("start|finish|end|beginning").noDependents("cop");
  private static final NodePattern ordinal = or(N.pos("ORD"), N.form("first"), ordinalWithSuffix);
  /**
   * An ordinal or "last/current/next/preceding" adjective allows only "the": "the first time".
   */
  private static final NodePattern suggestOnlyThe = or(singularTheNouns, N.withDependent("amod", or(ordinal, N.form("last|current|next|preceding"))));
  static final NodePattern suggestOnlySingular = or(N.form("world|presence|basis|sharing"),
                                                    singularTheNouns,
                                                    N.withDependent("amod", ordinal).noDependents("nummod|nmod:poss"),
                                                    informalAddressing.and(firstWord));
  static final NodePattern geoRequiringThe = N.pos("NN.*").andOr(N.form("Alps|Andes|Appalachians|Atlantic|Bahamas|Baltic|Caribbean|Caspian|Caucasus|Comoros|Danube|equator|Euphrates|Gambia|Ganges|Gobi|Himalayas|Indus|Kalahari|Maldives|Netherlands|Nile|Ob|Occident|Orient|Orinoco|Philippines|Pyrenees|Rhine|Rhone|Rockies|Sahara|Thames|Tiber|Tigris|UAE|UK|Urals|USA|Volga|Yangtze").noDependents("compound|nmod").andNot(N.withHead("nmod", N.form("republic"))),
                                                                  N.inFormSequence(1, "Amazon|Colorado|Columbia|Hudson|Lena|Mackenzie|Mekong|Mississippi|Missouri|Niger|Ohio|Seine|Tagus", "River"),
                                                                  N.inFormSequence(1, "Atlas|Rocky", "Mountains"),
                                                                  N.inFormSequence(1, "Cayman|Channel|Falkland|Leeward|Maldive|Marshall|Solomon|Virgin|Caicos", "Islands"),
                                                                  N.formCaseSensitive("Republic").directlyAfter(capitalized.withHeadRelation("compound|amod").noForm("democratic|islamic")),
                                                                  N.inFormSequence(1, "Adriatic|Aegean|Arabian|Baltic|Black|Caribbean|Caspian|Coral", "Sea"),
                                                                  N.inFormSequence(1, "Arctic|Atlantic", "Ocean"),
                                                                  N.inFormSequence(1, "Ivory", "Coast"),
                                                                  N.inFormSequence(0, 1, "Netherlands", "Antilles"),
                                                                  N.inFormSequence(0, 1, "Rio", "Grande"),
                                                                  N.inFormSequence(1, "Arab", "Emirates"),
                                                                  N.inFormSequence(1, "Great", "Lakes"),
                                                                  N.inFormSequence(1, "United", "States|Kingdom"),
                                                                  N.inFormSequence(1, "Far|Middle|Near", "East"),
                                                                  N.inFormSequence(1, "South|North", "Pole"),
                                                                  N.inFormSequence(0, "Gulf", "of", "Aden|Mexico|Oman"),
                                                                  N.formCaseSensitive("Isle").directlyBefore(N.form("of").directlyBefore(capitalized)),
                                                                  N.inFormSequence(0, "Tropic", "of", "Cancer|Capricorn"),
                                                                  N.form("desert|canal").withDependent("compound", N.pos("NNP")))
                                                          .noDependents("amod|compound", N.form("southern|northern|eastern|western|new|old|future|past"))
                                                          .andNot(N.directlyBefore(or(N.form("v\\."), N.inFormSequence(0, "v", "\\."))));

  private static final NodePattern capitalizedMiddleA = capitalizedMiddle.form("a");

  private static final NodePattern fromToNounEllipsis =
    N.markAs("FromTo").withDependent("case", N.form("from|to"))
     .withHead("obl", N.withDependent("obl", N.after("FromTo").withDependent("case", N.form("from|to"))));

  private static final NodePattern adjSubjectAmbiguity = ROOT.potentialPos("VBZ").withDependent("amod", N.potentialPos("NN.*"));

  /**
   * Rejects nouns whose determiner was likely attached elsewhere: a pre-head modifier starting
   * with a determiner or possessive (except "such"), or a modifier right after a det token.
   */
  static final NodePattern noMisparsedDet = N.noDependents("amod|advmod|compound|nmod",
                                                           N.beforeHead()
                                                            .andOr(N.withPhraseStart(N.pos("DT|PRP\\$").noForm("such")),
                                                                   N.withDependent("nmod:poss|det"),
                                                                   N.withDependent("obl", N.pos("DT")),
                                                                   N.inLocalTree().directlyAfter(N.withHeadRelation("det"))))
                                             .andNot(N.withHead("compound", N.withDependent("nmod:poss|det")));
  /**
   * "such" does not count as a determiner, so "such problem" is still seen as bare.
   */
  private static final NodePattern noDeterminerDependent = noMisparsedDet.andNot(someAnyEveryNoX)
                                                                         .noForm("mine")
                                                                         .noDependents("nmod:poss|nummod")
                                                                         .noDependents("det", N.noForm("such"))
                                                                         .noDependents("case", apostropheS.directlyAfterHead())
                                                                         .andNot(N.withDependent("amod|compound",
                                                                                                 or(N.withPhraseStart(N.withHeadRelation("nummod")),
                                                                                                    N.withDependent("nummod")).andNot(timeUnits)))
                                                                         .andNot(N.withDependent("cc:preconj", N.form("n?either")).noDependents("conj"))
                                                                         .andNot(N.inLocalTree().noSpaceAfter().directlyBefore(HYPHEN_NODE));
  static final NodePattern nounWithoutDeterminer = N.pos("NN.*").and(noDeterminerDependent);

  /**
   * Only applied to a first character, which must be uppercase to match. Every letter here also
   * appears in spelledLettersA.
   */
  private static final String definitelyConsonantsUpper = "BDGKPTV";
  private static final String definitelyConsonantsLower = "bcdfghjklmnpqrstvwxz";

  /**
   * Letters whose spoken name starts with a consonant sound take "a"; spelledLettersAn holds the
   * rest.
   */
  private static final String spelledLettersA = "bcdgjkpqtuvwyz";
  private static final String spelledLettersAn = "aefhilmnorsx";

  /**
   * Article positions right after tight punctuation or inside quotes and parentheses are not used.
   */
  private static final NodePattern articleExcludingQuotation = or(N.directlyAfter(
    or(PUNCT.noSpaceAfter().noForm("\\("),
       onlyQuotes)),
                                                                  quotations,
                                                                  parenthesis);

  /**
   * Singular nouns that cannot be mass nouns; "many/much/few/little" modifiers exclude them.
   */
  static final NodePattern singularCountableNoun =
    N.pos("NN").noPos("NNS|NNP.*|VB.*|CD|DT|PRP.*|RB|CC|IN")
     .andOr(N.form("text|collection"),
            N.form("country").withDependent("amod|det", N.directlyBeforeHead()),
            N.form("form|sense").andOr(N.withDependent("nmod|compound"), N.directlyBefore(N.form("of"))),
            definitelyCountable,
            not(or(possiblyUncountableForm, someAnyEveryNoX)))
     .noDependents("amod", N.lemma("many|much|few|little"));

  static final NodePattern textUnits = N.lemma("page|block|line|passage|column|paragraph|string|range|segment|part|amount|wall|screen|piece|fragment|sample");
  static final NodePattern textActions = N.potentialLemma("edit|format|encode|wrap|highlight|search|store|extract|find|replace|click");

  private static final NodePattern mealNames = N.form("breakfast|dinner|lunch|supper");

  private static final NodePattern article = N.form("an?|the");

  /**
   * A mid-sentence capitalized word after an article whose lowercase reads as a verb, as in "the
   * Save option".
   */
  private static final NodePattern longOptionName =
    capitalizedMiddle.andOr(N.withDependent("det", article), N.directlyAfter(article))
                     .and(node -> node.tagIndependentlyLowForm().hasPos("VB"));
  private static final NodePattern localMisplacedConj = N.inLocalTree().withHeadRelation("conj").withDependent("cc", N.beforeHead());

  private static final NodePattern noArticleSource = N.form("source").and(afterSkipping(noSpaceHyphen, N.form("from|open|closed")));

  /**
   * The same word two positions away with a preposition between: "day by day".
   */
  private static final NodePattern xPrepX =
    or(N.sameWordAs(-2).withDependent("case", N.directlyBeforeHead()),
       N.sameWordAs(2).withNeighbor(2, N.withDependent("case", N.directlyBeforeHead())));

  private static final NodePattern withPrepositonAsNmod = N.withDependent("nmod", N.pos("IN"));
  static final NodePattern prepositionsInNounCoordination =
    N.pos("IN")
     .withHead("nmod",
               or(N.withHead("conj", withPrepositonAsNmod),
                  N.withDependent("conj", N.directlyBefore(N.pos("IN"))),
                  N.inLocalTree().withNextSibling(N.withHeadRelation("conj").and(withPrepositonAsNmod))));

  private static final NodePattern possibleTimeIndication = timeUnits.withDependent("amod", N.form("last|next|previous|following|(up|forth)?coming"));

  /**
   * Two bare singular nouns joined by "and"/"or" with no adjectives, such as "salt and pepper",
   * may omit articles.
   */
  private static final NodePattern bareCoordination =
    possiblyConj(nounWithoutDeterminer.pos("NN").markAs("N1")
                                      .withDependent("conj", nounWithoutDeterminer.pos("NN").withDependent("cc", N.form("and|or").directlyAfter("N1").directlyBeforeHead()).noDependents("amod"))
                                      .andNot(severalDependents("conj"))
                                      .noDependents("amod"));

  private static final NodePattern objCompoundAmbiguity =
    N.markAs("Obj").withHead("obj",
                             or(N.withHeadRelation("acl").directlyAfter(N.pos("NNP").withDependent("nummod")),
                                N.pos("VBG").withHead("acl|xcomp", N.withHeadRelation("root|ccomp").pos("NN").withDependent("det")),
                                N.noSpaceBefore().withHeadRelation("parataxis").noDependents(N.beforeHead()).directlyAfter(HYPHEN_NODE),
                                ROOT.andOr(firstWord.noPotentialPos("VB.*"),
                                           N.withDependent("det"),
                                           N.withDependent("advmod", N.directlyBeforeHead().pos("NN").noPos("RB")),
                                           N.potentialPos("NNS").withOnlyDependents(N.withHeadRelation("obj|nsubj|punct")).andNot(unlikelyToBeNoun),
                                           N.potentialPos("NN").and(markedNodeMatches("Obj", N.withDependent("acl", N.directlyAfterHead().pos("VBD").withDependent("obj|xcomp"))))),
                                N.directlyBefore("Obj").andOr(N.withHeadRelation("csubj").pos("VBG"),
                                                              N.withHeadRelation("parataxis").beforeHead()),
                                N.directlyAfterHead().withHead("parataxis", ROOT.pos("NNS?")).potentialPos("NN")));

  private static final NodePattern singleCompoundHyphen = noSpaceHyphen.andOr(N.directlyBeforeHead(), N.directlyAfterHead()).directlyAfter(N.anyPos().withHeadRelation("compound").spaceBefore());
  private static final NodePattern possiblyNounWithNumber =
    or(N.directlyBefore(number), N.withDependent("appos", withNumberLikeForm.directlyAfter(N.noForm("[<>=]"))));

  private static final NodePattern lot = N.form("lot");
  /**
   * If any alternative matches, the noun may lack an article and missing-article checks stay
   * silent.
   */
  static final NodePattern allowMissingArticle =
    or(N.withHeadRelation("compound|appos|conj|flat|xcomp|compound:prt|nmod:poss|list|goeswith|vocative|amod|aux(:pass)?|cop|case"),
       N.withHeadRelation("obl:npmod").andNot(lot),
       N.withHeadRelation("parataxis").andNot(clause),
       N.withDependent("conj").withDependent("amod", N.beforeHead().withNextSibling(comma.beforeHead())),
       bareCoordination,
       N.afterHead().withHeadRelation("obj").andOr(N.withPrevSibling(N.pos("NN.*|JJ").afterHead().withHeadRelation("conj")),
                                                   N.directlyAfter(N.withHeadRelation("obj"))),
       N.withHead("obj", or(N.noForm("have").potentialPos("NN").withDependent("nsubj", N.noPos("PRP.*|NNS|WP").directlyBeforeHead()),
                            N.withDependent("(nsubj|aux):pass"),
                            vbzObj(N))),
       oblWithoutCase.noDependents("compound", N.beforeHead().withDependent("case")),
       objOnNonVerb,
       N.directlyAfter(N.withHeadRelation("nmod").withDependent("det|nmod:poss")),
       or(firstPhrase, inShortCapitalizedSentence),
       byPP.andOr(N.inLocalTree(), not(passiveAgent.withHead("obl", N.pos("VBN")))),
       N.withDependent("compound", N.onlyPos("PRP.*")),
       N.potentialPos("VB.*").andOr(N.withDependent("nsubj.*").noHeadRelation("acl:relcl").andOr(N.noDependents("cop"), N.withDependent("aux.*")),
                                    N.withHeadRelation("obj").withNextSibling(N.withHeadRelation("conj").onlyPos("VB.*")).noDependents("det|nmod.*|compound"),
                                    N.withHead("obj", N.pos("NN.*")),
                                    N.withHeadRelation("obl").withDependent("case", N.inFormSequence(0,"instead", "of")).and(beforeSkipping(comma, skipUp("det", N.pos("NN.*")))).trace("work with, instead of challenge, Obj")),
       N.pos("NN.*").withHead("obl", N.withDependent("cop").withDependent("det").potentialPos("JJ.*")),
       N.directlyBefore(HYPHEN_NODE),
       insideQuotes,
       possiblySkipDown("appos", phraseInApostrophes),
       N.withDependent("appos", N.withDependent("punct", N.form("[<>]"))),
       N.withPhraseStart(N.directlyAfter(N.form("}"))),
       N.directlyAfter(N.form("[/#]")),
       N.directlyAfter(HYPHEN_NODE.andNot(singleCompoundHyphen)),
       N.withDependent("conj", N.pos("NN.*").and(lastChildPhrase).directlyAfter(N.pos("NN.*").withHeadRelation("conj"))),
       N.withHead("obj", N.pos("VBG").directlyAfter(noSpaceHyphen).and(skipUp("acl", ROOT))),
       N.withHead(kinda),
       kinda.withDependent("appos"),
       N.withHead("nmod", Semantics.anyGroup),
       N.inLocalTree().withPrevSiblingIncludingOtherSide(N.pos("DT")),
       N.directlyBefore(N.pos("NN.*")),
       N.directlyBeforeHead().withHead("advmod", N.pos("JJ")),
       N.withDependent("flat"),
       capitalizedMiddle,
       beforeSkipping(aposOrQuote.noSpaceAfter().spaceBefore(), capitalizedMiddle),
       N.withDependent("compound", capitalizedMiddle).andOr(N.withHead("nmod", capitalizedMiddle.withDependent("det")),
                                                            N.withDependent("appos", inParentheses)),
       N.directlyAfter(N.form("['’`‘]s").withHeadRelation("case")),
       objCompoundAmbiguity,
       N.withPhraseStart(N.form("and").directlyBefore(N.form("[" + vowels + "].+"))).withHeadRelation("obj"),
       N.withHead("nsubj", N.withHeadRelation("ccomp|parataxis").withPrevSibling(N.pos("NN.*").withHeadRelation("obj"))),
       possiblyNounWithNumber,
       N.withHeadRelation("acl|advcl").potentialPos("VBN"),
       N.withDependent("cc.*", N.directlyBeforeHead()),
       hasClauseCompoundAmbiguity,
       N.withDependent("case", N.noPos()).trace("typo in the preposition"),
       N.withDependent("case", N.inFormSequence(0, "such", "as")).andOr(N.withDependent("conj"), N.noDependents(N.afterHead())),
       N.withDependent("case", N.form("like")).andOr(N.withHead("nmod", typeSynonyms), N.withDependent("conj", N.form("others"))),
       N.withDependent("case", N.form("of")).withHead(N.lemma("look|notion|regardless|level|knowledge")),
       N.withDependent("case", N.form("with")).withHead(N.lemma("fill|forceful|act")),
       N.withDependent("case", N.form("without").directlyBefore(N.pos("VBG"))),
       N.withDependent("case", N.form("without")).form("incident|ceremony|cease|fail|let|class|weekend|cause|ado|issue|tuition|mention|question|extension"),
       N.inPhrase(N.withDependent("punct", N.pos("NN.*"))),
       N.withDependent("case", N.form("to")).withHead("obl", N.lemma("prefer|prone|susceptible")),
       N.inFormSequence(1, "than|as", "ideal"),
       N.withDependent("amod", N.form("due")), N.form("victim").withHead(N.lemma("fall")),
       N.form("case|association|combination|need|agreement|brief|spirit|opposite|type|consequence|(back|fore)ground").withDependent("case", N.form("in")),
       N.form("extension|collection|inauguration|investigation|nomination").withDependent("case", N.form("for").beforeHead()),
       N.inFormSequence(2, "out", "of", "process"),
       N.inFormSequence(1, "in", "process").andNot(isArgument),
       N.inFormSequence(1, "snake|camel|pascal|kebab|variable|lower|upper|correct.*", "case"),
       N.inFormSequence(1, "in", "general|sequence"),
       N.inFormSequence(1, "as", "standard"),
       N.inFormSequence(1, "on", "end"),
       N.inFormSequence(1, "on|in|into|single|Indian|double|close|(un)?broken", "file"),
       N.inFormSequence(1, "for", "debate|company"),
       N.inFormSequence(1, "evolver", "group"),
       N.inFormSequence(1, "from", "outside|ideal"),
       N.inFormSequence(1, "play", "house"),
       N.withHead("obj", N.pos("VBG").withHeadRelation("parataxis").andNot(clause)),
       N.directlyAfter(WordSeparation.hardcodedPhrasalParticle),
       N.form("scale").andOr(N.directlyAfter(N.form("at|of|with|in")), objectOf(N)),
       N.form(".{4,}tion").withDependent("amod", N.form("mass").beforeHead()),
       N.form("form").withDependent("case", N.form("in|from")).noDependents("case", N.form("of")),
       N.form("form").directlyAfter(N.lemma("take")).andNot(N.inFormSequence(0, "form", "of")),
       N.withHead("nmod", timeUnits).withDependent("case", N.form("of")),
       N.inFormSequence(2, "out", "of", "pocket"),
       N.inFormSequence(2, "explanations?", "of", "vote"),
       N.inFormSequence(1, "server", "load"),
       N.lemma("minimum|maximum").andOr(N.withHead(N.lemma("point")), N.directlyAfter(N.form("at"))),
       N.form("format").andOr(N.withDependent("case", N.beforeHead()), N.withHead("obj", N.pos("VBG"))),
       N.form("section").andOr(N.inFormSequence(1, "horizontal|vertical|cross|median", "section"),
                               N.directlyBefore(N.pos("CD")),
                               N.directlyAfter(N.form("in")).withOnlyDependents(N.form("in"))),
       N.form("account").andOr(N.withDependent("case", N.form("into")),
                               N.inFormSequence(1, "on", "account"),
                               N.withDependent("case", N.form("to|out")).withHead("obl", N.lemma("hold|turn|leave|bring|call")),
                               objectOf(N.lemma("take|give|keep|render")),
                               N.directlyAfter(N.inFormSequence(1, "units?", "of"))),
       N.form("menu").withDependent("amod|compound").withDependent("case", N.form("via")),
       N.form("economy").andOr(N.noHeadRelation("obj").noDependents("amod|compound|nmod"),
                               N.withDependent("nmod", N.form("effort")),
                               N.withHead("obj", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))),
       N.form("grip").withHead("obj", N.lemma("lose")),
       N.form("script").andOr(N.directlyAfter(or(not(isProgrammingLanguage).label("NATIONALITY_OR_GROUP|LOCATION|LANGUAGE"),
                                                 capitalizedMiddle.inLocalTree().pos("JJ"),
                                                 N.form("off"))),
                              N.directlyAfter(N.form("of")).withHead(textUnits)),
       N.form("proportion").andOr(N.withDependent("nmod", N.withDependent("case", N.form("to"))),
                                  N.withDependent("case", N.form("in")).noDependents("nmod", N.withDependent("case", N.form("of"))),
                                  N.withHeadRelation("obl.*|nmod").noDependents("nmod")),
       N.form("option").after(longOptionName),
       noArticleSource,
       xPrepX,
       N.form("text").andOr(N.withDependent("amod", or(N.form("plain|inline|simple"), N.pos("VBN"))).andNot(N.withHead("nsubj", N.lemma("be").withDependent("expl"))),
                            N.withHead("obj", N.pos("VB[GPZ]")),
                            N.withDependent("case", N.form("of")).withHead(or(textUnits, typeSynonyms, N.form("mix|embeddings?|(da|[QRYZEPTGMkhdcm\u03BCnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03A9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"))),
                            N.withDependent("case", N.form("as|for|via|in|into|with|instead|without|by")),
                            N.withHead(textActions),
                            N.withHeadRelation("obl").withDependent("amod", textActions.beforeHead()),
                            possiblySkipDown("acl:relcl", N.withDependent("obl|nmod", N.form("brackets|parentheses|marks?|characters?|symbols?")))),
       N.form("direction|angle").withDependent("case", N.form("in")).noDependents(N.afterHead()),
       N.inFormSequence(1, 3, "from", ".*", "to", ".*"),
       N.inFormSequence(2, "from", ".*", ".*", "to", ".*").withDependent("compound", N.directlyBeforeHead()),
       N.pos("JJ.*"),
       N.withDependent("case", N.form("per")),
       N.form("road").withDependent("compound"),
       N.form("query").withDependent("compound", Semantics.dataSynonyms),
       N.form("house").withHead("obj", N.lemma("move")),
       N.form("magazine").withDependent("compound"),
       N.form("collection").withDependent("compound", or(Semantics.dataSynonyms, Semantics.trashSynonyms, Semantics.feeSynonyms, N.lemma("log|dump"))),
       N.withHead("nmod", N.form("plenty")),
       N.form("background").withDependent("case", N.form("of")),
       N.form("end").directlyBefore(N.pos("VB.*").afterHead().withHead("advcl|parataxis|dep", N.pos("VB.*"))),
       N.inFormSequence(3, "there", "is", "not", ".+"),
       N.inFormSequence(1, "under", "load"),
       N.inFormSequence(2, "in", "good", "company"),
       N.inFormSequence(2, "of", "such", "period").withHeadRelation("nmod"),
       N.inFormSequence(1, "on", "step|set"),
       N.inFormSequence(2, "letter", "of", "introduction|guarantee|complaint"),
       N.inFormSequence(2, "age", "of", "majority"),
       N.inFormSequence(1, "in|cognitive|neurogical", "deficit"),
       humanLikePattern.withHead("obj", skipUp("xcomp", or(imperativeVB, possiblyImperativeVB, imperativePossible, N.withDependent("nsubj", N.form("you"))))).trace("misparsed vocative")
  );

  /**
   * "education" matches but "nation" does not: "[auo]tion" needs three characters before it.
   */
  private static final NodePattern possiblyUncountableDeverbalNouns =
    N.form(".{5,}tion|.{3,}[auo]tion|.{4,}sion|.+ment|sharing").andNot(requiresArticle.formPattern).andNot(definitelyCountable);
  static final NodePattern allowMissingArticleAfterWithout = or(N.form("portfolio|limit|number|compare|pause|pity"),
                                                                allowMissingArticle,
                                                                N.potentialPos("VBG"),
                                                                N.inPhrase(ROOT.onlyPos("NNS?").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")),
                                                                N.form("lease").withHead(N.form("push")),
                                                                possiblePluralNN,
                                                                mealNames,
                                                                possiblyUncountableDeverbalNouns,
                                                                N.inLocalTree().withDependent("compound", or(possiblyUncountableDeverbalNouns, N.pos("VBG"))));

  private static final String MISSING_ARTICLE = "Missing article?";
  private static final String SUPERLATIVE_MSG = "Superlatives normally require 'the'";
  private static final String GEO_MSG = "This geographical name requires 'the'";
  private static final String NOUNS_WITH_NUMBERS_MSG = "Don’t use articles before nouns with numbers";
  private static final String DANGLING_MSG = "Is a noun (or equivalent) missing after this article?";
  private static final String WITH_POSSESSIVE_MSG = "Articles can’t be combined with possessive pronouns";

  private static final NodePattern theALetter = N.inFormSequence(1, "the", "a", "in");
  private static final NodePattern rSharp = N.inFormSequence(0, "an?", "r", "#");

  /**
   * Forms read as letter names: one character with optional digits, consonants followed by
   * "value", anything starting with "std", and x or h followed by a consonant.
   */
  private static final Pattern spellFirstLetter = compile(".\\d*|[bcdfghjklmnpqrstvwxz]+value|std.*|[xh][bcdfghjklmnpqrstvwxz].*");

  /**
   * An adjective right after "so"/"as" used as a modifier, as in "as big".
   */
  private static final NodePattern comparativeAdj =
    N.directlyAfter(N.directlyBeforeHead().form("so|as").withHeadRelation("advmod|mark")).potentialPos("JJ.*");

  private static final NodePattern withComparativeAdj = N.withDependent("amod", comparativeAdj.directlyBeforeHead());
  private static final NodePattern withThe = N.withDependent("det", N.form("the"));

  /**
   * No POS, not capitalized, and not an English word.
   */
  private static final NodePattern unknownWord = N.noPos().andNot(capitalized).andNot(custom(n -> EnglishHunspell.isEnglishWord(n.form(), true)));
  private static final NodePattern ambiguousPhraseStart = N.withHead("amod|compound|det", N.noDependents("case|cop"));

  /**
   * A copula or auxiliary ending in "s", such as "is", "was" or "has", marks a singular predicate.
   */
  private static final NodePattern singularCopulaHead = N.withDependent("cop|aux|aux:pass", N.form(".*s")).noDependents("case");
  private static final NodePattern only = N.form("only");

  private static NodePattern objectOf(NodePattern head) {
    return or(N.withHead("obj|nsubj:pass", head),
              N.withHead("nsubj", N.lemma("have|need").withDependent("xcomp|ccomp", head)));
  }

  private static final NodePattern subjectWithExpletive = N.withHead("nsubj.*", N.withDependent("expl"));
  /**
   * Subjects of "there is/are" inside clauses that license "any", without a numeral.
   */
  private static final NodePattern suggestAny = subjectWithExpletive.withHead(npiLicensingClause).noDependents("nummod");

  /**
   * Flags "a"/"an" whose form does not fit the next word's sound. It leaves alone slash lists,
   * capitalized unknown words that are not all caps, a capitalized mid-sentence "A", "the a in",
   * and a/an followed by r and #.
   */
  private static final NodePattern aVsAn =
    // don't report in a / b
    N.form("an?").withHeadRelation("det")
     .andNot(N.directlyBefore(or(N.form("/"), capitalizedUnknown.andNot(upperCase))))
     .andNot(N.directlyAfter(N.form("/")))
     .andNot(capitalizedMiddle)
     .andNot(theALetter)
     .andNot(rSharp)
     .and((article, match) -> {
       String fix = fixIndefiniteArticle(article);
       // The next non-punctuation word is marked as touched, and only the article's own text is
       // replaced.
       return fix == null ? null : match.withTouchedNode(skipPunctuationForward(article.nextNode())).withCorrector(rawReplace(article.textRange(), fix)).withMessage(aVsAnMessage(fix));
     }).andOptionally(
       N.withHead("det", possiblyUncountableForm.andNot(definitelyCountable))
        .correct(replace(""))
     ).andOptionally(N.withHead(suggestAny).correct(replace("any")))
     .and(highlightWithTrailingSpace());

  private static final NodePattern mistypedSpecifier = or(N.form("out|you"), N.inFormSequence(1, "you", "['’`‘]re"));

  /**
   * "a" used as a variable: next to arithmetic, or in an argument role; dangling and
   * double-determiner checks skip it.
   */
  private static final NodePattern variableA =
    N.form("a").andOr(N.directlyAfter(arithmetics), N.directlyBefore(arithmetics),
                      N.directlyAfterHead().markAs("A").withHead("appos|det|dep",N.withDependent("det",N.before("A"))),
                      N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
                      N.directlyBefore(N.form("that|who|which").withHead("nsubj(:pass|:outer)?|csubj(:pass)?",N.withHeadRelation("acl:relcl"))).directlyAfter(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")));

  /**
   * "one an only" and "one an the same" are typos for "and".
   */
  private static final NodePattern mistypedAndInPhraseWithThe =
    or(N.inFormSequence(1, "one", "an", "only"),
       N.inFormSequence(1, "one", "an", "the", "same"));

  /**
   * Repetitions before a comma, such as "a, a", are left alone.
   */
  private static final NodePattern emphaticRepetition =
    N.directlyBefore(comma)
     .andOr(N.sameWordAs(2),
            N.sameWordAs(3).directlyAfter(N.potentialPos("VB.*").sameWordAs(3)),
            N.withNeighbor(2, or(N.inFormSequence(0, "what", "was|were|is"),
                                 N.inFormSequence(0, "you", "know"),
                                 N.pos("UH"))));

  /**
   * "a" in any case gives "consonant"; any other value gives "vowel".
   */
  private static String aVsAnMessage(String preferredArticle) {
    return "Use '" + preferredArticle + "' before a " + ("a".equalsIgnoreCase(preferredArticle) ? "consonant" : "vowel") + " sound";
  }

  /**
   * A gerund plus preposition, as in "according to": the article goes two tokens on.
   */
  private static final NodePattern complexPreposition = N.pos("VBG").withNeighbor(1, N.pos("IN").withHeadRelation("case")).withNeighbor(2, N);

  private static final NodePattern misparsedSecondCase = capitalized.markAs("Case").withHead("case", N.withDependent("case", N.before("Case")));

  private static final NodePattern withCompoundContinuation = N.noSpaceAfter().directlyBefore(or(not(PUNCT), HYPHEN_NODE));

  /**
   * Superlatives outside quotes, dashes, hyphens, "a most" and set phrases like "best practice" or
   * "line of best fit".
   */
  private static final NodePattern superlative =
    N.pos("JJS|RBS")
     .andNot(N.directlyAfter(or(aposOrQuote, dashes, mistypedSpecifier, N.form("from|to|[=:]"),
                                N.formCaseSensitive("\\p{Lu}\\p{Ll}+s"),
                                N.inLocalTree().withHeadRelation("obl").form(".+ies"))))
     .andNot(N.form("most").andOr(N.withHead("amod", N.pos("NN.*")), N.directlyAfter(N.form("a"))))
     .andNot(N.form("best").withHead("amod", N.form("practi[sc]e")))
     .andNot(N.inFormSequence(2, "line", "of", "best", "fit"))
     .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE))
     .andNot(capitalizedMiddle).includeIntoReport();

  /**
   * Returns the corrected article with the original's first-letter case, such as "A" for "An", or
   * null when there is no change. It also returns null when the next word is not a known English
   * word, has no POS reading, and is not a single lowercase letter.
   */
  @Nullable
  private static String fixIndefiniteArticle(Node article) {
    String preferredArticle = getIndefiniteArticle(article.nextNode());
    if (preferredArticle != null && !article.hasForm(preferredArticle)) {
      if (EnglishHunspell.isEnglishWord(Objects.requireNonNull(article.nextNode()).form(), true) || article.nextNode().hasPos(".*") || article.nextNode().hasForm("[a-z]")) {
        return isUpperCase(article.form().charAt(0)) ? uppercaseFirstChar(preferredArticle) : preferredArticle;
      }
    }
    return null;
  }

  @Nullable
  private static Node skipPunctuationForward(@Nullable Node next) {
    return next == null ? null : next.skipForward(PUNCT::matches);
  }

  /**
   * Skips punctuation first, so in a "'apple'" the quote is passed over and "apple" decides.
   */
  @Nullable
  static String getIndefiniteArticle(@Nullable Node nextNode) {
    Node next = skipPunctuationForward(nextNode);
    return next == null ? null : getIndefiniteArticle(next.form());
  }

  @Nullable
  public static String getIndefiniteArticle(String nextWord) {
    nextWord = getFirstWord(nextWord);
    String lower = nextWord.toLowerCase(Locale.ROOT);
    // Both the exact form and its lowercase are looked up. Any word starting with "one", such as
    // "one-off", takes "a" unless it begins with the exact letters "onE".
    boolean requiresA = Articles.requiresA.contains(nextWord) ||
                        Articles.requiresA.contains(lower) ||
                        lower.startsWith("one") && !nextWord.startsWith("onE");
    boolean requiresAn = Articles.requiresAn.contains(nextWord) || Articles.requiresAn.contains(lower);
    // A word found in both lists is ambiguous and gets null rather than a guess.
    if (requiresA) return requiresAn ? null : "a";
    if (requiresAn) return "an";

    // Any token containing a dot gets no answer.
    if (nextWord.contains(".")) {
      return null;
    }
    // The first word must be non-empty here; charAt(0) is reached without a length check.
    char first = nextWord.charAt(0);
    // Mixed-case and all-caps words continue only if they are all caps and start with B, D, G, K,
    // P, T or V (read with "a") or with A, E, I, O or an accented form (read with "an"). So "BBC"
    // gets "a", "IBM" gets "an", and "FBI", "USB" and "mRNA" get null.
    if (!lower.equals(nextWord) && !isCapitalizedWord(nextWord)) {
      // mixed or upper case: only abbreviations whose first letter has a clear pronunciation
      boolean hasClearPhonetics = nextWord.equals(nextWord.toUpperCase(Locale.ROOT)) && (isAnyOf(definitelyConsonantsUpper, first) || isAnyOf(definitelySpelledAsVowelUpper, first));
      if (!hasClearPhonetics) return null;
    } else if (nextWord.length() >= 2 && nextWord.chars().noneMatch(c -> isAnyOf(vowels, (char)c)) && !isAnyOf(definitelyConsonantsUpper, first)) {
      // Lowercase or capitalized words of two or more letters with no a, e, i, o or u give null,
      // unless the first character is an uppercase B, D, G, K, P, T or V. "y" is not a vowel here,
      // so "gym" and "mm" give null while "Dr" goes on.
      return null;
    }
    // A leading digit or symbol gives no answer.
    if (!isLetter(first)) return null;
    // Tokens matching spellFirstLetter take the article of the first letter's name: "an x2", "a
    // u", "an html".
    if (spellFirstLetter.matcher(lower).matches()) {
      if (isAnyOf(spelledLettersA, Character.toLowerCase(first))) return "a";
      if (isAnyOf(spelledLettersAn, Character.toLowerCase(first))) return "an";
      // The two letter sets together cover a to z, so only another letter, such as an accented
      // one, ends here.
      return null;
    }

    // What is still undecided follows the first letter, with accented vowels counted as vowels.
    return isAnyOf(vowels, first) ? "an" : "a";
  }

  static Rule.PatternRule rule() {
    NodePattern geography = geoRequiringThe
      .reportEverythingTouched().and((geonounHead, match) -> {
        // The leftmost touched token is marked "Start" so later checks see where a multiword name
        // begins, for example "Gulf" in "Gulf of Mexico".
        Node geonoun = StreamEx.of(match.touchedNodes()).sortedBy(Tree.Token::startOffset).toList().get(0);
        return match.withMarkedNode("Start", geonoun);
      }).andNot(
        skipUp("flat", or(N.withDependent("det", N.form("the")), N.withDependent("nmod:poss"), ROOT.noDependents("cop")))).andNot(possiblyConj(N.withHeadRelation("compound|nmod:poss|amod|appos|obl:npmod|list|flat|<unk>")))
      .andNot(markedNodeMatches("Start", afterSkipping(comma, withNumberLikeForm))) // country numbers 1. 2. 3.
      .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE)) // Pratham Islands-based
      .andNot(N.directlyBefore(capitalized.andNot(geoRequiringThe)))
      .message(GEO_MSG).and(forceThe());
    // "hundred people" becomes "a hundred people" when no determiner, numeral, digits, quote or
    // "per" comes before. "about" and "more" are the only modifiers allowed.
    NodePattern aNummod = N.form("dozen|hundred|thousand|million|billion|(ga)?zillion").beforeHead()
                           .withHead("nummod", not(compound).and(noMisparsedDet)).noDependents("det|nmod:poss").noDependents("compound|nummod")
                           .noDependents("amod|advmod", not(N.form("about|more")))
                           .andNot(N.directlyAfter(N.withHeadRelation("det|nmod:poss|nummod")))
                           .andNot(N.directlyAfter(quotations))
                           .andNot(N.directlyAfter(N.form("[0-9.,]+")))
                           .andNot(N.directlyAfter(N.form("per")))
                           .message("Missing indefinite article before a numeral?")
                           .and(forceA());
    // Meal names drop the article as the object of "have" or after "for", but only without
    // modifiers or clauses.
    NodePattern meals =
      mealNames
        .and(or(N.withHead("obj", N.lemma("have")).noDependents("amod"),
                N.withDependent("case", N.form("for"))))
        .noDependents("nmod|acl.*|amod")
        .and(removeArticle()).message("Meal names normally have no articles");
    NodePattern firstSight =
      N.form("sight").directlyAfter(N.form("first").noDependents("advmod", N.form("very"))).and(removeArticle())
       .message("'First sight' is typically used without an article");
    NodePattern bed = N.form("bed").and(or(N.withHead("obl", N.lemma("go|stay|be")), N.withDependent("case", N.form("in")).withDependent("cop")))
                       .noDependents("acl:relcl").and(removeArticle()).message("If you mean 'go to sleep', use no article before 'bed'");
    // "the World War II" loses its article; "Number" captures the numeral for the message.
    NodePattern worldWar =
      N.withNeighbor(-1, N.formCaseSensitive("World"))
       .formCaseSensitive("War").withNeighbor(1, N.formCaseSensitive("I|II|III|1|2|3|One|Two|Three").markAs("Number"))
       .and(removeArticle()).message("'World War $Number' is usually used without articles");
    // Each sub-pattern carries its own message and correction. Matches before a slash or
    // parenthesis are dropped as a whole.
    NodePattern pattern = or(geography,
                             superlative(),
                             removeIndefinite(),
                             anTypo(), aToAnd(), andToAn(), anUncountable(), aPlural(),
                             twoDeterminers(), aNummod,
                             dangling(),
                             missing(),
                             numberedNouns(),
                             meals, firstSight, bed, worldWar,
                             aVsAn,
                             plenty(), kindOfA())
      .andNot(beforeSlashOrParenth);
    return new Rule.PatternRule("Grammar.ARTICLE_ISSUES",
                           "Article issues",
                           "Report missing or incorrect articles.",
                           "https://owl.purdue.edu/owl/general_writing/grammar/using_articles.html",
                           pattern,
                           new Example("Some text with <b>an </b>mistake.", aVsAnMessage("a"), "Some text with <b>a </b>mistake."),
                           new Example("I am <b>actor</b>.", MISSING_ARTICLE, "I am <b>an actor</b>.", "I am <b>the actor</b>."),
                           new Example("The king and I used to be <b>best</b> friends.", SUPERLATIVE_MSG, "The king and I used to be <b>the best</b> friends."),
                           new Example("Relations between Japan and <b>United States</b>.", GEO_MSG, "Relations between Japan and <b>the United States</b>."),
                           new Example("Turn to <b>the </b>page 42.", NOUNS_WITH_NUMBERS_MSG, "Turn to <b>page</b> 42."),
                           new Example("It’s <b>a </b>two-edged.", DANGLING_MSG, "It’s <b>two-edged</b>."),
                           new Example("I’ve met <b>a my</b> friend.", WITH_POSSESSIVE_MSG, "I’ve met <b>my</b> friend.", "I’ve met <b>a</b> friend.")
    );
  }

  /**
   * Drops "a"/"an" before a word that could be a bare verb when the article does not fit that
   * word's sound, or the sound is undecidable. Examples are a plural subject with a bare verb, or
   * a parataxis, appos or ccomp next to a plural noun.
   */
  private static NodePattern removeIndefinite() {
    NodePattern pluralSubject = N.pos("NNP?S").noDependents("case");
    return N.form("an?").directlyBefore(
      custom(n -> !n.neighbor(-1).lowForm().equals(getIndefiniteArticle(n.form()))).andOr(
        N.withDependent("nsubj", pluralSubject).noDependents("cop|aux|aux:pass"),
        ROOT.withDependent("compound", pluralSubject),
        N.noDependents(N.beforeHead().noForm("an?")).andOr(
          N.withHead("parataxis|appos", ROOT.and(pluralSubject).andNot(clause)),
          N.withHeadRelation("ccomp").withPrevSibling(pluralSubject.afterHead())
        )
      ).potentialPos("VB")
    ).correct(replace("")).message("Is a noun (or equivalent) missing after this article?").trace("remove indefinite");
  }

  /**
   * True only when the article directly precedes the noun and the suggested word would need the
   * other article. Such suggestions are dropped, since replacing the noun alone would leave "an"
   * mismatched.
   */
  private static boolean suggestionAffectsArticle(String suggestion, Node article, Node nounHead) {
    if (article.nextNode() != nounHead) return false;
    String suggestedArticle = getIndefiniteArticle(suggestion);
    return suggestedArticle != null && !suggestedArticle.equals(article.lowForm());
  }

  private static NodePattern anUncountable() {
    NodePattern allowedAnUncountable = or(N.withDependent("acl.*"), N.withDependent("amod", degreeAdj));
    NodePattern withMuch = N.withDependent("amod", N.form("much").beforeHead());
    NodePattern uncountable = or(withMuch, definitelyUncountableNoun.includeIntoReport())
      .noHeadRelation("compound")
      .noForm("plenty")
      .andNot(singularUncountableAllowingArticle)
      .noDependents("conj", not(definitelyUncountableNoun))
      .andNot(allowedAnUncountable)
      .andNot(N.spaceBefore().directlyAfter(PUNCT))
      .andNot(N.directlyAfter(noSpaceHyphen)) // substantiate module improvements-required
      .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE)) // uses bullet-point-formatted code -- the hyphen might be decorative
      .andNot(N.inLocalTree().withDependent("compound", N.pos("VBG")))
      .andNot(N.inLocalTree().pos("VBG"))
      .andNot(N.withHead(N.withDependent("conj", N.withDependent("obj")))) // 'took a power ride and jumps'
      .andNot(N.form("precision").and(beforeSkipping(N.form("of"), number)))
      .andNot(N.inFormSequence(5, "tis", "a", "dull", "and", "endless", "strife"));
    // Flags "a"/"an" on an uncountable noun. Deleting the article is always offered. Unless the
    // noun has "much" before it, up to two similar countable nouns are offered as well.
    return N.form("an?")
            .includeIntoReport()
            .withHead("det", uncountable.and(removeArticle()))
            .andNot(N.directlyAfter(comparativeAdj))
            .and((det, match) -> {
              Node lemma = Objects.requireNonNull(det.head());
              if (!withMuch.matches(lemma)) {
                List<String> replacements =
                  lemma.similarWordsOfPos("NN").filter(w -> !isPossiblyUncountableNoun.test(w))
                       .filter(w -> !unlikelyToBeNounLemmas.contains(w))
                       .filter(w -> !StringTools.startsWithUppercase(w) || StringTools.startsWithUppercase(lemma.form()))
                       .filter(w -> !suggestionAffectsArticle(w, det, lemma))
                       .limit(2)
                       .toList();
                match = match.withCorrector(replace(lemma, replacements));
              }
              return match.withMessage("Uncountable '" + lemma.form() + "' shouldn’t have indefinite articles");
            });
  }

  /**
   * Flags an article on a noun directly followed by a numeral, as in "the page 42". Ranges, years,
   * "one" and conjoined numerals are excluded.
   */
  private static NodePattern numberedNouns() {
    NodePattern range = N.noSpaceAfter().directlyBefore(N.form("[-–—+].*")); // 1/1/2018 +08:00, 50-54
    NodePattern possiblyTheOnePronoun =
      withThe.withDependent("nummod|dep", N.form("one"));
    return N.pos("NN.*")
            .withDependent("nummod|dep", N.pos("CD").directlyAfterHead()
                                          .andNot(range)
                                          .andNot(singleYearCD) // a new 2022 document
                                          .noForm("one")
                                          .noDependents("conj"))
            .noDependents("amod") // a second full set up
            .noDependents("conj", N.withDependent("det")) // 'the second and a few earliest corrections'
            .noLemma("year|number|range")
            .andNot(possiblySkipDown("appos|nummod", needsCapitalization)) // the Three Agreements
            .andNot(possiblyTheOnePronoun) // the one 70-year old
            .andNot(capitalizedMiddle.inLocalTree()) // the Battle of Thermopylae
            .and(removeArticle()).message(NOUNS_WITH_NUMBERS_MSG);
  }

  /**
   * Attaches the removal of the noun's "a", "an" or "the", highlighting the space after it.
   */
  private static NodePattern removeArticle() {
    return N.withDependent("det", N.form("an?|the").and(highlightWithTrailingSpace()).correct(replace("")));
  }

  private static NodePattern aPlural() {
    NodePattern specifiers = N.form("few|little"); // something happens a few seconds, quotes
    // An odd number of lone quotes between the article and the noun means the noun sits inside a
    // quotation opened after the article, so it is skipped.
    NodePattern quotedNoun = custom((np, match) -> match.getMarkedNode("Article").nextUntil(np).filter(withOnlyQuote::matches).count() % 2 == 1 ? match : null);
    NodePattern pluralNoun = or(custom(n -> Number.npNumberWithNumerals(n) == Number.plural),
                                N.form("sports|physics|maths|arts|mechanics")) // Western Arts, European Mechanics
      .noHeadRelation("nmod:poss|compound")
      .noDependents("amod", specifiers)
      .noDependents("amod", N.withDependent("conj", or(N.pos("DT"), N.withDependent("det")))) // 'a reliable and no special effects'
      .noDependents("conj", N.withDependent("compound")) // 'a mobile and web developer'
      .andNot(N.withDependent("amod").withHead("conj", N.pos("JJ.*"))) // 'a wide and important painting'
      .andNot(specifiers)
      .andNot(quotedNoun)
      .andNot(fromToNounEllipsis).andNot(adjSubjectAmbiguity)
      .andNot(capitalized.directlyAfter("Article")) // Vibe, Gallipoli, Evergreen
      .noDependents("case", N.pos("POS").afterHead())
      .noDependents("nummod|compound|nmod:npmod", N.form("couple|bit"))
      .andNot(N.withHeadRelation("obl:npmod").directlyBefore(N.withHeadRelation("obl:npmod"))) // a couple months ago
      .andNot(N.withDependent("compound").withHead("obj", N.withDependent("iobj"))) // give fulltime employment
      .andNot(N.withDependent("acl", N.pos("VBN").directlyBefore(N.form("per")))) // a specific year per ...
      .noForm("ways")
      .noForm("masters|bachelors|associates") // The Bachelors, The Associates
      .noForm("thanks") // The Thanks
      .andNot(N.inFormSequence(1, "clever", "clogs")) // Cleverclogs
      .andNot(N.inFormSequence(0, ".*seconds", "since"))
      .andNot(N.withDependent("nummod", N.markAs("Num")).withDependent("amod", N.before("Num").form("impressive|solid|further|excellent|titanic"))); // a further 50 seconds
    // Frequency phrases such as "a dog a month": the second "a" governs a unit noun next to a
    // counted phrase, and no plural is offered there.
    NodePattern an_x_a_day = N.afterHead().directlyAfter(N.form("an?"))
                              .andOr(N.withHead("nmod:(np|t)mod", N.withDependent("det|nummod")),
                                     N.withHeadRelation("obl:(np|t)mod").withPrevSibling(possiblySkipDown("compound", N.withDependent("det|nummod"))));
    // Plural is offered only when no singular copula binds the noun.
    NodePattern pluralize = N.noDependents("cop", custom(cop -> verbNumber(cop) == Number.singular))
                             .andNot(an_x_a_day); // a dog a month sick
    // Catches "a"/"an" followed by a space on a plural noun, on a numeral that counts a plural
    // noun (dozen and the like excluded), or on a number-delegating group. A group gets " of"
    // inserted after it. Otherwise the singular, "any" or the plural is suggested.
    return N.inCloudTree().form("an?").spaceAfter().markAs("Article")
            .andNot(N.directlyAfter(N.form("worth")))
            .andNot(N.inFormSequence(0, "a", "capp?ella|little|few")) // a few ...
            .andNot(N.inFormSequence(0, "a", "great|good", "many"))
            .withHead("det",
                      or(pluralNoun.withOptionalDependent("compound", numberDelegatingGroup.markAs("Group")),
                         numberDelegatingGroup.markAs("Group").withHead("nmod:npmod", pluralNoun),
                         N.pos("CD").withHead("nummod", pluralNoun).noLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")))
            .andNot(N.directlyBefore(N.pos("JJ|VBN").withHeadRelation("amod"))
                     .withHead(or(N.withDependent("nummod"), N.form("tens"), N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")))) // a few tens or hundreds
            .andNot(N.formCaseSensitive("A").andOr(capitalizedMiddle, N.inSentenceWith(capitalizedMiddleA)))
            .andNot(markedNodeMatches("Group", quantifiedNpVsCcompAmbiguity))
            .andOr(markedNodeMatches("Group", N.correct(insertAfter(" of")).message("Did you forget 'of' after '$_'?")),
                   custom((article, match) -> {
                     Node head = Objects.requireNonNull(article.head());
                     String indefinite = fixIndefiniteArticle(article);
                     NodeCorrector singularCorrector = changeNumber(head, Number.singular);
                     // The singular alternative carries its own article fix, so "a apples" becomes
                     // "an apple".
                     if (singularCorrector != null) {
                       match = match.withCorrector(singularCorrector.join(indefinite == null ? null : rawReplace(article.textRange(), indefinite)));
                     }
                     // suggestAny requires the noun to be a subject, so head.head() exists. "any"
                     // is offered only with "are" or "were".
                     if (suggestAny.matches(head) && Objects.requireNonNull(head.head()).hasForm("are|were")) {
                       match = match.withCorrector(replace(article, "any"));
                     }
                     if (pluralize.matches(head)) {
                       NodeCorrector pluralCorrector = changeNumber(head, Number.plural);
                       // When no plural form can be made, the article is dropped instead.
                       match = match.withCorrector(pluralCorrector != null ? pluralCorrector : replace(article, ""));
                     }
                     return CommonPatterns.highlightWithTrailingSpace().match(article, match);
                   }).includeIntoReport().withHead(N.message("Indefinite articles should not be used with plural nouns like '$_'").includeIntoReport()));
  }

  /**
   * After thank/praise/blame-type verbs, an object noun with "for"/"on" is tied to the person
   * object: "thank him for help" becomes "his help" or "the help".
   */
  private static NodePattern usePossessiveDeterminer() {
    NodePattern verbsForOblRelatesToObj = N.lemma("thank|praise|commend|respect|applaud|excuse|blame");
    NodePattern verbsOnOblRelatesToObj = N.lemma("congratulate");
    NodePattern possessiveDeterminerFromObj =
      N.afterHead().onlyPos("NN")
       .andOr(N.withHead(verbsForOblRelatesToObj).withDependent("case", N.form("for")),
              N.withHead(verbsOnOblRelatesToObj).withDependent("case", N.form("on")))
       .withHead("obl", N.withDependent("obj", N.afterHead()
                                                .andOr(N.pos("PRP_.+"), N.pos("NNS?").and(Semantics.Animacy.humanLike.pattern))
                                                .markAs("Antecedent")))
       .noDependents("amod", possiblySkipDown("advmod", N.form("so|such")))
       .noDependents("compound", N.pos("VBG"))
       .andNot(N.withPrevSibling(anyPunct))
       .and(forcePossessive(NodePointer.marked("Antecedent"))).and(forceThe())
       .message("A determiner might be missing before '$_'");
    // A noun with "own" gets the possessive of the subject of its verb: "we built own house"
    // becomes "our own house".
    NodePattern itsOwnNoun =
      N.withDependent("amod", N.form("own")).withHead("obj", // we finish these articles based on our own solo science projects
        skipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", // 'it might have been a branch or you know a boat he could use to get a boat of his own'
          or(N.pos("NNS").withDependent("acl:relcl", N.withDependent("nsubj:pass", N.pos("PRP_S.+").markAs("Antecedent"))),
             N.pos("PRP_.+|NNS?").markAs("Antecedent")))))
        .and(forcePossessive(NodePointer.marked("Antecedent")))
        .message("A possessive determiner might be missing before 'own'");
    return or(possessiveDeterminerFromObj, itsOwnNoun);
  }

  /**
   * "X is noun": a predicate noun after a copula whose subject is a letter, proper noun, pronoun,
   * "this", a title with a name, a gerund or an expletive. The first alternative group supplies
   * the indefinite suggestion and the second the definite one. Past participle, "to" and "its"
   * fixes are optional.
   */
  private static NodePattern xIsNoun() {
    NodePattern salutation = N.form("(mr|mr?s|dr|prof)\\.?");
    NodePattern uncountable = possiblyUncountableForm.andNot(definitelyCountable);
    NodePattern couldBeVerb = N.potentialPos("VB").withDependent("ccomp").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.noForm("it|this"));
    NodePattern unlikelyWithAmAre = N.form("lack|list").withDependent("cop", N.onlyPos("VBP"));
    return or(N.withDependent("nsubj", or(letterWord.noPos(),
                                          N.pos("NNP|PRP"),
                                          N.form("this"),
                                          salutation.withDependent("flat", capitalizedMiddle)).beforeHead()),
              N.withDependent("csubj", N.pos("VBG")), // Being quiet is excellent (crazy parsing)
              N.withDependent("expl"))
        .withDependent("cop", not(mistypedSpecifier).beforeHead().markAs("Cop"))
        .andNot(N.withDependent("amod", possiblySkipDown("amod", superlative)))
        .andNot(possibleTimeIndication.noDependents(N.afterHead()))
        .noDependents("cop", itsConfusion)
        .noDependents("amod|compound", or(N.directlyAfter(HYPHEN_NODE), N.directlyBefore(HYPHEN_NODE))) // not-very very-wealthy
        .noDependents("flat|case") // big Apple
        .andOr(N.withDependent("amod|advmod", N.directlyBeforeHead().potentialPos("RB")
                                               .andOr(N.withDependent("advmod", superlative.markAs("Most")),
                                                      only.withHead(N.noPos("JJ.*")).markAs("Only"))),
               N.noDependents("advmod", N.noPos("WRB"))
                .andNot(unlikelyToBeNoun.pos("JJ"))) // crazy group (tags can be wrong)
        .andNot(capitalizedMiddle.noDependents(N.after("Cop").andNot(PUNCT))) // International Mission to Super Planets ended well
                                                                              // (when, e.g., Cop is "to", "well" is "advmod" because of shorter sentence)
        .andNot(capitalizedMiddle.andOr(N.label(".*"), N.withDependent("compound", N.label("PERSON")), N.withDependent("conj", capitalizedMiddle.pos("NNP")))) // everything is capitalized
        .andNot(noArticleSource)
        .andNot(uncountable)
        .andNot(N.withNeighbor(1, N.pos("VB[NG]")).withNeighbor(2, uncountable)) // Handicap is hurting
        .noForm("president|part|able|family|bout|popular")
        .andNot(couldBeVerb)
        .andNot(unlikelyWithAmAre)
        .andNot(bareCoordination) // Bad luck and hope are no good (conj:and tree is different)
        .andNot(possiblySkipDown("compound", N.withDependent("nummod"))) // her son Dmytro Kuleba heads it
        .andNot(N.inFormSequence(0, "proof", "against"))
        .andNot(N.inFormSequence(0, "subject", "to"))
        .andNot(N.inFormSequence(0, "neck", "and", "neck"))
        .andNot(N.sameWordAs(2).withNeighbor(2, N.withDependent("case")))
        .andNot(possibleTimeIndication.withDependent("mark", N.form("as")))
        .andOptionally(N.noDependents("acl:relcl")
                        .noDependents("nmod", N.withDependent("case", N.form("of"))) // Joy is derived of great ends and the service of God.
                        .and(forcePastParticiple()))
        .andOptionally(unlikelyToBeNoun.withDependent("amod", N.directlyBeforeHead().noPos("RB|ORD"))
                       .correct(insertBefore("to "))
                       .markAs("MissingTo")) // "X is not certain," she said. (incorrectly parsed amod 'be')
        .andOptionally(N.withHeadRelation("ccomp").withPhraseStart(N.inFormSequence(0, "it", "['’`‘]s").correct(replaceNodes(anchor(), neighbor(1), "its"))))
        .andOr(markedNodeMatches("Most", N).and(custom((np, match) -> match.withCorrector(insertBefore(np, getIndefiniteArticle(np.form()) + " ")))),
               markedNodeMatches("Only", N).withDependent("acl:relcl"), // only required to
               suggestOnlyThe,
               forceA())
        .andOptionally(N.withDependent("amod", N.withDependent("advmod", N.form("quite").and(
          forceA())))) // the president is quite an idiot
        .andOr(markedNodeMatches("Most", N.correct(insertBefore("the "))),
               markedNodeMatches("Only", N.includeIntoReport().correct(insertBefore("the "))),
               N.withDependent("amod", N.noPos("ORD|RB")).noDependents("cop", N.pos("VBD")), // It's the last I heard
               withComparativeAdj,
               forceThe()
        ).trace("X is noun");
  }

  /**
   * After "some", "many", "most", "all" and the like followed by "of", the noun gets "the", or
   * "of" is dropped: "some of people" becomes "some of the people" or "some people". "all of
   * sudden" becomes "all of a sudden".
   */
  private static NodePattern partitiveOf() {
    // After "all" or "most", disciplines, sports and general nouns such as "humanity" may stay
    // bare.
    NodePattern allowWithoutThe =
      or(N.form("humanity|humankind|mankind|life|creation|civilization|nature|time|space|eternity|reality|existence|heaven|hell|" + disciplines),
         sport,
         timeUnits.pos("NN").withDependent("amod", N.form("last")),
         N.inFormSequence(1, "high|middle|secondary|primary", "school"));
    return N.pos("NNS?").andNot(upperCase).andNot(capitalizedMiddle)
            .withDependent("case", N.form("of").markAs("Of").includeIntoReport())
            .withHead("nmod|obl.*", N.form("several|few|many|most|some|all").directlyBefore("Of").includeIntoReport() // 'the' missing in '$_ of'
                                     .noDependents("det", N.form("the")))
            .noDependents("cc:preconj")
            .noDependents("amod", N.form("such"))
            .noDependents("compound", N.noPos())
            .noPos("CD")
            .andNot(
              allowWithoutThe.withHead("nmod|obl.*", N.form("all|most").noHeadRelation("obl:tmod").andNot(oblWithoutCase)))
            .andOr(N.form("sudden").and(forceA()),
                   forceThe().correct(replace(NodePointer.marked("Of"), "")));
  }

  /**
   * "inside"/"outside" used as a noun gets "the": "on outside" becomes "on the outside". It is not
   * used when the of-phrase names a place or time, which reads as a preposition.
   */
  private static NodePattern insideOutside() {
    NodePattern ofPlaceTime =
      or(N.label("ORGANIZATION|GEO_POLITICAL_ENTITY"),
         geographicalRegions,
         N.lemma("area|zone|space|project|directory|team|company|class(room)?|school|academ(y|ia)|prison|office|marriage|context|setting|panel|that|network"),
         N.form("hours"));
    NodePattern outsideOfTheBox = N.inFormSequence(0, "outside", "of", "the", "box").withHeadRelation("advmod");
    return N.lemma("(in|out)side").andOr(
      possiblyConj(N.withDependent("obl|nmod", N.withDependent("case", N.form("of")).andNot(ofPlaceTime.trace("unlikely to be a noun")).trace("the outside of X"))),
      definitelySg.withDependent("amod").trace("shiny outside"),
      N.withPrevSibling(N.form("on")).noDependents().trace("on the outside"),
      N.form("insides").noHeadRelation("advmod|<unk>")
       .andNot(possiblyConj(N.withDependent("case", N.form("with")).withDependent("amod")).trace("with soft insides"))
       .andNot(N.withPrevSibling(N.withDependent("case", N.form("with")).withDependent("amod")).trace("foods with hard outsides but soft insides"))
    ).andNot(outsideOfTheBox).and(forceThe())
     .andNot(N.withHead("conj", or(not(noDeterminerDependent), N.noPos("NN.*"))));
  }

  /**
   * For nouns from the need-article list or needing one in context, and only when definitely
   * singular and not in allowMissingArticle. Alternatives are an article, "lots" for "lot of", or
   * the plural.
   */
  private static NodePattern missingGeneralCase() {
    NodePattern onlyThe = or(suggestOnlyThe, N.withDependent("amod", or(N.label("NATIONALITY_OR_GROUP"), N.form("same")))); // the only Chinese syndrome, the numerous Chinese industries, the same celestial body
    NodePattern agreesWithSingularVerb =
      N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", custom(n -> verbNumber(findFiniteVerb(n)) == Number.singular)); // 'there is misparsed stray dog'
    return or(requiresArticle.formPattern, requiresArticleInContext)
           .and(definitelySg).andNot(allowMissingArticle)
           .andNot(severalDependents("case").withDependent("case", N.noPos()))
           .andNot(lot.directlyAfter(N.pos("JJ"))) // a licensed lot of disarmament
           .andOr(
             soAdjNoun(),
             N.andOptionally(N.withHeadRelation("acl:relcl").and(forcePastParticiple())) // Town Planner is employed
              .andOr(onlyThe, forceA())
              .andOr(Semantics.anyGroup.and(isSubjectOfExpl.withHead(N.form("are"))), // Trouble are in the Homelands
                     lot,
                     forceThe())
              .andOr(singularCopulaHead, onlyThe,
                     lot.directlyBefore(N.form("of")).correct(replace("lots")),
                     agreesWithSingularVerb,
                     possiblyNumberDelegatingGroup.and(Number.withOfNmod),
                     toPlural
              ));
  }

  /**
   * Offers three fixes for "so" + adjective + singular noun: "so big house" becomes "so big a
   * house", "such a big house" or "such big houses".
   */
  private static NodePattern soAdjNoun() {
    return N.withDependent("amod", N.beforeHead().directlyAfter(N.form("so").markAs("So")).withPhraseEnd(N.markAs("AdjEnd")))
            .and((noun, match) -> {
              Node soWord = match.getMarkedNode("So");
              // "so" must hang under the noun in the tree; otherwise there is no match.
              if (!soWord.hierarchy().has(noun)) return null;

              Node adjEnd = match.getMarkedNode("AdjEnd");
              // The article is fitted to the word after the adjective phrase, that is, the noun.
              String fix = getIndefiniteArticle(adjEnd.nextNode());
              if (fix != null) {
                match = match.withCorrector(insertAfter(adjEnd, " " + fix)).withReportedNode(adjEnd.neighbor(1));
              }
              // Here the article is fitted to the word after "so", that is, the adjective.
              fix = getIndefiniteArticle(soWord.nextNode());
              if (fix != null) {
                match = match.withCorrector(replace(soWord, "such " + fix)).withReportedNode(soWord);
              }

              NodeCorrector pluralCorrector = changeNumber(noun, Number.plural);
              if (pluralCorrector != null) {
                match = match.withCorrector(replace(soWord, "such").join(pluralCorrector)).withReportedNodes(soWord, noun);
              }
              return match;
            });
  }

  private static final NodePattern toPlural = custom((n, m) -> m.withCorrector(changeNumber(n, Number.plural)));

  /**
   * Joins every number-changing alternative with or. Returns null when there is none.
   */
  @Nullable
  private static NodeCorrector changeNumber(Node noun, Number number) {
    return StreamEx.of(new AgreementSet(noun, number).changeNumber().getLeft()).reduce(NodeCorrector::or).orElse(null);
  }

  private static NodePattern missing() {
    NodePattern sameNoun =
      N.form("same").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").and(forceThe()); // repeat the same activity
    NodePattern theBeforeMain =
      N.pos("NN").withDependent("amod", N.form("main").noPos("NNP") // helicopter is the main
                                         // Main Actors, Main Characters; Main ways; Main and Only Wedding Planner, electric and electronic engineering
                                         .noDependents(".*").markAs("Main")).andNot(allowMissingArticle)
       .noDependents("amod|compound", N.before("Main")).and(forceThe());
    NodePattern inTheMain =
      N.form("main").withDependent("case", N.form("in")).andNot(insideQuotes).and(forceThe());
    NodePattern comeToRescue =
      N.inFormSequence(2, "comes?|coming|came", "to", "rescue").noDependents("obj").and(forceThe());
    NodePattern uncountable = or(possiblyUncountableLemma.andNot(definitelyCountable), possiblyUncountableDeverbalNouns);
    NodePattern theAdjNoun = or(or(N.withDependent("amod",
                                               N.form("below|above").beforeHead().markAs("Adj") // handle "just above-average a lot"
                                                .andNot(capitalizedMiddle)
                                                .andNot(N.inFormSequence(0, "above", "average"))).andNot(N.withHead(N.lemma("year"))), // "gravity below normal earth gravity"
                                   N.withDependent("amod",
                                               N.form("following|aforementioned|aforesaid|foregoing|forenamed").beforeHead().markAs("Adj")
                                                .andNot(capitalizedMiddle)),
                                   N.withDependent("amod",
                                                N.form("last|next").markAs("Adj"))
                                                .andNot(possibleTimeIndication)
                                                .withDependent("cop"), // the scheme next year is...
                                   N.withDependent("amod", N.form("appropriate").markAs("Adj")).noPos("NNS|VBG").andNot(uncountable), // e.g. "practice"
                                   N.withDependent("amod", N.form("necessary").markAs("Adj")).withHeadRelation("nsubj(:pass)?|obj").noDependents("compound").andNot(uncountable) // 'so, the necessary'
                                ).message("'$Adj' usually goes with an article"),
                                N.withDependent("amod", N.inFormSequence(2, "above", "-", "mentioned|named").markAs("Adj"))
                                 .message("'above-$Adj' usually goes with an article"))
                          .noLemma("one")
                          .andNot(N.directlyAfter(HYPHEN_NODE))
                          .andNot(N.withDependent("amod", CommonPatterns.firstWord.pos("NNP")))
                          .andNot(N.pos("NNS").withDependent("amod", N.form("following")).withNextSibling(N.pos("VBZ")))
                          .andOptionally(N.pos("NN").withDependent("cop", N.lemma("be"))
                                          .noDependents("amod", N.form("last|next")).and(forceA())) // the main reason is too long to fit in a tweet
                          .and(forceThe()).trace("the adj noun");
    NodePattern theNounAdvmod =
      N.onlyPos("NNS?").noPotentialPos("RB")
       .withDependent("advmod", N.form("below|above").afterHead().andNot(capitalized).andNot(lastToken) // word below
                                 .andNot(beforeSkipping(HYPHEN_NODE.noSpaceAfter(), withNumberLikeForm)))
       .noHeadRelation("conj") // cats and dogs below
       .andNot(N.inLocalTree().withDependent("case", N.beforeHead())) // refer to DRG documentation above
       .andNot(skipUp("obj", imperativeVB)) // write below everything
       .and(forceThe());
    // "without car" becomes "without a car". "the" is added as an option when an of/for phrase
    // follows.
    NodePattern withoutANoun = or(
      N.withDependent("case", possiblySkipDown("conj", N.form("without"))),
      N.directlyAfter(N.form("without").withHeadRelation("mark")).withHeadRelation("nsubj"))
      .andNot(allowMissingArticleAfterWithout)
      .andNot(N.withHead(generalTruth).andNot(requiresArticle.formPattern)) // There's still life on Earth
      .and(forceA())
      .andOptionally(
        or(N.noForm("lot").withDependent("nmod", N.withDependent("case", N.form("of|for"))),
           // The publicity was without precedent and published for the Blind Prophet
           N.directlyBefore(N.form("for").andOr(N.withHeadRelation("case"), prepositionsInNounCoordination))
        ).and(forceThe())
      );
    // An object of a negated "have", or of "never had"/"miss", gets "a"; with "necessary", "the"
    // is also offered.
    NodePattern negatedPossession = N.withHead("obj", or(negated.form("have"), N.inFormSequence(1, "never", "had|miss(es)?"))).andNot(capitalizedMiddle).noForm("class|any.*")
		  .andNot(mealNames).andNot(possiblyUncountableDeverbalNouns)
		  // without enough money, the project failed
		  .noDependents("amod", N.form("enough"))
		  // without necessary motivation
		  .andOptionally(N.withDependent("amod", N.form("necessary")).and(forceThe()))
		  // without a loss/win
		  .and(forceA());
    String suggestIndefiniteObject = "give|provide|see|get|have";
    // "chance to" gets "a". "the" is also offered unless the noun is the object of a non-negated
    // give/provide/see/get/have.
    NodePattern aChanceTo = N.form("chance").withDependent("acl", withToMark)
                             .and(forceA())
                             .andOptionally(forceThe().andNot(N.withHead("obj", not(negated).lemma(suggestIndefiniteObject))));
    NodePattern theAbstractNounTo = N.form("ability|right|opportunity|power|time|capacity|courage|need")
                                     .and(skipConjUp(N.withHeadRelation("i?obj|obl|nmod").noDependents("det")))
                                     .andOr(N.withDependent("acl", withToMark),
                                            N.withNextSibling(withToMark.withHeadRelation("advcl")))
                                     .noDependents("case", N.form("of"))
                                     .andNot(N.directlyAfter(N.lemma("not")))
                                     .andOptionally(N.withHead("obj", N.lemma(suggestIndefiniteObject + "|miss").andNot(negated)).and(forceA())) // she has regret to talk about it
                                     .and(forceThe());
    NodePattern theDeverbalNounOf = or(
      N.form("participation|provision").noDependents("case", N.form("of|by")),
      // 'First off, this is a limitation' etc
      N.form("limitation").andOr(N.withDependent("nmod", singularCountableNoun).and(forceA()), compound))
      .noHeadRelation("conj")
      .andNot(firstPhrase.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .withDependent("nmod", N.withDependent("case", N.form("of")))
      .andOptionally(skipUp("compound", N.withHead("nsubj|obj", or(N.lemma("have"), withModal, N.withDependent("cop|aux|aux:pass", N.lemma("be"))))).and(forceA()))
      .and(forceThe());
    NodePattern theAdjectiveAsGroupNoun = adjectivesPossiblyDenotingGroups.andOr(
      N.form("poor").withHead("conj", N.markAs("Head")),
      N.markAs("Head")).and(
      markedNodeMatches("Head", N.pos("NN").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod"))
        .noDependents("case", N.form("as"))
        .noDependents("det|nmod:poss|amod", N.beforeHead())
        .noDependents("conj", N.noPos("JJ"))
    ).noDependents(N.afterHead().noPos().and(letterWord)) // proper nouns, etc
      .andNot(lastToken).andNot(capitalizedMiddle)
      .and(forceThe()); // The Blind, or The Beautiful
    NodePattern theMeansTo =
      N.form("means")
       .withHead("obj", N.pos("VB.*")).withDependent("acl", withToMark)
       .noDependents("amod")
       .and(forceThe()); // "means to communicate with people" != "The means to..."
    // "such problem" becomes "such a problem", or "such problems" when no singular copula follows.
    NodePattern suchANoun = N.pos("NN").noHeadRelation("nmod:poss").noForm("text") // Such a form of communication is like...
                             .and(possiblySkipDown("amod", N.withDependent("amod|advmod|det", N.form("such").noDependents("conj")))).markAs("SuchNoun") // "face such dilemma"
                             .andOr(N.directlyBefore( // "such rope as fashioned by friars"
                                      N.form("as").withHead("case", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))),
                                    forceA())
                             .andOr(singularCopulaHead, toPlural) // Such health system is
                             .andNot(N.withDependent("case", N.form("in")).form("detail|shape")) // grappling with such challenges in detail
                             .andNot(N.withHead(N.withPrevSibling(or(N.sameWordAs("SuchNoun"), N.withPhraseEnd(N.sameWordAs("SuchNoun")))))) // such span such
                             .andNot(N.inFormSequence(2, "of", "such", "period"))
                             .andNot(N.withDependent("case", N.form("of")).withHead("nmod", N.withDependent("nummod"))) // such number from the batch
                             .andNot(N.directlyBefore(N.inFormSequence(0, "as", "to|that").withHead("mark", verbalClause))) // as to whether
                             .andNot(possiblyUncountableDeverbalNouns);
    NodePattern bodyParts =
      N.lemma("face|arm|leg|hand|head|eye|ear|nose|mouth|lips|teeth|tongue|neck|chest|belly|hip|shoulder|elbow|wrist|finger|thumb|back|spine|heart|stomach|throat|forehead|chin|cheek|jaw").andNot(capitalizedMiddle).noDependents("case", N.form("as"))
       .andOr(N.afterHead().markAs("BodyPart")
               .withDependent("case", N.pos("IN").form("in|for").markAs("Case")) // with a strong face in secular law // hold a grudge in the house
               // a knife in the back VS breeding ground for Islamist terrorists
               // "the red-white truck flashed its lights at him with a frantic face for him to wait"
               .andOr(N.withHead("obl", N.pos("VB.*").withDependent("obj|aux:pass")),
                      N.withHead("nmod", N.pos("NNS?").withHeadRelation("obj").andNot(N.sameWordAs("BodyPart"))).withOnlyDependents(N.alreadyMarkedAs("Case"))),
              N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:npmod|:tmod)?").withDependent("nmod", N.withDependent("case", N.form("of")).andNot(Semantics.Animacy.inanimate.pattern)), // Person's face is
              // USB devices attached to your computer have faces that slide open to reveal hard drives and other components
              N.inFormSequence(2, "with|by|to", "naked", "eye")
       ).trace("body parts").and(forceThe());

    // Matches "1960", "60" or "20", so "1960s", "mid-60s" and "60's" all count as decades.
    String decadePattern = "([12]\\d)?\\d0";
    NodePattern decades =
      or(
        N.formCaseSensitive("(mid-)?" + decadePattern + "s"),
        N.form(decadePattern).noSpaceAfter()
         .directlyBefore(apostropheS), // '60s
        N.lemma("twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety").pos("NNS")
      ).andOr(
        possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:npmod|:tmod)?|nmod")),
        skipUp("compound", ROOT.withDependent("cop|aux|aux:pass")) // Millions become thousands
      ).noDependents("cop|aux|aux:pass", N.directlyBeforeHead()) // can become
       .noLabel(".*") // 1980s Turkey
       .andNot(N.withHead("obj", N.lemma("earn|gain"))) // to gain 80s in the tournament
       .andNot(N.withDependent("case", N.form("to")).withHead(N.lemma("increase|decrease|fluctuate|double|decline|dwindle|shrink|diminish|raise|lower|reduce"))) // revenues rise by 80 percent (but not to 90s)
       .andNot(possiblyConj(N.withDependent("det|nmod:poss"))) // “two twenty-minute breaks”; “a one-million annual budget”
       .andNot(N.inLocalTree().withDependent("compound", N.noPos())) // "35 strong"
       .andNot(N.inLocalTree().withHeadRelation("nmod").withNextSibling(N.withHeadRelation("nmod")))
       .and(forceThe());
    // Most checks apply only to nouns without a determiner; decades, "to rescue" and adjectives
    // used as group nouns are checked on their own.
    return or(nounWithoutDeterminer.andOr(theBeforeMain.includeIntoReport().message("'The' seems to be missing before 'main'"),
                                          insideOutside().includeIntoReport().message("'The' seems to be missing before the '$_'"),
                                          theAdjNoun,
                                          usePossessiveDeterminer(),
                                          theDeverbalNounOf.includeIntoReport().message("An article seems to be missing before '$_ of'"),
                                          singularCountableNoun.includeIntoReport().andOr(suchANoun.message("An article seems to be missing after 'such'"),
                                                                                          xIsNoun().message(MISSING_ARTICLE),
                                                                                          sameNoun.message("'The' seems to be missing before 'same'"),
                                                                                          inTheMain.message("'The' seems to be missing before 'main'"),
                                                                                          aChanceTo.message("An article seems to be missing before 'chance to'"),
                                                                                          theAbstractNounTo.message("An article seems to be missing before '$_ to'"),
                                                                                          withoutANoun.message("'Without' typically requires an article"),
                                                                                          negatedPossession.message("Negative constructions typically go with an article"),
                                                                                          missingGeneralCase().message("'$_' usually goes with an article")),
                                          bodyParts.message(MISSING_ARTICLE),
                                          theNounAdvmod.message("'The' seems to be missing before the noun"),
                                          theMeansTo.message("'The' seems to be missing before 'means'"),
                                          partitiveOf().withHead(N.message("'The' seems to be missing after '$_ of'"))
      ),
      decades.message("Use 'the' with decades"),
      comeToRescue.message("'The' seems to be missing before 'rescue'"),
      theAdjectiveAsGroupNoun.message("'The' seems to be missing before '$_'")
    );
  }

  /**
   * Flags an article with no noun after it. This covers "the" as a subject, articles outside a det
   * relation, and articles before punctuation or before words that are only adjectives.
   */
  private static NodePattern dangling() {
    NodePattern aListItem = N.form("a").and(n -> {
      Node right = n.nextNode();
      Node left = n.prevNode();
      // "a" at the very end, "a." at the start of the text, and "a)" followed by more text are
      // list labels, not dangling articles.
      if (right == null) return true;
      if (left == null && right.hasForm("\\.")) return true;
      if (right.hasForm("\\)"))
        return right.nextNode() != null; // bullet points "a) ...", but not identifiers of small objects, "it is a)" (latex)
      return false;
    });
    // Conjuncts and modifiers followed by another modifier or by cc may have an elided noun, so
    // the article before them is not dangling.
    NodePattern possibleEllipsis = or(N.withHeadRelation("conj"),
                                      N.withHeadRelation("obl|nmod|amod").andOr(N.withNextSibling(N.withHeadRelation("obl|amod|cc")),
                                                                                N.directlyBeforeHead().withHead(N.withDependent("cop")))); // "she's the cat's a."
    // "?" or "!" that is not the last word is read as a symbol, not the end of the phrase.
    NodePattern operator = not(lastWord).form("[?!]"); // some noun goes here and so on ?
    NodePattern theComparative = N.form("the").directlyBefore(N.potentialPos("JJR")); // "depending on the better" --> "depending on which is better"
    // A "the" before a comparative is skipped when another such "the" occurs earlier, as in "the
    // more ..., the better".
    NodePattern misparsedTheComparative = theComparative.and(n -> n.back().anyMatch(theComparative::matches)); // "the the everywhere"
    // Non-final, non-comma punctuation with a space before it can stand in for a noun after an
    // article.
    NodePattern symbolNPHead =
      PUNCT.noForm("[.!?]").andNot(commaLike)
           .spaceBefore(); // no space for "/a.[" articles in a bibliography
    return N.form("an?|the").andOr(theTheyThere(), N.noHeadRelation("det|amod|root|cc|aux"),
                                   N.withHead("det", anAdjectivePattern.andNot(possibleEllipsis)
                                                                       .andNot(lastToken)
                                                                       .andNot(N.inLocalTree().pos("VBN").withDependent("compound", N.onlyPos("NN").directlyBeforeHead())) // "covered a ten-year report"
                                                                       .andOptionally(N.withDependent("cop")
                                                                                       .noDependents("amod|nmod")
                                                                                       .noDependents("obl", N.afterHead().withDependent("case", N.form("of")))
                                                                                       .correct(replace(NodePointer.marked("An"), "")))),
                                   N.form("an?").beforeHead().withHeadRelation("det")
                                    .andOr(N.directlyBefore(N.withHeadRelation("case")).withNextSibling(N.beforeHead().withHeadRelation("nummod")), // a couple of
                                           N.withHead(N.pos("JJR")).directlyBefore(N.withHeadRelation("advmod")))
                                    .correct(replace("")),
                                   N.withHeadRelation("det").directlyBefore(N.form("[,.;!?]").markAs("Punct").andNot(operator))
                                    .andOptionally(N.beforeHead().withHead("det", N.pos("NN.*|JJ.*").andNot(unlikelyToBeNoun)).correct(replace(NodePointer.marked("Punct"), ""))) // we must learn to guess out a next action a
                                    .andOptionally(N.directlyAfter(N.form("and")).and(markedNodeMatches("Punct", N.form("[.,]").directlyBefore(letterWord))).correct(replaceNodes(anchor(), NodePointer.marked("Punct"), "then"))) // so a second argument, and a.
              )
              .andNot(emphaticRepetition).message(DANGLING_MSG).trace("dangling").and(highlightWithTrailingSpace())
              .andNot(capitalizedMiddle).andNot(N.directlyBefore(capitalizedMiddle).withHead(capitalizedMiddle.pos("NN.*")))
              .andNot(aListItem)
              .andNot(variableA)
              // "the wide bridge between Germany and Alsace is full", but "was more than a reaction from the right and a question of traditional conservatism"
              // "a zero is produced when the gender and the case of the two words are not identical"
              .andOr(N.noPos("SYM"), N.withHead("det", N.markAs("Head")).directlyBefore(comma).withNeighbor(2, not(quotations)))
              .andNot(N.directlyAfter(N.form("/")))
              .noHeadRelation("conj|flat|mark|nummod|goeswith|list").noDependents("conj|compound|nmod|fixed|list") // the book, a knife
              .andNot(misparsedTheComparative) // the the more ...
              .andNot(N.directlyBefore(N.form("following").and(n -> n.forward().anyMatch(nn -> nn.hasForm(":"))))) // the following, and the like
              .andNot(lastWord.withHead("dep|det|list|nmod|appos", skipUp("appos", ROOT.pos("NN.*"))))
              .andNot(N.form("the").directlyBeforeHead().withHead("nsubj", N.noPos()))
              .andNot(N.directlyBefore(or(quotations, symbolNPHead, N.pos("JJ").directlyBefore(N.pos("ORD"))))) // a third [comparative]
              .andNot(N.formCaseSensitive("A").directlyBefore(colon)) // headline: "A: ..."
              .andNot(N.withHead("det", or(adjsMissingNounPosTag, N.pos("JJ.*").directlyBefore(N.form(".*\\p{L}.*").noPos()))));
  }

  /**
   * Catches "the" used as the subject of a verb whose number is anything but singular. It offers
   * "they", or "them" under an xcomp, for "the are many". "there" is also offered when the head is
   * a noun with an "are"/"were" copula and no "the", or is "are"/"were" itself.
   */
  private static NodePattern theTheyThere() {
    NodePattern pluralCop = N.form("are|were");
    NodePattern there = N.withHead(or(or(N.pos("NN.*"), N.noPos().potentialPos("NN.*"))
                                       .withDependent("cop", pluralCop)
                                       .noDependents("det", N.form("the")),
                                     pluralCop))
                         .correct(replace("there"));
    return N.form("the").withHead("nsubj|expl", custom(n -> verbNumber(findFiniteVerb(n)) != Number.singular))
            .andOptionally(there)
            .andOr(revise("specific to tree-en", N.withHead(N.withHeadRelation("xcomp")).correct(replace("them"))),
                   N.correct(replace("they")));
  }

  /**
   * Handles "an" typed where "a", "and" or "can" was meant, judging by the words around it.
   */
  private static NodePattern anTypo() {
    NodePattern possiblyVerb = N.potentialPos("VB[DPZ]?").andNot(unlikelyToBeVerb).noHeadRelation("cop|aux|aux:pass");
    NodePattern pastClause = or(N.potentialPos("VBD"), N.withDependent("cop|aux|aux:pass", N.pos("VBD")))
      ;
    // The clause before "an" and the verb after it must look parallel: both with subjects, both
    // gerunds, the verb after being an xcomp under the word "an" modifies, or neither an xcomp and
    // both past or both non-past.
    NodePattern clauseBeforeAn = or(possiblyVerb, clause.noPos("W.*")) // how he , does she carry (tags can be wrong)
                                     .andOr(markedNodeMatches("Verb2", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
                                            N.pos("VBG").and(markedNodeMatches("Verb2", N.pos("VBG"))), // "nature A destroying" -> "an"
                                            markedNodeMatches("An", N.directlyBeforeHead().withHead(N.withHeadRelation("xcomp"))), // "we were considering A buying", "we decided to become A expert"
                                            not(markedNodeMatches("Verb2", N.withHeadRelation("xcomp")))
                                              .andNot(pastClause.and(markedNodeMatches("Verb2", not(pastClause)))) // "a status discusses the ..."
                                              .andNot(not(pastClause).and(markedNodeMatches("Verb2", pastClause))) // "we considered an XXX gave that up"
                                    );
    // The token before "an" ends in "c" and the word after is a base verb. "youc an go" becomes
    // "you can go", provided the word without the "c" has a POS reading.
    NodePattern canVerb = N.pos("VB").includeIntoReport().and(markedNodeMatches("Prev", N.form(".+c").markAs("C").includeIntoReport()))
                           .and((canNode, match) -> {
                             Node an = match.getMarkedNode("C");
                             // ".+c" ensures at least one character remains after dropping the
                             // "c".
                             String withoutC = an.form().substring(0, an.form().length() - 1);
                             if (!canNode.tree().treeSupport().tagToken(withoutC).hasPos(".*")) return null;

                             return match.withCorrector(replaceNodes(an, an.neighbor(1), withoutC + " can"));
                           }).message("The verb '$_' doesn’t seem to fit after 'an'");
    // A possible verb after "an" that would itself take "a". If it could be a singular noun, "a"
    // is offered; otherwise "and".
    NodePattern aOrAnd = possiblyVerb.markAs("Verb2").and(n -> "a".equals(getIndefiniteArticle(n.form())))
                                     .noDependents(N.before("An"))
                                     .andNot(subjectWithExpletive) // comes a day when
                                     .withNeighbor(-2, custom((prev, m) ->
                                                                prev.hierarchy().takeWhile(n -> !n.isAfter(prev))
                                                                    .map(n -> clauseBeforeAn.match(n, m)).findFirst(Objects::nonNull).orElse(null)
                                     )).includeIntoReport()
                                     .andOr(N.pos("NN").noPos("NNS").noDependents("ccomp|xcomp|advcl")
                                             .andNot(CommonPatterns.skipConjUp(N.withHeadRelation("xcomp"))) // she could be
                                             .andNot(N.withHead("compound", N.pos("NNS"))) // A paisa (NNS) a sets (NNS) operations (NNS) ...
                                             .correct(replace(NodePointer.marked("An"), "a")).message(aVsAnMessage("a")),
                                            N.message("Did you mean 'and'?"))
                                     .correct(replace(NodePointer.marked("An"), "and"))
                                     .and((noVerb, match) -> match.concedingToOtherGrammarCheckers()); // Fry/noun, West Indies
    NodePattern clauseAfterAn = N.markAs("Verb2").withHead(clauseBeforeAn.before("An")); // hear a noun verb, a removed
    NodePattern nounLike = N.pos("NN.*|PDT|PRP");
    NodePattern couldBeSubjectlessClause = ROOT.and(firstWord).potentialPos("VB.*");
    NodePattern npDirectlyBeforeAn = nounLike.alreadyMarkedAs("Prev").andNot(couldBeSubjectlessClause); // "Es hall / an art gallery"
    // "an" directly after a noun, numeral or pronoun in coordination, or after "only" or "even",
    // reads as a mistyped "and". Every alternative still has to pass typoReplacement("and").
    NodePattern andConj = or(N.beforeHead().withHead("advmod", clauseAfterAn), // the child may need a bit of support but as it grows older it has become much more difficult
                             N.pos("NN.*|CD|PRP.*").andOr(skipUp("nmod:poss|nummod", N.withHead("conj|appos",
                                                                                                npDirectlyBeforeAn.andOr(N.withHeadRelation("i?obj|obl|nmod"),
                                                                                                                         ROOT.withDependent("cop")))),// my eye and an ankle // my wife is white and an American citizen
                                                          markedNodeMatches("Prev", N.form("this").withHead("nsubj.*", N.noDependents("cop", N.before("Prev"))))),
                             N.pos("VB[ZPD]").withHeadRelation("conj|xcomp").and(custom(n -> haveSamePos(n, Objects.requireNonNull(n.head())))),
                             N.pos("IN").andOr(N.noDependents().withHead("case", N.noHeadRelation("compound").noDependents("cop|aux|aux:pass", not(N.alreadyMarkedAs("An")))
                                                                                   .and(markedNodeMatches("Prev", N.noPos("IN")))).andNot(
                                                 markedNodeMatches("An", or(N.withDependent("punct|cc"), N.withHeadRelation("det").afterHead())) // ... and as a minimum ...
                                               ),
                                               N.withHeadRelation("obl|conj").and(markedNodeMatches("Prev", N.potentialPos("IN|RB"))),
                                               N.withHeadRelation("advmod").directlyBefore(or(withNumberLikeForm, N.pos("CD")))), // a bit of support but a, a, ..
                             skipUp("det", or(nounLike.withHead("nmod|conj|appos", npDirectlyBeforeAn),
                                              N.beforeHead().withHead("nsubj.*", clauseAfterAn.withHeadRelation("parataxis|conj")
                                                                                              .withPhraseStart(N.alreadyMarkedAs("An").directlyAfter(not(PUNCT)))))),
                             only.withHead(N.sameWordAs("Prev")),
                             N.form("even")
                              .withHead("advmod",
                                        or(N.withHeadRelation("conj"),
                                           skipUp("amod",
                                                  or(N.withDependent("amod", N.alreadyMarkedAs("Prev")), // even an item
                                                     N.withHead(npDirectlyBeforeAn.withDependent("amod"))) // even a big item
                                           ))),
                             markedNodeMatches("An", mistypedAndInPhraseWithThe),
                             N.inFormSequence(2, "once", "an", "for", "all"), // once an A for all
                             N.inFormSequence(2, "on", "an", "off").withHeadRelation("case") // on and off
    ).and(markedNodeMatches("An", typoReplacement("and")));
    // Requires a preceding token, marked "Prev", and no capitalized mid-sentence word after.
    return N.form("an").includeIntoReport()
            .markAs("An").directlyAfter(N.markAs("Prev"))
            .directlyBefore(not(capitalizedMiddle).andOr(aOrAnd, canVerb, andConj));
  }

  private static NodePattern aToAnd() {
    // An "a"/"an" parsed as a coordinator before a tagged word is read as "and".
    return N.form("an?").andNot(N.directlyBefore(N.noPos()))
            .withHeadRelation("cc")
            .correct(replace("and"))
            .message("Did you mean 'and'?"); // a flowers
  }

  private static NodePattern andToAn() {
    // "and" before a vowel-initial word that is parsed as the noun's cc or det is read as "an" in
    // three set-ups: an expletive "there" clause, a copular predicate, or an object right after
    // its verb.
    return N.form("and").markAs("And").directlyBefore(N.form("[" + vowels + "].+"))
            .withHead("cc|det",
                      N.potentialPos("NN")
                       .andOr(N.withHead("nsubj|conj", possiblySkipDown("cop", N.directlyBefore("And")).withDependent("expl", tHere)), // a failure., there and an imminent catastrophe
                              ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("cop", N.directlyBefore("And")), // She was rich and an accomplished middling
                              N.withHead("obj", N.pos("VB.*").directlyBefore("And")).andNot(custom(n -> n.tagIndependently().posReadings().contains(Objects.requireNonNull(n.head()).posReadings().get(0)))) // release a fungus and a mutate
                       )
            ).and(typoReplacement("an"));
  }

  private static NodePattern twoDeterminers() {
    NodePattern beforePreposition = N.directlyBefore(N.withHeadRelation("case"));
    NodePattern stopChild = or(N.withHeadRelation("amod"), quotations, N.withDependent("punct", quotations),
                               capitalizedMiddle,
                               theALetter,
                               N.noSpaceBefore().directlyAfter(HYPHEN_NODE)
    );
    NodePattern possessivePronoun = N.withHeadRelation("nmod:poss").pos("PRP\\$").noLabel(".*");
    // Finds the noun det belongs to: its head through det or case, or, through dep, a noun
    // argument or an advmod under a nominal root. That noun is marked "Head".
    return N.form("an?|the")
            .andOr(N.withHead("det.*|case", N.markAs("Head")),
                   N.withHead("dep", or(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("Head"),
                                        N.withHead("advmod", ROOT.pos("NN.*").markAs("Head"))
                   )))
            .and(highlightWithTrailingSpace())
            // this (half hour) later
            // such (a series of events)
            // the chair and an adviser, the once and only time
            .andNot(N.form("the").withHead(N.withDependent("det", mistypedAndInPhraseWithThe)))
            .andNot(emphaticRepetition)
            .andNot(variableA)
            .and((det, match) -> {
              Node np = match.getMarkedNode("Head");
              // Looks at the head's dependents left to right. Past det, the scan stops at an
              // adjective, quotation, mid-sentence capital, hyphen-joined word or "the a in", so a
              // determiner inside a modifier is not paired with det.
              for (Node child : np.allDependents()) {
                if (child.isAfter(np)) break;
                if (child.isAfter(det) && stopChild.matches(child)) break;
                // A possessive pronoun clashes only when it touches det on either side: "a my
                // friend".
                if ((child.prevNode() == det || child.nextNode() == det) && possessivePronoun.matches(child)) {
                  return correctTwoDeterminers(match, det, child).withMessage(WITH_POSSESSIVE_MSG);
                }
                if (!child.hasHeadRelation("det|dep") || child.hasDependent("punct")) continue;

                // "this" clashes wherever it stands before the head. "another" clashes only when
                // it comes after det.
                if (child.hasForm("this") || (child.isAfter(det) && child.hasForm("another"))) {
                  return correctTwoDeterminers(match, det, child).withMessage("Articles can’t be combined with other determiners like '" + child.lowForm() + "'");
                }
                if (child.isAfter(det) && child.hasForm("an?|the")) {
                  // A second article is not reported before a capitalized mid-sentence word or
                  // before a preposition.
                  if (capitalizedMiddle.matches(det.nextNode())) return null;
                  if (beforePreposition.matches(child)) return null; // typically 'the <word> of'
                  return correctTwoDeterminers(match, det, child).withMessage("Two articles can’t occur together");
                }
              }
              return null;
            });
  }

  /**
   * The first correction always removes det, together with the fix of any article before it. If
   * det2 is "a"/"an", its sound is refitted as well. An alternative that removes det2 instead is
   * added unless det sits right before an adverb in a phrase without adjectives, or the pair is an
   * adjacent repetition. In a repetition both removals give the same text.
   */
  private static NodeMatch correctTwoDeterminers(NodeMatch match, Node det, Node det2) {
    NodeCorrector corrector = removeAndFixArticle(det);
    if (det2.hasForm("an?")) {
      String newDet2 = fixIndefiniteArticle(det2);
      if (newDet2 != null) {
        corrector = corrector.join(replace(det2, newDet2));
      }
    }
    match = match.withReportedNodes(det, det2).withCorrector(corrector);
    if ((!N.directlyBefore(N.pos("RB")).matches(det) || Objects.requireNonNull(det.head()).hasDependent("amod")) &&
        !isDeterminerRepetition(det, det2)) {
      match = match.withCorrector(removeAndFixArticle(det2));
      // For a one-letter det2, the report is widened to the start of the next word so the space
      // after it is included.
      if (det2.form().length() == 1 && det2.nextNode() != null) {
        match = match.withReportedRange(det2.startOffset(), det2.nextNode().startOffset(), det2.tree());
      }
    }
    return match;
  }

  private static boolean isDeterminerRepetition(Node det1, Node det2) {
    // Repetition means adjacent and identical, or both indefinite in either form: "a an" counts,
    // "the a" does not.
    return det1 == det2.prevNode() && (det1.form().equals(det2.form()) || det1.hasForm("an?") && det2.hasForm("an?")); // "to repackage the the packages"
  }

  /**
   * "best friends" becomes "the best friends" unless the superlative comes after the noun or the
   * phrase is possessive.
   */
  private static NodePattern superlative() {
    NodePattern superlative = Articles.superlative.markAs("Superlative");
    return N.pos("NN.*").andOr(N.pos("NN"), N.withDependent("cop")).noHeadRelation("compound|amod") // "most time" // best image // Lego flower model
           .noDependents("det", N.form("the"))
           .noDependents("nmod:poss|compound") // "his best advertisement", "Windows 10 key"
           .andOr(nounWithoutDeterminer.noDependents("cop", itsConfusion), // it's the best proposal; nouns can be misparsed
                  N.withDependent("det", N.form("an?")).andNot(N.withHead(N.lemma("have|want")))) // "my best answer" but "has a lesser investment"
           // "his most significant discoveries and inventions",  "his first and most famous sonata", "the strongest and the best players" but "the very first and foremost work"
           .withDependent("amod", or(superlative,
                                     N.pos("JJ").andNot(N.potentialPos("RB")).withDependent("advmod", superlative),
                                     N.withDependent("conj", N.withDependent("advmod", superlative)),
                                     N.withDependent("conj").withDependent("advmod", superlative)))
           .markAs("Noun").and(markedNodeMatches("Superlative", N.before("Noun"))) // "a cheaper best solution"
           .andNot(N.withDependent("case", N.form("of")).withHead("nmod", or(withThe, N.withDependent("nmod:poss"), N.form("lists?")))) // the strategies of the other good players, a biggest flaw of theirs
           .andNot(not(timeUnits).withDependent("nmod", N.withDependent("case", N.form("of")))) // most best images
           .andNot(N.withHead("xcomp", N.lemma("vote"))) // Most would vote optimal car
           .andNot(N.markAs("Conj").withHead("conj|list|appos", or(N.withDependent("conj|list|appos", N.after("Conj")), N.withDependent("nmod:poss", withThe)))) // "the bestest best work", the best a bad play
           .andNot(ROOT.noDependents("cop|acl:relcl")) // the best happens to be in front
           .andNot(inShortCapitalizedSentence) // For the LOVE of Music
           .message(SUPERLATIVE_MSG)
           .and(forceThe());
  }

  /**
   * "a plenty of" drops "a". A bare "a plenty" becomes "aplenty".
   */
  private static NodePattern plenty() {
    return N.inFormSequence(1, "a", "plenty").andOr(N.directlyBefore(N.form("of")).and(removeArticle()).message("'plenty of' goes without an article"),
												                     N.noDependents("nmod")
														                  .correct(replaceNodes(neighbor(-1), anchor(), "aplenty"))
														                  .message("As an adverb 'aplenty' is spelled together"));
  }

  /**
   * In "is a kind of an X" the article after "of" is removed.
   */
  private static NodePattern kindOfA() {
    return N.inFormSequence(0, "kind|sort|type", "of", "an?").reportEverythingTouched(ReportingKind.Hover)
            .withDependent("det", N.form("the|a").directlyBeforeHead())
            .withDependent("cop", N.lemma("be"))
            .correct(replace(NodePointer.neighbor(2), "")).message("If '$_ of' refers to a category, the following noun does not require an article");
  }

  static NodePattern forceThe() {
    return forceArticle("the");
  }

  /**
   * Picks a possessive determiner from the antecedent. Pronouns map through
   * pronounToPossessiveDeterminer. Plural nouns, conjoined antecedents and
   * "everyone"/"anybody"-type forms get "their". Singular nouns get "her" or "his" by gender
   * lists. Any other antecedent gives no match.
   */
  private static NodePattern forcePossessive(@NotNull NodePointer anchor) {
    NodePattern female = or(kindredRelationFemale, N.lemma("woman|girl(friend)?|dudette|lady|princess"));
    NodePattern male = or(kindredRelationMale, N.lemma("man|boy(friend)?|dude|guy|(lord|prince)(ling)?"));
    NodePattern nonGendered = or(Semantics.abstractHuman, kindredRelationNonGendered,
                                 N.lemma("artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|extremist|refugee|farmer|postman|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|rector|officer|captain|foreman|superintendent|senior|official|nurse|midwife|secretary|master|bachelor|associate|client|customer|friend|user|colleague|teammate|groupmate|citizen|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient|employee|subordinate|chief|superior|superordinate|reportee|underboss|boss|subsidiary|managee|manager|leadee|leader"));
    return custom((n, m) -> {
      Node antecedent = anchor.findNode(m);
      if (antecedent.hasPos("PRP.+")) {
        String antecedentLowForm = antecedent.lowForm();
        String possessive = pronounToPossessiveDeterminer(antecedentLowForm);
        if (possessive.isEmpty()) return null;
        return forceArticle(possessive).match(n, m);
      }
      if (antecedent.hasPos("NNS") || antecedent.hasDependent("conj") || antecedent.hasForm("(every|any|no)(one|body)")) {
        return forceArticle("their").match(n, m);
      }
      if (antecedent.hasPos("NN")) {
        if (female.matches(antecedent)) return forceArticle("her").match(n, m);
        if (male.matches(antecedent)) return forceArticle("his").match(n, m);
        // A gender-neutral human noun gets "their", "his" and "her" as three alternatives.
        if (nonGendered.matches(antecedent)) return forceArticle("their").and(forceArticle("his")).and(forceArticle("her")).match(n, m);
        return null;
      }
      return null;
    });
  }

  /**
   * Subject and object forms map to the same determiner. Any other input yields an empty string.
   */
  static String pronounToPossessiveDeterminer(String antecedentLowForm) {
    return switch (antecedentLowForm) {
      case "i", "me" -> "my";
      case "you" -> "your";
      case "he", "him" -> "his";
      case "she", "her" -> "her";
      case "it" -> "its";
      case "we", "us" -> "our";
      case "they", "them" -> "their";
      default -> "";
    };
  }

  /**
   * After a form of "be", a verb-like word that is not in nonPassive is inflected to its past
   * participle: "is employ" becomes "is employed".
   */
  private static NodePattern forcePastParticiple() {
    return N.directlyAfter(N.lemma("be")).potentialPos("VB.*").andNot(nonPassive).correct(inflect("VB.*", "VBN"));
  }

  /**
   * The article is chosen from the word at the insertion point, not from the noun, so "old car"
   * gets "an". When that sound is undecidable the pattern fails.
   */
  static NodePattern forceA() {
    return custom((np, match) -> {
      String indefinite = getIndefiniteArticle(findArticlePos(np));
      return indefinite == null ? null : forceArticle(indefinite).match(np, match);
    });
  }

  /**
   * Wraps the two-argument forceArticle. A null result means no match.
   */
  static NodePattern forceArticle(String desiredIndefinite) {
    return custom((np, match) -> {
      Pair<NodeCorrector, TextRange> result = forceArticle(desiredIndefinite, np);
      return result == null ? null : match.withCorrector(result.getFirst()).withReportedRange(result.getSecond(), np.tree());
    });
  }

  @Nullable
  static Pair<NodeCorrector, TextRange> forceArticle(String desiredIndefinite, Node np) {
    // Determiner tokens with no POS reading are skipped, so an unknown token attached as det is
    // never overwritten.
    Node det = StreamEx.of(np.findDependents("det")).findFirst(d -> !d.posReadings().isEmpty()).orElse(null);
    if (det != null && !det.lowForm().equals("such")) {
      return new Pair<>(replace(det, desiredIndefinite), withTrailingSpace(det));
    }
    Node anchor = findArticlePos(np);
    // Nothing is inserted right after non-space punctuation other than "(", right after a lone
    // quote, or at a quotation or parenthesis token.
    if (articleExcludingQuotation.matches(anchor)) return null;
    // An odd number of quote tokens between the insertion point and the noun means a quotation
    // opens in between. Inserting there would leave the article outside the quotes.
    if (anchor.nextUntil(np).filter(quotations::matches).count() % 2 == 1) return null; // don't split quotes
    if (anchor.hasForm("that")) return null; // the that
    // An unknown lowercase word that starts with the article may be the article glued to the next
    // word. For example, "anapple" with "an" desired becomes "an apple" when the tagger gives
    // "apple" a POS reading.
    if (unknownWord.matches(anchor)) {
      if (ambiguousPhraseStart.matches(anchor)) return null; // 'any {false}meteorological components'
      if (anchor.lowForm().startsWith(desiredIndefinite)) {
        String rest = anchor.lowForm().substring(desiredIndefinite.length());
        if (np.tree().treeSupport().tagToken(rest).hasPos(".*")) {
          return new Pair<>(replace(anchor, desiredIndefinite + " " + rest), anchor.textRange());
        }
      }
    }
    Node wordBefore = np.prevNode();
    // A noun whose preceding token is "a", "an", "the" or "one" already has its article slot
    // filled, so nothing is offered.
    if (wordBefore != null && wordBefore.hasForm("a|an|the|one")) return null;
    // An "and" in the article slot is treated as a mistyped article and replaced, not kept.
    if (anchor.hasForm("and")) { // 'but and the {false}Author' or 'but and a Reader'
      // For an indefinite target, the article is worked out again from the word after "and". So
      // "and apple" becomes "an apple" even when the caller asked for "a".
      if (desiredIndefinite.startsWith("a")) {
        String nextWord = anchor.neighbor(1).form();
        String nextWordIndefinite = getIndefiniteArticle(nextWord);
        if (nextWordIndefinite != null) {
          desiredIndefinite = nextWordIndefinite;
        }
      }
      return new Pair<>(replace(anchor, desiredIndefinite), withTrailingSpace(anchor));
    }
    // The report runs from the insertion point through tokens joined without a space or by a
    // hyphen, so "well-known" is highlighted as one unit.
    Node reportEnd = anchor.forward().dropWhile(withCompoundContinuation::matches).findFirst().orElseThrow();
    return new Pair<>(insertBefore(anchor, desiredIndefinite + " "), new TextRange(anchor.startOffset(), reportEnd.endOffset()));
  }

  private static final NodePattern childBeforeArticle = or(
    N.withHeadRelation("case|cc.*|cop|aux.*|advmod|obl|mark|nsubj.*").andNot(misparsedSecondCase),
    PUNCT.andNot(aposOrQuote).andNot(singleCompoundHyphen));

  /**
   * Returns the token before which an article for np belongs. It starts at the phrase start and
   * moves right past children that normally come before the article: prepositions, conjunctions,
   * copulas, auxiliaries, adverbs, obliques, markers, subjects and most punctuation. It stops at
   * the first adjective, because the article goes before adjectives.
   */
  @NotNull
  private static Node findArticlePos(Node np) {
    if (localMisplacedConj.matches(np)) { // "was offered to Brian, an emerging rehabilitation surgeon, now chief rehabilitation"
      Node head = Objects.requireNonNull(np.head());
      if (head.hasPos("JJ") && !head.hasPos("NN")) { // the adjectives in "Both short and long term" conjunction are likely incorrectly parsed
        return head;
      }
    }
    // When "so" or "as" stands right before an adjective that precedes the noun, the article goes
    // right before the noun: "so big a house".
    if (withComparativeAdj.matches(np)) {
      return np; // "less eager employee"
    }
    Node anchor = np.phraseStart();
    for (Node dependent : np.allDependents()) {
      // This relies on dependents coming in text order. The loop ends at the first dependent after
      // the noun.
      if (dependent.isAfter(np)) break;
      if (dependent.hasHeadRelation("amod")) break;
      if (dependent.hasHeadRelation("compound")) {
        Node nestedCase = dependent.findSingleDependent("case");
        // A compound with its own preposition moves the anchor past that prepositional phrase. If
        // that lands on a glued hyphen, the anchor steps back one token.
        if (nestedCase != null) { // An "in The Public"
          Node nestedAnchor = nestedCase.phraseEnd().neighbor(1);
          if (noSpaceHyphen.matches(nestedAnchor)) nestedAnchor = nestedAnchor.neighbor(-1); // a caliper in hand-held models
          anchor = nestedAnchor;
        }
        // A quote inside a compound becomes the anchor, so the article is inserted at the quote.
        Node punct = StreamEx.of(dependent.allDependents()).findFirst(aposOrQuote::matches).orElse(null);
        if (punct != null) {
          anchor = punct; // "A" comes after the quote, but "the" doesn't
        }
      }
      if (childBeforeArticle.matches(dependent)) anchor = Objects.requireNonNull(dependent.phraseEnd().nextNode()); // normally "The" comes before any attached children except "wide" in "a wide open door"
    }
    if (anchor.hasHeadRelation("case")) {
      // 'best girl in the world' shouldn't suggest an article before 'in'
      // 'It is on a chair' but they're parsed with the complex preposition
      return complexPreposition.matches(anchor) ? anchor.neighbor(2) : anchor;
    }
    // "only", "such", "quite" or "also" before the noun keeps the article after it: "such a",
    // "quite a".
    if (anchor.hasForm("only|such|quite|also") && anchor.isBefore(np)) anchor = anchor.neighbor(1);
    return anchor;
  }

  /**
   * Removes det and, when "a"/"an" stands right before it, refits that article to the word after
   * det. For example, dropping "the" from "a the apple" also turns "a" into "an". When det ends
   * the text, only the removal is made.
   */
  @NotNull
  static NodeCorrector removeAndFixArticle(Node det) {
    Node afterDet = det.nextNode();
    return NodeCorrector.replace(det, "").join(afterDet == null ? null : fixArticle(det, afterDet.form()));
  }

  /**
   * Returns null unless the token before det is "a"/"an" with a det or case relation and the word
   * after needs the other form. The comparison ignores case.
   */
  @Nullable
  static NodeCorrector fixArticle(Node det, String afterArticleWord) {
    Node beforeDet = det.prevNode();
    if (beforeDet == null || !beforeDet.hasForm("an?") || !beforeDet.hasHeadRelation("det.*|case")) return null;
    String newBefore = getIndefiniteArticle(afterArticleWord);
    if (newBefore != null && !newBefore.equalsIgnoreCase(beforeDet.form())) {
      return replace(beforeDet, newBefore);
    }
    return null;
  }
}
