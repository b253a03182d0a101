package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.hyphenateNeighbors;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommas;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

class WordSeparation {

  /**
   * Any noun POS tag, including the case and number subtags.
   */
  static final NodePattern noun = N.pos("SUB.*");

  /**
   * Requires a determiner, case marker or adjective before its head, but not one tagged only as a
   * modal adverb.
   */
  static final NodePattern withDependentsDetCaseAmod = N
    .withDependent("det(:poss)?|case|amod", N.beforeHead().andNot(N.onlyPos("ADV:MOD")));

  /**
   * Matches a word directly before "basiert", "bedingt", "orientiert" or "bezogen" (a hyphen may
   * sit between them) that depends on it as compound, object or oblique and has no determiner,
   * case marker or adjective before it. An abbreviation or label gets hyphenated, a form ending in
   * "es" without a POS tag is joined lowercase, and a capitalized noun is concatenated.
   */
  private static NodePattern compoundAdjEndsWithBasiertBezogen(NodePattern abbrOrLabel, NodePattern formEndsWithEsNoPos) {
    return N
      .directlyBefore(skipForward(HYPHEN_NODE, N.lemma("basiert|bedingt|orientiert|bezogen").markAs("Adj")))
      .withHeadRelation("compound|ob[jl]|amod")
      .andNot(withDependentsDetCaseAmod)
      .andOr(
        abbrOrLabel.directlyBeforeHead().andNot(N.directlyBefore(HYPHEN_NODE))
          .and((node, match) -> match.withCorrector(hyphenateNeighbors(node, node.neighbor(1)))),
        formEndsWithEsNoPos.directlyBeforeHead()
          .and(joinWithNextNodeLowerCaseNoun()),
        capitalizedHasPos("SUB.*")
          .andNot(abbrOrLabel)
          .and((node, match) -> {
            Node adj = match.getMarkedNode("Adj");
            // Both parts are lowercased, e.g. "Zeit" + "bezogen" gives "zeitbezogen". The result
            // is proposed only if the tagger reads it as a participle or adjective and the
            // spellchecker accepts it. Words starting with the two listed forms are never
            // proposed.
            String concat = node.lowForm() + adj.lowForm();
            TreeSupport support = node.tree().treeSupport();
            if (support.tagToken(concat).hasPos("(PA2|ADJ).*") && support.isAcceptedBySpellchecker(concat) &&
                !concat.matches("(performanceorientiert|blockchainbasiert).*")) {
              return match.withCorrector(replaceNodes(node, adj, concat));
            }
            // Returning null makes this branch fail to match, so no correction is produced.
            return null;
          })
      );
  }

  @NotNull
  private static NodeCorrector hyphenateNeighborsLastLowForm(Node node) {
    // Keeps the first word's casing and lowercases the second, e.g. "IT" + "Bezogen" gives
    // "IT-bezogen".
    return replaceNodes(node, node.neighbor(1), node.form() + '-' + node.neighbor(1).lowForm());
  }

  /**
   * Works both ways. A separated "so" + word at the start of a phrase is joined, unless "so"
   * modifies the next word or the next word is a copula or auxiliary. The joined form is split
   * when it does not introduce a clause.
   */
  private static NodePattern soSeparation(String word) {
    return NodePattern.or(
      firstInPhraseAfterCommas.inFormSequence(1, "so", word)
        .andNot(N.directlyBeforeHead())
        .andNot(N.directlyBefore(N.withHeadRelation("cop|aux(:pass)?")))
        .correct(replaceNodes(neighbor(-1), anchor(), "so" + word))
        .message("Die Konjunktion „so" + word + "“ wird zusammengeschrieben"),
      N.form("so" + word)
        .andNot(firstInPhraseAfterCommas.withHead("advmod|mark", N.withHeadRelation("root|advcl|[cx]comp")))
        .noDependents(N.beforeHead())
        .correct(replace("so " + word))
        .message("Meinten Sie „so " + word + "“?")
    );
  }

  /**
   * "all zu" and "all zumal" are joined into one word. A separate "zu mal" is joined into "zumal",
   * or into "allzumal" when "all" precedes it. "Mal" and "ab und zu mal" before it block the
   * match.
   */
  private static NodePattern zumalSeparation() {
    String allzumalMsg = "Das Adverb „allzumal“ wird zusammengeschrieben";
    return NodePattern.or(
      N.form("all")
        .directlyBefore(NodePattern.or(
          N.form("zu")
            .andNot(N.withHead("advmod", N.pos("ADJ:PRD:GRU")))
            .andNot(N.directlyBefore(N.form("mal")))
            .message("Das Adverb „allzu“ wird zusammengeschrieben"),
          N.form("zumal")
            .noHeadRelation("nsubj")
            .message(allzumalMsg)
        ))
        .noPos("SUB.*")
        .and(joinWithNextNode()),
      N.inFormSequence(0, "zu", "mal")
        .andNot(N.directlyAfter(NodePattern.or(
          N.form("Mal"),
          N.inFormSequence(1, "ab", "und")
        )))
        .andOr(
          N.directlyAfter(N.form("all").message(allzumalMsg).and(joinThreeNodes())),
          N.message("Die Konjunktion sowie die Präposition „zumal“ werden zusammengeschrieben")
            .and(joinWithNextNodeBothLowForm())
        )
    );
  }

