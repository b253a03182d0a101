/*
 * Builds the German inclusive-language style rules as patterns over a dependency parse tree.
 * rules() wraps seven patterns in Rule.PatternRule objects, and a private factory method builds
 * each pattern. The factories combine shared static patterns (noun lists, a plural heuristic,
 * relative-clause markers) with custom lambdas that read the matched node and its marked nodes and
 * attach NodeCorrectors. groupDescriptions and gendernStyle both read
 * GermanParameters.GENDERN_STYLE from the tree to choose the gender symbol. gendernStyle,
 * forceGendernStyle and gendernBatchId share the "Gendern_" batch ids that link corrections to
 * consistency options.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members and no instance state; the package reaches it through rules(),
 * coordinatingConjunctions, isReallyPlural and genderSymbolForm.
 */
class Gender {
  /**
   * These message texts are used both by the patterns' message(...) calls and by the Example
   * objects in rules(), so each example states the exact message its rule reports.
   */
  private static final String IMPERSONAL_PRONOUNS_MESSAGE = "Bevorzugen Sie geschlechtsneutrale Pronomen";
  private static final String MAN_CLAUSE_MESSAGE =
    "In manchen Stilen gilt „man“ als informell, distanzierend oder nicht inklusiv; bevorzugen Sie konkrete Namen oder neutrale Formulierungen";
  private static final String JOB_TITLES_MESSAGE = "Die Pluralformen „…männer“ und „…frauen“ sind nicht geschlechtsneutral";
  private static final String GROUP_DESCRIPTION_MSG = "Bevorzugen Sie geschlechtsneutrale Schreibweisen";
  private static final String GENDER_RELATED_WORDS_MESSAGE = "Bevorzugen Sie geschlechtsneutrale Begriffe";
  private static final String NON_INCLUSIVE_JOB_DESCRIPTION_MESSAGE =
    "Verwenden Sie die inklusive Schreibweise „m/w/d“ in Stellenausschreibungen";
  private static final String GENDERN_STYLE_MESSAGE = "Verwenden Sie konsequent eine bestimmte geschlechtsneutrale Schreibweise";

  private static final String FALSE_GENDER_ENDING_MSG = "Dieses Wort ist geschlechtsneutral";

  /**
   * Regex alternation of coordinators; groupDescriptions uses it to leave pairs like "…männer und
   * …frauen" unreported, and it includes "/" and "&" as well as words.
   */
  static final String coordinatingConjunctions = "und|oder|/|sowie|plus|bzw|beziehungsweise|&";
  /**
   * Matches a node whose POS tag starts with a nominative singular proper-noun tag ending in VOR;
   * genderRelatedWords uses it to keep "Mädchenname" unreported when a first name is its dependent
   * or head.
   */
  private static final NodePattern firstNameInNom = NodePattern.N.pos("EIG:NOM:SIN:.+:VOR");

  /**
   * Plurals with an umlaut in the stem; groupDescriptions builds their feminine root from the
   * surface form, because the lemma ("Arzt") lacks the umlaut: "Ärzte" minus "e" gives "Ärzt",
   * then "Ärzt*innen".
   */
  private static final NodePattern umlautFormationNonGenderNeutralPlural = NodePattern.N.form("(anwält|ärzt|köch)en?");

  /**
   * Nouns that also get a participle-based alternative ("Besucher" → "Besuchende"); the leading
   * ".*" admits compounds and the trailing "n?" admits the dative plural.
   */
  private static final NodePattern possibleGenderNeutralPtcpReplacement = NodePattern.N.form(
    ".*(anwender|arbeiter|berater|besucher|bewerber|bewohner|einwohner|erzieher|fahrer|forscher|lehrer|leser|nutzer|pfleger|spieler" +
    "|teilnehmer|mieter|zu(hörer|schauer)|übersetzer)n?");

  /**
   * The full list of masculine plurals that groupDescriptions reports: whole forms, suffixes
   * ending in "-en" or in "-er" with optional "n", plus the umlaut and participle lists.
   */
  private static final NodePattern nonGenderNeutralPlural = NodePattern.or(
    NodePattern.N.form("kunden|(ingenieur|sekretär|redakteur|friseur)en?|nachbarn"),
    NodePattern.N.formSuffix(
      "((f|ph)otogra(f|ph)|administrator|aktivist|architekt|artist|assistent|autor|biolog|dozent|ethnolog|expert|jurist|kolleg" +
      "|komponist|korrespondent|laborant|logopäd|meteorolog|philosoph|politolog|polizist|professor|pädagog|restaurator|student" +
      "|technolog|therapeut)en|(apotheker|betreuer|bildner|buchhalter|bäcker|bürger|darsteller|designer|dolmetscher|elektroniker" +
      "|entwickler|gärtner|händler|künstler|manager|mechaniker|physiker|politiker|priester|programmierer|schüler|siedler|sportler" +
      "|statistiker|sänger|techniker|tänzer|verkäufer|wissenschaftler)n?"),
    umlautFormationNonGenderNeutralPlural,
    possibleGenderNeutralPtcpReplacement
  );

  /**
   * Node without a "det" or "det:poss" dependent; getPtcpGenderCorrector uses it to pick the
   * participle ending.
   */
  private static final NodePattern noDet = NodePattern.N.noDependents("det(:poss)?");

