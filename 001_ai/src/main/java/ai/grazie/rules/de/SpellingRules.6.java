package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * Builds the German spelling patterns. Each method returns one pattern with its own message and
 * corrections.
 */
class SpellingRules {
  /**
   * Alternatives go from most to least specific. The article or adjective case gives "Wissen",
   * infinitives give "wissen", and "du" gives "weißt". Other finite forms give "weiß". For the
   * Swiss variant, "ss" replaces "ß", and the last fallback is skipped.
   */
  private static NodePattern weisenWissen() {
    NodePattern werden = NodePattern.N.lemma("werden");
    NodePattern es = NodePattern.N.form("es");
    // Every exclusion keeps real forms of "weisen" from being flagged: names, uppercase words,
    // separable particles, "auf" complements and a trailing "hin".
    return NodePattern.N.form("weis[ts]?|we?isen").noPos("EIG:.*").noLabel("PERSON").noDependents("compound:prt")
      .andNot(CommonPatterns.upperCase)
      .noDependents("ob[lj]", NodePattern.N.withDependent("case", NodePattern.N.form("hin").afterHead()
                                                          .andOr(CommonPatterns.lastWord, NodePattern.N.directlyBefore(CommonPatterns.comma))))
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("auf")))
      .noDependents("obj", NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("von"))))
      // gültiges Wissen || sein Wissen
      .andOr(NodePattern.N.form("wisen")
               .withDependent("amod|det(:poss)?", NodePattern.N.onlyPos(".*SIN.*"))
               .and(typoReplacement("Wissen")),
             NodePattern.N.form("we?isen").noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|amod")
               .andOr(NodePattern.N.withDependent("aux|ccomp"),
                      // Versuchen zu wissen
                      NodePattern.N.withDependent("mark", WordSeparation.zu),
                      // können es wissen
                      NodePattern.N.withDependent("obj", es).noDependents(werden))
               .andNot(NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(2, new String[]{"in", "die", "Schranken"})))
               .andNot(NodePattern.N.withDependent("obj", es).withDependent("aux", werden))
               .and(typoReplacement("wissen")),

             // Du weist nichts.
             NodePattern.N.form("weist?")
               .withDependent("nsubj", NodePattern.N.form("du"))
               .andOr(GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weisst")),
                      typoReplacement("weißt")),

             NodePattern.N.form("weis")
               .andOr(GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weiss")),
                      typoReplacement("weiß")),
             NodePattern.N.noForm("we?isen").andNot(GermanParameters.VARIANT.withValue("CH"))
               .and(typoReplacement("weiß"))
      );
  }

  /**
   * Example: "no. 5" and "no 5" both become "Nr. 5". "End" marks the dot in the first branch and
   * "no" itself in the second, so the replaced range never includes the number.
   */
  private static NodePattern noNr() {
    return NodePattern.N.form("no")
      .andOr(NodePattern.N.directlyBefore(CommonPatterns.dot.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End")),
             NodePattern.N.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End"))
      .and((no, match) -> match.withCorrector(
        NodeCorrector.rawReplace(no.startOffset(), match.getMarkedNode("End").endOffset(), "Nr.")))
      .message("Meinten Sie die Abkürzung für „Nummer“?");
  }

  /**
   * "liegen" with an accusative object becomes "legen". "legen" with a dative or prepositional
   * complement and no object becomes "liegen". "zugrunde liegen", "daran liegen" and the reflexive
   * form with "Herz" are left alone.
   */
  private static NodePattern liegenLegen() {
    return NodePattern.or(
      NodePattern.N.lemma("liegen").andOr(
        NodePattern.N.withDependent("obj", NodePattern.N.pos("SUB:AKK.*")),
        NodePattern.N.withDependent("obj", NodePattern.N.pos("PRO:REF:AKK.*"))
          .noDependents("obl", NodePattern.N.lemma("Herz"))
      ).noDependents("compound:prt", NodePattern.N.form("zugrunde"))
        .noDependents("advmod", NodePattern.N.form("daran"))
        .correct(LemmaChanges.changeOwnVerbLemma("legen").from("liegen")),
      NodePattern.N.lemma("legen").withDependent("obl", NodePattern.or(
          NodePattern.N.pos("SUB:DAT.*").noPos(".*AKK.*").noDependents("case", NodePattern.N.form("zu")),
          NodePattern.N.pos("PRO.*").withDependent("case")
        ))
        .noDependents("obj|compound:prt|expl:pv|aux:pass")
        .noDependents(NodePattern.N.label("PERSON").withDependent("case", NodePattern.N.form("auf")))
        .correct(LemmaChanges.changeOwnVerbLemma("liegen").from("legen"))
    ).message("Verwenden Sie „liegen“ zur Beschreibung eines Zustands und „legen“ zur Beschreibung einer aktiven Handlung");
  }

  /**
   * Swaps "füllen" and "fühlen" while keeping the ending. Example: "fülle" gives "fühle", and
   * "fühlen" gives "füllen".
   */
  private static NodePattern fuehlenFuellen() {
    return NodePattern.or(
      // "füllen" where "fühlen" is meant
      NodePattern.N.lemma("füllen")
        .andOr(NodePattern.N.withDependent("obj", NodePattern.or(NodePattern.N.pos("PRO:REF.*"), Article.abstractNouns.lemmaPattern))
                 .andOr(NodePattern.N.withDependent("nsubj(:pass)?", SemanticRules.animate),
                        NodePattern.N.withHead("csubj", NodePattern.N.withDependent("iobj", SemanticRules.animate))),
               NodePattern.N.withDependent("obl", SemanticRules.animate.withDependent("case", NodePattern.N.form("mit")))
                 .noDependents("obj"),
               NodePattern.N.noDependents("ob[jl]|advmod").withDependent("compound:prt"))
        .and(typoRegexReplacement("fül(.*)", "füh$1")),

      // "fühlen" where "füllen" is meant
      NodePattern.N.lemma("fühlen")
        .andOr(NodePattern.N.withDependent("obj", NodePattern.N.pos("SUB.*").andNot(Article.abstractNouns.lemmaPattern))
                 .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("in|mit"))
                   .andNot(SemanticRules.animate).noLabel(".*")),
               NodePattern.N.withDependent("obj", NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("mit")))
                 .andNot(Article.abstractNouns.lemmaPattern)))
        .and(typoRegexReplacement("füh(.*)", "fül$1"))
    );
  }

  private static NodePattern inklusiveInclusive() {
    // Only meaningful after "all inklusive" has been marked as "Head" below.
    NodePattern flat = NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Head"));
    // Replaces everything from "all" to the matched noun with two suggestions. Example: "all
    // inklusive reise" gives "All-inclusive-Reise" and "Alles-inklusive-Reise".
    NodePattern makeHyphenatedCompound =
      NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Head"), NodePointer.anchor(), m -> {
        String upperCasedForm = StringTools.uppercaseFirstChar(m.anchor().form());
        return List.of("All-inclusive-" + upperCasedForm, "Alles-inklusive-" + upperCasedForm);
      }));
    // The first alternative turns "inklusiv" into "inklusive" when it is used as a preposition or
    // as an adverb right after its head. It does not fire before an adjectival participle.
    return NodePattern.or(
      NodePattern.N.form("inklusiv")
        .andOr(NodePattern.N.withHeadRelation("case").beforeHead()
                 .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("amod").pos("PA[12]:.*:VER"))),
               NodePattern.N.withHeadRelation("advmod").directlyAfterHead()
                 .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("all"))))
        .message("Meinten Sie die Präposition „inklusive“ (im Sinne von „einschließlich“ oder „mit eingeschlossen“)?")
        .correct(NodeCorrector.replace("inklusive")),
      NodePattern.N.inFormSequence(0, new String[]{"all", "inklusive?"}).markAs("Head")
        .andOr(
          WordSeparation.withDependentsDetCaseAmod.withNeighbor(1,
                                                                NodePattern.N.withHeadRelation("advmod")
                                                                  .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "All-inclusive"))),
          NodePattern.N.withNeighbor(1, flat).withNeighbor(2, flat.and(makeHyphenatedCompound)),
          NodePattern.N.withNeighbor(2, NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Head"))
                                                                      .and(makeHyphenatedCompound)),
          NodePattern.N.withNeighbor(1, NodePattern.N.correct(NodeCorrector.replace("inclusive")))
        ).message("Meinten Sie „all inclusive“?")
    );
  }

  /**
   * "sitzen" with a personal or reflexive object, or with two accusatives, becomes "setzen". A
   * dative complement or "gegenüber" blocks the rule.
   */
  private static NodePattern sitzenSetzen() {
    NodePattern posAcc = NodePattern.N.pos(".*AKK.*");
    return NodePattern.or(NodePattern.N.lemma("sitzen"), NodePattern.N.form("gesitzt")).andOr(
        NodePattern.N.withDependent("obj", NodePattern.N.pos("PRO:(PER|REF).*").markAs("Obj")),
        NodePattern.N.withDependent("obj", posAcc).withDependent("obl", posAcc)
      ).noDependents("mark", NodePattern.N.form("gegenüber"))
        .noDependents("obl", NodePattern.N.pos(".*DAT.*"))
        .message("Verwenden Sie „setzen“, wenn es um eine Bewegung oder Handlung geht")
        .andOr(
          NodePattern.N.form("gesitzt").correct(NodeCorrector.replace("gesetzt")),
          NodePattern.N.form("sitz").correct(NodeCorrector.replace("setz")),
          // with "nebeneinander", the reflexive object is dropped as well
          NodePattern.N.andOptionally(NodePattern.N.withDependent("advmod", NodePattern.N.form("nebeneinander"))
                                        .and(NodePattern.markedNodeMatches("Obj", NodePattern.N.correct(NodeCorrector.replace("")))))
            .correct(LemmaChanges.changeOwnVerbLemma("setzen").from("sitzen"))
        );
  }

  /**
   * Matches word1, optional hyphens, then word2 (marked "End"). If a noun follows, it is joined
   * into one compound. Otherwise word2 is rewritten and everything from word1 up to just before
   * "End" is emptied. nounReplacement may use groups of word2regex. Example: "Deja vus" gives
   * "Déjà-vus".
   */
  private static NodePattern makeThreeWordCompound(String word1, String word2regex, String compoundPrefix, String nounReplacement) {
    NodeCorrector.Relative toRegexNounReplacement = NodeCorrector.regexReplace(NodePointer.marked("End"), word2regex, nounReplacement);
    return NodePattern.N.form(word1).and(
      CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form(word2regex).markAs("End"))
    ).andOr(
      // followed by a noun: join all parts and the noun into one compound
      NodePattern.markedNodeMatches("End", NodePattern.N.directlyBefore(NodePattern.N.pos("SUB.*")))
        .and((node, match) -> {
          Node end = match.getMarkedNode("End");
          // The noun keeps its own form and case. The prefix supplies the trailing hyphen: "Deja
          // vu Erlebnis" gives "Déjà-vu-Erlebnis".
          return match.withCorrector(NodeCorrector.replaceNodes(node, end.neighbor(1), compoundPrefix + end.neighbor(1).form()));
        }),
      NodePattern.N.correct(toRegexNounReplacement.join(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor("End", -1), "")))
    );
  }

  private static NodePattern wordsWithDiacritics() {
    // Keeps any prefix and the plural "s". Example: "Eiscafes" gives "Eiscafés".
    NodeCorrector.Relative fixCafe = NodeCorrector.regexReplace("(.*c)afe(s)?", "$1afé$2");
    // Used from the word after "Creme", so neighbor -1 is "Creme" itself. Example: "Creme fraiche"
    // gives "Crème fraîche".
    NodeCorrector.Relative fixCreme = NodeCorrector.regexReplace(NodePointer.neighbor( -1), "Creme(s)?", "Crème$1");
    // Shared by the spaced and hyphenated spellings below.
    String teteAtete = "tête-à-tête";
    return NodePattern.or(
      NodePattern.N.form(".*cafes?").noDependents(".*", NodePattern.N.form("Latte"))
        .andOr(
          NodePattern.N.directlyBefore(NodePattern.N.form("creme"))
            .correct(fixCafe.join(NodeCorrector.replace(NodePointer.neighbor(1), "crème"))),
          NodePattern.N.directlyBefore(NodePattern.N.form("melange"))
            .correct(fixCafe.join(NodeCorrector.replace(NodePointer.neighbor(1), "mélange"))),
          NodePattern.N.correct(fixCafe)
        ),
      NodePattern.N.form("(Caff(ee?|é)|Caf[éè])s?")
        .withDependent(".*", NodePattern.N.form("Latte").directlyAfterHead())
        .correct(NodeCorrector.replace("Caffè")),
      NodePattern.N.inFormSequence(0, new String[]{"Creme", "de", "la", "creme"}).reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "Crème de la Crème")),
      NodePattern.N.form("Cremes?")
        .directlyBefore(NodePattern.or(
          NodePattern.N.form("fraiches?").correct(fixCreme.join(NodeCorrector.regexReplace("fraiche(s)?", "fraîche$1"))),
          NodePattern.N.form("brulees?").correct(fixCreme.join(NodeCorrector.regexReplace("brulee(s)?", "brulée$1"))).correct(fixCreme.join(NodeCorrector.regexReplace("brulee(s)?", "brûlée$1"))),
          NodePattern.N.form("Caramel").correct(fixCreme)
        )),
      NodePattern.N.form("cremants?").correct(NodeCorrector.regexReplace("Cremant(s)?", "Crèmant$1")),
      NodePattern.N.inFormSequence(1, new String[]{"Belle", "Mere"}).correct(NodeCorrector.replace("Mère")),
      NodePattern.N.form("Jalapenos?").correct(NodeCorrector.regexReplace("Jalapeno(s)?", "Jalapeño$1")),
      NodePattern.N.lemma("Dekolletes?")
        .correct(LemmaChanges.changeSameGenderNounLemma("Dekolleté"))
        .correct(LemmaChanges.changeSameGenderNounLemma("Dekolletee")),
      NodePattern.N.form("Resumes?").noDependents("flat", GermanTreePatterns.englishWord)
        .andNot(NodePattern.N.withHead("conj", GermanTreePatterns.englishWord))
        .correct(NodeCorrector.regexReplace("Resume(s)?", "Résumé$1"))
        .correct(NodeCorrector.regexReplace("Resume(s)?", "Resümee$1")),
      NodePattern.N.form("Exposes?")
        .correct(NodeCorrector.regexReplace("Expose(s)?", "Exposé$1"))
        .correct(NodeCorrector.regexReplace("Expose(s)?", "Exposee$1")),
      NodePattern.N.form(".*negliges?").andOr(
        GermanParameters.VARIANT.withValue("CH").correct(NodeCorrector.regexReplace("(.*n)eglige(s)?", "$1égligé$2")),
        NodePattern.N.correct(NodeCorrector.regexReplace("(.*n)eglige(s)?", "$1egligé$2"))
      ),
      // not in Tenso-Crepes
      NodePattern.N.form(".*crepes?").noForm("Tenso.*").correct(NodeCorrector.regexReplace("(.*c)repe(s)?", "$1rêpe$2")),
      NodePattern.N.form(".*creperie([sn])?").correct(NodeCorrector.regexReplace("(.*c)reperie([sn])?", "$1rêperie$2")),
      NodePattern.N.form(".*(canapee?s?)").correct(NodeCorrector.regexReplace("(.*)canapee?(s)?", "$1kanapee$2"))
        .correct(NodeCorrector.regexReplace("(.*)canapee?(s)?", "$1canapé$2")),
      NodePattern.N.form("Charites?").label("ORGANIZATION").correct(
        NodeCorrector.regexReplace("Charite(s)?", "Charité$1")),
      // not when attached to a verb or noun about file attachments
      NodePattern.N.form(".*attaches?")
        .noDependents("obj")
        .andNot(NodePattern.N.withHead(NodePattern.N.lemma("(an|bei|hinzu|ein)(hängen|füg(ung|en))|(ver)s[ae]nd(en)?|beig[ae]ben?|übertrag(ung|en)|beil[ae]gen?|(up|down)load(en)?|anlage|import(ieren)|(drauf|an)klicken|öffnen|auswählen")))
        .correct(NodeCorrector.regexReplace("(.*a)ttache(s)?", "$1ttaché$2")),
      NodePattern.N.form(".*proteges?").correct(NodeCorrector.regexReplace("(.*p)rotege(s)?", "$1rotegé$2")),
      NodePattern.N.form("Marinieren?").noPos("VER.*")
        .correct(NodeCorrector.regexReplace("Mariniere(n)?", "Marinière$1")),
      NodePattern.N.inFormSequence(0, new String[]{"a", "la"}).reportEverythingTouched().withNeighbor(1, NodePattern.N.markAs("La"))
        .andNot(NodePattern.N.withHead("flat", NodePattern.N.withDependent("flat", NodePattern.N.label("PERSON"))))
        // "a la" followed by a capitalized language name: lowercase the language as well
        .andOr(NodePattern.N.withDependent("flat", CommonPatterns.capitalized.label("LANGUAGE").directlyAfter(NodePattern.N.alreadyMarkedAs("La")).includeIntoReport()
                 .and((node, match) -> match.withCorrector(
                   NodeCorrector.rawReplace(node.textRange(), node.lowForm()).join(NodeCorrector.replace(node.neighbor(-2), "à"))))),
               NodePattern.N.correct(NodeCorrector.replace("à"))),
      NodePattern.or(
        NodePattern.N.inFormSequence(0, new String[]{"peu", "a", "peu"}).correct(NodeCorrector.replace(NodePointer.neighbor(1), "à")),
        NodePattern.N.inFormSequence(0, new String[]{"peu", "-", "a", "-", "peu"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), "peu à peu")),
        NodePattern.N.inFormSequence(0, new String[]{"t[êe]te", "a", "t[êe]te"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), teteAtete)),
        NodePattern.N.inFormSequence(0, new String[]{"t[êe]te", "-", "a", "-", "t[êe]te"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), teteAtete))
      ).reportEverythingTouched(),
      NodePattern.N.form("Frappes?").correct(NodeCorrector.regexReplace("Frappe(s)?", "Frappé$1"))
        .correct(NodeCorrector.regexReplace("Frappe(s)?", "Frappee$1")),
      NodePattern.N.form("Boucles?").correct(NodeCorrector.regexReplace("Boucle(s)?", "Bouclé$1"))
        .correct(NodeCorrector.regexReplace("Boucle(s)?", "Bouclee$1")),
      NodePattern.N.form("Bouchees?").correct(NodeCorrector.regexReplace("Bouchee(s)?", "Bouchée$1")),
      makeThreeWordCompound("Deja", "vu(s)?", "Déjà-vu-", "Déjà-vu$1"),
      makeThreeWordCompound("Apres?", "ski", "Après-Ski-", "Après-Ski"),
      NodePattern.N.form("Dejavu(s)?").andOr(
        NodePattern.N.withNeighbor(1, NodePattern.N.pos("SUB.*")).and((node, match) ->
          match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "Déjà-vu-" + node.neighbor(1).form()))),
        NodePattern.N.correct(NodeCorrector.regexReplace("Dejavu(s)?", "Déjà-vu$1"))
      ),

      NodePattern.N.form("rose").andOr(NodePattern.N.withDependent("det", NodePattern.N.pos(".*SIN:MAS.*")),
                                       NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.lemma("Wein")))
        ).andOr(NodePattern.N.directlyBefore(NodePattern.N.lemma("Wein")).andOr(
          NodePattern.N.spaceBefore().and((rose, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(rose, " Rosé-"))),
          NodePattern.N.noSpaceBefore().and((rose, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(rose, "Rosé-")))
        ), NodePattern.N.correct(NodeCorrector.replace("Rosé")))
    ).message("Dieses Wort wird mit einem diakritischen Zeichen geschrieben");
  }

  /**
   * Covers 1 to 100 before "einhalb". Only 1 to 10 also get a spelled-out suggestion. The decimal
   * replacement applies to both branches. Example: "3einhalb" gives "dreieinhalb" and "3,5";
   * "40einhalb" gives only "40,5".
   */
  private static NodePattern spellOutNumbersEinhalb() {
    return NodePattern.N.form("([1-9]|[1-9][0-9]|100)einhalb")
      .andOr(
        NodePattern.N.form("([1-9]|10)einhalb").message("Schreiben Sie die Zahl aus oder in Dezimalform")
          .and((node, match) -> {
            // The regex guarantees only digits precede "einhalb".
            String number = node.form().substring(0, node.form().indexOf("einhalb"));
            // Never null, because the outer branch limits the number to 1 to 10 and the table
            // covers 0 to 12.
            String spelledNumber = Objects.requireNonNull(spellOut(Integer.parseInt(number)));
            return match.withCorrector(NodeCorrector.replace(node, spelledNumber + "einhalb"));
          }),
        NodePattern.N.message("Wandeln Sie das ganze Wort in Dezimalzahl um")
      ).correct(NodeCorrector.regexReplace("(.*)einhalb", "$1,5"));
  }

  /**
   * Example: "5. Klässler" gives "Fünftklässler". The ordinal stem is capitalized and the noun
   * lowercased, and the report covers the number and dot.
   */
  private static NodePattern spellOutOrdinalKlaessler() {
    return NodePattern.N.inFormSequence(0, new String[]{"[1-9]|1[012]", "\\.", "Klässler[sn]?"}).withNeighbor(1, NodePattern.N.markAs("Punct"))
      .reportRangeTo("Punct").message("Schreiben Sie die Zahl aus").and((node, match) -> {
        // Never null, because the regex limits the number to 1 to 12.
        String spelledNumber = Objects.requireNonNull(spellOutOrdinalNumbers(Integer.parseInt(node.form())));
        return match.withCorrector(
          NodeCorrector.replaceNodes(node, node.neighbor(2), StringTools.uppercaseFirstChar(spelledNumber) + node.neighbor(2).lowForm())
        );
      });
  }

  /**
   * Returns null for anything outside 0 to 12, including negative numbers.
   */
  @Nullable
  static String spellOut(int number) {
    if (number < compoundPartNumbers0_12.length && number >= 0) {
      return compoundPartNumbers0_12[number];
    }
    return null;
  }

  /**
   * Index 0 is excluded, so "nullt" is never returned.
   */
  @Nullable
  static String spellOutOrdinalNumbers(int number) {
    if (number < ordinalStems0_12.length && number > 0) {
      return ordinalStems0_12[number];
    }
    return null;
  }

  /**
   * Both tables are indexed by the number itself, so index and value must stay aligned from 0 to
   * 12.
   */
  private static final String[]
    ordinalStems0_12 = {"nullt", "erst", "zweit", "dritt", "viert", "fünft", "sechst", "siebt", "acht", "neunt", "zehnt", "elft", "zwölft"},
    compoundPartNumbers0_12 = {"null", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf"};
}