  /**
   * "zu folge" becomes "zufolge", or "demzufolge" when "dem" precedes it. After a comma,
   * "demzufolge" attached to a relative clause is split back into "dem zufolge".
   */
  private static NodePattern demZuFolge() {
    NodePattern acl = N.withHeadRelation("acl");
    return NodePattern.or(
      N.inFormSequence(0, "zu", "folge")
        .andNot(N.directlyAfter(N.inFormSequence(1, "von", "Folge")))
        .andNot(N.withNeighbor(1,
          NodePattern.or(
            N.withDependent("flat"),
            N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("haben"))
          )
        ))
        .andOr(
          N.directlyAfter(N.form("dem").and(joinThreeNodes()).message("Das Adverb „demzufolge“ wird zusammengeschrieben"))
            .andNot(N.withNeighbor(1, N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", acl))),
          N.message("Die Präposition „zufolge“ wird zusammengeschrieben").and(joinWithNextNodeBothLowForm())
        ),
      N.form("demzufolge").directlyAfter(comma).withHead("advmod", acl)
        .message("Meinten Sie das Relativpronomen „dem“ und die Präposition „zufolge“?")
        .correct(replace("dem zufolge"))
    );
  }

  /**
   * The "Anchor" mark is what lets between("Head", "Anchor") reject matches with punctuation
   * between the head and "mit"/"durch".
   */
  private static NodePattern daMitSeparation() {
    return NodePattern.or(
      N.form("mit").message("Die Konjunktion „damit“ wird zusammengeschrieben"),
      N.form("durch").message("Das Adverb „dadurch“ wird zusammengeschrieben"))
      .markAs("Anchor")
      .directlyAfter(N.form("da").and(joinWithNextNode()))
      .andNot(N.withHead(N.lemma("sein").pos(".*AUX.*")))
      .withHead(N.markAs("Head").noDependents("punct", N.between("Head", "Anchor")))
      .andNot(N.withHeadRelation("case").beforeHead());
  }

  private static NodePattern nachDemSeparation() {
    NodePattern seit = N.form("seit").message("Die Konjunktion „seitdem“ wird zusammengeschrieben")
      .correct(NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(1)));
    NodePattern je = N.form("je");
    NodePattern nach = N.form("nach").andOr(
      N.directlyAfter(je).message("Häufiger Fehler: Im Sinne von „Es kommt darauf an“ schreiben Sie „je nachdem“"),
      N.message("Die Konjunktion „nachdem“ wird zusammengeschrieben")
    );

    // when the joined conjunction is not preceded by a comma, one is inserted before it
    NodePattern noCommaBeforeSeitNach = N.directlyAfter(not(comma).noHeadRelation("advmod"));
    // The preposition is lowercased before "dem" is appended, e.g. "Nach" + "dem" gives "nachdem".
    NodePattern seitOrNach = NodePattern.or(seit, nach)
      .and((seitNach, match) -> match.withCorrector(replaceNodes(seitNach, seitNach.neighbor(1), seitNach.lowForm() + "dem")
        .join(noCommaBeforeSeitNach.matches(seitNach) ? insertAfter(seitNach.neighbor(-1), ",") : null)));
    return NodePattern.or(
        NodePattern.or(
            firstInPhraseAfterCommas.withDependent("case", N.beforeHead().and(seitOrNach)),
            N.directlyAfter(seitOrNach))
          .form("dem").markAs("Dem")
          .andOr(
            N.withHead("obl|mark|nmod",
              NodePattern.or(
                N.withHeadRelation("advcl"),
                N.noPos("SUB.*").andOr(
                  N.withHead("acl",
                    N.noPos("(SUB|EIG).*").noDependents("i?obj|obl", not(N.after("Dem")))),
                  N.withHead("acl|ccomp",
                    possiblySkipUp("i?obj|obl", N.pos("VER:IMP:SIN.*").noDependents("nsubj")))
                ).noDependents("ccomp")
              )),
            N.withHeadRelation("obl").withNeighbor(-2, je).withDependent("acl"),
            N.withHeadRelation("root"),
            lastWord,
            N.directlyBefore(skipForward(comma, N.withHeadRelation("mark|advmod"))).withDependent("ccomp|acl")),
        N.form("(nach|seit|au(ß|ss)er)dem").withHead("case", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noPos("VER.*"))
          .noDependents()
          .andOr(
            N.withHead(N.noDependents("det(:poss)?"))
              .correct(regexReplace("(.+)dem", "$1 dem"))
              .message("Präposition und Artikel werden getrennt geschrieben"),
            N.correct(regexReplace("(.+)dem", "$1"))
              .message("Die Präposition passt hier besser als die Konjunktion")
          ),
        N.form("sei[dt]").withHeadRelation("advmod").directlyBefore(N.form("her"))
          .message("Meinten Sie das Adverb „seither“ (= seitdem)?")
          .correct(replaceNodes(anchor(), neighbor(1), "seither"))
    );
  }

