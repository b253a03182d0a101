/*
 * Builds the German grammar rule list that rules() returns. The list mixes rules supplied by other
 * classes with PatternRule objects built here, each giving an ID, a title, a description, an
 * optional reference, a NodePattern and worked examples. Each private builder returns a
 * NodePattern that matches a node of the dependency tree. It names related nodes with markAs and
 * attaches fixes either through correct(...) or through a lambda that reads the marked nodes back
 * from the match and returns a corrected match, or null to drop it. Static helpers such as
 * directlyAfterMehr and inflectToComparativeForm are shared by several builders, and every pattern
 * is composed when rules() runs.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextRange;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.punctOrEmoji;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.trueAlsoForConjHead;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.GermanTreePatterns.afterOpeningApos;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.dashes;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommas;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.infinitive;
import static ai.grazie.rules.de.GermanTreePatterns.uncountableNoun;
import static ai.grazie.rules.de.GermanTreePatterns.verbalClause;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.de.SpellingRules.beforeNounHasAux;
import static ai.grazie.rules.de.SpellingRules.lehr;
import static ai.grazie.rules.de.SpellingRules.secondPlRoot;
import static ai.grazie.rules.de.SpellingRules.to;
import static ai.grazie.rules.de.WordSeparation.infinitiveWithZuPhraseHead;
import static ai.grazie.rules.de.WordSeparation.noun;
import static ai.grazie.rules.de.WordSeparation.zu;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Has no instance state; every member is static, and rules() is the only entry point outside this
 * class.
 */
class GrammarRules {
  /**
   * The message constants are shared between a pattern's message(...) call and the matching
   * Example, so a rule's documented example shows the same text the pattern reports at runtime.
   */
  private static final String VERB_TO_SECOND_PLACE_MESSAGE = "Das Verb muss grundsätzlich an zweiter Stelle stehen";
  private static final String ARGUMENT_ORDER_MSG = "Falsche Reihenfolge der Akkusativ- und Dativargumente";
  private static final String DAS_DASS_MSG = "Überprüfen Sie die Verwendung von „das“ und „dass“";
  private static final String MISSING_ZU = "Haben Sie „zu“ vergessen?";
  private static final String SEPARABLE_VERB_MAIN_CLAUSE = "In einem Hauptsatz muss das Präfix eines trennbaren Verbs am Ende stehen";
  private static final String WANN_WENN_MSG = "In Nebensätzen muss „wenn“ und nicht „wann“ verwendet werden";
  private static final String WENN_WANN_MSG = "In Fragen (auch indirekten) muss „wann“ und nicht „wenn“ verwendet werden";
  private static final String ALS_WENN_MSG = "Die Konjunktion „als“ wird nicht bei Verben im Futur verwendet";
  private static final String KEIN_NICHT_MSG = "Vor Eigennamen ist „nicht“ zu verwenden";
  private static final String CONJUNCTION_EXPECTED = "Am Anfang eines neuen Satzteils wird eine Konjunktion erwartet";
  private static final String MISSING_EXPL = "Fehlendes Platzhalter-Wort?";
  private static final String MISSING_ES_MSG = "Eine ungewöhnliche Verkürzung macht den Satz unvollständig";
  private static final String COMPARATIVE_FORM_MSG = "Meinten Sie die Komparativform?";

  /**
   * Requires the immediately preceding token to be a bare "mehr" with no dependents, whose head is
   * neither a noun nor one of nicht, nichts, nie, niemand, niemals or vieles.
   * comparativeInsteadMehrWithAdj requires this context, and restorePredicativeAdjLikeForm
   * excludes it, so an adjective after such a "mehr" is handled by only one of the two.
   */
  private static final NodePattern directlyAfterMehr =
    N.directlyAfter(N.form("mehr").noDependents()
                      .andNot(N.withHead(N.form("ni(chts?|e(ma(nd|ls)?)?)|vieles")))
                      .andNot(N.withHead(N.pos("SUB.*"))));

  /**
   * Order matters only for the order in which rules are listed; List.of makes the result
   * immutable. All patterns, including the word lists in habenSein, are built again on each call.
   */
  static List<Rule> rules() {
    return List.of(
      Capitalization.rule(),
      WordSeparation.rule(),
      PrepositionIssues.rule(),
      VerbFormChoice.rule(),
      new Rule.PatternRule("Grammar.AGREEMENT", "Kongruenz und Rektion",
                           "Artikel, Adjektive, Substantive und Pronomen in einer Substantivgruppe müssen in Anzahl, Fall und Geschlecht übereinstimmen. Der Fall hängt vom Kontext ab, zum Beispiel von einem Verb oder einer Präposition. Außerdem müssen Subjekt und Prädikat in Person und Anzahl übereinstimmen.",
                           "https://de.wikipedia.org/wiki/Kongruenz_(Grammatik)",
                           NodePattern.or(
                             NodePattern.or(
                               possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|dep")),
                               N.withDependent("det(:poss)?|case|amod|cop|nummod"),
                               Case.misparsedFlatHead,
                               ReflexivePronouns.anyReflexivePronoun.withHeadRelation("expl:pv"),
                               AdjDeclination.substantivatedNeutralAdj)
                               .andOr(N.pos("(SUB|PA|PRO).*"),
                                      AgreementSet.vocative.pos("EIG.*"),
                                      N.pos("ADJ.*").noPos("ADV:.*").andOr(N.noHeadRelation("amod|xcomp"), AdjDeclination.substantivatedNeutralAdj),
                                      N.noPos())
                               .and((node, match) -> {
                                 // AgreementSet.create returns null when it cannot build an
                                 // agreement set for the node; the lambda then returns null, which
                                 // rejects the match. Otherwise set.check decides whether the
                                 // match is reported and with which fix.
                                 AgreementSet set = AgreementSet.create(node);
                                 return set == null ? null : set.check(match);
                               })
                               .andNot(WordSeparation.nounSeparation()),
                             restorePredicativeAdjLikeForm(),
                             alsSolcheAgreement(),
                             comparativeAfterJeDesto(),
                             AgreementSet.agreementApposition()),
                           new Example("Das ist <b>eine</b> Tisch.",
                                       "Unpassender Artikel am männlichen „Tisch“ im Nominativ?",
                                       "Das ist <b>ein</b> Tisch."),
                           new Example("Vielen Dank für <b>deine Brief</b>.",
                                       "Fehlerhafte Beugung im Akkusativ?",
                                       "Vielen Dank für <b>deinen Brief</b>.",
                                       "Vielen Dank für <b>deine Briefe</b>."),
                           new Example("Ich habe viele <b>Freunden</b>.",
                                       "Falsche Wortendung an „Freunden“ im Akkusativ-Plural?",
                                       "Ich habe viele <b>Freunde</b>.")),
      new Rule.PatternRule("Grammar.VERB_WORD_ORDER", "Die Position des Verbs im Satz",
                           "In der Grundposition eines Aussagesatzes und einer W-Frage steht das Verb an zweiter Stelle. Trennbare Präfixe, Hilfsverben, Modalverben und feste Präpositionen stehen am Ende. In Nebensätzen steht das Verb am Ende.",
                           "https://deutschegrammatik20.de/wortposition/grundposition-und-satzklammer/",
                           NodePattern.or(verbWordOrder(), verbWordOrderInImperativeClause()),
                           new Example("Leider ich <b>habe</b> keinen Hund.",
                                       VERB_TO_SECOND_PLACE_MESSAGE,
                                       "Leider <b>habe</b> ich keinen Hund."
                           ),
                           new Example("Sie sagte, dass man vielen Krankheiten <b>kann</b> vorbeugen.",
                                       "In einem Nebensatz mit „dass“ muss das Verb an letzter Stelle stehen",
                                       "Sie sagte, dass man vielen Krankheiten vorbeugen <b>kann</b>."
                           )
      ),
      new Rule.PatternRule("Grammar.WORD_REPETITION", "Wiederholtes Wort",
                           "Ein wiederholtes Wort (z.\u00a0B. „auch auch“) ist oft ein Fehler.", null,
                           CommonPatterns.repeatedWord((n1, n2) -> n1.headRelation().equals(n2.headRelation())
                                                                   || n1.headRelation().equals("dep") || n2.headRelation().equals("dep"))
                             .andNot(PunctuationRules.repeatedAdv)
                             .andNot(CommonPatterns.capitalizedMiddle)
                             .andNot(N.directlyAfter(CommonPatterns.capitalizedMiddle))
                             .andNot(N.directlyBefore(N.form("halb")))
                             .message("Haben Sie versehentlich „$_“ wiederholt?"),
                           new Example("Leider <b>habe habe</b> ich keinen Hund.",
                                       "Haben Sie versehentlich „habe“ wiederholt?",
                                       "Leider <b>habe</b> ich keinen Hund."
                           )
      ),
      new Rule.PatternRule("Grammar.HABEN_SEIN", "Hilfsverb im Perfekt",
                           "Manche Verben bilden das Perfekt mit „sein“ und manche mit „haben“.", null,
                           habenSein(),
                           new Example("Ich <b>habe</b> gekommen.",
                                       "„gekommen“ bildet das Perfekt mit „sein“",
                                       "Ich <b>bin</b> gekommen."
                           )
      ),
      ReflexivePronouns.rule(),
      new Rule.PatternRule("Grammar.ARGUMENT_ORDER", "Falsche Reihenfolge der Verbargumente",
                           "Akkusativ- und Dativargumente sollten in einem Satz in einer bestimmten Reihenfolge stehen.",
                           "https://deutschegrammatik20.de/wortposition/wortposition-dativ-akkusativ/",
                           verbArgumentOrder(),
                           new Example("Ich gebe <b>ihm es</b>.",
                                       ARGUMENT_ORDER_MSG,
                                       "Ich gebe <b>es ihm</b>."
                           )
      ),
      new Rule.PatternRule("Grammar.DAS_DASS", "Verwechslung von „das“ und „dass“",
                           "„Das“ wird als Artikel oder Pronomen verwendet, während „Dass“ eine Konjunktion ist, die einen Nebensatz einführt.",
                           "https://deutsch.lingolia.com/en/vocabulary/easily-confused-words/das-vs-dass",
                           dasDassConfusion(),
                           new Example("Peter sieht, <b>das</b> die Geldbörse fast leer ist.",
                                       DAS_DASS_MSG,
                                       "Peter sieht, <b>dass</b> die Geldbörse fast leer ist."
                           )
      ),
      new Rule.PatternRule("Grammar.WANN_WENN_ALS", "Verwechslung von „wann“, „wenn“ und „als“",
                           "„Wann“ wird als Fragewort in Fragen (auch indirekten) verwendet, während „Wenn“ und „Als“ in Nebensätzen verwendet werden. „Als“ wird normalerweise bei Verben im Futur nicht verwendet.",
                           "https://deutsch.lingolia.com/de/wortschatz/wann-wenn-als",
                           wannWennAlsConfusion(),
                           new Example("<b>Wenn</b> ist endlich wieder Sommer?",
                                       WENN_WANN_MSG,
                                       "<b>Wann</b> ist endlich wieder Sommer?"
                           )
      ),
      new Rule.PatternRule("Grammar.SEPARABLE_VERBS", "Falsche Verwendung von trennbaren Verben",
                           "In einem Nebensatz wird der trennbare Teil eines Verbs direkt vor einen Verbstamm angefügt, während er in einem Hauptsatz am Ende des Ausdrucks steht.",
                           "https://de.wiktionary.org/wiki/Hilfe:Haupt-_und_Nebensatzkonjugation",
                           prefixedVerbInMainClause(),
                           new Example("Der Zug <b>abfährt</b> um 6:44 Uhr vom Aachener Hauptbahnhof.",
                                       SEPARABLE_VERB_MAIN_CLAUSE,
                                       "Der Zug <b>fährt</b> um 6:44 Uhr vom Aachener Hauptbahnhof ab."
                           )
      ),
      Articles.rule(),
      new Rule.PatternRule("Grammar.ZU_INFINITIVE", "Verwendung von „zu“ in Infinitivsätzen",
                           "Nach bestimmten Verben und Wendungen muss der Infinitiv mit „zu“ verwendet werden.",
                           "https://deutsch.lingolia.com/de/grammatik/verben/infinitiv",
                           NodePattern.or(missingZuWithInfinitive(), incorrectUmZu()),
                           new Example("Ich lerne, geduldiger <b>sein</b>.",
                                       MISSING_ZU,
                                       "Ich lerne, geduldiger <b>zu sein</b>."
                           )
      ),
      new Rule.PatternRule("Grammar.INCOMPLETE_CLAUSE", "Unvollständiger Satz",
                           "Ein Satz ohne Subjekt oder (Hilfs-)Verb ist unvollständig.", null,
                           NodePattern.or(incompleteClause(), missingEsAfterApos(), missingEsSubject()),
                           new Example("Der <b>Umtausch</b> nicht mehr möglich.",
                                       "Fehlt ein Verb?",
                                       "Der <b>Umtausch</b> ist nicht mehr möglich."
                           ),
                           new Example("Wie <b>geht'</b> dir?",
                                       MISSING_ES_MSG,
                                       "Wie <b>geht's</b> dir?", "Wie <b>geht es</b> dir?"
                           )
      ),
      new Rule.PatternRule("Grammar.KEIN_NICHT", "Verwechslung von „kein“ und „nicht“",
                           "Im Zusammenhang mit Eigennamen sollte „nicht“ und nicht „kein“ verwendet werden.",
                           "https://deutsch.lingolia.com/de/grammatik/satzbau/verneinung",
                           keinNicht(),
                           new Example("Das ist <b>keine</b> Isabelle.",
                                       KEIN_NICHT_MSG,
                                       "Das ist <b>nicht</b> Isabelle."
                           )
      ),
      new Rule.PatternRule("Grammar.INCORRECT_CONJUNCTION", "Falsche Konjunktion",
                           "Um einen neuen Satzteil einzuleiten, sollten Konjunktionen verwendet werden.", null,
                           NodePattern.or(incorrectConjunction(), alsWie()),
                           new Example("Es ist schwieriger, <b>nach</b> man im Gefängnis war.",
                                       CONJUNCTION_EXPECTED,
                                       "Es ist schwieriger, <b>nachdem</b> man im Gefängnis war."
                           )
      ),
      WrongApostrophe.rule(),
      new Rule.PatternRule("Grammar.MISSING_EXPLETIVE", "Fehlendes Korrelat",
                           "Bei manchen Verben sollten Nebensätze durch Korrelate angekündigt werden.",
                           "https://studlib.de/14338/erziehung_sprachen/braucht_korrelate",
                           missingExpletive(),
                           new Example("Ich <b>liebe</b>, wie sie sich kleidet.",
                                       MISSING_EXPL,
                                       "Ich <b>liebe es</b>, wie sie sich kleidet."
                           )
      ),
      new Rule.PatternRule("Grammar.ADJECTIVES_WITHOUT_SUPERLATIVE", "Adjektive ohne Superlativform",
                           "Absolutadjektive können nicht gesteigert werden.",
                           "https://www.duden.de/sprachwissen/sprachratgeber/einzigste",
                           adjWithoutSuperlative(),
                           new Example("Das ist die <b>optimalste</b> Lösung.",
                                       "Der Superlativ „optimalste“ ist im Standarddeutschen unüblich",
                                       "Das ist die <b>optimale</b> Lösung.",
                                       "Das ist die <b>beste</b> Lösung."
                           )
      ),
      new Rule.PatternRule("Grammar.GENITIVE_FORM_ISSUES", "Falsche Platzierung der Genitivform",
                           "Die Genitivform sollte nach dem Bezugswort stehen.",
                           "https://www.studysmarter.de/schule/deutsch/grammatik/genitivattribut/",
                           genitiveFormBeforeHead(),
                           new Example("Man sollte die <b>Heimatlandes Traditionen</b> nicht vergessen.",
                                       "Setzen Sie die Genitivform „Heimatlandes“ nach „Traditionen“",
                                       "Man sollte die Traditionen <b>des Heimatlandes</b> nicht vergessen."
                           )
      ),
      new Rule.PatternRule("Grammar.ADJECTIVE_FORM_CHOICE", "Falsche Verwendung von Adjektivformen",
                           "Statt der Grundform in Verbindung mit „mehr“ die Komparativform des Adjektivs verwenden.",
                           "https://www.duden.de/sprachwissen/sprachratgeber/steigerung-komparation-deutsche-adjektive",
                           comparativeInsteadMehrWithAdj(),
                           new Example("Dieses Buch ist <b>mehr interessant</b>.",
                                       COMPARATIVE_FORM_MSG,
                                       "Dieses Buch ist <b>interessanter</b>.",
                                       "Dieses Buch ist <b>eher interessant</b>."
                           )
      )
    );
  }

