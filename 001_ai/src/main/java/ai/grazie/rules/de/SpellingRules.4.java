package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

class SpellingRules {

  private static NodePattern fixMisshapedAdj() {
    // mistakes like "Ein faules Ei" ˜ "Ein fauler Fisch."
    // a standalone unknown word that the spellchecker accepts once "en" is appended
    NodePattern misshapedAdj = CommonPatterns.letterWord.spaceBefore().spaceAfter().markAs("Adj").noPos()
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceAfter()).noLabel(".*")
      .and(node -> {
        TreeSupport support = node.tree().treeSupport();
        String form = node.lowForm();
        // Flags only words the spellchecker rejects alone but accepts with "en" appended; the
        // lower-cased form is checked, so capitalization does not affect the test.
        return !support.isAcceptedBySpellchecker(form) && support.isAcceptedBySpellchecker(form + "en");
      });

    NodePattern modifiersMatch = NodePattern.N.withHead("amod",
      NodePattern.N.markAs("Head").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
        .andOptionally(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.markAs("Det")))
    );

    // CASE A1: after "ein", "mein", "dein", "sein": neuter head gets -es, masculine head gets -er
    NodePattern caseNomSNEU = NodePattern.markedNodeMatches("Det", NodePattern.N.form("[mds]?ein")).andOr(
      // -es
      NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*NEU.*")).and(typoRegexReplacement("(.+)", "$1es")),
      // -er
      NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*MAS.*")).and(typoRegexReplacement("(.+)", "$1er"))
    );
    // CASE A2: head with a preposition, determiner other than "das"/"dieses": -en
    NodePattern caseR = NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case")).and(NodePattern.markedNodeMatches("Det", NodePattern.N.noForm("das|dieses"))).and(
      typoRegexReplacement("(.+)", "$1en")
    );
    // CASE A3: any other determiner: -e
    NodePattern caseNomSingular = typoRegexReplacement("(.+)", "$1e").and(NodePattern.markedNodeMatches("Det", NodePattern.N));
    // CASE A4: singular feminine head without determiner: -er after dative, -e after accusative prepositions
    NodePattern caseAddEnding = NodePattern.markedNodeMatches("Head", NodePattern
        .N
        .onlyPos(".*SIN:FEM.*")
        .noDependents(NodePattern.N.alreadyMarkedAs("Det"))).andOr(
      NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case", Case.datPreposition)).and
        (typoRegexReplacement("(.+)", "$1er")),
      NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case", Case.accPreposition)).and(
        typoRegexReplacement("(.+)", "$1e"))
    );
    // CASE A5: head without determiner: -em for masculine/neuter dative, -en for masculine accusative
    NodePattern caseOhneArtikel = NodePattern
      .markedNodeMatches("Head", NodePattern.N.noDependents(NodePattern.N.alreadyMarkedAs("Det")))
      .andOr(
        NodePattern.markedNodeMatches("Head", NodePattern
                            .N
                            .onlyPos(".*SIN:(MAS|NEU).*")
                            .withDependent("case", Case.datPreposition)).and(typoRegexReplacement("(.+)", "$1em")),
        NodePattern.markedNodeMatches("Head", NodePattern
                            .N
                            .onlyPos(".*SIN:MAS.*")
                            .withDependent("case", Case.accPreposition)).and(typoRegexReplacement("(.+)", "$1en"))
          );
    NodePattern adjCaseMismatches = modifiersMatch.andOr(caseNomSNEU, caseR, caseNomSingular, caseAddEnding, caseOhneArtikel);

    // A predicative word in a copular clause with a subject and a "das/die/der" determiner but no
    // preposition gets -e.
    NodePattern captionMatch = NodePattern.N
      .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
      .withDependent("cop")
      .withDependent("nsubj")
      .withDependent("det", NodePattern.N.form("das|die|der"))
      .noDependents("case")
      .and(typoRegexReplacement("(.+)", "$1e"));
    // Either a case mismatch inside a noun phrase or the predicative form triggers the correction.
    return misshapedAdj.andOr(adjCaseMismatches, captionMatch);
  }

  /**
   * The ".+" requires a prefix, so bare "zehnte" does not match, while "dreizehnten" or
   * "zwanzigste" do.
   */
  static final NodePattern ordinalAfterTwelve = NodePattern.N.form(".+(zigs|zehn)te.*");

  static final NodePattern numbers = NodePattern.or(
    WordSeparation.zal,
    Capitalization.ordinalToTwelve,
    ordinalAfterTwelve
  );

  private static NodePattern restoreGreeting(Case caze) {
    return NodePattern.custom((node, match) -> {
      Node adj = match.getMarkedNode("Adj");
      String adjEnding = caze == Case.DAT ? "en" : "e";
      // Strips one trailing e, em, en, er or es before adding the case ending, e.g. DAT
      // "herzlichem" becomes "herzlich" + "en" = "herzlichen"; a form without such an ending just
      // gets the ending appended.
      String adjText = adj.form().replaceFirst("^(.+)(e[mnrs]?)$", "$1") + adjEnding;
      boolean isSwissVariant = GermanParameters.VARIANT.getValue(node.tree()).equals("CH");
      // The dative adds "n", giving "Grüßen", or "Grüssen" in the Swiss variant.
      String nounText = (isSwissVariant ? "Grüsse" : "Grüße") + (caze == Case.DAT ? "n" : "");
      NodeCorrector corrector = NodeCorrector.replace(node, nounText);
      String msgText = nounText;

      // The adjective is changed only when the rebuilt form differs and the spellchecker accepts
      // it; otherwise only the noun is corrected and the message names only the noun.
      if (!adjText.equals(adj.form()) && node.tree().treeSupport().isAcceptedBySpellchecker(adjText)) {
        corrector = corrector.join(NodeCorrector.replace(adj, adjText));
        msgText = adjText + " " + msgText;
      }
      return match.withCorrector(corrector).withMessage("Meinten Sie „" + msgText + "“?");
    });
  }
}