  /**
   * A joined "soweit" that does not introduce a subordinate clause is split. A "so weit" at the
   * start of a complement clause is joined. Neither applies when the head is in quotes.
   */
  private static NodePattern soWeitSeparation() {
    return NodePattern.or(
      N.form("soweit")
        .andOr(
          N.withHead("mark", N.lemma("reichen")),
          N.noHeadRelation("cc|mark")
            .andNot(N.withHeadRelation("advmod")
              .andOr(
                N.withHead(N.withHeadRelation("advmod|advcl")).directlyBeforeHead(),
                N.directlyBefore(N.withHeadRelation("nsubj")
                  .andOr(
                    N.directlyBeforeHead(),
                    N.directlyBefore(N.withHeadRelation("aux(:pass)?|cop"))
                  ))))
        )
        .correct(replace("so weit"))
        .message("„Soweit“ wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet"),
      GermanTreePatterns.firstInPhraseAfterCommas.form("weit")
        .withDependent("advmod", N.form("so"))
        .withHead("advmod", N.withHeadRelation("ccomp"))
        .noDependents("advcl")
        .andNot(N.directlyBeforeHead())
        .correct(replaceNodes(neighbor(-1), anchor(), "soweit"))
        .message("Die Konjunktion „soweit“ wird zusammengeschrieben")
    ).andNot(GermanTreePatterns.headInQuotes);
  }

  /**
   * "zurzeit" (at the moment) and "zur Zeit" (a period of time) are swapped based on a genitive
   * noun head or a following "von" phrase.
   */
  private static NodePattern zurZeit() {
    NodePattern von = N.form("von");
    NodePattern nounOrName = N.pos("(SUB|EIG).*");
    return NodePattern.or(
      N.form("zurzeit")
        .andOr(
          N.beforeHead().withHead("advmod", N.onlyPos("SUB:GEN.*")),
          N.directlyBefore(von.withHead("case", nounOrName.andNot(N.withHead("obl", N.withDependent("aux:pass")))))
        )
        .message("Meinten Sie „zur Zeit“ (einen Zeitabschnitt)?")
        .correct(replace("zur Zeit")),
      N.inFormSequence(1, "zur", "Zeit")
        .withOnlyDependents(N.withHeadRelation("case").directlyBeforeHead())
        .andNot(N.directlyBefore(von.withHead("case", nounOrName.withHead("obl", N.withDependent("compound:prt", N.form("weg"))))))
        .message("Meinten Sie „zurzeit“ im Sinne von „momentan“?")
        .correct(replaceNodes(neighbor(-1), anchor(), "zurzeit"))
    );
  }

