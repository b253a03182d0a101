/*
 * Finds German article errors in a dependency tree and proposes corrections. pattern() joins six
 * sub-patterns with or, and rule() wraps them in a single PatternRule with its examples. Most
 * sub-patterns fix text through NodeCorrector replacements directly on matched nodes. The country
 * and superlative checks instead run custom lambdas: they read nodes marked earlier in the same
 * pattern chain, ask getDefArticleForm for a definite article in each possible case, and join the
 * insertion with inflection fixes. A marker must therefore be set before the custom step that
 * reads it, or its lookup finds nothing.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.de.AgreementSet.Number;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.de.AdjDeclination.DEF;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.AgreementSet.Gender.FEM;
import static ai.grazie.rules.de.AgreementSet.Gender.MAS;
import static ai.grazie.rules.de.AgreementSet.Gender.NEU;
import static ai.grazie.rules.de.AgreementSet.Number.PLU;
import static ai.grazie.rules.de.AgreementSet.Number.SIN;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.or;

@SuppressWarnings("SameParameterValue")
public class Article {
  /**
   * Shared by the profession pattern and the first Example in rule(), so the example's expected
   * message always equals the reported one.
   */
  static final String NO_ARTICLE_WITH_PROFESSIONS_MESSAGE = "Bei Berufsbezeichnungen wird normalerweise kein Artikel verwendet";
  /**
   * Shared by articleAfterCopula and the second Example in rule() for the same reason.
   */
  static final String ARTICLE_AFTER_COPULA_MESSAGE = "In beschreibenden Sätzen wird normalerweise ein unbestimmter Artikel verwendet";

  /**
   * Builds the definite article by letting the tree's support synthesize from lemma "der" with tag
   * "ART:DEF:NOM:SIN:MAS" toward the tag built from the arguments. For example, case DAT,
   * singular, MAS yields the target "ART:DEF:DAT:SIN:MAS" joined from case name, number and gender
   * name. The first synthesized form is returned, or null when nothing comes back; callers treat
   * null as "no article correction possible".
   */
  static String getDefArticleForm(Node head, Case anyCase, AgreementSet.Number number, AgreementSet.Gender gender) {
    List<String> synth = head.tree().treeSupport().synthesize("der", "der",
                                                              "ART:DEF:NOM:SIN:MAS", "ART:DEF:" + anyCase.name() + ":" + number + ":" + gender.name());
    return synth.isEmpty() ? null : synth.get(0);
  }

  /**
   * Combines all article checks; each alternative carries its own message and corrector.
   */
  private static NodePattern pattern() {
    return NodePattern.or(noArticleWithProfessions(), articleAfterCopula(), fusedPrepositionConfusion(), countriesWithOrWithoutArticle(),
                          articleWithSuperlative(), noArticleWithAbstractNouns());
  }

  /**
   * Picks the node before which a missing article is inserted and which is reported. The fallback
   * is the noun itself.
   */
  @NotNull
  private static Node findArticlePos(Node node) {
    // Right after the abbreviation matched by zBEnd, the article goes directly before the noun,
    // and its dependents are not inspected.
    if (zBEnd.matches(node.prevNode())) {
      return node;
    }
    // Only dependents before the noun count, because the loop stops at the first one that follows
    // it. A leading amod or advmod wins, so the article precedes the modifier. A "case" dependent
    // puts the article right after the preposition, e.g. before "Schweiz" in "in Schweiz".
    for (Node child : node.allDependents()) {
      if (child.isAfter(node)) break;
      if (child.headRelation().matches("a(dv)?mod")) {
        return child;
      }
      if (child.headRelation().equals("case")) {
        return child.neighbor(1);
      }
    }
    return node;
  }

  /**
   * Island-state names. The "nach" to "in" rewrite skips these, since they have their own "auf"
   * handling.
   */
  static final String islandCountries = "Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen";
  /**
   * Countries needing a plural article. A match here sets the number to PLU in the corrector,
   * which also pluralizes the noun.
   */
  static final NodePattern countryPluralArticle = NodePattern.or(NodePattern.N.form("Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen|Niederlanden?|VAE|USA"),
                                                             NodePattern.N.inFormSequence(2, "Vereinigten?", "Arabischen?", "Emiraten?"),
                                                             NodePattern.N.inFormSequence(1, "Vereinigten?", "Staaten"),
                                                             NodePattern.N.inFormSequence(1, "Kapverdischen", "Inseln"));
  /**
   * Countries whose article is feminine. They are checked before the masculine list, and the
   * gender defaults to NEU when neither list matches.
   */
  static final NodePattern countryFeminineArticle = NodePattern.or(NodePattern.N.form("Elfenbeinküste|Mongolei|Schweiz|Slowakei|Türkei|Ukraine|Vatikanstadt"),
                                                               NodePattern.N.inFormSequence(1, "Dominikanische|Tschechische|Zentralafrikanische", "Republik"),
                                                               NodePattern.N.inFormSequence(1, "Demokratische", "Republik", "Kongo"));
  /**
   * "kongo" counts as masculine unless it directly follows "Republik"; "Demokratische Republik
   * Kongo" belongs to the feminine list.
   */
  static final NodePattern countryMasculineArticle = NodePattern.or(
    NodePattern.N.form("Irak|Jemen|Libanon|Oman|Senegal|Sudan|Tschad|Vatikan"),
    NodePattern.N.form("kongo").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("Republik")))
  );
  /**
   * Neutral countries normally used without an article. "Polen" only matches when no plural
   * reading is tagged, so the plural noun form is not taken for the country.
   */
  static final NodePattern countryNeutralNoArticle = NodePattern.or(
    NodePattern.N.form("Afghanistan|Ägypten|Albanien|Algerien|Andorra|Angola|Äquatorialguinea|Argentinien|Armenien|Aserbaidschan|Äthiopien|Australien|Bahrain|Bangladesch|Barbados|" +
                       "Belarus|Belgien|Belize|Benin|Bhutan|Bolivien|Bosnien|Botsuana|Brasilien|Brunei|Bulgarien|Burundi|Cabo|Chile|China|Dänemark|Deutschland|Dominica|Dschibuti|Ecuador|" +
                       "England|Eritrea|Estland|Eswatini|Fidschi|Finnland|Frankreich|Gabun|Gambia|Georgien|Ghana|Grenada|Griechenland|Grönland|Großbritannien|Guatemala|Guinea|Guyana|Haiti|" +
                       "Honduras|Hongkong|Indien|Indonesien|Irland|Island|Israel|Italien|Jamaika|Japan|Jordanien|Kambodscha|Kamerun|Kanada|Kasachstan|Katar|Kenia|Kirgisistan|Kiribati|Kolumbien|" +
                       "Kroatien|Kuba|Kuwait|Laos|Lesotho|Lettland|Liberia|Libyen|Liechtenstein|Litauen|Luxemburg|Macau|Madagaskar|Malawi|Malaysia|Mali|Malta|Marokko|Mauretanien|Mauritius|" +
                       "Mexiko|Mikronesien|Moldau|Monaco|Montenegro|Mosambik|Myanmar|Namibia|Nauru|Nepal|Neuseeland|Nicaragua|Nigeria|Nordkorea|Nordmazedonien|Norwegen|Österreich|Pakistan|Palästina|" +
                       "Palau|Panama|Paraguay|Peru|Portugal|Puerto|Ruanda|Rumänien|Russland|Sambia|Samoa|Schottland|Schweden|Serbien|Sierra|Simbabwe|Singapur|Slowenien|Somalia|Spanien|Südafrika|" +
                       "Südkorea|Suriname|Syrien|Tadschikistan|Taiwan|Tansania|Thailand|Tibet|Togo|Tonga|Trinidad|Tschechien|Tunesien|Turkmenistan|Tuvalu|Uganda|Ungarn|Uruguay|Usbekistan|Vanuatu|" +
                       "Venezuela|Vietnam|Wales|Zypern"),
    NodePattern.N.inFormSequence(0, "Saudi", "-", "Arabien"),
    NodePattern.N.form("Polen").noPos(".*PLU.*")
  );
  /**
   * Matches the "z. B." token sequence that findArticlePos looks for right before a noun.
   */
  static final NodePattern zBEnd = NodePattern.N.inFormSequence(3, "z", "\\.", "B", "\\.");

  /**
   * Has two branches. The first removes an article, or unfuses a fused preposition, before a
   * neutral country without an adjective. The second inserts a definite article where a country
   * name or an adjective-modified neutral country lacks one.
   */
  private static NodePattern countriesWithOrWithoutArticle() {
    // A root noun without a copula is taken as nominative.
    NodePattern looksLikeNom = ROOT.noDependents("cop");
    // A noun with a "nach" case dependent, whose head matches PrepositionIssues.goToHead, is
    // restricted to AKK. This gives e.g. "nach Türkei" the article "die" once "nach" becomes "in".
    NodePattern looksLikeAcc = N.withDependent("case", N.form("nach")).withHead(PrepositionIssues.goToHead);
    NodePattern setCorrectArticlePrepositionCase = NodePattern.custom((node, match) -> {
      // Narrows the cases to one when the clause shape decides it; otherwise every case
      // AgreementSet allows for the node stays open and gets its own correction.
      FeatureRestriction<Case> restriction =
        looksLikeNom.matches(node) ? FeatureRestriction.restricted(node, Case.NOM)
        : looksLikeAcc.matches(node) ? FeatureRestriction.restricted(node, Case.AKK)
        : AgreementSet.calcPossibleCases(node);
      // Number and gender come only from the country lists, not from the noun's tags.
      Number number = countryPluralArticle.matches(node) ? Number.PLU : Number.SIN;
      AgreementSet.@NotNull Gender gender = countryFeminineArticle.matches(node) ? FEM : countryMasculineArticle.matches(node) ? MAS : NEU;
      Node articlePos = findArticlePos(node);
      // Noun inflection is added only when the node has some part-of-speech tag to inflect from.
      boolean hasPOS = N.anyPos().matches(node);
      // Set by the optional "in" marker further down; it is null when "in" is absent.
      Node inPrep = match.findMarkedNode("InPrep");

      List<NodeCorrector> correctors = new ArrayList<>();
      for (Case anyCase : restriction.allowed()) {
        String form = getDefArticleForm(node, anyCase, number, gender);
        // A single case with no synthesizable article abandons all corrections and returns the
        // match uncorrected.
        if (form == null) return match;

        // Instead of "in dem" the fused form is produced. For example, "in Irak" in DAT masculine
        // gives "dem", so "in" becomes "im".
        NodeCorrector corrector = inPrep != null && form.equals("dem") ? NodeCorrector.replace(inPrep, "im") : NodeCorrector.insertBefore(articlePos, form + " ");
        // Plural countries also get the noun's case changed, keeping the plural number.
        if (hasPOS && number == PLU) {
          corrector = corrector.join(NodeCorrector.inflect(node, "SUB:(.*):(SIN|PLU):(.*)", "SUB:"+anyCase.name()+":PLU:$3"));
        }
        // With genitive "des" the noun is inflected to genitive singular to match.
        if (hasPOS && form.equals("des")) {
          corrector = corrector.join(NodeCorrector.inflect(node, "SUB:(.*):(SIN|PLU):(.*)", "SUB:GEN:SIN:$3"));
        }
        // Each adjective is declined weakly (DEF) in the same gender, number and case as the
        // inserted article.
        for (Node adj : node.findDependents("amod")) {
          AgreementSet.InflectedForm requiredForm = new AgreementSet.InflectedForm(gender, number, anyCase, DEF, AgreementSet.Person.P3);
          corrector = corrector.join(requiredForm.inflect(adj, null));
        }
        // One alternative per allowed case. With NOM or AKK forced by the checks above, there is
        // just one.
        correctors.add(corrector);
      }

      // The case alternatives become one corrector with or. orElseThrow throws if the restriction
      // allowed no case at all.
      NodeCorrector resultCorrector = StreamEx.of(correctors).reduce(NodeCorrector::or).orElseThrow();
      Node inPrepMarker = match.findMarkedNode("InNachPrepChangeToAuf");
      Node nachPrepMarker = match.findMarkedNode("NachPrepChangeToIn");
      // The preposition changes are added to every case alternative. For a non-island country,
      // "nach Türkei" becomes "in die Türkei" when the synthesized form is "die".
      if (nachPrepMarker != null) {
        resultCorrector = resultCorrector.join(NodeCorrector.replace(nachPrepMarker, "in"));
      }
      if (inPrepMarker != null) {
        resultCorrector = resultCorrector.join(NodeCorrector.replace(inPrepMarker, "auf"));
      }
      // The article position is reported, so the highlight starts where the article goes.
      return match.withCorrector(resultCorrector).withReportedNode(articlePos);
    });
    // First branch: the article or fused preposition is the matched node, and its head must be a
    // no-article country with no adjective. The country must not be in a conj, appos, flat or
    // compound relation, and must not be "Ungarn" with "der" or "die".
    return NodePattern.or(
      NodePattern.or(
        N.pos("ART.*").correct(NodeCorrector.replace("")),
        anyFusedPreposition.and((prep, match) -> match.withCorrector(NodeCorrector.replace(prep, GermanValences.normalizePreposition(prep)))))
      .withHead("det|case",
                countryNeutralNoArticle.markAs("Country")
                  .andOr(NodePattern.N.inFormSequence(0, "Saudi", "-", "Arabien"),
                         N.noDependents("flat", NodePattern.N.afterHead()))
                  .noDependents("amod")
                  .noHeadRelation("conj|appos|flat.*|compound")
                  .andNot(NodePattern.N.form("Ungarn").withDependent("det", NodePattern.N.form("d(er|ie)")))
                           )
      .reportEverythingTouched().message("Der Name dieses Landes wird ohne Artikel verwendet, wenn es ohne Adjektiv im Text steht"),
      NodePattern.or(
        countryNeutralNoArticle.includeIntoReport().withDependent("amod", N.beforeHead().noPos("ADV.*").includeIntoReport().markAs("Adj"))
          .noDependents("case", N.after("Adj"))
          .message("Der Name dieses Landes wird mit Artikel verwendet, wenn es mit Adjektiv im Text steht"),
        NodePattern.or(countryPluralArticle, countryFeminineArticle.noDependents(".*", N.afterHead()), countryMasculineArticle.noDependents(".*", N.afterHead()))
          .andNot(GermanTreePatterns.headInQuotes).reportEverythingTouched()
          .message("Der Name dieses Landes wird normalerweise mit Artikel verwendet")
      ).noDependents("det").andNot(N.withDependent("case", anyFusedPreposition))
        .noHeadRelation("conj|appos|flat.*|compound")
        .andNot(N.withHeadRelation("nmod").beforeHead())
        .andNot(N.noSpaceBefore())
        .andOptionally(N.withDependent("case", N.form("in").markAs("InPrep")))
        .andOptionally(PrepositionIssues.needAufWithIslandCountry)
        .andOptionally(N.noForm(islandCountries).withDependent("case", N.form("nach").markAs("NachPrepChangeToIn")))
        .and(setCorrectArticlePrepositionCase));
  }

  /**
   * Four alternatives: unfusing a preposition before a determiner or pronoun, fusing a bare
   * preposition before fixed phrases, joining "bei m" into "beim", and turning "im anbetracht"
   * into "in anbetracht".
   */
  private static NodePattern fusedPrepositionConfusion() {
    return NodePattern.or(
      anyFusedPreposition.withHeadRelation("case").includeIntoReport()
        .directlyBefore(or(
          or(N.pos("ART:DEF.*"), or(N.form("eine[mr]"), N.form("eine").andNot(N.directlyAfter(N.form(".*s")))).andOptionally(
            or(
              N.form("einem").withHead("det", N.pos(".*(MAS|NEU).*")),
              N.form("einer").withHead("det", N.pos(".*FEM.*")),
              NodePattern.not(N.withHeadRelation("det")))
              .correct(NodeCorrector.replace("einen"))))
            .message("Unerwartete verschmolzene Präposition vor einem Artikel"),
          N.pos("PRO:POS:.*").message("Unerwartete verschmolzene Präposition vor einem Possessivpronomen"),
          N.pos("PRO:DEM:.*").message("Unerwartete verschmolzene Präposition vor einem Demonstrativpronomen"),
          N.pos("PRO:PER:.*").withHeadRelation("obl").message("Unerwartete verschmolzene Präposition vor einem Personalpronomen")
        ).markAs("NextNode").includeIntoReport()
        )
      .withHead(or(NodePattern.N.alreadyMarkedAs("NextNode"), NodePattern.N.withDependent("det.*", NodePattern.N.alreadyMarkedAs("NextNode"))))
      .and((prep, match) -> match.withCorrector(NodeCorrector.replace(prep, GermanValences.normalizePreposition(prep)))),
      or(
        N.form("in").directlyBefore(
          or(
            N.form("Begriffe?|Einsatz|Haus|Garten|Park|Preis").andOr(N.withDependent("cop"), N.withHead("obl", N.lemma("sein"))),
            N.form("Nullkommani(chts|x)|Nu|Gegenteil"),
            N.form("Vergleich|Laufe|Sinne|Falle|Rahmen").withDependent("nmod", N.afterHead()),
            GermanDateChecker.INSTANCE.longOrShortMonthName.noLabel(".*"),
            N.form("Auge").withHead("obl", N.lemma("behalten"))
          ).markAs("Word")).correct(NodeCorrector.replace("im")),
        N.form("zu").withHead(or(
          N.form("genüge").withHead(N.pos("VER.*")),
          N.form("neige").withHead(N.lemma("leeren|gehen")),
          N.form("verfügung").withHead(N.lemma("stellen|stehen|haben")),
          N.form("vernunft").withHead(N.lemma("gelangen|kommen|bringen")),
          N.form("schule|arbeit").withHead(N.lemma("gehen")),
          N.form("wehr").withHead("obl", N.lemma("setzen"))
        ).noDependents("det.*").markAs("Word")).correct(NodeCorrector.replace("zur")),
        N.form("an").beforeHead().withHead("case", SemanticRules.dayOfWeek.onlyPos(".*SIN.*").noDependents("det.*").markAs("Word")).correct(NodeCorrector.replace("am")),
        N.form("bei").directlyBefore(
          N.pos("SUB:DAT:SIN:NEU:INF").noPos("SUB.*PLU.*").noDependents(N.afterHead()).markAs("Word")).correct(NodeCorrector.replace("beim"))
      ).message("„$Word“ wird normalerweise mit einem bestimmten Artikel verwendet"),
      N.form("bei").directlyBefore(N.form("m")).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "beim")).message("„Beim“ wird zusammengeschrieben"),
      N.form("im").withHead("case", N.form("anbetracht").message("„$_“ wird normalerweise mit einem unbestimmten Artikel verwendet")).correct(NodeCorrector.replace("in")) // "anbetracht einer Krise" is fine
    );
  }

  /**
   * Removes the indefinite article from a singular nominative profession noun with no acl, amod or
   * nmod. This applies after a copula, with "als" under "arbeiten", or under "werden": "Sie ist
   * eine Ärztin" becomes "Sie ist Ärztin". The subject must not be "das" or "es".
   */
  static NodePattern noArticleWithProfessions() {
    return N.pos("SUB:NOM:SIN:.*").
      and(SemanticRules.job).includeIntoReport().noDependents("acl|[an]mod")
             .withDependent("det", N.pos("ART:IND.*").includeIntoReport().correct(NodeCorrector.replace(""))).noDependents("nsubj|expl", N.form("das|es")) // keinesfalls im expletiv
             .andOr(N.withDependent("cop"), // als Verb "arbeiten", "werden": als ein Bergmann arbeiten
               N.withDependent("case", N.form("als")).withHead("obl", N.lemma("arbeiten")),
               N.withHead(N.lemma("werden")))
             .message(NO_ARTICLE_WITH_PROFESSIONS_MESSAGE);
  }

  /**
   * Inserts "ein" or "eine" before a predicate noun phrase "das/es ist + adjective + noun" that
   * has no determiner. Superlatives, ordinal-like adjectives, nouns ending in "heit" or "keit",
   * jobs and the listed set expressions are excluded, as is an nmod with "kein" before the head or
   * between the copula and the adjective.
   */
  static NodePattern articleAfterCopula() {
    NodePattern setExpression = or(
      N.inFormSequence(1, "kalter", "Kaffee"),
      N.inFormSequence(1, "höchste", "Zeit"),
      N.inFormSequence(1, "tiefe", "Nacht"));
    return
      N.pos("SUB:NOM:SIN.*")
               .withDependent("amod", N.pos("ADJ:NOM:SIN.*").noPos(".*:SUP:.*")
                                           .noForm("((aller)?ers|zwei|drit|vier|f(ü|ue)nf|sechs|sieben|ach|neun|zehn|elf|zw(ö|oe)lf)t.*").markAs("NPadj"))
             .withDependent("cop", N.pos("VER:.*SIN.*").lemma("sein").markAs("Cop"))
             .withDependent("nsubj|expl", N.form("das|es")).
    noDependents("csubj|compound|flat|appos|det.*").
      noDependents("nmod", or(N.form("kein.*").beforeHead(), N.before("NPadj").after("Cop"))).
    noDependents("case", N.beforeHead()).noDependents("acl", N.withPhraseStart(CommonPatterns.skipForward(PUNCT, N.lemma("der"))))
             .noForm(".*[hk]eit").andNot(SemanticRules.job).andNot(setExpression)
             .includeIntoReport().message(ARTICLE_AFTER_COPULA_MESSAGE).and((noun, match) -> {
        // Inserting at the adjective's phrase start keeps the article before anything that begins
        // that phrase. For example, "das ist interessante Stadt" gets "eine" before
        // "interessante".
        Node npStart = match.getMarkedNode("NPadj").phraseStart();
        // Only nominative singular is matched, so the feminine noun takes "eine" and any other
        // gender takes "ein".
        String indefArticle = noun.hasPos(".*FEM.*") ? "eine" : "ein";
        return match.withCorrector(NodeCorrector.insertBefore(npStart, indefArticle+ " ")).withReportedNodes(npStart, noun);
      });
  }

  /**
   * @see #articleWithSuperlative()
   */
  private static NodePattern addArticleAndFixAgreement() {
    // The custom node is the noun that governs the agreement, or the subject of a superlative
    // predicate; a null AgreementSet means no match. For each possible case it inserts the
    // definite article before the superlative and imposes definite declension on the agreement
    // set.
    return NodePattern.custom((head, match) -> {
      Node supNode = match.getMarkedNode("Sup");
      AgreementSet headNounSet = AgreementSet.create(head);
      if (headNounSet == null) return null;

      String message = "Mit „" + supNode.form() + "“ muss der bestimmte Artikel verwendet werden";
      AgreementSet.@NotNull Gender mainGender = head.hasPos(".*MAS.*") ? MAS : head.hasPos(".*FEM.*") ? FEM : NEU;
      // The number comes from the set's restriction if there is one. Otherwise the subject "das"
      // forces singular, and a PLU tag gives plural. For example, in "das ist wichtigsten" the
      // subject "das" gives SIN, so a singular article is chosen.
      Number number = headNounSet.numberRestriction != null ? headNounSet.numberRestriction : head.lowForm().equals("das") ? SIN : head.hasPos(".*PLU.*") ? PLU : SIN;

      List<NodeCorrector> correctors = new ArrayList<>();
      for (Case anyCase : headNounSet.possibleCases.allowed()) {
        String article = getDefArticleForm(head, anyCase, number, mainGender);
        // A missing article form still reports the error, just with no correction.
        if (article == null) return match.withMessage(message);

        AgreementSet.InflectedForm defAgreementForm = new AgreementSet.InflectedForm(mainGender, number, anyCase, DEF, AgreementSet.Person.P3);

        NodeCorrector resultCorrector = NodeCorrector.insertBefore(supNode, article + " ");
        // The imposed features may yield no corrector. It is joined below only when it is present.
        NodeCorrector fixAgreementInSet = NodeCorrector.joinAll(headNounSet.imposeFeatures(defAgreementForm, true).values());
        // In a singular copula clause a superlative not ending in "e" is cut after its last "ste" (greedy),
        // e.g. "wichtigsten" becomes "wichtigste" once the article is inserted.
        if (number == SIN && supNode.hasDependent("cop") && !supNode.form().endsWith("e")) {
          resultCorrector = resultCorrector.join(NodeCorrector.regexReplace(supNode, "(.*ste)(.*)", "$1"));
        }
        if (fixAgreementInSet != null) {
          resultCorrector = resultCorrector.join(fixAgreementInSet);
        }
        correctors.add(resultCorrector);
      }
      return match.withCorrectors(correctors).withMessage(message);
    });
  }

  /**
   * The first alternative covers "meist" or "wenigst..." used bare as amod of a noun with no
   * determiner, copula or fused preposition. The second covers a predicate superlative with a
   * copula that lacks "am" right before it, has no determiner, and does not directly follow a
   * definite article. Its article agrees with the nsubj.
   */
  private static NodePattern articleWithSuperlative() {
    return or(
      // meiste Leute
      or(N.lemma("meist"), N.form("wenigst(e[nrms]?)?")).noDependents().markAs("Sup").withHead("amod",
                                                                                                N.pos("SUB.*").noDependents("det(:poss)?|cop").noDependents("case", anyFusedPreposition)
                                                                                                  .and(addArticleAndFixAgreement())
      ),
      N.pos(".*SUP.*").markAs("Sup").withDependent("cop")
                   .noDependents("case|advmod", N.form("am").directlyBeforeHead()).noDependents("det(:poss)?")
                   .andNot(N.directlyAfter(N.pos("ART:DEF.*")))
                   .withDependent("nsubj", addArticleAndFixAgreement())
                  );
  }
  
  /**
   * Loaded once when the class is initialized. Its lemma pattern matches the listed abstract
   * nouns.
   */
  static final WordSet abstractNouns = WordSet.loadResource("de/abstract_nouns.txt");

  /**
   * Removes an indefinite article directly before an abstract noun after "gegen", or as object or
   * oblique of "haben", "bekommen" or "leiden". A noun directly before a comma that has an acl or
   * ccomp dependent is skipped.
   */
  private static NodePattern noArticleWithAbstractNouns() {
    return abstractNouns.lemmaPattern.withDependent("det", N.pos("ART:IND.*").directlyBeforeHead().correct(NodeCorrector.replace("")))
      .andOr(N.withDependent("case", N.form("gegen")),
             N.withHead("ob[jl]", N.lemma("haben|bekommen|leiden")))
      .andNot(N.directlyBefore(CommonPatterns.comma).withDependent("acl|ccomp")).
        message("Bei abstrakten oder nicht zählbaren Substantiven wird kein unbestimmter Artikel verwendet");
  }

  /**
   * Bundles the rule id, title, explanation, the combined pattern and two examples whose messages
   * reuse the shared constants.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.ARTICLE_ISSUES",
                                         "Falsche Verwendung oder Weglassen eines Artikels",
                           "Der bestimmte Artikel „der, die, das“ kennzeichnet eine bestimmte Person oder Sache, " +
                           "der unbestimmte Artikel „ein, eine“ eine unbestimmte, während der Nullartikel für generelle Aussagen oder für Massen- und Pluralbegriffe verwendet wird.",
                           "https://deutschegrammatik20.de/das-substantiv-nomen/artikel-gebrauch/", pattern(),
                           new Example("Sie ist <b>eine Ärztin</b>.", NO_ARTICLE_WITH_PROFESSIONS_MESSAGE, "Sie ist <b>Ärztin</b>."),
                           new Example("Ich denke, das ist <b>interessante Stadt</b>.", ARTICLE_AFTER_COPULA_MESSAGE, "Ich denke, das ist <b>eine interessante Stadt</b>."));
  }

}