  // Marks the relative pronoun of a relative clause attached to the noun, by its role in that clause
  private static final NodePattern relativeClauseDependents = NodePattern.N.withDependent("acl",
    NodePattern.N.markAs("Relative clause head").andOr(
      NodePattern.N.withDependent("nsubj.*", NodePattern.N.lemma("der").markAs("Relative clause subject")),
      NodePattern.N.withDependent("obj", NodePattern.N.lemma("der").noDependents("case").markAs("Relative clause object")),
      NodePattern.N.withDependent("obl|iobj", NodePattern.N.lemma("der").withDependent("case").markAs("Relative clause prep object"))
    ));

  /**
   * Maps a masculine singular pronoun or possessive to its plural counterpart: "er"/"ihn" → "sie",
   * "ihm" → "ihnen". The default branch replaces the first "sein…" in the form, so "seinem" →
   * "ihrem" and "seinen" → "ihren". Any other form passes through unchanged. The result comes from
   * lowForm(), so it is lower case.
   */
  private static String replaceAmbiguousNode(Node node) {
    String s;
    s = switch (node.lowForm()) {
      case "er", "ihn" -> "sie";
      case "ihm" -> "ihnen";
      default -> node.lowForm().replaceFirst("sein(e[mnrs]?)?", "ihr$1");
    };
    return s;
  }

