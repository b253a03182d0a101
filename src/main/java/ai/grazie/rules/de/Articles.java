/*
 * Finds German article errors by matching dependency-tree patterns and attaching correctors that
 * insert, delete or replace articles and prepositions. `rule()` wraps `pattern()`, which offers
 * seven alternatives: articles with professions, a missing indefinite article after a copula,
 * fused-preposition confusions, country names with or without an article, superlatives needing a
 * definite article, abstract nouns with an indefinite article, and doubled determiners. The
 * country-name patterns are shared by the country branch and by the fused-preposition branch.
 * `getDefArticleForm` supplies the definite article for the country and superlative correctors,
 * and a null from it stops those correctors from being built.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.de.AgreementSet.Number;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.AdjDeclination.DEF;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.AgreementSet.Gender.FEM;
import static ai.grazie.rules.de.AgreementSet.Gender.MAS;
import static ai.grazie.rules.de.AgreementSet.Gender.NEU;
import static ai.grazie.rules.de.AgreementSet.Number.PLU;
import static ai.grazie.rules.de.AgreementSet.Number.SIN;
import static ai.grazie.rules.de.AgreementSet.Person.P3;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;

public class Articles {

  /**
   * Messages for the profession and copula branches below.
   */
  static final String NO_ARTICLE_WITH_PROFESSIONS_MESSAGE = "Bei Berufsbezeichnungen wird normalerweise kein Artikel verwendet";
  static final String ARTICLE_AFTER_COPULA_MESSAGE = "In beschreibenden Sätzen wird normalerweise ein unbestimmter Artikel verwendet";


  /**
   * Regex alternation of plural island names, such as "Färöer", "Faroe" or "Färöern". It is reused
   * in `oneWordCountryPlu` and to exclude island names from the "nach" to "in" change.
   */
  static final String islandCountries =
    "Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen";


  /**
   * Single-token country names that take the plural article "die".
   */
  private static final NodePattern oneWordCountryPlu = N.form(
    islandCountries + "|Niederlanden?|VAE|USA"
  );

  /**
   * Country names whose article is plural. Multi-word names are matched through their tokens in
   * order.
   */
  static final NodePattern countryPluralArticle = NodePattern.or(
    oneWordCountryPlu,
    N.inFormSequence(2, "Vereinigten?", "Arabischen?", "Emiraten?"),
    N.inFormSequence(1, "Vereinigten?", "Staaten"),
    N.inFormSequence(1, "Kapverdischen", "Inseln")
  );

  /**
   * Single-token country names that take the feminine article.
   */
  private static final NodePattern oneWordCountryFem = N.form(
    "Elfenbeinküste|Mongolei|Schweiz|Slowakei|Türkei|Ukraine|Vatikanstadt"
  );


  /**
   * Feminine country names, including multi-word republic names whose gender comes from
   * "Republik".
   */
  static final NodePattern countryFeminineArticle = NodePattern.or(
    oneWordCountryFem,
    N.inFormSequence(1, "Dominikanische|Tschechische|Zentralafrikanische", "Republik"),
    N.inFormSequence(1, "Demokratische", "Republik", "Kongo")
  );

  /**
   * Single-token country names that take the masculine article.
   */
  private static final NodePattern oneWordCountryMas = N.form(
    "Irak|Jemen|Libanon|Oman|Senegal|Sudan|Tschad|Vatikan"
  );

  /**
   * "kongo" counts as masculine unless it directly follows "Republik", because "Demokratische
   * Republik Kongo" is feminine.
   */
  static final NodePattern countryMasculineArticle = NodePattern.or(
     oneWordCountryMas,
     N.form("kongo").andNot(N.directlyAfter(N.form("Republik")))
  );

  /**
   * Country names that are used without an article unless they carry an adjective. Any name
   * matched by none of the three article patterns is treated as neuter singular by the country
   * corrector.
   */
  static final NodePattern countryNeutralNoArticle = NodePattern.or(
     N.form(
        "Afghanistan|Ägypten|Albanien|Algerien|Andorra|Angola|Äquatorialguinea|Argentinien|Armenien|Aserbaidschan" +
        "|Äthiopien|Australien|Bahrain|Bangladesch|Barbados|Belarus|Belgien|Belize|Benin|Bhutan|Bolivien|Bosnien" +
        "|Botsuana|Brasilien|Brunei|Bulgarien|Burundi|Cabo|Chile|China|Dänemark|Deutschland|Dominica|Dschibuti" +
        "|Ecuador|England|Eritrea|Estland|Eswatini|Fidschi|Finnland|Frankreich|Gabun|Gambia|Georgien|Ghana|Grenada" +
        "|Griechenland|Grönland|Großbritannien|Guatemala|Guinea|Guyana|Haiti|Honduras|Hongkong|Indien|Indonesien" +
        "|Irland|Island|Israel|Italien|Jamaika|Japan|Jordanien|Kambodscha|Kamerun|Kanada|Kasachstan|Katar|Kenia" +
        "|Kirgisistan|Kiribati|Kolumbien|Kroatien|Kuba|Kuwait|Laos|Lesotho|Lettland|Liberia|Libyen|Liechtenstein" +
        "|Litauen|Luxemburg|Macau|Madagaskar|Malawi|Malaysia|Mali|Malta|Marokko|Mauretanien|Mauritius|Mexiko" +
        "|Mikronesien|Moldau|Monaco|Montenegro|Mosambik|Myanmar|Namibia|Nauru|Nepal|Neuseeland|Nicaragua|Nigeria" +
        "|Nordkorea|Nordmazedonien|Norwegen|Österreich|Pakistan|Palästina|Palau|Panama|Paraguay|Peru|Portugal|Puerto" +
        "|Ruanda|Rumänien|Russland|Sambia|Samoa|Schottland|Schweden|Serbien|Sierra|Simbabwe|Singapur|Slowenien|Somalia" +
        "|Spanien|Südafrika|Südkorea|Suriname|Syrien|Tadschikistan|Taiwan|Tansania|Thailand|Tibet|Togo|Tonga|Trinidad" +
        "|Tschechien|Tunesien|Turkmenistan|Tuvalu|Uganda|Ungarn|Uruguay|Usbekistan|Vanuatu|Venezuela|Vietnam|Wales" +
        "|Zypern"
     ),
     N.inFormSequence(0, "Saudi", "-", "Arabien"),
     N.form("Polen").noPos(".*PLU.*") // Polen is a land, Die Polen is a nation
  );

  /**
   * Matches "z. B." by its four tokens. `findArticlePos` checks it against the node before a
   * country, so that an article then goes directly before the noun.
   */
  static final NodePattern zBEnd = N.inFormSequence(3, "z", "\\.", "B", "\\.");

  /**
   * Asks the tree's synthesizer to inflect lemma "der" from the nominative singular masculine tag
   * into the target case, number and gender, and returns the first form. For example, DAT, SIN and
   * FEM give "der". It returns null when nothing is synthesized, and both callers then give up on
   * building correctors.
   */
  static String getDefArticleForm(Node defSub, Case targetCase, AgreementSet.Number targetNumber, AgreementSet.Gender targetGender) {
    List<String> synthesized = defSub.tree().treeSupport().synthesize("der", "der", "ART:DEF:NOM:SIN:MAS", "ART:DEF:" + targetCase.name() + ":" + targetNumber + ":" + targetGender.name());
    return synthesized.isEmpty() ? null : synthesized.getFirst();
  }

  /**
   * Any one of these alternatives can produce a match. Each alternative carries its own message
   * and correctors.
   */
  private static NodePattern pattern() {
    return NodePattern.or(
      noArticleWithProfessions(),
      articleAfterCopula(),
      fusedPrepositionConfusion(),
      countriesWithOrWithoutArticle(),
      articleWithSuperlative(),
      noArticleWithAbstractNouns(),
      doubleDet()
    );
  }

  /**
   * The first branch deletes a definite article that stands before a sibling possessive pronoun on
   * the same noun, unless an `acl` clause of the noun has an object that starts with a definite
   * article. The second branch covers "kein" followed directly by an article sibling. It offers
   * two alternatives: delete the following article (neighbour 1), or delete "kein" itself.
   */
  private static NodePattern doubleDet() {
    return NodePattern.or(
      N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .withDependent(
          "de[pt]",
          N.pos("ART:DEF.*").withNextSibling(N.pos("PRO:POS.*"))
            .correct(NodeCorrector.replace("")))
        .andNot(
          N.withDependent(
            "acl",
            N.withDependent("obj", GermanTreePatterns.firstInPhraseAfterCommasOrConj.pos("ART:DEF.*")))),
      N.form("kein(e[msnr]?)?").markAs("Kein")
        .withNextSibling(
          N.pos("ART.*")
            .directlyAfter("Kein"))
        .correct(NodeCorrector.replace(NodePointer.neighbor(1), ""))
        .correct(NodeCorrector.replace("")))
      .message("Überflüssiger Artikel?");
  }

  /**
   * Picks the node before which an article should be inserted for a country noun. Dependents are
   * scanned in order, and the scan stops at the first dependent after the noun. A preceding
   * adjective or adverb modifier is returned, so "schönes Deutschland" gets the article before
   * "schönes". For a `case` dependent, the node after the preposition is returned, so "in Ukraine"
   * gets the article before "Ukraine". If there is neither, or if "z. B." directly precedes the
   * noun, the noun itself is returned.
   */
  @NotNull
  private static Node findArticlePos(Node noun) {
    if (zBEnd.matches(noun.prevNode())) {
      return noun;
    }
    for (Node dep : noun.allDependents()) {
      if (dep.isAfter(noun)) break;

      if (dep.headRelation().matches("a(dv)?mod")) return dep;
      if (dep.headRelation().equals("case")) return dep.neighbor(1);
    }
    return noun;
  }

  private static NodePattern countriesWithOrWithoutArticle() {
    // A country that is the root and has no copula is taken to be nominative only.
    NodePattern looksLikeNom = ROOT.noDependents("cop");

    // After "nach" only the accusative is offered, because the "NachPrepChangeToIn" corrector
    // turns "nach" into directional "in", which governs the accusative.
    NodePattern looksLikeAcc = N.withDependent("case", N.form("nach")).withHead(PrepositionIssues.goToHead);

    // Builds one corrector per possible case and combines them as alternatives. Each alternative
    // inserts the article (or fuses "in" into "im"), reinflects the noun where needed, and
    // inflects every adjective to the definite declension.
    NodePattern setCorrectArticlePrepositionCase = NodePattern.custom((country, match) -> {
      FeatureRestriction<Case> possibleCases = looksLikeNom.matches(country)
          ? FeatureRestriction.restricted(country, Case.NOM)
          :
          (looksLikeAcc.matches(country) ?
            FeatureRestriction.restricted(country, Case.AKK) :
            AgreementSet.calcPossibleCases(country));

      // Number and gender come from which country list the name is in, with neuter singular as the
      // fallback.
      Number number = countryPluralArticle.matches(country) ? PLU : SIN;
      Gender gender = countryFeminineArticle.matches(country) ? AgreementSet.Gender.FEM :
        countryMasculineArticle.matches(country) ? AgreementSet.Gender.MAS : AgreementSet.Gender.NEU;

      Node articleAnchor = findArticlePos(country);
      // Noun reinflection below is attempted only when the country node has a POS tag.
      boolean hasPOS = N.anyPos().matches(country);

      // Set when the country's preposition is "in", which makes the fused "im" possible.
      Node inPrep = match.findMarkedNode("InPrep");
      List<NodeCorrector> correctors = new ArrayList<>();

      for (Case targetCase : possibleCases.allowed()) {
        String article = getDefArticleForm(country, targetCase, number, gender);
        // If any case has no synthesizable article, the match is returned as it is, and the
        // correctors built for earlier cases are discarded.
        if (article == null) {
          return match;
        }

        // "in" with dative "dem" becomes the fused "im". For example, "in Irak" becomes "im Irak"
        // rather than "in dem Irak". Otherwise the article plus a space is inserted before the
        // anchor.
        NodeCorrector corrector =
          (inPrep != null && article.equals("dem"))
            ? NodeCorrector.replace(inPrep, "im")
            : NodeCorrector.insertBefore(articleAnchor, article + " ");

        // Plural names are reinflected to the target case in the plural while keeping the third
        // tag group, for example dative "Niederlanden".
        if (hasPOS && number == PLU) {
          corrector = corrector.join(
            inflect(country, "SUB:(.*):(SIN|PLU):(.*)", "SUB:" + targetCase.name() + ":PLU:$3"));
        }

        // The genitive article "des" needs the noun itself in the genitive singular.
        if (hasPOS && article.equals("des")) {
          corrector = corrector.join(
            inflect(country, "SUB:(.*):(SIN|PLU):(.*)", "SUB:GEN:SIN:$3"));
        }

        for (Node adj : country.findDependents("amod")) {
          AgreementSet.InflectedForm form = new AgreementSet.InflectedForm(
            gender, number, targetCase, DEF, P3);
          corrector = corrector.join(form.inflect(adj, null));
        }
        correctors.add(corrector);
      }

      // `orElseThrow` requires at least one allowed case. With an empty case set it throws instead
      // of returning a match.
      NodeCorrector resultCorrector = StreamEx.of(correctors).reduce(NodeCorrector::or).orElseThrow();
      Node inNachPrepChangeToAuf = match.findMarkedNode("InNachPrepChangeToAuf");
      Node nachPrepChangeToIn = match.findMarkedNode("NachPrepChangeToIn");

      // The preposition changes are joined onto every case alternative, so they apply whichever
      // alternative is chosen.
      if (nachPrepChangeToIn != null) {
        resultCorrector = resultCorrector.join(NodeCorrector.replace(nachPrepChangeToIn, "in"));
      }

      if (inNachPrepChangeToAuf != null) {
        resultCorrector = resultCorrector.join(NodeCorrector.replace(inNachPrepChangeToAuf, "auf"));
      }

      // The report points at the insertion anchor rather than the country itself.
      return match
        .withCorrector(resultCorrector)
        .withReportedNode(articleAnchor);

    });

    // The first alternative deletes an article, or unfuses a fused preposition, attached as `det`
    // or `case` to a name that needs no article. It applies only when that name has no adjective
    // and no `flat` dependent after it. The second alternative flags names that need an article:
    // an article-free name with an adjective before it, or a plural, feminine or masculine name.
    // Either case requires that the name has no `det`, no fused preposition, is not a preceding
    // `nmod` and has a space before it. The optional markers then steer the preposition changes
    // made by `setCorrectArticlePrepositionCase`.
    return NodePattern.or(
      NodePattern.or(
        N.pos("ART.*").correct(NodeCorrector.replace("")),
        AdjDeclination.anyFusedPreposition
          .and((prep, match) -> match.withCorrector(
                    NodeCorrector.replace(prep, GermanValences.normalizePreposition(prep))
          ))
      ).withHead(
        "det|case",

        // a country without an article
        countryNeutralNoArticle
          .markAs("Country")
          .andOr(
            N.inFormSequence(0, "Saudi", "-", "Arabien"),
            N.noDependents(
              "flat", N.afterHead()
            )
          )
          .noDependents("amod")
          .noHeadRelation("conj|appos|flat.*|compound")
          .andNot(N.form("Ungarn").withDependent("det", N.form("d(er|ie)")))
      )
        .reportEverythingTouched()
        .message("Der Name dieses Landes wird ohne Artikel verwendet, wenn es ohne Adjektiv im Text steht"),

      NodePattern.or(
        countryNeutralNoArticle
          .includeIntoReport()
          .withDependent(
            "amod", N.beforeHead().noPos("ADV.*").includeIntoReport().markAs("Adj")
          )
          .noDependents(
            "case", N.after("Adj")
          )
        .message("Der Name dieses Landes wird mit Artikel verwendet, wenn es mit Adjektiv im Text steht"),

        NodePattern.or(
          countryPluralArticle,
          countryFeminineArticle.noDependents(".*", N.afterHead()),
          countryMasculineArticle.noDependents(".*", N.afterHead())
        ).andNot(GermanTreePatterns.headInQuotes)
          .reportEverythingTouched()
          .message("Der Name dieses Landes wird normalerweise mit Artikel verwendet")
      )
      .noDependents(
        "det"
      )
        .andNot(
          N.withDependent("case", AdjDeclination.anyFusedPreposition)
        )
        .andOr(
          N.withHead("conj", N.withDependent("case")),  // die Ukraine und der Irak liegen
          N.noHeadRelation("conj|appos|flat.*|compound")
        )
      .andNot(N.withHeadRelation("nmod").beforeHead()) // Grenze Mexikos
        .andNot(N.noSpaceBefore())
        .andOptionally(
          N.withDependent("case", N.form("in").markAs("InPrep")))  // Wir fahren in die Ukraine
        .andOptionally(PrepositionIssues.needAufWithIslandCountry)
        .andOptionally(N.noForm(islandCountries)
          .withDependent("case", N.form("nach").markAs("NachPrepChangeToIn"))
        )
      .and(setCorrectArticlePrepositionCase)
    );
  }

  private static NodePattern fusedPrepositionConfusion() {
    // Matches a head that already has a determiner whose lowercase form is tagged as an article.
    NodePattern withArticle = N.withDependent("det", lowercasedHasPos("ART.*"));

    // Matches nodes labelled as geopolitical entities.
    NodePattern geo = N.label("GEO_POLITICAL_ENTITY");

    // Known one-word article-taking countries, or any name with a modifier, apposition or flat
    // part. These keep an article when a fused preposition is split.
    NodePattern countryOneWordOrWithDependent = NodePattern.or(
      oneWordCountryFem, oneWordCountryMas, oneWordCountryPlu,
      N.withDependent("[an]mod|appos|flat")
    );

    // Five alternatives share the verb-form exclusion at the end. (1) A fused preposition directly
    // before an article or pronoun of the same noun is unfused. For "eine/einem/einer" it can also
    // be corrected to "einen", as in "zum einen", and unfusing is skipped for "zum einem" before
    // "zum anderen". (2) "in", "zu", "an" and "bei" before nouns that usually take the fused form
    // become "im", "zur", "am" and "beim". (3) "bei m" is joined into "beim". (4) "im Anbetracht"
    // becomes "in". (5) A fused preposition before a feminine singular noun is resolved by the
    // lambda.
    return NodePattern.or(
      AdjDeclination.anyFusedPreposition.withHeadRelation("case").includeIntoReport()
        .directlyBefore(
          NodePattern.or(
            NodePattern.or(
              N.pos("ART:DEF.*"),
              NodePattern.or(
                // "eine" may indicate "einem", but it is sometimes correct for feminine nouns
                N.form("eine[mr]"),
                N.form("eine").andNot(N.directlyAfter(N.form(".*s"))))
                .andOptionally(NodePattern.or(
                  N.form("einem").withHead("det", N.pos(".*(MAS|NEU).*")),
                  N.form("einer").withHead("det", N.pos(".*FEM.*")),
                  NodePattern.not(N.withHeadRelation("det"))
                ).correct(NodeCorrector.replace("einen")))
            ).message("Unerwartete verschmolzene Präposition vor einem Artikel"),

            N.pos("PRO:POS:.*")
              .message("Unerwartete verschmolzene Präposition vor einem Possessivpronomen"),
            N.pos("PRO:DEM:.*")
              .message("Unerwartete verschmolzene Präposition vor einem Demonstrativpronomen"),
            N.pos("PRO:PER:.*").withHeadRelation("obl")
              .message("Unerwartete verschmolzene Präposition vor einem Personalpronomen")
          ).markAs("NextNode")
          .includeIntoReport()
        )
        .withHead(
          NodePattern.or(
            N.alreadyMarkedAs("NextNode"),
            N.withDependent("det.*", N.alreadyMarkedAs("NextNode"))
          )
        ).andOptionally(
          NodePattern.not(
              N.inFormSequence(0, "zum", "einem").before(Capitalization.zumAnderen)
          )
          .and(
            (prep, match) -> match.withCorrector(
              NodeCorrector.replace(prep, GermanValences.normalizePreposition(prep)))
          )
        ),

      NodePattern.or(
          N.form("in")
            .directlyBefore(
              NodePattern.or(
                N.form("Begriffe?|Einsatz|Haus|Garten|Park|Preis")
                  .andOr(
                    N.withDependent("cop"),
                    N.withHead("obl", N.lemma("sein"))
                  ),
                N.form("Nullkommani(chts|x)|Nu|Gegenteil"),
                N.form("Vergleich|Laufe|Sinne|Falle|Rahmen")
                  .withDependent(
                    "nmod",
                    N.afterHead()
                  ),
                GermanDateChecker.INSTANCE.longOrShortMonthName.noLabel(".*"),
                N.form("Auge").withHead("obl", N.lemma("behalten"))
                )
              .markAs("Word")
            )
            .correct(NodeCorrector.replace("im")),
          N.form("zu")
            .withHead(
              NodePattern.or(
                N.form("genüge")
                  .withHead(N.pos("VER.*")),
                N.form("neige")
                  .withHead(N.lemma("leeren|gehen")),
                N.form("verfügung")
                  .withHead(N.lemma("stellen|stehen|haben")),
                N.form("vernunft")
                  .withHead(N.lemma("gelangen|kommen|bringen")),
                N.form("schule|arbeit")
                  .withHead(N.lemma("gehen")),
                N.form("wehr")
                  .withHead("obl", N.lemma("setzen"))  // zur Wehr setzen
              )
                .noDependents("det.*")
                .markAs("Word")
            )
            .correct(NodeCorrector.replace("zur")),
          N.form("an")
            .beforeHead()
            .withHead("case",
              SemanticRules.dayOfWeek.onlyPos(".*SIN.*").noDependents("det.*").markAs("Word"))
            .correct(NodeCorrector.replace("am")),
          N.form("bei")
            .directlyBefore(
              N.pos("SUB:DAT:SIN:NEU:INF")
                .noPos("SUB.*PLU.*")
                .noDependents(N.afterHead())
                .markAs("Word")
            )
            .correct(NodeCorrector.replace("beim"))
      )
        .message("Das Wort „$Word“ wird normalerweise mit einem bestimmten Artikel verwendet"),

      N.form("bei")
        .directlyBefore(N.form("m"))
        .correct(
          NodeCorrector.replaceNodes(
            NodePointer.anchor(),
            NodePointer.neighbor(1),
            "beim"
          )
        )
        .message(
          "Das Wort „beim“ wird zusammengeschrieben"
        ),

      N.form("im")
        .withHead("case",
          N.form("anbetracht").message("Das Wort „$_“ wird normalerweise mit einem unbestimmten Artikel verwendet"))
        .correct(NodeCorrector.replace("in")),

      NodePattern.or(
        AdjDeclination.datFusedPreposition.markAs("Dat"),
        AdjDeclination.accFusedPreposition
      ).noForm("zur")
        .withHead(
          "case",
          N.onlyPos(".*SIN:FEM.*")
            .markAs("Head")
            .noDependents("appos|flat")
            .noDependents("conj", N.withDependent("appos|flat"))
            .noForm("Mitte|TeamCity")
            .andNot(
              N.noSpaceAfter().directlyBefore(
                NodePattern.or(
                  colon.directlyBefore(withNumberLikeForm),
                  /* "bis zum Ende 2022-01" */
                  HYPHEN_LIKE_NODE)
              ))
            .andNot(N.withHeadRelation("amod").pos(".*SUP.*"))
            .andNot(
              N.form("Uhr")
                .withDependent("nummod",
                  N.form("([01]\\d|2[0123])(\\.|[:.,-]([012345][05]|59))")
                )
            )
        )
        .and((node, match) -> {
          // "Head" is the feminine singular noun that the fused preposition attaches to.
          Node head = match.getMarkedNode("Head");
          // The replacement preposition comes from `GermanValences.normalizePreposition`.
          String replacement = GermanValences.normalizePreposition(node);
          NodeCorrector toPlainPreposition = NodeCorrector.replace(node, replacement);
          // A dative fused preposition is rewritten with feminine dative "der", and an accusative
          // one with feminine accusative "die".
          NodeCorrector toPrepWithArticle =
            NodeCorrector.replace(node, replacement + (match.findMarkedNode("Dat") != null ? " der" : " die"));

          // If the noun already has an article, keeping the fused form would double it, so only
          // the plain preposition is offered.
          if (withArticle.matches(head)) {
            return match.withCorrector(toPlainPreposition);
          } else if (geo.matches(head)) {
            if (countryOneWordOrWithDependent.matches(head)) {
              return match.withCorrector(toPrepWithArticle);
            } else {
              return match.withCorrector(toPlainPreposition);
            }
          } else {
            // The user might know something the language checker doesn't: the article may be needed there
            return match.withCorrector(toPlainPreposition).withCorrector(toPrepWithArticle);
          }
        })
        .message("Unerwartete verschmolzene Präposition vor einem Femininum")
    ).withHead(
      NodePattern.not(
        lowercasedHasPos(
          "VER:1:SIN:KJ1:NON:NEB"
        )
      )
    );
  }

  /**
   * Flags an indefinite article on a nominative singular job noun that has no clause or modifier.
   * The context must be a copula ("Der Mann ist Arzt"), "als" under "arbeiten", or a head lemma
   * "werden". A subject "das" or "es" excludes the match, since "Das ist ein Arzt" is fine. The
   * corrector deletes the article.
   */
  static NodePattern noArticleWithProfessions() {
    return N.pos("SUB:NOM:SIN:.*").and(SemanticRules.job)
      .includeIntoReport()
      .noDependents(
        "acl|[an]mod"
      )
      .withDependent(
        "det",
        N.pos("ART:IND.*")
          .includeIntoReport()
          .correct(NodeCorrector.replace(""))
      )
      .noDependents("nsubj|expl", N.form("das|es"))
      .andOr(
        N.withDependent("cop"), // Der Mann ist Arzt
        N.withDependent("case", N.form("als"))  // Ich arbeite als Arzt
          .withHead("obl", N.lemma("arbeiten")),
        N.withHead(N.lemma("werden"))  // Sie wurde Krankenschwester
      )
      .message(NO_ARTICLE_WITH_PROFESSIONS_MESSAGE);
  }

  /**
   * Flags a missing indefinite article in sentences like "das ist interessante Stadt". This needs
   * a nominative singular noun with a non-superlative, non-ordinal nominative adjective, a
   * singular "sein" copula, a subject "das" or "es", and no determiner.
   */
  static NodePattern articleAfterCopula() {
    /*
     * Set expressions that are used without an article
     */
    NodePattern setExpression = NodePattern.or(
      N.inFormSequence(1, "kalter", "Kaffee"),
      N.inFormSequence(1, "höchste", "Zeit"),
      N.inFormSequence(1, "tiefe", "Nacht")
    );

    // The `noForm` regex on the adjective excludes ordinals such as "erste", "zweite" or
    // "zwölfte".
    return N.pos("SUB:NOM:SIN.*")
      .withDependent(
        "amod",
        N.pos("ADJ:NOM:SIN.*").noPos(".*:SUP:.*")
          .noForm("((aller)?ers|zwei|drit|vier|f(ü|ue)nf|sechs|sieben|ach|neun|zehn|elf|zw(ö|oe)lf)t.*")
          .markAs("NPadj")
      )
      .withDependent("cop", N.pos("VER:.*SIN.*").lemma("sein").markAs("Cop"))
      .withDependent(
        "nsubj|expl", N.form("das|es")
      )
      .noDependents("csubj|compound|flat|appos|det.*")
      .noDependents(
        "acl",
        N.beforeHead()
      )
      .noDependents(
        "nmod",
        NodePattern.or(
          N.form("kein.*").beforeHead(),
          N.before("NPadj").after("Cop")
        )
      )
      .noDependents("case", N.beforeHead())
      .noDependents(
        "acl", N.withPhraseStart(
          skipForward(PUNCT, N.lemma("der"))
        )
      )
      .noForm(".*[hk]eit")
      .andNot(SemanticRules.job) // it's a role, not quality
      .andNot(setExpression)
      .includeIntoReport()
      .message(ARTICLE_AFTER_COPULA_MESSAGE)
      .and((noun, match) -> {
            // The article goes before the start of the adjective's phrase, so words leading that
            // phrase stay after the article.
            Node npStart = match.getMarkedNode("NPadj").phraseStart();
            // Feminine nouns get "eine" and all others "ein", which fits both masculine and neuter
            // nominative.
            String article = noun.hasPos(".*FEM.*") ? "eine" : "ein";
            // Both the phrase start and the noun are reported, so the marked span covers the
            // inserted position and the noun.
            return match.withCorrector(NodeCorrector.insertBefore(npStart, article + " "))
              .withReportedNodes(npStart, noun);
          }
      );
  }

  /**
   * Works on the node that has the superlative marked as "Sup". It returns null, meaning no match,
   * when no agreement set can be built. Gender is checked in the order masculine, feminine,
   * neuter. Number comes from the agreement set if restricted, otherwise "das" gives singular,
   * otherwise the POS decides. For each possible case it inserts the definite article before the
   * superlative and joins any agreement changes imposed by the agreement set.
   */
  private static NodePattern addArticleAndFixAgreement() {
    return NodePattern.custom((node, match) -> {
      Node anchor = match.getMarkedNode("Sup");

      AgreementSet headSet = AgreementSet.create(node);
      if (headSet == null) {
        return null;
      }

      String message = "Mit „" + anchor.form() + "“ muss der bestimmte Artikel verwendet werden";
      Gender gender = node.hasPos(".*MAS.*") ? MAS : node.hasPos(".*FEM.*") ? FEM : NEU;

      Number number = headSet.numberRestriction != null ?
        headSet.numberRestriction : /* "das Wichtigste" */ (node.lowForm().equals("das") ? SIN :
          node.hasPos(".*PLU.*") ? PLU : SIN);

      List<NodeCorrector> correctors = new ArrayList<>();
      for (Case targetCase : headSet.possibleCases.allowed()) {
        String article = getDefArticleForm(node, targetCase, number, gender);
        // If any case has no article form, the match keeps only its message, and correctors from
        // earlier cases are dropped.
        if (article == null) return match.withMessage(message);

        var defAgreementForm = new AgreementSet.InflectedForm(
          gender, number, targetCase, DEF, P3);
        NodeCorrector resultCorrector = NodeCorrector.insertBefore(anchor, article + " ");

        // Applies the definite, third-person form to the whole agreement set so that other members
        // follow the new article.
        NodeCorrector fixAgreementInSet =
          NodeCorrector.joinAll(headSet.imposeFeatures(defAgreementForm, true).values());

        // With a copula and a singular subject, a superlative not ending in "e" is cut after its
        // last "ste", e.g. "schnellsten" becomes "schnellste".
        if (number == SIN && anchor.hasDependent("cop") && !anchor.form().endsWith("e")) {
          resultCorrector = resultCorrector.join(NodeCorrector.regexReplace(anchor, "(.*ste)(.*)", "$1"));
        }

        // `joinAll` may give null when there is nothing to change, and that case is skipped.
        if (fixAgreementInSet != null) {
          resultCorrector = resultCorrector.join(fixAgreementInSet);
        }

        correctors.add(resultCorrector);
      }

      return match
          .withCorrectors(correctors)
          .withMessage(message);
    });
  }

  /**
   * The first branch handles "meist…" or "wenigst…" modifying a noun that has no determiner, no
   * copula and no fused preposition. The second handles a superlative predicate with a copula and
   * a noun subject, excluding "am besten" and superlatives already after a definite article. In
   * both branches the article is inserted before the "Sup" node.
   */
  private static NodePattern articleWithSuperlative() {
    return NodePattern.or(
      NodePattern.or(
        N.lemma("meist"),
        N.form("wenigst(e[nrms]?)?"))
          .noDependents()
          .markAs("Sup")
          .withHead(
            "amod",
            N.pos("SUB.*")
              .noDependents("det(:poss)?|cop")
              .noDependents("case", anyFusedPreposition)
              .and(addArticleAndFixAgreement())
          ),

      N.pos(".*SUP.*").markAs("Sup")
        .withDependent("cop")
        .noDependents("case|advmod", N.form("am").directlyBeforeHead())  // Es ist am besten zu vermeiden
        .noDependents("det(:poss)?")
        .andNot(N.directlyAfter(N.pos("ART:DEF.*"))) // der erste Weg
        .withDependent(
          "nsubj",
          addArticleAndFixAgreement()
        )
    );
  }

  /**
   * Loaded from the resource once, when the class is initialised. Nouns are matched by lemma.
   */
  static final WordSet abstractNouns = WordSet.loadResource("de/abstract_nouns.txt");

  /**
   * Deletes an indefinite article directly before an abstract noun when the noun follows "gegen"
   * or is an object of "haben", "bekommen" or "leiden". The rule stays quiet when a comma follows
   * the noun and the noun has a clause dependent.
   */
  private static NodePattern noArticleWithAbstractNouns() {
    return abstractNouns.lemmaPattern
      .withDependent(
        "det",
        N.pos("ART:IND.*")
          .directlyBeforeHead()
          .correct(NodeCorrector.replace(""))
      )
      .andOr(
        N.withDependent("case", N.form("gegen")),
        N.withHead("ob[jl]", N.lemma("haben|bekommen|leiden"))
      ).andNot(
        N.directlyBefore(comma)
        .withDependent("acl|ccomp")
      )
      .message("Bei abstrakten oder nicht zählbaren Substantiven wird kein unbestimmter Artikel verwendet");
  }

  /**
   * Registers the rule under its identifier with title, explanation and a reference. `pattern()`
   * is passed as a method reference, and each example pairs an incorrect sentence with its
   * correction.
   */
  static PatternRule rule() {
    return new PatternRule(
      "Grammar.ARTICLE_ISSUES",
      "Falsche Verwendung oder Weglassen eines Artikels",
      "Der bestimmte Artikel „der, die, das“ kennzeichnet eine bestimmte Person oder " +
        "Sache, der unbestimmte Artikel „ein, eine“ eine unbestimmte, während der " +
        "Nullartikel für generelle Aussagen oder für Massen- und Pluralbegriffe verwendet wird.",
      "https://deutschegrammatik20.de/das-substantiv-nomen/artikel-gebrauch/",
      Articles::pattern,
      new Example("Sie ist <b>eine Ärztin</b>.", "Sie ist <b>Ärztin</b>."),
      new Example("Ich denke, das ist <b>interessante Stadt</b>.", "Ich denke, das ist <b>eine interessante Stadt</b>.")
    );
  }
}
