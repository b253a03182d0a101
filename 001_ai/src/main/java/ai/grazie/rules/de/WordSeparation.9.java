package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;

/**
 * Rule patterns for German words that are written together or apart, including miscellaneous
 * separations and number word separations.
 */
class WordSeparation {
  /**
   * Any POS tag starting with "SUB". The "Xer" rule uses it to require a noun head.
   */
  static final NodePattern noun = N.pos("SUB.*");
  /**
   * ZAL-tagged tokens; number words are recognized by this tag rather than by form.
   */
  static final NodePattern zal = N.pos("ZAL");
  
  /**
   * Mostly fixed compounds and separations. Entries in the inner or(...) share the closing "Dieses
   * Wort wird zusammengeschrieben" message, while outer entries carry their own. "sofern" is
   * flagged only where the parse does not use it as a conjunction.
   */
  private static NodePattern miscSeparation() {
    return or(N.form("ausversehen").withHeadRelation("advmod").and(typoReplacement("aus Versehen")),
        N.formCaseSensitive("EBook").correct(replace("E-Book")).message("Die Standardschreibweise ist „E-Book“"),
        N.form("zurfolge").correct(replace("zur Folge")).message("Das Substantiv „Folge“ wird mit einer vorangestellten Präposition getrennt geschrieben"),
        N.form("sofern").andNot(N.directlyAfter(skipBack(not(letterWord), N.form("in")))).andNot(or(
          GermanTreePatterns.firstInPhraseAfterCommas.withHead(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
          N.withHeadRelation("mark"),
          GermanTreePatterns.headInQuotes)).correct(replace("so fern")).message("„Sofern“ wird nur als Konjunktion zusammengeschrieben"),
        N.form("(viel)?zu(viel|wenig)(e[rn]?)?").noDependents("det(:poss)?")
          .andNot(N.withHead("conj", N.withDependent("det(:poss)?")))
          .andOr(N.form("zu.+").correct(regexReplace("zu(.+)", "zu $1")),
            N.correct(regexReplace("vielzu(.*)", "viel zu $1")))
          .message("„Zu“ wird mit nachgestelltem Adjektiv oder Adverb auseinandergeschrieben"),
        N.form("jedesmal").correct(replace("jedes Mal")).message("„Jedesmal“ ist eine veraltete Schreibweise"),
        N.form("letztenmal").correct(replace("letzten Mal")).message("„Letztenmal“ ist eine veraltete Schreibweise"),
        N.formCaseSensitive("fach").withDependent("de[pt]", N.form("ein").directlyBeforeHead())
          .correct(replaceNodes(neighbor(-1), anchor(), "einfach", "ein Fach"))
          .message("Meinten Sie „einfach“ oder „ein Fach“?"),
        N.form("inder").withHeadRelation("case").and(typoReplacement("in der")),
        // zu Hause
        or(N.form("tun|hause").directlyAfter(N.form("zu").directlyAfter(skipBack(N.withHeadRelation("amod"), N.pos("PRO:POS.*")))
          .correct(replaceNodes(anchor(), neighbor(1), m -> List.of("Zu" + m.anchor().neighbor(1).lowForm())))),
          N.inFormSequence(2, "zum", "bei", "spiel").correct(replaceNodes(neighbor(-1), anchor(), "Beispiel")),
          N.inFormSequence(2, "zum|beim|ans|fürs", "selber", "machen").noDependents("aux|nsubj").noDependents("nmod", N.beforeHead()).correct(replaceNodes(neighbor(-1), anchor(), "Selbermachen")),
          N.inFormSequence(2, "zum", "abend|mittag", "essen").noDependents("aux|nsubj").noDependents("nmod", N.beforeHead()).directlyAfter(joinWithNextNode()),
          or(N.inFormSequence(0, "best", "(bezahlt|bekannt|ge(hasst|kleidet)|m(ö|oe)glich|renommiert).*"),
              N.inFormSequence(0, "weitest", "m(ö|oe)glich.*"),
              N.inFormSequence(0, "n(ä|ae)chst", "(möglich|gelegen|liegend|besser|folgend).*"),
              N.inFormSequence(0, "letzt", "(möglich|endlich|malig|genannt|geboren|händig|instanzlich|jährig|platziert|verbindlich|wöchig|willig).*")
          ).withHeadRelation("advmod").directlyBefore(N.withHeadRelation("a(dv)?mod|root")).and(joinWithNextNode()),
          N.form("da").markAs("Da").directlyBefore(N.form("bei|für|gegen|hin|nach|neben|ra(uf|n)|runter|vor")
            .andNot(N.withHead("case", not(N.alreadyMarkedAs("Da")))))
            .andNot(N.withHead(or(N.pos(".*IMP.*").noDependents("nsubj"), N.pos(".*INF.*").withDependent("nsubj", N.form("sie")))).afterHead())
            .and(joinWithNextNode()),
          N.form("wo").markAs("Wo").directlyBefore(N.form("von")
            .andNot(N.withHead("case", not(N.alreadyMarkedAs("Wo")))))
            .and(joinWithNextNode()),
          N.form("durch").directlyBefore(N.form("aus").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("ge?rade").directlyBefore(N.form("aus").noHeadRelation("case")).correct(replaceNodes(anchor(), neighbor(1), "geradeaus")),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.form("zu").directlyBefore(N.form("dem").noHeadRelation("det").noDependents("acl").withHead(ROOT.noDependents("acl"))).and(joinWithNextNode()),
          N.form("statt").directlyBefore(N.form("dessen").noHeadRelation("det").andNot(GermanTreePatterns.firstInPhraseAfterCommas.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHeadRelation("acl")))).and(joinWithNextNode()),
          N.form("zwischen").directlyBefore(N.form("durch").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("so").directlyBefore(N.form("wohl")).andNot(N.directlyBeforeHead()).and(joinWithNextNode()),
          N.form("mit").directlyBefore(N.form("unter").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("hier").directlyBefore(N.form("f(ü|ue)r|bei").noHeadRelation("case|compound:prt")).and(joinWithNextNode()),
          N.form("an").directlyBefore(N.form("statt").noHeadRelation("compound:prt")).and(joinWithNextNode()),
          N.form("so").directlyBefore(GermanTreePatterns.firstInPhraseAfterCommas.form("fern").withHead(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))).and(joinWithNextNode()),
          N.form("immer").directlyBefore(N.form("hin").noDependents().noHeadRelation("compound:prt").andNot(N.directlyBeforeHead())).and(joinWithNextNode()),
          N.form("hier|so").directlyBefore(N.form("mit").noHeadRelation("compound:prt").andOr(N.noHeadRelation("case"),
              N.withHeadRelation("case").directlyBefore(N.withHeadRelation("det(:poss)?").noPos(".*DAT.*")))).and(joinWithNextNode()),
          N.form("zu").andOr(N.directlyBefore(or(
              N.form("gute").withHead(N.lemma("halten|kommen")),
              N.form("nichte").withHead(skipUp("xcomp", N.lemma("machen"))),
              N.form("liebe").withHead(N.lemma("tun")),
              N.formCaseSensitive("nutze").withHead(N.lemma("machen")).correct(replaceNodes(neighbor(-1), anchor(), "zu Nutze"))
          ).andNot(N.directlyBeforeHead())),
              N.withHead("case", N.form("folge").withHead("nmod", N.pos("(SUB|EIG).*")).afterHead().withOnlyDependents(N.directlyBeforeHead()))
          ).and(joinWithNextNode()),
          N.lemma("der").withHead(N.form("jenige[mnsr]?")).directlyBeforeHead().and(joinWithNextNode()),
          N.form("zahl").withDependent("amod", N.form("viel").correct(replaceNodes(anchor(), neighbor(1), "Vielzahl"))).withDependent("det(:poss)?")
        ).message("Dieses Wort wird zusammengeschrieben")
    );
  }

  /**
   * Four groups: cardinals under a million written apart, "X einhalb", number plus "er" ("20 er" →
   * "20er", or "20er-" before a noun), and "mal" after numbers. "mal" is joined as an adverb but
   * split in arithmetic.
   */
  private static NodePattern numberSeparation() {
    // Besides joining "vier und zwanzig", this blocks the direct two-word join when "und" follows
    // the second number. That case is left to the "und" alternatives.
    NodePattern und = N.form("und");
    // Matches tens words such as "zwanzig", "dreißig" and "dreissig". The "ss" form covers
    // spelling without "ß".
    NodePattern dozens = N.form(".+(z|ss|ß)ig");
    // Exactly "eins", which completes forms like "hundert eins" → "hunderteins".
    NodePattern eins = N.form("eins");
    // The leading ".+" requires at least one character before "zehn", so "siebzehn" matches but a
    // bare "zehn" does not.
    NodePattern digitEndsWithZehn = N.form(".+zehn");
    // A bare alternation string. Wrap it in parentheses wherever it is spliced into a larger
    // regex, as in ".*(hundert|tausend)", or the "|" splits the whole pattern.
    String hundertOrTausend = "hundert|tausend";
    // Joins every word from the "Start" node through the "End" node into one lowercase word, so
    // "fünf hundert drei" becomes "fünfhundertdrei". This relies on End lying after Start in
    // forward order.
    NodePattern concatenateDigits = custom((node, match) -> {
      Node start = match.getMarkedNode("Start");
      // "End" is marked only when a third number word follows. Without it, the sibling
      // alternatives build a two- or three-word join instead.
      Node end = match.getMarkedNode("End");
      return match.withCorrector(replaceNodes(start, end,
        start.forward().takeWhileInclusive(n -> n != end).map(Node::lowForm).joining("")));
    });
    // Optionally marks a third number word as "End", so "fünf hundert drei" is merged in one
    // correction rather than leaving "drei" apart.
    NodePattern beforeZalMarkedAsEnd = N.directlyBefore(zal.markAs("End"));
    // Accepts "ein" as well as ZAL-tagged words, so "ein hundert" and "ein einhalb" are covered.
    NodePattern zahlOrEin = or(zal, N.form("ein"));
    // Matches when the next token is a number word or digits, unless that number is a nummod of a
    // subject, object, oblique, nmod or compound noun that is not a unit. So "3 mal 4 Meter" still
    // counts as arithmetic, but "3 mal 4 Äpfel" does not.
    NodePattern beforeZahlOrDigit = N.directlyBefore(or(zal, N.form("\\d+")).andNot(possiblyConj(N.withHead("nummod",
      N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andNot(SemanticRules.units)))));
    // The first group marks the anchor as "Start" for concatenateDigits. Its exclusions leave
    // arithmetic alone, such as "zwei und drei ergeben fünf" or sentences where "man" adds numbers
    // together.
    return or(
        N.withHeadRelation("nummod|det|compound|obj|root").markAs("Start")
          // "Vierundzwanzig" and "Fünfhundertdreiundsiebzig"
          .andOr(zahlOrEin.andOr(
              N.directlyBefore(zal.markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)),
              N.directlyBefore(N.form("hundert").markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)))
              .andNot(N.directlyBefore(N.directlyBefore(und)))
              .andNot(N.withNeighbor(2, N.form("mal"))).andOr(
                markedNodeMatches("End", concatenateDigits),
                custom((node, match) -> match.withCorrector(replaceNodes(node, node.neighbor(1),
                    node.form() + lowercaseFirstChar(node.neighbor(1).form()))))
             ),
             // "vier und zwanzig" and "fünf und dreißig"
             zal.directlyBefore(und.directlyBefore(zal.markAs("SecondNum").andOptionally(N.directlyBefore(zal.markAs("End")))))
              .andOr(N.directlyAfter(zal).and((node, match) ->
                match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(2), node.neighbor(-1).form() + node.form() + "und" + node.neighbor(2).form()))),
                markedNodeMatches("End", concatenateDigits),
                custom((node, match) -> match.withCorrector(replaceNodes(node, node.neighbor(2), node.form() + "und" + node.neighbor(2).form()))))
          )
          // "siebenhundert" and "eintausend"
          .andOr(or(Capitalization.cardinal, N.form("sieb")).directlyBefore(N.form("zehn")).andNot(N.form("zw(ei|o|ölf)|sieben|zehn|elf")),
              or(Capitalization.cardinal, N.form("ein"), dozens).directlyBefore(N.form(hundertOrTausend)).andNot(dozens.directlyBefore(N.form("hundert"))),
              or(N.form("ein"), Capitalization.cardinal).directlyBefore(und.directlyBefore(dozens)).andNot(N.form("zw(ölf|o)|zehn|elf")),
              N.form(".*("+hundertOrTausend+")").andOr(
                  N.directlyBefore(or(Capitalization.cardinal, dozens, eins, digitEndsWithZehn)),
                  N.directlyBefore(N.form("und").directlyBefore(or(Capitalization.cardinal, dozens, eins, digitEndsWithZehn)))),
              dozens.directlyBefore(N.form("tausend.*"))
          )
          .andNot(N.withHead("det", N.withDependent("amod")))
          .andNot(N.withHead("nummod", N.withDependent("case")))
          .andNot(N.withHead("nummod", N.withHead("nummod", N.withHead("nmod", N.withHeadRelation("amod")))))
          .andNot(N.withHead("nsubj", or(N.lemma("ergeben|machen"), N.pos("ZAL").withDependent("cop")))).noDependents("case")
          .andNot(N.withHead("obj", N.lemma("zusammen(rechnen|zählen)|addieren").withDependent("nsubj", N.form("man"))))
          .message("Schreiben Sie Zahlen unter einer Million zusammen"),
        // X einhalb
        zahlOrEin.andOr(N.directlyBefore(N.form("einhalb")).and(joinWithNextNode()),
          N.directlyBefore(N.inFormSequence(0, "(a|ei)n", "halb")).and((node, match) ->
            match.withCorrector(replaceNodes(node, node.neighbor(2), node.form() + "einhalb")))
        ).message("Zahlwörter auf „-einhalb“ werden zusammengeschrieben"),
        // X er
        N.inFormSequence(0, "\\d{0,3}", "er").andOr(
          N.withNeighbor(1, N.directlyBeforeHead().withHead(noun.noLabel("PRODUCT")))
            .and((node, match) -> match.withCorrector(
              replaceNodes(node, node.neighbor(2), node.form() + "er-" + node.neighbor(2).form()))),
          joinWithNextNode()
        ).message("Hängen Sie die Endung bei Zahlen direkt an"),
        // 109 mal
        or(zal.directlyBefore(N.formCaseSensitive("mal").andNot(beforeZahlOrDigit))
          .andOr(N.withNeighbor(-1, zahlOrEin.and(joinThreeNodes())), joinWithNextNode())
          .message("Dieses Adverb wird zusammengeschrieben"),
          N.form(".+mal").noForm("(ein|maxi|mini|ander|paar|manch|dies|(so|wie)?viel|mehr|x-|alle|kein)mal")
            .andOr(N.directlyAfter(zahlOrEin.directlyBeforeHead().and(joinWithNextNode()))
                .message("Dieses Adverb wird zusammengeschrieben"),
              beforeZahlOrDigit.message("In mathematischen Ausdrücken wird „mal“ getrennt geschrieben")
                .correct(regexReplace("(.*)(mal)", "$1 $2")))
        ).withHeadRelation("advmod|nummod|det|obl")
    );
  }
  
}
