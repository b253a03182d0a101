/*
 * Detects misused German verb forms in a dependency parse and proposes corrections. rule()
 * combines twelve sub-patterns with or(); each matches a suspicious verb node and attaches
 * correctors and a message. Sub-patterns tag related nodes with markAs, and later steps read those
 * marks, through markedNodeMatches or findMarkedNode/getMarkedNode in lambdas, to pick the message
 * and the replacement. A mark must therefore be set earlier in the chain than the step that reads
 * it. Shared static patterns (pastTense, konjunktivToIndikativ, looksLikeKonjunktiv) and
 * calculatePossibleVerbReplacements are reused across sub-patterns; some are package-visible.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.de.AgreementSet.Number;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.parenthesizedPhrase;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.WordSet.loadResource;
import static ai.grazie.rules.de.AgreementSet.Gender.ALG;
import static ai.grazie.rules.de.AgreementSet.Number.PLU;
import static ai.grazie.rules.de.AgreementSet.Number.SIN;
import static ai.grazie.rules.de.AgreementSet.Person.P3;
import static ai.grazie.rules.de.Capitalization.withDependentAm;
import static ai.grazie.rules.de.Case.AKK;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.firstPlaceClauseConstituent;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.SpellingRules.typoRegexReplacement;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.de.WordSeparation.withBitte;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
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
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * All members are static; patterns are built per call by the factory methods, and the static
 * finals are shared.
 */
class VerbFormChoice {
  /**
   * Package-visible message that missingFiniteVerb attaches when it suggests inserting a finite
   * auxiliary.
   */
  static final String MISSING_VERB_MSG = "Fehlt ein Verb?";
  private static final String REDUNDANT_AUX = "Redundantes Hilfsverb?";
  private static final String REDUNDANT_VERB = "Redundantes Verb?";
  /**
   * Matches a node whose head, after climbing out of any conjunction chain, is a preterite verb or
   * has a preterite aux/cop dependent; calculatePossibleVerbReplacements uses it to choose PRT
   * over PRÄ for the inserted verb.
   */
  private static final NodePattern pastTense = N.withHead(skipConjUp(
    or(N.pos(".*PRT.*"), N.withDependent("aux|cop", N.pos(".*PRT.*")))));
  /**
   * Forms beginning with "de" whose only reading is the predicative participle tag;
   * missingFiniteVerb excludes them so they are never treated as a participle lacking its
   * auxiliary.
   */
  static final NodePattern deVerbsOnlyParticiple = N.form("de.+").onlyPos("PA2:PRD:GRU:VER"); //indiziert, beauftragt
  /**
   * Shared by misparsedAuxiliary and used as the final fallback message in
   * finiteVerbInsteadOfInfinitiveOrParticiple when no other mark is present.
   */
  private static final String PERFECT_MSG = "Das Perfekt wird mit dem Partizip II des Verbs gebildet";

  /**
   * The combined pattern is passed as a lambda, so it is built only when that lambda is invoked,
   * and each sub-factory runs then (including resource loads).
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.VERB_FORM_CHOICE", "Falsche Verwendung von Verbformen",
                           "Nach Hilfsverben sollte Infinitiv oder Partizip verwendet werden.",
                           null, () -> or(
      finiteVerbInsteadOfInfinitiveOrParticiple(),
      missingFiniteVerb(),
      redundantVerb(),
      unnecessaryKonjunktiv(),
      substituteInfinitive(),
      incorrectVerbChoice(),
      wordeWurde(),
      incongruentConjVerb(),
      falseImperative(),
      unnecessaryExpletive(),
      finiteVerbInInfinitiveClause(),
      misparsedAuxiliary()),
                           new Example("Danach kannst du es <b>anpasse</b>.", "Danach kannst du es <b>anpassen</b>."),
                           new Example("Er sagte, dass wir es schon <b>gemacht</b>.", "Er sagte, dass wir es schon <b>gemacht hatten</b>."),
                           new Example("Da musste ich im Krankenhaus bleiben <b>wird</b>.", "Da musste ich im Krankenhaus <b>bleiben</b>."));
  }

  /**
   * Targets a clause root with a singular-imperative tag ending in "e" that has no subject,
   * auxiliary, copula, clausal subject or xcomp, has an object or oblique before it and nothing of
   * the listed kinds after it: an imperative-looking form at the end of the clause. The match is
   * reinflected from imperative to infinitive. "siehe" is exempt when all its dependents are
   * objects or obliques, or when it directly precedes a capitalized ccomp, optionally after an
   * opening quote.
   */
  private static NodePattern finiteVerbInInfinitiveClause() {
    return NodePattern.ROOT.pos("VER:IMP:SIN.*").form(".+e")
      .noDependents("nsubj(:pass)?|aux(:pass)?|cop|csubj|xcomp")
      .withDependent("i?obj|obl", N.beforeHead())
      .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|conj", N.afterHead())
      // "siehe" used as a reference
      .andNot(N.form("siehe")
                .andOr(N.withOnlyDependents(N.withHeadRelation("ob[jl]")),
                       N.directlyBefore(skipForward(openingQuotation, capitalized.andOr(
                         N.withHead(N.withHeadRelation("ccomp")),
                         N.withHeadRelation("ccomp"))))))
      .correct(inflect("VER:IMP:SIN.*", "VER:INF:.*"))
      .message("Meinten Sie Infinitiv?");
  }