  private static NodePattern emailSeparation() {
    NodePattern verbsWithEmail = N.lemma("(ver)?(schicken|senden|fassen)|erhalten|bekommen|empfangen|" +
        "schreiben|lesen|entwerfen|archivieren|organisieren|sortieren|(weiter)?leiten|speichern|löschen|blockieren|(be)?antworten|überprüfen|öffnen|verschlüsseln|abonnieren|zurückrufen");
    // These are nominal or root heads without an auxiliary that may form the second part of an
    // "E-Mail-" compound. A word followed by a hyphen is excluded because it continues a longer
    // compound.
    NodePattern nominalHeadOrRoot = N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|appos|flat|conj").noDependents("aux")
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE));
    NodePattern e = N.form("e");
    NodePattern mail = N.form("mail");
    NodePattern email = N.form("email");
    // Marks where the replacement begins, "e" or "email". All nodes from that mark up to the
    // anchor are replaced, e.g. "email adresse" gives "E-Mail-Adresse".
    NodePattern start = N.markAs("Start");
    return NodePattern.or(
      nominalHeadOrRoot
        .andOr(
          noun,
          N.noPos("VER.*")
        )
        .andNot(verbsWithEmail)
        .andOr(
          N.directlyAfter(email.and(start)),
          N.directlyAfter(
            HYPHEN_LIKE_NODE.andOr(
              N.directlyAfter(email.and(start)),
              N.directlyAfter(mail.directlyAfter(e.and(start))),
              N.directlyAfter(N.formCaseSensitive("mail").directlyAfter(skipBack(HYPHEN_LIKE_NODE, e.and(start)))))),
          N.directlyAfter(mail.directlyAfter(skipBack(HYPHEN_LIKE_NODE, e.and(start))))
        )
        .andNot(englishWord.withHead("obl|flat", englishWord.andNot(N.alreadyMarkedAs("Start"))))
        .andNot(N.withNextSibling(englishWord.withDependent(".*", englishWord)))
        .correct(replaceNodes(marked("Start"), anchor(), m -> List.of("E-Mail-" + StringTools.uppercaseFirstChar(m.anchor().form())))),
      N.form("E?mailing")
        .andOr(
          N.directlyAfter(e).correct(replaceNodes(neighbor(-1), anchor(), "E-Mailing")),
          N.form("e.*").correct(replace("E-Mailing"))),
      N.form("mail.{3,}").noForm("mailing")
        .and(afterSkipping(HYPHEN_LIKE_NODE,
          e.and(start)))
        .and((node, match) -> {
          Node eAsStart = match.getMarkedNode("Start");
          // The pattern requires at least three characters after "mail", so this part is never
          // empty, e.g. "mailadresse" gives "Adresse" and "E-Mail-Adresse".
          String secondPart = StringTools.uppercaseFirstChar(node.lowForm().substring("mail".length()));
          return match.withCorrector(replaceNodes(eAsStart, node, "E-Mail-" + secondPart));
        }),
      N.formCaseSensitive("mails?").directlyAfter(HYPHEN_LIKE_NODE.directlyAfter(e))
        .andOr(
          N.form(".*s").correct(replaceNodes(neighbor(-2), anchor(), "E-Mails")),
          N.correct(replaceNodes(neighbor(-2), anchor(), "E-Mail"))),
      N.form("mails?").directlyAfter(e)
        .andNot(N.directlyBefore(nominalHeadOrRoot.andNot(verbsWithEmail)))
        .andOr(
          N.form(".*s").correct(replaceNodes(neighbor(-1), anchor(), "E-Mails")),
          N.correct(replaceNodes(neighbor(-1), anchor(), "E-Mail"))),
      N.form("emails?")
        // not directly inside an opening curly brace
        .andNot(N.noSpaceBefore().directlyAfter(N.form("[{]")))
        .andOr(
          N.withDependent(".*", N.label("EMAIL")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", verbsWithEmail),
          N.directlyBefore(HYPHEN_LIKE_NODE).withHead("compound", not(nominalHeadOrRoot)),
          N.directlyAfter(HYPHEN_LIKE_NODE).withDependent("compound", N)
        )
        .correct(regexReplace("email(s)?", "E-Mail$1"))
    ).message("„E-Mail“ und davon abgeleitete Wörter werden mit Bindestrich geschrieben, beide Wortteile werden großgeschrieben");
  }

  private static NodePattern sowiesoSeparation() {
    // An adverb directly before an adverb or predicative adjective head that has a following
    // clause or adjective. In that position "so" is a separate adverb.
    NodePattern adverbOnAdjOrAdv = N.withHead("advmod", not(ROOT).pos("(ADV|ADJ:PRD).*").withDependent("advcl|amod", N.afterHead()))
      .directlyBeforeHead();

    // Without the adverb reading, the separated spellings are joined into "sowieso", and "ohnehin"
    // is offered as a second suggestion. With it, "sowieso" and "so wie so" become "sowie so".
    return NodePattern.or(
      NodePattern.or(
          N.form("so").directlyAfter(
            N.form("wie").directlyAfter(N.form("so").markAs("Begin"))
          ),
          N.form("wieso").directlyAfter(N.form("so").markAs("Begin")),
          N.form("so").directlyAfter(N.form("sowie").markAs("Begin"))
        ).andNot(adverbOnAdjOrAdv)
        .correct(replaceNodes(marked("Begin"), anchor(), "sowieso"))
        .correct(replaceNodes(marked("Begin"), anchor(), ("ohnehin")))
        .message("Im Sinne von „ohnehin“ wird „sowieso“ zusammengeschrieben"),
      NodePattern.or(
          N.form("sowieso").correct(replace("sowie so")),
          NodePattern.or(
              N.form("so").directlyAfter(
                N.form("wie").directlyAfter(N.form("so").markAs("Begin"))
              ),
              N.form("wieso").directlyAfter(N.form("so").markAs("Begin"))
            )
            .correct(replaceNodes(marked("Begin"), anchor(), "sowie so"))
        )
        .and(adverbOnAdjOrAdv)
        .message("Die Konjunktion „sowie“ wird getrennt von einem folgenden Adverb „so“ geschrieben")
    );
  }

}
