/*
 * Builds one German grammar rule that flags wrong, missing or superfluous prepositions in a
 * dependency-parsed sentence. rule() joins eleven sub-patterns with or(), and each sub-pattern
 * matches tree nodes by form, lemma, POS tag, label or dependency relation. Each one then attaches
 * a message and one or more NodeCorrector suggestions. Several chains tag a node with markAs and
 * read it back later through markedNodeMatches, alreadyMarkedAs or match.getMarkedNode, so the
 * mark has to be set earlier in the chain than where it is read. The custom lambdas build
 * corrections from valence data, agreement sets or raw text, and they return null to reject a
 * candidate match.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.de.AgreementSet.InflectedForm;
import ai.grazie.rules.de.AgreementSet.Number;
import ai.grazie.rules.de.AgreementSet.Person;
import ai.grazie.rules.de.GermanValences.NominalArgument;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeCorrector.Relative;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.DateChecker.now;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.AgreementSet.Gender.ALG;
import static ai.grazie.rules.de.AgreementSet.Gender.FEM;
import static ai.grazie.rules.de.AgreementSet.Gender.MAS;
import static ai.grazie.rules.de.AgreementSet.Gender.NEU;
import static ai.grazie.rules.de.AgreementSet.Number.PLU;
import static ai.grazie.rules.de.AgreementSet.Number.SIN;
import static ai.grazie.rules.de.AgreementSet.Person.P1;
import static ai.grazie.rules.de.AgreementSet.Person.P2;
import static ai.grazie.rules.de.AgreementSet.Person.P3;
import static ai.grazie.rules.de.AgreementSet.create;
import static ai.grazie.rules.de.Article.countryFeminineArticle;
import static ai.grazie.rules.de.Article.countryNeutralNoArticle;
import static ai.grazie.rules.de.Article.countryPluralArticle;
import static ai.grazie.rules.de.Capitalization.bisZumGehtNichtMehr;
import static ai.grazie.rules.de.GermanDateChecker.monthName;
import static ai.grazie.rules.de.GermanDateChecker.year;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.finiteVerb;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommas;
import static ai.grazie.rules.de.ReflexivePronouns.accReflexivPronomen;
import static ai.grazie.rules.de.ReflexivePronouns.datReflexivPronomen;
import static ai.grazie.rules.de.SemanticRules.animate;
import static ai.grazie.rules.de.SemanticRules.cityName;
import static ai.grazie.rules.de.SemanticRules.dayOfWeek;
import static ai.grazie.rules.de.SemanticRules.durableNoun;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.joinAll;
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

/**
 * Holds only static pattern factories and shared pattern fields; rule() is the entry point that
 * gathers them.
 */
class PrepositionIssues {

  /**
   * The noDependents("compound:prt") filter rejects heads that carry a separable-particle
   * dependent, so particle verbs built on these lemmas are not treated as plain movement words.
   */
  static final NodePattern goToHead =
    N.lemma("gehen|fahren|fliegen|reisen|ziehen|Flug|Fahrt|Reisen?").noDependents("compound:prt");

  /**
   * The "in|nach" preposition is marked here, and prepositionChoiceWithToponyms excludes the same
   * island list from its plural-country branch, so one phrase is not given both an "auf" and an
   * "in" correction.
   */
  static final NodePattern needAufWithIslandCountry =
    N.form("Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen")
      .withHead(or(goToHead, N.lemma("zelten|wohnen|verbringen")))
      .withDependent("case", N.form("in|nach").markAs("InNachPrepChangeToAuf"));

  /**
   * Shared by the clock-time, "Uhr" and "viertel" branches of missingPrepositionWithTime.
   */
  private static final String UM_WITH_TIME_MSG = "Mit Zeitangaben wird normalerweise die Präposition „um“ verwendet";