  /**
   * A present-tense, non-auxiliary finite root qualifies when its subject is a preterite "haben"
   * form, or when the subject carries that form as an acl dependent without its own subject or
   * objects. The root is then reinflected to a participle tag.
   */
  private static NodePattern misparsedAuxiliary() {
    // "hatte" is parsed as the subject of a finite verb that should be a participle
    NodePattern hatte = N.lemma("haben").pos("VER.*PRT.*");
    return ROOT.pos("VER:[123].*PRÄ.*")
      .noPos(".*AUX.*")
      .withDependent("nsubj", or(
        hatte,
        N.withDependent("acl",
                        hatte.noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"))))
      .correct(inflect("VER:[123].*", "(VER:PA2|PA2:PRD).*"))
      .message(PERFECT_MSG)
      ;
  }

  /**
   * The first word, tagged second person singular present, is marked "Verb". Through an optional
   * copula, its root must have "du" directly after it, not followed by "aber", and no subordinate
   * clauses. The phrase end, skipping back over quotes, must not contain "?" and must not be the
   * dot after "Mt". If "Verb" has a discourse "bitte", the end is left unchanged; otherwise a
   * final dot, ellipsis or "!" becomes "?", or "?" is appended. The main correction turns the verb
   * into the imperative and blanks the next token, the "du".
   */
  private static NodePattern falseImperative() {
    return firstWord.pos(".*2:SIN:PRÄ.*").markAs("Verb")
      .and(skipUp("cop", ROOT.withDependent("nsubj", N.form("du").directlyAfter("Verb").directlyBefore(N.noForm("aber")))
                    .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                    .withPhraseEnd(skipBack(anyQuotation, N.noForm(".*\\?.*"))
                                     .andNot(dot.directlyAfter(N.form("Mt")))
                                     .andOr(markedNodeMatches("Verb", N.withDependent("discourse", N.form("bitte"))),
                                            or(dot, ellipsis, N.form(".*!.*")).correct(replace("?")),
                                            N.correct(insertAfter("?"))))))
      .noLemma("sehen|gucken|kennen|haben")
      .noPos(".*MOD.*")
      .correct(inflect("VER:2:SIN:PRÄ.*", "VER:IMP:SIN.*")
                 .join(replace(NodePointer.neighbor(1), "")))
      .message("Meinten Sie eine Aufforderung oder eine Frage?");
  }

  /**
   * Rejects the node when it has an adverbial or adnominal clause, ccomp or conj dependent located
   * after the node and before the node marked with label. This keeps an auxiliary and its verb
   * from being paired across an embedded clause.
   */
  private static NodePattern withoutClauseBetween(String label) {
    return N.noDependents("a(dv)?cl|ccomp|conj", N.before(label).afterHead());
  }

  /**
   * Requires "Subj" to be marked in match (getMarkedNode is used, not findMarkedNode). Returns one
   * insertion corrector per synthesized finite form of lemma, each placed after anchor with a
   * leading space; the list is empty if synthesis yields nothing.
   */
  static List<NodeCorrector> calculatePossibleVerbReplacements(
    Node head, NodeMatch match, String lemma, Node anchor) {
    String tense = pastTense.matches(head) ? "PRT" : "PRÄ";
    Node subj = match.getMarkedNode("Subj");
    String subjLowForm = subj.lowForm();
    // wir/ihr give PLU and ich/du give SIN. Another subject that has some tag but no NOM:SIN tag
    // and no NER label gives PLU when tagged NOM:PLU, otherwise the wildcard ".*". Everything else
    // gives SIN.
    String number = (subjLowForm.equals("wir") || subjLowForm.equals("ihr")) ? "PLU"
                    : (subjLowForm.equals("ich") || subjLowForm.equals("du")) ? "SIN"
                    : subj.hasPos(".*") && !subj.hasPos(".*NOM:SIN.*") && subj.nerLabel() == null
                      ? (subj.hasPos(".*NOM:PLU.*") ? "PLU" : ".*")
                      : "SIN";
    // Person comes only from the pronoun: ich/wir give 1, du/ihr give 2, and any other subject
    // gives 3.
    String person = (subjLowForm.equals("ich") || subjLowForm.equals("wir")) ? "1"
                    : (subjLowForm.equals("du") || subjLowForm.equals("ihr")) ? "2"
                    : "3";

    // Example: subject "wir" under a preterite head with lemma "haben" yields the target tag
    // "VER:1:PLU:PRT.*", so a form such as "hatten" is inserted after anchor.
    return head.tree().treeSupport().synthesize(lemma, lemma, "VER:INF.*", "VER:" + person + ":" + number + ":" + tense + ".*")
      .stream().map(s -> insertAfter(anchor, " " + s)).toList();
  }

  /**
   * Finds a participle that heads a ccomp, acl, advcl or csubj clause and has no auxiliary or
   * copula, not even on its conjuncts. An acl qualifies only with a "der"-lemma dependent first in
   * the phrase; an advcl only with a mark. Only dependents before the participle, conjuncts and
   * punctuation are allowed. Example: in "Er sagte, dass wir es schon gemacht." the participle's
   * head "sagte" is preterite and the subject is "wir", so inserting "hatten" after "gemacht" is
   * proposed.
   */
  private static NodePattern missingFiniteVerb() {
    // Lemmas listed in this resource get "sein" as the inserted auxiliary.
    NodePattern seinVerb = loadResource("de/sein_verben.txt").lemmaPattern;
    // A participle outside the sein list, with no object and an oblique introduced by "als", is
    // treated as passive and gets "werden".
    NodePattern looksLikePassive = not(seinVerb).noDependents("obj").withDependent("obl", N.withDependent("case", N.form("als")));
    return N.withHeadRelation("ccomp|a(dv)?cl|csubj")
      .pos("PA2:PRD.*").noPos("VER:([123]|INF).*") //participle
      .andOr(not(N.withHeadRelation("acl")), N.withDependent(".*", firstInPhraseAfterCommasOrConj.lemma("der")))
      .andOr(not(N.withHeadRelation("advcl")), N.withDependent("mark"))
      .noDependents("aux(:pass)?|cop")
      .noDependents("conj", N.withDependent("aux(:pass)?|cop"))
      .andNot(N.directlyBefore(N.pos("VER:AUX.*")))
      .andNot(deVerbsOnlyParticiple)
      .withDependent("nsubj(:pass)?", N.markAs("Subj"))
      .withOnlyDependents(or(N.beforeHead(), N.withHeadRelation("conj|punct")))
      .and((head, match) -> {
        // Auxiliary choice order: the sein list wins, then the passive shape, and "haben" is the
        // default.
        return match.withCorrectors(
          calculatePossibleVerbReplacements(head, match, seinVerb.matches(head) ? "sein" : looksLikePassive.matches(head) ? "werden" : "haben", head)
        ).withMessage(MISSING_VERB_MSG);
      });
  }

  /**
   * Collects four kinds of duplication (auxiliaries, verbs, copulas, clausal-subject infinitives)
   * and returns them in one or().
   */
  private static NodePattern redundantVerb() {
    // An auxiliary counts as finite when it has no INF or PA2 tag, or when it is "werden" used as
    // the passive auxiliary of a head that also has a "sein" auxiliary. It must have no
    // punctuation dependent, must not follow a hyphen-like token, and must not precede a cc that
    // itself precedes an auxiliary; this last case leaves coordinated auxiliaries alone.
    NodePattern finiteAux = N.anyPos()
      .andOr(N.noPos(".*(INF|PA2).*"), N.form("werden").withHead("aux(:pass)?", N.withDependent("aux(:pass)?", N.lemma("sein")))) // no infinitive or participle, except "werden" next to a "sein" auxiliary
      .noDependents("punct")
      .andNot(N.directlyAfter(HYPHEN_LIKE_NODE)).andNot(N.directlyBefore(N.withHeadRelation("cc").directlyBefore(N.withHeadRelation("aux(:pass)?")))); // coordinated auxiliaries

    // Any finite person tag qualifies, unless the word also has an article reading.
    NodePattern mayBeFiniteVerb = N.pos("VER:[123].*").noPos("ART.*");

    // Two csubj dependents of the same head, where the first is an infinitive and the later one is
    // the same word; the first is blanked.
    NodePattern doubleInfCSubj = N.withDependent("csubj",
                                                 N.pos("VER:INF.*").markAs("CSubj")
                                                   .correct(replace(""))
                                                   .message("Redundantes Verb?"))
      .withDependent("csubj", N.after("CSubj").sameWordAs("CSubj"));

    // Two dependency-free "sein" copulas under one head, the first not subjunctive, with no
    // clause, mark, cc or probable capitalized noun between them. With a subordinating mark on the
    // head (verb-final, as in "Wie ich bin"), the first is removed, otherwise the second. Heads
    // with several subjects are skipped to keep parallel copulas.
    NodePattern doubleCopula = N.withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").noPos(".*KJ.*").noDependents().markAs("Cop1"))
      .withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").after("Cop1").noDependents().markAs("Cop2"))
      .noDependents(N.between("Cop1", "Cop2").andOr(
        N.withHeadRelation("a(dv)?cl|parataxis|ccomp|mark|cc"),
        N.withHeadRelation("nmod").withDependent("mark"),
        N.withPhraseStart(capitalized.noPos()) // probably a noun
      ))
      .andOr(N.withDependent("mark") // Wie ich bin.
               .and(markedNodeMatches("Cop1", N.correct(replace(""))))
        ,
             markedNodeMatches("Cop2", N.correct(replace(""))))
      .andNot(severalDependents("nsubj(:pass)?")) // parallel copulas: Markus ist groß und ist stark.
      .message("Redundantes Hilfsverb?");

    // Signals a verb-final clause: a mark other than "denn", a subordinate-clause relation without
    // "denn", an infinitive conjunct of a head with an auxiliary, or a copula or auxiliary before
    // the head. doubleVerb then deletes the earlier copy.
    NodePattern looksLikeVerbFinalClause = or(
      N.withDependent("mark", N.noForm("denn")), // "denn" introduces a main clause
      N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").andNot(N.withDependent("mark", N.form("denn"))),
      N.pos(".*INF.*").withHead("conj", N.withDependent("aux(:pass)?")),
      N.withDependent("cop|aux(:pass)?", N.beforeHead()));

    // Two ways to find a duplicate, marked "Verb". First, a conj, dep or parataxis dependent that
    // repeats the head word, or a bare "sein"/"werden" dep, or an adjacent bare dep in the same
    // tense. Only one such same-word dependent may exist, and no punctuation may lie between the
    // head and "Verb". Second, a clausal, copula or auxiliary node right after a finite verb that
    // is conjoined under a nominal and has a single subject. The corrections then choose which
    // copy to delete; the last option deletes "Verb".
    NodePattern doubleVerb = mayBeFiniteVerb.markAs("Head").andOr(
      N.withDependent("conj|dep|parataxis", // Markus lacht und lacht.
                      mayBeFiniteVerb.andOr(
                                N.sameWordAs("Head").andNot(N.pos(".*AUX.*").pos(".*INF.*")),
                                N.lemma("sein|werden").withHead("dep", N.noPos(".*PA2:PRD.*")).noDependents(),
                                N.withHead("dep", N.noDependents("cop|aux(:pass)?").noHeadRelation("xcomp")).noDependents()
                                  .andOr(N.directlyAfter("Head"), N.directlyBefore("Head"))
                                  .andOr(N.pos(".*PRÄ.*").and(markedNodeMatches("Head", N.pos(".*PRÄ.*"))),
                                         N.pos(".*PRT.*").and(markedNodeMatches("Head", N.pos(".*PRT.*")))) // same tense
                                  .markAs("Dep")
                        )
                        .andOr(N.withHeadRelation("conj").noDependents("cc|punct"), // Markus lacht und lacht.
                               N.withHeadRelation("dep|parataxis").noDependents("nsubj(:pass)?"))
                        .noDependents("punct|discourse")
                        .andNot(N.withPhraseStart(capitalized.noPos()))
                        .andNot(N.withPhraseStart(N.directlyAfter(ellipsis)))
                        .noLabel(".*")
                        .markAs("Verb"))
        .noDependents("conj|dep|parataxis", not(N.alreadyMarkedAs("Verb")).sameWordAs("Verb"))
        .noDependents("punct", N.between("Head", "Verb")), // Markus lacht, lacht.
      N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|cop|aux(:pass)?")
        .directlyAfter(mayBeFiniteVerb.onlyPos("VER.*")
                         .withHead("conj", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                         .withDependent("nsubj")
                         .andNot(severalDependents("nsubj(:pass)?"))
                         .noLabel(".*")
                         .markAs("Verb"))
        .andNot(N.directlyAfterHead())
    ).andOr(
      markedNodeMatches("Verb", N.alreadyMarkedAs("Dep").correct(replace(""))).correct(replace("")),
      N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.before("Verb")).and(
        markedNodeMatches("Verb", N.directlyAfter(PUNCT)
                                    .directlyBefore(dot.and(lastToken))
                                    .correct(replaceNodes(NodePointer.neighbor(-1), NodeMatch::anchor, ""))
                                    .reportEverythingTouched())),
      looksLikeVerbFinalClause.before("Verb").correct(replace("")),
      markedNodeMatches("Verb", N.correct(replace("")))
    ).message(REDUNDANT_VERB);

    // "würden" where "worden" was meant, otherwise remove
    NodePattern checkPossibleWordenConfusion = or(
      N.form("w[ueü]rden")
        .correct(replace("worden")),
      N.correct(replace(""))
    );

    // First alternative: a finite auxiliary with a later finite auxiliary under the same head,
    // directly or through its copula. A modal first auxiliary over a passive participle gets the
    // second changed to "werden". Otherwise, in a subordinate clause the first is checked for a
    // "würden"/"worden" mix-up or removed, and elsewhere the second is. Second: an auxiliary
    // repeating its head word (not "werden"). Third: "worden"/"geworden" after a "werden"
    // auxiliary is removed.
    NodePattern doubleAux = or(
        finiteAux.markAs("Aux1").withHead("aux(:pass)?",
                                          not(severalDependents("nsubj(:pass)?")) // parallel aux
                                            .noDependents("conj")
                                            .andOr(N.withDependent("aux(:pass)?", N.after("Aux1").and(finiteAux).markAs("Aux2")),
                                                   N.withDependent("cop",
                                                                   N.withDependent("aux(:pass)?", N.after("Aux1").and(finiteAux).markAs("Aux2"))
                                                   )
                                            )
        )
        .andOr(N.pos("VER:MOD.*").and(markedNodeMatches("Aux2",
                                                        N.withHead("aux:pass", or(N.pos(".*PA2.*"), N.form("ge.*")).noDependents("aux:pass", not(N.alreadyMarkedAs("Aux2"))))
                                                          .correct(replace("werden")))).message("Bei Modalverben wird der Infinitiv verwendet"),
               or(
                 N.withHead(N.withDependent("mark")) // Weil ich es sagt hatte
                   .and(checkPossibleWordenConfusion),
                 markedNodeMatches("Aux2", checkPossibleWordenConfusion)
               ).message(REDUNDANT_AUX)),
      N.withDependent("aux(:pass)?", N.noForm("werden").markAs("Aux")).sameWordAs("Aux") // repeated auxiliary: Markus will will die Bank überfallen
        .andOr(N.withDependent("mark")
                 .and(markedNodeMatches("Aux", N.correct(replace("")))) // Wie er beleidigt hatte
          ,
               N.correct(replace("")))
        .message(REDUNDANT_VERB),
      N.form("(ge)?worden").markAs("Aux1").withHead("aux(:pass)?", N.withDependent("aux(:pass)?", N.lemma("werden").before("Aux1")))
        .correct(replace(""))
        .message(REDUNDANT_AUX)
    );

    // Alternatives are tried in this order, so auxiliary duplication is checked before general
    // verb duplication.
    return or(doubleAux, doubleVerb, doubleCopula, doubleInfCSubj);
  }

  static final NodePattern konjunktivToIndikativ = or(
    N.pos("VER.*:2:SIN:KJ1.*").correct(inflect("VER.*:2:SIN:PRÄ.*")),
    N.pos("VER.*:2:PLU:KJ1.*").correct(inflect("VER.*:3:SIN:PRÄ.*")),
    N.pos("VER.*:3:SIN:KJ1.*").correct(inflect("VER.*:3:SIN:PRÄ.*"))
  ).message("Eine Konjunktivform ist hier unwahrscheinlich");

  static final NodePattern looksLikeKonjunktiv = N.onlyPos(".*(KJ1|IMP|1:SIN:PRÄ).*").pos(".*KJ1.*").form(".+e(s?t)?")
    .and(possiblyConj(skipUp("aux", N.withDependent("nsubj", N.noForm("ich|ihr").pos(".*SIN.*").noDependents("conj").markAs("NSubj")))))
    .andNot(ROOT.withDependent(".*", N.directlyBeforeHead().withPrevSibling(N.alreadyMarkedAs("NSubj"))))
    .andOr(
      not(skipUp("aux", N.withHeadRelation("ccomp"))),
      not(skipUp("aux", N.withDependent("nsubj", N.form("ihr|du"))))
    )
    .andNot(ROOT.directlyAfter(comma.withHead("punct", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
              .directlyBefore(N.noForm("man")))
    .andNot(skipUp("aux", N.withHead("conj", or(N.withDependent("nsubj", N.form("ihr|du")), N.pos(".*IMP.*")))))
    .andNot(N.noHeadRelation("aux")
              .withOnlyDependents(or(N.afterHead(),
                                     N.withHeadRelation("punct|conj"))))
    .andNot(skipUp("aux", N.noDependents("nsubj").withHead("conj", N.withDependent("cop"))))
    .noDependents("aux(:pass)?|cop|det(:poss)?")
    .noDependents("nsubj", N.form("ich|ihr"))
    .andNot(firstPlaceClauseConstituent.lemma("sein|mögen").withHeadRelation("aux")
              .before(N.alreadyMarkedAs("NSubj")))
    .andNot(N.directlyAfter(N.form("als")).and(skipConjUp(skipUp("aux", N.withHeadRelation("advcl")))));


  /**
   * Narrows looksLikeKonjunktiv to forms ending in "et"/"est". Clauses under "dass", under a ccomp
   * or in an acl of a nominal are excluded, since reported speech there takes the Konjunktiv. The
   * rest is passed to konjunktivToIndikativ for the indicative correction.
   */
  private static NodePattern unnecessaryKonjunktiv() {
    return looksLikeKonjunktiv
      .form(".+es?t")
      .andNot(skipConjUp(skipUp("aux", N.withHead("acl", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")))))
      .andNot(N.withHeadRelation("parataxis").withPrevSibling(N.withHeadRelation("ccomp")))
      .andNot(N.form(".+e").and(skipConjUp(skipUp("aux", ROOT))))
      .andNot(skipConjUp(skipUp("aux", N.withDependent("mark", N.form("dass")))))
      .andNot(skipConjUp(skipUp("aux", skipConjUp(N.withHead(N.withHeadRelation("ccomp"))))))
      .andNot(skipConjUp(skipUp("aux", N.withHeadRelation("ccomp"))))
      .and(konjunktivToIndikativ);
  }

  /**
   * Matches untagged words ending in "s" that look like a verb fused with "es": with an expl
   * dependent, as a copula before an adverb/adjective whose subject is "das", with subject "das"
   * before "sich" or with an object nichts/nix/etwas, or "brauchts" with a noun or person subject
   * and an xcomp but no object.
   */
  private static NodePattern unnecessaryExpletive() {
    NodePattern das = N.form("das");
    return N.form(".+s").noPos()
      .andOr(N.withDependent("expl"),
             N.withHead("cop", N.pos("ADV:MOD|ADJ:PRD:GRU")
                      .withDependent("nsubj", das)).directlyBeforeHead(),
             N.withDependent("nsubj", das)
               .andOr(N.directlyBefore(N.form("sich")),
                      N.withDependent("obj", N.form("ni(chts|x)|etwas"))),
             N.form("brauchts").withDependent("nsubj", or(N.pos("SUB.*"), N.label("PERSON")))
               .withDependent("xcomp")
               .noDependents("obj")
      )
      .message("Die Verschmelzung der Verbform mit „es“ ist hier unwahrscheinlich")
      .and((Predicate<Node>)node -> {
        // Drops only the final "s"; the form pattern guarantees at least two characters. Example:
        // "gibts" becomes "gibt", and the match stands only if that string is tagged as a verb.
        String maybeVerb = node.form().substring(0, node.form().length() - 1);
        return node.tree().treeSupport().tagToken(maybeVerb).hasPos("VER.*");
      })
      .correct(regexReplace("(.*)s", "$1"));
  }

  private static NodePattern finiteVerbInsteadOfInfinitiveOrParticiple() {
    // Verbs taking "sein" in the perfect, plus verbs that take either auxiliary, together form
    // seinHead.
    WordSet seinVerb = loadResource("de/sein_verben.txt");
    WordSet habenUndSeinVerb = loadResource("de/haben_und_sein_verben.txt");
    NodePattern seinHead = or(seinVerb.lemmaPattern, habenUndSeinVerb.lemmaPattern);
    // Adverbs "schon", "bereits" or "sofort", or phrases with "vor", "seit", "ab" or "letzte",
    // indicate a completed action; their presence blocks the ZuInfinitive reading.
    NodePattern withPastActionMarkers = N.withDependent("advmod|ob[lj]",
                                                        or(N.form("schon|bereits|sofort"),
                                                           N.withDependent("case|amod", or(N.form("vor|seit|ab"), N.lemma("letzte")))));
    // The node is a verb or declined-participle form whose auxiliary context demands another form.
    // The first branch expects an infinitive: after future "werden", after a modal, after a "zu"
    // marker, or as a passive aux beside a modal sibling; the node must not already be an
    // infinitive. The second branch expects a participle: after a passive or "sein" auxiliary, a
    // subjunctive "sein", a copula "sein", or a perfect "haben"/"sein" matching seinHead. Each
    // branch sets a mark that the final lambda reads.
    return
      N.pos("(VER|PA2:(NOM|AKK|DAT|GEN)).*").noPos(".*(ART|EIZ|ZAL).*")
        .andNot(N.directlyAfter(N.withHeadRelation("mark")).pos(".*INF.*"))
        .andNot(N.directlyAfter(N.form("wie")))
        .noDependents("det(:poss)?")
        .andNot(N.form(".*[^e]n").potentialPos(".*IMP:SIN.*"))
          .andNot(insideQuotes)
        .noForm("durch(arbeitet|schnitten|sägt)|entflochten|übergeben|erhalten")
        .andNot(N.inFormSequence(1, "zu", "ende").withDependent("cop"))
        .andOr(
          N.noDependents("aux", N.withDependent("nsubj.*")),
          N.noDependents("nsubj.*")
        )
        .andNot(capitalizedMiddle.label(".*"))
        .andNot(GermanCrazyParseDetector.softHyphen)
        .andNot(N.pos("VER.*INF.*").withDependent("xcomp", N.form("lassen")))
        .andNot(severalDependents("nsubj(:pass)?"))
        .andOr(
          // an infinitive is expected
          or(
            or(
                N.withDependent("aux", N.lemma("werden").markAs("Future")).and(withoutClauseBetween("Future"))
                    .noDependents("conj")
                ,
                N.withDependent("aux", N.pos("VER:MOD.*").markAs("ModalVerb"))
                    .noHeadRelation("nsubj.*")
                    .and(withoutClauseBetween("ModalVerb"))
              )
              .noDependents("cop|(nsubj|aux):pass")
              .andNot(N.form("umgestellt").noDependents("obj"))
              .noDependents("conj", N.withDependent("aux:pass"))
              .noDependents("aux", N.form("haben|sein"))
            , N.directlyAfter(N.withHeadRelation("mark").form("zu")).markAs("Infinitive")
              .andOr(
                N.noDependents("cop|aux(:pass)?", N.lemma("sein")),
                custom((Predicate<Node>) verb -> !verb.lemmaReadings().isEmpty() && !verb.tree().treeSupport().isAcceptedBySpellchecker("zu" + verb.lemmaReadings().getFirst()))
              )
              .noDependents("aux", N.lemma("haben").directlyAfter(N.form("zu")))
              .andOptionally(
                or(
                  N.form("fuhren").correct(replace("führen")),
                  N.form("lasen").correct(replace("lassen"))
                )
              )
            , N.withHeadRelation("aux:pass")
            .withNextSibling(N.withHeadRelation("aux").pos("VER:MOD.*").markAs("ModalVerb"))
          )
            .noPos(".*INF.*"),
          // a participle is expected
          or(
            or(
              or(
                N.withDependent("aux:pass", N.markAs("Passive"))
                    .noDependents("obj")
                ,
                N.withDependent("aux", N.lemma("sein").noPos(".*KJ2.*").markAs("Passive"))
                    .noDependents("obj").andNot(seinHead)
              )
                .and(withoutClauseBetween("Passive"))
              ,
              N.withDependent("aux", N.lemma("sein").noPos(".*KJ2.*").markAs("FiniteVerb"))
                .withDependent("obj").andNot(seinHead)
              ,
              N.withDependent("aux", N.lemma("sein").pos(".*KJ2.*").markAs("Subjunctive"))
                .andNot(seinHead)
            )
              .noDependents("cop")
              .withDependent("(nsubj|expl).*"),
            N.withDependent("cop", N.lemma("sein"))
              .noPos(".*(KJ2|AD[JV]|SUB|PA1|PA2.*SUP).*").markAs("Passive")
              .noDependents("obj").andNot(seinHead)
              .withDependent("(nsubj|expl).*")
              .and(withoutClauseBetween("Passive"))
            , N.withDependent("aux",
                              or(
                N.lemma("haben").withHead(not(seinHead))
                  .andOptionally(N.pos("VER:.*PRÄ.*")
                                   .withHead(ROOT.pos("VER:INF:(SFT|NON)")
                                               .andOr(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", possiblySkipDown("aux:pass", N.pos("VER.*PRÄ.*"))),
                                                      lastWord.noDependents("advcl", N.beforeHead())
                                               )
                                               .andNot(withPastActionMarkers)
                                               .markAs("ZuInfinitive")))
                , N.lemma("sein").withHead(seinHead)
              ).noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|advmod")
                .markAs("Perfect"))
              .andNot(N.form("brauchen|sehen|hören|können|dürfen|wollen|sollen|müssen|lassen").withDependent("xcomp"))
              .noForm("fragen")
              .andOr(
                N.noPos("VER:AUX:.*"),
                not(N.sameWordAs("Perfect"))
              )
              .noDependents("aux", N.pos("VER:MOD.*"))
              .noDependents("obl", N.form("Zeit").withOnlyDependents(N.withHeadRelation("det").pos("ART:IND.*")))
              .andNot(N.pos(".*INF.*").noLemma("aufwachsen").withDependent("aux", N.lemma("sein")))
              .and(withoutClauseBetween("Perfect"))
        )
        .andNot(N.directlyBefore(HYPHEN_LIKE_NODE))
        .andNot(withBitte)
        .andNot(withDependentAm)
        .andNot(N.pos(".*PA2.*").noPos("PA2:(NOM|AKK|DAT|GEN).*"))
        .andNot(N.form(".+er").pos(".*PA2.*"))
        )
    .and((node, match) -> {
      // ZuInfinitive is set only in the perfect branch, for a present "haben" under a root
      // infinitive.
      boolean zuInfinitive = match.findMarkedNode("ZuInfinitive") != null;
      // The first mark found decides the message: Future, then ModalVerb, Passive, Subjunctive,
      // FiniteVerb, Infinitive, ZuInfinitive. PERFECT_MSG is used when none of these is present,
      // which covers the plain Perfect case.
      String message =
        match.findMarkedNode("Future") != null
        ? "Das Futur wird mit dem Infinitiv des Verbs gebildet"
        : match.findMarkedNode("ModalVerb") != null
          ? "Bei Modalverben wird der Infinitiv verwendet"
          : match.findMarkedNode("Passive") != null
            ? "Das Passiv wird mit dem Partizip II des Verbs gebildet"
            : match.findMarkedNode("Subjunctive") != null
              ? "Mit dem Infinitiv kann der Konjunktiv von „sein“ nicht verwendet werden"
              : match.findMarkedNode("FiniteVerb") != null
                ? REDUNDANT_AUX
                : match.findMarkedNode("Infinitive") != null
                  ? "Hier ist der Infinitiv zu erwarten"
                  : zuInfinitive
                    ? "Meinten Sie die Form für erledigt (Perfekt) oder noch ausstehend (zu + Infinitiv)?"
                    : PERFECT_MSG;
      NodeCorrector resultCorrector = null;
      Node finiteVerb = match.findMarkedNode("FiniteVerb");
      Node subjunctive = match.findMarkedNode("Subjunctive");
      if (finiteVerb == null) {
        // With no infinitive-related mark, the target is a participle tag chosen from the node's
        // own participle tags; otherwise it is an infinitive tag. Subjunctive leads to the
        // infinitive, because "wäre" is also turned into "würde".
        String posReplacement =
          match.findMarkedNode("Future") == null && match.findMarkedNode("ModalVerb") == null
          && match.findMarkedNode("Subjunctive") == null && match.findMarkedNode("Infinitive") == null
          ? node.hasPos("PA2.*VER")
            ? "PA2:PRD:GRU:VER.*"
            : node.hasPos("PA2.*") ? "PA2:PRD.*" : "VER:.*PA2.*"
          : "VER.*:INF.*";
        List<String> inflectList = node.tree().treeSupport()
          .inflectNode(node, "(VER|PA2):.*",  posReplacement);
        // Returns null when the node cannot be reinflected, so no match is produced and no
        // correction is offered.
        if (inflectList.isEmpty()) return null;
        resultCorrector = replace(node, inflectList);
        if (subjunctive != null) {
          // "wär(.+)" keeps the ending: "wäre" becomes "würde", and "wären" becomes "würden".
          resultCorrector = resultCorrector.join(regexReplace(subjunctive, "wär(.+)", "würd$1"));
        }
      }
      if (finiteVerb != null) {
        // the verb takes the finite form of the auxiliary, which is removed
        String person = finiteVerb.hasPos(".*1.*") ? "1" : finiteVerb.hasPos(".*2.*") ? "2" : "3";
        String number = finiteVerb.hasPos(".*SIN.*") ? "SIN" : "PLU";
        String tense = finiteVerb.hasPos(".*PRÄ.*") ? "PRÄ" : "PRT";
        List<String> inflect = node.tree().treeSupport().inflectNode(node,  "VER:.*",
                                                                     "VER:" + person + ":" + number + ":" + tense + ".*");
        // Without such a form, the message is still reported, but with no corrector.
        if (inflect.isEmpty()) {
          return match.withMessage(message);
        }
        String replacement = inflect.getFirst();
        resultCorrector = replace(finiteVerb, replacement).join(removeNode(node));
      }
      // Offers a second corrector with the zu-infinitive next to the participle correction.
      // Example: "abgeben" splits into prefix "ab" and stem "geben" and becomes "abzugeben".
      // "geben" does not match the prefix pattern and becomes "zu geben", as does any form
      // starting with durch, über, um, unter, voll, wider, hinter or ent.
      if (zuInfinitive) {
        // separable prefixes take "zu" in between: "abzugeben", otherwise "zu geben"
        String prefix = node.lowForm().replaceFirst(
          "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}",
          "$1");
        // When replaceFirst does not match, prefix is the whole form and verbStem is empty; the
        // hasForm check then decides the spelling.
        String verbStem = node.lowForm().substring(prefix.length());
        String replacement = node.hasForm(
          "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).*")
                           && !node.hasForm("(durch|über|um|unter|voll|wider|hinter|ent).+")
                           ? prefix + "zu" + verbStem
                           : "zu " + node.form();
        NodeCorrector secondCorrector = replace(node, replacement);
        return match.withCorrector(resultCorrector).withCorrector(secondCorrector).withMessage(message);
      }
      return match.withCorrector(resultCorrector).withMessage(message);
    });
  }

  /**
   * A perfect of a modal or "brauchen" with an infinitive xcomp takes the infinitive instead of
   * the participle. The lemma not starting with "ge" is used; otherwise the form is rebuilt.
   * Example: "gewollt" gives "wollen" via "ge(.+)t" → "$1en".
   */
  private static NodePattern substituteInfinitive() {
    return N.form("ge(konnt|könnt|durft|dürft|wollt|sollt|mocht|möcht|musst|müsst|braucht)")
      .withDependent("aux", N.lemma("haben"))
      .withDependent("xcomp", N.pos(".*INF.*"))
      .and((node, match) -> {
        String replacement = node.lemmaReadings().stream().filter(l -> !l.startsWith("ge")).findFirst().orElse(null);
        if (replacement == null) replacement = node.form().replaceAll("ge(.+)t", "$1en");

        return match.withCorrector(replace(node, replacement));
      })
      .message("Nach einem Infinitiv erfordern einige Verben statt des Partizips den Infinitiv");
  }

  /**
   * Collects lexical confusions: strong versus weak "hängen", separable-looking
   * "überleben"/"handhaben", "übertreten" with or without an object, and "sich entschließen zu"
   * with a thing or person.
   */
  private static NodePattern incorrectVerbChoice() {
    // Any clause-heading relation, including root; the "hängen" checks apply only to verbs heading
    // a clause.
    NodePattern clauseLike = N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root");
    NodePattern haengen = or(
      // strong forms used transitively
      clauseLike.andOr(N.form("((ab|auf)?ge|be)hangen")
                         .correct(regexReplace("(?i)(.+)hangen", "$1hängt")),
                       N.form("(be)?hing(en|s?t)?")
                         .correct(regexReplace("(?i)(be)?hinge?(.*)", "$1hängte$2"))
      ).andOr(N.withDependent("obj"), N.withDependent("aux:pass", N.lemma("werden")))
      ,
      // weak forms used intransitively
      clauseLike.andOr(N.form("((ab|auf)?ge|be)hängt")
                         .andNot(N.withHeadRelation("a(dv)?cl").noDependents("nsubj"))
                         .andNot(N.form("(.+g|b)ehängt").withDependent("cop"))
                         .correct(regexReplace("(?i)(.+)hängt", "$1hangen")),
                       N.form("(be)?hängte(n|s?t)?")
                         .correct(regexReplace("(?i)(be)?hängte", "$1hing"))
                         .correct(regexReplace("(?i)(be)?hängte(.+)", "$1hinge$2"))
      ).andNot(possiblyConj(N.withDependent("obj|aux:pass")))
    )
      .and((node, match) -> {
        // Builds a message that lists the forms matching the node's use. A strong form
        // ("hangen"/"hing") was used transitively, so weak forms are shown, and vice versa. "be"
        // is tested before "auf" and "ab". Example: "aufgehangen" gives prefix "auf", past "hängte
        // auf" and participle "aufgehängt".
        String form = node.lowForm();
        String prefix = form.startsWith("be") ? "be" : form.startsWith("auf") ? "auf" : form.startsWith("ab") ? "ab" : "";
        boolean be = "be".equals(prefix);
        boolean noPrefix = prefix.isEmpty();
        boolean strong = form.contains("hangen") || form.contains("hing");
        String praet = strong ? (be ? "behängte" : (noPrefix ? "hängte" : "hängte " + prefix))
                              : (be ? "behing" : (noPrefix ? "hing" : "hing " + prefix));
        String particip = strong ? (be ? "behängt" : prefix + "gehängt")
                                 : (be ? "behangen" : prefix + "gehangen");
        String conjPattern = strong ? "ein schwaches Verb wenn transitiv" : "ein starkes Verb wenn intransitiv";
        return match.withMessage("Das Verb „" + prefix + "hängen“ ist " + conjPattern + " mit Formen „" +
                                 praet + "“, „" + particip + "“");
      });

    // "übergelebt" loses its "ge" ("übergelebten" becomes "überlebten"), and "überzuleben" becomes
    // "zu überleben". The handhaben pattern below moves "ge" in front: "handgehabt" becomes
    // "gehandhabt".
    NodePattern ueberleben = or(
      N.form("übergelebt(e[rmns]?)?").correct(regexReplace("(über)ge(lebt)(e[rmns]?)?", "$1$2$3")),
      N.form("überzuleben").correct(replace("zu überleben"))
    ).message("Das Verb „überleben“ ist untrennbar");

    // handzuhaben / handgehabt
    NodePattern handhaben = or(
      N.form("handgehabt(e[rmns]?)?").correct(regexReplace("(hand)ge(habt)(e[rmns]?)?", "ge$1$2$3")),
      N.form("handzuhaben").correct(replace("zu handhaben"))
    ).message("Das Verb „handhaben“ ist untrennbar");

    // A transitive "treten" with a separated particle "über" is merged into "über"+form and the
    // particle is removed; "übergetreten" with an object becomes "übertreten". Intransitive
    // "übertreten" with an auxiliary and no object becomes "übergetreten".
    NodePattern uebertreten = or(
      or(
        N.lemma("treten")
          .withDependent("compound:prt", N.form("über").markAs("Prt"))
          .and((verb, match) ->
            match.withCorrector(replace(verb, "über" + verb.lowForm())
                                  .join(removeNode(match.getMarkedNode("Prt"))))),
        N.form("übergetreten").correct(replace("übertreten"))
      ).withDependent("obj").message("Das Verb „übertreten“ ist untrennbar" + " wenn transitiv")
      ,
      N.form("übertreten")
        .withDependent("aux(:pass)?").noDependents("obj")
        .correct(replace("übergetreten"))
        .message("Das Verb „übertreten“ ist trennbar" + " wenn intransitiv")
    );

    // "sich entschließen zu" with a thing or person: "sich entscheiden für"
    NodePattern entscheidenEntschliessen = N.lemma("entschließen")
      .withDependent("obl",
                     N.noPos(".*INF.*")
                        .noForm(".+([hk]eit|ung)")
                        .withDependent("case", N.form("zu").markAs("Prep"))
                        .markAs("Obl"))
      .and((node, match) -> {
        // Changes the lemma to "entscheiden" and "zu" to "für"; since "für" governs the
        // accusative, the oblique noun phrase is reinflected to accusative third person.
        Node prep = match.getMarkedNode("Prep");
        NodeCorrector resultCorrector = ChangeLemma.to("entscheiden").corrector(node).join(replace(prep, "für"));
        Node obl = match.getMarkedNode("Obl");
        AgreementSet oblSet = AgreementSet.create(obl);
        // Nothing is reported unless the oblique's agreement set exists and yields exactly one
        // gender, so the reinflection is unambiguous.
        if (oblSet == null || oblSet.calcPossibleGenders().size() != 1) return null;

        Gender gender = oblSet.calcPossibleGenders().stream().findFirst().orElse(ALG);
        // Number comes from the agreement restriction if present, otherwise from a plural tag,
        // defaulting to singular.
        Number number = oblSet.numberRestriction != null ? oblSet.numberRestriction : obl.hasPos(".*PLU.*") ? PLU : SIN;
        var form = new AgreementSet.InflectedForm(gender, number, AKK, AdjDeclination.fromNPHead(obl), P3);
        Map<Node, NodeCorrector> oblCorrectors = oblSet.imposeFeatures(form, true);

        return match.withCorrector(resultCorrector.join(NodeCorrector.joinAll(oblCorrectors.values())));
      })
      .message("Das Verb \u201esich entschlie\u00dfen\u201c bezieht sich nur auf Sachverhalte " +
               "und nicht auf Sachen oder Personen");

    incompleteImperative();
    // incompleteImperative is the last alternative, after the word-specific patterns.
    return or(haengen, uebertreten, ueberleben, handhaben, entscheidenEntschliessen,
              incompleteImperative());
  }

  /**
   * A conjunct verb tagged imperative, first-person singular or infinitive, with no subject,
   * auxiliary or copula, joined to an imperative clause head. Every conjunct of that head must
   * also lack a subject. The conjunct is reinflected to the head's imperative number, singular or
   * plural.
   */
  private static NodePattern incongruentConjVerb() {
    NodePattern noSubjFinite = N.noDependents("nsubj(:pass)?|expl|aux(:pass)?|cop");

    return noSubjFinite
      .pos("VER:(IMP|1:SIN|INF).*").onlyPos("VER.*").noPos(".*AUX.*")
      .withHead("conj",
                noSubjFinite.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noHeadRelation("xcomp")
                  .noDependents("conj", not(noSubjFinite))
                  .pos("VER:IMP.*").noPos(".*(PA2|SUB|AUX|INF).*")
          .markAs("ConjHead")
      )
      .andNot(headInQuotes)
      // the conjunct takes the imperative number of its head
      .andOr(
        N.noPos("VER:IMP:SIN.*").and(markedNodeMatches("ConjHead", N.pos("VER:IMP:SIN.*"))).correct(inflect("VER:.*", "VER:IMP:SIN.*")),
        N.noPos("VER:IMP:PLU.*").and(markedNodeMatches("ConjHead", N.pos("VER:IMP:PLU.*"))).correct(inflect("VER:.*", "VER:IMP:PLU.*"))
      )
      .message("Die Verbform scheint dem Kontext nicht zu passen");
  }


  /**
   * Looks for a verb that should be an imperative. Candidates: a root at the first token or after
   * "bitte"; a conjunct of a root infinitive or of a subjectless imperative head; a conjunct of a
   * parataxis; or a parataxis child not after a question word. The tag must be suspicious: only
   * first-person singular present, untagged and unlabelled, or second-person singular present.
   * Separable-prefix forms, nouns, existing imperatives, and nodes before another finite verb or
   * "+", "/", "-" are skipped.
   */
  private static NodePattern incompleteImperative() {
    String imperative = "VER:IMP.*";
    String infinitive = "VER:INF:.*";
    NodePattern suspiciousPos = or(
      N.onlyPos("VER:1:SIN:PRÄ.*"),
      N.noPos().noLabel(".*"),
      N.pos("VER:2:SIN:PRÄ.*")
    );
    // Optional reflexive-pronoun object marked "Obj"; its number later selects singular or plural
    // imperative.
    NodePattern optionalObj = N.withOptionalDependent("i?obj", N.pos("PRO:REF.*").markAs("Obj"));

    return or(
        ROOT.andOr(
          firstToken,
          N.directlyAfter(skipBack(N.withHeadRelation("iobj"), N.form("bitte")))
        ).and(optionalObj).noForm("Dos"),
        N.withHead("conj",
                   or(
                     N.pos(infinitive).noDependents("aux(:pass)?|cop").and(ROOT),
                     N.onlyPos("VER:IMP.*").noDependents("nsubj").markAs("ImpConjHead")
                   )
                     .and(optionalObj)
        ),
        N.withHead("conj",
                   optionalObj.withHeadRelation("parataxis").noDependents("dep")
                )
          .withOnlyDependents(or(N.afterHead(), PUNCT))
        ,
        N.withHead("parataxis", optionalObj)
          .andNot(N.directlyAfter(N.form("(wer|wen|wem|wann|wie|wo(hin|her)?|welch)")))
      )
      .and(suspiciousPos)
      .noForm("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).+")
      .noPos("(VER:IMP|SUB).*").andNot(N.form("Kotest").noDependents())
      .andNot(N.directlyBefore(N.onlyPos("VER.*").noPos(".*INF.*")))
      .noDependents("nsubj|flat|compound|appos|amod")
      .andNot(N.directlyBefore(N.form("[+/-]")))
      .andNot(or(upperCase, parenthesizedPhrase)).andNot(lowercasedHasPos(imperative))
      .and((node, match) -> {
        List<NodeCorrector> correctors = new ArrayList<>();
        Node obj = match.findMarkedNode("Obj");
        Node impConjHead = match.findMarkedNode("ImpConjHead");
        List<Node> impConjDepList = node.findDependents("conj").stream()
          .filter(dep -> suspiciousPos.matches(dep) || dep.hasPos(imperative)).toList();
        String[] endings = {"en","n"};
        for (String ending : endings) {
          // Forms ending in "st" lose those two letters before "en" and then "n" are tried.
          // Example: "Kommst" gives "Kommen", which, if tagged as infinitive, confirms the verb.
          // Only the first ending that works is used, and the correction reinflects the original
          // node, not this string.
          String newVerb = node.form().matches(".+st")
                        ? uppercaseFirstChar(node.form().substring(0, node.form().length() - 2) + ending)
                        : uppercaseFirstChar(node.form() + ending);
          if (!node.tree().treeSupport().tagToken(newVerb).hasPos(infinitive)) continue;
          // number from the reflexive object or the coordinated imperative; both if unknown
          Number number = obj != null && obj.hasPos(".*SIN:ALG:2:B") ||
                          impConjHead != null && impConjHead.hasPos("VER:(1:SIN:PRÄ|IMP:SIN).*")
                          ? SIN
                          : obj != null && obj.hasPos(".*PLU.*") ||
                            impConjHead != null && impConjHead.hasPos("VER:IMP:PLU.*")
                            ? PLU
                            : null;
          List<Number> numList = number != null ? List.of(number) : List.of(PLU, SIN);
          for (Number num : numList) {
            String srsPos = "VER:IMP:" + num.name() + ":.*";
            var corrector = inflect(node, "VER.*", srsPos);
            // Every conj dependent with a suspicious or imperative tag is reinflected to the same
            // number, so coordinated verbs stay in agreement.
            for (Node impConjDep : impConjDepList) {
              corrector = corrector.join(inflect(impConjDep, "VER.*", srsPos));
            }
            correctors.add(corrector);
          }
          return match.withCorrectors(correctors);
        }
        // Neither ending produced an infinitive, so the lambda returns null.
        return null;
      }).message("Meinten Sie die Imperativform?");
  }

  /**
   * "worden" used as a passive auxiliary in a clause with a subject. With a modal in the clause
   * and no other "sein" aux or copula, it becomes "werden". With no other auxiliary or copula,
   * "worde(n)?" becomes "wurde$1", so "worden" becomes "wurden". Clauses with an auxiliary inside
   * a conjunct are skipped. A bare "worde" as auxiliary becomes "wurde".
   */
  private static NodePattern wordeWurde() {
    return or(
      N.form("worden").markAs("Worden")
      .withHead("aux:pass",
                or(
                  possiblyConj(N.withDependent("aux", N.pos(".*MOD.*")))
                    .and(markedNodeMatches("Worden", typoReplacement("werden")))
                    .andNot(possiblyConj(N.withDependent("aux(:pass)?|cop", not(N.alreadyMarkedAs("Worden")).lemma("sein")))),
                  markedNodeMatches("Worden", typoRegexReplacement("worde(n)?", "wurde$1"))
                    .andNot(possiblyConj(N.withDependent("aux(:pass)?|cop", not(N.alreadyMarkedAs("Worden")))))
                )
                .noDependents("conj", N.withDependent("aux(:pass)?|cop"))
                .and(possiblyConj(N.withDependent("nsubj(:pass)?")))
      ),
      N.form("worde").withHeadRelation("aux(:pass)?").and(typoRegexReplacement("worde(n)?", "wurde$1"))
    );
  }
}