  /**
   * Covers two directions. A "wie" that introduces the compared item after a comparative or after
   * "anders" becomes "als", as in "schneller wie" to "schneller als". An "als" after a base-form
   * adjective marked by so, genauso or gleich becomes "wie". The "als" fix sets its own message,
   * while the "wie" fix reports whichever message the comparative trigger carries.
   */
  private static NodePattern alsWie() {
    // Comparative adjectives carry the general message; "anders" is added on the next step with a
    // message of its own, so each trigger reports its own wording.
    NodePattern looksLikeComparative = N.pos("ADJ.*KOM.*").message(
        "Nach einem Komparativ wird standardsprachlich „als“ und nicht „wie“ verwendet");
    looksLikeComparative = or(looksLikeComparative,
                              N.form("anders")
                                .message("Nach „anders“ wird „als“ und nicht „wie“ verwendet"));
    // The trigger counts only in a comparison-bearing position: it has a copula, it is an
    // adverbial modifier of a clause head that is not an auxiliary and has no advmod of its own,
    // or it is attributive (amod).
    looksLikeComparative = looksLikeComparative
                             .andOr(N.withDependent("cop"),
                                    N.withHead("advmod", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                                                          .noPos(".*AUX.*"))
                                      .noDependents("advmod"),
                                    N.withHeadRelation("amod"));

    // Used when "wie" hangs on a pronoun whose head, or preceding oblique sibling, has the
    // comparative as an attributive dependent.
    NodePattern withDependentComparative = N.withDependent("amod", looksLikeComparative);
    // The base-form side of the "als" to "wie" case: an attributive "gleich", or an attributive
    // word modified by "so" or "genau so".
    NodePattern withDependentGleichGenauso = N.withDependent("amod", or(
      N.lemma("gleich"),
      N.withDependent("advmod", N.form("(genau)?so"))
    ));
    // In the "als" branch, directlyBefore("AlsWie") requires the base-form adjective or adverb to
    // be directly followed by the marked "als", so "so groß als" is corrected but an "als" further
    // away is not.
    return or(
      N.form("wie").markAs("AlsWie")
        .withHead("case", or(
          N.withHead("(adv|n)mod|obl", looksLikeComparative),
          N.pos("PRO.*").andOr(
            N.withHead("(adv|n)mod|obl", withDependentComparative),
            N.withHeadRelation("obl").withPrevSibling(withDependentComparative)
          )
        ))
        .correct(replace("als")),

      N.form("als").markAs("AlsWie")
        .withHead("case", or(
          N.withHead("(adv|n)mod|obl", or(
            N.pos("ADJ:PRD:GRU|ADV:MOD")
              .withDependent("advmod", N.form("(genau)?so")),
            withDependentGleichGenauso
          ).directlyBefore("AlsWie")),
          N.pos("PRO.*").withHeadRelation("obl").withPrevSibling(withDependentGleichGenauso)
        ))
        .correct(replace("wie"))
        .message("Nach der Grundform eines Adjektivs wird standardsprachlich „wie“ und nicht „als“ verwendet"));
  }

