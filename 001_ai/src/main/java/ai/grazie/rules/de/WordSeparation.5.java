package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.freiTag;
import static ai.grazie.rules.de.GermanTreePatterns.grossRolle;
import static ai.grazie.rules.de.GermanTreePatterns.lemmaAfterForm;
import static ai.grazie.rules.de.GermanTreePatterns.positivProzess;
import static ai.grazie.rules.de.SemanticRules.currencyName;
import static ai.grazie.rules.de.SemanticRules.job;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

class WordSeparation {

  static final NodePattern grobVorstellung = lemmaAfterForm("Vorstellung", "grob");
  /**
   * "zuende" is flagged only when it has a copula dependent or is attached as "mark" to its head.
   */
  static final NodePattern zuEnde = N.form("zuende")
      .andOr(N.withDependent("cop"), N.withHead("mark", N));
  /**
   * This matches a determiner, case marker or adjective modifier placed before its head. A word
   * tagged only ADV:MOD does not count.
   */
  static final NodePattern withDependentsDetCaseAmod =
      N.withDependent("det(:poss)?|case|amod", N.beforeHead().andNot(N.onlyPos("ADV:MOD")));
  static final NodePattern noun = N.pos("SUB.*");
  /**
   * This matches two English words in direct succession.
   */
  private static final NodePattern englishWordsInSequence = englishWord.directlyBefore(englishWord);
  /**
   * The corrector hyphenates the matched word with the word right after it.
   */
  private static final NodeMatcher hyphenateNeighbors = (node, match) ->
      match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));

  /**
   * This finds a name or abbreviation written apart from the noun it forms a compound with. The
   * first group hyphenates the match with the next word, and the second group hyphenates the
   * previous word with the match.
   */
  private static NodePattern compoundsContainAbbr() {
    NodePattern organisation = N.label("ORGANIZATION");
    NodePattern nounAfterHead = noun.form("[a-z]+").directlyAfterHead().andNot(englishWord)
      .andNot(N.withNextSibling(N.withHeadRelation("flat|appos")));
    // This checks a "Hyphen" mark that is set only by the HYPHEN_LIKE_NODE.markAs branch further
    // down. It finds that mark only because the mark is applied first in the same match, so keep
    // that order.
    NodePattern beforeHyphen = N.directlyBefore(N.alreadyMarkedAs("Hyphen"));
    return abbrAsPartOfCompound
      .andOr(
        or(
          N.noPos()
            .andOr(
              N.label("GEO_POLITICAL_ENTITY|MISC|EVENT|ORGANIZATION")
                .withDependent("flat|appos", noun.directlyAfterHead().noLabel(".*"))
                .andOr(
                  N.withHead("appos", N.pos("EIG.*")),
                  or(
                    possiblyConj(withDependentsDetCaseAmod),
                    N.directlyBefore(job))
                    .noForm("RR")
                ),
              N.label("PRODUCT")
                .withDependent("det(:poss)?")
                .withDependent("flat", nounAfterHead),
              N.label(".*").directlyBeforeHead()
                .withHead("compound", noun.andOr(withDependentsDetCaseAmod, job)
                  .andNot(N.withDependent("case", N.noPos(".*")))),
              N.noLabel(".*")
                .withDependent("flat", nounAfterHead)
                .withHead("nsubj", N)
            )
            .andNot(currencyName)
            .andNot(N.withDependent("flat", N.withNextSibling(N.withHeadRelation("flat"))))
            .andNot(organisation.directlyBefore(organisation)),
          noun.andOr(
            N.label("PRODUCT").withDependent("flat", nounAfterHead.label("PRODUCT")),
            N.label("ORGANIZATION")
              .withDependent(
                "flat|appos", nounAfterHead.noPos("EIG.*")
                  .noDependents("flat|appos")
              )
              .andNot(N.onlyPos("SUB:GEN.*"))
              .noForm("FC|TSV")
              .andNot(
                organisation.directlyBefore(
                  organisation.andOr(N.pos("EIG.*"), N.form("Schweiz"))
                )
              ),
            N.andOr(N.label("GEO_POLITICAL_ENTITY|EVENT|MISC|LOCATION|LAW"), N.noLabel(".*"))
              .withDependent(
                "appos|flat",
                noun.directlyAfterHead()
                  .andNot(N.label("MISC").withDependent("nmod", N.label("MISC")))
              )
              .andNot(
                englishWord.directlyBefore(englishWord)
                  .andOr(N.withDependent("case", N.pos(".*DAT\\+AKK")), N.noDependents("det(:poss)?"))
              ),
            N.directlyBeforeHead().withHead("compound", noun)
          )
            .andOr(
              withDependentsDetCaseAmod,
              N.directlyAfter(HYPHEN_LIKE_NODE.markAs("Hyphen"))
                .andOr(
                  N.withPrevSibling(N.withHeadRelation("compound").and(beforeHyphen)),
                  N.withDependent("compound", beforeHyphen)
                )
            ),
          N.form("E(U|DV)").withDependent("appos", noun.directlyAfterHead())
        ).and(hyphenateNeighbors),
        or(
          noun.withDependent("appos|flat|compound", N.form(".+s").directlyBeforeHead().noDependents("compound")),
          N.inFormSequence(1, new String[]{"Kabel", "TV"})
            .andOr(N.directlyAfterHead(), N.withNeighbor(-1, N.directlyBeforeHead()))
        )
          .withNeighbor(-1, N.and(hyphenateNeighbors))
      )
      .message("Sollten diese Wörter zusammengeschrieben werden?");
  }

  /**
   * This finds an adjective, adverb or prefix written apart from the noun it compounds with. Cases
   * anchored on the first part are joined only if the spellchecker accepts the result. Cases
   * anchored on the noun are joined with the word before them.
   */
  private static NodePattern compoundNounsFormedByAdjOrAdverbAndNouns() {
    NodePattern einOrDas = N.form("ein(e[sm])?|d[ae]s|dem");
    return or(
      or(
        N.pos("ADJ:PRD:GRU").noPos("ADV.*MOD").noPos("ADJ.*(SOL|DEF|IND)").noForm("kühl|einfach")
          .markAs("FirstPart")
          .directlyBeforeHead()
          .withHead(
            "amod|advmod|compound", or(noun, N.noPos())
              .and(capitalized)
              .andNot(N.withDependent("case", not(N.form("als").directlyBefore(N.alreadyMarkedAs("FirstPart")))))
              .andNot(N.withDependent("det(:poss)?", not(N.form("viel").directlyBefore(N.alreadyMarkedAs("FirstPart")))))
              .andNot(N.withDependent(".*", N.pos("PRO:IND.*").noLemma("viel")))
              .andNot(N.label("MISC").noPos())
          )
          .noDependents()
          .andNot(englishWordsInSequence.label("PRODUCT"))
          .noLabel("ORGANIZATION|LOCATION")
          .andNot(N.form("halb").andNot(N.directlyBefore(N.lemma("Schwester|Bruder|Geschwister"))))
          .andNot(N.inFormSequence(0, new String[]{"tief", "Luft"}))
          .andNot(N.inFormSequence(0, new String[]{"dick", "Butter"}))
          .andNot(N.inFormSequence(0, new String[]{"voll", "Wut|Groll"}))
          .andNot(N.inFormSequence(0, new String[]{"teilbar", "Kaffeelöffel"}))
          .andNot(N.inFormSequence(0, new String[]{"schnell", "Geschichte"}))
          .andNot(N.inFormSequence(0, new String[]{"lang", "Zeit"}))
          .andNot(positivProzess)
        ,
        or(
          N.pos("ADV:MOD").directlyAfter(N.withHeadRelation("det"))
            .andNot(N.pos("ADJ:PRD:GRU"))
            .andNot(N.inFormSequence(0, new String[]{"mehr", "Schuld"}))
          ,
          N.noPos().form("mindest|best|kleinst|lieblings")
        )
          .directlyBeforeHead()
          .withHead("advmod|amod|compound", noun)
          ,
        or(
          N.form("Doppel|(zwei|drei)?((drit|vier|fünf|sechs|ach|zehn)tel)"),
          N.formCaseSensitive("Halb")
        )
          .andOr(
            N.withDependent("flat", noun.directlyAfterHead()),
            N.withHead("amod", noun).directlyBeforeHead()
          ),
        N.form("selbst")
          .directlyBeforeHead()
          .withHead("advmod", N.pos("ADJ.*SUP.*").withDependent("det(:poss)?"))
      )
        .andNot(N.inFormSequence(0, new String[]{"groß", ".*zimmer"}))
        .and((node, match) -> {
          // join the first part with the following noun, only if the spellchecker knows the result
          Node next = node.neighbor(1);
          // The first part keeps its case, the noun is lowercased, and the first letter is
          // capitalized: "schnell" + "Zug" gives "Schnellzug".
          String replacement = uppercaseFirstChar(node.form() + next.lowForm());
          TreeSupport support = node.tree().treeSupport();
          // A join the spellchecker rejects returns null, so no error is reported at all.
          return support.isAcceptedBySpellchecker(replacement) ? match.withCorrector(replaceNodes(node, next, replacement)) : null;
        }),
      or(
        freiTag
          .andOr(
            N.directlyAfter(or(capitalized, N.directlyAfter(N.form("bis")))),
            N.directlyBefore(N.form("((nach|vor)?mittag|abend|nacht|morgen)")),
            N.withDependent("appos", GermanDateChecker.monthName),
            N.pos(".*SIN.*")
              .noDependents("det(:poss)?")
              .andNot(N.directlyAfter(N.directlyAfter(N.pos("PRO:IND.*")))),
            N.label("MISC"),
            N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("nehmen").withDependent("mark", N.form("frei")))
          ),
        grossRolle.andOr(
          N.directlyAfter(capitalized),
          N.withHead(
            "nsubj(:pass)?|i?obj|obl|nmod|compound|root",
            or(
              possiblySkipDown(
                "root",
                N.withDependent(
                  "nsubj(:pass)?|i?obj|obl|nmod|compound",
                  N.lemma("Volumen|Länge|Breite|teuer|billig|günstig")
                )
              ),
              possiblySkipDown(
                "nsubj(:pass)?|i?obj|obl|nmod|compound",
                N.lemma("kaufen|be(sorgen|stellen|nutzen|nötigen)|anschaffen|wechseln|ver(wenden|legen)|aufwickeln|reichen|(aus)?schneiden|herstellen")
              )
            )
          ),
          N.withDependent("det", N.pos("PRO:DEM.*")).withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
            N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Haushalt"))),
          N.pos(".*SIN.*").noDependents("det"),
          N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.form("[mc]?m}")),
          N.withDependent(
            "amod",
            or(
              N.lemma("(.*)(lagig|weiß)|transparent|universal|grob"),
              N.form("naturfarbenen?")
            )
          ),
          N.withDependent(
            "appos",
            N.lemma("(Toiletten)?papier|(.*)?(Krepp|Folie|Vlies|Band|Tapete|Rasen|Marke|Heu)|(Hand)?tuch|Alu(minium?)|(rauh?)faser")
          )
        ),
        or(
          lemmaAfterForm("Oma|Opa|Vater|Mutter|Tante|Onkel", "((ur){0,2})?groß|ur"),
          lemmaAfterForm("Medizin(er)?|Arzt", "allgemein"),
          lemmaAfterForm("Mail", "rund"),
          lemmaAfterForm("Schwester|Bruder|Geschwister", "halb"),
          lemmaAfterForm("Bewerbung", "initiativ"),
          lemmaAfterForm("Lage", "nieder"),
          lemmaAfterForm("Bild|Foto", "nackt"),
          lemmaAfterForm("Station|Medizin|Kurs|Zimmer|Bett|Patient", "intensiv"),
          lemmaAfterForm("Zeit", "echt"),
          lemmaAfterForm("Idee", "spitzen"),
          lemmaAfterForm("Teig", "mürbe"),
          lemmaAfterForm("Wunsch|Klasse|Sitzung", "extra|sonder"),
          lemmaAfterForm("Parkplatz|Rat|Sport(ler)?|Recht|Verband|(.*)?dienst|beauftragte|beirat", "behinderten")
        )
          .reportEverythingTouched()
          .andOr(
            N.withDependent("det(:poss)?|case"),
            N.withDependent(".*", N.pos("PRO:IND.*")),
            N.withDependent("amod", N.lemma("viel|wenig").directlyBefore(N.alreadyMarkedAs("Form"))),
            N.withHeadRelation("appos").withDependent("punct", N.beforeHead())
          ),
        lemmaAfterForm("Weile", "lange"),
        lemmaAfterForm("Start|Kauf|Jahr|Lese|Aufsteher|Aussiedler|Stadium|Sommer|Herbst|Winter|Frühling", "spät|früh"),
        lemmaAfterForm("Schicht", "spät|früh").directlyAfter(N.noDependents()),
        lemmaAfterForm("Akquise|Wasser.+|Getränk|Speise|(Lauf)?Phase|Herzigkeit|Winter(.*)?|Start|Ton", "kalt|warm"),
        lemmaAfterForm("Beton|Kunststoff|Seife|Dünger|Extraktion|Kleber|Gas(.*)?|Kapsel|Nahrung|Waschmittel", "flüssig|hart"),
        lemmaAfterForm("Extraktion|Waschmittel", "flüssig"),
        lemmaAfterForm("Dünken", "gut"),
        positivProzess.andOr(
          N.withDependent(".*", N.lemma("analog|mittels")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("(nach)?belichten|abdunkeln|unterziehen|verzerren"))
        ),
        lemmaAfterForm("Krieg", "groß").andNot(N.directlyAfter(N.label("EVENT"))),
        grobVorstellung.andOr(
          N.withDependent("nmod"),
          N.withHead("nmod", noun),
          N.noDependents(N.withHeadRelation("det(:poss)?"))
        ),
        lemmaAfterForm("Kompetenz|Ausweis", "personal"),
        N.form("Raucher([sn]|in(nen)?)?").directlyAfter(N.form("passiv|aktiv")),
        N.form("(Denker|Berufler)([sn]|in(nen)?)?").directlyAfter(N.form("frei")),
        N.inFormSequence(1, new String[]{"zu", "(viel|wenig)s?"})
          .withNeighbor(-1, N.directlyBeforeHead())
          .andOr(
            N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withNeighbor(-2, einOrDas),
            N.withHead("conj", N.withDependent("det|nsubj", einOrDas))
          )
      ).and((node, match) -> {
        // Here the anchor is the second word (the noun found by lemma), and the preceding word is
        // joined in front of it.
        Node prev = node.neighbor(-1);
        // The first word keeps its form and the noun is lowercased, then the result is
        // capitalized: "groß" + "Mutter" gives "Großmutter".
        String replacement = uppercaseFirstChar(prev.form() + node.lowForm());
        return match.withCorrector(replaceNodes(prev, node, replacement));
      })
    );
  }

  /**
   * This handles the reverse case, fixed phrases wrongly written as one word, and splits each into
   * its separate words.
   */
  private static NodePattern compoundSplittingIntoPhrase() {
    return or(
      N.form("Teufelsküche").noLabel("LOCATION")
        .message("Schreiben Sie die Wendung „in Teufels Küche“ (im Sinne von „in Schwierigkeiten“) getrennt")
        .correct(replace("Teufels Küche")),
      zuEnde
        .message("Schreiben Sie die Wendung „zu Ende“ getrennt")
        .correct(replace("zu Ende")),
      N.form("Nullkommani(chts|x)")
        .directlyAfter(N.form("in"))
        .message("Schreiben Sie die Wendung „in null Komma nichts“ getrennt")
        .and((node, match) -> {
          // keep the ending after "Nullkomma" ("nichts" or "nix")
          String replacement = "null Komma " + node.form().substring(9);
          // The form is "Nullkomma" plus "nichts" or "nix", and "Nullkomma" is 9 characters long,
          // so substring(9) keeps only the ending: "Nullkommanix" becomes "null Komma nix".
          return match.withCorrector(rawReplace(node.textRange(), replacement));
        }),
      N.inFormSequence(0, new String[]{"pro", "-", "rata"})
        .message("Schreiben Sie die Wendung „pro rata“ getrennt")
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "pro rata")),
      N.inFormSequence(2, new String[]{"ein", "für", "allemale?"})
        .message("Schreiben Sie die Wendung „ein für alle Mal(e)“ getrennt")
        .correct(regexReplace("allemal(.*)", "alle Mal$1")),
      N.form("nachwievor")
        .message("Schreiben Sie die Wendung „nach wie vor“ getrennt")
        .correct(replace("nach wie vor")),
      N.form("einpaar").and(typoReplacement("ein paar")),
      N.form("zugrunde\\p{L}{3,9}")
        .noPos("(AD[JV]).*")
        .noHeadRelation("a(dv)?mod")
        .andNot(withDependentsDetCaseAmod)
        .and((node, match) -> {
          // The form is "zugrunde" plus 3 to 9 letters, so this leaves the verb part:
          // "zugrundegehen" gives "gehen".
          String verb = node.lowForm().replace("zugrunde", "");
          // The rule matches only if the remainder tags as a past participle or a finite verb
          // form. Otherwise null drops the match.
          if (!node.tree().treeSupport().tagToken(verb).hasPos("VER:(PA2|[123]).*")) return null;

          // The remainder starts with "zu" when this is used, so the first "zu" is the leading
          // one.
          String verbNoZu = verb.replaceFirst("zu", "");
          // An infinitive particle is split off only if the rest is a verb. If "zugehen" passes
          // both tag checks, "zugrundezugehen" becomes "zugrunde zu gehen". Otherwise the verb
          // stays whole.
          String replacement = verb.startsWith("zu")
              && node.tree().treeSupport().tagToken(verbNoZu).hasPos("VER.*")
              ? "zu " + verbNoZu
              : verb;
          return match.withCorrector(replace(node, "zugrunde " + replacement)).withMessage("Schreiben Sie „zugrunde“ vom folgenden Verb getrennt");
        })
    );
  }

  /**
   * This finds "riesen" or "risen" written before a capitalized noun. It offers an inflected form
   * of "riesengroß" agreeing with the noun, or the joined "Riesen..." compound.
   */
  private static NodePattern nounsStartingWithRiesen() {
    return N.form("rie?sen").directlyBeforeHead()
      .withHead("amod|compound",
        CommonPatterns.capitalizedHasPos("SUB.*")
          .andOptionally(N.withDependent("det", N.markAs("Det")))
          .and((node, match) -> {
            // suggest the inflected form of "riesengroß" agreeing with the noun
            Node prev = node.neighbor(-1);
            Node det = match.findMarkedNode("Det");
            AgreementSet headSet = AgreementSet.create(node);
            // Without agreement data the match is kept, but it gets no inflected suggestion.
            if (headSet == null) return match;

            Gender gender = StyleRules.pickGender(node);
            // With a determiner, the number comes from pickNumber. Without one, the noun is
            // singular unless it carries a plural tag.
            Object number = det != null ? StyleRules.pickNumber(node, headSet) : !node.hasPos(".*PLU.*") ? "SIN" : "PLU";
            // The loop body always returns, so only the first allowed case is ever used.
            for (Case caze : headSet.possibleCases.allowed()) {
              TreeSupport support = node.tree().treeSupport();
              // An indefinite article tagged accusative but not nominative forces the accusative.
              // Otherwise the noun's allowed case is used.
              caze = det != null && det.hasPos("ART:IND:AKK:.*") && !det.hasPos("ART:IND:NOM.*") ? Case.AKK : Case.valueOf(caze.name());
              List<String> result = new ArrayList<>(
                  support.synthesize(
                      "riesengroß", "riesengroß", "ADJ:PRD:GRU",
                      "ADJ:" + caze + ":" + number + ":" + gender.name() + ":GRU:.*" + headSet.adjDeclination
                  ));
              // If no form can be synthesized, null drops the match.
              return result.isEmpty() ? null : match.withCorrector(replace(prev, result));
            }
            return match;
          })
          .and((node, match) -> {
            Node prev = node.neighbor(-1);
            // "riesen" + "Auto" gives "Riesenauto". This is offered only when formCompound accepts
            // the compound.
            String compound = "Riesen" + node.lowForm();
            return formCompound(node.tree().treeSupport(), compound)
              ? match.withCorrector(replaceNodes(prev, node, compound))
              : null;
          })
      );
  }

  /**
   * These cover English multi-word nouns written apart that should become one hyphenated or joined
   * noun.
   */
  private static NodePattern fourWordCompoundNounPattern() {
    return or(
      fourWordCompoundNoun("all", "in", "one"),
      fourWordCompoundNoun("pay", "per", "page|view|click|lead|download|use|impression|call|action|sale|order"),
      fourWordCompoundNoun("save", "the", "date"),
      fourWordCompoundNoun("copy", "[au]nd|&", "pastes?"),
      fourWordCompoundNoun("drag", "[au]nd|&", "drops?"),
      N.inFormSequence(0, new String[]{"copy", "-", "pastes?"})
        .withNeighbor(2, custom((node, match) -> match.withCorrector(replaceNodes(node.neighbor(-2), node, "Copy and " + node.form()))))
    );
  }
}