  /**
   * Builds the seven rules in a fixed list, each with an id, title, description, reference link,
   * pattern and examples, and each with the Inclusivity style flavor. MAN_CLAUSES and
   * GROUP_DESCRIPTIONS are disabled by default. Examples that carry a Map set GENDERN_STYLE,
   * because the suggestions they list depend on that parameter.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(new Rule.PatternRule("Style.IMPERSONAL_PRONOUNS", "Inklusive Anwendung von geschlechtsbezogenen Indefinitpronomen",
                                        "Verwenden Sie Indefinitpronomen, die keine Hinweise auf das Geschlecht geben.",
                                        "https://www.wien.gv.at/medien/service/medienarbeit/richtlinien/leitfaden-gender/praxis-beispiele.html", impersonalPronouns(),
                                        new Example("<b>Keiner</b> kann etwas dafür.", IMPERSONAL_PRONOUNS_MESSAGE, "<b>Niemand</b> kann etwas dafür.")
    ).styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.MAN_CLAUSES", "Anwendung von man-Indefinitpronomen",
                                        "Vermeiden Sie das nicht geschlechtergerechte Indefinitpronomen „man“.",
                                        "https://www.wien.gv.at/medien/service/medienarbeit/richtlinien/leitfaden-gender/praxis-beispiele.html",
                                        manSentences(),
                                        new Example("<b>Man</b> sollte überlegen, ob das neue Gerät wirklich benötigt wird.", MAN_CLAUSE_MESSAGE))
                     .disableByDefault().styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.FALSE_GENDER_ENDING", "Falsche Anwendung von geschlechtergerechter Sprache",
                                        "Geschlechtsneutrale Wörter brauchen keine weibliche Endung.",
                                        "https://www.duden.de/rechtschreibung/Erstsemester", falseGenderEnding(),
                                        new Example("<b>Die Erstsemesterin</b> war sehr hübsch.", FALSE_GENDER_ENDING_MSG,
                                                    "<b>Das Erstsemester</b> war sehr hübsch.")).styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.GROUP_DESCRIPTIONS", "Geschlechtsbezogene Berufs- oder Gruppenbezeichnungen",
                                        "Verwenden Sie geschlechtsneutrale Berufs- und Gruppenbezeichnungen.",
                                        "https://www.duden.de/rechtschreibung/Kaufmann", groupDescriptions(),
                                        new Example("Viele <b>Feuerwehrmänner</b> waren im Einsatz.", JOB_TITLES_MESSAGE,
                                                    "Viele <b>Feuerwehrleute</b> waren im Einsatz."),
                                        new Example("Morgen kommen unsere <b>Putzfrauen</b>.", JOB_TITLES_MESSAGE,
                                                    "Morgen kommen unsere <b>Reinigungskräfte</b>."),
                                        new Example("Alle <b>Besucher</b> haben Folgendes zu beachten.",
                                                    List.of(GROUP_DESCRIPTION_MSG),
                                                    List.of("Alle <b>Besuchenden</b> haben Folgendes zu beachten.",
                                                            "Alle <b>Besucher*innen</b> haben Folgendes zu beachten.",
                                                            "Alle <b>Besucherinnen und Besucher</b> haben Folgendes zu beachten.",
                                                            "Alle <b>Besucher und Besucherinnen</b> haben Folgendes zu beachten."),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "star")))
                     .disableByDefault().ignoreCrazyParses().styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.GENDERN_STYLE", "Einheitliche Verwendung von geschlechtsneutralen Formen",
                                        "Verwenden Sie die Genderschreibweise konsequent.\nDas Gendersternchen betont Geschlechtervielfalt.\nFür Screenreader ist der Doppelpunkt am besten geeignet.\nUnabhängig davon, für welche Schreibweise Sie sich entscheiden, sollten Sie ihn durchgängig anwenden.\n",
                                        "https://www.duden.de/sprachwissen/sprachratgeber/Geschlechtergerechter-Sprachgebrauch", gendernStyle(),
                                        new Example("Alle <b>BesucherInnen</b> haben Folgendes zu beachten. (Gendersternchen)",
                                                    List.of(GENDERN_STYLE_MESSAGE),
                                                    List.of("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Gendersternchen)"),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "star")),
                                        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Gender-Gap)",
                                                    List.of(GENDERN_STYLE_MESSAGE),
                                                    List.of("Alle <b>Besucher_innen</b> haben Folgendes zu beachten. (Gender-Gap)"),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "gap")),
                                        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Doppelpunkt)",
                                                    List.of(GENDERN_STYLE_MESSAGE),
                                                    List.of("Alle <b>Besucher:innen</b> haben Folgendes zu beachten. (Doppelpunkt)"),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "colon")),
                                        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Binnen-I)",
                                                    List.of(GENDERN_STYLE_MESSAGE),
                                                    List.of("Alle <b>BesucherInnen</b> haben Folgendes zu beachten. (Binnen-I)"),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "innerI")),
                                        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Schrägstrich)",
                                                    List.of(GENDERN_STYLE_MESSAGE),
                                                    List.of("Alle <b>Besucher/innen</b> haben Folgendes zu beachten. (Schrägstrich)"),
                                                    Map.of(GermanParameters.GENDERN_STYLE, "slash"))) {
                     // GENDERN_STYLE overrides default enablement. It is on by default only for
                     // clients where supportsConsistencyChecks() is true, which matters because
                     // its "consistently" branch attaches consistency options.
                     @Override
                     public boolean isEnabledByDefault(RuleClient client) {
                       return client.supportsConsistencyChecks();
                     }
                   }.ignoreCrazyParses().styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.GENDER_RELATED_WORDS", "Anwendung von geschlechtsbezogenen Wörtern",
                                        "Verwenden Sie geschlechtsneutrale Wörter.",
                                        "https://www.duden.de/rechtschreibung/Maedchenname", genderRelatedWords(),
                                        new Example("Das dauert geschätzt fünf <b>Mannstunden</b>.",
                                                    GENDER_RELATED_WORDS_MESSAGE, "Das dauert geschätzt fünf <b>Personenstunden</b>."),
                                        new Example("Der <b>Mädchenname</b> meiner Mutter ist Müller.", GENDER_RELATED_WORDS_MESSAGE,
                                                    "Der <b>Geburtsname</b> meiner Mutter ist Müller.")).styleFlavor(StyleFlavor.Inclusivity),
                   new Rule.PatternRule("Style.NON_INCLUSIVE_JOB_DESCRIPTION", "Nicht inclusive Schreibweise",
                                        "Verwenden Sie inklusive Schreibweisen für Stellenangebote.",
                                        "https://de.wikipedia.org/wiki/Divers#Genderneutrale_Stellenausschreibung",
                                        nonInclusiveDescription(),
                                        new Example("Wir suchen Maler (<b>m/w</b>).", NON_INCLUSIVE_JOB_DESCRIPTION_MESSAGE,
                                                    "Wir suchen Maler (<b>m/w/d</b>).")).styleFlavor(StyleFlavor.Inclusivity)
    );
  }

  /**
   * Reports "keiner/keinem/keinen" and "jeder/jedem/jeden" used on their own as pronouns,
   * replacing them with "niemand…" or "alle/allen". For "jed…" it also propagates plural agreement
   * and, optionally, rewrites masculine pronouns and possessives that may refer back to it.
   */
  private static NodePattern impersonalPronouns() {
    // Forms of "sein" that act as a possessive determiner or that carry their own determiner;
    // these are candidates for "ihr…" once the antecedent becomes plural.
    NodePattern possessivePronoun = NodePattern.N.form("sein(e[mnrs]?)?").andOr(
      NodePattern.N.withHeadRelation("det(:poss)?"),
      NodePattern.N.withDependent("det")
    );

    // Pronouns that may refer to the replaced "jeder": "er", "ihm" and "ihn".
    NodePattern possibleCoreferent = NodePattern.N.form("er|ih[mn]");
    // A pronoun that heads its own phrase: it is not a det, nmod, amod or conj dependent and has
    // no such dependents. "keiner der Kollegen" is excluded because "Kollegen" hangs off "keiner"
    // as nmod.
    NodePattern lonePronoun = NodePattern.not(NodePattern.N.withHeadRelation("det|nmod|amod|conj")).noDependents("nmod|case|cc|det|conj");
    // Keeps the case of the original: "keiner" → "niemand", "keinem" → "niemandem", and every
    // other matched form (only "keinen" can reach here) → "niemanden".
    NodePattern fixCase = NodePattern.custom((pronoun, match) -> {
      String form = pronoun.lowForm();
      String replacement = form.equals("keiner") ? "niemand" : form.equals("keinem") ? "niemandem" : "niemanden";
      return match.withCorrector(NodeCorrector.replace(pronoun, replacement));
    });
    // Turns "jeder"/"jeden" into "alle" and "jedem" into "allen". It builds a masculine
    // third-person plural target in the pronoun's case (DAT for "jedem", AKK for "jeden",
    // otherwise NOM) and imposes it on the pronoun's agreement set, which yields correctors for
    // the nodes that agree with it.
    NodePattern fixCaseAndAgreement = NodePattern.custom((pronoun, match) -> {
      String form = pronoun.lowForm();
      String replacement = form.equals("jedem") ? "allen" : "alle";
      Case caze = form.equals("jedem") ? Case.DAT : form.equals("jeden") ? Case.AKK : Case.NOM;
      AgreementSet.InflectedForm pluralForm = new AgreementSet.InflectedForm(AgreementSet.Gender.MAS, AgreementSet.Number.PLU, caze,
                                                                             AdjDeclination.fromNPHead(pronoun), AgreementSet.Person.P3);
      AgreementSet pronounSet = AgreementSet.create(pronoun);
      // Without an agreement set the whole match is dropped, not just the agreement part.
      if (pronounSet == null) return null;

      Map<Node, NodeCorrector> correctors = pronounSet.imposeFeatures(pluralForm, false);
      // The basic corrector is the pronoun replacement plus all agreement correctors, for example
      // a verb that must become plural.
      NodeCorrector basicCorrector = NodeCorrector.replace(pronoun, replacement).join(NodeCorrector.joinAll(correctors.values()));
      // The optional corrector additionally adjusts possessives and pronouns that may refer to the replaced pronoun
      NodeCorrector facultativeCorrector = basicCorrector;
      // A pronoun without a head gets only the basic corrector; both correctors attached below are
      // then the same.
      Node head = pronoun.head();
      if (head != null) {
        // Scans from the start of the head's phrase onward for "sein…" possessives and rewrites
        // each with replaceAmbiguousNode, e.g. "seinem" → "ihrem".
        List<Node> ambigousNodes = head.phraseStart().forward().filter(possessivePronoun::matches).toList();
        for (Node ambigousNode : ambigousNodes) {
          facultativeCorrector = facultativeCorrector.join(
            NodeCorrector.replace(ambigousNode, replaceAmbiguousNode(ambigousNode)));
        }
        // The first dependent of the head that lies after the pronoun in one of the listed clause
        // or argument relations marks where pronouns referring back to it can occur.
        Node scopeStart =
          StreamEx.of(head.findDependents("a(dv)?cl|parataxis|ccomp|ob[jl]|iobj|nsubj(:pass)?")).findFirst(dep -> dep.isAfter(pronoun))
            .orElse(null);
        if (scopeStart != null) {
          // Collects "er/ihm/ihn" from that dependent's phrase start. It stops at another lone
          // "kein…/jed…" pronoun, which gets its own match, or at the head's phrase end, which is
          // itself excluded.
          ambigousNodes = scopeStart.phraseStart().forward().takeWhile(
              node -> !lonePronoun.form("(kein|jed)e[rmn]").matches(node) && node != head.phraseEnd())
            .filter(possibleCoreferent::matches).toList();
          for (Node ambigousNode : ambigousNodes) {
            // Each coreferent pronoun is forced to nominative plural whatever its own case;
            // replaceAmbiguousNode changes the word and imposeFeatures adds correctors for the
            // words that agree with it.
            AgreementSet.InflectedForm pluralNomForm = new AgreementSet.InflectedForm(AgreementSet.Gender.MAS, AgreementSet.Number.PLU,
                                                                                      Case.NOM, AdjDeclination.fromNPHead(ambigousNode),
                                                                                      AgreementSet.Person.P3);
            AgreementSet suspiciousNodeSet = AgreementSet.create(ambigousNode);
            // A missing agreement set for any coreferent drops the whole match, including the
            // basic correction.
            if (suspiciousNodeSet == null) return null;

            Map<Node, NodeCorrector> correctorsAmbigNode = suspiciousNodeSet.imposeFeatures(pluralNomForm, false);
            facultativeCorrector = facultativeCorrector.join(NodeCorrector.replace(ambigousNode, replaceAmbiguousNode(ambigousNode))
                                                               .join(NodeCorrector.joinAll(correctorsAmbigNode.values())));
          }
        }
      }

      // The broader correction is attached before the basic one; when no possessives or
      // coreferents were found, both are the same corrector.
      return match.withCorrector(facultativeCorrector).withCorrector(basicCorrector);
    });

    // The forms "keine[rmn]" and "jede[rmn]" require a final r, m or n, so plain "keine"/"jede"
    // never match.
    return NodePattern.or(
      lonePronoun.form("keine[rmn]").and(fixCase),
      lonePronoun.form("jede[rmn]").and(fixCaseAndAgreement)
    ).message(IMPERSONAL_PRONOUNS_MESSAGE);
  }