  /**
   * The Example shows the valence-driven branch of prepositionChoiceWithVerbalHead: a bare object
   * of "aufhören" gets "mit" inserted before its phrase.
   */
  static Rule.@NotNull PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.PREPOSITION_ISSUES", "Falsche Verwendung oder Weglassen einer Präposition",
      "Einige Ausdrücke werden typischerweise mit bestimmten Präpositionen oder ohne diese verwendet.",
      "https://easy-deutsch.com/german-verbs/complements/verbs-with-prepositions/",
      or(prepositionChoiceWithVerbalHead(), prepositionChoiceWithToponyms(),
         prepositionChoiceInSpecificPhrases(),
         missingPrepositionWithTime(), missingPrepositionInRange(),
         seitAb(), prepEs(), stattDas(), lonePreposition(), fixCollocations(), prepositionMisuse()
      ),
      new Example(
        "Wann hörst du <b>die Arbeit</b> auf?",
        "Das Verb „aufhören“ erfordert eine Präposition",
        "Wann hörst du <b>mit der Arbeit</b> auf?"
      )
    );
  }

  /**
   * Anchors at index 0 of the three-token sequence, so only "vom"/"seit" is rewritten to "von" and
   * the rest of the phrase stays as written.
   */
  private static NodePattern fixCollocations() {
    return N.inFormSequence(0, "vom|seit", "anfang|beginn", "an")
      .and(SpellingRules.typoReplacement("von"));
  }

  /**
   * Anchors at index 1, which is "nach". The token before it must have a possessive determiner, so
   * "meines Erachtens nach" becomes "meines Erachtens" by deleting "nach".
   */
  private static NodePattern prepositionMisuse() {
    return N.inFormSequence(1, "(Eracht|Wiss)ens", "nach")
      .withNeighbor(-1, N.withDependent("det", N.pos("PRO:POS.*")))
      .message("Häufiger Fehler: Die Präposition „nach“ ist überflüssig")
      .correct(NodeCorrector.replace(""));
  }

  /**
   * Matches a preposition or fused form that governs nothing: it is not attached by "case" or
   * "mark" and has no dependents. The exclusions leave out hyphen-joined fragments, a token just
   * before a colon, ellipsis or closing quote, the last real token, capitalized forms and a "bis
   * zum geht nicht mehr" continuation. A match also needs a next token that is neither a noun nor
   * number-like. The correction deletes the preposition.
   */
  private static NodePattern lonePreposition() {
    return anyFusedPreposition
      .noHeadRelation("case")
      .noDependents()
      .andNot(N.form("am").withHeadRelation("advmod").directlyBeforeHead())
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE))
      .andNot(N.directlyAfter(HYPHEN_LIKE_NODE).noSpaceBefore())
      .andNot(N.directlyBefore(or(colon, ellipsis, closingQuotation)))
      .andNot(skipForward(PUNCT, lastToken))
      .andNot(upperCase)
      .directlyBefore(not(or(N.pos("SUB.*"), withNumberLikeForm)))
      .noHeadRelation("mark")
      .andNot(N.withNeighbor(1, bisZumGehtNichtMehr))
      .correct(NodeCorrector.replace(""))
      .message("Diese Präposition scheint keinem Nomen zugeordnet zu sein");
  }

  /**
   * Matches "es" whose case dependent sits directly before it, and merges the two tokens into a
   * pronominal adverb.
   */
  private static NodePattern prepEs() {
    return N.form("es").withDependent(
      "case",
      N.form("au[fs]|an|bei|durch|in|für|mit|nach|neben|von|über").directlyBeforeHead()
        .and((prep, match) -> {
          // "auf es" -> "darauf", "mit es" -> "damit"
          String replacement =
            prep.lowForm().matches("[aiü].+") ? "dar" + prep.lowForm() :
            "da" + prep.lowForm();
          // directlyBeforeHead guarantees that prep.nextNode() is the "es" itself, so the replaced
          // span is exactly the two words. For example, "über es" starts with "ü", so "dar" is
          // prepended and the result is "darüber", while "mit es" gets "damit".
          return match.withCorrector(
            NodeCorrector.replaceNodes(prep, prep.nextNode(), replacement)
          );
        })
    )
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
      .andNot(upperCase)
      .message("Das neutrale Personalpronomen „es“ steht normalerweise nicht nach Präpositionen");
  }

  /**
   * "statt" must directly precede the definite article it attaches to. If that article opens a
   * clause-initial argument inside a relative clause (acl) of a noun marked "Head", the suggestion
   * is a relative form: "statt deren" when Head is not singular masculine or neuter, and the
   * fallback branch offers "statt dessen". If the article is not in such a clause, the suggestion
   * is the conjunction "stattdessen". Every corrector replaces the span from the token before the
   * anchor ("statt") through the article.
   */
  private static NodePattern stattDas() {
    return N.form("statt").withHead(
      "case",
      N.pos("ART:DEF.*")
        .andOr(
          firstInPhraseAfterCommas.withHead(
            "nsubj(:pass)?|i?obj|obl|nmod|compound",
            N.withHead(
              "acl",
              N.pos("SUB.*").markAs("Head")
            )
          ).andOr(
            markedNodeMatches(
              "Head",
              N.noPos(".*SIN:(MAS|NEU).*")
            ).correct(
              replaceNodes(
                NodePointer.neighbor(-1),
                NodePointer.anchor(),
                "statt deren"
              )
            ),
            N.correct(
              replaceNodes(
                NodePointer.neighbor(-1),
                NodePointer.anchor(),
                "statt dessen"
              )
            )
          ).message(
            "Meinten Sie ein Relativpronomen?"
          ),
          not(
            N.withHead(
              "nsubj(:pass)?|i?obj|obl|nmod|compound",
              N.withHeadRelation("acl")
            )
          ).correct(
            replaceNodes(
              NodePointer.neighbor(-1),
              NodePointer.anchor(),
              "stattdessen"
            )
          ).message(
            "Meinten Sie die Konjunktion „stattdessen“?"
          )
        )
    ).directlyBeforeHead();
  }

  /**
   * Expects a purely numeric form, because parseInt throws on anything else; seitAb only calls it
   * after the node has matched year. A year counts as future only when it is strictly greater than
   * the current year from DateChecker.now().
   */
  private static boolean isFuture(Node node) {
    return Integer.parseInt(node.form()) > now().getYear();
  }

  /**
   * Swaps "seit" to "ab" for future time points and "ab" to "seit" for past ones. inPresentClause
   * requires the governing verb to be present tense without a preterite form, either directly or
   * through its aux or copula. It excludes clauses conjoined to a preterite clause, so a future
   * year after "seit" is only flagged in a present-tense context.
   */
  private static NodePattern seitAb() {
    NodePattern inPresentClause = N.withHead(
      or(
        finiteVerb
          .noDependents("aux(:pass)?|cop")
          .pos(".*PRÄ.*")
          .noPos(".*PRT.*"),
        N.withDependent(
          "aux(:pass)?|cop",
          N.pos(".*PRÄ.*")
            .noPos(".*PRT.*")
            .noDependents("aux(:pass)?|cop", N.pos(".*PRT.*"))
        )
      )
    ).andNot(
      N.withHead(
        "conj",
        or(
          finiteVerb
            .pos(".*PRT.*")
            .noDependents("aux(:pass)?|cop"),
          N.withDependent("aux(:pass)?|cop", N.pos(".*PRT.*"))
        )
      )
    );
    // "nächst-" weekdays or months and "morgen"/"übermorgen" are always future, so they skip the
    // tense check; only future years and "Jahr" plus a future year need inPresentClause. The past
    // branch covers "letzte" weekdays or months and
    // "gestern"/"vorgestern"/"vorvorgestern"/"ehegestern".
    return or(
      or(
        or(dayOfWeek, monthName).withDependent("amod", N.lemma("nächst")),
        N.form("(über)?morgen"),
        or(
          year.and(custom(PrepositionIssues::isFuture)),
          N.form("jahr").withDependent("nmod", year.and(custom(PrepositionIssues::isFuture)))
        ).and(inPresentClause)
      )
        .withDependent("case", N.form("seit").correct(replace("ab")))
        .message("Die Präposition „seit“ wird normalerweise verwendet, um einen Zeitraum in der Vergangenheit anzuzeigen"),
      or(
        or(dayOfWeek, monthName).withDependent("amod", N.lemma("letzte")),
        N.form("((vor)?vor|ehe)?gestern")
      ).withDependent("case", N.form("ab").correct(replace("seit")))
        .message("Die Präposition „ab“ wird normalerweise verwendet, um einen Zeitraum in der Zukunft anzuzeigen")
    );
  }

  /**
   * The replacement includes surrounding spaces because range hyphens are usually written
   * unspaced, e.g. "10-12" becomes "10 bis 12".
   */
  private static final Relative hyphenToBis = replace(" bis ");

  /**
   * wrongTimePrep covers "im", "in", "am" and "an". The clock regex accepts hours 00–23 and
   * minutes that are multiples of five or 59, so "in 14:30" becomes "um 14:30". For "Uhr", the
   * number is marked "Time". A hyphen just before it becomes " bis ". A bare time that is neither
   * conjoined to a phrase with a preposition nor followed by a hyphen or "bis" gets "um " inserted
   * before the number. "Uhr" must also have nothing depending on it after itself, or be the root.
   * All time branches must also sit as an argument of a clause, in a copula construction, or under
   * a "von" phrase. A weekday with "im/in/um" gets "am".
   */
  private static NodePattern missingPrepositionWithTime() {
    NodePattern wrongTimePrep = N.form("[ia][mn]");
    return or(
      or(
        N.form("([01]\\d|2[0123]):([012345][05]|59)")
          .withDependent("case", wrongTimePrep.correct(replace("um")))
          .message(UM_WITH_TIME_MSG),
        N.form("uhr")
          .withDependent("nummod", N.noDependents("case").markAs("Time"))
          .andOr(
            or(
              N.withDependent(
                "punct",
                HYPHEN_LIKE_NODE.directlyBefore(
                  N.alreadyMarkedAs("Time")
                ).correct(hyphenToBis)
              ),
              N.noDependents("case")
                .andNot(N.withHead("conj", N.withDependent("case")))
                .andNot(
                  N.directlyBefore(
                    or(
                      HYPHEN_LIKE_NODE,
                      N.form("bis")
                    )
                  )
                ).correct(insertBefore(NodePointer.marked("Time"), "um "))
            ).message("Fehlt eine Präposition vor einer Zeitangabe?"),
            N.withDependent("case", wrongTimePrep.correct(replace("um")))
              .message(UM_WITH_TIME_MSG)
          ).andOr(N.noDependents(N.afterHead()), ROOT),
        N.form("viertel")
          .withDependent("case", wrongTimePrep.correct(replace("um")))
          .andOr(
            N.inFormSequence(0, ".+", "vor|nach", "\\d\\d?|eins|zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf"),
            N.withDependent("appos", N.pos("ZAL").directlyAfterHead())
          ).message(UM_WITH_TIME_MSG)
      ).andOr(
        skipConjUp(N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound|dep", clause)),
        N.withDependent("cop")
          .withDependent("case", N.directlyBefore("Time")),
        N.withHead("nmod|appos", N.withDependent("case", N.form("von").directlyBeforeHead()))
      ),
      dayOfWeek.withHead(clause).noDependents("appos|flat|[an]mod")
        .withDependent("case", N.form("i[mn]|um").correct(replace("am")))
        .message("Mit Wochentagen wird normalerweise die Präposition „am“ verwendet")
    );
  }

  /**
   * The first branch marks a hyphen that links two words; the word before it must carry "von" or
   * "zwischen" (marked "Case"), directly or through an apposition. Accepted shapes are single
   * letters, numbers of up to ten digits, or two geopolitical names after "zwischen". The hyphen
   * is replaced by " und " after "zwischen" and by " bis " otherwise, so "von 10-12" becomes "von
   * 10 bis 12" and "zwischen 10-12" becomes "zwischen 10 und 12".
   */
  private static NodePattern missingPrepositionInRange() {
    String hyphenOrDash = "-|—|–";
    NodePattern withDependentVonOrZwischen = N.withDependent(
      "case", N.form("von|zwischen").directlyBeforeHead().markAs("Case")
    );
    NodePattern geoPoliticalEntity = N.label("GEO_POLITICAL_ENTITY");
    NodePattern
      messageBis = N.message("Verwenden Sie „bis“, um eine Spanne anzugeben"),
      zwischen = N.form("zwischen");
    // Matches day-range text written as one token, such as "1.-3", where the tokenizer does not
    // split off the hyphen.
    Pattern hyphenPattern = Pattern.compile("\\d{1,2}\\.-\\d{1,2}");
    return or(
      HYPHEN_LIKE_NODE.directlyBeforeHead().markAs("Hyphen")
        .withHead(
          N.withHead(
            "flat|nmod|conj",
            N.directlyBefore(
              N.alreadyMarkedAs("Hyphen")
            ).andOr(
              withDependentVonOrZwischen,
              N.directlyAfterHead().withHead(
                "appos",
                withDependentVonOrZwischen
              )
            )
          )
        ).andOr(
          N.inFormSequence(1, "[A-Za-z]", hyphenOrDash, "[A-Za-z]"),
          N.inFormSequence(1, "\\d{1,10}", hyphenOrDash, "\\d{1,10}")
            .andOr(
              N.withNeighbor(-1, N.directlyAfterHead()),
              N.withNeighbor(-2, zwischen)
            ),
          or(HYPHEN_LIKE_NODE, DASH_NODE)
            .directlyBefore(geoPoliticalEntity)
            .directlyAfter(geoPoliticalEntity.directlyAfter(zwischen))
        ).andOr(
          markedNodeMatches("Case", zwischen)
            .message("Verwenden Sie „und“, um eine Beziehung zwischen zwei Begriffen auszudrücken")
            .correct(replace(" und ")),
          messageBis.correct(hyphenToBis)
        ),
      messageBis
        .form("vom")
        .directlyBefore(
          N.form("\\d{1,2}\\.?")
        ).and((node, match) -> {
          // the text after "vom" may be a single token like "1.-3", so the hyphen is replaced in the raw text
          int start = node.nextNode().startOffset();
          // Takes all text from the token after "vom" to the end of the sentence, so the regex can
          // see characters that fall inside a single token.
          String text = node.tree().text().substring(start);
          Matcher matcher = hyphenPattern.matcher(text);
          // lookingAt requires the range to start exactly at that token; otherwise the candidate
          // is dropped.
          if (!matcher.lookingAt()) return null;
          int end = matcher.end();
          String hyphenText = text.substring(0, end);
          // Splits on the hyphen and inserts " bis ", so "1.-3" becomes "1. bis 3". The rawReplace
          // below then covers offsets start to start+4 for that text.
          String hyphenTextClean = hyphenText.replaceAll("(.*)-(.*)", "$1 bis $2");
          return match.withCorrector(rawReplace(start, start + end, hyphenTextClean));
        })
    );
  }

  /**
   * wrongPrepositions matches "auf", "zu", "zum" and "zur", and addEs appends "s" after the target
   * node to form a genitive.
   */
  private static NodePattern prepositionChoiceWithToponyms() {
    NodePattern wrongPrepositions = N.form("auf|zu[mr]?");
    NodeCorrector.Relative addEs = NodeCorrector.insertAfter("s");
    NodePattern geo = N.label("GEO_POLITICAL_ENTITY");
    return or(
      needAufWithIslandCountry
        .withDependent("det").withDependent("case", N.markAs("Prep"))
        .and((country, match) -> {
          // Set by the withDependent("case", N.markAs("Prep")) just above, so the mark is present
          // whenever this lambda runs.
          Node prep = match.getMarkedNode("Prep");
          InflectedForm form = new InflectedForm(
            Gender.NEU, Number.PLU, Case.AKK, AdjDeclination.fromNPHead(country), P3
          );
          // With no agreement set for the country phrase, no consistent re-inflection can be
          // built, so the whole match is rejected.
          AgreementSet objSet = create(country);
          if (objSet == null) return null;
          // Forces neuter plural accusative, third person, on the phrase so that its determiner
          // and adjectives fit the new "auf". Those edits are joined with the preposition swap
          // into one suggestion, and the report spans from the phrase start to the country name.
          Map<Node, NodeCorrector> correctors = objSet.imposeFeatures(form, true);
          return match.withCorrector(
            NodeCorrector.replace(prep, "auf").join(joinAll(correctors.values())))
            .withReportedNodes(country.phraseStart(), country)
            .withMessage("Mit Namen von Inselstaaten wird normalerweise die Präposition „auf“ verwendet");
        }),
      geo.pos("(EIG|SUB).*")
        .withHead("appos", animate.noLabel(".*"))
        .directlyAfterHead()
        .message("Bei geografischen Namen ohne Artikel wird der Genitiv durch die Präposition „von“ oder das Anhängen von „-s“ gebildet")
        .correct(NodeCorrector.insertBefore("von "))
        .andOr(
          N.withDependent("flat", lastChildPhrase.and(geo).correct(addEs)),
          N.correct(addEs)
        ),
      or(
        countryNeutralNoArticle.noDependents("amod|det")
          .withDependent("case",
                         or(wrongPrepositions, N.form("i[mn]?")).markAs("Prep").correct(replace("nach")))
          .message("Mit dem Namen dieses Landes wird normalerweise die Präposition „nach“ verwendet"),
        or(
          countryFeminineArticle,
          countryPluralArticle.andNot(N.form("Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen"))
        ).withDependent("det", N.markAs("Det"))
          .withDependent("case",
                         or(wrongPrepositions, N.form("nach")).markAs("Prep")
                           .correct(replace("in").join(replace(NodePointer.marked("Det"), "die")))
                         ).message("Mit dem Namen dieses Landes wird normalerweise die Präposition „in“ verwendet"),
        cityName.withDependent("case",
                               or(wrongPrepositions, N.form("i[mn]?")).markAs("Prep").correct(replace("nach")))
          .andOr(
            N.withHead(not(N.lemma("gehen"))),
            markedNodeMatches("Prep", not(N.form("zu[mr]?")))
          ).message("Mit Stadtnamen wird normalerweise die Präposition „nach“ verwendet")
      ).withHead(
        goToHead.noDependents(
          "xcomp|i?obj").andOr(
          not(severalDependents("obl")),
          markedNodeMatches("Prep", not(N.form("i[mn]?")))
        ))
    );
  }

  /**
   * Matches a noun, proper noun or pronoun (marked "Obj") that is a bare object, or a bare xcomp
   * with no dependents, and is not a durable noun. A custom test on its head consults valence
   * data; the whole branch is skipped when the head has a "zu" marker together with an auxiliary.
   */
  private static NodePattern prepositionChoiceWithVerbalHead() {
    NodePattern an = N.form("a[nm]");
    return or(
      N.pos("(SUB|EIG|PRO).*").markAs("Obj")
        .andOr(
          N.withHeadRelation("obj"),
          N.withHeadRelation("xcomp").noDependents(".*")
        ).noDependents("case")
        .andNot(durableNoun)
        .withHead(custom((node, match) -> {
          // An empty valence list means nothing is known about the head, and the check at the
          // isEmpty test then yields no match.
          List<Valence> valences = GermanValences.get(node);
          Node obj = match.findMarkedNode("Obj");
          if (obj == null) {
            return null;
          }
          // "A" and "D" are always treated as valid bare arguments. Reflexive and inanimate
          // variants are added only when the object fits them, e.g. an accusative reflexive
          // pronoun makes "refl" acceptable.
          Set<String> possibleObjArguments =
            new HashSet<>(List.of("A", "D"));
          if (accReflexivPronomen.matches(obj)) {
            possibleObjArguments.add("refl");
          }
          if (datReflexivPronomen.matches(obj)) {
            possibleObjArguments.add("DRefl");
          }
          if (!animate.matches(obj)) {
            possibleObjArguments.add("A:Inanim");
          }
          // Fires only when no valence frame allows the object without a preposition; if any frame
          // accepts it as a bare argument, the sentence is left alone.
          if (!valences.isEmpty() && valences.stream().noneMatch(
            as -> as.hasAnyArgument(possibleObjArguments)
          )) {
            // Collects every prepositional nominal argument from all frames, so a verb with two
            // prepositional readings yields two alternative corrections.
            List<NominalArgument> prepositionalArguments = new ArrayList<>();
            for (Valence as : valences) {
              prepositionalArguments.addAll(
                StreamEx.of(as.arguments)
                  .select(NominalArgument.class)
                  .filter(arg -> arg.preposition != null)
                  .toList()
              );
            }
            if (prepositionalArguments.isEmpty()) {
              return null;
            }
            // Identical arguments from different frames would otherwise produce duplicate
            // suggestions.
            prepositionalArguments =
              prepositionalArguments
                .stream()
                .distinct()
                .toList();
            List<NodeCorrector> resultCorrectors =
              new ArrayList<>();
            for (NominalArgument prepArgument : prepositionalArguments) {
              // Features come from the object's POS tag with fallbacks: gender defaults to ALG,
              // number to PLU and person to P3 when the tag names none of the alternatives.
              Gender gender =
                obj.hasPos(".*FEM.*") ? FEM :
                obj.hasPos(".*MAS.*") ? MAS :
                obj.hasPos(".*NEU.*") ? NEU :
                ALG;
              Number number =
                obj.hasPos(".*SIN.*") ? SIN :
                PLU;
              Person person =
                obj.hasPos(".*:1.*") ? P1 :
                obj.hasPos(".*:2.*") ? P2 :
                P3;
              // The case comes from the valence argument, so the object is re-inflected to
              // whatever case the inserted preposition governs.
              InflectedForm form = new InflectedForm(
                gender, number, prepArgument.caze,
                AdjDeclination.fromNPHead(obj), person
              );
              // A null agreement set rejects the entire match, including corrections already built
              // for other arguments.
              AgreementSet objSet = create(obj);
              if (objSet == null) {
                return null;
              }
              Map<Node, NodeCorrector> correctors = objSet.imposeFeatures(form, true);
              // Each suggestion inserts the preposition at the start of the object phrase and
              // joins that insertion with the agreement corrections for the phrase.
              NodeCorrector prepCorrector = NodeCorrector.insertBefore(
                obj.phraseStart(),
                prepArgument.preposition + " "
              );
              resultCorrectors.add(
                prepCorrector.join(
                  joinAll(correctors.values())
                )
              );
            }
            // The separable particle is prepended to the lemma, so "hörst … auf" is reported as
            // "aufhören".
            Node particle = node.findSingleDependent("compound:prt");
            // A verb name is only used when the head is a verb with exactly one lemma reading;
            // otherwise the message falls back to "Der Kontext".
            String verbLemma =
              (node.hasPos("VER.*")
                && node.lemmaReadings().size() == 1
                ? (particle != null ? particle.lowForm() : "")
                  + node.lemmaReadings().get(0)
                : null
              );
            String message =
              (verbLemma != null ? "Das Verb „" + verbLemma + "“" : "Der Kontext")
                + " erfordert eine Präposition";
            return match
              .withCorrectors(resultCorrectors)
              .withReportedNodes(obj.phraseStart(), obj)
              .withMessage(message);
          }
          // Reached when some frame accepts the bare object, so no error is reported.
          return null;
        }))
        .andNot(
          N.withDependent("mark", N.form("zu"))
            .withDependent("aux")
        ),
      N.label("ORGANIZATION")
        .noDependents("det.*").andOr(
          N.withDependent("case", N.form("nach").correct(replace("zu"))),
          N.noDependents("case")
            .withHead(
              N.lemma("gehen")
                .noDependents("obl"))
            .withPhraseStart(N.correct(insertBefore("zu ")))
        ).withHead(
          "ob[jl]|xcomp",
          goToHead.noDependents("iobj").and(not(severalDependents("obl")))
        ).message("Mit den Namen von Organisationen wird normalerweise die Präposition „zu“ verwendet"),
      N.lemma("warten").withDependent(
        "obj",
        N.noDependents("case").andOr(
          N.lemma("Abend|Ankunft|Antwort|Auftritt|Beginn|Brief|Ende|Fall|Flug|Mal|Morgen|Nacht|Reise|Rettung|Tag|Wieder(kehr|sehen)|.+(keit|ung)"),
          dayOfWeek,
          monthName
        ).withPhraseStart(
          N.correct(
            insertBefore("auf ")
          )
        )
      ).message("Das Verb „warten“ in diesem Kontext erfordert eine Präposition"),
      or(
        N.lemma("handeln")
          .withDependent("nsubj|expl", N.form("es"))
          .withDependent("obj", N.form("sich")),
        N.lemma("bitten")
          .withDependent("obj")
          .noDependents("[xc]comp")
      ).noDependents("ob[lj]", N.withDependent("case", N.form("um")))
        .noDependents("advmod", N.form("darum"))
        .withDependent(
          "obl",
          N.withDependent("case", N.form("i[mn]")
            .correct(replace("um")))
        ).message("Das Verb „$_“ in diesem Kontext erfordert die Präposition „um“"),
      N.lemma("nehmen")
        .withDependent("compound:prt", N.form("teil").markAs("Prefix"))
        .noDependents("ob[lj]", or(N.form("daran"), N.withDependent("case", an)))
        .withDependent(
          "obl",
          N.before("Prefix")
            .withDependent(
              "case", not(an).includeIntoReport().andOr(
                N.withHead(N.pos("SUB:DAT:SIN:(NEU|MAS)"))
                  .correct(replace("am")),
                N.correct(replace("an"))
              )
            )
        ).message("Das Verb „teilnehmen“ erfordert die Präposition „an“")
    );
  }

  /**
   * Offers two alternative corrections for "bei/beim Bedarfsfall": replace the first token with
   * "im", or replace both tokens with "bei Bedarf".
   */
  private static NodePattern prepositionChoiceInSpecificPhrases() {
    return N.inFormSequence(0, "beim?", "Bedarfsfall")
      .message("Verwenden Sie „im Bedarfsfall“ für Einzelfälle und „bei Bedarf“ für allgemeine Fälle")
      .correct(NodeCorrector.replace("im"))
      .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "bei Bedarf"));
  }
}
