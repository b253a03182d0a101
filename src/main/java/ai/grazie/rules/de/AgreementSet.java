/*
 * Checks German noun phrases in a dependency parse for agreement and case-government errors, and
 * builds inflection corrections for them. createRelaxed, or the stricter create, collects around a
 * head word its own determiner, attributive adjectives, fused preposition, relative pronouns,
 * conjuncts and the finite verbs that must agree with it. It then turns each word's tagger
 * readings into InflectedForm bundles of gender, number, case, declension and person.
 * calcPossibleCases and the constructor derive what the context allows; hasAgreementIssue and
 * hasGovernmentIssue unify the bundles against it. check then combines possibleInflections and
 * imposeFeatures into correctors and a message. The static NodePattern fields are the exception
 * and restriction lists these steps consult.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.replacementProduces;
import static ai.grazie.rules.common.CommonPatterns.reportWithPrevWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.AdjDeclination.featureSharingConj;
import static ai.grazie.rules.de.Case.possibleSubjectObjectAmbiguity;
import static ai.grazie.rules.de.Case.possiblyMisshapedSubject;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishCompoundEmbeddingToHyphenate;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.findPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.finiteVerb;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommas;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.freiTag;
import static ai.grazie.rules.de.GermanTreePatterns.grobVorstellung;
import static ai.grazie.rules.de.GermanTreePatterns.grossRolle;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.infinitive;
import static ai.grazie.rules.de.GermanTreePatterns.lemmaAfterForm;
import static ai.grazie.rules.de.GermanTreePatterns.misspelledFiniteVerb;
import static ai.grazie.rules.de.GermanTreePatterns.noPosNeutralAdj;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.positivProzess;
import static ai.grazie.rules.de.GermanTreePatterns.possiblyProperName;
import static ai.grazie.rules.de.GermanTreePatterns.uncountableNoun;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.de.SemanticRules.group;
import static ai.grazie.rules.de.SemanticRules.units;
import static ai.grazie.rules.de.WordSeparation.noun;
import static ai.grazie.rules.de.WordSeparation.withDependentsDetCaseAmod;
import static ai.grazie.rules.de.WordSeparation.zu;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Each instance describes one noun phrase: the head (main), the words that must agree with it,
 * every word's possible feature bundles, and restrictions taken from context. Instances come only
 * from createRelaxed, create or withMain, and every later check reads the node2Features map filled
 * there.
 */
@SuppressWarnings("CanBeFinal")
class AgreementSet {
  /**
   * Matches "was für"-type phrases: the head has a für/fuer case marker, with "was" directly
   * before it or elsewhere in the construction before it. nonMain includes it, so such heads never
   * start an agreement check; it is package-visible for other rules.
   */
  static final NodePattern wasFuer = NodePattern.N
    .withDependent("case", NodePattern.N.form("f(ue|ü)r").markAs("Fuer"))
    .andOr(
      markedNodeMatches("Fuer", N.directlyAfter(N.form("was"))),
      N.withDependent("cop").withDependent(".*", N.before("Fuer").form("was")),
      N.withHead("obl", N.withDependent(".*", N.before("Fuer").form("was"))),
      N.withHead("nmod", N.before("Fuer").form("was").withDependent("cop"))
    );

  /**
   * Matches "ohne ... zu", where ohne introduces an infinitive clause rather than a noun phrase;
   * it is a nonMain member, so the noun-like head is not checked.
   */
  private static final NodePattern ohneZu = N.withDependent("case", N.form("ohne")).andOr(
    N.withHead("obl", or(N.withDependent("mark", N.form("zu")), N.pos("VER:EIZ.*"))),
    N.withDependent("mark", N.afterHead().form("zu"))
  );

  /**
   * Matches singular nominative title nouns (…präsident, …könig, …abgeordnete and similar) that
   * may stand without article or ending: bare, before a PERSON-labelled appos/flat, or after
   * trotz/laut/inklusive. nonMain includes it, so a missing ending there is not reported.
   */
  private static final NodePattern allowedUninflectedNoun = N.potentialPos("SUB:NOM:SIN.*").andOr(
    N.form(".*(präsident|senator|fürst|professor|kosmonaut|könig)").andOr(
      N.noDependents("amod|det.*"),
      N.withDependent("appos|flat", N.label("PERSON"))
    ),
    or(
      N.form(".*abgeordnete"),
      N.withDependent("appos|flat", N.label("PERSON")),
      N.withDependent("case", N.directlyBeforeHead()).directlyAfter(N.form("trotz|laut|inklusive"))
    ).noDependents("amod|det.*")
  );

  /**
   * Matches conjuncts whose attachment in the parse is doubtful. calcPossibleCases then does not
   * inherit the head's case, and hasAnyCompatibleWord treats every candidate inflection as
   * possible, so suggestions are not cut down by a case guess that may rest on a wrong attachment.
   */
  private static final NodePattern conjAttachmentAmbiguity = N.withHeadRelation("conj").andOr(
    N.withHead(N.withHeadRelation("nmod")).noDependents("case").andNot(
      N.withDependent("cc").noDependents("det.*").withPrevSibling(N.withHeadRelation("conj"))
    ),
    N.withHead(N.withHeadRelation("conj")),
    N.withPrevSibling(N.withHeadRelation("nmod").withDependent("conj")),
    N.withDependent("cc", N.form("aber")).withHead("conj", N.withDependent("case")),
    N.withHead(N.onlyPos("PRO:PER.*NEU")).pos("SUB.*")
  );

  /**
   * Objects, indirect objects and obliques; the shared shape for misparsedClauseEllipsis.
   */
  private static final NodePattern verbalArg = N.withHeadRelation("i?obj|obl");
  /**
   * Matches a noun conjunct under a verbal argument that looks like an elided clause (a
   * case-marked sibling conjunct, a case-marked nmod, or its own determined object). These are
   * listed in nonMain because their head is not a real noun-phrase head.
   */
  private static final NodePattern misparsedClauseEllipsis = N.withHead("conj", verbalArg.withHead(N.markAs("Verb"))).andOr(
    N.withNextSibling(N.withHeadRelation("conj").withDependent("case")),
    N.withDependent("nmod", N.afterHead().withDependent("case")).andOr(
      markedNodeMatches("Verb", N.withPrevSibling(verbalArg)),
      N.withDependent("cc").withHead(N.withPrevSibling(verbalArg))
    ),
    N.withDependent("i?obj", N.afterHead().withDependent("det"))
  );

  /**
   * Pronouns with a case tag. numeral excludes these, so a declined pronoun in nummod position
   * still joins the agreement set.
   */
  private static final NodePattern inflectablePronoun = N.pos("PRO.*(NOM|GEN|AKK|DAT).*");
  /**
   * An adjective or pronoun whose next sibling is a conjunct with its own amod or determiner, i.e.
   * a modifier whose noun is elided; listed in nonMain.
   */
  private static final NodePattern modifierEllipsis = N.pos("ADJ.*|PRO.*").withNextSibling(N.withHeadRelation("conj").withDependent("amod|det.*"));

  /**
   * A word written directly before a hyphen, marking the first half of a hyphenated compound,
   * unless that hyphen precedes a misparsed flat head. nonMain, nonAdj and fixablePredicativeAdj
   * all exclude it, because such halves carry no ending.
   */
  private static final NodePattern beforeHyphen = N.noSpaceAfter().directlyBefore(HYPHEN_NODE.andNot(N.directlyBefore(Case.misparsedFlatHead)));
  /**
   * Abbreviated titles Dr/Prof, with or without the dot. foreignEmbedding and the numeric-appos
   * rule in nonMain skip them, so a title does not make its head exempt.
   */
  private static final NodePattern abbreviationVocative = N.form("(Dr|Prof)\\.?");
  /**
   * A number-modified word with bis/statt as case marker that hangs as nmod under a number, a ZAL
   * word or "ein"; createRelaxed gives up on it entirely.
   */
  private static final NodePattern misparsedCaseCombination =
    N.afterHead().withDependent("case", N.form("bis|statt")).withDependent("nummod").withHead(
      "nmod", or(withNumberLikeForm, N.pos("ZAL"), N.lemma("ein"))
    );

  /**
   * Heads inside English or other foreign material: an English appos or compound, a quoted English
   * word, a word after "the", and a few fixed words. German agreement does not apply to them, so
   * they are nonMain members.
   */
  private static final NodePattern foreignEmbedding = or(
    or(
      N.withDependent("appos|compound", englishWord.andNot(abbreviationVocative).afterHead()),
      N.withDependent("punct", anyQuotation.beforeHead())
       .withDependent("punct", anyQuotation.afterHead()),
      N.inFormSequence(1, "the", ".*")
    ).and(englishWord),
    N.onlyPos("ADJ.*").directlyBefore(N.noPos()),
    N.form("Agent|Kinds"),
    N.form("Produkt").withDependent("appos", englishWord),
    N.form("Template").directlyAfter(HYPHEN_NODE)
  );

  /**
   * Singular heads whose number modifier does not force plural; calcNumberRestriction returns
   * null, leaving number open.
   */
  private static final NodePattern sgWithNummodAllowed = or(N.form("Ferrari"), N.form("Mann").withDependent("nummod", N.form("\\d+")));
  /**
   * Accusative-tagged time nouns with a determiner and no preposition that are not subject or
   * possessive nmod of the root (directly or through conjunction), i.e. adverbial time phrases;
   * calcPossibleCases restricts them to AKK.
   */
  private static final NodePattern timeUnit = SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case")
    .withDependent("det").and(possiblyConj(N.withHead(ROOT).noHeadRelation("nsubj.*|nmod(:poss)?")));
  /**
   * Greeting formulas: an adjective such as lieb/herzlich/freundlich right before a grüß… word,
   * with no preposition. They force AKK via accusativePhrase, exempt their advmod dependents from
   * nonAdj, and fromNode drops their INF readings.
   */
  private static final NodePattern gruesse = N.inFormSequence(1, "(lieb|viel|schön|best|herzlich|freundlich).*", "grüß.*").noDependents("case");
  /**
   * Accusative-governing idioms whose preposition would otherwise suggest another case, e.g.
   * "unter den Teppich kehren", "auf den Geist gehen", "in … integrieren" without stative sein or
   * a modal passive. calcPossibleCases skips the preposition's own case set for them and forces
   * AKK through accusativePhrase.
   */
  private static final NodePattern prepAccusativePhrase = or(
    N.lemma("Teppich").withDependent("case", N.form("unter")).withHead("obl", N.lemma("kehren")),
    N.lemma("Geist|Wecker|Senkel|Zeiger").withDependent("case", N.form("auf")).withHead("obl", N.lemma("gehen")),
    WordSeparation.noun.markAs("Noun").withDependent("case", N.form("in")).withHead("obl", N.lemma("integrieren")
                  .noDependents("cop|aux:pass", N.lemma("sein"))
                  .noDependents("obl", not(N.alreadyMarkedAs("Noun")))
                  .andNot(N.withDependent("aux:pass").withDependent("aux", N.pos("VER:MOD.*")))
    ).andNot(N.inFormSequence(2, "in", "der", "Regel"))
  );
  /**
   * Formulaic singular accusatives: greetings and thanks without copula, Bescheid as object of
   * sagen, and a determined and modified "mal" used as object. They are in both accusativePhrase
   * and lexicallySingular.
   */
  private static final NodePattern sgAccPhrase = or(
    or(
      N.inFormSequence(1, "herzlich.*", "glückwunsch"),
      N.inFormSequence(1, "(viel|herzlich).*", "dank(en?)?"),
      N.inFormSequence(1, "(gut|schön).*", "((feier)?tag|morgen|abend|nacht|rutsch|wochenend)(en?)?")
    ).noDependents("cop"),
    N.lemma("Bescheid").withHead("obj", N.lemma("sagen")),
    N.form("mal").withHeadRelation("ob[lj]").withDependent("det").withDependent("a(dv)?mod").noDependents("case").withOnlyDependents(N.beforeHead())
  );
  /**
   * Plural time units with an all/jed determiner and a number directly before them ("alle 3
   * Tage"); forced to AKK and excluded from possibleGenitiveDependent.
   */
  static final NodePattern alleXtimeUnit = SemanticRules.timeUnit.pos(".*PLU.*").withDependent("det", N.lemma("all|jed")).withDependent("nummod", N.directlyBeforeHead());

  /**
   * Union of the phrases calcPossibleCases forces to AKK; possibleInflections also keeps the
   * context cases for them instead of falling back to NOM.
   */
  static final NodePattern accusativePhrase = or(sgAccPhrase, gruesse, prepAccusativePhrase, alleXtimeUnit);
  /**
   * "aus dem Vollen": forced to DAT, counted as singular and, via masculineAmbiguous, as
   * masculine.
   */
  static final NodePattern ausDemVollen = N.form("Vollen").withDependent("case", N.form("aus")).withDependent("det", N.directlyBeforeHead());
  /**
   * Dative idioms: "in manchen/vielen Fällen", "aus dem Vollen", "in einem" plus time unit. They
   * override the preposition's case set, force DAT, and as a subject disable the verb check in
   * noVerbAgreementCheck.
   */
  static final NodePattern dativePhrase = or(
    N.form("Fällen?").withDependent("case", N.form("in")).withDependent("det|amod", N.lemma("manch|viel|solch|dies|meist")),
    ausDemVollen,
    SemanticRules.timeUnit.withDependent("case", N.form("in")).withDependent("det", N.lemma("ein").directlyBeforeHead())
  );

  /**
   * Tag with gut/schön/ganz/schlecht; fromNode drops its NEU readings so only the masculine noun
   * is considered.
   */
  private static final NodePattern tagAsDay = N.lemma("Tag").withDependent("amod", N.lemma("gut|schön|ganz|schlecht"));
  /**
   * viel/wenig with an ending; imposeFeatures cuts it back to the bare form when the main noun is
   * uncountable.
   */
  private static final NodePattern possibleMisparsedAdverb = N.form("(viel|wenig).+");
  /**
   * A head with a jeder determiner and no number; calcNumberRestriction returns SIN.
   */
  private static final NodePattern singularOnlyDependent = N.withDependent("det", N.lemma("jeder")).noDependents("nummod");
  /**
   * An article-less object noun after a sibling subject tagged as a nominative definite article,
   * where that "article" is likely a relative pronoun; listed in nonMain.
   */
  private static final NodePattern possibleMisparsedDetAsRelativeSubj =
    N.pos("SUB.*").withHeadRelation("obj").noDependents("det")
     .withPrevSibling(N.withHeadRelation("nsubj.*").pos("ART:DEF:NOM.*"));