  /**
   * Matches "man" only as a subject of any nsubj subtype and only when it has no dependents; it
   * has no corrector, so the rule just reports with the message.
   */
  private static NodePattern manSentences() {
    return NodePattern.N
      .form("man").withHeadRelation("nsubj.*").noDependents()
      .message(MAN_CLAUSE_MESSAGE);
  }

  /**
   * Removes a feminine ending from words that are already neutral, "Erstsemesterin" and
   * "Mitglied*innen" included. It either deletes a redundant paired form or rewrites the word
   * along with its case ending, determiner, adjectives and relative pronoun.
   */
  private static NodePattern falseGenderEnding() {
    NodePattern fixAgreement = NodePattern.custom((word, match) -> {
      // A form ending in "in" counts as singular ("Erstsemesterin", "Mitglied*in"), and one ending
      // in "innen" as plural.
      boolean singular = word.lowForm().endsWith("in");
      Node prep = GermanTreePatterns.findPreposition(word);
      boolean genitivePrep = Case.genPreposition.matches(prep);
      // Genitive means an nmod with no preposition or with a genitive preposition; dative is
      // detected only through the iobj relation.
      boolean genitive = word.hasHeadRelation("nmod") && (prep == null || genitivePrep);
      boolean dative = word.hasHeadRelation("iobj");
      // Adds the case ending: singular genitive takes "s" ("Erstsemesterin" → "Erstsemesters") and
      // plural dative takes "n". Trace: "Mitgliederinnen" as iobj → "Mitglied" + "er" + "n" =
      // "Mitgliedern".
      String caseEnding = singular && genitive ? "s" : !singular && dative ? "n" : "";
      // The first replacement cuts everything after "tsemester" ("Erstsemesterinnen" →
      // "Erstsemester"). The second keeps "mitglied" and appends "er" only for the plural,
      // case-insensitively, so capitalization is kept.
      String resultWord = word.form()
        .replaceFirst("(?i)(.*)tsemester.*", "$1tsemester")
        .replaceFirst("(?i)(mitglied)(er)?[*_:]?in(nen)?$", "$1" + (!singular ? "er" : ""));
      NodeCorrector resultCorrector = NodeCorrector.replace(word, resultWord + caseEnding);

      Node relativeSubj = match.findMarkedNode("Relative clause subject");
      Node relativeObj = match.findMarkedNode("Relative clause object");
      Node relativePrepObj = match.findMarkedNode("Relative clause prep object");
      Node determiner = match.findMarkedNode("Determiner");

      // The determiner is re-inflected to neuter with the word's number, keeping its IND/DEF type.
      // Its case is GEN for genitive, NOM if it ends in "e" ("die", "eine"), otherwise DAT: "Die
      // Erstsemesterin" yields ART:DEF:NOM:SIN:NEU.
      if (determiner != null) {
        String form = determiner.lowForm();
        String numStr = singular ? "SIN" : "PLU";
        String caseStr = genitive ? "GEN" : form.endsWith("e") ? "NOM" : "DAT";
        NodeCorrector detAgreement = NodeCorrector.inflect(determiner, "ART:(IND|DEF).*", "ART:$1:" + caseStr + ":" + numStr + ":NEU");
        resultCorrector = resultCorrector.join(detAgreement);

        // "eine" becomes neuter "ein", so adjectives need the strong "-s" ending: "eine neue
        // Erstsemesterin" gets an "s" after "neue", giving "ein neues Erstsemester".
        if (form.equals("eine")) {
          for (Node adj : word.findDependents("amod")) {
            resultCorrector = resultCorrector.join(NodeCorrector.insertAfter(adj, "s"));
          }
        }
      }

      // Only one relative pronoun is fixed, chosen in the order subject, object, prepositional
      // object.
      Node relativeAntecedent =
        relativeSubj != null ? relativeSubj : relativeObj != null ? relativeObj : relativePrepObj;

      if (relativeAntecedent != null) {
        String relAntecedentForm = relativeAntecedent.lowForm();
        // After a preposition, dative feminine "der" becomes "dem" and anything else "das". As
        // subject or object the pronoun becomes "das" in the singular and "die" in the plural,
        // e.g. "die Erstsemesterin, die …" → "das".
        String relReplacement =
          relativePrepObj != null ? (relAntecedentForm.equals("der") ? "dem" : "das") : singular ? "das" : "die";
        NodeCorrector relativeClauseAgreement = NodeCorrector.replace(relativeAntecedent, relReplacement);
        resultCorrector = resultCorrector.join(relativeClauseAgreement);
      }

      return match.withCorrector(resultCorrector);
    });

    // Covers ordinal prefixes "Erst…" to "Zwölft…" with "tsemester" plus an optional "*" or "_"
    // and "in"/"innen", and any "…mitglied(er)" with an optional "*", "_" or ":" before the
    // feminine ending.
    return NodePattern.or(
      NodePattern.N.form(
        "(Ers|Zwei|Drit|Vier|F(ü|ue)nf|Sechs|Sieben|Ach|Neun|Zehn|Elf|Zw(ö|oe)lf)tsemester[*_]?in(nen)?"),
      NodePattern.N.form(".*mitglied(er)?[*_:]?in(nen)?")
    ).andOptionally(relativeClauseDependents).andOptionally(NodePattern.N.withDependent("det", NodePattern.N.markAs("Determiner")))
      .andOr(
        NodePattern.N.inFormSequence(0, ".+", "und", ".+semester|.*mitglieder").correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "")),
        NodePattern.N.inFormSequence(2, ".+semester|.*mitglieder", "und", ".+").correct(
          NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")),
        fixAgreement
      ).message(FALSE_GENDER_ENDING_MSG);
  }

  /**
   * Heuristic for a third-person plural verb: a plural-tagged verb or modal, or an untagged word
   * ending in "en".
   */
  private static final NodePattern looksLike3PlVerb =
    NodePattern.or(CommonPatterns.lowercasedHasPos("VER(:MOD)?:3:PLU.*"), NodePattern.N.noPos().form(".+en"));

  // Heuristics telling whether a noun is really used in plural, judged by its determiners, agreement and syntactic role
  static final NodePattern isReallyPlural = CommonPatterns.skipConjUp(NodePattern.or(
      umlautFormationNonGenderNeutralPlural,
      AgreementSet.lexicallyPlural,
      NodePattern.N.withDependent("det(:poss)?", NodePattern.or(
        NodePattern.N.form("(all|viel|mehr|wenig|einig).*"),
        NodePattern.N.form(".+er").withHead(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("nmod"))),
        NodePattern.N.form(".+en").withHead(CommonPatterns.skipConjUp(NodePattern.or(
          NodePattern.N.withDependent("case", Case.datPreposition),
          NodePattern.N.onlyPos(".*DAT:PLU.*").withDependent("case", Case.accDatPreposition),
          NodePattern.N.withHeadRelation("iobj")))),
        NodePattern.N.form(".+e").withHead(CommonPatterns.skipConjUp(NodePattern.or(
          NodePattern.N.withDependent("case", NodePattern.or(Case.accPreposition, Case.accDatPreposition)),
          NodePattern.N.withHeadRelation("obj|nsubj(:pass)?").noDependents("case"))))
      ).noForm("(beid|jed).+")),
      NodePattern.or(
        NodePattern.N.noDependents("det(:poss)?"),
        NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form("de(ss|r)en"))
      ).andOr(
        NodePattern.N.form(".+rn"),
        NodePattern.N.withHead("nsubj(:pass)?", NodePattern.or(
          NodePattern.N.noDependents("aux(:pass)?|cop").and(looksLike3PlVerb),
          NodePattern.N.withDependent("aux(:pass)?|cop", looksLike3PlVerb))),
        NodePattern.N.withDependent("amod", NodePattern.N.form(".+er"))
          .withHead("nmod", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
        NodePattern.N.noDependents("case").withDependent("amod", NodePattern.N.form(".+e"))
      )))
    .andOr(
      NodePattern.N.noDependents("acl"),
      NodePattern.N.withDependent("acl", NodePattern.N.withDependent(
        ".*",
        GermanTreePatterns.firstInPhraseAfterCommasOrConj.form("die|de[nr]en"))))
    .andNot(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form(".+e"))
              .pos(".*SIN:FEM.*"))
    .noDependents("det(:poss)?", NodePattern.or(
      NodePattern.N.pos("ART:IND.*"), NodePattern.N.onlyPos(".*SIN.*").noForm("dessen")));

  // Without a determiner the original ending is kept, otherwise the weak participle ending "-n" is used
  private static NodeCorrector getPtcpGenderCorrector(Node node, String regexpBefore, String regexAfter) {
    // regexpBefore must contain exactly one group, because "$3" refers to the optional "n" after
    // it. Without a determiner, "Leser" → "Lese" + "nde" + "" = "Lesende". With a determiner, "die
    // Leser" → "Lesenden".
    return noDet.matches(node) ? NodeCorrector.regexReplace(node, "(.*)" + regexpBefore + "(n?)", "$1" + regexAfter + "$3") :
      NodeCorrector.regexReplace(node, "(.*)" + regexpBefore + "(n?)", "$1" + regexAfter + "n");
  }

  /**
   * Nouns whose participle stem differs from the noun stem: "Sänger" → "Singende", "Tänzer" →
   * "Tanzende", "Verkäufer" → "Verkaufende".
   */
  private static final NodePattern saenger = NodePattern.N.form(".*sängern?");
  private static final NodePattern taenzer = NodePattern.N.form(".*tänzern?");
  private static final NodePattern verkaeufer = NodePattern.N.form(".*verkäufern?");

  /**
   * Detects a noun written after a hyphen joined to the preceding word, either as the head of a
   * compound dependent or as a flat dependent of the preceding word. groupDescriptions then
   * repeats the hyphen in the inserted paired form, as in "…innen und -Lehrer".
   */
  private static final NodePattern hyphenBefore = NodePattern.or(
    NodePattern.N.markAs("Head")
      .withDependent("compound", NodePattern.N.directlyBefore(
        CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore("Head").noSpaceAfter())),
    NodePattern.N.withHead("flat", NodePattern.N.markAs("Head"))
      .directlyAfter(
        CommonPatterns.HYPHEN_LIKE_NODE.directlyAfter("Head").noSpaceAfter().noSpaceBefore())
  );

  /**
   * Endings allowed after a gender symbol: "in", "innen", "e", and "e" plus or minus r/m/n/s;
   * gendernStyle uses this regex for the ending token when the word is split into three tokens.
   */
  private static final String genderEnding = "(in(nen)?|e?[rmns]|e)";

  /**
   * Two groups of checks: "…männer"/"Putzfrauen" plurals get fixed neutral replacements, and the
   * listed masculine plurals get the configured gender symbol, paired forms and, where possible, a
   * participle form.
   */
  private static NodePattern groupDescriptions() {
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form(".+m(ä|ae)nner.*")
          .noForm("(Hinter|Hampel)männer").noDependents("amod", NodePattern.N.form("beiden?")).noDependents("nummod")
          .andNot(NodePattern.N.inFormSequence(0, ".*", coordinatingConjunctions, ".*frauen.*"))
          .andNot(NodePattern.N.inFormSequence(0, ".*", coordinatingConjunctions, "-", "frauen.*"))
          .andNot(NodePattern.N.inFormSequence(2, ".*frauen.*", coordinatingConjunctions, ".*"))
          .andOptionally(NodePattern.N.form(".*fachm(ä|ae)nnern?")
                           .correct(NodeCorrector.regexReplace("(.*f)achm(ä|ae)nner(n?)", "$1achkräfte$3"))
          )
          .correct(NodeCorrector.regexReplace("m(ä|ae)nner", "leute")),
        NodePattern.N.form("putzfrauen")
          .andOr(
            NodePattern.N.withHeadRelation("iobj").correct(NodeCorrector.replace("Reinigungskräften")),
            NodePattern.N.correct(NodeCorrector.replace("Reinigungskräfte"))
          )).message(JOB_TITLES_MESSAGE),
      nonGenderNeutralPlural.and(
          CommonPatterns.skipUp("flat", CommonPatterns.skipConjUp(
            NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|appos|vocative|root"))))
        .noDependents("conj", NodePattern.N.form("\\p{L}+innen"))
        .andNot(NodePattern.N.withHead("conj", NodePattern.N.form("\\p{L}+innen")))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj").form("\\p{L}+innen")))
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("flat").form("\\p{L}+innen")))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[:/]").noSpaceAround()))
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andOptionally(
          NodePattern.or(
            NodePattern.N.form(".*lehrern?").correct(NodeCorrector.regexReplace("(.*l)ehrer(n?)", "$1ehrkräfte$2")),
            NodePattern.N.form(".*betreuern?").correct(NodeCorrector.regexReplace("(.*b)etreuer(n?)", "$1etreuungskräfte$2")),
            NodePattern.N.form(".*arbeitern?").correct(NodeCorrector.regexReplace("(.*a)rbeiter(n?)", "Arbeitskräfte$2"))
          ))
        .and((node, match) -> {
          String root;
          if (umlautFormationNonGenderNeutralPlural.matches(node)) {
            root = node.form().replaceFirst("en?$", "");
          }
          else {
            List<String> lemmas = node.lemmaReadings();
            if (lemmas.isEmpty()) return null;
            String firstLemma = lemmas.get(0);
            root = firstLemma.endsWith("e") ? firstLemma.substring(0, firstLemma.length() - 1) : firstLemma;
          }
          // "gap" → "_", "colon" → ":", "slash" → "/", and every other value, empty included, →
          // "*"; "innerI" instead appends "Innen" ("BesucherInnen").
          String gendernParameter = GermanParameters.GENDERN_STYLE.getValue(node.tree());
          String replacement;
          if (!gendernParameter.equals("innerI")) {
            String gendernSymbol = gendernParameter.equals("gap") ? "_" :
                                   gendernParameter.equals("colon") ? ":" :
                                   gendernParameter.equals("slash") ? "/" : "*";
            replacement = root + gendernSymbol + "innen";
          }
          else replacement = root + "Innen";

          // The participle alternative exists only for the listed stems and stays null for every
          // other noun.
          NodeCorrector ptcpCorrector = null;
          if (possibleGenderNeutralPtcpReplacement.matches(node)) {
            ptcpCorrector = getPtcpGenderCorrector(node, "(r)", "nde");
          }
          else if (saenger.matches(node)) {
            ptcpCorrector = getPtcpGenderCorrector(node, "(änge)r", "ingende");
          }
          else if (taenzer.matches(node)) {
            ptcpCorrector = getPtcpGenderCorrector(node, "(änze)r", "anzende");
          }
          else if (verkaeufer.matches(node)) {
            ptcpCorrector = getPtcpGenderCorrector(node, "(erkäufe)r", "erkaufende");
          }
          String optionalHyphen = hyphenBefore.matches(node) ? "-" : "";
          // Corrector order matches the rule's example: participle, symbol form, feminine-first
          // pair, masculine-first pair; the inserts put "…innen und " before the noun or " und
          // …innen" after it.
          return match.withCorrector(ptcpCorrector)
            .withCorrector(NodeCorrector.replace(node, replacement))
            .withCorrector(NodeCorrector.insertBefore(node, root + "innen und " + optionalHyphen))
            .withCorrector(NodeCorrector.insertAfter(node, " und " + optionalHyphen + root + "innen"));
        })
        .suggestActions(new ActionSuggestion.ChangeParameter(GermanParameters.GENDERN_STYLE, null))
        .and(isReallyPlural)
        .noDependents("det(:poss)?", NodePattern.N.form("beide.+"))
        .noDependents("nummod", Capitalization.cardinal)
        .noDependents("appos|flat(:name)?")
        .noDependents("case", AdjDeclination.anyFusedPreposition)
        .message(GROUP_DESCRIPTION_MSG)
    );
  }

  /**
   * Three replacements: singular "Mädchenname(n)" → "Geburtsname(n)", "Mann…" time units →
   * "Personen…", and singular "Putzfrau" → "Reinigungskraft".
   */
  private static NodePattern genderRelatedWords() {
    return NodePattern.or(
      NodePattern.N.form("M(ä|ae)dchennamen?").pos(".*:SIN:.*")
        .noDependents("det", NodePattern.N.pos(".*:IND:.*"))
        .noDependents(NodePattern.or(
          firstNameInNom, CommonPatterns.capitalized.noPos()
        ))
        .withHead(NodePattern.not(firstNameInNom).andNot(CommonPatterns.capitalized.noPos())
                    .noDependents(firstNameInNom))
        .correct(NodeCorrector.regexReplace("M(ä|ae)dchen(.*)", "Geburts$2")),
      NodePattern.N.form("Mann(stunde|tage?|wochen?|monate?|jahre?)n?|Mann(tage?s|monats|jahre?s)")
        .correct(NodeCorrector.regexReplace("Mann(.*)", "Personen$1")),
      NodePattern.N.form("putzfrau")
        .andOr(NodePattern.N.withDependent("det(:poss)?"),
               NodePattern.N.withDependent("nmod", NodePattern.N.form("kein(e[mnsr]?)?")),
               NodePattern.N.withDependent("case", NodePattern.N.form("als|wie")))
        .correct(NodeCorrector.replace("Reinigungskraft"))).message(GENDER_RELATED_WORDS_MESSAGE);
  }

  /**
   * The anchor is "w", the third token of "m / w". The match is skipped when the token two places
   * after "w" is "x", "d", "i" or "a", as in "m/w/d", so "(m/w)" becomes "(m/w/d)".
   */
  private static NodePattern nonInclusiveDescription() {
    return NodePattern.N.inFormSequence(2, "m", "/", "w")
      .reportEverythingTouched()
      .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("[xdia]")))
      .correct(NodeCorrector.insertAfter("/d"))
      .message(NON_INCLUSIVE_JOB_DESCRIPTION_MESSAGE);
  }

  /**
   * A single token of at least three letters followed by "*", "_", ":" or "/" and a gender ending,
   * e.g. "Besucher*innen" or "Jede:r".
   */
  static final NodePattern genderSymbolForm = NodePattern.N.form("\\p{L}{3,}[*_:/](in(nen)?|e?[rmns]|e)");

  /**
   * Detects gendered words in any written style and rewrites them to the configured one. Three
   * shapes are covered: a stem, ":" or "/", and an ending as three unspaced tokens (marked
   * StartNode and EndNode), a single token with a symbol, or a capitalized ending such as
   * "BesucherInnen". One case-sensitive single-word exception is excluded.
   */
  private static NodePattern gendernStyle() {
    return NodePattern.or(
      NodePattern.N.form("[:/]")
        .noSpaceAround()
        .directlyBefore(NodePattern.N.form(genderEnding).markAs("EndNode"))
        .directlyAfter(NodePattern.N.form("\\p{L}{3,}").markAs("StartNode")),
      genderSymbolForm,
      NodePattern.N.formCaseSensitive("\\p{L}\\p{Ll}{2,}(In(nen)?|E[RrMmNnSs]?|[RMNS])")
        .noForm("LinkedIn")
    ).message(GENDERN_STYLE_MESSAGE)
     .and((node, match) -> {
       // For single-token matches both ends fall back to the node itself, so one code path handles
       // both shapes.
       Node startNode = Objects.requireNonNullElse(match.findMarkedNode("StartNode"), node);
       Node endNode = Objects.requireNonNullElse(match.findMarkedNode("EndNode"), node);
       String gendernParameter = GermanParameters.GENDERN_STYLE.getValue(node.tree());
       // An empty style parameter means no report.
       if (gendernParameter.isEmpty()) {
         return null;
       }
       // The text is cut from the tree by offsets, so the three-token form is rewritten as one
       // span.
       String originalText = node.tree().text().substring(startNode.startOffset(), endNode.endOffset());
       // In "consistently" mode every other style is offered. Styles whose conversion leaves the
       // text unchanged yield no corrector, so exactly one remaining value (the style already
       // used) must be a no-op; otherwise the match is dropped.
       if (gendernParameter.equals("consistently")) {
         List<Setting.Value> possibleValues = GermanParameters.GENDERN_STYLE.possibleValues(RuleClient.InternalUI).stream()
           .filter(v -> !v.id().equals(gendernParameter))
           .toList();
         List<NodeCorrector> correctors = StreamEx.of(possibleValues)
           .map(v -> forceGendernStyle(v.id(), originalText, startNode, endNode))
           .nonNull()
           .toList();
         // Options are built for all remaining values, including the style already used, and their
         // ids match the batch ids set by forceGendernStyle.
         NodeMatch.ConsistencyOption[] options = possibleValues.stream()
           .map(v -> new NodeMatch.ConsistencyOption(gendernBatchId(v.id()), v.displayName() + " überall verwenden"))
           .toArray(NodeMatch.ConsistencyOption[]::new);
         if (correctors.size() != options.length - 1) return null;

         return match.withCorrectors(correctors).withConsistencyOptions(node, options);
       }
       // With a fixed style, text already in that style yields null and is not reported; otherwise
       // the fix is marked for automatic application.
       NodeCorrector corrector = forceGendernStyle(gendernParameter, originalText, startNode, endNode);
       if (corrector == null) return null;

       return match.withCorrector(corrector).enableAutoFix();
     })
     .suggestActions(new ActionSuggestion.ChangeParameter(GermanParameters.GENDERN_STYLE, null));
  }

  /**
   * Converts a gendered span to the target style or returns null when nothing would change.
   */
  private static @Nullable NodeCorrector forceGendernStyle(String style, String originalText, Node startNode, Node endNode) {
    String replacement;
    if (!style.equals("innerI")) {
      String gendernSymbol = style.equals("gap") ? "_" :
                             style.equals("colon") ? ":" :
                             style.equals("slash") ? "/" : "*";
      // The first symbol is swapped for the target one, then capitalized endings are split off:
      // "BesucherInnen" → "Besucher*innen", "LehrerIn" → "Lehrer*in", "JedER" → "Jed*er".
      replacement = originalText.replaceFirst("[:*_/]", gendernSymbol)
        .replaceFirst("In(nen)?$", gendernSymbol + "in$1")
        .replaceFirst("E$", gendernSymbol + "e")
        .replaceFirst("E[Rr]$", gendernSymbol + "er")
        .replaceFirst("E[Mm]$", gendernSymbol + "em")
        .replaceFirst("E[Nn]$", gendernSymbol + "en")
        .replaceFirst("E[Ss]$", gendernSymbol + "es");
    } else {
      // Binnen-I needs a symbol after the first character; with none (-1) or one at the start (0)
      // there is nothing to convert.
      int i = StringUtils.indexOfAny(originalText, ":*_/");
      if (i <= 0) return null;
      String suffix = originalText.substring(i + 1);
      // An ending starting with "i" gets a capital I ("Besucher*innen" → "BesucherInnen"); other
      // endings are upper-cased whole ("Jede*r" → "JedeR").
      replacement = originalText.substring(0, i) +
                    (suffix.startsWith("i") ? "I" + suffix.substring(1) : suffix.toUpperCase(Locale.ROOT));
    }
    // The null for unchanged text is what lets the consistency branch find the style already in
    // use.
    if (originalText.equals(replacement)) return null;
    // The batch id uses the target style, so all corrections toward one style share an id with
    // that style's consistency option.
    return NodeCorrector.replaceNodes(startNode, endNode, replacement).batchCapable(gendernBatchId(style));
  }

  /**
   * Produces ids such as "Gendern_star"; corrector batches and consistency options must both come
   * from this method to stay matched.
   */
  private static String gendernBatchId(String style) {
    return "Gendern_" + style;
  }

}
