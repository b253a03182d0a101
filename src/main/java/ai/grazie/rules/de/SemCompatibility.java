/*
 * Judges whether a German predicate plausibly fits a subject noun, using lemma patterns on the
 * predicate and form checks on the subject. getCompatibility tests a few fixed cases in order and
 * returns the first verdict that fires. Café-like spellings are treated as a place, so drink
 * predicates make them Unlikely. Kaffee-like spellings are treated as a drink, so the place and
 * drink verdicts are swapped.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * A tri-state of whether a predicate "fits" with a subject noun or not
 */
enum SemCompatibility {
  Unknown, Likely, Unlikely;

  private static final NodePattern drinkRelatedNouns = N.lemma("Getränk|Strauch|Pflanze|Samen|Bohne");
  private static final NodePattern drinkRelatedVerb = N.lemma("trinken|kochen|zubereiten|einschenken|auf(brühen|setzen)|bestellen|servieren|mitbringen|holen|nachschenken|austrinken|ver(teilen|kosten|schütten)|weglassen|süßen|schäumen|rühren|portionieren");
  private static final NodePattern drinkRelatedAdj = N.lemma("heiß|kalt|kühl|(mittel)?kräftig|(mittel)?stark|weich|(natur)?mild|koffeinfrei|entkoffeiniert|bitter|süß(lich)?|cremig|wachmachend|instant|gebrüht|säurearm|sauer|nussig|schokoladig|saftig|blumig|würzig|samtig|ge(röstet|mahlen)");

  private static final NodePattern placeRelatedNouns = N.lemma("Ort|Gaststätte|Haus|Lokal");
  private static final NodePattern placeRelatedVerb = N.lemma("be(treiben|treten|finden|suchen|sitzen)|((wieder)?er?)öffnen|gehen|sitzen|essen|treffen|führen|arbeiten|übernehmen|schlie(ß|ss)en|zumachen|einrichten|gestalten|umbauen|re(novieren|servieren)|mieten|verlassen");
  private static final NodePattern placeRelatedAdj = N.lemma("gemütlich|klein|modern|bequem|(stil|geschmack)voll|rustikal|einladend|romantisch|freundlich|zentral|r?uhig|.+freundlich|charmant|historisch|urban|(multi|inter)kulturell|minimalistisch|boho|konzeptuell");
  /**
   * Package-visible. It matches verbs that usually take a place phrase, and matches "setzen" only
   * when it has a reflexive pronoun dependent.
   */
  static final NodePattern usedWithPlacePrepositionalPhrase = or(
    N.lemma("sitzen|(hinein)?gehen|fahren|laufen|spazieren|begeben|verabreden|einladen|wollen|arbeiten"),
    N.lemma("setzen").withDependent(".*", N.pos("PRO:REF.*"))
  );
  private static final NodePattern placeRelatedPredicate = or(placeRelatedNouns, placeRelatedVerb, placeRelatedAdj, usedWithPlacePrepositionalPhrase);
  private static final NodePattern drinkRelatedPredicate = or(drinkRelatedNouns, drinkRelatedVerb, drinkRelatedAdj);

  /**
   * Each alternative may carry any prefix, so compounds ending in these stems also match.
   */
  private static final NodePattern weitereNouns = N.lemma(".*(Information|Platz|Foto|Arbeit|Qualifikation|Termin|Hilfe|Vorschlag|Ma(ss|ß)nahme|Auspacken)");

  static SemCompatibility getCompatibility(Node subject, Node predicate) {
    // Runs first, so "weiter" with one of these nouns gives Unlikely before the Café or Kaffee
    // checks are reached.
    if (predicate.hasForm("weiter") && weitereNouns.matches(subject)) {
      return Unlikely;
    }

    if (subject.hasForm("Caf(é|ee?)")) {
      // The drink list is tested before the place list, so a predicate matching both is judged by
      // the drink list.
      if (drinkRelatedPredicate.matches(predicate)) {
        return Unlikely;
      }
      if (placeRelatedPredicate.matches(predicate)) {
        return Likely;
      }
    }
    if (subject.hasForm("Kaf(f?ee?|é)|Caffe")) {
      if (placeRelatedPredicate.matches(predicate)) {
        return Unlikely;
      }
      if (drinkRelatedPredicate.matches(predicate)) {
        return Likely;
      }
    }

    // Also reached when a Café or Kaffee subject has a predicate that matches neither list.
    return Unknown;
  }

}