  /**
   * Expletive or demonstrative subjects (es, dies, das, welches) of a copula, sein or werden, and
   * "es" with geben. These subjects do not set the verb's number.
   */
  private static final NodePattern expletiveSubj =
    or(N.form("es|dies|das|welches").withHead(or(N.withDependent("cop"), N.lemma("sein|werden"))), N.form("es").withHead(N.lemma("geben")));
  /**
   * Subjects whose form or parse makes verb agreement unreliable: misshaped subjects under an iobj
   * head, accusative subjects after sentence-initial imperatives, participle heads with only an
   * accusative subject, time nouns with nominative nmods, case-marked words, genitive pronouns,
   * plural PERSON names. createRelaxed then does not add their verb.
   */
  static final NodePattern possiblyIncorrectSubj = or(
    N.markAs("Nsubj").withHead("nsubj.*", or(
      N.withDependent("iobj", possiblyMisshapedSubject),
      N.pos("VER:IMP.*").andOr(firstToken, N.directlyAfter(PUNCT)).withDependent("nsubj", N.pos(".*:AKK.*").afterHead()).noDependents("aux|cop"),
      N.withOnlyDependents(or(N.alreadyMarkedAs("Nsubj").onlyPos("SUB:AKK:.*"), PUNCT)).pos("VER:PA2.*")
    )),
    SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case").withDependent("det").withDependent("nmod", N.withDependent("case").andOr(
      N.pos(".*NOM.*"),
      N.withDependent("flat|appos")
    )),
    N.withDependent("appos", N.pos("ART.*")),
    N.withDependent("case"),
    N.onlyPos("PRO:(DEM|PER):GEN.*"),
    capitalized.label("PERSON").pos("SUB.*PLU.*")
  );
  /**
   * Pronouns tagged both singular and plural, except jed; calcNumberRestriction leaves number open
   * for them.
   */
  private static final NodePattern ambiguousNumberPronoun = N.onlyPos("PRO:.*").pos(".*SIN.*").pos(".*PLU.*").noLemma("jed");

  /**
   * Copula predicates where the copula agrees with the predicate, not the subject: expletive or
   * personal-pronoun subject, or a NOG noun, with a non-plural copula and no case/appos/aux/conj.
   * For such a non-subject head createRelaxed adds the copula to verbs; sgByDependentCop excludes
   * these heads.
   */
  private static final NodePattern verbAgreementWithObjAfterCopula = N.pos("SUB.*").withDependent("cop", N.noPos(".*PLU.*")).andOr(
    N.withDependent("nsubj|expl", or(expletiveSubj, N.form("er|sie|es"))),
    N.pos(".*NOG")
  ).noDependents("amod", N.withDependent("advmod", N.form("voll"))).noDependents("case|appos|aux|conj");

  /**
   * Direct address: the vocative relation, or a name, Dame, Frau or Herr with a lieb…/geehrt…
   * adjective. calcPossibleCases forces NOM, and nonMain's proper-name rule does not exclude these
   * heads.
   */
  static final NodePattern vocative = or(
    N.withHeadRelation("vocative"),
    or(
      N.pos("EIG:.*"),
      N.withDependent("flat.*", N.pos("EIG.*")),
      N.form("Damen?|(Frau|Herr)(en)?")
    ).withDependent("amod", N.form("(lieb|geehrt).*"))
  );
  /**
   * "Damen und Herren" in either attachment direction, with loose spelling of Herren. It forces
   * NOM and PLU, and hasAnyCompatibleWord accepts every candidate.
   */
  static final NodePattern pluralVocative = or(
    N.form("Hee?rr?e?n?").withHead("conj", N.form("Damen?")),
    N.form("Damen?").withDependent("conj", N.form("Hee?rr?e?n?"))
  );

  /**
   * Predicate nouns, names or predicative adjectives: they have a subject or expl and either a
   * copula or a clausal head relation without verb tags or auxiliary.
   */
  static final NodePattern copulaHead = N.pos("(SUB|EIG|ADJ:PRD).*")
    .withDependent("nsubj(:pass)?|expl")
    .andOr(
      N.withDependent("cop"),
      N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noPos("VER.*").noDependents("aux(:pass)?")
    );

  /**
   * Copula predicates usable in genitive ("der Meinung sein", "guter Laune sein") with a
   * determiner or adjective; kept out of nomCopulaArgument so they are not forced into NOM.
   */
  private static final NodePattern possibleGenitiveCopula =
    copulaHead.form("Meinung|Ansicht|Auffassung|Überzeugung|Hoffnung|Glaubens|Mute?s|Laune|Abstammung|Ursprunge?s|Blute?s|Dauer|Datums|Alters|Teufels|Herrn|Schlage?s|Amte?s")
              .withDependent("det.*|amod");

  /**
   * Non-adjectival copula predicates that must be nominative, minus the genitive idioms and
   * "voll"-adjective phrases without determiner.
   */
  private static final NodePattern nomCopulaArgument =
    copulaHead.noPos("ADJ:PRD.*").andNot(possibleGenitiveCopula).andNot(N.withDependent("amod", N.withDependent("advmod", N.form("voll"))).noDependents("det"));
  /**
   * Heads with an article determiner; fromNode uses it to keep only declension-marked readings of
   * substantivized adjectives.
   */
  private static final NodePattern withArticle = N.withDependent("det", N.pos("ART.*"));
  /**
   * Person-denoting substantivized adjectives (…angestellte, …studierende and similar) as argument
   * or nmod; fromNode keeps only their MAS/FEM readings.
   */
  private static final NodePattern animateSubstantivizedAdj =
    N.form("(abgeordnet|angestellt|auszubildend|jugendlich|lernend|obdachlos|prostituiert|studierend|verbündet|verdächtig|verrückt|verurteilt|überlebend)e[nrm]?")
      .withHeadRelation("nsubj(:pass)?|ob[lj]|iobj|nmod");
  /**
   * Substantivized adjectives by tag (not also a gendered noun) or by form, unless the lowercased
   * form reads as a pronoun. InflectedForm.inflect treats them like adjectives, fromNode filters
   * their readings, and nonMain drops those with an amod and no determiner.
   */
  static final NodePattern substantivizedAdj = or(
    N.pos("SUB:.*ADJ").noPos("SUB.*(MAS|FEM|NEU|INF)").noForm("idealen?"),
    N.form("(wievielt|.+intolerant).+").withDependent("det|case"),
    animateSubstantivizedAdj
  ).andNot(lowercasedHasPos("PRO:.*"));

  /**
   * "einem paar" where paar is det or nmod of a noun that is not a paired item such as shoes or
   * eyes. fromNode gives paar NEU SIN NOM/AKK readings and calcPossibleCases forces AKK.
   */
  private static final NodePattern einPaarAkk = N.formCaseSensitive("paar").directlyAfter(N.form("einem"))
    .withHead("det|nmod", N.noLemma("(.*)(schuh|socke|strumpf|stiefel|sandale|hose|auge|ohr|hand|faust|fäustling|fuß|brust|ohrring|handschelle)"));

  /**
   * Body-part lemmas; a bare one as object of vorbeugen is not forced to dative.
   */
  private static final NodePattern bodyParts = N.lemma(
    "Kopf|Gesicht|Rumpf|(Ober)?körper|Nacken|Hals|Brust|Hand(gelenk)?|Arm|Rücken|Schulter|Knie|Hüfte|(Vorder|Hinter)?Bein|Auge|Ohr|Nase|Mund|Finger|Zeh|Bauch|Fu(ß|ss)|Wirbelsäule|Ellbogen|(Ober|Unter)schenkel"
  );
  /**
   * Objects of vorbeugen are dative, except bare body parts.
   */
  private static final NodePattern vorbeugenDat = noun.withHead("obj", N.lemma("vorbeugen")).andNot(bodyParts.noDependents("amod"));
  /**
   * A noun with a number directly before it; building block of the hyphenated three-word compound
   * patterns.
   */
  private static final NodePattern nounWithNummodBeforeHead = noun.withDependent("nummod", N.directlyBeforeHead());
  /**
   * A word directly before a noun conj/nmod of the node marked Head, i.e. the middle of such a
   * compound.
   */
  private static final NodePattern beforeCompoundEnd = N.directlyBefore(noun.withHead("conj|nmod", N.alreadyMarkedAs("Head")));

  /**
   * Three-word hyphenated compounds with a number that the parser split into conj or nmod pairs;
   * listed in nonMain.
   */
  private static final NodePattern pairedHyphenatedThreeWordCompound = nounWithNummodBeforeHead.andOr(
    withDependentsDetCaseAmod.andOr(
      N.markAs("Head").withDependent("conj", nounWithNummodBeforeHead.and(beforeCompoundEnd)),
      N.withDependent("conj", or(
        nounWithNummodBeforeHead.withDependent("flat", N.directlyAfterHead()),
        noun.markAs("Head").withDependent("nmod", nounWithNummodBeforeHead.and(beforeCompoundEnd))
      ))
    ),
    noun.withHead("conj", nounWithNummodBeforeHead.markAs("Head")).and(beforeCompoundEnd)
  );
  /**
   * The same kind of compound as a compound dependent right before its noun head; listed in
   * nonMain.
   */
  private static final NodePattern singleHyphenatedThreeWordCompound =
    nounWithNummodBeforeHead.and(withDependentsDetCaseAmod).withHead("compound", noun).directlyBeforeHead();

  /**
   * Heads that never get an agreement set: create and withMain return null, and createRelaxed does
   * not move a misparsed flat head to a parent matching it. The alternatives cover ellipsis,
   * foreign material, compounds, fixed phrases, tag gaps of single words, quotations, named
   * entities and parse shapes whose features are unreliable. A new exception usually goes here as
   * one more or() branch.
   */
  private static final NodePattern nonMain = or(
    misparsedClauseEllipsis,
    modifierEllipsis,
    foreignEmbedding,
    singleHyphenatedThreeWordCompound,
    pairedHyphenatedThreeWordCompound,
    N.inFormSequence(0, "Bitte|Danke", "schön").and(withDependentsDetCaseAmod),
    N.not(Case.hasMisparsedFlatHeadDependent).withOnlyDependents(or(N.withHeadRelation("case|cc|det"), N.afterHead())).formCaseSensitive(".*\\p{Ll}\\p{Lu}.*"),
    N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHead("case|aux.*|expl", N)).and(touchHierarchy),
    beforeHyphen,
    N.directlyBefore(N.form("\\|")),
    units.potentialPos("SUB:NOM:SIN:.*"),
    N.markAs("Word").withDependent("case", N.markAs("Case").directlyAfter(N.sameWordAs("Word").noDependents()))
      .noDependents(not(N.alreadyMarkedAs("Case"))),
    N.withDependent("case", N.form("mit")
                            .withNextSibling(N.withHeadRelation("det.*")
                                             .withNextSibling(N.pos(".*SUP.*")))),
    N.inFormSequence(1, "kein", ".*ball").withHead(N.lemma("spielen")),
    N.inFormSequence(2, "zum", "goldenen", "hirschen"),
    N.inFormSequence(0, "Heroic|Héroïc", "-", "Albums"),
    N.inFormSequence(2, "die|der", "deutschen?", "leasing"),
    N.inFormSequence(2, "die", "deutsche", "wohnen"),
    N.inFormSequence(2, "de", "morgansch.*", "gesetz(en?)?|regeln?"),
    N.inFormSequence(1, "(ei|['`´’])?n", "paar"),
    N.inFormSequence(1, "so|immer", "weiter"),
    N.inFormSequence(2, "in", "beider", ".*").pos("SUB.*PLU.*"),
    N.inFormSequence(1, "von", "Rechts|wegen"),
    N.inFormSequence(0, "Wer", "wird", "Million(ae|ä)r"),
    N.inFormSequence(0, "(Ae|Ä)rzte", "ohne", "Grenzen"),
    N.inFormSequence(1, "aller", "Anfang"),
    N.inFormSequence(2, "bei", "die", "Fische"),
    N.inFormSequence(0, "Art", "Nouveau"),
    N.inFormSequence(2, "\\d+", "-", "Fach(e.?)?"),
    N.inFormSequence(2, "wegen", "viel", ".*"),
    N.inFormSequence(2, "in", "mehrerer", "Hinsicht"),
    N.inFormSequence(2, "in", "aller", "Munde"),
    N.inFormSequence(2, "Code", "-", "Insight"),
    N.inFormSequence(0, "benzin", "und", "diesel.*"),
    N.withPhraseStart(N.directlyAfter(N.withHeadRelation("nummod").withDependent("case"))),
    N.form(".*aufgaben").noPos(".*(NOM|AKK):PLU.*"),
    N.formCaseSensitive("Nichts"),
    N.form("herze"),
    N.form("[234]D"),
    N.withHeadRelation("obj").withPrevSibling(zu.withHeadRelation("mark")),
    N.form("Email").noPos(".*FEM.*"),
    N.form("Demo").noPos(".*NEU.*"),
    N.form("Copilot").onlyPos(".*NOM.*"),
    N.form("(Recht|Senior|Grad)s").noPos("SUB:.*:PLU:.*"),
    N.form("Kugeln").noPos("SUB:(NOM|AKK):PLU:FEM").message("Kugeln without Nom/Akk plural morphology"),
    N.lemma("API").noPos(".*NEU.*"),
    N.form("Graph").noPos(".*AKK:SIN:MAS.*"),
    N.form("Silvester").onlyPos(".*MAS.*"),
    N.form("Top|Lauer"),
    N.form("Anspiel(en?)?|Ungarn?|.+namen?"),
    N.form("beide[rmns]?").withDependent("det", N.lemma("all")),
    N.form("Variablen").message("Variablen"),
    N.form("(.*)gebaren|unwesen").onlyPos(".*SIN.*"),
    N.form("leasing").withDependent("amod", N.form("deutsche")),
    N.form("wetter").withDependent("amod", N.lemma("schlagend|böse|giftig|frisch")),
    N.inFormSequence(0, "films?", "noirs?"),
    N.lemma("ad.*|marketing|web.*|design.*|app.*|ticket.*|layout.*|media.*|consult.*|blockchain.*|homepage.*|rock.*|metal.*|coach.*").withDependent("amod", N.form("mobile|responsive|progressive|native|agile")),
    N.withDependent("aux(:pass)?").noDependents("cop"),
    N.withDependent("flat", not(Case.misparsedFlatHead).noLabel("PERSON")).andOr(N.noDependents("conj"), englishWord),
    N.withDependent("flat|dep", N.noPos()),
    N.withDependent("case", N.form("mit").markAs("Mit")).inPhrase(N.lemma("helfen").before("Mit")),
    N.withDependent("det", N.withDependent("conj")).andNot(N.withDependent("case").withDependent("det", N.noLemma("(irgend)?ein").noDependents("conj", N.lemma("derselbe|mehrer|andere")))),
    N.withDependent("nummod", N.withDependent("conj")),
    N.withDependent("nummod", N.withDependent("advmod", N.pos("PRP.*"))),
    N.withPhraseStart(N.withHeadRelation("nummod").form("1")).withDependent("amod"),
    possiblySkipDown("det|nummod|amod", beforeSlashOrParenth),
    N.directlyAfter(slash),
    N.directlyBefore(colon.noSpaceAfter()),
    N.pos("ADJ:PRD:KOM").directlyAfter(N.form("oder")),
    N.onlyPos("PRO:POS:.*"),
    N.pos("ART:IND.*"),
    N.pos(".*ABK.*"),
    capitalized.directlyAfter(N.form("das")).noPos("SUB:.*:SIN:NEU.*").andOr(
      lowercasedHasPos("VER.*INF.*"),
      N.form(".*[elr]n")
    ),
    N.noDependents("det.*").withPhraseStart(N.directlyAfter(N.form("all(e.?)?"))),
    possiblyProperName.andNot(vocative).andNot(N.label("PERSON").withOnlyDependents(N.withHeadRelation("conj|cc"))),
    allowedUninflectedNoun,
    N.pos("SUB.*ADJ").withDependent("det", N.lemma("alle")),
    N.withDependent("case").beforeHead().withHead("nmod", N.beforeHead().withHead("amod", N.pos("SUB.*"))),
    N.withDependent("case", or(
      N.withDependent("conj|case"),
      N.inFormSequence(2, "so", "was", "von"),
      N.inFormSequence(0, "bis", "zu"),
      N.inFormSequence(1, "es|das", "zu").withNeighbor(-1, N.withHead("obj", N.lemma("lassen"))),
      N.inFormSequence(2, "an", ".+er", "statt"),
      N.inFormSequence(0, "mit", ".*", ".*ste"),
      N.form("zu").directlyBefore(N.pos("ADJ:GEN.*SOL"))
    )),
    wasFuer,
    ohneZu,
    substantivizedAdj.withDependent("amod").noDependents("det"),
    N.form(".*igen").and(node -> node.tree().treeSupport().tagToken(node.lowForm()).hasPos("ADJ.*")),
    N.withDependent("appos", or(withNumberLikeForm, N.withDependent("flat")).andNot(abbreviationVocative)),
    N.withDependent("appos", N.markAs("Appos")).withDependent("conj", N.before("Appos")),
    possibleMisparsedDetAsRelativeSubj,
    N.withDependent("amod", N.pos("SUB.*").noPos("(ADJ|PA).*").andNot(englishCompoundEmbeddingToHyphenate).noForm("riesen").andNot(lowercasedHasPos("(ADJ|PA).*"))),
    N.withHeadRelation("compound").withDependent("det"),
    N.withHeadRelation("dep").withDependent("nummod"),
    N.withDependent("amod", N.form("Personalverantwortlichen?")),
    capitalizedMiddle.and(lowercasedHasPos("PRO.*")).withDependent("compound"),
    N.withHeadRelation("obj").directlyBefore(N.withHeadRelation("obj")),
    N.withHeadRelation("nmod").markAs("Nmod").withNextSibling(N.withHeadRelation("nmod").directlyAfter("Nmod")),
    N.withHeadRelation("iobj").withPhraseStart(
      N.withHeadRelation("det").form("des").directlyAfter(N.pos("SUB.*"))
    ),
    N.withHead("nsubj.*", N.withDependent("csubj.*")),
    possiblySkipDown("conj", N.withDependent("cc", N.form("\\+"))),
    severalDependents("det").noDependents("det", or(
      N.inFormSequence(1, "ein", "paar"),
      N.lemma("beid"),
      N.inFormSequence(0, "ein(e[mnsr]?)?", "ander(e[mnsr]?)?"),
      N.inFormSequence(0, "diese[mnsr]?", "eine[mnsr]?")
    )),
    N.withDependent("det(:poss)?", not(capitalized).noPos().noForm("paar").markAs("Det")).noDependents("det(:poss)?", not(N.alreadyMarkedAs("Det"))),
    N.withDependent("det(:poss)?|amod|case", N.form("\\p{L}+[^\\p{L}]+\\p{L}+").andNot(N.directlyBefore(PUNCT.directlyAfterHead()))),
    N.withDependent("det", N.form("das").directlyAfter(
      N.withHeadRelation("aux|aux:pass|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noPos("SUB.*")
       .noDependents("mark", N.form("zu"))
       .andOr(
         N.noPos(".*IMP.*"),
         firstInPhraseAfterCommasOrConj
       )
       .and(skipUp("aux(:pass)?", N.noDependents("dep|expl|[cn]subj(:pass)?")).andNot(N.withHead("conj", N.withDependent("expl|[cn]subj(:pass)?"))))
    )),
    N.label(".*").andOr(
      N.withDependent("det", capitalizedMiddle.directlyAfter(letterWord).and(lowercasedHasPos("ART:DEF.*"))),
      N.withDependent("det", N.markAs("Det")).withDependent("punct", anyQuotation.after("Det"))
    ),
    SemanticRules.personalToPersoenlich,
    headInQuotes.andOr(
      ROOT,
      N.noDependents(not(insideQuotes)).noDependents("det(:poss)?"),
      N.onlyPos(".*PA[12].*").noPos(".*PRD.*").withDependent("amod"),
      or(capitalized.noPos(), N.onlyPos("SUB.*"))
        .withOnlyDependents(or(PUNCT, not(insideQuotes).withHeadRelation("det(:poss)?|cc")))
    ),
    N.markAs("Labelled").pos("(SUB|EIG).*").label(".+").noDependents(N.beforeHead()).directlyAfter(N.label(".+")).andNot(N.directlyAfterHead()).andNot(N.withPrevSibling(N.directlyBefore("Labelled")))
      .and(node -> node.nerLabels().findFirst().equals(node.neighbor(-1).nerLabels().findFirst())),
    N.onlyPos("ADJ:PRD:GRU").withDependent("det"),
    firstInPhraseAfterCommasOrConj.form("we[nm]").withHead(N.withHeadRelation(
      "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"
    ))
  );

  /**
   * Adjectives after the head inside "sowohl … als", or under alles/vieles/manches; createRelaxed
   * drops them from adjectives.
   */
  private static final NodePattern ambiguousAdj = N.afterHead().andOr(
    N.withDependent("cc", N.form("sowohl")).withDependent("conj"),
    N.withHead("amod", N.form("alles|vieles|manches"))
  );
  /**
   * Dependents that only look like attributive adjectives: noun-only conjuncts, -e forms under a
   * singular head with a bare conjunct, words with their own determiner, and genitive words after
   * a noun; dropped from adjectives.
   */
  private static final NodePattern misparsedConjAdj = or(
    N.withHeadRelation("conj").onlyPos("SUB.*"),
    N.form(".+e").noForm("viele").withHead(
      "amod",
      N.noDependents("det(:poss)?").onlyPos(".*SIN.*").withDependent("conj", closestDepToHead.noDependents("amod|det(:poss)?|case|compound"))
    ),
    N.withDependent("det(:poss)?"),
    N.directlyAfter(N.onlyPos("SUB.*").markAs("Head"))
      .pos(".*GEN.*")
      .withHead(N.inPhrase(N.alreadyMarkedAs("Head")))
      .withDependent("conj", N.withDependent("cc"))
  );
  /**
   * Number modifiers other than declined pronouns; they are dropped from adjectives because digits
   * and cardinals do not inflect.
   */
  private static final NodePattern numeral = N.withHeadRelation("nummod").andNot(inflectablePronoun);
  /**
   * Singular indefinite pronouns in -en used as amod, or as article under a MAS/NEU head with a
   * fused preposition. fromNode gives them no features when the phrase declension is DEF or IND,
   * so they neither vote nor get corrected.
   */
  private static final NodePattern singularAdjPronounInEn =
    N.pos("PRO:IND:.*:SIN.*").andOr(N.withHeadRelation("amod"), N.pos("ART:.*").withHeadRelation("det").withHead(N.onlyPos(".*(MAS|NEU).*").withDependent("case", anyFusedPreposition)))
     .form(".*en");
  /**
   * An adverb placed between a definite or demonstrative determiner and a gendered noun; two
   * nonAdj rules spare it.
   */
  private static final NodePattern betweenDetAndNoun = N.withHead("advmod", N.onlyPos("SUB.*(MAS|FEM|NEU)"))
    .directlyBeforeHead().withPrevSibling(N.withHeadRelation("det").pos(".*(DEF|DEM).*"));
  /**
   * Words barred both as adjectives (createRelaxed's filter) and as heads (create). It covers
   * amods under heads whose first amod ends in -em, advmods that are not misparsed amods, words
   * that do not inflect, fixed idioms, verbs, prepositions, superlatives with "am", hyphen halves,
   * and adjectives carrying their own det, cop or zu.
   */
  private static final NodePattern nonAdj = or(
    N.withHead("amod", severalDependents("amod").noDependents("det").withDependent("amod", N.form(".*em").markAs("FirstAmod")).noDependents("amod", N.before("FirstAmod"))),
    N.withHeadRelation("a(dv)?mod").withDependent("punct", colon.directlyAfterHead()),
    N.withHead("advmod", N.onlyPos(".*INF|VER.*")),
    N.withHead("amod", N.onlyPos("(PRO|ART).*").noForm("man")),
    lowercasedHasPos("ADV.*").onlyPos("SUB.*").withHeadRelation("advmod"),
    N.withHeadRelation("advmod").markAs("MisparsedAmod")
      .andNot(N.withPrevSibling(N.withHeadRelation("nmod").pos("PRO:.*")))
      .andNot(betweenDetAndNoun)
      .andNot(N.withHead(N.pos("SUB.*").noDependents(not(N.alreadyMarkedAs("MisparsedAmod")))))
      .andNot(N.withHead(gruesse)),
    N.form("gleich|einzig|kistenweise|weniger|erst|(ex|in)klusive").andNot(betweenDetAndNoun),
    N.form("besser|lieber").withHead("amod", N.noDependents("det(:poss)?").withDependent("nmod", N.withDependent("case", N.form("als")))),
    N.form("viele").withPrevSibling(or(
      N.withHeadRelation("det"),
      anyFusedPreposition.withHeadRelation("case")
    )).onlyPos(".*:B/S"),
    N.form("später").andNot(N.withPrevSibling(N.withHeadRelation("det|case"))),
    N.inFormSequence(0, "halb|viertel", "eins|zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf"),
    N.inFormSequence(0, "geistig|psychisch", "behinderte.*|gestörte.*|kranke.*"),
    N.inFormSequence(1, "auf", "gut", "deutsch|glück"),
    N.inFormSequence(1, "mit", "ordentlich", "holz|kraft"),
    N.inFormSequence(1, "mit", "ausschlie(ß|ss)lich|doppelt|dreifach|zweifach"),
    N.inFormSequence(1, "vor", "lauter"),
    N.inFormSequence(1, "für", "lau"),
    N.inFormSequence(1, "als", ".*", "qualifiziert.*"),
    N.onlyPos("VER:.*"),
    N.withHeadRelation("amod").andOr(
      N.onlyPos("EIG.*"),
      N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE)
    ),
    N.pos("PRP.*").noPos("ADJ:PRD.*"),
    N.pos("ADV.*").withDependent("case", N.form("f(ü|ue)r")).withHeadRelation("obl"),
    or(N.pos("ADJ:.*SUP.*"), N.form("meisten")).withDependent("advmod|case", N.form("am")),
    N.pos("ADJ:PRD.*").directlyBefore(N.withHeadRelation("amod")),
    N.pos("ADJ:PRD:KOM").withHead("amod", N.noDependents("case").afterHead().withHeadRelation("i?obj")),
    N.markAs("misplacedAdj").withHead("amod", N.withDependent("case", N.after("misplacedAdj"))),
    N.withHeadRelation("amod").withDependent("det"),
    N.withDependent("nummod", N.withDependent("punct", N.form("-"))),
    N.withHeadRelation("amod").withDependent("det(:poss)?|cop"),
    N.withHeadRelation("amod").withDependent("mark", N.form("zu").andNot(N.withPrevSibling(N))),
    possiblyConj(N.withHeadRelation("amod").form("ein(e.?)?")),
    beforeHyphen,
    N.form("beide").markAs("Beide").withHead("det", N.noDependents("det", not(N.alreadyMarkedAs("Beide"))))
  );

  /**
   * Adjective forms ending in -e or -en. These endings fit many feature combinations, so
   * hasGovernmentIssue ignores them for non-main words and hasAnyCompatibleWord ignores them for
   * any word.
   */
  private static final NodePattern meaninglessAdjForm = N.pos("ADJ.*").form(".*en?");
  /**
   * A preposition written apart after "wo"; check joins the pair into one word ("wo mit" becomes
   * "womit").
   */
  private static final NodePattern woPrep = N.form("mit|durch|f(ue|ü)r|gegen|nach|zu|von|bei|vor").directlyAfter(N.form("wo"));
  /**
   * Heads with an ordinal such as "3." as amod or nummod; possibleInflections then tries only
   * singular.
   */
  private static final NodePattern withOrderNumeral = N.withDependent("amod|nummod", N.form("\\d+").noSpaceAfter().directlyBefore(N.form(".")));

  /**
   * Predicative-only adjectives placed before their noun as attributes, where they would need an
   * ending. If such a word has no feature readings, commonFeatures reports no common features;
   * imposeFeatures then rewrites it with inflectPredicative. The Adj mark lets the trailing
   * alternatives refer to the adjective.
   */
  private static final NodePattern fixablePredicativeAdj = or(
    N.pos("(PA2|ADJ):PRD.*"),
    N.form("viel").noDependents().withHead("amod", N.onlyPos(".*PLU.*")),
    lowercasedHasPos("(PA2|ADJ):PRD.*").noForm(".+e[smnr]?")
  ).andNot(beforeHyphen)
   .noForm("wenig")
   .andNot(N.inFormSequence(1, "bis", "halb", "mittag|lunch|(mittags)?pause"))
   .andOr(
     N.noForm("selbstständig"),
     N.withHead(N.noPos("SUB:.*ADJ"))
   )
   .beforeHead()
   .markAs("Adj")
   .andOr(
     N.withDependent("case", N.directlyBeforeHead()),
     N.form("lieb|geehrt").withHead(N.withDependent("flat|appos")),
     N.withHead("amod|advmod", or(
       N.withDependent("nmod", N.before("Adj").pos("PRO:IND.*")),
       N.withDependent("case|det.*", N.before("Adj"))
     )),
     N.withDependent("advmod", N.directlyBeforeHead()).noDependents("punct"),
     firstToken.withHead("a(dv)?mod", or(
       N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"),
       ROOT.noDependents("cop")
     )).noPos("PRP.*")
   );

  /**
   * Numbers that make the noun plural: ZAL-tagged or number-like words, minus 1/0/null, numbers
   * with a leading zero, numbers under place names, possible postal codes, and numbers followed by
   * punctuation or a dot.
   */
  private static final NodePattern pluralNumber = or(
    N.pos("ZAL"),
    withNumberLikeForm.andNot(N.directlyAfter(PUNCT))
                      .andNot(N.form("0.+").noDependents("nummod", N.beforeHead()))
                      .andNot(N.withHead(N.label("GEO_POLITICAL_ENTITY|LOCATION")))
                      .andNot(N.form("\\d{4,10}").markAs("MaybeZipCode").directlyBeforeHead().withHead(N.withPhraseStart(N.alreadyMarkedAs("MaybeZipCode")))),
    lowercasedHasPos("ZAL")
  ).noForm("1|0|null").andNot(N.directlyBefore(or(PUNCT, dot.noSpaceBefore())));
  /**
   * Mark name for the word that forces plural; governmentMessage quotes the marked word as the
   * reason.
   */
  private static final String PLURAL_QUANTIFIER = "PluralQuantifier";

  /**
   * Singular nouns normally used with plural numbers (Prozent, Uhr, Mal, month names, food). They
   * cancel the plural restriction in calcNumberRestriction and allow plural adjectives in
   * commonFeatures.
   */
  private static final NodePattern sgNounGoingWithPluralNumerals =
    N.or(
      N.form("Prozent|Uhr|Mal|Paar|Fu(ß|ss)"),
      GermanDateChecker.monthName,
      SemanticRules.food.pos("SUB:NOM:SIN.*")
    );

  /**
   * Quantifiers that require a plural noun; a singular head with them is still caught by
   * lexicallyPlural.
   */
  static final NodePattern detWithPlural = N.form("viele|etliche|einige|mehrere|zahlreiche");
  /**
   * Heads forced plural by a quantifier, beide, verschieden with a determiner, a plural number,
   * "Vielzahl/Reihe/Fülle von", "ein paar", a greeting formula, bare beide, or a plural copula.
   * Each branch that has a triggering word marks it as PLURAL_QUANTIFIER for the message.
   */
  static final NodePattern lexicallyPlural = or(
    not(uncountableNoun).andOr(
      N.pos("SUB.*:PLU:.*").withDependent("amod|det", N.form("(viele|etliche|einige|mehrere|zahlreiche|meiste).?|mehr|weniger").markAs(PLURAL_QUANTIFIER)),
      N.pos("SUB.*:PLU:.*").withDependent("det", N.lemma("alle?").pos("PRO:(IND|DEM).*").markAs(PLURAL_QUANTIFIER).andNot(N.withHead(N.lemma("Regel|Hinsicht"))).andNot(N.directlyAfter(N.pos("(PRO|SUB).*PLU.*")))),
      N.pos(".*:SIN.*").andOr(
        N.withDependent("amod", detWithPlural.markAs(PLURAL_QUANTIFIER)).noDependents("det"),
        N.withDependent("det", detWithPlural.markAs(PLURAL_QUANTIFIER)).noForm(".+([hk]eit|ung)")
      )
    ),
    N.withDependent("amod|det", N.lemma("beid").markAs(PLURAL_QUANTIFIER)).noDependents("conj"),
    N.withDependent("amod", N.lemma("verschieden").markAs(PLURAL_QUANTIFIER)).withDependent("det(:poss)?", N.noForm("ein.?|viel|wenig")),
    N.pos("SUB.*").andOr(N.noLabel(".*"), N.label("MISC")).withDependent("nummod", pluralNumber.beforeHead().markAs(PLURAL_QUANTIFIER)).andNot(severalDependents("nummod.*")),
    N.withHead("nmod", N.form("vielzahl|reihe|fülle").markAs(PLURAL_QUANTIFIER)).withDependent("case", N.form("von")),
    N.withDependent("det", N.inFormSequence(1, "ein", "paar").markAs(PLURAL_QUANTIFIER)),
    N.inFormSequence(2, "mit", "freundlich.*", "gr(ü|ue)(ß|ss).*"),
    N.form("beide").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents(),
    N.withHeadRelation("nsubj").withDependent("cop", N.onlyPos(".*PLU.*"))
  );

  /**
   * A head whose nmod chain ends in a conjunct with nominative or no tags, so the conjunction may
   * belong to the subject; misparsedPredicate uses it to skip verb agreement.
   */
  private static final NodePattern nmodConjAmbiguity = N.withDependent("nmod", possiblySkipDown("nmod", N.withDependent("conj",
    or(N.pos(".*NOM.*"), N.noPos())
      .andNot(possiblyProperName.withHead(possiblyProperName))
  )));

  /**
   * Words ending in million(en)/milliarde(n) and the b-forms.
   */
  private static final NodePattern millionMilliardeEtc = N.formSuffix("[mb]illion(en)?|[mb]illiarden?");
  /**
   * Numbers and million-type words under an argument noun; calcPossibleCases gives them the case
   * of that noun.
   */
  private static final NodePattern nummodOnArgument = N.withHead(N.withHeadRelation("nsubj(:pass)?|ob[jl]|iobj"))
    .andOr(N.withHeadRelation("nummod"), millionMilliardeEtc);
  /**
   * Dotted or day-month dates in apposition that take the case of their anchor, except the "am …,
   * den …" pattern.
   */
  private static final NodePattern declinedAppos = or(GermanDateChecker.dottedDateNode, GermanDateChecker.numDotMonth)
    .withHeadRelation("appos").andNot(N.withDependent("det", N.form("den")).withHead("appos", N.withDependent("case", N.form("am"))));

  /**
   * Verbs that can be singular finite: not only a participle, no 3rd-plural tag, no NER label.
   */
  private static final NodePattern singularFiniteVerb = N.pos("VER.*").andNot(N.onlyPos(".*PA2.*")).noPos("VER.*3:PLU.*").noLabel(".*");
  /**
   * "A und B" subjects with a singular finite verb or copula after them, as in "der Hund und die
   * Katze schläft". calcNumberRestriction makes such phrases plural; check suppresses the
   * government message when verbs exist; imposeFeatures corrects only the verbs. Without a copula
   * both nouns must have a determiner.
   */
  private static final NodePattern incorrectConjSubjectAgreement = N.markAs("Subj").onlyPos("SUB.*")
    .withDependent("conj", N.onlyPos("SUB.*").withDependent("cc", N.form("und")).noDependents("appos|nmod|advmod").markAs("Conj"))
    .withHead("nsubj", or(
      N.withDependent("cop", N.onlyPos(".*SIN.*").after("Subj").markAs("Finite")),
      or(
        singularFiniteVerb.noDependents("cop|aux").after("Subj").markAs("Finite"),
        N.pos("SUB.*").withDependent("aux(:pass)?", singularFiniteVerb.after("Subj").markAs("Finite"))
      ).and(markedNodeMatches("Subj", N.withDependent("det(:poss)?").and(markedNodeMatches("Conj", N.withDependent("det(:poss)?")))))
    ).noDependents("conj", N.before("Finite").after("Subj")).noDependents("dep").andNot(severalDependents("[nc]subj"))).noDependents("appos|nmod")
    .noDependents("punct", anyQuotation);

  /**
   * Predicates whose subject link is unreliable: expletive, coordinated or quantified subjects,
   * groups, ambiguous subject/object, quotations, several subjects, weder/noch, xcomp and others.
   * Through noVerbAgreementCheck such a verb is not added to verbs.
   */
  private static final NodePattern misparsedPredicate = or(
    N.withDependent("expl|nsubj.*", or(
      expletiveSubj,
      N.withDependent("conj|nummod").andNot(incorrectConjSubjectAgreement).andNot(N.withDependent("cc", N.form("entweder"))),
      N.onlyPos(".*SIN.*").withDependent("amod", N.withDependent("conj")),
      N.withDependent("det", N.lemma("kein")),
      nmodConjAmbiguity,
      N.potentialPos("ZAL"),
      group.andNot(N.withHead("nsubj", N.markAs("Pred").andOr(
        N.withDependent("conj", N.pos("VER:.*3:PLU.*")).and(markedNodeMatches("Pred", N.pos("VER:.*3:SIN.*"))),
        N.withDependent("conj", N.pos("VER:.*3:SIN.*")).and(markedNodeMatches("Pred", N.pos("VER:.*3:PLU.*")))
      ))),
      N.withDependent("compound", group.beforeHead()),
      N.withDependent("nmod", N.pos(".*:PLU.*").withDependent("case", N.form("von"))),
      possibleSubjectObjectAmbiguity,
      N.onlyPos("SUB.*").markAs("MisparsedSubj").noDependents().withHead(N.withOnlyDependents(or(PUNCT, N.alreadyMarkedAs("MisparsedSubj")))),
      N.withHead("nsubj:pass", N.pos(".*PA2.*").noDependents("cop|aux.*")),
      N.anyMatchUntil("FiniteVerb", anyQuotation),
      N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE),
      N.form(".*e").pos("SUB:.*:ADJ").noDependents("det"),
      capitalized.form(".*s").pos(".*NOM:PLU:.*").and(englishWord),
      N.form(".*a").lemma(".*um"),
      N.withPhraseStart(comma).withPhraseEnd(comma)
    )),
    severalDependents("csubj|nsubj.*"),
    N.inFormSequence(1, "das|es", "hei(ß|ss)t"),
    N.withDependent("cc", N.form("weder")).withDependent("conj", N.withDependent("cc", N.form("noch"))),
    N.pos("PA2.*").withDependent("nsubj.*").withDependent("cop|aux.*")
     .withDependent("conj", N.withDependent("nsubj.*").pos("PA2.*").noDependents("cop|aux.*")),
    N.withHeadRelation("xcomp"),
    N.directlyBefore(HYPHEN_LIKE_NODE).noSpaceAfter(),
    N.directlyAfter(N.form("zu")).withDependent("nsubj(:pass)?").noDependents("cop|aux(:pass)?"),
    N.pos(".*(IMP:SIN|2:PLU:PR[ÄT]|[13]:SIN:(PRÄ|KJ2)).*")
     .and(replacementProduces("(.+)", "$1e", "VER(:MOD)?:[13]:SIN:(PRÄ|KJ2).*"))
     .withDependent("nsubj", N.form("ich")).noDependents("cop|aux(:pass)?"),
    N.withHeadRelation("aux(:pass)?|cop").withDependent("nsubj(:pass)?")
  );
  /**
   * Finite verbs that must not be checked against the subject. The FiniteVerb mark lets inner
   * patterns refer back to the verb, for example the aux rule requires the aux to be a different,
   * untagged word.
   */
  private static final NodePattern noVerbAgreementCheck = N.markAs("FiniteVerb")
    .andOr(
      misparsedPredicate,
      N.withDependent("dep", N.pos("PRO:PER.*NOM.*").noPos("ART.*")),
      skipUp("cop|aux.*", N.withDependent("nsubj", N.label("GEO_POLITICAL_ENTITY").noDependents("det"))),
      N.directlyAfter(N.form("zu").withHeadRelation("mark")),
      N.withHead("cop", N.pos("(SUB|EIG).*").andOr(
        N.onlyPos(".*PLU.*"),
        N.withDependent("flat|appos")
      ).withDependent("nsubj", N.onlyPos(".*SIN.*"))),
      N.withHead("cop", N.withDependent("nsubj", N.label("MISC"))),
      skipUp("cop|aux.*", misparsedPredicate),
      N.withHead("cop", ROOT.noPos().noDependents("punct", anyQuotation).and(englishWord)),
      N.pos("PA2:PRD.*").withHeadRelation("acl").noDependents(N.pos("ART:DEF.*")),
      N.pos("VER:.*PLU.*").withHead("cop", N.pos("SUB.*PLU.*").withDependent("nsubj", N.noPos("PRO:.*"))),
      N.inFormSequence(0, ".*t", "'"),
      N.form("m[üu]sst|wollt|k[öo]nnt").noPos("VER:MOD:[13]:SIN.*"),
      N.form("sehn").withDependent("nsubj", or(N.pos(".*PLU.*"), N.form("sie"))),
      N.pos("VER:INF.*").withHead("conj", ROOT.pos("VER:INF.*").withDependent("aux", N.pos("VER:MOD:[123]:.*")).noDependents("a(dv)?cl|ccomp")).afterHead(),
      N.withHead(N.withDependent("aux(:pass)?", N.not(N.alreadyMarkedAs("FiniteVerb")).noPos())),
      N.withHead("cop", N.pos("SUB.*INF")),
      skipUp("aux.*", N.withDependent("nsubj(:pass)?", N.withDependent("nmod", N.withDependent("case", N.form("mit")))))
        .andNot(N.pos("VER:AUX.*").noHeadRelation("aux(:pass)?|cop")),
      Case.definitelyTransitive.withDependent("nsubj", N.pos(".*AKK.*").directlyAfterHead()).noDependents("aux(:pass)?|cop").pos(".*IMP.*"),
      N.withDependent("nsubj", or(dativePhrase, Case.esGehtArg)),
      skipUp("aux(:pass)?|cop", N.withDependent("mark", or(whPhrase, N.form("wenn")).markAs("Mark"))).before("Mark")
    );

  /**
   * A subject whose PERSON apposition hides a conjunction, so its real number is unclear; its verb
   * is not added.
   */
  private static final NodePattern hasHiddenConjDependent =
    N.withDependent("appos", N.label("PERSON").and(possiblySkipDown("appos", N.withDependent("conj"))));

  /**
   * Singular heads that may still take plural adjectives: a determined head with a conjunct, or a
   * sgNounGoingWithPluralNumerals noun with a plural number. commonFeatures adds plural copies of
   * the main forms for them.
   */
  private static final NodePattern allowPluralAdjOnSingularNoun = or(
    N.withDependent("det(:poss)?").withDependent("conj").withDependent("amod", N.potentialPos(".*PLU.*")),
    sgNounGoingWithPluralNumerals.withDependent("nummod", pluralNumber)
  );
  /**
   * Singular forced by a number: "1" or a bare ein form as the only nummod (not with "bis"), a
   * number word with ein/halbe, or an ein adjective.
   */
  private static final NodePattern singularByDependentNummod = or(
    N.withDependent("nummod", N.form("1|ein(e[mnsr]?)?").noDependents().markAs("NummodDep")).noDependents("nummod", not(N.alreadyMarkedAs("NummodDep"))).noDependents(N.withDependent("case", N.form("bis"))),
    or(N.withHeadRelation("nummod"), millionMilliardeEtc).andOr(
      N.withDependent("det", N.form("ein(e[mnsr]?)?")),
      N.withDependent("amod", N.form("halbe[mnrs]?"))
    ),
    N.withDependent("amod", N.form("ein(e.?)?"))
  );

  /**
   * Heads forced singular; calcNumberRestriction checks them before lexicallyPlural, so a match
   * here wins.
   */
  private static final NodePattern lexicallySingular = or(
    N.withDependent("det", N.lemma("jed")).noDependents("nummod"),
    N.lemma("jed"),
    SemanticRules.dayOfWeek.withDependent("case", N.form("ab|am|seit")),
    N.form("herzen").withDependent("amod", N.lemma("schwer")),
    singularByDependentNummod,
    GermanTreePatterns.onlySingular,
    sgAccPhrase,
    ausDemVollen
  );

  /**
   * A capitalized name with a capitalized apposition; commonFeatures adds genitive copies of the
   * main forms.
   */
  private static final NodePattern allowGenInterpretationsOfProperNoun = capitalized.withDependent("appos", capitalized);
  /**
   * "auf Grund" as two words.
   */
  private static final NodePattern aufGrund = N.inFormSequence(1, "auf", "Grund");
  /**
   * Genitive attributes: an nmod after its head whose phrase starts with a determiner right after
   * the head, starts with a genitive-looking determiner form, or hangs under "auf Grund" or
   * welcher. The phrase must follow a noun or indefinite pronoun and have no flat or case
   * dependent; several date and quantity shapes are excluded. calcPossibleCases forces GEN.
   */
  static final NodePattern possibleGenitiveDependent = N.withHead("nmod", N.markAs("Head").andNot(N.withHeadRelation("flat")))
       .andOr(
         N.afterHead().withPhraseStart(N.withHeadRelation("det(:poss)?").directlyAfter(N.alreadyMarkedAs("Head")))
          .andNot(SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case").withDependent("det", N.pos(".*AKK.*"))),
         N.withPhraseStart(N.form("(d|[mdsk]?ein|ihr|uns|eu)e[rs]")),
         markedNodeMatches("Head", or(aufGrund, N.form("welche[rmns]?")))
       ).withPhraseStart(N.directlyAfter(or(N.pos("(SUB|PRO:(IND|RIN)):.*"), N.noPos()))).noDependents("flat|case")
        .andNot(N.withDependent("appos", N.label(".*")))
        .andNot(N.withDependent("det", N.lemma("all").directlyBefore(withNumberLikeForm)))
        .andNot(N.inFormSequence(2, "aller", "\\d+", "Monate"))
        .andNot(GermanDateChecker.monthName.withDependent("nummod", withNumberLikeForm))
        .andNot(alleXtimeUnit);

  /**
   * Words tagged only plural; used for superlative predicate subjects.
   */
  private static final NodePattern onlyPlural = N.onlyPos(".*PLU.*");
  private static final String FEHLERHAFTE_BEUGUNG = "Fehlerhafte Beugung";
  /**
   * Verbs coordinated with a 3rd-singular subjunctive-I form, or forms of sei; inflectVerb then
   * asks for KJ1 instead of present tense.
   */
  private static final NodePattern looksLikeKJ1 = or(
    N.withDependent("conj", N.pos(".*3:SIN:KJ1.*")),
    N.withHead("conj", N.pos(".*3:SIN:KJ1.*")),
    N.form("sei(en)?")
  );
  /**
   * "welche der" plus a masculine or neuter plural noun; the head welche is forced plural.
   */
  private static final NodePattern welcheDerPlural = N.form("welche").withDependent("nmod", N.pos("SUB.*PLU:(MAS|NEU).*").withDependent("det", N.form("der")).noDependents("nummod").noDependents("det|amod", N.lemma("beid")));
  private final Node main;
  private final Node det;
  /**
   * Attributive words between the determiner or preposition and the head, in text order.
   */
  private final List<Node> adjectives;
  /**
   * Finite verbs (and copulas) agreeing with the head, including conjoined verbs and those of
   * relative clauses.
   */
  private final List<Node> verbs;
  /**
   * Feature bundles per word, insertion-ordered as main, det, adjectives, verbs, prep, relatives;
   * a word without readings has no entry.
   */
  private final Map<Node, LinkedHashSet<InflectedForm>> node2Features;
  /**
   * Cases allowed by the context, with the node or text named as the reason in messages.
   */
  final FeatureRestriction<Case> possibleCases;
  /**
   * Genders the head can have; empty means unknown, and isGenderCompatibleWithContext accepts any
   * gender then.
   */
  private final Set<Gender> possibleGenders;
  @NotNull private final Person mainPerson;
  final Number numberRestriction; // SIN/PLU or null for unknown
  /**
   * Declension the phrase requires from its determiner, if known; filterByContext rejects forms
   * with another declension.
   */
  @Nullable final AdjDeclination adjDeclination;
  /**
   * Fused or plain preposition of the phrase; only fused ones contribute features.
   */
  @Nullable private final Node prep;
  /**
   * Relative pronouns opening relative clauses on the head; they agree in gender and number only.
   */
  private final List<Node> relatives;
  /**
   * Conjoined heads; imposeFeatures checks and corrects them with their own sets.
   */
  private final List<Node> conj;

  /**
   * Fields are assigned first because the derived ones depend on them: calcPossibleGenders reads
   * node2Features and verbs, and calcNumberRestriction also reads det and possibleCases, so
   * numberRestriction is computed last.
   */
  private AgreementSet(Node main, @Nullable Node det, List<Node> adjectives, List<Node> verbs, @Nullable Node prep, List<Node> relatives,
                       List<Node> conj, Map<Node, LinkedHashSet<InflectedForm>> node2Features, @Nullable FeatureRestriction<Case> possibleCases,
                       @Nullable AdjDeclination declination) {
    this.main = main;
    this.det = det;
    this.adjectives = adjectives;
    this.verbs = verbs;
    this.prep = prep;
    this.relatives = relatives;
    this.conj = conj;
    this.node2Features = node2Features;
    adjDeclination = declination;
    this.possibleCases = possibleCases;
    this.possibleGenders = calcPossibleGenders();
    // The head's person is the single person all its forms agree on; if the forms disagree or
    // carry none, P3 is used. For "wir" the only form is P1, so mainPerson is P1.
    Person singlePerson = FeatureUtil.singleOrNull(StreamEx.of(mainFeatures()).map(f -> f.person).filter(Objects::nonNull).toSet());
    this.mainPerson = singlePerson != null ? singlePerson : Person.P3;
    this.numberRestriction = calcNumberRestriction();
  }

  /**
   * Returns an empty set when the head had no readings, which createRelaxed allows only for
   * acceptableMainWithoutFeatures.
   */
  private LinkedHashSet<InflectedForm> mainFeatures() {
    return node2Features.getOrDefault(main, new LinkedHashSet<>(List.of()));
  }

  /**
   * Superlative adjective predicates with a non-"das" determiner, a copula and exactly one noun or
   * name subject ("Er ist der beste"); gender and number come from that subject.
   */
  private static final NodePattern predicativeSuperlativeAdj =
    N.onlyPos("ADJ.*SUP.*").withDependent("det", N.noForm("das")).withDependent("cop").withDependent("nsubj", N.pos("(SUB|EIG).*")).andNot(severalDependents("nsubj"));

  /**
   * The subject of such a superlative predicate.
   */
  private static final NodePattern subjectOfSuperlative =
    N.withHead("nsubj", predicativeSuperlativeAdj);
  /**
   * derselbe used as a subject, or as a predicate of das/es without acl; treated as neuter and
   * always gets candidate inflections.
   */
  private static final NodePattern neutralPronoun =
    N.lemma("derselbe").andOr(
      N.withDependent("cop").withDependent("nsubj", N.form("das|es")).noDependents("acl"),
      N.withHeadRelation("nsubj")
    );
  /**
   * Lemmas whose masculine reading the context selects (Wagen as vehicle, compounds in …schild
   * meaning shield, "aus dem Vollen"); gender fixed to MAS.
   */
  private static final NodePattern masculineAmbiguous = or(
    N.lemma("wagen").andOr(
      N.withHead("obj|nsubj:pass", N.lemma("(an)?halten|bestellen|bewegen|blockieren|fahren|kaufen|nehmen|stehlen|steigen|stoppen|verlassen|ziehen")),
      N.withHead("nsubj", N.lemma("drehen|fahren|kehren|stoppen|halten"))
    ),
    N.lemma(".*(abfang|abwehr|schutz)schild"),
    ausDemVollen
  );
  /**
   * Sign-type …schild compounds, fixed to neuter.
   */
  private static final NodePattern neutralAmbiguous = N.lemma(".*(hinweis|namens|verkehrs|verbots|warn)schild");
  /**
   * Dative singular masculine/neuter forms in -e; hasAnyCompatibleWord keeps candidates for them
   * when DAT is allowed.
   */
  private static final NodePattern dativeSgMNFormInE = N.form(".+e").pos(".*DAT:SIN:(MAS|NEU).*");
  /**
   * Forms equal to the first lemma plus "e", e.g. "Tage" for lemma "Tag". calcNumberRestriction
   * then does not trust a singular reading of the head alone.
   */
  private static final NodePattern formInE = N.form(".+e").and(node -> {
    if (node.lemmaReadings().isEmpty()) return false;
    String lemma = node.lemmaReadings().get(0);
    return node.form().equals(lemma + "e");
  });

  /**
   * Fixed genders win first (etwas and derselbe neuter, Wagen-type masculine). A superlative
   * predicate takes genders from its subject's forms, otherwise the head's own forms are used.
   * Null genders are dropped, so a result can be empty.
   */
  Set<Gender> calcPossibleGenders() {
    if (main.lowForm().equals("etwas") || neutralPronoun.matches(main) || neutralAmbiguous.matches(main)) return Set.of(Gender.NEU);
    if (masculineAmbiguous.matches(main)) return Set.of(Gender.MAS);
    Node subjOfPredicative = predicativeSuperlativeAdj.matches(main) ? main.findSingleDependent("nsubj") : null;
    StreamEx<InflectedForm> features;
    if (subjOfPredicative != null) {
      features = StreamEx.of(InflectedForm.fromNode(subjOfPredicative, null, verbs, prep));
    }
    else {
      features = StreamEx.of(mainFeatures());
    }
    return features.map(f -> f.gender).filter(Objects::nonNull).toSet();
  }

  /**
   * True when the fused preposition may have to be split because the head is only plural or
   * genitive singular and has no NER label; possibleInflections then tries both numbers.
   */
  private static boolean pluralHeadWithFusedPreposition(Node node, Node prep) {
    return anyFusedPreposition.matches(prep) && N.onlyPos(".*PLU.*|.*GEN:SIN.*").matches(node) && !N.label(".*").matches(node);
  }

  /**
   * Singular noun predicates with a determiner and a preceding singular copula, no hyphen between
   * them, no case/appos/aux/conj/nummod, and not covered by verbAgreementWithObjAfterCopula;
   * forced singular.
   */
  private static final NodePattern sgByDependentCop = N.onlyPos("SUB.*").noPos(".*NOG.*")
    .withDependent("cop", N.onlyPos(".*SIN.*").beforeHead().markAs("Cop"))
    .withDependent("det(:poss)?")
    .noDependents("punct", HYPHEN_LIKE_NODE.after("Cop").beforeHead())
    .noDependents("case|appos|aux|conj|nummod")
    .andNot(verbAgreementWithObjAfterCopula);
  /**
   * Bare nouns tagged both as neuter singular infinitive nouns and as gendered plurals, subject of
   * a plural-only verb or auxiliary; the verb selects the plural.
   */
  private static final NodePattern ambiguousInfNoun = N.noDependents().noPos(".+SIN:(MAS|FEM|NEU)").pos(".+SIN:NEU:INF").pos(".+PLU:(MAS|FEM|NEU)")
    .withHead("nsubj", or(
      N.pos(".*PLU.*").noPos(".*SIN.*").noDependents("aux(:pass)?|cop"),
      N.withDependent("aux(:pass)?|cop", N.pos(".*PLU.*").noPos(".*SIN.*"))
    ));
  /**
   * Nominative predicates whose singular, non-coordinated subject (not expletive, not polite Sie)
   * and singular auxiliary copula call for singular; not with kein or a case marker.
   */
  private static final NodePattern shouldAgreeWithSgCopula = nomCopulaArgument
    .withDependent("nsubj", not(expletiveSubj).noDependents("conj|flat").noFormCaseSensitive("Sie").onlyPos(".*SIN.*"))
    .withDependent("cop", N.pos("VER:AUX:[123].*SIN.*")).noDependents("case")
    .noDependents("det|nmod", N.lemma("kein"));

  /**
   * Steps run from fixed restrictions to unification, and the first that applies wins, so the
   * order decides conflicts: superlative subjects, welche der, open cases, lexical singular, then
   * lexical plural. Null means no restriction.
   */
  @Nullable
  private Number calcNumberRestriction() {
    if (predicativeSuperlativeAdj.matches(main)) {
      Node nsubj = main.findSingleDependent("nsubj");
      return onlyPlural.matches(nsubj) ? Number.PLU : Number.SIN;
    }
    if (subjectOfSuperlative.matches(main)) {
      return onlyPlural.matches(main) ? Number.PLU : Number.SIN;
    }
    if (welcheDerPlural.matches(main)) return Number.PLU;
    if (ambiguousNumberPronoun.matches(main) || sgWithNummodAllowed.matches(main) ||
        SemanticRules.currencyName.matches(main) && main.hasDependent("nummod")) return null;
    if (lexicallySingular.matches(main) || GermanDateChecker.monthName.matches(main) || sgByDependentCop.matches(main)) return Number.SIN;
    if (lexicallyPlural.matches(main)) return sgNounGoingWithPluralNumerals.matches(main) ? null : Number.PLU;
    if (InflectedForm.zimmernNotActivity.matches(main) || pluralVocative.matches(main)) return Number.PLU;
    if (incorrectConjSubjectAgreement.matches(main) && !verbs.isEmpty()) return Number.PLU;
    // The head's own number, counting only forms whose case the context allows; null if zero or
    // two numbers remain.
    Number mainNumber = singleNumber(StreamEx.of(mainFeatures()).filter(f -> f.matchesCase(possibleCases.allowed())));
    // With no determiner features, no verbs, and no -e form that only looks singular, the head
    // decides alone. Example: a bare "Tische" with only plural readings gives PLU.
    if (!node2Features.containsKey(det) && verbs.isEmpty() && !(mainNumber == Number.SIN && formInE.matches(main))) return mainNumber;
    if (singularOnlyDependent.matches(main)) return Number.SIN;
    if (ambiguousInfNoun.matches(main)) return Number.PLU;
    if (shouldAgreeWithSgCopula.matches(main)) return Number.SIN;
    // Otherwise all numbers from det, the head (only if its own number was decided) and verbs are
    // pooled. Example: det readings all SIN plus head readings all SIN give SIN; if any word adds
    // a PLU reading, the set holds two values and the result is null.
    return singleNumber(StreamEx.of(det).append(mainNumber == null ? null : main).append(verbs).flatCollection(n -> node2Features.getOrDefault(n, new LinkedHashSet<>())));
  }

  /**
   * Collapses the non-null numbers of the forms into one value via FeatureUtil.singleOrNull, used
   * here as null when nothing or more than one is found.
   */
  @Nullable
  private static Number singleNumber(StreamEx<InflectedForm> forms) {
    return FeatureUtil.singleOrNull(forms.map(f -> f.number).filter(Objects::nonNull).toSet());
  }

  @Override
  public String toString() {
    return "AgreementSet{main=" + main + "}";
  }

  /**
   * A head whose adjective has "auf Grund" as nmod; forced genitive.
   */
  private static final NodePattern withDependentAufGrund = N.withDependent("amod", N.withDependent("nmod", aufGrund));

  /**
   * Rules are tried in order and the first match wins. A preposition governs unless the phrase is
   * a fixed dative/accusative idiom. Then conjuncts, dated appositions and numbers inherit their
   * head's case. Then genitive, dative, accusative and nominative idioms apply, and only then the
   * direct-argument analysis.
   */
  @NotNull
  static FeatureRestriction<Case> calcPossibleCases(Node node) {
    Node prep = findPreposition(node);
    if (prep != null && !prepAccusativePhrase.matches(node) && !dativePhrase.matches(node)) return Case.calcPrepositionCases(prep, node);
    // Inheriting is blocked for doubtful conjunct attachment, because calcConjHeadCases would
    // otherwise impose the case of a possibly wrong head.
    if (!conjAttachmentAmbiguity.matches(node) && (featureSharingConj.matches(node) || declinedAppos.matches(node) || nummodOnArgument.matches(node))) {
      Node head = Objects.requireNonNull(node.head());
      FeatureRestriction<Case> fromHead = calcConjHeadCases(head);
      if (fromHead.isRestricted()) {
        Set<Case> cases = new LinkedHashSet<>(fromHead.allowed());
        // An nmod between the head and this conjunct may be where the conjunct really attaches. So
        // its preposition's cases are added: with allowed {AKK} and an intervening "mit"-phrase,
        // the union includes the cases of mit.
        for (Node nmod : head.findDependents("nmod")) {
          if (nmod.isAfter(head) && nmod.isBefore(node)) {
            Node anotherPrep = findPreposition(nmod);
            if (anotherPrep != null) {
              cases.addAll(Case.calcPrepositionCases(anotherPrep, node).allowed());
            }
          }
        }
        return fromHead.derive(cases);
      }
    }
    // Genitive, dative and accusative restrictions name the head as reason, or the node itself at
    // the root; the nominative restriction always names the node.
    Node reason = Objects.requireNonNullElse(node.head(), node);
    if (possibleGenitiveDependent.matches(node) || withDependentAufGrund.matches(node)) return FeatureRestriction.restricted(reason, Case.GEN);
    if (dativePhrase.matches(node) || vorbeugenDat.matches(node)) return FeatureRestriction.restricted(reason, Case.DAT);
    if (timeUnit.matches(node) || accusativePhrase.matches(node) || einPaarAkk.matches(node)) return FeatureRestriction.restricted(reason, Case.AKK);
    if (vocative.matches(node) || pluralVocative.matches(node) || nomCopulaArgument.matches(node) || predicativeSuperlativeAdj.matches(node)) return FeatureRestriction.restricted(node, Case.NOM);
    return Case.calcDirectArgumentCases(node);
  }

  /**
   * Starts from the head's own allowed cases and narrows them to the cases its agreement set
   * actually realizes, if it can be built and yields any. Example: the head allows {NOM, AKK} and
   * its forms unify only as AKK, so the conjunct gets {AKK}. This recurses up chains of conjuncts.
   */
  @NotNull
  private static FeatureRestriction<Case> calcConjHeadCases(Node head) {
    FeatureRestriction<Case> fromHead = calcPossibleCases(head);
    Set<Case> headRestrictions = new LinkedHashSet<>(fromHead.allowed());
    AgreementSet headSet = create(head);
    if (headSet != null) {
      Set<Case> actualCases = StreamEx.of(headSet.commonFeatures(headRestrictions)).map(f -> f.caze).filter(Objects::nonNull).toSet();
      if (!actualCases.isEmpty()) {
        headRestrictions.retainAll(actualCases);
      }
    }
    // If the head's cases were unrestricted, a new restriction with the generic reason "Der
    // Kontext" is created so the result counts as restricted.
    return fromHead.isRestricted() ? fromHead.derive(headRestrictions) : new FeatureRestriction<>("Der Kontext", headRestrictions);
  }

  /**
   * Intersects the context cases with the case values of the determiner, or of a fused preposition
   * when there is no determiner. Example: allowed {NOM, AKK} and det forms with AKK and DAT give
   * {AKK}. Without such a word, or without its features, the context cases are returned unchanged.
   */
  Set<Case> possibleCasesRestrictedByArticle() {
    Set<Case> result = new LinkedHashSet<>(possibleCases.allowed());
    Node caseHolder = det != null ? det : anyFusedPreposition.matches(prep) ? prep : null;
    LinkedHashSet<InflectedForm> caseFeatures = node2Features.get(caseHolder);
    if (caseFeatures != null) {
      result.retainAll(StreamEx.of(caseFeatures).map(f -> f.caze).nonNull().toSet());
    }
    return result;
  }

  /**
   * Strict entry point: heads that are nonMain or nonAdj get no set; createRelaxed does the actual
   * collection.
   */
  @Nullable
  static AgreementSet create(Node main) {
    if (nonMain.matches(main) || nonAdj.matches(main)) return null;
    return createRelaxed(main);
  }

  /**
   * Conjuncts that are not verbs sharing the head's subject: own subject, mismatched aux,
   * subjunctive or infinitive pattern, modal, clausal dependents and similar. findAllConjVerbs
   * stops at the first such conjunct, so later conjuncts are not collected either.
   */
  private static final NodePattern badConjVerb = or(
    N.pos(".*INF.*").noDependents("aux").withHead("conj", N.withHead("ccomp", N.pos(".*INF.*").withDependent("aux")).withDependent("mark")),
    N.noPos(".*KJ2.*").withHead("conj", N.pos(".*KJ2.*").withHeadRelation("ccomp")),
    N.form("sprich").withOnlyDependents(or(N.afterHead(), PUNCT)),
    N.withDependent("[nc]subj(:pass)?|expl"),
    N.noDependents("aux(:pass)?").withHead("conj", N.withDependent("aux(:pass)?")),
    N.withHead("conj", or(infinitive, N.form(".+[elr]n")).withDependent("aux", N.pos(".*KJ2.*"))),
    N.withHead(N.withDependent("csubj|xcomp")),
    N.form("gibt").withDependent("obj").noDependents("iobj"),
    N.form("geht").withDependent("iobj"),
    N.pos("SUB.*INF"),
    N.withDependent("aux:pass").withDependent("aux").withHead("conj", ROOT.noDependents("aux")),
    or(N.pos(".*PA2.*"), N.noDependents("cc")).withHead("conj", N.withDependent("aux(:pass)?|cop")),
    or(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"), severalDependents("conj")).withHead("conj", N.withDependent("aux(:pass)?|cop")),
    N.withDependent("i?obj", N.noPos().noDependents()),
    N.withDependent("ccomp", N.noDependents("mark")),
    N.pos("VER:MOD.*|ADJ:PRD:GRU"),
    N.pos("VER:IMP.*").withDependent("cc").withDependent("conj", N.pos("VER:IMP.*").noDependents("cc")),
    N.markAs("Head").withDependent("obj", N.withDependent("appos", N.withDependent("obj").directlyBefore("Head"))),
    N.withDependent("advmod", N.pos("PRP.*")),
    N.withDependent("mark", N.form("zu").directlyBeforeHead()),
    N.withDependent("aux(:pass)?", N.noPos()),
    N.pos(".*INF.*").noDependents("aux(:pass)?|cop|nsubj(:pass)?|i?obj|obl|nmod|compound").markAs("Inf").withPhraseStart(N.directlyAfter(N.withHeadRelation("obl").withNextSibling(N.alreadyMarkedAs("Inf"))))
  );
  /**
   * Relations through which a word can be the antecedent of a relative clause.
   */
  private static final String relativeRelations = "ob[lj]|iobj|nsubj(:pass)?|nmod";

  /**
   * An aux or copula is first replaced by its head, because conj dependents hang on the main
   * predicate. Each conjunct contributes its finite verb, and that verb's own conjuncts are
   * collected recursively; the walk stops at a bad conjunct or one without a finite verb.
   */
  static List<Node> findAllConjVerbs(Node verb) {
    List<Node> result = new ArrayList<>();
    Node conjHead = N.withHeadRelation("aux(:pass)?|cop").matches(verb) ? verb.head() : verb;
    List<Node> conjDependents = conjHead.findDependents("conj");
    for (Node conj : conjDependents) {
      if (badConjVerb.matches(conj)) break;
      Node finiteVerb = Case.findFiniteVerb(conj);
      if (finiteVerb == null) break;
      result.add(finiteVerb);
      result.addAll(findAllConjVerbs(finiteVerb));
    }
    return result;
  }

  /**
   * The relative pronoun is the first non-punctuation dependent of the clause head, accepted only
   * if tagged as a definite article and not attached as dep, det or mark; otherwise null.
   */
  private static Node findRelativePronoun(Node relHead) {
    Node firstChild = relHead.allDependents().stream().filter(not(PUNCT)::matches).findFirst().orElse(null);
    return N.pos("ART:DEF.*").noHeadRelation("de[pt]|mark").matches(firstChild) ? firstChild : null;
  }

  /**
   * A noun, name or indefinite pronoun after the verb (or its aux/cop) and before the relative
   * clause marked RelativeClause; such a word would be a closer antecedent.
   */
  private static final NodePattern relativeHeadCandidate =
    N.pos("(SUB|EIG|PRO:IND).*").andOr(N.afterHead(), N.after(N.withHeadRelation("aux(:pass)?|cop"))).before("RelativeClause");

  /**
   * acl dependents that are probably not relative clauses: a demonstrative subject before an
   * object with a conjunct, or a zu-infinitive.
   */
  private static final NodePattern probablyMisparsedRelativeClause = or(
    N.withDependent("nsubj", firstInPhraseAfterCommas.pos("PRO:DEM.*").directlyBefore(N.withHeadRelation("obj"))).withDependent("conj"),
    N.withDependent("mark", N.form("zu").andOr(
      N.directlyBeforeHead().withHead(N.noDependents("cop|aux(:pass)?")),
      N.directlyBefore(N.withHeadRelation("cop|aux(:pass)?"))
    ))
  );
  /**
   * Heads that own exactly one relative clause (directly, or through the head's acl when
   * misparsed). They must be nouns or indefinite pronouns without NER label, with no competing
   * antecedent before or after, in argument or root position, and with no post-head modifiers in
   * between.
   */
  private static final NodePattern shouldLookForRelatives =
    not(severalDependents("acl")).andOr(
      N.withDependent("acl", not(probablyMisparsedRelativeClause).markAs("RelativeClause")),
      N.withHead(N.withDependent("acl", not(probablyMisparsedRelativeClause).markAs("RelativeClause")))
    ).pos("(SUB|PRO:IND).*").noPos("VER.*").noLabel(".*").markAs("RelHead")
     .andNot(N.withHead(N.withDependent(relativeRelations, relativeHeadCandidate.before("RelHead"))).noDependents("punct", N.beforeHead())
     ).andNot(N.withHead(N.withDependent(relativeRelations, relativeHeadCandidate.after("RelHead")))).andOr(
      ROOT,
      N.withHead("ob[lj]|iobj|nsubj(:pass)?", not(N.withHead(skipConjUp(N.withHeadRelation("csubj")))))
    ).noDependents("nmod|conj|ccomp|appos|flat|compound|advmod", N.afterHead());

  /**
   * A word whose relative clause was attached to its verb: the verb has no xcomp and no other
   * nominal argument, and the word has no post-head modifiers. createRelaxed then looks for acl
   * dependents on the verb.
   */
  static final NodePattern misparsedRelHead = N.markAs("MisparsedRelHead").withHead(
    N.pos("VER.*")
      .noDependents("xcomp")
      .noDependents("advmod", N.withDependent(relativeRelations))
      .noDependents(relativeRelations, not(N.alreadyMarkedAs("MisparsedRelHead")).andOr(
        N.onlyPos("(SUB|EIG).*"), N.pos("PRO:IND.*"), N.noPos(), N.withDependent("nmod")
      ))).noDependents("nmod|conj|ccomp|flat|compound|appos|advmod", N.afterHead()
  );

  /**
   * Heads without readings that are still checked: letter words with determiner and adjective, not
   * all uppercase, and not lowercase untagged words whose capitalized form has tags.
   */
  private static final NodePattern acceptableMainWithoutFeatures = letterWord.withDependent("det(:poss)?").withDependent("amod")
    .andNot(upperCase)
    .andNot(not(capitalized).noPos().and(capitalizedHasPos(".*")));

  /**
   * A pattern matching any node whose relaxed agreement set reports a government or agreement
   * issue, for use by other rules.
   */
  static final NodePattern agreementIssues = N.custom(node -> {
    AgreementSet set = AgreementSet.createRelaxed(node);
    return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
  });
  /**
   * Quoted heads without determiner; check drops the match when all reported words are inside the
   * quotes.
   */
  private static final NodePattern headInQuotesNoDet = headInQuotes.noDependents("det(:poss)?");
  /**
   * Gendered or plural-neuter noun tags also carrying an infinitive-neuter reading but no neuter
   * singular; check removes NEU SIN candidates for them.
   */
  private static final NodePattern redundantInfMorpho = N.pos("SUB.*(MAS|FEM|PLU:NEU)").pos(".*NEU:INF").noPos(".*SIN:NEU");

  /**
   * Gives up on misparsed case combinations and misparsed flat heads; otherwise it collects the
   * phrase members, computes features for each, and returns null only when the head itself has no
   * usable readings.
   */
  @Nullable
  static AgreementSet createRelaxed(@NotNull Node main) {
    if (misparsedCaseCombination.matches(main) || Case.hasMisparsedFlatHeadDependent.matches(main)) return null;
    // A misparsed flat head is analysed through its parent when the parent is a valid head:
    // structure comes from mainInTree, but features are still read from main.
    Node mainInTree = Case.misparsedFlatHead.matches(main) && !nonMain.matches(main.head()) && !nonAdj.matches(main.head()) ? main.head() : main;
    if (mainInTree == null) return null;
    Node det = AdjDeclination.findOwnDet(mainInTree);
    Node prep = findPreposition(mainInTree);
    // Adjective candidates lie strictly between the determiner or preposition and the head. A
    // second det dependent after the own determiner is kept; with no determiner a det is kept only
    // for the adjDetAmbiguity shape. The last filter drops non-adjectives, ambiguous attachments,
    // numbers and non-letter tokens.
    List<Node> adjectives =
      StreamEx.of(mainInTree.findDependentsWithConj("advmod|amod|nummod|case|det"))
              .filter(a -> (det == null || a.isAfter(det)) && (prep == null || a.isAfter(prep)) && a.isBefore(mainInTree))
              .filter(a -> !a.hasHeadRelation("det") || det == null && AdjDeclination.adjDetAmbiguity.matches(a) || det != null && a != det)
              .filter(a -> !nonAdj.matches(a) && !ambiguousAdj.matches(a) && !numeral.matches(a) && !misparsedConjAdj.matches(a) && letterWord.matches(a))
              .toMutableList();
    List<Node> conj = mainInTree.findDependents("conj");
    List<Node> relatives = new ArrayList<>();
    if (shouldLookForRelatives.matches(mainInTree)) {
      List<Node> acls = mainInTree.findDependents("acl");
      // A relative clause misattached to the verb is taken from the verb's acl dependents, but
      // only when the head has none of its own.
      if (acls.isEmpty() && misparsedRelHead.matches(mainInTree)) {
        acls = Objects.requireNonNull(mainInTree.head()).findDependents("acl");
      }
      // Only clauses after the head count, and only those whose first word is a relative pronoun.
      relatives = StreamEx.of(acls).filter(r -> r.isAfter(mainInTree)).map(r -> findRelativePronoun(r)).filter(Objects::nonNull).toMutableList();
    }
    // An adjective flat-attached inside a preceding compound modifier also agrees with the head.
    Node compound = mainInTree.findSingleDependent("compound");
    if (compound != null && compound.isBefore(mainInTree)) {
      Node flat = compound.findSingleDependent("flat");
      if (flat != null && flat.hasPos("ADJ.*")) {
        adjectives.add(flat);
      }
    }
    List<Node> verbs = new ArrayList<>();
    Node verb;
    // For a subject the finite verb is found from the head itself when it is a copula predicate,
    // else from its governing verb. The verb is skipped when agreement there is unreliable.
    if (mainInTree.hasHeadRelation("nsubj.*") || possiblyMisshapedSubject.matches(mainInTree)) {
      verb = mainInTree.hasDependent("cop") ? Case.findFiniteVerb(mainInTree) : Case.findFiniteVerb(Objects.requireNonNull(mainInTree.head()));
      if (verb != null && !noVerbAgreementCheck.matches(verb) && !possiblyIncorrectSubj.matches(mainInTree) && !hasHiddenConjDependent.matches(mainInTree)) verbs.add(verb);
    }
    else {
      // For a non-subject head only a copula whose predicate sets the verb's number is collected.
      verb = mainInTree.findSingleDependent("cop");
      if (verb != null && verbAgreementWithObjAfterCopula.matches(mainInTree)) verbs.add(verb);
    }
    // Conjoined verbs share the subject only if the first verb has no clausal dependents and is
    // not a modal; verbs is non-empty only when verb is non-null.
    if (!verbs.isEmpty() && !verb.hasDependent("xcomp|ccomp|csubj|a(dv)?cl|parataxis") && !verb.hasPos("VER:MOD.*")) {
      verbs.addAll(findAllConjVerbs(verb));
    }
    // Verbs of each relative clause agree with the relative pronoun and thus with the head, so
    // they are checked in this set too.
    for (Node relative : relatives) {
      AgreementSet relSet = AgreementSet.create(relative);
      if (relSet == null) continue;
      verbs.addAll(relSet.verbs);
    }
    // Insertion order fixes the correction order in imposeFeatures. Words without readings get no
    // entry; only the head aborts the set, unless acceptableMainWithoutFeatures.
    Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();
    for (Node node : StreamEx.of(main, det).append(adjectives).append(verbs).append(prep).append(relatives).filter(Objects::nonNull).toList()) {
      List<InflectedForm> features = InflectedForm.fromNode(node, det, verbs, prep);
      if (features.isEmpty()) {
        if (node == main && !acceptableMainWithoutFeatures.matches(node)) return null;
        continue;
      }
      node2Features.put(node, new LinkedHashSet<>(features));
    }
    return new AgreementSet(main, det, adjectives, verbs, prep, relatives, conj, node2Features, AgreementSet.calcPossibleCases(mainInTree),
                            AdjDeclination.fromNPHead(mainInTree));
  }

  /**
   * Reuses context, members and restrictions for a different head word, replacing only the head's
   * entry. Returns null for nonMain heads or heads without readings; numberRestriction and genders
   * are recomputed by the constructor.
   */
  @Nullable
  AgreementSet withMain(Node anotherMain) {
    if (nonMain.matches(anotherMain)) return null;
    Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>(this.node2Features);
    List<InflectedForm> features = InflectedForm.fromNode(anotherMain, det, verbs, prep);
    if (features.isEmpty()) return null;
    node2Features.remove(main);
    node2Features.put(anotherMain, new LinkedHashSet<>(features));
    return new AgreementSet(anotherMain, det, adjectives, verbs, prep, relatives, conj, node2Features, possibleCases, adjDeclination);
  }

  /**
   * Nouns after a lowercase positive adjective or participle attached as amod/case/compound, as in
   * "alternativ Medizin"-type splits; candidates for joining into one compound. People nouns,
   * several idioms with a normal adjective reading, and adjectives such as schön/super or
   * -bar/-end are excluded.
   */
  private static final NodePattern concatenationCandidateNoun =
    N.pos("SUB.*")
      .and(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|xcomp")))
      .directlyAfter(N.withHeadRelation("amod|case|compound").and(lowercasedHasPos("(ADJ|PA2):PRD:GRU(:VER)?")).andNot(N.form("groß").label("EVENT").directlyBefore(N.form("Krieg").label("EVENT"))).noForm("schön|super|.*bar|.*end|gleich").noDependents("advmod|compound"))
      .andNot(SemanticRules.humanLike)
      .andNot(grobVorstellung.andNot(N.withDependent("nmod")))
      .andNot(lemmaAfterForm("Arbeit", "neu").withDependent("det(:poss)?|case"))
      .andNot(freiTag.and(capitalized))
      .andNot(grossRolle)
      .andNot(positivProzess.andOr(N.withDependent("det", N.pos("ART:IND.*")), N.pos(".*PLU.*")));

  /**
   * Compounds accepted even if the spellchecker rejects them.
   */
  private static final Set<String> hardcodedConcatenations = Set.of("Paralleluniversum", "Rohzustand", "Großabnehmer", "Alternativmedizin");
  static final WordSet prohibitedCompounds = WordSet.loadResource("de/prohibited_compounds.txt");
  /**
   * Builds the joined form (first letter capitalized, noun in lowercase) and adds it as a
   * corrector when the spellchecker accepts it and it is not prohibited, or when it is hardcoded.
   * "primär Minister" maps to "Premierminister". Returns the match with any added correctors.
   */
  private static NodeMatch suggestConcatenation(NodeMatch match, Node prevNode, Node main) {
    TreeSupport support = main.tree().treeSupport();
    boolean primaerMinister = prevNode.hasForm("primär") && main.hasLemma("Minister");
    boolean sorglosPaket = prevNode.hasForm("sorglos") && main.hasLemma("Paket");
    if (prevNode.hasForm("schwarzwei(ß|ss)")) {
      // Keeps the user's ß/ss spelling: for "schwarzweiss" the remainder is "ss", giving
      // "Schwarz-Weiss-" plus the noun.
      String ss = prevNode.lowForm().substring("schwarzwei".length());
      match = match.withCorrector(
        NodeCorrector.replaceNodes(prevNode, main, "Schwarz-Wei" + ss + "-" + StringTools.uppercaseFirstChar(main.form())));
    }
    String concat = primaerMinister ? "Premierminister" :
                    sorglosPaket ? "Rundum-sorglos-Paket" :
                    StringTools.uppercaseFirstChar(prevNode.form() + main.lowForm());
    if (support.isAcceptedBySpellchecker(concat) && !prohibitedCompounds.contains(concat)
      || hardcodedConcatenations.contains(concat)) {
      match = match.withCorrector(NodeCorrector.replaceNodes(prevNode, main, concat));
    }
    return match;
  }

  /**
   * Reports "ein der" before a genitive plural noun in an apposition to a subject. The fix
   * replaces "ein" with a comma and the genitive singular indefinite article matching the noun's
   * gender, and inserts a comma after the noun unless punctuation follows.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  static NodePattern agreementApposition() {
    return N.inFormSequence(0, "ein", "der")
            .and(reportWithPrevWord)
            .afterHead()
            .withHead("appos", N.withHeadRelation("nsubj").includeIntoReport())
            .withNeighbor(2, N.withHeadRelation("amod").pos("(PA2:GEN:PLU|ADJ:GEN:PLU.*SUP).*"))
            .withDependent("nmod", N.pos("SUB:GEN:PLU.*").markAs("Nmod").includeIntoReport().withOptionalDependent("nmod", N.afterHead().markAs("SecondNmod")))
            .message("Unpassender Artikel am „$Nmod“ im Genitiv?")
            .and((node, match) -> {
              // SecondNmod is optional; when present the closing comma goes after it instead.
              Node nmod = match.getMarkedNode("Nmod");
              Node secondNmod = match.findMarkedNode("SecondNmod");
              AgreementSet headSet = create(nmod);
              if (headSet == null) return null;
              // Without an agreement set for the noun, or without a synthesized genitive article,
              // the match is dropped.
              List<String> einInGenitive = node.tree().treeSupport().inflectNode(node, "ART:IND.*", "ART:IND:GEN:SIN:" + StyleRules.pickGender(nmod));
              if (einInGenitive.isEmpty()) return null;

              NodeCorrector toGenitiveFormAddComma = NodeCorrector.replace(node, ", " + einInGenitive.get(0));
              Node mod = secondNmod != null ? secondNmod : nmod;
              match = mod.nextNode() != null && !mod.nextNode().hasHeadRelation("punct")
              ? match.withCorrector(toGenitiveFormAddComma.join(NodeCorrector.insertAfter(mod, ",")))
              : match.withCorrector(toGenitiveFormAddComma);
              return match;
            });
  }

  @Nullable
  NodeMatch check(NodeMatch match) {
    // For "A und B ist" with a verb present, the problem is the verb's number, not case
    // government, so the government path is skipped.
    boolean governmentIssue = hasGovernmentIssue() && (!incorrectConjSubjectAgreement.matches(main) || verbs.isEmpty());
    boolean agreementIssue = hasAgreementIssue();
    if (!governmentIssue && !agreementIssue) return null;

    Set<Node> allReported = new HashSet<>();
    // Each candidate form becomes one alternative corrector; the reported nodes are unioned for
    // the message and the quote check.
    List<InflectedForm> toTry = possibleInflections(governmentIssue);
    if (redundantInfMorpho.matches(main)) {
      toTry = toTry.stream().filter(form -> form.gender == null || !form.gender.equals(Gender.NEU) || !form.number.equals(Number.SIN)).toList();
    }

    if (agreementIssue) {
      Node prevNode = main.prevNode();
      // Before regular inflections, a "lowercase adjective + noun" pair may be offered as one
      // compound.
      if (concatenationCandidateNoun.matches(main) && prevNode != null) {
        match = suggestConcatenation(match, prevNode, main);
      }
    }

    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form, true);
      allReported.addAll(correctors.keySet());
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }

    // A quoted head without determiner is skipped when every reported word is inside the quotes,
    // since quoted text keeps its form.
    if (headInQuotesNoDet.matches(main) && allReported.stream().noneMatch(not(insideQuotes)::matches)) {
      return null;
    }

    // Joins "wo" with its preposition only when the phrase has some consistent reading in any
    // case, so the error lies in the split spelling.
    if (woPrep.matches(this.prep) && !commonFeatures(EnumSet.allOf(Case.class)).isEmpty()) {
      match = match.withCorrector(NodeCorrector.replaceNodes(this.prep.neighbor(-1), this.prep, "wo" + this.prep.lowForm())).withReportedNodes(this.prep);
    }
    // For conjuncts that share features with their head, the head is also touched.
    if (featureSharingConj.matches(main)) {
      match = match.withTouchedNode(main.head());
    }
    return match.withTouchedNodes(node2Features.keySet()).withMessage(governmentIssue ?
                                                                      governmentMessage() :
                                                                      agreementMessage(allReported, toTry));
  }

  /**
   * True when the members share no feature bundle within the allowed cases.
   */
  boolean hasAgreementIssue() {
    return commonFeatures(possibleCases.allowed()).isEmpty();
  }

  /**
   * True when every word (main always counted, -e/-en adjectives otherwise ignored) has no form
   * that fits the context's cases, number, gender and declension.
   */
  boolean hasGovernmentIssue() {
    return EntryStream.of(node2Features).allMatch((n, s) -> n != main && meaninglessAdjForm.matches(n) || filterByContext(s, possibleCases.allowed()).isEmpty());
  }

  /**
   * A head forced plural whose forms are all singular names its quantifier. Unrestricted cases
   * give the generic text; otherwise the message lists the allowed cases and their reason.
   */
  private String governmentMessage() {
    NodeMatch match = lexicallyPlural.match(main);
    if (match != null && node2Features.containsKey(main) && node2Features.get(main).stream().allMatch(f -> f.number == Number.SIN)) {
      Node reason = match.findMarkedNode(PLURAL_QUANTIFIER);
      return (reason != null ? reason.quotedPresentableText() : "Der Kontext")
        + " erfordert Plural";
    }
    if (!possibleCases.isRestricted()) return FEHLERHAFTE_BEUGUNG;
    return possibleCases.reason() +
      " erfordert " + MessageUtil.coordinate(StreamEx.of(possibleCases.allowed()).map(c -> c.presentable).toList(), " oder ", " oder ");
  }

  /**
   * Builds the message from what was reported. A verb means a noun-verb mismatch. With one
   * reported word the text names its role, then adds plural or gender detail and the single
   * allowed case. Example: only a determiner "der", cases {AKK}, gender MAS, singular gives
   * "Unpassender Artikel am männlichen" plus the quoted lemma plus " im " and the case name.
   */
  private String agreementMessage(Set<Node> allReported, List<InflectedForm> triedForms) {
    Node singleNode = FeatureUtil.singleOrNull(allReported);
    if (verbs.stream().anyMatch(allReported::contains)) return "Fehlende Übereinstimmung zwischen Nomen und Verb?";
    String msg = singleNode == null ? FEHLERHAFTE_BEUGUNG :
                 singleNode == det && singleNode.hasPos("PRO:(IND|DEM|RIN).*") && !singleNode.hasPos("ART.*") ? "Unpassendes Pronomen" :
                 singleNode == det ? "Unpassender Artikel" :
                 singleNode == prep ? "Unpassende verschmolzene Präposition" :
                 relatives.contains(singleNode) ? "Unpassendes Relativpronomen" :
                 singleNode != main && det != null ? "Falsche Adjektivwortendung" : "Falsche Wortendung";
    Case caze = FeatureUtil.singleOrNull(possibleCases.allowed());
    if (singleNode != null) {
      // Adjective endings are explained by the determiner type: none, definite (der), indefinite
      // (ein), or other.
      if (singleNode != main && singleNode != det && singleNode != prep && !relatives.contains(singleNode)) {
        msg += det == null
               ? " des artikellosen " + (singleNode.hasPos("PA.*") ? "Partizips" : "Adjektivs")
               : det.hasLemma("der") ? " nach bestimmtem Artikel" : det.hasLemma("ein") ? " nach unbestimmtem Artikel" : "";
      }
      Number number = singleNumber(StreamEx.of(triedForms));
      Gender gender = number == null ? null : FeatureUtil.singleOrNull(possibleGenders);
      // In plural the case goes into the plural phrase, so caze is cleared to avoid naming it
      // twice.
      if (number == Number.PLU) {
        msg += " an " + main.quotedPresentableText()
               + " im " + (caze == null ? "" : caze.presentable + "-") + "Plural";
        caze = null;
      } else if (gender != null && gender != Gender.ALG) {
        String mainLemma = FeatureUtil.singleOrNull(new HashSet<>(main.lemmaReadings()));
        String acticle = relatives.contains(singleNode) ? " beim " : " am ";
        msg += acticle + gender.presentable() + "en " + (mainLemma != null ? main.tree().treeSupport().quote(mainLemma) : "Wort");
      }
    }
    if (caze != null) {
      msg += " im " + caze.presentable;
    }
    return msg + "?";
  }

  /**
   * Starts from the head's context-fitting forms, or a neutral ALG/P3 placeholder when the head
   * has none, and unifies with every member in turn. Example: head forms {MAS SIN NOM, MAS SIN
   * AKK}, det "den" {MAS SIN AKK, PLU DAT} leave {MAS SIN AKK}. An empty set means an agreement
   * issue.
   */
  Set<InflectedForm> commonFeatures(Set<Case> possibleCases) {
    Set<InflectedForm> unified = new HashSet<>(filterByContext(node2Features.containsKey(main) ?
                                                               node2Features.get(main) :
                                                               List.of(new InflectedForm(Gender.ALG, null, null, null, Person.P3)), possibleCases));
    // Plural and genitive copies widen what the head accepts before members are unified.
    if (allowPluralAdjOnSingularNoun.matches(main)) {
      unified.addAll(unified.stream().map(f -> f.withNumber(Number.PLU)).toList());
    }
    if (allowGenInterpretationsOfProperNoun.matches(main)) {
      unified.addAll(unified.stream().map(f -> f.withCase(Case.GEN)).toList());
    }
    // Relative pronouns take their own case from their clause, so only gender and number of
    // readings valid there are unified with the head.
    for (Node node : relatives) {
      if (node2Features.get(node) == null) continue;
      Set<Case> relCases = calcPossibleCases(node).allowed();
      List<InflectedForm> forms =
        node2Features.get(node).stream().filter(f -> relCases.contains(f.caze))
                     .map(f -> new InflectedForm(f.gender, f.number, null, null, null)).toList();
      unified = unifyFeatures(unified, forms);
    }
    // det and prep may be null and conjuncts have no feature entry; map lookups then return null
    // and those words add no constraint.
    for (Node node : StreamEx.of(adjectives).append(verbs).append(det).append(prep).append(conj).toList()) {
      LinkedHashSet<InflectedForm> forms = node2Features.get(node);
      if (forms != null) {
        unified = unifyFeatures(unified, filterByContext(forms, possibleCases));
      }
      else if (fixablePredicativeAdj.matches(node)) {
        // A predicative-only adjective in attributive position cannot agree, so the result is
        // empty and an agreement issue is reported.
        return Set.of();
      }
    }
    return unified;
  }

  /**
   * Enumerates the candidate target forms: gender × number × case, with gender only in singular.
   * Example: genders [MAS], numbers [SIN, PLU], cases {NOM, AKK} give four forms. A form survives
   * only if some word could take it, the head set already has that number, or a special case
   * applies.
   */
  private List<InflectedForm> possibleInflections(boolean governmentIssue) {
    List<Gender> genders = StreamEx.of(Gender.values()).filter(f -> possibleGenders.isEmpty() || possibleGenders.contains(f)).toList();
    // A third-person head with only ALG gender would get no useful endings, so MAS is used as the
    // default.
    if (mainPerson.equals(Person.P3) && genders.stream().allMatch(g -> g.equals(Gender.ALG))) {
      genders = List.of(Gender.MAS);
    }
    List<Number> numbers = pluralHeadWithFusedPreposition(main, this.prep) ? List.of(Number.values())
                                                                           : numberRestriction != null
                                                                             ? List.of(numberRestriction)
                                                                             : withOrderNumeral.matches(main) ? List.of(Number.SIN) : List.of(Number.values());
    Node prep = findPreposition(main);
    Node head = main.head();
    // Heads at the root without preposition are tried as nominative, except idioms that already
    // fix their case; "entsprechend" takes dative.
    Set<Case> cases =
      accusativePhrase.matches(main) ? possibleCases.allowed() :
      (head == null || (Case.misparsedFlatHead.matches(main) && head.head() == null)) && prep == null ? Set.of(Case.NOM) :
      GermanTreePatterns.entsprechend.matches(prep) ? Set.of(Case.DAT) :
      possibleCases.allowed();
    Set<InflectedForm> common = commonFeatures(EnumSet.allOf(Case.class));
    List<InflectedForm> result = new ArrayList<>();
    for (Number number : numbers) {
      for (Case caze : cases) {
        for (Gender gender : number == Number.SIN ? genders : Collections.singletonList((Gender)null)) {
          // In plural an indefinite article is removed (inflectArt), so the adjectives need strong
          // (SOL) endings.
          AdjDeclination declination = det != null && det.hasPos("ART:IND.*") && number == Number.PLU ? AdjDeclination.SOL : adjDeclination;
          InflectedForm form = new InflectedForm(gender, number, caze, declination, mainPerson);
          // For a government issue the existence test ignores case, since the case itself is what
          // must change.
          InflectedForm shouldExist = governmentIssue ? new InflectedForm(gender, number, null, adjDeclination, mainPerson) : form;
          if (!hasAnyCompatibleWord(shouldExist) && common.stream().noneMatch(f -> f.number == number) &&
              (!incorrectConjSubjectAgreement.matches(main) || verbs.isEmpty()) &&
              !neutralPronoun.matches(main)) continue;
          result.add(form);
        }
      }
    }
    return result;
  }

  /**
   * True when some word (except -e/-en adjectives) has a form unifying with the candidate, or when
   * the head's lexical number, addressee form, misshaped subject, doubtful attachment, superlative
   * or archaic dative ending makes the candidate plausible anyway.
   */
  private boolean hasAnyCompatibleWord(InflectedForm form) {
    return EntryStream.of(node2Features)
                      .anyMatch((node, forms) -> !meaninglessAdjForm.matches(node) &&
                                                 forms.stream().anyMatch(f -> f.unify(form) != null)) ||
           form.number == Number.PLU && lexicallyPlural.matches(main) ||
           form.number == Number.SIN && singularByDependentNummod.matches(main) ||
           possiblyMisshapedSubject.matches(main) || pluralVocative.matches(main) || conjAttachmentAmbiguity.matches(main) ||
           predicativeSuperlativeAdj.matches(main) ||
           dativeSgMNFormInE.matches(main) && possibleCases.allowed().contains(Case.DAT);
  }

  /**
   * Keeps forms whose case is allowed and whose gender, number and declension fit the set's
   * restrictions; null features pass each test.
   */
  private List<InflectedForm> filterByContext(Collection<InflectedForm> forms, Set<Case> cases) {
    return StreamEx.of(forms).filter(
        f -> f.matchesCase(cases) &&
             isGenderCompatibleWithContext(f.gender) &&
             FeatureUtil.areCompatible(numberRestriction, f.number) &&
             FeatureUtil.areCompatible(adjDeclination, f.adjDecl)
    ).toList();
  }

  /**
   * Any gender passes when either side is unknown or common gender (ALG) is involved.
   */
  private boolean isGenderCompatibleWithContext(Gender gender) {
    return gender == null || gender == Gender.ALG || possibleGenders.isEmpty() || possibleGenders.contains(Gender.ALG) || possibleGenders.contains(gender);
  }

  /**
   * Dative singular masculine/neuter nouns in -e whose form differs from every lemma (archaic
   * dative like "Hause"); forceInflection uses it.
   */
  private static final NodePattern looksLikeArchaicDatSg = N.form(".+e").pos("SUB:DAT:SIN:(MAS|NEU)").and(node -> {
    String form = node.lowForm();
    return node.lemmaReadings().stream().noneMatch(lemma -> lemma.toLowerCase(Locale.ROOT).equals(form));
  });

  /**
   * Forces dative inflection for nouns whose they are usually lacking but have such form in archaic Dat.Sg
   */
  private static boolean forceInflection(@NotNull InflectedForm form, Node target) {
    // Such words are re-inflected even when a reading already fits the candidate dative form.
    return form.caze == Case.DAT && (form.gender == Gender.MAS || form.gender == Gender.NEU) && looksLikeArchaicDatSg.matches(target);
  }

  /**
   * Returns one corrector per word that must change for the candidate form. If any word cannot be
   * inflected the whole candidate yields an empty map. The head is skipped when inflectMain is
   * false.
   */
  Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form, Boolean inflectMain) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    boolean normalizePrep = false;
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      if (!inflectMain && target.equals(main)) continue;
      // In the "A und B ist" case only verbs are corrected, since the nouns are fine.
      if (incorrectConjSubjectAgreement.matches(main) && !verbs.contains(target)) continue;
      if (relatives.contains(target)) continue;
      // Words that already have a fitting reading stay untouched.
      if (entry.getValue().stream().anyMatch(f -> f.unify(form) != null) && !forceInflection(form, target)) continue;
      // Fused prepositions are not inflected directly; the flag triggers the normalisation at the
      // end.
      if (anyFusedPreposition.matches(target)) {
        normalizePrep = true;
        continue;
      }
      NodeCorrector correctors = form.inflect(target, det);
      if (correctors == null) return Collections.emptyMap();
      result.put(target, correctors);
    }

    // Adjectives without readings are handled here: viel/wenig forms are shortened before
    // uncountable nouns, and predicative-only adjectives get an attributive ending.
    for (Node adj : adjectives) {
      if (possibleMisparsedAdverb.matches(adj) && uncountableNoun.matches(main)) {
        result.put(adj, NodeCorrector.regexReplace(adj, "(viel|wenig).+", "$1"));
      }
      if (!node2Features.containsKey(adj) && fixablePredicativeAdj.matches(adj)) {
        result.put(adj, form.inflectPredicative(adj));
      }
    }
    for (Node relative : relatives) {
      NodeCorrector relCorrector = form.inflectRel(relative);
      if (relCorrector != null) {
        result.put(relative, relCorrector);
      }
    }

    // Each conjunct with its own issue is corrected with its candidates of the same case, narrowed
    // to the same number when several remain. Its corrections are added only if they produce
    // suggestions and the word has no corrector yet.
    for (Node conj : this.conj) {
      AgreementSet conjSet = AgreementSet.create(conj);
      if (conjSet != null && (conjSet.hasAgreementIssue() || conjSet.hasGovernmentIssue())) {
        List<InflectedForm> conjForms = conjSet.possibleInflections(false)
                                               .stream().filter(f -> f.caze == form.caze).toList();
        if (conjForms.size() > 1) {
          conjForms = conjForms.stream().filter(f -> f.number == form.number).toList();
        }
        for (InflectedForm conjForm : conjForms) {
          Map<Node, NodeCorrector> conjResult = conjSet.imposeFeatures(conjForm, true);
          for (Node n : conjResult.keySet()) {
            if (!conjResult.get(n).calcSuggestions(n.form()).isEmpty()) {
              result.putIfAbsent(n, conjResult.get(n));
            }
          }
        }
      }
    }

    // The fused preposition is replaced by its normalized form when a correction needs it, an
    // indefinite-pronoun adjective or pronoun head is involved, the target is plural, or a
    // determiner follows.
    if (anyFusedPreposition.matches(this.prep) &&
        (normalizePrep ||
         N.withDependent("amod", N.pos("PRO:IND.*")).matches(main) ||
         form.number == Number.PLU ||
         main.hasPos("PRO.*") ||
         this.det != null)) {
      result.put(this.prep, NodeCorrector.replace(this.prep, GermanValences.normalizePreposition(this.prep)));
    }
    return result;
  }

  /**
   * Pairwise unification of the two sets, keeping only compatible results; empty if either input
   * is empty.
   */
  private static Set<InflectedForm> unifyFeatures(Collection<InflectedForm> forms1, Collection<InflectedForm> forms2) {
    return StreamEx.of(forms1).flatMap(f1 -> StreamEx.of(forms2).map(f1::unify).filter(Objects::nonNull)).toSet();
  }

  enum Gender {
    MAS,
    FEM,
    NEU,
    ALG;

    /**
     * ALG has no adjective form here and throws, so callers must rule it out first.
     */
    String presentable() {
      return switch (this) {
        case MAS -> "männlich";
        case FEM -> "weiblich";
        case NEU -> "neutral";
        default -> throw new UnsupportedOperationException();
      };
    }
  }

  enum Number {
    SIN,
    PLU
  }

  /**
   * toString drops the leading P, so P3 prints as "3", the person field used in verb tag regexes.
   */
  enum Person {
    P1, P2, P3;

    public String toString() {
      return name().substring(1);
    }
  }

  /**
   * Feature bundle read from one tag; any field may be null, meaning unspecified and compatible
   * with everything in unify.
   */
  record InflectedForm(Gender gender, Number number, Case caze, AdjDeclination adjDecl, Person person) {
    /**
     * Sentinel stored in the cache for tags without features, because computeIfAbsent does not
     * store a null result.
     */
    private static final InflectedForm EMPTY = new InflectedForm(null, null, null, null, null);

    private static final NodePattern zimmernNotActivity = N.formCaseSensitive("Zimmern").withDependent("case", N.form("in"));

    private static final NodePattern punktenNotNoun = N.formCaseSensitive("\\p{Lu}.+punkten");

    /**
     * Lemmas whose readings fromNode discards.
     */
    private static final Pattern unlikelyLemmas = Pattern.compile("Sitzreihen|\\p{Lu}.+hinweisen|Freunden");

    // capitalized finite verb after an opening quote that got no verb tags
    private static final NodePattern probablyFalseNoVerbMorphoAfterQuote =
      capitalized.directlyAfter(openingQuotation).noPos("VER:.*").and(finiteVerb);

    /**
     * Returns null on any incompatible feature; ALG is compatible with any gender. The result
     * takes the more specific value: ALG+FEM gives FEM, null+MAS gives MAS.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Nullable
    InflectedForm unify(InflectedForm another) {
      if (!FeatureUtil.areCompatible(caze, another.caze)) return null;
      if (gender != Gender.ALG && another.gender != Gender.ALG && !FeatureUtil.areCompatible(gender, another.gender)) return null;
      if (!FeatureUtil.areCompatible(number, another.number)) return null;
      if (!FeatureUtil.areCompatible(adjDecl, another.adjDecl)) return null;
      if (!FeatureUtil.areCompatible(person, another.person)) return null;

      Gender commonGender = gender == null ? another.gender :
                            another.gender == null ? gender :
                            gender == Gender.ALG ? another.gender : gender;
      return new InflectedForm(commonGender, FeatureUtil.unifyValues(number, another.number), FeatureUtil.unifyValues(caze, another.caze), FeatureUtil.unifyValues(adjDecl, another.adjDecl),
                               FeatureUtil.unifyValues(person, another.person));
    }

    @Override
    public String toString() {
      return StreamEx.of(gender, number, caze, adjDecl, person).filter(Objects::nonNull).joining("+");
    }

    /**
     * Finite-verb tokens, excluding capitalized ones in subject or object positions, which are
     * likely nouns.
     */
    private static final NodePattern definitelyFiniteVerb = or(finiteVerb, misspelledFiniteVerb)
      .andOr(not(capitalized), not(N.withHeadRelation("nsubj.*|i?obj|obl")));

    /**
     * amod words that are sentence-initial or lowercase; fromNode keeps only their adjective,
     * participle or pronoun readings.
     */
    private static final NodePattern misparsedSubstantive = N.withHeadRelation("amod").andOr(firstToken, not(capitalized));
    private static final NodePattern misparsedCapitalizedArticle = capitalizedMiddle.noPos().and(lowercasedHasPos("ART.*"));

    /**
     * Capitalized non-initial words whose lowercase form is an adjective or participle and that
     * are untagged or amod; inflected as adjectives.
     */
    private static final NodePattern misparsedCapitalizedAdjective = capitalizedMiddle.andOr(N.noPos(), N.withHeadRelation("amod")).and(lowercasedHasPos("(ADJ|PA[12]).*"));
    private static final NodePattern lowercasedIsPronoun = lowercasedHasPos("PRO.*");
    /**
     * ein after a determiner ("der eine") and beid, which take adjective endings built by
     * applyAdjEndings.
     */
    private static final NodePattern needAdjEnding = or(
      N.lemma("ein").withPrevSibling(N.withHeadRelation("det(:poss)?")),
      N.lemma("beid")
    );

    /**
     * The branch order matters: verbs first, then ein/beid, adjective-like words, nouns (not
     * lowercase pronouns), articles and pronouns. Null means the word cannot be corrected, which
     * makes imposeFeatures drop the candidate.
     */
    @Nullable
    NodeCorrector inflect(Node target, @Nullable Node det) {
      if (definitelyFiniteVerb.matches(target)) return inflectVerb(target);
      if (needAdjEnding.matches(target)) return applyAdjEndings(target);
      if (target.hasPos("(ADJ|PA[12]).*") || misparsedCapitalizedAdjective.matches(target) || AgreementSet.substantivizedAdj.matches(target)) return inflectAdjLike(target);
      if (target.hasPos("SUB.*") && !lowercasedIsPronoun.matches(target)) return inflectNoun(target);
      if (target.hasPos("ART.*") || misparsedCapitalizedArticle.matches(target)) return inflectArt(target);
      if (target.hasPos("PRO.*") || lowercasedIsPronoun.matches(target)) return inflectPro(target, det);
      return null;
    }

    private NodeCorrector inflectVerb(Node target) {
      // Imperative or 1st/3rd subjunctive-I tags become KJ1 or present; all others keep their
      // tense group. Example: tag VER:3:PLU:PRÄ with P3 SIN yields the target VER:3:SIN:PRÄ.* .
      String tense = target.hasPos(".*(IMP|[13]:(SIN|PLU):KJ1).*") ? (AgreementSet.looksLikeKJ1.matches(target) ? ":KJ1" : ":PRÄ") : ":$4";
      return NodeCorrector.inflect(target, "VER(.*):([123]|IMP):(SIN|PLU):(.*)",
                                   "VER$1:" + (person == null ? "[213]" : person)
                                   + ":" + (number == null ? "(SIN|PLU)" : number)
                                   + tense + ".*");
    }

    private NodeCorrector inflectNoun(Node target) {
      // No plural exists for "ich", so no corrector is made and the candidate is dropped.
      if (number == Number.PLU && target.hasForm("ich")) return null; // plural "ich" is not a word
      return NodeCorrector.inflect(target, "SUB.*", "SUB.*:" + caseNumGenderRegexp() + ".*");
    }

    /**
     * Turns a predicative tag into an attributive one by inserting case, number, gender and the
     * declension, keeping the degree and the optional VER suffix.
     */
    private NodeCorrector inflectPredicative(Node adj) {
      return NodeCorrector.inflect(adj, "(ADJ|PA2):PRD:(GRU|KOM|SUP)(:VER)?", "$1:" + caseNumGenderRegexp() + ":$2" + (adjDecl == null ? ".*" : ":" + adjDecl) + "$3.*");
    }

    /**
     * Builds endings from the paradigm of "gut": each synthesized form keeps its ending after
     * "gut" and gets the target's stem. Example: lemma "beide" gives stem "beid", so "guten"
     * becomes "beiden"; lemma "ein" keeps "ein", so "gutes" becomes "eines".
     */
    private NodeCorrector applyAdjEndings(Node target) {
      if (target.lemmaReadings().isEmpty()) return null;
      String lemma = target.lemmaReadings().isEmpty() ? target.form().replaceFirst("(.+)(e[mnsr]?)$", "$1") :
                     target.lemmaReadings().get(0).replaceFirst("(.+)e$", "$1");
      List<String> form =
        target.tree().treeSupport()
              .synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)", "ADJ:" + caseNumGenderRegexp() + ":GRU:" + (adjDecl == null ? ".*" : adjDecl))
              .stream().map(adj -> lemma + adj.substring(3)).toList();
      return NodeCorrector.replace(target, form);
    }

    /**
     * Regular tag-based inflection first; if it suggests nothing and the word has no nominal
     * dependents, endings are built by analogy with applyAdjEndings.
     */
    private NodeCorrector inflectAdjLike(Node target) {
      NodeCorrector adjCorrector = NodeCorrector.inflect(target, "(ADJ|PA[12])(:...){3}(.*)(IND|DEF|SOL)(.*)",
                                                         "$1:" + caseNumGenderRegexp() + "$3" + (adjDecl == null ? "$4" : adjDecl) + "$5");
      return adjCorrector.calcSuggestions(target.form()).isEmpty() && !SpellingRules.withNominalDependents.matches(target) ?
       applyAdjEndings(target) : adjCorrector;
    }

    NodeCorrector inflectArt(Node target) {
      // "ein" has no plural, so in plural the indefinite article is removed.
      if (target.hasPos("ART:IND.*") && number == Number.PLU) {
        return NodeCorrector.removeNode(target);
      }
      return NodeCorrector.inflect(target, "ART.*", "ART.*:" + caseNumGenderRegexp() + ".*");
    }

    /**
     * Synthesizes forms of "der" in the relative's own clause cases with the candidate's number
     * and gender. In dative plural "den" is swapped for "denen". Returns null if the current form
     * is already among them.
     */
    NodeCorrector inflectRel(Node target) {
      FeatureRestriction<Case> cases = calcPossibleCases(target);
      List<String> replacements =
        target.tree().treeSupport().synthesize(
          target.form(), "der", "ART.*",
          "ART.*:(" + StreamEx.of(cases.allowed()).map(Enum::name).joining("|") + "):" + numRegex() + ":" + genderRegex() + ".*");
      if (this.numRegex().matches(".*PLU.*") && cases.allowed().contains(Case.DAT)) {
        replacements.removeIf(r -> r.equals("den"));
        replacements.add("denen");
      }
      return !replacements.contains(target.form()) ? NodeCorrector.replace(target, replacements) : null;
    }

    NodeCorrector inflectPro(Node target, @Nullable Node det) {
      // A determiner pronoun must stay attributive (BEG), and personal pronouns are allowed only
      // when the word is not the determiner.
      String expectedKind = target == det ? "BEG" : "BEG|STV";
      String allowedKinds = (target == det ? "" : "PER|") + "POS|DEM|IND|RIN";
      // Subjects get no kind suffix; ALG pronouns keep ALG; a number segment appears only if the
      // lowercase form has number readings; $5 keeps any trailing person marker.
      String kindSuffix = target.hasHeadRelation("nsubj.*") ? "" : "(:(" + expectedKind + "|B/S))?";
      String genderStr = N.onlyPos(".*ALG.*").matches(target) ? "ALG" : gender == null ? ".*" : gender.toString();
      String numberStr = !lowercasedHasPos(".*(SIN|PLU).*").matches(target) ? "" : (":" + numRegex());
      return NodeCorrector.inflect(target, "PRO:(" + allowedKinds + ").*(MAS|FEM|NEU|ALG|NOG)(:(BEG|STV|B/S))?(:[123]:B)?",
                                   "PRO:(" + allowedKinds + "):" + caseRegex() + numberStr + ":" + genderStr + kindSuffix + "$5");
    }

    /**
     * Null features become ".*": AKK, SIN, null gender gives "AKK:SIN:.*".
     */
    private String caseNumGenderRegexp() {
      return caseRegex() + ":" + numRegex() + ":" + genderRegex();
    }

    private String genderRegex() { return gender == null ? ".*" : gender.toString(); }
    private String numRegex() {
      return number == null ? ".*" : number.toString();
    }
    private String caseRegex() {
      return caze == null ? ".*" : caze.toString();
    }

    boolean matchesCase(Set<Case> cases) {
      return caze == null || cases.contains(caze);
    }

    private InflectedForm withNumber(Number number) {
      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    private InflectedForm withCase(Case caze) {
      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    /**
     * Shared across threads, so wrapped in a synchronized map; keyed by the full tag string.
     */
    private static final Map<String, InflectedForm> cache = Collections.synchronizedMap(new HashMap<>());
    @Nullable
    static InflectedForm fromPos(String pos) {
      InflectedForm result = cache.computeIfAbsent(pos, InflectedForm::doCreate);
      return result == EMPTY ? null : result;
    }

    /**
     * Looks up each feature among the colon-separated tag parts. Declension is read only from
     * adjective or participle tags. Person comes from 1/2/3, imperative means P2, nouns and
     * pronouns default to P3. Example: SUB:NOM:SIN:MAS gives MAS SIN NOM P3; a tag with no feature
     * parts gives EMPTY.
     */
    @NotNull
    private static InflectedForm doCreate(String pos) {
      Set<String> parts = new HashSet<>(Arrays.asList(pos.split(":")));
      Gender gender = FeatureUtil.findEnumConstant(parts, Gender.values());
      Number number = FeatureUtil.findEnumConstant(parts, Number.values());
      Case caze = FeatureUtil.findEnumConstant(parts, Case.values());
      AdjDeclination adjDecl = pos.startsWith("ADJ") || pos.startsWith("PA") ? FeatureUtil.findEnumConstant(parts, AdjDeclination.values()) : null;
      Person person = parts.contains("1") ? Person.P1 : parts.contains("2") ? Person.P2 : parts.contains("3") ? Person.P3 : parts.contains("IMP") ? Person.P2 : parts.contains("SUB") || parts.contains("PRO") ? Person.P3 : null;
      if (gender == null && number == null && caze == null && person == null) return EMPTY;

      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    private static final NodePattern beideNeedsAdjMorpho = N.lemma("beid").andOr(
      N.directlyAfter(N.withHeadRelation("det(:poss)?")),
      N.withHeadRelation("amod|nsubj(:pass)?|i?obj|obl|nmod|compound")
    );
    private static final NodePattern einNeedsAdjMorpho = N.lemma("ein").withPrevSibling(N.withHeadRelation("det(:poss)?"));
    private static final NodePattern lohnNoFemMorpho = N.lemma("Lohn");

    /**
     * Hardcoded forms come first, then ein/beid with adjective endings, special constructions and
     * the preposition. Only then are the word's tagger readings used, narrowed to the word classes
     * it is already tagged as, plus adjective and participle readings.
     */
    static List<InflectedForm> fromNode(Node node, @Nullable Node det, List<Node> verbs, Node prep) {
      String form = node.lowForm();
      // Forms whose readings are missing or misleading in the tagger are given fixed feature
      // lists.
      switch (form) {
        case "seiner", "ihrer", "deiner", "meiner" -> {
          return List.of(new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, null, null),
                         new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, null, null), new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, null, null));
        }
        case "aller" -> {
          return List.of(new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, null, null), new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, null, null));
        }
        case "ich" -> {
          return List.of(new InflectedForm(null, Number.SIN, Case.NOM, null, Person.P1));
        }
        case "wir" -> {
          return List.of(new InflectedForm(null, Number.PLU, Case.NOM, null, Person.P1));
        }
        case "du" -> {
          return List.of(new InflectedForm(null, Number.SIN, Case.NOM, null, Person.P2));
        }
        case "sie" -> {
          return List.of(new InflectedForm(null, null, Case.NOM, null, Person.P3), new InflectedForm(null, null, Case.AKK, null, Person.P3));
        }
        case "invalide", "nafri", "assi" -> { // can inflect any way for adjective
          return List.of(new InflectedForm(null, null, null, null, Person.P3));
        }
        case "wehrmacht" -> {
          return List.of(new InflectedForm(Gender.FEM, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, null, Person.P3),
                         new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, null, Person.P3), new InflectedForm(Gender.FEM, Number.SIN, Case.AKK, null, Person.P3));
        }
        case "vaterland" -> {
          return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(Gender.NEU, Number.SIN, Case.GEN, null, Person.P3),
                         new InflectedForm(Gender.NEU, Number.SIN, Case.DAT, null, Person.P3), new InflectedForm(Gender.NEU, Number.SIN, Case.AKK, null, Person.P3));
        }
      }
      // beide after a determiner or in argument role declines like an adjective: "beiden" fits
      // DEF/IND in all cases and SOL dative.
      if (beideNeedsAdjMorpho.matches(node)) {
        switch (form) {
          case "beide" -> {
            return List.of(new InflectedForm(Gender.ALG, Number.PLU, Case.NOM, AdjDeclination.SOL, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.AKK, AdjDeclination.SOL, null));
          }
          case "beider" -> {
            return List.of(new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, AdjDeclination.SOL, null));
          }
          case "beiden" -> {
            return List.of(new InflectedForm(Gender.ALG, Number.PLU, Case.NOM, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.AKK, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.DAT, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.NOM, AdjDeclination.IND, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.AKK, AdjDeclination.IND, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.DAT, AdjDeclination.IND, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, AdjDeclination.IND, null),
                           new InflectedForm(Gender.ALG, Number.PLU, Case.DAT, AdjDeclination.SOL, null));
          }
        }
      }
      // ein after a determiner ("der eine") takes adjective endings; each form lists its possible
      // slots.
      if (einNeedsAdjMorpho.matches(node)) {
        switch (form) {
          case "eine" -> {
            return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.NOM, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.NEU, Number.SIN, Case.AKK, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.MAS, Number.SIN, Case.NOM, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.FEM, Number.SIN, Case.NOM, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.FEM, Number.SIN, Case.AKK, AdjDeclination.DEF, null));
          }
          case "einen" -> {
            return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.NEU, Number.SIN, Case.DAT, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.MAS, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.MAS, Number.SIN, Case.DAT, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.MAS, Number.SIN, Case.AKK, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
                           new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, AdjDeclination.DEF, null));
          }
          case "einem" -> {
            return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.DAT, AdjDeclination.SOL, null),
                           new InflectedForm(Gender.MAS, Number.SIN, Case.DAT, AdjDeclination.SOL, null));
          }
          case "einer" -> {
            return List.of(new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, AdjDeclination.SOL, null),
                           new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, AdjDeclination.SOL, null));
          }
        }
      }
      if (einPaarAkk.matches(node)) {
        return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(Gender.NEU, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (noPosNeutralAdj.matches(node)) {
        return List.of(new InflectedForm(Gender.NEU, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(Gender.NEU, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (GermanDateChecker.dottedDateNode.matches(node) && node.hasHeadRelation("appos")) {
        return List.of(new InflectedForm(Gender.MAS, Number.SIN, Case.NOM, null, Person.P3),
                       new InflectedForm(Gender.MAS, Number.SIN, Case.GEN, null, Person.P3),
                       new InflectedForm(Gender.MAS, Number.SIN, Case.DAT, null, Person.P3),
                       new InflectedForm(Gender.MAS, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (zimmernNotActivity.matches(node)) {
        return List.of(new InflectedForm(Gender.NEU, Number.PLU, Case.DAT, null, Person.P3));
      }
      if (punktenNotNoun.matches(node)) {
        return Arrays.stream(Case.values()).map(c -> new InflectedForm(Gender.MAS, Number.PLU, c, null, Person.P3)).toList();
      }
      if (AgreementSet.singularAdjPronounInEn.matches(node)) {
        AdjDeclination decl = AdjDeclination.fromNPHead(node.head());
        if (decl == AdjDeclination.DEF || decl == AdjDeclination.IND) return List.of();
      }
      if (form.equals("downie")) {
        return List.of(new InflectedForm(Gender.ALG, null, null, null, Person.P3));
      }
      if (form.equals("ihr") && node.hasHeadRelation("nsubj.*")) {
        return List.of(new InflectedForm(null, Number.PLU, Case.NOM, null, Person.P2), new InflectedForm(Gender.FEM, Number.PLU, Case.AKK, null, null));
      }
      // A fused preposition not under an NER-labelled head gets one singular feature from its last
      // letter: s→NEU, n→MAS, r→FEM, otherwise no gender; case DAT or AKK. Example: "zur" gives
      // FEM SIN DAT or AKK, depending on datFusedPreposition. Other prepositions contribute
      // nothing.
      if (node == prep) {
        Node head = node.head();
        if (anyFusedPreposition.matches(node) && head != null && head.nerLabels().findAny().isEmpty()) {
          Case caze = AdjDeclination.datFusedPreposition.matches(node) ? Case.DAT : Case.AKK;
          Gender gender = node.form().endsWith("s") ? Gender.NEU : node.form().endsWith("n") ? Gender.MAS : node.form().endsWith("r") ? Gender.FEM : null;
          return List.of(new InflectedForm(gender, Number.SIN, caze, AdjDeclination.DEF, null));
        }
        return List.of();
      }

      // A capitalized finite verb after an opening quote is re-tagged in lowercase so its verb
      // readings become available.
      boolean missingVerbPos = probablyFalseNoVerbMorphoAfterQuote.matches(node);
      List<Tree.Reading> allReadings = missingVerbPos ? node.tagIndependentlyLowForm().tokenReadings() : node.tagIndependently().tokenReadings();
      if (allReadings.isEmpty()) return List.of();

      // Three-letter tag prefixes (SUB, ART, PRO…) of the word's current readings; independent
      // readings of other classes are dropped unless adjective, participle or recovered verb.
      Set<String> kinds = StreamEx.of(node.posReadings()).filter(pos -> !pos.isEmpty()).map(s -> s.substring(0, 3)).toSet();
      // "keinen" with an nmod is treated as singular.
      boolean avoidPlural = node.form().equalsIgnoreCase("keinen") && node.hasDependent("nmod");
      // Each filter removes readings known to mislead for a certain construction; a new exception
      // can be added as one more filter before the conversion to InflectedForm.
      return StreamEx.of(allReadings)
                       .filter(r -> r.lemma() != null && !unlikelyLemmas.matcher(r.lemma()).matches())
                       .map(r -> r.pos())
                       .filter(p -> p != null && !p.isEmpty())
                       .filter(p -> missingVerbPos && p.startsWith("VER") ||
                                    p.startsWith("PA") ||
                                    p.startsWith("ADJ") ||
                                    kinds.contains(p.substring(0, 3)))
                       .filter(p -> !avoidPlural || !p.contains("PLU"))
                       .filter(p -> !misparsedSubstantive.matches(node) || p.startsWith("ADJ") || p.startsWith("PA") || p.startsWith("PRO"))
                       .filter(p -> !AgreementSet.substantivizedAdj.matches(node) || !AgreementSet.withArticle.matches(node) || p.contains("IND") || p.contains("DEF") || p.contains("SOL"))
                       .filter(p -> !AgreementSet.animateSubstantivizedAdj.matches(node) || p.contains("MAS") || p.contains("FEM"))
                       .filter(p -> node != det || !p.startsWith("PRO") || (!p.contains("STV") && !p.contains("PER")))
                       .filter(p -> !verbs.contains(node) || p.startsWith("VER"))
                       .filter(p -> !AgreementSet.tagAsDay.matches(node) || !p.contains("NEU"))
                       .filter(p -> !AgreementSet.gruesse.matches(node) || !p.endsWith("INF"))
                       .filter(p -> !lohnNoFemMorpho.matches(node) || !p.contains("FEM"))
                       .filter(p -> !p.contains("SUB:DAT:SIN:MAS") || !SemanticRules.dayOfWeek.matches(node) || !node.hasForm(".+e"))
                       .filter(p -> (!node.form().equals("Ideale") && !node.form().equals("Idealen")) || !p.contains("ADJ"))
                       .map(InflectedForm::fromPos).filter(Objects::nonNull).toList();
    }
  }

}
