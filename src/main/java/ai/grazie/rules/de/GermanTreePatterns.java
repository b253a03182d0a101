/*
 * Defines the German dependency-tree patterns that the grammar rules share. They cover clause and
 * finite-verb detection, proper-name heuristics, quotation marks, countability of nouns,
 * wh-phrases, numerals and newspaper names. Every field is a NodePattern built from N, or, not and
 * custom. Several patterns set a name with markAs ("Word2", "Subj", "Prep", "Form") that a later
 * step of the same chain reads through markedNodeMatches or alreadyMarkedAs. Static fields
 * initialize in textual order, so a pattern must be declared after every field it uses:
 * englishWord before the compound and proper-name patterns, intro before
 * firstPlaceClauseConstituent. findPreposition and primaryQuotes are the only methods with control
 * flow.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.tagging.en.EnglishTagger;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.phraseStartsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class GermanTreePatterns {
  /**
   * Besides any verb-tagged node that also passes the andOr alternatives, "weiß" counts as a verb
   * when it has a singular subject and no copula; that separates the verb "weiß" from the colour
   * adjective.
   */
  static final NodePattern verbalClause =
    NodePattern.or(
      N.pos("VER.*").andOr(N.noPos("SUB.*(MAS|SIN|NEU)"), firstToken.withDependent("nsubj(:pass)?")),
      N.form("weiß").withDependent("nsubj", N.pos(".*SIN.*")).noDependents("cop")
    );

  /**
   * Adding nodes with a copula or auxiliary dependent lets predicates such as "ist groß" count as
   * clauses even when the head is not tagged as a verb.
   */
  static final NodePattern clause = or(verbalClause, N.withDependent("cop|aux.*"));

  /**
   * The class matches a hyphen-minus, an en dash or an em dash.
   */
  static final NodePattern dashes = N.form("[-–—]");

  /**
   * "entsprechend" is rejected when it modifies, as advmod, a head that is itself a conjunct.
   */
  static final NodePattern entsprechend = N.form("entsprechend").andNot(
    N.withHead("advmod", N.withHeadRelation("conj"))
  );

  /**
   * The English tagger also knows this form, so it is listed here to keep it out of englishWord.
   */
  static final NodePattern germanLoanWord = N.form("verboten");

  /**
   * The lowercase form is tagged with LanguageTool's English tagger. The pattern matches when
   * exactly one token reading comes back and at least one of its readings carries a POS tag, that
   * is, when the English dictionary knows the word. The tagger runs on every match attempt.
   */
  static final NodePattern englishWord =
    custom(node -> {
        List<AnalyzedTokenReadings> readings = EnglishTagger.INSTANCE.tag(List.of(node.lowForm()));
        return readings.size() == 1 && readings.getFirst().getReadings().stream().anyMatch(t -> t.getPOSTag() != null);
      })
      .andNot(germanLoanWord);

  /**
   * The character class intersects letters with non-Latin script, so one Cyrillic or Greek letter
   * anywhere in the form is enough.
   */
  static final NodePattern nonLatinLetterWord = N.form(".*[\\p{L}&&\\P{IsLatin}].*");

  /**
   * The pattern spans four tokens: an English, non-adjective word; a second English word, marked
   * "Word2", with no space after it; a hyphen directly before a noun; and that noun, which must
   * not be a flat dependent of Word2 or an object or subject. The final checks read the Word2 mark
   * set by the first neighbor check.
   */
  static final NodePattern englishCompoundEmbeddingToHyphenate =
    N.withHeadRelation("obl|amod|root|nsubj.*")
      .noPos("ADJ.*")
      .withNeighbor(1, N.noSpaceAfter().markAs("Word2"))
      .withNeighbor(2, HYPHEN_NODE.directlyBefore(N.pos("SUB.*")))
      .withNeighbor(3, not(N.withHead("flat", N.alreadyMarkedAs("Word2"))).noHeadRelation("i?obj|nsubj.*"))
      .and(englishWord).and(markedNodeMatches("Word2", englishWord));

  /**
   * The second alternative catches a capitalized, untagged or proper-name-tagged word whose
   * lowercase form is a finite verb, such as a sentence-initial "Generiert". A determiner or
   * adjective dependent would point to a noun reading, so it is allowed only when the node is an
   * acl.
   */
  static final NodePattern finiteVerb =
    or(
      N.pos("VER.*:[123].*"),
      capitalized.andOr(N.noPos(), N.pos("EIG.*")).and(n -> n.tagIndependentlyLowForm().hasPos("VER.*:[123].*")) // "generiert"
    ).andOr(N.noDependents("det|amod"), // "Peter steht"
            N.withHeadRelation("acl")
    );

  /**
   * Each pattern matches the noun lemma directly after the exact adjective form, and marks the
   * adjective as "Form" for rules that need its position.
   */
  static final NodePattern grobVorstellung = lemmaAfterForm("Vorstellung", "grob");
  static final NodePattern freiTag = lemmaAfterForm("Tag", "frei");
  static final NodePattern grossRolle = lemmaAfterForm("Rolle", "groß");
  static final NodePattern positivProzess = lemmaAfterForm("Prozess", "positiv");

  /**
   * "zuende" qualifies when it has a copula or is itself a mark dependent of some head.
   */
  static final NodePattern zuEnde = N.form("zuende").andOr(N.withDependent("cop"), N.withHead("mark", N));

  /**
   * A new pattern is built on every call. skipUp moves past aux or cop relations so that the
   * subject is looked up on the main predicate. In the conjunct alternative the subject is
   * borrowed from the head of the coordination, but only when that head has no auxiliary or
   * copula. Whichever subject matches is marked "Subj".
   */
  static NodePattern hasSubject() {
    // A comma directly after the head, or the form "du", suggests a form of address rather than a
    // real subject, so such dependents do not count.
    NodePattern looksLikeVocative = or(
      N.withDependent("punct", comma.directlyAfterHead()), // "Maria, du hast es aber gemacht"
      N.form("du")
    );
    return skipUp("aux(:pass)?|cop",
                  or(
                    N.withDependent("nsubj(:pass)?",
                                    not(looksLikeVocative).markAs("Subj")),
                    // "Warte und bitte"
                    N.withHead("conj", N.withDependent("nsubj(:pass)?", // "Kann nicht laufen und muss unbedingt"
                                                       not(looksLikeVocative).markAs("Subj")).noDependents("aux(:pass)?|cop"))));
  }

  /**
   * A predicative-only adjective with an object, conjoined to an infinitive, is most likely a verb
   * that the parser mis-tagged.
   */
  static final NodePattern adjActsLikeVerb =
    N.onlyPos("ADJ:PRD:GRU")
      .withDependent("obj")
      .withHead("conj", // "Das Eis ist kalt und signalisiert, dass das Benzin schnell wegrennt."
                N.pos("VER:INF.*"));

  /**
   * An imperative singular normally has no subject, so a subject suggests a misspelled finite
   * verb. A subject "ich" is exempt unless it is coordinated, which keeps "Ich bugge" from
   * matching.
   */
  static final NodePattern misspelledFiniteVerb =
    or(
      N.pos("VER:IMP:SIN.*")
        // dont allow "Ich bugge"
        .and(hasSubject()).andNot(markedNodeMatches("Subj", N.form("ich").noDependents("conj"))),

      adjActsLikeVerb
    );

  static final NodePattern infinitive = N.pos("VER(:MOD)?:INF.*");

  /**
   * Untagged capitalized forms such as "Neues" whose lowercase form is an adjective are excluded
   * from the capitalized-name fallback in possiblyProperName.
   */
  static final NodePattern noPosNeutralAdj = N.form(".+es").noPos()
    .and(lowercasedHasPos("ADJ.*"))
    .noDependents();

  /**
   * Each alternative is an independent heuristic, tried in order. They cover: NER labels with
   * "Herr" or "Frau" compounds; flat:name chains; uppercase codes with a number; English multiword
   * names; labeled products and organizations; and, last, any capitalized untagged word outside a
   * few exclusions.
   */
  static final NodePattern possiblyProperName = or(
    N.label("PERSON").andOr(N.withDependent("compound", N.lemma("Herr|Frau")),
                            N.onlyPos("(SUB|EIG).*").withOnlyDependents(N.label("PERSON"))),
    N.withHeadRelation("flat:name"),
    possiblySkipDown("appos",
                     N.withDependent("flat:name")),
    upperCase.withDependent("nummod"), // "B29", "A11" etc.
    englishWord.andOr(
      N.label(".*").withDependent("flat", englishWord.label(".*")),
      capitalizedMiddle.withDependent("compound", englishWord.and(capitalized))
        .andOr(N.withOnlyDependents(NodePattern.N.withHeadRelation("compound")), N.label(".*"))
    ),
    N.label("PRODUCT").withDependent("appos", N.label("PRODUCT").directlyAfterHead()),
    upperCase.label("ORGANIZATION|EVENT")
      .noDependents("flat|appos", N.noLabel(".*").noDependents("punct", not(HYPHEN_LIKE_NODE))),
    N.withDependent("amod", capitalizedMiddle.noPos()
      .andNot(lowercasedHasPos("(PA2|ADJ):PRD.*")
                .andNot(englishWord.directlyBefore(englishWord)))),
    N.pos("EIG.*").noDependents("amod", N.noPos("ADJ:PRD.*")),
    capitalized.noPos()
      .andNot(noPosNeutralAdj)
      .noDependents("flat", N.afterHead())
      .noForm("wehrmacht|vaterland")
      .andNot(lowercasedHasPos("ADJ.*").withDependent("case").directlyAfter(N.form("etwas"))),

    N.potentialPos("SUB:NOM:PLU.*").withDependent("appos", capitalized.noPos()),
    N.directlyAfter(N.inFormSequence(1, ".*familie", "von")),
    N.form("Flores").noDependents("det|amod"), // "Café Flores" etc. (but "ein bekannter Flores bedankte sich")
    N.form("Kicker|Interregio").noDependents("amod"),
    N.form("Zeitung").label("ORGANIZATION").withDependent("amod", capitalizedMiddle.label("ORGANIZATION")),
    N.form("Go").label("PRODUCT")
  );

  /**
   * The lemma regex covers "ein", "kein", "mein", "dein", "sein" and "keinerlei".
   */
  static final NodePattern possessiveLikePronounForm = N.lemma("[kmds]?ein|keinerlei"); // "mein", "ein", "sein" etc.

  static final NodePattern definitelyOpeningQuotation = N.form("[„‚]");
  static final NodePattern definitelyClosingQuotation = N.form("[“’]");
  /**
   * Ambiguous marks can open or close a quote, so both openingQuotation and closingQuotation
   * include them. Doubled apostrophes count as one quotation mark.
   */
  static final NodePattern ambiguousQuotation = N.form("[\"«»‹›'`‘”´]|[’'][’']");
  static final NodePattern anyQuotation = or(ambiguousQuotation, definitelyOpeningQuotation, definitelyClosingQuotation);
  static final NodePattern closingQuotation = or(ambiguousQuotation, definitelyClosingQuotation);
  static final NodePattern openingQuotation = or(ambiguousQuotation, definitelyOpeningQuotation);

  /**
   * A quotation-mark punct dependent is required on each side of the head, so one-sided quotes do
   * not count.
   */
  static final NodePattern headInQuotes = N.withDependent("punct", anyQuotation.beforeHead()).withDependent("punct", anyQuotation.afterHead());

  /**
   * The first word of a phrase, possibly after commas; the final noHeadRelation keeps the comma itself from matching.
   */
  static final NodePattern firstInPhraseAfterCommas = or(
    firstChildPhrase,
    N.beforeHead().withPrevSibling(firstChildPhrase.withHeadRelation("punct")) // "..., weil, ..."
  ).noHeadRelation("punct");

  /**
   * This extends firstInPhraseAfterCommas with a coordinating conjunction, optionally preceded by
   * a comma, in front of the word. Excluding cc as well as punct keeps "und" itself from matching.
   */
  static final NodePattern firstInPhraseAfterCommasOrConj = or(
    firstChildPhrase,
    N.beforeHead()
      .withPrevSibling(N.withHeadRelation("cc") // "... und, weil ..."
                         .andOr(N.withPrevSibling(N.withHeadRelation("punct")), // "... und, weil ..."
                                firstChildPhrase)), // "... und deshalb, weil ..."
    N.beforeHead().withPrevSibling(firstChildPhrase.withHeadRelation("punct")) // "..., weil, ..."
  ).noHeadRelation("punct|cc");

  /**
   * The string is a regex alternation passed to withHeadRelation.
   */
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";

  /**
   * The alternatives mark introductory remarks such as conjunctions, "z. B.", fixed phrases,
   * vocatives and concessive "was immer" clauses. firstPlaceClauseConstituent skips these when it
   * looks for the real first constituent.
   */
  private static final NodePattern intro = or(
    // (quoted) conjunction at the sentence start: '„Denn wenn es so leicht wäre, ...'
    or(N.pos("KON:NEB"),
       N.directlyAfter(openingQuotation).potentialPos("KON:NEB")),

    // "z. B." - while not a conjunction
    N.pos("ABK:Beispiel.*").withDependent("case", N.pos("ABK:wort=zum.*")),
    N.form("voran").withDependent("advmod"), // "Voran die SPD ..."
    N.inFormSequence(0, "nach", "wie", "vor"),
    N.inFormSequence(1, "im", "gegenteil"),
    N.inFormSequence(1, "vor", "allem"),
    N.inFormSequence(2, "sehr", "geehrt.*", ".*"),
    N.form("also|bitte|lediglich|bzw"), // "Lediglich Restaurants des Betreibers".
    // "Ob es vernünftig ist, dieses Vorgehen dauerhaft beizubehalten"
    or(N.withHeadRelation("advcl"), N.withHead("ccomp", N.withDependent("obj"))).withPhraseStart(N.withHeadRelation("mark").form("ob")),
    N.withHeadRelation("acl").withDependent(".*",
                                            firstInPhraseAfterCommasOrConj.andOr(
                           // "Was immer auch passiert"
                           N.inFormSequence(0, "w.*", "immer"),
                           N.inFormSequence(0, "w.*", "auch", "immer"))),
    N.withHeadRelation("vocative"),
    N.withHeadRelation("acl").inFormSequence(1, "ehrlich", "gesagt"),
    N.withHeadRelation("acl|advcl").withDependent("advmod", N.form("egal|wie")),
    N.withHeadRelation("advcl").andOr(
      // 'wenn nur' (consecutive mark+advmod)
      or(N.pos(".*KJ2.*"), N.withDependent("aux", N.pos(".*KJ2.*")))
        .withDependent("mark", N.form("wenn")).withDependent("advmod", N.form("nur")),
      or(N.lemma("sein").pos(".*KJ1.*"), N.withDependent("cop", N.pos(".*KJ1.*"))),
      N.withHead(or(N.pos(".*KJ2.*"), N.withDependent("aux(:pass)?", N.pos(".*KJ2.*")))).pos(".*KJ2.*")
        .withPhraseStart(N.withHeadRelation("mark").form("ob|wenn"))
    ),
    N.withPhraseStart(or(N.withHeadRelation("advmod").form("sosehr"),
                         N.inFormSequence(0, "so", "sehr")))
      .withHeadRelation("xcomp|advcl"),
    // "sicher noch nicht, aber schon ganz gut"
    N.form("schon").directlyBefore(N.withHeadRelation("amod")),
    N.withHeadRelation(clausalRelations).withPhraseEnd(skipBack(PUNCT, N.form("nicht"))),
    N.withDependent("appos", phraseStartsWithComma.and(phraseEndsWithComma))
  );

  /** To check that a node is the main event of the phrase it belongs to, and not an introductory remark */
  static final NodePattern firstPlaceClauseConstituent =
    or(
      firstChildPhrase,
      N.withPrevSibling(intro.and(firstChildPhrase))
    ).andNot(intro);

  /**
   * findPreposition uses this pattern so that the "nach" of "nach wie vor" is not taken as a
   * preposition.
   */
  private static final NodePattern nachWieVor = N.inFormSequence(0, "nach", "wie", "vor");

  static final String APOSTROPHES = "'`´’";
  static final NodePattern apos = N.form("[" + APOSTROPHES + "]");

  /**
   * The pattern looks back past two nodes for an apostrophe glued to the following word. It skips
   * elision cases, where the apostrophe stands before punctuation or before "n", "ne", "nem",
   * "nen", "ner", "m" or "s", as in "'veränderte'n".
   */
  static final NodePattern afterOpeningApos =
    custom(node -> node.back().skip(2).anyMatch(
      apos.noSpaceAfter().andNot(N.directlyBefore(or(PUNCT, N.form("n(e[mnr]?)?|m|s"))))::matches // "'veränderte'n"
    ));

  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl|nmod|compound";

  /**
   * The alternations accept both umlaut and ae/oe/ue spellings. Words ending in "leben" and
   * pronouns with a preceding determiner also count as singular-only.
   */
  static final NodePattern onlySingular = or(
    N.form("anklang|anstrengung|aufmerksamkeit|aufregung|aufwand|charme|druck|eigenst(ä|ae)ndigkeit|(sprach)?erwerb|essen|funk|geld|gem(ü|ue)tlichkeit|gewicht|glas|gl(ü|ue)ck|gold|gr(ü|ue)n|holz|korruption|kriminalität|lust|luft|l(ä|ae)rm|mitte|mu(ß|ss)e|m(ü|ue)he|m(ü|ue)ll|n(ä|ae)sse|popularit(ä|ae)t|prominenz|regen|reklame|respekt|schaum|schlamms?|schnee|sonne|unklarheit|unsicherheit|unterst(ü|ue)tzung|vergangenheit|vergn(ü|ue)gen|verst(ä|ae)ndnis|verwirrung|wasser|wert|widerstand|wirbel|w(ä|ae)rme|zubeh(ö|oe)r|(ü|ue)bereinkommen|(ö|oe)l|obst|methan"),
    N.form(".+leben"), // Erfahrungsleben
    lowercasedHasPos("PRO:PER.*").withDependent("det", N.beforeHead())
  );

  /**
   * This is a superset of onlySingular. formSuffix also catches compounds such as "Teamarbeit",
   * and the last alternative covers nominalized infinitives that have no plural tag.
   */
  static final NodePattern uncountableNoun = or(
    onlySingular,
    N.form("ger(ä|ae)t|genu(ß|ss)|glanz|herz|spott|st(ü|ue)ck|text|tradition|wassers?|wurst|zeit|entfernung|zustimmung|abstand|fracht|alkohol|breite|länge|höhe|tiefe|gewicht|radius|(ü|ue)bel"),
    N.formSuffix("arbeit|bedarf|belichtung|besitz|bier|energie|erfahrung|erfolg|fisch|fläche|freiheit|freude|gef(ü|ue)hl|initiative|inspiration|interesse|ironie|irritation|komfort|kompetenz|kritik|kraft|kunst|leid|leistung|licht|liebe|literatur|milch|musik|mut|rabatt|sicht|speicher|stoff|oxid|pflege|platz|potential|power|praxis|ruhe|spa(ß|ss)|spannung|spruch|stil|strom|schaft|wanderung|weiß|witz"),
    N.pos("SUB:.*:NEU:INF").noPos("SUB.*PLU.*") // "das Gehen"
  );

  /**
   * Besides interrogative or relative tags, the regex covers "wo" and its compounds such as
   * "wodurch", "wohingegen" and "womit".
   */
  static final NodePattern whWord = or(
    lowercasedHasPos("(ADV|PRO):.*(INR|RIN).*"),
    N.form("wo(durch|(hin)?gegen|her|hin|f(ü|ue)r|mit|ran|rauf|von|nach)?")
  );

  static final NodePattern whPhrase = or(
    whWord,
    N.withDependent("det", whWord), // "Gegen welchen Hund sprangst du?"
    N.withDependent("amod", N.inFormSequence(1, "wie", "viel")), // "Um wie viel größer wird dein Bruder sein?"
    // "Wie schön ist sie?"
    N.pos("(ADJ|SUB).*").withDependent("advmod", N.form("wie").beforeHead())
  );

  /**
   * The previous sibling is a "zu" advmod that does not follow "bis", "da", "her", "hier", "hin",
   * "vor", "wo" or "zurück", or a "mit" mis-attached as mark.
   */
  private static final NodePattern hasMisparsedPrepAsPrevSibling =
    N.withPrevSibling(or(
      N.form("zu") // "Zu Peter" etc.
        .withHeadRelation("advmod")
        .andNot(N.directlyAfter(N.form("bis|da|her|hier|hin|vor|wo|zur(ü|ue)ck"))),
      N.form("mit").withHeadRelation("mark"))); // "die das mit sich bringen" (actually "damit")

  /**
   * The preposition hangs under an adjective or a determiner's nmod instead of under the node. The
   * first branch also requires the phrase to start with the marked "Prep", and it excludes "am"
   * before a superlative.
   */
  private static final NodePattern hasMisparsedPrepAsDependentOfDependent =
    or(N.withDependent("amod", letterWord.withDependent("case", N.markAs("Prep")))
         .withPhraseStart(N.alreadyMarkedAs("Prep"))
         .andNot(markedNodeMatches("Prep", // modifier "am"
                                   N.form("am").withHead(or(N.pos(".*SUP.*"), N.form(".+sten"))))), // "am ehesten", "am besten"
       N.withDependent("det", letterWord.withDependent("nmod", N.withDependent("case", N.markAs("Prep")))));

  /**
   * A case dependent is rejected when it directly precedes a mark or follows an indefinite
   * article, and for the "bis zu" pair before a number.
   */
  private static final NodePattern looksLikePreposition =
    NodePattern.or(
      N.withHeadRelation("case")
        .andNot(N.directlyBefore(N.withHeadRelation("mark")))
        .andNot(N.directlyAfter(N.withHeadRelation("det").lemma("ein")))
        .andNot(N.form("zu|bis").withHead("case", N.withHeadRelation("amod"))), // "bis zu drei Studenten"

      NodePattern.N.onlyPos("PRP.*")
    );

  /**
   * Returns the preposition governing node, or null. Direct case-like dependents come first, then
   * two misparse shapes, then a postpositional "entsprechend".
   */
  @Nullable
  static Node findPreposition(Node node) {
    // takeWhile stops at the first dependent that is not before node, so only the leading run of
    // dependents is checked.
    List<Node> cases = node.allDependents().stream()
      .takeWhile(n -> n.isBefore(node))
      .filter(looksLikePreposition::matches)
      .toList();

    if (!cases.isEmpty()) {
      Node caze = cases.getLast();
      // && binds tighter than ||, so the "inkl" exception applies only to the punctuation test.
      // Any of these conditions returns null at once, without trying the fallbacks below.
      if (PUNCT.matches(caze.nextNode()) && !caze.form().equals("inkl")
          || nachWieVor.matches(caze)
          || N.withDependent("amod", N.withDependent("case")).matches(node)) return null;
      return caze;
    }
    if (hasMisparsedPrepAsPrevSibling.matches(node)) {
      // The misparsed preposition is the previous sibling, so the token just before node's phrase
      // is returned.
      return node.phraseStart().prevNode();
    }
    if (hasMisparsedPrepAsDependentOfDependent.matches(node)) {
      // The matched pattern has already ensured that the phrase begins with the preposition marked
      // "Prep".
      return node.phraseStart();
    }
    return StreamEx.of(
      node.findDependents("advmod"))
      .findFirst(entsprechend::matches)
      .orElse(null);
  }

  /**
   * One optional character follows "te", so "erste", "dritten" and "zwölftes" match, while longer
   * endings do not.
   */
  static final NodePattern ordinalToTwelve = N.form("(ers|zwei|drit|vier|fünf|sechs|sieb|ach|neun|zehn|elf|zw(ö|oe)lf)te.?");

  /**
   * The optional "e" or "en" suffix admits forms such as "zweien" and "zwölfe".
   */
  static final NodePattern cardinal = N.form("(zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf)(en?)?");

  /**
   * For example, "zwanzigste" splits as "zwan" + "zigs" + "te", and "dreizehnte" as "drei" +
   * "zehn" + "te".
   */
  static final NodePattern ordinalAfterTwelve = N.form(".+((z|ß|ss)igs|zehn)te.*");

  static NodePattern lemmaAfterForm(String lemma, String form) {
    return N.lemma(lemma).directlyAfter(N.form(form).markAs("Form"));
  }

  /**
   * The string is a regex alternation of forms that rules treat as not belonging in the
   * dictionary.
   */
  static final String toProhibitInDictionary = "Strassenverkehr|best";

  /**
   * The variant is read from the tree's parameters. "CH" yields guillemets, and "DE" as well as
   * every other variant falls back to „“.
   */
  static Pair<Character, Character> primaryQuotes(Node node) {
    String variant = GermanParameters.VARIANT.getValue(node.tree());
    if (variant.matches("DE")) {
      return new Pair<>('„', '“');
    }
    if (variant.matches("CH")) {
      return new Pair<>('«', '»');
    }
    return new Pair<>('„', '“');
  }

  /**
   * "Bild" is read as the newspaper when it has no determiner, when it stands in quotes, or when a
   * weekday nmod follows, as in "Bild am Sonntag".
   */
  static final NodePattern bildNewspaper = N.form("Bild").andOr(
    // "Bild" as newspaper vs "ins Bild"
    N.noDependents("det(:poss)?"),
    headInQuotes, // "„Bild“"
    N.withDependent("nmod", SemanticRules.dayOfWeek)
  );

  /**
   * An inflected form such as "Bilder", an indefinite determiner, or an adjective without a
   * determiner points to the common noun "Bild".
   */
  static final NodePattern bildPicture = N.lemma("Bild").andOr(
    N.noForm("Bild"),
    N.withDependent("det", N.pos(".*IND.*")),
    N.withDependent("amod").noDependents("det(:poss)?")
  );

  static final NodePattern newspaperNeutral = N.form("Forbes|Handelsblatt");

  /**
   * Multiword titles are matched through inFormSequence at index 0.
   */
  static final NodePattern newspaper = or(
    bildNewspaper,
    newspaperNeutral,
    N.form("Morgenpost"),
    N.inFormSequence(0, "Morgen", "Post"),
    N.inFormSequence(0, "NY", "Times"),
    N.inFormSequence(0, "New", "York", "Times")
  );
}