  /**
   * Finds a predicative base-form adjective heading a clause, or a conjunct of one, whose advmod
   * "je" or "desto" stands directly before it; "je schnell" is inflected to "je schneller".
   * noPos("ADJ:PRD:KOM") skips words whose readings already include the comparative.
   */
  private static NodePattern comparativeAfterJeDesto() {
    return N
      .pos("ADJ:PRD:GRU").noPos("ADJ:PRD:KOM")
      .and(possiblyConj(N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
      .withDependent("advmod", N.form("je|desto").message("Nach „$_“ wird eine Komparativform erwartet").directlyBeforeHead())
      .correct(inflectToComparativeForm());
  }

  /**
   * Replaces "mehr" plus an adjective's base form with a comparative, or "mehr" with "eher". All
   * the relative correctors below reach "mehr" through neighbor(-1), which is reliable only
   * because directlyAfterMehr guarantees that the previous token is "mehr".
   */
  private static NodePattern comparativeInsteadMehrWithAdj() {
    NodePattern kein = N.lemma("kein(erlei)?");
    // Deletes "mehr" by replacing the neighbouring token with an empty string.
    NodeCorrector.Relative removeMehr = NodeCorrector.replace(NodePointer.neighbor(-1), "");
    // Combined fix for "mehr interessant": inflect the adjective to ADJ:PRD:KOM and drop "mehr",
    // giving "interessanter".
    NodeCorrector.Relative toComparativeRemoveMehr = inflectToComparativeForm().join(removeMehr);
    // Alternative fix that keeps the base form and turns "mehr" into "eher", giving "eher
    // interessant".
    NodeCorrector.Relative replaceMehrToEher = NodeCorrector.replace(NodePointer.neighbor(-1), "eher");
    // Accepts adjectives, and also past participles that carry a finite-verb reading and have a
    // copula, so participle predicates like "mehr begeistert" are covered too.
    NodePattern looksLikeAdjPosGrundform = or(
      N.pos("ADJ.*"),
      N.pos("PA2:PRD:GRU:VER").pos("VER:[23].*").withDependent("cop")
    );
    // Exclusions before any fix: the lemmas gemeinsam and akademisch, the fixed phrase "mehr
    // schlecht als recht", clauses negated by kein or keinerlei, and "lieber haben". In the ROOT
    // branch, the two correct calls attach both the comparative and the "eher" version, which is
    // how the rule's example offers two suggestions. That branch requires a subject and no "als"
    // after the adjective, even across commas.
    return looksLikeAdjPosGrundform.and(directlyAfterMehr)
      .and(possiblyConj(N.withHeadRelation("root|advmod|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
      .noLemma("gemeinsam|akademisch")
      .andNot(N.inFormSequence(1, "mehr", "schlecht", "als", "recht"))
      .andNot(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withDependent("nmod|det", kein)))
      .andNot(N.withHead(kein))
      .andNot(N.lemma("lieb").withHead("xcomp", N.lemma("haben")))
      .message(COMPARATIVE_FORM_MSG)
      .andOr(
        // participles get the comparative participle form
        N.pos("PA2:.*").correct(
          inflect("PA2.*", "PA2:PRD:KOM:VER").join(removeMehr)
        ),
        // with a modifying adjective only "mehr" is replaced
        N.withDependent("amod|nmod",
                        N.pos("ADJ:PRD:GRU")
        ).correct(replaceMehrToEher),
        ROOT.andNot(N.directlyBefore(CommonPatterns.skipForward(
            CommonPatterns.comma,
            N.form("als")))).andNot(N.noDependents("nsubj(:pass)?"))
          .correct(toComparativeRemoveMehr)
          .correct(inflect("ADJ:.*", "ADJ:PRD:GRU").join(replaceMehrToEher)),
        N.noDependents("amod").correct(toComparativeRemoveMehr)
      );
  }

  /**
   * Maps any adjective reading to the predicative comparative; the empty inflection target carries
   * no case or gender.
   */
  private static NodeCorrector.Relative inflectToComparativeForm() {
    return inflect("ADJ:.*", "ADJ:PRD:KOM");
  }

  /**
   * Checks the ending of "solch" in "als solche..." against the noun it refers to, marked "Head".
   * The expected ending comes from one of three sources: the noun's determiner other than an
   * ein-type word, the final letter of a fused preposition such as "zum" (m) or "zur" (r), or, for
   * ein-type and possessive determiners, the noun's gender alone.
   */
  private static NodePattern alsSolcheAgreement() {
    return N.lemma("solch").markAs("Solch").withDependent("case|mark", N.form("als"))
      .withHead("nmod|obl",
                 or(
                   N.withDependent("det(:poss)?", N.noForm("[msd]?ein|ihr|unser|euer")
                     .and((node, match) -> {
                       // The determiner's final letter selects the strong ending: "dem" ends in m,
                       // giving "em"; "der" ends in r, giving "er"; "des" gives "es"; "den" gives
                       // "en"; and anything else, such as "die", falls back to "e".
                       String detForm = node.lowForm();
                       String detEnding = (
                         detForm.endsWith("r") ? "er" :
                         detForm.endsWith("s") ? "es" :
                         detForm.endsWith("m") ? "em" :
                         detForm.endsWith("n") ? "en" : "e"
                       );
                       // For example, "als solches" under "dem" yields the expected form
                       // "solchem".
                       String solchForm = "solch" + detEnding;
                       Node solch = match.getMarkedNode("Solch");
                       // An already matching form rejects the match, so the rule reports only when
                       // the ending differs.
                       if (solch.lowForm().equals(solchForm)) {
                         return null;
                       }
                       // The replacement targets the marked "Solch" node rather than the
                       // determiner that was inspected.
                       return match.withCorrector(replace(solch, solchForm));
                     })
                   ),
                   N.withDependent("case",
                                   AdjDeclination.anyFusedPreposition.andOr(
                                     N.form(".+m").and(markedNodeMatches("Solch", N.noForm("solchem").correct(replace("solchem")))),
                                     N.form(".+n").and(markedNodeMatches("Solch", N.noForm("solchen").correct(replace("solchen")))),
                                     N.form(".+r").and(markedNodeMatches("Solch", N.noForm("solcher").correct(replace("solcher"))))
                                   )
                   ),
                   N.withDependent("det(:poss)?", N.form("[msd]?ein|ihr|unser|euer"))
                     .andOr(
                       N.onlyPos(".*MAS.*").and(markedNodeMatches("Solch", N.noForm("solcher").correct(replace("solcher")))),
                       N.onlyPos(".*NEU.*").and(markedNodeMatches("Solch", N.noForm("solches").correct(replace("solches"))))
                     )
                 ).markAs("Head")
      ).message("Wenn das Pronomen „$_“ sich auf das Nomen „$Head“ bezieht, stimmen sie in Numerus, Kasus und Genus überein");
  }

  /**
   * Repairs adjectives used with a verb that have an attributive ending or lack a needed
   * comparative. Two kinds of candidate enter: predicates of a copula or passive "sein", and
   * strong-declension adjectives used as adverbial modifiers of a clause head. Each is then given
   * one of three fixes: "anderes" becomes "anders", a comparative is forced where the context
   * demands one, or the inflected form becomes the uninflected predicative form.
   */
  private static NodePattern restorePredicativeAdjLikeForm() {
    // Contexts that require a comparative: directly after je or desto, an "als" comparison clause
    // after the adjective, "viel" directly before it, an "als" phrase right after it, or the
    // advmod form "später". A dependent "mehr" or "weniger" cancels the requirement, and "anders"
    // is never forced into a comparative.
    NodePattern looksLikeComparative = possiblyConj(
      or(
        N.directlyAfter(N.form("je|desto")),
        N.withDependent("advcl", not(GermanTreePatterns.clause).and(closestDepToHead.afterHead()).pos("ADV.*").withDependent("mark", N.form("als"))),
        N.withDependent("advmod", N.form("viel").directlyBeforeHead().noDependents()),
        N.markAs("Comp").withDependent("obl|nmod", N.withDependent("case", N.form("als").directlyAfter("Comp"))),
        N.withHeadRelation("advmod").form("später")
      ).noDependents("advmod", N.form("mehr|weniger"))
    ).noForm("anders");

    // The first candidate kind excludes forms ending in "er", and the second excludes a list of
    // words whose base form itself ends in e. An adjective modified by "am" is not a candidate,
    // since "am ...sten" is a valid predicative superlative.
    return or(
      possiblyConj(skipUp("flat", GermanTreePatterns.clause.withDependent("cop|aux:pass", N.lemma("sein").markAs("Copula"))))
        .andNot(GermanTreePatterns.clause.noDependents("cop|aux:pass", N.lemma("sein"))).noForm(".+er"),
      possiblyConj(N.withHead("advmod", N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                     .noDependents("advmod", N.form("am")))
        .andOr(
          N.pos("ADJ:.*:KOM:SOL"),
          N.pos("ADJ:.*:GRU:SOL").noPos("ADJ:.*:KOM:SOL").noForm(".+er|lange|sukzessive|rigide|schicke")
        ))
      .andNot(N.form("anderes").directlyAfter(N.form("(et)?was")))
      .andOr(
        N.form("anderes").correct(replace("anders")).message("Meinten Sie „anders“?"),
        looksLikeComparative.pos("ADJ.*").noPos("ADJ:PRD:KOM.*").correct(
          inflect("ADJ.*", "ADJ:PRD:KOM")
        ).message("Hier passt eine Komparativform besser"),
        N.pos("ADJ:(NOM|GEN|DAT|AKK).*(GRU|KOM).*").noPos("ADJ:PRD.*")
          .and(node -> node.lemmaReadings().stream().noneMatch(r -> node.form().equals(r)))
          .correct(inflect("ADJ.*(GRU|KOM).*", "ADJ:PRD:$1"))
          .andOptionally(
            N.form(".+e").noPos(".*KOM.*").and(
              trueAlsoForConjHead(N.noDependents("advmod", N.form("mehr|so|sehr|wenig|zu"))
                                    .noDependents("obl|nmod", N.withPhraseStart(N.withHeadRelation("nummod")).beforeHead())
              )
            ).correct(inflect("ADJ.*GRU.*", "ADJ:PRD:KOM"))
          )
          .message("In Verbindung mit einem Verb wird das Adjektiv nicht gebeugt")
      )
      .andNot(directlyAfterMehr)
      .noPos("(SUB|PRO).*|.*PRD.*")
      .markAs("Adj")
      .noForm("spitze|folgende[rs]?|unpräzise|einiges")
      .andNot(N.form("lange").withDependent("ccomp"))
      .noDependents("det(:poss)?|case")
      .noDependents("nmod", Capitalization.etwasNichtsVielWenig.noDependents("det(:poss)?"))
      .and(trueAlsoForConjHead(
        not(N.withDependent("nsubj|expl", N.form("es")).and(markedNodeMatches("Copula", N.pos(".*PLU.*"))))
      ))
      .andNot(N.pos(".*INF.*").and(possiblyConj(N.withDependent("mark", N.form("zu")))))
      .andNot(N.noSpaceAfter().directlyBefore(anyQuotation).noSpaceBefore().directlyAfter(anyQuotation))
    ;
  }

  /**
   * Suggests a placeholder ("es", "damit", "davon", "darauf") before a dass, ob, wenn or
   * wh-clause, or a zu-infinitive, that follows the verb; "Ich liebe, wie sie sich kleidet"
   * becomes "Ich liebe es, ...". The "Anchor" mark decides where the placeholder goes. Commas
   * around the dependent clause are inserted as well when its boundaries lack them. The lambda
   * then chooses the word from the verb's valences.
   */
  private static NodePattern missingExpletive() {
    // Marks a clause after its head that begins, after any commas or conjunction, with a wh-phrase
    // or with wenn, dass or ob. All of these are later treated as the "dass" clause type.
    NodePattern dassArg = N.afterHead().withDependent("mark|advmod", firstInPhraseAfterCommasOrConj.andOr(whPhrase, N.form("wenn|dass|ob"))).markAs("Dass");
    // Marks a zu-infinitive after its head where "zu" stands directly before the verb; "um ... zu"
    // clauses are excluded.
    NodePattern zuInfArg = N.afterHead().withDependent("mark", N.form("zu").directlyBeforeHead()).noDependents("mark", N.form("um")).markAs("InfZu");
    // Finds a third-person singular verb, or the head reached through its auxiliary, that has a
    // zu-infinitive xcomp but no subject and nothing but punctuation after that xcomp. Such a verb
    // gets " es" as a missing subject without any valence lookup; sein, werden and scheinen are
    // exempt.
    NodePattern missingSubjExplEs = N.pos("VER:3:SIN:.*").noPos(".*(EIZ|[13]:SIN:KJ1).*")
                                       .and(possiblySkipUp("aux",
                                                            N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").noHeadRelation("xcomp")
                                                             .withDependent("xcomp", N.withDependent("mark", N.form("zu")).markAs("XComp"))
                                                             .noDependents("[cn]subj(:pass)?|dep").noDependents("mark", N.form("zu"))
                                                             .noDependents(N.noHeadRelation("punct").after("XComp"))
                                                             .noHeadRelation("conj").noLemma("sein|werden|scheinen")
                                       ));
    // Two verb shapes qualify. The first is a verb with the clause as ccomp or xcomp, or as a
    // conjunct of one, and no copula or passive auxiliary. The second is a predicative adjective
    // whose zu-infinitive subject has no "es" and whose copula is not first in its phrase. Matches
    // that already contain an es, damit, davon or darauf dependent, or a mit, von or auf oblique,
    // are rejected further down.
    return
      or(
        or(
          N.withDependent("ccomp", dassArg),  N.withHeadRelation("ccomp").withDependent("conj", dassArg),
          N.withDependent("xcomp", zuInfArg), N.withHeadRelation("xcomp").withDependent("conj", zuInfArg)
        ).noDependents("cop|aux:pass"),
        N.withDependent("csubj", zuInfArg).onlyPos("ADJ:PRD.*").withDependent("cop", not(firstInPhraseAfterCommas).beforeHead()).noDependents("expl|nsubj(:pass)?")
      )
        // the expletive is inserted after the anchor
        .andOr(
          N.withDependent("cop", N.markAs("Anchor")),
          N.withDependent(".*", ReflexivePronouns.anyReflexivePronoun.markAs("Anchor")),
          N.withDependent("mark", N.form("zu").directlyAfter(N.markAs("Anchor"))),
          or(
                 N.withHeadRelation("ccomp|a(dv)?cl"),
                 N.withDependent("mark", firstInPhraseAfterCommasOrConj),
                 N.withDependent("aux(:pass)?", N.andOptionally(missingSubjExplEs.markAs("AddExpletiveEs")))
                 ).directlyAfter(N.markAs("Anchor")),
          N.markAs("Anchor").andOptionally(missingSubjExplEs.markAs("AddExpletiveEs"))
        )
        .andOptionally(markedNodeMatches("Dass", N.withPhraseStart(not(PUNCT).directlyAfter(N.alreadyMarkedAs("Anchor").markAs("InsertStartComma")))))
        .andOptionally(markedNodeMatches("Dass", N.withPhraseEnd(not(lastToken).andNot(PUNCT).andNot(N.directlyBefore(PUNCT)).markAs("InsertEndComma"))))

        .andOptionally(markedNodeMatches("InfZu", N.withPhraseStart(not(PUNCT).directlyAfter(N.markAs("InsertStartComma")))))
        .andOptionally(markedNodeMatches("InfZu", N.withPhraseEnd(not(lastToken).andNot(PUNCT).andNot(N.directlyBefore(PUNCT)).markAs("InsertEndComma"))))

        .noDependents("obj", not(ReflexivePronouns.anyReflexivePronoun))
        .noDependents(N.form("es|damit|davon|darauf"))
        .noDependents("ob[lj]", N.withDependent("case", N.form("mit|von|auf")))
        .and((verb, match) -> {
          // Every alternative of the anchor andOr marks "Anchor", so getMarkedNode does not need a
          // null check here, whereas the comma marks are optional and are read with
          // findMarkedNode.
          Node anchor = match.getMarkedNode("Anchor");
          Node startCommaAnchor = match.findMarkedNode("InsertStartComma");
          Node endCommaAnchor = match.findMarkedNode("InsertEndComma");
          // Each comma corrector stays null when the pattern marked no insertion point; it is
          // joined onto every suggestion as is.
          NodeCorrector insertStartComma = startCommaAnchor != null ? NodeCorrector.insertAfter(startCommaAnchor, ",") : null;
          NodeCorrector insertEndComma = endCommaAnchor != null ? NodeCorrector.insertAfter(endCommaAnchor, ",") : null;
          // The missing-subject case bypasses the valence lookup and always inserts " es".
          if (match.findMarkedNode("AddExpletiveEs") != null) {
            return match.withCorrector(NodeCorrector.insertAfter(anchor, " es").join(insertStartComma).join(insertEndComma));
          }
          Set<String> expletives = Set.of("es", "damit", "davon", "darauf");
          // When the zu-infinitive is the clausal subject of an adjective, as in "Schwer ist es,
          // zu ...", the placeholder is always "es".
          boolean csubj = match.findMarkedNode("InfZu") != null && match.getMarkedNode("InfZu").headRelation().equals("csubj");
          if (csubj) {
            return match.withCorrector(NodeCorrector.insertAfter(anchor, " es").join(insertStartComma).join(insertEndComma));
          }

          // the expletive candidates come from the verb's valences
          List<Valence> valences = GermanValences.get(verb);
          if (valences.isEmpty()) {
            return null;
          }
          // Decides which valence slot to look for. Any clause marked "Dass", including ob, wenn
          // and wh-clauses, counts as "dass"; otherwise it is a zu-infinitive.
          String depClauseType = match.findMarkedNode("Dass") != null ? "dass" : "zuInf";
          // Keeps only valences that accept this clause type and also list one of the four
          // placeholder words as an argument; if none is left, the match is dropped.
          valences = valences.stream().filter(as -> as.has(depClauseType)
                                                 && as.hasAnyArgument(expletives)).toList();
          if (valences.isEmpty()) {
            return null;
          }

          // One suggestion per matching placeholder argument across all kept valences. A verb
          // whose valences list both "es" and "darauf" therefore gets two alternatives, " es" and
          // " darauf" after the anchor, each with the same comma fixes joined.
          List<NodeCorrector> correctors = valences
            .stream()
            .flatMap(as -> as.arguments.stream().filter(arg -> expletives.contains(arg.presentable)))
            .map(arg -> NodeCorrector.insertAfter(anchor, " " + arg.presentable).join(insertStartComma).join(insertEndComma))
            .toList();
          return match
            .withCorrectors(correctors)
            ;
        })

        .message("Fehlendes Platzhalter-Wort?");
  }

  /**
   * Replaces a preposition used as a subordinating conjunction at the start of a clause: "nach"
   * becomes "nachdem" and "vor" becomes "bevor", as in the rule's example. Clauses whose head is
   * an xcomp are left alone.
   */
  private static NodePattern incorrectConjunction() {
    return firstInPhraseAfterCommasOrConj.withHeadRelation("mark")
      .andOr(
        N.form("nach").correct(replace("nachdem")),
        N.form("vor").correct(replace("bevor"))
      ).withHead(not(N.withHeadRelation("xcomp")))
      .message(CONJUNCTION_EXPECTED);
  }

  /**
   * Matches any form of "kein" directly before the proper noun it determines and replaces it with
   * "nicht". A proper noun followed by a hyphen, as in a hyphenated compound, is skipped.
   */
  private static NodePattern keinNicht() {
    return N.form("kein(e[rmns]?)?")
      .directlyBeforeHead()
      .withHead("det", N.pos("EIG.*").andNot(N.directlyBefore(HYPHEN_NODE)))
      .correct(replace("nicht"))
      .message(KEIN_NICHT_MSG);
  }

  /**
   * Detects a clause that has a subject but no finite verb, and reports the subject together with
   * the place where the verb is missing ("VerbAnchor"). The first alternative finds the subject in
   * one of three ways and the verb gap in one of six; the long exclusion chain removes clauses
   * that already have a verb, copula or auxiliary, as well as readings where the anchor word
   * itself might be a verb form. The final lambda asks VerbFormChoice for replacement verbs,
   * passing "sein" when needCopula holds.
   */
  private static NodePattern incompleteClause() {
    // Shared by the imperative exclusion: a word with no determiner, adjective or case dependent.
    NodePattern withoutNominalDependents = N.noDependents("det|amod|case");
    NodePattern adjectiveOrAdverb = N.pos("ADJ.*|ADV:MOD");

    // Decides whether the missing verb should be "sein". It holds when the head has no object or
    // oblique, no dep other than a wh-phrase, and no phrase-final coordinator. The head also must
    // not be an object, dep or ccomp unless it is an adjective or adverb, nor a -heit, -keit or
    // -ung or uncountable noun with a personal-pronoun subject.
    NodePattern needCopula = not(or(
      N.withDependent("ob[jl]"),
      N.withDependent("dep", not(whPhrase)),
      N.withHeadRelation("obj|dep|ccomp").andNot(adjectiveOrAdverb),
      N.withPhraseEnd(skipBack(PUNCT, N.withHeadRelation("cc"))),
      or(uncountableNoun, N.form(".+([hk]eit|ung)")).withDependent("nsubj", N.form("ich|du|wir|ihr|er|sie"))
    ));

    // The second, short alternative covers a postposed subject hanging as nsubj from a verb that
    // already has another subject; its dep dependent is then taken as the verb gap.
    return or(
      N.anyPos().markAs("Anchor")
        .andOr(
          N.withHeadRelation("parataxis|obj|obl|appos|root|dep|ccomp")
            .andNot(N.withHeadRelation("obl|ccomp").withDependent("acl"))
            .andNot(N.withHeadRelation("ccomp").withNextSibling(N.withHeadRelation("ccomp")))
            // find the subject
            .andOr(
              N.withDependent("nsubj(:pass)?", not(N.inFormSequence(0, "was", "für"))
                                                 .andNot(N.inFormSequence(1, "so", "was", "von"))
                                                 .andNot(N.form("alles"))
                                                 .noPos("VER.*|KON:UNT").noDependents(PUNCT)
                                                 .markAs("Subj"))
                .noPos("PA2.*")
                .andNot(N.withHead("obl", GermanTreePatterns.clause
                  .withDependent("obl", not(N.alreadyMarkedAs("Anchor"))))
                  .noDependents("mark")
                  .afterHead()
                ),
              N.withDependent("obj", N.pos(".*NOM.*").beforeHead().markAs("Subj"))
                .pos("PA2.*")
                .noDependents("dep")
                .noDependents(not(PUNCT).afterHead())
                .andNot(N.withOnlyDependents(or(
                  N.alreadyMarkedAs("Subj"),
                  PUNCT,
                  N.pos("NEG")
                ))),

              ROOT
                .withOnlyDependents(N.withHeadRelation("dep|punct|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                .onlyPos("(PRO|SUB).*")
                .withDependent("dep", N.directlyBeforeHead().pos("(PRO|SUB).*").markAs("Subj"))
            )
            // find the place where the verb is missing
            .andOr(
              N.pos("ADJ:PRD.*").withPhraseStart(whPhrase).markAs("VerbAnchor"),
              adjectiveOrAdverb
                .withHeadRelation("ccomp")
                .markAs("VerbAnchor")
                .andNot(N.withDependent("advmod", N.afterHead()))
                .andNot(N.directlyBefore(N.form("als").directlyBefore(N.withHeadRelation("case"))))
                .noDependents("dep", N.pos("VER.*")),

              N.withHeadRelation("root|parataxis|appos").withDependent(".*",
                 firstInPhraseAfterCommasOrConj
                   .noHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                   .andNot(N.directlyBefore(N.pos("VER:AUX.*")))
                   .andOr(N.withDependent("mark", firstChildPhrase.markAs("VerbAnchor")),
                          N.withPhraseEnd(N.markAs("VerbAnchor")))),

              whPhrase
                .withOnlyDependents(
                  or(
                    N.afterHead(),
                    PUNCT,
                    N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                  )
                ).markAs("VerbAnchor"),

              not(severalDependents("nsubj")).withHead("dep", N.noHeadRelation("dep"))
                .noDependents("mark")
                .withDependent("nsubj", N.beforeHead().markAs("VerbAnchor")),

              N.withPhraseEnd(skipBack(PUNCT, N.withPhraseEnd(N.markAs("VerbAnchor").andNot(N.withHead(N.pos("VER.*").noHeadRelation("root|conj|cc"))))))
            )
        )
        .andNot(N.withNextSibling(N.withHeadRelation("ccomp").pos("VER.*")))
        .noPos("(VER:(MOD:)?[123]|PRO:DEM|ART).*")
        .andNot(N.withDependent("mark", N.form("zu")).withDependent("case"))
        .andNot(withoutNominalDependents.andOr(
          N.pos("VER:IMP.*"),
          lowercasedHasPos("VER:(MOD:)?([123]|IMP).*"))
        )
        .noDependents("aux(:pass)?|cop")
        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|det(:poss)?", N.withDependent("aux(:pass)?|cop"))
        .noDependents("punct", ellipsis)
        .noDependents("xcomp", N.between("Subj", "Anchor"))
        .noDependents("conj", or(N.pos("VER:(MOD:)?[123].*"), N.withDependent("aux(:pass)?|cop")))

        .andNot(severalDependents("conj"))
        .andNot(N.withOnlyDependents(or(N.afterHead(), N.withHeadRelation("det|amod|case|punct|cc"))))
        .andNot(N.withOnlyDependents(N.afterHead()))
        .andNot(N.withPhraseStart(or(comma, N.directlyAfter(comma))).withPhraseEnd(or(comma, N.directlyBefore(comma))))
        .andNot(N.withHead(N.pos("VER:AUX.*")))
        .andNot(N.directlyBefore(N.pos("VER:AUX.*")))
        .noDependents("[an]mod|nsubj(:pass)?", N.withDependent("aux(:pass)?|cop"))
        .andNot(N.withNextSibling(N.withHeadRelation("aux(:pass)?|cop").andNot(N.withNextSibling(N.withHeadRelation("nsubj(:pass)?")))))
        .andNot(N.directlyBefore(colon))
        .noLabel(".*")
        .andNot(N.form(".*en").noDependents("det|case").and(markedNodeMatches("Subj", closestDepToHead.andOr(N.pos("(SUB|EIG).*"), N.form("wir|sie")))))
        .andNot(or(N.form(".*e"), N.pos("SUB.*")).noDependents("det|case").and(markedNodeMatches("Subj", N.form("ich"))))
        .andNot(N.form(".*st").noDependents("det|case").and(markedNodeMatches("Subj", N.form("du"))))
        .andNot(N.pos("(ADJ|SUB).*").noDependents("mark").directlyAfter("Subj").and(markedNodeMatches("Subj", N.form("ihr|du"))))
        .andNot(N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE))
        .andNot(N.withPhraseEnd(N.directlyBefore(or(N.form("\\.\\.\\.|…"), HYPHEN_LIKE_NODE))))
        .noForm("bedingt(en?)?")
        .andNot(markedNodeMatches("VerbAnchor", N.directlyBefore(secondPlRoot.form("seit")))),
      N.afterHead()
        .markAs("Subj")
        .withHead("nsubj(:pass)?", N.pos("VER.*").withDependent("nsubj(:pass)?", not(N.alreadyMarkedAs("Subj"))))
        .withDependent("dep", N.markAs("VerbAnchor"))
    )
      .andNot(N.withPhraseEnd(
                CommonPatterns.dot.noSpaceBefore()
                  .directlyAfter(or(
                    N.form("\\d+"),
                    custom(n -> AbbreviationPatterns
                      .forSentenceTokenizer(Language.GERMAN)
                      .matches(n.form())))
                  )))
      .and((head, match) -> {
        // A one-character anchor, such as a comma or a single letter, moves back to the preceding
        // token, so the verb is offered next to a real word.
        Node anchor = match.getMarkedNode("VerbAnchor");
        if (anchor.form().length() < 2) {
          anchor = anchor.prevNode();
        }
        // Both the subject and the gap are reported, so the highlight spans the place where a verb
        // should be inserted.
        Node subject = match.getMarkedNode("Subj");
        // needCopula is evaluated on the clause head, not on the anchor; an empty string instead
        // of "sein" leaves the choice of verb to calculatePossibleVerbReplacements.
        return match
          .withCorrectors(VerbFormChoice.calculatePossibleVerbReplacements(head, match,
                                                                           needCopula.matches(head) ? "sein" : "", anchor))
          .withMessage("Fehlt ein Verb?")
          .withReportedNodes(subject, anchor)
          ;
      });
  }

  /**
   * Maps a lowercase form of "haben" to the matching form of "sein", keeping person, number, tense
   * and mood: "hat" to "ist", "hättest" to "wärst", "hattet" to "wart".
   */
  private static String getHabenToSeinForm(String haben, boolean ichSubj) {
    return switch (haben) {
      case "hast" -> "bist";
      case "hat" -> "ist";
      case "haben" -> "sind";
      case "habt" -> "seid";
      case "hätte" -> "wäre";
      case "hättest" -> "wärst";
      case "hätten" -> "wären";
      case "hättet" -> "wärt";
      case "hatte" -> "war";
      case "hatten" -> "waren";
      case "hattest" -> "warst";
      case "hattet" -> "wart";
      // "habe" and "hab" are ambiguous between first person indicative and third person
      // subjunctive, so the caller's flag decides: "ich habe" gives "ich bin", while "er habe"
      // gives "er sei".
      case "habe", "hab" -> ichSubj ? "bin" : "sei";
      // Forms not in the table map to an empty string.
      default -> "";
    };
  }
  /**
   * Checks whether the auxiliary's head, the participle, has an nsubj "ich"; in "Ich habe
   * gekommen" it does, so "habe" becomes "bin".
   */
  static NodeCorrector habenToSein(Node target) {
    String form = target.lowForm();
    NodePattern ichSubj = N.withHead(N.withDependent("nsubj.*", N.form("ich")));
    return replace(target, getHabenToSeinForm(form, ichSubj.matches(target)));
  }
  /**
   * Handles the choice of auxiliary in the perfect in both directions, plus a conjunct participle
   * that shares a preceding "haben". The word lists are read from resources each time this method
   * runs.
   */
  private static NodePattern habenSein() {
    WordSet seinVerb = WordSet.loadResource("de/sein_verben.txt");
    WordSet habenUndSeinVerb = WordSet.loadResource("de/haben_und_sein_verben.txt");
    // Verbs that form the perfect with "haben". stehen, sitzen and liegen count as haben-verbs
    // only when the VARIANT parameter is DE.
    NodePattern habenVerb = or(
      WordSet.loadResource("de/haben_verben.txt").lemmaPattern,
      N.lemma("stehen|sitzen|liegen").and(GermanParameters.VARIANT.withValue("DE"))
    );

    WordSet habenVerbWennTransitiv = WordSet.loadResource("de/transitiv_haben_und_sein_verben.txt");
    // Participles of sein-verbs that are not also listed as haben-and-sein verbs, haben-verbs or
    // "gefallen". Verbs on the transitive list are excluded when they have an object, since such a
    // verb then needs "haben".
    NodePattern seinVerbPerfekt = seinVerb.lemmaPattern.pos(".*PA2:PRD.*|VER:PA2.*")
                                    .andNot(habenUndSeinVerb.lemmaPattern)
                                    .noLemma("gefallen")
                                    .andNot(habenVerb)
                                    .andNot(habenVerbWennTransitiv.lemmaPattern.withDependent("obj.*"))
;
    // The first branch handles "haben" as aux of a sein-verb participle; the lambda uses
    // habenToSein so that "ich" and "habe" are resolved together.
    return or(
      N.lemma("haben")
        .withHead("aux", seinVerbPerfekt.message("„$_“ bildet das Perfekt mit „sein“"))
        .and((node, match) -> match.withCorrector(habenToSein(node))),

      // a conjunct sharing "haben" with a preceding verb gets its own form of "sein"
      seinVerbPerfekt.markAs("Conj")
        .noDependents("aux(:pass)?")
        .afterHead()
        .withHead("conj", not(seinVerbPerfekt)
          .withDependent("aux", N.lemma("haben").markAs("Haben"))
          .noDependents("conj", not(N.alreadyMarkedAs("Conj"))))
        .andOptionally(N.withDependent("nsubj.*", N.form("ich").markAs("IchSubj")))
        .withDependent(".*",
          firstInPhraseAfterCommasOrConj
          .and(custom((anchor, match) -> {
            // Inserts the sein form before the phrase start of the participle's first dependent
            // after commas or conjunction, reusing the person of the shared "haben" and of an
            // "ich" subject. With a parse of "Ich habe gegessen und nach Hause gegangen", "bin "
            // goes before "nach".
            NodeCorrector corrector = NodeCorrector.insertBefore(
              anchor.phraseStart(),
              getHabenToSeinForm(match.getMarkedNode("Haben").lowForm(), match.findMarkedNode("IchSubj") != null) + " "
            );
            // The custom callback sits on the dependent, so the insertion point is that
            // dependent's phrase and not the participle itself.
            return match.withCorrector(corrector);
          })))
        .message("„$_“ bildet das Perfekt mit „sein“"),

      N.lemma("sein").withHead("aux",
                         habenVerb
                           .pos(".*PA2:PRD.*|VER:PA2.*")
                           .message("„$_“ bildet das Perfekt mit „haben“")
      ).correct(ChangeLemma.to("haben"))
    );
  }

  /**
   * Flags an infinitive that needs "zu" but lacks it, or has "zu" away from the verb. Infinitives
   * already fused with zu (EIZ) are skipped, and so are those that already contain an inner "zu",
   * have "zu" directly before them, or follow a "zu" token. The optional "BadZuToken" catches a
   * preceding token that ends in a non-letter followed by "zu", whose trailing "zu" is cut during
   * the fix.
   */
  private static NodePattern missingZuWithInfinitive() {
    return infinitiveWithZuPhraseHead
      .pos("VER.*").noPos(".*EIZ.*").noForm(".+zu.+")
      .noDependents("case|aux.*|expl",
                     N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound"))
      .noDependents("mark", to.directlyBeforeHead())
      .andNot(possiblyConj(N.withHead("xcomp", lehr.and(beforeNounHasAux))))
      .andNot(N.directlyAfter(or(PUNCT.noSpaceAfter(), skipBack(PUNCT, zu))))
      // a token ending with "zu" that has to be cut
      .andOptionally(
        N.directlyAfter(skipBack(PUNCT, N.form(".*[^\\p{L}]zu").markAs("BadZuToken")))
      )

      .andOr(
        N.withDependent("mark", zu.markAs("Zu").andNot(N.directlyBeforeHead()))
          .message("Setzen Sie „zu“ direkt vor das zugehörige Verb"),
        N.message(MISSING_ZU)
      )
      .and((verb, match) -> {
        // Present only for the misplaced-zu message; it is removed in the final corrector.
        Node markZu = match.findMarkedNode("Zu");
        // Asks for the fused zu-infinitive, which exists for separable verbs, such as "anfangen"
        // to "anzufangen"; an empty list means "zu" has to be written as a separate word.
        List<String> inflectionList = verb.tree().treeSupport().inflectNode(verb,
                                                                            "VER:INF:(.*)",
                                                                            "VER:EIZ:$1");
        // Gives up when a fused form exists but the word also has a finite reading that is not the
        // separated one, because the word may be a finite verb rather than an infinitive. It also
        // gives up when the spellchecker rejects the form. Note that && binds before ||.
        if (!inflectionList.isEmpty() && verb.posReadings().stream().anyMatch(
          pos -> pos.matches("VER:[123].*") && !pos.matches(".*NEB.*")
        ) || !verb.tree().treeSupport().isAcceptedBySpellchecker(verb.form())) {
          return null;
        }

        // "kennen lernen" is rewritten as the single word "kennenzulernen", and the separate
        // "kennen" is removed below.
        boolean kennenLernen = verb.hasForm("lernen") && verb.prevNode() != null && verb.prevNode().hasForm("kennen");
        // "sein" becomes "zu sein". Because lowForm is used, a capitalised infinitive is
        // lowercased in the suggestion.
        String replacement = kennenLernen ? "kennenzulernen" : (
          !inflectionList.isEmpty() ? inflectionList.get(0) : "zu " + verb.lowForm()
        );
        NodeCorrector resultCorrector = replace(verb, replacement);
        Node badZuToken = match.findMarkedNode("BadZuToken");
        // Strips only a trailing "zu" from the glued token, leaving the rest of that token
        // unchanged.
        if (badZuToken != null) {
          resultCorrector = resultCorrector.join(replace(badZuToken, badZuToken.form().replaceFirst("zu$", "")));
        }
        if (kennenLernen) {
          resultCorrector = resultCorrector.join(removeNode(verb.prevNode()));
        }
        // With a misplaced "zu", the old "zu" is deleted while the verb gains a new one, which
        // amounts to moving it.
        if (markZu != null) {
          resultCorrector = resultCorrector.join(removeNode(markZu));
        }

        return match.withCorrector(resultCorrector);
      });
  }

  /**
   * Handles "um ... zu" infinitive clauses in two directions. "um" is removed when the infinitive
   * is an acl of a preceding Möglichkeit, Chance, Gelegenheit or Lust. "zu " is inserted before
   * the infinitive of an "um" clause that has no "zu" at all.
   */
  private static NodePattern incorrectUmZu() {
    NodePattern nounWithoutUmZu = N.lemma("Möglichkeit|Chance|Gelegenheit|Lust");
    // A clause head introduced by "um" first in its phrase, with no subject and no "zu" either on
    // itself or on a conjunct.
    NodePattern umZuClauseHead = N.noDependents("nsubj(:pass)?")
      .withDependent("mark", firstInPhraseAfterCommasOrConj.form("um"))
      .noDependents("mark", N.form("zu"))
      .noDependents("conj", N.withDependent("mark", N.form("zu")));
    // The second branch fixes either the clause head itself, or an infinitive without dependents
    // that is the auxiliary of that head; "um das machen" becomes "um das zu machen".
    return or(
      N.form("um").withHead("mark",
                  N.pos("VER:INF.*").withHead("acl", nounWithoutUmZu.afterHead().markAs("Word"))
                ).correct(replace(""))
                .message("Normalerweise werden Infinitivgruppen nach „$Word“ ohne „um“ eingeleitet"),
      N.pos("VER.*INF.*").noPos(".*EIZ.*").noForm(".+zu.+")
        .noDependents("aux")
        .andOr(
          N.noDependents().withHead("aux(:pass)?", umZuClauseHead),
          umZuClauseHead
        ).correct(insertBefore("zu "))
        .message(MISSING_ZU)
    );
  }

  /**
   * Checks finite-verb position in a clause. The clause head either is the finite verb with no
   * copula or auxiliary, or has a finite copula or auxiliary. A second finite auxiliary rules the
   * clause out, except when the marked one is a modal and another, non-modal finite auxiliary
   * hangs on the modal's head. After excluding misparses, such as a noun directly followed by a
   * subject noun or a parataxis that starts with a dash, the clause is tested for main-clause
   * order, subordinate-clause order and the position of infinitives and participles.
   */
  private static NodePattern verbWordOrder() {
    // includeIntoReport makes the finite verb part of the highlighted span whichever order check
    // fires.
    NodePattern finite = GermanTreePatterns.finiteVerb.markAs("Finite").includeIntoReport();
    // "Finite" is marked while the first andOr runs, so the three order checks below can refer to
    // it by name.
    return N.andOr(
          finite.noDependents("cop|aux.*"),
          N.withDependent("cop|aux.*", finite).andOr(
            N.noDependents("cop|aux.*", GermanTreePatterns.finiteVerb.andNot(N.alreadyMarkedAs("Finite"))),
            markedNodeMatches("Finite", N.pos(".*MOD.*").noPos("VER.*INF.*").withHead(N.withDependent("cop|aux.*", GermanTreePatterns.finiteVerb.andNot(N.alreadyMarkedAs("Finite")).noPos(".*MOD.*"))))
          )
        ).noDependents("nsubj",
                        noun.directlyBefore(noun.withHeadRelation("nsubj").beforeHead()))
            .noDependents("cop|aux.*", N.noPos())
            .noDependents("compound", N.directlyBeforeHead())
            .noDependents("parataxis", N.withPhraseStart(dashes))
            .noDependents("case|aux.*|expl",
                          N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound"))

            .andOr(
              directClauseOrder(),

              subordinateClauseOrder(),

              infPtcpWordOrder()
            )
      ;

  }

  /**
   * Flags an imperative that does not stand first. The pattern matches the first word of the
   * sentence, or a "bitte" first after commas, when it is attached to an imperative or
   * second-plural-present verb without a subject and stands directly before that verb, or before
   * an indirect object that precedes it. The word must itself be a personal pronoun, or its head
   * must have an indirect object.
   */
  private static NodePattern verbWordOrderInImperativeClause() {
    return N.withHeadRelation("advmod|discourse|dep")
           .andOr(CommonPatterns.firstWord, N.form("bitte").and(GermanTreePatterns.firstInPhraseAfterCommas))
           .withHead(N.pos(".*(IMP|2:PLU:PRÄ).*").onlyPos("VER.*").withHeadRelation("root|parataxis")
                       .noDependents("[nc]subj|expl").markAs("Imp"))
           .andOr(N.pos("PRO:PER.*"),
                  N.withHead(N.withDependent("iobj", N.markAs("Obj"))))
           .directlyBefore(CommonPatterns.skipForward(N.withHeadRelation("iobj"), N.alreadyMarkedAs("Imp")))
           .message("In Aufforderungssätzen mit Imperativ steht das Verb in Erstposition, ausgenommen nach „bitte“")
           .noForm("jetzt|nun|also|dan(n|ach)")
           .noLabel(".*")
           .andNot(N.form("bitte").directlyBeforeHead())
           .and((node, match) -> {
             // "Obj" is optional in the pattern, so it is read with findMarkedNode and may be
             // null.
             Node imp = match.getMarkedNode("Imp");
             Node obj = match.findMarkedNode("Obj");
             NodeCorrector removeImp = NodeCorrector.removeNode(imp);
             // With "bitte" the verb moves to just after "bitte": "Bitte mir hilf" becomes "Bitte
             // hilf mir".
             if (node.lowForm().matches("bitte")) {
               return match.withCorrector(removeImp.join(NodeCorrector.insertAfter(node, " " + imp.form())));
             }
             // When the indirect object sits directly before the verb, both are cut as one range
             // and reinserted, verb first, before the first word, so their order flips.
             if (obj != null && imp == obj.nextNode()) {
               return match.withCorrector(NodeCorrector.replaceNodes(obj, imp, "")
                 .join(NodeCorrector.insertBefore(node, imp.form() + " " + obj.form() + " ")));
             }
             // Otherwise the verb alone is moved to the front of the first word.
             return match.withCorrector(removeImp.join(NodeCorrector.insertBefore(node, imp.form() + " ")));
           });
  }

  /**
   * For a main clause where an infinitive or participle follows its finite auxiliary but still has
   * an argument after it, as in "Ich habe gekauft ein Auto". The argument must be the last child
   * phrase and simple, with no case marker, clause or abbreviation inside. The verb is removed and
   * reinserted after the end of that phrase, giving "Ich habe ein Auto gekauft".
   */
  private static NodePattern infPtcpWordOrder() {
    // noMatchUntil("LastChild", PUNCT) rejects a comma or other punctuation between the verb and
    // the argument, so material already set off by punctuation is not pulled in.
    return N.pos(".*(PA2|INF).*")
      .withDependent("cop|aux.*", N.alreadyMarkedAs("Finite").beforeHead())
      .markAs("Head").includeIntoReport()
      .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
        lastChildPhrase.afterHead().noDependents("case|punct|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
          .noDependents("case|nmod", N.pos("ABK.*"))
          .noDependents("nmod", N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
          .noPos("PRP.*")
          .markAs("LastChild").includeIntoReport())
      .noDependents("det(:poss)?|[na]mod|case")
      .noMatchUntil("LastChild", PUNCT)
      .andNot(severalDependents("obj"))
      .and((node, match) ->
        match.withCorrector(
          NodeCorrector.replace(node, "")
            .join(NodeCorrector.insertAfter(match.getMarkedNode("LastChild").phraseEnd(), " " + node.form()))))
      .message("Im Hauptsatz steht ein Infinitiv oder ein Partizip an letzter Stelle");
  }

  /**
   * Flags a main or parataxis clause where a dependent other than those in interveningChildAllowed
   * stands between the first constituent ("FirstChild") and the finite verb. The verb is then
   * moved right after the first constituent's phrase. In "Leider ich habe keinen Hund", "ich"
   * intervenes between "Leider" and "habe", so the result is "Leider habe ich keinen Hund".
   */
  private static NodePattern directClauseOrder() {
    // Clauses where a final infinitive or participle is acceptable are skipped entirely: questions
    // or exclamations, quoted endings, nothing left after the verb, a following advcl or xcomp,
    // "noch" or "sondern" coordination, or no subject at all.
    NodePattern finishingInfinitiveAllowed = N.pos("VER:(MOD:)?INF:.*|PA2.*")
      .andOr(
        ROOT.andOr(
          N.directlyBefore(N.form(".*[?!].*")),
          N.directlyBefore(skipForward(N.form("[,.?!]"), closingQuotation)),
          N.noDependents(not(PUNCT).afterHead()).noDependents("aux"),
          N.withDependent("advcl|xcomp", N.afterHead()),
          N.withDependent("conj", N.withDependent("cc", N.form("noch|sondern")))
        ),
        N.noDependents("nsubj.*")
      );

    // Dependents that the parser may have attached to the verb although they belong to the first
    // constituent, such as an adverb after a noun or a prepositional phrase after an adjective.
    // They may stand before the verb without counting as a second constituent.
    NodePattern possibleAttachmentAmbiguity = or(
      N.withHeadRelation("advmod").withPrevSibling(N.pos("(ADV:MOD|SUB).*")),
      N.pos("ADV:.*").withPrevSibling(N.withHeadRelation("advmod").noPos("ADV:CAU")),
      N.withHeadRelation("obl")
        .andOr(
          N.withPrevSiblingIncludingOtherSide(N.pos("ADJ.*")),
          N.withDependent("case", N.pos("PRP.*LOK.*"))
            .withPrevSibling(N.withHeadRelation("advmod").pos("ADV:LOK")),
          withNumberLikeForm.withPrevSibling(N.withHeadRelation("obl"))
        ),
      N.withHeadRelation("flat"),
      N.withDependent("case").withPrevSibling(N.pos("(SUB|PRO).*")),
      N.inFormSequence(1, "dar(ue|ü)ber", "hinaus"),
      N.pos(".*NOM.*").withDependent("amod|det", N.pos(".*NOM.*")).withPrevSibling(SemanticRules.timeUnit.pos(".*PLU.*")),
      N.pos("ADJ.*").withPrevSibling(N.pos("ADV.*")).noDependents(N.beforeHead())
    );

    // The "desto"/"umso" alternative counts only when a "je" occurs among the nodes that
    // conj.back() yields, matching the "je ..., desto ..." construction.
    NodePattern interveningChildAllowed = or(
      clause, PUNCT,
      N.form("&"),
      possibleAttachmentAmbiguity,
      N.pos("ADV:MOD|ZUS"),
      N.lemma("der").withPrevSibling(N.withPhraseEnd(comma)),
      N.form("dann|unterdessen"),
      // "desto"/"umso" part of a "je ..., desto ..." construction
      or(N.withPhraseStart(N.form("desto|umso")), N.pos("ADJ:PRD:KOM").directlyAfter(N.form("desto|umso")))
        .and(conj -> conj.back().anyMatch(n -> "je".equalsIgnoreCase(n.form()))),
      N.withPhraseStart(capitalized.noPos().and(lowercasedHasPos(".*")))
        .withPrevSibling(N.withHeadRelation("a(dv)?cl|ccomp|parataxis"))
    );

    // A copula clause whose subject does not precede the finite verb; such inverted copula clauses
    // are not flagged.
    NodePattern invertedCopula = N.withDependent("cop")
      .noDependents("nsubj.*|csubj", N.before("Finite"));

    // The first constituent must be a letter word in first position, with no punctuation other
    // than commas up to the verb. Discourse words, adverbs, parataxis and vocatives set off by
    // commas do not count, and neither do "ja" and "nein".
    return N.withDependent(".*",
               CommonPatterns.letterWord.markAs("FirstChild")
                 .noMatchUntil("Finite", PUNCT.andNot(comma))
                 .withPhraseEnd(N.noMatchUntil("Finite", or(comma.withPrevSiblingIncludingOtherSide(N), N.withHeadRelation("dep"))))
                 .and(GermanTreePatterns.firstPlaceClauseConstituent)
                 .andNot(N.withHeadRelation("discourse|advmod|parataxis|vocative").andOr(
                   N.withPhraseEnd(comma),
                   N.withNextSibling(comma)
                 ))
                 .noForm("ja|nein")
                 .noHeadRelation("dep")
                 .noDependents("dep|discourse")
            .andNot(N.pos("ART:DEF.*").noDependents(".*").withHead(ROOT))
            .andNot(N.pos("ART:.*").withDependent("case"))
            .andNot(N.withPhraseStart(N.inFormSequence(0, "w.*", "auch", "immer"))))
         .withDependent(".*",
            N.between("FirstChild", "Finite")
             .andNot(interveningChildAllowed)
             .markAs("InterveningChild"))

        .andOr(
          N.withHeadRelation("root|parataxis"),
          N.withHeadRelation("advcl").and(markedNodeMatches("FirstChild", N.form("dann")))
        )
        .andNot(finishingInfinitiveAllowed)
        .noDependents("discourse", N.beforeHead())
        .noDependents("advmod|mark", or(
          N.form("zu"),
          N.pos("KON:(UNT|NEB)"),
          firstChildPhrase.noPos()
        ))

        .noDependents("nsubj", N.withDependent("cop").trace("cop on nsubj"))
        .andNot(N.withDependent("acl", N.markAs("Acl")).withDependent("nmod|obl", N.after("Acl")))
        .noDependents(whPhrase)
        .noDependents("cc", N.between("FirstChild", "Finite").form("aber"))
        .andNot(invertedCopula)
        .noDependents(or(ellipsis, HYPHEN_LIKE_NODE).before("FirstChild").and(
          skipBack(PUNCT, firstToken)
        ))
        .andNot(N.withDependent("punct", N.form("!")).withDependent("parataxis", SemanticRules.directSpeechVerb).and(markedNodeMatches("FirstChild", N.withDependent("punct", CommonPatterns.comma))))
        .and(markedNodeMatches("Finite", N.noPos(".*NEB.*")))
        .message(VERB_TO_SECOND_PLACE_MESSAGE)
        .and((clause, match) -> {
          // move the finite verb right after the first constituent
          Node anchor = match.getMarkedNode("FirstChild");
          // Only the finite verb moves: it is blanked in place and reinserted after the end of the
          // first constituent's phrase, leaving the rest of the word order as it was.
          Node verb = match.getMarkedNode("Finite");
          return match.withCorrector(
            NodeCorrector.replace(verb, "")
              .join(NodeCorrector.insertAfter(anchor.phraseEnd(), " " + verb.form())));
        });
  }

  /**
   * Flags a subordinate or relative clause whose finite verb is not at the end. The clause has a
   * marked conjunction ("Conj") or a relative pronoun, and at least one dependent that may not be
   * extraposed stands after the verb. The lambda moves the verb, and in some cases its head too,
   * after the last such dependent. An optional step turns the final "." or "!" of a wh-clause into
   * "?".
   */
  private static NodePattern subordinateClauseOrder() {
    // An infinitive coordinated with another verb that owns the auxiliary; it may follow that
    // auxiliary without being an ordering error.
    NodePattern auxSharingConj =
      infinitive.noDependents("aux").withDependent("cc").withHead("conj", N.withDependent("aux"));

    // Prepositional phrases that belong to the verb ("nach Hause", "zur Seite stehen", "unter
    // Druck geraten", "ins Rollen bringen") and are never treated as unlikely to be extraposed.
    NodePattern ppVerbPart = or(
      N.inFormSequence(1, "zu|nach", "Hause"),
      N.inFormSequence(1, "zur", "Seite").withHead("obl", N.lemma("stehen")),
      N.inFormSequence(1, "unter", "Druck").withHead("obl", N.lemma("geraten")),
      N.inFormSequence(1, "ins", "Rollen").withHead("obl", N.lemma("bringen"))
    );

    // A prepositional oblique that either shares its head with other objects, obliques or
    // modifiers, or is itself heavy (several adjectives, conjuncts, or dependents after it). It is
    // allowed after the verb by ausklammerable, but the lambda still picks it as the anchor, so
    // the verb is placed after it.
    NodePattern unlikelyAusklammerable = N.markAs("Ausklammerable")
      .withHead("obl",
        or(
          N.withDependent("ob[jl]|iobj|advmod|nmod", not(N.alreadyMarkedAs("Ausklammerable"))),
          markedNodeMatches("Ausklammerable", or(
            severalDependents("amod"),
            N.withDependent("(a(dv)?|n)mod", N.withDependent("conj")),
            N.withDependent("conj"),
            not(N.withOnlyDependents(or(N.beforeHead(), PUNCT)))
          )))
      )
      .withDependent("case").andNot(ppVerbPart);

    // Both alternatives concern the node's finite verb not being quoted. Either a copula or
    // auxiliary of the node is outside quotes, or the node itself is outside quotes and has no
    // copula or auxiliary.
    NodePattern withFiniteVerbOutsideQuotes = or(
      N.withDependent("cop|aux(:pass)?", not(CommonPatterns.insideQuotes)),
      not(CommonPatterns.insideQuotes).noDependents("cop|aux(:pass)?")
    );

    // dependents that may stand after the finite verb of a subordinate clause
    NodePattern ausklammerable = or(
      N.withHeadRelation("advcl|acl|ccomp|csubj|appos|conj|parataxis")
        .andNot(auxSharingConj),
      clause.withHeadRelation("xcomp")
        .andNot(CommonPatterns.insideQuotes.withHead("xcomp", withFiniteVerbOutsideQuotes)),
      N.withHeadRelation("nmod|obl").withDependent("case", N.form("als|wie")),
      unlikelyAusklammerable,
      N.inFormSequence(0, 1, "oder", "nicht"),
      N.inFormSequence(1, "zum?", "beispiel"),
      whPhrase.withHeadRelation("conj").withNextSibling(N.form("nicht")),
      N.form("nicht").withPrevSibling(whPhrase.withHeadRelation("conj")),
      or(N.withPhraseStart(PUNCT), PUNCT)
                 .andNot(anyQuotation.withHead(withFiniteVerbOutsideQuotes)
                           .andNot(N.directlyAfter(dot))),
      N.withHeadRelation("amod").withDependent("case", N.form("als").directlyBeforeHead()),
      N.withHeadRelation("advmod|iobj").withDependent("case", N.form("wie"))
    );

    // A verb cluster of two infinitives after the finite verb, as in "hätte machen können", where
    // the finite verb precedes the infinitives; such clauses are skipped.
    NodePattern doubleInfinitive = infinitive.withDependent("xcomp", infinitive.after("Finite"));

    // Used to exempt "als" clauses in the subjunctive (like "als ob" meanings) from the verb-final
    // check.
    NodePattern konjunktiv = N.pos(".*KJ.*");
    // A node directly before a verbal clause head that is not an adjective, or before a copula or
    // auxiliary; it restricts "wie" and picks wh-clauses for the question-mark fix.
    NodePattern beforeVerb = N.directlyBefore(or(verbalClause.noPos("ADJ.*"), N.withHeadRelation("cop|aux.*")));
    // A contracted "'s" right after the moved verb would lose its host, so it is spelled out as
    // "es" in the fix.
    NodePattern contractedEs = N.form("['`´’]s");
    NodePattern zuInf = N.withDependent("mark", N.form("zu").directlyBeforeHead());
    // A token with a dot between other characters hints that the parser merged a sentence end into
    // one token; the fix is then abandoned.
    NodePattern possibleMisparsedClauseEnd = N.form(".+\\..+");
    // A second auxiliary, not the marked finite one; one that follows the head stops the head from
    // being moved along with the verb.
    NodePattern anotherAux = N.withHeadRelation("aux(:pass)?").andNot(N.alreadyMarkedAs("Finite"));
    // True when a dependent clause of the node starts right after it, so the verb has to go
    // between the node and that clause.
    NodePattern hasDependentClauseAfter = N.markAs("Head").withDependent(
      "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.withPhraseStart(N.directlyAfter("Head")));
    NodePattern hasSubject = N.withDependent("nsubj(:pass)?|expl");
    // The marked conjunction must come first in its phrase, or directly after a comma within an
    // advcl. Clauses are skipped in these cases: "damit" or "als" at the root, a wh-word or "wenn"
    // in a clause ending in "?" or "!", and reported speech.
    return
      N.markAs("Anchor")

        .andOr(
          or(
            ROOT,
            possiblyConj(N.withHeadRelation("a(dv)?cl|ccomp|csubj")),
            N.withHeadRelation("parataxis").withDependent("mark", N.form("weil")),
            N.withHead("conj", not(N.withHeadRelation("parataxis")))
              .withPhraseStart(skipForward(PUNCT, N.pos("KON:UNT")))
          ).andOr(
            N.withDependent("mark|cc|case|advmod",
              or(
                firstChildPhrase,
                N.directlyAfter(comma.inPhrase(N.withHeadRelation("advcl"))))
                .andOr(
                  N.form("weil|dass|daß|wenn|als|obwohl").markAs("Conj"),
                  N.form("damit").markAs("Conj").andNot(N.directlyBefore("Finite")),

                  skipForward(N.form("nur"),
                              whWord.markAs("Conj")
                                .withHead(N.alreadyMarkedAs("Anchor"))
                                .andNot(PunctuationRules.afterIrgend)
                                .andOr(
                                  N.noForm("wie"),
                                  beforeVerb.andNot(N.inSentenceWith(N.form("\\?")))
                                )
                                .andOr(
                                  not(CommonPatterns.firstToken),
                                  not(N.withHead(ROOT.noDependents("ccomp|parataxis|a(dv)?cl|conj")))
                                )
                  ),
                  N.form("und").markAs("Und").withHead("cc",
                    N.withHead("conj", N.withDependent("mark", N.markAs("Conj")))
                      .andOr(
                        not(hasSubject).andNot(N.withPrevSibling(N.afterHead())).and(markedNodeMatches("Und", not(N.directlyBeforeHead()))),
                        hasSubject.withDependent(".*", verbalClause.afterHead()).withNeighbor(-1, N.alreadyMarkedAs("Und"))
                      )
                      .noDependents("mark", N.form("zu"))
                      .andNot(inParentheses)
                  )
                )
            ),

            N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                            N.withDependent("det",
                                             N.lemma("welch").markAs("Conj")
                                               .directlyAfter(comma.inPhrase(N.withHeadRelation("ccomp")))))
                     .andNot(N.withDependent("xcomp", N.noDependents("mark", zu)))
          )
          .andNot(or(konjunktiv, N.withDependent("aux.*|cop", konjunktiv))
                   .and(markedNodeMatches("Conj", N.form("als"))))
          .andNot(ROOT.and(markedNodeMatches("Conj", N.form("damit|als"))))
          .andNot(N.withDependent("punct", N.form("[?!]")).and(markedNodeMatches("Conj", or(whWord, N.form("wenn")))))
          .noDependents("parataxis", SemanticRules.directSpeechVerb)
          .andNot(N.withDependent("advcl", N.between("Conj", "Anchor")).and(markedNodeMatches("Conj", N.form("obwohl"))))
          .andNot(N.withNextSibling(N.form("[?!]")).withDependent("mark|cc|case|advmod", whWord.alreadyMarkedAs("Conj")))
          .andNot(ROOT.withDependent("mark|cc|case|advmod", whWord.alreadyMarkedAs("Conj").directlyBefore("Finite"))
            .noDependents("ccomp"))
          .andNot(N.directlyBefore(PUNCT.noForm("[.,?!-]")))
          .noPos(".*ART.*")
          .message("In einem Nebensatz mit „$Conj“ muss das Verb an letzter Stelle stehen")
          ,

          // relative clauses
          or(
            N.withHeadRelation("acl").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound|det",
              firstChildPhrase.pos("PRO:DEM.*").andNot(
                N.directlyBefore(N.form("hier")))),
            N.withHeadRelation("conj").withPhraseStart(
              N.directlyAfter(N.pos("SUB.*").markAs("NounHead")
                .withDependent("det", N.pos(".*:IND:.*"))
                .noDependents(N.afterHead())
              )
              .and(skipForward(PUNCT, skipUp("case|[an]mod", N.markAs("RelativePronoun"))))
            ).and((node, match) -> {
              // the relative pronoun has to agree with the noun in number and gender
              Node nounHead = match.getMarkedNode("NounHead");
              // The relative-pronoun branch has to agree with the noun: mismatching number
              // rejects, plural accepts without a gender check, and singular requires the same
              // gender. "ein Mann, der" passes; "ein Haus, der" fails on gender.
              Node relativePronoun = match.getMarkedNode("RelativePronoun");
              boolean numberCompatible = (nounHead.hasPos(".*SIN.*") && relativePronoun.hasPos(".*SIN.*"))
                                     || (nounHead.hasPos(".*PLU.*") && relativePronoun.hasPos(".*PLU.*"));
              if (!numberCompatible) {
                return null;
              }
              if (nounHead.hasPos(".*PLU.*")) {
                return match;
              }
              boolean genderCompatible = (nounHead.hasPos(".*MAS.*") && relativePronoun.hasPos(".*MAS.*"))
                                      || (nounHead.hasPos(".*FEM.*") && relativePronoun.hasPos(".*FEM.*"))
                                      || (nounHead.hasPos(".*NEU.*") && relativePronoun.hasPos(".*NEU.*"));
              return genderCompatible ? match : null;
            })
          )
            .withDependent(".*", firstChildPhrase.and(
              N.lemma("der|wo")))
            .message("In einem Relativsatz muss das Verb an letzter Stelle stehen")
        )

        .andNot(doubleInfinitive)

        .andOr(
          N.withDependent(".*", N.after("Finite")
            .andNot(ausklammerable)
            .noHeadRelation("conj")
          ),
          N.withDependent("cop").after("Finite"),
          N.after("Finite")
        )
        .andNot(N.withDependent("cc", N.after("Finite")))
        .andNot(N.withDependent("cop").withDependent("case", N.form("wie")))
        .andNot(N.withDependent("advmod", N.withDependent("case", N.form("als")).andNot(N.withNextSibling(N))))
        .andNot(markedNodeMatches("Finite", or(N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE), N.withDependent("punct", anyQuotation))))
        .and((clause, match) -> {
          // move the finite verb after the last dependent that can't stand after it
          Node verb = match.getMarkedNode("Finite");
          // Walks allDependents() in reverse and takes the first that may not stand after the
          // finite verb, or is a heavy oblique; the verb will be placed after it.
          Node anchor = StreamEx.of(Lists.reverse(clause.allDependents()))
            .findFirst(n -> !ausklammerable.matches(n) || unlikelyAusklammerable.matches(n)).orElse(null);
          // No anchor, or an anchor whose dependent clause already starts right after the verb,
          // means there is nothing to move.
          if (anchor == null || hasDependentClauseAfter.matches(anchor) && anchor.phraseStart().prevNode() == verb) {
            return null;
          }

          // An anchor before the head means the verb goes right after the head. An anchor followed
          // by its own clause takes the verb before that clause. Otherwise the verb goes after the
          // end of the anchor's phrase.
          anchor = anchor.isBefore(clause) ? clause : hasDependentClauseAfter.matches(anchor) ? anchor : anchor.phraseEnd();
          // Gives up if the verb would move across real punctuation. Quotes, hyphens, dots after
          // numbers and dots after abbreviations (other than in "z. B.") do not count.
          if (verb.nextUntil(anchor).anyMatch(PUNCT
            .andNot(anyQuotation)
            .andNot(N.directlyAfter(
              N.pos("ABK.*")
                .andNot(N.inFormSequence(0, "z", "\\.", "B", "\\."))
            ))
            .andNot(dot.directlyAfter(withNumberLikeForm).noSpaceBefore())
            .andNot(HYPHEN_LIKE_NODE)::matches) || possibleMisparsedClauseEnd.matches(anchor)) {
            return null;
          }

          // The verb is blanked in place and re-added at the anchor, so the correction is a move.
          NodeCorrector remove = replace(verb, "");
          if (contractedEs.matches(verb.nextNode())) {
            remove = remove.join(replace(verb.neighbor(1), "es"));
          }
          String toInsert = verb.form();
          // When the finite verb is an auxiliary separate from its head, the head moves with it
          // and is put in front of it. This is done only when the head has no copula, is not a
          // zu-infinitive, is not itself the anchor and has no other auxiliary after it; the head
          // is then also reported.
          if (verb != clause && !clause.hasDependent("cop") && !zuInf.matches(clause) && anchor != clause &&
              ! clause.allDependents().stream().anyMatch(n -> n.isAfter(clause) && or(auxSharingConj, anotherAux).matches(n))) {
            remove = remove.join(replace(clause, ""));
            toInsert = clause.form() + " " + toInsert;
            match = match.withReportedNode(clause);
          }

          // A separable prefix anchor gets no space, so "weil er fängt an" becomes "weil er
          // anfängt".
          if (!anchor.hasHeadRelation("compound:prt")) {
            toInsert = " " + toInsert;
          }

          // Removal and insertion are joined into one corrector, so they are applied together as a
          // single suggestion.
          return match.withCorrector(
            remove.join(NodeCorrector.insertAfter(anchor, toInsert)));
        })
        // an indirect question ending with "." or "!" gets a question mark
        .andOptionally(markedNodeMatches("Conj", whWord.withPhraseEnd(beforeVerb))
          .and(N.noDependents("parataxis")
            .withDependent("punct", N.form("[.!]").correct(replace("?")).includeIntoReport()
              .directlyAfter(N.includeIntoReport())))
        );
  }

  /**
   * Fixes the order of dative and accusative arguments. Each branch marks the misplaced argument,
   * which is the node the pattern matches, and an "anchor" after which it belongs. switchNodes
   * then moves that argument's phrase behind the anchor. "Ich gebe ihm es" becomes "Ich gebe es
   * ihm".
   */
  private static NodePattern verbArgumentOrder() {
    // Dative personal pronoun, such as "ihm" or "mir".
    NodePattern datPronArg = N.pos("PRO:PER:DAT:.*");

    // Cuts the matched node's whole phrase and reinserts its text after the anchor. Moving the
    // phrase keeps determiners together with their noun.
    NodePattern switchNodes = custom((node, match) -> {
      Node anchor = match.getMarkedNode("anchor");
      return match.withCorrector(
        replaceNodes(node.phraseStart(), node.phraseEnd(), "").join(insertAfter(anchor, " " + node.phraseText())));
    });

    // The branches cover: an adverb before an imperative's pronoun argument; a dative pronoun
    // before an accusative personal pronoun; a demonstrative accusative before a dative pronoun;
    // an indefinite accusative noun before a dative pronoun or definite dative noun; and a dative
    // noun before an accusative pronoun.
    return or(
      N.markAs("adverb").includeIntoReport().withHead("advmod", N.onlyPos("VER:IMP.*")
                 .withDependent("obj", datPronArg.directlyAfter(N.alreadyMarkedAs("adverb"))
                          .markAs("anchor").includeIntoReport()))
        .message("Das Personalpronomen steht üblicherweise vor anderen Argumenten"),

      or(
        datPronArg.markAs("dat").includeIntoReport().withHead("iobj",
                    N.pos("VER:.*").withDependent("obj", N.pos("PRO:PER:AKK:.*").noPos("PRO:DEM:AKK.*").withPrevSibling(N.alreadyMarkedAs("dat"))
                      .markAs("anchor").includeIntoReport())),

        N.pos("PRO:DEM:AKK:.*").directlyAfter(not(PUNCT)).markAs("demAkk").includeIntoReport()
          .withHead("obj", N.pos("VER:.*").noHeadRelation("acl").withDependent("iobj", datPronArg.withPrevSibling(N.alreadyMarkedAs("demAkk"))
                      .markAs("anchor").includeIntoReport())),

        N.pos("SUB:AKK:.*").afterHead()
          .withDependent("det", N.pos("ART:IND:.*")).noDependents(N.afterHead())
          .markAs("indAkk").includeIntoReport()
          .withHead("obj", N.pos("VER:.*").withDependent("iobj",
                                                  or(
                                                    datPronArg,
                                                    N.pos("SUB:DAT:.*").afterHead().withDependent("det", N.pos("ART:DEF:.*"))
                                                  ).withPrevSibling(N.alreadyMarkedAs("indAkk")).andNot(N.directlyAfterHead())
                                                    .markAs("anchor").includeIntoReport())),

        N.pos("SUB:DAT:.*").withDependent("det").noDependents(N.afterHead())
          .markAs("nomDat").includeIntoReport()
          .withHead("iobj", N.pos("VER:.*").withDependent("obj",
                                                  N.pos("PRO:PER:AKK:.*").withPrevSibling(N.alreadyMarkedAs("nomDat")).markAs(
                                                    "anchor").includeIntoReport()))
      ).message(ARGUMENT_ORDER_MSG)
    ).and(switchNodes);
  }

  /**
   * For a verb whose separable prefix is still attached in a main clause, as in "Der Zug abfährt
   * um ...". The verb must look like a main-clause verb with a subject, or be a first-person
   * singular present or singular imperative form. The lambda splits off the prefix and appends it
   * at the end of the clause.
   */
  private static NodePattern prefixedVerbInMainClause()  {
    // Main-clause shape: no wh-phrase, definite article, subordinator, auxiliary or copula
    // dependents, and either a subject, a conj relation, or a first-person singular present verb
    // with nothing before it except punctuation, discourse words and vocatives.
    NodePattern looksLikeMainClause = N
      .noDependents(or(
        whPhrase, N.pos("ART:DEF.*"),
        N.withHeadRelation("mark|aux.*|nmod|appos|dep|cop")
      ))
      .andOr(
        N.withDependent("nsubj(:pass)?|expl"),
        N.withHeadRelation("conj"),
        N.pos("VER:1:SIN:PRÄ.*").withOnlyDependents(or(N.afterHead(), N.withHeadRelation("punct|discourse|vocative"))))
      ;

    // Marks where the clause ends: the first following clausal dependent or comma-or-stronger
    // punctuation.
    NodePattern outsideClauseDependent = or(
      N.withHeadRelation("[cx]comp|csubj|a(dv)?cl|parataxis"),
      PunctuationRules.commaOrStronger
    );

    // The pattern requires at least three characters after the prefix, so a bare prefix like "an"
    // does not match on its own.
    return N.form("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent" +
                    "(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um" +
                    "|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt" +
                    "|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}")
        .includeIntoReport()
        .andOr(
          N.onlyPos("VER.*NEB"),
          N.pos("VER.*NEB").andOr(N.pos("VER:IMP.*"), CommonPatterns.firstToken)
        )
        .noPos("PA2:.*")
        .and(skipConjUp(looksLikeMainClause.withHeadRelation("parataxis|root")))
        .and(looksLikeMainClause)
        .andOr(
          N.withDependent("conj", looksLikeMainClause.pos("VER.*")),
          N.noDependents("conj")
        )
        .andOr(
          N.withDependent("nsubj"),
          N.withHead("conj", N.withDependent("nsubj")),
          N.pos("VER:1:SIN:PRÄ.*|VER:IMP:SIN")
        )
        .andNot(N.pos("SUB.*").withDependent("acl").noDependents("cop|nsubj(:pass)?|i?obj|obl|nmod|compound"))
        .andNot(N.withPrevSibling(N.withHeadRelation("a(dv)?cl|ccomp|csubj")))
        .andNot(N.noDependents(not(PUNCT).afterHead()).withDependent("nsubj", or(N.pos(".*AKK.*"), N.noPos())))
        .andNot(ROOT.withDependent(".*", N.beforeHead().markAs("FirstDependent"))
                  .withDependent(".*", N.beforeHead().andNot(N.alreadyMarkedAs("FirstDependent"))))
        .andNot(insideQuotes)
        .message(SEPARABLE_VERB_MAIN_CLAUSE)
        .and((verb, match) -> {
          // detach the separable prefix and move it to the end of the clause
          List<Node> nodes = verb.tree().nodes().stream().filter(n -> n.isAfter(verb)).toList();
          // Scans tree nodes after the verb for the first clause boundary.
          Node clauseEnd = nodes.stream()
            .filter(outsideClauseDependent::matches)
            .findFirst()
            .orElse(null);
          // With nothing after the verb the prefix goes right after the verb. With no boundary it
          // goes after the last node. Otherwise it goes before the boundary's phrase; in the
          // rule's example the final "." is the boundary, so the prefix lands after
          // "Hauptbahnhof".
          clauseEnd = nodes.isEmpty() ? verb : (clauseEnd == null ? nodes.get(nodes.size() - 1) : clauseEnd.phraseStart().prevNode());
          // A boundary phrase that starts the text has no previous node, and then no fix is made.
          if (clauseEnd == null) {
            return null;
          }
          // Keeping only group 1 of the same prefix regex yields the prefix: "abfährt" gives "ab".
          String prefix = verb.lowForm().replaceFirst(
            "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}", "$1");
          // The remainder is the finite stem, "fährt". Since lowForm is used, a capitalised verb
          // is lowercased.
          String verbReplacement = verb.lowForm().substring(prefix.length());
          return match
            .withCorrector(
              NodeCorrector.replace(verb, verbReplacement)
                .join(NodeCorrector.insertAfter(clauseEnd, " " + prefix)));
        });
  }

  /**
   * Four branches. "wann" introducing an adverbial clause becomes "wenn". "wenn" in a direct or
   * indirect question becomes "wann". "wenn" for a single past event becomes "als". "als" with a
   * future-tense clause becomes "wenn".
   */
  private static NodePattern wannWennAlsConfusion() {
    // Past forms: preterite or participle readings with no present-tense reading, or an infinitive
    // whose auxiliary is a preterite modal.
    NodePattern pastForm = or(
      N.pos("VER:.*(PRT|PA2).*").noPos(".*PRÄ.*"),
      N.pos("VER:INF:SFT").withDependent("aux", N.pos("VER:MOD.*PRT.*"))
    );
    // "wann" stays in "wann immer" and "wann auch immer", and when the main clause is modified by
    // a wh-phrase or a ZUS-tagged adverb.
    return or(
      N.form("wann").withHead("mark|advmod",
        or(
          N.withHeadRelation("advcl"),
          N.withHead("acl", N.withDependent("det", N.form("jede[rs]?")))
        ).andNot(N.withHead(N.withDependent("advmod", or(N.pos("ZUS"), whPhrase))))
      )
        .andNot(N.directlyBefore(N.form("immer")))
        .andNot(N.inFormSequence(0, ".*", "auch", "immer"))
        .correct(replace("wenn")).message(WANN_WENN_MSG),

      N.form("wenn").andOr(
        or(
          ROOT.withPhraseEnd(N.form("\\?")),
          firstInPhraseAfterCommasOrConj.withHead("mark|advmod",
               N.withDependent("punct", N.form("\\?"))
          ).directlyBeforeHead(),
          N.withHead("mark", N.withHead("ccomp", ROOT.withPhraseEnd(N.form("\\?")).lemma("wissen"))
              .noDependents("advmod", N.form("nun"))
          ).andNot(N.directlyAfter(N.withHeadRelation("cc")))
        ).correct(replace("wann"))
          .message(WENN_WANN_MSG),

        // single events in the past take "als"
        N.withHead("mark", or(pastForm, N.pos("ADJ:PRD:GRU").withDependent("cop", pastForm), N.pos("VER:INF:NON").withDependent("aux", pastForm))
            .withHead("advcl", pastForm)
            .andNot(N.withDependent("xcomp", N.directlyAfter(N.form("zu"))))
            .andOr(
              N.withDependent("obl",
                or(
                  or(SemanticRules.timeUnit, N.form("Uhr|Mal")).withDependent("case", N.form("vor")),
                  N.inFormSequence(2, "das", "eine", "Mal"),
                  N.withDependent("amod", N.lemma("(aller){0,2}?(erste|letzte)"))
                )
              ),
              N.form("alt").directlyAfter(N.form("Jahre?")),
              N.withDependent("advmod", SemanticRules.gesternLike)
            )
        ).message("Bei einmaligen Ereignissen oder längeren Zeiträumen in der Vergangenheit verwenden Sie „als“")
         .correct(replace("als"))
      ),

      N.form("als").markAs("Als").withHead("mark",
        N.pos("VER:INF.*").withDependent("aux", N.lemma("werden").pos("VER.*PRÄ.*"))
          .withDependent("nsubj")
          .withHead("advcl", N.noPos("ADV:MOD|ADJ.*KOM.*"))
      )
        .andNot(N.directlyBefore(N.form("ob")))
        .correct(replace("wenn")).message(ALS_WENN_MSG)
    );
  }

  /**
   * "das" becomes "dass" when it introduces a complement, subject or relative clause that has no
   * other fitting reading, with commas added around or before it where required. "das dass"
   * becomes "dass das". A "dass" that acts as article, pronoun or argument becomes "das".
   */
  private static NodePattern dasDassConfusion() {
    // Matches when "das" is the second word after als, statt, kaum, außer, ohne or so, as in "ohne
    // das er"; in these sequences "dass" is expected.
    NodePattern alsDasEtc = N.inFormSequence(1, "als|statt|kaum|außer|ohne|so", "das");

    // A comma is wanted before "das" unless it starts the text, follows one of those words, or
    // follows punctuation, an emoji or a coordinator.
    NodePattern needCommaBefore = not(firstToken).andNot(alsDasEtc).andNot(N.directlyAfter(or(punctOrEmoji, N.withHeadRelation("cc"))));
    // Used to reject "dass" to "das" when the clause and its head are both first person (or both
    // second person); such pairs read as a main clause with a subordinate "dass" clause.
    NodePattern firstPersonPredicate = or(N.pos("VER:(MOD:)?1.*"), N.withDependent("cop|aux.*", N.pos("VER:(MOD:)?1.*")));
    NodePattern secondPersonPredicate = or(N.pos("VER:(MOD:)?2.*"), N.withDependent("cop|aux.*", N.pos("VER:(MOD:)?2.*")));
    // The "das" branch marks the governing clause as "Clause", whose comma needs the lambda
    // examines.
    return or(
      N.form("das").includeIntoReport().markAs("das").andOr(
        or(
          firstInPhraseAfterCommasOrConj.andOr(
            N.withHead("mark",
              or(ROOT,
                skipConjUp(N.withHeadRelation("ccomp|csubj")),
                N.withHead("conj", N.withHeadRelation("ccomp").withDependent("mark", N.form("dass?"))),
                N.withDependent("nsubj.*").withHeadRelation("acl")
              ).markAs("Clause")
            ),
            N.withHead("obj|nsubj.*",
               not(Case.definitelyTransitive)
                 .withDependent("nsubj.*")
                 .andNot(severalDependents("nsubj.*"))
                 .withHead("acl", or(N.pos("NEG"), N.pos("SUB.*").noPos(".*:NEU.*").noDependents("flat|conj").directlyBefore("das"))).markAs("Clause")
            ),
            N.withHead(N.markAs("Clause"))
              .directlyAfter(skipBack(PUNCT, N.form("da.+").pos("ZUS").withHead("advmod", GermanTreePatterns.clause.withDependent("ccomp|acl", N.alreadyMarkedAs("Clause")))))
          ),

          N.withHead("det",
             firstInPhraseAfterCommasOrConj
               .noPos("(SUB|ADJ):(NOM|AKK):SIN:NEU.*")
               .noDependents("case")
               .withHead(or(
                 N.withHead("conj", N.withHeadRelation("ccomp").withDependent("mark", N.form("dass?"))),
                 N.withHeadRelation("parataxis|acl|csubj.*")
                   .withDependent("nsubj.*").noPos(".*EIZ.*")
                   .noDependents("mark")
                   .noDependents("cop|aux.*", N.beforeHead())
                   .andOr(
                     N.noDependents(".*", not(N.withHeadRelation("punct|cop|aux.*")).afterHead())
                        .withPhraseStart(or(not(PUNCT), N.form(","))),
                     N.withHead(N.withDependent("xcomp", N.pos("ADJ:PRD:GRU")))
                   )
               ).markAs("Clause"))
          ),

          alsDasEtc.withHead(or(N.withHeadRelation("advcl"), N.withHead("acl", not(N.pos("SUB.*")))).markAs("Clause"))
            .noHeadRelation("det")
        ).and((node, match) -> {
           // Picks one comma fix. A clause needing a coordination comma gets one before its start,
           // but only if no punctuation is already around there. A clause needing a subordination
           // comma is surrounded by commas. Otherwise a comma goes before "das" itself if
           // needCommaBefore holds.
           Node prev = node.prevNode();
           Node dassClause = match.getMarkedNode("Clause");
           NodeCorrector punctuationCorrector = null;

           if (PunctuationRules.needCoordinationComma.matches(dassClause)) {
             Node clauseStart = dassClause.phraseStart();
             if (PunctuationRules.noPunctAroundBefore.matches(clauseStart)) {
               punctuationCorrector = CommaLicense.addCommaBefore(clauseStart, PunctuationRules.commaOrOpening);
             }
           } else if (PunctuationRules.needSubordinationComma.matches(dassClause)) {
             NodeRange range = PunctuationRules.getNodeRangeForSubordinationComma(dassClause);
             punctuationCorrector = CommaLicense.getCorrectorForSurroundWithCommas(
               range,
               PunctuationRules.commaOrOpening,
               PunctuationRules.commaOrClosing
             );
           } else if (needCommaBefore.matches(node)) {
             punctuationCorrector = CommaLicense.addCommaBefore(node, PunctuationRules.commaOrOpening);
           }

           // "so das" becomes "sodass" unless a comma is inserted in between
           int punctChangeStart = punctuationCorrector == null ? -1 : punctuationCorrector.calcChangeRange().start();
           // "so das" becomes the single word "sodass" unless the comma change falls within the
           // span from "so" to "das". In that case only "das" is replaced, giving "so, dass".
           NodeCorrector dassCorrector = (
             prev != null && prev.hasForm("so") && !new TextRange(prev.startOffset(), node.endOffset()).containsInclusive(punctChangeStart)
           ) ? NodeCorrector.replaceNodes(prev, node, "sodass")
             : NodeCorrector.replace(node, "dass");

           // The comma corrector, possibly null, is joined to the word fix, so both come as one
           // suggestion.
           return match.withCorrector(dassCorrector.join(punctuationCorrector));
         }),
        N.directlyBefore(N.form("dass")).correct(replace("dass").join(replace(NodePointer.neighbor(1), "das")))
      ),

      N.form("dass").markAs("Dass").andOr(
        N.noDependents(PUNCT),
        ROOT
      ).andOr(
        N.withHead(
          or(
            N.pos("VER.*"),
            N.withDependent(".*", N.pos(".*AUX.*"))
          ).andOr(ROOT, N.withHeadRelation("acl|ccomp|csubj"))
           .andOr(
             N.noDependents("nsubj.*", not(N.alreadyMarkedAs("Dass")))
               .noDependents(".*", N.withDependent("nsubj.*"))
               .andOr(
                 not(N.withOnlyDependents(or(N.beforeHead(), PUNCT, N.withHeadRelation("aux(:pass)?")))),
                 N.withDependent("mark", N.form("zu").directlyBeforeHead()),
                 N.withOnlyDependents(N.withHeadRelation("mark|cop(:pass)?|punct")),
                 N.withHead(or(
                   N.pos("(SUB|PRO:DEM).*"),
                   N.withDependent("nsubj(:pass)?|ob[jl]|iobj|nmod", AgreementSet.misparsedRelHead.onlyPos("(SUB|PRO:DEM).*"))
                 ))
               )
               .noDependents("iobj", SpellingRules.reflexiveProEndsWithEs)
               .andNot(firstPersonPredicate.withHead(firstPersonPredicate))
               .andNot(secondPersonPredicate.withHead(secondPersonPredicate)),

             N.withDependent("nsubj.*", not(N.alreadyMarkedAs("Dass"))
               .pos("SUB:NOM:SIN:NEU").directlyAfter("Dass").markAs("NSubj")
             ).noDependents(N.beforeHead().andNot(or(N.alreadyMarkedAs("Dass"), N.alreadyMarkedAs("NSubj")))),

             N.withHead("acl", ROOT.pos("SUB.*").andNot(clause)),

             N.withDependent(".*", N.pos(".*AUX.*")
               .directlyAfter("Dass")
             )
             .noDependents("nsubj(:pass)?", N.pos("(SUB|EIG|PRO).*")),

             N.withOnlyDependents(or(N.alreadyMarkedAs("Dass"), PUNCT, N.afterHead()))
               .andOr(N.noDependents("nsubj(:pass)?"),
                       N.noDependents("obj"),
                       N.withDependent("nsubj(:pass)?|obj", N.alreadyMarkedAs("Dass"))
               )
           )
           .noDependents("csubj|expl|orphan", not(N.alreadyMarkedAs("Dass")))
           .noDependents("xcomp", N.withDependent("mark", N.form("zu")))
           .noDependents(".*", whPhrase)
           .andNot(or(N.noPos(), N.pos("PA2.*"))
             .andOr(
               N.withDependent("aux:pass").noDependents("nsubj:pass", N.alreadyMarkedAs("Dass")),
               N.noDependents("aux.*")
             )
           )
           .andNot(N.withHead(N.withDependent("a(dv)?mod", or(
             N.form("so"),
             N.withDependent("advmod", N.form("so"))
           ))))
        ),

        N.withHeadRelation("root|nsubj.*|i?obj|obl|det"),

        N.withHead("mark", or(
          N.withHeadRelation("xcomp"),
          N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
             .noDependents("nsubj(:pass)?|csubj|aux:pass|expl")
        ))
      ).correct(replace("das"))
    ).message(DAS_DASS_MSG);
  }

  /**
   * Finds an apostrophe glued to a preceding verb, conjunction or pronoun, where the verb needs
   * "es" as its subject. Two alternatives are offered: insert "s" after the apostrophe, or replace
   * it with " es". "Wie geht' dir?" thus gives "geht's" or "geht es".
   */
  private static NodePattern missingEsAfterApos() {
    // Opening apostrophes are excluded; so are verbs tagged SFT, since SFT-tagged verbs are left
    // unchanged.
    return N.form("['`´’]").noSpaceBefore().andNot(afterOpeningApos).includeIntoReport()
      .directlyAfter(
        N.pos("(KON|VER|PRO).*").andOr(ROOT, N.withHead("aux(:pass)?|nsubj|mark", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")))
          .noPos(".*SFT").includeIntoReport()
      )
      .andOr(
        N.withHeadRelation("nsubj|det|obj"),
        N.withHead("punct", or(
          N.noDependents("nsubj(:pass)?"),
          N.withDependent("nsubj", or(N.directlyBeforeHead(), N.directlyBefore(N.withHeadRelation("aux"))))
        ))
      )
      .correct(insertAfter("s")).correct(replace(" es"))
      .message(MISSING_ES_MSG);
  }

  /**
   * For "geht ist" where "geht" has no subject, the second word is replaced with "es"; index 0
   * puts the matched node on "geht".
   */
  private static NodePattern missingEsSubject() {
    return N.inFormSequence(0, "geht", "ist")
      .withNeighbor(1, N.correct(replace("es")))
      .noDependents("nsubj(:pass)?")
      .message("Fehlt ein Subjekt?");
  }

  /**
   * Two branches for superlatives of adjectives that cannot be compared. The first covers absolute
   * adjectives such as "optimalste" or "einzigste". The second covers compounds that start with
   * best, schnellst, meist, geeignet or geringst and end in a superlative suffix. An optional "am"
   * dependent is marked so that "am ...sten" can be rewritten as a whole. Quoted words are
   * skipped.
   */
  private static NodePattern adjWithoutSuperlative() {
    // Prefixes that are themselves superlatives or participles heading a compound; the second
    // branch splits the word after them.
    String prefixes = "best|schnellst|meist|geeignet|geringst";
    // Superlative endings: optional e, optional s, then "te" with an optional case letter.
    String endings = "e?s?te[nmrs]?";
    // includeIntoReport on every candidate, so the adjective is highlighted together with the
    // optional "am".
    NodePattern common = N.includeIntoReport().withOptionalDependent("advmod|case", N
      .form("am").markAs("Am")
    );
    return or(
      or(
        N.form("(.*(einzig|eckig)|erstklassig)" + endings),
        N.form("nächstmöglichst.*"),
        N.form("(total|perfekt|minimal|entscheidend|ideal|" +
               "kein|golden|hölzern|stumm|leblos|voll(kommen|endet)|steinreich|mordsschwer|knochentrocken|blitzschnell|butterweich|" +
               "halb|ganz|schwanger|voll|rund|leichenblass|giftgrün|eiskalt|letzt|optimal|lauwärm|kinderlos|absolut|heutig|dortig|" +
               "entscheiden|leer|falsch|unnahbar|tot|(schrift|münd|wört)lich|ledig|sterblich|nackt|maximal|unvergleichbar|fertig|" +
               "gleich)" + endings
        ).and(common)
      ).noPos("VER.*")
       .noHeadRelation("aux")
       .and((node, match) -> {
         // "am" is optional, so findMarkedNode may return null.
         Node am = match.findMarkedNode("Am");
         // Removes "st" and keeps the case ending: "optimalste" gives "optimale", "erstklassigste"
         // gives "erstklassige", "nächstmöglichste" gives "nächstmögliche".
         String basicFormWithEnding = node.hasForm("erstklassig.*")
                                      ? node.lowForm().replaceFirst("(.*klassig)st(.*)", "$1$2")
                                      : node.hasForm("nächstmöglich.*")
                                        ? node.lowForm().replaceFirst("(.*möglich)st(.*)", "$1$2")
                                        : node.lowForm().replaceFirst("e?st(e[nmrs]?)$", "$1");
         // Greedy (.*) cuts at the last "st": "optimalsten" gives "optimal".
         String basicFormNoEnding = node.lowForm().replaceFirst("(.*)st.*", "$1");
         // Keeps whatever follows the last "st" and prefixes "best": "optimalste" gives "beste",
         // "optimalsten" gives "besten".
         String optimalToBest = node.lowForm().replaceFirst(".*st(.*)", "best$1");
         NodeCorrector insertBasicFormWithEnding = replace(node, basicFormWithEnding);
         NodeCorrector insertBasicFormNoEnding = replace(node, basicFormNoEnding);
         Node head = node.head();
         // An attributive "optimal..." on a nominal head gets two suggestions, "optimale" and
         // "beste", as in the rule's example.
         if (node.hasHeadRelation("amod") && head != null
             && head.hasHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root") && node.hasForm("optimal.*")) {
           return match.withCorrector(insertBasicFormWithEnding)
             .withCorrector(replace(node, optimalToBest));
         }
         // "am ...sten": drop "am" and the superlative suffix
         if (node.hasHeadRelation("root|advmod") && am != null) {
           match = match.withCorrector(insertBasicFormNoEnding.join(replace(am, "")));
           if (node.hasForm("optimal.*")) {
             return match.withCorrector(replace(node, optimalToBest));
           }
           return match;
         }
         // Default: the base form with its case ending kept.
         return match.withCorrector(insertBasicFormWithEnding);
       }),

      N.form("(" + prefixes + ").*(ste?[nmrs]?)$").and(common)
       .and((node, match) -> {
         // Splits the word after the leading prefix: for "schnellstmöglichsten", firstPart is
         // "schnellst" and secondPart is "möglichsten".
         String firstPart = node.lowForm().replaceFirst("(" + prefixes + ").*", "$1");
         String secondPart = node.lowForm().substring(firstPart.length());
         Node am = match.findMarkedNode("Am");
         Node det = node.findSingleDependent("det.*");
         // "geeignet..." is rewritten as "besten geeignet". With a determiner and no "am", the
         // determiner is replaced by "am", so "der geeignetste" becomes "am besten geeignet".
         if (node.hasForm("geeignet.*")) {
           if (node.hasHeadRelation("root") && (am != null || det != null)) {
             NodeCorrector geeignetToBest = replace(node, " besten " + firstPart);
             return am != null ? match.withCorrector(geeignetToBest) :
                    match.withCorrector(geeignetToBest.join(replace(det, "am")));
           }

           // Otherwise the "st" of the rest is dropped and " am besten " is placed in front, so
           // "geeignetste" becomes "am besten geeignete".
           String newAdj = firstPart + secondPart.replaceFirst("st(.*)", "$1");
           return match.withCorrector(replace(node, " am besten " + newAdj));
         }

         // Removes the first optional e plus "s" and optional "t" from the rest: "möglichsten"
         // gives "möglichen".
         String removeSuffix = secondPart.replaceFirst("e?st?(.*)", "$1");
         // With "am", the word loses everything from its last "st" and "am" is removed: "am
         // schnellstmöglichsten" becomes "schnellstmöglich".
         if (((node.hasPos("ADJ.*") || node.hasHeadRelation("advmod")) && am != null)) {
           String newAdj = node.lowForm().replaceFirst("(.*)st.*", "$1");
           return match.withCorrector(removeNode(am).join(replace(node, newAdj)));
         } else {
           // Without "am", "schnellstmöglichsten" becomes "schnellstmöglichen", which is used if
           // the tagger knows it as an adjective.
           String newAdvmod = firstPart + removeSuffix;
           if (node.tree().treeSupport().tagToken(newAdvmod).hasPos("ADJ.*")) {
             return match.withCorrector(replace(node, newAdvmod));
           }
           else if (node.tree().treeSupport().tagToken(secondPart).hasPos("ADJ.*|PA1.*")) {
             String newAdj = secondPart.replaceFirst("st(.*)", "$1");
             return match.withCorrector(replace(node, firstPart + newAdj));
           }
           else {
             // Last try: drop the first "s" of the rest and accept the result only if it tags as a
             // past participle; otherwise no fix.
             String newAdj = secondPart.replaceFirst("s(.*)", "$1");
             return node.tree().treeSupport().tagToken(newAdj).hasPos("PA2.*") ? match.withCorrector(replace(node, firstPart + newAdj)) : null;
           }
         }
       })
    )
       .andNot(CommonPatterns.quotedWord)
         .message("Der Superlativ „$_“ ist im Standarddeutschen unüblich");
  }

  /**
   * Moves a genitive noun that stands directly before its head noun behind it, adding definite
   * articles. "die Heimatlandes Traditionen" becomes "die Traditionen des Heimatlandes". Named
   * entities, "Gottes", "Fangs", "...s willen", nouns with dependents and pairs of English words
   * are excluded.
   */
  private static NodePattern genitiveFormBeforeHead() {
    // The genitive noun must end in "s" and be directly before its head, so neighbor(1) in the
    // lambda is the head.
    return N.form(".*s").pos("SUB:GEN.*").directlyBeforeHead().markAs("GenNoun")
      .withHead("compound|nmod",
                CommonPatterns.possiblyConj(
                  N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                )
                .andOptionally(N.withDependent("det", N.directlyBefore(N.alreadyMarkedAs("GenNoun"))))
                .message("Setzen Sie die Genitivform „$GenNoun“ nach „$_“")
      ).noForm("Gottes|Fangs")
      .andNot(N.inFormSequence(0, ".*s", "willen"))
      .noLabel("PERSON|ORGANIZATION|EVENT|LOCATION|PRODUCT")
      .noDependents()
      .andNot(englishWord.directlyBefore(englishWord))
      .and(custom((genNoun, match) -> {
         // Safe to take the next token because directlyBeforeHead was required.
         Node head = genNoun.neighbor(1);
         // Checks that the word without its final character still tags as a noun, so words that
         // merely end in "s" are dropped.
         String nounWithoutEs = genNoun.form().substring(0, genNoun.form().length() - 1);
         if (!genNoun.tree().treeSupport().tagToken(nounWithoutEs).hasPos("SUB.*")) {
           return null;
         }

         // Without an agreement set, the noun's gender and number cannot be picked, so the match
         // is dropped.
         AgreementSet genNounSet = AgreementSet.create(genNoun);
         if (genNounSet == null) {
           return null;
         }
         AgreementSet.Gender gender = StyleRules.pickGender(genNoun);
         AgreementSet.Number number = StyleRules.pickNumber(genNoun, genNounSet);

         // The genitive definite article for the moved noun, such as "des"; if none can be formed,
         // the match is still reported but has no fix.
         String genArticle = Article.getDefArticleForm(genNoun, Case.GEN, number, gender);
         if (genArticle == null) {
           return match;
         }
         // Inserts "<article> <noun>" after the head and removes the original genitive noun, which
         // together amount to a move.
         var insertArticleAndRelocateGenitive =
           NodeCorrector.insertAfter(head, " " + genArticle + " " + genNoun.form()).join(removeNode(genNoun));

         // If the genitive noun starts the text or follows a determiner, that determiner stays and
         // now serves the head, so one suggestion is enough.
         if (genNoun.prevNode() == null || genNoun.prevNode().hasHeadRelation("det")) {
           return match.withCorrector(insertArticleAndRelocateGenitive);
         }

         // without a determiner the head noun gets a definite article too
         AgreementSet headSet = AgreementSet.create(head);
         if (headSet == null) {
           return null;
         }

         AgreementSet.Gender headGender = StyleRules.pickGender(head);
         AgreementSet.Number headNumber = StyleRules.pickNumber(head, headSet);
         // The head's case is uncertain, so one article is built for every case still allowed.
         FeatureRestriction<Case> cases = AgreementSet.calcPossibleCases(head);
         List<String> articleVariants = new ArrayList<>();
         for (Case caze : cases.allowed()) {
           String articleHead = Article.getDefArticleForm(head, caze, headNumber, headGender);
           // If any allowed case has no article form, the match is returned without head-article
           // suggestions.
           if (articleHead == null) {
             return match;
           }
           articleVariants.add(articleHead);
         }

         // One suggestion per case, each inserting that article before the head together with the
         // moved genitive phrase.
         for (String variant : articleVariants) {
           match = match.withCorrector(NodeCorrector.insertBefore(head, variant + " ")
            .join(insertArticleAndRelocateGenitive));
         }

         return match;
       }));
  }
}
