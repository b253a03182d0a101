package ai.grazie.rules.de;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.Case.accDatPreposition;
import static ai.grazie.rules.de.Case.accPreposition;
import static ai.grazie.rules.de.Case.datPreposition;
import static ai.grazie.rules.de.Case.genPreposition;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class WordSeparation {
  /**
   * Requires a det, det:poss, case or amod dependent before the head that is not solely ADV:MOD,
   * so "Entweder" or "Sowohl" counts only where it acts as a noun, as in "das Entweder oder".
   */
  static final NodePattern withDependentsDetCaseAmod = N.withDependent("det(:poss)?|case|amod", 
                                                                               N.beforeHead().andNot(N.onlyPos("ADV:MOD")));

  static final NodePattern noun = N.pos("SUB.*");

  private static NodePattern einEntwederOder() {
    NodePattern hyphenWithSpaceAround = HYPHEN_LIKE_NODE.spaceAround();
    // The span from "Start" through "End", including hyphens with spaces around them, becomes a
    // single hyphenated noun.
    return or(
      N.form("Entweder").markAs("Start").and(withDependentsDetCaseAmod).directlyBefore(
      skipForward(hyphenWithSpaceAround, N.form("oder").markAs("End"))).
        message("Schreiben Sie das Nomen „Entweder-oder“ groß und mit Bindestrich").
        correct(replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Entweder-oder")),
      N.form("Sowohl").markAs("Start").and(withDependentsDetCaseAmod).directlyBefore(
        skipForward(hyphenWithSpaceAround, 
                    N.form("als").directlyBefore(
                    skipForward(hyphenWithSpaceAround, N.form("auch").markAs("End"))))).
        correct(replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Sowohl-als-auch")).
        message("Schreiben Sie das Nomen „Sowohl-als-auch“ groß und mit Bindestrich")
    );
  }


  private static NodePattern trotzAlledem() {
    // Preposition, then "all"/"alle", then "dem". The join yields "alledem". A "dem" carrying an
    // acl clause is left alone.
    return N.inFormSequence(1, "bei|trotz|nach|von|hinter|mit|aus|zu", "alle?", "dem").
      withNeighbor(1, N.noDependents("acl")).
      message("Schreiben Sie „all(e)dem“ in Verbindung mit einer Präposition zusammen").
      and(joinWithNextNode());
  }

  private static NodePattern colorBasedVerbsPattern() {
    // Keeps literal uses such as painting a picture black as two words. This is applied only to
    // sehen/malen, "rot sehen" and "blau machen".
    NodePattern verbWithColoredDependent = N.withNeighbor(1, N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Bild|Papier|Ecke|Bildschirm")));
    NodePattern irregularExceptions = or(
      colorBasedVerbs("schwarz", "fahren|arbeiten|gehen|hören|kopieren|brennen|schlachten", "außerhalb legaler ethischer Grenzen handeln"),
      colorBasedVerbs("wei(ß|ss)", "waschen", "sich von einer Schuld befreien"),
      or(
        colorBasedVerbs("schwarz", "sehen|malen", "etwas pessimistisch erwarten"),
        colorBasedVerbs("rot", "sehen", "keinen Ausweg sehen"),
        colorBasedVerbs("blau", "machen", "schwänzen")
      ).andNot(verbWithColoredDependent)
    );
    return irregularExceptions;
  }

  private static NodePattern bescheidVerbs() {
    NodePattern withDependentNsubj = N.withDependent("nsubj(:pass)?");
    // "bescheid" followed by 5 to 10 more characters, which must form the verb.
    return N.form("bescheid.{5,10}").andOr(
      withDependentNsubj, 
      or(ROOT, N.withHeadRelation("parataxis")).andNot(withDependentNsubj.andOr(firstChildPhrase, lastWord)), 
      N.noDependents()
    )
    .message("„Bescheid“ wird in Verbindungen immer groß und getrennt geschrieben")
    .and((node, match) -> {
      var verb = node.form().substring("bescheid".length());
      TreeSupport support = node.tree().treeSupport();
      // A suffix not tagged as a verb yields null, so the word is not reported.
      if (!support.tagToken(verb).hasPos("VER.*")) return null;
      // "bescheidzusagen" becomes "Bescheid zu sagen" only if "sagen" alone is tagged as a verb.
      // Otherwise the whole suffix is kept: "bescheidgeben" becomes "Bescheid geben".
      var replacement = support.tagToken(verb).form().startsWith("zu") && support.tagToken(verb.substring(2)).hasPos("VER.*")
        ? "Bescheid zu " + verb.substring(2)
        : "Bescheid " + verb;
      return match.withCorrector(NodeCorrector.replace(node, replacement));
    });
  }

  /**
   * Joins colour and verb, optionally across "zu": "schwarz fahren" becomes "schwarzfahren". The
   * colour must have no dependents, must not be a subject or a PERSON, and must not be an
   * apposition to a "...Farbe" noun or a conjunct of another colour. The verb is rejected if it
   * directly follows the colour as root, untagged PA1/PA2, with a subject after it.
   */
  private static NodePattern colorBasedVerbs(String color, String verb, String msg) {
    return N.form(color).markAs("Start").
      directlyBefore(skipForward(N.form("zu"), N.lemma(verb).markAs("End").andNot(N.directlyAfter(N.alreadyMarkedAs("Start")).withHeadRelation("root").noPos(".*PA[12].*").withDependent("nsubj", N.afterHead())))).
      noDependents().noHeadRelation("nsubj").noLabel("PERSON").
      andNot(N.withHead("appos", N.lemma(".*Farbe"))).
      andNot(N.withHead("conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))).
      message("Im Sinne von „"+msg+"“ schreiben Sie das Verb zusammen").
      and((node, match) -> {
        var end = match.getMarkedNode("End");
        // "zu" stays inside the word and the verb is lowercased: "schwarz zu Fahren" becomes
        // "schwarzzufahren".
        var replacement = node.neighbor(1).hasForm("zu") ? (node.form() + "zu" + end.lowForm()) : (node.form() + end.lowForm());
        return match.withCorrector(replaceNodes(node, end, replacement));
      });
  }

  private static NodePattern desWeiteren() {
    // Matches "desweiteren" and "desweitern".
    return N.form("desweitere?n").
      message("Das Wort „Weiteren“ wird im Ausdruck „des Weiteren“ groß- und getrenntgeschrieben").
      correct(NodeCorrector.replace("des Weiteren"));

  }


  private static NodePattern vornHerein() {
    NodePattern afterVon = N.directlyAfter(N.form("von"));
    return or(
      N.inFormSequence(0, "vorne?", "herein")
       .and(afterVon)
       .message("Das Wort „vorn(e)herein“ im Ausdruck „von vorn(e)herein“ wird zusammengeschrieben")
       .and(joinWithNextNode())
       .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), " Anfang an")),
      N.form("vorne?herein")
       .withHeadRelation("advmod").andNot(afterVon)
       .correct(NodeCorrector.regexReplace("(.*)herein", "$1 herein"))
       .message("Meinten Sie das Adverb „vorn(e)“ und das Verbpräfix „herein“?")
    );
  }


  /**
   * Three cases. "infolgedessen" after a comma inside a clause attached to a noun argument is
   * split. "infolge dessen" outside that context, and "in folge dessen" inside it, get the first
   * two words joined. Any other "in folge dessen" is joined into one word. Quoted text is never
   * reported.
   */
  private static NodePattern infolgedessen() {
    NodePattern afterComma = N.directlyAfter(comma);
    NodePattern withReferenceToNoun = N.withHead("acl", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"));
    NodePattern inFolgeDessenInSequence = N.inFormSequence(0, "in", "folge", "dessen");
    return or(
          or(
            N.form("infolgedessen").and(afterComma).withHead("advmod", withReferenceToNoun).
              correct(NodeCorrector.replace("infolge dessen")),
            or(
              N.inFormSequence(0, "infolge", "dessen").andNot(afterComma.withNeighbor(1, N.withHead("obl", withReferenceToNoun))),
              inFolgeDessenInSequence.and(afterComma.withNeighbor(1, N.withHead("obl", withReferenceToNoun)))
            ).and(joinWithNextNodeBothLowForm())
          ).
          message("Schreiben Sie „infolge dessen“ getrennt, wenn sich „dessen“ auf ein Substantiv bezieht"),
      inFolgeDessenInSequence.
         message("Das Adverb „infolgedessen“ wird zusammengeschrieben, wenn es im Sinne von „deshalb“ verwendet wird").
         and(joinThreeNodes())
      ).andNot(insideQuotes);
  }


  private static NodePattern irgendCompound() {
    // Both parts are lowercased when joined: "Irgend Wer" becomes "irgendwer".
    return N.form("irgend").
      directlyBefore(N.form("(et)?was|jemand(e[smn])?|ein(e[rsnm]?|s|mal)?|(wer|wen|wem|wann|wie|wo(hin|her)?|welch)(e[rnsm]?)?").markAs("End")).
      message("Das Wort „$_$End“ wird zusammengeschrieben").
      and(joinWithNextNodeBothLowForm());
  }


  /**
   * "wie so" is joined when a subject or head carries "!", "?" or an ellipsis, or when it opens a
   * ccomp/acl clause. "wieso" modifying a directly following adverb is split.
   */
  private static NodePattern wieSoAdverb() {
    NodePattern withQuestionLikePunctuation = N.withDependent("punct", or(ellipsis, N.form("[!?].*")));
    return
      or(
        N.inFormSequence(0, "wie", "so").
          andOr(
            or(
              possiblySkipDown("nsubj", withQuestionLikePunctuation),
              N.withHead("advmod", withQuestionLikePunctuation.andNot(N.pos("ADJ.*")))
            ),
            N.withHead("advmod|mark", N.withHeadRelation("ccomp|acl")).
              andNot(N.withNeighbor(1, N.directlyBeforeHead().withHead("advmod", N.withHeadRelation("nsubj(:pass)?")))))
          .
          message("„Wieso“ im Sinne von „warum“ wird zusammengeschrieben").
          and(joinWithNextNode()),
        N.form("wieso").directlyBeforeHead().
          withHead("advmod", // "Wie so gehts Dir?" "Wie heißen Sie so?"
            N.withHeadRelation("advmod")
              .andNot(N.directlyBefore(N.withHeadRelation("nsubj(:pass)?")))) // "Wie so viel kostet das?"
          .message("„Wie so“ wird getrennt geschrieben, wenn es nicht als Fragewort verwendet wird").
          correct(NodeCorrector.replace("wie so"))
      );
  }


  /**
   * "um so besser" becomes "umso besser". The word after "so" is excluded when it hangs under a
   * VER:EIZ:SFT verb or a zu-infinitive, as in "um so schnell zu laufen".
   */
  private static NodePattern jeUmSo() {
    return N.inFormSequence(0, "um", "so").
      withNeighbor(2, N.pos("(ADJ.*|ADV:MOD)").
        andNot(N.withHead("advmod|amod|obj|advcl", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                                   or(N.pos("VER:EIZ:SFT"),
                                                                      N.pos("VER:INF:.*").directlyAfter(N.form("zu")))))
        )
      ).
      message("Die Konjunktion „umso“ wird zusammengeschrieben").
      and(joinWithNextNode());
  }

  private static NodePattern lebenLang() {
    return or(
      N.form("lebenlang").withDependent("det(:poss)?").message("„Leben lang“ wird getrennt geschrieben"),
      Capitalization.zeitlang.withDependent("amod|det", N.pos("ADJ.*")).message("„Zeit lang“ wird nach Adjektiven getrennt geschrieben"),
      N.formCaseSensitive("zeitlang").withDependent("det", or(N.pos("ART:IND.*"), N.form("ne"))).message("Die empfohlene Schreibung ist „Zeit lang“")
    ).and((node, match) -> {
      // Drops the trailing "lang" and capitalises the rest: "zeitlang" becomes "Zeit lang",
      // "lebenlang" becomes "Leben lang".
      String noun = StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - "lang".length()));
      return match.withCorrector(NodeCorrector.replace(node, noun + " lang"));
    });
  }

  private static NodePattern vielMehr() {
    // "vielmehr" after "sondern" is the conjunction, so it is never split there.
    return or(
      N.form("vielmehr")
        .andOr(ROOT, N.directlyBefore(N.form("als")), N.withDependent("advmod")) // "fast fast viel mehr als 100"
        .andNot(N.after(N.form("sondern")))
        .message("Vor dem Komparativ „mehr“ wird das Gradadverb „viel“ getrennt geschrieben")
        .correct(NodeCorrector.replace("viel mehr")),
      N.inFormSequence(0, "viel", "mehr").
        andOr(
          afterSkipping(N.form("sondern"), comma).andOr(
              N.withNeighbor(1, N.withHead("advmod", N.withHeadRelation("conj").pos("VER.*"))), // Nicht nur ... würden sich Wissenschaftler da viel mehr freuen.
              N.withNeighbor(2, possiblySkipUp("det(:poss)?|case|amod", 
                                              N.pos("(SUB|PRO|ADJ|EIG).*").
                                                withHead("nsubj(:pass)?|appos|conj", not(N.directlyAfter(N.inFormSequence(1, "viel", "mehr")))).
                                                andNot(N.before(N.form("als"))))) // Nicht nur … Wissenschaftler sind da viel mehr an Erfahrungen und Wissen interessiert.
          ),
          N.withNeighbor(2, N.withHeadRelation("det|case").noForm("als")).and( // "Das hab ich nicht von viel mehr Personen gehört."
            N.inPhrase(ROOT.withPhraseEnd(N.form("[.!?:;].*")))). // Einzelbeispiel: "viel mehr verkrustete Konteste wie in den USA"
              andNot(N.withNeighbor(1, N.withHeadRelation("obj|nsubj"))). // Einzelbeispiel: "viel mehr getraue mich bisher nicht ..."
              andNot(N.after(N.form("weniger"))) // Einzelbeispiel: "Durch angemessene Fehlermeldungen soll nicht viel mehr vorgeschlagen als weniger verboten werden."
        )
        .message("Das Adverb sowie die Konjunktion „vielmehr“ werden zusammengeschrieben")
        .and(joinWithNextNode()));
  }
  
  private static NodePattern ausAnderen() {
    // After a preposition, "an deren" or "an dere" is joined: "mit an deren" becomes "mit
    // anderen". A preceding "um" marking an adverbial clause is skipped.
    return N.inFormSequence(0, "an", "(de?re[rnms]?|der[nm])").
      directlyAfter(or(accPreposition, accDatPreposition, datPreposition, genPreposition)).
      andNot(N.withHeadRelation("case").directlyAfter(N.withHeadRelation("case"))). // ... <prep,NN> "Als Vererbunsstrategie bezeichnet man daher ein Verfahren, #bei |dem den Unterklassen die Methoden#,
      andNot(N.withNeighbor(-1, N.form("um").withHead("mark", N.withHeadRelation("advcl")))).
      message("Meinten Sie das Pronomen „andere“?").
      and(joinWithNextNode());
  }


  final static NodePattern vonOrGen = or(
    N.form("von"),
    N.pos(".*:GEN:.*")
  );

  private static NodePattern anhand() {
    // "an hand" followed by "von" or a genitive becomes "anhand".
    return N.inFormSequence(0, "an", "hand").
      withNeighbor(2, vonOrGen).
      message("Die Präposition „anhand“ wird zusammengeschrieben").
      and(joinWithNextNodeBothLowForm());
  }

  private static NodePattern hinZu() {
    // "hinzu" used like a preposition before a noun or pronoun is split. As a separable verb
    // particle it is left alone.
    return N.form("hinzu").
      andOr(
        N.beforeHead().withHead("case|advmod", N.pos("(SUB|PRO:PER).*")), // "Bezog sie die Lehrperson bei der Interaktion hinzu?"
        N.directlyAfter(N.pos("PRO:REF.*").withDependent("case", N.directlyBeforeHead().form("vor"))) // Da ich mich vor dem Lehrpersonal bezogen auf meinen Prüfungserfolg noch stärker beweisen muss, ist es mir hinzu noch wichtiger mich immer zu bessern
      ).noHeadRelation("compound:prt").and(typoReplacement("hin zu"));
  }

  private static NodePattern colorCompounds() {
    // Only the third element allows an inflection ending or "Gold"/"Silber", so such a word must
    // come last.
    return N.inFormSequence(0,
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
      "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)?|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)(e[rnsm]?)?|Gold|Silber"
    ).and((node, match) -> {
      final String concat;
      Node neighbor2 = node.neighbor(2);
      // A last colour that is attributive, or predicative at the root, gives the lowercase
      // adjective "blau-weiß-rot". Otherwise the sequence is read as a noun and every part is
      // capitalised: "schwarz rot gold" becomes "Schwarz-Rot-Gold".
      if (neighbor2.hasHeadRelation("amod") ||
          (neighbor2.hasHeadRelation("root") && neighbor2.hasPos("ADJ:PRD:GRU"))) {
        concat = node.form() + "-" + node.neighbor(1).form() + "-" + neighbor2.form();
      } else {
        concat = StringTools.uppercaseFirstChar(node.form()) + "-" + StringTools.uppercaseFirstChar(node.neighbor(1).form()) + "-" + StringTools.uppercaseFirstChar(neighbor2.form());
      }
      return match.
        withCorrector(NodeCorrector.replaceNodes(node, neighbor2, concat)).
        withMessage("Fehlt ein Bindestrich?");
    });
  }

  private static NodePattern ebensoGenauso() {
    // Turns the word two places back into e.g. "genausovielmal". The joined corrector then empties
    // "so" through "Mal", so "genau so viel Mal" becomes "genausovielmal".
    NodeCorrector.Relative advEndsSovielmal = NodeCorrector.regexReplace(NodePointer.neighbor(-2), "(.+)", "$1sovielmal");
    NodePattern withAdvcl = N.withDependent("advcl");
    // Only an obl phrase whose case word directly follows the "So" node qualifies.
    NodePattern oblWithCase = N.withHeadRelation("obl").withDependent("case", N.directlyAfter(N.alreadyMarkedAs("So")));
    // The anchor is "eben" or "genau" and neighbor 1 is "so", marked "So" for oblWithCase. In the
    // adverb branch, offsets count from the word after "so" (-2 is "eben"/"genau", -1 is "so"). In
    // the obl/"leid" branch they count from "so" itself.
    return N.inFormSequence(0, "eben|genau", "so").withNeighbor(1, N.markAs("So"))
      .withNeighbor(1, or(
        N.directlyBeforeHead().withHead("advmod", or(
          or(
            N.pos("(ADV|ADJ).*").noForm("wie|viel(mal)?").andNot(N.withHeadRelation("conj|root").and(withAdvcl)), // withAdvcl: // Einzelbeispiel: Ich bringe nicht genauso gut Klavier zu spielen, wie du singen kannst
            N.lemma("viel").pos("(PRO:IND|ADV).*").andNot(N.withHead("amod", possiblySkipUp("obj", withAdvcl))).andOptionally( // Einzelbeispiel: Wir haben viel weniger Hände, dafür aber umso ebener. = Wir haben genauso viel weniger Hände, dafür aber umso ebener.
              N.directlyBefore(N.form("Mal")).correct(advEndsSovielmal.join(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), "")))
            )
          ).correct(
            NodeCorrector.regexReplace(NodePointer.neighbor(-2),"(.+)", "$1so").join( // Kontrollbeispiel: Ich war genauso pünktlich, wie du
            NodeCorrector.replace(NodePointer.neighbor(-1),"")
          )), 
          N.form("vielmal").correct(advEndsSovielmal.join( // "Du kannst genauso vielmal anrufen" = "Du kannst sovielmal anrufen"
            NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")
          ))
        )),
        or(
          N.withNextSibling(oblWithCase.andNot(timeUnit.withDependent("case", N.form("über")))), // Einzelbeispiel: Er fühlt sich nicht genauso wohl, wie im Anzug. # Nicht aus "nicht genau so wehmütig wie in der fünften Klasse", wo das "in" fehlt!
          N.withHead("advmod", oblWithCase), // Einzelbeispiel: Apple will genauso nachziehen, und in den USA eigene neue Läden eröffnen
          N.directlyBefore(N.form("leid"))
        ).correct(
          NodeCorrector.regexReplace(NodePointer.neighbor(-1),"(.+)", "$1so").join(
          NodeCorrector.replace(NodePointer.anchor(),"")
        ))
      )).andOr(
        N.form("genau").message("Im Sinne von „in demselben Maße“ wird „genauso“ zusammengeschrieben"),
        N.message("Das Adverb „ebenso(vielmal)“ wird zusammengeschrieben")
      );
  }

  private static NodePattern amSonsten() {
    // "am sonsten" or "an sonnsten" becomes "ansonsten".
    return N.inFormSequence(0, "a[nm]", "sonn?sten")
      .message("Meinten Sie „ansonsten“?")
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "ansonsten"));
  }
}
